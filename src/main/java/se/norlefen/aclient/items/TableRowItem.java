/*
 * Paints a table row: an optional icon at the left, then text cells in columns whose widths are
 * percentages of the space left after the icon, each cell truncated to its column and aligned
 * left, center or right. It is built from a parts vector whose elements 1 to 7 are read
 * unconditionally and whose border and selection colors are optional, and its height fits the font
 * or the icon. Background, focus colors and borders use 0xffffffff as unset, as the other items
 * do. setCell replaces cell text in place, which shows on the next paint.
 */
package se.norlefen.aclient.items;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.norlefen.aclient.AppCanvas;
import se.norlefen.aclient.ClippedImage;

public class TableRowItem extends Item implements ItemFactory
{
	protected int backgroundColor = 0xffffffff;
	protected int textColor = 0;
	protected Image backgroundImage = null;
	protected Image icon = null;

	protected String[] cells = null;
	protected int[] alignments = null;
	protected int[] widthPercents = null; // Percentages of table width for cells

	protected int selectedBorderColor = 0xffffffff;
	protected int selectedBackgroundColor = 0xffffffff;
	protected int selectedTextColor = 0xffffffff;
	protected int borderColor = 0xffffffff;
	protected Font font = AppCanvas.getInstance().plainFont;

	public TableRowItem()
	{
	}

	/**
	 * Elements 3 to 7 are taken only when they have the expected Image or array type; otherwise
	 * the field stays null and paint falls back to no icon, no cells, left alignment or zero-width
	 * columns. The background image does not affect height, unlike the icon.
	 */
	public TableRowItem(Vector parts)
	{
		backgroundColor = Integer.parseInt(parts.elementAt(1).toString());
		textColor = Integer.parseInt(parts.elementAt(2).toString());
		if (parts.elementAt(3) instanceof Image)
			backgroundImage = (Image)parts.elementAt(3);
		if (parts.elementAt(4) instanceof Image)
			icon = (Image)parts.elementAt(4);
		if (parts.elementAt(5) instanceof String[])
			cells = (String[])parts.elementAt(5);
		if (parts.elementAt(6) instanceof int[])
			alignments = (int[])parts.elementAt(6);
		if (parts.elementAt(7) instanceof int[])
		{
			widthPercents = (int[])parts.elementAt(7);
		}
		if (parts.size() > 8)
			borderColor = Integer.parseInt(parts.elementAt(8).toString());
		if (parts.size() > 9)
			selectedBorderColor = Integer.parseInt(parts.elementAt(9).toString());
		if (parts.size() > 10)
		{
			selectedBackgroundColor = Integer.parseInt(parts.elementAt(10).toString());
			selectedTextColor = Integer.parseInt(parts.elementAt(11).toString());
		}
		height = font.getHeight() + 2;
		if (icon != null)
			height = Math.max(height, icon.getHeight());
	}

	public int getType()
	{
		return 9;
	}

	public Item createItem(Vector parts)
	{
		return new TableRowItem(parts);
	}

	/**
	 * Returns the array itself, so a caller's changes to it appear on the next paint.
	 */
	public String[] getCells()
	{
		return cells;
	}

	/**
	 * Out-of-range columns are ignored, but cells must have been set by the constructor, since its
	 * length is read here.
	 */
	public void setCell(String val, int column)
	{
		if (column >= 0 && column < cells.length)
			cells[column] = val;
	}

	/**
	 * Subtracts 2 px of padding, plus the icon width and 2 more when there is an icon, then takes
	 * the percentage: width 200, a 20 px icon and 50% give (200-2-22)*50/100 = 88. Columns with no
	 * percentage get width 0.
	 */
	private int columnWidth(int index)
	{
		if (widthPercents != null && widthPercents.length > index)
			if (icon != null)
				return (width - 2 - (icon.getWidth() + 2)) * widthPercents[index] / 100;
			else
				return (width - 2) * widthPercents[index] / 100;
		else
			return 0;
	}

	private int columnAlign(int index)
	{
		if (alignments != null && alignments.length > index)
			return alignments[index];
		else
			return 0; // Left
	}

	public void paint(Graphics g)
	{
		int anchor;
		int x2 = this.x, y2;

		int textColor = (focused && selectedTextColor != 0xffffffff) ? selectedTextColor : this.textColor;
		g.setFont(font);
		if (backgroundImage != null)
		{
			int w = backgroundImage.getWidth();
			int bgY = y + (height - backgroundImage.getHeight()) / 2;
			for (int bgX = x; bgX < x + width; bgX += w)
				if (bgX + w <= x + width)
					g.drawImage(backgroundImage, bgX, bgY, Graphics.TOP | Graphics.LEFT);
				else
					ClippedImage.drawClipped(g, backgroundImage, 0, 0, x + width - bgX, backgroundImage.getHeight(), bgX, bgY);
		}
		else
		{
			int backgroundColor = (focused && selectedBackgroundColor != 0xffffffff) ? selectedBackgroundColor : this.backgroundColor;
			if (backgroundColor != 0xffffffff)
			{
				g.setColor(backgroundColor);
				g.fillRect(x, y, width, height);
			}
		}
		if (icon != null)
		{
			// Center icon vertically
			y2 = y + (height - icon.getHeight()) / 2;
			g.drawImage(icon, x2, y2, Graphics.TOP | Graphics.LEFT);
			x2 += icon.getWidth();
		}
		if (cells != null)
		{
			// Keeps the first cell 2 px clear of the icon or of the left edge.
			x2 += 2; // Padding
			// Table to draw
			g.setColor(textColor);
			for (int n = 0; n < cells.length; n++)
			{
				// Get alignment
				String cell = cells[n];
				int align = columnAlign(n);
				int w = columnWidth(n);

				// x2 is the column's left edge on entry. Center moves it to the middle before
				// drawing and by the other half afterwards; right jumps to the column's right
				// edge, capped 2 px inside the row, and leaves x2 there as the next column's left
				// edge.
				switch (align)
				{
					case 1: // Center
						x2 += w / 2;
						anchor = Graphics.TOP | Graphics.HCENTER;
						break;
					case 2: // Right
						x2 = Math.min(x2 + w, x + width - 2);
						anchor = Graphics.TOP | Graphics.RIGHT;
						break;
					default: // Left
						anchor = Graphics.TOP | Graphics.LEFT;
						break;
				}
				// Each cell is cut to its column width, and the baseline comes from the row's top,
				// not from a vertically centered position.
				g.drawString(TextItem.truncateText(font, cell, w), x2, TextItem.textBaseline(font, y), anchor);
				switch (align)
				{
					case 0: // Left
						x2 += w;
						break;
					case 1: // Center
						x2 += w / 2;
						break;
				}
			}
		}
		if (borderColor != 0xffffffff)
		{
			if (focused && selectedBorderColor != 0xffffffff)
			{
				// Draw with double line thickness
				g.setColor(selectedBorderColor);
				// One pixel shorter than the unbordered frame, so the bottom border line at
				// height-1 is not covered.
				g.drawRect(x, y, width - 1, height - 2);
				g.drawRect(x + 1, y + 1, width - 3, height - 4);
			}
			g.setColor(borderColor);
			// Draw only bottom line
			g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
		}
		else if (focused && selectedBorderColor != 0xffffffff)
		{
			// Draw with double line thickness
			g.setColor(selectedBorderColor);
			g.drawRect(x, y, width - 1, height - 1);
			g.drawRect(x + 1, y + 1, width - 3, height - 3);
		}
	}
}
