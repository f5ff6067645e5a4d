import static org.junit.Assert.*;

import org.junit.Test;

/** The start up to the sound prompt, the main menu and Exit. */
public class StartAndMenuTest
{
	@Test
	public void startsReadsSettingsAndMenuMovesChoosesAndExits() throws Exception
	{
		GameHarness.start();
		// res.txt was read: the prompt is the sound question and texts are the English ones
		assertEquals ("ENSOU", GameMain.stateTag);
		assertEquals ("Enable sound?", GameLib.getProperty ("ENSOU"));
		assertFalse (SoundPlayer.soundOn);
		GameHarness.toMainMenu (false);
		assertFalse (SoundPlayer.soundOn);
		assertEquals ("NEW GAME", Activity.items[0]);
		assertEquals ("EXIT", Activity.items[Activity.items.length - 1]);

		GameHarness.key (GameHarness.DOWN);
		GameHarness.key (GameHarness.DOWN);
		// Down twice from NEW GAME lands on item 2; up then gives 1, Options.
		assertEquals (2, Activity.selectedIndex);
		GameHarness.key (GameHarness.UP);
		assertEquals (1, Activity.selectedIndex);
		// fire on Options opens the options menu; Back returns
		GameHarness.key (GameHarness.FIRE);
		GameHarness.waitFor ("options", () -> GameMain.menuState == 1);
		// In options, the item below the sound switch is Back.
		GameHarness.key (GameHarness.DOWN);
		GameHarness.key (GameHarness.FIRE);
		GameHarness.waitFor ("main menu", () -> GameMain.menuState == 0);

		// Exit asks first; "no" keeps the game running
		GameHarness.keys (GameHarness.DOWN, Activity.items.length);
		GameHarness.key (GameHarness.FIRE);
		GameHarness.waitFor ("exit prompt", () -> GameMain.screenState == 8 && "EXITGQ".equals (GameMain.stateTag));
		// The left soft key answers no and the right one answers yes.
		GameHarness.key (GameHarness.LEFT_SOFT);
		GameHarness.waitFor ("main menu", () -> GameMain.screenState == 1);
		assertTrue (GameLib.running);
		GameHarness.key (GameHarness.FIRE);
		GameHarness.waitFor ("exit prompt", () -> GameMain.screenState == 8);
		// The thread is taken before the yes so that its end can be waited for.
		Thread game = GameLib.gameThread;
		GameHarness.key (GameHarness.RIGHT_SOFT);
		GameHarness.waitFor ("the MIDlet to end", () -> !game.isAlive());
		assertFalse (GameLib.running);
	}
}
