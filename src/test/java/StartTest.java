/*
 * Runs the real start-up from the very first frame: logo, sound prompt, title and main menu, each
 * checked by state code and music flag. Exit ends the MIDlet for the whole JVM. NAME_ASCENDING
 * keeps the test1 and test2 prefixes in that order, so exit always runs last.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The start, from the first frame, and the exit, which ends this JVM's
 * MIDlet and so runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameHarness {

    @Test
    public void test1StartShowsLogoSoundPromptTitleThenMenu() {
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        assertEquals(-2, GameCanvas.currentState);
        assertEquals(0xC81E1E, pixel(frame(), 88, 110));
        // The logo lasts until the state leaves -2, with a cap of 100 frames, and one more frame
        // brings up the sound prompt, state -10.
        for (int i = 0; i < 100 && GameCanvas.currentState == -2; i++) {
            frame();
        }
        frame();
        assertEquals(-10, GameCanvas.currentState);
        // The prompt starts on Yes, so music is on, and DOWN and UP switch between No and Yes.
        assertTrue(canvas.musicOn);
        press(DOWN);
        assertFalse(canvas.musicOn);
        press(UP);
        assertTrue(canvas.musicOn);
        press(SOFT_LEFT);
        assertEquals(0, GameCanvas.currentState);
        // Confirming Yes sets volume 6.
        assertEquals(6, canvas.volume);
        press(FIRE);
        assertEquals(-4, GameCanvas.currentState);
        assertTrue(canvas.musicOn);
    }

    @Test
    public void test2ExitStopsTheLoopAndDestroysTheMidlet() {
        mainMenu();
        // Item 8 is Exit, and one frame lets the loop act on it before running is checked.
        choose(8);
        frame();
        assertFalse(canvas.running);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
