/*
 * Keeps a small round-robin cache of item detail records read from the /Item resource, and exposes
 * one of them as the current item. loadItem looks the id up in cachedIds. On a miss it parses the
 * record with DetailLoader and stores its fourteen parts in the slot arrays. It then calls
 * clearCurrent and points the current fields at that slot's arrays. allocateArrays and
 * allocateDetails size the per-item tables, and isInCategory tests single bits of flagBits.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class ItemLoader {
    short[] parentIds;
    StringBuffer[] itemNames;
    byte[] widths;
    byte[] heights;
    byte[][] frames;
    byte[] ascents;
    byte[] descents;
    int[] prices;
    int[] yOffsets;
    byte[] kinds;
    byte[] limits;
    /**
     * Number of cache slots. The constructor sizes every slot array from it, so changing it
     * afterwards does not resize them.
     */
    int capacity = 10;
    /**
     * Slot that the next cache miss overwrites. It cycles from 0 to capacity-1, so the oldest
     * loaded entry is replaced first, and cache hits do not change it.
     */
    int nextSlot = 0;
    short[] cachedIds;
    String[] names;
    byte[][] data1;
    short[][] data2;
    byte[][] data3;
    String[] names2;
    byte[][] data4;
    short[][] data5;
    byte[][] data6;
    boolean[][] data7;
    String[] labels;
    byte[][] data8;
    byte[][] data9;
    String[][] data10;
    String[][] data11;
    String nameText;
    byte[] dataA;
    short[] dataB;
    byte[] dataC;
    String textB;
    byte[] dataD;
    short[] dataE;
    byte[] dataF;
    boolean[] flags3;
    String textC;
    byte[] dataG;
    byte[] dataH;
    String[] strings;
    String[] strings2;
    byte[] flagBits;
    byte categoryNormal = 0;
    byte categoryTool = 1;
    byte categoryLimited = 2;
    byte categorySpecial = 3;
    byte TYPE_4 = 4;
    byte TYPE_5 = 5;
    byte TYPE_6 = 6;
    byte TYPE_7 = 7;
    short[] shorts2;
    int[] offsets;
    int currentId = -1;
    int lastId = -1;
    String prefix = "";
    int rowA = -1;
    int rowB = -1;
    int rowC = -1;
    int rowD = -1;
    int rowE = -1;
    int rowF = -1;
    // Positions (in the Item.Orz order) of the four special items named in Var (lastInput, lastSelection, selectedIndex, hoverIndex).
    int currentIndex = -1;
    int secondId = -1;
    int secondIndex = -1;
    int thirdId = -1;
    int thirdIndex = -1;
    int fourthId = -1;
    int fourthIndex = -1;

    public void loadItem(ArchiveScreen archive, int id) {
        int slot = -1;
        for (int j = 0; j < capacity; j++) {
            if (cachedIds[j] == id) {
                slot = j;
                break;
            }
        }
        if (slot == -1) {
            try {
                Object resource = null;
                DataInputStream stream = null;
                InputStream resourceAsStream = getClass().getResourceAsStream("/Item");
                if (resourceAsStream != null) {
                    stream = new DataInputStream(resourceAsStream);
                }
                if (stream != null) {
                    slot = nextSlot;
                    // The resource begins with one four-byte entry per id, so skipping id*4 bytes
                    // lands on this item's entry.
                    stream.skipBytes((id << 2));
                    // The int is an offset from the entry's own start, so the four bytes just read
                    // are subtracted. For id 3 and an int of 100, the stream moves from byte 16 to
                    // byte 112.
                    stream.skipBytes(stream.readInt() - 4);
                    // The short there is likewise an offset from its own position: a value of 10
                    // at byte 112 moves on to byte 122, where DetailLoader starts reading.
                    stream.skipBytes(stream.readShort() - 2);
                    cachedIds[nextSlot] = (short) id;
                    // Each part of the parsed record is stored into the slot by reference, not
                    // copied.
                    DetailLoader detail = new DetailLoader(archive, stream);
                    names[nextSlot] = detail.titleText;
                    data1[nextSlot] = detail.titleIndices;
                    data2[nextSlot] = detail.titleOffsets;
                    data3[nextSlot] = detail.titleFlags;
                    names2[nextSlot] = detail.titleNames;
                    data4[nextSlot] = detail.frameIndices;
                    data5[nextSlot] = detail.frameOffsets;
                    data6[nextSlot] = detail.frameSizes;
                    data7[nextSlot] = detail.frameFlags;
                    labels[nextSlot] = detail.frameNames;
                    data8[nextSlot] = detail.itemIndices;
                    data9[nextSlot] = detail.itemSlots;
                    data10[nextSlot] = detail.titleLabels;
                    data11[nextSlot] = detail.frameLabels;
                    if (nextSlot < capacity - 1) {
                        nextSlot++;
                    } else {
                        nextSlot = 0;
                    }
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception ex) {
            }
        }
        // The current fields are reset, then pointed at the cached arrays, so changes made through
        // the current arrays also change the cached entry.
        clearCurrent();
        nameText = names[slot];
        dataA = data1[slot];
        dataB = data2[slot];
        dataC = data3[slot];
        textB = names2[slot];
        dataD = data4[slot];
        dataE = data5[slot];
        dataF = data6[slot];
        flags3 = data7[slot];
        textC = labels[slot];
        dataG = data8[slot];
        dataH = data9[slot];
        strings = data10[slot];
        strings2 = data11[slot];
    }

    /**
     * cachedIds start at -1, so no non-negative id matches an empty slot.
     */
    public ItemLoader() {
        nextSlot = 0;
        cachedIds = new short[capacity];
        for (int i = 0; i < capacity; i++) {
            cachedIds[i] = -1;
        }
        names = new String[capacity];
        data1 = new byte[capacity][];
        data2 = new short[capacity][];
        data3 = new byte[capacity][];
        names2 = new String[capacity];
        data4 = new byte[capacity][];
        data5 = new short[capacity][];
        data6 = new byte[capacity][];
        data7 = new boolean[capacity][];
        labels = new String[capacity];
        data8 = new byte[capacity][];
        data9 = new byte[capacity][];
        data10 = new String[capacity][];
        data11 = new String[capacity][];
    }

    public void allocateArrays(int size) {
        parentIds = new short[size];
        itemNames = new StringBuffer[size];
        offsets = new int[size];
    }

    /**
     * Besides the per-item attribute tables, this resets the three current text fields to empty
     * strings.
     */
    public void allocateDetails(int size) {
        widths = new byte[size];
        heights = new byte[size];
        ascents = new byte[size];
        descents = new byte[size];
        prices = new int[size];
        yOffsets = new int[size];
        kinds = new byte[size];
        limits = new byte[size];
        flagBits = new byte[size];
        frames = new byte[size][];
        nameText = new String();
        textB = new String();
        textC = new String();
        shorts2 = new short[size];
    }

    /**
     * bit counts from the most significant end: 0 tests 0x80 and 7 tests 0x01, so flagBits 0xA0 is
     * in categories 0 and 2. The mask is positive, so a sign-extended byte such as 0x80 still
     * tests correctly. Any bit from 8 to 31 gives a zero mask, and the result is false.
     */
    public boolean isInCategory(int index, byte bit) {
        if ((128 >> bit & flagBits[index]) > 0) {
            return true;
        }
        return false;
    }

    public void clearCurrent() {
        nameText = "";
        dataA = null;
        dataB = null;
        dataC = null;
        textB = "";
        dataD = null;
        dataE = null;
        dataF = null;
        flags3 = null;
        textC = "";
        dataG = null;
        dataH = null;
        strings = null;
        strings2 = null;
    }
}
