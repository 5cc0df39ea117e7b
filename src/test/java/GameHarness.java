/*
 * Test base class. It starts the game inside MicroEmulator without a display, stops the canvas's
 * own thread, and then calls the canvas's per-frame methods directly, painting each frame into an
 * off-screen 176 x 220 image when needed. Helpers built on this press keys, get through the first
 * start, jump to a state through GameCanvas.nextState, reach an idle main menu and hide the canvas
 * behind another screen. All fields are static and shared by the tests of a class, so each helper
 * sets up what it relies on.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless in this JVM once per test class, stops the canvas's own loop and
 * steps frames as run() does. Key codes are MicroEmulator's default device.
 */
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static Main midlet;
    static GameCanvas canvas;
    static GameLogic game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"});
        midlet = (Main) MIDletBridge.getCurrentMIDlet();
        // Waits at most 100 x 50 ms for the MIDlet to make the canvas current.
        for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() == null; i++) {
            Thread.sleep(50);
        }
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        canvas.stop();
        // The wait lets the canvas's thread wind down, so that from here only the tests step
        // frames.
        Thread.sleep(500);
        game = GameCanvas.game;
    }

    /** One frame as run() makes it, unpainted. */
    static void step() {
        canvas.processKeys();
        canvas.leaveState();
        canvas.changeState();
        canvas.update();
    }

    /** One frame as run() makes it, painted into an off-screen image. */
    static Image frame() {
        step();
        Image screen = Image.createImage(176, 220);
        canvas.paint(screen.getGraphics());
        return screen;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** A press and its release, a frame each. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frame();
        canvas.keyReleased(keyCode);
        frame();
    }

    /** The first start of this JVM's canvas, through the logo and the sound prompt ("yes"). */
    static void boot() {
        if (GameCanvas.recordStore == null) {
            // The sound prompt is state -10, and the left soft key answers it with yes.
            while (GameCanvas.currentState != -10) {
                step();
            }
            canvas.keyPressed(SOFT_LEFT);
            step();
        }
    }

    static void go(int state) {
        boot();
        GameCanvas.nextState = state;
        frame();
    }

    /** The main menu, idle, outside the game. */
    static void mainMenu() {
        boot();
        if (GameCanvas.currentState == -4) {
            // The menu is entered anew, from another screen.
            go(-8);
        }
        // These fields are cleared so that -4 opens as the main menu, on row 0 and item 1, and not
        // as the pause menu.
        GameCanvas.inGame = false;
        canvas.menuRow = 0;
        canvas.menuIndex = 1;
        go(-4);
        frames(7);
    }

    /** The menu's item at 1-based index, chosen with the left soft key, and the slides run. */
    static void choose(int index) {
        canvas.menuIndex = index;
        press(SOFT_LEFT);
        frames(15);
    }

    /** Another screen over the canvas, as an incoming call puts it, then the canvas again. */
    static void hideAndShow() throws InterruptedException {
        Display.getDisplay(midlet).setCurrent(new Form("call"));
        // Each wait is bounded to 100 x 20 ms, in case the canvas never reports the change of
        // paused.
        for (int i = 0; i < 100 && !canvas.paused; i++) {
            Thread.sleep(20);
        }
        Display.getDisplay(midlet).setCurrent(canvas);
        for (int i = 0; i < 100 && canvas.paused; i++) {
            Thread.sleep(20);
        }
    }

    static int pixel(Image screen, int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so the result compares directly with 24-bit colours such
        // as 1330551.
        return rgb[0] & 0xFFFFFF;
    }
}
