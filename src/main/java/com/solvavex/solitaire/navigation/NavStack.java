/*
 * Holds the navigation history as a list of TransitionQueues whose last element is the top. Only
 * push and pop announce changes, as PushEvent and PopEvent on this stack's private bus, which
 * NavManager registers on to update the screen. clear and contains work silently on the list.
 */
package com.solvavex.solitaire.navigation;

import com.solvavex.solitaire.navigation.event.PopEvent;
import com.solvavex.solitaire.navigation.event.PushEvent;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

import net.zenvevik.android.utils.Logger;

public class NavStack {

    List<TransitionQueue> mNodeStack = new ArrayList<>();

    private Bus stackBus = new Bus();

    /**
     * Returned by peek on an empty stack, so peek never returns null and callers can read the
     * current event without checking.
     */
    final TransitionQueue root = new TransitionQueue(NavDef.Event.root);

    public TransitionQueue peek() {
        if (getStack().isEmpty()) {
            return root;
        }
        return getStack().get(getStack().size() - 1);
    }

    public TransitionQueue pop() {
        return pop(true);
    }

    /**
     * @param notify < whether to notify this up the chain
     * @return the node that was just popped
     */
    public TransitionQueue pop(boolean notify) {
        if (getStack().isEmpty()) {
            return null;
        }
        // A top with one event or none is removed whole and reported as is. A longer top only
        // loses its head: for [A, B], A is removed, PopEvent carries a new [A], and [B] stays on
        // top and is returned.
        TransitionQueue queue = peek();
        if (queue != null && queue.size() <= 1) {
            queue = getStack().remove(getStack().size() - 1);
            if (notify) {
                stackBus.post(new PopEvent(this, queue));
            }
        } else if (queue != null) {
            NavDef.Event event = queue.remove();
            if (notify) {
                stackBus.post(new PopEvent(this, new TransitionQueue(event)));
            }
        } else {
            Logger.e("empty queue !");
        }
        return queue;
    }

    /**
     * Appends to the end, which is the top; the PushEvent carries the same queue object that was
     * stored.
     */
    public void push(TransitionQueue queue) {
        Logger.d(" queue " + queue);
        getStack().add(getStack().size(), queue);
        stackBus.post(new PushEvent(this, queue));
    }

    private List<TransitionQueue> getStack() {
        return mNodeStack;
    }

    public Bus getBus() {
        return stackBus;
    }

    public boolean isEmpty() {
        return mNodeStack.isEmpty();
    }

    @Override
    public String toString() {
        return mNodeStack.toString();
    }

    /**
     * Posts no PopEvent, so nothing on screen is cleared by this call.
     */
    public void clear() {
        mNodeStack.clear();
    }

    /**
     * Looks at every event of every queue, not only the heads.
     */
    public boolean contains(NavDef.Event event) {
        for (TransitionQueue t : mNodeStack) {
            if (t.contains(event)) {
                return true;
            }
        }
        return false;
    }
}
