import com.hellomoto.fullscreen.FullCn;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class TennisGame extends FullCn implements Runnable, PlayerListener 
{
    static String[] itemNames = null;
    static int[] intData;
    static String[] hints = null;
    static String[] textLines;
    static int[] valueList;
    static String[] menuItems = null;
    static int[][] levels;
    static int[] boxWidth;
    public static int activePanel = 0;
    static int[] tempValues;
    public static int[][] bracketLayout;
    /**
     * One byte per option, each an index into the matching bracketLayout row.
     */
    public static byte[] colorSettings = new byte[6];
    /**
     * Displayed option row -> colorSettings index, a permutation of 0..5.
     */
    private static int[] optionOrder = {2, 0, 1, 5, 4, 3};
    static String[] extraTexts;
    public static int[][] valueTable;
    static int frameIndex;
    private static byte[][] pageState;
    private static ButtonSprite cursor2;
    public static int lastKey2;
    public static int lastAction;
    private static boolean ended;
    private static boolean confirming;
    private static int listIndex = 0;
    static boolean dirty = false;
    private static final Random random = new Random(System.currentTimeMillis());
    static Graphics graphics;
    private static int savedState;
    public static final int[] keyMap;
    private static Thread gameThread;
    private static int tickCounter;
    public static Sprite bigFont_img;
    public static Sprite helpMenu;
    public static Sprite smallFont_img;
    public static Sprite iconSet;
    public static Sprite cursorIcon;
    static int keyState;
    static int heldKeys;
    static int screenState;
    private static int menuIndex;
    public static int[] activeSlots;
    public static int cursor;
    private static int scrollOffset;
    private static int scrollLimit;
    private static int selectionIndex;
    private static ButtonSprite cursorSprite;
    private static ButtonSprite bottomButton;
    private static int animFrame;
    public static int countLimit;
    public static int maxValue;
    private static int blinkTimer;
    public static int levelIndex;
    public static int comboCount;
    static int targetIndex;
    static int[][] courtMap; // map cell -> [rewardType, rewardAmount, timeLimit, minRequiredLevel]
    public static boolean redraw;
    private static int stepCount;
    private static int stepLimit;
    static String defaultName;
    static byte itemCode;
    static byte levelChoice;
    private static int markerX;
    private static int markerY;
    static byte ballSpinA;
    static byte ballSpinB;
    static byte ballSpinC;
    static int difficulty;
    static short highScore;
    static boolean bonusFlag;
    /**
     * -1 none, 0 confirm wrap to row 0, 1 confirm advancing a row, 2 level too high, 3 confirm
     * difficulty.
     */
    private static byte actionState;       // pending flash message / confirmation state
    /**
     * -1 closed, 0 cell choices, 1 chosen cell details, 2 difficulty tabs.
     */
    private static byte nextAction;        // state of the choice overlay on the map screen
    private static byte health;
    private static int playerLevel;
    public static int[] const_cameraLimits;
    private static int[] slotScores;
    private static int[] slotBonuses;
    private static int[] iconIndex;
    private static int[][] cellTypes;
    private static int[][] gridPalette;
    static final byte[] codeBytes;

    private static void drawInfoPanel(int tx, int ty) {
        int lw = 122;
        int lh = 79;
        int labels = 7; // count

        // draw rect
        int y0 = drawLabelBox(getString(0, 32), tx, ty, lw, lh);

        // drawLabelBox returns ty + 9, so 79 - 9 = 70 px remain, giving a stride of 70 / 7 = 10 px
        // per row.
        int remaining_inner_h = lh - (y0 - ty);
        int strideY = remaining_inner_h / labels;

        for (int i = 0; i < labels; i++) {
            if (i > 0) {
                graphics.setColor(10003877);
                graphics.drawLine(tx + 1, y0 + (i * strideY), tx + 1 + lw - 2, y0 + (i * strideY));
            }

            int x = tx + 1 + 3;
            int y = y0 + (i * strideY) + (strideY >> 1);

            if (i == 0) {
                helpMenu.drawText(graphics, defaultName, x, y, 6);
            } else {
                String str2 = null;
                // Rows 1-6 use label strings 161-166.
                int id = i - 1 + 161;
                switch (i) {
                    case 1:
                        str2 = String.valueOf(value_to_level(playerLevel));
                        break;
                    case 2:
                        str2 = String.valueOf(codeBytes[0]);
                        break;
                    case 3:
                        str2 = String.valueOf(codeBytes[1]);
                        break;
                    case 4:
                        str2 = new StringBuffer().append(codeBytes[2]).append(" - ").append(codeBytes[3]).toString();
                        break;
                    case 5:
                        str2 = String.valueOf(codeBytes[4]);
                        break;
                    case 6:
                        str2 = String.valueOf(codeBytes[5]);
                        break;
                    default:
                        break;
                }

                drawLabelValue(getString(1, id), str2, x, y);
            }
        }
    }

    private static int drawLabelBox(String label, int tx, int ty, int lw, int lh) {
        drawLabel(label, tx, ty, lw, lh, 1738215, bigFont_img, 0, 3);

        // The body starts under the 9 px header and is inset 1 px on each side and at the bottom.
        fillColorRect(5723991, tx + 1, ty + 9, lw - 2, lh - 9 - 1);

        return ty + 9;
    }

    private static void drawTitleBar() {

        // Back and select both leave before anything is drawn. Select first saves record 2.
        if ((keyState & 0x8000) != 0) {
            enterLoadScreen();
            return;
        }

        if ((keyState & 0x14020) != 0) {
            syncRecordStore(true, 2);
            showMainMenu(true);
            return;
        }
        drawTitledScreen(getString(0, 31), 1, 0);

        String str8 = getString(1, 154);

        int strWidth = bigFont_img.stringWidth(str8) + 4;
        // The subtraction binds before the shift, so this is (128 - width) / 2. A width of 40
        // gives 44.
        int fx = 128 - strWidth >> 1;

        graphics.setColor(16773120);
        graphics.fillRect(fx, 11, strWidth, 11);

        graphics.setColor(5723991);
        graphics.fillRect(fx + 1, 12, strWidth - 2, 9);

        smallFont_img.setHighlight(0);

        smallFont_img.drawText(graphics, str8, 64, 16, 3);

        drawInfoPanel(3, 26);
    }

    private static void enterOptions() {
        cursorSprite = createPanel();
        // With a saved record, the colors are restored and the cursor starts on the first option
        // row. Otherwise it starts on row 0.
        if (hasRecord(2)) {
            cursor = 1;
            syncRecordStore(false, 2);
            loadColors(keyMap, colorSettings);
            cursorSprite.frames.update(keyMap, 0, null);
        } else {
            cursor = 0;
        }
        screenState = 19;
        redraw = true;
    }
    
    private static void enterSettings() {
        cursorSprite = createPanel();
        if (hasRecord(5)) {
            cursor = 1;
            syncRecordStore(false, 5);
            loadColors(keyMap, colorSettings);
            cursorSprite.frames.update(keyMap, 0, null);
        } else {
            cursor = 0;
        }
        screenState = 14;
        redraw = true;
    }    
        
    private static void resetState() {
        itemCode = 0;
        ballSpinA = 0;
        ballSpinB = 0;
        ballSpinC = 0;
        playerLevel = 0;
        for (int i = 0; i < 5; i++) {
            slotScores[i] = 0;
            slotBonuses[i] = 0;
            const_cameraLimits[i] = 0;
        }

        health = 100;
        for (int i = 0; i < 5; i++) {
            codeBytes[i] = 0;
            Stats.totals[i] = 0;
            Stats.counts[i] = 0;
        }

        highScore = 0;
        defaultName = "";

        // A fresh array resets every option to its first swatch.
        colorSettings = new byte[6];
        // updateMenu reads pageState, so it must be rebuilt before that screen runs.
        pageState = null;
    }
        
    private static void drawPanel(ButtonSprite sprite, boolean changeValue, boolean drawAll) {
        // draw panel rectangle
        if (drawAll) {
            // The border is highlighted while the cursor is on an option row (1-6).
            fillColorRect(cursor > 0 && cursor < 7 ? 16773120 : 1738215, lastKey2, lastAction, 68, 51);
            fillColorRect(10003877, lastKey2 + 1, lastAction + 1, 66, 49);
        }

        for (int i = 0; i < 6; i++) { // for rows
            boolean active = cursor - 1 == i;
            if (drawAll || active) {
                drawOptionRow(i, active);
            }
        }

        if (changeValue && cursor - 1 >= 0) {
            // optionOrder maps the displayed row to a colorSettings index. Row 0 edits setting 2.
            int offset = optionOrder[cursor - 1];
            int value_nums = bracketLayout[offset].length;
            // 0x1010 steps the value forward and 0x2040 steps it back. Both wrap within
            // 0..length-1 of this option's bracketLayout row.
            if ((keyState & 0x1010) != 0) {
                if (colorSettings[offset] < value_nums - 1) {
                    colorSettings[offset]++;
                } else {
                    colorSettings[offset] = 0;
                }
            } else if ((keyState & 0x2040) != 0) {
                if (colorSettings[offset] > 0) {
                    colorSettings[offset]--;
                } else {
                    colorSettings[offset] = (byte) (value_nums - 1);
                }
            }
            // keyMap is rebuilt from the settings and pushed into the sprite frames, so the
            // preview recolors at once.
            loadColors(keyMap, colorSettings);
            sprite.frames.update(keyMap, 0, null);
        }
    }

    private static void drawOptionRow(int row, boolean active) {
        int color = active ? 1738215 : 5723991;
        drawLabel(getString(1, 100 + row), lastKey2 + 1, lastAction + 8 * row + 2, 66, 7, color, smallFont_img, 0, 6);

        int option = optionOrder[row];
        // With lastKey2 = 58, left is 94 and right is 125, so the 7 px swatch starts at 106.
        int left = lastKey2 + 34 + 10 - 8;
        int right = lastKey2 + 34 + 25 + 8;

        int y = lastAction + 8 * row + 1 + 3 + 2;

        int swatch = bracketLayout[option][colorSettings[option]];

        fillColorRect(swatch, (right + left >> 1) - 3, y - 3, 7, 5);

        drawPairButtons(cursorSprite, bottomButton, left, y, 31, active);
    }

    private static void updateMenu() {
        boolean rose = false;
        boolean fromTop = false;

        // row of pageState changed by left/right
        int next = cursor + 1;
        if (cursor == 7) {
            next = 1;
        } else if (cursor == 0) {
            next = 0;
        }

        if (!confirming) {
            // Up wraps from 0 to 7. Landing on 6 also repaints the level area to clear its
            // highlight.
            if ((keyState & 0x404) != 0) { // up
                if (cursor <= 0) {
                    cursor = 7;
                } else {
                    cursor--;
                }
                fromTop = cursor >= 0 && cursor < 7;
                rose = cursor == 6;
                redraw = true;
            } else if ((keyState & 0x900) != 0) { // down
                // Down wraps to 0 and repaints the level area.
                if (cursor >= pageState.length - 1) {
                    cursor = 0;
                    rose = true;
                } else {
                    cursor++;
                }
                fromTop = cursor > 0 && cursor <= 7;
                redraw = cursor == 7;
            } else if ((keyState & 0x1010) != 0) {
                // While a choice is open, 0x1010 steps the choice down and wraps to the last one,
                // and 0x2040 steps up and wraps to 0.
                if (pageState[next][0] > 0) {
                    pageState[next][0]--;
                } else {
                    pageState[next][0] = (byte) (pageState[next][1] - 1);
                }
            } else if ((keyState & 0x2040) != 0) {
                if (pageState[next][0] < pageState[next][1] - 1) {
                    pageState[next][0]++;
                } else {
                    pageState[next][0] = 0;
                }
            }
        }

        // go back / cancel
        if ((keyState & 0x8000) != 0) {
            if (ended && confirming) {
                confirming = false;
                redraw = true;
                return;
            }
            cursor2 = null;
            exitSetup();
            return;
        }

        // start
        if ((keyState & 0x14020) != 0) {
            // Start takes two presses: the first raises the warning, the second commits the level
            // limits, level, hint text and item, then opens the difficulty tabs with no flash
            // message pending.
            if (ended && confirming) {
                System.arraycopy(levels[pageState[1][0]], 0, const_cameraLimits, 0, 5);
                levelChoice = pageState[1][0];
                hints[10] = getString(1, 97 + pageState[1][0]);
                itemCode = (byte) boxWidth[pageState[0][0]];
                enterLoadScreen();
                nextAction = 2;
                actionState = -1;
                return;
            }
            if (ended) {
                confirming = true;
                redraw = true;
            }
        }

        // This flag stays set once the cursor has reached row 7, so start only works after the
        // level row has been visited. It is set after the start check, so the press that lands on
        // row 7 cannot also confirm.
        ended |= cursor == 7;

        if (redraw) {
            int leftLabel = confirming ? 5 : 1;
            int rightLabel = confirming ? 4 : ended ? 2 : -1;
            drawTitledScreen(getString(1, 153), leftLabel, rightLabel);
        }

        // draw selected character sprite
        ButtonSprite charPreview = cursor2;
        lastKey2 = 58;
        lastAction = 11;
        int fx = 0;
        int fy = 0;

        fillColorRect(16777215, 18, 12, 22, 25);
        fillColorRect(7631988, 19, 13, 20, 23);

        // The preview is clipped to its 20x23 box, then the 128x116 clip is restored.
        graphics.setClip(19, 13, 20, 23);
        charPreview.drawAt(29, 34);
        graphics.setClip(0, 0, 128, 116);

        drawButton(10003877, 1738215, defaultName, 3, 39, 50, 22, 9, smallFont_img, 0, 3, cursor == 0);

        String s = itemNames[boxWidth[pageState[0][0]]];
        drawLabel(s, 13, 51, 29, 8, 5723991, smallFont_img, 0, 6);

        cursorIcon.drawIcon(graphics, 11 + boxWidth[pageState[0][0]], 0, 33, 52);

        drawPairButtons(cursorSprite, bottomButton, 3, 55, 49, cursor == 0);

        if (redraw || cursor == 7 || rose) {
            int lw = 9 * menuItems.length - 2;
            drawButton(0, 1738215, getString(1, 97 + pageState[1][0]), 25, 64, 75, lw, 8, smallFont_img, 0, 3, cursor == 7);
            drawCounters(25, 69, levels[pageState[1][0]], null);
            drawPairButtons(cursorSprite, bottomButton, 26, 68, 71, cursor == 1);
        }

        if (fromTop || redraw || cursor > 0 && cursor < 7) {
            // Values change only on left or right (0x3050) with the cursor on an option row.
            drawPanel(charPreview, (keyState & 0x3050) != 0 && cursor > 0 && cursor < 7, fromTop | redraw);
        }

        if (confirming) { // show warning
            String infoString = getString(1, 159);
            smallFont_img.prepare(infoString, 108);
            int height = Sprite.lineSpacing * smallFont_img.textHeight() + 6;

            // Centered vertically in 116 px. A height of 30 gives 43.
            int fy1 = 116 - height >> 1;

            fillColorRect(1738215, 6, fy1, 116, height);
            fillColorRect(5723991, 7, fy1 + 1, 114, height - 2);

            smallFont_img.drawAligned(graphics, infoString, 64, fy1 + 4, 17);
        }

        // The redraw request is consumed each frame.
        redraw = false;
    }

    private static String formatRank(int rank) {
        // Ranks 1-4 map to strings 169-172 with a trailing space. Larger ranks print as numbers.
        if (rank <= 4) {
            return getString(1, 169 + rank - 1) + " ";
        } else {
            return String.valueOf(rank);
        }
    }

    private static void drawGrid() {
        // draw slightly bigger rect
        fillColorRect(1738215, 55, 24, 72, 50);
        fillColorRect(10003877, 56, 25, 70, 48);

        int startRow = ballSpinC;
        int endRow = startRow + 3;
        // At most three visible rows, and never past row 51.
        if (endRow > 52) {
            endRow = 52;
        }

        for (int row = startRow; row < endRow; row++) {
            int drawY = 27 + (row - startRow) * 15;

            // draw 3 boxes
            for (int col = 0; col < 3; col++) {
                int color;

                if (row == ballSpinA) {
                    // current
                    color = 1613039;
                } else if (row * 3 + col <= ballSpinA * 3 + ballSpinB) {
                    // past
                    color = 0;
                } else {
                    // future
                    color = 6052956;
                }

                fillColorRect(color, 81 + col * 15 - 1, drawY - 1, 15, 15);

                graphics.setColor(10003877);
                graphics.drawRect(81 + col * 15 - 1, drawY - 1, 15, 15);

                // A cell type of -1 marks an empty cell with no icon.
                if (row >= 0 && cellTypes[row][col] >= 0) {
                    int icon = iconIndex[cellTypes[row][col]];
                    iconSet.drawIcon(graphics, icon, 0, 81 + col * 15, drawY);
                }
            }

            if (row >= 0) {
                String cellTypeText = getString(1, 32);
                String levelText = "" + (row + 1);
                smallFont_img.drawAligned(graphics, cellTypeText, 60, drawY + 2, 20);
                smallFont_img.drawAligned(graphics, levelText, 70, drawY + 2 + 6, 17);
            }
        }

        // Every update in this class moves ballSpinA and ballSpinC together, so this highlight
        // stays on the window's top row.
        int currentRowY = 27 + (ballSpinA - ballSpinC) * 15 - 1;

        graphics.setColor(16776960);
        graphics.drawRect(56, currentRowY, 69, 15);
    }

    private static void drawStatus() {
        drawButton(10003877, 1738215, defaultName, 1, 42, 52, 38, 10, smallFont_img, 0, 3, false);

        String s = itemNames[itemCode];
        drawLabel(s, 2, 53, 30, 7, 5723991, smallFont_img, 0, 6);

        cursorIcon.drawIcon(graphics, 11 + itemCode, 0, 20, 54);

        // draw level text
        s = getString(1, 91) + ": " + value_to_level(playerLevel);
        drawLabel(s, 2, 61, 50, 7, 5723991, smallFont_img, 0, 6);

        drawLabel(getString(1, 92), 2, 69, 50, 10, 5723991, smallFont_img, 0, 6);

        // fill base for health indicator
        fillColorRect(6052956, 23, 70, 27, 7);

        // fill middle for health indicator based on current health
        fillColorRect(15400704, 24, 71, 25 * health / 100, 5);
    }

    private static void drawFlashMessage() {
        int flashText = -1;
        int flashTextBundle = 1;

        if (actionState == 0) {
            flashText = 148;
        } else if (actionState == 1) {
            flashText = 151;
        } else if (actionState == 2) {
            flashText = 150;
        } else if (actionState == 3) {
            flashText = 22;
            flashTextBundle = 0;
        }

        if (flashText != -1) {
            dirty = true;
            String message = getString(flashTextBundle, flashText);

            smallFont_img.prepare(message, 112);
            int boxH = Sprite.lineSpacing * smallFont_img.textHeight() + 8;
            // Centered in 116 px, the same as the warning box.
            int boxY = 116 - boxH >> 1;
            fillColorRect(1738215, 1, boxY, 126, boxH);
            fillColorRect(5723991, 2, boxY + 1, 124, boxH - 2);
            smallFont_img.drawAligned(graphics, message, 64, boxY + 2 + 3, 17);
        }
    }

    private static void drawChoices() {
        // get how many non -1 cells are there
        int realCells = 0;

        // Two passes: count the non-empty cells, then record their column numbers in order.
        // cellArray thus maps list position to column.
        for (int index = 0; index < 3; index++) {
            if (cellTypes[ballSpinA][index] != -1) {
                realCells++;
            }
        }

        int cellArray[] = new int[realCells];

        realCells = 0;
        for (int index = 0; index < 3; index++) {
            if (cellTypes[ballSpinA][index] != -1) {
                cellArray[realCells] = index;
                realCells++;
            }
        }

        // draw bigger rectangle background
        fillColorRect(10003877, 0, 25, 128, 65);
        fillColorRect(1738215, 0, 26, 128, 63);

        if (realCells == 1) {
            cursorIcon.drawIcon(graphics, 33, 0, 16, 57);
            bigFont_img.drawWrapped(graphics, getString(1, 119 + cellTypes[ballSpinA][cellArray[0]]), 22, 57, 6, 98);
        } else if (realCells == 2) {
            if (actionState == -1) {
                if (listIndex == 0) {
                    cursorIcon.drawIcon(graphics, 33, 0, 16, 51);
                } else {
                    cursorIcon.drawIcon(graphics, 33, 0, 16, 71);
                }
            }
            int cell = cellTypes[ballSpinA][cellArray[0]];
            bigFont_img.drawWrapped(graphics, getString(1, 119 + cell), 22, 48, 20, 98);
            cell = cellTypes[ballSpinA][cellArray[1]];
            bigFont_img.drawWrapped(graphics, getString(1, 119 + cell), 22, 68, 20, 98);
        } else {
            // Zero or three options close the overlay.
            nextAction = -1;
        }

        // Up and down wrap among the listed options and return without handling select.
        if ((keyState & 0x900) != 0 && actionState == -1) {
            if (listIndex >= realCells - 1) {
                listIndex = 0;
            } else {
                listIndex++;
            }
            return;
        } else if ((keyState & 0x404) != 0 && actionState == -1) {
            if (listIndex <= 0) {
                listIndex = realCells - 1;
            } else {
                listIndex--;
            }
            return;
        } else if ((keyState & 0x14020) != 0) {
            int cellType = cellTypes[ballSpinA][cellArray[listIndex]];

            // Cell type 13 skips the level check. Any other cell is refused with message state 2
            // once the player's level exceeds column 2 of its gridPalette row.
            if (cellType != 13 && actionState == -1 && value_to_level(playerLevel) > gridPalette[cellType][2]) {
                actionState = 2;
                return;
            }

            if (actionState != 2) {
                ballSpinB = (byte) cellArray[listIndex];
                listIndex = 0;
                nextAction = 1;
                return;
            }
        } else if ((keyState & 0x8000) != 0 && actionState == -1) { // go back
            nextAction = -1;
        }
    }

    private static void drawTabs() {
        // draw bigger rectangle background
        fillColorRect(10003877, 0, 25, 128, 65);
        fillColorRect(1738215, 0, 26, 128, 63);

        // Row spacing for the three difficulty lines.
        int panelHeight = 6 + smallFont_img.glyphWidth(0) / 2;

        smallFont_img.setHighlight(1);
        smallFont_img.drawText(graphics, getString(1, 160), 64, 29, 17);
        smallFont_img.setHighlight(0);

        for (int index = 0; index < 3; index++) {
            String s = getString(1, 79 + index);

            if (index == difficulty) {
                // Centered as (128 - width) / 2. The arrow sits 3 px left of the text.
                int sx = 128 - bigFont_img.stringWidth(s) >> 1;
                cursorIcon.drawIcon(graphics, 33, 0, sx - 3, 50 + index * panelHeight + 1);
                smallFont_img.setHighlight(1);
            }
            smallFont_img.drawText(graphics, s, 64, 50 + index * panelHeight, 3);
            smallFont_img.setHighlight(0);
        }

        if ((keyState & 0x900) != 0) {
            // While the confirmation shows, the press is dropped and removed from heldKeys.
            if (actionState == 3) { // ignore while confirming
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
            if (actionState == 3) { // ignore while confirming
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
            actionState = 3;
            return;
        }
        if ((keyState & 0x8000) != 0) { // go back
            actionState = -1;
        }
    }

    private static void drawMain() {
        int leftLabel = -1;
        int rightLabel = -1;

        int[] cells = cellTypes[ballSpinA];
        if (cells[0] == -1 && cells[1] == -1 && cells[2] == -1 && nextAction == -1 && actionState == -1) {
            leftLabel = 31;
        } else if (nextAction == 1) {
            rightLabel = 72;
            leftLabel = 1;
        } else if (nextAction == -1 && actionState == -1) {
            leftLabel = 31;
            rightLabel = 2;
        } else if (actionState == 2) {
            leftLabel = 1;
        } else if (actionState != -1) {
            leftLabel = 5;
            rightLabel = 4;
        } else if (nextAction == 0) {
            leftLabel = 1;
            rightLabel = 2;
        } else if (nextAction == 2) {
            rightLabel = 2;
        }
        drawTitledScreen(getString(1, 177), leftLabel, rightLabel);

        drawCounterStrip(0, 85, const_cameraLimits, null, false);
        drawStatus();

        // Down with no overlay asks for confirmation. On row 51, the last, it offers a wrap to row
        // 0 instead of an advance.
        if ((keyState & 0x900) != 0 && nextAction == -1 && actionState == -1) {
            if (ballSpinA == 51) {
                actionState = 0;
            } else {
                actionState = 1;
            }
        }

        int cellType = cellTypes[ballSpinA][ballSpinB];

        if ((keyState & 0x14020) != 0) {
            // In the details view the board is drawn once and the three sprite references are
            // dropped before leaving this screen.
            if (nextAction == 1) {
                if (cellType >= 13) {
                    screenState = 29;
                } else {
                    beginSelection(true);
                }

                refreshBoard();
                drawGrid();
                drawCursor();
                drawButtons();

                cursor2 = null;
                bottomButton = null;
                cursorSprite = null;
                return;
            }
            byte oldState = actionState;
            actionState = -1;

            // The select press consumes the pending state. Only case 2 puts it back, so the level
            // warning stays until back is pressed.
            switch (oldState) {
                case -1: {
                    int rowCells[] = cellTypes[ballSpinA];
                    if (nextAction == -1 && (rowCells[0] != -1 || rowCells[1] != -1 || rowCells[2] != -1)) {
                        nextAction = 0;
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
                    ballSpinA = 0;
                    ballSpinB = 0;
                    ballSpinC = 0;
                    break;
                }
                case 1: {
                    // Moves the row and the window down together, applies the health change and
                    // saves record 2.
                    ballSpinA++;
                    ballSpinC++;

                    // decrease health
                    reduceHealth(-250);
                    syncRecordStore(true, 2);
                    break;
                }
                case 2: {
                    actionState = 2;
                    break;
                }
                // State 3, the difficulty confirmation, closes the tabs overlay.
                default: {
                    nextAction = -1;
                    break;
                }
            }
        } else if ((keyState & 0x8000) != 0) { // go back
            // Back unwinds one level: no overlay leaves to state 25, the warning closes
            // everything, a pending confirmation is cancelled, and details return to the choices.
            if (actionState == -1 && nextAction == -1) {
                screenState = 25;
            } else if (actionState == 2) {
                actionState = -1;
                nextAction = -1;
            } else if (actionState == 1 || actionState == 0) {
                actionState = -1;
            } else if (actionState == -1 && nextAction == 1) {
                refreshBoard();
                nextAction = 0;
            }
        }

        drawCursor();
        drawGrid();

        if (nextAction == 0) {
            dirty = true;
            drawChoices();
        } else if (nextAction == 1) {
            dirty = true;
            smallFont_img.prepare(getString(1, 134 + cellType), 108);
            fillColorRect(10003877, 0, 25, 128, 65);
            fillColorRect(1738215, 0, 26, 128, 63);

            smallFont_img.drawWrapped(graphics, getString(1, 134 + cellType), 10, 57, 6, 108);
        }

        if (nextAction == 2) {
            dirty = true;
            drawTabs();
        }

        // Drawn after the overlays so the message sits on top. drawButtons comes last so it can
        // honour the dirty flag.
        drawFlashMessage();

        drawButtons();
    }

    private static void drawCursor() {
        if (cursor2 != null)
            drawSpriteAt(cursor2, 15, 20);
    }

    private static void drawButtons()
    {
        if (cursorSprite == null || bottomButton == null) {
            return;
        }
        // Overlays set dirty for one frame so the two panel sprites are not drawn over them. The
        // flag is consumed here.
        if (!dirty) {
            cursorSprite.drawAt(91, 24);
            bottomButton.drawAt(91, 74);
        } else {
            dirty = false;
        }
    }

    private static void advanceRow() {
        // The map has 52 rows (0-51). After the last row, the row, column and window all reset to
        // 0.
        if (ballSpinA == 51) {
            ballSpinA = 0;
            ballSpinB = 0;
            ballSpinC = 0;
        } else {
            ballSpinA++;
            ballSpinC++;
        }
    }

    private static void beginSelection(boolean selecting) {
        if (selecting) {
            // use the chosen map cell to determine challenge details
            targetIndex = cellTypes[ballSpinA][ballSpinB];
            startBracket(courtMap[targetIndex][3]);
            assignSlots(slotCount(partialCount()), countLimit, -1);
            updatePanelValues();
        }

        // Runs even when not selecting.
        enterStateC(selecting);
        redraw = true;
    }

    private static void updatePanelValues() {
        int level = value_to_level(playerLevel);
        int skill = difficulty;

        if (level < 10) {
            skill += 2;
        } else if (level < 50) {
            ++skill;
        }

        // Skill is difficulty plus 2 below level 10, or plus 1 below level 50. For example,
        // difficulty 2 at level 5 gives 4. That sets bonusFlag only on the last combo level and is
        // then clamped to 2.
        if (skill > 2 && levelIndex == comboCount - 1) {
            bonusFlag = true;
        } else {
            bonusFlag = false;
        }

        if (skill > 2) {
            skill = 2;
        }

        // Slots 2-4 take courtMap columns 1, 2 and 0 in that order.
        activeSlots[1] = skill;
        activeSlots[2] = courtMap[targetIndex][1];
        activeSlots[3] = courtMap[targetIndex][2];
        activeSlots[4] = courtMap[targetIndex][0];
    }
}
