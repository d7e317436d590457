import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1: splash, the "开启声音？" prompt, left soft key turns sound on and the main menu comes up. */
public class StartSoundOnTest {
	@Test
	public void leftSoftKeyTurnsSoundOnAndOpensMainMenu() throws Exception {
		Emu.boot();
		final ArchiveScreen game = Emu.game();
		assertTrue("sound prompt", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				// Mode 700 at fade stage 3 with loading done means the sound prompt is ready for
				// the key.
				return game.screenMode == 700 && game.fadeStage == 3 && !game.loading;
			}
		}, 20000));
		Emu.press(ArchiveScreen.LEFT_SOFT_KEY);
		assertTrue("main menu", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return game.screenMode == 100;
			}
		}, 5000));
		assertTrue("sound on", game.soundController.enabled);
	}
}
