package com.solvavex.solitaire.events;

/**
 * A Facebook share dialog closed. The gesture tells how: "post" when shared, "cancel" when the
 * user backed out.
 */
public class FacebookPostEvent extends BaseEvent {

    private final String gesture;

    public FacebookPostEvent(Object sender, String gesture) {
        super(sender);
        this.gesture = gesture;
    }

    public String getGesture() {
        return gesture;
    }
}
