import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world of the drills: the scene and its background picture, the projection, the camera, the
 * step of the actors, the serve aim and the pause menu. GameLevelScreen extends it and
 * TennisGame.match is the running instance, which gets the actors' callbacks.
 *
 * World units are millimetres: x across the court (centre 9085), y up (0 is the ground), z along
 * it (far baseline 6415, net 18300, near baseline 30185); speeds are mm/s, 12 ticks a second. A
 * camera behind the near baseline, CAMERA_Y high at z CAMERA_Z, projects a point to view pixels
 * (worldToView: x from the court's centre line, y down from the horizon). The background picture
 * is the part of the view from (-BACK_X, BACK_Y), BACK_W x BACK_H pixels (viewToScreen), and the
 * screen shows it from (viewX, viewY) (worldToScreen).
 */
class GameScreen {
    static int viewFlags;
    static int sceneId = 1;
    static int viewX;
    static int viewY;
    /** -1 while no pause menu is open, 0 for the pause banner, 1 for the quit question. */
    static int selectedIndex = -1;
    static Player player;
    static Actor ball;
    static Actor[] actors = new Actor[16];
    static Sprite[] layers = new Sprite[2];
    static Sprite skySprite;
    static Sprite crowdSprite;
    static Sprite courseSprite;
    /** The player's body (/s3 entry 0) and strokes (/s4 entry 0). */
    static Sprite bodySprite;
    static Sprite strokeSprite;
    static Image background;
    /** The blinking of the aim cursor and of the landing mark: its timer counts unless paused. */
    static Animation markerAnimation;
    static boolean trailVisible;
    static int[] table2977;
    static int[][] grid2912;
    static Actor tracked;

    /** The serve: aiming is on from the first updateAiming to stopScene; the aim point in mm. */
    static boolean aiming;
    static int aimX, aimY, aimZ;
    /** Ticks since the toss, -1 while aiming. */
    static int serveTick = -1;

    static boolean inProgress;
    static int seed;
    static int matchCount;
    static int roundIndex;
    static int points;
    static byte[] playerPair = new byte[2];
    static byte[][] roundWinners = new byte[3][2];
    static byte[][][] matchResults = new byte[3][13][2];
    static int[][] rankings = new int[10][2];
    static int[][] currentDraw;
    static int[][] activeDraw;
    static int[][] defaultDraw;
    static int[][] stats = new int[10][2];
    static int score;

    static boolean finished;
    static int[] results = new int[2];
    static int setting;

    static final int CENTRE_X = 9085, NET_Z = 18300, CAMERA_Z = 77700, CAMERA_Y = 22300, FOCAL = 500;
    static final int BACK_X = 88, BACK_Y = 110, BACK_W = 176, BACK_H = 150;
    /** Move commands of moveTarget and aims of swingTarget: directions, and 5 pressed. */
    static final int LEFT = 1, RIGHT = 2, UP = 4, DOWN = 8, SWING = 16;
    /** Ticks from the toss to the serve's impact. */
    static final int TOSS = 10;

    private static final int[] point = new int[2], corners = new int[12], quad = new int[8];

    static void worldToView(int[] out, int x, int y, int z) {
        int depth = CAMERA_Z - z;
        out[0] = (x - CENTRE_X) * FOCAL / depth;
        out[1] = (CAMERA_Y - y) * FOCAL / depth;
    }

    static void viewToScreen(int[] p) {
        p[0] += BACK_X;
        p[1] -= BACK_Y;
    }

    static void worldToScreen(int[] out, int x, int y, int z) {
        worldToView(out, x, y, z);
        viewToScreen(out);
        out[0] -= viewX;
        out[1] -= viewY;
    }

    /** A quadrilateral of four world points on the screen, filled or outlined; clip is unused. */
    static void drawQuad(int rgb, boolean fill, boolean clip, int x1, int y1, int z1, int x2, int y2, int z2, int x3, int y3, int z3, int x4, int y4, int z4) {
        int[] c = corners;
        c[0] = x1; c[1] = y1; c[2] = z1; c[3] = x2; c[4] = y2; c[5] = z2;
        c[6] = x3; c[7] = y3; c[8] = z3; c[9] = x4; c[10] = y4; c[11] = z4;
        TennisGame.graphics.setColor(rgb);
        drawCorners(TennisGame.graphics, viewX, viewY, fill);
    }

    private static void drawCorners(Graphics g, int scrollX, int scrollY, boolean fill) {
        for (int i = 0; i < 4; i++) {
            worldToView(point, corners[3 * i], corners[3 * i + 1], corners[3 * i + 2]);
            quad[2 * i] = point[0] + BACK_X - scrollX;
            quad[2 * i + 1] = point[1] - BACK_Y - scrollY;
        }
        int[] q = quad;
        if (fill) {
            g.fillTriangle(q[0], q[1], q[2], q[3], q[4], q[5]);
            g.fillTriangle(q[0], q[1], q[4], q[5], q[6], q[7]);
        } else {
            for (int i = 0; i < 8; i += 2) {
                g.drawLine(q[i], q[i + 1], q[(i + 2) % 8], q[(i + 3) % 8]);
            }
        }
    }

    /** Paints a line on the ground into the background picture. */
    private static void groundLine(Graphics g, int x1, int z1, int x2, int z2) {
        worldToView(point, x1, 0, z1);
        int sx = point[0] + BACK_X, sy = point[1] - BACK_Y;
        worldToView(point, x2, 0, z2);
        g.drawLine(sx, sy, point[0] + BACK_X, point[1] - BACK_Y);
    }

    /**
     * Scene id (0 clay, 1 hard court, 2 grass; the sky's palette is the time of day). flags: 1 the
     * court, 2 the scenery. The player's sprites are read here; the picture is painted now when the
     * court layer is loaded, otherwise by refreshView.
     */
    static void loadScene(int id, int flags) {
        sceneId = id;
        if (bodySprite == null) {
            bodySprite = TennisGame.loadSprite("/s3", true, 0, true);
            strokeSprite = TennisGame.loadSprite("/s4", true, 0, true);
        }
        background = null;
        if (layers[0] != null) {
            layers[0].applyColors(layerPalette(TennisGame.detailLevel, id), -1, null);
            paintBackground();
        }
    }

    /** Paints the court in the colours of layers[0], the stands and the sky into the background. */
    private static void paintBackground() {
        background = Image.createImage(BACK_W, BACK_H);
        Graphics g = background.getGraphics();
        int[] c = layers[0].getPalette(0);
        g.setColor(c[3]);
        g.fillRect(0, 0, BACK_W, BACK_H);
        for (int x = 0; x < BACK_W; x += 128) {
            if (skySprite != null) {
                skySprite.drawFrame(g, 0, x, 0, 0, 0, 0);
            }
            if (crowdSprite != null) {
                crowdSprite.drawFrame(g, 0, x, 24, 0, 0, 0);
            }
        }
        if (courseSprite != null) {
            courseSprite.drawFrame(g, 0, BACK_W / 2 - 30, 4, 0, 0, 0);
        }
        int[] k = corners;
        k[0] = 3600; k[2] = 6415; k[3] = 14570; k[5] = 6415; k[6] = 14570; k[8] = 30185; k[9] = 3600; k[11] = 30185;
        k[1] = k[4] = k[7] = k[10] = 0;
        g.setColor(c[1]);
        drawCorners(g, 0, 0, true);
        g.setColor(c[2]);
        for (int i = 0; i < 4; i++) {
            int x = i == 0 ? 3600 : i == 1 ? 4970 : i == 2 ? 13200 : 14570;
            groundLine(g, x, 6415, x, 30185);
        }
        groundLine(g, 3600, 6415, 14570, 6415);
        groundLine(g, 3600, 30185, 14570, 30185);
        groundLine(g, 4970, 11900, 13200, 11900);
        groundLine(g, 4970, 24700, 13200, 24700);
        groundLine(g, CENTRE_X, 11900, CENTRE_X, 24700);
        groundLine(g, CENTRE_X, 6415, CENTRE_X, 6715);
        groundLine(g, CENTRE_X, 29885, CENTRE_X, 30185);
    }

    static void unloadScene() {
        background = null;
    }

    static void releaseScene() {
        background = null;
        Sprite[] sprites = { layers[0], layers[1], skySprite, crowdSprite, courseSprite, bodySprite, strokeSprite };
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].release(false);
            }
        }
        layers[0] = layers[1] = null;
        skySprite = crowdSprite = courseSprite = bodySprite = strokeSprite = null;
        markerAnimation = null;
        tracked = null;
        aiming = false;
    }

    /** A new try: no actors, no aim, no open menu. */
    static void resetScene() {
        for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
        }
        if (markerAnimation == null) {
            markerAnimation = new Animation(null, 0, 0);
        }
        markerAnimation.paused = false;
        tracked = null;
        aiming = false;
        selectedIndex = -1;
    }

    /** The serve or stroke is over: the aim cursor goes. */
    static void stopScene() {
        aiming = false;
        serveTick = -1;
    }

    /** Colours of the court layers: transparent, court, lines, surround, clay, grey, dark, black. */
    static int[] layerPalette(int detail, int scene) {
        int[] p = { 0, 0xFF3A6EA5, 0xFFFFFFFF, 0xFF2E7D32, 0xFFC1440E, 0xFF575757, 0xFF202020, 0xFF000000 };
        if (scene == 0) {
            p[1] = 0xFFC1440E;
            p[3] = 0xFF9A3A12;
        } else if (scene == 2) {
            p[1] = 0xFF4CA03A;
        }
        return p;
    }

    // The scroll that shows the tracked actor's feet at (64, 100), inside the background.
    private static void cameraGoal() {
        int x = tracked == null ? CENTRE_X : tracked.posX;
        int z = tracked == null ? 30185 : tracked.posZ;
        worldToView(point, x, 0, z);
        viewToScreen(point);
        point[0] = Math.max(0, Math.min(BACK_W - 128, point[0] - 64));
        point[1] = Math.max(0, Math.min(BACK_H - 116, point[1] - 100));
    }

    /** Moves the camera a third of the way to the tracked actor, at least a pixel. */
    static void updateCamera() {
        cameraGoal();
        viewX = ease(viewX, point[0]);
        viewY = ease(viewY, point[1]);
    }

    private static int ease(int from, int to) {
        int d = to - from;
        return from + (d / 3 != 0 ? d / 3 : d);
    }

    /** Puts the camera on the tracked actor at once, and paints the background if it has none. */
    static void refreshView() {
        if (background == null && layers[0] != null) {
            paintBackground();
        }
        cameraGoal();
        viewX = point[0];
        viewY = point[1];
    }

    /** One tick of the actors that move by themselves: paths and walking targets. */
    static void updateWorld() {
        if (TennisGame.paused) {
            return;
        }
        for (int i = 0; i < actors.length; i++) {
            Actor a = actors[i];
            if (a != null && a != player && a.kind != 6 && a.kind != 10) {
                a.step();
            }
        }
    }

    /** The net, drawn between the far and the near half so that it hides or is hidden by the ball. */
    static void drawWorld() {
        if (layers[1] == null) {
            return;
        }
        int[] c = layers[1].getPalette(0);
        Graphics g = TennisGame.graphics;
        worldToScreen(point, CENTRE_X - 6400, 1070, NET_Z);
        int left = point[0], postTop = point[1];
        worldToScreen(point, CENTRE_X, 914, NET_Z);
        int middle = point[0], middleTop = point[1];
        worldToScreen(point, CENTRE_X + 6400, 0, NET_Z);
        int right = point[0], bottom = point[1];
        g.setColor(c[1]);
        for (int x = left; x <= right; x += 2) {
            int d = Math.abs(x - middle) * (postTop - middleTop) / Math.max(1, middle - left);
            g.drawLine(x, bottom, x, middleTop + d);
        }
        g.drawLine(left, bottom, right, bottom);
        g.setColor(c[2]);
        g.drawLine(left, postTop, middle, middleTop);
        g.drawLine(middle, middleTop, right, postTop);
        g.fillRect(left - 1, postTop, 2, bottom - postTop + 1);
        g.fillRect(right, postTop, 2, bottom - postTop + 1);
    }

    /** The board the serve is aimed at: the kind-4 actor. */
    private static Actor board() {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i].kind == 4) {
                return actors[i];
            }
        }
        return null;
    }

    /** The sway of the aim, in mm: a triangle wave of 2 s, the wider the lower the aim skill. */
    static int sway() {
        int t = TennisGame.animTick % 24;
        return (t < 12 ? t - 6 : 18 - t) * (7 - player.stats[0]) * 50 / 6;
    }

    /**
     * The serve (drill type 0). The direction keys move the aim point on the board's plane and 5
     * tosses; TOSS ticks later the racket meets the ball, which flies through the aim point
     * (swayed as it was at the toss) at a speed of the serve skill, and the world's onStart runs.
     */
    static void updateAiming() {
        Actor target = board();
        if (!aiming) {
            aiming = true;
            serveTick = -1;
            aimX = target.posX;
            aimY = target.width / 2;
        }
        aimZ = target.posZ;
        if (serveTick < 0) {
            int keys = moveTarget();
            aimX += ((keys & RIGHT) != 0 ? 100 : 0) - ((keys & LEFT) != 0 ? 100 : 0);
            aimY += ((keys & UP) != 0 ? 100 : 0) - ((keys & DOWN) != 0 ? 100 : 0);
            aimX = Math.max(3600, Math.min(14570, aimX));
            aimY = Math.max(0, Math.min(3000, aimY));
            if ((keys & SWING) != 0) {
                serveTick = 0;
                aimX += sway();
                player.setPose(1, 0);
            }
            return;
        }
        serveTick++;
        int t = serveTick;
        ball.posY = 1000 + 1700 * t * (2 * TOSS - t) / (TOSS * TOSS);
        if (t < TOSS) {
            return;
        }
        ball.setX(player.posX + 300);
        ball.setZ(player.posZ - 150);
        corners[0] = aimX;
        corners[1] = aimY;
        corners[2] = aimZ;
        ball.aimAt(quad, corners, 30000 + 2500 * player.stats[2]);
        ball.vx = quad[0];
        ball.vy = quad[1];
        ball.vz = quad[2];
        ball.world.onStart();
    }

    /** The held direction keys and a press of 5, as LEFT, RIGHT, UP, DOWN and SWING bits. */
    static int moveTarget() {
        int held = TennisGame.heldKeys | TennisGame.keyState;
        return ((held & 0x1010) != 0 ? LEFT : 0) | ((held & 0x2040) != 0 ? RIGHT : 0)
                | ((held & 0x404) != 0 ? UP : 0) | ((held & 0x900) != 0 ? DOWN : 0)
                | ((TennisGame.keyState & 0x4020) != 0 ? SWING : 0);
    }

    /** The aim of a stroke: the held directions (left, right, up deep, down short). */
    static int swingTarget() {
        return moveTarget() & ~SWING;
    }

    /** The aim cursor and the tossed ball while serving; called by the ball's drawMarker. */
    static void drawAim() {
        Graphics g = TennisGame.graphics;
        ball.draw();
        ball.drawShadow();
        worldToScreen(point, aimX + (serveTick < 0 ? sway() : 0), aimY, aimZ);
        g.setColor(markerAnimation.timer / 3 % 2 == 0 ? 0xFF2020 : 0xFFFFFF);
        g.drawLine(point[0] - 4, point[1], point[0] - 2, point[1]);
        g.drawLine(point[0] + 2, point[1], point[0] + 4, point[1]);
        g.drawLine(point[0], point[1] - 4, point[0], point[1] - 2);
        g.drawLine(point[0], point[1] + 2, point[0], point[1] + 4);
    }

    static void openPauseMenu() {
        selectedIndex = 0;
    }

    /** The quit question covers the whole screen. */
    static boolean isBusy() {
        return selectedIndex == 1;
    }

    /** Dims the court picture under a drill's results: every other line black. */
    static void reset() {
        TennisGame.graphics.setColor(0);
        for (int y = 0; y < 116; y += 2) {
            TennisGame.graphics.drawLine(0, y, 127, y);
        }
    }

    /**
     * The pause menu, each frame while it is open: a banner over the frozen court, 5 or the right
     * soft key plays on (endMessage), the left soft key asks whether to quit; yes frees the level
     * and goes back to the drill menus through loading (screen op 8), no returns to the banner.
     */
    int updatePauseMenu() {
        int keys = TennisGame.keyState;
        if (selectedIndex == 1) {
            if (TennisGame.redraw) {
                TennisGame.drawTitledScreen(TennisGame.getString(0, 30), 5, 4);
                TennisGame.smallFont.drawString(TennisGame.graphics, TennisGame.getString(0, 22), 64, 58, Graphics.HCENTER | Graphics.VCENTER);
                TennisGame.redraw = false;
            }
            if ((keys & 0x14020) != 0) {
                selectedIndex = -1;
                GameLevelScreen.resetLevelState();
                TennisGame.resumeGame(29);
                return 8;
            }
            if ((keys & 0x8000) != 0) {
                selectedIndex = 0;
                TennisGame.redraw = true;
            }
            return -1;
        }
        TennisGame.fillRect(0xFFFFFF, 0, 47, 128, 22);
        TennisGame.fillRect(0x575757, 0, 48, 128, 20);
        TennisGame.titleFont.setPalette(0);
        TennisGame.titleFont.drawString(TennisGame.graphics, TennisGame.getString(0, 30), 64, 58, Graphics.HCENTER | Graphics.VCENTER);
        TennisGame.drawMenuLabels(1, 72, true);
        if ((keys & 0x14020) != 0) {
            selectedIndex = -1;
            endMessage();
        } else if ((keys & 0x8000) != 0) {
            selectedIndex = 1;
            TennisGame.redraw = true;
        }
        return -1;
    }

    void track(Actor actor) { tracked = actor; }
    public int updateLevel() { return 36; }
    public void onShow(Player p) {}
    public void onHide(Player p) {}
    public void onStart() {}
    public void onTargetEvent(Actor ball, int x, int y, int z) {}
    protected void endMessage() {}
    int update() { return -1; }
    static int loadStep() { return -1; }
    static void release() {}
}
