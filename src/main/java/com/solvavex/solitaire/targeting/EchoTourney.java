/*
 * Sends at most one analytics event per engagement batch. echo reads the current batch from the
 * nonPayerEngagement integer dimension and checks a per-batch flag in the echoTourney preferences.
 * On the first call for a positive batch, it sets the flag and tracks the value with the paying
 * status captured in the constructor. Any exception is reported to Crashlytics instead of
 * propagating.
 */
package com.solvavex.solitaire.targeting;

import android.content.Context;

import com.solvavex.build.custom.dimension.DimensionDef;
import com.solvavex.build.custom.dimension.IntegerDimension;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.helpers.persistence.SharedPreferencesHelper;
import com.solvavex.solitaire.magic.MagicHelper;

import net.zenvevik.android.utils.Logger;

public class EchoTourney {

    private final SharedPreferencesHelper preferencesHelper;
    EventDefinitions.PayingStatus payingStatus = EventDefinitions.PayingStatus.non_payer;

    public EchoTourney(Context context) {
        this.preferencesHelper = new SharedPreferencesHelper(context, "echoTourney");
        this.payingStatus = MagicHelper.getStatus(context);
    }

    private static final IntegerDimension ENGAGEMENT_BATCH = new IntegerDimension(DimensionDef.DimensionId.nonPayerEngagement, DimensionDef.IntegerKey.batch);
    private static final String KEY_BATCH = DimensionDef.IntegerKey.batch.name();

    private String getKeyBatch(int batch) {
        return KEY_BATCH + "_" + batch;
    }


    public void echo(int value) {
        try {
            int batch = ENGAGEMENT_BATCH.get();

            // The flag key is batch_<n>, and 0 means nothing has been sent yet. For example, batch
            // 3 reads batch_3, tracks on the first call and stays silent after that until the
            // dimension moves to another batch number.
            int batchValue = preferencesHelper.getSharedPrefs().getInt(getKeyBatch(batch), 0);
            Logger.d("batch " + batch + " value " + batchValue);
            if (batch > 0 && batchValue==0) {
                preferencesHelper.getSharedPrefs().edit().putInt(getKeyBatch(batch), batchValue + 1).apply();
                GoogleAnalyticsHandler.trackTrouneyWins(payingStatus, batch, value);
            }
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }

}
