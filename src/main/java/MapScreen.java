/*
 * Runs a world map screen entirely through static state: loadGroup builds sprite groups 0 to 7,
 * initialize picks a preview mode that moves between worlds or a focused mode that moves between
 * stages and seeds the selection from MainGame, and unloadAll releases everything. onKeyEvent
 * either queues a select or back code in pendingKey or moves the selection at once through
 * navigate. Each frame, update writes the selection back into MainGame, consumes the queued key,
 * advances animations and eases a camera point toward the selection, and paint draws the map,
 * stage bar and header around that point. Every group must be loaded before initialize, update or
 * paint, which read the sprites without null checks.
 */
import javax.microedition.lcdui.Graphics;

public class MapScreen {

    // Tap regions captured last paint (left soft key, right soft key).
    private static int softKeyLeftX, softKeyLeftY;
    private static int softKeyRightX, softKeyRightY;
    /**
     * Number of indices loadGroup understands (0 to 7), so a loader can call loadGroup once for
     * each index below getGroupCount().
     */
    private static final int GROUP_COUNT = 8;

    /**
     * background frames 0 to 9 supply the world anchor points and frames 10 onward supply the
     * stage points that initialize copies into the position arrays.
     */
    private static Animation background, cursor, lockOverlay;
    /**
     * Ten entries, one per world; update animates only the current world's slot and holds the
     * others on frame 0.
     */
    private static Animation[] slots;
    private static Animation[] headerButtons;
    private static Animation[] navButtons;
    /**
     * Indexed [world][tone]; drawNode uses tone 0 for a normal stage, 1 for a locked stage and 2
     * for a normal world's first stage.
     */
    private static Animation[][] levelButtons;
    private static Animation markerIcon, connector, focusRing;
    /**
     * Entries 0 to 9 are per-world stage dots, entry length-2 is the locked dot and entry length-1
     * is the completion overlay, as paint indexes them.
     */
    private static Animation[] nodeIcons;
    /**
     * A duplicate of the current world's dot, so its animation advances apart from the shared icon
     * drawn for every other dot.
     */
    private static Animation currentNode;
    /**
     * World anchor points in map coordinates, read from background frames 0 to 9.
     */
    private static int[] xPositions, yPositions;
    /**
     * Stage points per world in map coordinates; row w has MainGame.stageCount(w + 1) entries.
     */
    private static int[][] rowXs, rowYs;
    private static String currentLabel, statusText;
    /**
     * currentLevel and currentIndex are 0-based, while MainGame.worldNum and stageNum are 1-based.
     * lastLevel is the world last entered in focused mode, so re-entering the same world keeps the
     * stored stage.
     */
    private static int currentLevel, currentIndex, lastLevel;
    /**
     * While animating is set, the camera eases with divisor 24 instead of 6.
     */
    private static boolean isPreviewMode, animating;
    private static String headerText;
    /**
     * Camera focus in map coordinates; current moves toward target a step per update.
     */
    private static int targetX, targetY, currentX, currentY;
    /**
     * Tween handle, passed back into createTween so the same handle is reused; -1 until the first
     * focused entry.
     */
    private static int scrollTween = -1;
    /**
     * lastSlot is the world that currentNode was duplicated from. mode 0 is preview and 20 is
     * focused, and navigate switches on it.
     */
    private static int lastSlot, mode;
    /**
     * Queued key for update: 0 selects, 13 or 5 goes back, -1 means nothing queued.
     */
    private static int pendingKey = -1;
    /**
     * Both are set only by paint and cleared by initialize; cursorOnScreen gates select in
     * preview.
     */
    private static boolean painted, cursorOnScreen;


    /**
     * Holds no instance state; every member is static.
     */
    public MapScreen() {
    }

    public static int getGroupCount() {
        return GROUP_COUNT;
    }


    /**
     * Each index fills one group of fields, and an index outside 0 to 7 does nothing; calling an
     * index again replaces its fields' references.
     */
    public static void loadGroup(int index) {
        if (index == 0) {
            background = new Animation(Assets.load(131116), true);
        } else if (index == 1) {
            headerButtons = new Animation[2];
            headerButtons[0] = new Animation(Assets.load(65798), false);
            headerButtons[1] = new Animation(Assets.load(65798), false);
        } else if (index == 2) {
            // Ten ids, one per world, matching the 0 to 9 loops in update and paint; each id goes
            // to Assets.load as is.
            int[] ids = {-1, 131123, 131124, 131128, 131125, 131127, 131122, 131126, 131117, -1};
            slots = new Animation[ids.length];
            for (int i = 0; i < ids.length; i++) {
                slots[i] = new Animation(Assets.load(ids[i]), true);
            }
        } else if (index == 3) {
            // Two frames are loaded; initialize selects frame set 0 in preview and 1 in focused
            // mode.
            cursor = new Animation(Assets.loadFrames(new int[]{131120, 131114}), true);
            lockOverlay = new Animation(Assets.load(131119), true);
        } else if (index == 4) {
            // Ten rows of three, one row per world; column 1 uses the same id in every row and the
            // last two rows repeat the first row's ids.
            int[][] ids = {{131157, 131113, 131147}, {131143, 131113, 131155}, {131153, 131113, 131154},
                    {131148, 131113, 131150}, {131144, 131113, 131156}, {131152, 131113, 131151},
                    {131145, 131113, 131158}, {131146, 131113, 131149}, {131157, 131113, 131147},
                    {131157, 131113, 131147}};
            levelButtons = new Animation[ids.length][ids[0].length];
            for (int i = 0; i < ids.length; i++) {
                for (int j = 0; j < ids[i].length; j++) {
                    levelButtons[i][j] = new Animation(Assets.load(ids[i][j]), false);
                }
            }
        } else if (index == 5) {
            markerIcon = new Animation(Assets.load(131073), false);
            connector = new Animation(Assets.load(131142), false);
            focusRing = new Animation(Assets.load(131121), false);
        } else if (index == 6) {
            // Index 8 reuses index 0's id; indexes 10 and 11 are the locked dot and the completion
            // overlay that paint reaches through length-2 and length-1.
            nodeIcons = new Animation[12];
            nodeIcons[0] = new Animation(Assets.load(131137), true);
            nodeIcons[1] = new Animation(Assets.load(131140), true);
            nodeIcons[2] = new Animation(Assets.load(131133), true);
            nodeIcons[3] = new Animation(Assets.load(131135), true);
            nodeIcons[4] = new Animation(Assets.load(131134), true);
            nodeIcons[5] = new Animation(Assets.load(131139), true);
            nodeIcons[6] = new Animation(Assets.load(131132), true);
            nodeIcons[7] = new Animation(Assets.load(131136), true);
            nodeIcons[8] = new Animation(Assets.load(131137), true);
            nodeIcons[9] = new Animation(Assets.load(131138), true);
            nodeIcons[10] = new Animation(Assets.load(131115), true);
            nodeIcons[11] = new Animation(Assets.load(131141), true);
        } else if (index == 7) {
            navButtons = new Animation[2];
            navButtons[0] = new Animation(Assets.load(65685), true);
            navButtons[1] = new Animation(Assets.load(65687), true);
        }
    }

    /**
     * Every group must have been loaded, since each field is dereferenced without a null check,
     * and a second call would hit the nulled fields.
     */
    public static void unloadAll() {
        background.release();
        background = null;
        headerButtons[0].release();
        headerButtons[1].release();
        headerButtons = null;
        for (int i = 0; i < slots.length; i++) {
            slots[i].release();
        }
        slots = null;
        cursor.release();
        cursor = null;
        lockOverlay.release();
        lockOverlay = null;
        for (int i = 0; i < levelButtons.length; i++) {
            for (int j = 0; j < levelButtons[i].length; j++) {
                levelButtons[i][j].release();
            }
        }
        levelButtons = null;
        markerIcon.release();
        markerIcon = null;
        connector.release();
        connector = null;
        focusRing.release();
        focusRing = null;
        for (int i = 0; i < nodeIcons.length; i++) {
            nodeIcons[i].release();
        }
        nodeIcons = null;
        navButtons[0].release();
        navButtons[1].release();
        navButtons = null;
    }

    /**
     * kind 3 queues the raw key for update; kind 0 maps it to a navigation code and moves the
     * selection at once; any other kind is ignored.
     */
    public static void onKeyEvent(int key, int kind) {
        if (kind == 3) {
            pendingKey = key;
        }
        if (kind == 0) {
            int nav = GameCanvas2.mapKeyCode(key);
            // Mapped code 53 is turned into the select code 0, which update consumes on the next
            // frame.
            if (nav == 53) {
                pendingKey = 0;
            }
            navigate(nav, key);
        }
    }

    /**
     * Mapped code 52 steps back and 54 steps forward; in preview it moves by world, in focused
     * mode by stage.
     */
    private static void navigate(int button, int key) {
        switch (mode) {
            case 0:
                switch (button) {
                    case 52:
                        // Clamps to worlds 0 through maxWorld-1, so locked worlds can't be
                        // reached; clearing animating makes the camera follow at the faster
                        // divisor.
                        if (currentLevel > 0) {
                            currentLevel--;
                            currentLabel = GameCanvas2.getText(MainGame.worldTitleIds[currentLevel]);
                        }
                        animating = false;
                        break;
                    case 54:
                        if (currentLevel < MainGame.maxWorld - 1) {
                            currentLevel++;
                            currentLabel = GameCanvas2.getText(MainGame.worldTitleIds[currentLevel]);
                        }
                        animating = false;
                        break;
                }
                // With introDone set, raw key 42 unlocks one more world, up to 10.
                if (MainGame.introDone && key == 42 && MainGame.maxWorld < 10) {
                    MainGame.maxWorld++;
                }
                break;
            case 20:
                switch (button) {
                    case 52:
                        // Stepping back from stage 0 crosses into the previous world's last stage:
                        // at world index 2, stage 0, it moves to world 1 with index stageCount(2)
                        // - 1.
                        if (currentIndex > 0) {
                            currentIndex--;
                        } else if (currentLevel > 0) {
                            currentLevel--;
                            currentIndex = MainGame.stageCount(currentLevel + 1) - 1;
                            currentLabel = GameCanvas2.getText(MainGame.worldTitleIds[currentLevel]);
                        }
                        // statusText is recomputed even when the selection did not move.
                        statusText = MainGame.stageName(currentLevel + 1, currentIndex + 1);
                        break;
                    case 54:
                        // Moves forward within a fully unlocked world, or within the newest world
                        // up to maxStage-1; otherwise it jumps to stage 0 of the next unlocked
                        // world, and at the newest world's last unlocked stage nothing changes.
                        if ((currentLevel < MainGame.maxWorld - 1 && currentIndex < MainGame.stageCount(currentLevel + 1) - 1)
                                || (currentLevel == MainGame.maxWorld - 1 && currentIndex < MainGame.maxStage - 1)) {
                            currentIndex++;
                        } else if (currentLevel < MainGame.maxWorld - 1) {
                            currentLevel++;
                            currentIndex = 0;
                            currentLabel = GameCanvas2.getText(MainGame.worldTitleIds[currentLevel]);
                        }
                        statusText = MainGame.stageName(currentLevel + 1, currentIndex + 1);
                        break;
                }
                // With introDone set, raw key 42 unlocks one more stage in the newest world, up to
                // its stage count.
                if (MainGame.introDone && key == 42 && MainGame.maxStage < MainGame.stageCount(MainGame.maxWorld)) {
                    MainGame.maxStage++;
                }
                break;
        }
    }

    /**
     * Enters the screen. previewMode shows the whole map overview (else a focused world view).
     */
    public static void initialize(boolean previewMode, boolean animate) {
        isPreviewMode = previewMode;
        // Slow easing is used only for an animated preview entry.
        animating = previewMode & animate;
        mode = previewMode ? 0 : 20;
        headerText = GameCanvas2.getText(MainGame.stageTitleIds[9]);
        xPositions = new int[10];
        yPositions = new int[10];
        // Requires group 0 loaded; frames 0 to 9 give one anchor per world.
        for (int i = 0; i < 10; i++) {
            FrameImage frame = background.getFrame(i);
            xPositions[i] = frame.getX();
            yPositions[i] = frame.getY();
        }
        rowXs = new int[10][];
        rowYs = new int[10][];
        int index = 0;
        // Stage frames are consecutive world by world from frame 10: if stageCount(1) is 5, world
        // 1 uses frames 10 to 14 and world 2's first stage reads frame 15.
        for (int w = 0; w < 10; w++) {
            int stages = MainGame.stageCount(w + 1);
            rowXs[w] = new int[stages];
            rowYs[w] = new int[stages];
            for (int s = 0; s < stages; s++) {
                FrameImage frame = background.getFrame(10 + index);
                rowXs[w][s] = frame.getX();
                rowYs[w][s] = frame.getY();
                index++;
            }
        }
        // Forgetting the last world makes the next focused entry reset its stage index.
        if (previewMode && animate) {
            lastLevel = -1;
        }
        currentLevel = MainGame.worldNum - 1;
        currentIndex = MainGame.stageNum - 1;
        // Entering focused mode on a different world than last time starts at stage 0, or at
        // maxStage-1 when it is the newest unlocked world; the same world keeps stageNum.
        if (!previewMode && lastLevel != currentLevel) {
            lastLevel = currentLevel;
            currentIndex = 0;
            if (currentLevel == MainGame.maxWorld - 1) {
                currentIndex = MainGame.maxStage - 1;
            }
        }
        currentLabel = GameCanvas2.getText(MainGame.worldTitleIds[currentLevel]);
        statusText = MainGame.stageName(currentLevel + 1, currentIndex + 1);
        // The right soft key code, 13 in preview and 5 in focused mode, matches the codes update
        // treats as back.
        if (previewMode) {
            GameCanvas2.showSoftKey(0, 0);
            GameCanvas2.showSoftKey(13, 0);
        } else {
            GameCanvas2.showSoftKey(0, 0);
            GameCanvas2.showSoftKey(5, 0);
        }
        // Drops any key queued before entry so it can't act on this screen.
        pendingKey = -1;
        // The camera starts exactly on the world anchor; in focused mode update then eases it
        // toward the stage point.
        targetX = xPositions[currentLevel];
        currentX = targetX;
        targetY = yPositions[currentLevel];
        currentY = targetY;
        cursor.setFrameSet(previewMode ? 0 : 1, -1, true);
        // Requires group 6 loaded; duplicating gives the focused dot its own animation state.
        currentNode = nodeIcons[currentLevel].duplicate();
        lastSlot = currentLevel;
        if (!previewMode) {
            // paint offsets the stage bar by tweenValue minus a quarter of the screen height, so
            // the offset is zero when the tween's value equals that quarter.
            scrollTween = MainGame.createTween(scrollTween, GameCanvas2.getScreenHeight() >> 2, 8, true, 2);
        }
        cursorOnScreen = false;
        painted = false;
    }

    /**
     * Advances the screen one frame. Returns -2 on select, -3 on back, else -1.
     */
    public static int update(int delta) {
        // The selection is written back every frame; preview writes only the world, and only
        // focused mode steps the tween.
        if (isPreviewMode) {
            MainGame.worldNum = currentLevel + 1;
        } else {
            MainGame.worldNum = currentLevel + 1;
            MainGame.stageNum = currentIndex + 1;
            MainGame.stepTween(scrollTween);
        }
        if (pendingKey != -1) {
            int key = pendingKey;
            pendingKey = -1;
            // In preview, select is honoured only while the cursor was on screen at the last
            // paint. cursorOnScreen is set in paint, not here. Queued keys return before any
            // animation advances.
            if (key == 0 && (!isPreviewMode || cursorOnScreen)) {
                return -2;
            }
            // Back returns -3 in either mode; any other queued code, or a select refused above, is
            // dropped because pendingKey was already cleared.
            if (key == 13 || key == 5) {
                return -3;
            }
        }
        // Only the current world's slot animates; the rest are held on frame 0.
        for (int i = 0; i < 10; i++) {
            if (i == currentLevel) {
                slots[i].advance(delta);
            } else {
                slots[i].setFrameIndex(0);
            }
        }
        cursor.advance(delta);
        navButtons[0].advance(delta);
        navButtons[1].advance(delta);
        // Preview aims at the world anchor, focused mode at the selected stage point.
        if (isPreviewMode) {
            targetX = xPositions[currentLevel];
            targetY = yPositions[currentLevel];
        } else {
            targetX = rowXs[currentLevel][currentIndex];
            targetY = rowYs[currentLevel][currentIndex];
        }
        if (targetX != currentX) {
            // Integer easing: a gap of 100 moves 16 this frame with divisor 6 (100/6), then 14,
            // and so on; a gap smaller than the divisor closes one pixel a frame.
            int step = (targetX - currentX) / (animating ? 24 : 6);
            currentX += step != 0 ? step : (targetX > currentX ? 1 : -1);
        }
        // Same easing as X, run independently, so one axis can arrive before the other.
        if (targetY != currentY) {
            int step = (targetY - currentY) / (animating ? 24 : 6);
            currentY += step != 0 ? step : (targetY > currentY ? 1 : -1);
        }
        // Slow easing ends once both axes arrive, so later moves use divisor 6.
        if (animating && targetX == currentX && targetY == currentY) {
            animating = false;
        }
        // A world change replaces the focused dot with a fresh duplicate of the new world's icon.
        if (lastSlot != currentLevel) {
            lastSlot = currentLevel;
            currentNode = nodeIcons[currentLevel].duplicate();
        }
        currentNode.advance(delta);
        return -1;
    }

    /**
     * Draws the map overview.
     */
    public static void paint(Graphics g, Input input) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight());
        // Screen point where the focus is drawn: horizontal centre and 5/8 of the height, so a 320
        // high screen gives 160 + 40 = 200.
        int stageStartX = GameCanvas2.getScreenWidth() >> 1; // x to start drawing the stage
        int stageStartY = (GameCanvas2.getScreenHeight() >> 1) + (GameCanvas2.getScreenHeight() >> 3); // y to start drawing the stage
        int stageX = currentX; // the stage world x to focus on
        int stageY = currentY; // the stage world y to focus on
        // Clamps the focus so the view stays over the background: a 240 wide screen gives
        // stageStartX 120, so with a 600 wide background stageX stays within 120 to 480.
        if (stageX < stageStartX) {
            stageX = stageStartX;
        } else if (stageX >= background.getWidth() - stageStartX) {
            stageX = background.getWidth() - stageStartX;
        }
        if (stageY < stageStartY) {
            stageY = stageStartY;
        } else if (stageY >= background.getHeight() - stageStartY) {
            stageY = background.getHeight() - stageStartY;
        }
        // Every map item is drawn at stageStart + map point - focus, turning map coordinates into
        // screen coordinates.
        background.paintAt(g, stageStartX - stageX, stageStartY - stageY); // draw world
        for (int i = 0; i < 10; i++) {
            slots[i].paintAt(g, stageStartX + xPositions[i] - stageX, stageStartY + yPositions[i] - stageY); // draw world
            // Worlds past the unlocked count get the lock overlay over their slot.
            if (i > MainGame.maxWorld - 1) {
                lockOverlay.paintAt(g, stageStartX + xPositions[i] - stageX, stageStartY + yPositions[i] - stageY); // draw world lock
            }
        }
        // Only unlocked worlds draw stage dots.
        for (int w = 0; w < MainGame.maxWorld; w++) {
            for (int s = 0; s < rowXs[w].length; s++) {
                // In the newest normal world with only its first stage unlocked, preview hides all
                // its dots and focused mode shows only stage 0.
                if (MainGame.isNormalWorld(w + 1) && w + 1 == MainGame.maxWorld && MainGame.maxStage == 1 && (isPreviewMode || s != 0)) {
                    continue;
                }
                // Dots default to the locked icon; a dot in an earlier world, or in the newest
                // world up to maxStage-1, uses its world's icon.
                int iconIndex = nodeIcons.length - 2;
                if (w < MainGame.maxWorld - 1 || (w == MainGame.maxWorld - 1 && s <= MainGame.maxStage - 1)) {
                    iconIndex = w;
                }
                nodeIcons[iconIndex].paintAt(g, stageStartX + rowXs[w][s] - stageX, stageStartY + rowYs[w][s] - stageY); // draw current world stage dot icon
                // A normal world's first stage has no progress entry, so for those worlds stage s
                // reads column s - 1: stage 3 reads progressGrid[w][2]. A value of 3 adds the
                // completion overlay.
                if (MainGame.isNormalWorld(w + 1) && s <= 0) {
                    continue;
                }
                int offset = MainGame.isNormalWorld(w + 1) ? 1 : 0;
                if (MainGame.progressGrid[w][s - offset] == 3) {
                    nodeIcons[nodeIcons.length - 1].paintAt(g, stageStartX + rowXs[w][s] - stageX, stageStartY + rowYs[w][s] - stageY); // draw stage dot icon complete
                }
            }
        }
        // The animated dot is drawn over the selected stage, so the completion overlay is drawn
        // again on top of it with the same offset rule.
        if (!isPreviewMode) {
            currentNode.paintAt(g, stageStartX + rowXs[currentLevel][currentIndex] - stageX, stageStartY + rowYs[currentLevel][currentIndex] - stageY); // draw current node
            if (!MainGame.isNormalWorld(currentLevel + 1) || currentIndex > 0) {
                int offset = MainGame.isNormalWorld(currentLevel + 1) ? 1 : 0;
                if (MainGame.progressGrid[currentLevel][currentIndex - offset] == 3) {
                    nodeIcons[nodeIcons.length - 1].paintAt(g, stageStartX + rowXs[currentLevel][currentIndex] - stageX, stageStartY + rowYs[currentLevel][currentIndex] - stageY); // draw stage dot icon complete
                }
            }
        }
        if (isPreviewMode) {
            int cx = stageStartX + xPositions[currentLevel] - stageX;
            int cy = stageStartY + yPositions[currentLevel] - stageY;
            cursor.paintAt(g, cx, cy); // draw cursor
            // Checks the cursor anchor strictly inside the screen; update honours select in
            // preview only when this was true.
            cursorOnScreen = cx > 0 && cx < GameCanvas2.getScreenWidth() && cy > 0 && cy < GameCanvas2.getScreenHeight();
        } else {
            cursor.paintAt(g, stageStartX + rowXs[currentLevel][currentIndex] - stageX, stageStartY + rowYs[currentLevel][currentIndex] - stageY); // draw cursor
        }
        // The four fills cover everything outside the ring's box in colour 15620: a 40 by 40 ring
        // with anchor 20, 20 at 120, 200 leaves the box 100 to 140 by 180 to 220 uncovered.
        if (!isPreviewMode) {
            int cx = stageStartX + rowXs[currentLevel][currentIndex] - stageX;
            int cy = stageStartY + rowYs[currentLevel][currentIndex] - stageY;
            focusRing.paintAt(g, cx, cy);
            int beginY = cy - focusRing.getAnchorY();
            int beginX = cx - focusRing.getAnchorX();
            int endY = cy + focusRing.getHeight() - focusRing.getAnchorY();
            int endX = cx + focusRing.getWidth() - focusRing.getAnchorX();
            g.setColor(15620);
            if (beginY > 0) {
                g.fillRect(0, 0, GameCanvas2.getScreenWidth(), beginY);
            }
            if (endY < GameCanvas2.getScreenHeight()) {
                g.fillRect(0, endY, GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight() - endY);
            }
            if (beginX > 0) {
                g.fillRect(0, beginY, beginX, endY - beginY);
            }
            if (endX > 0) {
                g.fillRect(endX, beginY, GameCanvas2.getScreenWidth() - endX, endY - beginY);
            }
        }
        if (!isPreviewMode) {
            g.translate(0, MainGame.tweenValue(scrollTween) - (GameCanvas2.getScreenHeight() >> 2));
            levelButtons[0][0].setFrameIndex(0);
            int labelWidth = BaseScreen.font.getStringWidth(headerText);

            // Node spacing is the wider of the stage button and the header text.
            int nodeSpace = Math.max(levelButtons[0][0].getFrame(0).getWidth(), labelWidth); // spacing between stages

            // Bar width is the screen minus twice both arrow widths, forced to an odd count of at
            // least 1 so the selection can sit centred: width 240 and arrows 20 each leave 160,
            // spacing 30 gives 5, and spacing 36 gives 4, then 3.
            int visibleStages = (GameCanvas2.getScreenWidth() - ((navButtons[0].getWidth() + navButtons[1].getWidth()) << 1)) / nodeSpace; // number of stages to display
            if ((visibleStages & 1) == 0) {
                visibleStages--;
            }
            if (visibleStages < 1) {
                visibleStages = 1;
            }
            // At a normal world's first stage only that one node is shown.
            if (MainGame.isNormalWorld(currentLevel + 1) && currentIndex == 0) {
                visibleStages = 1;
            }
            int labelY = headerButtons[0].getHeight(); // y to draw text
            int nodeY = headerButtons[0].getHeight() + BaseScreen.font.getLineHeight() + (levelButtons[currentLevel][0].getHeight() >> 1); // y to draw stages location
            // Capped by the world's stages, less the first stage of a normal world.
            int renderStages = Math.min(visibleStages, MainGame.stageCount(currentLevel + 1) - (MainGame.isNormalWorld(currentLevel + 1) ? 1 : 0)); // number of stages to draw
            MainGame.drawBar(g, nodeY); // draw background
            int[] nodes = MainGame.spreadPositions(renderStages, GameCanvas2.getScreenWidth() - ((navButtons[0].getWidth() + navButtons[1].getWidth()) << 1)); // spacing positions between stages
            int originX = navButtons[0].getWidth() << 1;
            // Window centred on the selection and clamped to the row: 10 stages, 5 shown and index
            // 8 give 8 - 2 = 6, clamped to 5, so stages 5 to 9.
            int windowStart = currentIndex - (renderStages >> 1);
            if (windowStart < 0) {
                windowStart = 0;
            } else if (windowStart > rowXs[currentLevel].length - renderStages) {
                windowStart = rowXs[currentLevel].length - renderStages;
            }
            int selectedNode = -1; // selected stage
            int totalStages = MainGame.stageCount(currentLevel + 1); // total stages to draw
            // t walks the stages and n the bar slots; it skips a normal world's first stage once
            // the selection has left it, stages before the window, and stages past the last slot.
            for (int t = 0, n = 0; t < totalStages; t++) {
                if ((t == 0 && MainGame.isNormalWorld(currentLevel + 1) && currentIndex > 0) || t < windowStart || n >= nodes.length) {
                    continue;
                }
                drawNode(g, originX + nodes[n], nodeY, t, false);
                if (t == currentIndex) {
                    selectedNode = n;
                }
                n++;
            }
            // The selected node is drawn again on top with the highlight, and its name above it;
            // 17 is Graphics.TOP | Graphics.HCENTER.
            if (selectedNode >= 0) {
                drawNode(g, originX + nodes[selectedNode], nodeY, currentIndex, true);
                BaseScreen.font.drawText(g, statusText, originX + nodes[selectedNode], labelY, 17); // draw text
            }
            // The back arrow shows when any earlier world or stage exists; its position is stored
            // in softKeyLeftX and softKeyLeftY.
            drawButton(currentLevel > 0 || currentIndex > 0, g, navButtons[0], navButtons[0].getWidth(), nodeY, 9); // draw button previous
            softKeyLeftX = navButtons[0].getWidth();
            softKeyLeftY = nodeY;
            // The next arrow shows when a later world is unlocked or the newest world has further
            // unlocked stages.
            drawButton(currentLevel < MainGame.maxWorld - 1 || (currentLevel < MainGame.maxWorld - 1 && currentIndex < rowXs[currentLevel].length - 1)
                            || (currentLevel == MainGame.maxWorld - 1 && currentIndex < MainGame.maxStage - 1),
                    g, navButtons[1], GameCanvas2.getScreenWidth() - navButtons[1].getWidth(), nodeY, 10); // draw button next
            softKeyRightX = GameCanvas2.getScreenWidth() - navButtons[1].getWidth();
            softKeyRightY = nodeY;
            // Translating by the negated total Y offset returns the vertical translation to zero.
            g.translate(0, g.getTranslateY() * -1);
        }
        headerButtons[0].paintAt(g, GameCanvas2.getScreenWidth() >> 1, 0); // draw map title
        // The shift binds after the subtraction, so the title is centred in the header: a header
        // 40 high and a 16 high line give 12.
        int titleY = headerButtons[0].getHeight() - BaseScreen.titleFont.getLineHeight() >> 1; // y draw map title
        if (titleY < 0) {
            titleY = 0;
        }
        BaseScreen.titleFont.drawText(g, currentLabel, GameCanvas2.getScreenWidth() >> 1, titleY, 17);
        // Preview draws the world arrows at the header's mid-height instead of on the stage bar.
        if (isPreviewMode) {
            int prevX = navButtons[0].getWidth();
            int nextX = GameCanvas2.getScreenWidth() - navButtons[1].getWidth();
            int arrowY = headerButtons[0].getHeight() >> 1;
            drawButton(currentLevel > 0, g, navButtons[0], prevX, arrowY, 9); // draw button previous
            softKeyLeftX = prevX;
            softKeyLeftY = arrowY;
            drawButton(currentLevel < MainGame.maxWorld - 1, g, navButtons[1], nextX, arrowY, 10); // draw button next
            softKeyRightX = nextX;
            softKeyRightY = arrowY;
        }
        // Marks that at least one frame has been drawn since initialize.
        painted = true;
    }

    private static void drawNode(Graphics g, int x, int y, int stage, boolean current) {
        // Resets tones 0 and 2 to frame 0, so a highlight left by the previous node doesn't carry
        // over.
        levelButtons[currentLevel][0].setFrameIndex(0);
        levelButtons[currentLevel][2].setFrameIndex(0);
        // A normal world's first stage uses tone 2; a stage past maxStage-1 in the newest world is
        // locked and never highlighted.
        int tone = stage == 0 && MainGame.isNormalWorld(currentLevel + 1) ? 2 : 0;
        if (currentLevel == MainGame.maxWorld - 1 && stage > MainGame.maxStage - 1) {
            tone = 1; // color locked stage
        } else if (current) {
            levelButtons[currentLevel][tone].setFrameIndex(1); // color current cursor stage
        }
        levelButtons[currentLevel][tone].paintAt(g, x, y);
        // A normal world's first stage draws the connector once a later stage there is reachable,
        // either through a later unlocked world or more than one unlocked stage.
        if (stage == 0 && MainGame.isNormalWorld(currentLevel + 1)) {
            if (currentLevel + 1 < MainGame.maxWorld || (currentLevel + 1 == MainGame.maxWorld && MainGame.maxStage > 1)) {
                connector.paintAt(g, x, y);
            }
        } else {
            // Same column offset as paint; progress 1, 2 and 3 pick marker frames 2, 1 and 0, and
            // 0 draws no marker.
            byte progress = MainGame.progressGrid[currentLevel][stage - (MainGame.isNormalWorld(currentLevel + 1) ? 1 : 0)];
            if (progress > 0) {
                markerIcon.setFrameIndex(2 - (progress - 1));
                markerIcon.paintAt(g, x, y); // draw state stage icon
            }
        }
    }

    /**
     * Draws the button when visibleEdge is set; align is not used.
     */
    private static void drawButton(boolean visibleEdge, Graphics g, Animation anim, int x, int y, int align) {
        if (visibleEdge) {
            anim.paintAt(g, x, y);
        }
    }
}
