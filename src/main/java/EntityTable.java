/**
 * Keeps one table of entity records as parallel arrays, where a record is the set of values at one
 * index across all the fields. allocate must run before any field is read: it gives every field
 * the same length and sets most slots to -1 as the empty marker, names to the empty string and
 * levels to 1. flags, counters, states, cooldowns and active start at zero or false. snapshot then
 * copies thirteen short fields of one index into a new array in a fixed order.
 */
public class EntityTable {

    short[] parentIds;
    String[] names;
    short[] nextIds;
    byte[] flags;
    byte[] levels;
    int[] counters;
    byte[] states;
    short[] targetIds;
    short[] cooldowns;
    /**
     * allocate gives these three outer arrays one null row per index, so a row has to be assigned
     * before anything indexes into it.
     */
    short[][] linkLists;
    int[][] pathLists;
    int[][] rectLists;
    short[] ownerIds;
    short[] kindIds;
    short[] spriteIds;
    short[] skillIds;
    short[] buffIds;
    short[] debuffIds;
    short[] groupIds;
    short[] bankIds;
    short[] yPositions;
    short[] xPositions;
    short[] widths;
    short[] heights;
    short[] hitBoxes;
    short[] damages;
    short[] speeds;
    short[] hitPoints;
    short[] maxHitPoints;
    short[] attackPowers;
    short[] defenses;
    short[] costsA;
    short[] frames;
    short[] offsetsX;
    short[] offsetsY;
    short[] colors;
    short[] lifetimes;
    short[] angles;
    short[] weights;
    short[] masses;
    short[] ranks;
    short[] tags;
    /**
     * byteData, extraLists, itemLists and effectLists also get null rows from allocate, unlike
     * slotsTable and statsTable, which get fixed-length rows.
     */
    byte[][] byteData;
    boolean[] active;
    /**
     * Null until allocate replaces it with a size-by-7 table whose every cell is -1.
     */
    short[][] slotsTable = (short[][]) null;
    short[][] extraLists = (short[][]) null;
    /**
     * Null until allocate gives each index a row of 15 ints, all left at zero.
     */
    int[][] statsTable = (int[][]) null;
    int[][] itemLists;
    int[][] effectLists;
    /**
     * delays, durations, bonuses and modifiers are sized by allocate but never filled there, so
     * each starts at zero rather than -1.
     */
    short[] delays;
    short[] durations;
    short[] bonuses;
    short[] modifiers;
    // Npc record fields as loadNpc reads them now (the older bankIds ... tags, nextIds, levels and counters above are no longer filled).
    byte[] typeIds;         // profession index (professionAtLevel)
    byte[] monsterTypes;    // 0 normal, 1 boss (x20 experience, immune to instant kill)
    short[] imageA;         // battle animation ids (Orz), loaded by BattleRound.setupRound
    short[] imageB;         // battle stand
    short[] iconA;          // normal attack
    short[] iconB;          // skill on own side
    short[] spriteA;        // hurt / dodge
    short[] spriteB;        // dead
    short[] icons;          // portrait animations drawn by the menus (ScreenPainter) and loaded with the battle ones
    short[] bigIcons;
    short[] midIcons;
    short[] effectA;
    short[] effectB;
    short[] effectC;
    short[] effectD;
    short[] effectE;
    short[] effectF;        // skill on the other side
    short[] effectG;        // block

    /**
     * Sizes every field to size entries and resets them, so calling it again discards all earlier
     * records. A size of zero gives empty arrays and loops that do nothing; a negative size throws
     * NegativeArraySizeException at the first array.
     */
    public void allocate(int size) {
        this.parentIds = new short[size];
        this.names = new String[size];
        this.nextIds = new short[size];
        this.flags = new byte[size];
        this.levels = new byte[size];
        this.counters = new int[size];
        this.states = new byte[size];
        this.targetIds = new short[size];
        this.cooldowns = new short[size];
        this.linkLists = new short[size][];
        this.pathLists = new int[size][];
        this.rectLists = new int[size][];
        this.ownerIds = new short[size];
        this.kindIds = new short[size];
        this.defenses = new short[size];
        this.groupIds = new short[size];
        this.bankIds = new short[size];
        this.colors = new short[size];
        this.offsetsX = new short[size];
        this.offsetsY = new short[size];
        this.speeds = new short[size];
        this.yPositions = new short[size];
        this.xPositions = new short[size];
        this.widths = new short[size];
        this.heights = new short[size];
        this.hitBoxes = new short[size];
        this.damages = new short[size];
        this.hitPoints = new short[size];
        this.maxHitPoints = new short[size];
        this.attackPowers = new short[size];
        this.spriteIds = new short[size];
        this.frames = new short[size];
        this.costsA = new short[size];
        this.skillIds = new short[size];
        this.buffIds = new short[size];
        this.debuffIds = new short[size];
        this.lifetimes = new short[size];
        this.angles = new short[size];
        this.weights = new short[size];
        this.masses = new short[size];
        this.ranks = new short[size];
        this.tags = new short[size];
        this.byteData = new byte[size][];
        this.active = new boolean[size];
        this.slotsTable = new short[size][7];
        this.extraLists = new short[size][];
        this.statsTable = new int[size][15];
        this.itemLists = new int[size][];
        this.effectLists = new int[size][];
        this.delays = new short[size];
        this.durations = new short[size];
        this.bonuses = new short[size];
        this.modifiers = new short[size];
        this.typeIds = new byte[size];
        this.monsterTypes = new byte[size];
        // The sixteen animation arrays are made in one loop and each prefilled with -1, so an
        // index with no animation reads as -1. k picks the field in the order assigned below,
        // imageA at 0 through effectG at 15.
        short[][] anims = new short[16][];
        for (int k = 0; k < anims.length; ++k) {
            anims[k] = new short[size];
            for (int i = 0; i < size; ++i) {
                anims[k][i] = -1;
            }
        }
        this.imageA = anims[0];
        this.imageB = anims[1];
        this.iconA = anims[2];
        this.iconB = anims[3];
        this.spriteA = anims[4];
        this.spriteB = anims[5];
        this.icons = anims[6];
        this.bigIcons = anims[7];
        this.midIcons = anims[8];
        this.effectA = anims[9];
        this.effectB = anims[10];
        this.effectC = anims[11];
        this.effectD = anims[12];
        this.effectE = anims[13];
        this.effectF = anims[14];
        this.effectG = anims[15];
        // typeIds starts at -1, meaning no profession, while monsterTypes keeps the default 0.
        for (int i = 0; i < size; ++i) {
            this.typeIds[i] = (byte) -1;
        }
        // Bounded by parentIds.length, which equals size because every array above was made with
        // size; the slotsTable rows must already exist when this loop runs.
        for (int i = 0; i < this.parentIds.length; ++i) {
            for (int j = 0; j < this.slotsTable[i].length; ++j) {
                this.slotsTable[i][j] = -1;
            }
            this.parentIds[i] = -1;
            this.names[i] = "";
            this.nextIds[i] = -1;
            this.flags[i] = (byte) 0;
            // levels start at 1 rather than -1; flags, counters, states and cooldowns start at 0.
            this.levels[i] = (byte) 1;
            this.counters[i] = 0;
            this.states[i] = (byte) 0;
            this.targetIds[i] = -1;
            this.cooldowns[i] = (short) 0;
            this.ownerIds[i] = -1;
            this.kindIds[i] = -1;
            this.spriteIds[i] = -1;
            this.skillIds[i] = -1;
            this.buffIds[i] = -1;
            this.debuffIds[i] = -1;
            this.groupIds[i] = -1;
            this.bankIds[i] = -1;
            this.yPositions[i] = -1;
            this.xPositions[i] = -1;
            this.widths[i] = -1;
            this.heights[i] = -1;
            this.hitBoxes[i] = -1;
            this.damages[i] = (short) -1;
            this.speeds[i] = (short) -1;
            this.hitPoints[i] = (short) -1;
            this.maxHitPoints[i] = (short) -1;
            this.attackPowers[i] = (short) -1;
            this.defenses[i] = (short) -1;
            this.costsA[i] = (short) -1;
            this.frames[i] = (short) -1;
            this.offsetsX[i] = (short) -1;
            this.offsetsY[i] = (short) -1;
            this.colors[i] = (short) -1;
            this.lifetimes[i] = (short) -1;
            this.angles[i] = (short) -1;
            this.weights[i] = (short) -1;
            this.masses[i] = (short) -1;
            this.active[i] = false;
            this.ranks[i] = (short) -1;
            this.tags[i] = (short) -1;
        }
    }

    /**
     * Returns a new array, so the caller may change it without touching the table. Positions are
     * fixed: 0 kindIds, 1 to 4 spriteIds, skillIds, buffIds, debuffIds, 5 to 8 attackPowers,
     * defenses, costsA, frames, 9 to 12 offsetsX, offsetsY, colors, lifetimes. An index outside 0
     * to size-1 throws ArrayIndexOutOfBoundsException.
     */
    public short[] snapshot(int index) {
        short[] values = new short[13];
        values[0] = this.kindIds[index];
        values[1] = this.spriteIds[index];
        values[2] = this.skillIds[index];
        values[3] = this.buffIds[index];
        values[4] = this.debuffIds[index];
        values[5] = this.attackPowers[index];
        values[6] = this.defenses[index];
        values[7] = this.costsA[index];
        values[8] = this.frames[index];
        values[9] = this.offsetsX[index];
        values[10] = this.offsetsY[index];
        values[11] = this.colors[index];
        values[12] = this.lifetimes[index];
        return values;
    }
}
