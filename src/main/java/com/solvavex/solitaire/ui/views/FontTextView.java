/*
 * TextView that picks one of two bundled fonts the same way as the buttons: a bold typeface from
 * the layout gets one face, anything else gets the other. The chosen face is kept in tf so that
 * setTextSize can put it back. Constructors that receive attributes go through init(attrs), which
 * ignores them and calls init.
 */
package com.solvavex.solitaire.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.solvavex.solitaire.ui.Typefaces;

public class FontTextView extends TextView {


    public FontTextView(Context context) {
        super(context);
        init();
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }


    /**
     * Null until init has run; while it is null, setTextSize passes the size straight to the
     * superclass.
     */
    Typeface tf;

    protected void init() {
        if (getTypeface()!=null && getTypeface().isBold()) {
            tf= Typefaces.get(getContext(), "berlin-sans-fb-demi-bold.ttf");
        } else {
            tf = Typefaces.get(getContext(), "neutra-text-demi-alt.otf");
        }
        setTypeface(tf);
    }

    protected void init(AttributeSet attrs) {
        init();
    }

    @Override
    public void setTextSize(float size) {
        if( tf != null ) {
            // size is applied with the default typeface, then the custom one is restored
            setTypeface(Typeface.DEFAULT);
            super.setTextSize(size);
            // Restoring tf here means the view always ends a size change with its custom font, not
            // the default one.
            setTypeface(tf);
        } else {
            super.setTextSize(size);
        }
    }
}
