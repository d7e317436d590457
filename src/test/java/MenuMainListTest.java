import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** J17: the left soft key opens the in-game menu on the field (its ui images loaded before any battle); 2/8 wrap over the 9 entries; a page opens and closes; the right soft key closes the menu. */
public class MenuMainListTest {
	@Test
	public void softKeysOpenAndCloseTheMenuAndTheListWraps() throws Exception {
		final ArchiveScreen g = MenuEmu.openMenu();
		assertEquals(0, g.offsetX);
		assertNotNull("portrait, bars and arrows (ui*.png)", g.iconImages[0]);
		// Up from 0 wraps to 8, the last of the 9 entries.
		MenuEmu.key(MenuEmu.UP);
		assertEquals(8, g.offsetX);
		MenuEmu.key(MenuEmu.DOWN);
		assertEquals(0, g.offsetX);
		MenuEmu.key(MenuEmu.DOWN);
		// The left soft key opens entry 1, the status page, as fire would.
		MenuEmu.key(ArchiveScreen.LEFT_SOFT_KEY);
		MenuEmu.until("status page", new Emu.Cond() {
			public boolean ok() {
				return g.actionCode == 3;
			}
		}, 2000);
		MenuEmu.key(ArchiveScreen.RIGHT_SOFT_KEY);
		MenuEmu.until("main list again", new Emu.Cond() {
			public boolean ok() {
				return g.actionCode == 2;
			}
		}, 2000);
		// A second right soft key leaves the menu for the field.
		MenuEmu.key(ArchiveScreen.RIGHT_SOFT_KEY);
		MenuEmu.until("back on the field", new Emu.Cond() {
			public boolean ok() {
				return g.screenMode == 300;
			}
		}, 2000);
	}
}
