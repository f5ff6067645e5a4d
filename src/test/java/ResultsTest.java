import static org.junit.Assert.*;

import org.junit.Test;

/** After a game, the results screen, name entry, and the score kept in the game's table. */
public class ResultsTest
{
	@Test
	public void finishedGameLeadsToNameEntryAndTheScoreStaysInItsTable() throws Exception
	{
		GameHarness.newGame (0);
		// the puzzle's clock runs out
		GameMain.points = 0;
		GameHarness.waitFor ("the results screen and its art",
				() -> GameMain.screenState == 7 && !GameMain.workerActive && GameMain.clipTable[7] != null);
		// Set once the results show, so this score is the one entered.
		GameMain.roundScore = 4321;
		GameHarness.key (GameHarness.LEFT_SOFT);
		GameHarness.waitFor ("name entry", () -> GameMain.screenState == 9);

		// the name starts as the stored one; delete it, type eleven letters: ten are kept
		for (int i = 0; i < 12; i++)
		{
			// Twelve deletes clear a stored name, which is at most ten letters.
			GameHarness.key (GameHarness.LEFT_SOFT);
		}
		// Eleven FIREs type the first character, but only ten are kept. One delete leaves nine,
		// then RIGHT and FIRE add the second character.
		GameHarness.keys (GameHarness.FIRE, 11);
		GameHarness.key (GameHarness.LEFT_SOFT);
		GameHarness.key (GameHarness.RIGHT);
		GameHarness.key (GameHarness.FIRE);
		String typed = GameMain.font.getAllChars().substring (0, 1);
		String name = typed + typed + typed + typed + typed + typed + typed + typed + typed
				+ GameMain.font.getAllChars().substring (1, 2);
		GameHarness.key (GameHarness.RIGHT_SOFT);
		GameHarness.waitFor ("the score table", () -> GameMain.screenState == 1 && Activity.state == 7);
		assertEquals (name, GameMain.playerName);
		assertEquals (0, Activity.currentTable);
		assertTrue (GameMain.finishedFlag);
		assertEquals (name, HighScores.getNames (0)[0]);
		assertEquals (4321, HighScores.getScores (0)[0]);

		// what was saved comes back on the next start
		HighScores.resetTables (true);
		HighScores.load();
		assertEquals (4321, HighScores.getScores (0)[0]);
		Activity.loadProgress();
		assertEquals (name, GameMain.playerName);
	}
}
