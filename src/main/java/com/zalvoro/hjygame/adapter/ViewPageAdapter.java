/*
 * Pages through a caller-owned list of ImageViews, adding a view to the pager when its page is
 * created and removing it when the page is dropped.
 */
package com.zalvoro.hjygame.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * 轮播图：一页一张图片
 */
public class ViewPageAdapter extends PagerAdapter {
	/**
	 * The views are shared with the caller, and each must have no other parent when its page is
	 * added.
	 */
	ArrayList<ImageView> mImageViews = null;
	
	public ViewPageAdapter(ArrayList<ImageView> in_mImageViews)
	{
		mImageViews=in_mImageViews;
	}
	
	@Override
	public int getCount() {
		return mImageViews.size();
	}
	
	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// instantiateItem returns the ImageView itself as the page key, so identity comparison
		// matches a page to its view.
		return arg0 == arg1;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(mImageViews.get(position));
	}

	@Override
	public Object instantiateItem(View arg0, int arg1) {
		((ViewPager) arg0).addView(mImageViews.get(arg1));
		return mImageViews.get(arg1);
	}
	
}
