/*
 * Event that carries a varargs array of parameters. setParams returns the event itself, so it can
 * be built and posted in one expression, as LayeredMapController does with slice cache keys.
 */
package com.solvavex.solitaire.worldtour.event;

import com.solvavex.solitaire.events.BaseEvent;

public class StartPrefetch extends BaseEvent {
    public StartPrefetch(Object source) {
        super(source);
    }

    Object[] params;

    public StartPrefetch setParams(Object... params) {
        this.params = params;
        return this;
    }

    public Object[] getParams() {
        return params;
    }
}
