import com.hellomoto.fullscreen.FullCn;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class TennisGame extends FullCn implements Runnable, PlayerListener {
	static int courtXs[];
	static int ballSpeeds[];
	static int scores[];
	static String playerNames[] = null;
	static String hints[] = null;
	static String hintTexts[];
	static String labels[];
	static int angles[];
	static int itemStats[][];
	static int slotTable[];
	static String textTable[] = null;
	static int intTable[];
	public static boolean paused;
	private static byte byteData[][];
	public static int soundId = 0;
	private static int pendingScreen;
	private static ButtonSprite cursor2;
	private static ButtonSprite menuLayer;
	static InputStream resourceStream;
	static String stringTables[][] = new String[5][];
	static Graphics graphics;
	private static Thread gameThread;
	static int repaintCount;
	private static Image backBuffer;
	public static SpriteSheet smallFont;
	public static SpriteSheet smallFont2;
	public static SpriteSheet iconSet;
	public static SpriteSheet cursorIcon;
	private static SpriteSheet cursorLayerA;
	private static SpriteSheet aboutSprite;
	public static SpriteSheet exitSprite;
	static int keyState;
	static int screenState;
	public static long timestamp;
	static int savedIndex;
	static int savedCount;
	static int savedTotal;
	public static boolean adsEnabled = false;
	private static int frameCounter;
	public static int difficulty2;
	private static int idleTicks;
	public static int activeSlots[];
	public static int itemCounts[];
	public static int anchor;
	public static int cursor;
	private static int blockedSlots[];
	public static String statusText;
	private static int hitTimer;
	private static boolean aiEnabled;
	private static ButtonSprite cursorSprite;
	private static ButtonSprite bottomButton;
	private static int animStep;
	public static int countLimit;
	public static int colorIndex;
	public static int count;
	public static int cursorY;
	public static int aces;
	public static int activeSlot;
	public static int playerIds[];
	public static byte courtData[];
	public static byte bitmapRows[][];
	public static int bonusPoints;
	public static int comboCount;
	public static int optionE;
	public static int keyStates[];
	private static int frameDelay = 4;
	public static boolean redraw;
	private static int listIndex = 0;

	/**
	 * Bar centred on the 128-pixel width. percent -1 draws it full; otherwise the fill is
	 * percent*width/100, e.g. 40% of 60 is 24 pixels.
	 */
	private static void drawGauge(int color, int y, int width, int height, int percent) {
		graphics.setColor(0x1A85E7);
		int x = (128 - width) / 2;
		graphics.drawLine(x, y - 2, x + width, y - 2);
		graphics.drawLine(x, y + height + 1, x + width, y + height + 1);
		if (percent == -1) percent = 100; // full if -1
		fillRect(color, x, y, percent * width / 100, height);
		if (screenState != 2 && redraw) {
			smallFont.setMode(0);
			smallFont.drawText(graphics, getString(0, 8), 64, 115, 33);
		}
	}

	public static void drawMenuLabels(int left, int right, boolean iconStyle) {
		if (iconStyle && iconSet != null) iconSet.drawFrame(graphics, 1, 0, 0, 116);
		else if (GameScreen.selectedIndex != -1 && screenState == 11) {
			fillRectRgb(0, 105, 128, 11, 0, 60);
		}
		smallFont2.setMode(0);
		if (left != -1) smallFont2.drawText(graphics, getString(0, left), 1, 115, 36);
		if (right != -1) {
			// A right label equal to "a" is drawn with smallFont instead of smallFont2.
			if (getString(0, right).compareTo("a") == 0) smallFont.drawText(graphics, getString(0, right), 128, 115, 40);
			else smallFont2.drawText(graphics, getString(0, right), 128, 115, 40);
		}
	}

	private static void resetActiveSlots() {
		activeSlots[0] = 0;
		activeSlots[1] = itemCounts[3];
		activeSlots[2] = itemCounts[1];
		activeSlots[3] = itemCounts[2];
		activeSlots[4] = 0;
	}

	/**
	 * Picks two distinct values in 0..9; the loop rerolls until the second differs from the first.
	 */
	private static void pickTwoSlots() {
		countLimit = randomBetween(0, 9);
		do {
			colorIndex = randomBetween(0, 9);
		} while (colorIndex == countLimit);
		resetActiveSlots();
		startGameplay();
	}

	private static void updateMenu() {
		int i;
		if (aiEnabled) {
			if (redraw) {
				graphics.drawImage(backBuffer, 0, 9, 0);
				drawMessageScreen(getString(1, 11), 5, 4, getString(0, 22));
				redraw = false;
			}
			// Prompt is up: one key set returns to the main menu, the other exits the game.
			if ((keyState & 0x8000) != 0) {
				aiEnabled = false;
				redraw = true;
				showMainMenu(false);
				return;
			} else if ((keyState & 0x14020) != 0) {
				GloftTO2007.exitGame();
				return;
			}
		} else {
			i = updateMenuList(true, -1, 2);
			redraw = false;
			if (i >= 0) {
				// Menu row i maps to mode i + 2. With ads enabled, row 6 becomes mode 100 and
				// later rows shift down one, so row 7 gives mode 8.
				difficulty2 = i + 2;
				if (adsEnabled) {
					if (i == 6) difficulty2 = 100;
					if (i > 6) difficulty2--;
				}
				pushMenuState();
				// Mode 11 only raises a prompt over the current menu, so its items are kept.
				if (difficulty2 != 11) {
					clearMenuItems();
				}
				switch (difficulty2) {
				case 2:
				case 6:
					stopSound(6);
					pickTwoSlots();
					break;
				case 3:
					stopSound(6);
					resetSoundState();
					showSelector();
					break;
				case 4:
					stopSound(6);
					resetSoundState();
					enterSettings();
					break;
				case 5:
					stopSound(6);
					resetSoundState();
					enterOptions();
					break;
				case 8:
					showOptions();
					break;
				case 9:
					showHelp();
					break;
				case 7:
					stopSound(6);
					screenState = 29;
					break;
				case 10:
					showCredits();
					break;
				case 11:
					redraw = true;
					aiEnabled = true;
					break;
				case 100:
					paused = true;
					syncRecordStore(true, 12);
					screenState = 38;
					break;
				}
			}
		}
	}

	public static final int SCROLL_LINES = 20;
	static int lineHeight = 10;
	static int closeResources = 2;
	static String labelsI[];
	static int lastLevel;
	static int currentLevel;
	static int cursorX;
	static String version = "1.0.2";

	/**
	 * Vertical gradient over the 116 rows above the soft-key bar. The value passed to setColor is
	 * a plain int under 256, so only the blue channel changes: row 0 is 100 and row 115 is 100 +
	 * 115*150/116 = 248.
	 */
	private static void drawBackground() {
		for (int j = 0; j < 116; j++) {
			graphics.setColor(100 + (j * (250 - 100) / 116));
			graphics.fillRect(0, j, 128, 1);
		}
	}

	private static void updateScroll() {
		if ((keyState & 0x8000) != 0) {
			showMainMenu(false);
			currentLevel = 0;
			labelsI = null;
			resetClip();
			return;
		} else if ((keyState & 0x900) != 0) {
			closeResources++;
			if (closeResources > 8) closeResources = 8;
		} else if ((keyState & 0x404) != 0) {
			closeResources--;
			if (closeResources < 1) closeResources = 1;
		}
		if (currentLevel == 0) {

			if (labelsI == null) {
				String s = stringTables[1][167].toUpperCase();
				int len = s.length();
				int lc = 0;
				for (int i = 0; i < len; i++)
					if (s.charAt(i) == '\n') lc++;
				labelsI = new String[lc + 1];
				for (int i = 0; i < labelsI.length; i++) {
					try {
						int j = s.indexOf("\n");
						labelsI[i] = s.substring(0, j);
						s = s.substring(j + 1);
					} catch (Exception e) {
						labelsI[lc] = s;
					}
					if (i == 2) labelsI[i] = labelsI[i] + ("  " + version).toUpperCase();
				}

			}
			// Starting at -96, the height of the clip window, makes the text scroll in from below
			// the visible area.
			lastLevel = -96;
			currentLevel = 1;
			cursorX = 0;
			// Keeps lines at least 5 pixels apart, whatever height the font has.
			if (lineHeight < smallFont2.height() + 5) lineHeight = smallFont2.height() + 5;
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
			// Draws SCROLL_LINES lines from cursorX on, so labelsI needs at least that many
			// entries.
			for (int i = cursorX; i < cursorX + SCROLL_LINES; i++) {
				smallFont2.drawText(graphics, labelsI[i], 64, 10 + lineHeight * i - lastLevel, 17);
			}
			// closeResources is the scroll speed in pixels per frame, which the keys above keep
			// within 1..8.
			lastLevel += closeResources;
			if (96 + lastLevel > lineHeight * SCROLL_LINES) {
				// Moves the first drawn line once the window passes the drawn block. With
				// lineHeight 10 and lastLevel 200, (96+200)/10 - 20 = 9.
				cursorX = (96 + lastLevel) / lineHeight - SCROLL_LINES;
				if (cursorX >= labelsI.length - SCROLL_LINES) cursorX = labelsI.length - SCROLL_LINES;
				// When the whole text has scrolled past, the scroll restarts from the top. labelsI
				// is kept, so it is not split again.
				if (lastLevel >= lineHeight * labelsI.length) {
					currentLevel = 0;
					cursorX = 0;
					return;
				}
			}
		}
		currentLevel++;
	}

	private static void drawPanel(ButtonSprite panel, int x, int y) {
		fillRect(0xFFFFFF, x, y, 22, 21);
		fillRect(0x747474, x + 1, y + 1, 20, 19);
		graphics.setClip(x + 1, y + 1, 20, 19);
		panel.setPosition(x + 11, y + 22);
		resetClip();
	}

	private static void drawSlotDetails(ButtonSprite panel, int slot, String body, int x, int y, boolean b, boolean showTop, boolean showDetails) {
		int plates_x = x;
		int plates_y = y;
		int subX = 0;
		int subY = 0;
		// b selects the compact layout. showTop then places the 22-pixel panel just right of the
		// 58-pixel box (x+58) or just left of it (x-22).
		if (!b) {
			if (showDetails) {
				drawButton(0x98A5A5, 0x1A85E7, playerNames[slot], x, y, 60, 46, 6, smallFont2, 1, 6, false);
				drawLabel(body, x + 60 - 15, y - 1, 15, 7, 0x1A85E7, smallFont2, 1, 6);
				y += 8;
				x += 30;
				drawLabel("" + ballSpeeds[slot] + " " + getString(0, 27), x, y, 29, 8, 0x575757, smallFont2, 0, 6);
				y += 10;
				drawLabel("" + scores[slot] + " " + getString(0, 28), x, y, 29, 8, 0x575757, smallFont2, 0, 6);
				y += 10;
				x -= 29;
				drawLabel(hints[slot], x, y + 1, 58, 7, 0x575757, smallFont2, 0, 6);
				y += 9;
				fillRect(0x575757, x, y, 58, iconSet.frameWidth(iconSet.frameIndex(7, 0)) + 2);
				cursorIcon.drawFrame(graphics, 11 + courtXs[slot], 0, x + 49, y + 2);
			}
			subX = plates_x + 2;
			subY = plates_y + 7;
		} else {
			subX = x + (showTop ? 58 : -22);
			subY = y;
			if (showDetails) {
				drawButton(0x98A5A5, 0x1A85E7, playerNames[slot], x + 1, y, 58, 24, 8, smallFont2, 1, 6, false);
				drawLabel(body, x + 29 + 12, y, 18, 7, 0x1A85E7, smallFont2, 0, 6);
				y += 9;
				x = x + 4;
				drawLabel("" + ballSpeeds[slot] + " " + getString(0, 27), x - 2, y, 28, 7, 0x575757, smallFont2, 0, 6);
				drawLabel("" + scores[slot] + " " + getString(0, 28), x + 29 - 2, y, 28, 7, 0x575757, smallFont2, 0, 6);
				y += 7;
				cursorIcon.drawFrame(graphics, 11 + courtXs[slot], 0, x + 29 + 12, y + 2);
			}
		}
		if (showDetails) {
			// One icon per angles[slot], each spaced one pixel wider than the icon frame.
			for (int i = 0; i < angles[slot]; i++)
				iconSet.drawFrame(graphics, 7, 0, x + 5 + i * (iconSet.frameWidth(iconSet.frameIndex(7, 0)) + 1), y + 4);
		}
		if (!isLargeBracket() || difficulty2 != 3) {
			drawPanel(panel, subX, subY);
			animateCursor(panel);
		}
	}

	private static void setCursorFrame(int reel, int frame) {
		cursorLayerA.setItem(exitSprite.itemAt(reel), frame, null);
		aboutSprite.setItem(exitSprite.itemAt(reel), frame, null);
	}

	private static void setCursorState(int state) {
		cursorLayerA.setMode(state);
		aboutSprite.setMode(state);
	}

	/**
	 * Returns the entries other than -1 in their original order, e.g. {3, -1, 5} gives {3, 5}.
	 * Returns null when nothing remains, including for an empty array.
	 */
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

	private static void animateCursor(ButtonSprite sprite) {
		if (sprite.animation == null || sprite.finished) {
			sprite.setAnimation(cursorLayerA, 0, 0);
			sprite.timer = randomBetween(12, 36);
			return;
		}
		// A negative interval leaves the sprite as it is.
		if (sprite.interval < 0) return;
		if (--sprite.timer <= 0) {
			int i;
			if ((i = sprite.state) == 0) {
				sprite.setAnimation(cursorLayerA, randomBetween(0, 1) == 0 ? 1 : 2, 0);
				sprite.timer = randomBetween(12, 24);
				return;
			}

			if (sprite.state == 1) {
				i = randomBetween(0, 1) == 0 ? 5 : 11;
			} else i = randomBetween(0, 1) == 0 ? 4 : 10;
			sprite.setAnimation(aboutSprite, i, -1);
			sprite.timer = 0;
		}
	}

	/**
	 * Index of the first -1 entry, or -1 when there is none.
	 */
	private static int findFreeIndex(int values[]) {
		int index = -1;
		for (index = 0; index < values.length && values[index] != -1; index++)
			;
		return index == values.length ? -1 : index;
	}

	static String slotName(int playerId, int type, int name) {
		// Type -1 means the plain player name by id. Otherwise the name is built from the two
		// table parts.
		if (type == -1) return playerNames[playerId];
		return (hintTexts[type] + labels[name]);
	}

	private static void drawReel(int y, int base, int highlight, int borderColor) {
		graphics.setColor(0x575757);
		graphics.fillRect(25, y, 78, 20);
		smallFont2.setMode(1);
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
		cursorIcon.drawFrame(graphics, 32, 0, 1, y + 12);
		cursorIcon.drawFrame(graphics, 33, 0, 127, y + 12);
		y += 10;
		y += 1;
		int offset = 22;
		int borderX = 52;
		for (int i = 0; i < 5; i++) {
			// Shows five cells centred on base, wrapping within 0..9. For example, base 0 shows 8,
			// 9, 0, 1, 2.
			int current = (i + base - 2 + 10) % 10;
			int x = 20 + i * offset;
			cursorIcon.drawFrame(graphics, 0 + current, 0, x, y);
			if ((screenState != 13) || (highlight == -1) || (current != highlight)) continue;
			iconSet.drawFrame(graphics, 4, 0, x, y);
		}

		graphics.setColor(borderColor);
		graphics.drawRect(borderX, y - 11, 24, 19);
		// The double frame sits on the centre cell (i == 2, x = 64) of the five cells.
		graphics.drawRect(borderX + 1, y - 11 + 1, 22, 17);
		smallFont2.setMode(0);
	}

	private static void updateSelection() {
		int val = updateMenuList(false, -1, -1);
		if (val == -2) {
			clearMenuItems();
			showSelector();
			setCursorState(0);
			return;
		}
		if (val >= 0) {
			if (cursor >= 0) {
				if (isLargeBracket() && difficulty2 != 4) {
					if (animStep == -1) animStep = val;
					// The picks gather in keyStates. When the only free entry is the last one, the
					// current pick completes the set and play starts.
					int index = findFreeIndex(keyStates);
					if (index == keyStates.length - 1) {
						countLimit = keyStates[0];
						cursorY = keyStates[1];
						colorIndex = keyStates[2];
						aces = val;
						clearMenuItems();
						startGameplay();
						return;
					} else {
						keyStates[index] = val;
						val = -3;
						// setMenuItems may move the cursor, so it is saved and restored around
						// that call.
						int tmp = cursor;
						setMenuItems(2, getStrings(1, 44, 53), getString(1, 24), keyStates);
						cursor = tmp;
						advanceBlockedCursor();
					}
				} else if (animStep == -1 && ((isLargeBracket() && difficulty2 == 4) || (difficulty2 == 3))) {
					animStep = val;
					val = -3;
					blockedSlots = new int[]{
							animStep
					};
					advanceBlockedCursor();
				} else {
					if (difficulty2 == 4) {
						if (!isLargeBracket()) {
							// Without a large bracket the current choice becomes the player's
							// pick, and cursor -1 leaves the rest to assignSlots.
							animStep = cursor;
							cursor = -1;
						}
						assignSlots(slotCount(partialCount()), animStep, cursor);
						clearMenuItems();
						enterStateC(true);
						return;
					} else {
						countLimit = animStep;
						colorIndex = cursor;
						clearMenuItems();
						startGameplay();
						return;
					}
				}
			}
		}
		if (val == -3) {
			int base;
			if (isLargeBracket() && difficulty2 == 3) {
				int index = findFreeIndex(keyStates);
				if (index != -1) setCursorFrame(cursor, index);
			} else {
				// Frame 0 marks the first pick and frame 1 the second.
				if (animStep == -1) base = 0;
				else base = 1;
				setCursorFrame(cursor, base);
			}
		}
		int reel_color = 0xffffff, n;
		if (redraw || val == -3) drawTitledScreen(statusText, 1, 2);
		if (isLargeBracket() && difficulty2 == 3) {
			int i = 0;
			int item = 0;
			int step = 0;
			// Draws up to four panels. It stops at the first one whose preceding keyStates entry
			// is still -1 (unpicked).
			for (int cursorFrame = 0; cursorFrame < 4; cursorFrame++) {
				i = cursor;
				n = cursorFrame > 1 ? 1 : 0;
				String body = cursorFrame > 0 ? getString(0, 10) : getString(0, 11);
				ButtonSprite spr = cursorSprite;
				switch (cursorFrame) {
				case 1:
					spr = bottomButton;
					break;

				case 2:
					spr = cursor2;
					break;

				case 3:
					spr = menuLayer;
					break;
				}
				if (cursorFrame == 0) {
					if (keyStates[0] != -1) i = keyStates[0];
				} else {
					if (keyStates[cursorFrame - 1] == -1) break;
					else if (keyStates[cursorFrame] != -1) i = keyStates[cursorFrame];
					if (cursorFrame > 1 && (redraw || val == -3)) {
						fillRect(0x1A85E7, 0, 63, 128, 14);
						fillRect(0x575757, 0, 64, 128, 12);
						smallFont.setMode(1);
						smallFont.drawText(graphics, getString(0, 12), 64, 68, 17);
					}
				}
				setCursorState(cursorFrame);
				if (cursorFrame == 1) reel_color = 0xffffff;
				else {
					if (cursorFrame >= 2) reel_color = 0xffd600;
				}
				boolean b = (cursorFrame % 2) == 1;
				// Odd panels go on the right (x 66) and even ones on the left (x 4). Panels 2 and
				// 3 take the lower row (y 81 instead of 35).
				item = 64 + (b ? 2 : -60);
				step = 35 + (n != 0 ? 46 : 0);
				drawSlotDetails(spr, i, body, item, step, true, b, redraw || val == -3);
			}

		} else {
			if (redraw || val == -3) {
				int first = cursor;
				int second = -1;
				if (animStep != -1) {
					first = animStep;
					second = cursor;
				}
				drawStatBars(0, 84, itemStats[first], second != -1 ? itemStats[second] : null, false);
			}
			for (n = 0; n < 2; n++) {
				int index = cursor;
				int step = 2;
				String body = getString(0, 11);
				ButtonSprite spp = cursorSprite;
				if (n == 0) {
					if (animStep != -1) index = animStep;
					setCursorState(0);
				} else {
					if (animStep == -1) break;
					step = 66;
					spp = bottomButton;
					body = getString(0, 10);
					setCursorState(1);
					smallFont.setMode(1);
				}
				if (n == 1) {
					if (difficulty2 != 4) reel_color = 0xffd600;
					else reel_color = 0xffffff;
				}
				drawSlotDetails(spp, index, body, step, 35, false, false, redraw || val == -3);
			}
		}
		// A gold reel colour switches the reel frame from blue to red.
		if (redraw || val == -3) drawReel(11, cursor, animStep, reel_color != 0xffd600 ? 0x1A85E7 : 0xB80000);
		redraw = false;
	}

	private static void advanceBlockedCursor() {
		if (blockedSlots == null) return;
		int j;
		// Steps the cursor forward, wrapping after 9, until it is not one of the blocked values.
		// blockedSlots must leave at least one of 0..9 free, or this never ends.
		do {
			for (j = 0; j < blockedSlots.length && cursor != blockedSlots[j]; j++)
				;
			if (j == blockedSlots.length) break;
			cursor++;
			if (cursor == 10) cursor = 0;
		} while (true);
	}

	/**
	 * Returns an index chosen uniformly among entries with courtData 0, or -1 when all are used.
	 */
	private static int pickUnusedSlot() {
		int count = 0;
		int i;
		for (i = 0; i < 10; i++) {
			if (courtData[i] == 0) count++;
		}
		if (count == 0) return -1;
		int choice = randomBetween(0, count - 1);
		int j = 0;
		for (i = 0; i < 10; i++) {
			if (courtData[i] == 0) {
				if (j == choice) return i;
				j++;
			}
		}
		return -1;
	}

	/**
	 * On the first call only, places the player's pick, plus a partner in a large bracket, at a
	 * random slot. It then fills every empty slot either with an unused entry or with a generated
	 * name.
	 */
	private static void assignSlots(int count, int chosenA, int chosenB) {
		if (activeSlot == -1) {
			activeSlot = randomBetween(0, count - 1);
			if (chosenA == -1) chosenA = randomBetween(0, 9);
			playerIds[activeSlot] = chosenA;
			courtData[chosenA] = 1;
			if (isLargeBracket()) {
				// Rerolls until an entry with courtData 0 is found, so at least one must remain
				// unused.
				if (chosenB == -1) {
					do {
						chosenB = randomBetween(0, 9);
					} while (courtData[chosenB] != 0);
				}
				playerIds[sibling(activeSlot)] = chosenB;
				courtData[chosenB] = 1;
			}
		}
		// optionE must be nonzero.
		int ratio = comboCount / optionE;
		for (int i = 0; i < count; i++) {
			if (playerIds[i] != -1) continue;
			int pick = pickUnusedSlot();
			// A generated name is used when no unused entry is left or when the roll exceeds
			// bonusPoints + 1.
			if (pick == -1 || randomBetween(1, ratio) > bonusPoints + 1) {
				if (pick == -1) pick = randomBetween(0, 9);
				int v1, v2, j;
				do {
					v1 = randomBetween(0, hintTexts.length - 1);
					v2 = randomBetween(0, labels.length - 1);
					for (j = 0; j < bitmapRows.length; j++) {
						if (bitmapRows[j][0] == v1 && bitmapRows[j][1] == v2) break;
					}
				} while (j != bitmapRows.length);
				bitmapRows[i][0] = (byte) v1;
				bitmapRows[i][1] = (byte) v2;
			} else courtData[pick] = 1;
			playerIds[i] = pick;
		}
	}

	private static void drawSlotList(int x, int y, int selectedSlot, int newSlot, int count) {
		int healthAmount, lineSpace;
		if (screenState == 15) {
			healthAmount = 7;
			lineSpace = 8;
		} else {
			healthAmount = 10;
			lineSpace = 12;
		}
		// rest is the gap above each row. The background holds count rows plus one trailing gap:
		// on screen 15 with 8 rows that is 8*8 + 1 = 65 pixels.
		int rest = lineSpace - healthAmount;

		fillRect(0x98A5A5, x, y, 55, count * (healthAmount + rest) + rest);
		String name;
		for (int i = 0; i < count; i++) {
			// In a large bracket, even rows drop one pixel and odd rows rise one, so pairs sit
			// closer together.
			int gap = (isLargeBracket() ? (0 + ((i % 2) == 0 ? 1 : -1)) : 0);
			name = null;
			if (i == selectedSlot) {
				name = playerNames[newSlot];
				graphics.setColor(255, 255, 0);

				if (!isLargeBracket()) graphics.drawRect(x + 2 - 1, y + rest + i * (healthAmount + rest) + gap - 1, 52, healthAmount + 1);
				graphics.setColor(0x1A85E7);
			} else {
				if (playerIds[i] != -1) {
					name = slotName(playerIds[i], bitmapRows[i][0], bitmapRows[i][1]);
					graphics.setColor(0x1A85E7);

				} else graphics.setColor(0x575757);

			}
			graphics.fillRect(x + 2, y + rest + i * (healthAmount + rest) + gap, 51, healthAmount);

			if (i == activeSlot) {
				smallFont2.setMode(1);
				smallFont2.drawText(graphics, getString(0, 11), x + 55 - 2, y + rest + i * (healthAmount + rest) + gap + 1, 8);
				smallFont2.setMode(0);
			}
			if (name != null) {
				smallFont.setMode(0);
				smallFont2.drawText(graphics, name, x + 2 + 2, y + rest + i * (healthAmount + rest) + gap + 1, 0);
			}
		}
		if (isLargeBracket() && selectedSlot >= 0) {
			graphics.setColor(255, 255, 0);
			int n2 = selectedSlot;
			int n3 = 0;
			if (n2 % 2 == 0) n3 = 1;
			else n3 = -1;
			graphics.drawRect(x + 2 - 1, y + selectedSlot * (healthAmount + rest) + n3 + rest, 52, healthAmount - 1);
		}
	}
}
