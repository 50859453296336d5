/*
 * Keeps a small game's state in static fields and runs its two modes: a menu of Play, Sound and
 * Exit, and a level where the player walks over a background picking up 8 by 8 items against the
 * clock. loadGame reads the sound flag and best time from the record store, then loads the font
 * and music, and closeStore writes both back. updateGameState and paintScreen run the menu, while
 * update and paint run the level. Play sets GameScreen.backend to 1 and leaving the level sets it
 * back to 0. The methods taking a stream and a key turn a loaded resource into font metrics, an
 * image or the level table.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameRenderer {
	private static final String[] entries = { "Play", "Sound ", "Exit" };
	/**
	 * Opened in loadGame and kept open until closeStore writes record 1 through it and closes it.
	 */
	private static RecordStore store;
	private static boolean soundOn;
	/**
	 * In milliseconds; 0 means no time yet, so the first finished level always sets it.
	 */
	private static int bestTime;
	private static int selection;
	private static int playerX;
	private static int playerY;
	/**
	 * Counts only the frames in which the player moved; paint picks the walking frame from it.
	 */
	private static int playerStep;
	/**
	 * Pairs of x then y, one pair per item; only the first itemsLeft pairs are live.
	 */
	private static int[] items;
	private static int itemsLeft;

	static void loadGame() {
		soundOn = true;
		try {
			// Any store failure leaves sound on and no best time.
			store = RecordStore.openRecordStore("game", true);
			if (store.getNumRecords() > 0) {
				byte[] data = store.getRecord(1);
				soundOn = data[0] != 0;
				// The masks stop each byte from sign-extending, so bytes 00 01 11 70 give 70000.
				bestTime = (data[1] & 255) << 24 | (data[2] & 255) << 16
						| (data[3] & 255) << 8 | data[4] & 255;
			}
		} catch (RecordStoreException e) {
		}

		// the queue loads its last first: the metrics, the strip, then the
		// alternate strip that paintScreen waits for
		GameScreen.addSingleFrameImage(0, "/font.png");
		GameScreen.addImageOpaque(1, "/font.png", 1);
		GameScreen.addImageWithKey(0, 0, 1, "/font.dat");
		// Each loadNextImage takes one queued entry, so the font is complete before the music
		// loads.
		while (GameScreen.getImageQueueSize() > 0)
			GameScreen.loadNextImage();
		GameScreen.loadMusic(0, "/music.mid");
		GameScreen.resetMusic(false, soundOn);
	}

	static void closeStore() {
		// The layout loadGame reads: a sound byte, then 70000 as 00 01 11 70.
		byte[] data = { (byte) (soundOn ? 1 : 0), (byte) (bestTime >> 24),
				(byte) (bestTime >> 16), (byte) (bestTime >> 8), (byte) bestTime };
		try {
			// An empty store gets record 1 by adding it; after that the record is overwritten in
			// place.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	static void loadFromStream(final InputStream in, final int key) {
		GameScreen.loadFont(in, key);
	}

	// the alternate font image: the strip with its hue turned
	static Image loadImage(final int length, final int key) {
		// The strip's PNG must already be in GameScreen.pngBuffer, length bytes long; the PLTE's
		// CRC is made again after the hue turn so the bytes passed to createImage match.
		GameScreen.findChunks(length);
		GameScreen.applyHue(128, 0, 0);
		GameScreen.finishPaletteChunk();
		return Image.createImage(GameScreen.pngBuffer, 0, length);
	}

	// an .img file: width and height, then what beginImage and readRegion read
	static Image decodeImage(final InputStream in, final int length,
			final int key) {
		try {
			// Two bytes each, high byte first.
			int width = in.read() << 8 | in.read();
			int height = in.read() << 8 | in.read();
			GameScreen.beginImage(width, height, in, false);
			GameScreen.readRegion(0, 0, width, height, in);
		} catch (IOException e) {
			return null;
		}
		return GameScreen.finishImage();
	}

	// the level table: player's start, item count, then each item's place
	static void readTable(final InputStream in, final int key) {
		try {
			playerX = in.read();
			playerY = in.read();
			// The count byte is of items, two entries each: a count of 3 gives 6 entries and
			// itemsLeft 3; every coordinate is one byte, 0 to 255.
			items = new int[in.read() << 1];
			for (int n = 0; n < items.length; ++n)
				items[n] = in.read();
			itemsLeft = items.length >> 1;
		} catch (IOException e) {
		}
	}

	static void updateGameState() {
		playMusic();
		// Adding 2 modulo 3 steps back one entry, so 0 goes to 2; adding 1 wraps 2 to 0.
		if (GameScreen.isKeyTriggered(3, 0))
			selection = (selection + 2) % 3;
		if (GameScreen.isKeyTriggered(4, 0))
			selection = (selection + 1) % 3;
		// Action 19 is fire; action 5 is the left soft key in the key test.
		if (!GameScreen.isKeyPressedNow(19) && !GameScreen.isKeyPressedNow(5))
			return;

		if (selection == 0) {
			GameScreen.backend = 1;
			// All of the level is loaded before the clock is set to zero and started, so loading
			// time is never counted.
			GameScreen.addImage("/level.dat", 0);
			GameScreen.addSingleFrameImage(2, "/level.img");
			GameScreen.addImageFrames(3, "/player.img", 2);
			while (GameScreen.getImageQueueSize() > 0)
				GameScreen.loadNextImage();
			GameScreen.timerControl(5, 0);
			GameScreen.timerControl(1, 0);
		} else if (selection == 1) {
			if (soundOn)
				GameScreen.stopPlayer(0);
			// The player is stopped while sound is still on, before the flag flips.
			soundOn = !soundOn;
			GameScreen.resetMusic(false, soundOn);
			GameScreen.playPlayer(0);
		} else
			GameScreen.shutdown();
	}

	static void update() {
		playMusic();
		int width = GameScreen.images[3].getWidth();
		int height = GameScreen.imageFrames[3];
		int x = playerX;
		int y = playerY;
		// Each held direction moves 2 pixels a frame; opposite keys cancel out.
		if (GameScreen.isKeyHeld(1))
			x -= 2;
		if (GameScreen.isKeyHeld(2))
			x += 2;
		if (GameScreen.isKeyHeld(3))
			y -= 2;
		if (GameScreen.isKeyHeld(4))
			y += 2;
		// within the background
		x = Math.max(0, Math.min(x, GameScreen.images[2].getWidth() - width));
		y = Math.max(0, Math.min(y, GameScreen.images[2].getHeight() - height));
		// Pushing against an edge leaves the walk frame unchanged.
		if (x != playerX || y != playerY)
			++playerStep;
		playerX = x;
		playerY = y;

		// Scanning downward means a pair moved into a picked slot has already been tested this
		// frame; boxes overlap when each starts before the other ends.
		for (int n = (itemsLeft << 1) - 2; n >= 0; n -= 2)
			if (items[n] < x + width && x < items[n] + 8
					&& items[n + 1] < y + height && y < items[n + 1] + 8) {
				// the last item takes the place of the one picked up
				--itemsLeft;
				items[n] = items[itemsLeft << 1];
				items[n + 1] = items[(itemsLeft << 1) + 1];
			}

		// Otherwise only action 6, the right soft key, leaves early, and no time is kept.
		if (itemsLeft == 0) {
			int time = GameScreen.getElapsedTime();
			if (bestTime == 0 || time < bestTime)
				bestTime = time;
		} else if (!GameScreen.isKeyPressedNow(6))
			return;

		GameScreen.backend = 0;
		GameScreen.releaseImages(2);
	}

	static void paintScreen(final Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		// the screen shows before loadGame has loaded the font
		if (GameScreen.images[1] == null)
			return;
		StringBuffer text = GameScreen.textBuffer;
		text.setLength(0);
		for (int n = 0; n < entries.length; ++n) {
			String mark = n == selection ? "{^}" : "";
			text.append(mark).append(entries[n]);
			if (n == 1)
				text.append(soundOn ? "on" : "off");
			text.append(mark).append('\n');
		}

		if (bestTime > 0)
			appendTime(text.append("\nBest "), bestTime);
		drawBuffer(g, 3, 0, 0, 208);
	}

	static void paint(final Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.drawImage(GameScreen.images[2], 0, 0, 0);
		g.setColor(0xffff00);
		for (int n = 0; n < itemsLeft << 1; n += 2)
			g.fillRect(items[n], items[n + 1], 8, 8);

		// the player's current frame
		int height = GameScreen.imageFrames[3];
		// The clip shows one frame; playerStep >> 2 & 1 lifts the image one frame height, so steps
		// 0 to 3 show the first frame and 4 to 7 the second.
		g.setClip(playerX, playerY, GameScreen.images[3].getWidth(), height);
		g.drawImage(GameScreen.images[3], playerX, playerY
				- (playerStep >> 2 & 1) * height, 0);
		StringBuffer text = GameScreen.textBuffer;
		text.setLength(0);
		// {16} adds a 16 pixel gap before the count.
		appendTime(text.append("Time "), GameScreen.getElapsedTime())
				.append("{16}Left ").append(itemsLeft);
		// Drawn from the point 8, 188, in the bottom 32 rows.
		drawBuffer(g, 0, 8, 188, 32);
	}

	static boolean handleCommand(final int command, final int arg) {
		// Command 6 restarts the music only if sound is on.
		if (command == 0)
			GameScreen.stopPlayer(0);
		else if (command == 6 && soundOn)
			GameScreen.playPlayer(0);
		return true;
	}

	static boolean handlePlayCommand(final int command, final int arg) {
		// In play, 0 also pauses the clock and 1 starts it, then the music is handled as in the
		// menu.
		if (command == 0)
			GameScreen.timerControl(0, 0);
		else if (command == 1)
			GameScreen.timerControl(1, 0);
		return handleCommand(command, arg);
	}

	// music that has ended plays again; the emulator closes a player at
	// its end, so it is loaded anew with sound off for the close
	private static void playMusic() {
		if (!soundOn || GameScreen.isMusicPlaying())
			return;
		GameScreen.resetMusic(false, false);
		GameScreen.loadMusic(0, "/music.mid");
		GameScreen.resetMusic(false, true);
		GameScreen.playPlayer(0);
	}

	private static StringBuffer appendTime(final StringBuffer text,
			final int time) {
		// Milliseconds become seconds with one truncated decimal: 12345 gives 12.3.
		return text.append(time / 1000).append('.').append(time / 100 % 10);
	}

	// draws the text buffer in a clip of the given height at the bottom
	private static void drawBuffer(final Graphics g, final int anchor,
			final int x, final int y, final int height) {
		GameScreen.setGraphics(g);
		GameScreen.setAnchor(anchor);
		GameScreen.pushClip(0, 208 - height, 176, height);
		GameScreen.drawText(GameScreen.textBuffer, x, y);
		GameScreen.popClip();
	}
}
