/*
 * Describes one navigation state: the event queue it stands for, the queues it may move to, and
 * the handler and validator that NavManager consults for it. By default, events go to a
 * TourneyEventHandler, whose superclass AppEventHandler handles what it leaves, and every check
 * passes. The add methods return the node so a definition can chain them.
 */
package com.solvavex.solitaire.navigation;

import com.solvavex.solitaire.navigation.event.EventHandler;
import com.solvavex.solitaire.navigation.event.EventValidator;
import com.solvavex.solitaire.navigation.event.TourneyEventHandler;

import java.util.ArrayList;
import java.util.List;

public class Node {

    TransitionQueue currentQueue;
    List<TransitionQueue> adjacent = new ArrayList<>();

    /**
     * TourneyEventHandler passes unknown events to AppEventHandler, so the default chain is
     * tourney events first, then app-level steps.
     */
    private EventHandler eventHandler = new TourneyEventHandler();//first handler in chain
    /**
     * The default validator accepts every state, so a node without addValidator is always shown.
     */
    private EventValidator eventValidator = new EventValidator(){
        @Override
        public boolean valid(NavManager manager) {
            return true;
        }
    };

    public Node(NavDef.Event[] currentQueue, NavDef.Event[][] adjacentQueue) {
        this.currentQueue = new TransitionQueue(currentQueue);
        if (adjacentQueue != null) {
            for (NavDef.Event[] event : adjacentQueue) {
                this.adjacent.add(new TransitionQueue(event));
            }
        }
    }

    /**
     * Compares only the head event of each adjacent queue with the target.
     */
    public boolean adjacent(NavDef.Event to) {
        for (TransitionQueue queue : adjacent) {
            if (queue.peek().equals(to)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return currentQueue.toString() + " -> " + adjacent.toString();
    }

    /**
     * Replaces the current handler, including the default chain, rather than adding to it.
     */
    public Node addEventHandler(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
        return this;
    }

    public EventHandler getEventHandler() {
        return eventHandler;
    }

    public Node addValidator(EventValidator eventValidator) {
        this.eventValidator = eventValidator;
        return this;
    }

    public EventValidator getEventValidator() {
        return eventValidator;
    }

    public boolean onEvent(TransitionQueue queue, NavManager manager) {
        if (getEventHandler() == null) {
            return false;
        }
        return getEventHandler().onEvent(queue, manager);
    }

    /**
     * A null validator counts as valid, the same rule that NavManager.onStackChanged applies.
     */
    public boolean isValid(NavManager manager) {
        return getEventValidator() == null || getEventValidator().valid(manager);
    }

    public String getName() {
        // Yields an empty name when there is no current queue.
        return currentQueue != null && currentQueue.peek().name() != null ? currentQueue.peek().name() : "";
    }

    public boolean canGoBack() {
        return true;
    }
}
