/*
 * Routes navigation requests to screens by keeping a NavStack of TransitionQueues, whose top head
 * event is the screen on show. A NavEvent arriving on the global bus first goes to the handler
 * chain of the node for the current top event. If no handler consumes it, the queue is pushed onto
 * the stack, or, for a leading finish event, the top is popped. The stack reports each push and
 * pop on its own bus, and NavManager answers by clearing fragments and showing the new top,
 * popping any entry that fails its validator or has no fragment.
 */
package com.solvavex.solitaire.navigation;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.build.Assert;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.navigation.event.NavEvent;
import com.solvavex.solitaire.navigation.event.PopEvent;
import com.solvavex.solitaire.navigation.event.PushEvent;
import com.solvavex.solitaire.ui.MainActivity;
import com.squareup.otto.Subscribe;

import net.zenvevik.android.utils.Logger;

public class NavManager {

    /**
     * Handlers in the event package reach the activity through this field, for example to start
     * tourneys or show ads.
     */
    public MainActivity mainActivity;
    private NavStack mStack;
    /**
     * Cleared by onDestroy; any NavEvent delivered after that trips the assertion instead of being
     * handled.
     */
    private boolean enabled;

    public NavManager(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        mStack = new NavStack();
        // The manager listens on both buses: the stack's bus brings push and pop events, and the
        // global bus brings NavEvents sent with post().
        mStack.getBus().register(this);
        GlobalEventBus.get().register(this);
        enabled = true;
    }

    public NavStack getStack() {
        return mStack;
    }

    @Subscribe
    public void onNavigationEvent(NavEvent event) {
        if (!enabled) {
            Assert.True(enabled, "Received navigation event after onDestroy!");
        } else {
            handleNavigationEvent(event);
        }
    }

    /**
     * The node is taken from the current top screen, not from the incoming queue, so the screen on
     * show decides first what a request means. A queue that no handler consumes ends up on the
     * stack.
     */
    private void handleNavigationEvent(NavEvent event) {
        Node node = NavDef.getNode(getStack().peek().peek());
        TransitionQueue queue = event.getQueue();

        try {
            Logger.d("event " + queue + " node = " + node + " stack " + getStack() + " sender " + event.sender);
            FirebaseCrashlytics.getInstance().log("event: " + queue + " node " + node + " stack " + getStack() + " sender " + event.sender.getClass().getSimpleName());
        } catch (Exception ignored) {
        }

        if (queue == null) {
            return;
        }
        boolean handled = false;

        if (node != null) {
            handled = node.onEvent(queue, this);
            // For a multi-event queue, a consumed head only removes itself, and the rest continues
            // as unhandled. For example, [A, B] with A consumed becomes [B] and is pushed.
            if (handled && queue.size() > 1) {
                queue.remove();//remove consumed event
                handled = false;
            }
        }

        if (!handled) {
            // A lone finish pops the top. For [finish, X], the top is popped silently, finish is
            // dropped and [X] is pushed, so only the push notifies and shows X.
            if (queue.peek() == NavDef.Event.finish) {
                if (queue.size() == 1) {
                    getStack().pop();
                } else {
                    getStack().pop(false);//pop current queue without notifying others, only adjust top one
                    queue.remove();
                    getStack().push(queue);
                }
            } else {
                // begin and app_exit are never pushed as screens when unhandled.
                if (queue.peek() != NavDef.Event.begin && queue.peek() != NavDef.Event.app_exit) {
                    getStack().push(queue);
                }
            }
        } else {
            // Only consumed requests are tracked here; pushed screens are tracked in
            // onStackChanged when shown.
            if (queue.peek() != NavDef.Event.begin && queue.peek() != NavDef.Event.finish) {
                GoogleAnalyticsHandler.trackNav(queue.peek(), node);
            }
        }
    }

    @Subscribe
    public void onPushEvent(PushEvent event) {
        Logger.d("stack " + getStack());
        FirebaseCrashlytics.getInstance().log("pop: " + event.getQueue() + " stack" + getStack());
        onStackChanged();
    }

    @Subscribe
    public void onPopEvent(PopEvent event) {
        Logger.d("stack " + getStack());
        FirebaseCrashlytics.getInstance().log("pop: " + event.getQueue() + " stack" + getStack());
        if (event.getQueue() != null) {
            mainActivity.clear(event.getQueue().peek());
        } else {
            mainActivity.clearAll();
        }
        onStackChanged();
        // A popped step with no fragment class is a flow step, not a screen, so it is sent back
        // through the handler chain to run its action.
        if (event.getQueue() != null && event.getQueue().peek().getFragmentClass() == null) {
            post(new NavEvent(this, event.getQueue()));
        }
    }

    /**
     * Shows the top event only if its node is missing or its validator passes, and the event has a
     * fragment class. Otherwise it pops with notification, which calls onPopEvent and thus this
     * method again, so invalid entries keep popping until one is shown.
     */
    private void onStackChanged() {
        Logger.d("onStackChanged " + getStack());
        try {
            FirebaseCrashlytics.getInstance().setCustomKey("nav", getStack().toString());
        } catch (Exception ignored) {
        }
        NavDef.Event event = getStack().peek().peek();
        Node node = NavDef.getNode(event);
        if (((node == null) || node.getEventValidator() == null || node.getEventValidator().valid(this)) && event.getFragmentClass() != null) {
            GoogleAnalyticsHandler.trackNav(event);
            mainActivity.show(event);
        } else {
            //if event is not valid then keep popping off the stack till we find a valid event
            if (getStack().pop() == null) {
                // The stack is empty, so a fresh tutorial, start_free and cooldown flow is
                // requested.
                post(new NavEvent(this, NavDef.Event.tutorial, NavDef.Event.start_free, NavDef.Event.cooldown));
            }
        }
    }

    /**
     * Clearing the stack sends no pop events, so fragments are cleared here first; the following
     * check then starts from the root queue.
     */
    public void init() {
        Logger.d("stack " + getStack().toString());
        mainActivity.clearAll();
        getStack().clear();
        onStackChanged();
    }

    /**
     * Static, so handlers can send requests without a manager reference; delivery reaches
     * onNavigationEvent of each registered manager.
     */
    public static void post(NavEvent event) {
        GlobalEventBus.get().post(event);
    }

    /**
     * Only the global bus is unregistered; the stack's bus keeps this manager registered.
     */
    public void onDestroy() {
        enabled = false;
        try {
            GlobalEventBus.get().unregister(this);
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }

    public void clearAll() {
        mainActivity.clearAll();
    }

}
