package game;

import com.qrj.act.Rect;
import com.qrj.tool.FixedMath;
import com.qrj.tool.ImageTool;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Orb {
    static int size = 21;
    static Image[] flashImages;
    static Image[] altFlashImages;
    static int offset = 11;
    static Image[] images;
    Orb next;
    Orb prev;
    int cell;
    int frame;
    int flashTime;
    int frameOffset;
    int tick;
    int type;
    int hitState;
    int screenX;
    int screenY;

    public Orb(int type, int cell) {
        this.type = type;
        this.cell = cell;
        // images are shared by all orbs and loaded once
        if (images == null) {
            images = new Image[6];
            for (int i = 0; i < images.length; ++i) {
                // Types are 1-based: type t uses images[t - 1], so only types 1 to 6 have images.
                Orb.images[i] = ImageTool.loadImage(11 + i);
            }
            flashImages = new Image[6];
            altFlashImages = new Image[6];
            for (int j = 0; j < flashImages.length; ++j) {
                Orb.flashImages[j] = ImageTool.loadImage(17 + j);
                Orb.altFlashImages[j] = ImageTool.loadImage(23 + j);
            }
        }
    }

    public void advanceFrame() {
        ++frame;
        // Each image frame is held for two ticks, so frame wraps at twice the frame count, e.g. a
        // 168-pixel strip / 21 = 8 frames, so frame runs 0..15.
        if (frame >= images[type - 1].getWidth() / size * 2) {
            frame = 0;
        }
    }

    public void render(Graphics g) {
        screenX = BubbleGame.xOfSlot(cell) - offset;
        screenY = BubbleGame.yOfSlot(cell) - offset;
        if (hitState == 0) {
            ImageTool.drawFrame(images[type - 1], g, size, size, BubbleGame.xOfSlot(cell) - offset, BubbleGame.yOfSlot(cell) - offset, frame / 2);
        } else {
            // alternate between the two flash image sets every two ticks
            if (flashTime / 2 % 2 == 0) {
                // hitState is 1-based here; 0 means no flash, so frame hitState - 1 is drawn.
                ImageTool.drawFrame(flashImages[type - 1], g, size, size, screenX, screenY, hitState - 1);
            } else {
                ImageTool.drawFrame(altFlashImages[type - 1], g, size, size, screenX, screenY, hitState - 1);
            }
            --flashTime;
            if (flashTime < 0) {
                hitState = 0;
            }
        }
        ++tick;
    }

    public void drawStatic(Graphics g) {
        // Types 10 and above draw nothing, but tick still advances.
        if (type < 10) {
            ImageTool.drawFrame(images[type - 1], g, size, size, screenX - offset, screenY - offset, 0);
        }
        ++tick;
    }

    public void drawAt(Graphics g, int x, int y) {
        if (type < 10) {
            ImageTool.drawFrame(images[type - 1], g, size, size, x - offset, y - offset, 0);
        }
        ++tick;
    }

    public void drawAnimatedAt(Graphics g, int x, int y) {
        if (type < 10) {
            ImageTool.drawFrame(images[type - 1], g, size, size, x - offset, y - offset, tick / 2 % 8);
        }
        ++tick;
    }

    public boolean collidesWith(Rect other) {
        Rect rect = new Rect(BubbleGame.xOfSlot(cell) - offset, BubbleGame.yOfSlot(cell) - offset, size, size);
        if (rect.intersects(other)) {
            int dx = Math.abs(BubbleGame.xOfSlot(cell) - (other.x + offset));
            int dy = Math.abs(BubbleGame.yOfSlot(cell) - (other.y + offset));
            // Hits only when the bounding boxes overlap and the centre distance is at most one orb
            // size.
            int dist = FixedMath.isqrt(dx * dx + dy * dy);
            if (dist <= size) {
                return true;
            }
        }
        return false;
    }

    public void setHitState(int effect) {
        hitState = effect;
        // The flash lasts 301 render calls; hitState returns to 0 once flashTime drops below zero.
        flashTime = 300;
    }

    public void applyHit() {
        // Any other hitState, including 0, triggers nothing.
        switch (hitState) {
            case 2:
                BubbleGame.instance.startFlyTo(cell);
                break;
            case 3:
                BubbleGame.instance.startAimWait();
                break;
            case 1:
                BubbleGame.instance.startHold();
                break;
        }
    }
}
