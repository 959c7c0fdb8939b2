/*
 * Draws a fixed line figure on a grid of divisions by divisions cells, over a tiled image or a
 * solid fill, and marks an 8-pixel square for each entry of counts above zero. The Vector
 * constructor, also reached through createItem, sets the colours, tile image and marker arrays.
 * paint lays everything out from the current width and height. scrollUp, scrollDown and
 * resetScroll move position, and getVisibleHeight turns position into the shown height. paint uses
 * that height both to clip and to shift the drawing up, so the lowest rows stay in view.
 */
package se.norlefen.aclient.items;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.norlefen.aclient.AppCanvas;
import se.norlefen.aclient.ClippedImage;

public class PageItem extends Item implements Scrollable, ItemFactory {

  public int backColor = -1;
  protected Image image = null;
  protected int lineColor = -1;
  protected int[] counts = null;
  protected int[] colors = null;
  /**
   * focusColor, focusBackColor and borderColor use -1 for none, and paint checks each one before
   * using it.
   */
  protected int focusColor = -1;
  protected int focusBackColor = -1;
  protected int lastValue = -1;
  protected int borderColor = -1;

  protected Font font = AppCanvas.getInstance().plainFont;
  protected int fillColor = 0x00FF00;
  protected int divisions = 9;
  /**
   * Number of grid rows scrolled out of view, kept between 0 and divisions - 1 by scrollUp and
   * scrollDown.
   */
  protected int position = 0;

  public PageItem() {}
  /**
   * Element 0 is not read. Elements 1, 3 and 6 to 9 are parsed as decimal ints. Elements 2, 4 and
   * 5 are kept only when they hold an Image or int[], so any other value leaves that field at its
   * default. Elements 8 and 9 are read together once the vector has more than 8 entries.
   */
  public PageItem(Vector vector) {
    backColor = Integer.parseInt(vector.elementAt(1).toString());
    if (vector.elementAt(2) instanceof Image)
      image = (Image) vector.elementAt(2);
    lineColor = Integer.parseInt(vector.elementAt(3).toString());
    if (vector.elementAt(4) instanceof int[])
      counts = (int[]) vector.elementAt(4);
    if (vector.elementAt(5) instanceof int[])
      colors = (int[]) vector.elementAt(5);
    if (vector.size() > 6)
      borderColor = Integer.parseInt(vector.elementAt(6).toString());
    if (vector.size() > 7)
      focusColor = Integer.parseInt(vector.elementAt(7).toString());
    if (vector.size() > 8) {
      focusBackColor = Integer.parseInt(vector.elementAt(8).toString());
      lastValue = Integer.parseInt(vector.elementAt(9).toString());
    }
  }

  public int getType() { return 18; }

  public Item createItem(Vector vector) { return new PageItem(vector); }

  /**
   * Covers the rectangle with copies of image from its top-left corner. A tile that would cross
   * the right or bottom edge is drawn cut to the remaining width or height through ClippedImage,
   * so nothing lands outside. For example, w=50 with 20-pixel tiles gives two whole columns and a
   * 10-pixel strip. Without an image the rectangle is filled with fillColor.
   */
  private void fillTiled(Graphics g, int x, int y, int w, int h) {
    if (image != null) {
      int tw = image.getWidth();
      int th = image.getHeight();
      int tx = x;
      for (int ty = y; ty < y + h; ty += th) {
        for (tx = x; tx < x + w; tx += tw)
          if (tx + tw <= x + w)
            if (ty + th <= y + h)
              g.drawImage(image, tx, ty, Graphics.LEFT | Graphics.TOP);
            else
              ClippedImage.drawClipped(g, image, 0, 0, tw, (y + h) - ty, tx, ty);
          else
            if (ty + th <= y + h)
              ClippedImage.drawClipped(g, image, 0, 0, (x + w) - tx, th, tx, ty);
            else
              ClippedImage.drawClipped(g, image, 0, 0, (x + w) - tx, (y + h) - ty, tx, ty);
      }
    } else {
      g.setColor(fillColor);
      g.fillRect(x, y, w, h);
    }
  }

  public void paint(Graphics g) {
    int color = backColor;
    int w, h;
    int border = 2, shadow = 2;
    if (focused && focusBackColor != -1)
      color = focusBackColor;
    h = getVisibleHeight(false);
    // The caller's clip is saved and then restored at the end, because clipRect only narrows the
    // clip to this item's visible part.
    int clip_x = g.getClipX(), clip_y = g.getClipY();
    int clip_width = g.getClipWidth(), clip_height = g.getClipHeight();
    g.clipRect(x, y, width, h);
    // shift up by the part scrolled out of view; shifted back at the end
    y -= height - h;
    g.setFont(font);
    g.setColor(color);
    g.fillRect(x, y, width, h);
    w = width - border * 2;
    h = height - shadow * 2;
    // The shadow and border insets are both 2, so the background sits 2 pixels in from the left
    // and top edges.
    fillTiled(g, x + shadow, y + border, w, h);
    // Integer division leaves w % divisions spare pixels, and half of them shift the grid right to
    // centre it. For example, w=104 gives cw=11, bk_gap=5 and an offset of 2.
    int cw = w / divisions, ch = h / divisions;
    int cx, cy;
    g.setColor(lineColor);
    cx = shadow + x;
    cy = border + y + ch * 3;
    g.drawLine(cx, cy, cx + w, cy);
    int bk_gap = w % divisions;
    cx = shadow + (bk_gap / 2) + x + cw * 3;
    cy = border + y + ch * 5;  
    // The fill just after it covers the upper two rows of the arc's three-row box, so only the
    // part of the arc below row 7 stays visible.
    g.drawArc(cx, cy, cw * 3 - 1, ch * 3 - 1, 0, 360);
    fillTiled(g, cx, cy, cw * 3, ch * 2);
    cx = shadow + (bk_gap / 2) + x + cw * 3;
    cy = border + y + ch;
    g.drawLine(cx, cy, cx, cy + ch * 2);
    cx = shadow + (bk_gap / 2) + x + cw * 6;
    cy = border + y + ch;
    g.drawLine(cx, cy, cx, cy + ch * 2);
    cx = shadow + (bk_gap / 2) + x + cw * 3;
    cy = border + y + ch;
    g.drawLine(cx, cy, cx + cw * 3, cy);
    cx = shadow + (bk_gap / 2) + x + cw * 2;
    cy = border + y + ch * 3;
    g.drawLine(cx, cy, cx, cy + ch * 2);
    cx = shadow + (bk_gap / 2) + x + cw * 7;
    cy = border + y + ch * 3;
    g.drawLine(cx, cy, cx, cy + ch * 2);
    cx = shadow + (bk_gap / 2) + x + cw * 2;
    cy = border + y + ch * 5;
    g.drawLine(cx, cy, cx + cw * 5, cy);
    // These two short lines form a 5-pixel cross centred in the cell at column 4, row 5.
    cx = shadow + (bk_gap / 2) + x + cw * 4 + cw / 2;
    cy = border + y + ch * 5 + ch / 2 - 2;
    g.drawLine(cx, cy, cx, cy + 4);
    cx = shadow + (bk_gap / 2) + x + cw * 4 + cw / 2 - 2;
    cy = border + y + ch * 5 + ch / 2;
    g.drawLine(cx, cy, cx + 4, cy);
    cx = shadow + (bk_gap / 2) + x + cw;
    cy = border + y + ch * 3;
    g.drawLine(cx, cy, cx, cy + ch * 4);
    cx = shadow + (bk_gap / 2) + x + cw;
    cy = border + y + ch * 3;
    g.drawLine(cx, cy, cx, cy + ch * 4);
    cx = shadow + (bk_gap / 2) + x + cw * 8;
    cy = border + y + ch * 3;
    g.drawLine(cx, cy, cx, cy + ch * 4);
    cx = shadow + (bk_gap / 2) + x + cw;
    cy = border + y + ch * 7;
    g.drawLine(cx, cy, cx + cw * 7, cy);
    // Side of each marker square in pixels. colors needs at least as many entries as counts, since
    // colors[i] is read for every positive count.
    int circle = 8;
    for (int i = 0; i < counts.length; i++) {
      if (counts[i] > 0) {
        g.setColor(colors[i]);
        // Indices 0 to 4 have fixed cells. From 5 on, (i + 1) % 3 picks a column 2 cells apart and
        // (i + 1) / 9 a row 2 cells lower. So i=5 sits at column 2.5, row 6.5; i=6 and i=7 step
        // right by 2 and 4 cells; i=8 wraps back to column 2.5 at row 8.5.
        switch (i) {
          case 0:
            cx = shadow + (bk_gap / 2) + x + cw * 2 + cw / 2 - circle / 2;
            cy = border + y + ch * 2 - circle / 2;
            break;
          case 1:
            cx = shadow + (bk_gap / 2) + x + cw * 2 + cw / 2 - circle / 2 + cw * 2;
            // With i fixed at 1, ch * (i - 1) is zero, so this square is centred on row 0.5.
            cy = border + y + ch / 2 - circle / 2 + ch * (i - 1);
            break;
          case 2:
            cx = shadow + (bk_gap / 2) + x + cw * 2 + cw / 2 - circle / 2 + cw * 2;
            cy = border + y + ch * 2 - circle / 2;
            break;
          case 3:
            cx = shadow + (bk_gap / 2) + x + cw * 2 + cw / 2 - circle / 2 + cw * 2;
            cy = border + y + ch * 3 - circle / 2 + ch / 2;
            break;
          case 4:
            cx = shadow + (bk_gap / 2) + x + cw * 2 + cw / 2 - circle / 2 + cw * 4;
            cy = border + y + ch * 2 - circle / 2;
            break;
          default:
            cx = shadow + (bk_gap / 2) + x + cw * 2 + cw / 2 - circle / 2 + cw * 2 * ((i + 1) % 3);
            cy = border + y + ch * 6 + ch / 2 - circle / 2 + ch * 2 * ((i + 1) / 9);
            break;
        }  
        g.fillRect(cx, cy, circle, circle);
      }
    }
    // With a border colour, the focus frame stops one pixel short so that the bottom line drawn
    // next keeps borderColor.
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
    // Undoes the earlier shift. position does not change during paint, so the same visible height
    // gives back the original y.
    y += height - getVisibleHeight(false);
    g.setClip(clip_x, clip_y, clip_width, clip_height);
  }

  /**
   * allLines gives the full height; otherwise only the rows not scrolled past count. For example,
   * height 90 at position 3 gives 6*10=60. A remainder of height/9 is dropped.
   */
  public int getVisibleHeight(boolean allLines) {
    int h;
    if (allLines)
      h = height;
    else
      h = (divisions - position) * (height / divisions);
    return h;
  }

  public int getPages() {
    return divisions;
  }

  public void resetScroll() {
    position = 0;
  }

  /**
   * Each scroll step returns whether position moved, so false means the end was already reached.
   */
  public boolean scrollUp() {
    if (position > 0) {
      position--;
      return true;
    }
    return false;
  }

  public boolean scrollDown() {
    // Stops at divisions - 1 so that at least one grid row stays visible.
    if (position < divisions - 1) {
      position++;
      return true;
    }
    return false;
  }

}
