import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world of the drills and of the match: the scene and its background picture, the
 * projection, the camera, the step of the actors, the serve aim and the pause menus.
 * GameLevelScreen extends it and TennisGame.match is the running instance, which gets the
 * actors' callbacks; a plain instance is the match (from "The match" below).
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
    static int pauseState = -1;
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

    /** The serve: aiming is on from the first updateAiming to stopAiming; the aim point in mm. */
    static boolean aiming;
    static int aimX, aimY, aimZ;
    /** Ticks since the toss, -1 while aiming. */
    static int serveTick = -1;

    /*
     * The match in progress, kept in record 4 (career) or 6 (cup) while the game is hidden; a
     * pair [s] is side s: 0 the player's (near), 1 the opponents' (far).
     * inProgress: a match is under way, from its loading to its last point.
     * firstServer: the side that served the first game (it and the games played give the server).
     * maxSets: the sets of the match (1 or 3); setIndex: the set being played.
     * points: the points played; gamePoints: the points of the game being played (0, 1, 2, 3 are
     * 0, 15, 30, 40; deuce is 3 all, advantage 4 to 3).
     * setGames[set]: the games of each side in that set; setPoints[set][0]: the points
     * of each side in that set.
     * matchStats: the statistics of the match, the same array as stats.
     * currentDraw[place]: the player on court (0 you, 1 your opponent, 2 your partner, 3 the
     * opponent's partner) as {player id, first name part or -1}; defaultDraw is the draw the
     * menus picked, activeDraw the one of the kept match (the same match: its bracket decides).
     */
    static boolean inProgress;
    static int firstServer;
    static int maxSets;
    static int setIndex;
    static int points;
    static byte[] gamePoints = new byte[2];
    static byte[][] setGames = new byte[3][2];
    static byte[][][] setPoints = new byte[3][13][2];
    static int[][] matchStats = new int[10][2];
    static int[][] currentDraw;
    static int[][] activeDraw;
    static int[][] defaultDraw;
    /**
     * Statistics [kind][side]: 0 points won, 1 first serves in, 2 aces on a first serve, 3 double
     * faults, 4 games won, 5 serves, 6 aces on a second serve, 7 errors (out or net), 8 strokes,
     * 9 winners (balls the other side did not reach).
     */
    static int[][] stats = matchStats;
    /** The match's cost of form, in tenths of a percent: a point played each. */
    static int score;

    /** The match was played to its end (or given up in a cup or career); results[0] the sets the
     * player's side won, results[1] 1 when it won the match, 0 when it lost. */
    static boolean finished;
    static int[] results = new int[2];
    /** The court of the match setup: 0 hard, 1 clay, 2 grass. */
    static int setting;

    static final int CENTRE_X = 9085, NET_Z = 18300, CAMERA_Z = 77700, CAMERA_Y = 22300, FOCAL = 500;
    static final int BACK_X = 88, BACK_Y = 110, BACK_W = 176, BACK_H = 150;
    /** Move commands of moveCommand and aims of swingAim: directions, and 5 pressed. */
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
        pauseState = -1;
    }

    /** The serve or stroke is over: the aim cursor goes. */
    static void stopAiming() {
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
    static void drawNet() {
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
     * (swayed as it was at the toss) at a speed of the serve skill, and the world's onServe runs.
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
            int keys = moveCommand();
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
        ball.world.onServe();
    }

    /** The held direction keys and a press of 5, as LEFT, RIGHT, UP, DOWN and SWING bits. */
    static int moveCommand() {
        int held = TennisGame.heldKeys | TennisGame.keyState;
        return ((held & 0x1010) != 0 ? LEFT : 0) | ((held & 0x2040) != 0 ? RIGHT : 0)
                | ((held & 0x404) != 0 ? UP : 0) | ((held & 0x900) != 0 ? DOWN : 0)
                | ((TennisGame.keyState & 0x4020) != 0 ? SWING : 0);
    }

    /** The aim of a stroke: the held directions (left, right, up deep, down short). */
    static int swingAim() {
        return moveCommand() & ~SWING;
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
        pauseState = 0;
    }

    /** The quit question covers the whole screen. */
    static boolean isBusy() {
        return pauseState == 1;
    }

    /** Dims the court picture under a drill's results: every other line black. */
    static void dimScreen() {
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
        if (pauseState == 1) {
            if (TennisGame.redraw) {
                TennisGame.drawTitledScreen(TennisGame.getString(0, 30), 5, 4);
                TennisGame.smallFont.drawString(TennisGame.graphics, TennisGame.getString(0, 22), 64, 58, Graphics.HCENTER | Graphics.VCENTER);
                TennisGame.redraw = false;
            }
            if ((keys & 0x14020) != 0) {
                pauseState = -1;
                GameLevelScreen.resetLevelState();
                TennisGame.startLoading(29);
                return 8;
            }
            if ((keys & 0x8000) != 0) {
                pauseState = 0;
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
            pauseState = -1;
            endMessage();
        } else if ((keys & 0x8000) != 0) {
            pauseState = 1;
            TennisGame.redraw = true;
        }
        return -1;
    }

    void track(Actor actor) { tracked = actor; }
    public void onServe() {}
    protected void endMessage() {}

    // The match: TennisGame's state 8 steps loadStep (target 10), state 11 runs update each frame
    // until it returns the next state, then reads finished and results and calls release.

    /** Stages of a point: the server holds the ball, tosses it, the ball is in play, the point
     * is over (the ball rolls on), the match is over (its result shows). */
    static final int READY = 0, TOSSING = 1, RALLY = 2, DEAD = 3, OVER = 4;
    /** What a point decides (awardPoint). */
    static final int POINT = 0, GAME = 1, SET = 2, MATCH = 3;
    /** Texts of string table 0: the calls and the pause menu. */
    static final int FAULT = 7, RESUME = 13, QUIT = 14, DEUCE = 15, AD = 16, OUT = 21, NET = 23,
            DOUBLE_FAULT = 24, MATCH_WON = 26, GAME_WON = 29, SET_WON = 33;
    private static final String[] CALLS = { "0", "15", "30", "40" };
    /** The scene of each court setting: hard, clay, grass. */
    private static final int[] SCENES = { 1, 0, 2 };

    /** The players by place (see currentDraw); place i plays side i % 2. */
    static Player[] court = new Player[4];
    static int stage, stageTick;
    /** The rules: games of a set (and two more than the other side), sets to win; 0-2 easy to hard. */
    static int gamesToWin, setsToWin, level;
    static boolean doubles, demo;
    /** The server's place, the side that struck the ball last, the strokes since the serve. */
    static int serverAt, hitSide, strokes;
    static boolean serving, secondServe;
    /** The service box of the serve in flight: x from, x to, z from, z to. */
    static int[] box = new int[4];
    /** Where each computer player waits for the ball. */
    static int[] homeX = new int[4], homeZ = new int[4];
    /** The calls shown (string ids, -1 none) and the ticks they stay. */
    static int firstCall = -1, secondCall = -1, callTicks;
    private static int loading;
    private static final Actor[] order = new Actor[5];
    /** The match's view keeps the far players' heads and the near ones' feet on the screen. */
    private static final int VIEW_Y = 21;

    /** A new match; games: of a set, sets: to win. */
    static void newMatch(boolean pairs, int difficulty, int games, int sets) {
        doubles = pairs;
        level = difficulty;
        gamesToWin = games;
        setsToWin = sets;
        maxSets = 2 * sets - 1;
        inProgress = true;
        finished = false;
        firstServer = TennisGame.randomBetween(0, 1);
        setIndex = points = score = 0;
        gamePoints[0] = gamePoints[1] = 0;
        for (int i = 0; i < 3; i++) {
            setGames[i][0] = setGames[i][1] = 0;
            setPoints[i][0][0] = setPoints[i][0][1] = 0;
        }
        for (int i = 0; i < 10; i++) {
            stats[i][0] = stats[i][1] = 0;
        }
        results[0] = results[1] = 0;
        secondServe = serving = false;
        firstCall = secondCall = -1;
        callTicks = 0;
    }

    /** A point to side s, and the game, set and match it wins; returns what it decided. */
    static int awardPoint(int s) {
        int o = 1 - s;
        byte[] p = gamePoints, g = setGames[setIndex];
        points++;
        stats[0][s]++;
        setPoints[setIndex][0][s]++;
        if (++p[s] < 4 || p[s] - p[o] < 2) {
            if (p[o] == 4) {
                // The advantage is lost: deuce again.
                p[0] = p[1] = 3;
            }
            return POINT;
        }
        p[0] = p[1] = 0;
        stats[4][s]++;
        if (++g[s] < gamesToWin || g[s] - g[o] < 2) {
            return GAME;
        }
        if (sets(s) < setsToWin) {
            setIndex++;
            return SET;
        }
        inProgress = false;
        finished = true;
        results[0] = sets(0);
        results[1] = s == 0 ? 1 : 0;
        score = points;
        return MATCH;
    }

    /** The sets side s has won. */
    static int sets(int s) {
        int n = 0;
        for (int i = 0; i <= setIndex; i++) {
            byte[] g = setGames[i];
            if (g[s] >= gamesToWin && g[s] - g[1 - s] >= 2) {
                n++;
            }
        }
        return n;
    }

    /** The server's place: the sides take turns by game, and in doubles the partners too. */
    static int serverPlace() {
        int g = 0;
        for (int i = 0; i <= setIndex; i++) {
            g += setGames[i][0] + setGames[i][1];
        }
        return (firstServer + g & 1) + (doubles ? (g >> 1 & 1) * 2 : 0);
    }

    /** The score of side s in the game being played, as the board shows it. */
    static String call(int s) {
        int a = gamePoints[s], o = gamePoints[1 - s];
        return a >= 3 && o >= 3 ? (a > o ? TennisGame.getString(0, AD) : CALLS[3]) : CALLS[a];
    }

    /** The players of the menus with their skills, the rules of the setup, the kept match. */
    static void setUp() {
        int[] slots = TennisGame.matchSettings;
        boolean cup = TennisGame.careerMode || TennisGame.gameMode == 4;
        resetScene();
        newMatch(slots[0] == 1, slots[1], slots[2] + 2, slots[3] + 1);
        demo = TennisGame.gameMode == 6 && !cup;
        defaultDraw = activeDraw = currentDraw = new int[][] { { TennisGame.playerTeam, -1 },
                { TennisGame.opponentTeam, TennisGame.opponentFirstPart }, { TennisGame.partnerTeam, TennisGame.partnerFirstPart },
                { TennisGame.opponentPartnerTeam, TennisGame.opponentPartnerFirstPart } };
        int record = TennisGame.careerMode ? 4 : 6;
        if (cup && TennisGame.hasRecord(record)) {
            TennisGame.accessRecord(false, record);
            if (!inProgress || maxSets != 2 * setsToWin - 1) {
                newMatch(doubles, level, gamesToWin, setsToWin);
            }
        }
        ball = new Actor(TennisGame.match, 6);
        for (int i = 0; i < 4; i++) {
            court[i] = null;
            if (i < 2 || doubles) {
                Player p = court[i] = new Player(TennisGame.match, i == 0 && !demo, (i & 1) == 0, i);
                int id = currentDraw[i][0];
                int[] skills = new int[5];
                for (int j = 0; j < 5; j++) {
                    // The career player (10) has his skill levels; a made-up name two thirds of a
                    // listed player's skills.
                    skills[j] = id == 10 ? TennisGame.statLevels[j] + 1 : TennisGame.playerSkills[id][j] * (currentDraw[i][1] == -1 ? 3 : 2) / 3;
                }
                p.setStats(skills);
                TennisGame.addToPool(actors, p);
            }
        }
        TennisGame.addToPool(actors, ball);
        player = court[0];
        tracked = player;
        startPoint();
    }

    /**
     * Everyone to their places for the next serve: the server behind the baseline of the deuce
     * or advantage half, the receiver across, the partners at the net and on the service line of
     * the other half. A side's deuce half is on the right of its players: +x near, -x far.
     */
    static void startPoint() {
        serverAt = serverPlace();
        int serverSide = serverAt & 1;
        boolean deuce = (gamePoints[0] + gamePoints[1] & 1) == 0;
        int receiver = 1 - serverSide + (doubles && !deuce ? 2 : 0);
        for (int i = 0; i < 4; i++) {
            Player p = court[i];
            if (p == null) {
                continue;
            }
            int away = (i & 1) == 0 ? 1 : -1;
            int half = (i == serverAt || i == receiver) == deuce ? away : -away;
            int z = i == serverAt ? 12185 : i == receiver ? 12485 : (i & 1) == serverSide ? 3500 : 6400;
            p.posX = CENTRE_X + half * (i == serverAt ? 900 : 2000);
            p.posZ = p.lastZ = NET_Z + away * z;
            p.stopMotion();
            p.halt();
            p.setPose(-1, 0);
            homeX[i] = doubles ? CENTRE_X + half * 2300 : CENTRE_X;
            homeZ[i] = NET_Z + away * (z > 12000 ? 12385 : z);
        }
        ball.vx = ball.vy = ball.vz = 0;
        ball.scored = true;
        hitSide = serverSide;
        serving = false;
        stage = READY;
        stageTick = 0;
        holdBall(1000);
    }

    private static void holdBall(int y) {
        Player s = court[serverAt];
        ball.posX = s.posX + (s.near ? 300 : -300);
        ball.posY = y;
        ball.posZ = s.posZ + (s.near ? -150 : 150);
    }

    /**
     * The serve at the top of the toss: into the box across, where the keys aim it (left, right
     * or the middle of the box; the aim sways as in the serve drill), or for a computer server
     * where it aims, off by more for a lower difficulty and serve skill; a second serve slower.
     */
    private static void serve() {
        Player s = court[serverAt];
        Actor b = ball;
        int side = serverAt & 1, away = side == 0 ? 1 : -1;
        int sign = (gamePoints[0] + gamePoints[1] & 1) == 0 ? -away : away;
        box[0] = sign < 0 ? 4970 : CENTRE_X;
        box[1] = sign < 0 ? CENTRE_X : 13200;
        box[2] = side == 0 ? 11900 : NET_Z;
        box[3] = side == 0 ? NET_Z : 24700;
        int x = CENTRE_X + sign * 2058, z = NET_Z - away * 5400;
        if (s.human) {
            int keys = moveCommand();
            x += ((keys & RIGHT) != 0 ? 1300 : 0) - ((keys & LEFT) != 0 ? 1300 : 0) + sway();
        } else {
            int spread = (secondServe ? 300 : 700) + (2 - level) * 250 + (6 - s.stats[2]) * 80;
            x += TennisGame.randomBetween(-1, 1) * 1300 + TennisGame.randomBetween(-spread, spread);
            z += TennisGame.randomBetween(-spread, spread);
        }
        corners[0] = x;
        corners[1] = 0;
        corners[2] = z;
        int speed = secondServe ? 18000 + 1500 * s.stats[2] : 26000 + 2000 * s.stats[2];
        do {
            b.aimAt(quad, corners, speed);
            speed -= 2000;
        } while (speed > 12000 && Actor.heightAt(b.posY, b.posZ, quad[1], quad[2], NET_Z) < 1000);
        b.vx = quad[0];
        b.vy = quad[1];
        b.vz = quad[2];
        b.launch();
        b.bounces = b.contact = 0;
        // No stroke before the serve's bounce.
        b.scored = true;
        serving = true;
        strokes = 0;
        hitSide = side;
        stats[5][side]++;
        stage = RALLY;
        stageTick = 0;
        s.setPose(-1, 0);
        TennisGame.playSound(0, 1);
    }

    /** A tick of the match: the serve, the flight, the players, the calls. */
    static void tick() {
        Actor b = ball;
        Player s = court[serverAt];
        stageTick++;
        if (stage == READY) {
            holdBall(1000);
            int keys = moveCommand();
            if (s.human) {
                // Along the baseline, on the own half.
                s.move(keys & (LEFT | RIGHT), false);
                int h = s.posX > CENTRE_X ? 1 : -1;
                s.posX = CENTRE_X + h * Math.max(300, Math.min(4000, (s.posX - CENTRE_X) * h));
            }
            if (s.human ? (keys & SWING) != 0 : stageTick > 15) {
                stage = TOSSING;
                stageTick = 0;
                s.setPose(1, 0);
            }
        } else if (stage == TOSSING) {
            int t = stageTick;
            holdBall(1000 + 1700 * t * (2 * TOSS - t) / (TOSS * TOSS));
            if (t >= TOSS) {
                serve();
            }
        } else if (stage != OVER) {
            b.update();
            if ((hitSide == 0) == (b.vz > 0)) {
                // Back off the net to the striker's side: no stroke.
                b.scored = true;
            }
            Player h = court[0];
            if (h.human) {
                if (h.action == 6 && (h.actionPhase == 1 || h.actionPhase == 2)) {
                    h.setAim(swingAim());
                } else {
                    h.move(moveCommand(), false);
                }
                if (b.vz != 0) {
                    h.meetBall();
                }
            }
            for (int i = 0; i < 4; i++) {
                if (court[i] != null && !court[i].human) {
                    think(i);
                }
            }
            if (stage == DEAD && stageTick > 30) {
                if (finished) {
                    stage = OVER;
                } else {
                    startPoint();
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            if (court[i] != null) {
                court[i].update();
            }
        }
        if (callTicks > 0) {
            callTicks--;
        }
        updateCamera();
        viewY = VIEW_Y;
    }

    /**
     * A computer player: when the ball comes to his side and he is the nearer one, he runs to
     * meet it behind its bounce (at the net before it) and swings as it comes into reach;
     * otherwise he goes to his place. Above the easy level he lets a ball that lands out go.
     */
    private static void think(int i) {
        Player p = court[i];
        Actor b = ball;
        int side = i & 1, away = side == 0 ? 1 : -1;
        int gx = homeX[i], gz = homeZ[i], keys = 0;
        if (p.action == 6) {
            return;
        }
        if (stage == RALLY && side != hitSide && b.bounces <= 1 && b.vz != 0 && stageTick > 4 - 2 * level && chaser(side) == i) {
            boolean net = Math.abs(p.posZ - NET_Z) < 5000 && !serving;
            int z = p.posZ;
            boolean chase = true;
            if (b.bounces == 0 && !net) {
                // Where it lands: t ticks and the part of the last one above the ground, in 1/144 s.
                int y = b.posY, v = b.vy, t = 0, above = y;
                while (y > 0 && t < 48) {
                    above = y;
                    v -= Actor.GRAVITY;
                    y += v / 12;
                    t++;
                }
                t = 12 * t - 12 + 12 * above / Math.max(1, above - y);
                int lx = b.posX + b.vx * t / 144, lz = b.posZ + b.vz * t / 144;
                chase = level == 0 || inside(lx, lz, 500);
                z = NET_Z + away * Math.max(3000, Math.min(12985, (lz - NET_Z) * away + 2500));
            }
            if (chase) {
                // Forehand or backhand, whichever is nearer.
                int x = b.posX + (int) ((long) b.vx * (z - b.posZ) / b.vz);
                gx = x + (x < p.posX ? 500 : -500);
                gz = z;
                int front = p.front(b);
                if (front > 0 && front < 1500 + Math.abs(b.vz) / 6 && (b.bounces > 0 || net) && Math.abs(crossing(p) - p.posX) < 1200) {
                    aim(p, side);
                    p.power = p.maxPower;
                    p.shoot();
                    return;
                }
            }
        }
        keys |= gx - p.posX > 150 ? RIGHT : p.posX - gx > 150 ? LEFT : 0;
        keys |= gz - p.posZ > 150 ? DOWN : p.posZ - gz > 150 ? UP : 0;
        p.move(keys, false);
    }

    /** Of a side, the player nearer to where the ball crosses his depth. */
    private static int chaser(int side) {
        if (!doubles) {
            return side;
        }
        Player a = court[side], c = court[side + 2];
        return Math.abs(crossing(a) - a.posX) <= Math.abs(crossing(c) - c.posX) ? side : side + 2;
    }

    private static int crossing(Actor p) {
        return ball.posX + (int) ((long) ball.vx * (p.posZ - ball.posZ) / ball.vz);
    }

    /**
     * A computer stroke's aim: left, right or the middle (on hard away from the player across),
     * mostly deep; off by more for a lower difficulty and aim skill, and now and then long.
     */
    private static void aim(Player p, int side) {
        int direction = level == 2 ? (court[1 - side].posX > CENTRE_X ? LEFT : RIGHT) : TennisGame.randomBetween(0, 2);
        int depth = TennisGame.randomBetween(0, 9);
        p.setAim((direction & (LEFT | RIGHT)) | (depth < 5 ? UP : depth == 9 ? DOWN : 0));
        int spread = (3 - level) * 400 + (6 - p.stats[0]) * 100;
        p.missX = TennisGame.randomBetween(-spread, spread);
        p.missZ = TennisGame.randomBetween(-spread, spread);
        if (TennisGame.randomBetween(0, 99) < 12 - 4 * level) {
            p.missZ += (side == 0 ? -1 : 1) * 4500;
        }
    }

    /** The ball lands in: in the service box during a serve, else in the court (the doubles
     * alleys too in doubles); lines are in, and margin more. */
    static boolean inside(int x, int z, int margin) {
        int r = Actor.RADIUS + margin;
        if (serving) {
            return x >= box[0] - r && x <= box[1] + r && z >= box[2] - r && z <= box[3] + r;
        }
        return Math.abs(x - CENTRE_X) <= (doubles ? 5485 : 4115) + r && Math.abs(z - NET_Z) <= 11885 + r;
    }

    /** A stroke of the match: the player's shot goes, and the other side is to return it. */
    public void onStroke(Player p) {
        p.prepareShot();
        hitSide = p.near ? 0 : 1;
        strokes++;
        stats[8][hitSide]++;
        stageTick = 0;
        TennisGame.playSound(0, 1);
    }

    public void onSwingEnd(Player p) {
        p.halt();
    }

    /** A bounce of the match's ball: the first must land across the net and in (in the box for a
     * serve), the second ends the point for the striker. */
    public void onBounce(Actor b, int x, int y, int z) {
        if (stage != RALLY) {
            return;
        }
        if (b.bounces == 1) {
            if (z > NET_Z == (hitSide == 0)) {
                endRally(1 - hitSide, NET);
            } else if (!inside(x, z, 0)) {
                endRally(1 - hitSide, OUT);
            } else if (serving) {
                serving = false;
                b.scored = false;
                stats[1][hitSide] += secondServe ? 0 : 1;
            }
        } else if (b.bounces == 2) {
            stats[strokes > 0 ? 9 : secondServe ? 6 : 2][hitSide]++;
            endRally(hitSide, -1);
        }
    }

    /**
     * The ball is dead: side winner takes the point (reason: the call, -1 none), or a first
     * serve out or in the net gives a second one. The cup and the career get the result of the
     * last point.
     */
    static void endRally(int winner, int reason) {
        ball.scored = true;
        stage = DEAD;
        stageTick = 0;
        if (serving && winner != hitSide) {
            if (!secondServe) {
                secondServe = true;
                say(FAULT, reason);
                stageTick = 12;
                return;
            }
            stats[3][hitSide]++;
            reason = DOUBLE_FAULT;
        } else if (reason >= 0) {
            stats[7][hitSide]++;
        }
        secondServe = serving = false;
        int r = awardPoint(winner);
        byte[] p = gamePoints;
        say(reason, r == MATCH ? MATCH_WON : r == SET ? SET_WON : r == GAME ? GAME_WON
                : p[0] >= 3 && p[1] >= 3 ? (p[0] == p[1] ? DEUCE : AD) : -1);
        if (r == MATCH) {
            if (TennisGame.careerMode || TennisGame.gameMode == 4) {
                TennisGame.recordScore(sets(0), sets(1));
            }
            TennisGame.playSound(8, 1);
        } else if (reason >= 0) {
            TennisGame.playSound(20, 1);
        }
    }

    private static void say(int first, int second) {
        firstCall = first < 0 ? second : first;
        secondCall = first < 0 ? -1 : second;
        callTicks = firstCall < 0 ? 0 : 30;
    }

    /** Leaves the match: for the menus (5) or, in the cup and the career, the bracket (16); a
     * cup or career match given up counts as lost. */
    private static int leave(boolean quit) {
        boolean cup = TennisGame.careerMode || TennisGame.gameMode == 4;
        TennisGame.paused = false;
        pauseState = -1;
        if (quit && !finished) {
            inProgress = false;
            score = points;
            if (cup) {
                finished = true;
                results[0] = sets(0);
                results[1] = 0;
                TennisGame.recordScore(results[0], Math.max(sets(1), results[0] + 1));
            }
        }
        return cup ? 16 : 5;
    }

    /**
     * One frame of the match, drawn: play, the pause menu (the right soft key, or the game shown
     * again after a hide) or the result; returns the state to go to, or -1 to stay. A demo match
     * (mode 6: the computer plays both sides) ends at a key.
     */
    int update() {
        int keys = TennisGame.keyState;
        if (pauseState != -1) {
            return updatePause(keys);
        }
        if (stage == OVER ? (keys & 0x14020) != 0 : demo && (keys & 0x1C020) != 0) {
            return leave(false);
        }
        if ((keys & 0x10000) != 0 || TennisGame.pauseRequested()) {
            pauseState = 0;
            TennisGame.paused = true;
        } else {
            tick();
        }
        drawCourt();
        Graphics g = TennisGame.graphics;
        if (stage == OVER) {
            // The result: the sets of each side, the winners in yellow.
            TennisGame.fillRect(0x575757, 14, 36, 100, 44);
            drawCall(MATCH_WON, 0, 46);
            for (int s = 0; s < 2; s++) {
                TennisGame.menuFont.setPalette(results[1] == 1 - s ? 1 : 0);
                TennisGame.menuFont.drawString(g, TennisGame.getString(0, s == 0 ? 11 : 10), 20, 58 + 10 * s, Graphics.LEFT | Graphics.TOP);
                for (int i = 0; i <= setIndex; i++) {
                    TennisGame.menuFont.drawString(g, String.valueOf(setGames[i][s]), 60 + 14 * i, 58 + 10 * s, Graphics.LEFT | Graphics.TOP);
                }
            }
            TennisGame.menuFont.setPalette(0);
            TennisGame.drawMenuLabels(-1, 0, true);
        } else if (pauseState == -1) {
            if (callTicks > 0) {
                TennisGame.fillRect(0x575757, 0, secondCall < 0 ? 48 : 42, 128, secondCall < 0 ? 20 : 32);
                drawCall(firstCall, 0, secondCall < 0 ? 58 : 52);
                if (secondCall >= 0) {
                    drawCall(secondCall, 1, 66);
                }
            }
            TennisGame.drawMenuLabels(-1, 30, true);
        }
        return -1;
    }

    /** A call centred at y, in the title font if it fits the screen, else in the menu font. */
    private static void drawCall(int text, int palette, int y) {
        String s = TennisGame.getString(0, text);
        Sprite font = TennisGame.titleFont.stringWidth(s) < 126 ? TennisGame.titleFont : TennisGame.menuFont;
        font.setPalette(palette);
        font.drawString(TennisGame.graphics, s, 64, y, Graphics.HCENTER | Graphics.VCENTER);
        font.setPalette(0);
    }

    /**
     * The pause menu: pauseState 0-2 is the row under the cursor (resume, help, quit), 3 the
     * help page, 4 the quit question. The left soft key goes back; quitting leaves the match as
     * it is given up.
     */
    private static int updatePause(int keys) {
        Graphics g = TennisGame.graphics;
        Sprite font = TennisGame.smallFont;
        if (pauseState == 3) {
            TennisGame.drawTitledScreen(TennisGame.getString(0, 71), 1, -1);
            font.drawWrapped(g, TennisGame.getString(0, 34), 64, 40, Graphics.HCENTER | Graphics.VCENTER, 120);
            font.drawWrapped(g, TennisGame.getString(0, 35), 64, 80, Graphics.HCENTER | Graphics.VCENTER, 120);
            if ((keys & 0x8000) != 0) {
                pauseState = 1;
            }
            return -1;
        }
        if (pauseState == 4) {
            TennisGame.drawTitledScreen(TennisGame.getString(0, QUIT), 5, 4);
            font.drawString(g, TennisGame.getString(0, 22), 64, 58, Graphics.HCENTER | Graphics.VCENTER);
            if ((keys & 0x14020) != 0) {
                return leave(true);
            }
            if ((keys & 0x8000) != 0) {
                pauseState = 2;
            }
            return -1;
        }
        drawCourt();
        for (int r = 0; r < 3; r++) {
            TennisGame.fillRect(r == pauseState ? 0x1A85E7 : 0x575757, 24, 38 + 14 * r, 80, 12);
            TennisGame.menuFont.setPalette(r == pauseState ? 1 : 0);
            TennisGame.menuFont.drawString(g, TennisGame.getString(0, r == 0 ? RESUME : r == 1 ? 71 : QUIT), 64, 44 + 14 * r, Graphics.HCENTER | Graphics.VCENTER);
        }
        TennisGame.menuFont.setPalette(0);
        TennisGame.drawMenuLabels(1, 2, false);
        if ((keys & 0x404) != 0) {
            pauseState = (pauseState + 2) % 3;
        } else if ((keys & 0x900) != 0) {
            pauseState = (pauseState + 1) % 3;
        } else if ((keys & 0x8000) != 0 || (keys & 0x14020) != 0 && pauseState == 0) {
            pauseState = -1;
            TennisGame.paused = false;
        } else if ((keys & 0x14020) != 0) {
            pauseState += 2;
        }
        return -1;
    }

    /** The court with the board, and on them from far to near the players and the ball, the
     * net between. */
    static void drawCourt() {
        // The screen's 128 x 116: the ball may fly below it.
        TennisGame.graphics.setClip(0, 0, 128, 116);
        TennisGame.graphics.drawImage(background, -viewX, -viewY, 0);
        drawScore();
        int n = 0;
        for (int i = 0; i < 4; i++) {
            if (court[i] != null) {
                order[n++] = court[i];
            }
        }
        order[n++] = ball;
        for (int i = 1; i < n; i++) {
            for (int j = i; j > 0 && order[j - 1].posZ > order[j].posZ; j--) {
                Actor a = order[j];
                order[j] = order[j - 1];
                order[j - 1] = a;
            }
        }
        boolean net = false;
        for (int i = 0; i < n; i++) {
            if (!net && order[i].posZ > NET_Z) {
                drawNet();
                net = true;
            }
            if (order[i] == ball) {
                ball.drawShadow();
            }
            order[i].draw();
        }
        if (!net) {
            drawNet();
        }
        ball.drawMarker();
    }

    /** The board at the top left: each side's games of every set and points of the game. */
    static void drawScore() {
        Graphics g = TennisGame.graphics;
        Sprite font = TennisGame.smallFont;
        int n = setIndex + 1;
        TennisGame.fillRect(0x1B2A4A, 0, 0, 26 + 8 * n + (stage == OVER ? 0 : 13), 19);
        for (int s = 0; s < 2; s++) {
            int y = 1 + 9 * s;
            font.setPalette(0);
            font.drawString(g, TennisGame.getString(0, s == 0 ? 11 : 10), 2, y, Graphics.LEFT | Graphics.TOP);
            for (int i = 0; i < n; i++) {
                font.drawString(g, String.valueOf(setGames[i][s]), 26 + 8 * i, y, Graphics.LEFT | Graphics.TOP);
            }
            if (stage != OVER) {
                if ((serverAt & 1) == s) {
                    TennisGame.fillRect(0xFFE000, 21, y + 3, 2, 2);
                }
                font.setPalette(1);
                font.drawString(g, call(s), 27 + 8 * n, y, Graphics.LEFT | Graphics.TOP);
            }
        }
        font.setPalette(0);
    }

    /**
     * A step of loading the match (TennisGame's state 8, target 10): the scene of the court, its
     * sprites and the match's sounds, then the match itself; done (-1) after the last step once
     * the loading screen has shown for 3 seconds, else the progress 0-100.
     */
    static int loadStep() {
        switch (loading++) {
            case 0:
                TennisGame.startTime = System.currentTimeMillis();
                if (Sprite.cacheCount() < 3) {
                    Sprite.setCacheLimits(new int[] { 50, 24, 32 });
                }
                break;
            case 1:
                loadScene(SCENES[setting], 3);
                break;
            case 2:
                layers[0] = TennisGame.loadSprite("/s1", true, 7, true);
                layers[0].applyColors(layerPalette(0, sceneId), -1, null);
                break;
            case 3:
                layers[1] = TennisGame.loadSprite("/s2", true, 0, true);
                layers[1].applyColors(layerPalette(0, sceneId), -1, null);
                break;
            case 4:
                skySprite = TennisGame.loadSprite("/s0", false, 3, true);
                skySprite.setPalette(sceneId);
                break;
            case 5:
                crowdSprite = TennisGame.loadSprite("/s0", false, 4, true);
                crowdSprite.setRegion(0, 0, -1, -1);
                crowdSprite.prepare();
                break;
            case 6:
                TennisGame.loadSounds();
                break;
            case 7:
                setUp();
                break;
            default:
                TennisGame.collectGarbage();
                break;
        }
        if (TennisGame.redraw) {
            TennisGame.drawTitledScreen(TennisGame.getString(0, 19), -1, -1);
            TennisGame.showMessage(TennisGame.getString(0, 34 + TennisGame.animTick % 2), false);
        }
        if (loading > 8 && System.currentTimeMillis() - TennisGame.startTime > 3000L) {
            layers[0].buildImages(0);
            layers[1].buildImages(0);
            skySprite.buildImages(0);
            TennisGame.iconSprite.buildImages(1);
            refreshView();
            viewY = VIEW_Y;
            loading = 0;
            TennisGame.playSound(7, 1);
            return -1;
        }
        return Math.min(100, loading * 100 / 9);
    }

    /** Frees the match: its scene, players, ball and sounds. */
    static void release() {
        releaseScene();
        Sprite.releaseAll();
        for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
        }
        for (int i = 0; i < 4; i++) {
            court[i] = null;
        }
        player = null;
        ball = null;
        loading = 0;
        pauseState = -1;
        TennisGame.paused = false;
        TennisGame.iconSprite.release(true);
        TennisGame.stopEffects();
        TennisGame.unloadSounds();
    }
}
