/**
 * Animates an integer over a duration measured on one static clock that advanceClock drives for
 * every instance. start sets amplitude, duration, curve and direction and sets the tween running;
 * current recomputes only when the clock has moved since the last read and the tween is neither
 * paused nor done, and otherwise returns the cached value.
 */
public class Tween {
    public int from;
    public int base;
    public int length;
    public int elapsed;
    public int cached;
    public int curve;
    public boolean invert;
    public boolean started = false;
    public boolean paused = true;
    private int lastClock;
    private boolean finished;
    private boolean looping;
    private static int accum;
    private static int clock;

    /**
     * The amplitude becomes from and the duration becomes length in clock ticks; the base field is
     * reset to 0.
     */
    public void start(int amplitude, int duration, boolean invert, int curve, boolean looping) {
        this.from = amplitude;
        this.length = duration;
        this.curve = curve;
        this.invert = invert;
        this.looping = looping;
        elapsed = 0;
        this.base = 0;
        started = true;
        // start leaves the tween running.
        paused = false;
        lastClock = clock;
        cached = compute(elapsed);
    }

    public int current() {
        // finish sets a flag that forces one recompute at full length, even while paused, after
        // which the flag is cleared.
        if (!finished && (paused || lastClock == clock || isDone())) {
            return cached;
        }
        elapsed += clock - lastClock;
        if (elapsed > length) {
            elapsed = length;
        }
        lastClock = clock;
        finished = false;
        cached = compute(elapsed);
        return cached;
    }

    public int valueAt(int i) {
        return compute(i);
    }

    private int compute(int i) {
        int val = 0;
        switch (curve) {
        case 0:
            val = scale(i, length, from);
            break;
        case 1: {
            int sin = scale(Assets.sin(scale(i, length, 64) + 64 << 8), 32768, from);
            val = from - sin;
            break;
        }
        case 2:
            val = scale(Assets.sin(scale(i, length, 64) << 8), 32768, from);
            break;
        case 3:
            val = scale(Assets.sin(scale(i, length, 128) << 8), 32768, from);
            break;
        }
        // Curve 0 is linear. Example: from 100, length 50, i 10 gives val 20, so 80 normally and
        // 20 when inverted, with base added to both.
        return base + (invert ? val : from - val);
    }

    public void finish() {
        elapsed = length;
        finished = true;
    }

    public boolean isDone() {
        return elapsed >= length;
    }

    /**
     * The clock gains one tick per 20 input units and keeps the remainder. Example: calls of 30
     * and then 30 advance it by 1, then by 2.
     */
    public static void advanceClock(int i) {
        accum += i;
        clock += accum / 20;
        accum %= 20;
    }

    public void setPaused(boolean paused) {
        if (this.paused != paused) {
            this.paused = paused;
            lastClock = clock;
        }
    }

    private int scale(int i, int den, int num) {
        return i * num / den;
    }

}
