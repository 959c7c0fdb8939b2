package se.norlefen.aclient.items;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.norlefen.aclient.EventSink;
import se.norlefen.aclient.Request;

/**
 * The item base class
 */
public abstract class Item {
	/**
	 * The key a container focuses the item by, set from the item's data as LabelItem does. It is
	 * separate from any getType constant.
	 */
	protected int id = 0;
	protected int x = 0;
	protected int y = 0;
	protected int width = 0;
	protected int height = 0;

	protected boolean focused = false;
	protected boolean selectable = false;
	protected boolean visible = true;

	protected Request menu = null;
	protected Object data = null;

	/**
	 * Paint this item
	 * 
	 * @param g
	 */
	public abstract void paint(Graphics g);

	/**
	 * Set the item id
	 */
	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	/**
	 * Set the position
	 * 
	 * @param x
	 * @param y
	 */
	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getX() {
		return this.x;
	}

	public int getY() {
		return this.y;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	/**
	 * @return true if the item can open a new screen
	 */
	public boolean hasMenu() {
		return (this.menu != null);
	}

	/**
	 * Set whether this item has the focus
	 */
	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Returns whether this part can be drawn
	 */
	public boolean isVisible() {
		return this.visible;
	}

	/**
	 * Set a menu to go to when selecting this item.
	 */
	public void setMenu(Request menu) {
		this.menu = menu;
	}

	/**
	 * Get the menu to go to when selecting this item.
	 */
	public Request getMenu() {
		return this.menu;
	}

	/**
	 * Set a custom data object associated with an item
	 */
	public void setData(Object obj) {
		this.data = obj;
	}

	/**
	 * Get a custom data object associated with an item
	 */
	public Object getData() {
		return this.data;
	}

	/**
	 * called when a given item is selected
	 * 
	 * @return true if event is consumed
	 */
	public boolean onAction(int action, EventSink sink) {
		// FIRE dispatches the menu with code 0. It always returns false, so the action is not
		// reported as consumed.
		Request menu = getMenu();
		switch (action) {
		case Canvas.FIRE: {
			if (menu != null) {
				sink.dispatch(0, menu);
			}
			break;
		}
		default: {
		}
		}
		return false;
	}

	/**
	 * Draggging and pressing upon an item
	 */
	public boolean handlePointer(int x, int y, int action, EventSink sink) {
		// Only a press, action 0, triggers the item's action; drags and other events are ignored.
		if (action == 0) {
			return onAction(Canvas.FIRE, sink);
		}
		return false;
	}

	/**
	 * For debugging purposes...
	 * 
	 * @param indent
	 */
	public String describe(int indent) {
		return toString();
	}
}
// EOF
