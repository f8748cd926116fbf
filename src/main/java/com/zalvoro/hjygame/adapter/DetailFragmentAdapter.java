/*
 * Provides the two pages of a detail screen. Page 0 is an AppDetailFragment given the description,
 * and page 1 is a DetailSayFragment given the list, the id and the flag. getItem reads these
 * fields when it creates a fragment, so setId and isEqualFive must be called before page 1 is
 * first created.
 */
package com.zalvoro.hjygame.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.zalvoro.hjygame.detail.AppDetailFragment;
import com.zalvoro.hjygame.detail.DetailSayFragment;
import com.zalvoro.hjygame.entity.pm_jingpin_entity;

import java.util.ArrayList;

public class DetailFragmentAdapter extends FragmentPagerAdapter {
	private String desc;
	/**
	 * Stays false unless isEqualFive() is called.
	 */
	private boolean isEqualFive;
	private ArrayList<pm_jingpin_entity> list;
	/**
	 * Stays null until setId() is called.
	 */
	private String id;
	public DetailFragmentAdapter(FragmentManager fm,String desc,ArrayList<pm_jingpin_entity> list) {
		super(fm);
		this.desc = desc;
		this.list = list;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Only stores the flag, which is later passed on to DetailSayFragment.
	 */
	public void isEqualFive(boolean isEqualFive) {
		this.isEqualFive = isEqualFive;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		if (position == 0) {
			AppDetailFragment detailFragment = new AppDetailFragment();
			detailFragment.setDesc(desc);
			fragment = detailFragment;
		} else {
			DetailSayFragment sayFragment = new DetailSayFragment();
			sayFragment.setSayListAndId(list, id,isEqualFive);
			fragment = sayFragment;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return 2;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return super.instantiateItem(container, position);
	}

}
