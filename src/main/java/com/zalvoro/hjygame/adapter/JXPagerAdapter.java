/*
 * Supplies two fixed tabs to a ViewPager: position 0 builds a mainFragment and any other position
 * an ilikeFragment. The position is also the item id, which FragmentPagerAdapter uses to find a
 * fragment it already made before calling getItem.
 */
package com.zalvoro.hjygame.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.zalvoro.hjygame.commend.ilikeFragment;
import com.zalvoro.hjygame.commend.mainFragment;

public class JXPagerAdapter extends FragmentPagerAdapter {
     
	public JXPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Fragment getItem(int pos) {

        if (pos == 0) {
            return new mainFragment();
        } else
            return new ilikeFragment();

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }


}
