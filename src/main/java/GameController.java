/*
 * Runs the input side of an in-game menu screen: update() is meant to be called once per frame,
 * reads key presses from KeyHandler and changes the fields of the shared ArchiveScreen, which
 * holds all menu state. Each call handles only the first layer that is open, in a fixed order: a
 * message or confirm dialog (exitFlag), the sub-action menu (subOpen), target selection
 * (inSubMode), the info popup, the equip candidate list (noticeShown), and finally the page chosen
 * by actionCode. The helper methods fill the shared lists that those layers read: itemIds2 for the
 * visible item, skill or slot list, subActions for the sub-action menu and candidateIds for the
 * equip candidates. Keys are tested with isKeyPressed, and each layer's if/else chain lets only
 * one key act per call. The Canvas import is needed only to force repaints of the host canvas
 * during a restart.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Holds only three references and no menu state of its own, so all positions, lists and flags it
 * uses are fields of ArchiveScreen that other code can read and change between calls.
 */
public final class GameController {

    /**
     * Used only in the settings restart branch, where its canvas field is cast to Canvas and
     * repainted.
     */
    GameThread host = null;
    /**
     * Every field and helper that update() and the list builders touch lives here; a null value
     * makes the first update() throw a NullPointerException.
     */
    ArchiveScreen game = null;
    /**
     * Queried only through isKeyPressed with a key code; no other method of it is called here.
     */
    KeyHandler input = null;

    /**
     * Stores the three collaborators without checking them, so any null shows up as a
     * NullPointerException when update() or a builder first uses it.
     */
    public GameController(GameThread host, ArchiveScreen game, KeyHandler input) {
        this.host = host;
        this.game = game;
        this.input = input;
    }

    /**
     * Releases the menu's images before setting screenMode to 300, so the loaded images are
     * dropped before the screen changes; the main menu page calls this on key 13.
     */
    public void resetView() {
        game.releaseImages();
        game.screenMode = 300;
    }

    /**
     * A dialog blocks every other layer: while exitFlag is set, no list, menu or page reacts to
     * keys. The dialog codes handled in this switch match the second argument this class passes to
     * setTextLines: 1 for the sale prompt, 2 for discard, 3 for the refine confirm, 4 for the
     * batch amount, 5 for the offer to repeat a recipe, and 0 for plain messages.
     */
    public void update() {
        if (game.exitFlag) {
            switch (game.dialogType) {
                // 普通提示
                case 0: {
                    // Any of keys 12, 13 or 18 closes a plain message. When the message was shown
                    // over the refining page, fadeAmount is set back to 40 and descText is
                    // rewrapped to viewWidth - 20, so the page shows its default help text again
                    // instead of the last item's info.
                    if (input.isKeyPressed((byte) 12) || input.isKeyPressed((byte) 13) || input.isKeyPressed((byte) 18)) {
                        game.exitFlag = false;
                        if (game.actionCode == 11) {
                            game.fadeAmount = 40;
                            game.wrapDescription(game.descText, game.viewWidth - 20);
                        }
                    }
                }
                break;

                // 出售数量提示
                case 1: {
                    if (input.isKeyPressed((byte) 12) || input.isKeyPressed((byte) 18)) {
                        // The item to sell is the entry under the list cursor; resolveSkillId maps
                        // it to the index used for the battleData2 tables such as prices.
                        int itemId = game.itemIds2[game.cursor];
                        int skillIndex = game.resolveSkillId(itemId);
                        int price = game.battleData2.prices[skillIndex];
                        // The quantity is held as two decimal digits, so tensDigit 1 and
                        // unitsDigit 5 give 15, and a price of 30 then yields 450 for
                        // rewardQuietly.
                        int amount = game.tensDigit * 10 + game.unitsDigit;
                        // 卖出道具
                        game.rewardQuietly(game.getCurrentSkillId(), price * amount);
                        // The sold amount is taken from the stock before the list is rebuilt, and
                        // buildList(0, false) keeps the cursor in place but clamps it if the list
                        // got shorter.
                        game.reduceSkillLevel(itemId, amount);
                        game.exitFlag = false;
                        // 刷新列表
                        buildList(0, false);
                    } else if (input.isKeyPressed((byte) 13)) {
                        game.exitFlag = false;
                    } else {
                        // adjustQuantity changes the digits. Keys 14 and 15 (15 only while
                        // hintLines exists) then rewrite the price line, which is index 2 of the
                        // four lines the sale prompt is built with, so the shown total follows the
                        // chosen amount, e.g. "出售价格:" + 30 * 3 for three items.
                        game.adjustQuantity();
                        if (input.isKeyPressed((byte) 14)
                                || (input.isKeyPressed((byte) 15) && game.hintLines != null)) {
                            int itemId = game.itemIds2[game.cursor];
                            int skillIndex = game.resolveSkillId(itemId);
                            int amount = game.tensDigit * 10 + game.unitsDigit;
                            game.hintLines[2] = "出售价格:" + game.battleData2.prices[skillIndex] * amount;
                        }
                    }
                }
                break;

                // 丢弃道具
                case 2: {
                    // A discard always removes exactly one unit, with no amount prompt, and then
                    // rebuilds the list like a sale does.
                    if (input.isKeyPressed((byte) 12) || input.isKeyPressed((byte) 18)) {
                        int itemId = game.itemIds2[game.cursor];
                        game.reduceSkillLevel(itemId, 1);
                        game.exitFlag = false;
                        buildList(0, false);
                    } else if (input.isKeyPressed((byte) 13)) {
                        game.exitFlag = false;
                    }
                }
                break;

                // 确认炼制
                case 3: {
                    if (input.isKeyPressed((byte) 12) || input.isKeyPressed((byte) 18)) {
                        // The first material decides the path: if its kind is 1 or it belongs to
                        // categoryNormal, the pair strengthens an item and always succeeds;
                        // otherwise the pair is looked up as a recipe and may fail.
                        int skillId = game.actionIds[0];
                        int id = game.resolveSkillId(skillId);
                        if (game.battleData2.kinds[id] == 1
                                || game.battleData2.isInCategory(id, game.battleData2.categoryNormal)) {
                            game.isUpgrade = true;
                            game.hasResult = true;
                            // mergeTable rows list a base item followed by the materials added to
                            // it, and a row's index plus itemNames.length serves as the id of the
                            // strengthened item. So with 100 base names, row 3 is item 103.
                            if (game.mergeTable != null) {
                                int itemId1 = -1;
                                int itemId2 = -1;
                                // The kind-1 material is the base and the other one is added to
                                // it; if the kind test failed (the categoryNormal case), the two
                                // slots are swapped so actionIds[1] becomes the base.
                                if (game.battleData2.kinds[id] == 1) {
                                    itemId1 = skillId;
                                    itemId2 = game.actionIds[1];
                                } else {
                                    itemId1 = game.actionIds[1];
                                    itemId2 = game.actionIds[0];
                                }
                                // When strengthenRow returns the base id itself, a new two-element
                                // row [base, added] is started; otherwise the added material is
                                // appended to a copy of the existing row at baseIndex, extending
                                // an item that was already strengthened.
                                int baseIndex = game.strengthenRow(itemId1);
                                int[] is6;
                                if (baseIndex == itemId1) {
                                    is6 = new int[2];
                                    is6[0] = itemId1;
                                    is6[1] = itemId2;
                                } else {
                                    int[] is7 = game.mergeTable[baseIndex];
                                    is6 = game.appendInt(is7, itemId2);
                                }
                                // Searches for a row equal to the new combination, element by
                                // element. A match reuses that row's derived id; rows of another
                                // length or with a differing element leave bNew false, which leads
                                // to a new row being appended.
                                boolean bNew = true;
                                for (int i = 0; i < game.mergeTable.length; i++) {
                                    if (game.mergeTable[i].length == is6.length) {
                                        bNew = true;
                                        for (int j = 0; j < is6.length; j++) {
                                            if (game.mergeTable[i][j] != is6[j]) {
                                                bNew = false;
                                                break;
                                            }
                                        }
                                        if (bNew) {
                                            game.hoverIndex2 = i + game.battleData2.itemNames.length;
                                            break;
                                        }
                                    } else {
                                        bNew = false;
                                    }
                                }
                                if (!bNew) {
                                    // The new row goes at the end, so its id is the last index
                                    // plus itemNames.length, e.g. a table grown to 4 rows with 100
                                    // names gives 103.
                                    game.mergeTable = game.appendIntRow(game.mergeTable, is6);
                                    game.hoverIndex2 = game.mergeTable.length - 1 + game.battleData2.itemNames.length;
                                }
                            } else {
                                // The first strengthening ever creates the table with one row from
                                // firstStrengthenRow; that row sits at index 0, so its id is
                                // exactly itemNames.length.
                                game.mergeTable = new int[1][];
                                game.mergeTable[0] = game.firstStrengthenRow(id);
                                game.hoverIndex2 = game.battleData2.itemNames.length;
                            }
                        } else {
                            boolean bNew = false;
                            game.isUpgrade = false;
                            game.hasResult = false;
                            // The recipe lookup tries up to currentTab + 1 orders. With
                            // effectIndex 0 it searches tableRows[0] for the first material and
                            // checks tableRows[1] at the same position for the second; with
                            // effectIndex 1 the two columns swap. On a match tableRows[2] gives
                            // the result id.
                            for (int effectIndex = 0; !bNew && effectIndex <= game.currentTab; effectIndex++) {
                                int i = (int) ((effectIndex + 1) % 2);
                                int j = 0;
                                do {
                                    // The search restarts from j. The loop treats a negative
                                    // result as the end of the search, and after a hit whose
                                    // partner column does not match, it moves j one past that hit,
                                    // so a later row holding the same first material can still
                                    // match.
                                    j = game.indexOfValue(game.tableRows[effectIndex], (short) game.actionIds[0], j);
                                    if (j < 0 || game.tableRows[i][j] != (short) game.actionIds[1]) {
                                        if (j >= 0) {
                                            j++;
                                        }
                                        bNew = false;
                                    } else {
                                        bNew = true;
                                        game.hoverIndex2 = game.tableRows[2][j];
                                        // 获得道具
                                        game.hasResult = true;
                                    }
                                } while (j >= 0 && !bNew);
                            }
                        }
                        // Both paths end on the refining page with autoBattle set. Page 11 holds
                        // the result message back while autoBattle is true or fadeAmount is
                        // non-zero, and then reads hasResult, isUpgrade and hoverIndex2 from here.
                        game.autoBattle = true;
                        game.actionCode = 11;
                        game.exitFlag = false;
                    } else if (input.isKeyPressed((byte) 13)) {
                        game.exitFlag = false;
                    }
                }
                break;

                // 批量炼制
                case 4: {
                    if (input.isKeyPressed((byte) 12) || input.isKeyPressed((byte) 18)) {
                        // 炼制数量
                        int amount = game.tensDigit * 10 + game.unitsDigit;
                        int itemId1 = game.actionIds[0];
                        int itemId2 = game.actionIds[1];
                        int itemId3 = game.hoverIndex2;
                        game.reduceSkillLevel(itemId1, amount);
                        game.reduceSkillLevel(itemId2, amount);
                        game.rewardQuietly(itemId3, amount);
                        game.setTextLines(new String[]{
                            "批量炼制成功！",
                        }, 0, 0);
                        // Both material slots are cleared and the slot cursor goes back to the
                        // first slot after the success message, so the refining page starts empty.
                        game.fillIntArray(game.actionIds, -1);
                        game.cursorIndex = 0;
                    } else if (input.isKeyPressed((byte) 13)) {
                        game.fillIntArray(game.actionIds, -1);
                        game.fadeAmount = 40;
                        game.exitFlag = false;
                        game.wrapDescription(game.descText, game.viewWidth - 20);
                    } else {
                        game.adjustQuantity();
                    }
                }
                break;

                // 按配方继续炼制
                case 5: {
                    if (input.isKeyPressed((byte) 12) || input.isKeyPressed((byte) 18)) {
                        int itemId1 = game.actionIds[0];
                        int itemId2 = game.actionIds[1];
                        int itemId3 = game.hoverIndex2;
                        // 可继续炼制的最大数量
                        game.quantity = Math.min(game.getSkillLevel(itemId1), game.getSkillLevel(itemId2));
                        // 限制最大数量
                        game.quantity = Math.min(99, game.quantity);
                        // With stock left, the recipe prompt opens as dialog 4 with digits 0 and
                        // 1, so the amount starts at 1; with no stock, the slots are cleared and
                        // the refining page's help text is restored.
                        if (game.quantity > 0) {
                            game.setTextLines(new String[]{
                                "按此配方继续炼制    ",
                                "",
                                game.battleData2.itemNames[itemId1] + " + " + game.battleData2.itemNames[itemId2],
                                "= " + game.battleData2.itemNames[itemId3],
                            }, 4, 0);
                            // 显示数量
                            game.tensDigit = 0;
                            game.unitsDigit = 1;
                            game.quantityMode = 1;
                        } else {
                            // 材料不足，返回炼制界面
                            game.fillIntArray(game.actionIds, -1);
                            game.exitFlag = false;
                            game.fadeAmount = 40;
                            game.wrapDescription(game.descText, game.viewWidth - 20);
                        }
                    } else if (input.isKeyPressed((byte) 13)) {
                        // Declining the repeat also clears both material slots, so the refining
                        // page starts empty instead of showing the used pair.
                        game.fillIntArray(game.actionIds, -1);
                        game.fadeAmount = 40;
                        game.exitFlag = false;
                        game.wrapDescription(game.descText, game.viewWidth - 20);
                    }
                }
                break;

                case 6: {
                    // Dialog 6 is handled by handleSaveConfirm alone; this class adds nothing to
                    // it.
                    game.handleSaveConfirm();
                }
                break;
            }
        } // 是否显示二级选项列表
        else if (game.subOpen) {
            // Keys 14 and 15 move through the sub-action menu and wrap between 0 and subMax, so
            // with three actions, moving up from 0 lands on 2.
            if (input.isKeyPressed((byte) 14)) {
                game.subIndex--;
                if (game.subIndex < 0) {
                    game.subIndex = game.subMax;
                }
            } else if (input.isKeyPressed((byte) 15)) {
                game.subIndex++;
                if (game.subIndex > game.subMax) {
                    game.subIndex = 0;
                }
            } else if (input.isKeyPressed((byte) 12) || input.isKeyPressed((byte) 18)) {
                game.subOpen = false;
                // Runs the action code chosen from subActions on the item under the list cursor.
                // On the equipment page itemIds2 holds slot contents, so itemId there is the
                // equipped item.
                int action = game.subActions[game.subIndex];
                // 当前道具
                int itemId = game.itemIds2[game.cursor];
                int skillIndex = game.resolveSkillId(itemId);
                // 二级菜单事件处理
                switch (action) {
                    // 使用道具、装备武功（选择目标）
                    case 0:
                    // Using and equipping both need a target first, so they only enter target
                    // selection; the work happens when the target is confirmed in the inSubMode
                    // branch.
                    case 1: {
                        game.inSubMode = true;
                        game.resetSelection(false);
                    }
                    break;
                    // 放入炼制材料
                    case 2:
                    case 3: {
                        // Puts the item into material slot 0 and takes one unit from stock at
                        // once. The page is then switched to refining (actionCode 11) with two
                        // slots (cmdMax 1) and offsetX 5, the main menu position whose entry opens
                        // refining.
                        game.actionIds[0] = itemId;
                        game.cursorIndex = 0;
                        game.reduceSkillLevel(itemId, 1);
                        game.offsetX = 5;
                        game.actionCode = 11;
                        game.cursorIndex = 0;
                        game.cmdMax = 1;
                        game.fadeAmount = 40;
                        game.showItemInfo(game.actionIds[game.cursorIndex]);
                    }
                    break;
                    // 出售
                    case 4: {
                        // 设置数字最大值
                        game.quantity = game.getSkillLevel(itemId);
                        game.quantity = Math.min(99, game.quantity);
                        game.tensDigit = 0;
                        game.unitsDigit = 1;
                        game.quantityMode = 1;
                        int price = game.battleData2.prices[skillIndex];
                        game.setTextLines(new String[]{
                            "数量:",
                            "",
                            "出售价格:" + price,
                            "确定出售？",
                        }, 1, 1);
                    }
                    break;
                    // 丢弃
                    case 5: {
                        // The discard prompt is dialog 2; the unit is removed only when it is
                        // confirmed.
                        game.setTextLines(new String[]{
                            "确定丢弃？"
                        }, 2, 0);
                    }
                    break;
                    // 查看
                    case 6: {
                        game.infoPopupOpen = true;
                        game.showItemInfo(game.itemIds2[game.cursor]);
                    }
                    break;
                    // 变换
                    case 7: {
                        // Swapping an equipped item opens the same candidate list that an empty
                        // slot opens directly.
                        openItemList();
                    }
                    break;
                    // 回归原型
                    case 8: {
                        // Unequips: the slot's item goes back to stock, and the slot is cleared
                        // both in slotsTable and in the itemIds2 copy shown on the equipment page,
                        // so the two stay in step.
                        int position = game.cursor;
                        int skillRow = game.battleState.unitIds[game.selectedSkill];
                        short skillId = game.skillTable.slotsTable[skillRow][position];
                        // 返回道具
                        game.rewardQuietly(skillId, 1);
                        game.skillTable.slotsTable[skillRow][position] = -1;
                        game.itemIds2[position] = -1;
                        // Every equipment change in this class ends with clampNpcLevels.
                        game.clampNpcLevels();
                    }
                    break;
                }
            } else if (input.isKeyPressed((byte) 13)) {
                game.subOpen = false;
            }
        } // 选择目标
        else if (game.inSubMode) {
            if (input.isKeyPressed((byte) 12) || input.isKeyPressed((byte) 18)) {
                // Confirming a target leaves selection mode first, so any message shown by the
                // steps below takes over the screen.
                game.inSubMode = false;
                // 使用武功
                if (game.actionCode == 6) {
                    int skillId = game.itemIds2[game.pageIndex];
                    // 扣除武技值
                    int value = Math.abs(game.parseStatusValue(game.effects[skillId].titleLabels[ArchiveScreen.mpIndex], ArchiveScreen.mpIndex, game.selectedSkill));
                    game.battleState.stats[game.selectedSkill][ArchiveScreen.mpIndex] -= value;
                    // 当前目标
                    int beginPosition = game.savedSelection;
                    // 目标数量
                    int targetCount = 1;
                    if (game.savedSelection == -1) {
                        beginPosition = 0;
                        targetCount = game.executeIndex + 1;
                    }
                    for (int currentPosition = beginPosition; currentPosition < beginPosition + targetCount; currentPosition++) {
                        // Targets with hp at or below 0 are skipped unless the effect is enabled.
                        // For hp and mp, frameFlags decides whether the value is parsed against
                        // the target's stats or the caster's.
                        if (game.battleState.stats[currentPosition][ArchiveScreen.hpIndex] > 0 || game.effects[skillId].enabled) {
                            int hpValue = game.parseStatusValue(game.effects[skillId].frameLabels[ArchiveScreen.hpIndex], ArchiveScreen.hpIndex, game.effects[skillId].frameFlags[ArchiveScreen.hpIndex] ? currentPosition : game.selectedSkill);
                            int mpValue = game.parseStatusValue(game.effects[skillId].frameLabels[ArchiveScreen.mpIndex], ArchiveScreen.mpIndex, game.effects[skillId].frameFlags[ArchiveScreen.mpIndex] ? currentPosition : game.selectedSkill);
                            game.addNpcValue(currentPosition, ArchiveScreen.hpIndex, hpValue, false);
                            game.addNpcValue(currentPosition, ArchiveScreen.mpIndex, mpValue, false);
                            game.applyIfAbsentList(game.effects[skillId].itemIndices, game.effects[skillId].itemSlots, currentPosition);
                        }
                    }
                    // Each use counts toward the skill's damage threshold. When the count reaches
                    // it, the count is reset and the skill is replaced by effects[soundId]: its
                    // skills are loaded, the list is refreshed without resetting the page, and the
                    // new skill is applied to the caster.
                    game.incrementSkillUse(game.selectedSkill, skillId);
                    if (game.getSkillUseCount(game.selectedSkill, skillId) >= game.effects[skillId].damage) {
                        game.resetSkillUses(game.selectedSkill, skillId);
                        short nextId = game.effects[skillId].soundId;
                        game.setTextLines(new String[]{
                            "武功升级！",
                            game.effects[skillId].name,
                            "升级为",
                            game.effects[nextId].name,}, 0, 0);
                        game.effects[nextId].loadSkills(game, nextId);
                        refreshItems(false);
                        game.applySkillToMember(game.selectedSkill, game.effects[skillId], 0);
                    } else {
                        game.showSkillDescription(skillId, game.selectedSkill, game.pageIndex);
                    }
                } else {
                    // 二级菜单操作事件
                    int subAction = game.subActions[game.subIndex];
                    // 当前道具
                    int itemId = game.itemIds2[game.cursor];
                    int skillIndex = game.resolveSkillId(itemId);
                    // 事件处理
                    switch (subAction) {
                        // 使用道具
                        case 0: {
                            // An item is used only when checkItemUse returns 0 and useItemInMenu
                            // reports success; the list is rebuilt only then, so a refused use
                            // keeps the stock and the cursor.
                            if (game.checkItemUse(itemId, game.selectedSkill, game.savedSelection, false) == 0
                                    && game.useItemInMenu(itemId, game.selectedSkill, game.savedSelection)) {
                                buildList(0, false);
                            }
                        }
                        break;

                        // 装备
                        case 1: {
                            if (game.checkItemUse(itemId, game.selectedSkill, game.savedSelection, true) == 0) {
                                // 装备部位
                                int itemType = game.battleData2.widths[skillIndex];
                                int skillRow = game.battleState.unitIds[game.savedSelection];
                                // 该部位上已有的道具
                                short skillId = game.skillTable.slotsTable[skillRow][itemType];
                                if (itemType == 5
                                        && skillId != -1) {
                                    itemType++;
                                    skillId = game.skillTable.slotsTable[skillRow][itemType];
                                }
                                //卸下装备
                                if (skillId != -1) {
                                    game.rewardQuietly(skillId, 1);
                                }
                                //装备
                                game.skillTable.slotsTable[skillRow][itemType] = (short) itemId;
                                game.reduceSkillLevel(itemId, 1);
                                buildList(0, false);
                                game.clampNpcLevels();
                            }
                        }
                        break;
                    }
                }
            } else if (input.isKeyPressed((byte) 13)) {
                game.inSubMode = false;
            } else if (game.savedSelection != -1) {
                if (input.isKeyPressed((byte) 16)) {
                    game.savedSelection--;
                    if (game.savedSelection < game.noSelection) {
                        game.savedSelection = game.executeIndex;
                    }
                } else if (input.isKeyPressed((byte) 17)) {
                    game.savedSelection++;
                    if (game.savedSelection > game.executeIndex) {
                        game.savedSelection = game.noSelection;
                    }
                }
            }
        } else if (game.infoPopupOpen) {
            // The info popup closes on any of keys 12, 13 or 18 and has no other input.
            if (input.isKeyPressed((byte) 12) || input.isKeyPressed((byte) 13) || input.isKeyPressed((byte) 18)) {
                game.infoPopupOpen = false;
            }
        } // 选择要装备的道具
        else if (game.noticeShown) {
            if (input.isKeyPressed((byte) 12) || input.isKeyPressed((byte) 18)) {
                // 选择一个道具
                int itemId = game.candidateIds[game.candidateIndex];
                // The candidate is checked with the selected member as both user and target, with
                // the equip flag set.
                if (game.checkItemUse(itemId, game.selectedSkill, game.selectedSkill, true) == 0) {
                    // 装备部位
                    int position = game.cursor;
                    int skillRow = game.battleState.unitIds[game.selectedSkill];
                    // 卸下装备
                    short skillId = game.skillTable.slotsTable[skillRow][position];
                    if (skillId != -1) {
                        game.rewardQuietly(skillId, 1);
                    }
                    // 安装
                    game.skillTable.slotsTable[skillRow][position] = (short) itemId;
                    game.itemIds2[position] = (short) itemId;
                    game.reduceSkillLevel(itemId, 1);
                    game.noticeShown = false;
                    game.clampNpcLevels();
                }
            } else if (input.isKeyPressed((byte) 13)) {
                // Leaving the candidate list also calls clampNpcLevels, as confirming does, so the
                // stats previewed by addNpcStats go through the same call either way.
                game.noticeShown = false;
                game.clampNpcLevels();
            } else if (input.isKeyPressed((byte) 16)) {
                // The candidate index stops at 0 instead of wrapping, and the item info and stat
                // preview are refreshed only when it really moved. animTimer moves with it as the
                // highlighted row within the visible window.
                game.candidateIndex--;
                if (game.candidateIndex < 0) {
                    game.candidateIndex = 0;
                } else {
                    game.showItemInfo(game.candidateIds[game.candidateIndex]);
                    game.addNpcStats(game.candidateIds[game.candidateIndex], game.selectedSkill, game.cursor);
                }
                game.animTimer--;
                if (game.animTimer < 0) {
                    game.animTimer = 0;
                }
            } else if (input.isKeyPressed((byte) 17)) {
                // Moving down stops at activeCount, the last candidate. animTimer is capped at
                // min(visibleLimit - 1, activeCount), so with 5 visible rows and 9 candidates the
                // highlight stays at row 4 while the list scrolls.
                game.candidateIndex++;
                if (game.candidateIndex > game.activeCount) {
                    game.candidateIndex = game.activeCount;
                } else {
                    game.showItemInfo(game.candidateIds[game.candidateIndex]);
                    game.addNpcStats(game.candidateIds[game.candidateIndex], game.selectedSkill, game.cursor);
                }
                game.animTimer++;
                int allCount = Math.min(game.visibleLimit - 1, game.activeCount);
                if (game.animTimer > allCount) {
                    game.animTimer = allCount;
                }
            }
        } else {
            switch (game.actionCode) {
                // Entry step that runs once: it switches to the main menu page (2) right away,
                // then gathers the image ids to load: the three icon ids of each party member with
                // a non-negative id, and every non-zero id in actors.rowsA.
                case 1: {
                    game.actionCode = 2;
                    game.actionSub = 0;

                    // 构建图片加载器
                    GameLoader loader = new GameLoader(game);
                    for (int i = 0; i < game.battleState.playerSlots; i++) {
                        int memberId = game.battleState.unitIds[i];
                        if (memberId >= 0) {
                            loader.markPicLoaded(game.skillTable.icons[memberId]);
                            loader.markPicLoaded(game.skillTable.bigIcons[memberId]);
                            loader.markPicLoaded(game.skillTable.midIcons[memberId]);
                        }
                    }
                    int length = game.actors.rowsA.length;
                    for (int i = 0; i < length; i++) {
                        if (game.actors.rowsA[i] != 0) {
                            loader.addId(game.actors.rowsA[i]);
                        }
                    }
                    // On platform values 6 and 7 a garbage collection is requested before the
                    // images are loaded.
                    if (game.platform == 6 || game.platform == 7) {
                        System.gc();
                    }
                    // The details are loaded before the images, and the menu's own images after
                    // the party images, before clampNpcLevels.
                    loader.loadOrzDetails(false);
                    loader.loadPicImages();
                    game.loadGameMenuImages();
                    game.clampNpcLevels();
                }
                break;
                case 2:
                    // actionSub is reset to 0 each time this page is entered or a page is opened
                    // from it, and counts frames in between.
                    game.actionSub++;
                    // offsetX is the selected main menu entry and wraps between 0 and
                    // menuMaxIndex. headerIndex moves with it but is clamped to 0..5, and it jumps
                    // to 5 or 0 when the selection wraps, so it is the entry's row within the
                    // visible window.
                    if (input.isKeyPressed((byte) 14)) {
                        game.scrollOffset = 0;
                        game.headerIndex--;
                        if (game.headerIndex < 0) {
                            game.headerIndex = 0;
                        }
                        if (game.offsetX == 0) {
                            game.offsetX = game.menuMaxIndex;
                            game.headerIndex = 5;
                        } else {
                            game.offsetX--;
                        }
                    } else if (input.isKeyPressed((byte) 15)) {
                        game.scrollOffset = 0;
                        game.headerIndex++;
                        if (game.headerIndex > 5) {
                            game.headerIndex = 5;
                        }
                        if (game.offsetX == game.menuMaxIndex) {
                            game.offsetX = 0;
                            game.headerIndex = 0;
                        } else {
                            game.offsetX++;
                        }
                    } else if (input.isKeyPressed((byte) 13)) {
                        resetView();
                    } // 点击选项
                    else if (input.isKeyPressed((byte) 18) || input.isKeyPressed((byte) 12)) {
                        // Entries open only while executeIndex is 0 or more, i.e. while the member
                        // range used by the other pages is not empty.
                        if (game.executeIndex >= 0) {
                            // 重置位置
                            game.actionSub = 0;
                            switch (game.offsetX) {
                                // 任务
                                case 0: {
                                    // The task page starts only with at least one task. listX =
                                    // -viewWidth starts the list one screen width to the left, and
                                    // the text is wrapped to half the width minus 30, e.g. 90 for
                                    // a 240-wide view.
                                    game.itemIds2 = game.activeTaskIds();
                                    if (game.itemIds2.length > 0) {
                                        game.listX = -game.viewWidth;
                                        // 初始归0
                                        game.scrollPos = 0;
                                        // 当前任务的索引
                                        game.infoIndex = 0;
                                        // 当前任务的最大索引
                                        game.infoCount = game.itemIds2.length - 1;
                                        game.actionCode = 31;
                                        game.infoScroll = 0;
                                        int itemId = game.itemIds2[game.infoIndex];
                                        game.wrapDescription(game.eventLinks[itemId].name, (game.viewWidth >> 1) - 30);
                                    } else {
                                        game.setTextLines(new String[]{
                                            "当前无任务",}, 0, 0);
                                    }
                                    break;

                                }
                                case 1:
                                    game.clampNpcLevels();
                                    game.actionCode = 3;
                                    game.resetSelection(false);
                                    break;
                                case 2:
                                    // The skill page starts with the slide offset at -165 and a
                                    // full refresh, so pageIndex and animTimer are reset.
                                    game.resetSelection(false);
                                    game.actionCode = 6;
                                    game.slideX = -165;
                                    game.restartSkillPage();
                                    refreshItems(true);
                                    break;
                                case 3: {
                                    game.actionCode = 5;
                                    game.tabCursor = 0;
                                    game.itemScroll = 0;
                                    game.actionList = null;
                                    // The bag gets five category tabs, 0 through 4; buildList
                                    // derives tabCount 4 from this array and lists the first tab
                                    // with the cursor at the top.
                                    game.actionList = new int[5];
                                    game.actionList[0] = 0;
                                    game.actionList[1] = 1;
                                    game.actionList[2] = 2;
                                    game.actionList[3] = 3;
                                    game.actionList[4] = 4;
                                    buildList(0, true);
                                    game.clampNpcLevels();
                                }
                                break;

                                case 4: {
                                    game.actionCode = 4;
                                    game.resetSelection(false);
                                    // The equipment page opens on the selected member's seven
                                    // slots.
                                    loadSlots();
                                }
                                break;

                                case 5: {
                                    // Refining opens with both material slots empty, the slot
                                    // cursor on the first of two slots, and the help text wrapped
                                    // to viewWidth - 20.
                                    game.cursorIndex = 0;
                                    game.cmdMax = 1;
                                    // 清空炼制材料
                                    game.fillIntArray(game.actionIds, -1);
                                    game.wrapDescription(game.descText, game.viewWidth - 20);
                                    game.fadeAmount = 40;
                                    game.actionCode = 11;
                                }
                                break;

                                case 6:
                                    game.cursorIndex = 0;
                                    game.cmdMax = 1;
                                    game.actionCode = 32;
                                    break;
                                case 7:
                                    game.cursorIndex = 0;
                                    game.cmdMax = 1;
                                    game.actionCode = 33;
                                    break;
                                case 8:
                                    // 初始化菜单位置
                                    game.cursorIndex = 0;
                                    game.cmdMax = 1;
                                    game.actionCode = 34;
                                    // 音开
                                    if (game.soundController.enabled) {
                                        // The settings page sets cursor from the current sound
                                        // state, 0 for on and 1 for off, so it opens showing what
                                        // is active.
                                        game.cursor = 0;
                                    } else {
                                        game.cursor = 1;
                                    }
                                    break;
                            }
                        }
                    }
                    break;
                case 3:
                    game.actionSub++;
                    // 返回
                    if (input.isKeyPressed((byte) 13)) {
                        game.actionSub = 0;
                        game.actionCode = 2;
                    } else {
                        game.handleStatusPageInput();
                    }
                    break;
                case 4: {
                    // 上一成员
                    if (input.isKeyPressed((byte) 14)) {
                        game.selectedSkill--;
                        if (game.selectedSkill < 0) {
                            game.selectedSkill = game.executeIndex;
                        }
                        if (game.executeIndex > 0) {
                            loadSlots();
                        }
                        game.itemScroll = 0;
                    } else // 下一成员
                    if (input.isKeyPressed((byte) 15)) {
                        game.selectedSkill++;
                        if (game.selectedSkill > game.executeIndex) {
                            game.selectedSkill = 0;
                        }
                        if (game.executeIndex > 0) {
                            loadSlots();
                        }
                        game.itemScroll = 0;
                    } else // 上一项
                    if (input.isKeyPressed((byte) 16)) {
                        // Keys 16 and 17 move over slots 0 through lastItemIndex (6 after
                        // loadSlots) with wrap-around.
                        game.cursor--;
                        if (game.cursor < 0) {
                            game.cursor = game.lastItemIndex;
                        }
                    } else // 下一项
                    if (input.isKeyPressed((byte) 17)) {
                        game.cursor++;
                        if (game.cursor > game.lastItemIndex) {
                            game.cursor = 0;
                        }
                    } else {
                        if (input.isKeyPressed((byte) 12)
                                || input.isKeyPressed((byte) 18)) {
                            // buildActions offers sub-actions only for a filled slot, so an empty
                            // slot leaves subOpen false and goes straight to the candidate list.
                            buildActions();
                            // 没有选项时直接打开道具列表
                            if (!game.subOpen) {
                                openItemList();
                            }
                        } else // 返回
                        if (input.isKeyPressed((byte) 13)) {
                            game.actionSub = 0;
                            game.actionCode = 2;
                        }
                    }
                }
                break;
                case 5: {
                    // 左
                    if (input.isKeyPressed((byte) 1)) {
                        if (game.tabCursor == 0) {
                            game.tabCursor = game.tabCount;
                        } else {
                            game.tabCursor--;
                        }
                        if (game.tabCount > 0) {
                            if (game.pendingAction == 11) {
                                buildList(4, true);
                            } else {
                                buildList(0, true);
                            }
                        }
                        // 右
                    } else if (input.isKeyPressed((byte) 3)) {
                        if (game.tabCursor == game.tabCount) {
                            game.tabCursor = 0;
                        } else {
                            game.tabCursor++;
                        }
                        if (game.tabCount > 0) {
                            if (game.pendingAction == 11) {
                                buildList(4, true);
                            } else {
                                buildList(0, true);
                            }
                        }
                    } else if ((input.isKeyPressed((byte) 12) || input.isKeyPressed((byte) 18))
                            && game.cursor != -1) {
                        // 选择当前道具作为炼制材料
                        if (game.pendingAction == 11) {
                            // In material mode the chosen item goes into the material slot that
                            // was selected on the refining page. Any material already there is
                            // returned first, and one unit of the new one is taken, so the stock
                            // stays balanced when a material is swapped.
                            int currentItem = game.itemIds2[game.cursor];
                            // 该位置已有材料，先放回
                            if (game.actionIds[game.cursorIndex] != -1) {
                                game.rewardQuietly(game.actionIds[game.cursorIndex], 1);
                            }
                            game.actionIds[game.cursorIndex] = currentItem;
                            game.reduceSkillLevel(currentItem, 1);
                            game.actionCode = 11;
                        } else {
                            buildActions();
                        }
                    } else {
                        // Other keys, such as list movement, are left to handleBagInput.
                        game.handleBagInput();
                    }
                }
                break;
                // 武功界面
                case 6: {
                    if (input.isKeyPressed((byte) 12) || input.isKeyPressed((byte) 18)) {
                        // A skill can be used only when its effect is visible, the caster's hp is
                        // above 0, and its cost (absolute parsed mp label) is no more than the
                        // caster's mp. Each failing test shows its own message instead of opening
                        // target selection.
                        int skillId = game.itemIds2[game.pageIndex];
                        if (game.effects[skillId].visible) {
                            int value = Math.abs(game.parseStatusValue(game.effects[skillId].titleLabels[ArchiveScreen.mpIndex], ArchiveScreen.mpIndex, game.selectedSkill));
                            if (game.battleState.stats[game.selectedSkill][ArchiveScreen.hpIndex] <= 0) {
                                game.setTextLines(new String[]{
                                    "无法使用武功！"}, 0, 0);
                            } else if (value > game.battleState.stats[game.selectedSkill][ArchiveScreen.mpIndex]) {
                                game.setTextLines(new String[]{
                                    "武技值不足！"}, 0, 0);
                            } else {
                                game.inSubMode = true;
                                // typeCode 1 starts the selection in all-target mode; other skills
                                // start with a single target.
                                boolean allTargets = game.effects[skillId].typeCode == 1;
                                game.resetSelection(allTargets);
                            }
                        } else {
                            game.setTextLines(new String[]{
                                "此时无法使用!"}, 0, 0);
                        }
                    } else if (input.isKeyPressed((byte) 16)) {
                        // Here the member cycles between noSelection and executeIndex, not from 0,
                        // and the skill list is refreshed from its top only when there are at
                        // least two members.
                        game.selectedSkill--;
                        if (game.selectedSkill < game.noSelection) {
                            game.selectedSkill = game.executeIndex;
                        }
                        if (game.executeIndex > 0) {
                            refreshItems(true);
                        }
                    } else if (input.isKeyPressed((byte) 17)) {
                        game.selectedSkill++;
                        if (game.selectedSkill > game.executeIndex) {
                            game.selectedSkill = game.noSelection;
                        }
                        if (game.executeIndex > 0) {
                            refreshItems(true);
                        }
                    } else {
                        game.handleSkillListInput();
                    }
                }
                break;
                //炼制窗口
                case 11: {
                    // The result is shown only after the confirm step has cleared autoBattle and
                    // fadeAmount has run down to 0. A strengthening clears the material slots; a
                    // recipe success keeps them and opens dialog 5, which offers to repeat the
                    // same pair.
                    if (!game.autoBattle && game.fadeAmount == 0) {
                        if (game.hasResult) {
                            if (game.isUpgrade) {
                                game.setTextLines(new String[]{
                                    "强化成功！",}, 0, 0);
                                game.fillIntArray(game.actionIds, -1);
                            } else {
                                game.setTextLines(new String[]{
                                    "炼制成功！",
                                    "获得 " + game.battleData2.itemNames[game.hoverIndex2] + " x 1",},
                                        5, 0);
                            }
                            game.cursorIndex = 0;
                            // Either kind of success adds one unit of hoverIndex2 to stock and
                            // shows its info; a failure marks the result as -1 and empties the
                            // slots. The materials themselves were already taken from stock when
                            // they were put in.
                            game.rewardQuietly(game.hoverIndex2, 1);
                            // 显示道具详细信息
                            game.showItemInfo(game.hoverIndex2);
                        } else {
                            game.setTextLines(new String[]{
                                "炼制失败！"}, 0, 0);
                            game.hoverIndex2 = -1;
                            game.fillIntArray(game.actionIds, -1);
                            game.cursorIndex = 0;
                        }
                    }
                    // 材料位置选择
                    if (input.isKeyPressed((byte) 16)) {
                        game.cursorIndex--;
                        if (game.cursorIndex < 0) {
                            game.cursorIndex = game.cmdMax;
                        }
                        if (game.actionIds[game.cursorIndex] == -1) {
                            game.wrapDescription(game.descText, game.viewWidth - 20);
                        } else {
                            game.showItemInfo(game.actionIds[game.cursorIndex]);
                        }
                    } else if (input.isKeyPressed((byte) 17)) {
                        game.cursorIndex++;
                        if (game.cursorIndex > game.cmdMax) {
                            game.cursorIndex = 0;
                        }
                        if (game.actionIds[game.cursorIndex] == -1) {
                            game.wrapDescription(game.descText, game.viewWidth - 20);
                        } else {
                            game.showItemInfo(game.actionIds[game.cursorIndex]);
                        }
                    } else if (input.isKeyPressed((byte) 12)) {
                        // 两个材料都已放入才可炼制
                        if (game.actionIds[0] != -1 && game.actionIds[1] != -1) {
                            game.setTextLines(new String[]{
                                "确定炼制？"}, 3, 0);
                        }
                    } else if (input.isKeyPressed((byte) 18)) {
                        // Opens the bag in material mode (pendingAction 11), so confirming an item
                        // fills the slot under cursorIndex and returns here. Tabs are set up from
                        // what the other slot holds.
                        game.actionCode = 5;
                        game.pendingAction = 11;
                        int id1 = game.actionIds[0];
                        int id2 = game.actionIds[1];
                        // 两个都没有加入
                        if (id1 == -1 && id2 == -1) {
                            game.tabCursor = 0;
                            game.actionList = null;
                            game.actionList = new int[2];
                            game.actionList[1] = 1;
                            game.actionList[0] = 2;
                            buildList(4, true);
                        } else if (game.cursorIndex == 0 && id1 != -1 && id2 == -1) {
                            int skillIndex = game.resolveSkillId(id1);
                            game.tabCursor = 0;
                            if (game.battleData2.kinds[skillIndex] == 2) {
                                game.tabCursor = 1;
                            }
                            game.actionList = null;
                            game.actionList = new int[2];
                            game.actionList[1] = 1;
                            game.actionList[0] = 2;
                            buildList(4, true);
                        } else if (game.cursorIndex == 1 && id2 != -1 && id1 == -1) {
                            int skillIndex = game.resolveSkillId(id2);
                            game.tabCursor = 0;
                            if (game.battleData2.kinds[skillIndex] == 2) {
                                game.tabCursor = 1;
                            }
                            game.actionList = null;
                            game.actionList = new int[2];
                            game.actionList[1] = 1;
                            game.actionList[0] = 2;
                            buildList(4, true);
                        } else {
                            // 另一个位置上的材料
                            int skillId = game.actionIds[(game.cursorIndex + 1) % 2];
                            int skillIndex = game.resolveSkillId(skillId);
                            if (game.battleData2.kinds[skillIndex] == 1) {
                                game.actionList = null;
                                game.actionList = new int[1];
                                game.actionList[0] = 2;
                                game.tabCursor = 0;
                                buildList(1, true);
                            } else {
                                game.tabCursor = 0;
                                if (game.battleData2.isInCategory(skillIndex, game.battleData2.categoryNormal)) {
                                    game.actionList = null;
                                    game.actionList = new int[1];
                                    game.actionList[0] = 1;
                                    buildList(4, true);
                                } else {
                                    game.actionList = null;
                                    game.actionList = new int[1];
                                    game.actionList[0] = 2;
                                    buildList(2, true);
                                }
                            }
                        }
                    } else if (input.isKeyPressed((byte) 13)) {
                        // 返回时将已放入的材料还回包裹
                        if (game.actionIds[0] != -1) {
                            game.rewardQuietly(game.actionIds[0], 1);
                        }
                        if (game.actionIds[1] != -1) {
                            game.rewardQuietly(game.actionIds[1], 1);
                        }
                        game.leavePage(11);
                    }
                }
                break;

                case 32:
                case 33: {
                    // Both save-slot pages share handleSaveSlotInput.
                    game.handleSaveSlotInput();
                }
                break;
                // 设置
                case 34: {
                    // 上
                    if (input.isKeyPressed((byte) 14)) {
                        game.cursorIndex--;
                        if (game.cursorIndex < 0) {
                            game.cursorIndex = game.cmdMax;
                        }
                    } // 下
                    else if (input.isKeyPressed((byte) 15)) {
                        game.cursorIndex++;
                        if (game.cursorIndex > game.cmdMax) {
                            game.cursorIndex = 0;
                        }
                    } // 确定
                    else if (input.isKeyPressed((byte) 12)
                            || input.isKeyPressed((byte) 18)) {
                        switch (game.cursorIndex) { // 音效设置
                            case 0: {
                                // 音开
                                if (game.cursor == 0) {
                                    game.soundController.enabled = true;
                                    game.currentBgm = game.soundId;
                                    game.soundController.playLoop(game.soundId);
                                } else {
                                    game.soundController.stopAll();
                                    game.soundController.enabled = false;
                                }
                                game.actionSub = 0;
                                game.actionCode = 2;
                            }
                            break;
                            // 重开游戏
                            case 1:
                                // 停止播放音乐
                                game.soundController.stopAll();
                                game.fader.setLocked(true);
                                ((Canvas) host.canvas).repaint();
                                ((Canvas) host.canvas).serviceRepaints();
                                game.returnToTitle();
                                game.currentBgm = game.altSoundId;
                                game.soundController.playLoop(game.altSoundId);
                                ((Canvas) host.canvas).repaint();
                                ((Canvas) host.canvas).serviceRepaints();
                                game.fader.setLocked(false);
                                break;
                        }
                    } // 返回
                    else if (input.isKeyPressed((byte) 13)) {
                        game.actionSub = 0;
                        game.actionCode = 2;
                    } // 切换音效开关
                    else if (game.cursorIndex == 0) {
                        // Keys 16 and 17 on the sound row flip cursor between 0 and 1 without
                        // applying it; confirm applies it.
                        if (input.isKeyPressed((byte) 16) || input.isKeyPressed((byte) 17)) {
                            game.cursor = (game.cursor + 1) % 2;
                        }
                    }
                }
                break;
                // 任务列表
                case 31: {
                    // 上一项
                    if (input.isKeyPressed((byte) 14)) {
                        // infoIndex wraps over 0 through infoCount while infoScroll tracks the
                        // highlighted row within maxVisible rows. Wrapping from the top puts the
                        // highlight on the last visible row, e.g. min(3, 9) = 3 for 4 rows and 10
                        // tasks.
                        if (game.infoScroll > 0) {
                            game.infoScroll--;
                        }
                        if (game.infoIndex == 0) {
                            game.infoIndex = game.infoCount;
                            game.infoScroll = Math.min(game.maxVisible - 1, game.infoCount);
                        } else {
                            game.infoIndex--;
                        }
                        // 重置滚动位置
                        if (game.infoCount != 0) {
                            game.scrollPos = 0;
                        }
                        int itemId = game.itemIds2[game.infoIndex];
                        game.wrapDescription(game.eventLinks[itemId].name, (game.viewWidth >> 1) - 30);
                    } // 下一项
                    else if (input.isKeyPressed((byte) 15)) {
                        // Moving down grows the highlight row up to maxVisible - 1; wrapping from
                        // the last task back to the first resets both index and row to 0.
                        if (game.infoScroll < game.maxVisible - 1) {
                            game.infoScroll++;
                        }
                        if (game.infoIndex == game.infoCount) {
                            game.infoIndex = 0;
                            game.infoScroll = 0;
                        } else {
                            game.infoIndex++;
                        }
                        // 重置滚动位置
                        if (game.infoCount != 0) {
                            game.scrollPos = 0;
                        }
                        int itemId = game.itemIds2[game.infoIndex];
                        game.wrapDescription(game.eventLinks[itemId].name, (game.viewWidth >> 1) - 30);
                    } else if (input.isKeyPressed((byte) 13)) {
                        game.actionCode = 2;
                    }
                }
                break;
            }
        }
    }

    /**
     * Lists the selected member's active skills into itemIds2. With isInit, the page and highlight
     * go back to the top; otherwise pageIndex is kept, as after a skill upgrade. An empty list
     * sets both to -1, so no description is shown.
     */
    public void refreshItems(boolean isInit) {
        // 当前成员
        int position = game.battleState.unitIds[game.selectedSkill];
        // 获取该成员的武功列表
        game.itemIds2 = null;
        game.itemIds2 = game.getActiveIds(position);
        // itemCount is the last valid index, so it is -1 for an empty list, which picks the else
        // branch.
        game.itemCount = game.itemIds2.length - 1;
        if (game.itemCount >= 0) {
            // 是否初始化
            if (isInit) {
                game.pageIndex = 0;
                game.animTimer = 0;
            }
            // 当前武功
            int skillId = game.itemIds2[game.pageIndex];
            game.showSkillDescription(skillId, game.selectedSkill, game.pageIndex);
        } else {
            game.animTimer = -1;
            game.pageIndex = -1;
        }
    }

    /**
     * 生成列表
     * @param bType 显示类型
     * @param isInit 是否初始化
     */
    public void buildList(int bType, boolean isInit) {
        // 当前分类
        int iType = game.actionList[game.tabCursor];
        // 分类数量
        game.tabCount = game.actionList.length - 1;
        // 根据分类获取道具
        int[] lastIds = game.collectActiveSkills(iType);
        switch (bType) {
            case 0:
                game.itemIds2 = lastIds;
                break;
            case 1:
                // Filters 1 and 2 apply only to category 2. For any other category under these two
                // filters itemIds2 is not reassigned and keeps its previous contents.
                if (iType == 2) {
                    // 获取验证数量
                    int count = 0;
                    int actualIndex = -1;
                    for (int i = 0; i < lastIds.length; i++) {
                        actualIndex = game.resolveSkillId(lastIds[i]);
                        if (game.battleData2.isInCategory(actualIndex, game.battleData2.categoryNormal)) {
                            count++;
                        }
                    }
                    game.itemIds2 = null;
                    game.itemIds2 = new int[count];
                    int j = 0;
                    for (int i = 0; i < lastIds.length; i++) {
                        actualIndex = game.resolveSkillId(lastIds[i]);
                        if (game.battleData2.isInCategory(actualIndex, game.battleData2.categoryNormal)) {
                            game.itemIds2[j] = lastIds[i];
                            j++;
                        }
                    }
                }
                break;
            case 2:
                if (iType == 2) {
                    // 获取验证数量
                    int count = 0;
                    int actualIndex = -1;
                    for (int i = 0; i < lastIds.length; i++) {
                        actualIndex = game.resolveSkillId(lastIds[i]);
                        // Filter 2 keeps items in categoryTool that are not in categoryNormal.
                        if (!game.battleData2.isInCategory(actualIndex, game.battleData2.categoryNormal)
                                && game.battleData2.isInCategory(actualIndex, game.battleData2.categoryTool)) {
                            count++;
                        }
                    }
                    game.itemIds2 = null;
                    game.itemIds2 = new int[count];
                    int j = 0;
                    for (int i = 0; i < lastIds.length; i++) {
                        actualIndex = game.resolveSkillId(lastIds[i]);
                        if (!game.battleData2.isInCategory(actualIndex, game.battleData2.categoryNormal)
                                && game.battleData2.isInCategory(actualIndex, game.battleData2.categoryTool)) {
                            game.itemIds2[j] = lastIds[i];
                            j++;
                        }
                    }
                }
                break;
            case 4:
                // 获取验证数量
                int count = 0;
                int realId = -1;
                for (int i = 0; i < lastIds.length; i++) {
                    realId = game.resolveSkillId(lastIds[i]);
                    // Filter 4 keeps every tool or categoryNormal item. Any other item is kept
                    // only if it is in categoryLimited and strengthenCount is below its limit,
                    // e.g. one strengthened twice with a limit of 2 is left out.
                    if (!game.battleData2.isInCategory(realId, game.battleData2.categoryTool)
                            && !game.battleData2.isInCategory(realId, game.battleData2.categoryNormal)) {
                        // 数量未达到上限
                        if (game.battleData2.isInCategory(realId, game.battleData2.categoryLimited)) {
                            if (game.strengthenCount(lastIds[i]) < game.battleData2.limits[realId]) {
                                count++;
                            }
                        }
                    } else {
                        count++;
                    }
                }
                game.itemIds2 = null;
                game.itemIds2 = new int[count];
                int j = 0;
                for (int i = 0; i < lastIds.length; i++) {
                    realId = game.resolveSkillId(lastIds[i]);
                    if (!game.battleData2.isInCategory(realId, game.battleData2.categoryTool)
                            && !game.battleData2.isInCategory(realId, game.battleData2.categoryNormal)) {
                        // 数量未达到上限
                        if (game.battleData2.isInCategory(realId, game.battleData2.categoryLimited)) {
                            if (game.strengthenCount(lastIds[i]) < game.battleData2.limits[realId]) {
                                game.itemIds2[j] = lastIds[i];
                                j++;
                            }
                        }
                    } else {
                        game.itemIds2[j] = lastIds[i];
                        j++;
                    }
                }
                break;
        }
        // lastItemIndex is -1 for an empty list, and the cursor is then set to -1, which the bag
        // page checks before acting on a confirm.
        game.lastItemIndex = game.itemIds2.length - 1;
        if (game.lastItemIndex >= 0) {
            if (isInit) {
                // 最顶
                game.cursor = 0;
            } else {
                // A rebuild that is not an init keeps the cursor but pulls it onto the last entry
                // if the list got shorter, e.g. from index 4 to 3 after the last unit at the end
                // was sold.
                if (game.cursor > game.lastItemIndex) {
                    game.cursor = game.lastItemIndex;
                }
            }
            game.showItemInfo(game.itemIds2[game.cursor]);
        } else {
            game.cursor = -1;
        }
    }

    /**
     * Copies the selected member's seven equipment slots, 0 through 6, from slotsTable into
     * itemIds2, with the cursor on slot 0; an empty slot keeps its -1.
     */
    public void loadSlots() {
        // 装备部位数量
        game.lastItemIndex = 6;
        // 从顶部开始
        game.cursor = 0;
        game.itemIds2 = null;
        game.itemIds2 = new int[game.lastItemIndex + 1];
        int skillRow = game.battleState.unitIds[game.selectedSkill];
        for (int i = 0; i <= game.lastItemIndex; i++) {
            game.itemIds2[i] = game.skillTable.slotsTable[skillRow][i];
        }
    }

    /**
     * 生成行动菜单
     */
    public void buildActions() {
        // 当前道具
        int itemId = -1;
        // 二级菜单项数量
        int count = 0;
        // 二级菜单状态
        boolean showSale = false;
        // Each flag adds one to count and later one entry to subActions, so every flag set here
        // must also be counted, or the fill loop below would run past the array.
        boolean showUse = false;
        boolean showEquip = false;
        boolean showUnequip = false;
        boolean showUpgrade = false;
        boolean showCompose = false;
        boolean showDiscard = false;
        boolean showTransform = false;
        boolean showDraw = false;
        boolean showUndo = false;
        // 包裹中道具操作
        if (game.actionCode == 5) {
            // On the bag page the options depend on the item's table entries. Kind 0 with descent
            // 0 gives action 0, kind 1 or 4 gives action 1, and categoryTool gives action 2.
            itemId = game.itemIds2[game.cursor];
            int skillIndex = game.resolveSkillId(itemId);
            // 使用
            if (game.battleData2.kinds[skillIndex] == 0
                    && game.battleData2.descents[skillIndex] == 0) {
                showSale = true;
                count++;
            }
            // 装备
            if (game.battleData2.kinds[skillIndex] == 1
                    || game.battleData2.kinds[skillIndex] == 4) {
                showUse = true;
                count++;
            }
            // 可作为炼制材料
            showEquip = game.battleData2.isInCategory(skillIndex, game.battleData2.categoryTool);
            if (showEquip) {
                count++;
            }
            // A categoryLimited item offers action 3 only while strengthenCount is below its
            // limit. Otherwise categoryNormal decides, so at most one of showUnequip and
            // showUpgrade can count, and both map to action 3.
            showUnequip = game.battleData2.isInCategory(skillIndex, game.battleData2.categoryLimited);
            if (showUnequip) {
                // 数量未达到上限时才可作为材料
                if (game.strengthenCount(itemId) < game.battleData2.limits[skillIndex]) {
                    count++;
                } else {
                    showUnequip = false;
                }
            } else {
                showUpgrade = game.battleData2.isInCategory(skillIndex, game.battleData2.categoryNormal);
                if (showUpgrade) {
                    count++;
                }
            }
            // 出售
            showCompose = game.battleData2.isInCategory(skillIndex, game.battleData2.categorySpecial);
            if (showCompose) {
                count++;
            }
        } else if (game.actionCode == 4) {
            // On the equipment page, a filled slot under the cursor offers exactly actions 6, 7
            // and 8: view, swap and unequip; an empty slot offers none.
            itemId = game.battleState.unitIds[game.selectedSkill];
            // 该部位已有装备
            if (game.skillTable.slotsTable[itemId][game.cursor] != -1) {
                // 查看功能
                showTransform = true;
                // 变更功能
                showDraw = true;
                // 回归原型
                showUndo = true;
                count = 3;
            }
        }
        // The action codes are written in a fixed order, so the menu always lists them in
        // ascending code order, with subIndex starting on the first one.
        if (count > 0) {
            // 有菜单项
            game.subOpen = true;
            game.subIndex = 0;
            game.subMax = count - 1;
            game.subActions = null;
            game.subActions = new int[count];
            count = 0;
            if (showSale) {
                game.subActions[count++] = 0;
            }
            if (showUse) {
                game.subActions[count++] = 1;
            }
            if (showEquip) {
                game.subActions[count++] = 2;
            }
            if (showUnequip || showUpgrade) {
                game.subActions[count++] = 3;
            }
            if (showCompose) {
                game.subActions[count++] = 4;
            }
            if (showDiscard) {
                game.subActions[count++] = 5;
            }
            if (showTransform) {
                game.subActions[count++] = 6;
            }
            if (showDraw) {
                game.subActions[count++] = 7;
            }
            if (showUndo) {
                game.subActions[count++] = 8;
            }
        }

    }

    /**
     * 打开可装备道具列表
     */
    public void openItemList() {
        // The candidates are category 1 items followed by category 4 items. They are kept only if
        // their widths entry equals the slot type and canEquip allows the selected member.
        int[] tempIds1 = game.collectActiveSkills(1);
        int[] tempIds2 = game.collectActiveSkills(4);
        int[] ids = new int[tempIds1.length + tempIds2.length];
        for (int i = 0; i < ids.length; i++) {
            if (i < tempIds1.length) {
                ids[i] = tempIds1[i];
            } else {
                ids[i] = tempIds2[i - tempIds1.length];
            }
        }
        // 原始索引
        int realIndex = -1;
        int battleResult = game.battleState.unitIds[game.selectedSkill];
        // 道具数量
        int count = 0;
        for (int i = 0; i < ids.length; i++) {
            realIndex = game.resolveSkillId(ids[i]);
            // 该成员能否装备
            boolean checkResult = game.canEquip(battleResult, realIndex);
            // The slot type is the cursor, except that slot 6 uses type 5, so the sixth and
            // seventh slots take the same items.
            if (game.battleData2.widths[realIndex] == (game.cursor == 6 ? 5 : game.cursor)
                    && checkResult) {
                count++;
            }
        }

        game.candidateIds = null;
        game.candidateIds = new int[count];
        int j = 0;
        for (int i = 0; i < ids.length; i++) {
            realIndex = game.resolveSkillId(ids[i]);
            boolean bool = game.canEquip(battleResult, realIndex);
            if (game.battleData2.widths[realIndex] == (game.cursor == 6 ? 5 : game.cursor)
                    && bool) {
                game.candidateIds[j] = ids[i];
                j++;
            }
        }
        // With at least one candidate, the list opens at its first entry with the highlight on row
        // 0, and shows the first item's info and stat preview; with none, only a message is shown.
        if (j > 0) {
            game.activeCount = game.candidateIds.length - 1;
            game.candidateIndex = 0;
            game.animTimer = 0;
            game.noticeShown = true;
            game.showItemInfo(game.candidateIds[game.candidateIndex]);
            game.addNpcStats(game.candidateIds[game.candidateIndex], game.selectedSkill, game.cursor);
        } else {
            game.setTextLines(new String[]{
                "无此类道具",}, 0, 0);
        }
    }

}
