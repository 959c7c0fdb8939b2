package se.norlefen.aclient;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import se.norlefen.aclient.items.IconTextItem;
import se.norlefen.aclient.items.Item;
import se.norlefen.aclient.items.TextItem;

/**
 * A modal box over the current screen. show() puts a title and content in it, gives the soft keys
 * its two commands and blocks the calling thread until AppCanvas hands one of them to
 * handleCommand, so it must not be called on the UI thread.
 */
public class Dialog extends ScrollContainer
{
    protected Command result = null;
    protected int selectedIndex = -1;
    protected int top = 0;

    public Dialog(int pFillColor, int pScrollBarWidth, int pMinThumbHeight, int pScrollBarColor, int pThumbColor, int pAlignFlags, int pBorderColor, int pPadding)
    {
        super(pFillColor, pScrollBarWidth, pMinThumbHeight, pScrollBarColor, pThumbColor, pAlignFlags, pBorderColor, pPadding);
    }

    /**
     * The box is centred in this height below its current position.
     */
    public void setHeight(int pHeight)
    {
        top = y;
        maxHeight = pHeight;
    }

    /**
     * The item at this index gets the focus when the dialog opens; -1 focuses the first item with
     * a menu.
     */
    public void setSelectedIndex(int pIndex)
    {
        selectedIndex = pIndex;
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public Command showMessage(String pTitle, String pText, Command pLeft, Command pRight)
    {
        return show(new IconTextItem(pTitle, -1, 0x000000, 1, -1, null, null, -1, -1, -1, -1, -1),
            pText, pLeft, pRight);
    }

    /**
     * pContent is an Item, a Vector of Items or a text. Returns the command chosen, after the
     * screen is back.
     */
    public Command show(Item pTitle, Object pContent, Command pLeft, Command pRight)
    {
        AppCanvas canvas = AppCanvas.getInstance();
        Vector list = new Vector();
        if (pTitle != null)
            list.addElement(pTitle);
        if (pContent instanceof Vector)
        {
            for (int i = 0; i < ((Vector)pContent).size(); i++)
                list.addElement(((Vector)pContent).elementAt(i));
        }
        else if (pContent instanceof Item)
            list.addElement(pContent);
        else if (pContent != null)
            list.addElement(new TextItem(pContent.toString(), fillColor, 0x000000, true, -1, -1, -1, -1));
        Item[] content = new Item[list.size()];
        list.copyInto(content);

        ScrollContainer lastPanel = canvas.activePanel;
        Command lastLeft = canvas.softKeyBar.leftCommand;
        Command lastRight = canvas.softKeyBar.rightCommand;
        boolean loading = canvas.loadingBox != null && canvas.loadingBox.isVisible();

        result = null;
        y = top;
        setItems(content, -2);
        if (selectedIndex >= 0 && selectedIndex < content.length && content[selectedIndex].hasMenu())
            setFocusedItem(content[selectedIndex]);
        canvas.setLoading(false);
        canvas.showPanelWithCommands(this, pLeft, pRight);
        synchronized (this)
        {
            while (result == null)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e) {}
            }
        }
        // A dialog shown while loading answers the request that was loading, so the form comes
        // back with its own commands; otherwise the screen comes back as it was.
        if (loading)
            canvas.showPanel(canvas.mainPanel);
        else
            canvas.showPanelWithCommands(lastPanel, lastLeft, lastRight);
        return result;
    }

    public synchronized void handleCommand(Command c)
    {
        result = c;
        notifyAll();
    }
}
