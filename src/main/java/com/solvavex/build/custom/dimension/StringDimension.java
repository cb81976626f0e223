/*
 * String-valued counterpart of IntegerDimension: get returns the dimension's own value when it is
 * non-null, even if empty, otherwise the value of the default that DimensionId.getDimension finds
 * for the same group id and key, or an empty string when none matches or the match is not a
 * StringDimension.
 */
package com.solvavex.build.custom.dimension;

import com.solvavex.build.custom.dimension.DimensionDef.DimensionId;
import com.solvavex.build.custom.dimension.DimensionDef.StringKey;

public class StringDimension extends Dimension {

    String value;

    public StringDimension(DimensionId id, Enum key) {
        super(id.name(), key);
    }

    protected StringDimension(StringKey key, String value) {
        super(key);
        this.value = value;
    }

    public String get() {
        if (hasValue()) {
            return getValue();
        }
        return getDefaultValue();
    }

    protected String getValue() {
        return value;
    }

    protected String getDefaultValue() {
        Dimension dimension = DimensionId.getDimension(this);
        if (!(dimension instanceof StringDimension)) {
            return "";
        }
        StringDimension dim = (StringDimension) dimension;
        return dim.getValue();

    }

    @Override
    protected boolean hasValue() {
        return value != null;
    }
}
