/*
 * Runs the game's full-screen canvas and frame loop, and provides static helpers for sound, input,
 * timing, trigonometry, image and font loading, text drawing and building PNG images in memory.
 * The constructor starts a thread. Its run method centres a 176 by 208 play area, then calls
 * GameRenderer to update and repaint, with each frame lasting at least 30 ms, and the backend
 * field picks which GameRenderer calls are made. Key callbacks set bits in keysHeld, and each
 * frame works out which keys are newly pressed for the query methods. A PNG is built in the shared
 * pngBuffer in three steps: a header call, region calls that fill the rows after the offset it
 * returns, and then finishImage. Images and fonts load through a last-in, first-out queue that
 * loadNextImage drains one entry at a time.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class GameScreen extends Canvas implements Runnable, PlayerListener {
	private static boolean effectsOn;
	private static boolean musicOn;
	/**
	 * Players indexed by caller; loadMusic always uses slot 0.
	 */
	private static final Player[] players = new Player[16];
	/**
	 * Marks players governed by musicOn rather than effectsOn in playPlayer.
	 */
	private static final boolean[] isMusic = new boolean[16];
	/**
	 * Player currently sounding; while it is non-null, playPlayer queues requests instead of
	 * starting them.
	 */
	private static Player currentPlayer;
	/**
	 * Index queued by playPlayer; the frame loop starts it once currentPlayer clears and then sets
	 * this to -1.
	 */
	private static int pendingPlayer;
	private static int pendingDelay;
	private static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
	/**
	 * Write cursor in pngBuffer; after writeImageHeader it marks the first row's filter byte, and
	 * finishImage advances it to the end of the PNG.
	 */
	private static int outPos;
	/**
	 * Offset of the first RGB byte inside the PLTE chunk; finishChunk finds the chunk type 4 bytes
	 * before it.
	 */
	private static int dataStart;
	/**
	 * Offset of the IDAT type field, where that chunk's CRC starts.
	 */
	private static int idatStart;
	private static int imageWidth;
	private static int imageHeight;
	/**
	 * Size of the RGBA palette kept at the tail of pngBuffer for alpha images (4 bytes per
	 * colour).
	 */
	private static int scratchSize;
	/**
	 * Holds the whole PNG being built, plus scratch space at its tail; header, pixel rows, palette
	 * scratch and trailer must all fit in 32768 bytes.
	 */
	static final byte[] pngBuffer = new byte[32768];
	/**
	 * Set by findChunks to the buffer holding a located PLTE chunk, or null when none was found;
	 * the palette editors do nothing while it is null.
	 */
	private static byte[] chunkBuffer;
	private static int chunkStart;
	private static int chunkLength;
	private static int paletteCount;
	private static int paletteIndex;
	private static boolean paletteLocked;
	private static final int[] crcTable = new int[256];
	private static boolean hasAlpha;
	/**
	 * When true, readRegion takes two 4-bit palette indices per input byte, low nibble first.
	 */
	private static boolean packedNibbles;
	/**
	 * Per action, the earliest frameTime at which isKeyTriggered may fire again; 0 after release.
	 */
	private static final long[] keyRepeatTime;
	/**
	 * Frame time of the last press per action, used by isKeyReleased's 750 ms window.
	 */
	private static final long[] keyDownTime;
	private static final boolean[] keyRepeating;
	/**
	 * Maps raw key codes and game-action codes (0 to 63) to action bit numbers; filled in run.
	 */
	private static final byte[] keyActionMap;
	private static long frameTime;
	/**
	 * Bit n is set while action n is held; actions go up to 19, so they fit in one int.
	 */
	private static int keysHeld;
	private static int keysPressedNow;
	private static int keysPrev;
	/**
	 * Wall-clock time at which elapsed time is zero; -1 until the first use.
	 */
	private static long timerStart;
	private static long timerPauseAt;
	private static boolean timerPaused;
	private static boolean borderDrawn;
	private static final short[] sinTable;
	static final Image[] images;
	/**
	 * Holds a slot's frame count when it is queued, then loadNextImage replaces it with the frame
	 * height.
	 */
	static final short[] imageFrames;
	private static int imageCount;
	/**
	 * Pending asset names; entries are popped from the end, so the last one queued loads first.
	 */
	private static String[] imageNames;
	private static final short[] imageSlots;
	/**
	 * Per-entry load key: low 16 bits 0xffff means a decoded PNG/JPG, bit 24 marks a font, and
	 * other bits carry slot or font data.
	 */
	private static final int[] imageKeys;
	static final StringBuffer textBuffer;
	/**
	 * Left and top margins that centre the 176 by 208 area on larger screens.
	 */
	private static int offsetX;
	private static int offsetY;
	private static boolean quit;
	private static boolean paused;
	private static boolean resumed;
	private static int screenWidth;
	private static int screenHeight;
	private static Thread loopThread;
	/**
	 * Selects which GameRenderer entry points are called: 0 and 1 pick different sets, and any
	 * other value calls none.
	 */
	static int backend;
	private static GameScreen instance;
	private static int cursor;
	/**
	 * Current text clip rectangle used by drawText and its anchor centring.
	 */
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	private static Graphics graphics;
	private static int currentFont;
	private static int anchorFlags;
	private static boolean useAltImage;
	/**
	 * Eight shorts per font, for up to 6 fonts: [0] line height, [1] outline inset, [2] maximum
	 * glyph ascent, [3] main image slot, [4] alternate image slot.
	 */
	private static final short[] fontData;
	/**
	 * Filled by drawText when anchoring: index 0 holds the line count, and 1 onward hold each
	 * line's width.
	 */
	private static final int[] lineWidths;
	private static final int[] lineHeights;
	/**
	 * Eight bytes per glyph: [1] and [0] are the high and low bytes of the glyph's x position in
	 * the sheet, [2] ascent, [3] spacing after, [4] width, [5] height.
	 */
	private static final byte[][] fontGlyphs;
	/**
	 * For each font, maps a character's high byte to a page base in steps of 256, or -1 when no
	 * glyphs exist for that byte.
	 */
	private static final short[][] fontPages;
	private static boolean toggleImage;
	/**
	 * Results of the last parseMarkup call, read by the text methods right after it.
	 */
	private static boolean hasOffset;
	private static int markupOffset;
	/**
	 * Clip rectangle saved by pushClip; only one level is kept, so a second push overwrites the
	 * first saved rectangle.
	 */
	private static int savedX;
	private static int savedY;
	private static int savedW;
	private static int savedH;

	/**
	 * Clears the current player and sound effects, and sets whether music may play.
	 */
	static void resetMusic(final boolean ignored, final boolean enabled) {
		currentPlayer = null;
		effectsOn = false;
		musicOn = enabled;
	}

	static boolean isMusicPlaying() {
		if (currentPlayer != null)
			return true;
		return false;
	}

	/**
	 * PlayerListener callback; clearing currentPlayer when it reaches the end lets the frame loop
	 * start any queued player.
	 */
	public final void playerUpdate(final Player newPlayer,
			final String event, final Object data) {
		if (newPlayer == currentPlayer && event.equals(END_OF_MEDIA))
			currentPlayer = null;
	}

	/**
	 * Stops the player first. Deallocating a prefetched player moves it to REALIZED, so the close
	 * check that follows also applies.
	 */
	static void closePlayer(final int index) {
		if (players[index] == null)
			return;
		stopPlayer(index);
		if (players[index].getState() == Player.PREFETCHED)
			players[index].deallocate();
		if (players[index].getState() == Player.REALIZED
				|| players[index].getState() == Player.UNREALIZED)
			players[index].close();
		players[index] = null;
	}

	static void playPlayer(final int index) {
		if (!effectsOn && !isMusic[index])
			return;
		if (!musicOn && isMusic[index])
			return;
		// Only one player sounds at a time; a request made while one is busy becomes the pending
		// player, and a later request replaces it.
		if (currentPlayer != null) {
			// another track is playing: queue this one
			if (0 >= pendingDelay) {
				pendingPlayer = index;
				pendingDelay = 0;
			}
			return;
		}
		try {
			if (players[index] == null)
				return;
			// The player becomes current only after start succeeds; on MediaException nothing is
			// recorded.
			players[index].start();
			currentPlayer = players[index];
		} catch (final MediaException e) {
			return;
		}
	}

	/**
	 * Returns at once when both effects and music are off. Otherwise it stops the player and
	 * clears currentPlayer only if that player was the one sounding.
	 */
	static void stopPlayer(final int index) {
		if (!effectsOn && !musicOn)
			return;
		try {
			if (players[index] == null)
				return;
			players[index].stop();
			if (currentPlayer != players[index])
				return;
			currentPlayer = null;
		} catch (final MediaException e) {
			return;
		}
	}

	/**
	 * Replaces slot 0 with a MIDI player made from a resource. The player is realized and
	 * prefetched before the stream closes, so a later start has less to do. I/O and media errors
	 * leave the slot as created or empty.
	 */
	static void loadMusic(final int ignored, final String path) {
		if (players[0] != null)
			closePlayer(0);
		InputStream audioIn;
		try {
			audioIn = players.getClass().getResourceAsStream(path);
			players[0] = Manager.createPlayer(audioIn, "audio/midi");
			isMusic[0] = true;
			if (players[0] != null) {
				// Registers the canvas so playerUpdate sees the end of the track.
				players[0].addPlayerListener(instance);
				players[0].realize();
				players[0].prefetch();
			}
			audioIn.close();
		} catch (final IOException e) {
			return;
		} catch (final MediaException e) {
			return;
		}
	}

	/**
	 * Loops until length bytes have arrived, because one read call may return fewer. Any exception
	 * is rethrown unchecked.
	 */
	private static void readFully(InputStream reader, final byte[] buffer,
			int offset, int length) {
		try {
			int read;
			do {
				read = reader.read(buffer, offset, length);
				offset += read;
			} while ((length -= read) > 0);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * skip may skip fewer bytes than asked, so it repeats until count reaches zero.
	 */
	static void skipBytes(InputStream reader, int count) {
		try {
			while ((count = (int) (count - reader.skip(count))) > 0) {
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Builds an opaque paletted header; see writeImageHeader.
	 */
	static int beginImage(final int w, final int h, final InputStream img,
			final boolean alpha) {
		return writeImageHeader(w, h, img, false, null);
	}

	/**
	 * Builds a paletted header for a 176 by 133 image whose palette includes extraColors after the
	 * stream's colours.
	 */
	static int beginImageWithPalette(final int w, final int h,
			final InputStream data, final int[][] extraColors) {
		return writeImageHeader(176, 133, data, false, extraColors);
	}

	/**
	 * Writes the PNG signature, IHDR, the palette data and the start of IDAT, and reads from
	 * gfxData a transparency flag, a colour count, the RGB triples and a nibble-packing flag, in
	 * that order. It returns the offset of the first row's filter byte; rows follow at a stride of
	 * width+1 for paletted images or width*4+1 for RGBA.
	 */
	private static int writeImageHeader(final int w, final int h,
			final InputStream gfxData, final boolean isAlpha,
			final int[][] extraColors) {
		try {
			outPos = 0;
			hasAlpha = isAlpha;
			imageWidth = w;
			imageHeight = h;
			for (int n = 0; n < pngSignature.length; ++n)
				pngBuffer[outPos++] = pngSignature[n];
			writeInt(13);
			int ihdrStart = outPos;
			writeInt(1229472850); // "IHDR"
			writeInt(w);
			writeInt(h);
			writeByte(8);
			// Colour type 6 is RGBA and type 3 is indexed, both at 8 bits per sample.
			writeByte(isAlpha ? 6 : 3);
			writeByte(0);
			writeByte(0);
			writeByte(0);
			writeChunkCrc(ihdrStart);
			boolean transparent = gfxData.read() != 0;
			int colorCount = gfxData.read();
			if (!isAlpha) {
				int usedColors = colorCount;
				if (extraColors != null)
					for (int n = 0; n < extraColors.length; ++n)
						usedColors += extraColors[n].length;
				// The PLTE chunk is always 256 entries (768 bytes); unused entries are padded with
				// black so indices up to 255 stay valid.
				int padding = 256 - usedColors;
				writeInt(768);
				int plteStart = outPos;
				writeInt(1347179589); // "PLTE"
				dataStart = outPos;
				int remaining = colorCount * 3;
				int read;
				do {
					// The stream's RGB triples land directly in the chunk data.
					read = gfxData.read(pngBuffer, outPos, remaining);
					outPos += read;
				} while ((remaining -= read) > 0);

				if (extraColors != null)
					for (int n = 0; n < extraColors.length; ++n) {
						int[] colors = extraColors[n];

						for (int c = 0; c < colors.length; ++c) {
							writeByte(colors[c] >> 16);
							writeByte(colors[c] >> 8);
							writeByte(colors[c]);
						}
					}

				for (int n = 0; n < padding; ++n) {
					writeByte(0);
					writeByte(0);
					writeByte(0);
				}

				writeChunkCrc(plteStart);
				// A one-byte tRNS chunk makes palette index 0 fully transparent.
				if (transparent) {
					writeInt(1);
					int trnsStart = outPos;
					writeInt(1951551059); // "tRNS"
					writeByte(0);
					writeChunkCrc(trnsStart);
				}
			} else {
				// palette is expanded to RGBA at the end of the buffer
				scratchSize = colorCount << 2;
				int src = pngBuffer.length - colorCount * 3;
				readFully(gfxData, pngBuffer, src, colorCount * 3);
				int dst = pngBuffer.length - scratchSize;

				// dst starts colorCount bytes before src and gains one byte per entry, so each RGB
				// triple is read before its bytes are overwritten; the fourth byte is opaque
				// alpha.
				while (src < pngBuffer.length) {
					pngBuffer[dst++] = pngBuffer[src++];
					pngBuffer[dst++] = pngBuffer[src++];
					pngBuffer[dst++] = pngBuffer[src++];
					pngBuffer[dst++] = -1;
				}

				if (transparent)
					pngBuffer[pngBuffer.length - scratchSize + 3] = 0;
			}

			int dataSize;
			// Each row is one filter byte plus its pixels: for example 176 by 133 paletted gives
			// 133 * 177 = 23541 bytes.
			if (isAlpha)
				dataSize = h * ((w << 2) + 1);
			else
				dataSize = h * (w + 1);

			// 11 covers the 2-byte zlib header, the 5-byte stored-block header and the 4-byte
			// Adler-32 trailer.
			writeInt(dataSize + 11);
			idatStart = outPos;
			writeInt(1229209940); // "IDAT"
			// zlib header followed by one stored deflate block
			writeByte(8);
			writeByte(29);
			writeByte(1);
			writeByte(dataSize & 255);
			writeByte(dataSize >> 8);
			int complement = 65535 - dataSize;
			writeByte(complement & 255);
			writeByte(complement >> 8);
			packedNibbles = gfxData.read() != 0;
			return outPos;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Gives callers the palette RGB offset so they can edit colours before finishChunk; returns -1
	 * for RGBA images, which have no PLTE.
	 */
	static int getDataStart() {
		return hasAlpha ? -1 : dataStart;
	}

	/**
	 * Recomputes the PLTE CRC after its colours were edited. The length is taken from the two
	 * bytes just before the type field, so it reads only the low 16 bits: 768 becomes 0x03, 0x00.
	 */
	static void finishChunk() {
		if (hasAlpha)
			return;
		int typeStart = dataStart - 4;
		int length = ((pngBuffer[typeStart - 2] & 255) << 8)
				| (pngBuffer[typeStart - 1] & 255);
		int crc = crc32(pngBuffer, typeStart, length + 4);
		int crcAt = typeStart + length + 4;
		pngBuffer[crcAt] = (byte) (crc >> 24);
		pngBuffer[crcAt + 1] = (byte) (crc >> 16);
		pngBuffer[crcAt + 2] = (byte) (crc >> 8);
		pngBuffer[crcAt + 3] = (byte) crc;
	}

	/**
	 * Sets every pixel to index 0, or to 0 in all four RGBA bytes. The RGBA branch skips each
	 * row's filter byte, and finishImage sets those later.
	 */
	static void clearRows(final int ignored) {
		int pos = outPos;
		if (hasAlpha) {
			for (int row = 0; row < imageHeight; ++row) {
				++pos;

				for (int col = 0; col < imageWidth; ++col) {
					pngBuffer[pos++] = 0;
					pngBuffer[pos++] = 0;
					pngBuffer[pos++] = 0;
					pngBuffer[pos++] = 0;
				}
			}
			return;
		}

		int count = imageHeight * (imageWidth + 1);
		do {
			pngBuffer[pos++] = 0;
		} while (--count != 0);
	}

	// copies a region horizontally mirrored
	static void copyRegion(final int sx, final int sy, final int width,
			final int height, final int unused, final int dx, final int dy,
			final boolean unusedFlag) {
		// Mirrored copy within the image: destination column c takes source column width-1-c,
		// walking each source row backwards from startOffset. For example, a paletted width of 4
		// copies source columns 3, 2, 1, 0.
		int stride = hasAlpha ? (imageWidth << 2) + 1 : imageWidth + 1;
		int shift = hasAlpha ? 2 : 0;
		int copyW = width;
		int copyH = height;
		int startOffset = width - 1 << shift;
		int step = -1 << shift;
		int src = outPos + sy * stride + (sx << shift) + 1;
		int dst = outPos + dy * stride + (dx << shift) + 1;
		// Clips the right and bottom edges by shrinking the size, and the left and top edges by
		// starting at firstCol or firstRow.
		if (dx + copyW > imageWidth)
			copyW = imageWidth - dx;

		if (dy + copyH > imageHeight)
			copyH = imageHeight - dy;

		int firstCol = dx < 0 ? -dx : 0;
		int firstRow = dy < 0 ? -dy : 0;
		int srcRow = src + stride * firstRow;
		int dstRow = dst + stride * firstRow;

		for (int row = firstRow; row < copyH; ++row) {
			int srcOffset = startOffset + step * firstCol;
			if (hasAlpha) {
				for (int col = firstCol << 2; col < copyW << 2; col += 4) {
					int target = dstRow + col;
					pngBuffer[target++] = pngBuffer[srcRow + srcOffset];
					pngBuffer[target++] = pngBuffer[srcRow + srcOffset + 1];
					pngBuffer[target++] = pngBuffer[srcRow + srcOffset + 2];
					pngBuffer[target] = pngBuffer[srcRow + srcOffset + 3];
					srcOffset += step;
				}
			} else {
				for (int col = firstCol; col < copyW; ++col) {
					pngBuffer[dstRow + col] = pngBuffer[srcRow + srcOffset];
					srcOffset += step;
				}
			}

			srcRow += stride;
			dstRow += stride;
		}
	}

	// reads palette indices (optionally packed as nibbles) into a region
	static void readRegion(final int x, final int y, final int width,
			final int height, final InputStream stream) {
		// A region that does not lie fully inside the image is ignored without reading from the
		// stream, so the stream is not advanced either.
		if (x < 0 || x + width > imageWidth)
			return;
		if (y < 0 || y + height > imageHeight)
			return;

		if (hasAlpha) {
			// RGBA path: each row's indices are read into the area just below the palette scratch
			// at the buffer's tail, then each index copies its 4-byte palette entry into the row.
			int dst = outPos + y * ((imageWidth << 2) + 1) + (x << 2) + 1;
			int palette = pngBuffer.length - scratchSize;
			if (packedNibbles) {
				// Two pixels per byte, rounded up: a width of 5 needs 3 bytes.
				int packedLength = (width >> 1) + (width & 1);
				int src = palette - packedLength;
				for (int row = 0; row < height; ++row) {
					readFully(stream, pngBuffer, src, packedLength);
					int evenWidth = width & ~1;
					for (int col = 0; col < evenWidth; col += 2) {
						int pair = pngBuffer[src + (col >> 1)] & 255;
						// The low nibble is the left pixel and the high nibble the right one.
						int from = palette + ((pair & 15) << 2);
						int to = dst + (col << 2);
						pngBuffer[to++] = pngBuffer[from++];
						pngBuffer[to++] = pngBuffer[from++];
						pngBuffer[to++] = pngBuffer[from++];
						pngBuffer[to++] = pngBuffer[from];
						int from2 = palette + (pair >> 4 << 2);
						pngBuffer[to++] = pngBuffer[from2++];
						pngBuffer[to++] = pngBuffer[from2++];
						pngBuffer[to++] = pngBuffer[from2++];
						pngBuffer[to] = pngBuffer[from2];
					}
					// For an odd width, the final byte's low nibble gives the last pixel.
					if ((width & 1) != 0) {
						int from = palette
								+ ((pngBuffer[src + (width >> 1)] & 15) << 2);
						int to = dst + (evenWidth << 2);
						pngBuffer[to++] = pngBuffer[from++];
						pngBuffer[to++] = pngBuffer[from++];
						pngBuffer[to++] = pngBuffer[from++];
						pngBuffer[to] = pngBuffer[from];
					}
					dst += (imageWidth << 2) + 1;
				}
				return;
			}

			int src = palette - width;
			for (int row = 0; row < height; ++row) {
				readFully(stream, pngBuffer, src, width);
				for (int col = 0; col < width; ++col) {
					int from = palette + ((pngBuffer[src + col] & 255) << 2);
					int to = dst + (col << 2);
					pngBuffer[to++] = pngBuffer[from++];
					pngBuffer[to++] = pngBuffer[from++];
					pngBuffer[to++] = pngBuffer[from++];
					pngBuffer[to] = pngBuffer[from];
				}
				dst += (imageWidth << 2) + 1;
			}
			return;
		}

		// Paletted path: indices are written directly as pixel bytes, and packed rows are first
		// unpacked from the tail of pngBuffer.
		int dst = outPos + y * (imageWidth + 1) + x + 1;
		if (packedNibbles) {
			int packedLength = (width >> 1) + (width & 1);
			int src = pngBuffer.length - packedLength;
			for (int row = 0; row < height; ++row) {
				readFully(stream, pngBuffer, src, packedLength);
				int evenWidth = width & ~1;
				for (int col = 0; col < evenWidth; col += 2) {
					int pair = pngBuffer[src + (col >> 1)] & 255;
					pngBuffer[dst + col] = (byte) (pair & 15);
					pngBuffer[dst + col + 1] = (byte) (pair >> 4);
				}
				if ((width & 1) != 0)
					pngBuffer[dst + evenWidth] = (byte) (pngBuffer[src + (width >> 1)] & 15);
				dst += imageWidth + 1;
			}
			return;
		}

		// Unpacked paletted rows are read straight into place.
		for (int row = 0; row < height; ++row) {
			readFully(stream, pngBuffer, dst, width);
			dst += imageWidth + 1;
		}
	}

	/**
	 * Nearest-neighbour scaling in 16.16 fixed point, for paletted images only. For example, sw 88
	 * and dw 176 give a stepX of 0x8000, so each source column is used twice. Source rows start at
	 * (sy+scroll) % wrap and wrap back to row 0 after wrap rows.
	 */
	static void scaleRegion(final int sx, final int sy, final int sw,
			final int sh, final int dx, final int dy, final int dw,
			final int dh, final int scroll, final int wrap) {
		int stepX = (sw << 16) / dw;
		int stepY = (sh << 16) / dh;
		int srcY = (sy + scroll) % wrap << 16;

		if (!hasAlpha) {
			int dst = outPos + dy * (imageWidth + 1) + dx + 1;

			for (int row = 0; row < dh; ++row) {
				int srcX = sx << 16;
				int srcRow = outPos + (srcY >> 16) * (imageWidth + 1) + 1;

				for (int col = 0; col < dw; ++col) {
					pngBuffer[dst + col] = pngBuffer[srcRow + (srcX >> 16)];
					srcX += stepX;
				}

				dst += imageWidth + 1;
				if ((srcY += stepY) >= wrap << 16)
					srcY -= wrap << 16;
			}
		}
	}

	/**
	 * For paletted images, adds delta to each palette index in the region; the byte arithmetic
	 * wraps modulo 256, so index 250 plus 10 becomes 4.
	 */
	static void addBrightness(final int x, final int y, final int width,
			final int height, final int delta) {
		if (!hasAlpha) {
			int pos = outPos + y * (imageWidth + 1) + x + 1;

			for (int row = 0; row < height; ++row) {
				for (int col = 0; col < width; ++col)
					pngBuffer[pos + col] += delta;

				pos += imageWidth + 1;
			}
		}
	}

	/**
	 * Sets each row's filter byte to 0 (no filter), which also moves outPos past the pixel data.
	 * It then appends the Adler-32, the IDAT CRC and an empty IEND chunk, and decodes the finished
	 * PNG.
	 */
	static Image finishImage() {
		int dataLength;
		if (hasAlpha) {
			for (int row = 0; row < imageHeight; ++row) {
				pngBuffer[outPos] = 0;
				outPos += (imageWidth << 2) + 1;
			}

			dataLength = ((imageWidth << 2) + 1) * imageHeight;
		} else {
			for (int row = 0; row < imageHeight; ++row) {
				pngBuffer[outPos] = 0;
				outPos += imageWidth + 1;
			}

			dataLength = (imageWidth + 1) * imageHeight;
		}

		// Adler-32 of the image data
		int remaining = dataLength;
		int pos = outPos - dataLength;
		int sum1 = 1;
		int sum2 = 0;

		// Adler-32 reduces both sums modulo 65521; doing so every 3600 bytes (450 passes of 8)
		// keeps sum2 within the int range.
		while (remaining >= 3600) {
			remaining -= 3600;
			int blocks = 450;

			do {
				sum1 += pngBuffer[pos++] & 255;
				sum2 += sum1;
				sum1 += pngBuffer[pos++] & 255;
				sum2 += sum1;
				sum1 += pngBuffer[pos++] & 255;
				sum2 += sum1;
				sum1 += pngBuffer[pos++] & 255;
				sum2 += sum1;
				sum1 += pngBuffer[pos++] & 255;
				sum2 += sum1;
				sum1 += pngBuffer[pos++] & 255;
				sum2 += sum1;
				sum1 += pngBuffer[pos++] & 255;
				sum2 += sum1;
				sum1 += pngBuffer[pos++] & 255;
				sum2 += sum1;
			} while (--blocks != 0);

			sum1 %= 65521;
			sum2 %= 65521;
		}

		if (remaining != 0) {
			while (remaining >= 8) {
				remaining -= 8;
				sum1 += pngBuffer[pos++] & 255;
				sum2 += sum1;
				sum1 += pngBuffer[pos++] & 255;
				sum2 += sum1;
				sum1 += pngBuffer[pos++] & 255;
				sum2 += sum1;
				sum1 += pngBuffer[pos++] & 255;
				sum2 += sum1;
				sum1 += pngBuffer[pos++] & 255;
				sum2 += sum1;
				sum1 += pngBuffer[pos++] & 255;
				sum2 += sum1;
				sum1 += pngBuffer[pos++] & 255;
				sum2 += sum1;
				sum1 += pngBuffer[pos++] & 255;
				sum2 += sum1;
			}

			while (remaining-- != 0) {
				sum1 += pngBuffer[pos++] & 255;
				sum2 += sum1;
			}

			sum1 %= 65521;
			sum2 %= 65521;
		}

		// The Adler-32 is written big-endian, with sum2 in the high half.
		writeInt(sum1 | sum2 << 16);
		writeChunkCrc(idatStart);
		writeInt(0);
		int iendStart = outPos;
		writeInt(1229278788); // "IEND"
		writeChunkCrc(iendStart);
		// Decodes the buffer immediately, so pngBuffer can be reused for the next image.
		return Image.createImage(pngBuffer, 0, outPos);
	}

	private static void writeInt(final int value) {
		pngBuffer[outPos++] = (byte) (value >> 24);
		pngBuffer[outPos++] = (byte) (value >> 16);
		pngBuffer[outPos++] = (byte) (value >> 8);
		pngBuffer[outPos++] = (byte) value;
	}

	private static void writeByte(final int value) {
		pngBuffer[outPos++] = (byte) value;
	}

	/**
	 * crcOffset must point at the chunk type; the CRC covers the type and data written up to
	 * outPos.
	 */
	private static void writeChunkCrc(final int crcOffset) {
		writeInt(crc32(pngBuffer, crcOffset, outPos - crcOffset));
	}

	/**
	 * Table-driven CRC-32, starting from all ones and complemented at the end as PNG requires; the
	 * main loop handles 8 bytes per pass.
	 */
	private static int crc32(final byte[] inputData, int currentByteIndex,
			int nbrOfBytesToCRC) {
		int crc = -1;

		while (nbrOfBytesToCRC >= 8) {
			nbrOfBytesToCRC -= 8;
			crc = crcTable[(crc ^ inputData[currentByteIndex++]) & 255]
					^ crc >>> 8;
			crc = crcTable[(crc ^ inputData[currentByteIndex++]) & 255]
					^ crc >>> 8;
			crc = crcTable[(crc ^ inputData[currentByteIndex++]) & 255]
					^ crc >>> 8;
			crc = crcTable[(crc ^ inputData[currentByteIndex++]) & 255]
					^ crc >>> 8;
			crc = crcTable[(crc ^ inputData[currentByteIndex++]) & 255]
					^ crc >>> 8;
			crc = crcTable[(crc ^ inputData[currentByteIndex++]) & 255]
					^ crc >>> 8;
			crc = crcTable[(crc ^ inputData[currentByteIndex++]) & 255]
					^ crc >>> 8;
			crc = crcTable[(crc ^ inputData[currentByteIndex++]) & 255]
					^ crc >>> 8;
		}

		while (nbrOfBytesToCRC-- != 0)
			crc = crcTable[(crc ^ inputData[currentByteIndex++]) & 255]
					^ crc >>> 8;

		return ~crc;
	}

	/**
	 * Walks the PNG in pngBuffer chunk by chunk, from just after the signature up to end. It stops
	 * at IEND, or at PLTE after recording that chunk's location and colour count. Each skipped
	 * chunk advances by its length plus 4 bytes of CRC.
	 */
	static void findChunks(final int end) {
		chunkBuffer = null;
		int currentByteIndex = pngSignature.length;

		while (currentByteIndex < end) {
			int chunkLen = (pngBuffer[currentByteIndex++] & 0xFF) << 24
					| (pngBuffer[currentByteIndex++] & 0xFF) << 16
					| (pngBuffer[currentByteIndex++] & 0xFF) << 8
					| pngBuffer[currentByteIndex++] & 0xFF;
			int chunkType = (pngBuffer[currentByteIndex++] & 0xFF) << 24
					| (pngBuffer[currentByteIndex++] & 0xFF) << 16
					| (pngBuffer[currentByteIndex++] & 0xFF) << 8
					| pngBuffer[currentByteIndex++] & 0xFF;

			if (chunkType == 1229278788) // "IEND"
				return;

			if (chunkType == 1347179589) { // "PLTE"
				paletteLocked = false;
				paletteCount = chunkLen / 3;
				paletteIndex = 0;
				chunkBuffer = pngBuffer;
				chunkStart = currentByteIndex;
				chunkLength = chunkLen;
				return;
			}

			currentByteIndex += chunkLen + 4;
		}
	}

	/**
	 * Writes a new CRC after the chunk located by findChunks has been edited; it covers the 4 type
	 * bytes before chunkStart and the data.
	 */
	static void finishPaletteChunk() {
		if (chunkBuffer == null)
			return;

		int crc = crc32(chunkBuffer, chunkStart - 4, chunkLength + 4);
		int pos = chunkStart + chunkLength;
		chunkBuffer[pos++] = (byte) (crc >> 24);
		chunkBuffer[pos++] = (byte) (crc >> 16);
		chunkBuffer[pos++] = (byte) (crc >> 8);
		chunkBuffer[pos] = (byte) crc;
	}

	/**
	 * Replaces every palette entry whose RGB value is exactly 0 with fillColor, given as 0xRRGGBB.
	 */
	static void fillTransparent(final int ignored, final int fillColor) {
		if (chunkBuffer == null)
			return;
		int pos = chunkStart;
		int end = chunkStart + chunkLength;

		// The inner loop covers all paletteCount entries, so the outer loop runs once when the
		// chunk holds exactly paletteCount*3 bytes.
		while (pos < end) {
			for (int n = 0; n < paletteCount; ++n) {
				int color = (chunkBuffer[pos] & 255) << 16
						| (chunkBuffer[pos + 1] & 255) << 8 | chunkBuffer[pos + 2] & 255;

				if (color == 0) {
					chunkBuffer[pos] = (byte) (fillColor >> 16);
					chunkBuffer[pos + 1] = (byte) (fillColor >> 8);
					chunkBuffer[pos + 2] = (byte) fillColor;
				}

				pos += 3;
			}
		}

	}

	/**
	 * Applies contrast around mid-grey and then brightness to each channel. With both at 0, the
	 * values become 128, and channel 200 gives 128 + (72*128 >> 7) = 200 before clamping. Results
	 * are clamped to 0 to 256 and scaled back to a byte, so 256 is stored as 255.
	 */
	static void adjustBrightness(int brightness, int contrast) {
		if (chunkBuffer == null)
			return;

		final byte[] palette = chunkBuffer;
		int pos = chunkStart;
		int end = chunkStart + chunkLength;
		contrast += 128;
		brightness += 128;

		while (pos < end) {
			for (int n = 0; n < paletteCount; ++n) {
				for (int channel = 0; channel < 3; ++channel) {
					int value = brightness
							+ ((((palette[pos] & 255) * 65793 >> 16) - 128)
									* contrast >> 7);

					if (value < 0)
						value = 0;
					else if (value > 256)
						value = 256;

					palette[pos++] = (byte) (value * 65280 >> 16);
				}
			}
		}

	}

	/**
	 * Shifts each palette colour's hue and scales its saturation through an integer HSL round
	 * trip. Hue runs 0 to 384 in six 64-wide sectors, and saturation and lightness run 0 to 256.
	 * Lightness is left unchanged.
	 */
	static void applyHue(final int offset, int saturationDelta,
			final int ignored) {
		byte[] palette = chunkBuffer;
		int pos = chunkStart;
		int end = chunkStart + chunkLength;
		// 192 is half the hue circle, so the shift stays below 180 degrees in either direction.
		int hueShift = offset % 192;
		saturationDelta += 128;

		while (pos < end) {
			for (int n = 0; n < paletteCount; ++n) {
				int red = (palette[pos] & 255) * 65793 >> 16;
				int green = (palette[pos + 1] & 255) * 65793 >> 16;
				int blue = (palette[pos + 2] & 255) * 65793 >> 16;
				int max;
				if (green > red)
					max = green;
				else
					max = red;

				if (blue > max)
					max = blue;

				int min;
				if (green < red)
					min = green;
				else
					min = red;

				if (blue < min)
					min = blue;

				int lightness = min + max >> 1;
				int hue = 0;
				int saturation = 0;

				if (max != min) {
					if (max == red) {
						hue = (green - blue << 6) / (max - min);

						if (hue < 0)
							hue += 384;
					} else if (max == green) {
						hue = (blue - red << 6) / (max - min) + 128;
					} else if (max == blue) {
						hue = (red - green << 6) / (max - min) + 256;
					}

					if (lightness < 128) {
						saturation = (max - min << 8) / (min + max);
					} else {
						saturation = (max - min << 8) / (512 - (min + max));
					}
				}

				hue += hueShift;
				// saturationDelta 0 becomes a factor of 128/128, so saturation is unchanged; +128
				// doubles it before clamping.
				saturation = saturation * saturationDelta >> 7;

				if (hue < 0)
					hue += 384;
				else if (hue > 384)
					hue -= 384;

				if (saturation > 256)
					saturation = 256;
				else if (saturation < 0)
					saturation = 0;

				if (lightness > 256)
					lightness = 256;
				else if (lightness < 0)
					lightness = 0;

				int high;
				if (lightness < 128)
					high = lightness * (saturation + 256) >> 8;
				else
					high = lightness + saturation - (lightness * saturation >> 8);

				int low = (lightness << 1) - high;
				// The red, green and blue channels are rebuilt from hue+128, hue and hue-128 in
				// turn.
				hue += 128;

				for (int channel = 0; channel < 3; ++channel) {
					if (hue < 0)
						hue += 384;
					else if (hue > 384)
						hue -= 384;

					int value;
					if (hue < 64)
						value = low + ((high - low) * hue >> 6);
					else if (hue < 192)
						value = high;
					else if (hue < 256)
						value = low + ((high - low) * (256 - hue) >> 6);
					else
						value = low;

					palette[pos++] = (byte) (value * 65280 >> 16);
					hue -= 128;
				}
			}
		}

	}

	/**
	 * The first call starts the clock; while paused it reports the time frozen at the pause.
	 */
	static int getElapsedTime() {
		if (timerStart == -1L)
			timerStart = System.currentTimeMillis();

		if (timerPaused)
			return (int) (timerPauseAt - timerStart);

		return (int) (System.currentTimeMillis() - timerStart);
	}

	/**
	 * Fires on the frame the key is first seen, then after 500 ms, then every 250 ms. For example,
	 * held from frameTime 1000, it fires at 1000, sets the next time to 1250 and so fires again at
	 * 1500, then at 1750, and so on.
	 */
	static boolean isKeyTriggered(final int keyCode, final int unused) {
		if ((keysHeld & 1 << keyCode) == 0)
			return false;

		if (frameTime - keyRepeatTime[keyCode] < 250L)
			return false;

		if (!keyRepeating[keyCode])
			keyRepeatTime[keyCode] = frameTime + 250L;
		else
			keyRepeatTime[keyCode] = frameTime;

		keyRepeating[keyCode] = true;
		return true;
	}

	static boolean isKeyPressedNow(final int keyCode) {
		if ((keysPressedNow & 1 << keyCode) != 0)
			return true;

		return false;
	}

	/**
	 * True once if the key was released within 750 ms of its press; clearing keyDownTime stops
	 * later calls from reporting it again.
	 */
	static boolean isKeyReleased(final int keyCode) {
		if ((keysHeld & 1 << keyCode) != 0)
			return false;

		if (frameTime - keyDownTime[keyCode] > 750L)
			return false;
		else {
			keyDownTime[keyCode] = 0L;
			return true;
		}
	}

	static boolean isKeyHeld(final int keyCode) {
		if ((keysHeld & 1 << keyCode) != 0)
			return true;

		return false;
	}

	/**
	 * Codes -6 and -7 become actions 5 and 6. Other non-negative codes below 64 go through
	 * keyActionMap, and anything else becomes action 0.
	 */
	private static int mapKeyCode(final int keyCode) {
		if (keyCode == -6)
			return 5;

		if (keyCode == -7)
			return 6;

		if (keyCode >= 0 && keyCode < keyActionMap.length)
			return keyActionMap[keyCode];

		return 0;
	}

	/**
	 * Lets the numeric keys 2, 8, 6, 4 and 5 act as the direction and fire game actions, which
	 * keyActionMap then turns into action bits.
	 */
	private static int mapGameAction(final int keyCode) {
		return keyCode == KEY_NUM2 ? UP
				: (keyCode == KEY_NUM8 ? DOWN
						: (keyCode == KEY_NUM6 ? RIGHT
								: (keyCode == KEY_NUM4 ? LEFT
										: (keyCode == KEY_NUM5 ? FIRE : 0))));
	}

	/**
	 * Multiplies by 651/8, truncating: 8 gives 651.
	 */
	static int scaleValue(final int value) {
		return value * 651 >> 3;
	}

	/**
	 * A full turn is 2^21 angle units. Bits 12 to 20 give a 9-bit index whose top two bits pick
	 * the quadrant, and the mirror and sign are applied to the 128-entry quarter table, whose
	 * values are shifted left 5.
	 */
	static int sinFixed(int angle) {
		int index = (angle & 2097151) >> 12;
		int quadrant = index >> 7;
		return quadrant <= 1 ? (quadrant == 0 ? sinTable[index & 127] << 5
				: sinTable[~index & 127] << 5) : (quadrant == 2 ? -sinTable[index & 127] << 5
				: -sinTable[~index & 127] << 5);
	}

	static int cosFixed(int angle) {
		// 524288 is a quarter turn, so cosine is sine shifted by 90 degrees.
		return sinFixed(angle + 524288);
	}

	/**
	 * Selection sort of the first count elements in place; each pass swaps the largest (or
	 * smallest) remaining value into position i.
	 */
	static void sortInts(final int[] values, final int count,
			final boolean descending) {
		int i;
		int best;
		int bestIndex;
		int j;
		if (descending) {
			for (i = 0; i < count; ++i) {
				best = values[i];
				bestIndex = i;

				for (j = i + 1; j < count; ++j)
					if (values[j] > best) {
						best = values[j];
						bestIndex = j;
					}

				values[bestIndex] = values[i];
				values[i] = best;
			}
		} else {
			for (i = 0; i < count; ++i) {
				best = values[i];
				bestIndex = i;

				for (j = i + 1; j < count; ++j)
					if (values[j] < best) {
						best = values[j];
						bestIndex = j;
					}

				values[bestIndex] = values[i];
				values[i] = best;
			}
		}

	}

	static void resetImageCount() {
		imageCount = 0;
	}

	static int getImageCount() {
		return imageCount;
	}

	static void addImage(final String assetName, final int assetId) {
		queueImage(assetName, assetId, -1);
	}

	/**
	 * A new name is appended. A repeated name shifts that entry and everything after it up one
	 * place and stores the new key and slot at the first copy, so both copies stay next to each
	 * other. The queue holds 32 entries.
	 */
	private static void queueImage(final String assetName,
			final int assetKey, final int slot) {
		int index = imageCount;

		for (int n = 0; n < imageCount; ++n)
			if (assetName.compareTo(imageNames[n]) == 0) {
				index = n;
				break;
			}

		if (index != imageCount) {
			for (int n = imageCount - 1; n >= index; --n) {
				imageNames[n + 1] = imageNames[n];
				imageKeys[n + 1] = imageKeys[n];
				imageSlots[n + 1] = imageSlots[n];
			}
		} else
			imageNames[index] = assetName;

		imageKeys[index] = assetKey;
		imageSlots[index] = (short) slot;
		++imageCount;
	}

	static int getImageQueueSize() {
		return imageCount;
	}

	/**
	 * Pops the last queued entry. Names not ending in png or jpg are read from a resource stream:
	 * .img files are decoded, and other files go to the backend's loader. A png or jpg keyed with
	 * 0xffff is read whole into pngBuffer and decoded. Any other png or jpg loads directly.
	 */
	static void loadNextImage() {
		--imageCount;
		Image image = null;
		String name = imageNames[imageCount];

		try {
			if (!name.endsWith("png") && !name.endsWith("jpg")
					|| (imageKeys[imageCount] & 0xffff) == 65535) {
				InputStream in = textBuffer.getClass().getResourceAsStream(
						name);
				if (in != null) {
					int available = in.available();
					if (!name.endsWith("png") && !name.endsWith("jpg")) {
						if (name.endsWith("img")) {
							image = decodeImage(in, available,
									imageKeys[imageCount]);
						} else {
							int key = imageKeys[imageCount];
							switch (backend) {
							case 0:
								GameRenderer.loadFromStream(in, key);
								break;
							case 1:
								GameRenderer.readTable(in, key);
								break;
							default:
								break;
							}
						}
					} else if ((imageKeys[imageCount] & 0xffff) == 65535) {
						readFully(in, pngBuffer, 0, available);
						image = decodeImage(null, available,
								imageKeys[imageCount]);
					}

					in.close();
				}
			} else {
				image = Image.createImage(name);
			}
		} catch (IOException e) {
		}

		short slot;
		// Stores the image only for a real slot and a successful load, and turns the queued frame
		// count into a frame height: a height of 96 with 4 frames gives 24.
		if ((slot = imageSlots[imageCount]) >= 0 && image != null) {
			images[slot] = image;
			imageFrames[slot] = (short) (images[slot].getHeight() / imageFrames[slot]);
		}
	}

	/**
	 * Drops the image references from first onward, then asks for garbage collection and pauses
	 * 100 ms to give it time.
	 */
	static void releaseImages(final int first) {
		for (int n = first; n < images.length; ++n)
			images[n] = null;

		try {
			System.gc();
			Thread.sleep(100L);
		} catch (InterruptedException e) {
		}

	}

	static void addSingleFrameImage(final int assetId, final String assetName) {
		addImageFrames(assetId, assetName, 1);
	}

	static void addImageFrames(final int assetId, final String assetName,
			final int amount) {
		// The slot goes into the upper 16 bits of the key, and the frame count is kept until the
		// image loads.
		queueImage(assetName, assetId << 16, assetId);
		imageFrames[assetId] = (short) amount;
	}

	static void addImageOpaque(final int assetId, final String assetName,
			final int amount) {
		// A low half of 0xffff sends the file through pngBuffer and decodeImage instead of
		// Image.createImage.
		queueImage(assetName, assetId << 16 | 0xffff, assetId);
		imageFrames[assetId] = (short) amount;
	}

	static void addImageWithKey(final int fontIndex, final int imageSlot,
			final int altImageSlot, final String assetName) {
		// Packs the font index into bits 0 to 7, the image slot into 8 to 15 and the alternate
		// slot into 16 to 23, and sets bit 24 to mark a font key; 255 in a slot byte means no
		// image.
		int key = fontIndex | (imageSlot & 255) << 8
				| (altImageSlot & 255) << 16 | 0x1000000;
		queueImage(assetName, key, -1);
	}

	/**
	 * Returns false for keys without the font bit. If the first two bytes are not the expected
	 * marker, it returns true without reading glyphs or setting the image slots.
	 */
	static boolean loadFont(final InputStream dataStream,
			final int key) {
		if (key >> 24 == 0)
			return false;

		int imageSlot = key >> 8 & 255;
		int altSlot = key >> 16 & 255;
		int fontIndex = key & 255;
		int altImage = altSlot == 255 ? -1 : altSlot;
		int mainImage = imageSlot == 255 ? -1 : imageSlot;
		int fontBase = fontIndex << 3;

		try {
			if ((dataStream.read() << 8 | dataStream.read()) != 43776)
				return true;

			int glyphCount = dataStream.read() << 8 | dataStream.read();
			int pages = dataStream.read();
			fontData[fontBase] = (byte) dataStream.read();
			fontData[fontBase + 1] = (byte) dataStream.read();

			// Resetting every page entry to -1 drops glyphs from any font previously loaded at
			// this index.
			if (fontPages[fontIndex] == null)
				fontPages[fontIndex] = new short[256];

			short[] table = fontPages[fontIndex];

			for (int n = 0; n < table.length; ++n)
				table[n] = -1;

			int nextPage = 0;
			// Each page takes 256 glyphs of 8 bytes, which is 2048 bytes.
			fontGlyphs[fontIndex] = new byte[pages << 11];
			byte[] glyphs = fontGlyphs[fontIndex];
			byte maxAscent = 0;

			for (int n = 0; n < glyphCount; ++n) {
				int high = dataStream.read();
				int low = dataStream.read();

				short page;
				// Pages are allocated in the order their high bytes first appear; for example, the
				// first high byte seen gets base 0 and the second gets 256.
				if ((page = table[high]) < 0) {
					page = table[high] = (short) nextPage;
					nextPage += 256;
				}

				int offset = page + low << 3;
				glyphs[offset + 1] = (byte) dataStream.read();
				glyphs[offset] = (byte) dataStream.read();
				glyphs[offset + 4] = (byte) dataStream.read();
				glyphs[offset + 5] = (byte) dataStream.read();
				glyphs[offset + 2] = (byte) dataStream.read();
				glyphs[offset + 3] = (byte) dataStream.read();
				if (glyphs[offset + 2] > maxAscent)
					maxAscent = glyphs[offset + 2];
			}

			fontData[fontBase + 2] = maxAscent;
		} catch (IOException e) {
		}

		// Image slots are recorded even when reading failed; without an alternate, the main image
		// is used for both.
		fontData[fontBase + 3] = (short) mainImage;
		if (altImage < 0)
			fontData[fontBase + 4] = (short) mainImage;
		else
			fontData[fontBase + 4] = (short) altImage;

		return true;
	}

	private static Image decodeImage(final InputStream imageData,
			final int imageLength, final int key) {
		switch (backend) {
		case 0:
			return GameRenderer.loadImage(imageLength, key);
		case 1:
			return GameRenderer.decodeImage(imageData, imageLength,
					key);
		default:
			return null;
		}
	}

	/**
	 * Operation 0 pauses the clock, 1 resumes it by moving the start forward by the paused time, 5
	 * sets the elapsed time to delay, and 16 reports whether it is paused. For example, started at
	 * 1000, paused at 3000 and resumed at 5000, the start becomes 3000, so elapsed time at 5000 is
	 * 2000.
	 */
	static boolean timerControl(final int operation, final int delay) {
		long now;
		switch (operation) {
		case 0:
			if (!timerPaused) {
				now = System.currentTimeMillis();
				if (timerStart == -1L)
					timerStart = now;

				timerPauseAt = now;
				timerPaused = true;
			}

			return true;
		case 1:
			if (timerPaused) {
				now = System.currentTimeMillis();
				if (timerStart == -1L)
					timerStart = now;

				timerStart += now - timerPauseAt;
				timerPaused = false;
			}

			return true;
		case 5:
			if (timerPaused)
				timerStart = timerPauseAt - delay;
			else
				timerStart = System.currentTimeMillis() - delay;

			return true;
		case 16:
			return timerPaused;
		default:
			return false;
		}
	}

	private static boolean sendCommand(final int command) {
		switch (backend) {
		case 0:
			return GameRenderer.handleCommand(command, 0);
		case 1:
			return GameRenderer.handlePlayCommand(command, 0);
		default:
			return false;
		}
	}

	/**
	 * instance is set before the thread starts, so the loop and loadMusic's listener can use it.
	 */
	public GameScreen() {
		instance = this;
		Display.getDisplay(GameMain.instance).setCurrent(this);
		this.setFullScreenMode(true);
		loopThread = new Thread(this);
		loopThread.start();
	}

	public final void showNotify() {
		if (paused)
			resumed = true;

	}

	/**
	 * Sets paused so the loop stops drawing and waits, and sends command 0 to the renderer.
	 */
	public final void hideNotify() {
		paused = true;
		sendCommand(0);
	}

	public final void run() {
		try {
			Thread.sleep(200L);
		} catch (InterruptedException e) {
		}

		// Screen size is read after the renderer has loaded.
		GameRenderer.loadGame();
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		// Example: a 240 by 320 screen gives offsets 32 and 56.
		if (screenWidth > 176)
			offsetX = screenWidth - 176 >> 1;

		if (screenHeight > 208)
			offsetY = screenHeight - 208 >> 1;

		borderDrawn = false;

		for (int n = 0; n < keyActionMap.length; ++n)
			keyActionMap[n] = 0;

		keyActionMap[KEY_NUM0] = 9;
		keyActionMap[KEY_NUM1] = 10;
		keyActionMap[KEY_NUM2] = 11;
		keyActionMap[KEY_NUM3] = 12;
		keyActionMap[KEY_NUM4] = 13;
		keyActionMap[KEY_NUM5] = 14;
		keyActionMap[KEY_NUM6] = 15;
		keyActionMap[KEY_NUM7] = 16;
		keyActionMap[KEY_NUM8] = 17;
		keyActionMap[KEY_NUM9] = 18;
		keyActionMap[KEY_POUND] = 8;
		keyActionMap[KEY_STAR] = 7;
		keyActionMap[FIRE] = 19;
		keyActionMap[LEFT] = 1;
		keyActionMap[RIGHT] = 2;
		keyActionMap[UP] = 3;
		keyActionMap[DOWN] = 4;
		// The timer starts paused, so it is resumed first and then set to 0.
		timerControl(1, 0);
		timerControl(5, 0);

		try {
			while (!quit) {
				if (paused) {
					// Waits in 200 ms steps until showNotify sets resumed, then sends commands 1
					// and 6 and marks the border to be redrawn.
					while (!resumed && !quit)
						synchronized (this) {
							this.wait(200L);
						}

					sendCommand(1);
					sendCommand(6);
					borderDrawn = false;
					paused = resumed = false;
				} else {
					long frameStart;
					long elapsed;
					frameTime = frameStart = System.currentTimeMillis();
					// Keeps the bits held now that were not held on the previous frame.
					keysPressedNow = keysHeld & (keysHeld ^ keysPrev);
					keysPrev = keysHeld;
					if (pendingPlayer != -1 && currentPlayer == null) {
						playPlayer(pendingPlayer);
						pendingPlayer = -1;
						pendingDelay = 0;
					}

					switch (backend) {
					case 0:
						GameRenderer.updateGameState();
						break;
					case 1:
						GameRenderer.update();
						break;
					default:
						break;
					}

					this.repaint();
					this.serviceRepaints();
					// Sleeps for whatever is left of 30 ms after the update and paint; slower
					// frames only yield.
					if ((elapsed = System.currentTimeMillis() - frameStart) < 30L)
						synchronized (this) {
							this.wait(30L - elapsed);
						}
					else
						Thread.yield();
				}
			}
		} catch (InterruptedException e) {
		}

		// The loop ends only through quit or an interruption, and both end the application.
		GameMain.instance.notifyDestroyed();
	}

	public final void paint(final Graphics g) {
		if (paused)
			return;

		// The black bars around the 176 by 208 area are painted once after start or resume, and
		// later paints draw only inside the area.
		if (!borderDrawn) {
			borderDrawn = true;
			if (offsetX != 0 || offsetY != 0) {
				// Resets the translation to the screen origin before filling the bars.
				g.translate(-g.getTranslateX(), -g.getTranslateY());
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, offsetY);
				g.fillRect(0, offsetY + 208, screenWidth, screenHeight
						- offsetY - 208);
				g.fillRect(0, offsetY, offsetX, 208);
				g.fillRect(offsetX + 176, offsetY, screenWidth - offsetX
						- 176, 208);
			}
		}

		// Moves the origin to the area's corner so the renderer draws at coordinates 0 to 175 and
		// 0 to 207.
		g.translate(offsetX - g.getTranslateX(),
				offsetY - g.getTranslateY());
		switch (backend) {
		case 0:
			GameRenderer.paintScreen(g);
			return;
		case 1:
			GameRenderer.paint(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the bit for the mapped key code. Except for actions 5 and 6, it also sets the bits for
	 * the numeric-key direction mapping and the platform game action, so one key can set several
	 * bits. A code with no game action maps to keyActionMap[0], which is 0.
	 */
	public final void keyPressed(final int keyCode) {
		int action = mapKeyCode(keyCode);
		keyDownTime[action] = frameTime;
		keysHeld |= 1 << action;
		if (action != 5 && action != 6) {
			action = mapGameAction(keyCode);
			keyDownTime[keyActionMap[action]] = frameTime;
			keysHeld |= 1 << keyActionMap[action];
			action = this.getGameAction(keyCode);
			keyDownTime[keyActionMap[action]] = frameTime;
			keysHeld |= 1 << keyActionMap[action];
		}

	}

	/**
	 * Mirrors keyPressed for the same bits, and also resets the repeat state so the next press
	 * triggers at once.
	 */
	public final void keyReleased(final int keyCode) {
		int action = mapKeyCode(keyCode);
		keyRepeatTime[action] = 0L;
		keysHeld &= ~(1 << action);
		if (action != 5 && action != 6) {
			action = mapGameAction(keyCode);
			keyRepeating[keyActionMap[action]] = false;
			keyRepeatTime[keyActionMap[action]] = 0L;
			keysHeld &= ~(1 << keyActionMap[action]);
			action = this.getGameAction(keyCode);
			keyRepeating[keyActionMap[action]] = false;
			keyRepeatTime[keyActionMap[action]] = 0L;
			keysHeld &= ~(1 << keyActionMap[action]);
		}

	}

	/**
	 * Closes the renderer's store first, then lets the frame loop end.
	 */
	static void shutdown() {
		GameRenderer.closeStore();
		quit = true;
	}

	static int getLineHeight() {
		return fontData[currentFont << 3];
	}

	static int getFontBaseline() {
		return fontData[(currentFont << 3) + 2];
	}

	static int getFontHeight() {
		return images[fontData[(currentFont << 3) + 3]].getHeight();
	}

	static void selectFont(final int index) {
		currentFont = index;
		useAltImage = false;
	}

	static void toggleAltImage() {
		useAltImage = !useAltImage;
	}

	/**
	 * Counts newline characters plus one, so an empty buffer gives 1.
	 */
	static int countLines(final StringBuffer buffer) {
		int bufSize = buffer.length();
		int lineCount = 0;

		for (int index = 0; index < bufSize; ++index)
			if (buffer.charAt(index) == '\n')
				++lineCount;

		return lineCount + 1;
	}

	// parses a "{...}" markup: '^' toggles the font image, two digits give a horizontal offset
	private static int parseMarkup(StringBuffer msgBuffer, int msgIndex) {
		hasOffset = false;
		toggleImage = false;
		char letter;

		while ((letter = msgBuffer.charAt(msgIndex++)) != '}') {
			if (letter == '^') {
				toggleImage = true;
				continue;
			}
			if (letter >= '0' && letter <= '9') {
				hasOffset = true;
				markupOffset = (letter - 48) * 10
						+ msgBuffer.charAt(msgIndex++) - 48;
			}
		}

		msgIndex--;
		return msgIndex;
	}

	/**
	 * Rewrites the buffer in place with newlines. When the running width passes the limit, it
	 * replaces the last space with a newline and resumes after it, or inserts a newline before the
	 * current character if the line has no space. Markup offsets count toward the width.
	 */
	static void wrapText(final StringBuffer buffer, final int maxWidth) {
		short[] pages = fontPages[currentFont];
		byte[] glyphs = fontGlyphs[currentFont];
		int bufSize = buffer.length();
		int breakPoint = -1;
		int lineWidth = 0;

		for (int bufIndex = 0; bufIndex < bufSize; ++bufIndex) {
			char letter = buffer.charAt(bufIndex);
			if (letter == '\n') {
				breakPoint = -1;
				lineWidth = 0;
				continue;
			}
			if (letter == ' ') {
				breakPoint = bufIndex;
			} else if (letter == '{') {
				bufIndex = parseMarkup(buffer, bufIndex);
				if (hasOffset)
					lineWidth += markupOffset;
				continue;
			}

			short page;
			if ((page = pages[letter >> 8 & 255]) >= 0) {
				int glyph = page + (letter & 255) << 3;
				// Each glyph adds its width plus its following spacing.
				lineWidth += glyphs[glyph + 4]
						+ glyphs[glyph + 3];
			}

			if (lineWidth > 150) {
				if (breakPoint < 0) {
					buffer.insert(bufIndex, '\n');
					++bufSize;
				} else {
					buffer.setCharAt(breakPoint, '\n');
					bufIndex = breakPoint + 1;
					breakPoint = -1;
				}

				lineWidth = 0;
			}
		}

	}

	/**
	 * Measures only up to the first newline; the last glyph's trailing spacing is removed.
	 */
	static int measureLine(final StringBuffer buffer) {
		short[] pages = fontPages[currentFont];
		byte[] glyphs = fontGlyphs[currentFont];
		int lineLength = buffer.length();
		int lineWidth = 0;
		int lastGlyph = -1;
		char letter;

		for (int lineIndex = 0; lineIndex < lineLength
				&& (letter = buffer.charAt(lineIndex)) != '\n'; ++lineIndex) {
			if (letter == '{') {
				lineIndex = parseMarkup(buffer, lineIndex);
				if (hasOffset)
					lineWidth += markupOffset;
			} else {
				short page;
				if ((page = pages[letter >> 8 & 255]) >= 0) {
					lastGlyph = page + (letter & 255) << 3;
					lineWidth += glyphs[lastGlyph + 4] + glyphs[lastGlyph + 3];
				}
			}
		}

		// no spacing after the last glyph
		if (lastGlyph >= 0)
			lineWidth -= glyphs[lastGlyph + 3];

		return lineWidth;
	}

	static void setGraphics(final Graphics g) {
		graphics = g;
	}

	/**
	 * Saves only a single clip rectangle, so every pushClip must be matched by popClip before the
	 * next push.
	 */
	static void pushClip(final int x, final int y, final int width,
			final int height) {
		savedX = clipX;
		savedY = clipY;
		savedW = clipW;
		savedH = clipH;
		clipX = x;
		clipY = y;
		clipW = width;
		clipH = height;
	}

	static void popClip() {
		clipX = savedX;
		clipY = savedY;
		clipW = savedW;
		clipH = savedH;
	}

	static void setAnchor(final int anchor) {
		anchorFlags = anchor;
	}

	/**
	 * Draws from the current font's sheet images, one glyph at a time through the clip. Anchor bit
	 * 4 centres the text on (drawX, drawY), bit 1 centres it horizontally in the clip and bit 2
	 * centres it vertically. A '{^}' markup switches between the main and alternate images.
	 */
	static void drawText(final StringBuffer message, int drawX, int drawY) {
		final int base = currentFont << 3;
		short outline;
		// draw the outline pass first when the font has one
		if ((outline = fontData[base + 1]) != 0) {
			// The recursive call runs with the inset set to 0, so it draws the full glyphs, and
			// this call then redraws them clipped inward by outline pixels on each side.
			fontData[base + 1] = 0;
			drawText(message, drawX, drawY);
			fontData[base + 1] = outline;
		}

		Image mainImage = images[fontData[base + 3]];
		Image altImage = images[fontData[base + 4]];
		Image usedImage = useAltImage ? altImage : mainImage;
		int sheetHeight = usedImage.getHeight();
		short[] pages = fontPages[currentFont];
		byte[] glyphs = fontGlyphs[currentFont];
		short lineHeight = fontData[base];
		int messageLen = message.length();
		int startX = drawX;
		int centerX = drawX;
		int lineIndex = 2;
		int markerIndex = 0;
		// Sized to the message length and filled with three shorts per offset markup.
		short[] markers = new short[messageLen];

		if (anchorFlags != 0) {
			// measure every line: lineWidths[0] holds the line count
			int width = 0;
			int lineNo = 1;
			int lastGlyph = -1;

			for (int n = 0; n < messageLen; ++n) {
				char letter;
				if ((letter = message.charAt(n)) == '\n') {
					lineWidths[lineNo] = width;
					if (lastGlyph >= 0) {
						lineWidths[lineNo] -= glyphs[lastGlyph + 3];
						lastGlyph = -1;
					}

					lineHeights[lineNo] = lineHeight;
					width = 0;
					++lineNo;
				} else if (letter == '{') {
					n = parseMarkup(message, n);
					if (hasOffset)
						width += markupOffset;
				} else {
					short page;
					if ((page = pages[letter >> 8 & 255]) >= 0) {
						lastGlyph = page + (letter & 255) << 3;
						width += glyphs[lastGlyph + 4] + glyphs[lastGlyph + 3];
					}
				}
			}

			lineWidths[lineNo] = width;
			if (lastGlyph >= 0)
				lineWidths[lineNo] -= glyphs[lastGlyph + 3];

			lineHeights[lineNo] = lineHeight;
			lineWidths[0] = lineNo;
			lineHeights[0] = lineNo;
			if ((anchorFlags & 4) != 0) {
				drawX -= lineWidths[1] >> 1;
				drawY = drawY - (lineWidths[0] * fontData[base] >> 1)
						- fontData[base + 2] + (sheetHeight >> 1);
			} else {
				if ((anchorFlags & 1) != 0) {
					centerX = clipX + (clipW >> 1);
					drawX = centerX - (lineWidths[1] >> 1);
				}

				if ((anchorFlags & 2) != 0)
					drawY = clipY + (clipH >> 1)
							- (lineWidths[0] * fontData[base] >> 1)
							- fontData[base + 2] + (sheetHeight >> 1);
			}
		}

		int index = 0;
		// Lines are culled against the clip: rows ending above clipY are skipped, and drawing
		// stops at the first baseline at or below the bottom.
		int top = clipY - lineHeight;
		int bottom = clipY + clipH;
		if (drawY >= bottom)
			return;

		if (drawY < top) {
			// skip lines above the clip area
			for (; index < messageLen && drawY < top; ++index) {
				char letter;
				if ((letter = message.charAt(index)) == '\n') {
					++lineIndex;
					drawY += lineHeight;
				} else if (letter == '{') {
					index = parseMarkup(message, index);
					if (toggleImage) {
						if (usedImage == mainImage)
							usedImage = altImage;
						else
							usedImage = mainImage;
					}
				}
			}

			// Bits 1 and 4 both centre lines horizontally, and bit 4 centres on the original
			// drawX.
			if ((anchorFlags & 5) != 0)
				drawX = centerX - (lineWidths[lineIndex - 1] >> 1);
			else
				drawX = startX;
		}

		for (; index < messageLen; ++index) {
			char letter;
			if ((letter = message.charAt(index)) == '\n') {
				if ((drawY += lineHeight) >= bottom)
					return;

				if ((anchorFlags & 5) != 0)
					drawX = centerX - (lineWidths[lineIndex++] >> 1);
				else
					drawX = startX;
			} else if (letter == '{') {
				index = parseMarkup(message, index);
				if (toggleImage) {
					if (usedImage == mainImage)
						usedImage = altImage;
					else
						usedImage = mainImage;
				}

				if (hasOffset) {
					markers[markerIndex++] = (short) drawX;
					markers[markerIndex++] = (short) drawY;
					markers[markerIndex++] = (short) markupOffset;
					drawX += markupOffset;
				}
			} else {
				short page;
				if ((page = pages[letter >> 8 & 255]) >= 0) {
					int glyph = page + (letter & 255) << 3;
					// The clip is reset for each glyph and narrowed to its rectangle, so the sheet
					// can be drawn whole and only this glyph shows.
					graphics.setClip(clipX, clipY, clipW, clipH);
					graphics.clipRect(drawX + outline, drawY - glyphs[glyph + 5]
									+ glyphs[glyph + 2] + outline,
							glyphs[glyph + 4] - (outline << 1),
							glyphs[glyph + 5] - (outline << 1));
					// The sheet is shifted left by the glyph's x and placed so its bottom rows, of
					// the glyph's height, fall in the clip. Example: a sheet of height 16, a glyph
					// of height 10 and an ascent of 8 put the clip top at drawY-2 and the sheet
					// top at drawY-8, so sheet rows 6 to 15 are visible.
					graphics.drawImage(usedImage,
							drawX
									- (((glyphs[glyph + 1] & 255) << 8) + (glyphs[glyph] & 255)),
							drawY - sheetHeight + glyphs[glyph + 2], 0);
					drawX += glyphs[glyph + 4] + glyphs[glyph + 3];
				}
			}
		}

	}

	/**
	 * Rethrows any Throwable without declaring it: the unchecked cast is erased, so checked
	 * exceptions pass through. The return type lets callers write throw sneakyThrow(t) so the
	 * compiler sees the branch end.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			final Throwable thrown) throws T {
		throw (T) thrown;
	}

	static {
		// Builds the byte table for the reflected CRC-32 polynomial used by PNG.
		for (int i = 0; i < 256; ++i) {
			int b = i;
			for (int j = 0; j < 8; ++j) {
				if ((b & 1) != 0)
					b = 0xEDB88320 ^ (b >>> 1);
				else
					b >>>= 1;
			}
			crcTable[i] = b;
		}
		// Twenty entries cover action bits 0 to 19.
		keyRepeatTime = new long[20];
		keyDownTime = new long[20];
		keyRepeating = new boolean[20];
		keyActionMap = new byte[64];
		// The timer starts unset and paused; run resumes it and sets it to 0.
		timerStart = -1L;
		timerPaused = true;
		// borderDrawn starts true so paint skips the bars until run has computed the offsets and
		// cleared the flag.
		borderDrawn = true;
		sinTable = new short[128];
		// quarter sine wave from a fixed-point polynomial
		long angle = 0L;
		long step = 28296951007019008L;
		for (int i = 0; i < sinTable.length; ++i) {
			int x = (int) (angle >> 32);
			int x2 = (int) ((long) x * x >> 29);
			int poly = (int) ((long) -13 * x2 >> 29) + 1479;
			poly = (int) ((long) poly * x2 >> 29) - 106522;
			poly = (int) ((long) poly * x2 >> 29) + 4473924;
			poly = (int) ((long) poly * x2 >> 29) - 89478485;
			int value = (int) (((long) poly * x2 >> 29) * x >> 29) + x;
			// Each fixed-point result is shifted right 14 bits to fit in a short, and sinFixed
			// shifts it back left by 5.
			sinTable[i] = (short) (value >> 14);
			angle += step;
		}
		images = new Image[64];
		imageFrames = new short[64];
		imageNames = new String[32];
		imageSlots = new short[32];
		imageKeys = new int[32];
		textBuffer = new StringBuffer(768);
		cursor = 0;
		fontData = new short[48];
		lineWidths = new int[64];
		lineHeights = new int[64];
		fontGlyphs = new byte[6][];
		fontPages = new short[6][];
	}
}
