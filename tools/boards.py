"""Temple boards for GameBoard.loadGame (resource ids 65643..65652, one a world).

An entry is: column count, row count, then the rows top to bottom, one byte a cell holding the
tile kind plus one (so 0 is an empty cell, 24 a hole in the board (kind 23) and 4 a fixed stone
(kind 3) that the cursor jumps over). Tiles are kinds 4 to 8, five colours; GameBoard refills
from the first five kinds it finds. Every board starts with groups of three to clear, and
refills keep the board full, so eleven groups fit well inside the time limit.
"""

COLS = 7
ROWS = 9  # 7 x 9 cells of 18 x 13 fill GameBoard's 146 x 117 board area

# world index: (colours, stones (col, row), holes (col, row)); the cursor starts on (3, 4)
LAYOUTS = [
    (4, [], []),
    (4, [], []),
    (4, [(3, 2)], []),
    (4, [(2, 4), (4, 4)], []),
    (5, [(3, 3)], [(0, 8), (6, 8)]),
    (5, [(2, 3), (4, 5)], []),
    (5, [(3, 6)], [(0, 8), (6, 8)]),
    (5, [(1, 3), (5, 3)], []),
    (5, [(2, 5), (4, 5)], [(0, 8), (6, 8)]),
    (5, [(1, 2), (3, 5), (5, 6)], [(0, 8), (6, 8)]),
]


def _groups_of_three(cells, cols, rows):
    """True when some tile has two neighbours of its colour in a line or a corner."""
    for r in range(rows):
        for c in range(cols):
            k = cells[r][c]
            if k < 4 or k > 8:
                continue
            same = 0
            for dc, dr in ((1, 0), (-1, 0), (0, 1), (0, -1)):
                x, y = c + dc, r + dr
                if 0 <= x < cols and 0 <= y < rows and cells[y][x] == k:
                    same += 1
            if same >= 2:
                return True
    return False


def _board(index):
    rows = ROWS
    colours, stones, holes = LAYOUTS[index]
    seed = 12345 + index * 7919
    while True:
        cells = []
        for r in range(rows):
            row = []
            for c in range(COLS):
                seed = (seed * 1103515245 + 12345) & 0x7FFFFFFF
                row.append(4 + (seed >> 16) % colours)
            cells.append(row)
        for c, r in stones:
            cells[r][c] = 3
        for c, r in holes:
            cells[r][c] = 23
        if _groups_of_three(cells, COLS, rows):
            break
    return bytes([COLS, rows] + [k + 1 for row in cells for k in row])


def board_entries():
    return [_board(i) for i in range(10)]


if __name__ == "__main__":
    for i, b in enumerate(board_entries()):
        cols, rows = b[0], b[1]
        print(65643 + i, cols, rows)
        for r in range(rows):
            print("  " + " ".join("%2d" % (v - 1) for v in b[2 + r * cols:2 + (r + 1) * cols]))
