/*
 * Places themed decoration images around the game layout. Each AttachedView entry names an image
 * resource and up to four neighbour view ids. apply turns an entry into BoundsCreator bounds,
 * builds an ImageView through ThemeManager and adds it at those bounds.
 */
package com.solvavex.solitaire.ui.gameboard.theme;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solvavex.solitaire.R;

public class HalloweenTheme {

	private final ThemeManager manager;

	public HalloweenTheme(ThemeManager manager) {
		this.manager = manager;
	}

	public void apply() {
		for (AttachedView av : HalloweenTheme.AttachedView.values()) {
			// A resource id of 0 means the entry has no image, so the single test entry is skipped
			// and nothing is placed.
			if (av.resId == 0) {
				continue;
			}
			Rect bounds = av.getBoundsCreator(manager.getLayoutContainer(), manager.getThemeContainer()).getBounds();
			ImageView iv = manager.createImage(manager.getLayoutContainer().getContext(), av.resId);
			manager.positionView(iv, bounds);
		}
	}

	enum AttachedView {
		test(0, 0, 0, 0, R.id.deckContainer);

		int resId;
		int aboveId;
		int belowId;
		int toLeftId;
		int toRightId;

		AttachedView(int resId, int aboveId, int belowId, int toLeftId, int toRightId) {
			this.resId = resId;
			this.aboveId = aboveId;
			this.belowId = belowId;
			this.toLeftId = toLeftId;
			this.toRightId = toRightId;
		}

		/**
		 * Neighbours are looked up in layoutContainer, but the bounds are measured relative to
		 * themeContainer, which is where the image is added.
		 */
		public BoundsCreator getBoundsCreator(FrameLayout layoutContainer, FrameLayout themeContainer) {
			return new BoundsCreator(themeContainer)
					.setAboveView(getView(layoutContainer, aboveId))
					.setBelowView(getView(layoutContainer, belowId))
					.setToLeftOf(getView(layoutContainer, toLeftId))
					.setToRightOf(getView(layoutContainer, toRightId));
		}

		private View getView(View container, int id) {
			return container.findViewById(id);
		}
	}
}
