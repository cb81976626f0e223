/*
 * Every handler is synchronized on the store and works on one shared map of Player records, keyed
 * by playerId(): the Facebook id unless it is missing, empty or "0", else the session id, else
 * "0". GameServer's router passes each Request to one handler, which answers with a Gson-built
 * Response. Most handlers create the player through player(), but getStats and event use find(),
 * so an unknown player gets zero counts or unowned decks without a record being added. Stats and
 * the leaderboard share count(), which sums each of the two Counts lists over a UTC window from
 * weekStart or monthStart and takes the larger sum. The deck and event handlers read JSON from
 * DataFiles through text(); a missing file becomes "{}", and object() turns text that does not
 * parse into an empty object.
 */
package com.solvavex.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in server (stubs/): what the app posts, kept in memory per player, and the answers read
 * from it. A player is keyed by Facebook id, or by session id when the app sends none ("0").
 *
 * <ul>
 * <li>POST api-sync (login: facebook_id, access_token) answers {@code error:false}, a numeric
 * {@code user_id} for the player and {@code new_user}. POST api-sync with type=2 is a game result
 * (is_win, tournament_stage, tournament_won...), kept and counted.</li>
 * <li>POST api/v2/MobileStats keeps {@code data.game_results}: its numeric fields named
 * games_played, games_won, games_won_4k, tourneys_played, tourneys_won are added up per player.
 * GET api/v2/MobileStats answers {@code {"data":{"stats":{...}}}} with every StatsApiHelper.StatsKey
 * (this week / last week / this month / last month by server time, UTC, weeks from Monday). Each
 * count is the larger of the MobileStats sum and the count of api-sync game results, so a game
 * sent both ways counts once.</li>
 * <li>GET api-leaderboard/ ranks players by tourneys won this week.</li>
 * <li>POST api/v2/MobileSync: queryOnly=true answers {@code has_data}; an upload stores the values
 * (the first upload as totals, later ones as changes) and answers them.</li>
 * <li>POST MobilePrefsUpload, MobileFeedback: kept. MobileDeck: decks owned and active per player,
 * from the catalogue api/v2/decks.json (a deck with "store": false, such as the event's, is listed
 * only once owned); a POST with action purchase/activate changes them. MobileEvent:
 * api/v2/MobileEvent.json with each deck's {@code owned} filled in.</li>
 * </ul>
 */
public class GameStore {
    static final String[] COUNTS = {"games_played", "games_won", "games_won_4k", "tourneys_played", "tourneys_won"};
    private static final long WEEK = TimeUnit.DAYS.toMillis(7);

    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<Map<String, String>> purchases = new ArrayList<>();
    private int nextUserId = 1001;

    /**
     * One player's stored data. Fields are public for tests; read them under the store's lock.
     */
    public static class Player {
        public final String id;
        public String userId;
        public String facebookId;
        public String sessionId;
        public String displayName;
        public final List<Map<String, String>> gameResults = new ArrayList<>();
        public final List<Counts> statsPosts = new ArrayList<>();
        public final List<Counts> resultCounts = new ArrayList<>();
        public JsonObject syncGlobal;
        public final Map<String, JsonObject> syncDevices = new LinkedHashMap<>();
        public String prefs;
        public final List<String> feedback = new ArrayList<>();
        public final Set<Integer> ownedDecks = new LinkedHashSet<>();
        /** Friends who accepted the player's invitation; answered once, on the next login sync. */
        public final List<String> acceptedInvitations = new ArrayList<>();
        public Integer activeDeck;
        public int worldTourLevel = 1;
        /**
         * City id to {stars, cleared (0/1)}.
         */
        public final Map<Integer, int[]> worldTourCities = new TreeMap<>();

        Player(String id) {
            this.id = id;
        }
    }

    /**
     * Counts sent at one time.
     */
    public static class Counts {
        public final long time;
        public final Map<String, Integer> values = new LinkedHashMap<>();

        Counts(long time) {
            this.time = time;
        }

        int get(String key) {
            Integer v = values.get(key);
            return v == null ? 0 : v;
        }
    }

    public synchronized Player player(String id) {
        Player p = players.get(id);
        if (p == null) {
            p = new Player(id);
            players.put(id, p);
        }
        return p;
    }

    public synchronized Player find(String id) {
        return players.get(id);
    }

    public synchronized List<Map<String, String>> getPurchases() {
        return new ArrayList<>(purchases);
    }

    static String playerId(String facebookId, String sessionId) {
        if (facebookId != null && !facebookId.isEmpty() && !facebookId.equals("0")) {
            return facebookId;
        }
        return sessionId == null || sessionId.isEmpty() ? "0" : sessionId;
    }

    // ---- api-sync

    synchronized Response sync(Request r) {
        String fb = r.form("facebook_id");
        if (fb == null || fb.isEmpty() || fb.equals("0")) {
            return Response.json("{\"error\":true,\"message\":\"no facebook_id\"}");
        }
        Player p = player(fb);
        p.facebookId = fb;
        if ("2".equals(r.form("type"))) {
            p.gameResults.add(r.getForm());
            Counts c = new Counts(r.getTime());
            c.values.put("games_played", 1);
            c.values.put("games_won", "1".equals(r.form("is_win")) ? 1 : 0);
            c.values.put("tourneys_played", "1".equals(r.form("tournament_stage")) ? 1 : 0);
            c.values.put("tourneys_won", "1".equals(r.form("tournament_won")) ? 1 : 0);
            p.resultCounts.add(c);
            return Response.json("{\"error\":false}");
        }
        boolean newUser = p.userId == null;
        if (newUser) {
            p.userId = String.valueOf(nextUserId++);
        }
        JsonObject out = new JsonObject();
        out.addProperty("error", false);
        out.addProperty("user_id", p.userId);
        out.addProperty("new_user", newUser);
        if (!p.acceptedInvitations.isEmpty()) {
            JsonArray accepted = new JsonArray();
            for (String friend : p.acceptedInvitations) {
                accepted.add(friend);
            }
            out.add("invitation_accepted", accepted);
            p.acceptedInvitations.clear();
        }
        return Response.json(out);
    }

    /** A friend (Facebook id) accepted the player's invitation: told on the player's next login sync. */
    public synchronized void acceptInvitation(String facebookId, String friendId) {
        player(facebookId).acceptedInvitations.add(friendId);
    }

    synchronized Response purchase(Request r) {
        purchases.add(r.getForm());
        return Response.json("{\"success\":false}");
    }

    // ---- MobileStats

    synchronized Response postStats(Request r) {
        JsonObject data = object(r.form("data"));
        String fb = string(data, "facebook_id");
        String session = string(data, "session_id");
        Player p = player(playerId(fb, session));
        if (fb != null && !fb.equals("0")) {
            p.facebookId = fb;
        }
        if (session != null) {
            p.sessionId = session;
        }
        String name = string(data, "display_name");
        if (name != null && !name.equals("anonymous")) {
            p.displayName = name;
        }
        Counts c = new Counts(r.getTime());
        JsonElement results = data.get("game_results");
        if (results != null && results.isJsonObject()) {
            for (String key : COUNTS) {
                JsonElement v = results.getAsJsonObject().get(key);
                if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
                    c.values.put(key, v.getAsInt());
                }
            }
        }
        p.statsPosts.add(c);
        JsonObject out = new JsonObject();
        out.addProperty("status", 200);
        out.addProperty("timestamp", r.getTime() / 1000);
        out.addProperty("err_msg", "");
        return Response.json(out);
    }

    synchronized Response getStats(Request r) {
        Player p = find(playerId(r.query("fbID"), r.query("client_session")));
        long now = r.getTime();
        long week = weekStart(now);
        long month = monthStart(now, 0);
        JsonObject stats = new JsonObject();
        stats.addProperty("tourneys_played", count(p, "tourneys_played", 0, Long.MAX_VALUE));
        stats.addProperty("tourneys_won", count(p, "tourneys_won", 0, Long.MAX_VALUE));
        stats.addProperty("tourneys_played_week_0", count(p, "tourneys_played", week, Long.MAX_VALUE));
        stats.addProperty("tourneys_won_week_0", count(p, "tourneys_won", week, Long.MAX_VALUE));
        stats.addProperty("tourneys_played_week_1", count(p, "tourneys_played", week - WEEK, week));
        stats.addProperty("tourneys_won_week_1", count(p, "tourneys_won", week - WEEK, week));
        stats.addProperty("tourneys_played_month_0", count(p, "tourneys_played", month, Long.MAX_VALUE));
        stats.addProperty("tourneys_won_month_0", count(p, "tourneys_won", month, Long.MAX_VALUE));
        stats.addProperty("tourneys_played_month_1", count(p, "tourneys_played", monthStart(now, 1), month));
        stats.addProperty("tourneys_won_month_1", count(p, "tourneys_won", monthStart(now, 1), month));
        stats.addProperty("games_played", count(p, "games_played", 0, Long.MAX_VALUE));
        stats.addProperty("games_won", count(p, "games_won", 0, Long.MAX_VALUE));
        stats.addProperty("games_won_4k", count(p, "games_won_4k", 0, Long.MAX_VALUE));
        JsonObject data = new JsonObject();
        data.add("stats", stats);
        JsonObject out = new JsonObject();
        out.addProperty("status", 200);
        out.add("data", data);
        return Response.json(out);
    }

    /**
     * The player's count of key in [from, to): the larger of the MobileStats sum and the api-sync
     * result count.
     */
    static int count(Player p, String key, long from, long to) {
        if (p == null) {
            return 0;
        }
        return Math.max(sum(p.statsPosts, key, from, to), sum(p.resultCounts, key, from, to));
    }

    private static int sum(List<Counts> list, String key, long from, long to) {
        int total = 0;
        for (Counts c : list) {
            if (c.time >= from && c.time < to) {
                total += c.get(key);
            }
        }
        return total;
    }

    /**
     * Monday 00:00 UTC of the week holding millis.
     */
    static long weekStart(long millis) {
        LocalDate day = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate();
        return day.minusDays(day.getDayOfWeek().getValue() - 1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    static long monthStart(long millis, int monthsBack) {
        LocalDate day = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate();
        return day.withDayOfMonth(1).minusMonths(monthsBack).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    // ---- api-leaderboard

    private static class Row {
        final Player player;
        final int wins;
        int rank;

        Row(Player player, int wins) {
            this.player = player;
            this.wins = wins;
        }
    }

    /**
     * Players with tourney wins in [from, to), most wins first; me is added last with 0 wins when
     * absent.
     */
    private List<Row> ranking(long from, long to, String me) {
        List<Row> rows = new ArrayList<>();
        boolean hasMe = false;
        for (Player p : players.values()) {
            int wins = count(p, "tourneys_won", from, to);
            if (wins > 0) {
                rows.add(new Row(p, wins));
                hasMe |= p.id.equals(me);
            }
        }
        rows.sort(Comparator.comparingInt((Row row) -> -row.wins).thenComparing(row -> row.player.id));
        if (!hasMe) {
            rows.add(new Row(player(me), 0));
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).rank = i + 1;
        }
        return rows;
    }

    synchronized Response leaderboard(Request r) {
        String session = r.query("sessionID");
        String me = playerId(r.query("fbID"), session);
        Player mine = player(me);
        if (session != null && !session.isEmpty()) {
            mine.sessionId = session;
        }
        long now = r.getTime();
        long week = weekStart(now);
        int above = number(r.query("extra_above"));
        int below = number(r.query("extra_below"));
        List<Row> rows = ranking(week, week + WEEK, me);
        int mineIndex = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).player.id.equals(me)) {
                mineIndex = i;
            }
        }
        JsonArray list = new JsonArray();
        for (int i = 0; i < rows.size(); i++) {
            String type;
            if (i == mineIndex) {
                type = "current";
            } else if (i < 3) {
                type = "top";
            } else if (i < mineIndex && i >= mineIndex - above) {
                type = "above";
            } else if (i > mineIndex && i <= mineIndex + below) {
                type = "below";
            } else {
                continue;
            }
            list.add(row(rows.get(i), type));
        }
        JsonObject out = new JsonObject();
        out.add("players", list);
        out.addProperty("remainingTime", (week + WEEK - now) / 1000);
        out.addProperty("week_number", Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
        if ("true".equals(r.query("old_rank"))) {
            for (Row row : ranking(week - WEEK, week, me)) {
                if (row.player.id.equals(me) && row.wins > 0) {
                    out.add("old_rank", row(row, "current"));
                }
            }
        }
        out.addProperty("magicReward", 5);
        out.addProperty("cached", false);
        out.addProperty("status", 200);
        out.addProperty("timestamp", now / 1000);
        return Response.json(out);
    }

    private static JsonObject row(Row row, String type) {
        Player p = row.player;
        JsonObject o = new JsonObject();
        o.addProperty("rank", String.valueOf(row.rank));
        o.addProperty("score", String.valueOf(row.wins));
        o.addProperty("displayName", p.displayName != null ? p.displayName : "Player");
        o.addProperty("rankType", type);
        o.addProperty("fbID", p.facebookId != null ? p.facebookId : "");
        o.addProperty("uuid", p.sessionId != null ? p.sessionId : "");
        return o;
    }

    // ---- MobileSync

    private static final String[] SYNC_ADDED = {"games_played", "tourney_wins"};
    private static final String[] SYNC_SET = {"paying_status", "ai_level"};

    synchronized Response mobileSync(Request r) {
        String fbId = r.form("fbID") != null ? r.form("fbID") : "0";
        Player p = player(playerId(fbId, r.form("client_session")));
        if ("true".equals(r.form("queryOnly"))) {
            JsonObject data = new JsonObject();
            data.addProperty("has_data", p.syncGlobal != null);
            JsonObject out = new JsonObject();
            out.add("data", data);
            return Response.json(out);
        }
        JsonObject sent = object(r.form("data"));
        String deviceId = string(sent, "device_id") != null ? string(sent, "device_id") : "";
        boolean first = p.syncGlobal == null;
        if (first) {
            p.syncGlobal = new JsonObject();
            for (String key : SYNC_ADDED) {
                p.syncGlobal.addProperty(key, integer(sent, key));
            }
            p.syncGlobal.addProperty("first_install_version", integer(sent, "first_install_version"));
        } else {
            for (String key : SYNC_ADDED) {
                p.syncGlobal.addProperty(key, integer(p.syncGlobal, key) + integer(sent, key));
            }
            int version = integer(sent, "first_install_version");
            int stored = integer(p.syncGlobal, "first_install_version");
            p.syncGlobal.addProperty("first_install_version", stored == 0 ? version : version == 0 ? stored : Math.min(stored, version));
        }
        for (String key : SYNC_SET) {
            p.syncGlobal.addProperty(key, integer(sent, key));
        }
        JsonObject device = p.syncDevices.get(deviceId);
        if (device == null) {
            device = new JsonObject();
            device.addProperty("magic_free", integer(sent, "magic_free"));
            device.addProperty("magic_purchased", integer(sent, "magic_purchased"));
            p.syncDevices.put(deviceId, device);
        } else {
            device.addProperty("magic_free", integer(device, "magic_free") + integer(sent, "magic_free"));
            device.addProperty("magic_purchased", integer(device, "magic_purchased") + integer(sent, "magic_purchased"));
        }
        long since = sent.has("time_since_install") ? sent.get("time_since_install").getAsLong() : 0;
        long storedSince = device.has("time_since_install") ? device.get("time_since_install").getAsLong() : 0;
        device.addProperty("time_since_install", Math.max(since, storedSince));
        JsonObject data = new JsonObject();
        data.add("device", device.deepCopy());
        data.add("global", p.syncGlobal.deepCopy());
        data.addProperty("magic_down_enabled", false);
        JsonObject out = new JsonObject();
        out.addProperty("status", 200);
        out.add("data", data);
        return Response.json(out);
    }

    // ---- MobilePrefsUpload, MobileFeedback

    synchronized Response prefs(Request r) {
        player(playerId(r.query("fbID"), r.query("client_session"))).prefs = r.form("data");
        return Response.json("{\"status\":200}");
    }

    synchronized Response feedback(Request r) {
        String raw = r.form("data");
        JsonObject data = object(raw);
        player(playerId(string(data, "facebookId"), string(data, "sessionId"))).feedback.add(raw);
        return Response.json("{\"status\":200}");
    }

    // ---- MobileDeck, MobileEvent

    synchronized Response deck(Request r, DataFiles files, String base) throws IOException {
        JsonObject catalogue = object(text(files, "/api/v2/decks.json", base, r.getTime()));
        JsonArray decks = catalogue.has("decks") ? catalogue.getAsJsonArray("decks") : new JsonArray();
        Player p = player(playerId(r.query("fbID"), r.query("client_session")));
        if (p.activeDeck == null) {
            for (JsonElement e : decks) {
                if (e.getAsJsonObject().has("owned") && e.getAsJsonObject().get("owned").getAsBoolean()) {
                    p.ownedDecks.add(e.getAsJsonObject().get("deck_id").getAsInt());
                }
            }
            p.activeDeck = catalogue.has("default") ? catalogue.get("default").getAsInt() : 0;
        }
        if (r.isPost()) {
            JsonObject sent = object(r.form("data"));
            int deckId = number(string(sent, "package_id"));
            if ("purchase".equals(string(sent, "action"))) {
                p.ownedDecks.add(deckId);
            } else if ("activate".equals(string(sent, "action")) && p.ownedDecks.contains(deckId)) {
                p.activeDeck = deckId;
            }
            return Response.json("{\"status\":200}");
        }
        JsonArray owned = new JsonArray();
        JsonArray store = new JsonArray();
        for (JsonElement e : decks) {
            JsonObject deck = e.getAsJsonObject().deepCopy();
            int id = deck.get("deck_id").getAsInt();
            boolean inStore = !deck.has("store") || deck.remove("store").getAsBoolean();
            deck.addProperty("owned", p.ownedDecks.contains(id));
            deck.addProperty("active", p.activeDeck == id);
            if (p.ownedDecks.contains(id)) {
                owned.add(deck);
            } else if (inStore) {
                store.add(deck);
            }
        }
        JsonObject lists = new JsonObject();
        lists.add("owned_decks", owned);
        lists.add("deck_store", store);
        JsonObject data = new JsonObject();
        data.add("decks", lists);
        JsonObject out = new JsonObject();
        out.addProperty("status", 200);
        out.add("data", data);
        return Response.json(out);
    }

    synchronized Response event(Request r, DataFiles files, String base) throws IOException {
        JsonObject answer = object(text(files, "/api/v2/MobileEvent.json", base, r.getTime()));
        Player p = find(playerId(r.query("fbID"), r.query("client_session")));
        JsonElement data = answer.get("data");
        if (data != null && data.isJsonObject() && data.getAsJsonObject().has("event")) {
            JsonObject event = data.getAsJsonObject().getAsJsonObject("event");
            if (event.has("decks")) {
                for (JsonElement e : event.getAsJsonArray("decks")) {
                    int id = e.getAsJsonObject().get("deck_id").getAsInt();
                    e.getAsJsonObject().addProperty("owned", p != null && p.ownedDecks.contains(id));
                }
            }
        }
        return Response.json(answer);
    }

    // ---- helpers

    static String text(DataFiles files, String path, String base, long now) throws IOException {
        byte[] bytes = files.read(path, base, now);
        return bytes == null ? "{}" : new String(bytes, StandardCharsets.UTF_8);
    }

    static JsonObject object(String json) {
        try {
            JsonElement e = JsonParser.parseString(json == null ? "{}" : json);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int integer(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            return e == null || e.isJsonNull() ? 0 : e.getAsInt();
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    static int number(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
