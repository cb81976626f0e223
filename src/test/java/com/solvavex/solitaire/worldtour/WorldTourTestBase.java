package com.solvavex.solitaire.worldtour;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.game.Game;
import com.solvavex.solitaire.game.board.SolitaireBoard;
import com.solvavex.solitaire.game.events.ConfirmDialogEvent;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.tourney.TourneyHelper;
import com.solvavex.solitaire.ui.MainActivity;
import com.solvavex.solitaire.ui.gameboard.GameFragment;
import com.solvavex.solitaire.ui.modals.EndgameFragment;
import com.solvavex.solitaire.ui.modals.FreeMagicFragment;
import com.solvavex.solitaire.ui.modals.SalesFragment;
import com.solvavex.solitaire.worldtour.ui.fragment.WorldTourFragment;
import com.solvavex.solitaire.worldtour.ui.fragment.WorldTourTutorialFragment;
import com.solvavex.solitaire.worldtour.ui.view.city.CityView;
import com.solvavex.solitaire.worldtour.ui.view.map.MultiLayerListView;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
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
        settleUntil(() -> new User(activity).isFacebookConnected()
                && activity.getSupportFragmentManager().findFragmentById(R.id.dialogContainer) == null, 5000);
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

    protected static Fragment modal(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.modalContainer);
    }

    protected static boolean mapShown(MainActivity activity) {
        return modal(activity) instanceof WorldTourFragment && activity.findViewById(R.id.listView).isShown();
    }

    /** The fragment of that class now added, or null. */
    protected static <T extends Fragment> T shown(MainActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                return type.cast(f);
            }
        }
        return null;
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

    /** The shown views of a class under root. */
    protected static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> list = new ArrayList<>();
        collect(root, type, list);
        return list;
    }

    private static <T extends View> void collect(View root, Class<T> type, List<T> list) {
        if (type.isInstance(root) && root.isShown()) {
            list.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, list);
            }
        }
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
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/api/v2/MobileStats?").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("data=" + URLEncoder.encode(data.toString(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) {
            throw new IOException("MobileStats answered " + c.getResponseCode());
        }
        c.disconnect();
    }

    /** Closes sale and free-magic pop-ups on the way until the round's game is shown. */
    protected static GameFragment waitForGame(MainActivity activity) throws InterruptedException {
        final Fragment[] closed = {null};
        settleUntil(() -> {
            Fragment m = modal(activity);
            if ((m instanceof SalesFragment || m instanceof FreeMagicFragment) && m != closed[0] && m.isResumed()) {
                closed[0] = m;
                activity.onBackPressed();
            }
            GameFragment game = shown(activity, GameFragment.class);
            return game != null && game.isResumed() && modal(activity) == null;
        }, 20000);
        return shown(activity, GameFragment.class);
    }

    /**
     * Ends the round's game ahead of the opponent, with the kings' bonus when won4k (as when all four
     * kings reach the foundations), through the end-game dialog's "show score"; waits for the score
     * screen's Continue and presses it.
     */
    protected static void winRound(MainActivity activity, GameFragment gameFragment, boolean won4k) throws Exception {
        endRound(activity, gameFragment, 20, won4k ? 10 : 0);
    }

    /** Ends the round's game behind the opponent; waits for the score screen's Continue and presses it. */
    protected static void loseRound(MainActivity activity, GameFragment gameFragment) throws Exception {
        endRound(activity, gameFragment, -20, 0);
    }

    private static void endRound(MainActivity activity, GameFragment gameFragment, int lead, int winBonus) throws Exception {
        Field field = GameFragment.class.getDeclaredField("game");
        field.setAccessible(true);
        Game game = (Game) field.get(gameFragment);
        SolitaireBoard player = game.getPlayerBoard();
        player.getBoardTotalScore().basePoints = game.getOpponentBoard().getBoardTotalPoints() + lead;
        player.getBoardTotalScore().winBonus = winBonus;
        GlobalEventBus.get().post(new ConfirmDialogEvent(activity, ConfirmDialogEvent.Action.show_score));
        settleUntil(() -> shown(activity, EndgameFragment.class) != null
                && shownView(activity.getWindow().getDecorView(), R.id.btnContinue) != null, 10000);
        shownView(activity.getWindow().getDecorView(), R.id.btnContinue).performClick();
    }
}
