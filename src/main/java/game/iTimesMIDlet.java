/*
 * Hooks the game into the MIDlet lifecycle. startApp may run many times, so it builds the canvas
 * and loads resources only once, and it starts a loop thread only when none is alive. pauseApp and
 * destroyApp only clear running for the loop to see, and destroyApp also closes the GameScreen
 * connection.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the start of the game. It creates the canvas (whose first dialog is the title
 * screen), hands it the Display, loads the resources, runs the canvas' frame loop on a thread of
 * its own while running is set, and shows the canvas.
 */
public class iTimesMIDlet extends MIDlet {

    /** The running MIDlet. */
    public static iTimesMIDlet instance;

    /** The frame loop runs while this is set. */
    public boolean running;

    private BattleCanvas canvas;
    private Thread loop;

    protected void startApp() {
        instance = this;
        running = true;
        // Only the first start builds; a resume after pauseApp keeps the same canvas and its
        // loaded resources.
        if (canvas == null) {
            // The canvas sets BattleCanvas.instance and opens the title screen.
            canvas = new BattleCanvas();
            BattleCanvas.display = Display.getDisplay(this);
            BattleCanvas.loadResources();
        }
        // After a pause the loop may still be finishing its last frame: it then goes on.
        if (loop == null || !loop.isAlive()) {
            loop = new Thread(canvas);
            loop.start();
        }
        BattleCanvas.display.setCurrent(canvas);
    }

    protected void pauseApp() {
        running = false;
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        GameScreen.disconnect();
    }
}
