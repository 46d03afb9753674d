/*
 * Declares the callbacks a game screen implements, most of them keyed by an int state: a per-frame
 * update with elapsed time, key events, layer and screen drawing, commands and state events.
 * Loading is split into groups and steps through loadStepCount, loadGroupStep, setLoading and
 * releaseGroup. The other methods let the implementer fill an Input menu named by menuId, from
 * setup and spacing through labels, buttons, panels and cards to style and attach, and answer
 * queries such as nameAt, inBounds, isBlocked and isSolid.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most methods take an int index first and several an Input; the add methods differ only in what
 * they attach: label with Animation or Image, button, panel or card.
 */
public interface Scene {
	
	int update(int state, int elapsed);
	
	void switchState(int prevState, int state, Input menu);
	
	boolean checkCondition(int id);
	
	void keyEvent(int state, int key, int action);
	
	void paintLayer(int state, Graphics g);
	
	void paintScreen(int state, Graphics g, Input menu);
	
	void runCommand(int state, int command);
	
	String nameAt(int menuId, int textId, int itemIndex);
	
	boolean inBounds(int menuId, int menuItem);
	
	int loadStepCount(int group);
	
	int getHeight(int state);
	
	int maxElapsed(int state);
	
	void setLoading(int state, boolean started);
	
	void loadGroupStep(int group, int step);
	
	void stateEvent(int state, int operation);
	
	void releaseGroup(int group, int nextGroup);
	
	void setSpeed(int sx, int sy);
	
	boolean isBlocked(int menuId);
	
	void reset();
	
	void unload();
	
	void configureMenu(int menuId, Input menu, int step);
	
	boolean isSolid(int menuItem);
	
	void setupMenu(int menuId, Input menu, int columns, int rows, int align);
	
	void addLabel(int menuId, Input menu, String label, Animation sprite, int align);
	
	void addImageLabel(int menuId, Input menu, String label, Image image, int align);
	
	void setSpacing(int menuId, Input menu, int dx, int dy);
	
	void addButton(int menuId, Input menu, int menuItem, int container, String label, Animation sprite, Image images[], int width);
	
	void addPanel(int menuId, Input menu, int menuItem, String label, Animation sprite, Image images[], String values[], 
			Animation valueSprite, Image valueImages[], int api);
	void addCard(int menuId, Input menu, int menuItem, String text, Animation sprite, Image image[],
			int container, int api, int width);
	
	void setStyle(int menuId, Input menu, int style);
	
	void attach(int menuId, Input menu);
	
	void paint(Graphics g, int progress);

}
