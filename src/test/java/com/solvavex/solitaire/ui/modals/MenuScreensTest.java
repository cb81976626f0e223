/*
 * Drives the screens opened from the main menu through a running activity and checks what each
 * shows. It covers the four-page tutorial, the first-run order of tutorial then tourney, settings
 * with its sub-screens and Facebook toggle, statistics merged from server and device, and the FAQ
 * with its mail and terms actions. Each test opens a screen, then waits with await until modal()
 * (or dialog() for popups) holds the expected fragment, often resumed, before touching its views.
 * Server-side counts are posted to the /api/v2/MobileStats endpoint before the statistics screen
 * reads them.
 */
package com.solvavex.solitaire.ui.modals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.game.events.GameResultEvent;
import com.solvavex.solitaire.helpers.StatsHelper;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.tourney.stats.GamesDbHelper;
import com.solvavex.solitaire.tourney.TourneyTestBase;
import com.solvavex.solitaire.ui.RequestCode;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Help, settings, statistics and the FAQ, opened from the main menu. */
public class MenuScreensTest extends TourneyTestBase {

    /** The page the pager shows; the pager keeps its neighbours too. */
    private static Fragment currentPage(TutorialFragment tutorial) {
        ViewPager pager = view(tutorial, R.id.pager);
        // This maps the pager index to that page's layout; for example, index 2 gives tutorial_3.
        // Any index above 3 throws ArrayIndexOutOfBoundsException.
        int layout = new int[]{R.layout.tutorial_1, R.layout.tutorial_2, R.layout.tutorial_3, R.layout.tutorial_4}[pager.getCurrentItem()];
        // The child fragment manager holds the current page and its kept neighbours, so the page
        // is matched by its "layout" argument rather than by its place in the list.
        for (Fragment page : tutorial.getChildFragmentManager().getFragments()) {
            if (page.getArguments().getInt("layout") == layout) {
                return page;
            }
        }
        // This is reached when no kept page carries the layout for the current index.
        throw new AssertionError("no page " + pager.getCurrentItem());
    }

    @Test
    public void helpPagesThroughTheFourTutorialPagesAndCloses() throws Exception {
        activity = startApp();
        openFromBottomMenu(R.id.btnHelp);
        assertTrue(await(() -> modal() instanceof TutorialFragment && modal().isResumed()));
        TutorialFragment tutorial = (TutorialFragment) modal();
        ViewPager pager = view(tutorial, R.id.pager);
        for (int page = 0; page < 4; page++) {
            // The loop variable changes on each pass, so the lambda captures this effectively
            // final copy instead.
            int expected = page;
            // Next is clicked only once the pager is on this page and the page's view exists,
            // because the click looks the button up in that view.
            assertTrue(await(() -> pager.getCurrentItem() == expected && currentPage(tutorial).getView() != null));
            click(currentPage(tutorial), R.id.btnNext);
        }
        // Next on the last page closes the tutorial: back to the menu.
        assertTrue(await(() -> modal() == null && board() instanceof MainMenuFragment));
        // An empty navigation stack means closing the tutorial left no screen queued.
        assertEquals("[]", activity.getNavigation().getStack().toString());
    }

    @Test
    public void onTheFirstRunTheTutorialComesFirstAndATourneyStartsAfterIt() throws Exception {
        activity = startFirstRun();
        assertTrue(await(() -> modal() instanceof TutorialFragment && modal().isResumed()));
        // The single stack entry queues tourney_start behind the tutorial.
        assertEquals("[[tutorial, tourney_start]]", activity.getNavigation().getStack().toString());
        // The tutorial records the first launch, so the next start is a returning player's.
        assertFalse(StatsHelper.isFirstRun(activity));
        // Closing with btnClose rather than paging through still leads to the queued tourney
        // start.
        click(modal(), R.id.btnClose);
        assertTrue(await(() -> modal() instanceof TourneyRoundFragment));
        assertTrue(activity.getTourneyHelper().isTourneyStarted());
        assertEquals(1, activity.getCurrentTourney().getCurrentRound());
    }

    @Test
    public void settingsOpenTheStoreLeaderboardStatsAndFaqToggleFacebookAndShowTheVersion() throws Exception {
        activity = startApp();
        openFromBottomMenu(R.id.btnSettings);
        assertTrue(await(() -> modal() instanceof SettingsFragment && modal().isResumed()));
        // The expected text is read from the package manager, so the check follows whatever
        // version name the build sets.
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        assertEquals("Build Version: " + info.versionName, ((TextView) view(modal(), R.id.textVersion)).getText().toString());

        // These are parallel arrays: button i opens screen i, so btnStatsContainer at index 2 must
        // open StatsFragment.
        int[] buttons = {R.id.btnMagicStoreContainer, R.id.btnLeaderboardsContainer, R.id.btnStatsContainer, R.id.btnFaqContainer};
        Class<?>[] screens = {MagicStoreFragment.class, LeaderboardApiFragment.class, StatsFragment.class, FaqFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            Class<?> screen = screens[i];
            click(modal(), buttons[i]);
            // The screen's simple class name is the failure message.
            assertTrue(screen.getSimpleName(), await(() -> screen.isInstance(modal()) && modal().isResumed()));
            // Back returns to settings, and the next button is clicked only after settings is
            // resumed again.
            activity.onBackPressed();
            assertTrue(await(() -> modal() instanceof SettingsFragment && modal().isResumed()));
        }

        // Facebook: the stand-in signs the player in; Return closes the popup, the toggle is on.
        click(modal(), R.id.btnFbToggleContainer);
        // The test waits for both the popup and the stored sign-in, which is read from a new User
        // each time.
        assertTrue(await(() -> dialog() instanceof FacebookConnectFragment && new User(activity).isFacebookConnected()));
        activity.onBackPressed();
        assertTrue(await(() -> dialog() == null && ((ToggleButton) view(modal(), R.id.btnFbToggle)).isChecked()));
        assertEquals(activity.getString(R.string.settings_button_fb_disconnect), ((TextView) view(modal(), R.id.textFbToggle)).getText().toString());

        // A second click on the same row signs the player out with no popup to close.
        click(modal(), R.id.btnFbToggleContainer);
        assertTrue(await(() -> !new User(activity).isFacebookConnected() && !((ToggleButton) view(modal(), R.id.btnFbToggle)).isChecked()));
        assertEquals(activity.getString(R.string.settings_button_fb_connect), ((TextView) view(modal(), R.id.textFbToggle)).getText().toString());
    }

    /** Counts the server holds for the player from earlier games, as another device sent them. */
    private static void serverHolds(String sessionId, String gameResults) throws Exception {
        // gameResults is spliced in as raw text, so it must itself be a JSON object; sessionId is
        // placed between quotes without escaping.
        String data = "{\"session_id\":\"" + sessionId + "\",\"game_results\":" + gameResults + "}";
        // The JSON goes out as one form field, "data", percent-encoded as UTF-8.
        post("/api/v2/MobileStats", "data=" + URLEncoder.encode(data, "UTF-8"));
    }

    @Test
    public void statisticsListTheServersCountsPlusTheLocalResultsByKey() throws Exception {
        activity = startApp();
        // Using the device user's session id ties these server counts to this player.
        serverHolds(new User(activity).getSessionId(),
                "{\"games_played\":4,\"games_won\":3,\"games_won_4k\":1,\"tourneys_played\":2,\"tourneys_won\":1}");
        // A won final just ended (the end-game screen posts it); with no account to send it with,
        // it is kept on the device.
        GlobalEventBus.get().post(new GameResultEvent(this).setGameStatus(GameResultEvent.GameStatus.WON).setRound(3));
        // The local result is stored under the same session id the server counts use.
        assertEquals(1, new GamesDbHelper(activity).countStoredGameResults(new User(activity).getSessionId()));

        openFromBottomMenu(R.id.btnSettings);
        assertTrue(await(() -> modal() instanceof SettingsFragment && modal().isResumed()));
        click(modal(), R.id.btnStatsContainer);
        // The rows are read only after the list reports more than three of them.
        assertTrue(await(() -> modal() instanceof StatsFragment && ((ListView) view(modal(), R.id.listView)).getCount() > 3));
        settle(300);
        List<String> rows = texts(view(modal(), R.id.listView));
        // These are key and value pairs. Games played are 4 on the server plus the local 1, giving
        // 5; won are 3 plus 1, giving 4; won_4k stays 1. The won final raises tourneys won from 1
        // to 2 while tourneys played stays 2, and the local result also fills this week and this
        // month but not last week or last month.
        String[] expected = {
                "stats_total_tourneys_played", "2", "stats_total_tourneys_won", "2",
                "stats_played_tourneys_this_week", "2", "stats_won_tourneys_this_week", "2",
                "stats_played_tourneys_last_week", "0", "stats_won_tourneys_last_week", "0",
                "stats_played_tourneys_this_month", "2", "stats_won_tourneys_this_month", "2",
                "stats_played_tourneys_last_month", "0", "stats_won_tourneys_last_month", "0",
                "stats_total_games_played", "5", "stats_total_games_won", "4", "stats_total_games_won_4k", "1"};
        List<String> want = new ArrayList<>();
        for (int i = 0; i < expected.length; i += 2) {
            // Each key is resolved to its string resource, so the expected labels follow the app's
            // current text.
            want.add(activity.getString(activity.getResources().getIdentifier(expected[i], "string", activity.getPackageName())));
            want.add(expected[i + 1]);
        }
        // List equality also checks row order.
        assertEquals(want, rows);
    }

    @Test
    public void faqQuestionsExpandToAnswersContactMailsAndTermsOpen() throws Exception {
        activity = startApp();
        openFromBottomMenu(R.id.btnSettings);
        assertTrue(await(() -> modal() instanceof SettingsFragment && modal().isResumed()));
        click(modal(), R.id.btnFaqContainer);
        assertTrue(await(() -> modal() instanceof FaqFragment && modal().isResumed()));

        ExpandableListView questions = view(modal(), R.id.lstFaq);
        String[] asked = activity.getResources().getStringArray(R.array.faq_questions);
        String[] answers = activity.getResources().getStringArray(R.array.faq_answers);
        // The questions, then the configured extra (the leaderboard's); empty extra slots add none.
        assertEquals(asked.length + 1, questions.getExpandableListAdapter().getGroupCount());
        // While the group is collapsed, its answer is not among the shown texts.
        assertFalse(texts(questions).contains(answers[1]));
        questions.expandGroup(1);
        settle(300);
        List<String> shown = texts(questions);
        // Group 1 is the second question, shown with a one-based "2. " prefix.
        assertTrue(shown.toString(), shown.contains("2. " + asked[1]) && shown.contains(answers[1]));

        click(modal(), R.id.btnEmail);
        // This takes the next intent recorded as started for a result by the Email click.
        ShadowActivity.IntentForResult mail = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SENDTO, mail.intent.getAction());
        // Uri.decode undoes any percent-encoding in the data string, so it can be compared with
        // the plain address.
        assertEquals("mailto:" + activity.getString(R.string.contact_email), Uri.decode(mail.intent.getDataString()));
        assertEquals(RequestCode.emailSend.get(), mail.requestCode);

        click(modal(), R.id.btnTerms);
        // The terms open as a dialog fragment, so they are found through dialog() rather than
        // modal().
        assertTrue(await(() -> dialog() instanceof TosDialogFragment && dialog().isResumed()));
        List<String> terms = texts(dialog().getView());
        assertTrue(terms.toString(), terms.contains(activity.getString(R.string.settings_title_terms)));

        // Each row expands to its text under its header, which has the same words.
        ExpandableListView rows = view(dialog(), R.id.lstTerms);
        rows.expandGroup(0);
        rows.expandGroup(1);
        settle(300);
        List<String> expanded = texts(rows);
        // Exactly two means the first group is expanded; a collapsed group would leave only its
        // header.
        assertEquals(expanded.toString(), 2, Collections.frequency(expanded, activity.getString(R.string.settings_title_tos)));
        assertEquals(expanded.toString(), 2, Collections.frequency(expanded, activity.getString(R.string.settings_title_privacy_policy)));
    }
}
