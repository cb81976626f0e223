package com.solvavex.solitaire.game;

import com.solvavex.android.util.GameException;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.game.cards.Card;
import com.solvavex.solitaire.game.cards.CardSet;
import com.solvavex.solitaire.ui.anim.GameAnimator;
import com.solvavex.solitaire.ui.views.CardPileLayout;

import java.util.Locale;

import net.zenvevik.android.utils.Logger;

/**
 * Player action represents acting on the game board. Currently this is move card(s) from one container to another
 * or flipping the card.
 * <p/>
 * Steps:
 * 1. Create action, to do this you can use simple parameters get() or more specified getXXX()
 * 2. Make action, this triggers onActionPerformed in both containers. Any other action is not considered
 */
public class PlayerAction {

    /**
     * Container used for transition, it holds state during the animation
     */
    private TransferContainer transferContainer;

    /**
     * Origin where the cards are, this object should be an user action so it never takes time to get
     * the cards, they should be in the origin already.
     */
    private CardSet cards;


    /**
     * From where we take the card(s).
     */
    private CardContainer originContainer;
    /**
     * Where we place the card(s).
     */
    private CardContainer targetContainer;
    /**
     * Score associated with the action
     */
    private ActionScore score;


    /**
     *  If we have perform the action in the origin and target containers
     */
    private int actionPerformed = 0;

    /**
     * Whether we should take the cards from the origin card container or the cards are already our and we should just add them
     * Used when cards logically belong to one container but we want to visually show it as in the target.
     */
    private boolean takeCards = false;

    private int originActionResult;

    private int targetActionResult;

    private int duration = 200;
    private boolean animateFromContainer = true;


    protected PlayerAction() {
    }

    protected PlayerAction(CardContainer originSlot, CardSet cards) {
        setOriginContainer(originSlot);
        setCards(cards);
    }

    /**
     * Runs at most once per instance. The counter is never reset, not even by undo, so a second
     * call only logs a GameException and moves nothing. The origin is notified before the target,
     * and both results are kept for prepareUndo.
     */
    public void performAction() {
        if (actionPerformed > 0) {
            AnalyticsHelper.logCrashlyticsException(new GameException("Action performed twice " + this));
            return;
        }
        // With takeCards the cards are removed from the origin here. Otherwise they are assumed to
        // be out of it already, as getFoundationMagnet arranges, and are only added to the target.
        if (takeCards) {
            targetContainer.addCards(originContainer.takeCards(cards));
        } else {
            targetContainer.addCards(cards);
        }
        originActionResult = originContainer.onActionPerformed();
        targetActionResult = targetContainer.onActionPerformed();
        actionPerformed++;
    }

    /**
     * Must run before performUndo. It hands each container the result that container returned in
     * performAction, then takes the cards back out of the target and rebuilds the card set and
     * transfer container from them.
     */
    public void prepareUndo() {
        originContainer.onUndoAction(originActionResult);
        targetContainer.onUndoAction(targetActionResult);
        setCards(targetContainer.takeCards(cards));
    }

    /**
     * Expects prepareUndo to have run, so the cards held are the ones taken back from the target.
     * The notification results here are not stored.
     */
    public void performUndo() {
        originContainer.addCards(cards, true);
        originContainer.onActionPerformed();
        targetContainer.onActionPerformed();
    }

    /**
     * Puts the cards back into the origin without notifying either container.
     */
    public void revertAction() {
        originContainer.addCards(cards, true);
    }

    public void setTakeCards(boolean takeCards) {
        this.takeCards = takeCards;
    }

    public ActionScore getScore() {
        return score;
    }

    public void setScore(ActionScore score) {
        this.score = score;
    }

    public CardContainer getOriginContainer() {
        return originContainer;
    }

    public void setOriginContainer(CardContainer originSlot) {
        this.originContainer = originSlot;
    }

    public CardContainer getTargetContainer() {
        return targetContainer;
    }

    public void setTargetContainer(CardContainer targetSlot) {
        this.targetContainer = targetSlot;
    }

    public CardSet getCards() {
        return cards;
    }

    /**
     * Each call builds a new CardSet and a new TransferContainer, so a transfer container fetched
     * earlier no longer belongs to this action.
     */
    public void setCards(CardSet cards) {
        this.cards = new CardSet(cards);
        transferContainer = new TransferContainer(this.cards);
    }

    public TransferContainer getTransferContainer() {
        return transferContainer;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Action from %s put %s into %s",
                getOriginContainer(),
                getCards(),
                getTargetContainer());
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setAnimatedFromContainer(boolean animatedFromContainer) {
        this.animateFromContainer = animatedFromContainer;
    }

    public boolean isAnimatedFromContainer() {
        return animateFromContainer;
    }

    /**
     * True only when a first card exists and it has a card view.
     */
    public boolean has() {
        return getCards() != null && getCards().getFirst() != null && getCards().getFirst().getCardView() != null;
    }

    public static PlayerAction get(CardContainer originContainer, CardContainer targetSlot, Card card) {
        PlayerAction action = new PlayerAction();
        action.setOriginContainer(originContainer);
        action.setCards(CardSet.withCard(card));
        action.setTargetContainer(targetSlot);
        return action;
    }

    public static PlayerAction get(CardContainer originContainer, CardContainer targetSlot, CardSet cards) {
        PlayerAction action = new PlayerAction();
        action.setOriginContainer(originContainer);
        action.setCards(cards);
        action.setTargetContainer(targetSlot);
        return action;
    }

    /**
     * Leaves the target unset, so it must be set before performAction.
     */
    public static PlayerAction get(CardContainer originContainer, CardSet cards) {
        PlayerAction action = new PlayerAction();
        action.setOriginContainer(originContainer);
        action.setCards(cards);
        return action;
    }

    public static PlayerAction getFlip(CardContainer originContainer, CardContainer targetSlot, Card card) {
        PlayerAction action = get(originContainer, targetSlot, card);
        action.setDuration(200);
        return action;
    }

    public static PlayerAction getReset(CardContainer originContainer, CardContainer targetSlot, CardSet cards) {
        PlayerAction action = get(originContainer, targetSlot, cards);
        action.setDuration(200);
        return action;
    }

    public static PlayerAction getDrag(CardContainer originContainer, CardSet cards) {
        PlayerAction action = get(originContainer, cards);
        action.setDuration(200);
        return action;
    }

    /**
     * The duration follows the animator's card delay instead of the 200 ms default.
     */
    public static PlayerAction getFoundation(CardContainer originContainer, CardContainer targetSlot, CardSet cards) {
        PlayerAction action = get(originContainer, targetSlot, cards);
        int duration = GameAnimator.getCardAnimationDelay();
        action.setDuration(duration);
        Logger.d("Foundation animation duration", duration);
        return action;
    }

    /**
     * The card leaves the origin before the action exists, and meanwhile the drag view shows the
     * transfer container. takeCards stays false, so performAction does not take the card a second
     * time.
     */
    public static PlayerAction getFoundationMagnet(CardContainer originContainer, CardContainer targetSlot, Card card, CardPileLayout cardSlotDragView) {
        PlayerAction action = getFoundation(originContainer, targetSlot, originContainer.takeCards(card));
        cardSlotDragView.setCardContainer(action.getTransferContainer());
        return action;
    }
}
