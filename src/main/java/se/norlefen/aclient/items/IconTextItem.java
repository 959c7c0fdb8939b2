/*
 * Paints one line of text with an optional icon and either a tiled background image or a fill
 * color, each with a focused variant, plus an optional bottom border or focus frame. It is built
 * from explicit arguments or from a parts vector with optional trailing fields, and both paths
 * size the height to fit the font, background image and icon. paint works in layers: background,
 * then icon, whose position can shift where the text starts, then text, then border. Colors of
 * 0xffffffff mean unset, falling back to the unfocused color or drawing nothing.
 */
package se.norlefen.aclient.items;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.norlefen.aclient.AppCanvas;
import se.norlefen.aclient.ClippedImage;

public class IconTextItem extends Item implements ItemFactory
{
	protected String text = null;
	protected int backgroundColor = 0xffffffff;
	protected int textColor = 0;
	protected int alignment = 0;

	protected int selectedBorderColor = 0xffffffff;
	protected int selectedBackgroundColor = 0xffffffff;
	protected int selectedTextColor = 0xffffffff;
	protected int borderColor = 0xffffffff;
	/**
	 * Both constructors measure height with this font, so it has to be assigned before they run,
	 * which field initialisation ensures.
	 */
	protected Font font = AppCanvas.getInstance().plainFont;

	protected Image backgroundImage = null;
	protected Image icon = null;
	protected int iconAlignment = 0;
	protected int padding = 2;
	protected int iconMargin = 2;

	public IconTextItem()
	{
	}

	/**
	 * Passing -1 for align or pad keeps the defaults of 0 and 2. Height is the font height plus 2,
	 * raised to the background image or icon height when either is taller.
	 */
	public IconTextItem(String l, int backg, int fg, int align, int pad, Image backgIm, Image ico, int iconAlignment, int borderColor, int selectedBorderColor, int selectedBackgroundColor, int selectedColor)
	{
		text = l;
		this.backgroundColor = backg;
		this.textColor = fg;
		if (align != -1)
			this.alignment = align;
		this.borderColor = borderColor;
		this.selectedBorderColor = selectedBorderColor;
		this.selectedBackgroundColor = selectedBackgroundColor;
		this.selectedTextColor = selectedColor;

		if (pad != -1)
			padding = pad;

		this.backgroundImage = backgIm;
		this.icon = ico;
		this.iconAlignment = iconAlignment;
		height = font.getHeight() + 2;
		if (backgroundImage != null)
			height = Math.max(height, backgroundImage.getHeight());
		if (icon != null)
			height = Math.max(height, icon.getHeight());
	}

	/**
	 * Elements 1 to 6 are read unconditionally and the rest only when the vector is long enough.
	 * Elements 5 and 6 are used only when they are Image objects, so any other placeholder leaves
	 * that image null. Elements 10 and 11 are read as a pair, so a vector longer than 10 must have
	 * at least 12 elements.
	 */
	public IconTextItem(Vector parts)
	{
		text = parts.elementAt(1).toString();
		backgroundColor = Integer.parseInt(parts.elementAt(2).toString());
		textColor = Integer.parseInt(parts.elementAt(3).toString());
		alignment = Integer.parseInt(parts.elementAt(4).toString());
		if (parts.elementAt(5) instanceof Image)
			backgroundImage = (Image)parts.elementAt(5);
		if (parts.elementAt(6) instanceof Image)
			icon = (Image)parts.elementAt(6);
		if (parts.size() > 7)
			padding = Integer.parseInt(parts.elementAt(7).toString());
		if (parts.size() > 8)
			borderColor = Integer.parseInt(parts.elementAt(8).toString());
		if (parts.size() > 9)
			selectedBorderColor = Integer.parseInt(parts.elementAt(9).toString());
		if (parts.size() > 10)
		{
			selectedBackgroundColor = Integer.parseInt(parts.elementAt(10).toString());
			selectedTextColor = Integer.parseInt(parts.elementAt(11).toString());
		}
		if (parts.size() > 12)
		{
			iconAlignment = Integer.parseInt(parts.elementAt(12).toString());
		}
		if (parts.size() > 13)
		{
			iconMargin = Integer.parseInt(parts.elementAt(13).toString());
		}
		height = font.getHeight() + 2;
		if (backgroundImage != null)
			height = Math.max(height, backgroundImage.getHeight());
		if (icon != null)
			height = Math.max(height, icon.getHeight());
	}

	public int getType()
	{
		return 1;
	}

	public Item createItem(Vector parts)
	{
		return new IconTextItem(parts);
	}

	public void setText(String newText)
	{
		text = newText;
	}

	public void setIcon(Image icon)
	{
		this.icon = icon;
	}

	public void paint(Graphics g)
	{
		int anchor = Graphics.TOP;
		int horizontalPosition = x;
		int textColor = (focused && selectedTextColor != 0xffffffff) ? selectedTextColor : this.textColor;

		g.setFont(font);

		if (backgroundImage != null)
		{
			int w = backgroundImage.getWidth();
			int backgroundImageY = y + (height - backgroundImage.getHeight()) / 2;
			// Tiles the image left to right and cuts the last tile to what remains: width 100 with
			// a 30 px tile draws full tiles at 0, 30 and 60 and a 10 px slice at 90.
			for (int backgroundImageX = x; backgroundImageX < x + width; backgroundImageX += w)
				if (backgroundImageX + w <= x + width)
					g.drawImage(backgroundImage, backgroundImageX, backgroundImageY, Graphics.TOP | Graphics.LEFT);
				else
					ClippedImage.drawClipped(g, backgroundImage, 0, 0, x + width - backgroundImageX, backgroundImage.getHeight(), backgroundImageX, backgroundImageY);
		}
		else
		{
			// The fill color is used only when there is no background image.
			int backgroundColor = (focused && selectedBackgroundColor != 0xffffffff) ? selectedBackgroundColor : this.backgroundColor;
			if (backgroundColor != 0xffffffff)
			{
				g.setColor(backgroundColor);
				g.fillRect(x, y, width, height);
			}
		}
		if (icon != null)
		{
			int iconY = y + (height - icon.getHeight()) / 2;
			switch (iconAlignment)
			{
				case 0:// left
					// The left icon is inset by iconMargin, and the text then starts at the icon's
					// right edge, where the default alignment case adds padding.
					int iconX = horizontalPosition + iconMargin;
					g.drawImage(icon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
					horizontalPosition = iconX + icon.getWidth();
					break;
				case 1:// center
					// When the text is also centered, the text plus padding is centered as one
					// block and the icon sits just left of it. For example, width 200, text 60 and
					// padding 2 put the block at x+69, the icon ending at x+69 and the text at
					// x+71.
					if (alignment == 1)
					{
						iconX = x + (width - (padding + font.stringWidth(text))) / 2 - icon.getWidth();
						g.drawImage(icon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
					}
					else
					{
						// When the text is not centered, the icon is centered on the whole item
						// without regard to the text.
						iconX = x + width / 2;
						g.drawImage(icon, iconX, iconY, Graphics.TOP | Graphics.HCENTER);
					}
					horizontalPosition = x;
					break;
				case 2:// right
					iconX = x + width - iconMargin;
					g.drawImage(icon, iconX, iconY, Graphics.TOP | Graphics.RIGHT);
					// Resetting to x means left-aligned text starts at x plus padding and makes no
					// room for a centered or right icon.
					horizontalPosition = x;
					break;
			}
		}
		g.setColor(textColor);
		switch (alignment)
		{
			case 1:
				// Matches the icon placement above: the text starts padding past the left edge of
				// the centered block, just after the icon.
				if (icon != null && iconAlignment == 1)
				{
					anchor |= Graphics.LEFT;
					horizontalPosition = x + (width - (padding + font.stringWidth(text))) / 2 + padding;
				}
				else
				{
					anchor |= Graphics.HCENTER;
					horizontalPosition = x + width / 2;
				}
				break;
			case 2:
				anchor |= Graphics.RIGHT;
				// Right-aligned text ends padding from the edge, and a right icon moves it further
				// left by its width plus another padding: width 200, padding 2 and a 16 px icon
				// end the text at x+180.
				horizontalPosition = x + width - padding;
				if (icon != null && iconAlignment == 2)
					horizontalPosition -= icon.getWidth() + padding;
				break;
			default:
				anchor |= Graphics.LEFT;
				horizontalPosition += padding;
		}
		// The text's top is centered on the font height, and TextItem.textBaseline turns that top
		// into the y passed to drawString.
		int textBaseline = TextItem.textBaseline(font, y + (height - font.getHeight()) / 2);
		g.drawString(text, horizontalPosition, textBaseline, anchor);
		if (borderColor != 0xffffffff)
		{
			if (focused && selectedBorderColor != 0xffffffff)
			{
				g.setColor(selectedBorderColor);
				// The frame stops one pixel short of the bottom so that the border line drawn at
				// height-1 stays visible below it; the two nested rectangles give a 2 px frame.
				g.drawRect(x, y, width - 1, height - 2);
				g.drawRect(x + 1, y + 1, width - 3, height - 4);
			}
			g.setColor(borderColor);
			g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
		}
		else if (focused && selectedBorderColor != 0xffffffff)
		{
			g.setColor(selectedBorderColor);
			// With no border line to keep clear, the double frame spans the full height.
			g.drawRect(x, y, width - 1, height - 1);
			g.drawRect(x + 1, y + 1, width - 3, height - 3);
		}
	}
}
