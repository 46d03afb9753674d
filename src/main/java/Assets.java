import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Loads frame strips from the resource packs and keeps each one counted: an Animation retains
 * the strips it plays and unloads them when released, and unloadAll drops every strip no one
 * holds, so the next load reads it again.
 */
public class Assets
{
    private static Hashtable strips = new Hashtable();

    /**
     * The strip of resource id; id -1 gives a strip of one empty frame.
     */
    public static FrameStrip load(int id)
    {
        Integer key = new Integer(id);
        FrameStrip strip = (FrameStrip) strips.get(key);
        if (strip == null)
        {
            try
            {
                strip = new FrameStrip(GameCanvas2.loadResource(id));
            }
            catch (IOException ex)
            {
                throw new RuntimeException(ex.toString());
            }
            strips.put(key, strip);
        }
        return strip;
    }

    public static FrameStrip[] loadFrames(int[] ids)
    {
        FrameStrip[] result = new FrameStrip[ids.length];
        for (int i = 0; i < ids.length; i++)
        {
            result[i] = load(ids[i]);
        }
        return result;
    }

    public static void retain(FrameStrip strip, int count)
    {
        strip.users += count;
    }

    public static void unloadAll()
    {
        Hashtable kept = new Hashtable();
        Enumeration keys = strips.keys();
        while (keys.hasMoreElements())
        {
            Object key = keys.nextElement();
            FrameStrip strip = (FrameStrip) strips.get(key);
            if (strip.users > 0)
            {
                kept.put(key, strip);
            }
        }
        strips = kept;
    }

    /**
     * angle has 256 steps a turn and 8 fractional bits (65536 a turn); the result is scaled by
     * 32768, so sin(64 << 8) is 32768.
     */
    public static int sin(int angle)
    {
        return (int) Math.floor(Math.sin(angle * Math.PI / 32768) * 32768 + 0.5);
    }

    /**
     * Blends two color values byte by byte, elapsed of duration ms from v1 towards v2.
     */
    public static int interpolate(int v1, int v2, int elapsed, int duration)
    {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8)
        {
            int a = v1 >> shift & 0xFF;
            int b = v2 >> shift & 0xFF;
            result |= (a + (b - a) * elapsed / duration & 0xFF) << shift;
        }
        return result;
    }
}
