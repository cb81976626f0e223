/*
 * Adapter that shows one view per city of a WorldTourPlayerInfo, sizing the city and star images
 * as fractions of the parent's width and reporting clicks to a listener. Position i shows city id
 * i+1, so position 0 is city 1. setData swaps the player info and refreshes, getView inflates a
 * view and holder once through initView, and mapView fills it on every call. getStartIndex and
 * getEndIndex find the first and last position whose city belongs to a given slice. While
 * loadingPeriod is true, cities that are missing or have no name are skipped without a report.
 */
package com.solvavex.solitaire.worldtour.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvavex.async.IOnFinish;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.worldtour.WorldTour;
import com.solvavex.solitaire.worldtour.model.CityInfo;
import com.solvavex.solitaire.worldtour.model.WorldTourPlayerInfo;

/**
 * This adapter provides all stuff at cities level.
 *
 * This extends BaseAdapter directly.
 */
public class CityAdapter extends BaseAdapter implements IChildAdapter {
    /**
     * Multiplied by the star height, so a negative factor yields a negative bottom margin.
     */
    private static final float BOT_MARGIN_FACTOR_STARS = -0.2f;
    private static final float TOP_MARGIN_FACTOR_STARS =-0.7f;

    /**
     * Heights are fractions of the parent width as well. Example: width 640 gives a city image of
     * 58 by 47, stars of 58 by 25 and a bottom margin of (int)(25 * -0.2) = -5.
     */
    private static final float HEIGHT_FACTOR = 0.0734375f;
    private static final float WIDTH_FACTOR = 0.090625f;
    private static final float WIDTH_FACTOR_STARS = 0.090625f;
    private static final float HEIGHT_FACTOR_STARS = 0.0390625f;


    WorldTourPlayerInfo playerInfo;
    WorldTour worldTour;
    LayoutInflater inflater;

    IOnFinish<CityInfo> cityListener;
    /**
     * True from construction until setLoadingPeriod(false).
     */
    boolean loadingPeriod;

    public CityAdapter(Context context, WorldTour worldTour, IOnFinish<CityInfo> cityFinishListener) {
        this.worldTour = worldTour;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.cityListener = cityFinishListener;
        loadingPeriod=true;
    }

    public void setLoadingPeriod(boolean isLoading){
        loadingPeriod=isLoading;
    }
    public CityAdapter setData( WorldTourPlayerInfo playerInfo) {
        this.playerInfo=playerInfo;
        notifyDataSetChanged();
        return this;
    }

    /**
     * Counts entries in the city map, which need not equal the maxLevel limit used by getItem.
     */
    @Override
    public int getCount() {
        if(playerInfo==null || playerInfo.getCityMap()==null){
             return 0;
        }
        return playerInfo.getCityMap().size();
    }

    /**
     * Returns null at or beyond maxLevel and when city id i+1 has no entry.
     */
    @Override
    public CityInfo getItem(int i) {
        if(i>= playerInfo.getMaxLevel()){
            return null;
        }
        return playerInfo.getCityMap().get(i +1);
    }

    /**
     * Ids run in reverse: with 10 cities, position 0 gets id 9 and position 9 gets id 0.
     */
    @Override
    public long getItemId(int i) {
        return getCount()-1-i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        if(convertView ==null){
            convertView=initView(i, viewGroup);
        }
        mapView(i, convertView, (CityViewHolder) convertView.getTag(), viewGroup);
        return convertView;
    }

    private void mapView(int position, View convertView, CityViewHolder cityViewHolder, ViewGroup viewGroup) {
        if(position >= playerInfo.getMaxLevel()){
            return;
        }
        final CityInfo cityInfo= getItem(position);
        // The report is logged only once loadingPeriod is false. In both cases the view is left
        // unmapped.
        if(cityInfo ==null || cityInfo.name ==null){
           //ok if we're still loading we don't care for this info
            if(!loadingPeriod){
                AnalyticsHelper.logCrashlyticsException(new RuntimeException("unpopulated city :) get it? " + (position + 1)));
            }
            return;
        }

        // The casts require the city image to sit in a RelativeLayout and the stars in a
        // LinearLayout; another parent type throws ClassCastException.
        ViewGroup.LayoutParams lp=  cityViewHolder.imgCity.getLayoutParams();
        RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) lp;
        rParams.width=(int)(viewGroup.getWidth()*WIDTH_FACTOR);
        rParams.height=(int)(viewGroup.getWidth()*HEIGHT_FACTOR);


        ViewGroup.LayoutParams lpParam=  cityViewHolder.imgStars.getLayoutParams();
        LinearLayout.LayoutParams  starParam = (LinearLayout.LayoutParams) lpParam;
        starParam.width=(int)(viewGroup.getWidth()*WIDTH_FACTOR_STARS );
        starParam.height=(int)(viewGroup.getWidth()*HEIGHT_FACTOR_STARS );
        starParam.bottomMargin=(int)(starParam.height*BOT_MARGIN_FACTOR_STARS);


        cityViewHolder.txtName.setText(cityInfo.name );

        // Order matters: cleared wins, then the current city only when its id equals userLevel and
        // worldTour.isCountryUnlocked(userLevel, 0), otherwise inactive.
        if(cityInfo.isCleared()){
            cityViewHolder.imgCity.setImageResource(R.drawable.wt_city_finished);
        } else
        if( cityInfo.id.equals(playerInfo.getUserLevel()) && worldTour.isCountryUnlocked(playerInfo.getUserLevel(), 0)){
            cityViewHolder.imgCity.setImageResource(R.drawable.wt_city_current);
        } else {
            cityViewHolder.imgCity.setImageResource(R.drawable.wt_city_inactive);
        }

        // Reset first because views are recycled; null stars or values other than 1 to 3 keep the
        // zero-star image.
        cityViewHolder.imgStars.setImageResource(R.drawable.wt_city_stars_0);
        if(cityInfo.stars !=null) {
            switch (cityInfo.stars){
                case 1: cityViewHolder.imgStars.setImageResource(R.drawable.wt_city_stars_1);
                    break;
                case 2: cityViewHolder.imgStars.setImageResource(R.drawable.wt_city_stars_2);
                    break;
                case 3: cityViewHolder.imgStars.setImageResource(R.drawable.wt_city_stars_3 );
                    break;
            }
        }
        // The holder's X comes from cityInfo.y and its Y from cityInfo.x shifted by 0.02.
        cityViewHolder.setX(cityInfo.y);
        cityViewHolder.setY(cityInfo.x -0.02f);
        cityViewHolder.setAdapterIndex(position);
        // A new listener is bound each time, capturing this cityInfo, so a recycled view reports
        // the city it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(cityListener !=null){
                    cityListener.onFinish(cityInfo);
                }
            }
        });
    }

    /**
     * Inflates without attaching to the parent and stores the holder as the view tag, which
     * getView reads back.
     */
    private View initView(int i, ViewGroup viewGroup) {
        getItem(i);
        View convertView = inflater.inflate(R.layout.wt_city, viewGroup, false);
        CityViewHolder cityViewHolder=new CityViewHolder();

        cityViewHolder.txtName=(TextView)convertView.findViewById(R.id.txtName);
        cityViewHolder.imgCity =(ImageView)convertView.findViewById(R.id.imgCity);
        cityViewHolder.imgStars =(ImageView)convertView.findViewById(R.id.imgStars);

        convertView.setTag(cityViewHolder);
        return convertView;
    }

    /**
     * Returns 0 when no city matches, the same as a match at position 0.
     */
    @Override
    public int getStartIndex(int sectionIndex) {
        for(int i=0;i<getCount();i++){
            if(getItem(i)!=null&& getItem(i).getSliceIndex() ==sectionIndex){
                return i;
            }
        }
        //this should never happen
        return 0;
    }

    /**
     * Scans from the last position backward; also returns 0 when nothing matches.
     */
    @Override
    public int getEndIndex(int sectionIndex) {
        for(int i=getCount() -1;i>=0;i--){
            if(getItem(i)!=null&& getItem(i).getSliceIndex() ==sectionIndex){
                return i;
            }
        }
        //this should never happen
        return 0;
    }

    public class  CityViewHolder extends RelativePositionedViewHolder {
       public ImageView imgCity;
       public ImageView  imgStars;
       public TextView  txtName;

        @Override
        public String toString() {
            StringBuilder sb=new StringBuilder();
            // Falls back to "no name" when the text view was not found.
            sb.append(super.toString()).append(" city ").append(txtName !=null? (Object) txtName.getText(): "no name");

            return sb.toString();
        }
    }

}
