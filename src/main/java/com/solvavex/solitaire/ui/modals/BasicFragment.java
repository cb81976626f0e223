/*
 * A fragment that inflates a layout whose resource id comes from the "layout" argument and has no
 * other behaviour. setParams reads the id and onCreateView inflates it, so setParams must run
 * before the view is created.
 */
package com.solvavex.solitaire.ui.modals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvavex.solitaire.ui.BaseFragment;

public class BasicFragment extends BaseFragment {

	private int layoutResId;

	@Override
	protected void setParams(Bundle args) {
		super.setParams(args);
		// With null arguments or no "layout" key, layoutResId keeps its default of 0.
		if (args == null) {
			return;
		}
		if (args.containsKey("layout")) {
			layoutResId = args.getInt("layout", 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the returned view is added to the container by the
		// fragment framework.
		View v = inflater.inflate(layoutResId, container, false);
		return v;
	}

	@Override
	protected void onBegin() {
	}

}
