/*
 * Plays Paris, the open city, as a full tourney of three rounds, each won with the four-kings
 * bonus. It then checks the win screen, the player's record in the server store, the local
 * progress row and the updated map. shows compares what an ImageView draws with a resource
 * drawable pixel by pixel, and progressRow reads the city's row straight from worldtour.db.
 */
package com.solvavex.solitaire.worldtour;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.LocalFacebookAccount;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.models.Player;
import com.solvavex.solitaire.ui.MainActivity;
import com.solvavex.solitaire.worldtour.ui.fragment.WorldTourTourneyWinFragment;
import com.solvavex.stubs.server.GameStore;

import org.junit.Test;

public class WorldTourCityTest extends WorldTourTestBase {

    @Test
    public void winningTheOpenCityWithFourKingsRecordsThreeStarsSyncsAndShowsThemOnTheMap() throws Exception {
        // true marks the tutorial as seen, so clicking the city starts a tourney instead of the
        // tutorial.
        MainActivity activity = startPastFtue(true);
        openMapFromMenu(activity);
        cityView(activity, "Paris").performClick();

        for (int round = 1; round <= 3; round++) {
            winRound(activity, awaitBoard(activity), true);
            // The opponents are checked once, after the first round has been won and the tourney
            // exists.
            if (round == 1) {
                for (Player opponent : activity.getCurrentTourney().getOpponents()) {
                    assertEquals(opponent.getName(), 76, opponent.getCountry()); // France's opponents
                }
            }
        }
        // Waits up to 10 s for both the win screen and a second world-tour request, the one that
        // carries this win to the server.
        assertTrue(settleUntil(() -> shown(activity, WorldTourTourneyWinFragment.class) != null
                && server.getRequests("/api-worldtour").size() >= 2, 10000));
        WorldTourTourneyWinFragment win = shown(activity, WorldTourTourneyWinFragment.class);
        assertEquals("Paris", ((TextView) win.getView().findViewById(R.id.nameplate)).getText().toString());
        // Closes any pop-up over the win screen, so the screenshot shows the win itself.
        closeDialog(activity);
        screenshot(activity, "target/screens/world-tour-win.png");

        // recorded locally, synced to the server
        GameStore.Player stored = server.getStore().find(LocalFacebookAccount.get().getId());
        synchronized (server.getStore()) {
            // Same stars and cleared values as the first two columns of the local row checked
            // below: 3 stars, cleared.
            assertArrayEquals(new int[] {3, 1}, stored.worldTourCities.get(1));
            assertEquals(2, stored.worldTourLevel);
        }
        // The sync column turns to 1 only after the server answers, so this polls until it does. A
        // missing row reads as {0, 0, 0} and keeps the wait going.
        assertTrue(settleUntil(() -> progressRow(1)[2] == 1, 3000));
        assertArrayEquals(new int[] {3, 1, 1}, progressRow(1));

        // back on the map with the new stars, the next city open
        click(win, R.id.btnNewTourney);
        assertTrue(settleUntil(() -> mapShown(activity), 15000));
        // The panel counted 0 of 90 before any win; Paris's 3 stars bring it to 3/90.
        assertEquals("3/90", ((TextView) activity.findViewById(R.id.starsPanelButton)).getText().toString());
        assertTrue(shows(cityView(activity, "Paris").findViewById(R.id.imgStars), R.drawable.wt_city_stars_3));
        assertTrue(shows(cityView(activity, "Paris").findViewById(R.id.imgCity), R.drawable.wt_city_finished));
        assertTrue(shows(cityView(activity, "Lyon").findViewById(R.id.imgCity), R.drawable.wt_city_current));
        screenshot(activity, "target/screens/world-tour-map-after-win.png");
    }

    /** The image view draws as that drawable does. */
    private static boolean shows(android.view.View view, int drawableId) {
        // sameAs compares pixels of two bitmaps drawn at the same size, so the match depends on
        // the rendered image, not on drawable identity.
        return draw(((ImageView) view).getDrawable()).sameAs(draw(context().getResources().getDrawable(drawableId, null)));
    }

    private static Bitmap draw(Drawable shown) {
        Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        // A fresh drawable from the constant state takes the new bounds, leaving the size of the
        // drawable inside the view unchanged.
        Drawable drawable = shown.getConstantState().newDrawable(); // the view's own keeps its bounds
        drawable.setBounds(0, 0, 60, 60);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** stars, cleared, sync of the player's progress row for the city. */
    private static int[] progressRow(int cityId) {
        // Opens the app's database read-only; the finally closes it even if the query throws.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context().getDatabasePath("worldtour.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT stars, cleared, sync FROM progress WHERE facebook_id = ? AND city_id = ?",
                new String[] {LocalFacebookAccount.get().getId(), String.valueOf(cityId)})) {
            return c.moveToFirst() ? new int[] {c.getInt(0), c.getInt(1), c.getInt(2)} : new int[3];
        } finally {
            db.close();
        }
    }
}
