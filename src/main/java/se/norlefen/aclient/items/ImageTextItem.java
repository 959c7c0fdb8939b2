/*
 * Draws a one- or two-line row from a parameter Vector: a narrow left area holding a short text
 * and images, a main text beside it, and an optional sub text below the main text. Every
 * horizontal position derives from lw, the width of "000" in the plain font, so the left area is
 * two lw slots plus gaps. The constructor fixes the height from whether a sub text exists. paint
 * uses the focus colours and draws the focus frame while the item is focused.
 */
package se.norlefen.aclient.items;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.norlefen.aclient.AppCanvas;

public class ImageTextItem extends Item implements ItemFactory
{
	protected String leftText;
	protected Image leftImage;
	protected String centerText;
	protected Image rightImage;
	protected String subText;
	protected int backgroundColor;
	protected int textColor;
	protected int focusBorderColor;
	protected int focusBackgroundColor;
	protected int focusTextColor;
	protected int borderColor;
	
	protected Font font;

	public ImageTextItem()
	{
		leftText = null;
		leftImage = null;
		centerText = null;
		rightImage = null;
		subText = null;
		backgroundColor = -1;
		textColor = 0;
		focusBorderColor = -1;
		focusBackgroundColor = -1;
		focusTextColor = -1;
		borderColor = -1;
		
		font = AppCanvas.getInstance().plainFont;
	}

	public ImageTextItem(Vector data)
	{
		leftText = null;
		leftImage = null;
		centerText = null;
		rightImage = null;
		subText = null;
		backgroundColor = -1;
		textColor = 0;
		focusBorderColor = -1;
		focusBackgroundColor = -1;
		focusTextColor = -1;
		borderColor = -1;
		
		font = AppCanvas.getInstance().plainFont;

		
		// Elements 1 to 7 are required; images stay null unless their slot holds an Image, and
		// texts and colours come from each element's string form.
		this.backgroundColor = Integer.parseInt(data.elementAt(1).toString());
		
		this.textColor = Integer.parseInt(data.elementAt(2).toString());
		
		this.leftText = data.elementAt(3).toString();

		if (data.elementAt(4) instanceof Image)
			this.leftImage = (Image) data.elementAt(4);
		
		this.centerText = data.elementAt(5).toString();
		
		if (data.elementAt(6) instanceof Image)
			this.rightImage = (Image) data.elementAt(6);
		
		this.subText = data.elementAt(7).toString();

		// Elements 8 to 11 are optional; when absent the -1 defaults remain.
		if (data.size() > 8)
		{
			this.borderColor = Integer.parseInt(data.elementAt(8).toString());
		}
		if (data.size() > 9)
		{
			this.focusBorderColor = Integer.parseInt(data.elementAt(9).toString());
		}
		if (data.size() > 10)
		{
			this.focusBackgroundColor = Integer.parseInt(data.elementAt(10).toString());
			this.focusTextColor = Integer.parseInt(data.elementAt(11).toString());
		}
		
		// One text line plus 2 pixels, with a second line added only when the sub text is
		// non-empty.
		this.height = font.getHeight()+2;
		if (!"".equals(this.subText))
			this.height += font.getHeight();
	}

	public int getType()
	{ return 10; }

	public Item createItem(Vector data)
	{
		Item item = new ImageTextItem(data);
		return item;
	}
	
	public void paint(Graphics g)
	{
		int textColor = this.textColor;
		int backgroundColor = this.backgroundColor;
		
		if (focused && focusTextColor != -1)
			textColor = focusTextColor;
		if (focused && focusBackgroundColor != -1)
			backgroundColor = focusBackgroundColor;
			
		// lw is the layout unit: one lw slot for the left text, one for an image, and then the
		// main text.
		int lw = font.stringWidth("000");
		
		if (backgroundColor != -1)
		{
			g.setColor(backgroundColor);
			g.fillRect(x, y, width, height);
		}

		g.setColor(textColor);
		int xpos = x+2;
		// With no left text, the left image is centred across both slots, from x to x+2*lw+2; e.g.
		// lw 18 and a 12-pixel image give x+(38-12)/2 = x+13.
		if ("".equals(this.leftText))
		{
			if (this.leftImage != null)
			{
				xpos = x+(2*lw+2-this.leftImage.getWidth())/2;
				// When a right image is also present, the left image is centred in the top half so
				// the right one can sit below it.
				if (this.rightImage == null)
					g.drawImage(leftImage, xpos, y+(height-this.leftImage.getHeight())/2, Graphics.TOP|Graphics.LEFT);
				else
					g.drawImage(leftImage, xpos, y+(height/2-this.leftImage.getHeight())/2, Graphics.TOP|Graphics.LEFT);
			}
		}
		else
		{
			xpos += lw;
			int anchor = Graphics.RIGHT|Graphics.TOP;
			// The left text is right-aligned against the end of the first slot.
			g.drawString(this.leftText, xpos, TextItem.textBaseline(font, y), anchor);
			xpos += 2;
			if (this.leftImage != null)
			{
				// Centres the image in the second slot, which starts 2 pixels after the text.
				xpos += (lw-this.leftImage.getWidth())/2;
				if (this.rightImage == null)
					g.drawImage(leftImage, xpos, y+(height-this.leftImage.getHeight())/2, Graphics.TOP|Graphics.LEFT);
				else
					g.drawImage(leftImage, xpos, y+(height/2-this.leftImage.getHeight())/2, Graphics.TOP|Graphics.LEFT);
			}
		}

		// The main text starts after both slots and their gaps at x+4+2*lw, e.g. x+40 for lw 18.
		xpos = x+2+2*lw+2;
		g.drawString(this.centerText, xpos, TextItem.textBaseline(font, y),Graphics.TOP|Graphics.LEFT);

		if (this.rightImage != null)
		{
			// The right image uses the same second slot as the left image; when a left image is
			// present it moves to the bottom half, under that image.
			xpos = x+2+lw+2+(lw-this.rightImage.getWidth())/2;
			if (this.leftImage == null)
				g.drawImage(rightImage, xpos, y+(height-this.rightImage.getHeight())/2, Graphics.TOP|Graphics.LEFT);
			else
				g.drawImage(rightImage, xpos, y+height/2+(height/2-this.rightImage.getHeight())/2, Graphics.TOP|Graphics.LEFT);
		}
		if (!"".equals(this.subText))
		{
			xpos = x+2+2*lw+2;
			// The sub text sits one font height below the main text and shares its left edge.
			int baseline = TextItem.textBaseline(font, y) + font.getHeight();
			g.drawString(this.subText, xpos, baseline, Graphics.TOP|Graphics.LEFT);
		}
		// A border colour draws only a bottom separator; the focus frame is then one pixel shorter
		// so that line stays visible.
		if (this.borderColor != -1)
		{
			if (focused && focusBorderColor != -1)
			{
				g.setColor(focusBorderColor);
				g.drawRect(x, y, width-1, height-2);
				g.drawRect(x+1, y+1, width-3, height-4);
			}
			g.setColor(this.borderColor);
			g.drawLine(x, y+height-1, x+width-1, y+height-1);
		}
		else
		{
			if (focused && focusBorderColor != -1)
			{
				g.setColor(focusBorderColor);
				g.drawRect(x, y, width-1, height-1);
				g.drawRect(x+1, y+1, width-3, height-3);
			}
		}
	}
}
