package se.norlefen.aclient.items;

/**
 * Supplies a current value together with an integer index.
 */
public interface ValueSource
{
	public Object getValue();
	public int getIndex();
}
