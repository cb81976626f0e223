package com.solvavex.build;

import android.content.Context;

import com.solvavex.android.util.TimeUtil;
import com.solvavex.android.util.Utils;
import com.solvavex.solitaire.helpers.StatsHelper;
import com.solvavex.solitaire.magic.MagicHelper;
import com.solvavex.solitaire.social.parse.Constants;

import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Map;

import net.zenvevik.android.utils.Logger;

/**
 * A feature flag: a FeatureDef, whether it is on, the first version code it is available from, and
 * optional conditions (FeatureProperty) that Config.enabled(def, context) also checks.
 */
public class Feature {

    private final FeatureDef def;
    private final int minVersionCode;
    private boolean enabled;
    private final Map<FeatureProperty, Object> properties = new EnumMap<>(FeatureProperty.class);

    public Feature(FeatureDef def, boolean enabled) {
        this(def, 0, enabled);
    }

    public Feature(FeatureDef def, int minVersionCode, boolean enabled) {
        this.def = def;
        this.minVersionCode = minVersionCode;
        this.enabled = enabled;
    }

    /**
     * Reads one entry of the control file's features.flags, for example
     * {"feature":"worldTour","enabled":true,"availableAfter":1418601600,"availableBefore":1451520000,
     * "minVersion":35,"maxVersion":"1.0.21","payingStatus":"non_payer","minTimeSpent":604800}.
     * "feature" (a FeatureDef key) and "enabled" are required, the rest optional: availableAfter
     * and availableBefore are the start and end in UTC seconds, minVersion is a version code.
     * Returns null for an entry without them or with an unknown feature key.
     */
    public static Feature make(JSONObject json) {
        if (json == null || !json.has(Constants.K_CONFIG_FEATURE) || !json.has(Constants.K_CONFIG_ENABLED)) {
            Logger.d("invalid feature", json);
            return null;
        }
        String name = json.optString(Constants.K_CONFIG_FEATURE);
        FeatureDef def = findDef(name);
        if (def == null) {
            Logger.d("unknown feature", name);
            return null;
        }
        Feature feature = new Feature(def, json.optInt(Constants.K_MIN_VERSION, 0),
                json.optBoolean(Constants.K_CONFIG_ENABLED));
        if (json.has(Constants.K_CONFIG_AFTER)) {
            feature.set(FeatureProperty.start, json.optLong(Constants.K_CONFIG_AFTER));
        }
        if (json.has(Constants.K_CONFIG_BEFORE)) {
            feature.set(FeatureProperty.end, json.optLong(Constants.K_CONFIG_BEFORE));
        }
        if (json.has(Constants.K_MAX_VERSION)) {
            feature.set(FeatureProperty.maxVersion, json.optString(Constants.K_MAX_VERSION));
        }
        if (json.has(FeatureProperty.payingStatus.name())) {
            feature.set(FeatureProperty.payingStatus, json.optString(FeatureProperty.payingStatus.name()));
        }
        if (json.has(FeatureProperty.minTimeSpent.name())) {
            feature.set(FeatureProperty.minTimeSpent, json.optLong(FeatureProperty.minTimeSpent.name()));
        }
        return feature;
    }

    private static FeatureDef findDef(String name) {
        for (FeatureDef def : FeatureDef.values()) {
            if (def.get().equals(name)) {
                return def;
            }
        }
        return null;
    }

    /**
     * Sets a condition, replacing an earlier value, and returns this for chaining.
     */
    public Feature set(FeatureProperty property, Object value) {
        properties.put(property, value);
        return this;
    }

    /**
     * The FeatureDef key, which is also the feature's key in Config.
     */
    public String getName() {
        return def.get();
    }

    public void setEnable(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * True when enabled and the version code is at least the feature's minimum.
     */
    public boolean isAvailable(int versionCode) {
        return enabled && versionCode >= minVersionCode;
    }

    /**
     * True when enabled and every condition set on the feature holds now.
     */
    public boolean validate(Context context) {
        if (!enabled) {
            return false;
        }
        for (Map.Entry<FeatureProperty, Object> entry : properties.entrySet()) {
            if (!holds(entry.getKey(), entry.getValue(), context)) {
                return false;
            }
        }
        return true;
    }

    private static boolean holds(FeatureProperty property, Object value, Context context) {
        long now = TimeUtil.getUTCSeconds();
        switch (property) {
            case start:
                return now >= toLong(value);
            case end:
                return now < toLong(value);
            case payingStatus:
                return MagicHelper.getStatus(context).name().equals(String.valueOf(value));
            case minTimeSpent:
                long installed = StatsHelper.getAppInstallUtcTimeSeconds(context);
                return installed > 0 && now - installed >= toLong(value);
            case maxVersion:
                return Utils.matchesVersionInterval(Utils.getAppVersionName(context), null, String.valueOf(value));
            default:
                return true;
        }
    }

    private static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.parseLong(String.valueOf(value));
    }

    @Override
    public String toString() {
        return "Feature{" + getName() + " enabled=" + enabled + " minVersionCode=" + minVersionCode
                + " " + properties + "}";
    }
}
