/**
 * One enemy AI rule of the /AI file (GameLoader.loadAi). Rules are referenced by their position
 * in game.actionRules (EntityTable byteData lists per NPC); BattleRound.checkRule / applyItemEffects evaluate them.
 */
public class ActionRule {

	byte ruleId;

	// conditions on the acting unit itself (percent of max HP / MP, status list as in BattleRound.checkConditions)
	boolean checkSelf;
	boolean checkSelfHp;
	byte selfHpMin;
	byte selfHpMax;
	boolean checkSelfMp;
	byte selfMpMin;
	byte selfMpMax;
	boolean checkSelfStates;
	byte[] selfStates;

	// conditions on a target: targetType is a party slot, 3 = search the whole party
	boolean checkTarget;
	byte targetType;
	boolean checkTargetHp;
	byte targetHpMin;
	byte targetHpMax;
	boolean checkTargetMp;
	byte targetMpMin;
	byte targetMpMax;
	boolean checkTargetStates;
	byte[] targetStates;

	// only between these rounds
	boolean checkRound;
	byte roundMin;
	byte roundMax;

	// target when no target condition chose one: -1 = self, -2 = a random party unit, otherwise that slot
	byte targetMode;
	byte chance;          // percent
	byte actionMode;      // BattleRound.actionType: 1 = attack, 2 = skill
	boolean targetAll;
	short skillId = -1;   // for actionMode 2

	public ActionRule() {
	}
}
