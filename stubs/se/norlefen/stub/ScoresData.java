package se.norlefen.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the scores server's database: the leagues, teams, players, matches, match events,
 * news and pending messages of stubs/scores-data.txt, and the clock that runs the matches from
 * their kick-off times, counted from this object's creation.
 */
public class ScoresData {
    public static class Team { public int id, league; public String name; }
    public static class Player { public int id, team, number; public String name, position; }
    public static class Match { public int id, league, home, away, kickoff; }
    public static class Event { public int match, minute, player; public String kind, text; public boolean home; }
    public static class News { public int id, team; public String title, story; }

    public final Map<Integer, String> leagues = new LinkedHashMap<>();
    public final Map<Integer, Team> teams = new LinkedHashMap<>();
    public final Map<Integer, Player> players = new LinkedHashMap<>();
    public final List<Match> matches = new ArrayList<>();
    public final List<Event> events = new ArrayList<>();
    public final List<News> news = new ArrayList<>();
    /** Pending messages by client id: text and link. */
    public final Map<String, String[]> messages = new LinkedHashMap<>();
    /** Browser pages by id: title and text. */
    public final Map<Integer, String[]> pages = new LinkedHashMap<>();
    public final long start = System.currentTimeMillis();
    /** Minutes the clock has been moved on by advance(). */
    protected int advanced = 0;
    public final double secondsPerMinute = Double.parseDouble(System.getProperty("stub.secondsPerMinute", "2"));

    public static ScoresData load() throws IOException {
        ScoresData d = new ScoresData();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                ScoresData.class.getResourceAsStream("/scores-data.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                String[] f = line.split("\\|", -1);
                switch (f[0]) {
                case "league": d.leagues.put(i(f[1]), f[2]); break;
                case "team": { Team t = new Team(); t.id = i(f[1]); t.league = i(f[2]); t.name = f[3]; d.teams.put(t.id, t); break; }
                case "player": {
                    Player p = new Player(); p.id = i(f[1]); p.team = i(f[2]); p.number = i(f[3]); p.name = f[4]; p.position = f[5];
                    d.players.put(p.id, p); break;
                }
                case "match": {
                    Match m = new Match(); m.id = i(f[1]); m.league = i(f[2]); m.home = i(f[3]); m.away = i(f[4]); m.kickoff = i(f[5]);
                    d.matches.add(m); break;
                }
                case "event": {
                    Event e = new Event(); e.match = i(f[1]); e.minute = i(f[2]); e.kind = f[3]; e.home = "H".equals(f[4]);
                    e.player = i(f[5]); e.text = f[6]; d.events.add(e); break;
                }
                case "news": {
                    News n = new News(); n.id = i(f[1]); n.team = i(f[2]); n.title = f[3]; n.story = f[4];
                    d.news.add(n); break;
                }
                case "message": d.messages.put(f[1], new String[] {f[2], f[3]}); break;
                case "page": d.pages.put(i(f[1]), new String[] {f[2], f[3]}); break;
                default: throw new IOException("unknown line: " + line);
                }
            }
        }
        return d;
    }

    private static int i(String s) {
        return Integer.parseInt(s.trim());
    }

    /** Match minutes since the server started. */
    public synchronized int clock() {
        return advanced + (int) ((System.currentTimeMillis() - start) / (secondsPerMinute * 1000));
    }

    /** Moves the clock on, as if the minutes had passed. */
    public synchronized void advance(int minutes) {
        advanced += minutes;
    }

    /** Minutes played: negative before kick-off, at most 90. */
    public int minute(Match m) {
        return Math.min(90, clock() - m.kickoff);
    }

    public boolean live(Match m) {
        int minute = clock() - m.kickoff;
        return minute >= 0 && minute < 90;
    }

    public boolean finished(Match m) {
        return clock() - m.kickoff >= 90;
    }

    /** The match's events up to now, in order. */
    public List<Event> events(Match m) {
        List<Event> list = new ArrayList<>();
        int minute = minute(m);
        for (Event e : events)
            if (e.match == m.id && e.minute <= minute)
                list.add(e);
        return list;
    }

    public int[] score(Match m) {
        int[] score = new int[2];
        for (Event e : events(m))
            if ("goal".equals(e.kind))
                score[e.home ? 0 : 1]++;
        return score;
    }

    public Match match(int id) {
        for (Match m : matches)
            if (m.id == id)
                return m;
        return null;
    }

    /** Wall-clock time of the kick-off. */
    public long kickoffTime(Match m) {
        return start + (long) (m.kickoff * secondsPerMinute * 1000);
    }
}
