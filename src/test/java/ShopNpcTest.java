import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J20: talking to the merchant runs its shop event (op 13): the shop opens with the event's goods list. */
public class ShopNpcTest {
	@Test
	public void merchantOpensTheShopWithItsList() throws Exception {
		final ArchiveScreen game = FieldWalkTest.startField();
		final int idx = FieldWalkTest.eventIndexWithOp(game, 13, true);
		assertTrue("the start map has an NPC shop event", idx >= 0);
		FieldWalkTest.walkUpTo(game, game.eventList[idx].pivot); // up to the merchant
		Emu.press(FieldWalkTest.FIRE);
		assertTrue("shop", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return game.screenMode == 800;
			}
		}, 3000));
		assertTrue(game.actionFromList);
		// The shop sells exactly the event's list (activeIds), and 金疮药 comes first.
		assertEquals("the event's list", game.activeIds.length, game.shopGoods.length);
		assertEquals(game.findSkillIndex("\u91d1\u75ae\u836f"), game.shopGoods[0]); // 金疮药
		// A single press is expected to close the shop straight back to the field.
		Emu.press(ArchiveScreen.RIGHT_SOFT_KEY);
		assertTrue("back on the field", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return game.screenMode == 300;
			}
		}, 3000));
	}
}
