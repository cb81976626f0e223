/*
 * Plays a full-screen loading animation for the world tour inside an overlay, optionally starting
 * from where the caller's icon sits on screen. onCreateView reads the icon's margins and size from
 * the arguments. onViewCreated then picks one of two paths. When the margins are non-negative, two
 * circle layers grow from the icon's spot, the rotating icon slides to the horizontal centre, and
 * the loading text with cycling dots appears. Otherwise the overlay turns grey and shows the icon
 * and text at once. In both paths canFinishAnimation becomes true only after a delay, and
 * finishLoadingAnimation or onDestroyView stops the dot ticker.
 */
package com.solvavex.solitaire.ui.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvavex.solitaire.R;
import com.solvavex.solitaire.ui.BaseFragment;
import com.solvavex.solitaire.ui.anim.ViewAnimator;

import net.zenvevik.android.utils.Logger;

public class WorldTourAnimationFragment extends BaseFragment {


    /**
     * Durations in milliseconds. The second layer grows more slowly than the first, so it is still
     * expanding after the first has filled the overlay.
     */
    private static final int FIRST_LAYER_ANIMATION_SCALE_SPEED_MS = 600;
    private static final int SECOND_LAYER_ANIMATION_SCALE_SPEED_MS = 1000;
    private static final int ICON_WORLD_TOUR_TRANSLATION_ANIM_DELAY_MS = 400;
    private static final int TXT_LOADING_DOTS_ANIM_DELAY_MS = 200;
    private FrameLayout scaleFrameFirstLayer;
    private FrameLayout scaleFrameSecondLayer;
    private ViewAnimator animationHelper;
    private FrameLayout animationOverlay;
    private ImageView iconWorldTour;
    private TextView txtLoading;
    private int whereToTranslateX;
    /**
     * Tick counter for textAnimation; only its value modulo 4 matters.
     */
    private int loadingStates;
    /**
     * Stays false while the intro runs and is set true by a delayed post, so callers can tell
     * whether the minimum display time has passed.
     */
    private boolean canFinishAnimation = false;
    private TextView txtdotsLoading;
    boolean textAnimationRunning = false;
    private View worldTourLoadingAnimContainer;

    /**
     * The -1 defaults mean the argument was missing. A negative margin selects the plain grey path
     * in onViewCreated.
     */
    int topMargin = -1;

    int leftMargin = -1;

    /**
     * Width and height of both circle layers. If it is missing it stays -1, which LayoutParams
     * reads as MATCH_PARENT.
     */
    int iconSize = -1;


    @Override
    public FrameLayout getAnimationOverlay() {
        return this.animationOverlay;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_world_tour_animation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        animationOverlay = (FrameLayout) view.findViewById(R.id.worldTourAnimationOverlay);

        animationHelper = new ViewAnimator(animationOverlay);

        if (getArguments() != null) {
            topMargin = getArguments().getInt("topMargin", -1);
            Logger.d("icon world tour top margin " + topMargin);
            leftMargin = getArguments().getInt("leftMargin", -1);
            Logger.d("icon world tour left margin " + leftMargin);
            iconSize = getArguments().getInt("iconSize", -1);
        }

        return view;

    }


    public ViewAnimator getAnimationHelper() {
        return animationHelper;
    }

    /**
     * Target size of each circle as a multiple of the overlay's size, so the circles grow well
     * past the overlay's edges.
     */
    private float scalingFactor = 2.5f;


    /**
     * Used only to post and cancel textAnimation; it handles no messages.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

        }
    };

    /**
     * Advances the dots every 200 ms while textAnimationRunning is true. The counter is
     * incremented before the switch, so starting from 0 the sequence is "..", "...", "", "." and
     * then repeats every 800 ms. Clearing the flag stops the reposting; removeCallbacks also drops
     * a tick that is already queued.
     */
    Runnable textAnimation = new Runnable() {
        @Override
        public void run() {
            loadingStates++;
            if (textAnimationRunning) {
                switch (loadingStates % 4) {
                    case 0:
                        txtdotsLoading.setText(".");
                        textAnimationRunning = true;
                        break;
                    case 1:
                        txtdotsLoading.setText("..");
                        textAnimationRunning = true;
                        break;
                    case 2:
                        txtdotsLoading.setText("...");
                        textAnimationRunning = true;
                        break;
                    case 3:
                        txtdotsLoading.setText("");

                        break;
                }
                mHandler.postDelayed(this, TXT_LOADING_DOTS_ANIM_DELAY_MS);
            }


        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (topMargin >= 0 && leftMargin >= 0) {

            // Runs once, on the first layout pass, so the overlay has real measurements before
            // children are positioned. The listener removes itself so later layouts do not rebuild
            // the views.
            animationOverlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    animationOverlay.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    //first layer of scaling animation
                    scaleFrameFirstLayer = new FrameLayout(getNavManager());
                    //second layer of the scaling animation
                    scaleFrameSecondLayer = new FrameLayout(getNavManager());


                    Logger.d("scaleFrameSecondLayer top margin " + topMargin + " scaleFrameSecondLayer left margin " + leftMargin);

                    FrameLayout.LayoutParams paramsSecond = new FrameLayout.LayoutParams(iconSize, iconSize);
                    paramsSecond.setMargins(leftMargin, topMargin, 0, 0);

                    scaleFrameSecondLayer.setLayoutParams(paramsSecond);

                    scaleFrameSecondLayer.setBackgroundResource(R.drawable.bg_wt_circle_anim_second_layer);
                    scaleFrameSecondLayer.setVisibility(View.INVISIBLE);


                    FrameLayout.LayoutParams paramsFirst = new FrameLayout.LayoutParams(iconSize, iconSize);
                    paramsFirst.setMargins(leftMargin, topMargin, 0, 0);

                    scaleFrameFirstLayer.setLayoutParams(paramsFirst);

                    scaleFrameFirstLayer.setBackgroundResource(R.drawable.bg_wt_circle_anim_first_layer);

                    scaleFrameFirstLayer.setVisibility(View.INVISIBLE);


                    // The first layer is added before the second, so the slower second circle is
                    // drawn on top of it. Both start invisible until startLoadingAnimation reveals
                    // them.
                    animationOverlay.removeAllViews();

                    animationOverlay.addView(scaleFrameFirstLayer);
                    animationOverlay.addView(scaleFrameSecondLayer);


                    LayoutInflater inflater = (LayoutInflater) getNavManager()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


                    // Uses the same margins as the circles, so the icon starts exactly over them
                    // and can later slide from there to the centre.
                    RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    relativeParams.setMargins(leftMargin, topMargin, 0, 0);

                    // With attachToRoot true, inflate returns the root, so this container is
                    // animationOverlay itself and the lookups below search the whole overlay.
                    worldTourLoadingAnimContainer = inflater.inflate(R.layout.layout_wt_loading, animationOverlay, true);

                    iconWorldTour = (ImageView) worldTourLoadingAnimContainer.findViewById(R.id.iconWorldTourLoading);
                    iconWorldTour.setLayoutParams(relativeParams);
                    iconWorldTour.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_rotate));

                    txtLoading = (TextView) worldTourLoadingAnimContainer.findViewById(R.id.txtworldTourLoading);
                    txtdotsLoading = (TextView) worldTourLoadingAnimContainer.findViewById(R.id.txtDotsLoading);

                    Logger.d("frameLayout is added in the animationOverlay  " + scaleFrameSecondLayer);


                    // A second one-shot listener waits until the freshly added circles and icon
                    // are measured. startLoadingAnimation reads their measured sizes and would
                    // divide by zero widths if called directly here.
                    animationOverlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onGlobalLayout() {
                            animationOverlay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            startLoadingAnimation();


                        }
                    });


                }
            });


        } else {

            // Fallback when no icon position was passed: nothing moves, everything is shown at
            // once, and finishing is allowed after 800 ms.
            animationOverlay.setBackgroundColor(getResources().getColor(R.color.bg_wt_loading_animation_grey));
            LayoutInflater inflater = (LayoutInflater) getNavManager()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            worldTourLoadingAnimContainer = inflater.inflate(R.layout.layout_wt_loading, animationOverlay, true);

            iconWorldTour = (ImageView) worldTourLoadingAnimContainer.findViewById(R.id.iconWorldTourLoading);
            txtLoading = (TextView) worldTourLoadingAnimContainer.findViewById(R.id.txtworldTourLoading);
            txtdotsLoading = (TextView) worldTourLoadingAnimContainer.findViewById(R.id.txtDotsLoading);


            iconWorldTour.setVisibility(View.VISIBLE);
            txtLoading.setVisibility(View.VISIBLE);
            txtdotsLoading.setVisibility(View.VISIBLE);


            textAnimationRunning = true;
            mHandler.postDelayed(textAnimation, TXT_LOADING_DOTS_ANIM_DELAY_MS);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setCanFinishAnimation(true);
                }
            }, 800L + 0L);


        }
        // On a first creation only the fallback branch has assigned iconWorldTour by this point.
        // The positioned branch assigns it later and starts its rotation inside the layout
        // listener.
        if (iconWorldTour != null) {
            Animation rotate = AnimationUtils.loadAnimation(getContext(), R.anim.anim_rotate);
            iconWorldTour.startAnimation(rotate);
        }


    }


    protected boolean canFinishAnimation() {
        return canFinishAnimation;
    }


    protected void setCanFinishAnimation(boolean animation) {
        canFinishAnimation = animation;
    }

    /**
     * Needs the layers and icon created and measured first, which the second layout listener in
     * onViewCreated guarantees.
     */
    public void startLoadingAnimation() {

        canFinishAnimation = false;

        animationOverlay.setVisibility(View.VISIBLE);
        scaleFrameFirstLayer.setVisibility(View.VISIBLE);
        scaleFrameSecondLayer.setVisibility(View.VISIBLE);


        float animationOverlayHeight = animationOverlay.getMeasuredHeight();
        float animationOverlayWidth = animationOverlay.getMeasuredWidth();

        int firstLayerWidth = scaleFrameFirstLayer.getMeasuredWidth();
        int firstLayerHeight = scaleFrameFirstLayer.getMeasuredHeight();

        // Centres the icon horizontally. For example, with an overlay 1080 wide and an icon 120
        // wide, 1080 / 2 − 120 / 2 = 480 for the left margin.
        whereToTranslateX = (int) animationOverlayWidth / 2 - (iconWorldTour.getMeasuredWidth() / 2);

        // The scale factor is the target size over the layer's size. With an overlay 1080 wide and
        // a 120-wide layer, 1080 × 2.5 / 120 gives an x scale of 22.5. The second layer reuses the
        // first layer's measurements because both were built at iconSize.
        animationHelper.getHelper().scaleLayout(scaleFrameFirstLayer,
                (animationOverlayWidth * scalingFactor) / firstLayerWidth,
                (animationOverlayHeight * scalingFactor) / firstLayerHeight,
                FIRST_LAYER_ANIMATION_SCALE_SPEED_MS,
                new Runnable() {
                    @Override
                    public void run() {

                        Logger.d("view dimens after scaling layer1 " + scaleFrameFirstLayer.getMeasuredHeight() + " " + scaleFrameFirstLayer.getMeasuredWidth());

                    }
                });

        iconWorldTour.setVisibility(View.VISIBLE);

        // Only this slower layer's completion drives the next step. The icon slides to
        // whereToTranslateX over 400 ms with a decelerating curve; then the text and dots appear,
        // and finishing is allowed 1400 ms later.
        animationHelper.getHelper().scaleLayout(scaleFrameSecondLayer,
                (animationOverlayWidth * scalingFactor) / firstLayerWidth,
                (animationOverlayHeight * scalingFactor) / firstLayerHeight,
                SECOND_LAYER_ANIMATION_SCALE_SPEED_MS,
                new Runnable() {
                    @Override
                    public void run() {
                        animationHelper.getHelper().translateLeftMargin(iconWorldTour,
                                whereToTranslateX,
                                ICON_WORLD_TOUR_TRANSLATION_ANIM_DELAY_MS,
                                new Runnable() {
                                    @Override
                                    public void run() {


                                        Logger.d("view dimens after scaling " + scaleFrameSecondLayer.getMeasuredHeight() + " " + scaleFrameSecondLayer.getMeasuredWidth());
                                        txtLoading.setVisibility(View.VISIBLE);
                                        txtdotsLoading.setVisibility(View.VISIBLE);

                                        textAnimationRunning = true;
                                        mHandler.postDelayed(textAnimation, TXT_LOADING_DOTS_ANIM_DELAY_MS);

                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                setCanFinishAnimation(true);
                                            }
                                        }, 1400L);

                                    }
                                }, new DecelerateInterpolator(0.9f));
                    }
                }

        );


    }

    /**
     * Stops the dot ticker before hiding the overlay so no queued tick keeps reposting itself. It
     * does not check canFinishAnimation itself.
     */
    public void finishLoadingAnimation() {

        textAnimationRunning = false;
        mHandler.removeCallbacks(textAnimation);
        animationOverlay.setVisibility(View.GONE);

    }

    @Override
    public void onDestroyView() {
        // Stops the ticker so textAnimation no longer repeats against the views being torn down.
        textAnimationRunning = false;
        mHandler.removeCallbacks(textAnimation);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }
}
