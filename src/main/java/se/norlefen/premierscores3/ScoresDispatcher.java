/*
 * Sends one request to the scores server and applies the binary answer to this dispatcher's state.
 * process builds either a GET query (protocol 1) or a POST body (protocol 2) from the request, the
 * stored client id and the session, then hands the open stream to readAnswer. readAnswer reads the
 * answer's sections in their fixed order: setField stores named fields, the resources and
 * resourceIds tables are filled, and the request's payload elements are replaced. readValue
 * decodes each tagged value, recursing for Vector and Object[] values, and the getters look up
 * what earlier answers left in the tables.
 */
package se.norlefen.premierscores3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

import se.norlefen.aclient.AppMidlet;
import se.norlefen.aclient.Request;
import se.norlefen.aclient.RequestDispatcher;

/**
 * Talks to the scores server at URL and keeps what its answers set: the resources, the key table
 * and the state fields that MainScreen reads.
 *
 * Request, protocol 1: GET URL?type=T&cid=C&sid=S&arg=A1&arg=A2... (values URL-encoded).
 * Request, protocol 2: POST to URL, body int type, UTF client id, UTF session, int n, n UTF args.
 * The client id and session are "" until the server has given them.
 *
 * Answer (the same for both): byte status (0 to 5), UTF message ("" for none), then
 * int n and n pairs (UTF field name, value) that set the fields below,
 * int n and n pairs (int resource id, value: an image, a string or a number),
 * int n and n pairs (int key, int resource id) for getResourceId,
 * int n and n values, the form's elements.
 * A value is a tag byte and its data: 0 null, 1 int, 2 UTF, 3 boolean, 4 image (int length and
 * PNG bytes), 5 Vector (int n, n values), 6 String[] (int n, n UTF), 7 Object[] (int n, n
 * values), 8 int[] (int n, n ints), 9 long.
 * The fields clientId and session, when sent, become Settings.userId (saved at once) and
 * AppMidlet.session.
 */
public class ScoresDispatcher extends RequestDispatcher
{
    public static final String URL = "http://app.example/client/j2me";

    // Image resource ids of the form header icons.
    public static final int TEAM_NEWS = 101;
    public static final int MATCH_DETAILS = 102;
    public static final int NEWS = 103;
    public static final int NEWS_STORY = 104;
    public static final int LEAGUE_TABLE = 105;
    public static final int STATISTICS = 106;
    public static final int LIVE = 107;
    public static final int CHOOSE_TEAMS = 108;
    public static final int LINEUP = 109;
    public static final int PLAYER_PROFILE = 110;
    public static final int BROWSER_PAGE = 111;
    public static final int TEAM_TREND = 112;
    public static final int HEAT_MAP = 113;
    public static final int TEAM_GAMES = 114;
    public static final int SEARCH_MENU = 115;
    public static final int SEARCH_RESULT = 116;
    public static final int USER = 117;

    /**
     * Chooses between the POST body and the GET query in process; it can be changed between
     * requests.
     */
    public boolean useProtocol2 = false;
    public Image myTeamIcon = null;
    public Image teamGlanceIcon = null;
    public int searchType = 0;
    public int fixtureMode = 0;
    public int taskInterval = 30;
    public int commentaryInterval = 30;
    public int matchDetailsInterval = 30;
    public int commentaryValue = 0;
    public int detailsValue = 0;
    public int currentMatchId = 0;
    public int currentMatchFlags = 0;
    public int newsTeamId = 0;
    /**
     * Stays -1 until an answer sends a value for it; the same holds for newsNextPage and the two
     * matches page fields below.
     */
    public int newsPrevPage = -1;
    public int newsNextPage = -1;
    public int matchesLeagueId = 0;
    public int matchesTeamId = 0;
    public int matchesPrevPage = -1;
    public int matchesNextPage = -1;
    public boolean canUnsubscribe = false;

    /**
     * Both tables are only added to, never cleared: an entry from an earlier answer stays until a
     * later answer sends the same id or key.
     */
    protected Hashtable resources = new Hashtable();
    protected Hashtable resourceIds = new Hashtable();

    /**
     * Returns null when no answer has mapped the key; otherwise the id can be passed to getImage,
     * getString or getNumber.
     */
    public Integer getResourceId(int key)
    {
        return (Integer)resourceIds.get(new Integer(key));
    }

    public Image getImage(int id)
    {
        Object value = resources.get(new Integer(id));
        return (value instanceof Image) ? (Image)value : null;
    }

    public String getString(int id)
    {
        // Any stored value becomes text, so a number resource 7 gives "7"; null only when the id
        // is absent or was stored as null.
        Object value = resources.get(new Integer(id));
        return (value == null) ? null : value.toString();
    }

    public Integer getNumber(int id)
    {
        Object value = resources.get(new Integer(id));
        // Only Integer values count as numbers; a long (tag 9) stored under the id gives null
        // here.
        return (value instanceof Integer) ? (Integer)value : null;
    }

    /**
     * Returns the answer's status; a failed connection gives status 2 with a message.
     */
    protected int process(Request request)
    {
        HttpConnection c = null;
        DataInputStream in = null;
        // Before the server has assigned them, the client id and session go out as empty strings,
        // as the protocol expects.
        String clientId = (Settings.userId == null) ? "" : Settings.userId;
        String session = AppMidlet.getInstance().session;
        if (session == null)
            session = "";
        // A request without args sends a count of 0 in protocol 2 and no arg parameters in
        // protocol 1.
        Vector args = (request.args == null) ? new Vector() : request.args;
        try
        {
            if (useProtocol2)
            {
                c = (HttpConnection)Connector.open(URL, Connector.READ_WRITE, true);
                c.setRequestMethod(HttpConnection.POST);
                c.setRequestProperty("Content-Type", "application/octet-stream");
                // The body must be fully written and closed before getResponseCode, which is what
                // sends the POST and waits for the reply.
                DataOutputStream out = c.openDataOutputStream();
                out.writeInt(request.type);
                out.writeUTF(clientId);
                out.writeUTF(session);
                out.writeInt(args.size());
                for (int i = 0; i < args.size(); i++)
                    out.writeUTF(args.elementAt(i).toString());
                out.close();
            }
            else
            {
                StringBuffer url = new StringBuffer(URL);
                url.append("?type=").append(request.type);
                url.append("&cid=").append(encode(clientId));
                url.append("&sid=").append(encode(session));
                for (int i = 0; i < args.size(); i++)
                    url.append("&arg=").append(encode(args.elementAt(i).toString()));
                c = (HttpConnection)Connector.open(url.toString(), Connector.READ_WRITE, true);
                c.setRequestMethod(HttpConnection.GET);
            }
            // A non-200 reply is turned into an IOException so that it takes the same status 2
            // path as a network failure.
            if (c.getResponseCode() != HttpConnection.HTTP_OK)
                throw new IOException("HTTP " + c.getResponseCode());
            in = c.openDataInputStream();
            return readAnswer(in, request);
        }
        catch (Exception e)
        {
            request.message = "The server could not be reached. Please try again later.";
            return 2;
        }
        finally
        {
            // Runs after readAnswer has produced the return value, so both streams are closed on
            // success and on failure; close errors are ignored.
            if (in != null)
                try { in.close(); } catch (IOException e) {}
            if (c != null)
                try { c.close(); } catch (IOException e) {}
        }
    }

    protected int readAnswer(DataInputStream in, Request request) throws IOException
    {
        // readByte is signed, so the status is returned as sent only for values up to 127; the
        // documented range is 0 to 5.
        int status = in.readByte();
        String message = in.readUTF();
        // An empty message becomes null, so callers can test for a message with a null check.
        request.message = (message.length() > 0) ? message : null;
        for (int n = in.readInt(); n > 0; n--)
        {
            String name = in.readUTF();
            // Fields are applied before resources are read, so a field value arrives before any
            // resource in the same answer.
            setField(name, readValue(in));
        }
        for (int n = in.readInt(); n > 0; n--)
        {
            Integer id = new Integer(in.readInt());
            resources.put(id, readValue(in));
        }
        for (int n = in.readInt(); n > 0; n--)
        {
            Integer key = new Integer(in.readInt());
            resourceIds.put(key, new Integer(in.readInt()));
        }
        // The form's elements are cleared only after the fields, resources and keys have been
        // read; if reading fails earlier, the previous elements stay.
        request.payload.elements.removeAllElements();
        for (int n = in.readInt(); n > 0; n--)
            request.payload.elements.addElement(readValue(in));
        return status;
    }

    protected Object readValue(DataInputStream in) throws IOException
    {
        int n;
        // Tag 0 and any unknown tag fall to the default case and give null without reading further
        // bytes.
        switch (in.readByte())
        {
        case 1:
            return new Integer(in.readInt());
        case 2:
            return in.readUTF();
        case 3:
            return new Boolean(in.readBoolean());
        case 4:
        {
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            // Image.createImage throws when the bytes are not a decodable image, and process then
            // reports status 2.
            return Image.createImage(png, 0, png.length);
        }
        case 5:
        {
            n = in.readInt();
            // The count is used as the Vector's initial capacity as well as the loop bound.
            Vector v = new Vector(n);
            for (int i = 0; i < n; i++)
                v.addElement(readValue(in));
            return v;
        }
        case 6:
        {
            String[] a = new String[in.readInt()];
            for (int i = 0; i < a.length; i++)
                a[i] = in.readUTF();
            return a;
        }
        case 7:
        {
            Object[] a = new Object[in.readInt()];
            for (int i = 0; i < a.length; i++)
                a[i] = readValue(in);
            return a;
        }
        case 8:
        {
            int[] a = new int[in.readInt()];
            for (int i = 0; i < a.length; i++)
                a[i] = in.readInt();
            return a;
        }
        case 9:
            return new Long(in.readLong());
        default:
            return null;
        }
    }

    protected void setField(String name, Object value)
    {
        // Non-Integer values give 0, so an int field sent with another tag is set to 0 rather than
        // left as it was.
        int n = (value instanceof Integer) ? ((Integer)value).intValue() : 0;
        if ("clientId".equals(name))
        {
            // The settings are saved only when the id differs from the stored one, so repeating
            // the same id costs no write.
            if (!value.equals(Settings.userId))
            {
                Settings.userId = (String)value;
                ((PremierScores3Client)AppMidlet.getInstance()).saveSettings();
            }
        }
        else if ("session".equals(name))
            AppMidlet.getInstance().session = (String)value;
        else if ("myTeamIcon".equals(name))
            myTeamIcon = (Image)value;
        else if ("teamGlanceIcon".equals(name))
            teamGlanceIcon = (Image)value;
        else if ("searchType".equals(name))
            searchType = n;
        else if ("fixtureMode".equals(name))
            fixtureMode = n;
        else if ("taskInterval".equals(name))
            taskInterval = n;
        else if ("commentaryInterval".equals(name))
            commentaryInterval = n;
        else if ("matchDetailsInterval".equals(name))
            matchDetailsInterval = n;
        else if ("commentaryValue".equals(name))
            commentaryValue = n;
        else if ("detailsValue".equals(name))
            detailsValue = n;
        else if ("currentMatchId".equals(name))
            currentMatchId = n;
        else if ("currentMatchFlags".equals(name))
            currentMatchFlags = n;
        else if ("newsTeamId".equals(name))
            newsTeamId = n;
        else if ("newsPrevPage".equals(name))
            newsPrevPage = n;
        else if ("newsNextPage".equals(name))
            newsNextPage = n;
        else if ("matchesLeagueId".equals(name))
            matchesLeagueId = n;
        else if ("matchesTeamId".equals(name))
            matchesTeamId = n;
        else if ("matchesPrevPage".equals(name))
            matchesPrevPage = n;
        else if ("matchesNextPage".equals(name))
            matchesNextPage = n;
        else if ("canUnsubscribe".equals(name))
            canUnsubscribe = ((Boolean)value).booleanValue();
    }

    /**
     * Percent-encodes everything but letters, digits and "-_.".
     */
    protected static String encode(String s)
    {
        // Each byte of the UTF-8 form is handled on its own, so a space (byte 0x20) becomes "%20"
        // and "é" (bytes C3 A9) becomes "%C3%A9".
        StringBuffer b = new StringBuffer();
        byte[] bytes;
        try
        {
            bytes = s.getBytes("UTF-8");
        }
        catch (Exception e)
        {
            // Falls back to the platform's default encoding if UTF-8 is not supported.
            bytes = s.getBytes();
        }
        for (int i = 0; i < bytes.length; i++)
        {
            // Masking with 0xff turns negative bytes into 128 to 255, so ch >> 4 and ch & 15 each
            // index 0 to 15 in the hex digits.
            int ch = bytes[i] & 0xff;
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                || ch == '-' || ch == '_' || ch == '.')
                b.append((char)ch);
            else
                b.append('%').append("0123456789ABCDEF".charAt(ch >> 4)).append("0123456789ABCDEF".charAt(ch & 15));
        }
        return b.toString();
    }
}
