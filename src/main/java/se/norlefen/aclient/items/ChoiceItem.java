/*
 * A one-line selector that steps through a fixed list of text options, showing the current one
 * with "<<" and ">>" markers or images at whichever end still has a neighbour. The vector
 * constructor reads colours, images, the options and their parallel values, works out the initial
 * index and fixes the height once, and paint only reads that state. Key presses in onAction and
 * pointer presses in handlePointer, which calls onAction, move selectedIndex, and getValue returns
 * the entry of optionValues at that index.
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

public class ChoiceItem extends Item implements ValueSource,ItemFactory {
	/**
	 * -1 in a colour field means the colour is not set: paint then skips the fill, frame or line
	 * that would use it, or falls back to the plain colour.
	 */
	protected int backgroundColor = -1;
	protected int selectedTextColor = 0x000000;
	protected int textColor = 0x000000;
	protected String label = null;
	protected int alignment = 0;
	protected Image leftImage = null;
	protected Image prevImage = null;
	protected Image nextImage = null;
	protected String options[] = null;
	protected Object optionValues[] = null;
	/**
	 * Index into both options and optionValues; paint and getValue use it directly as an array
	 * index, so it must point at an element before either runs.
	 */
	protected int selectedIndex = -1;
	protected int focusBorderColor = -1;
	protected int focusBackgroundColor = -1;
	protected int focusTextColor = -1;
	
	protected int arrowColor = 0x000000;
	protected int bottomLineColor = -1;
	/**
	 * Bit 2 reads element 10 as an option value, bit 4 makes every move dispatch the menu at once,
	 * and bit 8 changes how leftImage is laid out in paint.
	 */
	protected int flags = 0;
	protected Font font;


public ChoiceItem() {

	font = AppCanvas.getInstance().plainFont;
}

/**
 * Element 0 is not read here. Elements 1 to 12 must be present, while 13 and up are read only when
 * the vector is long enough, and any missing one keeps its -1 or 0 default. Elements 5 to 7 count
 * only when they are Images; otherwise the field stays null.
 */
public ChoiceItem(Vector param) {

	font = AppCanvas.getInstance().plainFont;
	backgroundColor = Integer.parseInt(param.elementAt(1).toString());
	selectedTextColor = Integer.parseInt(param.elementAt(2).toString());
	label = param.elementAt(3).toString();
	alignment = Integer.parseInt(param.elementAt(4).toString());

	if (param.elementAt(5) instanceof Image) {
		leftImage = (Image)param.elementAt(5);
	}
	if (param.elementAt(6) instanceof Image) {
		prevImage = (Image)param.elementAt(6);
	}
	if (param.elementAt(7) instanceof Image) {
		nextImage = (Image)param.elementAt(7);
	}
	textColor = Integer.parseInt(param.elementAt(8).toString());
	arrowColor = Integer.parseInt(param.elementAt(9).toString());
	selectedIndex = Integer.parseInt(param.elementAt(10).toString());
	options = (String[])param.elementAt(11);
	optionValues = (Object[])param.elementAt(12);
	if (param.size() > 13) {
		bottomLineColor = Integer.parseInt(param.elementAt(13).toString());
	}
	if (param.size() > 14) {
		focusBorderColor = Integer.parseInt(param.elementAt(14).toString());
	}
	if (param.size() > 15) {
		focusBackgroundColor = Integer.parseInt(param.elementAt(15).toString());
		focusTextColor = Integer.parseInt(param.elementAt(16).toString());
	}
	if (param.size() > 17) {
		flags = Integer.parseInt(param.elementAt(17).toString());
	}
	// The initial selection is given as an option value: look up its index
	if ((flags & 2) != 0) {
		// Element 10 was parsed as a number, so it is turned back into decimal text and compared
		// with each value's toString. The first match wins, and no match leaves index 0; for
		// example, 42 against values "7" and "42" gives index 1.
		String idxStr = new Integer(selectedIndex).toString();
		selectedIndex = 0;
		for (int i = 0; i < optionValues.length; i += 1) {
			if (idxStr.equals(optionValues[i].toString())) {
				selectedIndex = i;
				break;
			}
		}
	}
	// Height is the tallest of one text line plus 2 and the three images, plus one more line when
	// there is a label. Example: font 14, tallest image 20, label set gives max(16, 20) + 14 = 34.
	height = font.getHeight() + 2;
	if (leftImage != null) {
		height = Math.max(height, leftImage.getHeight());
	}
	if (prevImage != null) {
		height = Math.max(height, prevImage.getHeight());
	}
	if (nextImage != null) {
		height = Math.max(height, nextImage.getHeight());
	}
	if (label != null) {
		height = height + font.getHeight();
	}
}

public int getType() {

	return 11;
}

public Item createItem(Vector param) {

	return new ChoiceItem(param);
}

public Object getValue() {

	// options and optionValues are parallel, so the value matches the text paint shows for the
	// same index.
	return optionValues[selectedIndex];
}

public int getFlags() {

	return flags;
}

public void paint(Graphics graphics) {

	// Steps run in order: background or tiled image, then label and option text, then end markers,
	// then frame and bottom line; each later step paints over the earlier ones.
	int anchor = Graphics.TOP;
	int color = (focused && (focusTextColor != -1)?focusTextColor:selectedTextColor);
	int bounds = 0;

	graphics.setFont(font);
	if (leftImage != null) {
		int imageWidth = leftImage.getWidth();
		// Without flag 8 the image is always tiled. With a label it sits in the option row below
		// the label, centred on a band one font height plus 2 tall. Example: font 14, image 10
		// gives y + (16 - 10) / 2 + 14 = y + 17.
		if ((flags & 8) == 0) {
			if (label != null) {
				int backColor = (focused && (focusBackgroundColor != -1) ? focusBackgroundColor : backgroundColor);
				if (backColor != -1) {
					graphics.setColor(backColor);
					graphics.fillRect(x, y, width, height);
				}
				bounds = y + (font.getHeight() + 2 - leftImage.getHeight()) / 2 + font.getHeight();
			} else {
				// Without a label the image is centred over the whole height, and no background
				// colour is filled on this path.
				bounds = y + (height - leftImage.getHeight()) / 2;
			}
			// Tile the image across the item, clipping the last copy to the item's width
			int imageX = x;
			while (imageX < (x + width)) {
				if ((imageX + imageWidth) <= x + width) {
					graphics.drawImage(leftImage, imageX, bounds, Graphics.LEFT | Graphics.TOP);
				} else {
					ClippedImage.drawClipped(graphics, leftImage, 0, 0, x + width - imageX, leftImage.getHeight(), imageX, bounds);
				}
				imageX += imageWidth;
			}
		} else {
			// With flag 8 the background is filled first, and the image is tiled only when there
			// is a label, centred in a top band max(image height, font height + 1) tall.
			int backColor = (focused && (focusBackgroundColor != -1) ? focusBackgroundColor : backgroundColor);
			if (backColor != -1) {
				graphics.setColor(backColor);
				graphics.fillRect(x, y, width, height);
			}
			if (label != null) {
				int size = Math.max(leftImage.getHeight(), font.getHeight()+1);
				bounds = y + (size - leftImage.getHeight()) / 2;
				int imageX = x;
				while (imageX < (x + width)) {
					if ((imageX + imageWidth) <= x + width) {
						graphics.drawImage(leftImage, imageX, bounds, Graphics.LEFT | Graphics.TOP);
					} else {
						ClippedImage.drawClipped(graphics, leftImage, 0, 0, x + width - imageX, leftImage.getHeight(), imageX, bounds);
					}
					imageX += imageWidth;
				}
			}
		}
	} else {
		int backColor = (focused && (focusBackgroundColor != -1) ? focusBackgroundColor : backgroundColor);
		if (backColor != -1) {
			graphics.setColor(backColor);
			graphics.fillRect(x, y, width, height);
		}
	}

	int currentX = x + 2;
	// Alignment 2 anchors right at x + width, Graphics.HCENTER centres on the middle, and any
	// other value anchors left at x + 2; the label and the option share this anchor.
	switch (alignment) {
	case Graphics.HCENTER:
		anchor = anchor | Graphics.HCENTER;
		currentX = x+(width/2);
		break;
	case 2:
		anchor = anchor | Graphics.RIGHT;
		currentX = x+width;
		break;
	case Graphics.LEFT:
	default:
		anchor = anchor | Graphics.LEFT;
		break;
	}

	int selectorY;
	if (label != null) {
		graphics.setColor(color);
		int labelBounds = TextItem.textBaseline(font,y);
		if ((leftImage != null) && ((flags & 8) != 0)) {
			// With flag 8 the label moves down by half the amount the image is taller than the
			// font: image 20 and font 14 shift it by 3, and a smaller image shifts nothing.
			int delta = Math.max(0, (leftImage.getHeight() - font.getHeight()) / 2);
			labelBounds += delta;
		}
		graphics.drawString(label, currentX, labelBounds, anchor);
		graphics.setColor(focused && (focusTextColor != -1)?focusTextColor:textColor);
		// The option line sits one font height below the label line, and selectorY keeps that
		// baseline for the markers.
		labelBounds += font.getHeight();
		selectorY = labelBounds;
		graphics.drawString(options[selectedIndex], currentX, labelBounds, anchor);
	} else {
		graphics.setColor(focused && (focusTextColor != -1)?focusTextColor:textColor);
		// Without a label the single option line is centred in the item's height.
		selectorY = TextItem.textBaseline(font,y+(height - font.getHeight())/2);
		graphics.drawString(options[selectedIndex], currentX, selectorY, anchor);
	}
	// The back marker shows only when an earlier option exists and the forward marker only when a
	// later one does, so a list with one option shows neither.
	if (selectedIndex > 0) {
		if (prevImage != null) {
			currentX = x+2;
			// Images are centred on the option line, while the text markers use its baseline
			// directly.
			int imageY = selectorY + (font.getHeight()-prevImage.getHeight())/2;
			graphics.drawImage(prevImage,currentX,imageY,Graphics.LEFT | Graphics.TOP);
		} else {
			currentX = x+2;
			graphics.setColor(arrowColor);
			graphics.drawString("<<",currentX,selectorY,Graphics.LEFT | Graphics.TOP);
		}
	}
	if (selectedIndex < (options.length-1)) {
		if (nextImage != null) {
			currentX = (x+width)-2;
			int imageY = selectorY + (font.getHeight()-nextImage.getHeight())/2;
			graphics.drawImage(nextImage,currentX,imageY,Graphics.RIGHT | Graphics.TOP);
		} else {
			currentX = (x+width)-2;
			graphics.setColor(arrowColor);
			graphics.drawString(">>",currentX,selectorY,Graphics.RIGHT | Graphics.TOP);
		}
	}

	// With a bottom line the focus frame ends one row higher, so the line at y + height - 1 stays
	// visible. The two nested rectangles form a 2-pixel frame; drawRect spans width + 1 pixels,
	// hence width - 1.
	if (bottomLineColor != -1) {
		if (focused && (focusBorderColor != -1)) {
			graphics.setColor(focusBorderColor);
			graphics.drawRect(x, y, width - 1, height - 2);
			graphics.drawRect(x + 1, y + 1, width - 3, height - 4);
		}
		graphics.setColor(bottomLineColor);
		graphics.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
	} else {
		if (focused && (focusBorderColor != -1)) {
			graphics.setColor(focusBorderColor);
			graphics.drawRect(x, y, width - 1, height - 1);
			graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
		}
	}
}

/**
 * LEFT and RIGHT step back and forward; FIRE only dispatches the menu. Returns true only when the
 * selection moved and nothing was dispatched. With flag 4 and a menu, every move dispatches at
 * once. At either end nothing changes.
 */
public boolean onAction(int cmd, EventSink handler) {

	boolean result = false;

	Request menu = getMenu();
	switch (cmd) {
	case Canvas.LEFT:
		if (selectedIndex > 0) {
			selectedIndex -= 1;
			// The index changes before the dispatch, so the handler sees the new selection.
			if ((menu != null) && ((flags & 4) != 0)) {
				handler.dispatch(0,menu);
			} else {
				result = true;
			}
		}
		break;
	case Canvas.RIGHT:
		if (selectedIndex < options.length-1) {
			selectedIndex += 1;
			if ((menu != null) && ((flags & 4) != 0)) {
				handler.dispatch(0,menu);
			} else {
				result = true;
			}
		}
		break;
	case Canvas.FIRE:
		// FIRE dispatches only without flag 4, because with it each move has already dispatched;
		// FIRE never moves the selection.
		if ((menu != null) && ((flags & 4) == 0)) {
			handler.dispatch(0,menu);
		}
		break;
	}
	return result;
}

public boolean handlePointer(int x, int y, int event, EventSink handler) {

	if (event == 0) {
		// Only press events, 0, are handled, and only x is checked; both edges count as inside.
		if ((x < this.x) || (x > (this.x + width))) {
			return false;
		}
		// A press on the left half selects the previous option, on the right half the next one
		boolean result = false;
		// Example: this.x 0, width 100: x 50 steps back and x 51 steps forward. At either end
		// onAction changes nothing and returns false.
		if (x <= (this.x + width/2)) {
			result = onAction(Canvas.LEFT,handler);
		} else {
			result = onAction(Canvas.RIGHT,handler);
		}
		return result;
	}
	return false;
}

public boolean hasMenu() {

	// A menu exists when at least one option is present; null or empty options give false.
	return ((options != null) && (options.length > 0));
}
}
