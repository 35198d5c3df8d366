/*
 * STAND-IN for the game's score server, which is not part of this project. It listens on this machine,
 * takes the score submissions that the results form (MenuForm) posts to /score, checks each one's
 * check code, keeps the accepted ones and answers 1 (accepted) or 0 (refused). GET /ranking lists
 * what it kept. Start it with:  java stubs/ScoreServer.java [port]   (port 8765 by default)
 *
 * A submission reads "RANK <number> <rating> <code> END": <code> is the first two and the last two
 * characters of the hash code of "<number> <rating>" written as eight hex digits.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer
{
	static final List<String> accepted = new ArrayList<>();

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/score", exchange -> {
			String message = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			boolean ok = check(message);
			if (ok)
			{
				synchronized (accepted)
				{
					accepted.add(message);
				}
			}
			System.out.println((ok ? "accepted: " : "refused: ") + message);
			answer(exchange, ok ? "1" : "0");
		});
		server.createContext("/ranking", exchange -> {
			synchronized (accepted)
			{
				answer(exchange, String.join("\n", accepted));
			}
		});
		server.start();
		System.out.println("score server on port " + port);
	}

	static boolean check(String message)
	{
		String[] parts = message.split(" ");
		if (parts.length < 4 || !parts[0].equals("RANK") || !parts[parts.length - 1].equals("END"))
			return false;
		String code = parts[parts.length - 2];
		String submission = String.join(" ", java.util.Arrays.copyOfRange(parts, 1, parts.length - 2));
		String hash = String.format("%08x", submission.hashCode());
		return code.equals(hash.substring(0, 2) + hash.substring(6));
	}

	static void answer(com.sun.net.httpserver.HttpExchange exchange, String text) throws java.io.IOException
	{
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
