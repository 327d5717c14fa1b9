/*
 * Creates one fighter once and saves it; before every test the state is loaded back and the first
 * items equipped, so each test may change stateTables and freePoints without affecting the others.
 * The tests then call GameCore's rule methods directly: prices and skill raises, packed attack and
 * defence values, writeHeader's output, score slots, battle lines and the script's expression
 * reader.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked on a new fighter loaded in the running game. */
public class RulesTest {
	static Emulator e;
	static GameCore g;
	static byte[] hero;

	@BeforeClass
	public static void hero() throws Exception {
		e = new Emulator();
		e.newHero(0, 0, "alrik");
		g = e.game;
		hero = g.saveState();
	}

	@Before
	public void reset() throws Exception {
		g.loadState(hero, 0, false);
		g.equipFirstItems();
	}

	@Test
	public void pricesFollowTheGridAndStopAtThePurchaseLimits() {
		// 15 * 5 / 2 is 37 in integer division, so raising value 0 costs 38.
		assertEquals(1 + 15 * 5 / 2, g.getPrice(0));
		g.stateTables[4][0] = 6;
		assertEquals(19, g.getValue(0));
		// With offset 6 the value reaches 19, where -1 marks it as no longer for sale.
		assertEquals(-1, g.getPrice(0));
		g.stateTables[4][9] = 6;
		assertEquals(1 + 8 * 5 / 2, g.getPrice(9));
		g.stateTables[4][9] = 7;
		assertEquals(-1, g.getPrice(9));
		assertEquals(1 + 2 * 3 / 2, g.getPrice(14));
		g.freePoints = 37;
		g.useSkill(0);
		assertEquals(19, g.getValue(0));
		// 37 points are one short of the price 38, so useSkill leaves both the value and the
		// points unchanged.
		assertEquals(37, g.freePoints);
		g.stateTables[4][0] = 0;
		g.freePoints = 38;
		g.useSkill(0);
		assertEquals(14, g.getValue(0));
		// With 38 points the raise goes through, spending them all and lifting the value to 14.
		assertEquals(0, g.freePoints);
	}

	@Test
	public void packedCombatSkillsKeepAttackAndDefenceWithinFive() {
		assertEquals(42, g.packStat((byte) 4, (byte) 6));
		assertEquals(4, g.highBits(42));
		assertEquals(6, g.lowOffset(42));
		// Stores the difference from getStat(16), so the packed value becomes packStat(8,3):
		// attack 8, defence 3.
		g.stateTables[4][16] = (byte) (g.packStat((byte) 8, (byte) 3) - g.getStat(16));
		g.freePoints = 100;
		g.useSkill(16);
		// The raise is refused: 9 against 3 would spread the pair by six, beyond the five the test
		// name allows.
		assertEquals(8, g.highBits(g.getValue(16)));
		g.useSkill(48 + 16);
		assertEquals(4, g.lowOffset(g.getValue(16)));
		g.useSkill(16);
		// With defence at 4, the same raise now succeeds, giving 9 against 4.
		assertEquals(9, g.highBits(g.getValue(16)));
	}

	@Test
	public void writeHeaderSumsWeaponShieldAndArmour() {
		byte[] b = new byte[13];
		g.writeHeader(b);
		assertEquals(g.getValue(9), b[1]);
		assertEquals(0, b[2]);
		assertEquals(10 - 1 - 1, b[3]);
		assertEquals(8 + 5, b[4]);
		assertEquals(7 + 2 - 1, b[5]);
		assertEquals(1, b[7]);
		assertEquals(1 << 5 | 4, b[9]);
		g.stateTables[4][7] = 4;
		g.writeHeader(b);
		assertEquals((1 << 5 | 4) + 1, b[9]);
		g.stateTables[4][7] = 0;
		g.stateTables[6][0] = -1;
		g.writeHeader(b);
		assertEquals(-1, b[2]);
		assertEquals(32, b[9]);
		assertEquals(8 - 1, b[4]);
		assertEquals(7 + 2 - 2, b[5]);
	}

	@Test
	public void scoreSlotsCarryAndDropWhatTheyCannotCover() {
		assertEquals(640, g.readSetting(55));
		assertEquals(6, g.readSetting(53));
		g.addScore(1, -4);
		assertEquals(240, g.readSetting(55));
		g.addScore(3, 1234);
		assertEquals(1474, g.readSetting(55));
		assertEquals(1, g.readSetting(52));
		g.addScore(0, 300);
		assertEquals(255, g.stateTables[4][52] & 0xff);
		for (int i = 52; i < 56; i++)
			g.stateTables[4][i] = 0;
		g.stateTables[4][53] = 3;
		g.stateTables[4][55] = 5;
		g.addScore(3, -250);
		assertEquals(100, g.readSetting(55));
	}

	@Test
	public void aBattleLineShowsOnlyThePartsOfItsOwnRoll() {
		g.playAttack((byte) (1 << 5 | 4), (byte) 0, (byte) 1, (byte) 1, 72, false, false, false, 0);
		assertTrue(Emulator.letters(g.concat(g.lineTexts)).contains(", RS 1 ab"));
		byte left = g.playAttack((byte) (1 << 5 | 4), (byte) 0, (byte) 0, (byte) 1, 72, false, false, false, 0);
		String line = Emulator.letters(g.concat(g.lineTexts));
		assertFalse(line, line.contains("RS"));
		// With the third argument 0 no RS part is printed, and the damage shown is 1 minus the
		// returned byte.
		assertTrue(line, line.endsWith(": " + (1 - left) + " Schaden."));
	}

	/**
	 * Runs readExpression over the given bytes by swapping g.script for a stream of them. The
	 * game's own script is restored in finally, which matters for the division-by-zero case that
	 * exits by exception.
	 */
	static int eval(int... bytes) throws Exception {
		DataInputStream script = g.script;
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) bytes[i];
		g.script = new DataInputStream(new ByteArrayInputStream(b));
		try {
			return g.readExpression();
		} finally {
			g.script = script;
		}
	}

	@Test
	public void expressionsArePrefixCodedOverLiteralsOperatorsAndLookups() throws Exception {
		// Each case pairs a prefix-coded byte sequence with the value readExpression must return.
		assertEquals(5, eval(10));
		assertEquals(7, eval(11, 20, 6));
		assertEquals(-3, eval(3, 6));
		assertEquals(1, eval(1, 0));
		assertEquals(12, eval(5, 8, 6));
		assertEquals(2, eval(7, 10, 4));
		assertEquals(1, eval(27, 25, 0, 2, 2));
		assertEquals(0, eval(25, 2, 0));
		assertEquals(1, eval(21, 63, 0, 26));
		g.variables[2] = 9;
		assertEquals(9, eval(31, 2));
		assertEquals(1, eval(189));
		assertEquals(2, eval(29 | 2 << 5, 2));
		// This expression is a roll, so fifty draws are only checked to fall within 2 to 12.
		for (int i = 0; i < 50; i++) {
			int roll = eval(29, 2);
			assertEquals(true, roll >= 2 && roll <= 12);
		}
		try {
			eval(7, 2, 0);
			throw new AssertionError("division by zero went through");
		} catch (ArithmeticException expected) {
		}
	}
}
