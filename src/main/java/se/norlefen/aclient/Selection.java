package se.norlefen.aclient;

/**
 * Where a container stood when it lost focus: the key of its focused item and of its top item,
 * so that showing the form again restores both. A key of 0 means none.
 */
public class Selection
{
    public ScrollContainer owner = null;
    public int focusKey = 0;
    public int topKey = 0;

    public Selection(ScrollContainer pOwner)
    {
        owner = pOwner;
    }
}
