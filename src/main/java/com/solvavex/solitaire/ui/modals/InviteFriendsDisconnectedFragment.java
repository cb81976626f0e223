/*
 * Shows a Facebook prompt for inviting friends and leads the user through login, then the friends
 * permission, then closes itself. Both Facebook buttons share one listener that starts the next
 * missing step. After a login succeeds, or on resume while connected, onLoginStatusChanged
 * requests permissions once, shows the login container if they are still missing on a later check,
 * and closes the screen once they are granted. Two flags keep the request and the close from
 * repeating.
 */
package com.solvavex.solitaire.ui.modals;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.social.facebook.FacebookHelper;
import com.solvavex.solitaire.social.facebook.FacebookInviteFriends;

import net.zenvevik.android.utils.Logger;

public class InviteFriendsDisconnectedFragment extends FacebookConnectFragment {


    /**
     * Picks the first missing step: log in when not connected, ask for permissions when connected
     * without them, and otherwise close because nothing is left to do.
     */
    View.OnClickListener onFacebookClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(!isFacebookConnected()){
                facebookLogin();
            } else if (!hasPermissions()) {
                FacebookInviteFriends.requestPermissions(getNavManager(), AccessToken.getCurrentAccessToken());
            } else {
                onBackPressed();
            }



        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_invite_friends_disconnected;
    }

    @Override
    public String getScreenName() {
        return "Invite Friends Disconnected";
    }

    private boolean isFacebookConnected(){
        // With no navigation manager this counts as disconnected, so a click leads to login.
        if(getNavManager() == null){
            return false;
        }
        return getNavManager().getUser_2().isFacebookConnected();
    }

    private boolean hasPermissions(){
        if(getNavManager() == null){
            return false;
        }
        return FacebookInviteFriends.hasPermissions(getNavManager());
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {


        findViewById(R.id.btnFbConnect).setOnClickListener(onFacebookClick);
        findViewById(R.id.btnFbMessage).setOnClickListener(onFacebookClick);
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }


    @Override
    public void onActivityCreated(Bundle savedState){
        super.onActivityCreated(savedState);






    }

    /**
     * Cleared by facebookLogin, so each new login gets one permission request before the login
     * container is shown again.
     */
    private boolean permissionRequested = false;

    /**
     * Keeps a later resume or login callback from closing the screen a second time once
     * permissions are present.
     */
    private boolean autoClosedScreen = false;

    private void onLoginStatusChanged(){


        boolean hasPerms = hasPermissions();
        Logger.d("hasPermissions " + hasPerms + " permissionRequested " + permissionRequested);
        // For example, the first check without permissions sends the request, and a second check
        // that still lacks them, such as a resume after the user declined, shows the login
        // container with its message.
        if(!hasPerms) {
            if(!permissionRequested){
                permissionRequested = true;
                FacebookInviteFriends.requestPermissions(getNavManager(), AccessToken.getCurrentAccessToken());
            } else {
                showLogin(true);
            }

        } else {
            if(!autoClosedScreen) {
                autoClosedScreen = true;
                onBackPressed();
            }
        }

    }

    private void showLogin(boolean show){
        // The login callback can arrive after the view is gone, so this does nothing unless the
        // fragment is attached and has a view.
        if(!isAdded() || getView() == null){
            return;
        }

        if(show) {
            findViewById(R.id.containerLogin).setVisibility(View.VISIBLE);
            findViewById(R.id.txtMessage2, TextView.class).setText(R.string.invite_disconnected_2);


        } else   {
            findViewById(R.id.containerLogin).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void facebookLogin(){
        permissionRequested = false;
        showLogin(false);
        // Registered before the login starts, so a success reaches onLoginStatusChanged.
        setListener(new FacebookHelper.FacebookConnectListener() {
            @Override
            public void onSuccess() {
                onLoginStatusChanged();
            }
        });
        super.facebookLogin();
    }


    /**
     * This layout has no prompt views; after a login the listener above closes the screen or asks
     * for the friends permission.
     */
    @Override
    public void showSuccess(){
    }

    @Override
    public void showClaimedSuccess(){
    }

    @Override
    public void showError(){
        // Hides the spinner and shows the login container with an error text, so the user can try
        // again.
        if(getView() != null) {
            findViewById(R.id.txtMessage2, TextView.class).setText(R.string.fb_connect_error);
            findViewById(R.id.imgLoading).setVisibility(View.INVISIBLE);
            findViewById(R.id.containerLogin).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shown as a navigation modal, not in the dialog layer that the inherited back handling hides,
     * so back, close and the login that grants the friends permission end its navigation step.
     */
    @Override
    public boolean onBackPressed() {
        onClose();
        return true;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Once connected, check permissions again
        if(getNavManager().getUser_2().isFacebookConnected()) {
            // Returning from the permission request lands here, so the result is checked again.
            onLoginStatusChanged();
        }

    }



}
