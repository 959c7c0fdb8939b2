package se.norlefen.aclient.items;

public interface Layoutable {
    /**
     * Receives the width to lay out for.
     */
    public void layout(int width);
    public int getKind();
    public boolean isVisible();
    public boolean isSelectable();
}
