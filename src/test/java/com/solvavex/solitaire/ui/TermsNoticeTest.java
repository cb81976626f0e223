/*
 * Checks that the changed-terms notice shows once on a first run and does not show again after a
 * return from the background or a fresh launch. termsNotices takes every dialog Robolectric has
 * recorded as shown in this test and keeps those holding the terms text view. That record only
 * grows during a test, so a count that stays at 1 after the relaunch means no second notice was
 * created.
 */
package com.solvavex.solitaire.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

/** The changed-terms notice: shown on the first start, and not again. */
public class TermsNoticeTest extends AppTestBase {

    private static List<Dialog> termsNotices() {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.textTermsHaveChanged) != null)
                .collect(Collectors.toList());
    }

    @Test
    public void theFirstStartShowsItOnce() throws Exception {
        MainActivity a = startFirstRun();
        assertEquals(1, termsNotices().size());
        Dialog notice = termsNotices().get(0);
        assertTrue(notice.isShowing());
        assertEquals(a.getString(R.string.tos_changed_title_new_player),
                ((TextView) notice.findViewById(R.id.textTermsHaveChanged)).getText().toString().trim());
        // Continue dismisses the notice, and the next assertion checks that it is gone.
        notice.findViewById(R.id.btnContinue).performClick();
        assertFalse(notice.isShowing());

        // back from the background, then the next start
        controller.pause().stop().restart().resume();
        a.finish();
        controller.pause().stop().destroy();
        // A new MainActivity is built and taken through create, start and resume, as on the next
        // launch of the app.
        Robolectric.buildActivity(MainActivity.class).setup();
        // This gives the new activity time to show a notice before the recorded dialogs are
        // counted again.
        settle(500);
        assertEquals(1, termsNotices().size());
    }
}
