/*
 * Runs a 5-column by 6-row grid of 30 cells. loadStage is called once per stage, starting at 0
 * because stage 0 allocates cellSprites. Stages 1 and 2 also load the background, locked, cursor
 * and arrow sprites, and each stage loads the cell sprite with its own index. reset lays out the
 * box and clears pending input. handleKey moves the selection or stores a pending action,
 * processInput consumes it, and paintMenu draws the grid scrolled to keep the selection visible.
 * Each sprite comes from loadSprite and is tracked, so releaseAll can free them together.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MenuScreen
{
    /**
     * selectedCol ranges from 0 to 4 and selectedRow from 0 to 5. scrollRow is the first row
     * drawn.
     */
    private static int selectedCol;
    private static int selectedRow;
    private static int scrollRow;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static String title;
    private static Animation bgSprite;
    public static Animation lockedSprite;
    public static Animation cursorSprite;
    public static Animation[] cellSprites;
    private static Animation[] arrowSprites;
    /**
     * -1 means no action. processInput reads it once and clears it.
     */
    private static int pendingAction;
    private static int cursorX;
    private static int cursorY;
    public static int selectedIndex;
    public static boolean[] unlocked;

    public static final int[] nameTextIds;
    public static final int[] descriptionTextIds;
    public static final int[] imageIds;

    private static Vector loadedSprites;

    public static int getCellCount() { return 30; }

    /**
     * Stages 0 to 29 each load the matching cell sprite. Stage 0 must come first, and stages 1 and
     * 2 must have run before processInput or paintMenu use the cursor and arrow sprites.
     */
    public static void loadStage(int stage)
    {
        if (stage == 0)
        {
            cellSprites = new Animation[getCellCount()];
        }
        else if (stage == 1)
        {
            bgSprite = loadSprite(131240, true);
            lockedSprite = loadSprite(131238, true);
            cursorSprite = loadSprite(131254, true);
        }
        else if (stage == 2)
        {
            arrowSprites = new Animation[4];
            arrowSprites[0] = loadSprite(65685, true);
            arrowSprites[1] = loadSprite(65687, true);
            arrowSprites[2] = loadSprite(65679, true);
            arrowSprites[3] = loadSprite(65682, true);
        }

        cellSprites[stage] = loadSprite(imageIds[stage], true);
    }

    public static void releaseAll()
    {
        releaseSprites();
        bgSprite = null;
        lockedSprite = null;
        cursorSprite = null;
        arrowSprites = null;
        cellSprites = null;
    }

    /**
     * Type 3 stores the key itself as the pending action. Type 0 maps the key and moves the
     * selection, clamped to the grid, or sets the action to 0, which processInput treats as
     * select.
     */
    public static void handleKey(int key, int type)
    {
        if (type == 3)
        {
            pendingAction = key;
        }

        if (type == 0)
        {
            int action = GameCanvas2.mapKeyCode(key);
            switch (action)
            {
                case 50:
                    if (selectedRow > 0) selectedRow--;
                    break;
                case 52:
                    if (selectedCol > 0) selectedCol--;
                    break;
                case 53:
                    pendingAction = 0;
                    break;
                case 54:
                    if (selectedCol < 4) selectedCol++;
                    break;
                case 56:
                    if (selectedRow < 5) selectedRow++;
                    break;
            }
        }
    }

    public static void reset(boolean resetPosition)
    {
        // With panelHeight 40, a 240x320 screen and font height 16: pad is 10, boxY is 30, boxX is
        // 10, boxWidth is 220, and boxHeight is 320 - 16 - 20 - 10 = 274.
        int pad = MainGame.panelHeight >> 2;
        boxHeight = GameCanvas2.getScreenHeight() - GameCanvas2.getFontHeight() - (MainGame.panelHeight >> 1) - pad;
        boxY = (MainGame.panelHeight >> 1) + pad;
        boxX = pad;
        boxWidth = GameCanvas2.getScreenWidth() - (boxX << 1);

        title = GameCanvas2.getText(102);

        if (resetPosition)
        {
            selectedCol = 0;
            selectedRow = 0;
            scrollRow = 0;
        }

        GameCanvas2.showSoftKey(0, 0);
        GameCanvas2.showSoftKey(5, 0);
        // Clears any action left over from before the reset.
        pendingAction = -1;
    }

    /**
     * Returns -2 after action 0, with selectedIndex set (row 2, column 3 gives 13), and -3 after
     * action 5. Any other pending value is dropped, and the menu then animates and returns -1.
     */
    public static int processInput(int delta)
    {
        if (pendingAction != -1)
        {
            int action = pendingAction;
            pendingAction = -1;
            if (action == 0)
            {
                selectedIndex = selectedRow * 5 + selectedCol;
                return -2;
            }
            if (action == 5)
            {
                return -3;
            }
        }

        cursorSprite.advance(delta);
        arrowSprites[0].advance(delta);
        arrowSprites[1].advance(delta);
        arrowSprites[2].advance(delta);
        arrowSprites[3].advance(delta);
        return -1;
    }

    public static void paintMenu(Graphics g)
    {
        selectedIndex = selectedRow * 5 + selectedCol;

        MainGame.drawTileArea(g, 0, boxX, boxY, boxWidth, boxHeight);
        MainGame.drawLabel(g, title, boxX + 4, boxY - (MainGame.panelHeight >> 1),
                boxWidth - 8, MainGame.panelHeight);

        int padX = MainGame.padX >> 1;
        int padY = MainGame.padY >> 1;
        int innerX = boxX + padX;
        int innerY = boxY + padY + (MainGame.panelHeight >> 1);
        int innerW = boxWidth - MainGame.padX;
        int innerH = boxHeight - MainGame.padY - (MainGame.panelHeight >> 1);
        int centerX = innerX + (innerW >> 1);

        int spriteW = bgSprite.getWidth();
        int spriteH = bgSprite.getHeight();
        int[] xs = MainGame.spreadPositions(5, innerW);
        // The cell size is the spacing between the first two column positions, and visibleRows is
        // how many whole cells fit the inner height. The leftover height is split above and below.
        int cellSize = xs[1] - xs[0];
        int visibleRows = innerH / cellSize;
        int startY = innerY + ((innerH - visibleRows * cellSize) >> 1);
        int halfCell = cellSize >> 1;

        // Keeps the selected row on screen. With 4 visible rows, selectedRow 5 and scrollRow 0,
        // the check 0 <= 1 sets scrollRow to 2, so rows 2 to 5 are drawn.
        if (scrollRow > selectedRow)
        {
            scrollRow = selectedRow;
        }
        else if (scrollRow <= selectedRow - visibleRows)
        {
            scrollRow = selectedRow - visibleRows + 1;
        }

        // Counts the rows actually drawn, so the first visible row lands at the top.
        int rowIndex = 0;
        for (int row = 0; row < 6; row++)
        {
            if (row < scrollRow || row >= scrollRow + visibleRows)
            {
                continue;
            }

            for (int col = 0; col < 5; col++)
            {
                int idx = row * 5 + col;
                bgSprite.paintAt(g, innerX + xs[col], startY + halfCell + rowIndex * cellSize);
                // Cells flagged true draw their own sprite; the others draw lockedSprite.
                if (unlocked[idx])
                {
                    cellSprites[idx].paintAt(g, innerX + xs[col], startY + halfCell + rowIndex * cellSize);
                }
                else
                {
                    lockedSprite.paintAt(g, innerX + xs[col], startY + halfCell + rowIndex * cellSize);
                }
            }
            rowIndex++;
        }

        cursorX = innerX + xs[selectedCol];
        cursorY = startY + halfCell + (selectedRow - scrollRow) * cellSize;
        cursorSprite.paintAt(g, cursorX, cursorY);

        // Arrows appear only where the selection can still move, offset from the cursor by half
        // the background sprite's size.
        if (selectedCol > 0)
        {
            arrowSprites[0].paintAt(g, cursorX - (spriteW >> 1), cursorY);
        }
        if (selectedCol < 4)
        {
            arrowSprites[1].paintAt(g, cursorX + (spriteW >> 1), cursorY);
        }
        if (selectedRow > 0)
        {
            arrowSprites[2].paintAt(g, cursorX, cursorY - (spriteH >> 1));
        }
        if (selectedRow < 5)
        {
            arrowSprites[3].paintAt(g, cursorX, cursorY + (spriteH >> 1));
        }
    }

    public static void unlockAll()
    {
        for (int i = 0; i < unlocked.length; i++)
        {
            unlocked[i] = true;
        }
    }

    public static void releaseSprites()
    {
        if (loadedSprites != null)
        {
            for (int i = 0; i < loadedSprites.size(); i++)
            {
                Animation sprite = (Animation) loadedSprites.elementAt(i);
                sprite.release();
            }
            loadedSprites = null;
        }
    }

    /**
     * Every sprite made here loops and is recorded, so releaseSprites can release it.
     */
    protected static Animation loadSprite(int[] ids, boolean loop)
    {
        Animation sprite = new Animation(Assets.loadFrames(ids), loop);
        if (loadedSprites == null)
        {
            loadedSprites = new Vector();
        }
        loadedSprites.addElement(sprite);
        return sprite;
    }

    protected static Animation loadSprite(int id, boolean loop)
    {
        return loadSprite(new int[] { id }, loop);
    }

    static
    {
        pendingAction = -1;
        unlocked = new boolean[getCellCount()];
        // Each array holds 30 entries, indexed by cell number.
        nameTextIds = new int[] { 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 121, 118, 119, 120, 122, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133 };
        descriptionTextIds = new int[] { 134, 135, 136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 151, 148, 149, 150, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163 };
        imageIds = new int[] { 131235, 131237, 131236, 131252, 131242, 131243, 131244, 131241, 131245, 131246, 131239, 131266, 131255, 131251, 131253, 131256, 131247, 131249, 131248, 131264, 131263, 131265, 131257, 131262, 131258, 131259, 131261, 131260, 131250, 131267 };
    }
}
