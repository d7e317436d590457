/**
 * The game loop. GameCanvas creates and starts it; it boots the game (screenMode 0),
 * then runs one update of the current screen per frame and repaints the canvas.
 * (GameCanvas's own thread only advances the splash timer and repaints while fadeActive.)
 */
public final class GameThread extends Thread {
	/**
	 * Target frame length. Example: an update and paint of 45 ms leaves a 15 ms sleep; one of 55
	 * ms still sleeps 10 ms.
	 */
	static final long FRAME_MILLIS = 60L;

	GameCanvas canvas = null;
	ArchiveScreen game = null;
	KeyHandler input = null;
	boolean running = true;
	LoadingScreen loadingScreen = null;
	/**
	 * sleepFor waits on this monitor so that wake() can cut a frame sleep or a battle pause short.
	 */
	private final Object lock = new Object();

	public GameThread(GameCanvas canvas, ArchiveScreen game, KeyHandler input) {
		this.canvas = canvas;
		this.game = game;
		this.input = input;
		this.game.gameThread = this;
	}

	/** Wakes the loop if it is sleeping (pause, stop). */
	public final void wake() {
		synchronized (this.lock) {
			this.lock.notifyAll();
		}
	}

	/** Shows the current frame and waits ms milliseconds (used inside a battle turn). */
	public final void pause(long ms) {
		this.canvas.repaint();
		this.canvas.serviceRepaints();
		this.sleepFor(ms);
	}

	private void sleepFor(long ms) {
		// Returning here matters because Object.wait(0) would block until notified instead of not
		// waiting at all.
		if (ms <= 0L)
			return;
		synchronized (this.lock) {
			try {
				// An interrupt is swallowed and only ends this wait early; the loop keeps running.
				this.lock.wait(ms);
			} catch (InterruptedException e) {
			}
		}
	}

	/** One-time start-up (screenMode 0): load the configuration, create the workers, start the splash. */
	private void boot() {
		this.game.screenWidth = this.canvas.getWidth();
		this.game.screenHeight = this.canvas.getHeight();
		this.game.initBuffers();
		this.game.loadSplashImages();
		this.game.battleData = new MapData();
		this.game.imageBank = new ImageBank();
		GameLoader loader = new GameLoader(this.game);
		loader.loadVarConfig();
		loader.loadPicHeaders();
		this.game.soundController = new SoundController(this.game);
		this.loadingScreen = new LoadingScreen(this, this.game, this.input);
		this.game.sceneTicker = new SceneTicker(this, this.game, this.input);
		this.game.battleRenderer = new BattleRenderer(this, this.game, this.input);
		this.input.clearAll();
		this.game.fadeDelay = 1500;
		this.game.fadeExtraDelay = 1500;
		this.game.fadeStage = 1;
		this.game.fadeStartTime = System.currentTimeMillis();
		this.game.fadeActive = true;
		this.game.screenMode = 700;
	}

	/** One update of the current screen. */
	private void update() {
		switch (this.game.screenMode) {
		case 700:
			this.loadingScreen.update();
			break;
		case 100:
			this.game.updateMenu();
			break;
		case 200:
			// runStage returns 1 when the stage is done; the loop then switches to the field
			// update (300).
			if (this.game.sceneTicker.runStage() == 1)
				this.game.screenMode = 300;
			break;
		case 300:
			this.game.sceneTicker.updateState();
			break;
		case 500:
			this.game.battleRound.tick();
			break;
		case 600:
			this.game.controller.update();
			break;
		case 800:
			this.game.updateShop();
			break;
		case 900:
			this.game.updateBilling();
			break;
		default:
			break;
		}
	}

	public void run() {
		this.boot();
		while (this.running) {
			long frameStart = System.currentTimeMillis();
			try {
				if (this.game.suspended) { // paused: the right soft key resumes
					if (this.input.isKeyPressed((byte) 13))
						this.game.suspended = false;
				} else {
					this.update();
				}
				// clear the presses this update has seen before painting: a key pressed while the frame is painted
				// (the test driver presses from its own thread) is kept for the next update instead of being lost
				this.input.clearPressed();
				this.game.frameTick++;
				this.canvas.repaint();
				this.canvas.serviceRepaints();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			// A stop during the frame ends the loop without the frame sleep.
			if (!this.running)
				break;
			// The sleep is at least 10 ms even when the frame overran, so this thread never spins.
			long rest = FRAME_MILLIS - (System.currentTimeMillis() - frameStart);
			this.sleepFor(rest > 10L ? rest : 10L);
		}
	}
}
