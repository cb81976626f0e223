package com.solvavex.solitaire.tourney.avatar.handler;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Callback;

/**
 * A player's picture: a default drawable, a Facebook picture or a downloaded opponent image.
 */
public interface IAvatar {

    enum ProfileSize {
        small,
        large
    }

    /**
     * Screen density class of the avatar images: high above 1.5 (the 500 and 130 pixel images),
     * normal otherwise (250 and 60).
     */
    enum Density {
        high,
        normal;

        public static Density get(Context context) {
            return context.getResources().getDisplayMetrics().density > 1.5f ? high : normal;
        }
    }

    Drawable getDrawable();

    boolean hasAvatar();

    void load(ImageView imageView, Callback callback);
}
