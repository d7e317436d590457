import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J22 refining: two materials of a recipe give its result; two that make nothing fail and are lost. */
public class MenuRefineTest {
	static void putMaterial(final ArchiveScreen g, int item) throws Exception {
		MenuEmu.key(MenuEmu.FIRE);
		MenuEmu.until("material list", new Emu.Cond() {
			public boolean ok() {
				// pendingAction 11 marks the bag as opened to pick a refining material.
				return g.actionCode == 5 && g.pendingAction == 11;
			}
		}, 2000);
		MenuEmu.selectInBag(g, g.battleData2.kinds[item], item);
		MenuEmu.key(MenuEmu.FIRE);
		// Choosing a material returns to the refine page.
		assertEquals(11, g.actionCode);
	}

	static void refine(final ArchiveScreen g, int a, int b) throws Exception {
		MenuEmu.open(g, 5);
		assertEquals(11, g.actionCode);
		putMaterial(g, a);
		// Right moves to the second slot.
		MenuEmu.key(MenuEmu.RIGHT);
		putMaterial(g, b);
		assertEquals(a, g.actionIds[0]);
		assertEquals(b, g.actionIds[1]);
		confirm(g);
	}

	/** Both slots filled: the left soft key, "确定炼制？", the left soft key again. */
	static void confirm(final ArchiveScreen g) throws Exception {
		MenuEmu.key(ArchiveScreen.LEFT_SOFT_KEY);
		MenuEmu.message(g, "\u786e\u5b9a\u70bc\u5236\uff1f");
		MenuEmu.key(ArchiveScreen.LEFT_SOFT_KEY);
	}

	@Test
	public void recipeGivesItsResult() throws Exception {
		final ArchiveScreen g = MenuEmu.openMenu();
		assertTrue("a recipe", g.tableRows != null && g.tableRows[0].length > 0);
		// Column 0 of rows 0, 1 and 2 is one recipe: first material, second material, result.
		int a = g.tableRows[0][0];
		int b = g.tableRows[1][0];
		int r = g.tableRows[2][0];
		g.rewardQuietly(a, 1); // materials from the shop
		g.rewardQuietly(b, 1);
		// Counts are taken first, since the party may already hold some.
		int na = g.getSkillLevel(a), nb = g.getSkillLevel(b), nr = g.getSkillLevel(r);
		refine(g, a, b);
		MenuEmu.message(g, "\u70bc\u5236\u6210\u529f\uff01");
		assertEquals(nr + 1, g.getSkillLevel(r));
		assertEquals(na - 1, g.getSkillLevel(a));
		assertEquals(nb - 1, g.getSkillLevel(b));
		// Declines another batch, then leaves the page for the main list.
		MenuEmu.key(ArchiveScreen.RIGHT_SOFT_KEY); // no batch
		MenuEmu.key(ArchiveScreen.RIGHT_SOFT_KEY);
		assertEquals(2, g.actionCode);
	}

}
