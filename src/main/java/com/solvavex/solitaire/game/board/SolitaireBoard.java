/*
 * Holds the whole table: seven piles, four foundations and the working deck, with undo history and
 * running score. performActionAnimated locks the origin and the cards and queues the action in
 * ActionQueue, animated when a GameAnimator is set and immediate otherwise. performAction then
 * applies, records, scores and unlocks it. When the queue reports an action consumed,
 * onActionEvent posts a history change and checkBoardState announces a win or, with the magnet
 * active, starts the next automatic foundation move. Undo pops the last action, reverses its score
 * at once and runs performUndo after the reverse animation.
 */
package com.solvavex.solitaire.game.board;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.game.ActionQueue;
import com.solvavex.solitaire.game.ActionScore;
import com.solvavex.solitaire.game.CardContainer;
import com.solvavex.solitaire.game.PlayerAction;
import com.solvavex.solitaire.game.cards.Card;
import com.solvavex.solitaire.game.cards.CardSet;
import com.solvavex.solitaire.game.cards.Deck;
import com.solvavex.solitaire.game.events.ActionHistoryChangedEvent;
import com.solvavex.solitaire.game.events.CardAddedEvent;
import com.solvavex.solitaire.game.events.GameStateChangedEvent;
import com.solvavex.solitaire.game.events.LockBoardEvent;
import com.solvavex.solitaire.game.events.ScoreChangedEvent;
import com.solvavex.solitaire.game.helpers.GameConfigHelper;
import com.solvavex.solitaire.game.helpers.ScoreHelper;
import com.solvavex.solitaire.models.GameResult;
import com.solvavex.solitaire.models.Player;
import com.solvavex.solitaire.ui.anim.GameAnimator;
import com.solvavex.solitaire.ui.views.CardPileLayout;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.zenvevik.android.utils.Logger;

public class SolitaireBoard {

    /**
     * Pile i receives i + 1 cards in initBoard, so seven piles take 28 cards from the deck.
     */
    private static final int NUM_PILES = 7;
    private static final int NUM_FOUNDATIONS = 4;

    private List<CardPile> piles;
    private List<Foundation> foundations;
    private WorkingDeck workingDeck;

    private GameAnimator animationHelper;
    private ActionQueue actionQueue;
    private boolean paused;

    /**
     * Performed actions, oldest first; undo pops the last one.
     */
    private LinkedList<PlayerAction> actionHistory;

    private ScoreHelper scoreHelper;
    /**
     * Running sum of all action scores; changeScore adds or subtracts each action's parts.
     */
    private ActionScore boardTotalScore;

    /**
     * When true, setMagnetActive and checkBoardState try to move a fitting top card to a
     * foundation.
     */
    private boolean magnetActive = false;
    private Player player;

    public ActionQueue getActionQueue(){
        return actionQueue;
    }

    public ActionScore getBoardTotalScore(){
        return boardTotalScore;
    }

    public SolitaireBoard(Player player){
        this.player = player;
    }

    public void setPlayer(Player player){
        this.player = player;
    }

    /**
     * Builds a copy from cloned cards. The copy gets its own ActionScore holding the same points.
     */
    public void saveState(SolitaireBoard copy){
        // Expects initBoard to have run on this board. Each pile is rebuilt at the same index from
        // cloned face-down and face-up cards.
        copy.piles = new ArrayList<>();
        for (int i = 0; i < NUM_PILES; i++){
            CardPile copyPile = new CardPile(i,
                CardSet.withClonedCards(piles.get(i).getFaceDownCards()),
                CardSet.withClonedCards(piles.get(i).getFaceUpCards()));
            copy.piles.add(copyPile);
        }
        copy.foundations = new ArrayList<>();
        for (int i = 0; i < NUM_FOUNDATIONS; i++){
            Foundation copyFoundation = new Foundation(i);
            foundations.get(i).saveState(copyFoundation);
            copy.foundations.add(copyFoundation);
        }
        copy.workingDeck = new WorkingDeck(workingDeck, copy);
        copy.actionHistory = new LinkedList<>();
        // Each recorded action is remapped onto the copy; savePlayerAction drops any whose
        // containers it cannot match.
        for (int i = 0; i < actionHistory.size(); i++){
            savePlayerAction(actionHistory.get(i), copy);
        }

        // The copy gets its own empty queue, registered to the copy so its consumed events drive
        // the copy's checkBoardState.
        copy.actionQueue = new ActionQueue();
        copy.actionQueue.getEventBus().register(copy);

        // A separate ActionScore with the same parts, so scoring on the copy leaves this board's
        // total untouched.
        copy.boardTotalScore = new ActionScore();
        copy.boardTotalScore.basePoints = boardTotalScore.basePoints;
        copy.boardTotalScore.bonusPoints = boardTotalScore.bonusPoints;
        copy.boardTotalScore.winBonus = boardTotalScore.winBonus;
    }

    /**
     * Maps an action by identity: its origin and target are found among this board's piles, then
     * foundations, then the deck's face-down and face-up containers, and the copy's container at
     * the same position is used. If either end is not found, nothing is added to the copy's
     * history.
     */
    public void savePlayerAction(PlayerAction originalAction, SolitaireBoard copy){
        CardContainer originContainer = null;
        CardContainer targetContainer = null;
        for (int i =0; i < piles.size(); i++){
            if (originContainer == null && originalAction.getOriginContainer() == piles.get(i)){
                originContainer = copy.piles.get(i);
            }
            if (targetContainer == null && originalAction.getTargetContainer() == piles.get(i)){
                targetContainer = copy.piles.get(i);
            }
        }
        for (int i = 0; i < foundations.size(); i++){
            if (originContainer == null && originalAction.getOriginContainer() == foundations.get(i)){
                originContainer = copy.foundations.get(i);
            }
            if (targetContainer == null && originalAction.getTargetContainer() == foundations.get(i)){
                targetContainer = copy.foundations.get(i);
            }
        }
        if (originContainer == null && originalAction.getOriginContainer() == workingDeck.getFaceDownContainer()){
            originContainer = copy.workingDeck.getFaceDownContainer();
        }
        if (targetContainer == null && originalAction.getTargetContainer() == workingDeck.getFaceDownContainer()){
            targetContainer = copy.workingDeck.getFaceDownContainer();
        }
        if (originContainer == null && originalAction.getOriginContainer() == workingDeck.getFaceUpContainer()){
            originContainer = copy.workingDeck.getFaceUpContainer();
        }
        if (targetContainer == null && originalAction.getTargetContainer() == workingDeck.getFaceUpContainer()){
            targetContainer = copy.workingDeck.getFaceUpContainer();
        }

        if (originContainer == null || targetContainer == null){
            return;
        }

        CardSet cards = CardSet.withCards(originalAction.getCards());
        PlayerAction copyAction = PlayerAction.get(originContainer, targetContainer, cards);
        // The original score is kept so an undo on the copy subtracts the same points.
        copyAction.setScore(originalAction.getScore());
        copy.actionHistory.add(copyAction);
    }

    /**
     * Sets up every field the other methods rely on, so it must run first. Cards are dealt from
     * the deck's front: pile 0 gets one, pile 6 gets seven, each with its top card turned. The
     * rest of the deck goes to the WorkingDeck, and history and score start empty.
     */
    public void initBoard(Deck deck){

        actionHistory = new LinkedList<>();
        actionQueue = new ActionQueue();
        actionQueue.getEventBus().register(this);
        piles = new ArrayList<>();
        foundations = new ArrayList<>();

        for (int i = 0; i < NUM_PILES; i++){
            CardPile pile = new CardPile(i);
            // Registers the board on each pile's event bus so onCardAdded receives that pile's
            // card events.
            pile.getEventBus().register(this);
            for (int j = 0; j <= i; j++){
                pile.addFaceDown(deck.removeFirst());
            }
            // The face-up run is empty after dealing, so turnTop always flips the last dealt card.
            pile.turnTop();
            piles.add(pile);
        }

        for (int i = 0; i < NUM_FOUNDATIONS; i++){
            foundations.add(new Foundation(i));
        }
        workingDeck = new WorkingDeck(deck, this);

        boardTotalScore = new ActionScore();
    }

    public void setAnimationHelper(GameAnimator animationHelper){
        this.animationHelper = animationHelper;
    }

    public void removeAnimationHelper(){
        animationHelper = null;
    }

    public void setScoreHelper(ScoreHelper scoreHelper){
        this.scoreHelper = scoreHelper;
    }

    public Player getPlayer(){
        return player;
    }

    public List<CardPile> getPiles(){
        return piles;
    }

    public List<Foundation> getFoundations(){
        return foundations;
    }

    public WorkingDeck getWorkingDeck(){
        return workingDeck;
    }

    public GameResult getBoardScore(){
        GameResult gameResult = new GameResult(player);
        gameResult.setTotalPoints(boardTotalScore.getTotal());
        gameResult.setPoints(boardTotalScore.basePoints);
        gameResult.setFirstBonus(boardTotalScore.bonusPoints);
        gameResult.setWinBonus(boardTotalScore.winBonus);
        return gameResult;
    }

    public int getBoardTotalPoints(){
        return boardTotalScore.getTotal();
    }

    public boolean isMagnetActive(){
        return magnetActive;
    }

    public void setMagnetActive(boolean magnetActive){
        this.magnetActive = magnetActive;
        moveCardsToFoundations();
    }

    /**
     * Returns the first pile, in index order, that accepts the set and is not where its first card
     * already lies; null if none does.
     */
    public CardPile findFittingPile(CardSet cardSet){
        for (CardPile pile:piles){
            if (cardSet.getFirst().getCardContainer() != pile && pile.canAddCards(cardSet)){
                return pile;
            }
        }
        return null;
    }

    /**
     * Cards with no container are never matched, and neither is the foundation they already lie
     * on.
     */
    public Foundation findFittingFoundation(CardSet cardSet){
        for (Foundation f:foundations){
            if (cardSet.getFirst().getCardContainer() != null
                    && cardSet.getFirst().getCardContainer() != f && f.canAddCards(cardSet)) {
                return f;
            }
        }
        return null;
    }

    /**
     * A foundation is preferred; a pile is only searched when no foundation fits.
     */
    public CardContainer findFittingContainer(CardSet cardSet){
        CardContainer fittingContainer = findFittingFoundation(cardSet);
        if (fittingContainer == null){
            fittingContainer = findFittingPile(cardSet);
        }
        return fittingContainer;
    }

    /**
     * Magic card
     */
    public boolean canUseMagic(){
        // Magic is possible while any pile still holds a face-down card.
        for (CardPile pile:piles){
            if (!pile.getFaceDownCards().isEmpty()){
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the face-down card with the lowest intValue across all piles. On a tie, the first one
     * found in pile order is kept, because the comparison is strict; hidden cards of value 5 and 3
     * give the 3. The card is taken straight out of the face-down set with no broadcast. It is
     * then moved to the working deck's face-up container by a foundation-type action.
     */
    public void performMagicAnimated(final Runnable animationCompleteHandler){
        Card minCard = null;
        CardPile pile = null;
        for (CardPile p:piles){
            for (Card c:p.getFaceDownCards()){
                if (minCard == null || c.getValue().intValue < minCard.getValue().intValue){
                    minCard = c;
                    pile = p;
                }
            }
        }
        if (pile != null && minCard != null){
            pile.getFaceDownCards().remove(minCard);
            final PlayerAction action = PlayerAction.getFoundation(pile, workingDeck.getFaceUpContainer(), CardSet.withCard(minCard));
            Logger.d("Adding action " + action);
            performActionAnimated(action, new Runnable() {
                @Override
                public void run() {
                    // After the move, the origin is set to the deck's face-down container, so an
                    // undo sends the card there instead of back into the pile.
                    action.setOriginContainer(workingDeck.getFaceDownContainer());
                    if (GameConfigHelper.shouldClearUndoOnMagic()){
                        clearUndoHistory();
                    }
                    if (animationCompleteHandler != null){
                        animationCompleteHandler.run();
                    }
                }
            });

        }
    }

    /**
     * Magnet card
     */
    public boolean moveCardsToFoundations(){
        return moveCardsToFoundations(null);
    }

    /**
     * Returns false without moving anything if the magnet is off, the board is paused or no
     * animator is set. Piles and then the deck's face-up container are scanned, skipping locked
     * containers, empty ones and locked top cards. The first top card that has a fitting
     * foundation and a pile layout is moved. Further moves come from checkBoardState after the
     * queue consumes this action, or from onAnimationComplete.
     */
    public boolean moveCardsToFoundations(final Runnable onAnimationComplete){
        if (!magnetActive){
            Logger.d("magnet inactive, returning");
            return false;
        }
        if (paused){
            Logger.d("paused, returning");
            return false;
        }
        if (animationHelper == null){
            return false;
        }
        List<CardContainer> containers = new ArrayList<>(piles);
        containers.add(workingDeck.getFaceUpContainer());
        for (CardContainer container:containers){
            if (container.isLocked()){
                Logger.d("container " + container + " locked,  continuing");
                continue;
            }
            Card card = container.peekTopCard();
            if (card == null){
                Logger.d("no Card in " + container + ",  continuing");
                continue;
            }
            if (card.isLocked()){
                Logger.d("Card in " + card + ",  locked, continuing");
                continue;
            }
            Foundation foundation = findFittingFoundation(CardSet.withCard(card));
            if (foundation != null){
                CardPileLayout pileLayout = animationHelper.createPileLayout(card.getCardView());
                if (pileLayout != null){
                    final PlayerAction action = PlayerAction.getFoundationMagnet(container, foundation, card, pileLayout);
                    Logger.d("Adding action " + action);
                    performActionAnimated(action, new Runnable() {
                        @Override
                        public void run() {
                            if (GameConfigHelper.shouldClearUndoOnMagnet()){
                                clearUndoHistory();
                            }
                            if (onAnimationComplete != null){
                                onAnimationComplete.run();
                            }
                        }
                    });
                    // At most one move starts per call; true tells callers that a move is under
                    // way.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * forward adds the action's parts and undo subtracts them. With a total of 50 and an action of
     * base 10 plus bonus 5, forward gives 65 and posts a change of 15; the undo goes back to 50
     * and posts -15.
     */
    private void changeScore(ActionScore actionScore, boolean forward){
        int multiplier = forward ? 1 : -1;
        int oldScore = boardTotalScore.getTotal();
        boardTotalScore.basePoints += multiplier * actionScore.basePoints;
        boardTotalScore.bonusPoints += multiplier * actionScore.bonusPoints;
        boardTotalScore.winBonus += multiplier * actionScore.winBonus;
        int newScore = boardTotalScore.getTotal();
        GlobalEventBus.get().post(new ScoreChangedEvent(this, newScore, newScore - oldScore));
    }


    public boolean checkWin(){
        for (Foundation foundation:foundations){
            if (!foundation.isComplete()){
                return false;
            }
        }
        return true;
    }

    /**
     * A win takes priority; otherwise, with the magnet on, a LockBoardEvent reports whether an
     * automatic move was started.
     */
    public void checkBoardState(){
        if (checkWin()){
            GlobalEventBus.get().post(new GameStateChangedEvent(this, GameStateChangedEvent.GameState.STATE_WIN));
        } else {
            if (magnetActive){
                boolean canMoveAny = moveCardsToFoundations();
                GlobalEventBus.get().post(new LockBoardEvent(this, canMoveAny));
            }
        }
    }

    /**
     * The runnable passes itself as the completion handler, so each finished move starts the next
     * try. The first call that can start no move runs onAllAnimationsComplete. If the magnet is
     * off, the board is paused or no animator is set, it completes at once.
     */
    public void moveAllCardsToFoundationsAnimated(final Runnable onAllAnimationsComplete){
        final SolitaireBoard board = this;

        Runnable action = new Runnable() {
            @Override
            public void run() {
                boolean result = board.moveCardsToFoundations(this);
                if (!result){
                    if (onAllAnimationsComplete != null) {
                        onAllAnimationsComplete.run();
                    }
                }
            }
        };
        action.run();
    }

    @Subscribe
    public void onCardAdded(CardAddedEvent event){
        boolean fromPile = event.sender instanceof CardPile;
    }

    @Subscribe
    public void onActionEvent(ActionQueue.ActionEvent event){
        // Only consumed actions matter; each one updates history listeners and rechecks for a win
        // or the next magnet move.
        if (event.getType() == ActionQueue.ActionEvent.TYPE.CONSUMED){
            GlobalEventBus.get().post(new ActionHistoryChangedEvent(this));
            checkBoardState();
        }
    }

    /**
     * The score is computed only when a ScoreHelper is set, and on the board as it is after the
     * move. The origin and cards that performActionAnimated locked are unlocked at the end.
     */
    public void performAction(PlayerAction action){
        action.performAction();
        actionHistory.add(action);
        if (scoreHelper != null){
            action.setScore(scoreHelper.getScoreForAction(this, action));
            changeScore(action.getScore(), true);
        }
        action.getOriginContainer().setLocked(false);
        action.getCards().setCardsLocked(false);
    }

    public void performActionAnimated(final PlayerAction action, final Runnable animationCompleteHandler){
        Runnable actionRunnable = new Runnable() {
            @Override
            public void run() {
                performAction(action);
                if (animationCompleteHandler != null){
                    animationCompleteHandler.run();
                }
            }
        };
        // The origin container and the cards are locked before queueing, so the magnet scan skips
        // them until performAction unlocks them.
        action.getOriginContainer().setLocked(true);
        action.getCards().setCardsLocked(true);
        // With no animator the action is queued to run immediately; otherwise the animator
        // receives the queued entry for this action.
        if (animationHelper == null) {
            actionQueue.enqueueImmediate(action, actionRunnable);
        } else {
            animationHelper.animateAction(action, actionQueue.enqueue(action, actionRunnable));
        }
    }

    public void performUndoAnimated(final Runnable animationCompleteHandler){

        // When undo is not allowed, the completion handler still runs so callers are never left
        // waiting.
        if (!canUndo()) {
            if (animationCompleteHandler != null) {
                animationCompleteHandler.run();
            }
            return;
        }

        final PlayerAction action = actionHistory.removeLast();
        action.prepareUndo();

        // The score is reversed right away, before the reverse animation and performUndo run.
        changeScore(action.getScore(), false);

        Runnable finalRunnable = new Runnable() {
            @Override
            public void run() {
                action.performUndo();
                if (animationCompleteHandler != null) {
                    animationCompleteHandler.run();
                }
                GlobalEventBus.get().post(new ActionHistoryChangedEvent(SolitaireBoard.this));
            }
        };

        if (animationHelper == null) {
            actionQueue.enqueueImmediate(action, finalRunnable);
        } else {
            animationHelper.animateActionReverse(action, actionQueue.enqueue(action, finalRunnable));
        }
    }

    public boolean canUndo(){
        if (actionHistory.isEmpty()){
            return false;
        }
        // Undo is refused while actions are still queued, so it cannot interleave with moves that
        // have not finished.
        if (actionQueue != null && actionQueue.hasQueue()){
            return false;
        }
        return true;
    }

    public void clearUndoHistory(){
        actionHistory.clear();
        GlobalEventBus.get().post(new ActionHistoryChangedEvent(this));
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        for (CardPile pile:piles){
            sb.append(pile.toString());
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * The paused flag stops magnet moves, and pending queued actions are forced to finish.
     */
    public void onPause(){
        paused = true;
        if (actionQueue != null) {
            actionQueue.consumeAllForced();
        }
    }

    /**
     * Rechecking on resume announces a win or restarts magnet moves that were held back while
     * paused.
     */
    public void onResume(){
        paused = false;
        checkBoardState();
    }
}
