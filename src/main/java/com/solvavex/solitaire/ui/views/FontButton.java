/*
 * Button that replaces its typeface at construction with one of two bundled fonts. If the layout
 * gave it a bold typeface it gets "berlin-sans-fb-demi-bold.ttf"; any other case, including no
 * typeface at all, gets "neutra-text-demi-alt.otf". Fonts are fetched by asset name through
 * Typefaces.get.
 */
package com.solvavex.solitaire.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import com.solvavex.solitaire.ui.Typefaces;

public class FontButton extends BaseButton {
    public FontButton(final Context context) {
        super(context);
        init();
    }

    public FontButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FontButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        if (getTypeface() != null && getTypeface().isBold()) {
            setTypeface(Typefaces.get(getContext(), "berlin-sans-fb-demi-bold.ttf"));
        } else {
            setTypeface(Typefaces.get(getContext(), "neutra-text-demi-alt.otf"));
        }
    }

    /**
     * Ignores the attributes and applies the same font choice as init().
     */
    protected void init(AttributeSet attrs) {
        init();
    }

}
