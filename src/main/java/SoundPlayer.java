import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Plays the game's sounds through the Mobile Media API. Each id is one file of the list given to
 * the constructor; the type (the SMTYPE setting) picks the file kind. A sound may cut in on the one
 * playing only when its priority is not lower; otherwise play returns -1, as it does when the sound
 * cannot play at all, and the caller tries its fallback id.
 */
public final class SoundPlayer
{
	/** sound switch; nothing plays while it is off */
	public static boolean soundOn;
	/** vibration switch: effects also vibrate while it is on */
	public static boolean vibrateOn;
	/** file ending and content type for each SMTYPE value */
	private static final String[][] kinds = { { ".mid", "audio/midi" }, { ".wav", "audio/x-wav" },
			{ ".mp3", "audio/mpeg" } };
	private MIDlet midlet;
	private String[] files;
	private int type;
	/** keep each player once made, instead of making it anew for every play */
	private boolean cache;
	private Player[] players;
	private int[] priorities;
	Player current;
	int currentId = -1;

	public SoundPlayer (MIDlet midlet, GameView view, String[] files, int type, boolean cache)
	{
		this.midlet = midlet;
		this.files = files;
		// An unknown SMTYPE value falls back to MIDI.
		this.type = (type >= 0 && type < kinds.length) ? type : 0;
		this.cache = cache;
		players = new Player[files.length];
		priorities = new int[files.length];
	}

	/**
	 * Reads one priority per sound id from a list separated by '|'; ids it leaves out keep 0.
	 */
	public final void setPriority (String list)
	{
		String[] parts = GameLib.split (list, '|');

		// Entries past the last id are ignored. An entry that is not a number leaves that id at 0.
		for (int i = 0; i < parts.length && i < priorities.length; i++)
		{
			try
			{
				priorities[i] = Integer.parseInt (parts[i].trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
	}

	/**
	 * Plays sound id loops times (-1 loops until stopped).
	 *
	 * @return the id, or -1 when it does not play
	 */
	public final int play (int id, int loops)
	{
		if (!soundOn || id < 0 || id >= files.length)
		{
			return -1;
		}

		// A lower priority cannot cut in while a sound plays. An equal one can, and a finished
		// player blocks nothing.
		if (current != null && current.getState() == Player.STARTED && priorities[id] < priorities[currentId])
		{
			return -1;
		}

		// The current sound stops first, so a failure below leaves no sound playing.
		stop();

		try
		{
			Player p = players[id];

			if (p == null)
			{
				InputStream in = GameLib.openResource (files[id] + kinds[type][0]);

				if (in == null)
				{
					return -1;
				}

				p = Manager.createPlayer (in, kinds[type][1]);
				// Without the cache the player lives only in current, and stop closes it.
				p.realize();

				if (cache)
				{
					players[id] = p;
				}
			}

			p.setLoopCount (loops);
			p.start();
			current = p;
			currentId = id;
		}
		catch (Throwable e)
		{
			return -1;
		}

		// Looping sounds (-1) never vibrate, and neither does a sound that failed to start.
		if (vibrateOn && loops != -1)
		{
			Display.getDisplay (midlet).vibrate (200);
		}

		return id;
	}

	public final void stop()
	{
		if (current != null)
		{
			try
			{
				current.stop();

				// Cached players are only stopped so they can play again; reset closes them.
				if (!cache)
				{
					current.close();
				}
			}
			catch (Throwable e)
			{
			}

			current = null;
			currentId = -1;
		}
	}

	/**
	 * Stops the sound and frees every player, as a new level starts.
	 */
	public final void reset()
	{
		stop();

		for (int i = 0; i < players.length; i++)
		{
			if (players[i] != null)
			{
				players[i].close();
				players[i] = null;
			}
		}
	}
}
