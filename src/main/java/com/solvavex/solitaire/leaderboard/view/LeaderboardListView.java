/*
 * Leaderboard list view that adds no behaviour of its own to SwappableListView. Each constructor
 * forwards to the matching parent constructor, and onLayout only calls the parent.
 */
package com.solvavex.solitaire.leaderboard.view;

import android.content.Context;
import android.util.AttributeSet;

import com.solvavex.solitaire.ui.views.SwappableListView;

public class LeaderboardListView extends SwappableListView {


	public LeaderboardListView(Context context) {
		super(context);
	}

	public LeaderboardListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LeaderboardListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

}
