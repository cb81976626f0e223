package com.solvavex.solitaire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.google.android.gms.games.PlayGamesSdk;
import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.behaviour.update.Nagging;
import com.solvavex.solitaire.game.Game;
import com.solvavex.solitaire.game.board.SolitaireBoard;
import com.solvavex.solitaire.game.events.ConfirmDialogEvent;
import com.solvavex.solitaire.helpers.StatsHelper;
import com.solvavex.solitaire.leaderboard.LeaderboardApiHelper;
import com.solvavex.solitaire.magic.MagicHelper;
import com.solvavex.solitaire.tourney.OpponentsDbHelper;
import com.solvavex.solitaire.ui.MainActivity;
import com.solvavex.solitaire.ui.gameboard.GameFragment;
import com.solvavex.solitaire.ui.modals.EndgameFragment;
import com.solvavex.solitaire.ui.modals.FreeMagicFragment;
import com.solvavex.solitaire.ui.modals.MainMenuFragment;
import com.solvavex.solitaire.ui.modals.SalesFragment;
import com.solvavex.stubs.server.GameServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a player does: the stand-in game server on a local port (solitaire.server points
 * the app at it), SolitaireApplication and MainActivity started as the launcher starts them, and
 * the main looper run, in real time too, so that network answers and timers come in. Also the
 * steps many tests take: the screen in each container, the main menu and its bottom menu, a
 * tourney round from the menu to its board and to its score screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public abstract class AppTestBase {
    protected static GameServer server;
    protected ActivityController<MainActivity> controller;
    private static final Map<String, Boolean> changedFlags = new HashMap<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = GameServer.startForApp();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Each test is a new process: what the app and the stand-ins keep process-wide (the magic in
     * the secure preferences of the first context, the leaderboard's preferences of the first
     * context with their pending weekly reset, the update nagging bound to the first activity, the
     * Facebook token, the Play Games sign-in) is dropped before it, and after it for the tests that
     * follow. Opponents are served once each until 90% are used: every test starts from the
     * seeded set.
     */
    @Before
    public void freshProcess() throws Exception {
        context().deleteDatabase(OpponentsDbHelper.DB_NAME);
        dropProcessState();
    }

    /** Puts back the flags flag() changed and the server's clock, and drops the process-wide state. */
    @After
    public void processStateBack() throws Exception {
        for (Map.Entry<String, Boolean> e : changedFlags.entrySet()) {
            com.solvavex.build.Config.set(e.getKey(), e.getValue());
        }
        changedFlags.clear();
        server.setTimeOffsetMillis(0);
        dropProcessState();
    }

    private static void dropProcessState() throws Exception {
        clearStatic(MagicHelper.class, "securePrefs");
        clearStatic(LeaderboardApiHelper.class, "sp");
        clearStatic(Nagging.class, "mInstance");
        AccessToken.setCurrentAccessToken(null);
        PlayGamesSdk.resetForTests();
    }

    /** Sets the feature flag for this test; it is put back after it. */
    protected static void flag(FeatureDef def, boolean on) {
        if (!changedFlags.containsKey(def.get())) {
            changedFlags.put(def.get(), com.solvavex.build.Config.enabled(def));
        }
        com.solvavex.build.Config.set(def.get(), on);
    }

    /** Drops a singleton the app keeps in a static field; answers the one it held. */
    public static Object clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object held = field.get(null);
        field.set(null, null);
        return held;
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app as a player who has played before, so the main menu is the first screen. */
    protected MainActivity startApp() throws InterruptedException {
        StatsHelper.setFirstLaunchVersion(context());
        return startFirstRun();
    }

    /** Starts the app as on its first run after the install; waits for the main menu. */
    protected MainActivity startFirstRun() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        awaitMainMenu(controller.get());
        return controller.get();
    }

    /** Runs the main looper for this long in real time, its clock moving with it. */
    protected static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Runs the main looper until the condition holds; false when it didn't within the time. */
    protected static boolean settleUntil(BooleanSupplier condition, long maxMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    private static void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(10);
    }

    /** The fragment shown in that container of the activity, or null. */
    protected static Fragment in(MainActivity activity, int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    protected static Fragment modal(MainActivity activity) {
        return in(activity, R.id.modalContainer);
    }

    protected static Fragment dialog(MainActivity activity) {
        return in(activity, R.id.dialogContainer);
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

    /** The view of that id in the fragment's own view (ids repeat across layers). */
    protected static <T extends View> T view(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    protected static void click(Fragment fragment, int id) {
        View v = view(fragment, id);
        if (v == null) {
            throw new AssertionError(fragment + " has no " + fragment.getResources().getResourceEntryName(id));
        }
        v.performClick();
    }

    protected static boolean shown(Fragment fragment, int id) {
        View v = fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(id);
        return v != null && v.isShown();
    }

    /** Runs until the main menu is on the board and laid out (its first layout closes the bottom menu). */
    protected static void awaitMainMenu(MainActivity activity) throws InterruptedException {
        if (!settleUntil(() -> in(activity, R.id.gameContainer) instanceof MainMenuFragment
                && in(activity, R.id.gameContainer).getView() != null
                && in(activity, R.id.gameContainer).getView().getWidth() > 0, 3000)) {
            throw new AssertionError("no main menu");
        }
    }

    /** Clicks the main menu's bottom-menu button, once the menu shows, and waits until the menu's settings button shows. */
    protected static void openBottomMenu(MainActivity activity) throws InterruptedException {
        awaitMainMenu(activity);
        activity.findViewById(R.id.btnMainMenuOpenBottomMenu).performClick();
        View settings = activity.findViewById(R.id.btnSettings);
        if (!settleUntil(() -> settings.isShown() && settings.isEnabled(), 1000)) {
            throw new AssertionError("the bottom menu did not open");
        }
    }

    /** The menu's tourney button; past the FTUE it opens the chooser, whose tourney button starts. */
    protected static void clickStartTourney(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.btnMainMenuStartTourney).performClick();
        settle(300);
        View chooser = activity.findViewById(R.id.btnMainMenuPlayTournament);
        if (chooser != null && chooser.isShown()) {
            chooser.performClick();
        }
    }

    /**
     * Runs until the condition holds, closing with Back, as a player does, each of the start flow's
     * optional screens (a sale, the daily free magic) once it shows; false when it didn't within the time.
     */
    protected static boolean settleThroughOffers(MainActivity activity, BooleanSupplier condition, long maxMillis)
            throws InterruptedException {
        Fragment[] closed = {null};
        return settleUntil(() -> {
            if (condition.getAsBoolean()) {
                return true;
            }
            Fragment m = modal(activity);
            if ((m instanceof SalesFragment || m instanceof FreeMagicFragment) && m != closed[0] && m.isResumed()) {
                closed[0] = m;
                activity.onBackPressed();
            }
            return false;
        }, maxMillis);
    }

    /** From the main menu to a tourney round's board: Play, then as awaitBoard. */
    protected static GameFragment startRound(MainActivity activity) throws InterruptedException {
        clickStartTourney(activity);
        return awaitBoard(activity);
    }

    /** Runs, closing the start flow's offers on the way, until the round's board shows with no modal over it. */
    protected static GameFragment awaitBoard(MainActivity activity) throws InterruptedException {
        if (!settleThroughOffers(activity, () -> in(activity, R.id.gameContainer) instanceof GameFragment
                && in(activity, R.id.gameContainer).isResumed() && modal(activity) == null, 20000)) {
            throw new AssertionError("no board, stack " + activity.getNavigation().getStack() + ", modal " + modal(activity));
        }
        return (GameFragment) in(activity, R.id.gameContainer);
    }

    /** The game on the board (GameFragment keeps it to itself); null when the board is no game. */
    protected static Game game(Fragment board) {
        if (!(board instanceof GameFragment)) {
            return null;
        }
        try {
            Field game = GameFragment.class.getDeclaredField("game");
            game.setAccessible(true);
            return (Game) game.get(board);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Ends the round's game with the player lead points ahead of the opponent (behind when
     * negative) and that kings' bonus (as when all four kings reach the foundations), through the
     * end-game dialog's "show score"; answers the score screen once its Continue shows.
     */
    protected static EndgameFragment endGame(MainActivity activity, GameFragment board, int lead, int winBonus)
            throws InterruptedException {
        Game game = game(board);
        SolitaireBoard player = game.getPlayerBoard();
        player.getBoardTotalScore().basePoints = game.getOpponentBoard().getBoardTotalPoints() + lead;
        player.getBoardTotalScore().winBonus = winBonus;
        GlobalEventBus.get().post(new ConfirmDialogEvent(activity, ConfirmDialogEvent.Action.show_score));
        return awaitContinue(activity);
    }

    /** Runs until the end-game screen's Continue shows. */
    protected static EndgameFragment awaitContinue(MainActivity activity) throws InterruptedException {
        if (!settleUntil(() -> modal(activity) instanceof EndgameFragment && shown(modal(activity), R.id.btnContinue), 15000)) {
            throw new AssertionError("no Continue, modal " + modal(activity));
        }
        return (EndgameFragment) modal(activity);
    }

    /** Posts a form to the stand-in server, as another client would; it must answer 200. */
    protected static void post(String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        c.disconnect();
        if (code != 200) {
            throw new AssertionError(path + " answered " + code);
        }
    }

    /** The texts of the visible text views under the view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    protected static File screenshot(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(path);
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
