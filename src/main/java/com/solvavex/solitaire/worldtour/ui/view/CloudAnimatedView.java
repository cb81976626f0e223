/*
 * Builds a cloud band that lies over the World Tour map list. Two horizontal strips each hold two
 * tiles of the same cloud image, with a bold centred text view drawn on top. attachView sizes
 * everything from the list's width, keeping the cloud bitmap's aspect ratio. It then adds this
 * view to the list and measures it with exact sizes. animateClouds slides the two strips in
 * opposite directions by half their measured width. It therefore has to run after attachView;
 * before that the strips have no measured width and do not move.
 */
package com.solvavex.solitaire.worldtour.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvavex.solitaire.R;
import com.solvavex.solitaire.ui.views.FontTextView;
import com.solvavex.solitaire.worldtour.ui.view.map.MultiLayerListView;

public class CloudAnimatedView extends FrameLayout {

    /**
     * Set in attachView to the list width; each strip is twice this wide.
     */
    int cloudWidth;

    /**
     * Derived in attachView from cloudWidth and the bitmap's aspect ratio.
     */
    int cloudHeight;

    LinearLayout cloudLeft, cloudRight;

    TextView cloudText;

    /**
     * Each entry becomes one equally weighted tile. With two tiles in a strip twice the list
     * width, each tile is exactly one list width wide.
     */
    int[] cloudResourcesLeft = new int[] {R.drawable.bitmap_clouds_up, R.drawable.bitmap_clouds_up};

    int[] cloudResourcesRight = new int[] {R.drawable.bitmap_clouds_up, R.drawable.bitmap_clouds_up};

    /**
     * Together with CLOUD_HEIGHT, used only as an aspect ratio for scaling the band to the list
     * width.
     */
    private static final float CLOUD_WIDTH = 1920;

    private static final float CLOUD_HEIGHT = 328;

    /**
     * The holder is 1.4 times the cloud height, so the top and bottom strips overlap. With
     * cloudHeight 100, the holder is 140, the top strip covers 0 to 100 and the bottom strip
     * covers 40 to 140.
     */
    private static final float CLOUD_HOLDER_HEIGHT_FACTOR = 1.4f;

    public CloudAnimatedView(Context context) {
        super(context);
        init();
    }

    public CloudAnimatedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CloudAnimatedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Children are added as left strip, right strip, then text. FrameLayout draws later children
     * above earlier ones, so the text sits over both strips.
     */
    private void init() {
        cloudLeft = new LinearLayout(getContext());
        cloudLeft.setOrientation(LinearLayout.HORIZONTAL);
        cloudLeft.setId(R.id.worldTourCLoudLeft);
        addCloudViews(cloudLeft, cloudResourcesLeft);
        FrameLayout.LayoutParams cloudLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        cloudLeft.setLayoutParams(cloudLayoutParams);
        addView(cloudLeft, cloudLayoutParams);

        cloudRight = new LinearLayout(getContext());
        cloudRight.setOrientation(LinearLayout.HORIZONTAL);
        cloudRight.setId(R.id.worldTourCloudRight);
        addCloudViews(cloudRight, cloudResourcesRight);
        FrameLayout.LayoutParams cloudLayoutParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        cloudRight.setLayoutParams(cloudLayoutParams2);
        addView(cloudRight, cloudLayoutParams2);

        cloudText = new FontTextView(getContext());
        cloudText.setText("");
        cloudText.setId(R.id.worldTourCloudText);
        cloudText.setGravity(Gravity.CENTER);
        cloudText.setTextColor(getResources().getColor(R.color.cloud_text));
        cloudText.setTypeface(cloudText.getTypeface(), Typeface.BOLD);
        cloudText.setTextSize(20);
        FrameLayout.LayoutParams cloudTextLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        cloudText.setLayoutParams(cloudTextLayoutParams);
        addView(cloudText, cloudTextLayoutParams);
    }

    private void addCloudViews(LinearLayout clouds, int[] cloudResourcesUp) {
        for (int i = 0; i < cloudResourcesUp.length; i++) {
            View view = new View(clouds.getContext());
            LinearLayout.LayoutParams cloudViewsLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Equal weights split the strip's width evenly between its tiles.
            cloudViewsLayoutParams.weight = 1f;
            view.setBackgroundResource(cloudResourcesUp[i]);
            clouds.addView(view, cloudViewsLayoutParams);
        }
    }

    /**
     * Sizes and attaches the band. A list 1080 wide gives cloudHeight = 1080 / 1920 * 328 = 184.5,
     * truncated to 184. Each strip becomes 2160 x 184, and the holder is measured at 2160 x
     * (int)(184 * 1.4) = 257.
     */
    public void attachView(MultiLayerListView multiLayerListView) {
        cloudWidth = multiLayerListView.getWidth();
        cloudHeight = (int) (multiLayerListView.getWidth() / CLOUD_WIDTH * CLOUD_HEIGHT);
        ViewGroup.LayoutParams cloudLayoutParams =  getLayoutParams();
        // Falls back to wrap_content params when this view has none yet.
        if (cloudLayoutParams == null) {
            cloudLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The casts rely on init having given each child FrameLayout.LayoutParams.
        FrameLayout.LayoutParams leftParams = (FrameLayout.LayoutParams)getCloudLeft().getLayoutParams();
        leftParams.width = cloudWidth * 2;
        leftParams.height = cloudHeight;
        leftParams.gravity = Gravity.TOP;
        getCloudLeft().setLayoutParams(leftParams);

        FrameLayout.LayoutParams rightParams = (FrameLayout.LayoutParams)getCloudRight().getLayoutParams();
        rightParams.width = cloudWidth * 2;
        rightParams.height = cloudHeight;
        rightParams.gravity = Gravity.BOTTOM;
        getCloudRight().setLayoutParams(rightParams);

        FrameLayout.LayoutParams textCloudParams = (FrameLayout.LayoutParams) getCloudText().getLayoutParams();
        textCloudParams.width = cloudWidth;
        textCloudParams.height = cloudHeight;
        // The text spans one list width from the left edge, centred vertically in the holder.
        textCloudParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        getCloudText().setLayoutParams(textCloudParams);


        // An index of -1 appends this view to the list. The exact measure that follows gives the
        // strips the measured width that CloudAnimationHelper uses for its slide distance.
        multiLayerListView._addViewInLayout(this, -1, cloudLayoutParams, true);
        measure(MeasureSpec.makeMeasureSpec(2 * cloudWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int)(cloudHeight * CLOUD_HOLDER_HEIGHT_FACTOR), MeasureSpec.EXACTLY));
    }

    public LinearLayout getCloudLeft() {
        return cloudLeft;
    }

    public LinearLayout getCloudRight() {
        return cloudRight;
    }

    public TextView getCloudText() {
        return cloudText;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * The strips get opposite direction signs, so they drift against each other.
     */
    public void animateClouds() {
        CloudAnimationHelper.animateClouds(getCloudLeft(), -1);
        CloudAnimationHelper.animateClouds(getCloudRight(), 1);
    }
}
