import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Enemies act by their AI rules: the bandit's 30 % 罗汉拳 rule fires (its 武技 is spent), not only the plain attack. */
public class BattleEnemySkillTest {
	@Test
	public void theBanditUsesItsSkill() throws Exception {
		final ArchiveScreen game = BattleTest.newGame();
		BattleTest.startBattle(game, true, false);
		final SlotTable b = game.battleState;
		final int enemy = b.playerSlots;
		final int mp = b.stats[enemy][ArchiveScreen.mpIndex];
		// The loop stops as soon as MP drops. If the 30 % rule is rolled once a turn, missing it
		// 25 times has a chance of 0.7^25, about 0.00013.
		for (int turn = 0; turn < 25 && b.stats[enemy][ArchiveScreen.mpIndex] == mp; turn++) {
			// HP is refilled each turn so the hero lives long enough for the rule to fire.
			b.stats[0][ArchiveScreen.hpIndex] = b.maxStats[0][ArchiveScreen.hpIndex];
			game.actionPhase = 9; // 防御: the hero only waits
			Emu.press(BattleTest.FIRE);
			// First wait for the turn to leave the command cross, then for it to come back.
			Emu.waitFor(new Emu.Cond() { public boolean ok() { return game.nextState != 2; } }, 2000);
			Emu.waitFor(new Emu.Cond() { public boolean ok() { return game.nextState == 2; } }, 8000);
		}
		assertTrue("the bandit spent 武技 on 罗汉拳", b.stats[enemy][ArchiveScreen.mpIndex] < mp);
	}
}
