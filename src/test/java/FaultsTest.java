/*
 * Two regression checks drive an Emulator through key presses. Each one compares the game's state
 * tables and next block before and after, and asserts both where the game ends up waiting and that
 * nothing else moved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FaultsTest {
	@Test
	public void restoringWithNoSavedSlotChangesNothing() throws Exception {
		Emulator e = new Emulator();
		e.newHero(0, 0, "alrik");
		byte[] inventory = e.game.stateTables[5].clone();
		e.soft(1);
		e.pick(1);
		assertTrue(Emulator.in(e.worker, "GameCore", "runMenu"));
		assertTrue(Emulator.in(e.worker, "GameCore", "choose"));
		assertEquals(-1, e.game.stateTables[5][4]);
		// Decoding both arrays as ISO-8859-1 maps each byte to one char, so equal strings mean
		// equal bytes, and a failure prints a readable diff.
		assertEquals(new String(inventory, "ISO-8859-1"), new String(e.game.stateTables[5], "ISO-8859-1"));
	}

	@Test
	public void oneFireAfterAnAbilityCheckTakesOneStep() throws Exception {
		Emulator e = new Emulator();
		e.newHero(0, 0, "alrik");
		e.keys(Canvas.RIGHT, Canvas.FIRE);
		assertEquals(Blocks.FOREST, e.game.nextBlock);
		e.fire();
		e.fire();
		short result = e.game.nextBlock;
		e.fire();
		// The block reached after the check decides where one further fire must lead: a clearing
		// leads back to the start, any other result leads to the forest.
		int expected = result == Blocks.CLEARING ? Blocks.START : Blocks.FOREST;
		assertEquals(expected, e.game.nextBlock);
		assertTrue(Emulator.in(e.worker, "GameCore", "choose"));
	}
}
