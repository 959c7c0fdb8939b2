/*
 * Runs the application as a MIDlet on top of AppMidlet. The first startApp call sets up the
 * display, optionally opens and closes one HTTP connection, and shows a splash screen. Later calls
 * only show the current screen again. showMainScreens registers the dispatcher and main screen.
 * The user id and two push flags in Settings are saved as one record in the "ps3settings" record
 * store; applyPreference changes a flag and saves, and loadSettings reads the fields back in the
 * same order.
 */
package se.norlefen.premierscores3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import se.norlefen.aclient.AppMidlet;
import se.norlefen.aclient.SplashScreen;

/**
 * Premier Scores Application MIDlet 
 * 
 */
public class PremierScores3Client extends AppMidlet {
    
    /**
     * Creates the application instance.
     */
    public PremierScores3Client() {
    }
    
    /**
     * Start application with a splash screen.
     */
    protected void startApp() {
        // display is null only on the first start, so a resume after pauseApp shows currentScreen
        // again instead of rebuilding the splash.
        if (display == null) {
            display = Display.getDisplay(this);
  
            // The id shown on the splash is whatever Settings.userId holds at this moment.
            String uid = getClientId();
        
            // When EARLY-CONN is set, a connection is opened and closed right away
            HttpConnection earlyc = null;
            try {
                // Putting the literal first means a missing property (getAppProperty returns null)
                // skips the connection instead of throwing.
                if ("true".equals(getAppProperty("EARLY-CONN"))) {
                    earlyc = (HttpConnection)
                              Connector.open("http://app.example/client/j2me",
                              Connector.READ_WRITE, true);
                }
            } catch (Exception e) {
            } finally {
                // The finally block closes the connection even if opening it failed, and any error
                // from open or close is ignored, so startup always continues to the splash.
                if (earlyc != null) {
                    try {
                        earlyc.close();
                    } catch (Exception e) {
                    }
                    earlyc = null;
                }
            }
            
            SplashScreen sc = new SplashScreen("/gfx-splash.png", 0x336633, 0xFFFFFF, uid, 0xFFFFFF);
            
            int delay = 250;

            showSplash(display, sc, delay);
        } else {
            display.setCurrent(currentScreen);
        }
    }
    
    
    
    /**
     * Registers the main screens, or triggers action 1 on the current
     * screen when the main screen finds no message for this client.
     * @param show if true, register the screens
     */
    protected void showMainScreens(boolean show) {
        if (show) {
            register(new ScoresDispatcher());
            register(new MainScreen());
        } else {
            // Precondition: when show is false, currentScreen must be a MainScreen, or the cast
            // throws ClassCastException.
            MainScreen ms = (MainScreen) currentScreen;
            if (ms.checkMessages())
                currentScreen.onAction(1, null);
        }
    }

    
    
    /**
     * Pause application.
     */
    protected void pauseApp() {
        super.pauseApp();
    }

    /**
     * Destroy application.
     * @param unconditional if true, destroy unconditionally
     */
    protected void destroyApp(boolean unconditional) {
        super.destroyApp(unconditional);
    }
    
    
    public String getClientId() {
        return Settings.userId;
    }

    /**
     * Only id 1 (sound) and id 2 (vibrate) with a Boolean value are applied. For example,
     * applyPreference(2, Boolean.TRUE) sets vibrateForPush and saves, while an unknown id or a
     * non-Boolean value changes nothing.
     */
    protected void applyPreference(int id, Object value) {
        boolean changed = false;
        
        switch (id) {
            case 1:
                if (value instanceof Boolean) {
                    Settings.soundForPush = ((Boolean)value).booleanValue();
                    changed = true;
                }
                break;
            case 2:
                if (value instanceof Boolean) {
                    Settings.vibrateForPush = ((Boolean)value).booleanValue();
                    changed = true;
                }
                break;
        }
        
        // Saving only on a real change avoids rewriting the record store for ignored input.
        if (changed)
            saveSettings();
        
    }
    
    protected void loadSettings() {
        ByteArrayInputStream byais = null;
        DataInputStream dis = null;
        
        try {
            // The field order here must match saveSettings: UTF userId, then soundForPush, then
            // vibrateForPush. If reading fails partway, fields read before the failure keep their
            // new values.
            byte[] data = readRecord("ps3settings");
            
            // A null result, from an empty or unreadable store, leaves Settings at its current
            // values.
            if (data != null) {
                byais = new ByteArrayInputStream(data);
                dis = new DataInputStream(byais);
        
                Settings.userId = dis.readUTF();
                Settings.soundForPush = dis.readBoolean();
                Settings.vibrateForPush = dis.readBoolean();
            }
            
        } catch (Exception ioe) {
        } finally {
            if (dis != null) {
                try { dis.close(); } catch (Exception e) {}
                dis = null;
            }
            
            if (byais != null) {
                try { byais.close(); } catch (Exception e) {}
                byais = null;
            }
        }
        
    }

    /**
     * Opens the store, creating it if absent, and returns record 1 only. An empty store or any
     * exception gives null.
     */
    protected byte[] readRecord(String name) {
        RecordStore recordStore = null;
        byte[] data = null;
        try
        {
            recordStore = RecordStore.openRecordStore(name, true);
            // Record id 1 is the first record added to a new store, which is the one writeRecord
            // adds.
            if (recordStore.getNumRecords() > 0)
                data = recordStore.getRecord(1);
        }
        catch (Exception ex) {}
        finally
        {
            if (recordStore != null)
                try { recordStore.closeRecordStore(); } catch (Exception ex) {}
            recordStore = null;
        }
        return data;
    }

    /**
     * Writes the same field order that loadSettings reads. If writeUTF throws, for example
     * NullPointerException on a null userId, nothing is saved and the error is swallowed.
     */
    protected void saveSettings() {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
        
            dos.writeUTF(Settings.userId);
            dos.writeBoolean(Settings.soundForPush);
            dos.writeBoolean(Settings.vibrateForPush);

            writeRecord("ps3settings", baos.toByteArray());
            
        } catch (Exception ioe) {
        } finally {
            if (dos != null) {
                try { dos.close(); } catch (Exception e) {}
                dos = null;
            }
            
            if (baos != null) {
                try { baos.close(); } catch (Exception e) {}
                baos = null;
            }
        }
        
    }

    /**
     * Keeps the settings in one record: the first save adds it, and later saves overwrite record 1
     * in place.
     */
    protected void writeRecord(String name, byte[] data) {
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore(name, true);
            if (recordStore.getNumRecords() == 0)
                recordStore.addRecord(data, 0, data.length);
            else
                recordStore.setRecord(1, data, 0, data.length);
        }
        catch (Exception ex) {}
        finally
        {
            if (recordStore != null)
                try { recordStore.closeRecordStore(); } catch (Exception ex) {}
            recordStore = null;
        }
    }
    
    
}
