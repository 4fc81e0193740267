/*
 * Whole-game tests step frames through Host. A shown line sets Game.paused, nextLine runs frames
 * until that happens and reads Game's private shownLine by reflection, and close presses SELECT to
 * clear it. The last three tests give a bare object byte scripts, to check which one findScript
 * picks and how update resumes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Scripts run by GameObject.update through Game's interpreter, and the dialogue they show. */
public class DialogueTest
{
	/**
	 * MicroEmulator's key code for select; pressing it closes the shown line.
	 */
	static final int SELECT = -5;

	Game game;

	@Before
	public void setUp() throws Exception
	{
		game = Host.newGame();
	}

	void frames(int count)
	{
		Host.frames(game, count);
	}

	int shownLine() throws Exception
	{
		java.lang.reflect.Field f = Game.class.getDeclaredField("shownLine");
		f.setAccessible(true);
		return ((Integer) f.get(null)).intValue();
	}

	// frames until a line shows, or a limit; returns the line or -1
	int nextLine(int limit) throws Exception
	{
		// When a line is already shown, this returns without running a frame; -1 means limit
		// frames passed with no line shown.
		for (int i = 0; i < limit && !Game.paused; i++)
		{
			frames(1);
		}
		return Game.paused ? shownLine() : -1;
	}

	void close()
	{
		// Host.press spends two frames: one after the press and one after the release.
		Host.press(game, SELECT);
	}

	void playLevelOne()
	{
		Host.play(game, 0, 0);
	}

	void walkTheHud() throws Exception
	{
		// line is only a count: each of the four opening lines is awaited for up to 20 frames,
		// then closed.
		for (int line = 1; line <= 4; line++)
		{
			nextLine(20);
			close();
		}
	}

	NullSprite carrier(byte[][] scripts)
	{
		NullSprite object = new NullSprite(0);
		object.animations = scripts;
		short[] attributes = new short[15];
		attributes[0] = 40;
		attributes[2] = 128;
		attributes[6] = -1;
		object.load(attributes);
		return object;
	}

	@Test
	public void levelOneOpensWithTheHudWalkEachLineWithItsFrame() throws Exception
	{
		playLevelOne();
		int[] frames = { 1, 2, 3, 5 };
		for (int line = 1; line <= 4; line++)
		{
			assertEquals(line, nextLine(20));
			assertEquals(frames[line - 1], Game.getCounter(78));
			frames(10);
			assertEquals(line, shownLine());
			close();
		}
		assertFalse(Game.paused);
		assertEquals(6, Game.getCounter(78));
	}

	@Test
	public void aPressReleasedWithinOneFrameClosesTheLine() throws Exception
	{
		playLevelOne();
		assertEquals(1, nextLine(20));
		game.keyPressed(SELECT);
		game.keyReleased(SELECT);
		frames(1);
		assertEquals(2, nextLine(20));
	}

	@Test
	public void theFirstJumpBounceLandingAndRescueEachShowTheirLineOnce() throws Exception
	{
		playLevelOne();
		walkTheHud();
		PlayerSprite.player.setPosition((short) 110, PlayerSprite.player.attributes[9]);
		Vector lines = new Vector();
		for (int i = 0; i < 20 && Game.rescued < 3; i++)
		{
			int line = nextLine(200);
			if (line >= 0)
			{
				lines.addElement(new Integer(line));
				close();
			}
		}
		assertTrue(Game.rescued >= 3);
		// Vector.toString lists the lines in the order they showed, so each line appears exactly
		// once.
		assertEquals("[5, 6, 7, 8]", lines.toString());
	}

	@Test
	public void theFirstPickupOfAKindShowsItsLineOnce() throws Exception
	{
		playLevelOne();
		walkTheHud();
		Game.lives = 99;
		PlayerSprite.player.setPosition((short) 16, PlayerSprite.player.attributes[9]);
		Game.setCounter(78, 30);
		for (int pick = 0; pick < 2; pick++)
		{
			Powerup pickup = new Powerup();
			short[] copy = new short[Game.powerupTemplate.attributes.length];
			System.arraycopy(Game.powerupTemplate.attributes, 0, copy, 0, copy.length);
			pickup.setAttributes(copy);
			pickup.pickupKind = 0;
			pickup.setPosition((short) 16, (short) 0);
			for (int i = 0; i < 40; i++)
			{
				pickup.update();
			}
			if (pick == 0)
			{
				assertEquals(9, nextLine(3));
				close();
			} else
			{
				assertEquals(-1, nextLine(3));
			}
		}
	}

	@Test
	public void nothingMovesAndNoTimerRunsWhileALineShows() throws Exception
	{
		playLevelOne();
		walkTheHud();
		PlayerSprite.player.effectTimers[0] = 50;
		PlayerSprite.player.effectTimers[1] = 6;
		assertEquals(5, nextLine(100));
		java.lang.reflect.Field f = EffectManager.class.getDeclaredField("jumpers");
		f.setAccessible(true);
		JumpingSprite jumper = (JumpingSprite) ((Vector) f.get(null)).elementAt(0);
		short x = jumper.attributes[8];
		short y = jumper.attributes[9];
		short timer = PlayerSprite.player.effectTimers[0];
		frames(30);
		assertEquals(x, jumper.attributes[8]);
		assertEquals(y, jumper.attributes[9]);
		assertEquals(timer, PlayerSprite.player.effectTimers[0]);
		// Still one jumper: none spawned during the pause.
		assertEquals(1, ((Vector) f.get(null)).size());
		close();
		frames(2);
		assertTrue(jumper.attributes[8] != x);
	}

	@Test
	public void levelsWithoutScriptsPlayAsBefore() throws Exception
	{
		// The level is loaded without Host.play, so pickups keep falling from the template.
		Game.selectLevel(1, false);
		Game.setState((byte) 3);
		frames(5);
		PlayerSprite.player.setPosition((short) 110, PlayerSprite.player.attributes[9]);
		assertEquals(-1, nextLine(200));
		assertTrue(Game.rescued > 0);
	}

	@Test
	public void theFirstScriptWhoseConditionHoldsRuns()
	{
		// Game's counters are static, so each script test first sets the ones it reads.
		Game.setCounter(30, 0);
		Game.setCounter(31, 0);
		NullSprite object = carrier(new byte[][] { { 30, 1, 2, 31, 1, 0 }, { 30, 0, 2, 31, 2, 0 }, { 30, 0, 2, 31, 3, 0 } });
		// While counter 30 is 0, only the second and third scripts match. findScript takes the
		// lower index, and running that script leaves counter 31 at 2.
		assertEquals(1, Game.findScript(object));
		object.update();
		assertEquals(2, Game.getCounter(31));
		Game.setCounter(30, 5);
		assertEquals(-1, Game.findScript(object));
	}

	@Test
	public void aWaitResumesWhereTheScriptStopped()
	{
		Game.setCounter(30, 0);
		Game.setCounter(31, 0);
		NullSprite object = carrier(new byte[][] { { 30, 0, 2, 31, 1, 1, 3, 2, 31, 2, 2, 30, 1, 0 } });
		object.update();
		assertEquals(1, Game.getCounter(31));
		// Counter 31 holds at 1 through the next two updates and reaches 2 by the fifth update,
		// when counter 30 is also 1.
		object.update();
		object.update();
		assertEquals(1, Game.getCounter(31));
		object.update();
		object.update();
		assertEquals(2, Game.getCounter(31));
		assertEquals(1, Game.getCounter(30));
	}

	@Test
	public void aFinishedScriptRunsAgainOnlyWhenItsConditionHoldsAgain()
	{
		Game.setCounter(30, 0);
		Game.setCounter(31, 0);
		NullSprite object = carrier(new byte[][] { { 30, 0, 2, 30, 1, 2, 31, 1, 0 } });
		object.update();
		assertEquals(1, Game.getCounter(31));
		Game.setCounter(31, 0);
		// Two more updates leave counter 31 at 0, because the finished script waits until counter
		// 30 is set back to 0.
		object.update();
		object.update();
		assertEquals(0, Game.getCounter(31));
		Game.setCounter(30, 0);
		object.update();
		assertEquals(1, Game.getCounter(31));
		assertFalse(Game.paused);
	}
}
