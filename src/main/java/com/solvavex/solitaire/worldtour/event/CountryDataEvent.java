/*
 * Event that carries a WorldTourMock along with its source. The mock is handed in at construction
 * and can be replaced later through setMock, since the field is package-visible and not final.
 */
package com.solvavex.solitaire.worldtour.event;

import com.solvavex.solitaire.events.BaseEvent;
import com.solvavex.solitaire.worldtour.model.WorldTourMock;

public class CountryDataEvent extends BaseEvent {
    
    WorldTourMock mock;

    public WorldTourMock getMock() {
        return mock;
    }

    public void setMock(WorldTourMock mock) {
        this.mock = mock;
    }

    public CountryDataEvent(Object source, WorldTourMock mock) {
        super(source);
        this.mock = mock;
    }
}
