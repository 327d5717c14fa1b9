/*
 * Plays the story blocks through the Emulator, jumping with goTo and answering with choice. It
 * checks what the story changes: the next block, the shown text, experience, variables, hit
 * points, inventory and autosaves. The ability-check and battle tests depend on dice, so they
 * accept each possible outcome and check only the one that happened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {
	static int block(byte[] save) {
		// Reads the block number from the first two save bytes, high byte first. Masking save[1]
		// stops its sign bit from spreading, so bytes 1 and -128 give 256 + 128 = 384.
		return (save[0] << 8 | save[1] & 0xff);
	}

	@Test
	public void choicesLeadOnPointsArePaidOnceAndEveryBlockIsAutosaved() throws Exception {
		Emulator e = new Emulator();
		e.newHero(0, 0, "alrik");
		e.choice(0);
		assertEquals(Blocks.VILLAGE, e.game.nextBlock);
		assertTrue(e.text().contains("Im Dorf herrscht reges Treiben"));
		assertEquals(10, e.game.experience);
		assertEquals(Blocks.VILLAGE, block(e.midlet.loadRecord(e.midlet.autoSaveName)));
		e.choice(2);
		assertEquals(Blocks.START, e.game.nextBlock);
		e.choice(0);
		assertEquals(Blocks.VILLAGE, e.game.nextBlock);
		// Returning to the village pays no second 10 points: experience and free points both stay
		// at 10.
		assertEquals(10, e.game.experience);
		assertEquals(10, e.game.freePoints);
	}

	@Test
	public void variablesConditionsNestedBlocksAndGoto() throws Exception {
		Emulator e = new Emulator();
		e.newHero(1, 0, "alrik");
		assertTrue(e.text().contains("junge Abenteurerin"));
		e.goTo(Blocks.WELL);
		assertEquals(1, e.game.variables[0]);
		assertEquals(1, e.game.variables[1]);
		assertTrue(e.text().contains("rostiger Schlüssel"));
		assertFalse(e.text().contains("schon einmal"));
		e.goTo(Blocks.WELL);
		assertEquals(2, e.game.variables[0]);
		assertTrue(e.text().contains("schon einmal"));
		assertFalse(e.text().contains("rostiger Schlüssel"));
		e.goTo(Blocks.VAULT);
		assertTrue(e.text().contains("Eine Stimme flüstert"));
		assertTrue(e.text().contains("öffnest du eine Truhe"));
		assertFalse(e.text().contains("verschlossene Truhe"));
		assertEquals(500, e.game.delay);
		e.choice(1);
		assertEquals(Blocks.THORNS, e.game.nextBlock);
		assertTrue(e.text().contains("Dornengestrüpp"));
	}

	@Test
	public void abilityChecksOnAnAttributeAndATalent() throws Exception {
		Emulator e = new Emulator();
		e.newHero(0, 0, "alrik");
		for (int check = 0; check < 2; check++) {
			e.goTo(Blocks.FOREST);
			// Choice 0 tests an attribute and choice 1 a talent; either way, a non-negative
			// moveResult leads to the clearing.
			e.choice(check);
			e.dice();
			assertEquals(e.game.moveResult >= 0 ? Blocks.CLEARING : Blocks.THORNS, e.game.nextBlock);
		}
	}

	@Test
	public void damageHealingAndDeath() throws Exception {
		Emulator e = new Emulator();
		e.newHero(0, 0, "alrik");
		int full = e.game.getValue(9);
		e.goTo(Blocks.THORNS);
		int damage = e.game.lastDamage;
		assertTrue(damage >= 1 && damage <= 6);
		assertEquals(full - damage, e.game.getValue(9));
		assertTrue(e.text().contains(damage + " Punkte Schaden"));
		e.goTo(Blocks.WELL);
		// The well heals 2, capped at the full value read before the thorns.
		assertEquals(Math.min(full, full - damage + 2), e.game.getValue(9));
		// Sets hit points to 1 by adding 1 minus the current value.
		e.game.adjustStat(0, 9, 1 - e.game.getValue(9));
		e.goTo(Blocks.THORNS);
		// Thorns deal at least 1, so the value reaches 0 and is held there instead of going
		// negative.
		assertEquals(0, e.game.getValue(9));
		e.fire();
		assertEquals(Blocks.DEATH, e.game.nextBlock);
		assertTrue(e.text().contains("Dein Abenteuer ist hier zu Ende"));
	}

	@Test
	public void takeAnItemOnceAndDeclineWithAFullInventory() throws Exception {
		Emulator e = new Emulator();
		e.newHero(0, 0, "alrik");
		e.goTo(Blocks.WELL);
		e.choice(0);
		assertEquals(Blocks.VILLAGE, e.game.nextBlock);
		assertEquals(7, e.game.stateTables[5][4]);
		e.goTo(Blocks.WELL);
		assertEquals(1, e.game.itemCount);
		assertFalse(e.text().contains("Den Heiltrank"));
		// Fills twenty inventory slots with item 8 and clears table 7, so the next take finds no
		// free place.
		for (int i = 0; i < 20; i++)
			e.game.stateTables[5][i] = 8;
		for (int i = 0; i < e.game.stateTables[7].length; i++)
			e.game.stateTables[7][i] = 0;
		e.goTo(Blocks.WELL);
		int visits = e.game.variables[0];
		e.choice(0);
		assertTrue(Emulator.in(e.worker, "GameCore", "addItem"));
		e.fire();
		e.soft(0);
		assertEquals(Blocks.WELL, e.game.nextBlock);
		// Declining leaves the well's visit counter unchanged and every slot still holding item 8.
		assertEquals(visits, e.game.variables[0]);
		for (int i = 0; i < 20; i++)
			assertEquals(8, e.game.stateTables[5][i]);
	}

	@Test
	public void battleEndsInVictoryDefeatOrRetreat() throws Exception {
		Emulator e = new Emulator();
		e.newHero(0, 0, "alrik");
		e.game.setSlotState(0, 3);
		e.goTo(Blocks.RUIN);
		e.choice(0);
		assertTrue(Emulator.in(e.worker, "GameCore", "loadBattle"));
		// Answers each pause until the battle is over: soft(0) when the game waits for a command,
		// fire otherwise.
		while (Emulator.in(e.worker, "GameCore", "loadBattle")) {
			if (Emulator.in(e.worker, "GameCore", "handleCommand"))
				e.soft(0);
			else
				e.fire();
		}
		assertTrue(e.game.entities == null);
		short end = e.game.nextBlock;
		// Victory, death or a retreat to the start are each possible outcomes of the dice.
		assertTrue(end == Blocks.VICTORY || end == Blocks.DEATH || end == Blocks.START);
		if (end == Blocks.VICTORY) {
			assertEquals(55, e.game.experience);
			assertEquals(2, e.game.stateTables[5][4]);
		}
	}
}
