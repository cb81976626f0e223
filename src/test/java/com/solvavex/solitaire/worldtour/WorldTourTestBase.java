package com.solvavex.solitaire.worldtour;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.navigation.NavDef;
import com.solvavex.solitaire.navigation.NavManager;
import com.solvavex.solitaire.navigation.event.NavEvent;
import com.solvavex.solitaire.tourney.TourneyHelper;
import com.solvavex.solitaire.ui.MainActivity;
import com.solvavex.solitaire.ui.gameboard.GameFragment;
import com.solvavex.solitaire.ui.modals.LeaderboardApiFragment;
import com.solvavex.solitaire.ui.modals.LeaderboardResetWinnerFragment;
import com.solvavex.solitaire.worldtour.ui.fragment.WorldTourFragment;
import com.solvavex.solitaire.worldtour.ui.fragment.WorldTourTutorialFragment;
import com.solvavex.solitaire.worldtour.ui.view.city.CityView;
import com.solvavex.solitaire.worldtour.ui.view.map.MultiLayerListView;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The app past its first-time experience (enough game wins), with the world-tour steps a player
 * takes: the map from the main menu with the Facebook sign-in the code demands, and tourney rounds
 * won from the game screen.
 */
public abstract class WorldTourTestBase extends AppTestBase {

    /** A returning player past the FTUE; with tutorialSeen the world-tour tutorial is over too. */
    protected MainActivity startPastFtue(boolean tutorialSeen) throws InterruptedException {
        context().getSharedPreferences(TourneyHelper.PREFS_TOURNEY, Context.MODE_PRIVATE).edit()
                .putInt(TourneyHelper.GAMES_WON, 10).putInt("world_tour_ftue", tutorialSeen ? 1 : 0).commit();
        return startApp();
    }

    /** The main menu's Facebook button, then the sign-in's Return: the player is connected to Facebook. */
    protected static void signInToFacebook(MainActivity activity) throws InterruptedException {
        View decor = activity.getWindow().getDecorView();
        View button = shownView(decor, R.id.btnFacebook) != null ? shownView(decor, R.id.btnFacebook) : shownView(decor, R.id.btnFacebookFreeMagic);
        button.performClick();
        settleUntil(() -> shownView(decor, R.id.btnCancel) != null, 5000);
        shownView(decor, R.id.btnCancel).performClick();
        settleUntil(() -> new User(activity).isFacebookConnected() && dialog(activity) == null, 5000);
        // the free-magic button goes on to the magic store: back to the main menu
        for (int i = 0; i < 3 && modal(activity) != null; i++) {
            settle(500);
            activity.onBackPressed();
        }
        settle(500);
    }

    /** Play, World Tour, the Facebook sign-in's Return: waits for the map's first screen. */
    protected static void openMapFromMenu(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.btnMainMenuStartTourney).performClick();
        settle(300);
        activity.findViewById(R.id.btnMainMenuPlayWorldTour).performClick();
        if (settleUntil(() -> shownView(activity.getWindow().getDecorView(), R.id.btnCancel) != null, 5000)) {
            shownView(activity.getWindow().getDecorView(), R.id.btnCancel).performClick();
        }
        settleUntil(() -> modal(activity) instanceof WorldTourTutorialFragment || mapShown(activity), 20000);
    }

    protected static boolean mapShown(MainActivity activity) {
        return modal(activity) instanceof WorldTourFragment && activity.findViewById(R.id.listView).isShown();
    }

    /** Closes a pop-up shown over the screen in the dialog container (such as the deck promotion), if any. */
    protected static void closeDialog(MainActivity activity) throws InterruptedException {
        View close = shownView(activity.findViewById(R.id.dialogContainer), R.id.btnClose);
        if (close != null) {
            close.performClick();
            settle(300);
        }
    }

    /** The first shown view with that id under root. */
    protected static View shownView(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = shownView(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The city views on the map (the map's children by layer: getChildAt(int) answers slices only). */
    protected static List<CityView> cityViews(MainActivity activity) {
        MultiLayerListView map = activity.findViewById(R.id.listView);
        List<CityView> list = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(MultiLayerListView.LAYER_CITY); i++) {
            list.add((CityView) map.getChildAt(i, CityView.class));
        }
        return list;
    }

    /** The map's view of the named city, or null. */
    protected static CityView cityView(MainActivity activity, String name) {
        for (CityView v : cityViews(activity)) {
            if (name.equals(((TextView) v.findViewById(R.id.txtName)).getText().toString())) {
                return v;
            }
        }
        return null;
    }

    /**
     * Another client's MobileStats post to the stand-in server, as the app sends it: the player is
     * known by facebookId (or sessionId when "0") and has won that many tourneys now.
     */
    protected static void postStats(String facebookId, String sessionId, String name, int tourneysWon) throws IOException {
        JsonObject results = new JsonObject();
        results.addProperty("tourneys_won", tourneysWon);
        results.addProperty("tourneys_played", tourneysWon);
        JsonObject data = new JsonObject();
        data.addProperty("display_name", name);
        data.addProperty("facebook_id", facebookId);
        data.addProperty("session_id", sessionId);
        data.add("game_results", results);
        post("/api/v2/MobileStats?", "data=" + URLEncoder.encode(data.toString(), StandardCharsets.UTF_8));
    }

    /**
     * Ends the round's game ahead of the opponent, with the kings' bonus when won4k (as when all four
     * kings reach the foundations), through the end-game dialog's "show score"; waits for the score
     * screen's Continue and presses it.
     */
    protected static void winRound(MainActivity activity, GameFragment gameFragment, boolean won4k) throws Exception {
        click(endGame(activity, gameFragment, 20, won4k ? 10 : 0), R.id.btnContinue);
    }

    /** Ends the round's game behind the opponent; waits for the score screen's Continue and presses it. */
    protected static void loseRound(MainActivity activity, GameFragment gameFragment) throws Exception {
        click(endGame(activity, gameFragment, -20, 0), R.id.btnContinue);
    }

    /** Opens the weekly leaderboard as the bottom menu does; waits for its list, or last week's winner screen. */
    protected static void openLeaderboard(MainActivity activity) throws InterruptedException {
        int before = server.getRequests("/api-leaderboard/").size();
        NavManager.post(new NavEvent(activity, NavDef.Event.leaderboard));
        if (!settleUntil(() -> (modal(activity) instanceof LeaderboardApiFragment && activity.findViewById(R.id.list).isShown())
                || modal(activity) instanceof LeaderboardResetWinnerFragment, 10000)
                || server.getRequests("/api-leaderboard/").size() == before) {
            throw new AssertionError("no leaderboard fetched, modal " + modal(activity));
        }
    }

    /** The leaderboard's rows as laid out: rank and wins, and "You" on the player's own. */
    protected static List<String> leaderboardRows(MainActivity activity) {
        ListView list = activity.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.txtName)).getText().toString();
            rows.add(((TextView) row.findViewById(R.id.txtRank)).getText() + " " + ((TextView) row.findViewById(R.id.txtScore)).getText()
                    + (name.equals(activity.getString(R.string.player_name_anonymous)) ? " You" : ""));
        }
        return rows;
    }
}
