/*
 * Reads the game's binary resources from the JAR with DataInputStream and unpacks them into tables
 * held by the shared ArchiveScreen instance, then rebuilds a map or a saved game from those
 * tables. Many loaders return at once when their target table already exists and ignore or only
 * log read errors, so a missing or short resource leaves a table partly filled or absent. Several
 * depend on tables built by others: stat names size the stat arrays, Var values set the battle
 * slot count and the item ids to look up, and image headers must exist before any image flag is
 * set. Map and event loading flag image-bank entries and collect animation ids in idList;
 * loadOrzDetails turns those ids into frame groups and further image flags, and loadPicImages then
 * decodes the flagged images and drops the rest. restoreGame replays a save record and then calls
 * loadEvents and loadMap for the saved map, or loads the current map when no save was read.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * GameLoader handles the data loading operations for the game.
 * It reads resources from the JAR file including maps, images, skills, events, etc.
 */
public class GameLoader {

    // Reference to main game instance
    ArchiveScreen game = null;
    /**
     * Holds Integer animation ids; addIdChecked keeps negatives out and, by default, duplicates
     * too, and loadOrzDetails reads the list to choose which animations get frame data. This class
     * only ever appends to it.
     */
    Vector idList = new Vector();  // IDs of animations to load in the next batch

    // Constructor
    public GameLoader(ArchiveScreen g) {
        // Every loader reads from and writes into this shared instance, so it must be set before
        // any load method is called.
        game = g;
    }

    // Reset all image loaded flags in the image bank
    public void clearPicFlags() {
        // Walks every position up to ids.length, so loadPicHeaders must have filled the image bank
        // first or ids is null and this throws. Clearing all flags lets the loaders that follow
        // flag only the images the next map needs.
        int l = game.imageBank.ids.length;
        for (int i = 0; i < l; i++)
            game.imageBank.loaded[i] = false;
    }

    // Release images that are not marked as loaded to free memory
    public void releaseUnloadedPics() {
        // Drops the Image reference of each entry whose flag is false so the memory can be
        // reclaimed; flagged entries keep their decoded image, and a dropped one is decoded again
        // from Pic by loadPicImage or loadPicImages when needed.
        int l = game.imageBank.ids.length;
        for (int i = 0; i < l; i++) {
            if (!game.imageBank.loaded[i]) {
                game.imageBank.images[i] = null;
            }
        }
    }

    // Load task definitions from Task resource file
    public void loadTasks() {
        // Task holds a short record count, then per record eight shorts and two strings, each
        // string written as a short length followed by that many chars. Records go into eventLinks
        // in file order; an exception is ignored and leaves the array partly filled.
        try {
            InputStream is = null;
            DataInputStream dis = null;
            is = this.getClass().getResourceAsStream("/" + "Task");
            if (is != null)
                dis = new DataInputStream(is);
            if (dis != null) {
                short l = dis.readShort();
                game.eventLinks = new SpriteFrame[l];
                for (int i = 0; i < l; i++) {
                    int l5 = 0;
                    SpriteFrame data = new SpriteFrame();
                    // Each record starts visible with layer -1; restoreGame later overwrites every
                    // layer from the save, one byte per entry of this array, so tasks must be
                    // loaded before a save is restored.
                    data.visible = true;
                    data.layer = -1;
                    data.mapId = dis.readShort();
                    data.anchor = dis.readShort();
                    data.frameX = dis.readShort();
                    data.frameY = dis.readShort();
                    data.frameW = dis.readShort();
                    data.groupId = dis.readShort();
                    data.width = dis.readShort();
                    data.index = dis.readShort();
                    l5 = dis.readShort();
                    for (int k = 0; k < l5; k++)
                        data.name += dis.readChar();
                    l5 = dis.readShort();
                    for (int k = 0; k < l5; k++)
                        data.label += dis.readChar();
                    game.eventLinks[i] = data;
                }
                dis.close();
                is.close();
            }
        } catch (Exception e) {

        }
    }

    // Read the player name stored in a map file header
    public void readMapTitle(String string) {
        // Reads only enough of a .map header to reach the player-name string, passing over the
        // fields in the order loadMap reads them: map id, byte-length name, width, height and the
        // boolean flag. A change to the header layout has to be made in both methods, or this one
        // reads the name from the wrong bytes.
        try {
            InputStream is = null;
            DataInputStream dis = null;
            is = this.getClass().getResourceAsStream("/" + string + ".map");
            if (is != null)
                dis = new DataInputStream(is);
            if (dis != null) {
                dis.readUnsignedShort();
                int l7 = dis.readByte();
                for (int j = 0; j < l7; j++)
                    dis.readChar();
                dis.readUnsignedShort();
                dis.readUnsignedShort();
                dis.readBoolean();
                l7 = dis.readByte();
                // playerName is cleared only once the stream is open, so a missing file leaves it
                // unchanged while a failure partway through the string leaves the chars read so
                // far.
                game.playerName = "";
                for (int j = 0; j < l7; j++)
                    game.playerName += dis.readChar();
                dis.close();
                is.close();
            }
        } catch (Exception exception) {

        }
    }

    // Load map data from map file
    public void loadMap(String string) {
        // Rebuilds the unit table for the map named by string in stages: copies the party members'
        // rows out of the old table, reads the map header and its placed units, adds one row per
        // spawner on this map, puts the saved party rows back after them, applies the saved
        // per-map changes in unitList and finally runs a blocking fade. Along the way it flags
        // images and queues animation ids that the map's units refer to.
        int l = 0;
        game.tier = 0; // monsters wait a few field ticks on a new map (MonsterController)
        // The parsed value is not used; the map is identified afterwards by the id stored in the
        // file header.
        parseIntSafe(string);
        // These parallel arrays hold one copy, per party slot, of every unit-table column, so the
        // party's rows survive the table being replaced a few lines below.
        short as[] = new short[game.battleState.playerSlots];
        short as1[] = new short[game.battleState.playerSlots];
        byte abyte0[] = new byte[game.battleState.playerSlots];
        short as2[] = new short[game.battleState.playerSlots];
        short as3[] = new short[game.battleState.playerSlots];
        short as4[] = new short[game.battleState.playerSlots];
        byte abyte1[] = new byte[game.battleState.playerSlots];
        short as5[] = new short[game.battleState.playerSlots];
        byte abyte2[] = new byte[game.battleState.playerSlots];
        byte abyte3[] = new byte[game.battleState.playerSlots];
        boolean aflag[] = new boolean[game.battleState.playerSlots];
        short aword0[][] = new short[game.battleState.playerSlots][];
        short aword1[][] = new short[game.battleState.playerSlots][];
        boolean aflag1[] = new boolean[game.battleState.playerSlots];
        short as6[] = new short[game.battleState.playerSlots];
        int ai[] = new int[game.battleState.playerSlots];
        // Only the first learnedCount slots are copied; extra[i] is the slot's unit id (-1 when
        // empty, as the later check expects) and getLongValue(i) gives the row whose columns are
        // copied.
        if (game.eventStates != null) {
            for (int i2 = 0; i2 < game.learnedCount; i2++) {
                as[i2] = game.eventStates.extra[i2];
                as1[i2] = game.eventStates.getLongValue(i2);
                abyte0[i2] = game.eventStates.types[as1[i2]];
                as2[i2] = game.eventStates.atkValues[as1[i2]];
                as3[i2] = game.eventStates.defValues[as1[i2]];
                as4[i2] = game.eventStates.rangeValues[as1[i2]];
                abyte1[i2] = game.eventStates.sizes[as1[i2]];
                as5[i2] = game.eventStates.refIds[as1[i2]];
                abyte2[i2] = game.eventStates.tags[as1[i2]];
                abyte3[i2] = game.eventStates.ranks[as1[i2]];
                aflag[i2] = game.eventStates.alive[as1[i2]];
                aword0[i2] = game.eventStates.statsCache[as1[i2]];
                aword1[i2] = game.eventStates.baseCache[as1[i2]];
                aflag1[i2] = game.eventStates.dirty[as1[i2]];
                as6[i2] = game.eventStates.costs[as1[i2]];
                ai[i2] = game.eventStates.counts[as1[i2]];
            }

            // Clearing slotHistory makes it be allocated afresh once the new table is built.
            game.slotHistory = null;
        }
        // A fresh table is made on every call; when it has no extra array it gets one entry per
        // party slot, all -1, meaning no unit is assigned to any slot yet.
        game.eventStates = new UnitTable();
        if (game.eventStates.extra == null) {
            game.eventStates.extra = new short[game.battleState.playerSlots];
            game.fillShortArray(game.eventStates.extra, (short) -1);
        }
        try {
            InputStream is = null;
            DataInputStream dis = null;
            is = this.getClass().getResourceAsStream("/" + string + ".map");
            if (is != null)
                dis = new DataInputStream(is);
            if (dis != null) {
                game.idsMapList = new Vector();
                // Header layout: unsigned short map id, byte-length name, unsigned width and
                // height, a boolean flag, byte-length player name and title, then a short base
                // level.
                int k = dis.readUnsignedShort();
                // The map id from the file replaces cameraY, which the spawner, fight-NPC and prop
                // checks below compare against.
                game.cameraY = k;
                int i3 = dis.readByte();
                game.mapName = "";
                for (int l1 = 0; l1 < i3; l1++)
                    game.mapName += dis.readChar();
                game.mapWidth = dis.readUnsignedShort();
                game.mapHeight = dis.readUnsignedShort();
                if (dis.readBoolean())
                    game.mapFlag = 1;
                else
                    game.mapFlag = 0;
                i3 = dis.readByte();
                game.playerName = "";
                for (int l1 = 0; l1 < i3; l1++)
                    game.playerName += dis.readChar();
                i3 = dis.readByte();
                game.title = "";
                for (int l1 = 0; l1 < i3; l1++)
                    game.title += dis.readChar();
                game.baseLevel = dis.readShort();
                game.titleCopy = game.title;
                // Counts spawners whose visible field equals this map id; j3 is also the number of
                // monster rows reserved in the unit table below.
                int j3 = 0;
                for (int l8 = 0; l8 < game.visibleSprites.length; l8++) {
                    if (game.visibleSprites[l8].visible == game.cameraY)
                        j3++;
                }

                // Monsters are created and spawned in spawner order, so monsters[n] belongs to the
                // n-th matching spawner; the monster-row loop further down copies positions from
                // monsters in that same order.
                if (j3 > 0) {
                    game.hasSprites = true;
                    game.monsters = null;
                    game.monsters = new Sprite[j3];
                    for (int i9 = 0; i9 < j3; i9++) {
                        game.monsters[i9] = new Sprite();
                    }

                    int i9 = 0;
                    for (int j9 = 0; j9 < game.visibleSprites.length; j9++) {
                        if (game.visibleSprites[j9].visible == game.cameraY) {
                            game.spawnMonster(game.visibleSprites[j9], game.monsters[i9++]);
                        }
                    }

                    // Each map with monsters gets a new controller built over the new monster
                    // array, replacing the previous one.
                    game.monsterController = null;
                    game.monsterController = new MonsterController(game);
                } else {
                    game.monsterController = null;
                    game.hasSprites = false;
                    game.monsters = null;
                }
                // A first short of -10 marks an extra list: a count and that many shorts are read
                // and discarded, then an unsigned unit count follows. Any other value is itself
                // the unit count, so 12 means twelve unit records follow at once.
                short i4 = 0;
                i4 = dis.readShort();
                int k5 = 0;
                if (i4 == -10) {
                    k5 = 0;
                    int k8 = 0;
                    i4 = dis.readShort();
                    Vector vector = new Vector();
                    for (int i10 = 0; i10 < i4; i10++)
                        vector.addElement(new Integer(dis.readShort()));

                    k5 = dis.readUnsignedShort();
                } else {
                    k5 = i4;
                }
                parseIntSafe(string);
                // Rows are reserved for the placed units plus one per monster and one per party
                // slot; for example 12 units, 3 monsters and 4 slots give 19 rows. All ids start
                // at -1 so unused rows read as empty.
                int l10 = k5 + j3 + game.battleState.playerSlots;
                game.eventStates.allocate(l10);
                fillShorts(game.eventStates.ids, -1);
                game.orderIds = new short[l10];
                // i11 ends as the highest unit id read from the file; j11 becomes the position in
                // the file of the first record with a nonzero size, which is stored as
                // defaultLevel.
                int i11 = -1;
                int j11 = -1;
                for (int k11 = 0; k11 < k5; k11++) {
                    short word5 = 0;
                    // Each record carries its own row index and is stored there rather than in
                    // loop order, so every index in the file must be below the reserved row count.
                    word5 = (short) dis.readUnsignedShort();
                    game.eventStates.ids[word5] = word5;
                    if (game.eventStates.ids[word5] > i11)
                        i11 = game.eventStates.ids[word5];
                    game.eventStates.types[word5] = (byte) dis.readShort();
                    game.eventStates.atkValues[word5] = dis.readShort();
                    game.eventStates.defValues[word5] = dis.readShort();
                    game.eventStates.rangeValues[word5] = dis.readShort();
                    game.eventStates.sizes[word5] = (byte) dis.readShort();
                    if (game.eventStates.sizes[word5] != 0 && j11 == -1)
                        j11 = k11;
                    short word7 = 0;
                    word7 = dis.readShort();
                    game.eventStates.refIds[word5] = word7;
                    // Fields the file does not carry start at fixed values: tag 1, not alive, and
                    // no cached stats.
                    game.eventStates.tags[word5] = 1;
                    game.eventStates.alive[word5] = false;
                    game.eventStates.statsCache[word5] = null;
                    game.eventStates.baseCache[word5] = null;
                    // The type decides what the reference id names: type 1 an image to flag, type
                    // 2 an animation to queue, and type 3 an entity whose snapshot ids are queued.
                    switch (game.eventStates.types[word5]) {
                        case 1: // '\001'
                            game.imageBank.loaded[word7] = true;
                            break;

                        case 2: // '\002'
                        case 3: // '\003'
                            if (game.eventStates.types[word5] == 2) {
                                addId(word7);
                            } else {
                                // A type 3 unit whose entity is already in the party, or is a
                                // fight NPC whose parent id is this map, is removed by setting its
                                // id, reference and type to -1; otherwise each nonzero id in the
                                // entity's snapshot is queued.
                                boolean flag2 = false;
                                if (game.partyIds != null) {
                                    for (int i12 = 0; i12 < game.partyIds.length; i12++)
                                        if (word7 == game.partyIds[i12]) {
                                            flag2 = true;
                                            break;
                                        }

                                }
                                int l12 = game.fightNpcs.size();
                                for (int i13 = 0; i13 < l12; i13++) {
                                    Node dialogSlot = (Node) game.fightNpcs.elementAt(i13);
                                    if (word7 == dialogSlot.headId && dialogSlot.parentId == game.cameraY) {
                                        flag2 = true;
                                        break;
                                    }
                                }

                                if (!flag2) {
                                    short aword2[] = game.skillTable.snapshot(word7);
                                    int k13 = aword2.length;
                                    for (int j12 = 0; j12 < k13; j12++)
                                        if (aword2[j12] != 0)
                                            addIdShort(aword2[j12]);

                                } else {
                                    game.eventStates.ids[word5] = -1;
                                    game.eventStates.refIds[word5] = -1;
                                    game.eventStates.types[word5] = -1;
                                }
                            }
                            break;
                    }
                    // For a remaining type 3 unit that refers to curSlot: when party slot 0 is
                    // still empty and the entity's flag is 0, this unit becomes slot 0 and
                    // cursorMode is reset to 0; otherwise the entity's kind id is reset to its
                    // sprite id.
                    if (game.eventStates.types[word5] == 3) {
                        if (game.eventStates.refIds[word5] == game.curSlot) {
                            short word1 = game.eventStates.refIds[word5];
                            if (game.eventStates.extra[0] < 0 && game.skillTable.flags[word1] == 0) {
                                game.eventStates.extra[0] = game.eventStates.ids[word5];
                                game.cursorMode = 0;
                            } else {
                                game.skillTable.kindIds[word1] = game.skillTable.spriteIds[word1];
                            }
                        }
                    }
                }

                // Math.max keeps defaultLevel at 0 when no record had a nonzero size and j11
                // stayed -1.
                game.eventStates.defaultLevel = (short) Math.max(0, j11);
                // Each monster gets the next unit id after the highest so far, stored in the row
                // of that id: with units 0..11 and two monsters, the monsters get ids 12 and 13.
                // The row copies the monster's position and facing, and its reference is the
                // animation id in game.timeout, which is queued.
                int l11 = k5;
                for (int k12 = 0; l11 < k5 + j3; k12++) {
                    i11++;
                    int j2 = i11;
                    l11++;
                    game.eventStates.ids[j2] = (short) j2;
                    game.eventStates.types[j2] = 2;
                    game.eventStates.atkValues[j2] = game.monsters[k12].posX;
                    game.eventStates.defValues[j2] = game.monsters[k12].posY;
                    game.eventStates.rangeValues[j2] = game.monsters[k12].facing;
                    game.eventStates.sizes[j2] = 1;
                    game.eventStates.refIds[j2] = (short) game.timeout;
                    game.eventStates.alive[j2] = false;
                    game.eventStates.statsCache[j2] = null;
                    game.eventStates.baseCache[j2] = null;
                    addIdShort((short) game.timeout);
                    // The monster keeps its unit id so code working from the monster can find its
                    // row.
                    game.monsters[k12].actorId = (short) j2;
                }

                // l11 restarts at the last monster row so each saved party member lands in the
                // next row, while i11 keeps counting; the member's new unit id goes into both
                // extra[slot] and the row's id column.
                l11 = (k5 + j3) - 1;
                for (int l12 = 0; l12 < game.learnedCount; l12++) {
                    if (as[l12] != -1) {
                        i11++;
                        l11++;
                        as[l12] = (short) i11;
                        game.eventStates.extra[l12] = as[l12];
                        game.eventStates.ids[l11] = as[l12];
                        game.eventStates.types[l11] = abyte0[l12];
                        game.eventStates.atkValues[l11] = as2[l12];
                        game.eventStates.defValues[l11] = as3[l12];
                        game.eventStates.rangeValues[l11] = as4[l12];
                        // Restored party rows get size 2 whatever size they had before the table
                        // was replaced.
                        game.eventStates.sizes[l11] = 2;
                        game.eventStates.refIds[l11] = as5[l12];
                        game.eventStates.tags[l11] = abyte2[l12];
                        game.eventStates.ranks[l11] = abyte3[l12];
                        game.eventStates.alive[l11] = aflag[l12];
                        game.eventStates.statsCache[l11] = aword0[l12];
                        game.eventStates.baseCache[l11] = aword1[l12];
                        game.eventStates.dirty[l11] = aflag1[l12];
                        game.eventStates.costs[l11] = as6[l12];
                        game.eventStates.counts[l11] = ai[l12];
                        // Queueing the entity's snapshot ids makes the member's animations load
                        // together with the map.
                        short aword3[] = game.skillTable.snapshot(as5[l12]);
                        int i14 = aword3.length;
                        for (int i13 = 0; i13 < i14; i13++) {
                            if (aword3[i13] != 0) {
                                addIdShort(aword3[i13]);
                            }
                        }

                    }
                }

                // slotHistory has one table for every party slot but one, each with historyDepth
                // entries of five shorts.
                if (game.slotHistory == null)
                    game.slotHistory = new short[game.battleState.playerSlots - 1][game.historyDepth][5];
                // arrangeUnits receives the last unit id and the last row used, plus this loader.
                game.arrangeUnits(i11, l11, this);
                game.applyGroupEffects();
                // The listed menu-table rows, when nonzero, name animations queued on every map
                // load; addId drops any already queued by loadMenuUi.
                int i5 = game.actors.rowsA[49];
                if (i5 != 0)
                    addId(i5);
                i5 = game.actors.rowsA[72];
                if (i5 != 0)
                    addId(i5);
                i5 = game.actors.rowsA[73];
                if (i5 != 0)
                    addId(i5);
                i5 = game.actors.rowsA[50];
                if (i5 != 0)
                    addId(i5);
                i5 = game.actors.rowsA[68];
                if (i5 != 0)
                    addId(i5);
                if (game.actors.rowsA[67] != 0)
                    addId(game.actors.rowsA[67]);
                if (game.actors.rowsA[51] != 0)
                    addId(game.actors.rowsA[51]);
                if (game.actors.rowsA[52] != 0)
                    addId(game.actors.rowsA[52]);
                dis.close();
                is.close();
            }
        } catch (Exception exception1) {

            // A failed read is only logged; the prop pass and the fade below still run on whatever
            // part of the table was built.
            System.out.println("read Map " + exception1.toString());
        }
        // Applies saved per-map changes: each Cell whose itemId equals this map id names a unit
        // row in count, and rows of size 0 are left alone.
        for (int k2 = 0; k2 < game.unitList.size(); k2++) {
            Cell prop = (Cell) game.unitList.elementAt(k2);
            if (prop == null)
                continue;
            if (prop.count >= 0 && prop.itemId == game.cameraY) {
                short k4 = prop.count;
                if (game.eventStates.sizes[k4] == 0 || k4 < 0)
                    continue;
                if (prop.kind >= 0) {
                    // A negative level turns the change into kind 4, which removes the unit from
                    // the map.
                    if (prop.level < 0)
                        prop.kind = 4;
                    game.eventStates.types[k4] = prop.kind;
                    boolean flag2 = false;
                    // Kind 3 goes through the kind 2 branch, which queues level as an animation
                    // id; instead of replacing the row's reference, it sets the referenced
                    // entity's kind id to level, and the Cell's kind is set back to 3 afterwards.
                    if (prop.kind == 3) {
                        flag2 = true;
                        prop.kind = 2;
                    }
                    switch (prop.kind) {
                        default:
                            break;

                        case 1: // '\001'
                        case 2: // '\002'
                        case 3: // '\003'
                            if (prop.kind == 1)
                                game.imageBank.loaded[prop.level] = true;
                            else if (prop.kind == 2)
                                addIdShort(prop.level);
                            else {
                                short aword4[] = game.skillTable.snapshot(prop.level);
                                int j14 = aword4.length;
                                for (int j13 = 0; j13 < j14; j13++)
                                    if (aword4[j13] != 0)
                                        addIdShort(aword4[j13]);

                            }
                            if (flag2) {
                                short word6 = game.eventStates.refIds[k4];
                                game.skillTable.kindIds[word6] = prop.level;
                            } else {
                                game.eventStates.refIds[k4] = prop.level;
                            }
                            game.eventStates.statsCache[k4] = null;
                            game.eventStates.baseCache[k4] = null;
                            game.eventStates.tags[k4] = 1;
                            game.eventStates.costs[k4] = 1;
                            game.eventStates.counts[k4] = 1;
                            // For an animation the tag becomes that animation's frame count from
                            // battleData, so a 6-frame animation gives tag 6.
                            if (prop.kind == 2) {
                                short animId = prop.level;
                                game.eventStates.tags[k4] = game.battleData.frameCounts[animId];
                            }
                            if (flag2)
                                prop.kind = 3;
                            break;
                        case 4: // '\004'
                            // Kind 4 clears the row's id and reference, drops cached stats and
                            // marks the row alive.
                            game.eventStates.ids[k4] = -1;
                            game.eventStates.refIds[k4] = -1;
                            game.eventStates.statsCache[k4] = null;
                            game.eventStates.baseCache[k4] = null;
                            game.eventStates.alive[k4] = true;
                            break;
                    }
                }
                // A locked Cell overwrites the row's atkValues, defValues and rangeValues, the
                // columns that hold a monster's position and facing, with costB, costC and costD,
                // after any kind change above.
                if (prop.locked && game.eventStates != null) {
                    game.eventStates.statsCache[k4] = null;
                    game.eventStates.baseCache[k4] = null;
                    game.eventStates.atkValues[k4] = prop.costB;
                    game.eventStates.defValues[k4] = prop.costC;
                    game.eventStates.rangeValues[k4] = prop.costD;
                }
            }
        }

        // Entities are re-sorted once every row and prop change is final.
        game.sceneTicker.sortEntities();
        // Outside screen mode 200 the fade runs in a busy loop on the calling thread: each pass
        // steps the fade, advances frameTick and forces a synchronous repaint, until fadeAmount
        // gets within 10 of fadeMax.
        if (game.screenMode != 200) {
            game.setFade(100, 25);
            while (game.fadeAmount < game.fadeMax - 10) {
                game.fadeIn();
                game.frameTick++;
                ((Canvas) game.canvas).repaint();
                ((Canvas) game.canvas).serviceRepaints();
            }
            game.resetFade();
        }
        // loadStartTime records when this map finished loading.
        game.loadStartTime = System.currentTimeMillis();
    }

    // Restore game state from RMS save data, or load the current map when no save was read
    public void restoreGame() {
        // Either replays the save selected by cursorIndex or, when none was read, loads the map in
        // cameraY from scratch; on success both paths set loading false and ready true.
        // markGameInProgress runs on every path except an early return for a pending reset.
        if (game.resetRequested)
            return;
        game.pendingQueue.clear();
        boolean readRMS = false;
        if (game.loadSavePending) {
            System.out.println("读取进度 !!需要确保游戏数据已经重置！！");
            game.loadRecords();
            game.loadSavePending = false;
            // Records of four bytes or fewer are treated as empty, so the fresh map load below
            // runs instead.
            if (game.recordSizes[game.cursorIndex] > 4) {
                int debug = 0;
                try {
                    readRMS = true;
                    // Save layout in read order: int and long header values, name, party count
                    // with per-member shorts, items, merge table, props, task layers, fight NPCs,
                    // map id, positions and per-member data, extra bytes, battle stats, entity
                    // stats and flags. A writer must keep exactly this order and these widths; the
                    // two header values are read only to advance the stream.
                    ByteArrayInputStream ai = new ByteArrayInputStream(game.recordData[game.cursorIndex]);
                    DataInputStream dis = new DataInputStream(ai);
                    int version = dis.readInt();
                    long saveTime = dis.readLong();
                    int playerNameLen = dis.readInt();
                    game.playerName = "";
                    for (int i = 0; i < playerNameLen; i++) {
                        game.playerName += dis.readChar();
                    }

                    // flagCount is the number of party members; the shorts after it are skipped
                    // here, and the members themselves are taken from partyMembers[cursorIndex]
                    // once the map is loaded.
                    int flagCount = dis.readShort();
                    for (int i = 0; i < flagCount; i++) {
                        dis.readShort();
                    }

                    // These start values are set before the flags array is replaced from the save
                    // near the end.
                    game.flags[0] = true;
                    game.flags[1] = false;
                    game.loadStage2 = 0;
                    debug = 1;
                    // Items are stored as a short count of (short id, int amount) pairs.
                    int itemCount = dis.readShort();
                    game.itemIds = new short[itemCount];
                    game.itemCounts = new int[itemCount];
                    for (int i = 0; i < itemCount; i++) {
                        game.itemIds[i] = dis.readShort();
                        game.itemCounts[i] = dis.readInt();
                    }

                    debug = 2;
                    // A merge length of -1 keeps the current mergeTable; any other value replaces
                    // it with rows each written as a short length and that many shorts.
                    int mergeLen = dis.readShort();
                    if (mergeLen != -1) {
                        game.mergeTable = null;
                        game.mergeTable = new int[mergeLen][];
                        for (int i = 0; i < mergeLen; i++) {
                            int arr2len = dis.readShort();
                            game.mergeTable[i] = new int[arr2len];
                            for (int j = 0; j < arr2len; j++) {
                                game.mergeTable[i][j] = dis.readShort();
                            }

                        }

                    }
                    // A level above zero for the skill with this name sets isEventRunning; it is
                    // only set here, not cleared.
                    if (game.getSkillLevel(game.findSkillIndex("神农锄")) > 0)
                        game.isEventRunning = true;
                    debug = 3;
                    // Props replace unitList; loadMap applies them to the unit table, so they must
                    // be in place before loadMap runs below.
                    int propCount = dis.readShort();
                    game.unitList = new Vector();
                    for (int i = 0; i < propCount; i++) {
                        Cell prop = new Cell();
                        prop.itemId = dis.readShort();
                        prop.count = dis.readShort();
                        prop.kind = dis.readByte();
                        prop.level = dis.readShort();
                        prop.locked = dis.readBoolean();
                        prop.costA = dis.readShort();
                        prop.costB = dis.readShort();
                        prop.costC = dis.readShort();
                        prop.costD = dis.readShort();
                        game.unitList.addElement(prop);
                    }

                    debug = 4;
                    // One layer byte is read per loaded task record, so the task table must
                    // already be loaded with the same count the save was written with.
                    int layerCount = game.eventLinks.length;
                    for (int i = 0; i < layerCount; i++) {
                        game.eventLinks[i].layer = dis.readByte();
                    }

                    // Each fight NPC restores its entity's kind id, optional slot and extra lists,
                    // optional per-stat item and effect lists, and four timing values, writing the
                    // same data into skillTable and into a Node kept in fightNpcs. A list length
                    // of 0 or less reads no values for that list.
                    game.fightNpcs.removeAllElements();
                    int fightnpcnum = dis.readInt();
                    debug = 10;
                    for (int i = 0; i < fightnpcnum; i++) {
                        Node dialogSlot = new Node();
                        short readShort4 = dis.readShort();
                        short k15 = readShort4;
                        dialogSlot.headId = (short) readShort4;
                        game.skillTable.kindIds[k15] = dis.readShort();
                        dialogSlot.tailId = game.skillTable.kindIds[k15];
                        short slotTableslotsTableLen = dis.readShort();
                        if (slotTableslotsTableLen > 0) {
                            game.skillTable.slotsTable[k15] = new short[slotTableslotsTableLen];
                            dialogSlot.pathA = new short[slotTableslotsTableLen];
                            for (int l = 0; game.skillTable.slotsTable[k15] != null && l < slotTableslotsTableLen; l++) {
                                dialogSlot.pathA[l] = game.skillTable.slotsTable[k15][l] = dis.readShort();
                            }

                        }
                        short slotTableextraListsLen = dis.readShort();
                        if (slotTableextraListsLen > 0) {
                            game.skillTable.extraLists[k15] = new short[slotTableextraListsLen];
                            dialogSlot.pathB = new short[slotTableextraListsLen];
                            for (int l = 0; game.skillTable.extraLists[k15] != null && l < slotTableextraListsLen; l++) {
                                dialogSlot.pathB[l] = game.skillTable.extraLists[k15][l] = dis.readShort();
                            }

                        }

                        // A positive marker means statNames.length pairs of ints follow.
                        if (dis.readShort() > 0) {
                            game.skillTable.itemLists[k15] = new int[game.statNames.length];
                            game.skillTable.effectLists[k15] = new int[game.statNames.length];
                            dialogSlot.costsA = new int[game.statNames.length];
                            dialogSlot.costsB = new int[game.statNames.length];
                            for (int l = 0; game.skillTable.itemLists[k15] != null
                                    && l < game.skillTable.itemLists[k15].length; l++) {
                                game.skillTable.itemLists[k15][l] = dis.readInt();
                                dialogSlot.costsA[l] = game.skillTable.itemLists[k15][l];
                                game.skillTable.effectLists[k15][l] = dis.readInt();
                                dialogSlot.costsB[l] = game.skillTable.effectLists[k15][l];
                            }

                        }
                        dialogSlot.parentId = game.skillTable.delays[k15] = dis.readShort();
                        dialogSlot.childId = game.skillTable.durations[k15] = dis.readShort();
                        dialogSlot.prevId = game.skillTable.bonuses[k15] = dis.readShort();
                        dialogSlot.nextId = game.skillTable.modifiers[k15] = dis.readShort();
                        game.fightNpcs.addElement(dialogSlot);
                    }

                    // cameraY is now the saved map; loadEvents and loadMap then rebuild it using
                    // the props and fight NPCs just read, so this order must hold.
                    game.cameraY = dis.readShort();
                    game.mapKey = game.cameraY + "";
                    game.loading = true;
                    game.ready = false;
                    game.resetMapState();
                    game.stepCounter = 0;
                    loadEvents(game.cameraY);
                    loadMap(game.mapKey);
                    debug = 5;

                    // Members are joined only after loadMap has built the unit table they are
                    // placed into.
                    for (int i = 0; i < flagCount; i++) {
                        int member = game.partyMembers[game.cursorIndex][i];
                        game.joinParty(member, this);
                    }

                    // The leader's row, found through slot 0, gets the saved position and facing
                    // and size 2.
                    game.cursorMode = dis.readShort();
                    short cursorSlot = game.eventStates.getLongValue(0);
                    game.eventStates.atkValues[cursorSlot] = dis.readShort();
                    game.eventStates.defValues[cursorSlot] = dis.readShort();
                    game.eventStates.rangeValues[cursorSlot] = dis.readShort();
                    game.eventStates.sizes[cursorSlot] = 2;
                    debug = 6;
                    // Each later member copies the position of the member before it, so the whole
                    // party starts on the leader's tile; every member then reads its skill-use
                    // list as a byte count of shorts.
                    for (int i = 0; i < flagCount; i++) {
                        if (i != 0) {
                            game.extraFlags[i] = dis.readBoolean();
                            short slotA = game.eventStates.getLongValue(i - 1);
                            short slotB = game.eventStates.getLongValue(i);
                            game.eventStates.atkValues[slotB] = game.eventStates.atkValues[slotA];
                            game.eventStates.defValues[slotB] = game.eventStates.defValues[slotA];
                            game.eventStates.rangeValues[slotB] = game.eventStates.rangeValues[slotA];
                        }
                        int arrlen = dis.readByte();
                        game.battleState.skillUses[i] = null;
                        game.battleState.skillUses[i] = new int[arrlen];
                        for (int j = 0; j < arrlen; j++) {
                            game.battleState.skillUses[i][j] = dis.readShort();
                        }
                        // When the member's entity has a type 3 row, its kind id is checked
                        // against four alternate sprite columns and both key-code lists.
                        int slotA = game.partyIds[i];
                        int slotB = game.eventStates.findIndex(slotA, 3);
                        if (slotB != -1) {
                            game.updateSlotColor(game.skillTable.kindIds[slotA], slotA, slotB);
                            boolean flag4 = false;
                            if (game.skillTable.kindIds[slotA] == game.skillTable.offsetsY[slotA]
                                    || game.skillTable.kindIds[slotA] == game.skillTable.colors[slotA]
                                    || game.skillTable.kindIds[slotA] == game.skillTable.lifetimes[slotA]
                                    || game.skillTable.kindIds[slotA] == game.skillTable.offsetsX[slotA])
                                flag4 = true;
                            for (int j = 0; j < game.keyCodesB.length; j++) {
                                if (game.skillTable.kindIds[slotA] == game.keyCodesB[j]) {
                                    flag4 = true;
                                    break;
                                }
                            }

                            for (int j = 0; j < game.keyCodesA.length; j++) {
                                if (game.skillTable.kindIds[slotA] == game.keyCodesA[j]) {
                                    flag4 = true;
                                    break;
                                }
                            }

                            // If the named skill has a level, the kind id is set for rank 2, 4, 6
                            // or 8 from offsetsX, colors, lifetimes or offsetsY, and continue
                            // skips the rest of this member's handling; other ranks keep the
                            // current kind id.
                            if (flag4) {
                                if (game.getSkillLevel(game.findSkillIndex("汗血宝马")) > 0) {
                                    game.forceTarget = true;
                                    game.moveSpeed = 8;
                                    if (game.eventStates.ranks[slotB] == 2)
                                        game.skillTable.kindIds[slotA] = game.skillTable.offsetsX[slotA];
                                    else if (game.eventStates.ranks[slotB] == 4)
                                        game.skillTable.kindIds[slotA] = game.skillTable.colors[slotA];
                                    else if (game.eventStates.ranks[slotB] == 6)
                                        game.skillTable.kindIds[slotA] = game.skillTable.lifetimes[slotA];
                                    else if (game.eventStates.ranks[slotB] == 8)
                                        game.skillTable.kindIds[slotA] = game.skillTable.offsetsY[slotA];
                                    continue;
                                }
                                // Otherwise the unit is centred, its caches cleared, its kind id
                                // reset by rank to the sprite, buff, debuff or skill id (sprite id
                                // for any other rank), and it is uncentred before a reachable
                                // target is looked up for that rank.
                                game.battleRenderer.centerUnit(slotB);
                                game.eventStates.statsCache[slotB] = null;
                                game.eventStates.baseCache[slotB] = null;
                                switch (game.eventStates.ranks[slotB]) {
                                    case 2: // '\002'
                                        game.skillTable.kindIds[slotA] = game.skillTable.spriteIds[slotA];
                                        break;

                                    case 4: // '\004'
                                        game.skillTable.kindIds[slotA] = game.skillTable.buffIds[slotA];
                                        break;

                                    case 6: // '\006'
                                        game.skillTable.kindIds[slotA] = game.skillTable.debuffIds[slotA];
                                        break;

                                    case 8: // '\b'
                                        game.skillTable.kindIds[slotA] = game.skillTable.skillIds[slotA];
                                        break;

                                    default:
                                        game.skillTable.kindIds[slotA] = game.skillTable.spriteIds[slotA];
                                        break;
                                }
                                byte abyte1 = game.eventStates.ranks[slotB];
                                game.battleRenderer.uncenterUnit(slotB);
                                game.battleRenderer.findReachableTarget(abyte1);
                            }
                        }
                    }

                    debug = 7;
                    // extraData grows to the saved length when shorter, keeping old bytes and
                    // zeroing the new ones: 100 existing bytes and a saved length of 120 keep
                    // bytes 0..99 and zero 100..119 before all 120 are read from the save.
                    int l16 = dis.readInt();
                    if (l16 > game.extraData.length) {
                        int i3 = 0;
                        if (game.extraData != null)
                            i3 = game.extraData.length;
                        byte bb[] = new byte[i3];
                        for (int k2 = 0; k2 < i3; k2++)
                            bb[k2] = game.extraData[k2];

                        game.extraData = new byte[l16];
                        for (int j2 = 0; j2 < i3; j2++)
                            game.extraData[j2] = bb[j2];

                        bb = null;
                        for (int k3 = i3; k3 < game.extraData.length; k3++)
                            game.extraData[k3] = 0;

                    }
                    for (int i17 = 0; i17 < l16; i17++) {
                        game.extraData[i17] = dis.readByte();
                    }

                    debug = 8;
                    // Per battle unit: its id, a current and a maximum value for each stat, the
                    // sealed flag and status value 5.
                    for (int i = 0; game.battleState != null && i < game.battleState.unitIds.length; i++) {
                        game.battleState.unitIds[i] = dis.readShort();
                        for (int j = 0; j < game.battleState.stats[i].length; j++) {
                            game.battleState.stats[i][j] = dis.readInt();
                            game.battleState.maxStats[i][j] = dis.readInt();
                        }

                        game.battleState.sealed[i] = dis.readBoolean();
                        game.battleState.statusValues[i][5] = dis.readInt();
                    }

                    debug = 9;
                    game.expMultiplier = dis.readShort();
                    game.actionCount = dis.readShort();
                    int skillLen = game.skillTable.parentIds.length;
                    int l3 = game.statNames.length;
                    int i18 = 0;
                    // Only entities with flag 0 have a saved stats row, read as statNames.length
                    // ints each; the counter i18 is not used afterwards.
                    for (int m3 = 0; m3 < skillLen; m3++) {
                        if (game.skillTable.flags[m3] == 0) {
                            for (int k4 = 0; k4 < l3; k4++) {
                                i18++;
                                game.skillTable.statsTable[m3][k4] = dis.readInt();
                            }

                        }
                    }

                    // Party rows are reset to tag 1 and size 2 with their cached stats cleared.
                    if (game.eventStates.extra != null) {
                        for (int j4 = 0; j4 < game.learnedCount; j4++) {
                            short word8 = game.eventStates.getLongValue(j4);
                            short word4 = game.eventStates.refIds[word8];
                            game.eventStates.tags[word8] = 1;
                            game.eventStates.sizes[word8] = 2;
                            game.eventStates.statsCache[word8] = null;
                            game.eventStates.baseCache[word8] = null;
                        }

                    }
                    // The flags array is replaced wholesale, so the values given to flags[0] and
                    // flags[1] earlier are overwritten by the saved ones.
                    game.flags = new boolean[game.flagCount];
                    for (int i = 0; i < game.flags.length; i++)
                        game.flags[i] = dis.readBoolean();

                    game.loadStage2 = dis.readByte();
                    // arrangeUnits gets ids.length - 4 + learnedCount as both arguments; 20 rows
                    // and 4 members give 20.
                    int l4 = (game.eventStates.ids.length - 4) + game.learnedCount;
                    game.arrangeUnits(l4, l4, this);
                    game.sceneTicker.sortEntities();
                    game.loading = false;
                    game.ready = true;
                    game.loadCount = 0;
                } catch (Exception e) {
                    // Any failure sets readRMS false, so the fallback below loads cameraY, which
                    // already holds the saved map if the failure came after the map id was read.
                    System.out.println("readRMS:" + e.toString() + " debug " + debug);
                    readRMS = false;
                }
            }
            // Cached record bytes are dropped whether parsing worked or not; recordData needs
            // maxSlot + 1 entries.
            for (int i = 0; i <= game.maxSlot; i++)
                game.recordData[i] = null;

        }
        // Fresh start: events and map for cameraY are loaded, and when no member has joined, the
        // party starts from the entity referenced by slot 0's row.
        if (!readRMS) {
            int debug = 0;
            try {
                game.mapKey = game.cameraY + "";
                game.loading = true;
                game.ready = false;
                game.stepCounter = 0;
                loadEvents(game.cameraY);
                debug = 1;
                // System.gc asks the VM to free memory between loading events and building the
                // map's tables.
                System.gc();
                loadMap(game.mapKey);
                debug = 2;
                if (game.partySize() == 0) {
                    short word9 = game.eventStates.getLongValue(0);
                    game.startParty(game.eventStates.refIds[word9]);
                }
                game.loading = false;
                game.ready = true;
                game.loadCount = 0;
                debug = 4;
            } catch (Exception e) {
                System.out.println("error at loadSave " + e + " " + debug);
            }
        }
        game.markGameInProgress();
    }

    // Mark a picture as loaded (short version)
    public void markPicLoadedShort(short word0) {
        markPicLoaded(word0);
    }

    // Mark a picture as loaded in the image bank
    public void markPicLoaded(int i) {
        // Negative ids mean no image and are ignored.
        if (i < 0)
            return;
        game.imageBank.loaded[i] = true;
    }

    // Add an ID to the load buffer (short version)
    public void addIdShort(short word0) {
        addId(word0);
    }

    // Add an ID to the list, checking for duplicates first
    public void addId(int i) {
        // Scans for duplicates; addIdChecked with false appends without the scan.
        addIdChecked(i, true);
    }

    // Add an ID to the list with optional duplicate checking
    public void addIdChecked(int i, boolean flag) {
        // The duplicate check is a linear scan of idList, so adding to a list of 3 ids costs three
        // comparisons; negative ids are ignored.
        if (i < 0)
            return;
        boolean flag1 = false;
        if (flag) {
            int l = idList.size();
            for (int k = 0; k < l; k++)
                if (((Integer) idList.elementAt(k)).intValue() == i) {
                    flag1 = true;
                    break;
                }

        }
        if (!flag1)
            idList.addElement(new Integer(i));
    }

    // Read an array of integers from comma-separated string in stream
    public int[] readIntList(DataInputStream dis) {
        // Counts commas first and reads one value per comma, so each value must be followed by a
        // comma: "1,2,3," gives {1, 2, 3}. Each piece is trimmed and parsed with parseIntSafe, so
        // a non-numeric piece becomes -1.
        String s = readString(dis);
        int l = s.length();
        int k = 0;
        for (int j = 0; j < l; j++) {
            j = s.indexOf(",", j);
            if (j < 0)
                break;
            k++;
        }

        int ai[] = new int[k];
        int j1 = 0;
        int k1 = s.indexOf(",");
        int l1 = 0;
        for (; l1 < k && k1 >= 0; l1++) {
            ai[l1] = parseIntSafe(s.substring(j1, k1).trim());
            j1 = k1;
            j1++;
            k1 = s.indexOf(",", j1);
        }

        return ai;
    }

    // Read an array of shorts from comma-separated string in stream
    public short[] readShortList(DataInputStream dis) {
        // Same parsing as readIntList with each value narrowed to short, so "70000," gives 4464.
        String s = readString(dis);
        int l = s.length();
        int k = 0;
        for (int j = 0; j < l; j++) {
            j = s.indexOf(",", j);
            if (j < 0)
                break;
            k++;
        }

        short aword0[] = new short[k];
        int j1 = 0;
        int k1 = s.indexOf(",");
        int l1 = 0;
        for (; l1 < k && k1 >= 0; l1++) {
            aword0[l1] = (short) parseIntSafe(s.substring(j1, k1).trim());
            j1 = k1;
            j1++;
            k1 = s.indexOf(",", j1);
        }

        return aword0;
    }

    // Load game configuration from Var resource file
    public void loadVarConfig() {
        // Reads the Var file: an int, then a long fixed sequence of length-prefixed char strings,
        // each taken as text by readString or as a number by readIntValue. Fields are matched
        // purely by position, so a value that is read and dropped still has to be read to keep the
        // later fields aligned.
        try {
            InputStream is = this.getClass().getResourceAsStream("/" + "Var");
            DataInputStream dis = new DataInputStream(is);
            if (dis != null) {
                // The platform value read from the file is replaced by 0, so the switch takes the
                // 0/11 branch and lowers layoutPadding by 3.
                game.platform = (byte) dis.readInt();
                game.platform = 0;
                System.out.println("### intPlat:" + game.platform);
                switch (game.platform) {
                    case 5: // '\005'
                        game.layoutPadding -= 4;
                        break;

                    case 6: // '\006'
                    case 7: // '\007'
                        game.layoutPadding -= 3;
                        break;
                    case 11:
                    case 0:
                        game.layoutPadding -= 3;
                        break;

                    case 8: // '\b'
                        game.layoutPadding -= 3;
                        break;

                    case 10: // '\n'
                        game.layoutPadding -= 2;
                        break;

                    case 9: // '\t'
                    case 12: // '\f'
                        game.skipFlag = true;
                        break;
                    case 2:
                        game.layoutPadding -= 2;
                        break;
                }
                game.spawnX = readIntValue(dis);
                game.spawnY = readIntValue(dis);
                game.spawnZ = readIntValue(dis);
                game.introText = readString(dis);
                game.helpText = readString(dis);
                game.hintText = readString(dis);
                game.footerText = readString(dis);
                game.noticeText = readString(dis);
                game.labelText = readString(dis);
                game.prefixText = readString(dis);
                game.suffixText = readString(dis);
                game.unitText = readString(dis);
                // cameraY here is the starting map id, also kept in startMapId.
                game.cameraY = readIntValue(dis);
                game.startMapId = game.cameraY;
                game.viewX = readIntValue(dis);
                game.viewY = readIntValue(dis);
                game.scrollMin = readIntValue(dis);
                game.scrollMax = readIntValue(dis);
                game.pathY = readIntValue(dis);
                game.cellCount = readIntValue(dis);
                game.cellOffset = readIntValue(dis);
                // The scroll and view values just read are replaced by derived ones: scrollMin is
                // the screen width, scrollMax is pathY * cellOffset + 10 and viewY is screenHeight
                // - scrollMax; pathY 3, cellOffset 20 and a 320-pixel screen give scrollMax 70 and
                // viewY 250.
                game.scrollMin = game.screenWidth;
                game.scrollMax = (game.pathY * game.cellOffset) + 10;
                game.viewX = 0;
                game.viewY = (game.screenHeight - game.scrollMax);
                game.curSlot = readIntValue(dis);
                game.targetId = game.curSlot;
                game.cfgK = readIntValue(dis);
                game.cfgH = readIntValue(dis);
                game.cfgI = readIntValue(dis);
                game.cfgJ = readIntValue(dis);
                game.tipA = readString(dis);
                game.tipB = readString(dis);
                game.tipC = readString(dis);
                game.tipD = readString(dis);
                // Text options count as true only when the string is exactly "1".
                if (readString(dis).equals("1"))
                    game.flagA = true;
                else
                    game.flagA = false;
                if (readString(dis).equals("1"))
                    game.flagB = true;
                else
                    game.flagB = false;
                if (readString(dis).equals("1"))
                    game.flagC = true;
                else
                    game.flagC = false;
                if (readString(dis).equals("1"))
                    game.flagD = true;
                else
                    game.flagD = false;
                game.valueK = readIntValue(dis);
                // Two values are read and dropped to keep later fields aligned.
                readIntValue(dis);
                readIntValue(dis);
                game.valueG = readIntValue(dis);
                game.valueC = readIntValue(dis);
                game.valueJ = readIntValue(dis);
                game.valueD = readIntValue(dis);
                if (readString(dis).equals("1"))
                    game.flagE = true;
                else
                    game.flagE = false;
                if (readString(dis).equals("1"))
                    game.flagF = true;
                else
                    game.flagF = false;
                game.lastInput = readIntValue(dis);
                game.lastSelection = readIntValue(dis);
                game.selectedIndex = readIntValue(dis);
                game.hoverIndex = readIntValue(dis);
                // An int list is read and dropped for the same reason.
                readIntList(dis);
                game.caseValue = readIntValue(dis);
                game.hValue = readIntValue(dis);
                if (readIntValue(dis) == 1)
                    game.flagG = true;
                else
                    game.flagG = false;
                // flagG is set false after its value is read, so the stored value only advances
                // the stream.
                game.flagG = false;
                game.slotTotal = readIntValue(dis);
                game.pressedIndex = readIntValue(dis);
                // Numeric options count as true only when they parse to 1; flagH and flagI each
                // add a menu entry in loadMenuUi, so this config has to be read first.
                if (readIntValue(dis) == 1)
                    game.flagH = true;
                else
                    game.flagH = false;
                if (readIntValue(dis) == 1)
                    game.flagI = true;
                else
                    game.flagI = false;
                game.defaultName = readString(dis);
                // These lists use readIntList, so each stored value must be followed by a comma.
                game.primaryIds = readIntList(dis);
                game.secondaryIds = readIntList(dis);
                game.defaultIds = readIntList(dis);
                game.grassTypes = readIntList(dis);
                game.extraIds = readIntList(dis);
                game.lastIds = readIntList(dis);
                // bitmapIds must already have at least three slots.
                game.bitmapIds[0] = readShortList(dis);
                game.bitmapIds[1] = readShortList(dis);
                game.bitmapIds[2] = readShortList(dis);
                if (readIntValue(dis) == 1)
                    game.soundEnabled = true;
                else
                    game.soundEnabled = false;
                game.cfgA = readIntValue(dis);
                game.cfgB = readIntValue(dis);
                game.cfgC = readIntValue(dis);
                game.cfgD = readIntValue(dis);
                game.cfgE = readIntValue(dis);
                if (readIntValue(dis) == 1)
                    game.musicEnabled = true;
                else
                    game.musicEnabled = false;
                game.colorGrayDark = readIntValue(dis);
                game.colorBorder = readIntValue(dis);
                game.colorCyan = readIntValue(dis);
                game.colorDark = readIntValue(dis);
                game.colorFrame = readIntValue(dis);
                game.colorBlue = readIntValue(dis);
                game.colorGreen = readIntValue(dis);
                game.colorExtra = readIntValue(dis);
                if (readIntValue(dis) == 1)
                    game.roundCorners = true;
                else
                    game.roundCorners = false;
                game.configT = readString(dis);
                game.currentPage = readIntValue(dis);
                game.configH = readIntValue(dis);
                game.configJ = readIntValue(dis);
                game.targetIndex = readIntValue(dis);
                // clampNpcLevels runs once every value is in place.
                game.clampNpcLevels();
                dis.close();
            }
        } catch (Exception exception) {
            // A failure is logged; fields read before it keep their new values and later ones keep
            // their old values.
            System.out.println(exception.toString());
        }
    }

    // Read a text resource as string from JAR package
    public String readResourceText(String filename) {
        // Returns the text stored as an int length followed by that many chars; a missing resource
        // or a short file returns whatever was read, possibly the empty string.
        String string = new String();
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream("/" + filename);
            dis = new DataInputStream(is);
            if (dis != null) {
                int l = dis.readInt();
                for (int i = 0; i < l; i++) {
                    string += dis.readChar();
                }
            }
        } catch (Exception exception) {
            System.out.println(exception.toString());
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception e) {
            }
        }
        return string;
    }

    // Load a random tip from Tips resource file
    public void loadTips() {
        // Tips starts with the tip count, followed by one int per tip: randomInt(totalLen) picks
        // an entry by skipping four bytes per earlier entry, its int is skipped over as a byte
        // count, and the length-prefixed text there goes into actors.thirdName. Picking entry 3
        // skips 12 bytes. Errors are ignored, leaving the old text or a partial one.
        try {
            InputStream is = this.getClass().getResourceAsStream("/" + "Tips");
            DataInputStream dis = new DataInputStream(is);
            if (dis != null) {
                int totalLen = dis.readInt();
                dis.skip(game.randomInt(totalLen) << 2);
                int len = dis.readInt();
                dis.skip(len);
                len = dis.readInt();
                game.actors.thirdName = "";
                for (int i = 0; i < len; i++)
                    game.actors.thirdName += dis.readChar();
                dis.close();
            }
        } catch (Exception exception) {
        }
    }

    // Read a length-prefixed string and parse it as an integer
    public int readIntValue(DataInputStream dis) {
        // Reads a string in the readString layout and parses it, so "42" gives 42, while
        // non-numeric text, an empty string or a read error gives -1. Unlike readString, read
        // errors are not logged here.
        int l = 0;
        String string = "";
        try {
            int i = dis.readInt();
            for (int k = 0; k < i; k++) {
                string += dis.readChar();
            }
        } catch (Exception exception) {
        }
        l = parseIntSafe(string);
        return l;
    }

    // Read length-prefixed string from DataInputStream
    public String readString(DataInputStream dis) {
        // Layout: an int length, then that many chars of two bytes each. On an error the chars
        // read so far are returned and the stream may stop partway through the field.
        String string = "";
        try {
            int l = dis.readInt(); // Read string length
            for (int i = 0; i < l; i++) {
                string += dis.readChar(); // Read each character
            }
        } catch (Exception exception) {
            System.out.println("error at readString " + exception);
        }
        return string;
    }

    // Load attribute names from Att resource file
    public void loadAttributes() {
        // Runs once: an existing statNames returns at once. The name count sizes the stat arrays
        // built in loadFight, loadProfessions and restoreGame, so this has to run before them.
        if (game.statNames != null)
            return;
        try {
            InputStream is = null;
            DataInputStream dis = null;
            is = this.getClass().getResourceAsStream("/" + "Att");
            if (is != null)
                dis = new DataInputStream(is);
            if (dis != null) {
                // The name count and each name length are single signed bytes; each name is built
                // up from its chars.
                game.statNames = new String[dis.readByte()];
                for (int i = 0; i < game.statNames.length; i++) {
                    game.statNames[i] = "";
                    byte byte0 = dis.readByte();
                    for (int i1 = 0; i1 < byte0; i1++)
                        game.statNames[i] += dis.readChar();

                }

                // initStatIndices runs only after every name has been read.
                game.initStatIndices();
                dis.close();
                is = null;
            }
        } catch (Exception exception) {
        }
    }

    public void doNothing() {
    }

    /**
     * Reads the Pic header once: an int that is skipped, the image count, then per image its id
     * followed by two ints and seven shorts. The arrays are indexed by id, while indexes keeps the
     * ids in file order for loadPicImages; every path returns true, even when reading fails.
     */
    public final boolean loadPicHeaders() {
        if (game.imageBank.ids != null) {
            return true;
        }
        try {
            java.io.InputStream in = null;
            java.io.DataInputStream is = null;
            in = this.getClass().getResourceAsStream("/" + "Pic");
            if (in != null) {
                is = new java.io.DataInputStream(in);
            }
            if (is != null) {
                is.readInt();
                int imageCount = is.readInt();
                game.imageBank.ids = new short[imageCount];
                game.imageBank.indexes = new short[imageCount];
                game.imageBank.offsets = new int[imageCount];
                game.imageBank.sizes = new int[imageCount];
                game.imageBank.widths = new short[imageCount];
                game.imageBank.heights = new short[imageCount];
                game.imageBank.xOffsets = new short[imageCount];
                game.imageBank.yOffsets = new short[imageCount];
                game.imageBank.frameWidths = new short[imageCount];
                game.imageBank.frameHeights = new short[imageCount];
                game.imageBank.flags = new short[imageCount];
                game.imageBank.images = new Image[imageCount];
                game.imageBank.loaded = new boolean[imageCount];
                // Ids index the arrays directly, so each id must be below the image count.
                for (short imageIndex = 0; imageIndex < imageCount; imageIndex++) {
                    short imageId = is.readShort();
                    game.imageBank.ids[imageId] = imageId;
                    game.imageBank.indexes[imageIndex] = imageId;
                    game.imageBank.offsets[imageId] = is.readInt();
                    game.imageBank.sizes[imageId] = is.readInt();
                    game.imageBank.widths[imageId] = is.readShort();
                    game.imageBank.heights[imageId] = is.readShort();
                    game.imageBank.xOffsets[imageId] = is.readShort();
                    game.imageBank.yOffsets[imageId] = is.readShort();
                    game.imageBank.frameWidths[imageId] = is.readShort();
                    game.imageBank.frameHeights[imageId] = is.readShort();
                    game.imageBank.flags[imageId] = is.readShort();
                    // Every image starts unflagged; the map, event and animation loaders flag the
                    // ones in use.
                    game.imageBank.loaded[imageId] = false;
                }

                is.close();
                in = null;
                is = null;
            }
        } catch (Exception inErr) {
            return true;
        }
        return true;
    }

    /**
     * Decodes one image on demand: reopens Pic, skips to the entry's offset, reads its size in
     * bytes and creates the Image. It returns true at once if the image is already decoded; an
     * OutOfMemoryError while allocating or decoding triggers System.gc and one retry, and a second
     * failure or any exception returns false.
     */
    public final boolean loadPicImage(int index) {
        if (game.imageBank.images[index] != null) {
            return true;
        }
        boolean success = true;
        InputStream in = null;
        DataInputStream is = null;
        try {
            in = this.getClass().getResourceAsStream("/" + "Pic");
            if (in != null) {
                is = new DataInputStream(in);
            }
            if (is != null) {
                // Offsets count from the start of the file, which is why the resource is reopened
                // for each call.
                is.skip(game.imageBank.offsets[index]);
                byte buffer[] = null;
                try {
                    buffer = new byte[game.imageBank.sizes[index]];
                } catch (OutOfMemoryError err) {
                    System.gc();
                    buffer = new byte[game.imageBank.sizes[index]];
                }
                if (buffer != null) {
                    is.readFully(buffer);
                    try {
                        // The flag is set before decoding, so an entry stays flagged even when
                        // decoding fails.
                        game.imageBank.loaded[index] = true;
                        game.imageBank.images[index] = Image.createImage(buffer, 0, game.imageBank.sizes[index]);
                    } catch (OutOfMemoryError err) {
                        System.gc();
                        game.imageBank.loaded[index] = true;
                        game.imageBank.images[index] = Image.createImage(buffer, 0, game.imageBank.sizes[index]);
                    }
                    buffer = null;
                }
            }
        } catch (Exception e) {
            success = false;
        } catch (OutOfMemoryError err) {
            success = false;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
        return success;
    }

    /**
     * Brings the bank in line with the flags in one pass over Pic: unflagged entries lose their
     * image and flagged entries without one are decoded. Entries are visited in file order through
     * indexes, so the single stream mostly moves forward.
     */
    public final boolean loadPicImages() {
        boolean success = true;
        InputStream in = null;
        DataInputStream is = null;
        // currentOffset counts how many times Pic is opened and is not used otherwise.
        int currentOffset = 0;
        try {
            in = this.getClass().getResourceAsStream("/" + "Pic");
            currentOffset++;
            is = new DataInputStream(in);
            int k;
            short imgId;
            // l is the stream position, the byte just after the last image read.
            int l = 0;
            k = game.imageBank.ids.length;
            // This first pass goes by position in ids and skips entries whose id is negative.
            for (int i = 0; i < k; i++) {
                if ((game.imageBank.ids[i] < 0) || game.imageBank.loaded[i])
                    continue;
                game.imageBank.images[i] = null;
            }
            for (int i = 0; i < k; i++) {
                imgId = game.imageBank.indexes[i];
                if (imgId < 0)
                    continue;
                if (!game.imageBank.loaded[imgId]) {
                    game.imageBank.images[imgId] = null;
                } else if (game.imageBank.images[imgId] == null) {
                    // Reopen the stream when the next image lies before the current position
                    if (game.imageBank.offsets[imgId] < l) {
                        l = 0;
                        currentOffset++;
                        InputStream inputstream = this.getClass().getResourceAsStream("/Pic");
                        is.close();
                        is = new DataInputStream(inputstream);
                    }
                    // Skips from the current position to the image: after reading an image at
                    // offset 100 with size 50, l is 150 and an image at offset 400 needs a skip of
                    // 250.
                    is.skip(game.imageBank.offsets[imgId] - l);
                    byte buffer[] = null;
                    try {
                        buffer = new byte[game.imageBank.sizes[imgId]];
                    } catch (OutOfMemoryError err) {
                        System.gc();
                        buffer = new byte[game.imageBank.sizes[imgId]];
                    }
                    if (buffer == null)
                        break;
                    is.readFully(buffer);
                    try {
                        game.imageBank.images[imgId] = Image.createImage(buffer, 0, game.imageBank.sizes[imgId]);
                    } catch (OutOfMemoryError err) {
                        System.gc();
                        game.imageBank.images[imgId] = Image.createImage(buffer, 0, game.imageBank.sizes[imgId]);
                    } catch (Exception err) {
                        System.out.println(err.toString());
                    }
                    buffer = null;
                    l = game.imageBank.offsets[imgId] + game.imageBank.sizes[imgId];
                }
            }
        } catch (Exception e) {
            success = false;
        } catch (OutOfMemoryError err) {
            success = false;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
        return success;
    }

    /**
     * Reads the Orz animation index: a short count, then per animation its index and five header
     * shorts. On the listed platforms each record also carries its frame groups inline; on any
     * other platform the record ends after the header and the groups are read later from OrzDet by
     * loadOrzDetails.
     */
    public final boolean loadOrz() {
        boolean success = true;
        InputStream in = null;
        DataInputStream is = null;
        try {
            // imgId tracks the highest index read and is not used afterwards.
            short imgId = 0;
            in = this.getClass().getResourceAsStream("/" + "Orz");
            is = new DataInputStream(in);
            short animCount = is.readShort();
            game.battleData.animIds = new short[animCount];
            game.battleData.animWidths = new short[animCount];
            game.battleData.animHeights = new short[animCount];
            game.battleData.frameCounts = new byte[animCount];
            game.battleData.frameDelays = new short[animCount];
            game.battleData.loopCounts = new byte[animCount];
            game.battleData.lefts = new short[animCount];
            game.battleData.tops = new short[animCount];
            game.battleData.widths = new short[animCount];
            game.battleData.heights = new short[animCount];
            game.battleData.types = new short[animCount];
            game.battleData.allocate(animCount);
            for (int i = 0; i < animCount; i++) {
                short animIndex = is.readShort();
                if (animIndex > imgId)
                    imgId = animIndex;
                game.battleData.animIds[animIndex] = (short) animIndex;
                game.battleData.animWidths[animIndex] = is.readShort();
                game.battleData.animHeights[animIndex] = is.readShort();
                game.battleData.frameCounts[animIndex] = (byte) is.readShort();
                game.battleData.frameDelays[animIndex] = is.readShort();
                game.battleData.loopCounts[animIndex] = (byte) is.readShort();
                // Only these platforms read the frame groups here
                if (game.platform != 0 && game.platform != 2 && game.platform != 10 && game.platform != 9
                        && game.platform != 12 && game.platform != 4 && game.platform != 5 && game.platform != 6
                        && game.platform != 8 && game.platform != 11 && game.platform != 1)
                    continue;
                short groupCount = is.readShort();
                game.battleData.allocateGroups(animIndex, groupCount);
                game.battleData.lefts[animIndex] = is.readShort();
                game.battleData.tops[animIndex] = is.readShort();
                game.battleData.widths[animIndex] = is.readShort();
                game.battleData.heights[animIndex] = is.readShort();
                game.battleData.types[animIndex] = is.readShort();
                for (int j = 0; j < groupCount; j++) {
                    // Inline loading clears the loaded flag of each image a group uses, so the
                    // image bank must already exist.
                    game.battleData.groups[animIndex].layers[j] = (byte) is.readShort();
                    game.battleData.groups[animIndex].imageIds[j] = is.readShort();
                    game.imageBank.loaded[game.battleData.groups[animIndex].imageIds[j]] = false;
                    game.battleData.groups[animIndex].offsetX[j] = is.readShort();
                    game.battleData.groups[animIndex].offsetY[j] = is.readShort();
                    game.battleData.groups[animIndex].widthsE[j] = is.readShort();
                    game.battleData.groups[animIndex].heightsE[j] = is.readShort();
                    game.battleData.groups[animIndex].dxs[j] = is.readShort();
                    game.battleData.groups[animIndex].dys[j] = is.readShort();
                    game.battleData.groups[animIndex].flipFlags[j] = is.readBoolean();
                }

            }

        } catch (Exception exception) {
            success = false;
            System.out.println(exception.toString());
        } catch (OutOfMemoryError err) {
            success = false;
            System.out.println(err.toString());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
        return success;
    }

    /**
     * Loads details with flag set, which also passes unrequested animations to markGroup on
     * platforms 3 and 7.
     */
    public final boolean loadOrzDetailsAll() {
        return loadOrzDetails(true);
    }

    /**
     * Turns queued animation ids into frame data: marks each id in idList, reads OrzDet's table of
     * one int offset per animation, then for each marked animation without groups reopens OrzDet,
     * skips to its offset and reads the same group layout loadOrz reads inline. Images of each
     * marked animation are flagged, whether its groups were just read or already present.
     */
    public final boolean loadOrzDetails(boolean flag) {
        boolean success = true;
        InputStream in = null;
        DataInputStream is = null;
        try {
            boolean aflag[] = new boolean[game.battleData.animIds.length];
            fillBooleans(aflag, false);
            int k = idList.size();
            // An id at or above the animation count throws, ending the whole call with false.
            for (int i = 0; i < k; i++)
                aflag[((Integer) idList.elementAt(i)).intValue()] = true;

            int k1 = game.battleData.animIds.length;
            int ai[] = null;
            in = this.getClass().getResourceAsStream("/" + "OrzDet");
            if (in != null) {
                is = new DataInputStream(in);
                ai = new int[k1];
                for (int i = 0; i < k1; i++) {
                    ai[i] = is.readInt();
                }

                is.close();
                in = null;
                is = null;
            }
            for (int i = 0; i < k1; i++) {
                if (aflag[i]) {
                    if (game.battleData.groups[i] == null) {
                        int j1 = i;
                        in = this.getClass().getResourceAsStream("/" + "OrzDet");
                        is = new DataInputStream(in);
                        // Each animation reopens the file because its offset counts from the start
                        // and the stream cannot move back.
                        is.skipBytes(ai[j1]);
                        short groupCount = is.readShort();
                        game.battleData.allocateGroups(i, groupCount);
                        game.battleData.lefts[i] = is.readShort();
                        game.battleData.tops[i] = is.readShort();
                        game.battleData.widths[i] = is.readShort();
                        game.battleData.heights[i] = is.readShort();
                        game.battleData.types[i] = is.readShort();
                        for (int j = 0; j < groupCount; j++) {
                            game.battleData.groups[i].layers[j] = (byte) is.readShort();
                            game.battleData.groups[i].imageIds[j] = is.readShort();
                            game.imageBank.loaded[game.battleData.groups[i].imageIds[j]] = true;
                            game.battleData.groups[i].offsetX[j] = is.readShort();
                            game.battleData.groups[i].offsetY[j] = is.readShort();
                            game.battleData.groups[i].widthsE[j] = is.readShort();
                            game.battleData.groups[i].heightsE[j] = is.readShort();
                            game.battleData.groups[i].dxs[j] = is.readShort();
                            game.battleData.groups[i].dys[j] = is.readShort();
                            game.battleData.groups[i].flipFlags[j] = is.readBoolean();
                        }

                        is.close();
                        in = null;
                        is = null;
                    } else {
                        int k2 = game.battleData.groups[i].imageIds.length;
                        for (int l1 = 0; l1 < k2; l1++) {
                            game.imageBank.loaded[game.battleData.groups[i].imageIds[l1]] = true;
                        }
                    }
                } else if (flag && (game.platform == 3 || game.platform == 7)) {
                    // Unrequested animations reach markGroup only when flag is set and the
                    // platform is 3 or 7.
                    game.battleData.markGroup(i);
                }
            }

        } catch (Exception exception) {
            success = false;
            System.out.println(exception.toString());
        } catch (OutOfMemoryError err) {
            success = false;
            System.out.println(err.toString());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
        return success;
    }

    /**
     * Reads the Npc entity table into a new skillTable: an int count, then per record its index, a
     * byte-length name and a fixed run of byte, int and short columns. Rows are filled by the
     * index in each record, not by loop order, and an error leaves the table partly filled.
     */
    public void loadNpc() {
        Vector vector = new Vector();
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream("/" + "Npc");
            if (is != null)
                dis = new DataInputStream(is);
            if (dis != null) {
                int i1 = 0;
                game.skillTable = new EntityTable();
                i1 = dis.readInt();
                game.skillTable.allocate(i1);
                int j1 = -1;
                for (int k1 = 0; k1 < i1; k1++) {
                    int i = 0;
                    short l1 = dis.readShort();
                    game.skillTable.parentIds[l1] = l1;
                    if (game.skillTable.parentIds[l1] > j1)
                        j1 = game.skillTable.parentIds[l1];
                    StringBuffer stringbuffer = new StringBuffer();
                    i = dis.readByte();
                    for (int j = 0; j < i; j++)
                        stringbuffer.append(dis.readChar());

                    game.skillTable.names[l1] = stringbuffer.toString();
                    game.skillTable.typeIds[l1] = dis.readByte();
                    game.skillTable.flags[l1] = dis.readByte();
                    game.skillTable.monsterTypes[l1] = dis.readByte();
                    // imageA is stored in the file as an int and narrowed to short.
                    game.skillTable.imageA[l1] = (short) dis.readInt();
                    game.skillTable.states[l1] = dis.readByte();
                    game.skillTable.kindIds[l1] = dis.readShort();
                    game.skillTable.spriteIds[l1] = dis.readShort();
                    game.skillTable.skillIds[l1] = dis.readShort();
                    game.skillTable.buffIds[l1] = dis.readShort();
                    game.skillTable.debuffIds[l1] = dis.readShort();
                    game.skillTable.imageB[l1] = dis.readShort();
                    game.skillTable.iconA[l1] = dis.readShort();
                    game.skillTable.iconB[l1] = dis.readShort();
                    game.skillTable.spriteA[l1] = dis.readShort();
                    game.skillTable.spriteB[l1] = dis.readShort();
                    game.skillTable.icons[l1] = dis.readShort();
                    game.skillTable.bigIcons[l1] = dis.readShort();
                    game.skillTable.midIcons[l1] = dis.readShort();
                    game.skillTable.effectA[l1] = dis.readShort();
                    game.skillTable.effectB[l1] = dis.readShort();
                    game.skillTable.attackPowers[l1] = dis.readShort();
                    game.skillTable.defenses[l1] = dis.readShort();
                    game.skillTable.costsA[l1] = dis.readShort();
                    game.skillTable.frames[l1] = dis.readShort();
                    game.skillTable.offsetsX[l1] = dis.readShort();
                    game.skillTable.offsetsY[l1] = dis.readShort();
                    game.skillTable.colors[l1] = dis.readShort();
                    game.skillTable.lifetimes[l1] = dis.readShort();
                    game.skillTable.effectC[l1] = dis.readShort();
                    game.skillTable.effectD[l1] = dis.readShort();
                    game.skillTable.effectE[l1] = dis.readShort();
                    game.skillTable.effectF[l1] = dis.readShort();
                    game.skillTable.effectG[l1] = dis.readShort();
                    // A byte count of raw bytes follows.
                    i = dis.readByte();
                    game.skillTable.byteData[l1] = new byte[i];
                    for (int j = 0; j < i; j++) {
                        game.skillTable.byteData[l1][j] = dis.readByte();
                    }

                    // The cooldowns value also gives the length of three parallel lists, read as
                    // (short, int, int) triples.
                    game.skillTable.cooldowns[l1] = dis.readShort();
                    game.skillTable.linkLists[l1] = new short[game.skillTable.cooldowns[l1]];
                    game.skillTable.pathLists[l1] = new int[game.skillTable.cooldowns[l1]];
                    game.skillTable.rectLists[l1] = new int[game.skillTable.cooldowns[l1]];
                    for (int j = 0; j < game.skillTable.cooldowns[l1]; j++) {
                        game.skillTable.linkLists[l1][j] = dis.readShort();
                        game.skillTable.pathLists[l1][j] = dis.readInt();
                        game.skillTable.rectLists[l1][j] = dis.readInt();
                    }

                }

            }
            if (dis != null)
                dis.close();
            is = null;
        } catch (Exception exception) {
        }
    }

    /**
     * Builds battleState once. It depends on earlier loads: slotTotal from loadVarConfig sets the
     * player slot count, statNames from loadAttributes sizes the stat arrays, skillTable from
     * loadNpc is cleared per entity, and battleData from loadOrz supplies animation widths.
     */
    public void loadFight() {
        if (game.battleState != null)
            return;
        game.battleState = new SlotTable();
        game.battleState.playerSlots = game.slotTotal;
        game.battleState.reset();
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = this.getClass().getResourceAsStream("/" + "Fight");
            if (is != null)
                dis = new DataInputStream(is);
            if (dis != null) {
                // Fourteen ints follow in fixed order, with the two delays between the image ids.
                game.battleState.bgImages = dis.readInt();
                game.battleState.panelImages = dis.readInt();
                game.battleState.menuImages = dis.readInt();
                game.battleState.cursorImages = dis.readInt();
                game.battleState.numberImages = dis.readInt();
                game.battleState.statusImages = dis.readInt();
                game.battleState.shadowImages = dis.readInt();
                game.battleState.fastDelay = dis.readInt();
                game.battleState.slowDelay = dis.readInt();
                game.battleState.hitImages = dis.readInt();
                game.battleState.barImages = dis.readInt();
                game.battleState.iconImages = dis.readInt();
                game.battleState.textImages = dis.readInt();
                game.battleState.frameImages = dis.readInt();
                // Per-unit arrays have one row per player and enemy slot; the status arrays have
                // 11 entries per unit.
                game.battleState.baseMaxHp = new int[game.battleState.playerSlots + game.battleState.enemySlots];
                game.battleState.statusTurns = new int[game.battleState.playerSlots + game.battleState.enemySlots][11];
                game.battleState.statusValues = new int[game.battleState.playerSlots + game.battleState.enemySlots][11];
                game.battleState.stats = new int[game.battleState.playerSlots + game.battleState.enemySlots][game.statNames.length];
                game.battleState.maxStats = new int[game.battleState.playerSlots + game.battleState.enemySlots][game.statNames.length];
                int i;
                for (i = 0; i < game.skillTable.parentIds.length; i++) {
                    if (game.skillTable.flags[i] == 0) {
                        fillInts(game.skillTable.statsTable[i], 0);
                    }
                }
                // The zeroing loop runs over unitIds.length, so that length must not exceed the
                // player plus enemy slot count.
                for (i = 0; i < game.battleState.unitIds.length; i++) {
                    fillInts(game.battleState.statusTurns[i], 0);
                    fillInts(game.battleState.statusValues[i], 0);
                    fillInts(game.battleState.stats[i], 0);
                    fillInts(game.battleState.maxStats[i], 0);
                }
                // The base offsets are negated animation widths: a menu animation 40 wide gives
                // baseA -40, and baseC copies baseB.
                game.baseA = -game.battleData.animWidths[game.battleState.menuImages];
                game.baseB = -game.battleData.animWidths[game.battleState.numberImages];
                game.baseC = game.baseB;
            }
            if (dis != null) {
                dis.close();
            }
            is = null;
        } catch (Exception exception) {
        }
    }

    /**
     * Reads Profession once into skillLevels, indexed by each record's own index. The name is read
     * and discarded, then come a short list of values, a short count, and per stat an extra and a
     * cost.
     */
    public void loadProfessions() {
        if (game.skillLevels != null)
            return;
        Vector vector = new Vector();
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream("/" + "Profession");
            if (is != null)
                dis = new DataInputStream(is);
            if (dis != null) {
                int count = dis.readShort();
                game.skillLevels = new Slot[count];
                for (int i = 0; i < count; i++) {
                    short slotIndex = dis.readShort();
                    game.skillLevels[slotIndex] = new Slot();
                    game.skillLevels[slotIndex].slotIndex = slotIndex;
                    // The name length is a single byte.
                    int nameLen = dis.readByte();
                    for (int j = 0; j < nameLen; j++)
                        dis.readChar();

                    int arrLen = dis.readShort();
                    game.skillLevels[slotIndex].values = new int[arrLen];
                    for (int j = 0; j < arrLen; j++)
                        game.skillLevels[slotIndex].values[j] = dis.readShort();

                    game.skillLevels[slotIndex].count = dis.readShort();
                    int bs = game.statNames.length;
                    game.skillLevels[slotIndex].extras = new int[bs];
                    game.skillLevels[slotIndex].costs = new int[bs];
                    for (int j = 0; j < bs; j++) {
                        // Extras for stats 0 and 1 are stored as ints and the rest as shorts;
                        // every cost is a short.
                        if (j == 0 || j == 1) {
                            game.skillLevels[slotIndex].extras[j] = dis.readInt();
                        } else {
                            game.skillLevels[slotIndex].extras[j] = dis.readShort();
                        }
                        game.skillLevels[slotIndex].costs[j] = dis.readShort();
                    }
                }
            }
            if (dis != null) {
                dis.close();
            }
            is = null;
        } catch (Exception exception) {
            System.out.println("error at 读职业 readJProfession " + exception.toString());
        }
    }

    /**
     * Reads Skill once into effects, indexed by each record's own id; fields are read in fixed
     * order, and the variable trailer of each record is passed over by skipDisData.
     */
    public void loadSkills() {
        if (game.effects != null) {
            return;
        }
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream("/" + "Skill");
            if (is != null)
                dis = new DataInputStream(is);
            if (dis != null) {
                int count = dis.readInt();
                game.effects = new SkillData[count];
                for (int i = 0; i < count; i++) {
                    short skillId = dis.readShort();
                    game.effects[skillId] = new SkillData();
                    game.effects[skillId].skillId = skillId;
                    game.effects[skillId].range = dis.readShort();
                    int len = dis.readByte();
                    for (int j = 0; j < len; j++)
                        game.effects[skillId].name += dis.readChar();

                    game.effects[skillId].iconId = dis.readShort();
                    game.effects[skillId].level = dis.readShort();
                    game.effects[skillId].rank = dis.readShort();
                    game.effects[skillId].typeCode = dis.readByte();
                    game.effects[skillId].targetType = dis.readByte();
                    game.effects[skillId].element = dis.readByte();
                    game.effects[skillId].effectId = dis.readShort();
                    game.effects[skillId].cooldown = dis.readByte();
                    game.effects[skillId].animId = dis.readShort();
                    game.effects[skillId].reach = dis.readByte();
                    game.effects[skillId].costId = dis.readShort();
                    game.effects[skillId].flags = dis.readByte();
                    game.effects[skillId].priority = dis.readByte();
                    game.effects[skillId].enabled = dis.readBoolean();
                    game.effects[skillId].visible = dis.readBoolean();
                    game.effects[skillId].active = dis.readBoolean();
                    game.effects[skillId].learned = dis.readBoolean();
                    game.effects[skillId].tier = dis.readByte();
                    game.effects[skillId].upgraded = dis.readBoolean();
                    // damage and soundId are stored as ints and narrowed to short.
                    game.effects[skillId].damage = (short) dis.readInt();
                    game.effects[skillId].soundId = (short) dis.readInt();
                    game.effects[skillId].hidden = dis.readBoolean();
                    game.effects[skillId].price = dis.readInt();
                    // The trailer has to be consumed so the next record starts at the right byte.
                    skipDisData(dis);
                }
            }
            if (dis != null) {
                dis.close();
            }
            is = null;
        } catch (Exception exception) {
            System.out.println("error at readJSkill " + exception);
        }
    }

    /**
     * Creates a new ItemLoader on each call and reads item names indexed by id. Ids equal to
     * lastInput, lastSelection, selectedIndex and hoverIndex from the Var config are recorded with
     * their index, so loadVarConfig must run first.
     */
    public void loadItemNames() {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream("/" + "Item.Orz");
            if (is != null)
                dis = new DataInputStream(is);
            if (dis != null) {
                game.battleData2 = new ItemLoader();
                int i1 = 0;
                i1 = dis.readInt();
                game.battleData2.allocateArrays(i1);
                int j1 = -1;
                for (int k1 = 0; k1 < i1; k1++) {
                    short l1 = dis.readShort();
                    game.battleData2.parentIds[l1] = l1;
                    if (game.battleData2.parentIds[l1] > j1)
                        j1 = game.battleData2.parentIds[l1];
                    int i = dis.readByte();
                    StringBuffer stringbuffer = new StringBuffer();
                    for (int j = 0; j < i; j++)
                        stringbuffer.append(dis.readChar());

                    game.battleData2.itemNames[l1] = stringbuffer;
                    String s = stringbuffer.toString();
                    // lastInput's item name is also kept as prefix.
                    if (game.lastInput == game.battleData2.parentIds[l1]) {
                        game.battleData2.currentId = game.lastInput;
                        game.battleData2.currentIndex = l1;
                        game.battleData2.prefix = s;
                    }
                    if (game.battleData2.parentIds[l1] == game.lastSelection) {
                        game.battleData2.secondId = game.lastSelection;
                        game.battleData2.secondIndex = l1;
                    }
                    if (game.battleData2.parentIds[l1] == game.selectedIndex) {
                        game.battleData2.thirdId = game.selectedIndex;
                        game.battleData2.thirdIndex = l1;
                    }
                    if (game.battleData2.parentIds[l1] == game.hoverIndex) {
                        game.battleData2.fourthId = game.hoverIndex;
                        game.battleData2.fourthIndex = l1;
                    }
                }

            }
            if (dis != null)
                dis.close();
            is = null;
        } catch (Exception exception) {
        }
    }

    /**
     * Reads item details into arrays sized from loadItemNames, which must run first. Records are
     * read in file order and stored by position, not by id.
     */
    public void loadItems() {
        InputStream is = null;
        DataInputStream dis = null;
        Vector vector = new Vector();
        try {
            int itemCount = 0;
            itemCount = game.battleData2.parentIds.length;
            game.battleData2.allocateDetails(itemCount);
            is = getClass().getResourceAsStream("/" + "Item");
            if (is != null)
                dis = new DataInputStream(is);
            // The Item file starts with an offset table of four bytes per item, which is skipped.
            int baseOffset = itemCount * 4;
            if (dis != null) {
                dis.skipBytes(baseOffset); // Skip offset table
                for (int l1 = 0; l1 < itemCount; l1++) {
                    dis.readShort(); // Skip item ID
                    game.battleData2.widths[l1] = (byte) dis.readByte();
                    game.battleData2.kinds[l1] = (byte) dis.readByte();
                    game.battleData2.heights[l1] = (byte) dis.readByte();
                    game.battleData2.ascents[l1] = (byte) dis.readByte();
                    game.battleData2.prices[l1] = dis.readInt();
                    // A stored price of 0 is raised to 1.
                    if (game.battleData2.prices[l1] == 0)
                        game.battleData2.prices[l1] = 1;
                    game.battleData2.yOffsets[l1] = dis.readInt();
                    game.battleData2.limits[l1] = dis.readByte();
                    game.battleData2.flagBits[l1] = (byte) dis.readByte();
                    game.battleData2.descents[l1] = (byte) dis.readByte();
                    game.battleData2.shorts2[l1] = dis.readShort();
                    int i = dis.readByte();
                    game.battleData2.frames[l1] = new byte[i];
                    for (int j = 0; j < i; j++)
                        game.battleData2.frames[l1][j] = dis.readByte();

                    // Items in category TYPE_7 go into a local list in ascending price order, with
                    // equal prices kept in file order since insertion stops only at a strictly
                    // higher price: prices 5, 3, 5 end as the second, first, third item. The list
                    // is not stored.
                    if (game.battleData2.isInCategory(l1, game.battleData2.TYPE_7)) {
                        int j = 0;
                        for (j = 0; j < vector.size(); j++) {
                            int k = ((Integer) vector.elementAt(j)).intValue();
                            if (game.battleData2.prices[k] > game.battleData2.prices[l1])
                                break;
                        }

                        vector.insertElementAt(new Integer(game.battleData2.parentIds[l1]), j);
                    }
                    skipDisData(dis);

                }

            }
            if (dis != null)
                dis.close();
            is = null;
        } catch (Exception exception) {
        }
    }

    /**
     * Consumes the variable trailer of a Skill or Item record without keeping it: a byte count of
     * shorts, two entry groups of (byte, short, byte) with an extra boolean per entry in the
     * second group, each followed by another byte count of shorts, and finally a byte count of
     * byte pairs. A first-group count of 3 consumes 12 bytes and a second-group count of 3
     * consumes 15.
     */
    public void skipDisData(DataInputStream dis) {
        byte byte0 = 0;
        try {
            int j = dis.readByte();
            dis.skipBytes(j << 1);
            // byte0 records how far parsing got and is printed with any IOException.
            byte0 = 1;
            for (int k1 = 0; k1 < 2; k1++) {
                j = dis.readByte();
                byte0 = 2;
                for (int i = 0; i < j; i++) {
                    dis.readByte();
                    byte0 = 3;
                    dis.readShort();
                    byte0 = 4;
                    dis.readByte();
                    byte0 = 5;
                    if (k1 == 1) {
                        dis.readBoolean();
                        byte0 = 6;
                    }
                }

                j = dis.readByte();
                dis.skipBytes(j << 1);
                byte0 = 7;
            }

            j = dis.readByte();
            for (int j1 = 0; j1 < j; j1++) {
                dis.readByte();
                dis.readByte();
            }

        } catch (IOException exception) {
            System.out.println("error at disSkipData " + exception + " " + byte0);
        }
    }

    /**
     * Reads Mongen once: records of twelve shorts, the first discarded, until the end of the file.
     * The end is found when the next read throws and the loop is left through the catch, so a
     * partly read last record is dropped.
     */
    public void loadMongenEntries() {
        if (game.mongenEntries != null)
            return;
        Vector vector = new Vector();
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream("/" + "Mongen");
            if (is != null)
                dis = new DataInputStream(is);
            if (dis != null) {
                // Reads records until the end of the stream throws
                do {
                    MongenRecord data = new MongenRecord();
                    dis.readShort();
                    data.shortA = dis.readShort();
                    data.shortB = dis.readShort();
                    data.shortC = dis.readShort();
                    data.shortD = dis.readShort();
                    data.shortE = dis.readShort();
                    data.shortF = dis.readShort();
                    data.shortG = dis.readShort();
                    data.shortH = dis.readShort();
                    data.shortI = dis.readShort();
                    data.shortJ = dis.readShort();
                    data.shortK = dis.readShort();
                    vector.addElement(data);
                } while (true);
            }
            if (dis != null)
                dis.close();
            is = null;
        } catch (Exception exception) {
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception e) {
            }
        }
        // The array is built from whatever was collected, even after an error; a missing file
        // gives an empty array, which the guard then treats as loaded.
        game.mongenEntries = new MongenRecord[vector.size()];
        vector.copyInto(game.mongenEntries);
    }

    /**
     * Reads VisMongen once into visibleSprites. Each record holds two byte-length id lists, a map
     * id in visible, position, facing, two width and height pairs and five shorts, and reading
     * stops at the end of the file as in loadMongenEntries. The sprite size of animation
     * game.timeout must be known first.
     */
    public void loadVisibleMongens() {
        if (game.visibleSprites != null)
            return;
        short word0 = game.battleData.getSpriteWidth(game.timeout);
        short word1 = game.battleData.getSpriteHeight(game.timeout);
        Vector vector = new Vector();
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream("/" + "VisMongen");
            if (is != null)
                dis = new DataInputStream(is);
            if (dis != null) {
                // Reads records until the end of the stream throws
                do {
                    Sprite data = new Sprite();
                    int strALen = dis.readByte();
                    String strA = "";
                    for (int i = 0; i < strALen; i++)
                        strA += dis.readChar();

                    // The id lists are comma separated, so "3,7" gives {3, 7}.
                    data.mongenIds = splitShorts(strA, ",");
                    int strBLen = dis.readByte();
                    String strB = "";
                    for (int j = 0; j < strBLen; j++)
                        strB += dis.readChar();

                    data.rewardIds = splitShorts(strB, ",");
                    data.visible = dis.readShort();
                    data.posX = dis.readShort();
                    data.posY = dis.readShort();
                    data.facing = dis.readShort();
                    // The centre is the position plus half the sprite size: posX 100 with a sprite
                    // width of 32 gives centerX 116.
                    data.centerX = (short) (data.posX + (word0 >> 1));
                    data.centerY = (short) (data.posY + (word1 >> 1));
                    short aword0[] = new short[2];
                    aword0[0] = dis.readShort();
                    aword0[1] = dis.readShort();
                    data.hitRect = new short[4];
                    // hitRect and viewRect are centred on that point: a hit width of 20 gives x =
                    // 116 - 10 = 106 with width 20.
                    data.hitRect[0] = (short) ((data.posX + (word0 >> 1)) - (aword0[0] >> 1));
                    data.hitRect[1] = (short) ((data.posY + (word1 >> 1)) - (aword0[1] >> 1));
                    data.hitRect[2] = aword0[0];
                    data.hitRect[3] = aword0[1];
                    aword0[0] = dis.readShort();
                    aword0[1] = dis.readShort();
                    data.viewRect = new short[4];
                    data.viewRect[0] = (short) ((data.posX + (word0 >> 1)) - (aword0[0] >> 1));
                    data.viewRect[1] = (short) ((data.posY + (word1 >> 1)) - (aword0[1] >> 1));
                    data.viewRect[2] = aword0[0];
                    data.viewRect[3] = aword0[1];
                    data.radius = dis.readShort();
                    data.interval = dis.readShort();
                    data.maxCount = dis.readShort();
                    data.respawnTime = dis.readShort();
                    data.aiType = dis.readShort();
                    vector.addElement(data);
                } while (true);
            }
            if (dis != null)
                dis.close();
            is = null;
        } catch (Exception exception) {
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception e) {
            }
        }
        game.visibleSprites = new Sprite[vector.size()];
        vector.copyInto(game.visibleSprites);
    }

    /**
     * Counts the pieces, then parses each with Integer.parseInt, so a non-numeric piece throws
     * NumberFormatException to the caller. An empty string returns {0}, and "1,2," gives {1, 2};
     * the separator is treated as one character, since the scan resumes one char after it.
     */
    public short[] splitShorts(String string, String s) {
        short aword0[] = new short[1];
        String s1 = "";
        int l = 0;
        int k = 0;
        if (string.length() > 0) {
            String s2 = string;
            while (s2.length() > 0) {
                int i1 = s2.indexOf(s);
                if (i1 != -1) {
                    s2 = s2.substring(i1 + 1);
                    k++;
                } else {
                    s2 = "";
                    k++;
                }
            }
            aword0 = new short[k];
        }
        l = 0;
        while (string.length() > 0) {
            int j = string.indexOf(s);
            if (j != -1) {
                aword0[l] = (short) Integer.parseInt(string.substring(0, j));
                string = string.substring(j + 1);
            } else {
                aword0[l] = (short) Integer.parseInt(string);
                string = "";
            }
            l++;
        }

        return aword0;
    }

    /**
     * Reads AI once: a byte count of rules, each with optional self, target and round conditions
     * whose values are present only when their boolean is true, then target mode, chance and
     * action mode. Only IOException is caught, and actionRules is set only after the whole file is
     * read, so a short file leaves it null.
     */
    public void loadAi() {
        try {
            if (game.actionRules != null)
                return;
            Vector vector = new Vector();
            InputStream inputstream = null;
            DataInputStream datainputstream = null;
            inputstream = getClass().getResourceAsStream("/" + "AI");
            if (inputstream != null)
                datainputstream = new DataInputStream(inputstream);
            if (datainputstream != null) {
                int i1 = 0;
                i1 = datainputstream.readByte();
                for (int j1 = 0; j1 < i1; j1++) {
                    ActionRule actionrule = new ActionRule();
                    actionrule.ruleId = datainputstream.readByte();
                    actionrule.checkSelf = datainputstream.readBoolean();
                    if (actionrule.checkSelf) {
                        actionrule.checkSelfHp = datainputstream.readBoolean();
                        if (actionrule.checkSelfHp) {
                            actionrule.selfHpMin = datainputstream.readByte();
                            actionrule.selfHpMax = datainputstream.readByte();
                        }
                        actionrule.checkSelfMp = datainputstream.readBoolean();
                        if (actionrule.checkSelfMp) {
                            actionrule.selfMpMin = datainputstream.readByte();
                            actionrule.selfMpMax = datainputstream.readByte();
                        }
                        actionrule.checkSelfStates = datainputstream.readBoolean();
                        if (actionrule.checkSelfStates) {
                            int i = datainputstream.readByte();
                            actionrule.selfStates = new byte[i];
                            for (int k1 = 0; k1 < i; k1++)
                                actionrule.selfStates[k1] = datainputstream.readByte();

                        }
                    }
                    actionrule.checkTarget = datainputstream.readBoolean();
                    if (actionrule.checkTarget) {
                        actionrule.targetType = datainputstream.readByte();
                        actionrule.checkTargetHp = datainputstream.readBoolean();
                        if (actionrule.checkTargetHp) {
                            actionrule.targetHpMin = datainputstream.readByte();
                            actionrule.targetHpMax = datainputstream.readByte();
                        }
                        actionrule.checkTargetMp = datainputstream.readBoolean();
                        if (actionrule.checkTargetMp) {
                            actionrule.targetMpMin = datainputstream.readByte();
                            actionrule.targetMpMax = datainputstream.readByte();
                        }
                        actionrule.checkTargetStates = datainputstream.readBoolean();
                        if (actionrule.checkTargetStates) {
                            int j = datainputstream.readByte();
                            actionrule.targetStates = new byte[j];
                            for (int l1 = 0; l1 < j; l1++)
                                actionrule.targetStates[l1] = datainputstream.readByte();

                        }
                    }
                    actionrule.checkRound = datainputstream.readBoolean();
                    if (actionrule.checkRound) {
                        actionrule.roundMin = datainputstream.readByte();
                        actionrule.roundMax = datainputstream.readByte();
                    }
                    actionrule.targetMode = datainputstream.readByte();
                    actionrule.chance = datainputstream.readByte();
                    actionrule.actionMode = datainputstream.readByte();
                    // Action mode 1 adds a target-all flag, mode 2 adds that flag and a skill id,
                    // and other modes add nothing.
                    if (actionrule.actionMode == 1)
                        actionrule.targetAll = datainputstream.readBoolean();
                    else if (actionrule.actionMode == 2) {
                        actionrule.targetAll = datainputstream.readBoolean();
                        actionrule.skillId = datainputstream.readShort();
                    }
                    vector.addElement(actionrule);
                }

            }
            if (datainputstream != null)
                datainputstream.close();
            inputstream = null;
            game.actionRules = new ActionRule[vector.size()];
            vector.copyInto(game.actionRules);
        } catch (IOException ioexception) {
            System.out.println("error at readAI " + ioexception);
        }
    }

    /**
     * Builds the menu table once. Each row's rowsA value, when nonzero, is queued as an animation
     * id; loadMap queues some of these rows again and addId drops the duplicates.
     */
    public void loadMenuUi() {
        if (game.actors != null)
            return;
        game.actors = new ActorTable();
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream("/" + "MenuUI");
            if (is != null)
                dis = new DataInputStream(is);
            if (dis != null) {
                game.actors.headerValue = dis.readInt();
                int nameLen = dis.readByte();
                // Chars are appended to the table's existing firstName.
                for (int i = 0; i < nameLen; i++)
                    game.actors.firstName += dis.readChar();

                // Three ints per letter entry; the entry count comes from the table's own
                // letterCounts array.
                for (int i = 0; i < game.actors.letterCounts.length; i++) {
                    game.actors.letterCounts[i] = dis.readInt();
                    game.actors.letterTotals[i] = dis.readInt();
                    game.actors.letterFlags[i] = dis.readInt();
                }

                int count = dis.readInt();
                game.actors.rowsA = new int[count];
                game.actors.rowsB = new int[count];
                game.actors.rowsC = new int[count];
                for (int i = 0; i < game.actors.rowsA.length; i++) {
                    game.actors.rowsA[i] = dis.readInt();
                    if (game.actors.rowsA[i] != 0)
                        addId(game.actors.rowsA[i]);
                    game.actors.rowsB[i] = dis.readInt();
                    game.actors.rowsC[i] = dis.readInt();
                }

                // flagH and flagI from loadVarConfig each add one menu entry.
                if (game.flagH)
                    game.actors.menuCount++;
                if (game.flagI)
                    game.actors.menuCount++;
            }
            if (dis != null)
                dis.close();
            is = null;
        } catch (Exception exception) {
            System.out.println(exception.toString());
        }
    }

    /**
     * Reads Event<k>, where k -1 is the global list and any other value a map's list. Each event
     * has fixed fields, optional lists whose byte counts may be negative, and a command stream
     * ended by -1 whose arguments go to four typed lists. Events are kept when their map filters
     * allow map k; map events replace the previous map's events after the global ones, referenced
     * images and animations are flagged or queued, and eventIndexes maps each event id to its
     * position.
     */
    public void loadEvents(int k) {
        Vector vector = new Vector();
        int j1 = 0;
        byte byte0 = -1;
        InputStream inputstream = null;
        DataInputStream datainputstream = null;
        try {
            inputstream = getClass().getResourceAsStream("/" + "Event" + k);
            if (inputstream != null)
                datainputstream = new DataInputStream(inputstream);
            if (datainputstream != null) {
                int l1 = 0;
                l1 = datainputstream.readShort();
                // Only the global file carries an extraData length; extraData becomes that length
                // plus one, keeping the existing bytes and zeroing the rest.
                if (k == -1) {
                    int extraLen = datainputstream.readShort();
                    byte abyte0[] = null;
                    int k3 = 0;
                    if (game.extraData != null)
                        k3 = game.extraData.length;
                    abyte0 = new byte[k3];
                    for (int l5 = 0; l5 < k3; l5++)
                        abyte0[l5] = game.extraData[l5];

                    game.extraData = new byte[extraLen + 1];
                    for (int j6 = 0; j6 < k3; j6++)
                        game.extraData[j6] = abyte0[j6];

                    abyte0 = null;
                    for (int i7 = k3; i7 < game.extraData.length; i7++)
                        game.extraData[i7] = 0;

                }
                for (int i2 = 0; i2 < l1; i2++) {
                    GameData data = new GameData();
                    // j1 tracks the highest event id so eventIndexes can be sized.
                    data.eventId = datainputstream.readShort();
                    if (data.eventId > j1)
                        j1 = data.eventId;
                    data.requiredState = datainputstream.readShort();
                    data.mapId = datainputstream.readShort();
                    // triggerNpc is present only when mapId is 0 or more.
                    if (data.mapId >= 0)
                        data.triggerNpc = datainputstream.readShort();
                    data.triggerMode = datainputstream.readByte();
                    data.intervalSize = datainputstream.readShort();
                    data.excludeCount = datainputstream.readByte();
                    // A negative count means the list is absent and no array is made; zero makes
                    // an empty one.
                    if (data.excludeCount >= 0) {
                        data.excludedMaps = new short[data.excludeCount];
                        for (int i4 = 0; i4 < data.excludeCount; i4++)
                            data.excludedMaps[i4] = datainputstream.readShort();

                    }
                    data.itemCount = datainputstream.readByte();
                    if (data.itemCount >= 0) {
                        data.itemIds = new short[data.itemCount];
                        data.itemAmounts = new int[data.itemCount];
                        for (int j4 = 0; j4 < data.itemCount; j4++) {
                            data.itemIds[j4] = datainputstream.readShort();
                            data.itemAmounts[j4] = datainputstream.readInt();
                        }

                    }
                    data.varCount = datainputstream.readByte();
                    if (data.varCount >= 0) {
                        data.varIds = new short[data.varCount];
                        data.varValues = new int[data.varCount];
                        for (int k4 = 0; k4 < data.varCount; k4++) {
                            data.varIds[k4] = datainputstream.readShort();
                            data.varValues[k4] = datainputstream.readInt();
                        }

                    }
                    data.iLevel = datainputstream.readByte();
                    data.stage = datainputstream.readByte();
                    data.prereqCount = datainputstream.readByte();
                    if (data.prereqCount >= 0) {
                        data.prereqEvents = new short[data.prereqCount];
                        for (int l4 = 0; l4 < data.prereqCount; l4++)
                            data.prereqEvents[l4] = datainputstream.readShort();

                    }
                    data.blockCount = datainputstream.readByte();
                    if (data.blockCount >= 0) {
                        data.blockEvents = new short[data.blockCount];
                        for (int i5 = 0; i5 < data.blockCount; i5++)
                            data.blockEvents[i5] = datainputstream.readShort();

                    }
                    // The area rectangle and direction are present only for an area map id of 0 or
                    // more.
                    data.areaMapId = datainputstream.readShort();
                    if (data.areaMapId >= 0) {
                        data.areaX = datainputstream.readShort();
                        data.areaY = datainputstream.readShort();
                        data.areaW = datainputstream.readShort();
                        data.areaH = datainputstream.readShort();
                        data.areaDir = datainputstream.readShort();
                    }
                    data.bestIndex = datainputstream.readShort();
                    data.queued = datainputstream.readShort();
                    data.pivot = datainputstream.readShort();
                    data.depth = datainputstream.readByte();
                    Vector vector3 = new Vector();
                    Vector vector1 = new Vector();
                    Vector vector2 = new Vector();
                    Vector vector4 = new Vector();
                    Vector vector5 = new Vector();
                    // Commands end with -1; arguments go to byte, short, int and text lists
                    do {
                        byte0 = datainputstream.readByte();
                        if (byte0 == -1)
                            break;
                        // Each command code goes to commands, its bytes to charBytes, shorts to
                        // offsets, ints to markers and text to entries, all in read order, so a
                        // reader must walk them with the same per-command layout.
                        vector3.addElement(new Integer(byte0));
                        switch (byte0) {
                            case 0: // '\0'
                                byte byte1 = datainputstream.readByte();
                                byte byte7 = datainputstream.readByte();
                                vector1.addElement(new Integer(byte1));
                                vector1.addElement(new Integer(byte7));
                                // Command 0 has two bytes and an unsigned count of entries, each
                                // with a resource type and id, an optional rectangle and text.
                                // Type 1 flags the id as an image and type 2 queues it as an
                                // animation; id 0 is ignored.
                                int j8 = datainputstream.readUnsignedShort();
                                vector2.addElement(new Integer(j8));
                                for (int j6 = 0; j6 < j8; j6++) {
                                    byte byte10 = datainputstream.readByte();
                                    short word34 = datainputstream.readShort();
                                    if (byte10 == 1) {
                                        if (word34 != 0)
                                            markPicLoadedShort(word34);
                                    } else if (byte10 == 2) {
                                        if (word34 != 0)
                                            addIdShort(word34);
                                    }
                                    vector1.addElement(new Integer(byte10));
                                    vector2.addElement(new Integer(word34));
                                    byte byte22 = datainputstream.readByte();
                                    vector1.addElement(new Integer(byte22));
                                    if (byte22 == 1) {
                                        vector2.addElement(new Integer(datainputstream.readShort()));
                                        vector2.addElement(new Integer(datainputstream.readShort()));
                                        vector2.addElement(new Integer(datainputstream.readShort()));
                                        vector2.addElement(new Integer(datainputstream.readShort()));
                                        vector1.addElement(new Integer(datainputstream.readByte()));
                                    }
                                    int i12 = datainputstream.readInt();
                                    StringBuffer stringbuffer = new StringBuffer();
                                    for (int k11 = 0; k11 < i12; k11++)
                                        stringbuffer.append(datainputstream.readChar());

                                    vector5.addElement(stringbuffer);
                                }

                                break;

                            case 1: // '\001'
                                byte byte2 = datainputstream.readByte();
                                byte byte8 = datainputstream.readByte();
                                short word2 = datainputstream.readShort();
                                short word5 = datainputstream.readShort();
                                byte byte11 = datainputstream.readByte();
                                short word7 = datainputstream.readShort();
                                byte byte13 = datainputstream.readByte();
                                // Commands 1 and 2 flag or queue their resource only when the
                                // second byte is 0.
                                if (byte8 == 0) {
                                    if (byte11 == 1)
                                        markPicLoadedShort(word7);
                                    else if (byte11 == 2) {
                                        addIdShort(word7);
                                    }
                                }
                                vector1.addElement(new Integer(byte2));
                                vector1.addElement(new Integer(byte8));
                                vector2.addElement(new Integer(word2));
                                vector2.addElement(new Integer(word5));
                                vector1.addElement(new Integer(byte11));
                                vector2.addElement(new Integer(word7));
                                vector1.addElement(new Integer(byte13));
                                break;

                            case 2: // '\002'
                                byte byte3 = datainputstream.readByte();
                                byte byte9 = datainputstream.readByte();
                                short word3 = datainputstream.readShort();
                                byte byte12 = datainputstream.readByte();
                                short word6 = datainputstream.readShort();
                                byte byte14 = datainputstream.readByte();
                                if (byte9 == 0) {
                                    if (byte12 == 1)
                                        markPicLoadedShort(word6);
                                    else if (byte12 == 2) {
                                        addIdShort(word6);
                                    }
                                }
                                vector1.addElement(new Integer(byte3));
                                vector1.addElement(new Integer(byte9));
                                vector2.addElement(new Integer(word3));
                                vector1.addElement(new Integer(byte12));
                                vector2.addElement(new Integer(word6));
                                vector1.addElement(new Integer(byte14));
                                break;

                            case 3: // '\003'
                                vector2.addElement(new Integer(datainputstream.readShort()));
                                vector2.addElement(new Integer(datainputstream.readShort()));
                                vector2.addElement(new Integer(datainputstream.readShort()));
                                vector2.addElement(new Integer(datainputstream.readShort()));
                                vector1.addElement(new Integer(datainputstream.readByte()));
                                vector2.addElement(new Integer(datainputstream.readShort()));
                                vector1.addElement(new Integer(datainputstream.readByte()));
                                vector1.addElement(new Integer(datainputstream.readByte()));
                                vector1.addElement(new Integer(datainputstream.readByte()));
                                short word1 = datainputstream.readShort();
                                short word4 = datainputstream.readShort();
                                short word8 = datainputstream.readShort();
                                vector2.addElement(new Integer(word1));
                                vector2.addElement(new Integer(word4));
                                vector2.addElement(new Integer(word8));
                                vector1.addElement(new Integer(datainputstream.readByte()));
                                break;

                            case 5: // '\005'
                            case 6: // '\006'
                            case 7: // '\007'
                            case 8: // '\b'
                            case 11: // '\013'
                            case 12: // '\f'
                            case 14: // '\016'
                            case 22: // '\026'
                            case 23: // '\027'
                            // These codes and any unlisted one read no arguments, so every code
                            // that has arguments must have its own case.
                            default:
                                break;

                            case 20: // '\024'
                                short word9 = datainputstream.readShort();
                                vector2.addElement(new Integer(word9));
                                for (int k6 = 0; k6 < word9; k6++)
                                    vector2.addElement(new Integer(datainputstream.readShort()));

                                break;

                            case 18: // '\022'
                                short word10 = datainputstream.readShort();
                                short word11 = datainputstream.readShort();
                                byte byte15 = datainputstream.readByte();
                                vector2.addElement(new Integer(word10));
                                vector2.addElement(new Integer(word11));
                                vector1.addElement(new Integer(byte15));
                                // Command 18 carries seven more shorts only when its flag byte is
                                // 1.
                                int l8 = 7;
                                int ai1[] = new int[l8];
                                if (byte15 == 1) {
                                    for (int l6 = 0; l6 < ai1.length; l6++) {
                                        ai1[l6] = datainputstream.readShort();
                                        vector2.addElement(new Integer(ai1[l6]));
                                    }

                                }
                                break;

                            case 19: // '\023'
                                vector2.addElement(new Integer(datainputstream.readShort()));
                                vector1.addElement(new Integer(datainputstream.readByte()));
                                break;

                            // Command 15: a byte, two ints, two bytes, then a counted list of
                            // (byte, short, int, int).
                            case 15: // '\017'
                                vector1.addElement(new Integer(datainputstream.readByte()));
                                vector4.addElement(new Integer(datainputstream.readInt()));
                                vector4.addElement(new Integer(datainputstream.readInt()));
                                vector1.addElement(new Integer(datainputstream.readByte()));
                                vector1.addElement(new Integer(datainputstream.readByte()));
                                short word12 = datainputstream.readShort();
                                vector2.addElement(new Integer(word12));
                                for (int i7 = 0; i7 < word12; i7++) {
                                    vector1.addElement(new Integer(datainputstream.readByte()));
                                    short word33 = datainputstream.readShort();
                                    int k12 = datainputstream.readInt();
                                    int l12 = datainputstream.readInt();
                                    vector2.addElement(new Integer(word33));
                                    vector4.addElement(new Integer(k12));
                                    vector4.addElement(new Integer(l12));
                                }

                                break;

                            case 24: // '\030'
                                short word13 = datainputstream.readShort();
                                short word14 = datainputstream.readShort();
                                vector2.addElement(new Integer(word13));
                                vector2.addElement(new Integer(word14));
                                break;

                            case 25: // '\031'
                                int j12 = datainputstream.readInt();
                                StringBuffer stringbuffer3 = new StringBuffer();
                                for (int m7 = 0; m7 < j12; m7++)
                                    stringbuffer3.append(datainputstream.readChar());

                                vector5.addElement(stringbuffer3);
                                break;

                            case 10: // '\n'
                                short word15 = datainputstream.readShort();
                                vector2.addElement(new Integer(word15));
                                for (int j7 = 0; j7 < word15; j7++) {
                                    vector1.addElement(new Integer(datainputstream.readByte()));
                                    vector2.addElement(new Integer(datainputstream.readShort()));
                                }

                                break;

                            case 16: // '\020'
                                short word16 = datainputstream.readShort();
                                vector2.addElement(new Integer(word16));
                                for (int k7 = 0; k7 < word16; k7++) {
                                    vector2.addElement(new Integer(datainputstream.readShort()));
                                    vector4.addElement(new Integer(datainputstream.readInt()));
                                    vector2.addElement(new Integer(datainputstream.readShort()));
                                }

                                break;

                            case 26: // '\032'
                            case 27: // '\033'
                                short word17 = datainputstream.readShort();
                                vector2.addElement(new Integer(word17));
                                break;

                            case 13: // '\r'
                                short word18 = datainputstream.readShort();
                                vector2.addElement(new Integer(word18));
                                for (int l7 = 0; l7 < word18; l7++)
                                    vector2.addElement(new Integer(datainputstream.readShort()));

                                break;

                            case 28: // '\034'
                                short word19 = datainputstream.readShort();
                                short word20 = datainputstream.readShort();
                                vector2.addElement(new Integer(word19));
                                vector2.addElement(new Integer(word20));
                                break;

                            case 9: // '\t'
                                vector1.addElement(new Integer(datainputstream.readByte()));
                                short word21 = datainputstream.readShort();
                                vector2.addElement(new Integer(word21));
                                for (int i8 = 0; i8 < word21; i8++) {
                                    vector1.addElement(new Integer(datainputstream.readByte()));
                                    vector1.addElement(new Integer(datainputstream.readByte()));
                                    vector2.addElement(new Integer(datainputstream.readShort()));
                                    vector2.addElement(new Integer(datainputstream.readShort()));
                                }

                                break;

                            // Command 17's text length is a single byte, unlike the int lengths
                            // used by 25 and 29.
                            case 17: // '\021'
                                int j9 = 0;
                                j9 = datainputstream.readByte();
                                StringBuffer stringbuffer1 = new StringBuffer();
                                for (int l7 = 0; l7 < j9; l7++)
                                    stringbuffer1.append(datainputstream.readChar());

                                vector5.addElement(stringbuffer1);
                                break;

                            case 29: // '\035'
                                byte byte4 = 0;
                                byte byte5 = 0;
                                byte byte6 = 0;
                                short word0 = 0;
                                short word22 = 0;
                                byte byte17 = 0;
                                int k9 = datainputstream.readInt();
                                byte byte20 = datainputstream.readByte();
                                byte byte21 = datainputstream.readByte();
                                if (byte21 == 1) {
                                    word0 = datainputstream.readShort();
                                    word22 = datainputstream.readShort();
                                    byte17 = datainputstream.readByte();
                                }
                                int l9 = datainputstream.readInt();
                                StringBuffer stringbuffer2 = new StringBuffer();
                                for (int i13 = 0; i13 < l9; i13++)
                                    stringbuffer2.append(datainputstream.readChar());

                                vector4.addElement(new Integer(k9));
                                vector1.addElement(new Integer(byte20));
                                vector1.addElement(new Integer(byte21));
                                if (byte21 == 1) {
                                    vector2.addElement(new Integer(word0));
                                    vector2.addElement(new Integer(word22));
                                    vector1.addElement(new Integer(byte17));
                                }
                                vector5.addElement(stringbuffer2);
                                break;

                            case 21: // '\025'
                                short word23 = datainputstream.readShort();
                                vector2.addElement(new Integer(word23));
                                break;

                            case 30: // '\036'
                                byte byte18 = datainputstream.readByte();
                                short word24 = datainputstream.readShort();
                                short word25 = datainputstream.readShort();
                                vector1.addElement(new Integer(byte18));
                                vector2.addElement(new Integer(word24));
                                vector2.addElement(new Integer(word25));
                                break;

                            case 31: // '\037'
                                byte byte19 = datainputstream.readByte();
                                short word26 = 0;
                                short word27 = 0;
                                short word28 = 0;
                                short word29 = 0;
                                int j13 = 0;
                                if (byte19 == 1) {
                                    word26 = datainputstream.readShort();
                                    word27 = datainputstream.readShort();
                                    word28 = datainputstream.readShort();
                                    word29 = datainputstream.readShort();
                                    j13 = datainputstream.readInt();
                                }
                                vector1.addElement(new Integer(byte19));
                                if (byte19 == 1) {
                                    vector2.addElement(new Integer(word26));
                                    vector2.addElement(new Integer(word27));
                                    vector2.addElement(new Integer(word28));
                                    vector2.addElement(new Integer(word29));
                                    vector4.addElement(new Integer(j13));
                                }
                                break;

                            // Command 32 reads an NPC id and a name in the readString layout and
                            // logs both.
                            case 32: // ' '
                                short word30 = datainputstream.readShort();
                                String s = readString(datainputstream);
                                System.out.println("strNpcName " + s);
                                vector2.addElement(new Integer(word30));
                                System.out.println("npcId " + word30);
                                vector5.addElement(new StringBuffer(s));
                                break;
                        }
                    } while (true);
                    // The lists are copied into fixed arrays, narrowing offsets to short and
                    // charBytes to byte.
                    int j3 = vector3.size();
                    int k8 = vector1.size();
                    int i9 = vector2.size();
                    int k9 = vector4.size();
                    int l9 = vector5.size();
                    data.commands = new byte[j3];
                    data.charBytes = new byte[k8];
                    data.offsets = new short[i9];
                    data.markers = new int[k9];
                    data.entries = new StringBuffer[l9];
                    for (int j10 = 0; j10 < j3; j10++)
                        data.commands[j10] = (byte) ((Integer) vector3.elementAt(j10)).intValue();

                    for (int k10 = 0; k10 < k8; k10++)
                        data.charBytes[k10] = (byte) ((Integer) vector1.elementAt(k10)).intValue();

                    for (int l10 = 0; l10 < i9; l10++)
                        data.offsets[l10] = (short) ((Integer) vector2.elementAt(l10)).intValue();

                    for (int i11 = 0; i11 < k9; i11++)
                        data.markers[i11] = ((Integer) vector4.elementAt(i11)).intValue();

                    for (int j11 = 0; j11 < l9; j11++)
                        data.entries[j11] = (StringBuffer) vector5.elementAt(j11);

                    // The event is kept only if mapId, intervalSize and areaMapId are each
                    // negative or equal to k and k is not in excludedMaps: for map 5, an event
                    // with mapId 5, the other two -1 and no exclusions is kept, while one with
                    // mapId 3 is not.
                    if (data.mapId >= 0 && data.mapId != k)
                        ;
                    else if (data.intervalSize >= 0 && data.intervalSize != k)
                        ;
                    else if (data.areaMapId >= 0 && data.areaMapId != k)
                        ;
                    else {
                        boolean flag = true;
                        if (data.excludeCount >= 0) {
                            for (int k13 = 0; k13 < data.excludeCount; k13++) {
                                if (data.excludedMaps[k13] != k)
                                    continue;
                                flag = false;
                                break;
                            }

                        }
                        if (flag)
                            vector.addElement(data);
                    }
                }

            }
            if (datainputstream != null)
                datainputstream.close();
            inputstream = null;
        } catch (Exception exception) {
            // byte0 in the log is the last command code read.
            System.out.println("readEvent: " + exception.toString() + byte0);
        }
        int l2 = vector.size();
        // The global load replaces eventList and sets eventCount; a map load keeps the first
        // eventCount entries and appends the map's, dropping earlier map events. 10 global and 3
        // map events give 13 entries, and the next map again starts from the 10.
        if (k == -1) {
            game.eventList = new GameData[l2];
            vector.copyInto(game.eventList);
            game.eventCount = l2;
        } else {
            GameData adata[] = new GameData[game.eventCount];
            for (int i3 = 0; i3 < game.eventCount; i3++)
                adata[i3] = game.eventList[i3];

            game.eventList = new GameData[l2 + game.eventCount];
            for (int j3 = 0; j3 < game.eventCount; j3++) {
                game.eventList[j3] = adata[j3];
                // j1 also covers the global ids so eventIndexes fits every event.
                if (game.eventList[j3].eventId > j1)
                    j1 = game.eventList[j3].eventId;
            }

            for (int k2 = game.eventCount; k2 < game.eventList.length; k2++)
                game.eventList[k2] = (GameData) vector.elementAt(k2 - game.eventCount);

        }
        // Walk the commands of the global events and mark the resources they show
        int j5 = game.eventCount;
        for (int i6 = 0; i6 < j5; i6++) {
            GameData data1 = game.eventList[i6];
            // k7 and k8 are cursors into charBytes and offsets, i9 into markers and k9 into
            // entries, each advanced per command to step past its arguments.
            int k7 = 0;
            int k8 = 0;
            int i9 = 0;
            int k9 = 0;
            int l9 = data1.commands.length;
            for (int l10 = 0; l10 < l9; l10++)
                switch (data1.commands[l10]) {
                    case 0: // '\0'
                        k7++;
                        k7++;
                        short word5 = data1.offsets[k8];
                        k8++;
                        for (int l8 = 0; l8 < word5; l8++) {
                            if (data1.charBytes[k7] == 1 || data1.charBytes[k7] == 2)
                                ;
                            k7++;
                            k8++;
                            k9++;
                        }

                        break;

                    case 1: // '\001'
                        k7++;
                        boolean flag2 = true;
                        // A second byte of 1 leaves the resource unmarked; otherwise a type byte
                        // of 1 flags an image and 2 queues an animation.
                        if (data1.charBytes[k7] == 1)
                            flag2 = false;
                        k7++;
                        k8++;
                        k8++;
                        if (flag2) {
                            if (data1.charBytes[k7] == 1)
                                markPicLoadedShort(data1.offsets[k8]);
                            else if (data1.charBytes[k7] == 2) {
                                addIdShort(data1.offsets[k8]);
                            }
                        }
                        k7++;
                        k8++;
                        break;

                    case 2: // '\002'
                        k7++;
                        boolean flag4 = true;
                        if (data1.charBytes[k7] == 1)
                            flag4 = false;
                        k7++;
                        k8++;
                        if (flag4) {
                            if (data1.charBytes[k7] == 1)
                                markPicLoadedShort(data1.offsets[k8]);
                            else if (data1.charBytes[k7] == 2) {
                                addIdShort(data1.offsets[k8]);
                            }
                        }
                        k7++;
                        k8++;
                        break;

                    case 3: // '\003'
                        k8++;
                        k8++;
                        k8++;
                        k7++;
                        k8++;
                        k7++;
                        k7++;
                        k7++;
                        k8++;
                        k8++;
                        k8++;
                        break;

                    case 9: // '\t'
                        short word6 = data1.offsets[k8];
                        k8++;
                        for (int n8 = 0; n8 < word6; n8++) {
                            k7++;
                            k7++;
                            k8++;
                            k8++;
                        }

                        break;

                    case 10: // '\n'
                        short word0 = data1.offsets[k8];
                        k8++;
                        for (int i8 = 0; i8 < word0; i8++) {
                            k7++;
                            k8++;
                        }

                        break;

                    case 13: // '\r'
                        short word1 = data1.offsets[k8];
                        k8++;
                        for (int j8 = 0; j8 < word1; j8++)
                            k8++;

                        break;

                    case 17: // '\021'
                        k7++;
                        k9++;
                        break;

                    case 20: // '\024'
                        short word2 = data1.offsets[k8];
                        k8++;
                        for (int m8 = 0; m8 < word2; m8++)
                            k8++;

                        break;

                    case 21: // '\025'
                        k8++;
                        break;

                    case 18: // '\022'
                        k8++;
                        k8++;
                        break;

                    case 19: // '\023'
                        k8++;
                        break;

                    case 24: // '\030'
                        k9++;
                        break;

                    case 15: // '\017'
                        k7++;
                        i9++;
                        i9++;
                        k7++;
                        k7++;
                        short word3 = data1.offsets[k8];
                        k8++;
                        for (int l8 = 0; l8 < word3; l8++) {
                            k7++;
                            k8++;
                            i9++;
                            i9++;
                        }

                        break;

                    case 16: // '\020'
                        short word4 = data1.offsets[k8];
                        k8++;
                        for (int n9 = 0; n9 < word4; n9++) {
                            k8++;
                            i9++;
                            k8++;
                        }

                        break;

                    default:
                        break;
                }

        }

        // These resources are flagged or queued on every call regardless of the events read; 226
        // is queued as an animation id.
        markPicLoaded(game.keyCodesA[0]);
        markPicLoaded(game.keyCodesB[1]);
        addId(226);
        // eventIndexes maps an event id to its position in eventList and is sized by the highest
        // id plus one; a repeated id keeps the later position and an unused id maps to 0.
        game.eventIndexes = new int[j1 + 1];
        for (int j4 = 0; j4 < game.eventList.length; j4++)
            game.eventIndexes[game.eventList[j4].eventId] = j4;

    }

    public void doNothingG() {
    }

    public void loadUiImages() {
        try {
            // Loads ui0.png up to ui(n-1).png, n being iconImages.length, then fixed battle
            // images; coinImage is loaded only when not already set. A failure stops the remaining
            // loads and is logged.
            int count = game.iconImages.length;
            for (int i = 0; i < count; i++) {
                game.iconImages[i] = Image.createImage("/ui" + i + ".png");
            }

            game.bufImage = Image.createImage("/buf.png");
            game.shaImage = Image.createImage("/sha.png");
            game.parryImage = Image.createImage("/parry.png");
            game.winImage = Image.createImage("/win.png");
            game.falseImage = Image.createImage("/false.png");
            game.fightNumImage = Image.createImage("/fightNum.png");
            if (game.coinImage == null) {
                game.coinImage = Image.createImage("/max.png");
            }

            // This decodes bank entry 236 directly, whatever its loaded flag says.
            loadPicImage(236);
        } catch (Exception exception) {
            System.out.println("error at readImageUi " + exception);
        }
    }

    /**
     * Linear search; returns -1 when no name matches, and statNames must already be loaded.
     */
    public int indexOfAttribute(String s) {
        for (int i = 0; i < game.statNames.length; i++)
            if (game.statNames[i].equals(s))
                return i;

        return -1;
    }

    /**
     * Returns -1 for null or non-numeric text, so stored text "-1" cannot be told apart from a
     * failure.
     */
    public int parseIntSafe(String string) {
        int ret = -1;
        try {
            ret = Integer.parseInt(string);
        } catch (Exception exception) {
        }
        return ret;
    }

    public void fillInts(int ai[], int i) {
        for (int j = 0; j < ai.length; j++)
            ai[j] = i;

    }

    public void fillStrings(String as[], String s) {
        for (int i = 0; i < as.length; i++)
            as[i] = s;

    }

    /**
     * Each value is narrowed to short, so 65535 becomes -1.
     */
    public void fillShorts(short aword0[], int i) {
        for (int j = 0; j < aword0.length; j++)
            aword0[j] = (short) i;

    }

    /**
     * Each value is narrowed to byte, so 300 becomes 44.
     */
    public void fillBytes(byte abyte0[], int i) {
        for (int j = 0; j < abyte0.length; j++)
            abyte0[j] = (byte) i;

    }

    public void fillBooleans(boolean aflag[], boolean flag) {
        for (int i = 0; i < aflag.length; i++)
            aflag[i] = flag;

    }

}
