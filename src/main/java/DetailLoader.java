/*
 * Reads one detail record from a binary stream and turns it into label tables indexed by stat. The
 * constructor stores the game and calls load at once, so game.statNames must already be filled,
 * because the final tables are sized from it. load reads six sections in a fixed order: a title
 * string, title entries, a title-name string, frame entries, a frame-name string and item pairs.
 * It then hands out the comma-separated names to the slots picked by each entry's index.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class DetailLoader {
    String titleText;
    byte[] titleIndices;
    short[] titleOffsets;
    byte[] titleFlags;
    String titleNames;
    byte[] frameIndices;
    short[] frameOffsets;
    byte[] frameSizes;
    boolean[] frameVisibleFlags;
    String frameNames;
    byte[] itemIndices;
    byte[] itemSlots;
    String[] titleLabels;
    String[] frameLabels;
    boolean[] frameFlags;
    ArchiveScreen game = null;

    public DetailLoader(ArchiveScreen g, DataInputStream stream) {
        this.game = g;
        load(stream);
    }

    public void load(DataInputStream stream) {
        try {
            StringBuffer buffer = new StringBuffer();
            // Each string section is a signed byte count followed by that many two-byte chars from
            // readChar; a count of zero or below gives an empty string.
            byte count = stream.readByte();
            for (int i = 0; i < count; i++) {
                buffer.append(stream.readChar());
            }
            this.titleText = buffer.toString();
            byte count2 = stream.readByte();
            // Counts are signed bytes, so a section holds at most 127 entries; each title entry is
            // a byte index, a short offset and a byte flag, four bytes in all.
            this.titleIndices = new byte[count2];
            this.titleOffsets = new short[count2];
            this.titleFlags = new byte[count2];
            for (int i = 0; i < count2; i++) {
                this.titleIndices[i] = stream.readByte();
                this.titleOffsets[i] = stream.readShort();
                this.titleFlags[i] = stream.readByte();
            }
            StringBuffer buffer2 = new StringBuffer();
            byte count3 = stream.readByte();
            for (int i = 0; i < count3; i++) {
                buffer2.append(stream.readChar());
            }
            this.titleNames = buffer2.toString();
            byte count4 = stream.readByte();
            this.frameIndices = new byte[count4];
            this.frameOffsets = new short[count4];
            this.frameSizes = new byte[count4];
            this.frameVisibleFlags = new boolean[count4];
            // Frame entries take five bytes each: an index byte, a short offset, a size byte and a
            // boolean that readBoolean reads as one byte.
            for (int i = 0; i < count4; i++) {
                this.frameIndices[i] = stream.readByte();
                this.frameOffsets[i] = stream.readShort();
                this.frameSizes[i] = stream.readByte();
                this.frameVisibleFlags[i] = stream.readBoolean();
            }
            StringBuffer buffer3 = new StringBuffer();
            byte count5 = stream.readByte();
            for (int i = 0; i < count5; i++) {
                buffer3.append(stream.readChar());
            }
            this.frameNames = buffer3.toString();
            byte count6 = stream.readByte();
            this.itemIndices = new byte[count6];
            this.itemSlots = new byte[count6];
            for (int i = 0; i < count6; i++) {
                this.itemIndices[i] = stream.readByte();
                this.itemSlots[i] = stream.readByte();
            }
            // All three tables have one slot per stat name and start empty or false, so a slot
            // that no entry names stays blank.
            this.titleLabels = new String[this.game.statNames.length];
            this.frameLabels = new String[this.game.statNames.length];
            this.frameFlags = new boolean[this.game.statNames.length];
            this.game.fillStringArray(this.titleLabels, "");
            this.game.fillStringArray(this.frameLabels, "");
            this.game.fillBooleanArray(this.frameFlags, false);
            // Labels are comma-terminated and consumed in order of their indices.
            String labelData = this.titleNames;
            for (int i = 0; i < this.titleIndices.length; i++) {
                int slot = 0;
                // Scans for the slot equal to this entry's index; an index with no matching slot,
                // such as a negative one, is skipped and uses up no label. Example: titleNames
                // "A,B," with indices {2,0} puts "A" in slot 2 and "B" in slot 0.
                while (slot < this.game.statNames.length) {
                    if (this.titleIndices[i] != slot) {
                        slot++;
                    } else {
                        int pos = labelData.indexOf(",");
                        String label = labelData.substring(0, pos);
                        this.titleLabels[slot] = label;
                        // Drops the label and its comma, so the next matched entry takes the next
                        // label; each matched entry needs a comma-terminated label left in the
                        // string.
                        labelData = labelData.substring(pos + 1);
                        break;
                    }
                }
            }
            String labelData2 = this.frameNames;
            for (int i = 0; i < this.frameIndices.length; i++) {
                int slot = 0;
                while (slot < this.game.statNames.length) {
                    if (this.frameIndices[i] != slot) {
                        slot++;
                    } else {
                        int pos2 = labelData2.indexOf(",");
                        String label2 = labelData2.substring(0, pos2);
                        this.frameLabels[slot] = label2;
                        labelData2 = labelData2.substring(pos2 + 1);
                        // Visibility is taken by entry position i, not by slot, so it goes with
                        // the entry that supplied the label.
                        this.frameFlags[slot] = this.frameVisibleFlags[i];
                        break;
                    }
                }
            }
        } catch (IOException e) {
            // A short or broken stream is only logged, so any field not reached before the failure
            // keeps its default of null.
            System.out.println(new StringBuffer().append("error at Detail readDetail ").append(e).toString());
        }
    }
}
