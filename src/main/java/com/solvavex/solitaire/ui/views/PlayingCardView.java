/*
 * Renders one playing card sized to a width-to-height ratio. setCard binds the view to a Card and
 * subscribes to the card's event bus, so any CardStateChangedEvent triggers a redraw. onMeasure
 * fits the size to the ratio within the parent's limits, and onSizeChanged derives text sizes and
 * the background bounds from the new size. onDraw paints a back or face bitmap from the
 * CardViewManager's image manager, or a plain drawn card with value and suit text when no manager
 * has been set. setCardViewManager also takes the text setting and the ratio from that image
 * manager.
 */
package com.solvavex.solitaire.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.solvavex.solitaire.game.cards.Card;
import com.solvavex.solitaire.game.enums.CardValue;
import com.solvavex.solitaire.game.enums.Suit;
import com.solvavex.solitaire.game.events.CardStateChangedEvent;
import com.solvavex.solitaire.ui.Typefaces;
import com.solvavex.solitaire.ui.gameboard.CardViewManager;
import com.squareup.otto.Subscribe;

public class PlayingCardView extends View{


    public static final int CARD_DEFAULT_WIDTH_DP = 60;
    public static final float CARD_SIZE_RATIO = 2f/3f;

    private CardViewManager cardViewManager;

    private Card card;
    private Paint textPaint;
    private Paint backgroundPaint;
    private RectF backgroundRect;

    private RectF drawRect;

    private int defaultPadding;
    private int defaultWidth;
    private boolean txtEnabled = true;
    private boolean cardRegistered = false;


    private float textSize;
    private float symbolSize;

    private Rect bitmapRect;

    /**
     * Width divided by height: at 2/3, a card 60 wide measures 90 tall.
     */
    private float cardSizeRatio = (float)2/3;


    public PlayingCardView(Context context) {
        super(context);
        init();
    }

    public PlayingCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setCardSizeRatio(float ratio){
        cardSizeRatio = ratio;
    }

    public float getCardSizeRatio() {
        return cardSizeRatio;
    }

    public void setTextEnabled(boolean val){
        txtEnabled = val;
    }

    public boolean isTextEnabled(){
        return txtEnabled;
    }

    Typeface tf;
    private void init() {

        // A default card ensures isFaceDown and drawDebug always have a card before setCard is
        // called.
        if(card==null) {
            card = new Card(Suit.SPADES, CardValue.ACE);
        }

        textPaint =new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typefaces.get(getContext(), "neutra-text-demi-alt.otf"));

        backgroundPaint =new Paint(Paint.FILTER_BITMAP_FLAG);
        // The size is still 0 during construction; onSizeChanged replaces this rectangle with the
        // real bounds.
        backgroundRect=new RectF(0,0,getWidth(),getHeight());
        defaultPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        // 60dp converted to pixels; onMeasure uses it when the parent gives no width constraint.
        defaultWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CARD_DEFAULT_WIDTH_DP, getResources().getDisplayMetrics());


    }
    public void setCardViewManager(CardViewManager cardViewManager){
        this.cardViewManager = cardViewManager;
        // Text is enabled only when the card images do not already show the value. The new ratio
        // takes effect at the next measure, because nothing here requests a layout.
        setTextEnabled(!cardViewManager.getCardImageManager().cardsHaveValue());
        setCardSizeRatio(cardViewManager.getCardImageManager().getSizeRatio());
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        // The default card from init was never registered, so unregistering happens only for a
        // card set by an earlier call.
        if(cardRegistered){
            this.card.getEventBus().unregister(this);
        }
        this.card = card;
        // Links the card back to this view and subscribes this view to the card's events, which
        // reach onCardStateChanged.
        this.card.setCardView(this);
        this.card.getEventBus().register(this);
        cardRegistered = true;

        // The text color follows the suit color; it is used only by the drawn fallback card.
        textPaint.setColor(card.getSuit().getColor()== Suit.Color.RED?Color.RED:Color.BLACK);
    }

    public void removeFromParent(){
        ViewGroup parent = (ViewGroup)getParent();
        if(parent!=null){
            parent.removeView(this);
        }
    }


    public boolean isFaceDown() {
        return card==null || !card.isVisible();
    }


    @Subscribe
    public void onCardStateChanged(CardStateChangedEvent event) {
        invalidate();
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int height;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        //not specified
        if(widthMode==MeasureSpec.UNSPECIFIED){
            // defaultWidth holds the dp-converted value of the constant.
            width = defaultWidth;
        }

        // Example with ratio 2/3: an unspecified height with width 120 gives 180. An exact height
        // of 300 with an AT_MOST width of 150 gives width min(200, 150) = 150 and height 300.
        switch (heightMode){
            case MeasureSpec.UNSPECIFIED:
            height = (int)(width/getCardSizeRatio());
            break;
            case MeasureSpec.EXACTLY:
            // With an exact height, the width is derived from the height unless the width is also
            // exact. In that case both sizes are kept even if they break the ratio.
            switch (widthMode){
                case MeasureSpec.AT_MOST:
                    width = Math.min((int)(heightSize*getCardSizeRatio()), width);
                    height = heightSize;
                    break;
                case MeasureSpec.UNSPECIFIED:
                    width = (int)(heightSize*getCardSizeRatio());
                    height = heightSize;
                    break;
                case MeasureSpec.EXACTLY:
                default:
                    height = heightSize;
            }
            break;
            case MeasureSpec.AT_MOST:
                switch (widthMode) {
                    case MeasureSpec.AT_MOST:
                        // Height comes from width, then width is recomputed from the truncated
                        // height so the two agree. heightSize caps the height.
                        height = Math.min((int)(width/getCardSizeRatio()), heightSize);
                        // Example: width 300 and height limit 300 give height min(450, 300) = 300,
                        // so heightBasedWidth is 200 and the width shrinks to 200.
                        int heightBasedWidth = (int)(height * getCardSizeRatio());
                        if(heightBasedWidth>width){
                            height = Math.min((int)(width/getCardSizeRatio()),heightSize);
                        }else{
                            width = heightBasedWidth;
                        }
                        break;
                    case MeasureSpec.EXACTLY:
                        // The exact width is kept, and the height follows from it, capped by the
                        // limit.
                        height = Math.min((int)(width/getCardSizeRatio()),heightSize);
                        break;
                    case MeasureSpec.UNSPECIFIED:
                        width = (int)(heightSize*getCardSizeRatio());
                        height = heightSize;
                        break;
                    default:
                        height = 0;
                }
                break;
            default:height =0;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: h = 180 gives corner text of 36 and a centre symbol of 90 for drawDebug.
        textSize = 0.2f*h;
        symbolSize = h*0.5f;

        backgroundRect =new RectF(0,0,w,h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(cardViewManager==null) {
            drawDebug(canvas);
        }else if(getWidth()!=0&&getHeight()!=0){
            Bitmap bitmap;
            if (isFaceDown()) {
                bitmap = cardViewManager.getCardImageManager().
                        getCardBackImage(getWidth(), getHeight());
            } else {
                bitmap = cardViewManager.getCardImageManager().
                        getCardBackground(card, getWidth(), getHeight());
            }
            bitmapRect = new Rect(0,0,bitmap.getWidth(), bitmap.getHeight());
            // The bitmap is scaled to the view width while keeping its aspect, then centered
            // vertically. For example, a 100x150 bitmap on a 200x320 view gives drawHeight 300
            // and topPadding 10.
            int drawHeight = (int)(bitmap.getHeight()*((float)getWidth()/bitmap.getWidth()));
            int topPadding = (getHeight() - drawHeight) / 2;
            // drawRect is allocated once and reused on every draw.
            if(drawRect ==null){
                drawRect = new RectF();
            }
            drawRect.set(0, topPadding, getWidth(), topPadding + drawHeight);
            canvas.drawBitmap(bitmap, bitmapRect, drawRect, backgroundPaint);
            // When the parent pile has glow on, a rounded rectangle in the parent's glow paint is
            // drawn over the card's drawn area.
            if(getParent() instanceof CardPileLayout && ((CardPileLayout)getParent()).isGlow()){
                canvas.drawRoundRect(drawRect, 3, 3, ((CardPileLayout) getParent()).getGlowPaint());
            }
        }
    }

    private void drawDebug(Canvas canvas){
        if(isFaceDown()) {
            // The fill is light gray for face down and white for face up, then a black outline is
            // drawn with the same paint in stroke style.
            backgroundPaint.setColor(Color.LTGRAY);
        }else {
            backgroundPaint.setColor(Color.WHITE);
        }
        backgroundPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(backgroundRect, 3, 3, backgroundPaint);
        backgroundPaint.setColor(Color.BLACK);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(backgroundRect, 3, 3, backgroundPaint);

        if(card==null){
            return;
        }
        //draw items
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        // The value goes top-left and the suit top-right, inset by a tenth of the width.
        // Subtracting the negative ascent moves the baseline down so the glyph tops sit at that
        // inset.
        canvas.drawText(card.getValue().toString(), getWidth()/10f, getWidth()/10f - textPaint.ascent(), textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(card.getSuit().toString(), getWidth()-getWidth()/10f, getWidth()/10f - textPaint.ascent(), textPaint);

        textPaint.setTextSize(symbolSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The suit symbol is centred horizontally, with its baseline one symbol height below 40%
        // of the card's height.
        canvas.drawText(card.getSuit().toString(), getWidth() / 2f, getHeight() * 0.4f + symbolSize, textPaint);
    }


}
