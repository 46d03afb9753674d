import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A level (LevelScreen): MainGame makes it through command 12, loads it as load group 2 and runs
 * it as state 40, keys arriving through keyEvent, as the flow does. Levels come from the packs.
 */
public class LevelTest {

	private static MainGame game;
	private static Graphics g;
	private static byte[] savedGame;

	@BeforeClass
	public static void setUp() throws Exception {
		EmulatorSetup.init();
		savedGame = GameCanvas2.readRecordStore("gamedata");
		game = EmulatorSetup.newMainGame();
		EmulatorSetup.load(game, 4);
		g = Image.createImage(GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight()).getGraphics();
	}

	/** Loading a level saves the game; the store is put back as it was for the tests after. */
	@AfterClass
	public static void tearDown() {
		GameCanvas2.writeRecordStore("gamedata", savedGame, 1);
	}

	/** Opens a stage past the tutorial and runs the intro, skipped with 5, into play. */
	private static void open(int world, int stage) {
		MainGame.introDone = false;
		MainGame.maxWorld = world;
		MainGame.maxStage = stage + 1;
		MainGame.worldNum = world;
		MainGame.stageNum = stage;
		MainGame.progressGrid[world - 1][MainGame.adjustedStage(world, stage)] = 0;
		BaseScreen.gameMode = 0;
		game.runCommand(0, 12);
		EmulatorSetup.load(game, 2);
		assertEquals(-1, tick());
		assertEquals(-1, tick());
		assertEquals(1, BaseScreen.screenPhase);
		key('5');
		untilFlags(2);
	}

	private static final int[] saved = new int[4];
	private static byte[] savedGrid;

	@Before
	public void keep() {
		saved[0] = MainGame.worldNum;
		saved[1] = MainGame.stageNum;
		saved[2] = MainGame.maxWorld;
		saved[3] = MainGame.maxStage;
		savedGrid = (byte[]) MainGame.progressGrid[0].clone();
	}

	@After
	public void close() {
		game.releaseGroup(2, 0);
		MainGame.introDone = false;
		MainGame.worldNum = saved[0];
		MainGame.stageNum = saved[1];
		MainGame.maxWorld = saved[2];
		MainGame.maxStage = saved[3];
		MainGame.progressGrid[0] = savedGrid;
	}

	private static int tick() {
		int r = game.update(40, 50);
		game.paintLayer(40, g);
		return r;
	}

	private static void untilFlags(int flags) {
		for (int i = 0; i < 400 && BaseScreen.screenPhase != flags; i++) {
			assertEquals(-1, tick());
		}
		assertEquals(flags, BaseScreen.screenPhase);
	}

	/**
	 * Ticks until the status code ends the level, and returns what MainGame makes of it. A lost
	 * round shows its text for 2000 ms of the real clock.
	 */
	private static int untilEnd() throws Exception {
		long end = System.currentTimeMillis() + 4000;
		while (System.currentTimeMillis() < end) {
			int r = tick();
			if (r != -1) {
				return r;
			}
			Thread.sleep(5);
		}
		throw new AssertionError("the level did not end");
	}

	private static void key(int code) {
		game.keyEvent(40, code, 0);
		game.keyEvent(40, code, 1);
	}

	private static Object field(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(MainGame.currentScreen);
	}

	private static int[] object(int kind, int nth) throws Exception {
		int[][] objects = (int[][]) field(LevelScreen.class, "objects");
		int count = ((Integer) field(LevelScreen.class, "objectCount")).intValue();
		for (int i = 0; i < count; i++) {
			if (objects[i][2] == kind && objects[i][8] != 6 && nth-- == 0) {
				return objects[i];
			}
		}
		return null;
	}

	/** The live object under the idol's centre that is nearest to it. */
	private static int[] underIdol() throws Exception {
		int[] idol = object(0, 0);
		int[][] objects = (int[][]) field(LevelScreen.class, "objects");
		int count = ((Integer) field(LevelScreen.class, "objectCount")).intValue();
		int x = idol[0] + idol[6] / 2;
		int[] best = null;
		for (int i = 0; i < count; i++) {
			int[] o = objects[i];
			if (o[8] != 6 && o != idol && o[0] <= x && x < o[0] + o[6] && o[1] >= idol[1] + idol[7]
					&& (best == null || o[1] < best[1])) {
				best = o;
			}
		}
		return best;
	}

	/** Holds 4/6/2/8 until the cursor is on the object's centre, then presses 5 and lets it settle. */
	private static void tap(int[] o) throws Exception {
		int x = o[0] + o[6] / 2;
		int y = o[1] + o[7] / 2;
		for (int i = 0; i < 400; i++) {
			int dx = x - ((Integer) field(LevelScreen.class, "targetX")).intValue();
			int dy = y - ((Integer) field(LevelScreen.class, "targetY")).intValue();
			int k = dx >= 4 ? '6' : dx <= -4 ? '4' : dy >= 4 ? '8' : dy <= -4 ? '2' : 0;
			if (k == 0) {
				break;
			}
			game.keyEvent(40, k, 0);
			assertEquals(-1, tick());
			game.keyEvent(40, k, 1);
		}
		key('5');
		for (int i = 0; i < 40 && BaseScreen.screenPhase == 2; i++) {
			assertEquals(-1, tick());
		}
	}

	/** Taps n blocks off to the side of the platform, then what holds the idol until it lands. */
	private static void win(int spare) throws Exception {
		int[] platform = object(1, 0);
		for (int i = 0; i < spare; i++) {
			int[][] objects = (int[][]) field(LevelScreen.class, "objects");
			int n = 0;
			while (objects[n][8] == 6 || !BaseScreen.enabledFlags[objects[n][2]]
					|| objects[n][0] < platform[0] + platform[6] && objects[n][0] + objects[n][6] > platform[0]) {
				n++;
			}
			tap(objects[n]);
		}
		while (BaseScreen.screenPhase == 2) {
			tap(underIdol());
		}
		assertEquals(3, BaseScreen.screenPhase);
		assertTrue(BaseScreen.roundWon);
	}

	/** Skips the result sequence with 5 and continues with soft key 15. */
	private static int finish() throws Exception {
		key('5');
		for (int i = 0; i < 100; i++) {
			assertEquals(-1, tick());
		}
		game.keyEvent(40, 15, 3);
		return untilEnd();
	}

	@Test
	public void idolOnThePlatformWinsAndContinues() throws Exception {
		// Stage 1-2: a block and a blinking block over the platform; two taps are the fewest.
		open(1, 2);
		win(0);
		assertEquals(2, BaseScreen.score);
		int[] idol = object(0, 0);
		int[] platform = object(1, 0);
		assertEquals(platform[1], idol[1] + idol[7]);

		// 5 skips the result sequence; continue (soft key 15) then ends the level as won, rank 3.
		assertEquals(-2, finish());
		assertTrue(BaseScreen.roundWon);
		assertEquals(3, MainGame.progressGrid[0][1]);
	}

	@Test
	public void idolOnTheGroundLosesAfterAPause() throws Exception {
		// Stage 1-4: the idol rides a bar; tapping the bar before its stop drops the idol on the
		// ground beside the platform.
		open(1, 4);
		game.keyEvent(40, 36, 3);
		assertEquals(16, tick());
		game.runCommand(16, 21);
		assertEquals(-1, tick());

		int[] idol = object(0, 0);
		tap(underIdol());
		assertEquals(3, BaseScreen.screenPhase);
		assertFalse(BaseScreen.roundWon);
		assertEquals(154, idol[1] + idol[7]);
		assertEquals(-2, untilEnd());
		assertFalse(BaseScreen.roundWon);
		assertEquals(0, MainGame.progressGrid[0][3]);
	}

	@Test
	public void ranksFollowTheBudgetLessTheThresholds() throws Exception {
		// Stage 1-2 has budget 5 and thresholds {3, 2, 1}: 3 taps give rank 2, 4 rank 1 and 5
		// rank 0 (2 taps, rank 3, is the test above).
		for (int spare = 3; spare >= 1; spare--) {
			open(1, 2);
			assertEquals(5, BaseScreen.totalScore);
			win(spare);
			assertEquals(2 + spare, BaseScreen.score);
			assertEquals(-2, finish());
			assertEquals(3 - spare, MainGame.progressGrid[0][1]);
			game.releaseGroup(2, 0);
		}
		// Below rank 3, retry (soft key 23) plays the level again from its start.
		open(1, 2);
		win(1);
		key('5');
		for (int i = 0; i < 100; i++) {
			assertEquals(-1, tick());
		}
		game.keyEvent(40, 23, 3);
		untilFlags(1);
		assertEquals(0, BaseScreen.score);
		key('5');
		untilFlags(2);
		win(0);
		assertEquals(-2, finish());
		assertEquals(3, MainGame.progressGrid[0][1]);
	}

	@Test
	public void starWinsOnceTheCheatIsOn() throws Exception {
		open(2, 3);
		key('*');
		assertEquals(2, BaseScreen.screenPhase);
		MainGame.introDone = true;
		key('*');
		untilFlags(3);
		assertTrue(BaseScreen.roundWon);
	}
}
