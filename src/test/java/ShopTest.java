import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J20 (buying): the right soft key on the field opens the shop; an item bought for gold goes into the bag and the gold is taken. */
public class ShopTest {
	/** Boots (once per JVM) and starts a new game; returns the game on the field or where a test left it. */
	static ArchiveScreen newGame() throws Exception {
		// If a canvas already exists, an earlier test started the game, and it is reused as that
		// test left it.
		if (Emu.canvas != null) {
			return Emu.game();
		}
		final ArchiveScreen game = Emu.bootToMenu();
		Emu.press(ArchiveScreen.LEFT_SOFT_KEY);
		assertTrue("field", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return game.screenMode == 300 && game.newlineCodeB == 401 && game.idleTicks > 3;
			}
		}, 20000));
		return game;
	}

	/** The shop, opened with the right soft key on the field (a notice left open is closed first). */
	static void openShop(final ArchiveScreen game) throws Exception {
		if (game.screenMode == 800) {
			// A notice that is still open would take the first key, so it is closed first and the
			// shop takes the next one.
			if (game.exitFlag) {
				Emu.press(ArchiveScreen.RIGHT_SOFT_KEY);
			}
			return;
		}
		Emu.press(ArchiveScreen.RIGHT_SOFT_KEY);
		assertTrue("shop", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return game.screenMode == 800;
			}
		}, 3000));
	}

	/** Moves the shop cursor down to the first goods bought with gold; returns its item id. */
	static int cursorToGoldGoods(ArchiveScreen game) throws Exception {
		// Skips SMS goods, and the bound stops the loop in a shop with no gold goods so that the
		// assert below catches it.
		for (int i = 0; i < game.shopGoods.length && game.isSmsGoods(game.shopGoods[game.actionCursor]); i++) {
			Emu.press(-2);
		}
		int id = game.shopGoods[game.actionCursor];
		assertTrue("the shop sells something for gold", !game.isSmsGoods(id));
		return id;
	}

	@Test
	public void goldPurchasePutsTheItemInTheBagAndTakesTheGold() throws Exception {
		final ArchiveScreen game = newGame();
		int goldId = game.getCurrentSkillId();
		openShop(game);
		int id = cursorToGoldGoods(game);
		int price = game.battleData2.prices[id];
		// Tops gold up to at least three times the price, and max keeps the reward from going
		// negative. With price 30 and gold 50 the reward is 40; with gold 100 it is 0.
		game.rewardQuietly(goldId, Math.max(0, price * 3 - game.getSkillLevel(goldId)));
		int gold = game.getSkillLevel(goldId);
		assertTrue("gold for 3", gold >= 3 * price);
		int had = game.getSkillLevel(id);
		Emu.press(ArchiveScreen.LEFT_SOFT_KEY); // the "购买数量" box, 1 piece
		assertTrue("quantity box", game.exitFlag && game.dialogType == 7);
		Emu.press(-2); // one more: 2 pieces
		// The quantity is held as two digits, tens and units.
		assertEquals(2, game.tensDigit * 10 + game.unitsDigit);
		Emu.press(ArchiveScreen.LEFT_SOFT_KEY);
		// Gold and the item change on the confirm itself, before the success notice is closed.
		assertEquals("in the bag", had + 2, game.getSkillLevel(id));
		assertEquals("gold taken", gold - 2 * price, game.getSkillLevel(goldId));
		Emu.press(ArchiveScreen.LEFT_SOFT_KEY); // "购买成功！"
		Emu.press(ArchiveScreen.RIGHT_SOFT_KEY);
		assertTrue("back on the field", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return game.screenMode == 300;
			}
		}, 3000));
	}

	@Test
	public void withoutEnoughGoldNothingIsSold() throws Exception {
		final ArchiveScreen game = newGame();
		int goldId = game.getCurrentSkillId();
		openShop(game);
		int id = cursorToGoldGoods(game);
		// Gold is set to one less than the price (price 30 gives 29), the smallest possible
		// shortfall.
		game.reduceSkillLevel(goldId, game.getSkillLevel(goldId));
		game.rewardQuietly(goldId, game.battleData2.prices[id] - 1);
		int had = game.getSkillLevel(id);
		Emu.press(ArchiveScreen.LEFT_SOFT_KEY);
		// dialogType 0 is a plain notice, and 7 would be the quantity box.
		assertTrue("refused with a notice, no quantity box", game.exitFlag && game.dialogType == 0);
		assertEquals(had, game.getSkillLevel(id));
		assertEquals(game.battleData2.prices[id] - 1, game.getSkillLevel(goldId));
	}
}
