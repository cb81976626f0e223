/*
 * Payload-free event; FeedbackFragment posts it on the global bus whenever it detaches.
 */
package com.solvavex.solitaire.events;

public class HideSoftKeyboardEvent extends BaseEvent {
    public HideSoftKeyboardEvent(Object source) {
        super(source);
    }
}
