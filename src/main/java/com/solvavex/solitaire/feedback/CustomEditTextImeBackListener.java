package com.solvavex.solitaire.feedback;

/**
 * Told when the back key closes the soft keyboard of a CustomEditText.
 */
public interface CustomEditTextImeBackListener {
    void onImeBack(CustomEditText ctrl);
}
