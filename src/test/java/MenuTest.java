/*
 * Menu tests press keys through Host, with each press costing two frames. They read GameMenus'
 * private fields by reflection to see the open menu, cursor, scroll and dialog flags. Save-data
 * tests write record 1 and then build a new Game, which reads it back as a restart would.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The menu screens, driven by key presses through Game's frame as in the emulator. */
public class MenuTest
{
	/**
	 * These are MicroEmulator's key codes, as Game.keyPressed receives them.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	Game game;

	@Before
	public void setUp() throws Exception
	{
		game = Host.newGame();
	}

	int menu() throws Exception
	{
		// As the tests use it, 1 is the main menu, 2 is mode selection and 9 is the level grid.
		return ((Integer) Host.menus("curMenu")).intValue();
	}

	boolean flag(String name) throws Exception
	{
		return ((Boolean) Host.menus(name)).booleanValue();
	}

	void press(int... keys)
	{
		for (int key : keys)
		{
			Host.press(game, key);
		}
	}

	void saveProgress()
	{
		// Unlocks one level and writes it as record 1 under the name ssrg, so Game.hasRecord(1)
		// holds.
		Game.levelUnlocked[0][0] = 1;
		Game.saveRecord("ssrg", 1);
	}

	@Test
	public void mainMenuShowsFourOfEightItemsAndScrollsWithTheCursor() throws Exception
	{
		assertEquals(1, menu());
		// With four rows shown, item 3 needs no scroll. Item 7 scrolls the offset to 4 and sits in
		// the last slot, and going back up to item 3 sets the offset to 3.
		press(DOWN, DOWN, DOWN);
		assertEquals(0, ((Integer) Host.menus("scrollOffset")).intValue());
		press(DOWN, DOWN, DOWN, DOWN);
		assertEquals(7, ((Integer) Host.menus("selectedItem")).intValue());
		assertEquals(4, ((Integer) Host.menus("scrollOffset")).intValue());
		assertEquals(7, ((int[][]) Host.menus("itemSlots"))[3][0]);
		press(UP, UP, UP, UP);
		assertEquals(3, ((Integer) Host.menus("scrollOffset")).intValue());
	}

	@Test
	public void newGameWithoutSaveGoesToModeSelection() throws Exception
	{
		press(SELECT);
		assertEquals(2, menu());
	}

	@Test
	public void newGameWithSaveAsksBeforeDeletingIt() throws Exception
	{
		saveProgress();
		game = new Game();
		press(UP, SELECT);
		assertTrue(flag("confirmDelete"));
		// RIGHT_SOFT declines and keeps record 1; two SELECT presses then accept, deleting the
		// record and clearing the unlocked level.
		press(RIGHT_SOFT);
		assertEquals(1, menu());
		assertFalse(flag("confirmDelete"));
		assertTrue(Game.hasRecord(1));

		press(SELECT);
		press(SELECT);
		assertEquals(2, menu());
		assertFalse(Game.hasRecord(1));
		assertEquals(0, Game.levelUnlocked[0][0]);
	}

	@Test
	public void newGamesDeleteLeavesNoOldRecordsOrAchievements() throws Exception
	{
		Game.bestScores[0][7] = 230;
		Game.challengeBest = 90;
		Game.grantAchievement(3);
		saveProgress();
		game = new Game();
		press(UP, SELECT, SELECT, RIGHT_SOFT);
		assertEquals(1, menu());
		press(DOWN, DOWN, DOWN, SELECT);
		assertEquals(0, Game.challengeBest);
		// Seven downs bring level 7 into view, and its cleared best score must read 0.
		for (int i = 0; i < 7; i++)
		{
			press(DOWN);
		}
		assertEquals(0, ((int[][]) Host.menus("levelSlots"))[1][2]);
		press(RIGHT_SOFT, DOWN, SELECT);
		assertEquals(0, ((Integer) Host.menus("totalAchievements")).intValue());
		Game.saveRecord("ssrg", 1);
		game = new Game();
		assertEquals(0, Game.bestScores[0][7]);
		// -1 marks an empty achievement slot after the restart.
		assertEquals(-1, Game.achievementIds[0]);
	}

	@Test
	public void continueWithoutSaveShowsTheNoSaveDialog() throws Exception
	{
		press(DOWN, SELECT);
		assertTrue(flag("confirmNoSave"));
		// SELECT leaves the no-save dialog open; only RIGHT_SOFT closes it.
		press(SELECT);
		assertTrue(flag("confirmNoSave"));
		press(RIGHT_SOFT);
		assertFalse(flag("confirmNoSave"));
		assertEquals(1, menu());
	}

	@Test
	public void continueWithSaveLoadsItThenModeSelectionOpensTheLevelGrid() throws Exception
	{
		saveProgress();
		game = new Game();
		press(SELECT);
		assertEquals(2, menu());
		assertEquals(1, Game.levelUnlocked[0][0]);
		press(SELECT);
		assertEquals(9, menu());
		press(RIGHT_SOFT);
		assertEquals(2, menu());
	}

	@Test
	public void moreGamesAsksThePlatformForTheAttributesUrl() throws Exception
	{
		// Host records the url and answers false, so the game goes on.
		press(DOWN, DOWN, SELECT);
		assertEquals(1, Host.requests.size());
		assertEquals(Host.MORE_GAMES, Host.requests.elementAt(0));
	}

	@Test
	public void recordsHaveThreeTabsAndScrollTheTwelveLevels() throws Exception
	{
		Game.bestScores[0][7] = 230;
		press(DOWN, DOWN, DOWN, SELECT);
		assertTrue(flag("inRecordsView"));
		for (int i = 0; i < 7; i++)
		{
			press(DOWN);
		}
		int[][] slots = (int[][]) Host.menus("levelSlots");
		// After seven downs the first row starts at level 5, so slot [1][2] holds level 7's best
		// score, 230.
		assertEquals(5, slots[0][0]);
		assertEquals(230, slots[1][2]);
		press(RIGHT);
		assertEquals(1, ((Integer) Host.menus("subSelection")).intValue());
		// There are three tabs, so a further RIGHT stays on the last one, 2.
		press(RIGHT, RIGHT);
		assertEquals(2, ((Integer) Host.menus("subSelection")).intValue());
		press(RIGHT_SOFT);
		assertFalse(flag("inRecordsView"));
	}

	@Test
	public void achievementsListTheEarnedOnesInOrder() throws Exception
	{
		Game.grantAchievement(10);
		Game.grantAchievement(3);
		press(DOWN, DOWN, DOWN, DOWN, SELECT);
		assertTrue(flag("inAchievementView"));
		assertEquals(2, ((Integer) Host.menus("totalAchievements")).intValue());
		int[][] slots = (int[][]) Host.menus("levelSlots");
		// Earned ids appear in grant order, 10 then 3, with -1 filling the rest.
		assertEquals(10, slots[1][0]);
		assertEquals(3, slots[1][1]);
		assertEquals(-1, slots[1][2]);
		assertTrue(LevelData.achievementTexts[3][1][0].length() > 0);
		press(RIGHT_SOFT);
		assertFalse(flag("inAchievementView"));
	}

	@Test
	public void helpAndAboutOpenAndGoBack() throws Exception
	{
		press(DOWN, DOWN, DOWN, DOWN, DOWN, SELECT);
		assertTrue(flag("inHelp"));
		press(RIGHT_SOFT);
		assertFalse(flag("inHelp"));
		press(DOWN, SELECT);
		assertTrue(flag("inAbout"));
		press(RIGHT_SOFT);
		assertFalse(flag("inAbout"));
	}

	@Test
	public void quitShowsTheExitScreenWhoseSoftKeysOfferMoreGamesOrEnd() throws Exception
	{
		// Set so the exit screen's right soft key has something to clear. The more-games request
		// alone leaves it set, since Host answers false.
		Game.running = true;
		for (int i = 0; i < 7; i++)
		{
			press(DOWN);
		}
		press(SELECT);
		assertTrue(flag("confirmExit"));
		press(RIGHT_SOFT);
		assertFalse(flag("confirmExit"));
		press(SELECT, SELECT);
		assertTrue(Game.exitScreenShown);
		press(LEFT_SOFT);
		assertEquals(Host.MORE_GAMES, Host.requests.elementAt(0));
		assertTrue(Game.running);
		press(RIGHT_SOFT);
		assertFalse(Game.running);
	}

	@Test
	public void modeSelectionLocksChallengeAndGoesBackToTheMainMenu() throws Exception
	{
		// The third mode is locked, so choosing it opens a dialog that SELECT dismisses.
		press(SELECT, DOWN, DOWN, SELECT);
		assertTrue(flag("dialogOpen"));
		press(SELECT);
		assertFalse(flag("dialogOpen"));
		press(RIGHT_SOFT);
		assertEquals(1, menu());
	}

	@Test
	public void saveDataSurviveARestart() throws Exception
	{
		Game.bestScores[1][4] = 120;
		Game.grantAchievement(7);
		Game.levelUnlocked[1][5] = 1;
		Game.saveRecord("ssrg", 1);
		// A new Game reads back the scores, achievements and unlocks from record 1.
		game = new Game();
		assertEquals(120, Game.bestScores[1][4]);
		assertEquals(7, Game.achievementIds[0]);
		assertEquals(1, Game.levelUnlocked[1][5]);
	}
}
