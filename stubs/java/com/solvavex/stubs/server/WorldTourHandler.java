package com.solvavex.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Stand-in server (stubs/): world-tour progress sync. The app's code names no endpoint for it;
 * this is the contract its WorldTourApiHelper is written to.
 *
 * <pre>
 * POST {GAME_API}api-worldtour?type=POST&amp;version=..&amp;platform=..   (as ApiHelper.createBaseUrl builds it)
 * form (application/x-www-form-urlencoded):
 *   facebook_id  the player's Facebook id (required; empty or "0" answers error:true)
 *   user_id      the api-sync user_id (optional, not checked)
 *   level        the player's user level, int
 *   cities       JSON array of the unsynced progress, e.g. [{"id":3,"stars":2,"cleared":true}] ("[]" when none)
 * answer:
 *   {"error":false,
 *    "userLevel":4,                      max of every level posted for the player
 *    "maxLevel":60,                      30 per archive held (15 cities x 2 countries)
 *    "maxArchives":2,                    archive_1.. archive_N on the CDN, counted from 1
 *    "cities":[{"id":3,"stars":2,"cleared":true}],   all progress stored for the player
 *    "archives":[{"id":1,"version":1},{"id":2,"version":1}]}
 *   or {"error":true,"message":".."}
 * </pre>
 *
 * Progress merges as the app merges it: stars never go down, cleared stays true. An archive's
 * version is the number in a version.txt in its folder, else 1.
 */
class WorldTourHandler {
    static final String ARCHIVE_DIR = "/release-1/static/images/mobile/worldtour/";
    static final String ARCHIVE_PREFIX = "archive_";
    static final int CITIES_PER_ARCHIVE = 30;

    private final GameStore store;
    private final DataFiles files;

    WorldTourHandler(GameStore store, DataFiles files) {
        this.store = store;
        this.files = files;
    }

    Response handle(Request r) throws IOException {
        String fb = r.form("facebook_id");
        if (fb == null || fb.isEmpty() || fb.equals("0")) {
            return Response.json("{\"error\":true,\"message\":\"no facebook_id\"}");
        }
        JsonArray cities = new JsonArray();
        int userLevel;
        synchronized (store) {
            GameStore.Player p = store.player(fb);
            p.facebookId = fb;
            p.worldTourLevel = Math.max(p.worldTourLevel, GameStore.number(r.form("level")));
            JsonElement sent;
            try {
                sent = JsonParser.parseString(r.form("cities") == null ? "[]" : r.form("cities"));
            } catch (RuntimeException e) {
                return Response.json("{\"error\":true,\"message\":\"cities is not JSON\"}");
            }
            if (sent.isJsonArray()) {
                for (JsonElement e : sent.getAsJsonArray()) {
                    JsonObject city = e.getAsJsonObject();
                    if (!city.has("id")) {
                        continue;
                    }
                    int id = city.get("id").getAsInt();
                    int[] stored = p.worldTourCities.get(id);
                    if (stored == null) {
                        stored = new int[2];
                        p.worldTourCities.put(id, stored);
                    }
                    stored[0] = Math.max(stored[0], GameStore.integer(city, "stars"));
                    if (city.has("cleared") && !city.get("cleared").isJsonNull() && city.get("cleared").getAsBoolean()) {
                        stored[1] = 1;
                    }
                }
            }
            userLevel = p.worldTourLevel;
            for (Map.Entry<Integer, int[]> e : p.worldTourCities.entrySet()) {
                JsonObject city = new JsonObject();
                city.addProperty("id", e.getKey());
                city.addProperty("stars", e.getValue()[0]);
                city.addProperty("cleared", e.getValue()[1] == 1);
                cities.add(city);
            }
        }
        int archives = files.countArchives(ARCHIVE_DIR, ARCHIVE_PREFIX);
        JsonArray versions = new JsonArray();
        for (int i = 1; i <= archives; i++) {
            JsonObject archive = new JsonObject();
            archive.addProperty("id", i);
            archive.addProperty("version", version(i));
            versions.add(archive);
        }
        JsonObject out = new JsonObject();
        out.addProperty("error", false);
        out.addProperty("userLevel", userLevel);
        out.addProperty("maxLevel", archives * CITIES_PER_ARCHIVE);
        out.addProperty("maxArchives", archives);
        out.add("cities", cities);
        out.add("archives", versions);
        return Response.json(out);
    }

    private int version(int index) throws IOException {
        File file = files.resolve(ARCHIVE_DIR + ARCHIVE_PREFIX + index + "/version.txt");
        if (file != null && file.isFile()) {
            return GameStore.number(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        return 1;
    }
}
