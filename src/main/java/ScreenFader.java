/**
 * Paints full-screen transition layers each tick from switches in the shared game.flags array,
 * with game.loadStage2 as the step counter that every timed effect advances from 0 to 8. The start
 * methods set a flag pair and reset the counter. runTransitions, called through tick, then draws
 * one frame per call in a fixed order, with the locked black cover drawn last on top. busy is
 * raised through setLocked and cleared when a timed layer finishes.
 */
public final class ScreenFader {

	ArchiveScreen game = null;

	boolean busy = false;

	boolean locked = false;

	public ScreenFader(ArchiveScreen game) {
		this.game = game;
	}

	public final void tick() {
		runTransitions();
	}

	public void startFadeIn() {
		game.flags[0] = false;
		game.flags[1] = true;
		game.loadStage2 = 0;
	}

	public void startFadeOut() {
		game.flags[0] = true;
		game.flags[1] = false;
		game.loadStage2 = 0;
	}

	/**
	 * Starting the counter at 8 skips the animation: the next tick goes straight to the solid
	 * black fill and drawUnitInfo.
	 */
	public void fadeToBlack() {
		game.flags[9] = true;
		game.flags[10] = false;
		game.loadStage2 = 8;
	}

	public void startFadeFromBlack() {
		game.flags[9] = false;
		game.flags[10] = true;
		game.loadStage2 = 0;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
		busy = locked;
	}

	public void runTransitions() {
		if (game.flags[0] || game.flags[10]) {
			if (game.loadStage2 < 8) {
				game.flags[1] = false;
				game.loadStage2++;
				// Opacity in the top alpha byte falls by 32 per step, with RGB left at 0. Step 1
				// gives 223, and step 8 gives -1, which is clamped to 0, so the black layer
				// clears.
				int shade = Math.max(0, 255 - (game.loadStage2 << 5));
				shade = shade << 24 & 0xFF000000;
				game.setClipEnabled(false);
				int[] pixels = new int[game.screenWidth * game.screenHeight];
				for (int p = 0; p < pixels.length; p++) {
					pixels[p] = shade;
				}
				game.graphics.drawRGB(pixels, 0, game.screenWidth,
						0, 0, game.screenWidth, game.screenHeight, true);
			} else {
				busy = false;
				game.flags[0] = false;
				game.flags[10] = false;
			}
		}
		// Opacity rises as step times 32 and is capped at 255 on step 8. At the end the flags stay
		// set, so the screen is refilled black each tick until startFadeOut or startFadeFromBlack
		// clears them.
		if (game.flags[1] || game.flags[9]) {
			if (game.loadStage2 < 8) {
				game.loadStage2++;
				int shade = Math.min(255, game.loadStage2 << 5);
				shade = shade << 24 & 0xFF000000;
				game.setClipEnabled(false);
				int[] pixels = new int[game.screenWidth * game.screenHeight];
				for (int p = 0; p < pixels.length; p++) {
					pixels[p] = shade;
				}
				game.graphics.drawRGB(pixels, 0, game.screenWidth,
						0, 0, game.screenWidth, game.screenHeight, true);
			} else {
				busy = false;
				game.setClipEnabled(false);
				game.setColor(0);
				game.fillRect(0, 0, game.screenWidth, game.screenHeight);
				if (game.flags[9])
					game.drawUnitInfo();
			}
		}
		if (game.flags[2]) {
		}
		if (game.flags[3]) {
		}
		// Flags 4 and 8 scatter short lines on a grid that starts 10 pixels off-screen and runs
		// one step past each edge, with one line at a random offset per cell.
		if (game.flags[4]) {
			game.setClipEnabled(false);
			int color = 0xEEEEEE;
			int originX = -10;
			int originY = -10;
			int stepX = game.screenWidth >> 2;
			int stepY = game.screenHeight >> 1;
			int rectW = 1;
			int rectH = 4;
			game.setColor(color);
			for (int y = 0; y <= game.screenHeight + stepY; y += stepY) {
				for (int x = 0; x <= game.screenWidth + stepX; x += stepX) {
					int px = randomInt(stepX) + originX + x;
					int py = randomInt(stepY) + originY + y;
					game.drawLine(px, py, px + rectW, py + rectH);
				}
			}
		}
		// For eight steps, each tick has an even chance of a full white flash; after that the flag
		// clears itself.
		if (game.flags[5]) {
			if (game.loadStage2 < 8) {
				game.loadStage2++;
				if (randomInt(2) == 0) {
					game.setClipEnabled(false);
					game.setColor(16777215);
					game.fillRect(0, 0, game.screenWidth, game.screenHeight);
				}
			} else
				game.flags[5] = false;
		}
		if (game.flags[6] && !locked) {
			game.drawOutlinedString(
					"返回",
					2,
					game.screenHeight - game.fontHeight - 2,
					16777215,
					0);
		}
		// Flag 4 has already been drawn this tick, so clearing it takes effect next tick, while
		// flag 8 is cleared before it draws.
		if (game.flags[7]) {
			game.flags[4] = false;
			game.flags[8] = false;
		}
		if (game.flags[8]) {
			game.setClipEnabled(false);
			int color = 0xEEEEEE;
			int originX = -10;
			int originY = -10;
			int stepX = game.screenWidth >> 3;
			int stepY = game.screenHeight >> 3;
			int rectW = Math.max(2, stepX >> 3);
			int rectH = Math.max(3, stepY >> 2);
			game.setColor(color);
			for (int y = 0; y <= game.screenHeight + stepY; y += stepY) {
				for (int x = 0; x <= game.screenWidth + stepX; x += stepX) {
					int px = randomInt(stepX) + originX + x;
					int py = randomInt(stepY) + originY + y;
					game.drawLine(px, py, px + rectW, py + rectH);
				}
			}
			if (chance(1, 100)) {
				game.fillRect(0, 0, game.screenWidth, game.screenHeight);
			}
		}
		// Same ramps as flags 0 and 1, but with RGB 0xFFFFFF for a white layer. Flag 12 clears
		// itself at the end, while flag 13 holds a white screen.
		if (game.flags[12]) {
			if (game.loadStage2 < 8) {
				game.flags[13] = false;
				game.loadStage2++;
				int shade = Math.max(0, 255 - (game.loadStage2 << 5));
				shade = (shade << 24 & 0xFF000000) | 0xFFFFFF;
				game.setClipEnabled(false);
				int[] pixels = new int[game.screenWidth * game.screenHeight];
				for (int p = 0; p < pixels.length; p++) {
					pixels[p] = shade;
				}
				game.graphics.drawRGB(pixels, 0, game.screenWidth,
						0, 0, game.screenWidth, game.screenHeight, true);
			} else {
				busy = false;
				game.flags[12] = false;
			}
		}
		if (game.flags[13]) {
			if (game.loadStage2 < 8) {
				game.loadStage2++;
				int shade = Math.min(255, game.loadStage2 << 5);
				shade = (shade << 24 & 0xFF000000) | 0xFFFFFF;
				game.setClipEnabled(false);
				int[] pixels = new int[game.screenWidth * game.screenHeight];
				for (int p = 0; p < pixels.length; p++) {
					pixels[p] = shade;
				}
				game.graphics.drawRGB(pixels, 0, game.screenWidth,
						0, 0, game.screenWidth, game.screenHeight, true);
			} else {
				busy = false;
				game.setClipEnabled(false);
				game.setColor(16777215);
				game.fillRect(0, 0, game.screenWidth, game.screenHeight);
			}
		}
		if (locked) {
			game.setClipEnabled(false);
			game.setColor(0);
			game.fillRect(0, 0, game.screenWidth, game.screenHeight);
			game.drawUnitInfo();
		}
	}

	/**
	 * Reduces a random int modulo bound; a bound of zero or less is returned unchanged, though a
	 * random number is still drawn.
	 */
	public int randomInt(int bound) {
		int abs = Math.abs(game.random.nextInt());
		if (bound <= 0)
			return bound;
		return abs % bound;
	}

	/**
	 * Returns true outright when value is at least total; otherwise it returns true with odds of
	 * about value in total, e.g. 1 in 100.
	 */
	public boolean chance(int value, int total) {
		if (value >= total)
			return true;
		if (Math.abs(game.random.nextInt()) % total < value)
			return true;
		return false;
	}

	/**
	 * Returns -1 for text that does not parse, so a literal -1 cannot be told apart from a
	 * failure.
	 */
	public int parseIntSafe(String text) {
		int i = -1;
		try {
			i = Integer.parseInt(text);
		} catch (Exception e) {
		}
		return i;
	}

	public void fillInts(int[] arr, int value) {
		for (int j = 0; j < arr.length; j++)
			arr[j] = value;
	}

	public void fillStrings(String[] arr, String value) {
		for (int j = 0; j < arr.length; j++)
			arr[j] = value;
	}

	public void fillShorts(short[] arr, int value) {
		for (int j = 0; j < arr.length; j++)
			arr[j] = (short) value;
	}

	/**
	 * Values are narrowed by the cast, so 300 stores 44.
	 */
	public void fillBytes(byte[] arr, int value) {
		for (int j = 0; j < arr.length; j++)
			arr[j] = (byte) value;
	}
}
