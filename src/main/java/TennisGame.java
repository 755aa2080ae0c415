import com.hellomoto.fullscreen.FullCn;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class TennisGame extends FullCn implements Runnable,
		PlayerListener {

	public static final String[] MIME_TYPES = { "", "audio/x-wav",
			"audio/midi", "audio/amr" };

	static String[] itemNames = null;

	static int[] courtXs;

	static int[] courtYs;

	static int[] ballSpeeds;

	static int[] scores;

	static String[] playerNames = null;

	static String[] hints = null;

	static String[] captions;

	static String[] titles;

	static int[] angles;

	static int[][] itemStats;

	static int[][] levelBounds;

	static int[][] shotsC;

	static int[][] matchPairs;

	static int[] boxWidth;

	static String[] menuItems = null;

	static int[][] levels;

	static int[] sortOrder;

	public static int selectedIndex = 0;

	public static int scrollOffset = 0;

	public static int currentMode;

	public static boolean soundEnabled;

	static int[] rankings;

	private static Sprite[] sprites = new Sprite[6];

	public static int[][] bracketLayout;

	public static byte[] slotStates = new byte[6];

	private static int[] slotOrder = { 2, 0, 1, 5, 4, 3 };

	public static boolean vibrationEnabled;

	public static boolean paused = false;

	private static byte[][] imageData;

	private static Image backgroundImage;

	private static Sprite fontSprite;

	private static ButtonSprite gameLayerA;

	private static ButtonSprite gameLayerB;

	static String[] messages;

	public static int[][] matchGrid;

	public static int gamesWon = 0;

	public static int setsWon = 0;

	public static int pointsWon = 0;

	public static String playerName = null;

	private static int frameCounter;

	private static int fillRate = 4;

	static int limitCount = 10;

	static int columnCount = 2;

	static String[] optionLabels;

	static int textWidth;

	static int areaWidth;

	static int areaHeight;

	static String version = "1.0.2";

	private static int[] cursorXY = new int[2];

	private static boolean loaded;

	private static boolean loading;

	private static int loadStep;

	private static byte[][] extraData;

	private static ButtonSprite menuLayer;

	private static ButtonSprite cursor;

	public static int screenWidth;

	public static int screenHeight;

	private static boolean keyLocked;

	private static boolean redrawNeeded;

	private static int fadeLevel = 0;

	static boolean dirty = false;

	private static int hitTimer = 0;

	static int moveStep;

	static int lastStep;

	static int[] values;

	static byte[][] rawData;

	static InputStream dataStream;

	private static byte[][] resourceChunks = new byte[5][];

	private static short[][] pathIndex = new short[5][];

	static String[][] stringTables = new String[5][];

	/**
	 * Seeded from the clock, so random sequences differ between runs.
	 */
	private static final Random random = new Random(System.currentTimeMillis());

	private static final String[] soundNames = new String[8];

	private static final Sprite[] cachedSprites = new Sprite[8];

	private static final int[][] spriteParams = new int[8][5];

	private static Object[] cache = new Object[12];

	private static byte[] poolState = new byte[12];

	static Graphics graphics;

	private static int currentMusic = -1;

	private static int animTimer;

	private static int animStep;

	private static int animPhase;

	private static int ballX;

	private static int ballY;

	private static Player[] players;

	static int pageIndex;

	public static final int[] keyMap;

	public static final int[] keyStates;

	public static final int[] keyHeld;

	public static final int[] keyTimes;

	public static byte[] packedData;

	public static byte[] packedCodes;

	public static boolean running;

	private static boolean suspended;

	private static Thread gameThread;

	public static int frameDelay;

	static int tickCount;

	private static int bounceTimer;

	private static Image logoImage;

	public static Sprite smallFont;

	public static Sprite largeFont;

	public static Sprite titleFont;

	public static Sprite menuFont;

	public static Sprite hudFont;

	public static Sprite scoreFont;

	public static Sprite numberFont;

	public static Sprite iconSprite;

	public static Sprite arrowSprite;

	public static Sprite ballSprite;

	private static Sprite racketSprite;

	private static Sprite shadowSprite;

	public static Sprite playerSprite;

	static Sprite hitTextSprite;

	static int layoutX;

	static int layoutY;

	static int layoutWidth;

	static int layoutHeight;

	static int layoutStep;

	static int layoutMargin;

	static int mapHeight;

	public static int keys;

	public static long lastTime;

	private static int waitTicks;

	public static GameScreen scene;

	public static int[] statCounts;

	private static String[][] tipTexts;

	public static int[] optionValues;

	private static String[][] helpPages;

	static AboutMenu aboutMenu;

	public static int gameState;

	public static int nextState;

	private static int[] courtLimits;

	private static String[] labels;

	public static String statusText;

	private static int menuIndex;

	private static int menuCount;

	private static int menuTop;

	private static int[] speedDeltasX;

	private static int[] speedDeltasY;

	private static boolean retryRequested;

	private static ButtonSprite popupLayer;

	private static ButtonSprite dialogLayer;

	private static int fadeStep;

	private static Image[] backgrounds;

	public static int originX;

	public static int originY;

	public static int extentX;

	public static int extentY;

	public static int offsetX;

	public static int offsetY;

	public static int anchorX;

	public static int anchorY;

	public static int pivotX;

	public static int pivotY;

	static Sprite[] icons;

	private static int iconCount;

	public static int roundIndex;

	public static int[] playerIds;

	public static byte[] colorData;

	public static byte[][] pairFlags;

	public static byte[][] bracketResults;

	public static int viewX;

	public static int viewY;

	public static int viewWidth;

	public static int viewHeight;

	static int comboCount;

	static int[][] baseTable;

	public static int[] setScores;

	public static boolean demoMode;

	public static boolean ballInPlay;

	public static boolean showHints;

	public static boolean imageLoaded;

	static int screenState;

	private static int lastKey;

	private static int keysPressed;

	private static boolean barFull;

	static boolean exitRequested;

	static String defaultName;

	static byte nameLength;

	static byte letterOffset;

	private static int[][] charGrid;

	private static int gridX;

	private static int gridY;

	static byte letterRow;

	static byte letterColumn;

	static byte letterCount;

	static int cursorBlink;

	static short checksum;

	static boolean barVisible;

	private static byte pendingSound;

	private static byte playingSound;

	private static byte volume;

	private static int soundDelay;

	public static int[] statValues;

	private static int[] statMins;

	private static int[] statMaxes;

	private static int[] iconIndex;

	private static int[][] cellTypes;

	private static int[][] colPalette;

	private static int[][] gridPalette;

	public static int[] costs;

	public static int[] costSteps;

	static final byte[] slotFlags;

	static String[] resultTexts;

	static String[][] pageTexts;

	static int[] rowValues;

	static int[] columnValues;

	static int[] cellValues;

	static {
		new StringBuffer();
		keyMap = new int[32];
		keyStates = new int[8];
		keyHeld = new int[8];
		keyTimes = new int[8];
		suspended = false;
		statCounts = new int[5];
		optionValues = new int[] { 0, 1, 0, 0, 0 };
		gameState = 0;
		speedDeltasX = new int[4];
		speedDeltasY = new int[4];
		backgrounds = new Image[3];
		playerIds = new int[8];
		colorData = new byte[11];
		pairFlags = new byte[8][2];
		// Row lengths halve: 8, 4, 2.
		bracketResults = new byte[][] { new byte[8], new byte[4], new byte[2] };
		setScores = new int[4];
		imageLoaded = false;
		defaultName = "";
		pendingSound = -1;
		playingSound = -1;
		volume = 100;
		soundDelay = 0;
		statValues = new int[5];
		statMins = new int[5];
		statMaxes = new int[5];
		slotFlags = new byte[6];
	}

	/**
	 * An exception anywhere in this block skips the remaining steps, including record store setup.
	 * The game thread is already running before the store is prepared.
	 */
	public TennisGame() {
		initGlobals();
		running = true;
		mapHeight = 1;
		try {
			setFullScreenMode(true);
			gameThread = new Thread(this);
			gameThread.start();
			initRecordStore();
			return;
		} catch (Exception exception) {
			return;
		}
	}

	public static final Image createRgbImage(int[] rgb, int width, int height,
			boolean processAlpha) {
		// retries after freeing memory until the image can be created
		while (true) {
			try {
				return Image.createRGBImage(rgb, width, height, processAlpha);
			} catch (Error error) {
				Sprite.freeMemory(-1);
				settleMemory();
			}
		}
	}

	public static final Image createImage(int width, int height) {
		while (true) {
			try {
				return Image.createImage(width, height);
			} catch (Error error) {
				Sprite.freeMemory(-1);
				settleMemory();
			}
		}
	}

	// Index entries are 8 bytes: a type byte followed by a key whose low bytes
	// hold the position inside each nesting level. Returns the number of
	// sub-entries of the run that shares the key above the given depth.
	private static final int readRunLength(int index, int depth) {
		int lastValue = 0;
		int shifted = readInt(packedCodes, 1 + index) >>> (depth << 3);
		int prefix = shifted << (depth << 3);
		int entry = 0;
		byte type = packedCodes[index];
		// The scan stops at the first entry whose type byte or key prefix differs. The result is
		// therefore the last sub-index seen plus one, not the number of entries scanned.
		do {
			if (index < packedCodes.length && type == packedCodes[index + (entry << 3)]) {
				int value = readInt(packedCodes, 1 + index + (entry << 3));
				int valueShifted = value >>> (depth << 3);
				int valuePrefix = valueShifted << (depth << 3);
				if (valuePrefix == prefix)
					lastValue = value >>> (-1 + depth << 3) & 0xff;
				else
					break;
			} else
				break;
			entry++;
		} while (true);
		return lastValue + 1;
	}

	// Counts the index entries that share the key above the given depth.
	private static final int countRunEntries(int index, int depth) {
		int shifted = readInt(packedCodes, 1 + index) >>> (depth << 3);
		int prefix = shifted << (depth << 3);
		int entry = 0;
		byte type = packedCodes[index];
		while (true) {
			if (index < packedCodes.length && type == packedCodes[index + (entry << 3)]) {
				int value = readInt(packedCodes, 1 + index + (entry << 3));
				int valueShifted = value >>> (depth << 3);
				int valuePrefix = valueShifted << (depth << 3);
				if (valuePrefix == prefix) {
					entry++;
					continue;
				}
			}
			break;
		}
		return entry;
	}

	/**
	 * The entry holds a length byte at offset 5 and a short offset into packedData at offset 6.
	 * The element width is taken from packedCodes[section], not from the entry itself.
	 */
	private static int[] readIntArray(int itemIndex, int section) {
		int[] destination = new int[packedCodes[1 + itemIndex + 4]];
		int position = readShort(packedCodes, 1 + itemIndex + 4 + 1);
		// An unknown width code leaves the element at zero instead of failing.
		for (int i = 0; i < destination.length; i++) {
			// element width: 0 = byte, 1 = short, 2 = int
			switch (packedCodes[section]) {
			case 0:
				destination[i] = packedData[position + i];
				break;
			case 1:
				destination[i] = readShort(packedData, position + i * 2);
				break;
			case 2:
				destination[i] = readInt(packedData, position + i * 4);
				break;
			default:
				break;
			}
		}
		return destination;
	}

	/**
	 * Each row is its own 8-byte index entry, taken in order. The row count comes from the low key
	 * byte of the run.
	 */
	private static int[][] readIntMatrix(int index, int section) {
		int[][] matrix = new int[readRunLength(index, 1)][];
		for (int row = 0; row < matrix.length; row++)
			matrix[row] = readIntArray(index + 8 * row, section);
		return matrix;
	}

	private static int[][][] readIntCube(int index, int section) {
		int[][][] cube = new int[readRunLength(index, 2)][][];
		int offset = 0;
		// A layer can span several row entries, so the offset moves by the counted entries and not
		// by one.
		for (int layer = 0; layer < cube.length; layer++) {
			cube[layer] = readIntMatrix(index + 8 * offset, section);
			offset += countRunEntries(index + 8 * offset, 1);
		}
		return cube;
	}

	private static int[][][][] readIntTensor(int index, int section) {
		int[][][][] tensor = new int[readRunLength(index, 3)][][][];
		int offset = 0;
		for (int block = 0; block < tensor.length; block++) {
			tensor[block] = readIntCube(index + 8 * offset, section);
			offset += countRunEntries(index + 8 * offset, 2);
		}
		return tensor;
	}

	/**
	 * packedData and packedCodes must both be loaded before any read below. They are dropped at
	 * the end, so the read helpers work only during this call.
	 */
	private static void loadTables() {
		packedData = readEntry(2, null);
		packedCodes = readEntry(3, null);
		baseTable = readIntMatrix(3, 0);
		// Each width code sits three bytes before its entry. The table at entry 3 reads its code
		// from offset 0, which follows the same pattern.
		ballSpeeds = readIntArray(118, 115);
		scores = readIntArray(129, 126);
		courtYs = readIntArray(140, 137);
		charGrid = readIntMatrix(151, 148);
		courtXs = readIntArray(194, 191);
		angles = readIntArray(205, 202);
		itemStats = readIntMatrix(216, 213);
		levelBounds = readIntMatrix(307, 304);
		shotsC = readIntMatrix(390, 387);
		matchPairs = readIntMatrix(417, 414);
		boxWidth = readIntArray(444, 441);
		levels = readIntMatrix(455, 452);
		bracketLayout = readIntMatrix(482, 479);
		iconIndex = readIntArray(533, 530);
		cellTypes = readIntMatrix(544, 541);
		readIntMatrix(1382, 1379);
		readIntMatrix(1425, 1422);
		colPalette = readIntMatrix(1468, 1465);
		gridPalette = readIntMatrix(1495, 1492);
		costs = readIntArray(1602, 1599);
		costSteps = readIntArray(1613, 1610);
		Entity.table1624 = readIntArray(1624, 1621);
		Entity.table1635 = readIntArray(1635, 1632);
		Entity.table1646 = readIntArray(1646, 1643);
		Entity.table1657 = readIntArray(1657, 1654);
		Entity.table1668 = readIntArray(1668, 1665);
		Entity.table1679 = readIntArray(1679, 1676);
		Entity.table1690 = readIntArray(1690, 1687);
		Entity.table1701 = readIntArray(1701, 1698);
		Entity.table1712 = readIntArray(1712, 1709);
		Entity.table1723 = readIntArray(1723, 1720);
		Entity.table1734 = readIntArray(1734, 1731);
		Entity.table1745 = readIntArray(1745, 1742);
		Entity.table1756 = readIntArray(1756, 1753);
		Entity.table1767 = readIntArray(1767, 1764);
		Entity.table1778 = readIntArray(1778, 1775);
		Entity.table1789 = readIntArray(1789, 1786);
		Entity.table1800 = readIntArray(1800, 1797);
		readIntArray(1811, 1808);
		Entity.table1822 = readIntArray(1822, 1819);
		Entity.table1833 = readIntArray(1833, 1830);
		Entity.table1844 = readIntArray(1844, 1841);
		Entity.grid1855 = readIntMatrix(1855, 1852);
		Entity.table1898 = readIntArray(1898, 1895);
		Entity.table1909 = readIntArray(1909, 1906);
		Entity.table1920 = readIntArray(1920, 1917);
		Entity.table1931 = readIntArray(1931, 1928);
		Entity.table1942 = readIntArray(1942, 1939);
		Entity.grid1953 = readIntMatrix(1953, 1950);
		Entity.grid2036 = readIntMatrix(2036, 2033);
		Entity.grid2119 = readIntMatrix(2119, 2116);
		Entity.table2154 = readIntArray(2154, 2151);
		Entity.tensor2165 = readIntTensor(2165, 2162);
		Entity.grid2648 = readIntMatrix(2648, 2645);
		Entity.grid2683 = readIntMatrix(2683, 2680);
		Entity.grid2710 = readIntMatrix(2710, 2707);
		Entity.cube2781 = readIntCube(2781, 2778);
		GameScreen.grid2912 = readIntMatrix(2912, 2909);
		GameScreen.table2977 = readIntArray(2977, 2974);
		packedData = null;
		packedCodes = null;
	}

	/**
	 * sortOrder ends up as a permutation of 0 to 10 that lists the 11 item names in ascending
	 * order. Entry 0 of sortOrder is the original index of the smallest name.
	 */
	private static void sortNames() {
		sortOrder = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		itemNames = getStrings(1, 33, 43);
		playerNames = getStrings(1, 44, 54);
		hints = getStrings(1, 55, 65);
		menuItems = getStrings(1, 66, 70);
		// This must happen before the loop, although the loop sorts only item names.
		if (exitRequested)
			hints[10] = getString(1, 97 + letterOffset);
		// insertion sort of the names; only the resulting order is kept
		for (int i = 0; i <= 10; i++) {
			for (int j = i; j > 0
					&& itemNames[j - 1].compareTo(itemNames[j]) > 0; j--) {
				// sortOrder and itemNames are swapped together so each index stays paired with its
				// name.
				swapInts(sortOrder, j, j - 1);
				swapObjects(itemNames, j, j - 1);
			}
		}
		// The list is reloaded so itemNames is back in its original order. Only sortOrder keeps
		// the sort.
		itemNames = getStrings(1, 33, 43);
	}

	/**
	 * Bit 4 of anchor draws the text left-aligned with a 1-pixel inset. Bit 1 centres it
	 * horizontally. With neither bit set, only the background is filled. The vertical position is
	 * (height - 1) / 2, so a height of 11 puts the text 5 pixels down.
	 */
	private static void drawLabel(String text, int x, int y, int width,
			int height, int color, Sprite font, int fontColor, int anchor) {
		fillRect(color, x, y, width, height);
		if (font != null && text != null && text.length() != 0) {
			font.selectPalette(fontColor);
			if ((anchor & 4) != 0)
				font.drawString(graphics, text, x + 1, y + (height - 1) / 2,
						anchor);
			else if ((anchor & 1) != 0)
				font.drawString(graphics, text, x + width / 2, y + (height - 1)
						/ 2, anchor);
		}
	}

	static void fillRect(int color, int x, int y, int width, int height) {
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}

	private static void drawButton(int bodyColor, int frameColor, String title,
			int x, int y, int width, int height, int titleHeight, Sprite font,
			int fontColor, int anchor, boolean selected) {
		// The border extends 1 pixel past the box on every side, so the box is 2 pixels wider and
		// taller in total. A selected button draws it in a fixed highlight colour instead of
		// frameColor.
		int borderColor = selected ? 16773120 : frameColor;
		fillRect(borderColor, -1 + x, -1 + y, 2 + width, 2 + height);
		// With titleHeight zero, only the border rectangle is filled.
		if (titleHeight != 0) {
			drawLabel(title, x, y, width, titleHeight, frameColor, font, fontColor,
					anchor);
			fillRect(bodyColor, x, y + titleHeight, width, height - titleHeight);
		}
	}

	/**
	 * Keeps the store at exactly 12 records. Any other non-zero count wipes all saved data.
	 * Recreating the store makes the fresh records take ids 1 to 12, which hasRecord and
	 * saveRecord index directly.
	 */
	private static void initRecordStore() {
		try {
			RecordStore recordstore = RecordStore.openRecordStore(
					"_tennis", true);
			int numRecords = recordstore.getNumRecords();
			if (numRecords != 12) {
				if (numRecords != 0) {
					// an open store cannot be deleted
					recordstore.closeRecordStore();
					RecordStore.deleteRecordStore("_tennis");
					recordstore = RecordStore.openRecordStore("_tennis", true);
				}
				for (int i = 0; i < 12; i++)
					recordstore.addRecord(new byte[0], 0, 0);
			}
			recordstore.closeRecordStore();
			return;
		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * A zero-length record counts as absent, and so does any exception, including a missing store.
	 * This call creates the store when it does not exist.
	 */
	static boolean hasRecord(int recordId) {
		boolean present = true;
		try {
			RecordStore recordstore = RecordStore.openRecordStore(
					"_tennis", true);
			if (recordstore.getRecordSize(recordId) == 0
					|| recordstore.getRecord(recordId) == null)
				present = false;
			recordstore.closeRecordStore();
		} catch (Exception exception) {
			present = false;
		}
		return present;
	}

	/**
	 * Ids 2, 3 and 5 reset in-memory state first. The record is then emptied to zero length, so
	 * hasRecord reports it absent afterwards. Opening without create means a missing store is
	 * skipped silently.
	 */
	private static void saveRecord(int recordId) {
		switch (recordId) {
		case 2:
			resetState();
			break;
		case 3:
		case 5:
			resetBracket();
			break;
		default:
			break;
		}
		try {
			RecordStore recordstore = RecordStore.openRecordStore(
					"_tennis", false);
			recordstore.setRecord(recordId, new byte[0], 0, 0);
			recordstore.closeRecordStore();
			return;
		} catch (Exception exception) {
			return;
		}
	}
}
