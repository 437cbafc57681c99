/*
 * Small working replacement for SmartRefreshLayout 1.x's OnRefreshLoadMoreListener
 * (com.scwang.smartrefresh.layout), which can't be had here: Maven Central doesn't serve
 * SmartRefreshLayout. Written from this app's callers.
 */
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnRefreshLoadMoreListener extends OnRefreshListener {

    /** The content was pulled up past the footer at its end. */
    void onLoadMore(RefreshLayout refreshLayout);
}
