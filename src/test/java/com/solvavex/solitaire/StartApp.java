package com.solvavex.solitaire;

import com.solvavex.solitaire.ui.MainActivity;

import org.junit.Test;

import java.io.File;

/**
 * The app's start (README, "Start"): starts the stand-in game server, points the app at it
 * (solitaire.server), launches SolitaireApplication and MainActivity as the launcher does for a
 * player who has played before, lets the main looper run until the main menu settles, prints the
 * texts it shows and writes a screenshot to target/start-screen.png. Left out of the plain test run; run it with
 * {@code mvn -B test -Dtest=StartApp}.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity activity = startApp();
        settle(12000);
        System.out.println("== The screen shows:");
        for (String text : texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        File png = screenshot(activity, "target/start-screen.png");
        System.out.println("== Screenshot: " + png.getAbsolutePath());
    }
}
