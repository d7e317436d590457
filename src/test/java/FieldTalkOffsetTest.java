import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J11 (issue 5): a hero walking up to an NPC a few px off its x stops facing it (no slide around it) and 5 talks. */
public class FieldTalkOffsetTest {
	@Test
	public void walkingUpRoughlyStillTalks() throws Exception {
		final ArchiveScreen game = FieldWalkTest.startField();
		GameData ev = game.eventList[FieldWalkTest.eventIndexWithOp(game, 0, true)];
		int npc = game.eventStates.findIndex(ev.pivot, 3);
		int hero = FieldWalkTest.leader(game);
		// Puts the hero 8 px right of the NPC and 40 px below it, and clears the two caches as
		// walkUpTo does.
		game.eventStates.atkValues[hero] = (short) (game.eventStates.atkValues[npc] + 8);
		game.eventStates.defValues[hero] = (short) (game.eventStates.defValues[npc] + 40);
		game.eventStates.statsCache[hero] = null;
		game.eventStates.baseCache[hero] = null;
		FieldWalkTest.hold(-1, 1000); // up into the NPC, 8 px off its x
		// Rank 2 means facing up; the x check below shows the hero was not pushed sideways round
		// the NPC.
		assertEquals("stopped facing up, not slid sideways", 2, game.eventStates.ranks[hero]);
		assertEquals(game.eventStates.atkValues[npc] + 8, game.eventStates.atkValues[hero]);
		Emu.press(FieldWalkTest.FIRE);
		assertTrue("dialog shown", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return game.messageBox.active;
			}
		}, 3000));
	}
}
