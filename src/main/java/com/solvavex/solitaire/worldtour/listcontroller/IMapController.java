/*
 * Contract for a map list controller. LayeredMapController needs setData before initList, because
 * initList reads that data.
 */
package com.solvavex.solitaire.worldtour.listcontroller;

import java.util.List;

public interface IMapController<T> {
    boolean isLayoutReady();
    void onDestroy();
    void unlockScroll();
    void scrollToCurrentLevel();
    void scrollToBottom();
    void setData(List<T> data);
    void initList(int visibleIndex);
    void showList();
}
