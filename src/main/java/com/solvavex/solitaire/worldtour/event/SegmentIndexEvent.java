/*
 * Event that gives a segment position as an index out of count, plus a scroll direction from
 * Direction. LayeredMapController uses the direction to fetch the next chunk. It treats DOWN at
 * index count - 1 as the bottom of the map.
 */
package com.solvavex.solitaire.worldtour.event;

import com.solvavex.solitaire.events.BaseEvent;

public class SegmentIndexEvent extends BaseEvent {
    int index, count, direction;

    public SegmentIndexEvent(Object source, int index, int count, int direction) {
        super(source);
        this.index = index;
        this.count = count;
        this.direction = direction;
    }

    public int getIndex() {
        return index;
    }

    public int getCount() {
        return count;
    }

    public int getDirection() {
        return direction;
    }

    public static class Direction {
        public static final int INVALID = 0;
        public static final int UP = 1;
        public static final int DOWN = -1;
    }
}
