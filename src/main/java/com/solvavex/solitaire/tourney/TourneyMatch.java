/*
 * Holds two players and a winner, which is drawn at random the first time it is read unless one
 * was set before.
 */
package com.solvavex.solitaire.tourney;

import com.solvavex.solitaire.models.Player;

import java.util.ArrayList;
import java.util.List;

public class TourneyMatch {

    private List<Player> players = new ArrayList<Player>();
    private Player winner;

    public TourneyMatch(Player player1, Player player2) {
        players.add(player1);
        players.add(player2);
    }

    public List<Player> getPlayers() {
        return players;
    }

    public Player getWinner() {
        if (winner == null) {
            // simulate winner
            if (Math.random() < 0.5) {
                setWinner(players.get(0));
            } else {
                setWinner(players.get(1));
            }
        }
        return winner;
    }

    public void setWinner(Player player) {
        winner = player;
    }

    public boolean hasPlayer(Player user) {
        return players.contains(user);
    }

    public Player getOpponent(Player user) {
        int playerIndex = players.indexOf(user);
        if (playerIndex < 0) return null;
        // Index 0 maps to 1 and index 1 to 0; a non-member gives null.
        playerIndex = playerIndex > 0 ? 0 : 1;
        return players.get(playerIndex);
    }
}
