package se.norlefen.premierscores3;

/**
 * The settings kept in the RMS record "ps3settings": the client id the server gave this client,
 * and whether a changed match plays a sound (soundForPush) or vibrates (vibrateForPush).
 */
public class Settings {
    public static String userId = null;
    public static boolean soundForPush = false;
    public static boolean vibrateForPush = false;
}
