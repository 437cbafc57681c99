package com.tornero.biz.customer.activities;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.adapters.CloudDeviceAdapter;
import com.tornero.biz.customer.entities.CloudDeviceBean;
import com.tornero.biz.customer.entities.DeviceInfo;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.PreferenceUtil;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.ToastUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class CloStoDevActivity extends BaseActivity {

    protected static final String TAG = "MainActivity";
    private SmartRefreshLayout ptr;
    private CloudDeviceAdapter mAdapter;
    /**
     * Rows shown by mAdapter; only getCloudDevice fills it, and it does so on the main thread.
     */
    private ArrayList<CloudDeviceBean> deviceList = new ArrayList<>();
    /**
     * Devices offered in the purchase popup; loaded from preferences while empty and then kept for
     * later taps.
     */
    private ArrayList<DeviceInfo> devices = new ArrayList<>();
    private TextView tv_device_count;
    private View view_empty;
    /**
     * Built once by showDevicesPopupWindow and reused on every later call.
     */
    private PopupWindow devicesPop;
    /**
     * The latest list request. Each getCloudDevice call cancels the one held here and replaces it.
     */
    private Subscription mSubscription;
    /**
     * Bus subscription for refresh events, held so onDestroy can end it.
     */
    private Subscription rxBusSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clo_sto_dev);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        TextView title = findViewById(R.id.title);
        title.setText(R.string.cloud_storage_device);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        init();
    }

    private void init() {
        Button btn_cloud_buy = findViewById(R.id.btn_cloud_buy);
        tv_device_count = findViewById(R.id.tv_device_count);
        RecyclerView recyclerView = findViewById(R.id.listview);
        view_empty = findViewById(R.id.view_empty);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new CloudDeviceAdapter(this);
        recyclerView.setAdapter(mAdapter);
        ptr = findViewById(R.id.content);
        // Pull-to-refresh reloads the whole list; the load-more callback is left empty, and the
        // request takes no page argument.
        ptr.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {

            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                getCloudDevice(false);
            }
        });
        // updateUI closes this progress dialog when the first request completes or fails.
        showProgress(getString(R.string.loading), true);
        getCloudDevice(false);
        btn_cloud_buy.setOnClickListener(view -> selectDevices());
        registerListener();
    }

    private void registerListener() {
        // Listens for DataBeanEvent on the bus; only TYPE_REFRESH_MEDIA_CLOUD reloads the list,
        // and other types are ignored.
        rxBusSubscription = RxBus.getInstance().toObserverable(DataBeanEvent.class).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<DataBeanEvent>() {
            @Override
            public void call(DataBeanEvent dataBeanEvent) {
                switch (dataBeanEvent.getMsgType()) {
                    case DataBeanEvent.TYPE_REFRESH_MEDIA_CLOUD:
                        getCloudDevice(false);
                        break;
                }
            }
        });

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing keeps a pending request from reaching the views after the activity is
        // gone, and detaches the bus listener so it no longer reloads this page.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        if (rxBusSubscription != null && !rxBusSubscription.isUnsubscribed()) {
            rxBusSubscription.unsubscribe();
        }
    }

    /**
     * With isLoadMore false the list is emptied before the request, and a request still running
     * is dropped, so the result holds only the rows from this response. Every caller here passes
     * false.
     */
    private void getCloudDevice(final boolean isLoadMore) {
        if (!isLoadMore) {
            deviceList.clear();
            mAdapter.notifyDataSetChanged();
        }
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        // The network call runs on a new thread and results arrive on the main thread, so onNext
        // and updateUI can change the adapter and views directly.
        mSubscription = DiicipHttp.getInstance().getNormalService().cloudDevice()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        // Completion and error both end in updateUI, so the refresh spinner and
                        // progress dialog close either way; on error the list keeps whatever was
                        // already added.
                        updateUI(isLoadMore);
                    }

                    @Override
                    public void onError(Throwable error) {
                        updateUI(isLoadMore);
                    }

                    @Override
                    public void onNext(String jsonString) {
                        Log.d(TAG, jsonString);
                        JSONObject jsonObject = JSON.parseObject(jsonString);
                        // The response's code field picks the branch. 0 appends each element of
                        // rows as a CloudDeviceBean, 500 and 1000 empty the list, and any other
                        // value shows the server's msg in a toast and leaves the list as it is.
                        int code = jsonObject.getInteger("code");
                        switch (code) {
                            case 0:
                                JSONArray deviceListJsonArray = jsonObject.getJSONArray("rows");
                                // Rows are appended, not replaced; the list was cleared before the
                                // request, so a response with three rows shows exactly three.
                                for (int i = 0; i < deviceListJsonArray.size(); i++) {
                                    CloudDeviceBean bean = deviceListJsonArray.getObject(i, CloudDeviceBean.class);
                                    deviceList.add(bean);
                                }
                                mAdapter.setList(deviceList);
                                break;
                            case 500:
                                deviceList.clear();
                                mAdapter.setList(deviceList);
                                mAdapter.notifyDataSetChanged();
                                break;
                            // Code 1000 broadcasts TYPE_TOKEN_EXPIRED on RxBus and clears the list
                            // so no earlier rows stay visible.
                            case 1000:
                                //登录过期
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                deviceList.clear();
                                mAdapter.setList(deviceList);
                                mAdapter.notifyDataSetChanged();
                                break;
                            default:
                                ToastUtil.showShortToastByString(CloStoDevActivity.this, jsonObject.getString("msg"));
                        }
                    }
                });
    }

    /**
     * Closes the footer or the header animation to match the request kind, hides the progress
     * dialog, then shows the count or the empty view. With 4 rows, device_add_count is formatted
     * with 4; with 0 rows, the count text is cleared and view_empty is shown.
     */
    private void updateUI(boolean isLoadMore) {
        if (isLoadMore) {
            ptr.finishLoadMore();
        } else {
            ptr.finishRefresh();
        }
        dismissProgress();
        int total = deviceList.size();
        if (total == 0) {
            tv_device_count.setText("");
            view_empty.setVisibility(View.VISIBLE);
        } else {
            tv_device_count.setText(String.format(Locale.getDefault(), getString(R.string.device_add_count), total));
            view_empty.setVisibility(View.GONE);
        }
    }

    private void selectDevices() {
        // A filled devices list is reused as it is. Only while it is empty is the saved JSON under
        // "deviceList" parsed with Gson and copied in, so changes to the saved list are not picked
        // up once devices has entries.
        if (!listEmpty(devices)) {
            showDevicesPopupWindow();
        } else {
            String devicesJson = PreferenceUtil.getInstance().getShareData("deviceList");
            if (!TextUtils.isEmpty(devicesJson)) {
                List<DeviceInfo> data = new Gson().fromJson(devicesJson, new TypeToken<List<DeviceInfo>>() {
                }.getType());
                for (DeviceInfo deviceInfo : data) {
                    devices.add(deviceInfo);
                }
                // The saved JSON may hold an empty array, so devices is checked again; an empty
                // result or a missing key gives the no_device toast.
                if (!listEmpty(devices)) {
                    showDevicesPopupWindow();
                } else {
                    ToastUtil.showShortToastByString(CloStoDevActivity.this, getString(R.string.no_device));
                }
            } else {
                ToastUtil.showShortToastByString(CloStoDevActivity.this, getString(R.string.no_device));
            }
        }
    }

    /**
     * True for a null list or one of size zero.
     */
    private boolean listEmpty(List<?> list) {
        return list == null || list.size() == 0;
    }

    private void showDevicesPopupWindow() {
        // The view, adapter and popup are created on the first call and kept in devicesPop; the
        // adapter reads devices directly by position.
        if (devicesPop == null) {
            View view = getLayoutInflater().inflate(R.layout.pu_device_select, null);
            ListView listView = view.findViewById(R.id.lv_device);
            listView.setDivider(null);
            listView.setAdapter(new BaseAdapter() {

                @Override
                public int getCount() {
                    return devices.size();
                }

                @Override
                public Object getItem(int position) {
                    return devices.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    ViewHolder viewHolder;
                    // A new row is inflated only when no recycled view is passed in; its views are
                    // kept in the tag for reuse.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(CloStoDevActivity.this).inflate(R.layout.pu_device_id, null);
                        viewHolder = new ViewHolder();
                        viewHolder.item = convertView.findViewById(R.id.textview);
                        viewHolder.view = convertView.findViewById(R.id.click);
                        convertView.setTag(viewHolder);
                    } else {
                        viewHolder = (ViewHolder) convertView.getTag();
                    }

                    final DeviceInfo deviceInfo = devices.get(position);
                    String name = deviceInfo.getName();
                    final String did = deviceInfo.getDid();
                    // Label rule: an empty name shows only the did, an empty did shows only the
                    // name, and both together give "name(did)", e.g. "Door(A123)".
                    if (TextUtils.isEmpty(name)) {
                        viewHolder.item.setText(did);
                    } else if (TextUtils.isEmpty(did)) {
                        viewHolder.item.setText(name);
                    } else {
                        viewHolder.item.setText(name + "(" + did + ")");
                    }
                    // Removing the key listener stops the EditText from taking typed input, so the
                    // row acts as a label.
                    viewHolder.item.setKeyListener(null);
                    viewHolder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only admins (isAdmin 1) may buy. The popup closes and
                            // CloudBuyActivity receives the device number and password as devNum
                            // and devPwd; other users see the device_cloud_no_admin toast.
                            if (deviceInfo.getIsAdmin() == 1) {
                                devicesPop.dismiss();
                                Intent intent = new Intent(CloStoDevActivity.this, CloudBuyActivity.class);
                                intent.putExtra("devNum", did);
                                intent.putExtra("devPwd", deviceInfo.getPassword());
                                startActivity(intent);
                            } else {
                                ToastUtil.showShortToastByString(CloStoDevActivity.this, getString(R.string.device_cloud_no_admin));
                            }
                        }
                    });

                    return convertView;
                }

                class ViewHolder {
                    private EditText item;
                    private View view;
                }
            });
            view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    devicesPop.dismiss();
                }
            });
            // Full-screen popup; the background drawable, outside-touchable and focusable settings
            // let a tap outside or the back key dismiss it.
            devicesPop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            devicesPop.setBackgroundDrawable(new BitmapDrawable());
            devicesPop.setOutsideTouchable(true);
            devicesPop.setFocusable(true);
        }
        // Skips showing it again when the button is tapped while it is open; it drops down below
        // tv_record_empty.
        if (!devicesPop.isShowing()) {
            devicesPop.showAsDropDown(findViewById(R.id.tv_record_empty));
        }
    }
}
