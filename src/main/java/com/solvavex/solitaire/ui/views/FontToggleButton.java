/*
 * Toggle button with the same two-font choice as FontButton. It also records the last resource id
 * passed to setBackgroundResource, so getBackgroundId can report it for BaseView. Backgrounds set
 * through any other method leave the stored id unchanged. The id is 0 until setBackgroundResource
 * is first called.
 */
package com.solvavex.solitaire.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import com.solvavex.solitaire.ui.Typefaces;

public class FontToggleButton extends BaseToggleButton implements BaseView {


    public FontToggleButton(Context context) {
        super(context);
        init();
    }

    public FontToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FontToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Private here, unlike in the other font views, so subclasses cannot override the font choice.
     */
    private void init() {

            if (getTypeface()!=null && getTypeface().isBold()) {
                setTypeface(Typefaces.get(getContext(), "berlin-sans-fb-demi-bold.ttf"));
            } else {
                setTypeface(Typefaces.get(getContext(), "neutra-text-demi-alt.otf"));
            }



    }

    private int bgId;

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        bgId = resid;
    }

    @Override
    public int getBackgroundId() {
        return bgId;
    }
}
