// A local stand-in for TheSportsDB's free events-by-day API (https://www.thesportsdb.com, system
// property nova.sportsdb.url), used by the start command and the tests. It answers
// GET /api/v1/json/<key>/eventsday.php?d=yyyy-MM-dd&s=<sport> from stubs/data/events.txt, whose
// events are placed relative to today (UTC), e.g. offset 0 is today and 1 is tomorrow.
// Like the real service, a day or sport without events gives {"events":null}.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SportsEvents extends Stub {
    private final List<String[]> events;

    public SportsEvents(int port) throws IOException {
        this(port, home());
    }

    /** dir is the stubs directory holding data/events.txt. */
    public SportsEvents(int port, Path dir) throws IOException {
        super(port);
        events = records(dir.resolve("data/events.txt"));
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().matches("/api/v1/json/[^/]+/eventsday\\.php")) {
            json(ex, 404, obj("error", "Not found."));
            return;
        }
        Map<String, String> q = query(ex);
        String sport = q.getOrDefault("s", "");
        LocalDate day;
        try {
            day = LocalDate.parse(q.getOrDefault("d", ""));
        } catch (DateTimeParseException e) {
            json(ex, 200, obj("events", null));
            return;
        }
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < events.size(); i++) {
            // offset, time, sport, league, home, away[, event]
            String[] e = events.get(i);
            if (!today.plusDays(Long.parseLong(e[0])).equals(day) || !(sport.isEmpty() || e[2].equalsIgnoreCase(sport))) continue;
            String home = e[4].equals("-") ? null : e[4], away = e[5].equals("-") ? null : e[5];
            String name = e.length > 6 && !e[6].isEmpty() ? e[6] : home + " vs " + away;
            out.add(obj("idEvent", String.valueOf(2000000 + i), "strEvent", name, "strSport", e[2], "strLeague", e[3],
                    "strHomeTeam", home, "strAwayTeam", away, "dateEvent", day.toString(), "strTime", e[1],
                    "strTimestamp", day + "T" + e[1]));
        }
        json(ex, 200, obj("events", out.isEmpty() ? null : arr(out)));
    }
}
