/*
 * Small working replacement for SmartRefreshLayout 1.x's RefreshLayout (com.scwang.smartrefresh.layout),
 * which can't be had here: Maven Central doesn't serve SmartRefreshLayout. Only the members this app
 * calls, written from its callers; SmartRefreshLayout beside it does the work.
 */
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

public interface RefreshLayout {

    /** Whether pulling up at the end of the content loads more (on by default). */
    void setEnableLoadMore(boolean enabled);

    /** Whether a "no more data" footer follows the content once loading has finished. */
    void setEnableFooterFollowWhenLoadFinished(boolean enabled);

    /** With no more data, pulling up at the end loads nothing. */
    void setNoMoreData(boolean noMoreData);

    void setOnRefreshListener(OnRefreshListener listener);

    /** Sets the listener for both pull-to-refresh and load-more. */
    void setOnRefreshLoadMoreListener(OnRefreshLoadMoreListener listener);

    /** Ends a refresh: the header goes away. */
    void finishRefresh();

    void finishRefresh(boolean success);

    /** Ends a load-more: the footer goes away. */
    void finishLoadMore();

    void finishLoadMore(boolean success);

    /** Shows the header and refreshes as if the user had pulled: onRefresh is called. */
    void autoRefresh();
}
