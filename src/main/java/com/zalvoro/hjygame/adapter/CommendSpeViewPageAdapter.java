/*
 * Pages through a list of ready-made views. With more than one view, it reports a near-endless
 * count and maps each page to a view by position modulo the list size, so paging wraps around.
 */
package com.zalvoro.hjygame.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.umeng.socialize.utils.Log;

import java.util.ArrayList;

public class CommendSpeViewPageAdapter extends PagerAdapter {
	ArrayList<View> mImageViews = null;
	
	public CommendSpeViewPageAdapter(ArrayList<View> in_mImageViews)
	{
		mImageViews=in_mImageViews;
	}
	
	@Override
	public int getCount() {
	    if(mImageViews!=null&&mImageViews.size()>1)
	    {
	        // With 3 views, page 7 shows view 7 % 3 = 1.
	        return Integer.MAX_VALUE;
	    }
	    else
	    if(mImageViews!=null&&mImageViews.size()==1)
	    {
			return mImageViews.size();
	    }
	    else
	    {
	    	// A null or empty list gives no pages.
	    	return 0;
	    }
		
		
	}
	
	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// instantiateItem returns the view itself, so the view is its own page key.
		return arg0 == arg1;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		// Views are left attached to the pager when their page is destroyed.
		;
	}

	
	@Override
	public Object instantiateItem(View arg0, int arg1) {
		// addView throws if the view already has a parent. The exception is only logged, and the
		// same view is still returned below.
		try {
			((ViewPager) arg0).addView(mImageViews.get(arg1
					% mImageViews.size()));
		} catch (Exception e) {
			Log.e("Mytag", "CommendSpeViewPageAdapter-----"+e.getMessage());
		}

		return mImageViews.get(arg1 % mImageViews.size());
	}
	
}
