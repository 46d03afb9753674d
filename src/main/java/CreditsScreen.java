import javax.microedition.lcdui.Graphics;

/**
 * Credits (state 48): the credit lines scroll up from the bottom of the screen. 5, the right soft
 * key, or the last line leaving the top returns -3; update returns -1 while the credits run.
 */
public class CreditsScreen {

    private static final int[] lineIds = {300, 301, 302, 303, 304, 305, 306, 307};
    private static String[] lines;
    private static int elapsedTime;
    private static int pendingKey = -1;

    public static int getLoadSteps() {
        return 1;
    }

    public static void load(int step) {
        if (step == 0) {
            lines = new String[lineIds.length];
            for (int i = 0; i < lineIds.length; i++) {
                lines[i] = GameCanvas2.getText(lineIds[i]);
            }
        }
    }

    public static void unload() {
        lines = null;
    }

    public static void start() {
        elapsedTime = 0;
        pendingKey = -1;
        GameCanvas2.showSoftKey(5, 2);
    }

    /**
     * Kind 3 is a soft key, passed as its entry id; kind 0 is a key, and 5 or fire leaves.
     */
    public static void keyPressed(int key, int action) {
        if (action == 3) {
            pendingKey = key;
        }
        if (action == 0 && GameCanvas2.mapKeyCode(key) == 53) {
            pendingKey = 5;
        }
    }

    public static int update(int elapsed) {
        if (pendingKey == 5) {
            pendingKey = -1;
            return -3;
        }
        pendingKey = -1;
        elapsedTime += elapsed;
        if (topY() + lines.length * BaseScreen.font.getLineHeight() < 0) {
            return -3;
        }
        return -1;
    }

    // The lines move up 30 pixels a second from the bottom of the screen.
    private static int topY() {
        return GameCanvas2.getScreenHeight() - elapsedTime * 30 / 1000;
    }

    public static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight());
        int y = topY();
        for (int i = 0; i < lines.length; i++) {
            BaseScreen.font.drawText(g, lines[i], GameCanvas2.getScreenWidth() >> 1, y, 17);
            y += BaseScreen.font.getLineHeight();
        }
    }
}
