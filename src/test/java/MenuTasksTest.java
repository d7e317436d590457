import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J17 tasks page: "当前无任务" before the elder's task; after 愿意, the task listed with its wrapped description. */
public class MenuTasksTest {
	@Test
	public void tasksPageSaysNoneThenListsTheTaskTheElderGives() throws Exception {
		final ArchiveScreen g = MenuEmu.openMenu();
		MenuEmu.open(g, 0);
		MenuEmu.message(g, "\u5f53\u524d\u65e0\u4efb\u52a1");
		assertEquals(2, g.actionCode);
		// At most five presses, and the loop stops as soon as the field (mode 300) shows.
		for (int i = 0; i < 5 && g.screenMode != 300; i++)
			MenuEmu.key(ArchiveScreen.RIGHT_SOFT_KEY); // back to the field (a press during an update can be lost)
		MenuEmu.fieldIdle(g);
		FieldScriptedBattleTest.talkTo(g, 1); // the elder: two pages, then 愿意 (the first option)
		FieldScriptedBattleTest.fireUntil(g, FieldScriptedBattleTest.dialogClosed(g));
		MenuEmu.openMenu(g);
		MenuEmu.open(g, 0);
		MenuEmu.until("task list", new Emu.Cond() {
			public boolean ok() {
				return g.actionCode == 31;
			}
		}, 2000);
		// The elder's task is the only one, with id 0.
		assertEquals(0, g.itemIds2[g.infoIndex]);
		// The first wrapped line must be a prefix of the task's description.
		assertTrue("description wrapped", g.lineCount > 0 && g.eventLinks[0].name.startsWith(g.lines[0]));
		MenuEmu.key(ArchiveScreen.RIGHT_SOFT_KEY);
		assertEquals(2, g.actionCode);
	}
}
