package se.norlefen.aclient.items;

/**
 * Items whose selection, focus and visibility are set from outside.
 */
public interface Focusable
{
	public void setSelected(boolean yes);
	public void setFocused(boolean yes);
	public void setVisible(boolean yes);
	public boolean isEnabled();
}
