/*
 * Draws one frame of a battle screen through the drawing calls and state of the ArchiveScreen it
 * is given, and writes some animation state back to it. paint() is the entry point. It uses
 * game.nextState to choose between the menu view with a fade (states 1 and 14) and the battle
 * scene. The battle scene is built back to front: background animation, optional full-screen tint,
 * the two unit groups, the bottom message bar with its side panel, then an overlay for the current
 * state. Several methods advance animation as they draw: floating labels rise and expire,
 * fadeLevel steps toward fadeMax, and rewardX slides in. Each paint() call is therefore one
 * animation tick.
 */
import javax.microedition.lcdui.Image;

public final class GameRenderer {

    /**
     * Screen whose state and drawing primitives every method here reads or calls; set once by the
     * constructor.
     */
    ArchiveScreen game;

    public GameRenderer(ArchiveScreen game) {
        this.game = game;
    }

    public final void paint() {
        // States 1 and 14 replace the whole battle scene with the menu view, so no units, header
        // or overlay are drawn for them.
        if (game.nextState == 1 || game.nextState == 14) {
            paintMenu();
        } else {
            paintSplash();
            // The tint is filled after the background but before the units and header, so those
            // stay visible above it.
            if (game.battleState.screenEffectOn) {
                game.setColor(game.battleState.screenEffectId);
                game.fillRect(0, 0, game.screenWidth, game.screenHeight);
            }
            // In state 9 only the background, tint and header are drawn.
            if (game.nextState != 9) {
                // Draw order depends on which side the acting unit (baseIndex) is on. With
                // baseIndex below playerSlots, paintUnitLayer (indices from playerSlots up) goes
                // first and paintUnits draws over it. Otherwise the order flips.
                if (game.baseIndex < game.battleState.playerSlots) {
                    paintUnitLayer();
                    paintUnits();
                } else {
                    paintUnits();
                    paintUnitLayer();
                }
            }
            // Drawn after the units so the bottom bar and side panel overlay any sprite that
            // reaches into them.
            paintHeader();
            switch(game.nextState) {
            case 2:
                paintCommandMenu();
                break;

            case 3:
                game.drawItemList();
                break;

            case 4:
                game.drawDetails();
                break;

            case 5:
                // Labels whose offset is 1 are removed before targets are drawn. ki is stepped
                // back after each removal because removeElementAt shifts later labels down by one.
                for (int ki = 0; ki < game.floatTexts2.size(); ki++)
                    if (((Label)game.floatTexts2.elementAt(ki)).offset == 1) {
                        game.floatTexts2.removeElementAt(ki);
                        ki--;
                    }

                paintTargets();
                break;

            case 6:
                paintEffects();
                break;

            case 8:
                paintRewards();
                break;

            // State 7 and any unlisted state draw no overlay.
            case 7:
            default:
                break;
            }
        }
    }

    /**
     * Clears to black, then draws a fade whose mode depends on pendingParam: mode 1 (overlay
     * growing more opaque) below 10, mode 0 (overlay growing transparent) from 10 up. Unit info is
     * drawn last, on top of the fade.
     */
    public void paintMenu() {
        if (game.nextState == 1 || game.nextState == 14) {
            game.setClipEnabled(false);
            game.setColor(0);
            game.fillRect(0, 0, game.screenWidth, game.screenHeight);
            // Passing 0 or 1 directly means paintFade does not consult pendingFade here.
            if (game.pendingParam < 10) {
                paintFade(1);
            } else {
                paintFade(0);
            }
            game.drawUnitInfo();
        }
    }

    public void paintTargets() {
        // When set, units with zero or negative HP still get a cursor. This holds for an item
        // action (type 4) whose item is in category TYPE_5, or a skill action (type 2) whose skill
        // has autoTarget.
        boolean flag = false;
        if (game.battleRound.actionType == 4) {
            int i = game.itemIds2[game.cursor];
            if (game.battleData2.isInCategory(i, game.battleData2.TYPE_5)) {
                flag = true;
            }
        }
        if (game.battleRound.actionType == 2 && game.battleState.currentSkill.autoTarget) {
            flag = true;
        }
        int j = -1;
        // Visits every unit slot, skipping empty ones (negative unit id) and, unless flag is set,
        // units with no HP left.
        for (int k = 0; k < game.battleState.unitIds.length; k++) {
            if (game.battleState.unitIds[k] < 0) {
                continue;
            }
            if (!flag && game.battleState.stats[k][game.hpIndex] <= 0) {
                continue;
            }
            int l = game.battleState.animIds[k];
            // posX is the sprite's horizontal centre and posY its bottom edge, so k1/l1 become the
            // sprite's top-left corner from half the width and the full height.
            int i1 = game.battleData.widths[l] >> 1;
            int j1 = game.battleData.heights[l];
            int k1 = game.battleState.posX[k] - i1;
            int l1 = game.battleState.posY[k] - j1;
            // Whole-side targeting marks every unit on the side that lastValue belongs to. A
            // lastValue below playerSlots means the player side.
            if (game.allAttack) {
                if (game.lastValue < game.battleState.playerSlots) {
                    if (k < game.battleState.playerSlots) {
                        // Anchor 20 is TOP|LEFT. The cursor sits just left of the sprite and
                        // shifts 2 px right on every fifth tick (frameTick % 5 == 3) to bob.
                        game.drawImage2(game.iconImages[0],
                                k1 - game.iconImages[0].getWidth() + (game.frameTick % 5 == 3 ? 2 : 0),
                                l1, 20);
                    }
                } else {
                    if (k >= game.battleState.playerSlots) {
                        // On the enemy side the cursor is mirrored and placed at the sprite's
                        // right edge, k1 + 2*i1. It is vertically centred for a 15 px tall icon:
                        // (j1 - 15) >> 1.
                        game.drawMirrored(game.iconImages[0],
                                k1 + (i1 << 1) + (game.frameTick % 5 == 3 ? 2 : 0), l1 + (j1 - 15 >> 1));
                        game.setColor(0);
                        // Anchor 17 is HCENTER|TOP. The label is centred at x 120 and vertically
                        // centred in the 32 px bar at the bottom: y = screenHeight - 32 + ((32 -
                        // lineHeight) >> 1).
                        game.drawString("全体攻击", 120,
                                game.screenHeight - 32 + (32 - game.lineHeight >> 1), 17);
                        game.drawStatusIcons(k1 + (i1 << 1) + game.iconImages[0].getWidth(), l1 + (j1 - 15 >> 1), k);
                    }
                }
            } else if (game.lastValue == k) {
                if (k < game.battleState.playerSlots) {
                    game.drawImage2(game.iconImages[0],
                            k1 - game.iconImages[0].getWidth() + (game.frameTick % 5 == 3 ? 2 : 0),
                            l1, 20);
                } else {
                    int i2 = game.battleState.unitIds[k];
                    game.setColor(0);
                    // For an enemy target, the bottom bar shows its name followed by its level
                    // stat.
                    game.drawString((new StringBuffer()).append(game.skillTable.names[i2]).append(" ").append(game.battleState.stats[k][game.levelIndex]).append("级").toString(),
                            120, game.screenHeight - 32 + (32 - game.lineHeight >> 1), 17);
                    game.drawMirrored(game.iconImages[0],
                            k1 + (i1 << 1) + (game.frameTick % 5 == 3 ? 2 : 0), l1 + (j1 - 15 >> 1));
                    game.drawStatusIcons(k1 + (i1 << 1) + game.iconImages[0].getWidth(), l1 + (j1 - 15 >> 1),
                            k);
                }
            }
        }
    }

    /**
     * Draws units 0 up to battleRound.turnCount - 1, each at its animation frame. Some sprites are
     * moved next to another unit instead of standing at their own position, and living units
     * without such a move get HP and MP bars.
     */
    public void paintUnits() {
        int i = game.battleRound.turnCount;
        int j = -1;
        int k = -1;
        for (int l = 0; l < i; l++) {
            int i1 = game.battleState.animIds[l];
            int j1 = game.battleState.unitIds[l];
            int k1 = game.battleState.posX[l];
            int l1 = game.battleState.posY[l];
            int i2 = game.battleData.widths[i1] >> 1;
            int j2 = game.battleData.heights[i1];
            int k2 = k1 - i2;
            int l2 = l1 - j2;
            // When the unit shows its iconA animation, the sprite is moved to the unit being acted
            // on. With an enemy target (lastValue >= playerSlots), the sprite's left edge goes 30
            // px inside the target's right edge and its bottom lines up with the target's bottom.
            if (game.battleState.animIds[l] == game.skillTable.iconA[j1]) {
                if (game.lastValue >= game.battleState.playerSlots) {
                    int i3 = game.battleState.animIds[game.lastValue];
                    int k3 = game.battleData.widths[i3] >> 1;
                    k2 = game.battleState.posX[game.lastValue] + k3 - 30;
                    l2 = game.battleState.posY[game.lastValue] - j2;
                } else {
                    // With a target on the player side, the x offset instead uses half the width
                    // of the acting unit's imageB animation, minus this sprite's full width.
                    int l3 = game.battleState.unitIds[game.baseIndex];
                    short word0 = game.skillTable.imageB[l3];
                    int j4 = game.battleData.widths[word0] >> 1;
                    k2 = game.battleState.posX[l] + j4 - (i2 << 1);
                }
            } else if (i1 == game.skillTable.iconB[j1] && game.baseIndex < game.battleState.playerSlots && game.baseIndex != l) {
                int j3 = game.battleState.animIds[game.baseIndex];
                int l4 = game.battleData.widths[j3] >> 1;
                k2 = game.battleState.posX[game.baseIndex] - l4 - 30;
                l2 = game.battleState.posY[game.baseIndex] - j2;
            } else if (game.battleState.stats[l][game.hpIndex] > 0) {
                // The bars are 27 px tall, vertically centred on the sprite, with HP at 23 px and
                // MP at 29 px right of the sprite's centre. They are drawn before the sprite, so
                // the sprite covers any overlap.
                game.drawBar(l, 27, k2 + i2 + 23,
                        l2 + (j2 - 27 >> 1), game.hpIndex, 0xc71e1e);
                game.drawBar(l, 27, k2 + i2 + 29,
                        l2 + (j2 - 27 >> 1), game.mpIndex, 0x3c529d);
            }
            int j5 = game.battleState.animFrames[l];
            // Frames are 1-based and wrapped into 1..frameCount. For example, frame 6 of a 4-frame
            // animation gives ((6 - 1) % 4) + 1 = 2.
            j5 = ((j5 - 1) % game.battleData.frameCounts[i1]) + 1;
            game.drawLayer(null, i1, j5, k2, l2, 0, 0);
        }
    }

    public void paintCommandMenu() {
        // Places the button cross at x 74, centred for a 114 px block and then raised 50 px. For
        // example, screenHeight 320 gives ((320 - 114) >> 1) - 50 = 53.
        paintCommandButtons(74, (game.screenHeight - 114 >> 1) - 50);
    }

    /**
     * Seven 29x30 tiles from the iconImages[4] sheet are laid out in a cross. Each button owns one
     * actionPhase value. The tile index it uses when that phase is current is exactly 7 below its
     * normal index (for example 12 vs 5), so the sheet holds the highlighted versions at 0-6 and
     * the normal ones at 7-13.
     */
    public void paintCommandButtons(int i, int j) {
        game.setClipEnabled(false);
        game.drawImage2(game.iconImages[10], i + 17, j + 47, 20);
        game.drawTiledImage(i + 32, j + 30, 29, 30, game.actionPhase != 5 ? 12 : 5, game.iconImages[4]);
        game.drawTiledImage(i + 32, j, 29, 30, game.actionPhase != 2 ? 11 : 4, game.iconImages[4]);
        game.drawTiledImage(i, j + 60, 29, 30, game.actionPhase != 7 ? 8 : 1, game.iconImages[4]);
        game.drawTiledImage(i + 64, j + 60, 29, 30, game.actionPhase != 9 ? 9 : 2, game.iconImages[4]);
        game.drawTiledImage(i + 32, j + 60, 29, 30, game.actionPhase != 8 ? 7 : 0, game.iconImages[4]);
        game.drawTiledImage(i + 32, j + 112, 29, 30, game.actionPhase != 11 ? 10 : 3, game.iconImages[4]);
        game.drawTiledImage(i + 32, j + 142, 29, 30, game.actionPhase != 14 ? 13 : 6, game.iconImages[4]);
        // The caption box sits at (i + 27, j + 90), just below the middle row of the cross.
        paintMenuIcon(i + 32 - 5, j + 30 + 60);
    }

    /**
     * Draws the caption background, then a 25x13 caption tile from iconImages[9] for the current
     * phase. Phases outside the seven button phases leave only the background.
     */
    public void paintMenuIcon(int i, int j) {
        game.drawImage2(game.iconImages[8], i, j, 20);
        switch(game.actionPhase) {
        case 2:
            game.drawTiledImage(i + 7, j + 5, 25, 13, 6, game.iconImages[9]);
            break;

        case 5:
            game.drawTiledImage(i + 7, j + 5, 25, 13, 1, game.iconImages[9]);
            break;

        case 7:
            game.drawTiledImage(i + 7, j + 5, 25, 13, 2, game.iconImages[9]);
            break;

        case 8:
            game.drawTiledImage(i + 7, j + 5, 25, 13, 0, game.iconImages[9]);
            break;

        case 9:
            game.drawTiledImage(i + 7, j + 5, 25, 13, 5, game.iconImages[9]);
            break;

        case 11:
            game.drawTiledImage(i + 7, j + 5, 25, 13, 3, game.iconImages[9]);
            break;

        case 14:
            game.drawTiledImage(i + 7, j + 5, 25, 13, 4, game.iconImages[9]);
            break;

        default:
            return;
        }
    }

    /**
     * Clears to light grey, then draws a background animation chosen by fallback: selectedIndex
     * when it is in range, else battleState.bgImages, else a fixed animation id.
     */
    public void paintSplash() {
        game.setClipEnabled(false);
        game.setColor(0xf0f0f0);
        game.fillRect(0, 0, game.screenWidth, game.screenHeight);
        int i = -1;
        int j = -1;
        if (game.selectedIndex >= 0 && game.selectedIndex < game.battleData.animIds.length) {
            i = game.selectedIndex;
        }
        if (i < 0) {
            i = game.battleState.bgImages;
        }
        if (i < 0) {
            i = 532;
        }
        if (i >= 0) {
            byte byte0 = game.battleData.frameCounts[i];
            // pendingParam serves as a running counter: taken modulo the frame count and shifted
            // to the 1-based frame numbering drawLayer uses.
            j = game.pendingParam;
            j %= byte0;
            game.drawLayer(null, i, j + 1, 0, 0, 0, 0);
        }
    }

    /**
     * The bottom bar is 240 px wide and 32 px tall at the foot of the screen. The side panel
     * starts at x 240 and is 80 px wide.
     */
    public void paintHeader() {
        int i = 240;
        int j = 80;
        int k = 0;
        int l = 0;
        l = game.screenHeight - 32;
        game.drawFramedPanel(k, l, i, 32, 0x82623c, 0xc4ac88, 0x251717, false, 0, 4);
        // In state 2, only when no floating labels are pending does the bar show a fixed hint
        // string; labels take priority.
        if (game.nextState == 2 && game.floatTexts2.size() == 0) {
            game.setColor(0);
            game.drawString("\u63097\u5EFA\u91CD\u590D\u4E0A\u4E00\u6B21\u884C\u52A8",
                    game.messageX, l + (32 - game.lineHeight >> 1), 20);
        } else {
            paintFloatingTexts();
        }
        byte byte0 = game.battleRound.turnCount;
        // In state 5 the panel prefers the target (lastValue) when it is below turnCount and falls
        // back to the acting unit. Other states prefer the acting unit and then the target. When
        // neither index is below turnCount, an empty panel with a mirrored image at its
        // bottom-right is drawn.
        if (game.nextState == 5) {
            if (game.lastValue < byte0) {
                paintUnitInfo(i, 0, game.lastValue);
            } else {
                paintUnitInfo(i, 0, game.baseIndex);
            }
        } else if (game.baseIndex < byte0) {
            paintUnitInfo(i, 0, game.baseIndex);
        } else if (game.lastValue < byte0) {
            paintUnitInfo(i, 0, game.lastValue);
        } else {
            game.drawFramedPanel(i, 0, j, game.screenHeight, 0x82623c, 0xa38b64, 0x251717, false,
                    4, 4);
            game.drawMirrored(game.iconImages[3], game.screenWidth - game.iconImages[3].getWidth(),
                    game.screenHeight - j);
        }
    }

    /**
     * Fills the side panel for unit k: large portrait, HP and MP gauges with numbers, and status
     * icons. i/j are the panel's top-left corner.
     */
    public void paintUnitInfo(int i, int j, int k) {
        int l = 80;
        game.drawFramedPanel(i, j, l, game.screenHeight, 0x82623c, 0xa38b64, 0x251717, false, 4, 4);
        int i1 = game.battleState.unitIds[k];
        short word0 = game.skillTable.bigIcons[i1];
        game.drawLayer(null, word0, 1, i + 4, 10, 0, 0);
        int j1 = i + 4;
        int k1 = 124;
        game.drawImageClipped(0, 0, 67, 17, j1, k1, game.iconImages[12]);
        // The gauge is 37 px at full value and is multiplied before dividing to keep precision.
        // For example, 50 HP of 200 gives 37 * 50 / 200 = 9 px.
        int l1 = 37 * game.battleState.stats[k][game.hpIndex];
        l1 /= game.battleState.maxStats[k][game.hpIndex];
        game.drawImageClipped(0, 0, l1, 6, j1 + 28, k1 + 8, game.iconImages[13]);
        game.drawNumber(game.iconImages[1], game.battleState.stats[k][game.hpIndex], j1 + 35,
                k1 - 3, 5, 7);
        k1 += 24;
        // The MP row sits 24 px lower and takes the next strips of the same label and fill images
        // (source y 17 and 6).
        game.drawImageClipped(0, 17, 67, 14, j1, k1, game.iconImages[12]);
        l1 = 37 * game.battleState.stats[k][game.mpIndex];
        l1 /= game.battleState.maxStats[k][game.mpIndex];
        game.drawImageClipped(0, 6, l1, 12, j1 + 28, k1 + 5, game.iconImages[13]);
        game.drawNumber(game.iconImages[1], game.battleState.stats[k][game.mpIndex], j1 + 35,
                k1 - 5, 5, 7);
        game.setColor(0x82623c);
        // The status area is repainted in the panel colour first so icons from the previous frame
        // do not show through.
        game.fillRect(i + 8, j + 174, 63, 58);
        game.drawStatusIcons(i + 8, j + 174, k);
    }

    /**
     * Draws enemy-side units, from playerSlots up to the end of unitIds. It uses the same
     * repositioning rules as paintUnits, mirrored for the other side, and draws only an HP bar.
     */
    public void paintUnitLayer() {
        for (int i = game.battleState.playerSlots; i < game.battleState.unitIds.length; i++) {
            if (game.battleState.unitIds[i] == -1) {
                continue;
            }
            int j = game.battleState.unitIds[i];
            int k = game.battleState.animIds[i];
            int l = -1;
            int i1 = -1;
            int j1 = -1;
            int k1 = game.battleState.posX[i];
            int l1 = game.battleState.posY[i];
            // A negative animation id returns from the whole method, so later enemies are not
            // drawn this frame.
            if (k < 0) {
                return;
            }
            byte byte0 = game.battleData.frameCounts[k];
            int i2 = game.battleData.widths[k] >> 1;
            int j2 = game.battleData.heights[k];
            int k2 = k1 - i2;
            int l2 = l1 - j2;
            boolean flag = false;
            // For iconA with a player-side target, the sprite's right edge overlaps the target's
            // left edge by 30 px: start at the target's left edge, subtract this sprite's width,
            // add 30.
            if (k == game.skillTable.iconA[j]) {
                if (game.lastValue < game.battleState.playerSlots) {
                    int i3 = game.battleState.animIds[game.lastValue];
                    int k3 = game.battleData.widths[i3] >> 1;
                    k2 = game.battleState.posX[game.lastValue] - k3 - (i2 << 1);
                    k2 += 30;
                    l2 = game.battleState.posY[game.lastValue] - j2;
                } else {
                    int l3 = game.battleState.unitIds[game.baseIndex];
                    short word0 = game.skillTable.imageB[l3];
                    int j4 = game.battleData.widths[word0] >> 1;
                    k2 = game.battleState.posX[i] - j4;
                }
            } else if (k == game.skillTable.iconB[j]
                    && game.baseIndex >= game.battleState.playerSlots && game.baseIndex != i) {
                int j3 = game.battleState.animIds[game.baseIndex];
                int l4 = game.battleData.widths[j3] >> 1;
                k2 = game.battleState.posX[game.baseIndex] + l4;
                l2 = game.battleState.posY[game.baseIndex] - j2;
            } else if (game.battleState.stats[i][game.hpIndex] > 0) {
                flag = true;
            }
            int j5 = game.battleState.animFrames[i];
            j5 = ((j5 - 1) % byte0) + 1;
            game.drawLayer(null, k, j5, k2, l2, 0, 0);
            // The bar is drawn after the sprite, 27 px left of the sprite's centre, so it stays on
            // top.
            if (flag) {
                game.drawBar(i, 27, k2 + i2 - 27,
                        l2 + (j2 - 27 >> 1), game.hpIndex, 0xc71e1e);
            }
        }
    }

    /**
     * Draws each effect slot that has an animation (id >= 0) and whose delay has run out.
     * targets[i] is used as x and strengths[i] as y, with the same 1-based frame wrap as the
     * units.
     */
    public void paintEffects() {
        for (int i = 0; i < game.battleState.effectAnimIds.length; i++) {
            int j = game.battleState.effectAnimIds[i];
            if (j >= 0 && game.battleState.effectDelays[i] <= 0) {
                int k = game.battleState.effectFrames[i];
                k = ((k - 1) % game.battleData.frameCounts[j]) + 1;
                game.drawLayer(null, j, k, game.battleState.targets[i], game.battleState.strengths[i], 0, 0);
            }
        }
    }

    /**
     * Copies the full-screen ARGB buffer to the screen with alpha processing on, using screenWidth
     * as the scan length. Nothing is drawn while bufferData is null.
     */
    public void blitBuffer() {
        if (game.bufferData == null) {
            return;
        }
        game.setClipEnabled(false);
        game.graphics.drawRGB(game.bufferData, 0, game.screenWidth, 0, 0, game.screenWidth,
                game.screenHeight, true);
    }

    /**
     * Draws an optional background line pattern, then fade mode i, or pendingFade when i is
     * negative. Modes 0 and 1 step fadeLevel by one per call up to fadeMax. Several other modes
     * only reset pendingFade to -1.
     */
    public void paintFade(int i) {
        if (game.bgPattern == 1) {
            game.setClipEnabled(false);
            int j = 0xffffff;
            int k = -10;
            int l = -10;
            // Pattern 1 splits the screen into cells a quarter of the width by half the height.
            // Each cell gets one short white line jittered randomly inside it, offset by -10,
            // running 1 px right and 4 px down.
            int i1 = game.screenWidth >> 2;
            int j1 = game.screenHeight >> 1;
            int k1 = 1;
            int l1 = 4;
            game.setColor(j);
            // The loops run one cell past each edge so the -10 offset and jitter still reach the
            // right and bottom borders.
            for (int i2 = 0; i2 <= game.screenHeight + j1; i2 += j1) {
                for (int j2 = 0; j2 <= game.screenWidth + i1; j2 += i1) {
                    int k2 = k + game.randomInt(i1) + j2;
                    int l2 = l + game.randomInt(j1) + i2;
                    game.drawLine(k2, l2, k2 + k1, l2 + l1);
                }
            }
        } else if (game.bgPattern == 2) {
            game.setClipEnabled(false);
            int j = 0xffffff;
            int k = -10;
            int i1 = -10;
            int k1 = game.screenWidth >> 3;
            int l1 = game.screenHeight >> 3;
            // Pattern 2 uses cells an eighth of the screen in each direction. Line length scales
            // with the cell but is at least 2 px across and 3 px down.
            int i2 = Math.max(2, k1 >> 3);
            int j2 = Math.max(3, l1 >> 2);
            game.setColor(j);
            for (int k2 = 0; k2 <= game.screenHeight + l1; k2 += l1) {
                for (int l2 = 0; l2 <= game.screenWidth + k1; l2 += k1) {
                    int i3 = k + game.randomInt(k1) + l2;
                    int j3 = i1 + game.randomInt(l1) + k2;
                    game.drawLine(i3, j3, i3 + i2, j3 + j2);
                }
            }
            // When rollChance(1, 100) succeeds, the whole screen is filled with the current
            // colour, which is the white set above.
            if (game.rollChance(1, 100)) {
                game.fillRect(0, 0, game.screenWidth, game.screenHeight);
            }
        }
        if (i < 0) {
            i = game.pendingFade;
        }
        if (i < 0) {
            return;
        }
        switch(i) {
        case 0:
            // Mode 0 overlay alpha is 255 - 32 * fadeLevel, floored at 0, with black RGB. For
            // example, fadeLevel 3 gives alpha 159, and fadeLevel 8 gives -1, which clamps to 0
            // (fully transparent).
            int j1 = game.fadeLevel;
            j1 <<= 5;
            j1 = 255 - j1;
            j1 = Math.max(0, j1) << 24;
            int k3 = 0;
            k3 |= j1;
            game.setClipEnabled(false);
            // A full-screen pixel array is allocated and filled on every call in this mode.
            int ai[] = new int[game.screenWidth * game.screenHeight];
            for (int l3 = 0; l3 < ai.length; l3++) {
                ai[l3] = k3;
            }

            game.graphics.drawRGB(ai, 0, game.screenWidth, 0, 0, game.screenWidth, game.screenHeight,
                    true);
            // pendingFade is cleared only once fadeLevel has reached fadeMax, so the fade keeps
            // running on later calls until then.
            if (game.fadeLevel < game.fadeMax) {
                game.fadeLevel++;
                break;
            } else {
                game.pendingFade = -1;
            }
            break;

        // Mode 5 is an instant white screen: fadeLevel jumps to fadeMax and the pending fade ends.
        case 5:
            game.setClipEnabled(false);
            game.setColor(0xffffff);
            game.fillRect(0, 0, game.screenWidth, game.screenHeight);
            game.fadeLevel = game.fadeMax;
            game.pendingFade = -1;
            break;

        case 1:
            // Mode 1 alpha is 32 * fadeLevel, capped at 255. For example, fadeLevel 3 gives 96,
            // and 8 gives 256, which caps to 255. pendingFade is never cleared here, so the
            // overlay stays at full strength.
            int k1 = game.fadeLevel;
            k1 <<= 5;
            k1 = Math.min(255, k1) << 24;
            int l3 = 0;
            l3 |= k1;
            game.setClipEnabled(false);
            int ai1[] = new int[game.screenWidth * game.screenHeight];
            for (int i4 = 0; i4 < ai1.length; i4++) {
                ai1[i4] = l3;
            }

            game.graphics.drawRGB(ai1, 0, game.screenWidth, 0, 0, game.screenWidth, game.screenHeight,
                    true);
            if (game.fadeLevel < game.fadeMax) {
                game.fadeLevel++;
            }
            break;

        case 7:
            game.pendingFade = -1;
            break;

        case 2:
            game.pendingFade = -1;
            break;

        // Modes 4 and 8 draw nothing and leave pendingFade set.
        case 4:
        case 8:
            break;

        case 3:
            game.pendingFade = -1;
            break;

        case 6:
            // Mode 6 draws a fixed label at the bottom-left, 2 px in from the edges, in white
            // (16777215) with black.
            game.drawOutlinedString("返回", 2, game.screenHeight - game.lineHeight - 2, 16777215, 0);
            break;

        default:
            game.pendingFade = -1;
            break;
        }
    }

    /**
     * Draws and ages every floating label once per call. A label is drawn only while maxSize is
     * below size; maxSize then drops by one each call, and the label is removed when it reaches 0.
     */
    public void paintFloatingTexts() {
        for (int i = 0; i < game.floatTexts2.size(); i++) {
            Label label = (Label) game.floatTexts2.elementAt(i);
            if (label.maxSize < label.size) {
                // Shift binds looser than minus, so this is (size - maxSize) * 4. The value is
                // subtracted from each channel of the label colour and of white, floored at 0. For
                // example, size 20 and maxSize 15 give 20, turning white into 0xebebeb.
                int j = label.size - label.maxSize << 2;
                int k = Math.max((label.color >> 16 & 0xff) - j, 0) << 16
                        | Math.max((label.color >> 8 & 0xff) - j, 0) << 8
                        | Math.max((label.color & 0xff) - j, 0);
                int l = 0xffffff;
                int i1 = Math.max((l >> 16 & 0xff) - j, 0) << 16
                        | Math.max((l >> 8 & 0xff) - j, 0) << 8
                        | Math.max((l & 0xff) - j, 0);
                String s = label.text;
                int j1 = label.x;
                // A text containing "num" has its first three characters dropped and is then drawn
                // with number tiles instead of font digits.
                boolean flag2 = s.indexOf("num") == -1 ? false : true;
                if (flag2) {
                    s = s.substring(3);
                }
                int k1 = s.indexOf(game.numMarker);
                if (k1 >= 0) {
                    int l1 = game.numIcon.getWidth();
                    // The icon replaces the marker text. x moves by half the width difference
                    // between the marker and the icon so the line stays roughly where it was, and
                    // is clamped at 0.
                    j1 += game.font.stringWidth(game.numMarker) - l1 >> 1;
                    j1 = Math.max(0, j1);
                    String s2 = (new StringBuffer()).append(s.substring(0, k1)).append(s.substring(k1 + game.numMarker.length())).toString();
                    int j2 = measureText(s2);
                    // The line is pulled left so icon plus text end at x 240 when it would run
                    // past that edge.
                    if (j1 + l1 + j2 > 240) {
                        j1 = (240 - l1) - j2;
                    }
                    game.drawImage2(game.numIcon, j1, label.y
                            + (game.lineHeight - game.numIcon.getHeight() >> 1), 20);
                    paintTextWithIcon(s2, j1 + l1, label.y, i1, k);
                } else if (s.indexOf(game.itemMarker) >= 0) {
                    k1 = s.indexOf(game.itemMarker);
                    int i2 = game.itemIcon.getWidth();
                    j1 += game.font.stringWidth(game.itemMarker) - i2 >> 1;
                    j1 = Math.max(0, j1);
                    String s3 = (new StringBuffer()).append(s.substring(0, k1)).append(s.substring(k1 + game.itemMarker.length())).toString();
                    int k2 = measureText(s3);
                    if (j1 + i2 + k2 > 240) {
                        j1 = (240 - i2) - k2;
                    }
                    game.drawImage2(game.itemIcon, j1, label.y
                            + (game.lineHeight - game.itemIcon.getHeight() >> 1), 20);
                    paintTextWithIcon(s3, j1 + i2, label.y, i1, k);
                } else if (flag2) {
                    j1 = Math.max(0, j1);
                    int l2 = measureText(s);
                    if (j1 + l2 > 240) {
                        j1 = 240 - l2;
                    }
                    paintTextWithIcon(s, j1, label.y, i1, k);
                } else {
                    game.drawOutlinedString(s, j1, label.y, i1, k);
                }
            }
            // Labels with offset 0 rise 1 px per call; others stay in place.
            if (label.offset == 0) {
                label.y--;
            }
            label.maxSize--;
            if (label.maxSize <= 0) {
                // i is stepped back so the label shifted into this index is not skipped.
                game.floatTexts2.removeElementAt(i);
                i--;
                continue;
            }
            game.floatTexts2.setElementAt(label, i);
        }
    }

    /**
     * Draws text ending in a signed number at (i, j). The text before the sign uses the outlined
     * font with colours k and l, followed by a 13x17 sign tile from tileImage (11 for "-", 10
     * otherwise) and the digits 12 px after the tile.
     */
    public void paintTextWithIcon(String s, int i, int j, int k, int l) {
        // Only the first "-" splits the text. An empty prefix draws nothing and adds no width.
        int i1 = s.indexOf("-");
        if (i1 != -1) {
            int k1 = 0;
            if (i1 != 0) {
                String s1 = s.substring(0, i1);
                game.drawOutlinedString(s1, i, j, k, l);
                k1 = game.font.stringWidth(s1);
            }
            int l1 = game.parseIntOrDefault(s.substring(i1 + 1));
            game.drawTiledImage(i + k1, j, 13, 17, 11, game.tileImage);
            game.drawNumber(game.tileImage, l1, (i + k1 + 12), j, 13, 17);
        } else {
            int j1 = s.indexOf("+");
            int i2 = 0;
            if (j1 != -1) {
                String s2 = s.substring(0, j1);
                game.drawOutlinedString(s2, i, j, k, l);
                i2 = game.font.stringWidth(s2);
                s = s.substring(j1 + 1);
            }
            // Without "+", the whole string is parsed and the plus tile is drawn at i itself.
            int j2 = game.parseIntOrDefault(s);
            game.drawTiledImage(i + i2, j, 13, 17, 10, game.tileImage);
            game.drawNumber(game.tileImage, j2, i + 12 + i2, j, 13, 17);
        }
    }

    /**
     * Returns the width paintTextWithIcon would use: prefix font width, 12 px for the sign tile,
     * and 13 px per digit as counted by countDigits. For example, "-150" gives 0 + 12 + 3 * 13 =
     * 51.
     */
    public int measureText(String s) {
        int i = 0;
        int j = s.indexOf("-");
        if (j != -1) {
            if (j != 0) {
                i += game.font.stringWidth(s.substring(0, j));
            }
            i += 12;
            int k = game.parseIntOrDefault(s.substring(j + 1));
            i += game.countDigits(k) * 13;
        } else {
            int l = s.indexOf("+");
            if (l != -1) {
                i += game.font.stringWidth(s.substring(0, l));
            }
            i += 12;
            // When there is no "+", l is -1, so substring(0) parses the whole string, matching the
            // drawing code.
            int i1 = game.parseIntOrDefault(s.substring(l + 1));
            i += game.countDigits(i1) * 13;
        }
        return i;
    }

    /**
     * Counts occupied player slots (non-negative unit id). The reward panel uses this count to
     * size its height.
     */
    public int countActive() {
        int i = 0;
        for (int j = 0; j < game.battleState.playerSlots; j++) {
            if (game.battleState.unitIds[j] >= 0) {
                i++;
            }
        }

        return i;
    }

    /**
     * Slides the reward panel in horizontally, then draws one stage chosen in priority order:
     * small box only, experience and gold summary (inSwitch), paged item list (scrollActive),
     * level-ups (resultReady), then skill upgrades (scrollPending).
     */
    public void paintRewards() {
        int i = 0;
        int j = 0;
        if (game.useBigBox) {
            i = game.bigBox.getWidth();
            j = game.bigBox.getHeight();
        } else {
            i = game.smallBox.getWidth();
            j = game.smallBox.getHeight();
        }
        int k = game.rewardX;
        // The panel is three quarters of the screen wide. With the big box, its height holds the
        // box, three text lines more than there are active units, and 30 px of spacing.
        int l = (game.screenWidth >> 1) + (game.screenWidth >> 2);
        int i1 = 10;
        int j1 = 0;
        if (game.useBigBox) {
            j1 = j + (game.lineHeight + 2) * (countActive() + 3) + i1 * 3;
        } else {
            j1 = j << 1;
        }
        // Vertical position centres the panel height computed above.
        int k1 = game.screenHeight - j1 >> 1;
        int l1 = game.screenWidth >> 2;
        l1 = Math.max(1, l1);
        int i2 = game.screenWidth - l >> 1;
        // rewardX moves a quarter of the screen width per call toward the centred x and snaps back
        // if it passes it. For example, width 240 gives target 30 and step 60, so 0 goes to 60 and
        // then snaps to 30. k was read before this update, so each frame draws at the previous
        // position.
        if (game.rewardX < i2) {
            game.rewardX += l1;
        } else if (game.rewardX > i2) {
            game.rewardX = i2;
        }
        if (!game.useBigBox) {
            game.setClipEnabled(false);
            game.drawImage2(game.smallBox, k + (l - i >> 1), game.screenHeight - j >> 1, 20);
            return;
        }
        if (game.inSwitch) {
            game.setClipEnabled(false);
            game.drawFramedPanel(k, k1, l, j1, 0x82623c, 0xc4ac88, 0x251717, false, 4, 4);
            int j2 = k1 + (4 + i1);
            game.drawImage2(game.bigBox, k + (l - i >> 1), j2, 20);
            int k2 = k;
            int i3 = j2 + j + 2;
            game.setClipEnabled(false);
            game.setColor(0);
            String s = "获得经验:";
            if (game.expMultiplier > 1) {
                s = (new StringBuffer()).append(s).append("(").append(game.expMultiplier).append("\u500D)").toString();
            }
            game.drawOutlinedString(s, k2 += 8, i3 += 8, 0, 16559881);
            // scrollOffset is added here and subtracted again at the name, so names stay at k + 8
            // while only the numbers move right by scrollOffset.
            k2 += game.scrollOffset;
            for (int k3 = 0; k3 < game.battleState.playerSlots; k3++) {
                int l3 = game.battleState.unitIds[k3];
                if (l3 < 0) {
                    continue;
                }
                i3 += game.lineHeight + 2;
                int j4 = 0;
                // very large values are shifted left to make room for the extra digits
                if (game.battleState.stats[k3][game.expIndex] > 999999) {
                    j4 -= game.lineHeight;
                }
                game.drawOutlinedString(game.skillTable.names[l3], (k2 + j4) - game.scrollOffset,
                        i3, 0, 0xffffff);
                game.drawNumber(game.iconImages[11], game.battleState.stats[k3][game.expIndex], (k2 + j4)
                        + game.getTextWidth(game.skillTable.names[l3]) + 2, i3
                        + (game.lineHeight - 13 >> 1), 9, 13);
            }

            s = "获得金钱:";
            if (game.actionCount > 1) {
                s = (new StringBuffer()).append(s).append("(").append(game.actionCount).append("\u500D)").toString();
            }
            // The gold total goes on a new line, indented by two line heights from the panel text
            // margin.
            k2 = k + 8;
            game.drawOutlinedString(s, k2, i3 += game.lineHeight + 2, game.colorBlack, 16559881);
            k2 += game.lineHeight << 1;
            game.drawNumber(game.iconImages[11], game.rewardGold, k2,
                    i3 += game.lineHeight + 2, 9, 13);
            return;
        }
        if (game.scrollActive) {
            game.setClipEnabled(false);
            int l2 = 0;
            // The first pass measures the page of up to scrollStep messages starting at scrollPos.
            // Width is the widest message plus two line heights; height starts with the title and
            // margins plus one line per message.
            int i3 = game.lineHeight + 8 + 8;
            int l4 = game.scrollPos;
            int i5 = 0;
            for (; i5 < game.scrollStep && l4 < game.messages.size(); l4++) {
                String s2 = (String)game.messages.elementAt(l4);
                int k4 = game.getTextWidth(s2) + (game.lineHeight << 1);
                if (l2 < k4) {
                    l2 = k4;
                }
                i3 += game.lineHeight + 2;
                i5++;
            }

            k = game.screenWidth - l2 >> 1;
            k1 = game.screenHeight - i3 >> 1;
            game.setClipEnabled(false);
            game.drawFramedPanel(k - 4, k1 - 4, l2 + 8 + 8, i3 + 8, 0x82623c, 0xc4ac88, 0x251717, false, 4, 4);
            game.setColor(0);
            String s1 = "获得道具:";
            game.drawOutlinedString(s1, k += 8, k1 += 8, 0, 16559881);
            k += game.lineHeight;
            l4 = game.scrollPos;
            i5 = 0;
            // The second pass draws the same page inside the centred frame, one line below the
            // title each.
            for (; i5 < game.scrollStep && l4 < game.messages.size(); l4++) {
                String s3 = (String)game.messages.elementAt(l4);
                game.drawOutlinedString(s3, k, k1 += game.lineHeight + 2, 0, 0xffffff);
                i5++;
            }

            // When messages remain after this page, a small arrow from boxImage is drawn at the
            // panel's bottom-right, bobbing 1 px with frameTick.
            if (game.scrollPos + game.scrollStep < game.messages.size()) {
                k = game.screenWidth - l2 >> 1;
                k1 = game.screenHeight - i3 >> 1;
                game.drawImageClipped(116, 1, 8, 9, k + l2 - 2, k1 + i3 - 9 - 8
                        + game.frameTick % 2, game.boxImage);
            }
            return;
        }
        if (game.resultReady) {
            paintLevelUp();
            return;
        }
        if (game.scrollPending) {
            paintSkillUp();
        }
    }

    /**
     * Lists every player unit whose level stat differs from its maxStats level entry. Each such
     * unit gets a centred headline, one line per learned skill and a blank line. For example, two
     * units with 1 and 0 learned skills need (1 + 2) + (0 + 2) = 5 lines.
     */
    public void paintLevelUp() {
        int i = (game.screenWidth >> 1) + (game.screenWidth >> 2);
        int j = game.screenWidth - i >> 1;
        int k = 0;
        int l = 0;
        for (int i1 = 0; i1 < game.battleState.playerSlots; i1++) {
            if (game.battleState.unitIds[i1] < 0
                    || game.battleState.stats[i1][game.levelIndex] == game.battleState.maxStats[i1][game.levelIndex]) {
                continue;
            }
            k += (game.battleState.learnedSkills[i1].size() + 2) * (game.lineHeight + 2);
        }

        int j1 = game.screenHeight - k >> 1;
        game.drawFramedPanel(j - 4, j1 - 4, i + 8, k + 8, 0x82623c, 0xc4ac88, 0x251717, false, 4, 4);
        // The starting y is nudged down by half a line so the text sits inside the frame's top
        // margin.
        j1 += game.lineHeight + 2 >> 1;
        for (int k1 = 0; k1 < game.battleState.playerSlots; k1++) {
            int l1 = game.battleState.unitIds[k1];
            if (l1 < 0 || game.battleState.stats[k1][game.levelIndex] == game.battleState.maxStats[k1][game.levelIndex]) {
                continue;
            }

            String s = (new StringBuffer()).append(game.skillTable.names[l1]).append("提升至").toString();
            s = (new StringBuffer()).append(s).append(game.battleState.stats[k1][game.levelIndex]).append("级").toString();
            game.drawOutlinedString(s, game.screenWidth - game.getTextWidth(s) >> 1, j1, 0, 0xffffff);
            j1 += game.lineHeight + 2;
            if (game.battleState.learnedSkills[k1].size() > 0) {
                for (int j2 = 0; j2 < game.battleState.learnedSkills[k1].size(); j2++) {
                    int k2 = ((Integer)game.battleState.learnedSkills[k1].elementAt(j2)).intValue();
                    String s1 = (new StringBuffer()).append("习得技能:").append(game.findEffect(k2).name).toString();
                    game.drawOutlinedString(s1, j + (i - game.getTextWidth(s1) >> 1), j1, 0, 0xffffff);
                    j1 += game.lineHeight + 2;
                }

            }
            j1 += game.lineHeight + 2;
        }

    }

    /**
     * Shows a page of skill-upgrade pairs, at most scrollStep2 pairs starting at pair number
     * scrollPos2. Pairs are numbered across all units in order. Each pair takes three lines, and a
     * unit's headline is shown with its first pair.
     */
    public void paintSkillUp() {
        int i = (game.screenWidth >> 1) + (game.screenWidth >> 2);
        int j = game.screenWidth - i >> 1;
        int k = 0;
        int l = 0;
        int i2 = 0;
        boolean flag = false;
        for (int i1 = 0; i1 < game.battleState.playerSlots; i1++) {
            if (game.battleState.unitIds[i1] < 0 || game.battleState.upgradedSkills[i1] == null
                    || game.battleState.upgradedSkills[i1].length <= 0) {
                continue;
            }
            // The height pass counts a headline for each unit until scrollStep2 pairs have been
            // counted, then three lines per pair, and stops once the budget is used.
            if (i2 < game.scrollStep2) {
                k += game.lineHeight + 2;
            }
            for (int k2 = 0; k2 < game.battleState.upgradedSkills[i1].length; k2 += 2) {
                if (i2 >= game.scrollStep2) {
                    flag = true;
                    break;
                }
                k += (game.lineHeight + 2) * 3;
                i2++;
            }

            if (flag) {
                break;
            }
        }

        // One extra line is added as bottom spacing before the panel is centred.
        k += game.lineHeight + 2;
        int l1 = game.screenHeight - k >> 1;
        game.drawFramedPanel(j - 4, l1 - 4, i + 8, k + 8, 0x82623c, 0xc4ac88, 0x251717, false, 4, 4);
        l1 += game.lineHeight + 2 >> 1;
        i2 = 0;
        for (int j1 = 0; j1 < game.battleState.playerSlots; j1++) {
            int l2 = game.battleState.unitIds[j1];
            if (l2 < 0 || game.battleState.upgradedSkills[j1] == null || game.battleState.upgradedSkills[j1].length <= 0) {
                continue;
            }
            // entries come in pairs: old skill id, new skill id
            for (int i3 = 0; i3 < game.battleState.upgradedSkills[j1].length; i3 += 2) {
                // i2 counts every pair, shown or not, so only pairs inside the window
                // scrollPos2..scrollPos2 + scrollStep2 - 1 are drawn.
                if (i2 >= game.scrollPos2 && i2 < game.scrollPos2 + game.scrollStep2) {
                    int j3 = game.battleState.upgradedSkills[j1][i3];
                    int l3 = game.battleState.upgradedSkills[j1][i3 + 1];
                    // The headline appears only when a unit's first pair falls inside the window.
                    if (i3 == 0) {
                        String s2 = (new StringBuffer()).append(game.skillTable.names[l2]).append("技能升级").toString();
                        game.drawOutlinedString(s2, game.screenWidth - game.getTextWidth(s2) >> 1,
                                l1, 0xff0000, 0xffffff);
                        l1 += game.lineHeight + 2;
                    }
                    String as[] = new String[3];
                    as[0] = game.findEffect(j3).name;
                    as[1] = "升级为";
                    as[2] = game.findEffect(l3).name;
                    for (int i4 = 0; i4 < 3; i4++) {
                        // A line wider than the panel grows the width i, and the frame is drawn
                        // again at the new width. Later lines and the arrow position use the wider
                        // value.
                        if (game.getTextWidth(as[i4]) > i) {
                            i = game.getTextWidth(as[i4]);
                            game.drawFramedPanel(j - 4, (game.screenHeight - k >> 1) - 4, i + 8, k + 8, 0x82623c, 0xc4ac88, 0x251717, false, 4, 4);
                        }
                        game.drawOutlinedString(as[i4], j + (i - game.getTextWidth(as[i4]) >> 1), l1,
                                0, 0xffffff);
                        l1 += game.lineHeight + 2;
                    }
                }
                i2++;
            }

        }

        // The arrow is shown while pairs remain past this page, judged against levelUpCount. Its
        // position is recomputed from the final width i and height k.
        if (game.scrollPos2 + game.scrollStep2 < game.levelUpCount) {
            j = game.screenWidth - i >> 1;
            l1 = game.screenHeight - k >> 1;
            game.drawImageClipped(116, 1, 8, 9, j + i - 10, l1 + k - 9 - 8 + game.frameTick % 2,
                    game.boxImage);
        }
    }

}
