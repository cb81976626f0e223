/*
 * Remembers the resource id of its background so that getBackgroundId can report it. The id is
 * read from android:background at creation and replaced whenever setBackgroundResource is called.
 */
package com.solvavex.solitaire.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.solvavex.solitaire.analytics.AnalyticsHelper;

public class BaseButton extends Button implements BaseView {
	private static final int[] backgroundAttrs = { android.R.attr.background };
	
	private int bgId;

	public BaseButton(Context context) {
		super(context);
		init(null);
	}

	public BaseButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public BaseButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs);
	}
	
	private void init(AttributeSet attrs) {
		try {
			TypedArray a = getContext().obtainStyledAttributes(attrs, backgroundAttrs);
			// The id stays 0 when no background attribute is set; if reading throws, the exception
			// is logged through AnalyticsHelper and is not rethrown.
			bgId = a.getResourceId(0, 0);
			a.recycle();
		} catch (Exception e) {
			AnalyticsHelper.logCrashlyticsException(e);
		}
	}

	@Override
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
		bgId = resid;
	}

	@Override
	public int getBackgroundId() {
		return bgId;
	}
}
