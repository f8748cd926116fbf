/*
 * A FrameLayout whose last child, the surface, is dragged horizontally by a ViewDragHelper between
 * its resting left and that left minus the first child's width, with the first child moved along
 * to stay against the surface's right edge. A release settles to open or closed, computeScroll
 * drives the settle, and when the helper goes idle dispatchState reports a changed state once to
 * the SwipeListener; open and close do the same from code.
 */
package com.zalvoro.hjygame.swipe;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Row layout with two children: the first is the bottom view (the menu), the last is the
 * surface. A drag to the left slides the surface aside by the bottom view's width and pulls the
 * bottom view out on the right after it.
 */
public class SwipeLayout extends FrameLayout {

    private ViewDragHelper mDragHelper;
    /**
     * The state the layout is at or heading for; mReportedOpen is the last state told to the
     * listener, and dispatchState reports only when the two differ.
     */
    private boolean mOpen;
    private boolean mReportedOpen;
    private SwipeListener mSwipeListener;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragHelper = ViewDragHelper.create(this, mCallback);
    }

    private View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    private View getBottomView() {
        return getChildAt(0);
    }

    private int getOpenLeft() {
        // Example: padding 0 and a bottom view 120 px wide give an open left of -120, so the
        // surface shifts 120 px left and the menu shows.
        return getPaddingLeft() - getBottomView().getMeasuredWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // 拖动或滑动途中重新布局时，表层留在当前位置
        int draggedLeft = getSurfaceView().getLeft();
        // The surface's left is read before super.onLayout, which puts every child back at its
        // gravity position and would lose a drag in progress.
        super.onLayout(changed, left, top, right, bottom);
        // When idle the stored state decides the position, so a relayout after open(false) keeps
        // the row open.
        if (mDragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
            placeChildren(mOpen ? getOpenLeft() : getPaddingLeft());
        } else {
            placeChildren(draggedLeft);
        }
    }

    private void placeChildren(int surfaceLeft) {
        View surface = getSurfaceView();
        View bottomView = getBottomView();
        surface.layout(surfaceLeft, surface.getTop(), surfaceLeft + surface.getMeasuredWidth(), surface.getBottom());
        int width = bottomView.getMeasuredWidth();
        // The bottom view always starts at the surface's right edge, so it lies past the right
        // side when closed and slides in as the surface moves.
        int bottomLeft = surface.getRight();
        bottomView.layout(bottomLeft, bottomView.getTop(), bottomLeft + width, bottomView.getBottom());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        // continueSettling moves the surface one step per frame; once it returns false the helper
        // goes idle, which reports the new state.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void open(boolean smooth) {
        slideTo(true, smooth);
    }

    public void close() {
        close(true);
    }

    public void close(boolean smooth) {
        slideTo(false, smooth);
    }

    /**
     * A smooth slide reports the new state to the listener when it stops; an instant one does not.
     */
    private void slideTo(boolean open, boolean smooth) {
        mOpen = open;
        View surface = getSurfaceView();
        int left = open ? getOpenLeft() : getPaddingLeft();
        if (!smooth) {
            // An instant move cancels any settle under way and records the state as reported, so
            // no listener call follows.
            mDragHelper.abort();
            mReportedOpen = open;
            placeChildren(left);
        } else if (mDragHelper.smoothSlideViewTo(surface, left, surface.getTop())) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            // smoothSlideViewTo returns false when the surface is already there, so the state is
            // reported at once.
            dispatchState();
        }
    }

    private void dispatchState() {
        if (mOpen == mReportedOpen) {
            return;
        }
        mReportedOpen = mOpen;
        if (mSwipeListener != null) {
            if (mOpen) {
                mSwipeListener.onOpen(this);
            } else {
                mSwipeListener.onClose(this);
            }
        }
    }

    public void setSwipeListener(SwipeListener swipeListener) {
        this.mSwipeListener = swipeListener;
    }

    private ViewDragHelper.Callback mCallback = new ViewDragHelper.Callback() {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == getSurfaceView();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getBottomView().getMeasuredWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int min = Math.min(getPaddingLeft(), getOpenLeft());
            int max = Math.max(getPaddingLeft(), getOpenLeft());
            return Math.max(min, Math.min(max, left));
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            // 横向拖动开始后不让外层列表抢走事件
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // The helper moves only the captured surface; shifting the bottom view by the same dx
            // keeps the two joined.
            getBottomView().offsetLeftAndRight(dx);
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // 快速甩向打开一侧就打开，甩回就关闭，否则看是否拖过了一半
            float openVelocity = -xvel;
            // xvel is negative for a leftward fling, so its negation is the speed toward open.
            // Example: bottom width 120 and a slow release at left -70 is 70 px from rest, more
            // than 60, so the row opens.
            if (openVelocity > mDragHelper.getMinVelocity()) {
                mOpen = true;
            } else if (openVelocity < -mDragHelper.getMinVelocity()) {
                mOpen = false;
            } else {
                mOpen = Math.abs(releasedChild.getLeft() - getPaddingLeft()) > getBottomView().getMeasuredWidth() / 2;
            }
            mDragHelper.settleCapturedViewAt(mOpen ? getOpenLeft() : getPaddingLeft(), releasedChild.getTop());
            ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE) {
                dispatchState();
            }
        }
    };

    public interface SwipeListener {
        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }
}
