/*
 * Equips an item into an empty hero slot through key presses, checks the stat preview on the way,
 * then takes the item off again; the bag count must drop by one and come back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J21 equipment page: an empty slot offers the fitting items with a stat preview, equips one, and 回归原型 takes it off again. */
public class MenuEquipTest {
	@Test
	public void equipWithPreviewThenUnequip() throws Exception {
		final ArchiveScreen g = MenuEmu.openMenu();
		final int npc = g.battleState.unitIds[0];
		// Picks the first kind-1 item whose slot index is below 5, whose slot is empty (-1) on
		// this unit, and which canEquip allows; two of it go into the bag.
		int item = MenuEmu.giveItem(g, 1, new MenuEmu.ItemCond() {
			public boolean ok(int id) {
				int slot = g.battleData2.widths[id];
				return slot < 5 && g.skillTable.slotsTable[npc][slot] == -1 && g.canEquip(npc, id);
			}
		});
		assertTrue("equipment for the hero's empty slot", item >= 0);
		int slot = g.battleData2.widths[item];
		int stat = -1;
		String[] fx = g.itemEffects(item);
		// stat becomes the first stat with effect text, or stays -1, in which case the preview
		// check is skipped.
		for (int s = 0; s < fx.length && stat < 0; s++) {
			if (fx[s].length() > 0) {
				stat = s;
			}
		}
		MenuEmu.open(g, 4);
		assertEquals(4, g.actionCode);
		while (g.cursor != slot) {
			MenuEmu.key(MenuEmu.RIGHT);
		}
		MenuEmu.key(MenuEmu.FIRE);
		assertTrue("candidate list", g.noticeShown);
		while (g.candidateIds[g.candidateIndex] != item) {
			MenuEmu.key(MenuEmu.RIGHT);
		}
		if (stat >= 0) {
			assertEquals(g.battleState.stats[0][stat] + g.parseStatusValue(fx[stat], stat, 0), g.statValues[stat]);
		}
		int count = g.getSkillLevel(item);
		MenuEmu.key(MenuEmu.FIRE);
		assertEquals(item, g.skillTable.slotsTable[npc][slot]);
		assertEquals(count - 1, g.getSkillLevel(item));
		MenuEmu.key(MenuEmu.FIRE);
		assertTrue("popup of the occupied slot", g.subOpen);
		// Popup entry 8 is the unequip action.
		while (g.subActions[g.subIndex] != 8) {
			MenuEmu.key(MenuEmu.DOWN);
		}
		MenuEmu.key(MenuEmu.FIRE);
		assertEquals(-1, g.skillTable.slotsTable[npc][slot]);
		assertEquals(count, g.getSkillLevel(item));
	}
}
