import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J9: quit (page 800): the right soft key returns, the left soft key ends the MIDlet (GameCanvas.stopGame → MainMIDlet.quit). */
public class MainMenuQuitTest {
	@Test
	public void leftSoftKeyOnQuitPageEndsTheMidlet() throws Exception {
		final ArchiveScreen game = Emu.bootToMenu();
		// open reads MainMenuPagesTest.game, so it has to point at this boot.
		MainMenuPagesTest.game = game;
		MainMenuPagesTest.open(7, 800);
		Emu.press(ArchiveScreen.RIGHT_SOFT_KEY);
		assertEquals(0, game.pageIndex2);
		assertTrue(game.canvas.running);
		MainMenuPagesTest.open(7, 800);
		Emu.canvas.keyPressed(ArchiveScreen.LEFT_SOFT_KEY); // no release: the MIDlet is gone before it
		assertTrue("MIDlet destroyed (GameCanvas.cleanup ran)", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				// cleanup clears gameLoop; the wait lets that happen after the press has returned.
				return Emu.canvas.gameLoop == null;
			}
		}, 5000));
		assertTrue(!game.canvas.running);
		assertNull(game.gameThread);
	}
}
