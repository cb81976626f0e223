package com.solvavex.solitaire;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** aapt's R keeps the ids of the first commit's R.java (pinned by res/values/public.xml). */
public class ResourceIdsTest {

    @Test
    public void firstCommitIdsKeepTheirValues() {
        assertEquals(0x7f0d001d, R.layout.activity_main);
        assertEquals(0x7f0a0242, R.id.listView);
        assertEquals(2131427342, R.integer.settings_column_count);
        assertEquals(2131820547, R.raw.cards_shuffle_mono);
        assertEquals(2131886164, R.string.app_name);
        assertEquals(2131951654, R.style.AppTheme);
        assertEquals(2132082692, R.xml.global_tracker);
    }
}
