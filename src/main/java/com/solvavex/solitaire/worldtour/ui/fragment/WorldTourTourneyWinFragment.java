/*
 * Shows the World Tour version of the tourney win modal. When the city index is positive, it fills
 * in a star rating that appears step by step and the city's nameplate, and hides the next-city
 * panel. Both the new-tourney button and closing the modal go to goToMap. That method stores the
 * city index, clears all navigation history and posts the tourney_flow_wt event. Views are looked
 * up in onViewCreated, which runs before onActivityCreated, so nextCityContainer is set by the
 * time the button is rewired.
 */
package com.solvavex.solitaire.worldtour.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.navigation.NavDef;
import com.solvavex.solitaire.navigation.event.NavEvent;
import com.solvavex.solitaire.ui.modals.TourneyWinFragment;
import com.solvavex.solitaire.worldtour.model.CityInfo;
import com.solvavex.solitaire.worldtour.ui.view.StarsHelper;

public class WorldTourTourneyWinFragment extends TourneyWinFragment {

    private View nextCityContainer;
    private View wtHeaderContainer;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_world_tour_tourney_win;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        wtHeaderContainer = findViewById(R.id.wtHeaderContainer);
        nextCityContainer = findViewById(R.id.nextCityContainer);
        int cityIndex = getCityIndexWT();
        // Only a positive city index gets the stars and header. For zero or a negative index, the
        // layout's own defaults stay as they are.
        if (cityIndex > 0) {
            View view1 = findViewById(R.id.goldStarsContainer);
            // A positive duration of 600 makes StarsHelper add one star every 600 ms instead of
            // showing them all at once.
            StarsHelper.setNumberOfStars(getNavManager().getCurrentTourney().getCurrentRound(), view1, getNavManager().getCurrentTourney(), 600);
            TextView textNamePlate = (TextView)findViewById(R.id.nameplate);
            CityInfo cityInfo = getNavManager().getWorldTour().getCityForId(cityIndex);
            // If no city is found for the index, the whole header is hidden rather than showing an
            // empty nameplate.
            if (cityInfo != null) {
                textNamePlate.setText(cityInfo.name);
                wtHeaderContainer.setVisibility(View.VISIBLE);
            } else {
                wtHeaderContainer.setVisibility(View.GONE);
            }
            nextCityContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getNavManager().getWorldTour();
        // btnNewTourney comes from the superclass and may be absent from the layout, so the
        // rewiring is guarded.
        if (btnNewTourney != null) {
            btnNewTourney.setBackgroundResource(R.drawable.blue_btn_gotomap);
            nextCityContainer.setVisibility(View.GONE);
            btnNewTourney.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToMap();
                }
            });
        }
    }

    private void goToMap() {
        // The city index is stored before the navigation and its stack are cleared. The map flow
        // then starts with no earlier screens to go back to.
        getNavManager().setWorldTour(getCityIndexWT());
        getNavManager().getNavigation().clearAll();
        getNavManager().getNavigation().getStack().clear();
        Bundle bundle = new Bundle();
        bundle.putInt("topMargin", -1);
        bundle.putInt("leftMargin", -1);
        bundle.putInt("iconSize", -1);
        // The arguments are attached to the shared event constant itself, so they must be set
        // before the event is posted on the next line.
        NavDef.Event.tourney_flow_wt.setArgs(bundle);
        GlobalEventBus.get().post(new NavEvent(this, NavDef.Event.tourney_flow_wt));
    }

    @Override
    public String getScreenName() {
        return "World Tour Tourney Win";
    }

    @Override
    protected void onClose() {
        goToMap();
    }
}
