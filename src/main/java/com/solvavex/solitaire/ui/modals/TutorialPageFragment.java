/*
 * Shows one tutorial page by inflating the layout id supplied by the pager adapter. Its Next
 * button posts a NEXT NavigationEvent on the global event bus, which TutorialFragment handles by
 * advancing or closing. The lifecycle methods only log the instance and its saved state.
 */
package com.solvavex.solitaire.ui.modals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.events.NavigationEvent;

import net.zenvevik.android.utils.Logger;

public class TutorialPageFragment extends Fragment {
    /**
     * Set directly by the adapter and mirrored under the "layout" argument, which onCreate reads
     * back.
     */
    int layoutId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a fragment recreated by the system only has its arguments
        if (getArguments() != null)
            layoutId = getArguments().getInt("layout", layoutId);
        Logger.d("this "+this+" savedInstanceState "+savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on layoutId having been set by the adapter or restored from the arguments before
        // the view is inflated.
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.d("this "+this+" outState "+outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.d("this "+this+" savedInstanceState "+savedInstanceState);
        view.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseCrashlytics.getInstance().log("click tutorial next");
                try {
                    // The event names this page as sender, because TutorialFragment ignores events
                    // from any other sender. Posting failures are logged to Crashlytics instead of
                    // crashing the click.
                    GlobalEventBus.get().post(new NavigationEvent(TutorialPageFragment.this, NavigationEvent.NavigationType.NEXT));
                }
                catch (Exception e) {
                    AnalyticsHelper.logCrashlyticsException(e);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d("this "+this+" savedInstanceState "+savedInstanceState);
    }
}
