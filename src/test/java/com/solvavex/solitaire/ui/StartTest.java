/*
 * Starts the app through the shared test base and checks the screen it opens on. The first test
 * expects the main menu fragment in the game container, its three buttons shown and a magic count
 * of "5". The second test first stores "[]" under the "control" key of the "control" preferences,
 * and still expects the app to open on the main menu.
 */
package com.solvavex.solitaire.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.ui.modals.MainMenuFragment;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void theMainMenuShowsItsButtonsAndFiveMagicForANewPlayer() throws Exception {
        MainActivity activity = startApp();
        assertTrue(in(activity, R.id.gameContainer) instanceof MainMenuFragment);
        for (int id : new int[] {R.id.btnMainMenuStartTourney, R.id.btnMainMenuDeck, R.id.btnOpenMagicStore}) {
            // The button's resource entry name is the assertion message, so a failure names the
            // button that is not shown.
            assertTrue(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
        }
        assertEquals("5", ((TextView) activity.findViewById(R.id.textMagicAmount)).getText().toString());

    }

    @Test
    public void theAppStartsToTheMainMenuWhenTheStoredServerConfigIsNotAConfigObject() throws Exception {
        // the CDN's control file as last stored, here a JSON array the config can't be read from
        context().getSharedPreferences("control", Context.MODE_PRIVATE).edit().putString("control", "[]").commit();
        MainActivity activity = startApp();
        assertTrue(in(activity, R.id.gameContainer) instanceof MainMenuFragment);
    }
}
