package se.norlefen.stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the scores server that the app reaches at http://app.example/client/j2me, and for
 * its message service (the JAD's ID-URL, http://app.example/client/messages), which cannot be had.
 * It answers in the format written at the top of ScoresDispatcher, computing every answer from
 * ScoresData at the moment it is asked; the icons it sends are blank placeholder images. It
 * remembers each client's team by client id and gives a new client an id and a session; started by
 * main, it keeps its clients in target/stub-clients.txt across restarts. The app
 * reaches it through the JVM's proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=port).
 */
public class ScoresStub {
    static final int GROUP_IDS = 9000;

    final ScoresData data;
    final HttpServer server;
    final Map<String, Client> clients = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    int counter = 1000;
    /** Requests that came as protocol 2 (POST). */
    public volatile int posts;
    /** How long the stub waits before it answers the app, as a slow network would. */
    public volatile int delayMillis;
    /** Whether start-up sends a splash image; a test may take it away. */
    public volatile boolean splash = true;
    /** The billing stand-in's answer: unpaid, unless a test sets it. */
    volatile boolean billingPays;
    /** Where main keeps the clients and the id counter across restarts; the tests' stubs keep none. */
    File store;

    static class Client { String id; int team; boolean subscribed; }

    /** Only tests set this: the billing stand-in then accepts payments. */
    public void setBillingPays(boolean pays) {
        billingPays = pays;
    }

    static class Session {
        Client client;
        /** What each match row looked like at this session's last update. */
        final Map<Integer, String> seen = new HashMap<>();
        /** The search form's type (1 fixtures, 2 results ...) the session last asked for. */
        int searchType;
        /** How many commentary and details entries of each match this session has been sent. */
        final Map<Integer, Integer> commentarySent = new HashMap<>(), detailsSent = new HashMap<>();
    }

    /** PNG bytes, sent as an image value. */
    static class Png {
        final byte[] bytes;

        Png(int width, int height, int rgb) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < width; x++)
                for (int y = 0; y < height; y++)
                    image.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            bytes = out.toByteArray();
        }
    }

    /** One answer: status, message, fields, resources, key table and the form's elements. */
    static class Answer {
        int status;
        String message = "";
        final Map<String, Object> fields = new LinkedHashMap<>();
        final Map<Integer, Object> resources = new LinkedHashMap<>();
        final Map<Integer, Integer> keys = new LinkedHashMap<>();
        final List<Object> elements = new ArrayList<>();

        Answer(int status, String message, Object... elements) {
            this.status = status;
            this.message = message;
            this.elements.addAll(Arrays.asList(elements));
        }

        /** The resource goes under id 200 + key, and the key table points the key at it. */
        void resource(int key, Object value) {
            resources.put(200 + key, value);
            keys.put(key, 200 + key);
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(status);
            out.writeUTF(message);
            out.writeInt(fields.size());
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                out.writeUTF(f.getKey());
                write(out, f.getValue());
            }
            out.writeInt(resources.size());
            for (Map.Entry<Integer, Object> r : resources.entrySet()) {
                out.writeInt(r.getKey());
                write(out, r.getValue());
            }
            out.writeInt(keys.size());
            for (Map.Entry<Integer, Integer> k : keys.entrySet()) {
                out.writeInt(k.getKey());
                out.writeInt(k.getValue());
            }
            out.writeInt(elements.size());
            for (Object e : elements)
                write(out, e);
            return bytes.toByteArray();
        }

        static void write(DataOutputStream out, Object v) throws IOException {
            if (v == null) {
                out.writeByte(0);
            } else if (v instanceof Integer) {
                out.writeByte(1);
                out.writeInt((Integer) v);
            } else if (v instanceof String) {
                out.writeByte(2);
                out.writeUTF((String) v);
            } else if (v instanceof Boolean) {
                out.writeByte(3);
                out.writeBoolean((Boolean) v);
            } else if (v instanceof Png) {
                out.writeByte(4);
                out.writeInt(((Png) v).bytes.length);
                out.write(((Png) v).bytes);
            } else if (v instanceof List) {
                out.writeByte(5);
                out.writeInt(((List<?>) v).size());
                for (Object o : (List<?>) v)
                    write(out, o);
            } else if (v instanceof String[]) {
                out.writeByte(6);
                out.writeInt(((String[]) v).length);
                for (String s : (String[]) v)
                    out.writeUTF(s);
            } else if (v instanceof Object[]) {
                out.writeByte(7);
                out.writeInt(((Object[]) v).length);
                for (Object o : (Object[]) v)
                    write(out, o);
            } else if (v instanceof int[]) {
                out.writeByte(8);
                out.writeInt(((int[]) v).length);
                for (int i : (int[]) v)
                    out.writeInt(i);
            } else if (v instanceof Long) {
                out.writeByte(9);
                out.writeLong((Long) v);
            } else {
                throw new IllegalArgumentException("no encoding for " + v.getClass());
            }
        }
    }

    public ScoresStub(int port) throws IOException {
        data = ScoresData.load();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The team the server keeps for this client, 0 for none. */
    public synchronized int team(String clientId) {
        return clients.get(clientId).team;
    }

    /** Moves the match clock on by these minutes. */
    public void advance(int minutes) {
        data.advance(minutes);
    }

    /** Queues a message for the client's next start. */
    public synchronized void message(String clientId, String text, String link) {
        data.messages.put(clientId, new String[] {text, link});
    }

    public static void main(String[] args) throws IOException {
        ScoresStub stub = new ScoresStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        stub.keepClientsIn(new File("target", "stub-clients.txt"));
        System.out.println("Stub scores server on 127.0.0.1:" + stub.port());
    }

    /** Reads the clients that an earlier run kept in this file, and keeps them there from now on. */
    synchronized void keepClientsIn(File file) throws IOException {
        store = file;
        if (!file.exists())
            return;
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        counter = Integer.parseInt(lines.get(0));
        for (String line : lines.subList(1, lines.size())) {
            String[] fields = line.split("\t");
            Client client = new Client();
            client.id = fields[0];
            client.team = Integer.parseInt(fields[1]);
            client.subscribed = Boolean.parseBoolean(fields[2]);
            clients.put(client.id, client);
        }
    }

    /** Writes the id counter, then each client's id, team and subscription, to the store if there is one. */
    void save() {
        if (store == null)
            return;
        StringBuilder text = new StringBuilder().append(counter).append('\n');
        for (Client c : clients.values())
            text.append(c.id).append('\t').append(c.team).append('\t').append(c.subscribed).append('\n');
        try {
            Files.write(store.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void handle(HttpExchange ex) throws IOException {
        byte[] body;
        try {
            if (ex.getRequestURI().getPath().endsWith("/messages"))
                body = messages(query(ex).get("CID"));
            else
                body = app(ex);
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** One byte, then the message and its link, as MainScreen.checkMessages reads them. */
    synchronized byte[] messages(List<String> cid) throws IOException {
        String[] message = cid == null ? null : data.messages.remove(cid.get(0));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(message == null ? 0 : 1);
        if (message != null) {
            out.writeUTF(message[0]);
            out.writeUTF(message[1]);
        }
        return bytes.toByteArray();
    }

    byte[] app(HttpExchange ex) throws IOException {
        int type;
        String cid, sid;
        List<String> args = new ArrayList<>();
        if (delayMillis > 0)
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        if ("POST".equals(ex.getRequestMethod())) {
            posts++;
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(readAll(ex.getRequestBody())));
            type = in.readInt();
            cid = in.readUTF();
            sid = in.readUTF();
            for (int n = in.readInt(); n > 0; n--)
                args.add(in.readUTF());
        } else {
            Map<String, List<String>> q = query(ex);
            type = Integer.parseInt(q.get("type").get(0));
            cid = q.get("cid").get(0);
            sid = q.get("sid").get(0);
            if (q.containsKey("arg"))
                args.addAll(q.get("arg"));
        }
        synchronized (this) {
            return answer(type, cid, sid, args).bytes();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static Map<String, List<String>> query(HttpExchange ex) throws IOException {
        Map<String, List<String>> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                q.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        return q;
    }

    Answer answer(int type, String cid, String sid, List<String> args) {
        Client client = clients.get(cid);
        if (type == 1)
            return startup(client);
        if (client == null)
            return new Answer(2, "Unknown client. Please restart the application.");
        Session session = sessions.get(sid);
        if (session == null || session.client != client) {
            session = new Session();
            session.client = client;
            sessions.put(sid, session);
        }
        switch (type) {
        case 2:
            return myTeam(client);
        case 3:
            return update(session);
        case 4:
        case 5:
        case 9:
        case 13:
        case 17:
            return matchPage(type, session, args);
        case 6:
            return news(client, args);
        case 8:
            return table(Integer.parseInt(args.get(0)));
        case 7:
            return story(args);
        case 10:
            return live();
        case 11:
            return chooser(client, args);
        case 12:
            client.team = Integer.parseInt(args.get(0));
            save();
            return new Answer(0, "");
        case 14:
            return players(Integer.parseInt(args.get(0)));
        case 15:
            if (args.get(0).equals("3") && !client.subscribed)
                return new Answer(4, "Sports on 3 is a paid service.", "3");
            return page(Integer.parseInt(args.get(0)));
        case 16:
            return trend(Integer.parseInt(args.get(0)), Integer.parseInt(args.get(1)));
        case 18:
            return teamGames(session, args);
        case 19:
            return search(session, args);
        case 21:
            return ranking(Integer.parseInt(args.get(0)), Integer.parseInt(args.get(1)));
        case 22:
            return glance(Integer.parseInt(args.get(0)), Integer.parseInt(args.get(1)));
        case 100:
            // The payment options of a section: the purchase id, then one row per option.
            return new Answer(0, "", "P" + args.get(0), Arrays.asList(1, "One month, 2.99"), Arrays.asList(2, "One week, 0.99"));
        case 101:
            // Stand-in for the billing service: it answers unpaid unless a test has set it to pay.
            if (!billingPays)
                return new Answer(0, "", 0, "The payment was not accepted. Nothing was charged.");
            client.subscribed = true;
            save();
            return new Answer(0, "", 0, "Thank you. Sports on 3 is now part of your subscription.");
        case 102:
            return account(client);
        case 103:
            client.subscribed = false;
            save();
            return new Answer(0, "You have unsubscribed from Sports on 3.");
        default:
            return new Answer(1, "This page is not available.");
        }
    }

    /** A new client gets an id; every start gets a new session and all the resources. */
    Answer startup(Client client) {
        if (client == null) {
            client = new Client();
            client.id = "C" + (++counter);
            clients.put(client.id, client);
        }
        Session session = new Session();
        session.client = client;
        String sid = "S" + (++counter);
        sessions.put(sid, session);
        save();

        Answer a = new Answer(0, "");
        a.fields.put("clientId", client.id);
        a.fields.put("session", sid);
        a.fields.put("taskInterval", 5);
        a.fields.put("commentaryInterval", 5);
        a.fields.put("matchDetailsInterval", 5);
        if (splash)
            a.resource(1, new Png(120, 60, 0x336633));
        a.resource(2, "http://app.example/welcome");
        a.resource(3, "Visit");
        a.resource(4, "Continue");
        for (int key : new int[] {6, 7, 8, 9, 49, 50, 52, 53})
            a.resource(key, new Png(16, 16, 0x204020 + key * 0x030303));
        a.resource(16, 0xffffff);
        a.resource(17, 0xeeeeee);
        a.resource(18, 0xffffff);
        a.resource(19, 0xeeeeee);
        a.resource(28, new Png(1, 22, 0x336633));
        a.resource(38, new Png(12, 12, 0xff9001));
        a.resource(44, new Png(1, 18, 0x222222));
        a.resource(45, 0xffffff);
        a.resource(74, 0xff9001);
        for (int id = 101; id <= 117; id++)
            a.resources.put(id, new Png(14, 14, 0x808000 + id));
        return a;
    }

    /** The client's team's matches, grouped by competition; status 5 while it has no team. */
    Answer myTeam(Client client) {
        if (client.team == 0)
            return new Answer(5, "");
        Answer a = new Answer(0, "");
        a.fields.put("myTeamIcon", crest(client.team));
        for (int league : data.leagues.keySet()) {
            boolean grouped = false;
            for (ScoresData.Match m : data.matches)
                if (m.league == league && (m.home == client.team || m.away == client.team)) {
                    if (!grouped)
                        a.elements.add(group(league));
                    grouped = true;
                    a.elements.add(row(m));
                }
        }
        return a;
    }

    /**
     * The ticker text, then the rows of the matches in play or of the client's team whose score
     * or state changed since this session's last update.
     */
    Answer update(Session session) {
        Answer a = new Answer(0, "");
        a.fields.put("taskInterval", 5);
        a.elements.add(ticker(session.client));
        for (ScoresData.Match m : data.matches) {
            if (!data.live(m) && m.home != session.client.team && m.away != session.client.team)
                continue;
            String state = Arrays.toString(data.score(m)) + data.live(m) + data.finished(m);
            if (!state.equals(session.seen.put(m.id, state)))
                a.elements.add(row(m));
        }
        return a;
    }

    /** The team's match in play, else its next match, else the number of matches in play. */
    String ticker(Client client) {
        ScoresData.Match next = null;
        int live = 0;
        for (ScoresData.Match m : data.matches) {
            if (data.live(m))
                live++;
            if (m.home != client.team && m.away != client.team || data.finished(m))
                continue;
            if (data.live(m)) {
                int[] s = data.score(m);
                return name(m.home) + " " + s[0] + "-" + s[1] + " " + name(m.away) + " " + data.minute(m) + "'";
            }
            if (next == null || m.kickoff < next.kickoff)
                next = m;
        }
        if (next != null)
            return "Next: " + name(next.home) + " v " + name(next.away) + " " + time(data.kickoffTime(next));
        return live + " matches in play";
    }

    static final int NEWS_PAGE = 3, GAMES_PAGE = 3;

    /**
     * The league's table after its first `rounds` rounds of results (all of them when negative):
     * for each team {id, played, won, drawn, lost, goals for, goals against, points}, in order of
     * points, then goal difference, then goals scored.
     */
    List<int[]> standings(int league, int rounds) {
        Map<Integer, int[]> rows = new LinkedHashMap<>();
        for (ScoresData.Team t : data.teams.values())
            if (t.league == league)
                rows.put(t.id, new int[] {t.id, 0, 0, 0, 0, 0, 0, 0});
        int played = 0;
        for (ScoresData.Match m : data.matches) {
            if (m.league != league || !data.finished(m))
                continue;
            if (rounds >= 0 && played++ >= rounds * (rows.size() / 2))
                break;
            int[] score = data.score(m);
            int[][] sides = {rows.get(m.home), rows.get(m.away)};
            for (int side = 0; side < 2; side++) {
                int[] r = sides[side];
                int goals = score[side], against = score[1 - side];
                r[1]++;
                r[goals > against ? 2 : goals == against ? 3 : 4]++;
                r[5] += goals;
                r[6] += against;
                r[7] += goals > against ? 3 : goals == against ? 1 : 0;
            }
        }
        List<int[]> table = new ArrayList<>(rows.values());
        table.sort((a, b) -> a[7] != b[7] ? b[7] - a[7] : a[5] - a[6] != b[5] - b[6] ? (b[5] - b[6]) - (a[5] - a[6]) : b[5] - a[5]);
        return table;
    }

    int rounds(int league) {
        int finished = 0, teams = 0;
        for (ScoresData.Match m : data.matches)
            if (m.league == league && data.finished(m))
                finished++;
        for (ScoresData.Team t : data.teams.values())
            if (t.league == league)
                teams++;
        return finished / (teams / 2);
    }

    /** League Table (8): a ColumnItem a team, its id the team's and its data {8, league}. */
    Answer table(int league) {
        Answer a = new Answer(0, "");
        a.elements.add(Arrays.asList(19, 0, null, 0x336633, 0xffffff, null, new Object[] {"#", data.leagues.get(league),
            "P", "GD", "Pts"}, new int[] {0, 0, 2, 2, 2}, new int[] {10, 45, 15, 15, 15}, null, null, 2));
        int position = 0;
        for (int[] r : standings(league, -1))
            a.elements.add(Arrays.asList(19, r[0], Arrays.asList(8, league), 0xffffff, 0x000000, null,
                new Object[] {"" + ++position, name(r[0]), "" + r[1], "" + (r[5] - r[6]), "" + r[7]},
                new int[] {0, 0, 2, 2, 2}, new int[] {10, 45, 15, 15, 15}, null, null, 2, record(r), 0, 0xcccccc, 0xff9001));
        return a;
    }

    /** A team's won, drawn and lost counts, the detail lines of its rows. */
    static String record(int[] r) {
        return "Won\t" + r[2] + "\nDrawn\t" + r[3] + "\nLost\t" + r[4];
    }

    /**
     * Team Trend (16): a GraphItem of the team's league position after each round. The positions
     * are its xLabels, on one line, and the rounds its yLabels, which it staggers on two lines.
     */
    Answer trend(int league, int team) {
        int rounds = rounds(league);
        String[] roundLabels = new String[rounds], positionLabels = new String[rounds];
        int[] positions = new int[rounds];
        for (int round = 1; round <= rounds; round++) {
            List<int[]> table = standings(league, round);
            for (int i = 0; i < table.size(); i++)
                if (table.get(i)[0] == team)
                    positions[round - 1] = i + 1;
            roundLabels[round - 1] = "R" + round;
            positionLabels[round - 1] = "" + positions[round - 1];
        }
        Answer a = new Answer(0, "");
        a.elements.add(Arrays.asList(17, 0xffffff, 0x000000, name(team), data.leagues.get(league), positionLabels,
            roundLabels, positions, positions, standings(league, -1).size(), 0xcccccc, 0xdddddd, 0xdddddd, 0xff9001, 0xf4f4f4, null, null));
        return a;
    }

    /**
     * Team Games (18): the team's matches of the league, a page of GAMES_PAGE at a time. The mode
     * is 1 for fixtures, 2 for results and 0 for the whole season; without it, the session's last
     * search type decides. Arguments: league, team, mode, page.
     */
    Answer teamGames(Session session, List<String> args) {
        int league = Integer.parseInt(args.get(0)), team = Integer.parseInt(args.get(1));
        int mode = args.size() > 2 ? Integer.parseInt(args.get(2)) : session.searchType;
        List<ScoresData.Match> list = new ArrayList<>();
        for (ScoresData.Match m : data.matches)
            if (m.league == league && (m.home == team || m.away == team)
                && (mode == 0 || mode == 1 && data.minute(m) < 0 || mode == 2 && data.finished(m)))
                list.add(m);
        int pages = Math.max(1, (list.size() + GAMES_PAGE - 1) / GAMES_PAGE);
        int page = Math.max(0, Math.min(pages - 1, args.size() > 3 ? Integer.parseInt(args.get(3)) : 0));
        Answer a = new Answer(0, list.isEmpty() ? "There are no matches to show." : "");
        a.fields.put("fixtureMode", mode);
        a.fields.put("matchesLeagueId", league);
        a.fields.put("matchesTeamId", team);
        a.fields.put("matchesPrevPage", page > 0 ? page - 1 : -1);
        a.fields.put("matchesNextPage", page < pages - 1 ? page + 1 : -1);
        a.elements.add(group(league));
        for (ScoresData.Match m : list.subList(page * GAMES_PAGE, Math.min(list.size(), (page + 1) * GAMES_PAGE)))
            a.elements.add(row(m));
        return a;
    }

    /**
     * The search form (19) of a search type: 1 fixtures, 2 results, 4 trends and 5 at a glance
     * choose a league and a team, 3 tables a league, 6 other a league and a list. The arguments are
     * the type and, when the league choice reloads the form, the league chosen.
     */
    Answer search(Session session, List<String> args) {
        int type = Integer.parseInt(args.get(0));
        session.searchType = type;
        int league = args.size() > 1 ? Integer.parseInt(args.get(1)) : data.leagues.keySet().iterator().next();
        Answer a = chooser(session.client, Arrays.asList("0", "" + league));
        a.fields.put("searchType", type);
        if (type == 3 || type == 6) {
            a.elements.set(0, choice("League", league, new ArrayList<>(data.leagues.values()), leagueIds(), 2));
            a.elements.remove(1);
        } else {
            a.elements.set(0, choice("League", league, new ArrayList<>(data.leagues.values()), leagueIds(), 6));
        }
        if (type == 6)
            a.elements.add(choice("List", 1, Arrays.asList("Top scorers", "Most booked"), Arrays.asList("1", "2"), 2));
        return a;
    }

    List<String> leagueIds() {
        List<String> ids = new ArrayList<>();
        for (int id : data.leagues.keySet())
            ids.add("" + id);
        return ids;
    }

    /** The league's players, ranked by goals (list 1) or by cards (list 2). */
    Answer ranking(int league, int list) {
        Map<Integer, Integer> counts = new HashMap<>();
        for (ScoresData.Event e : data.events) {
            ScoresData.Match m = data.match(e.match);
            boolean counted = list == 1 ? "goal".equals(e.kind) : "yellow".equals(e.kind) || "red".equals(e.kind);
            if (counted && m.league == league && data.minute(m) >= e.minute && data.players.containsKey(e.player))
                counts.merge(e.player, 1, Integer::sum);
        }
        List<Integer> ranked = new ArrayList<>(counts.keySet());
        ranked.sort((p, q) -> counts.get(q) - counts.get(p) != 0 ? counts.get(q) - counts.get(p) : p - q);
        Answer a = new Answer(0, ranked.isEmpty() ? "Nothing found." : "");
        for (int p : ranked) {
            ScoresData.Player player = data.players.get(p);
            a.elements.add(column(player.team, player.name, name(player.team), "" + counts.get(p),
                "Team\t" + name(player.team) + "\n" + (list == 1 ? "Goals" : "Cards") + "\t" + counts.get(p)));
        }
        return a;
    }

    /** Player Statistics (14): the team's players with their goals and cards. */
    Answer players(int team) {
        Answer a = new Answer(0, "");
        a.elements.add(column(team, name(team), "Goals", "Cards", ""));
        for (ScoresData.Player p : data.players.values()) {
            if (p.team != team)
                continue;
            int goals = 0, cards = 0;
            for (ScoresData.Event e : data.events)
                if (e.player == p.id && data.minute(data.match(e.match)) >= e.minute) {
                    goals += "goal".equals(e.kind) ? 1 : 0;
                    cards += "yellow".equals(e.kind) || "red".equals(e.kind) ? 1 : 0;
                }
            a.elements.add(column(team, p.number + " " + p.name, "" + goals, "" + cards, "Goals\t" + goals + "\nCards\t" + cards));
        }
        return a;
    }

    /**
     * Team Glance (22): the team's place in the table (its data {8, league}, its id the team's),
     * its record (data {12, team}), its last and next match.
     */
    Answer glance(int league, int team) {
        Answer a = new Answer(0, "");
        a.fields.put("teamGlanceIcon", crest(team));
        List<int[]> table = standings(league, -1);
        for (int i = 0; i < table.size(); i++) {
            int[] r = table.get(i);
            if (r[0] != team)
                continue;
            a.elements.add(Arrays.asList(19, team, Arrays.asList(8, league), 0xffffff, 0x000000, null,
                new Object[] {"Position", (i + 1) + " of " + table.size(), r[7] + " pts"}, new int[] {0, 1, 2},
                new int[] {40, 30, 30}, null, null, 2, "Position\t" + (i + 1) + " of " + table.size() + "\nPoints\t" + r[7], 0,
                0xcccccc, 0xff9001));
            a.elements.add(column(team, "W-D-L", r[2] + "-" + r[3] + "-" + r[4], r[5] + ":" + r[6],
                record(r) + "\nGoals\t" + r[5] + ":" + r[6]));
        }
        ScoresData.Match last = null, next = null;
        for (ScoresData.Match m : data.matches)
            if (m.home == team || m.away == team) {
                if (data.finished(m))
                    last = m;
                else if (next == null)
                    next = m;
            }
        for (ScoresData.Match m : new ScoresData.Match[] {last, next})
            if (m != null)
                a.elements.add(row(m));
        return a;
    }

    /**
     * News rows (LabelItem, type 12, the story id at 7, the title beside the team's crest), a page of NEWS_PAGE at a time. The
     * arguments are the team (none: the client's team, 0: all teams) and the page.
     */
    Answer news(Client client, List<String> args) {
        int team = args.isEmpty() ? client.team : Integer.parseInt(args.get(0));
        List<ScoresData.News> list = new ArrayList<>();
        for (ScoresData.News n : data.news)
            if (team == 0 || n.team == team)
                list.add(n);
        int pages = Math.max(1, (list.size() + NEWS_PAGE - 1) / NEWS_PAGE);
        int page = Math.max(0, Math.min(pages - 1, args.size() > 1 ? Integer.parseInt(args.get(1)) : 0));
        Answer a = new Answer(0, list.isEmpty() ? "There is no news for " + name(team) + "." : "");
        a.fields.put("newsTeamId", team);
        a.fields.put("newsPrevPage", page > 0 ? page - 1 : -1);
        a.fields.put("newsNextPage", page < pages - 1 ? page + 1 : -1);
        for (ScoresData.News n : list.subList(page * NEWS_PAGE, Math.min(list.size(), (page + 1) * NEWS_PAGE)))
            a.elements.add(Arrays.asList(12, crest(n.team), "", n.title, n.team == 0 ? "All teams" : name(n.team),
                0xffffff, 0x000000, n.id, 0xcccccc, 0xff9001, 0xff9001, 0xffffff, 1));
        return a;
    }

    /**
     * A story: its picture, which links to the story on the web (ImageItem, type 4, the link at
     * 8), and its text (ScrollingTextItem, type 15) with entries that open the team's news in the
     * app and the story on the web.
     */
    Answer story(List<String> args) {
        ScoresData.News n = null;
        for (ScoresData.News each : data.news)
            if (("" + each.id).equals(args.get(0)))
                n = each;
        if (n == null)
            return new Answer(1, "This story is not available.");
        if (n.story.startsWith("http://"))
            return new Answer(3, "This story opens in your browser.", n.story);
        Answer a = new Answer(0, "");
        String web = "http://app.example/news/" + n.id;
        a.elements.add(Arrays.asList(4, new Png(64, 40, 0x336633), 1, 1, 1, 1, 0xff9001, -1, web));
        a.elements.add(text(new String[] {"\b" + n.title + "\b", styled(n.story)},
            "More " + (n.team == 0 ? "news" : name(n.team) + " news"),
            "int:method=6&numberofparams=1&paramtype1=0&paramvalue1=" + n.team, "Read it on the web", web));
        return a;
    }

    /** My Account (102): the client as the server has it; Unsubscribe while it subscribes. */
    Answer account(Client client) {
        Answer a = new Answer(0, "");
        a.fields.put("canUnsubscribe", client.subscribed);
        a.elements.add(tableRow(new String[] {"Client id", client.id}, new int[] {50, 50}));
        a.elements.add(tableRow(new String[] {"My team", client.team == 0 ? "None" : name(client.team)}, new int[] {50, 50}));
        a.elements.add(tableRow(new String[] {"Subscription", client.subscribed ? "Sports on 3" : "None"}, new int[] {50, 50}));
        return a;
    }

    /** Browser pages: 1 Help, 2 About, 3 Sports on 3 (the scores in play). */
    Answer page(int id) {
        String[] page = data.pages.get(id);
        if (page == null)
            return new Answer(1, "This page is not available.");
        Answer a = new Answer(0, "");
        List<String> lines = new ArrayList<>();
        lines.add("\b" + page[0] + "\b");
        lines.add(styled(page[1]));
        if (id == 3)
            for (ScoresData.Match m : data.matches)
                if (data.live(m)) {
                    int[] sc = data.score(m);
                    lines.add(name(m.home) + " " + sc[0] + "-" + sc[1] + " " + name(m.away) + " " + data.minute(m) + "'");
                }
        if (id == 2)
            lines.add(data.leagues.size() + " competitions, " + data.teams.size() + " teams, " + data.matches.size()
                + " matches.");
        a.elements.add(text(lines.toArray(new String[0]), "Live scores", "int:method=10&numberofparams=0", null, null));
        if (id == 2)
            a.elements.add(Arrays.asList(9, 0xffffff, 0x336633, null, null, new String[] {"Visit our website"},
                new int[] {1}, new int[] {100}, 0xcccccc, 0xff9001, 0xff9001, 0xffffff, "http://app.example/about"));
        return a;
    }

    /** ScrollingTextItem (type 15): text entries, then up to two menu entries (label, target). */
    static List<Object> text(String[] lines, String label1, String target1, String label2, String target2) {
        List<Integer> styles = new ArrayList<>();
        List<Object> contents = new ArrayList<>();
        for (String line : lines) {
            styles.add(1);
            contents.add(line);
        }
        for (String[] entry : new String[][] {{label1, target1}, {label2, target2}})
            if (entry[0] != null) {
                styles.add(2);
                contents.add(Arrays.asList(entry[0], entry[1]));
            }
        int[] styleArray = styles.stream().mapToInt(Integer::intValue).toArray();
        return Arrays.asList(15, 0xffffff, 0x000000, 0xff9001, styleArray, contents.toArray(),
            new int[styleArray.length], 0, Boolean.TRUE);
    }

    /** *bold* and _italic_ become the bold and italic markers the text items read. */
    static String styled(String text) {
        return text.replace('*', '\b').replace('_', '\f');
    }

    /** Every match in play, grouped by competition. */
    Answer live() {
        Answer a = new Answer(0, "");
        for (int league : data.leagues.keySet()) {
            boolean grouped = false;
            for (ScoresData.Match m : data.matches)
                if (m.league == league && data.live(m)) {
                    if (!grouped)
                        a.elements.add(group(league));
                    grouped = true;
                    a.elements.add(row(m));
                }
        }
        return a;
    }

    /**
     * The pages of one match: 4 commentary, 5 details, 9 statistics, 13 line-up, 17 shots on goal.
     * Commentary and details asked with the 0xff marker after the match id are the whole page;
     * asked with the match id alone (the page's poll) they bring only the entries this session
     * has not been sent yet, newest first, and the minute for the page's two-cell row.
     */
    Answer matchPage(int type, Session session, List<String> args) {
        ScoresData.Match m = data.match(Integer.parseInt(args.get(0)));
        if (m == null)
            return new Answer(1, "This match is not available.");
        Answer a = new Answer(0, "");
        a.fields.put("currentMatchId", m.id);
        a.fields.put("currentMatchFlags", (Integer) row(m).get(15));
        List<ScoresData.Event> events = data.events(m);
        boolean whole = args.size() > 1;
        switch (type) {
        case 4:
        case 5: {
            boolean commentary = type == 4;
            a.fields.put(commentary ? "commentaryValue" : "detailsValue", Math.max(0, data.minute(m)));
            a.fields.put(commentary ? "commentaryInterval" : "matchDetailsInterval", 5);
            List<ScoresData.Event> entries = new ArrayList<>();
            for (ScoresData.Event e : events)
                if (commentary || "goal".equals(e.kind) || "yellow".equals(e.kind) || "red".equals(e.kind))
                    entries.add(e);
            Map<Integer, Integer> sent = commentary ? session.commentarySent : session.detailsSent;
            int from = whole ? 0 : sent.getOrDefault(m.id, 0);
            sent.put(m.id, entries.size());
            if (whole) {
                a.elements.add(row(m));
                a.elements.add(tableRow(new String[] {"Minute", "" + Math.max(0, data.minute(m))}, new int[] {70, 30}));
            }
            for (int i = entries.size() - 1; i >= from; i--) {
                ScoresData.Event e = entries.get(i);
                if (commentary)
                    a.elements.add(Arrays.asList(20, i % 2 == 0 ? 0xffffff : 0xeeeeee, 0x000000, e.minute + "'", e.text));
                else
                    a.elements.add(Arrays.asList(10, i % 2 == 0 ? 0xffffff : 0xeeeeee, 0x000000, e.minute + "'",
                        new Png(8, 8, "goal".equals(e.kind) ? 0x00aa00 : "red".equals(e.kind) ? 0xdd0000 : 0xffdd00),
                        player(e) + " (" + name(e.home ? m.home : m.away) + ")", null, goalsUpTo(events, e)));
            }
            break;
        }
        case 9: {
            a.elements.add(row(m));
            String[] kinds = {"goal", "shot", "yellow", "red"};
            String[] names = {"Goals", "Shots", "Yellow cards", "Red cards"};
            for (int k = 0; k < kinds.length; k++) {
                int[] n = new int[2];
                for (ScoresData.Event e : events)
                    if (kinds[k].equals(e.kind) || k == 1 && "goal".equals(e.kind))
                        n[e.home ? 0 : 1]++;
                int total = Math.max(1, n[0] + n[1]);
                a.elements.add(tableRow(new String[] {names[k]}, new int[] {100}));
                a.elements.add(Arrays.asList(16, 0xffffff, 0x000000, "" + n[0], "" + n[1], n[0] * 100 / total,
                    n[1] * 100 / total, 0x336633, 0xff9001, 60, 0xcccccc));
            }
            break;
        }
        case 13:
            for (int team : new int[] {m.home, m.away}) {
                a.elements.add(column(team, name(team), "", "", ""));
                for (ScoresData.Player p : data.players.values())
                    if (p.team == team)
                        a.elements.add(column(team, p.number + " " + p.name, p.position, "", ""));
            }
            break;
        default:
            // Each team's shots (goals among them) counted by zone of the pitch, from the shooter's
            // position: forwards shoot from near the goal, midfielders from the edge of the box.
            a.elements.add(row(m));
            for (boolean home : new boolean[] {true, false}) {
                int[] counts = new int[8];
                for (ScoresData.Event e : events)
                    if (e.home == home && ("shot".equals(e.kind) || "goal".equals(e.kind))) {
                        String position = data.players.containsKey(e.player) ? data.players.get(e.player).position : "MF";
                        counts[("FW".equals(position) ? 0 : "MF".equals(position) ? 3 : 5) + e.minute % 3]++;
                    }
                a.elements.add(tableRow(new String[] {name(home ? m.home : m.away)}, new int[] {100}));
                int[] colors = new int[8];
                Arrays.fill(colors, home ? 0x336633 : 0xff9001);
                a.elements.add(Arrays.asList(18, 0xffffff, null, 0xffffff, counts, colors, 0xcccccc));
            }
            break;
        }
        return a;
    }

    String player(ScoresData.Event e) {
        return data.players.containsKey(e.player) ? data.players.get(e.player).name : "";
    }

    /** The score after the goals up to and including this event, or "" for other events. */
    static String goalsUpTo(List<ScoresData.Event> events, ScoresData.Event last) {
        if (!"goal".equals(last.kind))
            return "";
        int[] score = new int[2];
        for (ScoresData.Event e : events) {
            if ("goal".equals(e.kind))
                score[e.home ? 0 : 1]++;
            if (e == last)
                break;
        }
        return score[0] + "-" + score[1];
    }

    /** TableRowItem (type 9) without a link. */
    static List<Object> tableRow(String[] cells, int[] widths) {
        int[] aligns = new int[cells.length];
        aligns[cells.length - 1] = cells.length > 1 ? 2 : 1;
        return Arrays.asList(9, 0xdddddd, 0x000000, null, null, cells, aligns, widths, 0xcccccc, -1, -1, -1, "");
    }

    /**
     * ColumnItem (type 19) of a team, its data {12, team id} for Player Statistics. Only a row with
     * detail lines (tab-separated label and figure) takes the focus, and Expand shows them.
     */
    static List<Object> column(int team, String left, String middle, String right, String details) {
        return Arrays.asList(19, 0, Arrays.asList(12, team), 0xffffff, 0x000000, null,
            new Object[] {left, middle, right}, new int[] {0, 1, 2}, new int[] {60, 20, 20}, null, null, 2, details, 0,
            0xcccccc, 0xff9001);
    }

    /** A league ChoiceItem that reloads the form, and a ChoiceItem of that league's teams. */
    Answer chooser(Client client, List<String> args) {
        int league = args.size() > 1 ? Integer.parseInt(args.get(args.size() - 1))
            : client.team != 0 ? data.teams.get(client.team).league : data.leagues.keySet().iterator().next();
        List<String> leagueNames = new ArrayList<>(), leagueIds = new ArrayList<>();
        for (Map.Entry<Integer, String> l : data.leagues.entrySet()) {
            leagueNames.add(l.getValue());
            leagueIds.add("" + l.getKey());
        }
        List<String> teamNames = new ArrayList<>(), teamIds = new ArrayList<>();
        for (ScoresData.Team t : data.teams.values())
            if (t.league == league) {
                teamNames.add(t.name);
                teamIds.add("" + t.id);
            }
        Answer a = new Answer(0, "");
        a.elements.add(choice("League", league, leagueNames, leagueIds, 7));
        a.elements.add(choice("Team", client.team, teamNames, teamIds, 2));
        return a;
    }

    /**
     * ChoiceItem (type 11). Flags: 1 leaves its value out of the form's inputs, 2 selects by
     * value, 4 reloads the form on every change.
     */
    static List<Object> choice(String label, int selected, List<String> names, List<String> values, int flags) {
        return Arrays.asList(11, 0xffffff, 0x000000, label, 1, null, null, null, 0x000000, 0x336633, selected,
            names.toArray(new String[0]), values.toArray(new Object[0]), 0xcccccc, 0xff9001, -1, -1, flags);
    }

    /** GroupItem (type 6) of a competition: starts expanded, at the top level. */
    List<Object> group(int league) {
        return Arrays.asList(6, null, null, data.leagues.get(league), null, 0x336633, 0xffffff, 0, null, null, 1,
            GROUP_IDS + league, 0, 0xcccccc, 0xff9001);
    }

    /**
     * TwoLineItem (type 8) of a match, in its competition's group: the score once it has kicked
     * off, else the kick-off time. Flags name the match pages it has (4 commentary, 8 details,
     * 0x10 statistics, 0x20 line-up, 0x80 shots).
     */
    List<Object> row(ScoresData.Match m) {
        boolean started = data.minute(m) >= 0;
        int[] s = data.score(m);
        return Arrays.asList(8, null, name(m.home), name(m.away), started ? "" + s[0] : "", started ? "" + s[1] : "",
            "", "", started ? "" : time(data.kickoffTime(m)), 0xffffff, 0x000000, m.id, GROUP_IDS + m.league,
            null, new Png(6, 6, 0xff9001), started ? 0xBC : 0x20, 0xcccccc, 0xff9001, -1, -1);
    }

    String name(int team) {
        return data.teams.get(team).name;
    }

    static Png crest(int team) {
        return new Png(14, 14, 0x100000 * (team % 16) + 0x3366);
    }

    static String time(long millis) {
        return new SimpleDateFormat("HH:mm").format(new Date(millis));
    }
}
