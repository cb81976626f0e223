/*
 * Tracks a player's progress through a world tour of countries made of numbered cities, where each
 * country has fifteen cities starting at city 1. WorldTourPlayerInfo is the in-memory cache of
 * city progress, WorldTourDbHelper persists it, and a SharedPreferences file keeps the user level,
 * win and loss counters and archive versions. Tourney results arrive on the global event bus and
 * feed onTourneyWin or onTourneyLost, which write locally, then send progress to the server and
 * mark it with flag 1 once a response arrives. makeSyncRequest merges server progress back into
 * the cache and ends in onSyncFinished. The constructor registers on the bus, so onDestroy must be
 * called to unregister.
 */
package com.solvavex.solitaire.worldtour;

import android.content.Context;
import android.text.TextUtils;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.async.IOnFinish;
import com.solvavex.build.Assert;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.build.custom.dimension.DimensionDef;
import com.solvavex.build.custom.dimension.IntegerDimension;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.events.UserDetailsChangedEvent;
import com.solvavex.solitaire.game.events.GameResultEvent;
import com.solvavex.solitaire.helpers.LocaleHelper;
import com.solvavex.solitaire.helpers.persistence.SharedPreferencesHelper;
import com.solvavex.solitaire.models.Player;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.social.facebook.FacebookHelper;
import com.solvavex.solitaire.tourney.TourneyHelper;
import com.solvavex.solitaire.worldtour.event.CountryDataEvent;
import com.solvavex.solitaire.worldtour.model.CityInfo;
import com.solvavex.solitaire.worldtour.model.Slice;
import com.solvavex.solitaire.worldtour.model.WorldTourPlayerInfo;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zenvevik.android.utils.Logger;

public class WorldTour
{
    public static final int MIN_EXTRA_COUNTRIES_DOWNLOAD = 2;
    public static final int CITY_COUNT_PER_COUNTRY = 15;
    /**
     * Star total a country must reach before the next country opens; read through the remote
     * dimension on every check.
     */
    public static final IntegerDimension MIN_STARS_PER_COUNTRY = new IntegerDimension(DimensionDef.DimensionId.world_tour, DimensionDef.IntegerKey.minStarsPerCountry);
    public static final IntegerDimension MIN_AVATARS = new IntegerDimension(DimensionDef.DimensionId.wtOpponents, DimensionDef.IntegerKey.minCountryOpps);
    /**
     * Rollout threshold: a player is in the rollout only when this value is positive and
     * ROLLOUT_STAGE has reached it.
     */
    public static final IntegerDimension SELECTION = new IntegerDimension(DimensionDef.DimensionId.rollout_world_tour, DimensionDef.IntegerKey.selection_value);
    public static final IntegerDimension ROLLOUT_STAGE = new IntegerDimension(DimensionDef.DimensionId.rollout_stages, DimensionDef.IntegerKey.world_tour_stage);
    /**
     * With fifteen cities per country, one archive covers thirty cities, so archive i starts at
     * city (i - 1) * 30 + 1.
     */
    public static final int COUNTRIES_PER_ARCHIVE = 2;
    public static final int SLICES_PER_COUNTRY = 2;
    private static final String SP_WON_COUNT = "won_per_country";
    private static final String SP_USER_LEVEL = "user_level";
    private static final String SP_LOST_COUNT = "lost_per_country";
    /**
     * Prefix for per-archive version keys; the archive index is appended, giving keys such as
     * "archive_2".
     */
    private static final String SP_ARCHIVE_VERSION = "archive_";
    private static final String WT_PREFS = "world_tour_prefs";


    User user;
    WorldTourDbHelper dbHelper;
    WorldTourPlayerInfo worldTourPlayerInfo;
    TourneyHelper tourneyHelper;
    Context context;
    private final WorldTourApiHelper apiHelper;
    private WorldTourArchiveHandler archiveHandler;
    /**
     * City id reached by the latest tourney win, or -1 when that win did not move the user level
     * forward; 0 until the first win.
     */
    private int lastUnlockedCityId;
    private List<Slice> sliceList;
    private OpponentHelper opponentHelper;
    private SharedPreferencesHelper sharedPrefs;


    /**
     * Order matters: the player info must be linked to this instance before getAllDescription
     * fills its city map, and the opponent helper exists only when generated opponents are
     * enabled.
     */
    public WorldTour(Context context, User user, TourneyHelper tourneyHelper)
    {
        this.context = context;
        GlobalEventBus.get().register(this);
        dbHelper = new WorldTourDbHelper(context);
        this.user = user;
        this.tourneyHelper = tourneyHelper;
        apiHelper = new WorldTourApiHelper();
        archiveHandler = new WorldTourArchiveHandler(context, this);
        worldTourPlayerInfo = new WorldTourPlayerInfo();
        worldTourPlayerInfo.setWorldTour(this);
        sharedPrefs = new SharedPreferencesHelper(context, WT_PREFS);
        if (Config.enabled(FeatureDef.FT_WORLD_TOUR_GENERATED_OPPONENT))
        {
            opponentHelper = new OpponentHelper(context);
            opponentHelper.init();
        }
        // Loads city descriptions into the cache so that country, zone and slice lookups work
        // before any progress is read.
        dbHelper.getAllDescription(worldTourPlayerInfo);
    }

    /**
     * Gives every player from another country a random name for countryIndex drawn by gender, and
     * moves that player into the country; players already in it keep their name.
     */
    public void paintOpponents(List<Player> players, int countryIndex)
    {
        if (!randomNamesAvailable(countryIndex))
        {
            Logger.d("no random names available for id " + countryIndex);
            return;
        }
        if (players == null || players.size() == 0)
        {
            Logger.d("no  players given ");
            return;
        }
        for (Player player : players)
        {
            Logger.d("player " + player);
            String name = opponentHelper.getRandomName(countryIndex, player.getGender());
            if (player.getCountry() != countryIndex)
            {
                // An empty random name leaves the old name in place, but the country is still
                // reassigned.
                if (!TextUtils.isEmpty(name))
                {
                    player.setName(name);
                }
                player.setCountry(countryIndex);
                Logger.d(" painted player " + player);
            } else
            {
                Logger.d(" not painting opponent " + player);
            }
        }
    }


    /**
     * Takes the higher of the cached and stored levels, reloads progress from the database, and
     * moves one level further when the city at the current level is already cleared and its
     * country is open. For example, with level 15 cleared, level 16 is taken only if country 1
     * holds enough stars.
     */
    public void refreshProgress()
    {
        worldTourPlayerInfo.setUserLevel(Math.max(worldTourPlayerInfo.getUserLevel(), getUserLevel()));
        dbHelper.getAllProgress(user.getFacebookId(), 2, worldTourPlayerInfo);
        worldTourPlayerInfo.updateProgress();
        Integer level = worldTourPlayerInfo.getUserLevel();
        if (worldTourPlayerInfo.getCityMap().get(level) != null && worldTourPlayerInfo.getCityMap().get(level).isCleared())
        {
            level++;
            if (isCountryUnlocked(level, 0))
            {
                worldTourPlayerInfo.setUserLevel(level);
            }
        }
        setUserLevel(worldTourPlayerInfo.getUserLevel());
    }

    public WorldTourPlayerInfo getPlayerInfo()
    {
        return worldTourPlayerInfo;
    }


    public WorldTourDbHelper getDbHelper()
    {
        return dbHelper;
    }

    public WorldTourApiHelper getApiHelper()
    {
        return apiHelper;
    }

    public void onDestroy()
    {
        try
        {
            GlobalEventBus.get().unregister(this);
        } catch (Exception e)
        {
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }


    /**
     * A WON4K round earns its stars in the tourney first, so getStarsCount below already includes
     * it.
     */
    @Subscribe
    public void onGameEvent(GameResultEvent event)
    {
        if (event.getGameStatus() == GameResultEvent.GameStatus.WON4K)
        {
            event.getTourney().setStarsForRound(event.getRound(), true);
        }
        // Results only count for the world tour while a city is selected; a selected city of 0 or
        // less is ignored.
        if (tourneyHelper.getSelectedCity() > 0)
        {
            if (event.isTourneyWin())
            {
                onTourneyWin(tourneyHelper.getSelectedCity(), event.getTourney().getStarsCount());
            } else if (event.isTourneyEnd())
            {
                onTourneyLost();
            }
        }
    }

    private void onTourneyLost()
    {
        setLostCount(getLostCount() + 1);
    }

    /**
     * Saves the win locally with flag 0, updates the cache and level, sends progress to the
     * server, and updates analytics counters. Worked case: winning city 15 at level 15 gives
     * levelForProgress 16, and since (16 - 1) % 15 == 0, country 2 counts as newly unlocked if
     * country 1's stars reach the minimum.
     */
    public void onTourneyWin(final int cityIndex, final int starsCount)
    {
        final List<CityInfo> cityInfos = new ArrayList<CityInfo>();
        final CityInfo cityInfo = new CityInfo(cityIndex, starsCount);
        cityInfo.setCleared(true);
        cityInfos.add(cityInfo);
        dbHelper.updateProgress(cityInfos, user.getFacebookId(), 0);
        // Whether the country that the current level lies in was already open before this win.
        boolean wasUnlocked = worldTourPlayerInfo.getUserLevel() > cityIndex && isCountryUnlocked(worldTourPlayerInfo.getUserLevel(), 0);
        worldTourPlayerInfo.addCityInfos(cityInfos);

        // Extra stars this win adds over the cached entry for the city, never below zero; passed
        // to the unlock check.
        int oldStars = 0;
        CityInfo oldCityInfo = worldTourPlayerInfo.getCityMap().get(cityIndex);
        if (oldCityInfo != null)
        {
            oldStars = starsCount - oldCityInfo.getStars();
        }
        if (oldStars < 0)
        {
            oldStars = 0;
        }


        int levelForProgress = Math.max(worldTourPlayerInfo.getUserLevel(), cityIndex + 1);
        // A country unlocks when progress stands at its first city and this win brings the stars
        // that open it.
        boolean unlockedCountry = !wasUnlocked && levelForProgress > CITY_COUNT_PER_COUNTRY
                && (levelForProgress - 1) % CITY_COUNT_PER_COUNTRY == 0 && isCountryUnlocked(levelForProgress, oldStars);
        // The stored level only moves forward; replaying an earlier city leaves it unchanged and
        // sets lastUnlockedCityId to -1.
        if (cityIndex + 1 > worldTourPlayerInfo.getUserLevel())
        {
            lastUnlockedCityId = cityIndex + 1;
            setUserLevel(lastUnlockedCityId);
        } else
        {
            lastUnlockedCityId = -1;
        }
        worldTourPlayerInfo.setUserLevel(Math.max(worldTourPlayerInfo.getUserLevel(), cityIndex + 1));

        // A non-null server response re-saves the same cities with flag 1; a null response leaves
        // them at flag 0 for a later makeSyncRequest.
        apiHelper.makeProgressRequest(cityInfos, worldTourPlayerInfo.getUserLevel(), context, new IOnFinish()
        {
            @Override
            public void onFinish(Object data)
            {
                if (data != null)
                {
                    dbHelper.updateProgress(cityInfos, user.getFacebookId(), 1);
                }
            }
        });
        try
        {
            setWonCount(getWonCount() + 1);
            // When a country is unlocked, its star total and the number of wins it took are
            // reported, then both counters start again from zero for the next country.
            if (unlockedCountry)
            {
                int nbStars = getStarsForCountryIndex(cityInfo.getCountryIndex());
                GoogleAnalyticsHandler.track(EventDefinitions.Category.world_tour, "country_finished", getCountryName(cityInfo.getCountryIndex()), nbStars);
                GoogleAnalyticsHandler.track(EventDefinitions.Category.world_tour, "tourneys_won", getCountryName(cityInfo.getCountryIndex()), getWonCount());
                setWonCount(0);
                setLostCount(0);
            }
        } catch (Exception e)
        {
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }

    /**
     * Reloads progress first if the signed-in Facebook id differs from the cached one, then sends
     * all cities the database has not marked as synced. On success, levels, max level and archive
     * count each take the larger of the local and server values, server city data is applied, and
     * both server-changed and sent cities are stored as synced.
     */
    public void makeSyncRequest(Context context, final IOnFinish handler)
    {

        // A fresh User built from the context reads the currently signed-in Facebook id, which may
        // differ from the id held by the field user.
        User user = new User(context);

        String fbId = user.getFacebookId();
        if (!TextUtils.isEmpty(fbId))
        {
            if (TextUtils.isEmpty(worldTourPlayerInfo.getFacebookId()) || !worldTourPlayerInfo.getFacebookId().equals(fbId))
            {
                refreshProgress();
            }
        }


        final WorldTourPlayerInfo unsynced = new WorldTourPlayerInfo();
        dbHelper.getAllCityInfosNotSynced(worldTourPlayerInfo.getFacebookId(), unsynced);
        Logger.d("unsynced " + unsynced.getCityMap());
        final Collection<CityInfo> progressList = unsynced.getCityMap().values();
        apiHelper.makeProgressRequest(progressList, getPlayerInfo().getUserLevel(), context, new IOnFinish<WorldTourPlayerInfo>()
        {


            @Override
            public void onFinish(WorldTourPlayerInfo returned)
            {
                // On failure, listeners are still notified through onSyncFinished, and the handler
                // receives null.
                if (returned == null)
                {
                    Logger.d("wt progress sync failed ");
                    onSyncFinished();
                    if (handler != null)
                    {
                        handler.onFinish(null);
                    }
                    return;
                }

                worldTourPlayerInfo.setUserLevel(Math.max(returned.getUserLevel(), worldTourPlayerInfo.getUserLevel()));
                worldTourPlayerInfo.setMaxLevel(Math.max(returned.getMaxLevel(), worldTourPlayerInfo.getMaxLevel()));
                worldTourPlayerInfo.setMaxArchives(Math.max(returned.getMaxArchives(), worldTourPlayerInfo.getMaxArchives()));
                List<CityInfo> progressFromServer = worldTourPlayerInfo.applyProgress(returned.getCityMap());
                worldTourPlayerInfo.applyArchiveVersion(returned.getArchiveVersions());

                // Cities sent up are marked as synced together with the ones the server changed.
                progressFromServer.addAll(progressList);
                if (progressFromServer.size() > 0)
                {
                    dbHelper.updateProgress(progressFromServer, worldTourPlayerInfo.getFacebookId(), 1);
                }

                onSyncFinished();

                if (handler != null)
                {
                    handler.onFinish(returned);
                }


            }
        });
    }

    /**
     * Resetting the checked archive index makes the next requireLoadArchives scan start again from
     * archive 1.
     */
    public void onSyncFinished()
    {
        checkPersistence();
        archiveHandler.setCheckedArchiveIndex(0);
        GlobalEventBus.get().post(new CountryDataEvent(this, null));
    }

    private int getWonCount()
    {
        return getSharedPrefs().getSharedPrefs().getInt(SP_WON_COUNT, 0);
    }


    /**
     * commit() writes synchronously, so the new value is on disk before the method returns; the
     * other setters below work the same way.
     */
    public void setWonCount(int wonCount)
    {
         getSharedPrefs().getSharedPrefs().edit().putInt(SP_WON_COUNT, wonCount).commit();
    }


    private int getLostCount()
    {
        return getSharedPrefs().getSharedPrefs().getInt(SP_LOST_COUNT, 0);
    }


    public void setLostCount(int lostCount)
    {
        getSharedPrefs().getSharedPrefs().edit().putInt(SP_LOST_COUNT, lostCount).commit();
    }


    /**
     * Defaults to 1 when nothing is stored, so a new player starts at the first city.
     */
    private int getUserLevel()
    {
        return getSharedPrefs().getSharedPrefs().getInt(SP_USER_LEVEL, 1);
    }

    public void setUserLevel(int level)
    {
        getSharedPrefs().getSharedPrefs().edit().putInt(SP_USER_LEVEL, level).commit();
    }

    public int getArchiveVersion(int archiveIndex)
    {
        return getSharedPrefs().getSharedPrefs().getInt(SP_ARCHIVE_VERSION + archiveIndex, 0);
    }

    public void setArchiveVersion(int archiveIndex, int version)
    {
        getSharedPrefs().getSharedPrefs().edit().putInt(SP_ARCHIVE_VERSION + archiveIndex, version).commit();
    }

    /**
     * Ids of 0 or less fall back to city 0, ids above the max level use the city at the max level,
     * and a missing city gives slice 0.
     */
    public int getSliceIndex(int cityIndex)
    {
        CityInfo cityInfo = getCityForId(cityIndex);

        if (cityIndex <= 0)
        {
            cityInfo = getCityForId(0);
        }
        if (cityIndex > getPlayerInfo().getMaxLevel())
        {
            cityInfo = getCityForId(getPlayerInfo().getMaxLevel());
        }
        if (cityInfo == null)
        {
            return 0;
        }
        return cityInfo.getSliceIndex();
    }

    public int getCurrentSliceIndex()
    {
        return getSliceIndex(getPlayerInfo().getUserLevel());
    }


    public int getLastUnlockedCityId()
    {
        return lastUnlockedCityId;
    }


    public List<CityInfo> getCitiesForZone(Integer zoneId, Integer countryIndex)
    {
        List<CityInfo> results = new ArrayList<CityInfo>();
        Collection<CityInfo> infos = worldTourPlayerInfo.getCityMap().values();
        for (CityInfo info : infos)
        {
            if (countryIndex.equals(info.getCountryIndex()) && zoneId.equals(info.getZoneId()))
            {
                results.add(info);
            }
        }
        return results;
    }

    /**
     * Returns {zoneId, countryIndex} for the city at userLevel; that city must already be in the
     * cache, or the lookup throws a NullPointerException.
     */
    public int[] getCountryForUserLevel(int userLevel)
    {
        int[] indexes = new int[2];
        indexes[0] = getCityForId(userLevel).getZoneId();
        indexes[1] = worldTourPlayerInfo.getCityMap().get(userLevel).getCountryIndex();

        return indexes;
    }

    public CityInfo getCityForId(int cityId)
    {
        return worldTourPlayerInfo.getCityMap().get(cityId);
    }

    /**
     * Reloads progress from the database into the cache and asserts the city count did not change,
     * so the cache holds no cities that are not yet in the database.
     */
    public void checkPersistence()
    {
        int mapSize = worldTourPlayerInfo.getCityMap().size();

        getDbHelper().getAllProgress(user.getFacebookId(), worldTourPlayerInfo);
        Assert.True(worldTourPlayerInfo.getCityMap().size() == mapSize, " cache should be same as db ");
    }

    public boolean isCityAvailable(int cityIndex)
    {
        return isCityAvailable(cityIndex, 0);
    }

    /**
     * A city is playable only when it is not negative, does not lie beyond the user level, and its
     * country is open once addStars are added.
     */
    public boolean isCityAvailable(int cityIndex, int addStars)
    {
        if (cityIndex < 0)
        {
            Logger.d("not available, invaild cityIndex");

            return false;
        }

        if (getPlayerInfo().getUserLevel() < cityIndex)
        {
            Logger.d("not available, too far from user progress " + getPlayerInfo().getUserLevel() + " for cityId " + cityIndex);
            return false;
        }
        if (getPlayerInfo().getUserLevel() >= cityIndex)
        {
            return isCountryUnlocked(cityIndex, addStars);
        }
        return true;
    }


    /**
     * Cities 1 to 15 give country index 0 and are always open. For progress 16, (16 - 1) / 15 = 1,
     * so country 1's stars plus addedStars must reach MIN_STARS_PER_COUNTRY.
     */
    public boolean isCountryUnlocked(int worldTourProgress, int addedStars)
    {
        int nextCountryIndex = (worldTourProgress - 1) / CITY_COUNT_PER_COUNTRY;
        if (nextCountryIndex >= 1)
        {
            int prevCountryStars = getStarsForCountryIndex(nextCountryIndex);

            if (prevCountryStars + addedStars < MIN_STARS_PER_COUNTRY.get())
            {
                Logger.d("not available, previous country with id " + nextCountryIndex + " has only " + prevCountryStars);
                return false;
            } else
            {
                MIN_STARS_PER_COUNTRY.get();
            }
        }
        return true;
    }

    /**
     * Sums the stars of every cached city in the country; cities with no country index are
     * skipped.
     */
    public int getStarsForCountryIndex(int argCountryIndex)
    {
        int nbStars = 0;

        for (Map.Entry<Integer, CityInfo> entry : getPlayerInfo().getCityMap().entrySet())
        {
            Integer countryIndex = entry.getValue().getCountryIndex();
            if (countryIndex != null && countryIndex.equals(argCountryIndex))
            {
                nbStars += entry.getValue().getStars();
            }
        }
        return nbStars;
    }

    /**
     * Maximum stars for the country, counting three per cached city in it.
     */
    public int getTotalStarsForCountryIndex(Integer countryIndex)
    {
        int total = 0;
        Collection<CityInfo> values = worldTourPlayerInfo.getCityMap().values();
        for (CityInfo info : values)
        {
            if (countryIndex.equals(info.getCountryIndex()))
            {
                total += 3;
            }
        }
        return total;
    }


    /**
     * Counts only cities up to the max level, so cached cities beyond it add nothing.
     */
    public int getTotalStarsEarned()
    {
        int nStars = 0;
        final Set<Map.Entry<Integer, CityInfo>> entries = getPlayerInfo().getCityMap().entrySet();
        for (Map.Entry<Integer, CityInfo> entry : entries)
        {
            if (entry.getValue().getId() <= worldTourPlayerInfo.getMaxLevel())
            {
                nStars += entry.getValue().getStars();
            }
        }
        return nStars;
    }

    /**
     * Three stars per city, capped by the max level; for example 40 cached cities with max level
     * 30 give 90.
     */
    public int getTotalStarsAvailable()
    {
        return Math.min(worldTourPlayerInfo.getCityMap().size() * 3, worldTourPlayerInfo.getMaxLevel() * 3);
    }

    public boolean isNextCity(int cityId)
    {
        return getPlayerInfo().getUserLevel() + 1 == cityId;
    }

    public boolean isCurrentCity(int cityId)
    {
        return getPlayerInfo().getUserLevel() == cityId;
    }

    public WorldTourArchiveHandler getArchiveHandler()
    {
        return archiveHandler;
    }

    /**
     * Available when the feature flag, earlier play, or the rollout allows it, and also the
     * tutorial is finished and, when English-only is enabled, the locale is English. For example,
     * selection 3 with stage 2 is outside the rollout.
     */
    public boolean isAvailable(Context context)
    {
        boolean hasCountries = false;
        try
        {
            // Any failure while counting archived countries is logged and treated as having no
            // countries.
            hasCountries = getArchiveHandler().getAvailableCountries() > 0;
        } catch (Exception e)
        {
            AnalyticsHelper.logCrashlyticsException(e);
        }

        boolean playedBefore = hasCountries & Config.enabled(FeatureDef.FT_WORLD_TOUR_PLAYED_BEFORE);

        int selectionValue = SELECTION.get();
        boolean isPartOfRollout = selectionValue > 0 && ROLLOUT_STAGE.get() >= selectionValue;

        boolean featureEnabled = Config.enabled(FeatureDef.FT_WORLD_TOUR);
        boolean localeEnabled = true;
        if (Config.enabled(FeatureDef.FT_WORLD_TOUR_LOCALE_EN_ONLY) && !LocaleHelper.isLocale(context, "en"))
        {
            localeEnabled = false;
        }

        boolean finishedFtue = !tourneyHelper.isFTUE();
        Logger.d("wt enabled featureEnabled " + featureEnabled + " playedBefore " + playedBefore + " isPartOfRollout " + isPartOfRollout);
        Logger.d("wt available finishedFtue " + finishedFtue + " localeEnabled " + localeEnabled);
        if ((featureEnabled || playedBefore || isPartOfRollout) && finishedFtue && localeEnabled)
        {
            return true;
        }
        return false;
    }


    public void setSliceList(List<Slice> sliceList)
    {
        this.sliceList = sliceList;
    }

    public List<Slice> getSliceList()
    {
        return sliceList;
    }


    /**
     * Two slices per country: slices 1 and 2 give country 1, slices 3 and 4 give country 2, and
     * slice 0 gives 0.
     */
    public int getCountryIndexForSlice(int sliceIndex)
    {
        return sliceIndex / 2 + sliceIndex % 2;
    }

    /**
     * Uses the city at the user level while it does not lie beyond the highest described city;
     * otherwise the highest city's country; 1 if there is no city at all.
     */
    public int getCurrentCountryIndex()
    {
        CityInfo current = getCityForId(getPlayerInfo().getUserLevel());
        CityInfo last = getMaxCity();
        if (current != null && (last == null || current.getId() <= last.getId()))
        {
            return (current.getCountryIndex() != null) ? current.getCountryIndex() : 0;
        }
        if (last != null)
        {
            return last.getCountryIndex();
        }
        return 1;
    }

    /**
     * Highest city id whose country index is set, starting from city 1; returns city 1's entry,
     * possibly null, when no higher city qualifies.
     */
    public CityInfo getMaxCity()
    {
        int maxId = 1;
        Set<Integer> cityIndexes = getPlayerInfo().getCityMap().keySet();
        for (Integer cityId : cityIndexes)
        {
            if (cityId > maxId)
            {
                CityInfo cityInfo = getPlayerInfo().getCityMap().get(cityId);
                if (cityInfo.getCountryIndex() != null)
                {
                    maxId = cityId;
                }
            }
        }
        CityInfo cityInfo = getPlayerInfo().getCityMap().get(maxId);
        return cityInfo;
    }

    /**
     * Only odd slices, the first slice of each country, can qualify; true when that slice's
     * country is the current one and still lacks the stars to open the next country.
     */
    public boolean isLastUnlockedCountry(int sliceIndex)
    {
        if (sliceIndex % 2 == 0)
        {
            return false;
        }

        int currentCountryIndex = getCurrentCountryIndex();
        int sliceCountryIndex = getCountryIndexForSlice(sliceIndex);
        if (sliceCountryIndex == currentCountryIndex && getStarsForCountryIndex(currentCountryIndex) < MIN_STARS_PER_COUNTRY.get())
        {
            return true;
        }
        return false;
    }

    /**
     * Country c covers cities (c - 1) * 15 + 1 onward, so country 2 scans cities 16 to 30 and
     * returns the first name found, or null.
     */
    public String getCountryName(int cCountryIndex)
    {
        int cityIndex = (cCountryIndex - 1) * CITY_COUNT_PER_COUNTRY + 1;
        for (int i = 0; i < CITY_COUNT_PER_COUNTRY; i++)
        {
            CityInfo info = getCityForId(cityIndex + i);
            if (info != null && info.countryName != null)
            {
                return info.countryName;
            }
        }
        return null;
    }

    /**
     * Rounds the countries loaded ahead up to whole archives, two countries each, so 3 countries
     * need 2 archives. It then checks archives after the last checked one up to the smaller of
     * that count and the handler's current index. An archive is reloaded when it starts at or
     * below the max level and is either incomplete or older than the server version.
     */
    public boolean requireLoadArchives()
    {
        int currentIndex = getPlayerInfo().getCountryCountAhead();
        int minCountryIndex;
        if (currentIndex % 2 == 0)
        {
            minCountryIndex = currentIndex / 2;
        } else
        {
            minCountryIndex = currentIndex / 2 + 1;
        }
        int minArchiveIndex = getArchiveHandler().getCurrentIndex();
        int maxArchiveIndex = Math.min(minArchiveIndex, minCountryIndex);
        int firstArchiveIndex = archiveHandler.getCheckedArchiveIndex();
        for (int i = firstArchiveIndex + 1; i <= maxArchiveIndex; i++)
        {
            if (((i - 1) * CITY_COUNT_PER_COUNTRY * COUNTRIES_PER_ARCHIVE + 1) <= worldTourPlayerInfo.getMaxLevel())
            {
                Integer internalArchiveVersion = getArchiveVersion(i);
                Integer serverArchiveVersion = worldTourPlayerInfo.getArchiveVersions().get(i);
                if (internalArchiveVersion != null && serverArchiveVersion != null && internalArchiveVersion < serverArchiveVersion)
                {
                    return true;
                }
                if (archiveHandler.archiveIsIncomplete(i))
                {
                    return true;
                }
            }
        }


        return false;

    }

    /**
     * True once the handler's current archive index has passed the server's archive count.
     */
    public boolean loadedAllSlices()
    {
        return getArchiveHandler().getCurrentIndex() > getPlayerInfo().getMaxArchives();
    }

    /**
     * Needs the generated-opponent feature, an initialized helper and names for the country;
     * paintOpponents does nothing unless all three hold.
     */
    public boolean randomNamesAvailable(int id)
    {
        if (!Config.enabled(FeatureDef.FT_WORLD_TOUR_GENERATED_OPPONENT))
        {
            Logger.d("feature not available");
            return false;
        }
        if (opponentHelper == null)
        {
            Logger.d(" opponents not initialzied! ");
            return false;
        }
        if (!opponentHelper.hasNames(id))
        {
            Logger.d("no  names available for country " + id);
            return false;
        }


        return true;
    }

    public SharedPreferencesHelper getSharedPrefs()
    {
        return sharedPrefs;
    }

    /**
     * Only changes sent by FacebookHelper reset the tour; all stored preferences, cached progress,
     * archive files, city descriptions and progress rows are wiped, so the user level reads back
     * as its default of 1.
     */
    @Subscribe
    public void onUserDetailsChanged(UserDetailsChangedEvent event)
    {
        if (!(event.sender instanceof FacebookHelper))
        {
            return;
        }
        setUserLevel(1);
        getSharedPrefs().getSharedPrefs().edit().clear().commit();
        worldTourPlayerInfo = new WorldTourPlayerInfo();
        worldTourPlayerInfo.setWorldTour(this);
        archiveHandler.clearInternalFiles();
        dbHelper.deleteCityDescriptions();
        dbHelper.deleteProgress();
    }
}
