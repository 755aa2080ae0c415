/*
 * Builds a small sprite entry byte by byte, loads it, draws it into a 20 by 12 image and reads
 * single pixels back with getRGB. The entry's frame 0 has the indices 1, 2, 2, 1, which are red
 * and blue in palette 0 and green and white in palette 1; index 0 is 0, so it leaves the image's
 * white showing. The pixel checks follow from that layout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Draws frames and text of a Sprite made here into an image and reads its pixels back.
 */
public class SpriteTest {

	static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00, WHITE = 0xFFFFFFFF;

	Sprite sprite;

	Image image;

	Graphics g;

	/**
	 * Two palettes of three colours; frame 0 is 2 x 2, frames 1 and 2 are the glyphs of 'A' (3 x 5)
	 * and 'B' (2 x 5); animation 0 shows frame 0 for one tick and frame 1 for two.
	 */
	static byte[] entry() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int[] header = { 1, 2, 3, 0, 3, 0, 1, 0 };
		for (int i = 0; i < header.length; i++)
			out.write(header[i]);
		int[] colors = { 0, RED, BLUE, 0, GREEN, WHITE };
		for (int i = 0; i < colors.length; i++)
			for (int b = 0; b < 4; b++)
				out.write(colors[i] >> (8 * b));
		int[] frames = { 2, 2, 3, 5, 2, 5 };
		for (int i = 0; i < frames.length; i += 2)
			out.write(new byte[] { (byte) frames[i], 0, (byte) frames[i + 1], 0, 0, 0, 0, 0 }, 0, 8);
		out.write(new byte[] { 2, 0, 0, 0, 1, 0, 0, 0, 1, 0, 2, 0, 0, 0 }, 0, 14);
		out.write(new byte[] { 1, 2, 2, 1 }, 0, 4);
		// The pixel indices follow frame 0's four: 15 ones fill glyph A (3 × 5) and 10 twos fill
		// glyph B (2 × 5), so A is red and B is blue in palette 0.
		for (int i = 0; i < 15; i++)
			out.write(1);
		for (int i = 0; i < 10; i++)
			out.write(2);
		return out.toByteArray();
	}

	@Before
	public void setUp() throws Exception {
		Handset.start();
		sprite = new Sprite();
		sprite.load(entry(), 0);
		image = Image.createImage(20, 12);
		g = image.getGraphics();
	}

	int pixel(int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	@Test
	public void drawsAFrameInItsPaletteAndMirrored() {
		// Frame 0's top row is indices 1 and 2, so it shows red at (3,4) and blue at (4,4), and
		// (5,4) is outside the frame.
		sprite.drawFrame(g, 0, 3, 4, 0, 0, 0);
		assertEquals(RED, pixel(3, 4));
		assertEquals(BLUE, pixel(4, 4));
		assertEquals(WHITE, pixel(5, 4));
		sprite.setPalette(1);
		// When mirrored, the 2-pixel frame ends at x 10 and covers 8 and 9 with its row reversed:
		// index 2 (white in palette 1) comes first, then index 1 (green).
		sprite.drawFrame(g, 0, 10, 0, 1, 0, 0);
		assertEquals("mirrored, the frame ends at x", WHITE, pixel(8, 0));
		assertEquals(GREEN, pixel(9, 0));
	}

	@Test
	public void wrapsAStringAndPrintsItsLines() {
		sprite.fontMetrics = new byte[] { 'A', 2, 1, 2, 0, 1, 2 };
		sprite.initFont();
		assertEquals(5, sprite.getLineHeight());
		String text = "AB AB";
		assertEquals(15, sprite.stringWidth(text));
		sprite.wrap(text, 7);
		assertEquals(2, Sprite.lineCount);
		sprite.printText(g, text, 0, 0, Graphics.TOP | Graphics.LEFT);
		assertEquals(RED, pixel(0, 5));
		assertEquals(BLUE, pixel(4, 9));
		assertEquals("nothing past the break", WHITE, pixel(7, 0));
		sprite.drawString(g, "B", 19, 11, Graphics.BOTTOM | Graphics.RIGHT);
		// With the bottom-right anchor at (19,11), B covers x 17 to 18 and y 6 to 10, so (16,6) is
		// left of it.
		assertEquals(BLUE, pixel(18, 6));
		assertEquals(WHITE, pixel(16, 6));
	}

	@Test
	public void playsAOneShotAnimationToItsEnd() {
		// Frame 0 is shown for one tick and frame 1 for two, so the third paint reaches the end.
		Animation animation = new Animation(sprite, 0, -1);
		animation.paint(g, 0, 0);
		assertEquals(RED, pixel(0, 0));
		animation.paint(g, 5, 0);
		assertFalse(animation.finished);
		// The second paint is at x 5, and glyph A's bottom row at y 4 spans x 5 to 7.
		assertEquals("step 1 shows frame 1", RED, pixel(7, 4));
		animation.paint(g, 0, 0);
		assertTrue(animation.finished);
		image = Image.createImage(20, 12);
		animation.paint(image.getGraphics(), 0, 0);
		// After the end, painting repeats the last frame instead of starting over.
		assertEquals("the last step stays", RED, pixel(2, 4));
	}
}
