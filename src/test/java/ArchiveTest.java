/*
 * Writes small archives into the root of the test class path and reads them back through
 * TennisGame. One test streams three entries in order, the other loads a string table from a text
 * entry and an offsets entry. Handset.start runs once before both tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reads archives and string tables through TennisGame, from bytes written here.
 */
public class ArchiveTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Handset.start();
	}

	/** Writes an archive: a u16 count, u32 offsets, then the entries. */
	static void writeArchive(String name, byte[][] entries) throws IOException {
		// Counts one offset more than there are entries, so entry i spans offset i to offset i +
		// 1. For entries of 2, 0 and 3 bytes the offsets are 0, 2, 2 and 5.
		int count = entries.length + 1;
		int size = 2 + 4 * count;
		for (int i = 0; i < entries.length; i++)
			size += entries[i].length;
		byte[] data = new byte[size];
		data[0] = (byte) count;
		data[1] = (byte) (count >> 8);
		int offset = 0;
		// Entry bytes begin after the u16 count and the u32 offsets, and offsets count from there
		// rather than from the file start.
		int pos = 2 + 4 * count;
		for (int i = 0; i < count; i++) {
			for (int b = 0; b < 4; b++)
				data[2 + 4 * i + b] = (byte) (offset >> (8 * b));
			if (i < entries.length) {
				System.arraycopy(entries[i], 0, data, pos, entries[i].length);
				pos += entries[i].length;
				offset += entries[i].length;
			}
		}
		// The class-path root is where the resource name "/t0" is looked up.
		File file = new File(ArchiveTest.class.getResource("/").getPath(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	@Test
	public void readsEntriesOfAStreamedArchive() throws IOException {
		writeArchive("t0", new byte[][] { { 1, 2 }, {}, { 3, 4, 5 } });
		TennisGame.loadResources("/t0", false);
		assertArrayEquals(new byte[] { 1, 2 }, TennisGame.readEntry(0, null));
		assertNull("an empty entry reads as null", TennisGame.readEntry(1, null));
		assertArrayEquals(new byte[] { 3, 4, 5 }, TennisGame.readEntry(2, null));
		// Reading entry 0 again after entry 2 gives null, so the stream does not go back.
		assertNull("a passed entry is gone", TennisGame.readEntry(0, null));
		TennisGame.closeResources();
	}

	@Test
	public void decodesAStringTable() throws IOException {
		byte[] strings = "Play\0Options\0\0".getBytes("ISO-8859-1");
		// Four little-endian u16 values (3, 5, 13, 14) that go with a text of "Play", "Options"
		// and an empty string.
		byte[] offsets = { 3, 0, 5, 0, 13, 0, 14, 0 };
		writeArchive("t1", new byte[][] { strings, offsets });
		TennisGame.loadResources("/t1", true);
		// Closing the resources before the asserts checks that table 2 stays readable afterwards.
		TennisGame.loadStrings(2, TennisGame.readEntry(0, null), TennisGame.readEntry(1, null));
		TennisGame.closeResources();
		assertEquals("Play", TennisGame.getString(2, 0));
		assertEquals("Options", TennisGame.getString(2, 1));
		assertEquals("", TennisGame.getString(2, 2));
		// Covers indices 1 and 2 of table 2.
		assertArrayEquals(new String[] { "Options", "" }, TennisGame.getStrings(2, 1, 2));
	}
}
