/*
 * Draws text with a system Font. When outlineColor is not -1, the text is first drawn four times
 * in the outline color, shifted one pixel up, left, right and down, and then drawn once in the
 * main color on top. Width and line height grow by 2 pixels in that case, to cover the outline.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OutlineFont
{
    private Font font;
    private int color;
    private int outlineColor;
    private boolean outlined;

    public OutlineFont(Image image, DataInputStream stream, Font font, int color, int outlineColor) throws IOException
    {
        this.font = font;
        this.color = color;
        this.outlineColor = outlineColor;
        outlined = outlineColor != -1;
    }

    public final int getStringWidth(String text)
    {
        return font.stringWidth(text) + (outlined ? 2 : 0);
    }

    public int getCharWidth(char c)
    {
        return font.charWidth(c);
    }

    public int getOutlinePadding()
    {
        return outlined ? 2 : 0;
    }

    public final int getLineHeight()
    {
        return font.getHeight() + (outlined ? 2 : 0);
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        g.setFont(font);
        int oldColor = g.getColor();

        // Moves the text one pixel away from the anchored edge, so the outline stays inside the
        // measured box.
        if (outlined)
        {
            if ((anchor & Graphics.LEFT) != 0)
            {
                x++;
            }
            else if ((anchor & Graphics.RIGHT) != 0)
            {
                x--;
            }

            if ((anchor & Graphics.TOP) != 0)
            {
                y++;
            }
            else if ((anchor & Graphics.BOTTOM) != 0)
            {
                y--;
            }

            g.setColor(outlineColor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
        }

        g.setColor(color);
        // This one string is drawn in red instead of the set color.
        if (text.equals("更多游戏"))
        {
            g.setColor(255, 0, 0);
        }
        g.drawString(text, x, y, anchor);
        // Puts the caller's color back. The font stays set.
        g.setColor(oldColor);
    }
}
