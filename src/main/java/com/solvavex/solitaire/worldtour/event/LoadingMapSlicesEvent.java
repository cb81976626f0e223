/*
 * Event that reports the loading state of map slices. It comes in two forms: a scroll direction
 * with an optional message resource, or a plain on/off flag. LayeredMapController posts the
 * direction form when a chunk starts loading, and posts the flag form with false from
 * unlockScroll.
 */
package com.solvavex.solitaire.worldtour.event;

import com.solvavex.solitaire.R;
import com.solvavex.solitaire.events.BaseEvent;

public class LoadingMapSlicesEvent extends BaseEvent {
    /**
     * Starts as true, so both direction constructors signal that loading has begun.
     */
    boolean loading = true;
    int direction;
    /**
     * A default string resource is used unless the three-argument constructor supplies another
     * one.
     */
    int messageResId = R.string.com_facebook_loading;

    public LoadingMapSlicesEvent(Object source, int direction) {
        super(source);
        this.direction = direction;
    }

    public LoadingMapSlicesEvent(Object source, int direction, int messageResId) {
        super(source);
        this.direction = direction;
        this.messageResId = messageResId;
    }

    /**
     * This is the finished form; direction stays 0 and the message keeps its default.
     */
    public LoadingMapSlicesEvent(Object source, boolean loading) {
        super(source);
        this.loading = loading;
    }

    public int getDirection() {
        return direction;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public int getMessageId() {
        return messageResId;
    }
}
