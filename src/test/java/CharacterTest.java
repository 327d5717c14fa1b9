/*
 * Drives one new hero through the character menus of the emulated game and checks game state after
 * each step. shiftScores and adjustStat first change the hero directly. Soft key 1 then opens the
 * menus, where buying an attribute, combat value, talent and special skill is checked against
 * freePoints and getValue. The inventory finally equips an item, opens and closes detail screens,
 * and drinks a potion.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CharacterTest {
	static int menus(Emulator e) {
		return Emulator.depth(e.worker, "GameCore", "runMenu");
	}

	@Test
	public void freePointsBuyStatsAndSkillsAndTheInventoryEquipsAndDrinks() throws Exception {
		Emulator e = new Emulator();
		e.newHero(0, 0, "alrik");
		GameCore g = e.game;
		g.shiftScores((short) 200);
		g.adjustStat(0, 9, -5);
		e.soft(1);
		e.keys(Canvas.UP, Canvas.FIRE);

		int points = g.freePoints;
		int price = g.getPrice(0);
		e.pick(1);
		e.pick(2);
		assertEquals(14, g.getValue(0));
		assertEquals(points - price, g.freePoints);
		e.soft(0);

		e.pick(1);
		e.pick(5);
		assertEquals(6, g.highBits(g.getValue(16)));
		assertEquals(5, g.lowOffset(g.getValue(16)));
		e.key(Canvas.RIGHT);
		e.fire();
		assertEquals(6, g.highBits(g.getValue(16)));
		assertEquals(6, g.lowOffset(g.getValue(16)));
		e.soft(0);

		e.pick(1);
		e.fire();
		assertEquals(4, g.getValue(24));
		e.soft(0);

		e.pick(1);
		points = g.freePoints;
		e.fire();
		assertTrue(g.hasFlag(0));
		assertEquals(points - 20, g.freePoints);
		e.pick(2);
		assertFalse(g.hasFlag(2));
		assertEquals(points - 20, g.freePoints);
		e.soft(0);

		e.pick(1);
		e.pick(1);
		assertEquals(-1, g.stateTables[6][0]);
		e.fire();
		assertEquals(0, g.stateTables[6][0]);
		int depth = menus(e);
		// The cursor moves down 0, then 2, then 2 more rows. Each time, soft key 2 must add
		// exactly one runMenu call to the worker's stack and soft key 0 must remove it.
		for (int row : new int[] { 0, 2, 2 }) {
			for (int i = 0; i < row; i++)
				e.key(Canvas.DOWN);
			e.soft(2);
			assertEquals(depth + 1, menus(e));
			e.soft(0);
			assertEquals(depth, menus(e));
		}
		int health = g.getValue(9);
		e.pick(2);
		assertEquals(health + 5, g.getValue(9));
		assertEquals(-1, g.stateTables[5][3]);
	}
}
