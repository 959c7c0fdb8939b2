/*
 * Fills its rectangle with one color parsed from a parts vector, and paints nothing while the
 * color is 0xffffffff, the value these items treat as unset.
 */
package se.norlefen.aclient.items;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ColorBlockItem extends Item implements ItemFactory
{
	protected int color = 0xffffffff;

	public ColorBlockItem()
	{
	}

	public ColorBlockItem(Vector parts)
	{
		// Element 0 is not read here; element 1 is the height and element 2 the color, both as
		// decimal strings.
		height = Integer.parseInt(parts.elementAt(1).toString());
		color = Integer.parseInt(parts.elementAt(2).toString());
	}

	public int getType()
	{
		return 5;
	}

	public Item createItem(Vector parts)
	{
		return new ColorBlockItem(parts);
	}

	public void paint(Graphics g)
	{
		if (color == 0xffffffff)
			return;
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}
}
