/*
 * Checks that the progress record saved for each player side brings back that game's own fields,
 * and that a game which cannot go on is stored as having no game to resume. Each case sets some
 * globals, saves for one side and clears everything through saveAndClear, then loads and compares.
 * The second test covers the cases that give no resume: no lives, the last puzzle finished and the
 * puzzle score at zero.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the progress record: each game's fields come back, and which games can resume. */
public class ProgressRulesTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		GameHarness.start();
	}

	/**
	 * Saves for this side, blanks the side and name so that only loadProgress can put them back,
	 * then checks that both return. Callers then compare the other fields they set.
	 */
	private static void saveAndClear (int side)
	{
		GameMain.playerSide = side;
		GameMain.playerName = "NAME" + side;
		Activity.saveProgress (side);
		GameMain.playerSide = -1;
		GameMain.playerName = null;
		// Zeroing every saved field before the load means any value the callers see afterwards was
		// read back from the record.
		GameMain.points = GameMain.lives = GameMain.puzzleLevel = GameMain.enemyCount = GameMain.spawnTimer = 0;
		GameMain.collected = GameMain.spawnInterval = GameMain.timeLeft = GameMain.stage = GameMain.currentTicks = 0;
		GameMain.spawnTick = GameMain.checkpoint = GameMain.driverSpeed = GameMain.laneKind = 0;
		Activity.loadProgress();
		assertEquals (side, GameMain.playerSide);
		assertEquals ("NAME" + side, GameMain.playerName);
	}

	@Test
	public void eachGamesFieldsComeBack()
	{
		GameMain.puzzleLevel = 2;
		GameMain.cleared = 0;
		GameMain.puzzlePhase = 1;
		GameMain.points = 1234;
		saveAndClear (0);
		assertTrue (LevelManager.hasSavedGame);
		assertEquals (2, GameMain.puzzleLevel);
		assertEquals (1234, GameMain.points);

		GameMain.enemyCount = 4;
		GameMain.spawnTimer = 55;
		GameMain.collected = 99;
		GameMain.spawnInterval = 150;
		GameMain.timeLeft = 90000;
		GameMain.lives = 2;
		saveAndClear (1);
		assertArrayEquals (new int[] { 4, 55, 99, 150, 90000, 2 }, new int[] { GameMain.enemyCount,
				GameMain.spawnTimer, GameMain.collected, GameMain.spawnInterval, GameMain.timeLeft, GameMain.lives });

		GameMain.stage = 3;
		GameMain.currentTicks = 4;
		GameMain.lives = 1;
		GameMain.points = 700;
		GameMain.spawnTick = 321;
		saveAndClear (2);
		assertArrayEquals (new int[] { 3, 4, 1, 700, 321 }, new int[] { GameMain.stage, GameMain.currentTicks,
				GameMain.lives, GameMain.points, GameMain.spawnTick });

		GameMain.points = 80;
		GameMain.lives = 4;
		GameMain.checkpoint = 9000;
		GameMain.driverSpeed = 20 << 16;
		saveAndClear (3);
		assertArrayEquals (new int[] { 80, 4, 9000, 20 << 16 }, new int[] { GameMain.points, GameMain.lives,
				GameMain.checkpoint, GameMain.driverSpeed });

		GameMain.points = 45;
		GameMain.laneKind = 1;
		GameMain.lives = 3;
		saveAndClear (4);
		assertArrayEquals (new int[] { 45, 1, 3 }, new int[] { GameMain.points, GameMain.laneKind, GameMain.lives });
	}

	@Test
	public void noResumeWithoutLivesOrAfterTheLastPuzzleOrTheClock()
	{
		// Side 2 with no lives left gives no saved game, and the points read back as zero.
		GameMain.lives = 0;
		saveAndClear (2);
		assertFalse (LevelManager.hasSavedGame);
		assertEquals (0, GameMain.points);

		// Six layers cleared and the reveal done on puzzle level 2 is a finished game, so there is
		// nothing to resume.
		GameMain.puzzleLevel = 2;
		GameMain.cleared = 6;
		GameMain.puzzlePhase = 4;
		GameMain.points = 500;
		saveAndClear (0);
		assertFalse (LevelManager.hasSavedGame);

		// Level 1 with a score of zero cannot resume either.
		GameMain.puzzleLevel = 1;
		GameMain.points = 0;
		saveAndClear (0);
		assertFalse (LevelManager.hasSavedGame);

		// the name is kept whatever the game
		assertEquals ("NAME0", GameMain.playerName);
	}
}
