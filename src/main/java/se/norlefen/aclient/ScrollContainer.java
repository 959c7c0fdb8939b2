/*
 * Lays out a vertical list of items inside an optional border and padding, paints the part from
 * topIndex down, and draws a scroll bar when the container scrolls itself and has focus. setItems
 * loads the list, gives unkeyed items negative keys, measures the content, sizes or aligns the box
 * and picks the focused item. A Selection shared with the caller records a focus key and a top
 * key, so focus and scroll position survive a refocus or reload. Key scrolling first lets a
 * focused nested scroller move, then moves focus between items with menus, and only then moves
 * topIndex. Pointer input either drives the scroll bar or focuses the tapped item.
 */
package se.norlefen.aclient;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.norlefen.aclient.items.Expandable;
import se.norlefen.aclient.items.Item;
import se.norlefen.aclient.items.FocusRow;
import se.norlefen.aclient.items.Stretchable;
import se.norlefen.aclient.items.Scrollable;
import se.norlefen.aclient.items.ContentScrollable;

/**
 * Vertical container of items with scrolling, a scroll bar and focus handling.
 * 
 */
public class ScrollContainer 
extends Item 
implements ContentScrollable, Stretchable 
{
    
    /**
     * Null until setItems runs. Many methods index it with no null check, so setItems must come
     * first; paint, setFocused and layoutChildren return early on null.
     */
    protected Item[] items = null;
    /**
     * -1 means no fill. When it equals borderColor, paint draws a single fill and no separate
     * border.
     */
    protected int fillColor = -1;
    /**
     * Last height given to setSize, 0 until then. With alignment flags set, setItems before
     * setSize therefore computes a height of 0, raised only by minHeight.
     */
    protected int maxHeight = 0;
    protected int minHeight = 0;
    /**
     * Sum of plain item heights from measureContent, without padding; paint divides by it to size
     * and place the thumb.
     */
    protected int contentHeight = 0;
    /**
     * Written by paint and read by handlePointer to hit-test the thumb, so they hold the last
     * painted bar.
     */
    protected int thumbY = 0;
    protected int thumbHeight = 0;
    /**
     * Distance from the top and bottom of the view inside which the find-focusable searches will
     * not move focus to an item.
     */
    protected int scrollMargin = 20;
    protected int borderColor = 0;
    protected int padding = 0;
    /**
     * 0 when no thumb drag is active. After a touch lands on the thumb it counts drag events, and
     * only every fourth one scrolls.
     */
    protected int dragCount = 0;
    protected int dragStartY = 0;
    protected Selection selection = null;
    /**
     * -1 when nothing is focused, otherwise an index into items.
     */
    protected int focusIndex = -1;
    /**
     * Index of the first item painted; every item above it is scrolled out of view.
     */
    protected int topIndex = 0;
    protected boolean updating = false;
    /**
     * True when the content overflows and this container scrolls by moving topIndex. The overflow
     * checks can only set it while fitsContent is true.
     */
    protected boolean scrollable = false;
    /**
     * Cleared in setItems when any item is ContentScrollable, so a container holding a nested
     * scroller never scrolls itself.
     */
    protected boolean fitsContent = true;
    /**
     * Set by scrollUp and scrollDown to whether the items from topIndex down fit. It stops further
     * view movement in scrollDown, lets every later item take focus, and pins the thumb to the
     * bottom.
     */
    protected boolean atEnd = false;
    protected boolean stretchable = false;
    /**
     * These defaults come from the AppCanvas singleton when the object is built, before any
     * constructor body runs, so getInstance must already return a canvas.
     */
    protected int scrollBarWidth = AppCanvas.getInstance().getScrollBarWidth();
    protected int minThumbHeight = AppCanvas.getInstance().getMinThumbHeight();
    protected int thumbColor = AppCanvas.getInstance().getThumbColor();
    protected int scrollBarColor = AppCanvas.getInstance().getScrollBarColor();
    /**
     * 20 is 0x14, so neither 0x20 nor 0x02 is set and by default setItems skips the
     * shrink-and-align step.
     */
    protected int alignFlags = 20;
    
    public ScrollContainer() {}
    
    public ScrollContainer(boolean pStretchable) 
    {
        stretchable = pStretchable;
    }
    

    /**
     * Keeps the canvas defaults for the scroll bar; fillColor stays -1, so only the border color
     * is filled.
     */
    public ScrollContainer(int pAlignFlags, int pBorderColor, int pPadding) 
    {
        alignFlags = pAlignFlags;
        borderColor = pBorderColor;
        padding = pPadding;
    }
    

    public ScrollContainer(int pFillColor, int pScrollBarWidth, int pMinThumbHeight, int pScrollBarColor, int pThumbColor) 
    {
        fillColor = pFillColor;
        scrollBarWidth = pScrollBarWidth;
        minThumbHeight = pMinThumbHeight;
        scrollBarColor = pScrollBarColor;
        thumbColor = pThumbColor;
    }
    

    public ScrollContainer(int pFillColor, int pScrollBarWidth, int pMinThumbHeight, int pScrollBarColor, int pThumbColor, int pAlignFlags, int pBorderColor, int pPadding) 
    {
        fillColor = pFillColor;
        scrollBarWidth = pScrollBarWidth;
        minThumbHeight = pMinThumbHeight;
        scrollBarColor = pScrollBarColor;
        thumbColor = pThumbColor;
        alignFlags = pAlignFlags;
        borderColor = pBorderColor;
        padding = pPadding;
    }
    
    public void setPadding(int pPadding) 
    {
        padding = pPadding;
    }
    

    public int getPadding() 
    {
        return padding;
    }
    


    /**
     * borderColor is not touched, and making fillColor equal to it switches paint to the
     * single-fill branch.
     */
    public void setColors(int pFillColor, int pScrollBarColor, int pThumbColor) 
    {
        fillColor = pFillColor;
        scrollBarColor = pScrollBarColor;
        thumbColor = pThumbColor;
    }
    

    /**
     * Adds getHeight of every item and ignores the visible heights of Scrollable items. It can
     * turn scrollable on but never off, and only while fitsContent holds. Example: height 100,
     * padding 5 and items of 40 and 70 give 110, which is more than 90, so scrollable becomes
     * true.
     */
    public int measureContent() 
    {
        int h = 0;
        for (int i = 0; i < items.length; i++) 
        {
            Item item = items[i];
            h += item.getHeight();
        }
        if (h > height - padding * 2) 
        {
            if (fitsContent && !scrollable)
                scrollable = true;
        }
        return h;
    }
    

    /**
     * Adds this container's Selection first, then walks direct ScrollContainer children depth
     * first in item order. Each nested container adds its own Selection and those of its children.
     */
    public void collectSelections(Vector pSelections) 
    {
        pSelections.addElement(selection);
        for (int i = 0; i < items.length; i++) 
        {
            Item item = items[i];
            if (item instanceof ScrollContainer) 
            {
                ((ScrollContainer)item).collectSelections(pSelections);
            }
        }
    }
    
    public Item[] getItems() 
    {
        return items;
    }
    


    /**
     * The caller's Selection becomes this container's own, so later focus and scroll changes write
     * back into it. A focusKey of 0 counts as none saved and focuses the first item with a menu.
     */
    public void setItems(Item[] pItems, Selection pSelection) 
    {
        selection = pSelection;
        if (pSelection != null && pSelection.focusKey != 0)
            setItems(pItems, pSelection.focusKey);
        else
            setItems(pItems, -2);
        // This must run after setItems, because the reset there puts topIndex back to 0.
        // An unknown topKey gives -1, which is clamped to 0.
        if (pSelection != null)
            topIndex = Math.max(0, indexOfKey(pSelection.topKey));
    }
    

    /**
     * pKey is a key or one of these codes: -1 focuses nothing, -2 the first item with a menu, -3
     * the last. -4 keeps focus and top position and does not refocus.
     */
    public void setItems(Item[] pItems, int pKey) 
    {
        // Items with key 0 get negative keys. The counter starts below the lowest existing negative
        // key, or at -5 if none is lower, and drops by one per item position. Three unkeyed items
        // become -5, -6 and -7.
        int order = -5;
        // From here on selection is never null, which scrollUp, scrollDown and setFocused rely
        // on.
        if (selection == null)
            selection = new Selection(this);
        // While updating is true, paint draws nothing, so a half-built list is never painted.
        updating = true;
        // fitsContent, scrollable and atEnd are always reset so the code below can recompute them.
        // focusIndex and topIndex are kept only for key -4.
        reset(pKey != -4);
        items = pItems;
        for (int i = 0; i < pItems.length; i++) 
        {
            Item item = pItems[i];
            if (item.getId() < 0) 
            {
                order = Math.min(order, item.getId() - 1);
            }
        }
        for (int i = 0; i < pItems.length; i++) 
        {
            Item item = pItems[i];
            if (item.getId() == 0) 
            {
                item.setId(order);
            }
            // A child that can scroll also clears scrollable, which measureContent cannot turn
            // back on because fitsContent is now false.
            if (item instanceof ContentScrollable) 
            {
                fitsContent = false;
                if (((ContentScrollable)item).canScroll(true))
                    scrollable = false;
            }
            // order drops for every position, keyed or not, so assigned keys follow positions.
            // Example: unkeyed, key 7, unkeyed, with no negative keys, gives -5 and -7 to the
            // unkeyed items.
            order--;
        }
        contentHeight = measureContent();
        // If stretchable is false, the container takes its content height and never scrolls. If
        // true, it keeps the height from setSize, and isStretchable tells a parent to share
        // leftover space with it.
        if (!stretchable) 
        {
            height = contentHeight;
            scrollable = false;
        }
        // 0x20 places the box so it ends at maxHeight, measured from y 0 rather than from the
        // current y. 0x02 moves it down by half the spare space; 0x20 wins if both are set.
        // Example: maxHeight 200, content 100 and padding 10 give height 120. With 0x20 the new y
        // is 80; with 0x02, y grows by 40.
        if ((alignFlags & 0x22) != 0) 
        {
            height = Math.min(maxHeight, contentHeight + padding * 2);
            if (minHeight > 0)
                height = Math.max(minHeight, height);
            if ((alignFlags & 0x20) != 0)
                setPosition(x, maxHeight - height);
            else
                setPosition(x, y + (maxHeight - height) / 2);
            scrollable = false;
            if (contentHeight > height - padding * 2) 
            {
                if (fitsContent)
                    scrollable = true;
            }
        }
        if (pKey != -4) 
        {
            focusItem(pKey);
        }
        // topIndex is 0 here unless pKey is -4.
        for (int i = topIndex + 1; i < pItems.length; i++) 
        {
            Item item = pItems[i];
            // Only items below the top one are reset; the top item keeps its inner scroll
            // position.
            if (item instanceof Scrollable)
                ((Scrollable)item).resetScroll();
        }
        
        updating = false;
    }
    
    /**
     * Linear scan that returns the first index whose getId equals pId, or -1.
     */
    private int indexOfKey(int pId) 
    {
        int j = -1;
        for (int i = 0; i < items.length; i++) 
        {
            Item item = items[i];
            if (item.getId() == pId) 
            {
                j = i;
                break;
            }
        }
        return j;
    }
    

    public void setMinHeight(int minHeight) 
    {
        this.minHeight = minHeight;
    }
    

    /**
     * A parent's layoutChildren uses this as the minimum height, so a stretchable container never
     * gets less than minHeight.
     */
    public int getMinHeight() 
    {
        return minHeight;
    }
    

    /**
     * maxHeight caps child sizes in layoutChildren and the aligned height in setItems.
     */
    public void setSize(int pWidth, int pHeight) 
    {
        // Overflow is judged again from the contentHeight of the last setItems; the items are not
        // measured again.
        super.setSize(pWidth, pHeight);
        maxHeight = pHeight;
        scrollable = false;
        if (contentHeight > pHeight - padding * 2) 
        {
            if (fitsContent)
                scrollable = true;
        }
    }
    


    public boolean isStretchable() 
    {
        return stretchable;
    }
    
    public void setStretchable(boolean pStretchable) 
    {
        stretchable = pStretchable;
    }
    

    /**
     * Fixed items are sized first, at their own height capped by maxHeight. Stretchable items then
     * split what is left and get at least their getMinHeight. Example: height 300, padding 10, fixed
     * items 80 and 60 leave 140, so two stretchable items get 70 each.
     */
    protected void layoutChildren(int pContentWidth, int pContentHeight) 
    {
        if (items == null)
            return;
        int remainingHeight = pContentHeight - padding * 2;
        int stretchableCount = 0;
        for (int i = 0; i < items.length; i++) 
        {
            Item item = items[i];
            if (item instanceof Stretchable && ((Stretchable)item).isStretchable())
                stretchableCount++;
            else 
            {
                // A child that throws while resizing is skipped, but its current height still
                // counts against the space left.
                try 
                {
                    item.setSize(pContentWidth, Math.min(maxHeight, item.getHeight()));
                } 
                catch (Exception ex) {}
                remainingHeight -= item.getHeight();
            }
        }
        if (stretchableCount > 0) 
        {
            // Integer division drops the remainder. When the fixed items use up the space, perItem
            // is 0 or less, and each stretchable item falls back to its getMinHeight.
            int perItem = remainingHeight / stretchableCount;
            for (int i = 0; i < items.length; i++) 
            {
                Item item = items[i];
                if (item instanceof Stretchable) 
                {
                    Stretchable stretching = (Stretchable)item;
                    if (stretching.isStretchable()) 
                    {
                        try 
                        {
                            item.setSize(pContentWidth, 
                                Math.max(perItem, stretching.getMinHeight()));
                        } 
                        catch (Exception ex) {}
                    }
                }
            }
        }
    }
    

    public void paint(Graphics g) 
    {
        int actualWidth;
        if (items == null)
            return;
        if (updating)
            return;
        // The bar takes its width from the right only while focused, so an unfocused scrollable
        // container lays its children out at full width.
        if (scrollable && focused)
            actualWidth = width - scrollBarWidth;
        else
            actualWidth = width;
        int contentWidth = actualWidth - padding * 2;
        // With different colors the whole box is filled with borderColor, then the area inset by
        // padding with fillColor. With equal colors there is one fill. A fillColor of -1 skips the
        // inner fill in both branches.
        if (borderColor != fillColor) 
        {
            g.setColor(borderColor);
            g.fillRect(x, y, width, height);
            if (fillColor != -1) 
            {
                g.setColor(fillColor);
                g.fillRect(x + padding, y + padding, 
                    width - padding * 2, height - padding * 2);
            }
        }
        else 
        {
            if (fillColor != -1) 
            {
                g.setColor(fillColor);
                g.fillRect(x, y, width, height);
            }
        }
        if (items.length == 0)
            return;
        // Children are sized again on every paint. The full height is passed, and layoutChildren
        // subtracts the padding itself.
        layoutChildren(contentWidth, height);
        int scrollOffset = 0;
        // scrollOffset is the content hidden above the view: the full heights of items before
        // topIndex plus the scrolled-off part of a Scrollable top item. Example: two items of 50
        // above and a top Scrollable of 80 showing 30 give 150.
        for (int i = 0; i <= topIndex; i++) 
        {
            Item item = items[i];
            if (i == topIndex) 
            {
                if (item instanceof Scrollable) 
                {
                    Scrollable scrollable = (Scrollable)item;
                    scrollOffset += item.getHeight() - 
                    scrollable.getVisibleHeight(false);
                }
            }
            else 
                scrollOffset += item.getHeight();
        }
        int itemY = padding;
        for (int i = topIndex; i < items.length; i++) 
        {
            Item item = items[i];
            // Positions are absolute, inset by padding from this container's origin, and
            // handlePointer reads them back for hit tests.
            item.setPosition(x + padding, y + itemY);
            try 
            {

                // A child that throws while painting is skipped and the items after it still
                // paint.
                item.paint(g);
            } 
            catch (Exception ex) {}
            int visibleH;

            if (item instanceof Scrollable) 
            {
                Scrollable scrollable = (Scrollable)item;
                visibleH = scrollable.getVisibleHeight(false);
            }
            else 
                visibleH = item.getHeight();
            itemY += visibleH;
            // Painting stops after the first item whose bottom reaches height minus twice the
            // padding.
            if (itemY >= height - padding * 2)
                break;
        }
        if (scrollable && focused) 
        {
            g.setColor(scrollBarColor);
            g.fillRect(x + width - scrollBarWidth, y, scrollBarWidth, height);
            // The thumb is the visible share of the content scaled to the bar height, then raised
            // to minThumbHeight. Example: height 100 and contentHeight 400 give 25, or 30 if
            // minThumbHeight is 30.
            thumbHeight = height * height / contentHeight;
            thumbHeight = Math.max(minThumbHeight, thumbHeight);
            int thumbTopPos;
            // At the end the thumb sits at the very bottom. Otherwise its top is scrollOffset
            // scaled the same way, kept between padding and the lowest full-thumb position.
            // Example: offset 150 of 400 over height 100 gives 37.
            if (atEnd)
                thumbTopPos = height - thumbHeight;
            else 
            {
                thumbTopPos = height * scrollOffset / contentHeight;
                thumbTopPos = Math.max(padding, Math.min(thumbTopPos, height - thumbHeight));
            }
            // Stored in absolute coordinates so handlePointer can compare it with pointer
            // positions.
            thumbY = y + thumbTopPos;
            g.setColor(thumbColor);
            g.fillRect(x + width - scrollBarWidth, y + thumbTopPos, scrollBarWidth, thumbHeight);
        }
    }

    
    /**
     * A container counts as having a menu, and so as focusable to a parent, if any child has one
     * or if it scrolls itself.
     */
    public boolean hasMenu() 
    {
        boolean popup = false;
        for (int i = 0; i < items.length; i++) 
        {
            Item item = items[i];
            if (item.hasMenu()) 
            {
                popup = true;
                break;
            }
        }
        if (!popup)
            popup = scrollable;
        return popup;
    }
    

    /**
     * A shallow call asks only whether this container scrolls itself. A deep call also asks each
     * ContentScrollable child, recursively, and stops at the first yes.
     */
    public boolean canScroll(boolean pDeep) 
    {
        boolean scrollable = false;
        if (this.scrollable)
            return true;
        if (pDeep) 
        {
            for (int i = 0; i < items.length; i++) 
            {
                Item item = items[i];
                if (item instanceof ContentScrollable && ((ContentScrollable)item).canScroll(pDeep)) 
                {
                    scrollable = true;
                    break;
                }
            }
        }
        return scrollable;
    }
    
    /**
     * When the focused item is a nested ScrollContainer, the whole move goes to it and this view
     * stays put. Otherwise scrollUp repeats until it reports no change. The result tells only
     * whether the first step moved anything.
     */
    public boolean moveToTop() 
    {
        boolean scrolled = false;
        if (focusIndex >= 0 && focusIndex < items.length && items[focusIndex] instanceof ScrollContainer) 
        {
            scrolled = ((ScrollContainer)items[focusIndex]).moveToTop();
        }
        else 
        {
            scrolled = scrollUp();
            while (scrollUp())
                ;
        }
        return scrolled;
    }
    

    /**
     * Mirror of moveToTop using scrollDown.
     */
    public boolean moveToBottom() 
    {
        boolean scrolled = false;
        if (focusIndex >= 0 && focusIndex < items.length && items[focusIndex] instanceof ScrollContainer) 
        {
            scrolled = ((ScrollContainer)items[focusIndex]).moveToBottom();
        }
        else 
        {
            scrolled = scrollDown();
            while (scrollDown())
                ;
        }
        return scrolled;
    }
    
    /**
     * True only when topIndex is 0 and, if that item is Scrollable, its getVisibleHeight(true)
     * equals its getVisibleHeight(false).
     */
    private boolean isAtTop() 
    {
        boolean sameH = topIndex == 0;
        if (sameH && items[topIndex] instanceof Scrollable) 
        {
            Scrollable scrollable = (Scrollable)items[topIndex];
            sameH = scrollable.getVisibleHeight(true) == scrollable.getVisibleHeight(false);
        }
        return sameH;
    }
    
    /**
     * Adds visible heights from topIndex down and returns false as soon as the sum passes height
     * minus twice the padding. Example: height 100, padding 0 and items of 40, 40 and 30 reach
     * 110, so it returns false.
     */
    private boolean remainingFits() 
    {
        boolean fits = true;
        int remainingH = 0;
        for (int i = topIndex; i < items.length; i++) 
        {
            Item item = items[i];
            if (item instanceof Scrollable) 
            {
                Scrollable scrollable = (Scrollable)item;
                remainingH += scrollable.getVisibleHeight(false);
            }
            else 
                remainingH += item.getHeight();
            if (remainingH > height - padding * 2) 
            {
                fits = false;
                break;
            }
        }
        return fits;
    }
    
    /**
     * Looks only between topIndex and focusIndex and returns the last item with a menu above the
     * focus, or -1. Items whose top lies less than scrollMargin below the view's top are skipped
     * unless isAtTop holds. Example: margin 20 and items 15 and 30 tall: the first two tops, at 0
     * and 15, are skipped and the item at 45 qualifies. Returns -1 at once when focusIndex is 0 or
     * less.
     */
    private int findPrevFocusable() 
    {
        int index = -1;
        if (focusIndex <= 0)
            return index;
        int h = 0;
        int visibleH = 0;
        boolean isTop = isAtTop();
        for (int i = topIndex; i < focusIndex; i++) 
        {
            if (items[i] instanceof Scrollable) 
            {
                Scrollable scrollable = (Scrollable)items[i];
                visibleH = scrollable.getVisibleHeight(false);
            }
            else 
                visibleH = items[i].getHeight();
            h += visibleH;
            if (isTop || h - visibleH >= scrollMargin) 
            {
                if (items[i].hasMenu())
                    index = i;
            }
        }
        return index;
    }
    

    /**
     * Walks from topIndex adding visible heights, and returns the first item after focusIndex that
     * has a menu and ends more than scrollMargin above the inner bottom. The first item past that
     * line ends the search with -1, unless atEnd is set. Example: height 200, padding 0 and margin
     * 20 accept an item ending at 170; one ending at 185 stops the search.
     */
    private int findNextFocusable() 
    {
        int index = -1;
        if (focusIndex >= items.length - 1)
            return index;
        int h = 0;
        for (int i = topIndex; i < items.length; i++) 
        {
            if (items[i] instanceof Scrollable) 
            {
                Scrollable scrollable = (Scrollable)items[i];
                h += scrollable.getVisibleHeight(false);
            }
            else 
                h += items[i].getHeight();
            if (atEnd || h < height - padding * 2 - scrollMargin) 
            {
                if (i > focusIndex) 
                {
                    if (items[i].hasMenu()) 
                    {
                        index = i;
                        break;
                    }
                }
            }
            else 
                break;
        }
        return index;
    }
    

    /**
     * Tries in order: let the focused ContentScrollable scroll, move focus to an earlier visible
     * item with a menu, page the top Scrollable up if it has more than one page, then decrement
     * topIndex. After the view moves, focus is pulled to a newly qualifying item and atEnd is
     * recomputed. items must not be empty, since items[topIndex] is always read.
     */
    public boolean scrollUp() 
    {
        boolean scrolled = false;
        if (focusIndex >= 0 && focusIndex < items.length) 
        {
            Item item = items[focusIndex];
            if (item instanceof ContentScrollable) 
            {
                if (((ContentScrollable)item).scrollUp())
                    return true;
            }
            int nextI = findPrevFocusable();
            if (nextI >= 0) 
            {
                setFocusedItem(items[nextI]);
                return true;
            }
        }
        Item topItem = items[topIndex];
        if (topItem instanceof Scrollable) 
        {
            Scrollable topScroller = (Scrollable)topItem;
            if (topScroller.getPages() > 1) 
            {
                if (topScroller.scrollUp())
                    scrolled = true;
            }
        }
        if (!scrolled && topIndex > 0) 
        {
            topIndex--;
            // The top position is saved as a key so setItems and setFocused can restore it after
            // the list changes.
            selection.topKey = items[topIndex].getId();
            scrolled = true;
        }
        if (scrolled) 
        {
            if (focusIndex >= 0) 
            {
                int nextI = findPrevFocusable();
                if (nextI >= 0) 
                {
                    setFocusedItem(items[nextI]);
                }
            }
            atEnd = remainingFits();
        }
        return scrolled;
    }
    

    /**
     * Mirror of scrollUp, except that atEnd is refreshed first. Once the remaining items fit, only
     * in-item scrolling and focus moves still happen, so the view stops moving once the items from
     * topIndex down fit.
     */
    public boolean scrollDown() 
    {
        boolean scrolled = false;
        atEnd = remainingFits();
        if (focusIndex >= 0 && focusIndex < items.length) 
        {
            Item item = items[focusIndex];
            if (item instanceof ContentScrollable) 
            {
                if (((ContentScrollable)item).scrollDown())
                    return true;
            }
            int nextI = findNextFocusable();
            if (nextI >= 0) 
            {
                setFocusedItem(items[nextI]);
                return true;
            }
        }
        if (atEnd)
            return false;
        Item topItem = items[topIndex];
        if (topItem instanceof Scrollable) 
        {
            Scrollable topScroller = (Scrollable)topItem;
            if (topScroller.getPages() > 1) 
            {
                if (topScroller.scrollDown())
                    scrolled = true;
            }
        }
        if (!scrolled && topIndex < items.length - 1) 
        {
            // topIndex can reach the last item but never go past it.
            topIndex++;
            selection.topKey = items[topIndex].getId();
            scrolled = true;
        }
        if (scrolled) 
        {
            if (focusIndex >= 0) 
            {
                int nextI = findNextFocusable();
                if (nextI >= 0) 
                {
                    setFocusedItem(items[nextI]);
                }
            }
            atEnd = remainingFits();
        }
        return scrolled;
    }
    

    /**
     * Gaining focus restores the saved focus key, or the first item with a menu when none is
     * saved, and then the saved top item if its key still exists. Losing focus first saves both
     * keys into selection, then clears the child focus with -1.
     */
    public void setFocused(boolean pFocused) 
    {
        if (items == null)
            return;
        if (pFocused) 
        {
            if (selection != null) 
            {
                if (selection.focusKey != 0)
                    setActiveAt(pFocused, selection.focusKey);
                else
                    setActiveAt(pFocused, -2);
                if (selection.topKey != 0) 
                {
                    int i = indexOfKey(selection.topKey);
                    if (i >= 0)
                        topIndex = i;
                }
            }
            else
                setActiveAt(pFocused, -2);
        }
        else 
        {
            if (focusIndex >= 0 && focusIndex < items.length) 
            {
                selection.focusKey = items[focusIndex].getId();
            }
            if (topIndex >= 0 && topIndex < items.length) 
            {
                selection.topKey = items[topIndex].getId();
            }
            setActiveAt(pFocused, -1);
        }
    }
    

    /**
     * Calls Item's setFocused directly, not this class's override, so selection is neither read
     * nor written here.
     */
    public void setActiveAt(boolean pFocused, int pKey) 
    {
        super.setFocused(pFocused);
        focusItem(pKey);
    }
    

    /**
     * With pDeep it follows focused nested ScrollContainers down to the innermost focused item.
     * The result can be null if a nested container has nothing focused.
     */
    public Item getFocusedItem(boolean pDeep) 
    {
        if (focusIndex >= 0 && focusIndex < items.length) 
        {
            if (!pDeep)
                return items[focusIndex];
            Item focusedItem = items[focusIndex];
            if (focusedItem instanceof ScrollContainer) 
                focusedItem = ((ScrollContainer)focusedItem).getFocusedItem(pDeep);
            return focusedItem;

        }
        return null;
    }
    
    /**
     * A FocusRow's focus index carries over only from a FocusRow to a FocusRow. focusIndex
     * is found by key, so with duplicate keys it points at the first match.
     */
    public void setFocusedItem(Item pItem) 
    {
        Item unfocus = null;
        int lastFocusIndex = -1;
        // The old item loses focus before the new one gains it, even when both are the same item.
        if (focusIndex >= 0 && focusIndex < items.length) 
        {
            unfocus = items[focusIndex];
            if (unfocus instanceof FocusRow)
                lastFocusIndex = ((FocusRow)unfocus).getFocusIndex();
            unfocus.setFocused(false);
        }
        if (pItem != null) 
        {
            focusIndex = indexOfKey(pItem.getId());
            selection.focusKey = pItem.getId();
            if (pItem instanceof FocusRow) 
            {
                if (lastFocusIndex != -1)
                    ((FocusRow)pItem).setFocusIndex(lastFocusIndex);
            }
            pItem.setFocused(true);
        }
        else 
            focusIndex = -1;
    }
    

    /**
     * Turns pKey into an item and passes it to setFocusedItem. -1, or -2 and -3 with no item that
     * has a menu, give null, which clears focus. For an ordinary key, every nested ScrollContainer
     * that does not match loses focus and the last matching item wins. With no match, the first
     * item with a menu is used.
     */
    public void focusItem(int pKey) 
    {
        Item item = null;
        switch (pKey) 
        {
            case -1:
                break;

            case -2:
                for (int i = 0; i < items.length; i++) 
                {
                    Item tempItem = items[i];
                    if (tempItem.hasMenu()) 
                    {
                        item = tempItem;
                        break;
                    }
                }
                break;

            case -3:
                for (int i = items.length - 1; i >= 0; i--) 
                {
                    Item tempItem = items[i];
                    if (tempItem.hasMenu()) 
                    {
                        item = tempItem;
                        break;
                    }
                }
                break;

            default:
                for (int i = 0; i < items.length; i++) 
                {
                    Item tempItem = items[i];
                    if (tempItem.getId() == pKey)
                        item = tempItem;
                    else if (tempItem instanceof ScrollContainer) 
                    {
                        ScrollContainer container = (ScrollContainer)tempItem;
                        container.setFocused(false);
                    }
                }
                if (item == null) 
                {
                    for (int i = 0; i < items.length; i++) 
                    {
                        Item tempItem = items[i];
                        if (tempItem.hasMenu()) 
                        {
                            item = tempItem;
                            break;
                        }
                    }
                }
                break;
        }
        setFocusedItem(item);
    }
    

    /**
     * Returns false when nothing is focused. For an Expandable item without its own menu, LEFT,
     * RIGHT and FIRE are handled here and report false.
     */
    public boolean onAction(int pAction, EventSink pHandler) 
    {
        boolean delegate = false;
        if (focusIndex >= 0 && focusIndex < items.length) 
        {
            Item item = items[focusIndex];
            if (item instanceof Expandable && item.getMenu() == null) 
            {
                Expandable expandable = (Expandable)item;
                switch (pAction) 
                {
                case Canvas.LEFT:
                    if (expandable.isExpanded()) 
                    {
                        expandable.collapse(false);
                        // The handler gets status 0 and a new Request(-7) only when the state
                        // changes. LEFT on a collapsed item and RIGHT on an expanded one dispatch
                        // nothing.
                        pHandler.dispatch(0, new Request(-7));
                    }
                    break;

                case Canvas.RIGHT:
                    if (!expandable.isExpanded()) 
                    {
                        expandable.expand(false);
                        pHandler.dispatch(0, new Request(-7));
                    }
                    break;

                case Canvas.FIRE:
                    expandable.toggle(false);
                    pHandler.dispatch(0, new Request(-7));
                    break;

                default:
                    delegate = item.onAction(pAction, pHandler);
                    break;
                }
            }
            else if (item instanceof FocusRow) 
            {
                // For LEFT and RIGHT, a FocusRow moves its focus to the previous or next child.
                FocusRow row = (FocusRow)item;
                switch (pAction) 
                {
                case Canvas.LEFT:
                    delegate = row.focusPrevious();
                    break;

                case Canvas.RIGHT:
                    delegate = row.focusNext();
                    break;

                default:
                    delegate = item.onAction(pAction, pHandler);
                    break;
                }
            }
            else 
                delegate = item.onAction(pAction, pHandler);
        }
        return delegate;
    }


    
    /**
     * While scrollable and focused, a point on the bar with no drag active scrolls one step, up if
     * it lies above the thumb's middle and down otherwise. A point on the thumb also starts a
     * drag. Any pKind other than 1 ends a drag. Later pKind 1 events scroll on every fourth count,
     * toward where the drag began relative to the current point. Events on the bar return the
     * scroll result and never reach the items.
     */
    public boolean handlePointer(int pX, int pY, int pKind, EventSink pHandler) 
    {
        boolean scrolled = false;
        boolean scroller = false;
        if (pKind != 1) 
        {
            dragCount = 0;
            dragStartY = 0;
        }
        if (scrollable && focused) 
        {
            if (dragCount == 0) 
            {
                if (pX >= x + width - scrollBarWidth && pX <= x + width) 
                {
                    if (pY >= thumbY && pY <= thumbY + thumbHeight) 
                    {
                        dragCount = 1;
                        dragStartY = pY;
                    }
                    if (pY < thumbY + thumbHeight / 2)
                        scrolled = scrollUp();
                    else
                        scrolled = scrollDown();
                    scroller = true;
                }
            }
            else 
            {
                if (pKind == 1 && dragCount % 4 == 0) 
                {
                    if (pY < dragStartY)
                        scrolled = scrollUp();
                    else
                        scrolled = scrollDown();
                }
                scroller = true;
                dragCount++;
            }
        }
        if (scroller)
            return scrolled;
        boolean delegate = false;
        for (int i = 0; i < items.length; i++) 
        {
            Item item = items[i];
            int itemH;
            if (item instanceof Scrollable) 
            {
                Scrollable itemScroller = (Scrollable)item;
                itemH = itemScroller.getVisibleHeight(false);
            }
            else 
                itemH = item.getHeight();
            // The hit test uses each item's last painted position and its visible height. The
            // first item that contains the point ends the search; if it has no menu, false is
            // returned.
            if (pY >= item.getY() && pY <= item.getY() + itemH) 
            {
                if (pX >= item.getX() && pX <= item.getX() + item.getWidth()) 
                {
                    if (item.hasMenu()) 
                    {
                        if (i == focusIndex) 
                        {
                            // For pKind 0, a focused Expandable with no menu of its own is toggled
                            // through onAction's FIRE handling. Every other event on the focused
                            // item goes to the item.
                            if (pKind == 0) 
                            {
                                if (item instanceof Expandable && item.getMenu() == null) 
                                {
                                    delegate = onAction(Canvas.FIRE, pHandler);
                                }
                                else
                                    delegate = item.handlePointer(pX, pY, pKind, pHandler);
                            }
                            else
                                delegate = item.handlePointer(pX, pY, pKind, pHandler);
                        }
                        else 
                        {
                            // Focus moves here directly, not through setFocusedItem, so a
                            // FocusRow's focus index is not carried over. The tap itself is used
                            // up in moving focus and is not passed to the item.
                            if (focusIndex >= 0 && focusIndex < items.length) 
                            {
                                items[focusIndex].setFocused(false);
                            }
                            focusIndex = i;
                            selection.focusKey = items[i].getId();
                            items[i].setFocused(true);
                            delegate = true;
                        }
                    }
                    break;
                }
            }
        }
        return delegate;
    }
    
    /**
     * setItems passes false for key -4 to keep focus and top position. The three flags are cleared
     * either way so they can be recomputed.
     */
    public void reset(boolean pFullReset) 
    {
        if (pFullReset) 
        {
            focusIndex = -1;
            topIndex = 0;
        }
        fitsContent = true;
        scrollable = false;
        atEnd = false;
    }
}
