/*
 * Holds the outcome of one game: status, time, magic used, AI opponent figures, tournament data
 * and both players' results. Most setters return this for chaining, e.g. new
 * GameResultEvent(sender).setGameStatus(GameStatus.WON).setRound(3). setSessionId and
 * setPlaySequence return void and end a chain. isGameWin, isTourneyWin and isTourneyEnd are
 * derived only from gameStatus and round.
 */
package com.solvavex.solitaire.game.events;

import com.solvavex.solitaire.events.BaseEvent;
import com.solvavex.solitaire.game.PlaySequence;
import com.solvavex.solitaire.models.GameResult;
import com.solvavex.solitaire.tourney.Tourney;

public class GameResultEvent extends BaseEvent {

    public enum GameStatus {
        ABBANDON,
        FORFEIT,
        LOST,
        WON,
        WON4K
    }

    /**
     * Package-private fields, also readable directly inside the package.
     */
    Tourney tourney;
    String sessionId;
    private boolean isFirstTourney=false;

    int aiLevel;
    int round;
    boolean aiFinished4K;
    boolean aiStuck;
    int aiStuckTime;
    boolean isWorldTour;

    GameStatus gameStatus;
    int magicUsed;
    long time;
    private GameResult playerResult;
    private GameResult opponentResult;
    private boolean ftue;
    private int sentToFoundation;
    private long lastFoundationTime;
    private int shuffle;

    public Tourney getTourney() {
        return tourney;
    }

    public GameResultEvent setTourney(Tourney tourney) {
        this.tourney = tourney;
        return this;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isFirstTourney() {
        return isFirstTourney;
    }

    public GameResultEvent setFirstTourney(boolean firstTourney) {
        isFirstTourney = firstTourney;
        return this;
    }

    public GameResultEvent(Object sender) {
        super(sender);
    }

    /**
     * transient, so Java serialization and serializers honoring the modifier, such as Gson by
     * default, leave it out.
     */
    transient private PlaySequence playSequence;

    public void setPlaySequence(PlaySequence playSequence) {
        this.playSequence = playSequence;
    }

    public PlaySequence getPlaySequence() {
        return playSequence;
    }

    public GameResultEvent setSentToFoundation(int sentToFoundation) {
        this.sentToFoundation = sentToFoundation;
        return this;
    }

    public int getSentToFoundation() {
        return sentToFoundation;
    }

    public GameResultEvent setLastFoundationTime(long lastFoundationTime) {
        this.lastFoundationTime = lastFoundationTime;
        return this;
    }

    public long getLastFoundationTime() {
        return lastFoundationTime;
    }

    public int getShuffle() {
        return shuffle;
    }

    public GameResultEvent setShuffle(int shuffle) {
        this.shuffle = shuffle;
        return this;
    }

    public boolean isWorldTour() {
        return isWorldTour;
    }

    public GameResultEvent setWorldTour(boolean worldTour) {
        isWorldTour = worldTour;
        return this;
    }

    public GameResult getPlayerResult() {
        return playerResult;
    }

    public GameResultEvent setPlayerResult(GameResult playerResult) {
        this.playerResult = playerResult;
        return this;
    }

    public GameResult getOpponentResult() {
        return opponentResult;
    }

    public GameResultEvent setOpponentResult(GameResult opponentResult) {
        this.opponentResult = opponentResult;
        return this;
    }

    public int getAiLevel() {
        return aiLevel;
    }

    public GameResultEvent setAiLevel(int aiLevel) {
        this.aiLevel = aiLevel;
        return this;
    }

    public boolean isAiFinished4K() {
        return aiFinished4K;
    }

    public GameResultEvent setAiFinished4K(boolean aiFinished4K) {
        this.aiFinished4K = aiFinished4K;
        return this;
    }

    public boolean isAiStuck() {
        return aiStuck;
    }

    public GameResultEvent setAiStuck(boolean aiStuck) {
        this.aiStuck = aiStuck;
        return this;
    }

    public int getAiStuckTime() {
        return aiStuckTime;
    }

    public GameResultEvent setAiStuckTime(int aiStuckTime) {
        this.aiStuckTime = aiStuckTime;
        return this;
    }

    public GameStatus getGameStatus() {
        return gameStatus;
    }

    public GameResultEvent setGameStatus(GameStatus gameStatus) {
        this.gameStatus = gameStatus;
        return this;
    }

    public int getRound() {
        return round;
    }

    public GameResultEvent setRound(int round) {
        this.round = round;
        return this;
    }

    public int getMagicUsed() {
        return magicUsed;
    }

    public GameResultEvent setMagicUsed(int magicUsed) {
        this.magicUsed = magicUsed;
        return this;
    }

    public long getTime() {
        return time;
    }

    public GameResultEvent setTime(long time) {
        this.time = time;
        return this;
    }

    public boolean isGameWin() {
        // WON and WON4K both count as a win.
        return gameStatus == GameStatus.WON4K || gameStatus == GameStatus.WON;
    }

    public boolean isTourneyWin() {
        // Requires a win and round of at least 3: WON in round 2 gives false, WON4K in round 3
        // gives true.
        return (gameStatus == GameStatus.WON4K || gameStatus == GameStatus.WON) && round >= 3;
    }

    public boolean isTourneyEnd() {
        // FORFEIT and LOST end the tourney in any round. ABBANDON never does, and neither does a
        // win before round 3.
        return gameStatus == GameStatus.FORFEIT || gameStatus == GameStatus.LOST || isTourneyWin();
    }

    public boolean isFtue() {
        return ftue;
    }

    public GameResultEvent setFtue(boolean ftue) {
        this.ftue = ftue;
        return this;
    }
}
