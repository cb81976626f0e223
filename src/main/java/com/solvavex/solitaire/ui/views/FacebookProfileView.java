/*
 * Shows a user's avatar image and, once a name TextView is attached, that user's name. Users who
 * are not Facebook-connected get a built-in placeholder image and the anonymous player name. Each
 * constructor calls init, which assigns a freshly built User outside the layout editor. Every
 * later change through setUser or setProfileSize calls refresh, which updates both the image and
 * the name. setNameTextView can attach the label at any time; it updates only the text through
 * refreshName, so the avatar is not reloaded.
 */
package com.solvavex.solitaire.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvavex.solitaire.R;
import com.solvavex.solitaire.models.User;
import com.solvavex.solitaire.tourney.avatar.handler.IAvatar;
import com.solvavex.solitaire.tourney.avatar.handler.UserAvatarHandler;

public class FacebookProfileView extends ImageView {

    private User user;
    private IAvatar.ProfileSize profileSize = IAvatar.ProfileSize.small;

    public FacebookProfileView(Context context) {
        super(context);
        init();
    }

    public FacebookProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FacebookProfileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        // In the layout editor no User is built, so user stays null and the view keeps whatever
        // image the XML gives it.
        if (isInEditMode()) {
            return;
        }
        setUser(new User(getContext()));

    }

    public void setUser(User user) {
        this.user = user;
        refresh();
    }

    public void refresh() {
        if (user != null && user.isFacebookConnected()) {
            // The handler is built with the current profile size, so setProfileSize stores the
            // size before calling refresh, and the next load uses it.
            new UserAvatarHandler(user, this.getContext(), getProfileSize()).load(FacebookProfileView.this, null);
            setName(user.getName());
        } else {
            setImageResource(R.drawable.avatar_player);
            setName(getResources().getString(R.string.player_name_anonymous));
        }

    }

    private void refreshName() {
        if (user != null && user.isFacebookConnected()) {
            setName(user.getName());
        } else {
            setName(getResources().getString(R.string.player_name_anonymous));
        }

    }

    private void setName(String name) {
        // Until setNameTextView is called txtName is null, and names passed here are dropped
        // without effect.
        if (txtName != null) {
            txtName.setText(name);
        }
    }

    private TextView txtName;

    public void setNameTextView(TextView aTxtName) {
        txtName = aTxtName;
        refreshName();
    }

    public User getUser() {
        return user;
    }

    public IAvatar.ProfileSize getProfileSize() {
        return profileSize;
    }

    public void setProfileSize(IAvatar.ProfileSize profileSize) {
        this.profileSize = profileSize;
        refresh();
    }
}
