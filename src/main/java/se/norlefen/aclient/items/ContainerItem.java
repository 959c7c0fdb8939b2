/*
 * Lays child items out side by side in equal-width slots, each vertically centered, and routes
 * focus and actions to the one child at focusIndex. Focus moves only between children whose
 * hasMenu returns true: focusPrevious and focusNext find the nearest such child, and setFocused
 * then marks just that one. Height grows to the tallest child as children are added. setSize and
 * setPosition both divide by the number of children, so at least one child must be added before
 * either is called.
 */
package se.norlefen.aclient.items;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.norlefen.aclient.EventSink;

public class ContainerItem extends Item implements FocusRow, Stretchable
{
	protected int backgroundColor = 0xffffffff;
	protected int selectedBackgroundColor = 0xffffffff;
	protected boolean stretchable = false;
	protected int tallestChildHeight = 0;
	protected int focusIndex = 0;
	protected Vector children = new Vector();

	public ContainerItem(int backgroundColor, int selectedBackgroundColor)
	{
		super();
		this.backgroundColor = backgroundColor;
		this.selectedBackgroundColor = selectedBackgroundColor;
	}

	public int getFocusIndex()
	{
		return focusIndex;
	}

	public void setFocusIndex(int n)
	{
		focusIndex = n;
	}

	/**
	 * Scans left from the current index for a child with a menu. On a hit it moves the focus there
	 * and refreshes every child's focus flag; on a miss focusIndex is left as it was and false is
	 * returned.
	 */
	public boolean focusPrevious()
	{
		boolean shiftable = false;
		int n = focusIndex - 1;
		while (n >= 0 && !shiftable)
		{
			if (((Item)children.elementAt(n)).hasMenu())
				shiftable = true;
			else
				n--;
		}
		if (n >= 0)
		{
			focusIndex = n;
			setFocused(true);
		}
		return shiftable;
	}

	/**
	 * Same as focusPrevious, but searching forward.
	 */
	public boolean focusNext()
	{
		boolean shiftable = false;
		int n = focusIndex + 1;
		while (n < children.size() && !shiftable)
		{
			if (((Item)children.elementAt(n)).hasMenu())
				shiftable = true;
			else
				n++;
		}
		if (n < children.size())
		{
			focusIndex = n;
			setFocused(true);
		}
		return shiftable;
	}

	public boolean isStretchable()
	{
		return stretchable;
	}

	public void setStretchable(boolean stretchable)
	{
		this.stretchable = stretchable;
	}

	/**
	 * The tallest child's height, as kept by addChild.
	 */
	public int getMinHeight()
	{
		return tallestChildHeight;
	}

	public void addChild(Item it)
	{
		children.addElement(it);
		// The minimum height only ever grows, and it is not recomputed if a child's height changes
		// after it is added.
		tallestChildHeight = Math.max(tallestChildHeight, it.getHeight());
		height = Math.max(tallestChildHeight, height);
	}

	public void setFocused(boolean foc)
	{
		super.setFocused(foc);
		for (int n = 0; n < children.size(); n++)
		{
			Item it = ((Item)children.elementAt(n));
			if (it.hasMenu())
				it.setFocused(n == focusIndex && foc);
		}
	}

	public boolean onAction(int action, EventSink sink)
	{
		boolean handled = false;
		// The index is range checked, so an out-of-range focusIndex leaves the action unhandled
		// instead of throwing.
		if (focusIndex >= 0 && focusIndex < children.size())
			handled = ((Item)(children.elementAt(focusIndex))).onAction(action, sink);
		return handled;
	}
	public void setSize(int w,int h)
	{
		// Integer division: width 100 over 3 children gives 33 px slots and leaves 1 px unused at
		// the right. Children keep their own heights.
		int childWidth = w / children.size();
		super.setSize(w, Math.max(h, tallestChildHeight));
		for (int n = 0; n < children.size(); n++)
		{
			Item it = (Item)children.elementAt(n);
			it.setSize(childWidth, it.getHeight());
		}
	}

	public void setPosition(int x,int y)
	{
		int nextX = x;
		// Uses the width from setSize, so setSize has to run first for the slots to line up. Each
		// child is centered vertically: row height 20 and a 12 px child put it at y+4.
		int horizontalIncrement = width / children.size();
		super.setPosition(x, y);
		for (int n = 0; n < children.size(); n++)
		{
			Item it = (Item)children.elementAt(n);
			it.setPosition(nextX, y + (height - it.getHeight()) / 2);
			nextX += horizontalIncrement;
		}
	}

	public boolean hasMenu()
	{
		boolean menu = false;
		// True as soon as any child has a menu, so the container is focusable whenever one of its
		// children is.
		for (int n = 0; n < children.size() && !menu; n++)
			if (((Item)children.elementAt(n)).hasMenu())
				menu = true;
		return menu;
	}
	public void paint(Graphics g) 
	{
		int bg = (focused && selectedBackgroundColor != 0xffffffff) ? selectedBackgroundColor : backgroundColor;
		if (bg != 0xffffffff)
		{
			g.setColor(bg);
			g.fillRect(x, y, width, height);
		}
		for (int n = 0; n < children.size(); n++)
			((Item)children.elementAt(n)).paint(g);
	}
}
