import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J11/J14 (issues 5, 3, 13): the elder's task (event 2 starts task 0, 愿意 -> event 3 lists it), the chief's threat and scripted battle on map 2
 * (event 8 -> 12, op 9 flag 1: no fleeing), the won battle's token -> event 9: +200 金钱 and task 0 ends.
 */
public class FieldScriptedBattleTest {
	/**
	 * Pressed as the key code of the character '5'.
	 */
	static final int KEY5 = '5';

	/** Stands the hero below the character npcId and walks it up into it (FieldTalkTest), then presses 5. */
	static void talkTo(final ArchiveScreen game, int npcId) throws Exception {
		FieldWalkTest.walkUpTo(game, npcId);
		Emu.press(KEY5);
		assertTrue("dialog", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return game.messageBox.active;
			}
		}, 3000));
	}

	/** The dialog box is closed and the field is back in its walking step. */
	static Emu.Cond dialogClosed(final ArchiveScreen game) {
		return new Emu.Cond() {
			public boolean ok() {
				return !game.messageBox.active && game.newlineCodeB == 401;
			}
		};
	}

	/** Presses fire until the dialog box closes or the condition holds. */
	static void fireUntil(final ArchiveScreen game, Emu.Cond c) throws Exception {
		// At most 12 presses of about 250 ms each, stopping as soon as the condition holds.
		for (int i = 0; i < 12 && !c.ok(); i++)
			Emu.press(FieldWalkTest.FIRE);
		assertTrue(Emu.waitFor(c, 10000));
	}

	static int eventIndex(ArchiveScreen game, int id) {
		return game.eventIndexes[id];
	}

	@Test
	public void theElderGivesTheTaskTheChiefFightsAndTheTaskEnds() throws Exception {
		final ArchiveScreen game = FieldWalkTest.startField();
		final SlotTable b = game.battleState;
		final int task = 0;
		// layer -1 is not started, 1 is listed and 2 is finished.
		assertEquals("no task yet", -1, game.eventLinks[task].layer);
		// the elder: two pages, then 愿意 (the first option) -> event 3 starts task 0
		talkTo(game, 1);
		fireUntil(game, dialogClosed(game));
		// extraData[3] at 2 shows event 3 ran after 愿意 was chosen.
		assertEquals("accepted", 2, game.extraData[3]);
		assertEquals("task 0 listed", 1, game.eventLinks[task].layer);
		// the elder does not offer it again
		Emu.press(KEY5);
		Thread.sleep(500);
		assertFalse("no second offer", game.messageBox.active);
		// through the south door to map 2 (FieldMapChangeTest)
		GameData door = game.eventList[eventIndex(game, 6)];
		int hero = FieldWalkTest.leader(game);
		int[] box = game.eventStates.computeBase(game, hero);
		game.eventStates.atkValues[hero] = (short) (game.eventStates.atkValues[hero] + door.areaX - ((box[0] + box[2]) >> 1));
		game.eventStates.defValues[hero] = (short) (game.eventStates.defValues[hero] + door.areaY - (box[3] - 2));
		game.eventStates.statsCache[hero] = null;
		game.eventStates.baseCache[hero] = null;
		assertTrue("map 2", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				// idleTicks > 3 lets a few idle ticks pass on map 2 before talking.
				return game.cameraY == 2 && game.newlineCodeB == 401 && game.idleTicks > 3;
			}
		}, 10000));
		// the chief: his threat, then 动手 -> the scripted battle
		talkTo(game, 4);
		// Talking alone does not start the battle; the fire presses through the dialog do.
		assertEquals("still on the map while he speaks", 300, game.screenMode);
		fireUntil(game, new Emu.Cond() {
			public boolean ok() {
				return game.screenMode == 500 && game.nextState == 2;
			}
		});
		assertFalse("a scripted battle cannot be fled", b.canFlee);
		BattleFleeTest.chooseFlee(game);
		assertTrue(BattleTest.noticeShown(game, "无法逃跑"));
		assertEquals(500, game.screenMode);
		// win by attacking: the enemies (the chief lvl 3 and a bandit) are left 1 HP each so the hero's blows end it
		int gold = game.getSkillLevel(game.getGoldItemId());
		// Every occupied enemy slot (unitIds >= 0) gets 1 HP; empty slots are skipped.
		for (int i = b.playerSlots; i < b.unitIds.length; i++)
			if (b.unitIds[i] >= 0)
				b.stats[i][ArchiveScreen.hpIndex] = 1;
		for (int turn = 0; turn < 20 && game.screenMode == 500 && game.nextState != 8; turn++) {
			if (game.nextState == 2) {
				// Back on 攻击 each turn before the two fire presses.
				game.actionPhase = 8;
				Emu.press(FieldWalkTest.FIRE); // 攻击
				BattleTest.waitState(game, 5, 2000);
				Emu.press(FieldWalkTest.FIRE); // the first living enemy
			}
			Emu.waitFor(new Emu.Cond() {
				public boolean ok() {
					return game.nextState == 2 || game.nextState == 8;
				}
			}, 8000);
		}
		assertEquals("won: result pages", 8, game.nextState);
		for (int i = 0; i < 10 && game.screenMode == 500; i++)
			Emu.press(FieldWalkTest.FIRE);
		// back on map 2: event 9 (after the battle, the chief's token in the bag) pays 200 and ends the task
		assertTrue("event 9 ran", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return game.screenMode == 300 && game.extraData[9] == 2 && game.eventLinks[task].layer == 2; // completeEvent: in this order
			}
		}, 10000));
		final int reward = game.rewardGold; // read once the battle is over: endBattleWith sets nextState 8 before the drops
		// The gold from before the battle, plus the battle's reward, plus event 9's 200.
		assertEquals("the battle's gold + 200", gold + reward + 200, game.getSkillLevel(game.getGoldItemId()));
		assertEquals("the token was taken back", 0, game.getSkillLevel(game.findItemId("山贼令牌")));
		assertEquals("task 0 finished", 2, game.eventLinks[task].layer);
		fireUntil(game, dialogClosed(game));
		// the chief's event does not run again
		talkToQuietly(game);
		assertFalse(game.messageBox.active);
		assertEquals(300, game.screenMode);
	}

	static void talkToQuietly(ArchiveScreen game) throws Exception {
		Emu.press(KEY5);
		Thread.sleep(500);
	}
}
