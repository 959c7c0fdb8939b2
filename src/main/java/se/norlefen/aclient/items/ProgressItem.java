/*
 * A row with a left and a right caption over a centred bar split by a middle line: the primary
 * value fills leftward from the line and the secondary value rightward, each as a percentage of
 * half the bar. The vector constructor reads colours, texts and values and fixes the height at one
 * text line plus 2. paint works out the bar again from the public value fields on each call, so a
 * change to them shows on the next repaint.
 */
package se.norlefen.aclient.items;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import se.norlefen.aclient.AppCanvas;

public class ProgressItem extends Item implements ItemFactory {
	public int backgroundColor = -1;
	protected int textColor = 0x000000;
	protected String leftText = null;
	protected String rightText = null;
	/**
	 * Public and read on every paint; 100 fills one half of the bar.
	 */
	public int primaryValue = -1;
	public int secondaryValue = -1;
	/**
	 * Bar width as a percentage of the item width minus 4.
	 */
	public int barPercent = -1;
	protected int primaryBarColor = -1;
	protected int secondaryBarColor = -1;
	protected int borderColor = -1;
	protected int focusBackgroundColor = -1;
	protected int focusTextColor = -1;
	protected int bottomLineColor = -1;
	protected Font font;


public ProgressItem() {

	font = AppCanvas.getInstance().plainFont;
}

/**
 * Elements 1 to 9 are required. 10 and up are optional, and element 12 needs 13 as well.
 */
public ProgressItem(Vector param) {

	font = AppCanvas.getInstance().plainFont;
	backgroundColor = Integer.parseInt(param.elementAt(1).toString());
	textColor = Integer.parseInt(param.elementAt(2).toString());
	leftText = param.elementAt(3).toString();
	rightText = param.elementAt(4).toString();
	primaryValue = Integer.parseInt(param.elementAt(5).toString());
	secondaryValue = Integer.parseInt(param.elementAt(6).toString());
	primaryBarColor = Integer.parseInt(param.elementAt(7).toString());
	secondaryBarColor = Integer.parseInt(param.elementAt(8).toString());
	barPercent = Integer.parseInt(param.elementAt(9).toString());
	
	if (param.size() > 10) {
		bottomLineColor = Integer.parseInt(param.elementAt(10).toString());
	}
	if (param.size() > 11) {
		borderColor = Integer.parseInt(param.elementAt(11).toString());
	}
	if (param.size() > 12) {
		focusBackgroundColor = Integer.parseInt(param.elementAt(12).toString());
		focusTextColor = Integer.parseInt(param.elementAt(13).toString());
	}

	height = font.getHeight() + 2;
}

public int getType() {

	return 16;
}

public Item createItem(Vector param) {

	return new ProgressItem(param);
}

public void paint(Graphics graphics) {

	int foreColor = (focused && (focusTextColor != -1) ? focusTextColor : textColor);
	int backColor = (focused && (focusBackgroundColor != -1) ? focusBackgroundColor : backgroundColor);
	graphics.setFont(font);
	graphics.setColor(backColor);
	graphics.fillRect(x, y, width, height);
	graphics.setColor(foreColor);
	graphics.drawString(leftText, x + 2, TextItem.textBaseline(font, y), Graphics.LEFT | Graphics.TOP);
	graphics.drawString(rightText, x + width - 2, TextItem.textBaseline(font, y), Graphics.RIGHT | Graphics.TOP);
	// The bar is centred; the primary value grows left of the middle line, the secondary value right of it
	int barWidth = (width - 4) * barPercent / 100;
	// An odd width leaves equal halves on either side of a one-pixel middle line. Example: width
	// 104 at 50 percent gives 100 * 50 / 100 = 50, made 51.
	if ((barWidth % 2) == 0) barWidth += 1;
	// The middle line splits the odd bar width evenly: width 100 and barWidth 97 give 1 + 48 = 49.
	int middle = x + (width - barWidth) / 2 + barWidth / 2;
	// With width 104 and barWidth 51 the bar starts at x + 26 and the middle line falls at x + 51.
	int barX = x + (width - barWidth) / 2;
	graphics.setColor(0xffffff);
	graphics.fillRect(barX, y + 1, barWidth, height - 4);
	graphics.setColor(0x000000);
	graphics.drawLine(middle, y + 1, middle, y + height - 4);
	graphics.drawRect(barX, y + 1, barWidth, height - 4);
	// The primary fill is one pixel shorter, so it stops before the middle line. Example: barWidth
	// 51 and value 100 give 100 * 25 / 100 - 1 = 24, filling middle - 24 to middle - 1.
	int primaryBar = primaryValue * (barWidth / 2) / 100 - 1;
	graphics.setColor(primaryBarColor);
	graphics.fillRect(middle - primaryBar, y + 2, primaryBar, height - 5);
	// The secondary fill starts right of the middle line: value 100 with barWidth 51 gives 25
	// pixels, reaching middle + 25, just inside the outline.
	int secondaryBar = secondaryValue * (barWidth / 2) / 100;
	graphics.setColor(secondaryBarColor);
	graphics.fillRect(middle + 1, y + 2, secondaryBar, height - 5);

	// The focus frame uses borderColor and ends one row higher when a bottom line is drawn.
	if (bottomLineColor != -1) {
		if (focused && (borderColor != -1)) {
			graphics.setColor(borderColor);
			graphics.drawRect(x, y, width - 1, height - 2);
			graphics.drawRect(x + 1, y + 1, width - 3, height - 4);
		}
		graphics.setColor(bottomLineColor);
		graphics.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
	} else {
		if (focused && (borderColor != -1)) {
			graphics.setColor(borderColor);
			graphics.drawRect(x, y, width - 1, height - 1);
			graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
		}
	}
}
}
