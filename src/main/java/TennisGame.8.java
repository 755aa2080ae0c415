import com.hellomoto.fullscreen.FullCn;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class TennisGame extends FullCn implements Runnable, PlayerListener {

    static int[] intValues;
    static String[] textLines;
    static String[] menuItems = null;
    public static int gameState;
    public static int[][] bracketLayout;
    public static boolean paused;
    private static byte[][] byteTables;
    static String[] stringList;
    public static int[][] appPropertyIndex;

    public static int levelIndex2 = 0;
    public static int currentMenu = 0;
    public static String errorMessage = null;

    static int displayMode = 2;
    static int stateIndex;
    private static int[] cursorPos = new int[2];

    private static boolean paused2;
    private static boolean barFull;
    private static int barProgress;
    private static int pendingPoints = 0;
    static int entryCount;
    static int nextEntry;
    static int[] entryOffsets;
    static byte[][] entryData;
    static InputStream resourceStream;
    private static byte[][] stringBytes = new byte[5][];
    private static short[][] stringOffsets = new short[5][];
    static String[][] stringTables = new String[5][];
    private static Object[] objectCache = new Object[12];

    static Graphics graphics;

    private static Player[] players;
    public static final int[] keyFlags;
    public static boolean running;
    private static Thread gameThread;
    public static int animTick;
    public static Sprite smallFont;
    public static Sprite smallFont2;
    static int keyState;
    static int camY;
    static int heldKeys;
    static int keysReleased;
    static int keyBuffer;
    static int screenState;
    public static int difficulty2;
    public static int modeIndex;
    public static byte[][] bitmapCols;
    public static int levelIndex;
    static int pathIndex;
    public static boolean redraw;
    public static boolean suspended;
    static boolean exitRequested;
    static String defaultName;
    static byte ballSpinA;
    static byte ballSpinB;
    private static byte health;
    private static int playerLevel;
    public static int[] cameraLimits;
    private static int[] minCourt;
    private static int[] backupValues;
    private static int[][] cellTypes;
    private static int[][] colPalette;
    private static int[][] gridPalette;
    public static int[] costs;
    public static int[] costSteps;

    private static void drawStatusScreen() {
        int width;
        String string2;

        drawTitledScreen(getString(1, 168), -1, -1);
        drawButton(10003877, 1738215, defaultName, 14, 11, 100, 42, 9, smallFont, 0, 3, false);

        string2 = new StringBuffer().append(getString(1, 94)).append(" ").append(pendingPoints).toString();
        drawLabel(string2, 15, 22, 98, 7, 5723991, smallFont2, 0, 6);
        fillRect(5723991, 15, 31, 98, 9);
        fillRect(10003877, 17, 33, 94, 5);
        int level = valueToLevel(playerLevel);
        width = 0;
        if (level > 1) {
            int target = levelToValue(level);
            int next = levelToValue(level - 1);
            int range = next - target;
            // The bar shows progress inside the current level. For 600 points, level 44 spans 595
            // to 617, so width is 5 * 92 / 22 = 20 of 92 pixels.
            width = (((playerLevel - target) * 92) / range);
        } else {
            pendingPoints = 0;
        }
        fillRect(1738215, 18, 34, width, 3);
        // Pending points flow into the total one at a time
        if ((animTick % 3) == 0) {
            // More than two pending points move one per step. Two or fewer are added at once.
            if ((pendingPoints - 1) > 1) {
                ++playerLevel;
                --pendingPoints;
            } else {
                playerLevel += pendingPoints;
                pendingPoints = 0;
            }
        }
        string2 = getString(1, 91);
        drawLabel(new StringBuffer().append(string2).append(": ").append(valueToLevel(playerLevel)).toString(), 15, 42, 98, 9, 5723991, smallFont2, 0, 6);
        boolean ready2 = drawUnitRows(21, 65);
        drawHint(-1, ready2 ? 2 : -1, true);
        if (ready2) {
            // The mask matches bit 65536, the FIRE bit 16384 and the key 5 bit 32 from mapKeyCode.
            if ((keyState & 0x14020) != 0) {
                enterLoadScreen();
                // Points still flowing are added in full when leaving.
                playerLevel += pendingPoints;
                pendingPoints = 0;
            }
        }

    }

    static void enterScreen(boolean forward) {
        // Forward goes to screen 23 and back goes to 24. Going back also stops sound.
        screenState = forward ? 23 : 24;
        if (levelIndex > 0) {
            int v = cellTypes[ballSpinA][ballSpinB];
            // A cell of type 13 awards no points.
            if (v != 13) {
                int i = colPalette[gridPalette[pathIndex][7]][levelIndex - 1];
                pendingPoints = i;
            }
        }
        advanceRow();
        saveRecord(3);
        saveRecord(4);
        if (!forward) {
            stopSound(-1);
            resetSoundState();
        }
        redraw = true;
    }

    public static int applyDifficulty(int value, Entity entity) {
        int care = 30;
        int result = value;
        if (exitRequested && ((Item) entity).x == 0) {
            // The value is scaled from 30% at health 0 up to 100% at health 100. Health 50 gives
            // value * 65 / 100, and multiplying first keeps the fraction.
            result *= (care + ((health * (100 - care)) / 100));
            result /= 100;
        }
        return result;
    }

    public static void reduceHealth(int v) {
        // v is in tenths of a percent, so 250 takes 25 health and values below 10 take none.
        // Negative v restores health, capped at 100.
        int healthLoss = 100 * v / 1000;
        health -= healthLoss;
        if (health < 0) {
            health = 0;
        } else if (health > 100) {
            health = 100;
        }
    }

    // Piecewise mapping from points to level; levelToValue is its inverse
    private static int valueToLevel(int v) {
        // Higher points give a lower level, from 150 at 0 down to 1 at 5960 and above. Boundaries
        // map exactly both ways: 460 gives 50 and levelToValue(50) gives 460, and 2960 gives 3.
        int f = 0;
        int result;
        if (v >= 5960) {
            result = 1;
        } else {
            if (v > 2960) {
                f = (v - 2960) * 2 / 3000;
                result = 3 - f;
            } else {
                if (v > 1360) {
                    f = (v - 1360) * 7 / 1600;
                    result = 10 - f;
                } else {
                    if (v > 460) {
                        f = (v - 460) * 40 / 900;
                        result = 50 - f;
                    } else {
                        if (v > 120) {
                            f = (v - 120) * 50 / 340;
                            result = 100 - f;
                        } else {
                            f = (v * 50 / 120);
                            result = 150 - f;
                        }
                    }
                }
            }
        }
        return result;
    }

    private static int levelToValue(int v) {
        // Levels below 1 count as 1. Levels above 150 give a negative value.
        if (v <= 0) {
            v = 1;
        }
        int r = 0;
        if (v >= 100) {
            r = (150 - v) * 120 / 50;
        } else if (v >= 50) {
            r = 120 + ((100 - v) * 340 / 50);
        } else if (v >= 10) {
            r = 460 + ((50 - v) * 900 / 40);
        } else if (v >= 3) {
            r = 1360 + ((10 - v) * 1600 / 7);
        } else if (v >= 1) {
            r = 2960 + ((3 - v) * 3000 / 2);
        }
        return r;
    }

    public static void purchaseUpgrade(int upgradeKind, int index) {
        int i;
        for (i = 0; i < 5; ++i) {
            // The old stats are copied first so drawUnitRows can animate the shown value up to the
            // new one.
            backupValues[i] = minCourt[i];
        }
        int stat1 = -1;
        int stat2 = -1;
        switch (upgradeKind) {
            case 0:
                stat1 = 2;
                stat2 = 4;
                break;
            case 1:
                stat1 = 3;
                stat2 = 1;
                break;
            case 2:
                stat1 = 0;
                break;
            case 3:
                stat1 = 3;
                break;
            case 4:
                stat1 = 0;
                stat2 = 4;
                break;
            default:
                break;
        }
        // The cost at this index is added to one or two stats. An unknown kind changes nothing
        // after the copy.
        i = costs[index];
        if (stat1 >= 0) {
            minCourt[stat1] = minCourt[stat1] + i;
        }
        if (stat2 >= 0) {
            minCourt[stat2] = minCourt[stat2] + i;
        }
    }

    private static boolean drawUnitRows(int x, int y) {
        int width = 85;
        int strength = 25;
        int barX;
        int maxVal;
        int gain;
        boolean complete;
        int height2 = 8 * menuItems.length + 2;
        fillRect(1738215, x, y, width, height2);
        fillRect(10003877, x + 1, y + 1, width - 2, height2 - 2);
        fillRect(1738215, x, y - 9, 70, 9);
        fillRect(10003877, x + 1, (y - 9) + 1, 68, 9);
        fillRect(5723991, x + 2, (y - 9) + 2, 65, 7);
        smallFont2.drawString(graphics, getString(0, 68), x + 5, y - 4, 6);
        complete = true;
        for (int r = 0; r < menuItems.length; ++r) {
            fillRect(5723991, x + 2, y + (8 * r) + 2, 81, 7);
            smallFont2.drawString(graphics, menuItems[r], x + 3, y + (8 * r) + 3, 20);
            barX = x + 2 + width - 4 - strength - 2;
            fillRect(10003877, barX, y + (8 * r) + 3, strength, 5);
            maxVal = 1;
            // Rows at level 5 draw no bar.
            if (cameraLimits[r] < 5) {
                maxVal = costSteps[cameraLimits[r]];
                // The shown value rises by a 25th of the cap every fourth tick.
                gain = maxVal / strength;
                // The shown value climbs towards the earned one; a full bar raises the level
                if (backupValues[r] != minCourt[r]) {
                    complete = false;
                    if ((animTick % 4) == 0) {
                        backupValues[r] += gain;
                        if (backupValues[r] >= minCourt[r]) {
                            backupValues[r] = minCourt[r];
                        }
                        if (backupValues[r] >= maxVal) {
                            // Both values drop by the cap, so the remainder carries into the next
                            // level.
                            minCourt[r] -= maxVal;
                            backupValues[r] -= maxVal;
                            cameraLimits[r]++;
                        }
                    }
                    fillRect(16773120, barX, y + (8 * r) + 3, Math.min(maxVal, minCourt[r]) * strength / maxVal, 5);
                }
            }
            if (cameraLimits[r] < 5) {
                fillRect(1738215, barX, y + (8 * r) + 3, Math.min(maxVal, backupValues[r]) * strength / maxVal, 5);
            }
            smallFont2.drawString(graphics, new StringBuffer().append(getString(1, 95)).append(cameraLimits[r]).toString(), 53, y + (8 * r) + 3, 20);
        }

        // True only once every row has shown all of its earned value.
        return complete;
    }

    // Draws one column of paired lines and recurses into the next column
    private static void drawGradientBar(int x, int y, int width, int height, byte[][] arr, int idx, int previousColor, int nextColor) {
        int topColor = 0;
        int bottomColor = 0;
        int m = x + width;
        // Entries are compared in pairs and v + 1 is read for every even v, so each column needs
        // an even length.
        int last = arr[idx].length - 1;
        int barHeight = height / last + 1;
        int halfBarHeight = barHeight >> 1;
        int y1 = 0;
        int y2 = 0;
        int yMid = 0;
        for (int v = 0; v <= last; v += 2) {
            topColor = previousColor;
            bottomColor = previousColor;
            // The larger value of a pair draws its half in nextColor. The other half keeps
            // previousColor, and equal values leave both halves in previousColor.
            if (arr[idx][v] > arr[idx][v + 1]) {
                topColor = nextColor;
            } else if (arr[idx][v] < arr[idx][v + 1]) {
                bottomColor = nextColor;
            }
            y1 = y + v * height / last;
            y2 = y + (v + 1) * height / last;
            yMid = y1 + y2 >> 1;
            graphics.setColor(topColor);
            graphics.drawLine(x, y1, m, y1);
            graphics.drawLine(m, y1, m, yMid);
            graphics.setColor(bottomColor);
            graphics.drawLine(x, y2, m, y2);
            graphics.drawLine(m, y2, m, yMid);
            int d = currentSlot();
            int selected = selectedRow(idx);
            // The cursor sits at the join of the pair in the column before the current slot, where
            // the selected row won its pair.
            if (idx == d - 1 && ((v == selected && topColor == nextColor) || (v + 1 == selected && bottomColor == nextColor))) {
                cursorPos[0] = m;
                cursorPos[1] = yMid;
            }
            if (paused2 && idx == d) {
                if (v == selected || v + 1 == selected) {
                    graphics.setColor(16776960);
                    // The yellow trace first runs along the lines, then climbs the join up to
                    // halfBarHeight. Reaching halfBarHeight sets barFull.
                    if (barProgress < width) {
                        graphics.drawLine(x, y2, x + barProgress, y2);
                        graphics.drawLine(x, y1, x + barProgress, y1);
                    } else {
                        int n = barProgress - width;
                        if (n >= halfBarHeight) {
                            n = halfBarHeight;
                        }
                        graphics.drawLine(x, y2, m, y2);
                        graphics.drawLine(m, y2, m, y2 - n);
                        graphics.drawLine(x, y1, m, y1);
                        graphics.drawLine(m, y1, m, y1 + n);
                        if (n == halfBarHeight) {
                            barFull = true;
                        }
                    }
                }
            }
        }
        // A column of two entries is the last one. Its result is drawn as a single line at mid
        // height.
        if (last == 1) {
            graphics.setColor(previousColor);
            graphics.drawLine(m, y + (height >> 1), m + width, y + (height >> 1));
        } else {
            // The next column starts width to the right and half a slot lower, and is one slot
            // shorter. With 8 entries (last 7) and height 70, it gets y + 5 and height 60, and its
            // entries come from bitmapCols.
            drawGradientBar(m, y + height / (last << 1), width, height * (last - 1) / last, bitmapCols, idx + 1, previousColor, nextColor);
        }
        // This runs once per column drawn, so the trace grows by the number of columns each frame.
        barProgress += 1;
    }

    private static void drawCursor(int x, int y) {
        x -= 10;
        y -= 4;
        graphics.setColor(16776960);
        graphics.drawRect(x, y, 20, 8);
        fillRect(7144709, x + 1, y + 1, 19, 7);
        smallFont2.drawString(graphics, getString(1, 90), x + 10, y + 2, 17);
    }

    private static final void fillBar(int[] array1, int i, int[] array2, int j) {
        graphics.setColor(j);
        graphics.fillRect(array1[0], array1[1], array1[2], array1[3]);
        graphics.setColor(i);
        // array1 is x, y, width and height, and array2 is the border thickness. The inner fill is
        // skipped unless both borders are nonzero, leaving only color j.
        if ((array2[0] != 0) && (array2[1] != 0)) {
            graphics.fillRect(array1[0] + array2[0], array1[1] + array2[1], array1[2] - (array2[0] << 1), array1[3] - (array2[1] << 1));
        }
        return;
    }

    private static void drawPanel(int x, int y, int[] values, int[] extras, boolean transparentBackground) {

        if (!transparentBackground) {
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
            int j;
            int k;
            // The first rows fill the left column, the rest go to the right one
            if (i < (transparentBackground ? 4 : 3)) {
                j = 2;
                k = 6 * i;
            } else {
                j = 68;
                k = 6 * (transparentBackground ? i - 1 : i - 3);
            }
            smallFont2.setPalette(1);
            smallFont2.drawString(graphics, menuItems[i], x + j, y + k, 20);
            graphics.setColor(10003877);
            graphics.fillRect(x + j + 24, y + k, 34, 5);
            graphics.setColor(16777215);
            if (screenState != 22 && (difficulty2 != 4 || isLargeBracket()) && screenState != 15) {
                // Values range from 0 to 6 across 34 pixels. The full-height bar is used on
                // screens 22 and 15, and in difficulty 4 unless isLargeBracket.
                graphics.fillRect(x + j + 24, y + k, values[i] * 34 / 6, 2);
            } else {
                graphics.fillRect(x + j + 24, y + k, values[i] * 34 / 6, 5);
            }
            if (extras != null) {
                graphics.setColor(7144709);
                graphics.fillRect(x + j + 24, y + k + 3, extras[i] * 34 / 6, 2);
            }
        }

    }

    private static void drawCounters(int x, int y, int[] unit, int[] selection) {
        graphics.setColor(5723991);
        graphics.fillRect(x, y + 1 + 2, 74, 34);
        graphics.setColor(1738215);
        graphics.drawRect(x, y + 1 + 2, 74, 34);
        smallFont2.drawString(graphics, menuItems[0], x + 28, y + 3 + 3, 20);
        smallFont2.drawString(graphics, menuItems[1], x + 2, y + 9 + 6, 20);
        smallFont2.drawString(graphics, menuItems[2], x + 50, y + 25 + 6, 20);
        smallFont2.drawString(graphics, menuItems[3], x + 2, y + 25 + 6, 20);
        smallFont2.drawString(graphics, menuItems[4], x + 54, y + 9 + 6, 20);
        // The all-6 arrow is drawn first as the backdrop for the unit's values.
        int[] iArray = new int[]{6, 6, 6, 6, 6};
        drawArrow(iArray, 11, x + 37, y + 22 + 3, 1738215);
        drawArrow(unit, 11, x + 37, y + 22 + 3, 2424524);
        if (selection != null) {
            drawArrow(selection, 11, x + 37, y + 22 + 2, 16646318);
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
                long t0;
                long t1;
                long t2;
                t0 = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                updateLoopCount();
                // The wait below also ends early once the time left is less than the last pass
                // took, so a slow yield does not overrun the 83 ms.
                t1 = System.currentTimeMillis();
                // Wait out the rest of the 83 ms frame
                for (t2 = 0L; (t1 - t0) < 83L && (t2 == 0L || 83L - (t1 - t0) >= t1 - t2); t2 = t1, t1 = System.currentTimeMillis()) {
                    yieldThread();
                    // If the clock went backwards, the frame restarts from now so the wait stays
                    // bounded.
                    if (t0 > t1) {
                        t0 = t1;
                    }
                }
                try {
                    if (errorMessage != null) {
                        // The request is cleared before it is issued, so it runs once. Sound is
                        // stopped and a short pause taken first, and any failure is only printed.
                        stopSound(-1);
                        Thread.sleep(200L);
                        String platform = errorMessage;
                        errorMessage = null;
                        ((MIDlet) GloftTO2007.instance).platformRequest(platform);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }


            }
        }

    }

    protected final void KEYRELEASED(int i) {
        i = mapKeyCode(i);
        if ((camY & i) != 0) {
            keysReleased |= i;
        }
        // Releases are collected in heldKeys and applied by releaseKeys, so a press and release in
        // one frame are both seen.
        heldKeys |= i;
    }

    protected final void KEYPRESSED(int i) {
        int flags = mapKeyCode(i);
        // A held key enters keyState only on its first press, until releaseKeys clears it from
        // camY.
        if ((camY & flags) == 0) {
            keyState |= flags;
            camY |= flags;
        }
        // The raw key codes are shifted into a four-key history
        if (keyBuffer == 706945834) {
            // When the buffer holds this value, the next code replaces it instead of being shifted
            // in.
            keyBuffer = i;
            return;
        }
        // The newest code goes in the top byte, and only the low 8 bits of each code are kept.
        keyBuffer = keyBuffer >>> 8 | i << 24;
    }

    public static void clearKeyState() {
        keyState = camY = heldKeys = keysReleased = 0;
    }

    private static void releaseKeys() {
        camY &= ~heldKeys;
        keyState = heldKeys = keysReleased = 0;
    }

    private int mapKeyCode(int i) {
        if (i == -10) {
            return 0;
        }
        switch (i) {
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
                // Game actions set a direction bit together with a digit bit. UP gives 1024 | 4,
                // the bit of key 2, so checks on either bit match.
                switch (getGameAction(i)) {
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
                // Offsets mark starts, with the last one marking the end, so there are entryCount
                // - 1 entries. Zero-length entries stay null.
                for (int i = 0; i < (entryCount - 1); i++) {
                    int len;
                    if ((len = (entryOffsets[i + 1] - entryOffsets[i])) > 0) {
                        entryData[i] = new byte[len];
                        resourceStream.read(entryData[i]);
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

    private static void unloadEntry(int i) {
        // Only preloaded data can be freed.
        if ((i < 0) || (i >= (entryCount - 1)) || (entryData == null)) {
            return;
        }
        entryData[i] = null;
    }

    // Without preloaded data the stream is read forward only, so earlier entries are gone
    static byte[] readEntry(int index, byte[] out) {
        byte[] result = null;
        // The last offset only ends the final entry, so valid indices stop at entryCount - 2.
        if ((index < 0) || (index >= (entryCount - 1))) {
            return null;
        }
        int len = entryOffsets[index + 1] - entryOffsets[index];
        if (len == 0) {
            return null;
        }
        if (entryData == null) {
            try {
                // Entries before nextEntry were already passed and give null.
                if (index < nextEntry) {
                    return null;
                }
                // The skip starts from where the stream stands, the start of entry nextEntry.
                int skip = entryOffsets[index] - entryOffsets[nextEntry];
                if (skip > 0) {
                    resourceStream.skip(skip);
                }
                // A supplied buffer is read into as is, and its length bounds the read.
                if (out == null) {
                    result = new byte[len];
                } else {
                    result = out;
                }
                resourceStream.read(result);
                nextEntry = index + 1;
            } catch (Exception exception) {
            }

            System.gc();
        } else {
            result = entryData[index];
        }

        return result;
    }

    /**
     * Little-endian. Returns the position after the written bytes.
     */
    private static int writeShort(byte[] data, int pos, short s) {
        data[pos++] = (byte) (s & 0xFF);
        data[pos++] = (byte) (s >>> 8 & 0xFF);
        return pos;
    }

    private static int writeInt(byte[] data, int pos, int i) {
        data[pos++] = (byte) (i & 0xFF);
        data[pos++] = (byte) (i >>> 8 & 0xFF);
        data[pos++] = (byte) (i >>> 16 & 0xFF);
        data[pos++] = (byte) (i >>> 24 & 0xFF);

        return pos;
    }

    static short readShort(byte[] data, int pos) {
        // The cast keeps the 16 bits signed. Mask with 0xFFFF for values above 32767.
        return (short) (data[pos++] & 0xFF | (data[pos] & 0xFF) << 8);
    }

    private static int readInt(byte[] data, int pos) {
        return data[pos++] & 0xFF | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 24;
    }

    // Without an offset table the strings are taken as zero-terminated
    static void loadStrings(int index, byte[] strings, byte[] offsets) {
        stringBytes[index] = strings;
        if (offsets != null) {
            // Offset table: a little-endian 16-bit count, then one little-endian 16-bit end offset
            // per string.
            int len = offsets[0] & 0xFF | (offsets[1] & 0xFF) << 8;
            stringOffsets[index] = new short[len];
            int ptr = 2;
            for (int i = 0; i < len; i++) {
                stringOffsets[index][i] = (short) ((offsets[ptr++] & 0xFF) + ((offsets[ptr++] & 0xFF) << 8));
            }
        } else {
            int nb = 0;
            for (int i = 0; i < stringBytes[index].length; i++) {
                if (stringBytes[index][i] == 0) {
                    nb++;
                }
            }
            stringOffsets[index] = new short[nb];
            nb = 0;
            for (int i = 0; i < stringBytes[index].length; i++) {
                if (stringBytes[index][i] == 0) {
                    stringOffsets[index][nb++] = (short) (i + 1);
                }
            }
        }
        stringTables[index] = new String[stringOffsets[index].length];
        for (int i = 0; i < stringTables[index].length; i++) {
            stringTables[index][i] = readString(index, i);
        }
        // The raw bytes and offsets are dropped once decoded, so readString works only inside
        // loadStrings. Later lookups go through getString.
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
        // Each offset marks the byte after a string's terminator, so a string starts at the
        // previous offset. For bytes "ab\0c\0" the offsets are 3 and 5: string 0 is 2 bytes from 0
        // and string 1 is 1 byte from 3.
        int start = (index == 0) ? 0 : (stringOffsets[id][index - 1] & 0xFFFF);
        int length = (stringOffsets[id][index] & 0xFFFF) - start - 1;
        if (length == 0) {
            return "";
        }
        return new String(stringBytes[id], start, length);
    }

    static void clearStrings(int id, int first, int last) {
        // A last of -1 clears only first.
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

    static String[] getStrings(int start, int id, int length) {
        // The parameters act as table id, first index and last index, the last inclusive.
        // getStrings(1, 3, 7) returns strings 3 to 7 of table 1, five in all.
        String strings[] = new String[length -= (id - 1)];
        for (int i = 0; i < length; i++) {
            strings[i] = getString(start, i + id);
        }
        return strings;
    }
}
