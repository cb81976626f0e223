/*
 * Carries a navigation request, an ordered TransitionQueue of steps, together with its sender, for
 * NavManager.post and the global bus.
 */
package com.solvavex.solitaire.navigation.event;

import com.solvavex.solitaire.events.BaseEvent;
import com.solvavex.solitaire.navigation.NavDef;
import com.solvavex.solitaire.navigation.TransitionQueue;

public class NavEvent extends BaseEvent {

    TransitionQueue transitionQueue = new TransitionQueue();

    public NavEvent(Object sender) {
        super(sender);
    }

    public NavEvent(Object sender, TransitionQueue transitionQueue) {
        super(sender);
        // A null queue is replaced by an empty one, so getQueue returns a queue after this
        // constructor.
        this.transitionQueue = transitionQueue==null ? new TransitionQueue() : transitionQueue;
    }

    public NavEvent(Object sender, NavDef.Event... events) {
        super(sender);
        this.transitionQueue = new TransitionQueue(events);
    }

    /**
     * Appends to the same queue that getQueue returns, so events added after creation go into the
     * request.
     */
    public void add(NavDef.Event... events) {
        this.transitionQueue.add(events);
    }

    public TransitionQueue getQueue() {
        return transitionQueue;
    }
}
