/*
 * Holds one menu's state in public fields: a type code, element and entry Vectors that the
 * constructors create empty, left and right commands and some flags. It also finds the Selection
 * entry that belongs to a given ScrollContainer.
 */
package se.norlefen.aclient;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public class CommandMenu 
{
    public int type = 0;
    public Vector elements = null;
    public Command leftCommand = null;
    public Command rightCommand = null;
    public Vector bindings = null;
    public boolean dirty = false;
    public Vector entries = null;
    public boolean cancelled = false;
    public int level = 0;
    

    public CommandMenu() 
    {
        this(0);
    }
    

    /**
     * elements and entries start empty; commands and bindings stay null until set.
     */
    public CommandMenu(int pType) 
    {
        type = pType;
        elements = new Vector();
        entries = new Vector();
    }
    
    public void setCommands(Command pLeft, Command pRight) 
    {
        leftCommand = pLeft;
        rightCommand = pRight;
    }
    

    /**
     * Matches owner by reference and returns the first hit, or null when entries is null or
     * nothing matches. Every element checked must be a Selection, or the cast throws
     * ClassCastException.
     */
    public Selection findEntry(ScrollContainer pArea) 
    {
        if (entries == null)
            return null;
        Selection result = null;
        for (int i = 0; i < entries.size(); i++) 
        {
            if (((Selection)entries.elementAt(i)).owner == pArea) 
            {
                result = (Selection)entries.elementAt(i);
                break;
            }
        }
        return result;
    }
}
