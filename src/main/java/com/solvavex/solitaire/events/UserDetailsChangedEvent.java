/*
 * Mutable event carrying optional user details: a stats-sync flag, id, name, AI level and paying
 * status. Each constructor fills only its own subset and leaves the rest at Java defaults (false,
 * null, 0). The AI level and paying status setters return the event, so they can be chained after
 * construction.
 */
package com.solvavex.solitaire.events;

import com.solvavex.solitaire.analytics.EventDefinitions;

public class UserDetailsChangedEvent extends BaseEvent {

    boolean statsSync;
    String id;
    String name;
    int aiLevel;
    EventDefinitions.PayingStatus payingStatus;


    public UserDetailsChangedEvent(Object source, boolean statsSync) {
        super(source);
        setStatsSync(statsSync);
    }

    public UserDetailsChangedEvent(Object source, String id, String name) {
        super(source);
        this.id = id;
        this.name = name;
    }
    public UserDetailsChangedEvent(Object source) {
        super(source);
    }

    public boolean isStatsSync() {
        return statsSync;
    }

    public void setStatsSync(boolean statsSync) {
        this.statsSync = statsSync;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EventDefinitions.PayingStatus getPayingStatus() {
        return payingStatus;
    }

    /**
     * Returns this, so callers can write new
     * UserDetailsChangedEvent(src).setPayingStatus(s).setAiLevel(3) in one expression.
     */
    public UserDetailsChangedEvent setPayingStatus(EventDefinitions.PayingStatus payingStatus) {
        this.payingStatus = payingStatus;
        return this;
    }

    public UserDetailsChangedEvent setAiLevel(int aiLevel) {
        this.aiLevel = aiLevel;
        return this;
    }

    public int getAiLevel() {
        return aiLevel;
    }
}
