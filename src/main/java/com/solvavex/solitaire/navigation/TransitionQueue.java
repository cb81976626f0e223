/*
 * Keeps an ordered run of navigation events whose head is the current step. Callers peek at the
 * head and remove it as each step is consumed.
 */
package com.solvavex.solitaire.navigation;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TransitionQueue {

    /**
     * ConcurrentLinkedQueue rejects null elements, so adding a null event throws
     * NullPointerException.
     */
    Queue<NavDef.Event> queue = new ConcurrentLinkedQueue<>();

    public TransitionQueue(NavDef.Event... events) {
        for (NavDef.Event e:events)
            queue.add(e);
    }

    public Queue<NavDef.Event> getQueue() {
        return queue;
    }

    public NavDef.Event peek() {
        return queue.peek();
    }

    /**
     * Unlike peek, which returns null on an empty queue, this throws NoSuchElementException.
     */
    public NavDef.Event remove() {
        return queue.remove();
    }

    @Override
    public String toString() {
        return queue != null ? queue.toString() : "empty queue";
    }

    public int size() {
        return queue.size();
    }

    public void add(NavDef.Event event) {
        queue.add(event);
    }

    public void add(NavDef.Event[] events) {
        for (NavDef.Event e:events)
            queue.add(e);
    }

    public boolean contains(NavDef.Event event) {
        return queue.contains(event);
    }

}
