/*
 * Contract for adapters to supply a swipe layout resource id per list position.
 */
package com.zalvoro.hjygame.swipe;

public interface SwipeAdapterInterface {
    int getSwipeLayoutResourceId(int position);
}
