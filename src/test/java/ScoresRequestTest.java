/*
 * Runs a local HTTP server that records the query string and the posted body (an int count, then
 * that many UTF name and int score pairs), and answers with answerRows pairs. The tests point
 * HighScores.submitUrl at this server, post a table, then check the URL and body it saw and the
 * rows the table took back. The static fields pass what the handler read to the asserts, and
 * answerRows must be set before each submit.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The rules of the score download: the request's URL and body, and a short or failed answer. */
public class ScoresRequestTest
{
	static String query;
	static String[] sentNames = new String[10];
	static int[] sentScores = new int[10];
	static int sentCount;
	/** how many rows the test server answers with */
	static int answerRows;
	static HttpServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back when submitUrl is built.
		server = HttpServer.create (new InetSocketAddress ("127.0.0.1", 0), 0);
		server.createContext ("/", ex -> {
			query = ex.getRequestURI().getQuery();
			DataInputStream in = new DataInputStream (ex.getRequestBody());
			sentCount = in.readInt();
			for (int i = 0; i < sentCount; i++)
			{
				sentNames[i] = in.readUTF();
				sentScores[i] = in.readInt();
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream (body);
			for (int i = 0; i < answerRows; i++)
			{
				// Row 1 gets an empty name and the others get "R" plus the row number; scores fall
				// from 100, so row 9 carries 91.
				out.writeUTF (i == 1 ? "" : "R" + i);
				out.writeInt (100 - i);
			}
			ex.sendResponseHeaders (200, body.size());
			OutputStream os = ex.getResponseBody();
			body.writeTo (os);
			os.close();
		});
		server.start();
		GameHarness.start();
		HighScores.submitUrl = "http://localhost:" + server.getAddress().getPort() + "/s?table=scores";
	}

	@Test
	public void postsTheTableToItsNumberAndTakesTheTenRowsAnswered()
	{
		HighScores.resetTables (true);
		GameMain.playerName = "ME";
		HighScores.insertScore (42, 3);
		Activity.currentTable = 3;
		answerRows = 10;
		assertTrue (HighScores.submitScores());
		// Table index 3 is posted as scores4, one past the index, with the count of ten rows.
		assertEquals ("table=scores4&count=10", query);
		assertEquals (10, sentCount);
		assertEquals ("ME", sentNames[0]);
		assertEquals (42, sentScores[0]);
		assertEquals ("PLAYER", sentNames[9]);
		assertEquals ("R0", HighScores.getNames (3)[0]);
		// an empty name comes back as the default name
		assertEquals ("PLAYER", HighScores.getNames (3)[1]);
		assertEquals (91, HighScores.getScores (3)[9]);
	}

	@Test
	public void aShortAnswerFailsAndKeepsWhatCameAndNoServerKeepsTheTable()
	{
		HighScores.resetTables (true);
		Activity.currentTable = 0;
		answerRows = 3;
		// Three rows fall short of ten, so the submit fails, but rows 0 to 2 are kept and row 3
		// keeps its default name.
		assertFalse (HighScores.submitScores());
		assertEquals ("R2", HighScores.getNames (0)[2]);
		assertEquals ("PLAYER", HighScores.getNames (0)[3]);

		String url = HighScores.submitUrl;
		// Nothing listens on port 1, so the submit fails and the local table stays as it was.
		HighScores.submitUrl = "http://localhost:1/s?table=";
		HighScores.resetTables (true);
		GameMain.playerName = "KEPT";
		HighScores.insertScore (77, 0);
		assertFalse (HighScores.submitScores());
		assertEquals (77, HighScores.getScores (0)[0]);
		HighScores.submitUrl = url;
	}
}
