/*
 * Boots once in @BeforeClass and shares the one ArchiveScreen through the static field, so each
 * case first goes back to the start panel in @Before, whatever order the cases run in. Cases steer
 * with the key codes -1 to -5 and the soft keys and read the screen's fields right after each
 * press, which waits 250 ms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** J4 (empty slot), J6-J8, J25: the main-menu pages other than new game and quit, and pause/resume, on one booted MIDlet. */
public class MainMenuPagesTest {
	static ArchiveScreen game;

	/** Browses the start panel to entry and chooses it with fire; returns once the page is open. */
	static void open(int entry, final int page) throws Exception {
		// Up to 10 presses of -4 step loadStage towards entry; the assert after the loop fails if
		// it was never reached.
		for (int i = 0; i < 10 && game.loadStage != entry; i++)
			Emu.press(-4);
		assertEquals(entry, game.loadStage);
		Emu.press(-5);
		assertTrue("page " + page, Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return game.pageIndex2 == page;
			}
		}, 2000));
		Emu.updatesEnd(1); // pageIndex2 is set before the page's text and scroll
	}

	@BeforeClass
	public static void boot() throws Exception {
		game = Emu.bootToMenu();
	}

	/** Each case starts on the start panel (a failed case may have left its page open). */
	@Before
	public void backToStartPanel() throws Exception {
		// Cleared first because a paused screen ignores keys, as the last case shows; then up to
		// three right soft key presses close a message box (exitFlag) and then the open page.
		game.suspended = false;
		for (int i = 0; i < 3 && (game.exitFlag || game.pageIndex2 != 0); i++)
			Emu.press(ArchiveScreen.RIGHT_SOFT_KEY);
	}

	@Test
	public void entriesRunFromZeroToQuitAndWrapBothWays() throws Exception {
		for (int i = 0; i < 10 && game.loadStage != 0; i++)
			Emu.press(-4);
		Emu.press(-3); // left of 0 is quit
		assertEquals(7, game.loadStage);
		Emu.press(-4);
		assertEquals(0, game.loadStage);
		// With menuCount 8 or more, entries 0 to 7 take 7 presses, so seen ends at 8.
		int expected = Math.min(game.actors.menuCount, 8);
		int seen = 1;
		while (game.loadStage != 7 && seen < 10) {
			Emu.press(-4);
			seen++;
		}
		assertEquals("entries from 0 to quit", expected, seen);
		Emu.press(-4);
		assertEquals(0, game.loadStage);
	}

	@Test
	public void textPageScrollsByPagesAndGoesBack() throws Exception {
		open(2, 300);
		// scrollStep is the lines per page: one -2 press moves scrollLine by it.
		assertTrue("help text wrapped", game.lineCount > game.scrollStep);
		assertEquals(0, game.scrollLine);
		Emu.press(-2); // 8: next page
		assertEquals(game.scrollStep, game.scrollLine);
		assertTrue(game.canScrollUp());
		Emu.press(-1); // 2: back up
		assertEquals(0, game.scrollLine);
		Emu.press(-1); // nothing above the first line
		assertEquals(0, game.scrollLine);
		Emu.press(ArchiveScreen.RIGHT_SOFT_KEY);
		assertEquals(0, game.pageIndex2);
		assertEquals(2, game.loadStage);
	}

	@Test
	public void soundPageTurnsMusicOnAndOff() throws Exception {
		open(3, 200);
		// selectedSide 1 is off because bootToMenu answered the prompt with the right soft key; -3
		// picks 0 and fire applies it, while the right soft key leaves without applying and the
		// left soft key applies the side picked.
		assertEquals("sound was turned off at the prompt", 1, game.selectedSide);
		Emu.press(-3);
		assertEquals(0, game.selectedSide);
		Emu.press(-5);
		assertTrue(game.soundController.enabled);
		assertEquals(0, game.pageIndex2);
		open(3, 200);
		Emu.press(-4);
		Emu.press(ArchiveScreen.RIGHT_SOFT_KEY); // back without a change
		assertTrue(game.soundController.enabled);
		open(3, 200);
		Emu.press(-4);
		Emu.press(ArchiveScreen.LEFT_SOFT_KEY);
		assertFalse(game.soundController.enabled);
	}

	@Test
	public void emptySaveSlotIsRefused() throws Exception {
		open(1, 100);
		Emu.press(-2);
		assertEquals(1, game.cursorIndex);
		Emu.press(-5);
		// exitFlag marks the open message box, and loadSavePending stays false because the slot is
		// refused.
		assertTrue("message box", game.exitFlag);
		assertEquals(100, game.screenMode);
		assertFalse(game.loadSavePending);
		Emu.press(-5); // closes the box only
		assertFalse(game.exitFlag);
		assertEquals(100, game.pageIndex2);
		Emu.press(ArchiveScreen.RIGHT_SOFT_KEY);
		assertEquals(0, game.pageIndex2);
	}

	@Test
	public void moreGamesSwitchesGameAndRequestsItsUrl() throws Exception {
		open(6, 900);
		assertEquals(0, game.selectedSide);
		Emu.press(-4);
		assertEquals(1, game.selectedSide);
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Captures the console output to find the line naming the tipD URL; finally puts the real
		// stream back even if the press throws.
		System.setOut(new PrintStream(log, true, "UTF-8"));
		try {
			Emu.press(ArchiveScreen.LEFT_SOFT_KEY);
			Thread.sleep(300);
		} finally {
			System.setOut(out);
		}
		assertTrue(log.toString("UTF-8"), log.toString("UTF-8").indexOf("following URL: " + game.tipD) >= 0);
		assertEquals("the emulator opens it itself: the game stays", 900, game.pageIndex2);
		assertTrue(game.canvas.running);
		Emu.press(ArchiveScreen.RIGHT_SOFT_KEY);
		assertEquals(0, game.pageIndex2);
	}

	@Test
	public void hiddenCanvasPausesUntilRightSoftKeyOrShowNotify() throws Exception {
		int entry = game.loadStage;
		game.canvas.hideNotify();
		assertTrue("paused", game.suspended);
		Emu.press(-4);
		assertEquals("no input while paused", entry, game.loadStage);
		Emu.press(ArchiveScreen.RIGHT_SOFT_KEY);
		assertTrue("resumed", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return !game.suspended;
			}
		}, 2000));
		Emu.press(-4);
		assertTrue(entry != game.loadStage);
		game.canvas.hideNotify();
		game.canvas.showNotify();
		assertFalse(game.suspended);
	}
}
