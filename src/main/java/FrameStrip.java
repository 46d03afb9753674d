import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A run of frames read from one pack entry. The entry holds, big-endian: width, height, anchor x,
 * anchor y (shorts), flags (byte, 1 = looping), frame count (byte), then per frame its duration
 * in ms (short, above 0), color value (int), flags (byte, 1 = flipped), part count (byte) and the
 * parts: a type byte, then for type 0 x, y, width, height (shorts), color (int), stepY (short),
 * and for type 1 hotX, hotY (shorts), image id (int), transform (byte).
 * The anchor is also the painter's pivot, and the painter's buffer is the strip's size. A missing
 * entry (id -1) gives a strip of one empty frame.
 */
public class FrameStrip
{
    private int width;
    private int height;
    private int anchorX;
    private int anchorY;
    private boolean looping;
    private Frame[] frames;
    int users;

    public FrameStrip(byte[] data) throws IOException
    {
        if (data == null)
        {
            frames = new Frame[] { new Frame(this, 100, -8355712, false, new int[0][]) };
            return;
        }
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        width = dis.readShort();
        height = dis.readShort();
        anchorX = dis.readShort();
        anchorY = dis.readShort();
        looping = (dis.readByte() & 1) != 0;
        frames = new Frame[dis.readUnsignedByte()];
        for (int i = 0; i < frames.length; i++)
        {
            int duration = dis.readShort();
            int value = dis.readInt();
            boolean flipped = (dis.readByte() & 1) != 0;
            int[][] parts = new int[dis.readUnsignedByte()][];
            for (int j = 0; j < parts.length; j++)
            {
                if (dis.readByte() == 0)
                {
                    parts[j] = new int[] { 0, dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(), dis.readInt(), dis.readShort() };
                }
                else
                {
                    parts[j] = new int[] { 1, dis.readShort(), dis.readShort(), dis.readInt(), dis.readByte() };
                }
            }
            frames[i] = new Frame(this, duration, value, flipped, parts);
        }
        dis.close();
    }

    public int getFrameCount()
    {
        return frames.length;
    }

    public Frame getFrame(int index)
    {
        return frames[index];
    }

    public int getFrameDuration(int index)
    {
        return frames[index].getDuration();
    }

    public int getFrameStart(int index)
    {
        int start = 0;
        for (int i = 0; i < index; i++)
        {
            start += frames[i].getDuration();
        }
        return start;
    }

    public int getTotalTime()
    {
        return getFrameStart(frames.length);
    }

    public int getValue(int index)
    {
        return frames[index].getValue();
    }

    /**
     * Strips carry no per-time settings, so each setting reads as its neutral value: color
     * -8355712 (0), offsets 0 (1, 2), angle 0 (5) and scales 1024 (3, 4).
     */
    public int getSetting(int kind, int position, boolean hasNext)
    {
        if (kind == 0)
        {
            return -8355712;
        }
        return kind == 3 || kind == 4 ? 1024 : 0;
    }

    public boolean isLooping()
    {
        return looping;
    }

    public int getBufferWidth()
    {
        return width;
    }

    public int getBufferHeight()
    {
        return height;
    }

    public int getPivotX()
    {
        return anchorX;
    }

    public int getPivotY()
    {
        return anchorY;
    }

    /**
     * Draws the frame that shows at position ms into the strip with its anchor at (x, y). A
     * flipped frame is mirrored about the anchor.
     */
    public void drawFrame(Graphics g, int x, int y, int position)
    {
        int index = 0;
        while (index < frames.length - 1 && position >= frames[index].getDuration())
        {
            position -= frames[index].getDuration();
            index++;
        }
        Frame frame = frames[index];
        boolean flipped = frame.isFlipped();
        int[][] parts = frame.getParts();
        for (int i = 0; i < parts.length; i++)
        {
            int[] cmd = parts[i];
            if (cmd[0] == 1)
            {
                Image image = GameCanvas2.loadImage(cmd[3]);
                int w = image.getWidth();
                int h = image.getHeight();
                int transform = cmd[4];
                int left = x - cmd[1];
                if (flipped)
                {
                    left = x + cmd[1] - w;
                    transform ^= Sprite.TRANS_MIRROR;
                }
                g.drawRegion(image, 0, 0, w, h, transform, left, y - cmd[2], Graphics.TOP | Graphics.LEFT);
            }
            else if ((cmd[5] & 0xFF000000) != 0)
            {
                g.setColor(cmd[5]);
                g.fillRect(flipped ? x - cmd[1] - cmd[3] : x + cmd[1], y + cmd[2], cmd[3], cmd[4]);
            }
        }
    }

    public void unload()
    {
        users--;
    }
}
