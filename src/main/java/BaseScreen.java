/*
 * Shared base for game screens: it turns key events into a bitmask, loads sprites in numbered
 * steps, and runs the heads-up display, popup messages, round stats, the end-of-round result
 * sequence and particle bursts. Sprites made through createSprite are recorded so releaseSprites
 * can free them together. A screen runs loadStep for each step up to getLoadStepCount, then
 * startAnimation, and then each frame calls tickAnimation, updateEffects or stepRound before the
 * matching draw methods. Round results pass through evaluateRound, which sets rank, then startGame
 * and repeated stepRound calls that walk a numbered state machine until it rests in state 58 or
 * 100. Scores, camera offsets, text layout and the random seed are static and so shared by every
 * screen instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen
{

    public static int frameCounter = 0;

	/**
	 * Only clockTween is made here; the slide, drop, bar and arrow tweens are created in startGame
	 * and continueGame, and textTween in startAnimation.
	 */
	public BaseScreen() { clockTween = new Tween(); }

	protected abstract void onInit();

	protected abstract void updateSoftKeys();

	protected abstract void advanceState();

	public int stageKey;

	public static int gameMode;

	/**
	 * The lifecycle entry points forward to the abstract hooks: start to onShow, restart to
	 * onPause, and both resume and abort to onHide, so subclasses put their behaviour there.
	 */
	public void start() { onShow(); }

	public void restart() { onPause(); }

	public void resume() { onHide(); }

	public void abort() { onHide(); }

	public void keyPressed(int keyCode, int keyType) { handleKey(keyCode, keyType); }

	public void paint(Graphics g) { paintContent(g); }

	/**
	 * keyState holds one bit per mapped key, set and cleared by handleKey; lastKey holds the raw
	 * code from the last type 3 event, or -1 when there is none.
	 */
	protected int keyState = 0;
	protected int lastKey = -1;
	public static int screenPhase = 0;

	protected void resetKeys() { lastKey = -1; keyState = 0; }

    /**
     * Eleven matches loadStep modes 0 to 10. A locked screen reports no steps because loadStep
     * returns early for it.
     */
    public int getLoadStepCount()
    {
        return isLocked ? 0 : 11;
    }

    private int state = -1;
	protected int phase = 0;

	public abstract int getState();

	protected void setPhase(int phase) { this.phase = phase; }

	public abstract boolean isFinished();

	public abstract int getStatusCode(int status);

	protected boolean paused = false;

	protected static boolean exitRequested = false;

	public abstract void paintContent(Graphics g);

	public void handleKey(int keyCode, int keyType)
    {
       	// press (0) and release (1) toggle the direction/fire bits, type 3 stores the raw key
       	if ((keyType == 0) || (keyType == 1))
        {
           	// Only the mapped code is matched below; lastKey further down stores the unmapped
           	// code.
           	int key = GameCanvas2.mapKeyCode(keyCode);
           	int bit = 0;

           	switch (key)
            {
           		// Each key gets its own power of two, so several held keys combine in keyState,
           		// e.g. the first and last keys together give 1 | 16 = 17.
           		case 52:
        			bit = 1;
        			break;

           		case 54:
        			bit = 2;
        			break;

        		case 50:
        			bit = 4;
        			break;

        		case 56:
        			bit = 8;
        			break;

        		case 53:
        			bit = 16;
        			break;
        		}

           	if (keyType == 0)
                keyState |= bit;
            else {
                // A release clears only this key's bit. An unmapped code leaves bit at 0, so its
                // press and release change nothing.
                keyState &= ~bit;
            }
        }
        else if (keyType == 3)
        {
           	// The raw code is kept until resetKeys sets lastKey back to -1.
           	lastKey = keyCode;
        }
    }

	public abstract void onShow();

	public abstract void onHide();

	public abstract void onPause();

	protected int pendingTime = 0;

	public static OutlineFont headerFont;

	public static OutlineFont titleFont;

	public static OutlineFont font;

	/**
	 * Both tables hold 26 entries and stay null until initTables runs.
	 */
	public static boolean[] enabledFlags;

	public static int[] colorTable;

	public static int score = 0;

	public static int bestScore = 0;

	public static int totalScore = 0;

	public static boolean roundWon;

	/**
	 * Indices 11 and 12 are never assigned, so they keep the Java defaults false and 0. Entries 13
	 * to 19 repeat the colours of entries 4 to 10, and both ranges are flagged true.
	 */
	public static void initTables()
    {
        enabledFlags = new boolean[26];
        enabledFlags[0] = false;
        enabledFlags[1] = false;
        enabledFlags[2] = true;
        enabledFlags[3] = false;
        enabledFlags[4] = true;
        enabledFlags[5] = true;
        enabledFlags[6] = true;
        enabledFlags[7] = true;
        enabledFlags[8] = true;
        enabledFlags[9] = true;
        enabledFlags[10] = true;
        enabledFlags[13] = true;
        enabledFlags[14] = true;
        enabledFlags[15] = true;
        enabledFlags[16] = true;
        enabledFlags[17] = true;
        enabledFlags[18] = true;
        enabledFlags[19] = true;
        enabledFlags[20] = false;
        enabledFlags[21] = false;
        enabledFlags[22] = false;
        enabledFlags[23] = false;
        enabledFlags[24] = false;
        enabledFlags[25] = false;

        colorTable = new int[26];
        colorTable[0] = 16711899;
        colorTable[1] = 16766976;
        colorTable[2] = 8421504;
        colorTable[3] = 2302755;
        colorTable[4] = 14557731;
        colorTable[5] = 3049207;
        colorTable[7] = 10433194;
        colorTable[6] = 15959604;
        colorTable[10] = 6785432;
        colorTable[8] = 3259645;
        colorTable[9] = 3262778;
        colorTable[13] = 14557731;
        colorTable[14] = 3049207;
        colorTable[16] = 10433194;
        colorTable[15] = 15959604;
        colorTable[19] = 6785432;
        colorTable[17] = 3259645;
        colorTable[18] = 3262778;
        colorTable[20] = 9602129;
        colorTable[21] = 9602129;
        colorTable[22] = 9602129;
        colorTable[23] = 16776960;
        colorTable[24] = 8421504;
        colorTable[25] = 16711899;
    }

    /**
     * Restarts the HUD without the first-time messages, drops any queued target or result message
     * and clears resultPending.
     */
    protected void resetAnimation()
    {
        startAnimation(false);
        clearTargets();
        resultPending = false;
    }

    /**
     * Indexed [world - 1][adjusted stage][0..2]. totalScore minus each entry gives the score
     * limits for ranks 3, 2 and 1 in evaluateRound, and the numbers shown by beginRound.
     */
    public static int[][][] thresholds;

    public static void requestExit()
    {
        exitRequested = true;
        MenuScreen.unlockAll();
    }

    /**
     * Shared camera and layout values. Most draw calls turn a world x into a screen x by adding
     * offsetX and subtracting scrollX.
     */
    protected static int centerX;
    protected static int anchorY;
    protected static int anchorX;
    protected static boolean sharedFlag;
    protected static int offsetX;
    protected static int baseY;
    protected static int scrollX;
    protected static int offsetY;

    protected boolean ready;

    protected boolean isLocked;

    public int pendingKey = -1;

    /**
     * The larger screen dimension, refreshed by every loadStep call. It is the travel distance for
     * the stats, bar and arrow tweens, and a quarter of it is used for the HUD tween.
     */
    private int slideHeight;

    protected boolean needsRefresh = false;

	/**
	 * When set, the next mode 8 load keeps showMoveHint, the flags and selection as they are, and
	 * then clears this flag.
	 */
	public boolean justEntered = false;

	/**
	 * Later methods read these sprites without null checks, so the steps they need must have run
	 * first: drawRound needs mode 0, startAnimation and drawAnimation modes 1 to 4, updateEffects
	 * modes 7 and 8, and stepRound with drawOverlay modes 5, 6, 9 and 10. A mode outside 0 to 10
	 * only refreshes slideHeight.
	 */
	public void loadStep(int mode)
    {
       	// This is set before the lock check, so a locked screen still gets the size its tweens
       	// use.
       	slideHeight = Math.max(GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight());

       	if (isLocked)
            return;

        if (mode == 0)
        {
			labelAnim = createSprite(65803, false);
        	valueAnim = createSprite(131073, false);
        }
        else if (mode >= 1 && mode <= 4)
        {
        	initSprites(mode);
        }
        else if (mode == 5)
        {
			panelAnim = createSprite(new int[]{131102, 131159, 131101, 131097, 131098, 131104}, true);
       	}
       	else if (mode == 6)
        {
       		bannerAnim = createSprite(65689, false);
       		outlineAnim = createSprite(131160, false);
       		shipAnim = createSprite(65764, true);
        }
        else if (mode == 7)
        {
       		stars = new Animation[4];
        	stars[0] = createSprite(131112, true);
        	stars[1] = createSprite(131111, true);
        	stars[2] = createSprite(131109, true);
        	stars[3] = createSprite(131110, true);
        }
        else if (mode == 8)
        {
        	headerAnim = createSprite(131077, true);
        	footerAnim = createSprite(131088, true);

        	// The move hint is on only when the current world and stage are both 1 and maxWorld
        	// and maxStage are both 1.
        	if (!justEntered)
            	showMoveHint = (MainGame.worldNum == 1 && MainGame.stageNum == 1 &&
            				   MainGame.maxWorld == 1 && MainGame.maxStage == 1);

        	if (!justEntered)
            {
            	// selection starts at 0 when the move hint is on and at -1 otherwise.
            	flagA = false;
            	flagB = false;
            	selection = showMoveHint ? 0 : -1;
        	}

        	if (justEntered)
                justEntered = false;
        }
        else if (mode == 9)
        	arrowAnims = new Animation[] {
									              createSprite(131076, true),
									              createSprite(131075, true),
									              createSprite(131074, true)
									          };
        else if (mode == 10)
            burstImage = createSprite(131232, true);
    }

    /**
     * Handles loadStep modes 1 to 4. The nine border tiles are stored in the order drawTileGrid
     * receives them; tile 4 also supplies the padding width and height for the text boxes.
     */
    private void initSprites(int mode)
    {
        if (mode == 1)
        {
        	skyImage = createSprite(65809, false);
        	cloudImage = createSprite(65810, false);
        	hillImage = createSprite(65808, false);
        }
        else if (mode == 2)
        	titleAnim = createSprite(new int[]{131094, 131095, 131096}, false);
        else if (mode == 3)
        {
        	timerIcon = createSprite(65807, false);
        	digitSprite = createSprite(65800, false);
        	bonusSprite = createSprite(131092, true);
        }
        else if (mode == 4)
        {
        	int[] ids = {131204, 131203, 131197, 131201, 131196, 131202, 131200, 131198, 131199};
        	borderTiles = new Animation[ids.length];
        	for (int i = 0; i < ids.length; i++)
        		borderTiles[i] = createSprite(ids[i], false);
        }
    }

    public void releaseSprites()
    {
       	// Every Animation made through createSprite is released here, and the fields are then
       	// nulled so no screen keeps a released sprite. The three burst images from loadBurstImages
       	// are not in that list and are dropped only by releaseBurstImages.
       	clearSprites();
	    labelAnim = null;
      	skyImage = null;
      	cloudImage = null;
       	hillImage = null;
	    titleAnim = null;
	    cloudAnim = null;
	    timerIcon = null;
       	digitSprite = null;
       	bonusSprite = null;
   	    borderTiles = null;
       	panelAnim = null;
       	bannerAnim = null;
       	outlineAnim = null;
       	shipAnim = null;
       	stars = null;
       	headerAnim = null;
       	footerAnim = null;
       	arrowAnims = null;
       	burstImage = null;
       	SpriteGroup.release();
       	WorldScene.dispose();
    }

    private Animation skyImage;
    private Animation cloudImage;
    private Animation hillImage;
    /**
     * Static and -1 until the first startAnimation. MainGame.createTween receives the old slot and
     * its return value replaces it.
     */
    public static int slideTweenSlot = -1;
    private boolean animActive;
    private Animation timerIcon;
    private Animation digitSprite;
    private Animation bonusSprite;
    private int bonusTimer;
    /**
     * While 0 the score counter stays steady. markAnimationEnd sets it to 1, after which
     * tickAnimation counts it up and drawAnimation blinks the counter.
     */
    private int introTimer;
    private Tween textTween;
    private Animation titleAnim;
    private Animation cloudAnim;
    private Animation[] borderTiles;
    private String popupText;
    private int textBaseX;
    private int textBaseY;
    private int messageTimer;
    protected int messageCode;
    /**
     * Once set, later requests for message 69 return early. The flag is static, so this holds
     * across all screens.
     */
    public static boolean exitShown;
    public static boolean tutorialShown;

    /**
     * Rebuilds the HUD: a fresh textTween, the title frame set, the popup anchor taken from the
     * first title frame, and a new slide tween. With firstTime set it may also queue the move
     * hint, which stays up, and the one-time message for world 1 stage 4.
     */
    protected void startAnimation(boolean firstTime)
    {
    	resetTextArea();

    	textTween = new Tween();

        titleAnim.setFrameSet(0, 1, true);

    	FrameImage lp = titleAnim.getFrame(0);

    	// The popup is anchored to the left edge and vertical middle of the first title frame; a
    	// frame at y 10 with height 24 gives textBaseY 10 + 12 = 22.
    	textBaseX = lp.getX();
    	textBaseY = lp.getY() + (lp.getHeight() >> 1);

    	showHint(0);

        popupText = null;

        if (firstTime)
        {
           	if (showMoveHint)
                showMessage(67, -1);

            if (MainGame.worldNum == 1 && MainGame.stageNum == 4 && !tutorialShown)
            {
           		showMessage(70, 0);
           		tutorialShown = true;
           	}
        }

        // drawAnimation subtracts the same quarter of slideHeight while this tween runs, so the
        // HUD moves into place as it finishes.
        slideTweenSlot = MainGame.createTween(slideTweenSlot, slideHeight >> 2, 20, firstTime, 0);
       	bonusTimer = 0;
    	animActive = true;
    	introTimer = 0;
    }

    /**
     * With textTween null, showMessage does nothing, and with animActive false tickAnimation and
     * drawAnimation skip, until startAnimation runs again.
     */
    protected void stopAnimation()
    {
        textTween = null;
        popupText = null;
        bonusTimer = 0;
     	animActive = false;
     	introTimer = 0;
    }

    /**
     * Any nonzero value makes tickAnimation start counting, which starts the counter blinking.
     */
    protected void markAnimationEnd()
    {
     	introTimer = 1;
    }

    protected void showHint(int index)
    {
   	  	titleAnim.setFrameSet(index, -1, true);
    }

    protected void showMessage(int code, int duration)
    {
    	// Before startAnimation, or after stopAnimation, a message is dropped here.
    	if (textTween == null)
            return;

    	if (code == 69)
        {
    		if (exitShown)
                return;
    		exitShown = true;
    	}

    	// messageCode is stored before the text is fetched, so subclasses can read which message
    	// is showing.
    	messageCode = code;

    	// negative duration keeps the message up, zero uses the default
    	if (duration < 0)
    		duration = 100000000;
    	else if (duration == 0)
    		duration = 3000;

    	popupText = GameCanvas2.getText(code);
    	// Longer texts stay up longer by 50 per character: 20 characters with the default duration
    	// give 3000 + 1000 = 4000.
    	messageTimer = duration + (popupText.length() * 50);
    	textTween.start(GameCanvas2.getScreenWidth(), 12, false, 2, false);
    }

    protected void clearMessage() { popupText = null; }

    /**
     * Does nothing unless animActive is set. It advances bonusSprite and titleAnim, so loadStep
     * modes 2 and 3 must have run.
     */
    protected void tickAnimation(int deltaTime)
    {
       	if (animActive)
        {
           	MainGame.stepTween(slideTweenSlot);
           	bonusSprite.advance(deltaTime);

           	if (bonusTimer > 0)
                bonusTimer -= deltaTime;

           	titleAnim.advance(deltaTime);
           	// The popup slide waits while the HUD is still sliding in, so the text only moves once
           	// its anchor has settled.
           	textTween.setPaused(!MainGame.isTweenDone(slideTweenSlot));

           	if (messageTimer > 0)
            {
               	messageTimer -= deltaTime;
            	if (messageTimer <= 0)
            	{
            		// When the timer runs out, the slide is restarted in reverse. The check below
            		// clears the text once that reverse slide ends.
            		if (textTween.started && !textTween.invert)
                        textTween.start(GameCanvas2.getScreenWidth(), 12, true, 1, false);
            	    else if (textTween.started && textTween.isDone())
                        popupText = null;
        	    }
            }

           	if (textTween.started && textTween.isDone() && textTween.invert)
                popupText = null;

           	// introTimer grows from 1 onwards, which drives the blink in drawAnimation.
           	if (introTimer != 0)
                introTimer += deltaTime;
        }
    }

    protected void drawAnimation(Graphics g, boolean useExGraphics)
    {
       	if (!animActive)
            return;

    	// While the HUD tween runs, every element is shifted by the tween value minus a quarter of
    	// slideHeight; once it is done the shift is 0.
    	int offY = (!MainGame.isTweenDone(slideTweenSlot)) ?
   					MainGame.tweenValue(slideTweenSlot) - (slideHeight >> 2) : 0;

    	int skyW = skyImage.getWidth();
        int cloudW = cloudImage.getWidth();
     	// Clouds tile from three quarters of the sky width in steps of three quarters of a cloud,
     	// so neighbours overlap by a quarter. With skyW 40 and cloudW 32 they are drawn at 30, 54,
     	// 78 and so on until the screen width.
     	int step = cloudW - (cloudW >> 2);
     	int x = skyW - (skyW >> 2);
     	for (; x < GameCanvas2.getScreenWidth(); x += step)
            cloudImage.paintAt(g, x, offY);

     	skyImage.paintAt(g, 0, offY);

     	hillImage.paintAt(g, GameCanvas2.getScreenWidth(), offY);

     	// the counter blinks once the intro timer runs
     	if (introTimer == 0 || introTimer % 1000 < 500)
        {
       		timerIcon.paintAt(g, GameCanvas2.getScreenWidth(), offY);
       		// Only the last two digits are shown: score 123 gives 23, drawn as frames 2 and 3, and
       		// a negative score shows 00.
       		int digit = score % 100;

       		if (digit < 0)
                digit = 0;

       		int digitW = 0;
       		digitSprite.setFrameIndex(digit / 10);
       		digitSprite.paintAt(g, GameCanvas2.getScreenWidth(), offY);
       		digitW = digitSprite.getFrame(0).getWidth();

       		// The bonus sprite goes where the second digit is drawn and is painted before it, so
       		// the digit lands on top.
       		if (bonusTimer > 0)
       			bonusSprite.paintAt(g, GameCanvas2.getScreenWidth() + digitW, offY);

            digitSprite.setFrameIndex(digit % 10);
            digitSprite.paintAt(g, GameCanvas2.getScreenWidth() + digitW, offY);
        }

     	titleAnim.paintAt(g, 0, offY);

     	if (popupText != null)
      	{
			// The padding is two border tiles wide, and the wrap width leaves room for it and for
			// textBaseX.
			int boxPad = borderTiles[4].getWidth() << 1;
         	int boxMaxW = GameCanvas2.getScreenWidth() - boxPad - textBaseX;
	    	OutlineFont boxFont = font;
           	int maxLineW = 0;
           	String[] lines = Input.wrap(popupText, boxFont, boxMaxW);
           	for (int li = 0; li < lines.length; li++)
            {
       			int lineW = boxFont.getStringWidth(lines[li]) + boxPad;
       			if (maxLineW < lineW)
                    maxLineW = lineW;
           	}
           	int boxH = boxFont.getLineHeight() * lines.length +
           			   borderTiles[4].getHeight();
           	// The box starts one line above textBaseY, and its x moves left as the tween value
           	// grows.
           	int boxX = textBaseX - textTween.current();
      		int boxY = textBaseY - boxFont.getLineHeight();

         	MainGame.drawTileGrid(g, borderTiles, boxX, boxY + offY, maxLineW, boxH);
           	int textY = boxY + (borderTiles[4].getHeight() >> 1);
           	for (int li = 0; li < lines.length; li++)
            {
       			// x is the middle of the box, half of maxLineW from its left edge.
       			boxFont.drawText(g, lines[li], boxX + (maxLineW >> 1), textY + offY, 17);
       			textY += boxFont.getLineHeight();
     		}
         }
     }

    /**
     * Sets up the stats panel for the current world and stage; thresholds must already hold an
     * entry for them.
     */
    public void beginRound(boolean isNewGame)
    {
        statsTweenSlot = MainGame.createTween(statsTweenSlot, this.slideHeight, 32, isNewGame, 2);
        statsVisible = true;
        statsFont = headerFont;
        roundTitle = GameCanvas2.getText(MainGame.worldTitleIds[MainGame.worldNum - 1]);
        roundSubtitle = MainGame.stageName(MainGame.worldNum, MainGame.stageNum);

        int worldIdx = MainGame.worldNum - 1;
        int stageIdx = MainGame.adjustedStage(MainGame.worldNum, MainGame.stageNum);

        // Each line reads "= N x" with N the score limit for one rank; totalScore 50 with
        // threshold 40 gives "= 10x".
        statsLine1 = labelPrefix + (totalScore - thresholds[worldIdx][stageIdx][0]) + labelSuffix;
        statsLine2 = labelPrefix + (totalScore - thresholds[worldIdx][stageIdx][1]) + labelSuffix;
        statsLine3 = labelPrefix + (totalScore - thresholds[worldIdx][stageIdx][2]) + labelSuffix;
    }

    public void endRound()
    {
        statsVisible = false;
    }

    /**
     * Advances the stats tween one step per call while the panel is shown.
     */
    public void finishRound(int deltaTime)
    {
        if (statsVisible)
            MainGame.stepTween(statsTweenSlot);
    }

    public void drawRound(Graphics g)
    {
        // The stats panel needs labelAnim and valueAnim from loadStep mode 0.
        if (!statsVisible)
            return;

    	int barHeight = MainGame.stripeHeight();
     	int barTop = GameCanvas2.getScreenHeight() / 3;
     	// Rows are as tall as the tallest of the label sprite, the value sprite and a text line.
     	int rowPitch = Math.max(labelAnim.getHeight(), font.getLineHeight());
     	rowPitch = Math.max(valueAnim.getHeight(), rowPitch);
        int centerX = GameCanvas2.getScreenWidth() >> 1;

        // The first row is centred on the bar's middle, and the whole block moves with the bar
        // while the tween runs.
        int lineY = barTop + (barHeight >> 1) + (rowPitch >> 1);
     	int slideY = MainGame.tweenValue(statsTweenSlot) - slideHeight;
     	lineY += slideY;
     	int barY = barTop + slideY;
     	MainGame.drawBar(g, barY);

     	drawAligned(g, statsFont, roundTitle, GameCanvas2.getScreenWidth() >> 1, barY, 33);
     	drawAligned(g, font, roundSubtitle, GameCanvas2.getScreenWidth() >> 1, barY, 17);

     	// measureText reserves the width of a three-digit number, so the value sprite goes left of
     	// that span and the label sprite right of it, however long the real text is.
     	int measureW = font.getStringWidth(measureText);
     	int valueW = valueAnim.getWidth();
     	int labelW = labelAnim.getWidth();

        int worldIdx = MainGame.worldNum - 1;
     	int stageIdx = MainGame.adjustedStage(MainGame.worldNum, MainGame.stageNum);

     	labelAnim.paintAt(g, centerX + (measureW >> 1) + (labelW >> 1), lineY);
     	drawAligned(g, font, statsLine1, centerX, lineY, 3);
     	// Frames 0, 1 and 2 of valueAnim match the three threshold rows.
     	valueAnim.setFrameIndex(0);
     	valueAnim.paintAt(g, centerX - (measureW >> 1) - (valueW >> 1), lineY);
     	lineY += rowPitch;

     	labelAnim.paintAt(g, centerX + (measureW >> 1) + (labelW >> 1), lineY);
     	drawAligned(g, font, statsLine2, centerX, lineY, 3);
     	valueAnim.setFrameIndex(1);
     	valueAnim.paintAt(g, centerX - (measureW >> 1) - (valueW >> 1), lineY);
     	lineY += rowPitch;

     	labelAnim.paintAt(g, centerX + (measureW >> 1) + (labelW >> 1), lineY);
     	drawAligned(g, font, statsLine3, centerX, lineY, 3);
     	valueAnim.setFrameIndex(2);
     	valueAnim.paintAt(g, centerX - (measureW >> 1) - (valueW >> 1), lineY);
    }

    /**
     * Does nothing on a lost round, so rank keeps its last value then. Lower scores rank higher.
     */
    protected void evaluateRound(boolean previewOnly)
    {
       	if (!roundWon)
            return;

     	byte oldRank = MainGame.progressGrid[MainGame.worldNum - 1][MainGame.adjustedStage(MainGame.worldNum, MainGame.stageNum)];

     	int worldIdx = MainGame.worldNum - 1;
     	int stageIdx = MainGame.adjustedStage(MainGame.worldNum, MainGame.stageNum);

     	rank = 0;
     	if (roundWon)
        {
            // With totalScore 50 and thresholds 40, 30 and 20 the limits are 10, 20 and 30; a
            // score of 15 fails the first test and passes the second, so rank is 2, and 35 gives
            // 0.
            if (score <= totalScore - thresholds[worldIdx][stageIdx][0])
            	rank = 3;
            else if (score <= totalScore - thresholds[worldIdx][stageIdx][1])
            	rank = 2;
            else if (score <= totalScore - thresholds[worldIdx][stageIdx][2])
            	rank = 1;
        }

     	// With previewOnly set, the rank is computed for display but the grid is left untouched.
     	if (!previewOnly)
        	MainGame.progressGrid[worldIdx][stageIdx] = (byte)Math.max(rank, oldRank);
    }

    /**
     * These three are made with new Animation directly rather than createSprite, so clearSprites
     * does not release them.
     */
    protected static void loadBurstImages()
    {
        burstBlue = new Animation(Assets.load(131091), true);
        burstGreen = new Animation(Assets.load(131089), true);
        burstRed = new Animation(Assets.load(131090), true);
        burstBlue.setFrameSet(0, -1, true);
        burstGreen.setFrameSet(0, -1, true);
        burstRed.setFrameSet(0, -1, true);
    }

    /**
     * Needs loadBurstImages and loadStep mode 10 first. The screen point is turned into world
     * space with the shared camera values.
     */
    protected static void drawBurst(int screenX, int screenY)
    {
        ParticleSystem.setFade(150);
        int bx = screenX + offsetX - scrollX;
        int by = screenY - offsetY + baseY;
        int bh = burstImage.getAnchorX();

        int spreadLo = 2250;
        int spreadHi = 3000;
        int driftLo = 750;
        int driftHi = 1250;

        // Each pass spawns two particles per colour, 30 in all. The pair differs only in the sign
        // of the fifth argument, magnitude 750 to 1999; the sixth is always -2250 to -5249 and the
        // ninth 2 to 4.
        for (int i = 0; i < 5; i++)
        {
            ParticleSystem.spawnParticle(burstBlue, -1, bx, by,
            				  -(driftLo + randomInt(driftHi)), -(spreadLo + randomInt(spreadHi)),
            				2, bh, 2 + randomInt(3), 0, 0);
            ParticleSystem.spawnParticle(burstBlue, -1, bx, by,
            				  driftLo + randomInt(driftHi), -(spreadLo + randomInt(spreadHi)),
            				2, bh, 2 + randomInt(3), 0, 0);
            ParticleSystem.spawnParticle(burstGreen, -1, bx, by,
            				  -(driftLo + randomInt(driftHi)), -(spreadLo + randomInt(spreadHi)),
            				2, bh, 2 + randomInt(3), 0, 0);
            ParticleSystem.spawnParticle(burstGreen, -1, bx, by,
            				  driftLo + randomInt(driftHi), -(spreadLo + randomInt(spreadHi)),
            				2, bh, 2 + randomInt(3), 0, 0);
            ParticleSystem.spawnParticle(burstRed, -1, bx, by,
            				  -(driftLo + randomInt(driftHi)), -(spreadLo + randomInt(spreadHi)),
            				2, bh, 2 + randomInt(3), 0, 0);
            ParticleSystem.spawnParticle(burstRed, -1, bx, by,
            				  driftLo + randomInt(driftHi), -(spreadLo + randomInt(spreadHi)),
            				2, bh, 2 + randomInt(3), 0, 0);
        }
    }

    /**
     * Spawns ten white-tinted particles per call at the beam's base, with fifth argument
     * magnitudes of 1500 to 3999 and sixth arguments of -4500 to -10499.
     */
    private static void spawnBeamBurst()
    {
        ParticleSystem.setFade(150);
        int baseX = centerX + offsetX - scrollX;
        int bh = burstImage.getAnchorX();
        for (int i = 0; i < 5; i++)
        {
            ParticleSystem.spawnParticle(burstImage, 16777215, baseX, baseY,
            				  -(1500 + randomInt(2500)), -(4500 + randomInt(6000)),
            				2, bh, 2 + randomInt(3), 0, 0);
            ParticleSystem.spawnParticle(burstImage, 16777215, baseX, baseY,
            				  1500 + randomInt(2500), -(4500 + randomInt(6000)),
            				2, bh, 2 + randomInt(3), 0, 0);
        }
    }

    protected static void releaseBurstImages()
    {
        burstBlue = null;
        burstGreen = null;
        burstRed = null;
    }

    protected void clearTargets()
    {
       	pendingTarget = -1;
       	pendingResult = -1;
    }

    /**
     * The queued codes are turned into one-time messages by updateEffects.
     */
    protected void setTargets(int target, int result)
    {
        pendingTarget = target;
        pendingResult = result;
    }

    protected void showResultMessage(int kind)
    {
       	if (kind == 0)
       	    showMessage(new int[]{74, 75}[randomInt(2)], 0);
       	else if (kind == 1)
       		showMessage(new int[]{76, 77}[randomInt(2)], 0);
    }

    /**
     * Static, so a message once marked seen here is not shown again on any screen while the flags
     * stay set.
     */
    public static boolean[] targetsSeen = new boolean[26];
	public static boolean[] resultSeen = new boolean[6];

	/**
	 * Needs stars and the header and footer sprites from loadStep modes 7 and 8.
	 */
	protected void updateEffects(int deltaTime)
    {
       	stars[0].advance(deltaTime);
       	stars[1].advance(deltaTime);
       	stars[2].advance(deltaTime);
       	stars[3].advance(deltaTime);
       	headerAnim.advance(deltaTime);
       	footerAnim.advance(deltaTime);

       	// pairs of target code and message id, each message shown only once
       	if (pendingTarget >= 0)
        {
           	// For example, pendingTarget 9 shows message 80 the first time and marks it seen. A
           	// code that is unlisted or already seen stays pending and is checked again every call.
           	int[] pairs = {4, 78, 5, 79, 9, 80, 6, 81, 7, 82, 8, 83, 10, 84};
           	for (int i = 0; i < pairs.length; i += 2)
            {
               	if (pendingTarget == pairs[i] && !targetsSeen[pendingTarget])
                {
                   	targetsSeen[pendingTarget] = true;
                   	showMessage(pairs[i + 1], 0);
                   	pendingTarget = -1;
                   	break;
                }
            }
        }

       	if (pendingResult >= 0)
        {
           	int[] pairs = {1, 72, 2, 73};
           	for (int i = 0; i < pairs.length; i += 2)
            {
               	// There is no break here, but pendingResult becomes -1 once matched, so no later
               	// pair can match in this call.
               	if (pendingResult == pairs[i] && !resultSeen[pendingResult])
                {
                   	resultSeen[pendingResult] = true;
                   	showMessage(pairs[i + 1], 0);
                   	pendingResult = -1;
                }
            }
        }
    }

    /**
     * hasElapsed measures from this stored time, so call this again to restart the wait.
     */
    public static void markStartTime()
    {
        startTime = System.currentTimeMillis();
    }

    public static boolean hasElapsed(int ms)
    {
        return (int)(System.currentTimeMillis() - startTime) > ms;
    }

    private static long randomSeed = System.currentTimeMillis();

    // 48-bit linear congruential generator
    public static int randomInt(int bound)
    {
        // A seed of 0 is replaced from the clock before stepping.
        if (randomSeed == 0L)
            randomSeed = System.currentTimeMillis();
        // Same multiplier and addend as java.util.Random; the mask keeps the seed at 48 bits.
        randomSeed = randomSeed * 0x5deece66dL + 11L & 0xffffffffffffL;
        // The top 32 of those bits become the int before the modulo. A bound of 0 throws
        // ArithmeticException here.
        return Math.abs((int)(randomSeed >>> 16)) % bound;
    }

    /**
     * Multiplying before dividing keeps precision: scaleValue(7, 2, 3) is 21 / 2 = 10, while 7 / 2
     * * 3 would give 9. A divisor of 0 throws ArithmeticException.
     */
    public static int scaleValue(int value, int divisor, int factor)
    {
        return value * factor / divisor;
    }

    /**
     * The tests are strict, so boxes that only touch do not overlap: (0,0,10,10) and (10,0,5,5)
     * give false, but moving the second to x 9 gives true.
     */
    public static boolean overlaps(int x1, int y1, int w1, int h1,
    							   int x2, int y2, int w2, int h2)
    {
       	return x2 < x1 + w1 && x2 + w2 > x1 &&
       		   y2 < y1 + h1 && y2 + h2 > y1;
    }

    /**
     * Allocates a new array one longer on every call; the input array is left as it was.
     */
    public int[] appendInt(int[] values, int value)
    {
        int[] result = new int[values.length + 1];
        System.arraycopy(values, 0, result, 0, values.length);
        result[values.length] = value;

        return result;
    }

    public static void drawAligned(Graphics g, OutlineFont fnt, String text, int x, int y, int anchor)
    {
    	// anchor bit 2 means vertical centre: shift up by half a line and draw from the top
    	if ((anchor & 2) != 0)
        {
    		// Anchor 3 becomes 1 | 0x10 = 17 and y moves up half a line; anchors without bit 2
    		// pass through unchanged.
    		anchor = anchor & ~2 | 0x10;
    		y -= fnt.getLineHeight() >> 1;
    	}
    	fnt.drawText(g, text, x, y, anchor);
    }

    /**
     * Created lazily by createSprite and set back to null by clearSprites, so the next sprite
     * starts a new list.
     */
    private static Vector spriteList;

    /**
     * Every sprite made here is recorded so that clearSprites can release it later.
     */
    protected static Animation createSprite(int[] ids, boolean alt)
    {
       	Animation sprite = new Animation(Assets.loadFrames(ids), alt);
       	if (spriteList == null)
       		spriteList = new Vector();
       	spriteList.addElement(sprite);

       	return sprite;
    }

    protected static Animation createSprite(int id, boolean alt)
    {
        return createSprite(new int[] {id}, alt);
    }

    public static void clearSprites()
    {
       	if (spriteList != null)
        {
       		// After this, fields that still point at these sprites hold released objects, which is
       		// why releaseSprites nulls them.
       		for (int i = 0; i < spriteList.size(); i++)
                ((Animation)spriteList.elementAt(i)).release();
       		spriteList = null;
       	}
    }

    private Animation labelAnim;
    private Animation valueAnim;
    /**
     * Static like slideTweenSlot: -1 until the first beginRound, then replaced by each createTween
     * return.
     */
    private static int statsTweenSlot = -1;

    private boolean statsVisible;

    private String roundTitle;
    private String roundSubtitle;
    private String statsLine1;
    private String statsLine2;
    private String statsLine3;

    private OutlineFont statsFont = null;

    /**
     * Used only for measuring; it sets the width that drawRound reserves for the stats numbers.
     */
    private static String measureText = "= xxx";
    private static String labelPrefix = "= ";
    private static String labelSuffix = "x";

    /**
     * Static text-box state set by setWrappedText and read by drawWrappedText and drawOverlay;
     * resetTextArea empties it.
     */
    public static String[] wrappedLines;

    public static int textWidth;
    public static int textHeight;
    public static OutlineFont textFont;

    public void resetTextArea()
    {
        wrappedLines = null;
        textFont = null;
    }

    /**
     * The padding here is one border tile, half that of the popup in drawAnimation. Two lines at
     * 12 per line with an 8-high tile give textHeight 32.
     */
    public void setWrappedText(OutlineFont fnt, String text, int maxWidth)
    {
        int boxPad = borderTiles[4].getWidth();
        textWidth = 0;
        wrappedLines = Input.wrap(text, fnt, maxWidth - boxPad);

        for (int i = 0; i < wrappedLines.length; i++)
        {
            int lineW = fnt.getStringWidth(wrappedLines[i]) + boxPad;
            if (textWidth < lineW)
                textWidth = lineW;
        }
        textHeight = fnt.getLineHeight() * wrappedLines.length +
                     borderTiles[4].getHeight();
        BaseScreen.textFont = fnt;
    }

    /**
     * Needs setWrappedText first, since wrappedLines and textFont are read without checks;
     * drawOverlay checks wrappedLines before calling.
     */
    public void drawWrappedText(Graphics g, int x, int y)
    {
        MainGame.drawTileGrid(g, borderTiles, x, y, textWidth, textHeight);
        int textY = y + (borderTiles[4].getHeight() >> 1);

        for (int i = 0; i < wrappedLines.length; i++)
        {
            textFont.drawText(g, wrappedLines[i], x + (textWidth >> 1), textY, 17);
            textY += textFont.getLineHeight();
        }
    }

    /**
     * 0 to 3 as last set by evaluateRound. stepRound indexes texts with it, and drawOverlay uses
     * arrowAnims[rank - 1] only when it is above 0.
     */
    private int rank;

    protected boolean showMoveHint;
    protected boolean resultPending;
    protected boolean flagA;
    protected boolean flagB;
    protected int selection;

    protected Animation[] stars;
    protected Animation headerAnim;
    protected Animation footerAnim;

    private int pendingTarget;
    private int pendingResult;

    /**
     * States 0 to 3 play the intro fly-in, 4 and 52 wait after a loss, 50 to 57 play the win
     * sequence, 58 waits for the player and 100 means the round overlay is finished.
     */
    private int roundState;
	private int prevState;
    private int savedScroll;
    /**
     * Per-tick scroll amount, taken from the first two values of clockTween.
     */
    private int scrollStep;
    final int maxTicks = 500;
    private Tween clockTween;
    private static int unusedTimer = -1;

    /**
     * Set once the player has pressed to continue or the result sequence has finished; it changes
     * which soft keys appear and makes state 56 finish its tweens at once.
     */
    private boolean startPressed;

    public static boolean panelVisible;
    private Animation panelAnim;
    private int panelPos;

    public static boolean bannerVisible;
    private Animation bannerAnim;
    private int slideFromX;
    private int slideFromY;
    private Tween slideTween;
    private Tween dropTween;
    private Animation outlineAnim;
    private int stripX;
    private int shipOffset;
    private Animation shipAnim;
    private boolean shipVisible;
    private boolean shipMoving;
    private int shipX;
    private String roundText;
    private Tween barTween;
    public static boolean arrowVisible;
    public static Animation[] arrowAnims;
    private Tween arrowTween;
    protected static Animation burstBlue;
    protected static Animation burstGreen;
    protected static Animation burstRed;

    private static Animation burstImage;
    private static int burstTime;
    private static int burstWidth;
    private static int burstOffset;

    static long startTime;

    /**
     * Chooses the opening state: 0 for the tutorial fly-in, 50 for a won round and 52 for a lost
     * one, which also starts the result bar.
     */
    protected void startGame(boolean tutorial)
    {
       	if (!tutorial)
            MainGame.isActive = false;

       	WorldScene.tutorialActive = false;
       	panelVisible = false;
       	bannerVisible = false;
       	arrowVisible = false;
       	shipVisible = false;
       	startPressed = false;

        slideTween = new Tween();
       	dropTween = new Tween();
    	barTween = new Tween();
     	arrowTween = new Tween();

     	roundState = tutorial ? 0 : 50;

        if (tutorial)
        {
            WorldScene.tutorialActive = true;
            beginRound(true);
        }
        else if (roundWon)
           	roundText = GameCanvas2.getText(54);
        else
        {
        	roundState = 52;
           	roundText = GameCanvas2.getText(53);
           	barTween.start(slideHeight, 16, true, 2, false);
       	}

        markStartTime();
     	// Running one tick at once means state 50 moves to 51 and restarts the clock, and state 0
     	// sets up the fly-in, within this same call.
     	stepRound(0);
    }

    protected boolean continueGame()
    {
        // The first press during a won result, before state 58, skips ahead to state 56 and
        // returns false; any later press ends the round and returns true.
        if (!startPressed && roundState >= 50 && roundState != 58 && roundWon)
        {
           	roundState = 56;
           	GameCanvas2.clearSoftKeys();
          	startPressed = true;
           	panelAnim.setFrameSet(3, -1, true);
           	// The panel is placed back at half its width from the left of the view, its resting
           	// place in state 57.
           	panelPos = (panelAnim.getWidth() >> 1) + scrollX - offsetX;
            bannerVisible = false;
           	shipMoving = false;
           	sharedFlag = false;
           	return false;
       	}

       	WorldScene.tutorialActive = false;
       	endRound();
       	// First-time messages are allowed only when leaving the intro states below 50, not after a
       	// result.
       	startAnimation(roundState < 50);
    	shipVisible = false;
       	panelVisible = false;
       	bannerVisible = false;
    	roundState = 100;

    	slideTween = new Tween();
    	dropTween = new Tween();

    	return true;
    }

    protected void showRoundSoftKeys()
    {
       	GameCanvas2.clearSoftKeys();

       	// Soft key 14 shows until the result is ready; afterwards key 15 appears, with key 23
       	// added when rank is below 3.
       	if (roundState < 50 || !startPressed)
          	GameCanvas2.showSoftKey(14, 3);

       	if (roundState >= 50 && startPressed)
        {
           	GameCanvas2.showSoftKey(15, 1);
            if (rank < 3)
                GameCanvas2.showSoftKey(23, 3);

        }
    }

    /**
     * Runs one tick of the round state machine. It returns true only on the ticks that move from 2
     * to 3 and from 4 or 52 to 58; it returns false otherwise, including in the resting states 58
     * and 100.
     */
    protected boolean stepRound(int deltaTime)
    {
       	prevState = roundState;

        if (arrowVisible)
        {
        	arrowAnims[0].advance(deltaTime);
        	arrowAnims[1].advance(deltaTime);
        	arrowAnims[2].advance(deltaTime);
        }

        if (shipMoving)
            shipAnim.advance(deltaTime);

        switch (roundState)
        {
            case 0:
            {
                // The camera is moved back by 500 plus a screen width from its saved position, and
                // the ship starts one ship width left of the camera.
                savedScroll = scrollX;
                roundState = 1;
                clockTween.start(GameCanvas2.getScreenWidth(), 32, true, 2, true);
                clockTween.setPaused(true);
                // The tween is paused here, so only the spacing of its first two values is used
                // while state 1 scrolls.
                scrollStep = clockTween.valueAt(1) - clockTween.valueAt(0);
                scrollX = savedScroll - 500 - GameCanvas2.getScreenWidth();
                shipOffset = -shipAnim.getWidth();
                shipMoving = true;
            	shipVisible = true;
                shipX = scrollX - offsetX + shipOffset;
                break;
            }

            case 1:
            {
                scrollX += scrollStep;
             	shipX = scrollX - offsetX + shipOffset;
             	// The ship creeps forward by 2 per tick until it is a quarter screen ahead of the
             	// camera.
             	if (shipOffset < (GameCanvas2.getScreenWidth() >> 2))
                    shipOffset += 2;
                // Once the camera is a screen width short of its saved place, the clock tween
                // takes over the scroll and the stats panel and HUD start.
                if (scrollX >= savedScroll - GameCanvas2.getScreenWidth())
                {
                    roundState = 2;
                    clockTween.setPaused(false);
                    WorldScene.tutorialActive = false;
                    beginRound(false);
                    startAnimation(true);
                }
                break;
            }

			case 2:
			{
			    // The camera follows clockTween from a screen width back to the saved position.
			    scrollX = savedScroll - GameCanvas2.getScreenWidth() + clockTween.current();
				shipX = scrollX - offsetX + shipOffset;
				shipOffset += scrollStep;
			    if (clockTween.isDone())
				{
					roundState = 3;
					return true;
				}
			    break;
			}

			case 3:
			{
			    // The ship keeps flying right until it leaves the screen, and then the round is
			    // finished.
			    if (shipVisible)
				{
					shipX = scrollX - offsetX + shipOffset;
					if (shipX < GameCanvas2.getScreenWidth())
					    shipOffset += scrollStep;
					else
					{
				    	shipVisible = false;
				    	roundState = 100;
				    }
				}
				break;
			}

            case 4:
            case 52:
            {
            	// Waits at least 2000 ms and for the bar to finish before resting in state 58.
            	if (hasElapsed(2000) && barTween.isDone())
              	{
                    roundState = 58;
                    return true;
                }
            	break;
           	}

        	case 50:
            {
                roundState = 51;
                markStartTime();
                break;
            }

            case 51:
            {
                // This tick resets the beam, shows message 54 and brings in the panel from one
                // panel width left of the view, with the ship at the camera.
                resetCounters();
                roundState = 53;
                showMessage(54, 0);
                bannerVisible = false;
                panelPos = scrollX - offsetX - panelAnim.getWidth();
                panelAnim.setFrameSet(0, -1, true);
                panelVisible = true;
                shipX = scrollX + offsetX;
                shipMoving = true;
                shipVisible = true;
                break;
            }

            case 53:
            {
				// The beam grows and fades through accumulateTime while the panel moves right by 3
				// per tick and the ship moves left by 3 until within 42 of centerX.
				accumulateTime(deltaTime);
				panelAnim.advance(deltaTime);
				panelPos += 3;
				if (shipX > centerX + 42)
				    shipX -= 3;
				else
				    shipMoving = false;
				// When the panel reaches centerX its frame set follows the rank: 1 for rank 3, 2
				// otherwise.
				if (panelPos >= centerX)
				{
				    roundState = 54;
				    stripX = GameCanvas2.getScreenWidth();
				    if (rank < 3)
				    	panelAnim.setFrameSet(2, -1, true);
					else
				    	panelAnim.setFrameSet(1, -1, true);
					sharedFlag = false;
				}
				break;
            }

            case 54:
            {
            	panelAnim.advance(deltaTime);

                stripX -= GameCanvas2.getScreenWidth() >> 3;

                // With rank 3 the strip keeps sliding until it has passed its own width off the
                // left; lower ranks move on in this same tick.
                if (rank >= 3 && stripX >= -outlineAnim.getWidth())
                    break;

                roundState = 56;

                panelAnim.setFrameSet(5, -1, true);

                slideFromX = panelPos;

                slideFromY = baseY - panelAnim.getHeight();

               	// The banner slides from the panel to the ship's middle while dropTween moves it
               	// vertically from just above the panel.
               	slideTween.start(shipX + (shipAnim.getWidth() >> 1) - slideFromX, 32, true, 0, true);

               	slideTween.base = slideFromX;

               	dropTween.start(-32, 32, true, 3, true);

               	dropTween.base = slideFromY;

        	    bannerVisible = true;

                markAnimationEnd();
                break;
            }

            case 56:
            {
            	roundState = 57;

            	arrowVisible = true;

               	// rank indexes this four-entry list directly, so it must be 0 to 3.
               	roundText = GameCanvas2.getText(new int[] {52, 57, 56, 55}[rank]);

               	barTween.start(slideHeight, 16, true, 2, false);
               	arrowTween.start(slideHeight, 32, true, 2, false);

               	// After continueGame skips ahead, these tweens finish at once so the result
               	// appears without animation.
               	if (startPressed)
                {
               		barTween.finish();
               		arrowTween.finish();
                    slideTween.finish();
               	}
                break;
            }

            case 57:
            {
                panelAnim.advance(deltaTime);

               	// The panel moves back left by 3 per tick until it is half its width from the left
               	// edge of the view.
               	if (panelPos - scrollX + offsetX > panelAnim.getWidth() >> 1)
               	    panelPos -= 3;

               	boolean windowClosed = panelPos - scrollX + offsetX <= panelAnim.getWidth() >> 1;

               	bannerVisible = !slideTween.isDone();

               	// State 58 is reached only when the bar is done, the banner slide has ended and
               	// the panel is back in place.
               	if (barTween.isDone() && !bannerVisible && windowClosed)
               	{
                    roundState = 58;
                    panelAnim.setFrameSet(3, -1, true);

                    if (rank < 3)
                    {
                    	// Below rank 3, one of three messages is picked at random and filled with
                    	// the score limit for rank 3, then wrapped for drawing in state 58.
                    	String msg = GameCanvas2.getText(new int[] {85, 86, 87}[randomInt(3)]);

                        int worldIdx = MainGame.worldNum - 1;
                        int stageIdx = MainGame.adjustedStage(MainGame.worldNum, MainGame.stageNum);

                        String wrapped = GameCanvas2.formatText(msg,
                        	new String[] { "" + (totalScore - thresholds[worldIdx][stageIdx][0]) });
                    	setWrappedText(font, wrapped, GameCanvas2.getScreenWidth() - (panelAnim.getWidth() << 1));
                    }

                    startPressed = true;
                    showRoundSoftKeys();
                }
                break;
            }

            case 58:
                return false;

            case 100:
                return false;
        }

        return false;
    }

    /**
     * screen false draws world-space items shifted by the camera; screen true draws fixed overlays
     * on top. Nothing is drawn once the round is finished.
     */
    public void drawOverlay(Graphics g, boolean screen)
    {
       	if (roundState == 100)
            return;

       	if (!screen)
        {
           	if (panelVisible)
            {
               	panelAnim.paintAt(g, panelPos - scrollX + offsetX, baseY);
            }

           	if (bannerVisible)
            {
           		int cx = slideFromX;
           		int cy = slideFromY;

           		// Before slideTween starts, the banner waits at its starting point.
           		if (slideTween.started)
                {
           			cx = slideTween.current();
           			cy = dropTween.current();
       			}

           		if (bannerAnim != null)
           			bannerAnim.paintAt(g, cx - scrollX + offsetX, cy);
           	}

           	if (shipVisible)
           	    shipAnim.paintAt(g, shipX - scrollX + offsetX, GameCanvas2.getScreenHeight());

           	if (arrowVisible && rank > 0)
            {
           		// The arrow rides with the arrow tween until the bar tween finishes, then sits at
           		// the screen middle.
           		int offY = (!barTween.isDone()) ?
           					arrowTween.current() - slideHeight : 0;

               	arrowAnims[rank - 1].paintAt(g, GameCanvas2.getScreenWidth() >> 1,
               		(GameCanvas2.getScreenHeight() >> 1) + offY);
       		}
       	}
       	else
        {
       		if (roundState == 54)
            {
       			// The clip is reset to the whole screen before the strip and panel are drawn in
       			// state 54.
       			g.setClip(0, 0, GameCanvas2.getScreenWidth(),
       					      GameCanvas2.getScreenHeight());

       			outlineAnim.paintAt(g, stripX, GameCanvas2.getScreenHeight());
       			panelAnim.paintAt(g, panelPos - scrollX + offsetX, baseY);
       		}

       		if (barTween != null && barTween.started)
            {
           		int offY = (!barTween.isDone()) ?
           					barTween.current() - slideHeight : 0;

       			MainGame.drawBar(g, (GameCanvas2.getScreenHeight() >> 1) + offY);

           		if (arrowVisible && rank > 0)
                   	arrowAnims[rank - 1].paintAt(g, GameCanvas2.getScreenWidth() >> 1, (GameCanvas2.getScreenHeight() >> 1) + offY);

               	drawAligned(g, headerFont, roundText, GameCanvas2.getScreenWidth() >> 1,
           				     (GameCanvas2.getScreenHeight() >> 1) + offY, 3);
            }

       		// The wrapped message sits above the bottom soft-key line, one font height plus the
       		// box height up from the bottom.
       		if (roundState == 58 && wrappedLines != null)
           		drawWrappedText(g, 32, (GameCanvas2.getScreenHeight() - GameCanvas2.getFontHeight() - textHeight));
       	}
    }

    /**
     * Called when the win sequence starts, so each beam animation starts from zero width.
     */
    public void resetCounters()
    {
        burstTime = 0;
        burstWidth = 0;
        burstOffset = 0;
    }

    public void accumulateTime(int deltaTime)
    {
        burstTime += deltaTime;
        int riseEnd = 250;
        int holdEnd = 300;
        burstImage.advance(deltaTime);

        // the beam widens until riseEnd, holds until holdEnd and narrows until 500
        if (burstTime > 500)
        {
            burstTime = 500;
            burstOffset = 0;
            burstWidth = 0;
        }
        else if (burstTime < riseEnd)
        {
            // The beam widens during the rise, narrows after the hold, and stays at zero once
            // burstTime passes 500. At burstTime 125 the width is 125*69/250 = 34 and the offset is 6.
            // At 400 the width is 100*69/200 = 34.
            burstWidth = burstTime * 69 / riseEnd;
            burstOffset = burstTime * 13 / riseEnd;
            // Particles spawn only while the beam rises or holds, once per call.
            spawnBeamBurst();
        }
        else if (burstTime < holdEnd)
        {
            burstWidth = 69;
            burstOffset = 13;
            spawnBeamBurst();
        }
        else
        {
            // At 300 this gives 200*69/200 = 69, matching the hold, and at 450 it gives 50*69/200
            // = 17.
            burstWidth = (500 - burstTime) * 69 / (500 - holdEnd);
            burstOffset = (500 - burstTime) * 13 / (500 - holdEnd);
        }
    }

    public void drawFlash(Graphics g)
    {
        // The beam shows only in states 51 and 53. The inner band is narrower by burstOffset on
        // each side: width 69 with offset 13 gives an inner band 43 wide.
        if (roundState == 51 || roundState == 53)
        {
            g.setColor(-1430524161);
            g.fillRect(centerX - (burstWidth >> 1) - scrollX + offsetX, 0, burstWidth, baseY);
            g.setColor(-1711276033);
            g.fillRect(centerX - (burstWidth >> 1) + burstOffset - scrollX + offsetX, 0, burstWidth - (burstOffset << 1), baseY);
        }
    }
}
