/*
 * Shows a pairing of two entries in one of two modes. Collapsed, it is one row of home v away with
 * a short status on the right. Expanded, it is two rows, each title on its own line with its name
 * or sub text, or the subtitle, sub text and extra text, aligned right. parse fills the fields
 * from a Vector, rebuilds the shown strings, calls layoutTexts once a width is known, then calls
 * updateHeight. layoutTexts truncates the titles to the room left after icons and the right-hand
 * column, and paint only draws those prepared strings. describe builds a one-line text from the
 * same fields.
 */
package se.norlefen.aclient.items;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.norlefen.aclient.AppCanvas;

public class TwoLineItem extends Item implements Expandable, ItemFactory {

  protected Image icon = null;
  protected String firstTitle = null;
  protected String secondTitle = null;
  protected String firstName = null;
  protected String secondName = null;
  protected String firstSub = null;
  protected String secondSub = null;
  protected String subtitle = null;
  public int backColor = -1;
  protected int textColor = 0x000000;
  protected int state = 0;
  protected Image leftIcon = null;
  protected Image rightIcon = null;
  /**
   * Bit 1 sets the expanded state and bit 2 hides the menu. 0x100 moves leftIcon to the right edge
   * and 0x200 moves rightIcon to the left side. 0x400 decides whether the name or the sub text
   * goes in parentheses.
   */
  protected int flags = 0;

  protected Font font = AppCanvas.getInstance().plainFont;
  protected int focusColor = -1;
  protected int selectedBack = -1;
  protected int selectedText = -1;
  protected int borderColor = -1;
  protected boolean expanded = false;
  /**
   * homeTeam and awayTeam are the names for the collapsed row, and homeText and awayText are their
   * truncated copies. leftText and rightText hold the truncated titles for the expanded rows.
   */
  protected String homeTeam = null;
  protected String awayTeam = null;
  protected String homeText = null;
  protected String awayText = null;
  protected String leftText = null;
  protected String rightText = null;
  protected String versusText = null;
  protected String subText = null;
  protected String extraText = null;
  /**
   * Changed through setSelected. rightIcon is drawn, and given room, only while this is true.
   */
  protected boolean selected = false;

  public TwoLineItem() {}
  public TwoLineItem(Vector vector) {
    parse(vector);
  }

  public int getType() { return 8; }

  public Item createItem(Vector vector) { return new TwoLineItem(vector); }

  /**
   * This can run again on an existing item. firstTitle, secondTitle, homeTeam and awayTeam are
   * taken only while still null, so later vectors keep the first values. A laid out item is laid
   * out again, since the shown texts are reset here and the right-hand texts may have changed.
   */
  public void parse(Vector vector) {
    // Element 0 is not read. Images at 1, 13 and 14 are taken only when present as Image, so any
    // other value leaves the earlier icon in place.
    if (vector.elementAt(1) instanceof Image)
      icon = (Image) vector.elementAt(1);
    if (firstTitle == null) {
      firstTitle = vector.elementAt(2).toString();
    }
    if (secondTitle == null) {
      secondTitle = vector.elementAt(3).toString();
    }
    firstName = vector.elementAt(4).toString();
    secondName = vector.elementAt(5).toString();
    firstSub = vector.elementAt(6).toString();
    secondSub = vector.elementAt(7).toString();
    subtitle = vector.elementAt(8).toString();
    backColor = Integer.parseInt(vector.elementAt(9).toString());
    textColor = Integer.parseInt(vector.elementAt(10).toString());
    // This sets the inherited id field; getType still returns 8.
    id = Integer.parseInt(vector.elementAt(11).toString());
    state = Integer.parseInt(vector.elementAt(12).toString());
    if (vector.elementAt(13) instanceof Image)
      leftIcon = (Image) vector.elementAt(13);
    if (vector.elementAt(14) instanceof Image)
      rightIcon = (Image) vector.elementAt(14);
    flags = Integer.parseInt(vector.elementAt(15).toString());
    // Later elements are optional. Absent colours at 16 to 19 keep their previous values, while
    // subText and extraText fall back to the empty string so that paint and describe can test them
    // with equals.
    if (vector.size() > 16)
      borderColor = Integer.parseInt(vector.elementAt(16).toString());
    if (vector.size() > 17)
      focusColor = Integer.parseInt(vector.elementAt(17).toString());
    if (vector.size() > 18) {
      selectedBack = Integer.parseInt(vector.elementAt(18).toString());
      selectedText = Integer.parseInt(vector.elementAt(19).toString());
    }
    if (vector.size() > 20)
      subText = vector.elementAt(20).toString();
    else
      subText = "";
    if (vector.size() > 21)
      extraText = vector.elementAt(21).toString();
    else
      extraText = "";
    if (vector.size() > 22) {
      if (homeTeam == null) {
        homeTeam = vector.elementAt(22).toString();
      }
    } else
      homeTeam = firstTitle;
    if (vector.size() > 23) {
      if (awayTeam == null) {
        awayTeam = vector.elementAt(23).toString();
      }
    } else
      awayTeam = secondTitle;
    // Only bit 1 is read here, so every parse resets expanded from flags and drops any earlier
    // expand or collapse.
    expanded = ((flags & 1) != 0);
    versusText = new StringBuffer().append(firstName).append(" - ").append(secondName).toString();
    leftText = firstTitle;
    rightText = secondTitle;
    homeText = homeTeam;
    awayText = awayTeam;
    // width stays 0 until setSize has run, and setSize lays out the texts itself, so this only
    // refreshes an item that already has a size.
    if (width > 0)
      layoutTexts();
    updateHeight();
  }

  public int getFlags() {
    return flags;
  }

  /**
   * A change of selection lays out again, because layoutTexts reserves room for rightIcon only
   * while selected.
   */
  public void setSelected(boolean select) {
    if (select != selected) {
      selected = select;
      if (width > 0)
        layoutTexts();
    }
  }

  /**
   * Layout depends only on width, so a call with the same width returns before super.setSize and
   * layoutTexts.
   */
  public void setSize(int w, int h) {
    if (w == width)
      return;
    super.setSize(w, h);
    layoutTexts();
  }

  public void paint(Graphics g) {
    int textCol = textColor, backCol = backColor;
    if (focused && selectedText != -1)
      textCol = selectedText;
    if (focused && selectedBack != -1)
      backCol = selectedBack;
    // leftIcon shows only while focused and rightIcon only while selected. These booleans pick a
    // side for each from bits 0x100 and 0x200. Left-side images advance text_x to the right;
    // right-side ones move _x left from x + width - 2, each with a 2-pixel gap.
    boolean iconRight = (rightIcon != null && ((flags & 0x200) == 0));
    boolean iconLeft = (rightIcon != null && ((flags & 0x200) != 0));
    boolean leftLeft = (leftIcon != null && ((flags & 0x100) == 0));
    boolean leftRight = (leftIcon != null && ((flags & 0x100) != 0));
    int baseline;
    g.setFont(font);
    // With backCol -1 nothing is filled, so whatever lies below shows through.
    if (backCol != -1) {
      g.setColor(backCol);
      g.fillRect(x, y, width, height);
    }
    g.setColor(textCol);
    int text_x = x + 2;
    int _x, _y;
    if (focused && leftLeft) {
      _y = y + ((height - leftIcon.getHeight()) / 2);
      g.drawImage(leftIcon, text_x, _y, Graphics.LEFT | Graphics.TOP);
      text_x += leftIcon.getWidth() + 2;
    }
    if (selected && iconLeft) {
      _y = y + ((height - rightIcon.getHeight()) / 2);
      g.drawImage(rightIcon, text_x, _y, Graphics.LEFT | Graphics.TOP);
      text_x += rightIcon.getWidth() + 2;
    }
    if (icon != null) {
      _y = y + ((height - icon.getHeight()) / 2);
      g.drawImage(icon, text_x, _y, Graphics.LEFT | Graphics.TOP);
      text_x += icon.getWidth() + 2;
    }
    if (expanded) {
      _x = text_x;
      baseline = TextItem.textBaseline(font, y);
      g.drawString(leftText, text_x, baseline, Graphics.LEFT | Graphics.TOP);
      // The right-hand name column appears only when subtitle, subText and extraText are all
      // empty. Otherwise the else branch below draws those texts instead.
      if ("".equals(subtitle) && "".equals(subText) && "".equals(extraText)) {
        _x = (x + width) - 2;
        if (selected && iconRight) {
          _y = y + ((height - rightIcon.getHeight()) / 2);
          g.drawImage(rightIcon, _x, _y, Graphics.RIGHT | Graphics.TOP);
          _x -= rightIcon.getWidth() + 2;
        }
        if (focused && leftRight) {
          _y = y + ((height - leftIcon.getHeight()) / 2);
          g.drawImage(leftIcon, _x, _y, Graphics.RIGHT | Graphics.TOP);
          _x -= leftIcon.getWidth() + 2;
        }
        baseline = TextItem.textBaseline(font, y);
        if ("".equals(firstSub))
          g.drawString(firstName, _x, baseline, Graphics.RIGHT | Graphics.TOP);
        else {
          // With 0x400 set, the bracketed sub text is rightmost and the name sits to its left;
          // without it, the name is bracketed and the sub text sits to its left. For example, name
          // A and sub B give "A (B)" or "B (A)".
          if ((flags & 0x400) != 0) {
            String s = new StringBuffer().append("(").append(firstSub).append(")").toString();
            g.drawString(s, _x, baseline, Graphics.RIGHT | Graphics.TOP);
            _x -= font.stringWidth(s) + 2;
            g.drawString(firstName, _x, baseline, Graphics.RIGHT | Graphics.TOP);
          } else {
            String s = new StringBuffer().append("(").append(firstName).append(")").toString();
            g.drawString(s, _x, baseline, Graphics.RIGHT | Graphics.TOP);
            _x -= font.stringWidth(s) + 2;
            g.drawString(firstSub, _x, baseline, Graphics.RIGHT | Graphics.TOP);
          }
        }
      }
      _x = text_x;
      baseline = TextItem.textBaseline(font, y + font.getHeight());
      g.drawString(rightText, _x, baseline, Graphics.LEFT | Graphics.TOP);
      if ("".equals(subtitle) && "".equals(subText) && "".equals(extraText)) {
        // The icons were already drawn for the first row, so this row only steps _x past them to
        // line its text up with the row above.
        _x = (x + width) - 2;
        if (selected && iconRight)
          _x -= rightIcon.getWidth() + 2;
        if (focused && leftRight)
          _x -= leftIcon.getWidth() + 2;
        if ("".equals(secondSub))
          g.drawString(secondName, _x, baseline, Graphics.RIGHT | Graphics.TOP);
        else {
          if ((flags & 0x400) != 0) {
            String s = new StringBuffer().append("(").append(secondSub).append(")").toString();
            g.drawString(s, _x, baseline, Graphics.RIGHT | Graphics.TOP);
            _x -= font.stringWidth(s) + 2;
            g.drawString(secondName, _x, baseline, Graphics.RIGHT | Graphics.TOP);
          } else {
            String s = new StringBuffer().append("(").append(secondName).append(")").toString();
            g.drawString(s, _x, baseline, Graphics.RIGHT | Graphics.TOP);
            _x -= font.stringWidth(s) + 2;
            g.drawString(secondSub, _x, baseline, Graphics.RIGHT | Graphics.TOP);
          }
        }
      } else {
        _x = (x + width) - 2;
        if (!"".equals(subtitle)) {
          if (selected && iconRight) {
            _y = y + ((height - rightIcon.getHeight()) / 2);
            g.drawImage(rightIcon, _x, _y, Graphics.RIGHT | Graphics.TOP);
            _x -= rightIcon.getWidth() + 2;
          }
          if (focused && leftRight) {
            _y = y + ((height - leftIcon.getHeight()) / 2);
            g.drawImage(leftIcon, _x, _y, Graphics.RIGHT | Graphics.TOP);
            _x -= leftIcon.getWidth() + 2;
          }
          // Centres the subtitle in the two-row height. With a 12-pixel font the height is 26, so
          // the offset is (26 - 14) / 2 = 6, half a line down.
          _y = TextItem.textBaseline(font, y) + (height - (font.getHeight() + 2)) / 2;
          g.drawString(subtitle, _x, _y, Graphics.RIGHT | Graphics.TOP);
        } else {
          if (selected && iconRight) {
            _y = y + ((height - rightIcon.getHeight()) / 2);
            g.drawImage(rightIcon, _x, _y, Graphics.RIGHT | Graphics.TOP);
            _x -= rightIcon.getWidth() + 2;
          }
          if (focused && leftRight) {
            _y = y + ((height - leftIcon.getHeight()) / 2);
            g.drawImage(leftIcon, _x, _y, Graphics.RIGHT | Graphics.TOP);
            _x -= leftIcon.getWidth() + 2;
          }
          // subText goes on the first row and extraText on the second, both right-aligned at the
          // same _x.
          baseline = TextItem.textBaseline(font, y);
          g.drawString(subText, _x, baseline, Graphics.RIGHT | Graphics.TOP);
          baseline += font.getHeight();
          g.drawString(extraText, _x, baseline, Graphics.RIGHT | Graphics.TOP);
        }
      }
    } else {
      // homeText and awayText were each truncated to half the free width, so together with " v "
      // they fit to the left of the status text.
      baseline = TextItem.textBaseline(font, y);
      g.drawString(homeText, text_x, baseline, Graphics.LEFT | Graphics.TOP);
      text_x += font.stringWidth(homeText);
      g.drawString(" v ", text_x, baseline, Graphics.LEFT | Graphics.TOP);
      text_x += font.stringWidth(" v ");
      g.drawString(awayText, text_x, baseline, Graphics.LEFT | Graphics.TOP);
      if ("".equals(subtitle) && "".equals(subText) && "".equals(extraText)) {
        _x = (x + width) - 2;
        if (selected && iconRight) {
          _y = y + ((height - rightIcon.getHeight()) / 2);
          g.drawImage(rightIcon, _x, _y, Graphics.RIGHT | Graphics.TOP);
          _x -= rightIcon.getWidth() + 2;
        }
        if (focused && leftRight) {
          _y = y + ((height - leftIcon.getHeight()) / 2);
          g.drawImage(leftIcon, _x, _y, Graphics.RIGHT | Graphics.TOP);
          _x -= leftIcon.getWidth() + 2;
        }
        baseline = TextItem.textBaseline(font, y);
        g.drawString(versusText, _x, baseline, Graphics.RIGHT | Graphics.TOP);
      } else {
        // The collapsed status shows subText when it is present and falls back to subtitle.
        // extraText is not shown in this row.
        String time = "";
        if (!"".equals(subText))
          time = subText;
        else
          time = subtitle;
        _x = (x + width) - 2;
        if (selected && iconRight) {
          _y = y + ((height - rightIcon.getHeight()) / 2);
          g.drawImage(rightIcon, _x, _y, Graphics.RIGHT | Graphics.TOP);
          _x -= rightIcon.getWidth() + 2;
        }
        if (focused && leftRight) {
          _y = y + ((height - leftIcon.getHeight()) / 2);
          g.drawImage(leftIcon, _x, _y, Graphics.RIGHT | Graphics.TOP);
          _x -= leftIcon.getWidth() + 2;
        }
        g.drawString(time, _x, TextItem.textBaseline(font, y), Graphics.RIGHT | Graphics.TOP);
      }
    }
    // As with the other items, a border colour shortens the focus frame by one pixel so that the
    // bottom line in borderColor stays visible.
    if (borderColor != -1) {
      if (focused && focusColor != -1) {
        g.setColor(focusColor);
        g.drawRect(x, y, width - 1, height - 2);
        g.drawRect(x + 1, y + 1, width - 3, height - 4);
      }
      g.setColor(borderColor);
      g.drawLine(x, (y + height) - 1, (x + width) - 1, (y + height) - 1);
    } else
      if (focused && focusColor != -1) {
        g.setColor(focusColor);
        g.drawRect(x, y, width - 1, height - 1);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
      }
  }

  /**
   * Bit 2 set means the item offers no menu.
   */
  public boolean hasMenu() {
    return ((flags & 2) == 0);
  }

  /**
   * Takes the width, less " v " and 2 pixels, less each icon that may show with its 2-pixel gap.
   * leftIcon always counts, since it appears on focus; rightIcon counts only while selected. Next
   * the right-hand column comes off: the subtitle, else when expanded the wider name or bracketed
   * sub text, else versusText. Titles get what remains and team names half each. Example: width
   * 176, a 12-pixel " v ", a 16-pixel icon and a 30-pixel versusText give 162, then 144, then 112,
   * so titles get 112 and names 56.
   */
  protected void layoutTexts() {
    int text_width = width - font.stringWidth(" v ") - 2;
    if (leftIcon != null)
      text_width -= leftIcon.getWidth() + 2;
    if (icon != null)
      text_width -= icon.getWidth() + 2;
    if (selected && rightIcon != null)
      text_width -= rightIcon.getWidth() + 2;
    if ("".equals(subtitle)) {
      if (expanded) {
        if ("".equals(firstSub) && "".equals(secondSub))
          text_width -= Math.max(font.stringWidth(firstName), font.stringWidth(secondName)) + 2;
        else
          text_width -= Math.max(font.stringWidth(new StringBuffer().append("(").append(firstSub).append(")").toString()),
                                 font.stringWidth(new StringBuffer().append("(").append(secondSub).append(")").toString())) + 2;
      } else
        text_width -= font.stringWidth(versusText) + 2;
    } else
      text_width -= font.stringWidth(subtitle) + 2;
    leftText = TextItem.truncateText(font, firstTitle, text_width);
    rightText = TextItem.truncateText(font, secondTitle, text_width);
    text_width /= 2;
    homeText = TextItem.truncateText(font, homeTeam, text_width);
    awayText = TextItem.truncateText(font, awayTeam, text_width);
  }

  /**
   * Expanded shows two text rows and collapsed shows one, each with 2 pixels added. expand,
   * collapse and toggle call this so that height follows the mode.
   */
  protected void updateHeight() {
    if (expanded)
      height = font.getHeight() * 2 + 2;
    else
      height = font.getHeight() + 2;
  }

  public void expand(boolean all) {
    expanded = true;
    updateHeight();
  }

  public void collapse(boolean all) {
    expanded = false;
    updateHeight();
  }

  public void toggle(boolean all) {
    if (expanded)
      collapse(all);
    else
      expand(all);
  }

  public boolean isExpanded() {
    return expanded;
  }

  /**
   * Builds the pairing on one line for line_width pixels. Without a subtitle, the middle holds
   * both names, bracketed by the same 0x400 rule as paint, and each team name gets half of what
   * the middle leaves: line_width 120 with a 40-pixel middle gives 40 per name. With a subtitle,
   * it is home - away followed directly by the subtitle, and " - " plus the subtitle is measured
   * together when the width is split.
   */
  public String describe(int line_width) {
    String line = null;
    if ("".equals(subtitle)) {
      String center;
      if ("".equals(firstSub) && "".equals(secondSub))
        center = new StringBuffer().append(" ").append(firstName).append(" - ").append(secondName).append(" ").toString();
      else
        if ((flags & 0x400) != 0)
          center = new StringBuffer().append(" ").append(firstName).append("(").append(firstSub).append(")-").append(secondName).append("(").append(secondSub).append(") ").toString();
        else
          center = new StringBuffer().append(" ").append(firstSub).append("(").append(firstName).append(")-").append(secondSub).append("(").append(secondName).append(") ").toString();
      int name_width = (line_width - font.stringWidth(center)) / 2;
      String home = TextItem.truncateText(font, homeTeam, name_width);
      String away = TextItem.truncateText(font, awayTeam, name_width);
      line = new StringBuffer().append(home).append(center).append(away).toString();
    } else {
      int name_width = (line_width - font.stringWidth(new StringBuffer().append(" - ").append(subtitle).toString())) / 2;
      String home = TextItem.truncateText(font, homeTeam, name_width);
      String away = TextItem.truncateText(font, awayTeam, name_width);
      line = new StringBuffer().append(home).append(" - ").append(away).append(subtitle).toString();
    }
    return line != null ? line : "";
  }

}
