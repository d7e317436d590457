import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J10 (issue 5): a poisoned party member loses HP every >60 px walked (processPoisonDamage), never below 1 HP. */
public class FieldPoisonTest {
	/**
	 * Field floating texts; battle notices are in floatTexts2.
	 */
	static boolean floatShown(ArchiveScreen game, String text) {
		for (int i = 0; i < game.floatTexts.size(); i++)
			if (text.equals(((ArchiveScreen.FloatText) game.floatTexts.elementAt(i)).label))
				return true;
		return false;
	}

	@Test
	public void walkingPoisonedCostsHpDownToOne() throws Exception {
		final ArchiveScreen game = FieldWalkTest.startField();
		final SlotTable b = game.battleState;
		b.statusValues[0][5] = -100; // light poison: 20 HP a step of more than 60 px
		b.stats[0][ArchiveScreen.hpIndex] = 30;
		int hero = FieldWalkTest.leader(game);
		int x0 = game.eventStates.atkValues[hero];
		game.hitCounters[0] = 0; // the px walked since the last poison step
		FieldWalkTest.hold(-3, 900); // left, along the row of the hero's start
		int dx = x0 - game.eventStates.atkValues[hero];
		// 900 ms of walking covers 61 to 120 px, which is exactly one poison step: 30 - 20 = 10.
		assertTrue("walked more than 60 px, up to 120: " + dx, dx > 60 && dx <= 120);
		assertEquals("one poison step", 10, b.stats[0][ArchiveScreen.hpIndex]);
		assertTrue(floatShown(game, "中毒 -20"));
		FieldWalkTest.hold(FieldWalkTest.RIGHT, 3000);
		// A further step would give 10 - 20 = -10, but the poison stops at 1 HP.
		assertEquals("poison stops at 1 HP", 1, b.stats[0][ArchiveScreen.hpIndex]);
	}
}
