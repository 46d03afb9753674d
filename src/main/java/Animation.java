import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays one strip from a set of frame strips. Draw state (color, x offset, scale, overlay, clip,
 * mirroring) is static and shared by every instance, so code that changes it for one paint puts
 * the old values back. Scale uses 1024 as 1.0.
 */
public class Animation
{
    private FrameStrip[] strips;
    private FrameStrip strip;
    private int frameIndex;
    private int elapsed;
    private boolean alwaysRestart;
    private int loopMode;
    private int direction;
    private boolean backward;
    private static int textColor;
    private static int offsetX;
    private static int scaleX;
    private static int scaleY;
    private static int overlayOffset;
    private static Image overlay;
    private static int clipX;
    private static int clipY;
    private static boolean mirrored;

    public Animation(FrameStrip[] strips)
    {
        // Loop mode -2 takes the direction from the strip's own reversed flag each time a frame
        // index is set.
        init(strips, -2);
    }

    public Animation(FrameStrip strip)
    {
        this(new FrameStrip[] { strip });
    }

    public Animation(FrameStrip[] strips, boolean reversed)
    {
        // With 1 the strip plays one pass and stops. With -1 it repeats without end, because
        // advance only counts down a positive direction.
        init(strips, reversed ? -1 : 1);
    }

    public Animation(FrameStrip strip, boolean reversed)
    {
        this(new FrameStrip[] { strip }, reversed);
    }

    public Animation() { }

    public Animation duplicate()
    {
        // Only loop modes -2 and -1 survive the copy; any other mode becomes 1. The copy restarts
        // at strip 0, frame 0 and retains the strips again.
        return loopMode == -2
                ? new Animation(strips)
                : new Animation(strips, loopMode == -1);
    }

    private void init(FrameStrip[] strips, int loopMode)
    {
        // Strips this instance already holds are unloaded before the new set is retained.
        if (this.strips != null)
        {
            release();
        }
        this.strips = strips;
        int i = strips.length;
        while (--i >= 0)
        {
            Assets.retain(strips[i], 1);
        }
        setFrameSet(0, loopMode, true);
    }

    public int getFrameCount()
    {
        return strip.getFrameCount();
    }

    public int getTotalTime()
    {
        return strip.getTotalTime();
    }

    public int getCurrentPosition()
    {
        return strip.getFrameStart(frameIndex) + elapsed;
    }

    public FrameImage getFrame(int index)
    {
        return strip.getFrame(frameIndex).getFrameImage(index);
    }

    public void advance(int dt)
    {
        if (!backward)
        {
            // Leftover time carries into the next frame: elapsed 90 plus dt 50 against a 100 ms
            // frame leaves 40 in the next frame.
            int duration = strip.getFrameDuration(frameIndex);
            elapsed += dt;
            while (elapsed >= duration)
            {
                elapsed -= duration;
                // Restart mode drops the leftover, so with positive durations one call moves at
                // most one frame.
                if (alwaysRestart)
                {
                    elapsed = 0;
                }
                int count = strip.getFrameCount();

                frameIndex += 1;
                if (frameIndex >= count)
                {
                    // A positive direction counts the passes left. A negative one never changes,
                    // so the strip loops.
                    if (direction > 0)
                    {
                        direction -= 1;
                    }
                    frameIndex = 0;
                    // Out of passes: hold one tick before the end of the last frame (duration is
                    // still that frame's length). isFinished now reports true.
                    if (direction == 0)
                    {
                        frameIndex = count - 1;
                        elapsed = duration - 1;
                        break;
                    }
                }
                duration = strip.getFrameDuration(frameIndex);
            }
        }
        else
        {
            // Backward mode follows the same rules in reverse. Wrapping below frame 0 goes to the
            // last frame, and running out of passes parks on frame 0 at time 0.
            elapsed -= dt;
            while (elapsed < 0)
            {
                frameIndex -= 1;
                if (frameIndex == -1)
                {
                    if (direction > 0)
                    {
                        direction -= 1;
                    }
                    frameIndex = strip.getFrameCount() - 1;
                    if (direction == 0)
                    {
                        frameIndex = 0;
                        elapsed = 0;
                        break;
                    }
                }
                int duration = strip.getFrameDuration(frameIndex);
                elapsed += duration;
                if (alwaysRestart)
                {
                    // Restart mode starts each new frame at its end, dropping leftover time.
                    elapsed = duration - 1;
                }
            }
        }
    }

    public void paint(Graphics g, int x, int y, int textColor)
    {
        paintWith(g, null, 0, x, y, getCurrentValue(), textColor, 1024, 1024);
    }

    /**
     * Arguments land by position, not by name: value becomes the color, textColor the x offset,
     * and offsetX and scaleX the two scale factors. Clip and mirroring are neither changed nor
     * restored.
     */
    public void paintWith(Graphics g, Image overlay, int overlayOffset, int x, int y, int value, int textColor, int offsetX, int scaleX)
    {
        int textColor0 = Animation.textColor;
        int offsetX0 = Animation.offsetX;
        int i = Animation.scaleX;
        int j = Animation.scaleY;
        int k = Animation.overlayOffset;
        Image o = Animation.overlay;

        setTextColor(value);
        setOffsetX(textColor);
        setScale(offsetX, scaleX);
        setOverlay(overlayOffset, overlay);
        paintFrame(g, x, y);

        setTextColor(textColor0);
        setOffsetX(offsetX0);
        setScale(i, j);
        setOverlay(k, o);
    }

    private void paintFrame(Graphics g, int x, int y)
    {
        // Nothing is drawn when the color's top byte is zero. The default color has that byte set.
        if ((textColor & 0xFF000000) == 0)
        {
            return;
        }

        FrameStrip strip = this.strip;
        Frame frame = strip.getFrame(frameIndex);
        Painter painter = frame.getPainter();

        boolean flipped = frame.isFlipped();
        // Opaque, unflipped frames skip rebuilding the painter's content.
        boolean fastDraw = !flipped && frame.isOpaque();

        if (!fastDraw)
        {
            // These hold the buffer size (anchorX, anchorY) and the pivot (width, height), in that
            // order.
            int anchorX = strip.getBufferWidth();
            int anchorY = strip.getBufferHeight();
            int width = strip.getPivotX();
            int height = strip.getPivotY();

            Image sprite = null;

            int[][] drawCommands = frame.getParts();
            // A frame made of a single type-1 part is drawn straight from its image, offset from
            // the pivot by the part's first two values.
            if (drawCommands.length == 1)
            {
                int[] cmd = drawCommands[0];
                if (cmd[0] == 1)
                {
                    width -= cmd[1];
                    height -= cmd[2];
                    sprite = GameCanvas2.loadImage(cmd[3]);
                    painter.drawImage(sprite, width, height, cmd[4]);
                }
            }

            if (sprite == null)
            {
                int tcOld = Animation.textColor;
                int oxOld = Animation.offsetX;
                int sxOld = Animation.scaleX;
                int syOld = Animation.scaleY;
                int ovOld = Animation.overlayOffset;
                int cxOld = Animation.clipX;
                int cyOld = Animation.clipY;

                // drawFrame runs under default shared state except mirroring, and the saved values
                // are put back afterwards.
                if (flipped)
                {
                    boolean mirrorOld = mirrored;
                    resetDefaults();
                    mirrored = mirrorOld;
                }

                painter.setClip(anchorX, anchorY, width, height);
                strip.drawFrame(painter.getGraphics(), width, height, getCurrentPosition());

                if (flipped)
                {
                    textColor = tcOld;
                    offsetX = oxOld;
                    scaleX = sxOld;
                    scaleY = syOld;
                    overlayOffset = ovOld;
                    clipX = cxOld;
                    clipY = cyOld;
                }
            }
        }

        if (!fastDraw || painter.getAlpha() != textColor)
        {
            painter.setAlpha(textColor);
        }
        painter.setMirrored(mirrored);
        painter.setOffsetX(offsetX);
        painter.setScale(scaleX, scaleY);
        painter.setClipOffset(clipX, clipY);

        int oo = overlayOffset;
        // Without an overlay image the offset is sent as 0.
        if (overlay == null)
        {
            oo = 0;
        }
        painter.setOverlay(oo, overlay);

        painter.paint(g, x, y);
    }

    public int getCurrentValue()
    {
        FrameStrip strip = this.strip;

        // Past the last frame the blend target is frame 0 only while another pass follows.
        // Otherwise it is the current frame, so a finished strip holds its last value.
        int next = frameIndex + 1;
        if (next == strip.getFrameCount())
        {
            next = 0;
            if (!hasNextFrame())
            {
                next = frameIndex;
            }
        }

        int v1 = strip.getValue(frameIndex);
        int v2 = strip.getValue(next);
        if (v1 == v2)
        {
            return v1;
        }

        int duration = strip.getFrameDuration(frameIndex);
        return Assets.interpolate(v1, v2, elapsed, duration);
    }

    public boolean isDynamic()
    {
        return false;
    }

    public int getOffsetX()
    {
        if (isDynamic())
        {
            return strip.getSetting(1, getCurrentPosition(), hasNextFrame());
        }
        return 0;
    }

    public int getOffsetY()
    {
        if (isDynamic())
        {
            return strip.getSetting(2, getCurrentPosition(), hasNextFrame());
        }
        return 0;
    }

    public void paintAt(Graphics g, int x, int y)
    {
        Animation self = this;
        int tc = self.textColor;
        int ox = self.offsetX;
        int sx = self.scaleX;
        int sy = self.scaleY;
        int position = self.getCurrentPosition();

        if (self.isDynamic())
        {
            x += self.getOffsetX();
            y += self.getOffsetY();

            boolean hasNext = self.hasNextFrame();
            int offsetX = self.strip.getSetting(5, position, hasNext);

            // -8355712 is the default color and means no color was set. A dynamic strip may supply
            // one; otherwise the current value is used.
            if (tc == -8355712)
            {
                tc = self.strip.getSetting(0, position, hasNext);
            }

            int scaleX = self.strip.getSetting(3, position, hasNext);
            int scaleY = self.strip.getSetting(4, position, hasNext);

            ox += offsetX;
            // Scales multiply in 1024 fixed point: 512 * 2048 >> 10 = 1024.
            sx = scaleX * self.scaleX >> 10;
            sy = scaleY * self.scaleY >> 10;
        }

        if (tc == -8355712)
        {
            tc = self.getCurrentValue();
        }

        // With every shared setting at its default, the strip draws directly without the painter.
        if (tc == -8355712 && ox == 0 && sx == 1024 && sy == 1024 && self.overlayOffset == 0 && clipX <= 1 && clipY <= 1)
        {
            self.strip.drawFrame(g, x, y, position);
            return;
        }

        int tcOld = self.textColor;
        int oxOld = self.offsetX;
        int sxOld = self.scaleX;
        int syOld = self.scaleY;

        self.setTextColor(tc);
        self.setOffsetX(ox);
        self.setScale(sx, sy);
        self.paintFrame(g, x, y);

        self.setTextColor(tcOld);
        self.setOffsetX(oxOld);
        self.setScale(sxOld, syOld);
    }

    public void setFrameSet(int set, int loopMode, boolean alwaysRestart)
    {
        // set must index strips. Playback restarts at frame 0.
        strip = strips[set];
        this.loopMode = loopMode;
        this.alwaysRestart = alwaysRestart;
        setFrameIndex(0);
    }

    public int getSequenceIndex()
    {
        int i = 0;
        while (strip != strips[i])
        {
            i += 1;
        }
        return i;
    }

    public int getSequenceCount()
    {
        return strips.length;
    }

    public void setFrameIndex(int index)
    {
        frameIndex = index;
        // A positive direction counts passes left, 0 means finished, and a negative one repeats.
        direction = loopMode;

        if (loopMode == -2)
        {
            direction = 1;
            if (strip.isReversed())
            {
                direction = -1;
            }
        }

        if (!backward)
        {
            elapsed = 0;
        }
        else
        {
            elapsed = strip.getFrameDuration(index) - 1;
        }
    }

    public boolean isFinished()
    {
        return direction == 0;
    }

    public int getStripWidth()
    {
        return strip.getWidth();
    }

    public int getStripHeight()
    {
        return strip.getHeight();
    }

    public int getStripX()
    {
        return strip.getX();
    }

    public int getStripY()
    {
        return strip.getY();
    }

    public void release()
    {
        if (strips != null)
        {
            int i = strips.length;
            while (--i >= 0)
            {
                strips[i].unload();
            }
            Assets.unloadAll();
            // Clearing strips makes a second call do nothing.
            strips = null;
        }
    }

    public static void setTextColor(int color)
    {
        Animation.textColor = color;
    }

    public static void setOffsetX(int offsetX)
    {
        Animation.offsetX = offsetX;
    }

    public static void setScale(int scaleX, int scaleY)
    {
        Animation.scaleX = scaleX;
        Animation.scaleY = scaleY;
    }

    public static void setOverlay(int overlayOffset, Image overlay)
    {
        Animation.overlayOffset = overlayOffset;
        Animation.overlay = overlay;
    }

    public static boolean isMirrored()
    {
        return mirrored;
    }

    public static void resetDefaults()
    {
        // Defaults: color -8355712 (top byte set, so it paints), no offset, scale 1024, no overlay
        // or clip, not mirrored.
        textColor = -8355712;
        offsetX = 0;
        scaleX = 1024;
        scaleY = 1024;
        overlayOffset = 0;
        clipX = 0;
        clipY = 0;
        mirrored = false;
    }

    public boolean hasNextFrame()
    {
        // False once finished, or on the last frame of the final forward pass.
        return direction != 0 && (direction != 1 || frameIndex != getFrameCount() - 1);
    }

    static
    {
        resetDefaults();
    }
}
