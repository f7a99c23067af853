// Stand-in for SmartRefreshLayout 1.x (not served): the RefreshLayout interface, with the members
// the app calls on the layout handed to OnRefreshListener.onRefresh.
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public interface RefreshLayout {

    RefreshLayout setOnRefreshListener(OnRefreshListener listener);

    RefreshLayout setEnableLoadMore(boolean enabled);

    RefreshLayout finishRefresh();

    RefreshHeader getRefreshHeader();
}
