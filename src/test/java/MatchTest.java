/*
 * Checks GameScreen's scoring by calling newMatch and awardPoint directly, and checks whole
 * matches by pressing keys through Game and following TennisGame.screenState. All game state is
 * static and shared, so each menu test first returns to the main menu with Game.mainMenuRow from
 * whatever screen the previous test left. load and reload step frames until a target state is
 * reached, zeroing startTime before each frame, and assert that it was reached. win settles a
 * match through endRally and reports the state that the result screen leads to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The match of GameScreen: the scoring rules, a rally's end, and where each kind of match leaves
 * to, played through TennisGame by its keys.
 */
public class MatchTest {

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	/** A new match of games a set and sets to win, the score alone. */
	static void rules(int games, int sets) {
		// Only the games per set and the sets to win change between tests; the other two arguments
		// stay fixed.
		GameScreen.newMatch(false, 1, games, sets);
	}

	/** n points to side s; returns what the last one decided. */
	static int points(int s, int n) {
		// Stays -1 when n is 0.
		int decided = -1;
		for (int i = 0; i < n; i++)
			decided = GameScreen.awardPoint(s);
		return decided;
	}

	static String board() {
		// call(s) is the score spoken for side s, so 40 to love reads "40-0".
		return GameScreen.call(0) + "-" + GameScreen.call(1);
	}

	@Test
	public void threePointsAllIsDeuceAndStaysDeuce() {
		rules(6, 1);
		points(0, 3);
		assertEquals("40-0", board());
		points(1, 3);
		assertEquals("deuce", "40-40", board());
		points(0, 1);
		points(1, 1);
		assertEquals("deuce again", "40-40", board());
		// From deuce, one point gives an advantage, which is reported as POINT and not as GAME.
		assertEquals(GameScreen.POINT, points(0, 1));
	}

	@Test
	public void advantageThenThePointWinsTheGame() {
		rules(6, 1);
		points(0, 3);
		points(1, 3);
		points(1, 1);
		// With 3 points to 4, side 1 has the advantage, which is shown as string AD of table 0.
		assertEquals("40-" + TennisGame.getString(0, GameScreen.AD), board());
		assertEquals(GameScreen.GAME, points(1, 1));
		assertEquals("0-0", board());
		// setGames is indexed [set][side]; side 1 owns the first game of set 0.
		assertEquals(1, GameScreen.setGames[0][1]);
		assertEquals(0, GameScreen.setGames[0][0]);
	}

	@Test
	public void fourPointsToLoveWinAGame() {
		rules(6, 1);
		points(0, 1);
		assertEquals("15-0", board());
		points(0, 1);
		assertEquals("30-0", board());
		assertEquals(GameScreen.GAME, points(0, 2));
		assertEquals(1, GameScreen.setGames[0][0]);
		assertEquals(1, GameScreen.stats[4][0]);
		// points counts every point played in the match: four here.
		assertEquals(4, GameScreen.points);
	}

	@Test
	public void aSetNeedsItsGamesAndTwoMore() {
		// With 4 games a set, alternating love games reach 3-3; 4-3 and 5-4 are only games,
		// because a set needs a two-game lead, and 6-4 wins it.
		rules(4, 2);
		for (int g = 0; g < 3; g++) {
			points(0, 4);
			points(1, 4);
		}
		assertEquals("4-3 is a game", GameScreen.GAME, points(0, 4));
		points(1, 4);
		assertEquals(GameScreen.GAME, points(0, 4));
		assertEquals("6-4 is the set", GameScreen.SET, points(0, 4));
		assertEquals(1, GameScreen.sets(0));
		assertEquals("the second set", 1, GameScreen.setIndex);
		assertTrue(GameScreen.inProgress);
	}

	@Test
	public void theMatchEndsWithItsWinner() {
		// With 2 games a set, 8 straight points are two love games and so a set. Side 1 wins set
		// one and side 0 set two, which leaves the match open at one set each; side 0's next set
		// ends it 2-1.
		rules(2, 2);
		assertEquals(GameScreen.SET, points(1, 8));
		points(0, 8);
		assertFalse(GameScreen.finished);
		assertEquals(GameScreen.MATCH, points(0, 8));
		assertTrue(GameScreen.finished);
		assertFalse(GameScreen.inProgress);
		assertEquals("sets of the player's side", 2, GameScreen.results[0]);
		assertEquals("won", 1, GameScreen.results[1]);
		assertEquals(1, GameScreen.sets(1));
	}

	@Test
	public void careerHealthStaysBetweenNoneAndAHundred() throws Exception {
		Game.set("health", (byte) 90);
		// A negative reduction raises health: 90 + 400 is clamped to 100, and then 100 - 3000 is
		// clamped to 0.
		TennisGame.reduceHealth(-400);
		assertEquals((byte) 100, Game.field("health"));
		TennisGame.reduceHealth(3000);
		assertEquals((byte) 0, Game.field("health"));
	}

	@Test
	public void aBallHitOutGivesThePointToTheOtherSide() {
		TennisGame.gameMode = 2;
		TennisGame.careerMode = false;
		// Copied into the existing array, so any reference to matchSettings sees the new values.
		System.arraycopy(new int[] { 0, 1, 4, 0, 0 }, 0, TennisGame.matchSettings, 0, 5);
		TennisGame.keyState = TennisGame.heldKeys = 0;
		TennisGame.match = new GameScreen();
		GameScreen.setUp();
		Actor ball = GameScreen.ball;
		// The ball starts at x 9085, a metre up at z 6415, and is aimed at z 32000, beyond the
		// baseline at 30185 that WorldTest's corners use.
		ball.place(new int[] { 9085, 1000, 6415 }, null, null);
		int[] v = new int[3];
		ball.aimAt(v, new int[] { 9085, 0, 32000 }, 20000);
		ball.vx = v[0];
		ball.vy = v[1];
		ball.vz = v[2];
		ball.launch();
		// Cleared after launch so the rally counts bounces from this throw only.
		ball.bounces = 0;
		// Side 1 hit the ball, so the out call gives the point to side 0: "15-0".
		GameScreen.hitSide = 1;
		GameScreen.stage = GameScreen.RALLY;
		// 48 ticks bound the flight; the loop stops as soon as the stage leaves RALLY.
		for (int i = 0; i < 48 && GameScreen.stage == GameScreen.RALLY; i++)
			GameScreen.tick();
		assertEquals("over", GameScreen.DEAD, GameScreen.stage);
		assertEquals(GameScreen.OUT, GameScreen.firstCall);
		assertEquals("15 to the player's side", "15-0", board());
		assertEquals("an error", 1, GameScreen.stats[7][1]);
	}

	/** Runs the loading of a match to its first frame. */
	static void load() throws Exception {
		for (int i = 0; i < 3000 && TennisGame.screenState != 11; i++) {
			// Zeroed before every frame, so any wait measured from startTime is not left to the
			// real clock.
			TennisGame.startTime = 0;
			Game.frame();
		}
		assertEquals("playing", 11, TennisGame.screenState);
	}

	/** Side s takes every point to the match's end; 5 leaves the result; returns the next state. */
	static int win(int s) {
		// Each call ends one rally won by s, so the loop runs until the scoring marks the match
		// finished.
		while (!GameScreen.finished)
			GameScreen.endRally(s, -1);
		// Waits up to 60 frames for the OVER stage, then a FIRE press and release leaves it.
		for (int i = 0; i < 60 && GameScreen.stage != GameScreen.OVER; i++)
			Game.frame();
		Game.canvas.keyPressed(Game.FIRE);
		Game.frame();
		Game.canvas.keyReleased(Game.FIRE);
		return TennisGame.screenState;
	}

	/** Runs the loading of the menus to the given state. */
	static void reload(int state) throws Exception {
		for (int i = 0; i < 3000 && TennisGame.screenState != state; i++) {
			TennisGame.startTime = 0;
			Game.frame();
		}
		assertEquals(state, TennisGame.screenState);
	}

	@Test
	public void aQuickMatchGoesBackToTheMainMenu() throws Exception {
		Game.mainMenuRow(0);
		Game.press(Game.FIRE);
		load();
		assertFalse(GameScreen.doubles);
		// A quick match first returns state 5, and the reload that follows ends at the main menu,
		// 7.
		assertEquals("the menus reload", 5, win(0));
		reload(7);
	}

	@Test
	public void anExhibitionInDoublesGoesBackToTheMainMenu() throws Exception {
		Game.mainMenuRow(1);
		Game.press(Game.FIRE);
		assertEquals("setup", 12, TennisGame.screenState);
		// RIGHT changes the setup choice to doubles, and the right soft key confirms it; four FIRE
		// presses then make the four picks.
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT_SOFT);
		for (int pick = 0; pick < 4; pick++)
			Game.press(Game.FIRE);
		load();
		assertTrue(GameScreen.doubles && GameScreen.court[3] != null);
		assertEquals(5, win(1));
		assertEquals("lost", 0, GameScreen.results[1]);
		reload(7);
	}

	@Test
	public void aQuickMatchAfterADrillLeftCallsItsPoints() throws Exception {
		// Training, Serve Target, level 1: past its instructions, then the pause menu's quit.
		Game.mainMenuRow(5);
		for (int i = 0; i < 3; i++)
			Game.press(Game.FIRE);
		// State 36 is reached after the three FIRE presses on the drill's menus.
		reload(36);
		Game.press(Game.LEFT_SOFT);
		// Waits up to 40 frames for the drill screen to settle at state 0 before the pause keys
		// are pressed.
		for (int i = 0; i < 40 && GameLevelScreen.state != 0; i++)
			Game.frame();
		Game.press(Game.RIGHT_SOFT);
		Game.press(Game.LEFT_SOFT);
		Game.press(Game.FIRE);
		reload(30);
		Game.press(Game.LEFT_SOFT);
		Game.mainMenuRow(0);
		Game.press(Game.FIRE);
		load();
		// '5' is pressed, then up to 1200 frames are run until the first point is called.
		Game.press('5');
		for (int i = 0; i < 1200 && GameScreen.points == 0; i++)
			Game.frame();
		assertEquals("a point called", 1, GameScreen.points);
	}

	/** A new cup from the main menu: its settings and picks, up to its bracket. */
	static void newCup() throws Exception {
		Game.mainMenuRow(2);
		Game.press(Game.FIRE);
		// The cursor is set directly instead of being moved with keys.
		TennisGame.cursor = 0;
		Game.press(Game.FIRE);
		Game.press(Game.RIGHT_SOFT);
		// At most two picks, stopping early once the screen leaves state 13.
		for (int pick = 0; pick < 2 && TennisGame.screenState == 13; pick++)
			Game.press(Game.FIRE);
	}

	@Test
	public void aCupMatchGoesBackToTheBracket() throws Exception {
		newCup();
		assertEquals("bracket", 18, TennisGame.screenState);
		Game.press(Game.FIRE);
		load();
		assertEquals(16, win(0));
		reload(18);
		// lastResult is 1 after a win and -1 after a loss; record 6 holds a hidden match and is
		// gone once the match ends.
		assertEquals("won", 1, Game.field("lastResult"));
		assertEquals("the next round", 1, TennisGame.matchIndex);
		assertFalse("no match kept", TennisGame.hasRecord(6));
	}

	/** The career menu's row: 0 new, 1 continue. */
	static void career(int row) throws Exception {
		Game.mainMenuRow(3);
		Game.press(Game.FIRE);
		TennisGame.cursor = row;
		Game.press(Game.FIRE);
	}

	/** The calendar's overlay: -1 none, 0 the week's list, 1 an event's details. */
	static int overlay() throws Exception {
		return ((Byte) Game.field("overlayState")).intValue();
	}

	@Test
	public void aCareerMatchLostGoesToItsResultScreenThenTheNextWeek() throws Exception {
		career(0);
		for (int i = 0; i < 3; i++)
			Game.press(Game.FIRE);
		Game.press(Game.RIGHT_SOFT);
		Game.keepPlayer();
		assertEquals("calendar", 22, TennisGame.screenState);
		Game.press(Game.DOWN);
		for (int i = 0; i < 8 && TennisGame.screenState == 22; i++)
			Game.press(Game.FIRE);
		assertEquals("bracket", 18, TennisGame.screenState);
		Game.press(Game.FIRE);
		load();
		assertEquals(16, win(1));
		reload(18);
		assertEquals("lost", -1, Game.field("lastResult"));
		Game.press(Game.FIRE);
		assertEquals("the career's result", 24, TennisGame.screenState);
		for (int i = 0; i < 500 && TennisGame.screenState == 24; i++)
			Game.press(Game.FIRE);
		assertEquals("the calendar", 22, TennisGame.screenState);
		assertEquals("no overlay", -1, overlay());
		assertEquals("week 2 tops the window", 1, TennisGame.calendarTop);
		// Changed before the restart, so that continuing the career must bring back the saved
		// value, 1.
		TennisGame.difficulty = 0;
		Game.restart();
		career(1);
		assertEquals("continue", 22, TennisGame.screenState);
		assertEquals("normal", 1, TennisGame.difficulty);
		Game.press(Game.FIRE);
		assertEquals("the week's list", 0, overlay());
		Game.press(Game.FIRE);
		Game.press(Game.LEFT_SOFT);
		assertEquals("back to the list", 0, overlay());
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals("the next event's draw", 18, TennisGame.screenState);
		// Sixty frames pass without leaving the draw, so only a select press moves on from it.
		Game.frames(60);
		assertEquals("waits for select", 18, TennisGame.screenState);
		// Forces the menu load instead of starting the draw; career mode is off once the main menu
		// is back.
		TennisGame.startLoading(6);
		reload(7);
		assertFalse(TennisGame.careerMode);
	}

	@Test
	public void aCupMatchHiddenIsKeptAndPlayedOnAfterARestart() throws Exception {
		newCup();
		Game.press(Game.FIRE);
		load();
		// Five points to side 0 make a love game and 15 in the next one, as checked after the
		// restart.
		points(0, 5);
		// Hiding the canvas mid-match saves it to record 6, which survives the restart because the
		// record store is kept in memory for the JVM.
		Game.canvas.hideNotify();
		assertTrue("kept", TennisGame.hasRecord(6));
		Game.restart();
		Game.mainMenuRow(2);
		Game.press(Game.FIRE);
		TennisGame.cursor = 1;
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		load();
		assertEquals("a game and 15", 1, GameScreen.setGames[0][0]);
		assertEquals("15-0", board());
	}
}
