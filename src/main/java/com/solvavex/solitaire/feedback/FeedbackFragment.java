/*
 * Shows the feedback form, checks the message and email, and hands them to FeedbackApiHelper for
 * sending. The fragment registers itself on the global event bus in its constructor and
 * unregisters in onDestroy. RequestPending events from the helper drive the loader, the failure
 * toast and closing on success. Drafts persist in a private preferences file through static save
 * and get methods that the helper also calls, so a failed send refills the fields the next time
 * the form opens. The userEmail and userMessage fields mirror the edit texts through text
 * watchers, and the send button reads them.
 */
package com.solvavex.solitaire.feedback;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.events.HideSoftKeyboardEvent;
import com.solvavex.solitaire.game.events.RequestPending;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.ui.anim.AnimationUtils;
import com.solvavex.solitaire.ui.modals.AnalyticsFragment;
import com.squareup.otto.Subscribe;

import net.zenvevik.android.utils.Logger;

public class FeedbackFragment extends AnalyticsFragment {

    User user;

    LinearLayout mMessageContainer;
    RelativeLayout btnSendFeedback;
    CustomEditText editTextEmail, editTextMessage;

    /**
     * Kept in step with the edit texts by afterTextChanged and set once more at the end of
     * onViewCreated, so both are non-null before any click.
     */
    String userEmail, userMessage;

    /**
     * Private preferences file and keys for the unsent draft, shared with FeedbackApiHelper.
     */
    public static final String PREF_FILE_FEEDBACK = "feedback_file";
    public static final String PREF_MESSAGE = "user_message_key";
    public static final String PREF_EMAIL = "user_email_key";

    /**
     * Subscribes as soon as the object is created, before any view exists; onDestroy removes the
     * subscription.
     */
    public FeedbackFragment() {
        GlobalEventBus.get().register(this);
    }

    /**
     * apply writes asynchronously. Saving an empty string leaves getLastUserMessage returning the
     * same value as when nothing was saved.
     */
    public static void saveUserMessage(Context context, String userMessage) {
        Logger.d("saving user feedback message " + userMessage);
        SharedPreferences prefs = context.getSharedPreferences(
                PREF_FILE_FEEDBACK, Context.MODE_PRIVATE);

        prefs.edit()
                .putString(PREF_MESSAGE, userMessage)
                .apply();
    }

    public static String getLastUserMessage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREF_FILE_FEEDBACK, Context.MODE_PRIVATE);

        return prefs.getString(PREF_MESSAGE, "");
    }

    /**
     * Stores the email under PREF_EMAIL in the same file that holds the message.
     */
    public static void saveUserEmail(Context context, String userMessage) {
        Logger.d("saving user feedback message " + userMessage);
        SharedPreferences prefs = context.getSharedPreferences(
                PREF_FILE_FEEDBACK, Context.MODE_PRIVATE);

        prefs.edit()
                .putString(PREF_EMAIL, userMessage)
                .apply();
    }

    /**
     * Returns an empty string when nothing was saved.
     */
    public static String getUserEmail(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREF_FILE_FEEDBACK, Context.MODE_PRIVATE);

        return prefs.getString(PREF_EMAIL, "");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_feedback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // getNavManager serves below as the Context for preferences, toasts and the User.
        mMessageContainer = (LinearLayout) findViewById(R.id.feedbackMessageContainer);

        btnSendFeedback = (RelativeLayout) findViewById(R.id.btnSendFeedback);

        editTextEmail = (CustomEditText) findViewById(R.id.editTextUserEmail);
        editTextMessage = (CustomEditText) findViewById(R.id.editTextUserMessage);

        // this is a dummy view to enable edit text to lose focus when back button is pressed
        final ImageView feedbackHeader = (ImageView) findViewById(R.id.feedbackHeader);

        // A draft is restored only when one was saved. The message's top-left gravity is set by
        // hand because the text watchers are attached after these setText calls and do not fire
        // for them.
        if (!TextUtils.isEmpty(getUserEmail(getNavManager()))) {
            editTextEmail.setText(getUserEmail(getNavManager()));
        }

        if (!TextUtils.isEmpty(getLastUserMessage(getNavManager()))) {
            editTextMessage.setGravity(Gravity.TOP | Gravity.LEFT);
            editTextMessage.setText(getLastUserMessage(getNavManager()));
        }

        editTextEmail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // disableEditTexts' setFocusable(false) also clears touch-mode focusability, and
                // enableEditTexts does not restore it, so it is restored on each touch. Returning
                // false lets the field handle the touch normally.
                editTextEmail.setFocusableInTouchMode(true);
                return false;
            }
        });

        editTextEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                userEmail = editTextEmail.getText().toString();
            }
        });

        // The empty listener only has to be non-null for CustomEditText to act; the header image
        // takes focus when back is pressed.
        editTextEmail.setOnEditTextImeBackListener(new CustomEditTextImeBackListener() {
            @Override
            public void onImeBack(CustomEditText ctrl) {
            }
        }, editTextEmail, feedbackHeader);

        editTextMessage.setOnEditTextImeBackListener(new CustomEditTextImeBackListener() {
            @Override
            public void onImeBack(CustomEditText ctrl) {
            }
        }, editTextMessage, feedbackHeader);

        editTextMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                editTextMessage.setFocusableInTouchMode(true);
                return false;
            }
        });

        editTextMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // An empty field is centred horizontally; any text switches it to top-left so
                // typed lines start at the left edge.
                if (charSequence.length() > 0) {
                    editTextMessage.setGravity(Gravity.TOP | Gravity.LEFT);
                } else {
                    editTextMessage.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                userMessage = editTextMessage.getText().toString();
            }
        });

        // Seeds the mirrors with any restored draft, since that setText ran before the watchers
        // existed.
        userEmail = editTextEmail.getText().toString();
        userMessage = editTextMessage.getText().toString();

        btnSendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new User is built on every click, so the session details sent are current.
                user = new User(getNavManager());

                // The message is checked before the email, so when both are invalid only the
                // content toast shows.
                if (userMessage.isEmpty()) {
                    Toast.makeText(getNavManager(), getString(R.string.feedback_invalid_content), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Patterns.EMAIL_ADDRESS needs a full address, so an empty email field also fails
                // here.
                if (!isValidEmail(userEmail)){
                    Toast.makeText(getNavManager(), getString(R.string.feedback_invalid_email), Toast.LENGTH_SHORT).show();
                    return;
                }
                Logger.d("unformatted user message " + userMessage);
                // Each backslash and each newline becomes a space, so "one", a newline, then "two"
                // is sent as "one two". The email is sent exactly as typed.
                String formattedMessage = userMessage.replaceAll("\\\\"," ");
                formattedMessage = formattedMessage.replaceAll("\\n"," ");
                Logger.d("formatted user message " + formattedMessage);
                FeedbackData data = FeedbackApiHelper.getData(user, getNavManager(), formattedMessage, userEmail);
                // Fields are locked before sending and are reopened only by the failure path of
                // onRequestPending.
                disableEditTexts();
                FeedbackApiHelper.makeFeedbackRequest(getNavManager(), data);
            }
        });

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Subscribe
    public void onRequestPending(RequestPending event) {
        // Events that arrive while the fragment is detached are ignored, because the code below
        // needs its views and getNavManager.
        if (!isAdded()) return;

        // This handles the loader

        if (!event.isFinished()) {
            // Unfinished means the send has started: show the loader and hide the send button.
            showMessage(true);
            return;
        } else {
            if (!event.isSuccessful()) {
                // The failure handling runs 1200 ms later, so the loader stays up at least that
                // long after an error. isAdded is checked again because the fragment may have been
                // detached in the meantime.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return;
                        showMessage(false);
                        Toast.makeText(getNavManager(), getString(R.string.feedback_error_message), Toast.LENGTH_LONG).show();
                        enableEditTexts();
                    }
                }, 1200);
            } else {
                // Success clears the form and closes it; the helper has already blanked the saved
                // draft.
                clearFields();
                Toast.makeText(getNavManager(), getString(R.string.feedback_message_sent), Toast.LENGTH_LONG).show();
                onBackPressed();
            }
        }

    }

    /**
     * Switches between the loader and the send button; the two are never both visible.
     */
    protected void showMessage(boolean show) {
        // Also reached from the delayed failure runnable.
        if (getActivity() == null || !isAdded()) return;

        mMessageContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        btnSendFeedback.setVisibility(show ? View.INVISIBLE : View.VISIBLE);

        if (show) {
            // The loading image animation is started each time the loader is shown.
            View loaderImg = mMessageContainer.findViewById(R.id.imgLoading);
            AnimationUtils.startAnimationDrawable(loaderImg);
        }
    }

    /**
     * Called just before the request is made, so the user cannot edit the fields while the send is
     * in flight.
     */
    protected void disableEditTexts() {
        editTextEmail.setFocusable(false);
        editTextEmail.setEnabled(false);
        editTextMessage.setFocusable(false);
        editTextMessage.setEnabled(false);
    }

    protected void enableEditTexts() {
        editTextEmail.setFocusable(true);
        editTextEmail.setEnabled(true);
        editTextMessage.setFocusable(true);
        editTextMessage.setEnabled(true);
    }

    public final static boolean isValidEmail(CharSequence email) {
        if (email == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }
    }

    /**
     * setText(null) empties both fields, and their text watchers then set userEmail and
     * userMessage to empty strings.
     */
    public void clearFields() {
        editTextEmail.setText(null);
        editTextMessage.setText(null);
    }

    /**
     * Also used in the log line written when unregistering fails.
     */
    @Override public String getScreenName() {
        return "fragment_feedback";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering throws IllegalArgumentException if the current bus does not hold this
        // fragment; that case is only logged.
        try {
            GlobalEventBus.get().unregister(this);
        } catch (IllegalArgumentException e) {
            // The bus was made anew (GlobalEventBus.onDestroy) since the registration.
            Logger.d("not registered " + getScreenName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Posted with the fragment as source on every detach, including after a successful send
        // closes the form.
        GlobalEventBus.get().post(new HideSoftKeyboardEvent(this));
    }

}
