package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the sliding-menu library, which is not served: only the members the app calls.
 * The menu lies over the activity's content on the left, at three quarters of its width; toggle()
 * opens and closes it.
 */
public class SlidingMenu extends FrameLayout {

	private View menu;

	public SlidingMenu(Activity activity) {
		super(activity);
		setVisibility(View.GONE);
		setBackgroundColor(0x66000000);
	}

	public void setMenu(int layoutId) {
		menu = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
		menu.setClickable(true);
		addView(menu, new LayoutParams(getResources().getDisplayMetrics().widthPixels * 3 / 4, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public View getMenu() {
		return menu;
	}

	public void attachToActivity(Activity activity) {
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(this,
				new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public boolean isMenuShowing() {
		return getVisibility() == View.VISIBLE;
	}

	public void toggle() {
		setVisibility(isMenuShowing() ? View.GONE : View.VISIBLE);
	}
}
