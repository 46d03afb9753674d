import java.io.InputStream;
import java.util.ArrayList;

import javax.microedition.lcdui.Font;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets up MicroEmulator's default device without a window, the way its Headless starter does, with
 * the record stores in memory, and creates the game's MIDlet so that GameCanvas2 has its canvas,
 * config and texts. platformRequest only records the URL asked for. newGame starts a new MIDlet.
 */
public class EmulatorSetup
{
	public static String lastRequest;
	public static GameCanvas3 midlet;

	public static synchronized void init()
	{
		if ( midlet != null )
		{
			return;
		}
		EmulatorContext context = new EmulatorContext()
		{
			private final DisplayComponent display = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay( this );
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent()
			{
				return display;
			}

			public InputMethod getDeviceInputMethod()
			{
				return input;
			}

			public DeviceDisplay getDeviceDisplay()
			{
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager()
			{
				return fonts;
			}

			public InputStream getResourceAsStream( String name )
			{
				return EmulatorSetup.class.getResourceAsStream( name );
			}

			public boolean platformRequest( String url )
			{
				lastRequest = url;
				return false;
			}
		};
		ArrayList params = new ArrayList();
		params.add( "--rms" );
		params.add( "memory" );
		Common common = new Common( context );
		common.initParams( params, new DeviceEntry( "Default device", null, "org/microemu/device/default/device.xml", true, false ), J2SEDevice.class );
		midlet = new GameCanvas3();
		GameCanvas2.initialize();
	}

	/**
	 * A new MIDlet, started as its game thread starts it (frame timing, then onState(2)).
	 */
	public static GameCanvas3 newGame()
	{
		init();
		midlet = new GameCanvas3();
		startClock();
		MainGame.screenId = -1;
		midlet.onState( 2 );
		return midlet;
	}

	/**
	 * A MainGame as GameCanvas3's first start builds it, with the soft key entries it registers,
	 * for tests that drive MainGame directly.
	 */
	public static MainGame newMainGame() throws Exception
	{
		init();
		startClock();
		java.lang.reflect.Field entries = GameCanvas3.class.getDeclaredField( "ENTRIES" );
		entries.setAccessible( true );
		int[][] e = ( int[][] ) entries.get( null );
		for ( int i = 0; i < e.length; i++ )
		{
			GameCanvas2.putEntry( e[i][0], e[i][1], null, e[i][2] );
		}
		return new MainGame( null, font( Font.SIZE_MEDIUM ), font( Font.SIZE_SMALL ), font( Font.SIZE_LARGE ) );
	}

	private static OutlineFont font( int size ) throws Exception
	{
		return new OutlineFont( null, null, Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, size ), 0xFFFFFF, 0 );
	}

	/**
	 * Runs every step of a load group, as the flow does while it shows the loading bar.
	 */
	public static void load( MainGame game, int group )
	{
		for ( int i = 0; i < game.loadStepCount( group ); i++ )
		{
			game.loadGroupStep( group, i );
		}
	}

	/**
	 * The frame clock the game thread makes, which loading and pausing reset.
	 */
	private static void startClock()
	{
		try
		{
			java.lang.reflect.Field times = GameMidlet.class.getDeclaredField( "frameTimes" );
			times.setAccessible( true );
			times.set( midlet, new int[8] );
		}
		catch ( Exception e )
		{
			throw new RuntimeException( e );
		}
		midlet.resetTiming();
	}
}
