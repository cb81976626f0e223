/*
 * Builds its children in code from custom attributes rather than from nested XML: an optional
 * inner layout is inflated, an optional background frame is made to hold it, and a left spill
 * image and a right inside image are placed around it. init reads the resource ids and the
 * declared height, then setResources creates and adds the views in a fixed order. onMeasure then
 * shifts the background right by half the left spill's width and pads the inner layout to match.
 * Each piece whose id is 0 is skipped.
 */
package com.solvavex.solitaire.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvavex.solitaire.R;

/**
 * Adds a spill effect to any arbitrary layout.
 * The manner in which this is laid out changes depending on whether there is a background inside.
 */
public class SpillLayout extends RelativeLayout {
    /**
     * Resource ids read from the custom attributes; 0 means the attribute was absent.
     */
    int imgSpillLeftId;
    int imgSpillRightId;
    int imgInsideLeftId;
    int imgInsideRightId;
    int spillBackgroundId;
    int layoutInside;

    /* Some can be moved and used inside the background */
    FrameLayout mBackground;
    ImageView imgSpillLeft;
    View mLayoutInside;

    /**
     * Half the measured width of the left spill image, used as the background's left margin and as
     * the inner layout's right padding.
     */
    int mLeftOffset;

    /* The height can be adjusted in xml */
    int mParentHeightAttr = ViewGroup.LayoutParams.WRAP_CONTENT;

    public SpillLayout(@NonNull Context context) {
        super(context);
        init(null);
    }

    public SpillLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SpillLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * init reads layout_height as index 3 of this array, so the order of entries must stay as is;
     * obtainStyledAttributes also expects these ids in ascending order.
     */
    int[] attrsArray = new int[]{
            android.R.attr.id,
            android.R.attr.background,
            android.R.attr.layout_width,
            android.R.attr.layout_height
    };

    public void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SpillLayout, 0, 0);
            imgInsideLeftId = a.getResourceId(R.styleable.SpillLayout_imgInsideLeft, 0);
            imgInsideRightId = a.getResourceId(R.styleable.SpillLayout_imgInsideRight, 0);
            imgSpillRightId = a.getResourceId(R.styleable.SpillLayout_imgSpillRight, 0);
            imgSpillLeftId = a.getResourceId(R.styleable.SpillLayout_imgSpillLeft, 0);
            spillBackgroundId = a.getResourceId(R.styleable.SpillLayout_spillBackground, 0);
            layoutInside = a.getResourceId(R.styleable.SpillLayout_layoutInside, 0);
            a.recycle();

            /* Get the height attribute */
            TypedArray s1 = getContext().obtainStyledAttributes(attrs, attrsArray);

            try {
                // A fixed pixel height replaces WRAP_CONTENT for the background; a value that
                // cannot be read as a dimension throws, the exception is ignored, and WRAP_CONTENT
                // stays.
                mParentHeightAttr = s1.getDimensionPixelSize(3, ViewGroup.LayoutParams.WRAP_CONTENT);
            } catch (Exception e) {
                // Ignore
            }
            s1.recycle();
        }

        // Runs from every constructor, so the child views exist before the first measure.
        setResources();
    }

    private void setResources() {
        // Prevent layout editor from messing up the layout
        if (isInEditMode())
            return;

        if (layoutInside != 0) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the XML root's own layout params are not applied; it is
            // only attached if a background frame is created below.
            mLayoutInside = inflater.inflate(layoutInside, null, false);
        }

        if (spillBackgroundId != 0) {
            mBackground = new FrameLayout(getContext());
            mBackground.setBackgroundResource(spillBackgroundId);
            // Full width, with the height read from XML, centered vertically in this layout.
            LayoutParams bkgParams = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mParentHeightAttr);
            bkgParams.addRule(RelativeLayout.CENTER_VERTICAL);
            if (mLayoutInside != null)
                mBackground.addView(mLayoutInside);
            addView(mBackground, bkgParams);
        }

        if (imgSpillLeftId != 0) {
            imgSpillLeft = new ImageView(getContext());
            imgSpillLeft.setImageResource(imgSpillLeftId);
            LayoutParams lef = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lef.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lef.addRule(RelativeLayout.CENTER_VERTICAL);
            // Added after the background, so it draws over the background's left edge.
            addView(imgSpillLeft, lef);
        }

        if (imgInsideRightId != 0) {
            ImageView insideRight = new ImageView(getContext());
            insideRight.setImageResource(imgInsideRightId);
            // With a background the image sits at the right edge inside the frame; otherwise at
            // the right edge of this layout.
            if (mBackground != null) {
                FrameLayout.LayoutParams lon = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lon.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                lon.rightMargin = 0;
                mBackground.addView(insideRight, lon);
            } else {
                LayoutParams lon = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lon.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lon.addRule(RelativeLayout.CENTER_VERTICAL);
                lon.rightMargin = 0;
                addView(insideRight, lon);
            }
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only runs when both the background and the left spill exist; e.g. a 40px wide spill
        // gives the background a 20px left margin and the inner layout 20px of right padding.
        if (mBackground != null && imgSpillLeft != null) {
            mLeftOffset = imgSpillLeft.getMeasuredWidth() / 2;
            LayoutParams lp = (LayoutParams) mBackground.getLayoutParams();
            lp.leftMargin = mLeftOffset;

            /* Balance the left spill offset with right padding on the inner layout */
            if (mLayoutInside != null)
                mLayoutInside.setPadding(mLayoutInside.getPaddingLeft(), mLayoutInside.getPaddingTop(), mLeftOffset, mLayoutInside.getPaddingBottom());
        }
    }
}
