/*
 * A confirm dialog with its own new-game layout. Its two static factories, one taking resource ids
 * and one taking strings for the text fields, both build the fragment and set its arguments
 * through the inherited getArgs in the same order. After the view is created, the picture is
 * hidden.
 */
package com.solvavex.solitaire.ui.modals;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.solvavex.solitaire.R;
import com.solvavex.solitaire.game.events.ConfirmDialogEvent;

public class NewGameDialogFragment extends ConfirmDialogFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_newgame_prompt_dialog;
    }

    public static NewGameDialogFragment get(int title, int msg, int count, int page, int positive, int neg, int neut, int reward, int icon,
                                       ConfirmDialogEvent.Action yesAction,
                                       ConfirmDialogEvent.Action neutralAction,
                                       ConfirmDialogEvent.Action cancelAction) {

        NewGameDialogFragment fragment = new NewGameDialogFragment();
        fragment.setArguments(getArgs(title, msg, count, page, positive, neg, neut, reward, icon, yesAction, neutralAction, cancelAction));
        return fragment;
    }

    /**
     * The string form still takes page, the neutral label, reward and icon as ints.
     */
    public static NewGameDialogFragment get(String title, String msg, String count, int page, String positive, String neg, int neut, int reward, int icon,
                                       ConfirmDialogEvent.Action yesAction,
                                       ConfirmDialogEvent.Action neutralAction,
                                       ConfirmDialogEvent.Action cancelAction) {

        NewGameDialogFragment fragment = new NewGameDialogFragment();
        fragment.setArguments(getArgs(title, msg, count, page, positive, neg, neut, reward, icon, yesAction, neutralAction, cancelAction));
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // INVISIBLE hides the picture but keeps its space in the layout, unlike GONE.
        findViewById(R.id.imgPicture, ImageView.class).setVisibility(View.INVISIBLE);
    }
}
