/*
 * MIDlet entry point. startApp creates the GameCanvas once, shows it and runs it on its own
 * thread. pauseApp does nothing, and destroyApp only tells the platform the MIDlet has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    private GameCanvas canvas;

    /**
     * The canvas is made once; a later startApp (after pauseApp) keeps the running game.
     */
    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this, Display.getDisplay(this));
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
