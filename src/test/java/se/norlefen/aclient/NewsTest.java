/*
 * Drives the news and information parts of the MIDlet: paged news lists, stories with a picture
 * and styled text, links that leave the app or open a form inside it, the int: link parser, the
 * Help and About pages, and expanding and collapsing list rows. Each test starts with team index
 * 0, moves through Navigate and Options using the harness, and reads item fields by reflection.
 * The story test also calls TextItem's wrap methods directly to check how a word wider than the
 * line is placed.
 */
package se.norlefen.aclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import se.norlefen.aclient.items.GroupItem;
import se.norlefen.aclient.items.ImageItem;
import se.norlefen.aclient.items.Item;
import se.norlefen.aclient.items.LabelItem;
import se.norlefen.aclient.items.ScrollingTextItem;
import se.norlefen.aclient.items.TableRowItem;
import se.norlefen.aclient.items.TextItem;
import se.norlefen.aclient.items.TwoLineItem;

/**
 * News, stories, links, browser pages, expand and collapse (news issue).
 */
public class NewsTest extends AppHarness {

    /**
     * Titles of the list's label items, which are the story rows of the news form, type 6.
     */
    List<Object> titles() {
        List<Object> titles = new ArrayList<>();
        for (Item i : of(LabelItem.class))
            titles.add(get(i, "title"));
        return titles;
    }

    @Test
    public void newsOfMyTeamAllTeamsAndAnotherTeamIsPaged() {
        startAndChoose(0);
        navigate("News", "My Team News");
        waitForForm(6);
        assertEquals(Arrays.asList("Saka signs new deal", "Arsenal injury update"), titles());
        options(list()[0]);
        // My Team News fits on one page, so its options have no Next Page.
        assertFalse(labels(screen.menuPanel.getItems()).contains("Next Page"));
        soft(false);

        navigate("News", "All News");
        waitForForm(6);
        assertEquals(3, titles().size());
        options(list()[0]);
        // On page 1 of All News, Previous Page has no menu, which the harness treats as an entry
        // that cannot be chosen.
        assertNull(entry(screen.menuPanel, "Previous Page").getMenu());
        choose("Next Page");
        waitFor("page 2", () -> titles().contains("Fixture list released"));
        options(list()[0], "Next Page");
        waitFor("page 3", () -> titles().equals(Arrays.asList("Leeds back in the top flight", "Norwich top the table",
            "Hull stadium tour")));
        options(list()[0]);
        // Page 3 is the last page, so Next Page has no menu there.
        assertNull(entry(screen.menuPanel, "Next Page").getMenu());
        choose("Previous Page");
        waitFor("page 2 again", () -> titles().contains("Fixture list released"));

        navigate("News", "Other Team News");
        waitForForm(1003);
        press(Canvas.DOWN);
        press(Canvas.RIGHT);
        // In form 1003, Down then one Right picks Chelsea, and the left key reads Search.
        assertEquals("Search", label(screen.softKeyBar.leftCommand));
        soft(true);
        waitFor("Chelsea's news", () -> form() == 6 && titles().equals(Arrays.asList("Chelsea name new captain")));
    }

    @Test
    public void newsRowOpensItsStoryWithPicture() {
        startAndChoose(0);
        navigate("News", "My Team News");
        waitForForm(6);
        fire(list()[0]);
        waitForForm(7);
        // The story form, type 7, puts the picture first and the text second, and the text entries
        // keep their \b and \f markers.
        assertTrue(list()[0] instanceof ImageItem);
        Object[] entries = (Object[]) get(list()[1], "entries");
        assertEquals("\bSaka signs new deal\b", get(entries[0], "text"));
        assertTrue(((String) get(entries[1], "text")).endsWith("calls it \fa statement of intent\f."));
        options(list()[1]);
        // Options on the story text offer Back and the three news lists.
        assertEquals(Arrays.asList("Back", "My Team News", "All News", "Other Team News"), labels(screen.menuPanel.getItems()));
        choose("Back");
        waitForForm(6);
        // A word wider than the text keeps a line of its own, plain or styled.
        String link = "http://app.example/news/saka-signs-a-new-deal-with-arsenal";
        // At 120 pixels, wrapText gives the long link a line of its own and breaks again at the
        // newline. wrapStyledText carries the \b marker onto the link's line.
        assertEquals(Arrays.asList(link, "Read it at", link),
            Arrays.asList(TextItem.wrapText(AppCanvas.plainFont, link + "\nRead it at " + link, 120)));
        assertEquals(Arrays.asList("Read it at ", "\b" + link),
            Arrays.asList(TextItem.wrapStyledText(AppCanvas.plainFont, AppCanvas.boldFont, AppCanvas.italicFont, "Read it at \b" + link, 120)));
        options(list()[1], "Read Full");
        // Read Full opens the next story, whose first entry mentions the injury.
        waitFor("the second story", () -> form() == 7
            && ((String) get(((Object[]) get(list()[1], "entries"))[0], "text")).contains("injury"));
    }

    @Test
    public void linksAskBeforeLeavingOrOpenTheirFormInTheApp() {
        startAndChoose(0);
        navigate("News", "My Team News");
        waitForForm(6);
        fire(list()[0]);
        waitForForm(7);

        // The story's picture links out of the app. It asks first, and only after the left key
        // does the device get the URL.
        fire(list()[0]);
        waitForDialog("Cancel");
        assertTrue(dialogText().contains("Selecting this link will take you out of the application"));
        soft(true);
        waitFor("the story on the web", () -> opened.contains("http://app.example/news/1"));

        // The text's link opens Arsenal's news in form 6 without asking.
        fire(list()[1]);
        waitFor("Arsenal's news in the app", () -> form() == 6 && titles().contains("Arsenal injury update"));

        navigate("More", "About");
        waitForForm(1002);
        // About's first table row opens the website.
        fire(of(TableRowItem.class).get(0));
        waitFor("the website", () -> opened.contains("http://app.example/about"));
    }

    @Test
    public void parseRequestReadsIntLinksAndFailsOnMalformedOnes() {
        startAndChoose(0);
        // method becomes the request type, and each paramvalue becomes an arg kept as a string,
        // here "1" and "3".
        Request r = screen.parseRequest("int:method=18&numberofparams=2&paramtype1=0&paramvalue1=1&paramtype2=0&paramvalue2=3");
        assertEquals(18, r.type);
        assertEquals(Arrays.asList("1", "3"), new ArrayList<Object>(r.args));
        // Without numberofparams the parser throws StringIndexOutOfBoundsException, and the test
        // expects exactly that.
        try {
            screen.parseRequest("int:method=18");
            fail("a link without numberofparams was parsed");
        } catch (StringIndexOutOfBoundsException expected) {
            // as the code says: substring throws
        }
    }

    @Test
    public void helpAndAboutAreServerPages() {
        startAndChoose(0);
        navigate("More", "Help");
        waitForForm(1001);
        ScrollingTextItem help = (ScrollingTextItem) list()[0];
        // Help's first entry is its title between \b markers. About's third entry starts with the
        // stub's counts.
        assertEquals("\bHelp\b", get(((Object[]) get(help, "entries"))[0], "text"));
        navigate("More", "About");
        waitForForm(1002);
        assertTrue(((String) get(((Object[]) get(list()[0], "entries"))[2], "text")).startsWith("2 competitions, 10 teams"));
    }

    @Test
    public void expandAndCollapseRedrawTheList() {
        startAndChoose(0);
        Item group = list()[0];
        // Collapse on the group leaves only its header, and Expand brings back its five rows.
        options(group, "Collapse");
        waitFor("the collapsed group", () -> list().length == 1);
        options(group, "Expand");
        waitFor("the expanded group", () -> list().length == 6);

        TwoLineItem row = (TwoLineItem) list()[1];
        // An expanded row's Options then offer Collapse.
        options(row, "Expand");
        waitFor("the expanded row", row::isExpanded);
        options(row);
        assertTrue(labels(screen.menuPanel.getItems()).contains("Collapse"));
        soft(false);

        // Expand All expands every row below the group. Collapse All then collapses the group
        // itself, leaving one item.
        options(group, "Expand All");
        waitFor("every row expanded", () -> Arrays.stream(list()).skip(1).allMatch(i -> ((TwoLineItem) i).isExpanded()));
        options(group, "Collapse All");
        waitFor("the group collapsed", () -> list().length == 1 && !((GroupItem) group).isExpanded());
    }
}
