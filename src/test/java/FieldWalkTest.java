import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J10 (issue 5): the field after a new game. Walking moves the hero (facing the way it walks) and stops at a unit
 * or the map's edge. The new game is started as the main menu's "start" does it (screenMode 200 → SceneTicker.runStage).
 * Also holds the helpers of FieldTalkTest and FieldMapChangeTest.
 */
public class FieldWalkTest {
	/**
	 * Key codes as the canvas gets them; hold(-1, …) walks up.
	 */
	static final int RIGHT = -4;
	static final int FIRE = -5;

	/** Stands the hero a few steps below the character npcId, then walks it up: it turns up and stops at the character. */
	static void walkUpTo(ArchiveScreen game, int npcId) throws Exception {
		// Row of the character npcId in eventStates.
		int npc = game.eventStates.findIndex(npcId, 3);
		int hero = leader(game);
		// Same x, same rangeValues, 40 px below: a one-second walk up is enough to reach the
		// character.
		game.eventStates.atkValues[hero] = game.eventStates.atkValues[npc];
		game.eventStates.defValues[hero] = (short) (game.eventStates.defValues[npc] + 40);
		game.eventStates.rangeValues[hero] = game.eventStates.rangeValues[npc];
		game.eventStates.statsCache[hero] = null;
		game.eventStates.baseCache[hero] = null;
		hold(-1, 1000);
	}

	static ArchiveScreen startField() throws Exception {
		final ArchiveScreen game = Emu.bootToMenu();
		// Setting screenMode 200 runs the loading bar as the start entry does, without menu key
		// presses.
		game.screenMode = 200;
		assertTrue("field", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return game.screenMode == 300 && (game.newlineCodeB == 401 || game.newlineCodeB == 415);
			}
		}, 20000));
		// A new game opens either on the story text (415) or straight on the field (401).
		if (game.newlineCodeB == 415) {
			Thread.sleep(500);
			Emu.press(ArchiveScreen.RIGHT_SOFT_KEY); // the opening story text: the right soft key skips it
		}
		MenuEmu.fieldIdle(game);
		return game;
	}

	static int leader(ArchiveScreen game) {
		// extra[0] holds the row of the party leader.
		return game.eventStates.extra[0];
	}

	/** Holds a key for ms milliseconds. */
	static void hold(int keyCode, long ms) throws Exception {
		Emu.canvas.keyPressed(keyCode);
		Thread.sleep(ms);
		Emu.canvas.keyReleased(keyCode);
		// The pause after release lets the walk settle before the caller reads the position.
		Thread.sleep(150);
	}

	/**
	 * Index in eventList of the first event whose commands contain op, or -1. With npc true, only
	 * events tied to a character (pivot >= 0) count; otherwise only events of the current map
	 * (cameraY). Events with no commands are skipped.
	 */
	static int eventIndexWithOp(ArchiveScreen game, int op, boolean npc) {
		for (int i = 0; i < game.eventList.length; i++) {
			GameData d = game.eventList[i];
			boolean kindOk = npc ? d.pivot >= 0 : d.areaMapId == game.cameraY;
			if (!kindOk || d.commands == null)
				continue;
			for (int c = 0; c < d.commands.length; c++) {
				if (d.commands[c] == op)
					return i;
			}
		}
		return -1;
	}

	@Test
	public void walkingMovesTheHeroAndStopsAtAUnitOrTheEdge() throws Exception {
		ArchiveScreen game = startField();
		int hero = leader(game);
		int x0 = game.eventStates.atkValues[hero];
		hold(RIGHT, 600);
		int x1 = game.eventStates.atkValues[hero];
		assertTrue("moved right: " + x0 + " -> " + x1, x1 > x0);
		assertEquals("faces right", 6, game.eventStates.ranks[hero]);
		// keep walking right: the hero must come to a stop (a unit or the map's bound) inside the map
		int last = x1;
		// At most 40 pushes of 500 ms; the loop ends as soon as a push leaves x unchanged.
		for (int i = 0; i < 40; i++) {
			hold(RIGHT, 500);
			int x = game.eventStates.atkValues[hero];
			if (x == last)
				break;
			last = x;
		}
		// One more push must not move the hero, so the stop is not just a pause between steps.
		hold(RIGHT, 500);
		assertEquals("stopped", last, game.eventStates.atkValues[hero]);
		assertTrue("inside the map", last >= 0 && last < game.mapWidth);
	}

}
