import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the map either into a ring-buffer image of bufferWidth x bufferHeight, patching only tile
 * strips as the camera scrolls, or, for platform values 13, 9 and 6, straight onto the screen each
 * frame. All state lives on game.
 */
public final class MapRenderer {
    ArchiveScreen game = null;

    public MapRenderer(ArchiveScreen game) {
        this.game = game;
    }

    /**
     * Creates the buffer on first use, clears it to black, then redraws it fully from the camera.
     */
    public void prepareBuffer() {
        if (this.game.platform != 13 && this.game.platform != 9 && this.game.platform != 6) {
            if (this.game.buffer == null) {
                // Collecting first leaves the most free heap for the full-size image.
                System.gc();
                this.game.buffer = Image.createImage(this.game.bufferWidth, this.game.bufferHeight);
            }

            Graphics g = this.game.buffer.getGraphics();
            g.setColor(0);
            g.setClip(0, 0, this.game.bufferWidth, this.game.bufferHeight);
            g.fillRect(0, 0, this.game.bufferWidth, this.game.bufferHeight);
        }

        this.alignView();
    }

    /**
     * Snaps the tracked origin to tile multiples and redraws the whole buffer. With tileWidth 16,
     * cameraX 37 records 32.
     */
    public void alignView() {
        int tileX = this.game.cameraX / this.game.tileWidth * this.game.tileWidth;
        int tileY = this.game.cameraY2 / this.game.tileHeight * this.game.tileHeight;
        this.game.lastCameraTileX = tileX;
        this.game.lastCameraTileY = tileY;
        this.drawRegion(this.game.cameraX, this.game.cameraY2, this.game.bufferWidth, this.game.bufferHeight);
    }

    // Maps a coordinate into [0, max) so the buffer can be used as a ring
    public final int wrapIndex(int value, int max) {
        int abs = Math.abs(value);
        int result = abs % max;
        if (value < 0) {
            result = (max - abs) % max;
        }

        return result;
    }

    /**
     * Fills the region black, then draws the size-0 entries whose anchor lies inside it. sx and sy
     * are snapped down to tile multiples first.
     */
    public final void drawRegion(int sx, int sy, int width, int height) {
        sx = sx / this.game.tileWidth * this.game.tileWidth;
        sy = sy / this.game.tileHeight * this.game.tileHeight;
        if (this.game.platform != 13 && this.game.platform != 9 && this.game.platform != 6) {
            int bx = this.wrapIndex(sx, this.game.bufferWidth);
            int by = this.wrapIndex(sy, this.game.bufferHeight);
            Graphics g = this.game.buffer.getGraphics();
            int count = 16;
            int dx0 = Math.min(width, this.game.bufferWidth - bx);
            int dy0 = Math.min(height, this.game.bufferHeight - by);
            // Up to four rectangles: the region split where it wraps around the buffer edges
            int[] dst = new int[count];
            // Slots for pieces that do not wrap stay at zero size, so the fill loop draws nothing
            // for them.
            this.fillInts(dst, 0);
            dst[0] = bx;
            dst[1] = by;
            dst[2] = dx0;
            dst[3] = dy0;
            if (bx + width > this.game.bufferWidth) {
                dst[4] = 0;
                dst[5] = by;
                // This is the width of the part that wraps to the buffer's left edge. With
                // bufferWidth 256, bx 240 and width 32, dx0 is 16 and this strip is 16 wide at x
                // 0.
                dst[6] = (bx + width) % this.game.bufferWidth;
                dst[7] = dy0;
            }

            if (by + height > this.game.bufferHeight) {
                dst[8] = bx;
                dst[9] = 0;
                dst[10] = dx0;
                dst[11] = (by + height) % this.game.bufferHeight;
            }

            if (bx + width > this.game.bufferWidth && by + height > this.game.bufferHeight) {
                dst[12] = 0;
                dst[13] = 0;
                dst[14] = dst[6];
                dst[15] = dst[11];
            }

            g.setColor(0);
            g.setClip(0, 0, this.game.bufferWidth, this.game.bufferHeight);

            for (int i = 0; i < count; i += 4) {
                g.fillRect(dst[i], dst[i + 1], dst[i + 2], dst[i + 3]);
            }

            short itemCount = this.game.eventStates.defaultLevel;

            for (int i = 0; i < itemCount; ++i) {
                short sprite = this.game.eventStates.ids[i];
                // The scan stops at the first entry with a positive size. Such entries are drawn
                // by drawSprites.
                if (this.game.eventStates.sizes[i] > 0) {
                    return;
                }

                if (this.game.eventStates.ids[i] >= 0 && !this.game.eventStates.alive[i] && this.game.eventStates.types[i] != 3 && this.game.eventStates.atkValues[i] >= sx && this.game.eventStates.atkValues[i] < sx + width && this.game.eventStates.defValues[i] >= sy && this.game.eventStates.defValues[i] < sy + height) {
                    // Moves the world anchor into buffer coordinates: its offset from the region
                    // start, plus the region's buffer origin, wrapped. With bufferWidth 256, bx
                    // 240 and an item 20 px right of sx, x is (20 + 240) % 256 = 4.
                    this.game.drawUnit(g, sprite, (this.game.eventStates.atkValues[i] - sx + bx) % this.game.bufferWidth, (this.game.eventStates.defValues[i] - sy + by) % this.game.bufferHeight, width, height);
                }
            }

            return;
        }

        // Direct mode clears the whole view and positions entries relative to the camera instead
        // of the buffer.
        Graphics g = this.game.graphics;
        g.setColor(0);
        this.game.setClipEnabled(false);
        g.fillRect(0, 0, this.game.viewWidth, this.game.viewHeight);
        short itemCount = this.game.eventStates.defaultLevel;

        for (int i = 0; i < itemCount; ++i) {
            short sprite = this.game.eventStates.ids[i];
            if (this.game.eventStates.sizes[i] > 0) {
                break;
            }

            if (this.game.eventStates.ids[i] >= 0 && !this.game.eventStates.alive[i] && this.game.eventStates.types[i] != 3) {
                if (this.game.eventStates.atkValues[i] >= sx && this.game.eventStates.atkValues[i] < sx + width && this.game.eventStates.defValues[i] >= sy && this.game.eventStates.defValues[i] < sy + height) {
                    this.game.drawUnit(g, sprite, this.game.eventStates.atkValues[i] - this.game.cameraX, this.game.eventStates.defValues[i] - this.game.cameraY2, width, height);
                }

                // The bounds overlay is drawn for every eligible entry, even those outside the
                // region.
                if (this.game.showBounds) {
                    int[] bounds = this.game.eventStates.computeBase(this.game, this.game.npcIdsOrder[i]);
                    if (bounds[5] > 0 && bounds[4] + bounds[5] > 0) {
                        this.game.setClipEnabled(false);
                        this.game.setColor(13056);
                        this.game.fillRect(bounds[0] - this.game.cameraX, bounds[1] - this.game.cameraY2, bounds[2] - bounds[0], bounds[3] - bounds[1]);
                    }
                }
            }
        }
    }

    /**
     * Draws the entries with a nonzero size in npcIdsOrder order, together with their attached
     * animations and effects.
     */
    public final void drawSprites(int sx, int sy, int sw, int sh) {
        if (this.game.npcIdsOrder != null && this.game.eventStates != null) {
            int length = this.game.npcIdsOrder.length;
            this.game.setClipEnabled(false); // the last blit of render() left a clip on one corner of the view

            for (int i = 0; i < length; ++i) {
                short idx = this.game.npcIdsOrder[i];
                if (idx < 0) continue; // the draw order is refilled while a map loads (the paint thread sees -1 entries)
                // Only entries with a non-negative id, not alive, and with a nonzero size are
                // drawn here.
                if (this.game.eventStates.ids[idx] >= 0 && !this.game.eventStates.alive[idx] && this.game.eventStates.sizes[idx] != 0) {
                    short spriteFrame = this.game.eventStates.ids[idx];
                    int boxX = this.game.eventStates.atkValues[idx] - sx;
                    // The box is lifted rangeValues above the anchor.
                    int boxY = this.game.eventStates.defValues[idx] - sy - this.game.eventStates.rangeValues[idx];
                    int boxW = this.game.eventStates.resolveValue(this.game, spriteFrame);
                    int boxH = this.game.eventStates.resolveOther(this.game, spriteFrame);
                    // The box counts as visible if any part of it overlaps the sw x sh view.
                    // Allowing boxX down to -boxW keeps units that are partly off-screen.
                    if (this.game.eventStates.sizes[idx] != 0 && boxX >= -boxW && boxX < sw && boxY >= -boxH && boxY < sh) {
                        if (this.game.eventActive) {
                            for (int starIdx = 0; starIdx < this.game.npcIds.length; ++starIdx) {
                                if (idx == this.game.npcIds[starIdx]) {
                                    // The frame index runs from 1 to frameCounts. The animation is
                                    // centred horizontally on the unit and placed its own height
                                    // above the anchor.
                                    this.game.drawLayer((Graphics) null, this.game.npcSlots[starIdx], this.game.frameTick % this.game.battleData.frameCounts[this.game.npcSlots[starIdx]] + 1, this.game.eventStates.atkValues[idx] - this.game.cameraX + (this.game.eventStates.resolveValue(this.game, idx) >> 1) - (this.game.battleData.animWidths[this.game.npcSlots[starIdx]] >> 1), this.game.eventStates.defValues[idx] - this.game.cameraY2 - this.game.battleData.animHeights[this.game.npcSlots[starIdx]], 0, 0);
                                    // rawBytes counts frames drawn for this slot. Once it reaches
                                    // twice the frame count, the slot is freed with -1, so the
                                    // animation plays two cycles; frameCounts 6 ends it after 12
                                    // frames.
                                    this.game.rawBytes[starIdx]++;
                                    if (this.game.rawBytes[starIdx] >= this.game.battleData.frameCounts[this.game.npcSlots[starIdx]] << 1) {
                                        this.game.npcIds[starIdx] = -1;
                                    }
                                    break;
                                }
                            }
                        }

                        if (this.game.eventStates.maxValues[idx] > 0) {
                            if (this.game.newlineCodeB != 403) {
                                short effectId = this.game.eventStates.maxValues[idx];
                                this.game.drawLayer((Graphics) null, effectId, this.game.frameTick % this.game.battleData.frameCounts[effectId] + 1, this.game.eventStates.atkValues[idx] - this.game.cameraX + (this.game.eventStates.resolveValue(this.game, idx) >> 1) - (this.game.battleData.animWidths[effectId] >> 1), this.game.eventStates.defValues[idx] - this.game.cameraY2 - this.game.battleData.animHeights[effectId], 0, 0);
                            }
                        }

                        // Type 1 with refIds 296 is drawn as a filled box instead of a sprite.
                        if (this.game.eventStates.types[idx] == 1 && this.game.eventStates.refIds[idx] == 296) {
                            this.game.setClip(boxX, boxY, boxW, boxH);
                            this.game.setColor(3616682);
                            this.game.fillRect(boxX, boxY, boxW, boxH);
                        } else {
                            this.game.drawUnit((Graphics) null, (int) this.game.eventStates.ids[idx], boxX, boxY, boxW, boxH);
                        }
                    }

                    if (this.game.showBounds) {
                        int[] bounds = this.game.eventStates.computeBase(this.game, this.game.eventStates.ids[idx]);
                        // A null result from computeBase skips the overlay.
                        if (bounds != null && bounds[5] > 0 && bounds[4] + bounds[5] > 0) {
                            this.game.setClipEnabled(false);
                            this.game.graphics.setColor(13056);
                            this.game.graphics.fillRect(bounds[0] - this.game.cameraX, bounds[1] - this.game.cameraY2, bounds[2] - bounds[0], bounds[3] - bounds[1]);
                        }
                    }
                }
            }
        }

    }

    public final void render() {
        if (this.game != null && this.game.eventStates != null) {
            this.game.npcIdsOrder = this.game.orderIds; // this frame's draw order (SceneTicker sorts orderIds)
            if (this.game.platform != 13 && this.game.platform != 9 && this.game.platform != 6) {
                if (this.game.buffer == null) {
                    // With no buffer yet, the origin is set to the current camera, so the movement
                    // tests below see no scroll.
                    this.game.lastCameraTileX = this.game.cameraX / this.game.tileWidth * this.game.tileWidth;
                    this.game.lastCameraTileY = this.game.cameraY2 / this.game.tileHeight * this.game.tileHeight;
                }

                int tileCameraX = this.game.cameraX / this.game.tileWidth * this.game.tileWidth;
                int tileCameraY = this.game.cameraY2 / this.game.tileHeight * this.game.tileHeight;
                int forceRedrawX = 0;
                int forceRedrawY = 0;
                // When the camera is left of the buffered tile origin, one tile column is redrawn
                // at the new left edge.
                if (this.game.cameraX < this.game.lastCameraTileX) {
                    forceRedrawX = 1;
                } else if (this.game.cameraX - this.game.lastCameraTileX > this.game.tileWidth) {
                    forceRedrawX = 2;
                }

                if (this.game.cameraY2 < this.game.lastCameraTileY) {
                    forceRedrawY = 1;
                } else if (this.game.cameraY2 + this.game.viewHeight > this.game.lastCameraTileY + this.game.bufferHeight) {
                    forceRedrawY = 2;
                }

                boolean needsRedraw = forceRedrawX > 0 || forceRedrawY > 0;
                if (needsRedraw) {
                    // Patching covers at most one tile column and one tile row. A jump of more
                    // than one tile on either axis redraws the whole buffer instead.
                    if (Math.abs(tileCameraX - this.game.lastCameraTileX) > this.game.tileWidth || Math.abs(tileCameraY - this.game.lastCameraTileY) > this.game.tileHeight) {
                        this.alignView();
                    } else {
                        if (forceRedrawX == 1) {
                            this.drawRegion(this.game.cameraX, this.game.lastCameraTileY, this.game.tileWidth, this.game.bufferHeight);
                            this.game.lastCameraTileX = tileCameraX;
                        } else if (forceRedrawX == 2) {
                            this.drawRegion(this.game.cameraX + this.game.scrollStepX, this.game.lastCameraTileY, this.game.tileWidth, this.game.bufferHeight);
                            this.game.lastCameraTileX = tileCameraX;
                        }

                        // This runs after the column update, so the row strip starts at the new
                        // lastCameraTileX.
                        if (forceRedrawY == 1) {
                            this.drawRegion(this.game.lastCameraTileX, this.game.cameraY2, this.game.bufferWidth, this.game.tileHeight);
                            this.game.lastCameraTileY = tileCameraY;
                        } else if (forceRedrawY == 2) {
                            this.drawRegion(this.game.lastCameraTileX, this.game.cameraY2 + this.game.scrollStepY, this.game.bufferWidth, this.game.tileHeight);
                            this.game.lastCameraTileY = tileCameraY;
                        }
                    }
                }

                // Blit the wrapped buffer to the screen in up to four pieces
                this.game.setClipEnabled(false);
                int srcX = this.wrapIndex(this.game.cameraX, this.game.bufferWidth);
                int srcY = this.wrapIndex(this.game.cameraY2, this.game.bufferHeight);
                // With bufferWidth 256, viewWidth 176 and cameraX 400, srcX is 144, leftW 112 and
                // rightW 64, and the right piece comes from buffer column 0. With cameraX 300,
                // srcX is 44 and the view fits in one blit.
                int leftW = Math.min(this.game.viewWidth, this.game.bufferWidth - srcX);
                int topH = Math.min(this.game.viewHeight, this.game.bufferHeight - srcY);
                this.game.setClip(0, 0, leftW, topH);
                // Anchor 20 is TOP|LEFT. Drawing at -srcX puts buffer column srcX at screen x 0,
                // and the clip keeps only the part up to the buffer's right edge.
                this.game.drawImage2(this.game.buffer, -srcX, -srcY, 20);
                int rightW = this.game.viewWidth - leftW;
                if (rightW != 0 && topH != 0) {
                    this.game.setClip(leftW, 0, rightW, topH);
                    this.game.drawImage2(this.game.buffer, leftW, -srcY, 20);
                }

                int bottomH = this.game.viewHeight - topH;
                if (leftW != 0 && bottomH != 0) {
                    this.game.setClip(0, topH, leftW, bottomH);
                    this.game.drawImage2(this.game.buffer, -srcX, topH, 20);
                }

                if (rightW != 0 && bottomH != 0) {
                    this.game.setClip(leftW, topH, rightW, bottomH);
                    this.game.drawImage2(this.game.buffer, leftW, topH, 20);
                }
            } else {
                // drawRegion snaps sx and sy down by up to a tile less one pixel, so one extra
                // tile each way keeps the view covered.
                this.drawRegion(this.game.cameraX, this.game.cameraY2, this.game.viewWidth + this.game.tileWidth, this.game.viewHeight + this.game.tileHeight);
            }

            this.drawSprites(this.game.cameraX, this.game.cameraY2, this.game.viewWidth, this.game.viewHeight);
            if (this.game.showCursor) {
                this.game.setColor(this.game.cursorColor);
                this.game.fillRect(this.game.cursorX - this.game.cameraX, this.game.cursorY - this.game.cameraY2, this.game.cursorW, this.game.cursorH);
            }

            // Popups advance once per rendered frame.
            this.updatePopups();
            // The status boxes are hidden only when newlineCodeB is 401 and menuState is 1
            // together. Both sit 2 px in from the right, with the number box 2 px left of the text
            // box.
            if (this.game.newlineCodeB != 401 || this.game.menuState != 1) {
                int boxX = this.game.viewWidth - this.game.getTextBoxWidth() - 2;
                int boxY = this.game.viewHeight - 10 - 2;
                this.game.drawTextBox(boxX, boxY, 0);
                boxX -= this.game.getNumberBoxWidth() + 2;
                this.game.drawNumberBox(boxX, boxY, 0);
            }

            // Only the exact text "null" suppresses the name, so playerName itself must not be
            // null.
            if (!this.game.playerName.equals("null")) {
                this.game.drawOutlinedString(this.game.playerName, this.game.viewWidth - this.game.font.stringWidth(this.game.playerName), 0, 0, 16777215);
            }

        }
    }

    public void updatePopups() {
        for (int i = 0; i < this.game.floatTexts.size(); ++i) {
            ArchiveScreen.FloatText popup = (ArchiveScreen.FloatText) this.game.floatTexts.elementAt(i);
            // lineHeight counts down once per frame while the text drifts right one pixel per
            // frame.
            --popup.lineHeight;
            ++popup.posX;
            // Stepping i back makes sure the element shifted into slot i is not skipped.
            if (popup.lineHeight <= -2) {
                this.game.floatTexts.removeElementAt(i);
                --i;
            } else {
                int temp = popup.fontSize >> 2;
                // Text is drawn only once lineHeight falls below fontSize, down to -1. temp is a
                // quarter of fontSize: with fontSize 16, lineHeight values 15, 14 and 13 raise
                // posY by 3, 2 and 1.
                if (popup.lineHeight < popup.fontSize) {
                    if (popup.lineHeight > temp * 3) {
                        popup.posY -= popup.lineHeight - temp * 3;
                    } else if (popup.lineHeight > temp << 1) {
                        popup.posY -= popup.lineHeight - temp * 3;
                    } else if (popup.lineHeight > temp) {
                        // The shift binds looser than the minus, so this is (lineHeight - temp) >>
                        // 1.
                        popup.posY -= popup.lineHeight - temp >> 1;
                    } else if (popup.lineHeight > 0) {
                        popup.posY -= popup.lineHeight - temp >> 1;
                    }

                    int dx = popup.posX - this.game.cameraX;
                    String s = popup.label;
                    if (s.startsWith(this.game.battleData2.prefix)) {
                        // The 11x11 icon is centred on the font height; fontHeight 15 offsets it
                        // by 2. The prefix is then stripped and the text starts 11 px further
                        // right.
                        this.game.drawImageClipped(93, 17, 11, 11, dx, popup.posY - this.game.cameraY2 + 10 + (this.game.fontHeight - 11 >> 1), this.game.boxImage);
                        dx += 11;
                        s = s.substring(this.game.battleData2.prefix.length());
                        this.game.setClipEnabled(false);
                        this.game.drawOutlinedString(s, dx, popup.posY - this.game.cameraY2 + 10, 0xFFFFFF, 0);
                    } else {
                        this.game.setClipEnabled(false);
                        this.game.drawOutlinedString(s, dx, popup.posY - this.game.cameraY2 + 10, 0xFFFFFF, 0xFF0000);
                    }
                }

                this.game.floatTexts.setElementAt(popup, i);
            }
        }

    }

    public void drawLoading() {
        int progress;
        int currentWidth;
        int currentHeight;
        int currentX;
        int currentY;
        int dx;
        // In box mode 1, difficulty is a step counter that each call advances. Progress follows
        // 20, 50, 80, 94, 98, 99 and 100 percent, and stays at 100 from step 7 on.
        if (this.game.boxMode == 1) {
            progress = 100;
            if (this.game.difficulty < 7) {
                if (this.game.difficulty == 0) {
                    progress = 20;
                } else if (this.game.difficulty == 1) {
                    progress = 50;
                } else if (this.game.difficulty == 2) {
                    progress = 80;
                } else if (this.game.difficulty == 3) {
                    progress = 94;
                } else if (this.game.difficulty == 4) {
                    progress = 98;
                } else if (this.game.difficulty == 5) {
                    progress = 99;
                } else if (this.game.difficulty == 6) {
                    progress = 100;
                }

                ++this.game.difficulty;
            }

            // The black fill grows from the box's centre. With boxWidth 200 and progress 50 it is
            // 100 wide, starting at boxX + 50.
            currentWidth = progress * this.game.boxWidth / 100;
            currentHeight = progress * this.game.boxHeight / 100;
            currentX = this.game.boxX + (this.game.boxWidth >> 1) - (currentWidth >> 1);
            currentY = this.game.boxY + (this.game.boxHeight >> 1) - (currentHeight >> 1);
            this.game.setClipEnabled(false);
            this.game.setClip(currentX, currentY, currentWidth, currentHeight);
            this.game.setColor(0);
            this.game.fillRect(currentX, currentY, currentWidth, currentHeight);
            // Text lines appear only after all seven steps.
            if (this.game.difficulty >= 7) {
                this.game.setClipEnabled(false);
                this.game.setColor(this.game.textColor);
                for (int line = 0; line < this.game.lineCount; ++line) {
                    // Minus binds tighter than the shift, so (viewWidth - width) >> 1 centres each
                    // line.
                    dx = this.game.viewWidth - this.game.getTextWidth(this.game.lines[line]) >> 1;
                    this.game.drawString(this.game.lines[line], dx, this.game.textY + line * (this.game.fontHeight + this.game.lineSpacing), 20);
                }
            }
        } else {
            this.game.setColor(this.game.textColor);

            for (int line = 0; line < this.game.lineCount; ++line) {
                dx = this.game.viewWidth - this.game.getTextWidth(this.game.lines[line]) >> 1;
                this.game.drawString(this.game.lines[line], dx, this.game.textY + line * (this.game.fontHeight + this.game.lineSpacing), 20);
            }
        }

        String continueText = "\u7ee7\u7eed";
        this.game.drawOutlinedString(continueText, this.game.viewWidth - this.game.getTextWidth(continueText), this.game.viewHeight - this.game.fontHeight - 2, 0xFFFFFF, 0);
    }

    /**
     * Any exception from parseInt yields -1, so an input of "-1" cannot be told apart from a
     * failure.
     */
    public int parseIntSafe(String text) {
        int result = -1;

        try {
            result = Integer.parseInt(text);
        } catch (Exception e) {
        }

        return result;
    }

    public void fillInts(int[] arr, int value) {
        for (int i = 0; i < arr.length; ++i) {
            arr[i] = value;
        }

    }

    public void fillStrings(String[] arr, String value) {
        for (int i = 0; i < arr.length; ++i) {
            arr[i] = value;
        }

    }

    /**
     * The cast keeps the low 16 bits, so 70000 stores 4464.
     */
    public void fillShorts(short[] arr, int value) {
        for (int i = 0; i < arr.length; ++i) {
            arr[i] = (short) value;
        }

    }

    /**
     * The cast keeps only the low byte, so 300 stores 44.
     */
    public void fillBytes(byte[] arr, int value) {
        for (int i = 0; i < arr.length; ++i) {
            arr[i] = (byte) value;
        }

    }
}
