/*
 * Resolves the text of one text group for the device language. A non-empty override stored under a
 * locale key whose language code prefixes the device language wins, then a non-empty English
 * override, then the group's bundled string resource. A null dimensionId gives an empty string.
 */
package com.solvavex.build.custom.dimension;

import android.content.Context;
import android.text.TextUtils;

import com.solvavex.build.custom.dimension.DimensionDef.DimensionId;
import com.solvavex.build.custom.dimension.DimensionDef.StringKey;

public class LocalizedStringDimension {

    DimensionId dimensionId;

    public LocalizedStringDimension(DimensionId dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String get(Context context) {
        if (dimensionId == null) {
            return "";
        }
        String locale = context.getResources().getConfiguration().locale.getLanguage();
        // A null language skips the overrides and goes straight to the resource.
        if (locale == null) {
            return context.getString(dimensionId.getResId());
        } else {
            String defaultLocale = StringKey.text_en.getValue();
            StringDimension stringDimension = null;
            for (Dimension dimension : dimensionId.getDimensions()) {
                if (dimension instanceof StringDimension
                        && dimension.getKey() instanceof StringKey
                        && DimensionDef.LocaleKeys.contains(dimension.getKey())) {
                    String key = ((StringKey) dimension.getKey()).getValue();
                    StringDimension localeDimension = (StringDimension) dimension;
                    // Prefix match: device language "fr" matches the text_fr entry, whose value is
                    // "fr".
                    if (locale.startsWith(key)) {
                        String s = getEscaped(localeDimension);
                        if (!TextUtils.isEmpty(s)){
                            return s;
                        }
                    }
                    // The English entry is kept as fallback even when the device language already
                    // matched but its override was empty.
                    if (defaultLocale.equals(key)) {
                        stringDimension = localeDimension;
                    }
                }
            }
            // fall back to the English override before the bundled resource
            if (stringDimension != null) {
                String s = getEscaped(stringDimension);
                if (!TextUtils.isEmpty(s)){
                    return s;
                }
            }
        }
        return context.getString(dimensionId.getResId());
    }

    /**
     * Turns stored two-character escapes into real characters: the regex matches a backslash
     * followed by n or t, and the replacement yields a newline or a tab, so text stored as
     * Line\nTwo shows on two lines.
     */
    private String getEscaped(StringDimension dimension) {
        return dimension.get()
                .replaceAll("\\\\n", "\\\n")
                .replaceAll("\\\\t", "\\\t");
    }
}
