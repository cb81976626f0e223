/*
 * Runs a Facebook login inside a confirm dialog and shows the outcome, driven by an integer logic
 * state read through getLogicState and changed with setLogicState. setupUI dispatches on that
 * state. INIT, or any unknown value, starts the login, which moves the state to IDLE. IDLE polls
 * every 500 ms until no login is in progress. The three result states each draw their own screen.
 * The login callback sets the result state, may claim free magic, re-renders, forwards to
 * extraListener and posts UserDetailsPending. Leaving with back posts the configured success or
 * failure action. setParams restores the pending flag, the state and both actions.
 */
package com.solvavex.solitaire.ui.modals;

import android.os.Bundle;
import android.view.View;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.events.UserDetailsChangedEvent;
import com.solvavex.solitaire.events.UserDetailsPending;
import com.solvavex.solitaire.game.events.ConfirmDialogEvent;
import com.solvavex.solitaire.magic.MagicHelper;
import com.solvavex.solitaire.social.facebook.FacebookHelper;
import com.squareup.otto.Subscribe;

public class FacebookConnectFragment extends ConfirmDialogFragment {
    /**
     * Bundle keys that hold enum names of the actions to post when the dialog is left after
     * success or failure.
     */
    public static final String ACTION_SUCCESS="action_success";
    public static final String ACTION_FAILED="action_failed";
    private ConfirmDialogEvent.Action successAction,failedAction;
    public static final String PENDING_FREE_MAGIC="pending_free_magic";
    /**
     * Computed when the login starts; when true, a successful login claims free magic and ends in
     * the claimed-success state. It is saved to the instance state so setParams can restore it.
     */
    boolean pendingFreeMagic=false;
    /**
     * Default no-op listener. setListener replaces it, and the login callback forwards every
     * success and failure to it.
     */
    FacebookHelper.FacebookConnectListener extraListener=new FacebookHelper.FacebookConnectListener(){
    };

    public final static int LOGIC_STATE_INIT=0;
    public final static int LOGIC_STATE_IDLE=1;
    public final static int LOGIC_STATE_LOGIN_SUCCESS=2;
    public final static int LOGIC_STATE_LOGIN_CLAIMED_SUCCESS=3;
    public final static int LOGIC_STATE_LOGIN_FAILED=4;
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState!=null) {
            outState.putBoolean(PENDING_FREE_MAGIC, pendingFreeMagic);
        }

    }

    protected void setParams(Bundle params){
        super.setParams(params);
        if(params==null)return;

        // State is only overwritten when the key is present, so a fresh dialog keeps its current
        // state and setupUI begins the login.
        if(params.containsKey("logic_state")){
            setLogicState(params.getInt("logic_state", LOGIC_STATE_INIT));
        }

        if(params.containsKey(PENDING_FREE_MAGIC)){
            pendingFreeMagic =params.getBoolean(PENDING_FREE_MAGIC,false);
        }

        if(params.containsKey(ACTION_SUCCESS)) {
            // Round-trips the value that get() stored with name(). The "none" default is used only
            // when the key holds null.
            successAction=ConfirmDialogEvent.Action.valueOf(params.getString(ACTION_SUCCESS, "none"));
        }
        if(params.containsKey(ACTION_FAILED)) {
            failedAction=ConfirmDialogEvent.Action.valueOf(params.getString(ACTION_FAILED, "none"));
        }
    }
    public static FacebookConnectFragment get(ConfirmDialogEvent.Action successAction,ConfirmDialogEvent.Action failedAction){
        FacebookConnectFragment result=new FacebookConnectFragment();
        // Base dialog arguments with the connecting title, the description and the return prompt.
        // The actions are added below only when non-null, so a missing one posts nothing on back.
        Bundle args= getArgs(R.string.fb_connect_connecting_title, R.string.fb_connect_description, 0, 0, 0, R.string.prompt_return, 0, 0, 0, null, null, null);
        if(successAction!=null){
            args.putString(ACTION_SUCCESS,successAction.name());
        }
        if(failedAction!=null){
            args.putString(ACTION_FAILED,failedAction.name());
        }
        result.setArguments(args);
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view stays hidden during login; showSuccess, showClaimedSuccess and showError each
        // make it visible again.
        getView().setVisibility(View.GONE);
        setupUI();

    }
    private void setupUI(){
        // Guards the delayed re-runs, which can fire after the view is gone.
        if(getView()==null)return;
        switch(getLogicState()){

            case LOGIC_STATE_IDLE:
                //initial screen.  transparent screen while positing facebook login
                if(!FacebookHelper.isLoginInProgress()){
                    if(getNavManager().getUser_2().isFacebookConnected()){
                        setLogicState(LOGIC_STATE_LOGIN_SUCCESS);
                        if(pendingFreeMagic){

                            setLogicState(LOGIC_STATE_LOGIN_CLAIMED_SUCCESS);

                        }
                    }
                    else{
                        setLogicState(LOGIC_STATE_LOGIN_FAILED);
                    }
                }
                // Posted on every IDLE pass, including the one that just chose a result. For
                // example, if the login has finished, the state becomes LOGIN_SUCCESS here and the
                // run 500 ms later calls showSuccess. Otherwise it polls again.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setupUI();
                    }
                },500);
                break;
            case LOGIC_STATE_INIT:
                facebookLogin();
                break;

            case LOGIC_STATE_LOGIN_CLAIMED_SUCCESS:
                showClaimedSuccess();
                break;
            case LOGIC_STATE_LOGIN_SUCCESS:
                showSuccess();
                break;
            case LOGIC_STATE_LOGIN_FAILED:
                showError();
                break;
            default:
                facebookLogin();
                break;
        }
    }
    protected void setListener(FacebookHelper.FacebookConnectListener listener){
        extraListener=listener;
    }
    public void facebookLogin(){
        // IDLE is set before the login call, so a re-render during the login only polls and does
        // not start a second login.
        setLogicState(LOGIC_STATE_IDLE);
        GlobalEventBus.get().post(new UserDetailsPending(this,false));
        // Both conditions must hold: the helper's pending flag and
        // MagicHelper.isFreeMagicAvailable for this activity.
        pendingFreeMagic=getNavManager().getMagicHelper().isFreeMagicPending()&&MagicHelper.isFreeMagicAvailable(getActivity());
        FacebookHelper.performFacebookLogin(getActivity(),new FacebookHelper.FacebookConnectListener(){
            public void onSuccess(){
                // SUCCESS is set first and then replaced by CLAIMED_SUCCESS when free magic was
                // pending, so onBackPressed treats either one as success.
                setLogicState(LOGIC_STATE_LOGIN_SUCCESS);
                if(pendingFreeMagic){
                    setLogicState(LOGIC_STATE_LOGIN_CLAIMED_SUCCESS);
                    getNavManager().getMagicHelper().claimFreeMagic();
                    // The helper's pending flag is cleared right after claiming.
                    getNavManager().getMagicHelper().setPendingFreeMagic(false);
                }
                getNavManager().reloadDeckCollectionData();
                setupUI();
                if(extraListener!=null)extraListener.onSuccess();
                // Inside this anonymous listener, this is the listener, not the fragment, so this
                // event's sender differs from the one posted before the login.
                GlobalEventBus.get().post(new UserDetailsPending(this,true));
            }
            public void onFailed(boolean graphError){
                // Failure always leads to the error screen, whatever graphError is. The flag is
                // only passed on to extraListener.
                setLogicState(LOGIC_STATE_LOGIN_FAILED);
                setupUI();
                if(extraListener!=null)extraListener.onFailed(graphError);
                GlobalEventBus.get().post(new UserDetailsPending(this,true));
            }
        });
    }

    public void onDestroy(){
        super.onDestroy();
    }
    public void showConnecting(){
        getView().setVisibility(View.VISIBLE);
        txtMessage.setText(R.string.fb_connect_description);
        txtTitle.setText(R.string.fb_connect_connecting_title);
        btnConfirm.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);
        btnClose.setVisibility(View.GONE);
        removeImage();
    }
    public void showSuccess(){
        getView().setVisibility(View.VISIBLE);
        txtMessage.setText(R.string.fb_connect_success);
        txtTitle.setText(R.string.fb_connect_success_title);
        btnCancel.setVisibility(View.VISIBLE);
        btnClose.setVisibility(View.VISIBLE);
        // Both buttons pop back through the nav manager, which runs this fragment's onBackPressed
        // and posts the success action.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNavManager().onBackPressed();
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNavManager().onBackPressed();
            }
        });
        removeImage();
    }
    public void showClaimedSuccess(){
        getView().setVisibility(View.VISIBLE);

        txtMessage.setText(R.string.success_claim_free_magic);
        txtTitle.setText(R.string.success_title);
        btnCancel.setVisibility(View.VISIBLE);
        btnClose.setVisibility(View.VISIBLE);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNavManager().onBackPressed();
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNavManager().onBackPressed();
            }
        });
        removeImage();
    }
    public void showError(){
        getView().setVisibility(View.VISIBLE);
        txtMessage.setText(R.string.fb_connect_error);
        txtTitle.setText(R.string.fb_connect_error_title);
        btnCancel.setVisibility(View.VISIBLE);
        btnClose.setVisibility(View.VISIBLE);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNavManager().onBackPressed();
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNavManager().onBackPressed();
            }
        });
        // Unlike the other result screens, which call removeImage, the error screen keeps an
        // image.
        setImage(R.drawable.img_fb_not_connect);
    }

    @Override
    public String getScreenName() {
        return "Facebook Connect";
    }
    @Subscribe
    public void onUserDetailsChanged(UserDetailsChangedEvent event){
        // Only user-detail changes sent by FacebookHelper re-run setupUI, so an IDLE dialog can
        // pick its result before the next poll.
        if(!(event.sender instanceof FacebookHelper))return;
        setupUI();
    }

    @Override
    public boolean onBackPressed() {


         // The superclass runs first, then at most one action is posted. Success covers both the
         // plain and the claimed state. IDLE and INIT post nothing. The method returns true in
         // every case.
         super.onBackPressed();
        if((getLogicState()==LOGIC_STATE_LOGIN_SUCCESS|| getLogicState()==LOGIC_STATE_LOGIN_CLAIMED_SUCCESS)&&successAction!=null){
            GlobalEventBus.get().post(new ConfirmDialogEvent(this,successAction));
        }
        if(getLogicState()==LOGIC_STATE_LOGIN_FAILED&&failedAction!=null){
            GlobalEventBus.get().post(new ConfirmDialogEvent(this,failedAction));
        }
        return true;
    }
}
