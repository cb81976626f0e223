package com.solvavex.solitaire.ui;

/**
 * implement in fragment to be able to respond to focus changed
 */
public interface IOnFocusListenable {
    /**
     * hasFocus is true when the window gains focus and false when it loses it.
     */
    void onWindowFocusChanged(boolean hasFocus);
}
