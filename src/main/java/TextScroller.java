import javax.microedition.lcdui.Graphics;

/**
 * Draws wrapped text in a box. Text taller than the box scrolls up slowly, waits at the end and
 * starts again from the top; reset puts it back at the top.
 */
public class TextScroller
{
	// pause at either end of the scroll, in ms
	private static final int HOLD = 1500;
	// ms per scrolled pixel
	private static final int SPEED = 60;

	private static int time;

	public static void update( int elapsed )
	{
		time += elapsed;
	}

	public static void reset()
	{
		time = 0;
	}

	public static void drawWrapped( Graphics g, String text, OutlineFont font, int x, int y, int w, int h )
	{
		String[] lines = Input.wrap( text, font, w );
		int lineHeight = font.getLineHeight();
		int overflow = lines.length * lineHeight - h;
		int offset = 0;
		if ( overflow > 0 )
		{
			int cycle = HOLD + overflow * SPEED + HOLD;
			int t = time % cycle - HOLD;
			offset = t <= 0 ? 0 : Math.min( overflow, t / SPEED );
		}
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect( x, y, w, h );
		for ( int i = 0; i < lines.length; ++i )
		{
			int ly = y + i * lineHeight - offset;
			if ( ly + lineHeight >= y && ly < y + h )
			{
				font.drawText( g, lines[i], x + ( w >> 1 ), ly, Graphics.HCENTER | Graphics.TOP );
			}
		}
		g.setClip( cx, cy, cw, ch );
	}
}
