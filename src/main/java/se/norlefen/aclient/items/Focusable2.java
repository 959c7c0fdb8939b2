package se.norlefen.aclient.items;

/**
 * A single query an item answers about whether it can take focus.
 */
public interface Focusable2 {
	boolean isFocusable();
}
