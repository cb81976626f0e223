/*
 * Drives the main menu's bottom menu through MainActivity. The same button opens and closes it,
 * and the sound button toggles SoundPoolManager's minimum volume. Help, settings and store each
 * open their modal, and back closes it. The settings button's visibility marks whether the menu is
 * open.
 */
package com.solvavex.solitaire.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.solvavex.solitaire.AppTestBase;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.sounds.SoundPoolManager;
import com.solvavex.solitaire.ui.modals.MagicStoreFragment;
import com.solvavex.solitaire.ui.modals.SettingsFragment;
import com.solvavex.solitaire.ui.modals.TutorialFragment;

import org.junit.Test;

/** The main menu's bottom menu: open and close, the sound toggle, and the screens it opens. */
public class BottomMenuTest extends AppTestBase {

    @Test
    public void itOpensAndCloses() throws Exception {
        MainActivity a = startApp();
        // Hidden until the menu opens, so its shown and enabled state tracks the menu.
        View settings = a.findViewById(R.id.btnSettings);
        assertFalse(settings.isShown());
        openBottomMenu(a);
        screenshot(a, "target/screens/bottom-menu-open.png");
        // The button that opened the menu also closes it.
        a.findViewById(R.id.btnMainMenuOpenBottomMenu).performClick();
        // well before the menu's own 10 s auto-close
        assertTrue(settleUntil(() -> !settings.isShown() && !settings.isEnabled(), 300));
    }

    @Test
    public void soundTogglesOffAndOn() throws Exception {
        MainActivity a = startApp();
        SoundPoolManager sound = a.getSoundManager();
        // The app starts above minimum volume.
        assertFalse(sound.isMinVolume());
        openBottomMenu(a);
        // Each click flips the volume: the first to minimum, the second back.
        a.findViewById(R.id.btnSound).performClick();
        assertTrue(sound.isMinVolume());
        a.findViewById(R.id.btnSound).performClick();
        assertFalse(sound.isMinVolume());
    }

    @Test
    public void helpSettingsAndStoreOpenTheirScreens() throws Exception {
        MainActivity a = startApp();
        // Buttons and expected screens are paired by index.
        int[] buttons = {R.id.btnHelp, R.id.btnSettings, R.id.btnStore};
        Class<?>[] screens = {TutorialFragment.class, SettingsFragment.class, MagicStoreFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            // Opened again on each pass, since the previous pass ended with back.
            openBottomMenu(a);
            a.findViewById(buttons[i]).performClick();
            Class<?> screen = screens[i];
            assertTrue(screen.getSimpleName(), settleUntil(() -> screen.isInstance(in(a, R.id.modalContainer)), 2000));
            // Back must empty the modal layer before the next button is tried, so no screen opens
            // on top of another.
            a.onBackPressed();
            assertTrue(settleUntil(() -> in(a, R.id.modalContainer) == null, 2000));
        }
    }
}
