package se.norlefen.aclient;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Base class of the application MIDlet. It keeps the splash screen up while the first requests
 * run, wires the dispatcher and the canvas together and hands setting changes to the application.
 * The application supplies its screens and the storage of its settings.
 */
public abstract class AppMidlet extends MIDlet
{
    private static AppMidlet instance = null;
    public Display display = null;
    public AppCanvas currentScreen = null;
    public String session = null;
    protected Displayable splash = null;
    protected RequestDispatcher dispatcher = null;
    protected boolean started = false;

    public AppMidlet()
    {
        instance = this;
        // Settings, the client id among them, are read before startApp asks for the id.
        loadSettings();
    }

    public static AppMidlet getInstance()
    {
        return instance;
    }

    public static Display getDisplay()
    {
        return instance.display;
    }

    /**
     * Returns null when the image is missing or cannot be read.
     */
    public static Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static void openUrl(String url)
    {
        try
        {
            instance.platformRequest(url);
        }
        catch (Exception e) {}
    }

    public static void vibrate(int ms)
    {
        getDisplay().vibrate(ms);
    }

    public abstract String getClientId();
    protected abstract void showMainScreens(boolean show);
    protected abstract void applyPreference(int id, Object value);
    protected abstract void loadSettings();
    protected abstract void saveSettings();

    /**
     * Shows the splash and, after delay ms on a thread of their own, registers the main screens
     * and runs the first requests while the splash stays up.
     */
    public void showSplash(Display pDisplay, Displayable pSplash, final int delay)
    {
        display = pDisplay;
        splash = pSplash;
        started = false;
        display.setCurrent(splash);
        new Thread()
        {
            public void run()
            {
                try
                {
                    Thread.sleep(delay);
                }
                catch (InterruptedException e) {}
                showMainScreens(true);
                showMainScreens(false);
            }
        }.start();
    }

    public void register(RequestDispatcher pDispatcher)
    {
        dispatcher = pDispatcher;
    }

    /**
     * The canvas needs its navigator before initUi, which sends the overlay request.
     */
    public void register(AppCanvas pCanvas)
    {
        currentScreen = pCanvas;
        pCanvas.navigator = dispatcher;
        dispatcher.handler = pCanvas;
        pCanvas.initUi();
    }

    /**
     * Until start(), the splash is the active screen; setActive(false) brings the canvas forward
     * so that a dialog can be seen, setActive(true) goes back to the splash.
     */
    public void setActive(boolean active)
    {
        if (!started)
            display.setCurrent(active ? splash : (Displayable)currentScreen);
    }

    /**
     * Ends the splash for good: from now on the canvas is the screen.
     */
    public void start()
    {
        started = true;
        display.setCurrent(currentScreen);
    }

    public void setSetting(int id, Object value)
    {
        applyPreference(id, value);
    }

    public void exit()
    {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Drops the dispatcher and the canvas and starts again from the splash.
     */
    public void restart()
    {
        if (dispatcher != null)
            dispatcher.stop();
        if (currentScreen != null)
            currentScreen.reset();
        session = null;
        showSplash(display, splash, 0);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        if (dispatcher != null)
            dispatcher.stop();
    }
}
