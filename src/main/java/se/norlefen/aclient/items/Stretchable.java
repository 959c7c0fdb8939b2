package se.norlefen.aclient.items;

/**
 * Items that share the height their container has left, taking at least their minimum height.
 */
public interface Stretchable {

  boolean isStretchable();
  int getMinHeight();

}
