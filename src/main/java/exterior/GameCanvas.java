/*
 * Runs the game's frame loop on an MIDP canvas. Each paint first applies any queued scene change,
 * then lets the active GameScreen draw into a fixed-size off-screen image and copies that image to
 * the display. Key and pointer callbacks turn input into shared static and instance fields and
 * pass it on to the scene, and endFrame clears per-frame input after each drawn frame. When the
 * canvas is hidden, the scene and sound are paused, and paint shows a prompt until FIRE or a
 * pointer release resumes play. Scenes change only through setNextScene followed by a paint.
 */
package exterior;

import com.qrj.tool.GameUtil;
import game.BubbleGame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * MIDP canvas that owns the back buffer and active scene.
 */
public class GameCanvas extends Canvas {
    /**
     * The shared instance is created lazily by getInstance, and repaintNow relies on it already
     * existing.
     */
    private static GameCanvas instance;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * A one-shot copy of the last press: takePendingKey zeroes it when a frame reads it, so a
     * scene sees each press as an action on only one frame.
     */
    public static int pendingKey;
    /**
     * Holds the mapped key while it is down; it is zeroed in endFrame, but only after a release
     * has been flagged.
     */
    public static int currentKey;
    private static Graphics bufferGraphics;
    private static Image bufferImage;
    /**
     * The window in milliseconds within which two presses of the same key count as a double tap.
     */
    public final int repeatWindow = 300;
    private long lastKeyTime;
    private int lastKey;
    /**
     * Receives doubleTapKey in endFrame, so it carries a double tap detected during the frame just
     * drawn.
     */
    public static int previousKey;
    public int doubleTapKey;
    boolean released;
    /**
     * A value of -1 means no pointer is down.
     */
    int pointerX = -1;
    int pointerY = -1;
    /**
     * Set by pointerReleased and cleared after each running frame; while paused, a pair other than
     * -1 counts as a tap to resume.
     */
    int releaseX = -1;
    int releaseY = -1;
    private int nextScene;
    private boolean sceneChangePending;
    private GameScreen scene;
    boolean paused;

    public static GameCanvas getInstance() {
        if (instance == null) {
            instance = new GameCanvas();
        }
        return instance;
    }

    /**
     * The back buffer is sized from screenWidth and screenHeight as they stand at construction,
     * and init queues scene 0 so the first paint creates it.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        bufferImage = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = bufferImage.getGraphics();
        init();
    }

    @Override
    public void paint(Graphics g) {
        // The change is applied before drawing, so the new scene starts and draws its first frame
        // in the same paint.
        if (sceneChangePending) {
            switchScene();
        }

        if (!paused) {
            if (scene != null) {
                // The scene gets the held key and the one-shot key, and reading the one-shot key
                // zeroes it.
                scene.update(bufferGraphics, currentKey, takePendingKey());
                g.drawImage(bufferImage, 0, 0, 0);
                // The release flag and the pointer release are consumed only after the frame is
                // shown, so the scene always sees them for exactly one frame.
                endFrame();
                clearPointer();
            }
            return;
        }

        // The clip and colour are saved and restored around the pause screen, so the caller's
        // Graphics state is left as it was.
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        g.setClip(0, 0, screenWidth, screenHeight);

        int oldColor = g.getColor();
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffff00);
        g.drawString("\u6309\u4e2d\u5fc3\u952e\u7ee7\u7eed", screenWidth / 2, screenHeight / 2,
                Graphics.HCENTER | Graphics.BASELINE);

        // The input fields are zeroed before resuming, so the resuming keystroke or tap is not
        // handed to the scene on the next frame.
        if (currentKey == FIRE || (releaseX != -1 && releaseY != -1)) {
            releaseY = -1;
            releaseX = -1;
            currentKey = 0;
            pendingKey = 0;
            paused = false;
            GameUtil.resume();
        }

        endFrame();
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        g.setColor(oldColor);
    }

    /**
     * serviceRepaints blocks until the queued paint has run, so one call draws one frame
     * synchronously.
     */
    public static void repaintNow() {
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Standard game actions win. Otherwise soft keys map to -666 (left) or -777 (right), and
     * anything else is returned raw. For example, raw -6 with no game action becomes -666.
     */
    public int mapKey(int rawKey) {
        int action = 0;
        try {
            action = getGameAction(rawKey);
        } catch (Exception exception) {
            // getGameAction rejects codes it does not know; the raw code is used instead
        }

        switch (action) {
        case UP:
        case LEFT:
        case RIGHT:
        case DOWN:
        case FIRE:
            return action;
        default:
            break;
        }

        // Soft-key codes differ between handsets, so several raw codes lead to each sentinel.
        switch (rawKey) {
        // left soft key
        case -6:
        case -21:
        case 21:
            return -666;

        // right soft key
        case -22:
        case -7:
        case 22:
            return -777;

        // The '#', '*' and digit keys pass through unchanged, as do any unlisted codes.
        case KEY_POUND:
        case KEY_STAR:
        case KEY_NUM0:
        case KEY_NUM1:
        case KEY_NUM2:
        case KEY_NUM3:
        case KEY_NUM4:
        case KEY_NUM5:
        case KEY_NUM6:
        case KEY_NUM7:
        case KEY_NUM8:
        case KEY_NUM9:
            return rawKey;

        default:
            return rawKey;
        }
    }

    @Override
    protected void keyPressed(int rawKey) {
        currentKey = mapKey(rawKey);
        pendingKey = currentKey;

        // For example, LEFT at 1000 ms and LEFT again at 1200 ms gives 200 < 300, so doubleTapKey
        // becomes LEFT. Resetting lastKeyTime and lastKey means a third press at 1250 ms starts a
        // new pair instead of making another double tap.
        long now = System.currentTimeMillis();
        if (now - lastKeyTime < repeatWindow && currentKey == lastKey) {
            lastKeyTime = 0L;
            lastKey = 0;
            doubleTapKey = currentKey;
        } else {
            lastKey = currentKey;
            lastKeyTime = now;
        }

        if (scene != null) {
            scene.onKeyPressed(currentKey);
        }
    }

    @Override
    protected void keyReleased(int rawKey) {
        // Only a flag is set here; the held keys are cleared by endFrame after the next frame, so
        // a quick press and release still reaches one frame.
        released = true;

        if (scene != null) {
            scene.onKeyReleased(mapKey(rawKey));
        }
    }

    public static int takePendingKey() {
        int key = pendingKey;
        pendingKey = 0;
        return key;
    }

    /**
     * Must run once per drawn frame, after the scene update, or double taps and released keys stay
     * set into later frames.
     */
    public void endFrame() {
        previousKey = doubleTapKey;
        doubleTapKey = 0;
        if (released) {
            released = false;
            currentKey = 0;
            pendingKey = 0;
        }
    }

    @Override
    public void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        releaseY = -1;
        releaseX = -1;
        if (scene != null) {
            scene.onPointerPressed(x, y);
        }
        System.out.println("x : " + x + "    y: " + y);
    }

    private void clearPointer() {
        releaseY = -1;
        releaseX = -1;
    }

    @Override
    public void pointerReleased(int x, int y) {
        releaseX = x;
        releaseY = y;
        pointerY = -1;
        pointerX = -1;
        if (scene != null) {
            scene.onPointerReleased(x, y);
        }
    }

    @Override
    public void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
        releaseY = -1;
        releaseX = -1;
        if (scene != null) {
            scene.onPointerDragged(x, y);
        }
    }

    private void init() {
        GameUtil.init();
        setNextScene(0);
    }

    public void refresh() {
        repaintNow();
    }

    /**
     * Releases the old scene, hints a collection, and resets the buffer clip to full screen so the
     * new scene does not inherit a narrowed clip. Id 3 hands off to MainMIDlet.quit and returns
     * without starting a scene.
     */
    private void switchScene() {
        if (scene != null) {
            scene.release();
            scene = null;
            System.gc();
            if (bufferGraphics != null) {
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }

        switch (nextScene) {
        case 0:
            scene = new SplashScene();
            break;
        case 1:
            scene = new MenuScene();
            break;
        case 2:
            scene = new BubbleGame();
            break;
        case 3:
            MainMIDlet.quit();
            return;
        default:
            break;
        }

        scene.start();
        sceneChangePending = false;
    }

    /**
     * Only records the request; the switch happens at the start of the next paint.
     */
    public void setNextScene(int sceneId) {
        nextScene = sceneId;
        sceneChangePending = true;
    }

    @Override
    public void showNotify() {
        // Only clears the hidden flag; the pause ends in paint, on FIRE or a tap.
        if (MainMIDlet.hidden) {
            MainMIDlet.hidden = false;
        }
    }

    @Override
    public void hideNotify() {
        // The hidden check makes repeated hide notifications pause just once, and nothing is
        // paused when no scene exists.
        if (!MainMIDlet.hidden && scene != null) {
            scene.onHide();
            MainMIDlet.hidden = true;
            paused = true;
            GameUtil.pause();
        }
    }
}
