import javax.microedition.lcdui.Image;

/** The Pic image bank: the index read from the Pic resource and the images loaded from it. */
public final class ImageBank {
	/** ids[id] = id once the entry has been read (all per-picture arrays are indexed by the picture id). */
	short[] ids;
	/** Picture ids in the order of the Pic index table (file order). */
	short[] indexes;
	/** Absolute byte offset of each PNG in the Pic resource. */
	int[] offsets;
	/** Length in bytes of each PNG. */
	int[] sizes;
	short[] widths;
	short[] heights;
	/** Collision width of a picture unit. */
	short[] xOffsets;
	/** Collision height of a picture unit. */
	short[] yOffsets;
	short[] frameWidths;
	short[] frameHeights;
	/** Per-picture flag value; > 0 blocks movement (element [5] of the unit boxes). */
	short[] flags;
	Image[] images;
	/** true = the picture is wanted by the current scene (loaded by GameLoader.loadPicImages). */
	boolean[] loaded;

	public ImageBank() {
	}

	/** Collision width of picture id. */
	public short getXOffset(int id) {
		return xOffsets[id];
	}

	/** Collision height of picture id. */
	public short getYOffset(int id) {
		return yOffsets[id];
	}

	/** Draw rectangle of picture id: left, top, right, bottom, 0, flags (same layout as MapData.getAux). */
	public short[] getFrameRect(int id) {
		short[] result = new short[6];
		result[0] = frameWidths[id];
		result[1] = frameHeights[id];
		result[2] = (short) (result[0] + widths[id]);
		result[3] = (short) (result[1] + heights[id]);
		result[4] = 0;
		result[5] = flags[id];
		return result;
	}

	/** The loaded image of picture id, or null. */
	public Image getImage(int id) {
		if (images == null || id < 0 || id >= images.length) {
			return null;
		}
		return images[id];
	}
}
