import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most methods take an int index first and several a Widget; the add methods differ only in what
 * they attach: label with Animation or Image, timer, button, panel or card.
 */
public interface Scene {
	
	int tileAt(int i, int j);
	
	void placeTile(int i, int j, Widget w);
	
	boolean isVisible(int i);
	
	void moveBy(int i, int j);
	
	void paintLayer(int i, Graphics g);
	
	void paintLayerWith(int i, Graphics g, Widget w);
	
	void setTile(int i, int j, int k);
	
	String nameAt(int i, int j, int k);
	
	boolean inBounds(int i, int j);
	
	int getCount(int i);
	
	int getHeight(int i);
	
	int getKind(int i);
	
	void setEnabled(int i, boolean b);
	
	void setSize(int j, int k);
	
	void setOrigin(int x, int y);
	
	void setOffset(int dx, int dy);
	
	void setSpeed(int sx, int sy);
	
	boolean isBlocked(int i);
	
	void reset();
	
	void unload();
	
	void addItem(int i, Widget w, int j);
	
	boolean isSolid(int i);
	
	void placeSprite(int i, Widget w, int k, int l, int m);
	
	void addLabel(int i, Widget w, String s1, Animation a, int j);
	
	void addImageLabel(int i, Widget w, String s1, Image img, int j);
	
	void addTimer(int i, Widget w, int j, int k);
	
	void addButton(int i, Widget w, int j, int k, String s1, Animation a, Image img[], int l);
	
	void addPanel(int i, Widget w, int j, String s1, Animation a, Image img[], String s2[], 
			Animation a1, Image img1[], int l);
	void addCard(int i, Widget w, int j, String s1, Animation a, Image img[],
			int l, int i1, int j1);
	
	void removeItem(int i, Widget w, int j);
	
	void attach(int i, Widget w);
	
	void paint(Graphics g, int w);

}
