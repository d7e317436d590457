import static org.junit.Assert.assertTrue;

/** In-game menu tests: a new game up to the idle hero on the field, then the menu opened with the left soft key. */
final class MenuEmu {
	/**
	 * Key codes as the canvas gets them.
	 */
	static final int FIRE = -5;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;

	/**
	 * Fails the test with what as its message if c is not true within ms.
	 */
	static void until(String what, Emu.Cond c, long ms) throws Exception {
		assertTrue(what, Emu.waitFor(c, ms));
	}

	/** Boots, starts a new game (sound off), waits for the idle hero and opens the menu (main list, actionCode 2). */
	static ArchiveScreen openMenu() throws Exception {
		Emu.boot();
		final ArchiveScreen g = Emu.game();
		until("sound prompt", new Emu.Cond() {
			public boolean ok() {
				// The sound prompt takes keys only once fadeStage is 3 and loading is over.
				return g.screenMode == 700 && g.fadeStage == 3 && !g.loading;
			}
		}, 20000);
		Emu.press(ArchiveScreen.RIGHT_SOFT_KEY);
		until("main menu", new Emu.Cond() {
			public boolean ok() {
				return g.screenMode == 100;
			}
		}, 15000);
		Emu.press(FIRE); // 开始游戏
		until("field", new Emu.Cond() {
			public boolean ok() {
				return g.screenMode == 300 && (g.newlineCodeB == 401 || g.newlineCodeB == 415);
			}
		}, 60000);
		// A new game may open on the story text (415); it is skipped so the field turns idle.
		if (g.newlineCodeB == 415) {
			Thread.sleep(500);
			Emu.press(ArchiveScreen.RIGHT_SOFT_KEY); // the opening story text: the right soft key skips it
		}
		return openMenu(g);
	}

	/** Waits for the idle hero on the field and opens the menu (main list, actionCode 2). */
	static ArchiveScreen openMenu(final ArchiveScreen g) throws Exception {
		fieldIdle(g);
		Emu.press(ArchiveScreen.LEFT_SOFT_KEY);
		until("menu main list", new Emu.Cond() {
			public boolean ok() {
				// actionSub above 0 is also needed before the main list counts as open.
				return g.screenMode == 600 && g.actionCode == 2 && g.actionSub > 0;
			}
		}, 5000);
		return g;
	}

	static void fieldIdle(final ArchiveScreen g) throws Exception {
		until("field idle", new Emu.Cond() {
			public boolean ok() {
				// The field counts as idle only after several idle updates with queueSize at 0 or
				// below, so the next key acts on the field.
				return g.screenMode == 300 && g.newlineCodeB == 401 && g.idleTicks > 3 && g.queueSize <= 0;
			}
		}, 20000);
	}

	/** Presses a key and waits until the game loop has run an update after it. */
	static void key(int code) throws Exception {
		Emu.press(code);
		// Two updates, so the update that read the key has fully ended.
		Emu.updatesEnd(2);
	}

	/** From the main list: moves down to entry and opens it with fire. */
	static void open(final ArchiveScreen g, int entry) throws Exception {
		// offsetX is the main-list cursor; 12 steps cover the 9 entries, and a missed entry shows
		// up in the caller's asserts.
		for (int i = 0; i < 12 && g.offsetX != entry; i++) {
			key(DOWN);
		}
		key(FIRE);
	}

	/** Waits until the message box shows text as its first line, and the update that gives the result has ended. */
	static void message(final ArchiveScreen g, final String text) throws Exception {
		until("message " + text, new Emu.Cond() {
			public boolean ok() {
				// exitFlag means the box is open; hintLines is checked for null before it is
				// indexed.
				return g.exitFlag && g.hintLines != null && text.equals(g.hintLines[0]);
			}
		}, 3000);
		// One more update, so the result is applied before the caller reads it.
		Emu.updatesEnd(1);
	}

	/** Bag position of the first item of kind that satisfies c, or -1. */
	static int findInBag(ArchiveScreen g, int kind, ItemCond c) {
		for (int i = 0; i < g.itemIds.length; i++) {
			int id = g.itemIds[i];
			// Skips empty stacks and the current skill id; kinds is read through resolveSkillId
			// here, whereas giveItem indexes it directly by id.
			if (g.itemCounts[i] > 0 && id != g.getCurrentSkillId() && g.battleData2.kinds[g.resolveSkillId(id)] == kind && c.ok(id)) {
				return id;
			}
		}
		return -1;
	}

	/** First item of the item table of kind that satisfies c; the party gets two of it (as from the shop). */
	static int giveItem(ArchiveScreen g, int kind, ItemCond c) {
		for (int id = 0; id < g.battleData2.itemNames.length; id++) {
			if (id != g.getCurrentSkillId() && g.battleData2.kinds[id] == kind && c.ok(id)) {
				// Two of the item, so one is still there after one is used or equipped.
				g.rewardQuietly(id, 2);
				return id;
			}
		}
		return -1;
	}

	interface ItemCond {
		boolean ok(int id);
	}

	/** In the bag (actionCode 5): 1/3 to the tab of kind, then 2/8 to item. */
	static void selectInBag(ArchiveScreen g, int kind, int item) throws Exception {
		int guard = 0;
		// '3' moves to the next tab; the guards of 6 tabs and 30 rows end the loops if kind or
		// item is absent.
		while (g.actionList[g.tabCursor] != kind && guard++ < 6) {
			key('3');
		}
		guard = 0;
		while (g.itemIds2[g.cursor] != item && guard++ < 30) {
			key(DOWN);
		}
	}
}
