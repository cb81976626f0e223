/*
 * Supplies the preference keys for the stored next-tourney time; a subclass can override the
 * getters to use other keys.
 */
package com.solvavex.solitaire.tourney;

public class TourneyDecorator {
    public static final String PREF_NEXT_TOURNEY = "next_tourney";
    public static final String PREF_NEXT_WT = "next_wt";
    
    protected String getNextTourneyPref() {
        return PREF_NEXT_TOURNEY;
    }
    
    protected String getNextWorldTourPref() {
        return PREF_NEXT_WT;
    }
}
