/*
 * Walks the hero into the start map's first op-3 area event to reach the next map, waits for its
 * monster sprites, then checks that the first monster moves on its own and that holding key -1
 * ends in a battle (screenMode 500).
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J13/J14 (issue 5): map 2's visible 山贼 wanders, notices the hero walking up to it, and touching it starts a battle. */
public class FieldMonsterTest {
	@Test
	public void aVisibleMonsterMovesAndTouchingItStartsABattle() throws Exception {
		final ArchiveScreen game = FieldWalkTest.startField();
		GameData ev = game.eventList[FieldWalkTest.eventIndexWithOp(game, 3, false)];
		int hero = FieldWalkTest.leader(game);
		int[] box = game.eventStates.computeBase(game, hero);
		// Centres the base box on areaX: a box from 100 to 120 has its middle at 110, so with
		// areaX 200 the hero's x grows by 90; the y step puts box[3] - 2 on areaY.
		game.eventStates.atkValues[hero] = (short) (game.eventStates.atkValues[hero] + ev.areaX - ((box[0] + box[2]) >> 1));
		game.eventStates.defValues[hero] = (short) (game.eventStates.defValues[hero] + ev.areaY - (box[3] - 2));
		game.eventStates.statsCache[hero] = null;
		game.eventStates.baseCache[hero] = null;
		assertTrue("on the map with the monster", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return game.newlineCodeB == 401 && game.hasSprites && game.monsters != null;
			}
		}, 10000));
		// Read only after the wait proved monsters non-null; the final s lets the condition below
		// see its live x and y.
		final Sprite s = game.monsters[0];
		final int x0 = s.x, y0 = s.y;
		assertTrue("it wanders", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return s.x != x0 || s.y != y0;
			}
		}, 5000));
		FieldWalkTest.hold(-1, 1500); // walk up towards it
		assertTrue("touching it starts a battle", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return game.screenMode == 500;
			}
		}, 8000));
	}
}
