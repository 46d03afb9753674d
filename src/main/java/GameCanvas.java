/**
 * What startApp hands the game: the midlet, its display canvas, the game thread, the soft key
 * codes, the screen size and the audio type. Creating it starts the game thread. soundOn is
 * the saved sound setting (on when nothing is saved yet), which run() copies into
 * MainGame.startWithSound so the first logo starts with sound on or off.
 */
public class GameCanvas
{
	public GameMidlet midlet;
	public GameCanvas2 display;
	public int leftSoftKey;
	public int rightSoftKey;
	public int width;
	public int height;
	public String audioType;
	public boolean soundOn;

	public GameCanvas( GameMidlet midlet, GameCanvas2 display, Thread thread, int leftSoftKey, int rightSoftKey, int width, int height, String audioType )
	{
		this.midlet = midlet;
		this.display = display;
		this.leftSoftKey = leftSoftKey;
		this.rightSoftKey = rightSoftKey;
		this.width = width;
		this.height = height;
		this.audioType = audioType;
		byte[] settings = GameCanvas2.readRecordStore( "settings" );
		soundOn = settings == null || settings[3] == 1;
		// The thread reads midlet.canvas as it starts, so the holder is in place first.
		midlet.canvas = this;
		thread.start();
	}
}
