import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J12 (issue 5): stepping into an event area runs op 3: the next map loads and the hero stands on it. */
public class FieldMapChangeTest {
	@Test
	public void anEventAreaChangesTheMap() throws Exception {
		final ArchiveScreen game = FieldWalkTest.startField();
		int idx = FieldWalkTest.eventIndexWithOp(game, 3, false);
		assertTrue("the start map has an area event with op 3", idx >= 0);
		GameData ev = game.eventList[idx];
		final int startMap = game.cameraY;
		int hero = FieldWalkTest.leader(game);
		int[] box = game.eventStates.computeBase(game, hero); // the box checkConditions tests against the area
		int w = box[2] - box[0];
		int h = box[3] - box[1];
		// put the hero's feet (bottom of its base box) in the middle of the area
		game.eventStates.atkValues[hero] = (short) (game.eventStates.atkValues[hero] + ev.areaX - (box[0] + (w >> 1)));
		// Puts the point 2 px above the bottom of the base box on areaY.
		game.eventStates.defValues[hero] = (short) (game.eventStates.defValues[hero] + ev.areaY - (box[3] - 2));
		// Cleared so that computeBase and checkConditions use the moved position.
		game.eventStates.statsCache[hero] = null;
		game.eventStates.baseCache[hero] = null;
		assertTrue("map changed", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				// 401 is the walking step, so the new map has finished loading.
				return game.cameraY != startMap && game.newlineCodeB == 401;
			}
		}, 10000));
		assertTrue("hero on the new map", FieldWalkTest.leader(game) >= 0 && game.eventStates.atkValues[FieldWalkTest.leader(game)] >= 0);
	}
}
