/*
 * Supplies the four ranking pages to a ViewPager. Positions 0 to 2 map to fixed fragment classes
 * and every other position falls to the fourth. Item ids equal positions, so the FragmentManager
 * can find pages it has already created.
 */
package com.zalvoro.hjygame.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.zalvoro.hjygame.ranking.gameFragment;
import com.zalvoro.hjygame.ranking.jingpinFragment;
import com.zalvoro.hjygame.ranking.newFragment;
import com.zalvoro.hjygame.ranking.pmAppFragment;

public class PmPagerAdapter extends FragmentPagerAdapter{

	public PmPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
     * The number of views to show.
     */
	@Override
	public int getCount() {
		return 4;
	}
	
	@Override
    public long getItemId(int position) {
		return position;
    }
	
	/**
	 * The base adapter builds a new fragment only when none is stored under this position's id;
	 * position 3 and any higher position yield pmAppFragment.
	 */
	@Override
	public android.support.v4.app.Fragment getItem(int position) {
	    if (position == 0) {
			
	        return new jingpinFragment();
	    } else if (position == 1) {

	        return new newFragment();
	    } else if (position == 2) {

	        return new gameFragment();
	    } else {
	        return new pmAppFragment();
	    }

	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
	    return super.instantiateItem(container, position);
	}
	
}
