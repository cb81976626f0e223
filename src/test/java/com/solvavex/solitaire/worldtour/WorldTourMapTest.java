/*
 * Covers a first visit with the tutorial not yet seen. It walks the tutorial's two pages, then
 * checks the first progress sync, the archive download and unzip, and the cities table. Last it
 * checks the map: its slice layer, city labels and stars, cloud texts, and the empty stars panel.
 */
package com.solvavex.solitaire.worldtour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.facebook.LocalFacebookAccount;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.ui.MainActivity;
import com.solvavex.solitaire.worldtour.ui.fragment.WorldTourTutorialFragment;
import com.solvavex.solitaire.worldtour.ui.view.CloudAnimatedView;
import com.solvavex.solitaire.worldtour.ui.view.map.MultiLayerListView;
import com.solvavex.solitaire.worldtour.ui.view.slice.SliceHolderView;
import com.solvavex.stubs.server.Request;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WorldTourMapTest extends WorldTourTestBase {

    @Test
    public void theFirstVisitSyncsDownloadsShowsTheTutorialThenTheMapWithCitiesStarsAndClouds() throws Exception {
        // false leaves the tutorial unseen, so the tutorial modal opens before the map.
        MainActivity activity = startPastFtue(false);
        openMapFromMenu(activity);

        // the two-page tutorial comes first
        assertTrue(modal(activity) instanceof WorldTourTutorialFragment);
        for (String page : new String[] {"Welcome to the World Tour", "Win rounds with all four Kings"}) {
            // Each page's Continue appears only after that page settles, so the text check waits
            // for it.
            assertTrue(settleUntil(() -> shownView(modal(activity).getView(), R.id.btnContinue) != null, 5000));
            // All shown texts, joined, form the failure message, so a miss shows what the page did
            // say.
            assertTrue(String.join("|", texts(modal(activity).getView())), String.join("|", texts(modal(activity).getView())).contains(page));
            shownView(modal(activity).getView(), R.id.btnContinue).performClick();
            settle(300);
        }
        assertTrue(settleUntil(() -> mapShown(activity), 10000));

        // progress synced with the Facebook id and the api-sync user id, archive downloaded and unzipped
        Request sync = server.getRequests("/api-worldtour").get(0);
        assertEquals(LocalFacebookAccount.get().getId(), sync.form("facebook_id"));
        // user_id must match the id the server store holds for this Facebook player.
        assertEquals(server.getStore().find(LocalFacebookAccount.get().getId()).userId, sync.form("user_id"));
        // Exactly one download of archive 1, not a retry or a second fetch.
        assertEquals(1, server.getRequests("/release-1/static/images/mobile/worldtour/archive_1.zip").size());
        File dir = new File(context().getFilesDir(), "worldtour");
        for (String name : new String[] {"slice1.jpg", "slice2.jpg", "slice3.jpg", "slice4.jpg", "data.json"}) {
            assertTrue(name, new File(dir, name).isFile());
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context().getDatabasePath("worldtour.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The unzipped data fills the cities table with 30 rows.
        assertEquals(30, DatabaseUtils.queryNumEntries(db, "cities"));
        db.close();

        // slices, cities with their marks, clouds and the stars panel
        MultiLayerListView map = activity.findViewById(R.id.listView);
        assertTrue(map.getChildCount(MultiLayerListView.LAYER_MAP) >= 2);
        // getChildAt(int) answers slices only, so child 0 must be a slice holder.
        assertTrue(map.getChildAt(0) instanceof SliceHolderView);
        List<String> cities = new ArrayList<>();
        for (View city : cityViews(activity)) {
            cities.add(((TextView) city.findViewById(R.id.txtName)).getText().toString());
        }
        assertTrue(cities.toString(), cities.contains("Paris") && cities.contains("Lyon"));
        assertTrue(cityView(activity, "Paris").findViewById(R.id.imgStars).isShown());
        List<String> clouds = new ArrayList<>();
        // Clouds are read by layer index, each child fetched by type through getChildAt(int,
        // Class).
        for (int i = 0; i < map.getChildCount(2); i++) {
            clouds.add(((CloudAnimatedView) map.getChildAt(i, CloudAnimatedView.class)).getCloudText().getText().toString());
        }
        assertTrue(clouds.toString(), clouds.contains("You need 20 more stars in France to enter Italy"));
        // No stars yet; after the Paris win the city test expects 3/90.
        assertEquals("0/90", ((TextView) activity.findViewById(R.id.starsPanelButton)).getText().toString());
        assertNotNull(screenshot(activity, "target/screens/world-tour-map.png"));
    }
}
