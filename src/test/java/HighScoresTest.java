/*
 * Starts a scores server as its own java process on a free port, then starts the MIDlet and walks
 * one game's high-scores menu. It shows table 1, resets it (first with no, then with yes),
 * downloads while the server runs, and downloads again after the server is stopped. Scores go in
 * directly through HighScores.insertScore. The checks read HighScores, Activity.state and the
 * private uploadOk flag. The finally block stops the server even when an assertion fails.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;

/** View a game's table, reset it, and download it from the scores server stand-in. */
public class HighScoresTest
{
	private static boolean uploadOk() throws Exception
	{
		// uploadOk is private and static, so it is read by reflection with a null instance.
		java.lang.reflect.Field f = Activity.class.getDeclaredField ("uploadOk");
		f.setAccessible (true);
		return f.getBoolean (null);
	}

	/** The download box draws its text on one line with the menu font; it must fit inside the box. */
	private static void assertFitsTheBox (String key)
	{
		assertTrue (key, GameMain.menuFont.getStringWidth (GameLib.getProperty (key)) <= GameView.width - 7);
	}

	/** What another phone's record store sends for table n. */
	private static void sendFromAnotherPhone (int port, int n, String name, int score) throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream (body);
		// The leading 1 is followed by one UTF name and one int score, written with
		// DataOutputStream encoding.
		out.writeInt (1);
		out.writeUTF (name);
		out.writeInt (score);
		HttpURLConnection c = (HttpURLConnection) new URL ("http://localhost:" + port + "/scores?table=" + n + "&count=10").openConnection();
		c.setRequestMethod ("POST");
		c.setDoOutput (true);
		OutputStream os = c.getOutputStream();
		body.writeTo (os);
		os.close();
		// A 200 answer means the server took the entry before the phone asks for its table.
		assertEquals (200, c.getResponseCode());
	}

	@Test
	public void showResetAndDownloadAGamesTable() throws Exception
	{
		int port;
		// Port 0 lets the system pick a free port. The socket closes at once so the server process
		// can bind that port.
		try (ServerSocket s = new ServerSocket (0))
		{
			port = s.getLocalPort();
		}
		Process server = new ProcessBuilder ("java", "stubs/ScoresServer.java", "" + port)
				.redirectOutput (new File ("target/scores-server.log")).redirectErrorStream (true).start();
		try
		{
			GameHarness.start();
			// the setting URLH, pointed at this run's port
			HighScores.submitUrl = "http://localhost:" + port + "/scores?table=";
			GameHarness.toMainMenu (false);
			GameMain.playerName = "ME";
			HighScores.insertScore (500, 1);

			// HIGH SCORES is the third main-menu item, two rows below NEW GAME.
			GameHarness.keys (GameHarness.DOWN, 2);
			GameHarness.key (GameHarness.FIRE);
			GameHarness.waitFor ("the game list", () -> Activity.state == 9);
			// The list's second row is table 1, as currentTable confirms.
			GameHarness.key (GameHarness.DOWN);
			GameHarness.key (GameHarness.FIRE);
			GameHarness.waitFor ("the scores menu", () -> Activity.state == 1);
			assertEquals (1, Activity.currentTable);
			assertArrayEquals (new String[] { "SHOW", "RESET", "DOWNLOAD" }, Activity.items);

			GameHarness.key (GameHarness.FIRE);
			// No waitFor here: key already sleeps long enough for the state change.
			assertEquals (7, Activity.state);
			GameHarness.key (GameHarness.LEFT_SOFT);
			assertEquals (1, Activity.state);

			// reset: "no" keeps the table, "yes" clears only this one
			HighScores.insertScore (70, 2);
			GameHarness.key (GameHarness.DOWN);
			GameHarness.key (GameHarness.FIRE);
			assertEquals (15, Activity.state);
			GameHarness.key (GameHarness.LEFT_SOFT);
			assertEquals (1, Activity.state);
			assertEquals (500, HighScores.getScores (1)[0]);
			GameHarness.key (GameHarness.FIRE);
			GameHarness.key (GameHarness.RIGHT_SOFT);
			assertEquals (7, Activity.state);
			assertEquals (0, HighScores.getScores (1)[0]);
			assertEquals (70, HighScores.getScores (2)[0]);
			GameHarness.key (GameHarness.LEFT_SOFT);

			// download: this phone's table and another phone's come back merged and ranked
			HighScores.insertScore (300, 1);
			// A non-empty log is taken as a sign the server has started before anything is posted.
			GameHarness.waitFor ("the server", () -> server.isAlive() && new File ("target/scores-server.log").length() > 0);
			sendFromAnotherPhone (port, 2, "YOU", 400);
			GameHarness.keys (GameHarness.DOWN, 2);
			GameHarness.key (GameHarness.FIRE);
			assertEquals (3, Activity.state);
			assertFitsTheBox ("LFRMSRV");
			GameHarness.key (GameHarness.RIGHT_SOFT);
			GameHarness.waitFor ("the answer", () -> Activity.state == 5);
			assertTrue (uploadOk());
			assertFitsTheBox ("UPLDCMPLT");
			// The rows come back ranked by score: 400, then 300, then the cleared table's PLAYER
			// rows.
			assertEquals ("YOU", HighScores.getNames (1)[0]);
			assertEquals (400, HighScores.getScores (1)[0]);
			assertEquals ("ME", HighScores.getNames (1)[1]);
			assertEquals (300, HighScores.getScores (1)[1]);
			assertEquals ("PLAYER", HighScores.getNames (1)[2]);
			GameHarness.key (GameHarness.RIGHT_SOFT);
			assertEquals (7, Activity.state);
			GameHarness.key (GameHarness.LEFT_SOFT);

			// with the server stopped the error shows and the table stays
			server.destroy();
			// Waiting for the process to end makes sure the next download finds no server.
			server.waitFor();
			GameHarness.keys (GameHarness.DOWN, 2);
			GameHarness.key (GameHarness.FIRE);
			GameHarness.key (GameHarness.RIGHT_SOFT);
			GameHarness.waitFor ("the answer", () -> Activity.state == 5);
			assertFalse (uploadOk());
			assertFitsTheBox ("UPLDERR");
			assertEquals (400, HighScores.getScores (1)[0]);
			GameHarness.key (GameHarness.RIGHT_SOFT);
			GameHarness.key (GameHarness.LEFT_SOFT);

			// back saves the tables
			GameHarness.key (GameHarness.LEFT_SOFT);
			GameHarness.waitFor ("the game list", () -> Activity.state == 9);
			// The tables are reset and then loaded back, so the 400 can only come from what back
			// saved.
			HighScores.resetTables (true);
			HighScores.load();
			assertEquals (400, HighScores.getScores (1)[0]);
		}
		finally
		{
			server.destroy();
		}
	}
}
