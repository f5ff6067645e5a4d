import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Puzzle rules in one running game 1; the score test ends the game, so it runs last (by name). */
@FixMethodOrder (MethodSorters.NAME_ASCENDING)
public class PuzzleRulesTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// One game serves all tests, so state carries over. By name they run arrows, then reveal,
		// then score.
		GameHarness.newGame (0);
	}

	/** From a finished reveal or the target pattern on to play (setting the layers). */
	static void play() throws Exception
	{
		// Phase 4 ends the reveal, phase 1 shows the target and phase 2 is play. Right soft steps
		// forward each time.
		if (GameMain.puzzlePhase == 4)
		{
			GameHarness.key (GameHarness.RIGHT_SOFT);
			GameHarness.waitFor ("the target pattern", () -> GameMain.puzzlePhase == 1);
		}
		if (GameMain.puzzlePhase == 1)
		{
			GameHarness.key (GameHarness.RIGHT_SOFT);
		}
		GameHarness.waitFor ("play", () -> GameMain.puzzlePhase == 2);
	}

	@Test
	public void arrowsWrapValuesAndLayers() throws Exception
	{
		play();
		int last = GameMain.puzzleClip.frameData.length - 1;
		// the cursor starts on layer 1; layer 0 is the fixed base
		assertEquals (0, GameMain.laneStep);
		GameHarness.key (GameHarness.LEFT);
		// LEFT from 0 wraps to the last value.
		assertEquals (last, GameMain.pieceValues[1]);
		GameHarness.key (GameHarness.RIGHT);
		assertEquals (0, GameMain.pieceValues[1]);
		GameHarness.keys (GameHarness.RIGHT, last);
		assertEquals (last, GameMain.pieceValues[1]);
		// up from the first layer wraps to the last one (5), down from there back to layer 1
		GameHarness.key (GameHarness.UP);
		assertEquals (4, GameMain.laneStep);
		GameHarness.key (GameHarness.RIGHT);
		assertEquals (1, GameMain.pieceValues[5]);
		GameHarness.key (GameHarness.DOWN);
		assertEquals (0, GameMain.laneStep);
		// Layer 0 is never edited and stays 0.
		assertEquals (0, GameMain.pieceValues[0]);
	}

	@Test
	public void revealMatchesEachLayerAndFiveMatchesRepeatThePuzzle() throws Exception
	{
		play();
		int level = GameMain.puzzleLevel;
		int[] values = GameMain.pieceTargets.clone();
		// Layer 3 is set to 0, and the asserts below expect it to miss its target.
		values[3] = 0;
		System.arraycopy (values, 0, GameMain.pieceValues, 0, values.length);
		// "no" in the dialog goes back to play
		GameHarness.key (GameHarness.RIGHT_SOFT);
		GameHarness.key (GameHarness.LEFT_SOFT);
		assertEquals (2, GameMain.puzzlePhase);
		PuzzleGameTest.confirm();
		assertArrayEquals (new boolean[] { true, true, true, false, true, true }, GameMain.pieceMatched);
		assertEquals (5, GameMain.cleared);
		// not more than 5: the same puzzle again, with new targets
		GameHarness.key (GameHarness.RIGHT_SOFT);
		GameHarness.waitFor ("the same puzzle", () -> GameMain.puzzlePhase == 1);
		assertEquals (level, GameMain.puzzleLevel);
		// The values are reset to zeros for the repeated puzzle.
		assertArrayEquals (new int[6], GameMain.pieceValues);
	}

	@Test
	public void scoreDrainsInPlayAndZeroEndsTheGame() throws Exception
	{
		play();
		// The score drains from 1 to 0 in play, which ends the game.
		GameMain.points = 1;
		GameHarness.waitFor ("the game-over banner", () -> GameMain.screenState == 5);
		assertEquals (0, GameMain.points);
	}
}
