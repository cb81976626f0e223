/*
 * Posted by NavStack when it pops; the queue is either the removed entry or a new single-event
 * queue holding the popped head.
 */
package com.solvavex.solitaire.navigation.event;

import com.solvavex.solitaire.events.BaseEvent;
import com.solvavex.solitaire.navigation.TransitionQueue;

public class PopEvent extends BaseEvent {

    public TransitionQueue getQueue() {
        return queue;
    }

    private TransitionQueue queue;

    public PopEvent(Object sender, TransitionQueue queue) {
        super(sender);
        this.queue = queue;
    }
}
