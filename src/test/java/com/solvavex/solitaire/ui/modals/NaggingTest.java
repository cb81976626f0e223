/*
 * Checks the in-app update prompt against the update offer the server returns. Class setup
 * restarts the shared server on a temporary copy of its data folder, so each test can rewrite the
 * offer file without touching the checked-in data. Each test writes an offer, starts the app,
 * waits for the offer to be read, and brings the app back to the foreground. It then checks which
 * nagging fragment shows, its texts, and what its buttons do.
 */
package com.solvavex.solitaire.ui.modals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.solvavex.android.util.TimeUtil;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.behaviour.update.Nagging;
import com.solvavex.solitaire.tourney.TourneyTestBase;
import com.solvavex.stubs.server.GameServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** An update offered by the server is nagged about; its buttons act. */
public class NaggingTest extends TourneyTestBase {

    /**
     * Temporary copy of the server data, created once per class; serverOffers writes into it.
     */
    private static Path data;

    /** What the server answers the app's update check with from now on. */
    private static void serverOffers(String version, boolean force) throws Exception {
        // Replaces the whole file, so each call drops any earlier offer. It must run before
        // startAndComeBack, because the app reads the offer when it starts. force goes in as a
        // bare JSON boolean and version as a quoted string.
        Files.writeString(data.resolve("api/v2/MobileUpdate.json"), "{\"status\": 200, \"data\": {\"active\": true,"
                + " \"date\": {\"fromTs\": ${now-604800}, \"toTs\": ${now+604800}}, \"force\": " + force + ", \"version\": \"" + version + "\","
                + " \"frequency\": 1, \"limit\": 3, \"image\": \"${base}/mobile/images/update.jpg\"}}");
    }

    /** The stand-in server, answering from a copy of its data folder whose update offer each test sets. */
    @BeforeClass
    public static void serverWithItsOwnData() throws Exception {
        // Stops the server that is already running, so the one started at the end reads the copy;
        // the property is set before that start.
        server.stop();
        data = Files.createTempDirectory("server-data");
        Path source = Paths.get("stubs/data/server").toAbsolutePath();
        // Files.walk lists a directory before its contents, so each folder exists before files are
        // copied into it; try-with-resources closes the stream.
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The source root relativizes to an empty path, so its copy is data itself;
                // createDirectories does nothing for a directory that already exists.
                Path copy = data.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    // Without copy options this throws if the target exists, but the fresh
                    // temporary folder has nothing in it.
                    Files.copy(file, copy);
                }
            }
        }
        System.setProperty(GameServer.DATA_PROPERTY, data.toString());
        server = GameServer.startForApp();
    }

    @AfterClass
    public static void serverDataBack() {
        System.clearProperty(GameServer.DATA_PROPERTY);
    }

    private void assertStoreOpened() {
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
    }

    /** Started, the app reads the offer; coming back to it, the offer is checked. */
    private void startAndComeBack() throws InterruptedException {
        // The server is shared across the class, so the count taken beforehand makes the wait see
        // a request from this start rather than from an earlier test.
        int asked = server.getRequests("/api/v2/MobileUpdate").size();
        activity = startApp();
        // Waits for both the new request and the end of Nagging's read, so the pause and resume
        // below happen with the offer already loaded.
        assertTrue(await(() -> server.getRequests("/api/v2/MobileUpdate").size() > asked && !Nagging.get(activity).isReadingUpdateData()));
        controller.pause().resume();
    }

    @Test
    public void theUpdateOfferedByTheServerIsNaggedAboutAndItsButtonsAct() throws Exception {
        // The third test shows that an offer equal to the installed version prompts nothing, so
        // this higher version is the case that prompts.
        serverOffers("99.0.0", false);
        startAndComeBack();
        assertTrue(await(() -> nagging() instanceof NaggingFragment && nagging().isResumed()));
        assertEquals(activity.getString(R.string.nagging_message), ((TextView) view(nagging(), R.id.txtMessage)).getText().toString());
        assertEquals(activity.getString(R.string.nagging_button_update), ((TextView) view(nagging(), R.id.btnUpdate)).getText().toString());
        // An offer that is not forced keeps Cancel; the forced test checks that it is hidden.
        assertTrue(shown(nagging(), R.id.btnCancel));

        // Later: the confirmation asks once more; its update button opens the store.
        click(nagging(), R.id.btnCancel);
        assertTrue(await(() -> dialog() instanceof NaggingConfirmFragment && dialog().isResumed()));
        assertFalse(nagging() instanceof NaggingFragment);
        click(dialog(), R.id.btnConfirm);
        assertStoreOpened();
        assertTrue(await(() -> dialog() == null));

        // A day later (the offer's frequency) it shows again on the next screen; Update opens the store.
        long before = TimeUtil.getServerTime();
        // The 25 hours stay ahead of the 24 checked below, so server time clearly passes one day.
        // With before = T, the wait ends once the app's server time exceeds T + 24h.
        server.setTimeOffsetMillis(TimeUnit.HOURS.toMillis(25));
        // The pause and resume give the app a chance to pick up the shifted server time before the
        // wait.
        controller.pause().resume();
        assertTrue(await(() -> TimeUtil.getServerTime() > before + TimeUnit.HOURS.toMillis(24)));
        openFromBottomMenu(R.id.btnSettings);
        assertTrue(await(() -> nagging() instanceof NaggingFragment && nagging().isResumed()));
        click(nagging(), R.id.btnUpdate);
        assertStoreOpened();
        // Unlike the forced case, pressing Update here removes the prompt.
        assertTrue(await(() -> !(nagging() instanceof NaggingFragment)));
    }

    @Test
    public void aForcedUpdateBlocksWithOnlyItsUpdateButton() throws Exception {
        serverOffers("99.0.0", true);
        startAndComeBack();
        assertTrue(await(() -> nagging() instanceof NaggingFragment && nagging().isResumed()));
        assertEquals(activity.getString(R.string.nagging_message_block), ((TextView) view(nagging(), R.id.txtMessage)).getText().toString());
        assertFalse(shown(nagging(), R.id.btnCancel));
        assertFalse(shown(nagging(), R.id.btnClose));
        // Back must not dismiss a forced prompt: the next line still clicks Update on it.
        activity.onBackPressed();
        click(nagging(), R.id.btnUpdate);
        assertStoreOpened();
        // Gives the prompt time to go away, so the following check shows that it stays resumed
        // after the store opens.
        settle(500);
        assertTrue(nagging() instanceof NaggingFragment && nagging().isResumed());
    }

    @Test
    public void anOfferNotNewerThanTheInstalledVersionShowsNothing() throws Exception {
        // Offers exactly the installed versionName, and forced, so nothing shows even though the
        // offer blocks.
        serverOffers(RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName, true);
        startAndComeBack();
        openFromBottomMenu(R.id.btnSettings);
        assertTrue(await(() -> modal() instanceof SettingsFragment && modal().isResumed()));
        // Waits before the negative check, so a late prompt would still be caught; where()
        // supplies the failure message.
        settle(500);
        assertFalse(where(), nagging() instanceof NaggingFragment);
    }
}
