/*
 * Runs the tile-matching board of one level. loadGame reads the level into the tiles grid and sets
 * up hint and border state. resetBoard rebuilds the grid from the saved level bytes and needs
 * loadTileAnims to have run first. selectCursorGroup uses floodFill to clear a same-colored group
 * of at least three cells under the cursor and to advance the progress meter. applyGravity,
 * applySlide and animateOffsets move tiles into empty cells (kind 24) and ease their drawing
 * offsets back to zero, while update waits a random delay before findHint picks a hint or ends the
 * round. GameScene.stageIndex, read throughout, selects how the board, border and timer are drawn.
 */
import javax.microedition.lcdui.Graphics;

/* Game board: tile grid, falling and sliding tiles, hint search,
   level timer, progress meter, border art and the keyboard cursor. */
public class GameBoard {
    /**
     * Filled by collectColors with at most five tile kinds; refillTopRow draws only from the first
     * colorPoolSize entries.
     */
    private int[] colorPool;          // available colors for filling empty top cells
    /**
     * Indexed by tile kind, 26 entries. Entries left false, which are 3, 11, 12 and 23 to 25, stay
     * in place during gravity, sliding and offset easing.
     */
    public boolean[] canFall;         // tile kinds that drop and slide
    private int colorPoolSize;
    /**
     * Pixel origin set by setScreenSize. Tiles, border and cursor are drawn from offsetX and
     * boardY, while offsetY places the banner and clear effects.
     */
    public int offsetX;
    public int offsetY;
    public int cols;
    public int rows;
    public int cellWidth;
    public int cellHeight;
    private int screenWidth;
    private int screenHeight;
    /**
     * Values are tile kinds that index canFall, the BaseScreen tables and tileAnims. 24 marks an
     * empty cell, and 23 gets no border piece and no normal drawing.
     */
    public int[][] tiles;             // tiles - 2D array [column][row]
    /**
     * Cell bytes without the two size bytes, row by row at index row * cols + col. Each byte is
     * one more than its tile kind. It is kept so that resetTiles can rebuild the grid.
     */
    private byte[] levelData;
    public Animation banner;
    public Animation sparkleAnim;
    public Animation hintAnim;
    /**
     * floodFill marks: 0 not yet visited, 1 visited, 2 visited while the running group count had
     * reached minGroupSize.
     */
    public int[][] visited;           // visited (flood fill)
    /**
     * Set to 1 before each fill and raised once for every same-colored unvisited neighbour the
     * fill sees.
     */
    public int groupSize;
    private final int minGroupSize;
    /**
     * Per-cell drawing offsets, where 300 equals one sprite width or height. A nonzero value means
     * the tile is still easing into its cell.
     */
    private int[][] offsetXs;
    private int[][] offsetYs;
    private Animation[][] cellAnims;
    private Animation[] tileAnims;
    private int hintX;
    private int hintY;
    /**
     * Ring of the last three hinted cells. recentHintIndex is the next slot to write and
     * recentHintCount how many slots are filled, up to 3.
     */
    private int[] recentHintX;
    private int[] recentHintY;
    private int recentHintIndex;
    private int recentHintCount;
    /**
     * Milliseconds until the next hint. update counts it down and only calls findHint once it is
     * at or below zero and the hint animation has finished.
     */
    private int hintTimer;
    public int bannerY;
    public int spriteWidth;
    public int spriteHeight;
    /**
     * Top pixel of the tile area. loadGame and layout derive it from bannerY.
     */
    public int boardY;
    public int scrollOffset;
    public int endY;
    /**
     * Per column, whether applySlide tries the left diagonal before the right one; set by
     * initSlideDirections.
     */
    private boolean[] slideLeftFirst;
    private int introElapsed;
    /**
     * Round length in milliseconds per world, indexed by MainGame.worldNum - 1, so worldNum must
     * be between 1 and 10.
     */
    private static final int[] TIME_LIMITS = {60000, 60000, 60000, 55000, 55000, 55000, 53000, 53000, 53000, 53000};
    /**
     * Pixel width of the remaining time; updateTimer scales timerBarFullWidth by the fraction of
     * time left.
     */
    private int timerBarWidth;
    private int timerBarFullWidth;
    /**
     * Milliseconds remaining; updateTimer clamps it at 0.
     */
    private int timeLeft;
    public int progressFrame;
    /**
     * Groups cleared this round, counted up to 11; progressFrame maps the count onto the frames of
     * progressAnim.
     */
    public int progressCount;
    public Animation progressAnim;
    private Animation timerFrame;
    private Animation timerBackground;
    private Animation timerFill;
    public Animation[] borderAnims;
    /**
     * Per cell, the borderAnims index chosen by buildBorder, or 23 where the cell is outside the
     * board.
     */
    private int[][] borderTiles;
    private int borderX;
    private int borderY;
    private final int initialOffset;
    private Animation cursorAnim;
    public int cursorX;
    public int cursorY;
    private int cursorTimer;

    public GameBoard() {
        // Groups smaller than three cells are neither cleared nor counted as hint candidates.
        minGroupSize = 3;
        initialOffset = 0;
    }

    public int getLayerCount() {
        // getBaseLayer returns 1, so this gives 3.
        return 2 + getBaseLayer();
    }

    /**
     * Reads the level resource chosen by levelIndex. Byte 0 is the column count, byte 1 the row
     * count, and one byte per cell follows. The grid, screen offsets and canFall must be in place
     * before initSlideDirections, initHints and buildBorder, which size their arrays from cols and
     * rows or read tiles.
     */
    public void loadGame(byte[] data, int levelIndex) {
        banner = new Animation(Assets.load(131214), false);
        sparkleAnim = new Animation(Assets.load(131213), false);
        sparkleAnim.setFrameSet(0, -1, true);
        hintAnim = new Animation(Assets.load(131217), false);
        // The previous level's bytes are released before the collection so that memory can be
        // reclaimed before the new resource is loaded.
        levelData = null;
        System.gc();
        byte[] fileData = GameCanvas2.loadResource(GameScene.levelResourceIds[levelIndex]);
        cols = fileData[0];
        rows = fileData[1];
        levelData = new byte[fileData.length - 2];
        System.arraycopy(fileData , 2, levelData , 0, levelData.length);
        // The board spreads 146 pixels over cols + 1 columns and 117 pixels over the rows. For
        // example, 8 columns give 146 / 9 = 16 and 9 rows give 117 / 9 = 13. Drawing in this class
        // uses spriteWidth and spriteHeight instead.
        cellWidth = 146 / (cols + 1);
        cellHeight = 117 / rows;
        tiles = new int[cols][rows];
        
        int row = 0;
        while (row < rows) {
            int col = 0;
            while (col < cols) {
                // The stored byte minus one gives the tile kind, so a byte of 5 becomes kind 4.
                tiles[col][row] = levelData[row * cols + col];
                tiles[col][row]--;
                // 0 in the level data marks an empty cell
                if (tiles[col][row] == -1)
                    { tiles[col][row] = 24; }
                col++;
            }
            row++;
        }
        screenWidth = GameCanvas2.getScreenWidth();
        screenHeight = GameCanvas2.getScreenHeight();
        setScreenSize(screenWidth, screenHeight);
        
        canFall = new boolean[26];
        canFall[0] = true; canFall[1] = true; canFall[2] = true;
        canFall[3] = false; canFall[4] = true; canFall[5] = true;
        canFall[6] = true; canFall[7] = true; canFall[8] = true;
        canFall[9] = true; canFall[10] = true; canFall[13] = true;
        canFall[14] = true; canFall[15] = true; canFall[16] = true;
        canFall[17] = true; canFall[18] = true; canFall[19] = true;
        canFall[20] = true; canFall[21] = true; canFall[22] = true;
        canFall[25] = false; canFall[23] = false; canFall[24] = false;
        
        initSlideDirections();
        loadBorderAnims();
        initHints();
        // bannerY is only set by renderBanner, so this uses whatever value it last held. layout
        // later resets boardY to bannerY - 58.
        boardY = bannerY - 58 - 14;
        buildBorder();
    }
    
    public void loadProgressAnims() {
        progressAnim = new Animation(Assets.load(131224), false);
        timerFrame = new Animation(Assets.load(131234), false);
        timerBackground = new Animation(Assets.load(65793), false);
        timerFill = new Animation(Assets.load(65768), false);
        progressAnim.setFrameIndex(0);
    }

    /**
     * Uses the same decoding as loadGame, then rebuilds the color pool from the restored grid.
     */
    public void resetTiles() {
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                tiles[col][row] = levelData[row * cols + col];
                tiles[col][row]--;
                if (tiles[col][row] == -1) {
                    tiles[col][row] = 24;
                }
            }
        }
        collectColors();
    }

    // Gathers up to five distinct selectable tile kinds present on the board
    private void collectColors() {
        colorPoolSize = 0;
        colorPool = new int[5];
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                // Only kinds flagged in BaseScreen.enabledFlags count. Once five kinds are found
                // the rest are ignored, so the pool holds the first five met while scanning column
                // by column.
                if (BaseScreen.enabledFlags[tiles[col][row]] && colorPoolSize < 5) {
                    boolean found = false;
                    for (int k = 0; k <= colorPoolSize; k++) {
                        if (colorPool[k] == tiles[col][row]) {
                            found = true;
                        }
                    }
                    if (!found) {
                        colorPool[colorPoolSize] = tiles[col][row];
                        colorPoolSize++;
                    }
                }
            }
        }
    }

    public void refillTopRow() {
        for (int col = 0; col < cols; col++) {
            // Only the top row is refilled. Empty cells further down are filled as gravity pulls
            // these new tiles down. The -300 offset draws a new tile one cell above its place so
            // animateOffsets can ease it in.
            if (tiles[col][0] == 24) {
                tiles[col][0] = colorPool[GameScene.randomInt(colorPoolSize)];
                offsetYs[col][0] = -300;
            }
        }
    }

    public void setScreenSize(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
        // The subtraction binds tighter than the shift, so the whole difference is halved. For
        // example, a 176-pixel screen gives (30 >> 1) - 4 = 11.
        offsetX = (this.screenWidth - 146 >> 1) - 4;
        // For example, a 208-pixel screen gives (91 >> 1) = 45, plus the font height.
        offsetY = (height - 117 >> 1) + GameCanvas2.getFontHeight();
    }

    private void initHints() {
        recentHintX = new int[3];
        recentHintY = new int[3];
        recentHintIndex = 0;
        recentHintCount = 0;
        hintTimer = 500 + BaseScreen.randomInt(3500);
        // Allocated once per level; findHint clears it before every start cell.
        visited = new int[cols][rows];
    }

    // Picks a random clearable cell to hint at, avoiding recently shown ones
    public void findHint() {
        // Repeats the whole search until the chosen cell holds a selectable tile; a board with no
        // group left ends the round and the search.
        do {
            // Every cell of a qualifying group becomes a candidate, so a four-cell group adds
            // four. Since a group has at least three cells, count is either 0 or at least 3.
            int[] candidateX = new int[cols * rows];
            int[] candidateY = new int[cols * rows];
            hintTimer = 500 + BaseScreen.randomInt(3500);
            int count = 0;
            for (int col = 0; col < cols; col++) {
                for (int row = 0; row < rows; row++) {
                    if (BaseScreen.enabledFlags[tiles[col][row]]) {
                        for (int x = 0; x < cols; x++) {
                            for (int y = 0; y < rows; y++) {
                                // floodFill skips cells already marked, so marks left by the
                                // previous start cell must be cleared.
                                visited[x][y] = 0;
                            }
                        }
                        groupSize = 1;
                        if (floodFill(col, row, false, false)) {
                            candidateX[count] = col;
                            candidateY[count] = row;
                            count++;
                        }
                    }
                }
            }
            if (count >= 3) {
                int pick = GameScene.randomInt(count);
                hintX = candidateX[pick];
                hintY = candidateY[pick];
                // Exactly three candidates must form one three-cell group, so the recent-hint
                // check is skipped and nothing is recorded. Above three, pick steps forward
                // cyclically past any cell among the last three hints. For example, with count 5,
                // pick 4 and recent hints at candidates 4 and 0, it moves to 0 and then to 1.
                if (count > 3) {
                    boolean repeated;
                    do {
                        repeated = false;
                        for (int k = 0; k < recentHintCount && !repeated; k++) {
                            if (recentHintX[k] == hintX && recentHintY[k] == hintY) {
                                repeated = true;
                                pick++;
                                pick %= count;
                                hintX = candidateX[pick];
                                hintY = candidateY[pick];
                            }
                        }
                        if (!repeated) {
                            // Writes the ring slot and wraps the index. For example, index 2
                            // writes slot 2, becomes 3 and wraps to 0.
                            recentHintX[recentHintIndex] = hintX;
                            recentHintY[recentHintIndex] = hintY;
                            recentHintIndex++;
                            if (recentHintCount < 3) {
                                recentHintCount++;
                            }
                            if (recentHintIndex >= 3) {
                                recentHintIndex %= 3;
                            }
                        }
                    } while (repeated);
                }
                hintAnim.setFrameSet(0, 1, true);
            } else {
                // no moves left
                GameScene.roundWon = false;
                GameScene.stageIndex = 12;
                GameCanvas2.clearSoftKeys();
                break;
            }
        } while (!BaseScreen.enabledFlags[tiles[hintX][hintY]]);
    }
    
    public void update(int delta) {
        hintAnim.advance(delta);
        hintTimer -= delta;
        // A new hint is only sought after the previous hint animation has ended and the random
        // delay has run out.
        if (hintAnim.isFinished()  &&  hintTimer <= 0)
            { findHint(); }
    }
    
    public void layout(int delta) {
        boardY = bannerY - 58;
        // For example, a 208-pixel screen with 9 rows of 13-pixel sprites gives 416 - 117 = 299.
        endY = (GameCanvas2.getScreenHeight() << 1) - rows * spriteHeight;
    }
    
    /**
     * Recomputes bannerY on every call before painting, so boardY, which layout derives from it,
     * follows the banner. For example, offsetY 60, tile height 13, 9 rows and a 20-pixel progress
     * animation give 60 + 52 + 6 - 10 = 108.
     */
    public void renderBanner(Graphics g, int vOff) {
        int top = offsetY;
        borderAnims[6].getWidth();
        int tileHeight = borderAnims[6].getHeight();
        bannerY = top + tileHeight * (rows / 2) + tileHeight / 2 - (progressAnim.getHeight() >> 1);
        banner.paintAt(g , GameCanvas2.getScreenWidth() >> 1,  bannerY);
    }
    
    /**
     * Cells whose BaseScreen.colorTable value equals either of the two excluded values are
     * skipped. Offsets convert to pixels by sprite size / 300. For example, -150 with a 13-pixel
     * sprite gives -1950 / 300, which truncates to -6.
     */
    public void paintBoard(Graphics g , int shakeOffsetX) {
        int left = this.offsetX;
        paintBorder(g);
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                int color = BaseScreen.colorTable[tiles[col][row]];
                if (color != 16776960 && color != 8421504) {
                    int dx = offsetXs[col][row] * spriteWidth / 300;
                    int dy = offsetYs[col][row] * spriteHeight / 300;
                    int scroll = this.scrollOffset;
                    // In stage 4 a negative scroll is reduced more for columns further left, then
                    // clamped at 0, so left columns settle first. With scroll -100, 13-pixel
                    // sprites and 8 columns, column 0 gets 4, clamped to 0, and column 7 gets -87.
                    if (scroll < 0 && GameScene.stageIndex == 4) {
                        scroll += spriteHeight * (cols - col);
                    } else if (scroll > 0 && GameScene.stageIndex == 18) {}
                    if (scroll > 0 && GameScene.stageIndex == 4) {
                        scroll = 0;
                    }
                    int x = left + col * spriteWidth + dx;
                    int y = boardY + row * spriteHeight + dy + scroll;
                    // tileAnims are shared by every cell of a kind. The cursor cell is drawn with
                    // frame 2, and the animation is then set back to frame 1 for the other cells.
                    if (cursorX == col && cursorY == row && BaseScreen.enabledFlags[tiles[col][row]]) {
                        if (GameScene.stageIndex != 5 && GameScene.stageIndex != 4) {
                            tileAnims[tiles[col][row]].setFrameIndex(2);
                            tileAnims[tiles[col][row]].paintAt(g, x, y);
                            tileAnims[tiles[col][row]].setFrameIndex(1);
                        } else {
                            // In stages 4 and 5 each cell draws its own animation, as stepped by
                            // updateIntro.
                            cellAnims[col][row].paintAt(g, x, y);
                        }
                    } else if (tiles[col][row] != 23) {
                        if (GameScene.stageIndex != 5 && GameScene.stageIndex != 4) {
                            tileAnims[tiles[col][row]].paintAt(g, x, y);
                        } else {
                            cellAnims[col][row].paintAt(g, x, y);
                        }
                    }
                    // The hint overlay is only shown in stage 6 while its animation is still
                    // running.
                    if (GameScene.stageIndex == 6 && hintX == col && hintY == row && !hintAnim.isFinished()) {
                        hintAnim.paintAt(g, x, y);
                    }
                }
            }
        }
    }

    /**
     * Both offset arrays are allocated the first time this runs and zeroed on every call.
     */
    private void clearOffsets() {
        if (offsetXs == null) {
            offsetXs = new int[cols][rows];
        }
        
        if (offsetYs == null) {
            offsetYs = new int[cols][rows];
        }
        
        int col = 0;
        while (col < cols) {
            int r = 0;
            while (r < rows) {
                offsetXs[col][r] = 0;
                offsetYs[col][r] = 0;
                r++;
            }
            col++;
        }
    }

    // Drops one tile into an empty cell below it (bottom-most row first)
    public boolean applyGravity() {
        boolean moved = false;
        // Rows are scanned from the bottom, and the scan stops after the first row where anything
        // moved, though every column of that row is still handled. A true result means another
        // pass may move more.
        for (int row = rows - 1; row > 0 && !moved; row--) {
            for (int col = cols - 1; col >= 0; col--) {
                int above = row - 1;
                int below = row;
                // Only a tile at rest, with both offsets zero, may fall, so a tile still easing in
                // is not moved again mid-animation.
                if (tiles[col][below] == 24 && canFall[tiles[col][above]] && offsetYs[col][above] == 0 && offsetXs[col][above] == 0) {
                    moved = true;
                    int emptyTile = tiles[col][below];
                    int emptyOffsetY = offsetYs[col][below];
                    int emptyOffsetX = offsetXs[col][below];
                    tiles[col][below] = tiles[col][above];
                    offsetYs[col][below] = offsetYs[col][above];
                    offsetXs[col][below] = offsetXs[col][above];
                    tiles[col][above] = emptyTile;
                    offsetYs[col][above] = emptyOffsetY;
                    // The moved tile is drawn one cell higher and eases down into place.
                    offsetYs[col][below] = -300;
                    offsetXs[col][above] = offsetXs[col][below];
                }
            }
        }
        return moved;
    }

    // Slides a tile diagonally into an empty cell of the next row
    public boolean applySlide() {
        boolean moved = false;
        // Starts one row above the bottom, because the target is always row + 1.
        for (int row = rows - 2; row >= 0 && !moved; row--) {
            for (int col = cols - 1; col >= 0; col--) {
                if (offsetXs[col][row] == 0 && offsetYs[col][row] == 0 && canFall[tiles[col][row]]) {
                    boolean blocked = false;
                    int target;
                    if (slideLeftFirst[col]) {
                        if (col > 0) {
                            target = col - 1;
                            // If the preferred diagonal cell is not empty, the tile tries the
                            // other side; if both are occupied it stays.
                            if (tiles[target][row + 1] != 24) {
                                target = col + 1;
                                if (tiles[target][row + 1] != 24) {
                                    blocked = true;
                                }
                            }
                        } else {
                            target = col + 1;
                            if (tiles[target][row + 1] != 24) {
                                blocked = true;
                            }
                        }
                    } else if (col < cols - 1) {
                        target = col + 1;
                        if (tiles[target][row + 1] != 24) {
                            target = col - 1;
                            if (tiles[target][row + 1] != 24) {
                                blocked = true;
                            }
                        }
                    } else {
                        target = col - 1;
                        if (tiles[target][row + 1] != 24) {
                            blocked = true;
                        }
                    }
                    if (!blocked) {
                        int targetTile = tiles[target][row + 1];
                        int targetOffsetX = offsetXs[target][row + 1];
                        int targetOffsetY = offsetYs[target][row + 1];
                        tiles[target][row + 1] = tiles[col][row];
                        offsetXs[target][row + 1] = offsetXs[col][row];
                        offsetYs[target][row + 1] = offsetYs[col][row];
                        tiles[col][row] = targetTile;
                        offsetXs[col][row] = targetOffsetX;
                        offsetYs[col][row] = targetOffsetY;
                        // The offsets place the drawn tile back at its old cell. Moving from
                        // column 2 to 3 gives x -300, and y is -300 for the row it dropped.
                        offsetXs[target][row + 1] = (target - col) * -300;
                        offsetYs[target][row + 1] = -300;
                        moved = true;
                    }
                }
            }
            // Gravity and the top-row refill run after every row scanned, whether or not that row
            // slid anything.
            applyGravity();
            refillTopRow();
        }
        return moved;
    }

    // Moves every tile offset towards zero by the given step
    public boolean animateOffsets(int step) {
        boolean moving = false;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Fixed kinds keep their offsets untouched.
                if (canFall[tiles[col][row]]) {
                    if (offsetXs[col][row] > 0) {
                        // Overshoot is clamped at zero. For example, step 40 on an offset of 20
                        // gives -20, which becomes 0.
                        offsetXs[col][row] -= step;
                        if (offsetXs[col][row] < 0) {
                            offsetXs[col][row] = 0;
                        }
                        moving = true;
                    } else if (offsetXs[col][row] < 0) {
                        offsetXs[col][row] += step;
                        if (offsetXs[col][row] > 0) {
                            offsetXs[col][row] = 0;
                        }
                        moving = true;
                    }
                    if (offsetYs[col][row] > 0) {
                        offsetYs[col][row] -= step;
                        if (offsetYs[col][row] < 0) {
                            offsetYs[col][row] = 0;
                        }
                        moving = true;
                    } else if (offsetYs[col][row] < 0) {
                        offsetYs[col][row] += step;
                        if (offsetYs[col][row] > 0) {
                            offsetYs[col][row] = 0;
                        }
                        moving = true;
                    }
                }
            }
        }
        return moving;
    }

    /**
     * Clears the cursor's group when it has three or more cells, adds one progress step and
     * switches to stage 8. Returns whether anything was cleared.
     */
    public boolean selectCursorGroup() {
        boolean cleared = false;
        if (BaseScreen.enabledFlags[tiles[cursorX][cursorY]]) {
            int color = BaseScreen.colorTable[tiles[cursorX][cursorY]];
            visited = new int[cols][rows];
            for (int col = 0; col < cols; col++) {
                for (int row = 0; row < rows; row++) {
                    visited[col][row] = 0;
                }
            }
            groupSize = 1;
            cleared = floodFill(cursorX, cursorY, true, false);
            if (cleared) {
                addProgress(color, groupSize);
                GameScene.stageIndex = 8;
            }
        }
        return cleared;
    }

    // Counts the same-colored group around a cell; clears or marks it when it has three or more
    public boolean floodFill(int col, int row, boolean clear, boolean mark) {
        boolean matched = false;
        // Neighbours are counted before any recursion, so the running count already includes the
        // whole frontier when deeper calls test it. It never falls below the true group size, and
        // one- or two-cell groups count exactly 1 or 2.
        if (visited[col][row] == 0) {
            visited[col][row] = 1;
            if (BaseScreen.enabledFlags[tiles[col][row]]) {
                if (row > 0 && visited[col][row - 1] == 0 && BaseScreen.colorTable[tiles[col][row]] == BaseScreen.colorTable[tiles[col][row - 1]]) {
                    groupSize++;
                }
                if (row < rows - 1 && visited[col][row + 1] == 0 && BaseScreen.colorTable[tiles[col][row]] == BaseScreen.colorTable[tiles[col][row + 1]]) {
                    groupSize++;
                }
                if (col > 0 && visited[col - 1][row] == 0 && BaseScreen.colorTable[tiles[col][row]] == BaseScreen.colorTable[tiles[col - 1][row]]) {
                    groupSize++;
                }
                if (col < cols - 1 && visited[col + 1][row] == 0 && BaseScreen.colorTable[tiles[col][row]] == BaseScreen.colorTable[tiles[col + 1][row]]) {
                    groupSize++;
                }
                if (row > 0 && visited[col][row - 1] == 0 && BaseScreen.colorTable[tiles[col][row]] == BaseScreen.colorTable[tiles[col][row - 1]]) {
                    floodFill(col, row - 1, clear, mark);
                }
                if (row < rows - 1 && visited[col][row + 1] == 0 && BaseScreen.colorTable[tiles[col][row]] == BaseScreen.colorTable[tiles[col][row + 1]]) {
                    floodFill(col, row + 1, clear, mark);
                }
                if (col > 0 && visited[col - 1][row] == 0 && BaseScreen.colorTable[tiles[col][row]] == BaseScreen.colorTable[tiles[col - 1][row]]) {
                    floodFill(col - 1, row, clear, mark);
                }
                if (col < cols - 1 && visited[col + 1][row] == 0 && BaseScreen.colorTable[tiles[col][row]] == BaseScreen.colorTable[tiles[col + 1][row]]) {
                    floodFill(col + 1, row, clear, mark);
                }
                // The test runs after the neighbours are explored, so the current cell is compared
                // with a count that includes everything found beneath it.
                if (groupSize >= minGroupSize) {
                    visited[col][row] = 2;
                    // Effects are placed one row above the cell and measured from offsetY rather
                    // than boardY.
                    int x = offsetX + col * spriteWidth;
                    int y = offsetY + (row - 1) * spriteHeight;
                    if (mark) {
                        GameScene.spawnEffect(x, y);
                    }
                    if (clear) {
                        spawnClearEffects(x, y);
                        // The empty kind lets gravity and sliding later move tiles into this cell.
                        tiles[col][row] = 24;
                    }
                    matched = true;
                }
            }
        }
        return matched;
    }

    /**
     * Sends effect 11 toward the first frame anchor of the progress meter and scatters 20
     * particles. The cursor cell starts the fill and is cleared last, so when called through
     * selectCursorGroup its kind is still in place for the particle color.
     */
    public void spawnClearEffects(int x, int y) {
        GameScene.effectPool.spawn(11, x, y);
        int centerX = GameCanvas2.getScreenWidth() >> 1;
        int top = this.bannerY;
        FrameImage offset = progressAnim.getFrame(0);
        int targetX = centerX + offset.getX();
        int targetY = top + offset.getY();
        GameScene.effectPool.setTargetPosition(targetX, targetY);
        BaseScreen.randomInt(3);
        int speed = 3000;
        ParticleSystem.setFade(50);
        int color = BaseScreen.colorTable[tiles[cursorX][cursorY]];
        for (int n = 0; n < 20; n++) {
            int size = 1 + BaseScreen.randomInt(3);
            ParticleSystem.spawnParticle(null, color, x + GameScene.particleOffset, y + GameScene.particleOffset,
                    -BaseScreen.randomInt(speed) + BaseScreen.randomInt(speed), -BaseScreen.randomInt(speed) + BaseScreen.randomInt(speed), 2,
                    400 - BaseScreen.randomInt(200), -BaseScreen.randomInt(6) + BaseScreen.randomInt(6), size, size);
        }
    }

    // Columns in the left half try to slide left first
    private void initSlideDirections() {
        // Columns left of the middle try left first. For example, 7 columns give cols / 2 = 3, so
        // columns 0 to 2 prefer left and columns 3 to 6 prefer right.
        slideLeftFirst = new boolean[cols];
        for (int col = 0; col < cols; col++) {
            slideLeftFirst[col] = cols / 2 > col;
        }
    }

    /**
     * ids is indexed by tile kind. One shared animation per kind serves normal drawing, and every
     * cell not of kind 23 or 24 also gets its own animation for stages 4 and 5. Needs tiles
     * loaded.
     */
    public void loadTileAnims() {
        int[] ids = {-1, -1, -1, 65788, 65784, 131215, 131211, 65780, 65778, 65782, 131212, -1, -1, 65784, 131215,
                131211, 65780, 65778, 65782, 131212, 65767, 65767, 65767, -1, -1, -1};
        tileAnims = new Animation[ids.length];
        for (int n = 0; n < tileAnims.length; n++) {
            tileAnims[n] = new Animation(Assets.load(ids[n]), false);
        }
        cellAnims = new Animation[cols][rows];
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                if (tiles[col][row] != 23 && tiles[col][row] != 24) {
                    cellAnims[col][row] = new Animation(Assets.load(ids[tiles[col][row]]), false);
                }
            }
        }
    }

    /**
     * resetTiles runs first, so the cells whose animations are reset here match those that got one
     * in loadTileAnims. Shared tile animations start on their last frame.
     */
    public void resetBoard() {
        resetTiles();
        resetCursor();
        clearOffsets();
        for (int n = 0; n < tileAnims.length; n++) {
            tileAnims[n].setFrameIndex(tileAnims[n].getFrameCount() - 1);
        }
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                if (tiles[col][row] != 23 && tiles[col][row] != 24) {
                    cellAnims[col][row].setFrameIndex(0);
                }
            }
        }
    }

    public void startIntro() {
        introElapsed = 0;
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                if (tiles[col][row] != 23 && tiles[col][row] != 24) {
                    cellAnims[col][row].setFrameSet(0, 1, true);
                }
            }
        }
    }

    // Starts cell animations diagonal by diagonal over the given duration
    public void updateIntro(int delta, int duration) {
        introElapsed += delta;
        int steps = rows + cols - 1;
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                // The diagonal number runs from 1 at the bottom-left to rows + cols - 1 at the
                // top-right. A cell starts once introElapsed * steps / duration reaches it. For
                // example, 16 steps over 1600 ms start diagonal 1 at 100 ms and diagonal 16 at
                // 1600 ms.
                int diagonal = col + (rows - row);
                if (diagonal > col && introElapsed * steps / duration >= diagonal && tiles[col][row] != 23 && tiles[col][row] != 24) {
                    cellAnims[col][row].advance(delta);
                }
            }
        }
    }
    
    /**
     * Drops every reference held by the board; it must be loaded again before further use.
     */
    public void release() {
        colorPool = null;
        canFall = null;
        levelData = null;
        banner = null;
        sparkleAnim = null;
        hintAnim = null;
        visited = null;
        offsetXs = null;
        offsetYs = null;
        cellAnims = null;
        tileAnims = null;
        timerFrame = null;
        timerBackground = null;
        timerFill = null;
        borderAnims = null;
        borderTiles = null;
        progressAnim = null;
        cursorAnim = null;
    }

    /**
     * Needs loadProgressAnims first, because the bar width comes from timerBackground.
     */
    public void startTimer(int boardHeight) {
        timeLeft = TIME_LIMITS[MainGame.worldNum - 1];
        timerBarFullWidth = timerBackground.getWidth();
        timerBarWidth = timerBarFullWidth;
        GameScene.elapsedTime = 0;
    }

    public boolean updateTimer(int delta) {
        timeLeft -= delta;
        GameScene.elapsedTime += delta;
        if (timeLeft < 0) {
            timeLeft = 0;
        }
        // For example, a 100-pixel bar with 15000 of 60000 ms left becomes 25 pixels wide. The
        // method returns true on every call once time has run out.
        timerBarWidth = timeLeft * timerBarFullWidth / TIME_LIMITS[MainGame.worldNum - 1];
        return timeLeft == 0;
    }

    public void paintTimer(Graphics g) {
        int width = GameCanvas2.getScreenWidth();
        int height = GameCanvas2.getScreenHeight();
        int x = width / 2 - timerBarFullWidth * 5 / 6;
        int y = boardY - timerBackground.getHeight();
        // Eleven percent of the bar is always filled, and the remaining 89 percent scales with
        // time left. For example, a full width of 100 with a current width of 50 gives 11 + 44 =
        // 55.
        int fillWidth = timerBarFullWidth * 11 / 100 + timerBarWidth * (timerBarFullWidth * 89 / 100) / timerBarFullWidth;
        // GameScene.phaseTimer runs from 0 to 1000. In stage 5 the bar slides in from x = -full
        // width to its place; in stage 18 it slides out to -full width.
        if (GameScene.stageIndex == 5) {
            // For example, with x 30 and a full width of 100, phaseTimer 0 gives -100 and 1000
            // gives 30.
            x += -(x + timerBarFullWidth) + (x + timerBarFullWidth) * GameScene.phaseTimer / 1000;
        } else if (GameScene.stageIndex == 18) {
            x -= (x + timerBarFullWidth) * GameScene.phaseTimer / 1000;
        }
        timerBackground.paintAt(g, x, y);
        if (timeLeft > 0) {
            // The clip keeps the fill to fillWidth pixels and is centered vertically on y.
            g.setClip(x, y - (timerFill.getHeight() >> 1), fillWidth, timerFill.getHeight());
            timerFill.paintAt(g, x, y);
        }
        // The full-screen clip is restored before the frame and any later drawing.
        g.setClip(0, 0, width, height);
        timerFrame.paintAt(g, x, y);
    }

    public void resetProgress(int x, int y, int width, int height) {
        progressFrame = 0;
        progressCount = 0;
        progressAnim.setFrameIndex(0);
    }

    public void addProgress(int color, int count) {
        // The count is checked before it is raised, so roundWon is set on the call after
        // progressCount reaches 11.
        if (isProgressComplete()) {
            GameCanvas2.clearSoftKeys();
            BaseScreen.roundWon = true;
        } else {
            progressCount++;
            // For example, with 12 frames, 5 groups map to 5 * 11 / 11 = 5; with 23 frames they
            // map to 10.
            progressFrame = progressCount * (progressAnim.getFrameCount() - 1) / 11;
            progressAnim.setFrameIndex(progressFrame);
        }
    }

    public boolean isProgressComplete() {
        return progressCount >= 11;
    }

    public void loadBorderAnims() {
        int[] ids = {65770, 65771, 65789, 65772, 65790, 65773, 65787, 65769, 65791, 65774, 65775, 65776, 65792, 65777};
        borderAnims = new Animation[ids.length];
        for (int n = 0; n < ids.length; n++) {
            borderAnims[n] = new Animation(Assets.load(ids[n]), false);
        }
        // Piece 6, used for cells with no outside neighbour, sets the grid pitch for tiles, border
        // and cursor.
        spriteWidth = borderAnims[6].getWidth();
        spriteHeight = borderAnims[6].getHeight();
    }

    // Chooses a border piece for each cell from which neighbours are outside the board
    public void buildBorder() {
        int cols = this.cols;
        int rows = this.rows;
        borderTiles = new int[cols][rows];
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                if (tiles[col][row] == 23) {
                    borderTiles[col][row] = 23;
                }
            }
        }
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                if (borderTiles[col][row] != 23) {
                    // The edges of the array count as outside, just like cells of kind 23.
                    boolean top = row == 0 || borderTiles[col][row - 1] == 23;
                    boolean bottom = row == rows - 1 || borderTiles[col][row + 1] == 23;
                    boolean left = col == 0 || borderTiles[col - 1][row] == 23;
                    boolean right = col == cols - 1 || borderTiles[col + 1][row] == 23;
                    // The piece is chosen by which sides are outside. For example, a cell outside
                    // on top and left only gets 0, and a cell enclosed on all sides gets 6. The
                    // combinations top and bottom only, left and right only, or all four sides
                    // fall through to 7.
                    if (top && left && !right && !bottom) {
                        borderTiles[col][row] = 0;
                    } else if (top && !left && right && !bottom) {
                        borderTiles[col][row] = 3;
                    } else if (!top && left && !right && bottom) {
                        borderTiles[col][row] = 10;
                    } else if (!top && !left && right && bottom) {
                        borderTiles[col][row] = 13;
                    } else if (top && !left && !right && !bottom) {
                        borderTiles[col][row] = 1;
                    } else if (!top && !left && !right && bottom) {
                        borderTiles[col][row] = 11;
                    } else if (!top && left && !right && !bottom) {
                        borderTiles[col][row] = 5;
                    } else if (!top && !left && right && !bottom) {
                        borderTiles[col][row] = 9;
                    } else if (top && left && right && !bottom) {
                        borderTiles[col][row] = 2;
                    } else if (!top && left && right && bottom) {
                        borderTiles[col][row] = 12;
                    } else if (top && left && !right && bottom) {
                        borderTiles[col][row] = 4;
                    } else if (top && !left && right && bottom) {
                        borderTiles[col][row] = 8;
                    } else if (!top && !left && !right && !bottom) {
                        borderTiles[col][row] = 6;
                    } else {
                        borderTiles[col][row] = 7;
                    }
                }
            }
        }
    }

    public void paintBorder(Graphics g) {
        if (GameScene.stageIndex < 19) {
            int cols = this.cols;
            int rows = this.rows;
            int tileWidth = borderAnims[6].getWidth();
            int tileHeight = borderAnims[6].getHeight();
            borderX = offsetX;
            borderY = this.boardY;
            int scroll = this.scrollOffset;
            if (GameScene.stageIndex != 18) {
                // Outside stage 18 the border is pushed down by three quarters of the screen and
                // capped at 0. For example, on a 208-pixel screen a scroll of -200 becomes -44.
                scroll += GameCanvas2.getScreenHeight() * 3 / 4;
                if (scroll > 0) {
                    scroll = 0;
                }
            }
            for (int col = 0; col < cols; col++) {
                for (int row = 0; row < rows; row++) {
                    if (borderTiles[col][row] != 23) {
                        borderAnims[borderTiles[col][row]].paintAt(g, borderX + tileWidth * col, borderY + tileHeight * row + scroll);
                    }
                }
            }
        }
    }

    public int getBaseLayer() {
        return 1;
    }
    
    public void loadCursorAnim() {
        cursorAnim = new Animation(Assets.load(65786));
        cursorAnim.setFrameSet(0, -1, true);
    }

    private void resetCursor() {
        // Starts at the middle cell. For example, 7 columns and 9 rows give (3, 4).
        cursorX = cols >> 1;
        cursorY = rows >> 1;
        cursorTimer = 0;
    }
    
    public void updateCursor(int delta) {
        cursorTimer += delta;
        cursorAnim.advance(delta);
        cursorTimer %= 300;
    }

    // Keypad 2/4/6/8 moves the cursor; it may jump over one tile of kind 0 or 3
    public void moveCursor(int key) {
        switch (key) {
            case 50:
                // A one-step move ends the case, so the jump test only runs when the neighbour is
                // not enabled. The bound checks keep the cell two steps away inside the grid.
                if (cursorY > 0) {
                    if (BaseScreen.enabledFlags[tiles[cursorX][cursorY - 1]]) {
                        cursorY--;
                        break;
                    }
                    if (cursorY > 1 && (tiles[cursorX][cursorY - 1] == 3 || tiles[cursorX][cursorY - 1] == 0) && BaseScreen.enabledFlags[tiles[cursorX][cursorY - 2]]) {
                        cursorY -= 2;
                    }
                }
                break;
            case 52:
                if (cursorX > 0) {
                    if (BaseScreen.enabledFlags[tiles[cursorX - 1][cursorY]]) {
                        cursorX--;
                        break;
                    }
                    if (cursorX > 1 && (tiles[cursorX - 1][cursorY] == 3 || tiles[cursorX - 1][cursorY] == 0) && BaseScreen.enabledFlags[tiles[cursorX - 2][cursorY]]) {
                        cursorX -= 2;
                    }
                }
                break;
            case 54:
                if (cursorX < cols - 1) {
                    if (BaseScreen.enabledFlags[tiles[cursorX + 1][cursorY]]) {
                        cursorX++;
                        break;
                    }
                    if (cursorX < cols - 2 && (tiles[cursorX + 1][cursorY] == 3 || tiles[cursorX + 1][cursorY] == 0) && BaseScreen.enabledFlags[tiles[cursorX + 2][cursorY]]) {
                        cursorX += 2;
                    }
                }
                break;
            case 56:
                if (cursorY < rows - 1) {
                    if (BaseScreen.enabledFlags[tiles[cursorX][cursorY + 1]]) {
                        cursorY++;
                        break;
                    }
                    if (cursorY < rows - 2 && (tiles[cursorX][cursorY + 1] == 3 || tiles[cursorX][cursorY + 1] == 0) && BaseScreen.enabledFlags[tiles[cursorX][cursorY + 2]]) {
                        cursorY += 2;
                    }
                }
                break;
            default:
                break;
        }
    }

    public void paintCursor(Graphics g, int shakeOffsetX) {
        // Drawn from boardY without scrollOffset, so the cursor does not follow the scroll applied
        // to tiles and border.
        cursorAnim.paintAt(g, offsetX + cursorX * spriteWidth, boardY + cursorY * spriteHeight);
    }
}
