/*
 * Holds one skill's fields, with its detail block read lazily from the /Skill resource. loadSkills
 * skips range bytes into the stream, hands it to DetailLoader and copies the parsed title, frame
 * and item arrays. clearSkills drops them again, so the next loadSkills rereads them. version, set
 * from the loader's titleText, doubles as the loaded marker.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class SkillData {

	short skillId = -1;

	String name = "";

	short iconId = -1;

	short level = 1;

	short rank = 1;

	byte typeCode = 0;

	byte targetType = 0;

	byte element = 0;

	short effectId = -1;

	byte cooldown = 0;

	short animId = -1;

	byte reach = 0;

	short costId = -1;

	byte flags = 0;

	byte priority = -1;

	boolean enabled = false;

	boolean visible = false;

	boolean learned;

	byte tier;

	boolean upgraded = false;

	short soundId = -1;

	short damage = 0;

	boolean hidden = false;

	int price = 0;

	int iconTint = 0;

	boolean active = false;

	String version = "";

	byte slot = 0;

	byte[] titleIndices;

	short[] titleOffsets;

	byte[] titleFlags;

	String titleNames = "";

	byte mastery = 0;

	byte[] frameIndices;

	short[] frameOffsets;

	byte[] frameSizes;
	String frameNames = "";

	String[] titleLabels = null;

	String[] frameLabels = null;

	boolean[] frameFlags;

	byte[] itemIndices;

	byte[] itemSlots;

	short range; // absolute offset of this skill's DetailBlock in /Skill (GameLoader.loadSkills)

	public void loadSkills(ArchiveScreen game, int index) {
		// Any exception is swallowed, so a failed read leaves any fields already copied in place;
		// a missing resource changes nothing.
		if (version.equals("")) {
			try {
				DataInputStream stream = null;
				InputStream resourceAsStream = getClass()
						.getResourceAsStream("/Skill");
				if (resourceAsStream != null)
					stream = new DataInputStream(resourceAsStream);
				if (stream != null) {
					stream.skipBytes(range);
					DetailLoader loader = new DetailLoader(game, stream);
					version = loader.titleText;
					titleIndices = loader.titleIndices;
					titleOffsets = loader.titleOffsets;
					titleFlags = loader.titleFlags;
					titleNames = loader.titleNames;
					frameIndices = loader.frameIndices;
					frameOffsets = loader.frameOffsets;
					frameSizes = loader.frameSizes;
					frameFlags = loader.frameFlags;
					frameNames = loader.frameNames;
					itemIndices = loader.itemIndices;
					itemSlots = loader.itemSlots;
					titleLabels = loader.titleLabels;
					frameLabels = loader.frameLabels;
					// iconTint takes the last itemSlots entry when the last itemIndices entry is
					// 25, and is 0 otherwise, including for an empty list; both arrays are read at
					// the same index.
					if (itemIndices.length > 0) {
						if (itemIndices[itemIndices.length - 1] == 25)
							iconTint = itemSlots[itemIndices.length - 1];
						else
							iconTint = 0;
					} else
						iconTint = 0;
				}
				if (stream != null)
					stream.close();
			} catch (Exception e) {
			}
		}
	}

	public void clearSkills() {
		version = "";
		titleIndices = null;
		titleOffsets = null;
		titleFlags = null;
		titleNames = "";
		frameIndices = null;
		frameOffsets = null;
		frameSizes = null;
		frameFlags = null;
		frameNames = "";
		itemIndices = null;
		itemSlots = null;
		titleLabels = null;
		frameLabels = null;
	}

	public SkillData() {
	}

	public SkillData(String name) {
		this.name = name;
	}
}
