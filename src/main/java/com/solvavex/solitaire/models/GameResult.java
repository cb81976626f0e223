package com.solvavex.solitaire.models;

/**
 * One board's score at the end of a game: its player, the total and the parts it is made of.
 */
public class GameResult {
    private Player player;
    private int totalPoints;
    private int points;
    private int firstBonus;
    private int winBonus;

    public GameResult(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public void setTotalPoints(int totalPoints) {
        this.totalPoints = totalPoints;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public int getFirstBonus() {
        return firstBonus;
    }

    public void setFirstBonus(int firstBonus) {
        this.firstBonus = firstBonus;
    }

    public int getWinBonus() {
        return winBonus;
    }

    public void setWinBonus(int winBonus) {
        this.winBonus = winBonus;
    }
}
