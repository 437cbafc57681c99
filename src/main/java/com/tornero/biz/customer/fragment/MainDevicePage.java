/*
 * Shows the signed-in account's device list. It fills the list first from a local cache, then from
 * a server search, and afterwards polls the server every 30 seconds for each device's online state
 * and unread count. Server replies come to RxJava observers on the main thread, which rewrite the
 * shared deviceList and pass it to the adapter, the cache and the preferences. An RxBus
 * subscription reacts to app-wide events (reload, new notification, cloud switch, no-disturb), and
 * a device-event callback registered in onResume pushes wakeup and status changes into the
 * adapter. Adapter callbacks open other screens or delete a device, and results from the bind,
 * scan and device screens come back through onActivityResult, where most of them trigger a full
 * reload.
 */
package com.tornero.biz.customer.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.activities.BindDeviceActivity;
import com.tornero.biz.customer.activities.CapturesPage;
import com.tornero.biz.customer.activities.ControlExActivity;
import com.tornero.biz.customer.activities.DevShareActivity;
import com.tornero.biz.customer.activities.NewsActivity;
import com.tornero.biz.customer.activities.SetUpActivity;
import com.tornero.biz.customer.adapters.DevListAdapter;
import com.tornero.biz.customer.entities.DeviceInfo;
import com.tornero.biz.customer.entities.RootBean;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.http.AppManager;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.http.OnDataEvent;
import com.tornero.biz.customer.utils.ACache;
import com.tornero.biz.customer.utils.PreferenceUtil;
import com.tornero.biz.customer.utils.QMUIDisplayHelper;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.widget.CustomDialog;
import com.google.gson.Gson;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 首页--设备列表页面
 */
public class MainDevicePage extends BaseFragment implements DevListAdapter.EventListener {

    /**
     * Tag for every log line written here.
     */
    protected static final String TAG = "MainActivity";
    /**
     * Request code for the QR scanner screen; the bind screen uses the literal 529 and the preview
     * and settings screens use 530, and all three are told apart in onActivityResult.
     */
    private static final int REQUEST_CODE = 1001;
    /**
     * Built in initData and attached to the RecyclerView in initView; every click callback and
     * status update reads devices from it by position or did.
     */
    private DevListAdapter mDevListAdapter;
    /**
     * Holds only the most recent network subscription, because each request overwrites it;
     * onDestroy cancels whichever request was stored last.
     */
    private Subscription mSubscription;
    private Subscription rxBusSubscription;
    private SmartRefreshLayout ptr;
    private View view_empty;
    private TextView tv_delete_hint;
    private TextView tv_device;
    private TextView tv_device_count;
    /**
     * The fragment's working list. It is cleared and refilled in place for loads, handed to the
     * adapter with setDeviceList, and replaced by the adapter's own list after a delete.
     */
    private List<DeviceInfo> deviceList = new ArrayList<>();
    /**
     * Polling timer created once by getDeviceStatus and cancelled in onDestroy.
     */
    private Timer mTimer;
    private boolean isStart;
    /**
     * Last non-empty string carried by a reload event; onResume reads it to flip isShowDialog.
     */
    private String msgStringData;
    /**
     * Set once in onResume after msgStringData becomes non-empty, so that step runs at most once
     * per fragment instance.
     */
    private boolean isShowDialog;
    private ImageView iv_no_disturb;

    /**
     * Only the wakeup and device-status callbacks act; both move onto the UI thread before
     * updating the adapter row for the did, so adapter changes happen on the UI thread whichever
     * thread calls back.
     */
    private OnDataEvent mOnDataEvent = new OnDataEvent() {
        @Override
        public void OnAppNotify(String uuid, int status, byte[] data) {

        }

        @Override
        public void OnLanDetect(int count, int index, String ipv4, int port, String pwd, long did) {

        }

        @Override
        public void OnAppWakeup(final long did, final int status) {
            Log.d(TAG, "MainDevicePage OnAppWakeup did: " + did + " status: " + status);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDevListAdapter.update(did, status);
                }
            });
        }

        @Override
        public void OnAppDeviceStatus(final long did, final int status) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDevListAdapter.update(did, status);
                }
            });

        }

        @Override
        public void OnAppConnectEvent(long did, int vod, int status) {

        }

        @Override
        public void OnAppRecvData(long did, int vod, int type, byte[] data) {

        }

        @Override
        public void OnAppTalk(long did, int type, int status) {

        }
    };

    /**
     * Takes no arguments; the fragment loads everything it needs itself.
     */
    public static MainDevicePage newInstance() {
        return new MainDevicePage();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.page_main_device;
    }

    @Override
    protected void initData() {
        // initView attaches this adapter to the RecyclerView, so it must exist before then;
        // registering the fragment as listener routes row clicks back to the EventListener methods
        // below.
        mDevListAdapter = new DevListAdapter(mActivity);
        mDevListAdapter.setOnEventListener(this);
    }


    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        // The toolbar becomes the support action bar with an empty title and no navigation icon;
        // the cast needs the host activity to be an AppCompatActivity.
        Toolbar mToolbar = view.findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        mToolbar.setNavigationIcon(null);
        ((AppCompatActivity) mActivity).setSupportActionBar(mToolbar);

        tv_delete_hint = view.findViewById(R.id.tv_delete_hint);
        view_empty = view.findViewById(R.id.view_empty);
        ptr = view.findViewById(R.id.content);
        ImageButton ib_scan = view.findViewById(R.id.ib_scan);
        ImageButton scan = view.findViewById(R.id.scan);
        tv_device = view.findViewById(R.id.tv_device);
        tv_device_count = view.findViewById(R.id.tv_device_count);
        iv_no_disturb = view.findViewById(R.id.iv_no_disturb);
        // Starts the no-disturb query as soon as the icon view is found, so the icon is updated
        // independently of the device list.
        getNotifyStatu();
        // The empty placeholder and the scan button behave the same way: while the account flag is
        // on they open the bind screen under request 529, otherwise they broadcast
        // TYPE_TOKEN_EXPIRED instead.
        view_empty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreferenceUtil.getInstance().getBooleanShareData("isAccountOnline")) {
                    startActivityForResult(new Intent(mActivity, BindDeviceActivity.class), 529);
                } else {
                    RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                }
            }
        });

        ib_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreferenceUtil.getInstance().getBooleanShareData("isAccountOnline")) {
                    // The camera permission is only checked, not requested here; without it a
                    // dialog points the user to the app settings.
                    if (checkPermission(Manifest.permission.CAMERA)) {
                        startActivityForResult(new Intent(mActivity, CapturesPage.class), REQUEST_CODE);
                    } else {
                        showDialogTipUserGoToAppSetting(R.string.camera_permissions_not_available);
                    }
                } else {
                    RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                }
            }
        });
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreferenceUtil.getInstance().getBooleanShareData("isAccountOnline")) {
                    startActivityForResult(new Intent(mActivity, BindDeviceActivity.class), 529);
                } else {
                    RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                }
            }
        });

        view.findViewById(R.id.ib_sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the pull-to-refresh animation and reloads both the list and the unread
                // total.
                ptr.autoRefresh();
                refreshDeviceList();
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // Load-more stays off because the list arrives in a single page of at most 100 rows.
        ptr.setEnableLoadMore(false);
        ptr.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                refreshDeviceList();
            }
        });

        recyclerView.setHasFixedSize(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(mDevListAdapter);

        // Bus handler that runs in parallel with the network code; each event type chooses one of
        // the refresh paths below.
        rxBusSubscription = RxBus.getInstance().toObserverable(DataBeanEvent.class)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<DataBeanEvent>() {
                    @Override
                    public void call(DataBeanEvent dataBeanEvent) {
                        switch (dataBeanEvent.getMsgType()) {
                            case DataBeanEvent.TYPE_TOKEN_REVALID:
                            // Token revalidation and explicit reload requests both reload from the
                            // server; an empty string in the event leaves the stored msgStringData
                            // as it was.
                            case DataBeanEvent.TYPE_DEVICE_LIST_REFRESH:
                                refreshDeviceList();

                                if (!TextUtils.isEmpty(dataBeanEvent.getMsgStringData())) {
                                    msgStringData = dataBeanEvent.getMsgStringData();
                                }
                                break;

                            case DataBeanEvent.TYPE_NEW_NOTIFICATION:
                                // Recomputes the unread total from the rows already loaded,
                                // without a network call.
                                getUnReadAlarmCount();
                                break;

                            case DataBeanEvent.TYPE_CLOUD_SWITCH:
                                //更新云存储开关状态
                                int pos = getPosition(dataBeanEvent.getMsgStringData());
                                if (pos != -1) {
                                    DeviceInfo deviceInfo = mDevListAdapter.get(pos);
                                    deviceInfo.setCloudSwitch(dataBeanEvent.getMsgData()[0]);
                                    mDevListAdapter.notifyItemChanged(pos);
                                }
                                break;
                            case DataBeanEvent.TYPE_REFRESH_NO_DISTURB:
                                // The string must hold an integer, or parseInt throws; 1 hides the
                                // no-disturb icon and any other value shows it, the same rule
                                // getNotifyStatu applies to the server status.
                                int noDisturb = Integer.parseInt(dataBeanEvent.getMsgStringData());
                                iv_no_disturb.setVisibility(noDisturb == 1 ? View.GONE : View.VISIBLE);
                                break;
                        }

                    }
                });

        // The cached list is drawn first so the screen is filled before the server answers; the
        // blocking progress dialog appears only when the cache gave no rows.
        scanDevListFromLocal();
        scanDevAlarmCountFromLocal();

        if (deviceList.size() == 0) {
            showProgress(getString(R.string.loading), true);
        }
        // Server reload; its observer dismisses the progress shown just above.
        refreshDeviceList();


    }

    /**
     * 查询免打扰状态
     */
    private void getNotifyStatu() {
        // Asks the server for the account-level USER_NOTI status; a network error is ignored and
        // the icon keeps its layout visibility.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("did", "");
        jsonObject.put("type", "USER_NOTI");
        jsonObject.put("password", "");
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        mSubscription = DiicipHttp.getInstance().getNormalService().getNotifyStatu(body)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String jsonString) {
                        JSONObject json = JSON.parseObject(jsonString);
                        // getInteger returns a boxed value, so a reply without "code" fails on
                        // unboxing; only code 0 changes the icon.
                        int code = json.getInteger("code");
                        if (code == 0) {
                            if (json.getIntValue("status") == 1) {
                                iv_no_disturb.setVisibility(View.GONE);
                            } else {
                                iv_no_disturb.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }


    /**
     * Linear search of the adapter's list by did string, returning the first match. Example: dids
     * [A, B, C] and uid B stop the loop at 1; uid Z runs position to 3, which equals the size and
     * becomes -1. An empty list gives 0 == 0, so also -1.
     */
    private int getPosition(String uid) {
        List<DeviceInfo> deviceInfoList = mDevListAdapter.getDeviceList();
        int position = 0;
        for (DeviceInfo deviceInfo : deviceInfoList) {
            if (deviceInfo.getDid().equals(uid)) {
                break;
            }
            position++;
        }
        if (position == deviceInfoList.size()) {
            position = -1;
        }
        return position;
    }

    /**
     * The fetch is asynchronous, so this unread total is computed from the list as it is now; the
     * fetch's observer computes it again once the new rows are in.
     */
    private void refreshDeviceList() {
        getDevListFromServer();
        getUnReadAlarmCount();
    }

    //从服务器获取设备列表
    private void getDevListFromServer() {
        // Page 1 of size 100, sent as strings, so an account with more than 100 devices gets only
        // the first 100 rows.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("pageSize", "100");
        jsonObject.put("pageNum", "1");
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        mSubscription = DiicipHttp.getInstance().getNormalService().searchDev(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        // The completion and error paths both dismiss the progress, stop the
                        // refresh (false marks it failed), re-sum the unread count and redraw the
                        // empty or count views, so the screen matches deviceList either way.
                        dismissProgress();
                        ptr.finishRefresh();
                        scanDevAlarmCountFromLocal();
                        getUnReadAlarmCount();
                        updateUI();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                        ptr.finishRefresh(false);
                        scanDevAlarmCountFromLocal();
                        getUnReadAlarmCount();
                        updateUI();
                    }

                    @Override
                    public void onNext(String jsonString) {
                        JSONObject jsonObject = JSON.parseObject(jsonString);
                        int code = jsonObject.getInteger("code");
                        switch (code) {
                            case 0:
                                JSONArray deviceListJsonArray = jsonObject.getJSONArray("rows");
                                // The raw rows are cached under the key scanDevListFromLocal
                                // reads, so the next start shows this list before the network
                                // replies.
                                ACache.get(mActivity).put("deviceList", deviceListJsonArray, 604800);
                                // Refilled in place rather than replaced, so the adapter and the
                                // field keep pointing at the same list.
                                deviceList.clear();
                                for (int i = 0; i< deviceListJsonArray.size(); i++) {
                                    DeviceInfo deviceInfo = deviceListJsonArray.getObject(i, DeviceInfo.class);
                                    deviceList.add(deviceInfo);
                                }
                                mDevListAdapter.setDeviceList(deviceList);
                                // A Gson copy of the parsed list also goes into preferences under
                                // "deviceList".
                                Gson gson = new Gson();
                                String deviceListJson = gson.toJson(deviceList);
                                PreferenceUtil.getInstance().putShareData("deviceList", deviceListJson);

                                // Fetches the status right away, then starts the 30-second timer;
                                // getDeviceStatus ignores later calls, so repeated reloads never
                                // stack timers.
                                queryDeviceStatus();
                                getDeviceStatus();
                                break;
                            // Code 1 is handled as an account with no devices: the list, the
                            // adapter and the cache are emptied.
                            case 1:
                                deviceList.clear();
                                mDevListAdapter.setDeviceList(deviceList);
                                mDevListAdapter.notifyDataSetChanged();
                                ACache.get(mActivity).remove("deviceList");
                                break;

                            case 500:
                                ToastUtil.showShortToastByString(mActivity, getString(R.string.server_error));
                                break;

                            case 1000:
                                // An expired token is broadcast and the list is cleared the same
                                // way as for code 1, so no devices from the old session stay on
                                // screen.
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));

                                deviceList.clear();
                                mDevListAdapter.setDeviceList(deviceList);
                                mDevListAdapter.notifyDataSetChanged();
                                ACache.get(mActivity).remove("deviceList");
                                break;

                            default:
                                // Unlisted codes show the server's own msg text.
                                ToastUtil.showShortToastByString(mActivity, jsonObject.getString("msg"));
                                break;
                        }
                    }
                });
    }

    /**
     * 更新UI
     */
    private void updateUI() {
        //是否添加设备
        view_empty.setVisibility(deviceList.size() == 0 ? View.VISIBLE : View.GONE);
        // With zero devices only the add-device placeholder shows and the header, hint and count
        // are hidden; otherwise the reverse.
        tv_device.setVisibility(deviceList.size() == 0 ? View.GONE : View.VISIBLE);
        tv_delete_hint.setVisibility(deviceList.size() == 0 ? View.GONE : View.VISIBLE);
        tv_device_count.setVisibility(deviceList.size() == 0 ? View.GONE : View.VISIBLE);
        // The count text needs a live activity for its format string, since the reply can arrive
        // after the fragment is detached. Example: 3 devices format device_add_count with 3.
        if (getActivity() != null) {
            tv_device_count.setText(String.format(getActivity().getString(R.string.device_add_count), deviceList.size()));
        }
    }

    private void getUnReadAlarmCount() {
        // The rows carry each device's unread count; their sum is the Me tab's message dot (10017).
        int count = 0;
        // Example: two rows with 3 and 4 unread post the string "7"; an empty list posts "0".
        for (DeviceInfo info : deviceList) count += info.getUnReadCount();
        RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_REFRESH_MSG, String.valueOf(count)));
    }

    /**
     * 每30秒定时查询设备状态
     */
    private void getDeviceStatus() {
        // Only one timer per fragment lifetime: isStart and mTimer stay set until onDestroy resets
        // them. The first tick comes 30000 ms after scheduling, then every 30000 ms. Each tick
        // hands the query to the main thread, where the device list is changed.
        if (mTimer == null && !isStart) {
            isStart = true;
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            queryDeviceStatus();
                        }
                    });
                }
            }, 30000L, 30000L);
        }
    }

    /**
     * 获取设备在线状态
     */
    private void queryDeviceStatus() {
        // An empty list sends nothing. Otherwise the body is a bare JSON array of did strings such
        // as ["a","b"], in list order.
        if (deviceList.size() != 0) {
            List<String> ids = new ArrayList<>();
            for (DeviceInfo bean : deviceList) {
                ids.add(bean.getDid());
            }
            JSONArray jsonArray = (JSONArray) JSONArray.toJSON(ids);
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonArray.toString());
            mSubscription = DiicipHttp.getInstance().getNormalService().getDeviceStatus(requestBody)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<String>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(String jsonString) {
                            Log.d(TAG, "DeviceStatus: " + jsonString);
                            JSONObject jsonObject = JSON.parseObject(jsonString);
                            int code = jsonObject.getInteger("code");
                            switch (code) {
                                case 0:
                                    JSONArray deviceListJsonArray = jsonObject.getJSONArray("list");
                                    for (int i = 0; i< deviceListJsonArray.size(); i++) {
                                        // Each entry wraps a Root holding an int did, its online
                                        // flag and its unread count. The did is matched against
                                        // the string dids, and entries with no matching row are
                                        // skipped.
                                        RootBean rootBean = deviceListJsonArray.getObject(i, RootBean.class);
                                        RootBean.Root root = rootBean.getRoot();
                                        int did = root.getDid();
                                        int online = root.getOnline();
                                        int unReadCount = root.getUnReadCount();
                                        DeviceInfo deviceInfo = getDeviceInfo(did);
                                        if (deviceInfo != null) {
                                            deviceInfo.setIsOnline(online);
                                            deviceInfo.setUnReadCount(unReadCount);
                                        }
                                    }
                                    // The whole list is redrawn and the unread total re-posted
                                    // once all entries are applied; replies with a code other than
                                    // 0 change nothing.
                                    mDevListAdapter.notifyDataSetChanged();
                                    getUnReadAlarmCount();
                                    break;
                            }
                        }
                    });
        }
    }

    /**
     * Compares each row's did string with the decimal text of the int. Example: 12 matches "12"
     * but not "012". Returns the first match, or null when none match.
     */
    private DeviceInfo getDeviceInfo(int did) {
        DeviceInfo deviceInfo = null;
        for (int i = 0; i< deviceList.size(); i++) {
            DeviceInfo info = deviceList.get(i);
            if (info.getDid().equals(String.valueOf(did))) {
                deviceInfo = info;
                break;
            }
        }
        return deviceInfo;
    }

    private void clearBadgeView() {

    }

    //从本地缓存获取设备列表
    private void scanDevListFromLocal() {
        // A missing cache empties the list. Both branches hand it to the adapter and redraw, so a
        // stale adapter list never outlives a cache miss.
        JSONArray devList = ACache.get(mActivity).getAsJSONArray("deviceList");
        if (devList != null) {
            deviceList.clear();
            for (int i = 0; i< devList.size(); i++) {
                DeviceInfo deviceInfo = devList.getObject(i, DeviceInfo.class);
                deviceList.add(deviceInfo);
            }
        } else {
            deviceList.clear();
        }
        mDevListAdapter.setDeviceList(deviceList);
        mDevListAdapter.notifyDataSetChanged();
    }

    private void scanDevAlarmCountFromLocal() {


    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers this fragment's device callbacks with AppManager on every resume.
        AppManager.getInstance(mActivity).setOnDataEvent(mOnDataEvent);

        // Only flips the flag; the message string is kept as it is.
        if (!isShowDialog && !TextUtils.isEmpty(msgStringData)) {

            isShowDialog = true;
        }

        // With the account flag off, the list and its cache are wiped on every resume, so a
        // signed-out user sees no devices.
        if (!PreferenceUtil.getInstance().getBooleanShareData("isAccountOnline")) {
            deviceList.clear();
            mDevListAdapter.setDeviceList(deviceList);
            mDevListAdapter.notifyDataSetChanged();
            ACache.get(mActivity).remove("deviceList");
        }

        // Refreshes online states and unread counts each time the page returns to the foreground.
        queryDeviceStatus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 529:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    //绑定设备成功后，更新列表
                    DeviceInfo deviceInfo = (DeviceInfo) data.getSerializableExtra("DeviceInfo");
                    if (deviceInfo != null) {
                        deviceList.add(deviceInfo);
                        mDevListAdapter.setDeviceList(deviceList);
                        mDevListAdapter.notifyDataSetChanged();
                        refreshDeviceList();
                    } else {
                        refreshDeviceList();
                    }
                }
                break;
            case 530:
                // Preview and settings screens report changes with RESULT_OK, which triggers a
                // reload.
                if (resultCode == Activity.RESULT_OK) {
                    refreshDeviceList();
                }
                break;
            case REQUEST_CODE:
                // Scanner result: type 1 carries decoded text and type 2 a decode failure. A null
                // bundle returns early and skips super.onActivityResult.
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle == null) {
                        return;
                    }
                    if (bundle.getInt("result_type") == 1) {
                        String result = bundle.getString("result_string");
                        // Text containing DEVICEID is read as a device bind code; text starting
                        // with the fixed prefix is sent for share verification; anything else is
                        // rejected with a toast.
                        if (result.contains("DEVICEID")) {
                            dealResult(result);
                        } else if (result.startsWith("dowell")) {
                            requestShareToQrCode(result);
                        } else {
                            ToastUtil.showShortToastByString(mActivity, getString(R.string.barcode_invalid1));
                        }
                    } else if (bundle.getInt("result_type") == 2) {
                        ToastUtil.showShortToastByString(mActivity, getString(R.string.barcode_resolve_fail));
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The scanned text must be a JSON object with DEVICEID and DEVICEPWD keys; other text is
     * refused as a code that can't be read.
     */
    private void dealResult(String result) {
        JSONObject object;
        try {
            object = JSON.parseObject(result);
        } catch (JSONException e) {
            ToastUtil.showShortToastByString(mActivity, getString(R.string.barcode_resolve_fail));
            return;
        }
        // A missing key yields null, which addDev sends as it is.
        String did = object.getString("DEVICEID");
        String pwd = object.getString("DEVICEPWD");
        addDev(did, pwd);
    }

    private void addDev(final String did, final String pwd) {
        // The did also becomes the device name. On code 0 a local row marked online and admin is
        // appended so it shows at once, then a full reload replaces it with the server's copy.
        showProgress(getResources().getString(R.string.loading), true);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", did);
        jsonObject.put("did", did);
        jsonObject.put("password", pwd);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        mSubscription = DiicipHttp.getInstance().getNormalService().addDev(body)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        dismissProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                    }

                    @Override
                    public void onNext(String jsonString) {
                        JSONObject jsonObject = JSON.parseObject(jsonString);
                        int code = jsonObject.getInteger("code");
                        // Codes 1000, 1011, 1012, 1013 and 500 each map to one message; any other
                        // non-zero code shows nothing.
                        if (code == 0) {
                            //添加成功
                            ToastUtil.showShortToast(getActivity(), R.string.add_dev_lan_success);
                            DeviceInfo deviceInfo = new DeviceInfo();
                            deviceInfo.setDid(did);
                            deviceInfo.setName(did);
                            deviceInfo.setPassword(pwd);
                            deviceInfo.setIsOnline(1);
                            deviceInfo.setIsAdmin(1);
                            deviceList.add(deviceInfo);
                            mDevListAdapter.setDeviceList(deviceList);
                            mDevListAdapter.notifyDataSetChanged();
                            refreshDeviceList();
                        } else if (code == 1000) {
                            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                        } else if (code == 1011) {
                            ToastUtil.showShortToastByString(getActivity(), getString(R.string.error_device_pwd));
                        } else if (code == 1012) {
                            ToastUtil.showShortToastByString(getActivity(), getString(R.string.device_not_activated));
                        } else if (code == 1013) {
                            ToastUtil.showShortToastByString(getActivity(), getString(R.string.device_has_bind));
                        } else if (code == 500) {
                            ToastUtil.showShortToastByString(getActivity(), getString(R.string.server_error));
                        }
                    }
                });
    }

    private void requestShareToQrCode(String verifyCode) {
        // The whole scanned string is sent as verifyCode. The progress here cannot be cancelled,
        // and is dismissed on completion or error.
        showProgress(getResources().getString(R.string.loading), false);
        JSONObject obj = new JSONObject();
        obj.put("verifyCode",verifyCode);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), obj.toString());
        mSubscription = DiicipHttp.getInstance()
                .getNormalService()
                .bindDeviceVerify(body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        dismissProgress();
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
                            case 0:
                                // On success only the list is reloaded, not the unread total; the
                                // toast shows at once, before the reload returns.
                                getDevListFromServer();
                                ToastUtil.showShortToast(mActivity, R.string.share_success2);
                                break;
                            case 1000:
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            case 1022:
                                //二维码无效
                                ToastUtil.showShortToastByString(mActivity, getString(R.string.barcode_invalid));
                                break;
                            case 1021:
                                //设备不存在
                                ToastUtil.showShortToastByString(mActivity, getString(R.string.device_not_exist));
                                break;
                            case 500:
                                ToastUtil.showShortToastByString(mActivity, getString(R.string.server_error));
                                break;
                            default:
                                //其他错误
                                ToastUtil.showLongToastByString(mActivity, obj.getString("msg"));
                                break;
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the last stored request and the bus subscription, then stops the timer and
        // clears isStart so a new timer could start later.
        unSubscribe(mSubscription);
        unSubscribe(rxBusSubscription);

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        isStart = false;
    }

    /**
     * Accepts null and already-cancelled subscriptions without effect.
     */
    private void unSubscribe(Subscription subscription) {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    @Override
    public void longClick(final int position) {
        // The long press goes on only when QMUIDisplayHelper.isFastClick returns true; the same
        // gate guards every row action.
        if (QMUIDisplayHelper.isFastClick()) {
            showDeleteDeviceDialog(position);
        }
    }

    private void showDeleteDeviceDialog(final int position) {
        // The prompt shows the device's did; confirming deletes the row at the position captured
        // when the dialog opened.
        DeviceInfo device = mDevListAdapter.get(position);
        if (device.getIsAdmin() == 1) {

        }
        String guid = device.getDid();
        new CustomDialog(getActivity(), CustomDialog.NORMAL_TYPE)
                .setTitleText(android.R.string.dialog_alert_title)
                .setContentText(getString(R.string.confirm_delete) + guid + "?")
                .setConfirmText(android.R.string.ok)
                .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog customDialog) {
                        deleteDevice(position);
                    }
                })
                .setCancelText(android.R.string.cancel)
                .setCancelClickListener(null)
                .show();
    }

    private void deleteDevice(final int position) {
        // Sends the row's did and password. This request is not stored in mSubscription, so
        // onDestroy does not cancel it.
        DeviceInfo deviceInfo = mDevListAdapter.get(position);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("did", deviceInfo.getDid());
        jsonObject.put("password", deviceInfo.getPassword());
        DiicipHttp.getInstance().getNormalService().delDev(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString()))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String jsonString) {
                        Log.d(TAG, "jsonString: " + jsonString);
                        JSONObject jsonObject = JSON.parseObject(jsonString);
                        int code = jsonObject.getIntValue("code");
                        switch (code) {
                            case 0:
                                // The row is removed from the adapter first, and the other views
                                // follow from the adapter's updated list.
                                mDevListAdapter.remove(position);
                                mDevListAdapter.notifyItemRemoved(position);

                                // Rows after the removed one are rebound so their positions are
                                // current. Example: 5 rows, remove position 2, count becomes 4,
                                // and 2 != 4 notifies from 2 with count 3; removing the last row
                                // (position 4) leaves 4 == 4 and skips it.
                                if (position != mDevListAdapter.getItemCount()) {
                                    mDevListAdapter.notifyItemRangeChanged(position, mDevListAdapter.getItemCount() - 1);
                                }

                                // deviceList is taken from the adapter so updateUI and the stored
                                // preferences copy count the row as removed.
                                deviceList = mDevListAdapter.getDeviceList();
                                Gson gson = new Gson();
                                String deviceListJson = gson.toJson(deviceList);
                                PreferenceUtil.getInstance().putShareData("deviceList", deviceListJson);
                                updateUI();
                                break;
                            case 500:
                                ToastUtil.showShortToastByString(getActivity(), getString(R.string.server_error));
                                break;
                            case 1000:
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            case 1011:
                                //密码错误
                                ToastUtil.showShortToastByString(getActivity(), getString(R.string.error_device_pwd));
                                break;

                            case 1014:
                                ToastUtil.showShortToastByString(getActivity(), getString(R.string.device_unbind_current));
                                break;

                            default:
                                //其他错误
                                ToastUtil.showShortToastByString(getActivity(), jsonObject.getString("msg"));
                                break;
                        }
                    }
                });
    }

    @Override
    public void itemClick(int position) {
        if (QMUIDisplayHelper.isFastClick()) {
            startPreview(position);
        }
    }

    private void startPreview(final int position) {
        // Storage permission is required before preview. Without it the request is made through
        // the activity with code 1 and the user has to tap again; with it the preview opens under
        // request 530.
        int storage_permission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storage_permission != PackageManager.PERMISSION_GRANTED) {
            ToastUtil.showLongToastByString(getActivity(), getString(R.string.requires_storage_permissions));
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            Intent intent = new Intent(getActivity(), ControlExActivity.class);
            startActivityForResult(setIntent(position, intent), 530);
        }
    }

    /**
     * Copies the row's fields into the preview intent; the user name, port and channel count are
     * fixed strings, and "ip" is filled from getId.
     */
    private Intent setIntent(int position, Intent intent) {
        DeviceInfo deviceInfo = mDevListAdapter.get(position);
        String userName = "admin";
        intent.putExtra("isAdmin", deviceInfo.getIsAdmin());
        intent.putExtra("ip", deviceInfo.getId());
        intent.putExtra("devName", deviceInfo.getName());
        intent.putExtra("port", "9101");
        intent.putExtra("devNum", deviceInfo.getDid());
        intent.putExtra("devUser", userName);
        intent.putExtra("devPwd", deviceInfo.getPassword());
        intent.putExtra("devChannelCount", "1");
        intent.putExtra("cloudSwitch", deviceInfo.getCloudSwitch());
        intent.putExtra("model", deviceInfo.getModel());
        return intent;
    }

    @Override
    public void shareClick(int position) {
        // Opens the share screen with the device's did and password; it is started without a
        // request code, so nothing reloads on return.
        if (QMUIDisplayHelper.isFastClick()) {
            DeviceInfo deviceInfo = mDevListAdapter.get(position);
            Intent intent = new Intent(getActivity(), DevShareActivity.class);
            intent.putExtra("devNum", deviceInfo.getDid());
            intent.putExtra("devPwd", deviceInfo.getPassword());
            startActivity(intent);
        }
    }

    @Override
    public void settingClick(int position) {
        // The settings screen returns under 530, so a RESULT_OK from it reloads the list; type 1
        // and the admin flag are passed through as they are.
        if (QMUIDisplayHelper.isFastClick()) {
            DeviceInfo deviceInfo = mDevListAdapter.get(position);
            Intent intent = new Intent(getActivity(), SetUpActivity.class);
            intent.putExtra("devNum", deviceInfo.getDid());
            intent.putExtra("devName", deviceInfo.getName());
            intent.putExtra("devPwd", deviceInfo.getPassword());
            intent.putExtra("cloudSwitch", deviceInfo.getCloudSwitch());
            intent.putExtra("isAdmin", deviceInfo.getIsAdmin());
            intent.putExtra("type", 1);
            intent.putExtra("model", deviceInfo.getModel());
            startActivityForResult(intent, 530);
        }
    }

    @Override
    public void newsClick(int position) {
        // Opens the message list for one device; isDevItemEnter marks that it was entered from a
        // device row.
        if (QMUIDisplayHelper.isFastClick()) {
            DeviceInfo deviceInfo = mDevListAdapter.get(position);
            Intent intent = new Intent(getActivity(), NewsActivity.class);
            intent.putExtra("devNum", deviceInfo.getDid());
            intent.putExtra("devPwd", deviceInfo.getPassword());
            intent.putExtra("isDevItemEnter", true);
            startActivity(intent);
        }
    }
}
