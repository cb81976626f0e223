package com.solvavex.android.util;

import android.view.View;
import android.widget.TextView;

public class UiUtil {
	
	/** Sets text color of TextView for specified id */
	public static void setTextColor(View container, int id, int textColor) {
		// A missing id gives null, which fails instanceof, so absent or non-text views are skipped
		// silently.
		View view = container.findViewById(id);
		// textColor is a color resource id, resolved through the view's resources.
		if (view instanceof TextView)
			((TextView)view).setTextColor(view.getResources().getColor(textColor));
	}
	
	/** Sets text for specified id */
	public static void setText(View container, int id, int resText) {
		View view = container.findViewById(id);
		if (view instanceof TextView)
			((TextView)view).setText(view.getResources().getString(resText));
	}
	
	/** Sets text for specified id */
	public static void setText(View container, int id, String text) {
		View view = container.findViewById(id);
		if (view instanceof TextView)
			((TextView)view).setText(text);
	}
}
