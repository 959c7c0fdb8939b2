package se.norlefen.aclient.items;

public interface Scrollable2 {
    /**
     * Takes the scroll direction; TextItem ignores it.
     */
    public boolean canScroll(boolean up);
    public boolean scrollUp();
    public boolean scrollDown();
}
