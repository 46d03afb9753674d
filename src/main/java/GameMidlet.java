/*
 * Drives a game from a MIDlet on its own thread. On the first startApp, a GameCanvas is built and
 * given that thread. run initialises timing and GameCanvas2 on its first pass, then repeatedly
 * flushes keys, calls update with a smoothed frame time, repaints and sleeps. pauseApp and
 * startApp toggle paused and resumePending, which run handles on its next pass. destroyApp sets
 * exitRequested so the loop ends. Subclasses receive onState with 2 on init, 0 on pause, 1 on
 * resume and 3 on exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable
{
    /**
     * frameTimes is a ring of the last 8 raw frame times, and sampleIndex is the next slot to
     * overwrite. accumulatedTime holds the sum of those times, each capped at 500.
     */
    private long lastTickTime;
    private int sampleIndex;
    private int[] frameTimes;
    private int accumulatedTime;
    private boolean started;
    private boolean initialized;
    /**
     * Volatile because destroyApp writes it from the system thread while run reads it on the game
     * thread.
     */
    protected volatile boolean exitRequested;
    private boolean forced;
    private boolean paused;
    private boolean resumePending;

    public static GameMidlet instance;
    private static Thread gameThread;
    private static boolean timeResetPending;
    private boolean stopped;
    private static boolean debugFlag;
    public GameCanvas canvas;

    protected GameMidlet()
    {
        stopped = false;
        instance = this;
        GameCanvas2.setMidlet(this);
    }

    public static GameMidlet getInstance()
    {
        return instance;
    }

    public void run()
    {
        // Copies the canvas's sound setting into MainGame.startWithSound before the loop starts.
        System.out.println(new StringBuffer("-----------*！！！！！！！！！！！！！！！！*---------").append(MainGame.startWithSound = canvas.soundOn).toString());
        while (true)
        {
            try
            {
                if (!stopped)
                {
                    // Initialisation runs on the game thread, on its first pass.
                    if (!initialized)
                    {
                        frameTimes = new int[8];
                        resetTiming();
                        GameCanvas2.initialize();
                        onState(2);
                        initialized = true;
                    }

                    if (resumePending)
                    {
                        onState(1);
                        GameCanvas2.setSoundState(1);
                        paused = false;
                        resumePending = false;
                        GameCanvas2.repaintNow();
                    }

                    if (debugFlag)
                    {
                    }

                    if (!paused && !exitRequested)
                    {
                        int dt = computeFrameDelta();
                        // After requestTimeReset, the settings update is skipped for one tick.
                        // Otherwise it receives the last raw frame time.
                        if (!timeResetPending)
                        {
                            GameCanvas2.getSettings().update(getLastFrameTime());
                        }
                        timeResetPending = false;
                        GameCanvas2.flushKeyEvents();
                        update(dt);
                        GameCanvas2.setSoundState(2);
                        GameCanvas2.repaintNow();
                    }

                    Thread.sleep(1);
                }
                else
                {
                    GameCanvas2.releasePlayer();
                    GameCanvas2.stopPlayer();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if (exitRequested)
            {
                break;
            }
        }

        // On a forced exit, destroyApp has already called onState(3) and is waiting on this
        // thread, so the cleanup here runs only for unforced exits.
        if (exitRequested && !forced)
        {
            GameCanvas2.releasePlayer();
            GameCanvas2.stopPlayer();
            onState(3);
            notifyDestroyed();
        }
    }

    protected void destroyApp(boolean forced)
    {
        GameCanvas2.releasePlayer();
        GameCanvas2.stopPlayer();
        this.forced = forced;
        exitRequested = true;
        if (forced)
        {
            onState(3);
            try
            {
                if (gameThread != null)
                {
                    // Waits until run returns.
                    gameThread.join();
                    gameThread = null;
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    protected void pauseApp()
    {
        // The guard keeps a repeated pause from calling onState(0) twice.
        if (!paused)
        {
            GameCanvas2.restartPlayer();
            GameCanvas2.releasePlayer();
            onState(0);
            GameCanvas2.setSoundState(0);
            paused = true;
        }
    }

    protected void startApp()
    {
        if (started && paused)
        {
            // Resetting the clock keeps the paused gap from counting as one long frame.
            lastTickTime = System.currentTimeMillis();
            resumePending = true;
        }
        else if (!started)
        {
            GameCanvas2.setActive(true);
            if (gameThread == null)
            {
                gameThread = new Thread(this);
            }
            if (canvas == null)
            {
                canvas = new GameCanvas(this, GameCanvas2.instance, gameThread, -6, -7, GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight(), "audio/amr");
            }
            started = true;
        }
    }

    public abstract void paint(Graphics graphics);
    public abstract void update(int elapsed);
    public abstract void onKey(int key, int type);
    public abstract void onState(int what);

    public Input createMenu()
    {
        return new Input();
    }

    /**
     * Seeds 8 samples of 40, so the sum is 320 and the first average is 40.
     */
    public void resetTiming()
    {
        lastTickTime = System.currentTimeMillis();
        sampleIndex = 0;
        for (int i = 0; i < 8; i++)
        {
            frameTimes[i] = 40;
        }
        accumulatedTime = 320;
    }

    // Rolling average of the last 8 frame times, each capped at 500 ms.
    protected int computeFrameDelta()
    {
        // Starting from samples of 40 and a sum of 320, a 1000 ms gap is capped to 500. The sum
        // becomes 320 - 40 + 500 = 780, and 780 >> 3 returns 97. The raw 1000 is stored but is
        // capped again when it leaves, which keeps the sum consistent.
        long tick = System.currentTimeMillis();
        int diff = (int) (tick - lastTickTime);
        lastTickTime = tick;

        int oldIndex = sampleIndex;
        accumulatedTime -= Math.min(frameTimes[oldIndex], 500);
        accumulatedTime += Math.min(diff, 500);
        frameTimes[oldIndex] = diff;
        sampleIndex = oldIndex + 1 & 7;

        return accumulatedTime >> 3;
    }

    public int getLastFrameTime()
    {
        // Reads the slot just written, wrapping from 0 to 7. The value is uncapped.
        int index = sampleIndex - 1;
        if (index < 0)
        {
            index = 7;
        }
        return frameTimes[index];
    }

    public void paintOverlay(Graphics g)
    {
    }

    public static void setScreen(Displayable screen)
    {
        Display.getDisplay(instance).setCurrent(screen);
    }

    /**
     * Returns true whenever platformRequest returns, and false only when it throws. Under MIDP a
     * true result means the MIDlet must exit, so destroyApp(false) is called.
     */
    public static boolean openUrl(String url)
    {
        boolean exit = true;
        try
        {
            if (instance.platformRequest(url))
            {
                instance.destroyApp(false);
            }
        }
        catch (Exception e)
        {
            exit = false;
        }
        return exit;
    }

    public static void requestTimeReset()
    {
        timeResetPending = true;
    }
}
