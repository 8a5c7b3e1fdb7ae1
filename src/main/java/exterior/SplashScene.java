package exterior;

import javax.microedition.lcdui.Graphics;

/**
 * The first screen after start: the game's name for a short while, then the menu.
 */
public class SplashScene extends GameScreen {
    int frames;

    public void start() {
        frames = 0;
    }

    public void update(int heldKey, int pressedKey) {
        clearWithColor(0xffffff);
        graphics.setColor(0);
        graphics.drawString("\u793a\u4f8b\u6e38\u620f", screenWidth / 2, screenHeight / 2,
                Graphics.HCENTER | Graphics.BASELINE);
        // 40 frames, two seconds at the frame loop's rate
        if (++frames >= 40) {
            GameCanvas.getInstance().setNextScene(1);
        }
    }
}
