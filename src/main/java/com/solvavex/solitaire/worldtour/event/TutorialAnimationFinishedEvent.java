package com.solvavex.solitaire.worldtour.event;

import com.solvavex.solitaire.events.BaseEvent;

/**
 * Posted by a world-tour tutorial page when its fade-in animation is over.
 */
public class TutorialAnimationFinishedEvent extends BaseEvent {
    private final boolean finished;

    public TutorialAnimationFinishedEvent(Object source, boolean finished) {
        super(source);
        this.finished = finished;
    }

    public boolean isFinished() {
        return finished;
    }
}
