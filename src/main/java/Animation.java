/*
 * Plays timed frames from one of several FrameStrip sequences and paints the current frame through
 * that frame's Painter. Constructors go through init, which retains every strip with Assets and
 * then selects strip 0 through setFrameSet; setFrameSet resets the position through setFrameIndex.
 * advance then moves frameIndex and elapsed forwards or backwards, while passesLeft counts the
 * passes that remain. paintWith and paintAt load per-call values into the shared static draw
 * state, call paintFrame, and then put the state back. init releases any strips it already holds
 * before taking new ones.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays one strip from a set of frame strips. Draw state (color, angle, scale, overlay, clip,
 * mirroring) is static and shared by every instance, so code that changes it for one paint puts
 * the old values back. Scale uses 1024 as 1.0.
 */
public class Animation
{
    /**
     * The sequences this instance can switch between, retained in init. The field is null after
     * release.
     */
    private FrameStrip[] strips;
    /**
     * The element of strips chosen by setFrameSet. All timing, values and drawing read this strip.
     */
    private FrameStrip strip;
    private int frameIndex;
    /**
     * Time spent inside the current frame. Adding it to the frame's start gives the position in
     * the strip.
     */
    private int elapsed;
    /**
     * When true, time beyond a frame's end is dropped instead of carried into the next frame, so
     * each loop step in advance moves at most one frame when durations are positive.
     */
    private boolean alwaysRestart;
    /**
     * Copied into passesLeft by setFrameIndex. A value of -2 defers to the strip's looping flag,
     * -1 repeats, and a positive value is a pass count.
     */
    private int loopMode;
    private int passesLeft;
    private boolean backward;
    /**
     * Shared by every instance. resetDefaults sets these fields when the class loads.
     */
    private static int color;
    private static int angle;
    private static int scaleX;
    private static int scaleY;
    private static int overlayOffset;
    private static Image overlay;
    private static int clipX;
    private static int clipY;
    private static boolean mirrored;

    public Animation(FrameStrip[] strips)
    {
        // Loop mode -2 takes the pass count from the strip's own looping flag each time a frame
        // index is set.
        init(strips, -2);
    }

    public Animation(FrameStrip strip)
    {
        this(new FrameStrip[] { strip });
    }

    public Animation(FrameStrip[] strips, boolean loop)
    {
        // With 1 the strip plays one pass and stops. With -1 it repeats without end, because
        // advance only counts down a positive pass count.
        init(strips, loop ? -1 : 1);
    }

    public Animation(FrameStrip strip, boolean loop)
    {
        this(new FrameStrip[] { strip }, loop);
    }

    public Animation() { }

    /**
     * Builds a new instance over the same strip array, so the strips are retained again. Mode -2
     * is kept. Mode -1 maps to looping, and any other mode maps to a single pass, so a mode of 3
     * set through setFrameSet comes back as 1. The copy starts at strip 0, frame 0.
     */
    public Animation duplicate()
    {
        return loopMode == -2
                ? new Animation(strips)
                : new Animation(strips, loopMode == -1);
    }

    /**
     * The loop walks from the last strip down to index 0 and retains each strip once. It then
     * selects strip 0 with alwaysRestart on.
     */
    private void init(FrameStrip[] strips, int loopMode)
    {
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

    /**
     * For example, a frame that starts at 200 with elapsed 30 gives position 230.
     */
    public int getCurrentPosition()
    {
        return strip.getFrameStart(frameIndex) + elapsed;
    }

    /**
     * The index picks an image within the current frame, not a frame.
     */
    public FrameImage getFrame(int index)
    {
        return strip.getFrame(frameIndex).getFrameImage(index);
    }

    /**
     * Forwards: with 3 frames of 100, passesLeft 1, frameIndex 2, elapsed 90 and dt 20, elapsed
     * reaches 110. It drops to 10, frameIndex wraps to 3, and passesLeft becomes 0. The animation
     * then parks on frame 2 with elapsed 99, and isFinished turns true.
     */
    public void advance(int dt)
    {
        if (!backward)
        {
            int duration = strip.getFrameDuration(frameIndex);
            elapsed += dt;
            while (elapsed >= duration)
            {
                elapsed -= duration;
                if (alwaysRestart)
                {
                    // With dt 350 and frames of 100, carrying the time moves 3 frames and leaves
                    // 50. Restarting moves one frame and leaves 0.
                    elapsed = 0;
                }
                int count = strip.getFrameCount();

                frameIndex += 1;
                if (frameIndex >= count)
                {
                    // A positive passesLeft counts down. A negative one never changes, so the
                    // strip loops.
                    if (passesLeft > 0)
                    {
                        passesLeft -= 1;
                    }
                    frameIndex = 0;
                    if (passesLeft == 0)
                    {
                        // At this point duration still holds the last frame's length, so elapsed
                        // ends one unit before that frame's end.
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
            // Backwards mirrors the forward branch. It steps to earlier frames and adds their
            // durations until elapsed is no longer negative, and wraps from frame 0 to the last
            // frame. When the passes run out, it parks on frame 0 with elapsed 0.
            elapsed -= dt;
            while (elapsed < 0)
            {
                frameIndex -= 1;
                if (frameIndex == -1)
                {
                    if (passesLeft > 0)
                    {
                        passesLeft -= 1;
                    }
                    frameIndex = strip.getFrameCount() - 1;
                    if (passesLeft == 0)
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
                    elapsed = duration - 1;
                }
            }
        }
    }

    /**
     * Uses the strip's interpolated value as the color, no overlay and unit scale. The angle
     * parameter shadows the static field.
     */
    public void paint(Graphics g, int x, int y, int angle)
    {
        paintWith(g, null, 0, x, y, getCurrentValue(), angle, 1024, 1024);
    }

    /**
     * Paints with the given overlay, color, angle and scales in place of the shared ones, then
     * puts the shared values back. Clip and mirroring are neither changed nor restored.
     */
    public void paintWith(Graphics g, Image overlay, int overlayOffset, int x, int y, int color, int angle, int scaleX, int scaleY)
    {
        int oldColor = Animation.color;
        int oldAngle = Animation.angle;
        int oldScaleX = Animation.scaleX;
        int oldScaleY = Animation.scaleY;
        int oldOverlayOffset = Animation.overlayOffset;
        Image oldOverlay = Animation.overlay;

        setColor(color);
        setAngle(angle);
        setScale(scaleX, scaleY);
        setOverlay(overlayOffset, overlay);
        paintFrame(g, x, y);

        setColor(oldColor);
        setAngle(oldAngle);
        setScale(oldScaleX, oldScaleY);
        setOverlay(oldOverlayOffset, oldOverlay);
    }

    private void paintFrame(Graphics g, int x, int y)
    {
        // When the color's top byte is zero, nothing is drawn.
        if ((color & 0xFF000000) == 0)
        {
            return;
        }

        FrameStrip strip = this.strip;
        Frame frame = strip.getFrame(frameIndex);
        Painter painter = frame.getPainter();

        boolean flipped = frame.isFlipped();
        // Single-image, unflipped frames skip rebuilding the painter's content.
        boolean fastDraw = !flipped && frame.isSingleImage();

        if (!fastDraw)
        {
            int bufferWidth = strip.getBufferWidth();
            int bufferHeight = strip.getBufferHeight();
            int pivotX = strip.getPivotX();
            int pivotY = strip.getPivotY();

            Image sprite = null;

            int[][] drawCommands = frame.getParts();
            // A frame with exactly one part whose first value is 1 is drawn as a single image
            // loaded by id cmd[3]. The pivot is shifted by cmd[1] and cmd[2], and cmd[4] is passed
            // through to drawImage.
            if (drawCommands.length == 1)
            {
                int[] cmd = drawCommands[0];
                if (cmd[0] == 1)
                {
                    pivotX -= cmd[1];
                    pivotY -= cmd[2];
                    sprite = GameCanvas2.loadImage(cmd[3]);
                    painter.drawImage(sprite, pivotX, pivotY, cmd[4]);
                }
            }

            // Any other frame is rendered whole into the painter's graphics at the pivot and
            // current position. For flipped frames the shared state is first reset to defaults,
            // keeping mirroring, so the nested drawing does not inherit the caller's color, angle
            // or scale. It is restored afterwards.
            if (sprite == null)
            {
                int tcOld = Animation.color;
                int aOld = Animation.angle;
                int sxOld = Animation.scaleX;
                int syOld = Animation.scaleY;
                int ovOld = Animation.overlayOffset;
                int cxOld = Animation.clipX;
                int cyOld = Animation.clipY;

                if (flipped)
                {
                    boolean mirrorOld = mirrored;
                    resetDefaults();
                    mirrored = mirrorOld;
                }

                painter.setClip(bufferWidth, bufferHeight, pivotX, pivotY);
                strip.drawFrame(painter.getGraphics(), pivotX, pivotY, getCurrentPosition());

                if (flipped)
                {
                    color = tcOld;
                    angle = aOld;
                    scaleX = sxOld;
                    scaleY = syOld;
                    overlayOffset = ovOld;
                    clipX = cxOld;
                    clipY = cyOld;
                }
            }
        }

        // The fast path only sets the painter's color when it has changed. Other paths always set
        // it.
        if (!fastDraw || painter.getColor() != color)
        {
            painter.setColor(color);
        }
        painter.setMirrored(mirrored);
        painter.setAngle(angle);
        painter.setScale(scaleX, scaleY);
        painter.setClipOffset(clipX, clipY);

        // The offset is passed as 0 whenever there is no overlay image.
        int oo = overlayOffset;
        if (overlay == null)
        {
            oo = 0;
        }
        painter.setOverlay(oo, overlay);

        painter.paint(g, x, y);
    }

    /**
     * Blends the current frame's value with the next frame's value by elapsed over duration. On
     * the last frame, the next frame is frame 0 while another pass follows, otherwise the current
     * frame, so a finishing animation holds its last value. With values 0 and 100 and elapsed 25
     * of 100, the call receives (0, 100, 25, 100).
     */
    public int getCurrentValue()
    {
        FrameStrip strip = this.strip;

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

    /**
     * Always false here, so getOffsetX and getOffsetY return 0 and paintAt skips its per-strip
     * settings branch.
     */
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

    /**
     * The dynamic branch adds the strip's settings at the current position: 0 for color, 1 and 2
     * for offsets, 3 and 4 for scale, and 5 for angle.
     */
    public void paintAt(Graphics g, int x, int y)
    {
        int tc = color;
        int a = angle;
        int sx = scaleX;
        int sy = scaleY;
        int position = getCurrentPosition();

        if (isDynamic())
        {
            x += getOffsetX();
            y += getOffsetY();

            boolean hasNext = hasNextFrame();
            // The locals angle, scaleX and scaleY shadow the static fields inside this block,
            // which is why the shared scales are written with the class name.
            int angle = strip.getSetting(5, position, hasNext);

            if (tc == -8355712)
            {
                tc = strip.getSetting(0, position, hasNext);
            }

            int scaleX = strip.getSetting(3, position, hasNext);
            int scaleY = strip.getSetting(4, position, hasNext);

            a += angle;
            // Scales multiply in 1024 fixed point. For example, 512 times a shared 2048, shifted
            // right by 10, gives 1024.
            sx = scaleX * Animation.scaleX >> 10;
            sy = scaleY * Animation.scaleY >> 10;
        }

        // The default color acts as "no color given", and is replaced by the strip's interpolated
        // value.
        if (tc == -8355712)
        {
            tc = getCurrentValue();
        }

        // When everything is still neutral, the strip draws itself directly and the painter is
        // bypassed.
        if (tc == -8355712 && a == 0 && sx == 1024 && sy == 1024 && overlayOffset == 0 && clipX <= 1 && clipY <= 1)
        {
            strip.drawFrame(g, x, y, position);
            return;
        }

        // Unlike paintWith, this method leaves overlay and clip as they are.
        int tcOld = color;
        int aOld = angle;
        int sxOld = scaleX;
        int syOld = scaleY;

        setColor(tc);
        setAngle(a);
        setScale(sx, sy);
        paintFrame(g, x, y);

        setColor(tcOld);
        setAngle(aOld);
        setScale(sxOld, syOld);
    }

    /**
     * An out-of-range set throws ArrayIndexOutOfBoundsException. The new strip always restarts at
     * frame 0.
     */
    public void setFrameSet(int set, int loopMode, boolean alwaysRestart)
    {
        strip = strips[set];
        this.loopMode = loopMode;
        this.alwaysRestart = alwaysRestart;
        setFrameIndex(0);
    }

    /**
     * Searches strips by identity, so it depends on strip being an element of strips.
     */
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

    /**
     * The index is not checked against the frame count.
     */
    public void setFrameIndex(int index)
    {
        frameIndex = index;
        // A positive passesLeft counts the passes left, 0 means finished, and a negative one
        // repeats.
        passesLeft = loopMode;

        if (loopMode == -2)
        {
            passesLeft = 1;
            if (strip.isLooping())
            {
                passesLeft = -1;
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
        return passesLeft == 0;
    }

    public int getAnchorX()
    {
        return strip.getPivotX();
    }

    public int getAnchorY()
    {
        return strip.getPivotY();
    }

    public int getWidth()
    {
        return strip.getBufferWidth();
    }

    public int getHeight()
    {
        return strip.getBufferHeight();
    }

    /**
     * Unloads each strip and then calls Assets.unloadAll. Because strips is cleared, a second call
     * does nothing.
     */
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
            strips = null;
        }
    }

    public static void setColor(int color)
    {
        Animation.color = color;
    }

    public static void setAngle(int angle)
    {
        Animation.angle = angle;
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
        // Defaults: color -8355712 (top byte set, so it paints), angle 0, scale 1024, no overlay
        // or clip, not mirrored.
        color = -8355712;
        angle = 0;
        scaleX = 1024;
        scaleY = 1024;
        overlayOffset = 0;
        clipX = 0;
        clipY = 0;
        mirrored = false;
    }

    /**
     * Example with 4 frames: passesLeft 1 at frame 3 gives false, at frame 2 gives true, and
     * passesLeft -1 always gives true.
     */
    public boolean hasNextFrame()
    {
        return passesLeft != 0 && (passesLeft != 1 || frameIndex != getFrameCount() - 1);
    }

    static
    {
        resetDefaults();
    }
}
