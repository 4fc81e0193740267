import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Playing a level, from its loading screen to the menus after it. */
public class PlayTest
{
	/**
	 * Negative key codes as the game's keyPressed receives them.
	 */
	static final int DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	Game game;

	@Before
	public void setUp() throws Exception
	{
		game = Host.newGame();
	}

	int menu() throws Exception
	{
		// Menu numbers the tests rely on: 1 main menu, 3 loading, 4 pause, 6 playing, 8 results, 9
		// level grid, 10 after-stage menu.
		return ((Integer) Host.menus("curMenu")).intValue();
	}

	void frames(int count)
	{
		Host.frames(game, count);
	}

	void press(int... keys)
	{
		for (int key : keys)
		{
			Host.press(game, key);
		}
	}

	void play(int level, int difficulty) throws Exception
	{
		Host.play(game, level, difficulty);
		// Every test that starts through play begins in menu 6, so a level that fails to load
		// stops here.
		assertEquals(6, menu());
	}

	Vector spawned(String name) throws Exception
	{
		// Reads a private static Vector of EffectManager, so get takes null; a renamed field
		// throws NoSuchFieldException.
		java.lang.reflect.Field f = EffectManager.class.getDeclaredField(name);
		f.setAccessible(true);
		return (Vector) f.get(null);
	}

	// runs frames until the first jumper has landed for good, or a limit
	void untilLanded(int rescued, int lives)
	{
		// Callers pass the current rescued and lives, so the loop stops on the first change. If
		// nothing lands within 300 frames, the caller's asserts fail.
		for (int i = 0; i < 300 && Game.rescued == rescued && Game.lives == lives; i++)
		{
			frames(1);
		}
	}

	// a pickup made as EffectManager makes one, falling dx from the player
	Powerup dropPickup(int kind, int dx)
	{
		int before = Game.itemScore;
		Powerup pickup = new Powerup();
		// The template's attributes are copied so that changes to the pickup leave the shared
		// template as it was.
		short[] copy = new short[Game.powerupTemplate.attributes.length];
		System.arraycopy(Game.powerupTemplate.attributes, 0, copy, 0, copy.length);
		pickup.setAttributes(copy);
		pickup.pickupKind = (short) kind;
		pickup.setStateTo((short) kind, (short) 0);
		pickup.setPosition((short) (PlayerSprite.player.attributes[8] + dx), (short) 0);
		// Only the pickup is updated here; other game state does not advance while it falls.
		for (int i = 0; i < 100 && !pickup.finished && Game.itemScore == before; i++)
		{
			pickup.update();
		}
		return pickup;
	}

	@Test
	public void normalModeLoadsLevelOneWithItsHintTargetAndProgress() throws Exception
	{
		press(SELECT, SELECT);
		assertEquals(3, menu());
		assertEquals(0, Game.currentLevel);
		assertEquals(5, Game.rescueTarget);
		assertTrue(LevelData.levelTexts[0][0][0].length() > 0);
		int before = Game.loadProgress;
		frames(1);
		assertTrue(Game.loadProgress > before);
		// One frame has already passed, so loading takes five frames in all.
		frames(4);
		assertEquals(6, menu());
		assertNotNull(Game.level);
		assertNotNull(PlayerSprite.player);
		// the sheets' sprites load with the level's tiles
		assertNotNull(TileMap.sprites[1]);
		assertEquals(3, Game.lives);
	}

	@Test
	public void playerMovesLeftAndRightAndStopsAtTheEdges() throws Exception
	{
		play(1, 0);
		game.keyPressed(LEFT);
		frames(30);
		// Thirty frames are enough to reach the edges: 16 on the left, 140 on the right.
		assertEquals(16, PlayerSprite.player.attributes[8]);
		game.keyReleased(LEFT);
		// Two frames pass before x is sampled, so any motion left after the release is over.
		frames(2);
		short x = PlayerSprite.player.attributes[8];
		frames(5);
		assertEquals(x, PlayerSprite.player.attributes[8]);
		game.keyPressed(RIGHT);
		frames(30);
		assertEquals(140, PlayerSprite.player.attributes[8]);
	}

	@Test
	public void aJumperBouncedOnThePlayerIsRescuedInTheHouse() throws Exception
	{
		play(1, 0);
		PlayerSprite.player.setPosition((short) 110, PlayerSprite.player.attributes[9]);
		untilLanded(0, 3);
		assertEquals(1, Game.rescued);
		assertEquals(10, Game.score);
		assertEquals(3, Game.lives);
		assertFalse(Game.isAchievementOpen((short) 0));
	}

	@Test
	public void aJumperLandingOnTheGroundCostsALife() throws Exception
	{
		play(1, 0);
		PlayerSprite.player.setPosition((short) 16, PlayerSprite.player.attributes[9]);
		untilLanded(0, 3);
		assertEquals(2, Game.lives);
		assertEquals(0, Game.rescued);
		assertEquals(0, Game.score);
	}

	@Test
	public void pickupsFallFromTheTopAndActOnThePlayer() throws Exception
	{
		play(5, 0);
		Game.powerupTemplate.attributes[15] = 100;
		EffectManager.init();
		// A single kind with weight 1 makes every spawned pickup kind 0.
		EffectManager.spawnKinds = new short[] { 0 };
		EffectManager.spawnWeights = new short[] { 1 };
		for (int i = 0; spawned("pickups").isEmpty() && i < 200; i++)
		{
			frames(1);
		}
		Powerup pickup = (Powerup) spawned("pickups").elementAt(0);
		PlayerSprite.player.setPosition(pickup.attributes[8], PlayerSprite.player.attributes[9]);
		for (int i = 0; Game.itemScore == 0 && i < 100; i++)
		{
			frames(1);
		}
		// Each pickup adds 50 to itemScore, so the six pickups in the next test give 300.
		assertEquals(50, Game.itemScore);
		assertEquals(1, Game.itemCounts[0]);
	}

	@Test
	public void eachPickupKindActsAndLightsItsIcon() throws Exception
	{
		play(5, 0);
		dropPickup(0, 0);
		assertEquals(4, Game.lives);
		dropPickup(1, 0);
		assertEquals(6, PlayerSprite.player.effectTimers[1]);
		assertEquals(1, Game.powerUpStates[0]);
		dropPickup(2, 0);
		// Kind 2 overwrites the timer that kind 1 set, from 6 to -6.
		assertEquals(-6, PlayerSprite.player.effectTimers[1]);
		assertEquals(1, Game.powerUpStates[1]);
		dropPickup(3, 0);
		assertEquals(-20, EffectManager.spawnCounts[2]);
		assertEquals(1, Game.powerUpStates[2]);
		dropPickup(4, 0);
		// Kind 4 returns the spawn count that kind 3 set to -20 back to 0.
		assertEquals(0, EffectManager.spawnCounts[2]);
		assertEquals(1, Game.powerUpStates[3]);
		dropPickup(5, 0);
		assertTrue(PlayerSprite.player.reversed);
		assertEquals(1, Game.powerUpStates[4]);
		assertEquals(300, Game.itemScore);
	}

	@Test
	public void aPickupThatMissesThePlayerDoesNothing() throws Exception
	{
		play(5, 0);
		Powerup pickup = dropPickup(1, 40);
		assertTrue(pickup.finished);
		assertEquals(0, Game.itemScore);
		assertEquals(0, Game.powerUpStates[0]);
		assertEquals(0, PlayerSprite.player.effectTimers[1]);
	}

	@Test
	public void powerUpIconsBlinkNearTheEndThenGoOff() throws Exception
	{
		play(5, 0);
		// Many lives keep jumpers that land on the ground from ending the level during the ten
		// seconds.
		Game.lives = 99;
		dropPickup(1, 0);
		// 10000 / frameTime frames make one ten-second effect. The icon is still steady 45 frames
		// before the end, blinks (2) 35 frames before it, and is off 5 frames after.
		frames(10000 / Game.frameTime - 45);
		assertEquals(1, Game.powerUpStates[0]);
		frames(10);
		assertEquals(2, Game.powerUpStates[0]);
		frames(40);
		assertEquals(0, Game.powerUpStates[0]);
		assertEquals(0, PlayerSprite.player.effectTimers[1]);

		dropPickup(3, 0);
		frames(10000 / Game.frameTime - 20);
		assertEquals(2, Game.powerUpStates[2]);
		// Only the icon of the kind taken changes; kind 4's icon stays off.
		assertEquals(0, Game.powerUpStates[3]);
		frames(30);
		assertEquals(0, Game.powerUpStates[2]);
		assertEquals(0, EffectManager.spawnCounts[2]);
	}

	@Test
	public void reversedKeysMoveThePlayerTheOtherWay() throws Exception
	{
		play(5, 0);
		dropPickup(5, 0);
		short x = PlayerSprite.player.attributes[8];
		game.keyPressed(LEFT);
		frames(3);
		assertTrue(PlayerSprite.player.attributes[8] > x);
	}

	@Test
	public void thePauseMenuFreezesPlayAndContinues() throws Exception
	{
		play(1, 0);
		frames(20);
		press(LEFT_SOFT);
		assertEquals(4, menu());
		JumpingSprite jumper = (JumpingSprite) spawned("jumpers").elementAt(0);
		short x = jumper.attributes[8];
		frames(10);
		assertEquals(x, jumper.attributes[8]);
		press(SELECT);
		assertEquals(6, menu());
		frames(3);
		assertTrue(jumper.attributes[8] != x);

		press(LEFT_SOFT, DOWN, DOWN, SELECT, SELECT);
		assertEquals(1, menu());
		assertEquals(null, Game.level);
	}

	@Test
	public void aClearedLevelShowsItsResultsSavesAndOpensTheNext() throws Exception
	{
		play(0, 0);
		Game.score = 90;
		// Five rescues meet level 0's target of 5, so the next frame ends the level.
		Game.rescued = 5;
		frames(1);
		assertEquals(8, menu());
		assertTrue(((Boolean) Host.menus("newUnlock")).booleanValue());
		assertEquals(90, Game.bestScores[0][0]);
		assertEquals(1, Game.levelUnlocked[0][1]);
		frames(5);
		press(SELECT);
		assertEquals(10, menu());
		assertTrue(Game.hasRecord(1));
		assertEquals(1, Game.itemFlags[0]);
		// Progress is cleared and then loaded again, which proves the record was saved.
		Game.resetProgress();
		Game.loadRecord("ssrg", 1);
		assertEquals(1, Game.levelUnlocked[0][1]);
		assertEquals(90, Game.bestScores[0][0]);

		press(SELECT);
		assertEquals(3, menu());
		assertEquals(1, Game.currentLevel);
	}

	@Test
	public void aFailedLevelShowsTheFailedStampAndOpensNothing() throws Exception
	{
		play(0, 0);
		Game.lives = 0;
		frames(1);
		assertEquals(8, menu());
		assertFalse(((Boolean) Host.menus("newUnlock")).booleanValue());
		assertEquals(0, Game.levelUnlocked[0][1]);
		assertFalse(Game.isAchievementOpen((short) 1));
		press(SELECT);
		assertEquals(0, Game.itemFlags[0]);
		press(SELECT);
		// The next level stayed locked, so choosing it asks for confirmation.
		assertTrue(((Boolean) Host.menus("confirmNext")).booleanValue());
	}

	@Test
	public void theAfterStageMenuReplaysShowsRecordsOpensTheGridAndReturns() throws Exception
	{
		play(2, 0);
		Game.rescued = Game.rescueTarget;
		frames(1);
		press(SELECT);
		// The second entry replays the same level, so currentLevel stays 2.
		press(DOWN, SELECT);
		assertEquals(3, menu());
		assertEquals(2, Game.currentLevel);
		frames(5);
		Game.rescued = Game.rescueTarget;
		frames(1);
		press(SELECT, DOWN, DOWN, SELECT);
		assertTrue(((Boolean) Host.menus("inRecordsView")).booleanValue());
		press(RIGHT_SOFT, DOWN, SELECT);
		assertEquals(9, menu());
		press(RIGHT_SOFT);
		assertEquals(10, menu());
		press(DOWN, DOWN, DOWN, DOWN, SELECT, SELECT);
		assertEquals(1, menu());
	}

	@Test
	public void nextStageAfterTheTwelfthLevelShowsTheDialog() throws Exception
	{
		play(11, 0);
		Game.rescued = Game.rescueTarget;
		frames(1);
		assertTrue(Game.challengeUnlocked);
		assertFalse(Game.isAchievementOpen((short) 13));
		press(SELECT, SELECT);
		assertEquals(10, menu());
		assertTrue(((Boolean) Host.menus("confirmNext")).booleanValue());
	}

	@Test
	public void theLevelGridPlaysOpenLevelsAndLocksTheOthers() throws Exception
	{
		Game.levelUnlocked[0][0] = 1;
		Game.levelUnlocked[0][1] = 1;
		Game.saveRecord("ssrg", 1);
		// A new Game is built after the record is saved, so it starts with these unlocks.
		game = new Game();
		press(SELECT, SELECT);
		assertEquals(9, menu());
		press(DOWN, SELECT);
		assertTrue(((Boolean) Host.menus("confirmStage")).booleanValue());
		press(SELECT);
		assertFalse(((Boolean) Host.menus("confirmStage")).booleanValue());
		press(-1, RIGHT, SELECT);
		assertEquals(3, menu());
		assertEquals(1, Game.currentLevel);
	}

	@Test
	public void challengeModePlaysLevelTwelveUntilTheLivesRunOutAndKeepsItsBest() throws Exception
	{
		Game.challengeUnlocked = true;
		Game.challengeBest = 400;
		Game.saveRecord("ssrg", 1);
		game = new Game();
		press(SELECT, DOWN, DOWN, SELECT);
		assertEquals(3, menu());
		assertEquals(2, Game.difficulty);
		assertEquals(11, Game.currentLevel);
		assertEquals(60, Game.rescueTarget);
		frames(5);
		Game.rescued = 70;
		// Going past the target of 60 does not end challenge play; only running out of lives does.
		frames(1);
		assertEquals(6, menu());
		Game.score = 700;
		Game.lives = 0;
		frames(1);
		assertEquals(8, menu());
		// The results show the best from before this run, while challengeBest already holds the
		// new 700.
		assertEquals(400, ((Integer) Host.menus("bestScore")).intValue());
		assertEquals(700, Game.challengeBest);
		assertFalse(Game.isAchievementOpen((short) 14));
		press(SELECT);
		assertEquals(1, menu());
		Game.challengeBest = 0;
		Game.loadRecord("ssrg", 1);
		assertEquals(700, Game.challengeBest);
	}

	@Test
	public void achievementsEarnedInPlayAppearOnTheAchievementsScreen() throws Exception
	{
		play(1, 0);
		PlayerSprite.player.setPosition((short) 110, PlayerSprite.player.attributes[9]);
		untilLanded(0, 3);
		play(0, 0);
		Game.lives = 0;
		frames(1);
		press(SELECT, DOWN, DOWN, DOWN, DOWN, SELECT, SELECT);
		assertEquals(1, menu());
		press(DOWN, DOWN, DOWN, SELECT);
		int[][] slots = (int[][]) Host.menus("levelSlots");
		assertEquals(0, slots[1][0]);
		assertEquals(1, slots[1][1]);
	}
}
