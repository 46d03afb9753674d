import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one frame through an off-screen buffer whose pivot lands on the point given to paint.
 * The content is either an image placed in the buffer (drawImage) or whatever was drawn on the
 * buffer's Graphics after setClip. Color: the top byte is the alpha and each other byte scales
 * its channel with 0x80 as 1.0, so -8355712 (0xFF808080) leaves the content as it is. An overlay
 * image replaces the color of every visible pixel, shifted left by its offset and repeated. The
 * clip offset cuts that many columns and rows off the left and top. Then the content is mirrored,
 * scaled (1024 = 1.0) and turned by the angle (65536 = a full turn, 16384 a quarter, clockwise)
 * about the pivot.
 */
public class Painter
{
    // Buffer pixels left in this color count as transparent.
    private static final int KEY = 0xFFFF00FF;

    private int bufferWidth;
    private int bufferHeight;
    private int pivotX;
    private int pivotY;
    private Image buffer;
    private Image image;
    private int imageX;
    private int imageY;
    private int transform;
    private int color;
    private int angle;
    private int scaleX;
    private int scaleY;
    private boolean mirrored;
    private int clipX;
    private int clipY;
    private int overlayOffset;
    private Image overlay;
    private int[] pixels;

    public Painter(int bufferWidth, int bufferHeight, int pivotX, int pivotY)
    {
        this.bufferWidth = bufferWidth;
        this.bufferHeight = bufferHeight;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        color = -8355712;
        scaleX = 1024;
        scaleY = 1024;
    }

    /**
     * Makes the image, drawn with a Sprite transform at (x, y) in the buffer, the content.
     */
    public void drawImage(Image image, int x, int y, int transform)
    {
        this.image = image;
        imageX = x;
        imageY = y;
        this.transform = transform;
        pixels = null;
    }

    /**
     * Clears a buffer of the given size, with the given pivot, for drawing on through getGraphics.
     */
    public void setClip(int bufferWidth, int bufferHeight, int pivotX, int pivotY)
    {
        this.bufferWidth = bufferWidth;
        this.bufferHeight = bufferHeight;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        if (buffer == null || buffer.getWidth() != bufferWidth || buffer.getHeight() != bufferHeight)
        {
            buffer = Image.createImage(bufferWidth, bufferHeight);
        }
        Graphics g = buffer.getGraphics();
        g.setColor(KEY);
        g.fillRect(0, 0, bufferWidth, bufferHeight);
        image = null;
        pixels = null;
    }

    public Graphics getGraphics()
    {
        return buffer.getGraphics();
    }

    public int getColor()
    {
        return color;
    }

    public void setColor(int color)
    {
        this.color = color;
        pixels = null;
    }

    public void setMirrored(boolean mirrored)
    {
        this.mirrored = mirrored;
    }

    public void setAngle(int angle)
    {
        this.angle = angle;
    }

    public void setScale(int scaleX, int scaleY)
    {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public void setClipOffset(int clipX, int clipY)
    {
        if (clipX != this.clipX || clipY != this.clipY)
        {
            pixels = null;
        }
        this.clipX = clipX;
        this.clipY = clipY;
    }

    public void setOverlay(int overlayOffset, Image overlay)
    {
        if (overlayOffset != this.overlayOffset || overlay != this.overlay)
        {
            pixels = null;
        }
        this.overlayOffset = overlayOffset;
        this.overlay = overlay;
    }

    public void paint(Graphics g, int x, int y)
    {
        int w = bufferWidth;
        int h = bufferHeight;
        if (pixels == null)
        {
            pixels = buildPixels(w, h);
        }

        int a = angle & 0xFFFF;
        if (a == 0 && !mirrored && scaleX == 1024 && scaleY == 1024)
        {
            drawClipped(g, pixels, w, x - pivotX, y - pivotY, h);
            return;
        }

        // Each target pixel is traced back to the content: turn back, unscale, unmirror.
        int sin = Assets.sin(a);
        int cos = Assets.sin(a + 16384);
        int sx = Math.max(scaleX, 1);
        int sy = Math.max(scaleY, 1);
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        int[] cornersX = { -pivotX, w - pivotX, -pivotX, w - pivotX };
        int[] cornersY = { -pivotY, -pivotY, h - pivotY, h - pivotY };
        for (int i = 0; i < 4; i++)
        {
            int cx = cornersX[i] * sx >> 10;
            int cy = cornersY[i] * sy >> 10;
            if (mirrored)
            {
                cx = -cx;
            }
            int tx = (cx * cos - cy * sin) >> 15;
            int ty = (cx * sin + cy * cos) >> 15;
            left = i == 0 ? tx : Math.min(left, tx);
            right = i == 0 ? tx : Math.max(right, tx);
            top = i == 0 ? ty : Math.min(top, ty);
            bottom = i == 0 ? ty : Math.max(bottom, ty);
        }
        int tw = right - left + 1;
        int th = bottom - top + 1;
        int[] target = new int[tw * th];
        for (int ty = 0; ty < th; ty++)
        {
            for (int tx = 0; tx < tw; tx++)
            {
                int dx = tx + left;
                int dy = ty + top;
                int cx = (dx * cos + dy * sin) >> 15;
                int cy = (dy * cos - dx * sin) >> 15;
                if (mirrored)
                {
                    cx = -cx;
                }
                int px = (cx << 10) / sx + pivotX;
                int py = (cy << 10) / sy + pivotY;
                if (px >= 0 && px < w && py >= 0 && py < h)
                {
                    target[ty * tw + tx] = pixels[py * w + px];
                }
            }
        }
        drawClipped(g, target, tw, x + left, y + top, th);
    }

    /**
     * Draws only the part inside the clip: the emulator's drawRGB throws for pixels that fall
     * outside the image it draws on.
     */
    private static void drawClipped(Graphics g, int[] rgb, int w, int x, int y, int h)
    {
        int x0 = Math.max(x, g.getClipX());
        int y0 = Math.max(y, g.getClipY());
        int x1 = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int y1 = Math.min(y + h, g.getClipY() + g.getClipHeight());
        if (x0 < x1 && y0 < y1)
        {
            g.drawRGB(rgb, (y0 - y) * w + (x0 - x), w, x0, y0, x1 - x0, y1 - y0, true);
        }
    }

    private int[] buildPixels(int w, int h)
    {
        int[] rgb = new int[w * h];
        if (image != null)
        {
            Image placed = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
            int iw = placed.getWidth();
            int ih = placed.getHeight();
            int[] src = new int[iw * ih];
            placed.getRGB(src, 0, iw, 0, 0, iw, ih);
            for (int j = 0; j < ih; j++)
            {
                for (int i = 0; i < iw; i++)
                {
                    int bx = imageX + i;
                    int by = imageY + j;
                    if (bx >= 0 && bx < w && by >= 0 && by < h)
                    {
                        rgb[by * w + bx] = src[j * iw + i];
                    }
                }
            }
        }
        else if (buffer != null)
        {
            buffer.getRGB(rgb, 0, w, 0, 0, w, h);
            for (int i = 0; i < rgb.length; i++)
            {
                if (rgb[i] == KEY)
                {
                    rgb[i] = 0;
                }
            }
        }

        int[] over = null;
        int ow = 0;
        int oh = 0;
        if (overlay != null)
        {
            ow = overlay.getWidth();
            oh = overlay.getHeight();
            over = new int[ow * oh];
            overlay.getRGB(over, 0, ow, 0, 0, ow, oh);
        }
        int ca = color >>> 24;
        int cr = color >> 16 & 0xFF;
        int cg = color >> 8 & 0xFF;
        int cb = color & 0xFF;
        for (int j = 0; j < h; j++)
        {
            for (int i = 0; i < w; i++)
            {
                int p = rgb[j * w + i];
                if (i < clipX || j < clipY)
                {
                    p = 0;
                }
                if ((p & 0xFF000000) != 0)
                {
                    if (over != null)
                    {
                        int ox = ((i + overlayOffset) % ow + ow) % ow;
                        p = p & 0xFF000000 | over[j % oh * ow + ox] & 0xFFFFFF;
                    }
                    int r = Math.min(255, (p >> 16 & 0xFF) * cr >> 7);
                    int gr = Math.min(255, (p >> 8 & 0xFF) * cg >> 7);
                    int b = Math.min(255, (p & 0xFF) * cb >> 7);
                    p = ((p >>> 24) * ca / 255) << 24 | r << 16 | gr << 8 | b;
                }
                rgb[j * w + i] = p;
            }
        }
        return rgb;
    }
}
