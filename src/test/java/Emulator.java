import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// GameMain in MicroEmulator's headless device: the game's classes come from
// the emulator's MIDlet class loader, so the tests reach them by reflection
final class Emulator {
	/**
	 * Negative codes for the arrows, fire and soft keys; GameTest maps each to its action number.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
			LEFT_SOFT = -6, RIGHT_SOFT = -7;
	private static ClassLoader loader;

	// a new emulator, with an empty record store
	static void start() {
		Headless.main(new String[] { "GameMain" });
		loaded();
	}

	// the MIDlet, once it has ended, started again in the same emulator
	// and record store
	static void restart() {
		// The old loop must have ended before initMIDlet starts a new one.
		ended();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		loaded();
	}

	// the MIDlet ended by shutdown, before another one starts: an old one
	// that ends later would end the emulator's current MIDlet with it
	static void stop() {
		call("GameScreen", "shutdown");
		ended();
	}

	static void ended() {
		waitFor(() -> !((Thread) get("GameScreen", "loopThread")).isAlive()
				&& !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMain"));
	}

	private static void loaded() {
		// get, set and call resolve names through this loader, so it is set before the first
		// waitFor reads GameScreen.
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		// images[1] is the last image loadGame's queue loads; two more frames let the loop run.
		waitFor(() -> ((Object[]) get("GameScreen", "images"))[1] != null);
		frames(2);
	}

	static Object get(final String type, final String name) {
		try {
			Field field = Class.forName(type, true, loader).getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int integer(final String type, final String name) {
		return ((Number) get(type, name)).intValue();
	}

	static void set(final String type, final String name, final Object value) {
		try {
			Field field = Class.forName(type, true, loader).getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	// a static method, or one of the game's screen
	static Object call(final String type, final String name, final Object... args) {
		try {
			// The first method with that name and argument count is taken; overloads are told
			// apart only by count.
			for (Method method : Class.forName(type, true, loader).getDeclaredMethods())
				if (method.getName().equals(name) && method.getParameterCount() == args.length) {
					method.setAccessible(true);
					// Instance methods run on GameScreen's instance field.
					return method.invoke(Modifier.isStatic(method.getModifiers()) ? null
							: get("GameScreen", "instance"), args);
				}
		} catch (InvocationTargetException e) {
			// The game's own exception, not the reflection wrapper, fails the test.
			throw new AssertionError(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError(name);
	}

	// a key as the emulator sends it to the game's screen
	static void key(final int code, final boolean down) {
		call("GameScreen", down ? "keyPressed" : "keyReleased", code);
	}

	static void tap(final int code) {
		key(code, true);
		// Held two frames, so the loop sees it pressed, then one frame after release.
		frames(2);
		key(code, false);
		frames(1);
	}

	// waits until the game's loop has begun this many more frames
	static void frames(final int count) {
		for (int n = 0; n < count; ++n) {
			Object time = get("GameScreen", "frameTime");
			// A new frameTime marks a new frame; the boxed values are compared with equals.
			waitFor(() -> !time.equals(get("GameScreen", "frameTime")));
		}
	}

	static void waitFor(final BooleanSupplier done) {
		// Ten seconds, polled every millisecond.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
