/*
 * Creates overlay images and places them in a theme container at given pixel rectangles, beside a
 * separate container holding the game layout. applyThemes checks the Halloween feature flag and,
 * if it is on, runs HalloweenTheme. HalloweenTheme uses the getters to measure positions and then
 * calls createImage followed by positionView.
 */
package com.solvavex.solitaire.ui.gameboard.theme;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;

public class ThemeManager {

	private FrameLayout layoutContainer;
	private FrameLayout themeContainer;

	public ThemeManager(FrameLayout layoutContainer, FrameLayout themeContainer) {
		this.layoutContainer = layoutContainer;
		this.themeContainer = themeContainer;
	}

	public ImageView createImage(Context context, int srcId) {
		ImageView iv = new ImageView(context);
		iv.setImageResource(srcId);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Top-left gravity makes the margins set in positionView act as offsets from the
		// container's top-left corner.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		iv.setLayoutParams(params);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return iv;
	}

	public void positionView(View view, Rect rect) {
		// The cast relies on the view already carrying FrameLayout.LayoutParams, as views from
		// createImage do; any other params type would throw ClassCastException.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		// The parameters are changed before addView, so the first layout already uses the final
		// size and offset.
		params.width = rect.width();
		params.height = rect.height();
		params.topMargin = rect.top;
		params.leftMargin = rect.left;
		themeContainer.addView(view);
	}

	public void applyThemes() {
		if (Config.enabled(FeatureDef.FT_THEME_HALLOWEEN)) {
			new HalloweenTheme(this).apply();
		}
	}

	public FrameLayout getLayoutContainer() {
		return layoutContainer;
	}

	public FrameLayout getThemeContainer() {
		return themeContainer;
	}
}
