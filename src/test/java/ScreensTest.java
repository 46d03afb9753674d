/*
 * Tests the map, achievements, credits and link screens by switching MainGame straight into states
 * 45, 46, 47, 48 and 35 and calling keyEvent, update and paintLayer as the flow would. An update
 * returns -1 while the state stays, and other values are results that the flow acts on. The tests
 * assert those codes and the static progress and selection fields. One MainGame, with its load
 * groups, is shared by every test, and progress resets the unlocked range before each test so that
 * world 3 stage 4 is the furthest open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The map, achievements, credits and link screens, driven through MainGame as the flow joins
 * them.
 */
public class ScreensTest {

    private static MainGame game;
    private static Graphics g;

    @BeforeClass
    public static void setUp() throws Exception {
        game = EmulatorSetup.newMainGame();
        // Load group 4 holds the shared sprites and the credits, group 6 the achievements and
        // group 8 the map.
        EmulatorSetup.load(game, 4);
        EmulatorSetup.load(game, 6);
        EmulatorSetup.load(game, 8);
        // The graphics match the canvas size, so paintLayer draws at the real dimensions.
        g = Image.createImage(GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight()).getGraphics();
    }

    @Before
    public void progress() {
        // The cheat tests depend on introDone starting false, so it is reset before each test.
        MainGame.introDone = false;
        MainGame.maxWorld = 3;
        MainGame.maxStage = 4;
        MainGame.worldNum = 1;
        MainGame.stageNum = 1;
    }

    /**
     * This returns the result of that single 20 ms update, so a test can assert what a key press
     * leads to.
     */
    private static int key(int state, int key) {
        game.keyEvent(state, key, 0);
        return game.update(state, 20);
    }

    @Test
    public void stageStripMovesWithinUnlockedStagesAndChoosesOne() {
        game.switchState(0, 46, null);
        assertEquals(-1, key(46, '6'));
        // World 1 has 10 stages: the strip runs on into world 2 and stops at world 3 stage 4.
        for (int i = 0; i < 30; i++) {
            // Thirty presses are more than enough to reach the end of the unlocked range; the
            // strip stops there instead of moving past it.
            key(46, '6');
        }
        assertEquals(3, MainGame.worldNum);
        assertEquals(4, MainGame.stageNum);
        key(46, '4');
        game.paintLayer(46, g);
        // Stepping back once leaves stage 3 selected, and choosing it returns 11.
        assertEquals(11, key(46, '5'));
        assertEquals(3, MainGame.stageNum);
        // The state is entered again, and then soft entry 5 leaves with code 10 instead of
        // choosing.
        game.switchState(46, 46, null);
        game.keyEvent(46, 5, 3);
        assertEquals(10, game.update(46, 20));
    }

    @Test
    public void worldOverviewChoosesAnUnlockedWorld() {
        game.switchState(0, 45, null);
        // Three presses of 6 from world 1 end on world 3, the last unlocked one.
        key(45, '6');
        key(45, '6');
        key(45, '6');
        assertEquals(3, MainGame.worldNum);
        game.paintLayer(45, g);
        for (int i = 0; i < 50; i++) {
            game.update(45, 20);
        }
        game.paintLayer(45, g);
        assertEquals(8, key(45, '5'));
        game.keyEvent(45, 13, 3);
        assertEquals(7, game.update(45, 20));
    }

    @Test
    public void starUnlocksWorldsAndStagesOnlyAfterTheCheat() {
        game.switchState(0, 45, null);
        // Before the cheat, * leaves maxWorld as it is; after it, * adds one world, and on the
        // stage strip it adds one stage.
        key(45, '*');
        assertEquals(3, MainGame.maxWorld);
        MainGame.introDone = true;
        key(45, '*');
        assertEquals(4, MainGame.maxWorld);
        MainGame.worldNum = 4;
        game.switchState(0, 46, null);
        key(46, '*');
        assertEquals(5, MainGame.maxStage);
    }

    @Test
    public void achievementGridChoosesACellAndKeepsItAfterTheDetail() {
        MenuScreen.unlocked[7] = true;
        game.switchState(0, 47, null);
        // Two rights and a down from the first cell reach index 7, which is unlocked above, so
        // choosing it returns 33.
        key(47, '6');
        key(47, '6');
        key(47, '8');
        game.paintLayer(47, g);
        assertEquals(33, key(47, '5'));
        assertEquals(7, MenuScreen.selectedIndex);
        Input menu = new Input();
        // Opening detail state 18 and coming back must leave the selection at 7.
        game.switchState(47, 18, menu);
        game.paintScreen(18, g, menu);
        game.switchState(18, 47, null);
        game.paintLayer(47, g);
        assertEquals(7, MenuScreen.selectedIndex);
        game.keyEvent(47, 5, 3);
        assertEquals(32, game.update(47, 20));
        game.switchState(0, 47, null);
        game.paintLayer(47, g);
        // Entering the grid fresh from state 0 resets the selection to 0.
        assertEquals(0, MenuScreen.selectedIndex);
    }

    @Test
    public void creditsRunAndReturn() {
        game.switchState(0, 48, null);
        // One 1000 ms update does not finish the credits, and either 5 or soft entry 5 ends them
        // early with -3.
        assertEquals(-1, game.update(48, 1000));
        game.paintLayer(48, g);
        assertEquals(-3, key(48, '5'));
        game.switchState(0, 48, null);
        game.keyEvent(48, 5, 3);
        assertEquals(-3, game.update(48, 20));
        game.switchState(0, 48, null);
        int result = -1;
        // Left alone, the credits end on their own with -3 within 100 updates of 1000 ms.
        for (int i = 0; i < 100 && result == -1; i++) {
            result = game.update(48, 1000);
        }
        assertEquals(-3, result);
    }

    @Test
    public void linkPagesCycleWith4And6AndChoosingOpensTheLink() throws Exception {
        // Config value 5 gives three pages: two links and a "nolink" entry.
        EmulatorSetup.lastRequest = null;
        game.switchState(0, 35, null);
        // stateEvent 1 sets up the pages, and 4 from the first page wraps round to the last one.
        game.stateEvent(35, 1);
        assertEquals(-1, game.update(35, 20));
        assertEquals(-1, key(35, '4'));
        // Turning a page opens nothing and does not end the game.
        assertEquals(null, EmulatorSetup.lastRequest);
        assertFalse(GameMidlet.instance.exitRequested);
        game.paintLayer(35, g);
        GameMenu.paint(g);
        // The last page is "nolink": choosing it shows the no-link page, choosing there goes back.
        assertEquals(-1, key(35, '5'));
        assertEquals(-1, game.update(35, 20));
        assertEquals(-1, key(35, '5'));
        assertEquals(-1, game.update(35, 20));
        // Two presses of 6 move on to a link page, and choosing it records a request and returns
        // -3 without asking the game to exit.
        assertEquals(-1, key(35, '6'));
        assertEquals(-1, key(35, '6'));
        assertEquals(-3, key(35, '5'));
        assertTrue(EmulatorSetup.lastRequest.startsWith("http://games.example/more?g=2&aid=4&clk=0"));
        assertFalse(GameMidlet.instance.exitRequested);

        // Without config value 5 there is no link, and the pages close at once.
        Field config = GameCanvas2.class.getDeclaredField("configValues");
        config.setAccessible(true);
        String[] values = (String[]) config.get(null);
        String links = values[4];
        values[4] = null;
        try {
            game.stateEvent(35, 1);
            assertEquals(-3, game.update(35, 20));
        } finally {
            values[4] = links;
        }
    }
}
