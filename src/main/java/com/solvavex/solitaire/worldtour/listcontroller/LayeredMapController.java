/*
 * Drives a layered map list of Slice items and loads the slices in chunks through the global event
 * bus. initList marks a window near the end of the data as loaded and posts a StartPrefetch with
 * those slices' cache keys; showList then wires the slice and city adapters into the list view.
 * When a SegmentIndexEvent arrives, the adapter supplies the next chunk's indexes. Scrolling is
 * then locked and a LoadingMapSlicesEvent is posted before the prefetch. unlockScroll later marks
 * that chunk loaded, re-enables scrolling and clears the busy flag. The instance registers on the
 * bus when built and is unregistered by onDestroy.
 */
package com.solvavex.solitaire.worldtour.listcontroller;

import android.view.View;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.worldtour.WorldTour;
import com.solvavex.solitaire.worldtour.event.LoadingMapSlicesEvent;
import com.solvavex.solitaire.worldtour.event.SegmentIndexEvent;
import com.solvavex.solitaire.worldtour.event.StartPrefetch;
import com.solvavex.solitaire.worldtour.model.Slice;
import com.solvavex.solitaire.worldtour.ui.adapter.CityAdapter;
import com.solvavex.solitaire.worldtour.ui.adapter.SliceAdapter;
import com.solvavex.solitaire.worldtour.ui.view.map.MultiLayerListView;
import com.solvavex.solitaire.worldtour.ui.view.map.SegmentedListView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import net.zenvevik.android.utils.Logger;

public class LayeredMapController implements IMapController<Slice> {
    /**
     * Set while a chunk is loading. It stops later SegmentIndexEvents from starting another load
     * until unlockScroll clears it.
     */
    private boolean loadingSegment = false;
    private final MultiLayerListView listView;
    private final SliceAdapter adapter;
    private final CityAdapter cityAdapter;
    private final View wtPanel;
    private final WorldTour worldTour;
    /**
     * Holds the slices of the most recent load request. initList and loadVisibleIndexes clear and
     * refill it, and unlockScroll marks its slices loaded.
     */
    private List<Slice> sliceList = new ArrayList<Slice>();
    private List<Slice> data;

    public LayeredMapController(SegmentedListView listView, SliceAdapter adapter, CityAdapter cityAdapter, View wtPanel, WorldTour worldTour) {
        // The list view passed in must really be a MultiLayerListView, or this cast throws
        // ClassCastException.
        this.listView = (MultiLayerListView) listView;
        this.adapter = adapter;
        this.cityAdapter = cityAdapter;
        this.wtPanel = wtPanel;
        this.worldTour = worldTour;
        // Registering here means the instance receives bus events from construction onward;
        // onDestroy must unregister it.
        GlobalEventBus.get().register(this);
    }

    @Override
    public void setData(List<Slice> data) {
        this.data = data;
    }

    @Override
    public void initList(int visibleIndex) {
        worldTour.setSliceList(data);
        // The window counts back from the end of data. Example: with 10 slices, visibleIndex 3 and
        // 4 slices per chunk, start = 10 - 3 - 2 = 5 and end = min(4 + 5, 9) = 9, so slices 5 to 9
        // load.
        int startIndex = Math.max(data.size() - visibleIndex - 2, 0);
        int endIndex = Math.min(adapter.getSlicesPerChunk() + startIndex, data.size() - 1);
        // Keeps at least two indexes in the window. For a one-slice list start becomes -1, which
        // the loop never matches, so only index 0 loads.
        if (endIndex == startIndex)
            startIndex = endIndex - 1;
        Logger.d("visibleIndex " + visibleIndex + " start " + startIndex + " end " + endIndex + " " + data.size());
        sliceList.clear();
        // only the slices between start and end are marked as loaded and prefetched
        for (int i = 0; i < data.size(); ++i) {
            if (i >= startIndex && i <= endIndex) {
                data.get(i).setLoaded(true);
                sliceList.add(data.get(i));
            } else {
                data.get(i).setLoaded(false);
            }
        }
        // Only posts the prefetch request; nothing here waits for the prefetch to finish.
        loadVisibleSlices(sliceList);
    }

    @Override
    public void showList() {
        adapter.onDataChanged();
        cityAdapter.setData(worldTour.getPlayerInfo());
        listView.setChildAdapter(cityAdapter, 1);
        listView.setAdapter(adapter);
        listView.setWorldTour(worldTour, wtPanel);
    }


    /**
     * Maps adapter indexes to slices of data, so setData must have been called first. Unlike
     * initList, this does not mark the slices loaded.
     */
    protected void loadVisibleIndexes(List<Integer> newSliceIndexes) {
        sliceList.clear();
        for (Integer idx : newSliceIndexes) {
            sliceList.add(data.get(idx));
        }
        loadVisibleSlices(sliceList);
    }

    protected void loadVisibleSlices(List<Slice> newSliceList) {
        // Collects each slice's cache key in list order. The key is a file path for a FileSlice
        // and a resource id for a ResourceSlice.
        Object[] params = new Object[newSliceList.size()];
        int i = 0;
        for (Slice slice : newSliceList)
            params[i++] = slice.getCacheKey();
        GlobalEventBus.get().post(new StartPrefetch(this).setParams(params));

    }

    @Override
    public void onDestroy() {
        GlobalEventBus.get().unregister(this);
    }

    @Subscribe
    public void onSegmentIndex(SegmentIndexEvent sie) {
        if (!loadingSegment) {
            List<Integer> nextChunk = adapter.getNextChunk(sie.getDirection());
            Logger.d(" topLoaded " + adapter.getTopLoadedIndex() + " botLoaded " + adapter.getBottomLoadedIndex());
            if (nextChunk.size() > 0) {
                loadingSegment = true;
                Logger.d("Loading chunk " + nextChunk);
                // Scrolling stays locked until unlockScroll runs, so the user cannot move past the
                // chunk being fetched.
                listView.setScrollEnabled(false);
                GlobalEventBus.get().post(new LoadingMapSlicesEvent(this, sie.getDirection()));
                loadVisibleIndexes(nextChunk);
            } else if (sie.getDirection() == SegmentIndexEvent.Direction.DOWN && sie.getIndex() == sie.getCount() - 1) {
                Logger.d("reached bottom of map nothing to load");
            } else {
                Logger.d("no more slices on disk, loading from CDN");
            }
        } else {
            Logger.d("already loading segment");
        }
    }

    @Override
    public void unlockScroll() {
        // Marks the whole last requested chunk loaded; initList already did this for its own
        // window.
        for (Slice slice : sliceList)
            slice.setLoaded(true);
        listView.setScrollEnabled(true);
        loadingSegment = false;
        // A loading flag of false tells listeners the chunk is done; direction and message keep
        // their defaults.
        GlobalEventBus.get().post(new LoadingMapSlicesEvent(this, false));
    }

    @Override
    public void scrollToCurrentLevel() {

        int level = worldTour.getPlayerInfo().getUserLevel();
        // Offset that puts the current level's city half a screen up from the bottom. level - 1 is
        // passed as the city layer child index. Example: with height 1000 and a child bottom of
        // 3000, 1000 - 3000 - 500 = -2500 is passed to setTopPosition.
        int currentLevelPosition = listView.getHeight() - listView.getCityLayerChildBottom(level - 1) - (listView.getHeight() / 2);

        // Levels up to 5 go straight to the bottom. For higher levels, an offset of zero or above
        // leaves the scroll unchanged.
        if (level <= 5){
            scrollToBottom();
        }else if (currentLevelPosition < 0) {
            Logger.d(String.format("child currentLevelPosition %d", currentLevelPosition));
            listView.setTopPosition(currentLevelPosition);
        }
    }

    public void scrollToBottom(){
        // A large negative top position, the same direction the computed offsets in
        // scrollToCurrentLevel take.
        listView.setTopPosition(-99999);
    }

    @Override
    public boolean isLayoutReady() {
        return listView.isLayoutReady();
    }

}
