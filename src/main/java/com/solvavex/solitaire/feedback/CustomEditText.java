/*
 * EditText that catches back and the 9 key before the input method sees them. It moves focus from
 * a paired edit text to a placeholder view so the field drops focus.
 */
package com.solvavex.solitaire.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;

public class CustomEditText extends EditText {
    private CustomEditTextImeBackListener mOnImeBack;
    private ImageView dummyView;
    private CustomEditText editText;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The key acts only when all three references were set through
        // setOnEditTextImeBackListener; the listener is checked for null but not invoked.
        // Returning false lets the key still reach the input method.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_9) {
            if (mOnImeBack != null && dummyView != null && editText != null) {
                dummyView.requestFocus();
                editText.clearFocus();
            }
            return false;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Back presses have no effect until this is called; FeedbackFragment passes the field itself
     * as editText and its header image as dummyView.
     */
    public void setOnEditTextImeBackListener(CustomEditTextImeBackListener listener, CustomEditText editText, ImageView dummyView) {
        mOnImeBack = listener;
        this.dummyView = dummyView;
        this.editText = editText;
    }
}
