/*
 * Plays the menu screens through the Game helper, which presses keys and runs frames on
 * TennisGame, and checks which screen state each key leads to. Covered are the sound prompt,
 * options kept over a restart, help tips, credits scrolling, the catalog URL, exit, a new cup,
 * career creation, drill level locking, and hide and show notifications. Most tests start at a
 * main menu row through mainMenuRow and end back at state 7. Flags a test sets (pendingUrl,
 * destroyed, exitPromptShown) are put back before it ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu jobs, played through TennisGame by its keys.
 */
public class FlowTest {

	// Main menu rows, with the catalog row shown.
	static final int CUP = 2, CAREER = 3, TRAINING = 5, CATALOG = 6, OPTIONS = 7, HELP = 8, CREDITS = 9, EXIT = 10;

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	@Test
	public void soundPromptTakesBothAnswers() throws Exception {
		Game.restart();
		// LEFT_SOFT answers the prompt with sound on (options[0] = 1) and goes to state 4. State 3
		// is then set back with a redraw so that RIGHT_SOFT can be tried, which gives 0.
		Game.press(Game.LEFT_SOFT);
		assertEquals(1, TennisGame.options[0]);
		assertEquals(4, TennisGame.screenState);
		TennisGame.screenState = 3;
		TennisGame.redraw = true;
		Game.press(Game.RIGHT_SOFT);
		assertEquals(0, TennisGame.options[0]);
		// Key '5' on the title screen opens the main menu, state 7.
		Game.press('5');
		assertEquals("the title opens the main menu", 7, TennisGame.screenState);
		String[] rows = (String[]) Game.field("listItems");
		assertEquals(11, rows.length);
		assertEquals(TennisGame.getString(1, 2), rows[0]);
		assertEquals(TennisGame.getString(4, 0), rows[CATALOG]);
	}

	@Test
	public void optionsStaySetAfterARestart() throws Exception {
		Game.mainMenuRow(OPTIONS);
		Game.press(Game.FIRE);
		assertEquals(26, TennisGame.screenState);
		// Sets the cursor directly on options row 2, where RIGHT changes the value.
		TennisGame.cursor = 2;
		int before = TennisGame.options[2];
		Game.press(Game.RIGHT);
		int chosen = TennisGame.options[2];
		assertNotEquals(before, chosen);
		Game.press(Game.LEFT_SOFT);
		assertEquals(7, TennisGame.screenState);
		// Puts the old value back in memory, so only the stored record can bring chosen back after
		// the restart.
		TennisGame.options[2] = before;
		Game.restart();
		assertEquals("read back from record 1", chosen, TennisGame.options[2]);
	}

	@Test
	public void helpListOpensTheTipPages() throws Exception {
		Game.mainMenuRow(HELP);
		Game.press(Game.FIRE);
		assertEquals(9, TennisGame.screenState);
		Game.press(Game.FIRE);
		// tipIndex is read by reflection before and after RIGHT to see that the page changed.
		int tip = ((Integer) Game.field("tipIndex")).intValue();
		Game.press(Game.RIGHT);
		assertNotEquals(tip, ((Integer) Game.field("tipIndex")).intValue());
		Game.press(Game.LEFT_SOFT);
		Game.press(Game.LEFT_SOFT);
		assertEquals(7, TennisGame.screenState);
	}

	@Test
	public void creditsScrollAndGoBack() throws Exception {
		Game.mainMenuRow(CREDITS);
		Game.press(Game.FIRE);
		assertEquals(37, TennisGame.screenState);
		// Two frames fix a starting offset; ten more must have scrolled past it.
		Game.frames(2);
		int top = ((Integer) Game.field("creditsOffset")).intValue();
		Game.frames(10);
		assertTrue("scrolled", ((Integer) Game.field("creditsOffset")).intValue() > top);
		Game.press(Game.LEFT_SOFT);
		assertEquals(7, TennisGame.screenState);
	}

	@Test
	public void catalogHandsTheEntryUrlOn() throws Exception {
		Game.mainMenuRow(CATALOG);
		Game.press(Game.FIRE);
		assertEquals(38, TennisGame.screenState);
		Game.press(Game.FIRE);
		assertEquals("the URL run() hands to platformRequest", "http://localhost:8080/catalog/1", TennisGame.pendingUrl);
		// Cleared so later tests do not find a pending URL.
		TennisGame.pendingUrl = null;
		Game.press(Game.LEFT_SOFT);
		assertEquals(7, TennisGame.screenState);
	}

	@Test
	public void exitAsksFirst() throws Exception {
		Game.mainMenuRow(EXIT);
		Game.press(Game.FIRE);
		// LEFT_SOFT on the exit question goes back to the menu without destroying; RIGHT_SOFT on a
		// second try does destroy.
		Game.press(Game.LEFT_SOFT);
		assertEquals(7, TennisGame.screenState);
		assertFalse(Handset.destroyed);
		TennisGame.cursor = EXIT;
		Game.press(Game.FIRE);
		Game.press(Game.RIGHT_SOFT);
		assertTrue(Handset.destroyed);
		// Both flags are put back so the game can keep running for the other tests.
		Handset.destroyed = false;
		Game.set("exitPromptShown", Boolean.FALSE);
	}

	@Test
	public void newCupGoesFromItsSettingsToTheFirstMatch() throws Exception {
		Game.mainMenuRow(CUP);
		Game.press(Game.FIRE);
		assertEquals(14, TennisGame.screenState);
		Game.press(Game.FIRE);
		assertEquals("settings", 12, TennisGame.screenState);
		Game.press(Game.RIGHT_SOFT);
		assertEquals("player pick", 13, TennisGame.screenState);
		Game.press(Game.FIRE);
		assertEquals("bracket", 18, TennisGame.screenState);
		assertTrue("a new cup is saved", TennisGame.hasRecord(5));
		Game.press(Game.FIRE);
		// Waits up to 300 frames for the bracket to hand over to match loading.
		for (int i = 0; i < 300 && TennisGame.screenState == 18; i++)
			Game.frame();
		assertEquals("the match loads", 10, ((Integer) Game.field("loadingTargetState")).intValue());
		Game.mainMenuRow(CUP);
		Game.press(Game.FIRE);
		// With record 5 saved, the cup menu opens with the cursor on row 1 (continue).
		assertEquals("with a saved cup the cursor is on continue", 1, TennisGame.cursor);
		Game.press(Game.FIRE);
		assertEquals("continue opens the saved bracket", 18, TennisGame.screenState);
	}

	@Test
	public void careerStartsWithANameOfThreeLetters() throws Exception {
		Game.mainMenuRow(CAREER);
		Game.press(Game.FIRE);
		assertEquals(19, TennisGame.screenState);
		Game.press(Game.FIRE);
		assertEquals("name entry", 20, TennisGame.screenState);
		// Two FIREs and RIGHT_SOFT stay on name entry; a third FIRE lets RIGHT_SOFT move on to
		// player creation.
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		Game.press(Game.RIGHT_SOFT);
		assertEquals("two letters are refused", 20, TennisGame.screenState);
		Game.press(Game.FIRE);
		Game.press(Game.RIGHT_SOFT);
		assertEquals("player creation", 21, TennisGame.screenState);
		Game.keepPlayer();
		assertEquals("calendar", 22, TennisGame.screenState);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		Game.press(Game.LEFT_SOFT);
		assertEquals("profile", 25, TennisGame.screenState);
		assertTrue("the career is saved", TennisGame.hasRecord(2));
	}

	@Test
	public void drillLevelsAboveTheUnlockedOneAreLocked() throws Exception {
		Game.mainMenuRow(TRAINING);
		Game.press(Game.FIRE);
		assertEquals(30, TennisGame.screenState);
		assertEquals(5, ((String[]) Game.field("listItems")).length);
		Game.press(Game.FIRE);
		assertEquals(32, TennisGame.screenState);
		// Levels 1 to 4 of the first drill type are listed as blocked.
		assertArrayEquals(new int[] { 1, 2, 3, 4 }, (int[]) Game.field("blockedSlots"));
		Game.press(Game.LEFT_SOFT);
		assertEquals(30, TennisGame.screenState);
		Game.press(Game.LEFT_SOFT);
		assertEquals(7, TennisGame.screenState);
	}

	@Test
	public void hidingPausesAndShowingAsksTheDrillToPause() throws Exception {
		Game.mainMenuRow(0);
		// hideNotify sets suspended and showNotify clears it; in the menus no pause is requested.
		Game.canvas.hideNotify();
		assertTrue(((Boolean) Game.field("suspended")).booleanValue());
		Game.canvas.showNotify();
		assertFalse(((Boolean) Game.field("suspended")).booleanValue());
		assertFalse("not in the menus", TennisGame.pauseRequested());
		// A hide and show pair during state 36 (drill play) leaves a pause request, which
		// pauseRequested reports true once and then false.
		TennisGame.screenState = 36;
		Game.canvas.hideNotify();
		Game.canvas.showNotify();
		TennisGame.screenState = 7;
		assertTrue(TennisGame.pauseRequested());
		assertFalse("only once", TennisGame.pauseRequested());
	}
}
