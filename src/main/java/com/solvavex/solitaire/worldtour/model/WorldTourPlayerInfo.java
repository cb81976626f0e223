/*
 * Holds one player's world tour progress: a map of CityInfo keyed by city id, archive versions
 * keyed by archive id, and the current and maximum level. Incoming cities pass through
 * applyProgress or addCityInfos into addCityInfo, which merges into a stored CityInfo or stores
 * the new one. updateProgress then raises userLevel to the highest available city id and marks
 * every lower city cleared. getCountryId and getCountryCountAhead turn userLevel into 1-based
 * country numbers in blocks of WorldTour.CITY_COUNT_PER_COUNTRY, and getCountryId needs
 * setWorldTour to have been called first.
 */
package com.solvavex.solitaire.worldtour.model;

import com.solvavex.build.Assert;
import com.solvavex.solitaire.worldtour.WorldTour;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The world tour user info is a collection of CityInfos accompanied by and archive version
 *
 */
public class WorldTourPlayerInfo {
    WorldTour worldTour;
    Integer maxLevel=0;
    /**
     * City id the player is on; it starts at 1, updateProgress only ever raises it and
     * clearProgress resets it to 1.
     */
    Integer userLevel=1;
    String facebookId;
    /**
     * Keyed by CityInfo.id; getCityMap hands out this live map, so callers' changes land here.
     */
    private Map<Integer, CityInfo> cityMap = new HashMap<Integer, CityInfo>();
    private Map<Integer, Integer> archiveVersions = new HashMap<Integer,Integer>();
    Integer maxArchives=0;

    public Map<Integer, CityInfo> getCityMap() {
        return cityMap;
    }

    public Map<Integer, Integer> getArchiveVersions() {
        return archiveVersions;
    }

    /**
     * Example: available cities with ids up to 5 and userLevel 3 give userLevel 5, then cities 1
     * to 4 are marked cleared but city 5 is not, since the test is strictly below.
     */
    public void updateProgress() {
        int maxLevelFromInfos=0;
        for(CityInfo cityInfo:cityMap.values()){
            // The unbraced nested if means only available cities count toward the highest id.
            if(cityInfo.isAvailable())
            if(cityInfo.id>maxLevelFromInfos){
                maxLevelFromInfos=cityInfo.id;
            }
        }
        userLevel=Math.max(userLevel,maxLevelFromInfos);

        // Cities at or above userLevel keep whatever cleared flag they already had.
        for(CityInfo info:cityMap.values()){
            if(info.id < userLevel){
                info.cleared=true;
            }
        }
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public Integer getMaxArchives() {
        return maxArchives;
    }

    public void setMaxArchives(Integer maxArchives) {
        this.maxArchives = maxArchives;
    }

    public Integer getUserLevel() {

        return userLevel;
    }

    public void setUserLevel(Integer userLevel) {
        this.userLevel = userLevel;
    }

    public Integer getMaxLevel() {
        return maxLevel;
    }

    public void setMaxLevel(Integer maxLevel) {
        this.maxLevel = maxLevel;
    }

    public void setWorldTour(WorldTour worldTour) {
        this.worldTour = worldTour;
    }

    /**
     * Example with 10 cities per country: userLevel 23 with city 23 available gives (22)/10+1 = 3.
     * If city 23 is unavailable the loop tries 13, then 3. The result is clamped between 1 and the
     * country of maxLevel, and maxLevel 0 gives an upper bound of 1 because Java division
     * truncates -1/10 to 0.
     */
    public Integer getCountryId() {
        int countryId=userLevel;
        while(countryId>0 && !worldTour.isCityAvailable(countryId)){
            countryId-=WorldTour.CITY_COUNT_PER_COUNTRY;
        }
        countryId=(countryId-1)/WorldTour.CITY_COUNT_PER_COUNTRY +1;

        int maxCountryId = (maxLevel-1)/WorldTour.CITY_COUNT_PER_COUNTRY+1;
        // Needed when the loop walked below 1: a start of -10 gives (-11)/10+1 = 0.
        if(countryId< 1){
            return 1;
        }
        if(countryId> maxCountryId){
            countryId= maxCountryId;
        }
        return Math.max(1,countryId);
    }


    /**
     * Moves one country ahead when userLevel is the last city of its country and that city is
     * cleared, rounds down to an even number, then adds 2. Example: country 3 gives 2 then 4, and
     * country 4 gives 6.
     */
    public Integer getCountryCountAhead() {
        int countryId=  getCountryId();

        if(userLevel%WorldTour.CITY_COUNT_PER_COUNTRY==0){
            if(getCityMap().get(userLevel)!=null && getCityMap().get(userLevel).isCleared()){
              countryId++;
            }
        }

        int module=  countryId %2;
        if(module !=0 ){
            countryId=countryId -module;
        }


        countryId+=2;
        return countryId;
    }

    public boolean hasCities() {
        return cityMap !=null && cityMap.size()>0;
    }

    /*
    returns true if something was updated or added, false otherwise
     */
    public boolean addCityInfo( Integer id,CityInfo update){
        if(update==null){
            return false;
        }
        Assert.True(id!=null, " trying to update without an id ");
        boolean updated=false;
        CityInfo original= cityMap.get(update.id);
        if(original != null){
            updated=original.merge(update);
        } else {
            updated=update.stars !=null && update.stars >0;
         // The caller's instance itself is stored, even when it did not count as an update.
         cityMap.put(update.id,update);
        }

      return updated;
    }

    /*
    records the version of an archive, ignored when either value is missing
     */
    public void addArchiveVersion(Integer id,Integer size) {
        if(id==null || size ==null){
            return;
        }
        archiveVersions.put(id, size);
    }

    /*
    returns a list with the slices that were actually updated
     */
    public List<CityInfo> applyProgress( Map<Integer, CityInfo> user) {
        List<CityInfo> updated= new ArrayList<CityInfo>();
        for (CityInfo cityInfo : user.values()) {
            if (addCityInfo(cityInfo.id, cityInfo)) {
                updated.add(cityInfo);
            }
        }
        return updated;
    }

    /**
     * Keeps the larger version per archive: stored 3 and incoming 5 give 5, incoming 2 leaves 3.
     */
    public void applyArchiveVersion( Map<Integer,Integer> src) {
        Map.Entry<Integer, Integer> entry;
        for (Iterator<Map.Entry<Integer, Integer>> it = src.entrySet().iterator(); it.hasNext();) {
            entry = it.next();
            if(archiveVersions.get(entry.getKey())==null){
                archiveVersions.put(entry.getKey(), entry.getValue());
            } else {
                archiveVersions.put(entry.getKey(), Math.max(archiveVersions.get(entry.getKey()),entry.getValue()));
            }
        }
    }

    public void addCityInfos(List<CityInfo> update) {
        for(CityInfo info:update){
            addCityInfo(info.id,info);
        }
    }

    /**
     * Only userLevel and stars are reset; cleared flags, maxLevel and archive versions stay as
     * they were.
     */
    public void clearProgress() {
        userLevel=1;
        for(CityInfo cityInfo: cityMap.values()){
            if(cityInfo !=null &&  cityInfo.stars !=null &&  cityInfo.stars >0){
                cityInfo.stars=0;
            }
        }
    }
    /**
     * With the default maxLevel of 0 this is already true.
     */
    public boolean maxProgressed(){
        return userLevel>=maxLevel;
    }
}
