/*
 * Runs one level of stacked blocks that the player removes with a movable cursor. loadStep builds
 * the sprites and reads the level bytes, advanceState resets a round from them, getStatusCode
 * paces the updates and paintContent draws. Each object is a nine-int row in the static objects
 * table, which probe, updateObject, handleTap and drawWorld all read and change in place; state
 * values 0 to 6 drive falling, resting, tilting and removal. Outside phase 3, physics runs in 8 ms
 * sub-steps until two all-settled passes stop it, and a tap or removal restarts it. A kind-0
 * object landing on the floor loses the round; resting on a kind-1 object during play wins it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class LevelScreen extends BaseScreen

{
	/**
	 * Templates only: when an object is removed, updateObject adds a duplicate of each as an
	 * effect, so every effect animates on its own.
	 */
	private Animation removalFlash;
	private Animation removalOverlay;

	/**
	 * Indexed [kind][sheet] from sheetFrames in loadStep. Row 11 holds the overlays drawn over the
	 * hovered object and over its link-group members.
	 */
	private Animation[][] spriteSheets;
	/**
	 * Indexed by the type index from getTypeIndex (0 to 2) and drawn over objects that carry one.
	 */
	private Animation[] markerSprites;
	private Animation pointerSprite;
	/**
	 * Milliseconds left after tapping a type-index-1 object. While positive, advanceTime holds
	 * elapsedTime and physics, and markers show freezeTimer / 1000 + 1 seconds, so 1200 ms shows
	 * 2.
	 */
	private static int freezeTimer;
	/**
	 * 0 before a loss; 1 while groundHitSprite plays where the kind-0 object hit the floor; 2 once
	 * that animation finishes. Any nonzero value stops the kind-0 sprite from being drawn.
	 */
	private static int groundHitState;
	private Animation groundHitSprite;

	static final int[] blankIndicesA = {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
	static final int[] blankIndicesB = {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
	static final int[] blankIndicesC = {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};

	final int maxLives = 8;

	/**
	 * Milliseconds of unfrozen play, wrapped to 0..3499 in advanceTime. Kind-10 objects are drawn
	 * only when it exceeds 3000, which is the last 500 ms of each cycle.
	 */
	private static int elapsedTime;
	private boolean confirmed = false;
	private static int screenWidth;
	private static int screenHeight;

	int idleFrames = 9;
	/**
	 * Indexed by object state. addPressure only clears objects in states 0 to 3.
	 */
	private static boolean[] solidStates = {true,true,true,true,false,false,false,false};

	/**
	 * Number of rows in use in objects. handleTap can raise it when it splits a kind-6 object into
	 * 14-pixel cells.
	 */
	private static int objectCount;

	private static int maxObjects = 48;

	// per object: x, y, kind, sheet, flags, rotation, width, height, state
	private static int[][] objects;

	private byte[] levelData;

	/**
	 * Six lists of object indices, filled by parseLevelData from flag bits 4 to 6. A kind-7 tap
	 * removes a whole list, and drawWorld highlights one.
	 */
	private static int[][] linkGroups;

	/**
	 * Flag byte layout: bit 0 gives a quarter turn, bits 1 to 3 hold the type index plus one, and
	 * bits 4 to 6 hold the link group plus one. For flags 35 (binary 0100011) the object is
	 * turned, its type index is (2 >> 1) - 1 = 0 and its group is (32 >> 4) - 1 = 1.
	 */
	private static int typeShift = 1;
	private static int groupShift = 4;
	private static int spareShift = 1;

	private static int typeMask = 14;
	private static int groupMask = 112;

	/**
	 * Indexed by [worldNum - 1][adjusted stage] in loadLevelData.
	 */
	private static final int[][] levelResourceIds =
	{
		{ 65543, 65544, 65545, 65546, 65547, 65548, 65549, 65550, 65551, 65552 },
		{ 65553, 65554, 65555, 65556, 65557, 65558, 65559, 65560, 65561, 65562 },
		{ 65563, 65564, 65565, 65566, 65567, 65568, 65569, 65570, 65571, 65572 },
		{ 65573, 65574, 65575, 65576, 65577, 65578, 65579, 65580, 65581, 65582 },
		{ 65583, 65584, 65585, 65586, 65587, 65588, 65589, 65590, 65591, 65592 },
		{ 65593, 65594, 65595, 65596, 65597, 65598, 65599, 65600, 65601, 65602 },
		{ 65603, 65604, 65605, 65606, 65607, 65608, 65609, 65610, 65611, 65612 },
		{ 65613, 65614, 65615, 65616, 65617, 65618, 65619, 65620, 65621, 65622 },
		{ 65623, 65624, 65625, 65626, 65627, 65628, 65629, 65630, 65631, 65632, 65633 },
		{ 65633, 65634, 65635, 65636, 65637, 65638, 65639, 65640, 65641, 65642 }
	};

	/**
	 * pressure counts milliseconds since a win, for addPressure. settleState is 0 while physics
	 * runs, 1 once the level has settled and 2 after a tap or removal. idleCounter counts
	 * consecutive all-settled passes.
	 */
	private static int pressure;
	private static int settleState;
	private static int idleCounter = 0;

	int hintDelay = 30;
	int timeLimit = 300;

	/**
	 * Effect pool. The first effectCount entries of freeSlots are the live slot numbers and the
	 * rest are free ones. effectData[slot] holds x, y and type, with y already made relative to
	 * the floor line.
	 */
	private int effectCount;
	private int[] freeSlots;
	private int[][] effectData;
	private Animation[] effectSprites;

	/**
	 * Cursor position in world coordinates, moved by the direction keys in scrollCamera and used
	 * for tap and hover hit tests. highlightState picks cursorSprite's sequence; it is 1 while an
	 * enabled object is under the cursor.
	 */
	private int targetX;
	private int targetY;
	private int highlightState;
	protected boolean trapActive;
	private Animation cursorSprite;

	/**
	 * Up to three jagged lines, from the hovered link-group member to the other members. Each line
	 * has five jittered points plus an exact end point, all rebuilt by rebuildTrails.
	 */
	private static int[][] trailX;
	private static int[][] trailY;
	private static int trailCount;
	private static int trailTimer;

	private static int[] trailStartX;
	private static int[] trailStartY;
	private static int[] trailEndX;
	private static int[] trailEndY;
	private static int trailTarget;
	private static int lineShift = 10;

	private static GameCanvas2 canvas;
	private static MainGame mainGame;
	private static WorldScene worldScene;
	private static SpriteGroup spriteGroup;
	private static ParticleSystem particleSystem;

	/**
	 * screenPhase -1 matches no case in paintContent or in getStatusCode's phase switch, so
	 * nothing is drawn or stepped there until advanceState applies a phase.
	 */
	public LevelScreen()
	{
		super();
		screenPhase = -1;
		thresholds = LookupTables.rankThresholds;
		setPhase(0);
		initTables();
	}

	protected void onInit() {}

	/**
	 * Adds three steps of this screen's own and one per world step. loadStep sends slot 0 to
	 * sprite and level loading, and slots 1 to worldScene.getCount() to worldScene.
	 */
	public int getLoadStepCount()
	{
		return super.getLoadStepCount() + 3 + worldScene.getCount();
	}

	public void loadStep(int index)
	{
		if(index < super.getLoadStepCount())
		{
			super.loadStep(index);
			return;
		}

		// Index relative to the base steps: with a base of 5 steps, index 5 is slot 0 and index 6
		// is world step 0.
		int slot = index - super.getLoadStepCount();

		if(slot == 0)
		{
			cursorSprite = createSprite(new int[]{ 65799, 131107, 131108 }, true);

			// The level bytes are read once per load, and advanceState phase 0 parses them, so
			// restarting the round with key 23 parses the same bytes again.
			loadLevelData();

			// Rows follow object kinds and columns follow sheet numbers. The last row is the
			// overlay set used for highlighting.
			int[][] sheetFrames = {{65689,65690},{-1,-1,65691,-1,65692},{65694,65695,65698,65699,65700,65696,65697},{65750,65756,65753,65754,65755,65751,65752},{65722,65725,65724,65723,65728,65727,65726},{65729,65730,65732,65734,65735,65733,65731},{65701,65702,65704,65706,65707,65703,65705},{65736,65738,65742,65741,65737,65739,65740},{65715,65716,65717,65719,65718,65720,65721},{65749,65747,65743,65744,65745,65748,65746},{65708,65714,65710,65711,65712,65713,65709},{65757,65758,65759,65760,65761,65762,65763}};

			markerSprites = new Animation[3];
			markerSprites[0] = createSprite(65806, true);
			markerSprites[1] = createSprite(65804, true);
			markerSprites[2] = createSprite(65805, true);

			groundHitSprite = createSprite(131087, true);
			spriteSheets = new Animation[sheetFrames.length][];

			pointerSprite = createSprite(65693, true);
			pointerSprite.setFrameSet(0, -1, false);
			removalFlash = createSprite(65801, false);
			removalOverlay = createSprite(65802, false);

			for(int row = 0; row < spriteSheets.length; row++)
			{
				spriteSheets[row] = new Animation[sheetFrames[row].length];

				for(int col = 0; col < spriteSheets[row].length; col++)
				{
					spriteSheets[row][col] = createSprite(sheetFrames[row][col], true);
					spriteSheets[row][col].setFrameSet(0, -1, true);
				}
			}

			loadBurstImages();
		}
		else if(slot > 0 && slot <= 0 +worldScene.getCount())
		{
			worldScene.loadStep(slot-1);
		}
	}

	/**
	 * Drops the sprites and per-level tables. drawWorld and the physics index these directly, so
	 * loadStep slot 0 and advanceState phase 0 must run again before this screen is drawn or
	 * stepped.
	 */
	public void releaseSprites()
	{
		ready = false;
		super.releaseSprites();
		releaseBurstImages();
		spriteSheets = null;
		pointerSprite = null;
		removalFlash = null;
		removalOverlay = null;
		markerSprites = null;
		groundHitSprite = null;
		levelData = null;
		linkGroups = null;
		freeSlots = null;
		effectData = null;
		effectSprites = null;
	}

	protected void updateSoftKeys()
	{
		canvas.clearSoftKeys();

		switch(screenPhase)
		{
			case 1:
				showRoundSoftKeys();
				break;
			case 2:
				canvas.showSoftKey(36, 1);
				canvas.showSoftKey(9, 3);
				break;
			// In phase 3 the round soft keys appear only after a win.
			case 3:
				if(!roundWon)
					break;
				showRoundSoftKeys();
				break;
		}
	}

	/**
	 * Applies the pending phase once: it runs that phase's entry work, makes it the screenPhase
	 * and clears phase to -1, so getStatusCode comes back here only when a new phase has been
	 * requested.
	 */
	protected void advanceState()
	{
		switch(phase)
		{
			case 0:
				resetAnimation();
				score = 0;
				totalScore = 50;
				bestScore = 50;
				roundWon = false;
				freezeTimer = 0;
				initEffects();
				// parseLevelData must run before initView, which places the camera from the parsed
				// objects. initView must in turn run before worldScene.setup, which takes the
				// scrollX that initView sets.
				parseLevelData();
				resetPhase();
				initView();
				worldScene.setup(scrollX);
				stopAnimation();
				mainGame.resetRound();
				initTrails();
				trapActive = false;
				groundHitState = 0;
				canvas.playMusic(65540, -1);
				onBeginMotion();
				break;
			case 1:
				startGame(true);
				break;
			case 3:
				showHint(roundWon ? 1 : 2);
				startGame(false);
				if(roundWon)
					canvas.playMusic(65541, -1);
				break;
			case 4:
				particleSystem.reset();
				markStartTime();
				break;
		}

		screenPhase = phase;
		phase = -1;
		resetKeys();
		updateSoftKeys();
	}

	/**
	 * Returns 0 to stay on this screen, 1 for key 9, 300 for key 36 and 2 when phase 4 finishes a
	 * round. A pending key is read once and cleared before any timing work.
	 */
	public int getStatusCode(int delta)
	{
		if(phase != -1)
			advanceState();

		if(paused)
		{
			updateSoftKeys();
			paused = false;
		}

		if(lastKey != -1)
		{
			int key = lastKey;
			resetKeys();

			if(key == 9)
				return 1;

			if(key == 36)
			{
				particleSystem.reset();
				return 300;
			}

			if(key == 23)
			{
				continueGame();
				setPhase(0);
			}
			else if(key == 14 || key == 15)
			{
				// Keys 14 and 15 start play from phase 1, and leave phase 3 only when continueGame
				// returns true.
				if(screenPhase == 1)
				{
					confirmed = continueGame();
					setPhase(2);
				}
				else if(screenPhase == 3)
				{
					confirmed = continueGame();
					if(confirmed)
					{
						setPhase(4);
					}
				}
			}
		}

		// Updates wait until 50 ms have built up, and a single step is capped at 150 ms. Three 20
		// ms frames give 0, 0 and then a 60 ms step; a 400 ms stall becomes one 150 ms step.
		pendingTime += delta;
		if(pendingTime < 50)
			return 0;

		int step = pendingTime;
		if(step > 150)
			step = 150;
		pendingTime = 0;

		switch(screenPhase)
		{
			case 0:
				setPhase(1);
				break;
			case 1:
				if(stepRound(step))
				{
					setPhase(2);
				}
				advanceTime(step);
				break;
			case 2:
				stepRound(step);
				advanceTime(step);
				break;
			case 3:
				// After a win the clearing band grows before objects move in this tick.
				if(roundWon)
					addPressure(step);

				advanceTime(step);
				if(stepRound(step))
				{
					setPhase(4);
				}
				break;
			case 4:
				setPhase(0);
				evaluateRound(false);
				return 2;
		}

		// finishRound runs on every timed tick except the phase 4 exit, which returns early.
		finishRound(step);
		return 0;
	}

	public void paintContent(Graphics graphics)
	{
		int width = canvas.getScreenWidth();
		int height = canvas.getScreenHeight();

		// Stored in statics for helpers that have no Graphics or canvas arguments.
		screenWidth = width;
		screenHeight = height;
		graphics.setClip(0, 0, width, height);

		switch(screenPhase)
		{
			case 1:
				drawWorld(graphics);
				drawOverlay(graphics, true);
				break;
			case 2:
				drawWorld(graphics);
				break;
			case 3:
				drawWorld(graphics);
				drawOverlay(graphics, true);
				break;
		}

		graphics.setClip(0, 0, width, height);
	}

	public void handleKey(int keyCode, int action)
	{
		super.handleKey(keyCode, action);

		int mappedKey = canvas.mapKeyCode(keyCode);

		// Only action 0 is handled. Mapped key 53 taps at the cursor during play, and in phase 1
		// or after a win it stands in for soft key 14, which getStatusCode then reads.
		if(action == 0)
		{
			if(screenPhase == 2)
			{
				if(mappedKey == 53)
				{
					handleTap(targetX, targetY);
					spriteGroup.checkHit(targetX, targetY + baseY - 154);
				}

				// With mainGame.introDone set, raw key code 42 ends the round as won straight
				// away.
				if(mainGame.introDone && keyCode == 42)
				{
					roundWon = true;
					evaluateRound(true);
					setPhase(3);
				}
			}
			else if((screenPhase == 1 || (screenPhase == 3 && roundWon)) && mappedKey == 53)
				lastKey = 14;
		}
	}

	public void onShow()
	{
		paused = true;
		setPhase(0);
	}

	public void onHide()
	{
		resetKeys();
		paused = true;
		GameMidlet.getInstance().resetTiming();
	}

	/**
	 * Re-arms the screen from phase 0. screenPhase -1 draws nothing until that phase is applied.
	 */
	public void onPause()
	{
		onHide();
		onShow();
		screenPhase = -1;
	}

	public int getState()
	{
		// Returns the same values that advanceState passes to canvas.playMusic.
		return screenPhase == 3 ? 65541 : 65540;
	}

	public boolean isFinished()
	{
		return true;
	}

	/**
	 * Physics runs in 8 ms sub-steps, with one moveObjects call per 8 ms after the first. A 50 ms
	 * step makes six calls (8 to 48), and the 150 ms cap makes eighteen. Each call moves a falling
	 * or tilting object by one pixel, whatever value it is given.
	 */
	private void advanceTime(int delta)
	{
		particleSystem.update(delta);

		if(screenPhase == 2)
		{
			updateEffects(delta);
			scrollCamera(delta);

			// A running freeze stops the clock, the trails and object motion, but the camera and
			// effects still update below.
			if(freezeTimer > 0)
			{
				freezeTimer -= delta;
			}
			else
			{
				elapsedTime += delta;
				addTrailTime(delta);

				if(elapsedTime > 3500)
				{
					elapsedTime %= 3500;
				}

				for(int step = 8; step < delta; step += 8)
					moveObjects(step);
			}
		}
		else if(screenPhase == 3)
		{
			// Motion after the round ends keeps going regardless of freezeTimer.
			for(int step = 8; step < delta; step += 8)
				moveObjects(step);

			if(groundHitState == 1)
			{
				groundHitSprite.advance(delta);
				if(groundHitSprite.isFinished())
				{
					groundHitState = 2;
				}
			}
		}

		// These updates run in every phase that reaches advanceTime.
		updateCamera(delta);
		advanceEffects(delta);
		worldScene.tickWorld(delta, scrollX, offsetY);
		tickAnimation(delta);
	}

	/**
	 * Drawing order: worldScene's first pass, the objects, pointers on kind-1 objects, the hovered
	 * object with its overlays, particles, effects, worldScene's second pass, then trails, the HUD
	 * and the round text. World coordinates map to the screen as x - scrollX + offsetX and y - 154
	 * - offsetY + baseY, so world y 154 lands on baseY.
	 */
	private void drawWorld(Graphics graphics)
	{
		// 20 degrees, in 256 steps per turn.
		int angle = 20 * 256 / 360;
		worldScene.render(graphics, true);
		drawFlash(graphics);

		int offX = -scrollX + offsetX;
		int offY = -154 - offsetY + baseY;

		int idx;
		int w;
		int h;
		int cx;
		int cy;

		for(idx = 0; idx < objectCount; idx++)
		{
			w = objects[idx][6];
			h = objects[idx][7];
			cx = objects[idx][0] + offX + objects[idx][6] / 2;
			cy = objects[idx][1] + offY + objects[idx][7] / 2;

			if(objects[idx][2] == 0)
			{
				// After a win, each frame moves the kind-0 object's centre halfway toward centerX.
				// With x 40, width 14 and centerX 87, the new x is (40 - 7 + 87) >> 1 = 60, a
				// centre of 67 midway between 47 and 87.
				if(screenPhase == 3 && objects[idx][0] + (objects[idx][6] >> 1) != centerX && roundWon)
					objects[idx][0] = objects[idx][0] - (objects[idx][6] >> 1) + centerX >> 1;

				anchorX = objects[idx][0] + (objects[idx][6] >> 1);

				// With sharedFlag false the kind-0 object is not drawn at all. While
				// groundHitState is 1, the ground-hit animation takes its place.
				if(!sharedFlag)
					continue;
				if(groundHitState == 1)
				{
					groundHitSprite.paintAt(graphics, objects[idx][0] + offX + (objects[idx][6] >> 1), objects[idx][1] + offY + (objects[idx][7] >> 1));
					continue;
				}
			}

			// Skips removed objects, kind 10 until elapsedTime passes 3000, and kind 0 once
			// groundHitState is nonzero; the repeated kind tests inside the condition reduce to
			// these cases.
			if(objects[idx][8] == 6 || (objects[idx][2] == 10 && !(objects[idx][2] == 10 && elapsedTime > 3000))
				|| (objects[idx][2] == 0 && !(objects[idx][2] == 0 && groundHitState == 0)))
				continue;

			// Angles are 256 steps per turn, passed shifted left 8 bits; angle is 20 * 256 / 360 =
			// 14 after integer division. State 3 turns by angle and state 2 by 256 - angle, and a
			// turned object adds 64, a quarter turn, so an untilted turned object uses 64 << 8 =
			// 16384.
			if(objects[idx][8] == 3)
			{
				if((objects[idx][4] & 1) == 0)
				{
					spriteSheets[objects[idx][2]][objects[idx][3]].paint(graphics, cx, cy, angle << 8);
				}
				else
				{
					spriteSheets[objects[idx][2]][objects[idx][3]].paint(graphics, cx - 1, cy, (64 + angle) << 8);
				}
			}
			else if(objects[idx][8] == 2)
			{
				if((objects[idx][4] & 1) == 0)
				{
					spriteSheets[objects[idx][2]][objects[idx][3]].paint(graphics, cx, cy, (256 - angle) << 8);
				}
				else
				{
					spriteSheets[objects[idx][2]][objects[idx][3]].paint(graphics, cx - 1, cy, (64 - angle) << 8);
				}
			}
			else if((objects[idx][4] & 1) == 0)
			{
				spriteSheets[objects[idx][2]][objects[idx][3]].paintAt(graphics, cx, cy);
			}
			else
			{
				spriteSheets[objects[idx][2]][objects[idx][3]].paint(graphics, cx - 1, cy, 16384);
			}

			int typeIndex = getTypeIndex(objects[idx][4]);
			if(typeIndex >= 0)
			{
				markerSprites[typeIndex].paintAt(graphics, cx, cy);
				if(typeIndex == 1 && freezeTimer > 0)
				{
					markerSprites[typeIndex].paintAt(graphics, cx, cy);
					drawAligned(graphics, font, new StringBuffer().append("").append(freezeTimer / 1000 + 1).toString(), cx, cy, 3);
				}
			}
		}

		// Hover results are rebuilt every frame from the cursor position.
		highlightState = 0;
		int hitIndex = -1;
		int linkedFlag = 0;
		flagB = false;
		int targetIndex = -1;

		// Pointers are drawn over kind-1 objects, and the last kind-2 object found is kept in
		// targetIndex.
		for(idx = 0; idx < objectCount; idx++)
		{
			int px = objects[idx][0] + offX + (objects[idx][6] >> 1);
			int py = objects[idx][1] + offY + (objects[idx][7] >> 1);

			if(objects[idx][2] == 1)
			{
				pointerSprite.paintAt(graphics, px, py);
			}
			else if(objects[idx][2] == 2)
			{
				targetIndex = idx;
			}
		}

		// Each object whose box holds the cursor point is redrawn on top, with its row-11 overlay,
		// when its kind is enabled. A kind-3 object under the cursor shows message 69 and sets
		// trapActive, and any other non-enabled object clears it, so the last overlapped object
		// decides.
		for(idx = 0; idx < objectCount; idx++)
		{
			int px = objects[idx][0] + offX + (objects[idx][6] >> 1);
			int py = objects[idx][1] + offY + (objects[idx][7] >> 1);

			if(objects[idx][8] == 6 || !overlaps(targetX, targetY, 1, 1, objects[idx][0], objects[idx][1], objects[idx][6], objects[idx][7]))
				continue;

			setTargets(objects[idx][2], getTypeIndex(objects[idx][4]));

			if(enabledFlags[objects[idx][2]])
			{
				hitIndex = idx;
				highlightState = 1;

				if(objects[hitIndex][8] == 3)
				{
					if((objects[hitIndex][4] & 1) == 0)
					{
						spriteSheets[objects[hitIndex][2]][objects[hitIndex][3]].paint(graphics, px, py, angle << 8);
					}
					else
					{
						spriteSheets[objects[hitIndex][2]][objects[hitIndex][3]].paint(graphics, px - 1, py, (64 + angle) << 8);
					}
				}
				else if(objects[hitIndex][8] == 2)
				{
					if((objects[hitIndex][4] & 1) == 0)
					{
						spriteSheets[objects[hitIndex][2]][objects[hitIndex][3]].paint(graphics, px, py, (256 - angle) << 8);
					}
					else
					{
						spriteSheets[objects[hitIndex][2]][objects[hitIndex][3]].paint(graphics, px - 1, py, (64 - angle) << 8);
					}
				}
				else if((objects[hitIndex][4] & 1) == 0)
				{
					spriteSheets[objects[hitIndex][2]][objects[hitIndex][3]].paintAt(graphics, px, py);
				}
				else
				{
					spriteSheets[objects[hitIndex][2]][objects[hitIndex][3]].paint(graphics, px - 1, py, 16384);
				}

				if(objects[hitIndex][2] == 7)
					linkedFlag = 1;

				if((objects[idx][4] & 1) == 0)
				{
					spriteSheets[11][objects[idx][3]].paintAt(graphics, px, py);
				}
				else
				{
					spriteSheets[11][objects[idx][3]].paint(graphics, px - 1, py, 16384);
				}

				// flagB makes drawHud draw headerAnim and text 11 at the cursor.
				if(flagA && objects[idx][2] == 2)
				{
					flagB = true;
				}

				int typeIndex = getTypeIndex(objects[hitIndex][4]);
				if(typeIndex >= 0)
				{
					markerSprites[typeIndex].paintAt(graphics, px, py);
					if(typeIndex == 1 && freezeTimer > 0)
					{
						markerSprites[typeIndex].paintAt(graphics, px, py);
						drawAligned(graphics, font, new StringBuffer().append("").append(freezeTimer / 1000 + 1).toString(), px, py, 3);
					}
				}
			}
			else if(objects[idx][2] == 3)
			{
				showMessage(69, 0);
				trapActive = true;
			}
			else
			{
				trapActive = false;
			}
		}

		// Once the move hint has been dismissed (flagA), footerAnim marks the kind-2 object unless
		// the cursor is already on it or it has been removed.
		if(flagA && !flagB && objects[targetIndex][8] != 6)
		{
			footerAnim.paintAt(graphics, objects[targetIndex][0] + offX + objects[targetIndex][6] / 2, objects[targetIndex][1] + offY + objects[targetIndex][7] / 2);
		}

		int groupIndex = -1;
		// Only a hovered kind-7 object looks up its link group. Setting g past the end stops both
		// loops at the first match.
		if(hitIndex >= 0 && linkedFlag != 0)
		{
			for(int g = 0; g < linkGroups.length; g++)
			{
				for(int m = 0; m < linkGroups[g].length; m++)
				{
					if(linkGroups[g][m] == hitIndex)
					{
						groupIndex = g;
						g = linkGroups.length;
						break;
					}
				}
			}
		}

		if(groupIndex >= 0)
		{
			// Trails start from the hovered member. With no group the target is cleared, and
			// addTrailTime and drawTrails then do nothing.
			setTrailTarget(hitIndex);
			for(int m = 0; m < linkGroups[groupIndex].length; m++)
			{
				int member = linkGroups[groupIndex][m];

				int mx = objects[member][0] + offX + objects[member][6] / 2;
				int my = objects[member][1] + offY + objects[member][7] / 2;

				if(objects[member][8] == 3)
				{
					if((objects[member][4] & 1) == 0)
					{
						spriteSheets[11][objects[member][3]].paint(graphics, mx, my, angle << 8);
					}
					else
					{
						spriteSheets[11][objects[member][3]].paint(graphics, mx - 1, my, (64 + angle) << 8);
					}
				}
				else if(objects[member][8] == 2)
				{
					if((objects[member][4] & 1) == 0)
					{
						spriteSheets[11][objects[member][3]].paint(graphics, mx, my, (256 - angle) << 8);
					}
					else
					{
						spriteSheets[11][objects[member][3]].paint(graphics, mx - 1, my, (64 - angle) << 8);
					}
				}
				else if((objects[member][4] & 1) == 0)
				{
					spriteSheets[11][objects[member][3]].paintAt(graphics, mx, my);
				}
				else
				{
					spriteSheets[11][objects[member][3]].paint(graphics, mx - 1, my, 16384);
				}
			}
		}
		else
		{
			setTrailTarget(-1);
		}

		particleSystem.paint(graphics, 0, 0);
		drawEffects(graphics);
		worldScene.render(graphics, false);
		drawAnimation(graphics, screenPhase == 2);
		drawTrails(graphics, offX, offY);

		if(screenPhase == 2)
		{
			drawHud(graphics);
		}

		drawRound(graphics);
	}

	public void loadLevelData()
	{
		levelData = null;
		if(levelData == null)
		{
			// stageKey is worldNum * 10 + stageNum, so world 2 stage 3 gives 23.
			levelData = canvas.loadResource(levelResourceIds[mainGame.worldNum-1][mainGame.adjustedStage(mainGame.worldNum, mainGame.stageNum)]);
			stageKey = mainGame.worldNum * 10 + mainGame.stageNum;
		}
	}

	/**
	 * Reads one count byte, then five unsigned bytes per object (cell x, cell y, kind, sheet,
	 * flags), then one byte that sets both totalScore and bestScore. An exception stops parsing
	 * and is ignored.
	 */
	private void parseLevelData()
	{
		linkGroups = new int[6][0];
		ByteArrayInputStream stream = new ByteArrayInputStream(levelData);
		DataInputStream input = new DataInputStream(stream);

		try
		{
			objectCount = input.readByte() & 255;
			// The table has maxObjects rows, so handleTap can append split cells after the level's
			// own objects.
			objects = new int[maxObjects][9];

			for(int index = 0; index < objectCount; index++)
			{
				int cellX = input.readByte() & 255;
				int cellY = input.readByte() & 255;
				int kind = input.readByte() & 255;
				int sheet = input.readByte() & 255;
				int flags = input.readByte() & 255;

				// Positions use half-cell steps of 7 pixels, so cell x 3 gives x 21.
				objects[index][0] = cellX * 14 / 2;
				objects[index][1] = cellY * 14 / 2;
				objects[index][2] = kind;
				objects[index][3] = sheet;
				objects[index][4] = flags;
				
				// Bit 0 gives the object a quarter turn, and the width and height swap below runs
				// only when the stored value is nonzero.
				objects[index][5] = (flags & 1) == 0 ? 0 : scaleValue(90, 360, 256);

				// Sizes come from the sheet in 14-pixel cells: sheet 6 is 4 by 2 cells, so 56 by
				// 28 pixels, or 28 by 56 when turned.
				int width = getCellWidth(sheet) * 14;
				int height = getCellHeight(sheet) * 14;

				if(objects[index][5] != 0)
				{
					int tmp = width;
					width = height;
					height = tmp;
				}

				objects[index][6] = width;
				objects[index][7] = height;
				// Every parsed object starts in state 1, resting.
				objects[index][8] = 1;

				if((flags & groupMask) != 0)
				{
					// Group bits 1 to 6 map to linkGroups entries 0 to 5, and members are added in
					// file order.
					int group = ((flags & groupMask) >> groupShift) -1;
					linkGroups[group] = appendInt(linkGroups[group], index);
				}
			}

			bestScore = totalScore = input.readByte() & 255;
			elapsedTime = 0;
		}
		catch(Exception e) {}
	}

	/**
	 * Width in 14-pixel cells for each sheet number; unlisted sheets give 0.
	 */
	private int getCellWidth(int sheet)
	{
		switch(sheet)
		{
			case 0: return 1;
			case 1: return 2;
			case 2: return 3;
			case 3: return 4;
			case 4: return 5;
			case 5: return 2;
			case 6: return 4;
			default: return 0;
		}
	}

	/**
	 * Height in 14-pixel cells; only sheets 5 and 6 are two cells tall.
	 */
	private int getCellHeight(int sheet)
	{
		switch(sheet)
		{
			case 5: return 2;
			case 6: return 2;
			default: return 1;
		}
	}

	private int getTypeIndex(int flags)
	{
		// -1 means no type bits are set. For example, flags 4 give (4 >> 1) - 1 = 1, the type that
		// starts a freeze in handleTap.
		return ((flags & typeMask) >> typeShift) -1;
	}

	private static void resetPressure()
	{
		// Called on a win, so the clearing band in addPressure starts from width 0.
		settleState = 0;
		pressure = 0;
	}

	/**
	 * For the first 3000 ms after a win, a vertical band centred on centerX grows from 0 to 448
	 * pixels wide and marks every object in states 0 to 3 inside it for removal, except kinds 0
	 * and 1. At 1500 ms the band is 224 wide, from centerX - 112 to centerX + 112.
	 */
	private static void addPressure(int delta)
	{
		pressure += delta;
		if(pressure < 3000)
		{
			int limit = pressure * 448 / 3000;

			for(int i = 0; i < objectCount; i++)
			{
				if(solidStates[objects[i][8]] && objects[i][2] != 1 && objects[i][2] != 0
					&& overlaps(objects[i][0], objects[i][1], objects[i][6], objects[i][7], centerX - (limit >> 1), 0, limit, canvas.getScreenHeight()))
				{
					objects[i][8] = 4;
				}
			}
		}
	}

	/**
	 * Physics runs while the player is held (phase 3) or until the level has settled (settleState 1).
	 * settleState 2, set by a tap or an explosion, forces one more pass before counting settled passes
	 * again.
	 */
	public void moveObjects(int delta)
	{
		// allDone stays 1 only if every updateObject call reports resting or removed.
		int allDone = 1;

		if(screenPhase == 3 || settleState != 1)
		{
			for(int i = 0; i < objectCount; i++)
			{
				if(!updateObject(i, delta))
				{
					allDone = 0;
				}
			}

			// A tap or removal during this pass drops settleState back to 0, so settling must be
			// seen again from there.
			if(settleState == 2)
			{
				settleState = 0;
				onLevelEnd();
			}
			else if(allDone != 0)
			{
				// The all-settled condition has to be seen a second time before settleState becomes 1,
				// which freezes physics until the next tap.
				idleCounter++;
				if(idleCounter > 1)
				{
					idleCounter = 0;
					settleState = 1;
					onBeginMotion();
				}
			}
		}
	}

	/**
	 * Tests a thin strip beside the object against every live object and returns the kind of the
	 * lowest-index one it touches, or 24 when none. Directions 0 to 2 are the left, middle and
	 * right thirds of a one-pixel row below, 3 is the full row, 4 and 5 are the pixels under each
	 * bottom corner, 6 and 7 are one-pixel columns at the sides, and 8 to 11 are the same strips
	 * above. Every strip lies outside the object's own box, so it cannot find itself.
	 */
	private int probe(int index, int dir)
	{
		int x = objects[index][0];
		int y = objects[index][1];

		int spanW = 1;
		int spanH = 1;
		int w = objects[index][6];
		int h = objects[index][7];
		// A 42-wide object has thirds of 14, so direction 1 tests x + 14 up to x + 28.
		int third = w / 3;

		switch(dir)
		{
			case 0:
				y += h;
				spanW = third;
				break;
			case 1:
				x += third;
				y += h;
				spanW = third;
				break;
			case 2:
				x += w - third;
				y += h;
				spanW = third;
				break;
			case 3:
				y += h;
				spanW = w;
				break;
			case 4:
				x--;
				y += h;
				break;
			case 5:
				x += w;
				y += h;
				break;
			case 6:
				x--;
				spanH = h;
				break;
			case 7:
				x += w;
				spanH = h;
				break;
			case 8:
				x += third;
				spanW = third;
				y--;
				break;
			case 9:
				spanW = third;
				y--;
				break;
			case 10:
				x += w - third;
				spanW = third;
				y--;
				break;
			case 11:
				spanW = w;
				y--;
				break;
		}

		// 24 means nothing was hit
		int hitType = 24;
		int supportCount = 0;

		// Scanning downward leaves the lowest-index hit in hitType.
		for(int other = (objectCount - 1); other >= 0; other--)
		{
			if(objects[other][8] == 6)
				continue;

			int oy = objects[other][1];
			int oh = objects[other][7];

			if(oy >= y + spanH || oy + oh <= y)
				continue;

			int ox = objects[other][0];
			int ow = objects[other][6];

			if(ox >= x + spanW || ox + ow <= x)
				continue;

			// On a downward full-row probe, a tilting object that rests on two or more objects
			// goes back to resting. A falling object that reaches a tilting one passes that tilt
			// to the objects sitting on it.
			if(dir == 3 && (objects[index][8] == 2 || objects[index][8] == 3))
			{
				if(++supportCount > 1)
				{
					objects[index][8] = 1;
				}
			}
			else if(dir == 3 && objects[index][8] == 0 && (objects[other][8] == 2 || objects[other][8] == 3))
			{
				spreadState(other);
			}

			hitType = objects[other][2];
			// When a falling object lands on a resting or tilting one and either of them is kind
			// 5, each kind-5 object in the pair is marked for removal.
			if((hitType == 5 || objects[index][2] == 5) && (objects[other][8] == 1 || objects[other][8] == 3 || objects[other][8] == 2) && dir == 3 && objects[index][8] == 0)
			{
				if(hitType == 5)
				{
					objects[other][8] = 4;
				}
				if(objects[index][2] == 5)
				{
					objects[index][8] = 4;
				}
			}
			else if(enabledFlags[hitType] && objects[other][8] == 1 && objects[index][2] == 4 && objects[index][8] == 5)
			{
				triggerObject(other);
			}
		}

		return hitType;
	}

	/**
	 * Marks the object for removal in state 5. A kind-4 object then probes above, at both sides
	 * and below, and probe passes the trigger on. Objects already in state 5 are not resting, so a
	 * chain does not come back to them.
	 */
	private void triggerObject(int index)
	{
		objects[index][8] = 5;

		if(objects[index][2] == 4)
		{
			probe(index, 9);
			probe(index, 8);
			probe(index, 10);
			probe(index, 6);
			probe(index, 7);
			probe(index, 3);
		}
	}

	private boolean isOnGround(int index)
	{
		// An object is on the floor once its bottom edge reaches world y 154.
		return objects[index][1] + objects[index][7] >= 154;
	}

	/**
	 * Advances one object by one physics step. It returns true when the object ends resting or
	 * removed, which is how moveObjects detects a settled level.
	 */
	private boolean updateObject(int index, int delta)
	{
		// Computed before the switch because this dir 3 probe also applies the landing side
		// effects in probe. Touching the floor counts as support even with nothing below.
		int grounded = probe(index, 3) == 24 && !isOnGround(index) ? 0 : 1;

		if(objects[index][2] == 0)
			spriteSheets[objects[index][2]][objects[index][3]].advance(delta);

		switch(objects[index][8])
		{
			case 0:
				// A falling object drops one pixel per step until it has support.
				int below = probe(index, 1);
				int belowSolid = below != 24 ? 1 : 0;

				if(grounded != 0)
				{
					objects[index][8] = 1;

					if(objects[index][2] == 0)
					{
						// A kind-0 object reaching the floor loses the round and starts the
						// ground-hit animation.
						if(isOnGround(index))
						{
							roundWon = false;
							groundHitSprite.setFrameSet(0, 1, true);
							groundHitState = 1;
							setPhase(3);
						}
						else if(below == 1 && screenPhase == 2)
						{
							roundWon = true;
							resetPressure();
							evaluateRound(true);
							setPhase(3);
						}
					}
					else if(objects[index][2] == 5 && isOnGround(index))
					{
						objects[index][8] = 4;
					}
				}
				else
					objects[index][1]++;
				break;
			case 1:
				// A resting object tips when only one outer third is held. With only the left
				// third held, it tilts right (state 3) if its right side and the pixel under its
				// right corner are free, and the mirror case tilts it left.
				int below2 = probe(index, 1);
				int left = probe(index, 0);
				int right = probe(index, 2);

				int leftHit = left != 24 ? 1 : 0;
				int rightHit = right != 24 ? 1 : 0;
				int belowHit = below2 != 24 ? 1 : 0;

				if(grounded == 0)
				{
					objects[index][8] = 0;
				}
				else if(leftHit != 0 && belowHit == 0 && rightHit == 0)
				{
					if((probe(index, 7) != 24 ? 1 : 0) == 0 && probe(index, 5) == 24)
					{
						objects[index][8] = 3;
						// The downward probe may put the object back to resting if two objects
						// hold it. Only if it is still tilting does the tilt pass to the objects
						// on top.
						probe(index, 3);
						if(objects[index][8] == 3)
						{
							spreadState(index);
						}
					}
					else
					{
						objects[index][8] = 1;
					}
				}
				else if(rightHit != 0 && belowHit == 0 && leftHit == 0)
				{
					if((probe(index, 6) != 24 ? 1 : 0) == 0 && probe(index, 4) == 24)
					{
						objects[index][8] = 2;
						probe(index, 3);
						if(objects[index][8] == 2)
						{
							spreadState(index);
						}
					}
					else
					{
						objects[index][8] = 1;
					}
				}
				break;
			case 2:
				// A left-tilting object slides one pixel left and turns one step per physics step,
				// until it loses support or its left side is blocked.
				int leftBlocked = probe(index, 6) != 24 ? 1 : 0;

				if(grounded == 0)
				{
					objects[index][8] = 0;
				}
				else if(leftBlocked == 0)
				{
					objects[index][0]--;
					objects[index][5]--;
				}
				else
				{
					objects[index][8] = 1;
				}
				break;
			case 3:
				int rightBlocked = probe(index, 7) != 24 ? 1 : 0;

				if(grounded == 0)
				{
					objects[index][8] = 0;
				}
				else if(rightBlocked == 0)
				{
					objects[index][0]++;
					objects[index][5]++;
				}
				else
				{
					objects[index][8] = 1;
				}
				break;
			case 4:
			case 5:
				// Effects store y minus 154 so that drawEffects can add baseY - offsetY. The
				// object then becomes state 6, which drawing, probes and taps skip, and
				// settleState 2 keeps physics running.
				int cx = objects[index][0] + (objects[index][6] / 2);
				int cy = objects[index][1] + (objects[index][7] / 2) - 154;

				addEffect(cx, cy, 0, removalFlash.duplicate());
				spriteGroup.checkTouch(cx, cy);

				// Objects cleared by the band after a win are not recorded.
				if(!roundWon)
				{
					mainGame.recordHit(objects[index][2], objects[index][3]);
				}

				addEffect(cx, cy, 0, removalOverlay.duplicate());
				drawBurst(cx, cy);

				objects[index][8] = 6;
				settleState = 2;
				break;
		}

		return objects[index][8] == 1 || objects[index][8] == 6;
	}

	/**
	 * Passes the tilt state of index to the live objects sitting on its top edge, when the side
	 * they move toward is free and more than 66% of their width lies over it, and then recurses
	 * upward. A 42-wide object with 28 pixels over it gives 28 * 100 / 42 = 66 and is not carried;
	 * one with 30 pixels gives 71 and is.
	 */
	private void spreadState(int index)
	{
		int x = objects[index][0];
		int y = objects[index][1] - 1;
		int w = objects[index][6];
		int spanH = 1;

		for(int other = 0; other < objectCount; other++)
		{
			if(objects[other][8] == 6 || other == index || !overlaps(objects[other][0], objects[other][1], objects[other][6], objects[other][7], x, y, w, spanH))
				continue;

			if(!((objects[index][8] == 2 && probe(other, 6) == 24) || (objects[index][8] == 3 && probe(other, 7) == 24)))
				continue;

			int span = objects[other][6];
			if(objects[other][0] < objects[index][0])
			{
				span -= objects[index][0] - objects[other][0];
			}
			if(objects[other][0] + objects[other][6] > objects[index][0] + objects[index][6])
			{
				span -= (objects[other][0] + objects[other][6]) - (objects[index][0] + objects[index][6]);
			}

			if(span * 100 / objects[other][6] > 66)
			{
				// The downward probe may reset the object to resting if two objects hold it;
				// otherwise the tilt keeps spreading.
				objects[other][8] = objects[index][8];
				probe(other, 3);
				if(objects[other][8] == objects[index][8])
				{
					spreadState(other);
				}
			}
		}
	}

	/**
	 * Acts on the first live, enabled object whose box holds the tap point in world coordinates,
	 * and returns whether one was hit.
	 */
	private boolean handleTap(int tapX, int tapY)
	{
		boolean hit = false;

		for(int i = 0; i < objectCount && !hit; i++)
		{
			if(objects[i][8] == 6 || !enabledFlags[objects[i][2]])
				continue;

			if(tapX >= objects[i][0] && tapX < objects[i][0] + objects[i][6] && tapY >= objects[i][1] && tapY < objects[i][1] + objects[i][7])
			{
				int typeIndex = getTypeIndex(objects[i][4]);
				// Type index 1 starts a 5000 ms freeze, and type index 2 grows every small kind-0
				// block.
				if(typeIndex == 1)
				{
					freezeTimer = 5000;
				}
				else if(typeIndex == 2)
				{
					expandBlocks();
				}

				if(messageCode == 68)
					clearMessage();

				showResultMessage(((objects[i][4] & groupMask) >> groupShift) - 1 - 3);
				mainGame.endRound();

				switch(objects[i][2])
				{
					case 4:
						triggerObject(i);
						break;
					case 6:
						// A kind-6 object with a nonzero sheet is removed and replaced by one
						// 14-pixel kind-6 piece of sheet 0 per cell, appended at objectCount; 42
						// by 28 gives six pieces. A sheet-0 piece is simply removed.
						if(objects[i][3] != 0)
						{
							objects[i][8] = 4;
							int cols = objects[i][6] / 14;
							int rows = objects[i][7] / 14;
							int baseX = objects[i][0];
							int baseY = objects[i][1];

							for(int a = 0; a < cols; a++)
							{
								for(int b = 0; b < rows; b++)
								{
									objects[objectCount][0] = baseX + 14 * a;
									objects[objectCount][1] = baseY + 14 * b;
									objects[objectCount][2] = objects[i][2];
									objects[objectCount][3] = 0;
									objects[objectCount][4] = objects[i][4];
									objects[objectCount][5] = objects[i][5];
									objects[objectCount][6] = 14;
									objects[objectCount][7] = 14;
									objects[objectCount][8] = 1;
									objectCount++;
								}
							}
						}
						else
						{
							objects[i][8] = 4;
						}
						break;
					case 7:
						// A kind-7 object removes every member of its link group, as well as
						// itself.
						int group = -1;
						for(int g = 0; g < linkGroups.length; g++)
						{
							for(int m = 0; m < linkGroups[g].length; m++)
							{
								if(linkGroups[g][m] == i)
								{
									group = g;
									g = linkGroups.length;
									break;
								}
							}
						}

						if(group >= 0)
						{
							for(int m = 0; m < linkGroups[group].length; m++)
							{
								int member = linkGroups[group][m];
								objects[member][8] = 4;
							}
						}
						objects[i][8] = 4;
						break;
					case 8:
						// The object shrinks to one cell on its old bottom edge, centred
						// horizontally: 42 by 28 at (70, 84) becomes 14 by 14 at (84, 98). Sheet 0
						// makes the next tap remove it.
						if(objects[i][3] != 0)
						{
							objects[i][0] += (objects[i][6] - 14) / 2;
							objects[i][6] = 14;
							objects[i][1] += objects[i][7] - 14;
							objects[i][7] = 14;
							objects[i][3] = 0;
						}
						else
						{
							objects[i][8] = 4;
						}
						break;
					case 9:
						// Pushes objects out of the new area to the left, right and above, then
						// doubles the size while keeping the bottom edge and horizontal centre: 14
						// by 14 at (70, 84) becomes 28 by 28 at (63, 70). Sheets 5 and 6 have the
						// cell sizes of sheets 0 and 1 doubled.
						if(objects[i][3] == 0)
						{
							objects[i][3] = 5;
							pushObjects(-(objects[i][6] / 2), 0, i, objects[i][0] - objects[i][6] / 2, objects[i][1], objects[i][6] / 2, objects[i][7]);
							pushObjects(objects[i][6] / 2, 0, i, objects[i][0] + objects[i][6], objects[i][1], objects[i][6] / 2, objects[i][7]);
							pushObjects(0, -objects[i][7], i, objects[i][0] - objects[i][6] / 2, objects[i][1] - objects[i][7], objects[i][6] * 2, objects[i][7]);
							objects[i][0] -= objects[i][6] / 2;
							objects[i][6] += objects[i][6];
							objects[i][1] -= objects[i][7];
							objects[i][7] += objects[i][7];
						}
						else if(objects[i][3] == 1)
						{
							objects[i][3] = 6;
							if((objects[i][4] & 1) == 0)
							{
								pushObjects(-(objects[i][6] / 2), 0, i, objects[i][0] - objects[i][6] / 2, objects[i][1], objects[i][6] / 2, objects[i][7]);
								pushObjects(objects[i][6] / 2, 0, i, objects[i][0] + objects[i][6], objects[i][1], objects[i][6] / 2, objects[i][7]);
								pushObjects(0, -objects[i][7], i, objects[i][0] - objects[i][6] / 2, objects[i][1] - objects[i][7], objects[i][6] * 2, objects[i][7]);
								objects[i][0] -= objects[i][6] / 2;
								objects[i][6] += objects[i][6];
								objects[i][1] -= objects[i][7];
								objects[i][7] += objects[i][7];
							}
							else
							{
								pushObjects(-(objects[i][6] / 2), 0, i, objects[i][0] - objects[i][6] / 2, objects[i][1], objects[i][6] / 2, objects[i][7]);
								pushObjects(objects[i][6] / 2, 0, i, objects[i][0] + objects[i][6], objects[i][1], objects[i][6] / 2, objects[i][7]);
								pushObjects(0, -objects[i][7], i, objects[i][0] - objects[i][6] / 2, objects[i][1] - objects[i][7], objects[i][6] * 2, objects[i][7]);
								objects[i][0] -= objects[i][6] / 2;
								objects[i][6] += objects[i][6];
								objects[i][1] -= objects[i][7];
								objects[i][7] += objects[i][7];
							}
						}
						else
						{
							objects[i][8] = 4;
						}
						break;
					default:
						objects[i][8] = 4;
						break;
				}

				// Any hit restarts physics and adds one move to score.
				settleState = 2;
				score++;
				hit = true;
			}
		}

		return hit;
	}

	protected void resetPhase()
	{
		settleState = 0;
	}

	private void onLevelEnd() {}

	private void onBeginMotion() {}

	/**
	 * offsetX of half the screen width puts world x scrollX at the screen centre. centerX and
	 * anchorY take the centre of the last kind-1 object, and computeBounds uses them as the
	 * starting box.
	 */
	private void initView()
	{
		offsetX = canvas.getScreenWidth() >> 1;
		baseY = canvas.getScreenHeight() - worldScene.getGroundHeight();
		spriteGroup.scatter();

		for(int i = 0; i < objectCount; i++)
		{
			if(objects[i][2] == 1)
			{
				centerX = objects[i][0] + (objects[i][6] / 2);
				anchorY = objects[i][1] + (objects[i][7] / 2);
			}
		}

		computeBounds();
		scrollX = targetX;
		offsetY = 0;
		sharedFlag = true;
	}

	private void updateCamera(int delta)
	{
		if(screenPhase == 2)
		{
			// scrollX eases halfway to targetX each tick but stays within a third of the screen
			// width. With a width of 240, targetX 300 and scrollX 100, the average 200 is 100
			// behind, so scrollX becomes 220.
			scrollX = targetX + scrollX >> 1;

			if(targetX - scrollX > canvas.getScreenWidth() / 3)
			{
				scrollX = targetX - canvas.getScreenWidth() / 3;
			}

			if(targetX - scrollX < -(canvas.getScreenWidth() / 3))
			{
				scrollX = targetX + canvas.getScreenWidth() / 3;
			}
		}

		pointerSprite.advance(delta);
		spriteSheets[1][2].advance(delta);
		spriteSheets[1][4].advance(delta);
	}

	/**
	 * Grows each 14-wide kind-0 object to 28 by 28 on sheet 1, after pushing neighbours 7 pixels
	 * out at each side and 14 up. The bottom edge and centre stay put, so (70, 84) becomes (63,
	 * 70).
	 */
	private void expandBlocks()
	{
		for(int i = 0; i < objectCount; i++)
		{
			if(objects[i][2] == 0 && objects[i][6] == 14)
			{
				pushObjects(-7, 0, i, objects[i][0] - 7, objects[i][1] - 14, 7, 28);
				pushObjects(7, 0, i, objects[i][0] + objects[i][6], objects[i][1] - 14, 7, 28);
				pushObjects(0, -14, i, objects[i][0], objects[i][1] - 14, 14, 14);
				objects[i][0] -= 7;
				objects[i][1] -= 14;
				objects[i][6] += 14;
				objects[i][7] += 14;
				objects[i][3] = 1;
			}
		}
	}

	/**
	 * Moves every live object that overlaps the rectangle by (dx, dy), and each moved object
	 * pushes whatever its new box overlaps. The pass repeats while anything moved, so an object
	 * that still overlaps after one shift is pushed again.
	 */
	private boolean pushObjects(int dx, int dy, int self, int x, int y, int w, int h)
	{
		boolean moved;

		do
		{
			moved = false;

			for(int other = 0; other < objectCount; other++)
			{
				if(other != self && objects[other][8] != 6 && overlaps(x, y, w, h, objects[other][0], objects[other][1], objects[other][6], objects[other][7]))
				{
					moved = true;
					objects[other][0] += dx;
					objects[other][1] += dy;

					pushObjects(dx, dy, other, objects[other][0], objects[other][1], objects[other][6], objects[other][7]);
				}
			}
		}
		while(moved);

		return moved;
	}

	/**
	 * 32 slots, handed out in order 0 to 31 at first.
	 */
	private void initEffects()
	{
		effectCount = 0;
		freeSlots = new int[32];

		for(int i = 0; i < 32; i++)
			freeSlots[i] = i;

		effectData = new int[32][];
		effectSprites = new Animation[32];
	}

	/**
	 * Returns the slot, or -1 when all 32 are in use.
	 */
	private int addEffect(int x, int y, int type, Animation sprite)
	{
		if(effectCount >= 32)
			return -1;

		int slot = freeSlots[effectCount++];
		effectData[slot] = new int[3];
		effectData[slot][0] = x;
		effectData[slot][1] = y;
		effectData[slot][2] = type;
		effectSprites[slot] = sprite;

		return slot;
	}

	/**
	 * Swaps the slot's entry with the last live entry and returns the slot to the free part, so
	 * live slots stay packed at the front. Live [4, 9, 2] with 9 removed gives [4, 2], and 9 is
	 * the next slot handed out.
	 */
	private void removeEffect(int slot)
	{
		for(int i = 0; i < effectCount; i++)
		{
			if(freeSlots[i] == slot)
			{
				freeSlots[i] = freeSlots[--effectCount];
				freeSlots[effectCount] = slot;
				effectData[slot] = null;
				effectSprites[slot] = null;
				break;
			}
		}
	}

	private void advanceEffects(int delta)
	{
		for(int i = 0; i < effectCount; i++)
		{
			int slot = freeSlots[i];

			switch(effectData[slot][2])
			{
				case 0:
					if(effectSprites[slot].isFinished())
					{
						removeEffect(slot);
						// The entry swapped in now sits at i, so i is visited again.
						i--;
						continue;
					}
					effectSprites[slot].advance(delta);
					break;
			}
		}
	}

	private void drawEffects(Graphics graphics)
	{
		for(int i = 0; i < effectCount; i++)
		{
			int slot = freeSlots[i];
			effectSprites[slot].paintAt(graphics, effectData[slot][0] - scrollX + offsetX, effectData[slot][1] - offsetY + baseY);
		}
	}

	private void computeBounds()
	{
		// The box starts from centerX and anchorY, then spreads over every object, removed ones
		// included.
		int minX = centerX;
		int maxX = centerX;
		int minY = anchorY;
		int maxY = anchorY;

		for(int i = 0; i < objectCount; i++)
		{
			int x = objects[i][0];
			int y = objects[i][1];

			if(minX > x)
				minX = x;
			int right = objects[i][0] + objects[i][6];
			if(maxX < right)
				maxX = right;
			if(minY > y)
				minY = y;
			int bottom = objects[i][1] + objects[i][7];
			if(maxY < bottom)
				maxY = bottom;
		}

		targetX = (minX + maxX) / 2;
		// On world 1 stage 1 the cursor starts 14 pixels above the topmost object instead of at
		// the box's vertical middle.
		targetY = mainGame.worldNum == 1 && mainGame.stageNum == 1 ? minY - 14 : (minY + maxY) / 2;
		highlightState = 0;
		cursorSprite.setFrameSet(highlightState, -1, true);
		showMoveHint = mainGame.worldNum == 1 && mainGame.stageNum == 1 && mainGame.maxWorld == 1 && mainGame.maxStage == 1;
		flagA = false;
		flagB = false;
		selection = showMoveHint ? 0 : -1;
	}

	/**
	 * Key bits 1, 2, 4 and 8 move the cursor left, right, up and down, by 4 pixels per tick
	 * whatever delta is. The cursor is kept within half a screen of the objects horizontally and
	 * within 14 pixels of them vertically.
	 */
	private void scrollCamera(int delta)
	{
		cursorSprite.advance(delta);
		int step = 4;

		int minX = centerX;
		int maxX = centerX;
		int minY = anchorY;
		int maxY = anchorY;

		for(int i = 0; i < objectCount; i++)
		{
			int x = objects[i][0];
			int y = objects[i][1];

			if(minX > x)
				minX = x;
			int right = objects[i][0] + objects[i][6];
			if(maxX < right)
				maxX = right;
			if(minY > y)
				minY = y;
			int bottom = objects[i][1] + objects[i][7];
			if(maxY < bottom)
				maxY = bottom;
		}

		int limitLeft = minX - (canvas.getScreenWidth() >> 1);
		int limitRight = maxX + (canvas.getScreenWidth() >> 1);
		minY -= 14;
		maxY += 14;

		if((keyState & 0xF) != 0)
			needsRefresh = false;

		if((keyState & 1) != 0 && targetX >= limitLeft)
			targetX -= step;

		if((keyState & 2) != 0 && targetX <= limitRight)
			targetX += step;

		int screenY = targetY - 154 - offsetY + baseY;

		// Moving up scrolls the view when the cursor is in the top third of the screen; moving
		// down scrolls it when the cursor is below the middle, and offsetY is then clamped to 0 or
		// less.
		if((keyState & 4) != 0 && targetY >= minY)
		{
			targetY -= step;
			if(screenY < canvas.getScreenHeight() * 2 / 6 && targetY > 0)
				offsetY -= step;
		}

		if((keyState & 8) != 0 && targetY <= maxY)
		{
			targetY += step;
			if(screenY > canvas.getScreenHeight() / 2 && targetY < 154)
				offsetY += step;

			if(offsetY > 0)
				offsetY = 0;
		}

		if(targetX < limitLeft)
			targetX = limitLeft;

		if(targetX > limitRight)
			targetX = limitRight;

		if(targetY < minY)
			targetY = minY;

		if(targetY > maxY)
			targetY = maxY;

		// The first direction key dismisses the move hint, setting flagA and showing message 68,
		// which handleTap clears on a tap.
		if((keyState & 0xF) != 0)
		{
			selection |= keyState;

			if(showMoveHint)
			{
				flagA = true;
				showMessage(68, -1);
			}
			showMoveHint = false;
		}
	}

	private void drawHud(Graphics graphics)
	{
		// The cursor's sequence is reset only when highlightState changes, so its animation is not
		// restarted every frame.
		if(highlightState != cursorSprite.getSequenceIndex())
			cursorSprite.setFrameSet(highlightState, -1, true);

		int ex = targetX - scrollX + offsetX;
		int ey = targetY - 154 - offsetY + baseY;

		cursorSprite.paintAt(graphics, ex, ey);

		if(flagB)
		{
			headerAnim.paintAt(graphics, ex, ey);
			drawAligned(graphics, font, canvas.getText(11), ex, ey, 3);
		}

		if(showMoveHint)
		{
			stars[0].paintAt(graphics, ex, ey);
			stars[1].paintAt(graphics, ex, ey);
			stars[2].paintAt(graphics, ex, ey);
			stars[3].paintAt(graphics, ex, ey);
		}
	}

	/**
	 * Rebuilds the trail shapes after more than 100 ms while a target is set, which changes their
	 * jitter.
	 */
	public void addTrailTime(int delta)
	{
		if(trailTarget != -1)
		{
			trailTimer += delta;
			if(trailTimer > 100)
				rebuildTrails();
		}
	}

	public void setTrailTarget(int target)
	{
		trailTarget = target;
	}

	/**
	 * offsetX and offsetY are drawWorld's world-to-screen offsets. Each line joins five jittered
	 * points and then runs to the exact end point.
	 */
	public void drawTrails(Graphics graphics, int offsetX, int offsetY)
	{
		if(trailTarget != -1)
		{
			for(int i = 0; i < trailCount; i++)
			{
				for(int segment = 1; segment < 5; segment++)
				{
					drawThickLine(graphics, trailX[i][segment-1] + offsetX, trailY[i][segment-1] + offsetY, trailX[i][segment] + offsetX, trailY[i][segment] + offsetY, 4, 1, 16777215, 10079470);
				}

				drawThickLine(graphics, trailX[i][4] + offsetX, trailY[i][4] + offsetY, trailEndX[i] + offsetX, trailEndY[i] + offsetY, 4, 1, 16777215, 10079470);
			}
		}
	}

	public void rebuildTrails()
	{
		trailTimer = 0;
		int found = -1;
		trailCount = 0;

		// If the target is in more than one group, the last group found wins.
		for(int group = 0; group < linkGroups.length; group++)
		{
			for(int m = 0; m < linkGroups[group].length; m++)
			{
				if(linkGroups[group][m] == trailTarget)
				{
					found = group;
				}
			}
		}

		if(found >= 0)
		{
			for(int m = 0; m < linkGroups[found].length; m++)
			{
				int other = linkGroups[found][m];

				if(trailTarget != other)
				{
					setTrail(trailCount, objects[trailTarget][0] + objects[trailTarget][6] / 2, objects[trailTarget][1] + objects[trailTarget][7] / 2, objects[other][0] + objects[other][6] / 2, objects[other][1] + objects[other][7] / 2);
					trailCount++;
				}
			}
		}
	}

	/**
	 * Points sit at 0/5 to 4/5 of the way; even ones are shifted forward and odd ones back by
	 * randomInt(7) on each axis. From (0, 0) to (100, 50), the unshifted points are x 0, 20, 40,
	 * 60, 80 and y 0, 10, 20, 30, 40.
	 */
	private void setTrail(int index, int startX, int startY, int endX, int endY)
	{
		trailStartX[index] = startX;
		trailStartY[index] = startY;
		trailEndX[index] = endX;
		trailEndY[index] = endY;

		int dx = endX - startX;
		int dy = endY - startY;

		for(int seg = 0; seg < 5; seg++)
		{
			trailX[index][seg] = startX + dx * seg / 5;
			trailY[index][seg] = startY + dy * seg / 5;

			if(seg % 2 == 0)
			{
				trailX[index][seg] += randomInt(7);
				trailY[index][seg] += randomInt(7);
			}
			else
			{
				trailX[index][seg] -= randomInt(7);
				trailY[index][seg] -= randomInt(7);
			}
		}
	}

	public void initTrails()
	{
		trailX = new int[3][5];
		trailY = new int[3][5];
		trailStartX = new int[3];
		trailStartY = new int[3];
		trailEndX = new int[3];
		trailEndY = new int[3];
		trailTarget = -1;
		trailCount = 0;
	}

	/**
	 * Draws a line width pixels thick by walking across it along its normal with Bresenham steps,
	 * drawing a copy of the line two pixels deep at each step. The normal is (-dy, dx), scaled to
	 * unit length in fixed point with lineShift fractional bits.
	 */
	private static void drawThickLine(Graphics graphics, int x1, int y1, int x2, int y2, int width, int edge, int fillColor, int edgeColor)
	{
		int dx = x2 - x1;
		int dy = y2 - y1;

		int nx = -dy;
		int ny = dx;

		// len is the length in whole pixels, after isqrt's fixed-point result is shifted down.
		int len = isqrt(dx * dx + dy * dy) >> lineShift;
		if(len != 0)
		{
			nx = (nx << lineShift) / len;
			ny = (ny << lineShift) / len;
		}

		if(width % 2 != 0)
			width++;

		int startA = x1 + (nx * -(width >> 1) >> lineShift);
		int startB = y1 + (ny * -(width >> 1) >> lineShift);
		int endA = startA + (nx * width >> lineShift);
		int endB = startB + (ny * width >> lineShift);

		// The walk runs along the longer axis of the normal segment, and the ends are ordered so
		// it steps upward.
		boolean steep = Math.abs(endB - startB) > Math.abs(endA - startA);
		if(steep)
		{
			int tmp = startB;
			startB = startA;
			startA = tmp;

			int tmp2 = endB;
			endB = endA;
			endA = tmp2;
		}

		if(startA > endA)
		{
			int tmp = endA;
			endA = startA;
			startA = tmp;

			int tmp2 = endB;
			endB = startB;
			startB = tmp2;
		}

		int span = endA - startA;
		int absDelta = Math.abs(endB - startB);

		// error starts at minus half the span. Each step adds the cross-axis change and moves cur
		// one pixel once error reaches zero.
		int error = -(span + 1 >> 1);
		int step = -1;
		int cur = startB;

		if(startB < endB)
			step = 1;

		for(int pos = startA; pos < endA; pos++)
		{
			// With edge 1, as drawTrails passes, the first and last steps use edgeColor, giving an
			// outline on both long sides.
			if(edge > 0 && (pos < startA + edge || pos >= endA - edge))
			{
				graphics.setColor(edgeColor);
			}
			else
			{
				graphics.setColor(fillColor);
			}

			// A second copy one pixel over fills the gaps between diagonal steps.
			if(steep)
			{
				graphics.drawLine(cur, pos, cur + dx, pos + dy);
				graphics.drawLine(cur, pos + 1, cur + dx, pos + 1 + dy);
			}
			else
			{
				graphics.drawLine(pos, cur, pos + dx, cur + dy);
				graphics.drawLine(pos, cur + 1, pos + dx, cur + 1 + dy);
			}

			error += absDelta;
			if(error >= 0)
			{
				cur += step;
				error -= span;
			}
		}
	}

	// fixed-point square root with lineShift fractional bits
	private static int isqrt(int value)
	{
		// Newton steps on value << lineShift. The iteration guess = (guess + (scaled / guess <<
		// 10)) >> 1 settles at the root of scaled << 10, which is sqrt(value) * 1024, and
		// drawThickLine shifts that right by lineShift to get whole pixels.
		if(value == 0)
			return 0;

		int scaled = value << lineShift;
		int guess = scaled >> 1;

		if(guess == 0)
		{
			guess = 1 << lineShift;
		}

		for(int i = 0; i < 10; i++)
		{
			guess = guess + (scaled / guess << lineShift) >> 1;
		}

		return guess;
	}
}
