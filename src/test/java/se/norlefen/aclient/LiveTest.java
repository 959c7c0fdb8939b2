/*
 * Checks the live-score side of the MIDlet: the background update that marks changed matches and
 * feeds the ticker, the Live form, match-row options, the commentary and match-detail polls,
 * cutting long team names, and the statistics, line-up and shots forms. Each test starts with team
 * index 0, then drives the app by keys or moves the stub's match clock with advance, waiting on
 * the list's items. Some tests reach inside the canvas instead: ticker reads the header's cycling
 * text, findIn locates a bound item by id, and the ticker test dispatches hand-built payloads on
 * the canvas's loading task.
 */
package se.norlefen.aclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import se.norlefen.aclient.items.ColumnItem;
import se.norlefen.aclient.items.CyclingTextItem;
import se.norlefen.aclient.items.ImageTextItem;
import se.norlefen.aclient.items.Item;
import se.norlefen.aclient.items.PageItem;
import se.norlefen.aclient.items.ProgressItem;
import se.norlefen.aclient.items.TableRowItem;
import se.norlefen.aclient.items.TwoLineItem;
import se.norlefen.aclient.items.WrappedTextItem;

/**
 * Background updates, Live and the match pages (live scores issue). Arsenal (team index 0) play
 * Everton in match 10, at minute 30 when the stub starts; its clock stands still until advanced.
 */
public class LiveTest extends AppHarness {

    /**
     * The header is the main panel's first container, and its second item is the ticker. The
     * ticker's items stay null until the first background update arrives, which is what the tests
     * wait on.
     */
    CyclingTextItem ticker() {
        return (CyclingTextItem) ((ScrollContainer) screen.mainPanel.getItems()[0]).getItems()[1];
    }

    @Test
    public void backgroundUpdateSelectsChangedMatchesOnLiveAndTicksThem() {
        startAndChoose(0);
        navigate("Live");
        waitForForm(10);
        waitFor("the first update", () -> ticker().getItems() != null);

        // Forty minutes on from minute 30 puts match 10 at 70' with a 2-1 score. The row is marked
        // selected but left collapsed, and the ticker's first item summarises the change.
        stub.advance(40);
        TwoLineItem arsenal = (TwoLineItem) item(10);
        waitFor("the changed score", () -> "2".equals(get(arsenal, "firstName")));
        assertEquals(Boolean.TRUE, get(arsenal, "selected"));
        assertFalse(arsenal.isExpanded());
        assertTrue(ticker().getItems()[0].toString().startsWith("Arsenal 2-1 Everton 70'"));
        // The ticker holds the very item objects bound in the loading task's payload, looked up
        // here by id 10.
        assertTrue(Arrays.asList(ticker().getItems()).contains(findIn(
            ((CommandMenu) get(get(screen, "loadingTask"), "payload")).bindings, 10)));
    }

    /** A match row as the server sends it, with a changed score. */
    static Vector row(int id) {
        // The match id sits at index 11, and every other value is the same on each call.
        return new Vector(Arrays.asList(8, null, "Home", "Away", "9", "0", "", "", "", 0xffffff, 0, id, 9001, null,
            null, 0xBC));
    }

    @Test
    public void tickerKeepsFiveChangedMatchesAndListsEachOnce() {
        startAndChoose(0);
        waitFor("the first update", () -> ticker().getItems() != null);
        Request task = (Request) get(screen, "loadingTask");
        // The canvas's own loading task is passed to receiveRequest, and after a second the test
        // reuses it to dispatch payloads it writes itself.
        screen.navigator.receiveRequest(task);
        sleep(1000);
        Vector bindings = task.payload.bindings;

        // Six changed rows, but the ticker keeps the message plus only five items: 10, 11, 12, 24
        // and 25, with row 1 dropped.
        task.payload.elements = new Vector(Arrays.asList("Six changed", row(10), row(11), row(12), row(24), row(25), row(1)));
        screen.dispatch(0, task);
        assertEquals(Arrays.asList("Six changed", findIn(bindings, 10), findIn(bindings, 11), findIn(bindings, 12),
            findIn(bindings, 24), findIn(bindings, 25)), Arrays.asList(ticker().getItems()));

        // The new changes, 13 and 10, go to the front in the order received. Match 10 is not
        // listed twice, and the oldest, 24 and 25, fall out to stay at five.
        task.payload.elements = new Vector(Arrays.asList("Two changed", row(13), row(10)));
        screen.dispatch(0, task);
        assertEquals(Arrays.asList("Two changed", findIn(bindings, 13), findIn(bindings, 10), findIn(bindings, 11),
            findIn(bindings, 12)), Arrays.asList(ticker().getItems()));
    }

    /**
     * Returns null when no item has the id, so a missing binding shows up as null in the compared
     * lists.
     */
    static Item findIn(Vector items, int id) {
        for (Object i : items)
            if (((Item) i).getId() == id)
                return (Item) i;
        return null;
    }

    @Test
    public void liveListsMatchesInPlayByCompetitionAndIsReused() {
        startAndChoose(0);
        navigate("Live");
        waitForForm(10);
        CommandMenu live = screen.currentForm;
        List<Object> ids = new ArrayList<>();
        // Competition headings are compared by label and match rows by id, so the list's order and
        // grouping are checked together.
        for (Item i : list())
            ids.add(i instanceof TwoLineItem ? (Object) i.getId() : get(i, "label"));
        assertEquals(Arrays.asList("Premier League", 10, 11, 12, "Championship", 24, 25), ids);

        options(item(11), "Match Statistics");
        waitForForm(9);
        navigate("Live");
        waitForForm(10);
        // After Match Statistics and back, Live is the same CommandMenu object, not a new one.
        assertSame(live, screen.currentForm);
    }

    @Test
    public void matchRowOptionsFollowItsFlags() {
        startAndChoose(0);
        options(item(10));
        assertEquals(Arrays.asList("Expand", "Commentary", "Match Details", "Match Statistics", "Shots on Goal",
            "Line-up"), labels(screen.menuPanel.getItems()));
        soft(false);
        // Match 13's flags allow only Expand and Line-up. On its line-up form, Match Info likewise
        // lists only Line-up.
        options(item(13));
        assertEquals(Arrays.asList("Expand", "Line-up"), labels(screen.menuPanel.getItems()));
        choose("Line-up");
        waitForForm(13);
        options(null, "Match Info");
        assertEquals(Arrays.asList("Line-up"), labels(screen.submenuPanel.getItems()));
    }

    @Test
    public void commentaryShowsTheWholePageThenPollsOnlyNewEntriesUntilLeft() {
        startAndChoose(0);
        options(item(10), "Commentary");
        waitForForm(4);
        // The first load shows five entries, with 30 in the table row's second cell. Ten minutes
        // later a poll adds one entry, 34', at the top, and the cell reads 40.
        assertEquals(5, of(WrappedTextItem.class).size());
        assertEquals("30", ((TableRowItem) of(TableRowItem.class).get(0)).getCells()[1]);

        stub.advance(10);
        waitFor("the poll", () -> of(WrappedTextItem.class).size() == 6);
        assertEquals("34'", get(of(WrappedTextItem.class).get(0), "label"));
        assertEquals("40", ((TableRowItem) of(TableRowItem.class).get(0)).getCells()[1]);
        // Six more seconds with the clock still add nothing, so each poll brings only new entries.
        sleep(6000);
        assertEquals(6, of(WrappedTextItem.class).size());

        soft(true);
        choose("Back");
        waitForForm(2);
        // After Back to form 2, no request of type 4 is left in the pump's outgoing list, so the
        // commentary poll has stopped.
        assertFalse(pollsOf(4));
    }

    /**
     * True while any request waiting in the pump's outgoing list has this type.
     */
    boolean pollsOf(int type) {
        for (Object r : screen.navigator.pump.outgoing)
            if (((Request) r).type == type)
                return true;
        return false;
    }

    @Test
    public void matchDetailsPollInsertsNewEventsAtTheTop() {
        startAndChoose(0);
        options(item(10), "Match Details");
        waitForForm(5);
        List<Item> rows = of(ImageTextItem.class);
        // At minute 30 the page holds the events at 27' and 19'. Forty-one minutes on, at 71', the
        // poll puts 71', 63' and 52' above them, newest first, and the second row shows the score
        // 2-1.
        assertEquals(Arrays.asList("27'", "19'"), Arrays.asList(get(rows.get(0), "leftText"), get(rows.get(1), "leftText")));

        stub.advance(41);
        waitFor("the poll", () -> of(ImageTextItem.class).size() == 5);
        rows = of(ImageTextItem.class);
        assertEquals(Arrays.asList("71'", "63'", "52'", "27'", "19'"), Arrays.asList(get(rows.get(0), "leftText"),
            get(rows.get(1), "leftText"), get(rows.get(2), "leftText"), get(rows.get(3), "leftText"),
            get(rows.get(4), "leftText")));
        assertEquals("2-1", get(rows.get(1), "subText"));
        assertEquals("71", ((TableRowItem) of(TableRowItem.class).get(0)).getCells()[1]);
    }

    @Test
    public void matchRowCutsLongTeamNamesToItsWidthAndKeepsThemWhole() {
        startAndChoose(0);
        // A raw match row with two long names and the wide score "4 pens", so at 120 pixels the
        // names cannot fit whole.
        Vector<Object> v = new Vector<>(Arrays.asList(8, null, "Wolverhampton Wanderers", "Brighton and Hove Albion",
            "4 pens", "3", "", "", "", 0xffffff, 0, 99, 0, null, null, 1, -1, -1, -1, -1));
        TwoLineItem row = new TwoLineItem(v);
        row.setSize(120, 0);
        // Expanded, the titles end before the scores at the right.
        String title = (String) get(row, "leftText");
        assertTrue(title.endsWith("."));
        // Worked check: 2 pixels before the title plus its width plus 2 must fit within 120, less
        // 2 and the width of "4 pens".
        assertTrue(2 + AppCanvas.plainFont.stringWidth(title) + 2 <= 120 - 2 - AppCanvas.plainFont.stringWidth("4 pens"));
        // A background update parses the row again and keeps its titles cut.
        row.parse(v);
        assertEquals(title, get(row, "leftText"));
        // Made wider, the row has the whole names again.
        row.setSize(400, 0);
        assertTrue(row.describe(400).startsWith("Wolverhampton Wanderers "));
    }

    @Test
    public void statisticsLineupAndShotsAreComputedFromTheMatch() {
        startAndChoose(0);
        // Sixty minutes on, the first of four statistic bars reads 3 to 1, and its primary value
        // is 75.
        stub.advance(60);
        options(item(10), "Match Statistics");
        waitForForm(9);
        List<Item> stats = of(ProgressItem.class);
        assertEquals(4, stats.size());
        assertEquals(Arrays.asList("3", "1"), Arrays.asList(get(stats.get(0), "leftText"), get(stats.get(0), "rightText")));
        assertEquals(75, ((ProgressItem) stats.get(0)).primaryValue);

        options(item(10), "Match Info", "Line-up");
        waitForForm(13);
        assertEquals(10, of(ColumnItem.class).size());
        assertEquals("1 Raya", ((Object[]) get(list()[1], "cells"))[0]);
        // A row with no lines to show stays on its one page when expanded.
        ColumnItem player = (ColumnItem) list()[1];
        player.expand(true);
        assertEquals(1, player.getPages());
        assertFalse(player.scrollDown());

        // The shots form has two pitches, whose counts arrays sum to 6 and 3.
        options(null, "Match Info", "Shots on Goal");
        waitForForm(17);
        List<Item> pitches = of(PageItem.class);
        assertEquals(2, pitches.size());
        assertEquals(6, Arrays.stream((int[]) get(pitches.get(0), "counts")).sum());
        assertEquals(3, Arrays.stream((int[]) get(pitches.get(1), "counts")).sum());
        // Scrolled down a row, the pitch stays where its list put it however often it is painted.
        PageItem pitch = (PageItem) pitches.get(0);
        pitch.scrollDown();
        int top = pitch.getY();
        paint(pitch);
        paint(pitch);
        assertEquals(top, pitch.getY());
    }
}
