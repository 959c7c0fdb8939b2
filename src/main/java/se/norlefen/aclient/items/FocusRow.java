package se.norlefen.aclient.items;

/**
 * A row of children among which LEFT and RIGHT move the focus.
 */
public interface FocusRow {
    public void setFocusIndex(int index);
    public int getFocusIndex();
    public boolean focusPrevious();
    public boolean focusNext();
}
