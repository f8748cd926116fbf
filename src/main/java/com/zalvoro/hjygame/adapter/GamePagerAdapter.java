/*
 * Supplies four fixed tabs to a ViewPager: positions 0, 1 and 2 map to xyFragment, zjFragment and
 * flFragment, and any other position to spFragment. getItem builds a new fragment, which
 * FragmentPagerAdapter asks for only when none is stored yet under the id from getItemId.
 */
package com.zalvoro.hjygame.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.zalvoro.hjygame.game.flFragment;
import com.zalvoro.hjygame.game.spFragment;
import com.zalvoro.hjygame.game.xyFragment;
import com.zalvoro.hjygame.game.zjFragment;

public class GamePagerAdapter extends FragmentPagerAdapter {
     
    public GamePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return 4;
	}

	/**
	 * The position doubles as the id, so each tab keeps the same fragment tag.
	 */
	@Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Fragment getItem(int pos) {

        if (pos == 0) {
            return new xyFragment();
        } else if (pos == 1) {
            return new zjFragment();
        }else if (pos == 2) {
            return new flFragment();
        } else
            return new spFragment();

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }


}
