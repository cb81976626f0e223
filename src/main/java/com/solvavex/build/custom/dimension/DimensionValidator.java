/*
 * Base validator; its default validate accepts any input by returning true.
 */
package com.solvavex.build.custom.dimension;

public abstract class DimensionValidator {

    public boolean validate(Object... object) {
        return true;
    }
}
