/*
 * Shows a yes/no dialog asking whether the user wants to give feedback. Yes opens a feedback
 * screen chosen by a feature flag, no ends the flow, and each choice is reported to analytics.
 */
package com.solvavex.solitaire.ui.modals.feedback;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.navigation.NavDef;
import com.solvavex.solitaire.ui.modals.ConfirmDialogFragment;

public class FeedbackFlowFeedback extends ConfirmDialogFragment {
	/**
	 * Arguments are set in the no-argument constructor, which Android also uses when it recreates
	 * the fragment, so the title, question and button labels survive recreation.
	 */
	public FeedbackFlowFeedback() {
		setArguments(getArgs(
				R.string.app_name,
				R.string.rate_dialog_question_feedback,
				0, 0,
				R.string.yes, R.string.no,
				0, 0,
				0, null, null, null));

		setConfirmDialogListener(new ConfirmDialogListener() {
			@Override
			public void onPositiveAction() {

				// With the native feedback flag on, the in-app feedback modal opens; with it off,
				// the older page opens.
				if (Config.enabled(FeatureDef.FT_ENABLE_NATIVE_FEEDBACK_MODAL)) {
					getNavManager().showFeedback();
				} else {
					// display the old feedback page
					getNavManager().showOldFeedback();
				}

				GoogleAnalyticsHandler.trackFeedback(EventDefinitions.ActionFeedback.display, EventDefinitions.LabelFeedback.sent);
			}

			@Override
			public void onNegativeAction() {
				GoogleAnalyticsHandler.trackFeedback(EventDefinitions.ActionFeedback.close, EventDefinitions.LabelFeedback.cancel);
				navigationEvent(NavDef.Event.finish);
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Hiding the close button leaves yes and no as the dialog's visible choices.
		findViewById(R.id.btnClose, Button.class).setVisibility(View.GONE);
	}
}
