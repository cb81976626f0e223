/*
 * Passes each constructor's arguments on to ToggleButton and then calls init, whose body is empty,
 * so it behaves as a plain ToggleButton.
 */
package com.solvavex.solitaire.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class BaseToggleButton extends ToggleButton {
	public BaseToggleButton(Context context) {
		super(context);
		init();
	}

	public BaseToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BaseToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	private void init() {
		
	}
}
