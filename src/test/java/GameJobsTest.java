/*
 * One test a job of the game, each from a new start of TheMidlet in MicroEmulator.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Every test gets a game freshly started by Phone.start and ended by Phone.stop, but the statics
 * of Sprite and TheMidlet carry over from test to test, so tests read the current music and level
 * settings instead of assuming defaults.
 */
public class GameJobsTest
{
	/**
	 * Indexed by Sprite.musicSetting and Sprite.levelSetting, giving the word the menu shows after
	 * "1. music " and "2. level ".
	 */
	static final String[] MUSIC = { "loud", "quiet", "off" };
	static final String[] LEVEL = { "easy", "medium", "hard" };

	TheMidlet midlet;

	@Before
	public void start() throws Exception
	{
		midlet = Phone.start();
	}

	@After
	public void stop() throws Exception
	{
		Phone.stop();
	}

	@Test
	public void introLoadsTheImagesThenOpensTheMenuAndStartsTheTimer() throws Exception
	{
		// The launcher thread ends once Headless.main returns, which shows startApp returned while
		// the frame loop thread keeps running; Phone.start then ends that loop before starting
		// again.
		Phone.waitFor("startApp to return while the game plays", () -> !Phone.launcher.isAlive());
		// A second start in the same VM loads its own images again.
		midlet = Phone.start();
		assertEquals(1, TheMidlet.currentScreen);
		// Each image slot checked holds its own index in imageLoaded, e.g. imageLoaded[9] is 9.
		for (int image : new int[] { 2, 3, 4, 9 })
		{
			assertEquals(image, TheMidlet.imageLoaded[image]);
			assertNotNull(midlet.images[image]);
		}
		// Taken before waiting, so only ticks counted after the menu is up pass the check.
		int ticks = midlet.clock.value;
		Phone.waitFor("the timer to tick", () -> midlet.clock.value > ticks + 2);
	}

	@Test
	public void menuShowsPiecesChickensLabelsAndTutorial()
	{
		int pieces = 0, chickens = 0;
		for (Sprite sprite : midlet.sprites)
		{
			// A slotIndex of -1 marks an unused sprite, so only sprites in play are counted.
			if (sprite.slotIndex >= 0 && sprite.behavior == 1000)
				pieces++;
			if (sprite.slotIndex >= 0 && sprite.behavior == 1001)
				chickens++;
		}
		assertEquals(5, pieces);
		assertEquals(15, chickens);
		assertTrue(Phone.texts().containsAll(Arrays.asList("start game", "exit",
				"1. music " + MUSIC[Sprite.musicSetting], "2. level " + LEVEL[Sprite.levelSetting])));
		// Texts are read unexpanded, so the caption is matched with its leading macro letter.
		Phone.waitFor("the first tutorial caption", () -> Phone.texts().contains("Zcatch those eggs"));
	}

	@Test
	public void keyOneStepsMusicAndRestartsTheTrackAtItsVolume()
	{
		// With no sound device MicroEmulator's player keeps no volume, so one that notes its calls
		// stands in for the track.
		List<String> calls = new CopyOnWriteArrayList<>();
		// The proxy is both the Player and, through getControl returning itself, its
		// VolumeControl, so every call the game makes is noted as its name and first argument,
		// e.g. "setLevel 50".
		midlet.gameScreen.players[0] = (Player) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Player.class, VolumeControl.class }, (player, method, args) ->
				{
					calls.add(method.getName() + (args == null ? "" : " " + args[0]));
					return method.getName().equals("getControl") ? player : args == null ? null : args[0];
				});
		for (int step = 0; step < 3; step++)
		{
			// Steps wrap, e.g. off (2) goes to loud (0), so three steps visit every setting from
			// wherever it started.
			int music = (Sprite.musicSetting + 1) % 3;
			// Cleared first, so the "stop" the press waits for belongs to this step.
			calls.clear();
			Phone.press(Phone.KEY_1, "music " + MUSIC[music], () -> Sprite.musicSetting == music
					&& Phone.texts().contains("1. music " + MUSIC[music]) && calls.contains("stop"));
			// Loud (0) restarts at level 100 and quiet (1) at 50, from 100 - 50 * music; off (2)
			// only stops the track.
			if (music != 2)
			{
				Phone.waitFor("the track to restart", () -> calls.contains("start"));
				assertTrue(calls.toString(), calls.contains("setLevel " + (100 - 50 * music)));
			}
			else
				assertEquals(Arrays.asList("stop"), calls);
		}
	}

	@Test
	public void keyTwoStepsLevel()
	{
		for (int step = 0; step < 3; step++)
		{
			int level = (Sprite.levelSetting + 1) % 3;
			Phone.press(Phone.KEY_2, "level " + LEVEL[level], () -> Sprite.levelSetting == level
					&& Phone.texts().contains("2. level " + LEVEL[level]));
		}
	}

	@Test
	public void gameStartsAtItsLevelMovesTheBasketAndRecordsTheScoreWhenLivesRunOut()
	{
		// Read before starting, since the level picks the lives and quota of round 1.
		int level = Sprite.levelSetting;
		Phone.press(Phone.LEFT_SOFT, "the game", () -> TheMidlet.currentScreen == 2);
		Phone.waitFor("round 1", () -> Phone.texts().contains("Z)collect Y eggs )"));
		assertEquals(1, Sprite.roundNumber);
		// Indexed by level: easy gives 30 lives and a quota of 16, medium and hard 24 and 24.
		assertEquals(new int[] { 30, 24, 24 }[level], Sprite.livesShown);
		assertEquals(new int[] { 16, 24, 24 }[level], Sprite.eggQuota);

		Sprite basket = midlet.sprites[0];
		Phone.press(Phone.RIGHT, "the basket at the right wall", () -> basket.posX == 168);
		// At the left wall the basket is out of reach of every egg.
		Phone.press(Phone.LEFT, "the basket at the left wall", () -> basket.posX == 8);
		Phone.waitFor("eggs to fall", () -> basket.state == 1);
		// The low 16 bits of a high score hold the egg count, so one more than the best puts this
		// game first.
		int score = (Sprite.highScores[0] & 0xFFFF) + 1;
		Sprite.eggsCaught = score;
		// With one life left, the next missed egg ends the game.
		Sprite.livesLeft = 1;
		Phone.waitFor("a missed egg to end the game", () -> Phone.texts().contains("Z))) G eggs )))"));
		// The G macro of the end caption shows roundNumber, which here holds the eggs caught.
		assertEquals(score, Sprite.roundNumber);
		Phone.waitFor("the menu", () -> TheMidlet.currentScreen == 1);
		// The entry keeps the level above the count, e.g. 10 eggs at hard is 10 + (2 << 16) =
		// 131082.
		assertEquals(score + (level << 16), Sprite.highScores[0]);
	}

	@Test
	public void leftSoftKeyInAGameAsksWhetherToLeave()
	{
		String prompt = "no    exit      yes";
		Phone.press(Phone.LEFT_SOFT, "the game", () -> TheMidlet.currentScreen == 2);
		// The left soft key toggles frozen: 1 shows the prompt, the next press clears it and
		// resumes.
		Phone.press(Phone.LEFT_SOFT, "the prompt", () -> Sprite.frozen == 1 && Phone.texts().contains(prompt));
		Phone.press(Phone.LEFT_SOFT, "the game to go on", () -> Sprite.frozen == 0 && !Phone.texts().contains(prompt));
		Phone.press(Phone.LEFT_SOFT, "the prompt again", () -> Sprite.frozen == 1);
		int score = (Sprite.highScores[0] & 0xFFFF) + 1;
		Sprite.eggsCaught = score;
		// Leaving from the prompt records the score just as running out of lives does.
		Phone.press(Phone.RIGHT_SOFT, "the menu", () -> TheMidlet.currentScreen == 1);
		assertEquals(score + (Sprite.levelSetting << 16), Sprite.highScores[0]);
	}

	@Test
	public void restoringTheWindowAfterMinimizingItLetsTheGameGoOn() throws Exception
	{
		Phone.press(Phone.LEFT_SOFT, "the game", () -> TheMidlet.currentScreen == 2);
		Sprite[] sprites = midlet.sprites;
		// The calls MicroEmulator's window makes when it is minimized and restored.
		MIDletAccess window = MIDletBridge.getMIDletAccess(midlet);
		window.pauseApp();
		window.startApp();
		Thread.sleep(1000);
		// Restoring must not reset the game, replace its sprites or start a second thread in
		// runGame.
		assertEquals(2, TheMidlet.currentScreen);
		assertSame(sprites, midlet.sprites);
		assertEquals(1, Phone.frameLoops().size());
	}

	@Test
	public void destroyAppEndsTheFrameLoop() throws Exception
	{
		// The phone puts its own screen up when it closes a game, as MicroEmulator's launcher does.
		Display.getDisplay(midlet).setCurrent(new Form("launcher"));
		Phone.waitFor("the game to be hidden", () -> !midlet.gameScreen.isShown());
		midlet.destroyApp(true);
		Phone.game.join(10000);
		assertFalse(Phone.game.isAlive());
	}

	@Test
	public void rightSoftKeyInTheMenuSavesSettingsAndScoresThenQuits() throws Exception
	{
		// The high bits carry the level, e.g. 9 eggs at hard and 3 at medium.
		int[] scores = { 9 + (2 << 16), 5, 3 + (1 << 16), 0, 0 };
		Sprite.musicSetting = 2;
		Sprite.levelSetting = 1;
		System.arraycopy(scores, 0, Sprite.highScores, 0, 5);
		// Quitting from the menu ends the frame loop thread.
		Phone.press(Phone.RIGHT_SOFT, "the game to quit", () -> !Phone.game.isAlive());

		// Cleared, so the values checked below can only come from the saved record.
		Sprite.musicSetting = 0;
		Sprite.levelSetting = 0;
		Arrays.fill(Sprite.highScores, 0);
		assertEquals(1, midlet.loadRecords());
		assertEquals(2, Sprite.musicSetting);
		assertEquals(1, Sprite.levelSetting);
		assertArrayEquals(scores, Sprite.highScores);
	}
}
