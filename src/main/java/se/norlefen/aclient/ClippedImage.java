/*
 * Draws a rectangular part of a larger image at a screen position. It narrows the Graphics clip to
 * the target rectangle, shifts the whole image so the chosen source corner lands there, and then
 * restores the previous clip.
 */
package se.norlefen.aclient;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ClippedImage 
{
	public Image image;
	public int sourceX, sourceY;
	public int width, height;

	public void draw(Graphics g, int x, int y)
	{
		drawClipped(g, image, sourceX, sourceY, width, height, x, y);
	}

	/**
	 * The width and height parameters shadow the fields, so a caller can draw a narrower or
	 * shorter slice of the stored source region.
	 */
	public void draw(Graphics g, int x, int y, int width, int height)
	{
		drawClipped(g, image, sourceX, sourceY, width, height, x, y);
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public static void drawClipped(Graphics g, Image buffer, 
		int x, int y, int width, int height, int absX, int absY)
	{
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldW = g.getClipWidth();
		int oldH = g.getClipHeight();
		g.clipRect(absX, absY, width, height);
		// Offsetting by the source corner puts pixel (x, y) of the image at (absX, absY); the clip
		// hides everything else.
		g.drawImage(buffer, absX-x, absY-y, Graphics.TOP|Graphics.LEFT);
		g.setClip(oldX, oldY, oldW, oldH);
	}
}
