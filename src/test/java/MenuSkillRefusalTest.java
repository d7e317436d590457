/*
 * Checks both refusals on the skills page: MP set to 0 gives the short-MP message, then full MP
 * with HP 0 gives the cannot-use message without entering target choice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J19: "武技值不足！" with too little MP, "无法使用武功！" for a dead caster. */
public class MenuSkillRefusalTest {
	@Test
	public void shortMpAndADeadCasterAreRefused() throws Exception {
		final ArchiveScreen g = MenuEmu.openMenu();
		MenuSkillsTest.selectUsableSkill(g);
		g.battleState.stats[0][ArchiveScreen.mpIndex] = 0;
		MenuEmu.key(MenuEmu.FIRE);
		MenuEmu.message(g, "\u6b66\u6280\u503c\u4e0d\u8db3\uff01");
		// Closes the first message before the second try.
		MenuEmu.key(MenuEmu.FIRE);
		g.battleState.stats[0][ArchiveScreen.mpIndex] = g.battleState.maxStats[0][ArchiveScreen.mpIndex];
		g.battleState.stats[0][ArchiveScreen.hpIndex] = 0;
		MenuEmu.key(MenuEmu.FIRE);
		MenuEmu.message(g, "\u65e0\u6cd5\u4f7f\u7528\u6b66\u529f\uff01");
		assertTrue(!g.inSubMode);
	}
}
