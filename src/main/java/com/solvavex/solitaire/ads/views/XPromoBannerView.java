/*
 * A FrameLayout that shows a cross-promotion banner. Callers give it a target package, a click
 * listener, and either an image or a layout resource. setLayoutResId picks one of two message
 * strings for the layout's txtMessage1 text depending on whether the target package is installed,
 * so setTargetPackageName should be called before it.
 */
package com.solvavex.solitaire.ads.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvavex.android.util.Utils;
import com.solvavex.solitaire.R;

public class XPromoBannerView extends FrameLayout {

    private String targetPackageName;

    public XPromoBannerView(Context context) {
        super(context);
    }

    public XPromoBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XPromoBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void init() {

    }

    public void setTargetPackageName(String targetPackageName) {
        this.targetPackageName = targetPackageName;
    }

    public void setListener(OnClickListener listener) {
        setOnClickListener(listener);
    }


    /**
     * Each call adds another ImageView over any existing children instead of replacing them; it
     * fills the width, wraps its height and scales the image to fit inside without cropping.
     */
    public void setImageResId(int resId) {
        ImageView imageView = new ImageView(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setImageResource(resId);
        addView(imageView, params);
    }

    public void setLayoutResId(int resId, String package_installed, String package_not_installed) {

        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the parent with attachToRoot false inflates without attaching; the view
        // is added below with match-parent params.
        View view = vi.inflate(resId, this, false);
        TextView tvMsg1 = (TextView) view.findViewById(R.id.txtMessage1);

        // If the layout has no txtMessage1 view, no message is set and the layout is added
        // unchanged.
        if ((tvMsg1 != null) && (Utils.isPackageInstalled(getContext(), targetPackageName))) {
            tvMsg1.setText(package_installed);
        } else {
            if (tvMsg1 != null) tvMsg1.setText(package_not_installed);
        }
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(view);

    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

    }
}
