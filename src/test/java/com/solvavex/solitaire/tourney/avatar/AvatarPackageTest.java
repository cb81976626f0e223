/*
 * Runs the app through MainActivity against the stub server to show that opponent pictures grow
 * from a downloaded package. Once most opponents with a picture have been met, opening a bracket
 * downloads opponents_0.zip, unzips its pictures into the avatars folder and marks 16 more
 * opponents as having one. The next tourney's bracket then shows those pictures. Each picture is
 * compared by its centre pixel, taken both from the jpg file and from the drawable the bracket's
 * ProfileView shows.
 */
package com.solvavex.solitaire.tourney.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.solvavex.solitaire.R;
import com.solvavex.solitaire.models.Player;
import com.solvavex.solitaire.tourney.OpponentsDbHelper;
import com.solvavex.solitaire.ui.MainActivity;
import com.solvavex.solitaire.ui.gameboard.GameFragment;
import com.solvavex.solitaire.ui.modals.CooldownOptionsFragment;
import com.solvavex.solitaire.ui.modals.LeaderboardApiFragment;
import com.solvavex.solitaire.ui.modals.TourneyRoundFragment;
import com.solvavex.solitaire.ui.views.ProfileView;
import com.solvavex.solitaire.worldtour.WorldTourTestBase;

import org.junit.Test;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class AvatarPackageTest extends WorldTourTestBase {

    /**
     * The eight first-round seat views that bracketColours reads.
     */
    private static final int[] FIRST_ROUND = {R.id.imgRound1Player1, R.id.imgRound1Player2, R.id.imgRound1Player3, R.id.imgRound1Player4,
            R.id.imgRound1Player5, R.id.imgRound1Player6, R.id.imgRound1Player7, R.id.imgRound1Player8};

    @Test
    public void oncePlayersMetMostOpponentsAPackageIsUnzippedAndTheNextBracketShowsItsPictures() throws Exception {
        MainActivity activity = startPastFtue(true);
        signInToFacebook(activity);  // the bracket loads pictures for Facebook players
        // One writable handle serves both to seed the use counts and to poll the count; it stays
        // open until 341.
        SQLiteDatabase db = new OpponentsDbHelper(activity).getWritableDatabase();
        // the player has met 9 of the 16 opponents with a picture; this tourney meets the other 7
        db.execSQL("UPDATE opponents SET use_count = 1 WHERE _id IN (SELECT _id FROM opponents WHERE has_avatar != 0 ORDER BY _id LIMIT 9)");
        // Opening this round's bracket runs the check that downloads the package.
        startRound(activity);

        // the bracket's check downloaded opponents_0.zip: 16 more opponents have a picture
        assertEquals(1, server.getRequests("/mobile/avatars/android/avatar_500/opponents_0.zip").size());
        // 16 bundled plus 16 from the package makes 32. The test polls because the unzip finishes
        // after the request.
        assertTrue(settleUntil(() -> count(db, "has_avatar != 0") == 32, 5000));
        File avatars = new File(activity.getFilesDir(), "avatars");
        // Two of the package's files, checked by name in the internal avatars folder.
        assertTrue(new File(avatars, "100017.jpg").isFile() && new File(avatars, "100032.jpg").isFile());

        // next tourney (the wait skipped with magic): its bracket shows the new pictures
        loseRound(activity, shown(activity, GameFragment.class));
        // Losing ends the tourney on the leaderboard, whose continue button leads back toward the
        // menu.
        assertTrue(settleUntil(() -> modal(activity) instanceof LeaderboardApiFragment && activity.findViewById(R.id.list).isShown(), 10000));
        shownView(modal(activity).getView(), R.id.btnContinue).performClick();
        settle(500);
        closeDialog(activity);
        clickStartTourney(activity);
        // The tourney was lost, so starting again stops at the wait screen once the start flow's
        // optional screens are passed.
        assertTrue(settleThroughOffers(activity, () -> modal(activity) instanceof CooldownOptionsFragment
                && modal(activity).isResumed(), 10000));
        shownView(modal(activity).getView(), R.id.btnStartTourneyMagic).performClick();
        assertTrue(settleUntil(() -> modal(activity) instanceof TourneyRoundFragment, 10000));

        Set<Integer> expected = new HashSet<>();
        for (Player opponent : activity.getCurrentTourney().getOpponents()) {
            File picture = new File(avatars, opponent.getFacebookId() + ".jpg");
            assertTrue(opponent.getFacebookId(), picture.isFile());
            expected.add(centre(BitmapFactory.decodeFile(picture.getPath())));
        }
        TourneyRoundFragment bracket = (TourneyRoundFragment) modal(activity);
        // The check is containsAll rather than equality, because the bracket's colours also
        // include the player's seat. It polls because the pictures appear after the modal does.
        assertTrue(settleUntil(() -> bracketColours(bracket).containsAll(expected), 3000));
        screenshot(activity, "target/screens/tourney-bracket-avatars.png");
        db.close();
    }

    /**
     * Seats with no drawable are skipped. Each other seat is drawn at 40×40 and its centre pixel
     * taken.
     */
    private static Set<Integer> bracketColours(TourneyRoundFragment bracket) {
        Set<Integer> colours = new HashSet<>();
        for (int id : FIRST_ROUND) {
            Drawable shown = ((ProfileView) bracket.getView().findViewById(id)).getImageView().getDrawable();
            if (shown != null) {
                Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
                // The drawable is drawn through a copy, so setBounds does not resize the drawable
                // the view is showing.
                Drawable copy = shown.getConstantState().newDrawable();
                copy.setBounds(0, 0, 40, 40);
                copy.draw(new Canvas(bitmap));
                colours.add(centre(bitmap));
            }
        }
        return colours;
    }

    /**
     * For a 40×40 bitmap this reads the pixel at (20, 20).
     */
    private static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static long count(SQLiteDatabase db, String where) {
        // COUNT(*) always returns one row, so moveToFirst finds it. The cursor is closed by
        // try-with-resources.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM opponents WHERE " + where, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }
}
