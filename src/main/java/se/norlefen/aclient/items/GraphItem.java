/*
 * Draws a scrollable line chart built from a parameter Vector: a filled plot area with grid lines,
 * a polyline of values, and three text lines beneath. The text lines hold one label per column and
 * a second label that alternates between the two lowest lines. setSize must run before paint,
 * because it derives the row height, column width, visible column count and starting scroll offset
 * that paint uses. Left and right actions, or taps on either half of the item, shift scrollOffset
 * one column, and the fire action dispatches the menu request.
 */
package se.norlefen.aclient.items;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.norlefen.aclient.AppCanvas;
import se.norlefen.aclient.EventSink;
import se.norlefen.aclient.Request;

public class GraphItem extends Item implements ItemFactory
{
	public int backgroundColor;
	
	protected int textColor;
	protected String title;
	protected String subtitle;
	protected String xLabels[];
	protected String yLabels[];
	/**
	 * Only its length is read: it bounds scrolling and decides whether the right arrow appears.
	 */
	protected int data2[];
	/**
	 * Each value is a 1-based row number counted from the top of the plot, so 1 lies on the top
	 * grid line.
	 */
	protected int values[];
	protected int rowCount;
	protected int borderColor;
	protected int horizontalGridColor;
	protected int verticalGridColor;
	protected int lineColor;
	protected int plotColor;
	protected Image leftArrow;
	protected Image rightArrow;

	protected int focusBorderColor;
	protected int focusBackgroundColor;
	protected int focusTextColor;
	protected int bottomBorderColor;
	
	protected Font font;
	/**
	 * Layout values computed in setSize; they stay 0 until it runs.
	 */
	protected int rowHeight;
	protected int columnWidth;
	protected int visibleColumns;
	/**
	 * Index of the first data column shown; 0 means the left end is visible.
	 */
	protected int scrollOffset;
	
	public GraphItem()
	{
		backgroundColor = -1;
		textColor = 0;
		title = null;
		subtitle = null;
		xLabels = null;
		yLabels = null;
		data2 = null;
		values = null;
		rowCount = -1;
		borderColor = -1;
		horizontalGridColor = -1;
		verticalGridColor = -1;
		lineColor = -1;
		plotColor = -1;
		
		leftArrow = null;
		rightArrow = null;
		focusBorderColor = -1;
		focusBackgroundColor = -1;
		focusTextColor = -1;
		bottomBorderColor = -1;
		
		font = AppCanvas.getInstance().plainFont;
		rowHeight = 0;
		columnWidth = 0;
		visibleColumns = 0;
		scrollOffset=0;
	}
	
	public GraphItem(Vector data)
	{
		backgroundColor = -1;
		textColor = 0;
		title = null;
		subtitle = null;
		xLabels = null;
		yLabels = null;
		data2 = null;
		values = null;
		rowCount = -1;
		borderColor = -1;
		horizontalGridColor = -1;
		verticalGridColor = -1;
		lineColor = -1;
		plotColor = -1;
		
		leftArrow = null;
		rightArrow = null;
		focusBorderColor = -1;
		focusBackgroundColor = -1;
		focusTextColor = -1;
		bottomBorderColor = -1;
		
		font = AppCanvas.getInstance().plainFont;
		rowHeight = 0;
		columnWidth = 0;
		visibleColumns = 0;
		scrollOffset=0;
		
		// Element 0 is not read here, and elements 1 to 16 must all be present. The label, value,
		// data2 and arrow slots stay null unless they hold the expected type, and numbers are
		// parsed from each element's string form.
		backgroundColor = Integer.parseInt(data.elementAt(1).toString());
		textColor = Integer.parseInt(data.elementAt(2).toString());
		title = data.elementAt(3).toString();
		subtitle = data.elementAt(4).toString();
		if (data.elementAt(5) instanceof String[])
			xLabels = (String []) data.elementAt(5);
		if (data.elementAt(6) instanceof String[])
			yLabels = (String []) data.elementAt(6);
		if (data.elementAt(7) instanceof int[])
			values = (int []) data.elementAt(7);
		if (data.elementAt(8) instanceof int[])
			data2 = (int []) data.elementAt(8);
		rowCount = Integer.parseInt(data.elementAt(9).toString());
		borderColor = Integer.parseInt(data.elementAt(10).toString());
		horizontalGridColor = Integer.parseInt(data.elementAt(11).toString());
		verticalGridColor = Integer.parseInt(data.elementAt(12).toString());
		lineColor = Integer.parseInt(data.elementAt(13).toString());
		plotColor = Integer.parseInt(data.elementAt(14).toString());

		if (data.elementAt(15) instanceof Image)
			leftArrow = (Image) data.elementAt(15);
		if (data.elementAt(16) instanceof Image)
			rightArrow = (Image) data.elementAt(16);
		// Trailing elements are optional; a shorter Vector keeps the -1 defaults for the bottom
		// border and the focus colours.
		if (data.size() > 17)
			bottomBorderColor = Integer.parseInt(data.elementAt(17).toString());
		if (data.size() > 18)
			focusBorderColor = Integer.parseInt(data.elementAt(18).toString());
		if (data.size() > 19)
		{
			focusBackgroundColor = Integer.parseInt(data.elementAt(19).toString());
			focusTextColor = Integer.parseInt(data.elementAt(20).toString());
		}
	}
	
	/**
	 * The type code this factory reports for its items.
	 */
	public int getType()
	{ return 17; }
	
	public Item createItem(Vector data)
	{
		Item item = new GraphItem(data);
		return item;
	}
	
	public void setSize(int width, int height)
	{
		// An unchanged size returns early, which keeps the current scroll position, because the
		// code below resets scrollOffset.
		if (this.width == width && this.height == height)
			return;
		super.setSize(width, height);
		// Three font heights plus 2 pixels are kept under the plot for the label lines, and the
		// rest is split into rowCount rows.
		rowHeight = (height-2-3*font.getHeight())/rowCount;
		columnWidth = 0;
		for (int i=0; this.yLabels != null && i<this.yLabels.length; i++)
			columnWidth = Math.max(columnWidth, this.font.stringWidth(this.yLabels[i]));
		// The second labels alternate between two lines, so neighbouring columns can each take
		// half the widest label; e.g. a widest label of 30 pixels gives (30+10)/2 = 20.
		columnWidth = (columnWidth+10)/2; // give some extra room for labels
		// One column width is held back for the margins; width 176 with columnWidth 20 gives
		// 156/20 = 7 columns.
		visibleColumns = (width-columnWidth)/columnWidth;
		// Starts scrolled to the right end: with 12 data columns and 7 visible, the offset is 5;
		// it is never below 0.
		scrollOffset = Math.max(0, (this.data2 == null ? 0 : this.data2.length)-this.visibleColumns);
	}
	
	public void paint(Graphics g)
	{
		int textColor = this.textColor;
		
		if (focused && focusTextColor != -1)
			textColor = focusTextColor;
		int backgroundColor = this.backgroundColor;
		if (focused && focusBackgroundColor != -1)
			backgroundColor = focusBackgroundColor;

		g.setFont(font);
		g.setColor(backgroundColor);
		g.fillRect(x, y, width, height);

		// Grid lines sit at both ends, so n columns span n-1 gaps; rows work the same way.
		final int w = columnWidth*(visibleColumns-1);
		final int h = rowHeight*(rowCount-1);
		// dx centres the plot in the width less one column, and dy centres it in the height above
		// the three label lines; the plot itself starts half a column in from dx.
		final int dx = (width-columnWidth-w)/2;
		final int dy = (height-2-3*font.getHeight()-h)/2;
		
		g.setColor(plotColor);
		g.fillRect(x+dx+columnWidth/2, y+dy, w, h);

		int xpos = x+dx+columnWidth/2;
		int ypos = y+dy;
		g.setColor(verticalGridColor);
		for (int i=0; i<this.visibleColumns; i++)
		{
			g.drawLine(xpos, ypos, xpos, ypos+h); 
			xpos += columnWidth;
		}
		xpos = x+dx+columnWidth/2;
		ypos = y+dy;
		g.setColor(horizontalGridColor);
		for (int i=0; i<this.rowCount; i++)
		{
			g.drawLine(xpos, ypos, xpos+w, ypos); 
			ypos += rowHeight;
		}

		xpos = x+dx+columnWidth/2;
		int xprev = -1;
		int yprev = -1;
		g.setColor(lineColor);
		for (int i=0; i<Math.min(this.values.length, this.visibleColumns); i++)
		{
			// A value v lands on grid line v-1 from the top; e.g. 3 with rowHeight 10 sits 20
			// pixels below the plot top.
			ypos = y+dy+(this.values[i+scrollOffset]-1)*this.rowHeight;
			// The first point only records its position; each later point is joined to the one
			// before it.
			if (xprev != -1 && yprev != -1)
			{
				g.drawLine(xprev, yprev, xpos, ypos);
			}
			xprev = xpos;
			yprev = ypos;
			xpos += columnWidth;
		}

		xpos = x+dx+columnWidth/2;
		g.setColor(textColor);
		for (int i=0; i<Math.min(this.xLabels.length, this.visibleColumns); i++)
		{
			g.drawString(this.xLabels[i+scrollOffset], xpos, y+height-3*font.getHeight(), Graphics.TOP|Graphics.HCENTER);
			String label = this.yLabels == null ? "" : this.yLabels[i+scrollOffset];
			// Parity uses the absolute column index, so each label keeps its line while scrolling;
			// this staggering is what lets columnWidth be half the widest label.
			if ((i+scrollOffset)%2 == 0)
				g.drawString(label, xpos, y+height-2*font.getHeight(), Graphics.TOP|Graphics.HCENTER);
			else
				g.drawString(label, xpos, y+height-1*font.getHeight(), Graphics.TOP|Graphics.HCENTER);
			xpos += columnWidth;
		}
		// Arrows mark hidden columns on each side and are drawn in the margins at the top of the
		// plot, with text chevrons when no image was given.
		if (scrollOffset > 0)
		{
			xpos = x+dx/2;
			ypos = y+dy;
			if (this.leftArrow != null)
				g.drawImage(this.leftArrow, xpos, ypos, Graphics.TOP|Graphics.LEFT);
			else
				g.drawString("<<", xpos, ypos, Graphics.TOP|Graphics.LEFT);
		}
		if (this.data2 != null && scrollOffset < this.data2.length-visibleColumns)
		{
			xpos = x+width-dx/2;
			ypos = y+dy;
			if (this.rightArrow != null)
				g.drawImage(this.rightArrow, xpos, ypos, Graphics.TOP|Graphics.RIGHT);
			else
				g.drawString(">>", xpos, ypos, Graphics.TOP|Graphics.RIGHT);
		}
		
		// With a bottom border, the focus frame is drawn one pixel shorter so the separator line
		// in the last row stays visible.
		if (bottomBorderColor != -1)
		{
			if (focused && focusBorderColor != -1)
			{
				g.setColor(focusBorderColor);
				g.drawRect(x, y, width-1, height-2);
				g.drawRect(x+1, y+1, width-3, height-4);
			}
			g.setColor(bottomBorderColor);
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

	public boolean onAction(int action, EventSink owner)
	{
		boolean handled = false;
		
		// getMenu is queried for every action, although only fire uses the result.
		Request request = getMenu();
		switch (action)
		{
		// Scrolling returns true only when the offset actually moves, so at either end the action
		// is reported as unhandled.
		case Canvas.LEFT:
			if (scrollOffset > 0)
			{
				scrollOffset--;
				handled = true;
			}
			break;
		case Canvas.RIGHT:
			if (this.data2 != null && scrollOffset < this.data2.length-this.visibleColumns)
			{
				scrollOffset++;
				handled = true;
			}
			break;
		// Fire dispatches the menu request when there is one, but the method still returns false.
		case Canvas.FIRE:
			if (request != null)
				owner.dispatch(0, request);
			break;
		}
		
		return handled;
	}

	public boolean handlePointer(int mx, int my, int pointerAction, EventSink owner)
	{
		boolean handled = false;
		
		// Only pointer action 0 is handled; any other action returns false at once.
		if (pointerAction != 0)
			return handled;
		// Only the horizontal position is tested: a tap on the left half scrolls left and any
		// other tap inside the width scrolls right.
		if (mx >= x && mx <= x+width)
		{
			if (mx <= x+width/2)
				handled = onAction(Canvas.LEFT, owner);
			else
				handled = onAction(Canvas.RIGHT, owner);
		}

		return handled;
	}

	public boolean hasMenu()
	{
		return true;
	}

}
