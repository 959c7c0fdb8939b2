/*
 * Displays a list of entries one at a time in a single-line strip, with an optional tiled
 * background, a leading icon and a focus frame. Each call to animate counts down, moves to the
 * next entry every frameDelay calls, and returns true when the strip needs repainting. paint then
 * draws the entry that currentIndex selects. A list given to setItems waits in pendingItems until
 * animate swaps it in, so it appears only after later animate calls.
 */
package se.norlefen.aclient.items;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.norlefen.aclient.AppCanvas;
import se.norlefen.aclient.ClippedImage;

/**
 * Shows one entry at a time and moves to the next entry every frameDelay calls to animate.
 */
public class CyclingTextItem extends Item implements Animated
{
	protected Image backgroundImage;
	/**
	 * The pattern fields are drawn only when the matching Image is null; nothing in this class
	 * assigns them, so they stay null unless a subclass sets them.
	 */
	protected ClippedImage backgroundPattern;
	protected Image iconImage;
	protected ClippedImage iconPattern;
	protected Object items[];
	/**
	 * Holds a list passed to setItems until animate swaps it in; while it is set, getItems reports
	 * it instead of the list on screen.
	 */
	protected Object pendingItems[];
	protected int backgroundColor;
	protected int textColor;
	protected int focusBorderColor;
	protected int alignment;
	
	protected Font font;
	protected int currentIndex;
	/**
	 * Counts animate calls down from frameDelay; at zero the next entry is shown, so with the
	 * default 50 each entry stays for 50 calls.
	 */
	protected int frameCountdown;
	protected int frameDelay;

	public CyclingTextItem(Image backgroundImage, Image iconImage, int textColor, int focusBorderColor)
	{
		this.backgroundImage = null;
		backgroundPattern = null;
		this.iconImage = null;
		iconPattern = null;
		items = null;
		pendingItems = null;
		backgroundColor = -1;
		this.textColor = 0;
		alignment = 1;
		font = AppCanvas.getInstance().plainFont;
		this.focusBorderColor = -1;
		currentIndex = 0;
		frameDelay = frameCountdown = 50;

		this.backgroundImage = backgroundImage;
		this.iconImage = iconImage;
		this.textColor = textColor;
		this.focusBorderColor = focusBorderColor;

		// Full canvas width; the height is one text line plus two pixels, raised to the taller of
		// the background and icon images.
		this.width = AppCanvas.width;
		this.height = font.getHeight()+2;
		if (backgroundImage != null)
			this.height = Math.max(this.height, backgroundImage.getHeight());
		if (iconImage != null)
			this.height = Math.max(this.height, iconImage.getHeight());
	}
	
	public void setItems(Object items[])
	{
		pendingItems = items;
	}

	public Object[] getItems()
	{
		return pendingItems != null ? pendingItems : items;
	}

	public int getAvailableWidth()
	{
		// Two pixels of padding on each side, less the icon; e.g. width 176 with a 16-pixel icon
		// leaves 156, the width that Item entries are asked to describe themselves in.
		int availableWidth = width-4;
		if (iconImage != null)
			availableWidth -= iconImage.getWidth();
		else if (iconPattern != null)
			availableWidth -= iconPattern.getWidth();

		return availableWidth;
	}
	
	public void paint(Graphics g)
	{
		String itemText = null;
		int xpos = x;
		int ypos = y;
		int anchor = Graphics.TOP;
		
		g.setFont(font);
		if (backgroundImage != null)
		{
			ypos = y+(this.height-this.backgroundImage.getHeight())/2;
			// Tiles the image rightwards from x until the item width is covered; the last tile may
			// run past the right edge.
			for (xpos=x; xpos<x+width; xpos+=backgroundImage.getWidth())
				g.drawImage(backgroundImage, xpos, ypos, Graphics.TOP|Graphics.LEFT);
		}
		else if (backgroundPattern != null)
		{
			ypos = y+(this.height-this.backgroundPattern.getHeight())/2;
			for (xpos=x; xpos<x+width; xpos+=backgroundPattern.getWidth())
				backgroundPattern.draw(g, xpos, ypos);
		}
		else if (backgroundColor != -1)
		{
			g.setColor(backgroundColor);
			g.fillRect(x, y, width, height);
		}
		xpos = x+2;
		if (iconImage != null)
		{
			ypos = y+(this.height-this.iconImage.getHeight())/2;
			g.drawImage(iconImage, xpos, ypos, Graphics.TOP|Graphics.LEFT);
			xpos += iconImage.getWidth();
		}
		else if (iconPattern != null)
		{
			ypos = y+(this.height-this.iconPattern.getHeight())/2;
			iconPattern.draw(g, xpos, ypos);
			xpos += iconPattern.getWidth();
		}

		// With no list yet, only the background and icon are drawn, and the focus frame is skipped
		// as well.
		if (items == null)
			return;
		// Guards against an empty array, for which animate still leaves currentIndex at 0.
		if (currentIndex >= 0 && currentIndex < items.length)
		{
			if (items[currentIndex] instanceof Item)
				itemText = ((Item) items[currentIndex]).describe(getAvailableWidth());
			else
				itemText = items[currentIndex].toString();
		}
		if (itemText != null)
		{
			g.setColor(textColor);
			ypos = (getHeight()-font.getHeight())/2;
			ypos = y + ypos;
			// 1 = centered, 2 = right aligned, anything else = left aligned
			switch (alignment)
			{
			case 1:
				anchor |= Graphics.LEFT;
				xpos += (width-xpos-2)/2-font.stringWidth(itemText)/2;
				break;
			case 2:
				anchor |= Graphics.RIGHT;
				xpos = x+width-2;
				break;
			default:
				anchor |= Graphics.LEFT;
				xpos += 2;
			}
			g.drawString(itemText, xpos, TextItem.textBaseline(font, ypos), anchor);
		}
		if (focused && focusBorderColor != -1)
		{
			g.setColor(focusBorderColor);
			// Two nested rectangles give a two-pixel focus frame inside the item bounds.
			g.drawRect(x, y, width-1, height-1);
			g.drawRect(x+1, y+1, width-3, height-3);
		}
	}
	
	public boolean animate()
	{
		boolean dirty = false;
		boolean advance = false;
		if (items != null)
		{
			// The index moves only when the countdown reaches zero and the countdown is then
			// reloaded, so with frameDelay 50 the entry changes on the 50th, 100th and later
			// calls.
			if (--frameCountdown <= 0)
			{
				if (++currentIndex >= items.length)
				{
					currentIndex = 0;
					// A pending list replaces the current one only on wrap-around, so the old list
					// finishes its cycle first.
					if (pendingItems != null)
						advance = true;
				}
				frameCountdown = frameDelay;
				dirty = true;
			}
		}
		else if (pendingItems != null)
		{
			// When nothing is showing yet, a pending list is taken at once and a repaint is
			// requested.
			dirty = advance = true;
		}
		if (advance)
		{
			currentIndex = 0;
			items = pendingItems;
			pendingItems = null;
		}
		// True means something visible changed and the item should be repainted.
		return dirty;
	}
}
