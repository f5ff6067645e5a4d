import static org.junit.Assert.*;

import org.junit.Test;

/** Game 4 (GRID) from New game: a picked target moved safely scores, one moved into the driver's way costs 2 lives, the clock ends the game. */
public class GridGameTest
{
	static Actor target (int i)
	{
		return GameMain.actors[GameMain.targetIndices[i]];
	}

	static boolean lamps (int lit)
	{
		int i = GameMain.justCaughtIndex;
		// The lamps must be lit as asked on both the pick's hazard and the one four places over,
		// in the other column.
		return i != -1 && target (i).phase == 4 && GameMain.actors[GameMain.hazardIndices[i]].litFrame == lit
				&& GameMain.actors[GameMain.hazardIndices[i < 4 ? i + 4 : i - 4]].litFrame == lit;
	}

	/** Waits for a pick whose lamp (hazard) and its neighbour's show lit, and moves it right (from column 0) or left. */
	static void movePicked (int lit) throws Exception
	{
		do
		{
			// The driver must move again for the next pick to come and the lamps to change.
			GameMain.driverSpeed = 60 << 16;
			GameHarness.waitFor ("a pick with its lamps " + lit, () -> lamps (lit));
			// the driver stops where it is, so the lamps keep telling what the move meets
			GameMain.driverSpeed = 0;
			Thread.sleep (100);
		}
		while (!lamps (lit));

		// Targets below 4 stand in the left column and move right; the others move left.
		GameHarness.key (GameMain.justCaughtIndex < 4 ? GameHarness.RIGHT : GameHarness.LEFT);
		Actor a = target (GameMain.justCaughtIndex);
		GameHarness.waitFor ("the move to end", () -> a.phase == 0);
	}

	@Test
	public void pickedTargetMovedScoresOrCrashesAndTheClockEndsTheGame() throws Exception
	{
		GameHarness.newGame (3);
		assertEquals (12, GameMain.targetIndices.length);
		assertEquals (10, GameMain.actors[GameMain.driverIndex].kind);
		assertEquals (9, GameMain.actors[GameMain.waypoints[7]].kind);
		assertEquals (6, GameMain.lives);

		movePicked (0);
		assertEquals (1, GameMain.points);
		assertEquals (6, GameMain.lives);

		movePicked (1);
		assertEquals (1, GameMain.points);
		// A move into the driver's way scores nothing and costs 2 lives.
		assertEquals (4, GameMain.lives);

		GameMain.checkpoint = 30;
		GameHarness.waitFor ("the game-over banner", () -> GameMain.screenState == 5);
		GameHarness.waitFor ("the results", () -> GameMain.screenState == 7);
	}
}
