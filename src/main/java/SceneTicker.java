/*
 * Runs the scene side of the game against shared ArchiveScreen state. runStage loads a stage,
 * either restoring images after a reset or loading every table and the save, then places the
 * camera and builds draw order. updateState runs each tick: advanceTimers steps event animations,
 * then the tick handles the pause screen, scrolling text (mode 415) or field play. sortEntities
 * builds sortOrder by insertion sort, and follow reuses it to cull orderIds to the events near the
 * view. advanceTimers only animates what follow left in orderIds, so follow must run before the
 * first tick.
 */
import javax.microedition.lcdui.Canvas;

public final class SceneTicker {
    GameThread canvasHolder = null;
    ArchiveScreen game = null;
    KeyHandler input = null;

    /**
     * Stores the three collaborators without null checks; runStage and updateState dereference
     * game and input directly.
     */
    public SceneTicker(GameThread canvasHolder, ArchiveScreen game, KeyHandler input) {
        this.canvasHolder = canvasHolder;
        this.game = game;
        this.input = input;
    }

    /**
     * Holds screenMode at 200 while loading, stops all sound and reloads game images before
     * choosing one of two paths; the only return value is 1.
     */
    public final int runStage() {
        this.game.screenMode = 200;
        this.game.soundController.stopAll();
        GameLoader loader = new GameLoader(this.game);
        this.game.fadeActive = true;
        loader.loadTips();
        this.game.releaseImages();
        this.game.loadGameImages();
        // After a reset, loaded flags come back from the imageDirty copy, which must have at least
        // images.length entries; imageDirty and hasEvent are cleared below so they serve only
        // once.
        if (this.game.resetRequested) {
            this.game.resetFade();
            int count = this.game.imageBank.images.length;
            for (int i = 0; i < count; ++i) {
                this.game.imageBank.loaded[i] = this.game.imageDirty[i];
            }
            // On platforms 7 and 3, each event with hasEvent set has its picture marked through
            // battleData.animIds at the same index before the Orz details load.
            if (this.game.platform == 7 || this.game.platform == 3) {
                count = this.game.hasEvent.length;
                for (int i = 0; i < count; ++i) {
                    if (!this.game.hasEvent[i]) continue;
                    loader.markPicLoaded(this.game.battleData.animIds[i]);
                }
                loader.loadOrzDetailsAll();
            }
            loader.loadPicImages();
            this.game.imageDirty = null;
            this.game.hasEvent = null;
        } else {
            // Fresh load: the loader steps run in this fixed order, and restoreGame comes after
            // every table so the skill-level checks below see what it leaves.
            this.game.setFade(100, 25);
            this.game.fadeIn();
            this.game.messageBox = new PurchaseScreen(this.game);
            loader.clearPicFlags();
            // Platforms 6 and 7 collect garbage once more before the tables load.
            if (this.game.platform == 6 || this.game.platform == 7) {
                System.gc();
            }
            loader.loadItemNames();
            this.game.fadeIn();
            loader.loadProfessions();
            loader.loadItems();
            loader.loadVisibleMongens();
            loader.loadNpc();
            loader.loadFight();
            loader.loadSkills();
            System.gc();
            loader.loadEvents(-1);
            this.game.fadeIn();
            loader.loadAi();
            loader.loadTasks();
            loader.restoreGame();
            // Each flag grants its named skill only while getSkillLevel for it is 0 or less, so
            // loading the same save again does not stack it.
            if (this.game.hasHorse) {
                System.out.println("添加汗血宝马");
                if (this.game.getSkillLevel(this.game.findSkillIndex("汗血宝马")) <= 0) {
                    this.game.rewardQuietly(this.game.findSkillIndex("汗血宝马"), 1);
                }
            }
            if (this.game.hasDoubleExp) {
                System.out.println("四倍经验");
                if (this.game.getSkillLevel(this.game.findSkillIndex("四倍经验")) <= 0) {
                    this.game.rewardQuietly(this.game.findSkillIndex("四倍经验"), 1);
                    // Shift by 2 quadruples the multiplier, capped at maxMultiplier: 1 becomes 4,
                    // while 4 with maxMultiplier 10 becomes 16, cut to 10.
                    this.game.expMultiplier = Math.min(this.game.maxMultiplier, this.game.expMultiplier << 2);
                }
            }
            // When its own skill is not yet held, this flag grants it, the horse skill if missing,
            // the second experience item with another quadrupling (with the flag above, 1 gives 16
            // unless capped), 5 of battleData2.currentId, the hoe skill once, upgrades every
            // skill, then adds 1000000 of the current skill id and 50 of the key.
            if (this.game.hasMajorGift) {
                System.out.println("作弊大礼包");
                if (this.game.getSkillLevel(this.game.findSkillIndex("作弊大礼包")) <= 0) {
                    this.game.rewardQuietly(this.game.findSkillIndex("作弊大礼包"), 1);
                    if (this.game.getSkillLevel(this.game.findSkillIndex("汗血宝马")) <= 0) {
                        this.game.rewardQuietly(this.game.findSkillIndex("汗血宝马"), 1);
                    }
                    this.game.rewardQuietly(this.game.findSkillIndex("四倍经验2"), 1);
                    this.game.expMultiplier = Math.min(this.game.maxMultiplier, this.game.expMultiplier << 2);
                    this.game.rewardQuietly(this.game.battleData2.currentId, 5);
                    if (this.game.getSkillLevel(this.game.findSkillIndex("神农锄")) <= 0) {
                        this.game.rewardQuietly(this.game.findSkillIndex("神农锄"), 1);
                        this.game.isEventRunning = true;
                    }
                    this.game.upgradeAllSkills();
                    this.game.rewardQuietly(this.game.getCurrentSkillId(), 1000000);
                    this.game.rewardQuietly(this.game.findSkillIndex("青铜钥匙"), 50);
                }
            }
            this.game.fadeIn();
            System.gc();
            loader.loadOrzDetailsAll();
            System.gc();
            loader.loadPicImages();
            // Clears the id list, ends the fade and sets newlineCodeB to 401, the mode in which
            // updateState counts field ticks.
            loader.idList.removeAllElements();
            this.game.resetFade();
            this.game.fader.busy = false;
            this.game.newlineCodeB = 401;
        }
        // Both paths end here: follow(-1) builds sortOrder if it is missing and culls to the view
        // without an overlap check, then follow for extra[0] re-sorts only if that entity overlaps
        // another visible one.
        this.game.setCameraPosition(true, 0, 0);
        this.follow(-1);
        this.follow(this.game.eventStates.extra[0]);
        this.game.fadeActive = false;
        this.game.mapRenderer.prepareBuffer();
        // These platforms prepare the map buffer a second time before alignView.
        if (this.game.platform == 2 || this.game.platform == 3 || this.game.platform == 10 || this.game.platform == 9 || this.game.platform == 12) {
            this.game.mapRenderer.prepareBuffer();
        }
        this.game.mapRenderer.alignView();
        ((Canvas) this.canvasHolder.canvas).repaint();
        ((Canvas) this.canvasHolder.canvas).serviceRepaints();
        this.game.prevVisible = this.game.title;
        this.game.soundController.playLoop(this.game.title);
        // busy2 adds a fade from black once the stage is shown.
        if (this.game.busy2) {
            this.game.fader.startFadeFromBlack();
        }
        return 1;
    }

    /**
     * 更新游戏状态
     */
    public final void updateState() {
        // Timers advance on every tick, even while paused.
        this.advanceTimers();
        // Paused: only key 18 resumes. It then zeroes the expIndex stat of each of the first
        // playerSlots units and copies its levelIndex stat into maxStats; a negative unitId marks
        // an empty slot and is skipped.
        if (game.paused) { // 暂停
            if (this.input.isKeyPressed((byte) 18)) {
                game.paused = false;
                game.menuOpen = false;
                for (int i = 0; i < game.battleState.playerSlots; ++i) {
                    if (game.battleState.unitIds[i] < 0) continue;
                    game.battleState.stats[i][ArchiveScreen.expIndex] = 0;
                    game.battleState.maxStats[i][ArchiveScreen.levelIndex] = game.battleState.stats[i][ArchiveScreen.levelIndex];
                }
            }
        } else {
            // Mode 415 scrolls text. Holding key 15 raises holdCount by 1 per tick up to 16, the
            // pixels scrolled per tick; releasing resets it to 1, and key 13 ends the mode with
            // 401.
            int newlineCodeB = game.newlineCodeB;
            if (newlineCodeB == 415) {
                if (!game.inputLocked) {
                    if (!(this.input.isKeyPressed((byte) 15) || this.input.isKeyDown((byte) 15))) {
                        if (this.input.isKeyPressed((byte) 13)) {
                            game.newlineCodeB = 401;
                        } else {
                            game.holdCount = 1;
                        }
                    } else if (game.holdCount < 16) {
                        ++game.holdCount;
                    }
                    // Ends when the last line has scrolled above scrollLimit: scrollPos 40 with 5
                    // lines of height 12 and spacing 4 gives 40 + 4 * 16 = 104, so a scrollLimit
                    // of 110 ends it.
                    if(game.scrollPos + (game.lineCount - 1) * (game.lineHeight + game.lineSpacing) < game.scrollLimit){
                        game.newlineCodeB = 401;
                    }
                    // Text moves only in scrollMode 0, or in scrollMode 1 at difficulty 7 or
                    // above; in other cases scrollPos stays put.
                    if (game.scrollMode == 1 && game.difficulty >= 7) {
                        game.scrollPos -= game.holdCount;
                    } else if (game.scrollMode == 0) {
                        game.scrollPos -= game.holdCount;
                    }
                } else if (game.holdCount > 30 || this.input.isKeyPressed((byte) 13)) {
                    game.newlineCodeB = 401;
                }
            } else {
                // Monsters update only when sprites exist; tier rises only in mode 401 and stops
                // at 20, while battleRenderer ticks on every tick that is neither paused nor in
                // mode 415.
                if (game.hasSprites) {
                    if (game.newlineCodeB == 401 && game.tier < 20)
                        ++game.tier; // field ticks since the map or the last battle: monsters wait 4 before they chase or attack
                    game.monsterController.updateMonsters();
                }
                game.battleRenderer.tick();
            }
        }
    }

    public void advanceTimers() {
        // Emotes count as finished when every emoteIds entry is -1, an empty array included; their
        // arrays are then dropped, and the cleared showingEmotes keeps the null emoteIds from
        // being read again.
        if (this.game.showingEmotes) {
            boolean finished = true;
            for (int i = 0; i < this.game.emoteIds.length; ++i) {
                if (this.game.emoteIds[i] == -1) continue;
                finished = false;
                break;
            }
            if (finished) {
                System.out.println("表情播放完毕");
                this.game.showingEmotes = false;
                this.game.emoteCursor = -1;
                this.game.emoteIds = null;
                this.game.emoteImages = null;
                this.game.emoteData = null;
            }
        }
        int length = this.game.orderIds.length;
        // The mask keeps the millisecond clock as a non-negative int, so the subtractions below
        // compare against frameDelays in milliseconds.
        int now = (int) (System.currentTimeMillis() & 0x7fffffffL);
        for (int i = 0; i < length; ++i) {
            short index = this.game.orderIds[i];
            // Only live entries of type 2 or 3 animate: for type 2 refIds is the animation kind,
            // and for type 3 it is a skill whose kind comes from skillTable.kindIds.
            if (this.game.eventStates.ids[index] < 0 || this.game.eventStates.types[index] != 2 && this.game.eventStates.types[index] != 3) continue;
            short kind = -1;
            short skill = -1;
            if (this.game.eventStates.types[index] == 2) {
                kind = this.game.eventStates.refIds[index];
            } else if (this.game.eventStates.types[index] == 3) {
                skill = this.game.eventStates.refIds[index];
                kind = this.game.skillTable.kindIds[skill];
            }
            // A frame steps only after frameDelays[kind] milliseconds since counts, the last step
            // time: with delay 100 and last step 5000, time 5080 skips and 5100 steps.
            if (now - this.game.eventStates.counts[index] < this.game.battleData.frameDelays[kind]) continue;
            // tags holds the current frame; reaching frameCounts[kind] means one cycle of the
            // animation has ended.
            if (this.game.eventStates.tags[index] >= this.game.battleData.frameCounts[kind]) {
                // At the end of a skill cycle the skill may switch to a follow-up animation, but
                // only when its current kind is one of its own listed kinds, or, for learnedIds[0]
                // with forceTarget, one of keyCodesA or its offset, color and lifetime kinds.
                if (this.game.eventStates.types[index] == 3) {
                    boolean swap = false;
                    short current = this.game.skillTable.kindIds[skill];
                    if (skill == this.game.learnedIds[0] && this.game.forceTarget && (current == this.game.keyCodesA[0] || current == this.game.keyCodesA[1] || current == this.game.keyCodesA[2] || current == this.game.keyCodesA[3] || current == this.game.skillTable.offsetsX[skill] || current == this.game.skillTable.offsetsY[skill] || current == this.game.skillTable.colors[skill] || current == this.game.skillTable.lifetimes[skill])) {
                        swap = true;
                    }
                    if (!swap && current == this.game.skillTable.attackPowers[skill] || current == this.game.skillTable.defenses[skill] || current == this.game.skillTable.costsA[skill] || current == this.game.skillTable.frames[skill] || current == this.game.skillTable.spriteIds[skill] || current == this.game.skillTable.skillIds[skill] || current == this.game.skillTable.buffIds[skill] || current == this.game.skillTable.debuffIds[skill]) {
                        swap = true;
                    }
                    if (swap) {
                        this.game.skillPending = false;
                        boolean isLeader = false;
                        if (skill == this.game.learnedIds[0] && this.game.forceTarget) {
                            isLeader = true;
                        }
                        short next = current;
                        // ranks picks the follow-up: 2 spriteIds, 4 buffIds, 6 debuffIds, 8
                        // skillIds, or keyCodesB[0] to [3] for the leader; any other rank keeps
                        // the current kind and so changes nothing.
                        switch (this.game.eventStates.ranks[index]) {
                            case 2: {
                                next = isLeader ? this.game.keyCodesB[0] : this.game.skillTable.spriteIds[skill];
                                break;
                            }
                            case 4: {
                                next = isLeader ? this.game.keyCodesB[1] : this.game.skillTable.buffIds[skill];
                                break;
                            }
                            case 6: {
                                next = isLeader ? this.game.keyCodesB[2] : this.game.skillTable.debuffIds[skill];
                                break;
                            }
                            case 8: {
                                next = isLeader ? this.game.keyCodesB[3] : this.game.skillTable.skillIds[skill];
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        // A new kind restarts at frame 1, and both caches are cleared and rebuilt
                        // so the rectangles match the new animation.
                        if (next != this.game.skillTable.kindIds[skill]) {
                            this.game.eventStates.tags[index] = 1;
                            this.game.skillTable.kindIds[skill] = (short) next;
                            this.game.eventStates.statsCache[index] = null;
                            this.game.eventStates.baseCache[index] = null;
                            this.game.eventStates.cacheStats(this.game, index);
                            this.game.eventStates.cacheBase(this.game, index);
                        }
                    }
                    // The skill goes inactive at the end of every cycle, swapped or not.
                    this.game.skillTable.active[skill] = false;
                }
                // A loopCounts of -1 loops forever from frame 1. Otherwise costs counts finished
                // cycles and the frame restarts only while costs is below the limit, leaving tags
                // at frameCounts afterwards.
                if (this.game.battleData.loopCounts[kind] != -1) {
                    ++this.game.eventStates.costs[index];
                    if (this.game.eventStates.costs[index] < this.game.battleData.loopCounts[kind]) {
                        this.game.eventStates.tags[index] = 1;
                    }
                } else {
                    this.game.eventStates.tags[index] = 1;
                }
                // In mode 416 each effectQueue row holds an event index, a done count and a
                // target. The first row for this event still below its target gains one, so a row
                // of 2 and 3 becomes 3. Once every row for the event is at its target, the queue
                // is dropped and the mode returns to 401.
                if (this.game.newlineCodeB == 416) {
                    boolean done = false;
                    for (int step = 0; step < this.game.effectQueue.length; ++step) {
                        if (this.game.effectQueue[step][0] != index) continue;
                        done = true;
                        if (this.game.effectQueue[step][1] < this.game.effectQueue[step][2]) {
                            ++this.game.effectQueue[step][1];
                            done = false;
                            break;
                        }
                    }
                    if (done) {
                        this.game.effectQueue = null;
                        this.game.newlineCodeB = 401;
                    }
                }
            } else {
                // Mid-cycle the animation simply moves one frame on.
                ++this.game.eventStates.tags[index];
            }
            // The step time is stamped whether the frame advanced, looped or ended.
            this.game.eventStates.counts[index] = now;
            byte limit = this.game.battleData.loopCounts[kind];
            // An event marked dirty is removed once its loop limit is reached; --i makes the loop
            // look at the same orderIds slot again, where the now negative id is skipped.
            if (limit != -1 && this.game.eventStates.costs[index] >= limit && this.game.eventStates.dirty[index]) {
                System.out.println("执行播放完删除");
                this.game.eventStates.ids[index] = -1;
                --i;
            }
        }
    }

    /**
     * Rebuilds sortOrder, the draw order of event entries from defaultLevel to the end; with no
     * eventStates it returns and leaves sortOrder unchanged.
     */
    public void sortEntities() {
        if (this.game.eventStates == null) {
            return;
        }
        short first = this.game.eventStates.defaultLevel;
        int length = this.game.eventStates.ids.length;
        short[] order = new short[length - first];
        int count = 0;
        // 去除无效目标
        for (short id = (short) first; id < length; ++id) {
            if (this.game.eventStates.ids[id] < 0) continue;
            if (this.game.eventStates.computeStats(this.game, this.game.eventStates.ids[id]) == null) continue;
            order[count] = id;
            ++count;
        }
        // Insertion sort: each kept id moves to just after the nearest earlier entry it must be
        // drawn over. Rectangles with zero width or height stay where they are.
        for (int i = 0; i < count; ++i) {
            short id = order[i];
            if (id < 0) continue;
            int[] rect = this.game.eventStates.computeBase(this.game, id);
            if (rect == null || rect[0] == rect[2] || rect[1] == rect[3]) continue;
            int j;
            for (j = i - 1; j >= 0; --j) {
                if (order[j] < 0) continue;
                int[] other = this.game.eventStates.computeBase(this.game, order[j]);
                // Scanning stops at the first earlier entry meeting this rule. For example, with
                // rect bottom 50, rect[4] 10 and rect[5] 5 against other bottom 40 and other[4] 8,
                // 15 > 8 and 50 >= 40 stop the scan, so rect is drawn after other.
                if (other != null && other[0] != other[2] && other[1] != other[3] && (rect[4] >= other[4] + other[5]
                        && (other[4] == other[5] && other[5] == 0
                        || other[5] > 0 && rect[3] + rect[4] > other[1] + other[4] + other[5])
                        || rect[4] + rect[5] > other[4] && rect[3] >= other[3])) {
                    break;
                }
            }
            // Entries from j+1 to i-1 shift right by one to make room; a j of -1 puts the id
            // first, and a j of i-1 leaves it in place.
            if (j != i - 1) {
                for (int k = i; k > j + 1; --k) {
                    order[k] = order[k - 1];
                }
            }
            order[j + 1] = (short) id;
        }
        this.game.sortOrder = null;
        this.game.sortOrder = order;
    }

    /**
     * A target other than -1 is checked against each other entry of orderIds with
     * rectanglesIntersect; any hit re-sorts sortOrder in place with the same rule as sortEntities.
     * The view cull below always runs.
     */
    public void follow(int target) {
        if (this.game.eventStates == null) {
            return;
        }
        // The first call builds sortOrder, so the loops below never see it null.
        if (this.game.sortOrder == null) {
            this.sortEntities();
        }
        boolean overlaps = false;
        if (target != -1) {
            int[] targetRect = this.game.eventStates.computeStats(this.game, target);
            int length = this.game.orderIds.length;
            for (int i = 0; i < length; ++i) {
                if (this.game.orderIds[i] < 0 || this.game.orderIds[i] == target) continue;
                int[] rect = this.game.eventStates.computeStats(this.game, this.game.orderIds[i]);
                if (this.game.orderIds[i] == this.game.eventStates.extra[0]) {
                }
                if (this.game.battleRenderer.rectanglesIntersect(rect, targetRect) != 1) continue;
                overlaps = true;
                break;
            }
            if (overlaps) {
                // order is the same array as sortOrder, so the shifts below rearrange sortOrder
                // directly.
                short[] order = this.game.sortOrder;
                int orderLength = this.game.sortOrder.length;
                for (int i = 0; i < orderLength; ++i) {
                    short id = order[i];
                    if (id < 0) continue;
                    int[] rect;
                    // With forceTarget, entity extra[0] is placed by its computeStats rectangle
                    // instead of its base one.
                    if (this.game.forceTarget && id == this.game.eventStates.extra[0]) {
                        rect = this.game.eventStates.computeStats(this.game, id);
                    } else {
                        rect = this.game.eventStates.computeBase(this.game, id);
                    }
                    if (rect == null || rect[0] == rect[2] || rect[1] == rect[3]) continue;
                    int j;
                    for (j = i - 1; j >= 0; --j) {
                        if (order[j] < 0) continue;
                        int[] other = this.game.eventStates.computeBase(this.game, order[j]);
                        if (other != null && other[0] != other[2] && other[1] != other[3] && (rect[4]
                                >= other[4] + other[5] && (other[4] == other[5] && other[5] == 0
                                || other[5] > 0 && rect[3] + rect[4] > other[1] + other[4] + other[5])
                                || rect[4] + rect[5] > other[4] && rect[3] >= other[3])) {
                            break;
                        }
                    }
                    if (j != i - 1) {
                        for (int k = i; k > j + 1; --k) {
                            order[k] = order[k - 1];
                        }
                    }
                    order[j + 1] = (short) id;
                }
                this.game.sortOrder = null;
                this.game.sortOrder = order;
            }
        }
        short first = this.game.eventStates.defaultLevel;
        int total = this.game.eventStates.ids.length;
        // The view widens by state * zoomFactor on every side: state 2 and zoom 16 give 32, so
        // cameraX 100 with viewWidth 240 keeps x from 68 to 372.
        int margin = this.game.state * this.game.zoomFactor;
        int left = this.game.cameraX - margin;
        int top = this.game.cameraY2 - margin;
        int right = this.game.cameraX + this.game.viewWidth + margin;
        int bottom = this.game.cameraY2 + this.game.viewHeight + margin;
        short[] visibleIds = new short[total - first];
        int count = 0;
        int orderLength = this.game.sortOrder.length;
        // Culling walks sortOrder, so orderIds keeps draw order and advanceTimers animates only
        // events near the view.
        for (int i = 0; i < orderLength; ++i) {
            short id = this.game.sortOrder[i];
            if (id < 0) continue;
            int[] rect = this.game.eventStates.computeStats(this.game, this.game.eventStates.ids[id]);
            if (rect == null || rect[2] < left || rect[3] < top || rect[0] > right || rect[1] > bottom) continue;
            visibleIds[count] = id;
            ++count;
        }
        this.game.orderIds = null;
        this.game.orderIds = visibleIds;
    }

    /**
     * Any parse failure, null included, gives -1, so a text of "-1" cannot be told apart from bad
     * input.
     */
    public int parseIntOrDefault(String text) {
        int value = -1;
        try {
            value = Integer.parseInt(text);
        }
        catch (Exception e) {
        }
        return value;
    }

}
