/*
 * Drives the menus by key presses to check that answering yes at the sound prompt starts the menu
 * music. It also checks that the first Options item turns sound off and on, relabels itself, stops
 * or restarts the music, and stores 0 or 1 under "snd".
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** The sound prompt and the Options sound switch. */
public class SoundTest
{
	static boolean musicPlaying()
	{
		SoundPlayer s = GameMain.soundPlayer;
		// True only while sound 0 is current and its Player is started.
		return s.currentId == 0 && s.current.getState() == Player.STARTED;
	}

	@Test
	public void yesAtThePromptStartsTheMusicAndOptionsSwitchesAndStoresIt() throws Exception
	{
		GameHarness.start();
		GameHarness.toMainMenu (true);
		assertTrue (SoundPlayer.soundOn);
		GameHarness.waitFor ("the menu music", SoundTest::musicPlaying);

		// Options: the first item switches sound off, its label follows and the choice is kept
		GameHarness.key (GameHarness.DOWN);
		// DOWN then FIRE chooses the second main-menu item, which opens Options.
		GameHarness.key (GameHarness.FIRE);
		GameHarness.waitFor ("options", () -> GameMain.menuState == 1);
		assertEquals ("SOUND ON", Activity.items[0]);
		GameHarness.key (GameHarness.FIRE);
		assertFalse (SoundPlayer.soundOn);
		assertEquals ("SOUND OFF", Activity.items[0]);
		assertNull (GameMain.soundPlayer.current);
		// The -1 default shows a missing value, so 0 means the off choice was stored.
		assertEquals (0, Activity.loadValue ("snd", -1));
		GameHarness.key (GameHarness.FIRE);
		assertTrue (SoundPlayer.soundOn);
		assertEquals ("SOUND ON", Activity.items[0]);
		assertEquals (1, Activity.loadValue ("snd", -1));
		GameHarness.waitFor ("the menu music again", SoundTest::musicPlaying);
	}
}
