/*
 * Adds one hidden view to the activity's decor view, sized by
 * GetWindowParamsUtils.getStatusBarHeight; setStatusBarTintEnabled shows or hides it and
 * setStatusBarTintResource sets its background, so build it once the window exists and enable it
 * before the colour shows.
 */
package com.zalvoro.hjygame.personcenter.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Colours the area behind a translucent status bar: a view of the status bar's height laid at the
 * top of the window's decor view. The activity sets FLAG_TRANSLUCENT_STATUS itself.
 */
public class SystemBarTintManager
{
	private View mStatusBarTintView;

	public SystemBarTintManager(Activity activity)
	{
		ViewGroup decorViewGroup = (ViewGroup) activity.getWindow().getDecorView();
		mStatusBarTintView = new View(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, GetWindowParamsUtils.getStatusBarHeight(activity));
		params.gravity = Gravity.TOP;
		mStatusBarTintView.setLayoutParams(params);
		// Starts hidden, so nothing is drawn until setStatusBarTintEnabled(true).
		mStatusBarTintView.setVisibility(View.GONE);
		decorViewGroup.addView(mStatusBarTintView);
	}
	public void setStatusBarTintEnabled(boolean enabled)
	{
		mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}
	public void setStatusBarTintResource(int res)
	{
		mStatusBarTintView.setBackgroundResource(res);
	}
}
