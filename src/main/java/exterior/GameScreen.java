package exterior;

import javax.microedition.lcdui.Graphics;

/**
 * A scene that GameCanvas drives: it draws each frame into the back buffer's Graphics.
 */
public abstract class GameScreen {
    public Graphics graphics;
    public int screenWidth = GameCanvas.screenWidth;
    public int screenHeight = GameCanvas.screenHeight;

    /** Called when the scene becomes current. */
    public abstract void start();

    /** One frame with the key held down and the key newly pressed in it (0 for none). */
    public abstract void update(int heldKey, int pressedKey);

    public void update(Graphics g, int heldKey, int pressedKey) {
        graphics = g;
        update(heldKey, pressedKey);
    }

    public void clearWithColor(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public void playBgm() {
    }

    public void onKeyPressed(int key) {
    }

    public void onKeyReleased(int key) {
    }

    public void onPointerPressed(int x, int y) {
    }

    public void onPointerReleased(int x, int y) {
    }

    public void onPointerDragged(int x, int y) {
    }

    public void onHide() {
    }

    public void release() {
    }
}
