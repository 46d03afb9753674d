import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most methods take an int index first and several an Input; the add methods differ only in what
 * they attach: label with Animation or Image, timer, button, panel or card.
 */
public interface Scene {
	
	int tileAt(int i, int j);
	
	void switchState(int i, int j, Input w);
	
	boolean checkCondition(int i);
	
	void moveBy(int i, int j, int k);
	
	void paintLayer(int i, Graphics g);
	
	void paintScreen(int i, Graphics g, Input w);
	
	void setTile(int i, int j);
	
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
	
	void addItem(int i, Input w, int j);
	
	boolean isSolid(int i);
	
	void addTimer(int i, Input w, int k, int l, int m);
	
	void addLabel(int i, Input w, String s1, Animation a, int j);
	
	void addImageLabel(int i, Input w, String s1, Image img, int j);
	
	void addOffset(int i, Input w, int j, int k);
	
	void addButton(int i, Input w, int j, int k, String s1, Animation a, Image img[], int l);
	
	void addPanel(int i, Input w, int j, String s1, Animation a, Image img[], String s2[], 
			Animation a1, Image img1[], int l);
	void addCard(int i, Input w, int j, String s1, Animation a, Image img[],
			int l, int i1, int j1);
	
	void removeItem(int i, Input w, int j);
	
	void attach(int i, Input w);
	
	void paint(Graphics g, int w);

}
