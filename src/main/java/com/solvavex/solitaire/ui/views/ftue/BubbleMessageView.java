/*
 * Shows a first-time-user tutorial bubble next to a target point, with a background and an arrow
 * picked by the target's direction. The static getBubble inflates the layout, then init attaches
 * the entity, picks a LimeBubble or RedBubble resource set, fills in the text and images, and
 * stamps a start time. setInitialMargins then builds FrameLayout params from the parent's measured
 * size, so the parent must already be measured. onMeasure later re-centres side bubbles vertically
 * and slides the arrow of above/below bubbles horizontally, all reading the shared entity field.
 */
package com.solvavex.solitaire.ui.views.ftue;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvavex.solitaire.R;
import com.solvavex.solitaire.game.ftue.FtueEntity;

public class BubbleMessageView extends FrameLayout {

    /**
     * Default entity so that getEntity and the direction switches have an object to read until
     * init replaces it.
     */
    FtueEntity entity = new FtueEntity(R.id.btnExit, R.string.ftue_message_button_help, "asd");
    /**
     * Set by init. The arrow and background getters read it, so they must not run before init.
     */
    BubbleResource bubbleResource;

    public BubbleMessageView(Context context) {
        super(context);
    }

    public BubbleMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FtueEntity getEntity() {
        return entity;
    }

    /**
     * Score targets get the lime set; every other view id falls back to the red set.
     */
    private BubbleResource getBubbleResource(final FtueEntity entity) {
        switch (entity.getViewId()) {
            case R.id.ftueSingleScore:
            case R.id.ftueDoubleScore:
                return new LimeBubble(entity);
            default:
                return new RedBubble(entity);
        }
    }

    /**
     * Order matters: bubbleResource must be chosen before the background and arrow lookups that
     * read it. bringToFront makes the arrow draw above the text view in this FrameLayout.
     */
    public void init(final FtueEntity entity, String text) {
        this.entity = entity;
        bubbleResource = getBubbleResource(entity);
        setText(text);
        getTextView().setBackgroundResource(getDrawableResourceId());
        getImageView().setImageResource(getArrowResource());
        getImageView().bringToFront();

        // Stamps the entity with the wall-clock time at which the bubble was set up.
        entity.setStartTime(System.currentTimeMillis());
    }

    private void setText(CharSequence text) {
        getTextView().setText(text);
    }

    /**
     * Looked up by id on each call rather than cached, so it only works once the bubble layout has
     * been inflated into this view.
     */
    private TextView getTextView() {
        return (TextView) findViewById(R.id.bubbleText);
    }

    private ImageView getImageView() {
        return (ImageView) findViewById(R.id.imgBubbleArrow);
    }

    /**
     * After normal measuring, adjusts placement using the measured size. For LEFT/RIGHT the bubble
     * is centred on the target: a 120 px tall bubble with targetY 500 gets topMargin 500 - 60 =
     * 440. For ABOVE/BELOW the arrow is offset from the bubble's left margin, pinned to the bottom
     * or top edge and made visible. The cast needs FrameLayout params, such as those
     * setInitialMargins installs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int w = getMeasuredWidth();
        final int h = getMeasuredHeight();

        final int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        final int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;

        FrameLayout.LayoutParams params = (LayoutParams) getLayoutParams();
        switch (entity.getDirection()) {
            case LEFT:
            case RIGHT:
                params.topMargin = entity.getTargetY() - h / 2;
                break;
            case ABOVE:
                setArrowOffset(params.leftMargin, Gravity.BOTTOM | Gravity.LEFT);
                getImageView().setVisibility(VISIBLE);
                break;
            case BELOW:
                setArrowOffset(params.leftMargin, Gravity.TOP | Gravity.LEFT);
                getImageView().setVisibility(VISIBLE);
                break;
        }
        requestLayout();
    }

    /**
     * Width matches the parent and height wraps, and margins push the bubble toward the target.
     * LEFT ends the bubble at the target, so parent width 1080 with targetX 700 gives rightMargin
     * 380. RIGHT starts it at targetX. ABOVE replaces the gravity with BOTTOM and sets a bottom
     * margin from the parent height, so the bottom edge sits at targetY. BELOW puts the top edge
     * at targetY.
     */
    public void setInitialMargins(View parent) {
        FrameLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int w = parent.getMeasuredWidth();
        final int h = parent.getMeasuredHeight();

        params.gravity = Gravity.TOP | Gravity.LEFT;
        switch (entity.getDirection()) {
            case LEFT:
                params.leftMargin = getContext().getResources().getDimensionPixelSize(R.dimen.margin_bubble_left);
                params.rightMargin = w - entity.getTargetX();
                break;

            case RIGHT:
                params.leftMargin = entity.getTargetX();
                params.rightMargin = getContext().getResources().getDimensionPixelSize(R.dimen.margin_bubble_right);
                break;
            case ABOVE:
                params.bottomMargin = h - entity.getTargetY();
                params.gravity = Gravity.BOTTOM;
                params.leftMargin = getContext().getResources().getDimensionPixelSize(R.dimen.margin_bubble_left);
                params.rightMargin = getContext().getResources().getDimensionPixelSize(R.dimen.margin_bubble_right);
                break;
            case BELOW:
                params.gravity = Gravity.TOP;
                params.topMargin = entity.getTargetY();
                params.leftMargin = getContext().getResources().getDimensionPixelSize(R.dimen.margin_bubble_left);
                params.rightMargin = getContext().getResources().getDimensionPixelSize(R.dimen.margin_bubble_right);
                break;
        }
        setLayoutParams(params);
    }

    /**
     * Centres the arrow on targetX in the bubble's own coordinates, then clamps it inside the
     * bubble. With targetX 300, bubble left margin 40 and a 60 px arrow, the margin is 300 - 40 -
     * 30 = 230. A negative result becomes 0, and one past the bubble width minus the arrow width
     * is pulled back to that edge.
     */
    private void setArrowOffset(int bubbleLeftMargin, int gravity) {
        ImageView arrowView = getImageView();
        LayoutParams arrowParams = (LayoutParams) arrowView.getLayoutParams();
        arrowParams.leftMargin = entity.getTargetX() - bubbleLeftMargin - arrowView.getMeasuredWidth() / 2;
        arrowParams.gravity = gravity;
        if (arrowParams.leftMargin < 0)
            arrowParams.leftMargin = 0;
        if (arrowParams.leftMargin > getMeasuredWidth() - arrowView.getMeasuredWidth())
            arrowParams.leftMargin = getMeasuredWidth() - arrowView.getMeasuredWidth();
        arrowView.setLayoutParams(arrowParams);
        arrowView.requestLayout();
    }

    private int getArrowResource() {
        return bubbleResource.getArrowResource();
    }

    public int getDrawableResourceId() {
        return bubbleResource.getBackgroundResource();
    }

    /**
     * Inflated with no root and attachToRoot false, so the caller must add the returned view
     * itself. The parent only supplies the context and the measured size.
     */
    public static View getBubble(final ViewGroup parent, final FtueEntity entity, String info) {
        final LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        BubbleMessageView bubbleMessageView = (BubbleMessageView) inflater.inflate(R.layout.ftue_bubble, null, false);
        bubbleMessageView.init(entity, info);
        bubbleMessageView.setInitialMargins(parent);
        return bubbleMessageView;
    }

}
