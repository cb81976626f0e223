/*
 * Holds one city's map record: id, position, stars, country and zone data. Every field is a
 * nullable boxed value, so a partial record can be merged into a fuller one. merge copies each
 * non-null field from a record with the same id, keeps the higher star count and reports whether
 * stars rose. Derived getters work out a country index from the id when none is stored, and a
 * slice index from the country and zone.
 */
package com.solvavex.solitaire.worldtour.model;

import com.solvavex.build.Assert;
import com.solvavex.solitaire.worldtour.WorldTour;

import java.util.Comparator;

public class CityInfo {
    /**
     * Orders records by id, counting a null id as -1, so records without an id sort before
     * positive ids.
     */
    public static final Comparator<CityInfo> byId = new Comparator<CityInfo>() {
        @Override
        public int compare(CityInfo lhs, CityInfo rhs) {
            return (lhs.id == null ? -1 : lhs.id) - (rhs.id != null ? rhs.id : -1);
        }
    };

    /**
     * sync starts at 0. stars starts at 0 only through the int constructors and stays null through
     * the others.
     */
    public Integer id, countryIndex, sync = 0, stars, countryId, zoneId;
    public String name, countryName;
    public Float x, y;
    /**
     * Defaults to false. merge only ORs source values in, so merging never turns a cleared city
     * back to uncleared.
     */
    public Boolean cleared = false;

    public CityInfo(int id) {
        this.id = id;
        stars = 0;
    }

    public CityInfo(int id, int stars) {
        this.id = id;
        this.stars = stars;
    }

    /**
     * Returns true only when stars increased. Example: stars 2 merged with 3 becomes 3 and returns
     * true; merged with 1 it stays 2 and returns false; from null, any positive source value
     * returns true.
     */
    public boolean merge(CityInfo source) {
        boolean ret = false;
        // Precondition: both records share the same non-null id.
        Assert.True(id.equals(source.id) && source.id != null, "attempting to merge city id " + id + " with " + source.id);
        // Plain fields follow one rule: a non-null source value overwrites the current one, and a
        // null leaves it unchanged. stars and cleared are combined instead.
        if (source.name != null)
            this.name = source.name;

        if (source.x != null)
            this.x = source.x;

        if (source.y != null)
            this.y = source.y;

        if (source.stars != null) {
            if (this.stars != null){
                ret = source.stars > stars;
                this.stars = Math.max(this.stars, source.stars);
            }else {
                this.stars = source.stars;
                ret = source.stars > 0;
            }
        }

        if (source.sync != null)
            this.sync = source.sync;

        if (source.cleared != null){
            this.cleared |= source.cleared;
        }

        if (source.countryIndex != null)
            this.countryIndex = source.countryIndex;

        if (source.countryId != null)
            this.countryId = source.countryId;

        if (source.zoneId != null)
            this.zoneId = source.zoneId;

        return ret;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        if (id != null) {
            sb.append(" id: ");
            sb.append(id);
        }
        if (name != null) {
            sb.append(" name: ");
            sb.append(name);
        }
        if (x != null) {
            sb.append(" x: ");
            sb.append(x);
        }
        if (y != null) {
            sb.append(" y:");
            sb.append(y);
        }
        // Stars of zero or below are left out of the text, as are null fields.
        if (stars != null && stars > 0) {
            sb.append(" stars:");
            sb.append(stars);
        }
        sb.append("}");
        return sb.toString();
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Float getX() {
        return x;
    }

    public Float getY() {
        return y;
    }

    public Integer getStars() {
        // Null or negative stars both read as 0 here; isAvailable tells those cases apart.
        return stars != null && stars >= 0 ? stars : 0;
    }

    public Integer getSync() {
        return sync;
    }

    public Integer getCountryIndex() {
        // 15 cities per country when no index is set
        return countryIndex != null ? countryIndex : (id - 1) / WorldTour.CITY_COUNT_PER_COUNTRY + 1;
    }

    public String getCountryName() {
        return countryName;
    }

    public Integer getZoneId() {
        return zoneId;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setX(Float x) {
        this.x = x;
    }

    public void setY(Float y) {
        this.y = y;
    }

    public void setStars(Integer stars) {
        this.stars = stars;
    }

    public void setSync(Integer sync) {
        this.sync = sync;
    }

    public void setCleared(Boolean cleared) {
        this.cleared = cleared;
    }

    public void setCountryIndex(Integer countryIndex) {
        this.countryIndex = countryIndex;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setZoneId(Integer zoneId) {
        this.zoneId = zoneId;
    }

    public Integer getCountryId() {
        return countryId;
    }

    public void setCountryId(Integer countryId) {
        this.countryId = countryId;
    }

    public boolean isAvailable() {
        // A negative star value marks the city unavailable, even though getStars reports 0 for it.
        return stars != null && stars >= 0;
    }

    public boolean isCleared() {
        return cleared;
    }

    public int getSliceIndex() {
        // two zones (slices) per country
        return countryIndex != null && zoneId != null ? (countryIndex - 1) * 2 + zoneId -1 : -1;
    }

    public CityInfo() {
    }

    /**
     * Country-level record with no city id, so id stays null.
     */
    public CityInfo(int countryIndex, String countryName, int zoneId) {
        this.countryIndex = countryIndex;
        this.countryName = countryName;
        this.zoneId = zoneId;
    }
}
