/*
 * Shows one device's settings screen and keeps it in step with the device through BizPlayer native
 * calls: connection state, cached device parameters, cloud-storage status, renaming and firmware
 * upgrade. Native callbacks reach mOnDataEvent, which turns most of them into Messages for
 * handler, so onNewMessage handles them on the main thread; VOD connect events go straight to
 * vodConnectEvent instead. Device parameters come from a JSON parameter reply and from broadcasts,
 * and are cached in fields so they can be forwarded to DeviceSetUpActivity. Firmware upgrade runs
 * either as pushed SRC_FIRMUP packets 7 to 10 answered by JSON notifications, or over a VOD
 * session whose request and ack types pair up as 101/102, 103/104, 105/106 and 107. When openType
 * is 1 the screen also initializes the player, and exit and onDestroy close the app connection and
 * finalize the player.
 */
package com.tornero.biz.customer.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.biznet.BizNet;
import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.http.AppManager;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.http.OnDataEvent;
import com.tornero.biz.customer.utils.PreferenceUtil;
import com.tornero.biz.customer.utils.QMUIDisplayHelper;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.widget.CustomDialog;
import com.wanshi.player.BizPlayer;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Registered in onCreate as the click listener of five setting rows; onClick dispatches on the
 * view id.
 */
public class SetUpActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Milliseconds exit() waits after closing the app connection before it dismisses its progress
     * and finishes.
     */
    public static final int DELAY_MILLIS = 3000;
    protected static final String TAG = "MainActivity";
    private SurfaceView mSurfaceView;
    private String devNum; //设备ID
    private String devPwd; //设备密码
    /**
     * Set true only by a connect event with code 2011 and never reset here; exit() finishes at
     * once while it is true.
     */
    private boolean isConnected; //标记设备连接状态
    /**
     * Set once a parameter reply with result 1 has filled the cached fields; for openType 0 the
     * device-manage row will not open until then.
     */
    private boolean isDataObtained; //标记设备数据是否获取到
    private TextView tv_connect_status;
    private TextView tv_device_name;
    private TextView tv_cloud_status;
    private TextView tv_version;
    private int cloudSwitch; //0:未开通云存服务，1：云存服务已开启，2:云存服务过期，3:云存服务已关闭
    private int openType; //设备打开类型
    private int isAdmin; //管理员标识，若为1，则有管理员权限
    /**
     * This and the following int parameter fields are filled from the parameter reply in
     * OnBizNetAppNotifyDeal and then kept current by mBroadcastReceiver; they are read only when
     * building the DeviceSetUpActivity intent.
     */
    private int friendAlarmTime;
    private int bFriendAlarmEnable;
    private int bPirEnable;
    private int nLanguage;
    private int pirTime;
    private String model;
    private int bMDEnable;
    private int nMDSensitivity;
    /**
     * Message.what for VOD data forwarded from OnAppRecvData; arg1 carries the data type and obj
     * the payload text.
     */
    public static final int ONAPPRECVDATA = 100;
    /**
     * Shown or hidden from the debug_switch preference at creation and on each long click of the
     * firmware row.
     */
    private View layout_debug;

    /**
     * Set by a successful vodConnect; onDestroy closes the VOD session only while it is true, so
     * every path that clears it (opening other screens, a successful reconnect, confirming the
     * completion dialog) makes onDestroy skip that close.
     */
    private boolean isVodConnect; //vod是否连接标识

    /**
     * Both flags are set from a version-check reply, either the pushed packet-7 reply or the VOD
     * checkver ack, and the upgrade dialogs and chip acks read them to run the chip step before
     * the MCU step.
     */
    private boolean isChipNeedUpdate; //芯片升级
    private boolean isMCUNeedUpdate; //MCU升级
    /**
     * Holds the latest rename request; each addDev call replaces it and onDestroy cancels
     * whichever is current, as it does rxBusSubscription.
     */
    private Subscription mSubscription;
    private Subscription rxBusSubscription;

    //设备升级的数据类型
    public static final int VOD_UPDATE_CHECKVER = 101;//vod查询版本
    /**
     * Each ack type is its request type plus one; sendVodCmd sends 101, 103, 105 and 107, and
     * onNewMessage handles the acks 102, 104 and 106, with no ack handled for 107.
     */
    public static final int VOD_UPDATE_CHECKVER_ACK = 102;
    public static final int VOD_UPDATE_CHIP = 103;//vod开始芯片升级
    public static final int VOD_UPDATE_CHIP_ACK = 104;
    public static final int VOD_UPDATE_MCU_REQUEST = 105;//vod请求升级MCU
    public static final int VOD_UPDATE_MCU_REQUEST_ACK = 106;
    public static final int VOD_UPDATE_MCU_START = 107;//vod开始升级MCU

    /**
     * Installed on AppManager in onCreate and again in onResume; it forwards native callbacks to
     * handler as Messages so their UI work runs on the main thread.
     */
    private OnDataEvent mOnDataEvent= new OnDataEvent() {
        @Override
        public void OnAppNotify(String did, int vod, byte[] data) {
            // The bytes become a String in the platform default charset and travel as what 123;
            // onNewMessage parses only text that starts with '{'.
            android.os.Message msg = new android.os.Message();
            msg.what = 123;
            msg.obj = new String(data);
            handler.sendMessage(msg);
        }

        @Override
        public void OnLanDetect(int count, int index, String ipv4, int port, String pwd, long did) {

        }

        @Override
        public void OnAppConnectEvent(long did, int vod, int event) {
            // vod 1 marks events of the VOD session opened by vodConnect and is handled directly;
            // every other connection event reaches onNewMessage as what 10 with its code in arg1.
            if (vod == 1) {
                vodConnectEvent(event);
            } else {
                android.os.Message message = new android.os.Message();
                message.what = 10;
                message.arg1 = event;
                SetUpActivity.this.handler.sendMessage(message);
            }
        }

        @Override
        public void OnAppWakeup(long did, int status) {

        }

        @Override
        public void OnAppRecvData(long did, int vod, int nType, byte[] data) {
            // Only VOD data is forwarded; data for any other vod value is dropped here.
            if (vod == 1) {
                String s = new String(data);
                Log.d(TAG, "did: " + did + " vod: " + vod + " type: " + nType + " data: " + s);
                android.os.Message msg = new android.os.Message();
                msg.what = ONAPPRECVDATA;
                msg.arg1 = nType;
                msg.obj = s;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void OnAppDeviceStatus(long did, int nStatus) {
            Log.d("=====", "status");
        }

        @Override
        public void OnAppTalk(long did, int type, int status) {

        }
    };

    /**
     * Created without a Looper argument while the activity is built, so it is bound to the main
     * thread's looper and handleMessage runs there; onDestroy clears its queue.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            SetUpActivity.this.onNewMessage(msg);
        }
    };


    /**
     * Reads the device identity and rights from the intent, binds the views, then either
     * initializes the player (openType 1) or asks the device for all parameters (any other
     * openType), and finally wires the debug toggle, the RxBus events and the toolbar back button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_up);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        TextView tv_title = findViewById(R.id.title);
        tv_title.setText(R.string.device_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Registered here and unregistered in onDestroy, so the cached parameters follow
        // broadcasts for as long as the screen lives.
        registerBroadcast();
        Intent intent = getIntent();
        String devName = intent.getStringExtra("devName");
        // devNum must hold a decimal number, because later calls parse it with Integer.parseInt or
        // Long.parseLong and would throw NumberFormatException otherwise.
        devNum = intent.getStringExtra("devNum");
        devPwd = intent.getStringExtra("devPwd");
        isAdmin = intent.getIntExtra("isAdmin", 0); //判断当前是否为管理员权限，0：不是，1：是
        cloudSwitch = intent.getIntExtra("cloudSwitch", 0); //当前云存服务状态
        openType = intent.getIntExtra("type", 0); //设备打开类型
        model = intent.getStringExtra("model");
        tv_connect_status = findViewById(R.id.tv_connect_status); //设备连接状态
        tv_device_name = findViewById(R.id.tv_device_name); //设备名称
        TextView tv_device_id = findViewById(R.id.tv_device_id); //设备ID
        TextView device_type = findViewById(R.id.tv_device_type); //设备类型
        tv_version = findViewById(R.id.tv_firmware_name); //设备固件版本
        tv_cloud_status = findViewById(R.id.tv_cloud_status); //设备云存服务状态
        RelativeLayout layout_device_manage = findViewById(R.id.layout_device_manage); //设备管理
        RelativeLayout layout_cloud_storage = findViewById(R.id.layout_cloud_storage); //云存储服务管理
        RelativeLayout layout_device_name = findViewById(R.id.layout_device_name); //修改设备名称
        RelativeLayout layout_firmware = findViewById(R.id.layout_firmware); //设备固件升级
        layout_debug = findViewById(R.id.layout_debug);
        CheckBox cb_debug = findViewById(R.id.cb_debug);
        //把设备名称进行长度裁剪，避免超长显示
        if (!TextUtils.isEmpty(devName) && devName.length() > 14) {
            // Example: a 16-character name keeps its first 14 characters plus "...", 17 characters
            // in all; names of 14 characters or fewer are shown as given.
            devName = devName.substring(0, 14) + "...";
        }
        tv_device_name.setText(devName);
        tv_device_id.setText(devNum);
        setDeviceType(device_type, model);
        showCloudStatus();
        View iv_next = findViewById(R.id.iv_next);
        // Only admins get the arrow and the wider right padding of 16 dp instead of 7, matching
        // that only admins can open the rename dialog.
        iv_next.setVisibility(isAdmin == 1 ? View.VISIBLE : View.GONE);
        tv_device_name.setPadding(0, 0, QMUIDisplayHelper.dpToPx(isAdmin == 1 ? 16 : 7), 0);
        layout_device_manage.setOnClickListener(this);
        layout_cloud_storage.setOnClickListener(this);
        layout_firmware.setOnClickListener(this);
        layout_device_name.setOnClickListener(this);
        findViewById(R.id.layout_unbind).setOnClickListener(this);
        // Takes AppManager's data listener so the callbacks in mOnDataEvent reach this screen.
        AppManager.getInstance(this).setOnDataEvent(mOnDataEvent);
        // openType 1 stores the device id under CURRENT_DID and starts the player; any other type
        // pushes a request for all parameters, whose JSON reply arrives through OnAppNotify and
        // fills the fields in OnBizNetAppNotifyDeal.
        if (openType == 1) {
            PreferenceUtil.getInstance().putIntShareData("CURRENT_DID", Integer.parseInt(devNum));
            initBizPlayer();
        } else {
            BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_PARAM_ALL, BizNet.SRC_EX_GETPARAM, "");
            // Stays until the parameter reply hides the status line or a connection event replaces
            // the text.
            tv_connect_status.setText(R.string.loading);
        }

        boolean isShowDebug = PreferenceUtil.getInstance().getBooleanShareData("debug_switch");
        layout_debug.setVisibility(isShowDebug ? View.VISIBLE : View.GONE);
        cb_debug.setChecked(isShowDebug);
        // The checkbox only stores the preference; the debug row's visibility changes on the next
        // creation or on the firmware row's long click.
        cb_debug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                PreferenceUtil.getInstance().putBooleanShareData("debug_switch", checked);
            }
        });

        // Flips the stored debug flag and shows or hides the row at once; returning true consumes
        // the long click, so the normal click, which starts a firmware check, does not also fire.
        layout_firmware.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean debug = PreferenceUtil.getInstance().getBooleanShareData("debug_switch");
                debug = !debug;
                PreferenceUtil.getInstance().putBooleanShareData("debug_switch", debug);
                layout_debug.setVisibility(debug ? View.VISIBLE : View.GONE);
                return true;
            }
        });

        // Handles cloud-switch changes and reconnect requests posted through RxBus until onDestroy
        // unsubscribes.
        rxBusSubscription = RxBus.getInstance().toObserverable(DataBeanEvent.class)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<DataBeanEvent>() {
                    @Override
                    public void call(DataBeanEvent dataBeanEvent) {
                        switch (dataBeanEvent.getMsgType()) {
                            case DataBeanEvent.TYPE_CLOUD_SWITCH://云存服务开关
                                // The new state is the first element of the event data and uses
                                // the same 0 to 3 codes as the cloudSwitch intent extra.
                                cloudSwitch = dataBeanEvent.getMsgData()[0];
                                showCloudStatus();
                                break;

                            case DataBeanEvent.TYPE_CONNECT_DEVICE://重新连接设备
                                connectDevice();
                                break;

                            default:
                                break;
                        }
                    }
                });

        //返回
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            // Same branching as onBackPressed: openType 1 goes through exit(), other types finish.
            @Override
            public void onClick(View v) {
                if (openType == 1) {
                    exit();
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Device management may have taken the single listener meanwhile.
        AppManager.getInstance(this).setOnDataEvent(mOnDataEvent);
        // If the app connection is reported down, connectDevice starts a new one, whose events
        // come back through OnAppConnectEvent.
        boolean isConnect = AppManager.getInstance(this).isConnect();
        //重新检测设备的连接状态
        if (!isConnect) {
            connectDevice();
        }
    }

    /**
     * 重新连接设备
     */
    private void connectDevice() {
        // Parses devNum as a long; a 0 return clears isVodConnect, so onDestroy will then skip
        // closing the VOD session.
        int bizNetAppConnect = BizPlayer.BizNetAppConnect(Long.parseLong(devNum), devPwd);
        Log.d(TAG, "bizNetAppConnect: " + bizNetAppConnect);
        if (bizNetAppConnect == 0) isVodConnect = false;
    }

    /**
     * 退出
     */
    private void exit() {
        // Used only for openType 1. After a 2011 connect event it finishes at once; otherwise it
        // closes the app connection, shows the exiting progress and finishes after DELAY_MILLIS,
        // with the delay posted on tv_cloud_status.
        if (isConnected) {
            finish();
        } else {
            BizPlayer.BizNetAppClose(Long.parseLong(devNum));
            showProgress(getString(R.string.exiting), false);
            tv_cloud_status.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    finish();
                }
            }, DELAY_MILLIS);
        }
    }

    @Override
    public void onBackPressed() {
        //关闭连接
        if (openType == 1) {
            // openType 1 goes through exit(), which closes the connection first when no success
            // event was seen; other types just finish.
            exit();
        } else {
            finish();
        }
    }

    /**
     * 显示设备类型
     */
    private void setDeviceType(TextView device_type, String model) {
        // Matches model exactly and case-sensitively; null, empty and unknown models all show the
        // doorbell label, so "bcamera-4g" in lower case also falls to the doorbell branch.
        if (TextUtils.isEmpty(model)) {//默认门铃
            device_type.setText(getString(R.string.smart_doorbell));
        } else if (model.equals("HOLE")) {//猫眼
            device_type.setText(getString(R.string.smart_cat_eye));
        } else if (model.equals("BCAMERA-5G")) {//5G球机
            device_type.setText(getString(R.string.gun_5G));
        } else if (model.equals("BCAMERA-4G")) {//4G球机
            device_type.setText(getString(R.string.gun_4G));
        } else {//默认门铃
            device_type.setText(getString(R.string.smart_doorbell));
        }
    }

    /**
     * 展示当前云存服务的状态
     */
    private void showCloudStatus() {
        // Values other than 0 to 3 leave the label's text and colour as they were.
        if (cloudSwitch == 1) {
            tv_cloud_status.setTextColor(getResources().getColor(R.color.g));
            tv_cloud_status.setText(R.string.cloud_status_open);
        } else if (cloudSwitch == 0) {
            tv_cloud_status.setTextColor(getResources().getColor(R.color.red));
            tv_cloud_status.setText(R.string.cloud_status_no);
        } else if (cloudSwitch == 2) {
            tv_cloud_status.setTextColor(getResources().getColor(R.color.orange));
            tv_cloud_status.setText(R.string.cloud_status_expired);
        } else if (cloudSwitch == 3) {
            tv_cloud_status.setTextColor(getResources().getColor(R.color.red));
            tv_cloud_status.setText(R.string.cloud_status_closed);
        }
    }

    /**
     * Creates a SurfaceView, initializes the player and ties it to the surface's lifecycle; called
     * only for openType 1, which is also the only case where onDestroy calls BizPlayerFinalize.
     */
    private void initBizPlayer() {
        //新建SurfaceView界面渲染
        mSurfaceView = new SurfaceView(this);

        //初始化播放器
        BizPlayer.BizPlayerInit(15);


        //设置监听
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // A Surface is usable only between surfaceCreated and surfaceDestroyed, so the
                // player is moved to the foreground and background on exactly those two callbacks.
                BizPlayer.BizPlayerForeground(mSurfaceView.getHolder().getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                BizPlayer.BizPlayerBackground();
            }
        });
    }

    /**
     * 绑定设备
     *
     * @param did      设备did
     * @param password 设备密码
     * @param name     设备名称
     */
    private void addDev(final String did, String password, final String name) {
        // Used here only to rename the device: it posts did, password and name as a JSON body to
        // the addDev service, runs the request on a new thread and handles the reply on the main
        // thread.
        showProgress(getResources().getString(R.string.loading), true);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("did", did);
        jsonObject.put("password", password);
        jsonObject.put("name", name);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        // Stored so onDestroy can cancel a request still in flight; a second rename overwrites the
        // earlier subscription.
        mSubscription = DiicipHttp.getInstance()
                .getNormalService()
                .addDev(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        // Both completion and error close the progress; an error shows no message.
                        dismissProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                    }

                    @Override
                    public void onNext(String jsonString) {
                        // code is unboxed to int, so the reply must carry it. 0 refreshes the
                        // device list through RxBus and shows the full, untruncated new name; 1000
                        // posts a token-expired event; 1011, 1012, 1013 and 500 show their
                        // messages; any other code shows nothing.
                        int code = JSON.parseObject(jsonString).getInteger("code");
                        if (code == 0) {
                            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_DEVICE_LIST_REFRESH));
                            tv_device_name.setText(name);
                            ToastUtil.showShortToastByString(SetUpActivity.this,
                                    getString(R.string.modify_success));
                        } else if (code == 1000) {
                            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                        } else if (code == 1011) {
                            ToastUtil.showShortToastByString(SetUpActivity.this, getString(R.string.error_device_pwd));
                        } else if (code == 1012) {
                            ToastUtil.showShortToastByString(SetUpActivity.this, getString(R.string.device_not_activated));
                        } else if (code == 1013) {
                            ToastUtil.showShortToastByString(SetUpActivity.this, getString(R.string.device_has_bind));
                        } else if (code == 500) {
                            ToastUtil.showShortToastByString(SetUpActivity.this, getString(R.string.server_error));
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_device_manage://设备管理
                // Device management and cloud storage both refuse to open while AppManager reports
                // no connection.
                if (!AppManager.getInstance(this).isConnect()) {
                    ToastUtil.showShortToastByString(this, getString(R.string.disconnect));
                    return;
                }
                // For openType 0 the cached parameters are passed on only after the parameter
                // reply set isDataObtained; other open types skip this wait.
                if (openType == 0) {
                    if (!isDataObtained) {
                        ToastUtil.showShortToastByString(SetUpActivity.this, getString(R.string.data_loading));
                        return;
                    }
                }
                Intent manageIntent = new Intent(this, DeviceSetUpActivity.class);
                manageIntent.putExtra("devNum", devNum);
                manageIntent.putExtra("devPwd", devPwd);
                manageIntent.putExtra("type", openType);
                manageIntent.putExtra("isAdmin", isAdmin);
                manageIntent.putExtra("friendAlarmTime",friendAlarmTime);
                manageIntent.putExtra("bFriendAlarmEnable",bFriendAlarmEnable);
                manageIntent.putExtra("bPirEnable",bPirEnable);
                manageIntent.putExtra("nLanguage", nLanguage);
                manageIntent.putExtra("pirTime", pirTime);
                manageIntent.putExtra("model", model);
                manageIntent.putExtra("bMDEnable", bMDEnable);
                manageIntent.putExtra("nMDSensitivity", nMDSensitivity);
                startActivity(manageIntent);
                // Clearing the flag makes onDestroy skip closing the VOD session once device
                // management has been opened.
                isVodConnect = false;
                break;

            case R.id.layout_cloud_storage://云存储服务管理
                if (!AppManager.getInstance(this).isConnect()) {
                    ToastUtil.showShortToastByString(this, getString(R.string.disconnect));
                    return;
                }
                Intent cloudIntent = new Intent();
                // Admins go to purchase when the service is absent (0) or expired (2) and to
                // storage management otherwise; non-admins reach storage management only for 1 or
                // 3 and get a message for 0 or 2. Example: a non-admin with cloudSwitch 2 sees the
                // expired message and no screen opens.
                if (isAdmin == 1) {
                    if (cloudSwitch == 0 || cloudSwitch == 2) {
                        cloudIntent.setClass(this, CloudBuyActivity.class);
                        cloudIntent.putExtra("devNum", devNum);
                        cloudIntent.putExtra("devPwd", devPwd);
                    } else {
                        cloudIntent.setClass(this, CloudStorageActivity.class);
                        cloudIntent.putExtra("devNum", devNum);
                        cloudIntent.putExtra("devPwd", devPwd);
                        cloudIntent.putExtra("cloudSwitch", cloudSwitch);
                        cloudIntent.putExtra("isAdmin", isAdmin);
                    }
                    startActivity(cloudIntent);
                } else if (cloudSwitch == 0) {
                    ToastUtil.showShortToast(this, R.string.device_cloud_no_admin);
                } else if (cloudSwitch == 1 || cloudSwitch == 3) {
                    cloudIntent.setClass(this, CloudStorageActivity.class);
                    cloudIntent.putExtra("devNum", devNum);
                    cloudIntent.putExtra("devPwd", devPwd);
                    cloudIntent.putExtra("cloudSwitch", cloudSwitch);
                    cloudIntent.putExtra("isAdmin", isAdmin);
                    startActivity(cloudIntent);
                } else if (cloudSwitch == 2) {
                    ToastUtil.showShortToast(this, R.string.device_cloud_expired_admin);
                }
                isVodConnect = false;
                break;

            case R.id.layout_device_name://修改设备名称
                // Non-admins get no response at all; admins must also be connected before the
                // rename dialog opens.
                if (isAdmin == 1) {
                    if (!AppManager.getInstance(this).isConnect()) {
                        ToastUtil.showShortToastByString(this, getString(R.string.disconnect));
                        return;
                    }
                    modifyDeviceName();
                }
                break;

            case R.id.layout_unbind:
                // Opens DevSettingActivity with the id and password, with no connection or admin
                // check.
                startActivity(new Intent(this, DevSettingActivity.class).putExtra("devNum", devNum).putExtra("devPwd", devPwd));
                break;

            case R.id.layout_firmware://固件升级
                // Starts the VOD upgrade path; the progress is dismissed when vodConnect fails,
                // when the version query cannot be sent, when the checkver ack arrives or when
                // parsing an ack throws.
                showProgress(getString(R.string.loading), true);
                vodConnect();
                break;

            default:
                break;
        }
    }

    /**
     * 查询设备是否需要升级
     */
    private void checkVersion() {
        // Pushes SRC_FIRMUP packet 7 and only logs the return code; the device's JSON reply is
        // handled in the packet-7 branch of OnBizNetAppNotifyDeal, which sets the update flags and
        // may open updateDialog.
        int i = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_FIRMUP, 7, "");
        Log.d(TAG, "i: " + i);
    }

    /**
     * 修改设备名称对话框
     */
    private void modifyDeviceName() {

        // Builds the rename dialog from a custom layout whose own cancel and OK buttons replace
        // the builder's buttons.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_modify_device_name, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        final EditText et_device_name = view.findViewById(R.id.et_device_name);
        Button bt_cancel = view.findViewById(R.id.bt_cancel);
        Button bt_ok = view.findViewById(R.id.bt_ok);
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed but not otherwise checked, so an empty name is also sent to
                // addDev; the dialog closes at once and the outcome arrives as a toast.
                String device_name = et_device_name.getText().toString().trim();
                addDev(devNum, devPwd, device_name);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Runs on the main thread through handler and routes by what: 9 fetches parameters, 10 shows
     * connection state, ONAPPRECVDATA drives the VOD upgrade and 123 handles JSON notifications.
     */
    protected void onNewMessage(android.os.Message message) {
        switch (message.what) {
            case 9://连接成功后，获取数据
                // Sent 1000 ms after a 2011 event so the parameter request goes out after the
                // connection is reported up; its reply returns as a 123 notification.
                int i = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_PARAM_ALL, BizNet.SRC_EX_GETPARAM, "");
                Log.d(TAG, "i21: "+i);
                break;

            case 10://连接
                if (message.arg1 == 2011) {//连接成功
                    isConnected = true;
                    showConnectStatus(R.string.device_connection_succeeded, true);
                    // Only the 2011 code sets isConnected and schedules the parameter fetch.
                    handler.sendEmptyMessageDelayed(9, 1000L);
                } else if (message.arg1 == 1002
                        || message.arg1 == 1010
                        || message.arg1 == 2012) {
                    // These codes show the success text but neither set isConnected nor fetch
                    // parameters; codes not listed here leave the status line unchanged.
                    showConnectStatus(R.string.device_connection_succeeded, true);
                } else if (message.arg1 == 1006
                        || message.arg1 == 2007) {
                    showConnectStatus(R.string.device_connect_failed, false);
                } else if (message.arg1 == 1007) {
                    showConnectStatus(R.string.device_disconnected, false);
                } else if (message.arg1 == 2014) {
                    //设备不在线
                    showConnectStatus(R.string.Device_not_online, false);
                }
                break;

            case ONAPPRECVDATA://vod类型数据处理
                // An exception while parsing an ack ends the upgrade: malformed or incomplete data
                // closes the progress dialog with the failure message.
                try {
                    // arg1 holds the VOD data type set in OnAppRecvData; types other than the
                    // three acks are ignored.
                    String data = (String) message.obj;
                    int nType = message.arg1;
                    //vod版本查询应答
                    if (nType == VOD_UPDATE_CHECKVER_ACK) {
                        vod_update_checkver_ack(data);
                        //vod 芯片升级请求应答
                    }else if (nType == VOD_UPDATE_CHIP_ACK) {
                        vod_update_chip_ack(data);
                        // vod MCU 升级请求应答
                    } else if (nType == VOD_UPDATE_MCU_REQUEST_ACK) {

                        vod_update_mcu_request_ack(data);
                    }


                } catch (Exception e) {
                    dismissProgress();
                    ToastUtil.showShortToastByString(SetUpActivity.this, getString(R.string.upgrade_failed));
                }
                break;
            //数据类型
            case 123:
                // Only text beginning with '{' is passed on for JSON parsing.
                String obj = (String) message.obj;
                //发送命令执行回调
                if (!TextUtils.isEmpty(obj) && obj.startsWith("{")) {
                    OnBizNetAppNotifyDeal(obj);
                }
                break;

            default:
                break;
        }
    }

    /**
     * 显示连接状态
     *
     * @param strId  提示语id
     * @param status 连接状态标识，true:表示连接成功，false：表示连接失败或者已断开
     */
    private void showConnectStatus(int strId, boolean status) {
        tv_connect_status.setText(strId);
        // status picks darkgray for success and colorRed for failure or disconnection.
        tv_connect_status.setTextColor(getResources().getColor(status ? R.color.darkgray : R.color.colorRed));
    }


    /**
     * Dispatches on the nCmd and nPacketType pair of a pushed-command reply and treats result 1 as
     * success. It handles the parameter reply, the PIR switch reply and firmware packets 7, 8 and
     * 9 of the pushed sequence 7, 8, 9, 10; any other pair is ignored.
     */
    private void OnBizNetAppNotifyDeal(String obj) {
        JSONObject jsonObject = JSON.parseObject(obj);
        Integer nCmd = jsonObject.getInteger("nCmd");
        Integer nPacketType = jsonObject.getInteger("nPacketType");
        Integer result = jsonObject.getInteger("result");
        if (nCmd == BizNet.SRC_PARAM_ALL && nPacketType == BizNet.SRC_EX_GETPARAM) {//设备基础信息回调
            // The progress closes whether or not the parameter request succeeded.
            dismissProgress();
            if (result == 1) {
                String data = jsonObject.getString("data");
                // data is a JSON string nested inside the reply, so it is parsed a second time;
                // getIntValue yields 0 for any missing key.
                JSONObject dataObj = JSON.parseObject(data);
                pirTime = dataObj.getIntValue("pirTime");
                nLanguage = dataObj.getIntValue("nLanguage");
                friendAlarmTime = dataObj.getIntValue("friendAlarmTime");
                bFriendAlarmEnable = dataObj.getIntValue("bFriendAlarmEnable");
                bPirEnable = dataObj.getIntValue("bPirEnable");
                bMDEnable = dataObj.getIntValue("bMDEnable");
                nMDSensitivity = dataObj.getIntValue("nMDSensitivity");
                String version = dataObj.getString("Version");
                tv_version.setText("(" + version + ")");
                isDataObtained = true;
                // Hiding the status line marks that the parameters arrived; later connection
                // events change its text but do not make it visible again.
                tv_connect_status.setVisibility(View.GONE);
            }
        } else if (nCmd == BizNet.SRC_INTELLIGENCE && nPacketType == BizNet.SRC_EX_INTELLIGENCE_PIR) {//开关回调
            if (result == 1) {
                ToastUtil.showShortToastByString(this, getString(R.string.usercenter_set_success));
            }
        } else if (nCmd == BizNet.SRC_FIRMUP && nPacketType == 7) {//升级请求回调
            dismissProgress();
            if (result == 1) {
                String data = jsonObject.getString("data");
                JSONObject dataObj = JSON.parseObject(data);
                // Example: chip 1 and mcu 0 set only the chip flag and open updateDialog, whose
                // confirm pushes packet 8; chip 0 and mcu 0 only show the latest-version message,
                // as does any result other than 1.
                int chip = dataObj.getIntValue("chip");
                int mcu = dataObj.getIntValue("mcu");
                if (chip == 1) {//chip需要升级
                    isChipNeedUpdate = true;
                } else {
                    isChipNeedUpdate = false;
                }
                if (mcu == 1) {//mcu需要升级
                    isMCUNeedUpdate = true;
                } else {
                    isMCUNeedUpdate = false;
                }
                //判断当前是否为最新版本
                if (chip == 0 && mcu == 0) {
                    ToastUtil.showShortToastByString(this, getString(R.string.latest_version));
                } else {
                    updateDialog();
                }
            } else {
                ToastUtil.showShortToastByString(this, getString(R.string.latest_version));
            }
        } else if (nCmd == BizNet.SRC_FIRMUP && nPacketType == 8) {//芯片升级请求回调
            // Packet 8 is the chip step; on success the MCU step follows with packet 9 if the flag
            // is still set, otherwise the device is told to reboot.
            if (result == 1) {
                if (isMCUNeedUpdate) {
                    ToastUtil.showLongToastByString(this, getString(R.string.upgrade_mcu));
                    int i = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_FIRMUP, 9, "");
                    Log.d(TAG, "升级MCU请求开始i: " + i);
                } else {
                    ToastUtil.showShortToastByString(this, getString(R.string.upgrade_success));
                    int i = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_ABOUTEYE, BizNet.SRC_EX_ABOUT_REBOOT, "");
                    Log.d(TAG, "重启设备i: " + i);
                }
            } else {
                ToastUtil.showShortToastByString(this, getString(R.string.upgrade_failed));
            }

        } else if (nCmd == BizNet.SRC_FIRMUP && nPacketType == 9) {//mcu升级请求回调
            // Packet 9 is the MCU request; on success packet 10 starts the MCU upgrade, and no
            // reply to packet 10 is handled here.
            if (result == 1) {
                int i = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_FIRMUP, 10, "");
                Log.d(TAG, "开始MCU升级i: " + i);
            } else {
                ToastUtil.showShortToastByString(this, getString(R.string.upgrade_failed));
            }
        }

    }

    /**
     * 固件升级对话框
     */
    private void updateDialog() {
        // Confirm pushes packet 8 when the chip needs updating, otherwise packet 9 when only the
        // MCU does; after a chip upgrade the MCU step is pushed from the packet-8 reply instead.
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleText(R.string.upgrade);
        dialog.setContentText(R.string.upgrade_warn);
        dialog.setCancelText(R.string.cancel);
        dialog.setConfirmText(R.string.sure);
        dialog.setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
            @Override
            public void onClick(CustomDialog customDialog) {
                if (isChipNeedUpdate) {//芯片需要升级
                    ToastUtil.showLongToastByString(SetUpActivity.this, getString(R.string.upgrade_main_chip));
                    int i = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_FIRMUP, 8, "");
                    Log.d(TAG, "升级主芯片开始i: " + i);
                } else if (!isChipNeedUpdate && isMCUNeedUpdate) {
                    ToastUtil.showLongToastByString(SetUpActivity.this, getString(R.string.upgrade_mcu));
                    int i = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_FIRMUP, 9, "");
                    Log.d(TAG, "升级MCU请求开始i: " + i);
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Tears down in order: subscriptions, the receiver, pending handler messages so a delayed
        // 9 cannot run after destroy, the VOD session while it is still flagged, and for openType
        // 1 the app connection and the player.
        super.onDestroy();
        unSubscribe(rxBusSubscription);
        unSubscribe(mSubscription);
        unregisterReceiver(mBroadcastReceiver);
        handler.removeCallbacksAndMessages(null);
        if (isVodConnect) {
            int bizNetAppVodClose = BizPlayer.BizNetAppVodClose(Long.parseLong(devNum));
            Log.d(TAG, "bizNetAppVodClose: " + bizNetAppVodClose);
        }
        if (openType == 1) {
            int bizNetAppClose = BizPlayer.BizNetAppClose(Long.parseLong(devNum));
            Log.i(TAG, "断开连接mBizNetAppTcpClose: " + bizNetAppClose);
            BizPlayer.BizPlayerFinalize();
        }
    }

    private void unSubscribe(Subscription subscription) {
        // Accepts null and already-cancelled subscriptions, so it can be called for a request that
        // never started or has finished.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    private void registerBroadcast() {
        // The four actions carry parameter changes; mBroadcastReceiver copies their extras into
        // the cached fields.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_update_warn");
        intentFilter.addAction("action_bPirEnable");
        intentFilter.addAction("action_device_language");
        intentFilter.addAction("action_pir");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action_update_warn")) {
                // type 1 sets bFriendAlarmEnable, 2 friendAlarmTime and 3 nMDSensitivity from the
                // sensitivity extra; other types change nothing, and a missing extra reads as 0.
                int type = intent.getIntExtra("type", 0);
                if (type == 1) {
                    bFriendAlarmEnable  = intent.getIntExtra("bFriendAlarmEnable", 0);
                }else if (type == 2) {
                    friendAlarmTime  = intent.getIntExtra("friendAlarmTime", 0);
                } else if (type == 3) {
                    nMDSensitivity = intent.getIntExtra("sensitivity", 0);
                }
            } else if (action.equals("action_bPirEnable")) {
                // Replaces four fields at once, so any extra the sender leaves out resets its
                // field to 0.
                bPirEnable = intent.getIntExtra("bPirEnable", 0);
                bMDEnable = intent.getIntExtra("bMDEnable", 0);
                bFriendAlarmEnable = intent.getIntExtra("bFriendAlarmEnable", 0);
                friendAlarmTime = intent.getIntExtra("friendAlarmTime", 0);

            } else if (action.equals("action_device_language")) {
                nLanguage = intent.getIntExtra("language", 0);
            } else if (action.equals("action_pir")) {
                pirTime = intent.getIntExtra("pirTime", 0);
            }
        }
    };

    private void vodConnect() {
        // Opens the VOD session for the firmware row. A 0 return counts as success: isVodConnect
        // is set and AppManager's connection flag is cleared, which onResume and the manage and
        // cloud rows read through isConnect; the session's connect event then arrives in
        // vodConnectEvent. Any other return ends the attempt with a failure message.
        int i = BizPlayer.BizNetAppVodConnect(Integer.parseInt(devNum),devPwd);
        Log.d(TAG, "bizNetAppVodConnect: " + i);
        if (i == 0) {
            isVodConnect = true;
            AppManager.getInstance(this).setConnect(false);
        } else {
            isVodConnect = false;
            dismissProgress();
            ToastUtil.showShortToastByString(this, getString(R.string.get_fail));
        }
    }

    private void vodConnectEvent(int event) {
        // Called straight from the native callback rather than through handler, so the failure UI
        // goes through runOnUiThread. Only event 1005 is acted on: it sends the version query,
        // whose ack returns as type 102 data; other events leave the progress open.
        switch (event) {
            case 1005://连接成功
                int i = sendVodCmd(VOD_UPDATE_CHECKVER);
                if (i != 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            ToastUtil.showShortToastByString(SetUpActivity.this, getString(R.string.get_fail));
                        }
                    });
                }
                break;

        }
    }

    /**
     * 升级成功提示框
     */
    private void upgradeComplete(String str) {
        // Shows the final outcome; confirming clears isVodConnect so onDestroy skips the VOD
        // close, returns RESULT_OK to the caller and finishes.
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleText(R.string.Warm_prompt);
        dialog.setContentText(str);
        dialog.setConfirmText(R.string.sure);
        dialog.setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
            @Override
            public void onClick(CustomDialog customDialog) {
                isVodConnect = false;
                setResult(RESULT_OK);
                finish();
            }
        });
        dialog.show();
    }

    private void vod_update_mcu_request_ack(String data) {
        // result is compared as text: "0" fails, "1" sends 107 to start the MCU upgrade and
        // reports completion only if that send returns 0, and any other value does nothing. A
        // missing result makes equals throw, which onNewMessage catches and reports as an upgrade
        // failure.
        JSONObject jsonObject = JSON.parseObject(data);
        String result = jsonObject.getString("result");
        if (result.equals("0")) { //失败
            dismissProgress();
            ToastUtil.showShortToastByString(this, getString(R.string.upgrade_failed));
        } else if (result.equals("1")) {//成功
            int i = sendVodCmd(VOD_UPDATE_MCU_START);
            dismissProgress();
            if (i == 0) {
                Log.d(TAG, "开始MCU升级i: " + i);
                upgradeComplete(getString(R.string.upgrade_complete));
            } else {
                ToastUtil.showShortToastByString(this, getString(R.string.upgrade_failed));
            }
        }
    }

    private void vod_update_chip_ack(String data) {
        JSONObject jsonObject = JSON.parseObject(data);
        String result = jsonObject.getString("result");
        if (result.equals("0")) { //失败
            dismissProgress();
            ToastUtil.showShortToastByString(this, getString(R.string.upgrade_failed));
        } else if (result.equals("1")) {//成功
            // On success a pending MCU step sends 105 and keeps the progress open for its ack;
            // without one the device gets the pushed reboot command, and the completion dialog
            // opens only if that push returned 0.
            if (isMCUNeedUpdate) {
                int i = sendVodCmd(VOD_UPDATE_MCU_REQUEST);
                if (i != 0) {
                    dismissProgress();
                    ToastUtil.showShortToastByString(this, getString(R.string.upgrade_failed));
                }
                Log.d(TAG, "升级MCU请求开始i: " + i);
            } else {
                dismissProgress();
                int i = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_ABOUTEYE, BizNet.SRC_EX_ABOUT_REBOOT, "");
                if (i == 0) {
                    Log.d(TAG, "重启设备i: " + i);
                    upgradeComplete(getString(R.string.upgrade_success));
                } else {
                    ToastUtil.showShortToastByString(this, getString(R.string.upgrade_failed));
                }
            }
        }
    }

    private void vod_update_checkver_ack(String data) {
        // Unlike the pushed reply, the flags sit at the top level of the ack rather than in a
        // nested data string; getIntValue reads missing keys as 0, so an ack without them counts
        // as up to date.
        JSONObject jsonObject = JSON.parseObject(data);
        int chip = jsonObject.getIntValue("chip");
        int mcu = jsonObject.getIntValue("mcu");
        if (chip == 1) {//chip需要升级
            isChipNeedUpdate = true;
        } else {
            isChipNeedUpdate = false;
        }
        if (mcu == 1) {//mcu需要升级
            isMCUNeedUpdate = true;
        } else {
            isMCUNeedUpdate = false;
        }

        dismissProgress();
        //判断当前是否为最新版本
        if (chip == 0 && mcu == 0) {
            ToastUtil.showShortToastByString(this, getString(R.string.latest_version));
        } else {
            vodUpdateDialog();
        }
    }

    /**
     * 固件升级对话框
     */
    private void vodUpdateDialog() {
        // Confirm starts the first needed VOD step under a progress dialog, chip (103) before MCU
        // (105); after a chip upgrade the MCU request is sent from the chip ack instead.
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleText(R.string.upgrade);
        dialog.setContentText(R.string.upgrade_warn);
        dialog.setCancelText(R.string.cancel);
        dialog.setConfirmText(R.string.sure);
        dialog.setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
            @Override
            public void onClick(CustomDialog customDialog) {
                if (isChipNeedUpdate) {//芯片需要升级
                    showProgress(getString(R.string.upgrading), false);
                    int i = sendVodCmd(VOD_UPDATE_CHIP);
                    if (i != 0){
                        dismissProgress();
                        ToastUtil.showShortToastByString(SetUpActivity.this, getString(R.string.upgrade_failed));
                    }
                } else if (!isChipNeedUpdate && isMCUNeedUpdate) {
                    showProgress(getString(R.string.upgrading), false);
                    int i = sendVodCmd(VOD_UPDATE_MCU_REQUEST);
                    if (i != 0){
                        dismissProgress();
                        ToastUtil.showShortToastByString(SetUpActivity.this, getString(R.string.upgrade_failed));
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * vod发送命令
     */
    private int sendVodCmd(int type) {
        // Sends the type with no payload bytes to the VOD session; callers treat a 0 return as
        // sent and any other value as failure.
        int i = BizPlayer.BizVodSendData(Integer.parseInt(devNum), type, "".getBytes());
        Log.d(TAG, "type: " + type + " bizVodSendData: " + i);
        return i;
    }

}
