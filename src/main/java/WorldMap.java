/**
 * World map step (state 49). lastPlayed keeps the world and stage it was last opened on as
 * world * 10 + stage, both counted from 0, so lastPlayed / 10 is the world index that condition
 * 74 compares with maxWorld - 1. It has nothing of its own to load, draw or run.
 */
public class WorldMap {

    public static int lastPlayed;

    public static void reset() {
        lastPlayed = 0;
    }

    /**
     * fromMenu is true when opened from the main menu; it is not used.
     */
    public static void open(boolean fromMenu) {
        lastPlayed = (MainGame.worldNum - 1) * 10 + MainGame.stageNum - 1;
    }

    public static void keyPressed(int key, int action) {
    }

    public static int getLoadSteps() {
        return 0;
    }

    public static void load(int step) {
    }

    public static void unload() {
    }
}
