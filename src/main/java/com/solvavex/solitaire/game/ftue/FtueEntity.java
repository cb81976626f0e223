/*
 * Holds one first-time introduction callout: the view id it points at, the string resource for its
 * text, a label, where to place it in portrait and landscape, and whether it has already been
 * shown. Gson writes only the non-transient fields (landscape flag, landscape direction, label,
 * consumed as "e", start time), so view id, text id, portrait direction, target point, touch
 * counter and duration never reach the stored JSON. getDirection reads the flag set by
 * setLandscape to choose between the two directions, and consumeTouch counts touches down from
 * resetTouchCounter's starting value.
 */
package com.solvavex.solitaire.game.ftue;

import com.google.gson.annotations.SerializedName;

/**
 * Entity that gets serialized to json
 */
public class FtueEntity {

    private boolean mLandscape = false;

    public enum PositionType {
        LEFT,
        RIGHT,
        ABOVE,
        BELOW,

        COMPUTE
    };

    private transient PositionType mType = PositionType.ABOVE;
    private PositionType mTypeLandscape;
    private transient int targetX;
    private transient int targetY;
    private transient int mViewId;
    private transient int mStringResId;
    /**
     * Starts at 2 so the callout survives one touch: consumeTouch pre-decrements, giving 1 (false)
     * on the first call and 0 (true) on the second.
     */
    private transient int touchEventCounter = 2;
    private transient int duration = 0;
    private String mLabel;
    // json key matches the stored preference data
    @SerializedName("e")
    boolean consumed = false;
    private long startTime;

    public FtueEntity(int id, int textId, String label) {
        this(id, textId, label, PositionType.ABOVE);
    }

    public FtueEntity(int id, int textId, String label, PositionType type) {
        mViewId = id;
        mStringResId = textId;
        mLabel = label;
        mType = type;
        // With one direction given, landscape uses the same placement as portrait.
        mTypeLandscape = mType;
    }

    public FtueEntity(int id, int textId, String label, PositionType type, PositionType typeLandscape) {
        mViewId = id;
        mStringResId = textId;
        mLabel = label;
        mType = type;
        mTypeLandscape = typeLandscape;
    }

    public boolean consumeTouch() {
        // Keeps decrementing on later calls, so the result stays true until resetTouchCounter
        // restores 2.
        return --touchEventCounter <= 0;
    }

    public void resetTouchCounter() {
        touchEventCounter = 2;
    }

    public int getDuration() {
        return duration;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setDuration(int mils) {
        duration = mils;
    }

    public PositionType getDirection() {
        // Portrait direction is returned unless setLandscape(true) was called on this instance.
        return mLandscape ? mTypeLandscape : mType;
    }

    public void setLandscape(boolean isLandscape) {
        mLandscape = isLandscape;
    }

    /**
     * Changes only the portrait direction; the landscape direction keeps its earlier value.
     */
    public void setDirection(PositionType type) {
        mType = type;
    }

    public void setDirection(PositionType type, PositionType typeLand) {
        mType = type;
        mTypeLandscape = typeLand;
    }

    public int getTargetY() {
        return targetY;
    }

    public void setTargetY(int y) {
        targetY = y;
    }

    public int getTargetX() {
        return targetX;
    }

    public void setTargetX(int x) {
        targetX = x;
    }

    public int getViewId() {
        return mViewId;
    }

    public void setViewId(int mViewId) {
        this.mViewId = mViewId;
    }

    public int getStringResId() {
        return mStringResId;
    }

    public void setStringResId(int mStringResId) {
        this.mStringResId = mStringResId;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String mLabel) {
        this.mLabel = mLabel;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    public boolean isAbove() {
        // Looks only at the portrait direction, whatever the landscape flag says.
        return mType == PositionType.ABOVE;
    }
}
