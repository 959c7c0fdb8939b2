package se.norlefen.aclient;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import se.norlefen.aclient.items.ImageItem;

public class LabelItem 
extends ImageItem 
{
    protected String text = null;
    protected int style = 0;
    protected int color = 16777215;
    protected Font font2;
    
    /**
     * Text labels get two extra pixels in each direction, so a 40-pixel string in a 12-pixel font
     * gives a 42 by 14 item.
     */
    public LabelItem(String pText, int pStyle, int pColor) 
    {
        AppCanvas applicationCanvas = AppCanvas.getInstance();
        font2 = applicationCanvas.plainFont;
        text = pText;
        style = pStyle;
        color = pColor;
        width = font2.stringWidth(text) + 2;
        height = font2.getHeight() + 2;
    }
    

    public LabelItem(Image pImage, int pFrameWidth, int pFrameHeight, int frame, boolean pDelay) 
    {
        super(pImage, pFrameWidth, pFrameHeight, frame, pDelay);
        AppCanvas applicationCanvas = AppCanvas.getInstance();
        font2 = applicationCanvas.plainFont;
    }
    

    public int getType() 
    {
        return -1;
    }

    
    public boolean hasMenu() 
    {
        return true;
    }

    
    public void setVisible(boolean pAppearing) 
    {
        super.setVisible(pAppearing);
        // Each time the label appears, the animation restarts at frame 0.
        if(pAppearing) 
            frame = 0;
    }
}
