#!/usr/bin/env python3
"""Build the game's binary resources from the readable sources in tools/res/.

Usage:  python3 tools/resgen.py OUTDIR

Writes into OUTDIR (the root of the JAR):
  Var, Pic, Orz, OrzDet, Att, MenuUI   binary tables read by GameLoader
  *.png                                 blank placeholder images listed in res/png.txt

Every layout below is a transcription of the matching GameLoader reader.
All numbers are big-endian (java.io.DataInputStream); every string is written
as a length prefix followed by UTF-16BE chars (readChar), never readUTF.

Source file syntax (all files in tools/res/, UTF-8):
  - a line whose first non-blank char is '#' is a comment; blank lines are ignored;
  - var.txt:   name = value          (value is the rest of the line, '\\n' = newline)
  - att.txt:   one stat name per line
  - the others: records "kind key=value key=value ..." ; a '#' ends the line.
Only the Python 3 standard library is used.
"""
import os
import re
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


def records(name):
    """Parse a 'kind key=value ...' file into (line no, kind, [positional], {key: value})."""
    out = []
    for no, text in lines_of(name):
        text = text.split("#", 1)[0]
        tokens = text.split()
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
#   s16 baseX, s16 loop (kept as byte; -1 = loop for ever),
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
                "head": [w, h, num(k.get("frames", "1"), where), num(k.get("basex", "0"), where),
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
    for name, data in sorted(files.items()):
        with open(os.path.join(outdir, name), "wb") as f:
            f.write(data)
    print("resgen: wrote %d files to %s" % (len(files), outdir))


if __name__ == "__main__":
    main()
