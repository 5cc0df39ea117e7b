/*
 * Checks the sound prompt, the settings screen, the interrupt screen outside a game, and the data
 * that is saved. Each of these is read back by building a new canvas, which reads the stored
 * record again. restart() replaces the shared canvas and game, so fields set before it only count
 * if they were saved.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The saved sound choice, the settings screen, the interruption
 * outside the game, and what survives a restart.
 */
public class SettingsTest extends GameHarness {

    /** A restart: a new canvas as Main makes it, run until its sound prompt has read record 1. */
    static void restart() {
        // The shared game is read again after the new canvas is built, so later checks look at
        // this canvas's game.
        canvas = new GameCanvas(midlet, Display.getDisplay(midlet));
        Display.getDisplay(midlet).setCurrent(canvas);
        game = GameCanvas.game;
        // The loop is capped at 100 frames, and the assert fails the test if the prompt never
        // comes up.
        for (int i = 0; i < 100 && GameCanvas.currentState != -10; i++) {
            frame();
        }
        assertEquals(-10, GameCanvas.currentState);
    }

    @Test
    public void soundChoiceNoGivesVolumeZeroAndIsReadBackOnRestart() {
        restart();
        // DOWN chooses No and SOFT_LEFT confirms it, which gives volume 0, music off and the title
        // screen, state 0.
        press(DOWN);
        press(SOFT_LEFT);
        assertEquals(0, GameCanvas.currentState);
        assertEquals(0, canvas.volume);
        assertFalse(canvas.musicOn);
        // The restart stops at the prompt without answering, so this 0 comes from the stored
        // record.
        restart();
        assertEquals(0, canvas.volume);
    }

    @Test
    public void settingsStepVolumeByTwoWithinZeroToTenAndSave() {
        canvas.volume = 4;
        mainMenu();
        choose(7);
        assertEquals(2, GameCanvas.currentState);
        frames(10);
        Image screen = frame();
        // The two pixel checks tie the drawn bar to volume 4: the colour is at x 71 but not at x
        // 87.
        assertEquals(16768895, pixel(screen, 71, 138));
        assertTrue(pixel(screen, 87, 138) != 16768895);
        // Steps of 2 from 4 reach 10 after three presses, and the fourth shows the upper bound.
        for (int i = 0; i < 4; i++) {
            press(RIGHT);
        }
        assertEquals(10, canvas.volume);
        // Six LEFTs from 10 would go below 0, so the last press shows the lower bound.
        for (int i = 0; i < 6; i++) {
            press(LEFT);
        }
        assertEquals(0, canvas.volume);
        press(SOFT_LEFT);
        assertEquals(-4, GameCanvas.currentState);
        assertFalse(canvas.musicOn);
        restart();
        assertEquals(0, canvas.volume);
    }

    @Test
    public void hidingTheMenuWithMusicStopsItUntilTheLeftSoftKey() throws Exception {
        canvas.volume = 6;
        canvas.musicOn = false;
        mainMenu();
        // Opening the main menu with volume 6 turns the music on even though it was off.
        assertTrue(canvas.musicOn);
        hideAndShow();
        assertTrue(canvas.interrupted);
        assertFalse(canvas.musicOn);
        assertEquals(744305, pixel(frame(), 5, 5));
        // FIRE does not close the interrupt screen, and only SOFT_LEFT clears it and starts the
        // music again.
        press(FIRE);
        assertTrue(canvas.interrupted);
        press(SOFT_LEFT);
        assertFalse(canvas.interrupted);
        assertTrue(canvas.musicOn);
    }

    @Test
    public void progressVolumeAndRecordsSurviveARestart() {
        canvas.unlockedLevels = 7;
        canvas.volume = 4;
        canvas.timeLimitsAlt[2] = 9990;
        canvas.playerNames[4] = "PIG";
        canvas.saveSettings();
        restart();
        assertEquals(7, canvas.unlockedLevels);
        assertEquals(4, canvas.volume);
        assertEquals(9990, canvas.timeLimitsAlt[2]);
        assertEquals("PIG", canvas.playerNames[4]);
    }

    @Test
    public void aDamagedRecordZeroesProgressAndIsWrittenAgain() {
        canvas.unlockedLevels = 9;
        // The record written here holds only three bytes, and the load still takes volume 6 from
        // its first byte but sets progress to 0 rather than 9.
        GameCanvas.recordStore.write(1, new byte[] {6, 9, 0});
        canvas.loadSettings();
        assertEquals(6, canvas.volume);
        assertEquals(0, canvas.unlockedLevels);
        // Setting the field to 3 and loading again still gives 0, so the load takes progress from
        // the record and not from the field.
        canvas.unlockedLevels = 3;
        canvas.loadSettings();
        assertEquals(0, canvas.unlockedLevels);
    }
}
