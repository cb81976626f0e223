/*
 * Builds a configurable confirmation dialog. Static factories pack the title, message, highlight,
 * button labels, images, width and actions into a Bundle under string keys, and setParams copies
 * whichever keys are present back into fields. onViewCreated turns string resource ids into text,
 * fills and sizes the views from the fields, and wires the confirm, cancel and close buttons. A
 * click posts a ConfirmDialogEvent on the global event bus when an action is set and calls the
 * optional listener; the dialog is hidden through the nav manager only when neither exists.
 * setImage can change the picture after the views exist.
 */
package com.solvavex.solitaire.ui.modals;

import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.game.events.ConfirmDialogEvent;
import com.solvavex.solitaire.game.events.ConfirmDialogEvent.Action;

public class ConfirmDialogFragment extends AnalyticsFragment {

	/**
	 * Resource id fields use 0 as "not set". onViewCreated resolves an id only when it is above 0,
	 * and the resolved text then replaces the matching String field.
	 */
	protected int positiveLabelId = 0;
	protected int negativeLabelId = 0;
	protected int promptMessageId = 0;
	protected int highlightMessageId = 0;
	protected int titleId = 0;

	/**
	 * Literal texts, used as they are when no matching resource id is set.
	 */
	protected String positiveLabel;
	protected String negativeLabel;
	protected String promptMessage;
	protected String highlightMessage;
	/**
	 * Color resource for the highlighted part of the message; 0 turns highlighting off.
	 */
	protected int highlightColorId;
	protected String title;
	protected int backgroundResId;
	protected int iconResId;
	protected int imageResId;
	protected int imageHeightId;
	/**
	 * Set only through setImage. A value above 0 takes precedence over imageHeightId when
	 * onViewCreated sizes the image container.
	 */
	protected int imageHeightPx;
	/**
	 * Dialog width in pixels, assigned straight to the layout params; 0 or less falls back to the
	 * confirmation_popup_content_width dimension.
	 */
	protected int width;
	protected int spLayoutId;
	
	protected TextView btnConfirm;
	protected TextView btnCancel;
	protected View btnClose;
	protected TextView txtTitle;
	protected TextView txtMessage;
	protected ViewGroup imgContainer;
	protected ImageView imgPicture;
	protected ImageView imgBackground;
	protected ImageView imgIcon;
	
	/**
	 * A null action means no event is posted for that button. The factories write an action key
	 * only when the action is non-null, so null survives the round trip through the Bundle.
	 */
	protected ConfirmDialogEvent.Action positiveAction;
	protected ConfirmDialogEvent.Action negativeAction;
	protected ConfirmDialogEvent.Action closeAction;

	/**
	 * Not part of the arguments Bundle, so it exists only on an instance where
	 * setConfirmDialogListener was called.
	 */
	protected ConfirmDialogListener confirmDialogListener;

	@Override
	protected void setParams(Bundle args) {
		super.setParams(args);
		// Each field is assigned only when its key is present, so absent keys leave the field
		// defaults (0 or null) in place.
		if (args != null) {
			if (args.containsKey("width")) {
				this.width = args.getInt("width");
			}
			if (args.containsKey("title_id")) {
				this.titleId = args.getInt("title_id");
			}
			if (args.containsKey("title")) {
				this.title = args.getString("title");
			}
			if (args.containsKey("message_id")) {
				this.promptMessageId = args.getInt("message_id");
			}
			if (args.containsKey("message")) {
				this.promptMessage = args.getString("message");
			}
			if (args.containsKey("highlight_message_id")) {
				this.highlightMessageId = args.getInt("highlight_message_id");
			}
			if (args.containsKey("highlight_message")) {
				this.highlightMessage = args.getString("highlight_message");
			}
			if (args.containsKey("highlight_color_id")) {
				this.highlightColorId = args.getInt("highlight_color_id");
			}
			if (args.containsKey("label_positive_id")) {
				this.positiveLabelId = args.getInt("label_positive_id");
			}
			if (args.containsKey("label_positive")) {
				this.positiveLabel = args.getString("label_positive");
			}
			if (args.containsKey("label_negative_id")) {
				this.negativeLabelId = args.getInt("label_negative_id");
			}
			if (args.containsKey("label_negative")) {
				this.negativeLabel = args.getString("label_negative");
			}
			if (args.containsKey("res_id_bg")) {
				this.backgroundResId = args.getInt("res_id_bg");
			}
			if (args.containsKey("res_id_icon")) {
				this.iconResId = args.getInt("res_id_icon");
			}
			if (args.containsKey("res_id_img")) {
				this.imageResId = args.getInt("res_id_img");
			}
			if (args.containsKey("img_height_id")) {
				this.imageHeightId = args.getInt("img_height_id");
			}
			if (args.containsKey("res_id_sp_layout")) {
				this.spLayoutId = args.getInt("res_id_sp_layout");
			}
			if (args.containsKey("action_positive")) {
				// The "none" default applies only when the key is present but maps to null.
				// valueOf throws IllegalArgumentException for any text that is not an Action
				// constant name, and the factories store name(), which reads back correctly.
				this.positiveAction = ConfirmDialogEvent.Action.valueOf(args.getString("action_positive", "none"));
			}
			if (args.containsKey("action_negative")) {
				this.negativeAction = ConfirmDialogEvent.Action.valueOf(args.getString("action_negative", "none"));
			}
			if (args.containsKey("action_close")) {
				this.closeAction = ConfirmDialogEvent.Action.valueOf(args.getString("action_close", "none"));
			}
		}
	}

	/**
	 * Short form with no icon and no actions, so clicks rely on the listener or simply hide the
	 * dialog.
	 */
	public static ConfirmDialogFragment get(int titleId, int messageId, int highlightMessageId, int highlightColorId, int posLabelId, int negLabelId, int imageResId, int imageHeightId) {
		return get(titleId, messageId, highlightMessageId, highlightColorId, posLabelId, negLabelId, imageResId, imageHeightId, 0, null, null, null);
	}

	/**
	 * Resource-id form using the default width, no background and no custom layout in the image
	 * area.
	 */
	public static ConfirmDialogFragment get(int titleId, int messageId, int highlightMessageId, int highlightColorId, int posLabelId, int negLabelId, int imageResId, int imageHeightId, int iconResId, ConfirmDialogEvent.Action positiveAction, ConfirmDialogEvent.Action negativeAction, ConfirmDialogEvent.Action closeAction) {
		ConfirmDialogFragment frag = new ConfirmDialogFragment();
		frag.setArguments(getArgs(titleId, messageId, highlightMessageId, highlightColorId, posLabelId, negLabelId, imageResId, imageHeightId, iconResId, positiveAction, negativeAction, closeAction));
		return frag;
	}

	/**
	 * Full resource-id form; every value goes into the arguments Bundle so setParams can read it
	 * back.
	 */
	public static ConfirmDialogFragment get(int width, int titleId, int messageId, int highlightMessageId, int highlightColorId, int posLabelId, int negLabelId, int backgroundResId, int imageResId, int imageHeightId, int iconResId, int spLayoutId, ConfirmDialogEvent.Action positiveAction, ConfirmDialogEvent.Action negativeAction, ConfirmDialogEvent.Action closeAction) {
		ConfirmDialogFragment frag = new ConfirmDialogFragment();
		frag.setArguments(getArgs(width, titleId, messageId, highlightMessageId, highlightColorId, posLabelId, negLabelId, backgroundResId, imageResId, imageHeightId, iconResId, spLayoutId, positiveAction, negativeAction, closeAction));
		return frag;
	}

	/**
	 * Literal-text form using the default width, no background and no custom layout.
	 */
	public static ConfirmDialogFragment get(String title, String message, String highlightMessage, int highlightColorId, String posLabel, String negLabel, int imageResId, int imageHeightId, int iconResId, ConfirmDialogEvent.Action positiveAction, ConfirmDialogEvent.Action negativeAction, ConfirmDialogEvent.Action closeAction) {
		ConfirmDialogFragment frag = new ConfirmDialogFragment();
		frag.setArguments(getArgs(title, message, highlightMessage, highlightColorId, posLabel, negLabel, imageResId, imageHeightId, iconResId, positiveAction, negativeAction, closeAction));
		return frag;
	}

	/**
	 * Full literal-text form.
	 */
	public static ConfirmDialogFragment get(int width, String title, String promptMessage, String highlightMessage, int highlightColorId, String posLabel, String negLabel, int backgroundResId, int imageResId, int imageHeightId, int iconResId, int spLayoutId, ConfirmDialogEvent.Action positiveAction, ConfirmDialogEvent.Action negativeAction, ConfirmDialogEvent.Action closeAction) {
		ConfirmDialogFragment frag = new ConfirmDialogFragment();
		frag.setArguments(getArgs(width, title, promptMessage, highlightMessage, highlightColorId, posLabel, negLabel, backgroundResId, imageResId, imageHeightId, iconResId, spLayoutId, positiveAction, negativeAction, closeAction));
		return frag;
	}

	/**
	 * Passes 0 for width, background and custom layout, which onViewCreated treats as defaults or
	 * hidden.
	 */
	public static Bundle getArgs(String title, String promptMessage, String highlightMessage, int highlightColorId, String posLabel, String negLabel, int imageResId, int imageHeightId, int iconResId, ConfirmDialogEvent.Action positiveAction, ConfirmDialogEvent.Action negativeAction, ConfirmDialogEvent.Action closeAction) {
		return getArgs(0, title, promptMessage, highlightMessage, highlightColorId, posLabel, negLabel, 0, imageResId, imageHeightId, iconResId, 0, positiveAction, negativeAction, closeAction);
	}

	/**
	 * Writes every text key, null texts included, and every int key, zeros included. Because 0 is
	 * also each field's default, storing zeros changes nothing after setParams.
	 */
	public static Bundle getArgs(int width, String title, String promptMessage, String highlightMessage, int highlightColorId, String posLabel, String negLabel, int backgroundResId, int imageResId, int imageHeightId, int iconResId, int spLayoutId, ConfirmDialogEvent.Action positiveAction, ConfirmDialogEvent.Action negativeAction, ConfirmDialogEvent.Action closeAction) {
		Bundle args = new Bundle();
		args.putInt("width", width);
		args.putString("title", title);
		args.putString("message", promptMessage);
		args.putString("highlight_message", highlightMessage);
		args.putInt("highlight_color_id", highlightColorId);
		args.putString("label_positive", posLabel);
		args.putString("label_negative", negLabel);
		args.putInt("res_id_bg", backgroundResId);
		args.putInt("res_id_img", imageResId);
		args.putInt("img_height_id", imageHeightId);
		args.putInt("res_id_icon", iconResId);
		args.putInt("res_id_sp_layout", spLayoutId);
		if(positiveAction != null) {
			args.putString("action_positive", positiveAction.name());
		}
		if(negativeAction != null) {
			args.putString("action_negative", negativeAction.name());
		}
		if(closeAction != null) {
			args.putString("action_close", closeAction.name());
		}
		return args;
	}		

	/**
	 * Resource-id counterpart of the literal-text overload, with the same zero defaults.
	 */
	public static Bundle getArgs(int titleId, int messageId, int highlightMessageId, int highlightColorId, int posLabelId, int negLabelId, int imageResId, int imageHeightId, int iconResId, ConfirmDialogEvent.Action positiveAction, ConfirmDialogEvent.Action negativeAction, ConfirmDialogEvent.Action closeAction) {
		return getArgs(0, titleId, messageId, highlightMessageId, highlightColorId, posLabelId, negLabelId, 0, imageResId, imageHeightId, iconResId, 0, positiveAction, negativeAction, closeAction);
	}

	/**
	 * Writes only the *_id keys for texts, so the String fields stay null until onViewCreated
	 * resolves the ids.
	 */
	public static Bundle getArgs(int width, int titleId, int messageId, int highlightMessageId, int highlightColorId, int posLabelId, int negLabelId, int backgroundResId, int imageResId, int imageHeightId, int iconResId, int spLayoutId, ConfirmDialogEvent.Action positiveAction, ConfirmDialogEvent.Action negativeAction, ConfirmDialogEvent.Action closeAction) {
		Bundle args = new Bundle();
		args.putInt("width", width);
		args.putInt("title_id", titleId);
		args.putInt("message_id", messageId);
		args.putInt("highlight_message_id", highlightMessageId);
		args.putInt("highlight_color_id", highlightColorId);
		args.putInt("label_positive_id", posLabelId);
		args.putInt("label_negative_id", negLabelId);
		args.putInt("res_id_bg", backgroundResId);
		args.putInt("res_id_img", imageResId);
		args.putInt("img_height_id", imageHeightId);
		args.putInt("res_id_icon", iconResId);
		args.putInt("res_id_sp_layout", spLayoutId);
		if(positiveAction != null) {
			args.putString("action_positive", positiveAction.name());
		}
		if(negativeAction != null) {
			args.putString("action_negative", negativeAction.name());
		}
		if(closeAction != null) {
			args.putString("action_close", closeAction.name());
		}
		return args;
	}


	/**
	 * Replaces any earlier listener; passing null makes clicks fall back to the event bus and the
	 * nav manager.
	 */
	public void setConfirmDialogListener(ConfirmDialogListener l) {
		this.confirmDialogListener = l;
	}


	/**
	 * Layout that onViewCreated searches for every view id it uses.
	 */
	@Override protected int getLayoutId() {
		return R.layout.fragment_prompt_dialog;
	}


	/**
	 * Ids are turned into text before any view is filled, so resource text wins over literal text
	 * whenever both are set.
	 */
	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		btnConfirm = findViewById(R.id.btnConfirm, TextView.class);
		btnCancel = findViewById(R.id.btnCancel, TextView.class);
		btnClose = findViewById(R.id.btnClose, Button.class);

		View dlgMain = findViewById(R.id.prompt_dialog);
		ViewGroup.LayoutParams params = dlgMain.getLayoutParams();

		// For example width 600 sets 600 px, and width 0 uses the dimension converted to an int.
		if (width > 0) {
			params.width = width;
		} else {
			params.width = (int) getResources().getDimension(R.dimen.confirmation_popup_content_width);
		}
		dlgMain.setLayoutParams(params);

		if (titleId > 0) {
			title = getString(titleId);
		}
		if (promptMessageId > 0) {
			promptMessage = getString(promptMessageId);
		}
		if (highlightMessageId > 0) {
			highlightMessage = getString(highlightMessageId);
		}
		if (positiveLabelId > 0) {
			positiveLabel = getString(positiveLabelId);
		}
		if (negativeLabelId > 0) {
			negativeLabel = getString(negativeLabelId);
		}

		// The background is shown only for a non-zero resource and hidden otherwise; nothing is
		// done when the view is not found.
		imgBackground = findViewById(R.id.imgBackground, ImageView.class);
		if (imgBackground != null) {
			if (backgroundResId != 0) {
				imgBackground.setImageResource(backgroundResId);
				imgBackground.setVisibility(View.VISIBLE);
			} else {
				imgBackground.setVisibility(View.GONE);
			}
		}

		txtTitle = findViewById(R.id.txtTitle, TextView.class);
		// A null or empty title hides the title view.
		if (title == null || title.isEmpty()) {
			txtTitle.setVisibility(View.GONE);
		} else {
			txtTitle.setText(title);
			txtTitle.setVisibility(View.VISIBLE);
		}

		imgIcon = findViewById(R.id.txtIcon, ImageView.class);
		// With an icon, the title's compound drawables are cleared and the separate icon view is
		// shown. With no icon, the icon view's visibility is left as the layout sets it.
		if (iconResId != 0 && imgIcon != null) {
			txtTitle.setCompoundDrawables(null, null, null, null);
			imgIcon.setImageResource(iconResId);
			imgIcon.setVisibility(View.VISIBLE);
		}

		imgContainer = findViewById(R.id.imgContainer, ViewGroup.class);
		imgPicture = findViewById(R.id.imgPicture, ImageView.class);
		if (imgPicture != null) {
			if (imageResId != 0) {
				imgPicture.setImageResource(imageResId);
				imgPicture.setVisibility(View.VISIBLE);
			} else {
				imgPicture.setVisibility(View.GONE);
			}
		}

		// Height rules: a custom layout gives wrap_content; otherwise an image uses imageHeightPx,
		// then imageHeightId, then the default dimension; with neither, the height is 0. Example:
		// image set, imageHeightPx 0, imageHeightId above 0 gives that dimension in pixels. The
		// custom layout is added again each time this method runs.
		if (imgContainer != null) {
			ViewGroup.LayoutParams lp = imgContainer.getLayoutParams();
			if (spLayoutId != 0) {
				View spLayout = getActivity().getLayoutInflater().inflate(spLayoutId, imgContainer, false);
				imgContainer.addView(spLayout);
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			} else if (imageResId != 0) {
				if (imageHeightPx > 0) {
					lp.height = imageHeightPx;
				} else if (imageHeightId > 0) {
					lp.height = getResources().getDimensionPixelSize(imageHeightId);
				} else {
					lp.height = getResources().getDimensionPixelSize(R.dimen.confirmation_dialog_icon_height);
				}
			} else {
				lp.height = 0;
			}
			imgContainer.setLayoutParams(lp);
		}

		txtMessage = findViewById(R.id.txtMessage, TextView.class);
		if (promptMessage == null || promptMessage.isEmpty()) {
			txtMessage.setVisibility(View.GONE);
		} else {
			// Only the first occurrence is colored, and this branch does not parse HTML. Example:
			// message "Lose 3 stars?" with highlight "3 stars" colors indices 5 to 12. An empty
			// highlight matches at 0 and gives an empty span, so the message shows as plain text.
			if (highlightMessage != null && highlightColorId != 0 &&
					promptMessage.indexOf(highlightMessage) > -1) {
				int highlightStart = promptMessage.indexOf(this.highlightMessage);
				Spannable spn = new SpannableString(promptMessage);
				spn.setSpan(
						new ForegroundColorSpan(ContextCompat.getColor(getContext(), highlightColorId)),
						highlightStart, 
						highlightStart + highlightMessage.length(),
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				txtMessage.setText(spn);
			} else {
				// Used when highlighting is off or the highlight text is not found; HTML markup in
				// the message is rendered.
				txtMessage.setText(Html.fromHtml(promptMessage));
			}
			txtMessage.setVisibility(View.VISIBLE);
		}

		// Some known labels are shown as image buttons instead of text
		if (positiveLabel == null) {
			btnConfirm.setVisibility(View.GONE);
		} else {
			// The label is compared with the current localized resource text; only an exact match
			// swaps the text for a drawable background.
			if (positiveLabel.equals(getString(R.string.prompt_continue_playing_magic))) {
				btnConfirm.setText("");
				btnConfirm.setBackgroundResource(R.drawable.blue_btn_continuemagic);
			} else if (positiveLabel.equals(getString(R.string.fb_connect_wt_stay_connected))) {
				btnConfirm.setText("");
				btnConfirm.setBackgroundResource(R.drawable.blue_btn_wt_stayconnect);
			} else {
				btnConfirm.setText(positiveLabel);
			}
			btnConfirm.setVisibility(View.VISIBLE);
		}

		if (negativeLabel == null) {
			btnCancel.setVisibility(View.GONE);
		} else {
			if (negativeLabel.equals(getString(R.string.prompt_end_game))) {
				btnCancel.setText("");
				btnCancel.setBackgroundResource(R.drawable.end_game_button);
				// Only these two image buttons get a fixed width and height from dimensions.
				btnCancel.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.continue_btn_width);
				btnCancel.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.give_up_btn_height);
			} else if (negativeLabel.equals(getString(R.string.prompt_give_up))) {
				btnCancel.setText("");
				btnCancel.setBackgroundResource(R.drawable.give_up_button);
				btnCancel.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.continue_btn_width);
				btnCancel.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.give_up_btn_height);
			} else if (negativeLabel.equals(getString(R.string.fb_connect_wt_disconnect))) {
				btnCancel.setText("");
				btnCancel.setBackgroundResource(R.drawable.grey_btn_wt_disconnect);
			} else {
				btnCancel.setText(negativeLabel);
			}
			btnCancel.setVisibility(View.VISIBLE);
		}

		// Posts the event first and then calls the listener. The dialog is hidden here only when
		// both are absent; otherwise an event subscriber or the listener must close it. The
		// default listener methods are empty, so an unoverridden onPositiveAction leaves the
		// dialog open.
		btnConfirm.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if (positiveAction != null) {
					GlobalEventBus.get().post(new ConfirmDialogEvent(ConfirmDialogFragment.this, positiveAction));
				}
				if (confirmDialogListener != null) {
					confirmDialogListener.onPositiveAction();
				}
				if (confirmDialogListener == null && positiveAction == null) {
					getNavManager().hideDialogFragment();
				}
			}
		});

		// Same rules as confirm, using negativeAction and onNegativeAction.
		btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if (negativeAction != null) {
					GlobalEventBus.get().post(new ConfirmDialogEvent(ConfirmDialogFragment.this, negativeAction));
				}
				if (confirmDialogListener != null) {
					confirmDialogListener.onNegativeAction();
				}
				if (confirmDialogListener == null && negativeAction == null) {
					getNavManager().hideDialogFragment();
				}
			}
		});

		// With a close action, only the event is posted and the listener is not called. Without
		// one, the back-press path runs.
		btnClose.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if (closeAction != null) {
					GlobalEventBus.get().post(new ConfirmDialogEvent(ConfirmDialogFragment.this, closeAction));
				} else {
					onBackPressed();
				}
			}
		});			
	}


	/**
	 * Always returns true, so the back press counts as handled. The listener's onClose takes the
	 * place of hiding; the nav manager is used only when there is no listener and it is non-null.
	 */
	@Override public boolean onBackPressed() {
		if (confirmDialogListener != null) {
			confirmDialogListener.onClose();
		} else if (getNavManager() != null) {
			getNavManager().hideDialogFragment();
		}
		return true;
	}


	/**
	 * For example title "Quit" gives "Confirm Quit", and no title gives "Confirm " with a trailing
	 * space. A titleId becomes text only in onViewCreated, so before that only a literal title
	 * appears.
	 */
	@Override public String getScreenName() {
		StringBuilder screenName = new StringBuilder();
		screenName.append("Confirm ");
		if (title != null && !title.isEmpty()) {
			screenName.append(title);
		}
		return screenName.toString();
	}


	public void setImage(int imgRes) {
		setImage(imgRes, 0);
	}

	/**
	 * Stores the values even before the views exist, so a later onViewCreated uses them. Clearing
	 * imageHeightId makes height the only size source: a height of 0 or less falls back to the
	 * default dimension. Unlike onViewCreated, this path ignores spLayoutId.
	 */
	public void setImage(int imgRes, int height) {
		this.imageResId = imgRes;
		this.imageHeightId = 0;
		this.imageHeightPx = height;

		if (imgPicture != null) {
			if (imgRes != 0) {
				imgPicture.setImageResource(imgRes);
				imgPicture.setVisibility(View.VISIBLE);
			} else {
				imgPicture.setVisibility(View.GONE);
			}
		}

		if (imgContainer != null) {
			ViewGroup.LayoutParams lp = imgContainer.getLayoutParams();
			if (imgRes != 0) {
				if (height > 0) {
					lp.height = height;
				} else {
					lp.height = getResources().getDimensionPixelSize(R.dimen.confirmation_dialog_icon_height);
				}
			} else {
				lp.height = 0;
			}
			imgContainer.setLayoutParams(lp);
		}
	}


	/**
	 * Hides the picture and collapses the image container to height 0.
	 */
	public void removeImage() {
		setImage(0);
	}


	/**
	 * Every method has an empty default, so a subclass overrides only the callbacks it needs.
	 */
	public static abstract class ConfirmDialogListener {

		public void onPositiveAction() {
		}

		public void onNegativeAction() {
		}

		public void onClose() {
		}
	}

}
