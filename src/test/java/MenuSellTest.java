/*
 * Sells two of a bag item through its popup and the quantity picker, then checks that the count
 * falls by two and that gold rises by twice the item's price.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J20: selling two of an item with the quantity picker credits twice its price in gold. */
public class MenuSellTest {
	@Test
	public void sellingTwoCreditsTwiceThePrice() throws Exception {
		final ArchiveScreen g = MenuEmu.openMenu();
		int item = MenuEmu.giveItem(g, 0, new MenuEmu.ItemCond() {
			public boolean ok(int id) {
				return g.battleData2.isInCategory(id, g.battleData2.categorySpecial);
			}
		});
		assertTrue("two sellable items in the bag", item >= 0);
		int gold = g.getGoldCount();
		int count = g.getSkillLevel(item);
		MenuEmu.open(g, 3);
		MenuEmu.selectInBag(g, 0, item);
		MenuEmu.key(MenuEmu.FIRE);
		// Popup action 4 is the sell entry; DOWN steps until the cursor reaches it.
		while (g.subActions[g.subIndex] != 4) {
			MenuEmu.key(MenuEmu.DOWN);
		}
		MenuEmu.key(MenuEmu.FIRE);
		assertEquals(1, g.dialogType);
		// The picker starts at 1 piece, so one DOWN makes 2, read as tens*10+units.
		MenuEmu.key(MenuEmu.DOWN);
		assertEquals(2, g.tensDigit * 10 + g.unitsDigit);
		assertEquals("\u51fa\u552e\u4ef7\u683c:" + 2 * g.battleData2.prices[item], g.hintLines[2]);
		MenuEmu.key(MenuEmu.FIRE);
		assertEquals(count - 2, g.getSkillLevel(item));
		assertEquals(gold + 2 * g.battleData2.prices[item], g.getGoldCount());
	}
}
