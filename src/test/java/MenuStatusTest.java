/*
 * Opens the status page; DOWN moves to member 1 (or stays at 0 with one member), and two UPs wrap
 * to the last index, executeIndex.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J18 status page: 2/8 switch the party member shown, with wrap. */
public class MenuStatusTest {
	@Test
	public void upDownSwitchTheMember() throws Exception {
		final ArchiveScreen g = MenuEmu.openMenu();
		MenuEmu.open(g, 1);
		assertEquals(3, g.actionCode);
		assertEquals(0, g.selectedSkill);
		MenuEmu.key(MenuEmu.DOWN);
		assertEquals(Math.min(1, g.executeIndex), g.selectedSkill);
		MenuEmu.key(MenuEmu.UP);
		MenuEmu.key(MenuEmu.UP);
		assertEquals(g.executeIndex, g.selectedSkill);
	}
}
