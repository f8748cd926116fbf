/*
 * Serves a two-page search pager with fixed fragments by position.
 */
package com.zalvoro.hjygame.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalvoro.hjygame.search.searchHotFragment;
import com.zalvoro.hjygame.search.searchMineFragment;

/**
 * Two search tabs: position 0 is the user's own searches, any other position the hot searches.
 */
public class SearchPagerAdapter extends FragmentPagerAdapter {

	public SearchPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Fragment getItem(int position) {
		// A new fragment is created on each call; FragmentPagerAdapter calls getItem only when it
		// holds no fragment for that position.
		if (position == 0) {
			return new searchMineFragment();
		} else {
			return new searchHotFragment();
		}
	}

}
