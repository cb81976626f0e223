/*
 * Event carrying an Action constant that names what a confirmation dialog should lead to.
 * Listeners read it through getAction, and the value is fixed at construction.
 */
package com.solvavex.solitaire.game.events;

import com.solvavex.solitaire.events.BaseEvent;

public class ConfirmDialogEvent extends BaseEvent {
    public enum Action {
        none,
        store,
        start_timer,
        show_score,
        forfeit,
        buy_deck,
        show_promo_deck_prepurchase,
        no_ads_store,
        fb_disconnect,
        show_deck_store,
        show_magic_store,
        play_tournament,
        play_wt,
        start_wt_flow,
        play_store_update,
        cancel_update
    }

    private Action action;

    public Action getAction() {
        return action;
    }

    public ConfirmDialogEvent(Object sender, Action action) {
        super(sender);
        this.action = action;
    }
}
