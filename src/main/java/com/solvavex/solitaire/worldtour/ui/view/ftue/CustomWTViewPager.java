/*
 * ViewPager whose touch handling can be turned off: while the flag is false, both touch handlers
 * return false without calling ViewPager's, so drags neither move the pages nor are intercepted
 * from child views.
 */
package com.solvavex.solitaire.worldtour.ui.view.ftue;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager of the world-tour tutorial. While swiping is disabled, touches do not move the pages.
 */
public class CustomWTViewPager extends ViewPager {
    /**
     * Starts true, so the pager behaves like a plain ViewPager until setPageSwippingEnabled(false)
     * is called.
     */
    private boolean pageSwippingEnabled = true;

    public CustomWTViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageSwippingEnabled(boolean enabled) {
        this.pageSwippingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pageSwippingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pageSwippingEnabled && super.onTouchEvent(event);
    }
}
