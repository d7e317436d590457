import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J22: two materials that make no recipe: "炼制失败！", both are used up. */
public class MenuRefineFailTest {
	@Test
	public void materialsWithoutARecipeFail() throws Exception {
		final ArchiveScreen g = MenuEmu.openMenu();
		// First material of the first recipe, given twice so both slots can take it.
		int a = g.tableRows[0][0];
		g.rewardQuietly(a, 2);
		int na = g.getSkillLevel(a);
		MenuRefineTest.refine(g, a, a); // no recipe makes something of one material twice
		MenuEmu.message(g, "\u70bc\u5236\u5931\u8d25\uff01");
		// Both copies are used up, and the first slot is empty again.
		assertEquals(na - 2, g.getSkillLevel(a));
		assertEquals(-1, g.actionIds[0]);
	}
}
