/**
 * Holds sprite frame fields with no behaviour; most numeric fields start at -1 and visible starts
 * true.
 */
class SpriteFrame {
    String name = new String();
    String label = new String();
    boolean visible = true;
    byte layer = -1;
    short frameX = -1;
    short frameY = -1;
    short frameW = -1;
    short mapId = -1;
    short anchor = -1;
    int index;
    int groupId;
    short width;

    public SpriteFrame() {
    }
}
