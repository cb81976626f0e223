/*
 * Extends a store item with a deck id, a card image and an ownership flag, and reads the quantity
 * from deck product ids. A deck is built from an existing item plus either an image URL or a ready
 * bitmap. The static downloadImage and getHttpConnection fetch a bitmap over HTTP GET and return
 * null on failure.
 */
package com.solvavex.solitaire.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeckCollectionItem extends MagicStoreItem {
    private String cardImageUrl;
    private boolean isNewDeck;
    private int deckId;


    /**
     * Copies the base item's fields, then overwrites its name; the card image stays null until
     * setCardImage stores one.
     */
    public DeckCollectionItem(MagicStoreItem item, int deckId, String name, String cardImageUrl, boolean isNewDeck, boolean owned) {
        super(item);
        this.deckId = deckId;
        this.setName(name);
        this.cardImageUrl = cardImageUrl;
        this.isNewDeck = isNewDeck;
        this.owned = owned;
    }

    public DeckCollectionItem(MagicStoreItem item, int deckId, String name, Bitmap cardBitmap, boolean isNewDeck, boolean owned) {
        super(item);
        this.deckId = deckId;
        this.setName(name);
        this.cardImage = cardBitmap;
        this.isNewDeck = isNewDeck;
        this.owned = owned;
    }

    private Bitmap cardImage;
    private boolean owned;


    /**
     * Only the id is set; deckId stays 0 and owned stays false.
     */
    public DeckCollectionItem(String id) {
        super(id);
    }

    /**
     * Replaces the base parsing, so none of the base flags such as megaday or upsell are set here.
     * Quantity changes only when a number comes before _magic: for "promo_deckset_25_magic" group
     * 5 is "25" and quantity becomes 25, while "deck_x" matches but leaves quantity as it was.
     * Price, name and description are copied either way.
     */
    @Override
    public void createFromProductDetails(ProductDetails details) {
        if (details == null) {
            return;
        }

        this.productDetails = details;

        id = details.getSku();

        // Try to parse the product id
        Matcher matcher = Pattern.compile("^(promo_)?(deck(set)?_)((\\d+)_magic)?").matcher(id);

        if (matcher.find()) {
            MatchResult res = matcher.toMatchResult();

            if (res.group(5) != null) {
                // Quantity integer here.
                setQuantity(Integer.parseInt(res.group(5)));
            }
        }

        setDescription(details.getDescription());
        setPriceDisplay(details.getPriceDisplay());
        setCurrency(details.getCurrencyCode());
        setPriceValue(details.getPriceValue());
        setName(details.getTitle());
    }

    public int getDeckId() {
        return deckId;
    }

    public String getCardImageUrl() {
        return cardImageUrl;
    }

    public Bitmap getCardImage() {
        return cardImage;
    }

    public void setCardImage(Bitmap cardImage) {
        this.cardImage = cardImage;
    }

    public boolean isNewDeck() {
        return isNewDeck;
    }

    public boolean isOwned() {
        return owned;
    }


    /**
     * Blocks on network I/O, so run it off the UI thread; a malformed URL or a read error is
     * logged and yields null.
     */
    public static Bitmap downloadImage(String image_url) {
        Bitmap bitmap = null;
        InputStream in;
        BitmapFactory.Options bmOptions;
        bmOptions = new BitmapFactory.Options();
        // A sample size of 1 decodes the image at full resolution.
        bmOptions.inSampleSize = 1;
        try {
            in = getHttpConnection(image_url);
            if (in == null) return null;
            bitmap = BitmapFactory.decodeStream(in, null, bmOptions);
            in.close();

        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return bitmap;
    }

    public static InputStream getHttpConnection(String urlString) throws IOException {


        InputStream stream = null;

        URL url = new URL(urlString);
        URLConnection connection = url.openConnection();

        try {
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            httpConnection.setRequestMethod("GET");
            httpConnection.connect();

            // Only a 200 response yields a stream; any other code falls through to the disconnect
            // below.
            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                stream = httpConnection.getInputStream();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("downloadImage" + ex.toString());

        }

        // Frees the connection when no stream is returned; otherwise the caller owns the stream
        // and must close it.
        if (stream == null && connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).disconnect();
        }

        return stream;
    }

    private class AsyncGettingBitmapFromUrl extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            cardImage = downloadImage(params[0]);
            return cardImage;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
        }

    }


}
