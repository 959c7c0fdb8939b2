/*
 * Shows a right-aligned label followed by text wrapped to the remaining width, and scrolls that
 * text one wrapped line at a time. The constructor reads colors, label and text from a parts
 * vector, sets the width to the canvas width minus the scroll bar when none is set, and wraps once
 * with TextItem.wrapText; the lines and height are not recomputed later. firstLine, moved by
 * scrollUp and scrollDown, is the first wrapped line painted, and the label is drawn only while
 * firstLine is zero.
 */
package se.norlefen.aclient.items;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import se.norlefen.aclient.AppCanvas;

public class WrappedTextItem extends Item implements Scrollable, ItemFactory
{
	protected String label = null;
	protected String text = null;
	protected String[] lines = null;
	protected int backgroundColor = 0xffffffff;
	protected int textColor = 0;
	protected int selectedBorderColor = 0xffffffff;
	protected int selectedBackgroundColor = 0xffffffff;
	protected int selectedTextColor = 0xffffffff;
	protected int borderColor = 0xffffffff;
	protected Font font = AppCanvas.getInstance().plainFont;
	protected int firstLine = 0;

	public WrappedTextItem()
	{
	}

	public WrappedTextItem(Vector parts)
	{
		backgroundColor = Integer.parseInt(parts.elementAt(1).toString());
		textColor = Integer.parseInt(parts.elementAt(2).toString());
		label = parts.elementAt(3).toString();
		text = parts.elementAt(4).toString();
		if (parts.size() > 5)
			borderColor = Integer.parseInt(parts.elementAt(5).toString());
		if (parts.size() > 6)
			selectedBorderColor = Integer.parseInt(parts.elementAt(6).toString());
		if (parts.size() > 7)
		{
			selectedBackgroundColor = Integer.parseInt(parts.elementAt(7).toString());
			selectedTextColor = Integer.parseInt(parts.elementAt(8).toString());
		}
		if (width == 0)// No predefined size
			width = AppCanvas.width - AppCanvas.getInstance().getScrollBarWidth();
		// The label column is at least as wide as "000", with 2 px of padding on each side, and the
		// text keeps 2 px from the right edge. For example, width 240 with a 30 px label leaves 204 px
		// for the text.
		int textWidth = width - 6 - Math.max(font.stringWidth(label), font.stringWidth("000"));
		lines = TextItem.wrapText(font, text, textWidth);
		// Height covers every wrapped line plus 2 px: 3 lines of a 14 px font give 44.
		height = lines.length * font.getHeight() + 2;
	}

	public int getType()
	{
		return 20;
	}

	public Item createItem(Vector parts)
	{
		return new WrappedTextItem(parts);
	}

	/**
	 * Once scrolled, the scrolled-off lines and the extra 2 px are dropped: 5 lines of 14 px with
	 * firstLine 2 give 42.
	 */
	public int getVisibleHeight(boolean full)
	{
		if (full)
			return height;
		else if (firstLine == 0)
			return height;
		else
			return (lines.length - firstLine) * font.getHeight();
	}

	/**
	 * Each wrapped line counts as one page, matching the one-line steps of scrollDown.
	 */
	public int getPages()
	{
		return lines.length;
	}

	public void resetScroll()
	{
		firstLine = 0;
	}

	/**
	 * Stops with the last line still at the top, so at least one line stays visible when there is
	 * any text.
	 */
	public boolean scrollDown()
	{
		if (firstLine < lines.length - 1)
		{
			firstLine++;
			return true;
		}
		else
			return false;
	}

	public boolean scrollUp()
	{
		if (firstLine > 0)
		{
			firstLine--;
			return true;
		}
		else
			return false;
	}

	public void paint(Graphics g)
	{
		int textColor = (focused && selectedTextColor != 0xffffffff) ? selectedTextColor : this.textColor;
		int backgroundColor = (focused && selectedBackgroundColor != 0xffffffff) ? selectedBackgroundColor : this.backgroundColor;
        // Uses the same label column width as the constructor, so the wrapped lines fit the space
        // they were wrapped for.
        int labelWidth = Math.max(font.stringWidth(label), font.stringWidth("000"));
		if (backgroundColor != 0xffffffff)
		{
			g.setColor(backgroundColor);
			// Fills only the visible height, so scrolled-off lines leave no background behind
			// them.
			g.fillRect(x, y, width, getVisibleHeight(false));
		}
		g.setColor(textColor);
		// The label is right-anchored at the end of its column and the text starts 2 px after it;
		// with the constructor's 6 px allowance, the text ends 2 px before the right edge.
		int useX = x + 2 + labelWidth;
		// Lines are drawn from the item's top whatever firstLine is, so scrolling moves the
		// remaining lines up.
		int lineY = TextItem.textBaseline(font, y);

		if (firstLine == 0)
			g.drawString(label, useX, lineY, Graphics.TOP | Graphics.RIGHT);
		useX += 2;
		for (int line = firstLine; line < lines.length; line++)
		{
			g.drawString(lines[line], useX, lineY, Graphics.TOP | Graphics.LEFT);
			lineY += font.getHeight();
		}
		if (borderColor != 0xffffffff)
		{
			if (focused && selectedBorderColor != 0xffffffff)
			{
				g.setColor(selectedBorderColor);
				// Kept one pixel short of the bottom so the border line drawn below it stays
				// visible.
				g.drawRect(x, y, width - 1, height - 2);
				g.drawRect(x + 1, y + 1, width - 3, height - 4);
			}
			g.setColor(borderColor);
			g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
		}
		else if (focused && selectedBorderColor != 0xffffffff)
		{
			g.setColor(selectedBorderColor);
			g.drawRect(x, y, width - 1, height - 1);
			g.drawRect(x + 1, y + 1, width - 3, height - 3);
		}
	}
}
