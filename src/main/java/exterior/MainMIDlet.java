package exterior;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows GameCanvas and paints it at a steady frame rate until the MIDlet ends.
 */
public class MainMIDlet extends MIDlet implements Runnable {
    /** Milliseconds from the start of one frame to the next. */
    static final int FRAME_TIME = 50;
    /** Set while the canvas is hidden (GameCanvas.hideNotify / showNotify). */
    public static boolean hidden;
    static MainMIDlet instance;
    boolean running;

    protected void startApp() {
        if (instance == null) {
            instance = this;
            Display.getDisplay(this).setCurrent(GameCanvas.getInstance());
            running = true;
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public void run() {
        while (running) {
            long frameStart = System.currentTimeMillis();
            GameCanvas.repaintNow();
            long rest = FRAME_TIME - (System.currentTimeMillis() - frameStart);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                    // the next frame starts at once
                }
            }
        }
    }

    /** Ends the MIDlet. */
    static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /**
     * Asks the host to open the game channel, whose URL is the attribute Game-Channel-URL of the
     * .jad. True means the host opens it only once the game has closed.
     */
    static boolean requestGameChannel() {
        try {
            return instance.platformRequest(instance.getAppProperty("Game-Channel-URL"));
        } catch (Exception e) {
            return false;
        }
    }
}
