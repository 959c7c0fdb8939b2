/*
 * A label built on ImageItem, made either from text measured in the canvas's plain font or from an
 * image and frame settings passed to ImageItem. It reports type -1, always claims a menu, and sets
 * frame back to 0 each time it is shown.
 */
package se.norlefen.aclient;

import javax.microedition.lcdui.Image;

import se.norlefen.aclient.items.ImageItem;

public class LabelItem 
extends ImageItem 
{
    protected String text = null;
    protected int style = 0;
    protected int color = 16777215;
    
    public LabelItem(String pText, int pStyle, int pColor) 
    {
        AppCanvas applicationCanvas = AppCanvas.getInstance();
        font = applicationCanvas.plainFont;
        text = pText;
        style = pStyle;
        color = pColor;
        // Text width in pixels plus 2, by font height plus 2; the image constructor leaves sizing
        // to ImageItem.
        width = font.stringWidth(text) + 2;
        height = font.getHeight() + 2;
    }
    

    public LabelItem(Image pImage, int pFrameCount, int pFrameDelay, int pAlignment, boolean pVertical) 
    {
        super(pImage, pFrameCount, pFrameDelay, pAlignment, pVertical);
        AppCanvas applicationCanvas = AppCanvas.getInstance();
        font = applicationCanvas.plainFont;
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
        if(pAppearing) 
            frame = 0;
    }
}
