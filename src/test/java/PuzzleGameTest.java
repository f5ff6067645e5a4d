import static org.junit.Assert.*;

import org.junit.Test;

/** Issue job: game 1 (the puzzle) from New game to the game-over banner and the results screen. */
public class PuzzleGameTest
{
	/** New game > GAME1 > its intro > play: the first puzzle shows its target pattern. */
	static void startPuzzle() throws Exception
	{
		GameHarness.start();
		GameHarness.toMainMenu (false);
		GameHarness.key (GameHarness.FIRE);
		GameHarness.waitFor ("the game list", () -> GameMain.menuState == 5);
		GameHarness.key (GameHarness.FIRE);
		GameHarness.waitFor ("the intro", () -> GameMain.menuState == 7);
		GameHarness.key (GameHarness.FIRE);
		GameHarness.waitFor ("the puzzle", () -> GameMain.screenState == 2 && GameMain.modeTwo == 1);
	}

	/** Sets every layer to its target with the arrows (the shorter way round) and confirms. */
	static void solve() throws Exception
	{
		int values = GameMain.puzzleClip.frameData.length;
		for (int slot = 1; slot < GameMain.pieceValues.length; slot++)
		{
			int t = GameMain.pieceTargets[slot];
			if (t <= values - t)
			{
				GameHarness.keys (GameHarness.RIGHT, t);
			}
			else
			{
				GameHarness.keys (GameHarness.LEFT, values - t);
			}
			dbg ("slot " + slot + " t " + t + " " + GameMain.laneStep + java.util.Arrays.toString (GameMain.pieceValues));
			GameHarness.key (GameHarness.DOWN);
		}
		assertEquals (0, GameMain.laneStep);
		GameHarness.key (GameHarness.RIGHT_SOFT);
		assertEquals ("QUERY1", GameMain.stateTag);
		assertEquals (5, GameMain.modeTwo);
		GameHarness.key (GameHarness.RIGHT_SOFT);
		GameHarness.waitFor ("the reveal", () -> GameMain.modeTwo == 4);
		dbg ("DBG " + java.util.Arrays.toString (GameMain.pieceValues) + java.util.Arrays.toString (GameMain.pieceTargets));
		assertEquals (6, GameMain.cleared);
	}

	static void dbg (String s) { try (java.io.FileWriter w = new java.io.FileWriter ("/tmp/g1/dbg.txt", true)) { w.write (s + "\n"); } catch (Exception e) {} }

	@Test
	public void playsThreePuzzlesToGameOverAndResults() throws Exception
	{
		startPuzzle();
		assertEquals (0, GameMain.playerSide);
		assertEquals (3600, GameMain.points);
		for (int level = 0; level < 3; level++)
		{
			assertEquals (level, GameMain.puzzleLevel);
			assertSame (GameMain.clipTable[1][level], GameMain.puzzleClip);
			// watching the target, then play
			GameHarness.key (GameHarness.RIGHT_SOFT);
			GameHarness.waitFor ("play", () -> GameMain.modeTwo == 2);
			solve();
			if (level < 2)
			{
				GameHarness.key (GameHarness.RIGHT_SOFT);
				int next = level + 1;
				GameHarness.waitFor ("the next puzzle", () -> GameMain.puzzleLevel == next && GameMain.modeTwo == 1);
			}
		}
		assertTrue (GameMain.points < 3600 && GameMain.points > 0);
		GameHarness.waitFor ("the game-over banner", () -> GameMain.screenState == 5);
		GameHarness.waitFor ("the results", () -> GameMain.screenState == 7);
	}
}
