package se.norlefen.aclient.items;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.norlefen.aclient.ClippedImage;

/**
 * This class holds a single entry in a ScrollingText item
 */
class Entry {
	// Type text or image
	private int kind = 0;
	// Secondary attribute
	private int align = 0;
	// The width
	private int width = 0;
	private String text = null;
	private String[] lines = null;
	private Image image = null;
	private Object obj = null;
	// Alt string
	private String secondary = null;
	// The current offset
	private int offset = 0;
	// Current number of lines
	private int size = 0;
	/**
	 * Index in the owner's array. A style 2 entry is highlighted when this equals owner.selected.
	 */
	private int entry = 0;
	// owner
	private final ScrollingTextItem owner;

	/**
	 * Create a new entry managed by the ScrollingTextItem "owner"
	 * 
	 * @param owner
	 * @param style
	 * @param element Object either string/Vector or image
	 * @param align
	 * @param entry index of this entry
	 * @param width
	 */
	public Entry(ScrollingTextItem owner, int style, Object element, int align,
			int entry, int width) {
		// Style 1 is text, 2 a Vector of text and target, 3 an Image, and any other style is
		// treated as text. Because width starts at 0, the final layout call wraps for any nonzero
		// width.
		this.owner = owner;
		this.kind = 0;
		this.obj = null;
		this.align = 0;
		this.width = 0;
		this.text = null;
		this.lines = null;
		this.image = null;
		this.secondary = null;
		this.offset = 0;
		this.size = 0;
		this.entry = 0;
		this.kind = style;
		this.obj = element;
		this.align = align;
		this.entry = entry;
		switch (style) {
		case 1: {
			this.text = element.toString();
			break;
		}
		case 2: {
			// A vector of two strings
			Vector v = (Vector) element;
			// Set text as first string
			this.text = v.elementAt(0).toString();
			// Set target
			this.secondary = v.elementAt(1).toString();
			break;
		}
		case 3: {
			this.image = (Image) element;
			break;
		}
		default: {
			this.kind = 1;
			this.text = element.toString();
		}
		}
		layout(width);
	}

	/**
	 * re layout and wrap the items
	 * 
	 * @param width
	 * @return the number of lines
	 */
	public int layout(int width) {
		// The same width returns the cached line count without rewrapping; owner.setSize relies on
		// this.
		if (this.width == width) {
			return this.size;
		}
		this.width = width;
		// This leaves 2 pixels on each side, so 234 gives 230.
		int strWidth = this.width - 4;
		switch (this.kind) {
		case 1:
		case 2: {
			this.lines = TextItem.wrapStyledText(this.owner.font, this.owner.boldFont,
					this.owner.italicFont, this.text, strWidth);
			this.size = this.lines.length;
			break;
		}
		case 3: {
			// Image height is counted in font rows, rounded up only past half a row. 30 px with
			// font 12 gives 2, and 31 px gives 3.
			this.size = this.image.getHeight() / this.owner.font.getHeight();
			if ((this.image.getHeight() % this.owner.font.getHeight()) > (this.owner.font
					.getHeight() / 2)) {
				this.size++;
			}
			break;
		}
		default:
		}
		// May happen after reshaping
		if (this.offset > (this.size - 1)) {
			this.offset = (this.size - 1);
		}
		return this.size;
	}

	/**
	 * @param total if true measure whole height else available height
	 * @return the number of pixels this entry takes up
	 */
	public int measureHeight(boolean total) {
		// When total is false only rows from offset down count. A 30 px image with font 12 and
		// offset 1 measures 18.
		int height = 0;
		switch (this.kind) {
		case 1:
		case 2: {
			if (total) {
				height = this.size * this.owner.font.getHeight();
			} else {
				height = (this.size - this.offset) * this.owner.font.getHeight();
			}
			break;
		}
		case 3: {
			if (total) {
				height = this.image.getHeight();
			} else {
				height = this.image.getHeight() - this.offset * this.owner.font.getHeight();
			}
			break;
		}
		default:
		}
		return height;
	}

	/**
	 * If already at top return false else scroll one row
	 * 
	 * @return true if scrolled
	 */
	public boolean scrollUp() {
		if (this.offset > 0) {
			this.offset--;
			return true;
		}
		return false;
	}

	/**
	 * If already at bottom return false else scroll one row
	 * 
	 * @return true if scrolled
	 */
	public boolean scrollDown() {
		// Scrolling stops on the last row, so at least one row of every entry stays in view.
		if (this.offset < (this.size - 1)) {
			this.offset++;
			return true;
		}
		return false;
	}

	/**
	 * paint a scrolling part
	 * 
	 * @param gc
	 * @param x
	 * @param y
	 */
	public void paint(Graphics gc, int x, int y) {
		switch (this.kind) {
		case 1: {
			Font currentFont = this.owner.font;
			boolean fontChanged = true;
			int drawWidth = x + 2;
			int py = y;
			int style = Graphics.LEFT;
			gc.setColor(this.owner.textColor);
			switch (this.align) {
			case 1: {
				drawWidth = x + this.width / 2;
				style = Graphics.HCENTER;
				break;
			}
			case 2: {
				// keep a small right margin
				drawWidth = x + this.width - 2;
				style = Graphics.RIGHT;
				break;
			}
			default: {
			}
			}
			for (int index = 0; index < this.lines.length; ++index) {
				String line = this.lines[index];
				boolean styleChanged = false;
				// Check for the style characters
				if (line.length() > 0) {
					// A leading \b toggles bold and \f toggles italic. The font carries across
					// lines until toggled back.
					switch (line.charAt(0)) {
					case '\b': {
						if (currentFont != this.owner.boldFont) {
							currentFont = this.owner.boldFont;
						} else {
							currentFont = this.owner.font;
						}
						fontChanged = true;
						styleChanged = true;
						break;
					}
					case '\f': {
						if (currentFont != this.owner.italicFont) {
							currentFont = this.owner.italicFont;
						} else {
							currentFont = this.owner.font;
						}
						fontChanged = true;
						styleChanged = true;
						break;
					}
					}
					if (fontChanged) {
						gc.setFont(currentFont);
					}
				}
				// Rows above offset are still read so their style toggles apply to the visible
				// rows.
				if (index >= this.offset) {
					// Every line uses the alignment. Baselines always use the plain font.
					if (styleChanged) {
						// skip the style character
						gc.drawString(line.length() > 1 ? line.substring(1).trim() : "",
								drawWidth, TextItem.textBaseline(this.owner.font, py),
								Graphics.TOP | style);
					} else { // printing with default font
						gc.drawString(line.trim(),
								drawWidth,
								TextItem.textBaseline(this.owner.font, py),
								Graphics.TOP | style);
					}
					py += this.owner.font.getHeight();
				}
			}
			break;
		}
		case 2: { // Menu entry: draw with box if selected
			int drawWidth = x + 2;
			int py = y;
			gc.setFont(this.owner.font);
			if (this.entry == this.owner.selected) {
				for (int index = 0; index < this.lines.length; ++index) {
					String line = this.lines[index];
					if (index >= this.offset) {
						// Highlight string
						gc.setColor(this.owner.highlightColor);
						switch (this.align) {
						case 1: {
							drawWidth = x + (this.width - this.owner.font.stringWidth(line))
									/ 2;
							break;
						}
						case 2: {
							drawWidth = x + this.width - 2 - this.owner.font.stringWidth(line);
							break;
						}
						case 0: {
							drawWidth = x + 2;
							break;
						}
						default:
							break;
						}
						// The box starts 1 pixel left of the text and 1 below the row top. The
						// text is then drawn over it in backgroundColor.
						gc.fillRect(drawWidth-1, py+1, this.owner.font.stringWidth(line)+1, this.owner.font.getHeight()-1);
						// draw the selected string in background color
						gc.setColor(this.owner.backgroundColor);
						gc.drawString(line, drawWidth, TextItem.textBaseline(this.owner.font, py),
								Graphics.TOP | Graphics.LEFT);
						py += this.owner.font.getHeight();
					}
				}
			} else { // no background color
				gc.setColor(this.owner.highlightColor);
				for (int index = 0; index < this.lines.length; ++index) {
					String line = this.lines[index];
					if (index >= this.offset) {
						switch (this.align) {
						case 1: {
							drawWidth = x + (this.width - this.owner.font.stringWidth(line))
									/ 2;
							break;
						}
						case 2: {
							drawWidth = x + this.width - 2 - this.owner.font.stringWidth(line);
							break;
						}
						case 0: {
							drawWidth = x + 2;
							break;
						}
						default:
						}
						gc.drawString(line, drawWidth, TextItem.textBaseline(this.owner.font, py),
								Graphics.TOP | Graphics.LEFT);
						// Bit 0 of textStyle underlines unselected menu entries. The row still
						// advances one font height in total.
						if ((this.owner.textStyle & 1) != 0) {
							// underline
							py += this.owner.font.getHeight() - 1;
							gc.drawLine(drawWidth, py, drawWidth
									+ this.owner.font.stringWidth(line), py);
							py++;
						} else {
							py += this.owner.font.getHeight();
						}
					}
				}
			}
			break;
		}
		case 3: {
			int py = y;
			int px = x;
			// Scrolled rows are cut from the top of the image in font-height steps.
			int offs = this.offset * this.owner.font.getHeight();
			switch (this.align) {
			case 0: {
				px = x;
				break;
			}
			case 1: {
				px = x + (this.width - this.image.getWidth()) / 2;
				break;
			}
			case 2: {
				px = x + this.width - this.image.getWidth();
				break;
			}
			}
			ClippedImage.drawClipped(gc, this.image,
					0, offs, this.image.getWidth(), this.image.getHeight() - offs,
					px, py);
			break;
		}
		default:
		}
	}

	/**
	 * @param entry
	 * @return the kind of entry
	 */
	static int kindOf(Entry entry) {
		return entry.kind;
	}

	/**
	 * @param entry
	 * @return the secondary string
	 */
	static String secondaryOf(Entry entry) {
		return entry.secondary;
	}
}
// EOF
