package com.solvavex.solitaire.worldtour;

import com.solvavex.solitaire.tourney.TourneyDecorator;

/**
 * Installed while the world tour is on: its tourneys keep their own wait, under the world-tour
 * key, apart from the classic tourney's.
 */
public class WorldTourDecorator extends TourneyDecorator {

    @Override
    protected String getNextTourneyPref() {
        return PREF_NEXT_WT;
    }
}
