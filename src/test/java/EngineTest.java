import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

// GameScreen's PNG builder, palette effects, clock and maths
public class EngineTest {
	/**
	 * Index 0 is black, so a transparent flag shows in index 0's alpha alone.
	 */
	private static final int[] COLOURS = { 0x000000, 0xff0000, 0x00ff00, 0x0000ff };

	@BeforeClass
	public static void device() {
		// the emulator's device, for images
		Headless.main(new String[0]);
	}

	// an .img stream after its size: transparent flag, palette, packed flag, indices
	private static InputStream image(final boolean transparent, final boolean packed,
			final int... indices) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(transparent ? 1 : 0);
		out.write(COLOURS.length);
		for (int colour : COLOURS) {
			out.write(colour >> 16);
			out.write(colour >> 8);
			out.write(colour);
		}
		out.write(packed ? 1 : 0);
		for (int index : indices)
			out.write(index);
		return new ByteArrayInputStream(out.toByteArray());
	}

	// the length of the PNG in pngBuffer, every chunk's CRC checked
	private static int end() {
		byte[] png = GameScreen.pngBuffer;
		// Chunks start after the 8-byte signature. Each is a 4-byte length, a 4-byte type, the
		// data and a 4-byte CRC over type and data, hence length + 4 bytes from pos + 4.
		for (int pos = 8;;) {
			int length = (png[pos] & 255) << 24 | (png[pos + 1] & 255) << 16
					| (png[pos + 2] & 255) << 8 | png[pos + 3] & 255;
			CRC32 crc = new CRC32();
			crc.update(png, pos + 4, length + 4);
			int stored = (png[pos + 8 + length] & 255) << 24 | (png[pos + 9 + length] & 255) << 16
					| (png[pos + 10 + length] & 255) << 8 | png[pos + 11 + length] & 255;
			// CRC32 gives an unsigned value; the cast compares its low 32 bits.
			assertEquals((int) crc.getValue(), stored);
			pos += length + 12;
			// After the step, the chunk's type is length + 8 bytes back; IEND ends the walk.
			if (png[pos - length - 8] == 'I' && png[pos - length - 7] == 'E')
				return pos;
		}
	}

	// the PNG in pngBuffer as javax.imageio decodes it (checking its Adler-32)
	private static BufferedImage decode() throws IOException {
		return ImageIO.read(new ByteArrayInputStream(GameScreen.pngBuffer, 0, end()));
	}

	private static int[] pixels(final BufferedImage png) {
		return png.getRGB(0, 0, png.getWidth(), png.getHeight(), null, 0, png.getWidth());
	}

	// a w by h image of the palette's indices, after a region operation
	private static int[] build(final int w, final int h, final Runnable operation,
			final int... indices) throws IOException {
		InputStream in = image(false, false, indices);
		GameScreen.beginImage(w, h, in, false);
		GameScreen.readRegion(0, 0, w, h, in);
		operation.run();
		GameScreen.finishImage();
		int[] rgb = pixels(decode());
		for (int n = 0; n < rgb.length; ++n)
			for (int k = 0; k < COLOURS.length; ++k)
				if ((rgb[n] & 0xffffff) == COLOURS[k]) {
					// Pixels matching no palette colour stay as ARGB.
					rgb[n] = k;
					break;
				}
		return rgb;
	}

	@Test
	public void buildsAPaletteImageFromPlainAndPackedIndices() throws IOException {
		InputStream in = image(true, false, 0, 1, 2, 3, 2, 1);
		GameScreen.beginImage(3, 2, in, false);
		GameScreen.readRegion(0, 0, 3, 2, in);
		assertNotNull(GameScreen.finishImage());
		// The transparent flag makes index 0 come out fully clear, 0 rather than 0xff000000.
		assertArrayEquals(new int[] { 0, 0xffff0000, 0xff00ff00, 0xff0000ff, 0xff00ff00,
				0xffff0000 }, pixels(decode()));

		// two indices a byte, the low nibble first; an odd width's last in a byte of its own
		in = image(false, true, 0x21, 0x03, 0x10, 0x02);
		GameScreen.beginImage(3, 2, in, false);
		GameScreen.readRegion(0, 0, 3, 2, in);
		GameScreen.finishImage();
		// 0x21 gives 1 then 2, 0x03 gives 3, 0x10 gives 0 then 1, 0x02 gives 2.
		assertArrayEquals(new int[] { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xff000000,
				0xffff0000, 0xff00ff00 }, pixels(decode()));
	}

	@Test
	public void regionsAreMirroredScaledBrightenedAndCleared() throws IOException {
		// The first row's first two pixels, mirrored, end the second row.
		assertArrayEquals(new int[] { 0, 1, 2, 3, 3, 3, 1, 0 }, build(4, 2,
				() -> GameScreen.copyRegion(0, 0, 2, 1, 0, 2, 1, false), 0, 1, 2, 3, 3, 3, 3, 3));
		// two rows from the third on: the first two rows, twice as wide, from the
		// second row on (scroll 1) and wrapping after two
		assertArrayEquals(new int[] { 0, 1, 2, 3, 3, 2, 1, 0, 3, 3, 2, 2, 0, 0, 1, 1 },
				build(4, 4, () -> GameScreen.scaleRegion(0, 0, 2, 2, 0, 2, 4, 2, 1, 2), 0, 1, 2, 3,
						3, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0));
		// The two middle indices each go up by one.
		assertArrayEquals(new int[] { 0, 2, 3, 0 },
				build(4, 1, () -> GameScreen.addBrightness(1, 0, 2, 1, 1), 0, 1, 2, 0));
		assertArrayEquals(new int[] { 0, 0 }, build(2, 1, () -> GameScreen.clearRows(0), 1, 2));
	}

	@Test
	public void thePaletteImageTakesExtraColoursAndAChangedColour() throws IOException {
		// 176 times 133 zero indices, one a pixel.
		InputStream in = new ByteArrayInputStream(new byte[176 * 133]);
		GameScreen.beginImageWithPalette(1, 1, image(false, false), new int[][] { { 0x102030 },
				{ 0x405060, 0x708090 } });
		GameScreen.readRegion(0, 0, 176, 133, in);
		GameScreen.finishImage();
		int start = GameScreen.getDataStart();
		// The byte at getDataStart is palette entry 0's red; finishChunk makes that chunk's CRC
		// again, which end checks.
		GameScreen.pngBuffer[start] = 0x11;
		GameScreen.finishChunk();
		BufferedImage png = decode();
		assertEquals(176, png.getWidth());
		assertEquals(133, png.getHeight());
		IndexColorModel palette = (IndexColorModel) png.getColorModel();
		assertEquals(0x110000, palette.getRGB(0) & 0xffffff);
		for (int n = 1; n < 4; ++n)
			assertEquals(COLOURS[n], palette.getRGB(n) & 0xffffff);
		// Extra colours follow the four of the stream, so entry 4 is the first and 6 the last.
		assertEquals(0x102030, palette.getRGB(4) & 0xffffff);
		assertEquals(0x708090, palette.getRGB(6) & 0xffffff);
	}

	// the first pixels' colours, once the PLTE's CRC is made again
	private static void assertColours(final int... colours) throws IOException {
		GameScreen.finishPaletteChunk();
		int[] rgb = pixels(decode());
		for (int n = 0; n < colours.length; ++n)
			assertEquals(colours[n], rgb[n] & 0xffffff);
	}

	@Test
	public void paletteEffectsTurnThePlteColours() throws IOException {
		build(4, 1, () -> {
		}, 0, 1, 2, 3);
		// Each effect below acts on the palette the one before left.
		GameScreen.findChunks(end());
		GameScreen.fillTransparent(0, 0x123456);
		assertColours(0x123456, 0xff0000, 0x00ff00);
		// the most contrast: each channel to 0 or 255 but the middle ones
		GameScreen.adjustBrightness(0, 127);
		assertColours(0x00002b, 0xff0000, 0x00ff00);
		// a third of the way round: red to green, green to blue
		GameScreen.applyHue(128, 0, 0);
		assertColours(0x290000, 0x00fd00, 0x0000fd);
		// no saturation: greys
		GameScreen.applyHue(0, -128, 0);
		assertColours(0x131313, 0x7d7d7d, 0x7d7d7d);
		// no contrast: the brightness alone
		GameScreen.adjustBrightness(127, -128);
		assertColours(0xfefefe, 0xfefefe, 0xfefefe);
		GameScreen.adjustBrightness(-128, -128);
		assertColours(0, 0, 0);

		// a PNG with no PLTE is left as it is
		BufferedImage rgb = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A true-colour PNG written by ImageIO has no PLTE.
		ImageIO.write(rgb, "png", out);
		byte[] png = out.toByteArray();
		System.arraycopy(png, 0, GameScreen.pngBuffer, 0, png.length);
		GameScreen.findChunks(png.length);
		GameScreen.fillTransparent(0, 0xffffff);
		GameScreen.finishPaletteChunk();
		assertArrayEquals(png, Arrays.copyOf(GameScreen.pngBuffer, png.length));
	}

	@Test
	public void theClockCountsOnlyRunningTimeFromTheTimeSet() throws InterruptedException {
		GameScreen.timerControl(0, 0);
		// 16 answers whether the clock is stopped, 5 sets the time, 1 starts it and 0 stops it.
		assertTrue(GameScreen.timerControl(16, 0));
		GameScreen.timerControl(5, 1000);
		Thread.sleep(50);
		assertEquals(1000, GameScreen.getElapsedTime());
		GameScreen.timerControl(1, 0);
		assertFalse(GameScreen.timerControl(16, 0));
		Thread.sleep(50);
		int time = GameScreen.getElapsedTime();
		// The upper bound allows for the scheduler's slack.
		assertTrue(time + "", time >= 1050 && time < 1500);
		GameScreen.timerControl(5, 200);
		GameScreen.timerControl(0, 0);
		time = GameScreen.getElapsedTime();
		Thread.sleep(50);
		assertEquals(time, GameScreen.getElapsedTime());
		// A time set while running keeps counting from it until stopped.
		assertTrue(time + "", time >= 200 && time < 300);
	}

	@Test
	public void sineCosineAndSortFollowTheirTurnsAndOrder() {
		// a turn is 1 << 21, one is 1 << 20; within a step of the table
		int[] turns = { 0, 1 << 18, 1 << 19, 3 << 18, 1 << 20, 5 << 18, 3 << 19, 7 << 18 };
		double half = Math.sqrt(0.5);
		double[] sines = { 0, half, 1, half, 0, -half, -1, -half };
		for (int n = 0; n < turns.length; ++n) {
			assertEquals(sines[n] * (1 << 20), GameScreen.sinFixed(turns[n]), 1 << 14);
			assertEquals(sines[n] * (1 << 20), GameScreen.cosFixed(turns[n] - (1 << 19)), 1 << 14);
		}

		int[] values = { 3, 1, 2, 0 };
		// Only the first three are sorted; the last stays.
		GameScreen.sortInts(values, 3, false);
		assertArrayEquals(new int[] { 1, 2, 3, 0 }, values);
		GameScreen.sortInts(values, 4, true);
		assertArrayEquals(new int[] { 3, 2, 1, 0 }, values);
	}
}
