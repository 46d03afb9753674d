import javax.microedition.lcdui.Graphics;

/**
 * Three wandering sprites kept in static arrays indexed 0..2; init must run before any other
 * method, and release drops everything so init is needed again.
 */
public class SpriteGroup {
	private static int[] sizes;
	private static int[] movements;
	private static int[] movementCounts;
	private static int[] variants;
	private static int[] facings;
	private static Animation[][][][] fuzzySuwaqiMovements;
	private static int[] xPos, yPos;

	public static void init() {
		sizes = new int[3];
		movements = new int[3];
		variants = new int[3];
		facings = new int[3];
		xPos = new int[3];
		yPos = new int[3];
		// Variants per movement: movement 0 has two, the others one, so variants can only be
		// non-zero for movement 0.
		movementCounts = new int[4];
		movementCounts[0] = 2;
		movementCounts[1] = 1;
		movementCounts[2] = 1;
		movementCounts[3] = 1;
		// indexed by sprite, movement, variant and facing
		fuzzySuwaqiMovements = new Animation[sizes.length][4][2][2];

		for (int i = 0; i < 3; i++) {
			fuzzySuwaqiMovements[i][0][0][0] = new Animation(Assets
					.load(131099));
			fuzzySuwaqiMovements[i][0][0][1] = new Animation(Assets
					.load(131097));
			fuzzySuwaqiMovements[i][0][1][0] = new Animation(Assets
					.load(131100));
			fuzzySuwaqiMovements[i][0][1][1] = new Animation(Assets
					.load(131098));
			
			fuzzySuwaqiMovements[i][1][0][0] = new Animation(Assets
					.load(131104));
			fuzzySuwaqiMovements[i][1][0][1] = new Animation(Assets
					.load(131102));
			
			fuzzySuwaqiMovements[i][2][0][0] = new Animation(Assets
					.load(131103));
			fuzzySuwaqiMovements[i][2][0][1] = new Animation(Assets
					.load(131101));
			
			fuzzySuwaqiMovements[i][3][0][0] = new Animation(Assets
					.load(131106));
			fuzzySuwaqiMovements[i][3][0][1] = new Animation(Assets
					.load(131106));
		
			// xPos is still 0 here, so the first facing depends on where centerX lies, not on
			// scatter.
			pickFrame(i, 0);
		}
	}

	/**
	 * Chooses the next movement, variant and facing after an animation ends; screenPhase 3 forces
	 * movement 2, variant 0 and facing 0.
	 */
	private static void pickFrame(int idx, int lastSide) {
		if (BaseScreen.screenPhase == 3) {
			movements[idx] = 2;
			variants[idx] = 0;
			facings[idx] = 0;
		} else {
			movements[idx] = BaseScreen
					.randomInt(2);

			variants[idx] = BaseScreen.randomInt(movementCounts[movements[idx]]);
			// Inside the 140-px band around centerX the sprite faces away from the centre: left of
			// it gets 0, which update moves leftwards.
			if (xPos[idx] > (BaseScreen.centerX - 70)
                    && xPos[idx] < (BaseScreen.centerX + 70)) {
				facings[idx] = xPos[idx] < BaseScreen.centerX ? 0 : 1;
			} else {
				// Outside the band the previous facing is flipped only when randomInt(100) exceeds
				// 60.
				if (BaseScreen.randomInt(100) > 60) {
					facings[idx] = (lastSide == 0 ? 1 : 0);
				} else {
					facings[idx] = lastSide;
				}

			}

		}
		// The chosen animation is restarted, so isFinished in update later triggers the next pick.
		fuzzySuwaqiMovements[idx][movements[idx]][variants[idx]][facings[idx]]
				.setFrameSet(0, 1, false);
	}

	public static void scatter() {
		int weight = BaseScreen.randomInt(140) + 1;
		int stride = 10;
		for (int i = 0; i < 3; i++) {
			// Spreads the sprites within weight pixels either side of centerX; one weight is
			// shared by all three.
			xPos[i] = BaseScreen.centerX + BaseScreen.randomInt(weight * 2) - weight;

			// Integer order is (i * 10) / 3, giving -10, -7 and -4 for i = 0, 1, 2.
			yPos[i] = -stride + i * stride / 3;
		}
	}

	public static void checkTouch(int x, int y) {
		// The two screen-height terms cancel, so worldTop ends as baseY - 147.
		int worldTop = GameCanvas2.getScreenHeight()
				- (GameCanvas2.getScreenHeight() - BaseScreen.baseY) + 7;
		worldTop -= 154;
		y += worldTop;
		for (int i = 0; i < 3; i++) {
			// A 140 x 140 box centred on the touch is tested against each sprite as a single
			// point.
			if (BaseScreen.overlaps(
					x - 70,
					y - 70,
					140,
					140, xPos[i], yPos[i], 1, 1)) {
				// Facing becomes 1 only for a touch at or left of the sprite while screenPhase is
				// 3, otherwise 0; it changes even when movement 2 is already running, without a
				// restart.
				facings[i] = (x <= xPos[i] && BaseScreen.screenPhase == 3 ? 1
						: 0);
				if (movements[i] != 2) {
					movements[i] = 2;
					variants[i] = BaseScreen.randomInt(movementCounts[movements[i]]);
					fuzzySuwaqiMovements[i][movements[i]][variants[i]][facings[i]]
							.setFrameSet(0, 1, false);
				}
			}
		}
	}

	public static void checkHit(int x, int y) {
		for (int i = 0; i < 3; i++) {
			// A 28 x 28 box around the hit is tested against a point 14 px above the sprite.
			if (BaseScreen.overlaps(x - 14,
					y - 14, 28,
					28, xPos[i], yPos[i]
							- 14, 1, 1)) {
				if (movements[i] != 3) {
					movements[i] = 3;
					variants[i] = BaseScreen.randomInt(movementCounts[movements[i]]);
					fuzzySuwaqiMovements[i][movements[i]][variants[i]][facings[i]]
							.setFrameSet(0, 1, false);
				}
			}
		}
	}

	public static void update(int elapsed) {
		for (int j = 0; j < 3; j++) {
			fuzzySuwaqiMovements[j][movements[j]][variants[j]][facings[j]]
					.advance(elapsed);
			if (fuzzySuwaqiMovements[j][movements[j]][variants[j]][facings[j]]
					.isFinished()) {
				// The current facing is passed as lastSide, so the outside-band flip is relative
				// to it.
				pickFrame(j, facings[j]);
			}
			// movements 1 and 2 walk sideways
			if (movements[j] == 1
					|| movements[j] == 2) {
				// Step from elapsed time: for elapsed = 75, k = 14, then 3 plus randomInt(7).
				int k = elapsed * 14 / 75;

				k = k / 4 + BaseScreen.randomInt(k / 2);
				if (facings[j] == 0) {
					xPos[j] -= k;
					// Outside screenPhase 3 the sprite turns back below x 0 or past x 224; with
					// flag 3 it keeps walking off.
					if (xPos[j] < 0
							&& BaseScreen.screenPhase != 3) {
						facings[j] = 1;
					}
				} else {
					xPos[j] += k;
					if (xPos[j] > 224
							&& BaseScreen.screenPhase != 3) {
						facings[j] = 0;
					}
				}
			}
		}
	}

	public static void paint(Graphics g, int x, int y) {
		for (int k = 0; k < 3; k++) {
			fuzzySuwaqiMovements[k][movements[k]][variants[k]][facings[k]]
					.paintAt(g, x + xPos[k], y + yPos[k]);
		}
	}

	public static void release() {
		sizes = null;
		movements = null;
		movementCounts = null;
		variants = null;
		facings = null;
		fuzzySuwaqiMovements = null;
		xPos = null;
		yPos = null;
	}
}
