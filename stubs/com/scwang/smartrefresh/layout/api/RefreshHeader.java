// Stand-in for SmartRefreshLayout 1.x (not served): the header contract. The layout tells its
// header how far it is pulled and which state it is in.
package com.scwang.smartrefresh.layout.api;

public interface RefreshHeader {

    int STATE_IDLE = 0;
    int STATE_PULL = 1;
    int STATE_RELEASE = 2;
    int STATE_REFRESHING = 3;
    int STATE_FINISHED = 4;

    /** Called by the layout whenever its refresh state changes. */
    void onStateChanged(int state);
}
