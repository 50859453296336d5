/*
 * Runs the whole game in MicroEmulator through Emulator, with a fresh MIDlet for each test that
 * the @After step shuts down. The tests walk the menu and check that the sound setting and best
 * time survive a restart through the record store. They play a level by steering toward each item,
 * follow the music through its end and through pausing the app, and pin down how keys map to
 * actions and when the press, repeat and release rules fire. frameTime is read or set through
 * reflection, so the tests wait on the loop's frames rather than on fixed delays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameTest {

	/**
	 * Each test starts its own emulator, so each must end it here before the next one starts.
	 */
	@After
	public void stop() {
		Emulator.stop();
	}

	private static int pixel(final Image image, final int x, final int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	private static Player music() {
		// Slot 0 is the one GameRenderer loads the music into.
		return ((Player[]) Emulator.get("GameScreen", "players"))[0];
	}

	private static boolean isKey(final String rule, final int action) {
		return (Boolean) Emulator.call("GameScreen", rule, action);
	}

	@Test
	public void startsToTheMenuThatMovesSwitchesSoundAndExits() throws Exception {
		Emulator.start();
		Image[] images = (Image[]) Emulator.get("GameScreen", "images");
		// the font's metrics, its strip, and the strip in the other colour
		assertEquals(12, Emulator.call("GameScreen", "getLineHeight"));
		// 0xf07828 is the font's orange; the alternate image differs at the same point because its
		// hue is turned.
		assertEquals(0xf07828, pixel(images[0], 9, 4));
		assertNotEquals(0xf07828, pixel(images[1], 9, 4));

		// The selection goes from 0 to 1 (Sound), then fire turns sound off; down, down, up then
		// goes 2, 0 by wrapping, and back to 2.
		Emulator.tap(Emulator.DOWN);
		assertEquals(1, Emulator.integer("GameRenderer", "selection"));
		Emulator.tap(Emulator.FIRE);
		assertEquals(false, Emulator.get("GameRenderer", "soundOn"));
		Emulator.tap(Emulator.DOWN);
		Emulator.tap(Emulator.DOWN);
		Emulator.tap(Emulator.UP);
		assertEquals(2, Emulator.integer("GameRenderer", "selection"));
		// Taken before Exit so the test can check afterward that it was closed.
		RecordStore store = (RecordStore) Emulator.get("GameRenderer", "store");
		// The left soft key chooses Exit like fire does; the key is never released because the
		// MIDlet ends.
		Emulator.key(Emulator.LEFT_SOFT, true);
		Emulator.ended();
		try {
			store.getNumRecords();
			fail("the store is still open");
		} catch (RecordStoreNotOpenException e) {
		}

		// the setting is read back at the next start
		Emulator.restart();
		assertEquals(false, Emulator.get("GameRenderer", "soundOn"));
	}

	@Test
	public void playPicksUpEveryItemAgainstTheClockAndKeepsTheBestTime() {
		Emulator.start();
		Emulator.tap(Emulator.FIRE);
		assertEquals(1, Emulator.integer("GameScreen", "backend"));
		Image[] images = (Image[]) Emulator.get("GameScreen", "images");
		assertEquals(176, images[2].getWidth());
		assertEquals(176, images[2].getHeight());
		assertEquals(12, images[3].getWidth());
		assertEquals(12, ((short[]) Emulator.get("GameScreen", "imageFrames"))[3]);

		// the field, the items, the player and the status line, as painted
		Image shot = Image.createImage(176, 220);
		Emulator.call("GameScreen", "paint", shot.getGraphics());
		// The game is drawn offsetY rows down the 220 high shot, so every row below is shifted by
		// it.
		int top = Emulator.integer("GameScreen", "offsetY");
		int[] items = (int[]) Emulator.get("GameRenderer", "items");
		assertEquals(0x145a28, pixel(shot, 1, top + 1));
		// An item's centre is 4 pixels into its 8 by 8 square.
		assertEquals(0xffff00, pixel(shot, items[0] + 4, items[1] + top + 4));
		assertEquals(0x50a0ff, pixel(shot, Emulator.integer("GameRenderer", "playerX") + 5,
				Emulator.integer("GameRenderer", "playerY") + top + 5));
		// Part of the orange status text that starts at row 188.
		assertEquals(0xf07828, pixel(shot, 9, top + 190));

		// the right soft key goes back at once, with no time
		Emulator.tap(Emulator.RIGHT_SOFT);
		assertEquals(0, Emulator.integer("GameScreen", "backend"));
		assertEquals(0, Emulator.integer("GameRenderer", "bestTime"));

		Emulator.tap(Emulator.FIRE);
		int[] keys = { Emulator.LEFT, Emulator.RIGHT, Emulator.UP, Emulator.DOWN };
		// Picked items are replaced by the last one, so items[0] and items[1] are always the next
		// live target; the loop ends when the cleared level returns to the menu.
		for (int frame = 0; Emulator.integer("GameScreen", "backend") == 1; ++frame) {
			assertTrue(frame < 1000);
			items = (int[]) Emulator.get("GameRenderer", "items");
			int dx = items[0] - Emulator.integer("GameRenderer", "playerX");
			int dy = items[1] - Emulator.integer("GameRenderer", "playerY");
			boolean[] held = { dx < 0, dx > 0, dy < 0, dy > 0 };
			for (int n = 0; n < 4; ++n)
				Emulator.key(keys[n], held[n]);
			Emulator.frames(1);
		}
		for (int key : keys)
			Emulator.key(key, false);
		assertEquals(0, Emulator.integer("GameRenderer", "itemsLeft"));
		int best = Emulator.integer("GameRenderer", "bestTime");
		assertTrue(best > 0);

		// kept in the store by Exit, and read back at the next start
		Emulator.tap(Emulator.DOWN);
		Emulator.tap(Emulator.DOWN);
		Emulator.key(Emulator.FIRE, true);
		Emulator.restart();
		assertEquals(best, Emulator.integer("GameRenderer", "bestTime"));
	}

	@Test
	public void musicPlaysAgainAndPausesWithTheClock() throws Exception {
		Emulator.start();
		Player first = music();
		Emulator.waitFor(() -> first.getState() == Player.STARTED);
		// at its end the music plays again
		Emulator.waitFor(() -> music() != first && music() != null
				&& music().getState() == Player.STARTED);

		// Play starts the clock, so pausing the app can be seen to stop it.
		Emulator.tap(Emulator.FIRE);
		MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(Player.PREFETCHED, music().getState());
		int time = (Integer) Emulator.call("GameScreen", "getElapsedTime");
		Thread.sleep(100);
		assertEquals(time, Emulator.call("GameScreen", "getElapsedTime"));
		MIDletBridge.getMIDletAccess().startApp();
		// The loop has to run again before the music and clock are checked as resumed.
		Emulator.frames(2);
		assertEquals(Player.STARTED, music().getState());
		assertTrue((Integer) Emulator.call("GameScreen", "getElapsedTime") > time);

		// sound off stops it for good
		Emulator.tap(Emulator.RIGHT_SOFT);
		// Right soft returns to the menu with Play selected, so one down reaches Sound.
		Emulator.tap(Emulator.DOWN);
		Emulator.tap(Emulator.FIRE);
		// Five frames give playMusic the chance to restart the music, which it must not do with
		// sound off.
		Emulator.frames(5);
		assertEquals(Player.PREFETCHED, music().getState());
		assertFalse((Boolean) Emulator.call("GameScreen", "isMusicPlaying"));
	}

	@Test
	public void keysMapToActionsWithTheirFrameDelayRepeatAndTapRules() {
		Emulator.start();
		// nothing reads the keys but the test
		Emulator.set("GameScreen", "backend", 2);
		// Each pair is a key code and the action it must hold; '5' gives both 19 and 14.
		int[][] actions = { { Emulator.LEFT, 1 }, { Emulator.RIGHT, 2 }, { Emulator.UP, 3 },
				{ Emulator.DOWN, 4 }, { Emulator.FIRE, 19 }, { '4', 1 }, { '6', 2 }, { '2', 3 },
				{ '8', 4 }, { '5', 19 }, { '5', 14 }, { Emulator.LEFT_SOFT, 5 },
				{ Emulator.RIGHT_SOFT, 6 }, { '*', 7 }, { '#', 8 }, { '0', 9 }, { '9', 18 } };
		for (int[] action : actions) {
			Emulator.key(action[0], true);
			assertTrue(action[0] + " " + action[1], isKey("isKeyHeld", action[1]));
			Emulator.key(action[0], false);
			assertFalse(isKey("isKeyHeld", action[1]));
		}

		// pressed now: the first frame only
		Emulator.key('#', true);
		Emulator.frames(1);
		assertTrue(isKey("isKeyPressedNow", 8));
		Emulator.frames(1);
		assertFalse(isKey("isKeyPressedNow", 8));
		Emulator.key('#', false);

		// the loop paused, the frame's time is the test's
		MIDletBridge.getMIDletAccess().pauseApp();
		Emulator.set("GameScreen", "frameTime", 10000L);
		Emulator.key(Emulator.DOWN, true);
		// A held key triggers at once, again after 500 ms, then every 250 ms, so 10000, 10500 and
		// 10750 fall before 11000.
		long[] triggers = { 10000, 10500, 10750 };
		for (long time = 10000, n = 0; time < 11000; time += 10) {
			Emulator.set("GameScreen", "frameTime", time);
			if ((Boolean) Emulator.call("GameScreen", "isKeyTriggered", 4, 0))
				assertEquals(triggers[(int) n++], time);
		}
		Emulator.key(Emulator.DOWN, false);
		assertFalse((Boolean) Emulator.call("GameScreen", "isKeyTriggered", 4, 0));

		// released: after a tap of up to 750 ms, once
		Emulator.set("GameScreen", "frameTime", 20000L);
		Emulator.key(Emulator.DOWN, true);
		Emulator.key(Emulator.DOWN, false);
		Emulator.set("GameScreen", "frameTime", 20750L);
		assertTrue(isKey("isKeyReleased", 4));
		// The release is reported only once.
		assertFalse(isKey("isKeyReleased", 4));
		Emulator.key(Emulator.DOWN, true);
		Emulator.key(Emulator.DOWN, false);
		// 21501 is 751 ms after the second press at 20750, past the 750 of the rule.
		Emulator.set("GameScreen", "frameTime", 21501L);
		assertFalse(isKey("isKeyReleased", 4));
	}
}
