/**
 * One part of a frame as a box around the strip's anchor: a rectangle part gives its own box, an
 * image part the box its image covers. stepY is how far a rectangle part's next copy sits lower
 * when the part is laid in a row (drawBar); image parts have 0.
 */
public class FrameImage
{
    private int x;
    private int y;
    private int width;
    private int height;
    private int stepY;

    public FrameImage(int x, int y, int width, int height, int stepY)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.stepY = stepY;
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public int getStepY()
    {
        return stepY;
    }
}
