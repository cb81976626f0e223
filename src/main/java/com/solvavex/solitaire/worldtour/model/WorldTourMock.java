package com.solvavex.solitaire.worldtour.model;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The city data of one world-tour archive, read from its data.json:
 * {"cities":[{"id":1,"name":"..","x":0.5,"y":0.3,"countryIndex":1,"zoneId":1,"countryName":"..","countryId":76},..]}.
 * The fields are CityInfo's; y is the horizontal and x the vertical fraction of the slice image.
 */
public class WorldTourMock {
    private List<CityInfo> cities = new ArrayList<CityInfo>();

    /**
     * Throws on JSON that can't be read.
     */
    public static WorldTourMock fromJson(String json) {
        WorldTourMock mock = new GsonBuilder().create().fromJson(json, WorldTourMock.class);
        if (mock == null) {
            throw new IllegalArgumentException("no world tour data in " + json);
        }
        return mock;
    }

    public List<CityInfo> getCityList() {
        return cities != null ? cities : new ArrayList<CityInfo>();
    }

    @Override
    public String toString() {
        return "WorldTourMock " + getCityList();
    }
}
