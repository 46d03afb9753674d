import javax.microedition.lcdui.Graphics;

/**
 * The settings object GameCanvas2.getSettings makes. This build carries no extra settings
 * content: it offers no main menu entry (getLabel is null), reports no touched flag, and a
 * settings screen that is entered closes at once with the normal result.
 */
public class DefaultGameSettings implements Drawable
{
	public boolean isTouched( int index )
	{
		return false;
	}

	public int getSize( int elapsed )
	{
		return 1;
	}

	public void paint( Graphics g )
	{
	}

	public void setPosition( int x, int y )
	{
	}

	public void reset()
	{
	}

	public void update( int elapsed )
	{
	}

	public String getLabel()
	{
		return null;
	}

	public int getHeight()
	{
		return 0;
	}

	public void keyEvent( int key, int action )
	{
	}
}
