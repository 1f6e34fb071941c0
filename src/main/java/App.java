/*
 * Builds one GameCanvas on the first startApp and runs it on a new thread; a later startApp only
 * wakes it, pauseApp marks it paused, and destroyApp asks it to stop, each skipped while no canvas
 * exists yet.
 */
import javax.microedition.midlet.MIDlet;

/** The MIDlet: starts the game's loop and hands the phone's events on to it. */
public class App extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            new Thread(canvas).start();
        } else {
            canvas.wakeUp();
        }
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.markPaused();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.requestStop();
        }
    }

    /** Ends the MIDlet. */
    public void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }
}
