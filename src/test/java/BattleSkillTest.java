import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A skill whose MP cost is above the member's MP is refused with "武技值不够" and nothing is spent. */
public class BattleSkillTest {
	@Test
	public void skillWithoutEnoughMpIsRefused() throws Exception {
		final ArchiveScreen game = BattleTest.newGame();
		BattleTest.startBattle(game, true, false);
		SlotTable b = game.battleState;
		int[] skills = game.getKnownSkillIds(b.unitIds[0]);
		int row = -1;
		int cost = 0;
		for (int i = 0; i < skills.length && row < 0; i++) {
			// runEffect must run first; findEffect only has the costs after it.
			game.battleRound.runEffect(skills[i]);
			cost = game.parseStatusValue(game.findEffect(skills[i]).costs[ArchiveScreen.mpIndex], ArchiveScreen.mpIndex, 0);
			// A cost is a negative change: -12 spends 12 MP. The first skill that spends MP is the
			// one chosen.
			if (cost < 0) {
				row = i;
			}
		}
		assertTrue("the hero knows a skill that costs 武技", row >= 0);
		// MP one short of the cost. Example: cost -12 gives MP 11.
		b.stats[0][ArchiveScreen.mpIndex] = -cost - 1;
		Emu.press(-3); // LEFT: 攻击 -> 技能
		assertEquals(7, game.actionPhase);
		Emu.press(BattleTest.FIRE);
		assertTrue("the skill list opens", BattleTest.waitState(game, 3, 2000));
		for (int i = 0; i < row; i++) {
			Emu.press(-2);
		}
		assertEquals(row, game.pageIndex);
		Emu.press(BattleTest.FIRE);
		// the refusal sets nextState 2 before it shows the notice, in the same update
		assertTrue("back to the command cross, 武技值不够", Emu.waitFor(new Emu.Cond() {
			public boolean ok() { return game.nextState == 2 && BattleTest.noticeShown(game, "武技值不够"); }
		}, 2000));
		assertEquals("no MP spent", -cost - 1, b.stats[0][ArchiveScreen.mpIndex]);
		// Enemy HP still at max shows that no attack was made.
		assertEquals("nobody was hurt", b.maxStats[b.playerSlots][ArchiveScreen.hpIndex], b.stats[b.playerSlots][ArchiveScreen.hpIndex]);
	}
}
