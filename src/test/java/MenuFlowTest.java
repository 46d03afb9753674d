/*
 * Drives the menu flow of a GameCanvas3 by feeding it frames and keys and checking
 * MainGame.screenId after each step. Each test starts from a new game that toMainMenu brings to
 * the main menu (screenId 0) by pressing 5 on screens 32 and 33. The helpers build on one another:
 * key and soft send one event and then run 30 painted frames, mainMenuItem moves down with 8 and
 * chooses with 5, and toWorldList and playChosenStage chain those to reach play (screenId 40).
 * Tests share state through MainGame's static fields, which they set before the flow reads them,
 * and through the "settings" and "gamedata" record stores, which outlive a single game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Drives the menu flow of GameCanvas3 the way the game thread does: a frame is update(40), a key
 * is onKey(code, 0), a soft key onKey(entry, 3). MainGame.screenId tells the state shown.
 */
public class MenuFlowTest
{
	/**
	 * Entry codes that are sent to onKey with kind 3, as soft keys.
	 */
	private static final int BACK = 5;
	private static final int EXIT = 6;

	/**
	 * Replaced by a new game before each test, and again inside tests that restart.
	 */
	private static GameCanvas3 game;

	@Before
	public void toMainMenu()
	{
		// A new start, with the logo and title skipped.
		game = EmulatorSetup.newGame();
		// frames paints into this image, so it must exist before any painted frame runs.
		screen = Image.createImage( 176, 220 ).getGraphics();
		// The loop is capped at 400 updates, and the assert after it turns a stuck flow into a
		// failure instead of an endless loop.
		for ( int i = 0; i < 400 && MainGame.screenId != 0; ++i )
		{
			game.update( 40 );
			// These are the two screens that come before the menu, in the order the first test
			// records; 5 skips each one.
			if ( MainGame.screenId == 32 || MainGame.screenId == 33 )
			{
				game.onKey( '5', 0 );
			}
		}
		assertEquals( 0, MainGame.screenId );
		frames( 2 );
	}

	private static Graphics screen;

	/** Frames are painted too, as the game thread paints them. */
	private static void frames( int n )
	{
		for ( int i = 0; i < n; ++i )
		{
			game.update( 40 );
			game.paint( screen );
		}
	}

	private static void key( int code )
	{
		game.onKey( code, 0 );
		// Thirty frames give a transition time to finish, so the next assert sees the screen it
		// leads to.
		frames( 30 );
	}

	private static void soft( int entry )
	{
		game.onKey( entry, 3 );
		frames( 30 );
	}

	/** Main menu items, from the top: play, map, more games, achievements, options, help. */
	private static void mainMenuItem( int index )
	{
		// For example, index 4 sends four presses of 8 and then 5, which the tests show opens
		// screenId 4.
		for ( int i = 0; i < index; ++i )
		{
			key( '8' );
		}
		key( '5' );
	}

	/** Play from the main menu: the story, shown once, is passed on to the world list. */
	private static void toWorldList()
	{
		mainMenuItem( 0 );
		// Screen 17 is the story, shown once; after it soft entry 14 leads on to the world list.
		if ( MainGame.screenId == 17 )
		{
			soft( 14 );
		}
	}

	/** The world and stage the lists open on are chosen and the level is loaded. */
	private static void playChosenStage()
	{
		toWorldList();
		// The first 5 chooses the world and the second chooses the stage; the 300 frames cover the
		// load into play.
		key( '5' );
		key( '5' );
		frames( 300 );
	}

	private static void typeCheatCode()
	{
		// Sent straight to onKey with no frames in between, so the whole sequence arrives before
		// the next update.
		int[] cheat = { '3', '6', '7', '2', '3', '6', '0' };
		for ( int i = 0; i < cheat.length; ++i )
		{
			game.onKey( cheat[i], 0 );
		}
	}

	@Test
	public void startShowsLogoTitleThenMainMenuAndReadsSettings()
	{
		// A zeroed settings record is written before the new game reads it; byte 3 is the one the
		// sound test checks.
		GameCanvas2.writeRecordStore( "settings", new byte[] { 0, 0, 0, 0 }, 1 );
		Vector seen = new Vector();
		game = EmulatorSetup.newGame();
		screen = Image.createImage( 176, 220 ).getGraphics();
		for ( int i = 0; i < 400 && MainGame.screenId != 0; ++i )
		{
			game.update( 40 );
			Integer s = new Integer( MainGame.screenId );
			// A Vector keeps the first-seen order; -1 is skipped because it is not a screen that
			// is shown.
			if ( MainGame.screenId != -1 && !seen.contains( s ) )
			{
				seen.addElement( s );
			}
		}
		assertEquals( "[32, 33, 0]", seen.toString() );
		// A GameCanvas built with soft keys -6 and -7 on a 176x220 screen must start with sound
		// off, given the zeroed settings.
		assertFalse( new GameCanvas( game, GameCanvas2.instance, new Thread(), -6, -7, 176, 220, "audio/amr" ).soundOn );
	}

	@Test
	public void logoIsSkippedWithFive()
	{
		game = EmulatorSetup.newGame();
		for ( int i = 0; i < 40 && MainGame.screenId != 32; ++i )
		{
			game.update( 40 );
		}
		assertEquals( 32, MainGame.screenId );
		game.onKey( '5', 0 );
		frames( 3 );
		assertEquals( 33, MainGame.screenId );
	}

	@Test
	public void menusMoveChooseAndGoBack()
	{
		mainMenuItem( 4 );
		assertEquals( 4, MainGame.screenId );
		soft( BACK );
		assertEquals( 0, MainGame.screenId );
		mainMenuItem( 5 );
		assertEquals( 7, MainGame.screenId );
		soft( BACK );
		assertEquals( 0, MainGame.screenId );
	}

	@Test
	public void soundOptionChangesMusicAndIsSaved()
	{
		mainMenuItem( 4 );
		boolean on = GameCanvas2.getMusicType() != 0;
		key( '6' );
		assertEquals( !on, GameCanvas2.getMusicType() != 0 );
		soft( BACK );
		byte[] saved = GameCanvas2.readRecordStore( "settings" );
		assertNotNull( saved );
		assertEquals( on ? 0 : 1, saved[3] );
		mainMenuItem( 4 );
		key( '5' );
		assertEquals( on, GameCanvas2.getMusicType() != 0 );
		soft( BACK );
	}

	@Test
	public void resetOfProgressNeedsYes()
	{
		// Starting at world 3 makes the reset visible as the drop to world 1.
		MainGame.maxWorld = 3;
		mainMenuItem( 4 );
		key( '8' );
		key( '5' );
		assertEquals( 5, MainGame.screenId );
		// The first answer on confirmation screen 5 returns to the options and leaves maxWorld at
		// 3.
		key( '8' );
		key( '5' );
		assertEquals( 4, MainGame.screenId );
		assertEquals( 3, MainGame.maxWorld );
		key( '8' );
		key( '5' );
		// This answer resets progress to world 1 and deletes the gamedata record, so reading it
		// back gives null.
		key( '5' );
		assertEquals( 4, MainGame.screenId );
		assertEquals( 1, MainGame.maxWorld );
		assertEquals( null, GameCanvas2.readRecordStore( "gamedata" ) );
	}

	@Test
	public void lockedWorldAndStageCannotBeEntered()
	{
		MainGame.maxWorld = 1;
		MainGame.maxStage = 2;
		toWorldList();
		assertEquals( 65536, MainGame.screenId );
		key( '8' );
		key( '5' );
		// With maxWorld 1, the down key has no unlocked world to move to, so worldNum stays 1.
		assertEquals( "the cursor skips locked world 2", 1, MainGame.worldNum );
		assertEquals( 65537, MainGame.screenId );
		// Three presses of 8 stop at stage 2, the highest one unlocked.
		key( '8' );
		key( '8' );
		key( '8' );
		key( '5' );
		assertEquals( 2, MainGame.stageNum );
		frames( 200 );
		assertEquals( 40, MainGame.screenId );
	}

	@Test
	public void aWonStageUnlocksAndStartsTheNextOne()
	{
		MainGame.maxWorld = 1;
		MainGame.maxStage = 1;
		// The cheat code, then * wins the level.
		typeCheatCode();
		playChosenStage();
		assertEquals( 40, MainGame.screenId );
		assertEquals( 1, MainGame.stageNum );
		game.onKey( '*', 0 );
		// Soft entries 15 and 14 are sent repeatedly to push through the result screens until the
		// stage number changes or play ends, for at most 200 rounds.
		for ( int i = 0; i < 200 && MainGame.screenId == 40 && MainGame.stageNum == 1; ++i )
		{
			frames( 20 );
			game.onKey( 15, 3 );
			game.onKey( 14, 3 );
		}
		// Screen 19 can come up between stages, and soft entry 14 moves past it.
		if ( MainGame.screenId == 19 )
		{
			soft( 14 );
		}
		frames( 300 );
		assertEquals( 2, MainGame.maxStage );
		assertEquals( 2, MainGame.stageNum );
		assertEquals( 40, MainGame.screenId );
		assertEquals( 12, MainGame.currentScreen.stageKey );
	}

	@Test
	public void winningTheLastStageOfAWorldOpensTheNextWorld()
	{
		MainGame.maxWorld = 1;
		MainGame.maxStage = 10;
		MainGame.worldNum = 1;
		MainGame.stageNum = 10;
		typeCheatCode();
		playChosenStage();
		assertEquals( 10, MainGame.stageNum );
		game.onKey( '*', 0 );
		Vector seen = new Vector();
		// The screens are recorded in order until the new world's stage list (65537) appears.
		for ( int i = 0; i < 60 && MainGame.screenId != 65537; ++i )
		{
			frames( 10 );
			game.onKey( 15, 3 );
			game.onKey( 14, 3 );
			if ( !seen.contains( new Integer( MainGame.screenId ) ) )
			{
				seen.addElement( new Integer( MainGame.screenId ) );
			}
		}
		assertEquals( "the new world's dialog comes first", "[40, 20, 65537]", seen.toString() );
		assertEquals( 2, MainGame.maxWorld );
		assertEquals( 2, MainGame.worldNum );
		key( '5' );
		assertEquals( "the temple is explained before its first play", 22, MainGame.screenId );
		soft( 14 );
		frames( 300 );
		assertEquals( 40, MainGame.screenId );
		assertTrue( MainGame.currentScreen instanceof GameScene );
	}

	@Test
	public void playStopsAtItsMenuWhenHiddenAndGoesOnFromIt()
	{
		playChosenStage();
		assertEquals( 40, MainGame.screenId );
		// pauseApp followed by onState(1) stands for hiding the game and showing it again.
		game.pauseApp();
		game.onState( 1 );
		frames( 5 );
		assertEquals( "coming back shows the level's menu", 14, MainGame.screenId );
		key( '5' );
		assertEquals( 40, MainGame.screenId );
		soft( 36 );
		assertEquals( "the pause key works again", 16, MainGame.screenId );
	}

	@Test
	public void progressIsSavedWhenPlayStartsAndReadBackOnTheNextStart()
	{
		MainGame.maxWorld = 2;
		MainGame.maxStage = 3;
		// This progress is set before play starts, so the save made at the start of play includes
		// it.
		MainGame.progressGrid[0][4] = 2;
		playChosenStage();
		assertEquals( 40, MainGame.screenId );
		MainGame.maxWorld = 1;
		MainGame.maxStage = 1;
		// The statics are wiped so that only the record written at the start of play can bring the
		// values back through the new start.
		MainGame.progressGrid = new byte[10][12];
		toMainMenu();
		assertEquals( 2, MainGame.maxWorld );
		assertEquals( 3, MainGame.maxStage );
		assertEquals( 2, MainGame.progressGrid[0][4] );
	}

	@Test
	public void exitFromMainMenuShowsExitScreen()
	{
		soft( EXIT );
		assertTrue( MainGame.exitRequested );
		// The flag is static, so it is cleared for the tests that run after this one.
		MainGame.exitRequested = false;
	}
}
