/*
 * Drives the main menu through Help and then About, pressing keys through GameHarness and waiting
 * on Activity.state after each screen change. Help opens the game list and fire takes the
 * highlighted row's intro text. One DOWN then one UP must move scrollTop to 1 and back to 0. Two
 * LEFT_SOFT presses return through the list to the menu. About is checked for its text and left
 * the same way.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Help (game list, the game's intro text, scrolling, back) and About. */
public class HelpAboutTest
{
	@Test
	public void helpShowsTheChosenGamesIntroAndAboutTheVersion() throws Exception
	{
		GameHarness.start();
		GameHarness.toMainMenu (false);
		// NEW GAME, OPTIONS, HIGH SCORES, HELP
		GameHarness.keys (GameHarness.DOWN, 3);
		GameHarness.key (GameHarness.FIRE);
		GameHarness.waitFor ("the game list", () -> Activity.state == 11);
		assertEquals ("SHOP", Activity.items[1]);
		GameHarness.key (GameHarness.FIRE);
		GameHarness.waitFor ("the intro text", () -> Activity.state == 2);
		assertTrue (Activity.lines[0], Activity.lines[0].startsWith ("Watch the target"));
		// Scrolling can only move when the text has more lines than visibleRows, so this guards
		// the scroll checks that follow.
		assertTrue (Activity.lines.length + " lines, " + Activity.visibleRows + " rows", Activity.lines.length > Activity.visibleRows);
		GameHarness.key (GameHarness.DOWN);
		assertEquals (1, Activity.scrollTop);
		GameHarness.key (GameHarness.UP);
		assertEquals (0, Activity.scrollTop);
		GameHarness.key (GameHarness.LEFT_SOFT);
		GameHarness.waitFor ("the game list", () -> Activity.state == 11);
		GameHarness.key (GameHarness.LEFT_SOFT);
		GameHarness.waitFor ("the main menu", () -> GameMain.menuState == 0 && Activity.state == 0);

		// ABOUT is the item before EXIT
		GameHarness.keys (GameHarness.DOWN, 4);
		GameHarness.key (GameHarness.FIRE);
		GameHarness.waitFor ("about", () -> Activity.state == 6);
		assertTrue (String.join (" ", Activity.lines).contains ("Version 1.0.0"));
		GameHarness.key (GameHarness.LEFT_SOFT);
		GameHarness.waitFor ("the main menu", () -> Activity.state == 0);
	}
}
