import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames, palettes and animations read from one archive entry; a font is a Sprite whose frames
 * are glyphs. Images are built per palette and frame, cached, and released again.
 *
 * Entry layout, all little-endian:
 * <pre>
 * u8  version = 1
 * u8  paletteCount P (at least 1)
 * u16 colorCount C (colours per palette)
 * u16 frameCount F
 * u16 animCount A
 * P * C  u32 colour 0xAARRGGBB; alpha 0 is transparent
 * F * { u16 width, u16 height, s16 offsetX, s16 offsetY }   top-left drawn at x + offsetX, y + offsetY
 * A * { u16 steps, steps * { u16 frame, u8 ticks, s8 dx, s8 dy, u8 flags } }   flags: 1 mirror x, 2 mirror y
 * F * width * height u8 palette indices, row by row
 * </pre>
 * A font's metrics come from a separate entry, fontMetrics:
 * <pre>
 * u8 firstChar, u8 charCount N, s8 spacing (after every glyph), u8 spaceWidth (advance of a char
 * without glyph), u8 lineHeight (0: the tallest glyph), N * u8 glyph frame (0xFF: no glyph)
 * </pre>
 */
final class Sprite {

    /** The glyph table of a font, set by the loader before initFont. */
    byte[] fontMetrics;

    /** Number of lines of the last wrap. */
    static int lineCount;

    /** Width and height of the text given to the last measure. */
    static int textWidth;

    static int textHeight;

    private static int[] colorKeys;

    // Every cached image, oldest first, as its sprite and its palette << 16 | frame.
    private static final Vector cachedSprites = new Vector();

    private static final Vector cachedKeys = new Vector();

    private static int[] cacheLimits;

    // The string of the last wrap and its lines, as start and end offsets.
    private static String wrappedText;

    private static int[] wrappedLines;

    // Number of lines found by the last breakLines.
    private static int brokenLines;

    private int[][] palettes;

    private int palette;

    private short[] widths;

    private short[] heights;

    private short[] offsetsX;

    private short[] offsetsY;

    private byte[][] pixels;

    private short[][] anims;

    private Image[][] images;

    private int cacheMode;

    private int regionX;

    private int regionY;

    private int regionWidth = -1;

    private int regionHeight = -1;

    private int firstChar;

    private int spacing;

    private int spaceWidth;

    private int lineHeight;

    private byte[] glyphs;

    void load(byte[] data, int offset) {
        int pos = offset + 1;
        int paletteCount = data[pos++] & 0xFF;
        int colorCount = readU16(data, pos);
        int frameCount = readU16(data, pos + 2);
        int animCount = readU16(data, pos + 4);
        pos += 6;
        palettes = new int[paletteCount][colorCount];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colorCount; c++, pos += 4) {
                palettes[p][c] = readU16(data, pos) | readU16(data, pos + 2) << 16;
            }
        }
        widths = new short[frameCount];
        heights = new short[frameCount];
        offsetsX = new short[frameCount];
        offsetsY = new short[frameCount];
        for (int f = 0; f < frameCount; f++, pos += 8) {
            widths[f] = (short) readU16(data, pos);
            heights[f] = (short) readU16(data, pos + 2);
            offsetsX[f] = (short) readU16(data, pos + 4);
            offsetsY[f] = (short) readU16(data, pos + 6);
        }
        anims = new short[animCount][];
        for (int a = 0; a < animCount; a++) {
            int steps = readU16(data, pos);
            pos += 2;
            anims[a] = new short[steps * 5];
            for (int s = 0; s < steps; s++, pos += 6) {
                anims[a][s * 5] = (short) readU16(data, pos);
                anims[a][s * 5 + 1] = (short) (data[pos + 2] & 0xFF);
                anims[a][s * 5 + 2] = data[pos + 3];
                anims[a][s * 5 + 3] = data[pos + 4];
                anims[a][s * 5 + 4] = data[pos + 5];
            }
        }
        pixels = new byte[frameCount][];
        for (int f = 0; f < frameCount; f++) {
            pixels[f] = new byte[widths[f] * heights[f]];
            System.arraycopy(data, pos, pixels[f], 0, pixels[f].length);
            pos += pixels[f].length;
        }
        images = new Image[paletteCount][frameCount];
        palette = 0;
    }

    private static int readU16(byte[] data, int pos) {
        return data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8;
    }

    /**
     * Draws a frame in the current palette with its top-left at (x + dx + offsetX, y + dy +
     * offsetY); flags 1 mirrors it horizontally and 2 vertically, its offset with it.
     */
    void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        if (pixels == null || frame < 0 || frame >= pixels.length) {
            return;
        }
        int width = regionWidth < 0 ? widths[frame] - regionX : Math.min(regionWidth, widths[frame] - regionX);
        int height = regionHeight < 0 ? heights[frame] - regionY : Math.min(regionHeight, heights[frame] - regionY);
        if (width <= 0 || height <= 0) {
            return;
        }
        int left = (flags & 1) != 0 ? -offsetsX[frame] - width : offsetsX[frame];
        int top = (flags & 2) != 0 ? -offsetsY[frame] - height : offsetsY[frame];
        Image image = image(palette, frame);
        // MIDP transforms: 2 mirrors, 1 mirrors and turns by 180 degrees, 3 turns by 180 degrees.
        int transform = (flags & 3) == 1 ? 2 : (flags & 3) == 2 ? 1 : (flags & 3) == 3 ? 3 : 0;
        g.drawRegion(image, regionX, regionY, width, height, transform, x + dx + left, y + dy + top,
                Graphics.TOP | Graphics.LEFT);
    }

    /** Draws step {@code step} of animation {@code anim}. */
    void drawFrame(Graphics g, int anim, int step, int x, int y) {
        if (anims == null || anim < 0 || anim >= anims.length || anims[anim].length == 0) {
            return;
        }
        short[] steps = anims[anim];
        int s = step % (steps.length / 5) * 5;
        drawFrame(g, steps[s], x, y, steps[s + 4], steps[s + 2], steps[s + 3]);
    }

    int frameIndex(int anim, int step) {
        if (anims == null || anim < 0 || anim >= anims.length || anims[anim].length == 0) {
            return 0;
        }
        return anims[anim][step % (anims[anim].length / 5) * 5];
    }

    /** Number of steps of an animation. */
    int animLength(int anim) {
        return anims == null || anim < 0 || anim >= anims.length ? 0 : anims[anim].length / 5;
    }

    /** Duration of a step in ticks. */
    int stepTicks(int anim, int step) {
        return animLength(anim) == 0 ? 1 : Math.max(1, anims[anim][step * 5 + 1]);
    }

    int frameWidth(int frame) {
        return widths == null || frame < 0 || frame >= widths.length ? 0 : widths[frame];
    }

    int frameHeight(int frame) {
        return heights == null || frame < 0 || frame >= heights.length ? 0 : heights[frame];
    }

    void setPalette(int palette) {
        this.palette = palettes != null && palette >= 0 && palette < palettes.length ? palette : 0;
    }

    int[] getPalette(int palette) {
        return palettes[palette];
    }

    /**
     * Overwrites the colours of a palette, or of every palette when it is -1; colours[k] goes to
     * entry map[k], or entry k without a map.
     */
    void applyColors(int[] colors, int palette, int[] map) {
        for (int p = 0; p < palettes.length; p++) {
            if (palette != -1 && palette != p) {
                continue;
            }
            for (int k = 0; k < colors.length; k++) {
                int entry = map == null ? k : map[k];
                if (entry < palettes[p].length) {
                    palettes[p][entry] = colors[k];
                }
            }
            dropImages(p);
        }
    }

    /** Grows or shrinks the palettes to {@code count}; new ones copy palette 0. */
    void setPaletteCount(int count) {
        int[][] newPalettes = new int[count][];
        Image[][] newImages = new Image[count][];
        for (int p = 0; p < count; p++) {
            if (p < palettes.length) {
                newPalettes[p] = palettes[p];
                newImages[p] = images[p];
            } else {
                newPalettes[p] = new int[palettes[0].length];
                System.arraycopy(palettes[0], 0, newPalettes[p], 0, palettes[0].length);
                newImages[p] = new Image[pixels.length];
            }
        }
        for (int p = count; p < palettes.length; p++) {
            dropImages(p);
        }
        palettes = newPalettes;
        images = newImages;
        setPalette(palette);
    }

    /** Builds the images of the current palette now, in the given cache class. */
    void buildImages(int mode) {
        cacheMode = mode;
        prepare();
    }

    /** Drops the images; without keepData the frames and palettes too. */
    void release(boolean keepData) {
        if (images != null) {
            for (int p = 0; p < images.length; p++) {
                dropImages(p);
            }
        }
        if (!keepData) {
            pixels = null;
            palettes = null;
            images = null;
            anims = null;
        }
    }

    void setRegion(int x, int y, int width, int height) {
        regionX = x;
        regionY = y;
        regionWidth = width;
        regionHeight = height;
    }

    /** Builds the images of the current palette now. */
    void prepare() {
        if (pixels != null) {
            for (int f = 0; f < pixels.length; f++) {
                if (pixels[f].length > 0) {
                    image(palette, f);
                }
            }
        }
    }

    static void releaseAll() {
        freeMemory(-1);
    }

    /** Drops the {@code count} oldest cached images, or all of them for -1. */
    static void freeMemory(int count) {
        while (!cachedSprites.isEmpty() && count-- != 0) {
            evict(0);
        }
    }

    static void setCacheLimits(int[] limits) {
        cacheLimits = limits;
    }

    static int cacheCount() {
        return cachedSprites.size();
    }

    /** RGB values that are drawn transparent besides the colours whose alpha is 0. */
    static void setColorKeys(int[] keys) {
        colorKeys = keys;
    }

    private Image image(int p, int frame) {
        Image image = images[p][frame];
        if (image != null) {
            return image;
        }
        if (cacheLimits != null && cacheMode < cacheLimits.length) {
            int inClass = 0;
            for (int i = cachedSprites.size() - 1; i >= 0; i--) {
                if (((Sprite) cachedSprites.elementAt(i)).cacheMode == cacheMode && ++inClass >= cacheLimits[cacheMode]) {
                    evict(i);
                }
            }
        }
        int[] colors = palettes[p];
        byte[] source = pixels[frame];
        int[] argb = new int[source.length];
        for (int i = 0; i < source.length; i++) {
            int color = colors[source[i] & 0xFF];
            if (colorKeys != null) {
                for (int k = 0; k < colorKeys.length; k++) {
                    if ((color & 0xFFFFFF) == colorKeys[k]) {
                        color = 0;
                    }
                }
            }
            argb[i] = color;
        }
        image = TennisGame.createRgbImage(argb, widths[frame], heights[frame], true);
        images[p][frame] = image;
        cachedSprites.addElement(this);
        cachedKeys.addElement(new Integer(p << 16 | frame));
        return image;
    }

    private static void evict(int index) {
        Sprite sprite = (Sprite) cachedSprites.elementAt(index);
        int key = ((Integer) cachedKeys.elementAt(index)).intValue();
        cachedSprites.removeElementAt(index);
        cachedKeys.removeElementAt(index);
        if (sprite.images != null && (key >> 16) < sprite.images.length) {
            sprite.images[key >> 16][key & 0xFFFF] = null;
        }
    }

    private void dropImages(int p) {
        for (int i = cachedSprites.size() - 1; i >= 0; i--) {
            if (cachedSprites.elementAt(i) == this && ((Integer) cachedKeys.elementAt(i)).intValue() >> 16 == p) {
                evict(i);
            }
        }
    }

    /** Reads the glyph table from fontMetrics. */
    void initFont() {
        firstChar = fontMetrics[0] & 0xFF;
        glyphs = new byte[fontMetrics[1] & 0xFF];
        System.arraycopy(fontMetrics, 5, glyphs, 0, glyphs.length);
        spacing = fontMetrics[2];
        spaceWidth = fontMetrics[3] & 0xFF;
        lineHeight = fontMetrics[4] & 0xFF;
        if (lineHeight == 0) {
            for (int i = 0; i < glyphs.length; i++) {
                if (glyphs[i] != -1) {
                    lineHeight = Math.max(lineHeight, offsetsY[glyphs[i] & 0xFF] + heights[glyphs[i] & 0xFF]);
                }
            }
        }
    }

    int getLineHeight() {
        if (glyphs == null) {
            initFont();
        }
        return lineHeight;
    }

    void setLineHeight(int height) {
        if (glyphs == null) {
            initFont();
        }
        lineHeight = height;
    }

    /** Draws a string; a '\n' starts a new line. The anchor places the whole block. */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        int[] starts = breakLines(s, 0);
        drawLines(g, s, starts, brokenLines, x, y, anchor);
    }

    /** Draws the lines of the last wrap when {@code s} is the string wrapped, else as drawString. */
    void printText(Graphics g, String s, int x, int y, int anchor) {
        if (s == wrappedText && lineCount > 0) {
            drawLines(g, s, wrappedLines, lineCount, x, y, anchor);
        } else {
            drawString(g, s, x, y, anchor);
        }
    }

    void drawWrapped(Graphics g, String s, int x, int y, int anchor, int width) {
        wrap(s, width);
        printText(g, s, x, y, anchor);
    }

    /**
     * Breaks {@code s} at '\n' and, where a line would be wider than {@code width}, at the last
     * space before it (inside a word with no space). A width of 0 or less breaks at '\n' only.
     */
    void wrap(String s, int width) {
        wrappedLines = breakLines(s, width);
        lineCount = brokenLines;
        wrappedText = s;
    }

    // Returns the lines of s as start and end offsets, two ints a line; brokenLines counts them.
    private int[] breakLines(String s, int width) {
        int[] lines = new int[16];
        int count = 0;
        int start = 0;
        while (true) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            int next = end + 1;
            if (width > 0 && lineWidth(s, start, end) > width) {
                int fit = start + 1;
                while (fit < end && lineWidth(s, start, fit + 1) <= width) {
                    fit++;
                }
                int space = s.lastIndexOf(' ', fit);
                end = space > start ? space : fit;
                next = space > start ? space + 1 : fit;
            }
            if (2 * count + 2 > lines.length) {
                int[] grown = new int[lines.length * 2];
                System.arraycopy(lines, 0, grown, 0, lines.length);
                lines = grown;
            }
            lines[2 * count] = start;
            lines[2 * count + 1] = end;
            count++;
            if (next > s.length()) {
                brokenLines = count;
                return lines;
            }
            start = next;
        }
    }

    private void drawLines(Graphics g, String s, int[] lines, int count, int x, int y, int anchor) {
        if (glyphs == null) {
            initFont();
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= count * lineHeight / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= count * lineHeight;
        }
        for (int line = 0; line < count; line++, y += lineHeight) {
            int start = lines[2 * line];
            int end = lines[2 * line + 1];
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left -= lineWidth(s, start, end) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left -= lineWidth(s, start, end);
            }
            for (int i = start; i < end; i++) {
                int glyph = glyph(s.charAt(i));
                if (glyph < 0) {
                    left += spaceWidth;
                } else {
                    drawFrame(g, glyph, left, y, 0, 0, 0);
                    left += widths[glyph] + spacing;
                }
            }
        }
    }

    private int glyph(char c) {
        int index = c - firstChar;
        return index < 0 || index >= glyphs.length || glyphs[index] == -1 ? -1 : glyphs[index] & 0xFF;
    }

    private int lineWidth(String s, int start, int end) {
        if (glyphs == null) {
            initFont();
        }
        int width = 0;
        for (int i = start; i < end; i++) {
            int glyph = glyph(s.charAt(i));
            width += glyph < 0 ? spaceWidth : widths[glyph] + spacing;
        }
        return end > start && glyph(s.charAt(end - 1)) >= 0 ? width - spacing : width;
    }

    /** Width of the widest line. */
    int stringWidth(String s) {
        int[] lines = breakLines(s, 0);
        int width = 0;
        for (int line = 0; line < brokenLines; line++) {
            width = Math.max(width, lineWidth(s, lines[2 * line], lines[2 * line + 1]));
        }
        return width;
    }

    /** Sets textWidth and textHeight for {@code s}. */
    void measure(String s) {
        textWidth = stringWidth(s);
        textHeight = brokenLines * getLineHeight();
    }
}
