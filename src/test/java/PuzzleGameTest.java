import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Game 1 (the puzzle) from New game through three puzzles to game over and results. */
public class PuzzleGameTest
{
	/** Right soft twice: the "are you sure" dialog, then yes; waits for the end of the reveal. */
	static void confirm() throws Exception
	{
		GameHarness.key (GameHarness.RIGHT_SOFT);
		// The first right soft only opens the dialog, in phase 5 with tag QUERY1.
		assertEquals (5, GameMain.puzzlePhase);
		assertEquals ("QUERY1", GameMain.stateTag);
		GameHarness.key (GameHarness.RIGHT_SOFT);
		GameHarness.waitFor ("the reveal", () -> GameMain.puzzlePhase == 4);
	}

	@Test
	public void solvesThreePuzzlesThenGameOverAndResults() throws Exception
	{
		GameHarness.newGame (0);
		assertEquals (0, GameMain.playerSide);
		assertEquals (3600, GameMain.points);
		assertSame (GameMain.clipTable[6], GameMain.puzzleScreenClips);
		// the target pattern on screen: layer l shows value t as sprite l of frame t
		GameLib.paused = true;
		Thread.sleep (100);
		Image screen = Image.createImage (GameView.width, GameView.height);
		GameMain.paint (screen.getGraphics());
		GameLib.paused = false;
		// The puzzle is centred across the screen, with its base 5 + puzzleOffsetY above the
		// bottom.
		int px = (GameView.width >> 1) - (GameMain.puzzleWidth >> 1);
		int py = GameView.height - 5 - GameMain.puzzleOffsetY;
		int[] colour = new int[6];
		for (int l = 0; l < 6; l++)
		{
			short[] f = GameMain.puzzleClip.frameData[GameMain.pieceTargets[l]];
			// Frames hold three shorts per sprite, x at 3l and y at 3l + 1. The +2 samples inside
			// the sprite, and the pixel lands in colour[l].
			screen.getRGB (colour, l, 1, px + f[3 * l] + 2, py + f[3 * l + 1] + 2, 1, 1);
		}
		for (int a = 1; a < 6; a++)
		{
			// Layer 0, the base, differs in colour from every other layer.
			assertNotEquals (colour[0], colour[a]);
			for (int b = 1; b < 6; b++)
			{
				// Two layers show the same colour exactly when their targets match.
				assertEquals (GameMain.pieceTargets[a] == GameMain.pieceTargets[b], colour[a] == colour[b]);
			}
		}
		for (int level = 0; level < 3; level++)
		{
			assertSame (GameMain.clipTable[1][level], GameMain.puzzleClip);
			GameHarness.key (GameHarness.RIGHT_SOFT);
			GameHarness.waitFor ("play", () -> GameMain.puzzlePhase == 2);
			if (level == 0)
			{
				// each layer set with the arrows, the shorter way round the values
				int values = GameMain.puzzleClip.frameData.length;
				for (int slot = 1; slot < GameMain.pieceValues.length; slot++)
				{
					int t = GameMain.pieceTargets[slot];
					// This picks the shorter way round. With 8 values and target 6, two LEFT
					// presses wrap there instead of six RIGHT.
					GameHarness.keys (t <= values - t ? GameHarness.RIGHT : GameHarness.LEFT, Math.min (t, values - t));
					// DOWN moves to the next layer.
					GameHarness.key (GameHarness.DOWN);
				}
			}
			else
			{
				// Later levels set the values directly; only level 0 goes through the keys.
				System.arraycopy (GameMain.pieceTargets, 0, GameMain.pieceValues, 0, GameMain.pieceValues.length);
			}
			confirm();
			// All six layers matched.
			assertEquals (6, GameMain.cleared);
			if (level < 2)
			{
				GameHarness.key (GameHarness.RIGHT_SOFT);
				int next = level + 1;
				GameHarness.waitFor ("the next puzzle", () -> GameMain.puzzleLevel == next && GameMain.puzzlePhase == 1);
			}
		}
		// the last puzzle solved: game-over banner, then the results screen
		GameHarness.waitFor ("the game-over banner", () -> GameMain.screenState == 5);
		// The score drained during play but had not reached zero.
		assertTrue (GameMain.points > 0 && GameMain.points < 3600);
		GameHarness.waitFor ("the results", () -> GameMain.screenState == 7);
	}
}
