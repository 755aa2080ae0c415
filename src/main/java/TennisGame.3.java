import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class TennisGame extends FullCn implements Runnable, PlayerListener
{
    static String[] entryNames = null;
    static int[] valueTable;
    static int[] indexTable;
    static String[] textLines = null;
    static String[] primaryTexts;
    static String[] secondaryTexts;
    static int[][] layoutTable;
    static int[][] coordinateTable;
    static String[] extraTexts = null;
    public static int activeIndex = 0;
    static int[] menuMapping;
    private static Sprite[] paletteSprites = new Sprite[6];
    public static byte[] paletteChoices = new byte[6];
    private static int[] paletteOrder = {2, 0, 1, 5, 4, 3};
    public static boolean hasPromotions = false;
    private static byte[][] promoImageData;
    private static Image cachedImage;
    private static Sprite promoSprite;
    private static Animation promoHighlightAnimation;
    private static Animation promoNormalAnimation;
    static String[] promoProperties;
    public static int[][] promoGroups;
    public static int promoSelection = 0;
    public static int scrollOffset = 0;
    public static int promoGroupCount = 0;
    static int layoutMode = 2;
    static String[] messageTexts;
    static int offsetX;
    static int offsetY;
    private static int[] tempPair = new int[2];
    private static boolean pendingRefresh;
    private static byte[][] optionValues;
    private static Animation previewAnimation;
    private static Animation secondPreviewAnimation;
    private static boolean editing;
    private static boolean confirming;
    private static byte[][] textBanks = new byte[5][];
    static Graphics graphics;
    static int launchCount;
    public static final int[] paletteColors;
    private static Thread thread;
    public static int frameCount;
    static int loadStep;
    private static int loadingTargetState;
    private static Image splashImage;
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
    private static Sprite playerSprite;
    private static Sprite courtSprite;
    public static Sprite extraSprite;
    static int keysPressed;
    static int keysReleased;
    static int state;
    public static int gameMode;
    public static long tipTime;
    private static int specialTip;
    public static MatchEngine match;
    public static int[] matchSettings;
    private static String[][] settingLabels;
    public static int[] options;
    private static String[][] optionLabels;
    static Tournament tournament;
    public static int selectedItem;
    public static int focusIndex;
    private static int saveRequest;
    private static Animation leftArrow;
    private static Animation rightArrow;
    private static int highlightedItem;
    private static Image[] backgrounds;
    public static int scrollStart;
    public static int scrollEnd;
    public static int pendingItem;
    public static int pendingSubItem;
    public static int tipIndex;
    public static int markedRow;
    public static int markedColumn;
    public static int dragStart;
    public static int lastRow;
    public static int lastColumn;
    static Sprite[] stageSprites;
    private static int menuOffset;
    public static int popupSelection;
    public static int popupState;
    static int stageIndex;
    static int[][] stageTable;
    public static int[] choices;
    public static boolean needsRepaint;
    static boolean tournamentMode;
    static byte balance;
    static byte displayedBalance;
    private static byte purchaseIndex;

    // Loads the menu resources one step at a time; returns the progress in percent, or -1 when done.
    private static int loadMenuStep()
    {
        // Steps run on odd values only. Each call ends by incrementing loadStep, so every even
        // value falls through to the default case and runs cleanup() between two loading steps.
        switch (loadStep) {
            case 1:
                // The logo is loaded only on the path where state is 2. The "/d2" archive is not
                // open yet at this point, so the archive opened here is closed right away.
                if (state == 2) {
                    logoSprite = loadSprite(null, false, 1, false);
                    initDisplay();
                    closeArchive();
                }
                break;
            case 3:
                // The "/d2" archive opened here stays open through step 17. Steps 5 to 17 read its
                // entries without reopening it, so it must not be closed before step 17.
                Sprite.setColorKeys(new int[]{128});
                openArchive("/d2", true);
                // Each text bank is decoded only once, but its raw entries are freed on every
                // pass. Bank 1 must be loaded before initFonts().
                if (textBanks[0] == null) {
                    loadTextBank(0, readEntry(2, (byte[]) null), readEntry(3, (byte[]) null));
                    primaryTexts = getTexts(0, 38, 52);
                    secondaryTexts = getTexts(0, 53, 67);
                }
                freeEntry(3);
                freeEntry(2);
                if (textBanks[1] == null) {
                    loadTextBank(1, readEntry(0, (byte[]) null), readEntry(1, (byte[]) null));
                    initFonts();
                }
                freeEntry(1);
                freeEntry(0);
                break;
            case 5:
                if (splashSprite == null) {
                    splashSprite = loadSprite(null, false, 4, false);
                }
                // Palette 0 is used on the state-2 path and palette 1 otherwise. updateSplash
                // later switches the sprite to 1 and redraws it into splashImage.
                splashSprite.setPalette(state == 2 ? 0 : 1);
                freeEntry(4);
                break;
            case 7:
                if (splashImage == null) {
                    // Frame 0 of the splash is rendered once into an offscreen image, so later
                    // repaints only blit it.
                    splashImage = Image.createImage(splashSprite.getFrameWidth(0), splashSprite.getFrameHeight(0));
                    splashSprite.drawFrame(splashImage.getGraphics(), 0, 0, 0, 0, 0, 0);
                    needsRepaint = true;
                }
                break;
            case 9:
                if (mainFont == null) {
                    // The other fonts share mainFont's metrics array rather than reading their
                    // own. mainFont's metrics must therefore be set before each initFont() below.
                    mainFont = loadSprite(null, false, 6, false);
                    mainFont.fontMetrics = readEntry(5, (byte[]) null);
                    freeEntry(5);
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
                    numberFont.fontMetrics = readEntry(10, (byte[]) null);
                    freeEntry(10);
                    numberFontAlt = loadSprite(null, false, 12, false);
                    numberFontAlt.fontMetrics = numberFont.fontMetrics;
                    // On a first load this break lets the sequence continue to step 11.
                    break;
                }
                // When the fonts already exist, their entries are just freed. loadStep is set to
                // 12 so the increment below lands on 13, which skips step 11 and keeps the
                // existing icon and arrow sprites.
                for (int entry = 5; entry <= 14; entry++) {
                    freeEntry(entry);
                }
                loadStep = 12;
                break;
            case 11:
                iconSprite = loadSprite(null, false, 13, false);
                arrowSprite = loadSprite(null, false, 14, false);
                break;
            case 13:
                menuFont.setPalette(0);
                selectMenuTheme(0);
                iconSprite.buildImages(0);
                arrowSprite.buildImages(0);
                settingLabels = new String[5][];
                settingLabels[0] = getTexts(1, 77, 78);
                settingLabels[1] = getTexts(1, 79, 81);
                settingLabels[2] = new String[5];
                // Fills the labels "2" to "6" into slots 0 to 4.
                for (int value = 2; value <= 6; value++) {
                    settingLabels[2][value - 2] = String.valueOf(value);
                }
                settingLabels[3] = new String[2];
                // Only odd values 1 and 3 are listed. value / 2 maps them to slots 0 and 1.
                for (int value = 1; value <= 3; value += 2) {
                    settingLabels[3][value / 2] = String.valueOf(value);
                }
                settingLabels[4] = getTexts(1, 82, 84);
                optionLabels = new String[5][];
                optionLabels[0] = getTexts(0, 17, 18);
                // These rows are the same arrays as settingLabels, not copies. A change to one
                // shows in both.
                optionLabels[1] = settingLabels[2];
                optionLabels[2] = settingLabels[3];
                optionLabels[3] = settingLabels[1];
                optionLabels[4] = getTexts(1, 88, 89);
                backgrounds[0] = Image.createImage(readEntry(15, (byte[]) null), 0, readEntry(15, (byte[]) null).length);
                freeEntry(15);
                break;
            case 15:
                backgrounds[1] = Image.createImage(readEntry(16, (byte[]) null), 0, readEntry(16, (byte[]) null).length);
                freeEntry(16);
                break;
            case 17:
                backgrounds[2] = Image.createImage(readEntry(17, (byte[]) null), 0, readEntry(17, (byte[]) null).length);
                // Last read from "/d2", so the archive opened in step 3 is closed here.
                closeArchive();
                break;
            case 19:
                stageSprites = new Sprite[5];
                stageSprites[0] = loadSprite("/st", true, 0, false);
                for (int index = 1; index < 5; index++) {
                    stageSprites[index] = loadSprite(null, false, 0 + index, index >= 4);
                }
                break;
            case 21:
                {
                    openArchive("/ads", true);
                    if (textBanks[4] == null) {
                        loadTextBank(4, readEntry(4, (byte[]) null), readEntry(5, (byte[]) null));
                    }
                    promoProperties = new String[13];
                    promoGroups = new int[7][];
                    int groupACount = 0;
                    int groupBCount = 0;
                    int singleCount = 0;
                    int trailingCount = 0;
                    // Reads the promotion entries from the application properties
                    for (int index = 0; index < 13; index++) {
                        String appProperty;
                        if ((appProperty = ((MIDlet) GloftTO2007.instance).getAppProperty(getText(4, 3 + index))) != null) {
                            appProperty = appProperty.trim().toLowerCase();
                        }
                        promoProperties[index] = appProperty;
                        if (appProperty != null && appProperty.compareTo("del") != 0) {
                            // Entries 0 to 2 each form a group of their own. Any value but null or
                            // "del" counts, including "no" and "".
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
                    if (singleCount != 0) {
                        for (int index = 0; index < singleCount; index++) {
                            promoGroups[index] = new int[1];
                        }
                    }
                    // Group order is: the single entries, then group A, then group B, then the
                    // trailing entries. At most 3 + 1 + 1 + 2 = 7 groups, which is the size of
                    // promoGroups. Example: entries 0, 2, 4, 5 and 12 set gives [0], [2], [4, 5],
                    // [12], and promoGroupCount is 4.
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
                    int slot = 0;
                    // These fill loops must repeat the same acceptance rules as the counting loop
                    // above. Otherwise they write past the arrays sized there.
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
                            // Group B sits right after group A, or right after the singles when
                            // group A is empty.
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
                    // The promo sprite and images are loaded only when some entry was accepted.
                    // releaseMenuResources frees them under the same condition.
                    if (hasPromotions) {
                        if (promoSprite == null) {
                            promoSprite = new Sprite();
                            promoSprite.load(readEntry(0, (byte[]) null), 0);
                        }
                        promoSprite.buildImages(0);
                        freeEntry(0);
                        promoHighlightAnimation = new Animation(promoSprite, 1, 0);
                        promoNormalAnimation = new Animation(promoSprite, 0, 0);
                        promoImageData = new byte[3][];
                        for (int index = 0; index < 3; index++) {
                            promoImageData[index] = readEntry(1 + index, (byte[]) null);
                            freeEntry(1 + index);
                        }
                    }
                    closeArchive();
                    break;
                }
            case 23:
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
                setFocus(0, 0);
                break;
            case 27:
                finishLoading();
                break;
            default:
                cleanup();
                break;
        }
        // Loading ends at step 27, except while state is 8: there it continues until the current
        // tip has been shown for three seconds. Steps past 27 run the default case, and
        // updateLoading clamps the progress above 100.
        if (loadStep >= 27 && (state != 8 || System.currentTimeMillis() - tipTime > 3000L)) {
            return -1;
        }
        // While loading a match, a tip is shown and changed after three seconds
        if (state == 8 && loadStep >= 3) {
            if (loadStep == 3) {
                // During the first three launches the first tip is always tip 0.
                if (launchCount <= 3) {
                    tipIndex = 0;
                } else {
                    tipIndex = randomRange(0, 4);
                }
                needsRepaint = true;
                tipTime = System.currentTimeMillis();
            } else if (loadStep == 16) {
                // Until three seconds have passed, loadStep is moved back so the increment below
                // returns to 16. This holds loading at this step.
                if (System.currentTimeMillis() - tipTime > 3000L) {
                    // After a lost match (see updateMatch), tip 5 is shown instead of a random
                    // one.
                    if (specialTip != 0) {
                        tipIndex = 5;
                    } else {
                        int previousTip = tipIndex;
                        // Draws again until the new tip differs from the one on screen.
                        while (previousTip == tipIndex) {
                            tipIndex = randomRange(0, 4);
                        }
                    }
                    needsRepaint = true;
                    tipTime = System.currentTimeMillis();
                } else {
                    loadStep--;
                }
            }
        }
        // The state-2 path shows the splash, so no loading screen or tip is drawn.
        if (needsRepaint && state != 2) {
            drawLoadingScreen(getText(0, 19), -1, -1);
            if (state == 8 && loadStep >= 3) {
                drawTip(getText(1, 113 + tipIndex), false);
            }
        }
        // Example: after step 13 this returns 14 * 100 / 27 = 51.
        return ++loadStep * 100 / 27;
    }

    /**
     * Undoes the loads of loadMenuStep before a match or a tournament takes the memory. Text banks
     * 4 and 1 are dropped, so they are decoded again on the next menu load.
     */
    private static void releaseMenuResources()
    {
        splashImage = null;
        settingLabels = (String[][]) null;
        optionLabels = (String[][]) null;
        if (hasPromotions) {
            promoSprite.release(true);
            promoSprite = null;
            promoHighlightAnimation = null;
            promoNormalAnimation = null;
            promoImageData = (byte[][]) null;
        }
        promoProperties = null;
        promoGroups = (int[][]) null;
        releasePack(4);
        releasePack(1);
        playerSprite = null;
        courtSprite = null;
        for (int index = 0; index < backgrounds.length; index++) {
            backgrounds[index] = null;
        }
        stageSprites = null;
        Sprite.clearCache();
        releaseTexts();
        arrowSprite.release(true);
        iconSprite.release(true);
        leftArrow = null;
        rightArrow = null;
        previewAnimation = null;
        secondPreviewAnimation = null;
    }

    private static Animation createEmptyAnimation()
    {
        Animation animation;
        // The animation starts with no sprite. The caller is expected to assign one before it is
        // drawn.
        initAnimation(animation = new Animation(null, 0, 0));
        return animation;
    }

    private static void openEditor()
    {
        openMenu(2, getTexts(1, 44, 53), getText(1, 24), null);
        highlightedItem = -1;
        focusIndex = 2;
        leftArrow = createEmptyAnimation();
        rightArrow = createEmptyAnimation();
        previewAnimation = createEmptyAnimation();
        secondPreviewAnimation = createEmptyAnimation();
        setFocus(focusIndex, 0);
        for (int index = 0; index < 4; index++) {
            choices[index] = -1;
        }
        state = 13;
        needsRepaint = true;
    }

    private static void openStageDetails()
    {
        openMenu(2, getTexts(1, 44, 53), getText(1, 24), null);
        popupSelection = -1;
        focusIndex = 2;
        // Column 4 or column 3 of the stage row supplies the image entry, depending on
        // useSecondaryEntry().
        loadStageImage(stageTable[stageIndex][useSecondaryEntry() ? 4 : 3]);
        leftArrow = createEmptyAnimation();
        setFocus(focusIndex, 0);
        // Every stage except 13 goes on to the editor, which sets state 13 itself. Stage 13 goes
        // to state 15.
        if (stageIndex != 13) {
            openEditor();
        } else {
            state = 15;
        }
        needsRepaint = true;
    }

    private static void openPlayScreen(boolean showHints)
    {
        state = 18;
        if (showHints) {
            if (tournamentMode) {
                setFlag(true, 2);
                setFlag(true, 3);
                showHelp(4);
            } else {
                setFlag(true, 5);
                showHelp(6);
            }
        }
        // Column 5 of the stage row picks the stage sprite, and column 6 picks its palette.
        stageSprites[stageTable[stageIndex][5]].setPalette(stageTable[stageIndex][6]);
        needsRepaint = true;
        resetKeys();
    }

    private static void openSettingsMenu()
    {
        // One width per row. Rows 1 and 2 show the labels "2"–"6" and "1"/"3" built in step 13.
        int[] widths = {50, 50, 50, 70, 60};
        openSettings(new String[]{getText(1, 85), getText(1, 74), getText(1, 75), getText(1, 73), getText(1, 86)}, optionLabels, options, widths, 0, null);
        state = 26;
        focusIndex = 0;
        needsRepaint = true;
    }

    private static void openMatchSetup()
    {
        state = 12;
        // The global options are copied into matchSettings slots 1 to 3 before any mode-specific
        // setup.
        matchSettings[1] = options[3];
        matchSettings[2] = options[1];
        matchSettings[3] = options[2];
        int[] widths = null;
        int[] values = null;
        String[] labels = null;
        String[][] choiceLabels = (String[][]) null;
        int[] lockedRows = null;
        if (gameMode == 3) {
            widths = new int[]{66, 66, 40, 40, 66};
            labels = getTexts(1, 72, 76);
            choiceLabels = settingLabels;
            // In mode 3, matchSettings itself is edited, so changes land directly in it. Mode 4
            // edits a shifted copy.
            values = matchSettings;
        } else if (gameMode == 4) {
            // Mode 4 adds a stage row in front, so every other row moves down by one.
            widths = new int[]{116, 66, 66, 40, 40, 66};
            (labels = new String[6])[0] = null;
            System.arraycopy(getTexts(1, 72, 76), 0, labels, 1, 5);
            (choiceLabels = new String[6][])[0] = getTexts(1, 119, 132);
            // getTexts ranges are inclusive: 119 to 132 gives 14 labels, and slot 13 is the last
            // of them.
            choiceLabels[0][13] = getText(1, 133);
            System.arraycopy(settingLabels, 0, choiceLabels, 1, 5);
            (values = new int[6])[0] = 0;
            stageIndex = 0;
            // Slots 2, 3 and 4 come from stage row 0, columns 1, 2 and 0. They appear as rows 3, 4
            // and 5 of the copy, which are the locked rows.
            matchSettings[2] = stageTable[stageIndex][1];
            matchSettings[3] = stageTable[stageIndex][2];
            matchSettings[4] = stageTable[stageIndex][0];
            System.arraycopy(matchSettings, 0, values, 1, 5);
            lockedRows = new int[]{3, 4, 5};
        }
        openSettings(labels, choiceLabels, values, widths, 0, lockedRows);
        needsRepaint = true;
    }

    private static void resetSelection()
    {
        pendingItem = -1;
        pendingSubItem = -1;
        markedRow = -1;
        markedColumn = -1;
        lastRow = -1;
        lastColumn = -1;
        menuOffset = 0;
        resetMenu();
    }

    private static void openMainMenu(boolean restartMusic)
    {
        resetSelection();
        state = 7;
        rightArrow = null;
        leftArrow = null;
        String[] items;
        // With promotions there are 11 items. Items 0 to 5 are texts 2 to 7, item 6 is entry 0 of
        // text bank 4, and items 7 to 10 are texts 8 to 11. Without promotions there are 10 items,
        // texts 2 to 11.
        if (hasPromotions) {
            items = new String[11];
            for (int index = 0; index < 6; index++) {
                items[index] = getText(1, index + 2);
            }
            items[6] = getText(4, 0);
            for (int index = 7; index < 11; index++) {
                items[index] = getText(1, index + 2 - 1);
            }
            openMenu(1, items, getText(1, 1), null);
            if (isFlagSet(12)) {
                setFlag(false, 12);
            }
        } else {
            items = getTexts(1, 2, 11);
        }
        openMenu(1, items, getText(1, 1), null);
        // A pending save runs once here, and the request is then cleared.
        if (saveRequest == 1) {
            saveData();
        }
        saveRequest = 0;
        needsRepaint = true;
        if (restartMusic) {
            playMusic(-1);
            playSound(6, 1);
        }
        resetKeys();
        smallFont.setPalette(0);
    }

    private static void showConfirmScreen()
    {
        state = 37;
        needsRepaint = true;
    }

    private static void openInfoMenu()
    {
        String[] items = new String[5];
        menuMapping = new int[5];
        items[0] = getText(1, 13);
        menuMapping[0] = 0;
        items[1] = getText(1, 14);
        menuMapping[1] = 1;
        items[2] = getText(1, 15);
        menuMapping[2] = 2;
        items[3] = getText(1, 16);
        menuMapping[3] = 3;
        items[4] = getText(1, 17);
        menuMapping[4] = 4;
        openMenu(1, items, getText(1, 12), null);
        state = 30;
        needsRepaint = true;
        resetKeys();
    }

    private static void openRoundMenu()
    {
        int[] disabledItems = null;
        byte roundCount = Tournament.roundCount;
        byte currentRound = Tournament.currentRound;
        // Rounds after the current one are listed as not yet reachable
        if (roundCount - 1 > currentRound) {
            disabledItems = new int[roundCount - 1 - currentRound];
            for (int round = currentRound + 1; round < roundCount; round++) {
                disabledItems[round - currentRound - 1] = round;
            }
        }
        openMenu(1, getTexts(1, 19, 23), getText(1, 18), disabledItems);
        state = 32;
        needsRepaint = true;
    }

    private static void startMatch()
    {
        releaseMenuResources();
        tournament = null;
        playMusic(-1);
        unloadAll();
        cleanup();
        // The engine is created only when none exists. updateMatch sets it to null after each
        // match.
        if (match == null) {
            match = new MatchEngine();
        }
        MatchEngine.setting = matchSettings[4];
        // Loading for state 10 is driven by MatchEngine.loadStep() in updateLoading.
        beginLoading(10);
    }

    private static void openAppearanceEditor()
    {
        previewAnimation = new Animation(playerSprite, 3, 0);
        buildPalette(paletteColors, paletteChoices);
        previewAnimation.sprite.applyColors(paletteColors, 0, null);
        refreshPreview();
        // The option bounds are built once and kept. Row 0 ranges over the entry names and row 1
        // has 3 values.
        if (optionValues == null) {
            int index = 8;
            optionValues = new byte[8][2];
            optionValues[0][1] = (byte) entryNames.length;
            optionValues[1][1] = 3;
            for (; index < optionValues.length; index++) {
                optionValues[2][1] = 1;
            }
        }
        // The current values are reset only when coming from the main menu (state 7). Other
        // callers keep the previous choices.
        if (state == 7) {
            for (int index = 0; index < optionValues.length; index++) {
                optionValues[index][0] = 0;
            }
        }
        focusIndex = 0;
        confirming = false;
        editing = false;
        state = 21;
        needsRepaint = true;
    }

    private static void openShop()
    {
        previewAnimation = new Animation(playerSprite, 3, 0);
        buildPalette(paletteColors, paletteChoices);
        previewAnimation.sprite.applyColors(paletteColors, 0, null);
        leftArrow = new Animation(iconSprite, 5, 0);
        rightArrow = new Animation(iconSprite, 6, 0);
        focusIndex = 0;
        purchaseIndex = -1;
        state = 22;
        displayedBalance = (byte) (balance - 0);
        needsRepaint = true;
        setFlag(true, 2);
    }

    // Draws a five-pointed chart of the given stats around (centerX, centerY)
    private static void drawStatsChart(int[] stats, int scale, int centerX, int centerY, int color)
    {
        // A stat s reaches scale * s / 5 from the center, with integer division. Example: scale 10
        // and stat 5 put the top vertex 10 pixels up and the lower-right vertex 5 right and 8
        // down.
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
        // The fill is drawn only for this one color value. The three triangles fan out from the
        // lower-right vertex and together cover the pentagon.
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

    /**
     * colors needs at least 18 slots and choiceIndices at least 6. Slots 0, 14 and 15 are fixed,
     * and slot 9 is never written.
     */
    public static void buildPalette(int[] colors, byte[] choiceIndices)
    {
        colors[0] = 16711935;
        int archiveOpened = 0;
        int length = paletteSprites.length;
        colors[14] = -983296;
        colors[15] = -4478437;
        for (int index = 0; index < length; index++) {
            if (paletteSprites[index] == null) {
                // The six palette sprites are loaded lazily from "/s1" entries 0 to 5. The archive
                // is opened at most once per call and closed at the end only if it was opened.
                if (archiveOpened == 0) {
                    openArchive("/s1", false);
                    archiveOpened = 1;
                }
                paletteSprites[index] = new Sprite();
                paletteSprites[index].load(readEntry(0 + index, (byte[]) null), 0);
            }
            // Sprite 0 fills slots 1 to 3, sprite 1 fills 4 to 6, sprite 2 fills 7 to 8, sprite 3
            // fills 10, sprite 4 fills 11 to 13, and sprite 5 fills 16 to 17.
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
            closeArchive();
        }
    }

    private static void updateLoading()
    {
        int step = 0;
        int progress;
        switch (loadingTargetState) {
            case 10:
                progress = MatchEngine.loadStep();
                break;
            case 36:
                progress = Tournament.loadStep();
                break;
            default:
                progress = loadMenuStep();
                break;
        }
        // -1 means loading is done. Only then does the game switch to the target state.
        if (progress == -1) {
            finishLoadingScreen();
            state = loadingTargetState;
            if (state == 24) {
                onStageLoaded();
            }
            resetKeys();
        } else if (progress > 100) {
            progress = 100;
        }
        drawProgressBar(16776960, 100, 84, 2, progress);
        needsRepaint = false;
    }

    private static void updateSplash()
    {
        if (needsRepaint) {
            clearScreen();
            graphics.drawImage(splashImage, 0, 0, 0);
        } else {
            // Between full repaints, only the 9-pixel strip holding the blinking prompt is
            // redrawn.
            graphics.setClip(0, 99, 128, 9);
            graphics.drawImage(splashImage, 0, 0, 0);
        }
        logoSprite.drawFrame(graphics, 0, 0, 116 - logoSprite.getFrameHeight(0), 0, 0, 0);
        // The prompt blinks every six frames
        if (frameCount % 12 < 6) {
            mainFont.setPalette(0);
            mainFont.drawString(graphics, getText(0, 6), 64, 103, 3);
        }
        needsRepaint = false;
        if ((keysPressed & 0x20) != 0) {
            logoSprite.release(true);
            logoSprite = null;
            // The splash is redrawn with palette 1 into the same image, so splashImage keeps
            // serving after the splash screen.
            splashSprite.setPalette(1);
            splashSprite.drawFrame(splashImage.getGraphics(), 0, 0, 0, 0, 0, 0);
            clearScreen();
            cleanup();
            openMainMenu(false);
            if (isFlagSet(1)) {
                setFlag(false, 1);
            }
        }
    }

    private static void updateMatch()
    {
        int nextState;
        // Any value other than -1 is the state to move to once the match ends.
        if ((nextState = match.update()) != -1) {
            // This flag decides whether the next loading screen shows tip 5.
            if (matchSettings[1] != 2 && MatchEngine.finished && MatchEngine.results[1] == 0) {
                specialTip = 1;
            } else {
                specialTip = 0;
            }
            MatchEngine.release();
            match = null;
            cleanup();
            needsRepaint = true;
            state = nextState;
        }
    }

    private static boolean isEnabled(String value)
    {
        // Accepts only values other than null, "del", "no" and "". Comparisons are case-sensitive,
        // so callers pass values already lowercased.
        if (value != null && value.compareTo("del") != 0 && value.compareTo("no") != 0 && value.compareTo("") != 0) {
            return true;
        }
        return false;
    }
}
