import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ArchiveScreen {
	// ---- holders ----
	GameCanvas canvas;
	GameThread gameThread;
	BattleRenderer assets;
	BattleRound canvasHandler;
	GameRenderer infoBar;
	GameController controller;
	ScreenFader fader;
	SceneTicker camera;
	MonsterController monsterController;
	MapRenderer input;
	MenuPainter hudPanel;
	ScreenPainter cellDrawer;
	SettingsPainter settingsPainter;
	ProgressPainter progressPainter;
	PurchaseScreen messageBox;
	SoundController soundController;
	UnitTable eventStates;
	SlotTable battleState;
	MapData battleData;
	ItemLoader battleData2;
	EntityTable skillTable;
	ActorTable actors;
	ImageBank imageBank;
	SkillData[] effects;
	SpriteFrame[] eventLinks;
	Slot[] skillLevels;
	GameData[] eventList;
	ActionRule[] actionRules;
	Sprite[] monsters;
	Sprite[] visibleSprites;
	MongenRecord[] mongenEntries;
	Vector floatTexts = new Vector();
	Vector floatTexts2 = new Vector();
	Vector unitList = new Vector();
	Vector fightNpcs = new Vector();
	Vector messages = new Vector();
	Hashtable pendingQueue = new Hashtable();
	Font font;
	Graphics graphics;
	Random random = new Random();

	// ==== members ====

	public ArchiveScreen(GameCanvas canvas) {
		this.canvas = canvas;
	}
	// ================= HA: battle (BattleRound) =================
	// stat column indices: HD declares physAttackIndex..actionCountIndex, HE debugFlag/idxSecond/levelIndex/expIndex
	static int hitIndex;
	// battle flow
	int battleType;              // device id under BattleRound's name (GameLoader forces the platform to 0)
	int phaseTimer;              // scroll of the "按7建重复上一次行动" hint
	int turnStepValue;
	int hitCount;
	int stepCount;               // level-ups counted in the result screen
	boolean eventFlag;
	boolean keepState;           // victory flag passed to endBattle
	boolean skipTarget;          // the action hits the whole side
	boolean isTeleporting;       // "sure hit" flag of the current action
	boolean isWide;
	boolean loadFailed;
	int filledBars;
	int targetIndex = -1;
	int pendingIds = -1;         // extra anim id loaded with the battle images
	int defaultSlot;             // skill id of the plain attack animation set
	int selectedId;              // skill id chosen in the battle skill list
	long lastTime;
	String critText = "格挡";    // shown before the damage of a blocked hit
	String missText = "暴击";    // shown before the damage of a critical hit
	// battle lists: itemIds2, pageIndex, animTimer, itemCount, cursor, lastItemIndex, maxVisible, slideX are HD's; itemScroll = first row of the item list
	int itemScroll;

	/** The battle view of skill id (see SkillInfo); an empty SkillInfo for an unknown id. */
	public final SkillInfo findEffect(int id) {
		if (this.effects == null || id < 0 || id >= this.effects.length || this.effects[id] == null) {
			return new SkillInfo();
		}
		return new SkillInfo(this.effects[id]);
	}

	public final int[] copyInts(int[] src, int[] dst) {
		for (int i = 0, n = Math.min(src.length, dst.length); i < n; i++) {
			dst[i] = src[i];
		}
		return dst;
	}

	public final void copyBooleans(boolean[] src, boolean[] dst) {
		for (int i = 0, n = Math.min(src.length, dst.length); i < n; i++) {
			dst[i] = src[i];
		}
	}

	// Status codes of a skill's status list; the same numbering as the AI conditions (BattleRound.checkStatus).
	static final int STATUS_SEALED = 4;
	static final int STATUS_INSTANT_KILL = 14;

	/** Marks target for an instant kill (必杀) when the skill's status list carries it. */
	public final void markInstantKill(byte[] statusIds, int target) {
		if (statusIds == null) {
			return;
		}
		for (int i = 0; i < statusIds.length; i++) {
			if (statusIds[i] == STATUS_INSTANT_KILL) {
				this.battleState.instantKill[target] = true;
			}
		}
	}

	/**
	 * Applies a skill's statuses (id, value) to target, each only if that status is not active yet.
	 * Ids 0..10 are the status columns (statusTurns/statusValues; 5 = poison/regeneration), STATUS_SEALED seals.
	 */
	public final void applyIfAbsentList(byte[] statusIds, byte[] values, int target) {
		if (statusIds == null) {
			return;
		}
		SlotTable b = this.battleState;
		for (int i = 0; i < statusIds.length; i++) {
			int id = statusIds[i];
			if (id == STATUS_SEALED) {
				b.sealed[target] = true;
			} else if (id >= 0 && id < b.statusValues[target].length && b.statusValues[target][id] == 0) {
				b.statusValues[target][id] = values[i];
				// TODO(battle-status): the duration is not in the DetailBlock pair; 3 rounds assumed
				b.statusTurns[target][id] = 3;
				if (id == 0 && b.baseMaxHp != null && target < b.baseMaxHp.length) {
					b.baseMaxHp[target] = b.maxStats[target][debugFlag];
				}
			}
		}
	}

	/** Adds delta to a stat of battle slot unit, kept between 0 and the maximum of that stat. */
	public final void addNpcValue(int unit, int stat, int delta, boolean allowOverMax) {
		int v = this.battleState.stats[unit][stat] + delta;
		if (!allowOverMax && this.battleState.maxStats[unit][stat] > 0) {
			v = Math.min(v, this.battleState.maxStats[unit][stat]);
		}
		this.battleState.stats[unit][stat] = Math.max(0, v);
	}

	/**
	 * Value of a skill cost/effect expression for stat of battle slot unit: "" = 0, "n" = n, "n%" = n percent of
	 * the unit's maximum of that stat.
	 */
	public final int parseStatusValue(String expr, int stat, int unit) {
		if (expr == null) {
			return 0;
		}
		expr = expr.trim();
		if (expr.length() == 0) {
			return 0;
		}
		try {
			if (expr.endsWith("%")) {
				int p = Integer.parseInt(expr.substring(0, expr.length() - 1));
				return p * this.battleState.maxStats[unit][stat] / 100;
			}
			return Integer.parseInt(expr);
		} catch (Exception e) {
			// TODO(skill-expr): the expression syntax of the Skill DetailBlock labels is not known beyond numbers
			return 0;
		}
	}

	/** A notice line in the battle header (removed when the target selection starts). */
	public final void showNotice(String text) {
		Label label = new Label();
		label.text = text;
		label.x = Math.max(0, (this.screenWidth - this.font.stringWidth(text)) >> 1);
		label.y = this.screenHeight - 32 + ((32 - this.lineHeight) >> 1);
		label.offset = 1;
		this.floatTexts2.addElement(label);
	}

	/** A text floating up over battle slot unit ("num" prefix = drawn with the number style). */
	public final void showMessage(int unit, String text) {
		Label label = new Label();
		label.text = text;
		label.x = this.battleState.posX[unit] - (this.font.stringWidth(text) >> 1);
		label.y = this.battleState.posY[unit] - 40;
		label.offset = 0;
		this.floatTexts2.addElement(label);
	}

	/** Battle skill list input (nextState 3): UP/DOWN move pageIndex, animTimer is its row; back = command menu. */
	public final void handleHorizontalInput() {
		if (this.keysPressed[14]) {
			this.keysPressed[14] = false;
			if (this.pageIndex > 0) {
				this.pageIndex--;
				if (this.animTimer > 0) {
					this.animTimer--;
				}
			}
		} else if (this.keysPressed[15]) {
			this.keysPressed[15] = false;
			if (this.pageIndex < this.itemCount) {
				this.pageIndex++;
				if (this.animTimer < this.maxVisible - 1) {
					this.animTimer++;
				}
			}
		} else if (this.keysPressed[13]) {
			this.keysPressed[13] = false;
			this.nextState = 2;
		}
	}

	/** Battle item list input (nextState 4): UP/DOWN move cursor, itemScroll is the first shown row; back = command menu. */
	public final void handleNavigation() {
		if (this.keysPressed[14]) {
			this.keysPressed[14] = false;
			if (this.cursor > 0) {
				this.cursor--;
			}
		} else if (this.keysPressed[15]) {
			this.keysPressed[15] = false;
			if (this.cursor < this.lastItemIndex) {
				this.cursor++;
			}
		} else if (this.keysPressed[13]) {
			this.keysPressed[13] = false;
			this.nextState = 2;
			return;
		}
		if (this.cursor < this.itemScroll) {
			this.itemScroll = this.cursor;
		} else if (this.cursor >= this.itemScroll + this.maxVisible) {
			this.itemScroll = this.cursor - this.maxVisible + 1;
		}
	}

	// ---- skill / item bookkeeping used by the battle (storage not identified yet) ----

	/** Skill ids known by character npcId. */
	public final int[] getNpcEventIds(int npcId) {
		// TODO(skills): return the learned skill ids of character npcId (per-NPC skill list, saved with the NPC record, flow.md 4.2 item 7/10)
		return new int[0];
	}

	/** Skill ids an enemy of kind npcKind has at level. */
	public final int[] getSkillEffectsById(int npcKind, int level) {
		// TODO(skills): the enemy's skill ids for its level (same source as getSlotBonusList)
		return new int[0];
	}

	/** Raises a party member's skill to its next id (effect.nextId) after enough uses. */
	public final void upgradeSkill(int member, SkillInfo effect, int uses) {
		// TODO(skills): replace effect.id by effect.nextId in the skill list of battleState.unitIds[member]
	}

	/** Whether item itemId may be used by battle slot user on battle slot target. */
	public final boolean canUseItem(int itemId, int user, int target) {
		// TODO(items): item conditions (e.g. revive items only on dead targets); everything allowed for now
		return true;
	}

	/** Item id of the gold pseudo item in the drop lists. */
	public final int getGoldItemId() {
		// TODO(items): the id of the gold entry of Item.Orz (drops with this id add gold instead of an item)
		return -1;
	}

	/** Adds count of item itemId to the bag (quiet = no message). */
	public final void rewardItem(int itemId, int count, boolean quiet) {
		// TODO(items): add to the inventory (itemIds/itemCounts) and show the gain when !quiet
	}

	/** Ids of the items usable in battle (command 5, "use all"). */
	public final int[] getActiveIds() {
		// TODO(items): the item ids the automatic item command applies
		return new int[0];
	}

	/** Clears the battle after the hero's party lost and is revived on the map. */
	public final void resetBattleState() {
		// TODO(battle-end): restore HP/MP of the party after a cancelled (scripted) battle
	}

	String[] statNames;          // stat names from /Att (GameLoader.loadAttributes)

	/** Counts one use of skillId by battle slot member (battleState.skillUses pairs: id, uses). */
	public final void incrementSkillUse(int member, int skillId) {
		int[] uses = this.battleState.skillUses[member];
		if (uses != null) {
			for (int i = 0; i + 1 < uses.length; i += 2) {
				if (uses[i] == skillId) {
					uses[i + 1]++;
					return;
				}
			}
		}
		int n = uses == null ? 0 : uses.length;
		int[] grown = new int[n + 2];
		for (int i = 0; i < n; i++) {
			grown[i] = uses[i];
		}
		grown[n] = skillId;
		grown[n + 1] = 1;
		this.battleState.skillUses[member] = grown;
	}

	/** Learns (mode 1) or forgets (mode 0) skill skillId for character npcId. */
	public final void updateNpcEvent(int npcId, int skillId, int mode) {
		// TODO(skills): add/remove skillId in the skill list of character npcId (see getNpcEventIds)
	}

	/** Clamps every character's level/stats after a change. */
	public final void clampNpcLevels() {
		// TODO(stats): recompute and clamp the characters' stats (levels, equipment bonuses)
	}

	/** Back to the title screen (after a lost battle or "return to title"). */
	public final void loadScene() {
		// TODO(main-menu job): release the stage and go to screenMode 100 with the title music
	}

	/** Shows the description of item itemId in the battle item list. */
	public final void showItemInfo(int itemId) {
		// TODO(items): put the item's description into the info line
	}

	/** Uses every item of ids on the party (battle command 5). */
	public final void applyEffect(int[] ids) {
		// TODO(items): apply the items of ids
	}
	// ---- field / event-script state used by BattleRenderer (HB) ----
	int[] eventIndexes;           // event id -> index into eventList (GameLoader.loadEvents)
	byte[] extraData;             // per-event state: 0 never started, 1 started, 2 completed
	short[] queue;                // event queue (ring buffer)
	int queueCapacity = 8;
	int queueHead;
	int queueSize;
	int opIndex;                  // interpreter cursors: command, byte, short, int and text arguments
	int charPos;
	int shortPos;
	int intPos;
	int strPos;
	boolean pendingChange;
	boolean dialogPending;        // a map change replaced the event array during the running event
	boolean scriptPaused;
	int sessionIndex = -1;
	short[] stepIds;
	short[] stepSpeeds;
	byte[] stepModes;
	int idleTicks;
	long waitMillis;
	long waitUntil;
	int actorIndex = -1;          // unit slot moved by a scripted walk (-1 = the camera)
	int targetX;
	int targetY;
	int targetZ;
	int moveSpeed;
	boolean battleFlag;           // scripted walk moves every axis at once
	byte pathMode;
	int targetId;                 // character id of the protagonist (the one who rides the horse)
	int noSelection;              // index of the protagonist in learnedIds
	int learnedCount;             // party size
	boolean[] teamFlags = new boolean[8];
	short[][][] slotHistory;      // the followers' path history [member-1][historyDepth][5]
	int historyDepth = 8;
	int[] hitCounters = new int[8];
	short[][] effectQueue;        // [unit, loops played, loops wanted] (state 416)
	short[] partyIds = new short[0];
	byte pendingSlot = -1;
	short pendingTarget = -1;
	int guardId = -1;
	boolean allowJump;
	boolean compactMode;
	boolean battleLocked;
	int actionResult;
	ItemRef requiredItem = new ItemRef(); // the tool item checked by BattleRenderer.tryStartBattle (keys 9/11)
	int gameType;                 // the platform (Var file)
	int mapWidth;
	int mapHeight;
	String targetScreen;
	String returnScreen;
	String pendingScreen;
	int actionCode;
	boolean actionFromList;
	int[] activeIds;
	boolean horseSold;
	boolean customLayout;
	int layoutX;
	int layoutY;
	int layoutW;
	int layoutH;
	int layoutIndex;
	boolean boxRight;
	int boxLayer;
	byte boxAlign;
	int boxStyle;
	StringBuffer textBuffer;
	int charWidth = 16;           // text line height of the scrolling text box
	short[] itemIds = new short[0];   // inventory: item ids and counts
	int[] itemCounts = new int[0];

	public final void fillShortArray(short[] array, short value) {
		for (int i = 0; i < array.length; i++)
			array[i] = value;
	}

	public final void fillByteArray(byte[] array, byte value) {
		for (int i = 0; i < array.length; i++)
			array[i] = value;
	}

	public final void fillIntArray(int[] array, int value) {
		for (int i = 0; i < array.length; i++)
			array[i] = value;
	}

	public final void moveCamera(int dx, int dy) {
		this.cameraX += dx;
		this.cameraY2 += dy;
	}

	public final void setCameraX(int x) {
		this.cameraX = x;
	}

	public final void setCameraY(int y) {
		this.cameraY2 = y;
	}

	/** Centres the camera on the leader (onLeader) or on unit slot. */
	public final void setCameraActor(boolean onLeader, int slot) {
		int unit = onLeader ? this.eventStates.getLongValue(0) : slot;
		if (unit < 0)
			return;
		int[] rect = this.eventStates.computeStats(this, unit);
		if (rect != null)
			setCameraPosition(false, (rect[0] + rect[2]) >> 1, (rect[1] + rect[3]) >> 1);
	}

	/** The fade with "返回" (flag 6) was cancelled by the left soft key. */
	public final void closeMenu() {
		this.flags[6] = false;
		this.flags[0] = false;
		this.flags[1] = false;
	}

	/** Before a script changes a character: the protagonist gets off the horse. */
	public final void handleForcedTarget(int characterId) {
		if (this.forceTarget && (characterId == -1 || characterId == this.targetId)) {
			this.forceTarget = false;
			this.state = 6;
			this.slotHistory = null;
			// TODO(field job): also restore the party's stand animations (as the key-0 dismount in BattleRenderer.processActionState)
		}
	}

	/** Index (item id) of the item called name, -1 if none. */
	public final int findItemId(String name) {
		return findSkillIndex(name);
	}

	/** How many of item id the party has. */
	public final int getSkillLevel(int id) {
		int n = 0;
		for (int i = 0; i < this.itemIds.length; i++) {
			if (this.itemIds[i] == id)
				n += this.itemCounts[i];
		}
		return n;
	}

	/** Removes amount of item id (entries falling to 0 are dropped). */
	public final void reduceSkillLevel(int id, int amount) {
		for (int i = 0; i < this.itemIds.length && amount > 0; i++) {
			if (this.itemIds[i] != id)
				continue;
			int take = Math.min(amount, this.itemCounts[i]);
			this.itemCounts[i] -= take;
			amount -= take;
		}
		int keep = 0;
		for (int i = 0; i < this.itemIds.length; i++) {
			if (this.itemCounts[i] > 0)
				keep++;
		}
		if (keep == this.itemIds.length)
			return;
		short[] ids = new short[keep];
		int[] counts = new int[keep];
		keep = 0;
		for (int i = 0; i < this.itemIds.length; i++) {
			if (this.itemCounts[i] > 0) {
				ids[keep] = this.itemIds[i];
				counts[keep++] = this.itemCounts[i];
			}
		}
		this.itemIds = ids;
		this.itemCounts = counts;
	}

	/** Adds amount of item id without a message. */
	public final void rewardQuietly(int id, int amount) {
		if (id < 0 || amount <= 0)
			return;
		for (int i = 0; i < this.itemIds.length; i++) {
			if (this.itemIds[i] == id) {
				this.itemCounts[i] += amount;
				return;
			}
		}
		int n = this.itemIds.length;
		short[] ids = new short[n + 1];
		int[] counts = new int[n + 1];
		System.arraycopy(this.itemIds, 0, ids, 0, n);
		System.arraycopy(this.itemCounts, 0, counts, 0, n);
		ids[n] = (short) id;
		counts[n] = amount;
		this.itemIds = ids;
		this.itemCounts = counts;
	}

	/** Event reward: adds the items and shows "name +amount" rising from map position (x, y). */
	public final void grantReward(int x, int y, int id, int amount, int kind) {
		rewardQuietly(id, amount);
		String name = "";
		if (this.battleData2 != null && this.battleData2.itemNames != null && id >= 0 && id < this.battleData2.itemNames.length
				&& this.battleData2.itemNames[id] != null)
			name = this.battleData2.itemNames[id].toString();
		addFloatText(name + " +" + amount, kind == 2 ? 0xffff00 : 0xffffff, x - this.cameraX, y - this.cameraY2);
	}

	/** Wraps text for the scrolling text box: lines / lineCount. */
	public final void wrapDescription(String text, int width) {
		this.lines = wrapLines(text, width);
		this.lineCount = this.lines.length;
	}

	/** Keeps the map position of a character that is not on the current map. Returns true when it was stored. */
	public final boolean storeActorState(int slot, int mapId, int x, int y, int z, boolean locked) {
		// TODO(field job): remember (mapId, x, y, z) of character slot for when its map is loaded; true = stored
		return false;
	}

	/** A character's animation changed (op 2). */
	public final void updateSlotColor(int animId, int characterId, int unit) {
		// TODO(field job): nothing visible needs it; keep the party slot's sprite id in step with animId
	}

	public final void startAction(int[] itemIds) {
		// TODO(shop job): open the shop / trade list (itemIds = goods, null = the right soft key's default list)
	}

	public final void openDetail(int characterId, int detailId, boolean hasValues, int[] values) {
		// TODO(character job): set the profession/detail of a character (op 18), values = 7 stats when hasValues
	}

	public final void resetCharacter(int characterId) {
		// TODO(character job): reset a character to level 1 (op 19)
	}

	public final void initCharacterStats(int characterId) {
		// TODO(character job): recompute the battle stats of a character (op 19)
	}

	public final void initCharacterSkills(int characterId) {
		// TODO(character job): rebuild the skill list of a character (op 19)
	}

	public final void copyShorts(short[] from, short[] to) {
		System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length));
	}

	/** Changes stat of party slot by delta, kept between 0 and its maximum (popup = show the number). */
	public final void doNpcValue(int slot, int stat, int delta, boolean popup) {
		int[] cur = this.battleState.stats[slot];
		int v = cur[stat] + delta;
		int max = this.battleState.maxStats[slot][stat];
		if (max > 0 && v > max)
			v = max;
		if (v < 0)
			v = 0;
		cur[stat] = v;
	}

	/** Applies skill data to character characterId (op 28, after updateNpcEvent). */
	public final void applyEffect(int characterId, SkillData skill, int level) {
		// TODO(character job): apply the skill's passive effect to the character (as GameController's skill use)
	}

	/** An item reference (BattleRenderer reads requiredItem.id). */
	static final class ItemRef {
		int id = -1; // TODO(field job): which item the original used here is unknown (probably the hoe 神农锄, findSkillIndex)
	}
	// ================= HC: resource loading (GameLoader) =================
	// ---- Var configuration (GameLoader.loadVarConfig, in file order) ----
	int layoutPadding = 20;       // reduced per platform by loadVarConfig
	boolean skipFlag;             // platforms 9/12
	int spawnX;
	int spawnY;
	int spawnZ;
	String introText = "";
	String helpText = "";
	String hintText = "";
	String footerText = "";
	String noticeText = "";
	String labelText = "";
	String prefixText = "";
	String suffixText = "";
	String unitText = "";
	int startMapId;               // map of a new game (Var; cameraY holds the current map id)
	int viewX;
	int viewY;
	int scrollMin;
	int scrollMax;
	int pathY;
	int cellCount;
	int cellOffset;
	int curSlot;                  // Npc id of the hero (the map unit of type 3 whose refId is curSlot is the leader)
	int cfgA;
	int cfgB;
	int cfgC;
	int cfgD;
	int cfgE;
	int cfgH;
	int cfgI;
	int cfgJ;
	int cfgK;
	String tipA = "";
	String tipB = "";
	String tipC = "";
	String tipD = "";
	boolean flagA;
	boolean flagB;
	boolean flagC;
	boolean flagD;
	boolean flagE;
	boolean flagF;
	boolean flagG;
	boolean flagH;                // one more main-menu entry
	boolean flagI;                // one more main-menu entry
	int valueC;
	int valueD;
	int valueG;
	int valueJ;
	int valueK;
	int lastInput = -1;           // special item ids (ItemLoader.currentId/secondId/thirdId/fourthId)
	int lastSelection = -1;
	int hoverIndex = -1;
	int caseValue;
	int hValue;
	int slotTotal = 3;            // battle slots of the party (SlotTable.playerSlots)
	int pressedIndex;
	String defaultName = "";
	int[] primaryIds = new int[0];
	int[] secondaryIds = new int[0];
	int[] defaultIds = new int[0];
	int[] grassTypes = new int[0];
	int[] extraIds = new int[0];
	int[] lastIds = new int[0];
	short[][] bitmapIds = new short[3][];
	boolean soundEnabled;
	boolean musicEnabled;
	int colorGrayDark = 0x808080;
	int colorBorder = 0xFFFFFF;
	int colorCyan = 0x00FFFF;
	int colorDark = 0x202020;
	int colorFrame = 0xC0C0C0;
	int colorBlue = 0x0000FF;
	int colorGreen = 0x00FF00;
	int colorExtra = 0xFFFF00;
	boolean roundCorners;
	String configT = "";
	int currentPage;
	int configH;
	int configJ;

	// ---- map header (GameLoader.loadMap / readMapTitle) ----
	String mapName = "";
	int mapFlag;
	String titleCopy = "";
	int baseLevel;
	String mapKey = "";
	Vector idsMapList = new Vector();
	long loadStartTime;
	boolean ready;
	int stepCounter;
	int loadCount;
	int cursorMode;
	int eventCount;               // number of global (Event-1) events kept at the head of eventList

	// ---- battle constants (GameLoader.loadFight) ----
	int baseA;
	int baseB;
	int baseC;

	// ---- save slots (RMS) ----
	int maxSlot = 2;
	int[] recordSizes = new int[3];
	byte[][] recordData = new byte[3][];
	int[][] partyMembers = new int[3][0];
	boolean[] extraFlags = new boolean[8];

	// ---- battle UI images (GameLoader.loadUiImages) ----
	Image bufImage;
	Image shaImage;
	Image parryImage;
	Image winImage;
	Image falseImage;
	Image fightNumImage;
	Image coinImage;

	public final void fillStringArray(String[] array, String value) {
		for (int i = 0; i < array.length; i++)
			array[i] = value;
	}

	public final void fillBooleanArray(boolean[] array, boolean value) {
		for (int i = 0; i < array.length; i++)
			array[i] = value;
	}

	/** Index of the stat called name in statNames, or fallback when the Att file has no such name. */
	private final int statIndexOf(String[] candidates, int fallback) {
		if (this.statNames == null)
			return fallback;
		for (int c = 0; c < candidates.length; c++) {
			for (int i = 0; i < this.statNames.length; i++) {
				if (this.statNames[i] != null && this.statNames[i].equals(candidates[c]))
					return i;
			}
		}
		return fallback < this.statNames.length ? fallback : 0;
	}

	/** Called by GameLoader.loadAttributes once statNames is read: finds the stat columns by name (positional fallback). */
	public final void initStatIndices() {
		levelIndex = statIndexOf(new String[] { "等级" }, 0);
		expIndex = statIndexOf(new String[] { "经验" }, 1);
		debugFlag = statIndexOf(new String[] { "生命", "体力", "HP" }, 2);
		idxSecond = statIndexOf(new String[] { "内力", "法力", "真气", "MP" }, 3);
		physAttackIndex = statIndexOf(new String[] { "攻击", "外功攻击", "物攻" }, 4);
		magicAttackIndex = statIndexOf(new String[] { "内功攻击", "法攻", "内攻" }, 5);
		physDefenseIndex = statIndexOf(new String[] { "防御", "外功防御", "物防" }, 6);
		magicDefenseIndex = statIndexOf(new String[] { "内功防御", "法防", "内防" }, 7);
		hitIndex = statIndexOf(new String[] { "命中" }, 8);
		dodgeIndex = statIndexOf(new String[] { "闪避" }, 9);
		critIndex = statIndexOf(new String[] { "暴击", "会心" }, 10);
		gradeIndex = statIndexOf(new String[] { "格挡" }, 11);
		actionCountIndex = statIndexOf(new String[] { "行动次数", "攻击次数" }, 12);
	}

	/** Party size (0 right after a new game's start map is loaded). */
	public final int countActiveSteps() {
		return this.learnedCount;
	}

	/** New game: the leader unit (extra[0], found by loadMap from curSlot) becomes party member 0. */
	public final void openPanel(int npcId) {
		joinParty(npcId, null);
	}

	/** Marks "a game is in progress" (the main menu then offers 继续). */
	public final void requestReset() {
		this.resetRequested = true;
	}

	/** Before a saved game is rebuilt: forget the party and the map units so that loadMap starts empty. */
	public final void resetMapState() {
		this.eventStates = null;
		this.learnedCount = 0;
		this.partyIds = new short[0];
		this.slotHistory = null;
	}

	/**
	 * Adds Npc npcId to the party: party id list, a map unit of type 3 in the party area at the end of
	 * eventStates (the leader keeps the unit loadMap found for it) and its animations in loader's batch.
	 */
	public final void joinParty(int npcId, GameLoader loader) {
		for (int i = 0; i < this.partyIds.length; i++) {
			if (this.partyIds[i] == npcId)
				return;
		}
		int member = this.learnedCount;
		short[] grown = new short[this.partyIds.length + 1];
		System.arraycopy(this.partyIds, 0, grown, 0, this.partyIds.length);
		grown[this.partyIds.length] = (short) npcId;
		this.partyIds = grown;
		this.learnedCount++;
		UnitTable units = this.eventStates;
		if (units == null || units.ids == null || units.extra == null || member >= units.extra.length)
			return;
		int unit = units.extra[member];
		if (unit < 0) {
			unit = units.ids.length - units.extra.length + member;
			if (unit < 0 || unit >= units.ids.length)
				return;
			int leader = units.extra[0];
			units.ids[unit] = (short) unit;
			units.types[unit] = 3;
			units.refIds[unit] = (short) npcId;
			if (leader >= 0) {
				units.atkValues[unit] = units.atkValues[leader];
				units.defValues[unit] = units.defValues[leader];
				units.rangeValues[unit] = units.rangeValues[leader];
				units.ranks[unit] = units.ranks[leader];
			}
			units.sizes[unit] = 2;
			units.tags[unit] = 1;
			units.alive[unit] = false;
			units.statsCache[unit] = null;
			units.baseCache[unit] = null;
			units.extra[member] = (short) unit;
		}
		if (loader != null && this.skillTable != null) {
			short[] anims = this.skillTable.snapshot(npcId);
			for (int i = 0; i < anims.length; i++) {
				if (anims[i] != 0)
					loader.addIdShort(anims[i]);
			}
		}
		// TODO(party job): also give the member its battle slot values (SlotTable) when it joins during play
	}

	/** After loadMap placed the units: draw order = every unit slot up to lastSlot; followers start on the leader. */
	public final void arrangeUnits(int lastId, int lastSlot, GameLoader loader) {
		if (this.eventStates == null || this.eventStates.ids == null)
			return;
		int count = Math.min(lastSlot + 1, this.eventStates.ids.length);
		if (this.orderIds == null || this.orderIds.length < count)
			this.orderIds = new short[this.eventStates.ids.length];
		for (int i = 0; i < this.orderIds.length; i++)
			this.orderIds[i] = (short) (i < count ? i : -1);
		int leader = this.eventStates.getLongValue(0);
		if (leader < 0 || this.slotHistory == null)
			return;
		for (int m = 0; m < this.slotHistory.length; m++) {
			for (int h = 0; h < this.slotHistory[m].length; h++) {
				this.slotHistory[m][h][0] = this.eventStates.atkValues[leader];
				this.slotHistory[m][h][1] = this.eventStates.defValues[leader];
				this.slotHistory[m][h][2] = this.eventStates.rangeValues[leader];
				this.slotHistory[m][h][3] = this.eventStates.ranks[leader];
				this.slotHistory[m][h][4] = 0;
			}
		}
	}

	/** Called by loadMap after the party units are placed. */
	public final void applyGroupEffects() {
		// TODO(field job): apply the party's map-wide state (mounted horse animations, follower visibility) to the new map's units
	}

	/** Reads every save slot's whole record into recordData[0..maxSlot] / recordSizes[] (size <= 4 = empty slot). */
	public final void loadRecords() {
		// TODO(save job): open the save RecordStore and read slot i's record into recordData[i], its length into recordSizes[i]
	}
	// ==== in-game menu (screenMode 600): GameController (input) / ScreenPainter (painter) ====
	int[] itemIds2 = new int[0]; // the list shown (items, skills, equipment slots, tasks)
	int cursor; // selected row of itemIds2 (bag, equipment slot, battle item list)
	int lastItemIndex = -1; // itemIds2.length - 1 (bag)
	int pageIndex; // selected skill (skills page, battle skill list)
	int itemCount = -1; // last index of the skill list
	int animTimer; // screen row of the selected skill / equipment candidate
	int maxVisible = 5; // rows of the task, skill and item lists
	int slideX = -165; // slide-in x of the skill list
	static int physAttackIndex = 2; // stat columns (initStatIndices sets them from the Att names)
	static int magicAttackIndex = 3;
	static int physDefenseIndex = 4;
	static int magicDefenseIndex = 5;
	static int critIndex = 6;
	static int dodgeIndex = 7;
	static int gradeIndex = 8;
	static int actionCountIndex = 9;
	int actionSub; // frames since the page was opened
	int menuMaxIndex = 8; // last entry of the 9-entry main list
	int offsetX; // selected entry of the main list
	int headerIndex; // screen row (0..5) of the selected main-list entry
	int executeIndex = -1; // last party index (party size - 1)
	int selectedSkill; // party member shown on the status/equip/skill pages
	int savedSelection; // target member of an item/skill, -1 = whole party
	boolean inSubMode; // choosing the target member
	int[] actionList; // item categories shown as tabs
	int tabCursor; // selected tab
	int tabCount; // actionList.length - 1
	int[] actionIds = new int[] { -1, -1 }; // the two refining slots (item ids, -1 = empty)
	int cursorIndex; // selected refining slot / system row / save slot
	int cmdMax; // last index for cursorIndex
	boolean subOpen; // item action popup is open
	int subIndex; // selected popup row
	int subMax; // last popup row
	int[] subActions = new int[0]; // action code of each popup row (index into labelNames)
	static final String[] labelNames = { "\u4f7f\u7528", "\u88c5\u5907", "\u70bc\u5236", "\u5f3a\u5316", "\u51fa\u552e", "\u4e22\u5f03",
			"\u67e5\u770b", "\u53d8\u6362", "\u56de\u5f52\u539f\u578b" }; // 使用 装备 炼制 强化 出售 丢弃 查看 变换 回归原型
	int tipWidth = 24; // half the popup width
	int hoverX; // popup position (set while painting the selected slot)
	int hoverY;
	int dialogType; // kind of the open message box (0 message, 1 sell, 2 discard, 3 refine, 4 batch, 5 go on, 6 save, 7 buy)
	int textAlign; // 0 centred, 1 left at textX, 2 right at textX
	int textX;
	int dialogX; // current rectangle of the opening message box
	int dialogY;
	int dialogW;
	int dialogH;
	int dialogStep; // opening animation step of the message box
	int screenMargin = 24;
	int tensDigit; // quantity picker
	int unitsDigit = 1;
	int quantity; // maximum of the picker
	int quantityMode; // active digit: 0 tens, 1 units
	boolean smsDisabled; // item info popup (查看) is open
	boolean noticeShown; // choosing an item for an equipment slot
	int[] candidateIds = new int[0]; // items that fit the equipment slot
	int candidateIndex;
	int activeCount; // candidateIds.length - 1
	int visibleLimit = 6; // candidates shown at once
	int[] statValues = new int[0]; // member stats with the candidate equipped
	int infoIndex; // selected task
	int infoCount; // last task index
	int infoScroll; // screen row of the selected task
	int listX = -165; // slide-in x of the task list
	int listOffset; // height of the opening task description box
	int descTimer; // frames until the description (first line scrollPos) scrolls on
	boolean autoBattle; // refining animation running
	int resultTimer; // frames until the refining result is shown
	boolean hasResult; // refining gives an item
	boolean isUpgrade; // refining was a strengthening
	int hoverIndex2 = -1; // item produced by the refining
	int upgradeFrame; // hammer frame
	String descText = "\u8bf7\u9009\u62e9\u4e24\u79cd\u6750\u6599\u8fdb\u884c\u70bc\u5236\u6216\u5f3a\u5316\u3002"; // 请选择两种材料进行炼制或强化。
	int[][] mergeTable; // strengthened items: row = { base item, material, material... }; id = baseCount + row
	short[][] tableRows; // recipes: [0] material A, [1] material B, [2] result
	int currentTab = 1; // recipe lookup also tries the swapped order
	String soundId = "bg.mid"; // field music
	String altSoundId = "title.mid"; // title music
	String currentBgm;
	int platform;
	final ArchiveScreen canvasH = this;
	Image attImage;
	Image barImage;
	Image buttonImage;
	Image frameImage;
	Image roleNameImage;
	Image unEquipImage;
	Image upgradeImage;

	/** Loads the images of the in-game menu and counts the party (actionCode 1). */
	public void loadGameMenuImages() {
		if (this.attImage == null) {
			this.attImage = loadImageOrBlank("/att.png");
			this.barImage = loadImageOrBlank("/bar.png");
			this.buttonImage = loadImageOrBlank("/button.png");
			this.frameImage = loadImageOrBlank("/frame.png");
			this.roleNameImage = loadImageOrBlank("/roleName.png");
			this.unEquipImage = loadImageOrBlank("/unEquip.png");
			this.upgradeImage = loadImageOrBlank("/upgrade.png");
		}
		if (this.menuBgImage == null) {
			this.menuBgImage = loadImageOrBlank("/menuBg.png");
		}
		this.tipWidth = (this.font.stringWidth(labelNames[8]) + 1) >> 1;
		this.executeIndex = -1;
		for (int i = 0; i < this.battleState.playerSlots; i++) {
			if (this.battleState.unitIds[i] >= 0) {
				this.executeIndex = i;
			}
		}
		if (this.selectedSkill > this.executeIndex) {
			this.selectedSkill = this.noSelection;
		}
		this.offsetX = 0;
		this.headerIndex = 0;
		this.subOpen = false;
		this.inSubMode = false;
		this.smsDisabled = false;
		this.noticeShown = false;
		this.exitFlag = false;
		this.pendingAction = 0;
		this.listX = -165;
	}

	/** Skills page: restart the slide-in of the list and the description scroll. */
	public void resetCanvas() {
		this.listOffset = 0;
		this.scrollPos = 0;
		this.descTimer = 0;
	}

	// ---- message box ----

	/** Opens the message box with lines; type = dialogType (what the keys do), align = textAlign. */
	public void setTextLines(String[] text, int type, int align) {
		this.hintLines = text;
		this.dialogType = type;
		this.textAlign = align;
		int w = 0;
		for (int i = 0; i < text.length; i++) {
			w = Math.max(w, this.font.stringWidth(text[i]));
		}
		if (align == 2) {
			this.textX = (this.screenWidth + w) >> 1;
		} else if (align == 1) {
			this.textX = (this.screenWidth - this.font.stringWidth(text[0])) >> 1;
		} else {
			this.textX = this.screenWidth >> 1;
		}
		this.dialogStep = 0;
		this.exitFlag = true;
	}

	/** Grows the message box towards (x, y, w, h) in dialogX..dialogH; true once fully open. */
	public boolean openDialog(int x, int y, int w, int h, boolean animate) {
		if (!animate || this.dialogStep >= 3) {
			this.dialogStep = 3;
		} else {
			this.dialogStep++;
		}
		this.dialogW = w * this.dialogStep / 3;
		this.dialogH = h * this.dialogStep / 3;
		this.dialogX = x + (w - this.dialogW >> 1);
		this.dialogY = y + (h - this.dialogH >> 1);
		return this.dialogStep >= 3;
	}

	/** Quantity picker: 4/6 switch the digit, 2 takes one (or ten) away, 8 adds; the value stays in 1..quantity. */
	public void adjustQuantity() {
		int value = this.tensDigit * 10 + this.unitsDigit;
		if (this.keysPressed[16] || this.keysPressed[17]) {
			if (this.quantity >= 10) {
				this.quantityMode = 1 - this.quantityMode;
			}
		} else if (this.keysPressed[14]) {
			value -= this.quantityMode == 0 ? 10 : 1;
		} else if (this.keysPressed[15]) {
			value += this.quantityMode == 0 ? 10 : 1;
		}
		if (value > this.quantity) {
			value = this.quantity;
		}
		if (value < 1) {
			value = 1;
		}
		this.tensDigit = value / 10;
		this.unitsDigit = value % 10;
	}

	// ---- list input of the menu pages ----

	/** Status page (actionCode 3): 2/8 or 4/6 show the previous / next party member. */
	public void handleVerticalInput() {
		if (this.executeIndex <= 0) {
			return;
		}
		if (this.keysPressed[14] || this.keysPressed[16]) {
			this.selectedSkill--;
			if (this.selectedSkill < this.noSelection) {
				this.selectedSkill = this.executeIndex;
			}
		} else if (this.keysPressed[15] || this.keysPressed[17]) {
			this.selectedSkill++;
			if (this.selectedSkill > this.executeIndex) {
				this.selectedSkill = this.noSelection;
			}
		}
	}

	/** Bag (actionCode 5): 2/8 move in the list; 13 back to the main list or to the refining page. */
	public void handleListInput() {
		if (this.keysPressed[13]) {
			if (this.pendingAction == 11) {
				this.pendingAction = 0;
				this.actionCode = 11;
				if (this.actionIds[this.cursorIndex] == -1) {
					wrapDescription(this.descText, this.viewWidth - 20);
				} else {
					showItemInfo(this.actionIds[this.cursorIndex]);
				}
			} else {
				this.actionSub = 0;
				this.actionCode = 2;
			}
			return;
		}
		if (this.lastItemIndex < 0) {
			return;
		}
		if (this.keysPressed[14]) {
			this.cursor--;
			if (this.cursor < 0) {
				this.cursor = this.lastItemIndex;
			}
		} else if (this.keysPressed[15]) {
			this.cursor++;
			if (this.cursor > this.lastItemIndex) {
				this.cursor = 0;
			}
		} else {
			return;
		}
		if (this.cursor < this.itemScroll) {
			this.itemScroll = this.cursor;
		} else if (this.cursor >= this.itemScroll + this.maxVisible) {
			this.itemScroll = this.cursor - this.maxVisible + 1;
		}
		showItemInfo(this.itemIds2[this.cursor]);
	}

	/** Skills page (actionCode 6): 2/8 move in the skill list; 13 back to the main list. */
	public void handleSkillListInput() {
		if (this.keysPressed[13]) {
			this.actionSub = 0;
			this.actionCode = 2;
			return;
		}
		if (this.itemCount < 0) {
			return;
		}
		if (this.keysPressed[14]) {
			if (this.pageIndex == 0) {
				this.pageIndex = this.itemCount;
				this.animTimer = Math.min(this.maxVisible - 1, this.itemCount);
			} else {
				this.pageIndex--;
				if (this.animTimer > 0) {
					this.animTimer--;
				}
			}
		} else if (this.keysPressed[15]) {
			if (this.pageIndex == this.itemCount) {
				this.pageIndex = 0;
				this.animTimer = 0;
			} else {
				this.pageIndex++;
				if (this.animTimer < this.maxVisible - 1) {
					this.animTimer++;
				}
			}
		} else {
			return;
		}
		showSkillDescription(this.itemIds2[this.pageIndex], this.selectedSkill, this.pageIndex);
	}

	/** Leaves the page code and returns to the main list (11: refining, the materials are already back in the bag). */
	public void handleAction(int code) {
		if (code == 11) {
			fillIntArray(this.actionIds, -1);
			this.hoverIndex2 = -1;
			this.autoBattle = false;
			this.resultTimer = 0;
		}
		this.pendingAction = 0;
		this.actionSub = 0;
		this.actionCode = 2;
	}

	/** Save / load slot pages (actionCode 32 save, 33 load). */
	public void handleArchiveKey() {
		// TODO(save job): 2/8 move cursorIndex over the slots (0..cmdMax); 12/18: on 32 ask setTextLines({"覆盖存档？"}, 6, 0) when the slot is used, else save;
		// on 33 load the slot (restoreFlag, cursorIndex = slot, reset(), camera.runStage()); 13 back: actionSub = 0, actionCode = 2.
		if (this.keysPressed[13]) {
			this.actionSub = 0;
			this.actionCode = 2;
		}
	}

	/** Message box type 6: confirm the save. */
	public void handleSaveConfirm() {
		// TODO(save job): on 12/18 write the save record (flow.md 4.2) to slot cursorIndex, loadSlots(), then show "保存成功"; on 13 just close.
		if (this.keysPressed[13]) {
			this.exitFlag = false;
		}
	}

	/** Target choice: the selected member, or -1 = the whole party. */
	public void resetSelection(boolean all) {
		if (this.selectedSkill < this.noSelection || this.selectedSkill > this.executeIndex) {
			this.selectedSkill = this.noSelection;
		}
		this.savedSelection = all ? -1 : this.selectedSkill;
	}

	/** Active tasks (state 1 = taken and not done) of the Task table. */
	public int[] getMarkedIndices() {
		int n = 0;
		for (int i = 0; i < this.eventLinks.length; i++) {
			if (this.eventLinks[i] != null && this.eventLinks[i].layer == 1) {
				n++;
			}
		}
		int[] ids = new int[n];
		n = 0;
		for (int i = 0; i < this.eventLinks.length; i++) {
			if (this.eventLinks[i] != null && this.eventLinks[i].layer == 1) {
				ids[n++] = i;
			}
		}
		return ids;
	}

	/** Name and MP cost of skill skillId (used by member) as the description lines (battle skill list, skills page). */
	public void showSkillDescription(int skillId, int member, int row) {
		SkillInfo s = findEffect(skillId);
		String text = s == null ? "" : s.name;
		if (s != null && s.costs != null && idxSecond < s.costs.length && s.costs[idxSecond] != null) {
			text = text + " \u6b66\u6280\u503c" + Math.abs(parseStatusValue(s.costs[idxSecond], idxSecond, member));
		}
		wrapDescription(text, this.viewWidth - 20);
	}

	/** Skill ids of party member id (the skills page list). */
	public int[] getActiveIds(int memberId) {
		return getNpcEventIds(memberId);
	}

	// ---- inventory ----

	public int baseItemCount() {
		return this.battleData2.itemNames.length;
	}

	/** Base item (row in the item tables) of an item id; strengthened ids map to their base item. */
	public int resolveSkillId(int itemId) {
		if (itemId < 0) {
			return -1;
		}
		int base = baseItemCount();
		if (itemId >= base && this.mergeTable != null && itemId - base < this.mergeTable.length) {
			return this.mergeTable[itemId - base][0];
		}
		return itemId;
	}

	/** Row of a strengthened item in mergeTable; a base item id is returned unchanged. */
	public int normalizeIndex(int itemId) {
		int base = baseItemCount();
		return itemId >= base ? itemId - base : itemId;
	}

	/** How many times the item has been strengthened. */
	public int getVariantCount(int itemId) {
		int base = baseItemCount();
		if (itemId >= base && this.mergeTable != null && itemId - base < this.mergeTable.length) {
			return this.mergeTable[itemId - base].length - 1;
		}
		return 0;
	}

	/** First strengthening row: { equipment, material } of the two refining slots. */
	public int[] axisPairFor(int firstBase) {
		if (this.battleData2.kinds[firstBase] == 1) {
			return new int[] { this.actionIds[0], this.actionIds[1] };
		}
		return new int[] { this.actionIds[1], this.actionIds[0] };
	}

	/** Member stats with item equipped in slot (for the comparison arrows of the equipment page). */
	public void addNpcStats(int itemId, int member, int slot) {
		int[] cur = this.battleState.stats[member];
		this.statValues = new int[cur.length];
		System.arraycopy(cur, 0, this.statValues, 0, cur.length);
		// TODO(equipment stats): add the stat bonuses of itemId and take away those of the item now in slot,
		// the same way clampNpcLevels() computes the equipped stats.
	}

	/** Item ids in the bag of category kind (battleData2.kinds of the base item); the money is not listed. */
	public int[] collectActiveSkills(int kind) {
		int n = 0;
		for (int i = 0; i < this.itemIds.length; i++) {
			if (this.itemCounts[i] > 0 && this.itemIds[i] != getCurrentSkillId() && this.battleData2.kinds[resolveSkillId(this.itemIds[i])] == kind) {
				n++;
			}
		}
		int[] ids = new int[n];
		n = 0;
		for (int i = 0; i < this.itemIds.length; i++) {
			if (this.itemCounts[i] > 0 && this.itemIds[i] != getCurrentSkillId() && this.battleData2.kinds[resolveSkillId(this.itemIds[i])] == kind) {
				ids[n++] = this.itemIds[i];
			}
		}
		return ids;
	}


	// ---- item / skill use from the menu ----

	/** 0 when party slot user may use (equip false) or equip (equip true) item itemId on party slot target; otherwise shows why and returns 1. */
	public int checkItemUse(int itemId, int user, int target, boolean equip) {
		if (equip) {
			if (!matchesSkillGroup(this.battleState.unitIds[target], resolveSkillId(itemId))) {
				setTextLines(new String[] { "\u65e0\u6cd5\u88c5\u5907\uff01" }, 0, 0); // 无法装备！
				return 1;
			}
			return 0;
		}
		if (!canUseItem(itemId, user, target)) {
			setTextLines(new String[] { "\u65e0\u6cd5\u4f7f\u7528\u8be5\u9053\u5177\uff01" }, 0, 0); // 无法使用该道具！
			return 1;
		}
		return 0;
	}

	/** Uses item itemId of party slot user on party slot target (-1 = whole party) outside battle; true when it was used up. */
	public boolean applySkillEffects(int itemId, int user, int target) {
		// TODO(items): apply the item's HP/MP/status effects (same data as the battle item use) to target or, for -1, to every
		// living party slot, then reduceSkillLevel(itemId, 1), clampNpcLevels() and return true.
		return false;
	}

	/** Whether character memberId may equip base item baseItem. */
	public boolean matchesSkillGroup(int memberId, int baseItem) {
		// TODO(items): the item's allowed-character data (ItemLoader) is not identified yet; every character may equip everything.
		return baseItem >= 0;
	}

	/** Uses of skillId counted for party slot member (battleState.skillUses pairs: id, uses). */
	public int getSkillUseCount(int member, int skillId) {
		int[] uses = this.battleState.skillUses[member];
		if (uses != null) {
			for (int i = 0; i + 1 < uses.length; i += 2) {
				if (uses[i] == skillId) {
					return uses[i + 1];
				}
			}
		}
		return 0;
	}

	/** The skill skillId of party slot member has been upgraded: its use counter starts again. */
	public void replaceSkill(int member, int skillId) {
		int[] uses = this.battleState.skillUses[member];
		if (uses != null) {
			for (int i = 0; i + 1 < uses.length; i += 2) {
				if (uses[i] == skillId) {
					uses[i + 1] = 0;
				}
			}
		}
	}

	/** Puts the upgraded skill record effect into party slot member's skill list (menu side of upgradeSkill). */
	public void applySkillToMember(int member, SkillData effect, int uses) {
		// TODO(skills): replace the old skill by effect.nextId in the skill list of battleState.unitIds[member], like upgradeSkill()
	}

	// ---- int array helpers ----

	public int[] appendInt(int[] array, int value) {
		int[] r = new int[array.length + 1];
		System.arraycopy(array, 0, r, 0, array.length);
		r[array.length] = value;
		return r;
	}

	public int[][] appendIntRow(int[][] rows, int[] row) {
		int[][] r = new int[rows.length + 1][];
		System.arraycopy(rows, 0, r, 0, rows.length);
		r[rows.length] = row;
		return r;
	}

	/** Index of value in array from index from on, or -1. */
	public int appendIntOrIndex(short[] array, short value, int from) {
		for (int i = from; i < array.length; i++) {
			if (array[i] == value) {
				return i;
			}
		}
		return -1;
	}

	// ---- menu drawing ----

	/** Moves value half way to target (slide-in). */
	public int approachValue(int value, int target) {
		if (value == target) {
			return value;
		}
		int d = (target - value) / 2;
		if (d == 0) {
			d = target > value ? 1 : -1;
		}
		return value + d;
	}

	/** Grows value towards target in doubling steps (opening box). */
	public int approachValueDouble(int value, int target) {
		if (value >= target) {
			return target;
		}
		return Math.min(target, Math.max(8, value * 2));
	}

	/** Id shown on screen row row of a list scrolled to first with count entries (itemIds2), -1 = empty row. */
	public int lookupTileIndex(int row, int first, int count, int visible) {
		int i = first + row;
		if (row >= visible || i < 0 || i >= count || i >= this.itemIds2.length) {
			return -1;
		}
		return this.itemIds2[i];
	}

	/** Row background of a list (task list). */
	public void drawSkillRow(int x, int y, int w, boolean selected) {
		drawFramedPanel(x, y, w, 28, 0x82623C, selected ? 0xF8FF77 : 0xC4AC88, 0, false, 2, 2);
	}

	/** Horizontal bar of party slot's stat (current / max), len pixels long. */
	public void drawStatBar(int slot, int len, int x, int y, int stat, int color) {
		int max = this.battleState.maxStats[slot][stat];
		int cur = this.battleState.stats[slot][stat];
		int fill = max > 0 ? Math.max(0, Math.min(len, cur * len / max)) : 0;
		setColor(0x453119);
		fillRect(x, y, len + 2, 5);
		setColor(color);
		fillRect(x + 1, y + 1, fill, 3);
	}

	/** The wrapped lines (wrapDescription) in a box of height h; long texts scroll by themselves. */
	public void drawScrollableList(int x, int y, int h) {
		int lineH = this.fontHeight + 2;
		int rows = Math.max(1, h / lineH);
		if (this.lineCount > rows) {
			this.descTimer++;
			if (this.descTimer > 30) {
				this.descTimer = 0;
				this.scrollPos++;
				if (this.scrollPos > this.lineCount - rows) {
					this.scrollPos = 0;
				}
			}
		} else {
			this.scrollPos = 0;
		}
		setColor(0);
		for (int i = 0; i < rows && this.scrollPos + i < this.lineCount; i++) {
			drawString(this.lines[this.scrollPos + i], x, y + i * lineH, 20);
		}
	}

	/** Framed description panel from (x1, y1) to (x2, y2) with the wrapped lines. */
	public void drawPanel(int x1, int y1, int x2, int y2, boolean framed) {
		if (framed) {
			drawFramedPanel(x1, y1, x2 - x1, y2 - y1, 0x82623C, 0xC4AC88, 0, false, 4, 4);
		}
		drawScrollableList(x1 + 8, y1 + 8, y2 - y1 - 16);
	}

	/** Left soft key label 确定. */
	public void drawConfirmKey() {
		drawOutlinedString("\u786e\u5b9a", 2, this.screenHeight - this.fontHeight - 2, 0, 0xffffff);
	}

	/** Right soft key label 返回. */
	public void drawBackKey() {
		String s = "\u8fd4\u56de";
		drawOutlinedString(s, this.screenWidth - this.font.stringWidth(s) - 2, this.screenHeight - this.fontHeight - 2, 0, 0xffffff);
	}
	// ===== HE: screen / drawing state =====
	int screenWidth;
	int screenHeight;
	int viewWidth;
	int viewHeight;
	int fontHeight;
	int lineHeight;
	int lineSpacing = 2;
	int buttonWidth;
	boolean clipEnabled;
	int screenMode;
	int fadeStage;
	boolean loading;
	boolean running;
	boolean isPainting;
	int frameTick;
	int frameCounter;
	int cameraX2;
	int newlineCodeB;
	boolean[] flags = new boolean[32];
	boolean infoVisible;
	boolean listVisible;
	String[] items = new String[0];
	int textColor = 0xffffff;
	int colorBlack;
	// main menu (screenMode 100)
	int pageIndex2;
	int loadStage;
	int selectedSide;
	int speedFactor;
	int flipState;
	boolean resetRequested;
	boolean exitFlag;
	String[] hintLines;
	int scrollLine;
	int scrollStep;
	int lineCount;
	String[] lines = new String[0];
	String blankLine;
	Image menuWordImage;
	Image menuWord2Image;
	Image logoImage;
	Image bgImage;
	Image boxImage;
	Image[] commendImages;
	Image qqLogoImage;
	Image simLogoImage;
	// loading bar (screenMode 200)
	int fadeAmount;
	int fadeCounter;
	int fadeStep = 10;
	int fadeMax = 100;
	// SMS prompts (screenMode 900)
	int actionType;
	int actionItem;
	int actionCursor;
	int repeatIndex;
	int repeatCount;
	int shopPriceDivisor = 2;
	int deviceType;
	int expMultiplier = 1;
	boolean isSeeking;
	boolean isBossPending;
	boolean confirmFlagA;
	boolean confirmFlagB;
	boolean specialOfferMode;
	boolean isRetry;
	boolean isPaid;
	// battle painter (screenMode 500)
	static int debugFlag;
	static int idxSecond;
	static int levelIndex;
	static int expIndex;
	int nextState;
	int baseIndex;
	int lastValue;
	int pendingParam;
	int selectedIndex = -1;
	int[] skillIds = new int[0];
	int skillCursor;
	boolean allAttack;
	int actionPhase;
	int actionCount = 1;
	int messageX = 4;
	int bgPattern;
	int pendingFade = -1;
	int fadeLevel;
	Image[] iconImages;
	Image numIcon;
	Image itemIcon;
	Image tileImage;
	Image bigBox;
	Image smallBox;
	String numMarker = "$";
	String itemMarker = "#";
	boolean useBigBox;
	int rewardX;
	int scrollOffset;
	int[] bufferData;
	boolean inSwitch;
	boolean scrollActive;
	boolean resultReady;
	boolean scrollPending;
	int scrollPos;
	int scrollPos2;
	int scrollStep2;
	int levelUpCount;
	int rewardGold;
	// field map painter (screenMode 300)
	int mode;
	Image buffer;
	int bufferWidth;
	int bufferHeight;
	int tileWidth = 16;
	int tileHeight = 16;
	int cameraX;
	int cameraY2;
	int lastCameraTileX;
	int lastCameraTileY;
	int scrollStepX;
	int scrollStepY;
	boolean showCursor;
	int cursorColor;
	int cursorX;
	int cursorY;
	int cursorW;
	int cursorH;
	int menuState;
	String playerName = "null";
	boolean showBounds;
	short[] npcIdsOrder;
	int[] npcIds = new int[0];
	int[] npcSlots = new int[0];
	byte[] rawBytes = new byte[0];
	boolean eventActive;
	int difficulty;
	byte boxMode;
	short boxX;
	short boxY;
	short boxWidth;
	short boxHeight;
	short textY;

	/** A floating text on the field map (MapRenderer.updatePopups): label, position, remaining life. */
	static final class FloatText {
		String label;
		int posX;
		int posY;
		int lineHeight;
		int fontSize;

		FloatText() {
		}

		FloatText(String label, int posX, int posY, int life) {
			this.label = label;
			this.posX = posX;
			this.posY = posY;
			this.lineHeight = life;
			this.fontSize = life;
		}
	}

	// the font and its metrics exist before the first paint (GameCanvas paints screenMode 0 before initBuffers runs)
	{
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		this.fontHeight = this.font.getHeight();
		this.lineHeight = this.fontHeight;
		this.buttonWidth = this.font.charWidth('\u5426');
	}

	// ===== HE: drawing primitives on graphics (set each frame by GameRenderer2.paint) =====

	/** Called by GameCanvas when the canvas size changes (screenWidth/screenHeight already set). */
	public final void initBuffers() {
		if (this.font == null) {
			this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		}
		this.fontHeight = this.font.getHeight();
		this.lineHeight = this.fontHeight;
		this.buttonWidth = this.font.charWidth('\u5426');
		this.viewWidth = this.screenWidth;
		this.viewHeight = this.screenHeight;
		this.bufferWidth = (this.viewWidth / this.tileWidth + 2) * this.tileWidth;
		this.bufferHeight = (this.viewHeight / this.tileHeight + 2) * this.tileHeight;
		this.scrollStepX = this.bufferWidth - this.tileWidth;
		this.scrollStepY = this.bufferHeight - this.tileHeight;
		this.buffer = null;
		this.clipEnabled = true;
	}

	/** Keeps the field camera inside the map. */
	public final void clampCamera() {
		int maxX = this.mapWidth - this.viewWidth;
		int maxY = this.mapHeight - this.viewHeight;
		if (this.cameraX > maxX) {
			this.cameraX = maxX;
		}
		if (this.cameraX < 0) {
			this.cameraX = 0;
		}
		if (this.cameraY2 > maxY) {
			this.cameraY2 = maxY;
		}
		if (this.cameraY2 < 0) {
			this.cameraY2 = 0;
		}
	}

	public final void setColor(int color) {
		this.graphics.setColor(color);
	}

	public final void fillRect(int x, int y, int w, int h) {
		this.graphics.fillRect(x, y, w, h);
	}

	public final void drawRect(int x, int y, int w, int h) {
		this.graphics.drawRect(x, y, w, h);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		this.graphics.drawLine(x1, y1, x2, y2);
	}

	public final void drawString(String text, int x, int y, int anchor) {
		if (text != null) {
			this.graphics.drawString(text, x, y, anchor);
		}
	}

	public final void drawImage2(Image image, int x, int y, int anchor) {
		if (image != null) {
			this.graphics.drawImage(image, x, y, anchor);
		}
	}

	/** Draws the image mirrored left-right, top-left anchored. */
	public final void drawRegionAt(Image image, int x, int y) {
		if (image != null) {
			this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, 20);
		}
	}

	/** Draws the part (sx, sy, w, h) of image at (x, y). */
	public final void drawImageClipped(int sx, int sy, int w, int h, int x, int y, Image image) {
		if (image == null || w <= 0 || h <= 0) {
			return;
		}
		if (sx + w > image.getWidth()) {
			w = image.getWidth() - sx;
		}
		if (sy + h > image.getHeight()) {
			h = image.getHeight() - sy;
		}
		if (w > 0 && h > 0) {
			this.graphics.drawRegion(image, sx, sy, w, h, 0, x, y, 20);
		}
	}

	/** Draws tile number index (w x h cells, row by row) of image at (x, y). */
	public final void drawTiledImage(int x, int y, int w, int h, int index, Image image) {
		if (image == null || w <= 0 || h <= 0 || index < 0) {
			return;
		}
		int cols = Math.max(1, image.getWidth() / w);
		drawImageClipped(index % cols * w, index / cols * h, w, h, x, y, image);
	}

	public final int countDigits(int value) {
		int n = 1;
		value = Math.abs(value);
		while (value >= 10) {
			value /= 10;
			n++;
		}
		return n;
	}

	/** Draws value with the digit strip image (digit d = tile d, each w x h), left to right from (x, y); returns the width drawn. */
	public final int drawNumber(Image digits, int value, int x, int y, int w, int h) {
		String s = String.valueOf(Math.abs(value));
		for (int i = 0; i < s.length(); i++) {
			drawTiledImage(x + i * w, y, w, h, s.charAt(i) - '0', digits);
		}
		return s.length() * w;
	}

	public final int parseIntOrDefault(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public final int randomInt(int bound) {
		if (bound <= 0) {
			return 0;
		}
		return (this.random.nextInt() >>> 1) % bound;
	}

	/** true with probability chance/outOf. */
	public final boolean rollChance(int chance, int outOf) {
		return randomInt(outOf) < chance;
	}

	public final int getTextWidth(String text) {
		return text == null ? 0 : this.font.stringWidth(text);
	}

	/** Text (top-left anchored) in textColor with a one-pixel outline in outlineColor. */
	public final void drawOutlinedString(String text, int x, int y, int outlineColor, int textColor) {
		if (text == null) {
			return;
		}
		Graphics g = this.graphics;
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, 20);
		g.drawString(text, x + 1, y, 20);
		g.drawString(text, x, y - 1, 20);
		g.drawString(text, x, y + 1, 20);
		g.setColor(textColor);
		g.drawString(text, x, y, 20);
	}

	/** Limits drawing to the rectangle. */
	public final void setClip(int x, int y, int w, int h) {
		this.clipEnabled = true;
		this.graphics.setClip(x, y, w, h);
	}

	/** setClipEnabled(false) restores the full-screen clip (same as GameRenderer2.updateClip). */
	public final void setClipEnabled(boolean enabled) {
		if (!enabled && this.clipEnabled) {
			this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		}
		this.clipEnabled = enabled;
	}

	/**
	 * Framed panel: 1-pixel outline in outlineColor, a frame band of frameColor (border pixels wide,
	 * corners cut by corner pixels), filled with fillColor (half transparent when translucent).
	 */
	public final void drawFramedPanel(int x, int y, int w, int h, int frameColor, int fillColor, int outlineColor,
			boolean translucent, int border, int corner) {
		setClipEnabled(false);
		Graphics g = this.graphics;
		int c = Math.min(corner, Math.min(w, h) >> 2);
		g.setColor(outlineColor);
		g.fillRect(x + c, y, w - (c << 1), h);
		g.fillRect(x, y + c, w, h - (c << 1));
		if (c > 0) {
			g.fillRect(x + 1, y + 1, w - 2, h - 2);
		}
		g.setColor(frameColor);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		int b = border + 1;
		int iw = w - (b << 1);
		int ih = h - (b << 1);
		if (iw <= 0 || ih <= 0) {
			return;
		}
		if (translucent) {
			g.setColor(outlineColor);
			g.drawRect(x + b - 1, y + b - 1, iw + 1, ih + 1);
			int[] row = new int[iw];
			int argb = 0xb0000000 | (fillColor & 0xffffff);
			for (int i = 0; i < iw; i++) {
				row[i] = argb;
			}
			for (int j = 0; j < ih; j++) {
				g.drawRGB(row, 0, iw, x + b, y + b + j, iw, 1, true);
			}
		} else {
			if (border > 0) {
				g.setColor(outlineColor);
				g.drawRect(x + b - 1, y + b - 1, iw + 1, ih + 1);
			}
			g.setColor(fillColor);
			g.fillRect(x + b, y + b, iw, ih);
		}
	}

	/**
	 * Draws frame (1-based) of animation anim with its top-left at (x, y): every piece of the
	 * animation's group table whose frame number matches is cut from its Pic image.
	 */
	public final void drawLayer(Graphics g, int anim, int frame, int x, int y, int flip, int unused) {
		if (g == null) {
			g = this.graphics;
		}
		if (anim < 0 || this.battleData == null || this.battleData.groups == null || anim >= this.battleData.groups.length) {
			return;
		}
		if (this.battleData.groups[anim] == null || this.battleData.groups[anim].imageIds == null) {
			return;
		}
		short[] imageIds = this.battleData.groups[anim].imageIds;
		for (int j = 0; j < imageIds.length; j++) {
			if (this.battleData.groups[anim].layers[j] != frame) {
				continue;
			}
			int id = imageIds[j];
			if (id < 0 || this.imageBank.images == null || id >= this.imageBank.images.length) {
				continue;
			}
			Image img = this.imageBank.images[id];
			if (img == null) {
				continue;
			}
			int sx = this.battleData.groups[anim].offsetX[j];
			int sy = this.battleData.groups[anim].offsetY[j];
			int w = this.battleData.groups[anim].widthsE[j];
			int h = this.battleData.groups[anim].heightsE[j];
			if (w <= 0 || h <= 0 || sx < 0 || sy < 0 || sx + w > img.getWidth() || sy + h > img.getHeight()) {
				sx = 0;
				sy = 0;
				w = img.getWidth();
				h = img.getHeight();
			}
			boolean mirror = this.battleData.groups[anim].flipFlags[j] != (flip != 0);
			g.drawRegion(img, sx, sy, w, h, mirror ? 2 : 0, x + this.battleData.groups[anim].dxs[j], y + this.battleData.groups[anim].dys[j], 20);
		}
	}

	/** Draws map unit `unit` (UnitTable index) with its top-left at (x, y); w/h is the visible area. */
	public final void drawItem(Graphics g, int unit, int x, int y, int w, int h) {
		if (g == null) {
			g = this.graphics;
		}
		UnitTable t = this.eventStates;
		if (t == null || unit < 0 || unit >= t.types.length) {
			return;
		}
		short ref = t.refIds[unit];
		if (t.types[unit] == 1) {
			if (this.imageBank.images != null && ref >= 0 && ref < this.imageBank.images.length
					&& this.imageBank.images[ref] != null) {
				g.drawImage(this.imageBank.images[ref], x, y, 20);
			}
		} else if (t.types[unit] == 2 || t.types[unit] == 3) {
			int anim = t.types[unit] == 2 ? ref : this.skillTable.kindIds[ref];
			int frames = anim >= 0 && anim < this.battleData.rowCounts.length ? this.battleData.rowCounts[anim] : 1;
			int frame = frames > 0 ? this.frameTick % frames + 1 : 1;
			drawLayer(g, anim, frame, x, y, 0, 0);
		}
	}

	/** Vertical bar (4 x len) of slot's stat (current / max) with its top-left at (x, y). */
	public final void drawBar(int slot, int len, int x, int y, int stat, int color) {
		int max = this.battleState.maxStats[slot][stat];
		int cur = this.battleState.stats[slot][stat];
		int fill = max > 0 ? Math.max(0, Math.min(len, cur * len / max)) : 0;
		setColor(0);
		fillRect(x, y, 4, len);
		setColor(color);
		fillRect(x + 1, y + 1 + (len - 2 - Math.max(0, fill - 2)), 2, Math.max(0, fill - 2));
	}

	/** The loading tip (Tips resource, actors.thirdName) on a black screen. */
	public final void drawUnitInfo() {
		if (this.actors == null || this.actors.thirdName == null || this.actors.thirdName.length() == 0) {
			return;
		}
		String[] rows = wrapLines(this.actors.thirdName, this.screenWidth - 20);
		int y = this.screenHeight - rows.length * (this.fontHeight + 2) >> 1;
		setClipEnabled(false);
		setColor(0xffffff);
		for (int i = 0; i < rows.length; i++) {
			drawString(rows[i], this.screenWidth >> 1, y + i * (this.fontHeight + 2), 17);
		}
	}

	/** Splits text into lines not wider than width ('\n' breaks a line). */
	public final String[] wrapLines(String text, int width) {
		Vector v = new Vector();
		StringBuffer cur = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				v.addElement(cur.toString());
				cur.setLength(0);
				continue;
			}
			if (cur.length() > 0 && this.font.stringWidth(cur.toString()) + this.font.charWidth(c) > width) {
				v.addElement(cur.toString());
				cur.setLength(0);
			}
			cur.append(c);
		}
		if (cur.length() > 0) {
			v.addElement(cur.toString());
		}
		String[] out = new String[v.size()];
		v.copyInto(out);
		return out;
	}

	/** Left soft-key label. */
	public final void drawLeftArrow() {
		setClipEnabled(false);
		drawOutlinedString("\u786e\u5b9a", 2, this.screenHeight - this.fontHeight - 2, 0, 0xffffff);
	}

	/** Right soft-key label. */
	public final void drawRightArrow() {
		setClipEnabled(false);
		String s = "\u8fd4\u56de";
		drawOutlinedString(s, this.screenWidth - this.font.stringWidth(s) - 2, this.screenHeight - this.fontHeight - 2, 0, 0xffffff);
	}

	/** Left-pointing arrow (main menu), top-left at (x, y). */
	public final void drawSlotIcon(int x, int y, int anchor) {
		setClipEnabled(false);
		setColor(0xffffff);
		this.graphics.fillTriangle(x, y + 5, x + 8, y, x + 8, y + 10);
	}

	/** Right-pointing arrow (main menu), top-left at (x, y). */
	public final void drawSelectedMark(int x, int y, int anchor) {
		setClipEnabled(false);
		setColor(0xffffff);
		this.graphics.fillTriangle(x + 8, y + 5, x, y, x, y + 10);
	}

	/** Top bar of the menu pages. */
	public final void drawHeader() {
		drawFramedPanel(0, 0, this.screenWidth, 30, 0x82623c, 0xc4ac88, 0x251717, false, 2, 2);
	}

	public final boolean canScrollUp() {
		return this.scrollLine > 0;
	}

	public final boolean canScrollDown() {
		return this.scrollLine + this.scrollStep < this.lineCount;
	}

	/** Field HUD box: the money. */
	public final int getNumberBoxWidth() {
		return this.font.stringWidth("\u91d1" + 9999999) + 8;
	}

	public final void drawNumberBox(int x, int y, int anchor) {
		drawHudBox(x, y, getNumberBoxWidth(), "\u91d1" + getGoldCount());
	}

	/** Field HUD box: the experience multiplier. */
	public final int getTextBoxWidth() {
		return this.font.stringWidth("\u7ecf\u9a8cx99") + 8;
	}

	public final void drawTextBox(int x, int y, int anchor) {
		drawHudBox(x, y, getTextBoxWidth(), "\u7ecf\u9a8cx" + this.expMultiplier);
	}

	private void drawHudBox(int x, int y, int w, String text) {
		setClipEnabled(false);
		int h = this.fontHeight + 2;
		y = Math.min(y, this.screenHeight - h);
		setColor(0x251717);
		fillRect(x, y, w, h);
		setColor(0x82623c);
		drawRect(x, y, w - 1, h - 1);
		drawOutlinedString(text, x + 4, y + 1, 0, 0xffffff);
	}

	/** Count of the gold item in the inventory. */
	public final int getGoldCount() {
		// TODO(HE): needs the inventory arrays and the gold item id (getGoldItemId) once declared
		return 0;
	}

	// ----- SMS prompt pages (screenMode 900), painted by GameRenderer2 -----

	/** Framed message in the middle of the screen; with soft keys if keys. */
	private void drawPrompt(String text, boolean leftKey, boolean rightKey) {
		setClipEnabled(false);
		setColor(0);
		fillRect(0, 0, this.screenWidth, this.screenHeight);
		int w = this.screenWidth - 20;
		String[] rows = wrapLines(text, w - 16);
		int h = rows.length * (this.fontHeight + 2) + 16;
		int x = 10;
		int y = this.screenHeight - h >> 1;
		drawFramedPanel(x, y, w, h, 0x82623c, 0xc4ac88, 0x251717, false, 2, 2);
		setColor(0);
		for (int i = 0; i < rows.length; i++) {
			drawString(rows[i], x + 8, y + 8 + i * (this.fontHeight + 2), 20);
		}
		if (leftKey) {
			drawLeftArrow();
		}
		if (rightKey) {
			drawRightArrow();
		}
	}

	public final void showPaymentPrompt(String question, int price) {
		drawPrompt(question + "\n\u8d44\u8d39" + price + "\u5143(\u4e0d\u542b\u901a\u4fe1\u8d39)", true, true);
	}

	public final void showDialog(String text) {
		drawPrompt(text, true, true);
	}

	public final void showPurchaseResult(String name) {
		drawPrompt("\u8d2d\u4e70" + name + "\uff1a\u70b9\u201c\u786e\u5b9a\u201d\u53d1\u9001\u77ed\u4fe1\u8d2d\u4e70\uff0c\u8d44\u8d39" + this.shopPriceDivisor
				+ "\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002\u5ba2\u670d010-12345678\u3002", true, true);
	}

	public final void showTextBox(String text, boolean withKeys) {
		drawPrompt(text, withKeys, withKeys);
	}

	public final void showMessage(String text) {
		drawPrompt(text, true, false);
	}

	/** Shop screen (screenMode 800). */
	public final void drawMenu() {
		// TODO(shop): paint the shop page of mode 800 (goods list battleData2.itemNames/prices, cursor actionCursor, item actionItem)
	}

	/** Active status effects of battle slot (icons 15x15 from bufImage, tile = status index), 4 per row from (x, y). */
	public final void drawStatusIcons(int x, int y, int slot) {
		if (this.battleState == null || this.battleState.statusTurns == null || slot < 0
				|| slot >= this.battleState.statusTurns.length || this.battleState.statusTurns[slot] == null) {
			return;
		}
		int n = 0;
		for (int j = 0; j < this.battleState.statusTurns[slot].length; j++) {
			if (this.battleState.statusTurns[slot][j] != 0 && this.battleState.statusValues[slot][j] != 0) {
				drawTiledImage(x + (n & 3) * 16, y + (n >> 2) * 16, 15, 15, j, this.bufImage);
				n++;
			}
		}
	}

	/** Row box of a list: name rows from first, cursor row highlighted. */
	private void drawListBox(int x, int y, int w, String[] names, int first, int rows, int cursor) {
		int rowH = this.lineHeight + 4;
		drawFramedPanel(x, y, w, rows * rowH + 12, 0x82623c, 0xc4ac88, 0x251717, false, 2, 2);
		for (int r = 0; r < rows && first + r < names.length; r++) {
			int i = first + r;
			int ry = y + 6 + r * rowH;
			if (i == cursor) {
				setColor(0x82623c);
				fillRect(x + 5, ry, w - 10, rowH);
			}
			setColor(i == cursor ? 0xffffff : 0);
			drawString(names[i], x + 8, ry + 2, 20);
		}
	}

	/** Skill list of the acting character (itemIds2 = skill ids, pageIndex = cursor, animTimer = cursor row). */
	public final void drawItemList() {
		if (this.itemIds2 == null) {
			return;
		}
		if (this.slideX < 0) {
			this.slideX = Math.min(0, this.slideX + 55);
		}
		String[] names = new String[this.itemIds2.length];
		for (int i = 0; i < names.length; i++) {
			SkillInfo s = findEffect(this.itemIds2[i]);
			names[i] = s == null ? "" : s.name;
		}
		int rows = Math.max(1, this.maxVisible);
		int first = Math.max(0, this.pageIndex - this.animTimer);
		drawListBox(this.slideX + 4, 4, 150, names, first, rows, this.pageIndex);
	}

	/** Item list (itemIds2 = item ids, cursor, itemScroll = first row). */
	public final void drawDetails() {
		if (this.itemIds2 == null) {
			return;
		}
		String[] names = new String[this.itemIds2.length];
		for (int i = 0; i < names.length; i++) {
			int id = this.itemIds2[i];
			names[i] = id >= 0 && id < this.battleData2.itemNames.length && this.battleData2.itemNames[id] != null
					? this.battleData2.itemNames[id].toString() : "";
		}
		int rows = Math.max(1, this.maxVisible);
		drawListBox(4, 4, 150, names, Math.max(0, this.itemScroll), rows, this.cursor);
	}

	/** Save-slot page (main menu page 100 = load, in-game pages 32/33 = save/load): one row per slot, cursorIndex highlighted. */
	public final void drawTabs() {
		drawHeader();
		int n = this.partyMembers == null ? 0 : this.partyMembers.length;
		String[] names = new String[n];
		for (int i = 0; i < n; i++) {
			// TODO(save job): show the slot header read by loadSlots (save time, map name, level) instead of the member count
			names[i] = "\u5b58\u6863" + (i + 1) + ((this.partyMembers[i] == null || this.partyMembers[i].length == 0)
					? "  \u7a7a" : "  " + this.partyMembers[i].length + "\u4eba");
		}
		drawListBox(10, 40, this.screenWidth - 20, names, 0, Math.max(1, n), this.cursorIndex);
		drawLeftArrow();
		drawRightArrow();
	}
	// ---- soft keys (KeyHandler) ----
	static final int LEFT_SOFT_KEY = -6;
	static final int RIGHT_SOFT_KEY = -7;
	// soft keys of the device ids 2/3/10 (Motorola style)
	static final int LEFT_ARROW_KEY = -21;
	static final int RIGHT_ARROW_KEY = -22;

	// ---- screen, splash and loop state (GameCanvas, GameThread, LoadingScreen) ----
	long fadeStartTime;
	int fadeDelay = 1500;
	int fadeExtraDelay = 1500;
	boolean fadeActive; // GameCanvas's thread repaints while this is set
	int pendingAction;
	Image menuBgImage;

	// ---- device id under the names these files use (GameLoader forces the platform to 0) ----
	int screenType;
	int soundMode;
	int sceneMode;

	// ---- keys (KeyHandler) ----
	boolean[] keysDown = new boolean[20];
	boolean[] keysPressed = new boolean[20];
	boolean inputReady;
	boolean inputDirty;
	boolean touched;

	// ---- sound ----
	String nextSound; // main-menu music (nothing in the surviving code sets it)
	String lastSound;
	int lastLoops = -1;

	// ---- text metrics: the font exists before the first paint ("载入中" in screenMode 0) ----

	{
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		this.fontHeight = this.font.getHeight();
		this.lineHeight = this.fontHeight;
	}

	// ---- fades (ScreenFader) ----
	int flagCount = 32; // flags has 32 entries (HE)
	int loadStage2;

	// ---- field (SceneTicker, MonsterController) ----
	boolean hasSprites;
	boolean paused;
	boolean menuOpen;
	boolean inputLocked;
	int holdCount;
	int scrollLimit;
	int scrollMode;
	boolean showingEmotes;
	int emoteCursor = -1;
	short[] emoteIds;
	Image[] emoteImages;
	short[][] emoteData;
	short[] orderIds;
	short[] sortOrder;
	boolean[] imageDirty;
	boolean[] hasEvent;
	boolean busy2;
	String title; // music file of the current map (GameLoader.loadMap reads it)
	String prevVisible;
	boolean hasHorse;
	boolean hasDoubleExp;
	boolean hasMajorGift;
	boolean isEventRunning;
	int maxMultiplier = 16;
	int pendingReward;
	boolean allowForcedMove = true;
	int timeout; // animation id of the field monsters (GameLoader's startSlot)
	int cameraY; // current map id
	boolean forceTarget; // the hero rides the horse
	int tier;
	int state = 6; // hero step length
	int zoomFactor = 2;
	short[] keyCodesA = new short[4];
	short[] keyCodesB = new short[4];
	short[] learnedIds = new short[3];
	boolean skillPending;

	/** Splash logos of screenMode 700 (fadeStage 1 and 2). */
	public void loadSplashImages() {
		this.qqLogoImage = this.loadImageOrBlank("/qqLogo.png");
		this.simLogoImage = this.loadImageOrBlank("/simLogo.png");
	}

	public Image loadImageOrBlank(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			return Image.createImage(1, 1);
		}
	}

	/** Clears the game progress so the loaders read a fresh game (new game or before loading a save). */
	public void reset() {
		this.resetRequested = false;
		this.restoreFlag = false;
		this.battleState = null;
		this.skillLevels = null;
		this.effects = null;
		this.actionRules = null;
		this.visibleSprites = null;
		this.monsters = null;
		this.monsterController = null;
		this.hasSprites = false;
		this.eventStates = null;
		this.sortOrder = null;
		this.orderIds = null;
		this.flags = new boolean[this.flagCount];
		this.loadStage2 = 0;
		this.forceTarget = false;
		this.paused = false;
		this.menuOpen = false;
		this.expMultiplier = 1;
		this.newlineCodeB = 401;
		this.itemIds = new short[0];
		this.itemCounts = new int[0];
		this.unitList.removeAllElements();
		this.fightNpcs.removeAllElements();
		this.floatTexts.removeAllElements();
		this.floatTexts2.removeAllElements();
		this.messages.removeAllElements();
		this.pendingQueue.clear();
	}

	/** Main menu back at its first page. */
	public void resetLayout() {
		this.pageIndex2 = 0;
		this.loadStage = 0;
		this.selectedSide = 0;
		this.scrollLine = 0;
		this.exitFlag = false;
	}

	/** Frees the images of the previous screen (splash / main menu) before another screen loads its own. */
	public void releaseImages() {
		this.qqLogoImage = null;
		this.simLogoImage = null;
		this.menuWordImage = null;
		this.menuWord2Image = null;
		this.logoImage = null;
		this.menuBgImage = null;
		this.commendImages = null;
		System.gc();
	}

	/** Images of the main menu; true when done. */
	public boolean loadMenuImages() {
		this.menuWordImage = this.loadImageOrBlank("/menuWord.png");
		this.menuWord2Image = this.loadImageOrBlank("/menuWord2.png");
		this.logoImage = this.loadImageOrBlank("/logo.png");
		this.menuBgImage = this.loadImageOrBlank("/menuBg.png");
		this.commendImages = new Image[2];
		for (int i = 0; i < this.commendImages.length; i++)
			this.commendImages[i] = this.loadImageOrBlank("/commend" + i + ".png");
		return true;
	}

	/** Images of the field (screenMode 300). */
	public void loadGameImages() {
		// TODO(field-ui job): load the field UI images (box, role names, ...) if they are not in the Pic bank.
	}

	public void loadSlots() {
		// TODO(save job): read the header of each save slot from RMS (time, name, party ids, level) into the slot list / partyMembers.
	}

	public void readSmsValue(int slot) {
		// TODO(sms/save job): read the persisted purchase flags (hasHorse, hasDoubleExp, hasMajorGift) from RMS.
	}

	/** screenMode 100: main-menu input. */
	public void updateMenu() {
		// TODO(main-menu job): pageIndex2 / loadStage / selectedSide / scrollLine input; "start" sets screenMode 200.
	}

	/** screenMode 800: shop input. */
	public void updateShop() {
		// TODO(shop job): shop input.
	}

	/** screenMode 900: SMS-billing prompt input. */
	public void updateBilling() {
		// TODO(sms job): actionType / cameraX2 / repeatIndex state machine.
	}

	/** The spawned monster takes the template's data and starts at its spawn point. */
	public void copyTile(Sprite from, Sprite to) {
		to.mongenIds = from.mongenIds;
		to.rewardIds = from.rewardIds;
		to.visible = from.visible;
		to.posX = from.posX;
		to.posY = from.posY;
		to.facing = from.facing;
		to.centerX = from.centerX;
		to.centerY = from.centerY;
		to.hitRect = from.hitRect;
		to.viewRect = from.viewRect;
		to.radius = from.radius;
		to.interval = from.interval;
		to.maxCount = from.maxCount;
		to.respawnTime = from.respawnTime;
		to.aiType = from.aiType;
		to.x = from.posX;
		to.y = from.posY;
		to.index = from.facing;
		to.homeX = from.centerX;
		to.homeY = from.centerY;
		to.targetX = from.centerX;
		to.targetY = from.centerY;
		to.bounds = from.hitRect;
		to.range = from.viewRect;
		to.cellId = from.radius;
		to.minHits = Math.max(1, (int) from.interval);
		to.maxHits = Math.max(to.minHits, (int) from.maxCount);
		to.pathXs = from.mongenIds;
		to.pathYs = from.rewardIds;
		to.type = from.aiType;
		to.awake = from.respawnTime;
		to.duration = from.respawnTime * 1000L;
		to.dir = 0;
		to.step = 2;
		to.blocked = 0;
		to.waitTicks = 0;
		to.chasing = false;
		to.wander = true;
		to.alive = true;
		to.attackCooldown = 0;
		to.wakeTimer = 0L;
		to.wakeLimit = 0L;
	}

	// ---- field helpers (SceneTicker, MonsterController) ----
	boolean restoreFlag; // load the save slot cursorIndex at the next runStage

	/** Random number in [low, high] (both inclusive). */
	public int randomBetween(int low, int high) {
		if (high <= low)
			return low;
		return low + Math.abs(this.random.nextInt()) % (high - low + 1);
	}

	/** true with a chance of percent %. */
	public boolean rollSkillChance(int percent) {
		return Math.abs(this.random.nextInt()) % 100 < percent;
	}

	/** The money item (the Var setting kept by ItemLoader.currentId). */
	public int getCurrentSkillId() {
		return this.battleData2.currentId;
	}

	/** Index of the item called name, -1 if there is none. */
	public int findSkillIndex(String name) {
		if (this.battleData2 == null || this.battleData2.itemNames == null)
			return -1;
		for (int i = 0; i < this.battleData2.itemNames.length; i++) {
			if (this.battleData2.itemNames[i] != null && name.equals(this.battleData2.itemNames[i].toString()))
				return i;
		}
		return -1;
	}

	/** Loading bar (screenMode 200): restart at 0 towards max, step per fadeIn(). */
	public void setFade(int max, int step) {
		this.fadeMax = max;
		this.fadeStep = step;
		this.fadeAmount = 0;
		this.fadeCounter = 0;
	}

	/** Loading bar: one step further (ProgressPainter animates fadeCounter up to it). */
	public void fadeIn() {
		this.fadeAmount = Math.min(this.fadeMax, this.fadeAmount + this.fadeStep);
	}

	public void resetFade() {
		this.fadeAmount = 0;
		this.fadeCounter = 0;
	}

	/** Puts the camera centred on the leader (onLeader) or on (x, y), kept inside the map. */
	public void setCameraPosition(boolean onLeader, int x, int y) {
		if (onLeader && this.eventStates != null && this.eventStates.extra != null && this.eventStates.extra[0] >= 0) {
			int[] rect = this.eventStates.computeStats(this, this.eventStates.extra[0]);
			if (rect != null) {
				x = (rect[0] + rect[2]) >> 1;
				y = (rect[1] + rect[3]) >> 1;
			}
		}
		this.cameraX = x - (this.viewWidth >> 1);
		this.cameraY2 = y - (this.viewHeight >> 1);
		this.clampCamera();
	}

	/** true when entity id, moved by (dx, dy), would run into a solid map object (the party and other monsters do not block). */
	public boolean canMoveTo(short id, int dx, int dy, int dz) {
		if (this.eventStates == null || this.orderIds == null)
			return false;
		int[] box = this.eventStates.computeBase(this, id);
		if (box == null || box[0] == box[2] || box[1] == box[3])
			return false;
		for (int i = 0; i < this.orderIds.length; i++) {
			short other = this.orderIds[i];
			if (other < 0 || other == id || this.eventStates.types[other] == 2)
				continue;
			boolean party = false;
			for (int k = 0; k < this.eventStates.extra.length; k++) {
				if (this.eventStates.extra[k] == other)
					party = true;
			}
			if (party)
				continue;
			int[] o = this.eventStates.computeBase(this, other);
			if (o == null || o[0] == o[2] || o[1] == o[3])
				continue;
			if (box[0] + dx < o[2] && box[2] + dx > o[0] && box[1] + dy < o[3] && box[3] + dy > o[1])
				return true;
		}
		return false;
	}

	/** A floating text (damage, EXP) rising from map position (x, y). */
	public void addFloatText(String text, int color, int x, int y) {
		FloatText popup = new FloatText();
		popup.label = text;
		popup.posX = x;
		popup.posY = y;
		popup.fontSize = 16;
		popup.lineHeight = 16;
		this.floatTexts.addElement(popup);
	}

	public void upgradeAllSkills() {
		// TODO(sms job): the 作弊大礼包 gift: raise every skill of the party as far as it goes.
	}


	/** A character of the given profession at the given level: levels[stat] = base + growth per level; count = level cap. */
	public final Slot findSkillLevel(int profession, int level) {
		Slot job = this.skillLevels[profession];
		Slot slot = new Slot();
		slot.slotIndex = job.slotIndex;
		slot.values = job.values;
		slot.count = job.count;
		slot.extras = job.extras;
		slot.costs = job.costs;
		slot.levels = new int[job.extras.length];
		for (int i = 0; i < slot.levels.length; i++) {
			slot.levels[i] = job.extras[i] + job.costs[i] * (level - 1);
		}
		return slot;
	}

	/** The skills of a profession that are learned by the given level. */
	public final int[] getSlotBonusList(int profession, int level) {
		int[] skills = this.skillLevels[profession].values;
		int count = 0;
		for (int i = 0; i < skills.length; i++) {
			if (this.effects[skills[i]].level <= level) {
				count++;
			}
		}
		int[] ids = new int[count];
		count = 0;
		for (int i = 0; i < skills.length; i++) {
			if (this.effects[skills[i]].level <= level) {
				ids[count++] = skills[i];
			}
		}
		return ids;
	}
}
