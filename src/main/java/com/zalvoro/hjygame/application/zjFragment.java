/*
 * Reuses the game album fragment, switching only the album kind it asks for.
 */
package com.zalvoro.hjygame.application;

//===========应用里面的专辑列表Fragment===========
/**
 * The game album list (same layout, paging and GameZJListViewAdapter) asking for app albums,
 * specialType 1. A tap opens DetailZJActivity through the adapter.
 */
public class zjFragment extends com.zalvoro.hjygame.game.zjFragment {
    public zjFragment() {
        // Set in the constructor so it is in place before the inherited fragment code runs.
        specialType = "1";
    }
}
