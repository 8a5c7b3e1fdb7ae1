/*
 * Models one ball held in a numbered slot of a BubbleGame, linked to neighbouring orbs through
 * next and prev. The image sheets are static and load on the first construction, and type picks
 * sheet type - 1, so drawing needs a type from 1 to 6. The draw method places the orb at its
 * slot's screen point and either shows its animation, stepped by advanceFrame, or the flash set by
 * blink until the timer runs out. The applyEffect method hands the current effect to BubbleGame,
 * and collides tests a box against the slot's circle.
 */
package game;

import com.qrj.act.Rect;
import com.qrj.tool.FixedMath;
import com.qrj.tool.GameUtil;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Orb {
    static int size = 21;
    static Image[] flashImages;
    static Image[] altFlashImages;
    static int radius = 11;
    static Image[] images;
    Orb next;
    Orb prev;
    int slot;
    // place inside the slot, 0..capacity - 1
    int offset;
    int frame;
    int flashTime;
    int frameOffset;
    int tick;
    int type;
    // the power shown while flashing: 1 pause, 2 bomb, 3 reverse, 0 none
    int effect;
    int x;
    int y;

    public Orb(int type, int slot) {
        this.type = type;
        this.slot = slot;
        // images are shared by all orbs and loaded once
        if (images == null) {
            images = new Image[6];
            for (int i = 0; i < images.length; ++i) {
                Orb.images[i] = GameUtil.loadImage(11 + i);
            }
            flashImages = new Image[6];
            altFlashImages = new Image[6];
            for (int j = 0; j < flashImages.length; ++j) {
                Orb.flashImages[j] = GameUtil.loadImage(17 + j);
                Orb.altFlashImages[j] = GameUtil.loadImage(23 + j);
            }
        }
    }

    public void advanceFrame() {
        ++frame;
        // The counter runs to twice the sheet's frame count (width / size), and draw shows frame /
        // 2, so each frame lasts two calls; a 126 px sheet has 6 frames and wraps at 12.
        if (frame >= images[type - 1].getWidth() / size * 2) {
            frame = 0;
        }
    }

    public void draw(Graphics g) {
        // Stores the top-left of the orb's box, radius back from the slot centre.
        x = BubbleGame.getSlotX(slot) - radius;
        y = BubbleGame.getSlotY(slot) - radius;
        if (effect == 0) {
            GameUtil.drawFrame(images[type - 1], g, size, size, BubbleGame.getSlotX(slot) - radius, BubbleGame.getSlotY(slot) - radius, frame / 2);
        } else {
            // alternate between the two flash image sets every two ticks
            if (flashTime / 2 % 2 == 0) {
                // effect is 1-based here; 0 means no flash, so frame effect - 1 is drawn.
                GameUtil.drawFrame(flashImages[type - 1], g, size, size, x, y, effect - 1);
            } else {
                GameUtil.drawFrame(altFlashImages[type - 1], g, size, size, x, y, effect - 1);
            }
            --flashTime;
            if (flashTime < 0) {
                effect = 0;
            }
        }
        ++tick;
    }

    public void drawAtPosition(Graphics g) {
        if (type < 10) {
            GameUtil.drawFrame(images[type - 1], g, size, size, x - radius, y - radius, 0);
        }
        ++tick;
    }

    public void drawAt(Graphics g, int x, int y) {
        if (type < 10) {
            GameUtil.drawFrame(images[type - 1], g, size, size, x - radius, y - radius, 0);
        }
        ++tick;
    }

    public void drawAnimatedAt(Graphics g, int x, int y) {
        if (type < 10) {
            // Cycles eight frames, each shown for two calls.
            GameUtil.drawFrame(images[type - 1], g, size, size, x - radius, y - radius, tick / 2 % 8);
        }
        ++tick;
    }

    public boolean collides(Rect other) {
        // The box test rejects far rectangles cheaply before the distance check.
        Rect rect = new Rect(BubbleGame.getSlotX(slot) - radius, BubbleGame.getSlotY(slot) - radius, size, size);
        if (rect.intersects(other)) {
            // Measures to the other rectangle's centre, so it assumes an orb-sized box.
            int dx = Math.abs(BubbleGame.getSlotX(slot) - (other.x + radius));
            int dy = Math.abs(BubbleGame.getSlotY(slot) - (other.y + radius));
            // For dx 12 and dy 16 the sum is 400, giving 20, which is within size 21.
            int dist = FixedMath.isqrt(dx * dx + dy * dy);
            if (dist <= size) {
                return true;
            }
        }
        return false;
    }

    public void blink(int effect) {
        this.effect = effect;
        // The flash lasts 301 draw calls; effect returns to 0 once flashTime drops below zero.
        flashTime = 300;
    }

    public void applyEffect() {
        // Any other effect, including 0, triggers nothing.
        switch (effect) {
            case 2:
                // The bomb gets the slot so it starts from this orb's place.
                BubbleGame.instance.startBomb(slot);
                break;
            case 3:
                BubbleGame.instance.startReverse();
                break;
            case 1:
                BubbleGame.instance.startPause();
                break;
        }
    }
}
