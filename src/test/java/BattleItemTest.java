import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 道具 in battle: the item list, the target (the frame that names it is painted), 金疮药 heals the chosen member. */
public class BattleItemTest {
	@Test
	public void potionIsUsedOnTheChosenMember() throws Exception {
		final ArchiveScreen game = BattleTest.newGame();
		final int potion = game.findItemId("\u91d1\u75ae\u836f");
		// Waits because the opening gives the item some time after the field appears.
		assertTrue("the opening gives 金疮药", Emu.waitFor(new Emu.Cond() { public boolean ok() { return game.getSkillLevel(potion) > 0; } }, 10000));
		final int count = game.getSkillLevel(potion);
		BattleTest.startBattle(game, true, false);
		final SlotTable b = game.battleState;
		// HP 1 leaves room for the full heal: 1 + 50 = 51.
		b.stats[0][ArchiveScreen.hpIndex] = 1;
		Emu.press(-2); // DOWN: 攻击 -> 道具
		assertEquals(11, game.actionPhase);
		Emu.press(BattleTest.FIRE);
		assertTrue("the item list opens", BattleTest.waitState(game, 4, 2000));
		// At most 10 DOWN presses, until the entry under the cursor is the potion.
		for (int i = 0; i < 10 && game.itemIds2[game.cursor] != potion; i++) {
			Emu.press(-2);
		}
		Emu.press(BattleTest.FIRE);
		assertTrue("choosing the target", BattleTest.waitState(game, 5, 2000));
		assertEquals("the member who acts is the first target", 0, game.lastValue);
		// Waits more than 3 frames so that the target frame has been painted before the confirming
		// press.
		final int painted = game.frameCounter;
		assertTrue("the target frame is painted", Emu.waitFor(new Emu.Cond() { public boolean ok() { return game.frameCounter > painted + 3; } }, 3000));
		Emu.press(BattleTest.FIRE);
		// useItemInMenu heals before it takes the potion, in the same update: wait for both
		assertTrue("healed by 50", Emu.waitFor(new Emu.Cond() {
			public boolean ok() { return b.stats[0][ArchiveScreen.hpIndex] == 51 && game.getSkillLevel(potion) != count; }
		}, 5000));
		assertEquals(count - 1, game.getSkillLevel(potion));
	}
}
