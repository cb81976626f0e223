/*
 * Builds a layered profile badge in code. A centred holder contains a hidden outline frame, a flag
 * backdrop, a rounded flag image with a gloss overlay, and a blank avatar under the profile image.
 * Children added later draw over earlier ones. The view's id decides whether the avatar and
 * profile image align to the start or end of their box, so that constructor sets the id before
 * init. setCountry loads a flag drawable by a name built from a number when a feature flag allows
 * it, and setProfileOutline shows or hides the frame.
 */
package com.solvavex.solitaire.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.R;

import java.util.Locale;

import net.zenvevik.android.utils.Logger;

public class ProfileView extends LayedoutRelativeLayout {

    com.makeramen.roundedimageview.RoundedImageView mFlagImage;
    ImageView mProfileImage;
    ImageView mProfileOutline;

    public ProfileView(Context context) {
        super(context);
        init(context);
    }

    public ProfileView(Context context, int id)
    {
        super(context);
        // The id must be set before init, because init reads getId() to choose the image
        // alignment.
        setId(id);
        init(context);
    }

    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ProfileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context) {
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        int imageResource = 0;

        if (attrs != null) {
            // Takes the android:src resource from XML; 0 means none, and the profile image is then
            // left empty.
            imageResource = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
        }
        
        int padding;
        int width =  (int) getResources().getDimension(R.dimen.tourney_tree_profile_width);
        int height = (int) getResources().getDimension(R.dimen.tourney_tree_profile_height);
        int cornerRadius = 0;

        LayoutParams params;

        RelativeLayout holder = new RelativeLayout(context);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(holder, params);

        // Profile Outline
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Added first, so it sits under every later child; those are inset by margins around it.
        mProfileOutline = new ImageView(context);
        mProfileOutline.setVisibility(View.GONE);
        mProfileOutline.setId(R.id.imgProfileOutline);
        holder.addView(mProfileOutline, params);

        // Country Flag Image
        padding = (int) getResources().getDimension(R.dimen.padding_profile_image);
        // The flag backdrop, flag and gloss share this one params object, so all three get the
        // same centred, padding-inset bounds.
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.setMargins(padding, padding, padding, padding);

        ImageView holderBg = new ImageView(context);
        holderBg.setImageResource(R.drawable.bg_holder_flag);
        holderBg.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.addView(holderBg, params);
        
        mFlagImage = new com.makeramen.roundedimageview.RoundedImageView(context);
        cornerRadius = (int) getResources().getDimension(R.dimen.profile_corner_radius);
        mFlagImage.setCornerRadius(cornerRadius);
        mFlagImage.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.addView(mFlagImage, params);

        com.makeramen.roundedimageview.RoundedImageView gloss = new com.makeramen.roundedimageview.RoundedImageView(context);
        gloss.setCornerRadius(cornerRadius);
        gloss.setImageResource(R.drawable.gloss_flag);
        gloss.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.addView(gloss, params);

        // Profile Image
        ImageView bgView = new ImageView(context);
        bgView.setImageResource(R.drawable.avatar_blank);

        mProfileImage = new ImageView(context);
        mProfileImage.setId(R.id.imgProfileImage);
        mProfileImage.setPadding(1, 1, 1, 1);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The avatar and profile image share these params and are inset twice as far as the flag
        // layers.
        params.setMargins(padding * 2, padding * 2, padding * 2, padding * 2);

        int id = getId();
        // Only these ids align images to the start of their box; every other id, including an
        // unset one, aligns them to the end.
        if (id == R.id.imgRound1Player1
                || id == R.id.imgRound1Player2
                || id == R.id.imgRound1Player7
                || id == R.id.imgRound1Player8
                || id == R.id.imgRound2Player1
                || id == R.id.imgRound2Player2
                || id == R.id.imgRound3Player1
                || id == R.id.imgPlayer) {
            mProfileImage.setScaleType(ImageView.ScaleType.FIT_START);
            bgView.setScaleType(ImageView.ScaleType.FIT_START);
        } else {
            mProfileImage.setScaleType(ImageView.ScaleType.FIT_END);
            bgView.setScaleType(ImageView.ScaleType.FIT_END);
        }

        if (imageResource != 0)
            mProfileImage.setImageResource(imageResource);

        // The blank avatar is added before the profile image, so it shows only where the profile
        // image leaves space.
        holder.addView(bgView, params);
        holder.addView(mProfileImage, params);
    }

    public void setCountry(int countryId) {
        if (!Config.enabled(FeatureDef.FT_GUI_TOURNEY_TREE_FLAG)) {
            Logger.d("flags are disabled in tourney tree");
            return;
        }

        final String res = "flag_%d";
        // Example: countryId 42 gives the drawable name "flag_42". Locale.US keeps the digits in
        // ASCII, and getIdentifier returns 0 when no drawable has that name.
        int resId = getResources().getIdentifier(String.format(Locale.US, res, countryId), "drawable", getContext().getPackageName());

        if (resId != 0) {
            mFlagImage.setImageResource(resId);
            mFlagImage.setVisibility(View.VISIBLE);
        } else
            mFlagImage.setVisibility(View.GONE);
    }

    public void setProfileOutline(boolean drawOutline) {
        // Passes local as false, so this overload always leaves the outline hidden.
        setProfileOutline(drawOutline, false);
    }

    /**
     * Set profile outline.
     * @param drawOutline true to draw border around profile image.
     * @param local the border is only shown when this is true as well.
     */
    public void setProfileOutline(boolean drawOutline, boolean local) {
        // Nothing happens if init has not created the views.
        if (mProfileImage == null || mProfileOutline == null)
            return;

        if (drawOutline) {
            if (local) {
                mProfileOutline.setBackgroundResource(R.drawable.frame_player_flag);
                mProfileOutline.setVisibility(View.VISIBLE);
            }
            else {
                mProfileOutline.setVisibility(View.GONE);
            }
        } else
            mProfileOutline.setVisibility(View.GONE);
    }

    public ImageView getImageView() {
        return mProfileImage;
    }
}
