import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J24 + J3: System page "return to title" (returnToTitle) shows 继续 on entry 0; choosing it brings back the same game. */
public class MainMenuContinueTest {
	/** Holds key until c comes true and the frame that made it true is over (a press during that frame would be cleared with it). */
	static void pressUntil(String what, int key, Emu.Cond c) throws Exception {
		Emu.canvas.keyPressed(key);
		boolean ok = Emu.waitFor(c, 10000);
		// Two further updates keep the key down until the frame that met c has ended.
		Emu.updatesEnd(2);
		Emu.canvas.keyReleased(key);
		// The key is released before the assert, so a failure leaves no key held.
		assertTrue(what, ok);
	}

	@Test
	public void returnToTitleThenContinueResumesTheSameGame() throws Exception {
		final ArchiveScreen game = Emu.bootToMenu();
		Emu.press(-5);
		assertTrue("field", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				// idleTicks above 3 means the field has been idle for several updates before the
				// menu key is pressed.
				return game.screenMode == 300 && game.newlineCodeB == 401 && game.idleTicks > 3;
			}
		}, 60000));
		UnitTable units = game.eventStates;
		int map = game.cameraY;
		// The leader's stats are taken now and compared after continuing, to show the party is
		// unchanged.
		int[] leader = game.eventStates.computeStats(game, game.eventStates.extra[0]);
		pressUntil("in-game menu", ArchiveScreen.LEFT_SOFT_KEY, new Emu.Cond() {
			public boolean ok() {
				return game.screenMode == 600 && game.actionCode == 2;
			}
		});
		pressUntil("row System", -1, new Emu.Cond() { // up from the first row wraps to the last (System)
			public boolean ok() {
				return game.offsetX == game.menuMaxIndex;
			}
		});
		pressUntil("System page", -5, new Emu.Cond() {
			public boolean ok() {
				return game.actionCode == 34;
			}
		});
		// Down moves the System page cursor to row 1, return to title.
		pressUntil("row 1", -2, new Emu.Cond() {
			public boolean ok() {
				return game.cursorIndex == 1;
			}
		});
		pressUntil("title", -5, new Emu.Cond() {
			public boolean ok() {
				return game.screenMode == 100;
			}
		});
		// Back on the start panel, with entry 0 selected.
		assertEquals(0, game.pageIndex2);
		assertEquals(0, game.loadStage);
		assertTrue("entry 0 reads 继续", game.resetRequested);
		pressUntil("back on the field", -5, new Emu.Cond() {
			public boolean ok() {
				return game.screenMode == 300;
			}
		});
		// The same UnitTable instance shows the game went on in memory and was not loaded again.
		assertSame("not reloaded", units, game.eventStates);
		assertEquals(map, game.cameraY);
		assertArrayEquals(leader, game.eventStates.computeStats(game, game.eventStates.extra[0]));
	}
}
