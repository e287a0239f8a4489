/*
 * The rules the game's jobs rest on, tried on the objects of a game whose frame loop has ended.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One game is started and stopped once, so no frame loop runs: tests set statics by hand and call
 * private methods through Phone.call.
 */
public class GameRulesTest
{
	static TheMidlet midlet;
	static Sprite sprite;
	static GameCanvas canvas;

	@BeforeClass
	public static void startAndStopAGame() throws Exception
	{
		midlet = Phone.start();
		Phone.stop();
		sprite = midlet.sprites[0];
		canvas = midlet.gameScreen;
	}

	@Test
	public void recordHoldsSevenBigEndianIntsAndAnAbsentStoreLeavesSettingsAlone() throws Exception
	{
		// 0x200FF is 255 eggs at hard and 0x10080 is 128 at medium, so their low bytes have the
		// top bit set.
		int[] scores = { 0x200FF, 0x10080, 42, 0, 0 };
		Sprite.musicSetting = 1;
		Sprite.levelSetting = 2;
		System.arraycopy(scores, 0, Sprite.highScores, 0, 5);
		midlet.saveRecords();
		// Opened without create, so this fails if saveRecords made no store.
		RecordStore store = RecordStore.openRecordStore("cluck05", false);
		assertEquals(1, store.getNumRecords());
		byte[] record = store.enumerateRecords(null, null, false).nextRecord();
		store.closeRecordStore();
		// ByteBuffer writes big-endian: music, level, then the five scores, four bytes each; only
		// the first 28 bytes of the record are compared.
		ByteBuffer expected = ByteBuffer.allocate(28);
		expected.putInt(1).putInt(2);
		for (int score : scores)
			expected.putInt(score);
		assertArrayEquals(expected.array(), Arrays.copyOf(record, 28));

		// Bytes 0xFF and 0x80 read back unsigned.
		Arrays.fill(Sprite.highScores, 0);
		assertEquals(1, midlet.loadRecords());
		assertArrayEquals(scores, Sprite.highScores);

		RecordStore.deleteRecordStore("cluck05");
		Sprite.musicSetting = 0;
		// With the store gone, loadRecords returns 0 and leaves musicSetting as it was.
		assertEquals(0, midlet.loadRecords());
		assertEquals(0, Sprite.musicSetting);
	}

	@Test
	public void keysShareBitsAndReleasingAnOlderKeyKeepsTheNewest()
	{
		canvas.keyPressed(Phone.KEY_2);
		canvas.keyPressed(-1);
		assertEquals("key 2 and up both give bit 8", 8, Sprite.heldKeys);
		assertEquals(8, Sprite.currentKeys);
		canvas.keyReleased(Phone.KEY_2);
		assertEquals("up still holds bit 8", 8, Sprite.heldKeys);
		// keyState[0] changes on the release even though heldKeys does not.
		assertEquals(11, GameCanvas.keyState[0]);

		canvas.keyPressed(Phone.LEFT_SOFT);
		canvas.keyReleased(-1);
		assertEquals(16, GameCanvas.keyState[0]);
		assertEquals(64, Sprite.heldKeys);
		// The left soft key sets bit 64 in heldKeys but leaves currentKeys at 0.
		assertEquals("soft keys are not current keys", 0, Sprite.currentKeys);
		canvas.keyReleased(Phone.LEFT_SOFT);

		canvas.keyPressed('#');
		// '#' maps to no key, so neither keyState[0] nor heldKeys gets a bit.
		assertEquals(0, GameCanvas.keyState[0]);
		assertEquals(0, Sprite.heldKeys);
		canvas.keyReleased('#');
	}

	@Test
	public void textMacrosInsertCountsAndScoresWithTheirLevel() throws Exception
	{
		System.arraycopy(new int[] { 42 + (1 << 16), 0, 7, 3 + (2 << 16), 0 }, 0, Sprite.highScores, 0, 5);
		Sprite.eggsInRound = 4;
		Sprite.livesLeft = 5;
		Sprite.roundNumber = 3;
		Sprite.livesShown = 9;
		Sprite.eggQuota = 20;
		// A shows eggsInRound and B livesLeft; other characters pass through.
		assertEquals("4 ) ( 5", Phone.call(sprite, "expandText", "A ) ( B"));
		// G, X and Y show roundNumber, livesShown and eggQuota, while the leading W and Z are
		// dropped and set fallingText and unscaledFlag.
		assertEquals("round 3, 9 lives, 20 eggs", Phone.call(sprite, "expandText", "WZround G, X lives, Y eggs"));
		assertEquals(1, Sprite.fallingText);
		assertEquals(1, Sprite.unscaledFlag);
		// C to F show highScores[0] to [3] as five digits plus the level word, e.g. 42 + (1 << 16)
		// gives "00042 medium"; an entry of 0 gets no word.
		assertEquals("00042 medium|00000|00007 easy|00003 hard", Phone.call(sprite, "expandText", "C|D|E|F"));
	}

	@Test
	public void livesAndQuotaFollowLevelAndRoundWithinTheirBounds() throws Exception
	{
		// level setting, round index, lives, quota
		int[][] rounds = { { 0, 0, 30, 16 }, { 1, 0, 24, 24 }, { 2, 0, 24, 24 }, { 2, 3, 18, 30 },
				{ 0, 18, 12, 34 }, { 0, 19, 12, 35 }, { 1, 16, 12, 40 }, { 2, 9, 12, 40 } };
		for (int[] round : rounds)
		{
			Sprite.levelSetting = round[0];
			Sprite.levelIndex = round[1];
			assertEquals(Arrays.toString(round), round[2], Phone.call(sprite, "livesForRound"));
			assertEquals(Arrays.toString(round), round[3], Phone.call(sprite, "eggQuotaForRound"));
		}
	}

	@Test
	public void aScoreGoesBelowEqualEggCountsAndPushesTheRestDown() throws Exception
	{
		System.arraycopy(new int[] { 50 + (2 << 16), 40, 30, 20, 10 }, 0, Sprite.highScores, 0, 5);
		Sprite.levelSetting = 1;
		Sprite.eggsCaught = 40;
		Phone.call(sprite, "recordScore");
		// 40 goes after the existing 40, and 10 drops off the end.
		assertArrayEquals(new int[] { 50 + (2 << 16), 40, 40 + (1 << 16), 30, 20 }, Sprite.highScores);
		Sprite.eggsCaught = 60;
		Phone.call(sprite, "recordScore");
		// 60 beats 50 + (2 << 16) even though that raw value is larger, since only the low 16 bits
		// are compared.
		assertArrayEquals(new int[] { 60 + (1 << 16), 50 + (2 << 16), 40, 40 + (1 << 16), 30 }, Sprite.highScores);
	}

	@Test
	public void spritesAreDrawnBackToFrontByDepthKeepingArrayOrderOnTies() throws Exception
	{
		// Every sprite is freed first, so only the three placed below take part.
		for (Sprite each : midlet.sprites)
			each.slotIndex = -1;
		int[][] placed = { { 3, 50, 0 }, { 7, 30, 10 }, { 9, 40, 0 } };
		for (int[] place : placed)
		{
			midlet.sprites[place[0]].slotIndex = place[0];
			midlet.sprites[place[0]].posY = place[1];
			midlet.sprites[place[0]].layer = place[2];
		}
		Phone.call(canvas, "sortSprites");
		byte[] expected = new byte[100];
		Arrays.fill(expected, (byte) -1);
		expected[0] = 7;
		expected[1] = 9;
		expected[2] = 3;
		// Unused entries of the 100-byte order stay -1.
		assertArrayEquals(expected, GameCanvas.sortedOrder);
	}

	@Test
	public void framesAreClippedAtTheScreenEdges()
	{
		// Frame 82 is an egg: 7 by 8 from (81, 72) of image 3, anchored at (3, 4).
		Sprite egg = midlet.sprites[1];
		egg.frame = 82;
		// At (1, 2) the frame's top left is (-2, -2), so the clip is trimmed to 5 by 6 from (0, 0)
		// and the image lands at (-2 - 81, -2 - 72).
		assertArrayEquals(new int[] { 0, 0, 5, 6, -83, -74 }, paint(egg, 1, 2));
		// At (127, 64) the top left is (124, 60), so the whole 7 by 8 frame is clipped and the
		// image lands at (124 - 81, 60 - 72).
		assertArrayEquals(new int[] { 124, 60, 7, 8, 43, -12 }, paint(egg, 127, 64));
		// A top left at 128 across or down, or a frame ending at 0, draws nothing.
		assertNull(paint(egg, 131, 64));
		assertNull(paint(egg, -4, 64));
		assertNull(paint(egg, 60, 132));
		assertNull(paint(egg, 60, -4));
	}

	// Notes the clip and the image position of the frame it draws.
	static class Recorder extends Graphics
	{
		int[] clip, drawn;

		public void setClip(int x, int y, int width, int height)
		{
			clip = new int[] { x, y, width, height };
		}

		public void drawImage(Image image, int x, int y, int anchor)
		{
			// Copies the clip set last, which paintFrame must set before it draws.
			drawn = new int[] { clip[0], clip[1], clip[2], clip[3], x, y };
		}
	}

	// The clip and the image position of the frame drawn at (x, y), or null when nothing is drawn.
	static int[] paint(Sprite sprite, int x, int y)
	{
		sprite.posX = x;
		sprite.posY = y;
		Recorder recorder = new Recorder();
		sprite.paintFrame(recorder);
		// Stays null when paintFrame skips drawing.
		return recorder.drawn;
	}
}
