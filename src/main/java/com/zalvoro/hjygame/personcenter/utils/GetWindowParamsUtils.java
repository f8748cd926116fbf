/*
 * Reads screen facts from an activity: the default display's pixel size, and the status bar height
 * looked up by name among the platform's dimension resources.
 */
package com.zalvoro.hjygame.personcenter.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸和状态栏高度
 */
public class GetWindowParamsUtils
{
	/**
	 * Size of the default display in pixels (widthPixels, heightPixels).
	 */
	public static DisplayMetrics getWindowParams(Activity activity)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}
	/**
	 * Height of the status bar in pixels, from the system dimension; 0 if the system has none.
	 */
	public static int getStatusBarHeight(Activity activity)
	{
		int height = 0;
		// getIdentifier returns 0 when no resource has that name, so the check below leaves the
		// height at 0 instead of asking for a missing id.
		int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
		{
			height = activity.getResources().getDimensionPixelSize(resourceId);
		}
		return height;
	}
}
