/*
 * Shows a yes/no dialog asking the user to rate the app. Yes opens the app store, marks the app as
 * rated through StatsHelper, tracks the store visit and sends finish. No only tracks the cancel
 * and sends finish.
 */
package com.solvavex.solitaire.ui.modals.feedback;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.helpers.StatsHelper;
import com.solvavex.solitaire.navigation.NavDef;
import com.solvavex.solitaire.ui.modals.ConfirmDialogFragment;

public class FeedbackFlowRate extends ConfirmDialogFragment {
	public FeedbackFlowRate() {
		setArguments(getArgs(
				R.string.app_name,
				R.string.rate_dialog_question_rate,
				0, 0,
				R.string.yes, R.string.no,
				0, 0,
				0, null, null, null));

		setConfirmDialogListener(new ConfirmDialogListener() {
			@Override
			public void onPositiveAction() {
				getNavManager().showAppStore();

				// The rated flag is set as soon as the store has been opened.
				StatsHelper.setAppRated(getNavManager(), true);
				GoogleAnalyticsHandler.trackRate(EventDefinitions.ActionFeedback.display, EventDefinitions.LabelFeedback.store);

				navigationEvent(NavDef.Event.finish);
			}

			@Override
			public void onNegativeAction() {
				GoogleAnalyticsHandler.trackRate(EventDefinitions.ActionFeedback.close, EventDefinitions.LabelFeedback.cancel);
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
