"""Levels for LevelScreen.parseLevelData (resource ids 65543..65642, levelResourceIds).

An entry is: object count, five bytes an object (x and y in 7-pixel grid units, kind, sheet,
flags), then the step budget. Grid y 22 (world y 154) is the ground. Kinds: 0 idol, 1 platform,
2 block, 3 fixed block, 4 explosive, 5 bomb, 6 splitting, 7 linked, 8 shrinking, 9 growing,
10 blinking. Sheets 0-4 are 1-5 cells wide and one high, 5 is 2x2 and 6 is 4x2 (a cell is two
grid units, 14 px). Flags: bits 1-3 a marker (2 freeze, 3 grow the idol), bits 4-6 a link group.

Two templates. A stack: layers of blocks over the platform, the idol on top, every layer to be
cleared from under it. A slide: the idol rides a bar resting on a fixed post; once the stop at the
bar's corner is tapped the bar rolls a cell onto the platform, and tapping the bar first drops the
idol on the ground. The budget is the fewest taps plus the stage's first threshold in
LookupTables, so the fewest taps give rank 3; spare blocks on the ground beside hold enough taps
for every lower rank. Spare blocks come first, so the tutorial's hint finds the stack's block.
"""

import os
import re

GROUND = 22
MAX_OBJECTS = 48  # LevelScreen.maxObjects, split pieces included
FREEZE, GROW = 2 << 1, 3 << 1

# kinds a world's stacks draw from; each world adds some
POOLS = [[2, 10], [2, 10, 8, 6], [2, 8, 6, 5], [2, 10, 6, 4, 5], [2, 8, 7, 4, 5],
         [2, 10, 6, 7, 8, 4, 5], [2, 6, 7, 8, 9, 4, 5], [10, 6, 7, 8, 9, 4, 5],
         [2, 10, 6, 7, 8, 9, 4, 5], [2, 10, 6, 7, 8, 9, 4, 5]]


def thresholds():
    """The rows of LookupTables.rankThresholds, read from the Java source."""
    path = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'java',
                        'LookupTables.java')
    src = open(path, encoding='utf-8').read()
    body = src[src.index('rankThresholds'):]
    groups = re.split(r'\}\s*,\s*\{\s*\{', body[:body.index('};')])
    return [[[int(v) for v in row.split(',')] for row in re.findall(r'\{?\s*(\d+\s*,\s*\d+\s*,\s*\d+)', g)]
            for g in groups]


def stage_of(entry):
    """World and stage index (MainGame.adjustedStage) of an entry; world 10 has one row."""
    if entry < 80:
        return entry // 10, entry % 10
    if entry <= 90:
        return 8, entry - 80
    return 9, 0


def stack(world, stage):
    """Layers bottom to top as (kind, flags); returns them and the fewest taps."""
    pool = POOLS[world]
    count = 1 + (stage + world) % 3 + (world >= 4)
    layers = []
    for i in range(count):
        kind = pool[(stage * 3 + world + i * 5) % len(pool)]
        if kind == 4 and i > 0 or kind == 5 and (count == 1 or layers and layers[-1][0] == 5):
            kind = 2
        if kind == 7 and (i == count - 1 or layers and layers[0][0] == 4 and i == 1):
            kind = 8
        layers.append([kind, 0])
    # linked layers pair up in one group; groups 4 and 5 make the game remark on a tap
    linked = [l for l in layers if l[0] == 7]
    if len(linked) == 1:
        layers[layers.index(linked[0]) + 1][0] = 7
    elif len(linked) % 2:
        linked[-1][0] = 8
    linked = [l for l in layers if l[0] == 7]
    for n, l in enumerate(linked):
        l[1] = (4 + (n // 2 + stage) % 3) << 4
    if world >= 3 and stage % 5 == 2:
        layers[-1][1] |= FREEZE
    if world >= 5 and stage % 5 == 4 and layers[0][0] != 6:
        layers[0][1] |= GROW
    # a bomb blows up when it falls or is fallen on; only a top bomb over split layers, whose
    # pieces keep holding it, needs a tap
    cost = [{2: 1, 10: 1, 9: 1, 4: 1, 8: 2, 6: 2}.get(k, 0) for k, f in layers]
    if layers[-1][0] == 5 and all(k == 6 for k, f in layers[:-1]):
        cost[-1] = 1
    taps = sum(cost) + len(linked) // 2
    if layers[0][0] == 4 and count > 1:
        taps -= cost[1]
    return [tuple(l) for l in layers], taps


def spares(need, world, variant):
    """Spare blocks as (kind, sheet, cells wide, rows, taps, split pieces), widest first."""
    pool = POOLS[world]
    big = [(6, 6, 4, 2, 9, 8), (6, 5, 2, 2, 5, 4)] if world else []
    two = [(8, 2, 3, 1, 2, 0)] + [(9, 0, 1, 1, 2, 0)] * (9 in pool)
    one = [(2, 0, 1, 1, 1, 0), (10, 1, 2, 1, 1, 0)] + [(k, 0, 1, 1, 1, 0) for k in (5, 4) if k in pool]
    out, total = [], 0
    while total < need:
        rest = need - total
        if big and rest >= 5:
            pick = big[0] if rest >= 9 else big[1]
        else:
            pick = (two if rest >= 2 else one)[variant % len(two if rest >= 2 else one)]
        out.append(pick)
        total += pick[4]
        variant += 1
    return out


def level(entry, rows):
    world, stage = stage_of(entry)
    t = rows[world][stage]
    wide = (world + stage) % 3 == 2
    main = []  # (gx, gy, kind, sheet, flags)
    left = 20
    if stage % 4 == 3:
        # fixed post, platform, the stop on it, the bar on the post, the idol on the bar's middle
        b = left
        kinds = [2, 10, 5, 4]
        main += [(b, 20, 3, 0, 0), (b, 18, 3, 0, 0), (b + 4, 20, 1, 2, 0),
                 (b + 6, 18, kinds[(world + stage) % 4], 0, 0),
                 (b, 16, 10 if world % 2 else 2, 2, 0), (b + 2, 14, 0, 0, 0)]
        taps, right = 2, b + 10
    else:
        layers, taps = stack(world, stage)
        sheet, w = (4, 10) if wide else (2, 6)
        main.append((left, 20, 1, sheet, 0))
        for i, (kind, flags) in enumerate(layers):
            main.append((left, 18 - 2 * i, kind, sheet, flags))
        main.append((left + w // 2 - 1, 18 - 2 * len(layers), 0, 0, 0))
        right = left + w
    pieces = sum({2: 3, 4: 5}[s] for x, y, k, s, f in main if k == 6)
    objects = []
    # spare blocks on the ground, alternately right and left of the main one, two grid units apart
    for n, (kind, sheet, cells, high, _, more) in enumerate(spares(t[0] - t[2] + 1, world, entry)):
        gap = 4 if kind == 9 else 2
        if n % 2 == 0:
            x, right = right + gap, right + gap + cells * 2
        else:
            x = left - gap - cells * 2
            left = x
        objects.append((x, GROUND - 2 * high, kind, sheet, 0))
        pieces += more
    if world >= 2 and stage % 3 == 1:
        objects.append((right + 2, 20, 3, 1, 0))
    objects += main
    assert len(objects) + pieces <= MAX_OBJECTS and left >= 0 and right < 256, entry
    data = bytearray([len(objects)])
    for o in objects:
        data += bytes(o)
    data.append(taps + t[0])
    return bytes(data)


def level_entries():
    """The 100 levels, entry i holding resource id 65543 + i."""
    rows = thresholds()
    return [level(e, rows) for e in range(100)]

