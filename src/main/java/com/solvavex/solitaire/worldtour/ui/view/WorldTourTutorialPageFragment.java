/*
 * Shows one World Tour tutorial page, inflated from layoutId. Its continue button posts a NEXT
 * NavigationEvent to the global bus, which the hosting tutorial handles. The text and then the
 * button fade in only when the page both has its views and is visible to the user, whichever comes
 * second. Two flags track those conditions, and a third makes the fade run only once. When the
 * fade finishes, a TutorialAnimationFinishedEvent is posted, and the host uses it to unlock
 * swiping.
 */
package com.solvavex.solitaire.worldtour.ui.view;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.events.NavigationEvent;
import com.solvavex.solitaire.ui.BaseFragment;
import com.solvavex.solitaire.ui.anim.ViewAnimator;
import com.solvavex.solitaire.ui.views.FontTextView;
import com.solvavex.solitaire.worldtour.event.TutorialAnimationFinishedEvent;

import net.zenvevik.android.utils.Logger;

public class WorldTourTutorialPageFragment extends BaseFragment {

    TextView btnContinue;

    FontTextView txtView;

    /**
     * Must be set before onCreateView, which inflates it directly.
     */
    public int layoutId;

    private ViewAnimator animationHelper;

    /**
     * Keeps the fade-in to one run per page instance.
     */
    boolean viewsAlreadyShown = false;

    /**
     * Set once views exist; setUserVisibleHint uses it so it never fades views that have not been
     * found yet.
     */
    boolean onViewCreatedCalled = false;

    boolean setUserVisibleHintCalled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("this " + this + " savedInstanceState " + savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.d("this " + this + " outState " + outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d("current page position " + getLogicState());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        setUserVisibleHintCalled = true;
        // If the page becomes visible before its views exist, nothing happens here and
        // onViewCreated starts the fade instead.
        if (isVisibleToUser) {
            if (!viewsAlreadyShown && onViewCreatedCalled) {
                fadeInViews(btnContinue, txtView);
                viewsAlreadyShown = true;
            }
        } else {
            // Clearing the flag when the page is hidden stops a later onViewCreated from fading in
            // a page the user cannot see.
            setUserVisibleHintCalled = false;
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        onViewCreatedCalled = true;
        animationHelper = new ViewAnimator(null);
        Logger.d("this " + this + " savedInstanceState " + savedInstanceState);
        btnContinue = (TextView)view.findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Logger.d("click tutorial next btn");
                    // The page itself is the sender, which the host's instanceof check requires.
                    // Failures to post are logged, not thrown.
                    GlobalEventBus.get().post(new NavigationEvent(WorldTourTutorialPageFragment.this, NavigationEvent.NavigationType.NEXT));
                } catch (Exception e) {
                    AnalyticsHelper.logCrashlyticsException(e);
                }
            }
        });
        txtView = (FontTextView)view.findViewById(R.id.txtWtTutorialSlide);
        // the page may already have been made visible before its views were created
        if (!viewsAlreadyShown && onViewCreatedCalled && setUserVisibleHintCalled) {
            fadeInViews(btnContinue, txtView);
            viewsAlreadyShown = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d("this " + this + " savedInstanceState " + savedInstanceState);
    }

    /**
     * Timeline: wait 300 ms, fade the text over 300 ms, pause 1500 ms, fade the button over 300
     * ms, then post the finished event. Both delays go through one Handler on the calling thread's
     * looper.
     */
    private void fadeInViews(final View btn, final FontTextView textView) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                textView.setVisibility(View.VISIBLE);
                animationHelper.getHelper().fadeInView(textView, 300, new Runnable() {
                    @Override
                    public void run() {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                btn.setVisibility(View.VISIBLE);
                                animationHelper.getHelper().fadeInView(btn, 300, new Runnable() {
                                    @Override
                                    public void run() {
                                        // The event carries finished = true, which the host checks
                                        // before unlocking swiping.
                                        GlobalEventBus.get().post(new TutorialAnimationFinishedEvent(this, true));
                                    }
                                });
                            }
                        }, 1500);
                    }
                });

            }
        }, 300);
    }
}
