/*
 * Runs one board round as a timed state machine on stageIndex. The intro slides a message bar in
 * and out, plays a banner animation, slides the board in and drops the tiles. Stage 6 is play,
 * stage 8 settles the board after a move, and stages 9-20 slide in end messages and wind the round
 * down. getStatusCode gets frame time from the host, groups it into ticks of at least 50 ms, and
 * steps the round through updateStage. paintContent draws the frame through renderStage. The host
 * loads assets first by calling loadStep once for each step. Effects live in the static effectPool
 * and ParticleSystem, which the board code and this screen share.
 */
import javax.microedition.lcdui.Graphics;

public class GameScene extends BaseScreen {

    /**
     * Indexed by stageIndex (0-20). introStages marks stages 0-4, where skipping jumps to
     * beginDescent. closingStages marks stages 9-20, where skipping jumps to stage 20.
     */
    public final static boolean[] introStages = {
        true, true, true, true, true, false, false, false, false, false, false,
        false, false, false, false, false, false, false, false, false, false
    };
    public final static boolean[] closingStages = {
        false, false, false, false, false, false, false, false, false, true, true,
        true, true, true, true, true, true, true, true, true, true
    };
    /**
     * Static and read as an index into introStages and closingStages, so it must stay within 0-20.
     */
    public static int stageIndex;
    private int screenWidth, screenHeight;
    /**
     * Milliseconds spent in the current stage. Each timed stage resets it to 0 when it moves on.
     */
    public static int phaseTimer; // 时间
    public static final int[] levelResourceIds = {
        65643, 65644, 65645,
        65646, 65647, 65648,
        65649, 65650, 65651,
        65652
    };
    /**
     * Filled in initSprites phase 4. renderStage shows entry 0 during the intro, 3 in stages 9-11,
     * 4 in stages 12-14 and 2 in stages 15-17.
     */
    public static String[] messages;
    /**
     * Vertical offset of the message bar from the screen centre. At -centerOffset the bar sits off
     * the top; at 0 it is centred.
     */
    private static int barOffset;
    private Animation bgSprite, midSprite, fgSprite, overlaySprite;
    public Animation targetSprite;
    /**
     * Half the screen height plus half the stripe height: the distance that moves the bar fully
     * off screen. For example, a 320 px screen with a 40 px stripe gives 180.
     */
    public static int centerOffset;
    /**
     * Grows by the elapsed milliseconds in each play tick and is passed to MainGame.countMove when
     * the round ends with roundWon set.
     */
    public static int score;
    private GameBoard board;
    public static int initialStage = 9;

    public GameScene() {
        ready = true;
        board = new GameBoard();
        initTables();
    }

    public static EffectPool effectPool;
    // Play time counted by GameBoard's timer, and how far clear particles start from the point
    // of the cleared cell (0).
    public static int elapsedTime;
    public static int particleOffset;

    @Override
    public void onInit() {
    }

    @Override
    public int getLoadStepCount() {
        // Loading takes the base-class steps plus 8 here for initSprites phases 0-7, plus
        // board.getLayerCount(). Steps beyond phase 7 match no branch and load nothing.
        return super.getLoadStepCount() + getExtraLoadSteps();
    }

    @Override
    public void loadStep(int progress) {
        // While locked, a step loads nothing, and the final step clears the lock.
        if (isLocked) {
            if (progress == getLoadStepCount() - 1) {
                isLocked = false;
            }
            return;
        }
        System.gc();
        // The base-class steps run first; the steps after them map to initSprites phases counted
        // from 0.
        if (progress < super.getLoadStepCount()) {
            super.loadStep(progress);
        } else {
            initSprites(progress - super.getLoadStepCount());
        }
    }

    @Override
    public void releaseSprites() {
        // The effects must be cleared while effectPool still exists, before it is set to null
        // below.
        isLocked = false;
        super.releaseSprites();
        bgSprite = null;
        midSprite = null;
        fgSprite = null;
        overlaySprite = null;
        targetSprite = null;

        // clearEffects uses effectPool, so it must run before the pool is dropped. Afterwards the
        // scene has no board and is not usable again.
        clearEffects();
        effectPool = null;
        messages = null;
        board.release();
        board = null;
    }

    @Override
    protected void updateSoftKeys() {

        GameCanvas2.clearSoftKeys();

        switch (screenPhase) {

            case 1:
                // Stages in neither table (5-8) show soft keys 36 and 9. The other stages show the
                // skip key 14, except for 0, 9, 12 and 15, which begin each bar sequence.
                if (!introStages[stageIndex] && !closingStages[stageIndex]) {

                    GameCanvas2.showSoftKey(36, 1);
                    GameCanvas2.showSoftKey(9, 0);
                } else {

                    if ((introStages[stageIndex] && stageIndex != 0) || (closingStages[stageIndex]
                            && (stageIndex != 9 && stageIndex != 12 && stageIndex != 15))) {
                        GameCanvas2.showSoftKey(14, 3);
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void advanceState() {

        // Every phase is handled the same way: the pending phase becomes screenPhase, -1 marks
        // that none is pending, and the board takes the current screen size.
        switch (phase) {

            default:
                screenPhase = phase;
                phase = -1;
                resetKeys();
                updateSoftKeys();

                screenWidth = GameCanvas2.getScreenWidth();
                screenHeight = GameCanvas2.getScreenHeight();
                board.setScreenSize(screenWidth, screenHeight);

                break;
        }
    }

    @Override
    public int getStatusCode(int elapsed) {

        int pressedKey, returnValue;
        // A pending phase change uses up this call, and no time is counted for it.
        if (phase != -1) {

            advanceState();
            return 0;
        }

        // paused asks for one soft-key refresh on the next call. Stage 6 sets it on entry so that
        // the play keys appear.
        if (paused) {
            updateSoftKeys();
            paused = false;
        }

        if (lastKey != -1) {

            pressedKey = lastKey;
            resetKeys();

            // Key 9 returns 1 at once, and key 36 returns 300 only during stages 5-8. Key 14 skips
            // the intro to beginDescent, or jumps from a closing stage to stage 20.
            if (pressedKey == 9) {
                return 1;
            } else if (pressedKey == 14) {

                if (introStages[stageIndex]) {
                    beginDescent();
                } else if (closingStages[stageIndex]) {
                    stageIndex = 20;
                }

            } else if (!introStages[stageIndex] && !closingStages[stageIndex] && pressedKey == 36) {
                return 300;
            }
        }

        // Short frames are banked until at least 50 ms builds up, and one tick is capped at 150
        // ms. For example, 20 ms frames give one 60 ms tick every third frame, and a 400 ms stall
        // gives a single 150 ms tick.
        pendingTime += elapsed;
        if (pendingTime < 50) {
            return 0;
        }

        if ((elapsed = pendingTime) > 150) {
            elapsed = 150;
        }
        pendingTime = 0;

        switch (screenPhase) {

            case 0: // 开局准备
                // One-time setup for a new round. Play starts at stage 0 with the bar off screen,
                // the score at 0 and the board reset.
                setPhase(1);
                // The progress display sits just past the board's right edge and one cell above
                // its top.
                board.resetProgress(board.offsetX + board.cellWidth * board.cols, board.offsetY - board.cellHeight, board.cellWidth, board.cellHeight);
                score = 0;
                fgSprite.setFrameIndex(0);
                board.resetBoard();
                phaseTimer = 0;

                centerOffset = (GameCanvas2.getScreenHeight() >> 1) + (MainGame.stripeHeight() >> 1);
                barOffset = -centerOffset;
                stageIndex = 0;
                layoutScreen();
                // The timer is started with the board height in pixels, which is the cell height
                // times the row count.
                board.startTimer(board.cellHeight * board.rows);
                break;

            case 1: // 游戏
                if ((returnValue = updateStage(elapsed)) != 0) {
                    return returnValue;
                }
                break;

            default:
                break;
        }

        return 0;
    }

    @Override
    public void paintContent(Graphics g) {

        switch (screenPhase) {

            case 1:
                renderStage(g);
                break;

            default:
                break;
        }
    }

    @Override
    public void handleKey(int code, int action) {

        int key = GameCanvas2.mapKeyCode(code);
        // Only stage 6 accepts play keys. Key 53 selects the group under the cursor, and the four
        // move keys shift the cursor and redraw its highlight.
        if (stageIndex == 6) {

            if (action == 0) {
                if (key == 53) {
                    board.selectCursorGroup();
                } else if (key == 52 || key == 54
                        || key == 50 || key == 56) {
                    board.moveCursor(key);
                    highlightGroup(board.cursorX, board.cursorY);
                } else if (MainGame.introDone && code == 42) {
                    // 游戏结束
                    roundWon = true;
                    MainGame.countMove(score);
                    GameCanvas2.clearSoftKeys();
                    // Ends the round as a win, just as board completion does in updateStage, but
                    // without starting the win music.
                    stageIndex = 15;
                }
            }
        } else if (action == 0) {
            // Outside play, '5' acts like the skip soft key, with the same exceptions as
            // updateSoftKeys.
            if (key == 53) {
                if (introStages[stageIndex] && stageIndex != 0) {
                    beginDescent();
                } else if (closingStages[stageIndex]
                        && (stageIndex != 9 && stageIndex != 12 && stageIndex != 15)) {
                    stageIndex = 20;
                }

            }
        }
        // The base class handles every key after this screen does, including the keys consumed
        // above.
        super.handleKey(code, action);
    }

    public void onShow() {
        // Starts from setup: phase 0 is applied on the next getStatusCode, which then runs the
        // round setup.
        paused = true;
        setPhase(0);
        stageIndex = 0;
        updateSoftKeys();
    }

    public void onHide() {
        resetKeys();
        paused = true;
        GameMidlet.getInstance().resetTiming();
    }

    public void onPause() {
        // Pausing restarts the round: input and timing are reset, live effects are dropped and the
        // screen goes back to setup.
        onHide();
        clearEffects();
        onShow();
    }

    public int getState() {
        // Closing stages report one state, and every other stage reports the other.
        return closingStages[stageIndex] ? 65541 : 65540;
    }

    public boolean isFinished() {
        // True whenever the round logic is running (screenPhase 1), not only when the round has
        // ended.
        return screenPhase == 1;
    }

    private int getExtraLoadSteps() {
        return 8 + board.getLayerCount();
    }

    /**
     * Loads one asset group per phase, 0-7. The background, foreground and overlay sprites are
     * made only once, while the middle sprite is rebuilt each time because it depends on worldNum.
     */
    private void initSprites(int phase) {

        if (phase == 0) {
            if (bgSprite == null) {
                bgSprite = createSprite(131227, false);
            }
            int midResourceId = 131225;
            if (MainGame.worldNum == 10) {
                midResourceId = 131216;
            }
            midSprite = createSprite(midResourceId, false);
            if (fgSprite == null) {
                fgSprite = createSprite(131229, false);
            }

        } else if (phase == 1) {

            board.loadGame(null,  MainGame.worldNum - 1);

        } else if (phase == 2) {

            board.loadCursorAnim();  // 载入提示的精灵

        } else if (phase == 3) {

            board.loadProgressAnims();  // 倒计时


        } else if (phase == 4) {
            int[] textIds = {61, 59, 63, 65, 66, 63};

            if (MainGame.worldNum == 10) {
                textIds[0] = 62;
            }

            messages = new String[textIds.length];
            for (int i = 0; i < textIds.length; ++i) {
                messages[i] = GameCanvas2.getText(textIds[i]);
            }

            int[] worldNameTextIds = {182, 183, 184, 185, 186, 187, 188, 189, 190};
            // worldNameTextIds and targetResources below are indexed by worldNum - 2, so their
            // nine entries cover worldNum 2 to 10.
            messages[1] = GameCanvas2.formatText(messages[1],
                    new String[]{
                        GameCanvas2.getText(worldNameTextIds[MainGame.worldNum - 2])
                    });

        } else if (phase == 5) {
            if (overlaySprite == null) {
                overlaySprite = createSprite(131228, false);
            }

        } else if (phase == 6) {
            // initEffects must run before the first tick, because updateStage and renderStage use
            // effectPool from stage 0 onward.
            initEffects();
            board.loadTileAnims();

        } else if (phase == 7) {
            int[] targetResources = {
                131233,
                131230,
                131221,
                131231,
                131220,
                131223,
                131222,
                131218,
                131219
            };
            targetSprite = createSprite(targetResources[MainGame.worldNum - 2], false);
            targetSprite.setFrameSet(0, -1, false);

        }
    }

    private int updateStage(int elapsed) {

        // Each tick moves the board layout, the effects and the target sprite before the stage
        // step, whatever the stage.
        board.layout(elapsed);
        updateEffectPool(elapsed);
        targetSprite.advance(elapsed);
        switch (stageIndex) {

            case 0:
                phaseTimer += elapsed;
                // The bar slides in over 750 ms. For example, with centerOffset 180 and 375 ms
                // passed, the offset is -180 + 90 = -90, halfway.
                barOffset = -centerOffset + centerOffset * phaseTimer / 750;
                if (phaseTimer > 750) {
                    stageIndex = 1;
                    phaseTimer = 0;
                    GameCanvas2.clearSoftKeys();
                    GameCanvas2.showSoftKey(14, 3); // 跳过
                }
                break;

            case 1:
                phaseTimer += elapsed;
                if (phaseTimer > 2000) {
                    stageIndex = 2;
                    phaseTimer = 0;
                }
                break;

            case 2:
                phaseTimer += elapsed;
                // The bar slides out the reverse way over 750 ms, from 0 to -centerOffset.
                barOffset = -(centerOffset * phaseTimer / 750);
                if (phaseTimer > 750) {
                    stageIndex = 3;
                    phaseTimer = 0;
                    fgSprite.setFrameSet(0, 1, false);
                    overlaySprite.setFrameSet(0, 1, false);
                }
                break;

            case 3:
                bgSprite.advance(elapsed);
                midSprite.advance(elapsed);
                fgSprite.advance(elapsed);
                overlaySprite.advance(elapsed);
                // Stage 3 has no timer. It lasts until the foreground animation reaches its end.
                if (fgSprite.isFinished()) {
                    stageIndex = 4;
                    phaseTimer = 0;
                    board.scrollOffset = -board.endY;
                }
                break;

            case 4: // 游戏区域播放进入的动画效果
                phaseTimer += elapsed;
                // The board slides from -endY down to 0 over 1000 ms, and the clamp keeps a
                // long final step from passing 0.
                board.scrollOffset = -board.endY + board.endY * phaseTimer / 1000;
                if (board.scrollOffset > 0) {
                    board.scrollOffset = 0;
                }
                if (phaseTimer > 1000) {
                    stageIndex = 5;
                    phaseTimer = 0;
                    board.startIntro();
                }
                break;

            case 5:
                // 滑块掉落动画效果
                phaseTimer += elapsed;
                board.updateIntro(elapsed, 1000);
                if (phaseTimer > 1000) {
                    stageIndex = 6;
                    // paused makes the next getStatusCode show the play soft keys.
                    paused = true;
                    phaseTimer = 0;
                }
                break;

            case 6:

                board.updateCursor(elapsed);
                score += elapsed;

                // Once the pool has no active effect, the highlight of the cursor's group is
                // redrawn, so it repeats for as long as play lasts.
                if (areEffectsDone()) {
                    highlightGroup(board.cursorX, board.cursorY);
                }

                board.update(elapsed);

                // Completion is checked before the timer, so a board finished on the tick when
                // time runs out still counts as a win.
                if (board.isProgressComplete()) {
                    roundWon = true;
                    MainGame.countMove(score);  // 计算分数
                    GameCanvas2.playMusic(65541, -1);
                    GameCanvas2.clearSoftKeys();
                    stageIndex = 15;
                } else if (board.updateTimer(elapsed)) {
                    phaseTimer = 0;
                    roundWon = false;
                    stageIndex = 9;
                    GameCanvas2.clearSoftKeys();
                }

                break;

            case 8:

                // Settling after a move: each tick refills, drops and slides tiles until the
                // offset animation ends, then a hint is found and play resumes.
                board.refillTopRow();
                board.applyGravity();
                board.applySlide();
                if (!board.animateOffsets(elapsed)) { // 返回false则表示动画结束
                    board.findHint();
                    stageIndex = 6;
                }

                // The timer keeps running while the board settles. A timeout leads to the losing
                // sequence only if progress is not complete.
                if (board.updateTimer(elapsed)) {
                    if (!board.isProgressComplete()) {
                        phaseTimer = 0;
                        roundWon = false;
                        stageIndex = 9;
                        GameCanvas2.clearSoftKeys();
                    }
                }

                break;

            case 9:
                phaseTimer += elapsed;
                barOffset = -centerOffset + centerOffset * phaseTimer / 750;
                if (phaseTimer > 750) {
                    stageIndex = 10;
                    GameCanvas2.clearSoftKeys();
                    GameCanvas2.showSoftKey(14, 3); // 跳过
                    phaseTimer = 0;
                }
                break;

            case 10:
                phaseTimer += elapsed;
                if (phaseTimer > 2000) {
                    stageIndex = 11;
                    phaseTimer = 0;
                }
                break;

            case 11:
                phaseTimer += elapsed;
                barOffset = -(centerOffset * phaseTimer / 750);

                if (phaseTimer > 750) {
                    phaseTimer = 0;
                    clearEffects();
                    // Returning 2 ends the round. screenPhase and stageIndex go back to 0 so that
                    // the next run starts from setup.
                    screenPhase = 0;
                    stageIndex = 0;
                    // Returning 2 ends the round. screenPhase and stageIndex go back to 0 so the
                    // next run starts from setup.
                    return 2; // game over
                }
                break;

            case 12:

                phaseTimer += elapsed;
                barOffset = -centerOffset + centerOffset * phaseTimer / 750;
                if (phaseTimer > 750) {
                    stageIndex = 13;
                    GameCanvas2.clearSoftKeys();
                    GameCanvas2.showSoftKey(14, 3); // 跳过
                    phaseTimer = 0;
                }

                break;

            case 13:
                phaseTimer += elapsed;
                if (phaseTimer > 2000) {
                    stageIndex = 14;
                    phaseTimer = 0;
                }
                break;

            case 14:
                phaseTimer += elapsed;
                barOffset = -(centerOffset * phaseTimer / 750);

                if (phaseTimer > 750) {
                    phaseTimer = 0;
                    clearEffects();
                    screenPhase = 0;
                    stageIndex = 0;
                    // Ends the round the same way as stage 11.
                    return 2; // game over
                }
                break;

            case 15:
                phaseTimer += elapsed;
                barOffset = -centerOffset + centerOffset * phaseTimer / 750;
                if (phaseTimer > 750) {
                    stageIndex = 16;
                    GameCanvas2.clearSoftKeys();
                    GameCanvas2.showSoftKey(14, 3);
                    phaseTimer = 0;
                }

                break;

            case 16:
                phaseTimer += elapsed;
                if (phaseTimer > 2000) {
                    stageIndex = 17;
                    phaseTimer = 0;
                }
                break;

            case 17:  // fly out
                phaseTimer += elapsed;
                barOffset = -(centerOffset * phaseTimer / 750);
                if (phaseTimer > 750) {
                    phaseTimer = 0;
                    stageIndex = 18;
                }
                break;

            case 18:
                phaseTimer += elapsed;
                // The board slides down by endY over 1000 ms, the reverse of stage 4.
                board.scrollOffset = board.endY * phaseTimer / 1000;
                if (phaseTimer > 1000) {
                    board.banner.setFrameSet(0, 1, true);
                    stageIndex = 19;
                }
                break;

            case 19:
                // The finish check comes before advancing, so on the tick that moves to stage 20
                // no sprite advances.
                if (board.banner.isFinished()) {
                    stageIndex = 20;
                    break;
                }
                bgSprite.advance(elapsed);
                midSprite.advance(elapsed);
                board.banner.advance(elapsed);
                break;

            case 20:
                // Stage 20 is also where skipping leads from any closing stage except 9, 12 and
                // 15.
                clearEffects();
                screenPhase = 0;
                stageIndex = 0;
                return 2; // game over

            default:
                break;
        }
        return 0;
    }

    private void beginDescent() {
        // Skipping the intro puts the board in place with the bar hidden and starts the tile drop
        // at stage 5.
        stageIndex = 5;
        paused = true;
        phaseTimer = 0;
        barOffset = -centerOffset;
        board.startIntro();
        board.scrollOffset = 0;
    }

    private void renderStage(Graphics g) {
        // The cursor offsets are computed here but are not passed to the draw calls below.
        int vShiftX = board.cursorX * board.cellWidth;
        int vShiftY = board.cursorY * board.cellHeight;
        int midX = GameCanvas2.getScreenWidth() >> 1;
        int midY = GameCanvas2.getScreenHeight() >> 1;
        int shakeOffsetX = 0;
        // The banner is drawn first, the stage's layers next, then the message on the bar, and the
        // effects last, on top of everything.
        board.renderBanner(g, 0);
        switch (stageIndex) {

            case 0:
            case 1:
            case 2:
            case 3:
                overlaySprite.paintAt(g, midX, board.bannerY);
                bgSprite.paintAt(g, midX, board.bannerY);
                midSprite.paintAt(g, midX, board.bannerY);
                fgSprite.paintAt(g, midX, board.bannerY);
                targetSprite.paintAt(g, midX, board.bannerY);
                // The intro text rides on the bar at the same offset, so it slides in and out with
                // the bar.
                MainGame.drawBar(g, midY + barOffset);
                BaseScreen.drawAligned(g, font, messages[0], midX, midY + barOffset, 3);
                break;


            case 4: // 整个游戏区域跳下来的动画
                board.progressAnim.paintAt(g, GameCanvas2.getScreenWidth() >> 1, board.bannerY);
                board.banner.paintAt(g, midX, board.bannerY);
                targetSprite.paintAt(g, midX, board.bannerY);
                board.paintBoard(g, shakeOffsetX);
                break;

            // 掉落动画、timer重置倒计时动画
            case 5:
            case 7:
            case 8:
            case 18:
                board.progressAnim.paintAt(g, GameCanvas2.getScreenWidth() >> 1, board.bannerY);
                board.banner.paintAt(g, midX, board.bannerY);
                targetSprite.paintAt(g, midX, board.bannerY);
                board.paintBoard(g, shakeOffsetX);
                board.paintTimer(g);
                break;

            // 游戏，需要画cursor
            case 6:
                board.progressAnim.paintAt(g, GameCanvas2.getScreenWidth() >> 1, board.bannerY);
                board.banner.paintAt(g, midX, board.bannerY);
                targetSprite.paintAt(g, midX, board.bannerY);
                board.paintBoard(g, shakeOffsetX);
                board.paintCursor(g, shakeOffsetX);
                board.paintTimer(g);

                break;

            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                board.progressAnim.paintAt(g, GameCanvas2.getScreenWidth() >> 1, board.bannerY);
                board.banner.paintAt(g, midX, board.bannerY);
                targetSprite.paintAt(g, midX, board.bannerY);
                board.paintBoard(g, shakeOffsetX);
                board.paintTimer(g);
                MainGame.drawBar(g, midY + barOffset);
                break;

            case 19:
            case 20:
                bgSprite.paintAt(g, midX, board.bannerY);
                midSprite.paintAt(g, midX, board.bannerY);
                board.progressAnim.paintAt(g, GameCanvas2.getScreenWidth() >> 1, board.bannerY);
                board.banner.paintAt(g, midX, board.bannerY);
                targetSprite.paintAt(g, midX, board.bannerY);
                board.paintBoard(g, shakeOffsetX);
                break;

            default:
                break;
        }

        if (stageIndex == 9 || stageIndex == 10 || stageIndex == 11) {
            BaseScreen.drawAligned(g, font, messages[3], midX, midY + barOffset, 3);
        } else if (stageIndex == 12 || stageIndex == 13 || stageIndex == 14) {
            BaseScreen.drawAligned(g, font, messages[4], midX, midY + barOffset, 3);
        } else if (stageIndex == 15 || stageIndex == 16 || stageIndex == 17) {
            BaseScreen.drawAligned(g, font, messages[2], midX, midY + barOffset, 3);
        }

        drawEffects(g, shakeOffsetX, 0);
    }

    private void layoutScreen() {

        // baseY sits 28/320 of the screen height above the bottom edge. For example, a 320 px
        // screen gives 292 and a 240 px screen gives 219.
        baseY = GameCanvas2.getScreenHeight() - (28 * GameCanvas2.getScreenHeight() / 320);
        offsetY = 0;
    }

    // individual effects
    private static void initEffects() {
        // 100 slots, each with its own copy of the effect animation, spread over the whole screen
        // area.
        effectPool = new EffectPool(131232, 100);

        effectPool.setBounds(0, 0, GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight());
    }

    public void highlightGroup(int cursorX, int cursorY) {

        // Effects are cleared and every visited mark is reset before the flood fill, so the new
        // highlight starts fresh from the given cell.
        clearEffects();
        for (int x = 0; x < board.cols; x++) {
            for (int y = 0; y < board.rows; y++) {
                board.visited[x][y] = 0;
            }
        }
        board.groupSize = 1;
        board.floodFill(cursorX, cursorY, false, true);
    }

    public static void spawnEffect(int px, int py) {
        // Type 9 plays the effect animation once at the point and frees its slot when the
        // animation ends.
        effectPool.spawn(9, px, py);
    }

    private void updateEffectPool(int elapsed) {

        effectPool.update(elapsed);

        ParticleSystem.update(elapsed);
    }

    private void drawEffects(Graphics g, int px, int py) {

        // Particles are drawn first and the pooled effects over them. Pool effects are shifted by
        // px and py, while particles use no offset.
        ParticleSystem.paint(g, 0, 0);

        effectPool.render(g, px, py, GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight());
    }

    public static boolean areEffectsDone() {
        return effectPool.isFinished();
    }

    public static void clearEffects() {
        // Both effect stores are emptied together, so areEffectsDone reports true on the next
        // check.
        effectPool.clear();  // 将所有等待播放的动画置0
        ParticleSystem.reset();
    }
}
