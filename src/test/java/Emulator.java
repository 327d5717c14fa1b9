import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the real GameMidlet in MicroEmulator's headless host inside the test JVM, with its record
 * stores in memory, and sends GameCore keys the way the device does: a key is held until the
 * worker thread waits for the next one, then released.
 */
public class Emulator {
	static final long TIMEOUT = 60000;
	/** A key is held at most this long: longer, and the game repeats it. */
	static final long HOLD = 3000;
	final Common common;
	GameMidlet midlet;
	GameCore game;
	Thread worker;

	Emulator() throws Exception {
		System.setProperty("java.awt.headless", "true");
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		common = (Common) field.get(new Headless());
		common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "GameMidlet")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		start();
	}

	/** Starts the MIDlet (again, keeping the record stores) and waits for the splash. */
	void start() throws Exception {
		Set<Thread> before = workers();
		worker = null;
		common.initMIDlet(true);
		midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
		long end = System.currentTimeMillis() + TIMEOUT;
		while (worker == null) {
			Set<Thread> now = workers();
			now.removeAll(before);
			worker = now.isEmpty() ? null : now.iterator().next();
			check(end);
		}
		game = midlet.game;
		idle();
	}

	static Set<Thread> workers() {
		Set<Thread> set = new HashSet<>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && in(t, "GameCore", "run"))
				set.add(t);
		return set;
	}

	static boolean in(Thread t, String cls, String method) {
		return depth(t, cls, method) > 0;
	}

	/** How many calls of the method the thread is in. */
	static int depth(Thread t, String cls, String method) {
		int n = 0;
		for (StackTraceElement e : t.getStackTrace())
			if (e.getClassName().equals(cls) && e.getMethodName().equals(method))
				n++;
		return n;
	}

	static void check(long end) throws InterruptedException {
		if (System.currentTimeMillis() > end)
			throw new AssertionError("the game did not start in time");
		Thread.sleep(20);
	}

	boolean waiting(String cls, String method) {
		Thread.State s = worker.getState();
		return (s == Thread.State.WAITING || s == Thread.State.TIMED_WAITING) && in(worker, cls, method)
				&& in(worker, "java.lang.Object", "wait");
	}

	/** Waits until the worker waits for a key, or for a command of a form or an alert. */
	void idle() throws Exception {
		if (!idle(TIMEOUT))
			throw new AssertionError("the game did not get there in time: " + Arrays.toString(worker.getStackTrace()));
	}

	boolean idle(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			synchronized (game == null ? this : game) {
				if (game != null && game.command == 0 && (waiting("GameCore", "waitKey") || spinning())
						|| waiting("GameMidlet", "waitForCommand") || !worker.isAlive())
					return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** Presses and releases a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
	void key(int action) throws Exception {
		press(game.getKeyCode(action));
	}

	void keys(int... actions) throws Exception {
		for (int a : actions)
			key(a);
	}

	void fire() throws Exception {
		key(Canvas.FIRE);
	}

	/** Presses the soft key that carries label value: keyQueue[0] is the right one, [1] the left. */
	void soft(int value) throws Exception {
		int code = game.keyQueue[0] == value ? -7 : game.keyQueue[1] == value ? -6 : 0;
		if (code == 0)
			throw new AssertionError("no soft key shows label " + value);
		press(code);
	}

	/** A die turns until FIRE; that press is a short tap, since the die ends by itself. */
	boolean spinning() {
		return in(worker, "GameCore", "selectAnimate") || in(worker, "GameCore", "rollAnimate");
	}

	void press(int code) throws Exception {
		idle();
		boolean die = spinning();
		game.keyPressed(code);
		if (die)
			Thread.sleep(100);
		else
			idle(HOLD);
		game.keyReleased(code);
		idle();
	}

	/** Moves the menu cursor down past downs visible options, then fires. */
	void pick(int downs) throws Exception {
		for (int i = 0; i < downs; i++)
			key(Canvas.DOWN);
		fire();
	}

	Displayable screen() {
		return midlet.display.getCurrent();
	}

	/** Fills the name box or login form shown now and confirms it with its OK command. */
	void submit(String... values) throws Exception {
		send(values);
		idle();
	}

	void send(String... values) throws Exception {
		idle();
		long end = System.currentTimeMillis() + TIMEOUT;
		while (screen() == game)
			check(end);
		Displayable d = screen();
		if (d instanceof TextBox)
			((TextBox) d).setString(values[0]);
		else
			for (int i = 0; i < values.length; i++)
				((TextField) ((Form) d).get(i)).setString(values[i]);
		midlet.commandAction(d instanceof TextBox ? midlet.okCommand : midlet.sendCommand, d);
	}

	/** Dismisses the alert shown now, as its Done command does. */
	void dismiss() throws Exception {
		idle();
		midlet.display.setCurrent(game);
		idle();
	}

	/** The text of the rows laid out now, a space between rows, and > for a choice marker. */
	String text() {
		StringBuilder b = new StringBuilder();
		for (int row = 0; row < game.entryCount; row++) {
			for (int i = game.getRowStart(row); game.entryFlags[row] != 3 && i < game.entryEnds[row]; i++) {
				int c = game.buffer[i] & 0xFF;
				b.append(c == 255 ? ' ' : c < GLYPHS.length() ? GLYPHS.charAt(c) : '>');
			}
			b.append(' ');
		}
		return b.toString();
	}

	static final String GLYPHS = "0123456789+-ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÜabcdefghijklmnopqrstuvwxyzäöüß:,./?";

	static String letters(byte[] codes) {
		StringBuilder b = new StringBuilder();
		for (byte c : codes)
			b.append(c == -1 ? ' ' : GLYPHS.charAt(c));
		return b.toString();
	}

	/** From the splash through the main menu, hero menu and class menu to the name box and sheet. */
	void newHero(int gender, int cls, String name) throws Exception {
		fire();
		fire();
		pick(gender);
		pick(cls);
		submit(name);
		soft(0);
	}

	/**
	 * Puts the hero into a block the way a restored save point does: the state is written to a
	 * save slot, and main menu 5 restores it.
	 */
	void goTo(int block) throws Exception {
		idle();
		game.nextBlock = (short) block;
		midlet.saveRecord(midlet.autoSaveName, game.saveState());
		midlet.writeSlot(0);
		soft(1);
		pick(1);
		fire();
	}

	/** Picks choice n of the story page shown now (0 is the first). */
	void choice(int n) throws Exception {
		for (int i = 0; i < n; i++)
			key(Canvas.RIGHT);
		fire();
	}

	/** Stops every die as it turns, until the worker waits for a key again. */
	void dice() throws Exception {
		while (spinning())
			fire();
	}
}
