/*
 * Picks a single hint for the player's board in a fixed priority: a magnet hint while the magnet
 * is off and some top card fits a foundation, then a move of a pile's face-up run or of the waste
 * top card onto a pile, then a deck hint, then magic, then a new-game hint, and null when none
 * applies. shouldIndicateMagic is a separate check that prompts for a power when the opponent
 * leads by enough points, rate-limited by a cooldown measured in play time. Both thresholds come
 * from IntegerDimension settings and are read on each call.
 */
package com.solvavex.solitaire.game.helpers;

import android.util.Pair;

import com.solvavex.build.custom.dimension.DimensionDef;
import com.solvavex.build.custom.dimension.IntegerDimension;
import com.solvavex.solitaire.game.CardContainer;
import com.solvavex.solitaire.game.Game;
import com.solvavex.solitaire.game.Hint;
import com.solvavex.solitaire.game.board.CardPile;
import com.solvavex.solitaire.game.board.SolitaireBoard;
import com.solvavex.solitaire.game.cards.Card;
import com.solvavex.solitaire.game.cards.CardSet;
import com.solvavex.solitaire.game.enums.CardValue;

import java.util.concurrent.TimeUnit;

public class HintHelper {

	IntegerDimension HINT_MAGIC_MIN_SCORE_DIFFERENCE = new IntegerDimension(DimensionDef.DimensionId.game_hint, DimensionDef.IntegerKey.minScoreDifference);
	IntegerDimension HINT_MAGIC_MIN_SECONDS_APPART = new IntegerDimension(DimensionDef.DimensionId.game_hint, DimensionDef.IntegerKey.cooldownSeconds);

	private Game game;
	private SolitaireBoard playerBoard;
	/**
	 * Play-duration time of the last magic prompt; starting at 0 means the first prompt needs play
	 * time past the cooldown.
	 */
	private long lastHintMs = 0;

	public HintHelper(Game game) {
		this.game = game;
		this.playerBoard = game.getPlayerBoard();
	}

	/** Should help user notice the opportunity to use one of the powers */
	public boolean shouldIndicateMagic() {
		// Example: opponent 500, player 300, minimum gap 150 gives 200 >= 150; cooldown 30 s, last
		// prompt at 10000 ms and play duration 45000 gives 35000 > 30000, so true.
		boolean shouldIndicate =
				game.getOpponentBoard().getBoardTotalPoints() - playerBoard.getBoardTotalPoints() >= HINT_MAGIC_MIN_SCORE_DIFFERENCE.get()
						&& game.getPlayDuration() - lastHintMs > TimeUnit.SECONDS.toMillis(HINT_MAGIC_MIN_SECONDS_APPART.get());
		if (shouldIndicate) {
			// Updated only when the prompt fires, so the cooldown counts from the last shown
			// prompt.
			lastHintMs = game.getPlayDuration();
		}
		return shouldIndicate;
	}


	public Hint getHint() {
		if (magnetHint()) {
			return new Hint(Hint.HintType.MAGNET, null, null, true);
		}
		
		Pair<CardSet, CardPile> move;
		move = moveHint();
		if (move != null) {
			return new Hint(Hint.HintType.MOVE, move.first, move.second, true);
		}

		if (deckHint()) {
			return new Hint(Hint.HintType.DECK, null, null, false);
		}
		if (magicHint()) {
			return new Hint(Hint.HintType.MAGIC, null, null, true);
		}

		if (endgameHint()) {
			return new Hint(Hint.HintType.NEW_GAME, null, null, false);
		}
		return null;
	}

	private boolean magicHint() {
		for (CardPile pile : playerBoard.getPiles()) {
			// True as soon as any pile still has face-down cards.
			if (pile.getFaceDownCards().size() > 0) {
				return true;
			}
		}
		return false;
	}

	private boolean deckHint() {
		// Checks every stock and waste card, each on its own, against findFittingContainer; one
		// fit is enough.
		CardSet workingCards = new CardSet(playerBoard.getWorkingDeck().getFaceUpContainer().getAllCards());
		workingCards.addAll(playerBoard.getWorkingDeck().getFaceDownContainer().getAllCards());
		for (Card card : workingCards ) {
			CardSet cards = CardSet.withCard(card);
			CardContainer fitting = playerBoard.findFittingContainer(cards);
			if (fitting != null) {
				return true;
			}
		}
		return false;
	}

	private boolean magnetHint() {

		// Nothing to suggest while the magnet is already on.
		if (playerBoard.isMagnetActive()) {
			return false;
		}
		for (CardPile pile : playerBoard.getPiles()) {
			if (pile.getFaceUpCards().isEmpty()) {
				continue;
			}
			CardContainer fitting = playerBoard.findFittingFoundation(CardSet.withCard(pile.peekTopCard()));
			if (fitting != null) {
				return true;
			}
		}
		if (playerBoard.getWorkingDeck().getFaceUpContainer().peekTopCard() != null) {
			CardSet workingCard = CardSet.withCard(playerBoard.getWorkingDeck().getFaceUpContainer().peekTopCard());
			CardContainer fitting = playerBoard.findFittingFoundation(workingCard);
			if (fitting != null) {
				return true;
			}
		}
		return false;
	}

	private boolean endgameHint() {
		// The non-short-circuit | evaluates both sides; true when the player has made at least two
		// deck passes or the opponent's player is stuck.
		boolean result = game.getPlayerBoard().getWorkingDeck().getPasses() >= GameConfigHelper.getMinDeckPasses()
				| game.getOpponentBoard().getPlayer().isStuck();
		return result;
	}

	private Pair<CardSet, CardPile> moveHint() {
		// Visits each unordered pair of piles once and tries both directions, moving a pile's
		// whole face-up run; the first match is returned, so lower-indexed piles win.
		for (int i = 0; i < playerBoard.getPiles().size() - 1; i++) {
			CardPile first = playerBoard.getPiles().get(i);
			for (int j = i + 1; j < playerBoard.getPiles().size(); j++) {
				CardPile second = playerBoard.getPiles().get(j);
				//a King with nothing face down under it is not hinted onto an empty pile
				if (!first.isLocked() && !second.isLocked() && !first.isEmpty()
						&& second.canAddCards(first.getFaceUpCards())
						&& (!second.isEmpty() || !first.getFaceDownCards().isEmpty()
						|| first.getFaceUpCards().getFirst().getValue() != CardValue.KING)) {
					return new Pair<>(first.getFaceUpCards(), second);
				}
				if (!first.isLocked() && !second.isLocked() && !second.isEmpty() && first.canAddCards(second.getFaceUpCards())
						&& (!first.isEmpty() || !second.getFaceDownCards().isEmpty()
						|| second.getFaceUpCards().getFirst().getValue() != CardValue.KING)) {
					return new Pair<>(second.getFaceUpCards(), first);
				}
			}
		}
		// The waste top card is tried only after no pile-to-pile move was found, going onto the
		// first unlocked pile that accepts it.
		if (playerBoard.getWorkingDeck().getFaceUpContainer().peekTopCard() != null) {
			CardSet workingCard = CardSet.withCard(playerBoard.getWorkingDeck().getFaceUpContainer().peekTopCard());
			for (CardPile pile : playerBoard.getPiles()) {
				if (!pile.isLocked() && pile.canAddCards(workingCard)) {
					return new Pair<>(workingCard, pile);
				}
			}
		}
		return null;
	}
}
