package se.norlefen.aclient.items;

/**
 * Supplies a current value together with its flags.
 */
public interface ValueSource
{
	public Object getValue();
	public int getFlags();
}
