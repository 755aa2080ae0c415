import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it creates the one TennisGame canvas and shows it.
 */
public class GloftTO2007 extends MIDlet {

	static GloftTO2007 instance;

	private static TennisGame canvas;

	protected void startApp() {
		if (canvas == null) {
			instance = this;
			canvas = new TennisGame();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		TennisGame.running = false;
	}

	/**
	 * Stops the game loop and ends the MIDlet.
	 */
	static void exitGame() {
		TennisGame.running = false;
		TennisGame.unloadSounds();
		instance.notifyDestroyed();
	}
}
