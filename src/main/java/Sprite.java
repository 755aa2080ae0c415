import javax.microedition.lcdui.Graphics;

final class Sprite {
    byte[] fontMetrics;
    static int lineCount;
    static int textWidth;
    static int textHeight;

    void load(byte[] data, int offset) {}
    void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {}
    void drawFrame(Graphics g, int anim, int step, int x, int y) {}
    int frameIndex(int anim, int step) { return 0; }
    int frameWidth(int frame) { return 0; }
    int frameHeight(int frame) { return 0; }
    void setPalette(int palette) {}
    int[] getPalette(int palette) { return null; }
    void applyColors(int[] colors, int palette, int[] map) {}
    void setPaletteCount(int count) {}
    void buildImages(int mode) {}
    void release(boolean keepData) {}
    void setRegion(int x, int y, int width, int height) {}
    void prepare() {}
    static void releaseAll() {}
    static void freeMemory(int count) {}
    static void setCacheLimits(int[] limits) {}
    static int cacheCount() { return 0; }
    static void setColorKeys(int[] keys) {}
    void initFont() {}
    int getLineHeight() { return 0; }
    void setLineHeight(int height) {}
    void drawString(Graphics g, String s, int x, int y, int anchor) {}
    void printText(Graphics g, String s, int x, int y, int anchor) {}
    void drawWrapped(Graphics g, String s, int x, int y, int anchor, int width) {}
    void wrap(String s, int width) {}
    int stringWidth(String s) { return 0; }
    void measure(String s) {}
}
