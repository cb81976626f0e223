package com.solvavex.solitaire.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.tourney.TourneyHelper;
import com.solvavex.solitaire.ui.modals.MainMenuFragment;
import com.solvavex.solitaire.ui.modals.SettingsFragment;
import com.solvavex.stubs.server.GameServer;

import org.junit.Test;

import java.net.DatagramSocket;
import java.net.InetAddress;

/** Back: a modal returns to the menu, the menu leaves the app; leaving during a game starts the tourney wait. */
public class BackTest extends AppTestBase {

    @Test
    public void fromAModalItReturnsToTheMenu() throws Exception {
        MainActivity a = startApp();
        openBottomMenu(a);
        a.findViewById(R.id.btnSettings).performClick();
        assertTrue(settleUntil(() -> in(a, R.id.modalContainer) instanceof SettingsFragment, 2000));
        a.onBackPressed();
        assertTrue(settleUntil(() -> in(a, R.id.modalContainer) == null
                && in(a, R.id.gameContainer) instanceof MainMenuFragment, 2000));
        assertFalse(a.isFinishing());
    }

    @Test
    public void fromTheMenuItLeavesTheApp() throws Exception {
        MainActivity a = startApp();
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void leavingDuringAGameStartsTheTourneyWait() throws Exception {
        MainActivity a = startApp();
        TourneyHelper tourneys = a.getTourneyHelper();
        // past the first-time games, which have no wait
        tourneys.setGamesWins(5);
        startRound(a);
        assertFalse(tourneys.waitingStarted());
        // as on a phone, the time server answers later than the app exits: here no server answers
        String timeServer = System.getProperty(GameServer.PROPERTY);
        try (DatagramSocket unused = new DatagramSocket(0, InetAddress.getByName(GameServer.HOST))) {
            System.setProperty(GameServer.PROPERTY, GameServer.HOST + ":" + unused.getLocalPort());
            a.finish();
            controller.pause().stop().destroy();
        } finally {
            System.setProperty(GameServer.PROPERTY, timeServer);
        }
        assertTrue(tourneys.waitingStarted());
    }
}
