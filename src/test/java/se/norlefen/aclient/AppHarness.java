package se.norlefen.aclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import se.norlefen.aclient.items.Item;
import se.norlefen.aclient.items.MenuItem;
import se.norlefen.premierscores3.Settings;
import se.norlefen.stub.ScoresStub;

/**
 * Runs the MIDlet in MicroEmulator's headless emulator against a stub server of its own, started
 * on a free port and reached through the proxy properties, and works it through its keys. Lives
 * in the framework's package to read the canvas's state.
 */
public abstract class AppHarness {
    static final String JAD = "src/main/jad/PremierScores3.jad";
    /** URLs the MIDlet asked the device to open. */
    static final List<String> opened = Collections.synchronizedList(new ArrayList<>());

    static {
        Message.addListener((level, title, text, e) -> {
            String prefix = "MIDlet requests that the device handle the following URL: ";
            if (text != null && text.startsWith(prefix))
                opened.add(text.substring(prefix.length()));
        });
    }

    protected ScoresStub stub;
    protected AppMidlet midlet;
    protected AppCanvas screen;

    @Before
    public void startStub() throws Exception {
        // The match clock stands still unless a test moves it on.
        System.setProperty("stub.secondsPerMinute", "3600");
        stub = new ScoresStub(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + stub.port());
        deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
        Settings.userId = null;
        Settings.soundForPush = false;
        Settings.vibrateForPush = false;
        opened.clear();
    }

    @After
    public void stopAll() {
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet)
            midlet.exit();
        stub.stop();
    }

    static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                deleteAll(c);
        f.delete();
    }

    /**
     * Starts the MIDlet as the emulator does and waits for its canvas. The arguments are pairs of
     * JAD properties and the values that replace the shipped JAD's.
     */
    protected void start(String... properties) {
        String jad = JAD;
        if (properties.length > 0) {
            try {
                String text = new String(Files.readAllBytes(Paths.get(JAD)), StandardCharsets.UTF_8);
                for (int i = 0; i < properties.length; i += 2)
                    text = text.replaceAll("(?m)^" + properties[i] + ":.*$", properties[i] + ": " + properties[i + 1]);
                jad = "target/test.jad";
                Files.write(Paths.get(jad), text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        AppMidlet before = AppMidlet.getInstance();
        String[] args = {"--rms", "file", "--appclassloader", "system", "--propertiesjad", jad,
            "se.norlefen.premierscores3.PremierScores3Client"};
        new Thread(() -> Headless.main(args)).start();
        waitFor("the MIDlet", () -> AppMidlet.getInstance() != before && AppMidlet.getInstance().currentScreen != null);
        midlet = AppMidlet.getInstance();
        screen = midlet.currentScreen;
    }

    /** Ends the MIDlet and starts it again, with nothing kept in memory but in its record stores. */
    protected void restart() {
        midlet.exit();
        Settings.userId = null;
        Settings.soundForPush = false;
        Settings.vibrateForPush = false;
        start();
    }

    /** Starts the MIDlet, goes past the server's splash dialog and waits for the given form. */
    protected void startTo(int form, String... properties) {
        start(properties);
        waitForDialog("Continue");
        soft(false);
        waitForForm(form);
    }

    /** A first start: the team chooser opens and the team with this index is chosen. */
    protected void startAndChoose(int teamIndex, String... properties) {
        startTo(11, properties);
        press(Canvas.DOWN);
        for (int i = 0; i < teamIndex; i++)
            press(Canvas.RIGHT);
        soft(true);
        waitForForm(2);
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected int form() {
        CommandMenu current = screen.currentForm;
        return current == null ? 0 : current.type;
    }

    protected void waitForForm(int type) {
        waitFor("form " + type, () -> form() == type && !screen.loadingBox.isVisible()
            && screen.activePanel == screen.mainPanel);
    }

    /** Waits until the dialog is up with this label on its right soft key (or left, if no right). */
    protected void waitForDialog(String key) {
        waitFor("a dialog with " + key, () -> screen.activePanel == screen.dialog
            && (key.equals(label(screen.softKeyBar.rightCommand)) || key.equals(label(screen.softKeyBar.leftCommand))));
    }

    static String label(Command c) {
        return c == null ? null : c.getLabel();
    }

    protected void press(int gameAction) {
        screen.keyPressed(screen.getKeyCode(gameAction));
    }

    protected void soft(boolean left) {
        screen.keyPressed(left ? screen.leftKeyCode : screen.rightKeyCode);
    }

    /** The items of the form's list, below the header. */
    protected Item[] list() {
        return ((ScrollContainer) screen.mainPanel.getItems()[1]).getItems();
    }

    /** The texts of the dialog's items, read from their fields. */
    protected String dialogText() {
        StringBuilder b = new StringBuilder();
        for (Item i : screen.dialog.getItems())
            b.append(get(i, "text")).append('\n');
        return b.toString();
    }

    /** The menu entry with this label; it has a menu only when it can be chosen. */
    protected MenuItem entry(ScrollContainer panel, String label) {
        for (Item i : panel.getItems())
            if (label.equals(get(i, "label")))
                return (MenuItem) i;
        fail("no " + label + " in " + labels(panel.getItems()));
        return null;
    }

    /** Selects the entry with this label in the open menu or submenu, as Select on it would. */
    protected void choose(String label) {
        screen.activePanel.setFocusedItem(entry(screen.activePanel, label));
        press(Canvas.FIRE);
    }

    /** Opens Navigate and selects the entries along the path. */
    protected void navigate(String... path) {
        soft(false);
        for (String label : path)
            choose(label);
    }

    /**
     * Moves the focus through the form's list to this item with the Up or Down key, as a user
     * does, and fails when it never gets there. Null stands for no row: a page whose rows take no
     * focus.
     */
    protected void focus(Item item) {
        ScrollContainer list = (ScrollContainer) screen.mainPanel.getItems()[1];
        List<Item> items = Arrays.asList(list.getItems());
        int key = items.indexOf(item) < items.indexOf(list.getFocusedItem(false)) ? Canvas.UP : Canvas.DOWN;
        for (int presses = 0; list.getFocusedItem(false) != item; presses++) {
            if (presses > 3 * items.size())
                fail("the keys never focus " + item);
            press(key);
        }
    }

    /** Opens Options on this item of the list and selects the entries along the path. */
    protected void options(Item focused, String... path) {
        focus(focused);
        soft(true);
        for (String label : path)
            choose(label);
    }

    /** Presses Fire on this item of the list, as a user who moved to it would. */
    protected void fire(Item item) {
        focus(item);
        press(Canvas.FIRE);
    }

    /** The list's items of this class. */
    protected List<Item> of(Class<?> type) {
        List<Item> found = new ArrayList<>();
        for (Item i : list())
            if (type.isInstance(i))
                found.add(i);
        return found;
    }

    /** The list item with this id. */
    protected Item item(int id) {
        for (Item i : list())
            if (i.getId() == id)
                return i;
        fail("no item " + id);
        return null;
    }

    protected List<String> labels(Item[] items) {
        List<String> labels = new ArrayList<>();
        for (Item i : items)
            labels.add((String) get(i, "label"));
        return labels;
    }

    /** A protected field of an item, or null when it has none. */
    protected static Object get(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /** Paints the item on an image of its own, as its container would. */
    protected static void paint(Item item) {
        item.paint(Image.createImage(240, 320).getGraphics());
    }

    protected void assertForm(int type) {
        assertEquals(type, form());
    }
}
