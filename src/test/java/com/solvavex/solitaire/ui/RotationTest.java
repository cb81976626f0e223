package com.solvavex.solitaire.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import androidx.fragment.app.Fragment;

import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.game.Game;
import com.solvavex.solitaire.tourney.Tourney;
import com.solvavex.solitaire.ui.gameboard.GameFragment;
import com.solvavex.solitaire.ui.modals.MagicStoreFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

/** A configuration change keeps the tourney, and while a game is on the game and the screen open over it. */
public class RotationTest extends AppTestBase {

    @Test
    public void aRotationDuringAGameKeepsTheGameAndTheOpenScreen() throws Exception {
        MainActivity a = startApp();
        // past the first-time games, whose hints take the game's clicks
        a.getTourneyHelper().setGamesWins(5);
        startRound(a);
        Tourney tourney = a.getCurrentTourney();
        Game before = game(in(a, R.id.gameContainer));
        Fragment board = in(a, R.id.gameContainer);
        // the first tap shows the button's first-time hint, the second opens the store
        a.findViewById(R.id.btnAddMagic).performClick();
        a.findViewById(R.id.btnAddMagic).performClick();
        assertTrue(settleUntil(() -> in(a, R.id.modalContainer) instanceof MagicStoreFragment, 2000));

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        MainActivity b = controller.get();
        // the board is made anew for the new orientation
        assertTrue(settleUntil(() -> in(b, R.id.gameContainer) != board && game(in(b, R.id.gameContainer)) != null, 2000));

        assertEquals(Configuration.ORIENTATION_LANDSCAPE, b.getResources().getConfiguration().orientation);
        assertSame(tourney, b.getCurrentTourney());
        assertEquals(before.getStart(), game(in(b, R.id.gameContainer)).getStart());
        assertTrue(in(b, R.id.modalContainer) instanceof MagicStoreFragment);
        // the window takes its new size, as the system resizes it, for the picture
        ShadowViewRootImpl window = Shadow.extract(b.getWindow().getDecorView().getViewRootImpl());
        window.callDispatchResized();
        settle(200);
        screenshot(b, "target/screens/rotation-game-store.png");
    }

    @Test
    public void aRecreationAfterALostRoundHasClearedTheBoardKeepsTheTourney() throws Exception {
        MainActivity a = startApp();
        GameFragment board = startRound(a);
        Tourney tourney = a.getCurrentTourney();
        // the lost round's Continue ends the tourney and puts an empty board in the game's place
        click(endGame(a, board, -20, 0), R.id.btnContinue);
        assertTrue(settleUntil(() -> in(a, R.id.gameContainer) != null && !(in(a, R.id.gameContainer) instanceof GameFragment), 5000));

        controller.recreate();
        MainActivity b = controller.get();
        settle(500);
        assertSame(tourney, b.getCurrentTourney());
    }
}
