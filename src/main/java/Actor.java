import javax.microedition.lcdui.Graphics;

/**
 * A thing in the world: a ball, a target, a zone or ring on the ground, a player. Positions are
 * in mm, velocities in mm/s (GameScreen gives the axes); a step is one tick, 1/12 s.
 *
 * A ball (kind 6 or 10) flies under gravity: it bounces off the ground (each bounce calls the
 * world's onBounce), stops at the net, and while active reports its colliders to
 * GameLevelScreen.onCollision: upright ones (anchor 4 and up: width across, length high) when it
 * crosses their plane, and ones on the ground (anchor 1 or 2: width across, length along) where
 * it lands. An upright collider the ball is still active after sends it back. Other actors move
 * in step, along a path or at their velocity. Actors are pooled by TennisGame (reset, detach).
 */
class Actor {
    static int[] table1624, table1635, table1646, table1657, table1668, table1679, table1690, table1701,
            table1712, table1723, table1734, table1745, table1756, table1767, table1778, table1789,
            table1800, table1822, table1833, table1844, table1898, table1909, table1920, table1931,
            table1942, table2154;
    static int[][] grid1855, grid1953, grid2036, grid2119, grid2648, grid2683, grid2710;
    static int[][][] cube2781;
    static int[][][][] tensor2165;

    /** mm/s lost to gravity a tick (9.8 m/s²). */
    static final int GRAVITY = 817;
    /** A ball's radius, added to the colliders' sizes. */
    static final int RADIUS = 40;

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

    // The position before the last step, and the twelfths of a mm the steps have left over.
    int lastX, lastY;
    private int restX, restY, restZ;
    private int pathX1, pathZ1, pathX2, pathZ2, pathSpeed;
    private boolean pathLoop, pathBack;

    private static final int[] hit = new int[3];

    Actor(GameScreen world, int kind) {
        this.world = world;
        this.kind = kind;
    }

    static int magnitude(int x, int y, int z, int bits) {
        return TennisGame.integerSqrt((long) x * x + (long) y * y + (long) z * z, bits);
    }

    /** Back to rest for reuse; kind, world and colliders' array stay, emptied. */
    void reset() {
        posX = posY = posZ = lastZ = lastX = lastY = 0;
        vx = vy = vz = 0;
        bounces = contact = age = layer = 0;
        width = length = anchor = 0;
        scored = false;
        active = true;
        animation = null;
        detach();
    }

    void setSize(int length, int width, int anchor) {
        this.length = length;
        this.width = width;
        this.anchor = anchor;
    }

    /** Walks from (x1, z1) to (x2, z2) at speed mm/s, and back again if loop; 0 stands at x1, z1. */
    void setPath(int x1, int z1, int x2, int z2, int speed, boolean loop) {
        pathX1 = x1;
        pathZ1 = z1;
        pathX2 = x2;
        pathZ2 = z2;
        pathSpeed = speed;
        pathLoop = loop;
        pathBack = false;
        posX = x1;
        posZ = lastZ = z1;
        restX = 0;
    }

    void setX(int x) { posX = x; }
    void setY(int y) { posY = y; }
    void setZ(int z) { posZ = z; }

    /** Puts the actor at position, at rest; a ball without a position goes to the player's hand. */
    void place(int[] position, Object a, Object b) {
        if (position == null) {
            posX = GameScreen.player.posX + 300;
            posY = 1000;
            posZ = GameScreen.player.posZ - 150;
        } else {
            posX = position[0];
            posY = position[1];
            posZ = position[2];
        }
        lastX = posX;
        lastY = posY;
        lastZ = posZ;
        vx = vy = vz = 0;
        restX = restY = restZ = 0;
    }

    /** Free flight from here at the present velocity. */
    void launch() {
        active = true;
        scored = false;
        age = 0;
        lastX = posX;
        lastY = posY;
        lastZ = posZ;
        restX = restY = restZ = 0;
    }

    /**
     * The velocity (velocity[0..2]) that takes the ball from where it is through target (x, y, z)
     * at speed mm/s along the ground, for the steps of update: x and z run straight, y loses
     * GRAVITY a tick before it moves, so after t ticks y = y0 + t vy / 12 - GRAVITY t (t + 1) / 24.
     */
    void aimAt(int[] velocity, int[] target, int speed) {
        int dx = target[0] - posX, dy = target[1] - posY, dz = target[2] - posZ;
        // Flight time in 1/256 ticks.
        int t = Math.max(1, (int) ((long) magnitude(dx, 0, dz, 16) * 3072 / speed));
        velocity[0] = dx * 3072 / t;
        velocity[2] = dz * 3072 / t;
        velocity[1] = dy * 3072 / t + GRAVITY * (t + 256) / 512;
    }

    /** The height the ball reaches at z, flying from (y, z) at (vy, vz), or 0 if it never does. */
    static int heightAt(int y, int z, int vy, int vz, int atZ) {
        for (int t = 0; t < 48 && (vz > 0 ? z < atZ : z > atZ); t++) {
            vy -= GRAVITY;
            y += vy / 12;
            z += vz / 12;
        }
        return (vz > 0 ? z < atZ : z > atZ) ? 0 : y;
    }

    // The point num/den of the way from from to to.
    private static int between(int from, int to, int num, int den) {
        return from + (int) ((long) (to - from) * num / den);
    }

    void advance() {
        restX += vx;
        posX += restX / 12;
        restX %= 12;
        restZ += vz;
        posZ += restZ / 12;
        restZ %= 12;
    }

    /** A tick of a path follower or of a walking target. */
    void step() {
        lastZ = posZ;
        if (pathSpeed <= 0) {
            advance();
            return;
        }
        int tx = pathBack ? pathX1 : pathX2, tz = pathBack ? pathZ1 : pathZ2;
        int dx = tx - posX, dz = tz - posZ;
        int distance = magnitude(dx, 0, dz, 16);
        restX += pathSpeed;
        int d = restX / 12;
        restX %= 12;
        if (d >= distance) {
            posX = tx;
            posZ = tz;
            pathBack = !pathBack;
            if (!pathLoop) {
                pathSpeed = 0;
            }
        } else {
            posX += dx * d / distance;
            posZ += dz * d / distance;
        }
    }

    /** A tick of a ball's flight: gravity, the net, the colliders, the ground. */
    void update() {
        if (TennisGame.paused) {
            return;
        }
        age++;
        if (resting()) {
            return;
        }
        lastX = posX;
        lastY = posY;
        lastZ = posZ;
        vy -= GRAVITY;
        restY += vy;
        posY += restY / 12;
        restY %= 12;
        advance();
        int net = GameScreen.NET_Z;
        if (lastZ < net != posZ < net && posZ != lastZ) {
            int x = between(lastX, posX, net - lastZ, posZ - lastZ);
            int y = between(lastY, posY, net - lastZ, posZ - lastZ);
            int off = Math.abs(x - GameScreen.CENTRE_X);
            if (off <= 6400 && y < 914 + off * 156 / 6400) {
                posX = x;
                posY = y;
                posZ = net + (lastZ > net ? RADIUS : -RADIUS);
                vz = -vz / 5;
                vx /= 3;
            }
        }
        for (int i = 0; active && i < colliders.length; i++) {
            Actor c = colliders[i];
            if (c == null || c.anchor < 4 || lastZ < c.posZ == posZ < c.posZ) {
                continue;
            }
            int x = between(lastX, posX, c.posZ - lastZ, posZ - lastZ);
            int y = between(lastY, posY, c.posZ - lastZ, posZ - lastZ);
            if (Math.abs(x - c.posX) > c.width / 2 + RADIUS || y < c.posY - RADIUS || y > c.posY + c.length + RADIUS) {
                continue;
            }
            hit[0] = x;
            hit[1] = y;
            hit[2] = c.posZ;
            contact++;
            GameLevelScreen.onCollision(this, c, hit);
            if (active) {
                posX = x;
                posY = y;
                posZ = c.posZ + (lastZ < c.posZ ? -RADIUS : RADIUS);
                vz = -vz / 4;
                vx /= 2;
            }
            break;
        }
        if (posY > 0 || vy >= 0) {
            return;
        }
        if (lastY > 0) {
            posX = between(lastX, posX, lastY, lastY - posY);
            posZ = between(lastZ, posZ, lastY, lastY - posY);
        }
        posY = 0;
        restY = 0;
        for (int i = 0; active && i < colliders.length; i++) {
            Actor c = colliders[i];
            if (c != null && c.anchor > 0 && c.anchor < 4 && c.covers(posX, posZ, RADIUS)) {
                hit[0] = posX;
                hit[1] = 0;
                hit[2] = posZ;
                contact++;
                GameLevelScreen.onCollision(this, c, hit);
                break;
            }
        }
        vy = -vy * 7 / 10;
        vx = vx * 4 / 5;
        vz = vz * 4 / 5;
        bounces++;
        world.onBounce(this, posX, 0, posZ);
    }

    /** A ball never thrown lies still and unseen. */
    boolean resting() {
        return vx == 0 && vy == 0 && vz == 0 && posY == 0;
    }

    /** The ground rectangle width x length round the position, grown by margin, holds (x, z). */
    boolean covers(int x, int z, int margin) {
        return Math.abs(x - posX) <= width / 2 + margin && Math.abs(z - posZ) <= length / 2 + margin;
    }

    /** The animation at the projected position, or for a ball a yellow dot; sets screenPos. */
    void draw() {
        GameScreen.worldToScreen(screenPos, posX, posY, posZ);
        if (animation != null) {
            animation.drawAt(screenPos[0], screenPos[1]);
        } else if ((kind == 6 || kind == 10) && !resting()) {
            Graphics g = TennisGame.graphics;
            int size = posZ > GameScreen.NET_Z ? 4 : 3;
            g.setColor(0xE8F020);
            g.fillArc(screenPos[0] - size / 2, screenPos[1] - size / 2, size, size, 0, 360);
        }
    }

    /** A dark dash on the ground under the actor. */
    void drawShadow() {
        if (resting()) {
            return;
        }
        GameScreen.worldToScreen(hit, posX, 0, posZ);
        TennisGame.fillRect(0x203020, hit[0] - 2, hit[1], 4, 1);
    }

    /**
     * For the ball: the aim cursor while a serve is aimed, and a blinking ring where an incoming
     * ball will land.
     */
    void drawMarker() {
        if (!GameScreen.markerAnimation.paused) {
            GameScreen.markerAnimation.timer++;
        }
        if (GameScreen.aiming) {
            GameScreen.drawAim();
            return;
        }
        if (vz <= 0 || bounces > 0 || TennisGame.indexOfFrom(GameScreen.actors, this, 0) < 0
                || GameScreen.markerAnimation.timer / 3 % 2 != 0) {
            return;
        }
        int y = posY, v = vy, t = 0;
        while (y > 0 && t < 48) {
            v -= GRAVITY;
            y += v / 12;
            t++;
        }
        GameScreen.worldToScreen(hit, posX + vx * t / 12, 0, posZ + vz * t / 12);
        TennisGame.graphics.setColor(0xFFE000);
        TennisGame.graphics.drawArc(hit[0] - 3, hit[1] - 1, 6, 3, 0, 360);
    }

    /** Drops the links to other actors: the colliders and the path. */
    void detach() {
        for (int i = 0; i < colliders.length; i++) {
            colliders[i] = null;
        }
        pathSpeed = 0;
        restX = restY = restZ = 0;
    }
}
