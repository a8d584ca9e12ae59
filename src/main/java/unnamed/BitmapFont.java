/*
 * Draws text from one image strip whose glyphs sit side by side, with a width per glyph and a
 * running sum of widths that gives where each glyph starts. charIndex turns a character code into
 * a glyph index, and measureWidth, getCharWidth and drawText all use it. Space maps to -1 and
 * advances by spaceWidth, and codes with no glyph are skipped. For each glyph, drawText narrows
 * the clip to the glyph's cell, draws the whole strip shifted left by the glyph's offset, then
 * restores the clip it saved at the start. withPalette gives a recolored font that reuses the same
 * width table.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    private final Image image;
    private final int[] charWidths;
    private final int spaceWidth;
    public final int lineHeight;
    /**
     * charOffsets[i] is the x inside the strip where glyph i begins, which is the sum of the
     * widths of all earlier glyphs.
     */
    private int[] charOffsets;
    /**
     * The four clip fields hold the caller's clip during drawText, so it can be put back after
     * each glyph.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    
    private BitmapFont(final Image image, final int[] charWidths, final int spaceWidth) {
        this.image = image;
        if (charWidths != null) {
            this.charWidths = charWidths;
        }
        else {
            // Without packed widths the font is monospaced: the strip is cut into image width /
            // spaceWidth cells, each spaceWidth wide. For example, a 560-pixel strip with
            // spaceWidth 5 gives 112 glyphs.
            this.charWidths = new int[image.getWidth() / spaceWidth];
            for (int i = 0; i < this.charWidths.length; ++i) {
                this.charWidths[i] = spaceWidth;
            }
        }
        this.spaceWidth = spaceWidth;
        this.lineHeight = image.getHeight();
        this.charOffsets = new int[this.charWidths.length];
        // Prefix sum, with offset 0 left at its default: widths {5,6,7} give offsets {0,5,11}.
        for (int i = 0; i < this.charWidths.length - 1; ++i) {
            this.charOffsets[i + 1] = this.charOffsets[i] + this.charWidths[i];
        }
    }
    
    // each char packs two 8-bit widths; a trailing low byte of 0xFF marks an odd count
    private static int[] decodeWidths(final String packedWidths) {
        if (packedWidths != null) {
            final int strLen = packedWidths.length();
            int widthIdx = 0;
            final int[] widths = new int[(strLen << 1) - (((packedWidths.charAt(strLen - 1) & 0xFF) == 0xFF) ? 1 : 0)];
            for (int i = 0; i < strLen; ++i) {
                final char c = packedWidths.charAt(i);
                widths[widthIdx] = (c >>> 8 & 0xFF);
                if (widthIdx < widths.length - 1) {
                    widths[widthIdx + 1] = (c & 0xFF);
                }
                widthIdx += 2;
            }
            return widths;
        }
        // A null result makes the constructor build the monospaced table.
        return null;
    }
    
    public BitmapFont(final Image image, final String packedWidths, final int spaceWidth) {
        this(image, decodeWidths(packedWidths), spaceWidth);
    }
    
    public final BitmapFont withPalette(final int color) {
        // The tint is applied in HSV: the color is split into hue, saturation and value, which
        // recolor a new image, and this font is left unchanged.
        final int[] hsv = SubscriptionMidlet.argbToHsv(color);
        return new BitmapFont(SubscriptionMidlet.tintImage(this.image, hsv[0], hsv[1], hsv[2]), this.charWidths, this.spaceWidth);
    }
    
    public final int getCharWidth(final int ch) {
        final int idx = charIndex(ch);
        if (idx == -1) {
            return this.spaceWidth;
        }
        // Codes with no glyph (MIN_VALUE) fall through to width 0, which matches drawText skipping
        // them without moving the pen.
        if (idx >= 0 && idx < 112) {
            return this.charWidths[idx];
        }
        return 0;
    }
    
    public final int measureWidth(final String text) {
        int total = 0;
        for (int len = text.length(), i = 0; i < len; ++i) {
            total += this.getCharWidth(text.charAt(i));
        }
        return total;
    }
    
    private static int charIndex(final int code) {
        // From 127 up, only the listed Polish letters have glyphs, at indices 94 to 111 after the
        // ASCII glyphs; every other code there gets MIN_VALUE.
        if (code >= 127) {
            switch (code) {
                case 260: {
                    return 103;
                }
                case 261: {
                    return 94;
                }
                case 262: {
                    return 104;
                }
                case 263: {
                    return 95;
                }
                case 280: {
                    return 105;
                }
                case 281: {
                    return 96;
                }
                case 322: {
                    return 97;
                }
                case 321: {
                    return 106;
                }
                case 323: {
                    return 107;
                }
                case 324: {
                    return 98;
                }
                case 211: {
                    return 108;
                }
                case 243: {
                    return 99;
                }
                case 346: {
                    return 109;
                }
                case 347: {
                    return 100;
                }
                case 377: {
                    return 110;
                }
                case 378: {
                    return 101;
                }
                case 379: {
                    return 111;
                }
                case 380: {
                    return 102;
                }
                default: {
                    return Integer.MIN_VALUE;
                }
            }
        }
        else {
            // '!' (33) is glyph 0 and space (32) gives -1, while control codes give values below
            // -1 and are rejected. Any code below 127 stays under 112.
            final int idx = code - 33;
            if (idx >= -1 && idx < 112) {
                return idx;
            }
            return Integer.MIN_VALUE;
        }
    }
    
    public final void drawText(final Graphics g, final String text, int x, final int y, final int alignment) {
        if (text == null || text.length() == 0) {
            return;
        }
        final int len = text.length();
        this.clipX = g.getClipX();
        this.clipY = g.getClipY();
        this.clipWidth = g.getClipWidth();
        this.clipHeight = g.getClipHeight();
        // Alignment 2 centers the text on x, 1 makes x the right edge, and any other value draws
        // from x. For example, centering a text 11 pixels wide shifts it left by 11>>1=5.
        int alignOffset = 0;
        if (alignment == 2) {
            alignOffset = -(this.measureWidth(text) >> 1);
        }
        else if (alignment == 1) {
            alignOffset = -this.measureWidth(text);
        }
        for (int i = 0; i < len; ++i) {
            final int idx = charIndex(text.charAt(i));
            // Characters with MIN_VALUE are dropped and do not advance x.
            if (idx >= -1) {
                if (idx == -1) {
                    x += this.spaceWidth;
                }
                else {
                    // clipRect intersects with the current clip, so a glyph never spills outside
                    // the caller's area. Drawing the strip at x minus charOffsets[idx] lines glyph
                    // idx up exactly with that cell.
                    g.clipRect(x + alignOffset, y, this.charWidths[idx], this.lineHeight);
                    g.drawImage(this.image, x + alignOffset - this.charOffsets[idx], y, Graphics.TOP | Graphics.LEFT);
                    x += this.charWidths[idx];
                    // The saved clip must be restored before the next glyph, because clipRect can
                    // only narrow the clip further.
                    g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
                }
            }
        }
    }
}
