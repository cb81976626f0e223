package com.solvavex.build;

import android.content.res.Resources;
import android.view.View;

import com.solvavex.solitaire.ui.views.BaseView;

public class GuiConfig {

    /**
     * True when the view is a BaseView whose background is one of the orange drawables, those
     * with "orange" in their name, such as bg_button_orange_universal.
     */
    public static boolean hasOrangeBackground(View view) {
        if (!(view instanceof BaseView)) {
            return false;
        }
        int backgroundId = ((BaseView) view).getBackgroundId();
        if (backgroundId == 0) {
            return false;
        }
        try {
            return view.getResources().getResourceEntryName(backgroundId).contains("orange");
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }
}
