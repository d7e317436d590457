/*
 * Saves and loads through the in-game menu on one game booted for the class. One test saves slot
 * 0, changes position, items and an event flag, declines an overwrite and loads slot 0 to see all
 * three restored; the other checks that loading empty slot 1 only shows a message. Keys go through
 * retry loops because a press can be lost, and state() adds a field dump to each failure message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J: save and load games in the record store (in-game menu pages 32/33, promptState 6, restoreGame). */
public class SaveLoadTest {
	/**
	 * Shared by both tests; set once in startNewGame.
	 */
	static ArchiveScreen game;

	@BeforeClass
	public static void startNewGame() throws Exception {
		game = Emu.bootToMenu();
		Emu.press(-5); // 开始游戏
		waitField("new game");
	}

	static void waitField(String what) throws Exception {
		assertTrue(what + " reaches the field" + state(), Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				// Idle on the field: mode 300, newlineCodeB 401, more than 3 idle ticks and no
				// fade running.
				return game.screenMode == 300 && game.newlineCodeB == 401 && game.idleTicks > 3 && !game.fader.busy;
			}
		}, 30000));
	}

	/** Presses key until cond holds (a tap that arrives while the game thread is between its update and clearPressed is lost). */
	static void pressUntil(int key, Emu.Cond cond, String what) throws Exception {
		pressUntil(key, cond, what, 500);
	}

	static void pressUntil(int key, Emu.Cond cond, String what, long ms) throws Exception {
		// Up to five presses, each followed by a wait of up to ms for cond; the final assert fails
		// if none worked. With the default 500 ms this takes at most about 2.5 s.
		for (int i = 0; i < 5 && !cond.ok(); i++) {
			Emu.press(key);
			Emu.waitFor(cond, ms);
		}
		assertTrue(what + state(), cond.ok());
	}

	static String state() {
		return " [mode " + game.screenMode + " nl " + game.newlineCodeB + " idle " + game.idleTicks + " busy " + game.fader.busy + " exit " + game.exitFlag + " code " + game.actionCode + " type " + game.dialogType + " off " + game.offsetX + " max " + game.menuMaxIndex + " cur " + game.cursorIndex + " hint " + (game.hintLines == null ? "-" : game.hintLines[0]) + "]";
	}

	/** Field → in-game menu → entry (6 save, 7 load) → its slot page, cursor on slot. */
	static void openSlotPage(final int entry, final int slot) throws Exception {
		pressUntil(ArchiveScreen.LEFT_SOFT_KEY, new Emu.Cond() {
			public boolean ok() {
				return game.screenMode == 600 && game.actionCode == 2 && game.actionSub > 1;
			}
		}, "menu", 10000);
		choosePage(entry);
		// was is taken again on each step, so a lost press is retried until the cursor really
		// moves.
		while (game.cursorIndex != slot) {
			final int was = game.cursorIndex;
			pressUntil(-2, new Emu.Cond() {
				public boolean ok() {
					return game.cursorIndex != was;
				}
			}, "slot cursor");
		}
	}

	static void choosePage(final int entry) throws Exception {
		while (game.offsetX != entry) {
			final int was = game.offsetX;
			pressUntil(-2, new Emu.Cond() {
				public boolean ok() {
					return game.offsetX != was;
				}
			}, "menu cursor");
		}
		pressUntil(-5, new Emu.Cond() {
			public boolean ok() {
				// Entry 6 opens page 32 (save); any other entry opens page 33 (load).
				return game.actionCode == (entry == 6 ? 32 : 33);
			}
		}, "slot page");
	}

	static void closeDialog() throws Exception {
		pressUntil(-5, new Emu.Cond() {
			public boolean ok() {
				return !game.exitFlag;
			}
		}, "message closed");
	}

	static void closeMenu() throws Exception {
		pressUntil(ArchiveScreen.RIGHT_SOFT_KEY, new Emu.Cond() {
			public boolean ok() {
				return game.actionCode == 2;
			}
		}, "back to the list");
		pressUntil(ArchiveScreen.RIGHT_SOFT_KEY, new Emu.Cond() {
			public boolean ok() {
				return game.screenMode == 300;
			}
		}, "back to the field");
		waitField("menu closed");
	}

	static short[] leaderPos() {
		// getLongValue(0) gives the leader's unit index; the atk, def and range arrays hold its x,
		// y and z.
		int u = game.eventStates.getLongValue(0);
		return new short[] { game.eventStates.atkValues[u], game.eventStates.defValues[u], game.eventStates.rangeValues[u] };
	}

	static void walk(int key) throws Exception {
		// Six presses without waits; waitField then waits for the walk to end.
		for (int i = 0; i < 6; i++) {
			Emu.press(key);
		}
		waitField("walked");
	}

	@Test
	public void saveThenLoadRestoresPositionItemsAndEventState() throws Exception {
		final short[] start = leaderPos();
		walk(-4); // right
		final short[] saved = leaderPos();
		int item = game.findSkillIndex("青铜钥匙");
		game.rewardQuietly(item, 3);
		int itemsSaved = game.getSkillLevel(item);
		// The last extraData entry serves as the event flag that is saved and checked after
		// loading.
		int event = game.extraData.length - 1;
		game.extraData[event] = 2;

		openSlotPage(6, 0);
		pressUntil(-5, new Emu.Cond() { // an empty slot is written at once
			public boolean ok() {
				return game.exitFlag;
			}
		}, "saved");
		assertEquals("保存成功", game.hintLines[0]);
		closeDialog();
		// A filled slot's label contains Lv after its first character.
		assertTrue("slot list shows the save", game.slotLabel(0).indexOf("Lv") > 0);
		closeMenu();

		// change everything, then decline overwriting the slot
		game.reduceSkillLevel(item, itemsSaved);
		game.extraData[event] = 0;
		walk(-3); // back left
		openSlotPage(6, 0);
		pressUntil(-5, new Emu.Cond() {
			public boolean ok() {
				return game.exitFlag;
			}
		}, "overwrite prompt");
		// dialogType 6 is the overwrite question; the right soft key answers no.
		assertEquals("overwrite asks", 6, game.dialogType);
		pressUntil(ArchiveScreen.RIGHT_SOFT_KEY, new Emu.Cond() { // no
			public boolean ok() {
				return !game.exitFlag;
			}
		}, "prompt closed");
		pressUntil(ArchiveScreen.RIGHT_SOFT_KEY, new Emu.Cond() {
			public boolean ok() {
				return game.actionCode == 2;
			}
		}, "back to the list");

		// load slot 0 from the load page
		choosePage(7);
		// choosePage leaves the cursor where the load page puts it; the checks below expect slot
		// 0.
		pressUntil(-5, new Emu.Cond() {
			public boolean ok() {
				return game.screenMode != 600;
			}
		}, "loading");
		waitField("loaded game");
		short[] now = leaderPos();
		// A walk that did not move would let the position checks pass trivially.
		assertTrue("walked before saving", saved[0] != start[0] || saved[1] != start[1]);
		assertEquals("x", saved[0], now[0]);
		assertEquals("y", saved[1], now[1]);
		assertEquals("z", saved[2], now[2]);
		assertEquals("items", itemsSaved, game.getSkillLevel(item));
		assertEquals("event state", 2, game.extraData[event]);
	}

	@Test
	public void loadingAnEmptySlotIsRefused() throws Exception {
		openSlotPage(7, 1);
		pressUntil(-5, new Emu.Cond() {
			public boolean ok() {
				return game.exitFlag;
			}
		}, "refusal message");
		// The refusal is only a message: still in the menu, no pending load, dialogType 0.
		assertEquals("still in the menu", 600, game.screenMode);
		assertFalse(game.loadSavePending);
		assertEquals(0, game.dialogType);
		closeDialog();
		closeMenu();
	}
}
