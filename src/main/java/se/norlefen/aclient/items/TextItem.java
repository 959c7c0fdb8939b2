package se.norlefen.aclient.items;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import se.norlefen.aclient.AppCanvas;
import se.norlefen.aclient.EventSink;

/**
 * Word-wrapped text with optional bold and italic sections, scrolled by whole lines, with a
 * scrollbar strip margin pixels wide at the right edge.
 */
public class TextItem extends Item
    implements ContentScrollable, Stretchable, ItemFactory {
    protected String text = null;
    protected String[] lines = null;
    protected int textColor = 0;
    protected int bgColor = -1;
    protected Font font, boldFont, altFont;
    /**
     * Index of the first drawn line; scrollDown keeps it at most lines.length - visibleLines.
     */
    protected int scrollPos;
    protected int visibleLines;
    protected int contentHeight;
    protected boolean needsScrollbar;
    protected boolean atBottom; // Remember if we were at bottom when we last painted
    protected int margin;
    protected int minThumbHeight;
    protected int thumbColor;
    protected int scrollbarColor;
    protected boolean scrollable;
    protected int thumbY;
    protected int thumbHeight;
    /**
     * The number of pixels to adjust text baseline from its
     * default position.
     */
    public static int baselineOffset = 0;
    protected int minHeight;
    protected int dragCount;
    protected int dragStartY;
    
    public TextItem() {
        font = AppCanvas.getInstance().plainFont;
        boldFont = AppCanvas.getInstance().boldFont;
        altFont = AppCanvas.getInstance().italicFont;
        scrollPos = 0;
        visibleLines = 1;
        contentHeight = 0;
        needsScrollbar = false;
        atBottom = false;
        margin = AppCanvas.getInstance().getScrollBarWidth();
        minThumbHeight = AppCanvas.getInstance().getMinThumbHeight();
        thumbColor = AppCanvas.getInstance().getThumbColor();
        scrollbarColor = AppCanvas.getInstance().getScrollBarColor();
        scrollable = false;
        thumbY = 0;
        thumbHeight = 0;
        minHeight = 0;
        dragCount = 0;
        dragStartY = 0;
    }
    /**
     * Passing -1 for margin, minThumbHeight, scrollbarColor or thumbColor keeps the default from
     * the no-argument constructor.
     */
    public TextItem(String text, int bgColor, int textColor, 
                    boolean scrollable, int margin, int minThumbHeight,
                    int scrollbarColor, int thumbColor) {
        this();
        this.text = text;
        this.bgColor = bgColor;
        this.textColor = textColor;
        this.scrollable = scrollable;
        if (margin != -1) this.margin = margin;
        if (minThumbHeight != -1) this.minThumbHeight = minThumbHeight;
        if (scrollbarColor != -1) this.scrollbarColor = scrollbarColor;
        if (thumbColor != -1) this.thumbColor = thumbColor;
        layoutLines(this.width);
    }
    /**
     * Element 0 is not read. Elements 2 and 3 must parse as integers, and element 4, when present,
     * must be a Boolean.
     */
    public TextItem(Vector args) {
        this();
        // 1: text, 2: background color, 3: text color, 4: scrollable
        text = args.elementAt(1).toString();
        bgColor = Integer.parseInt(args.elementAt(2).toString());
        textColor = Integer.parseInt(args.elementAt(3).toString());
        if (args.size() > 4) scrollable = ((Boolean)args.elementAt(4)).booleanValue();
        layoutLines(this.width);
    }
    public int getType() {
        return 3;
    }
    public Item createItem(Vector args) {
        return new TextItem(args);
    }
    public void setColors(int bgColor, int scrollbarColor, int thumbColor) {
        this.bgColor = bgColor;
        this.scrollbarColor = scrollbarColor;
        this.thumbColor = thumbColor;
    }
    /**
     * The width check must run before super.setSize stores the new width. layoutLines sets height
     * to the full text height, super.setSize replaces it with the viewport height, and
     * contentHeight keeps the full value for the scrollbar.
     */
    public void setSize(int width, int height) {
        // Re-wrap the text when the width changes.
        if (width != this.width) layoutLines(width);
        super.setSize(width, height);
        if (scrollable) {
            // Whole lines only: a 100 px viewport with a 16 px font shows 6 lines.
            visibleLines = height / font.getHeight();
            needsScrollbar = visibleLines < lines.length;
        }
    }
    public void setText(String text) {
        this.text = text;
        layoutLines(this.width);
    }
    /**
     * Split the text into lines of suitable width.
     *
     * @param availWidth the available width for the text. If zero,
     * assume the text may extend to AppCanvas.width - margin.
     */
    protected void layoutLines(int availWidth) {
        // The font has already been set, in the constructors
        int maxWidth;
        // The wrap width is 4 px narrower: a 240 px canvas with margin 8 wraps at 228 px.
        if (availWidth == 0) maxWidth = AppCanvas.width - margin;
        else maxWidth = Math.min(availWidth, AppCanvas.width - margin);
        lines = TextItem.wrapStyledText(font, boldFont, altFont,
                                        text, maxWidth-4);
        height = lines.length * font.getHeight();
        contentHeight = height;
    }
    public boolean isStretchable() {
        return scrollable;
    }
    public int getMinHeight() {
        return minHeight;
    }
    public void paint(Graphics g) {
        Font oldfont, newfont;
        newfont = oldfont = null;
        
        boolean fontChanged = false;
        int lineY = y;
        if (bgColor != -1) {
            g.setColor(bgColor);
            g.fillRect(x, y, width, height);
        }
        // True when the last line is visible; the thumb is then pinned to the bottom of the track.
        atBottom = scrollPos >= lines.length-visibleLines;
        g.setColor(textColor);
        // Lines above scrollPos are still visited so their style markers set the font; drawing
        // starts at the item top.
        for (int i=0; i<lines.length; i++) {
            boolean indentedText = false;
            String line = lines[i];
            if (line.length() > 0) {
                switch (line.charAt(0)) {
                // A leading 0x08 toggles bold, returning to plain if bold is current; 0x0C does
                // the same for italic.
                case 0x08: /* bold */ 
                    indentedText = true;
                    newfont = (oldfont != boldFont) ? boldFont : font;
                    fontChanged = true;
                    break;
                case 0x0C: /* italic */ 
                    indentedText = true;
                    newfont =  (oldfont != altFont) ? altFont : font;
                    fontChanged = true;
                    break;
                default: 
                    // Lines without a marker keep the font of the line before, plain at the start.
                    newfont = (oldfont != null) ? oldfont : font;
                    if (newfont != oldfont) fontChanged = true;
                    break;
                } // End of switch over first chars
                if (fontChanged) {
                    g.setFont(newfont);
                    oldfont = newfont;
                } // End of if font needs to be changed
            }
            if (i >= scrollPos) {
                // The marker character itself is not drawn.
                if (indentedText)
                    g.drawString(line.length() > 1 ? line.substring(1) : "", x + 2, TextItem.textBaseline(font,lineY), Graphics.TOP|Graphics.LEFT);
                else g.drawString(line, x + 2, TextItem.textBaseline(font,lineY), Graphics.TOP|Graphics.LEFT);
                lineY += font.getHeight();
            }
        }
        if (needsScrollbar) {
            g.setColor(scrollbarColor);
            g.fillRect(x+width-margin, y, margin, height);
            // A 100 px viewport over 400 px of text gives 100*100/400 = 25 px, raised to
            // minThumbHeight if smaller.
            thumbHeight = (height * height) / contentHeight;
            thumbHeight = Math.max(minThumbHeight, thumbHeight);
            int thumbOffset;
            // Otherwise the offset follows scrolled pixels: scrollPos 6 with a 16 px font is 96 of
            // 400 px, so 24 px, clamped inside the track.
            if (atBottom) thumbOffset = height - thumbHeight;
            else thumbOffset = Math.max(0, Math.min((height * (scrollPos*font.getHeight()))/contentHeight, height-thumbHeight));
            thumbY = y + thumbOffset;
            g.setColor(thumbColor);
            g.fillRect(x+width-margin, y + thumbOffset, margin, thumbHeight);
        }
    }
    /**
     * Returns the full text height, not the viewport height from setSize.
     */
    public int getHeight() {
        return contentHeight;
    }
    public boolean hasMenu() {
        return canScroll(true)?true:super.hasMenu();
    }
    /**
     * The argument is ignored.
     */
    public boolean canScroll(boolean deep) {
        return scrollable;
    }
    public boolean scrollUp() {
        if (! canScroll(true)) return false;
        if (scrollPos > 0) {
            scrollPos--;
            return true;
        } else return false;
    }
    public boolean scrollDown() {
        if (! canScroll(true)) return false;
        if (scrollPos < lines.length - visibleLines) {
            scrollPos++;
            return true;
        } else return false;
    }
    /**
     * Action 1 counts as a repeat or drag event; any other action ends a drag. A press in the
     * scrollbar strip scrolls one line toward the press point, and a press on the thumb also
     * starts a drag. Returns true when the position changed.
     */
    public boolean handlePointer(int px, int py,
                                 int action, EventSink listener) {
        boolean innerWantsRepaint = false;
        if (action != 1) {
            dragCount = 0;
            dragStartY = 0;
        }
        if (needsScrollbar && focused) {
            if (dragCount == 0) {
                if (px >= (x+width-margin) &&
                    px <= x+width) {
                    if (py >= thumbY && py <= thumbY+thumbHeight) {
                        dragCount = 1;
                        dragStartY = py;
                    }
                    if (py < (thumbY + thumbHeight/2))
                        innerWantsRepaint = scrollUp();
                    else innerWantsRepaint = scrollDown();
                }
            } else /* dragCount != 0 */ {
                // Scroll on every fourth repeated event of action 1
                if (action == 1 && dragCount % 4 == 0) {
                    // Direction is taken from the first press point, not the previous event.
                    if (py < dragStartY) innerWantsRepaint = scrollUp();
                    else innerWantsRepaint = scrollDown();
                }
                dragCount++;
            }
        }
        return innerWantsRepaint;
    }
    /**
     * Calculate the baseline for drawing text, including the
     * baselineOffset adjustment.
     *
     * @param f the font being used
     * @param y the <code>y</code> coordinate of the top
     * @return the adjusted <code>y</code> coordinate for drawing the text
     */
    public static int textBaseline(Font f, int y) {
        // Height 16 and baseline 12 shift the text down by (16-12-1)/2 = 1 px plus baselineOffset.
        return y + baselineOffset + 
            (f.getHeight() - f.getBaselinePosition() - 1)/2;
    }
    /**
     * Truncate a text string to a suitable length. If the text
     * is wider than maxWidth, remove characters from the end until
     * it fits and replace the last remaining character with '.'.
     */
    public static String truncateText(Font font, String text, int maxWidth) {
        if (maxWidth <= 0) return "";
        if (font.stringWidth(text) <= maxWidth) return text;
        StringBuffer truncText = new StringBuffer(text);
        while (truncText.length() > 0 &&
               font.stringWidth(truncText.toString()) > maxWidth) {
            truncText.deleteCharAt(truncText.length()-1);
        }
        // The last kept character is overwritten, not appended to: "Hello" cut to "Hel" becomes
        // "He.".
        if (truncText.length() > 0) truncText.setCharAt(truncText.length()-1, '.');
        return truncText.toString();
    }
    /**
     * Width is checked only at spaces, newlines and the last character; each newline ends a line,
     * lines are trimmed, and empty text gives an empty array. A word wider than maxWidth with no
     * space before it on its line stays whole.
     */
    public static String[] wrapText(Font font, String text, int maxWidth) {
        int lineStart = 0;
        int word = -1;
        Vector lines = new Vector();
        int textLen = text.length();
        for (int i=0; i<textLen; i++) {
            int textPos = i;
            char c = text.charAt(i);
            if (c == ' ' || c == '\n' || i == textLen - 1) {
                if (i == textLen - 1) textPos++;
                // Too wide: cut at the previous space and start the next line just after it.
                if (word > lineStart && font.stringWidth(text.substring(lineStart, textPos).trim()) > maxWidth) {
                    lines.addElement(text.substring(lineStart, word).trim());
                    lineStart = word + 1;
                }
                if (c == '\n' || i == textLen - 1) {
                    // End of text or preformatted text line encountered
                    lines.addElement(text.substring(lineStart, textPos).trim());
                    lineStart = i + 1;
                } else if (c == ' ') {
                    word = i;
                }
            }
        }
        String[] arr = new String[lines.size()];
        lines.copyInto(arr);
        lines = null;
        return arr;
    }
    /** Word wraps styled text into an array of lines. */
    public static String[] wrapStyledText(Font font, Font boldFont, Font altFont, String text, int maxWidth) {
        int lineStart = 0;
        int word = -1;
        Vector lines = new Vector();
        int textLen = text.length();
        Font newFont, oldFont;
        newFont = font;
        for (int i=0; i<textLen; i++) {
            int textPos = i;
            char c = text.charAt(i);
            if (c == ' ' || c == '\n' || i == textLen - 1 || c == 0x08 || c == 0x0C) {
                if (i == textLen - 1) textPos++;
                if (word > lineStart && newFont.stringWidth(text.substring(lineStart, textPos).trim()) > maxWidth) {
                    lines.addElement(text.substring(lineStart, word));
                    lineStart = word + 1;
                }
                if (c == '\n' || i == textLen - 1) {
                    // End of text or preformatted text line encountered
                    lines.addElement(text.substring(lineStart, textPos));
                    lineStart = i + 1;
                } else if (c == 0x08 || c == 0x0C) {
                    // New text mode - bold or italic - has started.
                    if (textPos > lineStart)
                        lines.addElement(text.substring(lineStart, textPos));
                    // A marker inside a styled section returns to plain; in plain text 0x08
                    // selects bold and 0x0C italic.
                    oldFont = newFont;
                    newFont = (oldFont != font) ? font :
                        ((c == 0x08 /* bold mode selected */) ? boldFont : altFont);
                    // The marker stays as the first character of the next line, where paint reads
                    // it.
                    lineStart = i;
                } else if (c == ' ') {
                    word = i;
                }
            }
        }
        // Scan for empty bold or italic sections and discard.
        for (int i=0; i<lines.size();) {
            boolean advance = true;
            String line = lines.elementAt(i).toString();
            if (line.length() == 1 &&
                (line.charAt(0) == 0x08 ||
                 line.charAt(0) == 0x0C)) {
                if (lines.size() > i+1) {
                    String nextLine = lines.elementAt(i+1).toString();
                    if (nextLine.length() >= 1 &&
                        (nextLine.charAt(0) == 0x08 ||
                         nextLine.charAt(0) == 0x0C)) {
                        // Not advancing re-checks the line that moved into this slot.
                        lines.removeElementAt(i);
                        advance = false;
                    }
                }
            }
            if (advance) i++;
        }
        
        String[] arr = new String[lines.size()];
        lines.copyInto(arr);
        lines = null;
        return arr;
    }
    /**
     * Adjacent delimiters give empty cells; a delimiter as the last character stays in the last
     * cell, where trim drops it if whitespace.
     */
    public static String[] splitText(Font font, String text, char delim) {
        // Splits the text at each delimiter into trimmed cells.
        int cellStart = 0;
        Vector cells = new Vector();
        int textLen = text.length();
        for (int i=0; i<textLen; i++) {
            int textPos = i;
            char c = text.charAt(i);
            if (c == delim  || i == textLen - 1) {
                if (i == textLen - 1) textPos++;
                cells.addElement(text.substring(cellStart, textPos).trim());
                cellStart = i + 1;
            }
        }
        String[] arr = new String[cells.size()];
        cells.copyInto(arr);
        cells = null;
        return arr;
    }
}
