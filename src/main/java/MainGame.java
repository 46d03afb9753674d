/*
 * Acts as the game's state hub. Each Scene entry point (update, paint, key, state switch, command
 * and condition) takes a numeric state or menu id and forwards it through a switch to the active
 * screen helper or menu. Progress lives in static fields that other screens also read: the
 * selected and highest unlocked world/stage, per-stage grades and results, letter counters and
 * achievement flags. saveGame and loadGame write and read these fields to the "gamedata" record in
 * one fixed field order, and the sound flag goes to a separate "settings" record. Resources load
 * and unload in numbered groups through loadStepCount, loadGroupStep and releaseGroup. The same
 * code also builds menu items, lays out a popup dialog, draws nine-slice frames and bars, and runs
 * a fixed pool of tween slots.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏状态切换与场景中枢：
 * 负责在各个状态（标志、菜单、世界/关卡选择、对局、成就、说明等）之间跳转。
 * 
 * 管理全局状态（世界/关卡解锁进度、通关统计、音效设置等），并在进入/退出状态时处理资源加载、
 * UI 绘制、音乐切换与提示文案。
 * 
 * 提供按键输入的路由入口：根据当前状态将输入转发给具体场景或菜单。
 * 提供菜单项构建流程的回调。
 */
public class MainGame implements Scene {

	// 为真时首次进入标志画面会打开声音
	public static boolean startWithSound = false;
	// 首次运行标记
	public static boolean firstRun = true;
	// 退出请求
	public static boolean exitRequested = false;

	// 是否已打开过外部链接
	public static boolean platformLinkOpened = false;

	public static Image titleImage;

	// 当前世界/关卡与已解锁的最大世界/关卡
	public static int worldNum = 1;
	public static int stageNum = 1;
	/**
	 * maxWorld and maxStage only advance in condition 61, and resetGame sets them back to 1;
	 * maxStage counts stages inside maxWorld only.
	 */
	public static int maxWorld = 1;
	public static int maxStage = 1;

	// 本次通关是否解锁了新世界、是否打的是最新关卡
	private boolean worldUnlocked;
	/**
	 * Set by condition 61 and read later by conditions 63/71, so 61 must be evaluated before them
	 * in the same flow.
	 */
	private boolean atLastStage;

	// 每个世界每个关卡的评级
	public static byte[][] progressGrid = new byte[10][12];

	/**
	 * showHints, tutorialDone and storyShown are saved and loaded by saveGame/loadGame in that
	 * order.
	 */
	private boolean showHints = true;
	private boolean tutorialDone = false;
	/**
	 * Becomes true once resource group 4 is released; after that the background fill changes and
	 * paint(g, progress) draws the framed loading box instead of the plain bar.
	 */
	private boolean loading = false;
	/**
	 * Set when state 0 is entered and passed once to MapScreen.initialize, which then clears it.
	 */
	private boolean firstSwitch;
	private boolean storyShown = false;
	private boolean canContinue = true;

	/**
	 * Indexed by worldNum - 1, so it needs one entry for each of the 10 worlds.
	 */
	public static final int[] worldTitleIds = { 181, 182, 183, 184, 185, 186, 187, 188, 189, 190 };
	/**
	 * stageName indexes this with stage - 1 in world 1 and stage - 2 in normal worlds; its 11
	 * entries cover world 9's stage 12 (index 10).
	 */
	public static final int[] stageTitleIds = { 193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203 };

	/**
	 * Loaded in group 10 from maxWorld, shown in the state 20 dialog, and released when group 10
	 * is released.
	 */
	private Animation worldBanner;

	public static final int[] mapTiles = { 3, 5, 6, 3, 0, 3, 3, 13, 6, 3, 9, 19, 3, 14, 16, 3, 36, 8, 3, 1, 2, 3, 2,
			12, 3, 7, 13, 0, 52, 0, 0, 54, 0, 0, 50, 0, 0, 56, 0 };

	/**
	 * Stored by the constructor and not read elsewhere in this class.
	 */
	private GameCanvas3 canvasRef;

	/**
	 * Built by runCommand 12 and set to null by releaseGroup 2 or 12; states 40 and 50, and load
	 * groups 2 and 12, dereference it without a null check.
	 */
	public static BaseScreen currentScreen;

	/**
	 * Created in load group 4 step 0 and advanced in state 32, so that group must load before the
	 * logo state updates.
	 */
	private Animation introAnim;

	private Image bgImage;

	// 标志画面剩余的毫秒数
	private int timeLeft = 3800;

	private Image cachedImage;

	private Animation spriteE;

	// 当前菜单
	private Input currentMenu;

	// 当前状态 id
	public static int screenId;

	// 下一帧是否检查关卡已结束
	private boolean awaitingLevelEnd;

	// 最近一次播放的音乐，避免重复播放
	private int lastMusic = -1;

	// 从外部链接界面返回时不切换音乐
	private boolean linkFollowed;

	/**
	 * Persisted as byte 3 of the "settings" record.
	 */
	private boolean soundOn;

	// 上一个状态
	private int previousState;

	private int reservedIndex = -1;

	// 作弊码按键序列
	private static final int[] cheatCode = { 51, 54, 55, 50, 51, 54, 48 };
	// 是否启用了作弊码
	private boolean cheatUnlocked;
	// 最近输入的按键（环形缓冲）
	private int[] cheatHistory;
	private int currentCheatIndex;

	// 作弊提示框及其显示时长
	private Input dialogMenu;
	private int timer;

	private boolean ready;

	private boolean hasLogo;

	/**
	 * Starts from the settings height and is refreshed when the settings screen finishes; when
	 * set, nameAt swaps the text id of item 0 in menu 3.
	 */
	private boolean lowRes = false;

	/**
	 * Settings drawable that handles updates, keys and painting for states 8, 37-39, 42 and 43.
	 */
	private Drawable settings;

	/**
	 * True only after switching to state 40 or 50; while it is false, every update asks the MIDlet
	 * to reset its time.
	 */
	public static boolean isActive;

	/**
	 * Sampled from settings in load group 3 step 0; it gates the settings reset in step 1 and
	 * answers condition 52.
	 */
	private boolean hasPressedKey;

	// 下一帧立即返回
	private boolean pendingBack;

	private OutlineFont smallFont;
	private OutlineFont mainFont;

	/**
	 * Once the splash is loaded, loadStepCount(0) returns 0, so group 0 does no further steps
	 * until hideSplash clears the flag.
	 */
	private boolean loaded;

	// 是否绘制背景图像
	private boolean drawBackground;

	/**
	 * When non-null and drawBackground is set, paintBackground draws this bitmap and a bar instead
	 * of the gradients.
	 */
	private Animation loadingBitmap;

	public static boolean introDone;

	/**
	 * Two three-piece rows: indices 0-2 draw the slider track and 3-5 its fill in the loading box.
	 */
	private Animation[] sliderSprites;
	/**
	 * Loaded together with arrowSprites, backButton and footerSprite in load group 4 step 2.
	 */
	public static Animation[] buttonSprites;
	public static Animation[] arrowSprites;
	public static Animation backButton;
	/**
	 * Drawn at the bottom-left corner in states 14 and 17; attach reserves its width for menus 14
	 * and 17.
	 */
	public static Animation footerSprite;

	// 弹出对话框
	private Input submenu;
	/**
	 * submenuIcon and subtitle describe the open popup; submenuX/Y/W/H hold its outer frame, which
	 * is larger than the submenu's own bounds.
	 */
	private Animation submenuIcon;
	private String subtitle;
	private int submenuX, submenuY, submenuW, submenuH;

	/**
	 * Hit counters per letter index, bumped by recordHit; entries 4-10 feed achievements 4-10.
	 */
	private static int[] letterCounts = new int[26];
	/**
	 * Letters used in any won round, merged from roundLetters by recordResult; achievement 22
	 * needs indices 4-10 all set.
	 */
	private static boolean[] letterSeen = new boolean[26];
	/**
	 * Allocated by resetRound; recordHit writes into it, so resetRound must run first.
	 */
	private static boolean[] roundLetters;
	/**
	 * maxRun and curRun track the longest run of hits in a round and are not saved.
	 */
	private static int maxRun;
	private static int curRun;
	/**
	 * Total recordHit calls across all rounds; saved, and achievement 19 needs at least 6.
	 */
	private static int moveCount;
	// 每个关卡的结果：0 未玩，1 胜，-1 负
	private static byte[] stageResults = new byte[120];
	/**
	 * Counts rounds that countMove accepted as finished within 40 seconds; it feeds achievements
	 * 23-27.
	 */
	private static int stagesCompleted;

	/**
	 * Index of the last achievement unlockAchievement turned on; state 19 shows it.
	 */
	private int lastAchievement;

	// 九宫格贴图的下标
	private static int tileTopLeft = 0;
	/**
	 * The nine indices lay out a 3x3 grid row by row, so center ±1 is the left/right edge and ±3
	 * the top/bottom edge; drawTileArea and drawTileGrid depend on this order.
	 */
	private static int tileTop = 1;
	private static int tileTopRight = 2;
	private static int tileLeft = 3;
	private static int tileCenter = 4;
	private static int tileRight = 5;
	private static int tileBottomLeft = 6;
	private static int tileBottom = 7;
	private static int tileBottomRight = 8;

	/**
	 * framedW/framedH come from setupLayout and padX/padY from computePadding; both read set 0 of
	 * spriteSheet.
	 */
	public static int framedW;
	public static int framedH;
	public static int padX;
	public static int padY;

	/**
	 * Set 0 holds the box tiles and set 1 the dialog tiles, each nine entries in the tile index
	 * order.
	 */
	public static Animation[][] spriteSheet;
	public static Animation[] panelSprites;
	/**
	 * Height of panelSprites[1]; frame labels straddle a box top edge by half of it.
	 */
	public static int panelHeight;
	/**
	 * Three pieces of a diagonal stripe: index 2 is the right end and index 1 the repeated step.
	 */
	private static Animation[] barSprites;

	// 补间动画槽位
	private static int tweenCapacity = 8;
	/**
	 * tweenCount is the number of slots handed out; freeSlots lists slot ids in hand-out order.
	 */
	private static int tweenCount;
	private static int[] freeSlots;
	/**
	 * Each allocated slot holds five ints: range, duration, curve, direction and current step.
	 */
	private static int[][] tweens;

	/**
	 * The fonts go into BaseScreen's static fields first, so every screen built later draws with
	 * them.
	 */
	public MainGame(GameCanvas3 instance, final OutlineFont mainFont, final OutlineFont smallFont,
			final OutlineFont titleFont) {
		this.canvasRef = instance;
		BaseScreen.font = mainFont;
		BaseScreen.headerFont = smallFont;
		BaseScreen.titleFont = titleFont;
		this.mainFont = mainFont;
		ready = false;
		hasLogo = GameCanvas2.getConfigValue(5) != null;
		settings = GameCanvas2.getSettings();
		// lowRes is true when the settings drawable reports a height of 4.
		lowRes = settings.getHeight() == 4;
		try {
			// If the font cannot be built, the IOException is swallowed and smallFont stays null;
			// menus 7 and 8 then receive null fonts.
			this.smallFont = new OutlineFont(null, null, Font.getFont(32, 0, Font.SIZE_SMALL), 0, -1);
		} catch (IOException e) {
		}

		// Saved progress is read before the sound settings, and the tween pool is reset last.
		loadGame();
		lastMusic = -1;
		loadSettings();
		resetSlots();
	}

	/**
	 * World 1 has 10 stages, world 9 has 12, world 10 has 1 and every other world has 11, which
	 * makes 100 stages in total.
	 */
	public static int stageCount(int world) {
		return world == 1 ? 10 : (world == 9 ? 12 : (world == 10 ? 1 : 11));
	}

	/**
	 * In normal worlds, stage 1 is a special entry (text 204, GameScene), so numbered stages start
	 * at 2.
	 */
	public static boolean isNormalWorld(int world) {
		return world != 1;
	}

	/**
	 * Gives the zero-based index among numbered stages; for example, world 3 stage 5 gives 3 and
	 * world 1 stage 5 gives 4.
	 */
	public static int adjustedStage(int world, int stage) {
		return isNormalWorld(world) ? stage - 2 : stage - 1;
	}

	/**
	 * World 10 always returns text 207 whatever the stage.
	 */
	public static String stageName(int world, int stage) {
		if (!isNormalWorld(world)) {
			if (world == 10) {
				return GameCanvas2.getText(207);
			}
			return GameCanvas2.getText(stageTitleIds[stage - 1]);
		}
		if (stage == 1) {
			return GameCanvas2.getText(204);
		}
		// For example, world 9 stage 12 reads stageTitleIds[10], the last entry.
		return GameCanvas2.getText(stageTitleIds[stage - 2]);
	}

	private void releaseDialog() {
		if (dialogMenu != null) {
			dialogMenu.dispose();
			dialogMenu = null;
		}
	}

	// 作弊码生效后显示的提示框
	private void layoutMenu() {
		// The box is 3/4 of the screen wide and 3/4 high less one font line; on 240x320 with
		// 16-pixel text that is 180x224.
		int width = GameCanvas2.getScreenWidth() - (GameCanvas2.getScreenWidth() >> 2);
		int height = GameCanvas2.getScreenHeight() - (GameCanvas2.getScreenHeight() >> 2) - GameCanvas2.getFontHeight();
		// 居中
		int posX = GameCanvas2.getScreenWidth() - width >> 1;
		// The shift binds after the subtraction, so these are (screen - box) / 2; the 240x320
		// example gives 30, 48.
		int posY = GameCanvas2.getScreenHeight() - height >> 1;
		// update counts this down by elapsed each frame and releases the box once it reaches 0 or
		// below.
		timer = 2000;

		// A one-item text box with style 4 that is painted only in state 0 by paintScreen.
		dialogMenu = new Input();
		dialogMenu.setup(1, 1, 3);
		dialogMenu.addTextItem(0, 1, GameCanvas2.getText(23), null, -1);
		dialogMenu.setSpacing(1, 0);
		dialogMenu.setStyle(4);
		dialogMenu.setBounds(posX, posY, width, height);
	}

	public void reset() {
		// Set only when a game screen had already finished at reset. The next update then routes
		// to 14 or 25 before any other update.
		awaitingLevelEnd = (screenId == 40 || screenId == 50) && currentScreen.isFinished();
		// Forgetting the last track makes the next updateMusic start music again even if the id
		// has not changed.
		lastMusic = -1;
	}

	/**
	 * Returns -1 to stay, 0 on the first update after unload(), a state id from the handlers
	 * below, or the codes -2 and -3 that those handlers produce.
	 */
	public int update(final int state, final int elapsed) {
		// Runs before any early return, so the tween clock keeps moving even on frames that change
		// state.
		Tween.advanceClock(elapsed);

		if (!isActive) {
			GameMidlet.requestTimeReset();
		}

		// Consumed on one frame only: the next update goes on normally.
		if (pendingBack) {
			pendingBack = false;
			return 0;
		}

		// Checked once: the game screen may still be finished, in which case it routes to 14 or
		// 25; otherwise only the music is refreshed for the current state.
		if (awaitingLevelEnd) {
			awaitingLevelEnd = false;

			if (screenId == 40 && currentScreen.isFinished()) {
				return 14;
			}
			if (screenId == 50 && currentScreen.isFinished()) {
				return 25;
			}
			updateMusic(state);
		}

		// The scroller and any open popup advance every frame, before the per-state work.
		TextScroller.update(elapsed);

		updateDialog(elapsed);

		switch (state) {
		case 32: {
			// The sound choice from startWithSound is applied only on the first logo frame ever,
			// then firstRun stops it.
			if (firstRun) {
				if (startWithSound) {
					setSound(true);
					System.out.println("-------------true----------");
				} else {
					setSound(false);
					System.out.println("-------------false----------");
				}

				firstRun = false;
			}

			introAnim.advance(elapsed);

			// A skip key sets timeLeft to 0, so the next frame's subtraction makes it negative
			// (for example 0 - 50 = -50) and the logo ends even if the animation is still playing.
			timeLeft -= elapsed;
			if (!introAnim.isFinished() && timeLeft >= 0) {
				break;
			}

			if (introAnim.isFinished()) {
				System.out.println("finished!");
			}
			return -2;
		}
		case 33: {
			// timeLeft is set to 5000 ms on entry to state 33; any skip key sets it to 0.
			timeLeft -= elapsed;
			if (timeLeft < 0) {
				return -2;
			}
			break;
		}
		case 34:
		case 35:
		case 36:
		case 41:
		case 44: {
			// A non-zero status leaves the link pages; status 1 marks a followed link so the music
			// is kept when leaving state 36.
			final int status = GameMenu.advance(elapsed);
			if (status != 0) {
				linkFollowed = (status == 1);
				return -3;
			}
			break;
		}
		case 37:
		case 38:
		case 39:
		case 42:
		case 43: {
			// getSize returns 0 while the settings screen is still running; a result of 4 switches
			// lowRes on, and any other non-zero result switches it off.
			int power = settings.getSize(elapsed);
			if (power != 0) {
				lowRes = (power == 4);
				if (state == 39) {
					return -3;
				}
				return -2;
			}
			break;
		}
		case 40: {
			// Action 1 leads to state 14 and action 300 to state 16; action 2 records the round
			// and returns -2.
			final int action = currentScreen.getStatusCode(elapsed);

			if (action == 1) {
				return 14;
			}
			if (action == 300) {
				return 16;
			}
			if (action == 2) {
				// The result is recorded except for stage 1 of a normal world, the special entry.
				if (!isNormalWorld(worldNum) || stageNum > 1) {
					recordResult(BaseScreen.roundWon);
				}
				return -2;
			}
			break;
		}
		case 45: {
			// States 45 and 46 share MapScreen but map its -3/-2 results to different next states
			// (7/8 versus 10/11).
			int action = MapScreen.update(elapsed);
			if (action == -3) {
				return 7;
			}
			if (action == -2) {
				return 8;
			}
			break;
		}
		case 46: {
			int action = MapScreen.update(elapsed);
			if (action == -3) {
				return 10;
			}
			if (action == -2) {
				return 11;
			}
			break;
		}
		case 47: {
			int action = MenuScreen.processInput(elapsed);
			if (action == -2) {
				return 33;
			}
			if (action == -3) {
				return 32;
			}
			break;
		}
		case 48: {
			// Any value other than -1 is returned as the next state unchanged.
			int phase = CreditsScreen.update(elapsed);
			if (phase != -1) {
				return phase;
			}
			break;
		}
		default:
			break;
		}

		// The box timer and tick run only when the switch above did not return, so frames that
		// change state skip them.
		if (timer > 0) {
			timer -= elapsed;
			if (timer <= 0) {
				releaseDialog();
			}
		}

		tick(elapsed);

		return -1;
	}

	/**
	 * Draws the full-screen layer for states that own the whole display; 40 and 50 need
	 * currentScreen to be set.
	 */
	public void paintLayer(final int state, final Graphics g) {
		switch (state) {
		case 37:
		case 38:
		case 39:
		case 42:
		case 43: {
			g.setColor(43520);
			g.fillRect(0, 0, GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight());
			Input.fillGradient(g, 0, 0, GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight(), 2115339, 4297238, 1);
			settings.paint(g);
			break;
		}
		case 40:
		case 50: {
			// Both game states paint through the same currentScreen object.
			currentScreen.paint(g);
			break;
		}
		case 45:
		case 46: {
			MapScreen.paint(g, currentMenu);
			break;
		}
		case 47: {
			paintBackground(g, state);
			MenuScreen.paintMenu(g);
			break;
		}
		case 48: {
			CreditsScreen.paint(g);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * The scroller and any popup are dropped first, so a dialog from the old state never carries
	 * into the new one.
	 */
	public void switchState(final int prevState, final int state, final Input menu) {
		System.out.println("switchState " + prevState + " to " + state);

		TextScroller.reset();
		clearDialog();

		switch (state) {
		case 0: {
			// Leaving state 4 saves the sound setting.
			if (prevState == 4) {
				saveSettings();
			}
			isActive = false;

			// Coming back from the link page selects item 7 of the host menu.
			if (prevState == 36) {
				menu.setSelected(7);
			}

			firstSwitch = true;
			break;
		}
		case 4:
		case 10:
		case 16:
		case 21:
			isActive = false;
			break;
		case 17: {
			storyShown = true;
			break;
		}
		// 成就详情：未解锁时使用默认图标
		case 18: {
			// Name and text are the same whether or not the achievement is unlocked; only the icon
			// changes from the locked sprite to its own cell sprite.
			int achievementIndex = MenuScreen.selectedIndex;

			String name = GameCanvas2.getText(MenuScreen.nameTextIds[achievementIndex]);
			String desc = GameCanvas2.getText(MenuScreen.descriptionTextIds[achievementIndex]);
			Animation icon = MenuScreen.lockedSprite;
			if (MenuScreen.unlocked[achievementIndex]) {
				name = GameCanvas2.getText(MenuScreen.nameTextIds[achievementIndex]);
				desc = GameCanvas2.getText(MenuScreen.descriptionTextIds[achievementIndex]);
				icon = MenuScreen.cellSprites[achievementIndex];
			}

			showDialog(menu, name, desc, icon);
			break;
		}
		case 19: {
			// Shows lastAchievement, so this state is meaningful only after unlockAchievement has
			// returned true.
			showDialog(menu, GameCanvas2.getText(103), GameCanvas2.getText(MenuScreen.nameTextIds[lastAchievement]) + ": "
					+ GameCanvas2.getText(MenuScreen.descriptionTextIds[lastAchievement]), MenuScreen.cellSprites[lastAchievement]);
			break;
		}
		case 20: {
			// Indexed by worldNum - 1, so it has one text id for each of the 10 worlds.
			int[] levelIds = { 165, 165, 166, 167, 168, 169, 170, 171, 172, 173 };
			showDialogFull(menu, GameCanvas2.getText(58), GameCanvas2.getText(levelIds[worldNum - 1]), worldBanner,
					GameCanvas2.getText(worldTitleIds[worldNum - 1]));
			break;
		}
		case 22: {
			tutorialDone = true;
			showDialog(menu, GameCanvas2.getText(61), GameCanvas2.getText(60), null);
			break;
		}
		case 33: {
			// Gives the intro screen five seconds before update returns -2.
			timeLeft = 5000;
			break;
		}
		case 36: {
			try {
				GameMidlet.instance.platformRequest("http://portal.example/go/game");
			} catch (ConnectionNotFoundException e) {
				e.printStackTrace();
			}
			// Exit is requested after the platform request whether it succeeded or printed a
			// ConnectionNotFoundException.
			GameMidlet.instance.exitRequested = true;
			break;
		}
		case 40:
		case 50: {
			isActive = true;
			break;
		}
		case 45:
		case 46: {
			// True for state 45 and false for 46; firstSwitch is true only for the first map entry
			// after state 0.
			MapScreen.initialize(state == 45, firstSwitch);
			firstSwitch = false;
			break;
		}
		case 47: {
			// Returning from the achievement detail (state 18) passes false; every other source
			// passes true.
			MenuScreen.reset(prevState != 18);
			break;
		}
		case 48: {
			CreditsScreen.start();
			break;
		}
		case 49: {
			// The world map learns whether it was opened straight from state 0.
			WorldMap.open(prevState == 0);
			break;
		}
		case 65539:
			if (maxWorld == 2) {
				showDialog(menu, GameCanvas2.getText(-2), GameCanvas2.getText(-2), null);
				break;
			}
			showDialog(menu, GameCanvas2.getText(-2), GameCanvas2.getText(-2), null);
			break;
		default:
			break;
		}

		// previousState must be stored before updateMusic, which reads it to keep the music after
		// the link page.
		this.previousState = prevState;

		// Music is left alone when a link was followed and the previous state was 36.
		if (!linkFollowed || prevState != 36) {
			updateMusic(state);
		}

		// runCommand reads toggle values from currentMenu, so it must point at the menu of the new
		// state.
		this.currentMenu = menu;
		screenId = state;
	}

	private void loadSplash() {
		// Loads the splash bitmap and switches on background drawing; hideSplash only clears the
		// loaded flag.
		loadingBitmap = new Animation(Assets.load(65797), false);
		loaded = true;
		drawBackground = true;
	}

	private void hideSplash() {
		loaded = false;
	}

	public void keyEvent(final int state, final int key, final int action) {
		// The popup sees every key first, whatever the state, and the state handler still gets the
		// same key.
		dialogKeyEvent(key, action);

		// Key codes are mapped before the comparisons with cheatCode and with the skip key.
		final int k = GameCanvas2.mapKeyCode(key);

		// 跳过标志画面的按键
		final boolean skipPressed = ((action == 0 && k == 53) || (action == 3 && GameCanvas2.getEntryType(key) == 0));

		switch (state) {
		case 0: {
			// The key sequence is read only on press events in state 0, and only when config value
			// 16 is present.
			if (action == 0 && GameCanvas2.getConfigValue(16) != null) {
				if (cheatHistory == null) {
					cheatHistory = new int[cheatCode.length];
				}

				// cheatHistory is a ring buffer of the last seven mapped keys, and the newest key
				// goes at currentCheatIndex mod 7.
				cheatHistory[currentCheatIndex % cheatCode.length] = k;
				boolean cheated = false;
				// Reading from the slot after the newest key walks the buffer oldest first;
				// "cheated" becomes true on the first mismatch, so it stays false only when all
				// seven match. Unwritten slots hold 0 and no entry of cheatCode is 0.
				for (int i = 0; i < cheatCode.length && !cheated; ++i) {
					if (cheatHistory[(currentCheatIndex + i + 1) % cheatCode.length] != cheatCode[i]) {
						cheated = true;
					}
				}
				// On a match, saveGame is blocked for the rest of the run, the intro is marked
				// done, the current screen is asked to exit, and a two-second box is shown.
				if (!cheated) {
					cheatUnlocked = true;
					introDone = true;
					BaseScreen.requestExit();
					layoutMenu();
				}
				// The index grows on every press, so the write slot keeps cycling through 0-6.
				++currentCheatIndex;
			}
			break;
		}
		case 8:
		case 37:
		case 38:
		case 39:
		case 42:
		case 43: {
			settings.keyEvent(key, action);
			break;
		}
		case 32:
		case 33: {
			// The same skip check serves the logo (32) and the intro (33) by zeroing their
			// countdown.
			if (skipPressed) {
				timeLeft = 0;
			}
			break;
		}
		case 34:
		case 35:
		case 36:
		case 41:
		case 44: {
			// The link pages take the key; GameMenu opens a link only when one is chosen.
			GameMenu.onKey(key, action);
			break;
		}
		case 40:
		case 50: {
			// Game key input goes straight to the current screen, which must exist in these
			// states.
			currentScreen.keyPressed(key, action);
			break;
		}
		case 45:
		case 46:
			MapScreen.onKeyEvent(key, action);
			break;
		case 47:
			MenuScreen.handleKey(key, action);
			break;
		case 48:
			CreditsScreen.keyPressed(key, action);
			break;
		case 49:
			WorldMap.keyPressed(key, action);
			break;
		default:
			break;
		}
	}

	/**
	 * Some conditions change state as well as answer it: 61 advances unlock progress, 63/71 move
	 * stageNum, 64/67 may unlock an achievement and 65/70 jump to the new world. Their order of
	 * evaluation therefore matters.
	 */
	public boolean checkCondition(final int id) {
		switch (id) {
		case 51:
			return false;
		case 52:
			return hasPressedKey;
		case 53:
			return false;
		case 54:
			return false;
		case 55:
			return settings.isTouched(3);
		case 56:
			return settings.isTouched(5);
		case 57:
			return false;
		case 58:
			return showHints;
		case 59:
		case 66:
			// True only on the newest world while at most its first stage is unlocked.
			if (worldNum == maxWorld) {
				return maxStage < 2;
			}
			return false;
		case 60:
			// True when the selected stage lies beyond the unlocked progress, either in a later
			// world or past maxStage in the newest world.
			return worldNum > maxWorld || (worldNum == maxWorld && stageNum > maxStage);
		// 过关后推进解锁进度
		case 61:
			// Progress advances only on a won round of the newest unlocked stage. Example: in
			// world 3 (11 stages), clearing stage 11 with maxStage 11 moves maxWorld to 4 and
			// maxStage to 1, and sets worldUnlocked. At world 10 the counters stop.
			if (BaseScreen.roundWon) {
				// Cleared on every won round, so it reports only the unlock made by this round.
				worldUnlocked = false;
				atLastStage = worldNum == maxWorld && stageNum == maxStage;

				if (atLastStage) {
					int count = stageCount(worldNum);
					// For example, in world 1 (10 stages) with maxStage 4, winning stage 4 raises
					// maxStage to 5; a win on an older stage leaves both counters unchanged.
					if (maxStage < count) {
						++maxStage;
					} else if (maxWorld < 10) {
						maxWorld++;
						maxStage = 1;
						worldUnlocked = true;
					}
				}
				return true;
			}
			return false;
		case 62:
		case 69:
			// stageCount(10) is 1, so this is true only for world 10 stage 1.
			return worldNum == 10 && stageNum == stageCount(worldNum);
		case 63:
		case 71:
			// After a new stage unlocks, stageNum follows it; the result is false when a world was
			// unlocked or when a normal world has just opened stage 2, right after its special
			// first entry.
			if (atLastStage) {
				stageNum = maxStage;
				if (isNormalWorld(worldNum) && maxStage == 2) {
					return false;
				}
				return !worldUnlocked;
			}
			return false;
		case 64:
		case 67:
			return unlockAchievement();
		case 65:
		case 70:
			if (worldUnlocked) {
				// Moves the selection to stage 1 of the newly unlocked world.
				worldNum = maxWorld;
				stageNum = 1;
			}
			return worldUnlocked;
		case 68:
			return worldNum == 2 && stageNum == 1 && !tutorialDone;
		case 72:
		case 73:
			return storyShown;
		case 74:
			// Example: lastPlayed 25 and maxWorld 4 gives 2 < 3, which is true.
			return WorldMap.lastPlayed / 10 < maxWorld - 1;
		case 75:
			return BaseScreen.roundWon;
		case 76:
			return canContinue;
		case 65543:
			return worldNum > maxWorld;
		default:
			return false;
		}
	}

	public void paintScreen(final int state, final Graphics g, final Input menu) {
		// State 21 skips the plain background and paints the game screen under an overlay, but
		// only while BaseScreen.slideTweenSlot is set.
		if (state != 21) {
			paintBackground(g, state);
		} else {
			if (BaseScreen.slideTweenSlot != -1) {
				currentScreen.paint(g);
				fillRectColor(g, -2013265920, 0, 0, GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight());
			}
		}
		if (state == 18) {
			MenuScreen.paintMenu(g);
			fillRectColor(g, -2013265920, 0, 0, GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight());
		}
		if (state == 16) {
			fillRectColor(g, -2013265920, 0, 0, GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight());
		}
		menu.paint(g);
		paintDialog(g);
		// The footer belongs to the same states 14 and 17 for which attach reserves its width.
		if (footerSprite != null && (state == 14 || state == 17)) {
			footerSprite.paintAt(g, 0, GameCanvas2.getScreenHeight());
		}
		// The box from the key sequence is painted only on state 0.
		if (state == 0 && dialogMenu != null) {
			dialogMenu.paint(g);
		}
	}

	private void paintBackground(Graphics g, final int state) {
		// The base colour depends on loading, so it changes once resource group 4 has been
		// released.
		g.setColor(loading ? 43520 : 16777215);
		g.fillRect(0, 0, GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight());

		if (drawBackground) {
			if (loadingBitmap != null) {
				// drawBar reads barSprites, which exist only after load group 4 step 6.
				loadingBitmap.paintAt(g, GameCanvas2.getScreenWidth() >> 1, GameCanvas2.getScreenHeight());
				drawBar(g, GameCanvas2.getScreenHeight() >> 1);
			} else {
				// The gradients split the screen into a main area and a bottom strip one font line
				// high.
				Input.fillGradient(g, 0, 0, GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight() - GameCanvas2.getFontHeight(), 162303, 10218495, 1);
				Input.fillGradient(g, 0, GameCanvas2.getScreenHeight() - GameCanvas2.getFontHeight(), GameCanvas2.getScreenWidth(), GameCanvas2.getFontHeight(), 4555291, 8247359, 1);
			}
		}
	}

	public void runCommand(final int state, final int command) {
		// Commands -267 to -277 pick stages 2 to 12 (stage 1 is command 9), and -256 to -265 pick
		// worlds 1 to 10.
		switch (command) {
		// 选择关卡
		case -277:
			stageNum = 12;
			break;
		case -276:
			stageNum = 11;
			break;
		case -275:
			stageNum = 10;
			break;
		case -274:
			stageNum = 9;
			break;
		case -273:
			stageNum = 8;
			break;
		case -272:
			stageNum = 7;
			break;
		case -271:
			stageNum = 6;
			break;
		case -270:
			stageNum = 5;
			break;
		case -269:
			stageNum = 4;
			break;
		case -268:
			stageNum = 3;
			break;
		case -267:
			stageNum = 2;
			break;
		// 选择世界，换世界时回到第一关
		case -265:
			// Stage 1 is forced only when the world actually changes, so choosing the current
			// world again keeps the selected stage.
			if (worldNum != 10) {
				stageNum = 1;
			}
			worldNum = 10;
			break;
		case -264:
			if (worldNum != 9) {
				stageNum = 1;
			}
			worldNum = 9;
			break;
		case -263:
			if (worldNum != 8) {
				stageNum = 1;
			}
			worldNum = 8;
			break;
		case -262:
			if (worldNum != 7) {
				stageNum = 1;
			}
			worldNum = 7;
			break;
		case -261:
			if (worldNum != 6) {
				stageNum = 1;
			}
			worldNum = 6;
			break;
		case -260:
			if (worldNum != 5) {
				stageNum = 1;
			}
			worldNum = 5;
			break;
		case -259:
			if (worldNum != 4) {
				stageNum = 1;
			}
			worldNum = 4;
			break;
		case -258:
			if (worldNum != 3) {
				stageNum = 1;
			}
			worldNum = 3;
			break;
		case -257:
			if (worldNum != 2) {
				stageNum = 1;
			}
			worldNum = 2;
			break;
		case -256:
			if (worldNum != 1) {
				stageNum = 1;
			}
			worldNum = 1;
			break;
		case 1:
		case 19:
		case 20:
		case 29:
		case 30:
		case 35:
		case 36:
			// These commands set and save the stored flag only; setSound is not called, so the
			// music type is unchanged.
			soundOn = true;
			saveSettings();
			break;
		case 2:
			BaseScreen.gameMode = 0;
			break;
		case 3:
			BaseScreen.gameMode = 1;
			break;
		case 4:
			BaseScreen.gameMode = 2;
			// Mode 2 starts a screen at once by running command 12 itself.
			runCommand(state, 12);
			break;
		case 5:
		case 37:
		case 41:
			exitRequested = true;
			break;
		case 6:
			showHints = false;
			break;
		case 9:
			stageNum = 1;
			break;
		case 12:
			// The old screen is dropped and collected before the new one is allocated, so the two
			// are not held at once.
			currentScreen = null;
			System.gc();
			// Example: world 3 stage 1 in mode 0 builds a GameScene, while world 1 stage 1 or any
			// stage in mode 2 builds a LevelScreen.
			if (stageNum == 1 && isNormalWorld(worldNum) && BaseScreen.gameMode != 2) {
				currentScreen = new GameScene();
			} else {
				currentScreen = new LevelScreen();
			}
			currentScreen.start();
			break;
		case 17:
		case 27:
			// Commands 17/27 and 21/31 act on currentScreen, which must exist.
			currentScreen.restart();
			break;
		case 18:
		case 28:
		case 34: {
			// Command 34 reads toggle 0 and commands 18/28 read toggle 1, matching configureMenu,
			// which fills value 0 of menu 4 and value 1 of menu 10.
			int selection = command == 34 ? 0 : 1;
			setSound(currentMenu.getValue(selection) != 0);
			GameCanvas2.playMusic(65539, 1);
			if (command == 18) {
				saveSettings();
			}
			break;
		}
		case 21:
		case 31:
			currentScreen.resume();
			break;
		case 38:
			resetGame();
			break;
		case 39:
			System.out.println("\u5f00---------\u5f00");
			setSound(true);
			break;
		case 40:
			System.out.println("\u5173---------\u5173");
			setSound(false);
			break;
		default:
			break;
		}
	}

	public String nameAt(final int menuId, int textId, final int itemIndex) {
		if (menuId == 3) {
			// Returns null for items 10 and 12 of menu 0 and takes the label of item 0 from
			// settings; every other item uses its text id.
			if (itemIndex == 0 && lowRes) {
				textId = -2;
			}
		} else if (menuId == 0) {
			if (itemIndex == 0) {
				return settings.getLabel();
			}
			if (itemIndex == 10) {
				return null;
			}
			if (itemIndex == 12) {
				return null;
			}
		}

		return GameCanvas2.getText(textId);
	}

	public void configureMenu(final int menuId, final Input menu, final int step) {
		if (step != 0) {
			if (step == 1) {
				switch (menuId) {
				case 7:
				case 8:
					menu.setFonts(null, smallFont, smallFont);
					break;
				default:
					break;
				}
			} else if (step == 2) {
				// The toggle shows 0 when the music type is 0, the off value that setSound uses,
				// and 1 otherwise.
				int v = GameCanvas2.getMusicType() == 0 ? 0 : 1;
				switch (menuId) {
				case 4:
					menu.setValue(0, v);
					break;
				case 10:
					menu.setValue(1, v);
					break;
				case 65536:
					// The lists are zero-based, so world n and stage n select item n - 1; wrapping
					// lets the selection cycle.
					menu.setSelected(worldNum - 1);
					menu.setWrap(true);
					break;
				case 65537:
					menu.setSelected(stageNum - 1);
					menu.setWrap(true);
					break;
				default:
					break;
				}
			}
		}
	}

	public boolean isSolid(final int menuItem) {
		switch (menuItem) {
		case 8:
		case 9:
			return false;
		default:
			return true;
		}
	}

	public boolean inBounds(final int menuId, final int menuItem) {
		// Item 1 is in bounds for menus 0 and 2 and item 11 for menu 8; every other pair is not.
		if (menuItem == 1) {
			return menuId == 0 || menuId == 2;
		}
		if (menuItem == 11) {
			return menuId == 8;
		}
		return false;
	}

	public int loadStepCount(final int group) {
		// Gives how many loadGroupStep calls each group needs; groups 2 and 12 ask currentScreen,
		// so runCommand 12 must have built it first.
		switch (group) {
		case 0:
			return loaded ? 0 : 1;
		case 2:
			return currentScreen.getLoadStepCount();
		case 3:
			return 4;
		case 4:
			// At least 20 steps, so steps 0-7 of the shared asset loading below always run
			// alongside the credits steps.
			return Math.max(20, CreditsScreen.getLoadSteps());
		case 6:
			return MenuScreen.getCellCount();
		case 8:
			// At least one step, so the save on step 0 of group 8 happens even with no map groups.
			return Math.max(1, MapScreen.getGroupCount());
		case 10:
			return 1;
		case 12:
			return Math.max(WorldMap.getLoadSteps(), currentScreen.getLoadStepCount());
		default:
			return 0;
		}
	}

	// 分步加载资源
	public void loadGroupStep(final int group, final int step) {
		// Step 0 of groups 0, 2 and 8 saves progress before loading, so switching into those
		// groups persists it.
		switch (group) {
		case 0:
			if (!loaded) {
				loadSplash();
			}
			if (step == 0) {
				saveGame();
			}
			break;
		case 2:
			if (step == 0) {
				saveGame();
			}
			currentScreen.loadStep(step);
			// Clears any pending end-of-level check set by reset, because a fresh screen is
			// loading.
			awaitingLevelEnd = false;
			break;
		case 3:
			if (step == 0) {
				// Step 0 only samples the flag; the reset in step 1 depends on it.
				hasPressedKey = settings.isTouched(2);
				break;
			}
			if (step == 1 && hasPressedKey) {
				settings.reset();
			}
			break;
		case 4:
			// The credits load on every step; steps 0-7 also load one batch of shared assets each.
			CreditsScreen.load(step);
			if (step == 0) {
				introAnim = new Animation(Assets.load(131283), false);
				break;
			}
			if (step == 1) {
				loadImageCache();
				break;
			}
			if (step == 2) {
				footerSprite = new Animation(Assets.load(131093), false);
				backButton = new Animation(Assets.load(65798), false);
				buttonSprites = new Animation[6];
				buttonSprites[0] = new Animation(Assets.load(131081), false);
				buttonSprites[1] = new Animation(Assets.load(131082), false);
				buttonSprites[2] = new Animation(Assets.load(131083), false);
				buttonSprites[3] = new Animation(Assets.load(131078), false);
				buttonSprites[4] = new Animation(Assets.load(131079), false);
				buttonSprites[5] = new Animation(Assets.load(131080), false);
				arrowSprites = new Animation[3];
				arrowSprites[0] = new Animation(Assets.load(131084), false);
				arrowSprites[1] = new Animation(Assets.load(131085), false);
				arrowSprites[2] = new Animation(Assets.load(131086), false);
				break;
			}
			// 九宫格边框的两套贴图
			if (step == 3) {
				// Both arrays list tiles in the tileTopLeft..tileBottomRight order.
				int boxTiles[] = { 131175, 131169, 131170, 131177, 131173, 131176, 131172, 131174, 131171 };
				int dialogTiles[] = { 131184, 131185, 131179, 131183, 131180, 131181, 131178, 131182, 131186 };

				spriteSheet = new Animation[2][boxTiles.length];

				for (int index = 0; index < boxTiles.length; ++index) {
					spriteSheet[0][index] = new Animation(Assets.load(boxTiles[index]), false);
					spriteSheet[1][index] = new Animation(Assets.load(dialogTiles[index]), false);
				}
				break;
			}
			if (step == 4) {
				int widgets[] = { 131166, 131167, 131168, 131161, 131162, 131163, 131164, 131165 };
				panelSprites = new Animation[widgets.length];

				for (int index = 0; index < widgets.length; ++index) {
					panelSprites[index] = new Animation(Assets.load(widgets[index]), false);
				}

				// panelSprites 0-2 form the label row that drawLabel uses, 3-5 the header row of
				// the loading box, and 6 and 7 are single pieces painted at its right corners.
				panelHeight = panelSprites[1].getHeight();
				break;
			}
			// 进度条贴图
			if (step == 5) {
				int slider[] = { 131208, 131209, 131210, 131205, 131206, 131207 };
				sliderSprites = new Animation[slider.length];

				for (int index = 0; index < slider.length; ++index) {
					sliderSprites[index] = new Animation(Assets.load(slider[index]), false);
				}
				break;
			}
			if (step == 6) {
				barSprites = new Animation[3];
				barSprites[0] = new Animation(Assets.load(65794), false);
				barSprites[1] = new Animation(Assets.load(65795), false);
				barSprites[2] = new Animation(Assets.load(65796), false);
				break;
			}
			if (step == 7) {
				// Padding is read from the set 0 tiles, so this step must come after step 3.
				computePadding();
			}
			break;
		case 6:
			MenuScreen.loadStage(step);
			break;
		case 8:
			if (step == 0) {
				saveGame();
			}
			MapScreen.loadGroup(step);
			break;
		case 10: {
			// Indexed by maxWorld - 1, so the banner shows the highest unlocked world, not the
			// selected one.
			int banners[] = { 131284, 131289, 131290, 131288, 131286, 131287, 131292, 131291, 131284, 131284, 131284 };
			worldBanner = new Animation(Assets.load(banners[maxWorld - 1]), true);
			break;
		}
		case 12:
			WorldMap.load(step);
			currentScreen.loadStep(step);
			break;
		default:
			break;
		}
	}

	// 释放资源
	public void releaseGroup(final int group, final int nextGroup) {
		// Group 4's static sprite arrays stay loaded, because the loading box in paint() keeps
		// drawing with them after loading becomes true.
		switch (group) {
		case 0:
			hideSplash();
			break;
		case 2:
			currentScreen.releaseSprites();
			// When group 6 comes next, the screen object is kept after its sprites are released.
			if (nextGroup != 6) {
				// Releasing group 2 any other way drops the screen, so the next use needs
				// runCommand 12 again.
				currentScreen = null;
			}
			break;
		case 4:
			introAnim = null;
			bgImage = null;
			cachedImage = null;
			spriteE = null;
			CreditsScreen.unload();
			loading = true;
			break;
		case 6:
			MenuScreen.releaseAll();
			break;
		case 8:
			MapScreen.unloadAll();
			break;
		case 10:
			worldBanner.release();
			worldBanner = null;
			break;
		case 12:
			WorldMap.unload();
			currentScreen.releaseSprites();
			currentScreen = null;
			break;
		default:
			break;
		}
	}

	public int getHeight(final int state) {
		switch (state) {
		case 34:
		case 35:
		case 36:
		case 39:
			return 100;
		case 40:
		case 50:
			// Builds the key as world * 10 + stage, for example 37 for world 3 stage 7; 0 is
			// returned when the loaded screen matches it and 5 otherwise.
			return (currentScreen.stageKey == worldNum * 10 + stageNum) ? 0 : 5;
		default:
			return 0;
		}
	}

	public int maxElapsed(final int state) {
		// Returns the same value for every state.
		return 75;
	}

	public void setLoading(final int state, final boolean started) {
		if (started) {
			// Music stops when loading starts, and clearing lastMusic makes it restart afterwards
			// even when the id is the same.
			GameCanvas2.stopPlayer();
			lastMusic = -1;
		} else {
			GameMidlet.getInstance().resetTiming();
		}
	}

	public void stateEvent(final int state, final int operation) {
		switch (state) {
		case 34:
		case 39:
			if (operation == 1) {
				settings.isTouched(4);
				settings.reset();
			}
			break;
		case 35:
		case 36:
			if (operation == 1) {
				GameMenu.start();
			}
			break;
		case 40:
		case 50:
			if (operation == 1) {
				saveGame();
			} else if (operation == 2) {
				currentScreen.abort();
			}
			// Any state event on the game states cancels the deferred end-of-level check.
			awaitingLevelEnd = false;
			break;
		default:
			break;
		}
	}

	private void loadImageCache() {
		// The image is loaded only once and freed by releaseGroup 4.
		if (cachedImage == null) {
			cachedImage = GameCanvas2.loadImage(65536);
		}
	}

	public void setSpeed(final int menuId, final int menuItem) {
	}

	private void setSound(boolean on) {
		soundOn = on;
		GameCanvas2.getMusicType();
		// Music type 3 means on and 0 means off, which is the mapping configureMenu reads back.
		GameCanvas2.setMusicType(on ? 3 : 0);
	}

	private void updateMusic(final int state) {
		// 从外部链接界面返回时保持当前音乐
		if (linkFollowed) {
			// The music is kept across entering or leaving the link page once a link has been
			// followed.
			if (state == 36 || previousState == 36) {
				return;
			}
		}

		// States 74 and 76 keep whatever is playing and leave lastMusic untouched.
		if (state == 74 || state == 76) {
			return;
		}

		int musicId = -1;

		switch (state) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 5:
		case 14:
		case 15:
		case 18:
		case 19:
		case 20:
		case 22:
		case 23:
		case 24:
		case 25:
		case 30:
		case 31:
		case 45:
		case 46:
		case 47:
		case 49:
		case 65536:
		case 65537:
		case 65539:
			musicId = 65538;
			break;
		case 17:
		case 48:
			musicId = 65537;
			break;
		case 33:
			musicId = 65537;
			break;
		case 40:
		case 50:
			// Game states ask the screen for their track, so currentScreen must exist when they
			// are entered.
			musicId = currentScreen.getState();
			break;
		default:
			break;
		}

		// 没有音乐则停止，曲目改变才重新播放
		if (musicId == -1) {
			// With no track the player stops, and a track equal to the last one is not restarted.
			GameCanvas2.stopPlayer();
		} else if (musicId != lastMusic) {
			GameCanvas2.playMusic(musicId, -1);
		}

		// Recorded even after a stop, so lastMusic becomes -1 and the next real track always
		// plays.
		lastMusic = musicId;
	}

	private void saveSettings() {
		// Only byte 3 is used; loadSettings reads index 3, so a stored record must be at least 4
		// bytes long.
		byte[] data = new byte[4];
		data[3] = (byte) (soundOn ? 1 : 0);
		GameCanvas2.writeRecordStore("settings", data, 1);
	}

	private void loadSettings() {
		byte[] data = GameCanvas2.readRecordStore("settings");

		if (data != null) {
			soundOn = data[3] == 1;
		}
	}

	private void resetGame() {
		// Clears progress, achievements, counters and screen flags, and also resets the world map.
		maxWorld = 1;
		maxStage = 1;
		worldNum = 1;
		stageNum = 1;
		tutorialDone = false;
		showHints = true;
		storyShown = false;
		progressGrid = new byte[10][12];
		// Arrays are recreated at their current lengths so saveGame and loadGame keep reading and
		// writing the same number of entries.
		MenuScreen.unlocked = new boolean[MenuScreen.unlocked.length];
		letterCounts = new int[26];
		letterSeen = new boolean[26];
		stageResults = new byte[stageResults.length];
		stagesCompleted = 0;
		moveCount = 0;
		BaseScreen.exitShown = false;
		BaseScreen.tutorialShown = false;
		BaseScreen.targetsSeen = new boolean[BaseScreen.targetsSeen.length];
		BaseScreen.resultSeen = new boolean[BaseScreen.resultSeen.length];
		WorldMap.reset();
		canContinue = true;
		// Writes a null record over the saved game.
		GameCanvas2.writeRecordStore("gamedata", null, 1);
	}

	private void saveGame() {
		// Once the key sequence has unlocked, progress is never saved for the rest of the run.
		if (cheatUnlocked) {
			return;
		}

		ByteArrayOutputStream bt = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(bt);
		try {
			// The layout must match loadGame field for field. The fixed part is 400 bytes (the
			// leading byte, flags, four ints, 120 grade bytes, 26 letter flags, 26 letter ints,
			// 120 results, two ints and two flags), plus one byte per achievement, target and
			// result flag. Array lengths are not stored.
			ds.write(0);
			ds.writeBoolean(showHints);
			ds.writeBoolean(tutorialDone);
			ds.writeBoolean(storyShown);
			ds.writeInt(worldNum);
			ds.writeInt(maxWorld);
			ds.writeInt(stageNum);
			ds.writeInt(maxStage);
			// Each of the 10 rows is written as 12 raw bytes.
			for (int i = 0; i < progressGrid.length; ++i) {
				ds.write(progressGrid[i]);
			}
			for (int i = 0; i < MenuScreen.unlocked.length; ++i) {
				ds.writeBoolean(MenuScreen.unlocked[i]);
			}
			for (int i = 0; i < letterSeen.length; ++i) {
				ds.writeBoolean(letterSeen[i]);
			}
			for (int i = 0; i < letterCounts.length; ++i) {
				ds.writeInt(letterCounts[i]);
			}
			for (int i = 0; i < stageResults.length; ++i) {
				ds.writeByte(stageResults[i]);
			}
			ds.writeInt(stagesCompleted);
			ds.writeInt(moveCount);
			ds.writeBoolean(BaseScreen.exitShown);
			ds.writeBoolean(BaseScreen.tutorialShown);
			for (int i = 0; i < BaseScreen.targetsSeen.length; ++i) {
				ds.writeBoolean(BaseScreen.targetsSeen[i]);
			}
			for (int i = 0; i < BaseScreen.resultSeen.length; ++i) {
				ds.writeBoolean(BaseScreen.resultSeen[i]);
			}
			ds.close();

			// An IOException while building the record is swallowed, and nothing is written.
			GameCanvas2.writeRecordStore("gamedata", bt.toByteArray(), 0);
		} catch (IOException e) {
		}
	}

	private void loadGame() {
		// A missing record leaves every default as it is.
		byte[] data = GameCanvas2.readRecordStore("gamedata");

		if (data != null) {
			try {
				ByteArrayInputStream bt = new ByteArrayInputStream(data);
				DataInputStream ds = new DataInputStream(bt);
				// The leading byte that saveGame writes is read and ignored.
				ds.read();
				showHints = ds.readBoolean();
				tutorialDone = ds.readBoolean();
				storyShown = ds.readBoolean();
				worldNum = ds.readInt();
				maxWorld = ds.readInt();
				stageNum = ds.readInt();
				maxStage = ds.readInt();
				// If the record ends early, the exception stops loading; the fields read so far
				// keep their new values and the rest keep their old ones.
				for (int i = 0; i < progressGrid.length; ++i) {
					ds.read(progressGrid[i]);
				}
				for (int i = 0; i < MenuScreen.unlocked.length; ++i) {
					MenuScreen.unlocked[i] = ds.readBoolean();
				}
				for (int i = 0; i < letterSeen.length; ++i) {
					letterSeen[i] = ds.readBoolean();
				}
				for (int i = 0; i < letterCounts.length; ++i) {
					letterCounts[i] = ds.readInt();
				}
				for (int i = 0; i < stageResults.length; ++i) {
					stageResults[i] = ds.readByte();
				}
				stagesCompleted = ds.readInt();
				moveCount = ds.readInt();
				BaseScreen.exitShown = ds.readBoolean();
				BaseScreen.tutorialShown = ds.readBoolean();
				for (int i = 0; i < BaseScreen.targetsSeen.length; ++i) {
					BaseScreen.targetsSeen[i] = ds.readBoolean();
				}
				for (int i = 0; i < BaseScreen.resultSeen.length; ++i) {
					BaseScreen.resultSeen[i] = ds.readBoolean();
				}
			} catch (IOException e) {
			}
		}
	}

	public void unload() {
		// The next update consumes this flag and returns 0.
		pendingBack = true;
	}

	private boolean isBoxed(final Input menu) {
		// Only menus with style 4 or 5 are boxed and centred by attach; all others fill the
		// screen.
		return menu.getStyle() == 4 || menu.getStyle() == 5;
	}

	/**
	 * 菜单项是否显示。
	 */
	private boolean isVisible(final int menuId, final int menuItem) {
		// Lists hidden items per menu; any item not handled here is visible.
		switch (menuId) {
		case 0:
			if (menuItem == 13) {
				return false;
			}
			if (menuItem == 1) {
				return false;
			}
			if (menuItem == 7) {
				return true;
			}
			if (menuItem == 12) {
				return false;
			}
			if (menuItem == 0) {
				return settings.getLabel() != null;
			}
			if (menuItem == 10) {
				return false;
			}
			if (menuItem == 6) {
				return true;
			}
			if (menuItem == 2) {
				return false;
			}
			if (menuItem == 3) {
				return true;
			}
			if (menuItem == 4) {
				return false;
			}
			if (menuItem == 5) {
				return false;
			}
			break;
		case 2:
			if (menuItem == 1) {
				return false;
			}
			if (menuItem == 4) {
				return true;
			}
			break;
		case 4:
			if (menuItem == 0) {
				return true;
			}
			if (menuItem == 1) {
				return false;
			}
			if (menuItem == 2) {
				return false;
			}
			if (menuItem == 3) {
				return false;
			}
			break;
		case 10:
			if (menuItem == 1) {
				return true;
			}
			if (menuItem == 2) {
				return false;
			}
			if (menuItem == 3) {
				return false;
			}
			break;
		// 关卡列表：按世界隐藏多余的关卡
		case 65537:
			// World 1 hides items 10 and 11 and shows 10 stages.
			if (worldNum == 1) {
				if (menuItem != 10 && menuItem != 11) {
					break;
				}
				return false;
			}
			// Worlds 2-8 hide item 11 and show 11 entries (the special first entry plus 10
			// numbered stages); world 9 shows all 12, matching stageCount.
			if (worldNum >= 2 && worldNum <= 8) {
				if (menuItem == 11) {
					return false;
				}
				break;
			}
			// World 10 keeps only item 0, its single stage.
			if (worldNum == 10 && menuItem != 0) {
				return false;
			}
			break;
		default:
			break;
		}
		return true;
	}

	public void setupMenu(final int menuId, final Input menu, final int columns, final int rows, final int align) {
		menu.setup(columns, rows, align);
	}

	public void addLabel(final int menuId, final Input menu, final String label, final Animation sprite, final int align) {
		// Text is passed only when no sprite is given, so a sprite always replaces the label.
		menu.setTitleSprite((sprite == null) ? label : null, sprite, align);
	}

	public void addImageLabel(final int menuId, final Input menu, final String label, final Image image, final int align) {
		menu.setTitle((image == null) ? label : null, image, align);
	}

	public void setSpacing(final int menuId, final Input menu, final int dx, final int dy) {
		menu.setSpacing(dx, dy);
	}

	public void addButton(final int menuId, final Input menu, final int menuItem, int container, String label, Animation sprite, final Image images[], final int width) {
		// Hidden items are skipped entirely, so item ids in the menu can have gaps.
		if (isVisible(menuId, menuItem)) {
			// 世界列表：未解锁的显示锁定图标
			if (menuId == 65536) {
				// Items past maxWorld - 1 are locked: container -1 and the lock sprite; for
				// example, with maxWorld 3, items 3-9 are locked.
				if (menuItem > maxWorld - 1) {
					container = -1;
					sprite = new Animation(Assets.loadFrames(new int[] { 65669, 65669 }), false);
				} else {
					sprite = new Animation(Assets.loadFrames(new int[] { 65664, 65664 }), false);
				}
			}
			// 关卡列表：名称与评级图标
			else if (menuId == 65537) {
				// Label examples: a normal world shows text 204 for item 0 and "label 3" for item
				// 3 (stage 4); world 1 shows "label 4" for item 3; world 10 shows text 207.
				if (menuItem == 0 && isNormalWorld(worldNum)) {
					label = GameCanvas2.getText(204);
				} else if (isNormalWorld(worldNum)) {
					label = label + " " + menuItem;
				} else if (worldNum < 10) {
					label = label + " " + (menuItem + 1);
				} else {
					label = GameCanvas2.getText(207);
				}

				// Locking applies only on the newest world; in earlier worlds every stage is open.
				if (worldNum == maxWorld && menuItem > maxStage - 1) {
					container = -1;
					sprite = new Animation(Assets.loadFrames(new int[] { 65669, 65669 }), false);
				} else {
					byte completed;
					if (menuItem == 0 && isNormalWorld(worldNum)) {
						completed = -1;
					} else {
						// The grade row drops the special entry in normal worlds: world 3 item 4
						// reads progressGrid[2][3], while world 1 item 4 reads progressGrid[0][4].
						completed = progressGrid[worldNum - 1][menuItem - (isNormalWorld(worldNum) ? 1 : 0)];
					}
					switch (completed) {
					case -1:
						sprite = new Animation(Assets.loadFrames(new int[] { 131142, 131142 }), false);
						break;
					case 0:
						sprite = new Animation(Assets.loadFrames(new int[] { 65803, 65803 }), false);
						break;
					case 1:
						sprite = new Animation(Assets.loadFrames(new int[] { -1, -1 }), false);
						break;
					case 2:
						sprite = new Animation(Assets.loadFrames(new int[] { -1, -1 }), false);
						break;
					case 3:
						sprite = new Animation(Assets.loadFrames(new int[] { -1, -1 }), false);
						break;
					default:
						break;
					}
				}
			}

			// A chosen sprite makes a sprite item; otherwise the passed images build a text item.
			if (sprite != null) {
				menu.addSpriteItem(menuItem, container, label, sprite, width);
			} else {
				menu.addTextItem(menuItem, container, label, images, width);
			}
		}
	}

	public void addPanel(final int menuId, final Input menu, final int menuItem, final String label, final Animation sprite, final Image images[], final String values[], final Animation valueSprite, final Image valueImages[], final int api) {
		if (isVisible(menuId, menuItem)) {
			// The sprite form is used when either sprite is given.
			if (sprite == null && valueSprite == null) {
				menu.addPanel(menuItem, label, images, values, valueImages, api);
			} else {
				menu.addSpritePanel(menuItem, label, sprite, values, valueSprite, api);
			}
		}
	}

	public void addCard(final int menuId, final Input menu, final int menuItem, final String text, final Animation sprite, final Image image[], final int container, final int api, final int width) {
		if (isVisible(menuId, menuItem)) {
			// The sprite form is used when a sprite is given, otherwise the image form.
			if (sprite != null) {
				menu.addSpriteCard(menuItem, text, sprite, container, api, width);
			} else {
				menu.addCard(menuItem, text, image, container, api, width);
			}
		}
	}

	public void setStyle(final int menuId, final Input menu, final int style) {
		menu.setStyle(style);
	}

	public void attach(final int menuId, final Input menu) {
		// Unboxed menus keep the full screen at 0,0.
		int maxWidth = GameCanvas2.getScreenWidth();
		int maxHeight = GameCanvas2.getScreenHeight();
		int left = 0;
		int top = 0;
		int reserved = 0;

		// Menus 14 and 17 reserve the part of the footer sprite right of its anchor on the left
		// side.
		if (footerSprite != null && (menuId == 14 || menuId == 17)) {
			reserved = footerSprite.getWidth() - footerSprite.getAnchorX();
		}

		if (isBoxed(menu)) {
			int availWidth = GameCanvas2.getScreenWidth() - reserved;
			// The height leaves room for the bottom font strip and half a label panel above the
			// box.
			int availHeight = GameCanvas2.getScreenHeight() - GameCanvas2.getFontHeight() - (panelHeight >> 1);

			boolean applyFooterAdjust = (menuId == 14 || menuId == 17);
			if (applyFooterAdjust) {
				availHeight -= panelSprites[6].getAnchorY() + panelSprites[7].getHeight();
			}
			// Both the space and the measured height are raised to at least four header lines.
			if (availHeight < BaseScreen.headerFont.getLineHeight() << 2) {
				availHeight = BaseScreen.headerFont.getLineHeight() << 2;
			}

			int measuredWidth = menu.measureWidth(availWidth);
			int measuredHeight = menu.measureHeight(measuredWidth, availHeight);
			if (measuredHeight < BaseScreen.headerFont.getLineHeight() << 2) {
				measuredHeight = BaseScreen.headerFont.getLineHeight() << 2;
			}

			maxWidth = measuredWidth;
			maxHeight = measuredHeight;

			// The shift binds after the subtraction, so the box is centred in the available area;
			// the label panel offset pushes it down by half its height.
			int posX = availWidth - maxWidth >> 1;
			int posY = (availHeight - maxHeight >> 1) + (panelHeight >> 1);

			if (applyFooterAdjust) {
				posY += panelSprites[6].getHeight();
			}
			// Without a footer, a box narrower than 7/8 of the screen is widened to 7/8 and
			// centred again; for example, 150 of 240 becomes 210 at x 15.
			if (reserved == 0 && maxWidth < GameCanvas2.getScreenWidth() - (GameCanvas2.getScreenWidth() >> 3)) {
				maxWidth = GameCanvas2.getScreenWidth() - (GameCanvas2.getScreenWidth() >> 3);
				posX = GameCanvas2.getScreenWidth() - maxWidth >> 1;
			}
			left = posX + reserved;
			top = posY;
		}

		menu.setBounds(left, top, maxWidth, maxHeight);
	}

	public boolean isBlocked(final int menuId) {
		// Menus 7, 8, 32 and 33 report false; every other menu reports true.
		switch (menuId) {
		case 7:
		case 8:
		case 32:
		case 33:
			return false;
		default:
			return true;
		}
	}

	/**
	 * 用半透明颜色填充矩形。
	 */
	public static void fillRectColor(Graphics g, final int color, final int x, int y, final int width, final int height) {
		// One row of width pixels is built and reused for every row of the rectangle.
		final int[] trans = new int[width];
		for (int i = 0; i < width; ++i) {
			trans[i] = color;
		}

		// 扫描宽度为 0，同一行像素重复绘制到每一行
		g.setClip(x, y, width, height);
		// The clip stays set to this rectangle on return, so callers that draw later must set
		// their own clip.
		g.drawRGB(trans, 0, 0, x, y++, width, height, true);
	}

	public static int[] spreadPositions(int count, int total) {
		// A single position, or none, is placed at the centre.
		if (count <= 1) {
			return new int[] { total >> 1 };
		}
		int[] positions = new int[count];
		// k is one slot width; positions start half a slot in, and BaseScreen.scaleValue spreads
		// them over the remaining span total - k across count - 1 gaps.
		int k = total / count, half = k >> 1, h = total - k;
		for (int i = 0; i < count; i++) {
			positions[i] = half + BaseScreen.scaleValue(i, count - 1, h);
		}
		return positions;
	}

	/**
	 * 绘制加载画面与进度条。
	 */
	public void paint(Graphics g, final int progress) {
		// Both branches fill the whole screen first, so nothing underneath shows through.
		if (loading) {
			g.setColor(43520);
			g.fillRect(0, 0, GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight());
			Input.fillGradient(g, 0, 0, GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight(), 2115339, 4297238, 1);

			panelSprites[6].getAnchorY();
			int bottomHeight = panelSprites[7].getAnchorY();
			panelSprites[7].getHeight();
			int lineHeight = BaseScreen.titleFont.getLineHeight();
			int sliderHeight = sliderSprites[1].getHeight();
			// The box holds one title line, a slider and the bottom corner piece; its width comes
			// from BaseScreen.scaleValue(75, 100, screen width).
			setupLayout(BaseScreen.scaleValue(75, 100, GameCanvas2.getScreenWidth()), lineHeight + sliderHeight + bottomHeight);

			int boxWidth = framedW;
			int boxHeight = framedH;
			int left = GameCanvas2.getScreenWidth() - boxWidth >> 1;
			int top = GameCanvas2.getScreenHeight() - boxHeight >> 1;

			drawBar(g, top + (boxHeight >> 1));
			drawTileArea(g, 0, left, top, boxWidth, boxHeight);
			drawSpriteRow(g, 3, panelSprites, left + 4, top - (panelHeight >> 1), boxWidth - 8, panelHeight);

			panelSprites[6].paintAt(g, left + boxWidth, top);
			panelSprites[7].paintAt(g, left + boxWidth, top + boxHeight);

			// The top inset is at least half a label panel so the title row does not overlap the
			// content.
			int padding = Math.max(padY, panelHeight >> 1);
			int x = left + padX;
			int y = top + padding;
			int w = boxWidth - (padX << 1);
			int h = boxHeight - padY - padding;
			int centerX = x + (w >> 1);
			// The free height is split into quarters: the title sits one gap down and the slider
			// one more gap below it.
			int gap = (h - lineHeight - sliderHeight) / 4;
			int textY = y + gap;
			BaseScreen.titleFont.drawText(g, GameCanvas2.getText(29), centerX, textY, 17);
			int barY = textY + (lineHeight + gap);

			// The current clip is saved so it can be restored after the fill is clipped to the
			// progress share.
			int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
			int barX = x + BaseScreen.scaleValue(15, 100, w);
			int barW = w - BaseScreen.scaleValue(30, 100, w);
			drawSpriteRow(g, 0, sliderSprites, barX, barY, barW, sliderHeight);

			// The track is drawn in full, then the fill row is drawn inside a clip whose width is
			// progress's share of barW.
			g.setClip(barX, barY, BaseScreen.scaleValue(progress, 100, barW), sliderHeight);

			drawSpriteRow(g, 3, sliderSprites, barX, barY, barW, sliderHeight);
			g.setClip(clipX, clipY, clipW, clipH);
		} else {
			g.setColor(16777215);
			g.fillRect(0, 0, GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight());

			// The plain bar is half the screen wide and 8/208 of its height, at least 5; on
			// 240x320 that is 120x12, and at 50 percent the fill is (120 - 4) * 50 / 100 = 58
			// pixels.
			final int barWidth = GameCanvas2.getScreenWidth() * 88 / 176;
			int barHeight = (GameCanvas2.getScreenHeight() << 3) / 208;
			if (barHeight < 5) {
				barHeight = 5;
			}
			final int tlx = GameCanvas2.getScreenWidth() - barWidth >> 1;
			final int tly = GameCanvas2.getScreenHeight() - barHeight >> 1;

			final int lineWidth = (barWidth - 4) * progress / 100;
			g.setColor(0);
			g.drawRect(tlx, tly, barWidth - 1, barHeight - 1);
			g.fillRect(tlx + 2, tly + 2, lineWidth, barHeight - 4);
		}
	}

	/**
	 * 绘制左端、平铺中段、右端三段式横条。
	 */
	public static void drawSpriteRow(Graphics g, final Animation[] spr, final int x1, final int y1, final int w, final int h) {
		// Uses base 0, the first three sprites of the array.
		drawSpriteRow(g, 0, spr, x1, y1, w, h);
	}

	/**
	 * 绘制左端、平铺中段、右端三段式横条，base 为左端贴图的下标。
	 */
	public static void drawSpriteRow(Graphics g, final int base, final Animation[] spr, final int x1, final int y1, final int w, final int h) {
		// The left cap, the repeated middle and the right cap are centred on y1 + h/2, and the
		// right cap is taken to be as wide as the left.
		final int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		// l is the part of the left cap right of its anchor, and bgW is the step between middle
		// tiles.
		final int l = spr[base].getWidth() - spr[base].getAnchorX(), bgW = spr[base + 1].getWidth(), r = l;
		int x2 = x1 + l;
		final int y2 = y1 + (h >> 1);
		spr[base].paintAt(g, x1, y2);
		// The middle is clipped between the caps and intersected with the existing clip; for
		// example, w 100, l 8 and bgW 10 gives nine tiles at offsets 8 to 88, cut at 92.
		int right = x2 + w - l - r, barLeft = x2 > cx ? x2 : cx;
		g.setClip(barLeft, cy, (cx + cw < right ? cx + cw : right) - barLeft, ch);
		for (; x2 < x1 + w - r; x2 += bgW) {
			spr[base + 1].paintAt(g, x2, y2);
		}
		g.setClip(cx, cy, cw, ch);
		// The clip is restored before the right cap, so the cap is not cut by the middle clip.
		spr[base + 2].paintAt(g, x1 + w - r, y2);
	}

	public void showDialog(Input menu, final String label1, final String label2, final Animation sprite) {
		// Without a third label, the popup has no heading line above the text.
		showDialogFull(menu, label1, label2, sprite, null);
	}

	/**
	 * 显示带标题、可选图标和文字的弹出对话框。
	 */
	public void showDialogFull(Input menu, final String label1, final String label2, final Animation sprite, final String label3) {
		// label1 becomes the host menu's title and the popup's frame label; the popup then holds
		// label3 if given, the sprite if given, and label2, with item ids counted up from 0.
		submenuIcon = sprite;
		subtitle = label1;
		if (label1 != null) {
			menu.setTitle(label1, null, 0);
		}
		submenu = new Input();
		submenu.setup(1, 3, 3);
		submenu.setStyle(2);

		int itemId = 0;
		if (label3 != null) {
			submenu.addTextItem(itemId++, 1, label3, null, 0);
		}

		if (submenuIcon != null) {
			submenu.addSpriteItem(itemId++, 1, null, submenuIcon, 0);
			submenu.addTextItem(itemId++, 1, label2, null, 0);
		} else {
			submenu.addTextItem(itemId++, 1, label2, null, 0);
		}
		// The margin scales with width, 8 pixels per 240 pixels of screen.
		final int margin = 8 * GameCanvas2.getScreenWidth() / 240;

		submenuW = GameCanvas2.getScreenWidth() - padX - (margin << 1);

		submenuH = GameCanvas2.getScreenHeight() - GameCanvas2.getFontHeight() - (padY >> 1) - panelHeight - (margin << 1);

		submenuW = submenu.measureWidth(submenuW);
		submenuH = submenu.measureHeight(submenuW, submenuH);
		// The popup is at least 3/4 of the screen wide and half of it high, then centred above the
		// bottom font strip.
		if (submenuW < GameCanvas2.getScreenWidth() - (GameCanvas2.getScreenWidth() >> 2)) {
			submenuW = GameCanvas2.getScreenWidth() - (GameCanvas2.getScreenWidth() >> 2);
		}
		if (submenuH < GameCanvas2.getScreenHeight() - (GameCanvas2.getScreenHeight() >> 1)) {
			submenuH = GameCanvas2.getScreenHeight() - (GameCanvas2.getScreenHeight() >> 1);
		}
		submenuX = GameCanvas2.getScreenWidth() - submenuW >> 1;
		submenuY = GameCanvas2.getScreenHeight() - GameCanvas2.getFontHeight() - submenuH >> 1;
		submenu.setBounds(submenuX, submenuY, submenuW, submenuH);
		// 外框比内容区大出边框和标题的部分
		submenuW += padX;
		// After the content bounds are set, the outer frame grows by the padding and half a label
		// panel, so paintDialog draws the border around the content.
		submenuH += (padY >> 1) + (panelHeight >> 1);
		submenuX -= padX >> 1;
		submenuY -= panelHeight >> 1;

		// Items in the popup call the same handler as the host menu.
		submenu.callback = menu.callback;
	}

	public void clearDialog() {
		// subtitle is kept, but paintDialog reads it only while submenu is set, and showDialogFull
		// always sets it again.
		submenu = null;
		submenuIcon = null;
	}

	/**
	 * 把按键事件转给对话框。
	 */
	public void dialogKeyEvent(final int key, final int action) {
		// Keys reach the popup only while it is open.
		if (submenu != null) {
			submenu.keyEvent(key, action);
		}
	}

	/**
	 * 更新对话框。
	 */
	public void updateDialog(final int elapsed) {
		// The popup animates only while it is open.
		if (submenu != null) {
			submenu.update(elapsed);
		}
	}

	public void paintDialog(Graphics g) {
		if (submenu != null) {
			// The frame uses dialog tile set 1, and the label strip straddles its top edge.
			drawTileArea(g, 1, submenuX, submenuY, submenuW, submenuH);
			if (subtitle != null) {
				drawLabel(g, subtitle, submenuX + 4, submenuY - (panelHeight >> 1), submenuW - 8, panelHeight);
			}
			submenu.paint(g);
		}
	}

	/**
	 * 检查是否有新达成的成就，每次最多解锁一个。
	 */
	public boolean unlockAchievement() {
		// Every condition is recomputed from the counters on each call, and only the lowest newly
		// met index is unlocked, so several pending achievements need repeated calls.
		int[] countGrade = new int[4];
		for (int i = 0; i < progressGrid.length; ++i) {
			for (int j = 0; j < progressGrid[i].length; ++j) {
				// All 120 cells are counted, unplayed zeros included; grades must stay within 0-3
				// or the index fails.
				++countGrade[progressGrid[i][j]];
			}
		}
		int totalCleared = 0;
		// Counts stages whose first recorded result was a win.
		for (int i = 0; i < stageResults.length; ++i) {
			if (stageResults[i] > 0) {
				++totalCleared;
			}
		}

		// Indices up to 29 are assigned, so MenuScreen.unlocked must hold at least 30 entries.
		boolean[] unlocked = new boolean[MenuScreen.unlocked.length];
		// Achievements 0-3 need 90, 80, 70 or 50 cells with grade 3.
		unlocked[0] = countGrade[3] >= 90;
		unlocked[1] = countGrade[3] >= 80;
		unlocked[2] = countGrade[3] >= 70;
		unlocked[3] = countGrade[3] >= 50;
		unlocked[4] = letterCounts[4] >= 12;
		unlocked[5] = letterCounts[5] >= 12;
		unlocked[6] = letterCounts[6] >= 15;
		unlocked[7] = letterCounts[7] >= 20;
		unlocked[8] = letterCounts[8] >= 15;
		unlocked[9] = letterCounts[9] >= 15;
		unlocked[10] = letterCounts[10] >= 20;
		unlocked[11] = maxWorld >= 2;
		unlocked[12] = maxWorld >= 3;
		unlocked[13] = maxWorld >= 4;
		unlocked[14] = maxWorld >= 5;
		unlocked[15] = maxWorld >= 6;
		unlocked[16] = maxWorld >= 7;
		unlocked[17] = maxWorld >= 8;
		unlocked[18] = maxWorld >= 9;
		unlocked[19] = moveCount >= 6;
		unlocked[20] = totalCleared >= 13;
		unlocked[21] = totalCleared >= 23;
		unlocked[22] = letterSeen[4] && letterSeen[5] && letterSeen[6] && letterSeen[7]
				&& letterSeen[8] && letterSeen[9] && letterSeen[10];
		unlocked[23] = stagesCompleted >= 2;
		unlocked[24] = stagesCompleted >= 4;
		unlocked[25] = stagesCompleted >= 6;
		unlocked[26] = stagesCompleted >= 8;
		unlocked[27] = stagesCompleted >= 9;
		unlocked[28] = maxWorld >= 6;
		unlocked[29] = maxWorld == 10 && maxStage == stageCount(worldNum);
		// Example: maxWorld 10 with worldNum 10 gives stageCount 1, so maxStage 1 meets
		// achievement 29.
		for (int i = 0; i < MenuScreen.unlocked.length; ++i) {
			if (!MenuScreen.unlocked[i] && unlocked[i]) {
				MenuScreen.unlocked[i] = true;
				lastAchievement = i;
				return true;
			}
		}
		return false;
	}

	public static void resetRound() {
		// Must run before the first recordHit of a round, since roundLetters is allocated here.
		maxRun = 0;
		curRun = 0;
		roundLetters = new boolean[26];
	}

	public static void endRound() {
		// Keeps the longest run seen and starts a new one.
		if (maxRun < curRun) {
			maxRun = curRun;
		}
		curRun = 0;
	}

	public static void recordHit(final int letter, final int clicks) {
		// The letter counter skips letter 6 with 0 clicks, letter 9 with fewer than 5 clicks and
		// letter 8 with a positive click count; the run, the round letter and moveCount are
		// updated for any hit. letter must be in 0-25.
		if ((letter != 6 || clicks != 0) && (letter != 9 || clicks >= 5)
				&& (letter != 8 || clicks <= 0)) {
			++letterCounts[letter];
		}
		++curRun;
		roundLetters[letter] = true;
		++moveCount;
	}

	public static void recordResult(boolean win) {
		// Slots are 12 per world: world 3 stage 5 gives 2 * 12 + 4 = 28, and world 10 stage 12
		// gives 119, the last slot.
		int index = (worldNum - 1) * 12 + (stageNum - 1);
		// Only the first outcome of a stage is kept; later replays never change it.
		if (stageResults[index] == 0) {
			stageResults[index] = (byte) (win ? 1 : -1);
		}
		// Letters used in the round count as seen only if the round was won.
		if (win) {
			for (int i = 0; i < letterSeen.length; ++i) {
				letterSeen[i] |= roundLetters[i];
			}
		}
	}

	// 40 秒内完成时计数
	public static void countMove(int time) {
		// The time is in milliseconds, and integer division lets 40999 count while 41000 gives 41
		// and does not.
		if (time / 1000 <= 40) {
			++stagesCompleted;
		}
	}

	// 根据边框贴图计算内边距
	public static void computePadding() {
		if (spriteSheet != null) {
			// The padding is a quarter of the top-left box tile's width and height.
			padX = spriteSheet[0][tileTopLeft].getWidth() >> 2;
			padY = spriteSheet[0][tileTopLeft].getHeight() >> 2;
		}
	}

	public static void setupLayout(int width, int height) {
		if (spriteSheet != null) {
			// The shift binds after the addition, so the frame adds half the sum of the two corner
			// widths (or heights).
			framedW = width + (spriteSheet[0][tileTopLeft].getWidth() + spriteSheet[0][tileTopRight].getWidth() >> 1);
			framedH = height + (spriteSheet[0][tileTopLeft].getHeight() + spriteSheet[0][tileBottomLeft].getHeight() >> 1);
		}
	}

	/**
	 * 用九宫格贴图平铺绘制边框区域。
	 */
	public static void drawTileArea(Graphics g, int set, int x, int y, int width, int height) {
		// Returns without drawing until the tile sets are loaded in group 4 step 3.
		if (spriteSheet == null) {
			return;
		}
		int tileW = spriteSheet[set][tileCenter].getWidth();
		int tileH = spriteSheet[set][tileCenter].getHeight();
		// Rounds up, for example width 50 with 16-pixel tiles gives 4 columns, the last placed
		// flush at 34.
		int cols = width / tileW;
		if (width % tileW != 0) {
			cols++;
		}
		int rows = height / tileH;
		if (height % tileH != 0) {
			rows++;
		}
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				int dx = col * tileW;
				int dy = row * tileH;
				// Tiles before the last column and row are clipped at the start of the flush last
				// tile, so overlaps show the edge tile.
				int clipW = x + width - tileW;
				int clipH = y + height - tileH;
				int tile = tileCenter;
				// With a single column or row, only the left or top variant is chosen, because the
				// else-if never reaches the right or bottom case.
				if (col == 0) {
					tile--;
				} else if (col == cols - 1) {
					tile++;
					// The last tile aligns to the right (or bottom) edge and may overlap the tile
					// before it.
					dx = width - tileW;
					clipW = GameCanvas2.getScreenWidth();
				}
				if (row == 0) {
					tile -= 3;
				} else if (row == rows - 1) {
					tile += 3;
					dy = height - tileH;
					clipH = GameCanvas2.getScreenHeight();
				}
				g.setClip(0, 0, clipW, clipH);
				spriteSheet[set][tile].paintAt(g, x + dx, y + dy);
			}
		}
		// The clip is reset to the full screen, not to what it was before the call.
		g.setClip(0, 0, GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight());
	}

	public static void drawLabel(Graphics g, String text, int x, int y, int width, int height) {
		if (panelSprites != null) {
			drawSpriteRow(g, panelSprites, x, y, width, height);
		}
		if (text != null) {
			// Text is inset 6 pixels on each side and 2 from the top, and wraps within the label's
			// height.
			int inset = 6;
			TextScroller.drawWrapped(g, text, BaseScreen.font, x + inset, y + 2, width - (inset << 1), height);
		}
	}

	// 斜向条纹横跨整个屏幕宽度所需的高度
	public static int stripeHeight() {
		// Each repeated piece drops by the first frame's stepY.
		int stepY = barSprites[1].getFrame(0).getStepY();
		// Example: a 240-wide screen, 20-wide pieces, stepY 4 and height 30 gives (12 - 2) * 4 +
		// 30 = 70.
		return (GameCanvas2.getScreenWidth() / barSprites[1].getWidth() - 2) * stepY + barSprites[1].getHeight();
	}

	public static void drawBar(Graphics g, int centerY) {
		// The clip is opened to the full screen first, so any earlier clip does not cut the
		// stripe.
		g.setClip(0, 0, GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight());
		int stepY = barSprites[1].getFrame(0).getStepY();
		// Half the stripe height is taken off so the stripe is vertically centred on centerY.
		int y = centerY - (stripeHeight() >> 1);
		int right = GameCanvas2.getScreenWidth();
		barSprites[2].paintAt(g, right, y);
		int x = right - barSprites[2].getAnchorX();
		// Pieces are laid from the right end leftwards, each one piece width left and stepY lower,
		// until x passes 0.
		while (x > 0) {
			barSprites[1].paintAt(g, x, y);
			x -= barSprites[1].getWidth();
			y += stepY;
		}
	}

	public static void resetSlots() {
		// Hands out slots 0-7 in order; within this class only this method returns slots to the
		// pool.
		tweenCount = 0;
		freeSlots = new int[tweenCapacity];
		for (int i = 0; i < tweenCapacity; i++) {
			freeSlots[i] = i;
		}
		tweens = new int[tweenCapacity][];
	}

	/**
	 * 创建补间动画；slot 小于 0 时分配新槽位，槽满返回 -1。
	 */
	public static int createTween(int slot, int range, int duration, boolean forward, int curve) {
		// A non-negative slot is reused and overwritten; a negative one takes the next free id, or
		// returns -1 when all 8 are taken.
		if (slot < 0) {
			if (tweenCount >= tweenCapacity) {
				return -1;
			}
			slot = freeSlots[tweenCount++];
		}
		// 0 幅度，1 时长，2 曲线类型，3 方向，4 当前步数
		tweens[slot] = new int[5];
		// The new array starts with step 0, so reusing a slot restarts its tween.
		tweens[slot][0] = range;
		tweens[slot][1] = duration;
		tweens[slot][2] = curve;
		tweens[slot][3] = forward ? 1 : -1;
		return slot;
	}

	public static void tick(int elapsed) {
	}

	public static int tweenValue(int slot) {
		// The step moves only through stepTween; the curve picks linear (0) or one of two shapes
		// from Assets.sin (1, 2).
		int value = 0;
		int step = tweens[slot][4];
		switch (tweens[slot][2]) {
		case 0:
			// Curve 0 scales range by step over duration.
			value = BaseScreen.scaleValue(step, tweens[slot][1], tweens[slot][0]);
			break;
		case 1: {
			// The shift binds after the addition, so the scaled step gets 64 added before << 8;
			// the sine result is scaled by range over 32768 and subtracted from range.
			int eased = BaseScreen.scaleValue(Assets.sin(BaseScreen.scaleValue(step, tweens[slot][1], 64) + 64 << 8), 32768, tweens[slot][0]);
			value = tweens[slot][0] - eased;
			break;
		}
		case 2:
			value = BaseScreen.scaleValue(Assets.sin(BaseScreen.scaleValue(step, tweens[slot][1], 64) << 8), 32768, tweens[slot][0]);
			break;
		default:
			break;
		}
		// A backward tween mirrors the value, returning range minus value.
		return tweens[slot][3] > 0 ? value : tweens[slot][0] - value;
	}

	public static void stepTween(int slot) {
		// One step per call, capped at the duration.
		if (tweens[slot][4] < tweens[slot][1]) {
			tweens[slot][4]++;
		}
	}

	public static boolean isTweenDone(int slot) {
		// A duration of 0 counts as done at once.
		return tweens[slot][4] >= tweens[slot][1];
	}

	/**
	 * 用给定的九宫格贴图平铺绘制区域。
	 */
	public static void drawTileGrid(Graphics g, Animation[] tiles, int x, int y, int width, int height) {
		// Same tiling as drawTileArea, but with a caller-supplied nine-tile array in the same
		// index order; it returns at once for null.
		if (tiles == null) {
			return;
		}
		int tileW = tiles[tileCenter].getWidth();
		int tileH = tiles[tileCenter].getHeight();
		int cols = width / tileW;
		if (width % tileW != 0) {
			cols++;
		}
		int rows = height / tileH;
		if (height % tileH != 0) {
			rows++;
		}
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				int dx = col * tileW;
				int dy = row * tileH;
				int clipW = x + width - tileW;
				int clipH = y + height - tileH;
				int tile = tileCenter;
				if (col == 0) {
					tile--;
				} else if (col == cols - 1) {
					tile++;
					dx = width - tileW;
					clipW = GameCanvas2.getScreenWidth();
				}
				if (row == 0) {
					tile -= 3;
				} else if (row == rows - 1) {
					tile += 3;
					dy = height - tileH;
					clipH = GameCanvas2.getScreenHeight();
				}
				g.setClip(0, 0, clipW, clipH);
				tiles[tile].paintAt(g, x + dx, y + dy);
			}
		}
		g.setClip(0, 0, GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight());
	}
}
