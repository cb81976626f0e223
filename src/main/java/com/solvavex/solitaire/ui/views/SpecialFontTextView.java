/*
 * Draws text with an optional solid outline: when a stroke color and a width above zero are set,
 * each draw paints the text once with a stroking paint in the stroke color and then again with a
 * filling paint, so the fill lands over the inner part of the stroke. The stroke comes from XML
 * attributes in init or from the setStroke methods. The fill is either a vertical two-color
 * gradient over the view height or the text color captured before any stroke was applied. Any text
 * set gets one space added on each side.
 */
package com.solvavex.solitaire.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solvavex.solitaire.R;

public class SpecialFontTextView extends FontTextView {

    public SpecialFontTextView(Context context) {
        super(context);
    }

    public SpecialFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpecialFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(AttributeSet attrs) {
        super.init(attrs);

        // Without attributes there is no XML stroke; setStroke can still add one later.
        if (attrs==null) return;

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SpecialFontTextView);
        // Captured before any outline pass changes the text color, so the fill pass can restore
        // it.
        fillColor = getCurrentTextColor();
        if (a.hasValue(R.styleable.SpecialFontTextView_strokeColor)) {
            // The default stroke is a sixth of the text size, e.g. 48px text gives an 8px stroke;
            // the attribute is read as a plain float, not as a dimension.
            float defWidth = getTextSize() / 6;
            float sw = a.getFloat(R.styleable.SpecialFontTextView_strokeWidth, defWidth);
            int sc = a.getColor(R.styleable.SpecialFontTextView_strokeColor, 0xFF000000);
            float miter = a.getFloat(R.styleable.SpecialFontTextView_strokeMiter, 10);
            defaultFillColor = a.getBoolean(R.styleable.SpecialFontTextView_defaultFillColor, true);
            Paint.Join join = null;
            // 0, 1 and 2 map to miter, bevel and round; any other value leaves the join null.
            int j = a.getInt(R.styleable.SpecialFontTextView_strokeJoinStyle, 0);
            switch (j) {
                case 0:
                    join = Paint.Join.MITER;
                    break;
                case 1:
                    join = Paint.Join.BEVEL;
                    break;
                case 2:
                    join = Paint.Join.ROUND;
                    break;
            }
            setStroke(sw, sc, join, miter);
        }
        a.recycle();
    }

    private boolean defaultFillColor;
    private Integer fillColor;
    private Integer strokeColor;
    private float strokeWidth;
    private Paint.Join strokeJoin;
    private float strokeMiter;

    /**
     * Only the color changes; nothing is outlined until a width above zero is also set.
     */
    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public void setStroke(float width, int color, Paint.Join join, float miter) {
        // Keeps a fill color that was already captured, so a later call does not take the stroke
        // color left by an outline pass as the fill.
        if (fillColor == null) fillColor = getCurrentTextColor();
        strokeWidth = width;
        strokeColor = color;
        strokeJoin = join;
        strokeMiter = miter;
    }

    public void setStroke(float width, int color) {
        setStroke(width, color, Paint.Join.MITER, 10);
    }

    private void setPaintToOutline() {
        Paint paint = getPaint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(strokeJoin);
        paint.setStrokeMiter(strokeMiter);
        this.setTextColor(strokeColor);
        paint.setStrokeWidth(strokeWidth);
        // Clears any fill gradient so the outline is drawn in the flat stroke color.
        paint.setShader(null);
    }

    private void setPaintToRegular() {
        TextPaint paint = getPaint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        // The gradient runs from the top to the bottom of the view and is rebuilt on each fill
        // pass, so it follows the current height.
        if (defaultFillColor)
            paint.setShader(new LinearGradient(0, 0, 0, getHeight(),
                    new int[]{ContextCompat.getColor(getContext(), R.color.text_header_gradient_top), ContextCompat.getColor(getContext(), R.color.text_header_gradient_bottom)},
                    new float[]{0, 1}, Shader.TileMode.CLAMP));
        else {
            this.setTextColor(fillColor);
            paint.setShader(null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Order matters: outline first, then fill on top; both passes share one paint, whose
        // style, width and color are switched in between.
        if (strokeColor != null && strokeWidth > 0) {
            setPaintToOutline();
            super.onDraw(canvas);
            setPaintToRegular();
            super.onDraw(canvas);
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only measure with the outline paint when a stroke is configured
        if (strokeColor != null && strokeJoin != null) {
            setPaintToOutline();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Null passes through unchanged; other text becomes " text ", one space on each side,
        // which also widens the measured text.
        super.setText(text == null ? null : " " + text + " ", type);
    }
}
