/*
 * Reads every packed archive through TennisGame's loadResources, readEntry and closeResources, so
 * the open archive is static state that each read depends on. The checks cover entry counts, which
 * entries are empty, and that both load modes give the same bytes. Further tests check string
 * tables, the shapes of tables loaded by the private loadTables (called by reflection), every
 * drill level, the formats of the sound entries and the font glyph widths. Only the MIDlet
 * instance is created, with no device.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reads the archives the build packs from src/main/data, through TennisGame's own readers.
 */
public class ResourcesTest {

	/** Each archive with its entry count and the entries that must be empty. */
	static final Object[][] ARCHIVES = { { "it", 4, "" }, { "d1", 3, "0" }, { "d2", 18, "" },
			{ "s0", 5, "0 1" }, { "s1", 8, "" }, { "s2", 1, "" }, { "s3", 1, "" }, { "s4", 1, "" },
			{ "s6", 23, "" }, { "st", 5, "" }, { "ads", 6, "" },
			{ "m0", 24, "4 5 10 11 12 13 14 15 16 17 18 19 22 23" } };

	@BeforeClass
	public static void startMidlet() {
		GloftTO2007.instance = new GloftTO2007();
	}

	@Test
	public void everyArchiveReadsWholeInBothModes() {
		for (Object[] archive : ARCHIVES) {
			String path = "/" + archive[0];
			TennisGame.loadResources(path, true);
			int count = (Integer) archive[1];
			// entryCount is one more than the number of readable entries, for example 5 for the
			// four entries of /it.
			assertEquals(path, count + 1, TennisGame.entryCount);
			byte[][] entries = new byte[count][];
			for (int i = 0; i < count; i++) {
				entries[i] = TennisGame.readEntry(i, null);
				// Padding with spaces avoids matching inside longer numbers: in m0's list, index 1
				// does not match the 10 to 19 entries, because " 1 " is not in " 4 5 10 … ".
				boolean empty = (" " + archive[2] + " ").contains(" " + i + " ");
				assertEquals(path + "#" + i, empty, entries[i] == null);
			}
			// The second mode must return byte-for-byte the same entries as the first.
			TennisGame.loadResources(path, false);
			for (int i = 0; i < count; i++)
				assertArrayEquals(path + "#" + i, entries[i], TennisGame.readEntry(i, null));
			TennisGame.closeResources();
		}
	}

	static String[] strings(String archive, int id, int text, int offsets) {
		TennisGame.loadResources(archive, true);
		// The text entry and its offsets entry are parsed into stringTables[id], which getString
		// reads.
		TennisGame.loadStrings(id, TennisGame.readEntry(text, null), TennisGame.readEntry(offsets, null));
		TennisGame.closeResources();
		return TennisGame.stringTables[id];
	}

	@Test
	public void stringTablesHoldEveryStringTheCodeReads() throws Exception {
		assertEquals(73, strings("/d2", 0, 2, 3).length);
		assertEquals("SELECT", TennisGame.getString(0, 2));
		assertEquals("Loading", TennisGame.getString(0, 19));
		assertEquals("PLAY", TennisGame.getString(0, 72));
		assertEquals(178, strings("/d2", 1, 0, 1).length);
		assertEquals("Main Menu", TennisGame.getString(1, 1));
		assertEquals("Exit", TennisGame.getString(1, 11));
		assertEquals("Custom Cup", TennisGame.getString(1, 133));
		// String 167 is a multi-line text of at least 20 lines.
		assertTrue(TennisGame.getString(1, 167).split("\n").length >= 20);
		assertEquals(1, strings("/d1", 2, 1, 2).length);
		assertEquals(60, strings("/s6", 3, 1, 2).length);
		assertEquals("LEVEL", TennisGame.getString(3, 13));
		assertEquals("Misses", TennisGame.getString(3, 59));
		assertEquals(29, strings("/ads", 4, 4, 5).length);
		String jad = new String(Files.readAllBytes(Paths.get("src/main/jad/tennis.jad")), "UTF-8");
		// Strings 3 to 15 of the ads table are Catalog-1 to Catalog-13, each of them a key at the
		// start of a line in the JAD.
		for (int i = 0; i < 13; i++) {
			assertEquals("Catalog-" + (i + 1), TennisGame.getString(4, 3 + i));
			assertTrue(jad.contains("\n" + TennisGame.getString(4, 3 + i) + ":"));
		}
	}

	static Object get(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static void call(Class<?> type, String name, Object... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++)
			types[i] = int.class;
		Method method = type.getDeclaredMethod(name, types);
		method.setAccessible(true);
		method.invoke(null, args);
	}

	/**
	 * The row count must match exactly; each row need only be at least minColumns wide.
	 */
	static void shape(Object table, int rows, int minColumns) {
		int[][] matrix = (int[][]) table;
		assertEquals(rows, matrix.length);
		for (int[] row : matrix)
			assertTrue(row.length >= minColumns);
	}

	@Test
	public void packedTablesHaveTheShapesTheirReadersNeed() throws Exception {
		TennisGame.loadResources("/it", true);
		call(TennisGame.class, "loadTables");
		TennisGame.closeResources();
		Class<TennisGame> g = TennisGame.class;
		shape(get(g, "stageTable"), 14, 7);
		for (String name : new String[] { "playerHeights", "playerWeights", "playerCountries", "playerStars" })
			assertEquals(name, 11, ((int[]) get(g, name)).length);
		shape(get(g, "playerSkills"), 11, 5);
		shape(get(g, "cupSkillBonus"), 10, 5);
		shape(get(g, "styleSkillLevels"), 3, 5);
		shape(get(g, "letterGrid"), 4, ((int[][]) get(g, "letterGrid"))[0].length);
		int[][] looks = (int[][]) get(g, "lookSwatches");
		TennisGame.loadResources("/s1", true);
		for (int k = 0; k < 6; k++)
			assertEquals("palettes of /s1#" + k, looks[k].length, TennisGame.readEntry(k, null)[1]);
		TennisGame.closeResources();
		assertEquals(14, ((int[]) get(g, "iconIndex")).length);
		int[][] weeks = (int[][]) get(g, "cellTypes");
		shape(weeks, 52, 3);
		for (int[] week : weeks) {
			int free = 0;
			for (int cell : week)
				free += cell == -1 ? 1 : cell >= 0 && cell <= 13 ? 0 : 99;
			assertTrue(free >= 1 && free < 99);
		}
		for (int[] event : (int[][]) get(g, "stageTable"))
			assertTrue(event[3] >= 3 && event[4] >= 2 && event[5] < 5);
		shape(get(g, "winPoints"), 3, 7);
		shape(get(g, "tournamentRules"), 13, 8);
		assertTrue(((int[]) get(g, "trainingGains")).length >= 5 && ((int[]) get(g, "levelUpPoints")).length >= 5);
		assertNull(TennisGame.packedCodes);
	}

	@Test
	public void everyDrillLevelLoads() throws Exception {
		Class<GameLevelScreen> s = GameLevelScreen.class;
		for (int type = 0; type < 5; type++) {
			for (int level = 0; level < 5; level++) {
				call(s, "loadLevel", type, level);
				String at = "type " + type + " level " + level;
				// Message keys are loaded only for the first level of each drill type.
				assertEquals(at, level == 0, get(s, "messageKeys") != null);
				short[][] boxes = (short[][]) get(s, "targetTable");
				if (boxes != null) {
					int sum = 0;
					for (short[] box : boxes)
						sum += box[0];
					// The first column of the target rows is a share that adds up to exactly 100.
					assertEquals(at, 100, sum);
				}
				if (type == 0)
					assertTrue(at, ((short[][]) get(s, "boardPaths")).length > (Short) get(s, "startShots"));
				if (type == 1)
					assertTrue(at, ((short[][]) get(s, "movingTargetStarts")).length <= 3);
				short[][][] rounds = (short[][][]) get(s, "roundPaths");
				for (int r = 0; type == 3 && r < rounds.length; r++)
					assertTrue(at, rounds[r].length >= ((short[][]) get(s, "roundTable"))[r][1]);
			}
		}
	}

	@Test
	public void soundsAreSilentClipsOfTheirTypes() throws Exception {
		TennisGame.loadResources("/m0", true);
		for (int i = 0; i < 4; i++)
			AudioSystem.getAudioInputStream(new ByteArrayInputStream(TennisGame.readEntry(i, null)));
		for (int i = 6; i < 10; i++)
			MidiSystem.getSequence(new ByteArrayInputStream(TennisGame.readEntry(i, null)));
		// Entry 20 must start with the AMR file header.
		assertEquals("#!AMR\n", new String(TennisGame.readEntry(20, null), 0, 6, "US-ASCII"));
		TennisGame.closeResources();
	}

	@Test
	public void spritesLoadWithFontsThatCoverTheText() {
		TennisGame.loadResources("/d2", true);
		Sprite font = new Sprite();
		font.load(TennisGame.readEntry(9, null), 0);
		font.fontMetrics = TennisGame.readEntry(5, null);
		assertTrue(font.getLineHeight() > 5);
		// Two glyphs are one pixel apart, so "@@" is twice the glyph width plus 1.
		assertEquals(font.frameWidth(0) + 1 + font.frameWidth(0), font.stringWidth("@@"));
		for (int entry : new int[] { 4, 6, 7, 8, 11, 12, 13, 14 })
			new Sprite().load(TennisGame.readEntry(entry, null), 0);
		TennisGame.closeResources();
	}
}
