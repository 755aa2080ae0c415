/*
 * Runs GameScreen's projection and Actor physics without a match: the World subclass counts
 * onBounce calls, and each test places, aims and launches a ball, then calls update in bounded
 * loops. Throws and zone checks clear bounces and contact after launch, so the counts belong to
 * that throw alone. The coordinates used are the court's: baselines at z 6415 and 30185, the net
 * at 18300 and centre x 9085.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The world's rules: the projection, a ball's flight and bounces, the net, and collisions.
 */
public class WorldTest {

	/** Counts the bounces the world is told about. */
	static class World extends GameScreen {
		/**
		 * Counts onBounce calls, so the test can check that the world is told about each bounce
		 * the ball records.
		 */
		int bounces;

		public void onBounce(Actor ball, int x, int y, int z) {
			bounces++;
		}
	}

	World world;

	Actor ball;

	@Before
	public void setUp() {
		TennisGame.paused = false;
		world = new World();
		ball = new Actor(world, 6);
	}

	void throwBall(int x, int y, int z, int toX, int toZ, int speed) {
		ball.place(new int[] { x, y, z }, null, null);
		int[] v = new int[3];
		ball.aimAt(v, new int[] { toX, 0, toZ }, speed);
		ball.vx = v[0];
		ball.vy = v[1];
		ball.vz = v[2];
		ball.launch();
		// Cleared after launch so the throw's own bounces and contacts are the only ones counted.
		ball.bounces = ball.contact = 0;
	}

	void flyUntil(int bounces) {
		// 100 updates at most, so a ball that never lands cannot hang the test.
		for (int t = 0; t < 100 && ball.bounces < bounces; t++)
			ball.update();
	}

	@Test
	public void theProjectionPutsNearerPointsLowerAndWiderAndTheCourtOnTheBackground() {
		int[] far = new int[2], near = new int[2], up = new int[2];
		GameScreen.worldToView(far, 13200, 0, 6415);
		GameScreen.worldToView(near, 13200, 0, 30185);
		GameScreen.worldToView(up, 13200, 1000, 30185);
		assertTrue(near[1] > far[1] && near[0] > far[0]);
		// At the near baseline, 1000 units of height show as 10 rows.
		assertEquals("a metre up near the baseline", 10, near[1] - up[1]);
		GameScreen.worldToView(far, 9085, 0, 18300);
		// The court's centre line projects to view x 0.
		assertEquals(0, far[0]);
		GameScreen.viewX = 5;
		GameScreen.viewY = 7;
		GameScreen.worldToScreen(up, 13200, 0, 30185);
		GameScreen.viewToScreen(near);
		// worldToScreen is worldToView followed by viewToScreen, which subtracts viewX and viewY:
		// here 5 and 7.
		assertEquals(near[0] - 5, up[0]);
		assertEquals(near[1] - 7, up[1]);
		for (int corner = 0; corner < 4; corner++) {
			GameScreen.worldToView(up, corner % 2 == 0 ? 3600 : 14570, 0, corner < 2 ? 6415 : 30185);
			GameScreen.viewToScreen(up);
			// All four court corners, at x 3600 and 14570 and on both baselines, must land on the
			// background at row 40 or below.
			assertTrue(up[0] >= 0 && up[0] < GameScreen.BACK_W && up[1] >= 40 && up[1] < GameScreen.BACK_H);
		}
	}

	@Test
	public void aThrownBallClearsTheNetLandsWhereAimedAndBouncesLower() {
		throwBall(9085, 900, 6415, 8000, 27000, 14000);
		int top = 0;
		for (int t = 0; t < 100 && ball.bounces == 0; t++) {
			ball.update();
			top = Math.max(top, ball.posY);
		}
		assertEquals(1, world.bounces);
		assertEquals(1, ball.bounces);
		// A ball thrown from 900 up at 14000 over the net lands within 60 units of (8000, 27000)
		// and is moving up after the bounce.
		assertTrue(Math.abs(ball.posX - 8000) < 60 && Math.abs(ball.posZ - 27000) < 60);
		assertTrue(ball.vy > 0);
		int second = 0;
		while (ball.bounces == 1) {
			ball.update();
			second = Math.max(second, ball.posY);
		}
		// The second arc must peak under half the first one's height.
		assertTrue(second < top / 2);
		TennisGame.paused = true;
		int z = ball.posZ;
		ball.update();
		assertEquals("frozen while paused", z, ball.posZ);
	}

	@Test
	public void aLowBallStopsAtTheNetAndDrops() {
		// A ball 500 up at z 24000, moving toward the net, stays on its own side and moves away
		// from the net by its fourth bounce.
		ball.place(new int[] { 9085, 500, 24000 }, null, null);
		ball.vz = -20000;
		ball.launch();
		flyUntil(4);
		assertTrue(ball.posZ > 18300 && ball.vz >= 0);
	}

	@Test
	public void anUprightColliderIsReportedOnceAndSendsTheBallBack() {
		Actor board = new Actor(world, 9);
		board.setSize(2000, 1200, 32);
		board.setPath(9085, 13000, 9085, 13000, 0, false);
		ball.colliders[3] = board;
		// Thrown from z 30000 at 2600 up toward z 9000, the ball meets the board at z 13000 and is
		// sent back toward larger z.
		throwBall(9085, 2600, 30000, 9085, 9000, 30000);
		flyUntil(1);
		assertEquals(1, ball.contact);
		assertTrue(ball.posZ > 13000 && ball.vz > 0);
	}

	@Test
	public void aZoneOnTheGroundIsReportedWhereTheBallLands() {
		Actor zone = new Actor(world, 9), other = new Actor(world, 9);
		zone.setSize(2000, 3000, 2);
		zone.setX(6500);
		zone.setZ(9000);
		other.setSize(2000, 3000, 2);
		other.setX(11600);
		other.setZ(9000);
		ball.colliders[0] = other;
		ball.colliders[1] = zone;
		// Aimed at (6000, 9500), the ball lands in the zone centred at 6500; the second throw
		// lands at x 9085, between the two zones.
		throwBall(9085, 900, 30000, 6000, 9500, 15000);
		flyUntil(1);
		assertEquals(1, ball.contact);
		ball.colliders[1] = null;
		throwBall(9085, 900, 30000, 9085, 9500, 15000);
		flyUntil(1);
		assertEquals("between the zones", 0, ball.contact);
	}

	@Test
	public void aPathGoesBackAndForth() {
		Actor target = new Actor(world, 4);
		// Moving 1200 units over 12 steps is 100 per step: the target reaches 7200 after 12 steps,
		// then 6 steps back leave it at 7200 - 600 = 6600.
		target.setPath(6000, 13000, 7200, 13000, 1200, true);
		for (int t = 0; t < 12; t++)
			target.step();
		assertEquals(7200, target.posX);
		for (int t = 0; t < 6; t++)
			target.step();
		assertEquals(6600, target.posX);
	}
}
