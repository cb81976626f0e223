/*
 * Posted by NavStack after a push; the queue is the same object that was placed on top of the
 * stack.
 */
package com.solvavex.solitaire.navigation.event;

import com.solvavex.solitaire.events.BaseEvent;
import com.solvavex.solitaire.navigation.TransitionQueue;

public class PushEvent extends BaseEvent {

    public TransitionQueue getQueue() {
        return queue;
    }

    private TransitionQueue queue;

    public PushEvent(Object sender, TransitionQueue queue) {
        super(sender);
        this.queue = queue;
    }
}
