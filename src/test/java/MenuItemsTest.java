/*
 * Uses a medicine from the bag on the first party member through key presses, and checks that one
 * piece is used up and that HP rises above 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J20 bag: use a medicine on a member; sell items for gold with the quantity picker. */
public class MenuItemsTest {
	@Test
	public void medicineHealsTheMemberAndIsUsedUp() throws Exception {
		final ArchiveScreen g = MenuEmu.openMenu();
		final int hp = ArchiveScreen.hpIndex;
		// Looks for a kind-0 item with descents 0 and HP effect text; two of it are added to the
		// bag.
		int item = MenuEmu.giveItem(g, 0, new MenuEmu.ItemCond() {
			public boolean ok(int id) {
				return g.battleData2.descents[id] == 0 && g.itemEffects(id)[hp].length() > 0;
			}
		});
		assertTrue("a medicine in the bag", item >= 0);
		MenuEmu.open(g, 3);
		assertEquals(5, g.actionCode);
		MenuEmu.selectInBag(g, 0, item);
		int count = g.getSkillLevel(item);
		// HP is set to 1 so that any heal shows as a rise.
		g.battleState.stats[0][hp] = 1;
		MenuEmu.key(MenuEmu.FIRE);
		assertTrue("popup", g.subOpen);
		assertEquals(0, g.subActions[g.subIndex]); // 使用
		MenuEmu.key(MenuEmu.FIRE);
		assertTrue("choosing the member", g.inSubMode);
		MenuEmu.key(MenuEmu.FIRE);
		assertEquals(count - 1, g.getSkillLevel(item));
		assertTrue("healed", g.battleState.stats[0][hp] > 1);
	}

}
