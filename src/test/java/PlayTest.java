/*
 * Drives whole menus and story choices in the Emulator: shop trades, saving and restoring,
 * quitting and restarting the worker, and the settings menu. Each is checked by the state it
 * leaves in the game and the midlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
	@Test
	public void shopBuysWhatTheMoneyCoversAndSellsAtHalfPrice() throws Exception {
		Emulator e = new Emulator();
		e.newHero(0, 0, "alrik");
		e.goTo(Blocks.VILLAGE);
		assertEquals(6, e.game.readSetting(53));
		e.choice(0);
		e.fire();
		e.fire();
		assertEquals(6, e.game.readSetting(53));
		assertEquals(-1, e.game.stateTables[5][4]);
		e.pick(2);
		// Buying takes money from 6 to 2 and puts item 4 in inventory slot 4, so this item cost 4.
		assertEquals(2, e.game.readSetting(53));
		assertEquals(4, e.game.stateTables[5][4]);
		e.soft(0);
		e.pick(1);
		e.fire();
		// Selling empties slot 0 of both inventory tables and raises money from 2 back to 6.
		assertEquals(6, e.game.readSetting(53));
		assertEquals(-1, e.game.stateTables[5][0]);
		assertEquals(-1, e.game.stateTables[6][0]);
		e.soft(0);
		e.soft(0);
		assertEquals(Blocks.VILLAGE, e.game.nextBlock);
	}

	@Test
	public void savePointIsRestoredFromTheMainMenu() throws Exception {
		Emulator e = new Emulator();
		e.newHero(0, 0, "alrik");
		e.choice(0);
		e.choice(1);
		assertEquals(Blocks.WELL, e.game.nextBlock);
		e.soft(1);
		e.pick(1);
		// A positive first record key shows that the menu pick wrote a record.
		assertTrue(e.midlet.recordKeys[0] > 0);
		e.fire();
		// The restore resumes in the village, although the menu was opened at the well.
		assertEquals(Blocks.VILLAGE, e.game.nextBlock);
		assertTrue(e.text().contains("Im Dorf"));
	}

	@Test
	public void continueAfterARestartGoesOnInTheSameBlock() throws Exception {
		Emulator e = new Emulator();
		e.newHero(0, 0, "alrik");
		e.choice(1);
		assertEquals(Blocks.FOREST, e.game.nextBlock);
		e.soft(1);
		e.pick(3);
		// The quit pick ends the worker thread; start then boots a new game, which, as the name
		// check shows, picks the hero back up.
		e.worker.join(Emulator.TIMEOUT);
		e.start();
		assertEquals("Alrik", Emulator.letters(e.game.stateTables[0]));
		e.fire();
		e.fire();
		assertEquals(Blocks.FOREST, e.game.nextBlock);
		assertTrue(e.text().contains("Der Wald ist dicht"));
	}

	@Test
	public void settingsChangeTheThreeSlotStates() throws Exception {
		Emulator e = new Emulator();
		e.fire();
		e.pick(2);
		e.pick(3);
		e.pick(3);
		e.pick(3);
		assertEquals(3, e.game.getSlotState(0));
		assertEquals(2, e.game.getSlotState(1));
		assertEquals(2, e.game.getSlotState(2));
		e.soft(0);
		assertTrue(Emulator.in(e.worker, "GameCore", "runMenu"));
		assertFalse(Emulator.in(e.worker, "GameCore", "handleCommand"));
	}

	@Test
	public void quitEndsTheMidlet() throws Exception {
		Emulator e = new Emulator();
		e.fire();
		e.pick(3);
		e.worker.join(Emulator.TIMEOUT);
		assertFalse(e.worker.isAlive());
		assertNull(e.midlet.game);
	}
}
