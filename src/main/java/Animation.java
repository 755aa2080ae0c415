import javax.microedition.lcdui.Graphics;

/**
 * One animation of a Sprite, played step by step as it is drawn.
 */
final class Animation {

    /** The sprite played; null for an empty, pooled animation. */
    Sprite sprite;

    /** The animation id given to play. */
    int animId;

    /** The loop argument of play: 0 repeats forever, below 0 plays once, n plays n times. */
    int loopCount;

    /** A one-shot has shown its last step. */
    boolean finished;

    /** Drawn without advancing. */
    boolean paused;

    /** A counter of the caller's own; this class never changes it. */
    int timer;

    private int step;

    private int ticks;

    private int plays;

    Animation(Sprite sprite, int anim, int loop) {
        play(sprite, anim, loop);
    }

    void play(Sprite sprite, int anim, int loop) {
        this.sprite = sprite;
        animId = anim;
        loopCount = loop;
        step = 0;
        ticks = 0;
        plays = 0;
        finished = false;
    }

    void drawAt(int x, int y) {
        paint(TennisGame.graphics, x, y);
    }

    /** Draws the current step, then advances one tick unless paused or finished. */
    void paint(Graphics g, int x, int y) {
        if (sprite == null) {
            return;
        }
        sprite.drawFrame(g, animId, step, x, y);
        int length = sprite.animLength(animId);
        if (paused || finished || length == 0 || ++ticks < sprite.stepTicks(animId, step)) {
            return;
        }
        ticks = 0;
        if (++step >= length) {
            plays++;
            if (loopCount < 0 || loopCount > 0 && plays >= loopCount) {
                step = length - 1;
                finished = true;
            } else {
                step = 0;
            }
        }
    }

    /** Jumps to a step of the current animation. */
    void setFrame(int step, boolean resetTimer) {
        int length = sprite == null ? 0 : sprite.animLength(animId);
        this.step = length == 0 ? 0 : step % length;
        if (resetTimer) {
            ticks = 0;
        }
    }
}
