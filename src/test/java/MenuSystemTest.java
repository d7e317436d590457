import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J24 system page: the sound switch, and back to the title where the main menu offers 继续. */
public class MenuSystemTest {
	@Test
	public void soundOnThenBackToTheTitle() throws Exception {
		final ArchiveScreen g = MenuEmu.openMenu();
		MenuEmu.open(g, 8);
		assertEquals(34, g.actionCode);
		assertEquals(1, g.cursor); // sound was turned off at the start
		// RIGHT then FIRE choose sound on, and the page returns to the menu list (code 2).
		MenuEmu.key(MenuEmu.RIGHT);
		MenuEmu.key(MenuEmu.FIRE);
		assertTrue("sound on", g.soundController.enabled);
		assertEquals(2, g.actionCode);
		MenuEmu.key(MenuEmu.FIRE);
		assertEquals(34, g.actionCode);
		// DOWN then FIRE choose the entry that goes back to the title.
		MenuEmu.key(MenuEmu.DOWN);
		MenuEmu.key(MenuEmu.FIRE);
		MenuEmu.until("title", new Emu.Cond() {
			public boolean ok() {
				return g.screenMode == 100;
			}
		}, 5000);
		assertTrue("a game to continue", g.resetRequested);
	}
}
