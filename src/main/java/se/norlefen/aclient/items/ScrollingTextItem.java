package se.norlefen.aclient.items;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import se.norlefen.aclient.AppCanvas;
import se.norlefen.aclient.EventSink;
import se.norlefen.aclient.Request;

/**
 * Multiple entries of text. Entries can change style or have pictures
 */
public class ScrollingTextItem extends Item implements ContentScrollable, Stretchable,
		ItemFactory {
	/**
	 * One Entry per style value. An entry's index here is the number compared with selected when
	 * painting.
	 */
	protected Entry[] entries = null;
	// Style
	protected int textColor = 0;
	/**
	 * -1 means no background fill. The selected menu entry's text is also drawn in this color.
	 */
	protected int backgroundColor = -1;
	protected int highlightColor = 0x0000ff;
	protected int textStyle = Font.STYLE_PLAIN;
	// fonts
	protected Font font;
	protected Font boldFont;
	protected Font italicFont;
	// scrolling
	protected int scrollOffset;
	/**
	 * True when every entry from firstVisible onward fits in the height. It pins the thumb to the
	 * bottom and stops scrollDown.
	 */
	protected boolean atEnd;
	protected int firstVisible;
	/**
	 * Index of the highlighted style 2 entry, or -1 when there is none.
	 */
	protected int selected;
	protected int contentHeight;
	protected boolean showScrollbar;
	protected int scrollBarWidth;
	protected int minThumbHeight;
	protected int thumbColor;
	protected int trackColor;
	protected boolean scrollEnabled;
	protected int thumbY;
	protected int thumbHeight;
	public static int instances = 0;
	protected int minHeight;
	/**
	 * 0 means no thumb drag is in progress. Otherwise it counts pointer events since the thumb was
	 * pressed.
	 */
	protected int pressCount;
	protected int dragStartY;

	/**
	 * Create an empty one
	 */
	public ScrollingTextItem() {
		this.font = AppCanvas.getInstance().plainFont;
		this.boldFont = AppCanvas.getInstance().boldFont;
		this.italicFont = AppCanvas.getInstance().italicFont;
		this.scrollOffset = 0;
		this.atEnd = false;
		this.firstVisible = 0;
		this.selected = -1;
		this.contentHeight = 0;
		this.showScrollbar = false;
		this.scrollBarWidth = AppCanvas.getInstance().getScrollBarWidth();
		this.minThumbHeight = AppCanvas.getInstance().getMinThumbHeight();
		this.thumbColor = AppCanvas.getInstance().getThumbColor();
		this.trackColor = AppCanvas.getInstance().getScrollBarColor();
		this.scrollEnabled = false;
		this.thumbY = 0;
		this.thumbHeight = 0;
		this.minHeight = 0;
		this.pressCount = 0;
		this.dragStartY = 0;
	}

	/**
	 * Create a filled one
	 * 
	 * @param v vector of contents
	 */
	public ScrollingTextItem(Vector v) {
		this.font = AppCanvas.getInstance().plainFont;
		this.boldFont = AppCanvas.getInstance().boldFont;
		this.italicFont = AppCanvas.getInstance().italicFont;
		this.scrollOffset = 0;
		this.atEnd = false;
		this.firstVisible = 0;
		this.selected = -1;
		this.contentHeight = 0;
		this.showScrollbar = false;
		this.scrollBarWidth = AppCanvas.getInstance().getScrollBarWidth();
		this.minThumbHeight = AppCanvas.getInstance().getMinThumbHeight();
		this.thumbColor = AppCanvas.getInstance().getThumbColor();
		this.trackColor = AppCanvas.getInstance().getScrollBarColor();
		this.scrollEnabled = false;
		this.thumbY = 0;
		this.thumbHeight = 0;
		this.minHeight = 0;
		this.pressCount = 0;
		this.dragStartY = 0;
		// Element 0 is skipped. The order is background, text and highlight colors, styles,
		// contents, alignments, text style and scroll flag, then optional track and thumb colors.
		// Contents and alignments need at least as many elements as styles.
		int index = 1;
		this.backgroundColor = Integer.parseInt(v.elementAt(index++).toString());
		this.textColor = Integer.parseInt(v.elementAt(index++).toString());
		this.highlightColor = Integer.parseInt(v.elementAt(index++).toString());
		// styles
		int styles[] = (int[]) v.elementAt(index++);
		Object[] contents = (Object[]) v.elementAt(index++);
		int alignments[] = (int[]) v.elementAt(index++);
		this.textStyle = Integer.parseInt(v.elementAt(index++).toString());
		// This must be a Boolean, since it is cast and unboxed.
		this.scrollEnabled = (Boolean) v.elementAt(index++);
		if (v.size() > index) {
			this.trackColor = Integer.parseInt(v.elementAt(index++).toString());
		}
		// The thumb color can only be given after a track color, because both are positional.
		if (v.size() > index) {
			this.thumbColor = Integer.parseInt(v.elementAt(index++).toString());
		}
		// This runs last because entry layout reads the fonts and scrollBarWidth set above.
		initEntries(styles, contents, alignments);
	}

	public int getType() {
		return 15;
	}

	public Item createItem(Vector v) {
		return new ScrollingTextItem(v);
	}

	/**
	 * Entries wrap to the item width less the scrollbar, or to the canvas width less the scrollbar
	 * while width is 0. For example, canvas 240 and bar 6 give 234.
	 */
	private void initEntries(int styles[], Object[] contents, int alignments[]) {
		int availableWidth = this.width == 0 ? AppCanvas.width - scrollBarWidth
				: Math.min(this.width - scrollBarWidth, AppCanvas.width - scrollBarWidth);
		this.entries = new Entry[styles.length];
		for (int index = 0; index < styles.length; index++) {
			this.entries[index] = new Entry(this, styles[index], contents[index],
					alignments[index], index, availableWidth);
			// Only the first style 2 entry becomes the initial selection.
			if (this.selected == -1) { // select the first menu entry
				if (styles[index] == 2) {
					this.selected = index;
				}
			}
		}
	}

	/**
	 * setSize() here re layout the whole text that needs to fit...
	 * 
	 * @see se.norlefen.aclient.items.Item#setSize(int, int)
	 */
	public void setSize(int width, int height) {
		if (this.width == width && this.height == height)
			return;
		super.setSize(width, height);
		// Full heights are used here, ignoring scrolled rows, so the thumb reflects the whole
		// text.
		this.contentHeight = 0;
		for (int index = 0; index < this.entries.length; index++) {
			this.entries[index].layout(width - this.scrollBarWidth);
			// entry may have changed as it may be newly wrapped
			this.contentHeight += this.entries[index].measureHeight(true);
		}
		// Without scrolling, showScrollbar stays false and atEnd is left as it was.
		if (this.scrollEnabled) {
			this.showScrollbar = this.contentHeight > height;
			// update atEnd
			this.atEnd = fitsInView();
		}
	}

	/**
	 * @return true if scrolling is enabled
	 * 
	 * @see se.norlefen.aclient.items.Stretchable#isStretchable()
	 */
	public boolean isStretchable() {
		return this.scrollEnabled;
	}

	/**
	 * True if scrolling is enabled, else whether a menu is set
	 * 
	 * @see se.norlefen.aclient.items.Item#hasMenu()
	 */
	public boolean hasMenu() {
		// This is true whenever scrolling is enabled, even with no menu set.
		return canScroll(true) ? true : super.hasMenu();
	}

	public int getMinHeight() {
		return this.minHeight;
	}

	/**
	 * Paint the entries that fit
	 * 
	 * @see se.norlefen.aclient.items.Item#paint(Graphics)
	 */
	public void paint(Graphics g) {
		// The first visible entry's hidden rows are skipped, because measureHeight(false) counts
		// only rows from its offset.
		int y = this.y;
		// optional background
		if (this.backgroundColor != -1) {
			g.setColor(this.backgroundColor);
			g.fillRect(this.x, this.y, this.width, this.height);
		}
		// paint title + menu items
		for (int index = this.firstVisible; index < this.entries.length; index++) {
			this.entries[index].paint(g, this.x, y);
			// Draw further only if the total visible area is not exceeded
			y += this.entries[index].measureHeight(false);
			if (y >= this.y + this.height) {
				break;
			}
		}
		// draw scrollbar background
		if (this.showScrollbar) {
			g.setColor(this.trackColor);
			g.fillRect(this.x + this.width - this.scrollBarWidth, this.y,
					this.scrollBarWidth, this.height);
			// showScrollbar is only true when contentHeight exceeds height. With height 100 and
			// content 400 the thumb is 100*100/400 = 25, then raised to minThumbHeight.
			this.thumbHeight = this.height * this.height
					/ this.contentHeight; // At least
			this.thumbHeight = Math.max(this.minThumbHeight, this.thumbHeight);
			int thumbPos;
			// Once the last entry is in view, the thumb touches the bottom even if the
			// proportional position would fall short.
			if (this.atEnd) {
				thumbPos = this.height - this.thumbHeight;
			} else {
				// Each scroll step counts as one font row. Height 100, offset 10, font 12 and
				// content 400 give 100*120/400 = 30, clamped to 0..height-thumbHeight.
				thumbPos = Math
						.max(
								0,
								Math
										.min(
												this.height * (this.scrollOffset * this.font
														.getHeight()) / this.contentHeight,
												// Dont draw thumb below track
												this.height - this.thumbHeight));
			}
			// This is kept in canvas coordinates for hit testing in handlePointer, so it is only
			// current after a paint.
			this.thumbY = this.y + thumbPos;
			g.setColor(this.thumbColor);
			g.fillRect(this.x + this.width - this.scrollBarWidth, this.y + thumbPos,
					this.scrollBarWidth, this.thumbHeight);
		}
	}

	public int getHeight() {
		return this.contentHeight;
	}

	public boolean canScroll(boolean deep) {
		return this.scrollEnabled;
	}

	/**
	 * A previous visible menu entry is selected before any scrolling happens.
	 */
	public boolean scrollUp() {
		if (this.moveSelection(false)) {
			return true;
		} else if (!this.canScroll(true)) {
			return false;
		}
		if (this.scrollOffset == 0) {
			return false;
		}
		// See if the first entry can be scrolled, else move further up
		if (!this.entries[this.firstVisible].scrollUp()) {
			if (this.firstVisible > 0) {
				this.firstVisible--;
			}
		}
		// Don't scroll if we're at the top of the document
		if (this.scrollOffset > 0) {
			this.moveSelection(false);
			this.atEnd = fitsInView();
			this.scrollOffset--;
			return true;
		}
		return false;
	}

	public boolean scrollDown() {
		boolean rc = false;
		// This is recomputed first because firstVisible or the size may have changed since it was
		// last set.
		this.atEnd = fitsInView();
		if (this.moveSelection(true)) {
			return true;
		} else if (canScroll(true)) {
			if (this.atEnd) {
				return false;
			}
		} else {
			return false;
		}
		// See if the first entry can be scrolled, else move further down
		if (!this.entries[this.firstVisible].scrollDown()) {
			if (this.firstVisible < (this.entries.length - 1)) {
				this.firstVisible++;
				rc = true;
			}
		} else {
			rc = true;
		}
		if (rc) {
			this.moveSelection(true);
			this.atEnd = fitsInView();
			this.scrollOffset++;
		}
		return rc;
	}

	/**
	 * On a style 2 item perform the action - dispatch the menu with the target
	 * of the selected entry
	 * 
	 * @see se.norlefen.aclient.items.Item#onAction(int,
	 *      se.norlefen.aclient.EventSink)
	 */
	public boolean onAction(int action, EventSink sink) {
		// FIRE replaces the menu request's arguments with the selected entry's target and
		// dispatches it. An empty target dispatches nothing, and the result is always false.
		Request menu = getMenu();
		switch (action) {
		case Canvas.FIRE: {
			if (menu != null) {
				if (this.selected != -1) {
					if (Entry.secondaryOf(this.entries[this.selected]) != null) {
						if (Entry.secondaryOf(this.entries[this.selected]).equals(
								"")) {
							// Empty string as target: nothing to do
						} else {
							menu.args.removeAllElements();
							// Use the entry's target as the only argument
							menu.args.addElement(Entry
									.secondaryOf(this.entries[this.selected]));
							sink.dispatch(0, menu);
						}
					}
				}
			}
			break;
		}
		default: {
		}
		}
		return false;
	}

	/**
	 * See what entries were pressed...
	 * 
	 * @see se.norlefen.aclient.items.Item#handlePointer(int, int, int,
	 *      se.norlefen.aclient.EventSink)
	 */
	public boolean handlePointer(int x, int y, int type, EventSink sink) {
		// Type 1 is a drag and type 0 a press. Any event other than a drag ends a thumb drag.
		boolean rc = false;
		boolean done = false;
		// type 1 is a drag
		if (type != 1) {
			this.pressCount = 0;
			this.dragStartY = 0;
		}
		if (this.showScrollbar && this.focused) {
			if (this.pressCount == 0) {
				if ((x >= (this.x + this.width - this.scrollBarWidth))
						&& (x <= this.x + this.width)) {
					// Clicked on bar:
					if ((y >= this.thumbY)
							&& (y <= (this.thumbY + this.thumbHeight))) {
						// Clicked on thumb
						this.pressCount = 1;
						this.dragStartY = y;
					}
					// A press on the bar scrolls one step toward the press, measured from the
					// middle of the thumb. A press on the thumb also starts a drag.
					if (y < (this.thumbY + this.thumbHeight / 2)) {
						rc = scrollUp();
					} else {
						rc = scrollDown();
					}
					done = true;
				}
			} else {
				// The thumb press sets pressCount to 1, so drags scroll at counts 4, 8, 12 and so
				// on. Direction is compared with the drag start, not the last position.
				if ((type == 1) && (this.pressCount % 4 == 0)) {
					// Scroll on every fourth drag event
					if (y < this.dragStartY) {
						rc = scrollUp();
					} else {
						rc = scrollDown();
					}
				}
				done = true;
				this.pressCount++;
			}
		}
		if (done) {
			return rc;
		}
		if (type == 0) {
			int entryY = this.y;
			for (int index = this.firstVisible; index < this.entries.length; index++) {
				Entry entry = this.entries[index];
				int height = entry.measureHeight(false);
				if (y >= entryY && y <= (entryY + height)) {
					if (Entry.kindOf(entry) == 2) {
						// The first press selects an entry, and a second press on it performs its
						// action.
						if (index == this.selected) {
							// Selecting an already highlighted entry performs
							// its action
							onAction(Canvas.FIRE, sink);
						} else {
							// set the selection to this entry and return to let
							// it be painted
							this.selected = index;
							rc = true;
						}
					}
				}
				entryY += height;
				// Stop below the visible area
				if (entryY >= this.y + this.height) {
					break;
				}
			}
		}
		return rc;
	}

	/**
	 * What scrolling that is possible will take us to the bottom of the text
	 * 
	 * @return true iff end is reached
	 */
	private boolean fitsInView() {
		boolean rc = true;
		int height = 0;
		for (int index = this.firstVisible; index < this.entries.length; index++) {
			height += this.entries[index].measureHeight(false);
			if (height > this.height) {
				rc = false;
				break;
			}
		}
		return rc;
	}

	/**
	 * Move to the next/previous MENU style entry
	 * 
	 * @param next if true, move forward, if false, move back
	 * @return true if selection moved
	 */
	private boolean moveSelection(boolean next) {
		boolean rc = false;
		boolean found = false;
		int ypos = this.y;
		if (next) {
			for (int index = 0; index < this.entries.length; index++) {
				// Only include visible entries with index > current
				if (index >= this.firstVisible) {
					found = index > this.selected ? true : false;
					ypos += this.entries[index].measureHeight(false);
				}
				// Stop when no longer visible
				if (ypos >= this.y + this.height) {
					break;
				}
				if (found) {
					if (Entry.kindOf(this.entries[index]) == 2) {
						this.selected = index;
						rc = true;
						break;
					}
				}
			}
		} else {
			// This holds the last match, which is the nearest preceding menu entry.
			int temp = 0;
			for (int index = 0; index < this.entries.length; index++) {
				// Only include visible entries with index < current
				if (index >= this.firstVisible) {
					found = false;
					if (index < this.selected) {
						found = true;
					}
					ypos += this.entries[index].measureHeight(false);
				}
				// Stop when no longer visible
				if (ypos >= this.y + this.height) {
					break;
				}
				if (found) {
					if (Entry.kindOf(this.entries[index]) == 2) {
						temp = index;
						rc = true;
					}
				}
			}
			if (rc) {
				// moving back
				this.selected = temp;
			}
		}
		return rc;
	}
}
// EOF
