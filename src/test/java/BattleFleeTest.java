import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 逃跑: refused in a battle that cannot be fled; otherwise it fails (the turn passes) or ends the battle without rewards. */
public class BattleFleeTest {
	/**
	 * Call only with the cross on 攻击 (actionPhase 8); the two DOWN presses assume that start.
	 */
	static void chooseFlee(ArchiveScreen game) throws Exception {
		Emu.press(-2); // DOWN: 攻击 -> 道具
		Emu.press(-2); // DOWN: 道具 -> 逃跑
		assertEquals(14, game.actionPhase);
		Emu.press(BattleTest.FIRE);
	}

	@Test
	public void fleeAsAttemptFleeDecides() throws Exception {
		final ArchiveScreen game = BattleTest.newGame();
		SlotTable b = game.battleState;
		int gold = game.getSkillLevel(game.getGoldItemId());
		// an event battle (op 9): no fleeing
		BattleTest.startBattle(game, false, false);
		chooseFlee(game);
		assertTrue(BattleTest.noticeShown(game, "无法逃跑"));
		assertEquals(500, game.screenMode);
		assertEquals(2, game.nextState);
		// Ends the event battle directly, so that the second battle starts from the field.
		game.battleRound.endBattle(true);
		assertTrue(Emu.waitFor(new Emu.Cond() { public boolean ok() { return game.screenMode == 300; } }, 5000));
		// a monster battle: 20 % failure per enemy
		BattleTest.startBattle(game, true, false);
		boolean failed = false;
		// Up to 30 flee tries. With one enemy at 20 % failure, 30 failures in a row have a chance
		// of 0.2^30.
		for (int i = 0; i < 30 && game.screenMode == 500; i++) {
			// Reset to 攻击 and refill HP each try, so the enemy's turn cannot end the battle first.
			game.actionPhase = 8;
			b.stats[0][ArchiveScreen.hpIndex] = b.maxStats[0][ArchiveScreen.hpIndex];
			chooseFlee(game);
			// a flight that succeeds sets nextState 14, then loads the field's images before screenMode 300
			Emu.waitFor(new Emu.Cond() { public boolean ok() { return game.nextState != 14 || game.screenMode != 500; } }, 5000);
			if (game.screenMode == 500) {
				assertTrue(BattleTest.noticeShown(game, "逃跑失败"));
				failed = true;
				assertTrue("the enemy's turn comes, then the hero's again",
						Emu.waitFor(new Emu.Cond() { public boolean ok() { return game.nextState == 2 || game.screenMode != 500; } }, 8000));
			}
		}
		assertEquals("fled back to the field", 300, game.screenMode);
		assertEquals("no EXP", 0, b.stats[0][ArchiveScreen.expIndex]);
		assertEquals("no gold", gold, game.getSkillLevel(game.getGoldItemId()));
		// Whether a flight failed is random, so this is only printed and not asserted.
		System.out.println("flee failed at least once: " + failed);
	}
}
