package com.qrj.tool;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text drawn from an image strip: glyph i of chars is frame i of the strip.
 */
public class BitmapFont {
    Image glyphs;
    String chars;
    int charWidth;
    int charHeight;
    int alignX;
    int alignY;
    int spacing;

    public BitmapFont(Image glyphs, String chars, int charWidth, int charHeight) {
        this.glyphs = glyphs;
        this.chars = chars;
        this.charWidth = charWidth;
        this.charHeight = charHeight;
    }

    /** 0 left, 1 centre, 2 right of the text at x. */
    public void setAlignX(int alignX) {
        this.alignX = alignX;
    }

    /** 0 top, 1 centre, 2 bottom of the text at y. */
    public void setAlignY(int alignY) {
        this.alignY = alignY;
    }

    /** Pixels added between glyphs. */
    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void drawText(Graphics g, String text, int x, int y) {
        int step = charWidth + spacing;
        int width = text.length() * step - spacing;
        x -= width * alignX / 2;
        y -= charHeight * alignY / 2;
        for (int i = 0; i < text.length(); i++) {
            // a char that has no glyph, such as a space, leaves its width blank
            int glyph = chars.indexOf(text.charAt(i));
            if (glyph >= 0) {
                GameUtil.drawFrame(glyphs, g, charWidth, charHeight, x + i * step, y, glyph);
            }
        }
    }
}
