import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Content (issue 3): a new game reads every shipped file (Tips, Item.Orz, Item, Profession, VisMongen, Npc, Fight,
 * Skill, Event-1, AI, Task, Event1, 1.map) without a reader error and arrives on the field, idle, with the hero
 * at its start position on the start map and the opening event running.
 */
public class NewGameTest {
	@Test
	public void newGameReadsEveryFileAndArrivesOnTheField() throws Exception {
		final ArchiveScreen game = Emu.bootToMenu();
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Captures stdout, where the readers write, so the log can be searched after the load.
		System.setOut(new PrintStream(log, true, "UTF-8"));
		try {
			Emu.press(-5); // 开始游戏
			assertTrue("field", Emu.waitFor(new Emu.Cond() {
				public boolean ok() {
					return game.screenMode == 300 && game.newlineCodeB >= 401;
				}
			}, 60000));
		} finally {
			// Restored in finally, so a timeout does not leave later output going into the buffer.
			System.setOut(out);
		}
		String text = log.toString("UTF-8");
		// Echoes the captured log so it still appears in the test output.
		System.out.print(text);
		// Any text containing "error" or "Exception" fails the test, and the match is
		// case-sensitive.
		assertTrue("a reader reported an error:\n" + text, text.indexOf("error") < 0 && text.indexOf("Exception") < 0);
		assertEquals("start map", 1, game.cameraY);
		assertTrue("a tip", game.actors.thirdName.length() > 0);
		assertEquals("items", 17, game.battleData2.parentIds.length);
		assertEquals("money item (Var)", 0, game.battleData2.currentId);
		assertEquals("skills", 5, game.effects.length);
		assertNotNull("profession", game.skillLevels[0]);
		assertEquals("AI rules", 2, game.actionRules.length);
		assertEquals("task", 1, game.eventLinks.length);
		assertEquals("visible monster group", 1, game.visibleSprites.length);
		assertTrue("global + map 1 events", game.eventList.length == 6);
		short hero = game.eventStates.extra[0];
		assertEquals("hero unit (after the 900 ground tiles and the door)", 901, hero);
		assertEquals("hero Npc", 0, game.eventStates.refIds[hero]);
		assertEquals("start x", 240, game.eventStates.atkValues[hero]);
		assertEquals("start y", 260, game.eventStates.defValues[hero]);
		// Polled, because the opening event can start some ticks after the field is reached.
		assertTrue("opening event started", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return game.extraData[1] != 0;
			}
		}, 5000));
		assertTrue("the opening gives the starting bag: 100 gold (op 15)", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return game.getSkillLevel(game.getGoldItemId()) == 100;
			}
		}, 5000));
	}
}
