/*
 * Items whose content scrolls in steps; the scroll methods report whether the offset moved.
 */
package se.norlefen.aclient.items;

public interface Scrollable
{
	public int getVisibleHeight(boolean allLines);
	public int getPages();
	public void resetScroll();
	public boolean scrollDown();
	public boolean scrollUp();
}
