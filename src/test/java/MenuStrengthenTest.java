import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J22 strengthening, from the bag: 道具 → 铁剑 → 强化 puts the sword into the refining page's first slot (the page waits
 * for the second), 强化石 goes into the second, and the result is a strengthened 铁剑 (one step of its limit).
 */
public class MenuStrengthenTest {
	@Test
	public void swordAndStoneGiveAStrengthenedSword() throws Exception {
		final ArchiveScreen g = MenuEmu.openMenu();
		int sword = g.findItemId("\u94c1\u5251");
		int stone = g.findItemId("\u5f3a\u5316\u77f3");
		int ns = g.getSkillLevel(sword), nt = g.getSkillLevel(stone);
		assertTrue("the opening gives both", ns > 0 && nt > 0);
		MenuEmu.open(g, 3);
		MenuEmu.selectInBag(g, g.battleData2.kinds[sword], sword);
		MenuEmu.key(MenuEmu.FIRE);
		assertTrue("the popup opens", g.subOpen);
		// Looks for the popup action coded 3 (强化) by its code, not by its row, and stops after six
		// rows.
		for (int i = 0; i < 6 && g.subActions[g.subIndex] != 3; i++)
			MenuEmu.key(MenuEmu.DOWN);
		MenuEmu.key(MenuEmu.FIRE); // 强化
		assertEquals(11, g.actionCode);
		assertEquals("the sword waits in the first slot", sword, g.actionIds[0]);
		// RIGHT moves to the second slot, which the page waits on for the material.
		MenuEmu.key(MenuEmu.RIGHT);
		MenuRefineTest.putMaterial(g, stone);
		MenuRefineTest.confirm(g);
		MenuEmu.message(g, "\u5f3a\u5316\u6210\u529f\uff01");
		// hoverIndex2 holds the produced item, which resolves back to the sword's id.
		int made = g.hoverIndex2;
		assertEquals(sword, g.resolveSkillId(made));
		assertEquals(1, g.strengthenCount(made));
		assertEquals(1, g.getSkillLevel(made));
		// One sword and one stone are used up, and the strengthened sword is counted under its own
		// id.
		assertEquals(ns - 1, g.getSkillLevel(sword));
		assertEquals(nt - 1, g.getSkillLevel(stone));
	}
}
