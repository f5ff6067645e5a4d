import static org.junit.Assert.*;

import org.junit.Test;

/** The rules SoundPlayer rests on: silence while off, priorities, and -1 for a sound that cannot play. */
public class SoundRulesTest
{
	@Test
	public void playRespectsTheSwitchThePrioritiesAndMissingFiles() throws Exception
	{
		GameHarness.start();
		GameHarness.toMainMenu (false);
		SoundPlayer s = GameMain.soundPlayer;
		// silence while off
		assertEquals (-1, s.play (0, -1));
		assertNull (s.current);

		SoundPlayer.soundOn = true;
		assertEquals (0, s.play (0, -1));
		// an effect (priority 1) may cut in on the music (priority 0) ...
		assertEquals (4, s.play (4, 1));
		assertEquals (1, s.play (1, -1));
		// ... but not on the end tune (priority 2): the caller's fallback is refused too
		assertEquals (-1, s.play (4, 1));
		assertEquals (-1, s.play (7, 1));
		assertEquals (1, s.currentId);
		// after stop anything plays again
		s.stop();
		assertEquals (7, s.play (7, 1));

		// a sound that cannot be played answers -1, so its caller plays the fallback id
		SoundPlayer missing = new SoundPlayer (GameLib.instance, GameLib.canvas,
				new String[] { "/sounds/nosuchfile", "/sounds/intro" }, 0, false);
		// Both sounds get priority 0, so only the missing file can stop the first play.
		missing.setPriority ("0|0");
		assertEquals (-1, missing.play (0, 1));
		assertEquals (1, missing.play (1, 1));
		missing.stop();
	}
}
