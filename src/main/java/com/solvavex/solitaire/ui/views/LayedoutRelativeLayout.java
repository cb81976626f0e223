/*
 * RelativeLayout that reports through isLayoutDone whether onLayout has run at least once. The
 * flag is set only after the superclass has positioned the children and is never cleared. It
 * therefore says nothing about whether a later layout pass is pending.
 */
package com.solvavex.solitaire.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class LayedoutRelativeLayout extends RelativeLayout {

    boolean layoutDone = false ;

    public LayedoutRelativeLayout(Context context) {
        super(context);
    }

    public LayedoutRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LayedoutRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutDone = true;
    }

    public boolean isLayoutDone() {
        return layoutDone;
    }

}
