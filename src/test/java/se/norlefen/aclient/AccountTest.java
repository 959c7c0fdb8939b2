/*
 * Drives the running MIDlet through key presses against the stub server, covering settings, the My
 * Account form, the paid-section offer, how each server answer status is handled, start-up JAD
 * properties, pause and resume, and internal errors. All but one test begin with startAndChoose,
 * which passes the splash dialog and the team chooser to reach form 2. The tests then read state
 * straight from the canvas, the static Settings fields and the stub. The helpers account, answer
 * and restartStub build on the harness's waitFor polling, so each step waits for the screen rather
 * than relying on timing.
 */
package se.norlefen.aclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import se.norlefen.aclient.items.Item;
import se.norlefen.aclient.items.TableRowItem;
import se.norlefen.aclient.items.WrappedTextItem;
import se.norlefen.premierscores3.Settings;
import se.norlefen.stub.ScoresStub;

/**
 * Settings, My Account, payment, server statuses, start-up properties, pause and errors (settings
 * issue).
 */
public class AccountTest extends AppHarness {

    /**
     * Takes the second cell of each table row in order. On My Account these read as client id,
     * team and subscribed section, so the third value is None until a payment goes through.
     */
    List<String> account() {
        List<String> values = new ArrayList<>();
        for (Item i : of(TableRowItem.class))
            values.add(((TableRowItem) i).getCells()[1]);
        return values;
    }

    /** Presses the dialog's left key once it is up with this text. */
    void answer(String text) {
        waitFor("the dialog saying " + text, () -> screen.activePanel == screen.dialog && dialogText().contains(text));
        soft(true);
        // The second wait returns only once the dialog has gone or shows other text, so a
        // following answer call cannot match this same message again.
        waitFor("the dialog to close", () -> screen.activePanel != screen.dialog || !dialogText().contains(text));
    }

    /** The stub forgets every client, as a server that lost them would. */
    void restartStub() throws Exception {
        // The new stub keeps the old port, so the MIDlet still reaches it through the proxy port
        // that startStub set, but the client id the MIDlet holds is now unknown to it.
        int port = stub.port();
        stub.stop();
        stub = new ScoresStub(port);
    }

    @Test
    public void soundAndVibrateTogglesAreMarkedAndKeptAcrossARestart() {
        startAndChoose(0);
        navigate("Settings", "Play sound on change");
        // The first pick leaves the submenu open, which is why Vibrate can be chosen next from the
        // same panel and both marks checked there.
        choose("Vibrate on change");
        assertTrue(entry(screen.submenuPanel, "Play sound on change").isMarked());
        assertTrue(Settings.soundForPush && Settings.vibrateForPush);
        soft(true);
        soft(true);

        // restart clears the static Settings, so the marks seen afterwards can only have come from
        // the record store.
        restart();
        waitForDialog("Continue");
        soft(false);
        // Unlike the first start, this one lands on form 2 without opening the team chooser.
        waitForForm(2);
        navigate("Settings");
        assertTrue(entry(screen.submenuPanel, "Play sound on change").isMarked());
        assertTrue(entry(screen.submenuPanel, "Vibrate on change").isMarked());
        // Choosing a marked entry turns it off again.
        choose("Play sound on change");
        assertFalse(Settings.soundForPush);

        // Choose My Team reopens the chooser as form 11. One Down and one Right change the pick,
        // and the stub then holds team 2 for this client id.
        choose("Choose My Team");
        waitForForm(11);
        press(Canvas.DOWN);
        press(Canvas.RIGHT);
        soft(true);
        waitForForm(2);
        assertEquals(2, stub.team(Settings.userId));
    }

    @Test
    public void myAccountShowsTheClientWithoutUnsubscribe() {
        startAndChoose(0);
        navigate("Settings", "My Account");
        waitForForm(102);
        assertEquals(Arrays.asList(Settings.userId, "Arsenal", "None"), account());
        // options(null) opens Options with no row to focus.
        options(null);
        assertFalse(labels(screen.menuPanel.getItems()).contains("Unsubscribe"));
    }

    @Test
    public void unpaidPaymentLeavesSportsOnThreeClosed() {
        startAndChoose(0);
        navigate("Sports on 3");
        answer("Sports on 3 is a paid service.");
        waitForDialog("Cancel");
        // The two offers are the dialog's second and third items.
        assertEquals(Arrays.asList("One month, 2.99", "One week, 0.99"), labels(screen.dialog.getItems()).subList(1, 3));
        // Billing was never set to pay, so the stub refuses the offer.
        soft(true);
        answer("The payment was not accepted.");
        waitForForm(2);
        navigate("Sports on 3");
        answer("Sports on 3 is a paid service.");
        waitForDialog("Cancel");
        // Pressing the right soft key on the offer dialog ends the MIDlet instead of returning to
        // the form.
        soft(false);
        waitFor("the exit", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void commentaryPollStillReachesThePageAfterARefusedPayment() {
        startAndChoose(0);
        // The refused payment starts from the commentary form, type 4, and has to return to it.
        // The poll that follows must still add its sixth entry, labelled 34'.
        options(item(10), "Commentary");
        waitForForm(4);
        navigate("Sports on 3");
        answer("Sports on 3 is a paid service.");
        waitForDialog("Cancel");
        soft(true);
        answer("The payment was not accepted.");
        waitForForm(4);

        stub.advance(10);
        waitFor("the poll", () -> of(WrappedTextItem.class).size() == 6);
        assertEquals("34'", get(of(WrappedTextItem.class).get(0), "label"));
    }

    @Test
    public void paidSectionOpensAndMyAccountOffersUnsubscribe() {
        // With billing set to pay, the stub accepts the offer.
        stub.setBillingPays(true);
        startAndChoose(0);
        navigate("Sports on 3");
        answer("Sports on 3 is a paid service.");
        waitForDialog("Cancel");
        press(Canvas.DOWN);
        soft(true);
        answer("Thank you.");
        navigate("Sports on 3");
        // Once subscribed, Sports on 3 opens its own form, type 1000, instead of the offer dialog.
        waitForForm(1000);

        navigate("Settings", "My Account");
        waitForForm(102);
        assertEquals("Sports on 3", account().get(2));
        options(null, "Unsubscribe");
        answer("You have unsubscribed");
        // Unsubscribing reloads My Account, so the wait polls until the form is back and the third
        // cell reads None.
        waitFor("the account again", () -> form() == 102 && "None".equals(account().get(2)));
        options(null);
        assertFalse(labels(screen.menuPanel.getItems()).contains("Unsubscribe"));
    }

    @Test
    public void eachServerStatusTakesItsBranch() throws Exception {
        startAndChoose(0);
        // 0: a message and the form
        navigate("News", "Other Team News");
        waitForForm(1003);
        // In form 1003, Down and three Rights pick Everton, for whom the stub has no news.
        press(Canvas.DOWN);
        press(Canvas.RIGHT);
        press(Canvas.RIGHT);
        press(Canvas.RIGHT);
        soft(true);
        answer("There is no news for Everton.");
        waitForForm(6);

        // 1: a message and no form
        screen.onAction(7, new Vector(Arrays.asList(99)));
        answer("This story is not available.");
        waitForForm(6);

        // 3: a link to open
        navigate("News", "Other Team News");
        waitForForm(1003);
        press(Canvas.RIGHT);
        // The first Right rebuilds the list. The wait holds the next key presses until the second
        // row carries value 7, so they do not act on the old list.
        waitFor("the Championship", () -> list().length == 2 && "7".equals(((se.norlefen.aclient.items.ChoiceItem) list()[1]).getValue()));
        press(Canvas.DOWN);
        press(Canvas.RIGHT);
        press(Canvas.RIGHT);
        press(Canvas.RIGHT);
        soft(true);
        waitForForm(6);
        fire(list()[0]);
        answer("This story opens in your browser.");
        waitFor("the link", () -> opened.contains("http://app.example/hull/tour"));

        // 2 after the first form: the error only
        restartStub();
        navigate("Live");
        answer("Unknown client");
        waitForForm(6);
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void anErrorBeforeTheFirstFormEndsTheApp() throws Exception {
        start();
        waitForDialog("Continue");
        // The stub is restarted while the splash dialog waits, so the first request sent after
        // Continue meets an unknown client before any form exists.
        restartStub();
        soft(false);
        answer("Unknown client");
        waitFor("the exit", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void protocolTwoSendsRequestsAsPosts() {
        // The stub counts POST requests, and at least three are expected by the time form 2 is up.
        startAndChoose(1, "PROTO", "2");
        assertTrue(stub.posts >= 3);
        navigate("Live");
        waitForForm(10);
    }

    @Test
    public void inactivityEndsTheAppAtTheNextFormButActivityKeepsItOn() {
        // Twelve Down presses half a second apart, six seconds in all, keep the MIDlet running.
        // Once the presses stop, the wait sees it exit.
        startAndChoose(0, "MAXNOACTIVITY", "3");
        for (int i = 0; i < 12; i++) {
            press(Canvas.DOWN);
            sleep(500);
        }
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        waitFor("the exit", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void resumeBringsBackTheScreenAndCancelDropsALateAnswer() throws Exception {
        startAndChoose(0);
        // The splash is made current between pause and resume, so the wait proves that startApp
        // puts the canvas back.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        midlet.display.setCurrent(midlet.splash);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitFor("the screen back", () -> midlet.display.getCurrent() == screen);

        // A 1500 ms stub delay keeps the Live request open long enough for the left key to read
        // Cancel.
        stub.delayMillis = 1500;
        navigate("Live");
        assertEquals("Cancel", label(screen.softKeyBar.leftCommand));
        soft(true);
        assertFalse(screen.loadingBox.isVisible());
        // The sleep outlasts the delayed answer. The form still being 2 on the main panel shows
        // the late answer was dropped.
        sleep(2500);
        assertForm(2);
        assertSame(screen.mainPanel, screen.activePanel);
    }

    /** A form whose row the items cannot read, as a broken answer would give. */
    Request brokenForm() {
        // Built by hand with an empty bindings vector and one element, so it reaches the navigator
        // through enqueue without the stub.
        Request r = new Request(0, null, new CommandMenu(6));
        r.payload.bindings = new Vector();
        r.payload.elements.addElement(new Vector(Arrays.asList(12, null, "", "title", "", "white", 0, 1)));
        return r;
    }

    @Test
    public void internalErrorKeepsThePageWithASession() {
        startAndChoose(0);
        screen.navigator.enqueue(brokenForm());
        answer("Internal error. Please try again.");
        waitForForm(2);
        // With a session, the error's left key returns to form 2 on the same canvas.
        assertSame(screen, midlet.currentScreen);
    }

    @Test
    public void internalErrorWithoutASessionRestartsTheApp() {
        startAndChoose(0);
        // Clearing the session makes the same error rebuild the app. The test adopts the new
        // canvas as screen so the harness helpers act on it, then walks it back to form 2 and
        // checks that a new session exists.
        midlet.session = null;
        screen.navigator.enqueue(brokenForm());
        waitFor("the error", () -> screen.activePanel == screen.dialog && dialogText().contains("Internal error."));
        soft(true);
        waitFor("a new screen", () -> midlet.currentScreen != screen);
        screen = midlet.currentScreen;
        waitForDialog("Continue");
        soft(false);
        waitForForm(2);
        assertNotSame(null, midlet.session);
    }
}
