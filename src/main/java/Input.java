/*
 * Items are kept in a Vector in the order they are added, and their position in it is the index
 * that selected, setValue and getValue use. setBounds and measureHeight rerun relayout, which
 * wraps the labels of items drawn over several lines. keyEvent only records a pending choice in
 * result, and update hands it out once, then clears it. paint adds up item heights to scroll the
 * selected item into view, and clips items to the area below the title. reset must run before soft
 * key changes show at once, because only it sets focused.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu widget: a title, a column of items (text, image or sprite items, option items whose
 * value changes with 4/6 or 5, and text cards) and two soft keys. keyEvent queues the player's
 * keys; update returns {item id, soft key entry} once an item or a soft key is chosen, else null.
 * Style 4 and 5 are boxed menus that attach sizes to their content; the others fill their bounds.
 */
public class Input
{
	// item kinds
	private static final int KIND_TEXT = 0;
	private static final int KIND_OPTION = 1;
	private static final int KIND_CARD = 2;

	public Scene callback;

	private int style;
	private String title;
	private Image titleImage;
	private Animation titleSprite;
	private int spacingX;
	private int spacingY;
	private Vector items = new Vector();
	/**
	 * Index into items, not an item id; it starts at 0 even when item 0 cannot be chosen, and only
	 * setSelected and move skip unselectable items.
	 */
	private int selected;
	private boolean wrap;
	private OutlineFont itemFont;
	private OutlineFont selectedFont;
	private int x, y, width, height;
	private int leftEntry = -1;
	private int rightEntry = -1;
	/**
	 * Pending choice from keyEvent; a later key in the same frame overwrites an earlier one, and
	 * update returns it once and sets it back to null.
	 */
	private int[] result;
	/**
	 * Set only by reset; after that, setSoftKey pushes its change to the screen at once instead of
	 * waiting for the next reset.
	 */
	private boolean focused;

	private static class Item
	{
		int id;
		int kind;
		/**
		 * Above 0 makes a non-card item selectable; below 0 makes paintItem draw the label in
		 * parentheses. Option items always get 1.
		 */
		int container;
		String label;
		Image[] images;
		Animation sprite;
		String[] values;
		Image[] valueImages;
		Animation valueSprite;
		/**
		 * Index into values, taken modulo values.length when drawn; when values is null, keys
		 * cycle it over 2 states.
		 */
		int value;
		int width;
		/**
		 * Label broken into lines by relayout, or null when the label is drawn on one line.
		 */
		String[] lines;
	}

	/**
	 * Fills a rectangle with a gradient from color1 to color2, top to bottom for dir 1 and left to
	 * right otherwise.
	 */
	public static void fillGradient( Graphics g, int x, int y, int w, int h, int color1, int color2, int dir )
	{
		int steps = dir == 1 ? h : w;
		for ( int i = 0; i < steps; ++i )
		{
			// The top byte is masked off because setColor takes only RGB.
			g.setColor( Assets.interpolate( color1, color2, i, Math.max( 1, steps - 1 ) ) & 0xFFFFFF );
			if ( dir == 1 )
			{
				g.drawLine( x, y + i, x + w - 1, y + i );
			}
			else
			{
				g.drawLine( x + i, y, x + i, y + h - 1 );
			}
		}
	}

	/**
	 * Breaks text into lines no wider than width. A backslash followed by n, as the texts hold it,
	 * and a real line break both start a new line.
	 */
	public static String[] wrap( String text, OutlineFont font, int width )
	{
		Vector lines = new Vector();
		if ( text != null )
		{
			int start = 0;
			StringBuffer line = new StringBuffer();
			int lastSpace = -1;
			for ( int i = 0; i < text.length(); ++i )
			{
				char c = text.charAt( i );
				if ( c == '\n' || ( c == '\\' && i + 1 < text.length() && text.charAt( i + 1 ) == 'n' ) )
				{
					lines.addElement( line.toString() );
					line.setLength( 0 );
					lastSpace = -1;
					if ( c == '\\' )
					{
						// Skips the 'n' of the two-character break so it is not added to the next
						// line.
						++i;
					}
					continue;
				}
				line.append( c );
				if ( c == ' ' )
				{
					// Position of the latest space inside line, not inside text, so it can be used
					// to cut line directly.
					lastSpace = line.length() - 1;
				}
				// The length test keeps at least one character on a line, so a single glyph wider
				// than width is left as it is rather than split again and again.
				if ( font.getStringWidth( line.toString() ) > width && line.length() > 1 )
				{
					String rest;
					// A space at index 0 is not used as a break. The words after the last space
					// move to the next line and the space itself is dropped; with no space, only
					// the character just added moves on.
					if ( lastSpace > 0 )
					{
						rest = line.toString().substring( lastSpace + 1 );
						line.setLength( lastSpace );
					}
					else
					{
						rest = String.valueOf( c );
						line.setLength( line.length() - 1 );
					}
					lines.addElement( line.toString() );
					line.setLength( 0 );
					line.append( rest );
					lastSpace = -1;
				}
			}
			// The last line is always added, so an empty string gives one empty line, while null
			// text gives an empty array.
			lines.addElement( line.toString() );
		}
		String[] ret = new String[lines.size()];
		lines.copyInto( ret );
		return ret;
	}

	/**
	 * The widget lays its items out in one column sized to its content, so the grid asked for
	 * changes nothing.
	 */
	public void setup( int columns, int rows, int align )
	{
	}

	public void setTitle( String title, Image image, int align )
	{
		this.title = title;
		titleImage = image;
		titleSprite = null;
	}

	public void setTitleSprite( String title, Animation sprite, int align )
	{
		this.title = title;
		titleSprite = sprite;
		titleImage = null;
	}

	public void setSpacing( int dx, int dy )
	{
		spacingX = dx;
		spacingY = dy;
	}

	public void setStyle( int style )
	{
		this.style = style;
	}

	public int getStyle()
	{
		return style;
	}

	public void setFonts( OutlineFont title, OutlineFont item, OutlineFont selected )
	{
		itemFont = item;
		selectedFont = selected;
	}

	public void setBounds( int x, int y, int w, int h )
	{
		this.x = x;
		this.y = y;
		width = w;
		height = h;
		// Wrapping depends on width, so new bounds rewrap every label.
		relayout();
	}

	public void setSize( int w, int h )
	{
		setBounds( 0, 0, w, h );
	}

	private Item add( int id, int kind, int container, String label, int width )
	{
		Item it = new Item();
		it.id = id;
		it.kind = kind;
		it.container = container;
		it.label = label;
		it.width = width;
		items.addElement( it );
		return it;
	}

	public void addTextItem( int id, int container, String label, Image[] images, int width )
	{
		add( id, KIND_TEXT, container, label, width ).images = images;
	}

	public void addSpriteItem( int id, int container, String label, Animation sprite, int width )
	{
		add( id, KIND_TEXT, container, label, width ).sprite = sprite;
	}

	public void addPanel( int id, String label, Image[] images, String[] values, Image[] valueImages, int api )
	{
		Item it = add( id, KIND_OPTION, 1, label, 0 );
		it.images = images;
		it.values = values;
		it.valueImages = valueImages;
	}

	public void addSpritePanel( int id, String label, Animation sprite, String[] values, Animation valueSprite, int api )
	{
		Item it = add( id, KIND_OPTION, 1, label, 0 );
		it.sprite = sprite;
		it.values = values;
		it.valueSprite = valueSprite;
	}

	public void addCard( int id, String text, Image[] images, int container, int api, int width )
	{
		add( id, KIND_CARD, container, text, width ).images = images;
	}

	public void addSpriteCard( int id, String text, Animation sprite, int container, int api, int width )
	{
		add( id, KIND_CARD, container, text, width ).sprite = sprite;
	}

	/**
	 * Sets the value of the option item at index.
	 */
	public void setValue( int index, int value )
	{
		if ( index < items.size() )
		{
			item( index ).value = value;
		}
	}

	public int getValue( int index )
	{
		return index < items.size() ? item( index ).value : 0;
	}

	public void setSelected( int index )
	{
		if ( index >= 0 && index < items.size() )
		{
			selected = index;
			if ( !selectable( item( index ) ) )
			{
				// An unselectable index moves on to the next selectable item downwards; without
				// wrap, an index past the last selectable item stays where it is.
				move( 1 );
			}
		}
	}

	public void setWrap( boolean wrap )
	{
		this.wrap = wrap;
	}

	/**
	 * Binds a soft key entry (registered with GameCanvas2.putEntry) to side 0 (left) or 1 (right).
	 */
	public void setSoftKey( int entry, int side )
	{
		if ( side == 0 )
		{
			leftEntry = entry;
		}
		else
		{
			rightEntry = entry;
		}
		if ( focused )
		{
			showSoftKeys();
		}
	}

	private void showSoftKeys()
	{
		GameCanvas2.clearSoftKeys();
		if ( leftEntry != -1 )
		{
			GameCanvas2.showSoftKey( leftEntry, 1 );
		}
		if ( rightEntry != -1 )
		{
			GameCanvas2.showSoftKey( rightEntry, 2 );
		}
	}

	/**
	 * Shows the menu's soft keys and forgets any pending choice.
	 */
	public void reset()
	{
		focused = true;
		result = null;
		showSoftKeys();
	}

	public void dispose()
	{
		items.removeAllElements();
		titleSprite = null;
		titleImage = null;
		result = null;
	}

	private Item item( int i )
	{
		return ( Item ) items.elementAt( i );
	}

	private static boolean selectable( Item it )
	{
		return it.container > 0 && it.kind != KIND_CARD;
	}

	private boolean hasSelectable()
	{
		for ( int i = 0; i < items.size(); ++i )
		{
			if ( selectable( item( i ) ) )
			{
				return true;
			}
		}
		return false;
	}

	private void move( int dir )
	{
		// With nothing selectable, selected is kept. The loop tries at most n positions. Without
		// wrap, moving past either end leaves selected unchanged.
		if ( !hasSelectable() )
		{
			return;
		}
		int n = items.size();
		int i = selected;
		for ( int k = 0; k < n; ++k )
		{
			i += dir;
			if ( i < 0 || i >= n )
			{
				if ( !wrap )
				{
					return;
				}
				// Adding n first turns -1 into n - 1, for example n 3 gives 2.
				i = ( i + n ) % n;
			}
			if ( selectable( item( i ) ) )
			{
				selected = i;
				return;
			}
		}
	}

	/**
	 * Takes a key: type 0 pressed, 2 repeated, 3 a soft key whose entry id is the key.
	 */
	public void keyEvent( int key, int type )
	{
		if ( type == 3 )
		{
			// Soft keys that are not bound to this menu are ignored, so another screen's entry
			// cannot choose here.
			if ( key == leftEntry || key == rightEntry )
			{
				result = new int[] { current(), key };
			}
			return;
		}
		if ( type != 0 && type != 2 )
		{
			return;
		}
		int code = GameCanvas2.mapKeyCode( key );
		// The selected item, or null for an empty menu.
		Item it = items.size() > 0 ? item( selected ) : null;
		if ( code == '2' )
		{
			move( -1 );
		}
		else if ( code == '8' )
		{
			move( 1 );
		}
		else if ( ( code == '4' || code == '6' ) && it != null && it.kind == KIND_OPTION )
		{
			int n = it.values == null ? 2 : it.values.length;
			// Adding n - 1 is a step back modulo n: with 3 values, 0 goes to 2. Entry -1 tells the
			// caller a value changed and nothing was chosen.
			it.value = ( it.value + ( code == '4' ? n - 1 : 1 ) ) % n;
			result = new int[] { it.id, -1 };
		}
		else if ( code == '5' && type == 0 )
		{
			if ( it != null && it.kind == KIND_OPTION )
			{
				int n = it.values == null ? 2 : it.values.length;
				it.value = ( it.value + 1 ) % n;
				result = new int[] { it.id, -1 };
			}
			else if ( it == null || selectable( it ) )
			{
				// Fire on an ordinary item reports the left soft key entry, as if that key was
				// pressed; an empty menu reports item -1.
				result = new int[] { current(), leftEntry };
			}
		}
	}

	private int current()
	{
		// -1 when the menu is empty or the selected index sits on an item that cannot be chosen.
		return items.size() > 0 && selectable( item( selected ) ) ? item( selected ).id : -1;
	}

	/**
	 * @return  {item id, soft key entry} once something was chosen, else null; an option item
	 *          that changed its value gives entry -1
	 */
	public int[] update( int elapsed )
	{
		// Sprites advance on every call, even when no choice is pending.
		if ( titleSprite != null )
		{
			titleSprite.advance( elapsed );
		}
		for ( int i = 0; i < items.size(); ++i )
		{
			if ( item( i ).sprite != null )
			{
				item( i ).sprite.advance( elapsed );
			}
		}
		int[] ret = result;
		result = null;
		return ret;
	}

	private OutlineFont font( boolean sel )
	{
		OutlineFont f = sel ? selectedFont : itemFont;
		// A missing font falls back to BaseScreen.font, so measuring and drawing always have a
		// font.
		return f != null ? f : BaseScreen.font;
	}

	private boolean boxed()
	{
		return style == 4 || style == 5;
	}

	private int titleHeight()
	{
		if ( boxed() && titleSprite == null && titleImage == null )
		{
			// paint draws a boxed title half a panel above y, so a boxed menu without a picture
			// keeps only max(padY, half a panel) for it.
			return Math.max( MainGame.padY, MainGame.panelHeight >> 1 );
		}
		if ( titleSprite != null )
		{
			return titleSprite.getHeight();
		}
		if ( titleImage != null )
		{
			return titleImage.getHeight();
		}
		return title != null ? MainGame.panelHeight + 4 : 0;
	}

	private void relayout()
	{
		// 8 pixels of margin on each side, the same inset paintItem gives cards.
		int w = ( width > 0 ? width : GameCanvas2.getScreenWidth() ) - 16;
		for ( int i = 0; i < items.size(); ++i )
		{
			Item it = item( i );
			// Items that cannot be chosen, as a dialog's text, are wrapped to the width.
			if ( it.label != null && ( it.kind == KIND_CARD || !selectable( it ) || leftEntry == -1 ) )
			{
				it.lines = wrap( it.label, font( false ), w );
			}
			else
			{
				it.lines = null;
			}
		}
	}

	private int itemHeight( Item it )
	{
		int h = 0;
		if ( it.lines != null )
		{
			h = it.lines.length * font( false ).getLineHeight();
		}
		else if ( it.label != null )
		{
			h = font( true ).getLineHeight();
		}
		if ( it.sprite != null )
		{
			h = Math.max( h, it.sprite.getHeight() );
		}
		if ( it.images != null && it.images.length > 0 && it.images[0] != null )
		{
			// An item with an image and no label takes the image's height alone.
			h = it.label == null ? it.images[0].getHeight() : Math.max( h, it.images[0].getHeight() );
		}
		// spacingY plus 2 pixels separate consecutive items; paint sizes the highlight from this
		// same height.
		return h + spacingY + 2;
	}

	private int itemWidth( Item it )
	{
		int w = 0;
		if ( it.label != null )
		{
			String s = it.label;
			if ( it.values != null )
			{
				s += " " + it.values[it.value % it.values.length];
			}
			w = font( true ).getStringWidth( s );
		}
		if ( it.sprite != null )
		{
			w += it.sprite.getWidth() + 2;
		}
		if ( it.images != null && it.images.length > 0 && it.images[0] != null )
		{
			w += it.images[0].getWidth() + 2;
		}
		return w;
	}

	public int measureWidth( int available )
	{
		int w = title != null ? BaseScreen.font.getStringWidth( title ) : 0;
		for ( int i = 0; i < items.size(); ++i )
		{
			w = Math.max( w, itemWidth( item( i ) ) );
		}
		// The widest of the title and the items, plus 16 pixels of margin and spacingX on both
		// sides, capped at available.
		return Math.min( available, w + 16 + spacingX * 2 );
	}

	public int measureHeight( int w, int available )
	{
		int keep = width;
		// Wraps at the trial width to measure, then restores width and wraps again, so the item
		// lines match the real bounds afterwards.
		width = w;
		relayout();
		int h = titleHeight() + 8;
		for ( int i = 0; i < items.size(); ++i )
		{
			h += itemHeight( item( i ) );
		}
		width = keep;
		relayout();
		return Math.min( available, h );
	}

	public void paint( Graphics g )
	{
		int w = width > 0 ? width : GameCanvas2.getScreenWidth();
		int h = height > 0 ? height : GameCanvas2.getScreenHeight();
		int cx = x + ( w >> 1 );
		int ty = y + 2;
		g.setClip( 0, 0, GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight() );
		if ( boxed() )
		{
			MainGame.drawTileArea( g, 0, x, y, w, h );
		}
		if ( titleSprite != null )
		{
			titleSprite.paintAt( g, cx, ty + titleSprite.getAnchorY() );
		}
		else if ( titleImage != null )
		{
			g.drawImage( titleImage, cx, ty, Graphics.HCENTER | Graphics.TOP );
		}
		if ( title != null && boxed() )
		{
			MainGame.drawLabel( g, title, x + 4, y - ( MainGame.panelHeight >> 1 ), w - 8, MainGame.panelHeight );
		}
		else if ( title != null )
		{
			MainGame.drawLabel( g, title, x + 4, ty, w - 8, MainGame.panelHeight );
		}
		int top = y + titleHeight() + 4;
		int total = 0;
		int selTop = 0;
		int selBottom = 0;
		for ( int i = 0; i < items.size(); ++i )
		{
			if ( i == selected )
			{
				selTop = total;
				selBottom = total + itemHeight( item( i ) );
			}
			total += itemHeight( item( i ) );
		}
		int room = y + h - top;
		int offset = 0;
		if ( total > room && hasSelectable() )
		{
			// Scrolls just enough to show the selected item's bottom, but never past its top: room
			// 100, selTop 120 and selBottom 150 give min(50, 120) = 50. It scrolls only when the
			// items are taller than the room and something is selectable.
			offset = Math.max( 0, Math.min( selBottom - room, selTop ) );
		}
		// Clips to the item area so scrolled items do not draw over the title.
		g.setClip( x, top, w, Math.max( 0, room ) );
		int iy = top - offset;
		// Only a menu with a select soft key shows its selection.
		boolean choose = leftEntry != -1 && hasSelectable();
		for ( int i = 0; i < items.size(); ++i )
		{
			Item it = item( i );
			int ih = itemHeight( it );
			boolean sel = choose && i == selected;
			if ( sel )
			{
				g.setColor( 0xFFCC33 );
				// One pixel shorter than the item, which leaves a gap between neighbouring rows.
				g.fillRect( x + 2, iy, w - 4, ih - 1 );
			}
			paintItem( g, it, cx, iy, sel );
			iy += ih;
		}
		g.setClip( 0, 0, GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight() );
	}

	private void paintItem( Graphics g, Item it, int cx, int iy, boolean sel )
	{
		OutlineFont f = font( sel );
		int lx = cx;
		if ( it.kind == KIND_CARD )
		{
			// A card's text scrolls when it is longer than the room left in the menu.
			int w = width > 0 ? width : GameCanvas2.getScreenWidth();
			int h = height > 0 ? height : GameCanvas2.getScreenHeight();
			// The card may use the height from its top down to 8 pixels above the menu's bottom
			// edge.
			TextScroller.drawWrapped( g, it.label, font( false ), x + 8, iy, w - 16, y + h - iy - 8 );
			return;
		}
		if ( it.sprite != null )
		{
			int sw = it.sprite.getWidth();
			if ( it.label == null && it.lines == null )
			{
				// paintAt places the anchor, so adding the anchor offset puts the sprite's left
				// edge at cx minus half its width, which centres it.
				it.sprite.paintAt( g, cx - ( sw >> 1 ) + it.sprite.getAnchorX(), iy + it.sprite.getAnchorY() );
				return;
			}
			it.sprite.paintAt( g, x + 6 + it.sprite.getAnchorX(), iy + it.sprite.getAnchorY() );
			// The text centre moves right by half the sprite's width to leave room for the sprite
			// on the left.
			lx += sw >> 1;
		}
		if ( it.images != null && it.images.length > 0 && it.images[0] != null )
		{
			Image img = it.images[0];
			if ( it.label == null )
			{
				g.drawImage( img, cx, iy, Graphics.HCENTER | Graphics.TOP );
				return;
			}
			g.drawImage( img, x + 6, iy, Graphics.LEFT | Graphics.TOP );
			lx += img.getWidth() >> 1;
		}
		if ( it.lines != null )
		{
			for ( int i = 0; i < it.lines.length; ++i )
			{
				f.drawText( g, it.lines[i], lx, iy + i * f.getLineHeight(), Graphics.HCENTER | Graphics.TOP );
			}
		}
		else if ( it.label != null )
		{
			String s = it.label;
			if ( it.values != null )
			{
				s += " " + it.values[it.value % it.values.length];
			}
			if ( it.container < 0 )
			{
				// Items with a negative container are drawn in parentheses.
				s = "(" + s + ")";
			}
			f.drawText( g, s, lx, iy, Graphics.HCENTER | Graphics.TOP );
		}
	}
}
