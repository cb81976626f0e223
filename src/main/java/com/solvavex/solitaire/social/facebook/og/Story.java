package com.solvavex.solitaire.social.facebook.og;

import android.text.TextUtils;

import com.solvavex.android.util.TimeUtil;

/**
 * Holds one Open Graph story type. The last-sent time lives only in this instance's memory, so a
 * new instance starts out of cooldown.
 */
public class Story {

    /**
     * Cooldown time between OG stories for the object, measure in seconds
     */
    public long cooldownSeconds;

    /**
     * The namespace:action_type bit, eg: maven_arena:started_game
     */
    public String action;

    /**
     * The type of the object
     */
    public String objectType;

    /**
     * The id of the object
     */
    public String objectId;

    /**
     * The URL of this object, which FB will lookup
     */
    public String objectUrl;

    /**
     * Timestamp of the last sent story in UTC seconds
     */
    public long lastTimeStamp = 0;

    /**
     * Gets the FB Action e.g. maverick:test_action
     * @return the FB story action
     */
    public String getAction() {
        return action;
    }

    /**
     * Sets the FB Action e.g. maverick:test_action
     * @param action
     */
    public Story setAction(String action) {
        this.action = action;
        // Returning this lets setters chain, as StoryHandler does. setObjectId and setObjectType
        // return void and cannot be chained.
        return this;
    }

    /**
     * Gets the object URL
     * @return the URL
     */
    public String getObjectUrl() {
        return objectUrl;
    }

    /**
     * Sets the object URL
     * @param objectUrl
     */
    public Story setObjectUrl(String objectUrl) {
        this.objectUrl = objectUrl;
        return this;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    /**
     * Gets the cooldown length, in seconds
     * @return the cooldown length
     */
    public long getCooldownSeconds() {
        return cooldownSeconds;
    }

    /**
     * Sets the cooldown length in seconds. The next story can only occur after this many seconds have past
     * since the last one of this type was sent.
     * @param seconds
     */
    public Story setCooldownSeconds(long seconds) {
        this.cooldownSeconds = seconds;
        return this;
    }

    /**
     * Calls when a story of this type is sent.
     */
    public void onStorySent(){
        // Call after a send; the cooldown window starts at the current UTC second.
        setTimestamp(TimeUtil.getUTCSeconds());
    }

    private void setTimestamp(long ts){
        lastTimeStamp = ts;
    }

    /**
     * @return true if the cooldown since the last sent story has not elapsed yet
     */
    public boolean isInCooldown(){
        // With cooldown 60 and a send at 1000, second 1059 gives 59 and is still in cooldown,
        // while 1060 is not. A never-sent story has lastTimeStamp 0, so it is not in cooldown.
        return TimeUtil.getUTCSeconds() - lastTimeStamp < cooldownSeconds;
    }

    public boolean hasObjectTypeAndId() {
        // Both id and type must be non-null and non-empty.
        return !TextUtils.isEmpty(getObjectId()) && !TextUtils.isEmpty(getObjectType());
    }

}
