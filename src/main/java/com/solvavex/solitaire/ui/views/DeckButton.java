/*
 * Acts as a Picasso Target. When a bitmap finishes loading, it becomes the button's background
 * and, if a DeckCollectionItem was attached through setDeckCollectionItem, it is also stored on
 * that item.
 */
package com.solvavex.solitaire.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.solvavex.solitaire.models.DeckCollectionItem;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class DeckButton extends Button implements Target {
	private static final int[] backgroundAttrs = { android.R.attr.background };

	private DeckCollectionItem item;
	
	public DeckButton(Context context) {
		super(context);
	}

	public DeckButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DeckButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setDeckCollectionItem(DeckCollectionItem item) {
		this.item = item;
	}
	
	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		setBackground(new BitmapDrawable(getContext().getResources(), bitmap));
		
		// save back
		if (item != null) {
			item.setCardImage(bitmap);
		}
	}

	/**
	 * A failed load or the start of a load leaves the current background in place.
	 */
	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
		
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
		
	}
}
