class Player extends Actor {
    int action, actionPhase, power, maxPower;
    boolean facingLeft;
    Animation bodyAnimation;

    Player(GameScreen world, boolean human, boolean nearSide, int index) {
        super(world, 0);
    }

    void setStats(int[] stats) {}
    void turn(boolean left, int arg) {}
    void setPose(int pose, int arg) {}
    void setAnimation(int id) {}
    void move(int command, boolean now) {}
    void stopMotion() {}
    void halt() {}
    void stop() {}
    void swingAt(int aim) {}
    void shoot() {}
    void followThrough() {}
    void followBall() {}
    void prepareShot() {}
    boolean isNear(Object o, int mode, int x, int y, int z, int length, int width) { return false; }
}
