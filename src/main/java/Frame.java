import javax.microedition.lcdui.Image;

/**
 * One frame of a strip: how long it shows, its color value, whether it is drawn mirrored about
 * the anchor, and its parts. A part is {0, x, y, width, height, color, stepY} for a filled
 * rectangle (a color with a zero top byte draws nothing and only marks a place) or
 * {1, hotX, hotY, imageId, transform} for an image whose point (hotX, hotY) sits on the anchor.
 */
public class Frame
{
    private FrameStrip strip;
    private int duration;
    private int value;
    private boolean flipped;
    private int[][] parts;
    private FrameImage[] images;
    private Painter painter;

    public Frame(FrameStrip strip, int duration, int value, boolean flipped, int[][] parts)
    {
        this.strip = strip;
        this.duration = duration;
        this.value = value;
        this.flipped = flipped;
        this.parts = parts;
        images = new FrameImage[parts.length];
        for (int i = 0; i < parts.length; i++)
        {
            int[] cmd = parts[i];
            if (cmd[0] == 1)
            {
                Image image = GameCanvas2.loadImage(cmd[3]);
                images[i] = new FrameImage(-cmd[1], -cmd[2], image.getWidth(), image.getHeight(), 0);
            }
            else
            {
                images[i] = new FrameImage(cmd[1], cmd[2], cmd[3], cmd[4], cmd[6]);
            }
        }
    }

    public int getDuration()
    {
        return duration;
    }

    public int getValue()
    {
        return value;
    }

    public boolean isFlipped()
    {
        return flipped;
    }

    /**
     * A frame made of one image part never changes, so its painter takes the image once, when
     * the painter is made, and later paints skip rebuilding it.
     */
    public boolean isSingleImage()
    {
        return parts.length == 1 && parts[0][0] == 1;
    }

    public int[][] getParts()
    {
        return parts;
    }

    /**
     * The box of part index, or null past the last part.
     */
    public FrameImage getFrameImage(int index)
    {
        if (index >= images.length)
        {
            return null;
        }
        return images[index];
    }

    public Painter getPainter()
    {
        if (painter == null)
        {
            painter = new Painter(strip.getBufferWidth(), strip.getBufferHeight(), strip.getPivotX(), strip.getPivotY());
            if (isSingleImage())
            {
                int[] cmd = parts[0];
                painter.drawImage(GameCanvas2.loadImage(cmd[3]), strip.getPivotX() - cmd[1], strip.getPivotY() - cmd[2], cmd[4]);
            }
        }
        return painter;
    }
}
