import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the one TennisGame canvas frame by frame, without its thread, and presses its keys.
 */
final class Game {

	static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static TennisGame canvas;

	static Image screen;

	/** Starts the game once and runs it to the sound prompt. */
	static synchronized void start() throws Exception {
		Handset.start();
		if (canvas == null) {
			screen = Image.createImage(128, 128);
			restart();
		}
	}

	/** Starts the game again, as a new launch does, and runs it to the sound prompt. */
	static void restart() throws InterruptedException {
		canvas = new TennisGame();
		TennisGame.running = false;
		until(3, 5000);
	}

	static void frame() {
		Graphics g = screen.getGraphics();
		canvas.paint(g);
	}

	/** Runs frames until the screen state is reached; fails after maxFrames. */
	static void until(int state, int maxFrames) throws InterruptedException {
		for (int i = 0; i < maxFrames && TennisGame.screenState != state; i++) {
			frame();
			Thread.sleep(2);
		}
		if (TennisGame.screenState != state)
			throw new AssertionError("state " + TennisGame.screenState + ", not " + state);
	}

	/** A static field of TennisGame, private ones too. */
	static Object field(String name) throws Exception {
		java.lang.reflect.Field f = TennisGame.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void set(String name, Object value) throws Exception {
		java.lang.reflect.Field f = TennisGame.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++)
			frame();
	}

	/** One frame with the key pressed, then one after its release. */
	static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		frame();
		canvas.keyReleased(keyCode);
		frame();
	}

	/** From the player creation's first row past its rows, keeping the player: the calendar. */
	static void keepPlayer() {
		for (int i = 0; i < 7; i++)
			press(DOWN);
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
	}

	/**
	 * To the main menu with its cursor on the given row: past the sound prompt and the title, or
	 * through the loading screen that reloads the menus.
	 */
	static void mainMenuRow(int row) throws InterruptedException {
		if (TennisGame.screenState == 3)
			press(LEFT_SOFT);
		if (TennisGame.screenState == 4)
			press('5');
		if (TennisGame.screenState != 7)
			TennisGame.startLoading(6);
		until(7, 5000);
		TennisGame.cursor = row;
		frame();
	}
}
