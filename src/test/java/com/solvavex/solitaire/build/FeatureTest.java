/*
 * Checks how Config decides whether one feature flag is on. Each case installs a Feature, either
 * through Config.addFeature or through Config.onConfig for features built from JSON. It then reads
 * the flag back with the plain Config.enabled(def) and with the context-taking Config.enabled(def,
 * context). Only the second check is gated by the start/end window and the paying status. Config
 * holds features globally, so the feature present when the test instance was built is put back
 * after every test.
 */
package com.solvavex.solitaire.build;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solvavex.build.Config;
import com.solvavex.build.Feature;
import com.solvavex.build.FeatureDef;
import com.solvavex.build.FeatureProperty;
import com.solvavex.solitaire.analytics.EventDefinitions.PayingStatus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Feature flags: the plain flag, the start/end window and paying status, and control-file entries. */
@RunWith(RobolectricTestRunner.class)
public class FeatureTest {
    private static final FeatureDef DEF = FeatureDef.FT_NAVIGATION_INVITE_ON_LOSE;
    /**
     * Captured at construction, before any test replaces the feature. JUnit builds a fresh
     * instance per test, so each test saves the state it found and restore can reinstate it.
     */
    private final Feature original = Config.getFeature(DEF);
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Seconds since the epoch, the unit the window is given in here, so the offsets 60 and 3600
     * below are a minute and an hour.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @After
    public void restore() {
        Config.addFeature(original);
    }

    private boolean enabledWith(FeatureProperty property, Object value) {
        // Always starts from an enabled feature carrying only this one property, so each call
        // tests that property alone.
        Config.addFeature(new Feature(DEF, true).set(property, value));
        return Config.enabled(DEF, context);
    }

    @Test
    public void theWindowAndPayingStatusGateOnlyTheContextCheck() {
        assertTrue(enabledWith(FeatureProperty.start, now - 60));
        assertFalse(enabledWith(FeatureProperty.start, now + 3600));
        assertTrue(enabledWith(FeatureProperty.end, now + 3600));
        assertFalse(enabledWith(FeatureProperty.end, now - 60));
        // the plain check reads the flag alone, whatever the window says
        assertTrue(Config.enabled(DEF));

        assertTrue(enabledWith(FeatureProperty.payingStatus, PayingStatus.non_payer.name()));
        assertFalse(enabledWith(FeatureProperty.payingStatus, PayingStatus.payer.name()));

        // A disabled flag turns off both checks, whatever the context.
        Config.addFeature(new Feature(DEF, false));
        assertFalse(Config.enabled(DEF));
        assertFalse(Config.enabled(DEF, context));
    }

    @Test
    public void aControlFileFlagReplacesTheFeature() throws Exception {
        assertTrue(Config.enabled(DEF));
        Feature off = Feature.make(new JSONObject("{\"feature\":\"inviteFriendsOnTourneyLose\",\"enabled\":false}"));
        Config.onConfig(Collections.singletonList(off));
        assertFalse(Config.enabled(DEF));

        // availableAfter and availableBefore become the window, here opened a minute ago and
        // closed a second ago. Only the context check honours the window, so only it turns false.
        Feature windowed = Feature.make(new JSONObject("{\"feature\":\"inviteFriendsOnTourneyLose\",\"enabled\":true,"
                + "\"availableAfter\":" + (now - 60) + ",\"availableBefore\":" + (now - 1) + "}"));
        Config.onConfig(Collections.singletonList(windowed));
        assertTrue(Config.enabled(DEF));
        assertFalse(Config.enabled(DEF, context));

        // make gives null for a name no definition carries and for an entry without the enabled
        // key.
        assertNull(Feature.make(new JSONObject("{\"feature\":\"noSuchFeature\",\"enabled\":true}")));
        assertNull(Feature.make(new JSONObject("{\"feature\":\"inviteFriendsOnTourneyLose\"}")));
    }
}
