package se.norlefen.aclient;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.norlefen.aclient.items.Item;
import se.norlefen.aclient.items.TextItem;

/**
 * The bar at the bottom of the canvas that names the commands of the left and right soft keys,
 * with an optional icon in the middle.
 */
public class SoftKeyBar extends Item
{
    public Command leftCommand = null;
    public Command rightCommand = null;
    protected int backgroundColor;
    protected int textColor;
    protected Font font;
    protected Image icon = null;

    public SoftKeyBar(Command pLeft, Command pRight, int pBackgroundColor, int pTextColor, Font pFont)
    {
        leftCommand = pLeft;
        rightCommand = pRight;
        backgroundColor = pBackgroundColor;
        textColor = pTextColor;
        font = pFont;
        height = font.getHeight() + 4;
    }

    public void setCommands(Command pLeft, Command pRight)
    {
        leftCommand = pLeft;
        rightCommand = pRight;
    }

    /**
     * The bar grows to the icon's height when the icon is taller than the labels.
     */
    public void setIcon(Image pIcon)
    {
        icon = pIcon;
        if (icon != null)
            height = Math.max(font.getHeight() + 4, icon.getHeight());
    }

    public void paint(Graphics g)
    {
        g.setColor(backgroundColor);
        g.fillRect(x, y, width, height);
        if (icon != null)
            g.drawImage(icon, x + width / 2, y + (height - icon.getHeight()) / 2,
                Graphics.TOP | Graphics.HCENTER);
        g.setFont(font);
        g.setColor(textColor);
        int baseline = TextItem.textBaseline(font, y + (height - font.getHeight()) / 2);
        if (leftCommand != null)
            g.drawString(leftCommand.getLabel(), x + 2, baseline, Graphics.TOP | Graphics.LEFT);
        if (rightCommand != null)
            g.drawString(rightCommand.getLabel(), x + width - 2, baseline, Graphics.TOP | Graphics.RIGHT);
    }
}
