#!/usr/bin/env python3
"""Build the game's binary resources from the readable sources in tools/res/.

Usage:  python3 tools/resgen.py OUTDIR

Writes into OUTDIR (the root of the JAR):
  Var, Pic, Orz, OrzDet, Att, MenuUI   binary tables read at start-up
  Tips, Item.Orz, Item, Profession, VisMongen, Npc, Fight, Skill, AI, Task,
  Event-1, Event<map>, <map>.map        tables read by a new game (SceneTicker.runStage)
  *.png, *.mid                          blank placeholder images (res/png.txt), tiny music files

Every layout below is a transcription of the matching GameLoader reader.
All numbers are big-endian (java.io.DataInputStream); every string is written
as a length prefix followed by UTF-16BE chars (readChar), never readUTF.

Source file syntax (all files in tools/res/, UTF-8):
  - a line whose first non-blank char is '#' is a comment; blank lines are ignored;
  - var.txt:   name = value          (value is the rest of the line, '\\n' = newline)
  - att.txt:   one stat name per line
  - the others: records "kind key=value key=value ..." ; a '#' ends the line;
    in the files of a new game (content files) values may be quoted: text="two words".
Only the Python 3 standard library is used.
"""
import os
import re
import shlex
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
RES = os.path.join(HERE, "res")


# ---------------------------------------------------------------- helpers

def fail(msg):
    sys.exit("resgen: " + msg)


def lines_of(name):
    """Yield (line number, text) of the non-comment, non-blank lines of res/<name>."""
    with open(os.path.join(RES, name), encoding="utf-8") as f:
        for no, line in enumerate(f, 1):
            text = line.rstrip("\r\n")
            if text.strip() == "" or text.lstrip().startswith("#"):
                continue
            yield no, text


def records(name, quoted=False):
    """Parse a 'kind key=value ...' file into (line no, kind, [positional], {key: value}).
    quoted: values may be quoted (shlex)."""
    out = []
    for no, text in lines_of(name):
        if quoted:
            try:
                tokens = shlex.split(text, comments=True)
            except ValueError as e:
                fail("%s:%d: %s" % (name, no, e))
        else:
            tokens = text.split("#", 1)[0].split()
        if not tokens:
            continue
        pos, keys = [], {}
        for t in tokens[1:]:
            if "=" in t:
                k, v = t.split("=", 1)
                keys[k] = v
            else:
                pos.append(t)
        out.append((no, tokens[0], pos, keys))
    return out


def num(value, where):
    try:
        return int(value, 0)
    except ValueError:
        fail("%s: not a number: %r" % (where, value))


def s8(v):
    return struct.pack(">b", v)


def s16(v):
    return struct.pack(">h", v)


def s32(v):
    return struct.pack(">i", v)


def chars(text):
    """n x readChar(): UTF-16BE code units, no prefix."""
    return text.encode("utf-16-be")


def str8(text):
    """s8 length (in chars) + chars   (Att, MenuUI name)."""
    n = len(text.encode("utf-16-be")) // 2
    if n > 127:
        fail("string longer than 127 chars: %r" % text)
    return s8(n) + chars(text)


def str32(text):
    """s32 length (in chars) + chars  (Var: readString / readIntValue)."""
    return s32(len(text.encode("utf-16-be")) // 2) + chars(text)


def png(width, height, rgba):
    """A single-colour RGBA PNG (colour type 6, 8 bits) of width x height."""
    def chunk(kind, data):
        body = kind + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)
    row = b"\x00" + bytes(rgba) * width           # filter byte 0 + pixels
    raw = row * height
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


def colour(value, where):
    """'RRGGBBAA' hex -> (r, g, b, a)."""
    if len(value) != 8:
        fail("%s: colour must be RRGGBBAA: %r" % (where, value))
    v = num("0x" + value, where)
    return ((v >> 24) & 255, (v >> 16) & 255, (v >> 8) & 255, v & 255)


# ---------------------------------------------------------------- Var
# GameLoader.loadVarConfig: one raw s32 (platform, overwritten with 0), then
# 85 values, each "s32 n + n chars" (readIntValue / readString use the same
# bytes).  Kinds only decide how the text in var.txt is checked/written:
#   int   readIntValue -> Integer.parseInt of the text
#   str   readString
#   flag  readString().equals("1")  or  readIntValue() == 1   (write 0 or 1)
#   list  readIntList / readShortList: items are the texts before each comma,
#         so "3,5" would lose the 5; the builder appends the trailing comma.
VAR_FIELDS = [
    ("spawnX", "int"), ("spawnY", "int"), ("spawnZ", "int"),
    ("introText", "str"), ("helpText", "str"), ("hintText", "str"),
    ("footerText", "str"), ("noticeText", "str"), ("labelText", "str"),
    ("prefixText", "str"), ("suffixText", "str"), ("unitText", "str"),
    ("startMapId", "int"),                       # -> cameraY and startMapId
    ("viewX", "int"), ("viewY", "int"), ("scrollMin", "int"), ("scrollMax", "int"),  # overwritten by the reader
    ("pathY", "int"), ("cellCount", "int"), ("cellOffset", "int"),
    ("heroNpcId", "int"),                        # -> curSlot and targetId
    ("cfgK", "int"), ("cfgH", "int"), ("cfgI", "int"), ("cfgJ", "int"),
    ("tipA", "str"), ("tipB", "str"), ("tipC", "str"), ("tipD", "str"),
    ("flagA", "flag"), ("flagB", "flag"), ("flagC", "flag"), ("flagD", "flag"),
    ("valueK", "int"), ("unused36", "int"), ("unused37", "int"),
    ("valueG", "int"), ("valueC", "int"), ("valueJ", "int"), ("valueD", "int"),
    ("flagE", "flag"), ("flagF", "flag"),
    ("lastInput", "int"), ("lastSelection", "int"), ("selectedIndex", "int"), ("hoverIndex", "int"),
    ("unusedList48", "list"),
    ("caseValue", "int"), ("hValue", "int"),
    ("flagG", "flag"),                           # forced false by the reader
    ("slotTotal", "int"),                        # party slots, must be >= 1
    ("pressedIndex", "int"),
    ("flagH", "flag"), ("flagI", "flag"),        # each adds one main-menu entry
    ("defaultName", "str"),
    ("primaryIds", "list"), ("secondaryIds", "list"), ("defaultIds", "list"),
    ("grassTypes", "list"), ("extraIds", "list"), ("lastIds", "list"),
    ("bitmapIds0", "list"), ("bitmapIds1", "list"), ("bitmapIds2", "list"),
    ("soundEnabled", "flag"),
    ("cfgA", "int"), ("cfgB", "int"), ("cfgC", "int"), ("cfgD", "int"), ("cfgE", "int"),
    ("musicEnabled", "flag"),
    ("colorGrayDark", "int"), ("colorBorder", "int"), ("colorCyan", "int"), ("colorDark", "int"),
    ("colorFrame", "int"), ("colorBlue", "int"), ("colorGreen", "int"), ("colorExtra", "int"),
    ("roundCorners", "flag"),
    ("configT", "str"),
    ("currentPage", "int"), ("configH", "int"), ("configJ", "int"), ("targetIndex", "int"),
]


def build_var():
    values = {}
    for no, text in lines_of("var.txt"):
        if "=" not in text:
            fail("var.txt:%d: expected 'name = value'" % no)
        name, value = text.split("=", 1)
        name, value = name.strip(), value.strip().replace("\\n", "\n")
        if name in values:
            fail("var.txt:%d: %s given twice" % (no, name))
        values[name] = value
    known = ["platform"] + [n for n, _ in VAR_FIELDS]
    for name in values:
        if name not in known:
            fail("var.txt: unknown name %s" % name)
    for name in known:
        if name not in values:
            fail("var.txt: missing %s" % name)
    out = s32(num(values["platform"], "var.txt platform"))
    for name, kind in VAR_FIELDS:
        v = values[name]
        where = "var.txt " + name
        if kind == "int":
            if not re.fullmatch(r"-?[0-9]+", v):      # Integer.parseInt on CLDC: decimal only
                fail("%s: must be a decimal integer: %r" % (where, v))
        elif kind == "flag":
            if v not in ("0", "1"):
                fail("%s: must be 0 or 1" % where)
        elif kind == "list":
            items = [i.strip() for i in v.split(",") if i.strip() != ""]
            for i in items:
                if not re.fullmatch(r"-?[0-9]+", i):
                    fail("%s: list items must be decimal integers: %r" % (where, i))
            v = "".join(i + "," for i in items)
        out += str32(v)
    return out


# ---------------------------------------------------------------- Att
# GameLoader.loadAttributes: s8 S, then S x (s8 len + len chars).

def build_att():
    names = [text.strip() for _, text in lines_of("att.txt")]
    if not 0 < len(names) <= 127:
        fail("att.txt: need 1..127 names")
    return s8(len(names)) + b"".join(str8(n) for n in names)


# ---------------------------------------------------------------- Pic
# GameLoader.loadPicHeaders / loadPicImage / loadPicImages:
#   s32 (ignored), s32 N,
#   N x { s16 id, s32 offset (absolute, from file start), s32 size,
#         s16 width, height, xOffset, yOffset, frameWidth, frameHeight, flags }
#   then the PNG bytes.  Ids must be 0..N-1; identical PNGs are stored once.

def build_pic():
    count, default, pics = None, None, {}
    for no, kind, pos, k in records("pic.txt"):
        where = "pic.txt:%d" % no
        if kind == "count":
            count = num(pos[0], where)
        elif kind in ("default", "pic"):
            w, h = num(k["w"], where), num(k["h"], where)
            entry = {
                "png": png(w, h, colour(k.get("color", "00000000"), where)),
                "head": [w, h] + [num(k.get(f, d), where) for f, d in
                                  (("xoff", "0"), ("yoff", "0"), ("fw", str(w)), ("fh", str(h)), ("flags", "0"))],
            }
            if kind == "default":
                default = entry
            else:
                pid = num(k["id"], where)
                if pid in pics:
                    fail("%s: pic %d given twice" % (where, pid))
                pics[pid] = entry
        else:
            fail("%s: unknown record %s" % (where, kind))
    if count is None or default is None:
        fail("pic.txt: needs 'count' and 'default'")
    for pid in pics:
        if not 0 <= pid < count:
            fail("pic.txt: id %d outside 0..%d" % (pid, count - 1))
    blobs, where_of = [], {}
    data_start = 8 + 24 * count
    table = s32(0) + s32(count)
    pos = data_start
    for pid in range(count):
        e = pics.get(pid, default)
        if e["png"] not in where_of:
            where_of[e["png"]] = pos
            blobs.append(e["png"])
            pos += len(e["png"])
        table += s16(pid) + s32(where_of[e["png"]]) + s32(len(e["png"]))
        table += b"".join(s16(v) for v in e["head"])
    return table + b"".join(blobs), count, pics, default


# ---------------------------------------------------------------- Orz / OrzDet
# GameLoader.loadOrz: s16 A, then A records:
#   s16 animIndex, s16 width, s16 height, s16 frames (kept as byte),
#   s16 frame delay (ms), s16 loop (kept as byte; -1 = loop for ever),
#   group block (read because Var forces platform 0):
#     s16 G, s16 boxX, boxY, boxW, boxH, boxType,
#     G x { s16 layer (kept as byte: 1-based frame number), s16 picId,
#           s16 x, y, w, h, dx, dy, bool flip }
# GameLoader.loadOrzDetails (OrzDet): A x s32 absolute offset of anim i's
#   group block, then the blocks (same bytes as Orz's inline block).  Only read
#   for anims whose Orz record has no groups; shipped as a mirror.

def group_block(anim):
    b = s16(len(anim["groups"])) + b"".join(s16(v) for v in anim["box"])
    for g in anim["groups"]:
        b += b"".join(s16(v) for v in g[:8]) + (b"\x01" if g[8] else b"\x00")
    return b


def build_orz(pic_count, pics, default_pic):
    count, default, anims, current = None, None, {}, None
    for no, kind, pos, k in records("orz.txt"):
        where = "orz.txt:%d" % no
        if kind == "count":
            count = num(pos[0], where)
        elif kind in ("default", "anim"):
            w, h = num(k.get("w", "16"), where), num(k.get("h", "16"), where)
            anim = {
                "head": [w, h, num(k.get("frames", "1"), where), num(k.get("delay", "0"), where),
                         num(k.get("loop", "-1"), where)],
                "box": [num(k.get(f, d), where) for f, d in
                        (("bx", "0"), ("by", "0"), ("bw", str(w)), ("bh", str(h)), ("btype", "0"))],
                "groups": [],
            }
            if not 1 <= anim["head"][2] <= 127:
                fail("%s: frames must be 1..127 (used as a modulus)" % where)
            if kind == "default":
                default = anim
                current = None
            else:
                aid = num(k["id"], where)
                if aid in anims:
                    fail("%s: anim %d given twice" % (where, aid))
                anims[aid] = current = anim
        elif kind == "group":
            if current is None:
                fail("%s: group outside an anim" % where)
            pid = num(k["pic"], where)
            if not 0 <= pid < pic_count:
                fail("%s: pic %d not in Pic (0..%d)" % (where, pid, pic_count - 1))
            pw, ph = pics.get(pid, default_pic)["head"][:2]
            current["groups"].append(
                [num(k.get("layer", "1"), where), pid,
                 num(k.get("x", "0"), where), num(k.get("y", "0"), where),
                 num(k.get("w", str(pw)), where), num(k.get("h", str(ph)), where),
                 num(k.get("dx", "0"), where), num(k.get("dy", "0"), where),
                 num(k.get("flip", "0"), where)])
        else:
            fail("%s: unknown record %s" % (where, kind))
    if count is None or default is None:
        fail("orz.txt: needs 'count' and 'default'")
    for aid in anims:
        if not 0 <= aid < count:
            fail("orz.txt: anim %d outside 0..%d" % (aid, count - 1))
    orz = s16(count)
    blocks = []
    for aid in range(count):
        a = anims.get(aid, default)
        orz += s16(aid) + b"".join(s16(v) for v in a["head"]) + group_block(a)
        blocks.append(group_block(a))
    det = b""
    pos = 4 * count
    for blk in blocks:
        det += s32(pos)
        pos += len(blk)
    return orz, det + b"".join(blocks), count


# ---------------------------------------------------------------- MenuUI
# GameLoader.loadMenuUi:
#   s32 header, s8 len + len chars (firstName),
#   26 x { s32 letterCounts[i], s32 letterTotals[i], s32 letterFlags[i] }
#        (the reader's loop runs over actors.levels.length, 26 = the ActorTable arrays),
#   s32 R, R x { s32 rowsA[i] (anim id, 0 = none, else loaded), s32 rowsB[i], s32 rowsC[i] }
MENU_LETTERS = 26


def build_menuui(anim_count):
    header, name, rows_count = 0, "", None
    letters = [[0, 0, 0] for _ in range(MENU_LETTERS)]
    rows = {}
    for no, kind, pos, k in records("menuui.txt"):
        where = "menuui.txt:%d" % no
        vals = [num(p, where) for p in pos]
        if kind == "header":
            header = vals[0]
        elif kind == "name":
            name = k.get("text", "")
        elif kind == "letter":
            letters[vals[0]] = vals[1:4]
        elif kind == "rows":
            rows_count = vals[0]
        elif kind == "row":
            rows[vals[0]] = vals[1:4]
        else:
            fail("%s: unknown record %s" % (where, kind))
    if rows_count is None or rows_count < 74:
        fail("menuui.txt: 'rows' must be >= 74 (loadMap reads rowsA[49..73])")
    for i, r in rows.items():
        if not 0 <= i < rows_count:
            fail("menuui.txt: row %d outside 0..%d" % (i, rows_count - 1))
        if r[0] != 0 and not 0 <= r[0] < anim_count:
            fail("menuui.txt: row %d anim %d not in Orz" % (i, r[0]))
    if letters[1][0] != 0 and not -1 <= letters[1][0] < anim_count:
        fail("menuui.txt: letter 1 (menu backdrop anim) %d not in Orz" % letters[1][0])
    out = s32(header) + str8(name)
    for t in letters:
        out += b"".join(s32(v) for v in t)
    out += s32(rows_count)
    for i in range(rows_count):
        out += b"".join(s32(v) for v in rows.get(i, [0, 0, 0]))
    return out


# ---------------------------------------------------------------- loose PNG files
# Loaded by name with Image.createImage("/<name>").

def build_pngs():
    out = {}
    for no, kind, pos, k in records("png.txt"):
        where = "png.txt:%d" % no
        if kind != "png":
            fail("%s: unknown record %s" % (where, kind))
        out[k["name"]] = png(num(k["w"], where), num(k["h"], where), colour(k.get("color", "00000000"), where))
    return out


# ================================================================ new-game content
# The files below are read by SceneTicker.runStage (new game / continue), by
# BattleRenderer.runMoveCommand (map change) and by BattleRound (battle start).
# Ids that cross files are checked here with the file:line of the reference.

def numbered(name, kind):
    """The records of one kind whose ids are 0..n-1, each once, in file order: [(id, where, {key: value})]."""
    recs, seen = [], set()
    for no, knd, pos, k in records(name, quoted=True):
        where = "%s:%d" % (name, no)
        if knd != kind:
            fail("%s: unknown record %s" % (where, knd))
        i = num(k["id"], where)
        if i in seen:
            fail("%s: %s %d given twice" % (where, kind, i))
        seen.add(i)
        recs.append((i, where, k))
    if sorted(seen) != list(range(len(recs))):
        fail("%s: ids must be 0..%d without gaps" % (name, len(recs) - 1))
    return recs


def nums(value, where):
    """'1,2,3' -> [1, 2, 3]; '' -> []."""
    return [num(v, where) for v in value.split(",") if v.strip() != ""]


def bool8(v):
    return b"\x01" if v else b"\x00"


def str16(text):
    """s16 length (in chars) + chars   (Task)."""
    return s16(len(text.encode("utf-16-be")) // 2) + chars(text)


class Ctx:
    """Ids defined so far, for the cross-file checks."""
    def __init__(self, stats, anim_count, pic_count):
        self.stats = stats                  # Att names in stat-index order
        self.anims = anim_count
        self.pics = pic_count
        self.items = {}                     # name -> id
        self.item_count = 0
        self.npcs = {}                      # id -> record
        self.skills = {}                    # id -> name
        self.profs = 0
        self.rules = 0
        self.maps = {}                      # id -> [unit records]
        self.events = set()

    def anim(self, v, where, none_ok=True):
        if v < 0 and none_ok:
            return v
        if not 0 <= v < self.anims:
            fail("%s: anim %d not in Orz (0..%d)" % (where, v, self.anims - 1))
        return v

    def stat(self, name, where):
        if name not in self.stats:
            fail("%s: %s is not a stat of att.txt" % (where, name))
        return self.stats.index(name)


# ---------------------------------------------------------------- Tips
# GameLoader.loadTips: s32 T, T x s32 rel, then T x (s32 len + chars).
# The reader skips 4*r, reads rel[r] and skips rel[r] more bytes, so
# rel[r] = start(tip r) - (8 + 4r)   (relative, not absolute).

def build_tips():
    tips = [text.strip().replace("\\n", "\n") for _, text in lines_of("tips.txt")]
    if not tips:
        fail("tips.txt: at least one tip")
    blobs = [str32(t) for t in tips]
    start = 4 + 4 * len(tips)
    rel = []
    for r, blob in enumerate(blobs):
        rel.append(start - (8 + 4 * r))
        start += len(blob)
    return s32(len(tips)) + b"".join(s32(v) for v in rel) + b"".join(blobs)


# ---------------------------------------------------------------- DetailBlock
# DetailLoader.load / GameLoader.skipDisData (Item and Skill):
#   s8 a + a chars (description)
#   s8 b + b x {s8 stat, s16 value, s8 flag}      "cost"   -> titleLabels[stat]  (labels: next s8+chars)
#   s8 c + c chars: the b labels, each ended by ','
#   s8 d + d x {s8 stat, s16 value, s8 size, bool onTarget}  "effect" -> frameLabels[stat]
#   s8 e + e chars: the d labels, each ended by ','
#   s8 f + f x {s8, s8}                           "pairs" (statuses of a skill)
# A label without its ',' throws StringIndexOutOfBounds: the
# builder always writes the comma.  Values are texts for parseStatusValue:
# "30", "-30" (negative HP effect = damage), "10%".

def detail_block(ctx, k, where):
    def entries(spec):
        out = []
        for part in [p for p in spec.split(",") if p]:
            if ":" not in part:
                fail("%s: expected stat:value, got %r" % (where, part))
            name, value = part.split(":", 1)
            out.append((ctx.stat(name, where), value))
        return out
    desc = k.get("desc", "")
    costs = entries(k.get("cost", ""))
    effects = entries(k.get("effect", ""))
    pairs = []
    for part in [p for p in k.get("pairs", "").split(",") if p]:
        a, b = part.split(":")
        pairs.append((num(a, where), num(b, where)))
    b = str8(desc) + s8(len(costs))
    for stat, v in costs:
        b += s8(stat) + s16(0) + s8(0)
    b += str8("".join(v + "," for _, v in costs))
    b += s8(len(effects))
    for stat, v in effects:
        b += s8(stat) + s16(0) + s8(0) + bool8(k.get("ontarget", "1") == "1")
    b += str8("".join(v + "," for _, v in effects))
    b += s8(len(pairs)) + b"".join(s8(x) + s8(y) for x, y in pairs)
    return b


# ---------------------------------------------------------------- Item.Orz / Item
# GameLoader.loadItemNames (Item.Orz): s32 I, I x {s16 id (< I), s8 len + chars}.
# GameLoader.loadItems (Item): skipBytes(4*I) (offset table), then I records in
# id order: s16 detailOff, s8 tab, s8 kind, s8 side, s8 area, s32 price,
# s32 unk, s8 limit, s8 catBits, s8 stack, s16 icon, s8 n + n x s8, DetailBlock.
# ItemLoader.loadItem reaches record id at 4*id + table[id] and its DetailBlock
# at recordStart + detailOff: table[id] = start(id) - 4*id,
# detailOff = 20 + n.
# catBits: bit b of the list sets (128 >> b) (ItemLoader.isInCategory):
#   0 normal, 1 tool (refining material), 2 limited, 3 special, 4 revive, 5 level cap, 7 shop-sorted.

def build_items(ctx):
    items = {}
    for iid, where, k in numbered("items.txt", "item"):
        items[iid] = (where, k)
        ctx.items[k["name"]] = iid
    count = len(items)
    ctx.item_count = count
    names = s32(count)
    recs = []
    for iid in range(count):
        where, k = items[iid]
        names += s16(iid) + str8(k["name"])
        bits = 0
        for bit in nums(k.get("cat", ""), where):
            bits |= 128 >> bit
        extra = nums(k.get("bytes", ""), where)
        fixed = (s8(num(k.get("tab", "0"), where)) + s8(num(k.get("kind", "0"), where))
                 + s8(num(k.get("side", "0"), where)) + s8(num(k.get("area", "0"), where))
                 + s32(num(k.get("price", "1"), where)) + s32(num(k.get("unk", "0"), where))
                 + s8(num(k.get("limit", "99"), where)) + struct.pack(">B", bits & 255)
                 + s8(num(k.get("stack", "1"), where)) + s16(num(k.get("icon", "-1"), where))
                 + s8(len(extra)) + b"".join(s8(v) for v in extra))
        recs.append(s16(2 + len(fixed)) + fixed + detail_block(ctx, k, where))
    table, pos = b"", 4 * count
    for iid, r in enumerate(recs):
        table += s32(pos - 4 * iid)
        pos += len(r)
    return names, table + b"".join(recs)


def item_id(ctx, v, where):
    """An item given by id or by name."""
    if re.fullmatch(r"-?[0-9]+", v):
        i = int(v)
    elif v in ctx.items:
        i = ctx.items[v]
    else:
        fail("%s: no item %r in items.txt" % (where, v))
    if not 0 <= i < ctx.item_count:
        fail("%s: item %d not in items.txt" % (where, i))
    return i


# ---------------------------------------------------------------- Profession
# GameLoader.loadProfessions: s16 P, P x { s16 id (< P), s8 len + chars (name),
#   s16 n + n x s16 (skill ids, ArchiveScreen.getSlotBonusList), s16 maxLevel,
#   S x { (stat 0 and 1: s32, others s16) base, s16 growth per level } }
#   (ArchiveScreen.findSkillLevel: value = base + growth * (level - 1)).
# Source: prof id=.. name=.. max=.. skills=a,b <stat>=base/growth ...

def build_professions(ctx):
    profs = [(where, k) for i, where, k in numbered("professions.txt", "prof")]
    ctx.profs = len(profs)
    out = s16(len(profs))
    for where, k in profs:
        skills = nums(k.get("skills", ""), where)
        ctx.prof_skills = getattr(ctx, "prof_skills", []) + [(where, skills)]
        out += s16(num(k["id"], where)) + str8(k["name"]) + s16(len(skills))
        out += b"".join(s16(v) for v in skills) + s16(num(k.get("max", "99"), where))
        for key in k:
            if key not in ("id", "name", "skills", "max"):
                ctx.stat(key, where)
        for j, stat in enumerate(ctx.stats):
            base, grow = (k.get(stat, "0/0") + "/0").split("/")[:2]
            out += (s32 if j < 2 else s16)(num(base, where)) + s16(num(grow, where))
    return out


# ---------------------------------------------------------------- Skill
# GameLoader.loadSkills: s32 K, K x { s16 id (< K), s16 detailOff (absolute file
# offset of this record's DetailBlock: SkillData.loadSkills skipBytes(range)),
# s8 len + chars (name), s16 icon, s16 learnLevel, s16 rank,
# s8 areaMode, s8 targetSide, s8 damageKind, s16 screenAnim, s8 screenOrder,
# s16 casterAnim, s8 casterOrder, s16 targetAnim, s8 targetOrder, s8 killChance,
# bool hitsDead, bool usableNow, bool autoTarget, bool multiHit, s8 hitCount,
# bool upgradable, s32 upgradeUses, s32 nextId, bool usesScreenEffect,
# s32 screenEffectId, DetailBlock }   (field names: SkillInfo.java)

def build_skills(ctx):
    recs = [(where, k) for i, where, k in numbered("skills.txt", "skill")]
    for where, k in recs:
        ctx.skills[num(k["id"], where)] = k["name"]
    out = s32(len(recs))
    for where, k in recs:
        g = lambda key, d="0": num(k.get(key, d), where)
        nxt = g("next", "-1")
        if nxt >= len(recs):
            fail("%s: next skill %d not in skills.txt" % (where, nxt))
        head_len = 2 + 2 + 1 + 2 * len(k["name"])
        fixed = (s16(g("icon", "-1")) + s16(g("level", "1")) + s16(0)
                 + s8(g("area")) + s8(g("side", "1")) + s8(g("kind"))
                 + s16(ctx.anim(g("screen", "-1"), where)) + s8(0)
                 + s16(ctx.anim(g("caster", "-1"), where)) + s8(0)
                 + s16(ctx.anim(g("target", "-1"), where)) + s8(0)
                 + s8(g("kill")) + bool8(g("dead")) + bool8(g("field")) + bool8(g("auto"))
                 + bool8(g("multi")) + s8(g("hits", "1")) + bool8(g("upgrade"))
                 + s32(g("uses")) + s32(nxt) + bool8(g("flash")) + s32(g("colour")))
        detail_at = len(out) + head_len + len(fixed)
        if detail_at > 32767:
            fail("%s: DetailBlock offset %d does not fit the s16 (SkillData.range)" % (where, detail_at))
        out += s16(num(k["id"], where)) + s16(detail_at) + str8(k["name"]) + fixed + detail_block(ctx, k, where)
    for where, skills in getattr(ctx, "prof_skills", []):
        for sk in skills:
            if sk not in ctx.skills:
                fail("%s: skill %d not in skills.txt" % (where, sk))
    return out


# ---------------------------------------------------------------- AI
# GameLoader.loadAi: s8 R, R x { s8 ruleId, bool checkSelf [bool hp [s8 min, s8 max],
#   bool mp [s8, s8], bool states [s8 n + n x s8]], bool checkTarget [s8 targetType,
#   bool hp [..], bool mp [..], bool states [..]], bool checkRound [s8 min, s8 max],
#   s8 targetMode, s8 chance, s8 actionMode [1: bool targetAll; 2: bool targetAll, s16 skillId] }
# Rules are used by position (Npc ai lists).  Source: rule mode=1|2 chance=.. all=0|1 skill=..
# [selfhp=min,max] [round=min,max]

def build_ai(ctx):
    out = b""
    rules = [(no, k) for no, kind, pos, k in records("ai.txt", quoted=True)]
    for n, (no, k) in enumerate(rules):
        where = "ai.txt:%d" % no
        b = s8(n)
        if "selfhp" in k:
            lo, hi = nums(k["selfhp"], where)
            b += bool8(1) + bool8(1) + s8(lo) + s8(hi) + bool8(0) + bool8(0)
        else:
            b += bool8(0)
        b += bool8(0)
        if "round" in k:
            lo, hi = nums(k["round"], where)
            b += bool8(1) + s8(lo) + s8(hi)
        else:
            b += bool8(0)
        mode = num(k.get("mode", "1"), where)
        b += s8(num(k.get("target", "0"), where)) + s8(num(k.get("chance", "100"), where)) + s8(mode)
        if mode == 1:
            b += bool8(num(k.get("all", "0"), where))
        elif mode == 2:
            sk = num(k["skill"], where)
            if sk not in ctx.skills:
                fail("%s: skill %d not in skills.txt" % (where, sk))
            b += bool8(num(k.get("all", "0"), where)) + s16(sk)
        out += b
    ctx.rules = len(rules)
    return s8(len(rules)) + out


# ---------------------------------------------------------------- Npc
# GameLoader.loadNpc: s32 C, C x { s16 id (< C), s8 len + chars (name),
#   s8 profession (typeIds), s8 flags (0 = party character), s8 monsterType (1 = boss),
#   s32 imageA (battle anim), s8 states,
#   s16 kindIds (current map anim), spriteIds, skillIds, buffIds, debuffIds (stand 2/8/4/6),
#   10 x s16: imageB (battle stand), iconA (normal attack), iconB (skill on own side),
#     spriteA (hurt/dodge), spriteB (dead), icons, bigIcons, midIcons (portraits), effectA, effectB,
#   8 x s16: attackPowers, defenses, costsA, frames (walk 2/8/4/6),
#            offsetsX, offsetsY, colors, lifetimes (on the horse 2/8/4/6),
#   5 x s16: effectC, effectD, effectE, effectF (skill on other side), effectG (block),
#   s8 n + n x s8 (AI rule indexes), s16 m + m x {s16 item, s32 chance (of 1000000), s32 amount} }
# Source:
#   npc id name prof party=0|1 boss=0|1 map=<anim> walk=<anim> horse=<anim on 汗血宝马> battle=<anim> attack=<anim>
#       portrait=<anim> ai=.. drops=item:chance:amount,..
#   battle is the stand/hurt/dead pose; attack (default: battle) the normal attack, the skill and the skill-on-enemy
#   poses, which must differ from the stand pose for the figure to step towards its target.

def build_npcs(ctx):
    recs = dict((nid, (where, k)) for nid, where, k in numbered("npcs.txt", "npc"))
    ctx.npcs = {i: k for i, (w, k) in recs.items()}
    out = s32(len(recs))
    for nid in range(len(recs)):
        where, k = recs[nid]
        g = lambda key, d="-1": num(k.get(key, d), where)
        prof = g("prof", "0")
        if not 0 <= prof < ctx.profs:
            fail("%s: profession %d not in professions.txt" % (where, prof))
        stand = ctx.anim(g("map", "0"), where)
        walk = ctx.anim(g("walk", str(stand)), where)
        battle = ctx.anim(g("battle"), where)
        attack = ctx.anim(g("attack", str(battle)), where)
        portrait = ctx.anim(g("portrait"), where)
        out += s16(nid) + str8(k["name"]) + s8(prof) + s8(0 if g("party", "0") == 1 else 1)
        out += s8(g("boss", "0")) + s32(battle) + s8(0)
        out += b"".join(s16(stand) for _ in range(5))
        out += b"".join(s16(v) for v in [battle, attack, attack, battle, battle] + [portrait] * 3 + [battle] * 2)
        horse = ctx.anim(g("horse", str(stand)), where)
        out += b"".join(s16(walk) for _ in range(4)) + b"".join(s16(horse) for _ in range(4))
        out += b"".join(s16(v) for v in [battle, battle, battle, attack, battle])
        ai = nums(k.get("ai", ""), where)
        for r in ai:
            if not 0 <= r < ctx.rules:
                fail("%s: AI rule %d not in ai.txt" % (where, r))
        out += s8(len(ai)) + b"".join(s8(r) for r in ai)
        drops = [d.split(":") for d in k.get("drops", "").split(",") if d]
        out += s16(len(drops))
        for d in drops:
            out += s16(item_id(ctx, d[0], where)) + s32(num(d[1], where)) + s32(num(d[2], where))
    return out


def npc_id(ctx, v, where):
    i = num(v, where)
    if i not in ctx.npcs:
        fail("%s: npc %d not in npcs.txt" % (where, i))
    return i


# ---------------------------------------------------------------- Fight
# GameLoader.loadFight: 14 x s32 (SlotTable): bgImages, panelImages, menuImages,
#   cursorImages, numberImages, statusImages, shadowImages, fastDelay, slowDelay,
#   hitImages, barImages, iconImages, textImages, frameImages.
# baseA = -width(hitAnim #4 = cursorImages?) ... the reader uses values #3 and #5
# (menuImages, numberImages) as anim indexes: they must be < A.  All values that
# are anims must be < A; fastDelay/slowDelay are milliseconds.

FIGHT_FIELDS = ["bgImages", "panelImages", "menuImages", "cursorImages", "numberImages",
                "statusImages", "shadowImages", "fastDelay", "slowDelay", "hitImages",
                "barImages", "iconImages", "textImages", "frameImages"]


def build_fight(ctx):
    vals = {}
    for no, text in lines_of("fight.txt"):
        name, value = [x.strip() for x in text.split("=", 1)]
        if name not in FIGHT_FIELDS:
            fail("fight.txt:%d: unknown name %s" % (no, name))
        vals[name] = num(value, "fight.txt:%d" % no)
        if name not in ("fastDelay", "slowDelay"):
            ctx.anim(vals[name], "fight.txt:%d" % no)
    for name in FIGHT_FIELDS:
        if name not in vals:
            fail("fight.txt: missing %s" % name)
    return b"".join(s32(vals[n]) for n in FIGHT_FIELDS)


# ---------------------------------------------------------------- VisMongen
# GameLoader.loadVisibleMongens: records until EOF:
#   s8 a + a chars (enemy Npc ids "3,3"), s8 b + b chars (their levels "1,2"),
#   s16 mapId, s16 x, s16 y, s16 z (Sprite.facing = unit z), s16 hitW, hitH (wander area), s16 viewW, viewH (notice area),
#   s16 radius (wander), interval (min enemies), maxCount (max enemies),
#   respawnTime, aiType.  (ArchiveScreen.copyTile: pathXs/pathYs = the two lists.)
# The map sprite is anim ArchiveScreen.timeout (0): orz.txt must define anim 0.

def build_vismongen(ctx):
    out = b""
    for no, kind, pos, k in records("vismongen.txt", quoted=True):
        where = "vismongen.txt:%d" % no
        ids = [npc_id(ctx, v, where) for v in k["npcs"].split(",") if v]
        levels = nums(k["levels"], where)
        if not ids or len(ids) != len(levels):
            fail("%s: npcs and levels must be non-empty lists of the same length" % where)
        mid = num(k["map"], where)
        ctx.mongen_maps = getattr(ctx, "mongen_maps", []) + [(where, mid)]
        out += str8(",".join(map(str, ids)) + ",") + str8(",".join(map(str, levels)) + ",")
        for f, d in (("map", None), ("x", None), ("y", None), ("z", "0")):
            out += s16(num(k[f] if d is None else k.get(f, d), where))
        out += b"".join(s16(v) for v in nums(k.get("hit", "24,24"), where))
        out += b"".join(s16(v) for v in nums(k.get("view", "96,96"), where))
        for f, d in (("radius", "64"), ("min", "1"), ("max", "2"), ("respawn", "100"), ("ai", "0")):
            out += s16(num(k.get(f, d), where))
    return out


# ---------------------------------------------------------------- <map>.map
# GameLoader.readMapTitle / loadMap: u16 mapId, s8 len + chars (name), u16 width,
#   u16 height, bool flag, s8 len + chars (name shown on the field; "null" = none),
#   s8 len + chars (title = music file played by SceneTicker.playLoop), s16 baseLevel,
#   s16 U, U x { u16 slot (dense 0..U-1), s16 type (1 Pic, 2 anim, 3 Npc),
#               s16 x, y, z, s16 size (0 = background layer), s16 ref }
# Source maps.txt: "map id= name= w= h= show= music= level=" then its "unit" lines
#   (slots are given in file order); "fill type=pic ref= w= h= [size=0]" adds a grid of
#   units covering the map.  MapRenderer.drawRegion draws only the size-0 units that come
#   before the first sized unit, and only those whose origin lies in the redrawn 16-pixel
#   tile column/row: background units (size 0) must come first, 16x16, at 16-aligned x/y.

def build_maps(ctx):
    maps, cur = {}, None
    for no, kind, pos, k in records("maps.txt", quoted=True):
        where = "maps.txt:%d" % no
        if kind == "map":
            mid = num(k["id"], where)
            if mid in maps:
                fail("%s: map %d given twice" % (where, mid))
            cur = maps[mid] = {"k": k, "units": [], "where": where}
        elif kind == "fill":                   # a grid of w x h units over the whole map (MapRenderer
            if cur is None:                    # draws a background unit only when its origin is redrawn)
                fail("%s: fill outside a map" % where)
            t = {"pic": 1, "anim": 2}[k["type"]]
            ref, w, h = num(k["ref"], where), num(k["w"], where), num(k["h"], where)
            if t == 1 and not 0 <= ref < ctx.pics:
                fail("%s: pic %d not in Pic" % (where, ref))
            if t == 2:
                ctx.anim(ref, where, none_ok=False)
            for y in range(0, num(cur["k"]["h"], where), h):
                for x in range(0, num(cur["k"]["w"], where), w):
                    cur["units"].append(("", t, x, y, 0, num(k.get("size", "0"), where), ref))
        elif kind == "unit":
            if cur is None:
                fail("%s: unit outside a map" % where)
            t = {"pic": 1, "anim": 2, "npc": 3}[k["type"]]
            ref = num(k["ref"], where)
            if t == 1 and not 0 <= ref < ctx.pics:
                fail("%s: pic %d not in Pic" % (where, ref))
            if t == 2:
                ctx.anim(ref, where, none_ok=False)
            if t == 3:
                npc_id(ctx, k["ref"], where)
            cur["units"].append((k.get("name", ""), t, num(k["x"], where), num(k["y"], where),
                                 num(k.get("z", "0"), where), num(k.get("size", "1"), where), ref))
        else:
            fail("%s: unknown record %s" % (where, kind))
    ctx.maps = maps
    out = {}
    for mid, m in maps.items():
        k, where = m["k"], m["where"]
        b = struct.pack(">H", mid) + str8(k["name"]) + struct.pack(">HH", num(k["w"], where), num(k["h"], where))
        b += bool8(0) + str8(k.get("show", k["name"])) + str8(k.get("music", "")) + s16(num(k.get("level", "1"), where))
        b += s16(len(m["units"]))
        for slot, (_, t, x, y, z, size, ref) in enumerate(m["units"]):
            b += struct.pack(">H", slot) + s16(t) + s16(x) + s16(y) + s16(z) + s16(size) + s16(ref)
        sized = [i for i, u in enumerate(m["units"]) if u[5] != 0]
        if sized and any(u[5] == 0 for u in m["units"][sized[0]:]):
            fail("%s: a size=0 (background) unit after a sized unit is never drawn (MapRenderer.drawRegion)" % where)
        out["%d.map" % mid] = b
    for where, mid in getattr(ctx, "mongen_maps", []):
        if mid not in maps:
            fail("%s: map %d not in maps.txt" % (where, mid))
    return out


def unit_slot(ctx, mid, name, where):
    if mid not in ctx.maps:
        fail("%s: map %d not in maps.txt" % (where, mid))
    for slot, u in enumerate(ctx.maps[mid]["units"]):
        if u[0] == name:
            return slot
    fail("%s: map %d has no unit named %s" % (where, mid, name))


# ---------------------------------------------------------------- Event-1 / Event<map>
# GameLoader.loadEvents(k), file "Event" + k: s16 E, [Event-1 only: s16 X
# (extraData = new byte[X+1]: X >= every event id)], E x record:
#   s16 eventId, s16 requiredState (newlineCodeB == 401 + v), s16 mapId [s16 triggerNpc
#   (unit slot touched) if mapId >= 0], s8 triggerMode, s16 intervalSize (on map v),
#   s8 n [n x s16 excluded maps], s8 n [n x {s16 item, s32 amount}] (owned >= amount),
#   s8 n [n x {s16 item, s32 value}] (owned < value), s8 iLevel (key held),
#   s8 stage (key pressed: 5 = OK), s8 n [n x s16 prereq events done],
#   s8 n [n x s16 events never started; own id = one-shot], s16 areaMapId
#   [5 x s16 areaX, areaY, areaW, areaH, areaDir], s16 bestIndex / queued / pivot
#   (facing a unit of type 1/2/3 = Pic / anim / Npc with this ref), s8 depth,
#   commands: s8 op + arguments ... s8 -1   (BattleRenderer.executeScript)
# (all -1 / absent = condition off; an event runs when >= 1 condition is on and all hold.)
# A map-bound event (mapId / intervalSize / areaMapId / excluded list) is only kept
# in Event<that map> (GameLoader filter), so Event-1 holds only unbound events.
# Source events.txt: "event id= file=-1|<map> [condition keys]" then its op lines:
#   fade 0 | dialog text="..." [text=..] | choice <event id>="text" ... | story text=".." |
#   shop items=a,b | move map= x= y= | battle npc= level= [flag=1] | give item= n= |
#   take item= n= | learn npc= skill= | wait ms= | menu | hide
# Op rules kept by the data: op 29 does not advance the text cursor, so it is the
# last text op of its event; op 17 is never used; Event-1 holds no events, so the
# global post-pass walks nothing; op 3 and op 9 end their event.

EVENT_COND = {   # key -> (field, default)
    "state": -1, "npcmap": -1, "npcunit": None, "onmap": -1, "key": -1, "face": -1,
}


def build_events(ctx):
    files, cur, ids = {}, None, {}
    for no, kind, pos, k in records("events.txt", quoted=True):
        where = "events.txt:%d" % no
        if kind == "event":
            eid = num(k["id"], where)
            if eid in ids:
                fail("%s: event %d given twice (first %s)" % (where, eid, ids[eid]))
            ids[eid] = where
            cur = {"id": eid, "k": k, "ops": b"", "where": where, "texts_after_story": False}
            files.setdefault(num(k.get("file", "-1"), where), []).append(cur)
            continue
        if cur is None:
            fail("%s: op outside an event" % where)
        cur["ops"] += event_op(ctx, kind, pos, k, where, cur)
    top = max(ids) if ids else 0
    extra = max(31, top)
    out = {}
    for f, evs in list(files.items()) + ([(-1, [])] if -1 not in files else []):
        b = s16(len(evs)) + (s16(extra) if f == -1 else b"")
        for e in evs:
            b += event_header(ctx, e, f) + e["ops"] + s8(-1)
        out["Event%d" % f] = b
    for f in files:
        if f != -1 and f not in ctx.maps:
            fail("events.txt: file Event%d but no map %d" % (f, f))
    ctx.events = set(ids)
    ctx.event_records = [e for evs in files.values() for e in evs]
    return out


def event_header(ctx, e, f):
    k, where = e["k"], e["where"]
    g = lambda key, d="-1": num(k.get(key, d), where)

    def lst(key, fmt):
        if key not in k:
            return s8(-1)
        vals = nums(k[key], where)
        return s8(len(vals)) + b"".join(fmt(v) for v in vals)

    def evlist(key):
        if key not in k:
            return s8(-1)
        vals = nums(k[key], where)
        e.setdefault("refs", []).extend(vals)
        return s8(len(vals)) + b"".join(s16(v) for v in vals)

    npcmap = g("npcmap")
    onmap = g("onmap")
    bound = [m for m in (npcmap, onmap, g("areamap")) if m >= 0]
    if f == -1 and bound:
        fail("%s: a map-bound event must go to file=<map>, not Event-1" % where)
    if any(m != f for m in bound):
        fail("%s: event bound to map %s but in Event%d" % (where, bound, f))
    b = s16(e["id"]) + s16(g("state")) + s16(npcmap)
    if npcmap >= 0:
        b += s16(unit_slot(ctx, npcmap, k["npcunit"], where))
    b += s8(-1) + s16(onmap) + s8(-1)
    if "have" in k:
        it, n = k["have"].split(":")
        b += s8(1) + s16(item_id(ctx, it, where)) + s32(num(n, where))
    else:
        b += s8(-1)
    if "lack" in k:
        it, n = k["lack"].split(":")
        b += s8(1) + s16(item_id(ctx, it, where)) + s32(num(n, where))
    else:
        b += s8(-1)
    b += s8(g("held")) + s8(g("key"))
    b += evlist("after") + evlist("notstarted")
    if "area" in k:
        am = g("areamap")
        x, y, w, h = nums(k["area"], where)
        b += s16(am) + s16(x) + s16(y) + s16(w) + s16(h) + s16(0)
    else:
        b += s16(-1)
    face = g("face")
    if face >= 0:
        npc_id(ctx, k["face"], where)
    b += s16(-1) + s16(-1) + s16(face) + s8(g("pending"))
    return b


def event_text(ctx, text):
    """s32 length (in chars) + chars; '\\n' in the source is a line break."""
    text = text.replace("\\n", "\n")
    return s32(len(text.encode("utf-16-be")) // 2) + chars(text)


def event_op(ctx, kind, pos, k, where, ev):
    g = lambda key, d=None: num(k[key] if d is None else k.get(key, d), where)
    if kind in ("dialog", "choice", "story") and ev["texts_after_story"]:
        fail("%s: no text op after op 29 in the same event" % where)
    if ev.get("ended"):
        fail("%s: op 3 (map change) / op 9 (battle) must be the last op of its event" % where)
    if kind == "fade":                                   # op 20: flags
        return s8(20) + s16(len(pos)) + b"".join(s16(num(p, where)) for p in pos)
    if kind == "dialog":                                 # op 0: mode 2, keepOpen 0, pages
        texts = [v for key, v in sorted(k.items()) if key.startswith("text")]
        anchor = k.get("speaker")                        # "map:unitname": speaker's name shown
        b = s8(0) + s8(2) + s8(0) + struct.pack(">H", len(texts))
        for t in texts:
            b += s8(0) + s16(0)
            if anchor:
                m, name = anchor.split(":")
                b += s8(1) + s16(0) + s16(unit_slot(ctx, num(m, where), name, where)) + s16(0) + s16(0) + s8(0)
            else:
                b += s8(0)
            b += event_text(ctx, t)
        return b
    if kind == "choice":                                 # op 6 open, op 0 options, op 5 commit, op 8 queue
        opts = sorted((num(key, where), v) for key, v in k.items())
        b = s8(6) + s8(0) + s8(2) + s8(0) + struct.pack(">H", len(opts))
        for target, text in opts:
            ev.setdefault("refs", []).append(target)
            b += s8(0) + s16(target) + s8(0) + event_text(ctx, text)
        return b + s8(5) + s8(8)
    if kind == "story":                                  # op 29: layer, centred, full screen
        ev["texts_after_story"] = True
        return s8(29) + s32(0) + s8(1) + s8(0) + event_text(ctx, k["text"])
    if kind == "hide":                                   # op 7
        return s8(7)
    if kind == "menu":                                   # op 14
        return s8(14)
    if kind == "wait":                                   # op 21
        return s8(21) + s16(g("ms", "0"))
    if kind == "shop":                                   # op 13: item ids
        items = [item_id(ctx, v, where) for v in k["items"].split(",") if v]
        return s8(13) + s16(len(items)) + b"".join(s16(i) for i in items)
    if kind == "move":                                   # op 3: leader to map at x, y
        m = g("map")
        ev["ended"] = True
        ev.setdefault("maps", []).append(m)
        if m <= 0:
            fail("%s: op 3 cannot enter map %d (BattleRenderer.runMoveCommand)" % (where, m))
        return (s8(3) + s16(0) + s16(-1) + s16(m) + s16(-1) + s8(0) + s16(0)
                + s8(0) + s8(0) + s8(0) + s16(g("x")) + s16(g("y")) + s16(0) + s8(1))
    if kind == "battle":                                 # op 9: flag, enemies (kind 0)
        ev["ended"] = True
        npcs = [npc_id(ctx, v, where) for v in k["npc"].split(",") if v]
        levels = nums(k["level"], where)
        b = s8(9) + s8(g("flag", "1")) + s16(len(npcs))
        for slot, (n, lv) in enumerate(zip(npcs, levels)):
            b += s8(0) + s8(slot) + s16(n) + s16(lv)
        return b
    if kind == "give":                                   # op 15: guaranteed items
        it = item_id(ctx, k["item"], where)
        return (s8(15) + s8(g("kind", "0")) + s32(1) + s32(1) + s8(1) + s8(0) + s16(1)
                + s8(0) + s16(it) + s32(g("n", "1")) + s32(1000000))
    if kind == "take":                                   # op 16: chance of 1000
        it = item_id(ctx, k["item"], where)
        return s8(16) + s16(1) + s16(it) + s32(g("n", "1")) + s16(1000)
    if kind == "learn":                                  # op 24: npc learns skill
        sk = g("skill")
        if sk not in ctx.skills:
            fail("%s: skill %d not in skills.txt" % (where, sk))
        return s8(24) + s16(npc_id(ctx, k["npc"], where)) + s16(sk)
    fail("%s: unknown op %s" % (where, kind))


# ---------------------------------------------------------------- Task
# GameLoader.loadTasks: s16 T, T x { 8 x s16: mapId, anchor (unit slot whose marker
#   state changes), frameX / frameY / frameW (marker value when started / progressed /
#   finished), groupId (start event), width (progress event), index (end event),
#   s16 n + chars (description: .name, wrapped by GameController), s16 m + chars (title: .label,
#   the list row of ScreenPainter.drawTaskRow) }   (BattleRenderer.completeEvent)

def build_tasks(ctx):
    out = []
    for no, kind, pos, k in records("tasks.txt", quoted=True):
        where = "tasks.txt:%d" % no
        g = lambda key, d="-1": num(k.get(key, d), where)
        m = g("map")
        anchor = unit_slot(ctx, m, k["unit"], where)
        for key in ("start", "progress", "end"):
            if g(key) >= 0 and g(key) not in ctx.events:
                fail("%s: event %d not in events.txt" % (where, g(key)))
        out.append(b"".join(s16(v) for v in (m, anchor, g("s1", "0"), g("s2", "0"), g("s3", "0"),
                                              g("start"), g("progress"), g("end")))
                   + str16(k.get("desc", "")) + str16(k["name"]))
    return s16(len(out)) + b"".join(out)


# ---------------------------------------------------------------- music
# SoundController plays "/<name>" for names ending in .mid/.midi/.wav (map
# title, fight.mid).  A minimal one-track MIDI: a single short note.

def midi():
    track = bytes([0x00, 0x90, 60, 64, 0x60, 0x80, 60, 0, 0x00, 0xFF, 0x2F, 0x00])
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def check_refs(ctx, files):
    """Ids that cross files: Var (hero, start map, special items), events, items by name."""
    var = {}
    for no, text in lines_of("var.txt"):
        name, value = text.split("=", 1)
        var[name.strip()] = (no, value.strip())
    no, v = var["startMapId"]
    if int(v) not in ctx.maps:
        fail("var.txt:%d: start map %s not in maps.txt" % (no, v))
    no, v = var["heroNpcId"]
    hero = int(v)
    if hero not in ctx.npcs or ctx.npcs[hero].get("party") != "1":
        fail("var.txt:%d: hero %s must be an npc with party=1" % (no, v))
    if not any(u[1] == 3 and u[6] == hero for u in ctx.maps[int(var["startMapId"][1])]["units"]):
        fail("maps.txt: the start map has no unit type=npc ref=%d (the hero)" % hero)
    for name in ("lastInput", "lastSelection", "selectedIndex", "hoverIndex"):
        no, v = var[name]
        if int(v) >= ctx.item_count:
            fail("var.txt:%d: %s = %s not in items.txt" % (no, name, v))
    for name in ("primaryIds", "secondaryIds", "defaultIds"):
        no, v = var[name]
        for i in nums(v, "var.txt:%d" % no):
            if not 0 <= i < ctx.item_count:
                fail("var.txt:%d: recipe item %d not in items.txt" % (no, i))
    # items the code looks up by name (findSkillIndex / findItemId callers)
    for name in ("汗血宝马", "神农锄", "四倍经验", "四倍经验2", "作弊大礼包", "青铜钥匙", "乾坤阴阳符", "噬魂蛇之牙"):
        if name not in ctx.items:
            fail("items.txt: the code looks up the item %s by name (SceneTicker.java:63-90, "
                 "BattleRound.java:575, GameRenderer2.java:101-110)" % name)
    for name, data in files.items():
        if name.startswith("Event"):
            pass
    for f in ctx.event_records:
        for r in f.get("refs", []):
            if r not in ctx.events:
                fail("%s: event %d not in events.txt" % (f["where"], r))
        for m in f.get("maps", []):
            if m not in ctx.maps:
                fail("%s: map %d not in maps.txt" % (f["where"], m))


def build_content(anim_count, pic_count):
    stats = [text.strip() for _, text in lines_of("att.txt")]
    ctx = Ctx(stats, anim_count, pic_count)
    files = {"Tips": build_tips()}
    files["Item.Orz"], files["Item"] = build_items(ctx)
    files["Profession"] = build_professions(ctx)
    files["Skill"] = build_skills(ctx)
    files["AI"] = build_ai(ctx)
    files["Npc"] = build_npcs(ctx)
    files["Fight"] = build_fight(ctx)
    files["VisMongen"] = build_vismongen(ctx)
    files.update(build_maps(ctx))
    files.update(build_events(ctx))
    files["Task"] = build_tasks(ctx)
    check_refs(ctx, files)
    for name in ("fight.mid",) + tuple(m["k"].get("music", "") for m in ctx.maps.values()):
        if name.endswith(".mid"):
            files[name] = midi()
    return files, ctx



# ---------------------------------------------------------------- main

def main():
    if len(sys.argv) != 2:
        fail("usage: resgen.py OUTDIR")
    outdir = sys.argv[1]
    os.makedirs(outdir, exist_ok=True)
    pic, pic_count, pics, default_pic = build_pic()
    orz, orzdet, anim_count = build_orz(pic_count, pics, default_pic)
    files = {
        "Var": build_var(),
        "Att": build_att(),
        "Pic": pic,
        "Orz": orz,
        "OrzDet": orzdet,
        "MenuUI": build_menuui(anim_count),
    }
    files.update(build_pngs())
    content, _ = build_content(anim_count, pic_count)
    files.update(content)
    for name, data in sorted(files.items()):
        with open(os.path.join(outdir, name), "wb") as f:
            f.write(data)
    print("resgen: wrote %d files to %s" % (len(files), outdir))


if __name__ == "__main__":
    main()
