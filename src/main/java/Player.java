/**
 * A player of a drill or a match: walks by move commands, swings at the ball and sends it where
 * the keys aim, serves (GameScreen.updateAiming), and runs into rings (its colliders). Strokes: 5
 * swings (shoot, action 6: phase 1 back, 2 forward, 3 through) when a ball comes; if the ball is
 * in reach during phases 1 and 2, the world's onStroke runs and calls prepareShot, which sends the
 * ball; at the end of the swing the world's onSwingEnd stops it. A near player plays the near half
 * and sends the ball to the far one; a far player (the match's) the other way round.
 */
class Player extends Actor {
    /** Animation ids of setAnimation. */
    static final int RUN = 0, FOREHAND = 2, BACKHAND = 3, SERVE = 4, IDLE = 7;
    // Sprite (0 body, 1 strokes), animation and loop (0 repeats, -1 once) of each animation id;
    // 1, 5 and 6 (ready, volley, stand) are spare.
    private static final int[] ANIMS = { 0, 4, 0, 0, 1, 0, 1, 3, -1, 1, 4, -1, 1, 5, -1, 1, 6, -1, 0, 2, 0, 0, 0, 0 };

    int action, actionPhase, power, maxPower;
    /** Serving from the left half of the baseline (towards the right service box). */
    boolean servesFromLeft;
    Animation bodyAnimation;
    /** Skills 0-6: aim, power, serve, speed, volley. */
    int[] stats = { 3, 3, 3, 3, 3 };
    /** Keys drive it (else the match's computer does); it plays the near half. */
    boolean human, near;
    /** The palette of the body and the strokes: the place on court. */
    int palette;
    /** Millimetres the next shot lands off its aim (the match's computer players' errors). */
    int missX, missZ;

    private int actionTick, aim, command, animId = -1;
    // A contact waiting for prepareShot: how far in front of the player and to the side.
    private boolean striking;
    private int strikeFront, strikeSide;
    private static final int[] spot = new int[3], velocity = new int[3];

    Player(GameScreen world, boolean human, boolean nearSide, int index) {
        super(world, 0);
        this.human = human;
        near = nearSide;
        palette = index;
        bodyAnimation = animation = new Animation(GameScreen.bodySprite, 0, 0);
        setAnimation(IDLE);
        if (human) {
            world.track(this);
        }
    }

    void setStats(int[] stats) {
        this.stats = stats;
        maxPower = 3 + stats[1];
    }

    /** Stands to serve on the left or right of the centre mark, behind the near baseline. */
    void standToServe(boolean left, int arg) {
        servesFromLeft = left;
        posX = GameScreen.CENTRE_X + (left ? -900 : 900);
        posY = 0;
        posZ = lastZ = 30485;
        stopMotion();
        world.track(this);
    }

    /** Pose -1 is neutral without action, 1 the serve's toss. */
    void setPose(int pose, int arg) {
        action = pose < 0 ? 0 : 2;
        actionPhase = 0;
        setAnimation(pose < 0 ? IDLE : SERVE);
    }

    void setAnimation(int id) {
        if (id == animId && ANIMS[3 * id + 2] == 0) {
            return;
        }
        animId = id;
        bodyAnimation.play(ANIMS[3 * id] == 0 ? GameScreen.bodySprite : GameScreen.strokeSprite, ANIMS[3 * id + 1], ANIMS[3 * id + 2]);
    }

    /**
     * A command of GameScreen.moveCommand: SWING swings at full power when a ball comes, aimed by
     * the directions held; otherwise the directions walk at the speed skill. now also drops a
     * readied stroke (action 4).
     */
    void move(int command, boolean now) {
        this.command = command;
        if (now && action == 4) {
            action = 0;
        }
        if ((command & GameScreen.SWING) != 0 && action == 0 && canStrike()) {
            stopMotion();
            power = maxPower;
            aim = command;
            shoot();
            return;
        }
        if (action == 6) {
            return;
        }
        int sx = (command & GameScreen.LEFT) != 0 ? -1 : (command & GameScreen.RIGHT) != 0 ? 1 : 0;
        int sz = (command & GameScreen.UP) != 0 ? -1 : (command & GameScreen.DOWN) != 0 ? 1 : 0;
        int speed = human ? TennisGame.scaleByHealth(3000 + 500 * stats[3], this) : 3000 + 500 * stats[3];
        speed = sx != 0 && sz != 0 ? speed * 7 / 10 : speed;
        vx = sx * speed;
        vz = sz * speed;
        walk();
    }

    // A tick at the present velocity, on the own half of the court.
    private void walk() {
        lastX = posX;
        lastZ = posZ;
        advance();
        posX = Math.max(2000, Math.min(16170, posX));
        posZ = near ? Math.max(18800, Math.min(33500, posZ)) : Math.max(3100, Math.min(17800, posZ));
    }

    void stopMotion() {
        vx = vz = 0;
    }

    void halt() {
        action = actionPhase = 0;
        striking = false;
    }

    void stop() {
        halt();
    }

    void setAim(int aim) {
        this.aim = aim;
    }

    /** Swings: a backhand if the ball is on the left. */
    void shoot() {
        action = 6;
        actionPhase = 1;
        actionTick = 0;
        striking = false;
        setAnimation(GameScreen.ball.posX < posX ? BACKHAND : FOREHAND);
    }

    /** Helps while no direction is held: walks at half speed to meet a coming ball forehand. */
    void meetBall() {
        Actor b = GameScreen.ball;
        if (action != 0 || (command & 15) != 0 || b.vz <= 0) {
            return;
        }
        int x = b.posX + b.vx * (posZ - b.posZ) / b.vz - 500;
        vx = (x > posX + 100 ? 1 : x < posX - 100 ? -1 : 0) * (1500 + 250 * stats[3]);
        vz = 0;
        walk();
    }

    /** After the serve the camera follows the ball. */
    void followBall() {
        world.track(GameScreen.ball);
    }

    /**
     * Sends the ball struck in update: to the left, middle or right of the far court (LEFT, RIGHT),
     * deep, middle or short (UP, DOWN), off by as much as the contact was off the racket's sweet
     * spot, less for a better aim; faster for more power and an earlier contact; over the net.
     */
    void prepareShot() {
        if (!striking) {
            return;
        }
        striking = false;
        Actor b = GameScreen.ball;
        int racket = strikeSide < 0 ? -500 : 500;
        spot[0] = GameScreen.CENTRE_X + ((aim & GameScreen.LEFT) != 0 ? -2600 : (aim & GameScreen.RIGHT) != 0 ? 2600 : 0)
                + (strikeSide - racket) * (7 - stats[0]) / 6 + missX;
        spot[1] = 0;
        spot[2] = (aim & GameScreen.UP) != 0 ? 8000 : (aim & GameScreen.DOWN) != 0 ? 15400 : 10500;
        spot[2] = (near ? spot[2] : 36600 - spot[2]) + missZ;
        b.posY = Math.max(b.posY, 300);
        int speed = 12000 + 800 * power + 2 * Math.max(0, strikeFront);
        do {
            b.aimAt(velocity, spot, speed);
            speed -= 1000;
        } while (speed > 4000 && heightAt(b.posY, b.posZ, velocity[1], velocity[2], GameScreen.NET_Z) < 1100);
        b.vx = velocity[0];
        b.vy = velocity[1];
        b.vz = velocity[2];
        b.launch();
        b.bounces = b.contact = 0;
    }

    // A ball coming at the player, in front of him a tick ago, that may still be returned.
    private boolean canStrike() {
        Actor b = GameScreen.ball;
        return b != null && (near ? b.vz > 0 : b.vz < 0) && front(b) + Math.abs(b.vz) / 12 > 0 && b.bounces <= 1 && !b.scored
                && TennisGame.indexOfFrom(GameScreen.actors, b, 0) >= 0;
    }

    /** How far in front of the player the ball is, towards the net. */
    int front(Actor b) {
        return near ? posZ - b.posZ : b.posZ - posZ;
    }

    boolean isNear(Object o, int mode, int x, int y, int z, int length, int width) {
        return Math.abs(posX - x) <= width / 2 + 250 && Math.abs(posZ - z) <= length / 2 + 250;
    }

    /** A tick of the swing and of the animation, and the rings the player stands on. */
    void update() {
        if (TennisGame.paused) {
            return;
        }
        if (action == 6 && ++actionTick >= 8) {
            world.onSwingEnd(this);
        } else if (action == 6 && actionPhase < 3) {
            actionPhase = actionTick < 2 ? 1 : actionTick < 5 ? 2 : 3;
            Actor b = GameScreen.ball;
            int front = front(b), side = b.posX - posX;
            // In reach, or passed through it during the last tick (a fast ball).
            if (canStrike() && front + Math.abs(b.vz) / 12 > -500 && front < 1800 && side > -1400 && side < 1400 && b.posY < 2500) {
                strikeFront = front;
                strikeSide = side;
                striking = true;
                actionPhase = 3;
                world.onStroke(this);
            }
        }
        if (action == 0 && (bodyAnimation.finished || ANIMS[3 * animId + 2] == 0)) {
            setAnimation(vx != 0 || vz != 0 ? RUN : IDLE);
        }
        spot[0] = posX;
        spot[1] = 0;
        spot[2] = posZ;
        for (int i = 0; i < colliders.length; i++) {
            Actor c = colliders[i];
            if (c != null && isNear(c, 1, c.posX, c.posY, c.posZ, c.length, c.width)) {
                GameLevelScreen.onCollision(c, this, spot);
            }
        }
    }

    /** The shadow and the animation at the feet. */
    void draw() {
        GameScreen.worldToScreen(screenPos, posX, 0, posZ);
        TennisGame.graphics.setColor(0x203020);
        TennisGame.graphics.fillArc(screenPos[0] - 5, screenPos[1] - 2, 10, 4, 0, 360);
        if (bodyAnimation.sprite != null) {
            bodyAnimation.sprite.setPalette(palette);
        }
        bodyAnimation.drawAt(screenPos[0], screenPos[1]);
    }
}
