import static org.junit.Assert.*;

import org.junit.Test;

/** Pause, resume, New game's question, and a game in progress kept for the next start. */
public class ProgressTest
{
	@Test
	public void pauseResumeAndResumeTheSavedGameAfterAStart() throws Exception
	{
		GameHarness.newGame (0);
		GameMain.points = 3000;
		GameMain.puzzleLevel = 1;

		// pause: the menu has RESUME first, and it goes back to the same game
		GameHarness.key (GameHarness.LEFT_SOFT);
		GameHarness.waitFor ("the pause menu", () -> GameMain.screenState == 1 && GameMain.menuState == 0);
		assertEquals ("RESUME", Activity.items[0]);
		GameHarness.key (GameHarness.FIRE);
		GameHarness.waitFor ("play", () -> GameMain.screenState == 2);
		assertEquals (1, GameMain.puzzleLevel);
		// Points drain during play, so only a small drop from 3000 is allowed.
		assertTrue (GameMain.points <= 3000 && GameMain.points > 2900);

		// New game asks first; "no" keeps the paused game
		GameHarness.key (GameHarness.LEFT_SOFT);
		GameHarness.waitFor ("the pause menu", () -> GameMain.screenState == 1);
		// DOWN selects New game, the second item.
		GameHarness.key (GameHarness.DOWN);
		GameHarness.key (GameHarness.FIRE);
		GameHarness.waitFor ("the question", () -> GameMain.screenState == 8 && "AGAME".equals (GameMain.stateTag));
		// Left soft answers no.
		GameHarness.key (GameHarness.LEFT_SOFT);
		GameHarness.waitFor ("the pause menu", () -> GameMain.screenState == 1);
		assertEquals ("RESUME", Activity.items[0]);
		int saved = GameMain.points;

		// what the next start does: the stored record is read, and RESUME plays on from it
		GameMain.points = 0;
		GameMain.puzzleLevel = 0;
		GameMain.gamePaused = false;
		Activity.loadProgress();
		assertTrue (LevelManager.hasSavedGame);
		GameMain.setMenu (0);
		assertEquals ("RESUME", Activity.items[0]);
		GameHarness.key (GameHarness.FIRE);
		GameHarness.waitFor ("play", () -> GameMain.screenState == 2);
		assertEquals (1, GameMain.puzzleLevel);
		// Resuming loads the level's clip again.
		assertSame (GameMain.clipTable[1][1], GameMain.puzzleClip);
		assertTrue (GameMain.points <= saved && GameMain.points > saved - 100);

		// New game after a pause drops the running game for the game list
		GameHarness.key (GameHarness.LEFT_SOFT);
		GameHarness.waitFor ("the pause menu", () -> GameMain.screenState == 1);
		GameHarness.key (GameHarness.DOWN);
		GameHarness.key (GameHarness.FIRE);
		GameHarness.waitFor ("the question", () -> GameMain.screenState == 8);
		// Right soft answers yes.
		GameHarness.key (GameHarness.RIGHT_SOFT);
		GameHarness.waitFor ("the game list", () -> GameMain.menuState == 5 && Activity.state == 8);
		// Dropping the game frees the puzzle's clips.
		assertNull (GameMain.clipTable[1]);
	}
}
