package com.solvavex.build;

import android.view.View;

import com.solvavex.resource.Injector;

import java.util.HashMap;
import java.util.Map;

public class ResourceConfig {

    /**
     * Attributes every fragment applies to its views when they are made, by view type (see
     * Injector.applyAll). Empty: the layouts carry all their attributes themselves.
     */
    public static final Map<Class<? extends View>, Injector.Attribute> defaultAttributes = new HashMap<>();
}
