/*
 * Draws every menu and status screen of an ArchiveScreen, reading all state from the shared game
 * object and drawing through its helpers. drawState is the per-frame entry: it tiles the
 * background, picks one panel from actionCode, then adds at most one overlay. Some panels write
 * back into game while drawing: drawItemSlot records hoverX/hoverY for the popup drawn later in
 * the same frame, and drawTaskList and drawStatusBar step listX, listOffset, fadeAmount,
 * upgradeFrame and autoBattle once per call. So calling a draw method also advances its animation,
 * and the panel must be drawn before its overlay.
 */
import javax.microedition.lcdui.Image;

public final class ScreenPainter {
    /**
     * Owner of every value this painter reads; methods also write hover, animation and list-offset
     * fields back into it.
     */
    ArchiveScreen game;

    public ScreenPainter(ArchiveScreen game) {
        this.game = game;
    }

    /**
     * Per-frame dispatcher: background, then the panel for actionCode, then one overlay.
     */
    public final void drawState() {
        // State 1 shows only the loading text, with no tiled background under it.
        if (game.actionCode != 1) {
            drawBackground();
        }
        // Codes not listed here draw no panel, only the background and whichever overlay applies.
        switch (game.actionCode) {
            case 1:
                drawLoading();
                break;
            case 2:
                drawPartyPanel();
                break;
            case 3:
                drawDetailPanel();
                break;
            case 4:
                drawEquipPanel();
                break;
            case 5:
                drawTabs();
                break;
            case 6:
                drawCharInfo();
                break;
            case 11:
                drawStatusBar();
                break;
            case 31:
                drawTaskList();
                break;
            case 32:
                // States 32 and 33 use the game object's own drawTabs, not the drawTabs of this
                // class.
                game.drawTabs();
                break;
            case 33:
                game.drawTabs();
                break;
            case 34:
                drawMenuButtons();
                break;
        }
        // The overlays exclude one another: subOpen wins over exitFlag, which wins over inSubMode.
        // The popup is anchored at hoverX/hoverY, which drawItemSlot set while the panel above was
        // drawn.
        if (game.subOpen) {
            drawPopup(game.hoverX, game.hoverY);
        } else if (game.exitFlag) {
            drawMessageBox(game.hintLines);
        } else if (game.inSubMode) {
            drawPartyRow();
        }
    }

    /**
     * Tiles menuBgImage over the whole screen. One extra row and column cover the remainder: a
     * screen 240 high with 64-pixel tiles gives 240/64+1 = 4 rows, covering 256 pixels. An image
     * of zero width or height would divide by zero.
     */
    public void drawBackground() {
        int width = game.menuBgImage.getWidth();
        int height = game.menuBgImage.getHeight();
        int rows = game.screenHeight / height + 1;
        int cols = game.screenWidth / width + 1;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                game.drawImage2(game.menuBgImage, c * width, r * height, 20);
            }
        }
    }

    public void drawLoading() {
        // Shift binds looser than minus, so this is (free width) >> 1. For example, a 320-wide
        // screen and 48-pixel text start at 136.
        String text = "\u8F7D\u5165\u4E2D";
        game.drawOutlinedString(text, game.screenWidth - game.font.stringWidth(text) >> 1, game.screenHeight - game.fontHeight >> 1, 0, 0xffffff);
    }

    /**
     * Draws one 84x211 card per player slot at an 87-pixel stride, so slot 2 starts at x 174. To
     * the right it draws a six-row, 30-pixel-pitch column with a highlight at row headerIndex.
     */
    public void drawPartyPanel() {
        for (int i = 0; i < game.battleState.playerSlots; i++) {
            drawCharacterCard(game.battleState.unitIds[i], i, 0 + i * 87, 10, 84, 211);
        }
        int rowX = 30;
        int rowY = 30;
        // Cell index for row 0 of the column; row k shows cell scrollDelta + k. With offsetX 4 and
        // headerIndex 1, the rows show cells 3 to 8.
        int scrollDelta = game.offsetX - game.headerIndex;
        game.drawImage2(game.bgImage, game.screenWidth - game.bgImage.getWidth(), rowX + 3 + rowY * game.headerIndex, 20);
        for (int k = 0; k < 6; k++) {
            game.drawTiledImage(266, rowX + rowY * k, 45, 24, scrollDelta + k, game.barImage);
        }
        // Cells 0 and 1 of iconImages[7] bracket the column: one at y 13 and one at 13 + 6*30 + 16
        // = 209, just below the last row.
        game.drawTiledImage(282, 13, 12, 16, 0, game.iconImages[7]);
        game.drawTiledImage(282, 13 + 6 * rowY + 16, 12, 16, 1, game.iconImages[7]);
        game.drawNumberBox((game.screenWidth >> 1) - 50, game.screenHeight - 17, 0);
        game.drawTextBox((game.screenWidth >> 1) + 20, game.screenHeight - 17, 0);
        game.drawConfirmKey();
        game.drawBackKey();
    }

    /**
     * owner is a skillTable id used for icon and name lookups, while slot indexes battleState
     * stats. An owner of -1 draws only the frame and a filled placeholder where the portrait would
     * be.
     */
    public void drawCharacterCard(int owner, int slot, int x, int y, int w, int h) {
        if (owner == -1) {
            game.drawFramedPanel(x, y, w, h, 0x82623C, 0xC4AC88, 0, true, 4, 4);
            game.setColor(0x82623C);
            game.fillRect(x + 14, y + 22, 56, 65);
        } else {
            game.drawFramedPanel(x, y, w, h, 0x82623C, 0xC4AC88, 0, true, 4, 4);
            drawItemIcon(x, y + 10, owner, 0);
            // The name box is 57 wide, so it is centred with (w - 57) >> 1. On an 84-wide card
            // that is 13.
            drawNameTag(x + (w - 57 >> 1), y + 102, owner);
            drawSmallIcon(x + 25, y + 130, slot);
            game.drawStatBar(slot, 36, x + 25, y + 146, ArchiveScreen.expIndex, 0x2B8400);
            int iconX = x + 7;
            int iconY = y + 165;
            game.drawImage2(game.iconImages[12], iconX, iconY, 20);
            // The HP bar width is current*37/max, multiplied first so integer division keeps
            // precision. For example, 50 HP of 200 gives 1850/200 = 9 pixels. A max of 0 would
            // throw ArithmeticException.
            int curW = ((int[]) game.battleState.stats[slot])[ArchiveScreen.hpIndex] * 37;
            int barW = curW / ((int[]) game.battleState.maxStats[slot])[ArchiveScreen.hpIndex];
            game.drawImageClipped(0, 0, barW, 6, iconX + 28, iconY + 8, game.iconImages[13]);
            // The MP bar uses the same 37-pixel scale but crops from source row 6 of
            // iconImages[13] and is drawn 14 pixels lower.
            curW = ((int[]) game.battleState.stats[slot])[ArchiveScreen.mpIndex] * 37;
            barW = curW / ((int[]) game.battleState.maxStats[slot])[ArchiveScreen.mpIndex];
            game.drawImageClipped(0, 6, barW, 12, iconX + 28, iconY + 22, game.iconImages[13]);
        }
    }

    /**
     * Frames a slot and stands its sprite on the bottom edge by subtracting the sprite height from
     * y + h. It then writes one of three name cells into a 57x22 box.
     */
    public void drawSkillSlot(int x, int y, int w, int h, int slot) {
        game.drawFramedPanel(x, y, w, h, 0x82623C, 0xC4AC88, 0, true, 4, 4);
        short icon = game.skillTable.icons[slot];
        // Bottom-aligning here keeps sprites of different heights level on the frame's base.
        game.drawLayer(null, icon, 1, x, y + h - game.battleData.getSpriteHeight(icon), 0, 0);
        game.setColor(0x82623C);
        game.fillRect(x + 97, y + 10, 57, 22);
        // The name is matched against four fixed strings. The last two both pick cell 2 of
        // roleNameImage, and any other name leaves the box empty. The vertical centring uses one
        // third of the image height: at 48 pixels high that gives (22 - 16) >> 1 = 3.
        if (game.skillTable.names[slot].equals("\u5CB3\u4EAE")) {
            game.drawTiledImage(x + 97 + (57 - game.roleNameImage.getWidth() >> 1), y + 10 + (22 - (game.roleNameImage.getHeight()) / 3 >> 1), 39, 16, 0, game.roleNameImage);
        } else if (game.skillTable.names[slot].equals("\u9AD8\u73A5")) {
            game.drawTiledImage(x + 97 + (57 - game.roleNameImage.getWidth() >> 1), y + 10 + (22 - (game.roleNameImage.getHeight()) / 3 >> 1), 39, 16, 1, game.roleNameImage);
        } else if (game.skillTable.names[slot].equals("\u5B8C\u989C\u99A8")) {
            game.drawTiledImage(x + 97 + (57 - game.roleNameImage.getWidth() >> 1), y + 10 + (22 - (game.roleNameImage.getHeight()) / 3 >> 1), 39, 16, 2, game.roleNameImage);
        } else if (game.skillTable.names[slot].equals("\u9646\u99A8")) {
            game.drawTiledImage(x + 97 + (57 - game.roleNameImage.getWidth() >> 1), y + 10 + (22 - (game.roleNameImage.getHeight()) / 3 >> 1), 39, 16, 2, game.roleNameImage);
        }
    }

    /**
     * kind selects the icon table: 0 reads icons, 1 reads bigIcons, and 2 and 3 read midIcons. Any
     * other kind draws nothing.
     */
    public void drawItemIcon(int x, int y, int slot, int kind) {
        short icon = -1;
        if (kind == 0) {
            icon = game.skillTable.icons[slot];
            game.drawLayer(null, icon, 1, x, y, 0, 0);
        } else if (kind == 1) {
            icon = game.skillTable.bigIcons[slot];
            game.drawLayer(null, icon, 1, x, y, 0, 0);
        } else if (kind == 2) {
            icon = game.skillTable.midIcons[slot];
            game.drawLayer(null, icon, 1, x, y, 0, 0);
        } else if (kind == 3) {
            // Kind 3 starts from the midIcons entry but replaces it with a fixed sprite id when
            // the name matches one of three strings.
            icon = game.skillTable.midIcons[slot];
            if (game.skillTable.names[slot].equals("\u5CB3\u4EAE")) {
                icon = 537;
            } else if (game.skillTable.names[slot].equals("\u9AD8\u73A5")) {
                icon = 538;
            }
            if (game.skillTable.names[slot].equals("\u9646\u99A8")) {
                icon = 539;
            }
            game.drawLayer(null, icon, 1, x, y, 0, 0);
        }
    }

    /**
     * Draws the same three-cell name lookup as drawSkillSlot into a 57x22 box at an explicit
     * position. Names that match no string leave only the filled box.
     */
    public void drawNameTag(int x, int y, int slot) {
        game.setColor(0x82623C);
        game.fillRect(x, y, 57, 22);
        if (game.skillTable.names[slot].equals("\u5CB3\u4EAE")) {
            game.drawTiledImage(x + (57 - game.roleNameImage.getWidth() >> 1), y + (22 - (game.roleNameImage.getHeight()) / 3 >> 1), 39, 16, 0, game.roleNameImage);
        } else if (game.skillTable.names[slot].equals("\u9AD8\u73A5")) {
            game.drawTiledImage(x + (57 - game.roleNameImage.getWidth() >> 1), y + (22 - (game.roleNameImage.getHeight()) / 3 >> 1), 39, 16, 1, game.roleNameImage);
        } else if (game.skillTable.names[slot].equals("\u5B8C\u989C\u99A8")) {
            game.drawTiledImage(x + (57 - game.roleNameImage.getWidth() >> 1), y + (22 - (game.roleNameImage.getHeight()) / 3 >> 1), 39, 16, 2, game.roleNameImage);
        } else if (game.skillTable.names[slot].equals("\u9646\u99A8")) {
            game.drawTiledImage(x + (57 - game.roleNameImage.getWidth() >> 1), y + (22 - (game.roleNameImage.getHeight()) / 3 >> 1), 39, 16, 2, game.roleNameImage);
        }
    }

    /**
     * Draws a small label from boxImage. Unless slot is -1, it then draws that slot's level 17
     * pixels to the right in 9x13 digits.
     */
    public void drawSmallIcon(int x, int y, int slot) {
        game.drawImageClipped(63, 0, 15, 13, x, y, game.boxImage);
        if (slot == -1) {
            return;
        } else {
            game.drawNumber(game.iconImages[11], game.battleState.stats[slot][ArchiveScreen.levelIndex], x + 17, y, 9, 13);
            return;
        }
    }

    /**
     * Each call eases listX toward 0 and listOffset toward listHeight, so the list slides in and
     * the selected row's detail panel grows over successive frames.
     */
    public void drawTaskList() {
        game.drawHeader();
        game.listX = game.approachValue(game.listX, 0);
        int listHeight = game.screenHeight - 60;
        game.listOffset = game.approachValueDouble(game.listOffset, listHeight);
        int rowY = 37;
        int rowIndex = 0;
        int rowSelected = -1;
        // List position shown in the first visible row; listIdAtRow turns it plus the row number
        // into an entry id, or into -1 for an empty row.
        int scrollDiff = game.infoIndex - game.infoScroll;
        for (int i = 0; i < game.maxVisible; i++) {
            int rowValue = game.listIdAtRow(i, scrollDiff, game.itemIds2.length, game.maxVisible);
            int rowOffset = game.infoScroll == i ? game.listOffset : 0;
            // rowY is threaded through drawTaskRow, which returns the y after its 28-pixel row.
            // With the 5-pixel gap, rows start at 42, 75, 108 and so on.
            rowY = drawTaskRow(game.listX, rowY + 5, rowOffset, listHeight, game.infoScroll == i, rowValue);
        }
        // Scroll arrows appear only when the list can fill every visible row. The lower arrow goes
        // 10 pixels below the last row's bottom.
        if (game.itemIds2.length >= game.maxVisible) {
            game.drawTiledImage(game.listX + 76, 11, 12, 16, 0, game.iconImages[7]);
            game.drawTiledImage(game.listX + 76, rowY + 10, 12, 16, 1, game.iconImages[7]);
        }
        game.drawBackKey();
    }

    /**
     * Draws one row and returns y + 28 for the next one. The label is centred in the part of the
     * half-width row right of a 13-pixel inset, using anchor 17 (top and horizontal centre in
     * lcdui Graphics terms).
     */
    public int drawTaskRow(int x, int y, int scrollValue, int scrollMax, boolean selected, int taskIndex) {
        int halfW = game.screenWidth >> 1;
        game.drawSkillRow(x, y, halfW, selected);
        game.setColor(0);
        if (taskIndex == -1) {
            game.drawString("\u65E0\u4EFB\u52A1", x + 13 + (halfW - 13 >> 1), y + (28 - game.fontHeight >> 1), 17);
            y += 28;
        } else {
            game.drawString(game.eventLinks[taskIndex].label, x + 13 + (halfW - 13 >> 1), y + (28 - game.fontHeight >> 1), 17);
            y += 28;
            // Only the selected row grows a detail panel on the right half. It is centred
            // vertically at (screenHeight - scrollMax) >> 1: a 240-high screen with scrollMax 180
            // puts its top at 30. Its height is the animated scrollValue.
            if (selected) {
                game.drawFramedPanel(x + (game.screenWidth >> 1) + 10, game.screenHeight - scrollMax >> 1, (game.screenWidth >> 1) - 20, scrollValue, 0x82623C, 0xC4AC88, 0, false, 4, 4);
                // Text is drawn only once the panel has reached full height, so it never spills
                // out of a still-growing frame.
                if (scrollValue == scrollMax) {
                    game.drawDescriptionLines(x + (game.screenWidth >> 1) + 16, (game.screenHeight - scrollMax >> 1) + 10, scrollValue - 8);
                }
            }
        }
        return y;
    }

    /**
     * selectedSkill is a party index: learnedIds maps it to the skillTable id for icons and names,
     * while battleState stats use it directly.
     */
    public void drawDetailPanel() {
        game.drawHeader();
        int panelX = (game.screenWidth >> 1) - 80;
        int panelY = 30;
        int panelMid = (game.screenWidth >> 2) * 3;
        int panelH = 88;
        int selectedId = game.learnedIds[game.selectedSkill];
        int boxX = 100;
        int boxY = 15;
        int boxW = 190;
        int boxH = 60;
        // Side arrows appear only when executeIndex is above zero. They are centred on the 60-high
        // box at 15 + (60 - 12 >> 1) = 39.
        if (game.executeIndex > 0) {
            game.drawImageClipped(50, 15, 16, 12, boxX - 16 - 2, boxY + (boxH - 12 >> 1), game.boxImage);
            game.drawImageClipped(66, 15, 16, 12, boxX + boxW + 2, boxY + (boxH - 12 >> 1), game.boxImage);
        }
        game.drawFramedPanel(boxX, boxY, boxW, boxH, 0x82623C, 0xC4AC88, 0, true, 4, 4);
        drawItemIcon(boxX + 7, boxY + 9, selectedId, 3);
        drawSmallIcon(boxX + 52, boxY + 9, game.selectedSkill);
        drawNameTag(boxX + 48, boxY + 25, selectedId);
        // The death label appears whenever HP is zero or below, drawn over the portrait in white
        // with a red outline.
        if (((int[]) game.battleState.stats[game.selectedSkill])[ArchiveScreen.hpIndex] <= 0) {
            String dead = "\u6B7B\u4EA1";
            game.drawOutlinedString(dead, boxX + 24 - (game.getTextWidth(dead) >> 1), boxY + 35, 0xffffff, 0xff0000);
        }
        String expText = (new StringBuffer()).append("\u7ECF\u9A8C\u500D\u6570x").append(game.expMultiplier).toString();
        game.setColor(0x5E3914);
        game.drawString(expText, boxX + 111, boxY + 10, 20);
        game.drawStatusIcons(boxX + 111, boxY + 55 - 4 - 20, game.selectedSkill);
        // The left column stacks three label images with value pairs: HP, MP and experience. A
        // 54-pixel experience bar goes under the last pair.
        int leftX = 5;
        int leftY = 40;
        game.drawFramedPanel(leftX, leftY, 73, 180, 0x82623C, 0xC4AC88, 0, false, 4, 4);
        game.drawImageClipped(0, 0, 24, 12, leftX + 10, leftY + 25, game.boxImage);
        drawStatPair(leftX + 10, leftY + 50, ArchiveScreen.hpIndex, game.selectedSkill);
        game.drawImageClipped(0, 14, 24, 12, leftX + 10, leftY + 64, game.boxImage);
        drawStatPair(leftX + 10, leftY + 85, ArchiveScreen.mpIndex, game.selectedSkill);
        game.drawImageClipped(24, 0, 39, 14, leftX + 10, leftY + 104, game.boxImage);
        drawStatPair(leftX + 10, leftY + 126, ArchiveScreen.expIndex, game.selectedSkill);
        game.drawStatBar(game.selectedSkill, 54, leftX + 8, leftY + 134, ArchiveScreen.expIndex, 0x2B8400);
        drawStatGrid(80, 83, 230, 140, game.selectedSkill);
        game.drawBackKey();
    }

    /**
     * Shows the game's item list with a 94x55 summary box of the selected member at the top right.
     */
    public void drawCharInfo() {
        game.drawHeader();
        game.drawItemList();
        int x = 197;
        int y = 18;
        int w = 94;
        int h = 55;
        game.drawFramedPanel(x, y, w, h, 0x82623C, 0xC4AC88, 0, false, 4, 4);
        drawItemIcon(x + 7, y + 8, game.learnedIds[game.selectedSkill], 3);
        if (((int[]) game.battleState.stats[game.selectedSkill])[ArchiveScreen.hpIndex] <= 0) {
            String dead = "\u6B7B\u4EA1";
            game.drawOutlinedString(dead, x + 24 - (game.getTextWidth(dead) >> 1), y + 35, 0xffffff, 0xff0000);
        }
        game.setColor(0x82623C);
        game.fillRect(x + 44, y + 27, 45, 23);
        drawSmallIcon(x + 49, y + 32, game.selectedSkill);
        if (game.executeIndex > 0) {
            // The arrows are centred on x 244, the box centre (197 + 94/2). The left one sits at
            // 244 - 47 - 14 = 183 and the right one at 244 + 47 + 5 = 296.
            game.drawImageClipped(104, 19, 9, 8, 244 - w / 2 - 14, y + (h - 8 >> 1), game.boxImage);
            game.drawImageClipped(113, 19, 9, 8, 244 + w / 2 + 5, y + (h - 8 >> 1), game.boxImage);
        }
        game.drawConfirmKey();
        game.drawBackKey();
    }

    /**
     * Draws one 21x20 tab per actionList entry, centred as a block. Four tabs on a 320-wide screen
     * start at (320 - 84) >> 1 = 118.
     */
    public void drawTabs() {
        game.drawHeader();
        int length = game.actionList.length;
        int startX = game.screenWidth - 21 * length >> 1;
        int startY = 23;
        for (int i = 0; i < length; i++) {
            // The highlighted tab uses even cell 2i of frameImage; the others use the odd cell 2i
            // + 1 beside it.
            if (i == game.tabCursor) {
                game.drawTiledImage(startX + i * 21, startY, 21, 20, i << 1, game.frameImage);
            } else {
                game.drawTiledImage(startX + i * 21, startY, 21, 20, (i << 1) + 1, game.frameImage);
            }
        }
        // Paging arrows are only worth showing when there is more than one tab.
        if (length > 1) {
            drawLeftArrow(startX - 10 - 16, startY + 6, 1);
            drawRightArrow(startX + 21 * length + 12, startY + 6, 3);
        }
        game.drawDetails();
        game.drawConfirmKey();
        game.drawBackKey();
    }

    /**
     * Draws the left arrow from boxImage. Unless the third argument is -1, it also draws that
     * value as a 5x7 number to the arrow's right.
     */
    public void drawLeftArrow(int x, int y, int enabled) {
        game.drawImageClipped(104, 19, 9, 8, x, y, game.boxImage);
        if (enabled != -1) {
            game.drawNumber(game.iconImages[1], enabled, x + 9, y, 5, 7);
        }
    }

    /**
     * Draws the arrow 5 pixels right of x. Any value other than -1 turns on the number 3, drawn at
     * x itself, left of the arrow.
     */
    public void drawRightArrow(int x, int y, int enabled) {
        game.drawImageClipped(113, 19, 9, 8, x + 5, y, game.boxImage);
        if (enabled != -1) {
            game.drawNumber(game.iconImages[1], 3, x, y, 5, 7);
        }
    }

    /**
     * Left side: a 42x128 portrait panel with a level box. Top right: the seven equipment slots of
     * the owner. Below them: the stat grid.
     */
    public void drawEquipPanel() {
        game.drawHeader();
        int ownerId = game.battleState.unitIds[game.selectedSkill];
        int x = 21;
        int y = 64;
        int w = 42;
        int h = 128;
        game.drawFramedPanel(x, y, w, h, 0x453119, 0x82623C, 0, false, 4, 4);
        drawItemIcon(x + 4, y + 8, ownerId, 1);
        game.setColor(0x82623C);
        game.fillRect(x + 5, y + 97, w - 10, 24);
        drawSmallIcon(x + 5, y + 101, game.selectedSkill);
        // Arrows go above and below the portrait, centred on its 42-pixel width, only when
        // executeIndex is above zero.
        if (game.executeIndex > 0) {
            game.drawTiledImage(x + w / 2 - 7, y - 16 - 2, 12, 16, 0, game.iconImages[7]);
            game.drawTiledImage(x + w / 2 - 7, y + h + 2, 12, 16, 1, game.iconImages[7]);
        }
        x = 87;
        y = 16;
        w = 216;
        h = 52;
        game.drawFramedPanel(x, y, w, h, 0x453119, 0x82623C, 0, false, 4, 4);
        // The slots step 30 pixels from x 95 and are vertically centred at 16 + (52 - 24 >> 1) =
        // 30. Passing i as extra lets an empty slot show its slot-specific placeholder. The cursor
        // highlight is hidden while noticeShown is set.
        for (int i = 0; i < 7; i++) {
            drawItemSlot(x + 18 + 30 * i - 10, y + (h - 24 >> 1), game.skillTable.slotsTable[ownerId][i], i, !game.noticeShown && game.cursor == i);
        }
        drawStatGrid(80, 74, 230, 144, game.selectedSkill);
        // While a notice is shown, the candidate row is drawn over the same 216x52 rectangle as
        // the equipment row. The stat grid then compares the candidate values in statValues.
        if (game.infoPopupOpen || game.noticeShown) {
            int zero = 0;
            int y2 = 30;
            int h2 = game.screenHeight - 60;
            game.drawDescriptionPanel(zero, y2, zero + 80, y2 + h2, true);
            if (game.noticeShown) {
                drawSkillRow(87, 16, 216, 52, game.visibleLimit);
            }
        }
        game.drawConfirmKey();
        game.drawBackKey();
    }

    /**
     * Splits w into count + 1 parts plus one pixel and centres each slot on a part boundary. For
     * example, w 216 and count 6 give slotW 31, and slot 0 lands at x + 31 - 15 = x + 16.
     */
    public void drawSkillRow(int x, int y, int w, int h, int count) {
        game.drawFramedPanel(x, y, w, h, 0x82623C, 0xC4AC88, 0, false, 4, 4);
        int slotW = w / (count + 1);
        slotW++;
        // Candidate index shown in the first position of the row; animTimer is the highlighted
        // position within the row.
        int scrollBase = game.candidateIndex - game.animTimer;
        int hit = -1;
        for (int i = 0; i < count; i++) {
            int value;
            // With fewer candidates than positions, entries are taken from the start and the
            // remaining positions show as empty (-1). Otherwise a window of count entries from
            // scrollBase is shown.
            if (game.activeCount < count) {
                if (i <= game.activeCount) {
                    value = game.candidateIds[i];
                } else {
                    value = -1;
                }
            } else {
                value = game.candidateIds[scrollBase + i];
            }
            drawItemSlot(x + (i + 1) * slotW - slotW / 2, y + (h - 24 >> 1), value, -1, game.animTimer == i);
        }
        // Arrows appear only when the row scrolls: the left one once scrollBase is past 0, the
        // right one while entries remain at or beyond scrollBase + count.
        if (game.activeCount >= count) {
            int mid = x + slotW / 2;
            if (scrollBase != 0) {
                game.drawImageClipped(104, 19, 9, 8, mid - 14, y + (h - 8 >> 1), game.boxImage);
            }
            if (scrollBase + count <= game.activeCount) {
                game.drawImageClipped(113, 19, 9, 8, mid + count * slotW, y + (h - 8 >> 1), game.boxImage);
            }
        }
    }

    /**
     * Draws a 20-pixel slot for a raw index, which resolveSkillId turns into an id or -1 for
     * empty. A selected slot gets a yellow 24x32 highlight and stores hoverX/hoverY at its right
     * edge (x + 22, y + 28), where drawState later anchors the popup.
     */
    public void drawItemSlot(int x, int y, int skillIndex, int extra, boolean selected) {
        int skillId = game.resolveSkillId(skillIndex);
        if (selected) {
            game.setColor(0xF8FF77);
            game.fillRect(x - 2, y - 2, 24, 32);
            game.hoverX = x - 2 + 24;
            game.hoverY = y - 2 + 30;
        }
        game.drawImage2(game.iconImages[2], x, y, 20);
        if (skillId == -1) {
            if (extra != -1) {
                // Slot 6 reuses placeholder cell 5, so the last two slots share one placeholder
                // picture.
                game.drawTiledImage(x + 2, y + 2, 16, 16, extra == 6 ? 5 : extra, game.unEquipImage);
            }
        } else {
            short icon = game.battleData2.shorts2[skillId];
            game.drawLayer(null, icon, 1, x + 2, y + 2, 0, 0);
            // Pips under the icon, 5 pixels apart at y + 24: first one empty pip per descents
            // entry, then filled pips drawn over the leftmost ones. For example, descents 3 and a
            // mergeTable row of length 3 give 3 pips with the first 2 filled.
            if (game.battleData2.descents[skillId] > 0) {
                byte count = game.battleData2.descents[skillId];
                for (int i = 0; i < count; i++) {
                    game.drawImageClipped(127, 22, 5, 4, x + i * 5, y + 24, game.boxImage);
                }
                int filled = 0;
                // Filled pips are counted only when a mergeTable exists and resolving changed the
                // index, reading the row that strengthenRow picks for the raw index.
                if (game.mergeTable != null && skillId != skillIndex) {
                    int h = game.strengthenRow(skillIndex);
                    filled = game.mergeTable[h].length - 1;
                }
                for (int i = 0; i < filled; i++) {
                    game.drawImageClipped(127, 17, 5, 4, x + i * 5, y + 24, game.boxImage);
                }
            }
        }
    }

    /**
     * Shows two item slots that slide together, a short two-frame animation, then the single
     * result slot, above a description panel.
     */
    public void drawStatusBar() {
        game.drawHeader();
        int x = 100;
        int y = 7;
        int w = 174;
        int h = 68;
        game.drawFramedPanel(x, y, w, h, 0x82623C, 0xC4AC88, 0, true, 4, 4);
        game.setColor(0x82623C);
        game.fillRect(x + 6, y + (h - 10 >> 1), w - 12, 10);
        int centerX = x + (w >> 1);
        if (game.autoBattle) {
            // Each autoBattle frame halves the gap, always by at least 1: 20, 10, 5, 3, 2, 1, 0.
            // The clamp then keeps it from going negative.
            game.fadeAmount -= Math.max(1, game.fadeAmount / 2);
            if (game.fadeAmount <= 0) {
                game.fadeAmount = 0;
            }
        }
        // While the gap is non-zero, slots for actionIds[0] and actionIds[1] sit fadeAmount pixels
        // either side of centre, and the highlight follows cursorIndex.
        if (game.fadeAmount != 0) {
            drawItemSlot(centerX - 10 - game.fadeAmount, y + (h - 24 >> 1), game.actionIds[0], -1, game.cursorIndex == 0);
            drawItemSlot(centerX + game.fadeAmount - 10, y + (h - 24 >> 1), game.actionIds[1], -1, game.cursorIndex == 1);
        } else if (game.autoBattle) {
            // At gap zero in autoBattle, cells of upgradeImage play one per frame. After two
            // frames autoBattle clears, so the next frame falls through to the result slot
            // hoverIndex2.
            game.drawTiledImage(centerX - 10, y + (h - 24 >> 1), 17, 25, game.upgradeFrame, game.upgradeImage);
            game.upgradeFrame++;
            if (game.upgradeFrame >= 2) {
                game.upgradeFrame = 0;
                game.autoBattle = false;
            }
        } else {
            drawItemSlot(centerX - 10 - game.fadeAmount, y + (h - 24 >> 1), game.hoverIndex2, -1, false);
        }
        game.drawDescriptionPanel(3, y + h + 10, game.screenWidth - 3, game.screenHeight - 18, true);
        // Confirm is offered only when both input slots hold an item.
        if (game.actionIds[0] != -1 && game.actionIds[1] != -1) {
            game.drawConfirmKey();
        }
        game.drawBackKey();
    }

    /**
     * Lays out three 36-pixel rows in a 108-pixel block centred vertically. The framed highlight
     * sits on row 2 when cursorIndex is 1 and on row cursorIndex otherwise.
     */
    public void drawMenuButtons() {
        game.drawHeader();
        int top = game.screenHeight - 108 >> 1;
        game.drawFramedPanel(game.screenWidth - 100 >> 1, top - 1 + (game.cursorIndex == 1 ? 2 : game.cursorIndex) * 36, 100, 21, 0x997449, 0xC4AC88, 0, false, 2, 1);
        game.drawTiledImage(game.screenWidth - 72 >> 1, top + 0, 72, 19, 2, game.buttonImage);
        // The middle row has two halves. cursor 0 puts the bgImage marker on the left half and
        // uses cells 6 and 9; any other cursor moves the marker right and uses cells 8 and 7.
        if (game.cursor == 0) {
            game.drawImage2(game.bgImage, game.screenWidth / 2 - 20 - 36, top + 36 + 3, 20);
            game.drawTiledImage(game.screenWidth / 2 - 20 - 36, top + 36, 36, 19, 6, game.buttonImage);
            game.drawTiledImage(game.screenWidth / 2 + 20, top + 36, 36, 19, 9, game.buttonImage);
        } else {
            game.drawImage2(game.bgImage, game.screenWidth / 2 + 20, top + 36 + 3, 20);
            game.drawTiledImage(game.screenWidth / 2 - 20 - 36, top + 36, 36, 19, 8, game.buttonImage);
            game.drawTiledImage(game.screenWidth / 2 + 20, top + 36, 36, 19, 7, game.buttonImage);
        }
        game.drawTiledImage(game.screenWidth - 72 >> 1, top + 72, 72, 19, 1, game.buttonImage);
        game.drawConfirmKey();
        game.drawBackKey();
    }

    /**
     * Sizes the box to the text: 3 or more lines take (fontHeight + 1) * (lines + 2), and fewer
     * take a fixed 80. With fontHeight 15 and 4 lines that is 96. The margin is capped at 20.
     */
    public void drawMessageBox(String[] lines) {
        int length = lines.length;
        int boxH = length >= 3 ? (game.fontHeight + 1) * (length + 2) : 80;
        int margin = Math.min(20, game.screenMargin - 4);
        int boxW = game.screenWidth - (margin << 1);
        // The frame is drawn from game's dialog rectangle rather than the local values. Text and
        // the picker are drawn only when openDialog returns true.
        boolean opened = game.openDialog(margin, game.screenHeight - boxH >> 1, boxW, boxH, true);
        game.drawFramedPanel(game.dialogX, game.dialogY, game.dialogW, game.dialogH, 0x82623C, 0xC4AC88, 0, false, 4, 4);
        if (opened) {
            game.setColor(0);
            int lineShift = 0;
            int textY;
            // A single line is centred on its own height; longer text centres the whole block, at
            // fontHeight + 1 pixels per line.
            if (lines.length == 1) {
                textY = game.screenHeight - game.fontHeight >> 1;
            } else {
                textY = game.screenHeight - lines.length * (game.fontHeight + 1) >> 1;
            }
            // textAlign 0, 1 and 2 use anchors 17, 20 and 24: top-centre at screen middle, and
            // top-left or top-right at textX.
            if (game.textAlign == 0) {
                for (int i = 0; i < lines.length; i++) {
                    game.drawString(lines[i], game.screenWidth >> 1, textY + i * (game.fontHeight + 1), 17);
                }
            } else if (game.textAlign == 1) {
                for (int i = 0; i < lines.length; i++) {
                    game.drawString(lines[i], game.textX, textY + i * (game.fontHeight + 1), 20);
                }
            } else if (game.textAlign == 2) {
                for (int i = 0; i < lines.length; i++) {
                    game.drawString(lines[i], game.textX, textY + i * (game.fontHeight + 1), 24);
                }
            }
            // two-digit quantity picker with arrows above and below the active digit
            if (game.dialogType == 1 || game.dialogType == 4 || game.dialogType == 7) {
                // digitX is the right end of a centred reference string, so the digits follow it.
                // Type 4 centres a copy padded with four spaces but adds only the unpadded width,
                // so the digits start where the padding begins.
                int digitX = 0;
                if (game.dialogType == 1) {
                    digitX = (game.screenWidth - game.font.stringWidth(game.hintLines[0]) >> 1) + game.font.stringWidth(game.hintLines[0]);
                } else if (game.dialogType == 4) {
                    digitX = (game.screenWidth - game.font.stringWidth("\u6309\u6b64\u914d\u65b9\u7ee7\u7eed\u70bc\u5236    ")
                            >> 1) + game.font.stringWidth("\u6309\u6b64\u914d\u65b9\u7ee7\u7eed\u70bc\u5236");
                } else if (game.dialogType == 7) {
                    digitX = (game.screenWidth - game.font.stringWidth("\u8d2d\u4e70\u6570\u91cf") >> 1)
                            + game.font.stringWidth("\u8d2d\u4e70\u6570\u91cf");
                }
                int rowOffset = 0;
                game.drawNumber(game.iconImages[11], game.tensDigit, digitX, textY + rowOffset, 9, 13);
                game.drawNumber(game.iconImages[11], game.unitsDigit, digitX + 9, textY + rowOffset, 9, 13);
                int maxTens = game.quantity / 10;
                int maxOnes = game.quantity % 10;
                // quantityMode 0 edits the tens digit: the upper marker shows while tens is above
                // 0, and the lower one while tens is below quantity/10. For example, with quantity
                // 25 and tens 2, only the upper marker shows.
                if (game.quantityMode == 0) {
                    if (game.tensDigit != 0) {
                        game.drawImageClipped(124, 1, 8, 9, digitX + 1, textY - 10 + rowOffset, game.boxImage);
                    }
                    if (game.tensDigit < maxTens) {
                        game.drawImageClipped(116, 1, 8, 9, digitX + 1, textY + 14 + rowOffset, game.boxImage);
                    }
                } else {
                    // In units mode the markers test the full two-digit value: the upper one while
                    // it exceeds 1, and the lower one while it is below quantity.
                    if (game.unitsDigit + game.tensDigit * 10 > 1) {
                        game.drawImageClipped(124, 1, 8, 9, digitX + 10, textY - 10 + rowOffset, game.boxImage);
                    }
                    if (game.unitsDigit + game.tensDigit * 10 < game.quantity) {
                        game.drawImageClipped(116, 1, 8, 9, digitX + 10, textY + 14 + rowOffset, game.boxImage);
                    }
                }
            }
        }
    }

    /**
     * The popup is tipWidth*2 wide with one fontHeight + 2 line per entry 0..subMax. If it would
     * cross the right edge it flips left of the anchor, clamped on screen. For example, x 300,
     * width 60 on a 320 screen gives min(240, 260) = 240.
     */
    public void drawPopup(int x, int y) {
        int tipW = game.tipWidth << 1;
        int tipH = (game.fontHeight + 2) * (game.subMax + 1);
        if (x + 4 + tipW > game.screenWidth) {
            x = Math.min(x - tipW, game.screenWidth - tipW);
        }
        game.drawFramedPanel(x, y, tipW + 8, tipH + 8, 0x453119, 0x82623C, 0, false, 2, 2);
        int lineH = game.fontHeight + 2;
        game.setColor(0xC4AC88);
        // Light band behind entry subIndex marks the current choice.
        game.fillRect(x + 2, y + 4 + game.subIndex * lineH, tipW + 4, lineH);
        game.setColor(0);
        for (int i = 0; i <= game.subMax; i++) {
            int labelIndex = game.subActions[i];
            game.drawString(ArchiveScreen.labelNames[labelIndex], x + 4, y + 4 + i * lineH, 20);
        }
    }

    /**
     * Draws executeIndex + 1 member columns of 44x148, centred. For example, executeIndex 2 gives
     * 132 pixels, starting at (320 - 132) >> 1 = 94.
     */
    public void drawPartyRow() {
        int w = 44;
        int h = 148;
        int startX = game.screenWidth - w * (game.executeIndex + 1) >> 1;
        int startY = game.screenHeight - h >> 1;
        for (int i = 0; i <= game.executeIndex; i++) {
            game.drawFramedPanel(startX + i * w, startY, w, h, 0x453119, 0x82623C, 0, false, 4, 4);
            // With no saved selection every column is lit; otherwise only the saved one is. The
            // colour left set here also fills the stat box drawn below, so unlit columns get a box
            // in their frame colour.
            if (game.savedSelection == -1) {
                game.setColor(0xC4AC88);
                game.fillRect(startX + 4 + i * w, startY + 4, w - 8, h - 8);
                game.setColor(0x82623C);
            } else if (i == game.savedSelection) {
                game.setColor(0xC4AC88);
                game.fillRect(startX + 4 + i * w, startY + 4, w - 8, h - 8);
                game.setColor(0x82623C);
            } else {
                game.setColor(0x453119);
            }
            int noneIndex = -1;
            int learned = game.learnedIds[i];
            short icon = game.skillTable.bigIcons[learned];
            game.drawLayer(null, icon, 1, startX + i * w + 4, startY + 8, 0, 0);
            game.fillRect(startX + i * w + 5, startY + 96, w - 10, 24);
            game.drawStatBar(i, 30, startX + i * w + 6, startY + 102, ArchiveScreen.hpIndex, 0xff0000);
            game.drawStatBar(i, 30, startX + i * w + 6, startY + 110, ArchiveScreen.mpIndex, 0x442EC9);
            game.drawStatusIcons(startX + i * w + 4, startY + h - 25, i);
            if (((int[]) game.battleState.stats[i])[ArchiveScreen.hpIndex] <= 0) {
                String dead = "\u6B7B\u4EA1";
                game.drawOutlinedString(dead, startX + i * w + (w - game.getTextWidth(dead) >> 1), startY + 96 - 20, 0xffffff, 0xff0000);
            }
        }
        // Arrows appear only with several members and a saved selection.
        if (game.executeIndex > 0 && game.savedSelection != -1) {
            game.drawImageClipped(104, 19, 9, 8, startX - 14, startY + (h - 8 >> 1), game.boxImage);
            game.drawImageClipped(113, 19, 9, 8, startX + w * (game.executeIndex + 1) + 5, startY + (h - 8 >> 1), game.boxImage);
        }
    }

    /**
     * x is the card's centre: the frame, level box and arrows are all placed relative to it. State
     * 6 draws the big portrait with a death label; other states use the small icon.
     */
    public void drawMemberCard(int x, int y, int w, int h, int index, boolean selected) {
        game.drawFramedPanel(x - w / 2, y, w, h, 0x82623C, 0xC4AC88, 0, false, 4, 4);
        game.setColor(0x82623C);
        game.fillRect(x - w / 2 + 5, y + h - 30, w - 10, 24);
        drawSmallIcon(x - 15, y + h - 25, index);
        if (game.executeIndex > 0) {
            // The selected card's arrows carry small numbers; the others get plain arrows from
            // boxImage.
            if (selected) {
                drawLeftArrow(x - w / 2 - 14, y + (h - 8 >> 1), 1);
                drawRightArrow(x + w / 2, y + (h - 8 >> 1), 3);
            } else {
                game.drawImageClipped(104, 19, 9, 8, x - w / 2 - 14, y + (h - 8 >> 1), game.boxImage);
                game.drawImageClipped(113, 19, 9, 8, x + w / 2 + 5, y + (h - 8 >> 1), game.boxImage);
            }
        }
        int none = -1;
        int slot = game.battleState.unitIds[index];
        if (game.actionCode == 6) {
            short icon = game.skillTable.bigIcons[slot];
            game.drawLayer(null, icon, 1, x - w / 2 + 2, y + 8, 0, 0);
            if (((int[]) game.battleState.stats[index])[ArchiveScreen.hpIndex] <= 0) {
                String dead = "\u6B7B\u4EA1";
                game.drawOutlinedString(dead, x - (game.getTextWidth(dead) >> 1), y + 96 - 20, 0xffffff, 0xff0000);
            }
        } else {
            short icon = game.skillTable.icons[slot];
            game.drawLayer(null, icon, 1, x - w / 2 + 2, y + 8, 0, 0);
        }
    }

    /**
     * Draws a "current separator max" pair, using the width returned by drawNumber to place
     * separator cell 10 and the second number. For the experience index it shows the stored
     * maximum against expForLevel of the current level instead.
     */
    public void drawStatPair(int x, int y, int slot, int index) {
        int zero = 0;
        if (slot == ArchiveScreen.expIndex) {
            int w1 = game.drawNumber(game.iconImages[1], ((int[]) game.battleState.maxStats[index])[slot], x, y, 5, 7);
            game.drawTiledImage(x + w1, y, 5, 7, 10, game.iconImages[1]);
            game.drawNumber(game.iconImages[1], game.battleState.expForLevel(game.battleState.stats[index][ArchiveScreen.levelIndex]), x + w1 + 5, y, 5, 7);
        } else {
            int w1 = game.drawNumber(game.iconImages[1], ((int[]) game.battleState.stats[index])[slot], x, y, 5, 7);
            game.drawTiledImage(x + w1, y, 5, 7, 10, game.iconImages[1]);
            game.drawNumber(game.iconImages[1], ((int[]) game.battleState.maxStats[index])[slot], x + w1 + 5, y, 5, 7);
        }
    }

    /**
     * Four rows 30 pixels apart, each with two labels from attImage cells 2i and 2i + 1 and their
     * values. Row 3 takes cells 8 and 9 on its right and shifts that number 30 pixels right.
     */
    public void drawStatGrid(int x, int y, int w, int h, int index) {
        game.drawFramedPanel(x, y, w, h, 0x82623C, 0xC4AC88, 0, true, 4, 4);
        for (int i = 0; i < 4; i++) {
            game.setColor(0x82623C);
            game.fillRect(x + 7, y + 16 + i * 30, w - 14, 18);
            game.drawTiledImage(x + 7 + 5, y + 16 + i * 30, 31, 17, i << 1, game.attImage);
            if (i == 3) {
                game.drawTiledImage(x + (w >> 1), y + 16 + i * 30, 31, 17, (i << 1) + 2, game.attImage);
                game.drawTiledImage(x + (w >> 1) + 31, y + 16 + i * 30, 31, 17, (i << 1) + 3, game.attImage);
            } else {
                game.drawTiledImage(x + (w >> 1), y + 16 + i * 30, 31, 17, (i << 1) + 1, game.attImage);
            }
            // While noticeShown is set, values come from statValues, and a marker follows each
            // number: source x 24 when the preview is higher, 37 when it is lower, none when
            // equal.
            if (i == 0) {
                int w1 = game.drawNumber(game.iconImages[11], !game.noticeShown ? ((int[]) game.battleState.stats[index])[ArchiveScreen.physAttackIndex] : game.statValues[ArchiveScreen.physAttackIndex], x + 7 + 5 + 41, y + 18 + i * 30, 9, 13);
                int w2 = game.drawNumber(game.iconImages[11], !game.noticeShown ? ((int[]) game.battleState.stats[index])[ArchiveScreen.physDefenseIndex] : game.statValues[ArchiveScreen.physDefenseIndex], x + (w >> 1) + 41, y + 18 + i * 30, 9, 13);
                if (game.noticeShown) {
                    if (game.statValues[ArchiveScreen.physAttackIndex] > ((int[]) game.battleState.stats[index])[ArchiveScreen.physAttackIndex]) {
                        game.drawImageClipped(24, 14, 13, 15, x + 7 + 5 + 41 + w1 + 5, y + 18 + i * 30, game.boxImage);
                    } else if (game.statValues[ArchiveScreen.physAttackIndex] < ((int[]) game.battleState.stats[index])[ArchiveScreen.physAttackIndex]) {
                        game.drawImageClipped(37, 14, 13, 15, x + 7 + 5 + 41 + w1 + 5, y + 18 + i * 30, game.boxImage);
                    }
                    if (game.statValues[ArchiveScreen.physDefenseIndex] > ((int[]) game.battleState.stats[index])[ArchiveScreen.physDefenseIndex]) {
                        game.drawImageClipped(24, 14, 13, 15, x + (w >> 1) + 41 + w2 + 5, y + 18 + i * 30, game.boxImage);
                    } else if (game.statValues[ArchiveScreen.physDefenseIndex] < ((int[]) game.battleState.stats[index])[ArchiveScreen.physDefenseIndex]) {
                        game.drawImageClipped(37, 14, 13, 15, x + (w >> 1) + 41 + w2 + 5, y + 18 + i * 30, game.boxImage);
                    }
                }
            } else if (i == 1) {
                int w1 = game.drawNumber(game.iconImages[11], !game.noticeShown ? ((int[]) game.battleState.stats[index])[ArchiveScreen.magicAttackIndex] : game.statValues[ArchiveScreen.magicAttackIndex], x + 7 + 5 + 41, y + 18 + i * 30, 9, 13);
                int w2 = game.drawNumber(game.iconImages[11], !game.noticeShown ? ((int[]) game.battleState.stats[index])[ArchiveScreen.magicDefenseIndex] : game.statValues[ArchiveScreen.magicDefenseIndex], x + (w >> 1) + 41, y + 18 + i * 30, 9, 13);
                if (game.noticeShown) {
                    if (game.statValues[ArchiveScreen.magicAttackIndex] > ((int[]) game.battleState.stats[index])[ArchiveScreen.magicAttackIndex]) {
                        game.drawImageClipped(24, 14, 13, 15, x + 7 + 5 + 41 + w1 + 5, y + 18 + i * 30, game.boxImage);
                    } else if (game.statValues[ArchiveScreen.magicAttackIndex] < ((int[]) game.battleState.stats[index])[ArchiveScreen.magicAttackIndex]) {
                        game.drawImageClipped(37, 14, 13, 15, x + 7 + 5 + 41 + w1 + 5, y + 18 + i * 30, game.boxImage);
                    }
                    if (game.statValues[ArchiveScreen.magicDefenseIndex] > ((int[]) game.battleState.stats[index])[ArchiveScreen.magicDefenseIndex]) {
                        game.drawImageClipped(24, 14, 13, 15, x + (w >> 1) + 41 + w2 + 5, y + 18 + i * 30, game.boxImage);
                    } else if (game.statValues[ArchiveScreen.magicDefenseIndex] < ((int[]) game.battleState.stats[index])[ArchiveScreen.magicDefenseIndex]) {
                        game.drawImageClipped(37, 14, 13, 15, x + (w >> 1) + 41 + w2 + 5, y + 18 + i * 30, game.boxImage);
                    }
                }
            } else if (i == 2) {
                // Crit and dodge print value/10 followed by cell 9 of iconImages[11]; 155 prints
                // 15. The markers compare the undivided values, so 151 against 155 still shows a
                // marker.
                int w1 = game.drawNumber(game.iconImages[11], !game.noticeShown ? ((int[]) game.battleState.stats[index])[ArchiveScreen.critIndex] / 10 : game.statValues[ArchiveScreen.critIndex] / 10, x + 7 + 5 + 41, y + 18 + i * 30, 9, 13);
                game.drawTiledImage(x + 7 + 5 + 41 + w1, y + 18 + i * 30, 10, 13, 9, game.iconImages[11]);
                w1 += 10;
                int w2 = game.drawNumber(game.iconImages[11], !game.noticeShown ? ((int[]) game.battleState.stats[index])[ArchiveScreen.dodgeIndex] / 10 : game.statValues[ArchiveScreen.dodgeIndex] / 10, x + (w >> 1) + 41, y + 18 + i * 30, 9, 13);
                game.drawTiledImage(x + (w >> 1) + 41 + w2, y + 18 + i * 30, 10, 13, 9, game.iconImages[11]);
                w2 += 10;
                if (game.noticeShown) {
                    if (game.statValues[ArchiveScreen.critIndex] > ((int[]) game.battleState.stats[index])[ArchiveScreen.critIndex]) {
                        game.drawImageClipped(24, 14, 13, 15, x + 7 + 5 + 41 + w1 + 5, y + 18 + i * 30, game.boxImage);
                    } else if (game.statValues[ArchiveScreen.critIndex] < ((int[]) game.battleState.stats[index])[ArchiveScreen.critIndex]) {
                        game.drawImageClipped(37, 14, 13, 15, x + 7 + 5 + 41 + w1 + 5, y + 18 + i * 30, game.boxImage);
                    }
                    if (game.statValues[ArchiveScreen.dodgeIndex] > ((int[]) game.battleState.stats[index])[ArchiveScreen.dodgeIndex]) {
                        game.drawImageClipped(24, 14, 13, 15, x + (w >> 1) + 41 + w2 + 5, y + 18 + i * 30, game.boxImage);
                    } else if (game.statValues[ArchiveScreen.dodgeIndex] < ((int[]) game.battleState.stats[index])[ArchiveScreen.dodgeIndex]) {
                        game.drawImageClipped(37, 14, 13, 15, x + (w >> 1) + 41 + w2 + 5, y + 18 + i * 30, game.boxImage);
                    }
                }
            } else if (i == 3) {
                // Grade is divided by 10 like row 2, but the action count beside it prints as-is,
                // with no symbol.
                int w1 = game.drawNumber(game.iconImages[11], !game.noticeShown ? ((int[]) game.battleState.stats[index])[ArchiveScreen.gradeIndex] / 10 : game.statValues[ArchiveScreen.gradeIndex] / 10, x + 7 + 5 + 41, y + 18 + i * 30, 9, 13);
                game.drawTiledImage(x + 7 + 5 + 41 + w1, y + 18 + i * 30, 10, 13, 9, game.iconImages[11]);
                w1 += 10;
                int w2 = game.drawNumber(game.iconImages[11], !game.noticeShown ? ((int[]) game.battleState.stats[index])[ArchiveScreen.actionCountIndex] : game.statValues[ArchiveScreen.actionCountIndex], x + (w >> 1) + 41 + 30, y + 18 + i * 30, 9, 13);
                if (game.noticeShown) {
                    if (game.statValues[ArchiveScreen.gradeIndex] > ((int[]) game.battleState.stats[index])[ArchiveScreen.gradeIndex]) {
                        game.drawImageClipped(24, 14, 13, 15, x + 7 + 5 + 41 + w1 + 5, y + 18 + i * 30, game.boxImage);
                    } else if (game.statValues[ArchiveScreen.gradeIndex] < ((int[]) game.battleState.stats[index])[ArchiveScreen.gradeIndex]) {
                        game.drawImageClipped(37, 14, 13, 15, x + 7 + 5 + 41 + w1 + 5, y + 18 + i * 30, game.boxImage);
                    }
                    if (game.statValues[ArchiveScreen.actionCountIndex] > ((int[]) game.battleState.stats[index])[ArchiveScreen.actionCountIndex]) {
                        game.drawImageClipped(24, 14, 13, 15, x + (w >> 1) + 41 + 30 + w2 + 5, y + 18 + i * 30, game.boxImage);
                    } else if (game.statValues[ArchiveScreen.actionCountIndex] < ((int[]) game.battleState.stats[index])[ArchiveScreen.actionCountIndex]) {
                        game.drawImageClipped(37, 14, 13, 15, x + (w >> 1) + 41 + 30 + w2 + 5, y + 18 + i * 30, game.boxImage);
                    }
                }
            }
        }
    }

    /**
     * Covers the whole screen in black whenever the second entry of actors.rowsA is 0 or more.
     */
    public void drawDimOverlay() {
        ActorTable actorTable = game.actors;
        int rows[] = game.actors.rowsA;
        if (rows[1] >= 0) {
            game.setColor(0);
            game.fillRect(0, 0, game.screenWidth, game.screenHeight);
        }
    }
}
