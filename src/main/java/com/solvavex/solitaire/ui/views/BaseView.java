package com.solvavex.solitaire.ui.views;

/**
 * A view that remembers the resource id of its background, so tracking can tell which button
 * drawable it shows (GuiConfig.hasOrangeBackground).
 */
public interface BaseView {
    int getBackgroundId();
}
