/*
 * Forces every scroll it runs to last a fixed 1000 ms whatever the pager asks for; it only takes
 * effect after initViewPagerScroll has swapped it into the pager.
 */
package com.zalvoro.hjygame.tool;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * Scroller that slides a ViewPager to its next page slower than the default.
 */
public class ViewPagerScroller extends Scroller {

    // 翻页动画时长（毫秒）
    private int mScrollDuration = 1000;

    public ViewPagerScroller(Context context) {
        super(context);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The passed duration is ignored, so pages settle after a user's swipe at the same pace as
        // page changes made in code.
        super.startScroll(startX, startY, dx, dy, mScrollDuration);
    }

    /**
     * Puts this scroller into the pager's private mScroller field.
     */
    public void initViewPagerScroll(ViewPager viewPager) {
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            mScroller.set(viewPager, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
