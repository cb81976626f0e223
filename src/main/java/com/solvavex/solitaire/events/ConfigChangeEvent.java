/*
 * Event type with no payload beyond the source handed to BaseEvent.
 */
package com.solvavex.solitaire.events;

public class ConfigChangeEvent extends BaseEvent {
    public ConfigChangeEvent(Object source) {
        super(source);
    }
}
