/**
 * Holds parallel per-index arrays: rectangles as left, top, width, height and type, animation
 * sizes, and optional SceneTicker groups. allocate must run before allocateGroups, and the index
 * given to allocateGroups must be below its count. The rectangle arrays are assigned outside this
 * class and must exist before markGroup or getAux.
 */
public final class MapData {
    short[] animIds;
    short[] animWidths;
    short[] animHeights;
    byte[] frameCounts;
    short[] frameDelays;
    byte[] loopCounts;
    public short[] lefts;
    public short[] tops;
    public short[] widths;
    public short[] heights;
    public short[] types;
    public SceneTicker[] groups = null;

    public final void allocate(int count) {
        this.groups = new SceneTicker[count];
    }

    /**
     * Every array in the new group has the same length, size, so they can be read in step by one
     * index.
     */
    public final void allocateGroups(int index, int size) {
        this.groups[index] = new SceneTicker();
        this.groups[index].layers = new byte[size];
        this.groups[index].imageIds = new short[size];
        this.groups[index].offsetX = new short[size];
        this.groups[index].offsetY = new short[size];
        this.groups[index].widthsE = new short[size];
        this.groups[index].heightsE = new short[size];
        this.groups[index].dxs = new short[size];
        this.groups[index].dys = new short[size];
        this.groups[index].flipFlags = new boolean[size];
    }

    /**
     * Clears both the group and its rectangle, so getAux then returns all zeros.
     */
    public final void markGroup(int index) {
        this.groups[index] = null;
        this.lefts[index] = 0;
        this.tops[index] = 0;
        this.widths[index] = 0;
        this.heights[index] = 0;
        this.types[index] = 0;
    }

    public final short getSpriteWidth(int index) {
        return this.animWidths[index];
    }

    public final short getSpriteHeight(int index) {
        return this.animHeights[index];
    }

    // left, top, right, bottom, 0, type
    public final short[] getAux(int index) {
        // Example: left 10, top 20, width 30, height 5 give {10, 20, 40, 25, 0, type}. The sums
        // are cast to short, so values past 32767 wrap.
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

    /**
     * Inner class whose arrays are all created by allocateGroups.
     */
    class SceneTicker {
        byte[] layers;
        short[] imageIds;
        short[] offsetX;
        short[] offsetY;
        short[] widthsE;
        short[] heightsE;
        short[] dxs;
        short[] dys;
        boolean[] flipFlags;

        SceneTicker() {
        }
    }
}
