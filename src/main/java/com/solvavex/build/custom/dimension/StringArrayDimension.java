package com.solvavex.build.custom.dimension;

import com.solvavex.build.custom.dimension.DimensionDef.DimensionId;
import com.solvavex.build.custom.dimension.DimensionDef.StringKey;

/**
 * A StringDimension that holds a comma-separated list, such as a navigation flow.
 */
public class StringArrayDimension extends StringDimension {

    /**
     * An override slot, read like StringDimension's.
     */
    public StringArrayDimension(DimensionId id, StringKey key) {
        super(id, key);
    }

    protected StringArrayDimension(StringKey key, String value) {
        super(key, value);
    }

    /**
     * The value split at commas. Entries are not trimmed and may be empty: "a,b," gives
     * {"a", "b"} and " a, b" gives {" a", " b"}.
     */
    public String[] getArray() {
        return get().split(",");
    }
}
