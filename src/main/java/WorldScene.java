import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Static world scene loaded one image per onTick step; dispose releases every image made through
 * makeSprite.
 */
public class WorldScene {
	private static Animation backdrop;
	private static int[][] layerOffsets;
	private static int[] layerSpeeds;
	private static int[] layerPos;


	private static int[] layerTimer;
	private static int[] layerDepth;
	private static int layerWidth;
	private static Animation[] props;
	private static Animation player;
	private static Animation[] clouds;
	private static int viewTop;
	private static int cameraY;
	private static int scrollY;

	private static int baseY;
	private static int startY;
	private static int horizonY;
	private static int groundTop;
	private static int groundBottom;
	private static int groundWidth;
	public static boolean flipped;
	
	/**
	 * Maps worldNum - 1 (ten worlds) to one of four themes selecting prop row, backdrop, sky and
	 * ground colour.
	 */
	private static final int[] kindIndex = { 0, 3, 1, 1, 3, 1, 0, 1, 0, 0 };
	private static final int[] skyColors = { 0x139ED2, 0x4BDC, 0x15458D,
			0xF8EA05 };

	private static final int[] groundColors = { 0x8FBA03, 0x6F9D03, 0x578103,
			0x3B6203 };

	public static int getCount() {
		return 15;
	}

	/**
	 * Step 0 sets up SpriteGroup; steps 1 to 13 load one image each, and other steps load nothing.
	 */
	public static void onTick(int i) {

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

		if (i == 1) {
			// props must be created at step 1 before steps 2 to 9 fill it; clouds likewise at step
			// 11 before 12.
			props = new Animation[9];

			props[0] = makeSpriteOf(keys[kindIndex[index]][0], false);
		} else if (i == 2) {
			props[1] = makeSpriteOf(keys[kindIndex[index]][1], false);
		} else if (i == 3) {
			props[2] = makeSpriteOf(keys[kindIndex[index]][2], false);
		} else if (i == 4) {
			props[3] = makeSpriteOf(keys[kindIndex[index]][3], false);
		} else if (i == 5) {
			props[4] = makeSpriteOf(keys[kindIndex[index]][4], false);
		} else if (i == 6) {
			props[5] = makeSpriteOf(keys[kindIndex[index]][5], false);
		} else if (i == 7) {
			props[6] = makeSpriteOf(keys[kindIndex[index]][6], false);
		} else if (i == 8) {
			props[7] = makeSpriteOf(keys[kindIndex[index]][7], false);
		} else if (i == 9) {
			props[8] = makeSpriteOf(keys[kindIndex[index]][8], false);
		} else if (i == 10) {
			int[] players = { 65835, 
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
			// The player table has eleven entries, one more than kindIndex.
			player = makeSpriteOf(players[MainGame.worldNum - 1], true);
		} else if (i == 11) {
			clouds = new Animation[2];
			clouds[0] = makeSpriteOf(65766, false);
		} else if (i == 12) {
			clouds[1] = makeSpriteOf(65765, false);
		} else if (i == 13) {
			int keys2[] = { 65811,
					65813,
					65814,
					65812 };
			backdrop = makeSpriteOf(keys2[kindIndex[MainGame.worldNum - 1]],
					false);

		}

	}

	public static void dispose() {
		releaseAll();

		backdrop = null;
		layerOffsets = null;
		layerSpeeds = null;
		layerPos = null;

		layerTimer = null;

		layerDepth = null;
		props = null;
		player = null;
		clouds = null;
	}

	public static int getPlayerHeight() {
		// Needs props[1], loaded at step 2.
		return props[1].getStripY();
	}

	public static void setup(int j2) {
		baseY = j2;
		cameraY = j2;
		startY = 0;
		scrollY = 0;
		viewTop = GameCanvas2.getScreenHeight();
		flipped = false;
		layerOffsets = new int[3][2];
		layerWidth = GameCanvas2.getScreenWidth() * 2;
		horizonY = j2 + (GameCanvas2.getScreenWidth() / 2);
		// The ground band runs from the top of the ground props (props[1]) to the screen bottom.
		groundWidth = GameCanvas2.getScreenWidth();
		groundTop = viewTop - getPlayerHeight();
		groundBottom = viewTop;
		layerPos = new int[3];

		layerTimer = new int[3];

		for (int i = 0; i < 3; i++) {
			layerOffsets[i][0] = BaseScreen
					.randomInt(layerWidth);

			// Layer i starts in its own band: with height 320 the band is 40, so layer 2 lies in
			// 80..119.
			layerOffsets[i][1] = (viewTop / 8)
					* i
					+ BaseScreen.randomInt(viewTop / 8);
			layerTimer[i] = 0;
			layerPos[i] = 0;
		}
		// Only the first three periods are used by tickWorld.
		layerSpeeds = new int[] { 240000,
				200000,
				160000,
				120000 };
	}

	public static void tickWorld(int i, int j2, int k2) {
		cameraY = j2;
		baseY = j2;
		scrollY = k2;
		startY = k2;
		viewTop = GameCanvas2.getScreenHeight();
		player.advance(i);
		SpriteGroup.update(i);
		backdrop.advance(i);
		for (int l2 = 0; l2 < 3; l2++) {
			layerTimer[l2] += i;

			// Each timer wraps at its period, so layerPos cycles over the doubled width: width
			// 480, period 240000 and timer 120000 give 240.
			layerTimer[l2] = layerTimer[l2]
					% layerSpeeds[l2];
			layerPos[l2] = layerTimer[l2] * layerWidth
					/ layerSpeeds[l2];
		}

	}

	public static void render(Graphics g, boolean flag) {

		// Parallax: nearer layers get larger fractions of cameraY.
		int starsFactor = -cameraY * 2;
		int sunFactor = -cameraY;
		int mountainsFactor = -cameraY / 2;
		int hillsFactor = -cameraY / 3;
		int treesFactor = -cameraY / 4;
		int groundFactor = -cameraY / 5;
		if (flag) {
			if (layerOffsets != null) {
				// renderAll receives, in order, -cameraY/5, /4, /3, /2 and -cameraY; its parameter
				// names do not follow these locals.
				renderAll(g, groundFactor, treesFactor, hillsFactor,
						mountainsFactor, sunFactor);
			}
		} else {
			// The overlay and sprites are drawn before the foreground props and clouds so those
			// cover them.
			MainGame.currentScreen
					.drawOverlay(g, false);
			SpriteGroup.paint(g, (-BaseScreen.scrollX)
					+ BaseScreen.offsetX, -scrollY
					+ viewTop);
			if (layerOffsets != null) {
				renderLayers(g, starsFactor);
			}
		}
	}

	private static void renderLayers(Graphics g, int y) {

		drawRepeated(g, props[0], y, -scrollY
				+ viewTop, 0);

		if (flipped) {
			drawRepeated(g, clouds[0], 0, 0, 0);

			drawRepeated(g, clouds[1], 0,

			GameCanvas2
					.getScreenHeight(), 0);
		}
	}

	/**
	 * Painted back to front: sky, far props, drifting backdrops, then props[5] down to props[1]
	 * with the player between props[4] and props[3].
	 */
	private static void renderAll(Graphics g, int y, int backTreesFactor,
			int fgHillsFactor, int fgMountainsFactor,
			int mountainsFactor) {

		drawSky(g);

		drawRepeated(g, props[8],
				0, -scrollY + viewTop, 0);

		props[6].paintAt(g, 0, -scrollY
				+ viewTop + (props[6].getStripY() / 5));

		drawRepeated(g, props[7],
				0, -scrollY + viewTop, 0);

		// drifting backdrop copies, wrapped around the doubled layer width
		for (int l2 = 0; l2 < 3; l2++) {
			int j3 = layerOffsets[l2][0]
					- layerPos[l2];
			// Copies further left than half the doubled width wrap back to the right.
			if (j3 < -(layerWidth >> 1)) {
				j3 = layerWidth + j3;
			}

			backdrop.paintAt(
					g,
					layerOffsets[l2][0] + j3
							- (layerWidth >> 1),
					-scrollY + layerOffsets[l2][1]);
		}

		drawRepeated(g, props[5], y,

		-scrollY + viewTop, 0);

		drawRepeated(g,
				props[4],
				backTreesFactor, -scrollY + viewTop, 0);

		player.paintAt(g, fgHillsFactor + horizonY, -scrollY + viewTop);

		drawRepeated(g, props[3],
				fgHillsFactor, -scrollY + viewTop, 0);

		drawRepeated(g, props[2],
				fgMountainsFactor, -scrollY + viewTop, 0);

		drawRepeated(g, props[1],
				mountainsFactor, -scrollY + viewTop, 0);

	}



	private static void drawSky(Graphics g) {

		g.setColor(skyColors[kindIndex[MainGame.worldNum - 1]]);

		g
				.fillRect(0, 0, GameCanvas2.getScreenWidth(),
						GameCanvas2.getScreenHeight());
		g.setColor(groundColors[kindIndex[MainGame.worldNum - 1]]);

		g.fillRect(0, -scrollY + groundTop, groundWidth, -scrollY
				+ groundBottom);
	}

	private static void drawRepeated(Graphics g, Animation img, int rx, int ry,
			int dy) {
		// Frame 0 width sets the spacing when a frame exists; spacing must be positive or these
		// loops never end.
		int spacing = img.getStripX() + dy;
		FrameImage ei = img.getFrame(0);
		if (ei != null) {
			spacing = ei.getWidth() + dy;
		}

		// Moves rx just past the right edge, then tiles leftwards: width 240, spacing 100 and rx
		// 30 paint at 330, 230, 130, 30 and -70.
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
	 * Every sprite is recorded so releaseAll can free it; the list is created lazily and dropped
	 * after release.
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

	public static void releaseAll() {

		if (pending != null) {

			for (int i = 0; i < pending.size(); i++) {

				((Animation) pending.elementAt(i)).release();
			}

			pending = null;
		}

	}

}
