/*
 * Each test starts the app against the test server and polls until a start-up request has taken
 * effect. The first compares the app's server time with the server's offset clock; the second
 * checks that the control file turns one feature off. Config is global, so the @After puts back
 * the feature read when the test object was built.
 */
package com.solvavex.solitaire.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvavex.android.util.TimeUtil;
import com.solvavex.build.Config;
import com.solvavex.build.Feature;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.AppTestBase;

import org.junit.After;
import org.junit.Test;

import java.util.concurrent.TimeUnit;

/** What the app takes from the stand-in server at start: its time, and the control file's flags. */
public class ServerSyncTest extends AppTestBase {
    private static final FeatureDef FLAG = FeatureDef.FT_NAVIGATION_INVITE_ON_LOSE;
    private final Feature flag = Config.getFeature(FLAG);

    @After
    public void restore() {
        Config.addFeature(flag);
    }

    @Test
    public void afterStartTheServersTimeIsSynced() throws Exception {
        long offset = TimeUnit.HOURS.toMillis(1);
        server.setTimeOffsetMillis(offset);
        startApp();
        assertTrue(settleUntil(TimeUtil::getNtpTimeUpdated, 3000));
        // The 2000 ms tolerance covers time between the sync and this check; with an offset of
        // 3600000, server time should read about an hour ahead.
        assertEquals(System.currentTimeMillis() + offset, TimeUtil.getServerTime(), 2000);
    }

    @Test
    public void theControlFileTurnsAFeatureOff() throws Exception {
        assertTrue(Config.enabled(FLAG));
        startApp();
        assertTrue(settleUntil(() -> !Config.enabled(FLAG), 3000));
        assertFalse(server.getRequests("/mobile/control/android/google/update.json").isEmpty());
    }
}
