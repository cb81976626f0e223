package com.solvavex.solitaire.navigation.event;

import com.solvavex.solitaire.navigation.NavManager;
import com.solvavex.solitaire.navigation.TransitionQueue;

/**
 * Handles the navigation events of a node. Subclasses chain by calling super.onEvent for events
 * they leave alone.
 */
public abstract class EventHandler {

    /**
     * Handles the event at the head of the queue.
     *
     * @return true when handled, false to let NavManager push the queue
     */
    public abstract boolean onEvent(TransitionQueue queue, NavManager manager);
}
