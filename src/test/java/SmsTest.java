import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J23: SMS goods of the shop go through the question, tariff and sending pages of the billing stand-in. */
public class SmsTest {
	/** In the shop with the cursor on the goods called name; returns its item id. */
	static int shopCursorTo(ArchiveScreen game, String name) throws Exception {
		// Starts a game only if none is running, so the game passed in must be that running one.
		ShopTest.newGame();
		ShopTest.openShop(game);
		int id = game.findSkillIndex(name);
		assertTrue(name + " exists", id >= 0);
		// The bound is the number of goods, so missing goods fail the assert below instead of
		// looping.
		for (int i = 0; i < game.shopGoods.length && game.shopGoods[game.actionCursor] != id; i++) {
			Emu.press(-2);
		}
		assertEquals(name + " in the shop", id, game.shopGoods[game.actionCursor]);
		return id;
	}

	/** Left soft key on the question and the tariff page: the first SMS is sent; waits until the pages are left. */
	static void confirmAndWaitBack(final ArchiveScreen game, final int back) throws Exception {
		// Moves from the question page to the tariff page.
		Emu.press(ArchiveScreen.LEFT_SOFT_KEY);
		assertTrue("SMS pages", game.screenMode == 900 && game.actionType == 0);
		assertEquals("tariff page", 1, game.cameraX2);
		Emu.press(ArchiveScreen.LEFT_SOFT_KEY);
		assertTrue("back", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				// On the sending page it keeps pressing until every SMS (repeatIndex of
				// repeatCount) has gone.
				if (game.screenMode == 900 && game.actionType == 2 && game.repeatIndex < game.repeatCount) {
					game.canvas.keyPressed(ArchiveScreen.LEFT_SOFT_KEY); // "请按左软键继续"
					game.canvas.keyReleased(ArchiveScreen.LEFT_SOFT_KEY);
				}
				return game.screenMode == back && game.exitFlag; // finishBilling sets screenMode, then the notice
			}
		}, 8000));
	}

	@Test
	public void unpaidPurchaseGrantsNothing() throws Exception {
		// Reuses the running game and starts a new one only if this test runs first.
		final ArchiveScreen game = Emu.canvas != null ? Emu.game() : ShopTest.newGame();
		SmsBilling.answerPaidForTest(false);
		int id = shopCursorTo(game, "\u56db\u500d\u7ecf\u9a8c"); // 四倍经验
		// Recorded to check that the unpaid purchase leaves the multiplier unchanged.
		int multiplier = game.expMultiplier;
		Emu.press(ArchiveScreen.LEFT_SOFT_KEY);
		assertTrue("question page", game.screenMode == 900 && game.actionType == 0 && game.cameraX2 == 0 && game.actionItem == id);
		confirmAndWaitBack(game, 800);
		assertEquals("no item", 0, game.getSkillLevel(id));
		assertEquals("no x4", multiplier, game.expMultiplier);
		assertFalse("no flag", game.hasDoubleExp);
	}

	@Test
	public void rightSoftKeyCancelsOnTheTariffPage() throws Exception {
		final ArchiveScreen game = Emu.canvas != null ? Emu.game() : ShopTest.newGame();
		SmsBilling.answerPaidForTest(true);
		int id = shopCursorTo(game, "\u795e\u519c\u9504"); // 神农锄
		int had = game.getSkillLevel(id);
		Emu.press(ArchiveScreen.LEFT_SOFT_KEY);
		// The first press opens the question page and the second opens the tariff page.
		Emu.press(ArchiveScreen.LEFT_SOFT_KEY);
		assertEquals("tariff page", 1, game.cameraX2);
		Emu.press(ArchiveScreen.RIGHT_SOFT_KEY);
		assertEquals("back in the shop", 800, game.screenMode);
		assertEquals("nothing sent", had, game.getSkillLevel(id));
		// Resets to unpaid for the tests that follow.
		SmsBilling.answerPaidForTest(false);
	}

	@Test
	public void paidHorseIsGrantedAndKept() throws Exception {
		final ArchiveScreen game = Emu.canvas != null ? Emu.game() : ShopTest.newGame();
		SmsBilling.answerPaidForTest(true);
		try {
			int id = shopCursorTo(game, "\u6c57\u8840\u5b9d\u9a6c"); // 汗血宝马
			Emu.press(ArchiveScreen.LEFT_SOFT_KEY);
			confirmAndWaitBack(game, 800);
			assertEquals("horse in the bag", 1, game.getSkillLevel(id));
			assertTrue(game.hasHorse);
			// Cleared by hand, so only reading the stored purchase flags can set it again.
			game.hasHorse = false;
			game.readSmsValue(0);
			assertTrue("kept in the purchase-flags record", game.hasHorse);
		} finally {
			// Resets to unpaid even when an assert fails, so later tests are not granted goods.
			SmsBilling.answerPaidForTest(false);
		}
	}
}
