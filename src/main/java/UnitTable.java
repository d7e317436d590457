/**
 * Stores entries as parallel arrays indexed by entry number, where types selects the source of
 * refIds. Type 1 reads archive.imageBank and type 2 reads archive.battleData directly. Type 3
 * first maps the id through archive.skillTable.kindIds, then reads battleData. The resolve methods
 * fetch single values from that source. computeStats and computeBase fill a per-entry cache on
 * first use and add the entry's atk, def and range offsets to it on every call. allocate sizes
 * every array except extra.
 */
public class UnitTable {

    public short[] extra;
    public short defaultLevel = 0;
    public short[] ids;
    public byte[] types;
    public short[] atkValues;
    public short[] defValues;
    public short[] rangeValues;
    public byte[] sizes;
    public short[] refIds;
    public byte[] tags;
    boolean[] alive;
    boolean[] dirty;
    byte[] ranks;
    short[][] statsCache;
    short[][] baseCache;
    short[] costs;
    int[] counts;
    short[] maxValues;

    /**
     * extra is not allocated here, so getLongValue returns -1 until it is set. New entries have
     * type 0, which matches none of the resolve branches.
     */
    public void allocate(int size) {
        ids = new short[size];
        types = new byte[size];
        atkValues = new short[size];
        defValues = new short[size];
        rangeValues = new short[size];
        sizes = new byte[size];
        refIds = new short[size];
        tags = new byte[size];
        ranks = new byte[size];
        alive = new boolean[size];
        statsCache = new short[size][];
        baseCache = new short[size][];
        dirty = new boolean[size];
        costs = new short[size];
        counts = new int[size];
        maxValues = new short[size];
    }

    /**
     * statsCache and baseCache rows are copied by reference, so both entries then share the same
     * cached arrays.
     */
    public void copyEntry(int from, int to) {
        ids[to] = ids[from];
        types[to] = types[from];
        atkValues[to] = atkValues[from];
        defValues[to] = defValues[from];
        rangeValues[to] = rangeValues[from];
        sizes[to] = sizes[from];
        refIds[to] = refIds[from];
        tags[to] = tags[from];
        ranks[to] = ranks[from];
        alive[to] = alive[from];
        statsCache[to] = statsCache[from];
        baseCache[to] = baseCache[from];
        dirty[to] = dirty[from];
        costs[to] = costs[from];
        counts[to] = counts[from];
        maxValues[to] = maxValues[from];
    }

    /**
     * Type 1 gives the image x offset, and types 2 and 3 give the sprite width. Any other type
     * returns 0.
     */
    public int resolveValue(ArchiveScreen archive, int index) {
        short value = 0;
        int unit = index;
        short id = refIds[unit];
        if (types[unit] == 1) {
            value = archive.imageBank.getXOffset(id);
        } else if (types[unit] == 2) {
            value = archive.battleData.getSpriteWidth(id);
        } else if (types[unit] == 3) {
            short skillId = archive.skillTable.kindIds[id];
            value = archive.battleData.getSpriteWidth(skillId);
        }
        return value;
    }

    /**
     * Uses the same source choice as resolveValue, giving the y offset or the sprite height.
     */
    public int resolveOther(ArchiveScreen archive, int index) {
        short value = 0;
        int unit = index;
        short id = refIds[unit];
        if (types[unit] == 1) {
            value = archive.imageBank.getYOffset(id);
        } else if (types[unit] == 2) {
            value = archive.battleData.getSpriteHeight(id);
        } else if (types[unit] == 3) {
            short skillId = archive.skillTable.kindIds[id];
            value = archive.battleData.getSpriteHeight(skillId);
        }
        return value;
    }

    /**
     * Only elements 2, 3 and 5 are filled, so 0, 1 and 4 stay 0. Any other type caches all zeros.
     */
    public void cacheStats(ArchiveScreen archive, int index) {
        short[] stats = new short[6];
        short id = refIds[index];
        if (types[index] == 1) {
            short spriteId = id;
            stats[2] = archive.imageBank.xOffsets[spriteId];
            stats[3] = archive.imageBank.yOffsets[spriteId];
            stats[5] = archive.imageBank.flags[spriteId];
        } else if (types[index] == 2) {
            short frameId = id;
            stats[2] = archive.battleData.animWidths[frameId];
            stats[3] = archive.battleData.animHeights[frameId];
            stats[5] = archive.battleData.types[frameId];
        } else if (types[index] == 3) {
            short skillId = archive.skillTable.kindIds[id];
            stats[2] = archive.battleData.animWidths[skillId];
            stats[3] = archive.battleData.animHeights[skillId];
            stats[5] = archive.battleData.types[skillId];
        }
        statsCache[index] = stats;
    }

    /**
     * A negative index returns null. The cache holds only source values, and the offsets are added
     * on each call, so setStats needs no cache reset. With cache {0,0,16,24,0,1}, atk 5, def 10
     * and range 3, the result is {5,7,21,31,3,1}, because range is subtracted from elements 1 and
     * 3.
     */
    public int[] computeStats(ArchiveScreen archive, int index) {
        if (index < 0) {
            return null;
        }
        int unit = index;
        if (unit < 0) {
            return null;
        }
        if (statsCache[unit] == null) {
            cacheStats(archive, unit);
        }
        int[] result = new int[6];
        result[0] = statsCache[unit][0] + atkValues[unit];
        result[1] = statsCache[unit][1] + defValues[unit] - rangeValues[unit];
        result[2] = statsCache[unit][2] + atkValues[unit];
        result[3] = statsCache[unit][3] + defValues[unit] - rangeValues[unit];
        result[4] = statsCache[unit][4] + rangeValues[unit];
        result[5] = statsCache[unit][5];
        return result;
    }

    /**
     * The array returned by the source replaces the zero default, so it must have at least six
     * elements for computeBase.
     */
    public void cacheBase(ArchiveScreen archive, int index) {
        short[] base = new short[6];
        short id = refIds[index];
        if (types[index] == 1) {
            base = archive.imageBank.getFrameRect(id);
        } else if (types[index] == 2) {
            base = archive.battleData.getAux(id);
        } else if (types[index] == 3) {
            short skillId = archive.skillTable.kindIds[id];
            base = archive.battleData.getAux(skillId);
        }
        baseCache[index] = base;
    }

    /**
     * Works like computeStats, but range is not subtracted from elements 1 and 3: the same inputs
     * give {5,10,21,34,3,1}.
     */
    public int[] computeBase(ArchiveScreen archive, int index) {
        if (index < 0) {
            return null;
        }
        int unit = index;
        if (unit < 0) {
            return null;
        }
        if (baseCache[unit] == null) {
            cacheBase(archive, unit);
        }
        int[] result = new int[6];
        result[0] = baseCache[unit][0] + atkValues[unit];
        result[1] = baseCache[unit][1] + defValues[unit];
        result[2] = baseCache[unit][2] + atkValues[unit];
        result[3] = baseCache[unit][3] + defValues[unit];
        result[4] = baseCache[unit][4] + rangeValues[unit];
        result[5] = baseCache[unit][5];
        return result;
    }

    public short getLongValue(int index) {
        if (extra == null) {
            return -1;
        }
        return extra[index];
    }

    /**
     * Returns refId for type 1 entries and -1 otherwise.
     */
    public int resolveTypeOne(ArchiveScreen archive, int index) {
        short value = -1;
        int unit = index;
        short id = refIds[unit];
        if (types[unit] == 1) {
            value = id;
        }
        return value;
    }

    /**
     * Returns the battle data id: refId for type 2, the kindIds mapping for type 3, and -1
     * otherwise.
     */
    public int resolveTypeTwo(ArchiveScreen archive, int index) {
        short value = -1;
        int unit = index;
        short id = refIds[unit];
        if (types[unit] == 2) {
            value = id;
        } else if (types[unit] == 3) {
            value = archive.skillTable.kindIds[id];
        }
        return value;
    }

    /**
     * Scans from the last entry down and skips negative ids, so the highest matching index wins.
     * Returns -1 when nothing matches.
     */
    public int findIndex(int refId, int type) {
        for (int idx = ids.length - 1; idx >= 0; idx--) {
            if (ids[idx] < 0) {
                continue;
            }
            if (types[idx] == type && refIds[idx] == refId) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Only the offsets change here, so the cached source values stay valid.
     */
    public void setStats(short unit, short atk, short def, short range) {
        atkValues[unit] = atk;
        defValues[unit] = def;
        rangeValues[unit] = range;
    }
}
