package se.norlefen.aclient.items;

/**
 * Items that scroll their own content, ahead of the container that holds them.
 */
public interface ContentScrollable {
    /**
     * With deep set, a container also counts a child that can scroll; other items ignore it.
     */
    public boolean canScroll(boolean deep);
    public boolean scrollUp();
    public boolean scrollDown();
}
