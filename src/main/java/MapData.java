public final class MapData {
    short[] shortTable;
    short[] primaryValues;
    short[] secondaryValues;
    byte[] byteTable;
    short[] extraShorts;
    byte[] extraBytes;
    public short[] lefts;
    public short[] tops;
    public short[] widths;
    public short[] heights;
    public short[] types;
    public SceneTicker[] slots = null;

    public final void allocateSlots(int count) {
        this.slots = new SceneTicker[count];
    }

    public final void allocateSlot(int index, int size) {
        this.slots[index] = new SceneTicker();
        this.slots[index].kinds = new byte[size];
        this.slots[index].xs = new short[size];
        this.slots[index].ys = new short[size];
        this.slots[index].widths = new short[size];
        this.slots[index].heights = new short[size];
        this.slots[index].offsetXs = new short[size];
        this.slots[index].offsetYs = new short[size];
        this.slots[index].values = new short[size];
        this.slots[index].flags = new boolean[size];
    }

    public final void clearSlot(int index) {
        this.slots[index] = null;
        this.lefts[index] = 0;
        this.tops[index] = 0;
        this.widths[index] = 0;
        this.heights[index] = 0;
        this.types[index] = 0;
    }

    public final short getPrimaryValue(int index) {
        return this.primaryValues[index];
    }

    public final short getSecondaryValue(int index) {
        return this.secondaryValues[index];
    }

    public final short primaryValueAt(int index) {
        return this.primaryValues[index];
    }

    public final short secondaryValueAt(int index) {
        return this.secondaryValues[index];
    }

    // left, top, right, bottom, 0, type
    public final short[] readSixValues(int index) {
        short[] result = new short[6];
        int slot = index;
        result[0] = this.lefts[slot];
        result[1] = this.tops[slot];
        result[2] = (short) (result[0] + this.widths[slot]);
        result[3] = (short) (result[1] + this.heights[slot]);
        result[4] = 0;
        result[5] = this.types[slot];
        return result;
    }

    class SceneTicker {
        byte[] kinds;
        short[] xs;
        short[] ys;
        short[] widths;
        short[] heights;
        short[] offsetXs;
        short[] offsetYs;
        short[] values;
        boolean[] flags;

        SceneTicker() {
        }
    }
}
