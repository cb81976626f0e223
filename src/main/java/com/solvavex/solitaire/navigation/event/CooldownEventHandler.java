/*
 * Ends a cooldown on finish by resetting navigation to the root. It then opens the world-tour map
 * if a city is selected; anything else goes through the normal tourney chain.
 */
package com.solvavex.solitaire.navigation.event;

import com.solvavex.solitaire.navigation.NavDef;
import com.solvavex.solitaire.navigation.NavManager;
import com.solvavex.solitaire.navigation.TransitionQueue;

public class CooldownEventHandler extends TourneyEventHandler {
    @Override
    public boolean onEvent(TransitionQueue queue, NavManager manager) {
        if (queue.peek() == NavDef.Event.finish) {
            boolean WT = manager.mainActivity.getTourneyHelper().getSelectedCity() > 0;
            manager.init();
            if (WT) {
                // Handled synchronously rather than posted, so the map is pushed right after init.
                // Returning true stops NavManager from popping for finish.
                manager.onNavigationEvent(new NavEvent(this, NavDef.Event.standard_map_wt));
            }
            return true;
        }
        return super.onEvent(queue, manager);
    }
}
