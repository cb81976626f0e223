/*
 * A confirmation dialog set up entirely in its constructor: nagging title and message, an update
 * button, play_store_update as the yes action, cancel_update as the cancel action, and no neutral
 * action.
 */
package com.solvavex.solitaire.ui.modals;

import com.solvavex.solitaire.R;
import com.solvavex.solitaire.game.events.ConfirmDialogEvent;

public class NaggingConfirmFragment extends ConfirmDialogFragment {

    public NaggingConfirmFragment() {
        setArguments(getArgs(R.string.nagging_confirmation_title, R.string.nagging_confirmation_message, 0,
                0,
                R.string.nagging_button_update,
                0, 0, 0, 0,
                ConfirmDialogEvent.Action.play_store_update,
                null,
                ConfirmDialogEvent.Action.cancel_update));
    }
}
