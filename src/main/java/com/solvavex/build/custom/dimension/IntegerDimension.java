/*
 * Integer-valued dimension. Defaults are built inside DimensionDef with a value and optional
 * bounds; lookups built from a DimensionId and a key start with no value. get returns the own
 * value when set, otherwise the value of the default that getDimension finds for this id and key,
 * or 0 when none matches or the match is not an IntegerDimension.
 */
package com.solvavex.build.custom.dimension;

import com.solvavex.build.custom.dimension.DimensionDef.DimensionId;
import com.solvavex.build.custom.dimension.DimensionDef.IntegerKey;

public class IntegerDimension extends Dimension {

    Integer value, minValue, maxValue;

    public IntegerDimension(DimensionId id, IntegerKey key) {
        super(id.name(), key);
    }

    protected IntegerDimension(IntegerKey key, int value) {
        super(key);
        this.value = value;
    }

    protected IntegerDimension(IntegerKey key, int value, int minValue, int maxValue) {
        super(key);
        this.value = value;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * For example, IntegerDimension(DimensionId.game_hint, IntegerKey.minScoreDifference).get()
     * has no own value and yields the group default, 5.
     */
    public int get() {
        if (hasValue()) {
            return getValue();
        }
        return getDefaultValue();
    }

    protected int getValue() {
        return value;
    }

    @Override
    protected boolean hasValue() {
        return value != null;
    }

    @Override
    public String toString() {
        return super.toString() + " " + value + " ]";
    }

    protected Integer getDefaultValue() {
        Dimension dimension = DimensionId.getDimension(this);
        if (!(dimension instanceof IntegerDimension)) {
            return 0;
        }
        IntegerDimension dim = (IntegerDimension) dimension;
        return dim.getValue();
    }

}
