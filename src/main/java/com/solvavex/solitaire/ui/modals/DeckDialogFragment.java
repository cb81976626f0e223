/*
 * Shows a confirm dialog built around card decks, with one of four picture layouts: a deck with a
 * magic deal, a grid of promo decks to pick from, a promo popup, or a single deck image. The
 * static factories pack the deck ids, layout type, glow flag and margin resource into the fragment
 * arguments. setParams reads them back, and onViewCreated then builds the views using the
 * DeckCollectionHelper from the nav manager. In the promo grid, deckIds and the list of selection
 * frames share indexes, so the click handler can map a deck to its frame; the chosen deck id is
 * kept in currentSelectedItemId and written out on save.
 */
package com.solvavex.solitaire.ui.modals;

import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.solvavex.solitaire.R;
import com.solvavex.solitaire.deck.DeckCollectionHelper;
import com.solvavex.solitaire.game.events.ConfirmDialogEvent;
import com.solvavex.solitaire.models.DeckCollectionItem;
import com.solvavex.solitaire.ui.views.DeckButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

public class DeckDialogFragment extends ConfirmDialogFragment {
    /**
     * Argument keys added on top of the base dialog's keys; setParams reads each one only if it is
     * present.
     */
    public static final String DECK_ID = "deck_id", IMG_TYPE = "img_type", GLOW_EFFECT = "glow_effect", IMG_MARGIN_ID = "img_margin_id";

    /**
     * Dimension resource id for the top overflow margin; 0 means no margin is applied.
     */
    int imageOverFlowMarginId;
    DeckCollectionHelper deckCollectionHelper;
    int imgType;
    /**
     * Deck ids to show; in the promo grid it is trimmed to promo decks only, so its indexes match
     * the frame list.
     */
    ArrayList<Integer> deckIds;
    /**
     * Deck id picked in the promo grid; 0 until a deck is picked or restored.
     */
    int currentSelectedItemId;
    boolean glowEffect;

    /**
     * Builds the dialog from string resource ids; all settings travel in the argument bundle
     * rather than in fields.
     */
    public static DeckDialogFragment get(int titleId, int textId, int subtitleId, int messageId, int positiveButtonStringId, int negativeButtonStringId,
                                         int neutralButtonStringId, int imageId, int imageHeightId, int width, int imageMarginId, ArrayList<Integer> deckIds, int imgType, boolean glowEffect, ConfirmDialogEvent.Action positiveAction, ConfirmDialogEvent.Action negativeAction, ConfirmDialogEvent.Action neutralAction) {
        DeckDialogFragment instance = new DeckDialogFragment();
        instance.setArguments(getArgs(titleId, textId, subtitleId, messageId, positiveButtonStringId, negativeButtonStringId, neutralButtonStringId,
                imageId, imageHeightId, width, imageMarginId, deckIds, imgType, glowEffect, positiveAction, negativeAction, neutralAction));
        return instance;
    }

    /**
     * Same as the other factory, but takes literal strings for the text and the buttons.
     */
    public static DeckDialogFragment get(int titleId, String title, String subtitle, String message, int positiveButtonStringId, String positiveButtonString,
                                         String negativeButtonString, int imageId, int imageHeightId, int width, int imageMarginId, ArrayList<Integer> deckIds, int imgType, boolean glowEffect, ConfirmDialogEvent.Action positiveAction, ConfirmDialogEvent.Action negativeAction, ConfirmDialogEvent.Action neutralAction) {
        DeckDialogFragment instance = new DeckDialogFragment();
        instance.setArguments(getArgs(titleId, title, subtitle, message, positiveButtonStringId, positiveButtonString, negativeButtonString,
                imageId, imageHeightId, width, imageMarginId, deckIds, imgType, glowEffect, positiveAction, negativeAction, neutralAction));
        return instance;
    }

    public static Bundle getArgs(int titleId, int textId, int subtitleId, int messageId, int positiveButtonStringId, int negativeButtonStringId,
                                 int neutralButtonStringId, int imageId, int imageHeightId, int width, int imageMarginId, ArrayList<Integer> deckIds, int imgType, boolean glowEffect, ConfirmDialogEvent.Action positiveAction, ConfirmDialogEvent.Action negativeAction, ConfirmDialogEvent.Action neutralAction) {
        // The base bundle gets 0 for its last two numeric values, and the margin resource goes
        // under IMG_MARGIN_ID instead, where setParams and onViewCreated look for it.
        Bundle args = getArgs(titleId, textId, subtitleId, messageId, positiveButtonStringId, negativeButtonStringId,
                neutralButtonStringId, imageId, imageHeightId, width, 0, 0, positiveAction, negativeAction, neutralAction);
        args.putInt(IMG_TYPE, imgType);
        args.putBoolean(GLOW_EFFECT, glowEffect);
        args.putInt(IMG_MARGIN_ID, imageMarginId);
        args.putIntegerArrayList(DECK_ID, deckIds);
        return args;
    }

    public static Bundle getArgs(int titleId, String title, String subtitle, String message, int positiveButtonStringId, String positiveButtonString,
                                 String negativeButtonString, int imageId, int imageHeightId, int width, int imageMarginId, ArrayList<Integer> deckIds, int imgType, boolean glowEffect, ConfirmDialogEvent.Action positiveAction, ConfirmDialogEvent.Action negativeAction, ConfirmDialogEvent.Action neutralAction) {
        // Mirrors the resource-id overload: the base values are set to 0 and the deck-specific
        // extras are added under this class's keys.
        Bundle args = getArgs(titleId, title, subtitle, message, positiveButtonStringId, positiveButtonString, negativeButtonString,
                imageId, imageHeightId, width, 0, 0, positiveAction, negativeAction, neutralAction);
        args.putInt(IMG_TYPE, imgType);
        args.putBoolean(GLOW_EFFECT, glowEffect);
        args.putInt(IMG_MARGIN_ID, imageMarginId);
        args.putIntegerArrayList(DECK_ID, deckIds);
        return args;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fetched before any branch below, since every layout reads deck data or image URLs from
        // it.
        deckCollectionHelper = getNavManager().getDeckCollectionHelper();

        // Turns the dimension resource into pixels; a 0 id skips the margin change completely.
        if (imageOverFlowMarginId != 0) setImageOverflowMargin(getResources().getDimensionPixelSize(imageOverFlowMarginId));

        // imgType holds an IMG_TYPE_ENUM ordinal, so each branch compares against ordinal() rather
        // than the enum itself.
        if (imgType == IMG_TYPE_ENUM.deckWithMagic.ordinal()) {
            // The plain picture is hidden and the deal layout takes its place inside imgContainer;
            // it is inflated without attaching, then added, so it gets the container's layout
            // params.
            findViewById(R.id.imgPicture).setVisibility(View.GONE);
            View dealContainer = getActivity().getLayoutInflater().inflate(R.layout.deal_deck_bundle, imgContainer, false);
            imgContainer.addView(dealContainer);

            // load image
            if (imageHeightId == 0) imageHeightId = R.dimen.deck_collection_dialog_deal_image_height;
            // Expects deckIds to hold at least one id for a deck the helper knows, because its
            // item is read directly.
            DeckCollectionItem dci = deckCollectionHelper.getDeckById(deckIds.get(0));
            ImageView magicDeal = dealContainer.findViewById(R.id.magicDeal);
            magicDeal.setImageResource(R.drawable.deal_free_magic_image);

            TextView txtPrice = dealContainer.findViewById(R.id.txtPrice);
            // Shows the first deck's quantity as plain digits, for example 25 becomes "25".
            txtPrice.setText(Integer.toString(dci.getQuantity()));
            TextPaint paint = txtPrice.getPaint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            // Vertical gradient from the top colour at y 0 to the bottom colour at the text view's
            // current height; CLAMP repeats the edge colours outside that span.
            paint.setShader(new LinearGradient(0, 0, 0, txtPrice.getHeight(),
                    new int[]{ContextCompat.getColor(getContext(),R.color.magic_deal_text_gradient_top), ContextCompat.getColor(getContext(),R.color.magic_deal_text_gradient_bottom)},
                    new float[] {0, 1},
                    Shader.TileMode.CLAMP));
        } else if (imgType == IMG_TYPE_ENUM.newDeckPromo.ordinal()) {
            View promptDialog = findViewById(R.id.prompt_dialog);
            ViewGroup.LayoutParams params = promptDialog.getLayoutParams();
            // A positive width from the arguments wins; otherwise the promo dialog width dimension
            // is used.
            if (width > 0) {
                params.width = width;
            } else {
                params.width = (int)getResources().getDimension(R.dimen.deck_promo_dialog_width);
            }
            promptDialog.setLayoutParams(params);

            //load background image
            Picasso.with(getActivity()).load(Uri.parse(deckCollectionHelper.getImgPromoBgUrl())).into(imgBackground);
            // The background view is only made visible in the promo layouts.
            imgBackground.setVisibility(View.VISIBLE);

            // load container image
            View promoDeckSetContainer = getActivity().getLayoutInflater().inflate(R.layout.promo_deck_set, imgContainer, false);
            imgContainer.addView(promoDeckSetContainer);
            TextView txtTitle = promoDeckSetContainer.findViewById(R.id.txtTitle);
            txtTitle.setText(deckCollectionHelper.getTxtPromoTitle());
            // Price
            ImageView imgPrice = promoDeckSetContainer.findViewById(R.id.imgPrice);
            Picasso.with(getActivity()).load(Uri.parse(deckCollectionHelper.getImgPromoPriceUrl())).into(imgPrice);
            imgPrice.setVisibility(View.VISIBLE);

            if (deckIds != null) {
                // Only promo decks get a frame below, so other ids are dropped to keep deckIds and
                // lstFrames in step.
                for (int i = deckIds.size() - 1; i >= 0; i--) {
                    // Walks backwards so removing an entry does not shift the indexes still to be
                    // checked.
                    if (!deckCollectionHelper.isPromoDeck(deckCollectionHelper.getDeckById(deckIds.get(i)))) deckIds.remove(i);
                }
                GridLayout gridLayout = promoDeckSetContainer.findViewById(R.id.promoDeckList);
                // Clears anything already in the grid so that only the panels added below are
                // shown.
                gridLayout.removeAllViews();
                List<View> lstFrames = new ArrayList<>();
                for (int i = 0; i < deckIds.size(); i++) {
                    // After the trimming above, every remaining id is a promo deck, so each one
                    // adds exactly one frame and frame i belongs to deckIds index i.
                    if (deckCollectionHelper.isPromoDeck(deckCollectionHelper.getDeckById(deckIds.get(i))))  {
                        View deckPanel = getActivity().getLayoutInflater().inflate(R.layout.deck_promo, gridLayout, false);
                        gridLayout.addView(deckPanel);
                        DeckButton deckButton = deckPanel.findViewById(R.id.imgDeck);
                        DeckCollectionItem item = deckCollectionHelper.getDeckById(deckIds.get(i));
                        deckButton.setDeckCollectionItem(item);
                        Picasso.with(getActivity()).load(Uri.parse(item.getCardImageUrl())).into(deckButton);
                        // Frames alternate by index: even indexes use the left frame and odd ones
                        // the right, so ids at 0, 1, 2 get left, right, left. The unused side is
                        // hidden.
                        View promoDeckSelectFrame = deckPanel.findViewById(i%2 == 0 ? R.id.promoSelectFrameLeft : R.id.promoSelectFrameRight);
                        deckPanel.findViewById(R.id.promoSelectFrameLeft).setVisibility(i%2 == 0 ? View.VISIBLE : View.GONE);
                        deckPanel.findViewById(R.id.promoSelectFrameRight).setVisibility(i%2 == 0 ? View.GONE : View.VISIBLE);
                        lstFrames.add(promoDeckSelectFrame);
                        // Owned decks get a disabled frame and cannot be picked; unowned ones
                        // start enabled but not activated until chosen.
                        if (item.isOwned()) {
                            promoDeckSelectFrame.setEnabled(false);
                        } else {
                            promoDeckSelectFrame.setEnabled(true);
                            promoDeckSelectFrame.setActivated(false);
                        }
                        // The deck image and its frame share one handler and one frame list, so a
                        // tap on either updates the whole grid.
                        deckButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onClickPromoDeck(v,  item, lstFrames);
                            }
                        });
                        promoDeckSelectFrame.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onClickPromoDeck(v,  item, lstFrames);
                            }
                        });
                    }
                }

                // Restores the highlight for a previously chosen deck, for example after the
                // fragment is recreated with a saved selection.
                for (int i = 0; i < deckIds.size(); i++) {
                    if (currentSelectedItemId == deckIds.get(i)) {
                        lstFrames.get(i).setEnabled(true);
                        lstFrames.get(i).setActivated(true);
                    }
                }
            }
        } else if (imgType == IMG_TYPE_ENUM.newDeckPromoPopup.ordinal()) {
            //load background image
            Picasso.with(getActivity()).load(Uri.parse(deckCollectionHelper.getImgPromoPopupBgUrl())).into(imgBackground);
            // FIT_CENTER keeps the whole popup background visible inside the dialog bounds.
            imgBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imgBackground.setVisibility(View.VISIBLE);

            View promptDialog = findViewById(R.id.prompt_dialog);
            ViewGroup.LayoutParams onGoingPromptDialogLayoutParams = promptDialog.getLayoutParams();
            if (width > 0) {
                onGoingPromptDialogLayoutParams.width = width;
            } else {
                onGoingPromptDialogLayoutParams.width = (int) getResources().getDimension(R.dimen.deck_promo_dialog_width);
            }
            Bitmap imgPromoPopupBg = deckCollectionHelper.getImgPromoPopupBg();
            if (imgPromoPopupBg != null) {
                // Keeps the bitmap's aspect ratio with integer math, multiplying first; a 600px
                // width with an 800x1000 bitmap gives 600*1000/800 = 750px height.
                onGoingPromptDialogLayoutParams.height = onGoingPromptDialogLayoutParams.width * imgPromoPopupBg.getHeight() / imgPromoPopupBg.getWidth();
            } else {
                // Without a loaded bitmap the aspect ratio is unknown, so a fixed height dimension
                // is used.
                onGoingPromptDialogLayoutParams.height = (int) getResources().getDimension(R.dimen.deck_promo_dialog_height);
            }

            promptDialog.setLayoutParams(onGoingPromptDialogLayoutParams);
        }

        ViewGroup.LayoutParams params = imgContainer.getLayoutParams();
        // imageHeightId is a dimension resource id; when it is unset the container wraps its
        // content.
        if (imageHeightId > 0) {
            params.height = getResources().getDimensionPixelSize(imageHeightId);
        } else {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        imgContainer.setLayoutParams(params);

        // A single deck image is loaded only when exactly one id is given and the helper finds the
        // deck.
        if (deckIds != null && deckIds.size() == 1) {
            DeckCollectionItem item = deckCollectionHelper.getDeckById(deckIds.get(0));
            if (item != null) {
                if (imgType == IMG_TYPE_ENUM.deckWithMagic.ordinal()) {
                    View imgDeck = findViewById(R.id.imgDeck);
                    // Target is checked before ImageView, so a view that is both gets the image
                    // through its Target callbacks.
                    if (imgDeck instanceof Target) {
                        Picasso.with(getActivity()).load(Uri.parse(item.getCardImageUrl())).into((Target)imgDeck);
                    } else if (imgDeck instanceof ImageView) {
                        Picasso.with(getActivity()).load(Uri.parse(item.getCardImageUrl())).into((ImageView)imgDeck);
                    }
                } else if (imgType == IMG_TYPE_ENUM.deck.ordinal()) {
                    // For the plain deck type, the picture view hidden by the magic layout is
                    // shown again and filled with the deck's card image.
                    ImageView imgPicture = findViewById(R.id.imgPicture, ImageView.class);
                    findViewById(R.id.imgPicture).setVisibility(View.VISIBLE);
                    Picasso.with(getActivity()).load(Uri.parse(item.getCardImageUrl())).into(imgPicture);
                }
            }
        }

        if (glowEffect) {
            View glow = findViewById(R.id.glow);
            glow.setVisibility(View.VISIBLE);
            // The plain deck layout gets the big glow size; all other types get the standard one.
            int glowSize = (int) (imgType == IMG_TYPE_ENUM.deck.ordinal() ? getResources().getDimension(R.dimen.deck_collection_dialog_big_glow_size) : getResources().getDimension(R.dimen.deck_collection_dialog_glow_size));
            ViewGroup.LayoutParams glowLayoutParams = glow.getLayoutParams();
            glowLayoutParams.width = glowSize;
            glowLayoutParams.height = glowSize;
            glow.setLayoutParams(glowLayoutParams);
            // The glow spins using the rotate animation; when glowEffect is off it is hidden
            // instead.
            Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_rotate);
            glow.startAnimation(rotation);
        } else {
            findViewById(R.id.glow).setVisibility(View.GONE);
        }
    }

    /**
     * Moves the frame and close button down by the overflow and pulls the container up by half of
     * it, so the picture can stick out above the frame. For 40px the frame and button get a top
     * margin of 40 and the container gets -20.
     */
    public void setImageOverflowMargin(int heightOverFlowMargin) {
        // update frame margin
        View frame = findViewById(R.id.frame);
        // The cast requires the frame and close button to sit inside a RelativeLayout; setMargins
        // also resets their other margins to 0.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frame.getLayoutParams();
        params.setMargins(0, heightOverFlowMargin, 0, 0);
        frame.setLayoutParams(params);

        // update close button margin
        View btnClose = findViewById(R.id.btnClose);
        RelativeLayout.LayoutParams btnCloseLayoutParams = (RelativeLayout.LayoutParams) btnClose.getLayoutParams();
        btnCloseLayoutParams.setMargins(0, heightOverFlowMargin, 0, 0);
        btnClose.setLayoutParams(btnCloseLayoutParams);

        // update container margin by half the overflow
        View container = findViewById(R.id.container);
        ViewGroup.MarginLayoutParams containerLayoutParams = (ViewGroup.MarginLayoutParams)container.getLayoutParams();
        // Integer division truncates, so an odd overflow such as 41 gives -20.
        containerLayoutParams.topMargin = -heightOverFlowMargin / 2;
        container.setLayoutParams(containerLayoutParams);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_deck_prompt_dialog;
    }

    @Override
    protected void setParams(Bundle params) {
        super.setParams(params);
        // Defaults come first: an empty id list, and -1, which matches no enum ordinal, so none of
        // the layout branches in onViewCreated run.
        deckIds = new ArrayList<>();
        imgType = -1;
        if (params != null) {
            if (params.containsKey(DECK_ID)) deckIds = params.getIntegerArrayList(DECK_ID);
            if (params.containsKey(IMG_TYPE)) imgType = params.getInt(IMG_TYPE);
            if (params.containsKey(GLOW_EFFECT)) glowEffect = params.getBoolean(GLOW_EFFECT);
            if (params.containsKey(IMG_MARGIN_ID)) imageOverFlowMarginId = params.getInt(IMG_MARGIN_ID);
            // This key is the one onSaveInstanceState writes, so a bundle carrying the saved state
            // brings back the promo selection.
            if (params.containsKey("currentSelectedItemId")) currentSelectedItemId = params.getInt("currentSelectedItemId", 0);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the picked deck under the key that setParams reads.
        outState.putInt("currentSelectedItemId", currentSelectedItemId);
    }


    /**
     * Handles a tap on a promo deck or its frame and redraws every frame in the grid. Owned decks
     * are ignored. The tapped deck becomes enabled and activated, other owned decks stay disabled,
     * and other unowned decks are enabled but not activated. It relies on lstFrames having the
     * same indexes as deckIds.
     */
    private void onClickPromoDeck(View v, DeckCollectionItem item, List<View> lstFrames) {
        if (item.isOwned()) {
            return;
        }
        setCurrentSelectedItemId(item.getDeckId());
        for (int i = 0; i < deckIds.size(); i ++) {
            if (deckIds.get(i) != null) {
                // intValue() compares numbers instead of Integer references, which could differ
                // for equal ids.
                if (deckIds.get(i).intValue() == item.getDeckId()) {
                    lstFrames.get(i).setEnabled(true);
                    lstFrames.get(i).setActivated(true);
                } else if (deckCollectionHelper.getDeckById(deckIds.get(i)).isOwned()) {
                    lstFrames.get(i).setEnabled(false);
                } else {
                    lstFrames.get(i).setEnabled(true);
                    lstFrames.get(i).setActivated(false);
                }
            }
        }
    }

    public void setCurrentSelectedItemId(int currentSelectedItemId) {
        this.currentSelectedItemId = currentSelectedItemId;
    }

    /**
     * Returns the deck id chosen in the promo grid, or 0 if nothing has been chosen.
     */
    public int getCurrentSelectedItemId() {
        return this.currentSelectedItemId;
    }

    /**
     * Returns the stored layout ordinal, or -1 when the arguments set none.
     */
    public int getImgType() {
        return imgType;
    }

    /**
     * The ordinals are the values stored under IMG_TYPE, so reordering these constants changes
     * what already-built arguments mean: deck is 1, deckWithMagic 2, newDeckPromo 3 and
     * newDeckPromoPopup 4.
     */
    public enum IMG_TYPE_ENUM {
        unspecified,
        deck,
        deckWithMagic,
        newDeckPromo,
        newDeckPromoPopup,
    }
}
