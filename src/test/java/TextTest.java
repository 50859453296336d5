/*
 * Tests GameScreen's text drawing with the game's own font, loaded once before all tests as the
 * strip, its hue-turned copy from GameRenderer.loadImage, and the metrics from font.dat. Each
 * drawing goes into a fresh 100 by 60 mutable image, which starts white, through a clip 80 wide
 * from x 10. Pixels are then checked against the font's orange, the alternate colour and the
 * untouched white. The tests cover reading metrics, measuring, wrapping and counting lines, the
 * {^} and {n} marks, the anchors, and lines skipped outside the clip.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

// the text part of GameScreen, with the game's font: a box a glyph, 7 wide
// and 10 high with its ascent, spacing 1, lines of 12
public class TextTest {
	private static final int ORANGE = 0xf07828, WHITE = 0xffffff;
	private static int alternate;
	private static Graphics graphics;

	@BeforeClass
	public static void loadFont() throws IOException {
		// the emulator's device, for images
		Headless.main(new String[0]);
		GameScreen.images[0] = Image.createImage(TextTest.class.getResourceAsStream("/font.png"));
		DataInputStream png = new DataInputStream(TextTest.class.getResourceAsStream("/font.png"));
		int length = png.available();
		// loadImage works on the bytes in pngBuffer, so the whole PNG is copied there first.
		png.readFully(GameScreen.pngBuffer, 0, length);
		GameScreen.images[1] = GameRenderer.loadImage(length, 0);
		// The alternate colour is read where the strip is orange, for the later tests to compare
		// against.
		alternate = pixel(GameScreen.images[1], 9, 4);
		assertTrue(GameScreen.loadFont(TextTest.class.getResourceAsStream("/font.dat"),
				0x1010000));
	}

	private static int pixel(final Image image, final int x, final int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	private static Image draw(final String text, final int anchor, final int x, final int y,
			final int clipY, final int clipH) {
		Image image = Image.createImage(100, 60);
		// Kept so a test can read the clip the drawing left behind.
		graphics = image.getGraphics();
		GameScreen.setGraphics(graphics);
		GameScreen.setAnchor(anchor);
		GameScreen.pushClip(10, clipY, 80, clipH);
		GameScreen.drawText(new StringBuffer(text), x, y);
		GameScreen.popClip();
		return image;
	}

	@Test
	public void metricsAreReadFromAStreamWithTheMagicAndTheFontKey() {
		// font 1: 'A' at x 0x108 in the strip, 5 wide, 6 high, ascent 4,
		// spacing 2; U+0141 on a second page, ascent 6
		byte[] data = { (byte) 0xab, 0, 0, 2, 2, 14, 0, 0, 'A', 1, 8, 5, 6, 4, 2, 1, 0x41, 0, 0,
				3, 6, 6, 1 };
		int key = 1 | 255 << 16 | 1 << 24;
		// Whatever the key, loadFont reads two of the four bytes here: the wide key gives true and
		// key 1 gives false.
		ByteArrayInputStream wrong = new ByteArrayInputStream(new byte[] { 0x12, 0, 0, 2 });
		assertTrue(GameScreen.loadFont(wrong, key));
		assertEquals(2, wrong.available());
		assertFalse(GameScreen.loadFont(wrong, 1));
		assertEquals(2, wrong.available());

		assertTrue(GameScreen.loadFont(new ByteArrayInputStream(data), key));
		GameScreen.selectFont(1);
		try {
			assertEquals(14, GameScreen.getLineHeight());
			// The baseline is the larger ascent, 6 of the second glyph.
			assertEquals(6, GameScreen.getFontBaseline());
			// Spacing falls only between glyphs, as "AB" measures 7 + 1 + 7 below.
			assertEquals(5 + 2 + 3, GameScreen.measureLine(new StringBuffer("A\u0141")));
			// 'A' is the strip's box at 0x108, clipped to 5 by 6 about its ascent
			Image image = draw("A", 0, 10, 20, 0, 60);
			// The checks bound the box: orange inside at columns 10 to 14, white just right of it,
			// above it and below it.
			assertEquals(ORANGE, pixel(image, 14, 18));
			assertEquals(ORANGE, pixel(image, 10, 22));
			assertEquals(WHITE, pixel(image, 15, 20));
			assertEquals(WHITE, pixel(image, 10, 17));
			assertEquals(WHITE, pixel(image, 10, 24));
		} finally {
			GameScreen.selectFont(0);
		}
	}

	@Test
	public void wrapMeasureAndCountFollowTheGlyphsAndMarks() {
		StringBuffer text = new StringBuffer("AAAA AAAA AAAA AAAA AAAA");
		GameScreen.wrapText(text, 150);
		assertEquals("AAAA AAAA AAAA\nAAAA AAAA", text.toString());
		text = new StringBuffer("AAAAAAAAAAAAAAAAAAAA");
		GameScreen.wrapText(text, 150);
		// Eighteen glyphs take 18 * 7 + 17 = 143 pixels; a nineteenth would make 151, over 150.
		assertEquals("AAAAAAAAAAAAAAAAAA\nAA", text.toString());

		// Only the first line is measured: "AAAA" would be 31.
		assertEquals(7 + 1 + 7, GameScreen.measureLine(new StringBuffer("AB\nAAAA")));
		// The gap counts like a glyph's width, with spacing 1 after the first A.
		assertEquals(7 + 1 + 20 + 7, GameScreen.measureLine(new StringBuffer("A{20}B")));
		assertEquals(3, GameScreen.countLines(new StringBuffer("A\n\nB")));
		assertEquals(1, GameScreen.countLines(new StringBuffer()));
	}

	@Test
	public void drawsFromThePointWithTheAlternateImageAndOffsets() {
		// The second A starts at 10 + 7 + 1 = 18 in the alternate colour; the third at 18 + 8 + 10
		// = 36 in orange again.
		Image image = draw("A{^}A{^}{10}A", 0, 10, 20, 0, 60);
		assertEquals(ORANGE, pixel(image, 10, 21));
		assertEquals(ORANGE, pixel(image, 15, 28));
		assertEquals(WHITE, pixel(image, 10, 30));
		assertEquals(alternate, pixel(image, 18, 24));
		assertEquals(WHITE, pixel(image, 35, 24));
		assertEquals(ORANGE, pixel(image, 36, 24));
	}

	@Test
	public void centresEachLineInTheClipOrAroundThePoint() {
		// in the clip: lines 15 and 7 wide, 2 lines of 12
		Image image = draw("AB\nA", 3, 0, 0, 0, 60);
		// The clip's middle is 50; "AB" is 15 wide and starts at 50 - 7 = 43, while "A" starts at
		// 50 - 3 = 47.
		assertEquals(ORANGE, pixel(image, 43, 14));
		assertEquals(WHITE, pixel(image, 42, 14));
		assertEquals(ORANGE, pixel(image, 47, 26));
		assertEquals(WHITE, pixel(image, 46, 26));

		image = draw("A", 4, 40, 20, 0, 60);
		// Around the point: 40 - 7 / 2 = 37.
		assertEquals(ORANGE, pixel(image, 37, 10));
		assertEquals(WHITE, pixel(image, 36, 10));
		assertEquals(WHITE, pixel(image, 37, 8));
	}

	@Test
	public void skipsLinesAboveAndBelowTheClip() {
		// the first line is above, its mark still counts; the last is below
		Image image = draw("{^}A\nAAA\nA\nA", 1, 0, 10, 25, 20);
		assertEquals(alternate, pixel(image, 39, 27));
		assertEquals(WHITE, pixel(image, 38, 27));
		assertEquals(alternate, pixel(image, 47, 36));
		// the last glyph drawn is the third line's
		assertEquals(34, graphics.getClipY());
		assertEquals(10, graphics.getClipHeight());
	}
}
