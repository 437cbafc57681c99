/*
 * Lists the accounts a device has been shared with and lets the user remove one. Pull-to-refresh
 * and load-more both call getShareList, which posts the device id and password, replaces shareList
 * with the deduplicated rows and refreshes the adapter. The adapter reads the shareList field
 * directly, so it always shows whatever list the field currently holds. Tapping a row opens a
 * confirm dialog whose OK calls requestDel with that row's phone number. A success reply removes
 * the matching rows with item-level notifications, and the empty-state image is updated after each
 * list or delete request completes.
 */
package com.tornero.biz.customer.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.entities.ShareModel;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.widget.CustomDialog;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DevShareListActivity extends BaseActivity {
    private static final int PAGE_SIZE = 10;
    private String devNum;
    private String devPwd;
    private SmartRefreshLayout srl;
    /**
     * Backing list for ShareListAdapter. It is reassigned to a new deduplicated copy after each
     * successful fetch, so code must go through the field rather than keep an earlier reference.
     */
    private ArrayList<ShareModel> shareList = new ArrayList<>();
    private ShareListAdapter mShareListAdapter;
    private Subscription mSubscription;
    /**
     * Set to 1 on refresh and raised by one on each load-more before getShareList is called.
     */
    private int mPageNum = 1;
    private ImageView ivNoResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_share_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ((TextView) findViewById(R.id.title)).setText(R.string.page_dev_share_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        devNum = getIntent().getStringExtra("devNum");
        devPwd = getIntent().getStringExtra("devPwd");

        srl = findViewById(R.id.content);
        ivNoResult = findViewById(R.id.iv_no_result);
        // INVISIBLE rather than GONE keeps its space in the layout; it stays hidden until the
        // first request completes, so the empty image does not flash before data arrives.
        ivNoResult.setVisibility(View.INVISIBLE);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setAdapter(mShareListAdapter = new ShareListAdapter());

        srl.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                mPageNum = mPageNum + 1;
                getShareList(mPageNum, true);
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                mPageNum = 1;
                getShareList(mPageNum, false);
            }
        });

        // Triggers the onRefresh callback above, so the first page loads as soon as the screen
        // opens.
        srl.autoRefresh();
    }

    /**
     * isLoadMore only decides which of the two indicators, load-more or refresh, is finished when
     * the request ends.
     */
    private void getShareList(int pageNum, final boolean isLoadMore) {
        JSONObject obj = new JSONObject();
        obj.put("did", devNum);
        obj.put("password", devPwd);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), obj.toString());
        mSubscription = DiicipHttp.getInstance().getNormalService().devShareList(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        if (isLoadMore) {
                            srl.finishLoadMore(true);
                        } else {
                            srl.finishRefresh(true);
                        }
                        // Runs after onNext has replaced shareList, so the empty image shows only
                        // when the updated list has no rows.
                        ivNoResult.setVisibility(shareList.size() > 0 ? View.INVISIBLE : View.VISIBLE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the indicator is finished with false, while the list and
                        // empty image are left as they were and no toast is shown.
                        if (isLoadMore) {
                            srl.finishLoadMore(false);
                        } else {
                            srl.finishRefresh(false);
                        }
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject obj = JSON.parseObject(s);
                        int code = obj.getIntValue("code");
                        switch (code) {
                            case 0: {
                                JSONArray array = obj.getJSONArray("rows");
                                // Clearing before adding means each successful reply replaces the
                                // shown entries rather than appending to them.
                                shareList.clear();
                                for (int i = 0; i < array.size(); i++) {
                                    ShareModel shareModel = array.getObject(i, ShareModel.class);
                                    shareList.add(shareModel);
                                }
                                // Example: rows with phone numbers [A, "", A, B] become [A, B].
                                // The adapter is then notified in full because the whole list
                                // object was swapped.
                                shareList = noSameShare(shareList);
                                mShareListAdapter.notifyDataSetChanged();
                                break;
                            }
                            case 500:
                                ToastUtil.showLongToastByString(DevShareListActivity.this, getString(R.string.server_error));
                                break;
                            case 1000:
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            case 1011:
                                ToastUtil.showLongToastByString(DevShareListActivity.this, getString(R.string.error_device_pwd));
                                break;
                            case 1020:
                                ToastUtil.showLongToastByString(DevShareListActivity.this, getString(R.string.not_admin));
                                break;
                            default:
                                ToastUtil.showLongToastByString(DevShareListActivity.this, obj.getString("msg"));
                                break;
                        }
                    }
                });
    }

    /**
     * Removes the share for one phone number. The body carries the device id, the device password
     * and that number, and a code 0 reply deletes the matching rows locally without fetching the
     * list again.
     */
    private void requestDel(final String tel) {
        showProgress(getResources().getString(R.string.loading), false);
        JSONObject obj = new JSONObject();
        obj.put("did", devNum);
        obj.put("password", devPwd);
        obj.put("phonenumber", tel);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), obj.toString());
        mSubscription = DiicipHttp.getInstance().getNormalService().delShareDev(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        dismissProgress();
                        // Runs after onNext has removed rows, so deleting the last share shows the
                        // empty image.
                        ivNoResult.setVisibility(shareList.size() > 0 ? View.INVISIBLE : View.VISIBLE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject obj = JSON.parseObject(s);
                        int code = obj.getIntValue("code");
                        switch (code) {
                            case 0: {
                                ToastUtil.showShortToast(DevShareListActivity.this, R.string.del_success);

                                // notifyItemRemoved animates the removal, and
                                // notifyItemRangeChanged rebinds the rows that moved up so their
                                // positions are current. Example: with 5 rows, removing index 1
                                // leaves 4 and notifies the range (1, 3). The range step is
                                // skipped when the removed row was the last one.
                                for (int i = 0; i < shareList.size(); i++) {
                                    ShareModel model = shareList.get(i);
                                    if (model.getPhonenumber().equals(tel)) {
                                        shareList.remove(i);
                                        mShareListAdapter.notifyItemRemoved(i);
                                        if (i != shareList.size()) {
                                            mShareListAdapter.notifyItemRangeChanged(i, shareList.size() - i);
                                        }
                                    }
                                }
                                break;
                            }
                            case 500:
                                ToastUtil.showLongToastByString(DevShareListActivity.this, getString(R.string.server_error));
                                break;
                            case 1000:
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            case 1003:
                                ToastUtil.showLongToastByString(DevShareListActivity.this, getString(R.string.error_account_noexist));
                                break;
                            case 1011:
                                ToastUtil.showLongToastByString(DevShareListActivity.this, getString(R.string.error_device_pwd));
                                break;
                            case 1020:
                                ToastUtil.showLongToastByString(DevShareListActivity.this, getString(R.string.not_admin));
                                break;
                            default:
                                ToastUtil.showLongToastByString(DevShareListActivity.this, obj.getString("msg"));
                                break;
                        }
                    }
                });
    }

    /**
     * Keeps the first entry for each phone number in list order and drops entries whose number is
     * null or empty, returning a new list rather than editing the argument.
     */
    private ArrayList<ShareModel> noSameShare(List<ShareModel> shareList) {
        ArrayList<ShareModel> newshareList = new ArrayList<>();
        for (ShareModel shareModel : shareList) {
            if (!TextUtils.isEmpty(shareModel.getPhonenumber()) && !(containName(newshareList, shareModel.getPhonenumber()))) {
                newshareList.add(shareModel);
            }
        }
        return newshareList;
    }

    /**
     * Linear search that is true when any entry in sr has a non-empty phone number equal to
     * telephone.
     */
    private boolean containName(List<ShareModel> sr, String telephone) {
        for (ShareModel shareModel : sr) {
            if (!TextUtils.isEmpty(shareModel.getPhonenumber()) && shareModel.getPhonenumber().equals(telephone)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }


    /**
     * Every callback reads the activity's current shareList, so counts and rows follow the field
     * after it is reassigned.
     */
    class ShareListAdapter extends RecyclerView.Adapter<ShareListAdapter.ViewHolder> {
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final ShareModel share = shareList.get(position);
            holder.tvItem.setText(share.getPhonenumber());
            holder.ivItem.setImageResource(R.mipmap.ic_arrow_right);
            // A new listener is attached on each bind and captures the ShareModel bound at that
            // moment, so the dialog and the delete both use that row's number.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new CustomDialog(DevShareListActivity.this)
                            .setContentText(String.format(getResources().getString(R.string.share_delete), share.getPhonenumber()))
                            .setConfirmText(android.R.string.ok)
                            .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                                @Override
                                public void onClick(CustomDialog customDialog) {
                                    requestDel(share.getPhonenumber());
                                }
                            })
                            .setCancelText(android.R.string.cancel)
                            .show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return shareList.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Passing the parent with false lets the row take its layout params from the
            // RecyclerView without being attached to it, which the adapter contract requires.
            View view = LayoutInflater.from(DevShareListActivity.this).inflate(R.layout.item_simple_with_imageview, viewGroup, false);
            return new ViewHolder(view);
        }

        /**
         * Caches the text and arrow views so binding does not look them up again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvItem;
            ImageView ivItem;

            public ViewHolder(View itemView) {
                super(itemView);
                tvItem = itemView.findViewById(R.id.tv_item);
                ivItem = itemView.findViewById(R.id.iv_item);
            }
        }
    }
}
