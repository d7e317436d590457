/**
 * Paints the start-up screens chosen by game.fadeStage. Stages 1 and 2 each show a logo image
 * centred on a filled background. Stage 3 shows the sound prompt dialog over black, with a loading
 * message instead while game.loading is set. Any other stage paints nothing.
 */
public final class SettingsPainter {
    ArchiveScreen game = null;

    public SettingsPainter(ArchiveScreen game) {
        this.game = game;
    }

    public final void paint() {
        switch (game.fadeStage) {
            case 1:
                game.setClipEnabled(false);
                // The backdrop is orange only when cameraX2 is 0; otherwise it is white.
                if (game.cameraX2 == 0) {
                    game.setColor(0xff9000);
                } else {
                    game.setColor(0xffffff);
                }
                game.fillRect(0, 0, game.screenWidth, game.screenHeight);
                // x is the screen centre. The subtraction binds before the shift, so y is the top
                // that centres the image vertically.
                game.drawImage2(game.qqLogoImage, game.screenWidth >> 1, game.screenHeight - game.qqLogoImage.getHeight() >> 1, 17);
                break;
            case 2:
                game.setClipEnabled(false);
                game.setColor(0xffffff);
                game.fillRect(0, 0, game.screenWidth, game.screenHeight);
                game.drawImage2(game.simLogoImage, game.screenWidth >> 1, game.screenHeight - game.simLogoImage.getHeight() >> 1, 17);
                break;
            case 3: {
                game.setColor(0);
                game.fillRect(0, 0, game.screenWidth, game.screenHeight);
                game.setClipEnabled(false);
                String text1 = "开启声音？";
                String text2 = "(关闭音乐提高速度)";
                if (game.loading) {
                    text1 = "载入中";
                }
                int textWidth = game.font.stringWidth(text2);
                // Dialog is at least as wide as the hint line plus a small margin
                int boxWidth = Math.max(game.screenWidth - 80, textWidth + 6);
                // The box is three font lines tall, leaving half a line above and below the two
                // text lines.
                int boxHeight = (game.fontHeight << 1) + game.fontHeight;
                int boxX = game.screenWidth - boxWidth >> 1;
                // Dialog is centred at 55% of the screen height
                int boxY = game.screenHeight * 550 / 1000 - (boxHeight >> 1);
                game.drawFramedPanel(boxX, boxY, boxWidth, boxHeight, 0x82623c, 0xc4ac88, 0x251717, false, 2, 2);
                game.setColor(0xffffff);
                // The title is centred in the box, half a line below its top. The hint line
                // follows one fontHeight lower and is centred on the screen.
                game.drawString(text1, boxX + (boxWidth - game.font.stringWidth(text1) >> 1), boxY + (boxHeight - (game.fontHeight << 1) >> 1), 20);
                game.setColor(0xff0000);
                game.drawString(text2, game.screenWidth >> 1, boxY + (boxHeight - (game.fontHeight << 1) >> 1) + game.fontHeight, 17);
                // The yes and no labels sit in the bottom-left and bottom-right corners and are
                // hidden while loading.
                if (!game.loading) {
                    game.drawOutlinedString("是",2, game.screenHeight - game.fontHeight - 2, 0, 0xffffff);
                    game.drawOutlinedString("否", game.screenWidth - game.buttonWidth - 2, game.screenHeight - game.fontHeight - 2, 0, 0xffffff);
                }
                break;
            }
        }
    }
}
