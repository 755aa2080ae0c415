import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Game canvas: sound player control, menu data and menu drawing, pooled object handling,
 * floating messages and small math helpers.
 */
public final class TennisGame extends FullCn implements Runnable, PlayerListener {
	public static final String MEDIA_TYPES[] = { "", "audio/x-wav", "audio/midi", "audio/amr" };

	static int[] valueTable;
	static String[] textTable;
	static String[] extraTexts = null;
	static int[][] valueGrid;
	public static boolean enabled = false;
	private static Sprite sprite;
	private static ButtonSprite button;
	public static int[][] dataGrid;
	public static int state = 0;
	public static int subState = 0;
	static int mode = 2;
	static String[] messages;
	static int index;
	static int count;
	static String version = "1.0.2";
	private static boolean loaded;
	private static ButtonSprite cursorButton;
	public static int counter;

	private static boolean ended;

	private static final Random random = new Random(System.currentTimeMillis());
	private static final String par[] = new String[8];
	private static final Sprite par2[] = new Sprite[8];
	private static final int par3[][] = new int[8][5];

	public static int animTick;

	private static Player[] players;
	private static int animTimer;
	private static int ballY;
	private static int ballVx;
	private static int ballVy;
	private static int fadeStep;

	public static Sprite smallFont;
	public static Sprite messageFont;
	public static Sprite cursorIcon;
	static int keyState;

	public static long startTime;
	public static Camera camera;
	public static int[] options;
	public static boolean imageLoaded;
	public static boolean suspended;
	public static boolean redraw;
	static int lastKeys;

	private static void playRepeatedSound() {
		playLooped(9, 3, 9);
	}

	private static void pauseSounds() {
		suspended = true;
		redraw = true;
		if (!imageLoaded) {
			lastKeys = animTick;
		}
		refreshState();
	}

	private static void resumeSounds() {
		redraw = true;
		suspended = false;
		long curr = System.currentTimeMillis();
		// Keeps startTime from lying in the future if the clock went back.
		if (startTime > curr) {
			startTime = curr;
		}
	}

	/**
	 * Each call counts one step. Every ballVy steps one of ballVx plays is used up and the sound
	 * restarts until none remain. ballVy 0, as set by playSound, never repeats. Example: player 9,
	 * 3 plays, 108 steps apart gives the first play plus two repeats.
	 */
	private static void updateLoopCount() {
		if (animTimer >= 0 && ballVy > 0) {
			fadeStep++;
			if (fadeStep == ballVy) {
				ballVx--;
				if (ballVx > 0) {
					startPlayer(ballY, 1);
					fadeStep = 0;
				} else {
					resetPlayback();
				}
			}
		}
	}

	private static void resetPlayback() {
		animTimer = -1;
		ballY = -1;
		ballVx = 0;
		ballVy = 0;
		fadeStep = 0;
	}

	/**
	 * Inclusive on both ends. Example: min 3, max 5 uses r % 3 and gives 3..5.
	 */
	public static final int randomBetween(final int min, final int max) {
		if (max == min) {
			return max;
		}
		int r = random.nextInt();
		if (r < 0) {
			r *= -1;
		}
		return min + (r % (max - min + 1));
	}

	/**
	 * Input is in tenths of a degree: 4*201/3600 maps 900 to 201, i.e. pi/2 scaled by 128. The
	 * result is x - x^3/6 with 98304 = 6*128*128, so 128 stands for 1.0 and error grows away from
	 * zero.
	 */
	public static final int sineApprox(int i) {
		i = 4 * 201 * i / 3600;
		return i - i * i * i / 98304;
	}

	/**
	 * Same angle scaling as sineApprox. This is 1 - x^2/2 in 128 scale (256 = 2*128), so
	 * cosineApprox(0) is 128.
	 */
	public static final int cosineApprox(int i) {
		i = 4 * 201 * i / 3600;
		return 128 - i * i / 256;
	}

	/**
	 * Digit-by-digit root of q with fPres precision bits, capped at 30. Negative input yields 0. q
	 * must be below 2^60 for the size loop to fit it. Example: integerSqrt(100, 4) is 10. With
	 * fPres 0 the low bits of q are dropped first, so integerSqrt(100, 0) is 4.
	 */
	public static final int integerSqrt(final long q, final int fPres) {
		if (q < 0 || fPres < 0) {
			return 0;
		}
		final int fp = (fPres > 30) ? 30 : fPres;
		int nBits = 30;
		for (int i = 1; i <= 15; i++) {
			if (q < (1L << (i << 2))) {
				nBits = (i << 1) - 1;
				break;
			}
		}
		final int nBitsPrec = (nBits - 1 << 1) - fp;
		final int nRootBitsPrec = nBitsPrec < 0 ? 0 : nBitsPrec % 2 == 0 ? nBitsPrec : nBitsPrec - 1;
		long N = q >>> nRootBitsPrec;
		final int nPrec = nRootBitsPrec >>> 1;
		int nSteps = Math.min(fp, nBits);
		long i = 0;
		long val = 1 << nSteps;
		// binary digit-by-digit square root
		do {
			final long test = (i << 1) + val << nSteps--;
			if (N >= test) {
				i += val;
				N -= test;
			}
		} while ((val >>= 1) > 0);
		return (int) (i << nPrec);
	}

	private static void swapInts(final int a[], final int ind1, final int ind2) {
		final int t = a[ind1];
		a[ind1] = a[ind2];
		a[ind2] = t;
	}

	private static void swapObjects(final Object o[], final int ind1, final int ind2) {
		final Object t = o[ind1];
		o[ind1] = o[ind2];
		o[ind2] = t;
	}

	/**
	 * Sorts keys ascending over lo..hi inclusive and moves objects in parallel. Equal keys keep
	 * their order.
	 */
	public static void insertionSort(final Object objects[], final int keys[], final int lo, final int hi) {
		for (int i = lo; i <= hi; i++) {
			for (int j = i; j > lo && keys[j - 1] > keys[j]; j--) {
				swapInts(keys, j, j - 1);
				swapObjects(objects, j, j - 1);
			}
		}
	}

	/**
	 * Example: padNumber(7, 3) is "007". Longer numbers are returned unchanged.
	 */
	public static String padNumber(final int number, final int minLength) {
		String s = Integer.toString(number);
		final int padCount = minLength - s.length();
		for (int i = 0; i < padCount; i++) {
			s = new StringBuffer().append("0").append(s).toString();
		}
		return s;
	}

	public static void showMessage(String message, final boolean stayOnBottom) {
		messageFont.wrapText(message, 120);
		// Height is at least 25. A centred box gets one extra line.
		int h = (Sprite.lineCount + (stayOnBottom ? 0 : 1)) * messageFont.getLineHeight() + 2 * 1 + 2;
		if (h < 25) {
			h = 25;
		}
		final int y = stayOnBottom ? 12 : 58 - h / 2;
		fillRect(1738215, 2, y, 124, h);
		messageFont.drawWrapped(graphics, message, 4, y + h / 2, Graphics.LEFT | Graphics.VCENTER);
	}

	/**
	 * A slot shows while 0 <= tick - start < showTime. Start can lie in the future when queued
	 * with a delay. Returns true when nothing was drawn.
	 */
	public static boolean drawMessages() {
		final int tick = animTick;
		boolean allMessagesReplied = true;
		for (int i = 0; i < 8; i++) {
			final int startTime = par3[i][3];
			final int showTime = par3[i][2];
			if (par[i] == null || tick - startTime >= showTime || tick - startTime < 0) {
				continue;
			}
			int posX = par3[i][0] - Camera.offsetX;
			int posY = par3[i][1] - Camera.offsetY;
			smallFont.measure(par[i]);
			// On the first two ticks the position is clamped so the text stays on the
			// 128-pixel-wide view, then stored back in world coordinates.
			if (tick - startTime <= 1) {
				posX = Math.min(Math.max(Sprite.textWidth / 2, posX), 128 - Sprite.textWidth / 2);
				par3[i][0] = posX + Camera.offsetX;

				posY = Math.min(Math.max(Sprite.textHeight, posY), 116);
				par3[i][1] = posY + Camera.offsetY;
			}

			smallFont.setColor(par3[i][4]);
			smallFont.drawString(graphics, par[i], posX - Sprite.textWidth / 2, posY - Sprite.textHeight, 0);
			// Text rises one pixel per draw.
			par3[i][1]--;

			allMessagesReplied = false;
		}
		return allMessagesReplied;
	}

	/**
	 * Takes the first empty or expired slot. updateTime delays the start by that many ticks.
	 */
	public static void queueMessage(final String s, final Sprite img, final int color, final int x, final int y, final int time, final int updateTime) {
		int target = -1;
		for (int i = 0; i < 8; i++) {
			final int startTime = par3[i][3];
			final int showTime = par3[i][2];
			if (par[i] == null || animTick - startTime > showTime) {
				target = i;
				break;
			}
		}
		par[target] = s;
		par2[target] = img;
		par3[target][0] = x;
		par3[target][1] = y;
		par3[target][2] = time;
		par3[target][3] = animTick + updateTime;
		par3[target][4] = color;
	}

	/**
	 * The object is not marked as taken, so the same one comes back on the next call until
	 * lockObject is used.
	 */
	public static ButtonSprite obtainDrawable() {
		ButtonSprite obj = (ButtonSprite) findPooled(1);
		if (obj == null) {
			obj = new ButtonSprite(null, 0, 0);
			assignToPool(obj);
		}
		return obj;
	}

	public static int countNonNull(final Object[] arr) {
		int r = 0;
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] != null) {
				r++;
			}
		}
		return r;
	}

	public static int indexOfFrom(final Object[] arr, final Object value, int fromIndex) {
		while (fromIndex < arr.length) {
			if (arr[fromIndex] == value) {
				return fromIndex;
			}
			fromIndex++;
		}
		return -1;
	}

	/**
	 * Reuses the object's existing slot, so an object never occupies two slots.
	 */
	public static int addToPool(final Object[] arr, final Object value) {
		int index = indexOfFrom(arr, value, 0);
		if (index < 0) {
			index = indexOfFrom(arr, null, 0);
		}
		arr[index] = value;
		return index;
	}

	public static int removeFromPool(final Object[] arr, final Object value) {
		final int index = indexOfFrom(arr, value, 0);
		if (index >= 0) {
			arr[index] = null;
		}
		return index;
	}

	private static Object[] cache = new Object[12];
	private static byte[] poolState = new byte[12];

	public static void clearPool() {
		for (int i = 0; i < 12; i++) {
			cache[i] = null;
			poolState[i] = 0;
		}
	}

	/**
	 * All held objects become reusable again and empty slots return to 0.
	 */
	public static void markPoolPlaying() {
		for (int i = 0; i < 12; i++) {
			if (cache[i] != null) {
				poolState[i] = -1;
			} else {
				poolState[i] = 0;
			}
		}
	}

	public static void releaseObject(final Object obj) {
		if (obj == null) {
			return;
		}
		final int index = indexOfFrom(cache, obj, 0);
		if (index >= 0) {
			poolState[index] = -1;
		}
	}

	public static void lockObject(final Object obj) {
		if (obj == null) {
			return;
		}
		int index = indexOfFrom(cache, obj, 0);
		if (index < 0) {
			index = assignToPool(obj);
		}
		poolState[index] = 1;
	}

	/**
	 * Only slots in state -1 (free) are returned; 1 is locked and 0 is empty. Type 0 is an Item
	 * with x 6 or 10, type 2 any other Item, type 1 a ButtonSprite, type 3 an int[].
	 */
	public static Object findPooled(final int type) {
		for (int i = 0; i < 12; i++) {
			if (poolState[i] != -1) {
				continue;
			}
			switch (type) {
			case 0:
				if (!(cache[i] instanceof Item) || ((Item) cache[i]).x != 6 && ((Item) cache[i]).x != 10) {
					continue;
				}
				return cache[i];
			case 1:
				if (!(cache[i] instanceof ButtonSprite)) {
					continue;
				}
				return cache[i];
			case 2:
				if (!(cache[i] instanceof Item) || ((Item) cache[i]).x == 6 || ((Item) cache[i]).x == 10) {
					continue;
				}
				return cache[i];
			case 3:
				if (!(cache[i] instanceof int[])) {
					continue;
				}
				return cache[i];
			default:
				break;
			}
		}
		return null;
	}

	/**
	 * A locked slot keeps its lock when the same object is added again.
	 */
	public static int assignToPool(final Object obj) {
		if (obj == null) {
			return -1;
		}
		final int index = addToPool(cache, obj);
		if (poolState[index] != 1) {
			poolState[index] = -1;
		}
		return index;
	}

	static byte itemCode;

	/**
	 * If the sound is still playing, its index is kept in lastKey before stopping.
	 */
	private static void stopIfDone() {
		if (options[0] == 0 && animTimer >= 0) {
			if (isPlaying()) {
				lastKey = animTimer;
			}
			stopPlayer(animTimer);
		}
	}

	public static void loadSounds() {
		createPlayers();
		resetPlayback();
	}

	public static void unloadSounds() {
		closePlayers();
		resetPlayback();
	}

	/**
	 * startPlayer may call stopSound, which clears the repeat fields. They are therefore set only
	 * after it returns.
	 */
	private static void playLooped(final int playerIndex, final int animTime, final int thickness) {
		startPlayer(playerIndex, 1);
		resetPlayback();
		animTimer = playerIndex;
		ballY = playerIndex;
		ballVy = thickness * 12;
		ballVx = animTime;
	}

	public static void playSound(final int soundIndex, final int animTime) {
		playLooped(soundIndex, animTime, 0);
	}

	public static void stopSound(final int soundIndex) {
		stopPlayer(soundIndex);
		resetPlayback();
	}

	private static int getSoundType(final int index) {
		return getMediaType(index);
	}

	private static boolean isPlaying() {
		if (animTimer >= 0 && players != null) {
			if (players[animTimer].getState() == Player.STARTED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Slots with type 0, no data, or a failed create stay null or unrealized; errors are
	 * swallowed. Each entry is unloaded once its bytes are wrapped in a stream.
	 */
	private static void createPlayers() {
		if (players == null) {
			players = new Player[24];
			loadResources("/m0", true);
			for (int i = 0; i < 24; i++) {
				final int type = getSoundType(i);
				if (type == 0) {
					continue;
				}
				byte buf[] = null;
				buf = readEntry(i, buf);
				if (buf == null) {
					continue;
				}
				final InputStream is = new ByteArrayInputStream(buf);
				unloadEntry(i);
				try {
					players[i] = Manager.createPlayer(is, MEDIA_TYPES[type]);
					is.close();
					players[i].realize();
					((VolumeControl) ((Controllable) players[i]).getControl("VolumeControl")).setLevel(100);
				} catch (final MediaException e) {
				} catch (final IOException e) {
				} catch (final Exception e) {
				}
			}
			closeResources();
		}
	}

	private static void closePlayers() {
		try {
			if (players == null) {
				return;
			}
			for (int i = 0; i < 24; i++) {
				if (players[i] != null) {
					players[i].close();
					players[i] = null;
				}
			}
			players = null;

			animTimer = -1;
		} catch (final Exception e) {
		}
		animTimer = -1;
	}

	/**
	 * Unless the old or new player is 9, the current sound is stopped and its repeat state cleared
	 * first, so only player 9 can overlap another. Sound is off when options[0] is non-zero. A
	 * player that is already started is not restarted.
	 */
	private static void startPlayer(final int soundIndex, final int loopCount) {
		if (soundIndex != 9 && animTimer != 9) {
			stopSound(animTimer);
		}
		try {
			if (options[0] != 0 || players == null) {
				return;
			}
			if (players[soundIndex] == null) {
				return;
			}
			if (animTimer != -1) {
				if (animTimer != soundIndex) {
					stopPlayer(animTimer);
				} else if (players[animTimer].getState() == Player.STARTED) {
					return;
				}
			}
			animTimer = soundIndex;
			if (players[soundIndex].getState() != Player.PREFETCHED) {
				players[soundIndex].prefetch();
			}
			players[soundIndex].setLoopCount(loopCount);
			players[soundIndex].start();
		} catch (final Exception e) {
		}
	}

	/**
	 * Passing -1 means the current player. Outside suspension it yields while the state change is
	 * pending. While suspended it deallocates whatever the state. animTimer is cleared even when a
	 * call throws.
	 */
	private static void stopPlayer(int player) {
		if (player == -1) {
			player = animTimer;
		}
		if (players != null) {
			try {
				if (players[player] == null) {
					return;
				}
				if (players[player].getState() == Player.STARTED) {
					players[player].stop();
					if (players[player].getState() != Player.PREFETCHED && !suspended) {
						yieldThread();
					}
				}
				if (players[player].getState() == Player.PREFETCHED || suspended) {
					players[player].deallocate();
					if (players[player].getState() != Player.REALIZED && !suspended) {
						yieldThread();
					}
				}
			} catch (final Exception e) {
			}
		}
		animTimer = -1;
	}

	/**
	 * The result depends on currentMenu when createPlayers first runs. Players are built only once
	 * until closePlayers. 0 means no player; other values index MEDIA_TYPES.
	 */
	private static int getMediaType(final int idSnd) {
		if (currentMenu == 36 || currentMenu == 10) {
			if (idSnd >= 0 && idSnd <= 3) {
				return 1;
			}
			if (currentMenu == 10) {
				if (idSnd >= 7 && idSnd <= 8) {
					return 2;
				}
				if (idSnd >= 20 && idSnd <= 21) {
					return 3;
				}
			}
		} else {
			if (idSnd == 6) {
				return 2;
			}
			if (idSnd == 9) {
				return 2;
			}
		}
		return 0;
	}

	public final void playerUpdate(final Player p, final String event, final Object eventData) {
		if (event.compareTo("started") == 0) {

		} else if (event.compareTo("stopped") == 0) {

		} else if (event.compareTo("endOfMedia") == 0) {

		} else if (event.compareTo("deviceAvailable") == 0) {

		} else if (event.compareTo("deviceUnavailable") == 0) {

		} else if (event.compareTo("error") == 0) {

		} else if (event.compareTo("closed") == 0) {

		} else if (event.compareTo("volumeChanged") == 0) {

		} else if (event.compareTo("durationUpdated") == 0) {

		}
	}

	private static int lastKey = -1;

	static String[] labels;

	static int selectedItem;

	public static int currentMenu;

	static Graphics graphics;

	static GameLevelScreen currentScene;

	private static ButtonSprite menuMarker;
	private static ButtonSprite altMenuMarker;

	private static Image[] images;

	static Sprite[] icons;

	static String[][] choices;

	static int[] choiceIndices;

	static int[] choiceColors;

	static int[] disabledItems;

	public static void resetReferences() {
		menuMarker = null;
		altMenuMarker = null;
	}

	private static void initLayers() {
		menuMarker = new ButtonSprite(cursorIcon, 32, 0);
		altMenuMarker = new ButtonSprite(cursorIcon, 33, 0);
		altMenuMarker.setFrame(1, false);
	}

	public static void setMenuData(final String[] menuTexts, final String[][] menuChoices, final int[] rightTextIndices, final int[] rightTextColors, final int firstFocus,
			final int[] disabledOptions) {
		labels = menuTexts;
		choices = menuChoices;
		choiceIndices = rightTextIndices;
		choiceColors = rightTextColors;
		selectedItem = firstFocus;
		disabledItems = disabledOptions;
		initLayers();
	}

	public static void clearMenuData() {
		labels = null;
		choices = null;
		choiceIndices = null;
		choiceColors = null;
		disabledItems = null;
	}

	public static int drawMenu(final int firstItem, int firstItemY, final int itemHeight, final int width, boolean animate) {
		return drawMenuItems(labels, choices, choiceIndices, choiceColors, firstItem, firstItemY, itemHeight, width, animate);
	}

	/**
	 * Returns -1 for no action, -4 when a right-hand choice changed, -3 on confirm over an item
	 * with choices, the item index on confirm over a plain item, and -2 for 0x8000.
	 * rightTextIndices is the caller's array and is changed in place.
	 */
	private static int drawMenuItems(final String[] itemTexts, final String[][] rightTexts, final int[] rightTextIndices, final int[] rightTextColors, final int firstItem,
			int firstItemY, final int itemHeight, final int width, boolean animate) {
		redraw |= animate;

		int gulcu = 0;
		int j = 1;
		if ((keyState & 0x404) != 0) {
			gulcu = -1;
		} else if ((keyState & 0x900) != 0) {
			gulcu = 1;
		}
		// Focus also moves when it is -1 or sits on disabledItems[0].
		if (gulcu != 0 || selectedItem == -1 || disabledItems != null && disabledItems[0] == selectedItem) {
			redraw = true;
			if (selectedItem == -1) {
				selectedItem = 0;
			}
			if (gulcu == 0) {
				gulcu = 1;
			}
			// step the selection, skipping disabled items
			while (j != 0) {
				selectedItem += gulcu;
				if (selectedItem == -1) {
					selectedItem = itemTexts.length - 1;
				} else if (selectedItem == itemTexts.length) {
					selectedItem = 0;
				}
				j = 0;
				if (disabledItems != null) {
					for (int k = 0; k < disabledItems.length && (j = disabledItems[k] == selectedItem ? 1 : 0) == 0; k++) {
					}
				}
			}
		}

		int res = -1;
		if ((keyState & 0x3050) != 0 && !hasNoChoices(rightTexts)) {
			rightTextIndices[selectedItem] += (keyState & 0x1010) != 0 ? -1 : 1;
			if (rightTextIndices[selectedItem] < 0) {
				rightTextIndices[selectedItem] = rightTexts[selectedItem].length - 1;
			} else if (rightTextIndices[selectedItem] >= rightTexts[selectedItem].length) {
				rightTextIndices[selectedItem] = 0;
			}
			res = -4;
		} else if ((keyState & 0x14020) != 0) {
			if (hasNoChoices(rightTexts)) {
				res = selectedItem;
			} else {
				res = -3;
			}
		} else if ((keyState & 0x8000) != 0) {
			res = -2;
		}

		int tc = itemTexts.length;
		if (firstItemY == -1) {
			// Centres the list in 116 pixels. Example: 3 items of height 20 gives (116 - 67) / 2 +
			// 9 = 33.
			firstItemY = (116 - (itemHeight * (tc - 1) + 9 * tc) >> 1) + 9;
		}

		for (int i = 0; i < tc; i++) {
			drawListEntry(itemTexts[i], i < rightTexts.length ? rightTexts[i] : null, firstItem, firstItemY, width, rightTextColors[i], rightTextIndices[i], selectedItem == i,
					indexInArray(disabledItems, i) >= 0);
			firstItemY += itemHeight;
		}

		return res;
	}

	private static int indexInArray(final int[] arr, final int value) {
		if (arr == null) {
			return -1;
		}
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == value) {
				return i;
			}
		}
		return -1;
	}

	private static boolean hasNoChoices(final String options[][]) {
		if (selectedItem < options.length) {
			if (options[selectedItem] == null) {
				return true;
			}
			if (options[selectedItem].length == 0) {
				return true;
			}
			return false;
		}
		return true;
	}

	private static void fillRectAlpha(final int x, final int y, final int width, final int height, final int r, final int g, final int b, final int alpha) {
		// alpha is a percent: 50 gives 127. Each call allocates width*height ints.
		final int alpha_ = 255 * alpha / 100;
		final int[] rgb = new int[width * height];
		for (int i = 0, n = rgb.length; i < n; i++) {
			rgb[i] = (alpha_ << 24) + (r << 16) + (g << 8) + b;
		}
		graphics.drawRGB(rgb, 0, width, x, y, width, height, true);
	}

	private static void fillRectRgb(final int x, final int y, final int width, final int height, final int rgb, final int alpha) {
		fillRectAlpha(x, y, width, height, rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, alpha);
	}
}
