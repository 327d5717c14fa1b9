/*
 * Stand-in for the game's hero server (http://game.example/dsaServer), which is not rebuilt here:
 * a small HTTP server on a loopback port that keeps the heroes GameMidlet uploads, in memory, and
 * hands them back on download, in the protocol GameMidlet speaks. The emulator's JVM reaches it as
 * its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 * Run: java -cp target/classes HeroServer PORT
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class HeroServer {
	/** Answers: 0 OK, 1 unknown user, 2 wrong password or name taken. */
	static final int OK = 0, UNKNOWN = 1, WRONG = 2;

	static class Hero {
		byte[] password;
		/** Name, class, flags and points, as the upload carried them. */
		byte[] head;
		byte[] stats = new byte[56];
		byte[] inventory = new byte[0];
	}

	final Map<String, Hero> heroes = new HashMap<>();
	HttpServer http;

	public static HeroServer start(int port) throws IOException {
		HeroServer server = new HeroServer();
		HttpServer http = server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", exchange -> {
			byte[] answer = server.answer(exchange.getRequestURI().getRawQuery());
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		http.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("hero server on " + start(Integer.parseInt(args[0])).http.getAddress());
	}

	/** The query is x= and then hex, two digits a byte; the request type comes first. */
	synchronized byte[] answer(String query) throws IOException {
		String hex = query.substring(query.indexOf('=') + 1);
		byte[] request = new byte[hex.length() / 2];
		for (int i = 0; i < request.length; i++)
			request[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
		int type = in.read();
		String user = new String(string(in), "ISO-8859-1");
		Hero hero = heroes.get(user);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		switch (type) {
		case 0: {
			byte[] password = string(in);
			string(in);
			if (hero != null && !Arrays.equals(hero.password, password))
				return new byte[] { WRONG };
			hero = new Hero();
			hero.password = password;
			hero.head = in.readAllBytes();
			heroes.put(user, hero);
			break;
		}
		case 1: {
			byte[] password = string(in);
			if (hero == null)
				return new byte[] { UNKNOWN };
			if (!Arrays.equals(hero.password, password))
				return new byte[] { WRONG };
			out.write(OK);
			out.write(hero.head);
			for (int start = 0; start < 56; start += 20) {
				ByteArrayOutputStream pairs = new ByteArrayOutputStream();
				for (int i = start; i < Math.min(start + 20, 56); i++)
					if (hero.stats[i] != 0) {
						pairs.write(i);
						pairs.write(hero.stats[i]);
					}
				out.write(pairs.size());
				pairs.writeTo(out);
			}
			out.write(hero.inventory.length);
			out.write(hero.inventory);
			return out.toByteArray();
		}
		case 4:
		case 5:
		case 6: {
			if (hero == null)
				return new byte[] { UNKNOWN };
			int n = in.read() / 2;
			for (int i = 0; i < n; i++)
				hero.stats[in.read()] = in.readByte();
			break;
		}
		case 7:
			if (hero == null)
				return new byte[] { UNKNOWN };
			hero.inventory = string(in);
			break;
		default:
			return new byte[] { UNKNOWN };
		}
		return new byte[] { OK };
	}

	/** A byte string: its length, then its bytes. */
	static byte[] string(DataInputStream in) throws IOException {
		byte[] b = new byte[in.read()];
		in.readFully(b);
		return b;
	}
}
