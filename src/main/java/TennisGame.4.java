import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * All state is static; updateScreen runs one tick of whichever screen screenState names.
 */
public final class TennisGame extends FullCn implements Runnable, PlayerListener {
    static int[] dataTable;
    static String[] extraTexts = null;
    static String[] textLines;
    static int[][] valueGrid;
    static String[] auxTexts = null;
    private static int[] orderMap = {2, 0, 1, 5, 4, 3};
    public static boolean paused;
    public static boolean extraItemEnabled = false;
    private static byte[][] imageData;
    private static Image pageImage;
    private static Sprite iconSprite;
    private static ButtonSprite leftArrow;
    private static ButtonSprite rightArrow;
    static String[] levelNames;
    public static int[][] appPropertyIndex;
    public static int levelIndex2 = 0;
    public static int currentMenu = 0;
    public static int activeCount = 0;
    public static String errorMessage = null;
    private static int tipIndex;
    private static int tipCount = 4;
    static int modeValue;
    private static int[] pairValues = new int[2];
    private static int stepValue;
    private static ButtonSprite extraButton;
    private static boolean stateFlag;
    private static int timerValue = 0;
    static byte[][] rawData;
    static Graphics graphics;
    private static int offsetValue;
    private static int extraValue;
    private static Thread worker;
    public static int animTick;
    static int currentLevel;
    private static int auxCounter;
    private static Image backBuffer;
    public static Sprite smallFont;
    public static Sprite smallFont2;
    public static Sprite backdrop;
    public static Sprite cursorIcon;
    public static Sprite keypadSprite;
    static Sprite introSprite;
    /**
     * Key masks tested against this: 0x1010 left, 0x2040 right, 0x404 up, 0x900 down, 0x14020
     * select, 0x8000 back.
     */
    static int keyState;
    static int heldKeys;
    static int releasedKeys;
    static int pressedKeys;
    static int eventCode;
    static int lastEventCode;
    static int screenState;
    public static int optionMode;
    public static long startTime;
    private static int pendingAction;
    public static MatchView matchView;
    public static int[] selectedOptions;
    public static int[] itemCounts;
    static GameLevelScreen levelScreen;
    public static int anchor;
    public static int cursor;
    private static int[] blockedSlots;
    private static String[] menuItems2;
    public static String statusText;
    private static int hitTimer;
    private static int bounceTimer;
    private static int moveTimer;
    private static int[] choices;
    private static int[] savedScrolls;
    private static ButtonSprite cursorSprite;
    private static ButtonSprite bottomButton;
    private static Image[] previewImages;
    public static int matchCount;
    public static int winCount;
    public static int lossCount;
    public static int gameCount;
    public static int setCount;
    public static int pointCount;
    static Sprite[] fontSet;
    public static int marginLeft;
    public static int marginTop;
    public static int marginRight;
    public static int marginBottom;
    public static int lineGap;
    static int levelChoice;
    static int[][] levelTable;
    public static boolean redraw;
    static boolean exitRequested;
    private static int blinkPhase;
    static int tickCount;
    static String[] optionLabels;
    static String[][] optionValues;
    static int[] menuOptions;
    static int[] optionDefaults;
    static int[] lockedOptions;

    private static void updateCatalog() {
        // Changing page drops the cached image and returns to the page's first entry. Left and
        // right wrap across activeCount pages, while up and down stop at the ends.
        if ((keyState & 0x1010) != 0) {
            pageImage = null;
            currentMenu = 0;
            levelIndex2--;
            if (levelIndex2 < 0) {
                levelIndex2 = activeCount - 1;
            }
        } else if ((keyState & 0x2040) != 0) {
            pageImage = null;
            currentMenu = 0;
            levelIndex2++;
            if (levelIndex2 == activeCount) {
                levelIndex2 = 0;
            }
        } else if ((keyState & 0x8000) != 0) {
            pageImage = null;
            closeScreen(false);
            levelIndex2 = 0;
            currentMenu = 0;
            return;
        } else if ((keyState & 0x900) != 0) {
            currentMenu++;
            if (currentMenu >= appPropertyIndex[levelIndex2].length) {
                currentMenu--;
            }
        } else if ((keyState & 0x404) != 0) {
            currentMenu--;
            if (currentMenu < 0) {
                currentMenu = 0;
            }
        }
        String levelNames3 = levelNames[appPropertyIndex[levelIndex2][currentMenu]];
        int level = appPropertyIndex[levelIndex2][currentMenu];
        // Select on a valid entry only records its name in errorMessage.
        if ((keyState & 0x14020) != 0 && isValidProperty(levelNames3)) {
            try {
                errorMessage = levelNames3;
            } catch (Exception e) {
                Exception e2 = e;
                e2.printStackTrace();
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
        // Entry 11 paints a teal version of the same gradient over the blue one.
        if (level == 11) {
            for (int i2 = 0; i2 < 22; i2++) {
                if (i2 < 11) {
                    graphics.setColor(0, 137 + ((i2 - 10) * 12), 156 + ((i2 - 10) * 14));
                } else {
                    graphics.setColor(0, 137 - ((i2 - 10) * 12), 156 - ((i2 - 10) * 14));
                }
                graphics.fillRect(0, i2 * 5, 128, 5);
            }
        }
        if (level <= 2) {
            // Decoded once per page. Every page change and every exit clears it.
            if (pageImage == null) {
                pageImage = Image.createImage(imageData[level], 0, imageData[level].length);
            }
            graphics.drawImage(pageImage, 64, 8, 17);
            int imageBottom;
            // Centres the text between the image bottom and y 116. An image 40 high ends at 48;
            // with a 10 px line height the text goes at 48 + (116 - 58) / 2 = 77.
            int textY = (imageBottom = pageImage.getHeight() + 8) + (116 - (imageBottom + smallFont.lineHeight())) / 2;
            smallFont2.drawWrapped(graphics, getString(4, level + 16), 64, textY, 3, 118);
        } else if (level <= 6) {
            iconSprite.drawFrame(graphics, 18, 64, 21, 0, 0, 0);
        } else if (level <= 10) {
            iconSprite.drawFrame(graphics, 19, 64, 21, 0, 0, 0);
        } else if (level == 12) {
            iconSprite.drawFrame(graphics, 20, 64, 21, 0, 0, 0);
            smallFont2.printText(graphics, getString(4, level + 16), 64, 47, 17);
        } else if (level == 11) {
            iconSprite.drawFrame(graphics, 17, 64, 30, 0, 0, 0);
            smallFont2.printText(graphics, getString(4, level + 16), 64, 72, 3);
        }
        if (level > 2 && level <= 10) {
            // Entries are 16 px apart and centred in 116 px, and sit 14 px lower when there are
            // three or more. Three entries start at 14 + (116 - 48) / 2 = 48; two start at (116 -
            // 32) / 2 = 42.
            int y = appPropertyIndex[levelIndex2].length >= 3 ? 14 + ((116 - (appPropertyIndex[levelIndex2].length * 16)) / 2) : (116 - (appPropertyIndex[levelIndex2].length * 16)) / 2;
            graphics.setColor(16711680);
            graphics.drawRect(16, y + (currentMenu * 16), 95, 16);
            for (int i3 = 0; i3 < appPropertyIndex[levelIndex2].length; i3++) {
                String string = getString(4, appPropertyIndex[levelIndex2][i3] + 16);
                smallFont2.layoutText(string, -1);
                int textOffset = Sprite.textMode == 1 ? 5 : 2;
                // Entry ids 3..10 use icon frames 21..28.
                iconSprite.drawFrame(graphics, (21 + appPropertyIndex[levelIndex2][i3]) - 3, 22, (y + 1) + (i3 * 16), 0, 0, 0);
                smallFont2.printText(graphics, string, 45, y + 1 + textOffset + (i3 * 16), 20);
            }
        }
        // blinking hint for selectable entries
        if (animTick % 10 < 5 && isValidProperty(levelNames3)) {
            if (level >= 11) {
                graphics.setColor(16711680);
                graphics.fillRect(11, 97, 106, 12);
                smallFont2.printText(graphics, getString(4, 2), 64, 105, 33);
            } else if (level <= 2) {
                graphics.setColor(16711680);
                graphics.fillRect(29, 47, 70, 22);
                smallFont2.printText(graphics, getString(4, 1), 64, 64, 33);
            }
        }
        leftArrow.paint(graphics, 0, 58);
        rightArrow.paint(graphics, 128, 58);
        if (isValidProperty(levelNames3)) {
            drawHint(1, 2, true);
        } else {
            drawHint(1, -1, true);
        }
    }

    private static void updateScreen() {
        switch (screenState) {
            // Only states 1 and 2 reach runIntro below. State 1 loads the intro once, stamps
            // startTime and moves to 2.
            case 1:
                introSprite = loadResource("/it", true, 0, false);
                enterScreen(-1);
                startTime = System.currentTimeMillis();
                redraw = true;
                screenState = 2;
                break;
            case 2:
                break;
            case 3:
                updateTitle();
                return;
            case 4:
                updateLogo();
                return;
            case 5:
                enterScreen(6);
                return;
            case 6:
                closeScreen(true);
                exitRequested = false;
                updateMenu();
                return;
            case 7:
                exitRequested = false;
                updateMenu();
                return;
            case 8:
                updateOptions();
                return;
            case 9:
                if (updateDialog() == -1) {
                    closeScreen(false);
                    return;
                }
                return;
            case 10:
                screenState = 11;
                return;
            case 11:
                updateAbout();
                return;
            case 12:
                updateSaveMenu();
                return;
            case 13:
                updateSelection();
                return;
            case 14:
                handleMenu(5);
                return;
            case 15:
                updateRecords();
                return;
            case 16:
                enterScreen(17);
                return;
            case 17:
                // Falls through, so the stage is loaded and set up in the same tick.
                loadStage(true);
                // falls through
            case 18:
                updateGameSetup();
                return;
            case 19:
                handleMenu(2);
                return;
            case 20:
                updateNameEntry();
                return;
            case 21:
                updateStats();
                return;
            case 22:
                updateTournament();
                return;
            case 23:
                enterScreen(24);
                return;
            case 24:
                showStatus();
                return;
            case 25:
                updateMain();
                return;
            case 26:
                updateConfirm();
                return;
            case 29:
                // While exiting, the match does not advance, but the rally still updates and the
                // frame is still rendered.
                if (!exitRequested) {
                    stepMatch();
                }
                updateRally();
                // falls through
            case 30:
                renderMatch();
                return;
            case 31:
                updateServeSetup();
                // falls through
            case 32:
                if (eventCode == 49) {
                    lastEventCode = eventCode;
                    GameLevelScreen.unlockedLevel = 4;
                    screenState = 31;
                }
                handleServeInput();
                return;
            case 33:
                screenState = 35;
                return;
            case 35:
                // Match data is released only when nothing holds a lock on it. Sound is stopped
                // either way.
                if (GameLevelScreen.lockCount == 0) {
                    releaseMatch();
                    matchView = null;
                    clearCaches();
                }
                stopSound(-1);
                enterScreen(36);
                // levelScreen is kept across matches and created only the first time.
                if (levelScreen == null) {
                    levelScreen = new GameLevelScreen();
                    return;
                }
                return;
            case 36:
                screenState = levelScreen.nextState();
                // Any state below 29 leaves the match screens, so caches and the pending action
                // are cleared.
                if (screenState < 29) {
                    clearCaches();
                    pendingAction = 0;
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
        runIntro();
    }

    private static int showInfoPage() {
        if (redraw) {
            drawBackground();
            drawMessageScreen(getString(0, 68), 1, -1, null);
            smallFont.setFontScale(0);
            smallFont.drawWrapped(graphics, getString(0, 69), 64, 23, 17, 114);
            smallFont.setFontScale(1);
            smallFont.printText(graphics, getString(0, 70), 7, 52, 0);
        }
        // On back, the font scale is left at 0 for the next screen. redraw is not cleared because
        // the caller sets it again.
        if ((keyState & 0x8000) != 0) {
            smallFont.setFontScale(0);
            return -1;
        }
        redraw = false;
        return 0;
    }

    public static void showMainMenu() {
        setOptionList(new String[]{getString(0, 25), getString(0, 68)}, new String[][]{null, null}, new int[]{0, 0}, new int[]{0, 0}, 0, null);
        currentLevel = 0;
        if (screenState == 7) {
            screenState = 9;
        }
        redraw = true;
    }

    public static int updateDialog() {
        int handleMenu;
        // currentLevel 0 shows the two-entry list, 1 the tips pages, and anything else the info
        // page. Selecting entry n opens level n + 1.
        if (currentLevel == 0) {
            if (redraw) {
                if (screenState == 9) {
                    drawTitledScreen(getString(0, 71), 1, 2);
                } else {
                    drawMessageScreen(getString(0, 71), 1, 2, null);
                }
            }
            if ((handleMenu = drawMenu(-1, 52, 12, screenState == 9 ? 128 : 100, redraw)) == -2) {
                currentLevel = 0;
                clearMenuData();
                return -1;
            } else if (handleMenu >= 0) {
                currentLevel = handleMenu + 1;
                redraw = true;
                return 0;
            } else if (screenState == 9) {
                redraw = false;
            }
        } else {
            if (currentLevel == 1) {
                handleMenu = drawTabs2();
            } else {
                handleMenu = showInfoPage();
            }
            if (handleMenu == -1) {
                currentLevel = 0;
                redraw = true;
            }
        }
        return 0;
    }

    private static void updateConfirm() {
        if (redraw) {
            drawTitledScreen(getString(1, 8), 1, -1);
        }
        int handleMenu = drawMenu(4, 23, 12, 128, false);
        redraw = false;
        if (handleMenu == -2) {
            clearMenuData();
            closeScreen(false);
            syncRecordStore(true, 1);
            return;
        }
        // Confirming the first entry with a count of 0 plays sound 6 and goes no further.
        if (handleMenu == -4 && cursor == 0) {
            if (itemCounts[cursor] == 0) {
                playSound(6, 1);
                return;
            }
            stopSound(-1);
        }
    }

    private static int drawTabs2() {
        if ((keyState & 0x8000) != 0) {
            // Leaving resets to the first tip, so the pages reopen at 1/4.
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
            // Wraps both ways: with tipCount 4, -1 becomes 3 and 4 becomes 0.
            tipIndex = (tipCount + tipIndex) % tipCount;
        }
        fillRect(2567742, 0, 0, 128, 116);
        drawMessageScreen(getString(0, 25), 1, -1, null);
        fillRect(1738215, 0, 30, 128, 41);
        smallFont2.drawWrapped(graphics, getString(0, tipIndex + 34), 64, 50, 3, 124);
        smallFont.drawText(graphics, new StringBuffer().append(tipIndex + 1).append("/").append(tipCount).toString(), 123, 96, 24);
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

    public static void drawRingMenu(int centerX, int centerY, int type, int i, int offset1, int offset2, int offset3, boolean flag) {
        int i2;
        int i3;
        if (type == 2) {
            i2 = 8;
        } else {
            i2 = 14;
        }
        if (type == 2) {
            i3 = 4;
        } else {
            i3 = 6;
        }
        // Cell centres are i2 apart (8 for type 2, otherwise 14). The top row moves 2 px down and
        // the bottom row 2 px up before the per-row offsets are added. i3 is the dot radius.
        int[] iArr = {centerX - i2, centerX, i2 + centerX};
        int[] iArr2 = {(centerY - i2) + 2 + offset1, offset2 + centerY, (i2 + centerY) - 2 + offset3};
        graphics.setColor(16755989);
        for (int i4 = 0; i4 < 9; i4++) {
            if (type == 0) {
                if (i4 < 8) {
                    // Only module number i is drawn at scale 1; the scale goes back to 0 after
                    // every module.
                    if (!(i == -1 || i4 + 22 != i)) {
                        keypadSprite.setFontScale(1);
                    }
                    // Eight keypad modules fill the 3x3 grid with the centre cell skipped. Indices
                    // 4..7 move to cells 5..8, so i4 = 4 lands in column 2, row 1.
                    keypadSprite.drawModule(graphics, 22 + i4, 0, iArr[(i4 >= 4 ? i4 + 1 : i4) % 3], iArr2[(i4 >= 4 ? i4 + 1 : i4) / 3]);
                    keypadSprite.setFontScale(0);
                }
            } else {
                graphics.fillArc(iArr[i4 % 3] - i3, iArr2[i4 / 3] - i3, i3 * 2, i3 * 2, 0, 360);
            }
            // The centre digit is drawn only when flag is set.
            if (i4 + 1 != 5 || flag) {
                smallFont2.drawText(graphics, String.valueOf(i4 + 1), iArr[i4 % 3], iArr2[i4 / 3], 3);
            }
        }
    }

    private static void updateSaveMenu() {
        if (redraw) {
            drawTitledScreen(getString(1, 71), 1, 0);
        }
        int handleMenu = drawMenu(4, 10, 12, 128, true);
        // -4 means an option value changed, -3 confirm, -2 back.
        if (handleMenu == -4) {
            if (optionMode == 3) {
                System.arraycopy(menuOptions, 0, selectedOptions, 0, 5);
            } else if (optionMode == 4) {
                if (cursor == 0) {
                    levelChoice = menuOptions[0];
                    // Choosing a level loads options 3, 4 and 5 from levelTable columns 1, 2 and 0
                    // and locks them; level 13 leaves them editable. The option list is rebuilt so
                    // the new values and locks show.
                    menuOptions[3] = levelTable[levelChoice][1];
                    menuOptions[4] = levelTable[levelChoice][2];
                    menuOptions[5] = levelTable[levelChoice][0];
                    if (levelChoice == 13) {
                        lockedOptions = null;
                    } else {
                        lockedOptions = new int[]{3, 4, 5};
                    }
                    setOptionList(optionLabels, optionValues, menuOptions, optionDefaults, 0, lockedOptions);
                }
                // menuOptions[0] is the level choice, so only options 1..5 are copied.
                System.arraycopy(menuOptions, 1, selectedOptions, 0, 5);
            }
            redraw = true;
        }
        if (redraw) {
            int width = previewImages[selectedOptions[4]].getWidth();
            previewImages[selectedOptions[4]].getHeight();
            // Centres the preview; width 60 gives x 34. 2 px bars are drawn just above and below
            // it.
            int i = (128 - width) / 2;
            if (optionMode == 3) {
                fillRect(0, i, 75, width, 2);
                graphics.drawImage(previewImages[selectedOptions[4]], i, 77, 0);
                fillRect(0, i, 77 + previewImages[selectedOptions[4]].getHeight(), width, 2);
            } else if (optionMode == 4) {
                previewImages[selectedOptions[4]].getHeight();
                int count;
                // The unit string switches from 173 to 174 when the count is above 1.
                // isLargeBracket picks column 4 or 3.
                int unitText = (count = levelTable[levelChoice][isLargeBracket() ? 4 : 3]) > 1 ? 174 : 173;
                drawLabel(new StringBuffer().append(count).append(" ").append(getString(1, unitText)).toString(), 0, 84, 128, 11, 5723991, smallFont2, 0, 3);
            }
            redraw = false;
        }
        if (handleMenu == -3) {
            if (optionMode == 3) {
                clearMenuData();
                startQuickMatch();
                return;
            }
            if (optionMode == 4) {
                clearMenuData();
                startTournament();
                return;
            }
        } else if (handleMenu == -2) {
            clearMenuData();
            closeScreen(true);
        }
    }

    private static void drawPairButtons(ButtonSprite button1, ButtonSprite button2, int x, int y, int gap, boolean flag) {
        // With flag the buttons use drawAt; otherwise module 0 of their frame is drawn still.
        if (flag) {
            button1.drawAt(x, y);
            button2.drawAt(x + gap + 0, y);
            return;
        }
        button1.sprite.drawModule(graphics, button1.frame, 0, x, y);
        button2.sprite.drawModule(graphics, button2.frame, 0, x + gap + 0, y);
    }

    private static void drawListEntry(String label, String[] values, int labelX, int y, int width, int valueWidth, int valueIndex, boolean active, boolean hideArrows) {
        int rightPad = 4;
        // The whole row is repainted on a full redraw. Otherwise only the active row with values
        // repaints, so a changed value shows without redrawing the list.
        if (redraw || values != null && active) {
            int rowY = y;
            // Subtraction binds tighter than the shift, so this is (128 - width) / 2, the left
            // edge that centres the row.
            int rowX = 128 - width >> 1;
            if (active) {
                graphics.setColor(1738215);
            } else {
                graphics.setColor(5723991);
            }
            graphics.fillRect(rowX, rowY, width, 11);
            smallFont2.setFontScale(0);
            if (label != null) {
                smallFont2.setFontScale(0);
                int textX = labelX;
                int textAnchor = 6;
                if (labelX == -1) {
                    textX = 64;
                    textAnchor = 3;
                    // A centred label pulls the value area in. For example, valueWidth 30 gives
                    // rightPad 29, the value centred at 128 - 29 - 15 = 84, and arrows at x 69 and
                    // 99.
                    rightPad = 64 - valueWidth - 5;
                }
                smallFont2.drawText(graphics, label, textX, y + 5, textAnchor);
            }
            if (values != null) {
                if (!hideArrows) {
                    drawPairButtons(cursorSprite, bottomButton, 128 - rightPad - valueWidth, y + 6, valueWidth, active);
                }
                smallFont2.setFontScale(1);
                int valueX = 128 - rightPad - valueWidth / 2;
                smallFont2.drawText(graphics, values[valueIndex], valueX, y + 5, 3);
            }
        }
    }

    /**
     * Installs a new list and resets the cursor and scrolling. hitTimer and bounceTimer collect
     * the key masks that step the cursor back and forward.
     */
    private static void setMenuItems(int flags, String[] items, String subtitle, int[] icons) {
        menuItems2 = items;
        statusText = subtitle;
        blockedSlots = icons;
        cursor = 0;
        hitTimer = 0;
        bounceTimer = 0;
        anchor = 0;
        // bit 0: up/down keys move the cursor, bit 1: left/right keys move it
        if ((flags & 1) != 0) {
            hitTimer |= 0x404;
            bounceTimer |= 0x900;
        }
        if ((flags & 2) != 0) {
            hitTimer |= 0x1010;
            bounceTimer |= 0x2040;
        }
    }

    private static void clearMenuItems() {
        menuItems2 = null;
        statusText = null;
        blockedSlots = null;
    }

    private static void resetMenuStack() {
        moveTimer = 0;
        choices[0] = 0;
        savedScrolls[0] = 0;
    }

    /**
     * moveTimer is the stack depth. Each push must be matched by a pop, and the depth must stay
     * within the length of choices and savedScrolls.
     */
    public static void pushMenuState() {
        choices[moveTimer] = cursor;
        savedScrolls[moveTimer] = anchor;
        moveTimer++;
    }

    public static void popMenuState() {
        moveTimer--;
        cursor = choices[moveTimer];
        anchor = savedScrolls[moveTimer];
    }

    static void drawMessageScreen(String title, int border, int gridStyle, String buttonLabel) {
        if (cursorIcon != null) {
            cursorIcon.drawModule(graphics, 0, 0, 0, 0);
        }
        if (title != null) {
            int width = (128 - smallFont.stringWidth(title)) / 2;
            smallFont.setFontScale(0);
            smallFont.drawText(graphics, title, width, 3, 0);
        }
        drawHint(border, gridStyle, true);
        if (buttonLabel != null) {
            fillRect(1738215, 6, 43, 116, 30);
            smallFont2.drawWrapped(graphics, buttonLabel, 64, 58, 3, 114);
        }
    }

    static void drawTitledScreen(String header, int iconIndex, int iconType) {
        // Background order: the match image in round state 3 of state 36, then the saved
        // backBuffer at y 9, then the backdrop sprite, then a plain fill.
        if (screenState == 36 && GameLevelScreen.roundState == 3) {
            graphics.drawImage(MatchView.backImage, -MatchView.scrollX, -MatchView.scrollY, 0);
            MatchView.reset();
        } else if (backBuffer != null) {
            graphics.drawImage(backBuffer, 0, 9, 0);
        } else if (backdrop != null) {
            backdrop.drawFrame(graphics, 0, 0, 9, 0, 0, 0);
        } else {
            fillRect(14668239, 0, 0, 128, 116);
        }
        drawMessageScreen(header, iconIndex, iconType, null);
    }

    private static int updateMenuList(boolean drawItems, int iconIndex, int iconType) {
        int length = menuItems2.length;
        // 1 when the list scrolls, which means more than five entries and the entries are being
        // drawn.
        int i3 = (length > 5 && drawItems) ? 1 : 0;
        // -1 for a back key in hitTimer, +1 for a forward key in bounceTimer, 0 for none. Back
        // wins if both are down.
        int i5 = (keyState & hitTimer) != 0 ? -1 : (keyState & bounceTimer) != 0 ? 1 : 0;
        int i6 = -1;
        // Movement runs when a direction key is down, when no entry is selected yet (cursor -1),
        // or when the cursor sits on the first blocked slot. In the last two cases the step
        // defaults to forward (+1), so a cursor that opens on a blocked entry is pushed to the
        // next free one.
        if (!(i5 == 0 && cursor != -1 && (blockedSlots == null || blockedSlots[0] != cursor))) {
            int i7 = 1;
            if (cursor == -1) {
                cursor = 0;
            }
            // only five rows fit; keep the cursor inside the visible window
            if (i3 != 0) {
                if (i5 > 0) {
                    int i8 = anchor;
                    if (cursor > 2) {
                        if (cursor == menuItems2.length - 1) {
                            anchor = 0;
                        } else if (i8 < menuItems2.length - 5) {
                            anchor++;
                        }
                    }
                } else if (i5 < 0) {
                    int i9 = anchor;
                    if (cursor < anchor + 2) {
                        if (cursor == 0) {
                            anchor = menuItems2.length - 5;
                        } else if (i9 - 1 > 0) {
                            anchor--;
                        } else {
                            anchor = 0;
                        }
                    }
                }
            }
            if (i5 == 0) {
                i5 = 1;
            }
            // step over blocked entries
            while (i7 != 0) {
                cursor += i5;
                if (cursor == -1) {
                    cursor = menuItems2.length - 1;
                } else if (cursor == menuItems2.length) {
                    cursor = 0;
                }
                i7 = 0;
                if (blockedSlots != null) {
                    for (int i10 = 0; i10 < blockedSlots.length && (i7 = blockedSlots[i10] == cursor ? 1 : 0) == 0; i10++) {
                    }
                }
            }
            // An upward step that lands on entry 0, even after skipping blocked entries, must show
            // the top of the list.
            if (i5 < 0 && cursor == 0) {
                anchor = 0;
            }
            // -3 tells the caller the cursor moved this tick; -1 means nothing happened.
            i6 = -3;
        }
        // Select returns the cursor index. Back returns -2 except in state 7, which cannot be left
        // this way. Dropping the arrow sprites makes the next scrolling list recreate them.
        if ((keyState & 0x14020) != 0) {
            if (i3 != 0) {
                bottomButton = null;
                cursorSprite = null;
            }
            return cursor;
        }
        if ((keyState & 0x8000) != 0 && screenState != 7) {
            if (i3 != 0) {
                bottomButton = null;
                cursorSprite = null;
            }
            return -2;
        }
        if (drawItems) {
            int length2 = menuItems2.length;
            int i11 = i3 != 0 ? anchor + 5 : length2;
            int min = i3 != 0 ? 5 : length2;
            // Rows are 15 px apart and the block is centred in the 75 px below y 24. Three rows
            // start at 24 + (75 - 45) / 2 = 39; five or more start at 24.
            int i12 = 24 + ((75 - (min * 15)) / 2);
            if (redraw) {
                drawTitledScreen(statusText, iconIndex, iconType);
            } else if (i6 == -3) {
                int i13 = i12;
                int i14 = i12 + ((i11 - anchor) * 15);
                if (i3 != 0) {
                    i13 = 10;
                    i14 = 109;
                }
                // backBuffer is drawn at y 9, so screen row y maps to source row y - 9. Only the
                // rows band is restored, or 10..109 when scrolling so the arrows are covered too.
                graphics.drawRegion(backBuffer, 0, i13 - 9, 128, i14 - i13, 0, 0, i13, 0);
            }
            for (int i15 = anchor; i15 < i11; i15++) {
                drawMenuEntry(redraw || i6 == -3, i15, i12 + ((i15 - anchor) * 15));
            }
        }
        if (i3 != 0) {
            if (i6 != -3 && !redraw) {
                // When nothing moved, only the two arrow patches are restored, so the arrows are
                // redrawn over a clean background each tick.
                graphics.drawRegion(backBuffer, 28, 1, 8, 10, 0, 28, 10, 0);
                graphics.drawRegion(backBuffer, 28, 90, 8, 10, 0, 28, 99, 0);
            }
            if (cursorSprite == null) {
                cursorSprite = new ButtonSprite(cursorIcon, 5, 0);
                bottomButton = new ButtonSprite(cursorIcon, 6, 0);
            }
            cursorSprite.drawAt(32, 20);
            bottomButton.drawAt(32, 99);
        }
        return i6;
    }

    private static void drawMenuEntry(boolean redrawAll, int index, int y) {
        int textX = 2;
        if (redrawAll) {
            int selFrame = cursorIcon.frameIndex(2, 0);
            int selHeight = cursorIcon.frameHeight(selFrame);
            int idleFrame = cursorIcon.frameIndex(3, 0);
            int idleHeight = cursorIcon.frameHeight(idleFrame);
            int idleWidth = cursorIcon.frameWidth(idleFrame);
            int module = 3;
            // The selected row is indented 5 px and uses module 2; the others use module 3.
            if (index == cursor) {
                textX += 5;
                fillRect(1738215, 7, y, 75, selHeight);
                graphics.drawLine(7, y + selHeight + 1, 127, y + selHeight + 1);
                module = 2;
            } else {
                fillRect(5723991, 2, y, 75, selHeight);
                graphics.drawLine(2, y + idleHeight + 1, 77 + idleWidth, y + idleHeight + 1);
            }
            cursorIcon.drawModule(graphics, module, 0, 75 + textX, y);
        }
        if (extraItemEnabled) {
            // Entry 6 in state 7 gets a badge. Its 26x10 patch is restored from backBuffer first,
            // so the moving icon leaves no trail.
            if (index == 6 && screenState == 7) {
                textX = 2 + (index == cursor ? 5 : 0);
                graphics.drawRegion(backBuffer, textX + 85 + 2, y - 9, 26, 10, 0, textX + 85 + 2, y, 0);
                smallFont2.setFontScale(2);
                if (!paused) {
                    // two-phase wiggle of the badge icon
                    if (animTick % 6 < 3) {
                        iconSprite.drawFrame(graphics, 16, textX + 85 + 3, y + 2, 0, 0, 0);
                    } else {
                        iconSprite.drawFrame(graphics, 16, textX + 85 + 3 + 3, y + 2, 0, 0, 0);
                    }
                }
            } else {
                smallFont2.setFontScale(0);
            }
        }
        if (redrawAll) {
            smallFont2.drawText(graphics, menuItems2[index], textX + 1, y + 5, 6);
        }
    }
}
