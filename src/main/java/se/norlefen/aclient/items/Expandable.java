package se.norlefen.aclient.items;

/**
 * Items that expand and collapse from outside.
 */
public interface Expandable
{
	public void expand(boolean all);
	public void collapse(boolean all);
	public void toggle(boolean all);
	public boolean isExpanded();
}
