/*
 * Plays MIDI tracks with one Player per track index, each created lazily on first use. play
 * chooses and prefetches the current track. seek, loop, pause, release and setVolume act only on
 * that current track, so play must come first. A volume from setVolume is remembered and applied
 * to tracks created later.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music tracks "/0.mid", "/1.mid" and so on over javax.microedition.media. Every exception is
 * caught, so a machine with no sound device still plays the game.
 */
public class SoundPlayer {
    private Player[] players;
    private int current;
    /**
     * -1 until setVolume is called, and while it stays -1 new tracks keep the player's default
     * volume.
     */
    private int level = -1;

    /**
     * type 2 is MIDI, the only one used.
     */
    public SoundPlayer(int count, int type) {
        this.players = new Player[count];
    }

    /**
     * Makes track i current and ready, creating it again after release.
     */
    public void play(int i) {
        current = i;
        try {
            if (players[i] == null) {
                players[i] = Manager.createPlayer(getClass().getResourceAsStream("/" + i + ".mid"), "audio/midi");
                players[i].realize();
                if (level >= 0) {
                    ((VolumeControl) players[i].getControl("VolumeControl")).setLevel(level);
                }
            }
            // Prefetch runs on every play, including for a track that already exists.
            players[i].prefetch();
        } catch (Exception e) {
        }
    }

    public void seek(long t) {
        try {
            players[current].setMediaTime(t);
        } catch (Exception e) {
        }
    }

    /**
     * Sets the loop count (-1 forever) and starts the current track.
     */
    public void loop(int n) {
        try {
            players[current].setLoopCount(n);
            players[current].start();
        } catch (Exception e) {
        }
    }

    public void pause() {
        try {
            players[current].stop();
        } catch (Exception e) {
        }
    }

    /**
     * Deallocates the current track and drops it, so play creates it again.
     */
    public void release() {
        try {
            players[current].deallocate();
            players[current].close();
        } catch (Exception e) {
        }
        // The slot is cleared even when closing throws, so the next play builds a fresh player.
        players[current] = null;
    }

    public void close() {
        for (int i = 0; i < players.length; i++) {
            try {
                // Slots that were never played are null, and the exception this raises is caught
                // like any other.
                players[i].close();
            } catch (Exception e) {
            }
            players[i] = null;
        }
    }

    /**
     * v runs 0 to 10; the VolumeControl level is v * 10, on the current track and on tracks made
     * later.
     */
    public void setVolume(int v) {
        // For example, v 7 gives level 70.
        level = v * 10;
        try {
            ((VolumeControl) players[current].getControl("VolumeControl")).setLevel(level);
        } catch (Exception e) {
        }
    }
}
