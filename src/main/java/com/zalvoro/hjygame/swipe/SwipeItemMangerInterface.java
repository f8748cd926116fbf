/*
 * Contract for tracking which list positions and SwipeLayout views are open, closing them, and
 * switching the SwipeItemMangerImpl.Mode that governs this.
 */
package com.zalvoro.hjygame.swipe;

import java.util.List;

public interface SwipeItemMangerInterface {

    void openItem(int position);

    void closeItem(int position);

    void closeAllExcept(SwipeLayout layout);

    List<Integer> getOpenItems();

    List<SwipeLayout> getOpenLayouts();

    void removeShownLayouts(SwipeLayout layout);

    boolean isOpen(int position);

    SwipeItemMangerImpl.Mode getMode();

    void setMode(SwipeItemMangerImpl.Mode mode);
}
