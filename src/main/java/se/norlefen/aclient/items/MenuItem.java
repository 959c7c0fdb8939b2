/*
 * Draws a menu entry and turns key and pointer input into navigation. An entry with children acts
 * as a submenu, and addSubItem links MenuItem children back to it through parent. An item whose x
 * is below 20 counts as the left column, and any other item as the right column. The column
 * decides where the icon and the arrow go, and which AppCanvas action LEFT and RIGHT send. paint
 * fills the background from an image, a ClippedImage or a colour, then draws the icon, label,
 * markers and focus border.
 */
package se.norlefen.aclient.items;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.norlefen.aclient.AppCanvas;
import se.norlefen.aclient.ClippedImage;
import se.norlefen.aclient.EventSink;
import se.norlefen.aclient.Request;

public class MenuItem extends Item
{
	protected String label = null;
	protected int backColor = -1;
	protected int textColor = 0;
	// 1 = centered, 2 = right-aligned, anything else = left-aligned
	protected int align = 0;
	protected int borderColor = -1;
	protected int focusBackColor = -1;
	protected int focusTextColor = -1;
	protected int disabledTextColor = -1;
	protected int lineColor = -1;
	protected Font font;
    protected ClippedImage icon = null;
    protected Image background= null;
	protected Image iconImage = null;
	protected int iconSpacing = 0;
    protected int padding = 2;
	protected Vector children = new Vector();
	protected boolean marked = false;
	protected Item parent  = null;

	public MenuItem(String label, Image iconImage,
		int backColor, int textColor,
		int alignment, int lineColor, int borderColor,
		int focusBackColor, int focusTextColor, int disabledTextColor, int iconSpacing)
	{
		font = AppCanvas.getInstance().plainFont;
		this.label = label;
		this.iconImage = iconImage;
		this.backColor = backColor;
		this.textColor = textColor;
		if (alignment != -1)
			this.align = alignment;
		this.lineColor = lineColor;
		this.borderColor = borderColor;
		this.focusBackColor = focusBackColor;
		this.focusTextColor = focusTextColor;
		this.disabledTextColor = disabledTextColor;
		this.iconSpacing = iconSpacing;
		// One font line plus 2 px.
		height = font.getHeight() + 2;
    }

	public void addSubItem(Item item)
	{
		if (item instanceof MenuItem)
			((MenuItem)item).setParent(this);
		children.addElement(item);
    }

	/**
	 * Clears focus on every child first, then returns the live vector rather than a copy.
	 */
	public Vector getChildren()
	{
		for (int i = 0; i < children.size(); i++)
			((Item)children.elementAt(i)).setFocused(false);
		return children;
    }

	public void setParent(Item parent)
	{
		this.parent = parent;
    }

	public void paint(Graphics g)
	{
        int flags = Graphics.TOP;
        int textColor = this.textColor;
        if (focused && focusTextColor != -1)
            textColor = focusTextColor;
		g.setFont(font); 
		// An item with no menu counts as disabled, and because this check comes after the focus
		// check, its disabled colour overrides the focus colour.
		if (!hasMenu() && disabledTextColor != -1)
			textColor = disabledTextColor;

		if (background != null)
		{
			int iw = background.getWidth();
			int cy = y + (height - background.getHeight())/2;
			// Tiles across the width: with width 50 and 16 px tiles, three full tiles are drawn
			// and the fourth is clipped to the remaining 2 px.
			for (int cx = x; cx < x + width; cx += iw)
			{
				if (cx + iw <= x + width)
					g.drawImage(background, cx, cy, Graphics.TOP|Graphics.LEFT);
				else
					ClippedImage.drawClipped(g, background,
						0, 0, (x + width) - cx,
						background.getHeight(), cx, cy);
				}
			}
		else if (icon != null)
		{
			int iw = icon.getWidth();
			int cy = y + (height - icon.getHeight())/2;
			for (int cx = x; cx < x + width; cx += iw)
			{
				if (cx + iw <= x + width)
					icon.draw(g, cx, cy);
				else
					icon.draw(g, cx, cy, (x + width) - cx, icon.getHeight());
				}
			}
		else
		{
			int color = backColor;
			if (focused && focusBackColor != -1)
				color = focusBackColor;
			if (color != -1)
			{
				g.setColor(color);
				g.fillRect(x, y, width, height);
				}
			}
		g.setColor(textColor);
		// cx and cw are the left and right limits of the text area inside the padding.
		int cx = x + padding;
		int cw = (x + width) - padding;
		if (iconImage != null)
		{
			int iy = y + (height - iconImage.getHeight())/2;
			// items starting near the left edge are laid out as the left column
			if (x < 20)
			{
				// The icon is centred in the first half of the spacing slot, and the text starts
				// after the full slot.
				cx += iconSpacing/2;
				g.drawImage(iconImage, cx, iy, Graphics.TOP|Graphics.HCENTER);
				cx += iconSpacing/2;
				}
			else
			{
				// In the right column the icon sits at the right edge, and the text area ends
				// before the slot.
				cx = cw - iconSpacing/2;
				g.drawImage(iconImage, cx, iy, Graphics.TOP|Graphics.HCENTER);
				cw -= iconSpacing;
				}
			}
		else
		{
			// Without an icon image the spacing is still reserved on both sides, so the text keeps
			// the same insets as items that have an icon.
			cx += iconSpacing;
			cw -= iconSpacing;
			}
		switch (align)
		{
			default:
				flags |= Graphics.LEFT;
				// A right-column submenu leaves room for the '<' drawn at its left; otherwise a
				// marked item leaves room for '*'.
				if (children.size() > 0 && x > 20)
					cx += font.stringWidth("<") + 2;
				else if (marked)
					cx += font.stringWidth("*") + 2;
			break;

			case 2:
				flags |= Graphics.RIGHT;
				// Right-aligned text ends at cw; a left-column submenu steps back to leave room
				// for '>'.
				cx = cw;
				if (children.size() > 0)
				{
					if (x < 20)
						cx -= font.stringWidth(">") + 2;
					}
			break;

			case 1:
				flags |= Graphics.HCENTER;
				cx = x + width/2;
			break;
			}
		// Centres one font line vertically within the item height.
		int ty = TextItem.textBaseline(font, y + (height - font.getHeight())/2);
		g.drawString(label, cx, ty, flags);
		if (children.size() > 0)
		{
			if (x < 20)
				g.drawString(">", x + width - padding,
					TextItem.textBaseline(font, y + (height - font.getHeight())/2), Graphics.TOP|Graphics.RIGHT);
			else
				g.drawString("<", x + padding,
					TextItem.textBaseline(font, y + (height - font.getHeight())/2), Graphics.TOP|Graphics.LEFT);
			}
		else if (marked)
			g.drawString("*", x + padding,
				TextItem.textBaseline(font, y + (height - font.getHeight())/2), Graphics.TOP|Graphics.LEFT);
		if (lineColor != -1)
		{
			// With a separator line the border is one pixel shorter, so it doesn't cover the
			// bottom line.
			if (focused && borderColor != -1)
			{
				g.setColor(borderColor);
				g.drawRect(x, y, width - 1, height - 2);
				g.drawRect(x + 1, y + 1, width - 3, height - 4);
				}
			g.setColor(lineColor);
			g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
			}
		else if (focused && borderColor != -1)
		{
			g.setColor(borderColor);
			g.drawRect(x, y, width - 1, height - 1);
			g.drawRect(x + 1, y + 1, width - 3, height - 3);
			}
    }

	public void setMarked(boolean yes)
	{
		marked = yes;
    }

	public boolean isMarked()
	{
		return marked;
    }

	public boolean hasMenu()
	{
		return children.size() > 0 || super.hasMenu();
    }

	public boolean onAction(int action, EventSink sink)
	{
		boolean catchit = false;
        // If getMenu supplies a request, FIRE dispatches it with code 0 and skips the navigation
        // below.
        Request r = getMenu();
        if (r != null)
        {
			switch (action)
			{
				case Canvas.FIRE:
					sink.dispatch(0, r);
					catchit = true;
				break;
				}
			}
		if (!catchit)
		    switch (action)
		    {
		        // LEFT on a submenu sends -12 from the right column and -1 from the left. A child
		        // entry sends -12 only from the right column, and a top-level leaf sends -1 only
		        // from the left. RIGHT mirrors this with the columns swapped.
		        case Canvas.LEFT:
		        	if (children.size() > 0)
		        	{
						if (x > 20)
							AppCanvas.getInstance().handleAction(-12, null);
						else
							AppCanvas.getInstance().handleAction(-1, null);
				    	}
		        	else if (parent != null)
		        	{
						if (x > 20)
					    	AppCanvas.getInstance().handleAction(-12, null);
						}
		        	else if (x < 20)
						AppCanvas.getInstance().handleAction(-1, null);
		        break;
		
		        case Canvas.RIGHT:
		        	if (children.size() > 0)
		        	{
						if (x < 20)
					    	AppCanvas.getInstance().handleAction(-12, null);
						else
							AppCanvas.getInstance().handleAction(-1, null);
				    	}
		        	else if (parent != null)
		        	{
						if (x < 20)
					    	AppCanvas.getInstance().handleAction(-12, null);
						}
		        	else if (x > 20)
						AppCanvas.getInstance().handleAction(-1, null);
		        break;
		
		        case Canvas.FIRE:
				    AppCanvas.getInstance().handleAction(-12, null);
		        break;
		        }
		// Returns false in every case, even when an action was sent.
		return false;
    }

	public boolean handlePointer(int x, int y, int type, EventSink sink)
	{
		boolean handled = false;
		// Only pointer type 0 is handled; other types return false at once.
		if (type != 0)
			return handled;
		if (children.size() > 0)
		{
			// A tap on a submenu acts by half: with x 0 and width 100, a tap at 50 counts as LEFT
			// and a tap at 51 as RIGHT.
			if (x <= this.x + this.width/2)
				handled = onAction(Canvas.LEFT, sink);
			else
				handled = onAction(Canvas.RIGHT, sink);
			}
		else
			handled = onAction(Canvas.FIRE, sink);
		return handled;
    }
}
