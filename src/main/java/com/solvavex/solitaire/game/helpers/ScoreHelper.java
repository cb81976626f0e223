package com.solvavex.solitaire.game.helpers;

import com.solvavex.solitaire.game.ActionScore;
import com.solvavex.solitaire.game.PlayerAction;
import com.solvavex.solitaire.game.board.Foundation;
import com.solvavex.solitaire.game.board.SolitaireBoard;
import com.solvavex.solitaire.game.cards.Card;

/**
 * Scores the actions of the two boards of one game. A card sent to a foundation earns a point,
 * plus a bonus point when the other board does not have that card on its foundation yet. The
 * action that completes all four foundations earns the win bonus. Other actions score nothing.
 */
public class ScoreHelper {

    public static final int POINTS_PER_CARD = 1;
    public static final int FIRST_BONUS = 1;
    public static final int WIN_BONUS = 50;

    private final SolitaireBoard playerBoard;
    private final SolitaireBoard opponentBoard;

    public ScoreHelper(SolitaireBoard playerBoard, SolitaireBoard opponentBoard) {
        this.playerBoard = playerBoard;
        this.opponentBoard = opponentBoard;
    }

    /**
     * Called once the action has been applied to the board. Never returns null: undo takes the
     * same score off again.
     */
    public ActionScore getScoreForAction(SolitaireBoard board, PlayerAction action) {
        ActionScore score = new ActionScore();
        if (!(action.getTargetContainer() instanceof Foundation)) {
            return score;
        }
        Foundation foundation = (Foundation) action.getTargetContainer();
        SolitaireBoard otherBoard = board == playerBoard ? opponentBoard : playerBoard;
        for (Card card : action.getCards()) {
            score.basePoints += POINTS_PER_CARD;
            if (otherBoard != null && otherBoard != board && !otherBoard.getFoundations()
                    .get(foundation.getFoundationIndex()).getAllCards().contains(card)) {
                score.bonusPoints += FIRST_BONUS;
            }
        }
        if (board.checkWin()) {
            score.winBonus = WIN_BONUS;
        }
        return score;
    }
}
