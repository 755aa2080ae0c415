import com.hellomoto.fullscreen.FullCn;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class TennisGame extends FullCn implements Runnable, PlayerListener {
    static int[] intList;
    static int[] indexList;
    static String[] teamNames = null;
    static String[] stringList;
    static int[][] baseStats;
    static int[][] bonusStats;
    static int[][] extraTable;
    static int[] valueList;
    static String[] labelList = null;
    static int[] offsetList;
    static int[] countList;
    private static Sprite[] sprites = new Sprite[6];
    public static int[][] layoutTable;
    private static byte[][] byteTable;
    static String[] nameList;
    static String[] textList;
    static int counter;
    static int step;
    private static int[] markerPos = new int[2];
    private static boolean confirmed;
    private static boolean startPending;
    private static int waitTicks;
    private static int originX = 0;
    private static int originY = 0;
    static InputStream input;
    private static short[][] shortTables = new short[5][];
    static String[][] stringTables = new String[5][];
    private static final Random random = new Random(System.currentTimeMillis());
    static Graphics g;
    private static int lastIndex = -1;
    private static int frame;
    private static int phase;
    private static int stage;
    private static int delay;
    private static int timer;
    /**
     * Holds team, attribute 0 and attribute 1 of a slot while the bracket is rebuilt.
     */
    public static final int[] savedSlot;
    public static final int[] savedPartnerSlot;
    private static Thread thread;
    public static Sprite smallFont;
    public static Sprite helpMenu;
    public static Sprite littleFont2;
    public static Sprite teamIcons;
    static int keyState;
    static int automaticDirectionKey;
    public static long time;
    private static int mode;
    public static int[] courtData;
    private static String[][] textTable;
    public static int menuIndex;
    public static int menuItem;
    private static int[] cachedSlots;
    private static String[] menuEntries;
    public static String screenTitle;
    private static int scrollOffset;
    private static int selectedRow;
    private static int[] menuItems;
    private static Portrait portrait;
    public static int playerTeam;
    public static int opponentTeam;
    public static int opponentAttr0;
    public static int opponentAttr1;
    public static int partnerTeam;
    public static int partnerAttr0;
    public static int partnerAttr1;
    public static int opponentPartnerTeam;
    public static int opponentPartnerAttr0;
    public static int opponentPartnerAttr1;
    static Sprite[] logos;
    private static int lastResult;
    public static int playerSlot;
    public static int[] slotTeams;
    public static byte[] teamTaken;
    public static byte[][] slotAttrs;
    /**
     * Rows 0-2 hold 8, 4 and 2 scores (see resetSlots()). A pair is positions 2k and 2k+1. Zero
     * means unplayed or lost, and 2 marks a random winner.
     */
    public static byte[][] bracket;
    public static int roundCount;
    public static int matchIndex;
    public static int matchCount;
    public static int bracketDepth;
    static int tournamentIndex;
    static int[][] tournamentInfo;
    public static boolean redraw;
    static boolean careerMode;
    static String defaultName;
    private static int[][] bornX;
    private static int cursorRow;
    private static int cursorCol;
    static byte type;
    static short totalScore;
    private static int gameLevel;
    static final byte[] codeBytes;

    private static void drawMenu2() {
        int refreshDetails = 0;
        int refreshMarker = 0;
        int key = handleListKeys(false, -1, -1);
        int shownTeam = menuItem;
        int freeSlot = findFreeIndex(slotTeams);
        // A 10-entry menu is the slot overview. Any other menu is the team list opened to fill one
        // slot, and there menuItem is the slot being filled.
        if (menuEntries.length == 10) {
            if ((keyState & 2) != 0 && freeSlot >= 0) {
                initList(8, -1, -1);
                freeSlot = -1;
                menuItem = slotTeams[playerSlot];
                shownTeam = menuItem;
                setAni(menuItem, 0);
                redraw = true;
            } else if ((keyState & 8) != 0) {// clear
                // Each team freed here is marked available again, so it can be picked for another
                // slot.
                for (int slot = 0; slot < slotTeams.length; slot++) {
                    int team;
                    if ((team = slotTeams[slot]) != -1) {
                        teamTaken[team] = 0;
                        slotTeams[slot] = -1;
                    }
                }
                playerSlot = -1;
                cachedSlots = null;
                freeSlot = 0;
                redraw = true;
            }
            if (key == -2) {
                clearMenuItems();
                showSelector();
                return;
            }
            if (key == -3 && freeSlot >= 0) {
                refreshDetails = 1;
                refreshMarker = 1;
                setAni(menuItem, 0);
            } else if (key >= 0 && menuItem >= 0) {
                if (freeSlot != -1) {
                    pushMenuState();
                    // The current menu state is pushed so the team list can return to the slot
                    // overview with popMenuState().
                    setMenuItems(1, new String[8], getString(1, 24), new int[] { playerSlot });
                    menuItem = freeSlot;
                } else {
                    enterStateC(true);
                    selectedRow = 1;
                }
            }
        } else {
            // selectedRow is 1-based.
            shownTeam = menuItems[selectedRow - 1];
            if (key == -2) {
                setMenuItems(2, getStrings(1, 44, 53), getString(1, 24), compactValues(slotTeams));
                popMenuState();
            } else if (key >= 0 && menuItem >= 0) {
                slotTeams[menuItem] = menuItems[selectedRow - 1];

                // The first slot filled becomes the player's slot.
                if (playerSlot == -1) {
                    playerSlot = menuItem;
                }
                teamTaken[slotTeams[menuItem]] = 1;
                setMenuItems(2, getStrings(1, 44, 53), getString(1, 24), compactValues(slotTeams));

                popMenuState();
                refreshList();

                shownTeam = menuItem;
                if ((freeSlot = findFreeIndex(slotTeams)) == -1) {
                    menuItem = slotTeams[playerSlot];
                    shownTeam = menuItem;
                    redraw = true;
                } else {
                    refreshMarker = 1;
                    refreshDetails = 1;
                }
                setAni(menuItem, 0);
            }
        }

        // The value is 0 only while a player slot exists and some slot is still free.
        int incomplete = playerSlot != -1 && freeSlot != -1 ? 0 : 1;
        if (redraw) {
            drawTitledScreen(screenTitle, 1, freeSlot == -1 ? 72 : 2);
        }

        if (menuEntries.length == 10) {
            drawSlotList(71, 32, -1, -1, 8);
        } else {
            drawSlotList(71, 32, menuItem, shownTeam, 8);
        }


        drawSlotDetails(portrait, shownTeam, getString(0, incomplete != 0 ? 11 : 10), 1, 34, false, false, refreshDetails != 0 || redraw);


        if (refreshDetails != 0 || redraw) {
            drawStatsPanel(0, 80, baseStats[shownTeam], null, true);
        }

        if (refreshMarker != 0 || redraw) {
            drawMarker(11, shownTeam, -1, incomplete != 0 ? 1738215 : 12058624);
        }
        redraw = false;
    }

    private static boolean checkLastId(int matchGroup) {
        for (int i = 0; i < bracket[matchGroup].length; i++) {
            if (bracket[matchGroup][i] != 0) {
                return true;
            }
        }
        return false;
    }

    private static int getCuperRulesStrlen(int matchGroup, boolean defChoice) {
        int count = 0;
        // Team 10, the career player's team (see handleMenu), has a fixed weight of 100.
        if (matchGroup == 10) {
            return 100;
        }

        for (int i = 0; i < 5; i++) {
            count = count + baseStats[matchGroup][i];
            count = count + bonusStats[matchGroup][i];
        }

        if (defChoice) {
            // Integer scaling: a sum of 150 becomes 99.
            count = (count*66)/100;
        }

        return count;
    }

    /** Decides the other pairings of a round at random, weighted by team strength. */
    private static void resetCuperCupData(int matchGroup) {
        for (int i = 0; i < bracket[matchGroup].length; i = i + 2) {
            int a = findSlot(matchGroup, i);
            int b = findSlot(matchGroup, i + 1);


            if (isLargeField()) {
                // In the large field each position stands for two adjacent slots, and their
                // weights are added.
                a = a * 2;
                b = b * 2;
            }

            int strlenA = getCuperRulesStrlen(slotTeams[a], slotAttrs[a][0] != -1);
            int strlenB = getCuperRulesStrlen(slotTeams[b], slotAttrs[b][0] != -1);

            if (isLargeField()) {
                strlenA = strlenA + getCuperRulesStrlen(slotTeams[a + 1], slotAttrs[a + 1][0] != -1);
                strlenB = strlenB + getCuperRulesStrlen(slotTeams[b + 1], slotAttrs[b + 1][0] != -1);

            }

            // The first entrant of a pair wins with chance of about strlenA / (strlenA + strlenB).
            // With weights 100 and 50 that is roughly two in three. The winner's position gets 2
            // and the loser keeps 0.
            if (randomBetween(0, strlenA + strlenB) < strlenA) {
                bracket[matchGroup][i] = 2;
            } else {
                bracket[matchGroup][i + 1] = 2;
            }
        }
    }

    private static int sibling(int j) {
        return (j&1) == 0 ? j + 1 : j - 1;
    }

    /** Follows the winners back down to the first round to find the slot behind a bracket position. */
    private static int findSlot(int matchGroup, int index) {
        // The bracket's rows are chained: position i of row m is fed by positions 2i and 2i+1 of
        // row m-1. Recursion stops at the base row of the current group, where the index is a slot
        // (a pair of slots in the large field).
        if (matchGroup == baseDepth()) {
            return index;
        } else {
            int _index = index << 1;

            // The higher score wins. On a tie the even position is kept.
            if (bracket[matchGroup - 1][_index] < bracket[matchGroup - 1][_index + 1]) {
                _index++;
            }

            return findSlot(matchGroup - 1, _index);
        }
    }

    private static int rowOffset(int matchGroup) {
        // The player's position in a round is found by dropping one bit per round played since the
        // base row, plus one more bit in the large field. Slot 5 in round 2 with base 0 gives
        // position 1.
        return playerSlot >> (matchGroup - baseDepth() + (isLargeField() ? 1:0));
    }

    private static int slotCount(int matchGroup) {
        // Called with partialCount(): 3 rounds gives 8 slots, and 2 rounds in the large field also
        // gives 8.
        return 1 << (matchGroup + (isLargeField() ? 1:0));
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

    private static int currentSlot() {
        return baseDepth() + (matchIndex % bracketDepth);
    }

    private static int baseDepth() {
        return 3 - partialCount();
    }

    private static int partialCount() {
        // Matches are split into groups of bracketDepth rounds, and a trailing group holds the
        // remainder. With matchCount 5 and depth 3, matches 0-2 have 3 rounds (base row 0, 8
        // slots) and matches 3-4 have 2 (base row 1, 4 slots).
        if (matchIndex / bracketDepth < matchCount / bracketDepth) {
            return bracketDepth;
        } else {
            return matchCount % bracketDepth;
        }
    }

    private static void readPlayerState(int[] out, int index) {
        out[0] = slotTeams[index];
        out[1] = slotAttrs[index][0];
        out[2] = slotAttrs[index][1];
    }

    private static void writePlayerState(int[] in, int index) {
        // The values are narrowed to byte, so they must fit in -128..127.
        slotTeams[index] = (byte) in[0];
        slotAttrs[index][0] = (byte) in[1];
        slotAttrs[index][1] = (byte) in[2];
    }

    private static void advanceRound() {
        matchIndex++;
        int current = currentSlot();
        int base = baseDepth();

        // A new group starts only when current falls back to base. The player's team is then moved
        // into a fresh, smaller bracket.
        if (matchIndex < matchCount && current == base) {
            // The player's entries must be copied out before resetSlots() wipes slotTeams and
            // slotAttrs.
            readPlayerState(savedSlot, playerSlot);
            if (isLargeField()) readPlayerState(savedPartnerSlot, sibling(playerSlot));

            resetSlots();

            // In the large field the partner sits at the sibling slot of whatever slot is drawn
            // here.
            playerSlot = randomBetween(0, slotCount(partialCount()) - 1);
            writePlayerState(savedSlot, playerSlot);
            if (isLargeField()) writePlayerState(savedPartnerSlot, sibling(playerSlot));

            roundCount++;
            initList(slotCount(partialCount()), -1, -1);

            if (careerMode) {
                updateCareer();
            }
        }
    }

    private static void resetSlots() {
        bracket = new byte[3][];
        bracket[0] = new byte[8];
        bracket[1] = new byte[4];
        bracket[2] = new byte[2];

        for (int i = 0; i < slotTeams.length; i++) {
            slotTeams[i] = -1;
            slotAttrs[i][0] = -1;
            slotAttrs[i][1] = -1;
        }
    }

    private static void startBracket(int count) {
        matchCount = count;
        matchIndex = 0;
        roundCount = 0;
        playerSlot = -1;
        // Each large-field entrant is a pair of slots, so there is one round fewer per group.
        bracketDepth = isLargeField() ? 2 : 3;

        for (int i = 0; i < teamTaken.length; i++) {
            teamTaken[i] = 0;
        }
        resetSlots();
    }

    public static boolean isLargeField() {
        if (courtData[0] == 1) {
            return true;
        } else {
            return false;
        }
    }

    public static void recordScore(int myScore, int serveScore) {
        int matchNo;
        if (!checkLastId(matchNo = currentSlot())) {
            // The other pairs are decided at random only the first time the round is scored. The
            // player's pair is written after that, so its real scores replace the random mark of 2
            // put there.
            resetCuperCupData(matchNo);
        }

        int index = rowOffset(matchNo);
        bracket[matchNo][index] = (byte) myScore;
        bracket[matchNo][sibling(index)] = (byte)serveScore;

        if (myScore > serveScore) {
            lastResult = 1;
            advanceRound();
        } else {
            lastResult = -1;
        }

        if (careerMode) {
            // Compound assignment narrows to byte, so totals past 127 wrap around.
            codeBytes[2] += myScore;
            codeBytes[3] += serveScore;
            codeBytes[4] += Match.stats[2][0] + Match.stats[6][0];
            codeBytes[5] += Match.stats[9][0];
            totalScore += Match.score;
            syncRecordStore(true, 2);
            syncRecordStore(true, 3);

            saveRecord(4);
        } else {
            syncRecordStore(true, 5);
            saveRecord(6);
        }
    }

    private static void drawBracketScreen() {
        boolean finished = false;
        boolean won = false;
        boolean large = isLargeField();
        int base = baseDepth();
        int current = currentSlot();
        int softKeyLeft = -1;
        int softKeyRight = -1;
        int state = -1;
        if (!confirmed) {
            if (lastResult == 0) {
                softKeyRight = 2;
            } else if (matchIndex < matchCount) {
                if (lastResult > 0) {
                    won = true;
                    if (current == 3) {
                        state = 112;
                    }
                    softKeyRight = 2;
                } else if (careerMode) {
                    state = 111;
                    softKeyLeft = -1;
                    softKeyRight = 2;
                } else {
                    state = 109;
                    softKeyLeft = 5;
                    softKeyRight = 4;
                }
            } else {
                softKeyRight = 2;
                state = 110;
                finished = true;
                won = true;
                // When every match is played, matchIndex equals matchCount and partialCount() can
                // drop to 0, which would push baseDepth() to 3, past the last bracket row.
                // Stepping matchIndex back for one call keeps base on the final group's rows.
                matchIndex--;
                base = baseDepth();
                matchIndex++;
            }
        }

        drawTitledScreen(getString(1, 28), softKeyLeft, softKeyRight);

        // In the large field bracketDepth is 2, so base is never below 1 and at most 8 rows are
        // listed. With base 1 and a normal field there are 4 rows, height 50 and top 33.
        int count = 1 << (3 - base + (large ? 1:0));
        int height = count * 12 + 2;
        int top = 58 - height/2;
        drawSlotList(8, top, -1, -1, count);

        markerPos[1] = 0;
        markerPos[0] = 0;
        int dx = 7;
        if (large) {
            dx = 14;
        }

        // The panel column narrows as more rounds are shown: base 0 gives 7, base 1 gives 10, base
        // 2 gives 15. The vertical inset doubles in the large field, where each entrant spans two
        // rows.
        drawPanel(63, top + dx, 31/(4 - base), height - (dx << 1), bracket, base, 5723991, 16776960);

        int gl;
        if ((gl = matchCount % bracketDepth) == 0) gl = bracketDepth;

        // The logo shows only once the remaining matches fit inside the last group. With
        // matchCount 6 and depth 3, gl is 3.
        if (matchCount - matchIndex <= gl) {
            Sprite logo = logos[tournamentInfo[tournamentIndex][5]];
            logo.draw(g, 0, 0, 94 + logo.getWidth(0)/2, 44 + logo.getHeight(0));
        }

        if (markerPos[0] != 0 && won) {
            drawCursor(markerPos[0], markerPos[1]);
        }

        int remaining;
        if ((remaining = matchCount - matchIndex) > 0) {
            String str;
            if (remaining <= 3) {
                str = getString(1, 108 - (remaining - 1));
            } else {
                str = new StringBuffer().append(formatRank(matchIndex + 1)).append(getString(1, 173)).toString();
            }
            littleFont2.setText(str);

            fillRect(5723991, 128 - (Sprite.textWidth + 4 + 1), 12, Sprite.textWidth + 4, Sprite.textHeight + 4);

            littleFont2.setStyle(0);
            littleFont2.drawText(g, str, 126, 14, 24);

        }

        if (!confirmed && lastResult != 0) {
            if (state != -1) {
                String str = getString(1, state);
                smallFont.setText(str);

                int strX = (128 - (Sprite.textWidth + 16))/2;
                int strY = (116 - (Sprite.textHeight + 16))/2;
                g.setColor(1738215);

                g.drawRect(strX, strY, Sprite.textWidth + 16, Sprite.textHeight + 16);

                fillRect(5723991, strX + 1, strY + 1,
                        Sprite.textWidth + 15, Sprite.textHeight + 15);
                smallFont.setStyle(1);

                smallFont.drawTextOutlined(g, str, 64, strY +10, 17);
            }
        }

        if (softKeyLeft >= 0 && (keyState & 0x8000) != 0 && !confirmed) {
            if (!finished && (finished || !won) && !careerMode) {
                resetBracket();
                showMainMenu(true);
            }
        } else if ((keyState & 0x14020) != 0) {
            if (finished) {
                if (careerMode) {
                    reduceHealth(totalScore);
                    int r2 = tournamentIndex > 3 ? 0 : 1;
                    codeBytes[r2]++;

                    syncRecordStore(true, 2);
                    saveCareer(false);
                } else {
                    showMainMenu(true);

                    saveRecord(5);

                }
            } else if (!confirmed) {

                // After a loss, only the player's pair is zeroed. The random results of the other
                // pairs stay, so checkLastId() stays true and resetCuperCupData() does not redraw
                // them on the replay.
                if (checkLastId(current)) {
                    int index = rowOffset(current);
                    bracket[current][index] = 0;
                    bracket[current][sibling(index)] = 0;

                    if (!won && careerMode) {
                        saveCareer(false);
                    }
                }
                confirmed = true;
                waitTicks = 0;
            }
        }

        if (startPending) {
            if (!finished) {
                int enemy = 0;
                // In the group's first round the opponent is the neighbouring slot. Later rounds
                // follow the winners behind the neighbouring bracket position.
                if (current == base) {
                    enemy = sibling(playerSlot);
                } else {
                    enemy = findSlot(current, sibling(rowOffset(current)));
                }

                playerTeam = slotTeams[playerSlot];
                if (large) {
                    if (current == base) {
                        // In the large field a group of four slots holds two teams of two, so the
                        // opponent pair is the other half of the group. Slot 5 is in group 1, and
                        // 5 % 4 < 2, so the opponent pair starts at slot 6.
                        int group = enemy/4;
                        if (enemy%4 < 2) {
                            enemy = group*4 + 2;
                        } else {
                            enemy = group*4;
                        }
                    } else {
                        // In later rounds findSlot() returns a pair index, and shifting it gives
                        // the pair's first slot.
                        enemy = enemy << 1;
                    }

                    int sibling = sibling(enemy);
                    int serve = sibling(playerSlot);
                    partnerTeam = slotTeams[serve];
                    partnerAttr0 = slotAttrs[serve][0];
                    partnerAttr1 = slotAttrs[serve][1];
                    opponentPartnerTeam = slotTeams[sibling];
                    opponentPartnerAttr0 = slotAttrs[sibling][0];
                    opponentPartnerAttr1 = slotAttrs[sibling][1];
                }

                opponentTeam = slotTeams[enemy];
                opponentAttr0 = slotAttrs[enemy][0];
                opponentAttr1 = slotAttrs[enemy][1];
                startGameplay();
            }

            confirmed = false;
            startPending = false;
        }
    }

    /** Moves the name-entry cursor with wrap-around and returns the character under it. */
    private static int the_shortest_way_for_people(int keyLeftRight) {

        // The key codes are the same values as the masks tested in drawNameEntry(). Moving past
        // either edge wraps to the other. Every row is taken to be as long as row 0.
        switch (keyLeftRight) {
            case 1028:
                if (cursorRow <= 0) {
                    cursorRow = bornX.length - 1;
                } else {
                    cursorRow--;
                }
                break;
            case 2304:
                if (cursorRow >= bornX.length - 1) {
                    cursorRow = 0;
                } else {
                    cursorRow++;
                }
                break;
            case 4112:
                if (cursorCol <= 0) {
                    cursorCol = bornX[0].length - 1;
                } else {
                    cursorCol--;
                }
                break;
            case 8256:
                if (cursorCol >= bornX[0].length - 1) {
                    cursorCol = 0;
                } else {
                    cursorCol++;
                }
                break;
            default:
                break;
        }

        // Any other code, including -1, leaves the cursor where it is.
        return bornX[cursorRow][cursorCol];
    }

    private static void drawBorder(int color, int left, int top, int width, int height) {
        g.setColor(color);
        // The four sides stop one pixel short of each corner, so the corners stay open.
        g.drawLine(left, top + 1, left, top + 1 + height - 2);
        g.drawLine(left + 1, top + height, left + 1 + width - 2, top + height);
        g.drawLine(left + width, top + 1, left + width, top + 1 + height - 2);
        g.drawLine(left + 1, top, left + 1 + width - 2, top);
    }

    private static void resetCursor() {
        cursorRow = 0;
        cursorCol = 0;
        automaticDirectionKey = 20;
    }

    private static void drawNameEntry() {
        // A name needs 3 to 6 characters. The confirm key is hidden until there are 3.
        drawTitledScreen(getString(1, 152), 1, defaultName.length() < 3 ? -1 : 0);

        String title = getString(1, 152);
        int titleW = smallFont.measureWidth(title) + 4;
        title(title, 128 - titleW >> 1, 14, titleW, 11, 1738215, smallFont, 0, 3);

        fillRect(defaultName.length() >= 6 ? 16773120 : 1738215, 32, 30, 64, 11);
        title(defaultName, 33, 31, 62, 9, 5723991, helpMenu, 0, 6);
        int stepX = helpMenu.getWidth(0);
        int stepY = helpMenu.getHeight(0) + 4;
        fillRect(1738215, 11, 46, 105, 55);
        fillRect(5723991, 12, 47, 103, 53);
        for (int i = 0; i < bornX.length; i++) {
            for (int j = 0; j < bornX[i].length; j++) {
                helpMenu.drawText(g, String.valueOf((char) bornX[i][j]), 15 + j * stepX, 50 + i * stepY, 20);
            }
        }

        if (defaultName.length() < 6) {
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
            int ch = the_shortest_way_for_people(keyCode);
            while (ch == 32) {
                ch = the_shortest_way_for_people(keyCode);
            }

        } else {
            // At 6 characters the grid cursor is neither drawn nor moved.
            drawHint(20, 0, true);
        }

        if ((keyState & 0x8000) != 0) {
            enterOptions();
            return;

        } else if ((keyState & 0x10000) != 0 && defaultName.length() >= 3) {
            enterSaveScreen();
            return;
        } else if ((keyState & 0x20) != 0) {
            char ch;

            // The 'b' cell deletes the last character and is never added to the name.
            if ((ch = (char)bornX[cursorRow][cursorCol]) == 'b'
                    && defaultName.length() > 0) {

                defaultName = defaultName.substring(0, defaultName.length() - 1);
                return;
            }

            if (defaultName.length() < 6 && ch != 'b') {
                defaultName = new StringBuffer().append(defaultName).append(ch).toString();
            }
        }

    }

    private static void handleMenu(int areaIndex) {
        boolean hasRecord = hasRecord(areaIndex);

        // With two entries, both directions just toggle between them.
        if ((keyState & 0x404) != 0) {
            if (menuItem == 0) {
                menuItem = 1;
            } else {
                menuItem = 0;
            }
        } else if ((keyState & 0x900) != 0) {
            if (menuItem == 1) {
                menuItem = 0;
            } else {
                menuItem = 1;
            }
        }
        else if ((keyState & 0x8000) != 0) {

            showMainMenu(true);
            resetState();
            resetBracket();

            return;
        }
        else if ((keyState & 0x14020) != 0) {
            // Choosing entry 0 saves the area's record along with its related ones: 3 and 4 for
            // career, 6 otherwise.
            if (menuItem == 0) {
                saveRecord(areaIndex);
                if (areaIndex == 2) {
                    saveRecord(3);
                    saveRecord(4);
                } else {
                    saveRecord(6);
                }
            }

            if (areaIndex == 2) {

                careerMode = true;
                playerTeam = 10;

                if (menuItem == 0) {


                    resetCursor();
                } else {
                    // Continuing does nothing when no record exists, and the confirm key is hidden
                    // then.
                    if (hasRecord) {
                        if (hasRecord(3)) {

                            syncRecordStore(false, 3);
                            beginSelection(false);
                        } else {

                            enterLoadScreen();
                        }
                    }
                }
            } else if (areaIndex == 5) {
                if (menuItem == 0) {

                    showSelector();
                } else {
                    if (hasRecord) {
                        enterStateC(false);
                    }
                }
            }
            return;
        }

        drawTitledScreen(getString(1, 156), 1, hasRecord || menuItem == 0 ? 2 : -1);
        for (int i = 0; i < 2; i++) {

            fillRect(10003877, 21, 11 + i * 16, 85, 13);
            g.setColor(menuItem == i ? 1738215 : 5723991);
            g.fillRect(22, 12 + i * 16, 83, 11);

            String str = null;
            switch (i) {
                case 0:
                    str = getString(1, 155);
                    break;
                case 1:
                    str = getString(1, 156);
                    break;
                default:
                    break;
            }
            littleFont2.setStyle(0);

            littleFont2.drawText(g, str, 64, 17 + i * 16, 3);

        }

        fillRect(5723991, 4, 43, 120, 60);

        String str2 = areaIndex == 2 ? getString(1, 157) : getString(1, 158);
        String str3 = getString(1, 30);
        if (menuItem == 0) {
            littleFont2.drawTextWrapped(g, str2, 8, 47, 20, 112);
            return;
        }
        if (hasRecord) {

            if (areaIndex == 2) {

                drawPortrait(portrait, 9, 47);

                littleFont2.setStyle(1);
                littleFont2.drawText(g, defaultName, 41, 49, 20);
                littleFont2.setStyle(0);

                g.setColor(10003877);
                g.drawLine(41, 58, 107, 58);

                String str4 = getString(1, 31);
                littleFont2.drawText(g, new StringBuffer().append(str4).append(" ").append(valueToLevel(gameLevel)).toString(), 41, 61, 20);

                g.drawLine(41, 70, 107, 70);

                // The value of type is shown counting from 1.
                String str5 = new StringBuffer().append(getString(1, 32)).append(" ").append(type + 1).toString();
                littleFont2.drawText(g, str5, 41, 73, 20);

            } else if (areaIndex == 5) {
                // This relies on playerSlot having been set whenever a record exists.
                int group = slotTeams[playerSlot];
                teamIcons.draw(g, 0 + group, 0, 17, 66);

                g.setColor(10003877);
                g.drawLine(29, 58, 107, 58);

                smallFont.setStyle(1);

                smallFont.drawText(g, teamNames[group], 30, 50, 20);
                smallFont.setStyle(0);

                String str7;
                int rounds = matchCount - matchIndex;
                if (rounds == 0) {
                    str7 = getString(1, 176);
                } else if (rounds <= 3) {
                    str7 = getString(1, 108 - (rounds - 1));
                } else {
                    str7 = new StringBuffer().append(formatRank(matchIndex + 1)).append(getString(1, 173)).toString();
                }
                smallFont.drawTextWrapped(g, str7, 30, 63, 20, 95);
            }
        } else {
            littleFont2.drawTextWrapped(g, str3, 8, 47, 20, 110);
        }
    }

    private static void drawLabelValue(String param, String value, int left, int top) {

        littleFont2.setStyle(0);
        littleFont2.drawText(g, param, left, top, 6);

        littleFont2.setStyle(1);
        int paramW = smallFont.measureWidth(param);
        littleFont2.drawText(g, value, left + paramW + 4, top, 6);

    }
}
