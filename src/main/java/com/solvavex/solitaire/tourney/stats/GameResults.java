package com.solvavex.solitaire.tourney.stats;

import com.solvavex.solitaire.game.events.GameResultEvent;

/**
 * Counts of the games of a session that are not on the stats server yet. Results is the form
 * they are sent in (game_results of the MobileStats post).
 */
public class GameResults {
    private int played;
    private int won;
    private int won4k;
    private int tourneysPlayed;
    private int tourneysWon;

    /**
     * The game_results of a MobileStats post.
     */
    public static class Results {
        public int games_played;
        public int games_won;
        public int games_won_4k;
        public int tourneys_played;
        public int tourneys_won;

        public Results(GameResults results) {
            games_played = results.getPlayedTotal();
            games_won = results.wonTotal();
            games_won_4k = results.won4kTotal();
            tourneys_played = results.getTourneysPlayed();
            tourneys_won = results.wonRound3();
        }
    }

    /**
     * A game of round 1 starts a tourney; a win of round 3 wins it.
     */
    public void addGame(GameResultEvent event) {
        played++;
        if (event.isGameWin()) {
            won++;
        }
        if (event.getGameStatus() == GameResultEvent.GameStatus.WON4K) {
            won4k++;
        }
        if (event.getRound() == 1) {
            tourneysPlayed++;
        }
        if (event.isTourneyWin()) {
            tourneysWon++;
        }
    }

    public int count() {
        return played;
    }

    public boolean hasWonAnyRound() {
        return won > 0;
    }

    public boolean hasWonTourney() {
        return tourneysWon > 0;
    }

    public int getPlayedTotal() {
        return played;
    }

    public int wonTotal() {
        return won;
    }

    public int won4kTotal() {
        return won4k;
    }

    public int wonRound3() {
        return tourneysWon;
    }

    public int getTourneysPlayed() {
        return tourneysPlayed;
    }

    @Override
    public String toString() {
        return "GameResults played " + played + " won " + won + " won4k " + won4k
                + " tourneys played " + tourneysPlayed + " tourneys won " + tourneysWon;
    }
}
