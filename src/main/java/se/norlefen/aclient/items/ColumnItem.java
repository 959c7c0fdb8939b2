/*
 * Lays out and paints a list row of text, image and clipped-image cells over an optional tiled
 * background image. The row can expand to show subText, wrapped to the item width and split at
 * tabs into right-aligned columns. The Vector constructor reads settings by position, then calls
 * updateLayout to set width and height. On the first expanded layout, updateLayout also builds
 * subRows, and expand, collapse and toggle re-run it. expandedIndex is shared by the scroll
 * methods, getVisibleHeight and paint: zero shows the header row, while higher values hide it and
 * start the sub rows further down.
 */
package se.norlefen.aclient.items;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.norlefen.aclient.AppCanvas;
import se.norlefen.aclient.ClippedImage;

/**
 * Item showing a row of columns, which can be expanded to show
 * tab-separated sub rows below it.
 */
public class ColumnItem extends Item 
    implements Expandable, Scrollable, ItemFactory {
    /**
     * A value of -1 means no background fill. textColor is used unless the item is focused and
     * focusTextColor is set.
     */
    protected int bgColor = -1, textColor = 0;
    /**
     * Tiled across the header row; paint uses image in preference to drawable when both are set.
     */
    protected Image image = null;
    protected ClippedImage drawable = null;
    /**
     * The cell contents: strings, images or clipped images.
     */
    protected Object[] cells = null;
    /**
     * Alignment of each cell: 0 left, 1 center, 2 right.
     * "alignments" may be null.
     */
    protected int[] alignments = null;
    /**
     * Width specs indicating the width of each cell, in percent.
     */
    protected int[] widthPercents = null;
    protected int[] cellColors = null;
    protected int[] cellStyles = null;
    /**
     * Space between columns.
     */
    protected int columnGap = 0;
    /**
     * Text shown when expanded; lines are split into columns at tabs.
     */
    protected String subText = null;
    /**
     * Cached result of wrapping subText and splitting each wrapped line at tabs, one array of
     * cells per line; stays null until the first expanded layout.
     */
    protected String[][] subRows = null;
    /**
     * Only bit 1 is read: when set, sub-row columns share the width equally; otherwise each column
     * is as wide as its widest entry.
     */
    protected int subFlags = 0;
    /**
     * The focus colours apply only while focused and when not -1; otherwise the normal colours are
     * used.
     */
    protected int focusBorderColor = -1;
    protected int focusBgColor = -1;
    protected int focusTextColor = -1;
    /**
     * When not -1, paint draws a bottom line in this colour and keeps the focus frame above it.
     */
    protected int borderColor = -1;
    protected Font font = AppCanvas.getInstance().plainFont;
    protected boolean expanded = false;
    /**
     * Height of the header row: the font height plus one pixel above and one below.
     */
    protected int rowHeight = 0;
    /**
     * Scroll position: 0 shows the header and all sub rows; n > 0 hides the header and starts at
     * sub row n-1.
     */
    protected int expandedIndex = 0;
    
    public ColumnItem() {
        super();
    }
    /**
     * Element 0 is not read. Elements 3 to 8 are taken only when they have the expected type, so
     * other values leave the defaults. Elements 9 and up are optional and depend on the vector
     * size.
     */
    public ColumnItem(Vector args) {
        this();
        // Parameters: 1: bgColor, 2: textColor, 3: image, 4: cells[], 5: alignments[],
        // 6: widths[], 7: cellColors[], 8: cellStyles[], 9: columnGap,
        // 10: subText, 11: subFlags, 12: borderColor,
        // 13: focusBorderColor, 14: focusBgColor, 15: focusTextColor
        bgColor = Integer.parseInt(args.elementAt(1).toString());
        textColor = Integer.parseInt(args.elementAt(2).toString());
        if (args.elementAt(3) instanceof Image)
            image = (Image)args.elementAt(3);
        else if (args.elementAt(3) instanceof ClippedImage)
            drawable = (ClippedImage)args.elementAt(3);
        if (args.elementAt(4) instanceof Object[])
            cells = (Object[])args.elementAt(4);
        if (args.elementAt(5) instanceof int[])
            alignments = (int[])args.elementAt(5);
        if (args.elementAt(6) instanceof int[])
            widthPercents = (int[])args.elementAt(6);
        if (args.elementAt(7) instanceof int[])
            cellColors = (int[])args.elementAt(7);
        if (args.elementAt(8) instanceof int[])
            cellStyles = (int[])args.elementAt(8);
        if (args.size() > 9)
            columnGap = Integer.parseInt(args.elementAt(9).toString());
        if (args.size() > 10)
            subText = args.elementAt(10).toString();
        if (args.size() > 11)
            subFlags = Integer.parseInt(args.elementAt(11).toString());
        if (args.size() > 12)
            borderColor = Integer.parseInt(args.elementAt(12).toString());
        if (args.size() > 13)
            focusBorderColor = Integer.parseInt(args.elementAt(13).toString());
        if (args.size() > 14) {
            focusBgColor = Integer.parseInt(args.elementAt(14).toString());
            focusTextColor = Integer.parseInt(args.elementAt(15).toString());
        }
        // Runs after all fields are set, because the height depends on font, expanded and subText.
        updateLayout();
    }
    public int getType() {
        return 19;
    }
    public Item createItem(Vector args) {
        return new ColumnItem(args);
    }
    protected void updateLayout() {
        // Width is clamped to the canvas width less getScrollBarWidth(); zero takes that full
        // width.
        if (width == 0) width = AppCanvas.width - AppCanvas.getInstance().getScrollBarWidth();
        else width = Math.min(width, AppCanvas.width - AppCanvas.getInstance().getScrollBarWidth());
        height = font.getHeight() + 2; // + margins on top and below
        rowHeight = height;
        if (expanded && subText != null && !"".equals(subText)) {
            // Wrapped only on the first expanded layout; later layouts and paint reuse the same
            // rows.
            if (subRows == null) {
                // Wrap and split lines.
                String[] lines = TextItem.wrapText(font, subText, width-2);
                subRows = new String[lines.length][];
                for (int i=0; i<lines.length; i++) {
                    subRows[i] = TextItem.splitText(font, lines[i], '\t');
                }
                lines = null;
            }
            // For example, with a font height of 12, the header is 14 pixels tall and three sub
            // rows make the expanded height 14 + 36 = 50.
            height += subRows.length * font.getHeight();
        }
    }
    public void expand(boolean all) {
        expanded = true;
        updateLayout();
    }
    public void collapse(boolean all) {
        expanded = false;
        updateLayout();
    }
    public void toggle(boolean all) {
        // Resetting the scroll position first means the header row is shown again after any
        // toggle.
        expandedIndex = 0;
        if (expanded) collapse(all);
        else expand(all);
    }
    public boolean isExpanded() {
        return expanded;
    }
    public int getVisibleHeight(boolean max) {
        if (max) return height;
        // When scrolled, only the header is dropped. For example, with 3 sub rows, expandedIndex 2
        // and font height 12, this gives (3-2+1)*12 = 24, which matches paint drawing rows 1 and
        // 2.
        if (! expanded || expandedIndex == 0 || subRows == null) return height;
        else return ((subRows.length - expandedIndex) + 1) * font.getHeight();
    }
    public int getPages() {
        // One page for the header plus one per sub row, matching the highest expandedIndex that
        // scrollDown allows.
        return expanded && subRows != null ? subRows.length + 1 : 1;
    }
    public void resetScroll() {
        expandedIndex = 0;
    }
    public boolean scrollDown() {
        if (! expanded || subRows == null) return false;
        else {
            // The upper bound is subRows.length, where only the last sub row remains visible.
            if (expandedIndex < subRows.length) {
                expandedIndex++;
                return true;
            } else return false;
        }
    }
    public boolean scrollUp() {
        if (! expanded) return false;
        else {
            if (expandedIndex > 0) {
                expandedIndex--;
                return true;
            } else return false;
        }
    }
    public boolean hasMenu() {
        // Items with sub text report a menu, so they can be expanded.
        return (subText != null && !"".equals(subText)) ||
            super.hasMenu();
    }
    private int getColumnWidth(int pos, String s) {
        if (widthPercents != null && widthPercents.length > pos) {
            // The gaps between the columns are removed before the percentage is applied. For
            // example, width 200, columnGap 4 and three specs give 200-2-8 = 190, so a 30% column
            // is 57 pixels. Without a spec for pos, the result is 0.
            int columnWidth = (width-2-(columnGap*(widthPercents.length-1)))*widthPercents[pos]/100;
            // Columns under 10% grow to fit their whole string, which can push the following
            // columns to the right.
            if (widthPercents[pos] < 10) {
                // Always display an entire narrow string
                columnWidth = Math.max(columnWidth, font.stringWidth(s));
            }
            return columnWidth;
        } else return 0;
    }    
    private int getColumnWidth(int pos, Image s) {
        // Image columns are never narrower than the image itself.
        if (widthPercents != null && widthPercents.length > pos) {
            // Always display an entire image
            return Math.max(s.getWidth(), (width-2-(columnGap*(widthPercents.length-1)))*widthPercents[pos]/100);
        } else return 0;
    }
    private int getColumnWidth(int pos, ClippedImage s) {
        if (widthPercents != null && widthPercents.length > pos) {
            // Always display an entire image
            return Math.max(s.getWidth(), (width-2-(columnGap*(widthPercents.length-1)))*widthPercents[pos]/100);
        } else return 0;
    }
    /**
     * Columns without an alignment entry are left-aligned.
     */
    private int getAlignment(int pos) {
        if (alignments != null && alignments.length > pos) {
            return alignments[pos];
        } else return 0;
    }
    public void paint(Graphics g) {
        // x0 holds the current column width; x1 and x2 keep the widths of the first and last
        // columns, which limit the sub-row area.
        int x0 = 0, x1 = 0, x2 = 0;
        int activeTextColor = focused && focusTextColor != -1 ? focusTextColor : textColor;
        g.setFont(font);
        int activeBgColor = (focused && focusBgColor != -1 ?
                             focusBgColor : bgColor);
        if (activeBgColor != -1) {
            g.setColor(activeBgColor);
            // The fill uses the visible height, so a scrolled item covers only the sub rows it
            // still shows.
            g.fillRect(x, y, width, getVisibleHeight(false));
        }
        if (expandedIndex == 0) {
            if (image != null) {
                int stepx = image.getWidth();
                int y0 = y + (rowHeight-image.getHeight())/2;
                // Tiles are placed left to right, and the last one is clipped to the remaining
                // width. For example, width 100 and tile width 30 give three full tiles, then 10
                // pixels of a fourth.
                for (int i=x; i<x+width; i+=stepx) {
                    if (i+stepx <= x + width)
                        g.drawImage(image, i, y0, Graphics.TOP|Graphics.LEFT);
                    else ClippedImage.drawClipped(g, image, 0, 0, (x+width)-i, image.getHeight(), i, y0);
                }
            } else if (drawable != null) {
                int stepx = drawable.getWidth();
                int y0 = y + (rowHeight-drawable.getHeight())/2;
                for (int i=x; i<x+width; i+=stepx) {
                    if (i+stepx <= x + width)
                        drawable.draw(g, i, y0);
                    else drawable.draw(g, i, y0, (x+width)-i, drawable.getHeight());
                }
            }
        }
        int y0 = y;
        // x00 is a running x cursor, starting 2 pixels inside the left edge; each cell advances it
        // past its column.
        int x00 = x+2;
        if (cells != null && expandedIndex == 0) {
            g.setColor(activeTextColor);
            for (int i=0; i<cells.length; i++) {
                // Cell type: 1 text, 2 image, 3 clipped image
                int type = 1;
                if (cells[i] instanceof Image) type = 2;
                else if (cells[i] instanceof ClippedImage)
                    type = 3;
                // Alignment: 0 left, 1 center, 2 right
                int alignment = getAlignment(i);
                switch (type) {
                case 3:
                    ClippedImage img = (ClippedImage)cells[i];
                    x0 = getColumnWidth(i, img);
                    switch (alignment) {
                    case 1: 
                        x00 += (x0-img.getWidth())/2; break;
                    case 2:
                        x00 = (x00+x0)-img.getWidth(); break;
                    }
                    img.draw(g, x00,
                             y0 + (rowHeight-img.getHeight())/2);
                    // The cursor is advanced so that, for every alignment, the next cell starts
                    // about one column width after this one began (centre can lose a pixel to
                    // integer division).
                    switch (alignment) {
                    case 0:
                        x00 += x0; break;
                    case 1: 
                        x00 += img.getWidth() +
                            (x0-img.getWidth())/2;
                        break;
                    case 2:
                        x00 += img.getWidth();
                        break;
                    }
                    break;
                case 2:
                    Image img0 = (Image)cells[i];
                    x0 = getColumnWidth(i, img0);
                    switch (alignment) {
                    case 1: 
                        x00 += (x0-img0.getWidth())/2; break;
                    case 2:
                        x00 = (x00+x0)-img0.getWidth(); break;
                    }
                    g.drawImage(img0, x00,
                                y0 + (rowHeight-img0.getHeight())/2,
                                Graphics.TOP|Graphics.LEFT);
                    switch (alignment) {
                    case 0:
                        x00 += x0; break;
                    case 1: 
                        x00 += img0.getWidth() +
                            (x0-img0.getWidth())/2;
                        break;
                    case 2:
                        x00 += img0.getWidth();
                        break;
                    }
                    break;
                case 1:
                    String s = cells[i].toString();
                    x0 = getColumnWidth(i, s);
                    int anchor = Graphics.LEFT;
                    switch (alignment) {
                    case 0:
                        anchor = Graphics.LEFT; break;
                    case 1:
                        // Moves to the column centre for an HCENTER anchor; the second half-width
                        // is added after drawing.
                        x00 += x0/2;
                        anchor = Graphics.HCENTER;
                        break;
                    case 2:
                        // The right edge is kept 2 pixels inside the item. The cursor stays there,
                        // so the next column starts from this right edge.
                        x00 = Math.min(x00+x0,x+width-2);
                        anchor = Graphics.RIGHT;
                        break;
                    }
                    int y1 = TextItem.textBaseline(font, y0);
                    // A zero column width (no width spec) truncates the text to an empty string,
                    // so such cells show no text.
                    s = TextItem.truncateText(font, s, x0);
                    g.drawString(s, x00, y1, Graphics.TOP|anchor);
                    switch (alignment) {
                    case 0:
                        x00 += x0; break;
                    case 1:
                        x00 += x0/2;
                        break;
                    }
                    break;
                }
                x00 += columnGap; 
                // These are set only while the header is drawn, so when scrolled, x1 and x2 stay 0
                // and the sub rows use the full inner width.
                if (i==0) x1 = x0;
                if (i==cells.length-1) x2 = x0;
            }
        }
        if (expanded && subRows != null) {
            g.setColor(activeTextColor);
            // Sub rows start below the header row, or at the item top when the header is scrolled
            // away.
            y0 = (expandedIndex > 0) ?
                y : y + rowHeight;
            // Rows before expandedIndex-1 are skipped, matching getVisibleHeight.
            for (int i=(expandedIndex > 1 ? (expandedIndex-1) : 0);
                 i<subRows.length; i++) {
                String[] columns = subRows[i];
                int colWidth = 0;
                // Flag bit 1: share the width equally between the columns
                if ((subFlags & 1) != 0) {
                    // For example, width 200, x1 40, x2 30 and two columns give (198-70)/2 = 64
                    // pixels each, starting after the first column's width.
                    colWidth = (width-2-x1-x2)/columns.length;
                }
                int colX = (x+2)+x1;
                for (int j=0; j<columns.length; j++) {
                    if ((subFlags & 1) == 0) {
                        int maxValue = 0;
                        // Without bit 1, each column gets the widest string found at that index in
                        // any row, plus a 2-pixel gap after it.
                        for (int row=0; row<subRows.length; row++)
                            maxValue = Math.max(maxValue, 
                                                font.stringWidth(subRows[row][j]));
                        colWidth = maxValue;
                    }
                    colX += colWidth;
                    // colX has already moved to the column's right edge, so each entry is
                    // right-aligned within its column.
                    g.drawString(columns[j], colX, y0, Graphics.TOP|Graphics.RIGHT);
                    if ((subFlags & 1) == 0) colX += 2;
                }
                y0 += font.getHeight();
            }
        }
        if (borderColor != -1) {
            // With a bottom border, the focus frame stops one pixel short, so the border line
            // drawn next remains visible.
            if (focused && focusBorderColor != -1) {
                g.setColor(focusBorderColor);
                g.drawRect(x, y, width-1, height-2);
                g.drawRect(x+1, y+1, width-3, height-4);
            }
            g.setColor(borderColor);
            g.drawLine(x, y+height-1, x+width-1, y+height-1);
        } else if (focused && focusBorderColor != -1) {
            // Without a border colour, the two focus rectangles cover the full item height.
            g.setColor(focusBorderColor);
            g.drawRect(x, y, width-1, height-1);
            g.drawRect(x+1, y+1, width-3, height-3);
        }
    }
}
