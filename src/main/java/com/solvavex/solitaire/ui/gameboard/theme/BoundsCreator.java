/*
 * Computes a rectangle in a container view's coordinates whose sides are set by up to four
 * neighbouring views. Any neighbour left unset puts that side at the container's own edge. The
 * setters return the same instance so they can be chained. getBounds reads the neighbours'
 * positions and sizes only when it is called, so it should run after layout.
 */
package com.solvavex.solitaire.ui.gameboard.theme;

import android.graphics.Rect;
import android.view.View;

import com.solvavex.solitaire.ui.anim.AnimationUtils;

public class BoundsCreator {

	private View container, belowView, aboveView, toLeft, toRight;

	public BoundsCreator(View container) {
		this.container = container;
	}

	public BoundsCreator setBelowView(View belowView) {
		this.belowView = belowView;
		return this;
	}

	public BoundsCreator setAboveView(View aboveView) {
		this.aboveView = aboveView;
		return this;
	}

	public BoundsCreator setToLeftOf(View toLeft) {
		this.toLeft = toLeft;
		return this;
	}

	public BoundsCreator setToRightOf(View toRight) {
		this.toRight = toRight;
		return this;
	}

	public Rect getBounds() {
		// Top is the bottom edge of belowView: for example, a view located at y=100 with height 50
		// gives top 150.
		int top = belowView == null ? 0 : AnimationUtils.getViewLocation(belowView, container)[1] + belowView.getHeight();
		int left = toLeft == null ? 0 : AnimationUtils.getViewLocation(toLeft, container)[0] + toLeft.getWidth();
		// Right is the left edge of toRight, so the rectangle stops where that view begins.
		int right = toRight == null ? container.getWidth() : AnimationUtils.getViewLocation(toRight, container)[0];
		int bottom = aboveView == null ? container.getHeight() : AnimationUtils.getViewLocation(aboveView, container)[1];
		return new Rect(left, top, right, bottom);
	}

}
