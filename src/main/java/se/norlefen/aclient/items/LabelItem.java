package se.norlefen.aclient.items;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.norlefen.aclient.AppCanvas;

/**
 * Extra menu label item. Shows up as one large textarea
 */
public class LabelItem extends Item implements ItemFactory {
	protected Image image = null;
	protected String[] topLines = null;
	protected String title = null;
	protected String[] bottomLines = null;
	/**
	 * 0xffffffff is -1 as an int, which paint treats as unset.
	 */
	protected int bgColor = 0xffffffff;
	protected int fgColor = 0xffffffff;
	protected int borderColor = 0xffffffff;
	protected int focusBgColor = 0xffffffff;
	protected int focusFgColor = 0xffffffff;
	// Don't draw separator if this is -1
	protected int separatorColor = 0xffffffff;
	// If bit 0 is set, the image is drawn to the left of the title and text.
	// Otherwise the image is drawn between the top and bottom text.
	protected int layoutFlags = 0;
	protected Font font;

	/**
	 * Generic constructor
	 */
	public LabelItem() {
		this.font = AppCanvas.getInstance().plainFont;
	}

	/**
	 * Create by a job vector
	 * 
	 * @param v
	 */
	public LabelItem(Vector v) {
		// Element 1 is an optional Image, then top text, title, bottom text, background,
		// foreground and id. Separator, border, the two focus colors and layout flags follow
		// optionally. Index 11 is read whenever 10 is present.
		this.font = AppCanvas.getInstance().plainFont;
		if (v.elementAt(1) instanceof Image) {
			this.image = (Image) v.elementAt(1);
		}
		String text1 = v.elementAt(2).toString();
		this.title = v.elementAt(3).toString();
		String text2 = v.elementAt(4).toString();
		this.bgColor = Integer.parseInt(v.elementAt(5).toString());
		this.fgColor = Integer.parseInt(v.elementAt(6).toString());
		this.id = Integer.parseInt(v.elementAt(7).toString());
		if (v.size() > 8) {
			this.separatorColor = Integer.parseInt(v.elementAt(8).toString());
		}
		if (v.size() > 9) {
			this.borderColor = Integer.parseInt(v.elementAt(9).toString());
		}
		if (v.size() > 10) {
			this.focusBgColor = Integer.parseInt(v.elementAt(10).toString());
			this.focusFgColor = Integer.parseInt(v.elementAt(11).toString());
		}
		if (v.size() > 12) {
			this.layoutFlags = Integer.parseInt(v.elementAt(12).toString());
		}
		// An unset width falls back to the canvas width less getScrollBarWidth().
		if (this.width == 0) {
			this.width = AppCanvas.width - AppCanvas.getInstance().getScrollBarWidth();
		}
		// This leaves a 2 pixel margin. With bit 0 and an image, its width and a 2 pixel gap also
		// come off.
		int strWidth = this.width - 2;
		if ((this.layoutFlags & 0x01) != 0) {
			if (this.image != null) {
				strWidth -= this.image.getWidth() + 2;
			}
		}
		this.topLines = TextItem.wrapText(this.font, text1, strWidth);
		this.bottomLines = TextItem.wrapText(this.font, text2, strWidth);
		// For example, 2 top and 1 bottom lines with font 12 give 3*12+2 = 38.
		this.height = (this.topLines.length + this.bottomLines.length)
				* this.font.getHeight() + 2;
		// An image below the text adds its height plus 2 for the 1 pixel gaps paint leaves. A side
		// image adds a row for the title, and the height is at least the image's.
		if ((this.layoutFlags & 0x01) == 0) {
			if (this.image != null) {
				this.height += this.image.getHeight() + 2;
			}
		} else {
			this.height += this.font.getHeight();
			if (this.image != null) {
				this.height = Math.max(this.height, this.image.getHeight());
			}
		}
	}

	public int getType() {
		return 12;
	}

	public Item createItem(Vector v) {
		return new LabelItem(v);
	}

	public void paint(Graphics g) {
		int bg = this.bgColor;
		int fg = this.fgColor;
		int px;
		int py;
		// Focus colors replace the normal ones only when not -1.
		if (this.focused) {
			if (this.focusBgColor != -1) {
				bg = this.focusBgColor;
			}
			if (this.focusFgColor != -1) {
				fg = this.focusFgColor;
			}
		}
		if (bg != -1) {
			g.setColor(bg);
			g.fillRect(this.x, this.y, this.width, this.height);
		}
		g.setColor(fg);
		g.setFont(this.font);
		// Start at top of cell
		if ((this.layoutFlags & 0x01) == 0) {
			px = this.x + 2;
			py = TextItem.textBaseline(this.font, this.y);
			for (int index = 0; index < this.topLines.length; index++) {
				// Top label
				g.drawString(this.topLines[index], px, py, Graphics.TOP
						| Graphics.LEFT);
				py += this.font.getHeight();
			}
			if (this.image != null) {
				// Put the image below the label
				py++;
				g.drawImage(this.image, px, py, Graphics.TOP | Graphics.LEFT);
				// Skip the gap
				py += this.image.getHeight() + 1;
			}
			// Bottom label
			for (int index = 0; index < this.bottomLines.length; index++) {
				// Bottom label
				g.drawString(this.bottomLines[index], px, py, Graphics.TOP
						| Graphics.LEFT);
				py += this.font.getHeight();
			}
		} else {
			px = this.x + 2;
			if (this.image != null) {
				py = this.y + (this.height - this.image.getHeight()) / 2;
				g.drawImage(this.image, px, py, Graphics.TOP | Graphics.LEFT);
				px += this.image.getWidth() + 2;
			}
			py = TextItem.textBaseline(this.font, this.y);
			g.drawString(this.title, px, py, Graphics.TOP | Graphics.LEFT);
			py += this.font.getHeight();
			for (int index = 0; index < this.topLines.length; index++) {
				g.drawString(this.topLines[index], px, py, Graphics.TOP
						| Graphics.LEFT);
				py += this.font.getHeight();
			}
			// Bottom labels
			for (int index = 0; index < this.bottomLines.length; index++) {
				g.drawString(this.bottomLines[index], px, py, Graphics.TOP
						| Graphics.LEFT);
				py += this.font.getHeight();
			}
		}
		if (this.separatorColor != -1) {
			if (this.focused) {
				if (this.borderColor != -1) {
					// Draw the double border box
					g.setColor(this.borderColor);
					// The box stops short so the separator on the last row stays visible.
					g.drawRect(this.x, this.y, this.width - 1, this.height - 2);
					g.drawRect(this.x + 1, this.y + 1, this.width - 3, this.height - 4);
				}
			}
			// Draw the separator
			g.setColor(this.separatorColor);
			g.drawLine(this.x, this.y + this.height - 1, this.x + this.width - 1,
					this.y + this.height - 1);
		} else if (this.focused) {
			if (this.borderColor != -1) {
				// Draw the double border box
				g.setColor(this.borderColor);
				g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
				g.drawRect(this.x + 1, this.y + 1, this.width - 3, this.height - 3);
			}
		}
	}
}
// EOF
