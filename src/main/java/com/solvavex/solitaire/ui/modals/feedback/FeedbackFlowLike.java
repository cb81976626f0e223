/*
 * Shows a yes/no dialog asking whether the user likes the app and records the answer to analytics.
 * It then sends two navigation events: finish first, then feedback_flow_rate for yes or
 * feedback_flow_feedback for no.
 */
package com.solvavex.solitaire.ui.modals.feedback;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.navigation.NavDef;
import com.solvavex.solitaire.ui.modals.ConfirmDialogFragment;

public class FeedbackFlowLike extends ConfirmDialogFragment {
	public FeedbackFlowLike() {
		setArguments(getArgs(
				R.string.app_name,
				R.string.rate_dialog_question_like,
				0, 0,
				R.string.yes, R.string.no,
				0, 0,
				0, null, null, null));

		setConfirmDialogListener(new ConfirmDialogListener() {
			@Override
			public void onPositiveAction() {
				GoogleAnalyticsHandler.trackFeedback(EventDefinitions.ActionFeedback.like, EventDefinitions.LabelFeedback.yes);
				// The events go in order: finish first, then the next step's event.
				navigationEvent(NavDef.Event.finish, NavDef.Event.feedback_flow_rate);
			}

			@Override
			public void onNegativeAction() {
				GoogleAnalyticsHandler.trackFeedback(EventDefinitions.ActionFeedback.like, EventDefinitions.LabelFeedback.no);
				navigationEvent(NavDef.Event.finish, NavDef.Event.feedback_flow_feedback);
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
