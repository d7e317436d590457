import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ArchiveScreen {
	// ---- the game's parts ----
	GameCanvas canvas;
	GameThread gameThread;
	BattleRenderer battleRenderer;
	BattleRound battleRound;
	GameRenderer gameRenderer;
	GameController controller;
	ScreenFader fader;
	SceneTicker sceneTicker;
	MonsterController monsterController;
	MapRenderer mapRenderer;
	MenuPainter menuPainter;
	ScreenPainter screenPainter;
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

	public ArchiveScreen(GameCanvas canvas) {
		this.canvas = canvas;
	}
	// ================= battle =================
	// stat column indices (physAttackIndex..actionCountIndex, hpIndex, mpIndex, levelIndex, expIndex) are declared with the menu and screen state
	static int hitIndex;
	// battle flow
	int phaseTimer;              // scroll of the "按7建重复上一次行动" hint
	int turnStepValue;
	int hitCount;
	int stepCount;               // level-ups counted in the result screen
	boolean eventFlag;
	boolean battleWon;           // victory flag passed to endBattle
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
	String blockPrefix = "格挡"; // shown before the damage of a blocked hit
	String critPrefix = "暴击";  // shown before the damage of a critical hit
	// battle lists: itemIds2, pageIndex, animTimer, itemCount, cursor, lastItemIndex, maxVisible, slideX are the menu's; itemScroll = first row of the item list
	int itemScroll;

	/** The battle view of skill id (see SkillInfo); an empty SkillInfo for an unknown id. */
	public final SkillInfo findEffect(int id) {
		// Returns a new SkillInfo on every call, also for an unknown id, so callers need no null
		// check.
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
				// A status is applied only while its value is 0, so a status that is already
				// active is neither renewed nor stacked.
				b.statusValues[target][id] = values[i];
				// a status lasts 3 rounds
				b.statusTurns[target][id] = 3;
				// Status 0 also records the maximum HP at the moment it was applied, in baseMaxHp.
				if (id == 0 && b.baseMaxHp != null && target < b.baseMaxHp.length) {
					b.baseMaxHp[target] = b.maxStats[target][hpIndex];
				}
			}
		}
	}

	/** Adds delta to a stat of battle slot unit, kept between 0 and the maximum of that stat. */
	public final void addNpcValue(int unit, int stat, int delta, boolean allowOverMax) {
		// Adds first and caps after. A stat with a maximum of 0 has no upper cap, and the result
		// never goes below 0.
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
				// Percent of the unit's maximum, truncated toward zero. "20%" of 350 gives 70 and
				// "-10%" gives -35.
				return p * this.battleState.maxStats[unit][stat] / 100;
			}
			// Anything other than a plain integer or an integer followed by % lands in the catch
			// and counts as 0.
			return Integer.parseInt(expr);
		} catch (Exception e) {
			// an expression that is not a number counts as 0
			return 0;
		}
	}

	/** A notice line in the battle header (removed when the target selection starts). */
	public final void showNotice(String text) {
		// Earlier notices are removed from the newest down, so removals do not shift entries still
		// to be checked.
		for (int i = this.floatTexts2.size() - 1; i >= 0; i--) {
			if (((Label) this.floatTexts2.elementAt(i)).offset == 1) {
				this.floatTexts2.removeElementAt(i); // one bottom-bar line at a time: the newest replaces the older
			}
		}
		Label label = new Label();
		label.text = text;
		// Centred on the screen, but never starting left of x 0 when the text is wider than the
		// screen.
		label.x = Math.max(0, (this.screenWidth - this.font.stringWidth(text)) >> 1);
		// Vertically centred in the bottom 32 px bar. drawListHint draws its line at the same
		// height.
		label.y = this.screenHeight - 32 + ((32 - this.lineHeight) >> 1);
		label.offset = 1;
		this.floatTexts2.addElement(label);
	}

	/** A text floating up over battle slot unit ("num" prefix = drawn with the number style). */
	public final void showMessage(int unit, String text) {
		Label label = new Label();
		label.text = text;
		// Centred horizontally over the unit, 40 px above its battle position.
		label.x = this.battleState.posX[unit] - (this.font.stringWidth(text) >> 1);
		label.y = this.battleState.posY[unit] - 40;
		label.offset = 0;
		this.floatTexts2.addElement(label);
	}

	/** Battle skill list input (nextState 3): UP/DOWN move pageIndex, animTimer is its row; back = command menu. */
	public final void handleBattleSkillList() {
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
			// itemCount is the last index, so the cursor stops on the last skill.
			if (this.pageIndex < this.itemCount) {
				this.pageIndex++;
				if (this.animTimer < this.maxVisible - 1) {
					this.animTimer++;
				}
			}
		} else if (this.keysPressed[13]) {
			this.keysPressed[13] = false;
			this.nextState = 2;
			return;
		}
		showSkillDescription(this.itemIds2[this.pageIndex], this.baseIndex, this.pageIndex); // the bottom bar follows the cursor
	}

	/** Battle item list input (nextState 4): UP/DOWN move cursor, itemScroll is the first shown row; back = command menu. */
	public final void handleBattleItemList() {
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
		// Keeps the cursor inside the visible rows. With 5 rows and cursor 7, the first shown row
		// becomes 3.
		if (this.cursor < this.itemScroll) {
			this.itemScroll = this.cursor;
		} else if (this.cursor >= this.itemScroll + this.maxVisible) {
			this.itemScroll = this.cursor - this.maxVisible + 1;
		}
		showItemInfo(this.itemIds2[this.cursor]); // the bottom bar follows the cursor
	}

	// ---- skill / item bookkeeping of the battle ----

	/** Skill ids known by character npcId. */
	public final int[] getKnownSkillIds(int npcId) {
		// the per-NPC skill list is skillTable.extraLists[npcId] (saved with the NPC record)
		if (this.skillTable == null || npcId < 0 || npcId >= this.skillTable.extraLists.length || this.skillTable.extraLists[npcId] == null) {
			// The list is copied into a new int array, so changing the result does not change the
			// Npc table.
			return new int[0];
		}
		short[] list = this.skillTable.extraLists[npcId];
		int[] ids = new int[list.length];
		for (int i = 0; i < list.length; i++) {
			ids[i] = list[i];
		}
		return ids;
	}

	/** Skill ids an enemy of kind npcKind has at level. */
	public final int[] getEnemySkillIds(int npcKind, int level) {
		// A negative type id means the kind has no profession and so no skills.
		if (this.skillTable == null || npcKind < 0 || this.skillTable.typeIds[npcKind] < 0) {
			return new int[0];
		}
		return professionSkills(this.skillTable.typeIds[npcKind], level);
	}

	/** Raises a party member's skill to its next id (effect.nextId) after enough uses. */
	public final void upgradeSkill(int member, SkillInfo effect, int uses) {
		int npcId = this.battleState.unitIds[member];
		if (npcId < 0 || effect.nextId < 0 || this.skillTable.extraLists[npcId] == null) {
			return;
		}
		short[] list = this.skillTable.extraLists[npcId];
		for (int i = 0; i < list.length; i++) {
			// Every occurrence of the old skill id is replaced.
			if (list[i] == effect.id) {
				list[i] = (short) effect.nextId;
			}
		}
	}

	/** Whether item itemId may be used by battle slot user on battle slot target. */
	public final boolean canUseItem(int itemId, int user, int target) {
		// revive items (category TYPE_4, the ones the target selection lets point at the dead) only on the dead, others only on the living
		if (itemId < 0 || target < 0 || target >= this.battleState.unitIds.length || this.battleState.unitIds[target] < 0) {
			return false;
		}
		// The party must own at least one of the item.
		if (getSkillLevel(itemId) <= 0) {
			return false;
		}
		boolean revive = this.battleData2.isInCategory(resolveSkillId(itemId), this.battleData2.TYPE_4);
		// Revive items pass only on a target at 0 HP or less, and all other items only on a living
		// one.
		return revive == (this.battleState.stats[target][hpIndex] <= 0);
	}

	/** Item id of the gold pseudo item in the drop lists. */
	public final int getGoldItemId() {
		return getCurrentSkillId();
	}

	/** Adds count of item itemId to the bag (quiet = no message). */
	public final void rewardItem(int itemId, int count, boolean quiet) {
		// the battle result pages list the gains (collectDrops fills messages), so nothing is shown here
		rewardQuietly(itemId, count);
	}

	/** Ids of the items usable in battle (command 5, "use all"). */
	public final int[] getActiveIds() {
		// command 5 is not on the drawn cross (GameRenderer shows 2, 7, 8, 9, 11, 14); nothing is applied automatically
		return new int[0];
	}

	/** Clears the battle after the hero's party lost and is revived on the map. */
	public final void resetBattleState() {
		// a lost story battle: whoever fell gets up with 1 HP, and nobody keeps battle statuses
		for (int i = 0; i < this.battleState.playerSlots; i++) {
			// Only party slots in use are touched: the fallen get 1 HP, and every status and seal
			// is cleared.
			if (this.battleState.unitIds[i] < 0) {
				continue;
			}
			if (this.battleState.stats[i][hpIndex] <= 0) {
				this.battleState.stats[i][hpIndex] = 1;
			}
			fillIntArray(this.battleState.statusTurns[i], 0);
			fillIntArray(this.battleState.statusValues[i], 0);
			this.battleState.sealed[i] = false;
		}
	}

	String[] statNames;          // stat names from /Att (GameLoader.loadAttributes)

	/** Counts one use of skillId by battle slot member (battleState.skillUses pairs: id, uses). */
	public final void incrementSkillUse(int member, int skillId) {
		// Only party slots have use lists. Enemy slots are skipped.
		if (member >= this.battleState.skillUses.length) {
			return; // enemies' skill uses are not counted (skillUses has the party slots only)
		}
		int[] uses = this.battleState.skillUses[member];
		if (uses != null) {
			// Uses are kept as flat (skill id, count) pairs. An unknown skill adds a new pair with
			// count 1 at the end.
			for (int i = 0; i + 1 < uses.length; i += 2) {
				if (uses[i] == skillId) {
					uses[i + 1]++;
					return;
				}
			}
		}
		int n = uses == null ? 0 : uses.length;
		// A new pair is appended by copying the list into one that is 2 entries longer.
		int[] grown = new int[n + 2];
		for (int i = 0; i < n; i++) {
			grown[i] = uses[i];
		}
		grown[n] = skillId;
		grown[n + 1] = 1;
		this.battleState.skillUses[member] = grown;
	}

	/** Learns (mode 1) or forgets (mode 0) skill skillId for character npcId. */
	public final void setSkillKnown(int npcId, int skillId, int mode) {
		if (this.skillTable == null || npcId < 0 || skillId < 0) {
			return;
		}
		short[] list = this.skillTable.extraLists[npcId];
		int n = list == null ? 0 : list.length;
		int at = -1;
		// Goes through the whole list, so at is the last match when the id appears more than once.
		for (int i = 0; i < n; i++) {
			if (list[i] == skillId) {
				at = i;
			}
		}
		// Learning an id the character already knows changes nothing. Forgetting removes only one
		// copy of it.
		if (mode == 1 && at < 0) {
			short[] grown = new short[n + 1];
			for (int i = 0; i < n; i++) {
				grown[i] = list[i];
			}
			grown[n] = (short) skillId;
			this.skillTable.extraLists[npcId] = grown;
		} else if (mode == 0 && at >= 0) {
			// n is at least 1 here, because at >= 0 means the list had an entry.
			short[] shrunk = new short[n - 1];
			for (int i = 0, j = 0; i < n; i++) {
				if (i != at) {
					shrunk[j++] = list[i];
				}
			}
			this.skillTable.extraLists[npcId] = shrunk;
		}
	}

	/** Clamps every character's level/stats after a change. */
	public final void clampNpcLevels() {
		// max stats = the profession's values at the member's level + the character's bonus row skillTable.statsTable
		// (saved per character) + the bonuses of the equipment in skillTable.slotsTable (equipBonus);
		// HP/MP keep their current value within the new maximum
		if (this.battleState == null || this.skillLevels == null) {
			return;
		}
		for (int i = 0; i < this.battleState.playerSlots; i++) {
			int npcId = this.battleState.unitIds[i];
			if (npcId < 0 || this.skillTable.typeIds[npcId] < 0) {
				continue;
			}
			Slot job = professionAtLevel(this.skillTable.typeIds[npcId], Math.max(1, this.battleState.stats[i][levelIndex]));
			// The level is capped at the profession's level cap (job.count).
			if (this.battleState.stats[i][levelIndex] > job.count) {
				this.battleState.stats[i][levelIndex] = job.count;
			}
			int[] bonus = this.skillTable.statsTable[npcId];
			for (int j = 0; j < this.statNames.length; j++) {
				if (j == levelIndex || j == expIndex) {
					continue;
				}
				// A stat's maximum is the profession's value at this level, plus the character's
				// own bonus row, plus every worn item's bonus.
				int max = job.levels[j] + (bonus != null && j < bonus.length ? bonus[j] : 0);
				short[] worn = this.skillTable.slotsTable[npcId];
				for (int k = 0; worn != null && k < worn.length; k++) {
					if (worn[k] >= 0) {
						max += equipBonus(worn[k], j, i);
					}
				}
				this.battleState.maxStats[i][j] = Math.max(0, max);
				// HP and MP keep their current value within the new maximum. Every other stat is
				// set to its maximum.
				if (j == hpIndex || j == mpIndex) {
					this.battleState.stats[i][j] = Math.min(this.battleState.stats[i][j], this.battleState.maxStats[i][j]);
				} else {
					this.battleState.stats[i][j] = this.battleState.maxStats[i][j];
				}
			}
		}
	}

	/** Shows the description of item itemId in the battle item list. */
	public final void showItemInfo(int itemId) {
		// With no item, or no item names loaded, the description is emptied.
		if (itemId < 0 || this.battleData2 == null || this.battleData2.itemNames == null) {
			wrapDescription("", this.viewWidth - 20);
			return;
		}
		int base = resolveSkillId(itemId);
		String name = base >= 0 && base < this.battleData2.itemNames.length && this.battleData2.itemNames[base] != null
				? this.battleData2.itemNames[base].toString() : "";
		wrapDescription(name + " x" + getSkillLevel(itemId), this.viewWidth - 20);
	}

	/** Uses every item of ids on the party (battle command 5). */
	public final void applyEffect(int[] ids) {
		// Every item is used by and on slot baseIndex.
		for (int i = 0; ids != null && i < ids.length; i++) {
			useBattleItem(ids[i], this.baseIndex, this.baseIndex);
		}
	}
	// ---- field / event-script state ----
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
		// Both the leader and the slot are centred on the middle of their rectangle.
		int unit = onLeader ? this.eventStates.getLongValue(0) : slot;
		if (unit < 0)
			return;
		int[] rect = this.eventStates.computeStats(this, unit);
		if (rect != null)
			setCameraPosition(false, (rect[0] + rect[2]) >> 1, (rect[1] + rect[3]) >> 1);
	}

	/** The fade with "返回" (flag 6) was cancelled by the left soft key. */
	public final void cancelFade() {
		this.flags[6] = false;
		this.flags[0] = false;
		this.flags[1] = false;
	}

	/** Before a script changes a character: the protagonist gets off the horse. */
	public final void handleForcedTarget(int characterId) {
		// -1 stands for any character. The horse is left only when it is ridden.
		if (this.forceTarget && (characterId == -1 || characterId == this.targetId)) {
			this.forceTarget = false;
			this.state = 6;
			this.slotHistory = null;
			standParty();
		}
	}

	/** Index (item id) of the item called name, -1 if none. */
	public final int findItemId(String name) {
		return findSkillIndex(name);
	}

	/** How many of item id the party has. */
	public final int getSkillLevel(int id) {
		int n = 0;
		// Adds up every entry with the id, so duplicate entries are counted together.
		for (int i = 0; i < this.itemIds.length; i++) {
			if (this.itemIds[i] == id)
				n += this.itemCounts[i];
		}
		return n;
	}

	/** Removes amount of item id (entries falling to 0 are dropped). */
	public final void reduceSkillLevel(int id, int amount) {
		// Takes from matching entries in list order until amount is used up. Asking for more than
		// the party has empties the entries without error.
		for (int i = 0; i < this.itemIds.length && amount > 0; i++) {
			if (this.itemIds[i] != id)
				continue;
			int take = Math.min(amount, this.itemCounts[i]);
			this.itemCounts[i] -= take;
			amount -= take;
		}
		// Any entry at 0 is dropped, not only those of id. The arrays stay as they are when
		// nothing fell to 0.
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
		// Negative ids and non-positive amounts are ignored, so a failed findSkillIndex (-1)
		// grants nothing.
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
		// The items are added even when the name is missing, in which case the popup shows only
		// "+amount".
		rewardQuietly(id, amount);
		String name = "";
		if (this.battleData2 != null && this.battleData2.itemNames != null && id >= 0 && id < this.battleData2.itemNames.length
				&& this.battleData2.itemNames[id] != null)
			name = this.battleData2.itemNames[id].toString();
		// Yellow for kind 2 and white otherwise. The map position is turned into a screen position
		// by subtracting the camera.
		addFloatText(name + " +" + amount, kind == 2 ? 0xffff00 : 0xffffff, x - this.cameraX, y - this.cameraY2);
	}

	/** Wraps text for the scrolling text box: lines / lineCount. */
	public final void wrapDescription(String text, int width) {
		this.lines = wrapLines(text, width);
		this.lineCount = this.lines.length;
	}

	/** Keeps the map position of a character that is not on the current map. Returns true when it was stored. */
	public final boolean storeActorState(int slot, int mapId, int x, int y, int z, boolean locked) {
		// Only character units (type 3) are kept.
		if (slot < 0 || this.eventStates == null || slot >= this.eventStates.ids.length || this.eventStates.types[slot] != 3)
			return false;
		short ch = this.eventStates.refIds[slot];
		Node n = null;
		// One Node per character. A second call for the same character updates that Node.
		for (int i = 0; i < this.fightNpcs.size() && n == null; i++) {
			if (((Node) this.fightNpcs.elementAt(i)).headId == ch)
				n = (Node) this.fightNpcs.elementAt(i);
		}
		if (n == null) {
			n = new Node();
			n.headId = ch;
			this.fightNpcs.addElement(n);
		}
		// loadMap drops a stored character's unit from the map it left (parentId)
		n.tailId = this.skillTable.kindIds[ch];
		// parentId is the current map id (cameraY), which loadMap uses to remove the unit from
		// that map. Each value is written both to the Node and to the Npc table's row.
		n.parentId = this.skillTable.delays[ch] = (short) this.cameraY;
		n.childId = this.skillTable.durations[ch] = (short) x;
		n.prevId = this.skillTable.bonuses[ch] = (short) y;
		n.nextId = this.skillTable.modifiers[ch] = (short) z;
		this.eventStates.alive[slot] = locked;
		return true;
	}

	/** A character's animation changed (op 2). */
	public final void updateSlotColor(int animId, int characterId, int unit) {
		// the unit's sprite id lives in skillTable.kindIds (set by setCharacterState); a party member's follower
		// position must show the new animation at once, so its cached bounds are dropped
		if (unit >= 0 && this.eventStates != null && unit < this.eventStates.ids.length) {
			// Drops the unit's cached rectangles so they are worked out again.
			this.eventStates.statsCache[unit] = null;
			this.eventStates.baseCache[unit] = null;
		}
	}

	public final void startAction(int[] itemIds) {
		openShop(itemIds);
	}

	public final void openDetail(int characterId, int detailId, boolean hasValues, int[] values) {
		if (characterId < 0 || this.skillTable == null || characterId >= this.skillTable.typeIds.length)
			return;
		// A negative detailId leaves the profession unchanged.
		if (detailId >= 0)
			this.skillTable.typeIds[characterId] = (byte) detailId;
		if (hasValues && values != null) {
			// the character's own bonus row (saved per character), added to the profession's values
			int[] row = new int[this.statNames.length];
			// A longer values list is cut to the stat count, and a shorter one leaves the rest of
			// the row at 0.
			for (int i = 0; i < values.length && i < row.length; i++)
				row[i] = values[i];
			this.skillTable.statsTable[characterId] = row;
		}
		clampNpcLevels();
	}

	public final void resetCharacter(int characterId) {
		int m = battleSlotOf(characterId);
		if (m < 0)
			return;
		// Also clears the skill list, so the next skill initialisation starts from the
		// profession's list.
		this.battleState.stats[m][levelIndex] = 1;
		this.battleState.maxStats[m][levelIndex] = 1;
		this.battleState.stats[m][expIndex] = 0;
		this.skillTable.extraLists[characterId] = null;
	}

	public final void initCharacterStats(int characterId) {
		int m = battleSlotOf(characterId);
		if (m < 0)
			return;
		// The new maxima are worked out first, so HP and MP can then be filled to them.
		clampNpcLevels();
		this.battleState.stats[m][hpIndex] = this.battleState.maxStats[m][hpIndex];
		this.battleState.stats[m][mpIndex] = this.battleState.maxStats[m][mpIndex];
	}

	public final void initCharacterSkills(int characterId) {
		int m = battleSlotOf(characterId);
		int job = characterId >= 0 ? this.skillTable.typeIds[characterId] : -1;
		if (m < 0 || job < 0 || this.skillLevels == null || job >= this.skillLevels.length || this.skillLevels[job] == null)
			return;
		// the profession's skills up to the level, keeping any skill learnt otherwise
		int[] skills = professionSkills(job, Math.max(1, this.battleState.stats[m][levelIndex]));
		// setSkillKnown skips skills already known, so repeating this adds nothing.
		for (int i = 0; i < skills.length; i++)
			setSkillKnown(characterId, skills[i], 1);
	}

	public final void copyShorts(short[] from, short[] to) {
		System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length));
	}


	/** Applies skill data to character characterId (op 28, after setSkillKnown). */
	public final void applyEffect(int characterId, SkillData skill, int level) {
		// op 28 after setSkillKnown(.., 0): the learnt skill's numbers change the character's maximum stats,
		// so the battle slot is brought in line (HP/MP kept within the new maximum)
		if (skill != null && battleSlotOf(characterId) >= 0)
			clampNpcLevels();
	}

	/** An item reference (BattleRenderer reads requiredItem.id). */
	static final class ItemRef {
		int id = -1; // the hoe 神农锄, set by applyGroupEffects once the item names are loaded
	}
	// ================= resource loading =================
	// ---- Var configuration (in file order) ----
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

	// ---- map header ----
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

	// ---- battle constants (Fight) ----
	int baseA;
	int baseB;
	int baseC;

	// ---- save slots (RMS) ----
	int maxSlot = 1; // two save slots (GameController: cmdMax = 1 on pages 32/33)
	int[] recordSizes = new int[2];
	byte[][] recordData = new byte[2][];
	int[][] partyMembers = new int[2][0];
	boolean[] extraFlags = new boolean[8];

	// ---- battle UI images ----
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
		// The candidates are tried in order, and the first name found wins.
		for (int c = 0; c < candidates.length; c++) {
			for (int i = 0; i < this.statNames.length; i++) {
				if (this.statNames[i] != null && this.statNames[i].equals(candidates[c]))
					return i;
			}
		}
		// When no name matches and the fallback position is past the Att file's stats, column 0 is
		// used.
		return fallback < this.statNames.length ? fallback : 0;
	}

	/** Called by GameLoader.loadAttributes once statNames is read: finds the stat columns by name (positional fallback). */
	public final void initStatIndices() {
		levelIndex = statIndexOf(new String[] { "等级" }, 0);
		expIndex = statIndexOf(new String[] { "经验" }, 1);
		hpIndex = statIndexOf(new String[] { "生命", "体力", "HP" }, 2);
		mpIndex = statIndexOf(new String[] { "武技", "内力", "法力", "真气", "MP" }, 3);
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
	public final int partySize() {
		return this.learnedCount;
	}

	/** New game: the leader unit (extra[0], found by loadMap from curSlot) becomes party member 0. */
	public final void startParty(int npcId) {
		joinParty(npcId, null);
	}

	/** Marks "a game is in progress" (the main menu then offers 继续). */
	public final void markGameInProgress() {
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
		// A character already in the party is ignored, and learnedCount does not change.
		for (int i = 0; i < this.partyIds.length; i++) {
			if (this.partyIds[i] == npcId)
				return;
		}
		int member = this.learnedCount;
		short[] grown = new short[this.partyIds.length + 1];
		System.arraycopy(this.partyIds, 0, grown, 0, this.partyIds.length);
		grown[this.partyIds.length] = (short) npcId;
		this.partyIds = grown;
		// the field reads the party as learnedIds (character ids, leader first) and teamFlags (member follows the leader)
		if (member >= this.learnedIds.length) {
			short[] ids = new short[member + 1];
			System.arraycopy(this.learnedIds, 0, ids, 0, this.learnedIds.length);
			this.learnedIds = ids;
		}
		this.learnedIds[member] = (short) npcId;
		// Members beyond the 8 follow flags are added without a flag.
		if (member < this.teamFlags.length)
			this.teamFlags[member] = true;
		this.learnedCount++;
		initBattleSlot(member, npcId);
		UnitTable units = this.eventStates;
		if (units == null || units.ids == null || units.extra == null || member >= units.extra.length)
			return;
		int unit = units.extra[member];
		if (unit < 0) {
			// A new member's unit takes a slot in the party area at the end of the unit table:
			// member 1 uses the second slot of that area.
			unit = units.ids.length - units.extra.length + member;
			if (unit < 0 || unit >= units.ids.length)
				return;
			int leader = units.extra[0];
			units.ids[unit] = (short) unit;
			units.types[unit] = 3;
			units.refIds[unit] = (short) npcId;
			if (leader >= 0) {
				// The new unit appears on the leader's position and facing.
				units.atkValues[unit] = units.atkValues[leader];
				units.defValues[unit] = units.defValues[leader];
				units.rangeValues[unit] = units.rangeValues[leader];
				units.ranks[unit] = units.ranks[leader];
			}
			units.sizes[unit] = 2;
			units.tags[unit] = 1;
			// alive stays false for a member who follows. applyGroupEffects sets it for one who
			// does not.
			units.alive[unit] = false;
			units.statsCache[unit] = null;
			units.baseCache[unit] = null;
			units.extra[member] = (short) unit;
		}
		if (loader != null && this.skillTable != null) {
			short[] anims = this.skillTable.snapshot(npcId);
			for (int i = 0; i < anims.length; i++) {
				// Animation ids of 0 are skipped. The rest go into loader's batch to be loaded.
				if (anims[i] != 0)
					loader.addIdShort(anims[i]);
			}
		}
	}

	/** After loadMap placed the units: draw order = every unit slot up to lastSlot; followers start on the leader. */
	public final void arrangeUnits(int lastId, int lastSlot, GameLoader loader) {
		if (this.eventStates == null || this.eventStates.ids == null)
			return;
		int count = Math.min(lastSlot + 1, this.eventStates.ids.length);
		// The order array is only replaced when it is too short, so a longer one from a larger map
		// is reused.
		if (this.orderIds == null || this.orderIds.length < count)
			this.orderIds = new short[this.eventStates.ids.length];
		// Slots past lastSlot are marked -1, which isBlocked and the drawing skip.
		for (int i = 0; i < this.orderIds.length; i++)
			this.orderIds[i] = (short) (i < count ? i : -1);
		int leader = this.eventStates.getLongValue(0);
		if (leader < 0 || this.slotHistory == null)
			return;
		// Every history step of every follower starts on the leader's spot, so followers begin on
		// the leader rather than on old positions.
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
		// the # action's tool (BattleRenderer.tryStartBattle): 神农锄, the only field tool besides the horse
		if (this.requiredItem.id < 0 && this.battleData2 != null && this.battleData2.itemNames != null)
			this.requiredItem.id = findSkillIndex("神农锄");
		if (this.eventStates == null || this.eventStates.extra == null)
			return;
		short leader = this.eventStates.extra[0];
		if (leader < 0)
			return;
		// Member 0 is the leader, so only followers are handled.
		for (int i = 1; i < this.learnedCount && i < this.eventStates.extra.length; i++) {
			short member = this.eventStates.extra[i];
			if (member < 0)
				continue;
			// mounted: the followers ride along hidden (animation 252 stays in skillTable.kindIds) on the leader's spot;
			// a member who left the party (op 26) is not drawn on the new map
			if (this.forceTarget) {
				// While mounted, followers are placed on the leader's spot.
				this.eventStates.atkValues[member] = this.eventStates.atkValues[leader];
				this.eventStates.defValues[member] = this.eventStates.defValues[leader];
				this.eventStates.rangeValues[member] = this.eventStates.rangeValues[leader];
			}
			// A member whose follow flag is cleared is not drawn on the new map.
			if (this.teamFlags != null && i < this.teamFlags.length && !this.teamFlags[i])
				this.eventStates.alive[member] = true;
		}
	}

	/** Reads every save slot's whole record into recordData[0..maxSlot] / recordSizes[] (size <= 4 = empty slot). */
	public final void loadRecords() {
		javax.microedition.rms.RecordStore rs = null;
		try {
			rs = openSaveStore();
			for (int i = 0; i <= this.maxSlot; i++) {
				this.recordSizes[i] = rs.getRecordSize(2 * i + 1);
				// Stores null for an empty record, so recordData[i] is null whenever the slot has
				// no data.
				this.recordData[i] = this.recordSizes[i] > 0 ? rs.getRecord(2 * i + 1) : null;
			}
		} catch (Exception e) {
			System.out.println("loadRecords: " + e);
		} finally {
			closeStore(rs);
		}
	}
	// ==== in-game menu (screenMode 600) ====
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
	boolean infoPopupOpen; // item info popup (查看) is open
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
	// the refining result shows once fadeAmount (the loading bar's field, shared with the refining slide) has slid the two slots together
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
	int platform;                 // the device id of the Var file (GameLoader forces it to 0)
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
		if (this.bgImage == null) {
			this.bgImage = loadImageOrBlank("/bg.png"); // highlight of the selected main-list entry
		}
		loadRecipes();
		// The popup is half the width of the ninth label, rounded up.
		this.tipWidth = (this.font.stringWidth(labelNames[8]) + 1) >> 1;
		this.executeIndex = -1;
		// executeIndex ends as the last party slot in use, or -1 when there is none.
		for (int i = 0; i < this.battleState.playerSlots; i++) {
			if (this.battleState.unitIds[i] >= 0) {
				this.executeIndex = i;
			}
		}
		// A shown member index past the new last slot falls back to the protagonist.
		if (this.selectedSkill > this.executeIndex) {
			this.selectedSkill = this.noSelection;
		}
		this.offsetX = 0;
		this.headerIndex = 0;
		this.subOpen = false;
		this.inSubMode = false;
		this.infoPopupOpen = false;
		this.noticeShown = false;
		this.exitFlag = false;
		this.pendingAction = 0;
		this.listX = -165;
	}

	/** Skills page: restart the slide-in of the list and the description scroll. */
	public void restartSkillPage() {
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
		// With align 2, lines end at textX, which puts the widest line's right edge where a
		// centred block would end. With align 1, lines start where the first line would start if
		// centred.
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
		// dialogStep runs 0..3, and the box grows in thirds around its centre. A 180 px wide box
		// is 60, 120 and then 180 px wide.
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
			// The tens digit can be chosen only when the maximum reaches 10.
			if (this.quantity >= 10) {
				this.quantityMode = 1 - this.quantityMode;
			}
		} else if (this.keysPressed[14]) {
			value -= this.quantityMode == 0 ? 10 : 1;
		} else if (this.keysPressed[15]) {
			value += this.quantityMode == 0 ? 10 : 1;
		}
		// A value out of range is pulled back rather than refused. With a maximum of 25, adding
		// ten to 21 gives 25.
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
	public void handleStatusPageInput() {
		if (this.executeIndex <= 0) {
			return;
		}
		if (this.keysPressed[14] || this.keysPressed[16]) {
			this.selectedSkill--;
			// Cycles through members noSelection..executeIndex and wraps at both ends.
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
	public void handleBagInput() {
		if (this.keysPressed[13]) {
			if (this.pendingAction == 11) {
				this.pendingAction = 0;
				this.actionCode = 11;
				// Back on the refining page, the description shows the selected slot's item, or
				// the instructions when the slot is empty.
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
		// With an empty bag, only the back key works.
		if (this.lastItemIndex < 0) {
			this.itemScroll = 0;
			return;
		}
		boolean moved = true;
		if (this.keysPressed[14]) {
			this.cursor--;
			// Both ends wrap: up from the first row goes to the last.
			if (this.cursor < 0) {
				this.cursor = this.lastItemIndex;
			}
		} else if (this.keysPressed[15]) {
			this.cursor++;
			if (this.cursor > this.lastItemIndex) {
				this.cursor = 0;
			}
		} else {
			moved = false;
		}
		// also after a tab change or a sale shortened the list
		if (this.cursor < this.itemScroll) {
			this.itemScroll = Math.max(0, this.cursor);
		} else if (this.cursor >= this.itemScroll + this.maxVisible) {
			this.itemScroll = this.cursor - this.maxVisible + 1;
		}
		// The description changes only when the cursor moved.
		if (moved) {
			showItemInfo(this.itemIds2[this.cursor]);
		}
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
				// Wrapping to the last skill puts it on the lowest visible row, or on its own row
				// when the list is shorter.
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
	public void leavePage(int code) {
		// Leaving the refining page empties both slots and stops its animation.
		if (code == 11) {
			fillIntArray(this.actionIds, -1);
			this.hoverIndex2 = -1;
			this.autoBattle = false;
		}
		this.pendingAction = 0;
		this.actionSub = 0;
		this.actionCode = 2;
	}

	/** Save / load slot pages (actionCode 32 save, 33 load). */
	public void handleSaveSlotInput() {
		if (this.keysPressed[14]) {
			this.cursorIndex = this.cursorIndex <= 0 ? this.cmdMax : this.cursorIndex - 1;
		} else if (this.keysPressed[15]) {
			this.cursorIndex = this.cursorIndex >= this.cmdMax ? 0 : this.cursorIndex + 1;
		} else if (this.keysPressed[12] || this.keysPressed[18]) {
			if (this.actionCode == 32) {
				// An empty slot is written at once. A filled one asks first, with message box type
				// 6.
				if (slotEmpty(this.cursorIndex)) {
					saveAndTell();
				} else {
					setTextLines(new String[] { "\u8986\u76d6\u5b58\u6863\uff1f" }, 6, 0);
				}
			} else if (!loadSlot(this.cursorIndex)) {
				setTextLines(new String[] { "\u8be5\u5b58\u6863\u4e3a\u7a7a" }, 0, 0);
			}
		} else if (this.keysPressed[13]) {
			this.actionSub = 0;
			this.actionCode = 2;
		}
	}

	/** Message box type 6: confirm the save. */
	public void handleSaveConfirm() {
		if (this.keysPressed[12] || this.keysPressed[18]) {
			saveAndTell();
		} else if (this.keysPressed[13]) {
			this.exitFlag = false;
		}
	}

	/** Saves to slot cursorIndex (saveSlot re-reads the slot list) and tells the result in a message box. */
	private void saveAndTell() {
		this.exitFlag = false;
		setTextLines(new String[] { saveSlot(this.cursorIndex) ? "\u4fdd\u5b58\u6210\u529f" : "\u4fdd\u5b58\u5931\u8d25" }, 0, 0);
	}

	/** Target choice: the selected member, or -1 = the whole party. */
	public void resetSelection(boolean all) {
		// A shown member that no longer exists falls back to the protagonist before it is used as
		// the target.
		if (this.selectedSkill < this.noSelection || this.selectedSkill > this.executeIndex) {
			this.selectedSkill = this.noSelection;
		}
		this.savedSelection = all ? -1 : this.selectedSkill;
	}

	/** Active tasks (state 1 = taken and not done) of the Task table. */
	public int[] activeTaskIds() {
		int n = 0;
		// Counted first and filled after, so the array holds exactly the tasks in state 1.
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
		if (this.effects != null && skillId >= 0 && skillId < this.effects.length && this.effects[skillId] != null) {
			this.effects[skillId].loadSkills(this, skillId); // the cost/effect labels the skill use reads
		}
		SkillInfo s = findEffect(skillId);
		String text = s == null ? "" : s.name;
		if (s != null && s.costs != null && mpIndex < s.costs.length && s.costs[mpIndex] != null) {
			// The MP cost is shown without its sign.
			text = text + " \u6b66\u6280\u503c" + Math.abs(parseStatusValue(s.costs[mpIndex], mpIndex, member));
		}
		wrapDescription(text, this.viewWidth - 20);
	}

	/** Skill ids of party member id (the skills page list). */
	public int[] getActiveIds(int memberId) {
		return getKnownSkillIds(memberId);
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
		// Ids from the base item count up are strengthened items, with row id - base. With 120
		// base items, id 123 is row 3, whose first entry is the base item.
		if (itemId >= base && this.mergeTable != null && itemId - base < this.mergeTable.length) {
			return this.mergeTable[itemId - base][0];
		}
		return itemId;
	}

	/** Row of a strengthened item in mergeTable; a base item id is returned unchanged. */
	public int strengthenRow(int itemId) {
		int base = baseItemCount();
		return itemId >= base ? itemId - base : itemId;
	}

	/** How many times the item has been strengthened. */
	public int strengthenCount(int itemId) {
		int base = baseItemCount();
		if (itemId >= base && this.mergeTable != null && itemId - base < this.mergeTable.length) {
			// A row is the base item followed by one material per strengthening, so its length
			// minus 1 is the count.
			return this.mergeTable[itemId - base].length - 1;
		}
		return 0;
	}

	/** First strengthening row: { equipment, material } of the two refining slots. */
	public int[] firstStrengthenRow(int firstBase) {
		// The kind-1 item of the two refining slots becomes the equipment and goes first in the
		// row.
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
		short[] slots = this.skillTable.slotsTable[this.battleState.unitIds[member]];
		int old = slot >= 0 && slot < slots.length ? slots[slot] : -1;
		for (int s = 0; s < cur.length; s++) {
			// The shown value is the current stat plus the new item's bonus minus the bonus of
			// what the slot holds now. An empty slot (-1) has no bonus.
			this.statValues[s] += equipBonus(itemId, s, member) - equipBonus(old, s, member);
		}
	}

	/** Item ids in the bag of category kind (battleData2.kinds of the base item); the money is not listed. */
	public int[] collectActiveSkills(int kind) {
		int n = 0;
		for (int i = 0; i < this.itemIds.length; i++) {
			// The money item is never listed. Entries at count 0 are skipped as well.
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
			if (!canEquip(this.battleState.unitIds[target], resolveSkillId(itemId))) {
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
	public boolean useItemInMenu(int itemId, int user, int target) {
		int base = resolveSkillId(itemId);
		String[] fx = itemEffects(base);
		boolean revive = this.battleData2.isInCategory(base, this.battleData2.TYPE_4);
		// A target of -1 covers party slots 0..executeIndex.
		int first = target < 0 ? 0 : target;
		int last = target < 0 ? this.executeIndex : target;
		boolean used = false;
		for (int t = first; t <= last; t++) {
			// Fallen members are affected only by revive items.
			if (this.battleState.stats[t][hpIndex] > 0 || revive) {
				addNpcValue(t, hpIndex, parseStatusValue(fx[hpIndex], hpIndex, t), false);
				addNpcValue(t, mpIndex, parseStatusValue(fx[mpIndex], mpIndex, t), false);
				used = true;
			}
		}
		// Nothing is used up when no member could take the effect.
		if (!used) {
			setTextLines(new String[] { "\u65e0\u6cd5\u4f7f\u7528\u8be5\u9053\u5177\uff01" }, 0, 0); // 无法使用该道具！
			return false;
		}
		reduceSkillLevel(itemId, 1);
		// Runs after the counts change, so the stats and their maxima are made consistent again.
		clampNpcLevels();
		return true;
	}

	/** Whether character memberId may equip base item baseItem. */
	public boolean canEquip(int memberId, int baseItem) {
		// ItemLoader.frames[item]: the professions (Npc typeIds) that may equip it; an empty list = everyone
		if (baseItem < 0 || memberId < 0) {
			return false;
		}
		byte[] allowed = this.battleData2.frames[baseItem];
		// An item with no profession list can be worn by every profession.
		if (allowed == null || allowed.length == 0) {
			return true;
		}
		for (int i = 0; i < allowed.length; i++) {
			if (allowed[i] == this.skillTable.typeIds[memberId]) {
				return true;
			}
		}
		return false;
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
	public void resetSkillUses(int member, int skillId) {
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
		int npc = this.battleState.unitIds[member];
		if (effect.soundId < 0 || npc < 0) {
			return;
		}
		// The lower skill is removed before the upgraded one is added.
		setSkillKnown(npc, effect.skillId, 0);
		setSkillKnown(npc, effect.soundId, 1);
		// Refreshes the list only while the skills page is open.
		if (this.screenMode == 600 && this.actionCode == 6) {
			this.controller.refreshItems(false);
		}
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
	public int indexOfValue(short[] array, short value, int from) {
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
		// Each call halves the distance, with at least one step. From -165 towards 0: -83, -42,
		// -21, -11, -6, -3, -2, -1, 0.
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
		// Starts at 8 at least and doubles: 0 becomes 8, then 16, 32, and so on until it reaches
		// target.
		return Math.min(target, Math.max(8, value * 2));
	}

	/** Id shown on screen row row of a list scrolled to first with count entries (itemIds2), -1 = empty row. */
	public int listIdAtRow(int row, int first, int count, int visible) {
		int i = first + row;
		// Rows past the visible count, past the list or before its start give -1.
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
		// The bar fill is cur * len / max, kept within 0..len. A max of 0 gives an empty bar. With
		// len 40, cur 50 and max 100 the fill is 20.
		int fill = max > 0 ? Math.max(0, Math.min(len, cur * len / max)) : 0;
		setColor(0x453119);
		fillRect(x, y, len + 2, 5);
		setColor(color);
		fillRect(x + 1, y + 1, fill, 3);
	}

	/** The wrapped lines (wrapDescription) in a box of height h; long texts scroll by themselves. */
	public void drawDescriptionLines(int x, int y, int h) {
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
	public void drawDescriptionPanel(int x1, int y1, int x2, int y2, boolean framed) {
		if (framed) {
			drawFramedPanel(x1, y1, x2 - x1, y2 - y1, 0x82623C, 0xC4AC88, 0, false, 4, 4);
		}
		drawDescriptionLines(x1 + 8, y1 + 8, y2 - y1 - 16);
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
	// ===== screen / drawing state =====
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
	boolean suspended; // the phone hid the game: the loop waits, the 暂停 box shows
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
	int expMultiplier = 1;
	boolean isSeeking;
	boolean isBossPending;
	boolean confirmFlagA;
	boolean confirmFlagB;
	boolean specialOfferMode;
	boolean isRetry;
	boolean isPaid;
	// battle painter (screenMode 500)
	static int hpIndex;
	static int mpIndex;
	static int levelIndex;
	static int expIndex;
	int nextState;
	int baseIndex;
	int lastValue;
	int pendingParam;
	int selectedIndex = -1;
	boolean allAttack;
	int actionPhase;
	int actionCount = 1;
	int messageX = 4;
	int bgPattern;
	int pendingFade = -1;
	int fadeLevel;
	Image[] iconImages = new Image[14]; // ui0.png .. ui13.png (GameLoader.loadUiImages)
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
		// The font and its metrics are set before any screen is painted. initBuffers reads them
		// again when the canvas size changes.
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		this.fontHeight = this.font.getHeight();
		this.lineHeight = this.fontHeight;
		this.buttonWidth = this.font.charWidth('\u5426');
	}

	// ===== drawing primitives on graphics (set each frame by GameRenderer2.paint) =====

	/** Called by GameCanvas when the canvas size changes (screenWidth/screenHeight already set). */
	public final void initBuffers() {
		this.fontHeight = this.font.getHeight();
		this.lineHeight = this.fontHeight;
		this.buttonWidth = this.font.charWidth('\u5426');
		this.viewWidth = this.screenWidth;
		this.viewHeight = this.screenHeight;
		// The off-screen buffer holds two tiles more than the view. A 240 px wide view with 16 px
		// tiles gives (15 + 2) * 16 = 272.
		this.bufferWidth = (this.viewWidth / this.tileWidth + 2) * this.tileWidth;
		this.bufferHeight = (this.viewHeight / this.tileHeight + 2) * this.tileHeight;
		// The scroll steps are one tile less than the buffer: 256 for the example above.
		this.scrollStepX = this.bufferWidth - this.tileWidth;
		this.scrollStepY = this.bufferHeight - this.tileHeight;
		// Dropping the buffer makes the next paint create one at the new size.
		this.buffer = null;
		this.clipEnabled = true;
	}

	/** Keeps the field camera inside the map. */
	public final void clampCamera() {
		// On a map smaller than the view the maximum is negative. The lower bound is checked after
		// it, so the camera ends at 0.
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
	public final void drawMirrored(Image image, int x, int y) {
		if (image != null) {
			// Transform 2 is the MIDP mirror, and anchor 20 is TOP | LEFT.
			this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, 20);
		}
	}

	/** Draws the part (sx, sy, w, h) of image at (x, y). */
	public final void drawImageClipped(int sx, int sy, int w, int h, int x, int y, Image image) {
		if (image == null || w <= 0 || h <= 0) {
			return;
		}
		// Too wide or too tall a source rectangle is cut at the image's edge.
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
		// The tile index counts row by row across the strip. A 100 px wide image with 10 px tiles
		// puts index 13 at column 3, row 1.
		int cols = Math.max(1, image.getWidth() / w);
		drawImageClipped(index % cols * w, index / cols * h, w, h, x, y, image);
	}

	public final int countDigits(int value) {
		int n = 1;
		// The sign is not counted: -250 has 3 digits, and 0 has 1.
		value = Math.abs(value);
		while (value >= 10) {
			value /= 10;
			n++;
		}
		return n;
	}

	/** Draws value with the digit strip image (digit d = tile d, each w x h), left to right from (x, y); returns the width drawn. */
	public final int drawNumber(Image digits, int value, int x, int y, int w, int h) {
		// The sign is dropped: -25 is drawn as 25. Each character's code minus '0' selects its
		// tile.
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
		// The unsigned shift makes the random value non-negative before the modulo, so the result
		// is in 0..bound-1.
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
		// Four copies offset by one pixel form the outline under the text.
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

	/** setClipEnabled(false) restores the full-screen clip. */
	public final void setClipEnabled(boolean enabled) {
		// The full-screen clip is restored only when a clip was on, which saves a call on every
		// primitive.
		if (!enabled && this.clipEnabled) {
			this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		}
		this.clipEnabled = enabled;
	}

	/**
	 * Framed panel: 1-pixel outline in outlineColor, a frame band of frameColor (border pixels wide,
	 * corners cut by corner pixels), filled with fillColor (half transparent when translucent).
	 */
	int[] panelPixels; // translucent fill of drawFramedPanel
	int panelColor;

	public final void drawFramedPanel(int x, int y, int w, int h, int frameColor, int fillColor, int outlineColor,
			boolean translucent, int border, int corner) {
		setClipEnabled(false);
		Graphics g = this.graphics;
		// The corner cut is at most a quarter of the shorter side. For a 100 x 28 panel with
		// corner 2 that is min(2, 7) = 2.
		int c = Math.min(corner, Math.min(w, h) >> 2);
		g.setColor(outlineColor);
		// The two overlapping rectangles form the outline with the corners cut off. The third
		// fill, used only when corners are cut, rounds the cut one pixel in.
		g.fillRect(x + c, y, w - (c << 1), h);
		g.fillRect(x, y + c, w, h - (c << 1));
		if (c > 0) {
			g.fillRect(x + 1, y + 1, w - 2, h - 2);
		}
		g.setColor(frameColor);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		// The inner area starts border + 1 pixels in, one for the outline plus the band. Too small
		// a panel stops after the frame.
		int b = border + 1;
		int iw = w - (b << 1);
		int ih = h - (b << 1);
		if (iw <= 0 || ih <= 0) {
			return;
		}
		if (translucent) {
			g.setColor(outlineColor);
			g.drawRect(x + b - 1, y + b - 1, iw + 1, ih + 1);
			// The fill gets alpha 0xb0, about 69 % opaque, whatever alpha the caller's colour had.
			int argb = 0xb0000000 | (fillColor & 0xffffff);
			// MicroEmulator's drawRGB does not clip: keep the block on the screen (menu cards slide in from outside);
			// one call per panel
			int x0 = Math.max(x + b, 0);
			int y0 = Math.max(y + b, 0);
			int rw = Math.min(x + b + iw, this.screenWidth) - x0;
			int rh = Math.min(y + b + ih, this.screenHeight) - y0;
			if (rw > 0 && rh > 0) {
				// The pixel block is rebuilt only when it is too small or the colour changed.
				// drawRGB with scan length rw reads only the first rw*rh entries, so a larger
				// array left by an earlier panel can be reused.
				if (this.panelPixels == null || this.panelPixels.length < rw * rh || this.panelColor != argb) {
					this.panelPixels = new int[Math.max(rw * rh, this.panelPixels == null ? 0 : this.panelPixels.length)];
					this.panelColor = argb;
					for (int i = 0; i < this.panelPixels.length; i++) {
						this.panelPixels[i] = argb;
					}
				}
				g.drawRGB(this.panelPixels, 0, rw, x0, y0, rw, rh, true);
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
			// Only the pieces whose layer equals frame are drawn, so frame numbers are 1-based as
			// drawUnit passes them.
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
			// A source rectangle that is empty or outside the image falls back to the whole image,
			// so a bad table entry still draws something.
			if (w <= 0 || h <= 0 || sx < 0 || sy < 0 || sx + w > img.getWidth() || sy + h > img.getHeight()) {
				sx = 0;
				sy = 0;
				w = img.getWidth();
				h = img.getHeight();
			}
			// A piece's own flip and the caller's flip cancel out. Transform 2 is the MIDP mirror
			// and anchor 20 is TOP | LEFT.
			boolean mirror = this.battleData.groups[anim].flipFlags[j] != (flip != 0);
			g.drawRegion(img, sx, sy, w, h, mirror ? 2 : 0, x + this.battleData.groups[anim].dxs[j], y + this.battleData.groups[anim].dys[j], 20);
		}
	}

	/** Draws map unit `unit` (UnitTable index) with its top-left at (x, y); w/h is the visible area. */
	public final void drawUnit(Graphics g, int unit, int x, int y, int w, int h) {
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
			// Type 2 units name their animation directly. Type 3 units name a character, whose
			// animation comes from skillTable.kindIds.
			int anim = t.types[unit] == 2 ? ref : this.skillTable.kindIds[ref];
			int frames = anim >= 0 && anim < this.battleData.frameCounts.length ? this.battleData.frameCounts[anim] : 1;
			// Frames run 1..frames as frameTick advances. An animation with no frame count always
			// shows frame 1.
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
		// The vertical bar fills from the bottom, 2 pixels narrower and shorter than fill. With
		// len 40 and fill 20 the coloured part is 18 px from y + 21.
		fillRect(x + 1, y + 1 + (len - 2 - Math.max(0, fill - 2)), 2, Math.max(0, fill - 2));
	}

	/** The loading tip (Tips resource, actors.thirdName) on a black screen. */
	public final void drawUnitInfo() {
		if (this.actors == null || this.actors.thirdName == null || this.actors.thirdName.length() == 0) {
			return;
		}
		String[] rows = wrapLines(this.actors.thirdName, this.screenWidth - 20);
		// Centres the tip's block of lines vertically on the screen.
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
			// Consecutive line breaks give empty lines. A single trailing break adds none, because
			// only a non-empty rest is kept.
			if (c == '\n') {
				v.addElement(cur.toString());
				cur.setLength(0);
				continue;
			}
			// A line always takes at least one character, even one wider than width, so an
			// over-wide glyph cannot give endless empty lines.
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
	public final void drawLeftTriangle(int x, int y, int anchor) {
		setClipEnabled(false);
		setColor(0xffffff);
		this.graphics.fillTriangle(x, y + 5, x + 8, y, x + 8, y + 10);
	}

	/** Right-pointing arrow (main menu), top-left at (x, y). */
	public final void drawRightTriangle(int x, int y, int anchor) {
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
		// The width is sized for a 7-digit amount, so the box does not change width as the gold
		// changes.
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
		// The box is moved up so that it stays on the screen.
		y = Math.min(y, this.screenHeight - h);
		setColor(0x251717);
		fillRect(x, y, w, h);
		setColor(0x82623c);
		drawRect(x, y, w - 1, h - 1);
		drawOutlinedString(text, x + 4, y + 1, 0, 0xffffff);
	}

	/** Count of the gold item in the inventory. */
	public final int getGoldCount() {
		return this.battleData2 == null ? 0 : getSkillLevel(getCurrentSkillId());
	}

	// ----- SMS prompt pages (screenMode 900), painted by GameRenderer2 -----

	/** Framed message in the middle of the screen; with soft keys if keys. */
	private void drawPrompt(String text, boolean leftKey, boolean rightKey) {
		setClipEnabled(false);
		setColor(0);
		fillRect(0, 0, this.screenWidth, this.screenHeight);
		int w = this.screenWidth - 20;
		String[] rows = wrapLines(text, w - 16);
		// The wrap width leaves 8 px of padding inside the panel on each side.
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
		drawShop();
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
				// A status is shown only while both its turns and its value are non-zero. Icons
				// are 15 px on a 16 px pitch: the fifth status starts the second row.
				drawTiledImage(x + (n & 3) * 16, y + (n >> 2) * 16, 15, 15, j, this.bufImage);
				n++;
			}
		}
	}

	/** Row box of a list: name rows from first, cursor row highlighted. */
	private void drawListBox(int x, int y, int w, String[] names, int first, int rows, int cursor) {
		int rowH = this.lineHeight + 4;
		// Each row is lineHeight + 4 high, plus 6 px of padding above and below.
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
			// The list slides 55 px a frame: from -165 it reaches 0 in three frames.
			this.slideX = Math.min(0, this.slideX + 55);
		}
		String[] names = new String[this.itemIds2.length];
		for (int i = 0; i < names.length; i++) {
			SkillInfo s = findEffect(this.itemIds2[i]);
			names[i] = s == null ? "" : s.name;
		}
		int rows = Math.max(1, this.maxVisible);
		// The first row shown is the cursor index minus its screen row.
		int first = Math.max(0, this.pageIndex - this.animTimer);
		drawListBox(this.slideX + 4, 4, 150, names, first, rows, this.pageIndex);
		drawListHint();
	}

	/** The cursor's name and cost (wrapDescription lines) in the battle's bottom bar, unless a notice is shown there. */
	private void drawListHint() {
		// A notice in the bottom bar hides the cursor's description.
		for (int i = 0; i < this.floatTexts2.size(); i++) {
			if (((Label) this.floatTexts2.elementAt(i)).offset == 1) {
				return;
			}
		}
		if (this.lines != null && this.lineCount > 0 && this.lines[0] != null) {
			boolean menu = this.screenMode == 600; // the in-game menu's dark page, else the battle's 240 px bottom bar
			setColor(menu ? 0xffffff : 0);
			// Outside the menu, 120 is the middle of a 240 px wide bottom bar.
			drawString(this.lines[0], menu ? this.screenWidth >> 1 : 120, this.screenHeight - 32 + ((32 - this.lineHeight) >> 1), 17);
		}
	}

	/** Item list (itemIds2 = item ids, cursor, itemScroll = first row); in the menu below the bag's tabs, the popup beside the cursor. */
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
		int y = this.screenMode == 600 ? 48 : 4;
		int first = Math.max(0, this.itemScroll);
		drawListBox(4, y, 150, names, first, rows, this.cursor);
		this.hoverX = 4 + 150;
		// The popup is placed right of the list and on the cursor's row.
		this.hoverY = y + 6 + (this.cursor - first) * (this.lineHeight + 4);
		drawListHint();
	}

	/** Save-slot page (main menu page 100 = load, in-game pages 32/33 = save/load): one row per slot, cursorIndex highlighted. */
	public final void drawTabs() {
		drawHeader();
		// One row for each save slot, from 0 to maxSlot.
		int n = this.maxSlot + 1;
		String[] names = new String[n];
		for (int i = 0; i < n; i++) {
			names[i] = slotLabel(i); // save time, map name, level read by loadSlots
		}
		drawListBox(10, 40, this.screenWidth - 20, names, 0, Math.max(1, n), this.cursorIndex);
		drawLeftArrow();
		drawRightArrow();
	}
	// ---- soft key codes ----
	static final int LEFT_SOFT_KEY = -6;
	static final int RIGHT_SOFT_KEY = -7;
	// soft keys of the device ids 2/3/10 (Motorola style)
	static final int LEFT_ARROW_KEY = -21;
	static final int RIGHT_ARROW_KEY = -22;

	// ---- splash and loop state ----
	long fadeStartTime;
	int fadeDelay = 1500;
	int fadeExtraDelay = 1500;
	boolean fadeActive; // GameCanvas's thread repaints while this is set
	int pendingAction;
	Image menuBgImage;

	// ---- key state ----
	boolean[] keysDown = new boolean[20];
	boolean[] keysPressed = new boolean[20];
	boolean inputReady;
	boolean inputDirty;
	boolean touched;

	// ---- sound ----
	String nextSound; // main-menu music (never set: the title has none)
	String lastSound;
	int lastLoops = -1;

	// ---- screen fades ----
	int flagCount = 32; // flags has 32 entries
	int loadStage2;

	// ---- field ----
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
	int timeout; // animation id of the field monsters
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
			// A missing or unreadable image becomes a 1 x 1 image, so drawing code never gets null
			// from here.
			return Image.createImage(1, 1);
		}
	}

	/** Clears the game progress so the loaders read a fresh game (new game or before loading a save). */
	public void reset() {
		this.resetRequested = false;
		this.loadSavePending = false;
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
		// A fresh flags array of flagCount entries, all false.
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
	public void resetMainMenu() {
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
		// Asks the VM to reclaim the dropped images before the next screen loads its own.
		System.gc();
	}

	/** Images of the main menu; true when done. */
	public boolean loadMenuImages() {
		this.menuWordImage = this.loadImageOrBlank("/menuWord.png");
		this.menuWord2Image = this.loadImageOrBlank("/menuWord2.png");
		this.logoImage = this.loadImageOrBlank("/logo.png");
		this.menuBgImage = this.loadImageOrBlank("/menuBg.png");
		if (this.boxImage == null) // scroll arrows of the text pages (also used on the field)
			this.boxImage = this.loadImageOrBlank("/box.png");
		if (this.bgImage == null) // highlight of the sound page's chosen tile
			this.bgImage = this.loadImageOrBlank("/bg.png");
		this.commendImages = new Image[2];
		for (int i = 0; i < this.commendImages.length; i++)
			this.commendImages[i] = this.loadImageOrBlank("/commend" + i + ".png");
		return true;
	}

	/** Images of the field (screenMode 300): the popup arrows of the map's float texts; the ui images the in-game menu shares with the battle. */
	public void loadGameImages() {
		if (this.boxImage == null)
			this.boxImage = this.loadImageOrBlank("/box.png");
		// The ui images are loaded once, when the first is still missing.
		if (this.iconImages[0] == null)
			new GameLoader(this).loadUiImages();
	}


	/** screenMode 800: shop input. */
	public void updateShop() {
		shopInput();
	}

	/** screenMode 900: SMS-billing prompt input. */
	public void updateBilling() {
		billingInput();
	}

	/** The spawned monster takes the template's data and starts at its spawn point. */
	public void spawnMonster(Sprite from, Sprite to) {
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
		// A monster hits at least once, and its maximum is never below its minimum.
		to.minHits = Math.max(1, from.interval);
		to.maxHits = Math.max(to.minHits, from.maxCount);
		to.pathXs = from.mongenIds;
		to.pathYs = from.rewardIds;
		to.type = from.aiType;
		to.awake = from.respawnTime;
		// The respawn time in milliseconds (seconds times 1000).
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

	// ---- field helpers ----
	boolean loadSavePending; // load the save slot cursorIndex at the next runStage

	/** Random number in [low, high] (both inclusive). */
	public int randomBetween(int low, int high) {
		if (high <= low)
			return low;
		// The range includes both ends. randomBetween(3, 5) gives 3, 4 or 5. When high <= low, low
		// is returned.
		return low + Math.abs(this.random.nextInt()) % (high - low + 1);
	}

	/** true with a chance of percent %. */
	public boolean rollPercent(int percent) {
		// A percent of 0 or less never succeeds, and 100 or more always does.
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
		// The bar stops at fadeMax. With max 100 and step 10 it is full after 10 calls.
		this.fadeAmount = Math.min(this.fadeMax, this.fadeAmount + this.fadeStep);
	}

	public void resetFade() {
		this.fadeAmount = 0;
		this.fadeCounter = 0;
	}

	/** Puts the camera centred on the leader (onLeader) or on (x, y), kept inside the map. */
	public void setCameraPosition(boolean onLeader, int x, int y) {
		// Centres on the middle of the leader's rectangle when one is found, otherwise on (x, y).
		if (onLeader && this.eventStates != null && this.eventStates.extra != null && this.eventStates.extra[0] >= 0) {
			int[] rect = this.eventStates.computeStats(this, this.eventStates.extra[0]);
			if (rect != null) {
				x = (rect[0] + rect[2]) >> 1;
				y = (rect[1] + rect[3]) >> 1;
			}
		}
		// (x, y) becomes the centre of the view. clampCamera then keeps the view on the map.
		this.cameraX = x - (this.viewWidth >> 1);
		this.cameraY2 = y - (this.viewHeight >> 1);
		this.clampCamera();
	}

	/** true when entity id, moved by (dx, dy), would run into a solid map object (the party and other monsters do not block). */
	public boolean isBlocked(short id, int dx, int dy, int dz) {
		if (this.eventStates == null || this.orderIds == null)
			return false;
		int[] box = this.eventStates.computeBase(this, id);
		// A box with no width or height is treated as having no body.
		if (box == null || box[0] == box[2] || box[1] == box[3])
			return false;
		for (int i = 0; i < this.orderIds.length; i++) {
			short other = this.orderIds[i];
			// Type 2 units never block, and neither do the party units found in extra below.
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
			// The boxes must overlap by at least a pixel to block. Boxes that only touch at an
			// edge let the move through.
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
		raiseAllSkills();
	}

	// ===== main menu (screenMode 100), return to the title =====

	/**
	 * screenMode 100: the input of the page pageIndex2 that MenuPainter draws. Page 0 is the start panel:
	 * 4/6 browse the entries (loadStage), 5/fire or the left soft key choose one. The other pages go back to it
	 * with the right soft key.
	 */
	public void updateMenu() {
		boolean[] k = this.keysPressed;
		// A message box over the page takes the keys first: confirm, back or fire closes it, and
		// nothing else happens.
		if (this.exitFlag) { // message box over the page
			if (k[12] || k[13] || k[18])
				this.exitFlag = false;
			return;
		}
		switch (this.pageIndex2) {
		case 0:
			if (k[16]) {
				this.speedFactor = 1;
				this.loadStage = this.nextMenuEntry(this.loadStage, -1);
			} else if (k[17]) {
				this.flipState = 1;
				this.loadStage = this.nextMenuEntry(this.loadStage, 1);
			} else if (k[12] || k[18]) {
				this.chooseMenuEntry(this.loadStage);
			}
			break;
		case 100: // load: the save slots drawn by drawTabs
			int slots = this.maxSlot + 1;
			if (k[14]) {
				// Adding slots - 1 steps back one slot without going negative.
				this.cursorIndex = (this.cursorIndex + slots - 1) % slots;
			} else if (k[15]) {
				this.cursorIndex = (this.cursorIndex + 1) % slots;
			} else if (k[12] || k[18]) {
				// A slot whose record is 4 bytes or less is refused, and the message box tells
				// why.
				if (!this.loadSlot(this.cursorIndex)) // a filled slot: reset, loadSavePending, screenMode 200 (runStage reads it)
					this.setTextLines(new String[] { "\u6ca1\u6709\u5b58\u6863\uff01" }, 0, 0); // 没有存档！
			} else if (k[13]) {
				this.pageIndex2 = 0;
			}
			break;
		case 200: // sound: left tile on, right tile off
			if (k[16] || k[17]) {
				this.selectedSide = 1 - this.selectedSide;
			} else if (k[12] || k[18]) {
				// The left tile turns sound on and starts the title music. The right tile stops
				// all sound before it turns sound off.
				if (this.selectedSide == 0) {
					this.soundController.enabled = true;
					this.currentBgm = this.altSoundId;
					this.soundController.playLoop(this.altSoundId);
				} else {
					this.soundController.stopAll();
					this.soundController.enabled = false;
				}
				this.pageIndex2 = 0;
			} else if (k[13]) {
				this.pageIndex2 = 0;
			}
			break;
		case 800: // "真的要退出游戏吗？"
			if (k[12] || k[18]) {
				this.canvas.stopGame(); // GameCanvas's loop ends and calls MainMIDlet.quit
			} else if (k[13]) {
				this.pageIndex2 = 0;
			}
			break;
		case 900: // more games: 4/6 switch the game, left soft key "免费下载"
			if (k[16] || k[17]) {
				int n = this.commendImages.length;
				if (k[16]) {
					this.speedFactor = 1;
					this.selectedSide = (this.selectedSide + n - 1) % n;
				} else {
					this.flipState = 1;
					this.selectedSide = (this.selectedSide + 1) % n;
				}
				// The text page reopens on the chosen game's text, which resets its scroll.
				this.openTextPage(900, this.selectedSide == 0 ? this.tipA : this.tipB);
			} else if (k[12]) {
				this.requestDownload(this.selectedSide == 0 ? this.tipC : this.tipD);
			} else {
				this.updateTextPage(k);
			}
			break;
		default: // 300..700: text pages
			this.updateTextPage(k);
			break;
		}
	}

	/** Start-panel entry next to entry (step 1 right, -1 left): 0..menuCount-2, then 7 (quit); 6 (more games) only when Var adds an entry. */
	public int nextMenuEntry(int entry, int step) {
		// The panel has at most 8 entries. The last position always stands for entry 7 (quit), so
		// with menuCount 7 the entries are 0..5 and then 7.
		int n = Math.min(this.actors.menuCount, 8);
		// Entry 7 is mapped back to the last position before stepping, so browsing wraps between
		// quit and entry 0.
		int pos = entry == 7 ? n - 1 : entry;
		pos = (pos + step + n) % n;
		return pos == n - 1 ? 7 : pos;
	}

	/** Opens what start-panel entry stands for (MenuPainter.drawButton draws the entries). */
	public void chooseMenuEntry(int entry) {
		switch (entry) {
		case 0: // 开始游戏, or 继续游戏 while a game is in progress (runStage then resumes it)
			// A game in progress is not reset; runStage resumes it. A new game starts on the Var
			// start map.
			if (!this.resetRequested) {
				this.reset();
				this.cameraY = this.startMapId;
			}
			this.screenMode = 200;
			break;
		case 1:
			this.cursorIndex = 0;
			this.pageIndex2 = 100;
			break;
		case 2:
			this.openTextPage(300, this.helpText);
			break;
		case 3:
			this.selectedSide = this.soundController.enabled ? 0 : 1;
			this.pageIndex2 = 200;
			break;
		case 4:
			this.openTextPage(400, this.introText);
			break;
		case 5:
			this.openTextPage(500, this.hintText);
			break;
		case 6:
			this.selectedSide = 0;
			this.openTextPage(900, this.tipA);
			break;
		case 7:
			this.pageIndex2 = 800;
			break;
		default:
			break;
		}
	}

	/** Shows text on the text page page: wrapped into lines to the width of MenuPainter.drawDialogBox, scrollStep rows a page. */
	public void openTextPage(int page, String text) {
		this.pageIndex2 = page;
		this.wrapDescription(text == null ? "" : text, this.screenWidth - 50);
		// The box height matches MenuPainter's text box. With screenHeight 320 and lineHeight 16,
		// page 300 gets (250 - 30) / 18 = 12 rows per page.
		int boxHeight = this.screenHeight - (page == 900 ? 120 : 70);
		this.scrollStep = Math.max(1, (boxHeight - 30) / (this.lineHeight + 2));
		this.scrollLine = 0;
	}

	/** Text page input: 2/8 turn a page (the arrows show where more text is), the right soft key goes back. */
	public void updateTextPage(boolean[] k) {
		if (k[14]) {
			// Scrolls one page at a time, and stops at the top or once the last line is on screen.
			if (this.canScrollUp())
				this.scrollLine = Math.max(0, this.scrollLine - this.scrollStep);
		} else if (k[15]) {
			if (this.canScrollDown())
				this.scrollLine += this.scrollStep;
		} else if (k[13]) {
			this.pageIndex2 = 0;
		}
	}

	/** "免费下载": hands url to the device; if the device must close the MIDlet first, the game ends. */
	public void requestDownload(String url) {
		if (url == null || url.length() == 0)
			return;
		try {
			// MIDP returns true when the MIDlet must exit before the request can be handled, so
			// the game stops in that case.
			if (this.canvas.midlet.platformRequest(url))
				this.canvas.stopGame();
		} catch (Exception e) {
			this.setTextLines(new String[] { "\u65e0\u6cd5\u6253\u5f00\u94fe\u63a5" }, 0, 0); // 无法打开链接
		}
	}

	/**
	 * Back to the title (System page "return to title", or a lost battle): the main menu with its pictures and images.
	 * A game in progress (resetRequested) keeps its state; the field pictures it had (imageDirty) and the loaded
	 * animations (hasEvent) are remembered so that entry 0 (继续游戏, SceneTicker.runStage) brings it back.
	 */
	public final void returnToTitle() {
		GameLoader loader = new GameLoader(this);
		if (this.resetRequested) {
			// Remembers which Pic images and animation groups the game had loaded, so that 继续游戏
			// can load them again after the menu's own images replaced them.
			int n = this.imageBank.loaded.length;
			this.imageDirty = new boolean[n];
			for (int i = 0; i < n; i++)
				this.imageDirty[i] = this.imageBank.loaded[i];
			n = this.battleData.animIds.length;
			this.hasEvent = new boolean[n];
			for (int i = 0; i < n; i++)
				this.hasEvent[i] = this.battleData.groups != null && this.battleData.groups[i] != null;
		} else {
			this.imageDirty = null;
			this.hasEvent = null;
		}
		// The title's images are loaded through a fresh batch, after the flags of the field's
		// images are cleared.
		loader.clearPicFlags();
		if (this.actors.letterCounts[1] > 0)
			loader.addId(this.actors.letterCounts[1]);
		for (int i = 0; this.actors.rowsA != null && i < this.actors.rowsA.length; i++) {
			if (this.actors.rowsA[i] != 0)
				loader.addId(this.actors.rowsA[i]);
		}
		loader.loadOrzDetailsAll();
		loader.loadPicImages();
		this.releaseImages();
		this.loadMenuImages();
		this.resetMainMenu();
		this.fadeActive = false;
		this.screenMode = 100;
	}
	// ==== in-game menu data (items' effects and equipment bonuses, recipes) ====

	/** The refining recipes (Var lists primaryIds + secondaryIds -> defaultIds, GameLoader) as tableRows: [0] A, [1] B, [2] result. */
	public void loadRecipes() {
		// The recipe count is the length of the shortest of the three Var lists. Extra entries in
		// the longer lists are not used.
		int n = Math.min(this.primaryIds.length, Math.min(this.secondaryIds.length, this.defaultIds.length));
		short[][] rows = new short[3][n];
		for (int i = 0; i < n; i++) {
			rows[0][i] = (short) this.primaryIds[i];
			rows[1][i] = (short) this.secondaryIds[i];
			rows[2][i] = (short) this.defaultIds[i];
		}
		this.tableRows = rows;
	}

	/** Effect expressions (DetailBlock frameLabels, per stat) of base item baseItem; empty strings when it has none. */
	public String[] itemEffects(int baseItem) {
		String[] r = null;
		// Only base item ids read the item's effect data. Any other id gets one empty expression
		// per stat, which parseStatusValue reads as 0.
		if (baseItem >= 0 && baseItem < baseItemCount()) {
			this.battleData2.loadItem(this, baseItem);
			r = this.battleData2.strings2;
		}
		if (r == null) {
			r = new String[this.statNames == null ? 0 : this.statNames.length];
			fillStringArray(r, "");
		}
		return r;
	}

	/** Bonus of stat that item itemId gives party slot member when equipped; a strengthened item adds its materials' bonuses. */
	public int equipBonus(int itemId, int stat, int member) {
		if (itemId < 0) {
			return 0;
		}
		int[] parts = { itemId };
		int base = baseItemCount();
		// A strengthened item adds its base item's and every material's bonuses. A base of +10
		// with two +5 materials gives +20.
		if (itemId >= base && this.mergeTable != null && itemId - base < this.mergeTable.length) {
			parts = this.mergeTable[itemId - base];
		}
		int sum = 0;
		for (int i = 0; i < parts.length; i++) {
			String[] fx = itemEffects(parts[i]);
			if (stat < fx.length) {
				sum += parseStatusValue(fx[stat], stat, member);
			}
		}
		return sum;
	}
	// ==== the shop (screenMode 800) and the SMS purchases (screenMode 900) ====

	int[] shopGoods = new int[0]; // item ids of the open shop
	int shopScroll; // first visible row of the shop list
	int billingTimer; // frames spent on the current SMS page

	/** SMS goods: flag TYPE_6 of the item, or one of the goods whose prompts GameRenderer2 writes out. */
	public boolean isSmsGoods(int id) {
		if (id < 0 || this.battleData2 == null || this.battleData2.itemNames == null || id >= this.battleData2.itemNames.length) {
			return false;
		}
		String name = String.valueOf(this.battleData2.itemNames[id]);
		return this.battleData2.isInCategory(id, this.battleData2.TYPE_6) || name.equals("\u6c57\u8840\u5b9d\u9a6c")
				|| name.equals("\u795e\u519c\u9504") || name.equals("\u56db\u500d\u7ecf\u9a8c") || name.equals("\u4f5c\u5f0a\u5927\u793c\u5305");
	}

	/** The right soft key's shop: the SMS goods (作弊大礼包, 四倍经验 first), then the TYPE_7 goods by price. */
	public int[] defaultShopGoods() {
		java.util.Vector v = new java.util.Vector();
		int gift = findSkillIndex("\u4f5c\u5f0a\u5927\u793c\u5305");
		int exp = findSkillIndex("\u56db\u500d\u7ecf\u9a8c");
		// The two goods GameRenderer2 names by row lead the list only when both exist. Otherwise
		// they are listed among the other SMS goods.
		if (gift >= 0 && exp >= 0) {
			v.addElement(new Integer(gift));
			v.addElement(new Integer(exp));
		}
		int n = this.battleData2.itemNames == null ? 0 : this.battleData2.itemNames.length;
		for (int i = 0; i < n; i++) {
			if (i != gift && i != exp && isSmsGoods(i)) {
				v.addElement(new Integer(i));
			}
		}
		int first = v.size();
		for (int i = 0; i < n; i++) {
			// SMS goods are never listed twice. The TYPE_7 goods are sorted only among themselves,
			// after the position first.
			if (isSmsGoods(i) || !this.battleData2.isInCategory(i, this.battleData2.TYPE_7)) {
				continue;
			}
			int j = first;
			// Goods with equal prices keep their table order, because the insertion point moves
			// past every entry with a price <= the new one. With prices 5, 10, 10 listed, a
			// price-10 item goes after both 10s.
			while (j < v.size() && this.battleData2.prices[((Integer) v.elementAt(j)).intValue()] <= this.battleData2.prices[i]) {
				j++;
			}
			v.insertElementAt(new Integer(i), j);
		}
		int[] ids = new int[v.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = ((Integer) v.elementAt(i)).intValue();
		}
		return ids;
	}

	/** Opens the shop with goods (null: the right soft key's list). */
	public void openShop(int[] goods) {
		this.actionFromList = goods != null;
		this.shopGoods = goods != null ? goods : defaultShopGoods();
		this.actionCursor = 0;
		this.shopScroll = 0;
		this.exitFlag = false;
		this.screenMode = 800;
	}

	/** screenMode 800: 2/8 move, 12/18 buy, 13 leave; the quantity box (dialogType 7) and the notices (0) are modal. */
	public void shopInput() {
		boolean ok = this.keysPressed[12] || this.keysPressed[18];
		// While a message box is open, the list does not move. Only the box's own keys act.
		if (this.exitFlag) {
			if (this.dialogType == 7) {
				int id = this.shopGoods[this.actionCursor];
				if (ok) {
					// The amount is put back together from the picker's two digits.
					int amount = this.tensDigit * 10 + this.unitsDigit;
					int cost = this.battleData2.prices[id] * amount;
					// The total is checked again at purchase time, since the gold may have changed
					// after the picker opened.
					if (amount < 1 || cost > getSkillLevel(getCurrentSkillId())) {
						setTextLines(new String[] { "\u91d1\u94b1\u4e0d\u8db3\uff01" }, 0, 0);
					} else {
						reduceSkillLevel(getCurrentSkillId(), cost);
						rewardQuietly(id, amount);
						setTextLines(new String[] { "\u8d2d\u4e70\u6210\u529f\uff01" }, 0, 0);
					}
				} else if (this.keysPressed[13]) {
					this.exitFlag = false;
				} else {
					adjustQuantity();
					this.hintLines[2] = "\u4ef7\u683c:" + this.battleData2.prices[id] * (this.tensDigit * 10 + this.unitsDigit);
				}
			} else if (ok || this.keysPressed[13]) {
				this.exitFlag = false;
			}
			return;
		}
		int n = this.shopGoods.length;
		if (this.keysPressed[13]) {
			this.screenMode = 300;
		} else if (n > 0 && (this.keysPressed[14] || this.keysPressed[15])) {
			// Adding n - 1 modulo n steps back one row without going negative, wrapping from the
			// first row to the last.
			this.actionCursor = (this.actionCursor + (this.keysPressed[14] ? n - 1 : 1)) % n;
			int rows = shopRows();
			// Keeps the cursor inside the visible window. With 6 rows, cursor 9 and scroll 0, the
			// first row becomes 4.
			this.shopScroll = Math.max(Math.min(this.shopScroll, this.actionCursor), this.actionCursor - rows + 1);
		} else if (n > 0 && ok) {
			int id = this.shopGoods[this.actionCursor];
			if (isSmsGoods(id)) {
				this.actionItem = id;
				// Goods opened from a script list, or found on a row not meant for them, take the
				// special-offer prompts.
				this.specialOfferMode = this.actionFromList || !isSmsRow(this.actionCursor, id);
				this.isRetry = false;
				this.actionType = 0;
				this.cameraX2 = 0;
				this.screenMode = 900;
				return;
			}
			int price = Math.max(1, this.battleData2.prices[id]);
			// The picker allows as many as the gold buys, at most 99. With 250 gold and a price of
			// 30 that is 8. A price of 0 is treated as 1 here.
			this.quantity = Math.min(99, getSkillLevel(getCurrentSkillId()) / price);
			if (this.quantity < 1) {
				setTextLines(new String[] { "\u91d1\u94b1\u4e0d\u8db3\uff01" }, 0, 0);
				return;
			}
			this.tensDigit = 0;
			this.unitsDigit = 1;
			this.quantityMode = 1;
			// Starts at 1 on the units digit. adjustQuantity keeps the value between 1 and
			// quantity.
			setTextLines(new String[] { "\u8d2d\u4e70\u6570\u91cf", "", "\u4ef7\u683c:" + price, "\u786e\u5b9a\u8d2d\u4e70\uff1f" }, 7, 1);
		}
	}

	/** Rows of the shop list that fit on the screen. */
	private int shopRows() {
		return Math.max(1, (this.screenHeight - 70) / (this.lineHeight + 4));
	}

	/** Whether row of the right soft key's list holds the goods GameRenderer2 names by row (0 作弊大礼包, 1 四倍经验). */
	private boolean isSmsRow(int row, int id) {
		String name = String.valueOf(this.battleData2.itemNames[id]);
		// Rows 0 and 1 count as SMS rows only for their named goods. Any row after them counts as
		// one.
		return row == 0 && name.equals("\u4f5c\u5f0a\u5927\u793c\u5305") || row == 1 && name.equals("\u56db\u500d\u7ecf\u9a8c") || row > 1;
	}

	/** The shop page: gold, goods with their prices (gold, or yuan for SMS goods), the quantity box. */
	public void drawShop() {
		setClipEnabled(false);
		setColor(0);
		fillRect(0, 0, this.screenWidth, this.screenHeight);
		drawHeader();
		setColor(0);
		drawString("\u5546\u5e97", 8, 15 - (this.fontHeight >> 1), 20);
		String gold = "\u91d1" + getSkillLevel(getCurrentSkillId());
		drawString(gold, this.screenWidth - 8 - this.font.stringWidth(gold), 15 - (this.fontHeight >> 1), 20);
		int n = this.shopGoods.length;
		String[] rows = new String[n];
		for (int i = 0; i < n; i++) {
			int id = this.shopGoods[i];
			String price = isSmsGoods(id) ? this.battleData2.prices[id] + "\u5143" : String.valueOf(this.battleData2.prices[id]);
			int have = getSkillLevel(id);
			rows[i] = this.battleData2.itemNames[id] + "  " + price + (have > 0 ? "  (" + have + ")" : "");
		}
		drawListBox(6, 36, this.screenWidth - 12, rows, this.shopScroll, Math.max(1, Math.min(n, shopRows())), this.actionCursor);
		if (n == 0) {
			drawFramedPanel(6, 36, this.screenWidth - 12, 40, 0x82623c, 0xc4ac88, 0x251717, false, 2, 2);
			setColor(0);
			drawString("\u6682\u65e0\u5546\u54c1", this.screenWidth >> 1, 48, 17);
		}
		drawConfirmKey();
		drawBackKey();
		if (this.exitFlag && this.hintLines != null) {
			if (this.iconImages != null && this.iconImages.length > 11 && this.iconImages[11] != null && this.boxImage != null) {
				this.screenPainter.drawMessageBox(this.hintLines);
			} else {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < this.hintLines.length; i++) {
					sb.append(this.hintLines[i]);
					if (i == 0 && this.dialogType == 7) {
						sb.append(' ').append(this.tensDigit * 10 + this.unitsDigit);
					}
					sb.append('\n');
				}
				String[] lines = wrapLines(sb.toString(), this.screenWidth - 56);
				int h = lines.length * (this.fontHeight + 2) + 16;
				int y = this.screenHeight - h >> 1;
				drawFramedPanel(20, y, this.screenWidth - 40, h, 0x82623c, 0xc4ac88, 0x251717, false, 4, 4);
				setColor(0);
				for (int i = 0; i < lines.length; i++) {
					drawString(lines[i], this.screenWidth >> 1, y + 8 + i * (this.fontHeight + 2), 17);
				}
			}
		}
	}

	/** Price in yuan of the goods on the SMS pages. */
	private int billingPrice() {
		// The two battle services always cost shopPriceDivisor yuan, whatever the goods' price.
		if (this.confirmFlagA || this.confirmFlagB) {
			return this.shopPriceDivisor;
		}
		int id = billingGoods();
		return id < 0 ? this.shopPriceDivisor : this.battleData2.prices[id];
	}

	/** Item sold on the SMS pages (-1 for the battle services). */
	private int billingGoods() {
		if (this.isSeeking) {
			return findSkillIndex("\u6c57\u8840\u5b9d\u9a6c");
		}
		if (this.isBossPending) {
			return findSkillIndex("\u795e\u519c\u9504");
		}
		return this.confirmFlagA || this.confirmFlagB ? -1 : this.actionItem;
	}

	/** screenMode 900: question (cameraX2 0) → tariff (1) → sending (actionType 1) → result (2); 12 goes on, 13 cancels. */
	public void billingInput() {
		if (this.horseSold) { // op 23 sets horseSold, GameRenderer2 reads isBossPending
			this.horseSold = false;
			this.isBossPending = true;
		}
		if (this.actionType == 0) {
			if (this.keysPressed[12]) {
				if (this.cameraX2 == 0) {
					this.cameraX2 = 1;
				} else {
					// One SMS per shopPriceDivisor yuan, at least one. A price of 6 with a divisor
					// of 2 sends 3 messages.
					this.repeatCount = Math.max(1, billingPrice() / Math.max(1, this.shopPriceDivisor));
					this.repeatIndex = 0;
					this.isPaid = false;
					this.billingTimer = 0;
					this.actionType = 1;
				}
			} else if (this.keysPressed[13]) {
				finishBilling(false);
			}
		} else if (this.actionType == 1) {
			// The sending page is shown for 10 frames before each message goes out.
			if (++this.billingTimer < 10) { // the "请稍候" page is shown first
				return;
			}
			int id = billingGoods();
			// The battle services have no item; SmsBilling gets 复活 for the revive and 杀 for the
			// other.
			String goods = id >= 0 ? String.valueOf(this.battleData2.itemNames[id]) : this.confirmFlagA ? "\u590d\u6d3b" : "\u6740";
			// A false return ends the pages unpaid, even after some messages of a multi-message
			// price went out.
			if (SmsBilling.send(goods, this.repeatIndex, this.repeatCount)) {
				this.repeatIndex++;
				this.isPaid = true;
				this.billingTimer = 0;
				this.actionType = 2;
			} else {
				finishBilling(false);
			}
		} else if (this.actionType == 2) {
			// With messages still to send, key 12 sends the next one. After the last one the
			// result closes by itself after 25 frames or on key 12.
			if (this.repeatIndex < this.repeatCount) {
				if (this.keysPressed[12]) {
					this.billingTimer = 0;
					this.actionType = 1;
				}
			} else if (++this.billingTimer > 25 || this.keysPressed[12]) {
				finishBilling(true);
			}
		}
	}

	/** Ends the SMS pages: grants the goods when paid and returns to the field, the battle or the shop. */
	public void finishBilling(boolean paid) {
		// This is read before actionType is reset at the end. It tells whether the player got past
		// the question page, and so whether the shop shows a result notice.
		boolean sent = this.actionType != 0;
		boolean shop = !(this.isSeeking || this.isBossPending || this.confirmFlagA || this.confirmFlagB);
		if (this.confirmFlagA) {
			this.screenMode = 500;
			if (paid) {
				// Paid revive: every party slot in use gets full HP and MP, and the battle goes on
				// with the next turn.
				for (int i = 0; i < this.battleState.playerSlots; i++) {
					if (this.battleState.unitIds[i] >= 0) {
						this.battleState.stats[i][hpIndex] = this.battleState.maxStats[i][hpIndex];
						this.battleState.stats[i][mpIndex] = this.battleState.maxStats[i][mpIndex];
					}
				}
				this.battleRound.advanceTurn();
				this.pendingParam = 0;
			} else {
				this.battleRound.endBattleWith(false); // the defeat: endBattle(false) then returnToTitle
			}
		} else if (this.confirmFlagB) {
			this.screenMode = 500;
			if (paid) {
				// Paid kill: every enemy slot in use drops to 0 HP, and checkTurnEnd decides the
				// battle.
				for (int i = this.battleState.playerSlots; i < this.battleState.unitIds.length; i++) {
					if (this.battleState.unitIds[i] >= 0) {
						this.battleState.stats[i][hpIndex] = 0;
					}
				}
				this.battleRound.checkTurnEnd();
			}
		} else {
			if (paid) {
				grantSmsGoods(billingGoods());
			}
			this.screenMode = shop ? 800 : 300;
		}
		// Only shop purchases that reached the sending step report their outcome. A cancel on the
		// question page returns silently.
		if (shop && sent) {
			setTextLines(new String[] { paid ? "\u8d2d\u4e70\u6210\u529f\uff01" : "\u672a\u4ed8\u8d39\uff0c\u8d2d\u4e70\u53d6\u6d88\u3002" }, 0, 0);
		}
		this.isSeeking = false;
		this.isBossPending = false;
		this.horseSold = false;
		this.confirmFlagA = false;
		this.confirmFlagB = false;
		this.isPaid = false;
		this.actionType = 0;
		this.cameraX2 = 0;
		this.repeatIndex = 0;
	}

	/** The paid goods, granted as SceneTicker grants them at a stage load, and kept in the purchase-flags record. */
	public void grantSmsGoods(int id) {
		if (id < 0) {
			return;
		}
		int horse = findSkillIndex("\u6c57\u8840\u5b9d\u9a6c");
		int hoe = findSkillIndex("\u795e\u519c\u9504");
		int exp = findSkillIndex("\u56db\u500d\u7ecf\u9a8c");
		int gift = findSkillIndex("\u4f5c\u5f0a\u5927\u793c\u5305");
		// Each paid item is added to the bag only when the party has none of it, so a repeated
		// purchase does not stack the item. The flags are still set again.
		if (id == horse) {
			this.hasHorse = true;
			if (getSkillLevel(horse) <= 0) {
				rewardQuietly(horse, 1);
			}
		} else if (id == hoe) {
			if (getSkillLevel(hoe) <= 0) {
				rewardQuietly(hoe, 1);
			}
			this.isEventRunning = true;
		} else if (id == exp) {
			this.hasDoubleExp = true;
			if (getSkillLevel(exp) <= 0) {
				rewardQuietly(exp, 1);
				// The multiplier is multiplied by 4, up to maxMultiplier: 1 becomes 4, then 16,
				// and stays at 16.
				this.expMultiplier = Math.min(this.maxMultiplier, this.expMultiplier << 2);
			}
		} else if (id == gift) {
			this.hasMajorGift = true;
			if (getSkillLevel(gift) <= 0) {
				rewardQuietly(gift, 1);
				if (getSkillLevel(horse) <= 0) {
					rewardQuietly(horse, 1);
				}
				// An item name that is not in the table gives -1, which rewardQuietly ignores. A
				// missing entry costs nothing here.
				rewardQuietly(findSkillIndex("\u56db\u500d\u7ecf\u9a8c2"), 1);
				this.expMultiplier = Math.min(this.maxMultiplier, this.expMultiplier << 2);
				rewardQuietly(this.battleData2.currentId, 5);
				if (getSkillLevel(hoe) <= 0) {
					rewardQuietly(hoe, 1);
					this.isEventRunning = true;
				}
				upgradeAllSkills();
				rewardQuietly(getCurrentSkillId(), 1000000);
				rewardQuietly(findSkillIndex("\u9752\u94dc\u94a5\u5319"), 50);
			}
		} else {
			rewardQuietly(id, 1);
		}
		// Only horse, experience and gift are remembered in the purchase-flags record. The hoe is
		// not written there.
		if (id == horse || id == exp || id == gift) {
			writeSmsValue();
		}
	}

	/** 作弊大礼包: every skill of the party is raised along its nextId chain as far as it goes. */
	public void raiseAllSkills() {
		for (int m = 0; m < this.battleState.playerSlots; m++) {
			int npc = this.battleState.unitIds[m];
			if (npc < 0) {
				continue;
			}
			int[] ids = getKnownSkillIds(npc);
			for (int k = 0; k < ids.length; k++) {
				int id = ids[k];
				// The chain is followed for at most 32 steps. A skill that points to itself stops
				// at once, and a longer loop of nextId links cannot hang this.
				for (int guard = 0; guard < 32; guard++) {
					SkillInfo s = findEffect(id);
					if (s == null || !s.upgradable || s.nextId < 0 || s.nextId == id) {
						break;
					}
					id = s.nextId;
				}
				// The old skill is removed before the end of its chain is added, so the list keeps
				// one entry per raised skill.
				if (id != ids[k]) {
					setSkillKnown(npc, ids[k], 0);
					setSkillKnown(npc, id, 1);
				}
			}
		}
	}

	// ---- save / load in the record store ----
	// Store SAVE_STORE: record 2*slot+1 = the save record of slot (the layout GameLoader.restoreGame reads),
	// record 2*slot+2 = its summary for the slot list (short level of the first party member). Size 0 = empty slot.
	// Store SMS_STORE: record 1 = the purchase flags (hasHorse, hasDoubleExp, hasMajorGift).
	static final String SAVE_STORE = "jxsave";
	static final String SMS_STORE = "jxsms";
	static final int SAVE_VERSION = 1;
	long[] slotTimes = new long[2];
	String[] slotNames = new String[2];
	int[] slotLevels = new int[2];

	/** Opens the save store; the first time it adds the empty records of every slot so that the record ids are fixed. */
	private javax.microedition.rms.RecordStore openSaveStore() throws Exception {
		// The store is created when it does not exist yet.
		javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(SAVE_STORE, true);
		// A fresh store gets empty records until record ids 1..2*(maxSlot+1) exist. With maxSlot 1
		// that is records 1..4. RMS ids start at 1 and each addRecord takes the next one, so this
		// keeps 2*slot+1 and 2*slot+2 valid for setRecord and getRecordSize.
		while (rs.getNextRecordID() <= 2 * (this.maxSlot + 1)) {
			rs.addRecord(null, 0, 0);
		}
		return rs;
	}

	private static void closeStore(javax.microedition.rms.RecordStore rs) {
		if (rs != null) {
			try {
				// A failure while closing is ignored, so that it cannot hide the result of the
				// read or write before it.
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/** Reads the header of every slot: save time, name (playerName), party ids into partyMembers[slot], level from the summary. */
	public void loadSlots() {
		javax.microedition.rms.RecordStore rs = null;
		try {
			rs = openSaveStore();
			for (int i = 0; i <= this.maxSlot; i++) {
				this.partyMembers[i] = new int[0];
				this.slotTimes[i] = 0;
				this.slotNames[i] = null;
				this.slotLevels[i] = 0;
				// The filler records added by openSaveStore are 0 bytes long. Any size up to 4
				// counts as empty, the same test slotEmpty uses.
				if (rs.getRecordSize(2 * i + 1) <= 4) {
					continue;
				}
				try {
					java.io.DataInputStream dis = new java.io.DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(2 * i + 1)));
					// The leading int is SAVE_VERSION from buildSaveRecord. It is read only to get
					// past it.
					dis.readInt();
					this.slotTimes[i] = dis.readLong();
					// The name is stored as an int length followed by that many 2-byte chars,
					// matching the writeInt/writeChar loop in buildSaveRecord.
					int n = dis.readInt();
					StringBuffer sb = new StringBuffer();
					for (int c = 0; c < n; c++) {
						sb.append(dis.readChar());
					}
					this.slotNames[i] = sb.toString();
					int count = dis.readShort();
					int[] ids = new int[count];
					for (int c = 0; c < count; c++) {
						ids[c] = dis.readShort();
					}
					this.partyMembers[i] = ids;
					// The summary record holds a single short, the leader's level. A shorter or
					// empty summary leaves the level at 0.
					if (rs.getRecordSize(2 * i + 2) >= 2) {
						this.slotLevels[i] = new java.io.DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(2 * i + 2))).readShort();
					}
				} catch (Exception e) {
					System.out.println("loadSlots " + i + ": " + e);
				}
			}
		} catch (Exception e) {
			System.out.println("loadSlots: " + e);
		} finally {
			closeStore(rs);
		}
	}

	/** True when slot holds no save (its record is 4 bytes or less, as restoreGame tests). */
	public final boolean slotEmpty(int slot) {
		loadRecords();
		// Out-of-range slots count as empty.
		boolean empty = slot < 0 || slot > this.maxSlot || this.recordSizes[slot] <= 4;
		// The records were read only for their sizes, and the data is dropped again here.
		for (int i = 0; i <= this.maxSlot; i++) {
			this.recordData[i] = null;
		}
		return empty;
	}

	/**
	 * Load game from slot (main menu page 100 and in-game page 33): refused (false) for an empty slot; otherwise the game data
	 * is reset and screenMode 200 makes GameThread run sceneTicker.runStage(), whose restoreGame reads recordData[cursorIndex].
	 */
	public final boolean loadSlot(int slot) {
		if (slotEmpty(slot)) {
			return false;
		}
		this.exitFlag = false;
		this.actionSub = 0;
		this.actionCode = 2;
		// reset runs before loadSavePending is set, because reset clears that flag.
		reset();
		this.loadSavePending = true;
		this.cursorIndex = slot;
		this.screenMode = 200;
		return true;
	}

	/** Writes the running game to slot (save record + summary) and re-reads the slot list; false when writing failed. */
	public final boolean saveSlot(int slot) {
		javax.microedition.rms.RecordStore rs = null;
		try {
			byte[] data = buildSaveRecord();
			java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
			// The summary holds only the leader's level, as a short.
			new java.io.DataOutputStream(bo).writeShort(leaderLevel());
			byte[] summary = bo.toByteArray();
			rs = openSaveStore();
			// The save record is written before the summary. If the summary write throws, the slot
			// already holds the new record next to the old level, and false is returned.
			rs.setRecord(2 * slot + 1, data, 0, data.length);
			rs.setRecord(2 * slot + 2, summary, 0, summary.length);
		} catch (Exception e) {
			System.out.println("saveSlot: " + e);
			return false;
		} finally {
			closeStore(rs);
		}
		// The slot headers are read again so that the slot list (slotLabel) shows the new time,
		// name and level.
		loadSlots();
		return true;
	}

	private int leaderLevel() {
		// Saves level 0 when there is no battle state yet.
		if (this.battleState == null || this.battleState.stats == null || this.battleState.stats.length == 0
				|| this.battleState.stats[0] == null || levelIndex >= this.battleState.stats[0].length) {
			return 0;
		}
		return this.battleState.stats[0][levelIndex];
	}

	private static void writeShorts(java.io.DataOutputStream d, short[] a) throws java.io.IOException {
		int n = a == null ? 0 : a.length;
		// A null array is written as length 0, the same as an empty one.
		d.writeShort(n);
		for (int i = 0; i < n; i++) {
			d.writeShort(a[i]);
		}
	}

	private static int intAt(int[] a, int i) {
		// A missing array or index reads as 0.
		return a == null || i >= a.length ? 0 : a[i];
	}

	/** The save record, field by field in the order GameLoader.restoreGame reads it. */
	public final byte[] buildSaveRecord() throws java.io.IOException {
		java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream d = new java.io.DataOutputStream(bo);
		// 1. version, time, name
		d.writeInt(SAVE_VERSION);
		// The order of every write below is the format GameLoader.restoreGame reads. Adding,
		// dropping or reordering a field makes earlier saves unreadable by it.
		d.writeLong(System.currentTimeMillis());
		String name = this.playerName == null ? "" : this.playerName;
		// Chars are written as 2 bytes each (writeChar), after the length as an int. loadSlots
		// reads them back the same way.
		d.writeInt(name.length());
		for (int i = 0; i < name.length(); i++) {
			d.writeChar(name.charAt(i));
		}
		// 2. party ids (loadSlots puts them in partyMembers[slot])
		int party = this.partyIds.length;
		d.writeShort(party);
		for (int i = 0; i < party; i++) {
			d.writeShort(this.partyIds[i]);
		}
		// 3. inventory
		d.writeShort(this.itemIds.length);
		for (int i = 0; i < this.itemIds.length; i++) {
			d.writeShort(this.itemIds[i]);
			d.writeInt(this.itemCounts[i]);
		}
		// 4. strengthened items
		if (this.mergeTable == null) {
			// -1 marks "no strengthening table", so a reader can tell it apart from a table with 0
			// rows.
			d.writeShort(-1);
		} else {
			d.writeShort(this.mergeTable.length);
			for (int i = 0; i < this.mergeTable.length; i++) {
				int n = this.mergeTable[i] == null ? 0 : this.mergeTable[i].length;
				d.writeShort(n);
				for (int j = 0; j < n; j++) {
					d.writeShort(this.mergeTable[i][j]);
				}
			}
		}
		// 5. map-object changes
		d.writeShort(this.unitList.size());
		for (int i = 0; i < this.unitList.size(); i++) {
			Cell c = (Cell) this.unitList.elementAt(i);
			d.writeShort(c.itemId);
			d.writeShort(c.count);
			d.writeByte(c.kind);
			d.writeShort(c.level);
			d.writeBoolean(c.locked);
			d.writeShort(c.costA);
			d.writeShort(c.costB);
			d.writeShort(c.costC);
			d.writeShort(c.costD);
		}
		// 6. task states
		for (int i = 0; i < this.eventLinks.length; i++) {
			// One byte per Task table entry and no count before them, so the reader must know the
			// table length. A missing entry saves as state 0.
			d.writeByte(this.eventLinks[i] == null ? 0 : this.eventLinks[i].layer);
		}
		// 7. NPC overrides, with the NPC table's current values
		int stats = this.statNames == null ? 0 : this.statNames.length;
		// Only characters changed by storeActorState are in fightNpcs. Each record starts with the
		// Npc id, so the reader knows which row to override.
		d.writeInt(this.fightNpcs.size());
		for (int i = 0; i < this.fightNpcs.size(); i++) {
			int k = ((Node) this.fightNpcs.elementAt(i)).headId;
			EntityTable t = this.skillTable;
			d.writeShort(k);
			d.writeShort(t.kindIds[k]);
			writeShorts(d, t.slotsTable[k]);
			writeShorts(d, t.extraLists[k]);
			boolean costs = t.itemLists != null && t.itemLists[k] != null;
			// A flag short, then for every stat an int pair from itemLists and effectLists,
			// written only when the flag is 1. Missing values are written as 0 (intAt).
			d.writeShort(costs ? 1 : 0);
			for (int l = 0; costs && l < stats; l++) {
				d.writeInt(intAt(t.itemLists[k], l));
				d.writeInt(t.effectLists == null ? 0 : intAt(t.effectLists[k], l));
			}
			d.writeShort(t.delays[k]);
			d.writeShort(t.durations[k]);
			d.writeShort(t.bonuses[k]);
			d.writeShort(t.modifiers[k]);
		}
		// 8. map; 9. facing and the leader's position
		d.writeShort(this.cameraY);
		d.writeShort(this.cursorMode);
		int leader = this.eventStates.getLongValue(0);
		d.writeShort(this.eventStates.atkValues[leader]);
		d.writeShort(this.eventStates.defValues[leader]);
		d.writeShort(this.eventStates.rangeValues[leader]);
		// 10. per member: follow flag (not for the leader), skill uses
		for (int i = 0; i < party; i++) {
			// The leader has no follow flag, so member 0's block starts directly with its skill
			// uses.
			if (i != 0) {
				d.writeBoolean(i < this.extraFlags.length && this.extraFlags[i]);
			}
			int[] uses = this.battleState == null || this.battleState.skillUses == null || i >= this.battleState.skillUses.length
					? null : this.battleState.skillUses[i];
			int n = uses == null ? 0 : uses.length;
			// The count is a single byte. The pair list (id, uses) grows by 2 per distinct skill,
			// so a member can keep up to 127 skills counted here.
			d.writeByte(n);
			for (int j = 0; j < n; j++) {
				d.writeShort(uses[j]);
			}
		}
		// 11. event states
		int events = this.extraData == null ? 0 : this.extraData.length;
		// The event state bytes follow their count. A null extraData is written as count 0 with no
		// bytes.
		d.writeInt(events);
		if (events > 0) {
			d.write(this.extraData, 0, events);
		}
		// 12. character records
		for (int i = 0; this.battleState != null && i < this.battleState.unitIds.length; i++) {
			d.writeShort(this.battleState.unitIds[i]);
			for (int j = 0; j < this.battleState.stats[i].length; j++) {
				d.writeInt(this.battleState.stats[i][j]);
				d.writeInt(intAt(this.battleState.maxStats[i], j));
			}
			d.writeBoolean(this.battleState.sealed[i]);
			d.writeInt(intAt(this.battleState.statusValues[i], 5));
		}
		// 13. multipliers; 14. stat bonus rows of the characters (flags 0)
		d.writeShort(this.expMultiplier);
		d.writeShort(this.actionCount);
		for (int m = 0; m < this.skillTable.parentIds.length; m++) {
			// Only rows whose flag is 0 are written, without a count. The reader has to walk the
			// same flags to know which rows are present.
			if (this.skillTable.flags[m] == 0) {
				for (int k = 0; k < stats; k++) {
					d.writeInt(intAt(this.skillTable.statsTable[m], k));
				}
			}
		}
		// 15. flags, stage
		for (int i = 0; i < this.flagCount; i++) {
			// Always flagCount booleans. Entries beyond the current flags array are written as
			// false, so the record length does not depend on that array.
			d.writeBoolean(this.flags != null && i < this.flags.length && this.flags[i]);
		}
		d.writeByte(this.loadStage2);
		d.flush();
		return bo.toByteArray();
	}

	/** The slot list row: "存档1 03-07 12:30 map name Lv5", or "存档1 空". */
	public final String slotLabel(int slot) {
		StringBuffer sb = new StringBuffer("\u5b58\u6863").append(slot + 1).append(' ');
		// A slot with no party ids is shown as empty, even when its record has data.
		if (this.partyMembers[slot] == null || this.partyMembers[slot].length == 0) {
			return sb.append(" \u7a7a").toString();
		}
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTime(new java.util.Date(this.slotTimes[slot]));
		// Month and day, then hour and minute, each padded to two digits. March 7 at 12:30 gives
		// "03-07 12:30 ".
		int[] parts = { c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DAY_OF_MONTH),
				c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE) };
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] < 10) {
				sb.append('0');
			}
			sb.append(parts[i]).append(i == 0 ? "-" : i == 1 ? " " : i == 2 ? ":" : " ");
		}
		if (this.slotNames[slot] != null) {
			sb.append(this.slotNames[slot]).append(' ');
		}
		return sb.append("Lv").append(this.slotLevels[slot]).toString();
	}

	/** Reads the purchase flags record (index 0 is the only one) into hasHorse, hasDoubleExp, hasMajorGift. */
	public void readSmsValue(int index) {
		javax.microedition.rms.RecordStore rs = null;
		try {
			rs = javax.microedition.rms.RecordStore.openRecordStore(SMS_STORE, true);
			// Three booleans are 3 bytes, so a shorter record leaves the three purchase flags as
			// they are.
			if (rs.getNumRecords() > 0 && rs.getRecordSize(index + 1) >= 3) {
				java.io.DataInputStream dis = new java.io.DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(index + 1)));
				this.hasHorse = dis.readBoolean();
				this.hasDoubleExp = dis.readBoolean();
				this.hasMajorGift = dis.readBoolean();
			}
		} catch (Exception e) {
			System.out.println("readSmsValue: " + e);
		} finally {
			closeStore(rs);
		}
	}

	/** Writes hasHorse, hasDoubleExp, hasMajorGift to the purchase flags record; the shop calls it when a purchase is paid. */
	public final void writeSmsValue() {
		javax.microedition.rms.RecordStore rs = null;
		try {
			java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
			java.io.DataOutputStream d = new java.io.DataOutputStream(bo);
			d.writeBoolean(this.hasHorse);
			d.writeBoolean(this.hasDoubleExp);
			d.writeBoolean(this.hasMajorGift);
			byte[] b = bo.toByteArray();
			rs = javax.microedition.rms.RecordStore.openRecordStore(SMS_STORE, true);
			// The first record added to the store gets id 1, which setRecord(1, ..) here and
			// readSmsValue(0) use from then on.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(b, 0, b.length);
			} else {
				rs.setRecord(1, b, 0, b.length);
			}
		} catch (Exception e) {
			System.out.println("writeSmsValue: " + e);
		} finally {
			closeStore(rs);
		}
	}
	// ================= battles: party slots =================

	/**
	 * Gives party slot member (a character that just joined) its battle slot: the Npc id, level 1, the profession's stats
	 * at that level (clampNpcLevels) with full HP/MP, and the profession's skills up to that level when it has no list yet.
	 * A slot that is already in use (e.g. filled by a loaded game) is left alone.
	 */
	public final void initBattleSlot(int member, int npcId) {
		SlotTable b = this.battleState;
		// A slot that already has a unit id (for example from a loaded game) is left unchanged,
		// and its stats are not reset.
		if (b == null || b.stats == null || member < 0 || member >= b.playerSlots || b.unitIds[member] >= 0) {
			return;
		}
		b.unitIds[member] = npcId;
		b.stats[member][levelIndex] = 1;
		b.maxStats[member][levelIndex] = 1;
		b.stats[member][expIndex] = 0;
		b.maxStats[member][expIndex] = 0;
		b.skillUses[member] = null;
		int job = this.skillTable.typeIds[npcId];
		if (job < 0 || this.skillLevels == null || job >= this.skillLevels.length || this.skillLevels[job] == null) {
			return;
		}
		// Only a character with no skill list yet gets the profession's level-1 skills. A list
		// kept in the Npc table is not replaced.
		if (this.skillTable.extraLists[npcId] == null) {
			int[] skills = professionSkills(job, 1);
			short[] list = new short[skills.length];
			for (int i = 0; i < skills.length; i++) {
				list[i] = (short) skills[i];
			}
			this.skillTable.extraLists[npcId] = list;
		}
		// HP and MP start above any maximum. clampNpcLevels then cuts them to the new maximum,
		// which fills them.
		b.stats[member][hpIndex] = Integer.MAX_VALUE;
		b.stats[member][mpIndex] = Integer.MAX_VALUE;
		clampNpcLevels();
	}

	/** A battle item use that passed canUseItem (BattleRound.executeAction): the item's effect through the menu's item use. */
	public final void useBattleItem(int itemId, int user, int target) {
		// Item effects here reach party slots only. An enemy target is ignored even when
		// canUseItem allows it.
		if (canUseItem(itemId, user, target) && target < this.battleState.playerSlots) {
			useItemInMenu(itemId, user, target);
		}
	}

	/**
	 * The result box of a battle that just ended (GameRenderer.paintRewards): won = the big box with the EXP/gold/items
	 * pages under a "战斗胜利" title image, lost = the small "战斗失败" image alone; the box slides in from the left.
	 * The title images are drawn as text in a framed box.
	 */
	public final void prepareResultBox(boolean won) {
		this.useBigBox = won;
		this.rewardX = -this.screenWidth;
		this.turnStepValue = 0; // BattleRound state 8 waits while it is negative (set so at the end of the last battle)
		// With screenHeight 320 and lineHeight 16 the pages hold 160 / 18 = 8 item rows and 4
		// skill-up entries.
		this.scrollStep = Math.max(1, (this.screenHeight >> 1) / (this.lineHeight + 2)); // item rows per page
		this.scrollStep2 = Math.max(1, this.scrollStep >> 1);                            // skill-up entries per page
		this.scrollPos = 0;
		this.scrollPos2 = 0;
		// The title images are made only once and kept for later battles.
		if (this.bigBox == null) {
			this.bigBox = makeTitleImage("\u6218\u6597\u80dc\u5229", 0xffd200); // 战斗胜利
		}
		if (this.smallBox == null) {
			this.smallBox = makeTitleImage("\u6218\u6597\u5931\u8d25", 0xe04030); // 战斗失败
		}
	}

	private Image makeTitleImage(String text, int colour) {
		int w = this.font.stringWidth(text) + 24;
		int h = this.font.getHeight() + 8;
		// A mutable image, so that the title can be drawn into it.
		Image image = Image.createImage(w, h);
		Graphics g = image.getGraphics();
		g.setColor(0x251717);
		g.fillRect(0, 0, w, h);
		g.setColor(0xc4ac88);
		g.drawRect(1, 1, w - 3, h - 3);
		g.setFont(this.font);
		g.setColor(colour);
		g.drawString(text, w >> 1, 4, Graphics.TOP | Graphics.HCENTER);
		return image;
	}
	// ---- field ----

	/** Stands the party in the leader's facing (the stand animations of the key-0 dismount) and puts the followers on the leader. */
	public final void standParty() {
		if (this.battleRenderer == null || this.eventStates == null || this.learnedIds == null)
			return;
		short leader = this.eventStates.extra[0];
		if (leader < 0)
			return;
		int facing = this.eventStates.ranks[leader];
		for (int i = 0; i < this.learnedCount; i++) {
			short ch = this.learnedIds[i];
			if (ch < 0)
				continue;
			// Facing 4, 6 and 8 use their own stand animation. Any other facing uses the one of
			// spriteIds.
			short anim = facing == 4 ? this.skillTable.buffIds[ch] : facing == 6 ? this.skillTable.debuffIds[ch]
					: facing == 8 ? this.skillTable.skillIds[ch] : this.skillTable.spriteIds[ch];
			this.battleRenderer.setCharacterState(0, 0, ch, 3, anim, (byte) 0);
		}
		// Followers are put on the leader's spot and facing after the animations change.
		for (int i = 1; i < this.learnedCount; i++) {
			short member = this.eventStates.extra[i];
			if (member < 0)
				continue;
			this.eventStates.atkValues[member] = this.eventStates.atkValues[leader];
			this.eventStates.defValues[member] = this.eventStates.defValues[leader];
			this.eventStates.rangeValues[member] = this.eventStates.rangeValues[leader];
			this.eventStates.ranks[member] = this.eventStates.ranks[leader];
		}
	}

	/** Battle slot (SlotTable row) of character characterId, -1 when it is not in the party. */
	public final int battleSlotOf(int characterId) {
		if (this.battleState == null || this.battleState.unitIds == null || characterId < 0)
			return -1;
		// Only party slots are searched, so enemies never match.
		for (int i = 0; i < this.battleState.playerSlots && i < this.battleState.unitIds.length; i++) {
			if (this.battleState.unitIds[i] == characterId)
				return i;
		}
		return -1;
	}

	/** The leader's mounted anims per facing 2/4/6/8 from the Npc table, kept in keyCodesA and keyCodesB alike. */
	public final void loadHorseAnims() {
		if (this.targetId < 0 || this.skillTable == null || this.skillTable.offsetsX == null)
			return;
		// The four anims are read in the order offsetsX, colors, lifetimes, offsetsY.
		short[] a = { this.skillTable.offsetsX[this.targetId], this.skillTable.colors[this.targetId],
				this.skillTable.lifetimes[this.targetId], this.skillTable.offsetsY[this.targetId] };
		for (int i = 0; i < 4; i++) {
			this.keyCodesA[i] = a[i];
			this.keyCodesB[i] = a[i];
		}
	}

	/** A character of the given profession at the given level: levels[stat] = base + growth per level; count = level cap. */
	public final Slot professionAtLevel(int profession, int level) {
		Slot job = this.skillLevels[profession];
		Slot slot = new Slot();
		slot.slotIndex = job.slotIndex;
		slot.values = job.values;
		slot.count = job.count;
		slot.extras = job.extras;
		slot.costs = job.costs;
		slot.levels = new int[job.extras.length];
		for (int i = 0; i < slot.levels.length; i++) {
			// A stat at a level is the base plus growth for each level above 1. Base 50 with
			// growth 5 gives 60 at level 3.
			slot.levels[i] = job.extras[i] + job.costs[i] * (level - 1);
		}
		return slot;
	}

	/** The skills of a profession that are learned by the given level. */
	public final int[] professionSkills(int profession, int level) {
		int[] skills = this.skillLevels[profession].values;
		int count = 0;
		for (int i = 0; i < skills.length; i++) {
			// Counted first and filled after, so the array has exactly the skills whose required
			// level is reached.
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
