/*
 * A collapsible header row in a tree of items: it keeps its children in insertion order, a link to
 * a parent group and an expanded state. expand, collapse and toggle set that state and show or
 * hide the children, passing into Expandable children when asked to or when flag 2 is set.
 * setVisible passes visibility down only while the children are showing or flag 2 is set. The
 * vector constructor fixes the look and the starting state before any child is added, and paint
 * draws the row from the current state with an expanded or collapsed icon.
 */
package se.norlefen.aclient.items;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.norlefen.aclient.AppCanvas;
import se.norlefen.aclient.ClippedImage;

public class GroupItem extends Item implements Expandable, ItemFactory {
	protected Image leftImage = null;
	protected Image rightImage = null;
	protected String label = null;
	protected Image endImage = null;
	protected int backgroundColor = -1;
	protected int textColor = 0x000000;
	protected int indent = 0;
	protected int alignment = 0;
	protected Font font;
	protected int focusBorderColor = -1;
	protected int focusBackgroundColor = -1;
	protected int focusTextColor = -1;
	protected int bottomLineColor = -1;
	protected Image expandedIcon = null;
	protected Image collapsedIcon = null;
	/**
	 * Bit 1 starts the group expanded. Bit 2 carries expand, collapse and visibility into
	 * children. Bit 4 stops expand and collapse from changing child visibility.
	 */
	protected int flags = 0;
	/**
	 * Set by the parent's addItem; stays null for a top-level group.
	 */
	protected GroupItem parent = null;
	protected Vector children = new Vector();
	/**
	 * The constructor always sets this from flag 1, so the initial true does not last.
	 */
	protected boolean expanded = true;


public GroupItem() {

	font = AppCanvas.getInstance().plainFont;
}

/**
 * Elements 1, 2, 4, 8 and 9 count only when they are Images. Element 10 holds the flags, 11 the
 * inherited id and 12 the indent. Element 15 needs 16 as well.
 */
public GroupItem(Vector param) {

	font = AppCanvas.getInstance().plainFont;
	if (param.elementAt(1) instanceof Image) {
		leftImage = (Image)param.elementAt(1);
	}
	if (param.elementAt(2) instanceof Image) {
		rightImage = (Image)param.elementAt(2);
	}
	label = param.elementAt(3).toString();
	if (param.elementAt(4) instanceof Image) {
		endImage = (Image)param.elementAt(4);
	}
	backgroundColor = Integer.parseInt(param.elementAt(5).toString());
	textColor = Integer.parseInt(param.elementAt(6).toString());
	alignment = Integer.parseInt(param.elementAt(7).toString());
	if (param.elementAt(8) instanceof Image) {
		expandedIcon = (Image)param.elementAt(8);
	}
	if (param.elementAt(9) instanceof Image) {
		collapsedIcon = (Image)param.elementAt(9);
	}
	// Height is the tallest of one text line plus 2 and the five images. Example: font 14 and an
	// 18-pixel icon give 18.
	height = font.getHeight() + 2;
	if (leftImage != null) {
		height = Math.max(height, leftImage.getHeight());
	}
	if (rightImage != null) {
		height = Math.max(height, rightImage.getHeight());
	}
	if (endImage != null) {
		height = Math.max(height, endImage.getHeight());
	}
	if (expandedIcon != null) {
		height = Math.max(height, expandedIcon.getHeight());
	}
	if (collapsedIcon != null) {
		height = Math.max(height, collapsedIcon.getHeight());
	}
	flags = Integer.parseInt(param.elementAt(10).toString());
	id = Integer.parseInt(param.elementAt(11).toString());
	indent = Integer.parseInt(param.elementAt(12).toString());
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
	// Flag 1 makes the group start expanded. No children exist yet, so only the state changes.
	if ((flags & 1) != 0) {
		expand(false);
	} else {
		collapse(false);
	}
}

public int getType() {

	return 6;
}

public Item createItem(Vector param) {

	return new GroupItem(param);
}

public void setParent(GroupItem parent) {

	this.parent = parent;
}

public void addItem(Item item) {

	// Only GroupItem children get the parent link that collapse reads.
	if (item instanceof GroupItem) {
		GroupItem groupItem = (GroupItem)item;
		groupItem.setParent(this);
	}
	children.addElement(item);
	// A child added later is shown when the group is expanded or flag 4 is set, and hidden
	// otherwise.
	item.setVisible(expanded || ((flags & 4) != 0));
}

public void setVisible(boolean visible) {

	super.setVisible(visible);
	// A collapsed group without flag 2 leaves its children as they are.
	if (expanded || ((flags & 2) != 0)) {
		for (int i=0; i<children.size(); i++) {
			Item item = (Item)children.elementAt(i);
			item.setVisible(visible);
		}
	}
}

/**
 * Expands the group. Expanding passes to Expandable children with all or when flag 2 is set.
 * Without flag 4, every child becomes visible.
 */
public void expand(boolean all) {

	expanded = true;
	for (int i=0; i<children.size(); i++) {
		Item item = (Item)children.elementAt(i);
		if ((all || ((flags & 2) != 0)) && (item instanceof Expandable)) {
			Expandable expandable = (Expandable)item;
			expandable.expand(all);
		}
		if ((flags & 4) == 0) {
			item.setVisible(true);
		}
	}
}

public void collapse(boolean all) {

	// Works like expand with visibility false, passing down to Expandable children under the same
	// rule.
	expanded = false;
	// When the parent has flag 2, only its expanded field is cleared. The parent's collapse is not
	// called, so its other children keep their visibility.
	if ((parent != null) && ((parent.flags & 2) != 0)) {
		parent.expanded = false;
	}
	for (int i=0; i<children.size(); i++) {
		Item item = (Item)children.elementAt(i);
		if ((all || ((flags & 2) != 0)) && (item instanceof Expandable)) {
			Expandable expandable = (Expandable)item;
			expandable.collapse(all);
		}
		if ((flags & 4) == 0) {
			item.setVisible(false);
		}
	}
}

// Toggles between expanded and collapsed
public void toggle(boolean all) {

	// The current state, not the argument, decides the direction; the argument is passed on to the
	// children. Example: toggle(true) on an expanded group collapses it.
	if (expanded) {
		collapse(all);
	} else {
		expand(all);
	}
}

public boolean isExpanded() {

	return expanded;
}

public void paint(Graphics graphics) {

	int anchor = Graphics.TOP;
	int color = (focused && (focusTextColor != -1) ? focusTextColor : textColor);
	int bounds = 0;

	graphics.setFont(font);
	// A left image replaces the background fill: it is centred vertically and tiled across the
	// width.
	if (leftImage != null) {
		int imageWidth = leftImage.getWidth();
		bounds = y + (height - leftImage.getHeight()) / 2;
		// Tile the image across the item, clipping the last copy to the item's width
		int imageX = x;
		while (imageX < (x + width)) {
			if ((imageX + imageWidth) <= (x + width)) {
				graphics.drawImage(leftImage, imageX, bounds, Graphics.LEFT | Graphics.TOP);
			} else {
				ClippedImage.drawClipped(graphics, leftImage, 0, 0, (x + width) - imageX, leftImage.getHeight(), imageX, bounds);
			}
			imageX = imageX + imageWidth;
		}
	} else {
		int backColor = (focused && (focusBackgroundColor != -1) ? focusBackgroundColor : backgroundColor);
		if (backColor != -1) {
			graphics.setColor(backColor);
			graphics.fillRect(x, y, width, height);
		}
	}
	int currentX = x + 2;
	// The state icon is drawn only when the group has children or any flag set; each icon moves
	// the text start right by its width plus 2.
	if ((children.size() > 0) || (flags != 0)) {
		if (expanded) {
			if (expandedIcon != null) {
				bounds = y + (height - expandedIcon.getHeight()) / 2;
				graphics.drawImage(expandedIcon, currentX, bounds, Graphics.LEFT | Graphics.TOP);
				currentX += expandedIcon.getWidth() + 2;
			}
		} else {
			if (collapsedIcon != null) {
				bounds = y + (height - collapsedIcon.getHeight()) / 2;
				graphics.drawImage(collapsedIcon, currentX, bounds, Graphics.LEFT | Graphics.TOP);
				currentX += collapsedIcon.getWidth() + 2;
			}
		}
	}
	// The right image follows the icon with the same 2-pixel gap.
	if (rightImage != null) {
		bounds = y + (height - rightImage.getHeight()) / 2;
		graphics.drawImage(rightImage, currentX, bounds, Graphics.LEFT | Graphics.TOP);
		currentX += rightImage.getWidth() + 2;
	}
	graphics.setColor(color);
	// Centre and right alignment discard the offsets from the icon and right image, while left
	// alignment keeps them and adds 2. Example: a 10-pixel icon alone gives x + 2 + 12 + 2 = x +
	// 16.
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
		currentX += 2;
		break;
	}
	bounds = TextItem.textBaseline(font,y+(getHeight()-font.getHeight())/2);
	graphics.drawString(label, currentX, bounds, anchor);
	// The end image is right-aligned 2 pixels in from the right edge, whatever the alignment.
	if (endImage != null) {
		currentX = (x+width)-2;
		bounds = y + (height - endImage.getHeight()) / 2;
		graphics.drawImage(endImage,currentX,bounds,Graphics.RIGHT | Graphics.TOP);
	}
	// With a bottom line the focus frame stops one row short, so the line at y + height - 1 stays
	// visible.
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

public boolean hasMenu() {

	// Always true, whether or not the group has children.
	return true;
}
}
