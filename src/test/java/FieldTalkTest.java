import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J11 (issue 5): talking to the start map's NPC shows its text in the dialog box and marks its event done. */
public class FieldTalkTest {
	@Test
	public void talkingShowsTheTextAndMarksTheEventDone() throws Exception {
		final ArchiveScreen game = FieldWalkTest.startField();
		final int idx = FieldWalkTest.eventIndexWithOp(game, 0, true);
		assertTrue("the start map has an NPC talk event", idx >= 0);
		final GameData ev = game.eventList[idx];
		FieldWalkTest.walkUpTo(game, ev.pivot); // the character the hero must face
		Emu.press(FieldWalkTest.FIRE);
		assertTrue("dialog shown", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				// The dialog may show under either state code, 403 or 411.
				return game.messageBox.active && (game.newlineCodeB == 403 || game.newlineCodeB == 411);
			}
		}, 3000));
		assertNotNull(game.messageBox.texts);
		// Fire pages through the text; 10 presses bound the loop if the box never closes, and the
		// wait below then fails.
		for (int i = 0; i < 10 && game.messageBox.active; i++)
			Emu.press(FieldWalkTest.FIRE);
		assertTrue("event done", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				// extraData turning 2 for the event marks it done; 401 means back on the idle
				// field.
				return game.extraData[ev.eventId] == 2 && game.newlineCodeB == 401;
			}
		}, 3000));
	}

}
