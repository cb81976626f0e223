/*
 * Base for the app's fragments, which expects to be attached to a MainActivity and exposes it as
 * the navigation manager for sound, dialogs and the application object. Arguments and saved state
 * both feed setParams, which restores a logic state and the slide-animation flag; replace() then
 * swaps the fragment into a container under its screen name. Navigation is signalled by posting
 * NavEvents on the global event bus: begin once the activity is created, finish on close or back.
 * It also tracks pause state, a per-resume retry budget, an optional overlay frame for animations,
 * and a rotation lock that setCanRotate applies to the activity.
 */
package com.solvavex.solitaire.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.build.ResourceConfig;
import com.solvavex.resource.Injector;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.game.events.ConfirmDialogEvent;
import com.solvavex.solitaire.navigation.NavDef;
import com.solvavex.solitaire.navigation.event.NavEvent;
import com.solvavex.solitaire.sounds.SoundPoolManager;
import com.solvavex.solitaire.tourney.TourneyHelper;
import com.solvavex.solitaire.ui.modals.ConfirmDialogFragment;
import com.solvavex.solitaire.ui.modals.FacebookConnectFragment;

import net.zenvevik.android.utils.Logger;

public abstract class BaseFragment extends Fragment implements EventDefinitions {

    /**
     * Of these bundle keys, only STATE and TRANSACTION_ANIM_LEFT_RIGHT are read in this class.
     */
    public static final String STATS_POST = "stats_post";
	public static final String RES_ID_IMG = "res_id_img";
    public static final String RES_ID_ICON = "res_id_icon";
    public static final String IMG_HEIGHT_ID = "img_height_id";
	public static final String RES_ID_BG = "res_id_bg";
	public static final String RES_ID_SP_LAYOUT = "res_id_sp_layout"; /*small Phone Layout*/
    public static final String STATE = "logic_state";
    public static final String TITLE = "title";
    public static final String TITLE_ID = "title_id";
    public static final String MESSAGE = "message";
    public static final String MESSAGE_ID = "message_id";
    public static final String HIGHLIGHT_MESSAGE = "highlight_message";
    public static final String HIGHLIGHT_MESSAGE_ID = "highlight_message_id";
    public static final String HIGHLIGHT_COLOR_ID = "highlight_color_id";

    public static final String LABEL_POS = "label_positive";
    public static final String LABEL_POS_ID = "label_positive_id";
    public static final String LABEL_NEG = "label_negative";
    public static final String LABEL_NEG_ID = "label_negative_id";
    public static final String ACTION_POS = "action_positive";
    public static final String ACTION_NEG = "action_negative";
    public static final String ACTION_CLOSE = "action_close";
    public static final String DISPLAY_TYPE = "display_type";
    public static final String COUNTER_ENABLED = "counter_enabled";
    public static final String MILLIS = "milis";
    private static final String TAG = "BaseFragment";
    public static final String SHOW_SALE = "show_sale";
    public static final String SALE_INFO = "sale_info";
    public static final String POSITION_UPDATE = "position_update";
    public static final String ENTRY_POINT = "entry_point";

    public static final String TYPE = "type";
    public static final String TOURNEY = "tourney";

    public static final String WIDTH = "width";
    public static final String LAYOUT = "layout";
    public static final String ROUND = "round";
    public static final String SHUFFLE_4K = "shuffle4k";
    public static final String LDB_RANK = "ldb_rank";
    public static final String LDB_SCORE = "ldb_score";
    public static final String FIRST_RUN = "first_run";
    public static final String IS_WIN = "is_win";
    public static final String TRANSACTION_ANIM_LEFT_RIGHT = "transaction_anim_left_right";
    public static final String ARGS = "args";

    /**
     * Retry budget restored on each view creation and resume; subclasses spend it with
     * decrementRetryCount and check hasRetryCountRemaining, which gives ten attempts before the
     * check returns false.
     */
    private static final int MAX_RETRY_COUNT = 10;
    private MainActivity mainActivity;

    /** selected tourney **/
    private int cityIndexWT;


    public int getCityIndexWT() {
        return cityIndexWT;
    }

    protected boolean isWorldTour() {
        // Only a positive index counts; 0 or a negative index returns false.
        return cityIndexWT>0;
    }

    protected void setCityIndexWT(int index) {
        this.cityIndexWT = index;
    }

    protected boolean initOrientation =false;
	public void setInitOrientation(boolean initOrientation) {
		this.initOrientation = initOrientation;
	}

    /**
     * Set by setPendingRotation; setCanRotate runs onPendingRotation when rotation is re-enabled
     * while this is true, and does not clear it.
     */
    private boolean pendingRotation = false;
    private boolean canRotate=true;
    /**
     * Holds a Configuration orientation after onActivityCreated, but setCanRotate's override
     * branch may replace it with an ActivityInfo screen-orientation constant.
     */
    protected int orientation;

	private int retryCount;
    private boolean animLR;

    protected boolean paused;

    /**
     * Arguments read by setParams; true turns on the slide animations that replace() adds.
     */
    public static Bundle getAnimationArgs(final boolean left2Right) {
		final Bundle args = new Bundle();
		args.putBoolean(TRANSACTION_ANIM_LEFT_RIGHT, left2Right);
		return args;
	}

    /** logic state for back handler and probably other purposes **/
    private int logicState;


    protected int getLogicState() {
        return logicState;
    }

    protected void setLogicState(int logicState) {
        this.logicState = logicState;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // With the orientation-change override flag on, the base Fragment handler is skipped and
        // the change is only logged.
        if(!Config.enabled(FeatureDef.FT_ORIENTATION_CHANGE_OVERRIDE )) {
            super.onConfigurationChanged(newConfig);
        }
        Logger.d("new orient " + newConfig.orientation +" fragment orientation "+orientation);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are applied first and saved state second, so a logic state restored after
        // recreation overrides the one passed in arguments.
        if(getArguments() != null) {
            setParams(getArguments());
        }
        if (savedInstanceState != null) {
            setParams(savedInstanceState);
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any layout with a btnClose view gets close behaviour, which posts a finish navigation
        // event through onClose.
        final View btnClose = findViewById(R.id.btnClose);
        if(btnClose != null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onClose();
                }
            });
        }
		// Restores the full retry budget each time a view is built.
		retryCount = MAX_RETRY_COUNT;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState != null) {
            // Saved under STATE so that setParams in onCreate can restore it after recreation.
            outState.putInt(STATE, getLogicState());
        }
    }

    protected void setParams(final Bundle args) {
        // Keys are checked with containsKey, so absent keys leave the current values untouched.
        if(args.containsKey(STATE)) {
            logicState = args.getInt(STATE, 1);
        }
        if(args.containsKey(TRANSACTION_ANIM_LEFT_RIGHT)) {
        	animLR = args.getBoolean(TRANSACTION_ANIM_LEFT_RIGHT);
		}
    }

	protected boolean hasRetryCountRemaining() {
		return retryCount > 0;
	}

	protected void decrementRetryCount() {
		retryCount--;
	}

	public void replace(FragmentManager fm, int containerId) {
        final FragmentTransaction transaction = fm.beginTransaction();
        // Re-reads the arguments so the slide flag is current before the transaction is built,
        // even if onCreate has not run yet.
        if(getArguments() != null) {
            setParams(getArguments());
        }
		if (hasSlideAnimRL()) {
			// Enter uses slide_in_right and exit uses slide_in_left; no pop animations are set,
			// since the transaction stays off the back stack.
			transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_in_left);
		}
        transaction.disallowAddToBackStack();
        // The tag is the screen enum's name, or "Modal" when getScreen returns null, as the base
        // version does.
        transaction.replace(containerId, this, getScreen() != null ? getScreen().name() : "Modal");
        // With the flag on, commit throws if called after the activity has saved its state;
        // otherwise commitAllowingStateLoss lets the swap go ahead, but it can be lost on restore.
        if(Config.enabled(FeatureDef.FT_GUI_PENDING_FRAGMENT_DURING_PAUSED)) {
            transaction.commit();
        }else {
            transaction.commitAllowingStateLoss();
        }
    }

	private boolean hasSlideAnimRL() {
		return animLR;
	}

	@Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
		// The host must be a MainActivity, or this cast throws ClassCastException; the selected
		// tourney city is re-read on every attach.
		mainActivity = (MainActivity) activity;
        setCityIndexWT(new TourneyHelper(mainActivity).getSelectedCity());
    }

	protected int getAnimationOverlayId() {
		return R.id.animationOverlayReservedId;
	}

    protected boolean hasAnimationOverlay() {
        return false;
    }

	protected FrameLayout getAnimationOverlay() {
		/** not available before the view is created **/
        if(getView() == null) {
            return null;
        }
        // Null when no view carries the overlay id, for example when hasAnimationOverlay returned
        // false and the layout does not use that id.
        return (FrameLayout) getView().findViewById(getAnimationOverlayId());
	}

	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View mainView = inflater.inflate(getLayoutId(), container, false);
        // When enabled, the inflated layout is wrapped in a FrameLayout, and the overlay frame is
        // added second so it draws above the content.
        if(hasAnimationOverlay()) {
            final FrameLayout frame  = new FrameLayout(container.getContext());
            frame.addView(mainView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            final FrameLayout animationOverlay  = new FrameLayout(container.getContext());
            animationOverlay.setId(getAnimationOverlayId());
            frame.addView(animationOverlay);
            return frame;
        }
        else {
            return mainView;
        }
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Called by setCanRotate when rotation becomes allowed while a rotation is pending; empty by
     * default.
     */
    protected void onPendingRotation() {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Injector.applyAll(ResourceConfig.defaultAttributes, null, getView()); //init types
        onBegin();
        // Orientation is captured after onBegin, so anything onBegin runs synchronously still sees
        // the previous value, which is 0 on first creation.
        orientation = getActivity().getResources().getConfiguration().orientation;
        Logger.d("orientation "+orientation);
    }

    protected void onBegin() {
    	// Default start-of-screen signal; subclasses can override it to post other events.
    	navigationEvent(NavDef.Event.begin);
    }

	public MainActivity getNavManager() {
		return mainActivity;
	}

    public SolitaireApplication getApp() {
        // Null only before the first onAttach, since mainActivity is never cleared.
        if(mainActivity != null) {
            return mainActivity.getSolitaireApp();
        }else {
            return null;
        }
    }

	/**
	 * Subclasses override this to name the layout that onCreateView inflates.
	 */
	protected int getLayoutId() {return 0;}

    /**
     * Returning null makes replace() tag the fragment as "Modal".
     */
    protected NavDef.Event getScreen() {
        return null;
    }

    public <T extends View> T findViewById(int id) {
        // Valid only once the view exists; getView() is null before onCreateView returns.
        return getView().findViewById(id);
    }

    public <T extends View> T findViewById(int id, Class<T> type) {
        // Class.cast returns null for a null view and throws ClassCastException when the found
        // view has another type.
        return type.cast(findViewById(id));
    }

	protected void onClose() {
        // Nothing is posted if the fragment was never attached.
        if(getNavManager() == null) {
            return;
        }
        navigationEvent(NavDef.Event.finish);
    }

	/**
	 * True marks the back press as handled by closing; false, which happens only before
	 * attachment, leaves it to the caller.
	 */
	public boolean onBackPressed() {
		if(getNavManager() == null) {
			return false;
		}
		onClose();
		return true;
	}

    protected void setSoundEnabled(boolean enabled) {
        if (getNavManager() == null) {
            return;
        }
        SoundPoolManager soundManager = getNavManager().getSoundManager();
        if (soundManager == null) {
            return;
        }
        soundManager.setSoundEnabled(enabled);
    }

    protected void playSound(String name) {
        if(getNavManager() == null) {
            return;
        }
        SoundPoolManager soundManager = getNavManager().getSoundManager();
        if(soundManager == null){
            return;
        }
        // Sounds are dropped silently when the manager is missing or sound is disabled.
        if(soundManager.ismSoundEnabled()) {
            soundManager.playSoundByName(name);
        }
    }

    public void toggleHideyBar() {

        // The UI options currently enabled are represented by a bitfield.
        // getSystemUiVisibility() gives us that bitfield.
        int uiOptions = getActivity().getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        // OR-ing in the sticky bit changes nothing only when it is already set; for example,
        // options that contain that bit compare equal, so the mode is reported on and the XORs
        // below clear it.
        boolean isImmersiveModeEnabled =
                ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        if (isImmersiveModeEnabled) {
            Log.i("BaseFragment", "Turning immersive mode mode off. ");
        } else {
            Log.i("BaseFragment", "Turning immersive mode mode on.");
        }

        // Toggle sticky immersive mode together with navigation bar and status bar hiding.
        newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Each of the three bits is flipped on its own, so if only some were set beforehand, they
        // end up in mixed states rather than all on or all off.
        newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;

        getActivity().getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused =false;
        // Gives every resume a fresh budget of ten retries.
        retryCount = MAX_RETRY_COUNT;
    }

    protected void navigationEvent(final NavDef.Event... id) {
		// Null or empty calls post nothing; otherwise one NavEvent carrying all ids, with this
		// fragment as source, goes on the global bus.
		if(id == null || id.length == 0) {
			return;
		}
        GlobalEventBus.get().post(new NavEvent(this, id));
    }

    /**
     * The no-argument constructor binds the handler to the looper of the thread that creates the
     * fragment.
     */
    protected Handler handler = new Handler() {};

    /**
     * use this method to connect to Facebook
     *
     * @return the shown connect dialog
     */
    public ConfirmDialogFragment performFacebookConnect() {
        return performFacebookConnect(null, null);
    }

    /**
     * Needs an attached MainActivity to show the dialog; the fragment is also returned so callers
     * can keep hold of it.
     */
    public ConfirmDialogFragment performFacebookConnect(ConfirmDialogEvent.Action action1, ConfirmDialogEvent.Action action2) {
        final FacebookConnectFragment fragment = FacebookConnectFragment.get(action1, action2);
        getNavManager().showDialogFragmentPopup(fragment);
        return fragment;
    }

 	public void setCanRotate(boolean canRotate) {
        Logger.d("canRotate "+canRotate + " pending  "+isPendingRotation());
        // The pending rotation fires only on a false-to-true change; calling with true while
        // already true skips it, and pendingRotation stays set either way.
        boolean was =this.canRotate;
        this.canRotate = canRotate;
        if (isPendingRotation() && canRotate && !was) {
            onPendingRotation();
        }
        // Without an activity, only the flag update and the pending check take effect.
        if(getActivity()==null) return;
        // For tablet layouts the request is SENSOR when rotation is allowed, otherwise the stored
        // orientation value.
        if(Config.isUiTabletOrientation(getActivity())) {
            getActivity().setRequestedOrientation(canRotate ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : orientation);
        }
        // Without the override, the portrait lock is applied last and replaces the request just
        // made above.
        if(!Config.isUiTabletOrientationOverride(getActivity())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
            // The checks below map Configuration values to sensor-based locks: portrait becomes
            // sensor portrait, undefined becomes sensor landscape, and landscape is decided by
            // display size, so 1920x1080 gives sensor landscape and 1080x1920 gives sensor
            // portrait. The mapped values match none of the three checks, so later calls keep
            // them.
            Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int rotation = display.getRotation();
            Logger.d("rotation "+rotation);
            Point size = new Point();
            display.getSize(size);
            Logger.d("size.x " +size.x +" size.y" +size.y);
            Logger.d("rotation "+  rotation);
            //override for tablets
            if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            }
            if(orientation == Configuration.ORIENTATION_UNDEFINED) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            }
            if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                if(size.x > size.y) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                }else{
                   orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                }
            }

 				// Allowing rotation clears the lock with UNSPECIFIED; forbidding it pins the
 				// mapped orientation.
 				int orientationToSet = canRotate? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : orientation;
                Logger.d("setting orientation " +orientationToSet);

				getActivity().setRequestedOrientation(orientationToSet);
        }
    }

    public void setPendingRotation(boolean pendingRotation) {
        Logger.d("pending " + pendingRotation);
        // Only records the flag; setCanRotate decides when onPendingRotation runs.
        this.pendingRotation = pendingRotation;
    }

    public boolean canRotate() {
        return canRotate;
    }

    public boolean isPendingRotation() {
        return pendingRotation;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
