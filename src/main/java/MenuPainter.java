/**
 * Draws the menu screens each frame through drawing helpers on the shared game object. update
 * first draws an optional centred background animation, then picks a page by pageIndex2: the start
 * panel, tabs, a yes/no bar, a scrolling text box, the quit confirmation or a commend page. Last,
 * it overlays the hint message box when exitFlag is set, so the box covers the page. speedFactor
 * and flipState are read and reset to 0 while the triangles are drawn, so a value of 1 shifts a
 * triangle outward by 2 pixels for a single frame.
 */
public final class MenuPainter {
    ArchiveScreen game = null;

    public MenuPainter(ArchiveScreen g) {
        this.game = g;
    }

    public final void update() {
        // A negative value in letterCounts[1] skips the background; otherwise the value is the
        // layer index into the battleData animation tables.
        int layer = this.game.actors.letterCounts[1];
        if (layer >= 0) {
            // Frames advance once every 4 ticks and wrap, numbered from 1: with 6 frames, tick 25
            // gives 25/4 = 6 and 6 % 6 = 0, so frame 1.
            int frameIdx = ((this.game.frameTick / 4) % this.game.battleData.frameCounts[layer]) + 1;
            // Shifting right by one halves the spare space to centre the layer; a layer wider than
            // the screen gets a negative x.
            int xp = (this.game.screenWidth - this.game.battleData.animWidths[layer]) >> 1;
            int yp = (this.game.screenHeight - this.game.battleData.animHeights[layer]) >> 1;
            this.game.drawLayer(null, layer, frameIdx, xp, yp, 0, 0);
        }
        switch (this.game.pageIndex2) {
            case 0:
                drawStartPanel();
                break;
            case 100:
                this.game.drawTabs();
                break;
            case 200:
                drawYesNoBar();
                break;
            case 300:
            case 400:
            case 500:
            case 600:
            case 610:
            case 620:
            case 630:
            case 700:
                // All text pages share one box, inset 5 pixels at the sides and 35 pixels at the
                // top and bottom.
                drawDialogBox(5, 35, this.game.screenWidth - 10, this.game.screenHeight - 70);
                break;
            case 800:
                this.game.drawHeader();
                int xBegin = 5;
                // yBegin is halved when it is passed on, so the panel of height lineHeight + 20 is
                // centred vertically; with a screen height of 320 and a lineHeight of 16, it
                // starts at 284 >> 1 = 142.
                int yBegin = (this.game.screenHeight - this.game.lineHeight) - 20;
                this.game.drawFramedPanel(xBegin, yBegin >> 1, this.game.screenWidth - 10, this.game.lineHeight + 20, 8544828, 12889224, 2430743, false, 4, 4);
                this.game.setColor(0);
                this.game.drawString("真的要退出游戏吗？", this.game.screenWidth >> 1, (this.game.screenHeight - this.game.lineHeight) >> 1, 17);
                this.game.drawLeftArrow();
                this.game.drawRightArrow();
                break;
            case 900:
                // The image is chosen by selectedSide; the triangles sit 10 pixels left of and 1
                // pixel right of a centred strip 176 pixels wide.
                this.game.drawImage2(this.game.commendImages[this.game.selectedSide], this.game.screenWidth >> 1, 35, 17);
                int xp2 = ((this.game.screenWidth - 176) >> 1) - 10;
                int xOffset = (this.game.speedFactor == 1 ? -2 : 0) + xp2;
                this.game.drawLeftTriangle(xOffset, 51, -1);
                this.game.speedFactor = 0;
                int xp3 = ((this.game.screenWidth + 176) >> 1) + 1;
                int xOffset2 = xp3 + (this.game.flipState == 1 ? 2 : 0);
                this.game.drawRightTriangle(xOffset2, 51, -1);
                this.game.flipState = 0;
                // drawDialogBox adds 50 to y for page 900, so this box starts at 90 and is 120
                // pixels shorter than the screen, below the image.
                drawDialogBox(5, 40, this.game.screenWidth - 10, this.game.screenHeight - 70);
                break;
            default:
                break;
        }
        if (this.game.exitFlag) {
            this.game.screenPainter.drawMessageBox(this.game.hintLines);
        }
    }

    public final void drawStartPanel() {
        int layer = 507;
        // Uses fixed layer 507 with the same 4-tick frame step as update, centred at y 17, with
        // the button row 30 pixels above the bottom.
        int frameIdx = ((this.game.frameTick / 4) % this.game.battleData.frameCounts[layer]) + 1;
        int xp = (this.game.screenWidth - this.game.battleData.animWidths[layer]) >> 1;
        this.game.drawLayer(null, layer, frameIdx, xp, 17, 0, 0);
        int yp = this.game.screenHeight - 30;
        drawButton(yp);
        // The triangles flank a centred strip 88 pixels wide, 5 pixels below the top of the button
        // row.
        int xBegin = ((this.game.screenWidth - 88) >> 1) - 10;
        int yBegin = 5 + yp;
        int xOffset = (this.game.speedFactor == 1 ? -2 : 0) + xBegin;
        this.game.drawLeftTriangle(xOffset, yBegin, -1);
        this.game.speedFactor = 0;
        int xp2 = ((this.game.screenWidth + 88) >> 1) + 1;
        int yp2 = 5 + yp;
        int xOffset2 = xp2 + (this.game.flipState == 1 ? 2 : 0);
        this.game.drawRightTriangle(xOffset2, yp2, -1);
        this.game.flipState = 0;
    }

    public void drawButton(int yPosition) {
        // loadStage picks what fills the 72x19 button. Stages 0, 1, 2, 4, 5 and 7 use tile index 0
        // or 1, then 2, 3, 4, 5 and 6 of menuWordImage; stage 3 uses index 2 of menuWord2Image;
        // stage 6 draws logoImage instead. Any other stage draws nothing.
        switch (this.game.loadStage) {
            case 0:
                int xPosition = (this.game.screenWidth - 72) >> 1;
                // In stage 0, resetRequested picks tile index 1 instead of 0.
                if (this.game.resetRequested) {
                    this.game.drawTiledImage(xPosition, yPosition, 72, 19, 1, this.game.menuWordImage);
                    return;
                } else {
                    this.game.drawTiledImage(xPosition, yPosition, 72, 19, 0, this.game.menuWordImage);
                    return;
                }
            case 1:
                this.game.drawTiledImage((this.game.screenWidth - 72) >> 1, yPosition, 72, 19, 2, this.game.menuWordImage);
                return;
            case 2:
                this.game.drawTiledImage((this.game.screenWidth - 72) >> 1, yPosition, 72, 19, 3, this.game.menuWordImage);
                return;
            case 3:
                this.game.drawTiledImage((this.game.screenWidth - 72) >> 1, yPosition, 72, 19, 2, this.game.menuWord2Image);
                return;
            case 4:
                this.game.drawTiledImage((this.game.screenWidth - 72) >> 1, yPosition, 72, 19, 4, this.game.menuWordImage);
                return;
            case 5:
                this.game.drawTiledImage((this.game.screenWidth - 72) >> 1, yPosition, 72, 19, 5, this.game.menuWordImage);
                return;
            case 6:
                this.game.drawImage2(this.game.logoImage, this.game.screenWidth >> 1, yPosition, 17);
                return;
            case 7:
                this.game.drawTiledImage((this.game.screenWidth - 72) >> 1, yPosition, 72, 19, 6, this.game.menuWordImage);
                return;
            default:
                return;
        }
    }

    public void drawDialogBox(int xBegin, int yBegin, int boxWidth, int boxHeight) {
        this.game.drawHeader();
        // Only page 900 moves the box down by 50 pixels and shortens it by the same amount.
        if (this.game.pageIndex2 == 900) {
            yBegin += 50;
            boxHeight -= 50;
        }
        this.game.drawFramedPanel(xBegin, yBegin, boxWidth, boxHeight, 8544828, 12889224, 2430743, true, 4, 4);
        drawItemList(xBegin + 6, yBegin + 20);
        // The up and down markers appear only when canScrollUp or canScrollDown returns true. Both
        // are 8x9 and sit 20 pixels in from the box's right edge; the down marker's top is 19
        // pixels above the box's bottom.
        if (this.game.canScrollUp()) {
            this.game.drawImageClipped(124, 1, 8, 9, (xBegin + boxWidth) - 20, yBegin + 10, this.game.boxImage);
        }
        if (this.game.canScrollDown()) {
            this.game.drawImageClipped(116, 1, 8, 9, (xBegin + boxWidth) - 20, (yBegin + boxHeight) - 10 - 9, this.game.boxImage);
        }
        if (this.game.pageIndex2 == 800) {
            this.game.drawLeftArrow();
        } else if (this.game.pageIndex2 == 900) {
            this.game.drawOutlinedString("免费下载", 0, this.game.screenHeight - this.game.lineHeight, 0, 16777215);
        }
        this.game.drawRightArrow();
    }

    public final void drawYesNoBar() {
        this.game.drawHeader();
        if (this.game.selectedSide == 0) {
            // The highlight image is placed 4 pixels left of and 3 pixels below the chosen 36x19
            // word; the two words swap tile indices 6/9 for 8/7 as selectedSide changes.
            this.game.drawImage2(this.game.bgImage, ((this.game.screenWidth / 2) - 30) - 36 - 4, ((this.game.screenHeight - 19) >> 1) + 3, 20);
            this.game.drawTiledImage(((this.game.screenWidth / 2) - 30) - 36, (this.game.screenHeight - 19) >> 1, 36, 19, 6, this.game.menuWord2Image);
            this.game.drawTiledImage((this.game.screenWidth / 2) + 30, (this.game.screenHeight - 19) >> 1, 36, 19, 9, this.game.menuWord2Image);
        } else {
            this.game.drawImage2(this.game.bgImage, (this.game.screenWidth / 2) + 30 - 4, ((this.game.screenHeight - 19) >> 1) + 3, 20);
            this.game.drawTiledImage(((this.game.screenWidth / 2) - 30) - 36, (this.game.screenHeight - 19) >> 1, 36, 19, 8, this.game.menuWord2Image);
            this.game.drawTiledImage((this.game.screenWidth / 2) + 30, (this.game.screenHeight - 19) >> 1, 36, 19, 7, this.game.menuWord2Image);
        }
        this.game.drawLeftArrow();
        this.game.drawRightArrow();
    }

    public void drawItemList(int xBegin, int yBegin) {
        int startLine = this.game.scrollLine;
        int endLine = this.game.scrollLine + this.game.scrollStep >= this.game.lineCount ? this.game.lineCount : this.game.scrollLine + this.game.scrollStep;
        this.game.setClipEnabled(false);
        for (int line = startLine; line < endLine; line++) {
            // Each line is passed through game.blankLine, which is left holding the last line
            // drawn; lines are spaced lineHeight + 2 pixels apart.
            this.game.blankLine = this.game.lines[line];
            this.game.drawString(this.game.blankLine, xBegin, yBegin + ((line - startLine) * (this.game.lineHeight + 2)), 20);
        }
    }
}
