/*
 * Event reporting a request's state through a finished flag and a success flag.
 */
package com.solvavex.solitaire.game.events;

import com.solvavex.solitaire.events.BaseEvent;

public class RequestPending extends BaseEvent {
    boolean finished;
    /**
     * The two-argument constructor leaves this false, so success can only be reported through the
     * three-argument one.
     */
    boolean successful = false;

    public RequestPending(Object sender, boolean isFinished) {
        super(sender);
        this.finished = isFinished;
    }

    public RequestPending(Object sender, boolean finished, boolean successful) {
        super(sender);
        this.finished = finished;
        this.successful = successful;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
