import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J13 (issue 5): with 汗血宝马 owned, 0 mounts (faster step) and dismounts; beside a unit it refuses with a message. */
public class FieldHorseTest {
	@Test
	public void zeroMountsAndDismountsTheHorse() throws Exception {
		ArchiveScreen game = FieldWalkTest.startField();
		int hero = FieldWalkTest.leader(game);
		game.rewardQuietly(game.findItemId("汗血宝马"), 1);
		FieldWalkTest.hold(FieldWalkTest.RIGHT, 200); // face a way (a new game's hero has facing 0, which picks no mounted anim)
		Emu.press('0');
		Thread.sleep(300);
		// forceTarget is set while mounted, and the step goes from 6 to 8.
		assertTrue("mounted", game.forceTarget);
		assertEquals("the faster step", 8, game.state);
		Emu.press('0');
		Thread.sleep(300);
		assertFalse("dismounted", game.forceTarget);
		assertEquals(6, game.state);
		// beside the elder (unit at 160,160): the horse is wider than the hero
		game.eventStates.atkValues[hero] = 179;
		game.eventStates.defValues[hero] = 160;
		game.eventStates.statsCache[hero] = null;
		game.eventStates.baseCache[hero] = null;
		// Moves the camera and follows the hero so the field update uses the new place.
		game.cameraX = 60;
		game.cameraY2 = 0;
		game.sceneTicker.follow(hero);
		Thread.sleep(300);
		Emu.press('0');
		Thread.sleep(400);
		assertFalse("not mounted where blocked", game.forceTarget);
		// 403 is the step in which the message box is shown.
		assertEquals("the message box", 403, game.newlineCodeB);
		assertEquals("hero stays", 179, game.eventStates.atkValues[hero]);
	}
}
