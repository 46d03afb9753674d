/*
 * Connects a midlet to a full-screen canvas. It queues key events from the system callbacks and
 * hands them to the midlet in flushKeyEvents, paints through the midlet with soft-key labels drawn
 * on top, and plays music through media players. All state is static: setMidlet must run before
 * any callback, and initialize must run before entries, texts or resources are used, because it
 * creates the tables they rely on. Resources come from packed JAR files. loadResourceFile keeps
 * one file's bytes in resourceData, and readResource cuts single entries out of it through an
 * offset table. Config values come from a JAR file that app properties override, and save data is
 * kept as one record per record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas2 extends FullCanvas implements PlayerListener
{
	
	/**
	 * Receives startApp/pauseApp from the visibility callbacks, key events through onKey, and the
	 * paint and overlay calls.
	 */
	private static GameMidlet midlet;
	/**
	 * Set by setActive(false); while it is true, hideNotify does not call pauseApp a second time.
	 */
	private static boolean paused;
	// true if the next showNotify() should be ignored
	private static boolean skipNextShow;
	// ID of soft key binding
	private static int leftLabelId;
	// text to display next to left soft key
	private static String leftLabel;
	// icon of soft key
	private static Image leftIcon;
	// priority of left soft key
	private static int leftPriority;
	// ID of soft key text
	private static int rightLabelId;
	// text to display next to right soft key
	private static String rightLabel;
	// icon of soft key
	private static Image rightIcon;
	// priority of right soft key
	private static int rightPriority;
	/**
	 * One table for every entry field: the key is the entry id OR'd with a MASK_* value in bits 24
	 * and up, so entry ids must stay below 1 << 24 or they would collide with another field.
	 */
	private static Hashtable entries;
	private static Font font;
	/**
	 * True only inside repaintNow, so paint draws the game only for repaints that were asked for;
	 * system-driven repaints draw nothing except the exit screen.
	 */
	private static boolean painting;
	public static GameCanvas2 instance;
	/**
	 * Keys currently held down, in press order; heldKeyCount is the index of the last one, and -1
	 * means none. The array grows by one slot when full.
	 */
	private static int[] heldKeys;
	private static int heldKeyCount;
	/**
	 * Presses queued until the next flushKeyEvents, at most five; each count field holds the last
	 * used index, not a size.
	 */
	private static int[] pressedKeys;
	private static int pressedKeyCount;
	private static int[] releasedKeys;
	private static int releasedKeyCount;
	private static int[] repeatedKeys;
	private static int repeatedKeyCount;
	/**
	 * Raised by the key callbacks so that flushKeyEvents only walks queues that have something in
	 * them.
	 */
	public static boolean hasPressed = false;
	public static boolean hasReleased = false;
	public static boolean hasRepeated = false;
	/**
	 * Font line height plus six pixels of padding, for example 12 + 6 = 18.
	 */
	private static int fontHeight;
	/**
	 * Indexed by getPlayerType; fileExtensions lists the same formats in the same order.
	 */
	private static final String[] mimeTypes = { "audio/midi", "audio/wav", "audio/amr", "audio/mpeg" };
	private static final String[] fileExtensions = { ".mid", ".wav", ".amr", ".mp3" };
	/**
	 * Only closed and cleared by releasePlayer.
	 */
	private static Player pendingPlayer;
	private static Player currentPlayer;
	/**
	 * Track and loop count of the last playMusic call, kept so resumeMusic can rebuild the player;
	 * stopPlayer sets the track to -1.
	 */
	private static int currentTrack;
	private static int musicType;
	private static int loopCount;
	/**
	 * Set by setSoundState(0) and cleared by setSoundState(SOUND_RESUME); while it is set,
	 * playMusic and resumeMusic return at once.
	 */
	private static boolean soundSuspended;
	private static RateControl rateControl;
	private static MIDIControl midiControl;
	/**
	 * Saved volume per MIDI channel (16 channels); -1 marks a channel whose volume was never set.
	 */
	private static int[] channelVolumes;
	/**
	 * Reset to step 10 (normal speed) by stopPlayer and initPlaybackSettings; setTempo overwrites
	 * it with the rate it applied.
	 */
	private static int tempo;
	private static int volume;
	/**
	 * The static initializer turns all three off, so initPlaybackSettings and applyPlayerSettings
	 * do nothing unless these are switched on.
	 */
	private static boolean tempoEnabled;
	private static boolean volumeEnabled;
	private static boolean channelVolumeEnabled;
	// 0: local resources
	private static int resourceMode;
	// name of currently loaded resource file
	private static String loadedResource;
	/**
	 * Whole current resource file: a 4-byte total size, a 4-byte entry count, one 4-byte offset
	 * per entry, then the entry data; all ints are big-endian.
	 */
	private static byte[] resourceData;
	/**
	 * Maps a resource id to its raw bytes, or to the decoded Image once loadImage has run for that
	 * id.
	 */
	private static Hashtable resourceCache;
	// stores strings to avoid repeatedly decoding them each time they need to be displayed
	private static Hashtable stringCache;
	// ID of active language
	private static int languageId;
	private static String[] menuTexts;
	/**
	 * Slot type - 1 holds config type 1..CONFIG_COUNT, filled by initialize.
	 */
	private static String[] configValues;
	private static final char[] dashChars = { 0x23, 0x2212, 0x2D };
	/**
	 * Prepended to every resource name passed to getResourceAsStream.
	 */
	public static String resourcePrefix;
	// If this field is true calls to writeRecordStore() will be ignored unless writeId is 1.
	private static boolean saveDisabled;
	/**
	 * Created on first use by getSettings.
	 */
	private static Drawable settings;
	private static int frameDelay = 1000;
	
	static
	{
		resourcePrefix = "";
		tempoEnabled = false;
		volumeEnabled = false;
		channelVolumeEnabled = false;
	}

	/**
	 * Each event queue starts with five slots; -1 counts mark the queues as empty.
	 */
	public GameCanvas2()
	{
		heldKeys = new int[5];
		pressedKeys = new int[5];
		releasedKeys = new int[5];
		repeatedKeys = new int[5];
		pressedKeyCount = releasedKeyCount = repeatedKeyCount = heldKeyCount = -1;
	}

	/**
	 * Creates the single canvas only on the first call; later calls replace the midlet but keep
	 * the canvas and its key state.
	 */
	public static void setMidlet( GameMidlet midlet )
	{
		if ( instance == null )
		{
			instance = new GameCanvas2();
		}
		GameCanvas2.midlet = midlet;
	}

	/**
	 * setActive(true) sets skipNextShow, so the show caused by switching to this screen does not
	 * call startApp again; any other show resumes the app. Exceptions are swallowed so that the
	 * system callback never throws.
	 */
	protected void showNotify()
	{
		try
		{
			if ( skipNextShow )
			{
				skipNextShow = false;
			}
			else
			{
				GameCanvas2.midlet.startApp();
			}
		}
		catch ( Throwable ex )
		{
		}
	}

	/**
	 * Pauses the app only when it was not already paused through setActive(false).
	 */
	protected void hideNotify()
	{
		System.out.println( "qqqqqqqqqqqqq" );
		try
		{
			if ( !paused )
			{
				GameCanvas2.midlet.pauseApp();
			}
		}
		catch ( Throwable ex )
		{
		}
	}

	public static void setActive( boolean bIsActive )
	{
		if ( bIsActive )
		{
			paused = false;
			skipNextShow = true;
			GameMidlet.setScreen( instance );
		}
		else
		{
			paused = true;
		}
	}

	/**
	 * Stores four fields under the same entry id; the image is optional. The text is looked up
	 * once, here, so a later change of language does not update it. The type is read back by
	 * showSoftKey as the label's priority.
	 */
	public static void putEntry( int entryId, int id, Image image, int type )
	{
		entries.put( new Integer( MASK_ITEM | entryId ), new Integer( id ) );
		entries.put( new Integer( MASK_TEXT | entryId ), getText( id ) );
		if ( image != null )
		{
			entries.put( new Integer( MASK_IMAGE | entryId ), image );
		}
		entries.put( new Integer( MASK_TYPE | entryId ), new Integer( type ) );
	}

	/**
	 * The entry must have been put first; otherwise the lookup yields null and unboxing throws
	 * NullPointerException.
	 */
	public static int getEntryType( int entryId )
	{
		return ( ( Integer ) entries.get( new Integer( MASK_TYPE | entryId ) ) ).intValue();
	}

	/**
	 * Order matters: config values are loaded before anything reads them, and the caches are
	 * created before getText(1) runs, because getText reads stringCache and the resource loader.
	 */
	public static void initialize()
	{
		int i;
		GameMidlet.requestTimeReset();
		configValues = new String[CONFIG_COUNT];
		if ( !"null".equals( "null" ) )
		{
			resourcePrefix = "null";
		}
		// load config from JAR
		try
		{
			// The file is a series of (byte id, UTF string) pairs read until EOF. An id outside
			// 1..CONFIG_COUNT throws, which ends the read and keeps the pairs already read.
			InputStream is = instance.getClass().getResourceAsStream( resourcePrefix + "p" );
			if ( is != null )
			{
				DataInputStream dis = new DataInputStream( is );
				try
				{
					for ( ;; )
					{
						final byte id = dis.readByte();
						configValues[id - 1] = dis.readUTF();
					}
				}
				catch ( EOFException ex )
				{
				}
				dis.close();
			}
		}
		catch ( Exception ex )
		{
		}
		// App properties DCHOC-1 to DCHOC-25 override values from the JAR file.
		for ( i = 1; i <= CONFIG_COUNT; ++i )
		{
			final String value = GameMidlet.getInstance().getAppProperty( "DCHOC-" + i );
			if ( value != null )
			{
				configValues[i - 1] = value;
			}
		}
		resourceCache = new Hashtable();
		stringCache = new Hashtable();
		i = 0;


		menuTexts = new String[1 + 0];
		menuTexts[i++] = getText( 1 );
		entries = new Hashtable();
		leftLabelId = -1;
		rightLabelId = -1;

		font = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL );
		// Two pixels of padding are added three times, so a font 12 pixels tall gives 18.
		fontHeight = font.getHeight() + 2 + 2 + 2;
	}

	public static void setSaveAllowed( boolean allowed )
	{
		saveDisabled = !allowed;
	}

	/**
	 * On the exit screen, draws a black background, the centred title image and two soft-key
	 * captions, then returns; otherwise paints only during repaintNow.
	 */
	public void paint( Graphics graphics )
	{
		if ( MainGame.exitRequested )
		{
			//退出
			if ( MainGame.titleImage == null )
			{
				try
				{
					// Loaded once and kept in MainGame.titleImage, so later exit-screen paints
					// reuse it.
					MainGame.titleImage = Image.createImage( "/last.png" );
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}
			graphics.setColor( 0x000000 );
			graphics.fillRect( 0, 0, getScreenWidth(), getScreenHeight() );
			graphics.drawImage( MainGame.titleImage, ( getScreenWidth() - MainGame.titleImage.getWidth() ) / 2, ( getScreenHeight() - MainGame.titleImage.getHeight() ) / 2, 0 );
			graphics.setColor( 0xffffff );
			graphics.drawString( "更多精彩游戏", getScreenWidth() / 2, getScreenHeight() / 2 - 30, Graphics.HCENTER | Graphics.TOP );
			graphics.drawString( "尽在游戏频道", getScreenWidth() / 2, getScreenHeight() / 2 - 10, Graphics.HCENTER | Graphics.TOP );
			graphics.drawString( "wap.games.example", getScreenWidth() / 2, getScreenHeight() / 2 + 10, Graphics.HCENTER | Graphics.TOP );

			// These captions match the two soft keys that keyPressed handles on the exit screen.
			graphics.drawString( "确定", 0, getScreenHeight(), Graphics.BOTTOM | Graphics.LEFT );
			graphics.drawString( "退出", getScreenWidth(), getScreenHeight(), Graphics.BOTTOM | Graphics.RIGHT );

			return;
		}

		if ( painting )
		{
			// The scene is drawn first, then the soft keys, then the overlay, so the overlay
			// covers the labels.
			midlet.paint( graphics );
			paintSoftKeys( graphics );
			midlet.paintOverlay( graphics );

		}
	}

	/**
	 * On the exit screen only the two soft keys act, and both mark the midlet to exit; other keys
	 * are ignored and nothing is queued.
	 */
	protected void keyPressed( final int event )
	{
		if ( MainGame.exitRequested )
		{
			if ( event == LEFT_SOFTKEY )
			{
				System.out.println( "left" );
				try
				{
					// The left soft key first asks the platform to open a page; a failure is
					// printed and the exit still goes ahead.
					GameMidlet.instance.platformRequest( "http://games.example/gamecms/go/jpgd" );
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
				GameMidlet.getInstance().exitRequested = true;
			}
			if ( event == RIGHT_SOFTKEY )
			{
				System.out.println( "right" );
				GameMidlet.getInstance().exitRequested = true;
			}
			return;
		}

		// Records the key as held, growing the array by one slot when it is full.
		++heldKeyCount;
		if ( heldKeyCount >= heldKeys.length )
		{
			int[] array = heldKeys;
			heldKeys = new int[array.length + 1];
			System.arraycopy( array, 0, heldKeys, 0, array.length );
		}
		heldKeys[heldKeyCount] = event;
		// Indices 0 to 4 allow five queued presses; any further presses before the next flush are
		// dropped.
		if ( pressedKeyCount < 4 )
		{
			pressedKeys[++pressedKeyCount] = event;
		}
		hasPressed = true;
	}

	/**
	 * Removes every copy of the released key from heldKeys in one pass. shiftAmount counts the
	 * copies removed so far, and each slot takes the value shiftAmount places ahead. Example: held
	 * [4,6,4] with a release of 4 ends as [6] with a count of 0.
	 */
	protected void keyReleased( final int event )
	{
		int shiftAmount = 0;
		for ( int i = 0; i <= heldKeyCount; ++i )
		{
			if ( heldKeys[i] == event )
			{
				++shiftAmount;
			}
			if ( i + shiftAmount <= heldKeyCount )
			{
				heldKeys[i] = heldKeys[i + shiftAmount];
			}
		}
		heldKeyCount -= shiftAmount;
		if ( releasedKeyCount < 4 )
		{
			releasedKeys[++releasedKeyCount] = event;
		}
		hasReleased = true;
	}

	protected void keyRepeated( final int event )
	{
		// Soft keys never queue repeat events.
		if ( event != LEFT_SOFTKEY && event != RIGHT_SOFTKEY )
		{
			if ( repeatedKeyCount < 4 )
			{
				repeatedKeys[++repeatedKeyCount] = event;
			}
			hasRepeated = true;
		}
	}

	/**
	 * serviceRepaints blocks until paint has run, so the painting flag is true for exactly that
	 * paint.
	 */
	public static void repaintNow()
	{
		painting = true;
		instance.repaint();
		instance.serviceRepaints();
		painting = false;
	}

	/**
	 * Passes queued key events to the midlet.
	 * Event types: 0 pressed, 1 released, 2 repeated, 3 soft key pressed.
	 */
	public static void flushKeyEvents()
	{
		int i, shiftAmount;
		if ( hasPressed )
		{
			{
				for ( i = 0; i <= pressedKeyCount; ++i )
				{
					// Each queued press clears the sound suspension first, so any key pressed
					// after an interruption lets music play again.
					setSoundState( SOUND_RESUME );
					final int key = pressedKeys[i];
					// A soft-key press is reported as the bound label id with type 3, not as the
					// key code; an unbound soft key is dropped.
					if ( key == LEFT_SOFTKEY )
					{
						if ( leftLabelId != -1 )
						{
							midlet.onKey( leftLabelId, 3 );
						}
					}
					else if ( key == RIGHT_SOFTKEY )
					{
						if ( rightLabelId != -1 )
						{
							midlet.onKey( rightLabelId, 3 );
						}
					}
					else
					{
						midlet.onKey( key, 0 );
					}
				}
				hasPressed = false;
				pressedKeyCount = -1;
			}
		}
		if ( hasReleased )
		{
			{
				for ( i = 0; i <= releasedKeyCount; ++i )
				{
					final int key = releasedKeys[i];
					shiftAmount = 0;
					// Same compaction as in keyReleased; a key that is already gone shifts
					// nothing, so running it again has no effect.
					for ( int j = 0; j <= heldKeyCount; ++j )
					{
						if ( heldKeys[j] == key )
						{
							++shiftAmount;
						}
						if ( j + shiftAmount <= heldKeyCount )
						{
							heldKeys[j] = heldKeys[j + shiftAmount];
						}
					}
					heldKeyCount -= shiftAmount;
					// Soft-key releases are not passed to the midlet.
					if ( key != LEFT_SOFTKEY && key != RIGHT_SOFTKEY )
					{
						midlet.onKey( key, 1 );
					}
				}
				hasReleased = false;
				releasedKeyCount = -1;
			}
		}
		if ( hasRepeated )
		{
			for ( i = 0; i <= repeatedKeyCount; ++i )
			{
				final int key = repeatedKeys[i];
				midlet.onKey( key, 2 );
			}
			hasRepeated = false;
			repeatedKeyCount = -1;
		}
	}

	/**
	 * @param   labelId     index of text or icon to set
	 * @param   placement   0 to place by priority, 1 for the left soft key, other values for the right soft key
	 */
	public static void showSoftKey( int labelId, int placement )
	{
		String text;
		Image icon;
		int priority;
		boolean bLeft;
		// labelId must have been stored with putEntry, or the priority lookup fails when unboxing.
		text = ( String ) entries.get( new Integer( MASK_TEXT | labelId ) );
		icon = ( Image ) entries.get( new Integer( MASK_IMAGE | labelId ) );
		priority = ( ( Integer ) entries.get( new Integer( MASK_TYPE | labelId ) ) ).intValue();
		int replaceId = -1;
		bLeft = true;
		// place by priority, a displaced soft key is shown again on the other side
		if ( placement == 0 )
		{
			// Priorities other than 0 and 1 go right: they take an empty right slot or replace a
			// right label of lower priority, and otherwise fall back to the left. Priorities 0 and
			// 1 go left when it is empty, replace a left label of higher priority, and otherwise
			// go right. Example: left holds priority 1 and the new label has 0, so it takes the
			// left slot and the old label moves right.
			if ( priority != 0 && priority != 1 )
			{
				if ( rightLabelId == -1 )
				{
					bLeft = false;
				}
				else if ( priority > rightPriority )
				{
					replaceId = rightLabelId;
					bLeft = false;
				}
			}
			else if ( leftLabelId != -1 )
			{
				if ( priority < leftPriority )
				{
					replaceId = leftLabelId;
				}
				else
				{
					bLeft = false;
				}
			}
			if ( replaceId != -1 )
			{
				// Both sides are cleared before the displaced label is placed again on the other
				// side, so the label that held that side is dropped too.
				clearSoftKeys();
				if ( bLeft )
				{
					// Any placement other than 0 or 1 places the label on the right.
					showSoftKey( replaceId, 3 );
				}
				else
				{
					showSoftKey( replaceId, 1 );
				}
			}
		}
		else if ( placement != 1 )
		{
			bLeft = false;
		}
		if ( bLeft )
		{
			leftLabelId = labelId;
			leftIcon = icon;
			leftLabel = text;
			leftPriority = priority;
		}
		else
		{
			rightLabelId = labelId;
			rightIcon = icon;
			rightLabel = text;
			rightPriority = priority;
		}
	}

	/**
	 * Priorities are left as they are; the ids of -1 make placement ignore them.
	 */
	public static void clearSoftKeys()
	{
		leftLabelId = rightLabelId = -1;
		leftIcon = null;
		leftLabel = null;
		rightIcon = null;
		rightLabel = null;
	}

	/**
	 * Paints soft keys.
	 * @param   graphics    graphics context
	 */
	private void paintSoftKeys( Graphics graphics )
	{
		int x, y, textY;
		final int w = getScreenWidth();
		final int h = getScreenHeight();
		// Resets the clip so a clip left by the midlet cannot cut off the labels.
		graphics.setClip( 0, 0, w, h );
		// Icons are drawn with their top at y minus their height, so their bottom sits 2 pixels
		// above the screen bottom.
		y = h - 2;
		graphics.setFont( font );
		if ( leftLabelId != -1 )
		{
			if ( leftIcon != null )
			{
				graphics.drawImage( leftIcon, 2, y - leftIcon.getHeight(), Graphics.TOP | Graphics.LEFT );
			}
			else
			{
				x = 2 + 1;
				textY = y - 1;
				// Text is drawn four times offset by one pixel in the background colour, then once
				// in front, giving an outline that stays readable over any scene.
				graphics.setColor( COLOR_BACKGROUND );
				graphics.drawString( leftLabel, x - 1, textY, GRAPHICS_FLAG );
				graphics.drawString( leftLabel, x, textY - 1, GRAPHICS_FLAG );
				graphics.drawString( leftLabel, x + 1, textY, GRAPHICS_FLAG );
				graphics.drawString( leftLabel, x, textY + 1, GRAPHICS_FLAG );
				graphics.setColor( COLOR_DEFAULT );
				graphics.drawString( leftLabel, x, textY, GRAPHICS_FLAG );
			}
		}
		if ( rightLabelId != -1 )
		{
			if ( rightIcon != null )
			{
				// The right icon's right edge sits 2 pixels in from the screen edge.
				graphics.drawImage( rightIcon, w - 2 - rightIcon.getWidth(), y - rightIcon.getHeight(), Graphics.TOP | Graphics.LEFT );
			}
			else
			{
				x = w - 2;
				textY = y - 1;
				graphics.setColor( COLOR_BACKGROUND );
				graphics.drawString( rightLabel, x - 1, textY, GRAPHICS_FLAG_RIGHT );
				graphics.drawString( rightLabel, x, textY - 1, GRAPHICS_FLAG_RIGHT );
				graphics.drawString( rightLabel, x + 1, textY, GRAPHICS_FLAG_RIGHT );
				graphics.drawString( rightLabel, x, textY + 1, GRAPHICS_FLAG_RIGHT );
				graphics.setColor( COLOR_DEFAULT );
				graphics.drawString( rightLabel, x, textY, GRAPHICS_FLAG_RIGHT );
			}
		}
	}

	public static void playMusic( int musicId, int loop )
	{
		// Nothing plays while sound is suspended, while music is off, or for id -1.
		if ( soundSuspended )
		{
			return;
		}
		if ( musicType != MUSIC_TYPE_NONE && musicId != -1 )
		{
			// Settings are reset and old players closed before the new one starts; settings are
			// applied after the start, because the controls belong to the live player.
			initPlaybackSettings();
			releasePlayer();
			stopPlayer();
			loopCount = loop;
			currentPlayer = startPlayer( musicId, loop, musicType );
			applyPlayerSettings();
			currentTrack = musicId;
		}
	}

	public static int getMusicType()
	{
		return musicType;
	}

	public static void setMusicType( int type )
	{
		musicType = type;
		if ( musicType == MUSIC_TYPE_NONE )
		{
			stopPlayer();
		}
		else
		{
			// Closing keeps the currentPlayer reference, so resumeMusic sees it as non-null and
			// rebuilds the player for the same track.
			closePlayer( currentPlayer );
			resumeMusic();
		}
	}

	public static void stopPlayer()
	{
		closePlayer( currentPlayer );
		currentPlayer = null;
		currentTrack = -1;
		tempo = 10;
	}

	/**
	 * Closes the player but keeps the field and currentTrack, so resumeMusic can rebuild it later.
	 */
	public static void restartPlayer()
	{
		if ( currentPlayer != null )
		{
			closePlayer( currentPlayer );
		}
	}

	public static void resumeMusic()
	{
		if ( soundSuspended )
		{
			return;
		}
		if ( musicType != MUSIC_TYPE_NONE )
		{
			// After stopPlayer the field is null, so nothing restarts; a closed player that is
			// still referenced is replaced by a new one for currentTrack and loopCount.
			if ( currentPlayer != null )
			{
				currentPlayer = startPlayer( currentTrack, loopCount, musicType );
			}
		}
	}

	/**
	 * @param   state  0 to suspend sound and release held keys, SOUND_RESUME to resume sound
	 */
	public static void setSoundState( int state )
	{
		// State 0 sends a release (type 1) for every held key, so the midlet does not keep keys
		// marked as down during a suspension, then empties the held list. States other than 0 and
		// SOUND_RESUME change nothing.
		if ( state == 0 )
		{
			for ( int i = 0; i <= heldKeyCount; ++i )
			{
				midlet.onKey( heldKeys[i], 1 );
			}
			heldKeyCount = -1;
		}
		if ( state == 0 )
		{
			soundSuspended = true;
		}
		if ( state == SOUND_RESUME )
		{
			soundSuspended = false;
		}
	}

	/**
	 * Loads and starts a player
	 */
	private static Player startPlayer( int resourceId, int loops, int type )
	{
		// If createPlayer returns null, getState throws and the exception is swallowed, so callers
		// can get null, or a player that never started.
		Player player = null;
		try
		{
			player = createPlayer( resourceId );
			if ( player.getState() != Player.PREFETCHED )
			{
				player.prefetch();
			}
			player.setLoopCount( loops );
			final VolumeControl vc = ( VolumeControl ) player.getControl( "VolumeControl" );
			if ( vc != null )
			{
				// Each new player starts at level 50 of 100, the same scale setVolume uses.
				vc.setLevel( 100 / 2 );
			}
			player.start();
		}
		catch ( final Exception ex )
		{
		}
		return player;
	}

	/**
	 * Each created player registers this canvas as its listener; its events are ignored.
	 */
	public void playerUpdate( Player player, String event, Object eventData )
	{
	}

	/**
	 * @param   resId   resource holding the media data
	 */
	private static Player createPlayer( int resId )
	{
		Player pl;
		try
		{
			// The whole media file is loaded into memory through the resource cache, so replaying
			// a track reuses the bytes already loaded.
			final InputStream is = new ByteArrayInputStream( loadResource( resId ) );
			pl = Manager.createPlayer( is, mimeTypes[getPlayerType( resId )] );
			pl.addPlayerListener( instance );
		}
		catch ( final Exception ex )
		{
			pl = null;
		}
		return pl;
	}

	/**
	 * Always 0, so createPlayer always uses the first MIME type in mimeTypes.
	 */
	private static int getPlayerType( int track )
	{
		return 0;
	}

	private static void initPlaybackSettings()
	{
		if ( channelVolumeEnabled )
		{
			channelVolumes = new int[16];
			for ( int i = 0; i < 16; ++i )
			{
				channelVolumes[i] = -1;
			}
		}
		if ( volumeEnabled )
		{
			// Default volume is 127; applyPlayerSettings skips only a value of 100, so this
			// default is applied.
			volume = 127;
		}
		if ( tempoEnabled )
		{
			tempo = 10;
		}
	}

	/**
	 * Applies saved settings to current player
	 */
	private static void applyPlayerSettings()
	{
		if ( channelVolumeEnabled )
		{
			if ( midiControl != null )
			{
				for ( int i = 0; i < channelVolumes.length; ++i )
				{
					if ( channelVolumes[i] != -1 )
					{
						setChannelVolume( i, channelVolumes[i] );
					}
				}
			}
		}
		// Replays the saved values on the new player; channel volumes are applied only when a MIDI
		// control is present.
		if ( volumeEnabled && volume != 100 )
		{
			setVolume( volume );
		}
		if ( tempoEnabled )
		{
			setTempo( tempo );
		}
	}

	private static void refreshRateControl()
	{
		if ( currentPlayer != null )
		{
			rateControl = ( RateControl ) currentPlayer.getControl( "RateControl" );
		}
		else
		{
			rateControl = null;
		}
	}

	/**
	 * Rates are in thousandths of a percent, so 100000 is normal speed; with no player or no rate
	 * control, 100000 is returned.
	 */
	public static int getMinRate()
	{
		if ( currentPlayer != null )
		{
			refreshRateControl();
			if ( rateControl != null )
			{
				return rateControl.getMinRate();
			}
		}
		return 100000;
	}

	public static int getMaxRate()
	{
		if ( currentPlayer != null )
		{
			refreshRateControl();
			if ( rateControl != null )
			{
				return rateControl.getMaxRate();
			}
		}
		return 100000;
	}

	/**
	 * Maps a step from 1 to 100 (10 is normal) to a rate. Below 10 the rate goes linearly from the
	 * minimum (at least 10000) at step 1 to 100000 at step 10: with a minimum of 50000, step 5
	 * gives 50000 + 50000*4/9 = 72222. Above 10 it goes from 100000 to the maximum (at most
	 * 1000000) at step 100: with a maximum of 200000, step 55 gives 150000.
	 */
	public static void setTempo( int tempo )
	{
		if ( currentPlayer != null )
		{
			refreshRateControl();
			if ( rateControl != null )
			{
				if ( tempo < 10 )
				{
					final int minRate = Math.max( getMinRate(), 10000 );
					GameCanvas2.tempo = minRate + ( ( 100000 - minRate ) * ( tempo - 1 ) / ( 10 - 1 ) );
				}
				else if ( tempo > 10 )
				{
					final int maxRate = Math.min( getMaxRate(), 1000000 );
					GameCanvas2.tempo = 100000 + ( ( maxRate - 100000 ) * ( tempo - 10 ) / ( 100 - 10 ) );
				}
				else
				{
					GameCanvas2.tempo = 100000;
				}
				rateControl.setRate( GameCanvas2.tempo );
			}
		}
	}

	/**
	 * Halves the 0..100 volume for the control, for example 80 becomes level 40; the value is
	 * stored only when the player has a volume control.
	 */
	public static void setVolume( int volume )
	{
		if ( currentPlayer != null )
		{
			final VolumeControl vc = ( VolumeControl ) currentPlayer.getControl( "VolumeControl" );
			if ( vc != null )
			{
				vc.setLevel( 50 * volume / 100 );
				GameCanvas2.volume = volume;
			}
		}
	}

	/**
	 * channelVolumes must already exist, which initPlaybackSettings ensures when channel volume is
	 * enabled.
	 */
	public static void setChannelVolume( int ch, int vol )
	{
		if ( currentPlayer != null )
		{
			if ( midiControl != null )
			{
				midiControl.setChannelVolume( ch, vol );
				channelVolumes[ch] = vol;
			}
		}
	}

	public static void releasePlayer()
	{
		closePlayer( pendingPlayer );
		pendingPlayer = null;
	}

	/**
	 * Stops, releases resources and closes, in that order; errors are ignored so a player in a bad
	 * state cannot abort the caller.
	 */
	private static void closePlayer( Player p )
	{
		if ( p != null )
		{
			try
			{
				p.stop();
				p.deallocate();
				p.close();
			}
			catch ( final Exception ex )
			{
			}
		}
	}

	/**
	 * Loads a resource file from the storage container specified by the current prefix
	 * @param   resourceName    name of the resource file, appended to the resource prefix
	 * @return  true if immediately after the call resource is ready to be read
	 */
	public static boolean loadResourceFile( String resourceName )
	{
		boolean ret = false;
		// A file that is already loaded returns true without being read again.
		if ( resourceName.equals( loadedResource ) )
		{
			ret = true;
		}
		else
		{
			GameMidlet.requestTimeReset();
			int size, pos;
			// The previous file is cleared first, so a failed load leaves no file marked as
			// loaded.
			loadedResource = null;
			resourceData = null;
			try
			{
				switch ( resourceMode )
				{
					case 0: // packed local
					{
						resourceData = new byte[4];
						final InputStream is = instance.getClass().getResourceAsStream( resourcePrefix + resourceName );
						if ( is != null )
						{
							// The first four bytes give the total file size including the header;
							// the data is then read from offset 4 into an array of that size.
							is.read( resourceData, 0, 4 );
							size = readIntAt( 0 );
							resourceData = new byte[size];
							// Loops because a single read may return fewer bytes than requested.
							for ( pos = 4; pos < size; pos += is.read( resourceData, pos, size - pos ) )
							{
								;
							}
							is.close();
							loadedResource = resourceName;
							ret = true;
						}
					}
					break;

					// No other mode loads anything, so they return false.
					default:
					{
					}
					break;
				}
			}
			catch ( Exception ex )
			{
			}
		}
		return ret;
	}

	/**
	 * Loads a resource from its resource file, using the cache
	 * @param   res              resource ID, bits 16 and up select the file
	 * @return  resource data
	 */
	public static byte[] loadResource( int res )
	{
		byte[] ret = null;
		// The id holds the file number in its high 16 bits and the entry index in the low 16:
		// 0x00020005 reads entry 5 of file "r2".
		if ( res != RES_NONE )
		{
			ret = ( byte[] ) resourceCache.get( new Integer( res ) );
			if ( ret == null )
			{
				int resFile = res >>> 16;
				int index = res & 0xFFFF;
				loadResourceFile( "r" + resFile );
				ret = readResource( index );
				resourceCache.put( new Integer( res ), ret );
			}
		}
		return ret;
	}

	public static Image loadImage( int res )
	{
		Image ret = null;
		if ( res != RES_NONE )
		{
			ret = ( Image ) resourceCache.get( new Integer( res ) );
			if ( ret == null )
			{
				// The decoded image is cached under the same id, replacing the raw bytes stored by
				// loadResource.
				final byte[] imageData = loadResource( res );
				ret = Image.createImage( imageData, 0, imageData.length );
				resourceCache.put( new Integer( res ), ret );
			}
		}
		return ret;
	}

	public static String getText( int id )
	{
		// Fixed ids return built-in strings before the cache is checked; TEXT_NONE yields null and
		// TEXT_DEFAULT an empty string.
		if ( id == 214 )
		{
			return "确定";
		}
		if ( id == 91 )
		{
			return "神殿游戏:\\n 通往下个古城的地图被藏在一个神殿里面,找到并消掉3个或以上\\n相连的同色方块来增加能量,积攒足够的能量后才能解锁地图,然后\\n后面的关卡才会被点亮.";
		}
		if ( id == 22 )
		{
			return " 游戏名称：\\n 天降钻石(DC正版)\\n 发行商：\\n 示例发行 \\n 提供商：\\n 示例开发 \\n 客服电话：\\n 000-00000000 \\n 客服信箱：\\n help@games.example \\n 公司网站：\\n www.games.example";
		}
		if ( id == 92 )
		{
			return "菜单 \\n  用 2、8、4、6 键来移动，按5选择/确定，按右软键取消返回 . \\n  游戏 \\n 按导航键上方向键、导航键下方向键、导航键左方向键、导航键右方向键移动光标. 当光标在一个可摧毀的方块上时，可以按确认键摧毀它 按左软键重玩，你可以按标明的软键暂停游戏,主菜单来电打断按任意键恢复声音";
		}
		if ( id == 47 )
		{
			return "天降钻石(DC正版)";
		}
		if ( id == 29 )
		{
			return "载入中";
		}
		if ( id == 85 )
		{
			return "我们仅用%U步就完成了.";
		}
		if ( id == 8 )
		{
			return "重试";
		}
		if ( id == 10 )
		{
			return "右软件";
		}
		if ( id == 9 )
		{
			return "左软件";
		}
		if ( id == 7 )
		{
			return "重试";
		}
		if ( id == 164 )
		{
			return "我记得有一个关于\"黄金之城守护者\"的传说... 看起来这些猴子与那有着某些联系.不管怎样,他们是一直在帮我.虽然我不知道原因,但它们的确希望并帮我拿到钻石... 这非常让我兴奋";
		}
		if ( id == TEXT_NONE )
		{
			return null;
		}
		if ( id == TEXT_DEFAULT )
		{
			return "";
		}
		String text = ( String ) stringCache.get( new Integer( id ) );
		if ( text == null )
		{
			try
			{
				// Any other id names a string file for the active language: language 0 with id
				// 0x00010003 reads entry 3 of "l0_1", stored as one UTF string.
				final int resFile = id >>> 16;
				final int index = id & 0xFFFF;
				loadResourceFile( "l" + languageId + "_" + resFile );
				final byte[] stringData = readResource( index );
				final DataInputStream dis = new DataInputStream( new ByteArrayInputStream( stringData ) );
				text = dis.readUTF();
				dis.close();
			}
			catch ( Exception ex )
			{
			}
			// Only successful lookups are cached, so a failed one is tried again on the next call.
			if ( text != null )
			{
				stringCache.put( new Integer( id ), text );
			}
		}
		return text;
	}

	/**
	 * @param   text    text to format
	 * @param   args    formatting arguments, a single element replaces %U, otherwise element i replaces %iU
	 */
	public static String formatText( String text, String[] args )
	{
		// Only the first occurrence of each token is replaced. Example: "%0U of %1U" with {"3",
		// "5"} gives "3 of 5". A null args array throws inside the try, and the text comes back
		// unchanged.
		try
		{
			if ( args.length == 1 )
			{
				text = replaceToken( text, "%U", args[0] );
			}
			else
			{
				for ( int i = 0; i < args.length; ++i )
				{
					text = replaceToken( text, "%" + i + "U", args[i] );
				}
			}
		}
		catch ( Exception ex )
		{
		}
		return text;
	}

	/**
	 * Finds the token and replaces it with the given value.
	 */
	private static String replaceToken( String text, String token, String value )
	{
		final int start = text.indexOf( token );
		if ( start >= 0 )
		{
			text = text.substring( 0, start ) + value + text.substring( start + token.length() );
		}
		return text;
	}

	/**
	 * Each offset table entry is an absolute offset into the file. An entry runs up to the next
	 * offset, and the last one runs to the end of the array. Example: offsets 20, 30 and 45 in a
	 * 60-byte file give entry 1 bytes 30 to 44 and entry 2 bytes 45 to 59.
	 */
	private static byte[] readResource( final int resource )
	{
		final int resourceDataSize = resourceData.length;
		final int resourceCount = readIntAt( 4 );
		// obtain offset
		final int offset = readIntAt( 8 + resource * 4 );
		int size;
		if ( resource == resourceCount - 1 )
		{
			size = resourceDataSize - offset;
		}
		else
		{
			size = readIntAt( 8 + resource * 4 + 4 ) - offset;
		}
		final byte[] result = new byte[size];
		System.arraycopy( resourceData, offset, result, 0, size );
		return result;
	}

	private static int readIntAt( final int pos )
	{
		// Big-endian; masking with 0xFF stops each signed byte from sign-extending, so bytes 00 00
		// 01 2C give 300.
		return ( resourceData[pos] & 0xFF ) << 24 | ( resourceData[pos + 1] & 0xFF ) << 16 | ( resourceData[pos + 2] & 0xFF ) << 8 | resourceData[pos + 3] & 0xFF;
	}

	public static int getScreenWidth()
	{
		return instance.getWidth();
	}

	public static int getScreenHeight()
	{
		return instance.getHeight();
	}

	/**
	 * @return  the key code that triggers an action or 0 if key does not have a mapping
	 */
	public static int mapKeyCode( final int code )
	{
		// Digits, '*' and '#' pass through unchanged. Other codes are mapped through their game
		// action to keypad digits: up 2, down 8, left 4, right 6, fire 5. Anything else gives 0,
		// including codes for which getGameAction throws.
		int ret = 0;
		if ( code < '0' || code > '9' )
		{
			if ( code != '*' && code != '#' )
			{
				// key has no mapping, try getting mapping from game API
				int gameAction = 0;
				try
				{
					gameAction = instance.getGameAction( code );
				}
				catch ( Exception ex )
				{
				}
				if ( gameAction != 0 )
				{
					if ( gameAction == Canvas.UP )
					{
						ret = '2';
					}
					else if ( gameAction == Canvas.DOWN )
					{
						ret = '8';
					}
					else if ( gameAction == Canvas.LEFT )
					{
						ret = '4';
					}
					else if ( gameAction == Canvas.RIGHT )
					{
						ret = '6';
					}
					else if ( gameAction == Canvas.FIRE )
					{
						ret = '5';
					}
				}
			}
			else
			{
				ret = code;
			}
		}
		else
		{
			ret = code;
		}
		return ret;
	}

	public static String getConfigValue( int type )
	{
		// type must be 1..CONFIG_COUNT; the link config is first passed through
		// resolveAlternatives.
		final String value = configValues[type - 1];
		String ret = value;
		if ( type == CONFIG_LINKS )
		{
			ret = resolveAlternatives( value );
		}
		return ret;
	}

	/**
	 * Splits the value at "!.!" and replaces each element with the matching DCHOC-GMG app property.
	 *
	 * @return  the joined elements or null if every element is "none"
	 */
	private static String resolveAlternatives( String value )
	{
		String result = null;
		if ( value != null )
		{
			final String sUnspecifiedValue = configValues[CONFIG_UNSPECIFIED - 1];
			boolean bEmpty = true;
			int elementCount = 0;
			// Counts the elements split by "!.!": "a!.!b!.!c" gives 3, and a trailing separator
			// adds no empty element because the loop stops when start reaches the end. An empty
			// value gives 0 elements and a null result.
			for ( int i = 0, start = 0; start < value.length(); start = i + "!.!".length() )
			{
				++elementCount;
				i = value.indexOf( "!.!", start );
				if ( i == -1 )
				{
					i = value.length();
				}
			}
			final String[] elements = new String[elementCount];
			for ( int i = 0, start = 0; i < elements.length; ++i )
			{
				int end = value.indexOf( "!.!", start );
				if ( end == -1 )
				{
					end = value.length();
				}
				String element = value.substring( start, end );
				// Element i is replaced by property DCHOC-GMG-i when that is set and non-empty; a
				// property equal to config value 25 turns the element into "none". Example:
				// "x!.!y" with DCHOC-GMG-1 equal to that value gives "x!.!none".
				final String rep = getAppProperty( "DCHOC-GMG-" + i );
				// ignore if value not found
				if ( rep != null && !rep.equals( "" ) )
				{
					if ( rep.equals( sUnspecifiedValue ) )
					{
						element = "none";
					}
					else
					{
						element = rep;
					}
				}
				if ( !element.equals( "none" ) )
				{
					bEmpty = false;
				}
				elements[i] = element;
				start = end + "!.!".length();
			}
			if ( !bEmpty )
			{
				result = elements[0];
				for ( int i = 1; i < elements.length; ++i )
				{
					result += "!.!" + elements[i];
				}
			}
		}
		return result;
	}

	public static int getFontHeight()
	{
		return fontHeight;
	}

	/**
	 * @return  MIDlet property or null if property does not exist
	 */
	public static String getAppProperty( final String key )
	{
		return GameMidlet.getInstance().getAppProperty( key );
	}

	public static String getSoftKeyText( final int eventType )
	{
		String ret = null;
		final int softLeft = 210;
		final int softRight = 212;
		// Rows are selected by eventType (0 to 2) and columns by config value 22, which must be a
		// decimal from 0 to 4.
		final int[][] SOFT_KEY_TEXTS = { { TEXT_NONE, TEXT_DEFAULT, TEXT_DEFAULT, TEXT_DEFAULT, TEXT_DEFAULT },
				{ TEXT_NONE, TEXT_DEFAULT, TEXT_DEFAULT, TEXT_DEFAULT, TEXT_NONE },
				{ TEXT_NONE, softLeft, TEXT_DEFAULT, 211, softRight } };
		final String value = getConfigValue( CONFIG_SOFT_KEYS );
		if ( value != null )
		{
			final int index = Integer.parseInt( value );
			ret = GameCanvas2.getText( SOFT_KEY_TEXTS[eventType][index] );
			// A text of one character counts as no text; the method returns "" rather than null.
			if ( ret != null && ret.length() == 1 )
			{
				ret = null;
			}
		}
		return ret != null ? ret : "";
	}

	public static byte[] readRecordStore( String recordStore )
	{
		GameMidlet.requestTimeReset();
		byte[] data = null;
		try
		{
			// Reads only record 1. A store that does not exist makes the open throw, and null is
			// returned.
			final RecordStore rs = RecordStore.openRecordStore( recordStore, false );
			try
			{
				data = rs.getRecord( 1 );
			}
			finally
			{
				rs.closeRecordStore();
			}
		}
		catch ( Exception ex )
		{
		}
		return data;
	}

	/**
	 * @param   writeId     1 to write record store even if saving is disabled
	 */
	public static void writeRecordStore( final String recordStore, final byte[] data, final int writeId )
	{
		GameMidlet.requestTimeReset();
		if ( saveDisabled && writeId != 1 )
		{
			return;
		}
		try
		{
			// Deleting first means the single new record in a fresh store gets id 1, which is what
			// readRecordStore reads; null data only deletes the store.
			RecordStore.deleteRecordStore( recordStore );
		}
		catch ( Exception ex )
		{
		}
		if ( data != null )
		{
			try
			{
				final RecordStore rs = RecordStore.openRecordStore( recordStore, true );
				try
				{
					rs.addRecord( data, 0, data.length );
				}
				finally
				{
					rs.closeRecordStore();
				}
			}
			catch ( Exception ex )
			{
			}
		}
	}

	public static Drawable getSettings()
	{
		if ( settings == null )
		{
			settings = new DefaultGameSettings();
		}
		return settings;
	}

	private static final int GRAPHICS_FLAG = Graphics.BOTTOM | Graphics.LEFT;
	public static final int COLOR_DEFAULT = 0xffffff;
	private static final int COLOR_BACKGROUND = 0x000000;
	private static final int GRAPHICS_FLAG_RIGHT = Graphics.BOTTOM | Graphics.RIGHT;
	/**
	 * Field masks sit in bits 24 and 25 of an entries key, above every entry id.
	 */
	private static final int MASK_ITEM = 0 << 24;
	// mask for text
	private static final int MASK_TEXT = 1 << 24;
	// mask for image
	private static final int MASK_IMAGE = 2 << 24;
	// mask for type
	public static final int MASK_TYPE = 3 << 24;
	public static final int RES_NONE = -1;
	public static final int SOUND_RESUME = 3;
	public static final int TEXT_NONE = -1;
	public static final int TEXT_DEFAULT = -2;
	public static final int MUSIC_TYPE_NONE = 0;
	/**
	 * Key codes that keyPressed and flushKeyEvents treat as the left and right soft keys.
	 */
	public static final int LEFT_SOFTKEY = -6;
	public static final int RIGHT_SOFTKEY = -7;

	/**
	 * Config types are 1-based indices into configValues.
	 */
	public static final int CONFIG_LINKS = 5;
	public static final int CONFIG_SOFT_KEYS = 22;
	public static final int CONFIG_UNSPECIFIED = 25;
	public static final int CONFIG_COUNT = 25;




}
