/*
 * Checks the rules the results path depends on: how insertScore ranks a new score in a ten-row
 * table, that save and load round-trip the tables, and that resetTables(false) clears only the
 * current table. It also drives CharPicker by setting GameLib's pressed flags before each
 * handleKeys call, one key per call.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the results path rests on: ranking, the saved tables, and the name entry grid. */
public class ScoreRulesTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		GameHarness.start();
	}

	@Test
	public void insertScoreRanksKeepsEarlierTiesAboveAndDropsTheTenth()
	{
		HighScores.resetTables (true);
		// The asserts below read these arrays after the inserts, so they expect the table's own
		// arrays rather than copies.
		int[] scores = HighScores.getScores (2);
		String[] names = HighScores.getNames (2);
		GameMain.playerName = "ANN";
		assertTrue (HighScores.insertScore (50, 2));
		GameMain.playerName = "BOB";
		assertTrue (HighScores.insertScore (80, 2));
		GameMain.playerName = "CID";
		assertTrue (HighScores.insertScore (50, 2));
		// CID ties ANN at 50 but lands below her, because an equal score goes after the earlier
		// one.
		assertArrayEquals (new String[] { "BOB", "ANN", "CID" }, new String[] { names[0], names[1], names[2] });
		assertEquals (80, scores[0]);
		assertEquals (50, scores[2]);
		// a score no better than the tenth does not enter
		assertFalse (HighScores.insertScore (0, 2));
		// With three rows already filled, seven more inserts of 10 fill all ten rows, so the tenth
		// row is 10. A second 10 ties it and is refused, while 11 goes in at index 3, just under
		// the two 50s.
		for (int i = 0; i < 7; i++)
		{
			HighScores.insertScore (10, 2);
		}
		assertEquals (10, scores[9]);
		assertFalse (HighScores.insertScore (10, 2));
		assertTrue (HighScores.insertScore (11, 2));
		assertEquals (11, scores[3]);
		// other tables are untouched
		assertEquals (0, HighScores.getScores (1)[0]);
	}

	@Test
	public void savedTablesComeBackAndResetClearsOnlyTheChosenTable()
	{
		HighScores.resetTables (true);
		GameMain.playerName = "SAVED";
		HighScores.insertScore (300, 4);
		HighScores.insertScore (200, 0);
		HighScores.save();
		HighScores.resetTables (true);
		HighScores.load();
		assertEquals ("SAVED", HighScores.getNames (4)[0]);
		assertEquals (300, HighScores.getScores (4)[0]);
		// With false, only the table chosen in Activity.currentTable goes back to PLAYER with 0,
		// so table 0 keeps its 200.
		Activity.currentTable = 4;
		HighScores.resetTables (false);
		assertEquals ("PLAYER", HighScores.getNames (4)[0]);
		assertEquals (0, HighScores.getScores (4)[0]);
		assertEquals (200, HighScores.getScores (0)[0]);
	}

	@Test
	public void nameGridMovesWrapsAndTakesAtMostTenLetters()
	{
		CharPicker p = new CharPicker (GameMain.font.getAllChars(), 10, 20, 20, 136, 180);
		p.text = "";
		GameLib.firePressed = true;
		p.handleKeys();
		String first = p.getText();
		assertEquals (1, first.length());
		// right moves one cell, left from the first column wraps to the row's last cell
		GameLib.rightPressed = true;
		p.handleKeys();
		GameLib.firePressed = true;
		p.handleKeys();
		assertNotEquals (first, p.getText().substring (1));
		GameLib.leftPressed = true;
		p.handleKeys();
		GameLib.leftPressed = true;
		p.handleKeys();
		GameLib.firePressed = true;
		p.handleKeys();
		String last = p.getText().substring (2);
		assertNotEquals (first, last);
		GameLib.rightPressed = true;
		p.handleKeys();
		GameLib.firePressed = true;
		p.handleKeys();
		assertEquals (first, p.getText().substring (3));
		// down then up comes back to the same cell
		GameLib.downPressed = true;
		p.handleKeys();
		GameLib.upPressed = true;
		p.handleKeys();
		GameLib.firePressed = true;
		p.handleKeys();
		assertEquals (first, p.getText().substring (4));
		// Five letters are typed so far, and eight more presses would make thirteen. The length
		// still stops at ten.
		for (int i = 0; i < 8; i++)
		{
			GameLib.firePressed = true;
			p.handleKeys();
		}
		assertEquals (10, p.getText().length());
		p.deleteLast();
		assertEquals (9, p.getText().length());
	}
}
