/*
 * Draws one frame of the game by reading the shared ArchiveScreen state and handing the work to
 * the painter for the current screenMode. The constructor creates each painter and stores it back
 * into that same state, so painters and renderer all read and write one object. Each paint call
 * sets the font and resets the clip, then draws the mode's content. After that it may draw a pause
 * box and a text list on top, and it advances a frame counter. The clip helpers share the
 * clipEnabled flag, and the fill helpers set every slot of an array to one value.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameRenderer2 {

    /**
     * Used in loading mode only, where the canvas size centres the text.
     */
    GameCanvas display = null;
    ArchiveScreen state = null;
    boolean renderFlag = false;

    /**
     * The state must be non-null here, since each painter is built with it and stored back into it
     * before any paint call.
     */
    public GameRenderer2(GameCanvas display, ArchiveScreen state) {
        this.display = display;
        this.state = state;
        this.state.settingsPainter = new SettingsPainter(this.state);
        this.state.progressPainter = new ProgressPainter(this.state);
        this.state.menuPainter = new MenuPainter(this.state);
        this.state.screenPainter = new ScreenPainter(this.state);
        this.state.mapRenderer = new MapRenderer(this.state);
        this.state.messageBox = new PurchaseScreen(this.state);
    }

    public final void paint(Graphics graphics) {
        this.state.isPainting = true;
        if (this.state == null) {
            return;
        } else {
            this.state.graphics = graphics;
            // Clears any clip rectangle left by setClipRect on an earlier frame, so this frame
            // starts at full screen size.
            this.updateClip(graphics, false);
            graphics.setFont(this.state.font);
            // The offset is 0 on even ticks and -5 on odd ticks, so the image moves up 5 pixels
            // every other frame.
            if (this.state.flags[3]) {
                // shake the screen vertically every other frame
                this.state.graphics.translate(0, this.state.frameTick % 2 * -1 * 5);
            }

            // Each screenMode value picks one painter. A value with no case draws no content, but
            // the overlays below still draw.
            switch (this.state.screenMode) {
                case 0: {
                    graphics.setColor(0);
                    String text = "\u8f7d\u5165\u4e2d";
                    // Subtraction binds before the shift, so x is (width - textWidth) / 2; for a
                    // width of 240 and a text of 60 that gives 90. Anchor 20 is TOP|LEFT.
                    graphics.drawString(text, ((Canvas) this.display).getWidth() - this.state.font.stringWidth(text) >> 1, ((Canvas) this.display).getHeight() - this.state.lineHeight >> 1, 20);
                    break;
                }
                case 100: {
                    this.state.menuPainter.update();
                    break;
                }
                case 200: {
                    this.state.progressPainter.paint();
                    break;
                }
                case 300: {
                    this.state.clampCamera();
                    this.state.mapRenderer.render();
                    this.state.fader.tick();
                    if (this.state.infoVisible) {
                        this.state.gameRenderer.blitBuffer();
                    }

                    // Codes 403 and 411 draw the message box only while the fader is idle, so it
                    // is not painted during a fade. Code 415 draws the loading view on top of the
                    // map.
                    switch (this.state.newlineCodeB) {
                        case 403:
                        case 411: {
                            if (!this.state.fader.busy) {
                                this.state.messageBox.refresh();
                            }
                            break;
                        }
                        case 415: {
                            this.state.mapRenderer.drawLoading();
                            break;
                        }
                    }
                    break;
                }
                case 500: {
                    if (this.state.gameRenderer != null) {
                        this.state.gameRenderer.paint();
                    }
                    break;
                }
                case 600: {
                    if (this.state.screenPainter != null) {
                        this.state.screenPainter.drawState();
                    }
                    break;
                }
                case 700: {
                    this.state.settingsPainter.paint();
                    break;
                }
                case 800: {
                    this.state.drawMenu();
                    break;
                }
                case 900: {
                    // actionType 0 shows a prompt, 1 shows progress and 2 shows the outcome.
                    // Inside type 0, isSeeking has priority, then isBossPending, confirmFlagA,
                    // confirmFlagB and finally the item chosen by actionItem. cameraX2 picks the
                    // question (0) or the result (1).
                    if (this.state.actionType == 0) {
                        int index;
                        String text;
                        String verb;
                        if (this.state.isSeeking) {
                            text = "\u6c57\u8840\u5b9d\u9a6c";
                            verb = "\u8981";
                            if (this.state.cameraX2 == 0) {
                                // The index from findSkillIndex is used directly as an index into
                                // prices.
                                index = this.state.findSkillIndex(text = "\u6c57\u8840\u5b9d\u9a6c");
                                this.state.showPaymentPrompt("\u662f\u5426" + "\u8d2d\u4e70" + text + "\uff1f", this.state.battleData2.prices[index]);
                            } else {
                                this.state.showPurchaseResult(text);
                            }
                        } else if (this.state.isBossPending) {
                            text = "\u795e\u519c\u9504";
                            verb = "\u8981";
                            if (this.state.cameraX2 == 0) {
                                index = this.state.findSkillIndex(text = "\u795e\u519c\u9504");
                                this.state.showPaymentPrompt("\u662f\u5426" + "\u8d2d\u4e70" + text + "\uff1f", this.state.battleData2.prices[index]);
                            } else {
                                this.state.showPurchaseResult(text);
                            }
                        } else {
                            if (this.state.confirmFlagA) {
                                if (this.state.cameraX2 == 0) {
                                    text = "\u662f\u5426\u82b1\u8d39" + this.state.shopPriceDivisor + "\u5143\u5168\u4f53\u590d\u6d3b?";
                                    this.state.showPaymentPrompt(text, this.state.shopPriceDivisor);
                                } else if (this.state.cameraX2 == 1) {
                                    this.state.showDialog("\u662f\u5426\u5168\u4f53\u590d\u6d3b\uff1f\u70b9\u201c\u786e\u5b9a\u201d\u53c2\u4e0e\u661f\u8fb0\u6b22\u4e50\u6311\u6218\u5373\u53ef\u6062\u590d\u5168\u90e8\u751f\u547d\u503c\u548c\u6b66\u6280\u503c\u7ee7\u7eed\u6218\u6597\u3002\u77ed\u4fe1\u8d392\u5143/\u6761\uff0c\u51711\u6761\uff0c\u5408\u8ba12\u5143(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002\u5ba2\u670d010-12345678\u3002");
                                }
                            } else if (this.state.confirmFlagB) {
                                if (this.state.cameraX2 == 0) {
                                    text = "\u662f\u5426\u82b1\u8d39" + this.state.shopPriceDivisor + "\u5143\u4e00\u6b21\u6027\u79d2\u6740\u5168\u90e8\u654c\u4eba?";
                                    this.state.showPaymentPrompt(text, this.state.shopPriceDivisor);
                                } else if (this.state.cameraX2 == 1) {
                                    this.state.showDialog("\u6218\u6597\u4e2d\u4ed8\u8d39\u4f7f\u7528\u201c\u6740\u201d\uff0c\u70b9\u201c\u786e\u5b9a\u201d\u53c2\u4e0e\u661f\u8fb0\u6b22\u4e50\u6311\u6218\u5373\u53ef\u79d2\u6740BOSS\u3002\u77ed\u4fe1\u8d392\u5143/\u6761\uff0c\u51711\u6761\uff0c\u5408\u8ba12\u5143(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002\u5ba2\u670d010-12345678\u3002");
                                }
                            } else if (this.state.cameraX2 == 0) {
                                text = "\u60a8\u662f\u5426\u8981\u8d2d\u4e70:" + this.state.battleData2.itemNames[this.state.actionItem].toString();
                                // Unless specialOfferMode or isRetry is set, cursor 1 and cursor 0
                                // each replace the generic text. Both quote the current multiplier
                                // and that value shifted left by 2, so 2 becomes 8.
                                if (!this.state.specialOfferMode && !this.state.isRetry) {
                                    if (this.state.actionCursor == 1) {
                                        text = "\u60a8\u662f\u5426\u8981\u8d2d\u4e704\u500d\u7ecf\u9a8c?\u5f53\u524d\u7ecf\u9a8c\u500d\u6570\u4e3a" + this.state.expMultiplier + ",\u8d2d\u4e70\u540e\u7ecf\u9a8c\u500d\u6570\u4e3a" + (this.state.expMultiplier << 2) + ".";
                                    } else if (this.state.actionCursor == 0) {
                                        text = "\u60a8\u662f\u5426\u8981\u8d2d\u4e70\u4f5c\u5f0a\u5927\u793c\u5305?\u5f53\u524d\u7ecf\u9a8c\u500d\u6570\u4e3a" + this.state.expMultiplier + ",\u8d2d\u4e70\u540e\u7ecf\u9a8c\u500d\u6570\u4e3a" + (this.state.expMultiplier << 2) + ".";
                                    }
                                }

                                // The price comes from the same actionItem slot as the item name,
                                // so the two arrays must stay aligned.
                                this.state.showPaymentPrompt(text, this.state.battleData2.prices[this.state.actionItem]);
                            } else if (this.state.cameraX2 == 1) {
                                this.state.showPurchaseResult(this.state.battleData2.itemNames[this.state.actionItem].toString());
                            }
                        }
                    } else if (this.state.actionType == 1) {
                        // repeatIndex counts from zero, so one is added to show a count that
                        // starts at 1.
                        this.state.showTextBox("\u8bf7\u7a0d\u5019\uff0c\u6b63\u5728\u53d1\u9001\u7b2c" + (this.state.repeatIndex + 1) + "\u6761\u77ed\u4fe1\uff0c\u5171\u9700\u53d1\u9001" + this.state.repeatCount + "\u6761\u3002", false);
                    } else if (this.state.actionType == 2) {
                        String verb = "\u53d1\u9001";
                        if (this.state.isPaid) {
                            verb = "\u4ed8\u8d39";
                        }

                        // When repeatIndex has reached repeatCount every send is done. The total
                        // shown is repeatCount times shopPriceDivisor, so 3 and 2 give 6.
                        if (this.state.repeatIndex == this.state.repeatCount) {
                            this.state.showTextBox(verb + "\u6210\u529f\uff0c\u5df2" + verb + this.state.repeatCount * this.state.shopPriceDivisor + "\u5143\u3002", false);
                        } else {
                            String hint = "\u8bf7\u6309\u5de6\u8f6f\u952e\u7ee7\u7eed\u3002";
                            // Platform 12 gets a different continue hint from the others.
                            if (this.state.platform == 12) {
                                hint = "\u8bf7\u70b9\u51fb\u201c\u786e\u8ba4\u201d\u7ee7\u7eed\u3002";
                            }

                            // The remaining count is repeatCount - repeatIndex; with 5 and 2 it
                            // shows 3.
                            this.state.showMessage("\u77ed\u4fe1\u53d1\u9001\u6210\u529f" + this.state.repeatIndex + "\u6761\uff0c\u8fd8\u9700\u53d1\u9001" + (this.state.repeatCount - this.state.repeatIndex) + "\u6761\u3002\u8d44\u8d39" + this.state.shopPriceDivisor + "\u5143/\u6761(\u4e0d\u542b\u901a\u8baf\u8d39)\u3002" + hint);
                        }
                    }
                }
            }

            if (this.state.suspended) {
                String title = "\u6682\u505c";
                String hint = "\u8bf7\u6309\u53f3\u8f6f\u952e\u7ee7\u7eed";
                // These three platform values get a different hint string, which also changes the
                // box width below.
                if (this.state.platform == 12 || this.state.platform == 9 || this.state.platform == 4) {
                    hint = "\u70b9\u51fb\u53f3\u4e0b\u89d2\u8fd4\u56de";
                }

                int hintWidth = this.state.font.stringWidth(hint);
                int boxHeight = this.state.lineHeight << 1;
                // The box is as wide as the hint and two lines tall, and it is centred. For a
                // screen 240 wide and a hint 100 wide, boxX is 70 and the panel spans 60 to 180,
                // because of the 10-pixel margin on each side.
                int boxX = this.state.screenWidth - hintWidth >> 1;
                int boxY = this.state.screenHeight - boxHeight >> 1;
                this.state.drawFramedPanel(boxX - 10, boxY - 10, hintWidth + 20, boxHeight + 20, 8544828, 12889224, 2430743, false, 2, 2);
                // The title is centred on its own width on the first line, and the hint starts at
                // boxX on the second line.
                this.state.drawOutlinedString(title, this.state.screenWidth - this.state.font.stringWidth(title) >> 1, boxY, 0, 13421772);
                this.state.drawOutlinedString(hint, boxX, boxY + this.state.lineHeight, 0, 13421772);
            }

            // Each non-null entry is drawn at row * lineHeight on a 65535 background as wide as
            // its text. Null entries leave their row empty, so the rows keep their positions.
            if (this.state.listVisible) {
                this.updateClip(graphics, false);
                int count = this.state.items.length;

                for (int row = 0; row < count; ++row) {
                    if (this.state.items[row] != null) {
                        graphics.setColor(65535);
                        graphics.fillRect(0, row * this.state.lineHeight, this.state.font.stringWidth(this.state.items[row]), this.state.lineHeight);
                        graphics.setColor(0);
                        graphics.drawString(this.state.items[row], 0, row * this.state.lineHeight, 20);
                    }
                }
            }

            // Wrapping to 0 above 999999 keeps the counter in the range 0 to 999999.
            ++this.state.frameCounter;
            if (this.state.frameCounter > 999999) {
                this.state.frameCounter = 0;
            }

            this.state.isPainting = false;
        }
    }

    public void updateClip(Graphics graphics, boolean enabled) {
        // The full-screen clip is applied only when the flag was set, so a clip that is already
        // reset is not set again. The flag always takes the new value.
        if (!enabled && this.state.clipEnabled) {
            graphics.setClip(0, 0, this.state.screenWidth, this.state.screenHeight);
        }

        this.state.clipEnabled = enabled;
    }

    /**
     * Setting the flag makes the next updateClip(graphics, false) restore the full screen.
     */
    public void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        this.state.clipEnabled = true;
        graphics.setClip(x, y, width, height);
    }

    /**
     * Returns -1 for any parse failure, null text included, so a real "-1" cannot be told apart
     * from a failure.
     */
    public int parseIntSafe(String text) {
        int value = -1;

        try {
            value = Integer.parseInt(text);
        } catch (Exception e) {
        }

        return value;
    }

    /**
     * A null array throws on the length read; an empty array is left unchanged.
     */
    public void fillInts(int[] array, int value) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = value;
        }

    }

    public void fillStrings(String[] array, String value) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = value;
        }

    }

    /**
     * The cast keeps the low 16 bits, so 70000 is stored as 4464.
     */
    public void fillShorts(short[] array, int value) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = (short) value;
        }

    }

    /**
     * The cast keeps the low 8 bits, so 200 is stored as -56.
     */
    public void fillBytes(byte[] array, int value) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = (byte) value;
        }

    }
}
