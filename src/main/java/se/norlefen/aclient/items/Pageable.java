package se.norlefen.aclient.items;

/**
 * Reports whether more entries follow and how many are held.
 */
public interface Pageable {

  boolean hasMore();
  int getCount();

}
