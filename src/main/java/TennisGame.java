/*
 * Runs the whole game from one full-screen canvas. A worker thread repaints about every 83 ms, and
 * paint dispatches on screenState to the splash, the menus, team selection, the cup bracket, the
 * career calendar, the credits and the promotion catalog; matches and drills are handed to
 * GameScreen and GameLevelScreen. Almost all state is static and shared, and screens switch by
 * setting screenState and redraw. Key events become bit masks in keyState, which releaseKeys
 * clears after each frame. Assets come from packed archives through loadResources and readEntry,
 * numeric tables from loadTables, and progress from twelve records of the "_tennis" store through
 * accessRecord.
 */
import com.hellomoto.fullscreen.FullCn;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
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
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class TennisGame extends FullCn implements Runnable,
		PlayerListener {

	/**
	 * Indexed by the type getMediaType returns. Type 0 has no MIME string and createPlayers skips
	 * it; types 1 to 3 pass the matching string to Manager.createPlayer.
	 */
	public static final String[] MIME_TYPES = { "", "audio/x-wav",
			"audio/midi", "audio/amr" };

	/**
	 * Eleven names from table 1, entries 33 to 43. sortNames reloads them so they stay in table
	 * order, and country and the values in countryOrder index them.
	 */
	static String[] countryCodes = null;

	/**
	 * One value per player; drawSlotDetails and the creation screen draw arrowSprite frame 11 plus
	 * this value beside the player.
	 */
	static int[] playerCountries;

	static int[] playerLeftHanded;

	/**
	 * Shown by drawSlotDetails followed by table 0 string 27; playerWeights below is shown with
	 * string 28.
	 */
	static int[] playerHeights;

	static int[] playerWeights;

	/**
	 * Entries 44 to 54 of table 1, eleven names. accessRecord overwrites index 10 with the career
	 * player's name on every read or write of record 2.
	 */
	static String[] playerNames = null;

	/**
	 * Per-player note line, table 1 entries 55 to 65. In the career, index 10 becomes the play
	 * style text, string 97 + playStyle.
	 */
	static String[] playerNotes = null;

	/**
	 * Name fragments from table 0 (entries 38 to 52 here, 53 to 67 in nameSecondParts). slotName
	 * joins one of each for a generated opponent, and slotNameParts stores the chosen pair per
	 * bracket slot.
	 */
	static String[] nameFirstParts;

	static String[] nameSecondParts;

	/**
	 * Number of star icons drawSlotDetails draws under a player's details.
	 */
	static int[] playerStars;

	/**
	 * Five skill values per player on the 0 to 6 scale the drawPanel bars use; teamStrength sums
	 * them with cupSkillBonus to weight the random cup results.
	 */
	static int[][] playerSkills;

	/**
	 * Per-player additions to playerSkills, read only by teamStrength.
	 */
	static int[][] cupSkillBonus;

	static int[][] shotParams;

	static int[][] matchPairs;

	static int[] newPlayerCountries;

	/**
	 * Five skill names, table 1 entries 66 to 70. Their count sets the heights of the stat boxes
	 * in drawStatGains and on the creation screen.
	 */
	static String[] skillNames = null;

	/**
	 * One row of five stat levels per play style; confirming the player creation copies the chosen
	 * row into statLevels.
	 */
	static int[][] styleSkillLevels;

	/**
	 * Permutation built by sortNames. The creation screen steps newPlayerChoices row 0 through it,
	 * so the countries appear in name order while country still stores the table index.
	 */
	static int[] countryOrder;

	/**
	 * Half-height of the banner opened so far; drawBanner grows it by height / 8 per call.
	 */
	public static int bannerOpen = 0;

	/**
	 * x where the banner's middle line starts. Once the banner is open it moves 42 pixels right
	 * per call, and reaching 128 ends the banner.
	 */
	public static int bannerSweep = 0;

	/**
	 * Calls made since the last reset; the two side lines grow by 36 pixels per step.
	 */
	public static int bannerStep;

	/**
	 * While set, an opening drawBanner call draws nothing and returns false.
	 */
	public static boolean bannerDone;

	/**
	 * Maps drill-type menu rows to GameLevelScreen level types; openDrillTypeMenu fills it as the
	 * identity 0 to 4.
	 */
	static int[] menuMapping;

	/**
	 * Six sprites read from archive "/s1" entries 0 to 5 the first time buildPalette needs them,
	 * then kept. Only their palettes are used.
	 */
	private static Sprite[] paletteSprites = new Sprite[6];

	/**
	 * For each look option, the list of swatch colours shown beside its row. The row length is the
	 * number of choices colorSettings may cycle through.
	 */
	public static int[][] lookSwatches;

	/**
	 * One byte per option, each an index into the matching lookSwatches row.
	 */
	public static byte[] colorSettings = new byte[6];

	/**
	 * Maps the six rows of the look panel to colorSettings and lookSwatches indices, so row 0
	 * edits option 2 and row 3 edits option 5.
	 */
	private static int[] optionOrder = { 2, 0, 1, 5, 4, 3 };

	/**
	 * Saved as one byte in record 12. While it is false, the catalog row of the main menu shows a
	 * moving badge.
	 */
	public static boolean catalogSeen;

	/**
	 * Set during loading step 21 when any promotion property is active. It adds the catalog row to
	 * the main menu and keeps promoSprite loaded.
	 */
	public static boolean hasPromotions = false;

	/**
	 * Encoded images for promotion entries 0 to 2, read from "/ads" entries 1 to 3 and decoded
	 * only when their page is shown.
	 */
	private static byte[][] promoImageData;

	/**
	 * Decoded image of the current single-entry page. It is set to null on every page change so
	 * that the next page decodes its own image.
	 */
	private static Image pageImage;

	private static Sprite promoSprite;

	/**
	 * Arrow animations drawn at the left and right screen edges of every catalog page.
	 */
	private static Animation promoLeftArrow;

	private static Animation promoRightArrow;

	/**
	 * Thirteen application property values, trimmed and lower-cased, whose names are table 4
	 * strings 3 to 15; an entry is null when its property is absent.
	 */
	static String[] promoProperties;

	/**
	 * Catalog pages, each an array of promoProperties indices. Properties 0 to 2 and 11 to 12 get
	 * one page each, while the active ones among 3 to 6 and among 7 to 10 share one page per
	 * range.
	 */
	public static int[][] promoGroups;

	/**
	 * Current page in promoGroups; left and right wrap it over promoGroupCount pages.
	 */
	public static int promoGroupIndex = 0;

	/**
	 * Selected entry within the current page; up and down clamp it to the page's length.
	 */
	public static int promoEntryIndex = 0;

	public static int promoGroupCount = 0;

	/**
	 * Set from a catalog entry. run stops the sound, waits 200 ms, clears this field and hands the
	 * value to platformRequest on the worker thread.
	 */
	public static String pendingUrl = null;

	/**
	 * Current tips page. updateTipsPage wraps it within tipCount and shows table 0 string 34 +
	 * tipIndex.
	 */
	private static int tipIndex;

	private static int tipCount = 4;

	/**
	 * Number of credit lines drawn each frame.
	 */
	public static final int SCROLL_LINES = 20;

	/**
	 * Pixel distance between credit lines; updateCredits raises it to at least the small font's
	 * line height plus 5.
	 */
	static int lineHeight = 10;

	/**
	 * Credits scroll speed in pixels per frame; setScrollSpeed can also set it.
	 */
	static int creditsSpeed = 2;

	/**
	 * Credit text (table 1 string 167, upper-cased) split at newlines. It is kept between runs
	 * once built.
	 */
	static String[] creditLines;

	/**
	 * Pixels the credits have scrolled. Setup starts it at -96, so the first line enters at the
	 * bottom of the 96-pixel window.
	 */
	static int creditsOffset;

	/**
	 * 0 makes the next updateCredits call set the scroll up again; otherwise it counts frames.
	 */
	static int creditsFrame;

	/**
	 * Index of the first credit line drawn this frame.
	 */
	static int firstCreditLine;

	/**
	 * Appended, upper-cased, to the third credit line.
	 */
	static String version = "1.0.2";

	/**
	 * x and y of the marker that drawBracketColumn finds on the line leading into the player's
	 * current match; x 0 means none was found this frame.
	 */
	static int[] markerPos = new int[2];

	/**
	 * Set when the player confirms the next bracket match. While it is set, drawBracketColumn
	 * grows the highlighted path by barProgress.
	 */
	private static boolean confirmed;

	/**
	 * Set by drawBracketColumn once the animated path reaches the join; drawBracketScreen then
	 * starts the match and clears both flags.
	 */
	private static boolean startPending;

	/**
	 * Length in pixels of the animated path. Each drawBracketColumn call adds one, and confirming
	 * on the bracket screen resets it to 0.
	 */
	private static int barProgress;

	/**
	 * Pairs of current value and choice count per creation row: row 0 is the country, counted over
	 * countryCodes, and row 1 the play style with 3 choices. It is null until openPlayerCreation
	 * builds it, and resetCareer drops it.
	 */
	private static byte[][] newPlayerChoices;

	/**
	 * Preview animation of the player, and in the four-pick selection the third portrait panel;
	 * secondPreviewAnimation is the fourth.
	 */
	private static Animation previewAnimation;

	private static Animation secondPreviewAnimation;

	/**
	 * Top-left corner of the look panel. updatePlayerCreation sets it to 58, 11 before drawPanel
	 * and drawOptionRow use it.
	 */
	public static int lookPanelX;

	public static int lookPanelY;

	/**
	 * Becomes true once the creation cursor has reached the play style row (cursor 7); until then
	 * the start key does nothing.
	 */
	private static boolean styleVisited;

	/**
	 * True while the creation screen shows its warning; a second start press then commits the
	 * player.
	 */
	private static boolean confirming;

	/**
	 * Highlighted row of the two-choice overlay on the calendar.
	 */
	private static int listIndex = 0;

	/**
	 * One-frame flag set by any overlay. drawButtons skips the two panel sprites when it is set
	 * and clears it.
	 */
	static boolean overlayShown = false;

	/**
	 * Ranking points won by the last event; drawStatusScreen moves them into rankingPoints.
	 */
	private static int pendingPoints = 0;

	/**
	 * Entries listed in the open archive's header. The last offset marks the end of the data, so
	 * entries 0 to entryCount - 2 hold data.
	 */
	static int entryCount;

	/**
	 * In streaming mode, the first entry the stream has not yet passed; readEntry cannot return
	 * entries before it.
	 */
	static int nextEntry;

	/**
	 * Start offsets read from the archive header, one per header entry.
	 */
	static int[] entryOffsets;

	/**
	 * Bytes of every entry when the archive was preloaded, or null in streaming mode. An entry
	 * becomes null once unloadEntry drops it.
	 */
	static byte[][] entryData;

	/**
	 * Archive stream; it is kept open only in streaming mode.
	 */
	static InputStream resourceStream;

	/**
	 * Raw bytes and end offsets of each of the five text banks. loadStrings sets them only while
	 * it decodes a bank, then clears them.
	 */
	private static byte[][] stringBytes = new byte[5][];

	private static short[][] stringOffsets = new short[5][];

	/**
	 * Decoded strings per bank, read by getString and dropped per bank by unloadStrings.
	 */
	static String[][] stringTables = new String[5][];

	/**
	 * Seeded from the clock, so random draws differ between launches.
	 */
	private static final Random random = new Random(System.currentTimeMillis());

	/**
	 * Eight floating text slots: the text, the font given to queueMessage, and in messageData the
	 * x, y, duration in ticks, start tick and palette.
	 */
	private static final String[] messageTexts = new String[8];

	private static final Sprite[] messageSprites = new Sprite[8];

	private static final int[][] messageData = new int[8][5];

	/**
	 * Twelve-entry object pool. poolState holds -1 for a free entry, 0 for an empty one and 1 for
	 * a locked one.
	 */
	private static Object[] cache = new Object[12];

	private static byte[] poolState = new byte[12];

	/**
	 * Graphics of the current paint call. Every draw helper uses it, so they only work while paint
	 * runs.
	 */
	static Graphics graphics;

	/**
	 * Sound to restart on the next paint after the game was hidden; -1 when there is none.
	 */
	private static int pendingSound = -1;

	/**
	 * Sound most recently started, or -1.
	 */
	private static int currentSound;

	/**
	 * Timed-repeat state: the sound to restart, the plays left, the steps between plays and the
	 * steps counted so far. updateLoopCount advances it once per frame.
	 */
	private static int repeatSound;

	private static int repeatsLeft;

	private static int repeatInterval;

	private static int repeatStep;

	/**
	 * Twenty-four players indexed by sound id, null where getMediaType gave type 0 or creation
	 * failed. The whole array is null between unloadSounds and loadSounds.
	 */
	private static Player[] soundPlayers;

	/**
	 * Launches counted in record 1. While it is 3 or less, the loading screen always opens with
	 * tip 0.
	 */
	static int launchCount;

	/**
	 * Colours for recolouring the player sprite, filled by buildPalette from colorSettings.
	 */
	public static final int[] lookPalette;

	/**
	 * Player id and name parts of the player's slot (and, in savedPartnerSlot, of the partner's in
	 * the four-player layout), carried across the bracket reset in advanceRound.
	 */
	public static final int[] savedSlot;

	public static final int[] savedPartnerSlot;

	public static final int[] keyTimes;

	/**
	 * Raw bytes of the packed tables. loadTables sets both and clears them when done.
	 */
	public static byte[] packedData;

	public static byte[] packedCodes;

	/**
	 * The worker loop in run continues while this is true.
	 */
	public static boolean running;

	/**
	 * Guards paint against running again while an earlier call is still in progress.
	 */
	private static boolean painting;

	private static Thread gameThread;

	/**
	 * Frame counter advanced by paint unless paused; blinking, animation steps and message timing
	 * read it.
	 */
	public static int animTick;

	/**
	 * Step of the current loading sequence. updateHelp also uses it as its page number, and
	 * suspendGame stores animTick in it.
	 */
	static int loadStep;

	/**
	 * State entered when loading ends. It also selects the loader in updateLoading and the media
	 * types in getMediaType.
	 */
	private static int loadingTargetState;

	/**
	 * Splash picture rendered once into an image. Menus draw it at y 9 and copy regions of it back
	 * to erase rows.
	 */
	static Image splashImage;

	/**
	 * Fonts built in loading step 9. titleFont, menuFont and smallFont borrow mainFont's metrics,
	 * and numberFontAlt borrows numberFont's.
	 */
	public static Sprite mainFont;

	public static Sprite menuFont;

	public static Sprite titleFont;

	public static Sprite smallFont;

	public static Sprite numberFont;

	public static Sprite numberFontAlt;

	public static Sprite splashSprite;

	public static Sprite logoSprite;

	public static Sprite iconSprite;

	public static Sprite arrowSprite;

	/**
	 * Player and court sprites with four palettes each; applyTeamColors recolours a palette slot
	 * and useTeamPalette selects one.
	 */
	private static Sprite playerSprite;

	private static Sprite courtSprite;

	/**
	 * Sprite whose palettes supply team colours; applyTeamColors reads palette number team.
	 */
	public static Sprite extraSprite;

	/**
	 * Intro picture shown while the first assets load; it is dropped when the splash ends.
	 */
	static Sprite introSprite;

	/**
	 * Key bits first pressed this frame; releaseKeys clears them after every paint.
	 */
	static int keyState;

	/**
	 * Key bits currently held. A held key does not set keyState again until releaseKeys removes it
	 * after its release.
	 */
	static int heldKeys;

	/**
	 * Key bits released this frame; keysReleased keeps those that were held.
	 */
	static int releasedKeys;

	static int keysReleased;

	/**
	 * The last four raw key codes, the newest in the top byte.
	 */
	static int keyBuffer;

	static int lastEventCode;

	/**
	 * State number that updateScreen dispatches on each frame.
	 */
	static int screenState;

	/**
	 * Main menu choice: the row plus 2, shifted by the catalog row when promotions are on, with
	 * 100 for the catalog itself.
	 */
	public static int gameMode;

	/**
	 * Time in milliseconds used for the splash's minimum display time and for tip changes while
	 * loading.
	 */
	public static long startTime;

	/**
	 * Set to 1 when a finished match meets the test in updateMatch; the next tip change while
	 * loading then shows tip 5.
	 */
	private static int specialTip;

	public static GameScreen match;

	/**
	 * Match setup: [0] is 1 for the four-player layout that isLargeField reports, [1] the skill,
	 * [2] the games choice, [3] the sets choice and [4] the surface, which also indexes
	 * backgrounds.
	 */
	public static int[] matchSettings;

	/**
	 * Choice texts per setup row; rows 2 and 3 are the numbers 2 to 6 and the numbers 1 and 3.
	 */
	private static String[][] settingLabels;

	/**
	 * User options: [0] is 0 when sound is on, which startPlayer requires, and [1] to [3] seed
	 * matchSettings [2], [3] and [1]. All five go to record 1, but [0] is not read back.
	 */
	public static int[] options;

	/**
	 * Choice texts for the settings menu rows; rows 1 to 3 share arrays with settingLabels.
	 */
	private static String[][] optionLabels;

	/**
	 * Drill screen, created on the first visit to state 35 and reused afterwards.
	 */
	static GameLevelScreen levelScreen;

	/**
	 * First visible row of a scrolling list.
	 */
	public static int scrollTop;

	/**
	 * Highlighted row of the current list or menu; -1 makes the next update pick the first allowed
	 * row.
	 */
	public static int cursor;

	/**
	 * Row indices the list cursor skips; it may hold -1 entries, which match no row.
	 */
	private static int[] blockedSlots;

	private static String[] listItems;

	public static String menuTitle;

	/**
	 * Key bits that move the list cursor back and forward, set by setMenuItems.
	 */
	private static int backKeyMask;

	private static int forwardKeyMask;

	/**
	 * Depth of the saved cursor stack. updateCustomBracket also reads savedCursors[menuDepth - 1]
	 * as the team chosen before the slot list opened.
	 */
	private static int menuDepth;

	private static int[] savedCursors;

	private static int[] savedScrolls;

	/**
	 * True while the exit confirmation replaces the main menu.
	 */
	private static boolean exitPromptShown;

	/**
	 * Two animations reused by many screens: list scroll arrows, option arrows, selection
	 * portraits and calendar panels. Each screen rebuilds what it needs.
	 */
	private static Animation cursorSprite;

	private static Animation bottomButton;

	/**
	 * First team chosen on the selection reel, or -1.
	 */
	private static int firstPick;

	/**
	 * Three court images indexed by matchSettings[4], decoded from "/d2" entries 15 to 17.
	 */
	private static Image[] backgrounds;

	/**
	 * Team ids for the next match. The FirstPart and LastPart fields hold slotNameParts values,
	 * where -1 means the team's own name.
	 */
	public static int playerTeam;

	public static int opponentTeam;

	public static int opponentFirstPart;

	public static int opponentLastPart;

	public static int partnerTeam;

	public static int partnerFirstPart;

	public static int partnerLastPart;

	public static int opponentPartnerTeam;

	public static int opponentPartnerFirstPart;

	public static int opponentPartnerLastPart;

	/**
	 * Five stage logos from archive "/st"; stageTable columns 5 and 6 pick the sprite and its
	 * palette.
	 */
	static Sprite[] stageSprites;

	/**
	 * Result of the player's last bracket match: 1 won, -1 lost, 0 none yet.
	 */
	private static int lastResult;

	/**
	 * Bracket slot holding the player, -1 until assignSlots or the custom bracket sets it.
	 */
	public static int playerSlot;

	/**
	 * Team id in each of the eight first-column slots, -1 while empty.
	 */
	public static int[] playerIds;

	/**
	 * One flag per team id 0 to 10, set once that team holds a slot.
	 */
	public static byte[] teamTaken;

	/**
	 * Per slot, the name part indices into nameFirstParts and nameSecondParts, or -1 for the
	 * team's own name.
	 */
	public static byte[][] slotNameParts;

	/**
	 * Scores per bracket column, with 8, 4 and 2 entries. In each pair the higher value wins, and
	 * decideOtherPairs writes 2 for a random winner.
	 */
	public static byte[][] bracket;

	/**
	 * Bracket groups started after the first one; a higher value lowers the chance of generated
	 * opponents in assignSlots.
	 */
	public static int roundCount;

	/**
	 * Matches the player has won in this event; totalMatches is the event's match count and
	 * bracketDepth the number of rounds in a full group.
	 */
	public static int matchIndex;

	public static int totalMatches;

	public static int bracketDepth;

	/**
	 * Row of stageTable for the current event or cup.
	 */
	static int stageIndex;

	// An event a row: surface, games choice, sets choice, matches in singles and in doubles, logo
	// sprite and logo palette.
	static int[][] stageTable;

	/**
	 * Teams chosen in the four-pick selection, in the order player, partner, opponent and
	 * opponent's partner; -1 while not yet picked.
	 */
	public static int[] pickedTeams;

	/**
	 * Tells the current screen to repaint everything; screens clear it after drawing.
	 */
	public static boolean redraw;

	/**
	 * While set, animTick stops and transitions are skipped.
	 */
	public static boolean paused;

	/**
	 * Whether the last consumeDelay call cancelled a running delay.
	 */
	public static boolean delaySkipped;

	/**
	 * Set between hideNotify and showNotify; run only yields while it is set.
	 */
	public static boolean suspended;

	/**
	 * animTick value at which a running delay ends; 0 when none runs.
	 */
	static int delayUntil;

	/**
	 * Step, length and direction of the bar transition drawn by drawTransition; length 0 means
	 * idle.
	 */
	private static int transitionStep;

	private static int transitionLength;

	private static boolean transitionOpening;

	/**
	 * Set on the career's screens; it decides which records are saved and how several menus
	 * behave.
	 */
	static boolean careerMode;

	/**
	 * Career player name, up to six characters typed on the name grid.
	 */
	static String playerName;

	/**
	 * Index into countryCodes chosen at player creation.
	 */
	static byte country;

	static byte playStyle;

	/**
	 * Character codes of the name entry grid; cells with code 32 are skipped and 'b' deletes the
	 * last character.
	 */
	private static int[][] letterGrid;

	private static int cursorRow;

	private static int cursorCol;

	/**
	 * Career week 0 to 51, the row of cellTypes in use.
	 */
	static byte careerWeek;

	/**
	 * Column chosen within the current week.
	 */
	static byte weekColumn;

	/**
	 * First week row shown by the three-row calendar.
	 */
	static byte calendarTop;

	/**
	 * Career difficulty 0 to 2; it picks the drill level and raises the match skill in
	 * applyEventSettings.
	 */
	static int difficulty;

	/**
	 * Sum of GameScreen.score over the event's matches; at the end of an event it is passed to
	 * reduceHealth.
	 */
	static short totalScore;

	/**
	 * Set by applyEventSettings when the raised skill went past 2 on the event's last match.
	 */
	static boolean bonusFlag;

	// pending flash message / confirmation state
	private static byte promptState;

	// state of the choice overlay on the map screen
	private static byte overlayState;

	/**
	 * Career health 0 to 100. scaleByHealth scales the player's values by it, and the status panel
	 * shows it as a bar.
	 */
	private static byte health;

	/**
	 * Career ranking points; pointsToRank turns them into a rank where smaller is better.
	 */
	private static int rankingPoints;

	/**
	 * Level 0 to 5 of each of the five stats.
	 */
	public static int[] statLevels;

	/**
	 * Points collected toward the next level of each stat; shownStatPoints is the value the bars
	 * animate toward them.
	 */
	private static int[] statPoints;

	private static int[] shownStatPoints;

	/**
	 * Maps a calendar cell type to the iconSprite frame drawn in its cell.
	 */
	private static int[] iconIndex;

	/**
	 * Three cell types per week, -1 for an empty cell. Types below 13 are events that index
	 * stageTable; 13 and above start drills.
	 */
	private static int[][] cellTypes;

	/**
	 * Ranking points per number of matches won, one row per event class.
	 */
	private static int[][] winPoints;

	/**
	 * Per event: column 2 is the worst rank allowed to enter and column 7 the winPoints row.
	 */
	private static int[][] tournamentRules;

	/**
	 * Stat points a drill result adds, indexed by the result.
	 */
	public static int[] trainingGains;

	/**
	 * Points needed for each stat level from 0 to 4.
	 */
	public static int[] levelUpPoints;

	/**
	 * Career totals kept as bytes in record 2: [0] and [1] count events won by stage group, [2]
	 * and [3] scores for and against, [4] and [5] totals taken from GameScreen.stats.
	 */
	static final byte[] careerTotals;

	/**
	 * Current settings-style menu: row labels, choice texts per row, chosen index per row (edited
	 * in place), value column widths and locked rows.
	 */
	static String[] labels;

	static String[][] optionValues;

	static int[] menuOptions;

	static int[] menuValueWidths;

	static int[] lockedOptions;

	static {
		new StringBuffer();
		lookPalette = new int[32];
		savedSlot = new int[8];
		savedPartnerSlot = new int[8];
		keyTimes = new int[8];
		painting = false;
		matchSettings = new int[5];
		options = new int[] { 0, 1, 0, 0, 0 };
		scrollTop = 0;
		savedCursors = new int[4];
		savedScrolls = new int[4];
		backgrounds = new Image[3];
		playerIds = new int[8];
		teamTaken = new byte[11];
		slotNameParts = new byte[8][2];
		// Bracket columns of 8, 4 and 2 entries.
		bracket = new byte[][] { new byte[8], new byte[4], new byte[2] };
		pickedTeams = new int[4];
		suspended = false;
		playerName = "";
		promptState = -1;
		overlayState = -1;
		health = 100;
		rankingPoints = 0;
		statLevels = new int[5];
		statPoints = new int[5];
		shownStatPoints = new int[5];
		careerTotals = new byte[6];
	}

	public TennisGame() {
		// Records 1 and 12 are read before initRecordStore runs; on a first launch both are
		// missing and nothing is read.
		initGlobals();
		running = true;
		screenState = 1;
		try {
			setFullScreenMode(true);
			// The worker thread starts before the record store is prepared; any exception ends
			// construction quietly.
			gameThread = new Thread(this);
			gameThread.start();
			initRecordStore();
			return;
		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * Callers need not handle out-of-memory errors: each failure asks Sprite to free memory and
	 * collects garbage before retrying.
	 */
	public static final Image createRgbImage(int[] rgb, int width, int height,
			boolean processAlpha) {
		// retries after freeing memory until the image can be created
		while (true) {
			try {
				return Image.createRGBImage(rgb, width, height, processAlpha);
			} catch (Error error) {
				Sprite.freeMemory(-1);
				collectGarbage();
			}
		}
	}

	/**
	 * Same retry loop as createRgbImage, for a blank mutable image.
	 */
	public static final Image createImage(int width, int height) {
		while (true) {
			try {
				return Image.createImage(width, height);
			} catch (Error error) {
				Sprite.freeMemory(-1);
				collectGarbage();
			}
		}
	}

	// Index entries are 8 bytes: a type byte followed by a key whose low bytes
	// hold the position inside each nesting level. Returns the number of
	// sub-entries of the run that shares the key above the given depth.
	private static final int readRunLength(int index, int depth) {
		// Keys are read little-endian from the four bytes after the type byte. Shifting right and
		// then left by depth * 8 clears the low depth bytes, leaving the prefix all entries of one
		// run share.
		int lastValue = 0;
		int shifted = readInt(packedCodes, 1 + index) >>> (depth << 3);
		int prefix = shifted << (depth << 3);
		int entry = 0;
		byte type = packedCodes[index];
		do {
			// The loop stops at the first entry of another type or another prefix. For depth 1 and
			// keys 0x0300, 0x0301 and 0x0302 followed by 0x0400, lastValue ends at 2 and the
			// result is 3.
			if (index < packedCodes.length && type == packedCodes[index + (entry << 3)]) {
				int value = readInt(packedCodes, 1 + index + (entry << 3));
				int valueShifted = value >>> (depth << 3);
				int valuePrefix = valueShifted << (depth << 3);
				// (-1 + depth << 3) is (depth - 1) * 8, so lastValue takes the key byte of the
				// level just below depth.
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
		// Unlike readRunLength, this counts entries instead of reading the last index byte, so it
		// gives the step to the next run even when inner indices skip values.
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

	private static int[] readIntArray(int itemIndex, int section) {
		// Entry layout: type byte, 4-byte key, element count at +5 (a signed byte, so at most 127)
		// and a 16-bit data position at +6. section is the packedCodes position of the byte that
		// selects the element width.
		int[] destination = new int[packedCodes[1 + itemIndex + 4]];
		int position = readShort(packedCodes, 1 + itemIndex + 4 + 1);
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

	private static int[][] readIntMatrix(int index, int section) {
		// One row per entry of the run at depth 1, each row 8 bytes further into the index.
		int[][] matrix = new int[readRunLength(index, 1)][];
		for (int row = 0; row < matrix.length; row++)
			matrix[row] = readIntArray(index + 8 * row, section);
		return matrix;
	}

	private static int[][][] readIntCube(int index, int section) {
		// Each layer is a matrix; countRunEntries at depth 1 gives how many entries that layer
		// used, which is where the next layer starts.
		int[][][] cube = new int[readRunLength(index, 2)][][];
		int offset = 0;
		for (int layer = 0; layer < cube.length; layer++) {
			cube[layer] = readIntMatrix(index + 8 * offset, section);
			offset += countRunEntries(index + 8 * offset, 1);
		}
		return cube;
	}

	private static int[][][][] readIntTensor(int index, int section) {
		// Same scheme one level up: the blocks are cubes, stepped by their entry count at depth 2.
		int[][][][] tensor = new int[readRunLength(index, 3)][][][];
		int offset = 0;
		for (int block = 0; block < tensor.length; block++) {
			tensor[block] = readIntCube(index + 8 * offset, section);
			offset += countRunEntries(index + 8 * offset, 2);
		}
		return tensor;
	}

	private static void loadTables() {
		// packedData holds the element bytes and packedCodes the index. Both come from the archive
		// still open from loading step 1, which must hold entries 2 and 3.
		packedData = readEntry(2, null);
		packedCodes = readEntry(3, null);
		// Each following call passes an entry position and, as section, a position three lower;
		// stageTable alone reads position 3 with section 0.
		stageTable = readIntMatrix(3, 0);
		playerHeights = readIntArray(118, 115);
		playerWeights = readIntArray(129, 126);
		playerLeftHanded = readIntArray(140, 137);
		letterGrid = readIntMatrix(151, 148);
		playerCountries = readIntArray(194, 191);
		playerStars = readIntArray(205, 202);
		playerSkills = readIntMatrix(216, 213);
		cupSkillBonus = readIntMatrix(307, 304);
		shotParams = readIntMatrix(390, 387);
		matchPairs = readIntMatrix(417, 414);
		newPlayerCountries = readIntArray(444, 441);
		styleSkillLevels = readIntMatrix(455, 452);
		lookSwatches = readIntMatrix(482, 479);
		iconIndex = readIntArray(533, 530);
		cellTypes = readIntMatrix(544, 541);
		readIntMatrix(1382, 1379);
		readIntMatrix(1425, 1422);
		winPoints = readIntMatrix(1468, 1465);
		tournamentRules = readIntMatrix(1495, 1492);
		trainingGains = readIntArray(1602, 1599);
		levelUpPoints = readIntArray(1613, 1610);
		Actor.table1624 = readIntArray(1624, 1621);
		Actor.table1635 = readIntArray(1635, 1632);
		Actor.table1646 = readIntArray(1646, 1643);
		Actor.table1657 = readIntArray(1657, 1654);
		Actor.table1668 = readIntArray(1668, 1665);
		Actor.table1679 = readIntArray(1679, 1676);
		Actor.table1690 = readIntArray(1690, 1687);
		Actor.table1701 = readIntArray(1701, 1698);
		Actor.table1712 = readIntArray(1712, 1709);
		Actor.table1723 = readIntArray(1723, 1720);
		Actor.table1734 = readIntArray(1734, 1731);
		Actor.table1745 = readIntArray(1745, 1742);
		Actor.table1756 = readIntArray(1756, 1753);
		Actor.table1767 = readIntArray(1767, 1764);
		Actor.table1778 = readIntArray(1778, 1775);
		Actor.table1789 = readIntArray(1789, 1786);
		Actor.table1800 = readIntArray(1800, 1797);
		readIntArray(1811, 1808);
		Actor.table1822 = readIntArray(1822, 1819);
		Actor.table1833 = readIntArray(1833, 1830);
		Actor.table1844 = readIntArray(1844, 1841);
		Actor.grid1855 = readIntMatrix(1855, 1852);
		Actor.table1898 = readIntArray(1898, 1895);
		Actor.table1909 = readIntArray(1909, 1906);
		Actor.table1920 = readIntArray(1920, 1917);
		Actor.table1931 = readIntArray(1931, 1928);
		Actor.table1942 = readIntArray(1942, 1939);
		Actor.grid1953 = readIntMatrix(1953, 1950);
		Actor.grid2036 = readIntMatrix(2036, 2033);
		Actor.grid2119 = readIntMatrix(2119, 2116);
		Actor.table2154 = readIntArray(2154, 2151);
		Actor.tensor2165 = readIntTensor(2165, 2162);
		Actor.grid2648 = readIntMatrix(2648, 2645);
		Actor.grid2683 = readIntMatrix(2683, 2680);
		Actor.grid2710 = readIntMatrix(2710, 2707);
		Actor.cube2781 = readIntCube(2781, 2778);
		GameScreen.grid2912 = readIntMatrix(2912, 2909);
		GameScreen.table2977 = readIntArray(2977, 2974);
		// The packed bytes are only needed while decoding, so they are released once every table
		// is built.
		packedData = null;
		packedCodes = null;
	}

	/**
	 * countryOrder ends up as a permutation of 0 to 10 that lists the 11 item names in ascending
	 * order. Entry 0 of countryOrder is the original index of the smallest name.
	 */
	private static void sortNames() {
		countryOrder = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		countryCodes = getStrings(1, 33, 43);
		playerNames = getStrings(1, 44, 54);
		playerNotes = getStrings(1, 55, 65);
		skillNames = getStrings(1, 66, 70);
		// The career player's note at index 10 shows the text of the chosen play style.
		if (careerMode)
			playerNotes[10] = getString(1, 97 + playStyle);
		// insertion sort of the names; only the resulting order is kept
		for (int i = 0; i <= 10; i++) {
			for (int j = i; j > 0
					&& countryCodes[j - 1].compareTo(countryCodes[j]) > 0; j--) {
				// countryOrder and countryCodes are swapped together so each index stays paired with its
				// name.
				swapInts(countryOrder, j, j - 1);
				swapObjects(countryCodes, j, j - 1);
			}
		}
		// The list is reloaded so countryCodes is back in its original order. Only countryOrder keeps
		// the sort.
		countryCodes = getStrings(1, 33, 43);
	}

	/**
	 * Fills the box and draws the text vertically centred. Anchor bit 4 (Graphics.LEFT) places it
	 * one pixel in from the left and bit 1 (Graphics.HCENTER) centres it; any other anchor draws
	 * no text.
	 */
	private static void drawLabel(String text, int x, int y, int width,
			int height, int color, Sprite font, int fontColor, int anchor) {
		fillRect(color, x, y, width, height);
		if (font != null && text != null && text.length() != 0) {
			font.setPalette(fontColor);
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
		// The border is a rectangle one pixel larger on each side, drawn in a fixed colour when
		// selected. With titleHeight 0 only that border rectangle is drawn.
		int borderColor = selected ? 16773120 : frameColor;
		fillRect(borderColor, -1 + x, -1 + y, 2 + width, 2 + height);
		// The title strip is filled with frameColor and the body takes the rest of the height.
		if (titleHeight != 0) {
			drawLabel(title, x, y, width, titleHeight, frameColor, font, fontColor,
					anchor);
			fillRect(bodyColor, x, y + titleHeight, width, height - titleHeight);
		}
	}

	/**
	 * Keeps the store at exactly 12 records. Any other non-zero count wipes all saved data.
	 * Recreating the store makes the fresh records take ids 1 to 12, which hasRecord and
	 * clearRecord index directly.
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
				// Twelve empty records are added so that later reads and writes can address ids 1
				// to 12 with setRecord and getRecord.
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
	 * A record counts only when it holds data; a missing store, a missing id or any other failure
	 * also gives false.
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
	 * In-memory state is reset first, even when the store cannot be opened: record 2 resets the
	 * career, and records 3 and 5 reset the bracket.
	 */
	private static void clearRecord(int recordId) {
		switch (recordId) {
		case 2:
			resetCareer();
			break;
		case 3:
		case 5:
			resetBracket();
			break;
		default:
			break;
		}
		try {
			// The store is opened without creating it, so a missing store leaves nothing to clear.
			RecordStore recordstore = RecordStore.openRecordStore(
					"_tennis", false);
			recordstore.setRecord(recordId, new byte[0], 0, 0);
			recordstore.closeRecordStore();
			return;
		} catch (Exception exception) {
			return;
		}
	}

    /**
     * Writes or reads one record of the "_tennis" store; returns false if the store access failed.
     */
    static boolean accessRecord(boolean write, int recordId) {
        boolean success = true;
        try {
            RecordStore store = RecordStore.openRecordStore("_tennis", true);
            switch (recordId) {
                case 1:
                    {
                        // 7 bytes: the launch count as a short at 0, options 0..4 at bytes 2..6; a
                        // launch count outside the short range is truncated.
                        byte[] data = new byte[7];
                        if (write) {
                            writeShort(data, 0, (short) launchCount);
                            for (int i = 0; i < 5; i++) {
                                data[2 + i] = (byte) options[i];
                            }
                            store.setRecord(recordId, data, 0, 7);
                            break;
                        }
                        store.getRecord(recordId, data, 0);
                        launchCount = readShort(data, 0);
                        for (int i = 0; i < 5; i++) {
                            // the first option is not restored from the record
                            if (i != 0) {
                                options[i] = data[2 + i];
                            }
                        }
                        break;
                    }
                case 2:
                    {
                        // 49 bytes: play style 0, name 1..6, colour settings 7..12, country, week,
                        // week column and calendar top 13..16, ranking points int 17..20, stat
                        // levels 21..25, stat point shorts 26..35, health 36, career totals 37..42,
                        // unlocked levels 43..47, the career's difficulty 48.
                        byte[] data = new byte[49];
                        if (write) {
                            data[0] = playStyle;
                            data[13] = country;
                            data[14] = careerWeek;
                            data[15] = weekColumn;
                            data[16] = calendarTop;
                            data[36] = health;
                            writeInt(data, 17, rankingPoints);
                            System.arraycopy(colorSettings, 0, data, 7, 6);
                            System.arraycopy(careerTotals, 0, data, 37, 6);
                            System.arraycopy(GameLevelScreen.unlockedLevels, 0, data, 43, 5);
                            for (int i = 0; i < 5; i++) {
                                data[21 + i] = (byte) statLevels[i];
                                writeShort(data, 26 + 2 * i, (short) statPoints[i]);
                            }
                            // Only the name's characters are written. Shorter names leave zero
                            // bytes, which trim removes when reading.
                            for (int i = 0; i < playerName.length(); i++) {
                                // Each char is cut to its low byte, so only single-byte characters
                                // survive a save.
                                data[1 + i] = (byte) playerName.charAt(i);
                            }
                            data[48] = (byte) difficulty;
                            store.setRecord(recordId, data, 0, 49);
                        } else {
                            store.getRecord(recordId, data, 0);
                            StringBuffer buffer = new StringBuffer();
                            for (int i = 0; i < 6; i++) {
                                buffer.append((char) data[1 + i]);
                            }
                            playerName = buffer.toString().trim();
                            playStyle = data[0];
                            country = data[13];
                            careerWeek = data[14];
                            weekColumn = data[15];
                            calendarTop = data[16];
                            health = data[36];
                            difficulty = data[48];
                            rankingPoints = readInt(data, 17);
                            for (int i = 0; i < 5; i++) {
                                statLevels[i] = data[21 + i];
                                statPoints[i] = readShort(data, 26 + 2 * i);
                                shownStatPoints[i] = statPoints[i];
                            }
                            System.arraycopy(data, 7, colorSettings, 0, 6);
                            System.arraycopy(data, 37, careerTotals, 0, 6);
                            System.arraycopy(data, 43, GameLevelScreen.unlockedLevels, 0, 5);
                        }
                        // Index 10 of playerNames stands for the career player in the selection
                        // lists, so it follows every save and load.
                        playerNames[10] = playerName;
                        break;
                    }
                case 3:
                case 5:
                    {
                        // 64 bytes: difficulty at 0, matchSettings at 1 to 5, stageIndex 6,
                        // lastResult 7, playerSlot 8, slot teams 9 to 16, teamTaken 17 to 27, name
                        // part pairs 28 to 43, bracket columns 44 to 57, roundCount to
                        // bracketDepth 58 to 61, and totalScore as a short at 62.
                        byte[] data = new byte[64];
                        if (write) {
                            data[0] = (byte) difficulty;
                            data[6] = (byte) stageIndex;
                            data[7] = (byte) lastResult;
                            data[8] = (byte) playerSlot;
                            data[58] = (byte) roundCount;
                            data[59] = (byte) matchIndex;
                            data[60] = (byte) totalMatches;
                            data[61] = (byte) bracketDepth;
                            writeShort(data, 62, totalScore);
                            System.arraycopy(teamTaken, 0, data, 17, 11);
                            System.arraycopy(bracket[0], 0, data, 44, 8);
                            System.arraycopy(bracket[1], 0, data, 52, 4);
                            System.arraycopy(bracket[2], 0, data, 56, 2);
                            for (int i = 0; i < 8; i++) {
                                if (i < 5) {
                                    data[1 + i] = (byte) matchSettings[i];
                                }
                                data[9 + i] = (byte) playerIds[i];
                                data[28 + 2 * i] = slotNameParts[i][0];
                                data[28 + 2 * i + 1] = slotNameParts[i][1];
                            }
                            store.setRecord(recordId, data, 0, 64);
                            break;
                        }
                        store.getRecord(recordId, data, 0);
                        difficulty = data[0];
                        stageIndex = data[6];
                        lastResult = data[7];
                        playerSlot = data[8];
                        roundCount = data[58];
                        matchIndex = data[59];
                        totalMatches = data[60];
                        bracketDepth = data[61];
                        totalScore = readShort(data, 62);
                        System.arraycopy(data, 17, teamTaken, 0, 11);
                        System.arraycopy(data, 44, bracket[0], 0, 8);
                        System.arraycopy(data, 52, bracket[1], 0, 4);
                        System.arraycopy(data, 56, bracket[2], 0, 2);
                        for (int i = 0; i < 8; i++) {
                            if (i < 5) {
                                matchSettings[i] = data[1 + i];
                            }
                            playerIds[i] = data[9 + i];
                            slotNameParts[i][0] = data[28 + 2 * i];
                            slotNameParts[i][1] = data[28 + 2 * i + 1];
                        }
                        break;
                    }
                case 4:
                case 6:
                    {
                        // 183 bytes: flag at 0, then firstServer, maxSets, setIndex and points as
                        // ints at 1, 5, 9 and 13, twenty matchStats ints at 17..96, gamePoints at
                        // 97, setGames at 99..104 and 3 x 13 setPoints pairs at 105..182.
                        byte[] data = new byte[183];
                        if (write) {
                            data[0] = (byte) (GameScreen.inProgress ? 1 : 0);
                            writeInt(data, 1, GameScreen.firstServer);
                            writeInt(data, 5, GameScreen.maxSets);
                            writeInt(data, 9, GameScreen.setIndex);
                            writeInt(data, 13, GameScreen.points);
                            System.arraycopy(GameScreen.gamePoints, 0, data, 97, 2);
                            for (int i = 0; i < 3; i++) {
                                System.arraycopy(GameScreen.setGames[i], 0, data, 99 + 2 * i, 2);
                                for (int j = 0; j < 13; j++) {
                                    System.arraycopy(GameScreen.setPoints[i][j], 0, data, 105 + i * 13 + 2 * j, 2);
                                }
                            }
                            for (int i = 0; i < 20; i++) {
                                // The first ten ints hold column 0 of matchStats rows 0..9 and the
                                // next ten hold column 1 of the same rows.
                                int row = i < 10 ? i : i - 10;
                                writeInt(data, 17 + 4 * i, GameScreen.matchStats[row][i < 10 ? 0 : 1]);
                            }
                            store.setRecord(recordId, data, 0, 183);
                        } else {
                            store.getRecord(recordId, data, 0);
                            GameScreen.inProgress = data[0] == 1;
                            GameScreen.firstServer = readInt(data, 1);
                            GameScreen.maxSets = readInt(data, 5);
                            GameScreen.setIndex = readInt(data, 9);
                            GameScreen.points = readInt(data, 13);
                            System.arraycopy(data, 97, GameScreen.gamePoints, 0, 2);
                            // Only rows up to setIndex and columns below maxSets are read
                            // back, so both must be read before this loop; the slots beyond keep
                            // whatever they held.
                            for (int i = 0; i <= GameScreen.setIndex; i++) {
                                System.arraycopy(data, 99 + 2 * i, GameScreen.setGames[i], 0, 2);
                                for (int j = 0; j < GameScreen.maxSets; j++) {
                                    System.arraycopy(data, 105 + i * 13 + 2 * j, GameScreen.setPoints[i][j], 0, 2);
                                }
                            }
                            for (int i = 0; i < 20; i++) {
                                int row = i < 10 ? i : i - 10;
                                GameScreen.matchStats[row][i < 10 ? 0 : 1] = readInt(data, 17 + 4 * i);
                            }
                        }
                        // The GameScreen draw routine follows the restored flag: activeDraw while
                        // a match was in progress, defaultDraw otherwise.
                        if (GameScreen.inProgress) {
                            GameScreen.currentDraw = GameScreen.activeDraw;
                            break;
                        }
                        GameScreen.currentDraw = GameScreen.defaultDraw;
                        break;
                    }
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    {
                        // 11 bytes: five best scores as shorts at 0 to 9, stored divided by 10,
                        // and the unlocked level at 10. A score of 1234 is saved as 123 and reads
                        // back as 1230.
                        byte[] data = new byte[11];
                        if (write) {
                            // Byte 10 holds the unlocked level of whichever court GameLevelScreen.levelType
                            // points at when this runs, so set the court index before reading or
                            // writing.
                            data[10] = GameLevelScreen.unlockedLevels[GameLevelScreen.levelType];
                            for (int i = 0; i < 5; i++) {
                                writeShort(data, 0 + 2 * i, (short) (GameLevelScreen.levelBestScores[i] / 10));
                            }
                            store.setRecord(recordId, data, 0, 11);
                            break;
                        }
                        store.getRecord(recordId, data, 0);
                        GameLevelScreen.unlockedLevels[GameLevelScreen.levelType] = data[10];
                        for (int i = 0; i < 5; i++) {
                            GameLevelScreen.levelBestScores[i] = readShort(data, 0 + 2 * i) * 10;
                        }
                        break;
                    }
                case 12:
                    {
                        // One byte, set to 1 once the catalog has been seen.
                        byte[] data = new byte[1];
                        if (write) {
                            if (catalogSeen) {
                                data[0] = 1;
                            }
                            store.setRecord(recordId, data, 0, 1);
                            break;
                        }
                        store.getRecord(recordId, data, 0);
                        if (data[0] == 1) {
                            catalogSeen = true;
                        }
                        break;
                    }
                default:
                    break;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Any store failure returns false.
            success = false;
        }
        return success;
    }

    public static boolean isTrial() {
        return false;
    }

    /**
     * steps is the number of drawTransition calls the bars take. With opening true they grow from
     * 0; otherwise they shrink from 58 pixels.
     */
    public static void startTransition(int steps, boolean opening) {
        transitionLength = steps;
        transitionOpening = opening;
        transitionStep = 0;
    }

    /**
     * Draws one step of the closing/opening bars; returns true once the transition is over.
     */
    public static boolean drawTransition() {
        if (transitionLength != 0 && !paused) {
            // Bar height moves in steps of 58 / transitionLength. With 4 steps the bars show 0,
            // 14, 28 and 42 pixels, or 58, 44, 30 and 16 when opening is false.
            int height = 58 / transitionLength * transitionStep;
            if (!transitionOpening) {
                height = 58 - height;
            }
            // One bar hangs from the top, and the other starts at y 116 - height at the bottom of
            // the 116-pixel play area.
            fillRect(0, 0, 0, 128, height);
            fillRect(0, 0, 116 - height, 128, height);
            if (++transitionStep == transitionLength) {
                transitionLength = 0;
                transitionStep = 0;
                return true;
            }
            return false;
        }
        // An idle or paused transition reports done at once.
        return true;
    }

    /**
     * Maps 1..8 to the other index of its pair (1<->2, 3<->4, ...); other values stay.
     */
    public static int pairedIndex(int index) {
        if (index >= 1 && index <= 8) {
            if ((index & 1) == 0) {
                return index - 1;
            }
            return index + 1;
        }
        return index;
    }

    protected final void paint(Graphics screen) {
        // A paint that arrives while the previous one is still running is dropped.
        if (painting) {
            return;
        }
        painting = true;
        graphics = screen;
        // A sound kept by suspendSound restarts on the first paint after the game is shown again,
        // but only for ids 6 to 9, 20 and 21; any other id is dropped.
        if (pendingSound >= 0 && !suspended) {
            if (pendingSound == 6 || pendingSound == 7 || pendingSound == 8 || pendingSound == 9 || pendingSound == 20 || pendingSound == 21) {
                startPlayer(pendingSound, 1);
                repeatStep = 0;
            }
            pendingSound = -1;
        }
        // Screen logic runs inside paint, so each frame's update and drawing happen together. Keys
        // are released only afterwards, so the handlers saw this frame's presses.
        updateScreen();
        releaseKeys();
        // A delay ends on the first frame past delayUntil.
        if (delayUntil != 0 && animTick > delayUntil) {
            delayUntil = 0;
        }
        if (!paused) {
            animTick++;
        }
        painting = false;
    }

    protected final void hideNotify() {
        // Only the first hide saves; a hide while already suspended does nothing.
        if (!suspended) {
            suspendGame();
            saveState();
        }
    }

    protected final void showNotify() {
        // restoreState must run before resumeFromSuspend clears suspended, since it reads that
        // flag to decide whether a drill or match should pause.
        restoreState();
        redraw = true;
        resumeFromSuspend();
    }

    static boolean consumeDelay() {
        // Reports whether a delay was running and cancels it, so a key press can skip a wait.
        delaySkipped = delayUntil != 0;
        delayUntil = 0;
        return delaySkipped;
    }

    public static void collectGarbage() {
        // Runs on the caller's thread, usually the paint path, so each call holds the frame for
        // 200 ms.
        try {
            System.gc();
            Thread.sleep(200L);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void resetClip() {
        // The play area is 128 by 116 pixels everywhere in this class.
        graphics.setClip(0, 0, 128, 116);
    }

    private static void updateDrillLevelMenu() {
        // Left and right move through the levels. Outside the career the left label is shown, and
        // back returns to the drill types.
        byte choice = (byte) updateMenuList(true, careerMode ? -1 : 1, 2);
        redraw = false;
        if (!careerMode && choice == -2) {
            clearMenuItems();
            openDrillTypeMenu();
        }
        // Sounds are stopped and released because the drill loads its own set. State 33 moves to
        // 35 on the next frame, which starts loading the drill.
        if (choice >= 0) {
            clearMenuItems();
            GameLevelScreen.setLevelIndex(choice);
            screenState = 33;
            stopSound(-1);
            unloadSounds();
        }
    }

    private static void updateDrillTypeMenu() {
        // Same list handling as the level menu; outside the career, back returns to the main menu
        // with its music restarted.
        byte choice = (byte) updateMenuList(true, careerMode ? -1 : 1, 2);
        redraw = false;
        if (!careerMode && choice == -2) {
            openMainMenu(true);
        }
        if (choice >= 0) {
            clearMenuItems();
            // The choice indexes menuMapping, so it must stay below that array's length.
            GameLevelScreen.setLevelType((byte) menuMapping[choice]);
            // In the career the level comes from the difficulty set by openCareerDrillTypeMenu, so
            // the level menu is skipped.
            if (careerMode) {
                GameLevelScreen.setLevelIndex(GameLevelScreen.levelIndex);
                screenState = 35;
                return;
            }
            screenState = 31;
            openDrillLevelMenu();
        }
    }

    public static void resetBanner() {
        // Leaves bannerDone set, so a banner must first be drawn with opening false, which clears
        // the flag, before an opening call draws again.
        bannerDone = true;
        bannerOpen = 0;
        bannerSweep = 0;
        bannerStep = 0;
    }

    /**
     * Animates a horizontal banner at y with the given height; returns true once it is fully drawn.
     */
    public static boolean drawBanner(int y, int height, int lineColor, int fillColor, boolean opening) {
        // Heights below 10 are raised to 10, so height >> 3 is at least 1 and the banner always
        // opens.
        if (height < 10) {
            height = 10;
        }
        // A closing call clears bannerDone; an opening call keeps it, so a finished opening banner
        // stays finished.
        bannerDone &= opening;
        if (bannerDone) {
            return false;
        }
        // Once the middle line has swept past x 128 the banner counts as finished; a closing
        // banner also resets its counters for the next use.
        if (bannerSweep >= 128) {
            bannerDone = true;
            if (!opening) {
                bannerOpen = 0;
                bannerSweep = 0;
                bannerStep = 0;
            }
        }
        graphics.setClip(0, y, 128, height + 1);
        graphics.setColor(lineColor);
        // While opening, the gap between the two edge lines widens by height / 8 per call until it
        // reaches half the height.
        if (opening && bannerOpen <= (height >> 1) - 1) {
            bannerOpen += height >> 3;
        }
        if (opening && bannerOpen >= (height >> 1) - 1) {
            graphics.drawLine(bannerSweep, y + height / 2, 128, y + height / 2);
            bannerSweep += 42;
        } else {
            // Before that, the two edge lines grow 36 pixels per call from opposite sides.
            graphics.drawLine(0, y + bannerOpen, bannerStep * 36, y + bannerOpen);
            graphics.drawLine(128 - bannerStep * 36, y + height - bannerOpen, 128, y + height - bannerOpen);
        }
        // The fill starts on the fifth call and covers the space between the edge lines; a
        // negative fillColor draws lines only.
        if (bannerStep > 3 && fillColor >= 0) {
            fillRect(fillColor, 0, y + 1 + bannerOpen, 128, height - 1 - bannerOpen * 2);
        }
        bannerStep++;
        resetClip();
        // True from the fourth call on, when four steps of 36 pixels have covered the 128-pixel
        // width.
        if (128 <= bannerStep * 36) {
            return true;
        }
        return false;
    }

    private static void clearScreen(int color) {
        fillRect(color, 0, 0, 128, 116);
    }

    private static void drawSplash() {
        // The local loadStep is the percentage from loadMenuStep, or -1 when loading is done; the
        // intro picture is centred at 64, 58.
        int loadStep = loadMenuStep();
        clearScreen(0);
        introSprite.drawFrame(graphics, 0, 64, 58, 0, 0, 0);
        // leave the splash once loading is done and it has been shown for at least 3 seconds
        if (loadStep == -1 && System.currentTimeMillis() - startTime >= 3000L) {
            introSprite = null;
            collectGarbage();
            screenState = 3;
            redraw = true;
            return;
        }
        drawGauge(16776960, 92, 84, 3, loadStep);
        redraw = true;
    }

    private static void handleSoundPrompt() {
        if (redraw) {
            clearScreen(0);
            mainFont.setPalette(0);
            mainFont.drawString(graphics, getString(1, 0), 64, 58, 3);
            drawMenuLabels(5, 4, false);
            redraw = false;
        }
        // 0x1c020 is the select mask 0x14020 plus the 0x8000 bit. A select key sets options[0] to
        // 0, which turns sound on since startPlayer requires 0, and the 0x8000 key alone sets it
        // to 1.
        if ((keyState & 0x1c020) != 0) {
            options[0] = (keyState & 0x14020) != 0 ? 0 : 1;
            splashSprite.buildImages(0);
            redraw = true;
            screenState = 4;
            if (options[0] == 0) {
                stopSound(-1);
                // Sound 6 plays only when sound was just turned on.
                playSound(6, 1);
            }
        }
    }

    /**
     * A negative screen keeps the current state, as the splash does with its own loading;
     * otherwise state 8 runs the loader and switches to screen when it is done.
     */
    public static void startLoading(int screen) {
        paused = false;
        resetClip();
        loadStep = 0;
        redraw = true;
        if (screen >= 0) {
            loadingTargetState = screen;
            screenState = 8;
        }
        collectGarbage();
        lastEventCode = 0;
    }

    /**
     * A null archive reads from the archive already open. closeAfter closes the whole archive
     * after the read; otherwise only this entry's bytes are dropped, so the rest stay available.
     */
    public static Sprite loadSprite(String archive, boolean keepOpen, int entry, boolean closeAfter) {
        if (archive != null) {
            loadResources(archive, keepOpen);
        }
        byte[] data = readEntry(entry, null);
        if (closeAfter) {
            closeResources();
        } else {
            unloadEntry(entry);
        }
        Sprite sprite = new Sprite();
        sprite.load(data, 0);
        return sprite;
    }

    /**
     * Builds the same colour set on all six fonts.
     */
    public static void setFontsColorSet(int colorSet) {
        mainFont.buildImages(colorSet);
        titleFont.buildImages(colorSet);
        menuFont.buildImages(colorSet);
        smallFont.buildImages(colorSet);
        numberFont.buildImages(colorSet);
        numberFontAlt.buildImages(colorSet);
    }

    public static void resetFonts() {
        titleFont.release(true);
        menuFont.release(true);
        mainFont.release(true);
        smallFont.release(true);
        numberFont.release(true);
        numberFontAlt.release(true);
    }

    // Loads the menu resources one step at a time; returns the progress in percent, or -1 when done.
    private static int loadMenuStep()
    {
        // Only odd steps do work, spreading the loading over many frames; even steps and unknown
        // values only collect garbage.
        switch (loadStep) {
            case 1:
                // The logo and tables load only during the first splash (state 2). Both read the
                // "/it" archive that the intro sprite left open, which is closed here.
                if (screenState == 2) {
                    logoSprite = loadSprite(null, false, 1, false);
                    loadTables();
                    closeResources();
                }
                break;
            case 3:
                Sprite.setColorKeys(new int[]{128});
                // "/d2" is preloaded, so its entries can be read in any order until step 17 closes
                // it.
                loadResources("/d2", true);
                // Each text bank is decoded only once, but its raw entries are freed on every
                // pass. Bank 1 must be loaded before sortNames().
                if (stringBytes[0] == null) {
                    loadStrings(0, readEntry(2, null), readEntry(3, null));
                    nameFirstParts = getStrings(0, 38, 52);
                    nameSecondParts = getStrings(0, 53, 67);
                }
                unloadEntry(3);
                unloadEntry(2);
                if (stringBytes[1] == null) {
                    loadStrings(1, readEntry(0, null), readEntry(1, null));
                    sortNames();
                }
                unloadEntry(1);
                unloadEntry(0);
                break;
            case 5:
                if (splashSprite == null) {
                    splashSprite = loadSprite(null, false, 4, false);
                }
                // Palette 0 is used on the first splash and palette 1 afterwards, the same palette
                // updateSplash switches to.
                splashSprite.setPalette(screenState == 2 ? 0 : 1);
                unloadEntry(4);
                break;
            case 7:
                if (splashImage == null) {
                    // The splash frame is rendered once into an image that menus copy from.
                    splashImage = Image.createImage(splashSprite.frameWidth(0), splashSprite.frameHeight(0));
                    splashSprite.drawFrame(splashImage.getGraphics(), 0, 0, 0, 0, 0, 0);
                    redraw = true;
                }
                break;
            case 9:
                if (mainFont == null) {
                    mainFont = loadSprite(null, false, 6, false);
                    // Entry 5 holds the shared metrics: the title, menu and small fonts reuse
                    // mainFont's, and numberFontAlt reuses numberFont's from entry 10.
                    mainFont.fontMetrics = readEntry(5, null);
                    unloadEntry(5);
                    mainFont.initFont();
                    mainFont.setLineHeight(mainFont.getLineHeight() + 2);
                    titleFont = loadSprite(null, false, 7, false);
                    titleFont.fontMetrics = mainFont.fontMetrics;
                    titleFont.initFont();
                    menuFont = loadSprite(null, false, 8, false);
                    menuFont.fontMetrics = mainFont.fontMetrics;
                    menuFont.initFont();
                    smallFont = loadSprite(null, false, 9, false);
                    smallFont.fontMetrics = mainFont.fontMetrics;
                    smallFont.initFont();
                    smallFont.setLineHeight(smallFont.getLineHeight() + 1);
                    numberFont = loadSprite(null, false, 11, false);
                    numberFont.fontMetrics = readEntry(10, null);
                    unloadEntry(10);
                    numberFontAlt = loadSprite(null, false, 12, false);
                    numberFontAlt.fontMetrics = numberFont.fontMetrics;
                    break;
                }
                // On later loadings the fonts already exist, so the entries are dropped and
                // loadStep jumps to 12. The return below makes it 13, skipping step 11 because the
                // icon and arrow sprites are kept.
                for (int entry = 5; entry <= 14; entry++) {
                    unloadEntry(entry);
                }
                loadStep = 12;
                break;
            case 11:
                iconSprite = loadSprite(null, false, 13, false);
                arrowSprite = loadSprite(null, false, 14, false);
                break;
            case 13:
                menuFont.setPalette(0);
                setFontsColorSet(0);
                iconSprite.buildImages(0);
                arrowSprite.buildImages(0);
                // Rows 2 and 3 of the setting labels hold the numbers 2 to 6 and the numbers 1 and
                // 3; the settings menu reuses these arrays through optionLabels.
                settingLabels = new String[5][];
                settingLabels[0] = getStrings(1, 77, 78);
                settingLabels[1] = getStrings(1, 79, 81);
                settingLabels[2] = new String[5];
                for (int value = 2; value <= 6; value++) {
                    settingLabels[2][value - 2] = String.valueOf(value);
                }
                settingLabels[3] = new String[2];
                for (int value = 1; value <= 3; value += 2) {
                    settingLabels[3][value / 2] = String.valueOf(value);
                }
                settingLabels[4] = getStrings(1, 82, 84);
                optionLabels = new String[5][];
                optionLabels[0] = getStrings(0, 17, 18);
                optionLabels[1] = settingLabels[2];
                optionLabels[2] = settingLabels[3];
                optionLabels[3] = settingLabels[1];
                optionLabels[4] = getStrings(1, 88, 89);
                // The three court backgrounds are decoded from "/d2" entries 15 to 17 over three
                // steps.
                backgrounds[0] = Image.createImage(readEntry(15, null), 0, readEntry(15, null).length);
                unloadEntry(15);
                break;
            case 15:
                backgrounds[1] = Image.createImage(readEntry(16, null), 0, readEntry(16, null).length);
                unloadEntry(16);
                break;
            case 17:
                backgrounds[2] = Image.createImage(readEntry(17, null), 0, readEntry(17, null).length);
                // Step 17 closes "/d2", so all its entries must have been read by now.
                closeResources();
                break;
            case 19:
                stageSprites = new Sprite[5];
                // "/st" is preloaded with keepOpen, and the fifth logo (index 4) closes it.
                stageSprites[0] = loadSprite("/st", true, 0, false);
                for (int index = 1; index < 5; index++) {
                    stageSprites[index] = loadSprite(null, false, 0 + index, index >= 4);
                }
                break;
            case 21:
                {
                    loadResources("/ads", true);
                    if (stringBytes[4] == null) {
                        loadStrings(4, readEntry(4, null), readEntry(5, null));
                    }
                    // Promotion properties are read from the application properties, their names
                    // being table 4 strings 3 to 15.
                    promoProperties = new String[13];
                    promoGroups = new int[7][];
                    int groupACount = 0;
                    int groupBCount = 0;
                    int singleCount = 0;
                    int trailingCount = 0;
                    // Reads the promotion entries from the application properties
                    for (int index = 0; index < 13; index++) {
                        String appProperty;
                        if ((appProperty = ((MIDlet) GloftTO2007.instance).getAppProperty(getString(4, 3 + index))) != null) {
                            appProperty = appProperty.trim().toLowerCase();
                        }
                        promoProperties[index] = appProperty;
                        // A property counts when present and not "del". Indices 3 to 11 also
                        // reject "no" and the empty value, while 0 to 2 and 12 accept them.
                        if (appProperty != null && appProperty.compareTo("del") != 0) {
                            if (index <= 2) {
                                singleCount++;
                                hasPromotions = true;
                            } else if (index <= 6) {
                                if (appProperty.compareTo("no") != 0 && appProperty.compareTo("") != 0) {
                                    groupACount++;
                                    hasPromotions = true;
                                }
                            } else if (index <= 10) {
                                if (appProperty.compareTo("no") != 0 && appProperty.compareTo("") != 0) {
                                    groupBCount++;
                                    hasPromotions = true;
                                }
                            } else if (index <= 12
                                    && (appProperty.compareTo("no") != 0 && appProperty.compareTo("") != 0 || index != 11)) {
                                trailingCount++;
                                hasPromotions = true;
                            }
                        }
                    }
                    // Pages in order: one per active single entry (0 to 2), one shared page for 3
                    // to 6, one for 7 to 10, then one per active trailing entry (11 to 12). With
                    // properties 0, 4, 5 and 12 active the pages are [0], [4, 5] and [12], three
                    // in all.
                    if (singleCount != 0) {
                        for (int index = 0; index < singleCount; index++) {
                            promoGroups[index] = new int[1];
                        }
                    }
                    int groupIndex = singleCount;
                    int hasGroupB = 0;
                    int hasGroupA = 0;
                    if (groupACount != 0) {
                        promoGroups[groupIndex] = new int[groupACount];
                        hasGroupA = 1;
                        groupIndex++;
                    }
                    if (groupBCount != 0) {
                        promoGroups[groupIndex] = new int[groupBCount];
                        hasGroupB = 1;
                        groupIndex++;
                    }
                    if (trailingCount != 0) {
                        for (int offset = 0; offset < trailingCount; offset++) {
                            promoGroups[groupIndex + offset] = new int[1];
                        }
                    }
                    promoGroupCount = groupIndex + trailingCount;
                    // The second pass fills the pages with the same tests as the count, so each
                    // array is filled exactly.
                    int slot = 0;
                    for (int index = 0; index <= 2; index++) {
                        if (promoProperties[index] != null && promoProperties[index].compareTo("del") != 0) {
                            promoGroups[slot][0] = index;
                            slot++;
                        }
                    }
                    int slotA = 0;
                    for (int index = 3; index <= 6; index++) {
                        if (isEnabled(promoProperties[index])) {
                            promoGroups[singleCount][slotA] = index;
                            slotA++;
                        }
                    }
                    int slotB = 0;
                    for (int index = 7; index <= 10; index++) {
                        if (isEnabled(promoProperties[index])) {
                            promoGroups[singleCount + hasGroupA][slotB] = index;
                            slotB++;
                        }
                    }
                    int tailSlot = singleCount + hasGroupA + hasGroupB;
                    for (int index = 11; index <= 12; index++) {
                        if (promoProperties[index] != null && promoProperties[index].compareTo("del") != 0
                                && (promoProperties[index].compareTo("no") != 0 && promoProperties[index].compareTo("") != 0 || index != 11)) {
                            promoGroups[tailSlot][0] = index;
                            tailSlot++;
                        }
                    }
                    // The arrow sprite and images load only when some promotion is active; "/ads"
                    // is preloaded, so entries 0 to 3 can be read in any order.
                    if (hasPromotions) {
                        if (promoSprite == null) {
                            promoSprite = new Sprite();
                            promoSprite.load(readEntry(0, null), 0);
                        }
                        promoSprite.buildImages(0);
                        unloadEntry(0);
                        promoLeftArrow = new Animation(promoSprite, 1, 0);
                        promoRightArrow = new Animation(promoSprite, 0, 0);
                        promoImageData = new byte[3][];
                        for (int index = 0; index < 3; index++) {
                            promoImageData[index] = readEntry(1 + index, null);
                            unloadEntry(1 + index);
                        }
                    }
                    closeResources();
                    break;
                }
            case 23:
                // Player and court sprites each get four palettes, one per player in a four-player
                // match.
                playerSprite = loadSprite("/s3", true, 0, true);
                playerSprite.setPaletteCount(4);
                playerSprite.buildImages(0);
                break;
            case 25:
                courtSprite = loadSprite("/s4", true, 0, true);
                courtSprite.setPaletteCount(4);
                courtSprite.buildImages(0);
                if (extraSprite == null) {
                    extraSprite = loadSprite("/s1", false, 6, true);
                }
                // Both sprites start with team 0's colours in palette slot 0.
                applyTeamColors(0, 0);
                break;
            case 27:
                // Creates the players for the sounds getMediaType allows for the current
                // loadingTargetState.
                loadSounds();
                break;
            default:
                collectGarbage();
                break;
        }
        // In state 8 the loader also waits until three seconds have passed since startTime, which
        // the tip code resets, so each tip stays readable.
        if (loadStep >= 27 && (screenState != 8 || System.currentTimeMillis() - startTime > 3000L)) {
            return -1;
        }
        // While loading a match, a tip is shown and changed after three seconds
        if (screenState == 8 && loadStep >= 3) {
            // partnerTeam holds the tip number here (table 1 string 113 + it); the first three
            // launches always show tip 0.
            if (loadStep == 3) {
                if (launchCount <= 3) {
                    partnerTeam = 0;
                } else {
                    partnerTeam = randomBetween(0, 4);
                }
                redraw = true;
                startTime = System.currentTimeMillis();
            } else if (loadStep == 16) {
                if (System.currentTimeMillis() - startTime > 3000L) {
                    if (specialTip != 0) {
                        partnerTeam = 5;
                    } else {
                        int previousTip = partnerTeam;
                        while (previousTip == partnerTeam) {
                            partnerTeam = randomBetween(0, 4);
                        }
                    }
                    redraw = true;
                    startTime = System.currentTimeMillis();
                } else {
                    loadStep--;
                }
            }
        }
        if (redraw && screenState != 2) {
            drawTitledScreen(getString(0, 19), -1, -1);
            if (screenState == 8 && loadStep >= 3) {
                showMessage(getString(1, 113 + partnerTeam), false);
            }
        }
        return ++loadStep * 100 / 27;
    }

    private static void releaseMenuResources()
    {
        splashImage = null;
        settingLabels = null;
        optionLabels = null;
        if (hasPromotions) {
            promoSprite.release(true);
            promoSprite = null;
            promoLeftArrow = null;
            promoRightArrow = null;
            promoImageData = null;
        }
        promoProperties = null;
        promoGroups = null;
        unloadStrings(4);
        unloadStrings(1);
        playerSprite = null;
        courtSprite = null;
        for (int index = 0; index < backgrounds.length; index++) {
            backgrounds[index] = null;
        }
        stageSprites = null;
        Sprite.releaseAll();
        resetReferences();
        arrowSprite.release(true);
        iconSprite.release(true);
        cursorSprite = null;
        bottomButton = null;
        previewAnimation = null;
        secondPreviewAnimation = null;
    }

    private static Animation createEmptyAnimation()
    {
        Animation animation;
        lockObject(animation = new Animation(null, 0, 0));
        return animation;
    }

    private static void openPlayerSelect()
    {
        setMenuItems(2, getStrings(1, 44, 53), getString(1, 24), null);
        firstPick = -1;
        cursor = 2;
        cursorSprite = createEmptyAnimation();
        bottomButton = createEmptyAnimation();
        previewAnimation = createEmptyAnimation();
        secondPreviewAnimation = createEmptyAnimation();
        applyTeamColors(cursor, 0);
        for (int index = 0; index < 4; index++) {
            pickedTeams[index] = -1;
        }
        screenState = 13;
        redraw = true;
    }

    private static void startTournament()
    {
        setMenuItems(2, getStrings(1, 44, 53), getString(1, 24), null);
        totalMatches = -1;
        cursor = 2;
        // Column 4 or column 3 of the stage row supplies the match count, depending on
        // isLargeField().
        startBracket(stageTable[stageIndex][isLargeField() ? 4 : 3]);
        cursorSprite = createEmptyAnimation();
        applyTeamColors(cursor, 0);
        if (stageIndex != 13) {
            openPlayerSelect();
        } else {
            screenState = 15;
        }
        redraw = true;
    }

    private static void openBracketScreen(boolean showHints)
    {
        screenState = 18;
        if (showHints) {
            if (careerMode) {
                accessRecord(true, 2);
                accessRecord(true, 3);
                clearRecord(4);
            } else {
                accessRecord(true, 5);
                clearRecord(6);
            }
        }
        stageSprites[stageTable[stageIndex][5]].setPalette(stageTable[stageIndex][6]);
        redraw = true;
        clearKeyState();
    }

    private static void openSettingsMenu()
    {
        int[] widths = {50, 50, 50, 70, 60};
        setMenuData(new String[]{getString(1, 85), getString(1, 74), getString(1, 75), getString(1, 73), getString(1, 86)}, optionLabels, options, widths, 0, null);
        screenState = 26;
        cursor = 0;
        redraw = true;
    }

    private static void openMatchSetup()
    {
        screenState = 12;
        matchSettings[1] = options[3];
        matchSettings[2] = options[1];
        matchSettings[3] = options[2];
        int[] widths = null;
        int[] values = null;
        String[] labels = null;
        String[][] choiceLabels = null;
        int[] lockedRows = null;
        if (gameMode == 3) {
            widths = new int[]{66, 66, 40, 40, 66};
            labels = getStrings(1, 72, 76);
            choiceLabels = settingLabels;
            values = matchSettings;
        } else if (gameMode == 4) {
            widths = new int[]{116, 66, 66, 40, 40, 66};
            (labels = new String[6])[0] = null;
            System.arraycopy(getStrings(1, 72, 76), 0, labels, 1, 5);
            (choiceLabels = new String[6][])[0] = getStrings(1, 119, 132);
            // getStrings ranges are inclusive: 119 to 132 gives 14 labels, and slot 13 is the last
            // of them.
            choiceLabels[0][13] = getString(1, 133);
            System.arraycopy(settingLabels, 0, choiceLabels, 1, 5);
            (values = new int[6])[0] = 0;
            stageIndex = 0;
            matchSettings[2] = stageTable[stageIndex][1];
            matchSettings[3] = stageTable[stageIndex][2];
            matchSettings[4] = stageTable[stageIndex][0];
            System.arraycopy(matchSettings, 0, values, 1, 5);
            lockedRows = new int[]{3, 4, 5};
        }
        setMenuData(labels, choiceLabels, values, widths, 0, lockedRows);
        redraw = true;
    }

    private static void resetSelection()
    {
        opponentFirstPart = -1;
        opponentLastPart = -1;
        partnerFirstPart = -1;
        partnerLastPart = -1;
        opponentPartnerFirstPart = -1;
        opponentPartnerLastPart = -1;
        lastResult = 0;
        clearPool();
    }

    private static void openMainMenu(boolean restartMusic)
    {
        resetSelection();
        screenState = 7;
        bottomButton = null;
        cursorSprite = null;
        String[] items;
        if (hasPromotions) {
            items = new String[11];
            for (int index = 0; index < 6; index++) {
                items[index] = getString(1, index + 2);
            }
            items[6] = getString(4, 0);
            for (int index = 7; index < 11; index++) {
                items[index] = getString(1, index + 2 - 1);
            }
            setMenuItems(1, items, getString(1, 1), null);
            if (hasRecord(12)) {
                accessRecord(false, 12);
            }
        } else {
            items = getStrings(1, 2, 11);
        }
        setMenuItems(1, items, getString(1, 1), null);
        // Back from a submenu the cursor returns to the row that opened it.
        if (menuDepth == 1) {
            popMenuState();
        }
        menuDepth = 0;
        redraw = true;
        if (restartMusic) {
            stopSound(-1);
            playSound(6, 1);
        }
        clearKeyState();
        smallFont.setPalette(0);
    }

    private static void openCredits()
    {
        screenState = 37;
        redraw = true;
    }

    private static void openDrillTypeMenu()
    {
        String[] items = new String[5];
        menuMapping = new int[5];
        items[0] = getString(1, 13);
        menuMapping[0] = 0;
        items[1] = getString(1, 14);
        menuMapping[1] = 1;
        items[2] = getString(1, 15);
        menuMapping[2] = 2;
        items[3] = getString(1, 16);
        menuMapping[3] = 3;
        items[4] = getString(1, 17);
        menuMapping[4] = 4;
        setMenuItems(1, items, getString(1, 12), null);
        screenState = 30;
        redraw = true;
        clearKeyState();
    }

    private static void openDrillLevelMenu()
    {
        int[] disabledItems = null;
        byte roundCount = GameLevelScreen.levelCount;
        byte currentRound = GameLevelScreen.unlockedLevel;
        // Rounds after the current one are listed as not yet reachable
        if (roundCount - 1 > currentRound) {
            disabledItems = new int[roundCount - 1 - currentRound];
            for (int round = currentRound + 1; round < roundCount; round++) {
                disabledItems[round - currentRound - 1] = round;
            }
        }
        setMenuItems(1, getStrings(1, 19, 23), getString(1, 18), disabledItems);
        screenState = 32;
        redraw = true;
    }

    private static void startMatch()
    {
        releaseMenuResources();
        levelScreen = null;
        stopSound(-1);
        unloadSounds();
        collectGarbage();
        // The engine is created only when none exists. updateMatch sets it to null after each
        // match, and GameLevelScreen.resetLevelState after each drill.
        if (match == null) {
            match = new GameScreen();
        }
        GameScreen.setting = matchSettings[4];
        // Loading for state 10 is driven by GameScreen.loadStep() in updateLoading.
        startLoading(10);
    }

    private static void openPlayerCreation()
    {
        previewAnimation = new Animation(playerSprite, 3, 0);
        buildPalette(lookPalette, colorSettings);
        previewAnimation.sprite.applyColors(lookPalette, 0, null);
        createOptionArrows();
        if (newPlayerChoices == null) {
            int index = 8;
            newPlayerChoices = new byte[8][2];
            newPlayerChoices[0][1] = (byte) countryCodes.length;
            newPlayerChoices[1][1] = 3;
            for (; index < newPlayerChoices.length; index++) {
                newPlayerChoices[2][1] = 1;
            }
        }
        if (screenState == 7) {
            for (int index = 0; index < newPlayerChoices.length; index++) {
                newPlayerChoices[index][0] = 0;
            }
        }
        cursor = 0;
        confirming = false;
        styleVisited = false;
        screenState = 21;
        redraw = true;
    }

    private static void openCalendar()
    {
        previewAnimation = new Animation(playerSprite, 3, 0);
        buildPalette(lookPalette, colorSettings);
        previewAnimation.sprite.applyColors(lookPalette, 0, null);
        cursorSprite = new Animation(iconSprite, 5, 0);
        bottomButton = new Animation(iconSprite, 6, 0);
        cursor = 0;
        overlayState = -1;
        screenState = 22;
        calendarTop = careerWeek;
        redraw = true;
        accessRecord(true, 2);
    }

    // Draws a five-pointed chart of the given stats around (centerX, centerY)
    private static void drawStatsChart(int[] stats, int scale, int centerX, int centerY, int color)
    {
        int lowerRightX = centerX + scale * stats[2] * 59 / 500;
        int lowerRightY = centerY + scale * stats[2] * 81 / 500;
        int lowerLeftX = centerX - scale * stats[3] * 59 / 500;
        int lowerLeftY = centerY + scale * stats[3] * 81 / 500;
        int topX = centerX;
        int topY = centerY - scale * stats[0] / 5;
        int upperRightX = centerX + scale * stats[4] * 81 / 500;
        int upperRightY = centerY - scale * stats[4] * 30 / 500;
        int upperLeftX = centerX - scale * stats[1] * 81 / 500;
        int upperLeftY = centerY - scale * stats[1] * 30 / 500;
        if (1738215 == color) {
            graphics.setColor(131, 131, 131);
            graphics.fillTriangle(lowerRightX, lowerRightY, upperRightX, upperRightY, topX, topY);
            graphics.fillTriangle(lowerRightX, lowerRightY, topX, topY, upperLeftX, upperLeftY);
            graphics.fillTriangle(lowerRightX, lowerRightY, upperLeftX, upperLeftY, lowerLeftX, lowerLeftY);
        }
        graphics.setColor(color);
        graphics.drawLine(lowerRightX, lowerRightY, upperRightX, upperRightY);
        graphics.drawLine(upperRightX, upperRightY, topX, topY);
        graphics.drawLine(topX, topY, upperLeftX, upperLeftY);
        graphics.drawLine(upperLeftX, upperLeftY, lowerLeftX, lowerLeftY);
        graphics.drawLine(lowerLeftX, lowerLeftY, lowerRightX, lowerRightY);
    }

    public static void buildPalette(int[] colors, byte[] choiceIndices)
    {
        colors[0] = 16711935;
        int archiveOpened = 0;
        int length = paletteSprites.length;
        colors[14] = -983296;
        colors[15] = -4478437;
        for (int index = 0; index < length; index++) {
            if (paletteSprites[index] == null) {
                if (archiveOpened == 0) {
                    loadResources("/s1", false);
                    archiveOpened = 1;
                }
                paletteSprites[index] = new Sprite();
                paletteSprites[index].load(readEntry(0 + index, null), 0);
            }
            int offset = 1;
            int count = 3;
            switch (index) {
                case 1:
                    offset = 4;
                    break;
                case 2:
                    offset = 7;
                    count = 2;
                    break;
                case 3:
                    offset = 10;
                    count = 1;
                    break;
                case 4:
                    offset = 11;
                    break;
                case 5:
                    offset = 16;
                    count = 2;
                    break;
                default:
                    break;
            }
            System.arraycopy(paletteSprites[index].getPalette(choiceIndices[index]), 0, colors, offset, count);
        }
        if (archiveOpened != 0) {
            closeResources();
        }
    }

    private static void updateLoading()
    {
        int step = 0;
        int progress;
        switch (loadingTargetState) {
            case 10:
                progress = GameScreen.loadStep();
                break;
            case 36:
                progress = GameLevelScreen.tickLoading();
                break;
            default:
                progress = loadMenuStep();
                break;
        }
        if (progress == -1) {
            resetBanner();
            screenState = loadingTargetState;
            if (screenState == 24) {
                playRepeatedSound();
            }
            clearKeyState();
        } else if (progress > 100) {
            progress = 100;
        }
        drawGauge(16776960, 100, 84, 2, progress);
        redraw = false;
    }

    private static void updateSplash()
    {
        if (redraw) {
            resetClip();
            graphics.drawImage(splashImage, 0, 0, 0);
        } else {
            graphics.setClip(0, 99, 128, 9);
            graphics.drawImage(splashImage, 0, 0, 0);
        }
        logoSprite.drawFrame(graphics, 0, 0, 116 - logoSprite.frameHeight(0), 0, 0, 0);
        // The prompt blinks every six frames
        if (animTick % 12 < 6) {
            mainFont.setPalette(0);
            mainFont.drawString(graphics, getString(0, 6), 64, 103, 3);
        }
        redraw = false;
        if ((keyState & 0x20) != 0) {
            logoSprite.release(true);
            logoSprite = null;
            splashSprite.setPalette(1);
            splashSprite.drawFrame(splashImage.getGraphics(), 0, 0, 0, 0, 0, 0);
            resetClip();
            collectGarbage();
            openMainMenu(false);
            if (hasRecord(1)) {
                accessRecord(false, 1);
            }
        }
    }

    private static void updateMatch()
    {
        int nextState;
        if ((nextState = match.update()) != -1) {
            if (matchSettings[1] != 2 && GameScreen.finished && GameScreen.results[1] == 0) {
                specialTip = 1;
            } else {
                specialTip = 0;
            }
            GameScreen.release();
            match = null;
            collectGarbage();
            redraw = true;
            screenState = nextState;
        }
    }

    private static boolean isEnabled(String value)
    {
        if (value != null && value.compareTo("del") != 0 && value.compareTo("no") != 0 && value.compareTo("") != 0) {
            return true;
        }
        return false;
    }

    private static void updateCatalog() {
        // Changing page drops the cached image and returns to the page's first entry. Left and
        // right wrap across promoGroupCount pages, while up and down stop at the ends.
        if ((keyState & 0x1010) != 0) {
            pageImage = null;
            promoEntryIndex = 0;
            promoGroupIndex--;
            if (promoGroupIndex < 0) {
                promoGroupIndex = promoGroupCount - 1;
            }
        } else if ((keyState & 0x2040) != 0) {
            pageImage = null;
            promoEntryIndex = 0;
            promoGroupIndex++;
            if (promoGroupIndex == promoGroupCount) {
                promoGroupIndex = 0;
            }
        } else if ((keyState & 0x8000) != 0) {
            pageImage = null;
            openMainMenu(false);
            promoGroupIndex = 0;
            promoEntryIndex = 0;
            return;
        } else if ((keyState & 0x900) != 0) {
            promoEntryIndex++;
            if (promoEntryIndex >= promoGroups[promoGroupIndex].length) {
                promoEntryIndex--;
            }
        } else if ((keyState & 0x404) != 0) {
            promoEntryIndex--;
            if (promoEntryIndex < 0) {
                promoEntryIndex = 0;
            }
        }
        String entryValue = promoProperties[promoGroups[promoGroupIndex][promoEntryIndex]];
        int entryId = promoGroups[promoGroupIndex][promoEntryIndex];
        // Select on a valid entry only records its name in pendingUrl.
        if ((keyState & 0x14020) != 0 && isEnabled(entryValue)) {
            try {
                pendingUrl = entryValue;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // vertical blue gradient background
        for (int i = 0; i < 22; i++) {
            if (i < 11) {
                graphics.setColor(0, 0, 254 + ((i - 10) * 22));
            } else {
                graphics.setColor(0, 0, 254 - ((i - 10) * 22));
            }
            graphics.fillRect(0, i * 5, 128, 5);
        }
        if (entryId == 11) {
            for (int band = 0; band < 22; band++) {
                if (band < 11) {
                    graphics.setColor(0, 137 + ((band - 10) * 12), 156 + ((band - 10) * 14));
                } else {
                    graphics.setColor(0, 137 - ((band - 10) * 12), 156 - ((band - 10) * 14));
                }
                graphics.fillRect(0, band * 5, 128, 5);
            }
        }
        if (entryId <= 2) {
            if (pageImage == null) {
                pageImage = Image.createImage(promoImageData[entryId], 0, promoImageData[entryId].length);
            }
            graphics.drawImage(pageImage, 64, 8, 17);
            int imageBottom;
            int textY = (imageBottom = pageImage.getHeight() + 8) + (116 - (imageBottom + mainFont.getLineHeight())) / 2;
            smallFont.drawWrapped(graphics, getString(4, entryId + 16), 64, textY, 3, 118);
        } else if (entryId <= 6) {
            promoSprite.drawFrame(graphics, 18, 64, 21, 0, 0, 0);
        } else if (entryId <= 10) {
            promoSprite.drawFrame(graphics, 19, 64, 21, 0, 0, 0);
        } else if (entryId == 12) {
            promoSprite.drawFrame(graphics, 20, 64, 21, 0, 0, 0);
            smallFont.printText(graphics, getString(4, entryId + 16), 64, 47, 17);
        } else if (entryId == 11) {
            promoSprite.drawFrame(graphics, 17, 64, 30, 0, 0, 0);
            smallFont.printText(graphics, getString(4, entryId + 16), 64, 72, 3);
        }
        if (entryId > 2 && entryId <= 10) {
            int y = promoGroups[promoGroupIndex].length >= 3 ? 14 + ((116 - (promoGroups[promoGroupIndex].length * 16)) / 2) : (116 - (promoGroups[promoGroupIndex].length * 16)) / 2;
            graphics.setColor(16711680);
            graphics.drawRect(16, y + (promoEntryIndex * 16), 95, 16);
            for (int row = 0; row < promoGroups[promoGroupIndex].length; row++) {
                String entryText = getString(4, promoGroups[promoGroupIndex][row] + 16);
                smallFont.wrap(entryText, -1);
                int textOffset = Sprite.lineCount == 1 ? 5 : 2;
                promoSprite.drawFrame(graphics, (21 + promoGroups[promoGroupIndex][row]) - 3, 22, (y + 1) + (row * 16), 0, 0, 0);
                smallFont.printText(graphics, entryText, 45, y + 1 + textOffset + (row * 16), 20);
            }
        }
        // blinking hint for selectable entries
        if (animTick % 10 < 5 && isEnabled(entryValue)) {
            if (entryId >= 11) {
                graphics.setColor(16711680);
                graphics.fillRect(11, 97, 106, 12);
                smallFont.printText(graphics, getString(4, 2), 64, 105, 33);
            } else if (entryId <= 2) {
                graphics.setColor(16711680);
                graphics.fillRect(29, 47, 70, 22);
                smallFont.printText(graphics, getString(4, 1), 64, 64, 33);
            }
        }
        promoLeftArrow.paint(graphics, 0, 58);
        promoRightArrow.paint(graphics, 128, 58);
        if (isEnabled(entryValue)) {
            drawMenuLabels(1, 2, true);
        } else {
            drawMenuLabels(1, -1, true);
        }
    }

    private static void updateScreen() {
        switch (screenState) {
            case 1:
                introSprite = loadSprite("/it", true, 0, false);
                startLoading(-1);
                startTime = System.currentTimeMillis();
                redraw = true;
                screenState = 2;
                break;
            case 2:
                break;
            case 3:
                handleSoundPrompt();
                return;
            case 4:
                updateSplash();
                return;
            case 5:
                startLoading(6);
                return;
            case 6:
                openMainMenu(true);
                careerMode = false;
                updateMenu();
                return;
            case 7:
                careerMode = false;
                updateMenu();
                return;
            case 8:
                updateLoading();
                return;
            case 9:
                if (updateHelp() == -1) {
                    openMainMenu(false);
                    return;
                }
                return;
            case 10:
                screenState = 11;
                return;
            case 11:
                updateMatch();
                return;
            case 12:
                updateMatchSetup();
                return;
            case 13:
                updateSelection();
                return;
            case 14:
                updateNewOrContinue(5);
                return;
            case 15:
                updateCustomBracket();
                return;
            case 16:
                startLoading(17);
                return;
            case 17:
                openBracketScreen(true);
                // falls through
            case 18:
                drawBracketScreen();
                return;
            case 19:
                updateNewOrContinue(2);
                return;
            case 20:
                drawNameEntry();
                return;
            case 21:
                updatePlayerCreation();
                return;
            case 22:
                updateCalendar();
                return;
            case 23:
                startLoading(24);
                return;
            case 24:
                drawStatusScreen();
                return;
            case 25:
                updateCareerProfile();
                return;
            case 26:
                updateSettingsMenu();
                return;
            case 29:
                if (!careerMode) {
                    openDrillTypeMenu();
                }
                openCareerDrillTypeMenu();
                // falls through
            case 30:
                updateDrillTypeMenu();
                return;
            case 31:
                openDrillLevelMenu();
                // falls through
            case 32:
                if (keyBuffer == 49) {
                    lastEventCode = keyBuffer;
                    GameLevelScreen.unlockedLevel = 4;
                    screenState = 31;
                }
                updateDrillLevelMenu();
                return;
            case 33:
                screenState = 35;
                return;
            case 35:
                if (GameLevelScreen.loadTicks == 0) {
                    releaseMenuResources();
                    match = null;
                    clearPool();
                }
                stopSound(-1);
                startLoading(36);
                if (levelScreen == null) {
                    levelScreen = new GameLevelScreen();
                    return;
                }
                return;
            case 36:
                screenState = levelScreen.updateLevel();
                if (screenState < 29) {
                    clearPool();
                    specialTip = 0;
                }
                return;
            case 37:
                updateCredits();
                return;
            case 38:
                updateCatalog();
                return;
            default:
                return;
        }
        drawSplash();
    }

    private static int showInfoPage() {
        if (redraw) {
            drawBackground();
            drawMessageScreen(getString(0, 68), 1, -1, null);
            mainFont.setPalette(0);
            mainFont.drawWrapped(graphics, getString(0, 69), 64, 23, 17, 114);
            mainFont.setPalette(1);
            mainFont.printText(graphics, getString(0, 70), 7, 52, 0);
        }
        if ((keyState & 0x8000) != 0) {
            mainFont.setPalette(0);
            return -1;
        }
        redraw = false;
        return 0;
    }

    public static void openHelp() {
        setMenuData(new String[]{getString(0, 25), getString(0, 68)}, new String[][]{null, null}, new int[]{0, 0}, new int[]{0, 0}, 0, null);
        loadStep = 0;
        if (screenState == 7) {
            screenState = 9;
        }
        redraw = true;
    }

    public static int updateHelp() {
        int menuResult;
        // loadStep 0 shows the two-entry list, 1 the tips pages, and anything else the info
        // page. Selecting entry n opens level n + 1.
        if (loadStep == 0) {
            if (redraw) {
                if (screenState == 9) {
                    drawTitledScreen(getString(0, 71), 1, 2);
                } else {
                    drawMessageScreen(getString(0, 71), 1, 2, null);
                }
            }
            if ((menuResult = drawMenu(-1, 52, 12, screenState == 9 ? 128 : 100, redraw)) == -2) {
                loadStep = 0;
                clearMenuData();
                return -1;
            } else if (menuResult >= 0) {
                loadStep = menuResult + 1;
                redraw = true;
                return 0;
            } else if (screenState == 9) {
                redraw = false;
            }
        } else {
            if (loadStep == 1) {
                menuResult = updateTipsPage();
            } else {
                menuResult = showInfoPage();
            }
            if (menuResult == -1) {
                loadStep = 0;
                redraw = true;
            }
        }
        return 0;
    }

    private static void updateSettingsMenu() {
        if (redraw) {
            drawTitledScreen(getString(1, 8), 1, -1);
        }
        int menuResult = drawMenu(4, 23, 12, 128, false);
        redraw = false;
        if (menuResult == -2) {
            clearMenuData();
            openMainMenu(false);
            accessRecord(true, 1);
            return;
        }
        if (menuResult == -4 && cursor == 0) {
            if (options[cursor] == 0) {
                playSound(6, 1);
                return;
            }
            stopSound(-1);
        }
    }

    private static int updateTipsPage() {
        if ((keyState & 0x8000) != 0) {
            tipIndex = 0;
            return -1;
        }
        if ((keyState & 0x3050) != 0) {
            redraw = true;
            if ((keyState & 0x1010) != 0) {
                tipIndex--;
            } else {
                tipIndex++;
            }
            tipIndex = (tipCount + tipIndex) % tipCount;
        }
        fillRect(2567742, 0, 0, 128, 116);
        drawMessageScreen(getString(0, 25), 1, -1, null);
        fillRect(1738215, 0, 30, 128, 41);
        smallFont.drawWrapped(graphics, getString(0, tipIndex + 34), 64, 50, 3, 124);
        mainFont.drawString(graphics, new StringBuffer().append(tipIndex + 1).append("/").append(tipCount).toString(), 123, 96, 24);
        redraw = false;
        // redraw the title strip behind the left and right arrows
        graphics.setClip(10, -1, 10, 10);
        drawMessageScreen(getString(0, 25), 1, -1, null);
        graphics.setClip(0, 0, 128, 116);
        cursorSprite.drawAt(10, 3);
        graphics.setClip(110, -1, 10, 10);
        drawMessageScreen(getString(0, 25), 1, -1, null);
        graphics.setClip(0, 0, 128, 116);
        bottomButton.drawAt(118, 3);
        return 0;
    }

    public static void drawKeypadGrid(int centerX, int centerY, int type, int highlightFrame, int offset1, int offset2, int offset3, boolean showCenter) {
        int spacing;
        int radius;
        if (type == 2) {
            spacing = 8;
        } else {
            spacing = 14;
        }
        if (type == 2) {
            radius = 4;
        } else {
            radius = 6;
        }
        // Cell centres are spacing apart (8 for type 2, otherwise 14). The top row moves 2 px down
        // and the bottom row 2 px up before the per-row offsets are added. radius is the dot
        // radius.
        int[] columnX = {centerX - spacing, centerX, spacing + centerX};
        int[] rowY = {(centerY - spacing) + 2 + offset1, offset2 + centerY, (spacing + centerY) - 2 + offset3};
        graphics.setColor(16755989);
        for (int cell = 0; cell < 9; cell++) {
            if (type == 0) {
                if (cell < 8) {
                    // Only module number highlightFrame is drawn at scale 1; the scale goes back to
                    // 0 after every module.
                    if (!(highlightFrame == -1 || cell + 22 != highlightFrame)) {
                        arrowSprite.setPalette(1);
                    }
                    // Eight keypad modules fill the 3x3 grid with the centre cell skipped. Indices
                    // 4..7 move to cells 5..8, so cell = 4 lands in column 2, row 1.
                    arrowSprite.drawFrame(graphics, 22 + cell, 0, columnX[(cell >= 4 ? cell + 1 : cell) % 3], rowY[(cell >= 4 ? cell + 1 : cell) / 3]);
                    arrowSprite.setPalette(0);
                }
            } else {
                graphics.fillArc(columnX[cell % 3] - radius, rowY[cell / 3] - radius, radius * 2, radius * 2, 0, 360);
            }
            // The centre digit is drawn only when showCenter is set.
            if (cell + 1 != 5 || showCenter) {
                smallFont.drawString(graphics, String.valueOf(cell + 1), columnX[cell % 3], rowY[cell / 3], 3);
            }
        }
    }

    private static void updateMatchSetup() {
        if (redraw) {
            drawTitledScreen(getString(1, 71), 1, 0);
        }
        int menuResult = drawMenu(4, 10, 12, 128, true);
        if (menuResult == -4) {
            if (gameMode == 3) {
                System.arraycopy(menuOptions, 0, matchSettings, 0, 5);
            } else if (gameMode == 4) {
                if (cursor == 0) {
                    stageIndex = menuOptions[0];
                    // Choosing a level loads options 3, 4 and 5 from stageTable columns 1, 2 and 0
                    // and locks them; level 13 leaves them editable. The option list is rebuilt so
                    // the new values and locks show.
                    menuOptions[3] = stageTable[stageIndex][1];
                    menuOptions[4] = stageTable[stageIndex][2];
                    menuOptions[5] = stageTable[stageIndex][0];
                    if (stageIndex == 13) {
                        lockedOptions = null;
                    } else {
                        lockedOptions = new int[]{3, 4, 5};
                    }
                    setMenuData(labels, optionValues, menuOptions, menuValueWidths, 0, lockedOptions);
                }
                System.arraycopy(menuOptions, 1, matchSettings, 0, 5);
            }
            redraw = true;
        }
        if (redraw) {
            int width = backgrounds[matchSettings[4]].getWidth();
            backgrounds[matchSettings[4]].getHeight();
            int previewX = (128 - width) / 2;
            if (gameMode == 3) {
                fillRect(0, previewX, 75, width, 2);
                graphics.drawImage(backgrounds[matchSettings[4]], previewX, 77, 0);
                fillRect(0, previewX, 77 + backgrounds[matchSettings[4]].getHeight(), width, 2);
            } else if (gameMode == 4) {
                backgrounds[matchSettings[4]].getHeight();
                int count;
                // The unit string switches from 173 to 174 when the count is above 1.
                // isLargeField picks column 4 or 3.
                int unitText = (count = stageTable[stageIndex][isLargeField() ? 4 : 3]) > 1 ? 174 : 173;
                drawLabel(new StringBuffer().append(count).append(" ").append(getString(1, unitText)).toString(), 0, 84, 128, 11, 5723991, smallFont, 0, 3);
            }
            redraw = false;
        }
        if (menuResult == -3) {
            if (gameMode == 3) {
                clearMenuData();
                openPlayerSelect();
                return;
            }
            if (gameMode == 4) {
                clearMenuData();
                startTournament();
                return;
            }
        } else if (menuResult == -2) {
            clearMenuData();
            openMainMenu(true);
        }
    }

    private static void drawPairButtons(Animation leftButton, Animation rightButton, int x, int y, int gap, boolean animated) {
        // With animated the buttons use drawAt; otherwise module 0 of their frame is drawn still.
        if (animated) {
            leftButton.drawAt(x, y);
            rightButton.drawAt(x + gap + 0, y);
            return;
        }
        leftButton.sprite.drawFrame(graphics, leftButton.animId, 0, x, y);
        rightButton.sprite.drawFrame(graphics, rightButton.animId, 0, x + gap + 0, y);
    }

    private static void drawListEntry(String label, String[] values, int labelX, int y, int width, int valueWidth, int valueIndex, boolean active, boolean hideArrows) {
        int rightPad = 4;
        if (redraw || values != null && active) {
            int rowY = y;
            int rowX = 128 - width >> 1;
            if (active) {
                graphics.setColor(1738215);
            } else {
                graphics.setColor(5723991);
            }
            graphics.fillRect(rowX, rowY, width, 11);
            smallFont.setPalette(0);
            if (label != null) {
                smallFont.setPalette(0);
                int textX = labelX;
                int textAnchor = 6;
                if (labelX == -1) {
                    textX = 64;
                    textAnchor = 3;
                    rightPad = 64 - valueWidth - 5;
                }
                smallFont.drawString(graphics, label, textX, y + 5, textAnchor);
            }
            if (values != null) {
                if (!hideArrows) {
                    drawPairButtons(cursorSprite, bottomButton, 128 - rightPad - valueWidth, y + 6, valueWidth, active);
                }
                smallFont.setPalette(1);
                int valueX = 128 - rightPad - valueWidth / 2;
                smallFont.drawString(graphics, values[valueIndex], valueX, y + 5, 3);
            }
        }
    }

    /**
     * Installs a new list and resets the cursor and scrolling. backKeyMask and forwardKeyMask collect
     * the key masks that step the cursor back and forward.
     */
    private static void setMenuItems(int flags, String[] items, String subtitle, int[] icons) {
        listItems = items;
        menuTitle = subtitle;
        blockedSlots = icons;
        cursor = 0;
        backKeyMask = 0;
        forwardKeyMask = 0;
        scrollTop = 0;
        // bit 0: up/down keys move the cursor, bit 1: left/right keys move it
        if ((flags & 1) != 0) {
            backKeyMask |= 0x404;
            forwardKeyMask |= 0x900;
        }
        if ((flags & 2) != 0) {
            backKeyMask |= 0x1010;
            forwardKeyMask |= 0x2040;
        }
    }

    private static void clearMenuItems() {
        listItems = null;
        menuTitle = null;
        blockedSlots = null;
    }

    private static void resetMenuStack() {
        menuDepth = 0;
        savedCursors[0] = 0;
        savedScrolls[0] = 0;
    }

    /**
     * menuDepth is the stack depth. Each push must be matched by a pop, and the depth must stay
     * within the length of choices and savedScrolls.
     */
    public static void pushMenuState() {
        savedCursors[menuDepth] = cursor;
        savedScrolls[menuDepth] = scrollTop;
        menuDepth++;
    }

    public static void popMenuState() {
        menuDepth--;
        cursor = savedCursors[menuDepth];
        scrollTop = savedScrolls[menuDepth];
    }

    static void drawMessageScreen(String title, int leftLabel, int rightLabel, String message) {
        if (iconSprite != null) {
            iconSprite.drawFrame(graphics, 0, 0, 0, 0);
        }
        if (title != null) {
            int titleX = (128 - mainFont.stringWidth(title)) / 2;
            mainFont.setPalette(0);
            mainFont.drawString(graphics, title, titleX, 3, 0);
        }
        drawMenuLabels(leftLabel, rightLabel, true);
        if (message != null) {
            fillRect(1738215, 6, 43, 116, 30);
            smallFont.drawWrapped(graphics, message, 64, 58, 3, 114);
        }
    }

    static void drawTitledScreen(String header, int leftLabel, int rightLabel) {
        if (screenState == 36 && GameLevelScreen.state == 3) {
            graphics.drawImage(GameScreen.background, -GameScreen.viewX, -GameScreen.viewY, 0);
            GameScreen.dimScreen();
        } else if (splashImage != null) {
            graphics.drawImage(splashImage, 0, 9, 0);
        } else if (splashSprite != null) {
            splashSprite.drawFrame(graphics, 0, 0, 9, 0, 0, 0);
        } else {
            fillRect(14668239, 0, 0, 128, 116);
        }
        drawMessageScreen(header, leftLabel, rightLabel, null);
    }

    private static int updateMenuList(boolean drawItems, int leftLabel, int rightLabel) {
        int length = listItems.length;
        int scrolling = (length > 5 && drawItems) ? 1 : 0;
        // -1 for a back key in backKeyMask, +1 for a forward key in forwardKeyMask, 0 for none. Back
        // wins if both are down.
        int step = (keyState & backKeyMask) != 0 ? -1 : (keyState & forwardKeyMask) != 0 ? 1 : 0;
        int result = -1;
        if (!(step == 0 && cursor != -1 && (blockedSlots == null || blockedSlots[0] != cursor))) {
            int blocked = 1;
            if (cursor == -1) {
                cursor = 0;
            }
            // only five rows fit; keep the cursor inside the visible window
            if (scrolling != 0) {
                if (step > 0) {
                    int oldAnchor = scrollTop;
                    if (cursor > 2) {
                        if (cursor == listItems.length - 1) {
                            scrollTop = 0;
                        } else if (oldAnchor < listItems.length - 5) {
                            scrollTop++;
                        }
                    }
                } else if (step < 0) {
                    int oldAnchor = scrollTop;
                    if (cursor < scrollTop + 2) {
                        if (cursor == 0) {
                            scrollTop = listItems.length - 5;
                        } else if (oldAnchor - 1 > 0) {
                            scrollTop--;
                        } else {
                            scrollTop = 0;
                        }
                    }
                }
            }
            if (step == 0) {
                step = 1;
            }
            // step over blocked entries
            while (blocked != 0) {
                cursor += step;
                if (cursor == -1) {
                    cursor = listItems.length - 1;
                } else if (cursor == listItems.length) {
                    cursor = 0;
                }
                blocked = 0;
                if (blockedSlots != null) {
                    for (int slot = 0; slot < blockedSlots.length && (blocked = blockedSlots[slot] == cursor ? 1 : 0) == 0; slot++) {
                    }
                }
            }
            if (step < 0 && cursor == 0) {
                scrollTop = 0;
            }
            result = -3;
        }
        if ((keyState & 0x14020) != 0) {
            if (scrolling != 0) {
                bottomButton = null;
                cursorSprite = null;
            }
            return cursor;
        }
        if ((keyState & 0x8000) != 0 && screenState != 7) {
            if (scrolling != 0) {
                bottomButton = null;
                cursorSprite = null;
            }
            return -2;
        }
        if (drawItems) {
            int itemCount = listItems.length;
            int endEntry = scrolling != 0 ? scrollTop + 5 : itemCount;
            int visibleRows = scrolling != 0 ? 5 : itemCount;
            int topY = 24 + ((75 - (visibleRows * 15)) / 2);
            if (redraw) {
                drawTitledScreen(menuTitle, leftLabel, rightLabel);
            } else if (result == -3) {
                int restoreTop = topY;
                int restoreBottom = topY + ((endEntry - scrollTop) * 15);
                if (scrolling != 0) {
                    restoreTop = 10;
                    restoreBottom = 109;
                }
                graphics.drawRegion(splashImage, 0, restoreTop - 9, 128, restoreBottom - restoreTop, 0, 0, restoreTop, 0);
            }
            for (int entry = scrollTop; entry < endEntry; entry++) {
                drawMenuEntry(redraw || result == -3, entry, topY + ((entry - scrollTop) * 15));
            }
        }
        if (scrolling != 0) {
            if (result != -3 && !redraw) {
                graphics.drawRegion(splashImage, 28, 1, 8, 10, 0, 28, 10, 0);
                graphics.drawRegion(splashImage, 28, 90, 8, 10, 0, 28, 99, 0);
            }
            if (cursorSprite == null) {
                cursorSprite = new Animation(iconSprite, 5, 0);
                bottomButton = new Animation(iconSprite, 6, 0);
            }
            cursorSprite.drawAt(32, 20);
            bottomButton.drawAt(32, 99);
        }
        return result;
    }

    private static void drawMenuEntry(boolean redrawAll, int index, int y) {
        int textX = 2;
        if (redrawAll) {
            int selFrame = iconSprite.frameIndex(2, 0);
            int selHeight = iconSprite.frameHeight(selFrame);
            int idleFrame = iconSprite.frameIndex(3, 0);
            int idleHeight = iconSprite.frameHeight(idleFrame);
            int idleWidth = iconSprite.frameWidth(idleFrame);
            int module = 3;
            if (index == cursor) {
                textX += 5;
                fillRect(1738215, 7, y, 75, selHeight);
                graphics.drawLine(7, y + selHeight + 1, 127, y + selHeight + 1);
                module = 2;
            } else {
                fillRect(5723991, 2, y, 75, selHeight);
                graphics.drawLine(2, y + idleHeight + 1, 77 + idleWidth, y + idleHeight + 1);
            }
            iconSprite.drawFrame(graphics, module, 0, 75 + textX, y);
        }
        if (hasPromotions) {
            if (index == 6 && screenState == 7) {
                textX = 2 + (index == cursor ? 5 : 0);
                graphics.drawRegion(splashImage, textX + 85 + 2, y - 9, 26, 10, 0, textX + 85 + 2, y, 0);
                smallFont.setPalette(2);
                if (!catalogSeen) {
                    // two-phase wiggle of the badge icon
                    if (animTick % 6 < 3) {
                        promoSprite.drawFrame(graphics, 16, textX + 85 + 3, y + 2, 0, 0, 0);
                    } else {
                        promoSprite.drawFrame(graphics, 16, textX + 85 + 3 + 3, y + 2, 0, 0, 0);
                    }
                }
            } else {
                smallFont.setPalette(0);
            }
        }
        if (redrawAll) {
            smallFont.drawString(graphics, listItems[index], textX + 1, y + 5, 6);
        }
    }

	private static void drawGauge(int color, int y, int width, int height, int percent) {
		graphics.setColor(0x1A85E7);
		int x = (128 - width) / 2;
		graphics.drawLine(x, y - 2, x + width, y - 2);
		graphics.drawLine(x, y + height + 1, x + width, y + height + 1);
		if (percent == -1) percent = 100; // full if -1
		fillRect(color, x, y, percent * width / 100, height);
		if (screenState != 2 && redraw) {
			mainFont.setPalette(0);
			mainFont.drawString(graphics, getString(0, 8), 64, 115, 33);
		}
	}

	public static void drawMenuLabels(int left, int right, boolean iconStyle) {
		if (iconStyle && iconSprite != null) iconSprite.drawFrame(graphics, 1, 0, 0, 116);
		else if (GameScreen.pauseState != -1 && screenState == 11) {
			fillRectRgb(0, 105, 128, 11, 0, 60);
		}
		smallFont.setPalette(0);
		if (left != -1) smallFont.drawString(graphics, getString(0, left), 1, 115, 36);
		if (right != -1) {
			// A right label equal to "a" is drawn with mainFont instead of smallFont.
			if (getString(0, right).compareTo("a") == 0) mainFont.drawString(graphics, getString(0, right), 128, 115, 40);
			else smallFont.drawString(graphics, getString(0, right), 128, 115, 40);
		}
	}

	private static void resetActiveSlots() {
		matchSettings[0] = 0;
		matchSettings[1] = options[3];
		matchSettings[2] = options[1];
		matchSettings[3] = options[2];
		matchSettings[4] = 0;
	}

	private static void startRandomMatch() {
		playerTeam = randomBetween(0, 9);
		do {
			opponentTeam = randomBetween(0, 9);
		} while (opponentTeam == playerTeam);
		resetActiveSlots();
		startMatch();
	}

	private static void updateMenu() {
		int choice;
		if (exitPromptShown) {
			if (redraw) {
				graphics.drawImage(splashImage, 0, 9, 0);
				drawMessageScreen(getString(1, 11), 5, 4, getString(0, 22));
				redraw = false;
			}
			if ((keyState & 0x8000) != 0) {
				exitPromptShown = false;
				redraw = true;
				openMainMenu(false);
				return;
			} else if ((keyState & 0x14020) != 0) {
				GloftTO2007.exitGame();
				return;
			}
		} else {
			choice = updateMenuList(true, -1, 2);
			redraw = false;
			if (choice >= 0) {
				// Menu row choice maps to mode choice + 2. With ads enabled, row 6 becomes mode 100
				// and later rows shift down one, so row 7 gives mode 8.
				gameMode = choice + 2;
				if (hasPromotions) {
					if (choice == 6) gameMode = 100;
					if (choice > 6) gameMode--;
				}
				pushMenuState();
				if (gameMode != 11) {
					clearMenuItems();
				}
				switch (gameMode) {
				case 2:
				case 6:
					stopSound(6);
					startRandomMatch();
					break;
				case 3:
					stopSound(6);
					unloadSounds();
					openMatchSetup();
					break;
				case 4:
					stopSound(6);
					unloadSounds();
					openTournamentMenu();
					break;
				case 5:
					stopSound(6);
					unloadSounds();
					openCareerMenu();
					break;
				case 8:
					openSettingsMenu();
					break;
				case 9:
					openHelp();
					break;
				case 7:
					stopSound(6);
					screenState = 29;
					break;
				case 10:
					openCredits();
					break;
				case 11:
					redraw = true;
					exitPromptShown = true;
					break;
				case 100:
					catalogSeen = true;
					accessRecord(true, 12);
					screenState = 38;
					break;
				}
			}
		}
	}

	private static void drawBackground() {
		for (int j = 0; j < 116; j++) {
			graphics.setColor(100 + (j * (250 - 100) / 116));
			graphics.fillRect(0, j, 128, 1);
		}
	}

	private static void updateCredits() {
		if ((keyState & 0x8000) != 0) {
			openMainMenu(false);
			creditsFrame = 0;
			creditLines = null;
			resetClip();
			return;
		} else if ((keyState & 0x900) != 0) {
			creditsSpeed++;
			if (creditsSpeed > 8) creditsSpeed = 8;
		} else if ((keyState & 0x404) != 0) {
			creditsSpeed--;
			if (creditsSpeed < 1) creditsSpeed = 1;
		}
		if (creditsFrame == 0) {

			if (creditLines == null) {
				String text = stringTables[1][167].toUpperCase();
				int len = text.length();
				int breakCount = 0;
				for (int i = 0; i < len; i++)
					if (text.charAt(i) == '\n') breakCount++;
				creditLines = new String[breakCount + 1];
				for (int i = 0; i < creditLines.length; i++) {
					try {
						int j = text.indexOf("\n");
						creditLines[i] = text.substring(0, j);
						text = text.substring(j + 1);
					} catch (Exception e) {
						creditLines[breakCount] = text;
					}
					if (i == 2) creditLines[i] = creditLines[i] + ("  " + version).toUpperCase();
				}

			}
			creditsOffset = -96;
			creditsFrame = 1;
			firstCreditLine = 0;
			if (lineHeight < smallFont.getLineHeight() + 5) lineHeight = smallFont.getLineHeight() + 5;
		} else {
			if (redraw) {
				resetClip();
				drawBackground();
				drawMessageScreen(stringTables[1][10], 1, -1, null);
				graphics.setClip(0, 10, 128, 96);
				redraw = false;
			} else {
				graphics.setClip(0, 10, 128, 96);
				drawBackground();
			}
			// Draws SCROLL_LINES lines from firstCreditLine on, so creditLines needs at least that many
			// entries.
			for (int i = firstCreditLine; i < firstCreditLine + SCROLL_LINES; i++) {
				smallFont.drawString(graphics, creditLines[i], 64, 10 + lineHeight * i - creditsOffset, 17);
			}
			// creditsSpeed is the scroll speed in pixels per frame, which the keys above keep
			// within 1..8.
			creditsOffset += creditsSpeed;
			if (96 + creditsOffset > lineHeight * SCROLL_LINES) {
				// Moves the first drawn line once the window passes the drawn block. With
				// lineHeight 10 and creditsOffset 200, (96+200)/10 - 20 = 9.
				firstCreditLine = (96 + creditsOffset) / lineHeight - SCROLL_LINES;
				if (firstCreditLine >= creditLines.length - SCROLL_LINES) firstCreditLine = creditLines.length - SCROLL_LINES;
				// When the whole text has scrolled past, the scroll restarts from the top. creditLines
				// is kept, so it is not split again.
				if (creditsOffset >= lineHeight * creditLines.length) {
					creditsFrame = 0;
					firstCreditLine = 0;
					return;
				}
			}
		}
		creditsFrame++;
	}

	private static void drawPanel(Animation panel, int x, int y) {
		fillRect(0xFFFFFF, x, y, 22, 21);
		fillRect(0x747474, x + 1, y + 1, 20, 19);
		graphics.setClip(x + 1, y + 1, 20, 19);
		panel.drawAt(x + 11, y + 22);
		resetClip();
	}

	private static void drawSlotDetails(Animation panel, int slot, String body, int x, int y, boolean compact, boolean panelRight, boolean showDetails) {
		int startX = x;
		int startY = y;
		int panelX = 0;
		int panelY = 0;
		// compact selects the compact layout. panelRight then places the 22-pixel panel just right
		// of the 58-pixel box (x+58) or just left of it (x-22).
		if (!compact) {
			if (showDetails) {
				drawButton(0x98A5A5, 0x1A85E7, playerNames[slot], x, y, 60, 46, 6, smallFont, 1, 6, false);
				drawLabel(body, x + 60 - 15, y - 1, 15, 7, 0x1A85E7, smallFont, 1, 6);
				y += 8;
				x += 30;
				drawLabel("" + playerHeights[slot] + " " + getString(0, 27), x, y, 29, 8, 0x575757, smallFont, 0, 6);
				y += 10;
				drawLabel("" + playerWeights[slot] + " " + getString(0, 28), x, y, 29, 8, 0x575757, smallFont, 0, 6);
				y += 10;
				x -= 29;
				drawLabel(playerNotes[slot], x, y + 1, 58, 7, 0x575757, smallFont, 0, 6);
				y += 9;
				fillRect(0x575757, x, y, 58, iconSprite.frameWidth(iconSprite.frameIndex(7, 0)) + 2);
				arrowSprite.drawFrame(graphics, 11 + playerCountries[slot], 0, x + 49, y + 2);
			}
			panelX = startX + 2;
			panelY = startY + 7;
		} else {
			panelX = x + (panelRight ? 58 : -22);
			panelY = y;
			if (showDetails) {
				drawButton(0x98A5A5, 0x1A85E7, playerNames[slot], x + 1, y, 58, 24, 8, smallFont, 1, 6, false);
				drawLabel(body, x + 29 + 12, y, 18, 7, 0x1A85E7, smallFont, 0, 6);
				y += 9;
				x = x + 4;
				drawLabel("" + playerHeights[slot] + " " + getString(0, 27), x - 2, y, 28, 7, 0x575757, smallFont, 0, 6);
				drawLabel("" + playerWeights[slot] + " " + getString(0, 28), x + 29 - 2, y, 28, 7, 0x575757, smallFont, 0, 6);
				y += 7;
				arrowSprite.drawFrame(graphics, 11 + playerCountries[slot], 0, x + 29 + 12, y + 2);
			}
		}
		if (showDetails) {
			// One icon per playerStars[slot], each spaced one pixel wider than the icon frame.
			for (int i = 0; i < playerStars[slot]; i++)
				iconSprite.drawFrame(graphics, 7, 0, x + 5 + i * (iconSprite.frameWidth(iconSprite.frameIndex(7, 0)) + 1), y + 4);
		}
		if (!isLargeField() || gameMode != 3) {
			drawPanel(panel, panelX, panelY);
			animatePortrait(panel);
		}
	}

	private static void applyTeamColors(int team, int palette) {
		playerSprite.applyColors(extraSprite.getPalette(team), palette, null);
		courtSprite.applyColors(extraSprite.getPalette(team), palette, null);
	}

	private static void useTeamPalette(int palette) {
		playerSprite.setPalette(palette);
		courtSprite.setPalette(palette);
	}

	private static int[] compactValues(int values[]) {
		int count = 0;
		for (int i = 0; i < values.length; i++) {
			if (values[i] != -1) count++;
		}
		if (count == 0) return null;
		int out[] = new int[count];
		int j = 0;
		for (int i = 0; i < values.length; i++) {
			if (values[i] != -1) out[j++] = values[i];
		}
		return out;
	}

	private static void animatePortrait(Animation sprite) {
		if (sprite.sprite == null || sprite.finished) {
			sprite.play(playerSprite, 0, 0);
			sprite.timer = randomBetween(12, 36);
			return;
		}
		// A negative loopCount leaves the sprite as it is.
		if (sprite.loopCount < 0) return;
		if (--sprite.timer <= 0) {
			int anim;
			if ((anim = sprite.animId) == 0) {
				sprite.play(playerSprite, randomBetween(0, 1) == 0 ? 1 : 2, 0);
				sprite.timer = randomBetween(12, 24);
				return;
			}

			if (sprite.animId == 1) {
				anim = randomBetween(0, 1) == 0 ? 5 : 11;
			} else anim = randomBetween(0, 1) == 0 ? 4 : 10;
			sprite.play(courtSprite, anim, -1);
			sprite.timer = 0;
		}
	}

	private static int findFreeIndex(int values[]) {
		int index = -1;
		for (index = 0; index < values.length && values[index] != -1; index++)
			;
		return index == values.length ? -1 : index;
	}

	static String slotName(int playerId, int primaryIndex, int secondaryIndex) {
		// A primaryIndex of -1 means the plain player name by id. Otherwise the name is built from
		// the two table parts.
		if (primaryIndex == -1) return playerNames[playerId];
		return (nameFirstParts[primaryIndex] + nameSecondParts[secondaryIndex]);
	}

	private static void drawReel(int y, int base, int highlight, int borderColor) {
		graphics.setColor(0x575757);
		graphics.fillRect(25, y, 78, 20);
		smallFont.setPalette(1);
		// draw fade area
		for (int i = 25; i >= 0; i--) {
			int r, g, b;
			r = 87 + i * 3;
			if (r > 255) r = 255;
			g = 87 + i * 3;
			if (g > 255) g = 255;
			b = 87 + i * 3;
			if (b > 255) b = 255;
			graphics.setColor(r, g, b);
			graphics.drawLine(128 - 25 + i, y, 128 - 25 + i, y + 19);
			graphics.drawLine(25 - i, y, 25 - i, y + 19);
		}
		arrowSprite.drawFrame(graphics, 32, 0, 1, y + 12);
		arrowSprite.drawFrame(graphics, 33, 0, 127, y + 12);
		y += 10;
		y += 1;
		int offset = 22;
		int borderX = 52;
		for (int i = 0; i < 5; i++) {
			int current = (i + base - 2 + 10) % 10;
			int x = 20 + i * offset;
			arrowSprite.drawFrame(graphics, 0 + current, 0, x, y);
			if ((screenState != 13) || (highlight == -1) || (current != highlight)) continue;
			iconSprite.drawFrame(graphics, 4, 0, x, y);
		}

		graphics.setColor(borderColor);
		graphics.drawRect(borderX, y - 11, 24, 19);
		graphics.drawRect(borderX + 1, y - 11 + 1, 22, 17);
		smallFont.setPalette(0);
	}

	private static void updateSelection() {
		int result = updateMenuList(false, -1, -1);
		if (result == -2) {
			clearMenuItems();
			openMatchSetup();
			useTeamPalette(0);
			return;
		}
		if (result >= 0) {
			if (cursor >= 0) {
				if (isLargeField() && gameMode != 4) {
					if (firstPick == -1) firstPick = result;
					// The picks gather in pickedTeams. When the only free entry is the last one, the
					// current pick completes the set and play starts.
					int index = findFreeIndex(pickedTeams);
					if (index == pickedTeams.length - 1) {
						playerTeam = pickedTeams[0];
						partnerTeam = pickedTeams[1];
						opponentTeam = pickedTeams[2];
						opponentPartnerTeam = result;
						clearMenuItems();
						startMatch();
						return;
					} else {
						pickedTeams[index] = result;
						result = -3;
						int savedCursor = cursor;
						setMenuItems(2, getStrings(1, 44, 53), getString(1, 24), pickedTeams);
						cursor = savedCursor;
						advanceBlockedCursor();
					}
				} else if (firstPick == -1 && ((isLargeField() && gameMode == 4) || (gameMode == 3))) {
					firstPick = result;
					result = -3;
					blockedSlots = new int[]{
							firstPick
					};
					advanceBlockedCursor();
				} else {
					if (gameMode == 4) {
						if (!isLargeField()) {
							firstPick = cursor;
							cursor = -1;
						}
						assignSlots(slotCount(groupRounds()), firstPick, cursor);
						clearMenuItems();
						openBracketScreen(true);
						return;
					} else {
						playerTeam = firstPick;
						opponentTeam = cursor;
						clearMenuItems();
						startMatch();
						return;
					}
				}
			}
		}
		if (result == -3) {
			int frame;
			if (isLargeField() && gameMode == 3) {
				int index = findFreeIndex(pickedTeams);
				if (index != -1) applyTeamColors(cursor, index);
			} else {
				if (firstPick == -1) frame = 0;
				else frame = 1;
				applyTeamColors(cursor, frame);
			}
		}
		int reelColor = 0xffffff, n;
		if (redraw || result == -3) drawTitledScreen(menuTitle, 1, 2);
		if (isLargeField() && gameMode == 3) {
			int team = 0;
			int panelX = 0;
			int step = 0;
			// Draws up to four panels. It stops at the first one whose preceding pickedTeams entry
			// is still -1 (unpicked).
			for (int pick = 0; pick < 4; pick++) {
				team = cursor;
				n = pick > 1 ? 1 : 0;
				String body = pick > 0 ? getString(0, 10) : getString(0, 11);
				Animation panel = cursorSprite;
				switch (pick) {
				case 1:
					panel = bottomButton;
					break;

				case 2:
					panel = previewAnimation;
					break;

				case 3:
					panel = secondPreviewAnimation;
					break;
				}
				if (pick == 0) {
					if (pickedTeams[0] != -1) team = pickedTeams[0];
				} else {
					if (pickedTeams[pick - 1] == -1) break;
					else if (pickedTeams[pick] != -1) team = pickedTeams[pick];
					if (pick > 1 && (redraw || result == -3)) {
						fillRect(0x1A85E7, 0, 63, 128, 14);
						fillRect(0x575757, 0, 64, 128, 12);
						mainFont.setPalette(1);
						mainFont.drawString(graphics, getString(0, 12), 64, 68, 17);
					}
				}
				useTeamPalette(pick);
				if (pick == 1) reelColor = 0xffffff;
				else {
					if (pick >= 2) reelColor = 0xffd600;
				}
				boolean rightColumn = (pick % 2) == 1;
				panelX = 64 + (rightColumn ? 2 : -60);
				step = 35 + (n != 0 ? 46 : 0);
				drawSlotDetails(panel, team, body, panelX, step, true, rightColumn, redraw || result == -3);
			}

		} else {
			if (redraw || result == -3) {
				int first = cursor;
				int second = -1;
				if (firstPick != -1) {
					first = firstPick;
					second = cursor;
				}
				drawPanel(0, 84, playerSkills[first], second != -1 ? playerSkills[second] : null, false);
			}
			for (n = 0; n < 2; n++) {
				int index = cursor;
				int step = 2;
				String body = getString(0, 11);
				Animation panel = cursorSprite;
				if (n == 0) {
					if (firstPick != -1) index = firstPick;
					useTeamPalette(0);
				} else {
					if (firstPick == -1) break;
					step = 66;
					panel = bottomButton;
					body = getString(0, 10);
					useTeamPalette(1);
					mainFont.setPalette(1);
				}
				if (n == 1) {
					if (gameMode != 4) reelColor = 0xffd600;
					else reelColor = 0xffffff;
				}
				drawSlotDetails(panel, index, body, step, 35, false, false, redraw || result == -3);
			}
		}
		if (redraw || result == -3) drawReel(11, cursor, firstPick, reelColor != 0xffd600 ? 0x1A85E7 : 0xB80000);
		redraw = false;
	}

	private static void advanceBlockedCursor() {
		if (blockedSlots == null) return;
		int j;
		do {
			for (j = 0; j < blockedSlots.length && cursor != blockedSlots[j]; j++)
				;
			if (j == blockedSlots.length) break;
			cursor++;
			if (cursor == 10) cursor = 0;
		} while (true);
	}

	/**
	 * Returns an index chosen uniformly among entries with teamTaken 0, or -1 when all are used.
	 */
	private static int pickUnusedTeam() {
		int count = 0;
		int i;
		for (i = 0; i < 10; i++) {
			if (teamTaken[i] == 0) count++;
		}
		if (count == 0) return -1;
		int choice = randomBetween(0, count - 1);
		int j = 0;
		for (i = 0; i < 10; i++) {
			if (teamTaken[i] == 0) {
				if (j == choice) return i;
				j++;
			}
		}
		return -1;
	}

	private static void assignSlots(int count, int playerPick, int partnerPick) {
		if (playerSlot == -1) {
			playerSlot = randomBetween(0, count - 1);
			if (playerPick == -1) playerPick = randomBetween(0, 9);
			playerIds[playerSlot] = playerPick;
			teamTaken[playerPick] = 1;
			if (isLargeField()) {
				// Rerolls until an entry with teamTaken 0 is found, so at least one must remain
				// unused.
				if (partnerPick == -1) {
					do {
						partnerPick = randomBetween(0, 9);
					} while (teamTaken[partnerPick] != 0);
				}
				playerIds[sibling(playerSlot)] = partnerPick;
				teamTaken[partnerPick] = 1;
			}
		}
		// bracketDepth must be nonzero.
		int ratio = totalMatches / bracketDepth;
		for (int i = 0; i < count; i++) {
			if (playerIds[i] != -1) continue;
			int pick = pickUnusedTeam();
			// A generated name is used when no unused entry is left or when the roll exceeds
			// roundCount + 1.
			if (pick == -1 || randomBetween(1, ratio) > roundCount + 1) {
				if (pick == -1) pick = randomBetween(0, 9);
				int primaryIndex, secondaryIndex, j;
				do {
					primaryIndex = randomBetween(0, nameFirstParts.length - 1);
					secondaryIndex = randomBetween(0, nameSecondParts.length - 1);
					for (j = 0; j < slotNameParts.length; j++) {
						if (slotNameParts[j][0] == primaryIndex && slotNameParts[j][1] == secondaryIndex) break;
					}
				} while (j != slotNameParts.length);
				slotNameParts[i][0] = (byte) primaryIndex;
				slotNameParts[i][1] = (byte) secondaryIndex;
			} else teamTaken[pick] = 1;
			playerIds[i] = pick;
		}
	}

	private static void drawSlotList(int x, int y, int selectedSlot, int shownTeam, int count) {
		int rowHeight, lineSpace;
		if (screenState == 15) {
			rowHeight = 7;
			lineSpace = 8;
		} else {
			rowHeight = 10;
			lineSpace = 12;
		}
		// rowGap is the gap above each row. The background holds count rows plus one trailing gap:
		// on screen 15 with 8 rows that is 8*8 + 1 = 65 pixels.
		int rowGap = lineSpace - rowHeight;

		fillRect(0x98A5A5, x, y, 55, count * (rowHeight + rowGap) + rowGap);
		String name;
		for (int i = 0; i < count; i++) {
			int pairShift = (isLargeField() ? (0 + ((i % 2) == 0 ? 1 : -1)) : 0);
			name = null;
			if (i == selectedSlot) {
				name = playerNames[shownTeam];
				graphics.setColor(255, 255, 0);

				if (!isLargeField()) graphics.drawRect(x + 2 - 1, y + rowGap + i * (rowHeight + rowGap) + pairShift - 1, 52, rowHeight + 1);
				graphics.setColor(0x1A85E7);
			} else {
				if (playerIds[i] != -1) {
					name = slotName(playerIds[i], slotNameParts[i][0], slotNameParts[i][1]);
					graphics.setColor(0x1A85E7);

				} else graphics.setColor(0x575757);

			}
			graphics.fillRect(x + 2, y + rowGap + i * (rowHeight + rowGap) + pairShift, 51, rowHeight);

			if (i == playerSlot) {
				smallFont.setPalette(1);
				smallFont.drawString(graphics, getString(0, 11), x + 55 - 2, y + rowGap + i * (rowHeight + rowGap) + pairShift + 1, 8);
				smallFont.setPalette(0);
			}
			if (name != null) {
				mainFont.setPalette(0);
				smallFont.drawString(graphics, name, x + 2 + 2, y + rowGap + i * (rowHeight + rowGap) + pairShift + 1, 0);
			}
		}
		if (isLargeField() && selectedSlot >= 0) {
			graphics.setColor(255, 255, 0);
			int slot = selectedSlot;
			int pairShift = 0;
			if (slot % 2 == 0) pairShift = 1;
			else pairShift = -1;
			graphics.drawRect(x + 2 - 1, y + selectedSlot * (rowHeight + rowGap) + pairShift + rowGap, 52, rowHeight - 1);
		}
	}

    private static void updateCustomBracket() {
        int refreshDetails = 0;
        int refreshMarker = 0;
        int key = updateMenuList(false, -1, -1);
        int shownTeam = cursor;
        int freeSlot = findFreeIndex(playerIds);
        if (listItems.length == 10) {
            if ((keyState & 2) != 0 && freeSlot >= 0) {
                assignSlots(8, -1, -1);
                freeSlot = -1;
                cursor = playerIds[playerSlot];
                shownTeam = cursor;
                applyTeamColors(cursor, 0);
                redraw = true;
            } else if ((keyState & 8) != 0) {// clear
                for (int slot = 0; slot < playerIds.length; slot++) {
                    int team;
                    if ((team = playerIds[slot]) != -1) {
                        teamTaken[team] = 0;
                        playerIds[slot] = -1;
                    }
                }
                playerSlot = -1;
                blockedSlots = null;
                freeSlot = 0;
                redraw = true;
            }
            if (key == -2) {
                clearMenuItems();
                openMatchSetup();
                return;
            }
            if (key == -3 && freeSlot >= 0) {
                refreshDetails = 1;
                refreshMarker = 1;
                applyTeamColors(cursor, 0);
            } else if (key >= 0 && cursor >= 0) {
                if (freeSlot != -1) {
                    pushMenuState();
                    setMenuItems(1, new String[8], getString(1, 24), new int[] { playerSlot });
                    cursor = freeSlot;
                } else {
                    openBracketScreen(true);
                    menuDepth = 1;
                }
            }
        } else {
            // menuDepth is 1-based.
            shownTeam = savedCursors[menuDepth - 1];
            if (key == -2) {
                setMenuItems(2, getStrings(1, 44, 53), getString(1, 24), compactValues(playerIds));
                popMenuState();
            } else if (key >= 0 && cursor >= 0) {
                playerIds[cursor] = savedCursors[menuDepth - 1];

                if (playerSlot == -1) {
                    playerSlot = cursor;
                }
                teamTaken[playerIds[cursor]] = 1;
                setMenuItems(2, getStrings(1, 44, 53), getString(1, 24), compactValues(playerIds));

                popMenuState();
                advanceBlockedCursor();

                shownTeam = cursor;
                if ((freeSlot = findFreeIndex(playerIds)) == -1) {
                    cursor = playerIds[playerSlot];
                    shownTeam = cursor;
                    redraw = true;
                } else {
                    refreshMarker = 1;
                    refreshDetails = 1;
                }
                applyTeamColors(cursor, 0);
            }
        }

        int incomplete = playerSlot != -1 && freeSlot != -1 ? 0 : 1;
        if (redraw) {
            drawTitledScreen(menuTitle, 1, freeSlot == -1 ? 72 : 2);
        }

        if (listItems.length == 10) {
            drawSlotList(71, 32, -1, -1, 8);
        } else {
            drawSlotList(71, 32, cursor, shownTeam, 8);
        }


        drawSlotDetails(cursorSprite, shownTeam, getString(0, incomplete != 0 ? 11 : 10), 1, 34, false, false, refreshDetails != 0 || redraw);


        if (refreshDetails != 0 || redraw) {
            drawPanel(0, 80, playerSkills[shownTeam], null, true);
        }

        if (refreshMarker != 0 || redraw) {
            drawReel(11, shownTeam, -1, incomplete != 0 ? 1738215 : 12058624);
        }
        redraw = false;
    }

    private static boolean isRowScored(int row) {
        for (int i = 0; i < bracket[row].length; i++) {
            if (bracket[row][i] != 0) {
                return true;
            }
        }
        return false;
    }

    private static int teamStrength(int team, boolean generated) {
        int weight = 0;
        // Team 10, the career player's team (see updateNewOrContinue), has a fixed weight of 100.
        if (team == 10) {
            return 100;
        }

        for (int i = 0; i < 5; i++) {
            weight = weight + playerSkills[team][i];
            weight = weight + cupSkillBonus[team][i];
        }

        if (generated) {
            weight = (weight*66)/100;
        }

        return weight;
    }

    /** Decides the other pairings of a round at random, weighted by team strength. */
    private static void decideOtherPairs(int row) {
        for (int i = 0; i < bracket[row].length; i = i + 2) {
            int a = findSlot(row, i);
            int b = findSlot(row, i + 1);


            if (isLargeField()) {
                a = a * 2;
                b = b * 2;
            }

            int weightA = teamStrength(playerIds[a], slotNameParts[a][0] != -1);
            int weightB = teamStrength(playerIds[b], slotNameParts[b][0] != -1);

            if (isLargeField()) {
                weightA = weightA + teamStrength(playerIds[a + 1], slotNameParts[a + 1][0] != -1);
                weightB = weightB + teamStrength(playerIds[b + 1], slotNameParts[b + 1][0] != -1);

            }

            // The first entrant of a pair wins with chance of about weightA / (weightA + weightB).
            // With weights 100 and 50 that is roughly two in three. The winner's position gets 2
            // and the loser keeps 0.
            if (randomBetween(0, weightA + weightB) < weightA) {
                bracket[row][i] = 2;
            } else {
                bracket[row][i + 1] = 2;
            }
        }
    }

    private static int sibling(int j) {
        return (j&1) == 0 ? j + 1 : j - 1;
    }

    /** Follows the winners back down to the first round to find the slot behind a bracket position. */
    private static int findSlot(int row, int index) {
        if (row == baseDepth()) {
            return index;
        } else {
            int feederIndex = index << 1;

            if (bracket[row - 1][feederIndex] < bracket[row - 1][feederIndex + 1]) {
                feederIndex++;
            }

            return findSlot(row - 1, feederIndex);
        }
    }

    private static int rowOffset(int row) {
        return playerSlot >> (row - baseDepth() + (isLargeField() ? 1:0));
    }

    private static int slotCount(int rounds) {
        // Called with groupRounds(): 3 rounds gives 8 slots, and 2 rounds in the large field also
        // gives 8.
        return 1 << (rounds + (isLargeField() ? 1:0));
    }

    private static void resetBracket() {
        for (int i = 0; i < bracket.length; i++) {
            for (int j = 0; j < bracket[i].length; j++) {
                bracket[i][j] = 0;
            }
        }

        matchIndex = 0;
        confirmed = false;
        startPending = false;
        lastResult = 0;
        totalScore = 0;
    }

    private static int currentRow() {
        return baseDepth() + (matchIndex % bracketDepth);
    }

    private static int baseDepth() {
        return 3 - groupRounds();
    }

    private static int groupRounds() {
        // Matches are split into groups of bracketDepth rounds, and a trailing group holds the
        // remainder. With totalMatches 5 and depth 3, matches 0-2 have 3 rounds (base row 0, 8
        // slots) and matches 3-4 have 2 (base row 1, 4 slots).
        if (matchIndex / bracketDepth < totalMatches / bracketDepth) {
            return bracketDepth;
        } else {
            return totalMatches % bracketDepth;
        }
    }

    private static void readPlayerState(int[] out, int index) {
        out[0] = playerIds[index];
        out[1] = slotNameParts[index][0];
        out[2] = slotNameParts[index][1];
    }

    private static void writePlayerState(int[] in, int index) {
        playerIds[index] = (byte) in[0];
        slotNameParts[index][0] = (byte) in[1];
        slotNameParts[index][1] = (byte) in[2];
    }

    private static void advanceRound() {
        matchIndex++;
        int current = currentRow();
        int base = baseDepth();

        if (matchIndex < totalMatches && current == base) {
            // The player's entries must be copied out before resetSlots() wipes slotTeams and
            // slotNameParts.
            readPlayerState(savedSlot, playerSlot);
            if (isLargeField()) readPlayerState(savedPartnerSlot, sibling(playerSlot));

            resetSlots();

            playerSlot = randomBetween(0, slotCount(groupRounds()) - 1);
            writePlayerState(savedSlot, playerSlot);
            if (isLargeField()) writePlayerState(savedPartnerSlot, sibling(playerSlot));

            roundCount++;
            assignSlots(slotCount(groupRounds()), -1, -1);

            if (careerMode) {
                applyEventSettings();
            }
        }
    }

    private static void resetSlots() {
        bracket = new byte[3][];
        bracket[0] = new byte[8];
        bracket[1] = new byte[4];
        bracket[2] = new byte[2];

        for (int i = 0; i < playerIds.length; i++) {
            playerIds[i] = -1;
            slotNameParts[i][0] = -1;
            slotNameParts[i][1] = -1;
        }
    }

    private static void startBracket(int count) {
        totalMatches = count;
        matchIndex = 0;
        roundCount = 0;
        playerSlot = -1;
        bracketDepth = isLargeField() ? 2 : 3;

        for (int i = 0; i < teamTaken.length; i++) {
            teamTaken[i] = 0;
        }
        resetSlots();
    }

    public static boolean isLargeField() {
        if (matchSettings[0] == 1) {
            return true;
        } else {
            return false;
        }
    }

    public static void recordScore(int myScore, int opponentScore) {
        int row;
        if (!isRowScored(row = currentRow())) {
            decideOtherPairs(row);
        }

        int index = rowOffset(row);
        bracket[row][index] = (byte) myScore;
        bracket[row][sibling(index)] = (byte)opponentScore;

        if (myScore > opponentScore) {
            lastResult = 1;
            advanceRound();
        } else {
            lastResult = -1;
        }

        if (careerMode) {
            careerTotals[2] += myScore;
            careerTotals[3] += opponentScore;
            careerTotals[4] += GameScreen.stats[2][0] + GameScreen.stats[6][0];
            careerTotals[5] += GameScreen.stats[9][0];
            totalScore += GameScreen.score;
            accessRecord(true, 2);
            accessRecord(true, 3);

            clearRecord(4);
        } else {
            accessRecord(true, 5);
            clearRecord(6);
        }
    }

    private static void drawBracketScreen() {
        boolean finished = false;
        boolean won = false;
        boolean large = isLargeField();
        int base = baseDepth();
        int current = currentRow();
        int softKeyLeft = -1;
        int softKeyRight = -1;
        int messageId = -1;
        if (!confirmed) {
            if (lastResult == 0) {
                softKeyRight = 2;
            } else if (matchIndex < totalMatches) {
                if (lastResult > 0) {
                    won = true;
                    if (current == 3) {
                        messageId = 112;
                    }
                    softKeyRight = 2;
                } else if (careerMode) {
                    messageId = 111;
                    softKeyLeft = -1;
                    softKeyRight = 2;
                } else {
                    messageId = 109;
                    softKeyLeft = 5;
                    softKeyRight = 4;
                }
            } else {
                softKeyRight = 2;
                messageId = 110;
                finished = true;
                won = true;
                // When every match is played, matchIndex equals totalMatches and groupRounds() can
                // drop to 0, which would push baseDepth() to 3, past the last bracket row.
                // Stepping matchIndex back for one call keeps base on the final group's rows.
                matchIndex--;
                base = baseDepth();
                matchIndex++;
            }
        }

        drawTitledScreen(getString(1, 28), softKeyLeft, softKeyRight);

        int count = 1 << (3 - base + (large ? 1:0));
        int height = count * 12 + 2;
        int top = 58 - height/2;
        drawSlotList(8, top, -1, -1, count);

        markerPos[1] = 0;
        markerPos[0] = 0;
        int inset = 7;
        if (large) {
            inset = 14;
        }

        drawBracketColumn(63, top + inset, 31/(4 - base), height - (inset << 1), bracket, base, 5723991, 16776960);

        int lastGroupSize;
        if ((lastGroupSize = totalMatches % bracketDepth) == 0) lastGroupSize = bracketDepth;

        // The logo shows only once the remaining matches fit inside the last group. With
        // totalMatches 6 and depth 3, lastGroupSize is 3.
        if (totalMatches - matchIndex <= lastGroupSize) {
            Sprite logo = stageSprites[stageTable[stageIndex][5]];
            logo.drawFrame(graphics, 0, 0, 94 + logo.frameWidth(0)/2, 44 + logo.frameHeight(0));
        }

        if (markerPos[0] != 0 && won) {
            drawCursor(markerPos[0], markerPos[1]);
        }

        int remaining;
        if ((remaining = totalMatches - matchIndex) > 0) {
            String text;
            if (remaining <= 3) {
                text = getString(1, 108 - (remaining - 1));
            } else {
                text = new StringBuffer().append(formatRank(matchIndex + 1)).append(getString(1, 173)).toString();
            }
            smallFont.measure(text);

            fillRect(5723991, 128 - (Sprite.textWidth + 4 + 1), 12, Sprite.textWidth + 4, Sprite.textHeight + 4);

            smallFont.setPalette(0);
            smallFont.drawString(graphics, text, 126, 14, 24);

        }

        if (!confirmed && lastResult != 0) {
            if (messageId != -1) {
                String text = getString(1, messageId);
                mainFont.measure(text);

                int strX = (128 - (Sprite.textWidth + 16))/2;
                int strY = (116 - (Sprite.textHeight + 16))/2;
                graphics.setColor(1738215);

                graphics.drawRect(strX, strY, Sprite.textWidth + 16, Sprite.textHeight + 16);

                fillRect(5723991, strX + 1, strY + 1,
                        Sprite.textWidth + 15, Sprite.textHeight + 15);
                mainFont.setPalette(1);

                mainFont.printText(graphics, text, 64, strY +10, 17);
            }
        }

        if (softKeyLeft >= 0 && (keyState & 0x8000) != 0 && !confirmed) {
            if (!finished && (finished || !won) && !careerMode) {
                resetBracket();
                openMainMenu(true);
            }
        } else if ((keyState & 0x14020) != 0) {
            if (finished) {
                if (careerMode) {
                    reduceHealth(totalScore);
                    int winStat = stageIndex > 3 ? 0 : 1;
                    careerTotals[winStat]++;

                    accessRecord(true, 2);
                    finishCareerEvent(false);
                } else {
                    openMainMenu(true);

                    clearRecord(5);

                }
            } else if (!confirmed) {

                // Set first: a career knock-out leaves through finishCareerEvent, which clears it
                // again with the bracket, so that the next event's draw waits for select.
                confirmed = true;

                // After a loss, only the player's pair is zeroed. The random results of the other
                // pairs stay, so isRowScored() stays true and decideOtherPairs() does not redraw
                // them on the replay.
                if (isRowScored(current)) {
                    int index = rowOffset(current);
                    bracket[current][index] = 0;
                    bracket[current][sibling(index)] = 0;

                    if (!won && careerMode) {
                        finishCareerEvent(false);
                    }
                }
                barProgress = 0;
            }
        }

        if (startPending) {
            if (!finished) {
                int enemy = 0;
                if (current == base) {
                    enemy = sibling(playerSlot);
                } else {
                    enemy = findSlot(current, sibling(rowOffset(current)));
                }

                playerTeam = playerIds[playerSlot];
                if (large) {
                    if (current == base) {
                        int group = enemy/4;
                        if (enemy%4 < 2) {
                            enemy = group*4 + 2;
                        } else {
                            enemy = group*4;
                        }
                    } else {
                        enemy = enemy << 1;
                    }

                    int opponentPartner = sibling(enemy);
                    int partner = sibling(playerSlot);
                    partnerTeam = playerIds[partner];
                    partnerFirstPart = slotNameParts[partner][0];
                    partnerLastPart = slotNameParts[partner][1];
                    opponentPartnerTeam = playerIds[opponentPartner];
                    opponentPartnerFirstPart = slotNameParts[opponentPartner][0];
                    opponentPartnerLastPart = slotNameParts[opponentPartner][1];
                }

                opponentTeam = playerIds[enemy];
                opponentFirstPart = slotNameParts[enemy][0];
                opponentLastPart = slotNameParts[enemy][1];
                startMatch();
            }

            confirmed = false;
            startPending = false;
        }
    }

    /** Moves the name-entry cursor with wrap-around and returns the character under it. */
    private static int moveNameCursor(int keyLeftRight) {

        switch (keyLeftRight) {
            case 1028:
                if (cursorRow <= 0) {
                    cursorRow = letterGrid.length - 1;
                } else {
                    cursorRow--;
                }
                break;
            case 2304:
                if (cursorRow >= letterGrid.length - 1) {
                    cursorRow = 0;
                } else {
                    cursorRow++;
                }
                break;
            case 4112:
                if (cursorCol <= 0) {
                    cursorCol = letterGrid[0].length - 1;
                } else {
                    cursorCol--;
                }
                break;
            case 8256:
                if (cursorCol >= letterGrid[0].length - 1) {
                    cursorCol = 0;
                } else {
                    cursorCol++;
                }
                break;
            default:
                break;
        }

        return letterGrid[cursorRow][cursorCol];
    }

    private static void drawBorder(int color, int left, int top, int width, int height) {
        graphics.setColor(color);
        graphics.drawLine(left, top + 1, left, top + 1 + height - 2);
        graphics.drawLine(left + 1, top + height, left + 1 + width - 2, top + height);
        graphics.drawLine(left + width, top + 1, left + width, top + 1 + height - 2);
        graphics.drawLine(left + 1, top, left + 1 + width - 2, top);
    }

    private static void openNameEntry() {
        cursorRow = 0;
        cursorCol = 0;
        screenState = 20;
    }

    private static void drawNameEntry() {
        drawTitledScreen(getString(1, 152), 1, playerName.length() < 3 ? -1 : 0);

        String title = getString(1, 152);
        int titleW = mainFont.stringWidth(title) + 4;
        drawLabel(title, 128 - titleW >> 1, 14, titleW, 11, 1738215, mainFont, 0, 3);

        fillRect(playerName.length() >= 6 ? 16773120 : 1738215, 32, 30, 64, 11);
        drawLabel(playerName, 33, 31, 62, 9, 5723991, menuFont, 0, 6);
        int stepX = menuFont.frameWidth(0);
        int stepY = menuFont.frameHeight(0) + 4;
        fillRect(1738215, 11, 46, 105, 55);
        fillRect(5723991, 12, 47, 103, 53);
        for (int i = 0; i < letterGrid.length; i++) {
            for (int j = 0; j < letterGrid[i].length; j++) {
                menuFont.drawString(graphics, String.valueOf((char) letterGrid[i][j]), 15 + j * stepX, 50 + i * stepY, 20);
            }
        }

        if (playerName.length() < 6) {
            drawBorder(16773120, 13 + cursorCol * stepX, 48 + cursorRow * stepY, stepX, stepY);

            int keyCode = -1;
            if ((keyState & 0x404) != 0) {
                keyCode = 1028;
            } else if ((keyState & 0x900) != 0) {
                keyCode = 2304;
            } else if ((keyState & 0x1010) != 0) {
                keyCode = 4112;
            } else if ((keyState & 0x2040) != 0) {
                keyCode = 8256;
            }

            // blank cells of the grid are skipped
            int ch = moveNameCursor(keyCode);
            while (ch == 32) {
                ch = moveNameCursor(keyCode);
            }

        } else {
            drawMenuLabels(20, 0, true);
        }

        if ((keyState & 0x8000) != 0) {
            openCareerMenu();
            return;

        } else if ((keyState & 0x10000) != 0 && playerName.length() >= 3) {
            openPlayerCreation();
            return;
        } else if ((keyState & 0x20) != 0) {
            char ch;

            if ((ch = (char)letterGrid[cursorRow][cursorCol]) == 'b'
                    && playerName.length() > 0) {

                playerName = playerName.substring(0, playerName.length() - 1);
                return;
            }

            if (playerName.length() < 6 && ch != 'b') {
                playerName = new StringBuffer().append(playerName).append(ch).toString();
            }
        }

    }

    private static void updateNewOrContinue(int areaIndex) {
        boolean hasRecord = hasRecord(areaIndex);

        if ((keyState & 0x404) != 0) {
            if (cursor == 0) {
                cursor = 1;
            } else {
                cursor = 0;
            }
        } else if ((keyState & 0x900) != 0) {
            if (cursor == 1) {
                cursor = 0;
            } else {
                cursor = 1;
            }
        }
        else if ((keyState & 0x8000) != 0) {

            openMainMenu(true);
            resetCareer();
            resetBracket();

            return;
        }
        else if ((keyState & 0x14020) != 0) {
            if (cursor == 0) {
                clearRecord(areaIndex);
                if (areaIndex == 2) {
                    clearRecord(3);
                    clearRecord(4);
                } else {
                    clearRecord(6);
                }
            }

            if (areaIndex == 2) {

                careerMode = true;
                playerTeam = 10;

                if (cursor == 0) {


                    openNameEntry();
                } else {
                    if (hasRecord) {
                        if (hasRecord(3)) {

                            accessRecord(false, 3);
                            openCareerEvent(false);
                        } else {

                            openCalendar();
                        }
                    }
                }
            } else if (areaIndex == 5) {
                if (cursor == 0) {

                    openMatchSetup();
                } else {
                    if (hasRecord) {
                        openBracketScreen(false);
                    }
                }
            }
            return;
        }

        drawTitledScreen(getString(1, 156), 1, hasRecord || cursor == 0 ? 2 : -1);
        for (int i = 0; i < 2; i++) {

            fillRect(10003877, 21, 11 + i * 16, 85, 13);
            graphics.setColor(cursor == i ? 1738215 : 5723991);
            graphics.fillRect(22, 12 + i * 16, 83, 11);

            String label = null;
            switch (i) {
                case 0:
                    label = getString(1, 155);
                    break;
                case 1:
                    label = getString(1, 156);
                    break;
                default:
                    break;
            }
            smallFont.setPalette(0);

            smallFont.drawString(graphics, label, 64, 17 + i * 16, 3);

        }

        fillRect(5723991, 4, 43, 120, 60);

        String description = areaIndex == 2 ? getString(1, 157) : getString(1, 158);
        String noRecordText = getString(1, 30);
        if (cursor == 0) {
            smallFont.drawWrapped(graphics, description, 8, 47, 20, 112);
            return;
        }
        if (hasRecord) {

            if (areaIndex == 2) {

                drawPanel(cursorSprite, 9, 47);

                smallFont.setPalette(1);
                smallFont.drawString(graphics, playerName, 41, 49, 20);
                smallFont.setPalette(0);

                graphics.setColor(10003877);
                graphics.drawLine(41, 58, 107, 58);

                smallFont.drawString(graphics, new StringBuffer().append(getString(1, 31)).append(" ").append(pointsToRank(rankingPoints)).toString(), 41, 61, 20);

                graphics.drawLine(41, 70, 107, 70);

                smallFont.drawString(graphics, new StringBuffer().append(getString(1, 32)).append(" ").append(careerWeek + 1).toString(), 41, 73, 20);

            } else if (areaIndex == 5) {
                int team = playerIds[playerSlot];
                arrowSprite.drawFrame(graphics, 0 + team, 0, 17, 66);

                graphics.setColor(10003877);
                graphics.drawLine(29, 58, 107, 58);

                mainFont.setPalette(1);

                mainFont.drawString(graphics, playerNames[team], 30, 50, 20);
                mainFont.setPalette(0);

                String roundText;
                int rounds = totalMatches - matchIndex;
                if (rounds == 0) {
                    roundText = getString(1, 176);
                } else if (rounds <= 3) {
                    roundText = getString(1, 108 - (rounds - 1));
                } else {
                    roundText = new StringBuffer().append(formatRank(matchIndex + 1)).append(getString(1, 173)).toString();
                }
                mainFont.drawWrapped(graphics, roundText, 30, 63, 20, 95);
            }
        } else {
            smallFont.drawWrapped(graphics, noRecordText, 8, 47, 20, 110);
        }
    }

    private static void drawLabelValue(String label, String value, int left, int top) {

        smallFont.setPalette(0);
        smallFont.drawString(graphics, label, left, top, 6);

        smallFont.setPalette(1);
        int labelWidth = mainFont.stringWidth(label);
        smallFont.drawString(graphics, value, left + labelWidth + 4, top, 6);

    }

    private static void drawInfoPanel(int tx, int ty) {
        int lw = 122;
        int lh = 79;
        int rowCount = 7; // count

        // draw rect
        int y0 = drawLabelBox(getString(0, 32), tx, ty, lw, lh);

        int remainingHeight = lh - (y0 - ty);
        int strideY = remainingHeight / rowCount;

        for (int i = 0; i < rowCount; i++) {
            if (i > 0) {
                graphics.setColor(10003877);
                graphics.drawLine(tx + 1, y0 + (i * strideY), tx + 1 + lw - 2, y0 + (i * strideY));
            }

            int x = tx + 1 + 3;
            int y = y0 + (i * strideY) + (strideY >> 1);

            if (i == 0) {
                menuFont.drawString(graphics, playerName, x, y, 6);
            } else {
                String value = null;
                int id = i - 1 + 161;
                switch (i) {
                    case 1:
                        value = String.valueOf(pointsToRank(rankingPoints));
                        break;
                    case 2:
                        value = String.valueOf(careerTotals[0]);
                        break;
                    case 3:
                        value = String.valueOf(careerTotals[1]);
                        break;
                    case 4:
                        value = new StringBuffer().append(careerTotals[2]).append(" - ").append(careerTotals[3]).toString();
                        break;
                    case 5:
                        value = String.valueOf(careerTotals[4]);
                        break;
                    case 6:
                        value = String.valueOf(careerTotals[5]);
                        break;
                    default:
                        break;
                }

                drawLabelValue(getString(1, id), value, x, y);
            }
        }
    }

    private static int drawLabelBox(String label, int tx, int ty, int lw, int lh) {
        drawLabel(label, tx, ty, lw, lh, 1738215, mainFont, 0, 3);

        fillRect(5723991, tx + 1, ty + 9, lw - 2, lh - 9 - 1);

        return ty + 9;
    }

    private static void updateCareerProfile() {

        if ((keyState & 0x8000) != 0) {
            openCalendar();
            return;
        }

        if ((keyState & 0x14020) != 0) {
            accessRecord(true, 2);
            openMainMenu(true);
            return;
        }
        drawTitledScreen(getString(0, 31), 1, 0);

        String title = getString(1, 154);

        int strWidth = mainFont.stringWidth(title) + 4;
        int titleX = 128 - strWidth >> 1;

        graphics.setColor(16773120);
        graphics.fillRect(titleX, 11, strWidth, 11);

        graphics.setColor(5723991);
        graphics.fillRect(titleX + 1, 12, strWidth - 2, 9);

        smallFont.setPalette(0);

        smallFont.drawString(graphics, title, 64, 16, 3);

        drawInfoPanel(3, 26);
    }

    private static void openCareerMenu() {
        cursorSprite = createPlayerPreview();
        if (hasRecord(2)) {
            cursor = 1;
            accessRecord(false, 2);
            buildPalette(lookPalette, colorSettings);
            cursorSprite.sprite.applyColors(lookPalette, 0, null);
        } else {
            cursor = 0;
        }
        screenState = 19;
        redraw = true;
    }
    
    private static void openTournamentMenu() {
        cursorSprite = createPlayerPreview();
        if (hasRecord(5)) {
            cursor = 1;
            accessRecord(false, 5);
            buildPalette(lookPalette, colorSettings);
            cursorSprite.sprite.applyColors(lookPalette, 0, null);
        } else {
            cursor = 0;
        }
        screenState = 14;
        redraw = true;
    }    
        
    private static void resetCareer() {
        country = 0;
        careerWeek = 0;
        weekColumn = 0;
        calendarTop = 0;
        rankingPoints = 0;
        for (int i = 0; i < 5; i++) {
            statPoints[i] = 0;
            shownStatPoints[i] = 0;
            statLevels[i] = 0;
        }

        health = 100;
        for (int i = 0; i < 5; i++) {
            careerTotals[i] = 0;
            GameLevelScreen.levelBestScores[i] = 0;
            GameLevelScreen.unlockedLevels[i] = 0;
        }
        careerTotals[5] = 0;

        totalScore = 0;
        playerName = "";

        colorSettings = new byte[6];
        // updatePlayerCreation reads newPlayerChoices, so it must be rebuilt before that screen
        // runs.
        newPlayerChoices = null;
    }
        
    private static void drawPanel(Animation sprite, boolean changeValue, boolean drawAll) {
        // draw panel rectangle
        if (drawAll) {
            fillRect(cursor > 0 && cursor < 7 ? 16773120 : 1738215, lookPanelX, lookPanelY, 68, 51);
            fillRect(10003877, lookPanelX + 1, lookPanelY + 1, 66, 49);
        }

        for (int i = 0; i < 6; i++) { // for rows
            boolean active = cursor - 1 == i;
            if (drawAll || active) {
                drawOptionRow(i, active);
            }
        }

        if (changeValue && cursor - 1 >= 0) {
            int setting = optionOrder[cursor - 1];
            int choiceCount = lookSwatches[setting].length;
            // 0x1010 steps the value forward and 0x2040 steps it back. Both wrap within
            // 0..length-1 of this option's lookSwatches row.
            if ((keyState & 0x1010) != 0) {
                if (colorSettings[setting] < choiceCount - 1) {
                    colorSettings[setting]++;
                } else {
                    colorSettings[setting] = 0;
                }
            } else if ((keyState & 0x2040) != 0) {
                if (colorSettings[setting] > 0) {
                    colorSettings[setting]--;
                } else {
                    colorSettings[setting] = (byte) (choiceCount - 1);
                }
            }
            // lookPalette is rebuilt from the settings and pushed into the sprite frames, so the
            // preview recolors at once.
            buildPalette(lookPalette, colorSettings);
            sprite.sprite.applyColors(lookPalette, 0, null);
        }
    }

    private static void drawOptionRow(int row, boolean active) {
        int color = active ? 1738215 : 5723991;
        drawLabel(getString(1, 100 + row), lookPanelX + 1, lookPanelY + 8 * row + 2, 66, 7, color, smallFont, 0, 6);

        int option = optionOrder[row];
        // With lookPanelX = 58, left is 94 and right is 125, so the 7 px swatch starts at 106.
        int left = lookPanelX + 34 + 10 - 8;
        int right = lookPanelX + 34 + 25 + 8;

        int y = lookPanelY + 8 * row + 1 + 3 + 2;

        int swatch = lookSwatches[option][colorSettings[option]];

        fillRect(swatch, (right + left >> 1) - 3, y - 3, 7, 5);

        drawPairButtons(cursorSprite, bottomButton, left, y, 31, active);
    }

    private static void updatePlayerCreation() {
        boolean repaintLevels = false;
        boolean repaintOptions = false;

        // row of newPlayerChoices changed by left/right
        int choiceRow = cursor + 1;
        if (cursor == 7) {
            choiceRow = 1;
        } else if (cursor == 0) {
            choiceRow = 0;
        }

        if (!confirming) {
            if ((keyState & 0x404) != 0) { // up
                if (cursor <= 0) {
                    cursor = 7;
                } else {
                    cursor--;
                }
                repaintOptions = cursor >= 0 && cursor < 7;
                repaintLevels = cursor == 6;
                redraw = true;
            } else if ((keyState & 0x900) != 0) { // down
                if (cursor >= newPlayerChoices.length - 1) {
                    cursor = 0;
                    repaintLevels = true;
                } else {
                    cursor++;
                }
                repaintOptions = cursor > 0 && cursor <= 7;
                redraw = cursor == 7;
            } else if ((keyState & 0x1010) != 0) {
                if (newPlayerChoices[choiceRow][0] > 0) {
                    newPlayerChoices[choiceRow][0]--;
                } else {
                    newPlayerChoices[choiceRow][0] = (byte) (newPlayerChoices[choiceRow][1] - 1);
                }
            } else if ((keyState & 0x2040) != 0) {
                if (newPlayerChoices[choiceRow][0] < newPlayerChoices[choiceRow][1] - 1) {
                    newPlayerChoices[choiceRow][0]++;
                } else {
                    newPlayerChoices[choiceRow][0] = 0;
                }
            }
        }

        // go back / cancel
        if ((keyState & 0x8000) != 0) {
            if (styleVisited && confirming) {
                confirming = false;
                redraw = true;
                return;
            }
            previewAnimation = null;
            openNameEntry();
            return;
        }

        // start
        if ((keyState & 0x14020) != 0) {
            // Start takes two presses: the first raises the warning, the second commits the stat
            // levels, play style, style note and country, then opens the difficulty tabs with no
            // flash message pending.
            if (styleVisited && confirming) {
                System.arraycopy(styleSkillLevels[newPlayerChoices[1][0]], 0, statLevels, 0, 5);
                playStyle = newPlayerChoices[1][0];
                playerNotes[10] = getString(1, 97 + newPlayerChoices[1][0]);
                country = (byte) countryOrder[newPlayerChoices[0][0]];
                openCalendar();
                overlayState = 2;
                promptState = -1;
                return;
            }
            if (styleVisited) {
                confirming = true;
                redraw = true;
            }
        }

        styleVisited |= cursor == 7;

        if (redraw) {
            int leftLabel = confirming ? 5 : 1;
            int rightLabel = confirming ? 4 : styleVisited ? 2 : -1;
            drawTitledScreen(getString(1, 153), leftLabel, rightLabel);
        }

        // draw selected character sprite
        Animation charPreview = previewAnimation;
        lookPanelX = 58;
        lookPanelY = 11;
        int fx = 0;
        int fy = 0;

        fillRect(16777215, 18, 12, 22, 25);
        fillRect(7631988, 19, 13, 20, 23);

        graphics.setClip(19, 13, 20, 23);
        charPreview.drawAt(29, 34);
        graphics.setClip(0, 0, 128, 116);

        drawButton(10003877, 1738215, playerName, 3, 39, 50, 22, 9, smallFont, 0, 3, cursor == 0);

        String itemName = countryCodes[countryOrder[newPlayerChoices[0][0]]];
        drawLabel(itemName, 13, 51, 29, 8, 5723991, smallFont, 0, 6);

        arrowSprite.drawFrame(graphics, 11 + countryOrder[newPlayerChoices[0][0]], 0, 33, 52);

        drawPairButtons(cursorSprite, bottomButton, 3, 55, 49, cursor == 0);

        if (redraw || cursor == 7 || repaintLevels) {
            int boxHeight = 9 * skillNames.length - 2;
            drawButton(0, 1738215, getString(1, 97 + newPlayerChoices[1][0]), 25, 64, 75, boxHeight, 8, smallFont, 0, 3, cursor == 7);
            drawStatsChartBox(25, 69, styleSkillLevels[newPlayerChoices[1][0]], null);
            drawPairButtons(cursorSprite, bottomButton, 26, 68, 71, cursor == 7);
        }

        if (repaintOptions || redraw || cursor > 0 && cursor < 7) {
            drawPanel(charPreview, (keyState & 0x3050) != 0 && cursor > 0 && cursor < 7, repaintOptions | redraw);
        }

        if (confirming) { // show warning
            String infoString = getString(1, 159);
            smallFont.wrap(infoString, 108);
            int height = Sprite.lineCount * smallFont.getLineHeight() + 6;

            int boxTop = 116 - height >> 1;

            fillRect(1738215, 6, boxTop, 116, height);
            fillRect(5723991, 7, boxTop + 1, 114, height - 2);

            smallFont.printText(graphics, infoString, 64, boxTop + 4, 17);
        }

        redraw = false;
    }

    private static String formatRank(int rank) {
        if (rank <= 4) {
            return getString(1, 169 + rank - 1) + " ";
        } else {
            return String.valueOf(rank);
        }
    }

    private static void drawGrid() {
        // draw slightly bigger rect
        fillRect(1738215, 55, 24, 72, 50);
        fillRect(10003877, 56, 25, 70, 48);

        int startRow = calendarTop;
        int endRow = startRow + 3;
        if (endRow > 52) {
            endRow = 52;
        }

        for (int row = startRow; row < endRow; row++) {
            int drawY = 27 + (row - startRow) * 15;

            // draw 3 boxes
            for (int col = 0; col < 3; col++) {
                int color;

                if (row == careerWeek) {
                    // current
                    color = 1613039;
                } else if (row * 3 + col <= careerWeek * 3 + weekColumn) {
                    // past
                    color = 0;
                } else {
                    // future
                    color = 6052956;
                }

                fillRect(color, 81 + col * 15 - 1, drawY - 1, 15, 15);

                graphics.setColor(10003877);
                graphics.drawRect(81 + col * 15 - 1, drawY - 1, 15, 15);

                if (row >= 0 && cellTypes[row][col] >= 0) {
                    int icon = iconIndex[cellTypes[row][col]];
                    iconSprite.drawFrame(graphics, icon, 0, 81 + col * 15, drawY);
                }
            }

            if (row >= 0) {
                String cellTypeText = getString(1, 32);
                String levelText = "" + (row + 1);
                smallFont.printText(graphics, cellTypeText, 60, drawY + 2, 20);
                smallFont.printText(graphics, levelText, 70, drawY + 2 + 6, 17);
            }
        }

        // Every update in this class moves careerWeek and calendarTop together, so this highlight
        // stays on the window's top row.
        int currentRowY = 27 + (careerWeek - calendarTop) * 15 - 1;

        graphics.setColor(16776960);
        graphics.drawRect(56, currentRowY, 69, 15);
    }

    private static void drawStatus() {
        drawButton(10003877, 1738215, playerName, 1, 42, 52, 38, 10, smallFont, 0, 3, false);

        String label = countryCodes[country];
        drawLabel(label, 2, 53, 30, 7, 5723991, smallFont, 0, 6);

        arrowSprite.drawFrame(graphics, 11 + country, 0, 20, 54);

        // draw level text
        label = getString(1, 91) + ": " + pointsToRank(rankingPoints);
        drawLabel(label, 2, 61, 50, 7, 5723991, smallFont, 0, 6);

        drawLabel(getString(1, 92), 2, 69, 50, 10, 5723991, smallFont, 0, 6);

        // fill base for health indicator
        fillRect(6052956, 23, 70, 27, 7);

        // fill middle for health indicator based on current health
        fillRect(15400704, 24, 71, 25 * health / 100, 5);
    }

    private static void drawFlashMessage() {
        int flashText = -1;
        int flashTextBundle = 1;

        if (promptState == 0) {
            flashText = 148;
        } else if (promptState == 1) {
            flashText = 151;
        } else if (promptState == 2) {
            flashText = 150;
        } else if (promptState == 3) {
            flashText = 22;
            flashTextBundle = 0;
        }

        if (flashText != -1) {
            overlayShown = true;
            String message = getString(flashTextBundle, flashText);

            smallFont.wrap(message, 112);
            int boxH = Sprite.lineCount * smallFont.getLineHeight() + 8;
            int boxY = 116 - boxH >> 1;
            fillRect(1738215, 1, boxY, 126, boxH);
            fillRect(5723991, 2, boxY + 1, 124, boxH - 2);
            smallFont.printText(graphics, message, 64, boxY + 2 + 3, 17);
        }
    }

    private static void drawChoices() {
        // get how many non -1 cells are there
        int realCells = 0;

        for (int index = 0; index < 3; index++) {
            if (cellTypes[careerWeek][index] != -1) {
                realCells++;
            }
        }

        int cellArray[] = new int[realCells];

        realCells = 0;
        for (int index = 0; index < 3; index++) {
            if (cellTypes[careerWeek][index] != -1) {
                cellArray[realCells] = index;
                realCells++;
            }
        }

        // draw bigger rectangle background
        fillRect(10003877, 0, 25, 128, 65);
        fillRect(1738215, 0, 26, 128, 63);

        if (realCells == 1) {
            arrowSprite.drawFrame(graphics, 33, 0, 16, 57);
            mainFont.drawWrapped(graphics, getString(1, 119 + cellTypes[careerWeek][cellArray[0]]), 22, 57, 6, 98);
        } else if (realCells == 2) {
            if (promptState == -1) {
                if (listIndex == 0) {
                    arrowSprite.drawFrame(graphics, 33, 0, 16, 51);
                } else {
                    arrowSprite.drawFrame(graphics, 33, 0, 16, 71);
                }
            }
            int cell = cellTypes[careerWeek][cellArray[0]];
            mainFont.drawWrapped(graphics, getString(1, 119 + cell), 22, 48, 20, 98);
            cell = cellTypes[careerWeek][cellArray[1]];
            mainFont.drawWrapped(graphics, getString(1, 119 + cell), 22, 68, 20, 98);
        } else {
            overlayState = -1;
        }

        if ((keyState & 0x900) != 0 && promptState == -1) {
            if (listIndex >= realCells - 1) {
                listIndex = 0;
            } else {
                listIndex++;
            }
            return;
        } else if ((keyState & 0x404) != 0 && promptState == -1) {
            if (listIndex <= 0) {
                listIndex = realCells - 1;
            } else {
                listIndex--;
            }
            return;
        } else if ((keyState & 0x14020) != 0) {
            int cellType = cellTypes[careerWeek][cellArray[listIndex]];

            // Cell type 13 skips the level check. Any other cell is refused with message state 2
            // once the player's rank exceeds column 2 of its tournamentRules row.
            if (cellType != 13 && promptState == -1 && pointsToRank(rankingPoints) > tournamentRules[cellType][2]) {
                promptState = 2;
                return;
            }

            if (promptState != 2) {
                weekColumn = (byte) cellArray[listIndex];
                listIndex = 0;
                overlayState = 1;
                return;
            }
        } else if ((keyState & 0x8000) != 0 && promptState == -1) { // go back
            overlayState = -1;
        }
    }

    private static void updateDifficultyChoice() {
        // draw bigger rectangle background
        fillRect(10003877, 0, 25, 128, 65);
        fillRect(1738215, 0, 26, 128, 63);

        int rowSpacing = 6 + smallFont.frameHeight(0) / 2;

        smallFont.setPalette(1);
        smallFont.drawString(graphics, getString(1, 160), 64, 29, 17);
        smallFont.setPalette(0);

        for (int index = 0; index < 3; index++) {
            String name = getString(1, 79 + index);

            if (index == difficulty) {
                int textX = 128 - mainFont.stringWidth(name) >> 1;
                arrowSprite.drawFrame(graphics, 33, 0, textX - 3, 50 + index * rowSpacing + 1);
                smallFont.setPalette(1);
            }
            smallFont.drawString(graphics, name, 64, 50 + index * rowSpacing, 3);
            smallFont.setPalette(0);
        }

        if ((keyState & 0x900) != 0) {
            if (promptState == 3) { // ignore while confirming
                heldKeys &= ~0x900;
                return;
            }
            if (difficulty >= 2) {
                difficulty = 0;
                return;
            }
            difficulty++;
            return;
        }
        if ((keyState & 0x404) != 0) {
            if (promptState == 3) { // ignore while confirming
                heldKeys &= ~0x404;
                return;
            }
            if (difficulty <= 0) {
                difficulty = 2;
                return;
            }
            difficulty--;
            return;
        }
        if ((keyState & 0x14020) != 0) {
            promptState = 3;
            return;
        }
        if ((keyState & 0x8000) != 0) { // go back
            promptState = -1;
        }
    }

    private static void updateCalendar() {
        int leftLabel = -1;
        int rightLabel = -1;

        int[] cells = cellTypes[careerWeek];
        if (cells[0] == -1 && cells[1] == -1 && cells[2] == -1 && overlayState == -1 && promptState == -1) {
            leftLabel = 31;
        } else if (overlayState == 1) {
            rightLabel = 72;
            leftLabel = 1;
        } else if (overlayState == -1 && promptState == -1) {
            leftLabel = 31;
            rightLabel = 2;
        } else if (promptState == 2) {
            leftLabel = 1;
        } else if (promptState != -1) {
            leftLabel = 5;
            rightLabel = 4;
        } else if (overlayState == 0) {
            leftLabel = 1;
            rightLabel = 2;
        } else if (overlayState == 2) {
            rightLabel = 2;
        }
        drawTitledScreen(getString(1, 177), leftLabel, rightLabel);

        drawPanel(0, 85, statLevels, null, false);
        drawStatus();

        if ((keyState & 0x900) != 0 && overlayState == -1 && promptState == -1) {
            if (careerWeek == 51) {
                promptState = 0;
            } else {
                promptState = 1;
            }
        }

        int cellType = cellTypes[careerWeek][weekColumn];

        if ((keyState & 0x14020) != 0) {
            if (overlayState == 1) {
                if (cellType >= 13) {
                    screenState = 29;
                } else {
                    openCareerEvent(true);
                }

                refreshBoard();
                drawGrid();
                drawCursor();
                drawButtons();

                previewAnimation = null;
                bottomButton = null;
                cursorSprite = null;
                return;
            }
            byte oldState = promptState;
            promptState = -1;

            switch (oldState) {
                case -1: {
                    int rowCells[] = cellTypes[careerWeek];
                    if (overlayState == -1 && (rowCells[0] != -1 || rowCells[1] != -1 || rowCells[2] != -1)) {
                        overlayState = 0;
                        listIndex = 0;

                        refreshBoard();
                        drawCursor();
                        drawGrid();
                        drawChoices();
                        drawButtons();
                        return;
                    }
                    break;
                }
                case 0: {
                    careerWeek = 0;
                    weekColumn = 0;
                    calendarTop = 0;
                    break;
                }
                case 1: {
                    careerWeek++;
                    calendarTop++;

                    // decrease health
                    reduceHealth(-250);
                    accessRecord(true, 2);
                    break;
                }
                case 2: {
                    promptState = 2;
                    break;
                }
                default: {
                    overlayState = -1;
                    break;
                }
            }
        } else if ((keyState & 0x8000) != 0) { // go back
            if (promptState == -1 && overlayState == -1) {
                screenState = 25;
            } else if (promptState == 2) {
                promptState = -1;
                overlayState = -1;
            } else if (promptState == 1 || promptState == 0) {
                promptState = -1;
            } else if (promptState == -1 && overlayState == 1) {
                refreshBoard();
                overlayState = 0;
            }
        }

        drawCursor();
        drawGrid();

        if (overlayState == 0) {
            overlayShown = true;
            drawChoices();
        } else if (overlayState == 1) {
            overlayShown = true;
            smallFont.wrap(getString(1, 134 + cellType), 108);
            fillRect(10003877, 0, 25, 128, 65);
            fillRect(1738215, 0, 26, 128, 63);

            smallFont.drawWrapped(graphics, getString(1, 134 + cellType), 10, 57, 6, 108);
        }

        if (overlayState == 2) {
            overlayShown = true;
            updateDifficultyChoice();
        }

        // Drawn after the overlays so the message sits on top. drawButtons comes last so it can
        // honour the overlayShown flag.
        drawFlashMessage();

        drawButtons();
    }

    private static void drawCursor() {
        if (previewAnimation != null)
            drawPanel(previewAnimation, 15, 20);
    }

    private static void drawButtons()
    {
        if (cursorSprite == null || bottomButton == null) {
            return;
        }
        // Overlays set overlayShown for one frame so the two panel sprites are not drawn over them. The
        // flag is consumed here.
        if (!overlayShown) {
            cursorSprite.drawAt(91, 24);
            bottomButton.drawAt(91, 74);
        } else {
            overlayShown = false;
        }
    }

    private static void advanceWeek() {
        if (careerWeek == 51) {
            careerWeek = 0;
            weekColumn = 0;
            calendarTop = 0;
        } else {
            careerWeek++;
            calendarTop++;
        }
    }

    private static void openCareerEvent(boolean selecting) {
        if (selecting) {
            // use the chosen map cell to determine challenge details
            stageIndex = cellTypes[careerWeek][weekColumn];
            startBracket(stageTable[stageIndex][3]);
            assignSlots(slotCount(groupRounds()), playerTeam, -1);
            applyEventSettings();
        }

        openBracketScreen(selecting);
        redraw = true;
    }

    private static void applyEventSettings() {
        int level = pointsToRank(rankingPoints);
        int skill = difficulty;

        if (level < 10) {
            skill += 2;
        } else if (level < 50) {
            ++skill;
        }

        if (skill > 2 && matchIndex == totalMatches - 1) {
            bonusFlag = true;
        } else {
            bonusFlag = false;
        }

        if (skill > 2) {
            skill = 2;
        }

        // Slots 2-4 take stageTable columns 1, 2 and 0 in that order.
        matchSettings[1] = skill;
        matchSettings[2] = stageTable[stageIndex][1];
        matchSettings[3] = stageTable[stageIndex][2];
        matchSettings[4] = stageTable[stageIndex][0];
    }

    private static void drawStatusScreen() {
        int width;
        String label;

        drawTitledScreen(getString(1, 168), -1, -1);
        drawButton(10003877, 1738215, playerName, 14, 11, 100, 42, 9, mainFont, 0, 3, false);

        label = new StringBuffer().append(getString(1, 94)).append(" ").append(pendingPoints).toString();
        drawLabel(label, 15, 22, 98, 7, 5723991, smallFont, 0, 6);
        fillRect(5723991, 15, 31, 98, 9);
        fillRect(10003877, 17, 33, 94, 5);
        int level = pointsToRank(rankingPoints);
        width = 0;
        if (level > 1) {
            int target = rankToPoints(level);
            int next = rankToPoints(level - 1);
            int range = next - target;
            width = (((rankingPoints - target) * 92) / range);
        } else {
            pendingPoints = 0;
        }
        fillRect(1738215, 18, 34, width, 3);
        // Pending points flow into the total one at a time
        if ((animTick % 3) == 0) {
            if ((pendingPoints - 1) > 1) {
                ++rankingPoints;
                --pendingPoints;
            } else {
                rankingPoints += pendingPoints;
                pendingPoints = 0;
            }
        }
        label = getString(1, 91);
        drawLabel(new StringBuffer().append(label).append(": ").append(pointsToRank(rankingPoints)).toString(), 15, 42, 98, 9, 5723991, smallFont, 0, 6);
        boolean barsFilled = drawStatGains(21, 65);
        drawMenuLabels(-1, barsFilled ? 2 : -1, true);
        if (barsFilled) {
            if ((keyState & 0x14020) != 0) {
                openCalendar();
                rankingPoints += pendingPoints;
                pendingPoints = 0;
            }
        }

    }

    static void finishCareerEvent(boolean forward) {
        screenState = forward ? 23 : 24;
        if (matchIndex > 0) {
            int cellType = cellTypes[careerWeek][weekColumn];
            if (cellType != 13) {
                pendingPoints = winPoints[tournamentRules[stageIndex][7]][matchIndex - 1];
            }
        }
        advanceWeek();
        clearRecord(3);
        clearRecord(4);
        if (!forward) {
            stopSound(-1);
            unloadSounds();
        }
        redraw = true;
    }

    public static int scaleByHealth(int value, Actor entity) {
        int minPercent = 30;
        int result = value;
        if (careerMode && entity.kind == 0) {
            result *= (minPercent + ((health * (100 - minPercent)) / 100));
            result /= 100;
        }
        return result;
    }

    public static void reduceHealth(int amount) {
        // amount is in tenths of a percent, so 250 takes 25 health and values below 10 take none.
        // A negative amount restores health, capped at 100.
        int healthLoss = 100 * amount / 1000;
        int healthLeft = health - healthLoss;
        if (healthLeft < 0) {
            health = 0;
        } else if (healthLeft > 100) {
            health = 100;
        } else {
            health = (byte) healthLeft;
        }
    }

    // Piecewise mapping from points to rank; rankToPoints is its inverse
    private static int pointsToRank(int points) {
        // Higher points give a lower rank, from 150 at 0 down to 1 at 5960 and above. Boundaries
        // map exactly both ways: 460 gives 50 and rankToPoints(50) gives 460, and 2960 gives 3.
        int drop = 0;
        int result;
        if (points >= 5960) {
            result = 1;
        } else {
            if (points > 2960) {
                drop = (points - 2960) * 2 / 3000;
                result = 3 - drop;
            } else {
                if (points > 1360) {
                    drop = (points - 1360) * 7 / 1600;
                    result = 10 - drop;
                } else {
                    if (points > 460) {
                        drop = (points - 460) * 40 / 900;
                        result = 50 - drop;
                    } else {
                        if (points > 120) {
                            drop = (points - 120) * 50 / 340;
                            result = 100 - drop;
                        } else {
                            drop = (points * 50 / 120);
                            result = 150 - drop;
                        }
                    }
                }
            }
        }
        return result;
    }

    private static int rankToPoints(int level) {
        if (level <= 0) {
            level = 1;
        }
        int points = 0;
        if (level >= 100) {
            points = (150 - level) * 120 / 50;
        } else if (level >= 50) {
            points = 120 + ((100 - level) * 340 / 50);
        } else if (level >= 10) {
            points = 460 + ((50 - level) * 900 / 40);
        } else if (level >= 3) {
            points = 1360 + ((10 - level) * 1600 / 7);
        } else if (level >= 1) {
            points = 2960 + ((3 - level) * 3000 / 2);
        }
        return points;
    }

    public static void addDrillGains(int upgradeKind, int index) {
        int i;
        for (i = 0; i < 5; ++i) {
            // The old stats are copied first so drawStatGains can animate the shown value up to the
            // new one.
            shownStatPoints[i] = statPoints[i];
        }
        int firstStat = -1;
        int secondStat = -1;
        switch (upgradeKind) {
            case 0:
                firstStat = 2;
                secondStat = 4;
                break;
            case 1:
                firstStat = 3;
                secondStat = 1;
                break;
            case 2:
                firstStat = 0;
                break;
            case 3:
                firstStat = 3;
                break;
            case 4:
                firstStat = 0;
                secondStat = 4;
                break;
            default:
                break;
        }
        i = trainingGains[index];
        if (firstStat >= 0) {
            statPoints[firstStat] = statPoints[firstStat] + i;
        }
        if (secondStat >= 0) {
            statPoints[secondStat] = statPoints[secondStat] + i;
        }
    }

    private static boolean drawStatGains(int x, int y) {
        int width = 85;
        int barWidth = 25;
        int barX;
        int maxVal;
        int gain;
        boolean complete;
        int height = 8 * skillNames.length + 2;
        fillRect(1738215, x, y, width, height);
        fillRect(10003877, x + 1, y + 1, width - 2, height - 2);
        fillRect(1738215, x, y - 9, 70, 9);
        fillRect(10003877, x + 1, (y - 9) + 1, 68, 9);
        fillRect(5723991, x + 2, (y - 9) + 2, 65, 7);
        smallFont.drawString(graphics, getString(0, 68), x + 5, y - 4, 6);
        complete = true;
        for (int r = 0; r < skillNames.length; ++r) {
            fillRect(5723991, x + 2, y + (8 * r) + 2, 81, 7);
            smallFont.drawString(graphics, skillNames[r], x + 3, y + (8 * r) + 3, 20);
            barX = x + 2 + width - 4 - barWidth - 2;
            fillRect(10003877, barX, y + (8 * r) + 3, barWidth, 5);
            maxVal = 1;
            if (statLevels[r] < 5) {
                maxVal = levelUpPoints[statLevels[r]];
                gain = maxVal / barWidth;
                // The shown value climbs towards the earned one; a full bar raises the level
                if (shownStatPoints[r] != statPoints[r]) {
                    complete = false;
                    if ((animTick % 4) == 0) {
                        shownStatPoints[r] += gain;
                        if (shownStatPoints[r] >= statPoints[r]) {
                            shownStatPoints[r] = statPoints[r];
                        }
                        if (shownStatPoints[r] >= maxVal) {
                            statPoints[r] -= maxVal;
                            shownStatPoints[r] -= maxVal;
                            statLevels[r]++;
                        }
                    }
                    fillRect(16773120, barX, y + (8 * r) + 3, Math.min(maxVal, statPoints[r]) * barWidth / maxVal, 5);
                }
            }
            if (statLevels[r] < 5) {
                fillRect(1738215, barX, y + (8 * r) + 3, Math.min(maxVal, shownStatPoints[r]) * barWidth / maxVal, 5);
            }
            smallFont.drawString(graphics, new StringBuffer().append(getString(1, 95)).append(statLevels[r]).toString(), 53, y + (8 * r) + 3, 20);
        }

        return complete;
    }

    // Draws one column of paired lines and recurses into the next column
    private static void drawBracketColumn(int x, int y, int width, int height, byte[][] rows, int row, int previousColor, int nextColor) {
        int topColor = 0;
        int bottomColor = 0;
        int joinX = x + width;
        int last = rows[row].length - 1;
        int barHeight = height / last + 1;
        int halfBarHeight = barHeight >> 1;
        int y1 = 0;
        int y2 = 0;
        int yMid = 0;
        for (int v = 0; v <= last; v += 2) {
            topColor = previousColor;
            bottomColor = previousColor;
            if (rows[row][v] > rows[row][v + 1]) {
                topColor = nextColor;
            } else if (rows[row][v] < rows[row][v + 1]) {
                bottomColor = nextColor;
            }
            y1 = y + v * height / last;
            y2 = y + (v + 1) * height / last;
            yMid = y1 + y2 >> 1;
            graphics.setColor(topColor);
            graphics.drawLine(x, y1, joinX, y1);
            graphics.drawLine(joinX, y1, joinX, yMid);
            graphics.setColor(bottomColor);
            graphics.drawLine(x, y2, joinX, y2);
            graphics.drawLine(joinX, y2, joinX, yMid);
            int current = currentRow();
            int selected = rowOffset(row);
            if (row == current - 1 && ((v == selected && topColor == nextColor) || (v + 1 == selected && bottomColor == nextColor))) {
                markerPos[0] = joinX;
                markerPos[1] = yMid;
            }
            if (confirmed && row == current) {
                if (v == selected || v + 1 == selected) {
                    graphics.setColor(16776960);
                    if (barProgress < width) {
                        graphics.drawLine(x, y2, x + barProgress, y2);
                        graphics.drawLine(x, y1, x + barProgress, y1);
                    } else {
                        int n = barProgress - width;
                        if (n >= halfBarHeight) {
                            n = halfBarHeight;
                        }
                        graphics.drawLine(x, y2, joinX, y2);
                        graphics.drawLine(joinX, y2, joinX, y2 - n);
                        graphics.drawLine(x, y1, joinX, y1);
                        graphics.drawLine(joinX, y1, joinX, y1 + n);
                        if (n == halfBarHeight) {
                            startPending = true;
                        }
                    }
                }
            }
        }
        if (last == 1) {
            graphics.setColor(previousColor);
            graphics.drawLine(joinX, y + (height >> 1), joinX + width, y + (height >> 1));
        } else {
            drawBracketColumn(joinX, y + height / (last << 1), width, height * (last - 1) / last, bracket, row + 1, previousColor, nextColor);
        }
        barProgress += 1;
    }

    private static void drawCursor(int x, int y) {
        x -= 10;
        y -= 4;
        graphics.setColor(16776960);
        graphics.drawRect(x, y, 20, 8);
        fillRect(7144709, x + 1, y + 1, 19, 7);
        smallFont.drawString(graphics, getString(1, 90), x + 10, y + 2, 17);
    }

    private static final void fillBar(int[] rect, int fillColor, int[] border, int borderColor) {
        graphics.setColor(borderColor);
        graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
        graphics.setColor(fillColor);
        // rect is x, y, width and height, and border is the border thickness. The inner fill is
        // skipped unless both borders are nonzero, leaving only borderColor.
        if ((border[0] != 0) && (border[1] != 0)) {
            graphics.fillRect(rect[0] + border[0], rect[1] + border[1], rect[2] - (border[0] << 1), rect[3] - (border[1] << 1));
        }
        return;
    }

    private static void drawPanel(int x, int y, int[] values, int[] extras, boolean tallLayout) {

        if (!tallLayout) {
            fillBar(new int[]{x, y, 128, 21}, 5723991, new int[]{1, 1}, 1738215);
        } else {
            graphics.setColor(1738215);
            graphics.drawRect(x, y, 64, 27);
            graphics.drawRect(x, y + 18 - 1, 128, 10);
            graphics.setColor(5723991);
            graphics.fillRect(x + 1, y + 1, 64 - 1, 26);
            graphics.fillRect(x + 1, y + 1 + 17, 128 - 1, 9);
        }
        y += 2;
        for (int i = 0; i < 5; ++i) {
            int offsetX;
            int offsetY;
            // The first rows fill the left column, the rest go to the right one
            if (i < (tallLayout ? 4 : 3)) {
                offsetX = 2;
                offsetY = 6 * i;
            } else {
                offsetX = 68;
                offsetY = 6 * (tallLayout ? i - 1 : i - 3);
            }
            smallFont.setPalette(1);
            smallFont.drawString(graphics, skillNames[i], x + offsetX, y + offsetY, 20);
            graphics.setColor(10003877);
            graphics.fillRect(x + offsetX + 24, y + offsetY, 34, 5);
            graphics.setColor(16777215);
            if (screenState != 22 && (gameMode != 4 || isLargeField()) && screenState != 15) {
                // Values range from 0 to 6 across 34 pixels. The full-height bar is used on
                // screens 22 and 15, and in difficulty 4 unless isLargeField.
                graphics.fillRect(x + offsetX + 24, y + offsetY, values[i] * 34 / 6, 2);
            } else {
                graphics.fillRect(x + offsetX + 24, y + offsetY, values[i] * 34 / 6, 5);
            }
            if (extras != null) {
                graphics.setColor(7144709);
                graphics.fillRect(x + offsetX + 24, y + offsetY + 3, extras[i] * 34 / 6, 2);
            }
        }

    }

    private static void drawStatsChartBox(int x, int y, int[] unit, int[] selection) {
        graphics.setColor(5723991);
        graphics.fillRect(x, y + 1 + 2, 74, 34);
        graphics.setColor(1738215);
        graphics.drawRect(x, y + 1 + 2, 74, 34);
        smallFont.drawString(graphics, skillNames[0], x + 28, y + 3 + 3, 20);
        smallFont.drawString(graphics, skillNames[1], x + 2, y + 9 + 6, 20);
        smallFont.drawString(graphics, skillNames[2], x + 50, y + 25 + 6, 20);
        smallFont.drawString(graphics, skillNames[3], x + 2, y + 25 + 6, 20);
        smallFont.drawString(graphics, skillNames[4], x + 54, y + 9 + 6, 20);
        drawStatsChart(new int[]{6, 6, 6, 6, 6}, 11, x + 37, y + 22 + 3, 1738215);
        drawStatsChart(unit, 11, x + 37, y + 22 + 3, 2424524);
        if (selection != null) {
            drawStatsChart(selection, 11, x + 37, y + 22 + 2, 16646318);
        }
    }

    private static void yieldThread() {
        Thread.yield();
    }

    public final void run() {
        while (running) {
            if (suspended) {
                yieldThread();
            } else {
                long frameStart;
                long now;
                long previous;
                frameStart = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                updateLoopCount();
                now = System.currentTimeMillis();
                // Wait out the rest of the 83 ms frame
                for (previous = 0L; (now - frameStart) < 83L && (previous == 0L || 83L - (now - frameStart) >= now - previous); previous = now, now = System.currentTimeMillis()) {
                    yieldThread();
                    if (frameStart > now) {
                        frameStart = now;
                    }
                }
                try {
                    if (pendingUrl != null) {
                        stopSound(-1);
                        Thread.sleep(200L);
                        String platform = pendingUrl;
                        pendingUrl = null;
                        ((MIDlet) GloftTO2007.instance).platformRequest(platform);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }


            }
        }

    }

    protected final void keyReleased(int key) {
        key = mapKeyCode(key);
        if ((heldKeys & key) != 0) {
            keysReleased |= key;
        }
        releasedKeys |= key;
    }

    protected final void keyPressed(int keyCode) {
        int flags = mapKeyCode(keyCode);
        // A held key enters keyState only on its first press, until releaseKeys clears it from
        // heldKeys.
        if ((heldKeys & flags) == 0) {
            keyState |= flags;
            heldKeys |= flags;
        }
        // The raw key codes are shifted into a four-key history
        if (keyBuffer == 706945834) {
            keyBuffer = keyCode;
            return;
        }
        keyBuffer = keyBuffer >>> 8 | keyCode << 24;
    }

    public static void clearKeyState() {
        keyState = heldKeys = releasedKeys = keysReleased = 0;
    }

    private static void releaseKeys() {
        heldKeys &= ~releasedKeys;
        keyState = releasedKeys = keysReleased = 0;
    }

    private int mapKeyCode(int keyCode) {
        if (keyCode == -10) {
            return 0;
        }
        switch (keyCode) {
            case -22:
            case -7:
            case 22:
                return 65536;
            case -21:
                return 32768;
            case -6:
            case 21:
                return 2304;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                switch (getGameAction(keyCode)) {
                    case 1: // UP
                        return 1028;
                    case 2: // LEFT
                        return 4112;
                    case 5: // RIGHT
                        return 8256;
                    case 6: // DOWN
                        return 2304;
                    case 8: // FIRE
                        return 16416;
                    default:
                        return 0;
                }
        }
    }

    // Pack header: entry count, then one little-endian 32-bit offset per entry
    static void loadResources(String path, boolean preload) {
        closeResources();
        try {
            resourceStream = GloftTO2007.instance.getClass().getResourceAsStream(path);
            entryCount = resourceStream.read() & 0xFF;
            entryCount += ((resourceStream.read() & 0xFF) << 8);
            entryOffsets = new int[entryCount];
            for (int i = 0; i < entryCount; i++) {
                entryOffsets[i] = (resourceStream.read() & 0xFF);
                entryOffsets[i] += ((resourceStream.read() & 0xFF) << 8);
                entryOffsets[i] += ((resourceStream.read() & 0xFF) << 16);
                entryOffsets[i] += ((resourceStream.read() & 0xFF) << 24);
            }
            if (preload) {
                entryData = new byte[entryCount][];
                for (int i = 0; i < (entryCount - 1); i++) {
                    int len;
                    if ((len = (entryOffsets[i + 1] - entryOffsets[i])) > 0) {
                        entryData[i] = new byte[len];
                        new DataInputStream(resourceStream).readFully(entryData[i]);
                    }
                }
                resourceStream.close();
                resourceStream = null;
                System.gc();
            } else {
                nextEntry = 0;
            }
        } catch (Exception exception) {
        }
        System.gc();
    }

    static void closeResources() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception e) {
            }
        }
        entryOffsets = null;
        entryData = null;
        entryCount = 0;
        System.gc();
    }

    private static void unloadEntry(int index) {
        if ((index < 0) || (index >= (entryCount - 1)) || (entryData == null)) {
            return;
        }
        entryData[index] = null;
    }

    // Without preloaded data the stream is read forward only, so earlier entries are gone
    static byte[] readEntry(int index, byte[] out) {
        byte[] result = null;
        if ((index < 0) || (index >= (entryCount - 1))) {
            return null;
        }
        int len = entryOffsets[index + 1] - entryOffsets[index];
        if (len == 0) {
            return null;
        }
        if (entryData == null) {
            try {
                if (index < nextEntry) {
                    return null;
                }
                int skip = entryOffsets[index] - entryOffsets[nextEntry];
                if (skip > 0) {
                    resourceStream.skip(skip);
                }
                if (out == null) {
                    result = new byte[len];
                } else {
                    result = out;
                }
                new DataInputStream(resourceStream).readFully(result);
                nextEntry = index + 1;
            } catch (Exception exception) {
            }

            System.gc();
        } else {
            result = entryData[index];
        }

        return result;
    }

    private static int writeShort(byte[] data, int pos, short value) {
        data[pos++] = (byte) (value & 0xFF);
        data[pos++] = (byte) (value >>> 8 & 0xFF);
        return pos;
    }

    private static int writeInt(byte[] data, int pos, int value) {
        data[pos++] = (byte) (value & 0xFF);
        data[pos++] = (byte) (value >>> 8 & 0xFF);
        data[pos++] = (byte) (value >>> 16 & 0xFF);
        data[pos++] = (byte) (value >>> 24 & 0xFF);

        return pos;
    }

    static short readShort(byte[] data, int pos) {
        return (short) (data[pos++] & 0xFF | (data[pos] & 0xFF) << 8);
    }

    private static int readInt(byte[] data, int pos) {
        return data[pos++] & 0xFF | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 24;
    }

    // Without an offset table the strings are taken as zero-terminated
    static void loadStrings(int index, byte[] strings, byte[] offsets) {
        stringBytes[index] = strings;
        if (offsets != null) {
            int count = offsets[0] & 0xFF | (offsets[1] & 0xFF) << 8;
            stringOffsets[index] = new short[count];
            int ptr = 2;
            for (int i = 0; i < count; i++) {
                stringOffsets[index][i] = (short) ((offsets[ptr++] & 0xFF) + ((offsets[ptr++] & 0xFF) << 8));
            }
        } else {
            int count = 0;
            for (int i = 0; i < stringBytes[index].length; i++) {
                if (stringBytes[index][i] == 0) {
                    count++;
                }
            }
            stringOffsets[index] = new short[count];
            count = 0;
            for (int i = 0; i < stringBytes[index].length; i++) {
                if (stringBytes[index][i] == 0) {
                    stringOffsets[index][count++] = (short) (i + 1);
                }
            }
        }
        stringTables[index] = new String[stringOffsets[index].length];
        for (int i = 0; i < stringTables[index].length; i++) {
            stringTables[index][i] = readString(index, i);
        }
        stringBytes[index] = null;
        stringOffsets[index] = null;
    }

    static void unloadStrings(int id) {
        stringOffsets[id] = null;
        stringBytes[id] = null;
        stringTables[id] = null;
    }

    private static String readString(int id, int index) {
        if ((index < 0) || (index >= stringOffsets[id].length)) {
            return "";
        }
        int start = (index == 0) ? 0 : (stringOffsets[id][index - 1] & 0xFFFF);
        int length = (stringOffsets[id][index] & 0xFFFF) - start - 1;
        if (length == 0) {
            return "";
        }
        return new String(stringBytes[id], start, length);
    }

    static void clearStrings(int id, int first, int last) {
        if (last == -1) {
            last = first;
        }
        for (int i = first; i <= last; i++) {
            stringTables[id][i] = null;
        }
    }

    static String getString(int id, int index) {
        return stringTables[id][index];
    }

    static String[] getStrings(int id, int first, int last) {
        // The last index is inclusive.
        // getStrings(1, 3, 7) returns strings 3 to 7 of table 1, five in all.
        String strings[] = new String[last -= (first - 1)];
        for (int i = 0; i < last; i++) {
            strings[i] = getString(id, i + first);
        }
        return strings;
    }

	private static void playRepeatedSound() {
		playLooped(9, 3, 9);
	}

	private static void suspendGame() {
		suspended = true;
		redraw = true;
		if (!paused) {
			loadStep = animTick;
		}
		clearKeyState();
	}

	private static void resumeFromSuspend() {
		redraw = true;
		suspended = false;
		long curr = System.currentTimeMillis();
		if (startTime > curr) {
			startTime = curr;
		}
	}

	/**
	 * Each call counts one step. Every repeatInterval steps one of repeatsLeft plays is used up and the sound
	 * restarts until none remain. repeatInterval 0, as set by playSound, never repeats. Example: player 9,
	 * 3 plays, 108 steps apart gives the first play plus two repeats.
	 */
	private static void updateLoopCount() {
		if (currentSound >= 0 && repeatInterval > 0) {
			repeatStep++;
			if (repeatStep == repeatInterval) {
				repeatsLeft--;
				if (repeatsLeft > 0) {
					startPlayer(repeatSound, 1);
					repeatStep = 0;
				} else {
					resetPlayback();
				}
			}
		}
	}

	private static void resetPlayback() {
		currentSound = -1;
		repeatSound = -1;
		repeatsLeft = 0;
		repeatInterval = 0;
		repeatStep = 0;
	}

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

	public static final int sineApprox(int angle) {
		angle = 4 * 201 * angle / 3600;
		return angle - angle * angle * angle / 98304;
	}

	public static final int cosineApprox(int angle) {
		angle = 4 * 201 * angle / 3600;
		return 128 - angle * angle / 256;
	}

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

	private static void swapInts(final int a[], final int first, final int second) {
		final int t = a[first];
		a[first] = a[second];
		a[second] = t;
	}

	private static void swapObjects(final Object o[], final int first, final int second) {
		final Object t = o[first];
		o[first] = o[second];
		o[second] = t;
	}

	public static void insertionSort(final Object objects[], final int keys[], final int lo, final int hi) {
		for (int i = lo; i <= hi; i++) {
			for (int j = i; j > lo && keys[j - 1] > keys[j]; j--) {
				swapInts(keys, j, j - 1);
				swapObjects(objects, j, j - 1);
			}
		}
	}

	public static String padNumber(final int number, final int minLength) {
		String s = Integer.toString(number);
		final int padCount = minLength - s.length();
		for (int i = 0; i < padCount; i++) {
			s = new StringBuffer().append("0").append(s).toString();
		}
		return s;
	}

	public static void showMessage(String message, final boolean stayOnBottom) {
		smallFont.wrap(message, 120);
		int h = (Sprite.lineCount + (stayOnBottom ? 0 : 1)) * smallFont.getLineHeight() + 2 * 1 + 2;
		if (h < 25) {
			h = 25;
		}
		final int y = stayOnBottom ? 12 : 58 - h / 2;
		fillRect(1738215, 2, y, 124, h);
		smallFont.printText(graphics, message, 4, y + h / 2, Graphics.LEFT | Graphics.VCENTER);
	}

	public static boolean drawMessages() {
		final int tick = animTick;
		boolean allMessagesReplied = true;
		for (int i = 0; i < 8; i++) {
			final int startTime = messageData[i][3];
			final int showTime = messageData[i][2];
			if (messageTexts[i] == null || tick - startTime >= showTime || tick - startTime < 0) {
				continue;
			}
			int posX = messageData[i][0] - GameScreen.viewX;
			int posY = messageData[i][1] - GameScreen.viewY;
			menuFont.measure(messageTexts[i]);
			if (tick - startTime <= 1) {
				posX = Math.min(Math.max(Sprite.textWidth / 2, posX), 128 - Sprite.textWidth / 2);
				messageData[i][0] = posX + GameScreen.viewX;

				posY = Math.min(Math.max(Sprite.textHeight, posY), 116);
				messageData[i][1] = posY + GameScreen.viewY;
			}

			menuFont.setPalette(messageData[i][4]);
			menuFont.drawString(graphics, messageTexts[i], posX - Sprite.textWidth / 2, posY - Sprite.textHeight, 0);
			messageData[i][1]--;

			allMessagesReplied = false;
		}
		return allMessagesReplied;
	}

	/**
	 * Takes the first empty or expired slot; with none, the message is dropped. startDelay delays
	 * the start by that many ticks.
	 */
	public static void queueMessage(final String text, final Sprite font, final int color, final int x, final int y, final int time, final int startDelay) {
		int target = -1;
		for (int i = 0; i < 8; i++) {
			final int startTime = messageData[i][3];
			final int showTime = messageData[i][2];
			if (messageTexts[i] == null || animTick - startTime > showTime) {
				target = i;
				break;
			}
		}
		if (target == -1) {
			return;
		}
		messageTexts[target] = text;
		messageSprites[target] = font;
		messageData[target][0] = x;
		messageData[target][1] = y;
		messageData[target][2] = time;
		messageData[target][3] = animTick + startDelay;
		messageData[target][4] = color;
	}

	public static Animation obtainDrawable() {
		Animation drawable = (Animation) findPooled(1);
		if (drawable == null) {
			drawable = new Animation(null, 0, 0);
			assignToPool(drawable);
		}
		return drawable;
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

	public static void clearPool() {
		for (int i = 0; i < 12; i++) {
			cache[i] = null;
			poolState[i] = 0;
		}
	}

	public static void markPoolFree() {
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
	 * Only slots in state -1 (free) are returned; 1 is locked and 0 is empty. Type 0 is an Actor
	 * of kind 6 or 10, type 2 any other Actor, type 1 an Animation, type 3 an int[].
	 */
	public static Object findPooled(final int type) {
		for (int i = 0; i < 12; i++) {
			if (poolState[i] != -1) {
				continue;
			}
			switch (type) {
			case 0:
				if (!(cache[i] instanceof Actor) || ((Actor) cache[i]).kind != 6 && ((Actor) cache[i]).kind != 10) {
					continue;
				}
				return cache[i];
			case 1:
				if (!(cache[i] instanceof Animation)) {
					continue;
				}
				return cache[i];
			case 2:
				if (!(cache[i] instanceof Actor) || ((Actor) cache[i]).kind == 6 || ((Actor) cache[i]).kind == 10) {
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

	/**
	 * If the sound is still playing, its index is kept in pendingSound before stopping.
	 */
	private static void suspendSound() {
		if (options[0] == 0 && currentSound >= 0) {
			if (isPlaying()) {
				pendingSound = currentSound;
			}
			stopPlayer(currentSound);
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

	private static void playLooped(final int playerIndex, final int playCount, final int interval) {
		startPlayer(playerIndex, 1);
		resetPlayback();
		currentSound = playerIndex;
		repeatSound = playerIndex;
		repeatInterval = interval * 12;
		repeatsLeft = playCount;
	}

	public static void playSound(final int soundIndex, final int playCount) {
		playLooped(soundIndex, playCount, 0);
	}

	public static void stopSound(final int soundIndex) {
		stopPlayer(soundIndex);
		resetPlayback();
	}

	private static int getSoundType(final int index) {
		return getMediaType(index);
	}

	private static boolean isPlaying() {
		if (currentSound >= 0 && soundPlayers != null) {
			if (soundPlayers[currentSound].getState() == Player.STARTED) {
				return true;
			}
		}
		return false;
	}

	private static void createPlayers() {
		if (soundPlayers == null) {
			soundPlayers = new Player[24];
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
					soundPlayers[i] = Manager.createPlayer(is, MIME_TYPES[type]);
					is.close();
					soundPlayers[i].realize();
					((VolumeControl) ((Controllable) soundPlayers[i]).getControl("VolumeControl")).setLevel(100);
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
			if (soundPlayers == null) {
				return;
			}
			for (int i = 0; i < 24; i++) {
				if (soundPlayers[i] != null) {
					soundPlayers[i].close();
					soundPlayers[i] = null;
				}
			}
			soundPlayers = null;

			currentSound = -1;
		} catch (final Exception e) {
		}
		currentSound = -1;
	}

	private static void startPlayer(final int soundIndex, final int loopCount) {
		if (soundIndex != 9 && currentSound != 9) {
			stopSound(currentSound);
		}
		try {
			if (options[0] != 0 || soundPlayers == null) {
				return;
			}
			if (soundPlayers[soundIndex] == null) {
				return;
			}
			if (currentSound != -1) {
				if (currentSound != soundIndex) {
					stopPlayer(currentSound);
				} else if (soundPlayers[currentSound].getState() == Player.STARTED) {
					return;
				}
			}
			currentSound = soundIndex;
			if (soundPlayers[soundIndex].getState() != Player.PREFETCHED) {
				soundPlayers[soundIndex].prefetch();
			}
			soundPlayers[soundIndex].setLoopCount(loopCount);
			soundPlayers[soundIndex].start();
		} catch (final Exception e) {
		}
	}

	/**
	 * Passing -1 means the current player. Outside suspension it yields while the state change is
	 * pending. While suspended it deallocates whatever the state. currentSound is cleared even when a
	 * call throws.
	 */
	private static void stopPlayer(int player) {
		if (player == -1) {
			player = currentSound;
		}
		if (soundPlayers != null) {
			try {
				if (soundPlayers[player] == null) {
					return;
				}
				if (soundPlayers[player].getState() == Player.STARTED) {
					soundPlayers[player].stop();
					if (soundPlayers[player].getState() != Player.PREFETCHED && !suspended) {
						yieldThread();
					}
				}
				if (soundPlayers[player].getState() == Player.PREFETCHED || suspended) {
					soundPlayers[player].deallocate();
					if (soundPlayers[player].getState() != Player.REALIZED && !suspended) {
						yieldThread();
					}
				}
			} catch (final Exception e) {
			}
		}
		currentSound = -1;
	}

	/**
	 * The result depends on loadingTargetState when createPlayers first runs. Players are built only
	 * once until closePlayers. 0 means no player; other values index MIME_TYPES.
	 */
	private static int getMediaType(final int idSnd) {
		if (loadingTargetState == 36 || loadingTargetState == 10) {
			if (idSnd >= 0 && idSnd <= 3) {
				return 1;
			}
			if (loadingTargetState == 10) {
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

	public static void resetReferences() {
		cursorSprite = null;
		bottomButton = null;
	}

	private static void createListArrows() {
		cursorSprite = new Animation(arrowSprite, 32, 0);
		bottomButton = new Animation(arrowSprite, 33, 0);
		bottomButton.setFrame(1, false);
	}

	public static void setMenuData(final String[] menuTexts, final String[][] menuChoices, final int[] rightTextIndices, final int[] valueWidths, final int firstFocus,
			final int[] disabledOptions) {
		labels = menuTexts;
		optionValues = menuChoices;
		menuOptions = rightTextIndices;
		menuValueWidths = valueWidths;
		cursor = firstFocus;
		lockedOptions = disabledOptions;
		createListArrows();
	}

	public static void clearMenuData() {
		labels = null;
		optionValues = null;
		menuOptions = null;
		menuValueWidths = null;
		lockedOptions = null;
	}

	public static int drawMenu(final int labelX, int firstItemY, final int itemHeight, final int width, boolean animate) {
		return drawMenuItems(labels, optionValues, menuOptions, menuValueWidths, labelX, firstItemY, itemHeight, width, animate);
	}

	private static int drawMenuItems(final String[] itemTexts, final String[][] rightTexts, final int[] rightTextIndices, final int[] valueWidths, final int labelX,
			int firstItemY, final int itemHeight, final int width, boolean animate) {
		redraw |= animate;

		int step = 0;
		int blocked = 1;
		if ((keyState & 0x404) != 0) {
			step = -1;
		} else if ((keyState & 0x900) != 0) {
			step = 1;
		}
		if (step != 0 || cursor == -1 || lockedOptions != null && lockedOptions[0] == cursor) {
			redraw = true;
			if (cursor == -1) {
				cursor = 0;
			}
			if (step == 0) {
				step = 1;
			}
			// step the selection, skipping disabled items
			while (blocked != 0) {
				cursor += step;
				if (cursor == -1) {
					cursor = itemTexts.length - 1;
				} else if (cursor == itemTexts.length) {
					cursor = 0;
				}
				blocked = 0;
				if (lockedOptions != null) {
					for (int k = 0; k < lockedOptions.length && (blocked = lockedOptions[k] == cursor ? 1 : 0) == 0; k++) {
					}
				}
			}
		}

		int res = -1;
		if ((keyState & 0x3050) != 0 && !hasNoChoices(rightTexts)) {
			rightTextIndices[cursor] += (keyState & 0x1010) != 0 ? -1 : 1;
			if (rightTextIndices[cursor] < 0) {
				rightTextIndices[cursor] = rightTexts[cursor].length - 1;
			} else if (rightTextIndices[cursor] >= rightTexts[cursor].length) {
				rightTextIndices[cursor] = 0;
			}
			res = -4;
		} else if ((keyState & 0x14020) != 0) {
			if (hasNoChoices(rightTexts)) {
				res = cursor;
			} else {
				res = -3;
			}
		} else if ((keyState & 0x8000) != 0) {
			res = -2;
		}

		int itemCount = itemTexts.length;
		if (firstItemY == -1) {
			firstItemY = (116 - (itemHeight * (itemCount - 1) + 9 * itemCount) >> 1) + 9;
		}

		for (int i = 0; i < itemCount; i++) {
			drawListEntry(itemTexts[i], i < rightTexts.length ? rightTexts[i] : null, labelX, firstItemY, width, valueWidths[i], rightTextIndices[i], cursor == i,
					indexInArray(lockedOptions, i) >= 0);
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

	private static boolean hasNoChoices(final String choices[][]) {
		if (cursor < choices.length) {
			if (choices[cursor] == null) {
				return true;
			}
			if (choices[cursor].length == 0) {
				return true;
			}
			return false;
		}
		return true;
	}

	private static void fillRectAlpha(final int x, final int y, final int width, final int height, final int r, final int g, final int b, final int alpha) {
		final int alphaByte = 255 * alpha / 100;
		final int[] rgb = new int[width * height];
		for (int i = 0, n = rgb.length; i < n; i++) {
			rgb[i] = (alphaByte << 24) + (r << 16) + (g << 8) + b;
		}
		graphics.drawRGB(rgb, 0, width, x, y, width, height, true);
	}

	private static void fillRectRgb(final int x, final int y, final int width, final int height, final int rgb, final int alpha) {
		fillRectAlpha(x, y, width, height, rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, alpha);
	}

	/** Set when a drill's type is chosen; the drill's start waits for it. */
	static boolean ready;

	/** Court detail of a drill's scene; 0 outside the career. */
	static int detailLevel;

	static int[] tempPoint = new int[2];

	static int[] tempIndices = new int[16];

	// Set when a drill or a match is shown again after a hide, so that it opens its pause menu.
	private static boolean resumed;

	/**
	 * Counts this launch in record 1 and reads back whether the catalog was seen (record 12).
	 */
	private static void initGlobals() {
		if (hasRecord(1)) {
			accessRecord(false, 1);
			launchCount++;
			accessRecord(true, 1);
		}
		if (hasRecord(12)) {
			accessRecord(false, 12);
		}
	}

	/**
	 * On a hide: stops the sound and keeps it to restart, and keeps a running match in its record,
	 * 4 in the career and 6 in the cup.
	 */
	private static void saveState() {
		suspendSound();
		if (screenState == 11 && (careerMode || gameMode == 4)) {
			accessRecord(true, careerMode ? 4 : 6);
		}
	}

	/** Shown again after a hide during a drill or a match: it is asked to open its pause menu. */
	private static void restoreState() {
		resumed = suspended && (screenState == 36 || screenState == 11);
	}

	/** The arrows beside the option rows of the player creation. */
	private static void createOptionArrows() {
		cursorSprite = new Animation(iconSprite, 5, 0);
		bottomButton = new Animation(iconSprite, 6, 0);
	}

	/**
	 * State 29 in the career: the drill-type menu, played at the level of the career's difficulty.
	 */
	private static void openCareerDrillTypeMenu() {
		if (careerMode) {
			openDrillTypeMenu();
			GameLevelScreen.levelIndex = (byte) difficulty;
		}
	}

	/** The player preview: animation 3 of the player sprite. */
	private static Animation createPlayerPreview() {
		return new Animation(playerSprite, 3, 0);
	}

	/**
	 * The career calendar's background: the stat strip and the status panel. The key press that
	 * opened or closed an overlay is used up, so that the overlay does not take it too.
	 */
	private static void refreshBoard() {
		drawPanel(0, 85, statLevels, null, false);
		drawStatus();
		clearKeyState();
	}

	static void delay(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/** True once after the game was hidden and shown again. */
	static boolean pauseRequested() {
		boolean requested = resumed;
		resumed = false;
		return requested;
	}

	static void setScrollSpeed(int mode) {
		creditsSpeed = mode;
	}

	/** Stops the sound and drops the floating texts. */
	static void stopEffects() {
		stopSound(-1);
		for (int i = 0; i < messageTexts.length; i++) {
			messageTexts[i] = null;
		}
	}

	/** Points the world at the level screen and frees the pooled objects for a new start. */
	static void resetWorld() {
		match = levelScreen;
		markPoolFree();
	}

	static void setFocus(int focus) {
		cursor = focus;
	}
}
