/*
 * Small working replacement for SmartRefreshLayout 1.x's OnRefreshListener (com.scwang.smartrefresh.layout),
 * which can't be had here: Maven Central doesn't serve SmartRefreshLayout. Written from this app's callers.
 */
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnRefreshListener {

    /** The content was pulled down past the header, or autoRefresh() was called. */
    void onRefresh(RefreshLayout refreshLayout);
}
