package se.norlefen.aclient.items;

/**
 * Items that the overlay's animation tick advances.
 */
public interface Animated {
	boolean animate();
}
