/**
 * Paints the loading screen: a black background, the unit info, and a full-width bar on the bottom
 * eight pixels. The bar's fill and percentage text follow game.fadeCounter, which each paint call
 * advances toward game.fadeAmount.
 */
public final class ProgressPainter {
    ArchiveScreen game = null;

    public ProgressPainter(ArchiveScreen game) {
        this.game = game;
    }

    public final void paint() {
        game.setClipEnabled(false);
        game.setColor(0);
        game.fillRect(0, 0, game.screenWidth, game.screenHeight);
        game.drawUnitInfo();
        int width = game.screenWidth;
        int barHeight = 8;
        int barX = game.screenWidth - width >> 1;
        int barY = game.screenHeight - barHeight;
        game.setColor(0x333333);
        game.fillRect(barX, barY, width, barHeight);
        game.setColor(0xffffff);
        // The counter first jumps to within fadeStep of fadeAmount, then climbs by one per paint.
        // With amount 60 and step 10, a counter of 20 becomes 50.
        if (game.fadeCounter < game.fadeAmount - game.fadeStep) {
            game.fadeCounter = game.fadeAmount - game.fadeStep;
        } else if (game.fadeCounter < game.fadeAmount) {
            game.fadeCounter++;
        }
        // Counter 50, width 240 and fadeMax 100 give 120 filled pixels.
        int fillWidth = game.fadeCounter * width / game.fadeMax;
        int innerHeight = 6;
        int innerX = barX + 1;
        int innerY = barY + 1;
        game.fillRect(innerX, innerY, fillWidth, innerHeight);
        int unusedX = game.screenWidth - (game.buttonWidth << 2) >> 1;
        int unusedY = innerY - 1;
        String label = new StringBuffer().append(game.fadeCounter).append("%").toString();
        game.drawString(label, Math.max(innerX, innerX + fillWidth - game.font.stringWidth(label)), game.screenHeight - innerHeight - game.fontHeight, 20);
    }
}
