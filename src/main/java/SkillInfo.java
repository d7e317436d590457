/**
 * The battle view of one skill, built by ArchiveScreen.findEffect(id) from the loaded record game.effects[id]
 * (SkillData). The details (costs, effect values, statuses) come from the DetailBlock that SkillData.loadSkills
 * reads, so BattleRound.runEffect(id) must run before findEffect(id) when they are needed.
 *
 * The /Skill record in file order: s16 id; s16 detail offset; name; s16 icon, s16 learnLevel, s16 (rank, unused);
 * s8 areaMode, s8 targetSide, s8 damageKind; (s16 anim, s8 order) x 3 = screen, caster, target; s8 killChance;
 * bool hitsDead, usableNow, autoTarget, multiHit; s8 hitCount; bool upgradable, s32 upgradeUses, s32 nextId;
 * bool usesScreenEffect, s32 screenEffectId. The field-menu flag (SkillData.visible) is not used in battle.
 */
public class SkillInfo {

	short id = -1;
	String name = "";
	short iconId = -1;
	short learnLevel;
	byte areaMode;        // 1 = all units of the side
	byte targetSide;      // 0 = own side, 2 = any; otherwise enemy side (hit roll)
	byte damageKind;      // 0 = physical, 1 = magic defence
	short screenAnim = -1;
	byte screenOrder;
	short casterAnim = -1;
	byte casterOrder;
	short targetAnim = -1;
	byte targetOrder;
	byte killChance;
	boolean hitsDead;     // may target and revive dead units
	boolean autoTarget;
	boolean multiHit;
	byte hitCount;
	boolean upgradable;
	short upgradeUses;
	short nextId = -1;
	boolean usesScreenEffect;
	int screenEffectId;   // colour of the full-screen flash (GameRenderer fills with it)
	String[] costs;       // per stat index: cost expression (parseStatusValue)
	String[] effectValues; // per stat index: effect expression
	boolean[] effectOnTarget; // per stat index: the effect value is computed from the target, not the caster
	byte[] statusIds;     // statuses the skill applies (DetailBlock pairs)
	/**
	 * Parallel to statusIds: statusValues[i] belongs to statusIds[i].
	 */
	byte[] statusValues;

	/**
	 * An empty view: id, icon, animations and nextId are -1, the name is "" and the arrays are
	 * null.
	 */
	public SkillInfo() {
	}

	/**
	 * Each value goes to the field for its place in the /Skill record. The SkillData field names
	 * do not describe what they hold here.
	 */
	public SkillInfo(SkillData data) {
		id = data.skillId;
		name = data.name;
		iconId = data.iconId;
		learnLevel = data.level;
		areaMode = data.typeCode;
		targetSide = data.targetType;
		damageKind = data.element;
		screenAnim = data.effectId;
		screenOrder = data.cooldown;
		casterAnim = data.animId;
		casterOrder = data.reach;
		targetAnim = data.costId;
		targetOrder = data.flags;
		killChance = data.priority;
		hitsDead = data.enabled;
		autoTarget = data.active;
		multiHit = data.learned;
		hitCount = data.tier;
		upgradable = data.upgraded;
		upgradeUses = data.damage;
		nextId = data.soundId;
		usesScreenEffect = data.hidden;
		screenEffectId = data.price;
		// The arrays are assigned, not copied, so a change to them through this view changes the
		// loaded SkillData too.
		costs = data.titleLabels;
		effectValues = data.frameLabels;
		effectOnTarget = data.frameFlags;
		statusIds = data.itemIndices;
		statusValues = data.itemSlots;
	}
}
