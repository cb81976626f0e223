/*
 * Holds a player's display data, account ids, country index, level and forfeit state in plain
 * fields with getters and setters. Level is the only value checked on write, through
 * AiLevel.checkLevel. The User subclass in the same package overrides the name, country, id and
 * level accessors so that they read and write shared preferences instead of these fields.
 */
package com.solvavex.solitaire.models;

import com.solvavex.solitaire.game.ai.AiLevel;

public class Player {
    protected String picture;
    protected int country;
    protected String name;
    protected String facebookId;
    protected String playGamesId;
    protected int   use_count;
    protected boolean has_avatar;
    private boolean bundle;

    private boolean stuck         = false;
    /**
     * Stays 0 until setScheduledForfeitUTC stores a value.
     */
    private long    scheduledForfeitUTC = 0;

    protected int level;

    private int gender;

    public Player() {}

    /**
     * Uses the same string for both picture and name, so a player built this way has a picture
     * equal to its name.
     */
    public Player(String name) {
        this.picture = name;
        this.name = name;
    }

    public int getCountry() {
        return country;
    }

    public void setCountry(int countryIndex) {
        this.country = countryIndex;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String fbId) {
        this.facebookId = fbId;
    }

    public String getPlayGamesId() {
        return playGamesId;
    }

    public void setPlayGamesId(String pgId) {
        this.playGamesId = pgId;
    }

    public long getScheduledForfeitUTC() {
        return scheduledForfeitUTC;
    }

    public void setScheduledForfeitUTC(long scheduledForfeitUTC) {
        this.scheduledForfeitUTC = scheduledForfeitUTC;
    }

    public int getUseCount() {
        return use_count;
    }

    public void setUseCount(int use_count) {
        this.use_count = use_count;
    }

    public boolean hasAvatar() {
        return has_avatar;
    }

    public boolean isBundle() {
        return bundle;
    }

    public void setHasAvatar(boolean has_avatar) {
        this.has_avatar = has_avatar;
    }

    public int getLevel() {
        return this.level;
    }

    /**
     * Stores whatever AiLevel.checkLevel returns for the given value, not the raw argument.
     */
    public void setLevel(int level) {
        this.level = AiLevel.checkLevel(level);
    }

    public void setStuck(boolean stuck) {
        this.stuck = stuck;
    }

    public boolean isStuck() {
        return stuck;
    }

    /**
     * Leaves out the Play Games id, level, gender and stuck state.
     */
    @Override
    public String toString() {
        return "[" + this.name + " " + this.facebookId + " " + this.country + " hasAvatar: " + this.hasAvatar() + " bundle: " + this.isBundle() + "]";
    }

    public void setBundle(boolean bundle) {
        this.bundle = bundle;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getGender() {
        return this.gender;
    }
}
