/*
 * Checks the Schedules & Tables screens against the answers the stub computes from its three
 * rounds of Premier League results: each search type's form and the form it leads to, paging of a
 * team's fixtures, the league table's order and expandable rows, a team's position trend, and the
 * team glance leading on to player statistics. Small helpers read columns, match ids and team rows
 * off the current list. Every expected figure follows from those results, so a change to the
 * stub's data or ordering changes these assertions.
 */
package se.norlefen.aclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import se.norlefen.aclient.items.ChoiceItem;
import se.norlefen.aclient.items.ColumnItem;
import se.norlefen.aclient.items.GraphItem;
import se.norlefen.aclient.items.Item;
import se.norlefen.aclient.items.TwoLineItem;
import se.norlefen.premierscores3.ScoresDispatcher;

/**
 * Schedules & Tables: search forms, team games, league tables, trends, team glance and player
 * statistics (schedules issue). The stub's Premier League has three rounds of results.
 */
public class TablesTest extends AppHarness {

    /** The cell in this column of each list row that has data. */
    List<Object> cells(int column) {
        // Rows without data are skipped, such as the league table's header, which the stub sends
        // with null data, so the values start with the first team.
        List<Object> cells = new ArrayList<>();
        for (Item i : of(ColumnItem.class))
            if (i.getData() != null)
                cells.add(((Object[]) get(i, "cells"))[column]);
        return cells;
    }

    /**
     * Match rows carry the stub's match ids, so the list gives the order and membership of the
     * page shown.
     */
    List<Integer> matches() {
        List<Integer> ids = new ArrayList<>();
        for (Item i : of(TwoLineItem.class))
            ids.add(i.getId());
        return ids;
    }

    /** Opens the Premier League table through its search form. */
    void openTable() {
        // Search form 19 comes first; its left soft key submits it and the table, form 8, follows.
        navigate("Schedules & Tables", "Tables");
        waitForForm(19);
        soft(true);
        waitForForm(8);
    }

    /**
     * Cell 1 of a table row holds the team name; a name that matches no row fails the test instead
     * of returning null.
     */
    Item teamRow(String name) {
        for (Item i : of(ColumnItem.class))
            if (name.equals(((Object[]) get(i, "cells"))[1]))
                return i;
        throw new AssertionError("no row of " + name);
    }

    @Test
    public void eachSearchTypeOpensItsFormAndALeagueChoiceReloadsTheTeams() {
        startAndChoose(0);
        String[] labels = {"Fixtures", "Results", "Tables", "Trends", "At a Glance", "Other"};
        int[] forms = {18, 18, 8, 16, 22, 21};
        // Each type from 1 to 6 opens search form 19, and submitting it leads to that type's form:
        // 18 team games for fixtures and results, 8 table, 16 trend, 22 glance, 21 ranking.
        for (int type = 1; type <= 6; type++) {
            navigate("Schedules & Tables", labels[type - 1]);
            waitForForm(19);
            assertEquals(type, ((ScoresDispatcher) screen.navigator).searchType);
            soft(true);
            waitForForm(forms[type - 1]);
            // For fixtures and results the fixture mode must equal the search type, 1 or 2.
            if (type <= 2)
                assertEquals(type, ((ScoresDispatcher) screen.navigator).fixtureMode);
        }

        navigate("Schedules & Tables", "Fixtures");
        waitForForm(19);
        // RIGHT changes the league choice, which reloads form 19 with the next league's teams; the
        // wait needs the team choice's value to read 7, and submitting then shows only match 26.
        press(Canvas.RIGHT);
        waitFor("the Championship's teams", () -> form() == 19 && list().length == 2
            && "7".equals(((ChoiceItem) list()[1]).getValue()));
        soft(true);
        waitForForm(18);
        assertEquals(Arrays.asList(26), matches());
    }

    @Test
    public void seasonFixturesArePagedAndStopAtTheFirstAndLastPage() {
        startAndChoose(0);
        openTable();
        // Season Fixtures lists all of Arsenal's league matches, three a page: five matches make
        // (5 + 2) / 3 = 2 pages, ids 1, 6, 7 then 10, 13.
        options(teamRow("Arsenal"), "Season Fixtures");
        waitForForm(18);
        assertEquals(Arrays.asList(1, 6, 7), matches());
        options(list()[1]);
        // On the first page the previous-page field is -1, and its entry is listed without a menu;
        // the next-page entry is the same on the last page.
        assertNull(entry(screen.menuPanel, "Previous Page").getMenu());
        choose("Next Page");
        waitFor("page 2", () -> matches().equals(Arrays.asList(10, 13)));
        options(list()[1]);
        assertNull(entry(screen.menuPanel, "Next Page").getMenu());
        choose("Previous Page");
        waitFor("page 1 again", () -> matches().equals(Arrays.asList(1, 6, 7)));
    }

    @Test
    public void leagueTableIsOrderedByPointsThenGoalDifferenceThenGoals() {
        startAndChoose(0);
        openTable();
        // Liverpool and Arsenal both have 7 points, and Everton and Leeds 1, so goal difference,
        // then goals scored, decide those places; column 4 is Pts.
        assertEquals(Arrays.asList("Liverpool", "Arsenal", "Aston Villa", "Chelsea", "Everton", "Leeds"), cells(1));
        assertEquals(Arrays.asList("7", "7", "6", "3", "1", "1"), cells(4));
        options(teamRow("Arsenal"));
        assertEquals(Arrays.asList("Back", "Expand", "Season Fixtures", "Table Trend", "Team News", "Team Glance"),
            labels(screen.menuPanel.getItems()));
        // Expand turns each tab-separated line of the row's detail text into a label and figure
        // pair: Arsenal's 2 wins, 1 draw and no defeat make 2 * 3 + 1 = 7 points.
        choose("Expand");
        waitFor("the detail lines", () -> get(teamRow("Arsenal"), "subRows") != null);
        assertArrayEquals(new String[][] {{"Won", "2"}, {"Drawn", "1"}, {"Lost", "0"}},
            (String[][]) get(teamRow("Arsenal"), "subRows"));

        // With three rows expanded the table is longer than its list, which stops painting rows at its bottom edge.
        for (String team : new String[] {"Liverpool", "Aston Villa"}) {
            options(teamRow(team), "Expand");
            waitFor(team + "'s lines", () -> get(teamRow(team), "subRows") != null);
        }
        // After a repaint the expanded table is taller than its container, and every row's top
        // must still lie above the container's bottom edge.
        screen.repaintNow();
        ScrollContainer table = (ScrollContainer) screen.mainPanel.getItems()[1];
        assertTrue(table.measureContent() > table.getHeight());
        for (Item row : list())
            assertTrue(row.getY() < table.getY() + table.getHeight());
    }

    @Test
    public void teamTrendPlotsTheLeaguePositionAfterEachRound() {
        startAndChoose(0);
        openTable();
        // Standings are recomputed after each of the three rounds: Liverpool was third after round
        // 1 and first after rounds 2 and 3. The positions are the graph's values and x labels, and
        // the rounds its y labels.
        options(teamRow("Liverpool"), "Table Trend");
        waitForForm(16);
        GraphItem graph = (GraphItem) list()[0];
        assertArrayEquals(new int[] {3, 1, 1}, (int[]) get(graph, "values"));
        assertArrayEquals(new String[] {"R1", "R2", "R3"}, (String[]) get(graph, "yLabels"));
        assertArrayEquals(new String[] {"3", "1", "1"}, (String[]) get(graph, "xLabels"));

        // A graph whose round labels and second series did not come as arrays is still sized and painted.
        Vector<Object> v = new Vector<>(Arrays.asList(17, 0xffffff, 0, "Arsenal", "Premier League", new String[] {"2", "2"},
            null, new int[] {2, 2}, null, 6, 0xcccccc, 0xdddddd, 0xdddddd, 0xff9001, 0xf4f4f4, null, null));
        GraphItem bare = new GraphItem(v);
        bare.setSize(160, 120);
        paint(bare);
    }

    @Test
    public void teamGlanceShowsTheTeamWithItsCrestAndLeadsToPlayerStatistics() {
        startAndChoose(0);
        openTable();
        // The header's icon must be the very crest object the dispatcher kept from the answer, and
        // not null.
        options(teamRow("Arsenal"), "Team Glance");
        waitForForm(22);
        Item header = ((ScrollContainer) screen.mainPanel.getItems()[0]).getItems()[0];
        assertNotNull(get(header, "icon"));
        assertSame(((ScoresDispatcher) screen.navigator).teamGlanceIcon, get(header, "icon"));
        // Column 1 gives the place out of all the teams, 2 of 6, then Arsenal's won-drawn-lost
        // record.
        assertEquals(Arrays.asList("2 of 6", "2-1-0"), cells(1));

        // The second ColumnItem is the record row, whose data names the team that Player
        // Statistics lists.
        options(of(ColumnItem.class).get(1), "Player Statistics");
        waitForForm(14);
        // The header row comes first, with Goals in column 1, then one row per Arsenal player,
        // whose first cell joins shirt number and name, as 7 Saka.
        assertEquals(Arrays.asList("Goals", "0", "0", "2", "3"), cells(1));
        assertEquals("7 Saka", ((Object[]) get(list()[4], "cells"))[0]);
    }
}
