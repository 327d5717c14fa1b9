/*
 * Checks the first screens: data loading, the main menu opened by fire after the splash, and hero
 * creation through the menus and a name TextBox.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void dataLoadsAndFireAfterTheSplashOpensTheMainMenu() throws Exception {
		Emulator e = new Emulator();
		assertTrue(Emulator.in(e.worker, "GameCore", "loadImages"));
		e.fire();
		assertTrue(Emulator.in(e.worker, "GameCore", "runMenu"));
		assertEquals(3, e.game.paintMode);
		assertNull(e.game.stateTables);
		assertEquals(76, e.game.glyphCount);
	}

	@Test
	public void newHeroGetsClassNameAndSheet() throws Exception {
		Emulator e = new Emulator();
		e.fire();
		e.fire();
		e.pick(0);
		e.pick(1);
		e.submit("");
		// An empty name is refused, and the TextBox stays up.
		assertTrue(e.screen() instanceof javax.microedition.lcdui.TextBox);
		e.submit("aLRIK");
		assertTrue(Emulator.in(e.worker, "GameCore", "createHero"));
		// The typed aLRIK comes back capitalised as Alrik.
		assertEquals("Alrik", Emulator.letters(e.game.stateTables[0]));
		assertEquals(1, e.game.classIndex);
		assertTrue(e.game.hasFlag(9));
		e.soft(0);
		assertEquals(0, e.game.nextBlock);
		// The opening text is checked only after soft(0) has moved the game on to block 0.
		assertTrue(e.text().contains("Du bist ein junger Abenteurer"));
	}
}
