/*
 * RelativeLayout that, while disabled, claims every touch event before its children see it, so
 * nothing inside can be tapped. While enabled it defers to RelativeLayout's normal interception.
 */
package com.solvavex.solitaire.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class InterceptRelativeLayout extends RelativeLayout {

    public InterceptRelativeLayout(Context context) {
        super(context);
    }

    public InterceptRelativeLayout(Context context,
                                   AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptRelativeLayout(Context context,
                                   AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!this.isEnabled()) {
            // Intercepting sends the rest of the gesture to this layout's own onTouchEvent instead
            // of to any child.
            return true; //disables click events
        }
        return super.onInterceptTouchEvent(ev);

    }

}
