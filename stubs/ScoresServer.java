/*
 * Stand-in for the game's scores server, which this project does not have. A small HTTP server for
 * this machine: each POST to /scores?table=N&count=10 carries an int count and that many (UTF name,
 * int score) pairs; the server keeps every distinct scored entry per table and answers with the ten
 * best it has been sent for that table, as (UTF name, int score) pairs, "empty" and 0 for unused rows.
 *
 * Start: java stubs/ScoresServer.java [port]   (default 8080, the port res.txt's URLH names)
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoresServer
{
	private final Map<String, List<Object[]>> tables = new HashMap<>();

	public static void main (String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt (args[0]) : 8080;
		HttpServer server = HttpServer.create (new InetSocketAddress ("127.0.0.1", port), 0);
		server.createContext ("/scores", new ScoresServer()::handle);
		server.start();
		System.out.println ("scores server on port " + port);
	}

	private synchronized void handle (HttpExchange ex) throws IOException
	{
		String query = ex.getRequestURI().getQuery();
		String table = "";

		for (String part : (query == null ? "" : query).split ("&"))
		{
			if (part.startsWith ("table="))
			{
				table = part.substring (6);
			}
		}

		List<Object[]> rows = tables.computeIfAbsent (table, t -> new ArrayList<>());

		if ("POST".equals (ex.getRequestMethod()))
		{
			DataInputStream in = new DataInputStream (ex.getRequestBody());
			int count = in.readInt();

			for (int i = 0; i < count; i++)
			{
				String name = in.readUTF();
				int score = in.readInt();

				if (score > 0 && rows.stream().noneMatch (r -> r[0].equals (name) && (Integer) r[1] == score))
				{
					rows.add (new Object[] { name, score });
				}
			}
		}

		rows.sort ((a, b) -> (Integer) b[1] - (Integer) a[1]);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream (body);

		for (int i = 0; i < 10; i++)
		{
			out.writeUTF (i < rows.size() ? (String) rows.get (i)[0] : "empty");
			out.writeInt (i < rows.size() ? (Integer) rows.get (i)[1] : 0);
		}

		ex.sendResponseHeaders (200, body.size());
		OutputStream os = ex.getResponseBody();
		body.writeTo (os);
		os.close();
	}
}
