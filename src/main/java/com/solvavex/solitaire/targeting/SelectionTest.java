/*
 * Runs a one-off selection experiment for each algorithm number taken from the selection_test
 * dimension. testSelection does nothing when the number is 0. Otherwise, if no result is stored
 * under select_test_<n>, it asks XPromoAdManager's random selector (even n) or time selector (odd
 * n). It then saves the outcome in the selectionTest preferences and sends it as a test-category
 * analytics event. Exceptions go to Crashlytics rather than to the caller.
 */
package com.solvavex.solitaire.targeting;

import android.content.Context;

import com.solvavex.build.custom.dimension.DimensionDef;
import com.solvavex.build.custom.dimension.IntegerDimension;
import com.solvavex.solitaire.ads.XPromoAdManager;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.helpers.persistence.SharedPreferencesHelper;

import net.zenvevik.android.utils.Logger;

public class SelectionTest {
    IntegerDimension SELECTION_ALGORITHM = new IntegerDimension(DimensionDef.DimensionId.selection_test, DimensionDef.IntegerKey.selectionTestAlgorithm);
    SharedPreferencesHelper preferencesHelper;

    public SelectionTest(Context context) {
        this.preferencesHelper = new SharedPreferencesHelper(context) {
            @Override
            public String getFile() {
                return "selectionTest";
            }
        };
    }

    private String getTestName() {
        return "select_test_" + SELECTION_ALGORITHM.get();
    }

    public void testSelection() {

        try {
            if (SELECTION_ALGORITHM.get() == 0) {
                Logger.d("no selection test");
                return;
            }
            // The stored key includes the algorithm number. Switching the dimension to a new
            // number runs the test again, while repeated calls with the same number only log.
            if (preferencesHelper.getSharedPrefs().getInt(getTestName(), 0) == 0) {
                String label = "undefined";
                boolean lastSelection = false;
                // Java's remainder keeps the sign of the dividend. A negative odd number gives -1,
                // matches neither case, and is saved as not selected with the label undefined.
                switch (SELECTION_ALGORITHM.get() % 2) {
                    case 0://even
                        lastSelection = XPromoAdManager.RANDOM_SELECTOR.select();
                        label = "random";
                        break;
                    case 1://odd
                        lastSelection = XPromoAdManager.TIME_SELECTOR.select();
                        label = "timestamp";
					break;
                }
                // 1 = not selected, 2 = selected
                preferencesHelper.getSharedPrefs().edit().putInt(getTestName(), lastSelection ? 2 : 1).apply();
                // The event value mirrors the stored flag: 1 when selected, 0 otherwise.
                GoogleAnalyticsHandler.track(EventDefinitions.Category.test, getTestName(), label, lastSelection ? 1 : 0);
                Logger.d("algo = " + SELECTION_ALGORITHM.get() + " label " + label + " selected " + lastSelection);
            } else {
                Logger.d("selection already performed for test " + SELECTION_ALGORITHM.get());
            }
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }

}
