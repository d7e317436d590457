import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J19 skills page: a skill usable outside battle heals a member for its MP cost; the refusals. */
public class MenuSkillsTest {
	static int hp() {
		return ArchiveScreen.hpIndex;
	}

	static int mp() {
		return ArchiveScreen.mpIndex;
	}

	/** Opens the skills page and selects the first skill usable out of battle that costs MP. */
	static int selectUsableSkill(final ArchiveScreen g) throws Exception {
		MenuEmu.open(g, 2);
		assertEquals(6, g.actionCode);
		// guard <= itemCount bounds the walk down the list, so a page with no usable skill fails
		// instead of looping.
		for (int guard = 0; guard <= g.itemCount; guard++) {
			int id = g.itemIds2[g.pageIndex];
			// A visible skill whose MP label parses nonzero costs MP.
			if (g.effects[id].visible && g.parseStatusValue(g.effects[id].titleLabels[mp()], mp(), 0) != 0) {
				return id;
			}
			MenuEmu.key(MenuEmu.DOWN);
		}
		throw new AssertionError("no skill usable out of battle");
	}

	@Test
	public void healingSkillCostsMpAndHealsTheMember() throws Exception {
		final ArchiveScreen g = MenuEmu.openMenu();
		int skill = selectUsableSkill(g);
		// The expected MP drop is the size of the cost, whatever sign the parsed label gives.
		int cost = Math.abs(g.parseStatusValue(g.effects[skill].titleLabels[mp()], mp(), 0));
		// HP 1 leaves room for the heal to show, and full MP makes sure the cost can be paid.
		g.battleState.stats[0][hp()] = 1;
		g.battleState.stats[0][mp()] = g.battleState.maxStats[0][mp()];
		int mpBefore = g.battleState.stats[0][mp()];
		MenuEmu.key(MenuEmu.FIRE);
		assertTrue("choosing the target", g.inSubMode);
		MenuEmu.key(MenuEmu.FIRE);
		assertEquals(mpBefore - cost, g.battleState.stats[0][mp()]);
		assertTrue("healed", g.battleState.stats[0][hp()] > 1);
		assertEquals(1, g.getSkillUseCount(0, skill));
	}

}
