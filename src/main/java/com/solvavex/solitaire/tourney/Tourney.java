/*
 * Runs an eight-player, three-round knockout bracket in which the user always sits first in the
 * first match of each round. The constructor draws seven opponents and pairs everyone into four
 * first-round matches. setupNextRound then builds two semifinal matches and a final from the
 * previous round's winners. It records the user as the winner of their own match, while other
 * matches get a random winner through TourneyMatch. currentRound (1 to 3) picks the shuffle, the
 * match list and the round enum value, and a bitmask keeps one star per round won.
 */
package com.solvavex.solitaire.tourney;

import android.content.Context;

import com.solvavex.solitaire.game.Shuffle;
import com.solvavex.solitaire.game.ai.AiLevel;
import com.solvavex.solitaire.models.Player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zenvevik.android.utils.Logger;

public class Tourney {
    /**
     * Ordinals 0 to 2 line up with currentRound 1 to 3, so lookups use values()[currentRound - 1].
     */
    public enum TourneyRound {
        FIRST,
        SECOND,
        FINAl
    }
    
    /**
     * Indexed by currentRound - 1, so it needs one entry per round reached, three for the final.
     */
    private final Shuffle[] shuffles;
    private Context context;
    
    /**
     * Bit round-1 is set for a won round; wins in rounds 1 and 3 give binary 101, which is 5.
     */
    private int starsMask;
    
    private int currentRound;
    List<Player> opponents;
    private List<TourneyMatch> firstRound;
    private List<TourneyMatch> secondRound;
    private List<TourneyMatch> thirdRound;
    private boolean aiSequence = false;
    
    public Tourney(Context context, Player user, Shuffle[] shuffles, boolean aiSequence, int cityId, boolean isWorldTour) {
        Logger.d("New Tourney " + Arrays.toString(shuffles) + " countryIndex " + cityId);
        this.context = context;
        this.shuffles = shuffles;
        // Must run before setupFirstRound, which computes the first-round level from
        // isAiSequence().
        setAiSequence(aiSequence);
        setupFirstRound(user, cityId, isWorldTour);
    }
    
    public void setStarsForRound(int round, boolean win) {
        if (win) {
            starsMask = starsMask | 1 << (round - 1);
        } else {
            // A loss clears that round's bit, so a later call overwrites an earlier result for the
            // same round.
            starsMask = starsMask & ~(1 << (round - 1));
        }
    }
    
    public int getStarForRound(int round) {
        int mask = 1 << (round - 1);
        return (starsMask & mask) == 0 ? 0 : 1;
    }
    
    public int getStarsCount() {
        // Only bits 0 to 2 are counted, so the result is 0 to 3.
        return getStarForRound(1) + getStarForRound(2) + getStarForRound(3);
    }
    
    public boolean isAiSequence() {
        return aiSequence;
    }
    
    public void setAiSequence(boolean isAiSequence) {
        this.aiSequence = isAiSequence;
    }
    
    public int getCurrentRound() {
        return currentRound;
    }
    
    public Shuffle getCurrentShuffle() {
        return shuffles[currentRound - 1];
    }
    
    /**
     * Moves 1 to 2 or 2 to 3 and returns true; in round 3 or any other value nothing changes and
     * it returns false.
     */
    public boolean setupNextRound() {
        if (currentRound == 1) {
            setupSecondRound();
            return true;
        } else if (currentRound == 2) {
            setupFinalMatch();
            return true;
        }
        return false;
    }
    
    public TourneyMatch getCurrentUserMatch() {
        // The user's match is stored first in every round list, hence index 0; null outside rounds
        // 1 to 3.
        switch (currentRound) {
            case 1:
                return firstRound.get(0);
            case 2:
                return secondRound.get(0);
            case 3:
                return thirdRound.get(0);
            default:
                return null;
        }
    }
    
    /**
     * Opens a helper only for this call and calls updateUseCount before drawing seven opponents;
     * setupFirstRound reads indexes 0 to 6, so fewer than seven would throw.
     */
    private List<Player> getOpponents(int startCityId, boolean isWorldTour, int finalMatchId) {
        OpponentsDbHelper opponentsDbHelper = new OpponentsDbHelper(context);
        opponentsDbHelper.updateUseCount();
        List<Player> playerList = opponentsDbHelper.getRandomOpponents(7, startCityId, isWorldTour, finalMatchId);
        opponentsDbHelper.close();
        return playerList;
    }
    
    private void setupFirstRound(Player user, int startCityId, boolean isWorldTour) {
        currentRound = 1;
        
        opponents = getOpponents(startCityId, isWorldTour, 0);
        int i = 0;
        firstRound = new ArrayList<TourneyMatch>();
        Logger.d("user level " + user.getLevel());
        int firstRoundLevel = AiLevel.firstRound(user.getLevel(), isAiSequence());
        // Only the user's first opponent gets a level here; the other six keep the level they were
        // loaded with.
        opponents.get(0).setLevel(firstRoundLevel);
        TourneyMatch userFirst = new TourneyMatch(user, opponents.get(0));
        firstRound.add(userFirst);
        // i takes 0, 2 and 4, pairing opponents 1-2, 3-4 and 5-6 into the other three matches,
        // four in total.
        while (i < 6) {
            firstRound.add(new TourneyMatch(opponents.get(i + 1), opponents.get(i + 2)));
            i += 2;
        }
    }
    
    public List<Player> getOpponents() {
        return opponents;
    }
    
    public void setupSecondRound() {
        currentRound = 2;
        Player user = firstRound.get(0).getPlayers().get(0);
        // The user is recorded as winner of match 0 before the bracket advances.
        firstRound.get(0).setWinner(user);
        secondRound = new ArrayList<TourneyMatch>();
        int secondRoundLevel = AiLevel.secondRound(user.getLevel(), isAiSequence());
        // Pairs adjacent matches, 0 with 1 and 2 with 3, into two matches with the user's first.
        // getWinner on an undecided match draws and keeps a random winner.
        for (int i = 0; i < firstRound.size(); i += 2) {
            Player winner1 = firstRound.get(i).getWinner();
            Player winner2 = firstRound.get(i + 1).getWinner();
            // winner1 is the user when i is 0; this check leaves the user's own level unchanged.
            if (winner1 != user) {
                winner1.setLevel(secondRoundLevel);
            }
            winner2.setLevel(secondRoundLevel);
            secondRound.add(new TourneyMatch(winner1, winner2));
        }
    }
    
    public void setupFinalMatch() {
        currentRound = 3;
        // As in setupSecondRound, the user is declared winner of semifinal 0 and meets the winner
        // of semifinal 1, drawn at random if not yet set.
        Player user = secondRound.get(0).getPlayers().get(0);
        secondRound.get(0).setWinner(user);
        Player secondOpp = secondRound.get(1).getWinner();
        secondOpp.setLevel(AiLevel.thirdRound(user.getLevel(), isAiSequence()));
        thirdRound = new ArrayList<>();
        thirdRound.add(new TourneyMatch(user, secondOpp));
        
    }
    
    /**
     * Gives the eight players in bracket order: user, first opponent, then opponents 1 to 6 in
     * pairs.
     */
    public List<Player> getFirstRoundPlayers() {
        List<Player> ret = new ArrayList<>();
        for (TourneyMatch tm : firstRound) {
            ret.addAll(tm.getPlayers());
        }
        return ret;
    }
    
    public Player getCurrentOpponent(Player user) {
        // currentRound outside 1 to 3 throws from the array index.
        return getRoundOpponent(user, TourneyRound.values()[currentRound - 1]);
    }
    
    /**
     * A round's list stays null until that round is set up, and the list is returned itself, not a
     * copy.
     */
    private List<TourneyMatch> getTourneyMatch(TourneyRound round) {
        List<TourneyMatch> matches = new ArrayList<TourneyMatch>();
        switch (round) {
            case FIRST:
                matches = firstRound;
                break;
            case SECOND:
                matches = secondRound;
                break;
            case FINAl:
                matches = thirdRound;
                break;
        }
        return matches;
    }
    
    private Player getRoundOpponent(Player user, TourneyRound round) {
        List<TourneyMatch> matchup = getTourneyMatch(round);
        for (TourneyMatch t : matchup) {
            if (t.hasPlayer(user)) {
                // Match is found by equals through hasPlayer; null if the player is in no match of
                // that round.
                return t.getOpponent(user);
            }
        }
        return null;
    }
    
    public boolean isWinnerInPreviousRound(Player user) {
        // Current round 3 maps to SECOND; rounds 1 and 2 both map to FIRST because of the clamp to
        // index 0.
        int prevRound = currentRound - 2;
        if (prevRound <= 0) {
            prevRound = 0;
        }
        return isWinner(user, TourneyRound.values()[prevRound]);
    }
    
    public boolean isWinnerInCurrentRound(Player user) {
        List<TourneyMatch> matchup = getTourneyMatch(TourneyRound.values()[currentRound - 1]);
        // True whenever the player is in any match of the current round; the winner is not checked
        // here.
        for (TourneyMatch t : matchup) {
            if (t.getPlayers().contains(user)) {
                return true;
            }
        }
        return false;
    }
    
    private boolean isWinner(Player user, TourneyRound round) {
        List<TourneyMatch> matchup = getTourneyMatch(round);
        for (TourneyMatch t : matchup) {
            if (t.hasPlayer(user)) {
                // getWinner on an undecided match draws and stores a random winner, so this call
                // can fix that match's result.
                return user.equals(t.getWinner());
            }
        }
        return false;
    }
    
    public List<Player> getSecondRoundPlayers() {
        List<Player> ret = new ArrayList<>();
        // secondRound is null until setupSecondRound has run, so calling this earlier throws.
        for (TourneyMatch tm : secondRound) {
            ret.addAll(tm.getPlayers());
        }
        return ret;
    }
    
    public TourneyMatch getThirdRound() {
        // Needs setupFinalMatch to have run; the single final match holds the user first.
        return thirdRound.get(0);
    }
}
