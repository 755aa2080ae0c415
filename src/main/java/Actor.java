class Actor {
    static int[] table1624, table1635, table1646, table1657, table1668, table1679, table1690, table1701,
            table1712, table1723, table1734, table1745, table1756, table1767, table1778, table1789,
            table1800, table1822, table1833, table1844, table1898, table1909, table1920, table1931,
            table1942, table2154;
    static int[][] grid1855, grid1953, grid2036, grid2119, grid2648, grid2683, grid2710;
    static int[][][] cube2781;
    static int[][][][] tensor2165;

    GameScreen world;
    int kind;
    int posX, posY, posZ, lastZ;
    int vx, vy, vz;
    int bounces, contact, age, layer;
    int width, length, anchor;
    boolean scored, active = true;
    Animation animation;
    int[] screenPos = new int[2];
    Actor[] colliders = new Actor[12];

    Actor(GameScreen world, int kind) {
        this.world = world;
        this.kind = kind;
    }

    static int magnitude(int x, int y, int z, int bits) {
        return TennisGame.integerSqrt((long) x * x + (long) y * y + (long) z * z, bits);
    }

    void reset() {}
    void setSize(int length, int width, int anchor) {}
    void setPath(int x1, int z1, int x2, int z2, int speed, boolean loop) {}
    void setX(int x) { posX = x; }
    void setY(int y) { posY = y; }
    void setZ(int z) { posZ = z; }
    void place(int[] position, Object a, Object b) {}
    void launch() {}
    void aimAt(int[] velocity, int[] target, int speed) {}
    void update() {}
    void draw() {}
    void drawShadow() {}
    void drawMarker() {}
    void detach() {}
}
