/*
 * A RelativeLayout subclass that adds no behaviour of its own; each of its three constructors only
 * passes its arguments on to the matching RelativeLayout constructor.
 */
package com.solvavex.solitaire.worldtour.ui.view.slice;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SliceHolderView extends RelativeLayout {

    public SliceHolderView(Context context) {
        super(context);
    }

    public SliceHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SliceHolderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
