/*
 * Pairs a numeric item type code with a builder that makes that item from a parameter vector.
 */
package se.norlefen.aclient.items;

import java.util.Vector;

public interface ItemFactory {

public int getType();
public Item createItem(Vector param);
}
