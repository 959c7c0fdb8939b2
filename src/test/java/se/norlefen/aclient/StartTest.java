/*
 * Drives the app against the stub server through the start-up paths: the first run's team chooser,
 * a restart that keeps the client id and settings, messages queued for the next start, the splash
 * dialog, and the main and options menus with their exit question. Each test starts the app,
 * presses keys or soft keys, then waits for a form, a dialog or a condition before it asserts. The
 * chosen team and queued messages live in the stub, and settings live in Settings, so a restart
 * can show what carries over.
 */
package se.norlefen.aclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import se.norlefen.aclient.items.ColorBlockItem;
import se.norlefen.aclient.items.CyclingTextItem;
import se.norlefen.aclient.items.GroupItem;
import se.norlefen.aclient.items.Item;
import se.norlefen.premierscores3.ScoresDispatcher;
import se.norlefen.premierscores3.Settings;

/**
 * Start, first run, restart, and the Navigate, Options and Exit menus (build-and-start issue).
 */
public class StartTest extends AppHarness {

    @Test
    public void firstRunChoosesTeamThenMyTeamListsItsMatchesByCompetition() {
        // Form 11 is the chooser that a client without a team lands on, with Choose as its left
        // soft key. The keys change the team and the left soft key sends it, after which the stub
        // keeps team 2 for this client and My Team, form 2, loads.
        startTo(11);
        assertEquals("Choose", label(screen.softKeyBar.leftCommand));
        press(Canvas.DOWN);
        press(Canvas.RIGHT);
        soft(true);
        waitForForm(2);

        assertEquals(2, stub.team(Settings.userId));
        // The stub puts a competition's GroupItem before that competition's first match of the
        // team, so row 0 is the Premier League group and the rest are matches: one group and five
        // more rows means five Chelsea matches, all in that competition.
        Item[] rows = list();
        assertEquals("Premier League", get(rows[0], "label"));
        assertTrue(rows[0] instanceof GroupItem);
        for (int i = 1; i < rows.length; i++)
            assertTrue(Arrays.asList(get(rows[i], "firstTitle"), get(rows[i], "secondTitle")).contains("Chelsea"));
        assertEquals(5, rows.length - 1);

        Item[] header = ((ScrollContainer) screen.mainPanel.getItems()[0]).getItems();
        assertEquals("My Team", get(header[0], "text"));
        assertSame(((ScoresDispatcher) screen.navigator).myTeamIcon, get(header[0], "icon"));
        // assertSame alone would also pass with both values null, so the icon must also be
        // present.
        assertNotNull(get(header[0], "icon"));
        CyclingTextItem ticker = (CyclingTextItem) header[1];
        // The ticker fills only after an update, whose first element the stub makes the ticker
        // text naming the team's match in play or its next match, hence the wait for Chelsea.
        waitFor("the ticker", () -> ticker.getItems() != null && ticker.getItems()[0].toString().contains("Chelsea"));
    }

    @Test
    public void clientIdAndSettingsSurviveARestart() {
        // startAndChoose(0) leaves team 1 on the stub, checked after the restart; setting 1 is the
        // one that Settings.soundForPush reflects afterwards.
        startAndChoose(0);
        String id = Settings.userId;
        midlet.setSetting(1, Boolean.TRUE);

        restart();
        // A known client id makes the stub's start-up reuse that client's record, so the id and
        // team survive; the splash dialog comes first and the right soft key dismisses it.
        waitForDialog("Continue");
        soft(false);
        waitForForm(2);
        assertEquals(id, Settings.userId);
        assertTrue(Settings.soundForPush);
        assertEquals(1, stub.team(id));
    }

    @Test
    public void pendingMessageShowsAndOkOpensItsLink() {
        startAndChoose(0);
        // The stub removes a message from its queue when it sends it, so it shows on the next
        // start only.
        stub.message(Settings.userId, "Tickets for the final are on sale", "http://app.example/tickets");

        restart();
        waitForDialog("Ok");
        assertTrue(dialogText().contains("Tickets for the final are on sale"));
        soft(true);
        waitFor("the link", () -> opened.contains("http://app.example/tickets"));
    }

    @Test
    public void pendingMessageWithoutLinkExitsOnOk() {
        startAndChoose(0);
        stub.message(Settings.userId, "This version is no longer supported", "");

        restart();
        waitForDialog("Ok");
        soft(true);
        // An empty link makes Ok leave the app, seen when the bridge no longer reports this MIDlet
        // as current.
        waitFor("the exit", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void withoutASplashTheFirstStartGoesStraightToTheChooser() {
        // Without the splash the stub's start-up answer has no image under resource 1, and the
        // first start skips the splash dialog and lands on chooser form 11.
        stub.splash = false;
        start();
        waitForForm(11);
    }

    @Test
    public void containerGivesUnkeyedItemsKeysBelowTheLowestOne() {
        start();
        Item unkeyed = new ColorBlockItem(), keyed = new ColorBlockItem();
        keyed.setId(-9);
        // The lowest key given is -9, so the unkeyed item gets -10 and the keyed item keeps its
        // own.
        new ScrollContainer().setItems(new Item[] {unkeyed, keyed}, -1);
        assertEquals(-10, unkeyed.getId());
        assertEquals(-9, keyed.getId());
    }

    @Test
    public void splashDialogsFirstCommandOpensItsLink() {
        start();
        waitForDialog("Continue");
        // The splash dialog's left command is the stub's resource 3, Visit, and choosing it opens
        // resource 2, the welcome link.
        assertEquals("Visit", label(screen.softKeyBar.leftCommand));
        soft(true);
        waitFor("the link", () -> opened.contains("http://app.example/welcome"));
    }

    @Test
    public void navigateOptionsAndExit() {
        startAndChoose(0);

        // The right soft key on My Team opens the main menu, whose eight entries must come in this
        // order.
        soft(false);
        waitFor("the menu", () -> screen.activePanel == screen.menuPanel);
        assertEquals(Arrays.asList("My Team", "Live", "News", "Sports on 3", "Schedules & Tables", "More", "Settings",
            "Exit Application"), labels(screen.menuPanel.getItems()));
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertSame(screen.submenuPanel, screen.activePanel);
        assertEquals(Arrays.asList("My Team News", "All News", "Other Team News"), labels(screen.submenuPanel.getItems()));
        soft(true);
        soft(true);
        assertSame(screen.mainPanel, screen.activePanel);

        // The left soft key on the main panel opens the options menu, with collapse and expand
        // entries instead.
        soft(true);
        assertSame(screen.menuPanel, screen.activePanel);
        assertEquals(Arrays.asList("Collapse", "Expand All", "Collapse All"), labels(screen.menuPanel.getItems()));
        soft(false);

        // The pound key then FIRE bring the exit question; No returns to the menu, where FIRE asks
        // again, and Yes ends the MIDlet.
        soft(false);
        screen.keyPressed(Canvas.KEY_POUND);
        press(Canvas.FIRE);
        waitForDialog("No");
        assertTrue(dialogText().contains("Do you want to exit?"));
        soft(false);
        waitFor("the menu again", () -> screen.activePanel == screen.menuPanel);
        press(Canvas.FIRE);
        waitForDialog("No");
        soft(true);
        waitFor("the exit", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
