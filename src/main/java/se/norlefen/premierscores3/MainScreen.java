/*
 * Turns the form descriptions that arrive as CommandMenu objects into screens and sends the user's
 * choices back out as Request objects. tryShowForm runs for every form shown and every background
 * update, and it decides per form type whether to repaint fully or to merge new data into the
 * form's persistent bindings. getFormItems then lays out a header bar (a title and the ticker)
 * over a scrolling list, and getMenuItems and getContextItems build the navigation and Options
 * menus. onAction builds the request for a target form type and pushes it. Polling requests for
 * the home feed, commentary and match details are re-armed after each update from the dispatcher's
 * intervals. initialize must run before anything else, and initHome, which runs when form type 1
 * is shown, must run before any header is built.
 */
package se.norlefen.premierscores3;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import se.norlefen.aclient.AppCanvas;
import se.norlefen.aclient.AppMidlet;
import se.norlefen.aclient.CommandMenu;
import se.norlefen.aclient.Dialog;
import se.norlefen.aclient.Selection;
import se.norlefen.aclient.Request;
import se.norlefen.aclient.RequestDispatcher;
import se.norlefen.aclient.ScrollContainer;
import se.norlefen.aclient.SoftKeyBar;
import se.norlefen.aclient.items.ChoiceItem;
import se.norlefen.aclient.items.ColorBlockItem;
import se.norlefen.aclient.items.ColumnItem;
import se.norlefen.aclient.items.ContainerItem;
import se.norlefen.aclient.items.CyclingTextItem;
import se.norlefen.aclient.items.Expandable;
import se.norlefen.aclient.items.GraphItem;
import se.norlefen.aclient.items.GroupItem;
import se.norlefen.aclient.items.IconTextItem;
import se.norlefen.aclient.items.ImageItem;
import se.norlefen.aclient.items.ImageTextItem;
import se.norlefen.aclient.items.Item;
import se.norlefen.aclient.items.ItemFactory;
import se.norlefen.aclient.items.LabelItem;
import se.norlefen.aclient.items.MenuItem;
import se.norlefen.aclient.items.PageItem;
import se.norlefen.aclient.items.ProgressItem;
import se.norlefen.aclient.items.ScrollingTextItem;
import se.norlefen.aclient.items.TableRowItem;
import se.norlefen.aclient.items.TextItem;
import se.norlefen.aclient.items.TwoLineItem;
import se.norlefen.aclient.items.WrappedTextItem;

public class MainScreen extends AppCanvas
{
    /**
     * False until the first form of type 2 or 11 is shown. While it is false, message dialogs
     * switch the application inactive and back, and an error dialog ends the application.
     */
    protected boolean loadingDone = false;
    /**
     * Set to true only when a request answers with status 5.
     */
    protected boolean refreshRequested = false;
    /**
     * Time in milliseconds of the last key or pointer press, or of initialize; tryShowForm
     * compares it with inactivityTimeout.
     */
    protected long lastActivityTime = 0L;
    /**
     * Milliseconds of allowed inactivity, read in seconds from the MAXNOACTIVITY property; 0 turns
     * the exit check in tryShowForm off. For example, a value of "120" gives 120000.
     */
    protected long inactivityTimeout = 0L;
    /**
     * Cap on the match entries refreshTicker keeps after the leading text, so the ticker holds at
     * most 6 entries.
     */
    protected int maxItemCount = 5;
    /**
     * Icon spacing for the top-level rows made by createIconItem.
     */
    protected int iconSpacing = 26;
    /**
     * Header container returned first by getFormItems; it holds the title item and the ticker from
     * buildHeader.
     */
    protected ScrollContainer topBar = null;
    /**
     * Main list that holds the form's items; it stretches to the space the header leaves, and
     * partial refreshes in tryShowForm replace its contents.
     */
    protected ScrollContainer menuList = null;
    /**
     * Left soft key on the team chooser (form 11); handleFormCommand recognises it by identity.
     */
    protected Command chooseCommand = null;
    /**
     * Left soft key on the search menu (form 19) and on form 1003; handleFormCommand recognises it
     * by identity.
     */
    protected Command searchCommand = null;
    /**
     * Polling request for home updates, created once on the first showing of form 2; each update
     * re-arms its delay.
     */
    protected Request loadingTask = null;
    /**
     * Commentary request, replaced by getContextItems each time it offers Commentary outside form
     * 4. tryShowForm turns it into an asynchronous poll carrying the commentary form, and hideForm
     * passes it to the navigator.
     */
    protected Request commentaryMenu = null;
    /**
     * Match details request, handled like commentaryMenu: made in getContextItems, polled from
     * tryShowForm for form 5, and passed to the navigator by hideForm.
     */
    protected Request matchDetailsMenu = null;
    /**
     * Shared Expand/Collapse request, created on first use. Its single argument is replaced with
     * the focused item each time the Options menu is built.
     */
    protected Request expandMenu = null;
    /**
     * Shared Expand All request; its argument is the focused group item from the latest Options
     * menu.
     */
    protected Request expandAllMenu = null;
    /**
     * Shared Collapse All request; its argument is the focused group item from the latest Options
     * menu.
     */
    protected Request collapseAllMenu = null;
    /**
     * Shared Read Full request of type 7; its argument is the focused item's id from the latest
     * Options menu.
     */
    protected Request readFullMenu = null;
    /**
     * The first home form shown (type 2). It is kept so later home requests and updates reuse its
     * bindings, and onAction(12) clears it.
     */
    protected CommandMenu homeForm = null;
    /**
     * The first Live form shown (type 10). It is kept for reuse and for update merging until
     * destroyForm clears it.
     */
    protected CommandMenu liveForm = null;
    /**
     * Header title row that buildHeader reuses for every titled form, changing only its text and
     * icon; it stays null until initHome.
     */
    protected IconTextItem headerItem = null;
    /**
     * Scrolling ticker created in initHome and placed in the overlay. Entry 0 is a text string and
     * any later entries are match items.
     */
    protected CyclingTextItem ticker = null;
    /**
     * Dialog title shared by every dialog in this class. This instance serves until initHome
     * replaces it with one drawn on the header background.
     */
    protected IconTextItem titleItem = new IconTextItem("", 0x336633, 0xffffff, 1,
                                                        -1, null, null, -1, -1,
                                                        -1, -1, -1);
    /**
     * Body text item reused for message dialogs; each dialog overwrites its text before showing
     * it.
     */
    protected TextItem messageText = new TextItem("", 0xffffff, 0x000000, true,
                                                  -1, -1, -1, -1);

    /**
     * Creates the commands, containers, dialog and soft key bar the other methods use, so it must
     * run before any form is shown. It reads two application properties and ignores any failure in
     * reading them.
     */
    public void initialize()
    {
        backCommand    = new Command("Back",        Command.BACK,   2);
        closeCommand   = new Command("Close Menu",  Command.BACK,   2);
        menuCommand    = new Command("Navigate",    Command.ITEM,   1);
        contextCommand = new Command("Options",     Command.ITEM,   1);
        selectCommand  = new Command("Select",      Command.ITEM,   1);
        exitCommand    = new Command("Exit",        Command.EXIT,   2);
        yesCommand     = new Command("Yes",         Command.OK,     1);
        noCommand      = new Command("No",          Command.CANCEL, 1);
        okCommand      = new Command("Ok",          Command.OK,     1);
        cancelCommand  = new Command("Cancel",      Command.CANCEL, 2);

        chooseCommand  = new Command("Choose",      Command.ITEM,   1);
        searchCommand  = new Command("Search",      Command.ITEM,   1);

        // Both containers get their colours again from ColorPalette in initHome.
        topBar =
            new ScrollContainer(ColorPalette.whiteHighlightColor,
                                getScrollBarWidth(), getMinThumbHeight(),
                                ColorPalette.blackBorderColor,
                                ColorPalette.greyBorderColor);
        menuList =
            new ScrollContainer(ColorPalette.whiteTextColor,
                                getScrollBarWidth(), getMinThumbHeight(),
                                ColorPalette.blackTextColor,
                                ColorPalette.greyTextColor);
        menuList.setStretchable(true);

        // getFormItems stores menuList's id as the focus key of a new selection entry, so each
        // container needs an id of its own.
        topBar.setId(-5);
        menuList.setId(-6);

        dialog = new Dialog(0xffffff, getScrollBarWidth(), getMinThumbHeight(),
                            0x000000, 0xaaaaaa, 6, 0, 1);
        softKeyBar = new SoftKeyBar(null, exitCommand, 0x336633, 0xffffff,
                                    plainFont);

        menuPanel = new ScrollContainer(36, 0, 1);
        submenuPanel = new ScrollContainer(36, 0, 1);

        // loadingBox is replaced only when the image loads; otherwise it keeps whatever value it
        // already had.
        Image loadingIcon = AppMidlet.loadImage("/gfx-loading.png");

        if (loadingIcon != null)
        {
            loadingBox =
                new se.norlefen.aclient.LabelItem(loadingIcon, 7, 2, 1, true);
        }

        try
        {
            // getAppProperty returns null for a missing property, and the toString call then
            // throws. That failure, like a non-numeric value, is swallowed and leaves the timeout
            // at 0, which turns the inactivity exit off.
            inactivityTimeout =
                Integer.parseInt(AppMidlet.getInstance().getAppProperty("MAXNOACTIVITY").toString()) * 1000;
        }
        catch (Exception ex) {}

        // useProtocol2 becomes true only when PROTO is exactly "2"; a missing property compares
        // unequal and gives false.
        try
        {
            ((ScoresDispatcher) navigator).useProtocol2 =
                "2".equals(AppMidlet.getInstance().getAppProperty("PROTO"));
        }
        catch (Exception ex) {}

        // Starts the inactivity clock at start-up, so the first check in tryShowForm measures from
        // here.
        markActivity();
    }

    /**
     * Linear scan for the first element whose id matches and which is an ItemFactory of the given
     * type, or null. A matching id with another type, or a plain Item, is skipped and the scan
     * goes on. For example, in [id 5 type 8, id 5 type 6] a search for id 5 and type 6 returns the
     * second element.
     */
    protected Item findItem(Vector elements, int id, int type)
    {
        Item item = null;
        boolean found = false;

        for (int i = 0; i < elements.size(); i++)
        {
            item = (Item) elements.elementAt(i);

            if (item.getId() == id)
            {
                if (item instanceof ItemFactory &&
                    ((ItemFactory) item).getType() == type)
                {
                    found = true;
                    break;
                }
            }
        }

        // The found flag is needed because item still holds the last element checked when the loop
        // ends without a match.
        return found ? item : null;
    }

    /**
     * Loads home resources: icons, the ticker's background and colours, and the item types the
     * factory can build. A missing resource id gives a null image or 0.
     */
    protected void initHome()
    {
        // Every resource below is looked up in two steps: getResourceId maps a slot to an id, then
        // getImage or getNumber loads it.
        ScoresDispatcher data =
            (ScoresDispatcher) RequestDispatcher.getInstance();

        Integer softKeyIconId = data.getResourceId(38);
        Image softKeyIcon = (softKeyIconId == null ? null :
                             data.getImage(softKeyIconId.intValue()));

        // With no icon, the soft key bar keeps the icon it already has.
        if (softKeyIcon != null)
        {
            softKeyBar.setIcon(softKeyIcon);
        }

        Integer headerBackgroundId = data.getResourceId(28);
        Image headerBackground = (headerBackgroundId == null ? null :
                                  data.getImage(headerBackgroundId.intValue()));

        // The header row and the dialog title share the header background, and both use white
        // text.
        headerItem =
            new IconTextItem(MenuLabels.myTeamLabel, -1, 0xffffff, 1, 4,
                             headerBackground, null, 1, -1, -1, -1, -1);
        titleItem =
            new IconTextItem("", -1, 0xffffff, 1, -1,
                             headerBackground, null, -1, -1, -1, -1, -1);

        Integer tickerBackgroundId = data.getResourceId(44);
        Image tickerBackground = (tickerBackgroundId == null ? null :
                                  data.getImage(tickerBackgroundId.intValue()));
        Integer tickerTextColorId = data.getResourceId(45);
        int tickerTextColor = (tickerTextColorId == null ? 0 :
                               data.getNumber(tickerTextColorId.intValue()).intValue());
        Integer tickerBorderColorId = data.getResourceId(74);
        int tickerBorderColor = (tickerBorderColorId == null ? 0 :
                                 data.getNumber(tickerBorderColorId.intValue()).intValue());

        // The text colour and border colour come from numeric resources, so an absent slot gives 0
        // for that colour.
        ticker = new CyclingTextItem(tickerBackground, null, tickerTextColor,
                                     tickerBorderColor);
        // Selecting the ticker sends a type 10 request, the type onAction maps to the cached Live
        // form.
        ticker.setMenu(new Request(10));
        // The ticker is added to the overlay on every call, so this must run only once.
        overlay.args.addElement(ticker);

        // The containers, dialog and message text get their colours again here; ColorPalette
        // fields are read at this point, after resources have loaded.
        topBar.setColors(ColorPalette.whiteHighlightColor,
                         ColorPalette.blackBorderColor,
                         ColorPalette.greyBorderColor);
        menuList.setColors(ColorPalette.whiteTextColor,
                           ColorPalette.blackTextColor,
                           ColorPalette.greyTextColor);

        dialog.setColors(0xffffff, 0x000000, 0xaaaaaa);
        messageText.setColors(0xffffff, 0x000000, 0xaaaaaa);

        // Each call registers one item class with the factory; fifteen classes are registered.
        registerItem(new IconTextItem());
        registerItem(new LabelItem());
        registerItem(new ScrollingTextItem());
        registerItem(new TableRowItem());
        registerItem(new ImageItem());
        registerItem(new TwoLineItem());
        registerItem(new ColumnItem());
        registerItem(new ImageTextItem());
        registerItem(new WrappedTextItem());
        registerItem(new GroupItem());
        registerItem(new ColorBlockItem());
        registerItem(new ChoiceItem());
        registerItem(new ProgressItem());
        registerItem(new PageItem());
        registerItem(new GraphItem());
    }

    /**
     * Key and pointer presses both reset lastActivityTime before the base class handles them,
     * which postpones the inactivity exit in tryShowForm.
     */
    protected void keyPressed(int key)
    {
        markActivity();
        super.keyPressed(key);
    }

    protected void pointerPressed(int x, int y)
    {
        markActivity();
        super.pointerPressed(x, y);
    }

    /**
     * Shows a fixed connection-error dialog with Ok only; this method does not end the application
     * itself.
     */
    protected void shutdown()
    {
        titleItem.setText("Error");
        messageText.setText("Oops there appears to be a connection error. Check your coverage and restart the application. If the problem persists, contact: support@sportsapp.example");
        dialog.show(titleItem, messageText, okCommand, null);
    }

    /**
     * Asks the ID-URL address, with the client id appended, whether a message is pending, and
     * returns true when none was shown. A missing property, a non-OK reply, a zero first byte or
     * any exception all give true. A nonzero first byte leads to a message dialog and false.
     */
    public boolean checkMessages()
    {
        HttpConnection c = null;
        DataInputStream dis  = null;
        int code = 0;
        String checkUrl =
            AppMidlet.getInstance().getAppProperty("ID-URL");

        if (checkUrl != null)
        {
            // A '?' after the first character means the URL already has a query, so the id is
            // appended with '&'. For example, "path?a=1" becomes "path?a=1&CID=" followed by the
            // id, while "path" becomes "path?CID=" followed by the id.
            if (checkUrl.indexOf('?') > 0)
            {
                checkUrl +=
                    "&CID=" + AppMidlet.getInstance().getClientId();
            }
            else
            {
                checkUrl +=
                    "?CID=" + AppMidlet.getInstance().getClientId();
            }

            // The connection opens in read/write mode with timeouts on, and the request is a GET
            // with the connection closed afterwards.
            try
            {
                c =
                    (HttpConnection)
                    Connector.open(checkUrl, Connector.READ_WRITE, true);

                c.setRequestMethod(HttpConnection.GET);
                c.setRequestProperty("Content-Type", "application/octet-stream");
                c.setRequestProperty("Connection", "close");

                dis = c.openDataInputStream();

                // The stream is opened before the response code is read; a non-OK code reads
                // nothing and leaves code at 0.
                if (c.getResponseCode() == HttpConnection.HTTP_OK)
                {
                    // The reply is one byte, then the message and a URL as two modified UTF-8
                    // strings. An empty stream gives -1 from read, which counts as nonzero, so
                    // readUTF then fails and the catch resets code to 0.
                    if ((code = dis.read()) != 0)
                    {
                        String msg = dis.readUTF();
                        String url = dis.readUTF();

                        // The application is switched inactive before the dialog and is not
                        // switched back here.
                        AppMidlet.getInstance().setActive(false);
                        titleItem.setText("Message");

                        if (dialog.show(titleItem, msg, okCommand, null) == okCommand)
                        {
                            // Ok with a URL opens that URL; Ok with an empty URL ends the
                            // application.
                            if (!"".equals(url))
                            {
                                AppMidlet.openUrl(url);
                            }
                            else
                            {
                                AppMidlet.getInstance().exit();
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure, even one after the message was shown, resets code so the result
                // says no message.
                code = 0;
            }
            finally
            {
                // Both handles are closed in finally, stream first, whatever the outcome; failures
                // while closing are ignored.
                if (dis != null)
                {
                    try { dis.close(); } catch (IOException e) {}
                    dis = null;
                }

                if (c != null)
                {
                    try { c.close(); } catch (IOException e) {}
                    c = null;
                }
            }
        }

        return (code == 0);
    }

    private void markActivity()
    {
        lastActivityTime =
            System.currentTimeMillis();
    }

    /**
     * Only Yes ends the application; No leaves the current screen as it was.
     */
    protected void exitApp()
    {
        titleItem.setText("Confirm");

        if (dialog.show(titleItem, "Do you want to exit?", yesCommand, noCommand) == yesCommand)
        {
            AppMidlet.getInstance().exit();
        }
    }

    /**
     * Sends the left soft key of forms 11, 19 and 1003 on as handleAction(-14, args). args[0] is
     * the target form type and the last element is menuList's current items. The result is always
     * false, so no repaint is requested from here.
     */
    protected boolean handleFormCommand(CommandMenu formConfig, Command command)
    {
        boolean isPaintNeeded = false;

        switch (formConfig.type)
        {
        // The team chooser always targets form type 12, which tryShowForm handles by going back
        // home.
        case 11:
            if (command == chooseCommand)
            {
                Vector args = new Vector();

                args.addElement(new Integer(12));
                args.addElement(menuList.getItems());

                handleAction(-14, args);
            }
            break;
        // The dispatcher's searchType picks the target form. Types 1 and 2 also set fixtureMode to
        // 1 or 2 and target form 18; 3 to 6 target forms 8, 16, 22 and 21. For example, searchType
        // 4 gives [16, items].
        case 19:
            if (command == searchCommand)
            {
                Vector args = new Vector();

                switch (((ScoresDispatcher) navigator).searchType)
                {
                case 1:
                    ((ScoresDispatcher) navigator).fixtureMode = 1;
                    args.addElement(new Integer(18));
                    break;
                case 2:
                    ((ScoresDispatcher) navigator).fixtureMode = 2;
                    args.addElement(new Integer(18));
                    break;
                case 3:
                    args.addElement(new Integer(8));
                    break;
                case 4:
                    args.addElement(new Integer(16));
                    break;
                case 5:
                    args.addElement(new Integer(22));
                    break;
                case 6:
                    args.addElement(new Integer(21));
                    break;
                // An unknown searchType adds no target, so args holds only the item list.
                default:
                    break;
                }

                args.addElement(menuList.getItems());

                handleAction(-14, args);
            }
            break;
        // Form 1003 always targets form type 6, the news form in buildHeader.
        case 1003:
            if (command == searchCommand)
            {
                Vector args = new Vector();

                args.addElement(new Integer(6));
                args.addElement(menuList.getItems());

                handleAction(-14, args);
            }
            break;
        default:
            break;
        }

        return isPaintNeeded;
    }

    /**
     * Handles a request by the answer's status. 0 shows a message and is accepted. 1 to 5 show their message if
     * any and return false. 2 is an error, 3 opens a link, 4 starts payment options and 5 reloads
     * the team chooser.
     */
    protected boolean acceptRequest(int status, Request request)
    {
        // result stays true only for status 0 and for statuses outside 0 to 5.
        boolean result = true;

        // Before loading ends, any message first makes the application inactive. Statuses 0, 1, 4
        // and 5 restore it after the dialog; statuses 2 and 3 leave it inactive.
        if (!loadingDone && request.message != null)
        {
            AppMidlet.getInstance().setActive(false);
        }

        switch (status)
        {
        case 0:
            if (request.message != null)
            {
                titleItem.setText("Message");
                messageText.setText(request.message);
                dialog.show(titleItem, messageText, okCommand, null);

                if (!loadingDone)
                {
                    AppMidlet.getInstance().setActive(true);
                }
            }
            break;
        case 1:
            if (request.message != null)
            {
                titleItem.setText("Message");
                messageText.setText(request.message);
                dialog.show(titleItem, messageText, okCommand, null);

                if (!loadingDone)
                {
                    AppMidlet.getInstance().setActive(true);
                }
            }
            result = false;
            break;
        // Status 2 with no message still returns false, but shows no dialog and does not exit.
        case 2:
            if (request.message != null)
            {
                titleItem.setText("Error");
                messageText.setText(request.message);

                if (!loadingDone)
                {
                    // Before the first page has been shown an error ends the application
                    dialog.show(titleItem, messageText, okCommand, null);
                    AppMidlet.getInstance().exit();
                }
                else
                {
                    dialog.show(titleItem, messageText, okCommand, null);
                }
            }
            result = false;
            break;
        // The URL in the payload's first element is opened whether or not a message exists.
        case 3:
            if (request.message != null)
            {
                titleItem.setText("Message");
                messageText.setText(request.message);
                dialog.show(titleItem, messageText, okCommand, null);
            }

            // The payload must hold at least one element here, or elementAt throws.
            AppMidlet.openUrl(request.payload.elements.elementAt(0).toString());
            result = false;
            break;
        // After an optional message, status 4 passes the payload elements to onAction(100), which
        // requests the payment options form.
        case 4:
            if (request.message != null)
            {
                titleItem.setText("Message");
                messageText.setText(request.message);
                dialog.show(titleItem, messageText, okCommand, null);

                if (!loadingDone)
                {
                    AppMidlet.getInstance().setActive(true);
                }
            }

            onAction(100, request.payload.elements);
            result = false;
            break;
        // refreshRequested is set before any dialog. The team chooser is then requested with no
        // arguments through onAction(11, null).
        case 5:
            refreshRequested = true;

            if (request.message != null)
            {
                titleItem.setText("Message");
                messageText.setText(request.message);
                dialog.show(titleItem, messageText, okCommand, null);

                if (!loadingDone)
                {
                    AppMidlet.getInstance().setActive(true);
                }
            }

            onAction(11, null);
            result = false;
            break;
        // Any other status is accepted without a dialog.
        default:
            break;
        }

        return result;
    }

    /**
     * Builds the header row: the shared headerItem with the form's title and icon, then the
     * ticker. Form types the switch does not list get an empty header and a hidden ticker;
     * refreshTicker reads that visibility to decide whether to alert.
     */
    protected Item[] buildHeader(CommandMenu formConfig)
    {
        Vector headerItems = new Vector();
        boolean isTickerNeeded = true;
        boolean isTitleNeeded = true;
        String title = "";
        int iconIndex = -1;

        switch (formConfig.type)
        {
        case 2:
            title = MenuLabels.myTeamLabel;
            iconIndex = 0;
            break;
        case 4:
            title = MenuLabels.commentariesLabel;
            iconIndex = ScoresDispatcher.TEAM_NEWS;
            break;
        case 5:
            title = MenuLabels.detailsLabel;
            iconIndex = ScoresDispatcher.MATCH_DETAILS;
            break;
        case 6:
            title = MenuLabels.newsLabel;
            iconIndex = ScoresDispatcher.NEWS;
            break;
        case 7:
            title = MenuLabels.newsItemLabel;
            iconIndex = ScoresDispatcher.NEWS_STORY;
            break;
        case 8:
            title = MenuLabels.leagueTableLabel;
            iconIndex = ScoresDispatcher.LEAGUE_TABLE;
            break;
        case 9:
            title = MenuLabels.statisticsLabel;
            iconIndex = ScoresDispatcher.STATISTICS;
            break;
        case 10:
            title = MenuLabels.liveLabel;
            iconIndex = ScoresDispatcher.LIVE;
            break;
        case 11:
        case 1003:
            title = MenuLabels.getTeamsLabel;
            iconIndex = ScoresDispatcher.CHOOSE_TEAMS;
            break;
        case 13:
            title = MenuLabels.lineupLabel;
            iconIndex = ScoresDispatcher.LINEUP;
            break;
        case 14:
            title = MenuLabels.playerStatisticsLabel;
            iconIndex = ScoresDispatcher.PLAYER_PROFILE;
            break;
        case 15:
        case 1001:
        case 1002:
            title = MenuLabels.browserPageLabel;
            iconIndex = ScoresDispatcher.BROWSER_PAGE;
            break;
        case 16:
            title = MenuLabels.teamTrendLabel;
            iconIndex = ScoresDispatcher.TEAM_TREND;
            break;
        case 17:
            title = MenuLabels.heatMapLabel;
            iconIndex = ScoresDispatcher.HEAT_MAP;
            break;
        case 18:
            title = MenuLabels.teamGamesLabel;
            iconIndex = ScoresDispatcher.TEAM_GAMES;
            break;
        case 19:
            title = MenuLabels.searchLabel;
            iconIndex = ScoresDispatcher.SEARCH_MENU;
            break;
        case 21:
            title = MenuLabels.searchResultLabel;
            iconIndex = ScoresDispatcher.SEARCH_RESULT;
            break;
        case 22:
            title = MenuLabels.teamGlanceLabel;
            iconIndex = -1;
            break;
        case 102:
            title = MenuLabels.myAccountLabel;
            iconIndex = ScoresDispatcher.USER;
            break;
        default:
            isTitleNeeded = false;
            isTickerNeeded = false;
            break;
        }

        if (isTitleNeeded)
        {
            ScoresDispatcher mainAdapter = (ScoresDispatcher) RequestDispatcher.getInstance();
            Image headerIcon = null;

            // Index 0 takes the dispatcher's myTeamIcon and -1 takes teamGlanceIcon; only form 22
            // sets -1 in a branch that reaches this point. Any other index is loaded with
            // getImage.
            if (iconIndex == 0)
            {
                headerIcon = mainAdapter.myTeamIcon;
            }
            else if (iconIndex == -1)
            {
                headerIcon = mainAdapter.teamGlanceIcon;
            }
            else
            {
                headerIcon = mainAdapter.getImage(iconIndex);
            }

            // headerItem is one shared object, so each call changes the header of whatever form
            // shows it.
            headerItem.setText(title);
            headerItem.setIcon(headerIcon);
            headerItems.addElement(headerItem);
        }

        if (isTickerNeeded)
        {
            ticker.setVisible(true);
            headerItems.addElement(ticker);
        }
        else
        {
            ticker.setVisible(false);
        }

        return AppCanvas.toItemArray(headerItems);
    }

    /**
     * Finds an existing item for an element vector, or creates one. Mode 0 creates or updates,
     * mode 1 only updates, and a higher mode only looks up. Only TwoLineItem instances are
     * updated, and an id of 0 skips the lookup. Returns the item, or null when none was found or
     * made.
     */
    protected Item buildItem(Vector itemList, int type, Vector args, int mode)
    {
        Item item = null;
        int id = 0;
        int groupId = 0;
        Object data = null;

        switch (type)
        {
        // Types 6 and 8 carry their id at index 11 and a group id at index 12; both must parse as
        // integers.
        case 6:
            id = Integer.parseInt(args.elementAt(11).toString());
            groupId = Integer.parseInt(args.elementAt(12).toString());
            break;
        case 8:
            id = Integer.parseInt(args.elementAt(11).toString());
            groupId = Integer.parseInt(args.elementAt(12).toString());
            break;
        // Type 19 drops indices 1 and 2 from the vector in place, keeping an Integer id from index
        // 1 and the value at index 2 as data. For example, [19, 42, D, x] gives id 42, data D and
        // args [19, x]. A non-Integer at index 1 leaves id at 0.
        case 19:
            if (args.elementAt(1) instanceof Integer)
            {
                id = Integer.parseInt(args.elementAt(1).toString());
            }

            args.removeElementAt(1);
            data = args.elementAt(1);
            args.removeElementAt(1);
            break;
        default:
            break;
        }

        // With id 0 no lookup is made, so in mode 0 every call creates a new item.
        if (id != 0)
        {
            item = findItem(itemList, id, type);
        }

        if (item == null)
        {
            // This is intended to create new items
            if (mode == 0)
            {
                item = createItem(type, args);

                if (item != null)
                {
                    // Only positive ids are set; an item made from a vector without one keeps the
                    // id createItem gave it.
                    if (id > 0)
                    {
                        item.setId(id);
                    }

                    if (data != null)
                    {
                        item.setData(data);
                    }

                    // The group is looked up as a type 6 item. If no such GroupItem exists, the
                    // new item is not grouped but is still added to the list.
                    if (groupId > 0)
                    {
                        Item groupItem = findItem(itemList, groupId, 6);

                        if (groupItem != null && groupItem instanceof GroupItem)
                        {
                            ((GroupItem) groupItem).addItem(item);
                        }
                    }

                    // The item is appended to the flat list even when it was also added to a
                    // group.
                    itemList.addElement(item);
                }
            }
        }
        else if (mode <= 1)
        {
            if (item instanceof TwoLineItem)
            {
                // This is where we apply item status style updates
                TwoLineItem listItem = (TwoLineItem) item;

                // Bit 1 of the flags at index 15 is taken from the item's current expanded state
                // rather than from the server. Incoming 6 on an expanded item becomes 7; incoming 7
                // on a collapsed one becomes 6. Index 9 likewise keeps the current background, so a
                // refresh does not undo the user's expand state or highlight.
                int flags = Integer.parseInt(args.elementAt(15).toString());

                if (listItem.isExpanded())
                {
                    flags |= 1;
                }
                else
                {
                    flags &= ~1;
                }

                // These two writes change the caller's vector in place before parse reads it.
                args.setElementAt(new Integer(flags), 15);
                args.setElementAt(new Integer(listItem.backColor), 9);

                listItem.parse(args);
            }
        }

        return item;
    }

    /**
     * Turns the form's pending element vectors into items and returns what menuList should show.
     * With bindings, elements are merged into the persistent list through buildItem in mode 0, and
     * the visible bindings are returned. Without bindings, each element becomes a new item. The
     * elements are cleared at the end, so they are consumed once.
     */
    protected Item[] buildItems(CommandMenu formConfig, boolean fullRefresh)
    {
        boolean isChanged = false;
        Vector listItems = new Vector();

        if (formConfig.elements != null)
        {
            for (int ii = 0; ii < formConfig.elements.size(); ii++)
            {
                Vector args = (Vector) formConfig.elements.elementAt(ii);
                int type = Integer.parseInt(args.elementAt(0).toString());
                Item item = null;

                if (formConfig.bindings != null)
                {
                    // An element that updates an existing item also counts as a change, because
                    // buildItem returns the item it found.
                    item = buildItem(formConfig.bindings, type, args, 0);

                    if (item != null)
                    {
                        isChanged = true;
                    }
                }
                else
                {
                    item = createItem(type, args);

                    if (item != null)
                    {
                        listItems.addElement(item);
                    }
                }

                if (item != null)
                {
                    switch (type)
                    {
                    // Type 4 items get a confirmation request: the shared dialog items, the value
                    // at index 8, a title and the leave-the-application warning.
                    case 4:
                    {
                        Vector requestParams = new Vector();

                        requestParams.addElement(titleItem);
                        requestParams.addElement(messageText);
                        requestParams.addElement(args.elementAt(8));
                        requestParams.addElement("Message");
                        requestParams.addElement("Selecting this link will take you out of the application and open your browser. Do you want to continue?");

                        item.setMenu(new Request(selectCommand, -3, requestParams));
                        break;
                    }
                    // Type 9 items take a link value from index 12; an empty value leaves the item
                    // without a menu.
                    case 9:
                    {
                        String linkNumber = args.elementAt(12).toString();

                        if (!"".equals(linkNumber))
                        {
                            Vector requestParams = new Vector();

                            requestParams.addElement(linkNumber);

                            item.setMenu(new Request(selectCommand, -3, requestParams));
                        }
                        break;
                    }
                    case 11:
                        // Bit 4 of the choice flags selects a plain select request carrying the
                        // current search type. Otherwise the command depends on the form: Choose
                        // on form 11, Search elsewhere.
                        if ((((ChoiceItem) item).getFlags() & 4) != 0)
                        {
                            Vector itemArgs = new Vector();

                            itemArgs.addElement(new Integer(((ScoresDispatcher) navigator).searchType));
                            item.setMenu(new Request(selectCommand, formConfig.type, itemArgs));
                        }
                        else
                        {
                            if (formConfig.type == 11)
                            {
                                item.setMenu(new Request(chooseCommand, formConfig.type, new Vector()));
                            }
                            else
                            {
                                item.setMenu(new Request(searchCommand, formConfig.type, new Vector()));
                            }
                        }
                        break;
                    // Type 12 items open form 7 with their own id, the same request the Read Full
                    // option builds.
                    case 12:
                    {
                        Vector itemArgs = new Vector();

                        itemArgs.addElement(new Integer(item.getId()));
                        item.setMenu(new Request(selectCommand, 7, itemArgs));
                        break;
                    }
                    // Types 17 and 18 take menuList's current size, full and half height.
                    // getFormItems sizes menuList before it calls this method.
                    case 17:
                        item.setSize(menuList.getWidth(), menuList.getHeight());
                        break;
                    case 18:
                        item.setSize(menuList.getWidth(), menuList.getHeight() / 2);
                        break;
                    default:
                        break;
                    }
                }
            }

            // Clearing the elements keeps a later call from applying the same updates twice.
            formConfig.elements.removeAllElements();
        }

        if (formConfig.bindings != null)
        {
            // With bindings, null means nothing changed and no full refresh was asked for, and
            // tryShowForm then leaves the screen alone.
            if (!isChanged && !fullRefresh) return null;

            for (int ii = 0; ii < formConfig.bindings.size(); ii++)
            {
                Item item = (Item) formConfig.bindings.elementAt(ii);

                // Hidden bindings stay in the list for later updates but are not shown.
                if (item.isVisible())
                {
                    listItems.addElement(item);
                }
            }
        }

        return AppCanvas.toItemArray(listItems);
    }

    /**
     * Merges a commentary update into the shown form without rebuilding it. It returns true when a
     * table row changed or a new row was inserted, and false when the form has no bindings or no
     * pending elements.
     */
    private boolean updateCommentary(CommandMenu inputForm)
    {
        boolean isChanged = false;
        int bindingCount = 0;
        int rowCount = 0;
        ScoresDispatcher mainAdapter = (ScoresDispatcher) RequestDispatcher.getInstance();

        if (inputForm != null && inputForm.bindings != null &&
            inputForm.elements != null && inputForm.elements.size() != 0)
        {
            // Update previously loaded items
            for (int oi = 0; oi < inputForm.bindings.size(); oi++)
            {
                // A two-cell table row gets cell 1 set to the dispatcher's commentaryValue; cell 1
                // must be numeric or parseInt throws.
                if (inputForm.bindings.elementAt(oi) instanceof TableRowItem)
                {
                    TableRowItem teamItem = (TableRowItem) inputForm.bindings.elementAt(oi);
                    String cells[] = teamItem.getCells();

                    if (cells.length == 2 && Integer.parseInt(cells[1]) != mainAdapter.commentaryValue)
                    {
                        teamItem.setCell(new Integer(mainAdapter.commentaryValue).toString(), 1);
                        isChanged = true;
                    }
                }
                else if (inputForm.bindings.elementAt(oi) instanceof WrappedTextItem)
                {
                    rowCount++;
                }

                // bindingCount counts the bindings before the first WrappedTextItem, which is
                // where new rows go. For example, [TableRow, Label, Wrapped, Wrapped] gives
                // bindingCount 2 and rowCount 2.
                if (rowCount == 0)
                {
                    bindingCount++;
                }
            }

            // Add new items
            for (int oi = inputForm.elements.size() - 1; oi >= 0; oi--)
            {
                // Elements run from last to first and each one is inserted at the same index, so a
                // batch [A, B] ends up as A, B above the older rows.
                Vector args = (Vector) inputForm.elements.elementAt(oi);
                int argIndex = 0;
                int type = Integer.parseInt(args.elementAt(argIndex).toString());

                switch (type)
                {
                // Type 8 elements only update existing items (mode 1); this method never adds
                // them.
                case 8:
                {
                    buildItem(inputForm.bindings, type, args, 1);
                    break;
                }
                case 20:
                {
                    // The icon slot alternates with the row count, 18 for even and 19 for odd, and
                    // continues from the existing rows. For example, 3 old rows give slot 19 to
                    // the first new one. The slot's resource must exist, or intValue throws.
                    int iconIndex = (rowCount % 2 == 0 ? 18 : 19);
                    Integer linkIconId = mainAdapter.getResourceId(iconIndex);

                    // The icon number overwrites index 1 of the element vector before createItem
                    // reads it.
                    args.setElementAt(mainAdapter.getNumber(linkIconId.intValue()), ++argIndex);
                    Item item = createItem(type, args);

                    if (item != null)
                    {
                        inputForm.bindings.insertElementAt(item, bindingCount);
                        rowCount++;
                        isChanged = true;
                    }
                    break;
                }
                default:
                    break;
                }
            }

            // Pending elements are cleared, so each update is merged only once.
            inputForm.elements.removeAllElements();

            return isChanged;
        }

        return false;
    }

    /**
     * Same merge as updateCommentary for match details. Table rows take detailsValue, ImageTextItem
     * marks where new rows go, new rows come from type 10 vectors, and icons alternate between
     * resources 16 and 17.
     */
    private boolean updateMatchDetails(CommandMenu inputForm)
    {
        // Works like updateCommentary, with detailsValue in place of commentaryValue.
        boolean isChanged = false;
        int bindingCount = 0;
        int rowCount = 0;
        ScoresDispatcher mainAdapter = (ScoresDispatcher) RequestDispatcher.getInstance();

        if (inputForm != null && inputForm.bindings != null &&
            inputForm.elements != null && inputForm.elements.size() != 0)
        {
            // Update previously loaded items
            for (int oi = 0; oi < inputForm.bindings.size(); oi++)
            {
                if (inputForm.bindings.elementAt(oi) instanceof TableRowItem)
                {
                    TableRowItem teamItem = (TableRowItem) inputForm.bindings.elementAt(oi);
                    String cells[] = teamItem.getCells();

                    if (cells.length == 2 && Integer.parseInt(cells[1]) != mainAdapter.detailsValue)
                    {
                        teamItem.setCell(new Integer(mainAdapter.detailsValue).toString(), 1);
                        isChanged = true;
                    }
                }
                else if (inputForm.bindings.elementAt(oi) instanceof ImageTextItem)
                {
                    rowCount++;
                }

                if (rowCount == 0)
                {
                    bindingCount++;
                }
            }

            // Add new items
            for (int oi = inputForm.elements.size() - 1; oi >= 0; oi--)
            {
                Vector args = (Vector) inputForm.elements.elementAt(oi);
                int argIndex = 0;
                int type = Integer.parseInt(args.elementAt(argIndex).toString());

                switch (type)
                {
                case 8:
                {
                    buildItem(inputForm.bindings, type, args, 1);
                    break;
                }
                case 10:
                {
                    // For example, with 2 existing ImageTextItem rows the first new row gets slot
                    // 16 and the next gets 17.
                    int iconIndex = (rowCount % 2 == 0 ? 16 : 17);
                    Integer linkIconId = mainAdapter.getResourceId(iconIndex);

                    args.setElementAt(mainAdapter.getNumber(linkIconId.intValue()), ++argIndex);
                    Item item = createItem(type, args);

                    if (item != null)
                    {
                        inputForm.bindings.insertElementAt(item, bindingCount);
                        rowCount++;
                        isChanged = true;
                    }
                    break;
                }
                default:
                    break;
                }
            }

            inputForm.elements.removeAllElements();

            return isChanged;
        }

        return false;
    }

    /**
     * Applies update vectors to the items a form already holds, through buildItem in mode 1, so
     * unknown items are never created. It returns true when any vector matched a TwoLineItem.
     * buildItem may change each vector in place, and tryShowForm passes the same vectors to
     * several calls in turn.
     */
    private boolean markSelected(CommandMenu inputForm, Vector args, boolean forReset)
    {
        boolean isChanged = false;

        // Returns false when there is no form, no bindings or no updates.
        if (inputForm == null || inputForm.bindings == null ||
            args == null || args.size() == 0) return false;

        // With forReset, every TwoLineItem is deselected first, so afterwards only the items named
        // in this update stay selected.
        if (forReset)
        {
            // Deselect all first
            for (int oi = 0; oi < inputForm.bindings.size(); oi++)
            {
                if (inputForm.bindings.elementAt(oi) instanceof TwoLineItem)
                {
                    ((TwoLineItem) inputForm.bindings.elementAt(oi)).setSelected(false);
                }
            }
        }

        for (int oi = 0; oi < args.size(); oi++)
        {
            Vector newItemArgs = (Vector) args.elementAt(oi);
            int newItemType = Integer.parseInt(newItemArgs.elementAt(0).toString());
            Item myItem = buildItem(inputForm.bindings, newItemType, newItemArgs, 1);

            if (myItem instanceof TwoLineItem)
            {
                isChanged = true;

                if (forReset)
                {
                    ((TwoLineItem) myItem).setSelected(true);
                }
            }
        }

        return isChanged;
    }

    /**
     * Rebuilds the ticker's entries. Entry 0 is always the text; it is followed by at most
     * maxItemCount match items, either updated now or carried over from the previous list.
     */
    private void refreshTicker(CommandMenu inputForm, Vector args, String text)
    {
        // The previous entries are read first, so they can be carried over after the updated
        // matches.
        Object[] items = ticker.getItems();
        int itemCount = 0;
        Vector tickerItems = new Vector();

        // Entry 0 is always the new ticker text.
        tickerItems.addElement(text);

        // The first call, when the ticker has no entries, only seeds the form's bindings from the
        // update and shows the text alone. No match entries and no alert are produced.
        if (items == null)
        {
            inputForm.bindings = new Vector();
            inputForm.elements = args;
            // buildItems also clears args, the same vector as the form's elements.
            buildItems(inputForm, false);

            items = new Object[tickerItems.size()];
            tickerItems.copyInto(items);
            ticker.setItems(items);

            return;
        }

        // Only type 8 vectors are looked up, by the id at index 11, in the form's bindings;
        // vectors with no bound item are skipped.
        for (int oi = 0; oi < args.size(); oi++)
        {
            Vector newItemArgs = (Vector) args.elementAt(oi);
            int newItemType = Integer.parseInt(newItemArgs.elementAt(0).toString());
            Item tickerItem = null;

            if (newItemType == 8)
            {
                tickerItem = findItem(inputForm.bindings, Integer.parseInt(newItemArgs.elementAt(11).toString()),
                                      8);
            }

            if (tickerItem != null)
            {
                tickerItems.addElement(tickerItem);

                // Stops once maxItemCount updated matches are listed; later updates in the same
                // batch do not reach the ticker.
                if (++itemCount == maxItemCount) break;
            }
        }

        // A sound or vibration plays only when at least one match was updated and the ticker is
        // visible; each is switched by its own setting.
        if (itemCount > 0 && ticker.isVisible())
        {
            if (Settings.soundForPush)
            {
                AlertType.INFO.playSound(AppMidlet.getDisplay());
            }

            if (Settings.vibrateForPush)
            {
                AppMidlet.vibrate(500);
            }
        }

        if (itemCount < maxItemCount)
        {
            // With no updated matches and unchanged text, the old list stays as it is.
            if (itemCount == 0 && items.length > 0 && items[0].toString().equals(text)) return;

            // Fill up with the previous entries that are not already listed
            for (int ti = 1; ti < Math.min(items.length, maxItemCount - itemCount + 1); ti++)
            {
                // The search starts at 1 because entry 0 is the text. The inner loop compares ids
                // only between Items, so an old entry that is not an Item is always carried over.
                int tnc = 1;

                while (tnc < tickerItems.size() &&
                       (!(tickerItems.elementAt(tnc) instanceof Item) ||
                        !(items[ti] instanceof Item) || ((Item) tickerItems.elementAt(tnc)).getId() !=
                        ((Item) items[ti]).getId()))
                {
                    tnc++;
                }

                // An old entry is added only when no new entry has its id. The bound
                // min(items.length, maxItemCount - itemCount + 1) allows at most maxItemCount -
                // itemCount old entries; for example, with 5 and 2, old entries 1 to 3 are
                // checked.
                if (tnc == tickerItems.size())
                {
                    tickerItems.addElement(items[ti]);
                }
            }
        }

        // A new array is always handed to the ticker; the old one is not changed.
        items = new Object[tickerItems.size()];
        tickerItems.copyInto(items);
        ticker.setItems(items);
    }

    /**
     * Called for each form to show and each background update of a form. It returns true when the
     * caller should repaint fully, false for updates and for forms that only open dialogs or
     * redirect. Forms whose new data can be merged are refreshed in place at the end.
     */
    protected boolean tryShowForm(CommandMenu formConfig, boolean isUpdateRequest,
                                  boolean isDataUpdated)
    {
        // A fresh show defaults to a full repaint and an update defaults to none; branches below
        // can clear this.
        boolean isPaintNeeded = !isUpdateRequest;
        boolean isPartialRefresh = false;

        // The check runs on every call, background updates included, so an idle application exits
        // at the first update after the timeout. For example, with 300000 ms, an update 300001 ms
        // after the last press exits.
        if (inactivityTimeout > 0L && lastActivityTime < System.currentTimeMillis() - inactivityTimeout)
        {
            AppMidlet.getInstance().exit();
            return false;
        }

        // The first home or team-chooser form starts the application once and ends the loading
        // phase that acceptRequest and the payment dialogs treat differently.
        if ((formConfig.type == 2 ||
             formConfig.type == 11) && !loadingDone)
        {
            AppMidlet.getInstance().start();
            loadingDone = true;
        }

        switch (formConfig.type)
        {
        // Form 1 is the only caller of initHome. It then goes home directly when splash resource 1
        // is missing, or shows the splash form 1004 first.
        case 1:
        {
            initHome();

            ScoresDispatcher mainAdapter = (ScoresDispatcher) RequestDispatcher.getInstance();
            Integer splashImageId = mainAdapter.getResourceId(1);
            Image splashImage = (splashImageId == null ? null :
                                 mainAdapter.getImage(splashImageId.intValue()));

            if (splashImage == null)
            {
                onAction(2, null);
            }
            else
            {
                onAction(1004, null);
            }

            isPaintNeeded = false;
            break;
        }
        case 2:
            // The home poll is created only once, as an asynchronous type 3 request with a delay
            // of 10. Its updates come back to this method as form type 3.
            if (loadingTask == null)
            {
                loadingTask = new Request(3,
                                          null,
                                          new CommandMenu(3));
                loadingTask.synchronous = false;
                loadingTask.delayFactor = 10;
                loadingTask.delay = loadingTask.delayFactor;

                navigator.sendRequest(loadingTask);
            }

            // Later home shows reuse homeForm's bindings, so new data is merged by a partial
            // refresh instead of a full repaint.
            if (homeForm == null)
            {
                homeForm = formConfig;
            }
            else
            {
                if (isDataUpdated)
                {
                    isPartialRefresh = true;
                    isPaintNeeded = false;
                }
            }

            // Each form type gets a fixed level here: 1 for home, 2 for top lists, 3 for result
            // forms and 4 for detail forms.
            formConfig.level = 1;
            break;
        // The splash needs resource slots 1 to 4 for the image, the URL and the two button labels.
        // A missing slot makes intValue throw; the empty catch then skips the dialog and the
        // method goes on to home.
        case 1004:
            try
            {
                ScoresDispatcher mainAdapter = (ScoresDispatcher) RequestDispatcher.getInstance();
                Image headerImage =
                    mainAdapter.getImage(mainAdapter.getResourceId(1).intValue());
                String url =
                    mainAdapter.getString(mainAdapter.getResourceId(2).intValue());
                int leftLabelId = mainAdapter.getResourceId(3).intValue();
                Command leftCommand =
                    new Command(mainAdapter.getString(leftLabelId), Command.ITEM, 1);
                int rightLabelId = mainAdapter.getResourceId(4).intValue();
                Command rightCommand =
                    new Command(mainAdapter.getString(rightLabelId), Command.ITEM, 1);

                ImageItem header = new ImageItem(headerImage, 1, 0, 1, true);

                ContainerItem contentCont = new ContainerItem(-1, -1);
                contentCont.setStretchable(true);
                contentCont.addChild(header);

                Vector contentList = new Vector();
                contentList.addElement(contentCont);

                // The application is inactive while the dialog shows, and the dialog's previous
                // selection is saved so it can be restored.
                AppMidlet.getInstance().setActive(false);

                int lastSelectedIndex = dialog.getSelectedIndex();

                dialog.setSelectedIndex(0);

                // The left button reactivates the application, opens the URL and returns without
                // going home.
                if (dialog.show(null, contentList, leftCommand, rightCommand) == leftCommand)
                {
                    AppMidlet.getInstance().setActive(true);
                    AppMidlet.openUrl(url);

                    return false;
                }
                else
                {
                    dialog.setSelectedIndex(lastSelectedIndex);
                }
            }
            catch (Exception e) {}

            // Both the right button and a failed splash end here: the application is reactivated,
            // home is requested, and control falls into the update handling of case 3 for this
            // form's elements.
            AppMidlet.getInstance().setActive(true);
            onAction(2, null);
            // falls through
        case 3:
            // An update's element 0 is the ticker text and the rest are item vectors. They are
            // applied to every cached form that exists, and a form is repainted at once only when
            // it is the one on screen. The Live form is updated with reset so only the listed
            // matches stay selected.
            if (formConfig.elements.size() > 0)
            {
                String tickerText =
                    formConfig.elements.elementAt(0).toString();

                formConfig.elements.removeElementAt(0);

                if (homeForm != null)
                {
                    if (markSelected(homeForm, formConfig.elements, false))
                    {
                        if (currentForm == homeForm)
                        {
                            repaintNow();
                        }
                    }
                }

                if (liveForm != null)
                {
                    if (markSelected(liveForm, formConfig.elements, true))
                    {
                        if (currentForm == liveForm)
                        {
                            repaintNow();
                        }
                    }
                }

                if (commentaryMenu != null && commentaryMenu.payload != null)
                {
                    if (markSelected(commentaryMenu.payload, formConfig.elements, false))
                    {
                        if (currentForm == commentaryMenu.payload)
                        {
                            repaintNow();
                        }
                    }
                }

                if (matchDetailsMenu != null && matchDetailsMenu.payload != null)
                {
                    if (markSelected(matchDetailsMenu.payload, formConfig.elements, false))
                    {
                        if (currentForm == matchDetailsMenu.payload)
                        {
                            repaintNow();
                        }
                    }
                }

                // The update form applies the vectors to its own bindings before refreshTicker
                // looks the match items up there.
                markSelected(formConfig, formConfig.elements, false);
                refreshTicker(formConfig, formConfig.elements, tickerText);
                formConfig.elements.removeAllElements();
            }

            // Only real updates re-arm the poll, at ten times the dispatcher's taskInterval; for
            // example, 30 gives a delay of 300. loadingTask must exist by then.
            if (isUpdateRequest)
            {
                int delay = ((ScoresDispatcher) navigator).taskInterval;

                loadingTask.delayFactor = delay * 10;
                loadingTask.delay = loadingTask.delayFactor;
            }

            isPaintNeeded = false;
            break;
        // On first show, the commentary request from getContextItems becomes an asynchronous poll
        // carrying this form. Its second argument is dropped, so later polls send only the match
        // id. On updates the new data is merged, unless it was merged already, and the delay is
        // re-armed.
        case 4:
            if (!isUpdateRequest)
            {
                commentaryMenu.type = 4;
                commentaryMenu.payload = formConfig;
                commentaryMenu.synchronous = false;
                commentaryMenu.delayFactor = ((ScoresDispatcher) navigator).commentaryInterval * 10;
                commentaryMenu.delay = commentaryMenu.delayFactor;

                if (commentaryMenu.args.size() > 1)
                {
                    commentaryMenu.args.removeElementAt(1);
                }

                navigator.sendRequest(commentaryMenu);
            }
            else
            {
                // isDataUpdated true means the rows were already built, so no merge runs and the
                // poll delay is not re-armed in this call.
                if (!isDataUpdated)
                {
                    isDataUpdated = updateCommentary(formConfig);
                    commentaryMenu.delayFactor = ((ScoresDispatcher) navigator).commentaryInterval * 10;
                    commentaryMenu.delay = commentaryMenu.delayFactor;
                }

                isPartialRefresh = true;
                isPaintNeeded = false;
            }

            formConfig.level = 4;
            break;
        // Match details follow the same scheme as commentary, with matchDetailsMenu,
        // matchDetailsInterval and updateMatchDetails.
        case 5:
            if (!isUpdateRequest)
            {
                matchDetailsMenu.type = 5;
                matchDetailsMenu.payload = formConfig;
                matchDetailsMenu.synchronous = false;
                matchDetailsMenu.delayFactor = ((ScoresDispatcher) navigator).matchDetailsInterval * 10;
                matchDetailsMenu.delay = matchDetailsMenu.delayFactor;

                if (matchDetailsMenu.args.size() > 1)
                {
                    matchDetailsMenu.args.removeElementAt(1);
                }

                navigator.sendRequest(matchDetailsMenu);
            }
            else
            {
                if (!isDataUpdated)
                {
                    isDataUpdated = updateMatchDetails(formConfig);
                    matchDetailsMenu.delayFactor = ((ScoresDispatcher) navigator).matchDetailsInterval * 10;
                    matchDetailsMenu.delay = matchDetailsMenu.delayFactor;
                }

                isPartialRefresh = true;
                isPaintNeeded = false;
            }

            formConfig.level = 4;
            break;
        // List forms are rebuilt in place when they arrive with new data.
        case 6:
        case 11:
        case 19:
        case 102:
        case 1000:
        case 1001:
        case 1002:
        case 1003:
            if (isDataUpdated)
            {
                isPartialRefresh = true;
                isPaintNeeded = false;
            }

            formConfig.level = 2;
            break;
        // Result forms behave like the list forms but get level 3.
        case 8:
        case 13:
        case 18:
        case 21:
        case 22:
            if (isDataUpdated)
            {
                isPartialRefresh = true;
                isPaintNeeded = false;
            }

            formConfig.level = 3;
            break;
        // The first Live form is cached; later shows with new data refresh it in place.
        case 10:
            if (liveForm == null)
            {
                liveForm = formConfig;
            }
            else
            {
                if (isDataUpdated)
                {
                    isPartialRefresh = true;
                    isPaintNeeded = false;
                }
            }

            formConfig.level = 2;
            break;
        // Form 12, the answer to Choose on the team chooser, returns straight home.
        case 12:
            onAction(2, null);
            isPaintNeeded = false;
            break;
        // Element 0 is a value carried by every option's request, and the remaining vectors are
        // [type, label] pairs. Each option row gets the type as its id, alternating colours, and
        // one shared type 101 request. onAction(101) then sends the focused row's id.
        case 100:
        {
            Vector optionItems = new Vector();
            Vector optionParams = new Vector();

            optionParams.addElement(formConfig.elements.elementAt(0));
            formConfig.elements.removeElementAt(0);

            Request backReq = new Request(selectCommand, 101, optionParams);

            for (int ii = 0; ii < formConfig.elements.size(); ii++)
            {
                Vector args = (Vector) formConfig.elements.elementAt(ii);
                int type = Integer.parseInt(args.elementAt(0).toString());
                Item optionItem =
                    createStyledItem(args.elementAt(1).toString(),
                                     (ii % 2 == 0 ? ColorPalette.lightGreyColor : ColorPalette.paleGreyColor),
                                     1);

                optionItem.setId(type);
                optionItem.setMenu(backReq);

                optionItems.addElement(optionItem);
            }

            formConfig.elements.removeAllElements();
            // The dialogs of forms 100 and 101 stand over the form on screen, which is pending again.
            pendingForm = currentForm;

            if (!loadingDone)
            {
                AppMidlet.getInstance().setActive(false);
            }

            titleItem.setText("Payment options");

            // Cancel on the payment options ends the application.
            if (dialog.show(titleItem, optionItems, selectCommand, cancelCommand) == cancelCommand)
            {
                AppMidlet.getInstance().exit();
                return false;
            }

            if (!loadingDone)
            {
                AppMidlet.getInstance().setActive(true);
            }

            isPaintNeeded = false;
            break;
        }
        // Elements are [type, message, id]. Type 0 shows the message, if any, as information only.
        // Any other type asks Ok or Cancel: Cancel exits, and Ok requests the options again with
        // the id from index 2.
        case 101:
        {
            int type = Integer.parseInt(formConfig.elements.elementAt(0).toString());
            String message = formConfig.elements.elementAt(1).toString();
            pendingForm = currentForm;

            if (type == 0)
            {
                if (!"".equals(message))
                {
                    if (!loadingDone)
                    {
                        AppMidlet.getInstance().setActive(false);
                    }

                    titleItem.setText("Payment");
                    messageText.setText(message);
                    dialog.show(titleItem, messageText, okCommand, null);

                    if (!loadingDone)
                    {
                        AppMidlet.getInstance().setActive(true);
                    }
                }
            }
            else
            {
                if (!loadingDone)
                {
                    AppMidlet.getInstance().setActive(false);
                }

                titleItem.setText("Payment");
                messageText.setText(message);

                if (dialog.show(titleItem, messageText, okCommand, cancelCommand) == cancelCommand)
                {
                    AppMidlet.getInstance().exit();
                    return false;
                }

                if (!loadingDone)
                {
                    AppMidlet.getInstance().setActive(true);
                }

                String id = formConfig.elements.elementAt(2).toString();
                Vector args = new Vector();

                args.addElement(id);
                onAction(100, args);
            }

            isPaintNeeded = false;
        }
        break;
        // Form 103, the Unsubscribe answer, goes to the account form 102.
        case 103:
            onAction(102, null);
            isPaintNeeded = false;
            break;
        // Any other form type refreshes in place with new data and gets level 4.
        default:
            if (isDataUpdated)
            {
                isPartialRefresh = true;
                isPaintNeeded = false;
            }

            formConfig.level = 4;
            break;
        }

        // A form that arrives with neither soft key gets Options and Navigate.
        if (formConfig.leftCommand == null &&
            formConfig.rightCommand == null)
        {
            formConfig.setCommands(contextCommand, menuCommand);
        }

        // The rebuilt items replace menuList's contents only when something changed and this form
        // is the one pending display. An update to a hidden form changes its bindings but not the
        // screen.
        if (isPartialRefresh)
        {
            Item formItems[] = buildItems(formConfig, isDataUpdated);

            if (formItems != null && formConfig == pendingForm)
            {
                menuList.setItems(formItems, -4);

                // Focus returns to the list so the refreshed items can be scrolled at once.
                if (mainPanel.getFocusedItem(false) != menuList)
                {
                    mainPanel.setFocusedItem(menuList);
                }

                repaintNow();
            }
        }

        return isPaintNeeded;
    }

    protected void releaseForm(CommandMenu formConfig)
    {

    }

    /**
     * Leaving the commentary or match details form passes its polling request to the navigator's
     * receiveRequest.
     */
    protected void hideForm(CommandMenu formConfig)
    {
        switch (formConfig.type)
        {
        case 4:
            navigator.receiveRequest(commentaryMenu);
            break;
        case 5:
            navigator.receiveRequest(matchDetailsMenu);
            break;
        default:
            break;
        }
    }

    /**
     * Destroying the Live form clears the cache, so the next Live request builds a new form.
     */
    protected void destroyForm(CommandMenu formConfig)
    {
        switch (formConfig.type)
        {
        case 10:
            liveForm = null;
            break;
        default:
            break;
        }
    }

    /**
     * Builds the request for a target form type and pushes it, returning pushRequest's result.
     * Home and Live reuse their cached forms as payload when they exist, keeping their bindings.
     * Otherwise a new request gets an empty bindings list. The switch then sets the request type
     * and the form's two soft keys.
     */
    public boolean onAction(int type, Vector arguments)
    {
        Request backReq = null;

        if (type == 2)
        {
            if (homeForm != null)
            {
                backReq = new Request(0,
                                      arguments,
                                      homeForm);
            }
        }
        else if (type == 10)
        {
            if (liveForm != null)
            {
                backReq = new Request(0,
                                      arguments,
                                      liveForm);
            }
        }

        // Every type except cached home and Live gets a fresh bindings list, so the new form
        // merges into an empty set.
        if (backReq == null)
        {
            backReq = new Request(0,
                                  arguments,
                                  type);
            backReq.payload.bindings = new Vector();
        }

        switch (type)
        {
        case 1:
            backReq.type = 1;
            backReq.payload.setCommands(null, null);
            break;
        case 2:
            // Only the first home request asks for type 2. Later ones reuse homeForm.
            if (homeForm == null)
            {
                backReq.type = 2;
            }

            backReq.payload.setCommands(contextCommand, menuCommand);
            break;
        case 3:
            backReq.type = 3;
            backReq.payload.setCommands(null, null);
            break;
        case 4:
            backReq.type = 4;
            backReq.payload.setCommands(contextCommand, menuCommand);
            break;
        case 5:
            backReq.type = 5;
            backReq.payload.setCommands(contextCommand, menuCommand);
            break;
        case 6:
            backReq.type = 6;
            backReq.payload.setCommands(contextCommand, menuCommand);
            break;
        case 7:
            backReq.type = 7;
            backReq.payload.setCommands(contextCommand, menuCommand);
            break;
        case 8:
            backReq.type = 8;
            backReq.payload.setCommands(contextCommand, menuCommand);
            break;
        case 9:
            backReq.type = 9;
            backReq.payload.setCommands(contextCommand, menuCommand);
            break;
        // A cached Live form keeps request type 0; only the first Live request asks for type 10.
        case 10:
            if (liveForm == null)
            {
                backReq.type = 10;
            }

            backReq.payload.setCommands(contextCommand, menuCommand);
            break;
        // Both types request form 11, and the left key tells them apart, Choose or Search. The
        // focused ChoiceItem's value is appended to args, so arguments must not be null here.
        case 11:
        case 1003:
        {
            backReq.type = 11;

            if (type == 11)
            {
                backReq.payload.setCommands(chooseCommand, menuCommand);
            }
            else
            {
                backReq.payload.setCommands(searchCommand, menuCommand);
            }

            Item choicePanelItem =
                menuList.getFocusedItem(true);

            if (choicePanelItem instanceof ChoiceItem)
            {
                backReq.args.addElement(((ChoiceItem) choicePanelItem).getValue().toString());
            }
            break;
        }
        // Going to form 12 clears homeForm, so the next home request asks for a new type 2 form.
        case 12:
            backReq.type = 12;
            backReq.payload.setCommands(cancelCommand, null);
            homeForm = null;
            break;
        case 13:
            backReq.type = 13;
            backReq.payload.setCommands(contextCommand, menuCommand);
            break;
        case 14:
            backReq.type = 14;
            backReq.payload.setCommands(contextCommand, menuCommand);
            break;
        case 15:
        case 1000:
        case 1001:
        case 1002:
            backReq.type = 15;
            backReq.payload.setCommands(contextCommand, menuCommand);
            break;
        case 16:
            backReq.type = 16;
            backReq.payload.setCommands(contextCommand, menuCommand);
            break;
        case 17:
            backReq.type = 17;
            backReq.payload.setCommands(contextCommand, menuCommand);
            break;
        case 18:
            backReq.type = 18;
            backReq.payload.setCommands(contextCommand, menuCommand);
            break;
        case 19:
        {
            backReq.type = 19;
            backReq.payload.setCommands(searchCommand, menuCommand);

            Item searchPanelItem =
                menuList.getFocusedItem(true);

            if (searchPanelItem instanceof ChoiceItem)
            {
                backReq.args.addElement(((ChoiceItem) searchPanelItem).getValue().toString());
            }
            break;
        }
        case 21:
            backReq.type = 21;
            backReq.payload.setCommands(contextCommand, menuCommand);
            break;
        case 22:
            backReq.type = 22;
            backReq.payload.setCommands(contextCommand, menuCommand);
            break;
        case 100:
            backReq.type = 100;
            backReq.payload.setCommands(selectCommand, cancelCommand);
            break;
        // The payment choice is the id of the row focused in the dialog, which tryShowForm set to
        // the option's type.
        case 101:
        {
            backReq.type = 101;
            backReq.payload.setCommands(cancelCommand, null);

            // A dialog with no focused item would make getId throw here.
            Item itemToSend = dialog.getFocusedItem(true);

            backReq.args.addElement(new Integer(itemToSend.getId()));
            break;
        }
        case 102:
            backReq.type = 102;
            backReq.payload.setCommands(null, null);
            break;
        case 103:
            backReq.type = 103;
            backReq.payload.setCommands(null, null);
            break;
        // The splash form 1004 is requested as type 0 with no soft keys.
        case 1004:
            backReq.type = 0;
            backReq.payload.setCommands(null, null);
            break;
        // An unlisted type keeps request type 0 and whatever soft keys the constructor set.
        default:
            break;
        }

        return pushRequest(backReq);
    }

    /**
     * All menu rows share the ColorPalette text, shadow, highlight and accent colours; only the
     * label, background, alignment, icon and spacing vary.
     */
    private MenuItem createMenuItem(String label, int color, int alignment, Image icon,
                                    int iconSpacing)
    {
        return new MenuItem(label, icon, color,
                            ColorPalette.menuTextColor, alignment,
                            ColorPalette.blackShadowColor, ColorPalette.orangeTextColor,
                            ColorPalette.orangeHighlightColor, ColorPalette.blackAccentColor,
                            ColorPalette.mediumGreyColor, iconSpacing);
    }

    /**
     * Top-level rows use alignment 2 and iconSpacing; link and styled rows an icon spacing of 6.
     */
    private MenuItem createIconItem(String label, int backColor, Image icon)
    {
        return createMenuItem(label, backColor, 2, icon, iconSpacing);
    }

    private MenuItem createLinkItem(String label, int backColor)
    {
        return createMenuItem(label, backColor, 0, null, 6);
    }

    private MenuItem createStyledItem(String label, int backColor, int alignment)
    {
        return createMenuItem(label, backColor, alignment, null, 6);
    }

    /**
     * Builds the navigation menu. The listed form types get seven top-level rows, some with
     * sub-rows, and every form ends with Exit Application. Background colours alternate with col.
     * For example, after the seven rows Exit is at col 7 and gets the pale colour, while a form
     * outside the list gets only Exit, light.
     */
    protected Item[] getMenuItems(CommandMenu formConfig)
    {
        Vector items = new Vector();
        int col = 0;
        MenuItem ui;
        ScoresDispatcher mainAdapter = (ScoresDispatcher) RequestDispatcher.getInstance();

        // With no form the menu is empty, not even Exit.
        if (formConfig == null)
        {
            return AppCanvas.toItemArray(items);
        }

        switch (formConfig.type)
        {
        case 2:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 21:
        case 22:
        case 102:
        case 1000:
        case 1001:
        case 1002:
        case 1003:
        {
            Item subItem;
            Request subMenu;

            Integer myTeamIconId = mainAdapter.getResourceId(6);
            Image myTeamIcon =
                (myTeamIconId == null ? null : mainAdapter.getImage(myTeamIconId.intValue()));
            ui = createIconItem("My Team", (col % 2 == 0 ?
                                            ColorPalette.lightGreyColor : ColorPalette.paleGreyColor), myTeamIcon);

            // A row that points to the form already on screen gets no request. The same rule
            // applies to Live, Sports on 3, Help and About.
            if (formConfig.type != 2)
            {
                ui.setMenu(new Request(selectCommand, 2, null));
            }

            items.addElement(ui);
            col++;

            Integer liveIconId = mainAdapter.getResourceId(49);
            Image liveIcon = (liveIconId == null ? null : mainAdapter.getImage(liveIconId.intValue()));
            ui = createIconItem("Live", (col % 2 == 0 ?
                                         ColorPalette.lightGreyColor : ColorPalette.paleGreyColor), liveIcon);

            if (formConfig.type != 10)
            {
                ui.setMenu(new Request(selectCommand, 10, null));
            }

            items.addElement(ui);
            col++;

            Integer newsIconId = mainAdapter.getResourceId(50);
            Image newsIcon = (newsIconId == null ? null : mainAdapter.getImage(newsIconId.intValue()));
            ui = createIconItem("News", (col % 2 == 0 ?
                                         ColorPalette.lightGreyColor : ColorPalette.paleGreyColor), newsIcon);
            // A parent row gets a type -12 request, and its sub-rows carry the actual targets.
            ui.setMenu(new Request(-12));

            subItem = createStyledItem("My Team News", ColorPalette.lightGreyColor, 0);
            subItem.setMenu(new Request(selectCommand, 6, null));
            ui.addSubItem(subItem);

            subItem = createStyledItem("All News", ColorPalette.paleGreyColor, 0);
            // News sub-rows differ only in argument: none for My Team News, 0 for All News, and
            // form 1003 with 1 for Other Team News.
            subMenu = new Request(selectCommand, 6, new Vector());
            subMenu.args.addElement(new Integer(0));
            subItem.setMenu(subMenu);
            ui.addSubItem(subItem);

            subItem = createStyledItem("Other Team News", ColorPalette.lightGreyColor, 0);
            subMenu = new Request(selectCommand, 1003, new Vector());
            subMenu.args.addElement(new Integer(1));
            subItem.setMenu(subMenu);
            ui.addSubItem(subItem);

            items.addElement(ui);
            col++;

            Integer sportsOnThreeIconId = mainAdapter.getResourceId(52);
            Image sportsOnThreeIcon =
                (sportsOnThreeIconId == null ? null : mainAdapter.getImage(sportsOnThreeIconId.intValue()));
            ui = createIconItem("Sports on 3", (col % 2 == 0 ?
                                                ColorPalette.lightGreyColor : ColorPalette.paleGreyColor), sportsOnThreeIcon);

            if (formConfig.type != 1000)
            {
                subMenu = new Request(selectCommand, 1000, new Vector());
                subMenu.args.addElement(new Integer(3));
                ui.setMenu(subMenu);
            }

            items.addElement(ui);
            col++;

            Integer scheduleIconId = mainAdapter.getResourceId(53);
            Image scheduleIcon =
                (scheduleIconId == null ? null : mainAdapter.getImage(scheduleIconId.intValue()));
            ui = createIconItem("Schedules & Tables", (col % 2 == 0 ?
                                                       ColorPalette.lightGreyColor : ColorPalette.paleGreyColor), scheduleIcon);
            ui.setMenu(new Request(-12));

            subItem = createStyledItem("Fixtures", ColorPalette.lightGreyColor, 0);
            // All six schedule sub-rows open form 19 and differ only in their argument, 1 to 6.
            subMenu = new Request(selectCommand, 19, new Vector());
            subMenu.args.addElement(new Integer(1));
            subItem.setMenu(subMenu);
            ui.addSubItem(subItem);

            subItem = createStyledItem("Results", ColorPalette.paleGreyColor, 0);
            subMenu = new Request(selectCommand, 19, new Vector());
            subMenu.args.addElement(new Integer(2));
            subItem.setMenu(subMenu);
            ui.addSubItem(subItem);

            subItem = createStyledItem("Tables", ColorPalette.lightGreyColor, 0);
            subMenu = new Request(selectCommand, 19, new Vector());
            subMenu.args.addElement(new Integer(3));
            subItem.setMenu(subMenu);
            ui.addSubItem(subItem);

            subItem = createStyledItem("Trends", ColorPalette.paleGreyColor, 0);
            subMenu = new Request(selectCommand, 19, new Vector());
            subMenu.args.addElement(new Integer(4));
            subItem.setMenu(subMenu);
            ui.addSubItem(subItem);

            subItem = createStyledItem("At a Glance", ColorPalette.lightGreyColor, 0);
            subMenu = new Request(selectCommand, 19, new Vector());
            subMenu.args.addElement(new Integer(5));
            subItem.setMenu(subMenu);
            ui.addSubItem(subItem);

            subItem = createStyledItem("Other", ColorPalette.paleGreyColor, 0);
            subMenu = new Request(selectCommand, 19, new Vector());
            subMenu.args.addElement(new Integer(6));
            subItem.setMenu(subMenu);
            ui.addSubItem(subItem);

            items.addElement(ui);
            col++;

            Integer moreIconId = mainAdapter.getResourceId(8);
            Image moreIcon = (moreIconId == null ? null : mainAdapter.getImage(moreIconId.intValue()));
            ui = createIconItem("More", (col % 2 == 0 ?
                                         ColorPalette.lightGreyColor : ColorPalette.paleGreyColor), moreIcon);
            ui.setMenu(new Request(-12));

            subItem = createStyledItem("Help", ColorPalette.lightGreyColor, 0);

            // Help and About open forms 1001 and 1002 with arguments 1 and 2.
            if (formConfig.type != 1001)
            {
                subMenu = new Request(selectCommand, 1001, new Vector());
                subMenu.args.addElement(new Integer(1));
                subItem.setMenu(subMenu);
            }

            ui.addSubItem(subItem);

            subItem = createStyledItem("About", ColorPalette.paleGreyColor, 0);

            if (formConfig.type != 1002)
            {
                subMenu = new Request(selectCommand, 1002, new Vector());
                subMenu.args.addElement(new Integer(2));
                subItem.setMenu(subMenu);
            }

            ui.addSubItem(subItem);

            items.addElement(ui);
            col++;

            Integer settingsIconId = mainAdapter.getResourceId(7);
            Image settingsIcon = (settingsIconId == null ? null : mainAdapter.getImage(settingsIconId.intValue()));
            ui = createIconItem("Settings", (col % 2 == 0 ?
                                             ColorPalette.lightGreyColor : ColorPalette.paleGreyColor), settingsIcon);
            ui.setMenu(new Request(-12));

            subItem = createStyledItem("Choose My Team", ColorPalette.lightGreyColor, 0);
            subMenu = new Request(selectCommand, 11, new Vector());
            subMenu.args.addElement(new Integer(0));
            subItem.setMenu(subMenu);
            ui.addSubItem(subItem);

            subItem = createStyledItem("My Account", ColorPalette.paleGreyColor, 0);
            subItem.setMenu(new Request(selectCommand, 102, null));
            ui.addSubItem(subItem);

            MenuItem soundOption =
                createStyledItem("Play sound on change", ColorPalette.lightGreyColor, 0);
            // Each toggle request carries its own row and a number, 1 for sound and 2 for
            // vibration. The mark shows the current Settings value.
            Request toggle =
                new Request(selectCommand, -13,
                            new Vector());

            toggle.args.addElement(soundOption);
            toggle.args.addElement(new Integer(1));
            soundOption.setMenu(toggle);
            soundOption.setMarked(Settings.soundForPush);

            ui.addSubItem(soundOption);

            MenuItem vibratorOption =
                createStyledItem("Vibrate on change", ColorPalette.paleGreyColor, 0);
            toggle =
                new Request(selectCommand, -13,
                            new Vector());

            toggle.args.addElement(vibratorOption);
            toggle.args.addElement(new Integer(2));
            vibratorOption.setMenu(toggle);
            vibratorOption.setMarked(Settings.vibrateForPush);

            ui.addSubItem(vibratorOption);

            items.addElement(ui);
            col++;
        }
        break;
        default:
            break;
        }

        // Exit Application is added for every form type and sends request type -6.
        Integer shutdownIconId = mainAdapter.getResourceId(9);
        Image shutdownIcon = (shutdownIconId == null ? null : mainAdapter.getImage(shutdownIconId.intValue()));
        ui = createIconItem("Exit Application", (col % 2 == 0 ?
                                                 ColorPalette.lightGreyColor : ColorPalette.paleGreyColor), shutdownIcon);
        ui.setMenu(new Request(selectCommand, -6, null));

        items.addElement(ui);

        return AppCanvas.toItemArray(items);
    }

    /**
     * Builds the Options menu for the form and the focused item. It adds Back except on home, then
     * actions for the focused item's kind, match links, and page or news links for some forms. As
     * a side effect it sets currentMatchFlags for a focused match and replaces commentaryMenu and
     * matchDetailsMenu when it offers them.
     */
    protected Item[] getContextItems(CommandMenu formConfig, Item focusedItem)
    {
        Vector items = new Vector();
        int col = 0;
        MenuItem ui;
        Request menu;
        int matchId = 0;
        int matchFlags = 0;

        // The home form has no Back row, so its first option starts at col 0.
        if (formConfig.type != 2)
        {
            ui = createLinkItem("Back", (col % 2 == 0 ?
                                         ColorPalette.lightGreyColor : ColorPalette.paleGreyColor));
            ui.setMenu(new Request(backCommand));
            items.addElement(ui);
            col++;
        }

        if (focusedItem != null)
        {
            if (focusedItem instanceof Expandable)
            {
                // The label follows the current state: an expanded item offers Collapse. The shared
                // request is re-pointed at the focused item every time.
                if (((Expandable) focusedItem).isExpanded())
                {
                    ui = createLinkItem("Collapse", (col % 2 == 0 ?
                                                     ColorPalette.lightGreyColor : ColorPalette.paleGreyColor));
                }
                else
                {
                    ui = createLinkItem("Expand", (col % 2 == 0 ?
                                                   ColorPalette.lightGreyColor : ColorPalette.paleGreyColor));
                }

                // The shared Expand request is re-pointed at the focused item every time this menu
                // is built.
                if (expandMenu == null)
                {
                    expandMenu =
                        new Request(selectCommand, -2, new Vector());
                }

                expandMenu.args.removeAllElements();
                expandMenu.args.addElement(focusedItem);

                ui.setMenu(expandMenu);

                items.addElement(ui);
                col++;
            }

            // Focus on the ticker offers a jump to Live, with no request when Live is already
            // shown.
            if (focusedItem instanceof CyclingTextItem)
            {
                ui = createLinkItem("Live", (col % 2 == 0 ?
                                             ColorPalette.lightGreyColor : ColorPalette.paleGreyColor));

                if (formConfig.type != 10)
                {
                    ui.setMenu(new Request(selectCommand, 10, null));
                }

                items.addElement(ui);
                col++;
            }

            if (focusedItem instanceof ItemFactory)
            {
                switch (((ItemFactory) focusedItem).getType())
                {
                // Link items reuse their own request under Open; an item without one gets no Open
                // row.
                case 4:
                case 9:
                    if (focusedItem.getMenu() != null)
                    {
                        ui = createLinkItem("Open", (col % 2 == 0 ?
                                                     ColorPalette.lightGreyColor : ColorPalette.paleGreyColor));
                        ui.setMenu(focusedItem.getMenu());

                        items.addElement(ui);
                        col++;
                    }
                    break;
                // A group item offers Expand All and Collapse All through two shared requests,
                // both pointed at this group.
                case 6:
                    ui = createLinkItem("Expand All", (col % 2 == 0 ?
                                                       ColorPalette.lightGreyColor : ColorPalette.paleGreyColor));

                    if (expandAllMenu == null)
                    {
                        expandAllMenu =
                            new Request(selectCommand, -9,
                                        new Vector());
                    }

                    expandAllMenu.args.removeAllElements();
                    expandAllMenu.args.addElement(focusedItem);

                    ui.setMenu(expandAllMenu);

                    items.addElement(ui);
                    col++;

                    ui = createLinkItem("Collapse All", (col % 2 == 0 ?
                                                         ColorPalette.lightGreyColor : ColorPalette.paleGreyColor));

                    if (collapseAllMenu == null)
                    {
                        collapseAllMenu =
                            new Request(selectCommand, -10,
                                        new Vector());
                    }

                    collapseAllMenu.args.removeAllElements();
                    collapseAllMenu.args.addElement(focusedItem);

                    ui.setMenu(collapseAllMenu);

                    items.addElement(ui);
                    col++;
                    break;
                // A focused match records its id and flags for the match rows below, and stores
                // the flags in the dispatcher.
                case 8:
                    if (focusedItem instanceof TwoLineItem)
                    {
                        matchId = focusedItem.getId();
                        matchFlags = ((TwoLineItem) focusedItem).getFlags();
                        ((ScoresDispatcher) navigator).currentMatchFlags = matchFlags;
                    }
                    break;
                // Read Full reuses one request of type 7 carrying the focused item's id.
                case 12:
                    ui = createLinkItem("Read Full", (col % 2 == 0 ?
                                                      ColorPalette.lightGreyColor : ColorPalette.paleGreyColor));

                    if (readFullMenu == null)
                    {
                        readFullMenu =
                            new Request(selectCommand, 7, new Vector());
                    }

                    readFullMenu.args.removeAllElements();
                    readFullMenu.args.addElement(new Integer(focusedItem.getId()));

                    ui.setMenu(readFullMenu);

                    items.addElement(ui);
                    col++;
                    break;
                // The data vector set by buildItem picks the links: kind 8 carries a league id at
                // index 1, kind 12 a team id. The focused item's own id becomes the second
                // argument.
                case 19:
                {
                    Object data = focusedItem.getData();

                    if (data instanceof Vector)
                    {
                        switch (Integer.parseInt(((Vector) data).elementAt(0).toString()))
                        {
                        case 8:
                        {
                            int leagueId = Integer.parseInt(((Vector) data).elementAt(1).toString());

                            // League Table is left out on forms 8 and 22, and Team Glance on forms
                            // 2 and 22.
                            if (formConfig.type != 8 &&
                                formConfig.type != 22)
                            {
                                ui = createLinkItem("League Table", (col % 2 == 0 ?
                                                                     ColorPalette.lightGreyColor : ColorPalette.paleGreyColor));
                                menu = new Request(selectCommand, 8, new Vector());
                                menu.args.addElement(new Integer(leagueId));
                                ui.setMenu(menu);

                                items.addElement(ui);
                                col++;
                            }

                            ui = createLinkItem("Season Fixtures", (col % 2 == 0 ?
                                                                    ColorPalette.lightGreyColor : ColorPalette.paleGreyColor));
                            menu = new Request(selectCommand, 18, new Vector());
                            menu.args.addElement(new Integer(leagueId));
                            menu.args.addElement(new Integer(focusedItem.getId()));
                            menu.args.addElement(new Integer(0));
                            ui.setMenu(menu);

                            items.addElement(ui);

                            // These rows advance col inside the colour expression because the row
                            // above was added without an increment, so the colours still
                            // alternate.
                            ui = createLinkItem("Table Trend", (++col % 2 == 0 ?
                                                                ColorPalette.lightGreyColor : ColorPalette.paleGreyColor));
                            menu = new Request(selectCommand, 16, new Vector());
                            menu.args.addElement(new Integer(leagueId));
                            menu.args.addElement(new Integer(focusedItem.getId()));
                            ui.setMenu(menu);

                            items.addElement(ui);

                            ui = createLinkItem("Team News", (++col % 2 == 0 ?
                                                              ColorPalette.lightGreyColor : ColorPalette.paleGreyColor));
                            menu = new Request(selectCommand, 6, new Vector());
                            menu.args.addElement(new Integer(focusedItem.getId()));
                            ui.setMenu(menu);

                            items.addElement(ui);

                            col++;

                            if (formConfig.type != 2 &&
                                formConfig.type != 22)
                            {
                                ui = createLinkItem("Team Glance", (col % 2 == 0 ?
                                                                    ColorPalette.lightGreyColor : ColorPalette.paleGreyColor));
                                menu = new Request(selectCommand, 22, new Vector());
                                menu.args.addElement(new Integer(leagueId));
                                menu.args.addElement(new Integer(focusedItem.getId()));
                                ui.setMenu(menu);

                                items.addElement(ui);

                                col++;
                            }
                            break;
                        }
                        case 12:
                        {
                            int teamId = Integer.parseInt(((Vector) data).elementAt(1).toString());

                            ui = createLinkItem("Player Statistics", (col % 2 == 0 ?
                                                ColorPalette.lightGreyColor : ColorPalette.paleGreyColor));
                            menu = new Request(selectCommand, 14, new Vector());
                            menu.args.addElement(new Integer(teamId));
                            menu.args.addElement(new Integer(focusedItem.getId()));
                            ui.setMenu(menu);

                            items.addElement(ui);

                            col++;
                            // Player Statistics clears matchId, so no match rows follow for this
                            // item.
                            matchId = 0;
                            break;
                        }
                        default:
                            break;
                        }
                    }
                    break;
                }
                default:
                    break;
                }
            }
        }

        MenuItem matchInfoItem = null;
        int infoIndex = 0;
        int subAlignment = 0;

        // On match forms the dispatcher's current match is used, and its links are nested under
        // Match Info. Sub-rows restart their colours at 0 and get alignment 2. Afterwards col
        // resumes right after Match Info.
        if (formConfig.type == 4 ||
            formConfig.type == 5 ||
            formConfig.type == 9 ||
            formConfig.type == 17 ||
            formConfig.type == 13)
        {
            // These forms always take the match from the dispatcher, overriding any focused match.
            // With Back at col 0, Match Info is at col 1 and infoIndex becomes 2.
            matchId = ((ScoresDispatcher) navigator).currentMatchId;
            matchFlags = ((ScoresDispatcher) navigator).currentMatchFlags;

            matchInfoItem =
                createLinkItem("Match Info", (col % 2 == 0 ?
                                              ColorPalette.lightGreyColor : ColorPalette.paleGreyColor));

            // The match entries are collected below this item
            matchInfoItem.setMenu(new Request(-12));

            items.addElement(matchInfoItem);
            infoIndex = col + 1;
            col = 0;
            subAlignment = 2;
        }

        // Each flag bit adds one match row: 4 Commentary, 8 Match Details, 0x10 Match Statistics,
        // 0x80 Shots on Goal, 0x20 Line-up. A row for the form already on screen gets no request.
        if (matchId != 0)
        {
            if ((matchFlags & 4) != 0)
            {
                ui = createMenuItem("Commentary", (col % 2 == 0 ?
                                                   ColorPalette.lightGreyColor : ColorPalette.paleGreyColor),
                                    subAlignment, null, 6);

                // A new commentary request with arguments [matchId, 0xff] replaces the field
                // whenever this menu is built outside form 4, even if the row is never chosen.
                if (formConfig.type != 4)
                {
                    commentaryMenu = new Request(selectCommand, 4,
                                                 new Vector());
                    commentaryMenu.args.addElement(new Integer(matchId));
                    commentaryMenu.args.addElement(new Long(0xff));

                    ui.setMenu(commentaryMenu);
                }

                if (matchInfoItem != null)
                {
                    matchInfoItem.addSubItem(ui);
                }
                else
                {
                    items.addElement(ui);
                }

                col++;
            }

            if ((matchFlags & 8) != 0)
            {
                ui = createMenuItem("Match Details", (col % 2 == 0 ?
                                                      ColorPalette.lightGreyColor : ColorPalette.paleGreyColor),
                                    subAlignment, null, 6);

                // A new match details request with arguments [matchId, 0xff] replaces the field
                // whenever this menu is built outside form 5.
                if (formConfig.type != 5)
                {
                    matchDetailsMenu = new Request(selectCommand, 5,
                                                   new Vector());
                    matchDetailsMenu.args.addElement(new Integer(matchId));
                    matchDetailsMenu.args.addElement(new Long(0xff));

                    ui.setMenu(matchDetailsMenu);
                }

                if (matchInfoItem != null)
                {
                    matchInfoItem.addSubItem(ui);
                }
                else
                {
                    items.addElement(ui);
                }

                col++;
            }

            if ((matchFlags & 0x10) != 0)
            {
                ui = createMenuItem("Match Statistics", (col % 2 == 0 ?
                                                         ColorPalette.lightGreyColor : ColorPalette.paleGreyColor),
                                    subAlignment, null, 6);

                if (formConfig.type != 9)
                {
                    menu = new Request(selectCommand, 9, new Vector());
                    menu.args.addElement(new Integer(matchId));
                    ui.setMenu(menu);
                }

                if (matchInfoItem != null)
                {
                    matchInfoItem.addSubItem(ui);
                }
                else
                {
                    items.addElement(ui);
                }

                col++;
            }

            if ((matchFlags & 0x80) != 0)
            {
                ui = createMenuItem("Shots on Goal", (col % 2 == 0 ?
                                                      ColorPalette.lightGreyColor : ColorPalette.paleGreyColor),
                                    subAlignment, null, 6);

                if (formConfig.type != 17)
                {
                    menu = new Request(selectCommand, 17, new Vector());
                    menu.args.addElement(new Integer(matchId));
                    ui.setMenu(menu);
                }

                if (matchInfoItem != null)
                {
                    matchInfoItem.addSubItem(ui);
                }
                else
                {
                    items.addElement(ui);
                }

                col++;
            }

            if ((matchFlags & 0x20) != 0)
            {
                ui = createMenuItem("Line-up", (col % 2 == 0 ?
                                                ColorPalette.lightGreyColor : ColorPalette.paleGreyColor),
                                    subAlignment, null, 6);

                if (formConfig.type != 13)
                {
                    menu = new Request(selectCommand, 13, new Vector());
                    menu.args.addElement(new Integer(matchId));
                    ui.setMenu(menu);
                }

                if (matchInfoItem != null)
                {
                    matchInfoItem.addSubItem(ui);
                }
                else
                {
                    items.addElement(ui);
                }

                col++;
            }
        }

        // After the nested rows, col resumes right after Match Info.
        if (matchInfoItem != null)
        {
            col = infoIndex;
        }

        // A page number of -1 means there is no page in that direction. Both page rows appear when
        // either page exists, and the missing side has no request.
        if (formConfig.type == 6)
        {
            boolean enablePrev = (((ScoresDispatcher) navigator).newsPrevPage != -1);
            boolean enableNext = (((ScoresDispatcher) navigator).newsNextPage != -1);

            if (enablePrev || enableNext)
            {
                ui = createLinkItem("Previous Page", (col % 2 == 0 ?
                                                      ColorPalette.lightGreyColor : ColorPalette.paleGreyColor));

                if (enablePrev)
                {
                    menu = new Request(selectCommand, 6, new Vector());
                    menu.args.addElement(new Integer(((ScoresDispatcher) navigator).newsTeamId));
                    menu.args.addElement(new Integer(((ScoresDispatcher) navigator).newsPrevPage));
                    ui.setMenu(menu);
                }

                items.addElement(ui);
                col++;

                ui = createLinkItem("Next Page", (col % 2 == 0 ?
                                                  ColorPalette.lightGreyColor : ColorPalette.paleGreyColor));

                if (enableNext)
                {
                    menu = new Request(selectCommand, 6, new Vector());
                    menu.args.addElement(new Integer(((ScoresDispatcher) navigator).newsTeamId));
                    menu.args.addElement(new Integer(((ScoresDispatcher) navigator).newsNextPage));
                    ui.setMenu(menu);
                }

                items.addElement(ui);
                col++;
            }
        }

        // A news story offers the three news targets the navigation menu also offers.
        if (formConfig.type == 7)
        {
            ui = createLinkItem("My Team News", (col % 2 == 0 ?
                                                 ColorPalette.lightGreyColor : ColorPalette.paleGreyColor));
            ui.setMenu(new Request(selectCommand, 6, null));
            items.addElement(ui);

            ui = createLinkItem("All News", (++col % 2 == 0 ?
                                             ColorPalette.lightGreyColor : ColorPalette.paleGreyColor));
            menu = new Request(selectCommand, 6, new Vector());
            menu.args.addElement(new Integer(0));
            ui.setMenu(menu);
            items.addElement(ui);

            ui = createLinkItem("Other Team News", (++col % 2 == 0 ?
                                                    ColorPalette.lightGreyColor : ColorPalette.paleGreyColor));
            menu = new Request(selectCommand, 1003, new Vector());
            menu.args.addElement(new Integer(1));
            ui.setMenu(menu);
            items.addElement(ui);
            col++;
        }

        // Fixture pages resend league, team, fixtureMode and the page number, so paging keeps the
        // current search.
        if (formConfig.type == 18)
        {
            boolean enablePrev = (((ScoresDispatcher) navigator).matchesPrevPage != -1);
            boolean enableNext = (((ScoresDispatcher) navigator).matchesNextPage != -1);

            if (enablePrev || enableNext)
            {
                ui = createLinkItem("Previous Page", (col % 2 == 0 ?
                                                      ColorPalette.lightGreyColor : ColorPalette.paleGreyColor));

                if (enablePrev)
                {
                    menu = new Request(selectCommand, 18, new Vector());
                    menu.args.addElement(new Integer(((ScoresDispatcher) navigator).matchesLeagueId));
                    menu.args.addElement(new Integer(((ScoresDispatcher) navigator).matchesTeamId));
                    menu.args.addElement(new Integer(((ScoresDispatcher) navigator).fixtureMode));
                    menu.args.addElement(new Integer(((ScoresDispatcher) navigator).matchesPrevPage));
                    ui.setMenu(menu);
                }

                items.addElement(ui);
                col++;

                ui = createLinkItem("Next Page", (col % 2 == 0 ?
                                                  ColorPalette.lightGreyColor : ColorPalette.paleGreyColor));

                if (enableNext)
                {
                    menu = new Request(selectCommand, 18, new Vector());
                    menu.args.addElement(new Integer(((ScoresDispatcher) navigator).matchesLeagueId));
                    menu.args.addElement(new Integer(((ScoresDispatcher) navigator).matchesTeamId));
                    menu.args.addElement(new Integer(((ScoresDispatcher) navigator).fixtureMode));
                    menu.args.addElement(new Integer(((ScoresDispatcher) navigator).matchesNextPage));
                    ui.setMenu(menu);
                }

                items.addElement(ui);
                col++;
            }
        }

        // Unsubscribe appears on the account form only when the dispatcher allows it.
        if (formConfig.type == 102 && ((ScoresDispatcher) navigator).canUnsubscribe)
        {
            ui = createLinkItem("Unsubscribe", (col % 2 == 0 ?
                                                ColorPalette.lightGreyColor : ColorPalette.paleGreyColor));

            ui.setMenu(new Request(selectCommand, 103, null));

            items.addElement(ui);
            col++;
        }

        return AppCanvas.toItemArray(items);
    }

    /**
     * Lays out a form as the header bar over the item list and returns both. Each container
     * restores its saved selection through findEntry.
     */
    protected Item[] getFormItems(CommandMenu formConfig)
    {
        Vector items = new Vector();

        if (formConfig == null)
        {
            return AppCanvas.toItemArray(items);
        }

        // The header is built first because the list's height is the panel height minus the header
        // height. For example, 300 with a header of 40 gives 260.
        topBar.setItems(buildHeader(formConfig),
                        formConfig.findEntry(topBar));
        menuList.setSize(getWidth(), mainPanel.getHeight() - topBar.getHeight());
        // fullRefresh is true, so buildItems returns an array here even when nothing changed.
        menuList.setItems(buildItems(formConfig, true),
                          formConfig.findEntry(menuList));

        // A form with an empty entries list gets a selection that focuses menuList by id; a form
        // with no entries list gets none.
        if (formConfig.entries != null && formConfig.entries.size() == 0)
        {
            Selection entry =
                new Selection(mainPanel);

            entry.owner = mainPanel;
            entry.focusKey = menuList.getId();
            formConfig.entries.addElement(entry);
        }

        items.addElement(topBar);
        items.addElement(menuList);

        return AppCanvas.toItemArray(items);
    }
}
