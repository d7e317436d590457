/**
 * Plain data holder with package-level fields. Arrays start null until assigned, and most id and
 * reference fields start at -1.
 */
public class GameData {

    public int id;
    public int linkId = -1;
    short posX;
    short posY;
    byte direction = -1;
    short spriteId;
    byte frameCount = 0;
    short[] frames;
    byte actionCount = 0;
    short[] actionIds;
    int[] actionValues;
    byte itemCount = 0;
    short[] itemIds;
    int[] itemValues;
    byte level;
    byte kind;
    byte skillCount = 0;
    short[] skills;
    byte eventCount = 0;
    short[] events;
    short hp;
    short maxHp;
    short mp;
    short maxMp;
    short attack;
    short defense;
    short nextId = -1;
    short prevId = -1;
    short ownerId = -1;
    short targetRef = -1;
    short scriptId = -1;
    short dialogId = -1;
    byte layer = -1;
    byte[] attributes = null;
    byte[] states = null;
    short[] params = null;
    int[] counters = null;
    StringBuffer[] texts = null;
    boolean visible = false;
    boolean active = false;

    // ---- the event record: fields written by GameLoader.loadEvents and read by BattleRenderer ----
    int eventId;                 // event id (index of extraData / eventIndexes)
    /**
     * These condition fields also default to -1, the same value the reference fields above use
     * when unset.
     */
    short requiredState = -1;    // "newlineCodeB == 401 + v"
    short mapId = -1;            // NPC-touch condition: map id
    short triggerNpc;            // NPC unit slot (read only when mapId >= 0)
    byte triggerMode = -1;
    short intervalSize = -1;     // "current map == v"
    byte excludeCount = -1;      // "current map not in excludedMaps"
    short[] excludedMaps;
    /**
     * itemAmounts is indexed like itemIds, so both must have at least itemCount entries when this
     * condition is read.
     */
    int[] itemAmounts;           // with itemCount/itemIds above: "count of itemIds[i] >= itemAmounts[i]"
    byte varCount = -1;          // "count of varIds[i] < varValues[i]"
    short[] varIds;
    int[] varValues;
    byte iLevel = -1;            // key held
    byte stage = -1;             // key pressed
    byte prereqCount = -1;       // events completed
    short[] prereqEvents;
    byte blockCount = -1;        // events never started
    short[] blockEvents;
    short areaMapId = -1;        // area condition
    short areaX;
    short areaY;
    short areaW;
    short areaH;
    short areaDir;               // area z/layer
    short bestIndex = -1;        // facing a picture unit with this id
    short queued = -1;           // facing an animation unit with this id
    short pivot = -1;            // facing a character with this id
    byte depth = -1;             // special object slot (1-based)
    byte[] commands;             // opcodes
    byte[] charBytes;            // byte arguments
    short[] offsets;             // short arguments
    int[] markers;               // int arguments
    StringBuffer[] entries;      // text arguments
    /**
     * The three runtime fields are not loaded data. They are written while events run, so
     * recreating the record clears them.
     */
    short forIndex = -1;         // runtime: unit slot matched by the facing condition
    boolean gotoFlag;            // runtime: the event lists itself in its block list (one-shot)
    boolean filled;              // runtime: one-shot event done
}
