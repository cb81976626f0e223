/*
 * Loads a player's profile picture from a Facebook profile-picture URL into an ImageView through
 * Picasso. Until the image arrives it shows either a caller-set placeholder resource or the base
 * class's default avatar. The requested pixel size comes from ProfileSize and the screen density.
 */
package com.solvavex.solitaire.tourney.avatar.handler;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.solvavex.solitaire.models.Player;
import com.solvavex.solitaire.social.facebook.FacebookHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class UserAvatarHandler extends BaseAvatar {
    /**
     * Zero means no placeholder was set, since 0 is never a valid Android resource id.
     */
    private int placeHolderResId = 0;

    public UserAvatarHandler(Player player, Context context, ProfileSize size) {
        super(player, context, size);
    }

    public void setPlaceholderResId(int placeHolderResId) {
        this.placeHolderResId = placeHolderResId;
    }

    @Override
    public Drawable getDrawable() {
        return super.getDrawable();
    }

    @Override
    public void load(ImageView imageView, Callback callback) {
        if (placeHolderResId != 0) {
            Picasso.with(getContext()).load(getUri()).placeholder(placeHolderResId).into(imageView, callback);

        } else {
            Picasso.with(getContext()).load(getUri()).placeholder(getDrawable()).into(imageView, callback);
        }
    }


    private Uri getUri() {
        if (size == ProfileSize.large) {
            return getLargeUri(getContext(), player.getFacebookId());
        } else {
            return getSmallUri(getContext(), player.getFacebookId());
        }
    }

    /**
     * The square size is 130 when density exceeds 1.5 and 60 otherwise; e.g. density 2.0 asks for
     * 130x130, while exactly 1.5 falls to 60.
     */
    private Uri getSmallUri(Context c, String facebookId) {
        float d = c.getResources().getDisplayMetrics().density;
        Uri uri = Uri.parse(FacebookHelper.getProfilePictureUrl(c, facebookId, d > 1.5f ? 130 : 60, d > 1.5f ? 130 : 60));
        return uri;
    }

    /**
     * Same density rule as the small size, choosing 500 or 250 pixels.
     */
    private Uri getLargeUri(Context c, String facebookId) {
        float d = c.getResources().getDisplayMetrics().density;
        Uri uri = Uri.parse(FacebookHelper.getProfilePictureUrl(c, facebookId, d > 1.5f ? 500 : 250, d > 1.5f ? 500 : 250));
        return uri;
    }

    @Override
    public boolean hasAvatar() {
        return true;
    }
}
