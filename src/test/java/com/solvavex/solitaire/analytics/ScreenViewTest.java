/*
 * Counts the screen_view events recorded by FirebaseAnalytics, matched by screen_name, to check
 * that each shown screen logs its view exactly once. The events are cleared before each test. The
 * menu must log once after its notice closes, and must not log again while Settings opens as a
 * modal over it.
 */
package com.solvavex.solitaire.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.ui.MainActivity;
import com.solvavex.solitaire.ui.modals.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

/** AnalyticsFragment: a screen shown in the app records its screen view once. */
public class ScreenViewTest extends AppTestBase {

    private static long views(String screen) {
        return FirebaseAnalytics.getInstance(context()).getLoggedEvents().stream()
                .filter(e -> e.name.equals("screen_view") && screen.equals(e.params.getString("screen_name")))
                .count();
    }

    @Before
    public void forgetEvents() {
        FirebaseAnalytics.getInstance(context()).clear();
    }

    @Test
    public void aShownScreenRecordsItsViewOnce() throws Exception {
        MainActivity a = startApp();
        // the changed-terms notice over the menu closes: the menu's window has the focus again
        Dialog notice = ShadowDialog.getLatestDialog();
        notice.findViewById(R.id.btnContinue).performClick();
        ShadowViewRootImpl window = Shadow.extract(a.getWindow().getDecorView().getViewRootImpl());
        window.callWindowFocusChanged(true);
        settle(300);
        assertEquals(1, views("Main Menu"));

        openBottomMenu(a);
        a.findViewById(R.id.btnSettings).performClick();
        assertTrue(settleUntil(() -> a.getModalFragment() instanceof SettingsFragment, 2000));
        settle(500);
        assertEquals(1, views("Settings"));
        // Main Menu is still 1: opening Settings over it must not log the menu a second time.
        assertEquals(1, views("Main Menu"));
    }
}
