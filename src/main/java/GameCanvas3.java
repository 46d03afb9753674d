import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet the host starts. On first start it builds the fonts, MainGame and the menu flow, and
 * then drives MainGame through Scene: each state either shows a menu (built through the Scene
 * callbacks and painted with paintScreen) or is a screen (paintLayer). The tables below say what
 * each state shows and where its items, soft keys and update results lead.
 *
 * A target is a state id, STAY or a branch -100 - k on
 * BRANCHES[k] = { condition, target if true, target if false }.
 */
public class GameCanvas3 extends GameMidlet
{
	private static final int STAY = -1;

	// soft key entries: { entry id, text id, placement priority }
	private static final int[][] ENTRIES = {
		{ 0, 242, 0 }, { 1, 242, 0 }, { 5, 243, 2 }, { 13, 243, 2 }, { 6, 254, 2 }, { 9, 245, 2 }, { 14, 246, 2 }, { 15, 214, 0 }, { 23, 247, 2 }, { 36, 244, 0 },
	};

	// { state, menu (0), screen (1) or pass-through (2), load group (-1 none), title text, title sprite, style,
	//   right soft key entry (-1 none), back target, back command, forward target, command on entry }
	private static final int[][] STATES = {
		{ 32, 0, 4, -1, 131283, 0, -1, STAY, 0, 33, 0 },
		{ 33, 0, 4, 47, -1, 0, -1, STAY, 0, 0, 0 },
		{ 0, 0, 0, 47, -1, 4, 6, STAY, 5, STAY, 0 },
		{ 17, 0, 0, 47, -1, 4, 14, 65536, 0, 65536, 0 },
		{ 65536, 0, 0, 249, -1, 4, 5, 0, 0, STAY, 0 },
		{ 65537, 0, 0, 250, -1, 4, 5, 65536, 0, STAY, 0 },
		{ 22, 0, 0, -1, -1, 0, 14, 9, 0, 9, 0 },
		{ 20, 0, 10, -1, -1, 0, 14, 65537, 0, 65537, 0 },
		{ 9, 2, -1, -1, -1, 0, -1, STAY, 0, 40, 12 },
		{ 40, 1, 2, -1, -1, 0, -1, STAY, 0, -100, 0 },
		{ 16, 0, 2, 244, -1, 4, 5, 40, 21, STAY, 0 },
		{ 10, 0, 2, 234, -1, 4, 5, 16, 0, STAY, 0 },
		{ 14, 0, 2, 245, -1, 4, 5, 40, 21, STAY, 0 },
		{ 19, 0, 6, -1, -1, 0, 14, -103, 0, -103, 0 },
		{ 45, 1, 8, -1, -1, 0, -1, 0, 0, 46, 0 },
		{ 46, 1, 8, -1, -1, 0, -1, 45, 0, 9, 0 },
		{ 47, 1, 6, -1, -1, 0, -1, 0, 0, 18, 0 },
		{ 18, 0, 6, -1, -1, 0, 14, 47, 0, 47, 0 },
		{ 48, 1, 4, -1, -1, 0, -1, 0, 0, 0, 0 },
		{ 35, 1, 0, -1, -1, 0, -1, 0, 0, 0, 0 },
		{ 4, 0, 0, 234, -1, 4, 5, 0, 0, STAY, 0 },
		{ 5, 0, 0, 241, -1, 4, 5, 4, 0, STAY, 0 },
		{ 7, 0, 0, 235, -1, 4, 5, 0, 0, STAY, 0 },
		{ 8, 0, 0, 236, -1, 4, 5, 4, 0, STAY, 0 },
	};

	// item kinds
	private static final int TEXT = 0;
	private static final int OPTION = 1;
	private static final int CARD = 2;

	// { menu, text id, command, target, kind }, in item order; a menu's items are numbered from 0
	private static final int[][] ITEMS = {
		{ 0, -2, 0, STAY, TEXT },
		{ 0, -2, 0, STAY, TEXT },
		{ 0, -2, 0, STAY, TEXT },
		{ 0, 230, 0, -101, TEXT },
		{ 0, -2, 0, STAY, TEXT },
		{ 0, -2, 0, STAY, TEXT },
		{ 0, 231, 0, 45, TEXT },
		{ 0, 232, 0, 35, TEXT },
		{ 0, 233, 0, 47, TEXT },
		{ 0, 234, 0, 4, TEXT },
		{ 0, -2, 0, STAY, TEXT },
		{ 0, 235, 0, 7, TEXT },
		{ 0, -2, 0, STAY, TEXT },
		{ 0, -2, 0, STAY, TEXT },
		{ 17, 164, 0, STAY, CARD },
		{ 4, 238, 34, STAY, OPTION },
		{ 4, -2, 0, STAY, TEXT },
		{ 4, -2, 0, STAY, TEXT },
		{ 4, -2, 0, STAY, TEXT },
		{ 4, 241, 0, 5, TEXT },
		{ 4, 236, 0, 8, TEXT },
		{ 4, 237, 0, 48, TEXT },
		{ 5, 252, 38, 4, TEXT },
		{ 5, 253, 0, 4, TEXT },
		{ 7, 92, 0, STAY, CARD },
		{ 8, 22, 0, STAY, CARD },
		{ 16, 246, 21, 40, TEXT },
		{ 16, 247, 17, 40, TEXT },
		{ 16, 238, 0, 10, TEXT },
		{ 16, 248, 0, 0, TEXT },
		{ 10, 246, 0, 16, TEXT },
		{ 10, 238, 18, STAY, OPTION },
		{ 14, 246, 21, 40, TEXT },
		{ 14, 247, 17, 40, TEXT },
		{ 14, 248, 0, 0, TEXT },
	};

	// { condition, target if true, target if false }, target -100 - k is BRANCHES[k]
	private static final int[][] BRANCHES = {
		// 0: a stage ended and the player went on: progress, achievement, world, next stage
		{ 61, -102, 65537 },
		// 1: play: the story is shown once
		{ 72, 65536, 17 },
		// 2: a new achievement is announced first
		{ 64, 19, -103 },
		// 3: a new world opens with its dialog, else the next stage or the end
		{ 65, 20, -104 },
		// 4: the next stage is played at once
		{ 63, 9, -105 },
		// 5: the last stage of the game leads to the credits
		{ 62, 48, 65537 },
		// 6: a chosen world must be unlocked
		{ 65543, STAY, 65537 },
		// 7: a chosen stage must be unlocked; the first temple stage explains itself first
		{ 60, STAY, -108 },
		{ 68, 22, 9 },
	};

	// { state, update result, target }: results not listed here are taken as a state id
	private static final int[][] EVENTS = {
		{ 45, 7, 0 }, { 45, 8, 46 }, { 46, 10, 45 }, { 46, 11, -108 }, { 47, 32, 0 }, { 47, 33, 18 },
	};

	private Scene flow;
	private int state = -1;
	private int[] def;
	private Input menu;
	// the load group in memory, -1 none
	private int loadedGroup = -1;
	// loading: the group being loaded, its step and count
	private int loadGroup = -1;
	private int loadStep;
	private int loadSteps;
	private int pendingState = -1;

	public void onState( int what )
	{
		switch ( what )
		{
			case 2:
			{
				OutlineFont mainFont = font( Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0xFFFFFF );
				OutlineFont smallFont = font( Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xFFFFFF );
				OutlineFont titleFont = font( Font.STYLE_BOLD, Font.SIZE_LARGE, 0xFFFF00 );
				for ( int i = 0; i < ENTRIES.length; ++i )
				{
					GameCanvas2.putEntry( ENTRIES[i][0], ENTRIES[i][1], null, ENTRIES[i][2] );
				}
				flow = new MainGame( this, mainFont, smallFont, titleFont );
				go( 32 );
				break;
			}
			case 0:
				if ( state != -1 )
				{
					flow.stateEvent( state, 2 );
				}
				break;
			case 1:
				flow.reset();
				break;
			default:
				break;
		}
	}

	private static OutlineFont font( int style, int size, int color )
	{
		try
		{
			return new OutlineFont( null, null, Font.getFont( Font.FACE_PROPORTIONAL, style, size ), color, 0x000000 );
		}
		catch ( java.io.IOException e )
		{
			return null;
		}
	}

	private static int[] find( int[][] table, int id )
	{
		for ( int i = 0; i < table.length; ++i )
		{
			if ( table[i][0] == id )
			{
				return table[i];
			}
		}
		return null;
	}

	/**
	 * Follows a target through its branches and moves there; STAY and unknown states stay.
	 */
	private void go( int target )
	{
		while ( target <= -100 )
		{
			int[] b = BRANCHES[-100 - target];
			target = flow.checkCondition( b[0] ) ? b[1] : b[2];
		}
		int[] next = find( STATES, target );
		if ( target == STAY || next == null )
		{
			return;
		}
		if ( next[1] == 2 )
		{
			// A pass-through state drops what is loaded, runs its command and moves on.
			release( -1 );
			flow.runCommand( target, next[10] );
			go( next[9] );
			return;
		}
		int group = next[2];
		release( group );
		pendingState = target;
		if ( group != -1 && loadedGroup == -1 )
		{
			loadGroup = group;
			loadStep = 0;
			loadSteps = flow.loadStepCount( group );
			flow.setLoading( target, true );
		}
		else
		{
			enter();
		}
	}

	/**
	 * Releases the loaded group unless the next state uses it.
	 */
	private void release( int group )
	{
		if ( loadedGroup != -1 && loadedGroup != group )
		{
			flow.releaseGroup( loadedGroup, group );
			loadedGroup = -1;
		}
	}

	private void enter()
	{
		int[] next = find( STATES, pendingState );
		int target = pendingState;
		pendingState = -1;
		Input old = menu;
		menu = null;
		if ( next[1] == 0 )
		{
			menu = buildMenu( target, next );
		}
		if ( old != null && old != menu )
		{
			old.dispose();
		}
		int from = state;
		state = target;
		def = next;
		GameCanvas2.clearSoftKeys();
		flow.switchState( from, target, menu );
		flow.stateEvent( target, 1 );
		if ( menu != null )
		{
			menu.reset();
		}
	}

	private Input buildMenu( int id, int[] d )
	{
		Input m = createMenu();
		m.callback = flow;
		int count = 0;
		for ( int i = 0; i < ITEMS.length; ++i )
		{
			if ( ITEMS[i][0] == id )
			{
				++count;
			}
		}
		flow.setupMenu( id, m, 1, Math.max( 1, count ), 0 );
		String title = d[3] == -1 ? null : flow.nameAt( id, d[3], -1 );
		if ( d[4] != -1 )
		{
			flow.addLabel( id, m, title, new Animation( Assets.load( d[4] ), false ), 0 );
		}
		else
		{
			flow.addImageLabel( id, m, title, null, 0 );
		}
		flow.setSpacing( id, m, 4, 2 );
		flow.configureMenu( id, m, 0 );
		flow.configureMenu( id, m, 1 );
		for ( int i = 0, n = 0; i < ITEMS.length; ++i )
		{
			int[] it = ITEMS[i];
			if ( it[0] != id )
			{
				continue;
			}
			String text = flow.nameAt( id, it[1], n );
			if ( it[4] == OPTION )
			{
				flow.addPanel( id, m, n, text, null, null, new String[] { GameCanvas2.getText( 240 ), GameCanvas2.getText( 239 ) }, null, null, 0 );
			}
			else if ( it[4] == CARD )
			{
				flow.addCard( id, m, n, text, null, null, 0, 0, 0 );
			}
			else
			{
				flow.addButton( id, m, n, 1, text, null, null, 0 );
			}
			++n;
		}
		if ( id == 65536 || id == 65537 )
		{
			int n = id == 65536 ? 10 : 12;
			for ( int i = 0; i < n; ++i )
			{
				int text = id == 65536 ? MainGame.worldTitleIds[i] : 255;
				flow.addButton( id, m, i, 1, GameCanvas2.getText( text ), null, null, 0 );
			}
		}
		flow.setStyle( id, m, d[5] );
		flow.configureMenu( id, m, 2 );
		// The logo, the title and the text pages have nothing to choose.
		if ( flow.isBlocked( id ) )
		{
			m.setSoftKey( 1, 0 );
		}
		if ( d[6] != -1 )
		{
			m.setSoftKey( d[6], 1 );
		}
		flow.attach( id, m );
		return m;
	}

	public void update( int elapsed )
	{
		if ( flow == null )
		{
			return;
		}
		if ( loadGroup != -1 )
		{
			// One load step a frame, so the bar moves between steps.
			if ( loadStep < loadSteps )
			{
				flow.loadGroupStep( loadGroup, loadStep++ );
			}
			else
			{
				loadedGroup = loadGroup;
				loadGroup = -1;
				flow.setLoading( pendingState, false );
				enter();
			}
			return;
		}
		if ( pendingState != -1 )
		{
			return;
		}
		elapsed = Math.min( elapsed, flow.maxElapsed( state ) );
		int result = flow.update( state, elapsed );
		if ( result != -1 )
		{
			follow( result );
			return;
		}
		if ( menu != null )
		{
			int[] chosen = menu.update( elapsed );
			if ( chosen != null )
			{
				choose( chosen[0], chosen[1] );
			}
		}
	}

	private void follow( int result )
	{
		int[] ev = null;
		for ( int i = 0; i < EVENTS.length; ++i )
		{
			if ( EVENTS[i][0] == state && EVENTS[i][1] == result )
			{
				ev = EVENTS[i];
			}
		}
		if ( ev != null )
		{
			go( ev[2] );
		}
		else if ( result == -2 )
		{
			go( def[9] );
		}
		else if ( result == -3 )
		{
			go( def[7] );
		}
		else
		{
			go( result );
		}
	}

	/**
	 * An item or soft key of the current menu was chosen: entry 5 and 6 go back, entry 14 goes
	 * forward, anything else runs the item's command and follows its target.
	 */
	private void choose( int item, int entry )
	{
		if ( entry == def[6] && entry != -1 )
		{
			if ( def[8] != 0 )
			{
				flow.runCommand( state, def[8] );
			}
			go( def[7] );
			return;
		}
		if ( entry == 14 )
		{
			go( def[9] );
			return;
		}
		if ( item < 0 )
		{
			// Choosing in a menu with nothing to choose, as a dialog, goes forward.
			if ( entry == 1 )
			{
				go( def[9] );
			}
			return;
		}
		if ( state == 65536 || state == 65537 )
		{
			int command = state == 65536 ? -256 - item : ( item == 0 ? 9 : -266 - item );
			flow.runCommand( state, command );
			go( state == 65536 ? -106 : -107 );
			return;
		}
		for ( int i = 0, n = 0; i < ITEMS.length; ++i )
		{
			if ( ITEMS[i][0] != state )
			{
				continue;
			}
			if ( n++ == item )
			{
				if ( ITEMS[i][2] != 0 )
				{
					flow.runCommand( state, ITEMS[i][2] );
				}
				go( ITEMS[i][3] );
				return;
			}
		}
	}

	public void paint( Graphics g )
	{
		if ( flow == null )
		{
			return;
		}
		if ( loadGroup != -1 )
		{
			flow.paint( g, loadSteps == 0 ? 100 : loadStep * 100 / loadSteps );
		}
		else if ( menu != null )
		{
			flow.paintScreen( state, g, menu );
		}
		else if ( state != -1 )
		{
			flow.paintLayer( state, g );
			if ( state == 34 || state == 35 || state == 36 || state == 41 || state == 44 )
			{
				GameMenu.paint( g );
			}
		}
	}

	public void onKey( int key, int type )
	{
		if ( flow == null || loadGroup != -1 || pendingState != -1 )
		{
			return;
		}
		flow.keyEvent( state, key, type );
		if ( menu != null )
		{
			menu.keyEvent( key, type );
		}
	}
}
