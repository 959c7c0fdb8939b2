/*
 * Shows an image strip as an animated, scrollable item. The strip holds frames stacked vertically
 * or placed side by side. animate steps through the frames on a tick countdown, and paint clips
 * out the current frame. Height is counted in font lines as pages. scrollDown and scrollUp move
 * scrollOffset one line at a time, which shifts the drawn region and shrinks getVisibleHeight.
 */
package se.norlefen.aclient.items;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.norlefen.aclient.AppCanvas;
import se.norlefen.aclient.ClippedImage;

public class ImageItem extends Item implements Animated, Scrollable, ItemFactory
{
	protected Image image = null;
	/**
	 * Number of frames in the strip; the height calculations divide by it, so it must not be zero.
	 */
	protected int frames = 1;
	/**
	 * Number of animate calls each frame stays on screen.
	 */
	protected int frameDelay = 0;
	// 1 = centered, 2 = right-aligned, anything else = left-aligned
	protected int alignment = 1;
	protected int frame = 0;
	protected int frameTicks = 0;
	protected boolean vertical = true;
	/**
	 * -1 means no focus border; fillColor uses the same rule for the focus background.
	 */
	protected int borderColor = -1;
	protected int fillColor = -1;
	protected Font font;
	protected int scrollOffset, pages;

	public ImageItem()
	{
		font = AppCanvas.getInstance().plainFont;
		scrollOffset = pages = 0;
    }

	public ImageItem(Image src, int frameCount, int frameDelay, int align, boolean vertical)
	{
		font = AppCanvas.getInstance().plainFont;
		scrollOffset = pages = 0;
		this.image = src;
		this.frames = frameCount;
		this.frameDelay = frameDelay;
		this.alignment = align;
		this.vertical = vertical;
		// A vertical strip is one frame tall; a horizontal strip keeps the full image height.
		if (vertical)
			height = src.getHeight()/frameCount;
		else
			height = src.getHeight();
		// Rounds to the nearest line: with a 12 px font, height 40 gives 3 pages (remainder 4),
		// but height 45 gives 4 (remainder 9 is more than 6).
		pages = height/font.getHeight();
		if (height % font.getHeight() > font.getHeight()/2)
			pages++;
		frameTicks = this.frameDelay;
    }

	/**
	 * Reads index 1 as the image (only if it is an Image), 2 frames, 3 delay, 4 alignment, 5
	 * vertical when 1, and optionally 6 border and 7 fill; parseInt throws on non-numeric text.
	 */
	public ImageItem(Vector elems)
	{
		font = AppCanvas.getInstance().plainFont;
		scrollOffset = pages = 0;
		if (elems.elementAt(1) instanceof Image)
			image = (Image)elems.elementAt(1);
		frames = Integer.parseInt(elems.elementAt(2).toString());
		frameDelay = Integer.parseInt(elems.elementAt(3).toString());
		alignment = Integer.parseInt(elems.elementAt(4).toString());
		vertical = Integer.parseInt(elems.elementAt(5).toString()) == 1;
		if (elems.size() > 6)
			borderColor = Integer.parseInt(elems.elementAt(6).toString());
		if (elems.size() > 7)
			fillColor = Integer.parseInt(elems.elementAt(7).toString());
		// Without an image, height and pages keep their defaults.
		if (image != null)
		{
			if (vertical)
				height = image.getHeight()/frames;
			else
				height = image.getHeight();
			pages = height/font.getHeight();
			if (height % font.getHeight() > font.getHeight()/2)
				pages++;
			}
		frameTicks = this.frameDelay;
    }

	public int getType()
	{
		return 4;
    }

	public Item createItem(Vector elems)
	{
		return new ImageItem(elems);
    }

	public void paint(Graphics g)
	{
		int dstX = this.x;
		if (image == null)
			return;
		if (focused && fillColor != -1)
		{
			g.setColor(fillColor);
			g.fillRect(x, y, width, height);
		}

		int srcHeight = 0, srcWidth;
		if (vertical)
		{
			srcHeight = image.getHeight()/frames;
			srcWidth = image.getWidth();
		}
		else
			srcHeight = srcWidth = image.getWidth()/frames;
		switch (alignment)
		{
			case 1:
				dstX = x + width/2 - srcWidth/2;
			break;

			case 2:
				dstX = x + width - srcWidth;
			break;

			default:
				// Left alignment adds a 2 px inset.
				dstX += 2;
			break;
			}

		// Despite its name, this is the vertical scroll in pixels: scrollOffset 2 with a 12 px
		// font skips 24 px.
		int srcX = scrollOffset*font.getHeight();
		if (vertical)
			ClippedImage.drawClipped(g, image, 0, srcX + srcHeight*frame, image.getWidth(), srcHeight-srcX, dstX, y);
		else
			ClippedImage.drawClipped(g, image, srcHeight*frame, srcX, srcHeight, image.getHeight()-srcX, dstX, y);
		if (focused && borderColor != -1)
		{
			g.setColor(borderColor);
			g.drawRect(x, y, width - 1, height - 1);
			g.drawRect(x + 1, y + 1, width - 3, height - 3);
			}
    }

	public boolean animate()
	{
		boolean res = false;
		if (image == null)
			return res;
		if (!isVisible())
			return res;
		// With frameDelay 3, the frame advances on every third call; with 0, ticks drop to -1 and
		// the frame advances on every call.
		frameTicks--;
		if (frameTicks <= 0)
		{
			frame++;
			if (frame >= frames)
				frame = 0;
			frameTicks = frameDelay;
			res = true;
			}
		return res;
    }

	public int getVisibleHeight(boolean allLines)
	{
		if (allLines || scrollOffset == 0)
			return height;
		else
			return height - scrollOffset*font.getHeight();
    }

	public int getPages()
	{
		return pages;
    }

	public void resetScroll()
	{
		scrollOffset = 0;
    }

	public boolean scrollDown()
	{
		// Stops at pages-1 so the last line stays visible; with 0 or 1 pages the item never
		// scrolls.
		if (scrollOffset < pages-1)
		{
			scrollOffset++;
			return true;
			}
		return false;
    }

	public boolean scrollUp()
	{
		if (scrollOffset > 0)
		{
			scrollOffset--;
			return true;
			}
		return false;
    }
}
