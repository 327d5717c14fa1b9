/*
 * Round trips heroes through one HeroServer on a loopback port that every test shares. startServer
 * points the JVM's HTTP proxy at it, upload plays a fresh hero to the end menu and sends it, and
 * the other tests download it into a second Emulator or provoke the server's error answers. Each
 * test uses its own user because the server keys heroes by name and refuses a second upload under
 * another password. One test swaps in a server that dribbles its answer, so it must point the
 * proxy back afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.locks.LockSupport;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HeroServerTest {
	static HeroServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port; the chosen one is read back for the proxy
		// setting.
		server = HeroServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.http.getAddress().getPort()));
	}

	@AfterClass
	public static void stopServer() {
		server.http.stop(0);
	}

	/** Plays a hero to the end menu and uploads it: about page, login form, five requests. */
	static Emulator upload(String user, String password) throws Exception {
		Emulator e = new Emulator();
		e.newHero(1, 0, "alrik");
		e.game.stateTables[4][5] = 2;
		e.game.shiftScores((short) 40);
		e.goTo(Blocks.DEATH);
		e.keys(Canvas.RIGHT, Canvas.FIRE);
		assertTrue(Emulator.in(e.worker, "GameCore", "runMenu"));
		e.fire();
		e.fire();
		assertTrue(e.screen() instanceof Form);
		e.submit(user, password);
		return e;
	}

	@Test
	public void uploadTakesTheHeroOffThePhone() throws Exception {
		Emulator e = upload("nutzer", "geheim");
		assertNull(e.game.stateTables);
		assertNull(e.midlet.loadRecord(e.midlet.autoSaveName));
		assertNull(e.midlet.loadRecord(e.midlet.saveGameName));
		e.fire();
		assertTrue(!Emulator.in(e.worker, "GameCore", "handleCommand"));
	}

	@Test
	public void downloadBringsTheSameHeroBack() throws Exception {
		Emulator up = upload("held", "pw");
		// The expected stored form of the name, compared as raw bytes rather than through
		// Emulator.letters.
		byte[] name = { 12, 41 + 11, 41 + 17, 41 + 8, 41 + 10 };
		Emulator e = new Emulator();
		e.fire();
		e.pick(1);
		// The server compares user and password bytes exactly, so for this to succeed with
		// upper-case entries, the game must send them in the same form as the lower-case ones it
		// sent at upload.
		e.submit("HELD", "PW");
		assertTrue(Emulator.in(e.worker, "GameCore", "downloadHero"));
		assertArrayEquals(name, e.game.stateTables[0]);
		assertEquals(0, e.game.classIndex);
		assertEquals(40, e.game.experience);
		assertEquals(40, e.game.freePoints);
		assertEquals(2, e.game.stateTables[4][5]);
		assertEquals(6, e.game.readSetting(53));
		assertArrayEquals(new byte[] { 0, 4, 5, 7, -1 }, java.util.Arrays.copyOf(e.game.stateTables[5], 5));
		assertEquals(0, e.game.stateTables[6][0]);
		assertTrue(e.game.hasFlag(9) == false);
		e.soft(0);
		assertEquals(Blocks.START, e.game.nextBlock);
		assertTrue(e.text().contains("Abenteurerin"));
		assertNull(up.game.stateTables);
	}

	/** The same download, with the server's answer sent a byte at a time, as slow networks deliver it. */
	@Test
	public void downloadReadsAnAnswerThatArrivesInPieces() throws Exception {
		upload("stueck", "pw");
		HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		slow.createContext("/", exchange -> {
			byte[] answer = server.answer(exchange.getRequestURI().getRawQuery());
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				for (byte b : answer) {
					out.write(b);
					out.flush();
					// parkNanos(5000000) pauses about 5 ms after each byte, so the client's reads
					// see the answer in many short pieces.
					LockSupport.parkNanos(5000000);
				}
			}
		});
		slow.start();
		System.setProperty("http.proxyPort", String.valueOf(slow.getAddress().getPort()));
		try {
			Emulator e = new Emulator();
			e.fire();
			e.pick(1);
			e.submit("stueck", "pw");
			assertTrue(Emulator.in(e.worker, "GameCore", "downloadHero"));
			assertEquals("Alrik", Emulator.letters(e.game.stateTables[0]));
			assertEquals(40, e.game.freePoints);
			assertEquals(2, e.game.stateTables[4][5]);
		} finally {
			// Restored in finally so that tests run afterwards reach the shared server even when
			// an assertion here fails.
			System.setProperty("http.proxyPort", String.valueOf(server.http.getAddress().getPort()));
			slow.stop(0);
		}
	}

	/**
	 * Sends the login form, and lets the server answer only once the game is shown again: setCurrent
	 * takes effect later, and an error alert shown before it would be replaced at once.
	 */
	static void answerOnceTheGameIsBack(Emulator e, String user, String password) throws Exception {
		// answer is a synchronized method of the server, so holding its monitor here stalls the
		// reply until the game screen is back and has had 100 ms to settle.
		synchronized (server) {
			e.send(user, password);
			while (e.screen() != e.game)
				Thread.sleep(10);
			Thread.sleep(100);
		}
		e.idle();
	}

	@Test
	public void serverErrorsShowAnAlertAndTheGameGoesOn() throws Exception {
		upload("anna", "eins");
		Emulator e = new Emulator();
		e.fire();
		e.pick(1);
		// An empty user name leaves the login Form on screen.
		e.submit("", "eins");
		assertTrue(e.screen() instanceof Form);
		answerOnceTheGameIsBack(e, "anna", "zwei");
		assertTrue(e.screen() instanceof Alert);
		// anna exists with password eins, so zwei draws the server's WRONG answer, 2, which
		// indexes the expected alert text.
		assertEquals(e.midlet.serverErrors[2], ((Alert) e.screen()).getString());
		e.dismiss();
		assertNull(e.game.stateTables);
		e.pick(0);
		answerOnceTheGameIsBack(e, "niemand", "eins");
		// niemand was never uploaded, so the server answers UNKNOWN, 1.
		assertEquals(e.midlet.serverErrors[1], ((Alert) e.screen()).getString());
		e.dismiss();
		assertTrue(Emulator.in(e.worker, "GameCore", "runMenu"));
	}
}
