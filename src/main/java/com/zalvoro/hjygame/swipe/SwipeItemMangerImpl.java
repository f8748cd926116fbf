/*
 * Keeps two records of open rows: positions, which survive view reuse, and the SwipeLayout views
 * open on screen. bind restores a row's look from the positions; the listener it attaches updates
 * both records when a drag opens or closes a layout; openItem and closeItem change only the
 * positions and redraw the list through the adapter.
 */
package com.zalvoro.hjygame.swipe;

import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Remembers which rows of a BaseSwipeAdapter are open. In Single mode opening a row closes the
 * others.
 */
public class SwipeItemMangerImpl implements SwipeItemMangerInterface {

    public enum Mode {
        Single, Multiple
    }

    private Mode mode = Mode.Single;
    private BaseSwipeAdapter mAdapter;
    private Set<Integer> mOpenPositions = new HashSet<Integer>();
    private Set<SwipeLayout> mShownLayouts = new HashSet<SwipeLayout>();
    // 每个行布局当前对应的位置，行视图被复用时随之更新；只为量高度生成的行布局可被回收
    private Map<SwipeLayout, Integer> mPositions = new WeakHashMap<SwipeLayout, Integer>();

    public SwipeItemMangerImpl(BaseSwipeAdapter adapter) {
        this.mAdapter = adapter;
    }

    /**
     * Ties the row's swipe layout to position and shows it open or closed as remembered.
     */
    public void bind(View view, int position) {
        // The adapter supplies the id per position, so rows of different types can keep their
        // swipe layout under different ids.
        SwipeLayout layout = (SwipeLayout) view.findViewById(mAdapter.getSwipeLayoutResourceId(position));
        // The listener is set only the first time a layout is seen; later binds only move it to a
        // new position.
        if (!mPositions.containsKey(layout)) {
            layout.setSwipeListener(mSwipeListener);
        }
        mPositions.put(layout, position);
        if (mOpenPositions.contains(position)) {
            mShownLayouts.add(layout);
            // Opened without animation so a recycled row shows the remembered state at once; an
            // instant slide does not call the listener, so bind never writes back into
            // mOpenPositions.
            layout.open(false);
        } else {
            mShownLayouts.remove(layout);
            layout.close(false);
        }
    }

    private SwipeLayout.SwipeListener mSwipeListener = new SwipeLayout.SwipeListener() {

        @Override
        public void onOpen(SwipeLayout layout) {
            // In Single mode every other shown layout slides shut and the positions are emptied
            // before this one is added; the closes those slides report later remove positions that
            // are already gone.
            if (mode == Mode.Single) {
                closeAllExcept(layout);
                mOpenPositions.clear();
            }
            mOpenPositions.add(mPositions.get(layout));
            mShownLayouts.add(layout);
        }

        @Override
        public void onClose(SwipeLayout layout) {
            mOpenPositions.remove(mPositions.get(layout));
            mShownLayouts.remove(layout);
        }
    };

    @Override
    public void openItem(int position) {
        // Only the records change here; the redraw then rebinds every visible row, which opens or
        // closes each one instantly.
        if (mode == Mode.Single) {
            mOpenPositions.clear();
        }
        mOpenPositions.add(position);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void closeItem(int position) {
        mOpenPositions.remove(position);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void closeAllExcept(SwipeLayout layout) {
        // Iterates a copy because a close that finishes at once calls onClose, which removes from
        // mShownLayouts during the loop.
        for (SwipeLayout s : new ArrayList<SwipeLayout>(mShownLayouts)) {
            if (s != layout) {
                s.close();
            }
        }
    }

    @Override
    public List<Integer> getOpenItems() {
        return new ArrayList<Integer>(mOpenPositions);
    }

    @Override
    public List<SwipeLayout> getOpenLayouts() {
        return new ArrayList<SwipeLayout>(mShownLayouts);
    }

    @Override
    public void removeShownLayouts(SwipeLayout layout) {
        mShownLayouts.remove(layout);
    }

    @Override
    public boolean isOpen(int position) {
        return mOpenPositions.contains(position);
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    @Override
    public void setMode(Mode mode) {
        this.mode = mode;
        // Switching mode forgets all open rows; the redraw then closes every visible row.
        mOpenPositions.clear();
        mShownLayouts.clear();
        mAdapter.notifyDataSetChanged();
    }
}
