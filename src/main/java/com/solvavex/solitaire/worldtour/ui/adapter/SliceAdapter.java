/*
 * Adapter for the world tour map: each position is a Slice from worldTour's slice list, drawn as a
 * background image plus a SliceView of its cities. onDataChanged refreshes the cached country,
 * rebuilds the cloud captions telling how many stars are needed to enter the next country, and
 * refreshes the list. While loading is set, each view shows only a placeholder logo. The second
 * half tracks which slices are loaded: getNextChunk picks up to four positions past the loaded
 * range, setChunkLoaded marks them, and onItemLoaded unloads one from the opposite end once more
 * than eight are loaded.
 */
package com.solvavex.solitaire.worldtour.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solvavex.async.IOnFinish;
import com.solvavex.bitmap.util.ImageProvider;
import com.solvavex.bitmap.util.ImageResizer;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.worldtour.ImageUtils;
import com.solvavex.solitaire.worldtour.WorldTour;
import com.solvavex.solitaire.worldtour.model.CityInfo;
import com.solvavex.solitaire.worldtour.model.CloudProperty;
import com.solvavex.solitaire.worldtour.model.ResourceSlice;
import com.solvavex.solitaire.worldtour.model.Slice;
import com.solvavex.solitaire.worldtour.ui.view.slice.SliceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zenvevik.android.utils.Logger;

/**
 * This class solves:
 * - display data needed
 * - feeding sliceview
 * - formats image
 *
 *
 */
public class SliceAdapter extends SegmentedAdapter {

    private static final String TAG = "BasicSliceAdapter";
    LayoutInflater layoutInflater;
    Context context;
    private WorldTour worldTour;
    /**
     * Keyed by adapter position; each cloud is stored under two positions.
     */
    private Map<Integer, CloudProperty> cloudPropertyMap = new HashMap<Integer, CloudProperty>();
    private boolean loading;
    /**
     * Passed to every SliceView; captured in the constructor and refreshed by onDataChanged.
     */
    private int lastUnlockedCountry;
    ImageProvider imageProvider;

    IOnFinish<CityInfo> onClick;
    /**
     * Chunk size for getNextChunk; twice this is the loaded window limit in onItemLoaded.
     */
    public static final int MIN_SEGMENT_INTERVAL=4;

    public SliceAdapter(Context context,WorldTour worldTour,  ImageProvider imageProvider, IOnFinish<CityInfo> onClick){
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.worldTour=worldTour;
        // Captured here and refreshed by onDataChanged.
        this.lastUnlockedCountry= worldTour.getPlayerInfo().getCountryId();
        this.imageProvider=imageProvider;
        this.context=context;
        this.onClick=onClick;
    }

    public SliceAdapter onDataChanged(){
        this.lastUnlockedCountry= worldTour.getPlayerInfo().getCountryId();
        computeCloudProperties();
        notifyDataSetChanged();
        return this;
    }

    /**
     * Example with 6 slices: i = 0, 2, 4 map to slice indexes 5, 3, 1. At i = 0 the slice index is
     * the last one, so that cloud always gets the coming soon text and is stored under keys 0 and
     * -1.
     */
    private void computeCloudProperties() {
        cloudPropertyMap.clear();

        worldTour.loadedAllSlices();
        //only even indexes are checked, each cloud covers the slice and the one before it
        for(int i=0;i<getCount();i++){
            if(i %2 ==1){
               continue;
            }
            int sliceIndex =getCount()-1-i;
            int nextCountry=worldTour.getCountryIndexForSlice(sliceIndex);
            int currentCountry=worldTour.getCurrentCountryIndex();
            String countryName =worldTour.getCountryName(nextCountry);
            String nextCountryName =worldTour.getCountryName(nextCountry + 1);
            // Minimum stars per country minus the stars already earned in this slice's country;
            // zero or less means the player has enough.
            int starsNeeded= WorldTour.MIN_STARS_PER_COUNTRY.get() - worldTour.getStarsForCountryIndex(nextCountry);

            boolean lastCloud = sliceIndex ==getCount()-1;

            // Skipped when either country name is missing or no stars are needed, except for the
            // top cloud, which is always built.
            if( (TextUtils.isEmpty(countryName) || TextUtils.isEmpty(nextCountryName) || starsNeeded <=0) && !lastCloud ){
                continue;
            }

            String description;
            if(lastCloud){
                  description="\n"+ context.getResources().getString(R.string.coming_soon_text);
             } else {
                description=context.getResources().getString(R.string.wt_cloud_you_need, starsNeeded)+ " "+ countryName +" "+
                         context.getResources().getString(R.string.wt_cloud_to_enter)+
                         " " + nextCountryName;
            }
            CloudProperty cloudProperty= new CloudProperty(description).setIndexes(i,i -1);
            cloudPropertyMap.put(i, cloudProperty);
            cloudPropertyMap.put(i -1, cloudProperty);
        }

    }

    @Override
    public int getCount() {
        return worldTour.getSliceList().size();
    }

    /**
     * Stamps the slice with its position on every call, so each Slice fetched here knows its
     * index.
     */
    @Override
    public Slice getItem(int position) {
        if(position <0 || position >= getCount()){
            return null;
        }
        worldTour.getSliceList().get(position).setIndex(position);
        return worldTour.getSliceList().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    private View initView(View v) {
        SliceViewHolder holder = new SliceViewHolder();
        holder.img = (ImageView) v.findViewById(R.id.img);
        holder.sliceView = (SliceView) v.findViewById(R.id.sliceView);
        holder.sliceView.registerListener(onClick);
        v.setTag(holder);
        return v;
    }

    @Override
    public View getView(  int position,  View v,  ViewGroup viewGroup) {
        if( v == null ){
            v = layoutInflater.inflate(R.layout.wt_zone, viewGroup, false);
            v = initView(v);
        }
        SliceViewHolder holder=(SliceViewHolder)v.getTag();

        Slice slice=getItem(position);
        ImageUtils.applyLayoutParams(holder.img, holder.sliceView, slice, viewGroup.getWidth());
        if(isLoading()){
            holder.img.setImageResource(R.drawable.sa_logo);
            return v;
        }

        holder.sliceView.setCities(slice.getCities(), slice.getUserLevel(), lastUnlockedCountry,viewGroup.getWidth());
        holder.adapterIndex=position;
        // Clears a cloud left on a recycled holder; getView never sets a new one.
        holder.setCloudProperty(null);

        // When no fetcher has the image cached, the ImageView keeps whatever it showed before.
        boolean loaded= handleImageByFetcher(slice, position,  holder.img);
        Logger.d("handled " + loaded);

        return v;
    }

    public Map<Integer, CloudProperty> getCloudProperties() {
        return cloudPropertyMap;
    }


    /**
     * Casts to ResourceSlice and checks its resource id, whereas handleImageByFetcher checks the
     * cache key.
     */
    protected boolean canHandleImageByFetcher(Slice slice){
        ResourceSlice resourceSlice = (ResourceSlice) slice;
        for(ImageResizer imageResizer : imageProvider.getImageFetchers()){
            if(imageResizer.hasImageInCache(resourceSlice.getResId())){
                return true;
            }
        }
        return false;
    }

    protected boolean handleImageByFetcher(Slice slice, final int position,   ImageView img){
        //loads the image from the first fetcher that has it cached
        for(ImageResizer imageResizer : imageProvider.getImageFetchers()){
            if(imageResizer.hasImageInCache(slice.getCacheKey())){
                imageResizer.loadImage(slice.getCacheKey(),img);
                return true;
            }
        }
        return false;
    }

    private void onImageLoaded(int index){
        Log.d(TAG, "onImageLoaded " + index);
    }

    /**
     * Refreshes only on the switch from loading to not loading, so placeholders give way to real
     * content.
     */
    public void setLoading(boolean loading) {
        if(this.loading && !loading){
            notifyDataSetChanged();
        }
        this.loading = loading;
    }

    public boolean isLoading(){
        return loading;
    }

    //
    // SEGMENTS
    //

    public List<Slice> getData() {
        return  worldTour.getSliceList();
    }

    /*
    returns the top index where images were loaded
     */
    @Override
    public int getTopLoadedIndex(){
        for(int i=0;i<getCount();i++){
            if(getItem(i).isLoaded()){
                return i;
            }
        }
        return 0;
    }

    /*
    returns the bottom index where images were loaded
     */
    @Override
    public int getBottomLoadedIndex(){
        for(int i=getCount()-1;i>=0;i--){
            if(getItem(i).isLoaded()){
                return i;
            }
        }
        return getCount()-1;
    }

    public int getSlicesPerChunk() {
        return MIN_SEGMENT_INTERVAL;
    }

    /**
     * Direction -1 extends past the bottom, 1 past the top, any other value gives an empty list.
     * Example with 20 slices and 5 to 8 loaded: -1 gives 9, 10, 11, 12 and 1 gives 4, 3, 2, 1.
     */
    public List<Integer> getNextChunk(int direction) {
        int countToLoad=this.getSlicesPerChunk();
        List<Integer> next=new ArrayList<Integer>();
        //down
        if(direction==-1){
            int indexInList=getBottomLoadedIndex()+1;
            while(indexInList < getCount() && countToLoad>0 ){
                next.add(indexInList);
                indexInList++;
                countToLoad--;
            }
        }  else
            //up
        if(direction==1 ){
            int indexInList= getTopLoadedIndex() -1;
            while(indexInList >=0 && countToLoad >0){
            next.add(indexInList);
            indexInList--;
            countToLoad--;
                }
        }

        return next;
    }

    /*
    returns up to count indexes starting at the bottom loaded index
     */
    public List<Integer> getNextInvisibleChunk(int direction, int count, List<Integer> visibleIndexes) {
        List<Integer> next= new ArrayList<Integer>();
        if(visibleIndexes.size()==0){
         //this shouldn't really happen
            return next;
        }
        if(direction==1 ){
            int indexInList= getBottomLoadedIndex();
            while(indexInList >0 && indexInList < getCount() && count>0){
                next.add(indexInList);
                indexInList++;
                count--;
            }
        }
        return next;
    }

    /**
     * Each index is marked, then onItemLoaded runs, so unloading can happen partway through the
     * list.
     */
    public void setChunkLoaded(List<Integer> indexes) {
        for(Integer indexInList: indexes ){
            getData().get(indexInList).setLoaded(true);
           onItemLoaded(indexInList);
        }
    }

    /**
     * The window spans the first to the last loaded flag, gaps included. Example: loaded 4 to 12
     * is 9 items, above 8; loading index 4 at or above the top unloads 12, while any other index
     * unloads the top.
     */
    private void onItemLoaded(Integer indexInList) {

        int bottomLoadedIndex=  getBottomLoadedIndex();
        int topLoadedIndex = getTopLoadedIndex();
        int loadedItems= (bottomLoadedIndex- topLoadedIndex )+1;
        Logger.d("loadedItems "+loadedItems);

        if(loadedItems <= getSlicesPerChunk()*2){
         //don't unload anything
            Logger.d("we have less loaded items than "+ getSlicesPerChunk()*2);
            return;
        }
        //unload an indexInList from the opposite direction.
        if(indexInList<=topLoadedIndex){
            getData().get(bottomLoadedIndex).setLoaded(false);
        }  else  {
            getData().get(topLoadedIndex).setLoaded(false);
        }
    }

    public void setChunkVisible() {
    }

}
