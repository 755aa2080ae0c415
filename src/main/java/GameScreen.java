import javax.microedition.lcdui.Image;

class GameScreen {
    static int viewFlags;
    static int sceneId = 1;
    static int viewX;
    static int viewY;
    static int selectedIndex = -1;
    static Player player;
    static Actor ball;
    static Actor[] actors = new Actor[16];
    static Sprite[] layers = new Sprite[2];
    static Sprite skySprite;
    static Sprite crowdSprite;
    static Sprite courseSprite;
    static Image background;
    static Animation markerAnimation;
    static boolean trailVisible;
    static int[] table2977;
    static int[][] grid2912;
    static Actor tracked;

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

    static void worldToView(int[] out, int x, int y, int z) {}
    static void viewToScreen(int[] point) {}
    static void worldToScreen(int[] out, int x, int y, int z) {}
    static void drawQuad(int rgb, boolean fill, boolean clip, int x1, int y1, int z1, int x2, int y2, int z2, int x3, int y3, int z3, int x4, int y4, int z4) {}
    static void loadScene(int id, int flags) {}
    static void unloadScene() {}
    static void releaseScene() {}
    static void resetScene() {}
    static void stopScene() {}
    static int[] layerPalette(int detail, int scene) { return null; }
    static void updateCamera() {}
    static void refreshView() {}
    static void updateWorld() {}
    static void drawWorld() {}
    static void updateAiming() {}
    static int moveTarget() { return 0; }
    static int swingTarget() { return 0; }
    static void openPauseMenu() {}
    static boolean isBusy() { return false; }
    static void reset() {}

    int updatePauseMenu() { return -1; }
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
