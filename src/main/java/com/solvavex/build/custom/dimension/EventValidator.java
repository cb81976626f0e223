/*
 * Accepts the arguments only if each, as a trimmed string, is blank or names a NavDef.Event
 * constant. valueOf throws for unknown names; that exception, or one from a null element, is
 * logged through AnalyticsHelper and the result is false, as it is for a null array.
 */
package com.solvavex.build.custom.dimension;

import android.text.TextUtils;

import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.navigation.NavDef;

public class EventValidator extends DimensionValidator {

    @Override
    public boolean validate(Object... object) {
        try {
            if (object == null) {
                return false;
            }
            for (Object o : object) {
                String s = o.toString().trim();
                if (!TextUtils.isEmpty(s)) {
                    // throws for names that are not navigation events
                    NavDef.Event.valueOf(s);
                }
            }
            return true;
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
            return false;
        }
    }
}
