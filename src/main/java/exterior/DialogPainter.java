package exterior;

import javax.microedition.lcdui.Graphics;

/**
 * The two exit screens of the menu, painted like its game channel prompt: a black screen, a
 * question in the middle and the answers over the two soft keys.
 */
public class DialogPainter {

    /** Quit the game? The left soft key answers no, the right one yes. */
    public static void drawExitConfirm(Graphics g) {
        draw(g, "\u662f\u5426\u9000\u51fa\u6e38\u620f?", "\u5426", "\u662f");
    }

    /** Visit the game channel? The left soft key visits it and quits, the right one quits. */
    public static void drawExitNotice(Graphics g) {
        draw(g, "\u8bbf\u95ee\u6e38\u620f\u9891\u9053?", "\u8bbf\u95ee", "\u9000\u51fa");
    }

    static void draw(Graphics g, String question, String left, String right) {
        int w = GameCanvas.screenWidth;
        int h = GameCanvas.screenHeight;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xffffff);
        g.drawString(question, w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE);
        g.drawString(left, 2, h - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString(right, w - 2, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }
}
