import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J17 tasks page: "当前无任务" without an active task; with one, the list and its wrapped description. */
public class MenuTasksTest {
	@Test
	public void tasksPageSaysNoneThenListsTheActiveTask() throws Exception {
		final ArchiveScreen g = MenuEmu.openMenu();
		assertTrue("the content has a task", g.eventLinks.length > 0);
		for (int i = 0; i < g.eventLinks.length; i++) {
			g.eventLinks[i].layer = 0;
		}
		MenuEmu.open(g, 0);
		MenuEmu.message(g, "\u5f53\u524d\u65e0\u4efb\u52a1");
		assertEquals(2, g.actionCode);
		MenuEmu.key(MenuEmu.FIRE);
		g.eventLinks[0].layer = 1; // the task has been taken
		MenuEmu.key(MenuEmu.FIRE);
		MenuEmu.until("task list", new Emu.Cond() {
			public boolean ok() {
				return g.actionCode == 31;
			}
		}, 2000);
		assertEquals(0, g.itemIds2[g.infoIndex]);
		assertTrue("description wrapped", g.lineCount > 0 && g.eventLinks[0].name.startsWith(g.lines[0]));
		MenuEmu.key(ArchiveScreen.RIGHT_SOFT_KEY);
		assertEquals(2, g.actionCode);
	}
}
