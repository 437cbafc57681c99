/*
 * Lists orders for the category passed in as the "arg" argument, with pull-to-refresh and
 * load-more paging. Refresh resets the page to 1 and load more advances it, and both go through
 * `getAllOrders`, whose body clears `orderList` on a non-load-more call. Bus events either remove
 * an order by id and tell the adapter which rows shifted, or reload page 1 for the "19004" and
 * "19000" categories. The event subscription lives as long as the view, and becoming visible to
 * the user also restarts at page 1.
 */
package com.tornero.biz.customer.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.tornero.biz.customer.R;
import com.tornero.biz.customer.adapters.OrdersListAdapter;
import com.tornero.biz.customer.entities.Order;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.utils.RxBus;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class OrderListPage extends BaseFragment {
    private static final int PAGE_SIZE = 10;
    private OrdersListAdapter mOrdersAdapter;
    private RecyclerView recyclerView;
    private ImageView ivNoResult;
    private static final String ARG = "arg";
    /**
     * This is a 1-based page number; refresh resets it to 1, and load more increments it before
     * the call.
     */
    private int mPageNum = 1;
    private RefreshLayout ptr;
    private Subscription rxSubscription;

    public static OrderListPage newInstance(String arg) {
        OrderListPage fragment = new OrderListPage();
        Bundle bundle = new Bundle();
        bundle.putString(ARG, arg);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initData() {
        // `orderList` is created here rather than at its declaration further down.
        orderList = new ArrayList<>();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_order_list;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.recycler_view);
        ivNoResult = view.findViewById(R.id.iv_no_result);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(mOrdersAdapter = new OrdersListAdapter(mActivity));
        ptr = (RefreshLayout) view.findViewById(R.id.content);
        ptr.setEnableFooterFollowWhenLoadFinished(true);
        ptr.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                mPageNum += 1;
                getAllOrders(mPageNum, true);
            }
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                mPageNum = 1;
                getAllOrders(mPageNum, false);
                // Clearing the no-more-data flag lets load more fire again after an earlier page
                // reported the end.
                refreshLayout.setNoMoreData(false);
            }
        });
        // `autoRefresh` triggers `onRefresh`, which performs the first load of page 1.
        ptr.autoRefresh();
        rxSubscription = RxBus.getInstance().toObserverable(DataBeanEvent.class)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<DataBeanEvent>() {
                    @Override
                    public void call(DataBeanEvent dataBeanEvent) {
                        if (dataBeanEvent.getMsgType() == DataBeanEvent.TYPE_ORDER_LIST_REFRESH) {
                            // Both ids are trimmed before comparing, so stray whitespace on either
                            // side does not block a match.
                            String orderID = dataBeanEvent.getMsgStringData().trim();
                            for (int i = 0;i < orderList.size(); i++){
                                if(orderList.get(i).getOrder_id().trim().equals(orderID)){
                                    orderList.remove(i);
                                    mOrdersAdapter.notifyItemRemoved(i); //第一个参数为当前删除的position
                                    // For example, with five orders and a match at index 1, the
                                    // list drops to four and items 1 to 3 (count 3) are rebound to
                                    // their new positions; removing the last item leaves `i` equal
                                    // to the size and skips this.
                                    if (i != orderList.size()){ //当前删除的并不等于最后一个，即非第一个删除数据,那么position就会有变动
                                        //第一个参数为当前删除的position，第二个参数为剩余的需要更新的数据的个数
                                        mOrdersAdapter.notifyItemRangeChanged(i,orderList.size()-i);
                                    }
                                }
                            }
                        }else if(dataBeanEvent.getMsgType() == DataBeanEvent.TYPE_ORDER_LIST_REFRESH2){
                            // Only the "19004" and "19000" pages reload page 1 on this event, and
                            // other categories ignore it.
                            if (getArguments().getString(ARG).equals("19004")) {
                                //待支付
                                getAllOrders(1, false);
                            } else if (getArguments().getString(ARG).equals("19000")) {
                                //全部订单
                                Log.d("idogpotty","19000刷新全部订单列表");
                                getAllOrders(1, false);
                            }
                        }
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The event subscription made with the view ends with it, so later order events reach no
        // dead page.
        if (rxSubscription != null && !rxSubscription.isUnsubscribed()) {
            rxSubscription.unsubscribe();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Becoming visible restarts at page 1, which also clears the current list.
            mPageNum = 1;
            getAllOrders(mPageNum, false);
        }
    }
    private ArrayList<Order> orderList;
    /**
     * @description 非加载更多时清空订单列表
     */
    private void getAllOrders(final int page_num, final boolean isLoadMore) {
        // The null check covers a call, such as from `setUserVisibleHint`, that arrives before
        // `initData` has created the list.
        if(!isLoadMore && orderList != null)
            orderList.clear();
    }

    //去掉重复订单
    private ArrayList<Order> noSameOrder(List<Order> orderList) {
        // Orders with an empty id are dropped, and for a repeated id only the first is kept: ids
        // A, B, A, "" give A, B, which are then sorted by `Order`'s own ordering.
        ArrayList<Order> newOrderList = new ArrayList<>();
        for(Order order : orderList)
            if(!TextUtils.isEmpty(order.getOrder_id()) && !containName(newOrderList, order.getOrder_id()))
                newOrderList.add(order);
        Collections.sort(newOrderList);
        return newOrderList;
    }

    private boolean containName(List<Order> sr,String name){
        // This is a linear scan, so deduplicating n orders takes up to about n²/2 id comparisons.
        for(Order order : sr)
            if(!TextUtils.isEmpty(order.getOrder_id()) && order.getOrder_id().equals(name)){
                return true;
            }
        return false;
    }

}
