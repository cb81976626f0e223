package com.solvavex.solitaire.ui.gameboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import com.solvavex.solitaire.R;
import com.solvavex.solitaire.game.cards.Card;
import com.solvavex.solitaire.game.enums.CardValue;
import com.solvavex.solitaire.game.enums.Suit;

import java.util.HashMap;

/**
 * Card Image manager class, gets the correct card images for a GameSet
 */
public class CardImageManager {

    /**
     * 144 by 216 is a 2:3 ratio, the same as getSizeRatio.
     */
    public static final int DEFAULT_HEIGHT = 216;
    public static final int DEFAULT_WIDTH = 144;
    protected Bitmap backImage;

    /**
     * Keyed by suit and value only. The first size requested wins, and later calls with other w or
     * h get that same bitmap.
     */
    protected HashMap<Pair<Suit, CardValue>, Bitmap> bitmapTable;

    private Context context;

    /**
     * @param context Base context
     */
    public CardImageManager(Context context) {
        this.context = context;
        bitmapTable = new HashMap<>();
    }

    /**
     * Loads the image scaled down to an appropriate size
     *
     * @param resourceId Resource id of bitmap/picture
     * @param w          desired width of the new image
     * @param h          desired height of the new image
     * @return scaled picture
     */
    public Bitmap getScaledResource(int resourceId, int w, int h) {
        //decode bitmap directly
        BitmapFactory.decodeResource(context.getResources(), resourceId);

        // This pass only reads the dimensions into options, without allocating pixels.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(context.getResources(), resourceId, options);

        int width = options.outWidth;

        //get scale factor
        options.inSampleSize = getScaleFactor(width, w);

        // Second pass decodes downsampled. Example: 720 px source for 144 px gives 5;
        // BitmapFactory rounds the factor down to a power of two, so it decodes at 1/4, 180 px
        // wide.
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeResource(context.getResources(), resourceId, options);
    }

    /**
     * @param sourceWidth - Width to get desired scale from
     * @param desiredWidth - Desired scaled width
     *
     * @return The scale that can be used with the original image size
     */
    private int getScaleFactor(int sourceWidth, int desiredWidth) {

        //calculate scale
        return Math.max(1, Math.round((float) sourceWidth / desiredWidth));
    }


    /**
     * @param image The card back image
     */
    public void setCardBackImage(Bitmap image) {
        this.backImage = image;
    }

    /**
     * Loads the card back image on first use, otherwise returns a scaled copy of it
     *
     * @param w desired width
     * @param h desired height
     * @return card back image
     */
    public Bitmap getCardBackImage(int w, int h) {
        // The first call loads the resource, downsampled and not exactly w by h, and returns that
        // instance. Later calls return a new exact-size copy each time. A preset from
        // setCardBackImage skips the load.
        if (backImage == null) {
            backImage = getScaledResource(R.drawable.card_butt, w, h);
        } else {
            return Bitmap.createScaledBitmap(backImage, w, h, false);
        }

        return backImage;
    }

    /**
     * Returns the cached front image of the card, loading it if needed
     *
     * @param c card
     * @param w desired width
     * @param h desired height
     * @return card front image
     */
    public Bitmap getCardBackground(Card c, int w, int h) {

        Suit suit = c.getSuit();
        // Index 0 selects the first drawable in each array (the _a image) and 12 the last (the _k
        // image).
        int index = c.getValue().intValue - 1; //values start at 1
        int resourceId = 0;

        Pair<Suit, CardValue> k = new Pair<Suit, CardValue>(suit, c.getValue());
        // The arrays are read only on a cache miss.
        if (!bitmapTable.containsKey(k)) {
            switch (suit) {
                case HEARTS:
                    resourceId = heartBackgrounds[index];
                    break;

                case SPADES:
                    resourceId = spadeBackgrounds[index];
                    break;

                case DIAMONDS:
                    resourceId = diamondBackgrounds[index];
                    break;

                case CLUBS:
                    resourceId = clubBackgrounds[index];
                    break;

            }

            bitmapTable.put(k, getScaledResource(resourceId, w, h));
        }

        return bitmapTable.get(k);
    }

    /**
     * Recycles all loaded bitmaps
     */
    public void recycle() {
        if (backImage != null) {
            backImage.recycle();
            backImage = null;
        }

        for (Bitmap bitmap : bitmapTable.values()) {
            bitmap.recycle();
        }

        // After this the manager can't be reused: getCardBackground would hit a null table.
        bitmapTable = null;
    }

    public boolean cardsHaveValue() {
        return false;
    }


    //images used for card front
    private int[] spadeBackgrounds = {R.drawable.card_spade_a, R.drawable.card_spade_2, R.drawable.card_spade_3, R.drawable.card_spade_4, R.drawable.card_spade_5,
            R.drawable.card_spade_6, R.drawable.card_spade_7, R.drawable.card_spade_8, R.drawable.card_spade_9, R.drawable.card_spade_10,
            R.drawable.card_spade_j, R.drawable.card_spade_q, R.drawable.card_spade_k};

    private int[] heartBackgrounds = {R.drawable.card_heart_a, R.drawable.card_heart_2, R.drawable.card_heart_3, R.drawable.card_heart_4, R.drawable.card_heart_5,
            R.drawable.card_heart_6, R.drawable.card_heart_7, R.drawable.card_heart_8, R.drawable.card_heart_9, R.drawable.card_heart_10,
            R.drawable.card_heart_j, R.drawable.card_heart_q, R.drawable.card_heart_k};

    private int[] diamondBackgrounds = {R.drawable.card_diamond_a, R.drawable.card_diamond_2, R.drawable.card_diamond_3, R.drawable.card_diamond_4, R.drawable.card_diamond_5,
            R.drawable.card_diamond_6, R.drawable.card_diamond_7, R.drawable.card_diamond_8, R.drawable.card_diamond_9, R.drawable.card_diamond_10,
            R.drawable.card_diamond_j, R.drawable.card_diamond_q, R.drawable.card_diamond_k};

    private int[] clubBackgrounds = {R.drawable.card_club_a, R.drawable.card_club_2, R.drawable.card_club_3, R.drawable.card_club_4, R.drawable.card_club_5,
            R.drawable.card_club_6, R.drawable.card_club_7, R.drawable.card_club_8, R.drawable.card_club_9, R.drawable.card_club_10,
            R.drawable.card_club_j, R.drawable.card_club_q, R.drawable.card_club_k};

    /**
     * 2/3, the width over height of 144 by 216.
     */
    public float getSizeRatio() {
        return 0.66666667f;
    }
}
