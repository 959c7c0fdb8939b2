/*
 * Drives a full-screen MIDP canvas that shows forms in a scrolling main panel, with a soft key
 * bar, pop-up menu and submenu panels, a dialog and a loading box; form contents and reactions
 * come from a subclass through the abstract hooks. Requests enter through pushRequest, which
 * queues them on the navigator or hands them straight to dispatch; dispatch then either shows a
 * form through showForm or routes a command or negative action code to handleCommandWithTarget and
 * handleAction. currentForm, pendingForm and screenStack together record what is on screen, what
 * an outstanding request is expected to show, and the back history. Key and pointer events become
 * panel scrolling or soft key commands, and paint layers the panels, drawing through an off-screen
 * buffer when the platform does not double-buffer. The navigator must be assigned before initUi
 * runs, because initUi sends the overlay request through it.
 */
package se.norlefen.aclient;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import se.norlefen.aclient.items.Animated;
import se.norlefen.aclient.items.Expandable;
import se.norlefen.aclient.items.MenuItem;
import se.norlefen.aclient.items.ValueSource;
import se.norlefen.aclient.items.IconTextItem;
import se.norlefen.aclient.items.TextItem;
import se.norlefen.aclient.items.Item;
import se.norlefen.aclient.items.ItemFactory;

/**
 * Abstract base for the application screen; each constructed instance registers itself as the
 * static instance returned by getInstance.
 */
public abstract class AppCanvas extends Canvas implements CommandListener, EventSink
{
    /**
     * The most recently constructed canvas, set in the constructor and never cleared by reset.
     */
    private static AppCanvas instance = null;
    /**
     * Receives queued requests from pushRequest and the overlay request from initUi, so it has to
     * be set before either is called; reset nulls it.
     */
    public RequestDispatcher navigator = null;
    protected ScrollContainer mainPanel = null;
    protected SoftKeyBar softKeyBar = null;
    protected ScrollContainer menuPanel = null;
    protected ScrollContainer submenuPanel = null;
    protected LabelItem loadingBox = null;
    protected Dialog dialog = null;
    protected Image buffer = null;
    /**
     * True when this class paints into its own buffer image; sizeChanged turns it off if the image
     * cannot be allocated.
     */
    protected boolean doubleBuffered = true;
    /**
     * Back history of shown forms; goBack and showForm both change it only while holding its
     * monitor.
     */
    protected Stack screenStack = new Stack();
    /**
     * Form whose items are currently in the main panel; its type is the default command target in
     * handleCommand.
     */
    protected CommandMenu currentForm = null;
    /**
     * Form that an outstanding request is expected to show; showForm only replaces the main
     * panel's contents for this form, and cancel or a refused request resets it to currentForm.
     */
    protected CommandMenu pendingForm = null;
    /**
     * Panel that receives key, pointer and select input; paint uses it to decide which overlays to
     * draw.
     */
    protected ScrollContainer activePanel = null;
    /**
     * Type -5 request whose args list holds the loading box and the animated bindings of the shown
     * form; setFormEnabled and clearForm add and remove items here.
     */
    protected Request overlay = null;
    protected boolean busy = false;
    /**
     * Maps Integer item type codes to ItemFactory instances; created lazily by registerItem.
     */
    protected Hashtable factoriesByType = null;
    public static Font plainFont = Font.getFont(
        Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font boldFont = Font.getFont(
        Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font italicFont = Font.getFont(
        Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL); 
    /**
     * Last canvas width seen by sizeChanged, kept static for code without a canvas reference.
     */
    public static int width = 0;
    protected Command backCommand = null;
    protected Command menuCommand = null;
    protected Command contextCommand = null;
    protected Command selectCommand = null;
    protected Command exitCommand = null;
    protected Command yesCommand = null;
    protected Command noCommand = null;
    protected Command okCommand = null;
    protected Command cancelCommand = null;
    protected Command closeCommand = null;

    /**
     * Raw key codes compared in keyPressed; these defaults stay until setLayout replaces them.
     */
    protected int leftKeyCode = -6;
    protected int rightKeyCode = -7;
    protected int backKeyCode = 0;
    /**
     * When positive, overrides the real canvas height in getHeight and therefore in every layout
     * based on it.
     */
    protected int fixedHeight = 0;

    public AppCanvas()
    {
        AppCanvas.instance = this;
        // An own buffer is needed only when the platform does not already double-buffer the
        // canvas.
        doubleBuffered = !isDoubleBuffered();
        setFullScreenMode(true);
    }

    public abstract void initialize();
    public abstract boolean onAction(int action, Vector args);
    protected abstract boolean tryShowForm(CommandMenu form, boolean back, boolean renew);
    protected abstract void releaseForm(CommandMenu form);
    protected abstract void hideForm(CommandMenu form);
    protected abstract void destroyForm(CommandMenu form);
    protected abstract Item[] getFormItems(CommandMenu form);
    protected abstract Item[] getMenuItems(CommandMenu form);
    protected abstract Item[] getContextItems(
        CommandMenu form, Item focusedItem);
    protected abstract boolean handleFormCommand(CommandMenu form, Command c);
    protected abstract boolean acceptRequest(int status, Request request);
    protected abstract void exitApp();
    protected abstract void shutdown();
    
    public static AppCanvas getInstance()
    {
        return AppCanvas.instance;
    }

    public int getScrollBarWidth()
    {
        // The bar is wider, easier to hit, when the device reports pointer events.
        return hasPointerEvents() ? 7 : 5;
    }

    public int getMinThumbHeight()
    {
        return 20;
    }

    public int getThumbColor()
    {
        return 0xaaaaaa;
    }

    public int getScrollBarColor()
    {
        return 0;
    }

    /**
     * Panels and dialog are sized from this value in sizeChanged and handleAction(-12), so a fixed
     * height changes the whole layout.
     */
    public int getHeight()
    {
        // A fixed height, when set, overrides the real canvas height.
        return (this.fixedHeight > 0)
            ? this.fixedHeight
            : super.getHeight();
    }

    /**
     * Calls the subclass initialize first so it can preassign any command, panel or dialog; each
     * field still null afterwards gets a default, so a call after reset rebuilds everything. Ends
     * by laying out for the current size, because sizeChanged skips panel layout while any panel
     * is missing.
     */
    public void initUi()
    {
        initialize();
        if (backCommand == null)
            backCommand = new Command("Back", Command.BACK, 2);
        if (closeCommand == null)
            closeCommand = new Command("Close", Command.BACK, 2);
        if (menuCommand == null)
            menuCommand = new Command("Menu", Command.ITEM, 1);
        if (contextCommand == null)
            contextCommand = new Command("Context menu", Command.ITEM, 1);
        if (selectCommand == null)
            selectCommand = new Command("Select", Command.ITEM, 1);
        if (exitCommand == null)
            exitCommand = new Command("Exit", Command.EXIT, 2);
        if (yesCommand == null)
            yesCommand = new Command("Yes", Command.OK, 1);
        if (noCommand == null)
            noCommand = new Command("No", Command.CANCEL, 1);
        if (okCommand == null)
            okCommand = new Command("Ok", Command.OK, 1);
        if (cancelCommand == null)
            cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        if (mainPanel == null)
        {
            this.mainPanel = new ScrollContainer();
            mainPanel.setStretchable(true);
        }
        if (this.menuPanel == null)
        {
            menuPanel = new ScrollContainer(36, 0, 1);
        }
        if (this.submenuPanel == null)
        {
            submenuPanel = new ScrollContainer(20, 0, 1);
        }
        if (this.dialog == null)
        {
            dialog = new Dialog(0, getScrollBarWidth(), getMinThumbHeight(),
                getScrollBarColor(), getThumbColor(), 6, 0, 1);
        }
        if (softKeyBar == null)
        {
            this.softKeyBar = new SoftKeyBar(menuCommand, exitCommand,
                0x101010, 0xcccccc, plainFont);
        }
        if (loadingBox == null)
        {
            loadingBox = new LabelItem("Loading...", 0, 0xffffff);
        }
        if (overlay == null)
        {
            // Created once; the loading box is the first element of its args and later animated
            // bindings are appended after it.
            overlay = new Request(-5);
            overlay.args.addElement(loadingBox);
            navigator.sendRequest(overlay);
        }
        // Lay out everything for the current size.
        sizeChanged(getWidth(), getHeight());
    }

    /**
     * Stores device-specific soft key and back key codes, a forced height (0 keeps the real
     * height) and a baseline offset shared by all TextItems through a static field.
     */
    public void setLayout(int leftKey, int rightKey, int backKey, int fixedH,
        int labelBaseline)
    {
        this.leftKeyCode = leftKey;
        this.rightKeyCode = rightKey;
        this.backKeyCode = backKey;
        this.fixedHeight = fixedH;
        TextItem.baselineOffset = labelBaseline;
    }

    /**
     * Drops every UI reference and empties the overlay args, back stack and factory registry so
     * that initUi can rebuild from scratch; the navigator must be set again before that, since
     * initUi uses it.
     */
    public void reset()
    {
        this.navigator = null;
        if (this.overlay != null)
            this.overlay.args.removeAllElements();
        if (this.screenStack != null)
            this.screenStack.removeAllElements();
        if (this.factoriesByType != null)
            this.factoriesByType.clear();
        this.overlay = null;
        this.mainPanel = null;
        this.softKeyBar = null;
        this.menuPanel = null;
        this.submenuPanel = null;
        this.loadingBox = null;
        this.dialog = null;
        this.buffer = null;
        this.currentForm = null;
        this.pendingForm = null;
        this.activePanel = null;
        this.backCommand = null;
        this.menuCommand = null;
        this.contextCommand = null;
        this.selectCommand = null;
        this.exitCommand = null;
        this.yesCommand = null;
        this.noCommand = null;
        this.okCommand = null;
        this.cancelCommand = null;
        this.closeCommand = null;
    }

    /**
     * A second factory with the same type code replaces the first one in the table.
     */
    public void registerItem(ItemFactory factory)
    {
        if (this.factoriesByType == null)
            this.factoriesByType = new Hashtable();
        this.factoriesByType.put(new Integer(factory.getType()), factory);
    }

    /**
     * Returns to the previous form, skipping over consecutive forms of the same type as the top
     * one. Example: stack [A(type 1), B(type 2), C(type 2)] pops C, pops B, sees same type and
     * destroys B, pops A, stops since the type differs, destroys C and reshows A. With one form or
     * none on the stack nothing happens. The renew argument is not read.
     */
    public void goBack(boolean renew)
    {
        CommandMenu cm = null;
        synchronized (screenStack)
        {
            // With a single entry the stack is left untouched, so the first form can never be
            // popped here.
            if (screenStack.size() > 1)
            {
                // Pop the top form and all following forms of the same type, keeping the last form
                // popped when the stack runs out.
                CommandMenu top = (CommandMenu)screenStack.pop();
                do
                {
                    if (cm != null)
                        destroyForm(cm);
                    cm = (CommandMenu)screenStack.pop();
                } while (cm != null && top.type == cm.type && ! screenStack.empty());
                destroyForm(top);
            }            
        }
        // The reshown form has been popped, so it is no longer on the stack at this point. A form
        // with bindings goes back through dispatch as a new request; one without bindings is
        // rebuilt through the subclass onAction using its type.
        if (cm != null)
        {
            if (cm.bindings != null)
                dispatch(0, new Request(cm));
            else
                onAction(cm.type, null);
        }
    }

    /**
     * Only toggles the loading box's visibility; while it is visible keyPressed and keyRepeated
     * ignore all but the soft keys.
     */
    protected void setLoading(boolean enabled)
    {
        // Return if loading screen element has not yet been created.
        if (loadingBox == null)
            return;
        loadingBox.setVisible(enabled);
    }

    public void commandAction(Command c, Displayable disp)
    {
        handleCommand(c);
    }

    /**
     * Builds a Request from an "int:" link by reading the method number, the parameter count and
     * each paramvalueN, all values kept as strings; paramtype entries are not read. Example:
     * "int:method=0&numberofparams=1&paramtype1=0&paramvalue1=11" yields event 0 from index 11 to
     * 12, count 1 between index 28 and 29, and args ["11"].
     */
    protected Request parseRequest(String value)
    {
        Vector properties = new Vector();
        // Terminate the last value with an ampersand.
        value = value + "&";
        // Expected input format e.g.
        // int:method=0&numberofparams=1&paramtype1=0&paramvalue1=11
        int requestStart = "int:method=".length();
        // The event id is everything between the fixed prefix and this marker, so it may have
        // several digits.
        int paramCountPos = value.indexOf("&numberofparams=");
        // Parse event ID.
        int eventId = Integer.parseInt(
            value.substring(requestStart, paramCountPos));
        paramCountPos += "&numberofparams=".length();
        int paramCountEnd = Math.min(value.indexOf("&",
            paramCountPos), value.length());
        // Read number of parameters.
        int numberOfParams = Integer.parseInt(
            value.substring(paramCountPos, paramCountEnd));
        for (int i = 0; i < numberOfParams; ++i) {
            // Parse parameter value.
            String paramValueHeader = "paramvalue" + (i + 1) + "=";
            // The header includes the trailing "=", so "paramvalue1=" does not match inside
            // "paramvalue11=".
            int paramValueStart = value.indexOf(paramValueHeader);
            paramValueStart += paramValueHeader.length();

            // The ampersand appended above guarantees a terminator after the last value.
            properties.addElement(value.substring(paramValueStart,
                value.indexOf("&", paramValueStart)));
        }
        return new Request(eventId, properties);
    }

    /**
     * Handles the canvas's own negative action codes; each case checks the size and element types
     * of args before casting, and codes without a case are ignored. Cases -1, -7, -11 and -12 do
     * not read args, so they may be called with null.
     */
    public void handleAction(int action, Vector args)
    {
        switch (action)
        {
        // Switches the display to a TextBox passed as the first argument, away from this canvas.
        case -16:
            if (args.size() > 0 && args.elementAt(0) instanceof TextBox)
            {
                TextBox textBox = (TextBox)args.elementAt(0);
                Display.getDisplay(AppMidlet.getInstance()).setCurrent(textBox);
            }
            break;
        // With one or two args the first is a link: "int:" links are parsed and pushed as
        // requests, anything else is opened as a URL. With three or more args the first two are
        // the dialog label and value, the third is the link, and optional further strings replace
        // the label and value texts before a confirmation dialog is shown.
        case -15:
            if (args.size() > 0)
            {
                int position = 0;
                if (args.size() > 2)
                {
                    IconTextItem labelItem = null;
                    TextItem valueItem = null;
                    String text = "";

                    // Label can be a string or an IconTextItem.
                    if (args.elementAt(position) instanceof IconTextItem)
                    {
                        labelItem = (IconTextItem)args.elementAt(position++);
                    }
                    else
                    {
                        text = args.elementAt(position++).toString();
                        labelItem = new IconTextItem(
                            text, 0, 0xffffff, 1, -1, null, null,
                            -1, -1, -1, -1, -1);
                    }

                    // Value can be a string or a TextItem.
                    if (args.elementAt(position) instanceof TextItem)
                    {
                        valueItem = (TextItem)args.elementAt(position++);
                    }
                    else
                    {
                        text = args.elementAt(position++).toString();
                        valueItem = new TextItem(text, 0xffffff, 0,
                            true, getScrollBarWidth(), getMinThumbHeight(),
                            getScrollBarColor(), getThumbColor());
                    }
                    
                    // position now points at the third argument, the link text used by both the
                    // int: check and the URL opened on Ok.
                    text = args.elementAt(position).toString();
                    if (text.startsWith("int:"))
                    {
                        // An int: link runs its request at once without asking for confirmation.
                        pushRequest(parseRequest(text));
                        break;
                    }

                    // Optional replacement texts for label and value.
                    if (args.size() > 3)
                    {
                        // Moves past the link. If the next argument is not a String, position
                        // stays put and that same argument is then tested as the value
                        // replacement.
                        position += 1;
                        if (args.elementAt(position) instanceof String)
                            labelItem.setText((String)args.elementAt(position++));
                        if (args.size() > position && args.elementAt(position) instanceof String)
                            valueItem.setText((String)args.elementAt(position));
                    }

                    // Blocks on the dialog's result; only the Ok command opens the link, any other
                    // command just closes it.
                    Command out = dialog.show(labelItem, valueItem, okCommand,
                        cancelCommand);
                    if (out == okCommand)
                    {
                        AppMidlet.getInstance().openUrl(text);
                    }
                    break;
                }
                String text = args.elementAt(position).toString();
                if (text.startsWith("int:"))
                {
                    pushRequest(parseRequest(text));
                    break;
                }
                AppMidlet.getInstance().openUrl(text);
            }
            break;
        // The Integer sender becomes the onAction code and the collected values its args. Example:
        // inputs [a(flags 0), b(flags 1), c(flags 0), d] with c selected collect the values of a
        // and c only; b is flagged out and d follows the selection.
        case -14:
            // Args are the Integer sender, the Item[] of inputs and an optional selected widget.
            if (args.size() > 1
                && args.elementAt(0) instanceof Integer
                && args.elementAt(1) instanceof Item[])
            {
                // Parsed from its string form, which gives the same int as the Integer.
                int sender = Integer.parseInt(args.elementAt(0).toString());
                // List of inputs to send request with.
                Vector inputs = new Vector();
                Item[] inputItems = (Item[])args.elementAt(1);
                // Inputs after this item are not collected.
                Item selection = null;
                if (args.size() > 2
                    && args.elementAt(2) instanceof Item)
                {
                    selection = (Item)args.elementAt(2);
                }
                for (int i = 0; i < inputItems.length; ++i)
                {
                    if (inputItems[i] instanceof ValueSource)
                    {
                        ValueSource inputItem = (ValueSource)inputItems[i];
                        int itemFlags = inputItem.getFlags();
                        // Items whose flags have bit 0 set are left out. The selected item itself
                        // is still collected before the loop stops.
                        if ((itemFlags & 1) == 0)
                            inputs.addElement(inputItem.getValue());
                    }
                    // Checked after collecting, so the selected item's own value is included and
                    // no later item is.
                    if (inputItems[i] == selection)
                    {
                        break;
                    }
                }
                onAction(sender, inputs);
            }
            break;
        // Flips the menu item's check mark and, when an Integer key follows, stores the new state
        // as a Boolean setting under that key.
        case -13:
            if (args.size() > 0 && args.elementAt(0) instanceof MenuItem)
            {
                MenuItem item = (MenuItem)args.elementAt(0);
                item.setMarked(!item.isMarked());
                if (args.size() > 1 && args.elementAt(1) instanceof Integer)
                    AppMidlet.getInstance().setSetting(
                        Integer.parseInt(args.elementAt(1).toString()),
                        new Boolean(item.isMarked()));

                // Update display.
                repaintNow();
            }
            break;
        // Opens the focused menu item's children in the submenu panel, or closes the submenu if it
        // is already active. The submenu keeps the soft key commands the menu already had.
        case -12:
        {
            // Switch between showing submenu and showing menu.
            if (activePanel == submenuPanel)
            {
                showPanelWithCommands(menuPanel,
                    softKeyBar.leftCommand, softKeyBar.rightCommand);
                break;
            }
            int submenuYOffset = 0;
            Item menuItem = menuPanel.getFocusedItem(true);
            // A focused item that is not a MenuItem, or no focused item, leaves the menu as it is.
            if (! (menuItem instanceof MenuItem))
                break;
            submenuPanel.setItems(
                toItemArray(((MenuItem)menuItem).getChildren()),
                -2);
            // Center the submenu vertically on the menu item.
            submenuYOffset = menuItem.getY()
                - (submenuPanel.getHeight()
                - menuItem.getHeight()) / 2 - 5;
            // Example: on a 200 high canvas with a 20 high soft key bar, a start of 115 plus 80
            // passes 180, so the offset becomes 200 - 80 - 20 - 5 = 95.
            if (submenuYOffset + submenuPanel.getHeight()
                > getHeight() - softKeyBar.getHeight())
            {
                // Keep the submenu above the soft key bar.
                submenuYOffset = getHeight()
                    - submenuPanel.getHeight() - softKeyBar.getHeight() - 5;
            }

            // A menu at x 0 was opened from the left soft key, so the submenu goes to the right
            // edge; a right-aligned menu starts at x 20 (its width is width minus 20), so the
            // submenu goes to x 0.
            if (menuPanel.getX() < 20)
            {
                submenuPanel.setPosition(
                    getWidth() - submenuPanel.getWidth(), submenuYOffset);
            }
            else
            {
                submenuPanel.setPosition(0, submenuYOffset);
            }
            showPanelWithCommands(submenuPanel,
                softKeyBar.leftCommand, softKeyBar.rightCommand);
            break;
        }
        case -11:
            exitApp();
            break;
        // Both codes need an Expandable first argument; anything else leaves the form unchanged.
        case -10:
        case -9:
            if (args.size() > 0 && args.elementAt(0) instanceof Expandable)
            {
                // -9 expands all and -10 collapses all. Either way a -7 request then refreshes the
                // form.
                if (action == -9)
                    ((Expandable)args.elementAt(0)).expand(true);
                else
                    ((Expandable)args.elementAt(0)).collapse(true);
                dispatch(0, new Request(-7));
            }
            break;
        // toggle receives true for -8 and false for -2; both then dispatch a -7 request like the
        // expand-all case.
        case -8:
        case -2:
            if (args.size() > 0 && args.elementAt(0) instanceof Expandable)
            {
                ((Expandable)args.elementAt(0)).toggle(
                    action == -8);
                dispatch(0, new Request(-7));
            }
            break;
        // Rebuilds the current form in place (back and renew both true) and makes sure the main
        // panel is the one with focus.
        case -7:
            if (currentForm != null)
                tryShowForm(currentForm, true, true);
            if (activePanel != this.mainPanel)
                showPanel(this.mainPanel);
            break;
        // Not handled here directly; a -11 request is queued on the navigator.
        case -6:
            navigator.enqueue(new Request(-11));
            break;
        case -5:
            if (args.size() > 0)
            {
                // Repaint if any visible animated item changed.
                boolean animated = false;
                // Every element must be an Item, or the cast throws. The repaint happens only if
                // some visible animated widget reports a change.
                for (int i = 0; i < args.size(); ++i)
                {
                    Item item = (Item)args.elementAt(i);
                    if (item.isVisible() && item instanceof Animated
                        && ((Animated)item).animate())
                    {
                        animated = true;
                    }
                }
                if (animated)
                    repaintNow();
            }
            break;
        // The same args are queued on the navigator under code -15.
        case -3:
            navigator.enqueue(new Request(-15, args));
            break;
        // Steps back one level: from the submenu to the menu keeping its soft keys, from anywhere
        // else to the main panel with the current form's soft keys.
        case -1:
            if (activePanel == submenuPanel)
            {
                // Return from the submenu to the menu.
                showPanelWithCommands(menuPanel,
                    softKeyBar.leftCommand, softKeyBar.rightCommand);
                break;
            }
            showPanel(this.mainPanel);
            break;
        default:
            break;
        }
    }

    /**
     * Creates an item with the factory registered for the given type.
     */
    protected Item createItem(int type, Vector args)
    {
        // Returns null when nothing was registered yet or no factory exists for the type.
        if (factoriesByType == null)
            return null;

        ItemFactory factory = (ItemFactory)factoriesByType.get(
            new Integer(type));

        Item resultItem = null;
        if (factory != null)
        {
            resultItem = factory.createItem(args);
            switch (type)
            {
            // Items of type 15 get a menu request carrying the select command and target -3, which
            // is why handleCommand sends FIRE to them rather than running the form command.
            case 15:
                resultItem.setMenu(new Request(selectCommand, -3,
                    new Vector()));
                break;
            default:
                break;
            }
        }
        return resultItem;
    }

    /**
     * Safe to call with no submenu open; action -1 ignores its null args.
     */
    protected void closeSubmenu()
    {
        if (activePanel == submenuPanel)
            handleAction(-1, null);
    }

    protected ScrollContainer getActivePanel()
    {
        return activePanel;
    }

    /**
     * Uses the current form's soft key commands, or blank soft keys when no form has been shown
     * yet.
     */
    protected void showPanel(ScrollContainer panel)
    {
        if (currentForm != null)
        {
            showPanelWithCommands(panel, currentForm.leftCommand,
                currentForm.rightCommand);
        }
        else
        {
            showPanelWithCommands(panel, null, null);
        }
    }

    /**
     * Soft keys change even if the panel is null; a null panel also leaves no panel active and
     * triggers no repaint.
     */
    protected void showPanelWithCommands(ScrollContainer panel,
        Command leftCommand, Command rightCommand)
    {
        if (softKeyBar != null)
            softKeyBar.setCommands(leftCommand, rightCommand);
        activePanel = panel;
        if (panel != null)
        {
            panel.setFocused(true);
            // Refresh display.
            repaintNow();
        }
    }

    protected void repaintNow()
    {
        // serviceRepaints blocks until the paint has run, so the screen matches the new state when
        // this returns.
        repaint();
        serviceRepaints();
    }

    /**
     * Hides each animated binding and takes it out of the overlay before the bindings list is
     * emptied; the overlay would otherwise keep a reference to items that are no longer shown.
     */
    protected void clearForm(CommandMenu form)
    {
        if (form.bindings != null)
        {
            for (int i = 0; i < form.bindings.size(); ++i)
            {
                if (form.bindings.elementAt(i) instanceof Animated)
                {
                    ((Item)
                        form.bindings.elementAt(i)).setVisible(false);
                    overlay.args.removeElement(form.bindings.elementAt(i));
                }
            }
            form.bindings.removeAllElements();
        }
        form.dirty = false;
    }

    /**
     * Shows a form delivered by dispatch. With back true the subclass tryShowForm is called and
     * nothing else happens; otherwise the main panel is replaced only when tryShowForm succeeds
     * and the form is the pending one. Synchronized so that two deliveries cannot swap panels and
     * the stack at the same time.
     */
    protected synchronized void showForm(CommandMenu form, boolean back)
    {
        if (form.dirty)
            clearForm(form);

        // A cancelled form is released and the flag cleared, with nothing
        // shown. Cancel sets this flag on the pending form so that a late response for it is
        // dropped.
        if (form.cancelled)
        {
            releaseForm(form);
            form.cancelled = false;
            return;
        }

        // Blank soft keys while the subclass builds the form, so the loading soft keys are cleared
        // even if tryShowForm fails.
        if (! back)
            softKeyBar.setCommands(null, null);

        try
        {
            if (tryShowForm(form, back, false) && ! back)
            {
                if (form == pendingForm)
                {
                    setLoading(false);
                    // Hide the previously shown form and keep its selections.
                    if (currentForm != null && currentForm != form)
                    {
                        // The old form's selections are collected into its entries before it is
                        // hidden, so findEntry can restore focus when it comes back.
                        setFormEnabled(currentForm, false, false);
                        currentForm.entries.removeAllElements();
                        this.mainPanel.collectSelections(currentForm.entries);
                        hideForm(currentForm);
                    }
                    // Visibility is set first and registration in the overlay happens only after
                    // the panel is shown.
                    setFormEnabled(form, true, false);

                    Item[] items = getFormItems(form);
                    // findEntry uses the entries saved for this form to pick the initial focus in
                    // the main panel.
                    this.mainPanel.setItems(items,
                        form.findEntry(this.mainPanel));
                    
                    showPanelWithCommands(this.mainPanel,
                        form.leftCommand, form.rightCommand);                                    
                    setFormEnabled(form, false, true);

                    if (form != currentForm)
                    {
                        synchronized (screenStack)
                        {
                            CommandMenu cm = null;
                            // Level 0 forms are pushed without trimming. Example: stack [Home(0),
                            // List(1), Detail(2)] and a new level-1 form: Detail and List are
                            // popped and destroyed, Home stops the loop, then the new form is
                            // pushed.
                            if (form.level > 0 && ! screenStack.empty())
                            {
                                cm = (CommandMenu)screenStack.peek();
                                // Drop stacked forms whose level is not
                                // lower than the new form's.
                                while (cm != null && cm.level >= form.level)
                                {
                                    // The form being shown may itself still be on the stack; it is
                                    // popped but not destroyed.
                                    if (cm != form)
                                        destroyForm(cm);
                                    screenStack.pop();
                                    if (! screenStack.empty())
                                        cm = (CommandMenu)screenStack.peek();
                                    else
                                        cm = null;
                                }
                            }

                            screenStack.push(form);
                            currentForm = form;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure while building the form ends in an error message; without a session the
            // whole app restarts, otherwise the previous main panel comes back and the pending
            // form reverts to the current one.
            e.printStackTrace();
            dialog.showMessage("Error", "Internal error. Please try again.",
                okCommand, null);
            if (AppMidlet.getInstance().session == null)
            {
                AppMidlet.getInstance().restart(); 
            }
            else
            {
                setLoading(false);
                showPanel(this.mainPanel);
                pendingForm = currentForm;
            }
        }        
    }

    /**
     * A select on a focused item that has its own menu sends FIRE to that item; every other
     * command goes to handleCommandWithTarget with the current form's type, or 0 before any form
     * is shown.
     */
    protected void handleCommand(Command c)
    {
        boolean handled = false;
        if (c == selectCommand && activePanel != null)
        {
            // A focused item with its own menu gets FIRE in place of the form command.
            Item selection = activePanel.getFocusedItem(true);
            if (selection != null && selection.getMenu() != null)
            {
                selection.onAction(Canvas.FIRE, this);
                handled = true;
            }
        }
        if (! handled)
            handleCommandWithTarget(c,
                (currentForm != null)
                ? currentForm.type
                : 0, null);
    }

    /**
     * Routes a command for a target form type or negative action code. A null command does
     * nothing.
     */
    protected void handleCommandWithTarget(Command c, int target,
        Vector args)
    {
        if (c == null)
            return;
        if (c == menuCommand)
        {
            Item[] items = null;
            // A target that is not the current form gets a fresh CommandMenu of that type, so
            // menus can be built for forms not on screen.
            if (currentForm != null && target == currentForm.type)
                items = getMenuItems(currentForm);
            else
                items = getMenuItems(new CommandMenu(target));
            // Compared by identity with the command now on the left soft key: a menu opened from
            // the left sits at x 0 with Select on the left, and one opened from the right is
            // right-aligned with the soft keys mirrored.
            if (c == softKeyBar.leftCommand)
            {
                menuPanel.setPosition(0, 0);
                menuPanel.setItems(items, -2);
                showPanelWithCommands(menuPanel,
                    selectCommand, closeCommand);
            }
            else
            {
                menuPanel.setPosition(getWidth() - menuPanel.getWidth(), 0);
                menuPanel.setItems(items, -2);
                showPanelWithCommands(menuPanel,
                    closeCommand, selectCommand);
            }
        }
        else if (c == contextCommand)
        {
            Item[] items = null;
            Item targetWidget = null;
            // A widget passed in args takes precedence over the focused item of the active panel;
            // the target widget may still be null.
            if (args != null && args.size() > 0
                && args.elementAt(0) instanceof Item)
                targetWidget = ((Item)args.elementAt(0));
            else if (activePanel != null)
                targetWidget = activePanel.getFocusedItem(true);
            if (currentForm != null && target == currentForm.type)
                items = getContextItems(currentForm, targetWidget);
            else
                items = getContextItems(new CommandMenu(target), targetWidget);
            if (c == softKeyBar.leftCommand)
            {
                menuPanel.setPosition(0, 0);
                menuPanel.setItems(items, -2);
                showPanelWithCommands(menuPanel,
                    selectCommand, closeCommand);
            }
            else
            {
                menuPanel.setPosition(getWidth() - menuPanel.getWidth(), 0);
                menuPanel.setItems(items, -2);
                showPanelWithCommands(menuPanel,
                    closeCommand, selectCommand);
            }
        }
        else if (c == backCommand)
        {
            goBack(true);
        }
        else if (c == closeCommand)
        {
            handleAction(-1, null);
        }
        else if (c == selectCommand)
        {
            // The dialog receives the select command, and the target below is handled as well.
            if (activePanel == dialog)
            {
                dialog.handleCommand(c);
            }

            // Negative targets are canvas actions; a positive onAction result means a request is
            // now outstanding, so the loading box and a Cancel soft key are shown.
            if (target < 0)
            {
                handleAction(target, args);
            }
            else if (onAction(target, args))
            {
                setLoading(true);
                showPanelWithCommands(this.mainPanel, this.cancelCommand,
                    null);
            }

        }
        else if (c == exitCommand)
        {
            exitApp();
        }
        else
        {
            // Any other command goes to the dialog when it is active; otherwise the current form
            // gets the first chance to handle it.
            if (activePanel == dialog)
            {
                dialog.handleCommand(c);
            }
            else
            {
                boolean responded = false;
                if (currentForm != null)
                {
                    responded = handleFormCommand(currentForm, c);
                }

                // An unhandled Cancel marks the pending form cancelled, so showForm releases it if
                // its response still arrives, and returns to the current form.
                if (! responded && c == cancelCommand)
                {
                    if (pendingForm != null)
                    {
                        pendingForm.cancelled = true;
                    }
                    setLoading(false);
                    showPanel(mainPanel);
                    pendingForm = currentForm;
                }
            }
        }
    }

    /**
     * Adds the form's animated bindings to the overlay, or sets their
     * visibility and removes hidden ones from the overlay.
     */
    protected void setFormEnabled(CommandMenu form,
        boolean visible,
        final boolean registerBindings)
    {
        // With registerBindings true only the overlay is extended and visibility is untouched;
        // with it false visibility is set and hidden items leave the overlay. Only bindings that
        // are Animated are affected.
        if (form == null || form.bindings == null)
            return;

        for (int i = 0; i < form.bindings.size(); ++i)
        {
            if (form.bindings.elementAt(i) instanceof Animated)
            {
                if (registerBindings)
                {
                    overlay.args.addElement(
                        form.bindings.elementAt(i));
                }
                else
                {
                    ((Item)
                        form.bindings.elementAt(i)).setVisible(visible);
                    if (! visible)
                    {
                        overlay.args.removeElement(
                            form.bindings.elementAt(i));
                    }
                }
            }
        }
    }

    /**
     * Returns true only for a positive type, which is queued for the navigator. A positive request
     * that is not retryable also shows the loading box with a Cancel soft key and becomes the
     * pending form. Negative types are dispatched at once and type 0 is queued; both return false.
     */
    public boolean pushRequest(Request request)
    {
        boolean isBusy = true;
        if (request.type > 0)
        {
            // Show loading screen while the request is queued.
            if (! request.retryable)
            {
                setLoading(true);
                showPanelWithCommands(this.mainPanel, this.cancelCommand,
                    null);
                pendingForm = request.payload;
            }
            navigator.enqueue(request);
        }
        else
        {
            if (request.type < 0)
                dispatch(0, request);
            else
                navigator.enqueue(request);
            isBusy = false;
        }
        return isBusy;
    }

    /**
     * Delivers a request: one for a form goes to showForm, with the retryable flag passed as the
     * back argument; one without a form runs its command, its negative action, or the subclass
     * onAction. Example: a non-retryable request for form F that acceptRequest refuses shows
     * nothing and, if F was pending, resets pendingForm to currentForm.
     */
    public void dispatch(final int status, final Request request)
    {
        if (request == null)
            return;
        // Only a request that is not retryable and whose form is not cancelled needs acceptRequest.
        // If it is refused, a pending form that belonged to it falls back to the current form.
        if (! request.retryable
            && (request.payload == null || ! request.payload.cancelled)
            && ! acceptRequest(status, request))
        {
            if (pendingForm == request.payload)
                pendingForm = currentForm;
            return;
        }

        if (request.payload != null)
        {
            if (! request.retryable && ! request.payload.cancelled)
            {
                // A response for a form other than the pending one makes that form pending, so
                // showForm will put it on the main panel.
                if (pendingForm != request.payload)
                {
                    pendingForm = request.payload;
                }
            }
            showForm(request.payload, request.retryable);
        }
        else
        {
            if (request.command != null)
            {
                handleCommandWithTarget(request.command, request.type, request.args);
            }
            else if (request.type < 0)
            {
                handleAction(request.type, request.args);
            }
            else if (onAction(request.type, request.args))
            {
                setLoading(true);
                showPanelWithCommands(mainPanel, cancelCommand, null);
            }
        }
    }

    /**
     * Recreates the buffer for a new size and lays out every element once all five exist. Example:
     * 240 by 320 with a 20 high bar puts the bar at y 300, menus at 220 by 300, the dialog at
     * (5,5) sized 230 by 290, and the main panel at 240 by 300.
     */
    protected void sizeChanged(int w, int h)
    {
        super.sizeChanged(w, h);
        // Update buffer if size has changed.
        if (buffer != null && (w != buffer.getWidth()
            || h != buffer.getHeight()))
        {
            buffer = null;
        }
        // A failed allocation turns off own double buffering for good, and paint then draws
        // directly.
        if (buffer == null && doubleBuffered)
        {
            try
            {
                buffer = Image.createImage(w, h);
            }
            catch (Exception e)
            {
                doubleBuffered = false;
            }
        }
        if (softKeyBar != null && menuPanel != null
            && submenuPanel != null && mainPanel != null && dialog != null)
        {
            softKeyBar.setPosition(0, h - softKeyBar.getHeight());
            softKeyBar.setSize(w, softKeyBar.getHeight());
            menuPanel.setSize(w - 20, h - softKeyBar.getHeight());
            submenuPanel.setSize(w - 20, h - softKeyBar.getHeight());

            dialog.setPosition(5, 5);
            dialog.setHeight(h - (10 + softKeyBar.getHeight()));
            dialog.setSize(w - 10, h - (10 + softKeyBar.getHeight()));

            mainPanel.setPosition(0, 0);
            mainPanel.setSize(w, h - softKeyBar.getHeight());
        }
        // Centered horizontally; its top edge sits at half the height, for example y 160 on a 320
        // high canvas.
        if (loadingBox != null)
            loadingBox.setPosition(
                (w - loadingBox.getWidth()) / 2,
                h / 2
            );
        AppCanvas.width = w;
    }

    protected void showNotify()
    {
    }

    protected void hideNotify()
    {
    }

    /**
     * Layers bottom to top: main panel, then the menu (also kept under an open submenu) and
     * submenu, or the dialog, then the soft key bar, and the loading box last so it covers
     * everything.
     */
    protected void paint(Graphics g)
    {
        if (mainPanel == null)
            return;

        Graphics g2 = g;
        if (doubleBuffered)
            g2 = buffer.getGraphics();

        mainPanel.paint(g2);
        if (activePanel == menuPanel || activePanel == submenuPanel)
        {
            menuPanel.paint(g2);
            if (activePanel == submenuPanel)
            {
                submenuPanel.paint(g2);
            }
        }
        else if (activePanel == dialog)
        {
            dialog.paint(g2);
        }

        softKeyBar.paint(g2);
        if (loadingBox != null)
        {
            if (loadingBox.isVisible())
            {
                loadingBox.paint(g2);
            }
        }

        if (doubleBuffered)
        {
            // Draw the buffer we just painted to the screen.
            g.drawImage(buffer, 0, 0, Graphics.TOP|Graphics.LEFT);
        }
    }

    /**
     * Pound and star jump to the bottom and top; other keys are mapped to game actions for
     * scrolling, or compared with the configured soft and back key codes. Left and right soft keys
     * work even while loading, which keeps the Cancel soft key usable.
     */
    protected void keyPressed(int keyCode)
    {
        int action = 0;
        boolean repaintRequested = false;

        // Keys are ignored while the loading box is shown.
        boolean enabled = loadingBox == null || !loadingBox.isVisible();
        switch (keyCode)
        {
        case KEY_POUND:
            if (enabled)
            {
                repaintRequested = activePanel.moveToBottom();
            }
            break;
        case KEY_STAR:
            if (enabled)
            {
                repaintRequested = activePanel.moveToTop();
            }
            break;
        default:
            try
            {
                // getGameAction may throw for codes it does not know; action then stays 0 and the
                // key is matched against the soft key codes.
                action = getGameAction(keyCode);
            }
            catch (Exception e) {}
            switch (action)
            {
            case Canvas.UP:
                if (enabled)
                {
                    repaintRequested = activePanel.scrollUp();
                }
                break;
            case Canvas.DOWN:
                if (enabled)
                {
                    repaintRequested = activePanel.scrollDown();
                }
                break;
            default:
                if (keyCode == leftKeyCode)
                {
                    handleCommand(softKeyBar.leftCommand);
                }
                else if (keyCode == rightKeyCode)
                {
                    handleCommand(softKeyBar.rightCommand);
                }
                else if (keyCode == backKeyCode)
                {
                    if (enabled)
                        handleCommand(backCommand);
                }
                else
                {
                    if (enabled)
                    {
                        // Any remaining key, with its game action, goes to the active panel, which
                        // reports whether it changed.
                        repaintRequested = activePanel.onAction(action, this);
                    }
                }
                break;
            }
            break;
        }
        if (repaintRequested)
            repaintNow();
    }

    /**
     * Only up and down repeat; all other held keys are ignored.
     */
    protected void keyRepeated(int keyCode)
    {
        int action = 0;
        boolean repaintRequested = false;

        boolean enabled = loadingBox == null || !loadingBox.isVisible();
        try
        {
            action = getGameAction(keyCode);
        }
        catch (Exception e)
        {
        }
        switch (action)
        {
        case Canvas.UP:
            if (enabled)
            {
                repaintRequested = activePanel.scrollUp();
            }
            break;
        case Canvas.DOWN:
            if (enabled)
            {
                repaintRequested = activePanel.scrollDown();
            }
            break;
        }
        if (repaintRequested)
            repaintNow();
    }

    /**
     * Handles a pointer event: 0 pressed, 1 dragged, 2 released.
     * A press on the soft key bar acts as the left or right soft key.
     */
    protected void handlePointer(int x, int y, int event)
    {
        boolean ret = false;
        if (y >= softKeyBar.getY()
            && y <= softKeyBar.getY() + softKeyBar.getHeight())
        {
            if (event == 0)
            {
                if (x <= softKeyBar.getWidth() / 2)
                {
                    keyPressed(leftKeyCode);
                }
                else
                {
                    keyPressed(rightKeyCode);
                }
            }
        }
        else
        {
            ret = activePanel.handlePointer(x, y, event, this);
        }
        if (ret)
            repaintNow();
    }

    protected void pointerPressed(int x, int y)
    {
        handlePointer(x, y, 0);
    }

    protected void pointerReleased(int x, int y)
    {
        handlePointer(x, y, 2);
    }

    protected void pointerDragged(int x, int y)
    {
        handlePointer(x, y, 1);
    }

    /**
     * The array has the vector's size; an element that is not an Item makes copyInto throw
     * ArrayStoreException.
     */
    protected static Item[] toItemArray(Vector collection)
    {
        Item[] itemArray = new Item[collection.size()];
        collection.copyInto(itemArray);
        return itemArray;
    }
}
