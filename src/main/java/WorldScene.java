/*
 * Builds and draws a layered parallax world backdrop for the current world number. Loading runs
 * over getCount steps through loadStep: step 0 sets up SpriteGroup, steps 1 to 13 each create one
 * sprite, registered through makeSprite so that releaseAll can free it, and step 14 loads nothing.
 * setup must come after loading because it reads the height of props[1]. After that, tickWorld
 * moves the camera and the drifting layers each frame, render draws either the back or the front
 * layers, and dispose releases the sprites and clears the references.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Static world scene loaded one image per loadStep call; dispose releases every image made through
 * makeSprite.
 */
public class WorldScene {
	private static Animation backdrop;
	private static int[][] layerOffsets;
	private static int[] layerPeriods;
	private static int[] layerPos;


	private static int[] layerTimer;
	private static int[] layerDepth;
	private static int layerWidth;
	private static Animation[] props;
	private static Animation figure;
	private static Animation[] clouds;
	private static int viewHeight;
	private static int cameraX;
	private static int scrollY;

	private static int baseY;
	private static int startY;
	private static int figureX;
	private static int groundTop;
	private static int groundBottom;
	private static int groundWidth;
	public static boolean tutorialActive;
	
	/**
	 * Maps world number minus one to one of four themes, which picks the key row, the sky and
	 * ground colours and the backdrop. Example: world 2 gives theme 3, so the fourth key row and
	 * skyColors[3]. Only worlds 1 to 10 fit this table.
	 */
	private static final int[] worldTheme = { 0, 3, 1, 1, 3, 1, 0, 1, 0, 0 };
	private static final int[] skyColors = { 0x139ED2, 0x4BDC, 0x15458D,
			0xF8EA05 };

	private static final int[] groundColors = { 0x8FBA03, 0x6F9D03, 0x578103,
			0x3B6203 };

	public static int getCount() {
		return 15;
	}

	/**
	 * Step 0 goes to SpriteGroup.init and every other step goes to loadPart.
	 */
	public static void loadStep(int i) {

		if (i == 0) {
			SpriteGroup.init();
		} else {
			loadPart(i);

		}
	}

	private static void loadPart(int i) {
		int index = MainGame.worldNum - 1;
		int keys[][] = { {65825, 65826, 65827, 65828, 65829, 65823, 65824, 65819, 65815},
				{65825, 65826, 65827, 65828, 65829, 65823, 65831, 65820, 65817},
				{65825, 65826, 65827, 65828, 65829, 65823, 65832, 65822, 65818},
				{65825, 65826, 65827, 65828, 65829, 65823, 65830, 65821, 65816} };

		// Steps must run in increasing order: step 1 creates props before steps 2 to 9 fill it,
		// and step 11 creates clouds before step 12.
		if (i == 1) {
			props = new Animation[9];

			props[0] = makeSpriteOf(keys[worldTheme[index]][0], false);
		} else if (i == 2) {
			props[1] = makeSpriteOf(keys[worldTheme[index]][1], false);
		} else if (i == 3) {
			props[2] = makeSpriteOf(keys[worldTheme[index]][2], false);
		} else if (i == 4) {
			props[3] = makeSpriteOf(keys[worldTheme[index]][3], false);
		} else if (i == 5) {
			props[4] = makeSpriteOf(keys[worldTheme[index]][4], false);
		} else if (i == 6) {
			props[5] = makeSpriteOf(keys[worldTheme[index]][5], false);
		} else if (i == 7) {
			props[6] = makeSpriteOf(keys[worldTheme[index]][6], false);
		} else if (i == 8) {
			props[7] = makeSpriteOf(keys[worldTheme[index]][7], false);
		} else if (i == 9) {
			props[8] = makeSpriteOf(keys[worldTheme[index]][8], false);
		} else if (i == 10) {
			int[] figureKeys = { 65835, 
					65834,
					65837,
					65840,
					131072,
					65839,
					65841,
					65838,
					65835,
					65835,
					65835 };
			// The figure table has eleven entries, one more than worldTheme.
			figure = makeSpriteOf(figureKeys[MainGame.worldNum - 1], true);
		} else if (i == 11) {
			clouds = new Animation[2];
			clouds[0] = makeSpriteOf(65766, false);
		} else if (i == 12) {
			clouds[1] = makeSpriteOf(65765, false);
		} else if (i == 13) {
			int backdropKeys[] = { 65811,
					65813,
					65814,
					65812 };
			backdrop = makeSpriteOf(backdropKeys[worldTheme[MainGame.worldNum - 1]],
					false);

		}

	}

	/**
	 * releaseAll runs first, while the sprites are still listed; camera and ground values are
	 * kept.
	 */
	public static void dispose() {
		releaseAll();

		backdrop = null;
		layerOffsets = null;
		layerPeriods = null;
		layerPos = null;

		layerTimer = null;

		layerDepth = null;
		props = null;
		figure = null;
		clouds = null;
	}

	public static int getGroundHeight() {
		return props[1].getHeight();
	}

	/**
	 * The argument sets both baseY and cameraX, and figureX is placed half a screen to its right.
	 */
	public static void setup(int scrollX) {
		baseY = scrollX;
		cameraX = scrollX;
		startY = 0;
		scrollY = 0;
		viewHeight = GameCanvas2.getScreenHeight();
		tutorialActive = false;
		layerOffsets = new int[3][2];
		layerWidth = GameCanvas2.getScreenWidth() * 2;
		figureX = scrollX + (GameCanvas2.getScreenWidth() / 2);
		// The ground band runs from the top of the ground props (props[1]) to the screen bottom.
		groundWidth = GameCanvas2.getScreenWidth();
		groundTop = viewHeight - getGroundHeight();
		groundBottom = viewHeight;
		layerPos = new int[3];

		layerTimer = new int[3];

		// Each of the three drifting layers starts at a random x within the doubled width and at a
		// random y within its own band, an eighth of the view height tall. Example: view height
		// 320 gives bands of 40, so layer 2 starts at 80 plus randomInt(40).
		for (int i = 0; i < 3; i++) {
			layerOffsets[i][0] = BaseScreen
					.randomInt(layerWidth);

			layerOffsets[i][1] = (viewHeight / 8)
					* i
					+ BaseScreen.randomInt(viewHeight / 8);
			layerTimer[i] = 0;
			layerPos[i] = 0;
		}
		// Drift periods, in elapsed-time units, for one full pass over layerWidth; tickWorld reads
		// the first three.
		layerPeriods = new int[] { 240000,
				200000,
				160000,
				120000 };
	}

	/**
	 * Called each frame after setup: the scroll arguments replace the camera state, then the
	 * figure, the sprite group and the backdrop advance by delta.
	 */
	public static void tickWorld(int delta, int scrollX, int offsetY) {
		cameraX = scrollX;
		baseY = scrollX;
		scrollY = offsetY;
		startY = offsetY;
		viewHeight = GameCanvas2.getScreenHeight();
		figure.advance(delta);
		SpriteGroup.update(delta);
		backdrop.advance(delta);
		for (int i = 0; i < 3; i++) {
			layerTimer[i] += delta;

			// Each timer wraps at its period, and the layer position is the same fraction of
			// layerWidth. Example: width 480, period 240000 and timer 60000 give position 120.
			layerTimer[i] = layerTimer[i]
					% layerPeriods[i];
			layerPos[i] = layerTimer[i] * layerWidth
					/ layerPeriods[i];
		}

	}

	public static void render(Graphics g, boolean background) {

		// Parallax: nearer layers get larger fractions of cameraX.
		int doubleShift = -cameraX * 2;
		int fullShift = -cameraX;
		int halfShift = -cameraX / 2;
		int thirdShift = -cameraX / 3;
		int quarterShift = -cameraX / 4;
		int fifthShift = -cameraX / 5;
		// Example with cameraX 120: the back layers shift by -24, -30, -40, -60 and -120, and
		// props[0] in front by -240.
		if (background) {
			if (layerOffsets != null) {
				// renderAll receives, in order, -cameraX/5, /4, /3, /2 and -cameraX.
				renderAll(g, fifthShift, quarterShift, thirdShift,
						halfShift, fullShift);
			}
		} else {
			// Foreground order: the screen overlay, then the sprite group, then props[0] and the
			// clouds on top.
			MainGame.currentScreen
					.drawOverlay(g, false);
			SpriteGroup.paint(g, (-BaseScreen.scrollX)
					+ BaseScreen.offsetX, -scrollY
					+ viewHeight);
			if (layerOffsets != null) {
				renderLayers(g, doubleShift);
			}
		}
	}

	private static void renderLayers(Graphics g, int x) {

		drawRepeated(g, props[0], x, -scrollY
				+ viewHeight, 0);

		// Clouds are drawn only while tutorialActive, one along the top and one at the screen
		// height.
		if (tutorialActive) {
			drawRepeated(g, clouds[0], 0, 0, 0);

			drawRepeated(g, clouds[1], 0,

			GameCanvas2
					.getScreenHeight(), 0);
		}
	}

	/**
	 * Painted back to front: sky, far props, drifting backdrops, then props[5] down to props[1]
	 * with the figure between props[4] and props[3].
	 */
	private static void renderAll(Graphics g, int fifthShift, int quarterShift,
			int thirdShift, int halfShift,
			int fullShift) {

		drawSky(g);

		drawRepeated(g, props[8],
				0, -scrollY + viewHeight, 0);

		props[6].paintAt(g, 0, -scrollY
				+ viewHeight + (props[6].getHeight() / 5));

		drawRepeated(g, props[7],
				0, -scrollY + viewHeight, 0);

		// drifting backdrop copies, wrapped around the doubled layer width
		for (int i = 0; i < 3; i++) {
			// Wraps the drift back into the doubled width. Example: width 480, offset 100 and
			// position 400 give drift -300, which is below -240, so 180, and the copy is painted
			// at x 40.
			int drift = layerOffsets[i][0]
					- layerPos[i];
			if (drift < -(layerWidth >> 1)) {
				drift = layerWidth + drift;
			}

			backdrop.paintAt(
					g,
					layerOffsets[i][0] + drift
							- (layerWidth >> 1),
					-scrollY + layerOffsets[i][1]);
		}

		drawRepeated(g, props[5], fifthShift,

		-scrollY + viewHeight, 0);

		drawRepeated(g,
				props[4],
				quarterShift, -scrollY + viewHeight, 0);

		// The figure sits between props[4] and props[3] and, like props[3], moves with a third of
		// the camera shift.
		figure.paintAt(g, thirdShift + figureX, -scrollY + viewHeight);

		drawRepeated(g, props[3],
				thirdShift, -scrollY + viewHeight, 0);

		drawRepeated(g, props[2],
				halfShift, -scrollY + viewHeight, 0);

		drawRepeated(g, props[1],
				fullShift, -scrollY + viewHeight, 0);

	}



	private static void drawSky(Graphics g) {

		// The sky fills the whole screen, then the ground colour is drawn from groundTop, shifted
		// by scrollY.
		g.setColor(skyColors[worldTheme[MainGame.worldNum - 1]]);

		g
				.fillRect(0, 0, GameCanvas2.getScreenWidth(),
						GameCanvas2.getScreenHeight());
		g.setColor(groundColors[worldTheme[MainGame.worldNum - 1]]);

		g.fillRect(0, -scrollY + groundTop, groundWidth, -scrollY
				+ groundBottom);
	}

	private static void drawRepeated(Graphics g, Animation img, int rx, int ry,
			int gap) {
		// Frame 0 width sets the spacing when a frame exists; spacing must be positive or these
		// loops never end.
		int spacing = img.getWidth() + gap;
		FrameImage frame = img.getFrame(0);
		if (frame != null) {
			spacing = frame.getWidth() + gap;
		}

		// These loops bring rx to at least the screen width and less than one spacing beyond it;
		// tiles are then drawn leftward until past the left edge. Example: screen 240, spacing 100
		// and rx -30: rx becomes 270, and tiles go at 270, 170, 70 and -30.
		while (rx > GameCanvas2.getScreenWidth()) {
			rx -= spacing;
		}
		while (rx < GameCanvas2.getScreenWidth()) {
			rx += spacing;
		}

		while (rx > -spacing) {
			img.paintAt(g, rx, ry);
			rx -= spacing;
		}

	}

	private static Vector pending;

	/**
	 * Each sprite made here stays in pending until releaseAll.
	 */
	protected static Animation makeSprite(int[] keys, boolean loop) {
		Animation sprite = new Animation(Assets.loadFrames(keys), loop);
		if (pending == null) {
			pending = new Vector();
		}
		pending.addElement(sprite);
		return sprite;
	}

	protected static Animation makeSpriteOf(int key, boolean loop) {
		return makeSprite(new int[] { key }, loop);
	}

	/**
	 * Releases each listed sprite, then drops the list so the next makeSprite starts a new one;
	 * with nothing made it does nothing.
	 */
	public static void releaseAll() {

		if (pending != null) {

			for (int i = 0; i < pending.size(); i++) {

				((Animation) pending.elementAt(i)).release();
			}

			pending = null;
		}

	}

}
