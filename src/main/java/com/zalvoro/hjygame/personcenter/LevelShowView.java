/*
 * Vertical LinearLayout holding one horizontal row, into which setLevel adds one icon per level.
 */
package com.zalvoro.hjygame.personcenter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalvoro.hjygame.R;

public class LevelShowView extends LinearLayout
{
	Context context;
	LinearLayout mLinearLayoutParent;
	LinearLayout.LayoutParams params;
	ImageView mImageViewLevel;
	public LevelShowView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		setLayoutParams(params);
		setOrientation(LinearLayout.VERTICAL);
		// params is replaced with WRAP_CONTENT values. The MATCH_PARENT ones apply only to this
		// view, and the new ones are shared by the row and by every icon that setLevel adds.
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mLinearLayoutParent = new LinearLayout(context);
		mLinearLayoutParent.setLayoutParams(params);
		mLinearLayoutParent.setOrientation(LinearLayout.HORIZONTAL);
		addView(mLinearLayoutParent);
	}
	/**
	 * Appends level icons without clearing earlier ones, so repeated calls add up. Zero or a
	 * negative value adds nothing.
	 */
	public void setLevel(int level){
		for (int i = 0; i < level; i++)
		{
			// The field keeps only the most recently added icon.
			mImageViewLevel = new ImageView(context);
			mImageViewLevel.setLayoutParams(params);
			mImageViewLevel.setImageResource(R.drawable.lobo_animation_top);
			mLinearLayoutParent.addView(mImageViewLevel);
		}
	}
}
