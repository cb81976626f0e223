/*
 * Runs the card-table overlay effects: card-move animations, pile hints, arrow indicators, wiggles
 * and shakes, and first-use bubble messages, all drawn as children of the overlay FrameLayout from
 * the base class. A card move puts the transfer container's pile view in the overlay, waits for a
 * layout pass if needed, slides it to the target pile's next free slot, then removes it. A hint
 * lifts cards out of the source and target containers into glowing overlay piles and keeps them in
 * the m* fields, so resetHint can put them back after a timer, a touch, or resetHintIfActive.
 * Indicators are tracked by enum id in visibleIndicators so they can be looked up and removed by
 * id or by enum class. A static delta, set from the foundation card count, picks the foundation
 * move duration for every instance.
 */
package com.solvavex.solitaire.ui.anim;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solvavex.android.util.Utils;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.game.CardContainer;
import com.solvavex.solitaire.game.PlayerAction;
import com.solvavex.solitaire.game.TransferContainer;
import com.solvavex.solitaire.game.cards.CardSet;
import com.solvavex.solitaire.game.ftue.FtueEntity;
import com.solvavex.solitaire.game.ftue.FtueHelper;
import com.solvavex.solitaire.ui.gameboard.CardImageManager;
import com.solvavex.solitaire.ui.gameboard.CardViewManager;
import com.solvavex.solitaire.ui.gameboard.PileBackground;
import com.solvavex.solitaire.ui.views.BackgroundCardView;
import com.solvavex.solitaire.ui.views.CardPileLayout;
import com.solvavex.solitaire.ui.views.ftue.BubbleMessageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.zenvevik.android.utils.Logger;

/**
 * Each view this class adds goes through addViewToContainer, which adds it to the overlay and then
 * raises any visible bubble message back to the front.
 */
@SuppressWarnings("PointlessBooleanExpression")
public class GameAnimator extends BaseAnimator {

    // Temporary animations
    public static final int ANIMATION_DURATION_MS = 200;


    public static final int FLIP_CARD_ANIMATION_DURATION = 200;


    // Card animations
    public static final int ANIMATION_DURATION_CARDS = 200;
    public static final int ANIMATION_DURATION_CARDS_FOUNDATION_MAX = 400;
    public static final int ANIMATION_DURATION_CARDS_FOUNDATION_MIN = 200;
    /**
     * Fixed once at class load from the feature flag: 400 ms when the slow foundation feature is
     * on, otherwise 200 ms; the dynamic value from getCardAnimationDelay is separate from this.
     */
    public static final int ANIMATION_DURATION_CARDS_FOUNDATION =
            Config.enabled(FeatureDef.FT_ANIM_FOUNDATION_SLOW) ? ANIMATION_DURATION_CARDS_FOUNDATION_MAX : ANIMATION_DURATION_CARDS_FOUNDATION_MIN;

    /**
     * Shared by all instances; it is written only by setFoundationCardDuration and read by
     * getCardAnimationDelay. It starts at 0, which gives the longest delay (400 ms) until the
     * first set call.
     */
    private static int animationDurationDelta;

    // UI callbacks
    private CardViewManager gameActivity;

    public static final float ROTATION_MAGIC_TABLET = 2.2f;
    public static final float ROTATION_MAGIC_HANDSET = 5f;

    public static final int DURATION_DECK_HINT = 450;
    public static final int DURATION_MAGIC_HINT = 1000;
    public static final int DELAY_MAGIC_HINT = 10000;
    /**
     * Maps each indicator id to every view created for it by createIndicator; clearIndicators and
     * clearIndicatorsOfType are the only code that removes entries.
     */
    private HashMap<Enum, List<View>> visibleIndicators;

    public GameAnimator(FrameLayout animationLayer, CardViewManager gameActivity) {
        super(animationLayer);
        this.gameActivity = gameActivity;
        visibleIndicators = new HashMap<Enum,  List<View>>();
    }

    public enum IndicatorPersistent {
        DEFAULT
    }

    public enum IndicatorTemp {
        MAGNET_STEP_1, MAGNET_STEP_2, DEFAULT
    }

    /**
     * The four hint references are set together by showCardsHint and cleared together by
     * clearHintRefs; resetHintIfActive uses them only when all four are non-null.
     */
    CardContainer mSrcContainer;
    CardContainer mTargetContainer;
    TransferContainer mSourceTransfer;
    TransferContainer mTargetTransfer;

    public void animateCards(final CardContainer source, final CardContainer target, final CardContainer transfer,
                             final Runnable completeHandler, int duration) {
        // A null source container is passed on as a null view rather than dereferenced.
        animateCards(source != null ? source.getView() : null, target, transfer, completeHandler, duration);
    }

    /**
     * Makes sure the transfer pile is attached to the overlay: a container with no view gets a new
     * pile layout built from the source view's position, and an existing view is added only if the
     * overlay does not already hold it, so it is never added twice.
     */
    public void initTransferContainer(View source, CardContainer transfer) {
        if (transfer.getView() == null) {
            final CardPileLayout transferView = createPileLayout(source);
            transferView.setCardContainer(transfer);
            addViewToContainer(transferView);
        } else {
            if (!isAddedToContainer(transfer.getView())) {
                addViewToContainer(transfer.getView());
            }
        }
    }

    public CardPileLayout createPileLayout(View source) {
        return gameActivity.createPileLayout(source);
    }

    public void animateCards(final View source, final CardContainer target, final CardContainer transfer,
                             final Runnable completeHandler, int duration) {
        initTransferContainer(source, transfer);

        // Without a finished layout the transfer view's position is not yet valid, so the move is
        // postponed until the next global layout pass. The listener removes itself first so it
        // runs once, then re-enters this method, which takes the normal path once layout is done.
        if (!transfer.getView().isLayoutDone() && transfer.getView().getViewTreeObserver() != null) {
            // nasty hack - in order to initialise starting location x,y values we need to rearrange view on the game board
            transfer.getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    transfer.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    animateCards(source, target, transfer, completeHandler, duration);
                }
            });
            getOverlay().requestLayout();
            getOverlay().invalidate();
            return;
        }

        CardPileLayout destPileView = target.getView();

        int[] min = new int[2];
        destPileView.getLocationInWindow(min);

        int[] max = new int[2];
        getOverlay().getLocationInWindow(max);

        // The target offset is the destination pile's window position made relative to the
        // overlay. For example, a pile at (300, 500), an overlay at (0, 100), left padding 8 and a
        // next child top of 40 give (308, 440).
        int tempParamX = min[0] - max[0] + destPileView.getPaddingLeft();
        int tempParamY = min[1] - max[1] + destPileView.getNextChildTop();

        getHelper().translateView(transfer.getView(), tempParamX, tempParamY, duration, new Runnable() {
            @Override
            public void run() {
                // The handler runs before the transfer view is detached. Setting the view to null
                // afterwards makes the next initTransferContainer call build a fresh pile layout.
                if (completeHandler != null) {
                    completeHandler.run();
                }

                getOverlay().removeView(transfer.getView());
                transfer.setView(null);
            }
        });
    }

    public void animateAction(PlayerAction action, Runnable completeHandler) {
        // Forward and reverse differ only in swapping origin and target, so an undo slides the
        // same transfer pile back to the origin pile.
        animateCards(action.getOriginContainer(), action.getTargetContainer(), action.getTransferContainer(), completeHandler, action.getDuration());
    }

    public void animateActionReverse(PlayerAction action, Runnable completeHandler) {
        animateCards(action.getTargetContainer(), action.getOriginContainer(), action.getTransferContainer(), completeHandler, action.getDuration());
    }

    /**
     * Each arrow is a square of arrow_size placed just outside the view, with the edge that
     * touches the view stretched to match it. For a 100 x 150 view at (40, 200) with a 30 px
     * arrow, the top arrow goes at (40, 170) and is 100 wide, the left one at (10, 200) and 150
     * tall, and the right one at (140, 200).
     */
    public void showIndicators(Enum id, View view, boolean top, boolean left, boolean right) {
        int[] location = AnimationUtils.getViewLocation(view, getOverlay());
        int arrowSize = view.getContext().getResources().getDimensionPixelSize(R.dimen.arrow_size);

        if (top) {
            ImageView arrowTop = createIndicator(view.getContext(), R.drawable.arrow_top, id);
            FrameLayout.LayoutParams paramsTop = (FrameLayout.LayoutParams) arrowTop.getLayoutParams();
            paramsTop.width = view.getWidth();
            paramsTop.topMargin = location[1] - arrowSize;
            paramsTop.leftMargin = location[0];
            addViewToContainer(arrowTop);
        }
        if (left) {
            ImageView arrowLeft = createIndicator(view.getContext(), R.drawable.arrow_left, id);
            FrameLayout.LayoutParams paramsLeft = (FrameLayout.LayoutParams) arrowLeft.getLayoutParams();
            paramsLeft.height = view.getHeight();
            paramsLeft.topMargin = location[1];
            paramsLeft.leftMargin = location[0] - arrowSize;
            addViewToContainer(arrowLeft);
        }
        if (right) {
            ImageView arrowRight = createIndicator(view.getContext(), R.drawable.arrow_right, id);
            FrameLayout.LayoutParams paramsRight = (FrameLayout.LayoutParams) arrowRight.getLayoutParams();
            paramsRight.height = view.getHeight();
            paramsRight.topMargin = location[1];
            paramsRight.leftMargin = location[0] + view.getWidth();
            addViewToContainer(arrowRight);
        }
    }

    public boolean hasIndicatorsOfType(Enum id) {
        for (Enum type: visibleIndicators.keySet()) {
            // Comparing class and ordinal matches exactly the same enum constant, so
            // IndicatorTemp.DEFAULT and IndicatorPersistent.DEFAULT stay distinct here.
            if (type.getClass() == id.getClass() && id.ordinal() == type.ordinal()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the views for every id that is an instance of the given enum class, for example all
     * IndicatorTemp steps at once. It removes through the iterator so the map can change during
     * the loop.
     */
    public void clearIndicators(Class idsClass) {
        Iterator<Enum> iterator = visibleIndicators.keySet().iterator();
        while (iterator.hasNext()) {
            Enum type = iterator.next();
            if (idsClass.isInstance(type)) {
                for (View view: visibleIndicators.get(type)) {
                    getOverlay().removeView(view);
                }
                iterator.remove();
            }
        }
    }

    public void clearIndicatorsOfType(Enum id) {
        Iterator<Enum> iterator = visibleIndicators.keySet().iterator();
        while (iterator.hasNext()) {
            Enum type = iterator.next();
            // Same match as hasIndicatorsOfType; only the views of this one id are detached and
            // its map entry dropped.
            if (type.getClass() == id.getClass() && id.ordinal() == type.ordinal()) {
                for (View view: visibleIndicators.get(type)) {
                    getOverlay().removeView(view);
                }
                iterator.remove();
            }
        }
    }

    /**
     * Matches on the constant's name alone, across every enum type, so "DEFAULT" is true if either
     * DEFAULT indicator is showing.
     */
    public boolean hasIndicators(String tag) {
        for (Enum type: visibleIndicators.keySet()) {
            if (type.name().equals(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds and registers the arrow but does not attach it; the caller sets its margins and adds
     * it to the overlay. Several views can share one id, because each call appends to that id's
     * list.
     */
    protected ImageView createIndicator(Context context, int resId, Enum id) {
        final ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                context.getResources().getDimensionPixelSize(R.dimen.arrow_size),
                context.getResources().getDimensionPixelSize(R.dimen.arrow_size));
        params.gravity = Gravity.TOP | Gravity.LEFT;
        imageView.setLayoutParams(params);
        imageView.setTag(id);
        // The drawable is started in a posted runnable, after the view has been handed on, and is
        // cast to AnimationDrawable, so the resource must be a frame animation.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                //noinspection ResourceType
                if (imageView.getDrawable() != null) {
                    ((AnimationDrawable) imageView.getDrawable()).start();
                }
            }
        });
        if (!visibleIndicators.containsKey(id)) {
            visibleIndicators.put(id, new ArrayList<View>());
        }
        visibleIndicators.get(id).add(imageView);
        return imageView;
    }

    // Highlight a source and a target pile as a hint; the cards are temporarily moved to overlay piles
    public void showCardsHint(final CardContainer sourceContainer, final CardContainer targetContainer, CardSet sourceCards) {

        // The source overlay pile is positioned from the first hinted card's view, and the cards
        // are then taken out of the source container into a temporary transfer container, so they
        // show only in the overlay while the hint runs.
        final CardPileLayout tempSourcePileLayout = gameActivity.createPileLayout(sourceCards.getFirst().getCardView());

        final TransferContainer tempSourceContainer = new TransferContainer(sourceContainer.takeCards(sourceCards));
        tempSourcePileLayout.setCardContainer(tempSourceContainer);
        tempSourcePileLayout.setGlow(true);
        addViewToContainer(tempSourcePileLayout);

        final CardPileLayout tempTargetPileLayout;
        final TransferContainer tempTargetContainer;

        // With a non-empty target only its top card is lifted into the overlay. An empty target
        // gets an overlay pile with a king background at the empty pile's position and an empty
        // card set.
        if (targetContainer.getAllCards().size() > 0) {
            tempTargetPileLayout = gameActivity.createPileLayout(targetContainer.peekTopCard().getCardView());
            tempTargetContainer = new TransferContainer(CardSet.withCard(targetContainer.takeTopCard()));
        } else {
            tempTargetPileLayout = gameActivity.createPileLayout(targetContainer.getView());
            CardImageManager manager = gameActivity.getCardImageManager();
            BackgroundCardView background = new BackgroundCardView(tempSourcePileLayout.getContext(), PileBackground.KING.getResId(manager));
            background.setCardSizeRatio(manager.getSizeRatio());
            tempTargetPileLayout.setBackgroundView(background);
            tempTargetContainer = new TransferContainer(new CardSet());
        }

        tempTargetPileLayout.setCardContainer(tempTargetContainer);
        tempTargetPileLayout.setGlow(true);
        addViewToContainer(tempTargetPileLayout);

        // Set reference of temporary views moved around while "hint" is active; these will need to get reset at the end
        mSrcContainer = sourceContainer;
        mTargetContainer = targetContainer;
        mSourceTransfer = tempSourceContainer;
        mTargetTransfer = tempTargetContainer;

        // Both highlights start only after their piles are laid out. Only the source pile's
        // animation has an end listener, so the end of that one animation ends the hint for both
        // piles.
        if (tempSourcePileLayout.getViewTreeObserver() != null) {
            tempSourcePileLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    tempSourcePileLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    highlightView(tempSourcePileLayout, new AnimationHelperCompat.AnimationCompleteListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Posting the reset puts it after the current animation callback, so
                            // the overlay views are removed outside the animation's end handling.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    resetHint(sourceContainer, targetContainer, tempSourceContainer, tempTargetContainer);
                                }
                            });

                            gameActivity.setTouchInterceptListener(null);
                        }
                    });
                }
            });
        }

        if (tempTargetPileLayout.getViewTreeObserver() != null) {
            tempTargetPileLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    tempTargetPileLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    highlightView(tempTargetPileLayout, null);
                }
            });
        }
        getOverlay().requestLayout();
        getOverlay().invalidate();

        // Attach touch interceptor that's fired if the users end up clicking anywhere on the screen after a hint is shown.
        // Upon touch, the hint will get reset
        gameActivity.setTouchInterceptListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                resetHint(sourceContainer, targetContainer, tempSourceContainer, tempTargetContainer);
                gameActivity.setTouchInterceptListener(null);
                return false;
            }
        });

    }

    /**
     * True whenever the overlay holds any CardPileLayout child. That includes a transfer pile from
     * animateCards that is still in flight, not only the hint piles.
     */
    public boolean hintActive() {
        if (getOverlay() == null) {
            return false;
        }

        boolean hintShown = false;
        for (int i = 0; i < getOverlay().getChildCount(); i++) {
            View child = getOverlay().getChildAt(i);
            if (child instanceof CardPileLayout) {
                hintShown = true;
            }
        }
        return hintShown;
    }

    private void clearHintRefs() {
        mSrcContainer = null;
        mTargetContainer = null;
        mSourceTransfer = null;
        mTargetTransfer = null;
    }

    /**
     * With no pile layout in the overlay the stored references are stale, so they are only
     * cleared. Otherwise the stored containers are restored the same way as after a timeout or
     * touch.
     */
    public void resetHintIfActive() {
        if (!hintActive()) {
            clearHintRefs();
            return;
        }

        if (mSrcContainer != null && mTargetContainer != null && mSourceTransfer != null && mTargetTransfer != null) {
            resetHint(mSrcContainer, mTargetContainer, mSourceTransfer, mTargetTransfer);
        }
    }

    // Remove the two "CardPileLayout" views animating as part of the "hint"
    private void resetHint(CardContainer sourceContainer, CardContainer targetContainer, TransferContainer tempSourceContainer, TransferContainer tempTargetContainer) {

        // This guard makes a second call a no-op, for example when a touch reset and the posted
        // timeout reset both run for the same hint.
        if (!hintActive()) {
            return;
        }

        if (tempSourceContainer.getView().getAnimation() != null) {
            // The listener is detached before the animation is cleared, so the end callback set in
            // showCardsHint cannot fire from this clearing and start another reset.
            tempSourceContainer.getView().getAnimation().setAnimationListener(null);
            tempSourceContainer.getView().clearAnimation();
            gameActivity.createPileLayout(tempSourceContainer.getView()).setGlow(false);
        }

        if (tempTargetContainer.getView().getAnimation() != null) {
            tempTargetContainer.getView().getAnimation().setAnimationListener(null);
            tempTargetContainer.getView().clearAnimation();
            gameActivity.createPileLayout(tempTargetContainer.getView()).setGlow(false);
        }

        // Cards go back to their own containers before the overlay piles are removed. The target
        // receives cards only when one was lifted, which never happens for an empty target.
        sourceContainer.addCards(tempSourceContainer.getAllCards(), true);
        if (tempTargetContainer.getAllCards().size() > 0) {
            targetContainer.addCards(tempTargetContainer.getAllCards(), true);
        }

        getOverlay().removeView(tempSourceContainer.getView());
        getOverlay().removeView(tempTargetContainer.getView());

        // Both original piles are refreshed so the returned cards are laid out in their normal
        // places again.
        sourceContainer.getView().forceLayoutRefresh();
        targetContainer.getView().forceLayoutRefresh();

        clearHintRefs();
    }

    private void highlightView(CardPileLayout pile, AnimationHelperCompat.AnimationCompleteListener listener) {
        // Scales from 1.0 to 1.06 around the centre. Seven reverse repeats give eight 500 ms runs,
        // so the pulse lasts 4 s and ends back at full size, since the last run is a reverse one.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.06f, 1.0f, 1.06f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(500);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        scaleAnimation.setRepeatCount(7);
        scaleAnimation.setAnimationListener(listener);
        pile.startAnimation(scaleAnimation);
    }

    public void shakeHorizontally(View view, AnimationHelperCompat.AnimationCompleteListener listener) {
        AnimationUtils.clearAnimation(view);
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null); // Make sure it's rendered on GPU, so it shakes nicely
        // The view moves by up to 3% of its own width. With 4.5 sine cycles over 450 ms it ends at
        // zero offset, where it started.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.03f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(DURATION_DECK_HINT);
        animation.setInterpolator(new CycleInterpolator(4.5f));
        if (listener != null) {
            animation.setAnimationListener(listener);
        }

        view.startAnimation(animation);
    }

    public void wiggleView(final View view, Enum idType) {

        if (view == null) {
            return;
        }

        // The tag records the indicator kind. hasPersistentAnimation reads it, and
        // clearPersistentAnimation resets it to stop the repeat loop.
        view.setTag(idType);

        if (idType instanceof IndicatorTemp) {
            wiggle(view, 8, getRotationDegrees(view.getContext()), DURATION_MAGIC_HINT, null);
        } else if (idType instanceof IndicatorPersistent) {
            wiggle(view, 8, getRotationDegrees(view.getContext()), DURATION_MAGIC_HINT, new AnimationHelperCompat.AnimationCompleteListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // A persistent wiggle schedules another one 10 s after it ends. The tag is
                    // checked again after the delay, because clearPersistentAnimation may have run
                    // in between and must stop the loop.
                    if (hasPersistentAnimation(view)) {
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (hasPersistentAnimation(view)) {
                                    wiggleView(view, IndicatorPersistent.DEFAULT);
                                }
                            }
                        }, DELAY_MAGIC_HINT);
                    }
                }
            });
        }
    }

    public void flashButton(Button button, int resId) {
        button.setBackgroundResource(resId);
        // Assumes the resource is a frame animation. Stopping before starting makes the animation
        // play again from its first frame even if it was already running.
        AnimationDrawable buttonAnimation = (AnimationDrawable) button.getBackground();
        if (buttonAnimation != null) {
            buttonAnimation.stop();
            buttonAnimation.start();
        }
    }

    public boolean hasPersistentAnimation(View view) {
        return view.getTag() != null && view.getTag() instanceof IndicatorPersistent;
    }

    public void clearPersistentAnimation(View view) {
        AnimationUtils.clearAnimation(view);
        view.setTag(null);
    }

    private float getRotationDegrees(Context context) {
        return Utils.isTablet(context) ? ROTATION_MAGIC_TABLET : ROTATION_MAGIC_HANDSET;
    }

    public void animateViewOutside(final View view) {
        // The parent, index and layout params are saved before detaching, so the view can be put
        // back in exactly the same slot when the rotation ends.
        final ViewGroup container = (ViewGroup) view.getParent();
        final int indexOfChild = container.indexOfChild(view);
        final ViewGroup.LayoutParams params = view.getLayoutParams();

        view.setLayerType(View.LAYER_TYPE_HARDWARE, null); // Make sure it's rendered on GPU, so it shakes nicely
        // The view is moved into the overlay at the same on-screen position, with top-left margins
        // from its location relative to the overlay. The rotation is then drawn in the overlay
        // instead of inside its parent.
        int[] location = AnimationUtils.getViewLocation(view, getOverlay());
        FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        newParams.gravity = Gravity.TOP | Gravity.LEFT;
        newParams.topMargin = location[1];
        newParams.leftMargin = location[0];
        container.removeView(view);
        getOverlay().addView(view, newParams);
        view.startAnimation(AnimationUtils.rotateAnimation(8, getRotationDegrees(view.getContext()), 1000, new AnimationHelperCompat.AnimationCompleteListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // On end the animation is cleared before the view is detached from the overlay and
                // put back at its original index with its original params.
                AnimationUtils.clearAnimation(view);
                getOverlay().removeView(view);
                container.addView(view, indexOfChild, params);
            }
        }));
    }

    public void showBubbleMessage(View targetView, FtueHelper helper, final int viewId) {
        final FtueEntity ftueEntity = helper.getEntity(viewId);
        // Unknown view ids show nothing. Otherwise any bubble already showing is removed first,
        // since bubbles are found by the single container id and only one is expected at a time.
        if (ftueEntity == null) {
            return;
        }

        hideBubbleMessage();

        // Orientation is set on the entity before its message is fetched and its anchor computed,
        // so both can depend on the current layout.
        ftueEntity.setLandscape(Utils.isLandscape(targetView.getContext()));

        String message = helper.getMessage(ftueEntity);

        // compute the point the bubble points at before building it
        setEntityParams(ftueEntity, targetView);
        addViewToContainer(BubbleMessageView.getBubble(getOverlay(), ftueEntity, message));

        gameActivity.setTouchInterceptListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // By default a touch hides the bubble, except while a timed bubble's duration has
                // not yet passed. For the any-card id, ACTION_UP lets the entity
                // decide, ACTION_MOVE never hides, and other actions keep the default.
                boolean hide = !hasTimedBubbleMessage();
                if (viewId == R.id.anyCardViewReservedId) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        hide = ftueEntity.consumeTouch();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        hide = false;
                    }
                }
                if (hide) {
                    hideBubbleMessage();
                }
                return false;
            }
        });
    }

    /**
     * A bubble with a duration of zero or less is untimed. For a timed one, started at 1000 ms
     * with a 3000 ms duration, a touch at 2500 ms gives 1500 < 3000, so the bubble stays.
     */
    private boolean hasTimedBubbleMessage() {
        if (!hasBubbleMessage()) {
            return false;
        }

        FtueEntity entity = getVisibleBubbleMessage().getEntity();
        if (entity.getDuration() <= 0) {
            return false;
        }
        return System.currentTimeMillis() - entity.getStartTime() < entity.getDuration();
    }

    /**
     * Turns the target view's overlay-relative top-left corner into the point the bubble arrow
     * touches: LEFT keeps the left edge at mid-height, RIGHT uses the right edge at mid-height,
     * ABOVE the top centre and BELOW the bottom centre. A 100 x 60 view at (20, 40) pointed at
     * from the RIGHT gives (120, 70).
     */
    private void setEntityParams(FtueEntity entity, View targetView) {
        int[] position = AnimationUtils.getViewLocation(targetView, getOverlay());

        // Any other direction keeps the top-left corner unchanged.
        switch (entity.getDirection()) {
            case LEFT:
                position[1] += targetView.getMeasuredHeight() / 2;
                break;
            case RIGHT:
                position[0] += targetView.getMeasuredWidth();
                position[1] += targetView.getMeasuredHeight() / 2;
                break;
            case ABOVE:
                position[0] += targetView.getMeasuredWidth() / 2;
                break;
            case BELOW:
                position[0] += targetView.getMeasuredWidth() / 2;
                position[1] += targetView.getMeasuredHeight();
                break;
        }

        entity.setTargetX(position[0]);
        entity.setTargetY(position[1]);
    }

    public void hideBubbleMessage() {
        if (hasBubbleMessage()) {
            getOverlay().removeView(getOverlay().findViewById(R.id.rlBubbleContainer));
            // The touch interceptor is cleared only when a bubble was actually removed.
            gameActivity.setTouchInterceptListener(null);
        }
    }

    public boolean hasBubbleMessage() {
        return getVisibleBubbleMessage() != null;
    }

    public BubbleMessageView getVisibleBubbleMessage() {
        return (BubbleMessageView) getOverlay().findViewById(R.id.rlBubbleContainer);
    }

    public boolean hasBubbleMessageOnMenu(FtueHelper helper) {
        // False for a null helper or when no bubble is showing; otherwise the helper decides from
        // the visible bubble's entity.
        return helper != null && hasBubbleMessage() && helper.isAttachedToMenu(getVisibleBubbleMessage().getEntity());
    }

    public void addViewToContainer(View view) {
        getOverlay().addView(view);

        // hack: always bring bubble message to front on any change
        if (hasBubbleMessage()) {
            getOverlay().bringChildToFront(getVisibleBubbleMessage());
        }
    }

    /**
     * Checks identity against the overlay's direct children only.
     */
    private boolean isAddedToContainer(View view) {
        for (int i = 0; i < getOverlay().getChildCount(); i++) {
            if (getOverlay().getChildAt(i) == view) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the dynamic speed feature is off, the delta is set to the full 200 ms range, so
     * getCardAnimationDelay gives the fastest value, 200 ms.
     */
    public static void setFoundationCardDuration(Context context, int foundationCount) {
        if (!Config.enabled(FeatureDef.FT_ANIM_CARD_SPEED_DYNAMIC, context)) {
            animationDurationDelta = ANIMATION_DURATION_CARDS_FOUNDATION_MIN;
            return;
        }

        animationDurationDelta = getCardAnimationDelayDelta(foundationCount);
    }

    /**
     * Maps 0 to 12 foundation cards linearly onto 0 to 200 ms, clamping counts outside that range.
     * For example, 6 cards give 6 / 12 * 200 = 100, 15 cards give 200, and -3 cards give 0.
     */
    private static int getCardAnimationDelayDelta(int foundationCount) {
        final int durationRange = ANIMATION_DURATION_CARDS_FOUNDATION_MAX - ANIMATION_DURATION_CARDS_FOUNDATION_MIN;
        final int countRange = 12;
        int count = Math.min(foundationCount, countRange);
        return (int)(Math.max(0, count) / (float)countRange * durationRange);
    }

    public static int getCardAnimationDelay() {
        // The delay is 400 minus the delta, clamped to the 200 to 400 range. A delta of 100 gives
        // 300 ms, a delta of 200 gives 200 ms, and the initial delta of 0 gives 400 ms.
        return Math.min(ANIMATION_DURATION_CARDS_FOUNDATION_MAX, Math.max(ANIMATION_DURATION_CARDS_FOUNDATION_MAX - animationDurationDelta, ANIMATION_DURATION_CARDS_FOUNDATION_MIN));
    }

    /**
     * Steps the foundation count from -5 to 59 and logs each resulting delta and delay. This calls
     * setFoundationCardDuration, so it leaves the shared delta at the value for 59, which is 200
     * when the dynamic feature is on.
     */
    public static void test(Context context) {
        int foundationCount = -5;
        for (int i = 0; i < 65; i++) {
            GameAnimator.setFoundationCardDuration(context, foundationCount + i);
            Logger.d("level " + (foundationCount + i) + " delta " + animationDurationDelta + " delay " + GameAnimator.getCardAnimationDelay());
        }
    }
}
