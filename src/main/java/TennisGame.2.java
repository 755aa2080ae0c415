import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class TennisGame extends FullCn implements Runnable, PlayerListener
{
    static int[] intTable;
    static String[] menuTexts = null;
    static String[] messages;
    static int[][] layouts;
    static String[] labels = null;
    public static int bannerOpen = 0;
    public static int bannerSweep = 0;
    public static int bannerStep;
    public static boolean bannerDone;
    static int[] opponentIds;
    public static byte[] unlockFlags = new byte[6];
    public static boolean bonusUnlocked;
    private static Image splashImage;
    private static Animation primaryAnimation;
    public static int[][] colorTables;
    public static int pendingSound = 0;
    static int displayMode = 2;
    private static boolean loaded;
    private static Animation secondaryAnimation;
    static Graphics graphics;
    private static int pendingEvent = -1;
    private static int eventTimer;
    static int highScore;
    private static boolean painting;
    private static Thread gameThread;
    public static int frameCount;
    static int pauseTimer;
    private static int resumeScreen;
    public static Sprite mainFont;
    public static Sprite smallFont;
    public static Sprite boldFont;
    public static Sprite titleFont;
    public static Sprite menuFont;
    public static Sprite scoreFont;
    public static Sprite optionSprite;
    static Sprite logoSprite;
    static int keysPressed;
    static int keysHeld;
    static int keysReleased;
    static int lastKey;
    static int menuCursor;
    static int screenState;
    public static long splashStart;
    public static int[] settings;
    public static int[] options;
    public static int level;
    private static int courtType;
    public static int matchMode;
    public static int[] stats;
    public static byte[] progress;
    public static byte[][] records;
    public static byte[][] trophies;
    public static int winCount;
    public static int lossCount;
    public static int setCount;
    public static int gameCount;
    static int playerCourt;
    public static boolean redraw;
    public static boolean paused;
    public static boolean delaySkipped;
    public static boolean suspended;
    static int delayUntil;
    private static int transitionStep;
    private static int transitionLength;
    private static boolean transitionOpening;
    static boolean gameRunning;
    static String playerName;
    static byte skill;
    static byte avatar;
    static byte power;
    static byte speed;
    static byte accuracy;
    static int season;
    static short totalPoints;
    private static byte rankBadge;
    private static int careerPoints;
    public static int[] attributes;
    private static int[] skillValues;
    private static int[] savedSkillValues;
    /**
     * The reference is final but the bytes are overwritten when record 2 is read.
     */
    static final byte[] unlockCodes;

    /**
     * Writes or reads one record of the "_tennis" store; returns false if the store access failed.
     */
    static boolean accessRecord(boolean write, int recordId) {
        boolean success = true;
        try {
            // Passing true creates the store if it is absent, but setRecord and getRecord still
            // need the record id to exist; otherwise the exception makes this return false.
            RecordStore store = RecordStore.openRecordStore("_tennis", true);
            switch (recordId) {
                case 1:
                    {
                        // 7 bytes: high score as a short at 0, options 0..4 at bytes 2..6; a high
                        // score outside the short range is truncated.
                        byte[] bs = new byte[7];
                        if (write) {
                            writeShort(bs, 0, (short) highScore);
                            for (int i = 0; i < 5; i++) {
                                bs[2 + i] = (byte) options[i];
                            }
                            store.setRecord(recordId, bs, 0, 7);
                            break;
                        }
                        store.getRecord(recordId, bs, 0);
                        highScore = readShort(bs, 0);
                        for (int i = 0; i < 5; i++) {
                            // the first option is not restored from the record
                            if (i != 0) {
                                options[i] = bs[2 + i];
                            }
                        }
                        break;
                    }
                case 2:
                    {
                        // 48 bytes: avatar 0, name 1..6, unlock flags 7..12,
                        // skill/power/speed/accuracy 13..16, career points int 17..20, attributes
                        // 21..25, skill shorts 26..35, badge 36, unlock codes 37..42, unlocked
                        // levels 43..47.
                        byte[] bs = new byte[48];
                        if (write) {
                            bs[0] = avatar;
                            bs[13] = skill;
                            bs[14] = power;
                            bs[15] = speed;
                            bs[16] = accuracy;
                            bs[36] = rankBadge;
                            writeInt(bs, 17, careerPoints);
                            System.arraycopy(unlockFlags, 0, bs, 7, 6);
                            System.arraycopy(unlockCodes, 0, bs, 37, 6);
                            System.arraycopy(Match.unlockedLevels, 0, bs, 43, 5);
                            for (int i = 0; i < 5; i++) {
                                bs[21 + i] = (byte) attributes[i];
                                writeShort(bs, 26 + 2 * i, (short) skillValues[i]);
                            }
                            // Each character is stored as its low byte only.
                            for (int i = 0; i < playerName.length(); i++) {
                                bs[1 + i] = (byte) playerName.charAt(i);
                            }
                            store.setRecord(recordId, bs, 0, 48);
                        } else {
                            store.getRecord(recordId, bs, 0);
                            StringBuffer buffer = new StringBuffer();
                            // Exactly six name bytes are read; trimming drops the padding left by
                            // shorter names.
                            for (int i = 0; i < 6; i++) {
                                buffer.append((char) bs[1 + i]);
                            }
                            playerName = buffer.toString().trim();
                            avatar = bs[0];
                            skill = bs[13];
                            power = bs[14];
                            speed = bs[15];
                            accuracy = bs[16];
                            rankBadge = bs[36];
                            careerPoints = readInt(bs, 17);
                            for (int i = 0; i < 5; i++) {
                                attributes[i] = bs[21 + i];
                                skillValues[i] = readShort(bs, 26 + 2 * i);
                                // The loaded skill values are also kept as the saved copy.
                                savedSkillValues[i] = skillValues[i];
                            }
                            System.arraycopy(bs, 7, unlockFlags, 0, 6);
                            System.arraycopy(bs, 37, unlockCodes, 0, 6);
                            System.arraycopy(bs, 43, Match.unlockedLevels, 0, 5);
                        }
                        // Updated after both reading and writing so the menu shows the current
                        // name.
                        menuTexts[10] = playerName;
                        break;
                    }
                case 3:
                case 5:
                    {
                        // Records 3 and 5 share this 64-byte layout. Counts are kept in single
                        // bytes and come back sign-extended, so a count above 127 reads back
                        // negative.
                        byte[] bs = new byte[64];
                        if (write) {
                            bs[0] = (byte) season;
                            bs[6] = (byte) playerCourt;
                            bs[7] = (byte) courtType;
                            bs[8] = (byte) matchMode;
                            bs[58] = (byte) winCount;
                            bs[59] = (byte) lossCount;
                            bs[60] = (byte) setCount;
                            bs[61] = (byte) gameCount;
                            writeShort(bs, 62, totalPoints);
                            System.arraycopy(progress, 0, bs, 17, 11);
                            System.arraycopy(trophies[0], 0, bs, 44, 8);
                            System.arraycopy(trophies[1], 0, bs, 52, 4);
                            System.arraycopy(trophies[2], 0, bs, 56, 2);
                            for (int i = 0; i < 8; i++) {
                                if (i < 5) {
                                    bs[1 + i] = (byte) settings[i];
                                }
                                bs[9 + i] = (byte) stats[i];
                                bs[28 + 2 * i] = records[i][0];
                                bs[28 + 2 * i + 1] = records[i][1];
                            }
                            store.setRecord(recordId, bs, 0, 64);
                            break;
                        }
                        store.getRecord(recordId, bs, 0);
                        season = bs[0];
                        playerCourt = bs[6];
                        courtType = bs[7];
                        matchMode = bs[8];
                        winCount = bs[58];
                        lossCount = bs[59];
                        setCount = bs[60];
                        gameCount = bs[61];
                        totalPoints = readShort(bs, 62);
                        System.arraycopy(bs, 17, progress, 0, 11);
                        System.arraycopy(bs, 44, trophies[0], 0, 8);
                        System.arraycopy(bs, 52, trophies[1], 0, 4);
                        System.arraycopy(bs, 56, trophies[2], 0, 2);
                        for (int i = 0; i < 8; i++) {
                            if (i < 5) {
                                settings[i] = bs[1 + i];
                            }
                            stats[i] = bs[9 + i];
                            records[i][0] = bs[28 + 2 * i];
                            records[i][1] = bs[28 + 2 * i + 1];
                        }
                        break;
                    }
                case 4:
                case 6:
                    {
                        // 183 bytes: flag at 0, then seed, matchCount, roundIndex and points as
                        // ints at 1, 5, 9 and 13, twenty ranking ints at 17..96, playerPair at 97,
                        // round winners at 99..104 and 3 x 13 result pairs at 105..182.
                        byte[] bs = new byte[183];
                        if (write) {
                            bs[0] = (byte) (Tournament.inProgress ? 1 : 0);
                            writeInt(bs, 1, Tournament.seed);
                            writeInt(bs, 5, Tournament.matchCount);
                            writeInt(bs, 9, Tournament.roundIndex);
                            writeInt(bs, 13, Tournament.points);
                            System.arraycopy(Tournament.playerPair, 0, bs, 97, 2);
                            for (int i = 0; i < 3; i++) {
                                System.arraycopy(Tournament.roundWinners[i], 0, bs, 99 + 2 * i, 2);
                                for (int j = 0; j < 13; j++) {
                                    System.arraycopy(Tournament.matchResults[i][j], 0, bs, 105 + i * 13 + 2 * j, 2);
                                }
                            }
                            for (int i = 0; i < 20; i++) {
                                // The first ten ints hold column 0 of rankings rows 0..9 and the
                                // next ten hold column 1 of the same rows.
                                int row = i < 10 ? i : i - 10;
                                writeInt(bs, 17 + 4 * i, Tournament.rankings[row][i < 10 ? 0 : 1]);
                            }
                            store.setRecord(recordId, bs, 0, 183);
                        } else {
                            store.getRecord(recordId, bs, 0);
                            Tournament.inProgress = bs[0] == 1;
                            Tournament.seed = readInt(bs, 1);
                            Tournament.matchCount = readInt(bs, 5);
                            Tournament.roundIndex = readInt(bs, 9);
                            Tournament.points = readInt(bs, 13);
                            System.arraycopy(bs, 97, Tournament.playerPair, 0, 2);
                            // Only rounds up to roundIndex and matches below matchCount are read
                            // back, so both must be read before this loop; the slots beyond keep
                            // whatever they held.
                            for (int i = 0; i <= Tournament.roundIndex; i++) {
                                System.arraycopy(bs, 99 + 2 * i, Tournament.roundWinners[i], 0, 2);
                                for (int j = 0; j < Tournament.matchCount; j++) {
                                    System.arraycopy(bs, 105 + i * 13 + 2 * j, Tournament.matchResults[i][j], 0, 2);
                                }
                            }
                            for (int i = 0; i < 20; i++) {
                                int row = i < 10 ? i : i - 10;
                                Tournament.rankings[row][i < 10 ? 0 : 1] = readInt(bs, 17 + 4 * i);
                            }
                        }
                        // Runs after both a read and a write, so saving also re-selects the
                        // current draw from inProgress.
                        if (Tournament.inProgress) {
                            Tournament.currentDraw = Tournament.activeDraw;
                            break;
                        }
                        Tournament.currentDraw = Tournament.defaultDraw;
                        break;
                    }
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    {
                        byte[] bs = new byte[11];
                        if (write) {
                            // Byte 10 holds the unlocked level of whichever court Match.courtIndex
                            // points at when this runs, so set the court index before reading or
                            // writing.
                            bs[10] = Match.unlockedLevels[Match.courtIndex];
                            for (int i = 0; i < 5; i++) {
                                // Best scores are stored divided by 10 in a short, so the last
                                // digit is lost: 12345 is saved as 1234 and read back as 12340.
                                writeShort(bs, 0 + 2 * i, (short) (Match.bestScores[i] / 10));
                            }
                            store.setRecord(recordId, bs, 0, 11);
                            break;
                        }
                        store.getRecord(recordId, bs, 0);
                        Match.unlockedLevels[Match.courtIndex] = bs[10];
                        for (int i = 0; i < 5; i++) {
                            Match.bestScores[i] = readShort(bs, 0 + 2 * i) * 10;
                        }
                        break;
                    }
                case 12:
                    {
                        byte[] bs = new byte[1];
                        if (write) {
                            if (bonusUnlocked) {
                                bs[0] = 1;
                            }
                            store.setRecord(recordId, bs, 0, 1);
                            break;
                        }
                        store.getRecord(recordId, bs, 0);
                        // A stored 1 only ever sets the flag; reading a 0 leaves an already set
                        // flag untouched.
                        if (bs[0] == 1) {
                            bonusUnlocked = true;
                        }
                        break;
                    }
                default:
                    break;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    public static boolean isTrial() {
        // Always false in this class.
        return false;
    }

    public static void startTransition(int steps, boolean opening) {
        transitionLength = steps;
        transitionOpening = opening;
        transitionStep = 0;
    }

    /**
     * Draws one step of the closing/opening bars; returns true once the transition is over.
     */
    public static boolean drawTransition() {
        // A zero length or a paused game counts as finished without drawing or advancing.
        if (transitionLength != 0 && !paused) {
            // Integer division: with 5 steps each step adds 11, so closing draws bars of 58, 47,
            // 36, 25, 14 and opening draws 0, 11, 22, 33, 44. More than 58 steps give height 0
            // throughout.
            int height = 58 / transitionLength * transitionStep;
            if (!transitionOpening) {
                height = 58 - height;
            }
            fillRect(0, 0, 0, 128, height);
            fillRect(0, 0, 116 - height, 128, height);
            if (++transitionStep == transitionLength) {
                transitionLength = 0;
                transitionStep = 0;
                return true;
            }
            return false;
        }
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
        // Guards against a nested paint; the second call draws nothing.
        if (painting) {
            return;
        }
        painting = true;
        graphics = screen;
        if (pendingEvent >= 0 && !suspended) {
            // Only these pending events are handled; any other pending event is dropped by the
            // reset below.
            if (pendingEvent == 6 || pendingEvent == 7 || pendingEvent == 8 || pendingEvent == 9 || pendingEvent == 20 || pendingEvent == 21) {
                handleEvent(pendingEvent, 1);
                eventTimer = 0;
            }
            pendingEvent = -1;
        }
        updateScreen();
        flushScreen();
        if (delayUntil != 0 && frameCount > delayUntil) {
            delayUntil = 0;
        }
        // The frame counter, and so every frame-based delay, stands still while paused.
        if (!paused) {
            frameCount++;
        }
        painting = false;
    }

    protected final void hideNotify() {
        // Saves only on the first hide; a hide while already suspended changes nothing.
        if (!suspended) {
            pauseSound();
            saveState();
        }
    }

    protected final void showNotify() {
        restoreState();
        redraw = true;
        resumeSound();
    }

    static boolean consumeDelay() {
        // Reports whether a delay was still pending and cancels it.
        delaySkipped = delayUntil != 0;
        delayUntil = 0;
        return delaySkipped;
    }

    public static void collectGarbage() {
        try {
            System.gc();
            // Blocks the calling thread for 200 ms; an interrupt simply ends the wait early.
            Thread.sleep(200L);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void resetClip() {
        graphics.setClip(0, 0, 128, 116);
    }

    private static void handleMatchMenu() {
        byte choice = (byte) selectMenuItem(true, gameRunning ? -1 : 1, 2);
        redraw = false;
        // -2 is acted on only outside a running game, matching the argument passed above.
        if (!gameRunning && choice == -2) {
            clearSelection();
            openMainMenu();
        }
        if (choice >= 0) {
            releaseMenu();
            Match.startMatch(choice);
            screenState = 33;
            // Any playing sound is stopped before the match begins.
            stopSound(-1);
            beginMatch();
        }
    }

    private static void handleOpponentMenu() {
        byte choice = (byte) selectMenuItem(true, gameRunning ? -1 : 1, 2);
        redraw = false;
        if (!gameRunning && choice == -2) {
            returnToMenu(true);
        }
        if (choice >= 0) {
            releaseMenu();
            // The choice indexes opponentIds, so it must stay below that array's length.
            Match.setOpponent((byte) opponentIds[choice]);
            if (gameRunning) {
                Match.startMatch(Match.defaultMode);
                screenState = 35;
                return;
            }
            screenState = 31;
            startTournament();
        }
    }

    public static void resetBanner() {
        bannerDone = true;
        bannerOpen = 0;
        bannerSweep = 0;
        bannerStep = 0;
    }

    /**
     * Animates a horizontal banner at y with the given height; returns true once it is fully drawn.
     */
    public static boolean drawBanner(int y, int height, int lineColor, int fillColor, boolean opening) {
        if (height < 10) {
            height = 10;
        }
        // A closing call always clears the done flag, so it draws; an opening call that has
        // already finished draws nothing and returns false.
        bannerDone &= opening;
        if (bannerDone) {
            return false;
        }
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
        // The bars open by height/8 per frame until they reach half the height less one; with
        // height 10 that is 1 per frame up to 5.
        if (opening && bannerOpen <= (height >> 1) - 1) {
            bannerOpen += height >> 3;
        }
        if (opening && bannerOpen >= (height >> 1) - 1) {
            graphics.drawLine(bannerSweep, y + height / 2, 128, y + height / 2);
            // The centre line sweeps 42 pixels per frame; at 128 or more the banner is marked
            // done.
            bannerSweep += 42;
        } else {
            graphics.drawLine(0, y + bannerOpen, bannerStep * 36, y + bannerOpen);
            graphics.drawLine(128 - bannerStep * 36, y + height - bannerOpen, 128, y + height - bannerOpen);
        }
        // A negative fill colour draws only the lines.
        if (bannerStep > 3 && fillColor >= 0) {
            fillRect(fillColor, 0, y + 1 + bannerOpen, 128, height - 1 - bannerOpen * 2);
        }
        bannerStep++;
        resetClip();
        // The edge lines grow 36 pixels per call, so this is true from the fourth call on (4 * 36
        // = 144).
        if (128 <= bannerStep * 36) {
            return true;
        }
        return false;
    }

    private static void clearScreen(int color) {
        fillRect(color, 0, 0, 128, 116);
    }

    private static void drawSplash() {
        int loadStep = nextLoadStep();
        clearScreen(0);
        logoSprite.drawFrame(graphics, 0, 64, 58, 0, 0, 0);
        // leave the splash once loading is done and it has been shown for at least 3 seconds
        if (loadStep == -1 && System.currentTimeMillis() - splashStart >= 3000L) {
            // The logo is dropped before collecting garbage so its memory can be reclaimed.
            logoSprite = null;
            collectGarbage();
            screenState = 3;
            redraw = true;
            return;
        }
        drawValue(16776960, 92, 84, 3, loadStep);
        redraw = true;
    }

    private static void handleSoundPrompt() {
        if (redraw) {
            clearScreen(0);
            mainFont.setPalette(0);
            mainFont.drawText(graphics, getText(1, 0), 64, 58, 3);
            drawSoftKeys(5, 4, false);
            redraw = false;
        }
        // Any key in the first mask answers the prompt; keys also in the second mask set option 0
        // to 0, all others set it to 1.
        if ((keysPressed & 0x1c020) != 0) {
            options[0] = (keysPressed & 0x14020) != 0 ? 0 : 1;
            optionSprite.setColorSet(0);
            redraw = true;
            screenState = 4;
            if (options[0] == 0) {
                stopSound(-1);
                playSound(6, 1);
            }
        }
    }

    public static void resumeGame(int screen) {
        paused = false;
        restoreScreen();
        pauseTimer = 0;
        redraw = true;
        // A negative screen keeps the current screen state; otherwise the target is remembered and
        // state 8 is entered first.
        if (screen >= 0) {
            resumeScreen = screen;
            screenState = 8;
        }
        collectGarbage();
        menuCursor = 0;
    }

    public static Sprite loadSprite(String archive, boolean keepOpen, int entry, boolean closeAfter) {
        // A null archive reads from the archive already open.
        if (archive != null) {
            openArchive(archive, keepOpen);
        }
        byte[] bs = readArchiveEntry(entry, (byte[]) null);
        // Without closeAfter only this entry is released and the archive stays open for further
        // loads.
        if (closeAfter) {
            closeArchive();
        } else {
            releaseEntry(entry);
        }
        Sprite sprite = new Sprite();
        sprite.load(bs, 0);
        return sprite;
    }

    public static void setFontsColorSet(int colorSet) {
        // All six fonts must already be loaded, since each is used without a null check.
        mainFont.setColorSet(colorSet);
        boldFont.setColorSet(colorSet);
        smallFont.setColorSet(colorSet);
        titleFont.setColorSet(colorSet);
        menuFont.setColorSet(colorSet);
        scoreFont.setColorSet(colorSet);
    }

    public static void resetFonts() {
        boldFont.reset(true);
        smallFont.reset(true);
        mainFont.reset(true);
        titleFont.reset(true);
        menuFont.reset(true);
        scoreFont.reset(true);
    }
}
