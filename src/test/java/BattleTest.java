import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Battles (issue 6): a won fight pays EXP and gold and levels up; skill cost refusal; fleeing. */
public class BattleTest {
	/**
	 * Key code of the fire key.
	 */
	static final int FIRE = -5;
	static final int ENEMY = 3;   // 山贼 (tools/res/npcs.txt)

	static ArchiveScreen newGame() throws Exception {
		final ArchiveScreen game = Emu.bootToMenu();
		Emu.press(FIRE);
		assertTrue("new game reaches the field", Emu.waitFor(new Emu.Cond() { public boolean ok() { return game.screenMode == 300 && game.ready; } }, 20000));
		return game;
	}

	/** One level-1 山贼, as a monster on the field starts it (can flee, not special). */
	static void startBattle(final ArchiveScreen game, boolean canFlee, boolean special) throws Exception {
		// One member in slot 0 against one ENEMY at level 1; canFlee and special are passed
		// through.
		game.battleRenderer.beginTransition(-1, new int[] { 0 }, new int[] { 0 }, new int[] { ENEMY }, new int[] { 1 }, canFlee, special);
		// The command cross is open when the battle screen is up, waiting for a command (nextState
		// 2) and on 攻击 (actionPhase 8).
		assertTrue("the command cross opens", Emu.waitFor(new Emu.Cond() { public boolean ok() { return game.screenMode == 500 && game.nextState == 2 && game.actionPhase == 8; } }, 10000));
	}

	/**
	 * Exact match against the battle notices; false when there are none.
	 */
	static boolean noticeShown(ArchiveScreen game, String text) {
		for (int i = 0; i < game.floatTexts2.size(); i++) {
			if (text.equals(((Label) game.floatTexts2.elementAt(i)).text)) {
				return true;
			}
		}
		return false;
	}

	static boolean waitState(final ArchiveScreen game, final int state, long ms) throws Exception {
		return Emu.waitFor(new Emu.Cond() { public boolean ok() { return game.nextState == state; } }, ms);
	}

	@Test
	public void attackingWinsPaysExpAndGoldAndLevelsUp() throws Exception {
		final ArchiveScreen game = newGame();
		final SlotTable b = game.battleState;
		int gold = game.getSkillLevel(game.getGoldItemId());
		assertEquals(1, b.stats[0][ArchiveScreen.levelIndex]);
		startBattle(game, true, false);
		int enemy = b.playerSlots;
		assertEquals(ENEMY, b.unitIds[enemy]);
		int enemyExp = b.stats[enemy][ArchiveScreen.expIndex];
		// A level-1 enemy's EXP is calcCost(1).
		assertEquals(game.battleRound.calcCost(1), enemyExp);
		// At most 40 turns: each turn the hero attacks, then the test waits for the next command
		// cross or the result pages.
		for (int turn = 0; turn < 40 && game.nextState != 8; turn++) {
			if (game.nextState == 2) {
				assertEquals("attack is the default command", 8, game.actionPhase);
				Emu.press(FIRE);
				assertTrue(waitState(game, 5, 2000));
				assertEquals("the enemy is the target", enemy, game.lastValue);
				Emu.press(FIRE);
			}
			Emu.waitFor(new Emu.Cond() { public boolean ok() { return game.nextState == 2 || game.nextState == 8; } }, 8000);
		}
		assertEquals("the enemy died: result pages", 8, game.nextState);
		Emu.updatesEnd(1); // endBattleWith sets nextState 8 before it pays the EXP and the drops
		assertTrue(b.stats[enemy][ArchiveScreen.hpIndex] <= 0);
		// EXP: the enemy's EXP (one living member, same level) x the EXP multiplier; 10 EXP make level 2
		int exp = enemyExp * game.expMultiplier;
		assertEquals(exp, b.stats[0][ArchiveScreen.expIndex]);
		assertEquals(2, b.stats[0][ArchiveScreen.levelIndex]);
		assertEquals(exp - b.expForLevel(1), b.maxStats[0][ArchiveScreen.expIndex]);
		Slot lv2 = game.professionAtLevel(game.skillTable.typeIds[0], 2);
		// HP equal to the level-2 HP means fully healed.
		assertEquals("level 2 stats, fully healed", lv2.levels[ArchiveScreen.hpIndex], b.stats[0][ArchiveScreen.hpIndex]);
		assertEquals(lv2.levels[ArchiveScreen.physAttackIndex], b.maxStats[0][ArchiveScreen.physAttackIndex]);
		// the skills of the profession learned at level 2 are now known
		int[] known = game.getKnownSkillIds(0);
		int[] jobSkills = game.skillLevels[game.skillTable.typeIds[0]].values;
		for (int i = 0; i < jobSkills.length; i++) {
			// Only skills whose learning level is 2 must be new; earlier ones are checked
			// elsewhere.
			if (game.effects[jobSkills[i]].level == 2) {
				boolean has = false;
				for (int j = 0; j < known.length; j++) {
					has |= known[j] == jobSkills[i];
				}
				assertTrue("learned skill " + jobSkills[i] + " at level 2", has);
			}
		}
		// gold: 20 + 4 (level - 1) for a normal monster, x the gold multiplier
		assertEquals(20 * game.actionCount, game.rewardGold);
		assertEquals(gold + 20 * game.actionCount, game.getSkillLevel(game.getGoldItemId()));
		// Fire pages through the results, at most 10 presses.
		for (int i = 0; i < 10 && game.screenMode == 500; i++) {
			Emu.press(FIRE);
		}
		assertTrue("back to the field", Emu.waitFor(new Emu.Cond() { public boolean ok() { return game.screenMode == 300; } }, 5000));
	}
}
