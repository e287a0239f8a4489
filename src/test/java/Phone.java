/*
 * Test helper: starts TheMidlet the way the phone does, through MicroEmulator's headless launcher
 * on a thread of its own, and plays it through GameCanvas's key events.
 */
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

class Phone
{
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, LEFT = -3, RIGHT = -4, KEY_1 = 49, KEY_2 = 50;

	static Thread launcher, game;
	static TheMidlet midlet;

	// Starts a new game and waits until its menu takes keys.
	static TheMidlet start() throws Exception
	{
		stop();
		// The statics outlive the last game: its keys stay held.
		Arrays.fill(GameCanvas.keyState, 0);
		Sprite.heldKeys = 0;
		Sprite.currentKeys = 0;
		TheMidlet.currentScreen = -1;
		launcher = new Thread(() -> Headless.main(
				new String[] { "--rms", "memory", "--appclassloader", "system", "TheMidlet" }));
		launcher.setDaemon(true);
		launcher.start();
		waitFor("the frame loop to run", () -> !frameLoops().isEmpty());
		game = frameLoops().get(0);
		waitFor("the intro to reach the menu", () -> TheMidlet.currentScreen == 1);
		Field field = Sprite.class.getDeclaredField("midlet");
		field.setAccessible(true);
		midlet = (TheMidlet) field.get(null);
		waitFor("the menu to take keys", () -> midlet.sprites[0].tickCount > 15);
		return midlet;
	}

	// Ends the frame loop, as quitting does, and waits for the game to stop.
	static void stop() throws InterruptedException
	{
		long end = System.currentTimeMillis() + 60000;
		while (game != null && game.isAlive())
		{
			if (System.currentTimeMillis() > end)
				fail("the game did not stop");
			TheMidlet.nextScreen = 123;
			game.join(100);
		}
	}

	// The threads that run TheMidlet.runGame.
	static List<Thread> frameLoops()
	{
		List<Thread> loops = new ArrayList<>();
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			if (thread.getKey().isAlive() && Arrays.stream(thread.getValue())
					.anyMatch(frame -> frame.getMethodName().equals("runGame")))
				loops.add(thread.getKey());
		return loops;
	}

	static void waitFor(String what, BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	// Holds a key until the game has done what it should, lets it go and waits for a frame to see
	// that, since a frame tells presses by the keys held at the frame before.
	static void press(int code, String what, BooleanSupplier done)
	{
		midlet.gameScreen.keyPressed(code);
		waitFor(what, done);
		midlet.gameScreen.keyReleased(code);
		waitFor("the release to be seen",
				() -> midlet.gameScreen.lastHeldKeys == Sprite.heldKeys || !game.isAlive());
	}

	// The texts of the text sprites on screen, macros unexpanded.
	static List<String> texts()
	{
		List<String> texts = new ArrayList<>();
		for (Sprite sprite : midlet.sprites)
			if (sprite.slotIndex >= 0 && sprite.behavior == 99)
				texts.add(sprite.text);
		return texts;
	}

	static Object call(Object target, String name, Object... args) throws Exception
	{
		for (Method method : target.getClass().getDeclaredMethods())
			if (method.getName().equals(name))
			{
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		throw new NoSuchMethodException(name);
	}
}
