/*
 * Runs the tourney steps of navigation: starting a tourney flow, the first round, forfeit and the
 * end of a tourney. Each handled case returns true, and any other event falls to AppEventHandler.
 * Some cases post a fresh NavEvent flow for NavManager; others call onNavigationEvent directly.
 * Args are set on shared NavDef.Event constants before those constants are posted, so the
 * fragments later read them from the constants.
 */
package com.solvavex.solitaire.navigation.event;

import com.solvavex.solitaire.game.events.GameResultEvent;
import com.solvavex.solitaire.navigation.NavDef;
import com.solvavex.solitaire.navigation.NavManager;
import com.solvavex.solitaire.navigation.TransitionQueue;
import com.solvavex.solitaire.ui.modals.SharingFragment;
import com.solvavex.solitaire.ui.modals.TourneyRoundFragment;

public class TourneyEventHandler extends AppEventHandler {
    @Override
    public boolean onEvent(TransitionQueue queue, NavManager manager) {
        TransitionQueue nextQueue = null;
        switch (queue.peek()) {
            case tourney_flow_wt:
                manager.mainActivity.setWorldTour(true);
                // The map event's args are overwritten on the shared constant, so every later use
                // of standard_map_wt sees these args.
                NavDef.Event.standard_map_wt.setArgs(NavDef.Event.tourney_flow_wt.getArgs());
                nextQueue = new TransitionQueue(NavDef.Event.standard_map_wt);
                // falls through
            case tourney_flow:
                if (manager.mainActivity.isFTUE() || manager.mainActivity.getTourneyHelper().isTourneyAvailable()){
                    manager.mainActivity.getTourneyHelper().clearWait();
                }
                // nextQueue is set only by the world-tour case, which is handled at once in place
                // of the tourney start flow.
                if (nextQueue != null) {
                    manager.onNavigationEvent(new NavEvent(this, nextQueue));//fwd to next event handler in one go and overwrite default flow
                } else {
                    manager.clearAll();
                    NavDef.Event tourneyStart[] = NavDef.Event.fromArray(NavDef.FLOW_TOURNEY_START.getArray());
                    NavEvent evt = new NavEvent(this, tourneyStart);
                    manager.post(evt);
                }
                return true;
            case tourney_start://start first round
                manager.mainActivity.clearAll();
                manager.mainActivity.startNewTourney();
                // Round 1 args are set on the tourney_tree constant, then the tree and the game
                // are requested as one queue.
                manager.post(new NavEvent(this, NavDef.Event.tourney_tree.setArgs(TourneyRoundFragment.getArgs(1)), NavDef.Event.game));
                return true;
            case tourney_forfeit:
                manager.mainActivity.tourneyFinished(false);
                manager.init();
                // A selected city above zero sends the player back to the world-tour map after the
                // reset.
                if (manager.mainActivity.getTourneyHelper().getSelectedCity() > 0) {
                    manager.onNavigationEvent(new NavEvent(this, NavDef.Event.standard_map_wt));
                }
                return true;
            case tourney_finish:
                // The result and round are read before tourneyFinished, so the end flow reflects
                // the tourney that just ended.
                GameResultEvent result = manager.mainActivity.getGameResult();
                boolean win = result != null && result.isTourneyWin();
                int round = manager.mainActivity.getCurrentTourney().getCurrentRound();
                manager.mainActivity.tourneyFinished(win);
                manager.clearAll();
                // The stack is emptied silently, since the fragments were already cleared above.
                manager.getStack().clear();
                NavDef.Event flow[];
                boolean WT = manager.mainActivity.getTourneyHelper().getSelectedCity() > 0;
                if (win) {
                    if (WT) {
                        flow = NavDef.Event.fromArray(NavDef.FLOW_TOURNEY_WT_END_WIN.getArray());
                    } else {
                        flow = NavDef.Event.fromArray(NavDef.FLOW_TOURNEY_END_WIN.getArray());
                    }
                } else {
                    if (WT) {
                        flow = NavDef.Event.fromArray(NavDef.FLOW_TOURNEY_WT_END_LOSE.getArray());
                    } else {
                        flow = NavDef.Event.fromArray(NavDef.FLOW_TOURNEY_END_LOSE.getArray());
                    }
                }

                // Only share steps get args, built from the win flag and round.
                setEventParams(flow, win, round);

                NavEvent evt = new NavEvent(this, flow);
                // An empty end flow falls back to init, which re-evaluates from the root.
                if (flow.length != 0) {
                    manager.post(evt);
                } else {
                    manager.init();
                }
                return true;
            default:
                break;
        }
        return super.onEvent(queue, manager);
    }

    /**
     * Mutates the args of the shared enum constants in place and returns the same array it was
     * given.
     */
    public NavDef.Event[] setEventParams(NavDef.Event[] flow, boolean win, int round) {
        for (NavDef.Event event : flow) {
            if (NavDef.Event.share.equals(event)) {
                event.setArgs(SharingFragment.getArgs(win, round));
            }
        }
        return flow;
    }
}
