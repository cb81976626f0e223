/*
 * Checks how navigation flow strings become NavDef events: the array a dimension yields goes to
 * Event.fromArray, which maps each name to an Event in order. The built-in tourney flows are
 * compared with their expected sequences. A dimension built on the spot shows that a configured
 * string is trimmed and loses its trailing blank entry before the events come out, and that
 * EventValidator refuses a name no Event carries.
 */
package com.solvavex.solitaire.build;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvavex.build.custom.dimension.DimensionDef.StringKey;
import com.solvavex.build.custom.dimension.EventValidator;
import com.solvavex.build.custom.dimension.StringArrayDimension;
import com.solvavex.solitaire.navigation.NavDef;
import com.solvavex.solitaire.navigation.NavDef.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Navigation flows: a comma-separated flow string becomes the NavDef events the tourney flow posts. */
@RunWith(RobolectricTestRunner.class)
public class FlowDimensionTest {

    @Test
    public void theTourneyFlowsSplitIntoTheirEvents() {
        assertArrayEquals(new Event[] {Event.store_sale, Event.free_magic_daily, Event.cooldown, Event.tourney_start},
                Event.fromArray(NavDef.FLOW_TOURNEY_START.getArray()));
        // a trailing comma leaves a blank entry that is dropped
        assertArrayEquals(new Event[] {Event.leaderboard}, Event.fromArray(NavDef.FLOW_TOURNEY_END_LOSE.getArray()));
        assertArrayEquals(new Event[] {Event.tourney_win, Event.leaderboard_update, Event.feedback_flow_like},
                Event.fromArray(NavDef.FLOW_TOURNEY_END_WIN.getArray()));
    }

    @Test
    public void aConfiguredFlowIsTrimmedAndAnUnknownNameRefused() {
        // Built as an anonymous subclass keyed on tourneyStartFlow, with a default holding a space
        // after the comma and a trailing comma.
        StringArrayDimension flow = new StringArrayDimension(StringKey.tourneyStartFlow, "cooldown, tourney_start,") { };
        assertArrayEquals(new Event[] {Event.cooldown, Event.tourney_start}, Event.fromArray(flow.getArray()));

        EventValidator validator = new EventValidator();
        assertTrue(validator.validate((Object[]) flow.getArray()));
        // One unknown name, no_such_screen, fails the whole array even beside a known one.
        assertFalse(validator.validate((Object[]) "cooldown,no_such_screen".split(",")));
    }
}
