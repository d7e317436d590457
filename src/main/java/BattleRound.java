/*
 * Runs one turn-based battle as a state machine that tick() steps once per frame, reading and
 * writing the per-slot arrays in game.battleState, where party members fill slots below
 * playerSlots and enemies fill the slots from playerSlots upward. start() stores the encounter and
 * enters state 1, whose first tick calls setupRound() and whose ninth tick starts the music and
 * opens the command menu (state 2). Player commands go through the skill list (3), item list (4)
 * and target choice (5) into executeAction() (state 15), which queues hits that advanceTicks()
 * applies through applyDamage() as each target's animation ends. State 6 then calls
 * checkTurnEnd(), which passes the turn with advanceTurn() or ends the battle through
 * endBattleWith(), the result pages of state 8 and endBattle(). Enemy turns run through state 7,
 * where applyItemEffects() picks an action from rule tables tested by checkRule().
 */
import javax.microedition.lcdui.Canvas;

public final class BattleRound {
	/**
	 * Supplies pause() between turns and the canvas that endBattle repaints synchronously.
	 */
	GameThread host = null;
	ArchiveScreen game = null;
	KeyHandler input = null;

	/**
	 * Parallel encounter arrays with one entry per enemy: targets[i] is the skillTable row,
	 * slots[i] the offset of its slot past playerSlots, values[i] its level, and kinds[i] == 0
	 * marks the only kind whose stats are filled in. The references are stored as given, so the
	 * caller must not change them during the battle.
	 */
	int[] kinds;
	int[] slots;
	int[] targets;
	int[] values;
	/**
	 * Copied into battleState.canFlee by setupRound; attemptFlee refuses to run while it is false.
	 */
	boolean autoBattle;
	/**
	 * When true it blocks menu cell 2 and two named items, pages the result screen without key
	 * presses, ends the battle as a loss on a party wipe instead of opening the confirm screen,
	 * and makes endBattle call resetBattleState; endBattle clears it again.
	 */
	boolean cancelled = false;
	/**
	 * Index into game.monsters of the map monster tied to this battle, or -1 for none; both end
	 * paths mark its event alive and dirty and put the monster to sleep for its duration.
	 */
	int lockedSlot;

	/**
	 * actionCount counts the enemies placed by setupRound and turnCount the party members present;
	 * each picks the vertical layout for its side, and only counts 1 to 4 and 1 to 3 have a
	 * layout.
	 */
	byte actionCount = 0;
	byte turnCount = 0;
	/**
	 * Starts at 1 in setupRound and rises each time advanceTurn wraps past the last slot; enemy
	 * rules with checkRound compare it against their round window.
	 */
	byte roundCount = 0;

	/**
	 * Action chosen for the current actor: 1 attack, 2 skill, 3 defend, 4 item, 5 flee, matching
	 * the case labels of executeAction; advanceTurn resets it to 0.
	 */
	byte actionType = 0;
	/**
	 * Takes the chosen rule's targetAll flag each time applyItemEffects settles an enemy action.
	 */
	boolean pendingEvent = false;

	/**
	 * Only stores the collaborators; no battle data exists until start() or setupBattle() runs.
	 */
	public BattleRound(GameThread host, ArchiveScreen game, KeyHandler input) {
		this.host = host;
		this.game = game;
		this.input = input;
	}

	/**
	 * Stores the encounter, loads tips, then sets nextState 1 with pendingParam 0 so the next
	 * tick's increment makes pendingParam 1, which is the tick that runs setupRound.
	 */
	public void start(
		int lockedSlot, int[] kinds, int[] slots, int[] targets, int[] values, boolean autoBattle, boolean cancelled) {
		this.lockedSlot = lockedSlot;
		this.kinds = kinds;
		this.slots = slots;
		this.targets = targets;
		this.values = values;
		this.autoBattle = autoBattle;
		this.cancelled = cancelled;

		GameLoader loader = new GameLoader(game);

		loader.loadTips();
		game.pendingParam = 0;
		game.nextState = 1;
	}

	/**
	 * Prepares every slot for a new battle: clears enemy slots, fills enemy stats from the
	 * encounter arrays, restores party stats, queues all sprite and skill animation images into
	 * one GameLoader, computes screen positions and finally loads the queued images. A negative
	 * target id stops it early with loadFailed set.
	 */
	public void setupRound() {
		int tmpX;
		int tmpY;
		int imageHeight;

		game.filledBars = 0;

		GameLoader loader = new GameLoader(game);

		loader.loadUiImages();
		// On any platform other than 0 the loaded flags of the image bank are snapshotted into
		// imageDirty and then cleared, so battle images load afresh; endBattle copies the snapshot
		// back when it returns to the map.
		if (game.platform != 0) {
			int length = game.imageBank.ids.length;

			game.imageDirty = new boolean[length];
			for (int i = 0; i < length; i++) {
				game.imageDirty[i] = game.imageBank.loaded[i];
				game.imageBank.loaded[i] = false;
			}
		}
		// Per-battle cursors and counters start fresh; roundCount starts at 1, not 0, because rule
		// round windows count from the first round.
		game.itemScroll = 0;
		game.isWide = true;
		game.loadFailed = false;
		game.targetIndex = -1;
		game.skipTarget = false;
		actionCount = 0;
		turnCount = 0;
		roundCount = 1;
		actionType = 0;
		game.battleState.actionIndex = 0;
		// UI image groups are queued here and loaded together with the unit images near the end of
		// the method.
		loader.addId(game.pendingIds);
		loader.addId(game.battleState.bgImages);
		loader.addId(game.battleState.panelImages);
		loader.addId(game.battleState.menuImages);
		loader.addId(game.battleState.cursorImages);
		loader.addId(game.battleState.numberImages);
		loader.addId(game.battleState.statusImages);
		loader.addId(game.battleState.shadowImages);
		loader.addId(game.battleState.hitImages);
		loader.addId(game.battleState.barImages);
		loader.addId(game.battleState.iconImages);
		loader.addId(game.battleState.textImages);
		loader.addId(game.battleState.frameImages);
		for (int i = 0, size = game.actors.rowsB.length; i < size; i++) {
			loader.addId(game.actors.rowsB[i]);
		}
		game.battleState.canFlee = autoBattle;
		game.floatTexts2.removeAllElements();
		// Every enemy slot is wiped so values from an earlier battle cannot leak into empty slots;
		// frame counters start at 1, and frameWaits 3 gives the delay before a pose starts
		// advancing in advanceTicks.
		for (int i = game.battleState.playerSlots; i < game.battleState.unitIds.length; i++) {
			game.battleState.unitIds[i] = -1;
			game.battleState.animIds[i] = -1;
			game.battleState.savedAnimIds[i] = -1;
			game.battleState.animFrames[i] = 1;
			game.battleState.animDelays[i] = 0;
			game.battleState.frameWaits[i] = 3;
			game.battleState.waitCounters[i] = 0;
			game.fillIntArray(game.battleState.statusTurns[i], 0);
			game.fillIntArray(game.battleState.statusValues[i], 0);
			game.fillIntArray(game.battleState.stats[i], 0);
			game.fillIntArray(game.battleState.maxStats[i], 0);
			game.battleState.effectAnimIds[i] = -1;
			game.battleState.effectFrames[i] = 1;
			game.battleState.effectLoops[i] = 1;
			game.battleState.effectDelays[i] = 0;
			game.battleState.effectWaits[i] = 1;
			game.battleState.effectWaitCounters[i] = 0;
			game.battleState.hitTotals[i] = 0;
			game.battleState.hitCounters[i] = 0;
			game.battleState.attackStarted[i] = 0;
			game.battleState.attackSteps[i] = 0;
			game.battleState.pendingHits[i] = false;
			game.battleState.savedPendingHits[i] = false;
			game.battleState.sealed[i] = false;
		}
		// 敌方单位
		for (int i = 0, size = kinds.length; i < size; i++) {
			// A negative target id ends setup at once with isWide false and loadFailed true, so no
			// positions are set and no queued images are loaded.
			if (targets[i] < 0) {
				game.isWide = false;
				game.loadFailed = true;
				return;
			}

			// Queues all sixteen pose, icon and effect images of this enemy's skillTable row;
			// advanceTicks and applyAction switch between several of them.
			int slotId = targets[i];

			loader.addIdShort(game.skillTable.imageA[slotId]);
			loader.addIdShort(game.skillTable.imageB[slotId]);

			loader.addIdShort(game.skillTable.iconA[slotId]);
			loader.addIdShort(game.skillTable.iconB[slotId]);

			loader.addIdShort(game.skillTable.spriteA[slotId]);
			loader.addIdShort(game.skillTable.spriteB[slotId]);
			loader.addIdShort(game.skillTable.icons[slotId]);
			loader.addIdShort(game.skillTable.bigIcons[slotId]);
			loader.addIdShort(game.skillTable.midIcons[slotId]);
			loader.addIdShort(game.skillTable.effectA[slotId]);
			loader.addIdShort(game.skillTable.effectB[slotId]);
			loader.addIdShort(game.skillTable.effectC[slotId]);
			loader.addIdShort(game.skillTable.effectD[slotId]);
			loader.addIdShort(game.skillTable.effectE[slotId]);
			loader.addIdShort(game.skillTable.effectF[slotId]);
			loader.addIdShort(game.skillTable.effectG[slotId]);

			Slot slot = null;
			int imageId = -1;

			// Only kind 0 fills stats: imageId here holds the battle slot index, level comes from
			// values[i], the exp it carries comes from calcCost, and slot becomes the profession
			// data for that level.
			if (kinds[i] == 0) {
				actionCount++;

				imageId = slots[i] + game.battleState.playerSlots;
				game.battleState.stats[imageId][game.levelIndex] = values[i];
				game.battleState.maxStats[imageId][game.levelIndex] = values[i];
				slot = game.professionAtLevel(game.skillTable.typeIds[slotId], values[i]);
				game.battleState.stats[imageId][game.expIndex] = calcCost(values[i]);
				game.battleState.maxStats[imageId][game.expIndex] = calcCost(values[i]);
			}
			game.battleState.unitIds[imageId] = targets[i];
			// Every other stat is copied from the profession's levels array into both current and
			// maximum values; level and exp were set just above and are skipped so they are not
			// overwritten.
			for (int j = 0; j < game.statNames.length; j++) {
				if (j == game.levelIndex) {
					continue;
				}
				if (j == game.expIndex) {
					continue;
				}
				game.battleState.stats[imageId][j] = slot.levels[j];
				game.battleState.maxStats[imageId][j] = slot.levels[j];
			}
			game.battleState.animIds[imageId] = game.skillTable.imageB[slotId];
			// Skills available at the enemy's level are loaded through runEffect and their screen,
			// caster and target animations are queued for loading.
			int[] effectIds =
					game.getEnemySkillIds(targets[i], game.battleState.stats[imageId][game.levelIndex]);

			for (int j = 0, size2 = effectIds.length; j < size2; j++) {
				runEffect(effectIds[j]);

				SkillInfo effect = game.findEffect(effectIds[j]);

				loader.addIdShort(effect.screenAnim);
				loader.addIdShort(effect.casterAnim);
				loader.addIdShort(effect.targetAnim);
			}
		}
		// Party slots are those below playerSlots; each present member bumps turnCount, which
		// later picks the party layout.
		for (int i = 0; i < game.battleState.playerSlots; i++) {
			if (game.battleState.unitIds[i] < 0) {
				continue;
			}
			turnCount++;

			int slotId = game.battleState.unitIds[i];

			loader.addIdShort(game.skillTable.imageA[slotId]);
			loader.addIdShort(game.skillTable.imageB[slotId]);
			loader.addIdShort(game.skillTable.iconA[slotId]);
			loader.addIdShort(game.skillTable.iconB[slotId]);
			loader.addIdShort(game.skillTable.spriteA[slotId]);
			loader.addIdShort(game.skillTable.spriteB[slotId]);
			loader.addIdShort(game.skillTable.icons[slotId]);
			loader.addIdShort(game.skillTable.bigIcons[slotId]);
			loader.addIdShort(game.skillTable.midIcons[slotId]);
			loader.addIdShort(game.skillTable.effectA[slotId]);
			loader.addIdShort(game.skillTable.effectB[slotId]);
			loader.addIdShort(game.skillTable.effectC[slotId]);
			loader.addIdShort(game.skillTable.effectD[slotId]);
			loader.addIdShort(game.skillTable.effectE[slotId]);
			loader.addIdShort(game.skillTable.effectF[slotId]);
			loader.addIdShort(game.skillTable.effectG[slotId]);
			// Image loading above uses the original skillTable row, while from here unitIds holds
			// that row's parent id, so later name and pose lookups use the parent row.
			game.battleState.unitIds[i] = game.skillTable.parentIds[slotId];
			// Stats from index 2 up to the third-to-last are refilled from their maximums; exp is
			// zeroed so rewards accumulate from nothing during this battle.
			for (int j = 2; j < game.statNames.length - 2; j++) {
				game.battleState.stats[i][j] = game.battleState.maxStats[i][j];
			}
			game.battleState.stats[i][game.expIndex] = 0;
			game.battleState.upgradedSkills[i] = null;
			// A downed member starts in its spriteB pose and a living one in its imageB pose, the
			// two looping poses advanceTicks treats as idle.
			if (game.battleState.stats[i][game.hpIndex] <= 0) {
				game.battleState.animIds[i] = game.skillTable.spriteB[slotId];
				game.battleState.animFrames[i] = 1;
			} else {
				game.battleState.animIds[i] = game.skillTable.imageB[slotId];
				game.battleState.animFrames[i] = 1;
			}
			// resetCooldowns works over every party slot, not only slot i.
			resetCooldowns();

			// Known skills are looked up with the original row id, since unitIds[i] now holds the
			// parent id.
			int[] effectIds2 = game.getKnownSkillIds(slotId);

			for (int k = 0, size2 = effectIds2.length; k < size2; k++) {
				runEffect(effectIds2[k]);

				SkillInfo effect = game.findEffect(effectIds2[k]);

				loader.addIdShort(effect.screenAnim);
				loader.addIdShort(effect.casterAnim);
				loader.addIdShort(effect.targetAnim);
			}
		}
		// The default skill is always loaded and its animations queued, even when no unit knows
		// it.
		runEffect(game.defaultSlot);

		SkillInfo effect = game.findEffect(game.defaultSlot);
		loader.addIdShort(effect.screenAnim);
		loader.addIdShort(effect.casterAnim);
		loader.addIdShort(effect.targetAnim);

		// tmpX is the top margin, tmpY the 160-pixel band shared by a side, and imageHeight the
		// 40-pixel horizontal margin; party sprites stand at x = 200.
		tmpX = 28;
		tmpY = 32 * 5;
		imageHeight = 40;
		for (int i = 0, index = 0; i < game.battleState.playerSlots; i++) {
			if (game.battleState.unitIds[i] < 0) {
				continue;
			}
			int imageId = game.battleState.animIds[i];

			game.battleState.posX[i] = 240 - imageHeight;
			// Example with two members and a sprite 48 high: the first gets y = 28 + 160/3 + 24 =
			// 105 and the second 28 + 106 + 24 = 158. With one member y = 28 + 80 + h/2; more than
			// three leaves posY unchanged.
			switch (turnCount) {
				case 1:
					game.battleState.posY[i] = tmpX + (tmpY >> 1) + (game.battleData.heights[imageId] >> 1);
					break;

				case 2:
					game.battleState.posY[i]
							= tmpX
							+ (tmpY / 3 * (index + 1))
							+ (game.battleData.heights[imageId] >> 1);
					break;

				case 3:
					game.battleState.posY[i]
							= tmpX
							+ (tmpY >> 2) * (index + 1)
							+ (game.battleData.heights[imageId] >> 1);
					break;
			}
			index++;
		}
		// Enemy layout uses the width and height of party slot 0's current pose for every enemy,
		// not each enemy's own sprite.
		int imageId = game.battleState.animIds[0];
		int width = game.battleData.widths[imageId];
		int height = game.battleData.heights[imageId];

		for (int i = game.battleState.playerSlots, index = 0; i < game.battleState.unitIds.length; i++) {
			if (game.battleState.unitIds[i] < 0) {
				continue;
			}
			switch (actionCount) {
				case 1:
					game.battleState.posY[i] = tmpX + (tmpY >> 1) + (height >> 1);
					game.battleState.posX[i] = imageHeight;
					break;

				case 2:
					game.battleState.posY[i] = tmpX + (tmpY / 3 * (index + 1)) + (height >> 1);
					game.battleState.posX[i] = imageHeight;
					break;

				case 3:
					game.battleState.posY[i] = tmpX + (tmpY >> 2) * (index + 1) + (height >> 1);
					game.battleState.posX[i] = imageHeight;
					break;

				// With four enemies the band is split in fifths: for a 50-pixel height, index 0
				// gets y = 28 + 32 + 25 = 85. Indexes 0 and 3 move right by width minus 10, giving
				// a staggered second column.
				case 4:
					game.battleState.posY[i] = tmpX + (tmpY / 5 * (index + 1)) + (height >> 1);
					if (index == 0 || index == 3) {
						game.battleState.posX[i] = imageHeight + width - 10;
					} else {
						game.battleState.posX[i] = imageHeight;
					}
					break;
			}
			index++;
		}
		// Only now are all queued ids loaded, so anything queued after these calls would not be
		// loaded.
		loader.loadOrzDetailsAll();
		loader.loadPicImages();
	}

	/**
	 * Gives the exp value an enemy of this level carries. The divisor grows by 1 per level up to
	 * 10, by 2 up to 20 and by 3 after, meeting at 14 and 34. Example: level 1 gives 200 / 5 = 40,
	 * level 10 gives 4700 / 14 = 335, level 25 gives 30200 / 49 = 616.
	 */
	public int calcCost(int level) {
		int tmp = 0;

		if (level <= 10) {
			tmp = 5 + (level - 1);
		} else if (level <= 20) {
			tmp = 14 + 2 * (level - 10);
		} else {
			tmp = 34 + 3 * (level - 20);
		}

		int result = (200 + 50 * level * (level - 1)) / tmp;

		return result;
	}

	/**
	 * Called once per frame. advanceTicks runs first in every state, so animations move and queued
	 * hits land whatever menu is open; count is 0 once nothing is animating. pendingParam serves
	 * as a frame counter for the current state, and every state change resets it to 0.
	 */
	final public void tick() {
		int count = advanceTicks();
		int index = 0;
		int offset = 0;

		game.pendingParam++;
		switch (game.nextState) {
			case 1:
				// On the first tick of state 1 the first living party member becomes baseIndex; if
				// none is alive, every present member is set to 1 HP so someone can act, and the
				// slots are then prepared by setupRound.
				if (game.pendingParam == 1) {
					game.soundController.stopAll();
					game.lastValue = 0;
					game.baseIndex = -1;
					for (int i = 0; i < game.battleState.playerSlots; i++) {
						if (game.battleState.unitIds[i] < 0) {
							continue;
						}
						if (game.battleState.stats[i][game.hpIndex] > 0) {
							game.baseIndex = i;
							break;
						}
					}
					if (game.baseIndex == -1) {
						for (int i = 0; i < game.battleState.playerSlots; i++) {
							if (game.battleState.unitIds[i] < 0) {
								continue;
							}
							game.battleState.stats[i][game.hpIndex] = 1;
						}
						for (int i = 0; i < game.battleState.playerSlots; i++) {
							if (game.battleState.unitIds[i] < 0) {
								continue;
							}
							if (game.battleState.stats[i][game.hpIndex] > 0) {
								game.baseIndex = i;
								break;
							}
						}
					}
					setupRound();
				} else if (game.pendingParam >= 9) {
					if ((game.platform == 2)
							|| (game.platform == 3)
							|| (game.platform == 10)
							|| (game.platform == 9)
							|| (game.platform == 12)) {
						System.gc();
					}
					game.lastSound = "fight.mid";
					game.soundController.playLoop(game.lastSound);
					game.nextState = 2;
					game.pendingParam = 0;
					game.actionPhase = 8;
					game.phaseTimer = 120;
				}
				break;

			case 2:
				// phaseTimer scrolls the hint text left by 2 pixels per tick; once the text has
				// moved past its own width off the left edge it restarts at 240.
				game.phaseTimer -= 2;
				offset = game.getTextWidth("按7建重复上一次行动");
				if (game.phaseTimer < -offset) {
					game.phaseTimer = 240;
				}
				// Key 7 requests a repeat that is handled in the same tick; undoLastAction replays
				// the actor's recorded action rather than opening a menu.
				if (input.isKeyPressed((byte) 7)) {
					game.battleState.repeatRequested = true;
				}
				if (game.battleState.repeatRequested) {
					game.battleState.repeatRequested = false;
					undoLastAction();
				} else if (input.isKeyPressed((byte) 16)) {
					game.actionPhase--;
					if (game.actionPhase == 1
							|| game.actionPhase == 4
							|| game.actionPhase == 10
							|| game.actionPhase == 13) {
						game.actionPhase = 7;
					} else if (game.actionPhase == 6) {
						game.actionPhase = 9;
					}
				} else if (input.isKeyPressed((byte) 17)) {
					game.actionPhase++;
					if ((game.actionPhase == 3
							|| game.actionPhase == 6
							|| game.actionPhase == 12
							|| game.actionPhase == 15)) {
						game.actionPhase = 9;
					} else if (game.actionPhase == 10) {
						game.actionPhase = 7;
					}
				} else if (input.isKeyPressed((byte) 14)) {
					game.actionPhase -= 3;
					if (game.actionPhase == 4 || game.actionPhase == 6) {
						game.actionPhase = 5;
					} else if (game.actionPhase == -1) {
						game.actionPhase = 14;
					}
				} else if (input.isKeyPressed((byte) 15)) {
					game.actionPhase += 3;
					if (game.actionPhase == 10 || game.actionPhase == 12) {
						game.actionPhase = 11;
					} else if (game.actionPhase == 17) {
						game.actionPhase = 2;
					}
				} else if (input.isKeyPressed((byte) 18)
						|| input.isKeyPressed((byte) 12)) {
					switch (game.actionPhase) {
						// Cell 2 is refused while cancelled; otherwise it opens screen mode 900
						// with confirmFlagB set, leaving the battle state unchanged.
						case 2:
							if (cancelled) {
								game.showNotice("此时无法使用！");
								break;
							}
							game.actionType = 0;
							game.confirmFlagB = true;
							game.screenMode = 900;
							break;

						case 5:
							game.applyEffect(game.getActiveIds());
							break;

						case 7:
							// itemCount is the last index of the skill list, so -1 means no
							// skills. The cursor starts at the actor's last used skill, clamped to
							// the list.
							index = game.battleState.unitIds[game.baseIndex];
							game.itemIds2 = game.getKnownSkillIds(index);
							game.itemCount = game.itemIds2.length - 1;
							if (game.itemCount < 0) {
								game.showNotice("没有任何技能！");
								break;
							}
							if (game.battleState.sealed[game.baseIndex]) {
								game.showNotice("无法使用技能！");
								break;
							}
							actionType = 2;
							game.pageIndex = 0;
							if (game.battleState.lastSkillIndex[game.baseIndex] >= 0) {
								game.pageIndex = game.battleState.lastSkillIndex[game.baseIndex];
							}
							game.pageIndex = Math.min(game.itemCount, game.pageIndex);
							if (game.pageIndex < 0) {
								game.pageIndex = 0;
							}

							// animTimer is the cursor row inside the visible window. Example with
							// maxVisible 5, itemCount 9 and pageIndex 7: 7 is past the first
							// window and 7 + 4 > 9, so the row is 4 - (9 - 7) = 2.
							if (game.pageIndex <= game.maxVisible - 1) {
								game.animTimer = game.pageIndex;
							} else if (game.pageIndex + game.maxVisible - 1 > game.itemCount) {
								game.animTimer
										= game.maxVisible - 1 - (game.itemCount - game.pageIndex);
							} else {
								game.animTimer = 0;
							}
							game.nextState = 3;
							game.pendingParam = 0;
							game.slideX = -165;
							index = game.itemIds2[game.pageIndex];
							game.showSkillDescription(index, game.baseIndex, game.pageIndex);
							break;

						case 8:
							actionType = 1;
							selectTarget(game.baseIndex, 1, false, false);
							break;

						case 9:
							actionType = 3;
							game.nextState = 15;
							game.pendingParam = 0;
							break;

						// The item list comes from collectActiveSkills(0); the cursor kept from
						// the last use is clamped into it, and an empty list only shows a notice.
						case 11:
							actionType = 4;
							game.itemIds2 = game.collectActiveSkills(0);
							game.lastItemIndex = game.itemIds2.length - 1;
							if (game.lastItemIndex >= 0) {
								game.cursor = Math.min(game.lastItemIndex, game.cursor);
								if (game.cursor < 0) {
									game.cursor = 0;
								}
								game.nextState = 4;
								game.pendingParam = 0;
								game.itemScroll = 0;
								game.showItemInfo(game.itemIds2[game.cursor]);
							} else {
								game.showNotice("没有任何道具");
							}
							break;

						case 14:
							actionType = 5;
							attemptFlee();
					}
				}
				// Pressed keys are cleared every tick of this state, so holding a key acts once.
				input.clearPressed();
				break;

			case 3:
				if (input.isKeyPressed((byte) 18)
						|| input.isKeyPressed((byte) 12)) {
					// parseStatusValue returns costs as negative numbers. If neither cost is
					// negative the target choice opens at once; otherwise each cost's magnitude is
					// checked against current MP then HP, and a shortfall goes back to the menu
					// with a notice.
					game.selectedId = game.itemIds2[game.pageIndex];
					game.battleState.currentSkill = null;
					game.battleState.currentSkill = game.findEffect(game.selectedId);
					int effectValue1 =
							game.parseStatusValue(
									game.battleState.currentSkill.costs[game.mpIndex],
									game.mpIndex,
									game.baseIndex);
					int effectValue2 =
							game.parseStatusValue(
									game.battleState.currentSkill.costs[game.hpIndex],
									game.hpIndex,
									game.baseIndex);

					if ((effectValue1 >= 0) && (effectValue2 >= 0)) {
						selectTarget(
								game.baseIndex,
								game.battleState.currentSkill.targetSide,
								(game.battleState.currentSkill.areaMode == 1),
								game.battleState.currentSkill.hitsDead);
						break;
					}
					index = Math.abs(effectValue1);
					if (index > game.battleState.stats[game.baseIndex][game.mpIndex]) {
						game.nextState = 2;
						game.showNotice("武技值不够");
						break;
					}
					index = Math.abs(effectValue2);
					if (index > game.battleState.stats[game.baseIndex][game.hpIndex]) {
						game.nextState = 2;
						game.showNotice("生命值不够");
						break;
					}
					selectTarget(
							game.baseIndex,
							game.battleState.currentSkill.targetSide,
							(game.battleState.currentSkill.areaMode == 1),
							game.battleState.currentSkill.hitsDead);
				} else {
					// Any other key is handled by the list code, which moves pageIndex.
					game.handleBattleSkillList();
				}
				break;

			case 4:
				if (input.isKeyPressed((byte) 12)
						|| input.isKeyPressed((byte) 18)) {
					// While cancelled, two named items are refused. Items in category TYPE_4 may
					// target downed units, and the item's heights and ascents entries act here as
					// target side and whole-side flag.
					index = game.itemIds2[game.cursor];
					if (cancelled) {
						if (game.findItemId("乾坤阴阳符") == index || game.findItemId("噬魂蛇之牙") == index) {
							game.showNotice("此时无法使用");
							break;
						}
					}
					boolean b = game.battleData2.isInCategory(index, game.battleData2.TYPE_4);

					selectTarget(game.baseIndex, game.battleData2.heights[index],
							(game.battleData2.ascents[index] == 1), b);
					game.nextState = 5;
					game.pendingParam = 0;
				} else {
					game.handleBattleItemList();
				}
				break;

			case 5:
				// Keys 14 and 15 move the target backward or forward within the side the cursor is
				// on: calcOffset type 1 cycles party slots and type 0 enemy slots.
				if (input.isKeyPressed((byte) 14)) {
					if (game.lastValue < game.battleState.playerSlots) {
						game.lastValue = calcOffset(game.lastValue, 1, 1);
					} else {
						game.lastValue = calcOffset(game.lastValue, 0, 1);
					}
				} else if (input.isKeyPressed((byte) 15)) {
					if (game.lastValue < game.battleState.playerSlots) {
						game.lastValue = calcOffset(game.lastValue, 1, 2);
					} else {
						game.lastValue = calcOffset(game.lastValue, 0, 2);
					}
				} else if (input.isKeyPressed((byte) 13)) {
					switch (game.actionPhase) {
						case 7:
							game.nextState = 3;
							break;

						case 11:
							game.nextState = 4;
							break;

						default:
							game.nextState = 2;
							break;
					}
					game.pendingParam = 0;
				} else if (input.isKeyPressed((byte) 12)
						|| input.isKeyPressed((byte) 18)) {
					game.nextState = 15;
					game.pendingParam = 0;
				}
				break;

			case 6:
				// The turn check waits until advanceTicks reports no pose, effect or queued hit
				// still running; item use does not wait.
				if (count == 0 || actionType == 4) {
					checkTurnEnd();
				}
				break;

			case 7:
				// At actionIndex 0 the enemy picks its action from its rules; any further action
				// in the same turn is a plain attack on the party, since side 1 in selectTarget
				// means the actor's opponents.
				index = game.battleState.unitIds[game.baseIndex];
				if (game.battleState.actionIndex == 0) {
					applyItemEffects(index);
				} else {
					actionType = 1;
					selectTarget(game.baseIndex, 1, false, false);
					game.nextState = 15;
					game.pendingParam = 0;
				}
				break;

			case 8:
				// The handler does nothing while turnStepValue is negative.
				if (game.turnStepValue < 0) {
					return;
				}
				// Confirm or cancel keys, or every tick while cancelled, step through the result
				// pages in order: the inSwitch page, drop messages paged by scrollStep, the
				// level-up page, then skill upgrades paged by scrollStep2 up to levelUpCount.
				if (input.isKeyPressed((byte) 18)
						|| input.isKeyPressed((byte) 12)
						|| input.isKeyPressed((byte) 13)
						|| cancelled) {
					if (game.inSwitch) {
						game.inSwitch = false;
					} else if (game.scrollActive) {
						if (game.scrollPos + game.scrollStep < game.messages.size()) {
							game.scrollPos += game.scrollStep;
						} else {
							game.scrollPos = 0;
							game.scrollActive = false;
						}
					} else if (game.resultReady) {
						game.eventFlag = false;
						game.resultReady = false;
					} else if (game.scrollPending) {
						if (game.scrollPos2 + game.scrollStep2 < game.levelUpCount) {
							game.scrollPos2 += game.scrollStep2;
						} else {
							game.scrollPos2 = 0;
							game.levelUpCount = 0;
							game.scrollActive = false;
							game.scrollPending = false;
						}
					}
					// Once every page is closed, battle exp is zeroed and the level reached is
					// written to maxStats so it outlasts the battle, then endBattle runs with the
					// stored outcome. turnStepValue turns negative, so this handler stops
					// reacting.
					if (!game.inSwitch && !game.scrollActive && !game.resultReady && !game.scrollPending) {
						game.scrollPos = 0;
						game.hitCount = 0;
						game.stepCount = 0;
						game.turnStepValue = -(game.screenWidth << 1);
						for (int i = 0; i < game.battleState.playerSlots; i++) {
							if (game.battleState.unitIds[i] < 0) {
								continue;
							}
							game.battleState.stats[i][game.expIndex] = 0;
							game.battleState.maxStats[i][game.levelIndex] = game.battleState.stats[i][game.levelIndex];
						}
						endBattle(game.battleWon);
					}
				}
				break;

			case 15:
				executeAction();
		}
	}

	/**
	 * Delegates to the effect object at this index, passing the game and the index.
	 */
	public void runEffect(int index) {
		game.effects[index].loadSkills(game, index);
	}

	/**
	 * Runs every known skill effect of each present party member, skipping empty slots.
	 */
	public void runUnitEffects() {
		for (int i = 0; i < game.battleState.playerSlots; i++) {
			int slotId = game.battleState.unitIds[i];
			if (slotId < 0)
				continue;
			int[] effectIds = game.getKnownSkillIds(slotId);
			for (int j = 0; j < effectIds.length; j++) {
				runEffect(effectIds[j]);
			}
		}
	}

	/**
	 * Clears the skills held by every effect object; endBattle calls it when leaving the battle.
	 */
	public void updateEffects() {
		for (int i = 0, size = game.effects.length; i < size; i++) {
			game.effects[i].clearSkills();
		}
	}

	/**
	 * Carries out actionType for the actor in baseIndex against game.lastValue, shows a notice,
	 * records the action for replay and moves on. bool stays true unless an item is refused, and
	 * bool1 limits recording to party members.
	 */
	public void executeAction() {
		boolean bool = true;
		boolean bool1 = game.baseIndex < game.battleState.playerSlots;
		int index = game.battleState.unitIds[game.baseIndex];
		switch (actionType) {
			case 1: //普通攻击
				// The attack step counter restarts and the attack is marked as started before
				// applyAction queues the hit.
				game.battleState.attackSteps[game.baseIndex] = 0;
				game.battleState.attackStarted[game.baseIndex] = 1;
				applyAction(actionType, true);

				int targetIndex = game.battleState.unitIds[game.lastValue];

				game.showNotice(
						new StringBuffer()
							.append(game.skillTable.names[index])
							.append("对")
							.append(game.skillTable.names[targetIndex])
							.append("发起了进攻")
							.toString());
				break;

			case 2: // 使用技能
				// While teleporting, the skill covers a whole side without costs, use counts or a
				// notice, and it is not recorded below.
				if (game.isTeleporting) {
					game.skipTarget = true;
					applyAction(actionType, true);
					game.battleState.hitCounters[game.baseIndex] = 0;
					game.battleState.hitTotals[game.baseIndex] = 1;
				} else {
					if (game.battleState.currentSkill.areaMode == 1) {
						game.skipTarget = true;
					}
					// The skill list cursor is saved per party member so the next skill menu
					// reopens at the same entry.
					if (game.baseIndex < game.battleState.playerSlots) {
						game.battleState.lastSkillIndex[game.baseIndex] = game.pageIndex;
					}

					// Both costs are applied before any hit is queued; adjustStat adds the
					// negative values and clamps the result to the range 0 to the maximum.
					int effectValue1 =
							game.parseStatusValue(
									game.battleState.currentSkill.costs[ArchiveScreen.hpIndex],
									ArchiveScreen.hpIndex,
									game.baseIndex);
					int effectValue2 =
							game.parseStatusValue(
									game.battleState.currentSkill.costs[ArchiveScreen.mpIndex],
									ArchiveScreen.mpIndex,
									game.baseIndex);

					adjustStat(game.baseIndex, ArchiveScreen.hpIndex, effectValue1);
					adjustStat(game.baseIndex, ArchiveScreen.mpIndex, effectValue2);
					applyAction(actionType, true);
					game.battleState.hitCounters[game.baseIndex] = 0;
					game.battleState.hitTotals[game.baseIndex] = 1;
					// For a multi-hit skill, the poses and queued hits of the first hit are saved
					// so advanceTicks can replay them for each further hit.
					if (game.battleState.currentSkill.multiHit) {
						game.battleState.hitTotals[game.baseIndex] = game.battleState.currentSkill.hitCount;
						game.copyInts(game.battleState.animIds, game.battleState.savedAnimIds);
						game.copyBooleans(game.battleState.pendingHits, game.battleState.savedPendingHits);
					}
					game.showNotice(
							new StringBuffer()
								.append(game.skillTable.names[index])
								.append("使用")
								.append(game.battleState.currentSkill.name)
								.toString());
					// Use counts collected here decide skill upgrades in levelUpSkills at the end
					// of a won battle.
					game.incrementSkillUse(game.baseIndex, game.selectedId);
				}
				break;

			case 3: //防御
				// defending halves the next damage this unit takes in applyDamage and is cleared
				// there.
				game.battleState.defending[game.baseIndex] = true;
				game.showNotice(
						new StringBuffer().append(game.skillTable.names[index]).append("防御").toString());
				break;

			case 4: //道具使用
				int itemId = game.itemIds2[game.cursor];
				// A refused item keeps bool false, so nothing is recorded, the turn does not pass,
				// and the target choice opens again.
				if (!game.canUseItem(itemId, game.baseIndex, game.lastValue)) {
					bool = false;
					game.showNotice("无法使用该道具！");
					game.nextState = 5;
					game.pendingParam = 0;
				} else {
					itemId = game.itemIds2[game.cursor];
					game.showNotice(
							new StringBuffer()
								.append(game.skillTable.names[index])
								.append("使用")
								.append((Object) game.battleData2.itemNames[itemId])
								.toString());
					game.useBattleItem(itemId, game.baseIndex, game.lastValue);
				}
				break;
		}
		// Records are kept per actionIndex and actor for undoLastAction. An item turn is recorded
		// as action 1 aimed at slot playerSlots, so replaying it attacks the first enemy slot.
		if (bool) {
			if ((bool1) && (!game.isTeleporting)) {
				if (actionType == 4) {
					game.battleState.actionRecords[game.battleState.actionIndex][game.baseIndex] = 1;
					game.battleState.targetRecords[game.battleState.actionIndex][game.baseIndex]
							= (byte) game.battleState.playerSlots;
				} else {
					game.battleState.actionRecords[game.battleState.actionIndex][game.baseIndex] = actionType;
					if (actionType == 2) {
						game.battleState.skillRecords[game.battleState.actionIndex][game.baseIndex]
								= game.battleState.currentSkill.id;
					}
					game.battleState.targetRecords[game.battleState.actionIndex][game.baseIndex]
							= (byte) game.lastValue;
				}
			}
			// Defend passes the turn at once; every other action goes to state 6 to wait for its
			// animations.
			if (actionType != 3) {
				game.nextState = 6;
				game.pendingParam = 0;
			} else {
				advanceTurn();
			}
		}
	}

	/**
	 * Ends the turn once animations are done: the teleport and screen effect flags are cleared,
	 * then each side is checked for a living unit. Party loss is checked first, so if both sides
	 * are down the party loses.
	 */
	public void checkTurnEnd() {
		game.isTeleporting = false;
		game.battleState.screenEffectOn = false;

		boolean playerDead = true;
		boolean allEnemiesDead = true;

		for (int i = 0; i < game.battleState.playerSlots; i++) {
			if (game.battleState.unitIds[i] < 0) {
				continue;
			}
			if (game.battleState.stats[i][game.hpIndex] > 0) {
				playerDead = false;
				break;
			}
		}
		for (int i = game.battleState.playerSlots; i < game.battleState.unitIds.length; i++) {
			if (game.battleState.unitIds[i] < 0) {
				continue;
			}
			if (game.battleState.stats[i][game.hpIndex] > 0) {
				allEnemiesDead = false;
				break;
			}
		}
		// A wiped party waits until floatTexts2 has drained; then a cancelled battle ends as a
		// loss and any other opens screen mode 900 with confirmFlagA.
		if (playerDead) {
			if (game.floatTexts2.size() > 0) {
				return;
			}
			if (this.cancelled) {
				endBattleWith(false);
			} else {
				game.actionType = 0;
				game.screenMode = 900;
				game.confirmFlagA = true;
			}
		} else if (allEnemiesDead) {
			endBattleWith(true);
		} else {
			advanceTurn();
			game.pendingParam = 0;
		}
	}

	/**
	 * actionIndex counts actions taken by the current actor; only when it reaches the actor's
	 * action count stat does the turn move on. Example: with a stat of 2, the first call raises it
	 * to 1 and the same actor acts again, and the second raises it to 2, resets it and moves on.
	 */
	public void advanceTurn() {
		boolean play = false;

		actionType = 0;
		game.skipTarget = false;
		game.battleState.actionIndex++;
		if (game.battleState.actionIndex
				== game.battleState.stats[game.baseIndex][ArchiveScreen.actionCountIndex]) {
			play = true;
			game.battleState.actionIndex = 0;
		}
		if (play) {
			// The search starts at the next slot and visits at most unitIds.length slots; wrapping
			// back to slot 0 starts a new round, which raises roundCount and ticks down statuses.
			for (int i = game.baseIndex + 1, count = 0; count < game.battleState.unitIds.length; i++,
					count++) {
				if (i >= game.battleState.unitIds.length) {
					i = 0;
					roundCount++;
					int npcIndex = 0;

					// 每轮结算状态持续回合
					for (int size = game.battleState.statusValues.length; npcIndex < size; npcIndex++) {
						if (game.battleState.unitIds[npcIndex] < 0) {
							continue;
						}
						if (game.battleState.stats[npcIndex][game.hpIndex] <= 0) {
							continue;
						}
						for (int j = 0; j < game.battleState.statusValues[npcIndex].length; j++) {
							int tmp = game.battleState.statusValues[npcIndex][j];
							if (tmp == 0) {
								continue;
							}
							if (game.battleState.statusTurns[npcIndex][j] != -1) {
								game.battleState.statusTurns[npcIndex][j]--;
							}
							// Status 5 heals or drains per mille of maximum HP: a value of 50 with
							// 400 maximum HP gives 50 * 400 / 1000 = 20. The drain message is
							// shown only above 1 HP, with its number capped by the stat at this
							// status index minus 1.
							if (j == 5) {
								int tmp2 = Math.abs(tmp) * game.battleState.maxStats[npcIndex][game.hpIndex] / 1000;

								game.addNpcValue(npcIndex, game.hpIndex, (tmp > 0) ? tmp2 : -tmp2, false);

								if ((tmp > 0)) {
									game.showMessage(
											npcIndex,
											new StringBuffer()
												.append("num自疗+")
												.append(tmp > 0 ? tmp2 : -tmp2)
												.toString());
								} else if (tmp < 0) {
									if (game.battleState.stats[npcIndex][game.hpIndex] > 1) {
										int tmp3
												= Math.min(game.battleState.stats[npcIndex][j] - 1, tmp2);

										game.showMessage(
												npcIndex,
												new StringBuffer()
													.append("num中毒")
													.append(tmp > 0 ? tmp3 : -tmp3)
													.toString());
									}
								}
							}
							// When a status runs out it is cleared; status 0 also restores the
							// recorded base maximum HP and lowers current HP to fit.
							if (game.battleState.statusTurns[npcIndex][j] == 0) {
								if (j == 0) {
									game.battleState.maxStats[npcIndex][game.hpIndex]
											= game.battleState.baseMaxHp[npcIndex];
									game.battleState.stats[npcIndex][game.hpIndex] =
											Math.min(
													game.battleState.stats[npcIndex][game.hpIndex],
													game.battleState.maxStats[npcIndex][game.hpIndex]);
								}
								game.battleState.statusTurns[npcIndex][j] = 0;
								game.battleState.statusValues[npcIndex][j] = 0;
							}
						}
					}
				} else if (game.battleState.unitIds[i] < 0) {
					continue;
				}
				if (game.battleState.stats[i][game.hpIndex] > 0) {
					game.baseIndex = i;
					break;
				}
			}
		}
		// A nonzero status 10 forces a plain attack on a random present, living unit of either
		// side; the scan moves forward from a random start and goes straight to execution,
		// skipping menus and rules.
		if (game.battleState.statusValues[game.baseIndex][10] != 0) {
			actionType = 1;
			int i = game.randomInt(game.battleState.playerSlots + game.battleState.enemySlots);
			while (true) {
				if (game.battleState.unitIds[i] >= 0
						&& game.battleState.stats[i][game.hpIndex] > 0) {
					game.lastValue = i;
					game.nextState = 15;
					return;
				}
				i++;
				if (i >= game.battleState.playerSlots + game.battleState.enemySlots) {
					i = 0;
				}
			}
		}
		// Party actors get the command menu; enemies go to the rule step after a 100 ms pause.
		if (game.baseIndex < game.battleState.playerSlots) {
			game.nextState = 2;
		} else {
			game.nextState = 7;
			host.pause(100L);
		}
	}

	/**
	 * Chooses the initial target and opens target choice (state 5). type 2 targets the actor
	 * itself, type 0 the actor's own side and type 1 the other side. skipTarget picks a whole side
	 * and points lastValue at its first slot. Otherwise lastValue is kept if it is on the right
	 * side and, unless bool allows downed targets, alive; else the first living unit of that side
	 * is taken.
	 */
	public void selectTarget(int index, int type, boolean skipTarget, boolean bool) {
		if (type == 2) {
			game.skipTarget = false;
			game.lastValue = index;
		} else if ((((index < game.battleState.playerSlots) && (type == 0))
				|| ((index >= game.battleState.playerSlots) && (type == 1)))) {
			if (skipTarget) {
				game.skipTarget = true;
				game.lastValue = 0;
			} else {
				int i;

				game.skipTarget = false;
				if ((((game.lastValue < 0) || (game.lastValue >= game.battleState.playerSlots))
						|| ((!bool)
								&& (game.battleState.stats[game.lastValue][game.hpIndex] <= 0)))) {
					for (i = 0; i < game.battleState.playerSlots; i++) {
						if (game.battleState.unitIds[i] < 0) {
							continue;
						}
						if (game.battleState.stats[i][game.hpIndex] > 0) {
							game.lastValue = i;
							break;
						}
					}
				}
			}
		} else if (skipTarget) {
			game.skipTarget = true;
			game.lastValue = game.battleState.playerSlots;
		} else {
			game.skipTarget = false;
			// The check that playerSlots covers the whole array means there are no enemy slots to
			// pick from.
			if ((((game.lastValue < game.battleState.playerSlots)
					|| (game.battleState.playerSlots >= game.battleState.unitIds.length))
					|| ((!bool)
							&& (game.battleState.stats[game.lastValue][game.hpIndex] <= 0)))) {
				for (int i = game.battleState.playerSlots; i < game.battleState.unitIds.length; i++) {
					if (game.battleState.unitIds[i] < 0) {
						continue;
					}
					if (game.battleState.stats[i][game.hpIndex] > 0) {
						game.lastValue = i;
						break;
					}
				}
			}
		}
		game.nextState = 5;
		game.pendingParam = 0;
	}

	/**
	 * Moves the target cursor one step: delta 1 goes back, 2 forward, wrapping within enemy slots
	 * for type 0 and party slots for type 1, and repeating past empty slots and, unless downed
	 * targets are allowed, past downed ones. Example: with playerSlots 3 and 7 slots, type 0
	 * stepping back from 3 wraps to 6. Whole-side and self-only skills return the value unchanged.
	 */
	public int calcOffset(int value, int type, int delta) {
		boolean bool = false;

		if (actionType == 2
				&& (game.skipTarget || game.battleState.currentSkill.targetSide == 2)) {
			return value;
		}
		if (actionType == 4) {
			int i = game.itemIds2[game.cursor];

			bool = game.battleData2.isInCategory(i, game.battleData2.TYPE_4);
		}
		if ((actionType == 2 && game.battleState.currentSkill.hitsDead)) {
			bool = true;
		}
		do {
			if (delta == 1) {
				value--;
			} else if (delta == 2) {
				value++;
			}
			if (type == 0) {
				if (value < game.battleState.playerSlots) {
					value = game.battleState.unitIds.length - 1;
				} else if (value > (game.battleState.unitIds.length - 1)) {
					value = game.battleState.playerSlots;
				}
			} else if (type == 1) {
				if (value < 0) {
					value = game.battleState.playerSlots - 1;
				} else if (value > (game.battleState.playerSlots - 1)) {
					value = 0;
				}
			}
		} while ((game.battleState.unitIds[value] < 0)
				|| ((!bool) && (game.battleState.stats[value][game.hpIndex] <= 0)));
		return value;
	}

	/**
	 * Hit chance is per mille: the attacker's hit stat plus the target's status 2, minus the
	 * target's dodge stat and status 3. Example: hit 950, dodge 100 and no statuses gives 850, an
	 * 85% chance.
	 */
	public boolean canHit(int from, int target) { //判断是否会命中
		boolean bool = false;

		int rate =
				game.battleState.stats[from][game.hitIndex]
						+ game.battleState.statusValues[target][2]
						- (game.battleState.stats[target][game.dodgeIndex]
								+ game.battleState.statusValues[target][3]);

		if (game.rollChance(rate, 1000)) {
			bool = true;
		}
		return bool;
	}

	/**
	 * Starts an attack or skill: sets the attacker's pose, and for each present target in range
	 * either marks a hit or a dodge and sets its reaction pose. Damage itself is not applied here;
	 * pendingHits makes advanceTicks call applyDamage once each target's animation finishes.
	 */
	public void applyAction(int type, boolean flag) { //发出攻击
		int from = game.baseIndex;
		int to = game.lastValue;
		int slotId = game.battleState.unitIds[from];
		boolean playHurt = false;
		boolean hitsDead = false;

		if (type == 2) {
			if (game.battleState.currentSkill.usesScreenEffect) {
				game.battleState.screenEffectOn = true;
				game.battleState.screenEffectId = game.battleState.currentSkill.screenEffectId;
			} else {
				game.battleState.screenEffectOn = false;
			}
		}
		// Plain attacks use the iconA pose. Skills aimed at the caster's own side use iconB
		// without hurt poses; any other skill uses effectF and shows hurt poses.
		if (type == 1) { //普通攻击
			game.battleState.frameWaits[from] = 3;
			game.battleState.waitCounters[from] = 0;
			game.battleState.animIds[from] = game.skillTable.iconA[slotId];
			game.battleState.animFrames[from] = 1;
			playHurt = true;
		} else if (type == 2) { //技能攻击
			if (game.battleState.currentSkill.targetSide == 0) {
				game.battleState.animIds[from] = game.skillTable.iconB[slotId];
			} else {
				playHurt = true;
				game.battleState.animIds[from] = game.skillTable.effectF[slotId];
			}
			hitsDead = game.battleState.currentSkill.hitsDead;
		}
		// A single target covers slot to only; a whole-side skill widens the range to every slot
		// of the side that to lies on.
		int end = to + 1;
		if (game.skipTarget) {
			if (to < game.battleState.playerSlots) {
				to = 0;
				end = game.battleState.playerSlots;
			} else {
				to = game.battleState.playerSlots;
				end = game.battleState.unitIds.length;
			}
		}
		for (int i = to; i < end; i++) {
			int slotId2 = game.battleState.unitIds[i];
			if (slotId2 < 0) {
				continue;
			}
			if (!hitsDead && game.battleState.stats[i][game.hpIndex] <= 0) {
				continue;
			}
			game.battleState.pendingHits[i] = true;

			boolean bool = false;

			// Only skills aimed at the other side roll to hit. An instant-kill status lets the hit
			// through only for monsterTypes 0 targets passing the killChance roll, and otherwise
			// the whole hit misses.
			if (type == 2) {
				if (game.battleState.currentSkill.targetSide != 0
						&& game.battleState.currentSkill.targetSide != 2) {
					if (canHit(from, i)) {
						bool = true;
					}
				} else {
					bool = true;
				}
				if (bool) {
					game.markInstantKill(game.battleState.currentSkill.statusIds, i);
					if (game.battleState.instantKill[i]) { //必杀
						if ((game.skillTable.monsterTypes[slotId2] == 0)
								&& (game.randomInt(100) <= game.battleState.currentSkill.killChance)) {
							bool = true;
						} else {
							bool = false;
						}
					}
				}
			} else {
				bool = canHit(from, i);
			}
			if (game.isTeleporting) {
				bool = true;
			}
			// Skill animations are queued for every target in range, hit or not.
			if (type == 2) {
				applyEffects(from, i);
			}
			// A hit on a target with hurt poses rolls a per mille block chance from its grade stat
			// plus status 4; blocked targets show effectG and later take half damage. A miss sets
			// dodged and clears any instant kill.
			if (bool) {
				if (playHurt) {
					if (game.rollChance(
							game.battleState.stats[i][game.gradeIndex]
									+ game.battleState.statusValues[i][4],
							1000)) {
						game.battleState.blocked[i] = true;
						game.battleState.animIds[i] = game.skillTable.effectG[slotId2];
					} else {
						game.battleState.animIds[i] = game.skillTable.spriteA[slotId2];
					}
					game.battleState.animFrames[i] = 1;
				}
			} else {
				game.battleState.instantKill[i] = false;
				game.battleState.dodged[i] = true;
				game.battleState.animIds[i] = game.skillTable.spriteA[slotId2];
			}
			// The target's frame wait is the attacker's plus 5, so its reaction starts after the
			// attacker's pose has begun.
			game.battleState.frameWaits[i] = game.battleState.frameWaits[from] + 5;
			game.battleState.waitCounters[i] = 0;
		}
	}

	/**
	 * Queues up to three skill animations, each delayed by calcOffsetFor so they play in order:
	 * the screen animation centred on screen, then caster and target animations centred on posX
	 * and raised by half the unit's pose height plus half their own. Example: posY 120, pose 40
	 * high and animation 60 high gives y = 120 - 20 - 30 = 70.
	 */
	public void applyEffects(int from, int to) {
		int offset = 0;
		int imageId2 = game.battleState.animIds[from];
		int imageId3 = game.battleState.animIds[to];
		int imageId = game.battleState.currentSkill.screenAnim;

		if (imageId != -1) {
			offset = calcOffsetFor(game.battleState.currentSkill.screenOrder);
			game.battleState.addEffectAnim(
					imageId,
					offset,
					0,
					(game.screenWidth - game.battleData.widths[imageId]) >> 1,
					(game.screenHeight - game.battleData.heights[imageId]) >> 1);
		}
		imageId = game.battleState.currentSkill.casterAnim;
		if (imageId != -1) {
			offset = calcOffsetFor(game.battleState.currentSkill.casterOrder);
			game.battleState.addEffectAnim(
					imageId,
					offset,
					0,
					game.battleState.posX[from] - (game.battleData.widths[imageId] >> 1),
					game.battleState.posY[from]
							- (game.battleData.heights[imageId2] >> 1)
							- (game.battleData.heights[imageId] >> 1));
		}
		imageId = game.battleState.currentSkill.targetAnim;
		if (imageId != -1) {
			offset = calcOffsetFor(game.battleState.currentSkill.targetOrder);
			game.battleState.addEffectAnim(
					imageId,
					offset,
					0,
					game.battleState.posX[to] - (game.battleData.widths[imageId] >> 1),
					game.battleState.posY[to]
							- (game.battleData.heights[imageId3] >> 1)
							- (game.battleData.heights[imageId] >> 1));
		}
	}

	/**
	 * Converts an animation's play order into a start delay: order 2 waits for the frames of the
	 * order-1 animation, order 3 for orders 1 and 2. Example: order-1 animation of 6 frames and
	 * order-2 of 4 frames gives order 3 a delay of 10; any other order starts at once.
	 */
	public int calcOffsetFor(int type) {
		int offset = 0;

		if (type == 2) {
			offset += getSlotBonus(1);
		} else if (type == 3) {
			offset += getSlotBonus(2)
					+ getSlotBonus(1);
		}
		return offset;
	}

	/**
	 * Finds the animation of the current skill with this play order, checking screen, caster and
	 * target in that priority, and returns its frame count, or 0 when none has it.
	 */
	public int getSlotBonus(int value) {
		byte bonus = 0;
		int imageId = -1;

		if (game.battleState.currentSkill.screenOrder == value) {
			imageId = game.battleState.currentSkill.screenAnim;
		} else if (game.battleState.currentSkill.casterOrder == value) {
			imageId = game.battleState.currentSkill.casterAnim;
		} else if (game.battleState.currentSkill.targetOrder == value) {
			imageId = game.battleState.currentSkill.targetAnim;
		}
		if (imageId != -1) {
			bonus = game.battleData.frameCounts[imageId];
		}
		return bonus;
	}

	/**
	 * Applies one queued hit from the attacker to slot to once the target's animation ends. Mode 1
	 * uses the attack-minus-defence formula, mode 2 applies the skill's HP value as it is, and
	 * mode 3, when both effect values are zero, changes no HP. Per-hit flags are cleared
	 * afterwards whatever happened.
	 */
	public void applyDamage(int from, int to, int type) { // 伤害执行
		boolean sthImmune = false;
		int mode = 0;
		int newHP = 0;
		int value3 = 0;

		if (type == 1) {
			mode = 1;
		} else if (type == 2) {
			sthImmune = game.battleState.currentSkill.hitsDead;
		}
		for (int i = to, size = to + 1; i < size; i++) {
			if (game.battleState.unitIds[i] < 0) {
				continue;
			}
			// A downed target is handled only by skills that hit downed units; it first loses all
			// statuses and its seal.
			if ((sthImmune) || (game.battleState.stats[i][game.hpIndex] > 0)) {
				if ((sthImmune) && (game.battleState.stats[i][game.hpIndex] <= 0)) {
					game.fillIntArray(game.battleState.statusValues[i], 0);
					game.fillIntArray(game.battleState.statusTurns[i], 0);
					game.battleState.sealed[i] = false;
				}
				if (game.battleState.dodged[i]) { //回避
					game.showMessage(i, "回避");
				} else if (game.battleState.instantKill[i]) { //必杀
					game.showMessage(
							i,
							new StringBuffer()
								.append("num必杀 -")
								.append(game.battleState.stats[i][game.hpIndex])
								.toString());
					game.battleState.stats[i][game.hpIndex] = 0;
				} else {
					// The skill's HP and MP effect values are read for the target or the caster as
					// effectOnTarget says. Any negative value selects the damage formula;
					// otherwise both zero gives mode 3 and anything else mode 2.
					if (type == 2) {
						newHP =
								game.parseStatusValue(
										game.battleState.currentSkill.effectValues[game.hpIndex],
										(byte) game.hpIndex,
										(game.battleState.currentSkill.effectOnTarget[game.hpIndex]) ? i : from);
						value3 =
								game.parseStatusValue(
										game.battleState.currentSkill.effectValues[game.mpIndex],
										(byte) game.mpIndex,
										(game.battleState.currentSkill.effectOnTarget[game.mpIndex]) ? i : from);
						if ((newHP >= 0) && (value3 >= 0)) {
							if ((newHP <= 0) && (value3 <= 0)) {
								mode = 3;
							} else {
								mode = 2;
							}
						} else {
							mode = 1;
						}
					}

					int attackTotal = 0;
					int defenseTotal = 0;
					int rawDamage = 0;
					String damageText = "";

					if (game.isTeleporting) {
						rawDamage = newHP;
					} else if (mode == 1) { //攻击防御数值运算
						if (type == 1
								|| (type == 2
										&& game.battleState.currentSkill.damageKind == 0)) {
							attackTotal =
									game.battleState.stats[from][game.physAttackIndex]
											+ game.battleState.statusValues[from][6];
							defenseTotal =
									game.battleState.stats[i][game.physDefenseIndex]
											+ game.battleState.statusValues[i][7];
						} else if ((type == 2
								&& game.battleState.currentSkill.damageKind == 1)) {
							attackTotal =
									game.battleState.stats[from][game.magicAttackIndex]
											+ game.battleState.statusValues[from][8];
							defenseTotal =
									game.battleState.stats[i][game.magicDefenseIndex]
											+ game.battleState.statusValues[i][9];
						}
						// The negative skill value is subtracted, so it adds damage: attack 120,
						// defence 80 and value -30 give max(1, 40) + 30 = 70. Defending and
						// blocking each halve the result by integer division.
						rawDamage = Math.max(1, attackTotal - defenseTotal) - newHP;
						if (game.battleState.defending[i]) { //防御类减伤
							game.battleState.defending[i] = false;
							rawDamage /= 2;
						}
						if (game.battleState.blocked[i]) {
							rawDamage /= 2;
						}
						// Crit chance is per mille from the attacker's crit stat plus its status
						// 1, rolled only if the target is not already marked critical.
						if (!game.battleState.critical[i]) {
							if (game.rollChance(
									game.battleState.stats[from][game.critIndex]
											+ game.battleState.statusValues[from][1],
									1000)) {
								game.battleState.critical[i] = true;
							}
						}
						if (game.battleState.critical[i]) {
							int targetHp = game.battleState.stats[i][game.hpIndex];
							int attackerLevel = game.battleState.stats[from][game.levelIndex];
							int targetLevel = game.battleState.stats[i][game.levelIndex];
							int critDamage;

							// A target more than 20 levels above the attacker takes 2% of its
							// current HP; otherwise each level of advantage adds 10% of raw
							// damage. Example: target HP 300, raw 40, attacker level 12 and target
							// level 10 give (600 + 220 * 40) / 100 = 94.
							if (targetLevel - attackerLevel > 20) {
								critDamage = 2 * targetHp / 100;
							} else {
								critDamage =
										(2 * targetHp + (200 + (attackerLevel - targetLevel) * 10) * rawDamage) / 100;
							}
							rawDamage = Math.max(1, critDamage);
						}
						// Damage from the formula always ends negative and at least 1.
						rawDamage = -Math.max(1, rawDamage);
					} else if (mode == 2) {
						rawDamage = newHP;
					}
					// Critical and teleport hits use critPrefix, blocked hits blockPrefix, and any
					// other hit shows its sign; a zero change shows no text.
					if (rawDamage != 0) {
						int damage = rawDamage;

						if (!game.battleState.critical[i] && !game.isTeleporting) {
							if (game.battleState.blocked[i]) {
								damageText = new StringBuffer().append(game.blockPrefix).append(damage).toString();
							} else {
								damageText =
										(damage > 0)
												? new StringBuffer().append("+").append(damage).toString()
												: new StringBuffer().append("").append(damage).toString();
							}
						} else {
							damageText = new StringBuffer().append(game.critPrefix).append(damage).toString();
						}
						game.showMessage(i, new StringBuffer().append("num").append(damageText).toString());
					}
					if (value3 != 0) {
						damageText = (value3 > 0)
								? new StringBuffer().append("+").append(value3).toString()
								: new StringBuffer().append("").append(value3).toString();

						game.showMessage(i, new StringBuffer().append("num").append(damageText).toString());
					}
					// Statuses carried by the skill are applied before the HP and MP changes.
					if (type == 2) {
						game.applyIfAbsentList(
								game.battleState.currentSkill.statusIds, game.battleState.currentSkill.statusValues, i);
					}
					adjustStat(i, ArchiveScreen.hpIndex, rawDamage);
					adjustStat(i, ArchiveScreen.mpIndex, value3);
				}
				game.battleState.instantKill[i] = false;
				game.battleState.dodged[i] = false;
				game.battleState.defending[i] = false;
				game.battleState.blocked[i] = false;
				game.battleState.critical[i] = false;
			}
		}
	}

	/**
	 * Adds delta to the stat and clamps it to the range 0 to its maximum. Example: HP 30 of 100
	 * with -50 gives 0, with +90 gives 100.
	 */
	public void adjustStat(int baseIndex, int statIndex, int delta) {
		game.battleState.stats[baseIndex][statIndex] += delta;
		if (game.battleState.stats[baseIndex][statIndex] < 0) {
			game.battleState.stats[baseIndex][statIndex] = 0;
		}
		game.battleState.stats[baseIndex][statIndex]
				= Math.min(
						game.battleState.stats[baseIndex][statIndex],
						game.battleState.maxStats[baseIndex][statIndex]);
	}

	/**
	 * Advances every unit pose and effect animation by one tick and returns 1 while anything that
	 * must finish is still running: a non-idle pose, an effect, a queued hit or a multi-hit
	 * replay. The idle imageB and downed spriteB loops never keep it at 1. Queued hits are applied
	 * here when a target's animation ends.
	 */
	public int advanceTicks() {
		int result = 0;

		for (int index = 0; index < game.battleState.unitIds.length; index++) {
			int slotId = game.battleState.unitIds[index];
			if (slotId < 0) {
				continue;
			}
			int imageId = game.battleState.animIds[index];
			if (imageId < 0) {
				continue;
			}
			// At the last frame a queued hit is applied, then the pose changes: a downed pose
			// returns to idle if the unit has HP again, any other non-idle pose turns into idle or
			// downed according to HP, and idle restarts, or turns downed once HP is 0.
			if (game.battleState.animFrames[index] >= game.battleData.frameCounts[imageId]) {
				if (game.battleState.pendingHits[index]) {
					applyDamage(game.baseIndex, index, actionType);
					game.battleState.pendingHits[index] = false;
				}
				if (game.battleState.waitCounters[index] < game.battleState.frameWaits[index]) {
					game.battleState.waitCounters[index]++;
				}
				if (imageId == game.skillTable.spriteB[slotId]) {
					if (game.battleState.stats[index][game.hpIndex] > 0) {
						game.battleState.waitCounters[index] = 0;
						game.battleState.animIds[index] = game.skillTable.imageB[slotId];
						game.battleState.animFrames[index] = 1;
					}
				} else if (imageId != game.skillTable.imageB[slotId]) {
					if (game.battleState.stats[index][game.hpIndex] > 0) {
						game.battleState.animIds[index] = game.skillTable.imageB[slotId];
						game.battleState.animFrames[index] = 1;
					} else {
						game.battleState.animIds[index] = game.skillTable.spriteB[slotId];
						game.battleState.animFrames[index] = 1;
					}
					if ((result != 1)) {
						result = 0;
					}
				} else if (imageId == game.skillTable.imageB[slotId]) {
					game.battleState.waitCounters[index] = 0;
					game.battleState.animIds[index] = game.skillTable.imageB[slotId];
					game.battleState.animFrames[index] = 1;
					if (game.battleState.stats[index][game.hpIndex] <= 0) {
						game.battleState.animIds[index] = game.skillTable.spriteB[slotId];
						game.battleState.animFrames[index] = 1;
					}
				}
			} else {
				// animDelays is counted down first; then waitCounters rises to frameWaits and is
				// not reset, so after the initial wait a pose advances one frame per tick.
				// Example: frameWaits 3 gives three still ticks before frames start moving.
				if (game.battleState.animDelays[index] > 0) {
					game.battleState.animDelays[index]--;
				} else {
					if (game.battleState.waitCounters[index] < game.battleState.frameWaits[index]) {
						game.battleState.waitCounters[index]++;
					} else {
						game.battleState.animFrames[index]++;
					}
				}
				if ((imageId == game.skillTable.imageB[slotId])
						|| (imageId == game.skillTable.spriteB[slotId])) {
					continue;
				}
				result = 1;
			}
		}

		for (int index = 0; index < game.battleState.effectAnimIds.length; index++) {
			int effectId = game.battleState.effectAnimIds[index];
			if (effectId < 0) {
				continue;
			}

			// Effects reset their wait counter on every frame, so each frame lasts effectWaits + 1
			// ticks. A finished effect replays until its loop count reaches loopCounts, after
			// which the slot is freed; a loopCounts of -1 replays without end.
			if (game.battleState.effectFrames[index] >= game.battleData.frameCounts[effectId]) {
				if (game.battleState.effectWaitCounters[index] < game.battleState.effectWaits[index]) {
					result = 1;
					game.battleState.effectWaitCounters[index]++;
				} else {
					game.battleState.effectWaitCounters[index] = 0;
					game.battleState.effectLoops[index]++;
					if ((game.battleData.loopCounts[effectId] != -1)
							&& (game.battleState.effectLoops[index] >= game.battleData.loopCounts[effectId])) {
						if ((result != 1)) {
							result = 0;
						}
						game.battleState.effectAnimIds[index] = -1;
					} else {
						game.battleState.effectFrames[index] = 1;
						result = 1;
					}
				}
			} else {
				result = 1;
				if (game.battleState.effectDelays[index] > 0) {
					game.battleState.effectDelays[index]--;
				} else {
					if (game.battleState.effectWaitCounters[index] < game.battleState.effectWaits[index]) {
						game.battleState.effectWaitCounters[index]++;
					} else {
						game.battleState.effectWaitCounters[index] = 0;
						game.battleState.effectFrames[index]++;
					}
				}
			}
		}
		// Any hit still queued keeps the result at 1 so state 6 keeps waiting.
		for (int i = 0, size = game.battleState.unitIds.length; i < size; i++) {
			if (game.battleState.pendingHits[i]) {
				result = 1;
				break;
			}
		}
		// 多段攻击：还有存活目标时重放下一段
		if (((result == 0) && (actionType == 2))
				&& (game.battleState.hitCounters[game.baseIndex]
				< (game.battleState.hitTotals[game.baseIndex] - 1))) {
			// hitCounters counts replays already run; hitCount 3 allows two replays after the
			// first hit. A replay happens only once everything is idle and some unit hit by the
			// first strike is still alive; then saved poses and queued hits return on living
			// units, effects are queued again, and the result stays 1.
			boolean bool2 = true;

			for (int index = 0, size = game.battleState.unitIds.length; index < size; index++) {
				if (game.battleState.savedPendingHits[index]
						&& (game.battleState.stats[index][game.hpIndex] > 0)) {
					bool2 = false;
					break;
				}
			}
			if (!bool2) {
				game.battleState.hitCounters[game.baseIndex]++;
				for (int index = 0, count = 0; count < game.battleState.unitIds.length; index++, count++) {
					if (game.battleState.unitIds[index] < 0) {
						continue;
					}
					if (game.battleState.stats[index][game.hpIndex] > 0) {
						game.battleState.animIds[index] = game.battleState.savedAnimIds[index];
						game.battleState.pendingHits[index] = game.battleState.savedPendingHits[index];
						if (game.battleState.pendingHits[index]) {
							applyEffects(game.baseIndex, index);
						}
						result = 1;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Leaves the battle: releases the tied monster, stops sound, shows state 14 with a synchronous
	 * repaint before the images are swapped, and clears statuses and skills. A win, a cancelled
	 * battle or a successful flee returns to the map with the earlier music; a loss resets the
	 * game and returns to the title.
	 */
	public void endBattle(boolean state) {
		if (lockedSlot != -1) {
			// Event 252 is sent for the monster's actor, which is then asleep until wakeLimit,
			// duration milliseconds from now.
			game.eventStates.alive[game.monsters[lockedSlot].actorId] = true;
			game.eventStates.dirty[game.monsters[lockedSlot].actorId] = true;
			game.battleRenderer.updateEvent(
					0,
					0,
					game.cameraY,
					game.monsters[lockedSlot].actorId,
					2,
					252,
					(byte) 0,
					true);
			game.monsters[lockedSlot].alive = false;
			game.monsters[lockedSlot].wakeTimer = System.currentTimeMillis();
			game.monsters[lockedSlot].wakeLimit
					= game.monsters[lockedSlot].wakeTimer + game.monsters[lockedSlot].duration;
		}
		game.soundController.stopAll();

		game.nextState = 14;

		((Canvas) host.canvas).repaint();
		((Canvas) host.canvas).serviceRepaints();

		resetCooldowns();
		updateEffects();

		game.releaseImages();
		game.loadGameImages();

		// Map return restores the image loaded flags from the snapshot taken in setupRound, then
		// drops the snapshot and hasEvent.
		if ((state) || (cancelled)) {
			game.isWide = false;
			game.loadFailed = true;
			if (cancelled) {
				game.resetBattleState();
			}
			cancelled = false;
			if (game.platform != 0) {
				GameLoader loader = new GameLoader(game);
				int length = game.imageBank.ids.length;

				for (int i = 0; i < length; i++) {
					game.imageBank.loaded[i] = game.imageDirty[i];
				}
				loader.loadPicImages();
			}
			game.screenMode = 300;

			game.mapRenderer.prepareBuffer();
			game.mapRenderer.alignView();
			game.lastSound = game.prevVisible;
			game.soundController.playLoop(game.prevVisible);
			game.imageDirty = null;
			game.hasEvent = null;
		} else {
			game.resetRequested = false;
			game.reset();
			game.returnToTitle();
			game.lastSound = game.nextSound;
			game.soundController.playLoop(game.nextSound);
		}
		game.lastTime = System.currentTimeMillis();
		game.pendingParam = 0;
		System.gc();
	}

	/**
	 * Prepares the result box and, unless forceTarget is set, records the outcome, clears messages
	 * and enters the result pages of state 8. Lists of learned skills are emptied before
	 * processLevelUps refills them. The tied monster gets event 301 under forceTarget and 252
	 * otherwise.
	 */
	public void endBattleWith(boolean state) {
		game.rewardGold = 0;
		game.prepareResultBox(state);
		if (!game.forceTarget) {
			game.battleWon = state;
			game.nextState = 8;
			game.messages.removeAllElements();
		}
		for (int i = 0; i < game.battleState.learnedSkills.length; i++) {
			game.battleState.learnedSkills[i].removeAllElements();
		}
		if (lockedSlot != -1) {
			game.eventStates.alive[game.monsters[lockedSlot].actorId] = true;
			game.eventStates.dirty[game.monsters[lockedSlot].actorId] = true;
			if (!game.forceTarget) {
				game.battleRenderer.updateEvent(
						0,
						0,
						game.cameraY,
						game.monsters[lockedSlot].actorId,
						2,
						252,
						(byte) 0,
						true);
			} else {
				game.battleRenderer.updateEvent(
						0, 0, game.cameraY, game.monsters[lockedSlot].actorId, 2, 301, (byte) 0, true);
			}
			game.monsters[lockedSlot].alive = false;
			game.monsters[lockedSlot].wakeTimer = System.currentTimeMillis();
			game.monsters[lockedSlot].wakeLimit
					= game.monsters[lockedSlot].wakeTimer + game.monsters[lockedSlot].duration;
		}
		// On a win the order matters: exp is shared first so processLevelUps can spend it, drops
		// then fill the messages paged in state 8, and skill upgrades are skipped under
		// forceTarget.
		if (state) {
			accumulateTimers();
			processLevelUps();
			collectDrops();
			if (!game.forceTarget) {
				levelUpSkills();
			}
		}
		game.pendingParam = 0;
	}

	/**
	 * Counts living party members, then gives each one a share of every enemy's exp; count is
	 * never 0 where it divides, since the inner loop runs only for a living member. inSwitch opens
	 * the first result page.
	 */
	public void accumulateTimers() { // 经验分配
		game.inSwitch = true;

		int count = 0;

		for (int i = 0; i < game.battleState.playerSlots; i++) {
			if (game.battleState.unitIds[i] < 0) {
				continue;
			}
			if (game.battleState.stats[i][game.hpIndex] > 0) {
				count++;
			}
		}
		for (int i = 0; i < game.battleState.playerSlots; i++) {
			if (game.battleState.unitIds[i] < 0) {
				continue;
			}
			if (game.battleState.stats[i][game.hpIndex] > 0) {
				for (int j = game.battleState.playerSlots; j < game.battleState.unitIds.length; j++) {
					if (game.battleState.unitIds[j] < 0) {
						continue;
					}
					// The share is adjusted by level gap: minus a tenth of the share per level
					// above the enemy, capped at -90% and +200%, then at least 1, times
					// expMultiplier. Example: exp 100, two survivors, levels 12 and 10 give 50 -
					// 10 = 40; level 7 against 10 gives 50 + 15 = 65.
					int tmp = game.battleState.stats[j][game.expIndex] / count;

					if (game.skillTable.monsterTypes[game.battleState.unitIds[j]] == 1) {
						tmp *= 20;
					}

					int tmp2 = tmp;
					int i7 =
							(-tmp2
									* (game.battleState.stats[i][game.levelIndex]
											- game.battleState.stats[j][game.levelIndex]))
									/ 10;

					if (i7 < 0) {
						i7 = Math.max(-tmp2 * 9 / 10, i7);
					} else if (i7 > 0) {
						i7 = Math.min(tmp2 << 1, i7);
					}
					tmp = Math.max(1, tmp2 + i7) * game.expMultiplier;
					// Under forceTarget the amount is scaled by a clamped rate from 0 to 10
					// tenths; levels 12 and 10 give 10 + 2 - 5 = 7, so 40 becomes 28.
					if (game.forceTarget) {
						int rate = 10 + (game.battleState.stats[i][game.levelIndex]
								- game.battleState.stats[j][game.levelIndex] - 5);

						if (rate < 0) {
							rate = 0;
						}
						if (rate > 10) {
							rate = 10;
						}
						tmp = tmp * rate / 10;
					}
					tmp = Math.max(1, tmp);
					game.battleState.stats[i][game.expIndex] += tmp;
					game.battleState.maxStats[i][game.expIndex] += tmp;
				}
			}
		}
	}

	/**
	 * Under forceTarget only gold is paid: each monsterTypes 0 enemy gives 20 + 4 per level past
	 * 1, times game.actionCount, divided by 10; level 5 with actionCount 3 gives 108 / 10 = 10.
	 * Otherwise each enemy rolls its drop list, with chances per million.
	 */
	public void collectDrops() {
		if (game.forceTarget) {
			for (int i = game.battleState.playerSlots; i < game.battleState.unitIds.length; i++) {
				int tmp = 0;
				int slotId = game.battleState.unitIds[i];
				if (slotId < 0) {
					continue;
				}
				if (game.skillTable.monsterTypes[slotId] == 0) {
					tmp = 20 + (game.battleState.stats[i][game.levelIndex] - 1) * 4;
				}
				tmp *= game.actionCount;
				if (game.forceTarget) {
					tmp /= 10;
				}
				game.rewardGold += tmp;
			}
			game.pendingReward = game.rewardGold;
		} else {
			for (int i = game.battleState.playerSlots; i < game.battleState.unitIds.length; i++) {
				int slotId = game.battleState.unitIds[i];
				if (slotId < 0) {
					continue;
				}
				// cooldowns[slotId] is the length of the drop list; pathLists holds the chances,
				// linkLists the item ids and rectLists the quantities.
				for (int index = 0; index < game.skillTable.cooldowns[slotId]; index++) {
					if (game.rollChance(game.skillTable.pathLists[slotId][index], 1000000)) {
						int itemId = game.skillTable.linkLists[slotId][index];
						int value = game.skillTable.rectLists[slotId][index];

						if (itemId != game.getGoldItemId()) {
							int j3 = itemId;
							boolean bool3 = false;

							// 同名物品合并数量
							for (int j = 0; j < game.messages.size(); j++) {
								String message = (String) game.messages.elementAt(j);
								int start = message.indexOf(" x ");
								String text = message.substring(0, start);
								int value2 = parseInt(message.substring(start + 3));

								if (text.equals(game.battleData2.itemNames[j3].toString())) {
									bool3 = true;
									message =
											new StringBuffer()
												.append(message.substring(0, start + 3))
												.append(value2 + value)
												.toString();
									game.messages.setElementAt(message, j);
									break;
								}
							}
							if (bool3 == false) {
								game.messages.addElement(
										new StringBuffer()
											.append((Object) game.battleData2.itemNames[j3])
											.append(" x ")
											.append(value)
											.toString());
							}
						} else {
							if (game.skillTable.monsterTypes[slotId] == 0) {
								value = 20 + (game.battleState.stats[i][game.levelIndex] - 1) * 4;
							}
							value *= game.actionCount;
							game.rewardGold += value;
						}
						game.rewardItem(itemId, value, false);
					}
				}
			}
			// Drop messages make state 8 page through them before the later result pages.
			if (game.messages.size() > 0) {
				game.scrollActive = true;
			}
		}
	}

	/**
	 * Spends banked exp, kept in maxStats, on level-ups. The profession slot is looked up once at
	 * the starting level: its count caps the level and its values list the learnable skills.
	 * Example: 250 exp needing 100 at level 5 and 120 at level 6 gives level 7 with 30 left.
	 */
	public void processLevelUps() {
		boolean flag = false;
		boolean[] levelUps = new boolean[game.battleState.playerSlots];
		for (int i = 0; i < game.battleState.playerSlots; i++) {
			if (game.battleState.unitIds[i] < 0) {
				continue;
			}
			int slotId = game.battleState.unitIds[i];
			Slot slot =
					game.professionAtLevel(
							game.skillTable.typeIds[slotId],
							game.battleState.stats[i][game.levelIndex]);

			while (game.battleState.maxStats[i][game.expIndex]
					>= game.battleState.expForLevel(game.battleState.stats[i][game.levelIndex])) {
				//判断经验是否大于当前等级所需
				if (game.battleState.stats[i][game.levelIndex] < slot.count) { //判断是否小于最大等级
					flag = true;
					levelUps[i] = true;
					game.battleState.maxStats[i][game.expIndex]
							-= game.battleState.expForLevel(game.battleState.stats[i][game.levelIndex]);
					// Each new level teaches every listed skill whose learnLevel equals it and,
					// outside forceTarget, adds to stepCount.
					game.battleState.stats[i][game.levelIndex]++;
					if (game.forceTarget == false) {
						game.stepCount++;
					}
					for (int j = 0; j < slot.values.length; j++) {
						SkillInfo effect = game.findEffect(slot.values[j]);
						if (effect.learnLevel
								== game.battleState.stats[i][game.levelIndex]) { //学习技能判断
							game.battleState.learnedSkills[i].addElement(new Integer(effect.id));
							game.setSkillKnown(slotId, effect.id, 1);
						}
					}
				} else {
					// At the cap the bank is pinned at the requirement and the loop stops.
					game.battleState.maxStats[i][game.expIndex]
							= game.battleState.expForLevel(game.battleState.stats[i][game.levelIndex]);
					break;
				}
			}
		}
		// Any level-up opens the level-up result page and refills the HP and MP of the members who
		// levelled.
		if (flag) {
			game.resultReady = true;
			game.eventFlag = true;
			game.clampNpcLevels();
			for (int i = 0; i < game.battleState.playerSlots; i++) {
				if (levelUps[i]) {
					game.battleState.stats[i][game.hpIndex] = game.battleState.maxStats[i][game.hpIndex];
					game.battleState.stats[i][game.mpIndex] = game.battleState.maxStats[i][game.mpIndex];
				}
			}
		}
	}

	/**
	 * Fills enemy and party stats like setupRound but loads no images and sets no positions or
	 * per-slot animation state. A negative target id stops before the party is touched.
	 */
	public void setupBattle(
			int unit, int[] kinds, int[] slots, int[] targets, int[] values) {
		lockedSlot = unit;
		this.kinds = kinds;
		this.slots = slots;
		this.targets = targets;
		this.values = values;
		for (int i = 0, size = kinds.length; i < size; i++) {
			if (targets[i] < 0) {
				return;
			}
			int slotId = targets[i];
			Slot slot = null;
			int imageId = -1;

			if (kinds[i] == 0) {
				imageId = slots[i] + game.battleState.playerSlots;
				game.battleState.stats[imageId][game.levelIndex] = values[i];
				game.battleState.maxStats[imageId][game.levelIndex] = values[i];
				slot = game.professionAtLevel(game.skillTable.typeIds[slotId], values[i]);
				game.battleState.stats[imageId][game.expIndex] = calcCost(values[i]);
				game.battleState.maxStats[imageId][game.expIndex] = calcCost(values[i]);
			}
			game.battleState.unitIds[imageId] = targets[i];
			for (int j = 0; j < game.statNames.length; j++) {
				if (j == game.levelIndex) {
					continue;
				}
				if (j == game.expIndex) {
					continue;
				}
				game.battleState.stats[imageId][j] = slot.levels[j];
				game.battleState.maxStats[imageId][j] = slot.levels[j];
			}
		}
		for (int i = 0; i < game.battleState.playerSlots; i++) {
			if (game.battleState.unitIds[i] < 0) {
				continue;
			}
			int slotId = game.battleState.unitIds[i];
			game.battleState.unitIds[i] = game.skillTable.parentIds[slotId];
			for (int j = 2; j < game.statNames.length - 2; j++) {
				game.battleState.stats[i][j] = game.battleState.maxStats[i][j];
			}
			game.battleState.stats[i][game.expIndex] = 0;
		}
	}

	/**
	 * Each present enemy adds 20 to the fail chance, so three enemies fail 60% of the time and
	 * five or more always. A failed flee costs the turn, and success leaves through
	 * endBattle(true) with no rewards; without canFlee only a notice appears and the turn is kept.
	 */
	public void attemptFlee() {
		int rate = 0;

		for (int i = game.battleState.playerSlots; i < game.battleState.unitIds.length; i++) {
			if (game.battleState.unitIds[i] < 0) {
				continue;
			}
			rate += 20;
		}
		if (game.battleState.canFlee) {
			if (game.rollChance(rate, 100)) {
				game.showNotice("逃跑失败");
				host.pause(100L);
				advanceTurn();
				game.itemScroll = 0;
			} else {
				endBattle(true);
			}
		} else {
			game.showNotice("无法逃跑");
		}
	}

	/**
	 * Replays the actor's recorded action for the current actionIndex, with -1 meaning no record.
	 * An empty record copies the previous index's record forward and retries, down to index 0,
	 * where a notice appears instead.
	 */
	public void undoLastAction() {
		int index = game.battleState.actionIndex;

		if (game.battleState.actionRecords[index][game.baseIndex] != -1) {
			switch (game.battleState.actionRecords[index][game.baseIndex]) {
				case 1:
					actionType = 1;
					break;

				case 2:
					actionType = 2;
					game.selectedId = game.battleState.skillRecords[index][game.baseIndex];
					game.battleState.currentSkill = null;
					game.battleState.currentSkill = game.findEffect(game.selectedId);
					int effectValue1 =
							game.parseStatusValue(
									game.battleState.currentSkill.costs[game.mpIndex],
									game.mpIndex,
									game.baseIndex);
					int effectValue2 =
							game.parseStatusValue(
									game.battleState.currentSkill.costs[game.hpIndex],
									game.hpIndex,
									game.baseIndex);
					// A skill the actor can no longer pay for, or is sealed from, becomes an
					// attack on the first enemy slot and its record is cleared.
					if (((game.battleState.stats[game.baseIndex][game.hpIndex] + effectValue2) < 0)
							|| ((game.battleState.stats[game.baseIndex][game.mpIndex] + effectValue1) < 0)
							|| (game.battleState.sealed[game.baseIndex])) {
						actionType = 1;
						game.battleState.targetRecords[index][game.baseIndex]
								= (byte) game.battleState.playerSlots;
						game.selectedId = -1;
						game.battleState.skillRecords[index][game.baseIndex] = -1;
					} else {
						game.battleState.hitCounters[game.baseIndex] = 0;
					}
					break;

				case 3:
					actionType = 3;
					break;

				case 5:
					attemptFlee();
					break;

				default:
					actionType = 1;
					break;
			}
			// Attacks recorded against a party slot are turned toward the first enemy slot. A
			// downed target is then stepped backward through its side, wrapping from the first
			// enemy slot to the last and from slot 0 to the last party slot.
			game.lastValue = game.battleState.targetRecords[index][game.baseIndex];
			if ((((actionType == 1)
						&& (game.lastValue < game.battleState.playerSlots)))) {
				game.lastValue = game.battleState.playerSlots;
			}
			if (game.lastValue != -1) {
				while (game.battleState.stats[game.lastValue][game.hpIndex] <= 0) {
					if (game.lastValue == game.battleState.playerSlots) {
						game.lastValue = game.battleState.playerSlots + game.battleState.enemySlots - 1;
					} else if (game.lastValue == 0) {
						game.lastValue = game.battleState.playerSlots - 1;
					} else {
						game.lastValue--;
					}
				}
				game.battleState.targetRecords[index][game.baseIndex] = (byte) game.lastValue;
			}
			game.nextState = 15;
			game.pendingParam = 0;
		} else if (index != 0) {
			game.battleState.actionRecords[index][game.baseIndex]
					= game.battleState.actionRecords[index - 1][game.baseIndex];
			game.battleState.skillRecords[index][game.baseIndex]
					= game.battleState.skillRecords[index - 1][game.baseIndex];
			game.battleState.targetRecords[index][game.baseIndex]
					= game.battleState.targetRecords[index - 1][game.baseIndex];
			undoLastAction();
		} else {
			game.showNotice("无行动记录");
			game.battleState.repeatRequested = false;
		}
	}

	/**
	 * skillUses holds pairs of skill id and use count per party member. A pair whose skill is
	 * upgradable and has reached upgradeUses is upgraded, replaced by the next skill id with 0
	 * uses, and the old and new ids are collected into upgradedSkills. Example: {12, 30, 15, 4}
	 * with skill 12 needing 25 uses and upgrading to 13 becomes {13, 0, 15, 4} with upgradedSkills
	 * {12, 13}.
	 */
	public void levelUpSkills() {
		for (int i = 0; i < game.battleState.playerSlots; i++) {
			int from = i;
			if (game.battleState.unitIds[i] < 0) {
				continue;
			}
			if (game.battleState.skillUses[from] == null) {
				continue;
			}

			int count = game.battleState.skillUses[from].length >> 1;
			int[] tar2 = new int[count << 1];
			int index2 = 0;

			for (int j = 0; j < count; j++) {
				int skillId = game.battleState.skillUses[from][j << 1];
				int vaule = game.battleState.skillUses[from][(j << 1) + 1];

				SkillInfo effect = game.findEffect(skillId);

				if ((effect.upgradable) && (vaule >= effect.upgradeUses)) {
					game.levelUpCount++;
					game.upgradeSkill(from, effect, 0);
					tar2[index2] = skillId;
					tar2[index2 + 1] = effect.nextId;
					index2 += 2;
					game.battleState.skillUses[from][j << 1] = effect.nextId;
					game.battleState.skillUses[from][(j << 1) + 1] = 0;
					game.scrollPending = true;
				}

				// upgradedSkills is rebuilt after each pair once anything was upgraded, so it ends
				// holding every upgraded pair of this member.
				if (index2 > 0) {
					if (game.battleState.upgradedSkills[from] != null) {
						game.battleState.upgradedSkills[from] = null;
					}
					game.battleState.upgradedSkills[from] = new int[index2];
					game.copyInts(tar2, game.battleState.upgradedSkills[from]);
					System.out.println(
							new StringBuffer().append("升级技能数量 ").append(game.levelUpCount).toString());
				}
			}
		}
	}

	/**
	 * Rules are tried in the order listed in the unit's byteData; the first rule passing checkRule
	 * sets the action. A skill rule is skipped when the skill is not in the profession's list at
	 * the actor's level or the actor is sealed, and too little MP turns it into an attack on a
	 * random living party member.
	 */
	public void applyItemEffects(int unitId) { //敌方自动选择行动
		byte[] rules = game.skillTable.byteData[unitId];
		if (rules != null) {
			for (int i = 0; i < rules.length; i++) {
				if (checkRule(rules[i])) {
					int[] tar = null;

					actionType = game.actionRules[rules[i]].actionMode;
					if (actionType == 2) {
						int effectId = game.actionRules[rules[i]].skillId;

						tar =
								game.professionSkills(
										game.skillTable.typeIds[unitId],
										game.battleState.stats[game.baseIndex][game.levelIndex]);
						if (tar == null || tar.length <= 0 || game.battleState.sealed[game.baseIndex]) {
							continue;
						}
						boolean skillCan = false;

						for (int index = 0; index < tar.length; index++) {
							if (tar[index] == effectId) {
								skillCan = true;
								break;
							}
						}
						if (!skillCan) {
							continue;
						}
						game.selectedId = effectId;
						game.battleState.currentSkill = null;
						game.battleState.currentSkill = game.findEffect(game.selectedId);
						int effectValue1 =
								game.parseStatusValue(
										game.battleState.currentSkill.costs[game.mpIndex],
										game.mpIndex,
										game.baseIndex);
						if (Math.abs(effectValue1)
								> game.battleState.stats[game.baseIndex][game.mpIndex]) {
							actionType = 1;
							do {
								game.lastValue = game.randomInt(game.battleState.playerSlots);
							} while ((game.battleState.unitIds[game.lastValue] < 0)
									|| (game.battleState.stats[game.lastValue][game.hpIndex] <= 0));
						}
					}
					// When the rule did not test a target, targetMode -1 aims at the actor, -2 at
					// a random living party member and any other value at that fixed slot; a rule
					// that tested its target keeps the slot checkRule stored.
					if (!game.actionRules[rules[i]].checkTarget) {
						if (game.actionRules[rules[i]].targetMode == -1) {
							game.lastValue = game.baseIndex;
						} else if (game.actionRules[rules[i]].targetMode == -2) {
							do {
								game.lastValue = game.randomInt(game.battleState.playerSlots);
							} while ((game.battleState.unitIds[game.lastValue] < 0)
									|| (game.battleState.stats[game.lastValue][game.hpIndex] <= 0));
							pendingEvent = game.actionRules[rules[i]].targetAll;
							game.nextState = 15;
							game.pendingParam = 0;
							return;
						} else {
							game.lastValue = game.actionRules[rules[i]].targetMode;
						}
					}
					pendingEvent = game.actionRules[rules[i]].targetAll;
					game.nextState = 15;
					game.pendingParam = 0;
					return;
				}
			}
		}
		// no rule chose an action (or the Npc has none): a plain attack on a random living party member
		actionType = 1;
		do {
			game.lastValue = game.randomInt(game.battleState.playerSlots);
		} while ((game.battleState.unitIds[game.lastValue] < 0)
				|| (game.battleState.stats[game.lastValue][game.hpIndex] <= 0));
		game.nextState = 15;
		game.pendingParam = 0;
	}

	/**
	 * A rule passes its percent chance, then the round window, then self checks, then target
	 * checks. The first enabled self check, HP, MP or states in that order, decides the whole
	 * result, so target checks are not reached. A fixed target slot must be present and alive and
	 * its first enabled check decides; with no checks lastValue becomes that slot.
	 */
	public boolean checkRule(int ruleIndex) {
		ActionRule rule = game.actionRules[ruleIndex];
		if (!game.rollChance(rule.chance, 100)) {
			return false;
		}
		if ((rule.checkRound) && ((roundCount < rule.roundMin) || (roundCount > rule.roundMax))) {
			return false;
		}
		if ((rule.checkSelf)) {
			int index = game.baseIndex;
			if (rule.checkSelfHp) {
				return applyStatusCheck(index, game.hpIndex, rule.selfHpMin, rule.selfHpMax);
			}
			if (rule.checkSelfMp) {
				return applyStatusCheck(index, game.mpIndex, rule.selfMpMin, rule.selfMpMax);
			}
			if (rule.checkSelfStates) {
				return checkConditions(index, rule.selfStates);
			}
		}
		if ((rule.checkTarget)) {
			byte value = rule.targetType;
			if (value != 3) {
				if ((game.battleState.unitIds[value] >= 0)
						&& (game.battleState.stats[value][game.hpIndex] > 0)) {
					if (rule.checkTargetHp) {
						return applyStatusCheck(value, game.hpIndex, rule.targetHpMin, rule.targetHpMax);
					}
					if (rule.checkTargetMp) {
						return applyStatusCheck(value, game.mpIndex, rule.targetMpMin, rule.targetMpMax);
					}
					if (rule.checkTargetStates) {
						return checkConditions(value, rule.targetStates);
					}
					game.lastValue = value;
					return true;
				}
				return false;
			}
			// 在己方单位中寻找符合条件的目标
			boolean found = false;
			for (int i = 0; i < game.battleState.playerSlots; i++) {
				if (game.battleState.unitIds[i] < 0) {
					continue;
				}
				if (game.battleState.stats[i][game.hpIndex] <= 0) {
					continue;
				}
				if (rule.checkTargetHp
						&& !applyStatusCheck(i, game.hpIndex, rule.targetHpMin, rule.targetHpMax)) {
					continue;
				}
				if (rule.checkTargetMp
						&& !applyStatusCheck(i, game.mpIndex, rule.targetMpMin, rule.targetMpMax)) {
					continue;
				}
				if (!rule.checkTargetStates || checkConditions(i, rule.targetStates)) {
					game.lastValue = i;
					found = true;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares the stat as a whole percentage of its maximum against an inclusive range. Example:
	 * HP 30 of 120 gives 25, which passes 0 to 30; an empty slot counts as 0%.
	 */
	public boolean applyStatusCheck(int index, int statIndex, int value, int value2) {
		boolean check = true;
		int newValue = 0;

		if (game.battleState.unitIds[index] >= 0) {
			newValue =
					game.battleState.stats[index][statIndex]
							* 100
							/ game.battleState.maxStats[index][statIndex];
		}
		if ((newValue < value) || (newValue > value2)) {
			check = false;
		}
		return check;
	}

	/**
	 * Returns true as soon as any listed code matches; codes test the sign of one status value,
	 * the seal or the instant-kill flag, and an empty list gives false.
	 */
	public boolean checkConditions(int value, byte[] refCondition) {
		boolean flag = false;

		for (int i = 0; i < refCondition.length; i++) {
			switch (refCondition[i]) {
				case 0:
					if (game.battleState.statusValues[value][0] > 0) {
						return true;
					}
					break;

				case 1:
					if (game.battleState.statusValues[value][0] < 0) {
						return true;
					}
					break;

				case 2:
					if (game.battleState.statusValues[value][5] < 0) {
						return true;
					}
					break;

				case 3:
					if (game.battleState.statusValues[value][10] > 0) {
						return true;
					}
					break;

				case 4:
					if (game.battleState.sealed[value]) {
						return true;
					}
					break;

				case 5:
					if (game.battleState.statusValues[value][1] > 0) {
						return true;
					}
					break;

				case 6:
					if (game.battleState.statusValues[value][1] < 0) {
						return true;
					}
					break;

				case 7:
					if (game.battleState.statusValues[value][3] > 0) {
						return true;
					}
					break;

				case 8:
					if (game.battleState.statusValues[value][3] < 0) {
						return true;
					}
					break;

				case 9:
					if (game.battleState.statusValues[value][5] > 0) {
						return true;
					}
					break;

				case 10:
					if (game.battleState.statusValues[value][6] > 0) {
						return true;
					}
					break;

				case 11:
					if (game.battleState.statusValues[value][6] < 0) {
						return true;
					}
					break;

				case 12:
					if (game.battleState.statusValues[value][7] > 0) {
						return true;
					}
					break;

				case 13:
					if (game.battleState.statusValues[value][7] < 0) {
						return true;
					}
					break;

				case 14:
					if (game.battleState.instantKill[value]) {
						return true;
					}
					break;
			}
		}
		return flag;
	}

	/**
	 * Indexes 0 and 1 test whether the status still has turns; 2 to 13 compare the status value
	 * directly with the threshold; 14 and 15 compare current HP or MP with the threshold as a
	 * percentage of the maximum. Other indexes give false.
	 */
	public boolean checkStatus(
			int value, byte statIndex, byte compareMode, byte threshold) {
		int newValue = 0;
		boolean flag = false;

		switch (statIndex) {
			case 0:
				if (game.battleState.statusTurns[value][0] != 0) {
					flag = true;
				}
				break;

			case 1:
				if (game.battleState.statusTurns[value][1] != 0) {
					flag = true;
				}
				break;

			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
				flag =
						compareValue(
								compareMode,
								threshold,
								0,
								game.battleState.statusValues[value][statIndex],
								true);
				break;

			case 14:
				newValue = game.battleState.maxStats[value][game.hpIndex];
				flag =
						compareValue(
								compareMode,
								threshold,
								newValue,
								game.battleState.stats[value][game.hpIndex],
								false);
				break;

			case 15:
				newValue = game.battleState.maxStats[value][game.mpIndex];
				flag =
						compareValue(
								compareMode,
								threshold,
								newValue,
								game.battleState.stats[value][game.mpIndex],
								false);
		}
		return flag;
	}

	/**
	 * op 1 tests less than, 2 equal and 3 greater than, against value itself when flat or against
	 * value percent of maxValue. Example: maximum 200, threshold 25, op 1 and current 49 gives 49
	 * < 50, true. Any other op gives true.
	 */
	public boolean compareValue(byte op, byte value, int maxValue, int currentValue, boolean flat) {
		if (op == 1) {
			if (flat) {
				if (currentValue < value) {
					return true;
				}
				return false;
			}
			if (currentValue < ((maxValue * value) / 100)) {
				return true;
			}
			return false;
		}
		if (op == 2) {
			if (flat) {
				if (currentValue == value) {
					return true;
				}
				return false;
			}
			if (currentValue == ((maxValue * value) / 100)) {
				return true;
			}
			return false;
		}
		if (op == 3) {
			if (flat) {
				if (currentValue > value) {
					return true;
				}
				return false;
			}
			if (currentValue > ((maxValue * value) / 100)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Runs for every party slot each time it is called. An active status 0 restores the recorded
	 * base maximum HP when one is set; permanent statuses with turn count -1 stay only on living
	 * units, and every other status is cleared.
	 */
	public void resetCooldowns() { // 清除己方单位的状态，持续中的状态仅对存活单位保留
		for (int index = 0; index < game.battleState.playerSlots; index++) {
			if (game.battleState.unitIds[index] < 0) {
				continue;
			}
			for (int j = 0; j < game.battleState.statusValues[index].length; j++) {
				if (((j == 0)
						&& (game.battleState.statusValues[index][j] != 0)
						&& (game.battleState.baseMaxHp[index] != 0))) {
					game.battleState.maxStats[index][game.hpIndex]
							= game.battleState.baseMaxHp[index];
					game.battleState.stats[index][game.hpIndex] =
							Math.min(
									game.battleState.stats[index][game.hpIndex],
									game.battleState.maxStats[index][game.hpIndex]);
				}
				if ((game.battleState.statusTurns[index][j] == -1)
						&& (game.battleState.stats[index][game.hpIndex] > 0)) {
					continue;
				}
				game.battleState.statusValues[index][j] = 0;
				game.battleState.statusTurns[index][j] = 0;
			}
		}
	}

	/**
	 * Returns 0 when the text is not a valid integer, so a garbled quantity in a drop message
	 * counts as nothing when merged.
	 */
	public int parseInt(String text) {
		int value = 0;
		try {
			value = Integer.parseInt(text);
		} catch (Exception e) {
		}
		return value;
	}
}
