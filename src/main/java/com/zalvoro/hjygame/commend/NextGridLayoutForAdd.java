/*
 * Reuses NextGridLayout's wrapping layout unchanged for the add-keyword dialog.
 */
package com.zalvoro.hjygame.commend;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The wrapping keyword layout of the add-keyword dialog; it lays its views out as NextGridLayout
 * does.
 */
public class NextGridLayoutForAdd extends NextGridLayout {

	public NextGridLayoutForAdd(Context context, AttributeSet attrs) {
		// Only this two-argument constructor exists, so the view is meant to be inflated from XML.
		super(context, attrs);
	}
}
