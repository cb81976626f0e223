/*
 * A LinearLayout for the city layer whose one change is toString: it returns the tag's string when
 * a tag is set, else the default, so logged city views show their tag.
 */
package com.solvavex.solitaire.worldtour.ui.view.city;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CityView extends LinearLayout {

    public CityView(Context context) {
        super(context);
    }

    public CityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CityView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public String toString() {
        if(getTag() != null){
            return getTag().toString();
        }else
            return super.toString();
    }
}
