/*
 * Base for one configurable value: it pairs a group id, the name of the owning DimensionId, with
 * an enum key, and each subclass reports through hasValue whether it holds a value of its own.
 * Lookups pass the id at construction; defaults receive it later through setId.
 */
package com.solvavex.build.custom.dimension;

import java.util.HashMap;

public abstract class Dimension {

    public static final HashMap<Enum, Dimension> sDimensionMap = new HashMap<>();

    DimensionValidator validator = null;
    Enum key;
    String id;

    protected Dimension(Enum key) {
        this.key = key;
    }

    protected Dimension(String id, Enum key) {
        this.id = id;
        this.key = key;
    }

    public Dimension setValidator(DimensionValidator validator) {
        this.validator = validator;
        return this;
    }

    protected void setId(String id) {
        this.id = id;
    }

    protected Enum getKey() {
        return key;
    }

    public String name() {
        return key.name();
    }

    @Override
    public String toString() {
        return id + " : " + key;
    }

    protected abstract boolean hasValue();

    public String getId() {
        return id;
    }


}
