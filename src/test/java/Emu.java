import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Boots MainMIDlet in MicroEmulator (in-process, headless, 320x240 resizable device) and drives it through GameCanvas. */
final class Emu {
	static GameCanvas canvas;

	static GameCanvas boot() throws Exception {
		// The system class loader makes MainMIDlet.instance and the canvas the same classes this
		// test reads.
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "320", "240", "MainMIDlet" });
		long end = System.currentTimeMillis() + 20000;
		// Polls every 50 ms for up to 20 s until the MIDlet shows its GameCanvas.
		while (canvas == null && System.currentTimeMillis() < end) {
			if (MainMIDlet.instance != null && Display.getDisplay(MainMIDlet.instance).getCurrent() instanceof GameCanvas) {
				canvas = (GameCanvas) Display.getDisplay(MainMIDlet.instance).getCurrent();
			}
			Thread.sleep(50);
		}
		if (canvas == null) {
			throw new IllegalStateException("the MIDlet did not show its canvas");
		}
		return canvas;
	}

	/** Boots, answers the sound prompt with the right soft key (sound off) and waits for the main menu. */
	static ArchiveScreen bootToMenu() throws Exception {
		boot();
		final ArchiveScreen game = game();
		if (!waitFor(new Cond() {
			public boolean ok() {
				// The prompt is up once the splash has reached fade stage 3 and loading has
				// finished.
				return game.screenMode == 700 && game.fadeStage == 3 && !game.loading;
			}
		}, 20000)) {
			throw new AssertionError("sound prompt");
		}
		press(ArchiveScreen.RIGHT_SOFT_KEY);
		if (!waitFor(new Cond() {
			public boolean ok() {
				return game.screenMode == 100;
			}
		}, 5000)) {
			throw new AssertionError("main menu");
		}
		return game;
	}

	static ArchiveScreen game() {
		return canvas.game;
	}

	/** Presses and releases a key, holding it for two frames so the game loop sees it. */
	static void press(int keyCode) throws Exception {
		canvas.keyPressed(keyCode);
		// Held for 150 ms, more than two 60 ms frames. The 100 ms after release keeps the next
		// press separate.
		Thread.sleep(150);
		canvas.keyReleased(keyCode);
		Thread.sleep(100);
	}

	/**
	 * Waits until n more updates of the game loop have ended; n = 1: the update in progress, which sets one state
	 * over several statements, so a test that saw one field of it then reads the rest.
	 */
	static void updatesEnd(final int n) throws Exception {
		// frameTick rises once per loop frame, after the update has ended and its presses are
		// cleared.
		final int tick = game().frameTick;
		waitFor(new Cond() {
			public boolean ok() {
				return game().frameTick >= tick + n;
			}
		}, 3000);
	}

	interface Cond {
		boolean ok();
	}

	/** Waits up to ms for the condition; returns whether it came true. */
	static boolean waitFor(Cond c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (c.ok()) {
				return true;
			}
			Thread.sleep(50);
		}
		// One last check after the deadline, so a condition that came true at the end still
		// counts.
		return c.ok();
	}
}
