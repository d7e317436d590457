import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J2: on the start panel, entry 0 (开始游戏) with fire runs the loading bar (screenMode 200) and reaches the field (300) on the start map. */
public class MainMenuNewGameTest {
	@Test
	public void fireOnEntryZeroStartsANewGameOnTheStartMap() throws Exception {
		final ArchiveScreen game = Emu.bootToMenu();
		assertEquals(0, game.loadStage);
		assertTrue("no game in progress yet", !game.resetRequested);
		// Fire on entry 0, with no game in progress, starts a new one.
		Emu.press(-5);
		assertTrue("loading bar, then the field", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return game.screenMode == 300;
			}
		}, 60000));
		// cameraY holds the current map, which must be the start map.
		assertEquals(game.startMapId, game.cameraY);
		assertTrue("a game is in progress (entry 0 now reads 继续)", game.resetRequested);
	}
}
