/*
 * Tracks each gesture from its down point: on down it claims the touch from its parent, on the
 * first move past the touch slop it keeps horizontal drags and gives up vertical ones, and on up
 * with no such move it calls the single-touch listener with the down x. The ViewPager's own
 * handling runs after every event.
 */
package com.zalvoro.hjygame.tool;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * ViewPager for use inside a list row. Horizontal drags stay with the pager, and a tap that
 * did not move past the touch slop is reported with its x in the pager.
 */
public class ChildViewPager extends ViewPager {

    private float downX;
    private float downY;
    private boolean directionKnown;
    private int touchSlop;
    private OnSingleTouchListener onSingleTouchListener;

    public ChildViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                directionKnown = false;
                // Claims the gesture at once so the parent list cannot intercept before the
                // direction is known.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // 第一次移出触摸阈值时定方向：横向拖动留给自己，纵向拖动交给外层列表
                float dx = Math.abs(ev.getX() - downX);
                float dy = Math.abs(ev.getY() - downY);
                if (!directionKnown && (dx > touchSlop || dy > touchSlop)) {
                    directionKnown = true;
                    // Ties go to the pager. Example: slop 8, moved 10 right and 4 down, horizontal
                    // wins and the parent stays locked out; 3 right and 12 down hands the rest to
                    // the parent.
                    getParent().requestDisallowInterceptTouchEvent(dx >= dy);
                }
                break;
            case MotionEvent.ACTION_UP:
                // 手指没有移出触摸阈值才算单击
                if (!directionKnown && onSingleTouchListener != null) {
                    onSingleTouchListener.onSingleTouch(downX);
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    public void setOnSingleTouchListener(OnSingleTouchListener onSingleTouchListener) {
        this.onSingleTouchListener = onSingleTouchListener;
    }

    public interface OnSingleTouchListener {
        void onSingleTouch(float x);
    }
}
