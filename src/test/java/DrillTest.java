/*
 * Drives the drill types through GameLevelScreen one frame at a time. start loads a level the way
 * the menus do and idles until state 0 (playing). frame sets the pressed and held key masks and
 * runs one updateLevel. Small bots steer the player towards a ball, a target, a zone or a ring
 * until state 3 (results) shows. loadMenus runs once: it loads menu steps only when mainFont is
 * still null, sets up the records and gives the game a 128 by 128 off-screen Graphics. Tests also
 * check unlocks and saved best scores, the point-text queue limit and the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plays each drill type through GameLevelScreen, frame by frame, with the keys a player would
 * press, and goes on through its results to the menus.
 */
public class DrillTest {

	/**
	 * Key bit masks written into TennisGame.keyState and heldKeys; the pause test also uses
	 * 0x10000, which opens the pause menu.
	 */
	static final int FIRE = 0x4020, LEFT = 0x1010, RIGHT = 0x2040, UP = 0x404, DOWN = 0x900, BACK = 0x8000;

	@BeforeClass
	public static void loadMenus() throws Exception {
		Handset.start();
		if (TennisGame.mainFont == null) {
			Method step = TennisGame.class.getDeclaredMethod("loadMenuStep");
			step.setAccessible(true);
			// Runs load steps 3, 9 and 11 in that order through reflection, setting loadStep
			// before each one.
			for (int s : new int[] { 3, 9, 11 }) {
				TennisGame.loadStep = s;
				step.invoke(null);
			}
			TennisGame.closeResources();
		}
		Method records = TennisGame.class.getDeclaredMethod("initRecordStore");
		records.setAccessible(true);
		records.invoke(null);
		TennisGame.graphics = Image.createImage(128, 128).getGraphics();
		// A fixed options array, so every test starts from the same settings.
		TennisGame.options = new int[] { 1, 0, 0, 0, 1 };
	}

	/** Loads level index of a drill type as the menus do, up to play. */
	static void start(int type, int index) {
		// A level left loaded by an earlier test (loadTicks above 0) is reset before a new screen
		// is built.
		if (GameLevelScreen.loadTicks > 0)
			GameLevelScreen.resetLevelState();
		TennisGame.levelScreen = new GameLevelScreen();
		GameLevelScreen.setLevelType((byte) type);
		GameLevelScreen.unlockedLevels[type] = (byte) index;
		GameLevelScreen.unlockedLevel = (byte) index;
		GameLevelScreen.setLevelIndex((byte) index);
		TennisGame.screenState = 8;
		while (GameLevelScreen.tickLoading() != -1)
			if (GameLevelScreen.loadTicks > 3)
				TennisGame.startTime = 0;
		TennisGame.screenState = 36;
		// At level 0 a state of 2 here is left with BACK; after that, up to 40 idle frames must
		// reach state 0.
		if (GameLevelScreen.state == 2 && index == 0)
			frame(BACK, 0);
		for (int i = 0; i < 40 && GameLevelScreen.state != 0; i++)
			frame(0, 0);
		assertEquals("playing", 0, GameLevelScreen.state);
	}

	static int frame(int pressed, int held) {
		TennisGame.keyState = pressed;
		TennisGame.heldKeys = held;
		// animTick only advances while not paused, which is what the pause test's "frozen" check
		// measures.
		if (!TennisGame.paused)
			TennisGame.animTick++;
		return TennisGame.levelScreen.updateLevel();
	}

	static Object field(String name) throws Exception {
		Field f = GameLevelScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** The first actor of a kind. */
	static Actor find(int kind) {
		for (Actor a : GameScreen.actors)
			if (a != null && a.kind == kind)
				return a;
		return null;
	}

	/**
	 * A frame of a player returning machine balls: walks to meet the ball on the forehand, swings
	 * as it comes near, and holds the aim towards x, z meanwhile.
	 */
	static int returnBall(int x, int z) {
		Actor b = GameScreen.ball;
		Player p = GameScreen.player;
		// Aim from the target: x below 7800 holds LEFT, above 10400 RIGHT; z below 9500 holds UP,
		// above 13500 DOWN. For x 9085 and z 10500 no aim key is held.
		int aim = (x < 7800 ? LEFT : x > 10400 ? RIGHT : 0) | (z < 9500 ? UP : z > 13500 ? DOWN : 0);
		if (p.action == 6)
			return frame(0, aim);
		// Nothing is pressed while the ball has vz 0 or less or is not in GameScreen.actors; this
		// also keeps vz from being a zero divisor below.
		if (b.vz <= 0 || TennisGame.indexOfFrom(GameScreen.actors, b, 0) < 0)
			return frame(0, 0);
		// Projects the ball's x at the player's z along vx / vz, then takes 500 off. With the ball
		// at x 9000, z 5000, vx 100, vz 200 and the player at z 15000, goal is 9000 + 5000 - 500 =
		// 13500; walking only starts beyond 200 either side.
		int goal = b.posX + b.vx * (p.posZ - b.posZ) / b.vz - 500;
		int walk = goal < p.posX - 200 ? LEFT : goal > p.posX + 200 ? RIGHT : 0;
		int front = p.posZ - b.posZ;
		// Swings only when the ball is less than 3000 in front and has bounced. In level type 4
		// the added 1 lets the swing come before any bounce.
		if (front > 0 && front < 3000 && b.bounces + (GameLevelScreen.levelType == 4 ? 1 : 0) > 0)
			return frame(FIRE, aim);
		return frame(0, walk);
	}

	/** Plays until the results show; returns the frames. */
	static int playUntilResults(Runnable bot) {
		int frames = 0;
		// Stops after 6000 frames so a stuck drill fails the results assert instead of looping
		// forever.
		while (GameLevelScreen.state != 3 && frames++ < 6000)
			bot.run();
		assertEquals("results", 3, GameLevelScreen.state);
		return frames;
	}

	@Test
	public void serveTargetAimedAtTheBoardPasses() throws Exception {
		start(0, 0);
		final int[] serves = new int[1];
		playUntilResults(new Runnable() {
			public void run() {
				// Fires only while aiming, with serveTick negative and the sway under 60 either
				// way.
				if (GameScreen.aiming && GameScreen.serveTick < 0 && Math.abs(GameScreen.sway()) < 60) {
					serves[0]++;
					frame(FIRE, 0);
				} else
					frame(0, 0);
			}
		});
		assertEquals(5, serves[0]);
		assertTrue("score " + GameLevelScreen.score, GameLevelScreen.score >= 150);
		frame(BACK, 0);
		assertEquals("the next level", 1, GameLevelScreen.unlockedLevels[0]);
		int best = GameLevelScreen.levelBestScores[0];
		assertTrue(best >= 150);
		// Clears the in-memory progress and calls setLevelType again, so both values must come
		// back from the stored record. The best score returns rounded down to tens, for example
		// 157 comes back as 150.
		GameLevelScreen.unlockedLevels[0] = 0;
		GameLevelScreen.levelBestScores[0] = 0;
		GameLevelScreen.setLevelType((byte) 0);
		assertEquals("kept in record 7", 1, GameLevelScreen.unlockedLevels[0]);
		assertEquals(best / 10 * 10, GameLevelScreen.levelBestScores[0]);
	}

	@Test
	public void targetRushKnocksTheTargetsDown() throws Exception {
		start(1, 0);
		final Actor[] slots = (Actor[]) field("targetSlots");
		playUntilResults(new Runnable() {
			public void run() {
				Actor next = null;
				// Picks the live target (animation other than 7) with the largest posZ; with none
				// left it aims at x 9085.
				for (Actor t : slots)
					if (t != null && t.animation.animId != 7 && (next == null || t.posZ > next.posZ))
						next = t;
				returnBall(next == null ? 9085 : next.posX, 10500);
			}
		});
		assertEquals("won", 0, field("outcome"));
		assertTrue(GameLevelScreen.score > 0);
		// FIRE on the won results returns 35 and moves levelIndex to the next level.
		assertEquals(35, frame(FIRE, 0));
		assertEquals("the next level", 1, GameLevelScreen.levelIndex);
	}

	/** Returns the machine's balls into the lit zone until the results. */
	static void returnIntoZones() {
		playUntilResults(new Runnable() {
			public void run() {
				Actor zone = find(2);
				returnBall(zone.posX, zone.posZ);
			}
		});
	}

	@Test
	public void baselineAimScoresInTheZones() throws Exception {
		start(2, 1);
		returnIntoZones();
		assertEquals("won", 0, field("outcome"));
		assertTrue("score " + GameLevelScreen.score, GameLevelScreen.score >= 200);
	}

	@Test
	public void volleyAimScoresFromTheNet() throws Exception {
		start(4, 0);
		returnIntoZones();
		assertTrue(GameScreen.player.posZ <= 21500);
		assertEquals("won", 0, field("outcome"));
	}

	@Test
	public void footworkRunsThroughTheRings() throws Exception {
		start(3, 2);
		playUntilResults(new Runnable() {
			public void run() {
				try {
					Actor[] rings = (Actor[]) field("roundTargets");
					// Heads for the first live ring, or for endZone once firstLiveIndex has passed
					// the last ring; the keys are sent both pressed and held.
					int next = (Integer) field("firstLiveIndex");
					Actor goal = next < rings.length ? rings[next] : (Actor) field("endZone");
					Player p = GameScreen.player;
					int keys = (goal.posX < p.posX - 200 ? LEFT : goal.posX > p.posX + 200 ? RIGHT : 0)
							| (goal.posZ < p.posZ - 200 ? UP : goal.posZ > p.posZ + 200 ? DOWN : 0);
					frame(keys, keys);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertEquals("won", 0, field("outcome"));
		assertEquals(0, field("missCount"));
		// BACK from the results returns 8, and playing index 2 of type 3 leaves 3 unlocked.
		assertEquals(8, frame(BACK, 0));
		assertEquals(3, GameLevelScreen.unlockedLevels[3]);
	}

	@Test
	public void aPointTextWhileEightStillRiseIsDropped() throws Exception {
		TennisGame.stopEffects();
		// Queues nine point texts after stopEffects; the first eight keep their slots and the
		// ninth is dropped.
		for (int i = 0; i < 9; i++)
			TennisGame.queueMessage(String.valueOf(i), TennisGame.menuFont, 1, 64, 60, 12, 0);
		String[] texts = (String[]) Game.field("messageTexts");
		assertEquals("0", texts[0]);
		assertEquals("7", texts[7]);
	}

	@Test
	public void thePauseMenuResumesAndQuits() throws Exception {
		start(2, 0);
		// Opens the pause menu; the idle frame that follows must leave animTick unchanged.
		frame(0x10000, 0);
		int tick = TennisGame.animTick;
		frame(0, 0);
		assertEquals("frozen", tick, TennisGame.animTick);
		frame(FIRE, 0);
		assertEquals("playing again", 0, GameLevelScreen.state);
		frame(0x10000, 0);
		// From the pause menu, BACK brings the quit question (isBusy); after two more BACKs, FIRE
		// returns 8, frees the level and sets screen state 8.
		frame(BACK, 0);
		assertTrue("the quit question", GameScreen.isBusy());
		frame(BACK, 0);
		frame(BACK, 0);
		assertEquals(8, frame(FIRE, 0));
		assertEquals("freed", 0, GameLevelScreen.loadTicks);
		assertEquals("loading the menus", 8, TennisGame.screenState);
	}
}
