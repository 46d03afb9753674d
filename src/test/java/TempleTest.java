import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The temple stage (stage 1 of worlds 2-10): MainGame makes a GameScene through command 12, loads
 * it as load group 2 and runs it as state 40, as the flow does.
 */
public class TempleTest {

    private static MainGame game;
    private static Graphics g;
    private GameBoard board;

    @BeforeClass
    public static void setUp() throws Exception {
        game = EmulatorSetup.newMainGame();
        // Load group 4 holds the shared sprites, among them the bar the banners run on.
        EmulatorSetup.load(game, 4);
        g = Image.createImage(GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight()).getGraphics();
    }

    private void open(int world) throws Exception {
        MainGame.introDone = false;
        MainGame.maxWorld = world;
        MainGame.maxStage = 1;
        MainGame.worldNum = world;
        MainGame.stageNum = 1;
        BaseScreen.gameMode = 0;
        game.runCommand(0, 12);
        EmulatorSetup.load(game, 2);
        Field boardField = GameScene.class.getDeclaredField("board");
        boardField.setAccessible(true);
        board = (GameBoard) boardField.get(MainGame.currentScreen);
    }

    @After
    public void close() {
        game.releaseGroup(2, 0);
    }

    private static int tick(int elapsed) {
        int r = game.update(40, elapsed);
        game.paintLayer(40, g);
        return r;
    }

    private static void tickUntilPlay() {
        for (int i = 0; i < 200 && GameScene.stageIndex != 6; i++) {
            assertEquals(-1, tick(100));
        }
        assertEquals(6, GameScene.stageIndex);
    }

    private static int tickUntilEnd(int limit) {
        for (int t = 0; t < limit; t += 100) {
            int r = tick(100);
            if (r != -1) {
                return r;
            }
        }
        return -1;
    }

    private static void key(int code) {
        game.keyEvent(40, code, 0);
        game.keyEvent(40, code, 1);
    }

    private int emptyCells() {
        int n = 0;
        for (int c = 0; c < board.cols; c++) {
            for (int r = 0; r < board.rows; r++) {
                n += board.tiles[c][r] == 24 ? 1 : 0;
            }
        }
        return n;
    }

    /** Moves the cursor with 2/4/6/8 onto a cell of a group of three or more and returns its size. */
    private int moveToGroup() {
        for (int c = 0; c < board.cols; c++) {
            for (int r = 0; r < board.rows; r++) {
                board.visited = new int[board.cols][board.rows];
                board.groupSize = 1;
                if (board.floodFill(c, r, false, false)) {
                    int size = board.groupSize;
                    while (board.cursorX != c) {
                        key(board.cursorX < c ? '6' : '4');
                    }
                    while (board.cursorY != r) {
                        key(board.cursorY < r ? '8' : '2');
                    }
                    return size;
                }
            }
        }
        throw new AssertionError("no group on the board");
    }

    @Test
    public void clearsRefillsAndWinsAfterElevenGroups() throws Exception {
        open(2);
        tickUntilPlay();
        assertEquals(0, emptyCells());

        int size = moveToGroup();
        key('5');
        assertEquals(8, GameScene.stageIndex);
        assertEquals(1, board.progressCount);
        assertEquals(size, emptyCells());

        // Gravity, slides and the top row refill fill the board again before play goes on.
        tickUntilPlay();
        assertEquals(0, emptyCells());

        for (int i = 1; i < 11; i++) {
            moveToGroup();
            key('5');
            tickUntilPlay();
        }
        assertEquals(11, board.progressCount);
        assertEquals(-2, tickUntilEnd(15000));
        assertTrue(BaseScreen.roundWon);
        // The won temple unlocks the next stage.
        assertTrue(game.checkCondition(61));
        assertEquals(2, MainGame.maxStage);
    }

    @Test
    public void runningOutOfTimeLosesTheRound() throws Exception {
        open(3);
        tickUntilPlay();
        BaseScreen.roundWon = true;
        assertEquals(-2, tickUntilEnd(70000));
        assertFalse(BaseScreen.roundWon);
        assertFalse(game.checkCondition(61));
        assertEquals(1, MainGame.maxStage);
    }

    @Test(timeout = 20000)
    public void boardWithoutGroupsEndsTheRoundLost() throws Exception {
        open(2);
        tickUntilPlay();
        for (int c = 0; c < board.cols; c++) {
            for (int r = 0; r < board.rows; r++) {
                board.tiles[c][r] = 4 + (c + r) % 2;
            }
        }
        // The cell of the last hint is now a hole.
        Field hintX = GameBoard.class.getDeclaredField("hintX");
        Field hintY = GameBoard.class.getDeclaredField("hintY");
        hintX.setAccessible(true);
        hintY.setAccessible(true);
        board.tiles[hintX.getInt(board)][hintY.getInt(board)] = 24;
        BaseScreen.roundWon = true;
        // The next hint search finds no group; the round ends well before the 60 s limit.
        assertEquals(-2, tickUntilEnd(10000));
        assertFalse(BaseScreen.roundWon);
    }

    @Test
    public void cursorJumpsOneStone() throws Exception {
        // World 4's board has stones at (2, 4) and (4, 4), beside the cursor's start (3, 4).
        open(4);
        tickUntilPlay();
        assertEquals(3, board.tiles[4][4]);
        key('6');
        assertEquals(5, board.cursorX);
        key('4');
        assertEquals(3, board.cursorX);
        key('4');
        assertEquals(1, board.cursorX);
    }

    @Test
    public void starWinsWithTheCheat() throws Exception {
        open(5);
        MainGame.introDone = true;
        tickUntilPlay();
        key('*');
        assertEquals(15, GameScene.stageIndex);
        assertEquals(-2, tickUntilEnd(15000));
        assertTrue(BaseScreen.roundWon);
        MainGame.introDone = false;
    }
}
