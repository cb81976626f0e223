/*
 * Tests each world-tour store in isolation. It writes and reads progress rows through
 * WorldTourDbHelper, parses data.json text through WorldTourMock.fromJson, and sends a progress
 * request through WorldTourApiHelper to the test server.
 */
package com.solvavex.solitaire.worldtour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.worldtour.model.CityInfo;
import com.solvavex.solitaire.worldtour.model.WorldTourMock;
import com.solvavex.solitaire.worldtour.model.WorldTourPlayerInfo;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The world tour's stores and sync: progress in worldtour.db, the archive's data.json, the progress sync. */
public class WorldTourRulesTest extends WorldTourTestBase {

    @Test
    public void progressKeepsTheBestStarsAndTheClearedFlagAndKnowsWhatIsUnsynced() {
        WorldTourDbHelper db = new WorldTourDbHelper(context());
        // The last argument sets whether rows count as synced. Trace: city 2 is written only with
        // 1, while city 1 is last written with 0, so city 1 alone comes back as unsynced below.
        db.updateProgress(List.of(city(1, 3, true), city(2, 1, true)), "fb1", 1);
        db.updateProgress(List.of(city(1, 1, false)), "fb1", 0);  // a worse result later
        WorldTourPlayerInfo all = new WorldTourPlayerInfo();
        db.getAllProgress("fb1", all);
        // Stars stay 3 and cleared stays true after the later write of 1 star, not cleared.
        assertEquals(3, (int) all.getCityMap().get(1).getStars());
        assertTrue(all.getCityMap().get(1).isCleared());
        assertEquals("fb1", all.getFacebookId());

        WorldTourPlayerInfo unsynced = new WorldTourPlayerInfo();
        db.getAllCityInfosNotSynced("fb1", unsynced);
        // Copying the key set gives a List to compare; with one key, order cannot matter.
        assertEquals(List.of(1), List.copyOf(unsynced.getCityMap().keySet()));
        assertTrue(db.hasUnsyncedProgress("fb1"));
        // No rows exist for fb2, so it has nothing unsynced.
        assertFalse(db.hasUnsyncedProgress("fb2"));  // progress is per Facebook player
        db.close();
    }

    @Test
    public void anArchivesDataJsonGivesItsCitiesAndEmptyDataIsRefused() {
        List<CityInfo> cities = WorldTourMock.fromJson("{\"cities\":[{\"id\":16,\"name\":\"Rome\",\"x\":0.8,\"y\":0.3,"
                + "\"countryIndex\":2,\"zoneId\":1,\"countryName\":\"Italy\",\"countryId\":110}]}").getCityList();
        assertEquals(1, cities.size());
        assertEquals("Rome", cities.get(0).getName());
        assertEquals(110, (int) cities.get(0).getCountryId());
        // Coordinates are floats, so they are compared within a tolerance.
        assertEquals(0.3f, cities.get(0).getY(), 0.0001f);
        // An object without cities gives an empty list, not null.
        assertTrue(WorldTourMock.fromJson("{}").getCityList().isEmpty());
        try {
            // fail is reached only if the empty text is accepted without an
            // IllegalArgumentException.
            WorldTourMock.fromJson("");
            fail("empty data.json read");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void theProgressSyncAnswersTheServersLevelsAndArchivesAndNullWhenRefused() throws Exception {
        // No Facebook id is set yet, so the request sends "0", the server refuses, and the
        // callback gets null.
        WorldTourPlayerInfo refused = sync();  // no Facebook player: the server refuses
        assertNull(refused);
        assertEquals("0", server.getRequests("/api-worldtour").get(0).form("facebook_id"));

        // Storing an id makes the next request one the server answers with data.
        new User(context()).setFacebookId("100000000000001");
        WorldTourPlayerInfo info = sync();
        assertEquals(4, (int) info.getUserLevel());
        assertEquals(60, (int) info.getMaxLevel());
        assertEquals(2, (int) info.getMaxArchives());
        assertEquals(2, (int) info.getCityMap().get(3).getStars());
        assertEquals(1, (int) info.getArchiveVersions().get(2));
    }

    private static WorldTourPlayerInfo sync() throws InterruptedException {
        AtomicReference<Object> answer = new AtomicReference<>();
        // A null answer is stored as the string "null", so a non-null reference means the callback
        // ran, and a refusal can be told apart from no answer yet.
        new WorldTourApiHelper().makeProgressRequest(List.of(city(3, 2, true)), 4, context(), info -> answer.set(info == null ? "null" : info));
        assertTrue(settleUntil(() -> answer.get() != null, 5000));
        // Turns the "null" marker back into null for the caller.
        return answer.get() instanceof WorldTourPlayerInfo ? (WorldTourPlayerInfo) answer.get() : null;
    }

    private static CityInfo city(int id, int stars, boolean cleared) {
        // The constructor takes id and stars; cleared is set separately.
        CityInfo city = new CityInfo(id, stars);
        city.setCleared(cleared);
        return city;
    }
}
