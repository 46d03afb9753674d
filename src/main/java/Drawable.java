/*
 * Contract for an element that is positioned, painted, reset and advanced by elapsed time, and
 * that answers touch, key, label and size queries.
 */
import javax.microedition.lcdui.Graphics;

public interface Drawable {
	
	public boolean isTouched(int index);
	
	public int getSize(int elapsed);
	
	public void paint(Graphics g);
	
	public void setPosition(int x, int y);
	
	public void reset();
	
	public void update(int elapsed);
	
	public abstract String getLabel();
	
	public int getHeight();
	
	public void keyEvent(int key, int action);

}
