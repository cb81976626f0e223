/*
 * A SpecialFontTextView that uses the buttonStyle theme attribute as its default style unless a
 * caller passes its own; init only defers to the parent.
 */
package com.solvavex.solitaire.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import com.solvavex.solitaire.R;

public class SpecialFontButton extends SpecialFontTextView {

    public SpecialFontButton(Context context) {
        // The one- and two-argument constructors pass buttonStyle as defStyleAttr; the
        // three-argument one passes the caller's value instead.
        super(context, null, R.attr.buttonStyle);
    }

    public SpecialFontButton(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.buttonStyle);
    }

    public SpecialFontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(AttributeSet attrs) {
        super.init(attrs);
    }
}
