import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J16/J23: after a defeat the revive-all offer (screenMode 900); the billing stand-in answers unpaid, so the game ends. */
public class SmsReviveTest {
	@Test
	public void refusedReviveEndsTheGame() throws Exception {
		final ArchiveScreen game = BattleTest.newGame();
		final SlotTable b = game.battleState;
		BattleTest.startBattle(game, true, false);
		// Enemies follow the player slots, so the first enemy sits at index playerSlots.
		int enemy = b.playerSlots;
		b.stats[0][ArchiveScreen.hpIndex] = 1; // one hit from the enemy ends the party
		b.stats[enemy][ArchiveScreen.physAttackIndex] = 9999;
		b.stats[enemy][ArchiveScreen.hpIndex] = 9999;
		b.maxStats[enemy][ArchiveScreen.hpIndex] = 9999; // a hit keeps HP within the maximum: the enemy can't die first
		// attack (the command, then the target) until the enemy's blow ends the party; a press that lands
		// while a frame is being updated can be lost, so each step presses again until the state moves on
		for (int step = 0; step < 40 && game.screenMode == 500; step++) {
			final int state = game.nextState;
			// Only states 2 and 5 take a press, and every other state is waited out.
			if (state == 2 || state == 5) {
				Emu.press(BattleTest.FIRE);
			}
			// Also stops on mode 900, so the wait ends as soon as the party falls instead of
			// running to the timeout.
			Emu.waitFor(new Emu.Cond() { public boolean ok() { return game.nextState != state || game.screenMode == 900; } }, 3000);
		}
		// BattleRound sets screenMode 900 before confirmFlagA in the same update: wait for the whole offer
		assertTrue("revive offer", Emu.waitFor(new Emu.Cond() {
			public boolean ok() { return game.screenMode == 900 && game.confirmFlagA && game.actionType == 0 && game.cameraX2 == 0; }
		}, 3000));
		Emu.press(ArchiveScreen.LEFT_SOFT_KEY);
		// The left soft key moves from the question page to the tariff page.
		assertEquals("tariff page", 1, game.cameraX2);
		Emu.press(ArchiveScreen.LEFT_SOFT_KEY); // send: unpaid
		// finishBilling sets screenMode 500 before endBattleWith(false) sets nextState 8: wait for both
		assertTrue("back to the lost battle, the defeat pages", Emu.waitFor(new Emu.Cond() {
			public boolean ok() { return game.screenMode == 500 && game.nextState == 8; }
		}, 3000));
		// HP at or below 0 means the refused payment revived nobody.
		assertTrue("nobody revived", b.stats[0][ArchiveScreen.hpIndex] <= 0);
		assertTrue("the game ends: title", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				// Every poll presses through the defeat pages until the title (mode 100) shows.
				if (game.screenMode == 500) {
					game.canvas.keyPressed(ArchiveScreen.LEFT_SOFT_KEY);
					game.canvas.keyReleased(ArchiveScreen.LEFT_SOFT_KEY);
				}
				return game.screenMode == 100;
			}
		}, 15000));
	}
}
