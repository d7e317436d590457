/*
 * Repeats bootToMenu's steps inline, starts a new game with fire on the first menu entry, and
 * measures the story text in state 415 over two 600 ms windows, first untouched and then with 8
 * held, before the right soft key must bring the field back to state 401.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J11 (issue 5): the opening's scrolling story text (op 29, state 415) speeds up while 8 is held; the right soft key skips it. */
public class FieldStoryTextTest {
	@Test
	public void holdingEightSpeedsTheTextUpAndTheRightSoftKeySkipsIt() throws Exception {
		Emu.boot();
		final ArchiveScreen game = Emu.game();
		assertTrue(Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return game.screenMode == 700 && game.fadeStage == 3 && !game.loading;
			}
		}, 20000));
		Emu.press(ArchiveScreen.RIGHT_SOFT_KEY);
		assertTrue(Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return game.screenMode == 100;
			}
		}, 5000));
		Emu.press(FieldWalkTest.FIRE); // 开始游戏
		assertTrue("the story text scrolls", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return game.screenMode == 300 && game.newlineCodeB == 415;
			}
		}, 20000));
		int p0 = game.scrollPos;
		Thread.sleep(600);
		// scrollPos falls while the text scrolls, so the distance is the start value minus the
		// current one.
		int slow = p0 - game.scrollPos;
		// keyPressed without keyReleased keeps 8 down across both sleeps, which Emu.press would
		// not.
		Emu.canvas.keyPressed('8');
		Thread.sleep(300); // holdCount climbs to its cap of 16 px a frame
		int p1 = game.scrollPos;
		Thread.sleep(600);
		int fast = p1 - game.scrollPos;
		Emu.canvas.keyReleased('8');
		System.out.println("scrolled in 600 ms: " + slow + " px, holding 8: " + fast + " px");
		assertTrue("it scrolls by itself", slow > 0);
		// With slow at 20 px, fast must exceed 60 px.
		assertTrue("holding 8 is faster", fast > 3 * slow);
		assertEquals("still showing", 415, game.newlineCodeB);
		Emu.press(ArchiveScreen.RIGHT_SOFT_KEY);
		assertTrue("skipped", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return game.newlineCodeB == 401;
			}
		}, 2000));
	}
}
