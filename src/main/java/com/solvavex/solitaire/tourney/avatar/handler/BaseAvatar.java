/*
 * Supplies a fallback avatar for a player: the drawable is a bundled resource chosen by whether
 * the player is the local User or an opponent and by the requested ProfileSize. load puts it on
 * the ImageView at once and never calls the callback. The context is held weakly, so
 * getDefaultDrawable needs it to still be alive when called. A subclass can override getDrawable,
 * load and hasAvatar to show real pictures instead.
 */
package com.solvavex.solitaire.tourney.avatar.handler;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.solvavex.solitaire.R;
import com.solvavex.solitaire.models.Player;
import com.solvavex.solitaire.models.User;
import com.squareup.picasso.Callback;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class BaseAvatar implements IAvatar {

    public static final int DEFAULT_AVATAR_OPPONENT_SMALL = R.drawable.avatar_opponent;
    public static final int DEFAULT_AVATAR_OPPONENT_LARGE = R.drawable.avatar_opponent_large;
    public static final int DEFAULT_AVATAR_PLAYER_SMALL = R.drawable.avatar_player;
    public static final int DEFAULT_AVATAR_PLAYER_LARGE = R.drawable.avatar_player_large;

    /**
     * Weak so the avatar does not keep a context alive; getContext returns null once it has been
     * collected.
     */
    private WeakReference<Context> mContext;
    protected Player player;

    public ProfileSize getSize() {
        return size;
    }

    public void setSize(ProfileSize size) {
        this.size = size;
    }

    ProfileSize size;

    public BaseAvatar(Player player, Context context, ProfileSize size) {
        mContext = new WeakReference<Context>(context);
        this.player = player;
        this.size = size;
    }

    protected Context getContext() {
        return mContext.get();
    }

    @Override
    public Drawable getDrawable() {
        return getDefaultDrawable();
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public boolean hasAvatar() {
        return false;
    }

    public Drawable getDefaultDrawable() {
        int resId;
        // Example: a User at ProfileSize.large gets DEFAULT_AVATAR_PLAYER_LARGE, while any other
        // Player at a size other than large gets DEFAULT_AVATAR_OPPONENT_SMALL.
        if (player instanceof User) {
            resId = size == ProfileSize.large ? DEFAULT_AVATAR_PLAYER_LARGE : DEFAULT_AVATAR_PLAYER_SMALL;
        } else {
            resId = size == ProfileSize.large ? DEFAULT_AVATAR_OPPONENT_LARGE : DEFAULT_AVATAR_OPPONENT_SMALL;
        }
        return getContext().getResources().getDrawable(resId);
    }

    @Override
    public void load(ImageView imageView, Callback callback) {
        imageView.setImageDrawable(getDrawable());
    }


    /**
     * Large gives avatar_500 on high density and avatar_250 otherwise, small gives avatar_130 or
     * avatar_60; any other size keeps plain "avatar", and a null size throws NullPointerException
     * in the switch.
     */
    public static String getDirName(Density density, ProfileSize size) {
        String name = "avatar";
        String suffix;
        switch (size) {
            case large:
                suffix = density == Density.high ? "_500" : "_250";
                name = String.format(Locale.US, "%s%s", "avatar", suffix);
                break;
            case small:
                suffix = density == Density.high ? "_130" : "_60";
                name = String.format(Locale.US, "%s%s", "avatar", suffix);
                break;

        }
        return name;
    }
}
