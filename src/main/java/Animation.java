import javax.microedition.lcdui.Graphics;

final class Animation {
    Sprite sprite;
    int current;
    int interval;
    boolean finished;
    boolean paused;
    int timer;

    Animation(Sprite sprite, int anim, int loop) {}
    void play(Sprite sprite, int anim, int loop) {}
    void drawAt(int x, int y) {}
    void paint(Graphics g, int x, int y) {}
    void setFrame(int step, boolean resetTimer) {}
}
