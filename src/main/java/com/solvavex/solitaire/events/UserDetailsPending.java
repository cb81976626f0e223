/*
 * Event carrying a single finished flag that only the constructor sets.
 */
package com.solvavex.solitaire.events;

public class UserDetailsPending extends BaseEvent {

    boolean finished;

    public UserDetailsPending(Object source, boolean finished) {
        super(source);
        this.finished = finished;
    }

    public boolean isFinished() {
        return finished;
    }
}
