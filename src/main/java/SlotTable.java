/*
 * Holds battle slot state as parallel arrays indexed by slot: enemySlots fixed slots followed by
 * playerSlots group slots, 8 by default. reset rebuilds most per-slot arrays with default values.
 * addEffectAnim, findFreeSlot and growSlots manage a growable pool of effect animation slots, in
 * which an effect id of -1 marks a free slot. copySlot moves or swaps one slot's unit data into
 * another. The remaining helpers compute an experience cost, parse numbers, and fill or copy
 * arrays.
 */
import java.util.Vector;

public final class SlotTable {

    static final byte KIND_0 = 0;
    static final byte KIND_1 = 1;
    static final byte KIND_2 = 2;
    static final byte KIND_3 = 3;
    static final byte KIND_4 = 4;
    static final byte KIND_5 = 5;
    static final byte KIND_6 = 6;
    static final byte KIND_7 = 7;
    static final byte KIND_8 = 8;
    static final byte KIND_9 = 9;
    static final byte KIND_10 = 10;
    static final byte KIND_11 = 11;
    static final byte KIND_12 = 12;
    static final byte KIND_13 = 13;
    static final byte ALT_KIND_0 = 0;
    static final byte ALT_KIND_1 = 1;
    static final byte ALT_KIND_2 = 2;
    static final byte ALT_KIND_3 = 3;
    static final byte ALT_KIND_4 = 4;
    static final byte ALT_KIND_5 = 5;
    static final byte ALT_KIND_6 = 6;
    static final byte ALT_KIND_7 = 7;
    static final byte ALT_KIND_8 = 8;
    static final byte ALT_KIND_9 = 9;
    static final byte ALT_KIND_10 = 10;
    /**
     * reset reads both counts, so a change takes effect on the next reset. Their sum is the length
     * of each per-slot array reset builds, while playerSlots alone sizes the queues and record
     * grids.
     */
    public int enemySlots = 5;
    public int playerSlots = 3;
    public int bgImages;
    public int panelImages;
    public int menuImages;
    public int cursorImages;
    public int numberImages;
    public int statusImages;
    public int shadowImages;
    public int fastDelay;
    public int slowDelay;
    public int hitImages;
    public int barImages;
    public int iconImages;
    public int textImages;
    public int frameImages;
    int[] unitIds;
    int[] animIds;
    int[] savedAnimIds;
    int[] animFrames;
    int[] animDelays;
    int[] frameWaits;
    int[] waitCounters;
    int[] posX;
    int[] posY;
    int[] baseMaxHp;
    /**
     * reset does not allocate these four grids. copySlot needs a row in each of them for both
     * slots it touches.
     */
    int[][] statusTurns;
    int[][] statusValues;
    int[][] stats;
    int[][] maxStats;
    boolean[] pendingHits;
    boolean[] savedPendingHits;
    int[] effectAnimIds;
    int[] effectFrames;
    int[] effectWaitCounters;
    int[] effectDelays;
    int[] effectWaits;
    int[] effectLoops;
    int[] targets;
    int[] strengths;
    byte[] hitTotals;
    int[] hitCounters;
    int[] lastSkillIndex;
    byte[] attackSteps;
    byte[] attackStarted;
    /**
     * One Vector per group slot, created fresh by reset.
     */
    Vector[] learnedSkills;
    int lastIndex = -1;
    boolean canFlee = true;
    boolean[] sealed;
    Slot owner;
    SkillInfo currentSkill = null;
    int actionIndex = 0;
    byte[][] actionRecords;
    short[][] skillRecords;
    byte[][] targetRecords;
    boolean repeatRequested = false;
    int[][] skillUses;
    int[][] upgradedSkills;
    boolean[] blocked;
    boolean[] critical;
    boolean[] defending;
    boolean[] dodged;
    boolean[] instantKill;
    boolean screenEffectOn = false;
    int screenEffectId = 0;
    String label = "";

    public void reset() {
        // The arrays are built in locals and stored into the fields at the end.
        int fixedSlots = enemySlots;
        int groupCount = playerSlots;
        int[] ownerIds, prevIds, nextIds, levels, flags, priorities, counts, timers, limits;
        int[] slotIds, states, offsets, sources, sizes, startTimes, hits, links;
        byte[] kinds, modes, phases;
        Vector[] queues;
        byte[][] typeGrid, flagGrid;
        short[][] valueGrid;
        int[][] mapA, mapB;
        boolean[] linked, flagsH, flagsAp, flagsZ, flagsAu, flagsX, mask, mask2;
        ownerIds = new int[fixedSlots + groupCount];
        prevIds = new int[fixedSlots + groupCount];
        nextIds = new int[fixedSlots + groupCount];
        levels = new int[fixedSlots + groupCount];
        flags = new int[fixedSlots + groupCount];
        priorities = new int[fixedSlots + groupCount];
        counts = new int[fixedSlots + groupCount];
        timers = new int[fixedSlots + groupCount];
        limits = new int[fixedSlots + groupCount];
        slotIds = new int[fixedSlots + groupCount];
        states = new int[fixedSlots + groupCount];
        offsets = new int[fixedSlots + groupCount];
        sources = new int[fixedSlots + groupCount];
        sizes = new int[fixedSlots + groupCount];
        startTimes = new int[fixedSlots + groupCount];
        targets = new int[fixedSlots + groupCount];
        strengths = new int[fixedSlots + groupCount];
        kinds = new byte[fixedSlots + groupCount];
        hits = new int[fixedSlots + groupCount];
        links = new int[fixedSlots + groupCount];
        modes = new byte[fixedSlots + groupCount];
        phases = new byte[fixedSlots + groupCount];
        // Queues exist only for the first playerSlots indexes, which is why the loop below checks
        // the index against the queue count.
        queues = new Vector[groupCount];
        linked = new boolean[fixedSlots + groupCount];
        for (int index = 0; index < ownerIds.length; index++) {
            ownerIds[index] = -1;
            prevIds[index] = -1;
            nextIds[index] = -1;
            levels[index] = 1;
            flags[index] = 0;
            priorities[index] = 3;
            counts[index] = 0;
            // posX starts at 20 and steps by 20 per slot: slot 0 is at 20 and slot 7 at 160.
            timers[index] = 20 + index * 20;
            limits[index] = 50;
            slotIds[index] = -1;
            kinds[index] = 0;
            hits[index] = 0;
            phases[index] = 0;
            modes[index] = 0;
            links[index] = -1;
            if (index < queues.length) {
                queues[index] = new Vector();
            }
        }
        fastDelay = 99;
        slowDelay = 99;
        // Two rows each of action, skill and target records, with one column per group slot. Every
        // entry is -1 until written.
        int typeCount = 2;
        typeGrid = new byte[typeCount][groupCount];
        valueGrid = new short[typeCount][groupCount];
        flagGrid = new byte[typeCount][groupCount];
        for (int t = 0; t < typeCount; t++) {
            fillBytes(typeGrid[t], -1);
            fillShorts(valueGrid[t], -1);
            fillBytes(flagGrid[t], -1);
        }
        // The rows start null; copySlot later swaps skillUses rows by reference.
        mapA = new int[groupCount][];
        mapB = new int[groupCount][];
        flagsH = new boolean[fixedSlots + groupCount];
        flagsAp = new boolean[fixedSlots + groupCount];
        flagsZ = new boolean[fixedSlots + groupCount];
        flagsAu = new boolean[fixedSlots + groupCount];
        flagsX = new boolean[fixedSlots + groupCount];
        mask = new boolean[groupCount + fixedSlots];
        mask2 = new boolean[groupCount + fixedSlots];
        unitIds = ownerIds; animIds = prevIds; savedAnimIds = nextIds; animFrames = levels;
        animDelays = flags; frameWaits = priorities; waitCounters = counts; posX = timers; posY = limits;
        effectAnimIds = slotIds; effectFrames = states; effectWaitCounters = offsets; effectDelays = sources;
        effectWaits = sizes; effectLoops = startTimes; hitTotals = kinds; hitCounters = hits;
        lastSkillIndex = links; attackSteps = modes; attackStarted = phases; learnedSkills = queues;
        actionRecords = typeGrid; skillRecords = valueGrid; targetRecords = flagGrid;
        skillUses = mapA; upgradedSkills = mapB;
        sealed = linked; blocked = flagsH; critical = flagsAp; defending = flagsZ; dodged = flagsAu; instantKill = flagsX;
        pendingHits = mask; savedPendingHits = mask2;
    }

    /**
     * A negative id is written into the chosen slot and nothing else is set. Otherwise the effect
     * starts at frame 1 with zero wait counter and loop count, and its wait is at least 1, so a
     * size of 0 or -3 both become 1.
     */
    public void addEffectAnim(int id, int source, int size, int target, int strength) {
        // This call may grow the effect columns, so the fields are read into locals only after it.
        int newSlot = findFreeSlot();
        int[] slotIds = effectAnimIds, states = effectFrames, offsets = effectWaitCounters;
        int[] sources = effectDelays, sizes = effectWaits, startTimes = effectLoops;
        slotIds[newSlot] = id;
        if (id < 0) {
            return;
        }
        states[newSlot] = 1;
        offsets[newSlot] = 0;
        sources[newSlot] = source;
        if (size > 0) {
            sizes[newSlot] = size;
        } else {
            sizes[newSlot] = 1;
        }
        startTimes[newSlot] = 0;
        // targets and strengths are written through the fields, which growSlots also replaces.
        targets[newSlot] = target;
        strengths[newSlot] = strength;
    }

    /**
     * Returns the first index whose effect id is -1. When none is free, the columns grow by one
     * and the retry returns the old length; for example, 8 busy slots give index 8.
     */
    public int findFreeSlot() {
        int[] slotIds = effectAnimIds;
        for (int i1 = 0; i1 < slotIds.length; i1++) {
            if (slotIds[i1] == -1) {
                return i1;
            }
        }

        growSlots(slotIds.length + 1);
        return findFreeSlot();
    }

    /**
     * Grows only the eight effect columns, copying each into a new array filled with -1 so the
     * added indexes are free. unitIds and the other per-slot arrays keep their reset length. A
     * newSize not above the current length does nothing.
     */
    public void growSlots(int newSize) {
        int[] slotIds = effectAnimIds, states = effectFrames, offsets = effectWaitCounters;
        int[] sources = effectDelays, sizes = effectWaits, startTimes = effectLoops;
        if (newSize > slotIds.length) {
            slotIds = copyInts(slotIds, newFilledInts(newSize));
            states = copyInts(states, newFilledInts(newSize));
            offsets = copyInts(offsets, newFilledInts(newSize));
            sources = copyInts(sources, newFilledInts(newSize));
            sizes = copyInts(sizes, newFilledInts(newSize));
            startTimes = copyInts(startTimes, newFilledInts(newSize));
            targets = copyInts(targets, newFilledInts(newSize));
            strengths = copyInts(strengths, newFilledInts(newSize));
            effectAnimIds = slotIds; effectFrames = states; effectWaitCounters = offsets;
            effectDelays = sources; effectWaits = sizes; effectLoops = startTimes;
        }
    }

    // Each grown column gets its own array, pre-filled with -1
    private int[] newFilledInts(int size) {
        int[] fill = new int[size];
        fillInts(fill, -1);
        return fill;
    }

    /**
     * Copies from's unit id, four stat rows, last skill index and record-grid column into slot to.
     * Rows are overwritten in place, so to's old values are saved first. With keepSource false,
     * from is then cleared to -1; with keepSource true, from receives to's old values and the two
     * slots swap. The skillUses rows are swapped by reference in both cases.
     */
    public void copySlot(int from, int to, boolean keepSource) {
        // Short local names for the fields; the arrays are the fields themselves.
        int[] ownerIds = unitIds, links = lastSkillIndex;
        int[][] grid1 = statusTurns, grid2 = statusValues, grid3 = stats, grid4 = maxStats, mapA = skillUses;
        byte[][] typeGrid = actionRecords, flagGrid = targetRecords;
        short[][] valueGrid = skillRecords;
        int oldOwner = ownerIds[to];
        // These copies of to's rows are taken before the loops below overwrite them.
        int[] tmp1 = new int[grid1[to].length];
        int[] tmp2 = new int[grid2[to].length];
        System.arraycopy(grid1[to], 0, tmp1, 0, tmp1.length);
        System.arraycopy(grid2[to], 0, tmp2, 0, tmp2.length);
        int[] savedGrid1 = tmp1;
        int[] savedGrid2 = tmp2;
        int[] tmp3 = new int[grid3[to].length];
        int[] tmp4 = new int[grid4[to].length];
        System.arraycopy(grid3[to], 0, tmp3, 0, tmp3.length);
        System.arraycopy(grid4[to], 0, tmp4, 0, tmp4.length);
        int[] savedGrid3 = tmp3;
        int[] savedGrid4 = tmp4;
        int savedLink = links[to];
        // The record grids keep one column per slot across their rows, so the slot's column is
        // saved row by row.
        byte[] savedTypes = new byte[typeGrid.length];
        short[] savedValues = new short[typeGrid.length];
        byte[] savedFlags = new byte[typeGrid.length];
        for (int row = 0; row < typeGrid.length; row++) {
            savedTypes[row] = typeGrid[row][to];
            savedValues[row] = valueGrid[row][to];
            savedFlags[row] = flagGrid[row][to];
        }
        ownerIds[to] = ownerIds[from];
        // Elements are copied over to's row length, so from's rows must be at least that long. The
        // row arrays themselves stay with their slots.
        for (int row = 0; row < grid1[to].length; row++) {
            grid1[to][row] = grid1[from][row];
            grid2[to][row] = grid2[from][row];
        }
        for (int row = 0; row < grid3[to].length; row++) {
            grid3[to][row] = grid3[from][row];
            grid4[to][row] = grid4[from][row];
        }
        links[to] = links[from];
        for (int row = 0; row < typeGrid.length; row++) {
            typeGrid[row][to] = typeGrid[row][from];
            valueGrid[row][to] = valueGrid[row][from];
            flagGrid[row][to] = flagGrid[row][from];
        }
        if (!keepSource) {
            ownerIds[from] = -1;
            fillInts(grid3[from], -1);
            fillInts(grid4[from], -1);
            fillInts(grid1[from], -1);
            fillInts(grid2[from], -1);
            links[from] = -1;
            for (int row = 0; row < typeGrid.length; row++) {
                typeGrid[row][from] = -1;
                valueGrid[row][from] = -1;
                flagGrid[row][from] = -1;
            }
        } else {
            ownerIds[from] = oldOwner;
            for (int row = 0; row < savedGrid1.length; row++) {
                grid1[from][row] = savedGrid1[row];
                grid2[from][row] = savedGrid2[row];
            }
            for (int row = 0; row < savedGrid3.length; row++) {
                grid3[from][row] = savedGrid3[row];
                grid4[from][row] = savedGrid4[row];
            }
            links[from] = savedLink;
            for (int row = 0; row < typeGrid.length; row++) {
                typeGrid[row][from] = savedTypes[row];
                valueGrid[row][from] = savedValues[row];
                flagGrid[row][from] = savedFlags[row];
            }
        }
        // Unlike the other data, this row moves by reference and is always swapped.
        int[] swap = mapA[to];
        mapA[to] = mapA[from];
        mapA[from] = swap;
    }

    /**
     * cost = 20 + 50*L*(L-1), halved up to level 19. Level 1 gives 10, level 2 gives 60, level 19
     * gives 8560, and level 20 gives the full 19020. Levels from 6555 upward overflow int.
     */
    public int expForLevel(int level) {
        int unused = 0;
        int cost = 20 + 50 * level * (level - 1);
        if (level <= 19) {
            cost >>= 1;
        }
        return cost;
    }

    /**
     * Returns -1 for null, empty or non-numeric text, the same as for the text "-1".
     */
    public int parseIntOrDefault(String text) {
        int result = -1;
        try {
            result = Integer.parseInt(text);
        } catch (Exception ex) {
        }
        return result;
    }

    public void fillInts(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            values[i] = value;
        }
    }

    /**
     * The value is narrowed by a cast, so -1 stays -1 and out-of-range values wrap.
     */
    public void fillShorts(short[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            values[i] = (short) value;
        }
    }

    /**
     * The same narrowing applies here, to byte range.
     */
    public void fillBytes(byte[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            values[i] = (byte) value;
        }
    }

    /**
     * Copies src.length elements into dst and returns dst. dst must be at least as long as src,
     * which growSlots ensures.
     */
    public int[] copyInts(int[] src, int[] dst) {
        for (int i = 0; i < src.length; i++) {
            dst[i] = src[i];
        }
        return dst;
    }
}
