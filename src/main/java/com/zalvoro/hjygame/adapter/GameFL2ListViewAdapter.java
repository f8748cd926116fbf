/*
 * Feeds a ViewPager from a caller-built list of fragments, one page per class. getItem indexes
 * that list directly, so the count passed in must not exceed fragments.size().
 */
package com.zalvoro.hjygame.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 分类第二页：一个分类一页，页面就是传进来的fragments
 */
public class GameFL2ListViewAdapter extends FragmentPagerAdapter {
	private int count;
	private ArrayList<Fragment> fragments;

	/**
	 * count is the number of pages; relPosition holds each page's class id, which the fragments
	 * already carry.
	 */
	public GameFL2ListViewAdapter(FragmentManager fm, int count, ArrayList<String> relPosition, ArrayList<Fragment> fragments) {
		super(fm);
		this.count = count;
		this.fragments = fragments;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

}
