/*
 * Supplies the four pages of a ViewPager. Positions 0 to 3 create fxFragment, zjFragment,
 * flFragment and mtFragment in that order.
 */
package com.zalvoro.hjygame.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.zalvoro.hjygame.application.flFragment;
import com.zalvoro.hjygame.application.fxFragment;
import com.zalvoro.hjygame.application.mtFragment;
import com.zalvoro.hjygame.application.zjFragment;

public class ApplicationPagerAdapter  extends FragmentPagerAdapter{

	public ApplicationPagerAdapter(FragmentManager fm)
	{
		super(fm);
	}

    @Override  
    public int getCount() {   
        return 4;   
    }   
  
    @Override  
    public long getItemId(int position){  
        // FragmentPagerAdapter uses this id to find a fragment it already created, so getItem runs
        // only when no fragment exists for that position.
        return  position;  
    }  
    @Override  
    public Fragment getItem(int position) {   
        Fragment fragment = null;                
        if(position==0){  
        	fragment=new fxFragment();
        }  
        else if(position==1){  
        	fragment=new zjFragment();
        } 
        else if(position==2){  
        	fragment=new flFragment();
        }         
        else {  
        	fragment=new mtFragment();
        }         
        return  fragment;  
    }  
  
    @Override  
    public Object instantiateItem(ViewGroup container, int position){           
        // Delegates unchanged to FragmentPagerAdapter.
        return super.instantiateItem(container, position);  
    }  
}
