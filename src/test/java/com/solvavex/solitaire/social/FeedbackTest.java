/*
 * Tests the native feedback form, with FT_ENABLE_NATIVE_FEEDBACK_MODAL turned on before each test.
 * openForm reaches the form the way a player does. The tests then check the form's validation
 * toasts, the MobileFeedback post it sends to the server, and that closing it during a failed
 * send's loader leaves no form shown. The second test stops the server and starts a new one in
 * finally, so the server field is running again afterwards.
 */
package com.solvavex.solitaire.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.feedback.FeedbackFragment;
import com.solvavex.solitaire.ui.MainActivity;
import com.solvavex.solitaire.ui.modals.FaqFragment;
import com.solvavex.solitaire.ui.modals.SettingsFragment;
import com.solvavex.stubs.server.GameServer;
import com.solvavex.stubs.server.Request;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class FeedbackTest extends AppTestBase {

    @Before
    public void nativeFeedbackOn() {
        flag(FeatureDef.FT_ENABLE_NATIVE_FEEDBACK_MODAL, true);
    }

    @Test
    public void theFormRefusesAnEmptyMessageAndABadEmailAndPostsAValidOne() throws Exception {
        MainActivity activity = startApp();
        openForm(activity);

        EditText email = activity.findViewById(R.id.editTextUserEmail);
        EditText message = activity.findViewById(R.id.editTextUserMessage);
        email.setText("sam@example.com");
        activity.findViewById(R.id.btnSendFeedback).performClick();
        // Checked first: with a valid email but an empty message, the invalid-content toast
        // appears.
        assertEquals(activity.getString(R.string.feedback_invalid_content), ShadowToast.getTextOfLatestToast());

        message.setText("The cards\nare too small");
        email.setText("sam@example");
        activity.findViewById(R.id.btnSendFeedback).performClick();
        // With the message now set, sam@example is rejected as an email.
        assertEquals(activity.getString(R.string.feedback_invalid_email), ShadowToast.getTextOfLatestToast());
        screenshot(activity, "target/screens/social-feedback.png");

        email.setText("sam@example.com");
        activity.findViewById(R.id.btnSendFeedback).performClick();
        // A good send closes the form, and the success toast follows.
        assertTrue(settleUntil(() -> shown(activity, FeedbackFragment.class) == null, 5000));
        assertEquals(activity.getString(R.string.feedback_message_sent), ShadowToast.getTextOfLatestToast());
        List<Request> posts = server.getRequests("/api/v2/MobileFeedback");
        assertEquals(1, posts.size());
        // The form posts one JSON object as the data field of the request.
        JsonObject data = JsonParser.parseString(posts.get(0).form("data")).getAsJsonObject();
        assertEquals("sam@example.com", data.get("userEmail").getAsString());
        // The newline in the typed message is sent as a space.
        assertEquals("The cards are too small", data.get("messageContent").getAsString());
    }

    @Test
    public void closingTheFormRightAfterAFailedSendLeavesTheAppRunning() throws Exception {
        MainActivity activity = startApp();
        FeedbackFragment form = openForm(activity);
        ((EditText) activity.findViewById(R.id.editTextUserEmail)).setText("sam@example.com");
        ((EditText) activity.findViewById(R.id.editTextUserMessage)).setText("The cards are too small");

        // the server can't be reached: the send fails, and the form keeps the message for later
        server.stop();
        // The send is made inside try so that the server is started again even if an assertion
        // fails.
        try {
            activity.findViewById(R.id.btnSendFeedback).performClick();
            // Waits until the failed send has kept the message, which the activity can read back.
            assertTrue(settleUntil(() -> "The cards are too small".equals(FeedbackFragment.getLastUserMessage(activity)), 3000));
            // closed while the failure's loader still shows (1200 ms)
            click(form, R.id.btnClose);
            settle(2000);
            // After the loader's 1200 ms have passed, no FeedbackFragment remains and the app is
            // still running.
            assertNull(shown(activity, FeedbackFragment.class));
        } finally {
            // Replaces the shared server field with a newly started server for the app.
            server = GameServer.startForApp();
        }
    }

    /** Opens the form as the player does: Settings, then the FAQ, then its mail button. */
    private static FeedbackFragment openForm(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.btnSettings).performClick();
        assertTrue(settleUntil(() -> shown(activity, SettingsFragment.class) != null, 3000));
        activity.findViewById(R.id.btnFaqContainer).performClick();
        assertTrue(settleUntil(() -> shown(activity, FaqFragment.class) != null, 3000));
        activity.findViewById(R.id.btnEmail).performClick();
        assertTrue(settleUntil(() -> shown(activity, FeedbackFragment.class) != null, 3000));
        // Each step waits up to 3000 ms for its fragment, and the form found at the end is
        // returned to the caller.
        return shown(activity, FeedbackFragment.class);
    }
}
