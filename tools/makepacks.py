"""Writes the game's data files into src/main/resources: packs r1 and r2, string pack l0_0,
config file p and /last.png.  Run from the project root:  python3 tools/makepacks.py

Pack format (read by GameCanvas2.loadResourceFile/readResource): 4-byte total size, 4-byte entry
count, one 4-byte offset per entry, then the entries; big-endian.  Entry i of file r<N> is
resource id (N << 16) | i.  Art is blank: plain filled rectangles sized for a 176x220 screen.

Strip format (read by FrameStrip): width, height, anchor x, anchor y (shorts), flags (byte,
1 = looping), frame count (byte); per frame: duration ms (short), color value (int, 0xFF808080
leaves the art as it is), flags (byte, 1 = flipped), part count (byte), parts.  A part is a type
byte, then for type 0 (filled rectangle) x, y, w, h (shorts, from the anchor), color (int, a zero
top byte draws nothing), stepY (short); for type 1 (image) hotX, hotY (shorts, the image point put
on the anchor), image id (int), transform (byte).
"""
import glob
import math
import os
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
sys.path.insert(0, os.path.join(ROOT, 'tools'))

PLAIN = 0xFF808080  # color value that leaves the art unchanged
NONE = 0x00000000   # rectangle color that only marks a place

packs = {1: {}, 2: {}}
art_ids = {}
ART_BASE = 400  # art images follow the entries the code asks for


def put(res_id, data):
    packs[res_id >> 16][res_id & 0xFFFF] = bytes(data)


# ---------------------------------------------------------------- images

def png(w, h, rgb):
    """A w x h PNG filled with one color."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    row = b'\x00' + bytes([rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255]) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


def art(pack, w, h, rgb):
    """Id of a plain w x h image in the given pack, one entry per size and color."""
    key = (pack, w, h, rgb & 0xFFFFFF)
    if key not in art_ids:
        index = ART_BASE + sum(1 for k in art_ids if k[0] == pack)
        art_ids[key] = (pack << 16) | index
        put(art_ids[key], png(w, h, rgb))
    return art_ids[key]


# ---------------------------------------------------------------- strips

def img(pack, x, y, w, h, rgb):
    """Image part with its top-left corner at (x, y) from the anchor."""
    return (1, -x, -y, art(pack, w, h, rgb), 0)


def rect(x, y, w, h, argb, step=0):
    return (0, x, y, w, h, argb, step)


def mark(x, y, w=0, h=0):
    """Invisible rectangle that only gives a place (and a size)."""
    return rect(x, y, w, h, NONE)


def ring(x, y, w, h, rgb, t=2):
    """Hollow rectangle: four filled edges."""
    c = 0xFF000000 | rgb
    return [rect(x, y, w, t, c), rect(x, y + h - t, w, t, c),
            rect(x, y + t, t, h - 2 * t, c), rect(x + w - t, y + t, t, h - 2 * t, c)]


def strip(box, frames, looping=False):
    """box = (w, h, anchor x, anchor y); frames = [(duration, value, flipped, parts)]."""
    w, h, ax, ay = box
    out = struct.pack('>hhhhbB', w, h, ax, ay, 1 if looping else 0, len(frames))
    for duration, value, flipped, parts in frames:
        out += struct.pack('>hIbB', duration, value & 0xFFFFFFFF, 1 if flipped else 0, len(parts))
        for p in parts:
            if p[0] == 0:
                out += struct.pack('>bhhhhIh', 0, p[1], p[2], p[3], p[4], p[5] & 0xFFFFFFFF, p[6])
            else:
                out += struct.pack('>bhhib', 1, p[1], p[2], p[3], p[4])
    return out


def shade(rgb, k):
    """rgb lightened (k > 0) or darkened (k < 0) by k steps of 24."""
    return sum(max(0, min(255, (rgb >> s & 255) + 24 * k)) << s for s in (16, 8, 0))


def sprite(res_id, w, h, ax, ay, rgb, frames=1, dur=100, values=None):
    """Strip of plain w x h frames anchored at (ax, ay); frames get lighter one by one."""
    pack = res_id >> 16
    put(res_id, strip((w, h, ax, ay), [
        (dur, values[i] if values else PLAIN, False, [img(pack, -ax, -ay, w, h, shade(rgb, i))])
        for i in range(frames)]))


def centered(res_id, w, h, rgb, frames=1, dur=100):
    sprite(res_id, w, h, w // 2, h // 2, rgb, frames, dur)


def hollow(res_id, w, h, rgb, frames=1, dur=150):
    """Centred hollow ring; frames alternate lighter and darker."""
    put(res_id, strip((w, h, w // 2, h // 2), [
        (dur, PLAIN, False, ring(-(w // 2), -(h // 2), w, h, shade(rgb, 2 * (i & 1))))
        for i in range(frames)]))


def placed(res_id, x, y, w, h, rgb, frames=1, dur=100):
    """One w x h piece at (x, y) from the anchor; the strip box is the piece."""
    pack = res_id >> 16
    put(res_id, strip((w, h, -x, -y), [
        (dur, PLAIN, False, [img(pack, x, y, w, h, shade(rgb, i))]) for i in range(frames)]))


# ---------------------------------------------------------------- colors

TILE = {  # BaseScreen.colorTable
    0: 0xFF00DB, 1: 0xFFD700, 2: 0x808080, 3: 0x232323, 4: 0xDE2123, 5: 0x2E86F7, 6: 0xF38634,
    7: 0x9F33AA, 8: 0x31BCFD, 9: 0x31C93A, 10: 0x678998, 20: 0x928451}
FRAME, PANEL, LIGHT, DARK, GOLD = 0x3050A0, 0xE0C060, 0xF0F0E0, 0x303030, 0xF0C020


def make_strips():
    # ---- MainGame: loading screen, bars, boxes, menus
    sprite(65797, 176, 60, 88, 60, 0x206030)                   # loading picture, bottom centre
    sprite(65794, 16, 32, 16, 0, 0xC03020)                     # bar pieces: drawBar steps right to
    sprite(65795, 16, 32, 16, 0, 0xC03020)                     # left from the end cap, stepY 0
    sprite(65796, 8, 32, 8, 0, 0x802010)
    sprite(65798, 176, 24, 88, 0, 0x604020)                    # header bar, top centre
    sprite(131093, 40, 60, 0, 60, 0x806040)                    # footer figure, bottom left
    for n, i in enumerate((131078, 131079, 131080, 131081, 131082, 131083, 131084, 131085, 131086)):
        sprite(i, 16, 16, 0, 0, shade(0x4060C0, n % 3))
    nine = ((131175, 131169, 131170, 131177, 131173, 131176, 131172, 131174, 131171),
            (131184, 131185, 131179, 131183, 131180, 131181, 131178, 131182, 131186))
    for s, ids in enumerate(nine):                             # nine-slice boxes, 8 x 8 pieces
        for t, i in enumerate(ids):
            sprite(i, 8, 8, 0, 0, (0xF0E8C8, 0xD8E8F0)[s] if t == 4 else (FRAME, 0x206080)[s])
    for n, i in enumerate((131166, 131167, 131168, 131161, 131162, 131163)):   # label rows
        sprite(i, 8 if n % 3 == 1 else 6, 16, 0, 8, (PANEL, 0xC08040)[n // 3])
    sprite(131164, 8, 8, 8, 4, GOLD)                           # box corner pieces
    sprite(131165, 8, 8, 8, 4, GOLD)
    for n, i in enumerate((131208, 131209, 131210, 131205, 131206, 131207)):   # slider rows
        sprite(i, 8 if n % 3 == 1 else 4, 8, 0, 4, (DARK, 0x40C040)[n // 3])
    sprite(65664, 16, 16, 0, 0, 0x40A040)                      # world entry icon
    sprite(65669, 16, 16, 0, 0, 0x707070)                      # lock icon
    centered(131142, 12, 12, 0x8080F0)                         # temple entry icon, map connector
    centered(65803, 12, 12, 0xC0C0C0)                          # grade 0 icon, stats label
    centered(131073, 12, 12, 0xE0A030, 3)                      # grades 3, 2, 1 (markers, stats)
    for n, i in enumerate((131284, 131286, 131287, 131288, 131289, 131290, 131291, 131292)):
        sprite(i, 48, 32, 0, 0, shade(0x30A0A0, n % 4))        # new world pictures
    put(131283, strip((120, 60, 60, 30), [                     # logo: fades in over 10 frames
        (300, (min(255, 16 + 40 * i) << 24) | 0x808080, False, [img(2, -60, -30, 120, 60, 0xD09020)])
        for i in range(10)]))

    # ---- BaseScreen: HUD, popup box, result sequence
    sprite(65809, 48, 18, 0, 0, 0x5080C0)                      # HUD left plate
    sprite(65810, 32, 18, 0, 0, 0x6090D0)                      # HUD middle, repeated
    sprite(65808, 48, 18, 48, 0, 0x5080C0)                     # HUD right plate, top right
    placed(65807, -50, 3, 12, 12, 0xE0E0E0)                    # timer icon left of the digits
    placed(65800, -34, 3, 8, 12, 0x202020, 10)                 # digits 0-9; ones sit 8 px right
    placed(131092, -16, 3, 8, 12, 0xE04040, 2, 200)            # bonus mark after the ones
    for n, i in enumerate((131094, 131095, 131096)):           # guide: part 0 places the popup
        put(i, strip((64, 46, 0, 0), [(300, PLAIN, False, [
            mark(28, 34, 0, 12), img(2, 0, 0, 24, 30, shade(0xA06040, n + f))]) for f in range(2)]))
    for i in (131204, 131203, 131197, 131201, 131196, 131202, 131200, 131198, 131199):
        sprite(i, 6, 6, 0, 0, LIGHT if i == 131196 else FRAME)  # popup box pieces (131196 inside)
    for n, i in enumerate((131102, 131159, 131101, 131097, 131098, 131104, 131099, 131100, 131103, 131106)):
        sprite(i, 16, 20, 8, 20, shade(0x8C5A28, n % 3), 4, 150)  # guide and monkeys, bottom centre
    sprite(65764, 48, 40, 0, 40, 0x705030, 2, 300)             # ship, bottom left
    sprite(131160, 60, 80, 0, 80, 0xF0E060)                    # rank 3 sweep, bottom left
    for n, i in enumerate((131076, 131075, 131074)):           # rank 1-3 stars above the bar
        count = n + 1
        put(i, strip((16 * count, 12, 8 * count, 36), [(250, PLAIN, False, [
            img(2, -8 * count + 16 * k + 2, -36, 12, 12, shade(GOLD, f)) for k in range(count)])
            for f in range(2)]))
    centered(131232, 6, 6, 0xFFF0A0, 6)                        # spark: particle size and life
    for n, i in enumerate((131091, 131089, 131090)):           # blue, green, red burst bits
        centered(i, 4, 4, (0x3060F0, 0x30C040, 0xE03030)[n], 2)
    for n, (x, y) in enumerate(((-12, -12), (8, -12), (-12, 8), (8, 8))):   # cursor sparkles
        placed((131112, 131111, 131109, 131110)[n], x, y, 4, 4, 0xFFFF80, 2, 200)
    sprite(131077, 80, 20, 40, 10, LIGHT)                      # hint bubble at the cursor
    hollow(131088, 24, 24, 0xF0F000, 2)                        # target marker

    # ---- LevelScreen: blocks by kind (row) and size (sheet), cursor, effects
    cells = ((1, 1), (2, 1), (3, 1), (4, 1), (5, 1), (2, 2), (4, 2))
    sheets = [(65689, 65690), (-1, -1, 65691, -1, 65692),
              (65694, 65695, 65698, 65699, 65700, 65696, 65697), (65750, 65756, 65753, 65754, 65755, 65751, 65752),
              (65722, 65725, 65724, 65723, 65728, 65727, 65726), (65729, 65730, 65732, 65734, 65735, 65733, 65731),
              (65701, 65702, 65704, 65706, 65707, 65703, 65705), (65736, 65738, 65742, 65741, 65737, 65739, 65740),
              (65715, 65716, 65717, 65719, 65718, 65720, 65721), (65749, 65747, 65743, 65744, 65745, 65748, 65746),
              (65708, 65714, 65710, 65711, 65712, 65713, 65709), (65757, 65758, 65759, 65760, 65761, 65762, 65763)]
    for kind, row in enumerate(sheets):
        for sheet, i in enumerate(row):
            if i == -1:
                continue
            w, h = cells[sheet][0] * 14, cells[sheet][1] * 14
            if kind == 11:                                     # highlight drawn over a block
                put(i, strip((w, h, w // 2, h // 2), [(200, PLAIN, False, ring(-(w // 2), -(h // 2), w, h, 0xFFFFFF))]))
            else:
                centered(i, w, h, TILE[kind], 2 if kind == 0 else 1, 300)
    put(65693, strip((10, 14, 5, 24), [                        # goal pointer, bobbing above
        (300, PLAIN, False, [img(1, -5, -22 - 2 * f, 10, 10, 0xFFE000)]) for f in range(2)]))
    centered(65801, 28, 28, 0xF08020, 4, 80)                   # removal flash
    centered(65802, 20, 20, 0xF0D040, 4, 80)
    for n, i in enumerate((65806, 65804, 65805)):              # block markers
        centered(i, 8, 8, (0x80E0FF, 0x40FF40, 0xFF8040)[n], 2, 250)
    centered(131087, 20, 20, 0xE02020, 6, 120)                 # idol hits the ground
    for n, i in enumerate((65799, 131107, 131108)):            # cursor: idle, on a block, other
        hollow(i, 16, 16, (0xFFFFFF, 0x40FF40, 0xFF4040)[n], 2)

    # ---- WorldScene: scenery from the back (props[8]) to the front (props[0])
    for i in (65815, 65816, 65817, 65818):                     # props[8]
        sprite(i, 64, 64, 0, 64, 0x6070A0)
    for i in (65819, 65820, 65821, 65822):                     # props[7]
        sprite(i, 48, 48, 0, 48, 0x507090)
    for i in (65824, 65830, 65831, 65832):                     # props[6], once, 1/5 below
        sprite(i, 176, 100, 0, 100, 0x708070)
    sprite(65823, 60, 60, 0, 60, 0x407050)                     # props[5]
    sprite(65829, 52, 52, 0, 52, 0x306040)                     # props[4]
    sprite(65828, 46, 46, 0, 46, 0x285830)                     # props[3]
    sprite(65827, 40, 40, 0, 40, 0x205028)                     # props[2]
    sprite(65826, 36, 36, 0, 36, 0x604828)                     # props[1]: ground height
    sprite(65825, 16, 16, 0, 16, 0x307020)                     # props[0], in front
    for i in (65834, 65835, 65837, 65838, 65839, 65840, 65841, 131072):
        sprite(i, 24, 40, 12, 40, 0x808060, 2, 400)            # world figure
    sprite(65766, 24, 24, 0, 0, 0xE0E0F0)                      # clouds top and bottom
    sprite(65765, 24, 24, 0, 24, 0xE0E0F0)
    for i in (65811, 65812, 65813, 65814):                     # drifting backdrop
        sprite(i, 40, 16, 0, 0, 0xF0F0F0)

    # ---- GameScene and GameBoard: temple and board (7 x 9 cells of 18 x 13)
    sprite(131227, 176, 160, 88, 80, 0x605040)                 # temple wall
    centered(131225, 120, 100, 0x504030)                       # door
    centered(131216, 120, 100, 0x503050)
    centered(131229, 120, 100, 0x403020, 6, 150)               # door opening, plays once
    centered(131228, 176, 160, 0x706050, 3, 150)
    for i in (131218, 131219, 131220, 131221, 131222, 131223, 131230, 131231, 131233):
        centered(i, 40, 40, 0xC0A0F0, 2, 300)                  # map piece of the world
    centered(131214, 150, 20, GOLD, 4, 150)                    # banner, plays once at the end
    centered(131213, 8, 8, 0xFFFFFF, 3)
    put(131224, strip((126, 10, 63, -62), [(100, PLAIN, False, [   # meter below the board
        mark(0, 67), img(2, -63, 62, 126, 10, DARK), rect(-63, 62, k * 126 // 11, 10, 0xFF40E040)])
        for k in range(12)]))
    sprite(65793, 96, 8, 0, 4, DARK)                           # timer bar above the board
    sprite(65768, 96, 8, 0, 4, 0x40C040)
    put(131234, strip((96, 8, 0, 4), [(100, PLAIN, False, ring(0, -4, 96, 8, 0xE0E0E0, 1))]))
    for kind, i in ((3, 65788), (4, 65784), (5, 131215), (6, 131211), (7, 65780), (8, 65778),
                    (9, 65782), (10, 131212), (20, 65767)):
        sprite(i, 18, 13, 0, 0, TILE[kind], 3)                 # tiles: appear, still, cursor
    put(65786, strip((18, 13, 0, 0), [(150, PLAIN, False, ring(0, 0, 18, 13, shade(0xFFFFFF, -3 * f)))
                                      for f in range(2)]))
    put(131217, strip((18, 13, 0, 0), [(100, PLAIN, False, ring(0, 0, 18, 13, shade(0xFFFF00, -3 * (f & 1))))
                                       for f in range(4)]))
    # border pieces: which sides of a cell touch the board's edge (top, right, bottom, left)
    sides = {0: 'tl', 1: 't', 2: 'tlr', 3: 'tr', 4: 'tlb', 5: 'l', 6: '', 7: 'tlrb', 8: 'trb',
             9: 'r', 10: 'lb', 11: 'b', 12: 'lrb', 13: 'rb'}
    border = (65770, 65771, 65789, 65772, 65790, 65773, 65787, 65769, 65791, 65774, 65775, 65776, 65792, 65777)
    for n, i in enumerate(border):
        edges = {'t': (0, 0, 18, 2), 'b': (0, 11, 18, 2), 'l': (0, 0, 2, 13), 'r': (16, 0, 2, 13)}
        put(i, strip((18, 13, 0, 0), [(100, PLAIN, False, [img(1, 0, 0, 18, 13, 0x403828)] +
                                       [rect(*edges[s], 0xFFB09060) for s in sides[n]])]))

    # ---- MapScreen: world map with world and stage places, nodes, cursors
    # world places stay on screen when the view is clamped to the map's edges
    worlds = ((70, 330), (176, 330), (282, 320), (282, 230), (176, 240), (70, 220), (70, 130),
              (176, 140), (282, 120), (176, 60))
    stages = (10, 11, 11, 11, 11, 11, 11, 11, 12, 1)           # MainGame.stageCount
    places = [mark(x, y) for x, y in worlds]
    for (x, y), n in zip(worlds, stages):
        for s in range(n):                                     # stages round their world
            a = 2 * math.pi * s / n
            places.append(mark(x + round(34 * math.sin(a)), y + round(34 * math.cos(a))))
    put(131116, strip((352, 440, 0, 0), [(1000, PLAIN, False, places + [img(2, 0, 0, 352, 440, 0x2A5A2A)])]))
    for n, i in enumerate((131123, 131124, 131128, 131125, 131127, 131122, 131126, 131117)):
        centered(i, 24, 24, shade(0xC08040, n % 4))            # world markers
    centered(131119, 12, 12, 0x404040)                         # lock over a world
    hollow(131120, 32, 32, 0xFFFF40, 2)                        # cursor: overview, focused view
    hollow(131114, 24, 24, 0xFFFF40, 2)
    hollow(131121, 40, 40, 0xFFFF80, 1)                        # focus ring; the map is dimmed round it
    for n, i in enumerate((131137, 131140, 131133, 131135, 131134, 131139, 131132, 131136, 131138)):
        centered(i, 8, 8, shade(0xF0A040, n % 4 - 2))          # stage dots of each world
    centered(131115, 8, 8, 0x606060)                           # locked dot
    centered(131141, 4, 4, GOLD)                               # top grade mark
    centered(131113, 20, 20, 0x606060, 2)                      # locked stage node
    for n, i in enumerate((131157, 131147, 131143, 131155, 131153, 131154, 131148, 131150, 131144, 131156,
                           131152, 131151, 131145, 131158, 131146, 131149)):
        centered(i, 20, 20, shade(0x4080C0, n % 4), 2)         # stage nodes, frame 1 chosen
    centered(65685, 10, 10, 0xFFFFFF)                          # arrows left, right, up, down
    centered(65687, 10, 10, 0xFFFFFF)
    centered(65679, 10, 10, 0xFFFFFF)
    centered(65682, 10, 10, 0xFFFFFF)

    # ---- MenuScreen: achievement grid
    centered(131240, 24, 24, 0x605040)                         # cell ground
    centered(131238, 18, 18, 0x404040)                         # cell not yet earned
    hollow(131254, 28, 28, 0xFFFF40, 2)                        # cell cursor
    for n, i in enumerate((131235, 131237, 131236, 131252, 131242, 131243, 131244, 131241, 131245, 131246,
                           131239, 131266, 131255, 131251, 131253, 131256, 131247, 131249, 131248, 131264,
                           131263, 131265, 131257, 131262, 131258, 131259, 131261, 131260, 131250, 131267)):
        centered(i, 18, 18, shade((0xE0A030, 0x30A0E0, 0xA0E030)[n % 3], n // 3 % 4 - 2))


def make_music():
    """Tiny single-track MIDI files, one short tune each."""
    tunes = {65537: (60, 64, 67, 72), 65538: (62, 65, 69, 74), 65539: (67, 72, 76, 79),
             65540: (57, 60, 64, 60), 65541: (64, 62, 60, 55)}
    for res_id, notes in tunes.items():
        ev = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x00\xc0\x00'
        for n in notes:
            ev += b'\x00\x90' + bytes([n, 96]) + b'\x60\x80' + bytes([n, 0])
        ev += b'\x00\xff\x2f\x00'
        put(res_id, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev)


def make_data():
    try:
        from levels import level_entries
        levels = level_entries()
    except ImportError:
        levels = [b''] * 100
    for n, data in enumerate(levels):
        put(65543 + n, data)
    try:
        from boards import board_entries
        boards = board_entries()
    except ImportError:
        boards = [b''] * 10
    for n, data in enumerate(boards):
        put(65643 + n, data)
    put(65536, png(32, 32, 0x204080))
    put(65653, png(12, 20, 0x404040))                          # link page side picture and arrow
    put(65654, png(8, 12, 0xFFFFFF))
    # GameMenu.readLayout: count, then per link sub-label text, label text, sub-icon, icon
    links = ((313, 310, -1, -1), (313, 311, -1, -1), (313, 312, -1, -1))
    put(65655, struct.pack('>b', len(links)) + b''.join(struct.pack('>iiii', *r) for r in links))


def write_pack(name, entries):
    count = max(entries) + 1
    head = 8 + 4 * count
    offsets, body = [], b''
    for i in range(count):
        offsets.append(head + len(body))
        body += entries.get(i, b'')
    data = struct.pack('>II', head + len(body), count) + b''.join(struct.pack('>I', o) for o in offsets) + body
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def utf(text):
    raw = text.encode('utf-8')
    return struct.pack('>H', len(raw)) + raw


def make_texts():
    texts = {}
    for path in sorted(glob.glob(os.path.join(ROOT, 'tools', 'texts*.tsv'))):
        with open(path, encoding='utf-8') as f:
            for line in f:
                line = line.rstrip('\n')
                if not line.strip():
                    continue
                key, text = line.split('\t', 1)
                text = text.replace('\\n', '\n')
                if int(key) in texts and texts[int(key)] != text:
                    print('text %s given twice, %s keeps the first' % (key, os.path.basename(path)))
                    continue
                texts[int(key)] = text
    write_pack('l0_0', {i: utf(t) for i, t in texts.items()})
    return len(texts)


def make_config():
    values = {
        5: 'http://games.example/more?g=1!.!http://games.example/more?g=2!.!nolink',  # link pages
        16: '1',        # cheat code on
        22: '1',        # soft key text row index (GameCanvas2.getSoftKeyText)
        25: 'default',  # value that marks an app property as unset
    }
    with open(os.path.join(OUT, 'p'), 'wb') as f:
        for key in sorted(values):
            f.write(bytes([key]) + utf(values[key]))


def main():
    os.makedirs(OUT, exist_ok=True)
    make_strips()
    make_music()
    make_data()
    for n in sorted(packs):
        write_pack('r%d' % n, packs[n])
    count = make_texts()
    make_config()
    with open(os.path.join(OUT, 'last.png'), 'wb') as f:
        f.write(png(160, 100, 0x202040))
    print('r1: %d entries, r2: %d entries, l0_0: %d texts' % (len(packs[1]), len(packs[2]), count))


if __name__ == '__main__':
    main()
