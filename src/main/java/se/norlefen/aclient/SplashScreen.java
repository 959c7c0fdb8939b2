package se.norlefen.aclient;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen shown while the application starts: its image centred on a plain background, framed
 * in the given colour, with a line of text at the bottom.
 */
public class SplashScreen extends Canvas
{
    protected Image image;
    protected int backgroundColor;
    protected int frameColor;
    protected String text;
    protected int textColor;

    public SplashScreen(String pImagePath, int pBackgroundColor, int pFrameColor, String pText, int pTextColor)
    {
        image = AppMidlet.loadImage(pImagePath);
        backgroundColor = pBackgroundColor;
        frameColor = pFrameColor;
        text = pText;
        textColor = pTextColor;
        setFullScreenMode(true);
    }

    protected void paint(Graphics g)
    {
        int w = getWidth();
        int h = getHeight();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, w, h);
        g.setColor(frameColor);
        g.drawRect(1, 1, w - 3, h - 3);
        if (image != null)
            g.drawImage(image, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
        if (text != null)
        {
            Font font = Font.getDefaultFont();
            g.setFont(font);
            g.setColor(textColor);
            g.drawString(text, w / 2, h - font.getHeight() - 4, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
