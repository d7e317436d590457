/**
 * Plain data record; label and indexes default to empty and -1, count to 1.
 */
public class Slot {
    int slotIndex = -1;
    String label = "";
    int[] values;
    int count = 1;
    int[] levels;
    int[] extras;
    int[] costs;
    int groupIndex = -1;

    public Slot() {
    }

    public Slot(String label) {
        this.label = label;
    }
}
