/*
 * Collects the Wi-Fi name and password a device should join, plus a hidden-SSID flag and an
 * encryption index, then hands them as a JSON object to NetBarcodeConfigActivity. A Timer starts a
 * Wi-Fi scan every 10 s, and WifiBroadcastReceiver, registered only while resumed, replaces
 * wifiList sorted by signal strength; WifiListAdapter renders that shared list inside a popup from
 * which a network can be picked. A separate path, OnBizNetLanDetect, collects device ids into
 * broadStrList and posts message 1 to mHandler, which shows a pick dialog leading to
 * DevAddActivity. Both child screens use request code 529, and a RESULT_OK from either is
 * forwarded to this screen's caller before finishing.
 */
package com.tornero.biz.customer.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.utils.NetWorkUtils;
import com.tornero.biz.customer.utils.PreferenceUtil;
import com.tornero.biz.customer.utils.QMUIDisplayHelper;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.widget.CustomDialog;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class DevConfigActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tag used by every Log.d call in this class.
     */
    protected static final String TAG = "MainActivity";
    private TextView tv_ssid, tv_encryption, tv_support_wifi_tip;
    private RelativeLayout layout_encryption;
    private AutoCompleteTextView wifiName1, wifiPwd1;
    private boolean isShowPwd;
    private ImageButton pwdBtn;
    private WifiManager mWifiManager;
    private int support_wifi;
    private LinearLayout ll_container;
    /**
     * ssidType is the index picked in chooseSSID (0 shown, 1 hidden) and is sent as HIDDEN;
     * encryptionType is the index into chooseEncryption's array and is sent as AUTH. Both stay 0
     * until a dialog changes them.
     */
    private int ssidType, encryptionType;
    private View iv_next_stop;
    private WifiListComparator mWifiListComparator;
    /**
     * Replaced as a whole by each scan result broadcast and read by position in WifiListAdapter,
     * so it stays empty until the first scan result arrives.
     */
    private List<ScanResult> wifiList = new ArrayList<>();
    private WifiListAdapter mWifiListAdapter;
    private PopupWindow popupWindow;
    private ImageButton wifiListBtn;
    private CustomDialog pd_gen_qr;
    /**
     * Device ids reported by OnBizNetLanDetect; mHandler removes duplicates and the pick dialog
     * indexes into it by the checked row.
     */
    private ArrayList<String> broadStrList = new ArrayList<>();
    private AlertDialog devChooseDialog;
    /**
     * Created in onCreate and cancelled in onDestroy; drives the periodic scan below.
     */
    private Timer timer;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        // 获取配置的toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // 设置当前的标题栏
        setSupportActionBar(toolbar);
        // 取消原有的标题
        setTitle("");
        TextView title = findViewById(R.id.title);
        title.setText(R.string.add_new_dev);
        // 显示返回箭头
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        RelativeLayout layout_ssid = findViewById(R.id.layout_ssid);
        layout_encryption = findViewById(R.id.layout_encryption);
        tv_ssid = findViewById(R.id.tv_ssid);
        tv_encryption = findViewById(R.id.tv_encryption);
        tv_support_wifi_tip = findViewById(R.id.tv_support_wifi_tip);

        // A stored value of 1 shows the 5G tip; any other value shows the 2.4G tip, and onClick
        // rejects SSIDs ending in "5G" only when the value is exactly 0.
        support_wifi = PreferenceUtil.getInstance().getIntShareData("support_wifi");
        if (support_wifi == 1) {
            tv_support_wifi_tip.setText(R.string.networks_supported_5G);
        } else {
            tv_support_wifi_tip.setText(R.string.networks_supported_2_4G);
        }

        layout_ssid.setOnClickListener(this);
        layout_encryption.setOnClickListener(this);
        ll_container = findViewById(R.id.content);

        wifiName1 = findViewById(R.id.wifi_name);
        wifiPwd1 = findViewById(R.id.wifi_pwd);
        pwdBtn = findViewById(R.id.wifi_pwd_hidden);
        wifiListBtn = findViewById(R.id.wifi_list);

        // Set before the text watcher is attached, so this prefill alone does not enable the Next
        // button.
        wifiPwd1.setText(PreferenceUtil.getInstance().getShareData("config_pwd"));

        iv_next_stop = findViewById(R.id.iv_next_stop);

        // Earlier SSIDs become autocomplete suggestions for the name field, in the set's iteration
        // order.
        Set<String> historySSIDs = PreferenceUtil.getInstance().getStringSetShareData("config_ssids");
        wifiName1.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, new ArrayList<>(historySSIDs)));

        pwdBtn.setOnClickListener(this);
        iv_next_stop.setOnClickListener(this);
        wifiListBtn.setOnClickListener(this);

        mWifiListComparator = new WifiListComparator();
        mWifiManager = NetWorkUtils.getInstance().getmWifiManager(this);
        // Starts a scan at once and then every 10000 ms, on the timer's thread, until onDestroy.
        // Results arrive only through SCAN_RESULTS_AVAILABLE_ACTION, which is only received
        // between onResume and onPause.
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (mWifiManager != null) {
                    mWifiManager.startScan();
                }
            }
        };
        timer.schedule(task, 0, 10000);
        // Next starts disabled; the watchers added afterwards enable it once both fields hold
        // text, which can first happen when onResume fills in the SSID.
        setScroll();
        setNextEnable(false);
        wifiName1.addTextChangedListener(textWatcher);
        wifiPwd1.addTextChangedListener(textWatcher);
    }


    /**
     * Besides disabling clicks, dims the Next view to 20% opacity so its state is visible.
     */
    private void setNextEnable(boolean enable) {
        iv_next_stop.setEnabled(enable);
        iv_next_stop.setAlpha(enable ? 1 : 0.2f);
    }

    /**
     * Runs on every layout pass of the scroll view. Example: screen height 2000 px and visible
     * frame bottom 1200 px give a delta of 800, above 500 (a quarter), so the container is shifted
     * up by 40 dp; once the keyboard closes the delta drops and the shift is undone.
     */
    private void setScroll() {
        LinearLayout container = findViewById(R.id.container);
        ScrollView mRootView = findViewById(R.id.scrollView);
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //获取View可见区域的bottom
                Rect r = new Rect();

                mRootView.getWindowVisibleDisplayFrame(r);

                int screenH = QMUIDisplayHelper.getScreenHeight(DevConfigActivity.this);

                //若不可视区域高度大于1/4屏幕高度，则键盘显示
                int deltaHeight = screenH - r.bottom;

                if (deltaHeight > screenH / 4) {
                    //键盘弹出时进行的操作
                    container.scrollTo(0, QMUIDisplayHelper.dp2px(DevConfigActivity.this, 40));
                } else {
                    // 键盘隐藏的时候显示正常
                    container.scrollTo(0, 0);
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // A fresh receiver is registered on every resume and unregistered in onPause, so scan
        // results are only handled while this screen is in front.
        wifiReceiver = new WifiBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        //监听wifi是开关变化的状态
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        //监听wifi连接状态广播,是否连接了一个有效路由
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        //监听wifi列表变化（开启一个热点或者关闭一个热点）
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(wifiReceiver, filter);

        // The connected SSID is reported wrapped in double quotes, which are stripped before
        // display.
        if (isWifiConnect()) {
            wifiName1.setText(mWifiManager.getConnectionInfo().getSSID().replace("\"", ""));
        }

        // Runs after the connected-SSID step, so a saved "config_ssid" wins over the current
        // network; focus then moves to the password field.
        if (!TextUtils.isEmpty(PreferenceUtil.getInstance().getShareData("config_ssid"))) {
            wifiName1.setText(PreferenceUtil.getInstance().getShareData("config_ssid"));
            wifiPwd1.requestFocus();
        }
    }

    /**
     * Reports whether the Wi-Fi network type is currently connected, as returned by
     * ConnectivityManager for TYPE_WIFI.
     */
    private boolean isWifiConnect() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        //获取WIFI连接的信息
        NetworkInfo mWifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifiInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String name = wifiName1.getText().toString();
            String p = wifiPwd1.getText().toString();
            setNextEnable(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(p));
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume.
        unregisterReceiver(wifiReceiver);
    }

    /**
     * Listener callbacks with fixed names; apart from OnBizNetLanDetect they only return 0.
     */
    public int OnBizNetAppNotify(String uuid, int status, byte[] data) {
        return 0;
    }

    /**
     * Each detection appends the id as a string and posts message 1, so the pick dialog is rebuilt
     * on the handler's thread instead of the calling thread.
     */
    public int OnBizNetLanDetect(int count, int index, String ipv4, int port, String pwd, long did) {
        Log.d(TAG, "count: " + count + " index: " + index + " ipv4: " + ipv4 + " port: " + port + " did: " + did);
        broadStrList.add(String.valueOf(did));
        mHandler.sendEmptyMessage(1);
        return 0;
    }

    public int OnBizNetAppConnectEvent(long did, int vod, int status) {
        return 0;
    }

    public int OnBizNetAppRecvData(long did, byte[] data) {
        return 0;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_next_stop:
                // Example of the 5G rule: with support_wifi 0, "Home-5g" has length above 1 and
                // its last two characters match "5G" ignoring case, so a toast is shown and
                // nothing is sent; "Home" passes.
                String ssid = wifiName1.getText().toString().trim();
                if (TextUtils.isEmpty(ssid)) {
                    ToastUtil.showShortToastByString(this, getString(R.string.please_enter_WiFi_name));
                    return;
                }
                if (ssid.length() > 1 && support_wifi == 0) {
                    if (ssid.substring(ssid.length() - 2).equalsIgnoreCase("5G")) {
                        ToastUtil.showShortToastByString(this, getString(R.string.please_enter_wifi_available));
                        return;
                    }
                }
                // Keys SSID, PWD, HIDDEN and AUTH carry the trimmed name, trimmed password and the
                // two dialog indexes; the object is passed under "net_json".
                JSONObject jsonObject = new JSONObject();
                String pwd = wifiPwd1.getText().toString().trim();
                jsonObject.put("SSID", ssid);
                jsonObject.put("PWD", pwd);
                jsonObject.put("HIDDEN", ssidType);
                jsonObject.put("AUTH", encryptionType);
                Log.d(TAG, "ssidType: " + ssidType + " encryptionType: " + encryptionType);
                Intent intent = new Intent(this, NetBarcodeConfigActivity.class);
                intent.putExtra("net_json", jsonObject);
                // Request code 529 is also used for DevAddActivity; onActivityResult treats both
                // the same way.
                startActivityForResult(intent, 529);
                break;
            case R.id.layout_encryption:
                chooseEncryption();
                break;
            case R.id.layout_ssid:
                chooseSSID();
                break;
            case R.id.wifi_list:
                // Without fine location permission the network list is not opened and a dialog
                // pointing the user to app settings appears instead.
                if (checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showWifiListWindow();
                } else {
                    showDialogTipUserGoToAppSetting(R.string.location_permissions_not_available, false);
                }
                break;
            case R.id.wifi_pwd_hidden:
                // Flips the flag, then swaps icon and transformation to match: HideReturns shows
                // plain text, PasswordTransformation masks it. The cursor is then placed at the
                // end of the trimmed text.
                if (isShowPwd) {
                    isShowPwd = false;
                } else {
                    isShowPwd = true;
                }
                if (isShowPwd) {
                    pwdBtn.setImageResource(R.mipmap.ic_password_show);
                    wifiPwd1.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    pwdBtn.setImageResource(R.mipmap.ic_password_hidden);
                    wifiPwd1.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                wifiPwd1.setSelection(wifiPwd1.getText().toString().trim().length());
                break;
            default:
                break;
        }
    }

    /**
     * Choosing index 0 (shown) hides the encryption row and forces encryptionType to 0 with label
     * "open"; choosing index 1 (hidden) reveals the row, and encryptionType keeps its previous
     * value until one is picked.
     */
    private void chooseSSID() {
        final String[] ssids = {getString(R.string.show), getString(R.string.hide)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ssid_show_mode);
        builder.setItems(ssids, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ssidType = i;
                tv_ssid.setText(ssids[i]);
                if (i == 0) {//公开
                    layout_encryption.setVisibility(View.GONE);
                    //开放 0
                    encryptionType = 0;
                    tv_encryption.setText("open");
                } else {
                    layout_encryption.setVisibility(View.VISIBLE);
                }

            }
        });
        builder.show();
    }

    /**
     * The index sent as AUTH follows this array: 0 open, 1 wep, 2 wpa, 3 wpa2, 4 wpa+wpa2.
     */
    private void chooseEncryption() {
        final String[] encryptions = {"open", "wep", "wpa", "wpa2", "wpa+wpa2"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choose_encryption_method);
        builder.setItems(encryptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                encryptionType = i;
                tv_encryption.setText(encryptions[i]);
            }
        });
        builder.show();
    }


    /**
     * On Android 6.0 and above the list is not shown while the GPS provider is off; the user gets
     * a prompt to open location settings instead.
     */
    private void showWifiListWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0以上
            //检查GPS
            if (!checkGPSIsOpen()) {
                openGPSSettings();
                return;
            }
        }
        // Turns the list button 0 to 180 degrees; the dismiss listener turns it on from 180 to 360
        // so it ends where it began.
        ObjectAnimator animator = ObjectAnimator.ofFloat(wifiListBtn, "rotation", 0f, 180f).setDuration(500);
        animator.start();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes the soft keyboard through the currently focused view before the full-screen popup
        // opens.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        View view = LayoutInflater.from(this).inflate(R.layout.layout_wifilist, null);
        SmartRefreshLayout ptr = view.findViewById(R.id.list_view_frame);
        ptr.setEnableLoadMore(false);
        // Pull-to-refresh only requests a new scan and ends the spinner at once; the list changes
        // later, when the scan result broadcast arrives.
        ptr.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                if (mWifiManager != null) {
                    mWifiManager.startScan();
                }
                refreshLayout.finishRefresh();
            }
        });
        RecyclerView mWifiRecyclerView = view.findViewById(R.id.recycler_view);
        // A new adapter is made on each opening and stored in the field so the receiver can notify
        // it when wifiList is replaced.
        mWifiRecyclerView.setAdapter(mWifiListAdapter = new WifiListAdapter());
        mWifiRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The background drawable together with outside-touchable and focusable lets a touch
        // outside or the back key close the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.slide_animation);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ObjectAnimator animator = ObjectAnimator.ofFloat(wifiListBtn, "rotation", 180f, 360f).setDuration(500);
                animator.start();
            }
        });
        popupWindow.showAtLocation(wifiListBtn, Gravity.CENTER, 0, 0);
    }

    /**
     * Dismissing also fires the dismiss listener, which rotates the list button back.
     */
    private void dismissWifiListWindow() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    private WifiBroadcastReceiver wifiReceiver;

    /**
     * NETWORK_STATE_CHANGED reaching CONNECTED currently does nothing, and WIFI_STATE_CHANGED
     * matches neither branch. Scan results are fetched, sorted strongest first, and pushed to the
     * popup if one has been created.
     */
    class WifiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (NetworkInfo.State.CONNECTED == info.getState()) {

                }
            } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                wifiList = NetWorkUtils.getInstance().getWifiScanResult(DevConfigActivity.this);
                Collections.sort(wifiList, mWifiListComparator);
                if (mWifiListAdapter != null) {
                    mWifiListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sorts by signal level in descending order. Example: levels -40 and -70 give -70 - (-40) =
     * -30, a negative result, so the -40 network comes first.
     */
    class WifiListComparator implements Comparator<ScanResult> {

        @Override
        public int compare(ScanResult o1, ScanResult o2) {
            return o2.level - o1.level;
        }
    }

    class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.MyViewHolder> {


        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(DevConfigActivity.this).inflate(R.layout.item_simple_with_imageview, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            // Each row shows one SSID; tapping it copies the name into the name field with the
            // cursor at the end and closes the popup, which runs the text watcher for Next.
            holder.tvItemWifiName.setText(wifiList.get(position).SSID);
            holder.itemview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    wifiName1.setText(wifiList.get(position).SSID);
                    wifiName1.setSelection(wifiList.get(position).SSID.length());
                    dismissWifiListWindow();
                }
            });
        }


        @Override
        public int getItemCount() {
            // Follows the current wifiList, so the count changes whenever the receiver replaces
            // the list and notifies.
            return wifiList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView tvItemWifiName;
            View itemview;

            public MyViewHolder(View itemView) {
                super(itemView);
                this.itemview = itemView;
                tvItemWifiName = itemView.findViewById(R.id.tv_item);
            }
        }
    }

    /**
     * Checks only the GPS provider; other location providers being on does not count.
     */
    private boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Confirming opens the system location settings; this screen then waits for the user to come
     * back and tap the list button again.
     */
    private void openGPSSettings() {
        new CustomDialog(this)
                .setContentText(getString(R.string.gps_open_hint))
                .setCancelText(android.R.string.cancel)
                .setConfirmText(getResources().getString(android.R.string.ok))
                .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog customDialog) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .show();
    }


    /**
     * Sets the whole window's alpha, where 1 is fully opaque and smaller values fade it.
     */
    private void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    /**
     * Finishes first, so the up arrow always closes this screen whatever the superclass returns.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK for request 529 passes the child's result and data to this screen's
        // caller and closes it; other results leave the screen open.
        if (requestCode == 529 && resultCode == Activity.RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further scheduled scans; a run already in progress is not interrupted.
        timer.cancel();
    }

    /**
     * Built with the no-argument Handler constructor, so it uses the looper of the thread that
     * creates the activity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    final ListView broadListView = new ListView(DevConfigActivity.this);
                    broadListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    // Duplicates are removed through a HashSet, which also discards detection
                    // order; the list is refilled in place so the dialog's OK handler sees the
                    // deduplicated contents.
                    HashSet<String> hSet = new HashSet<>(broadStrList);
                    broadStrList.clear();
                    broadStrList.addAll(hSet);
                    ArrayAdapter<String> adapter = new ArrayAdapter(DevConfigActivity.this, android.R.layout.simple_list_item_single_choice, broadStrList);
                    broadListView.setAdapter(adapter);
                    // The first row is pre-checked so OK has a valid position. With no devices a
                    // toast appears, but the empty dialog is still shown.
                    if (broadStrList.size() > 0) {
                        broadListView.setItemChecked(0, true);
                    } else {
                        ToastUtil.showShortToast(DevConfigActivity.this, R.string.page_dev_none);
                    }
                    // Any dialog from an earlier detection is closed so only one pick dialog is
                    // open at a time.
                    if (devChooseDialog != null) {
                        devChooseDialog.dismiss();
                        devChooseDialog = null;
                    }
                    AlertDialog.Builder dialog = new AlertDialog.Builder(DevConfigActivity.this)
                            .setTitle(R.string.page_dev_chose)
                            .setCancelable(false)
                            .setView(broadListView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(DevConfigActivity.this, DevAddActivity.class);
                                    // The checked device id is passed as "ystid"; the result
                                    // returns through request code 529 like the network flow.
                                    intent.putExtra("ystid", broadStrList.get(broadListView.getCheckedItemPosition()));
                                    startActivityForResult(intent, 529);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    // A failure while showing the dialog is caught and printed, so it does not
                    // propagate out of handleMessage.
                    try {
                        devChooseDialog = dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }

        }
    };
}
