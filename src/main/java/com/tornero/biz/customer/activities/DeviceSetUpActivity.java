/*
 * Runs the settings screen for one device, named by the number and password in the launching
 * Intent, and drives it through two channels. Notification switches go to an HTTP service:
 * getNotifyStatus loads their state when the screen is created, and changeNotify sends each
 * toggle, with results handled on the main thread. Device settings (detection, language, storage,
 * firmware) are sent with BizPlayer.BizNetAppPushCmd. Replies come back through the OnDataEvent
 * listener installed in onResume, which posts them to the handler so that onNewMessage and
 * OnBizNetAppNotifyDeal can act on them. The alarm and detection fields are shared state: they are
 * seeded from Intent extras, refreshed by device replies and by broadcasts this screen receives
 * (including one it sends itself), and copied into the Intents that open the warning and PIR
 * screens. onDestroy clears the handler, the subscription and the receiver registered in onCreate.
 */
package com.tornero.biz.customer.activities;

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
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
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
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.utils.Utils;
import com.tornero.biz.customer.widget.CustomDialog;
import com.wanshi.player.BizPlayer;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * One onClick serves the memory, PIR, warning and detection rows; the other check boxes get their
 * own anonymous listeners in onCreate.
 */
public class DeviceSetUpActivity extends BaseActivity implements View.OnClickListener {
    public static final String DEBUG_SWITCH = "debug_switch";
    /**
     * Language values sent to the device and put in the language broadcast; the English box is
     * checked exactly when nLanguage equals DEV_LANGUAGE_EN.
     */
    private static final int DEV_LANGUAGE_EN = 0;
    private static final int DEV_LANGUAGE_CN = 1;
    private int openType;
    private String devNum;
    private String devPwd;
    protected static final String TAG = "MainActivity";
    private TextView tv_connect_status;
    private SurfaceView mSurfaceView;
    private int isAdmin;
    /**
     * Alarm and detection values start from the launching Intent's extras (0 when an extra is
     * absent), are changed by the broadcast receiver and by device replies, and are passed on when
     * WarnActivity or PirActivity is opened.
     */
    private int friendAlarmTime;
    private int bFriendAlarmEnable;
    /**
     * Chosen from the model extra by Utils.isGun; when true the talkback and language rows are
     * hidden and the detection switch controls motion detection instead of PIR.
     */
    private boolean isGun;
    private int bPirEnable;
    private int nLanguage;
    private CheckBox sb_en;
    private int pirTime;
    private int bMDEnable;
    private int nMDSensitivity;
    /**
     * Last WeChat notification state from the server, 1 meaning on; used to put the box back when
     * a user who is not logged in to WeChat taps it.
     */
    private int wechatStatus;
    private CheckBox bb_switch;
    /**
     * Holds only the most recent HTTP request, so onDestroy can unsubscribe only that one.
     */
    private Subscription mSubscription;
    private CheckBox switch_detect;
    private CheckBox cb_relative_wx;
    private RelativeLayout layout_warn;
    /**
     * Set from the firmware check reply; the update dialog and the packet-type-8 reply read these
     * flags to pick the next upgrade step.
     */
    private boolean isChipNeedUpdate;
    private boolean isMCUNeedUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_set_up);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        TextView title = findViewById(R.id.title);
        title.setText(R.string.equipment_management);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The receiver is registered before anything else can broadcast to it and is unregistered
        // in onDestroy; the two calls must stay paired, or unregisterReceiver throws.
        registerBroadcast();
        Intent intent = getIntent();
        devNum = intent.getStringExtra("devNum");
        devPwd = intent.getStringExtra("devPwd");
        openType = intent.getIntExtra("type", 0);
        isAdmin = intent.getIntExtra("isAdmin", 0);
        friendAlarmTime = intent.getIntExtra("friendAlarmTime", 0);
        bFriendAlarmEnable = intent.getIntExtra("bFriendAlarmEnable", 0);
        bPirEnable = intent.getIntExtra("bPirEnable", 0);
        nLanguage = intent.getIntExtra("nLanguage", 0);
        pirTime = intent.getIntExtra("pirTime", 0);
        bMDEnable = intent.getIntExtra("bMDEnable", 0);
        nMDSensitivity = intent.getIntExtra("nMDSensitivity", 0);
        String model = intent.getStringExtra("model");
        isGun = Utils.isGun(model);
        tv_connect_status = findViewById(R.id.tv_connect_status);
        RelativeLayout layout_pir = findViewById(R.id.layout_pir);
        RelativeLayout layout_device_english = findViewById(R.id.layout_device_english);
        RelativeLayout layout_talkback = findViewById(R.id.layout_talkback);
        RelativeLayout rl_relative_wx = findViewById(R.id.rl_relative_wx);
        layout_warn = findViewById(R.id.layout_warn);
        RelativeLayout layout_memory = findViewById(R.id.layout_memory);
        switch_detect = findViewById(R.id.switch_detect);
        CheckBox cb_talkback = findViewById(R.id.cb_talkback);
        sb_en = findViewById(R.id.sb_en);
        cb_relative_wx = findViewById(R.id.cb_relative_wx);
        // The preference key is per device, for example device number 1001 gives
        // "device_bps_fps_1001"; a missing key reads as false here.
        boolean isShowBF = PreferenceUtil.getInstance().getBooleanShareData("device_bps_fps_" + devNum);
        final CheckBox sb_bf = findViewById(R.id.sb_bf);
        sb_bf.setChecked(isShowBF);
        sb_bf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The setting is only stored locally and announced by a broadcast with no extras;
                // there is no device or server call that could fail.
                boolean checked = ((CheckBox) v).isChecked();
                PreferenceUtil.getInstance().putBooleanShareData("device_bps_fps_" + devNum, checked);
                Intent intent = new Intent("action_device_bps_fps");
                sendBroadcast(intent);
                ToastUtil.showShortToastByString(DeviceSetUpActivity.this, getString(R.string.usercenter_set_success));
            }
        });
        bb_switch = findViewById(R.id.bb_switch);
        bb_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked sends status 1 and unchecked sends 0; on a network error changeNotify
                // puts the box back.
                boolean checked = ((CheckBox) v).isChecked();
                changeNotify(checked ? 1 : 0, "CLOSE_DEVICE_NOTI");
            }
        });
        cb_relative_wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already toggled the box, so when the user is not logged in to
                // WeChat it is reset from wechatStatus and no request is sent.
                boolean isLoginWechat = PreferenceUtil.getInstance().getBooleanShareData("isLoginWechat");
                if (!isLoginWechat)
                {
                    cb_relative_wx.setChecked(wechatStatus == 1);
                    ToastUtil.showLongToastByString(DeviceSetUpActivity.this, getString(R.string.hechang_WeChat));
                    return;
                }
                boolean checked = ((CheckBox) v).isChecked();
                changeNotify(checked ? 1 : 0, "CLOSE_DEVICE_WECHAT_NOTI");
            }
        });
        layout_memory.setOnClickListener(this);
        boolean mode = PreferenceUtil.getInstance().getBooleanShareData("talkback_mode_" + devNum, false);
        cb_talkback.setChecked(mode);
        cb_talkback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                // Checked selects mode 2 and unchecked mode 1. The preference and broadcast change
                // only when the player returns 0; any other result shows the failure toast.
                int mode = checked ? 2:1;
                int setModeResult = BizPlayer.BizPlayerTalkSetMode(mode);
                Log.d(TAG, "mBizPlayerTalkSetMode: " + setModeResult + " mode: " + mode);
                if (setModeResult == 0)
                {
                    ToastUtil.showShortToastByString(DeviceSetUpActivity.this, getString(R.string.usercenter_set_success));
                    PreferenceUtil.getInstance().putBooleanShareData("talkback_mode_" + devNum, checked);
                    Intent intent = new Intent("action_device_single_double");
                    intent.putExtra("device_mode", mode);
                    sendBroadcast(intent);
                }else
                {
                    failHint(setModeResult);
                }
            }
        });
        layout_warn.setOnClickListener(this);
        // Gun models show neither the talkback row nor the language row.
        layout_talkback.setVisibility(isGun ?View.GONE:View.VISIBLE);
        layout_device_english.setVisibility(isGun ?View.GONE:View.VISIBLE);
        // The WeChat row stays clickable when dimmed; its listener does the login check.
        rl_relative_wx.setAlpha(PreferenceUtil.getInstance().getBooleanShareData("isLoginWechat") ?1.0f:0.5f);
        layout_pir.setOnClickListener(this);
        // Starts from the Intent values and is corrected later by the parameter reply that follows
        // a successful connection.
        switch_detect.setChecked((isGun ? bMDEnable : bPirEnable) == 1);
        switch_detect.setOnClickListener(this);
        // Shows a progress dialog that is dismissed when the request completes or fails.
        getNotifyStatus();
        // The connection label stays hidden; onNewMessage changes only its text.
        tv_connect_status.setVisibility(View.GONE);
        // A missing nLanguage extra defaults to 0, which is DEV_LANGUAGE_EN, so the box starts
        // checked.
        sb_en.setChecked(nLanguage == DEV_LANGUAGE_EN);
        sb_en.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The return value only reports whether the command could be sent; the success
                // toast and language broadcast come later, when the SRC_DISPLAY reply reaches
                // OnBizNetAppNotifyDeal. A devNum that is null or not numeric makes
                // Integer.parseInt throw.
                boolean checked = ((CheckBox) v).isChecked();
                int i;
                if (checked)
                {
                    i = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_DISPLAY, BizNet.SRC_EX_DISPLAY_LANGUAGE, "nLanguage=0");
                }else {
                    i = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_DISPLAY, BizNet.SRC_EX_DISPLAY_LANGUAGE, "nLanguage=1");
                }
                failHint(i);
            }
        });
    }

    private void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_update_warn");
        intentFilter.addAction("action_pir");
        intentFilter.addAction("action_bPirEnable");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * Keeps the shared alarm fields current while a child screen changes them. It also receives
     * the action_bPirEnable broadcast that this activity sends after a detection change.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action_update_warn")) {
                int type = intent.getIntExtra("type", 0);
                // Type selects which single field changes: 1 enable flag, 2 alarm time, 3
                // sensitivity; other types change nothing.
                if (type == 1) {
                    bFriendAlarmEnable = intent.getIntExtra("bFriendAlarmEnable", 0);
                } else if (type == 2) {
                    friendAlarmTime = intent.getIntExtra("friendAlarmTime", 0);
                } else if (type == 3) {
                    nMDSensitivity = intent.getIntExtra("sensitivity", 0);
                }
            } else if (action.equals("action_pir")) {
                pirTime = intent.getIntExtra("pirTime", 0);
            } else if (action.equals("action_bPirEnable")) {
                // All four fields are overwritten at once, and any missing extra becomes 0.
                bPirEnable = intent.getIntExtra("bPirEnable", 0);
                bMDEnable = intent.getIntExtra("bMDEnable", 0);
                bFriendAlarmEnable = intent.getIntExtra("bFriendAlarmEnable", 0);
                friendAlarmTime = intent.getIntExtra("friendAlarmTime", 0);
            }
        }
    };

    private void initBizPlayer() {
        mSurfaceView = new SurfaceView(this);
        BizPlayer.BizPlayerInit(15);
        // The player draws only between surfaceCreated and surfaceDestroyed; destroying the
        // surface moves it to the background.
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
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
        BizPlayer.BizNetAppConnect(Long.parseLong(devNum), devPwd);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is set again on every resume so that device notifications reach this screen
        // even after another screen has replaced it.
        AppManager.getInstance(this).setOnDataEvent(mOnDataEvent);
        // When there is no connection, a connect event is posted on RxBus for whatever subscribes
        // to it; this screen does not connect by itself.
        if (!AppManager.getInstance(this).isConnect()) {
            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_CONNECT_DEVICE));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Only the notify and connect-event callbacks act. Both build a Message for the handler, which
     * was created with the activity on the main thread, so the UI work in onNewMessage runs there.
     */
    private OnDataEvent mOnDataEvent = new OnDataEvent() {
        @Override
        public void OnAppDeviceStatus(long did, int status) {

        }

        @Override
        public void OnAppRecvData(long did, int vod, int type, byte[] data) {

        }

        @Override
        public void OnAppNotify(String uuid, int status, byte[] data) {
            Message msg = new Message();
            msg.what = 123;
            // The reply bytes are turned into text with the platform's default charset;
            // onNewMessage later discards anything that does not start with "{".
            msg.obj = new String(data);
            handler.sendMessage(msg);
        }

        @Override
        public void OnLanDetect(int count, int index, String ipv4, int port, String pwd, long did) {

        }

        @Override
        public void OnAppWakeup(long did, int status) {

        }

        @Override
        public void OnAppTalk(long did, int type, int status) {

        }

        @Override
        public void OnAppConnectEvent(long did, int vod, int status) {
            Message msg = new Message();
            // The connection status code travels in arg1 and is mapped to a label in onNewMessage.
            msg.what = 10;
            msg.arg1 = status;
            handler.sendMessage(msg);
        }
    };


    private void getNotifyStatus() {
        showProgress(getResources().getString(R.string.loading), true);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("did", devNum);
        jsonObject.put("type", "DEVICE_USER_NOTI");
        jsonObject.put("password", devPwd);
        // The body is the JSON text of did, type and password, sent with a JSON content type.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        // The request runs on a new thread and its callbacks run on the main thread, so onNext may
        // touch views directly.
        mSubscription = DiicipHttp.getInstance().getNormalService().getNotifyStatu(body).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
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
                        JSONObject json = JSON.parseObject(jsonString);
                        int code = json.getInteger("code");
                        // Code 0 applies the state, 1000 posts a token-expired event, 500 shows a
                        // generic server error, and any other code shows the server's own msg
                        // text.
                        if (code == 0) {
                            int status = json.getIntValue("status");
                            wechatStatus = json.getIntValue("wechatStatus");
                            int isWechatUser = json.getIntValue("isWechatUser");
                            // The WeChat row is shown only when the server reports the user as a
                            // WeChat user (isWechatUser 1).
                            findViewById(R.id.rl_relative_wx).setVisibility(isWechatUser == 1 ? View.VISIBLE : View.GONE);
                            cb_relative_wx.setChecked(wechatStatus == 1);
                            bb_switch.setChecked(status==1);
                        } else if (code == 1000) {
                            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                        } else if (code == 500) {
                            ToastUtil.showShortToastByString(DeviceSetUpActivity.this, getString(R.string.server_error));
                        } else {
                            ToastUtil.showShortToastByString(DeviceSetUpActivity.this, json.getString("msg"));
                        }
                    }
                });
    }

    private void changeNotify(final int status, final String type) {
        showProgress(getResources().getString(R.string.loading), true);
        // The stored phone number is sent with the device credentials and the new status.
        String phonenumber = PreferenceUtil.getInstance().getShareData("user_tel");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("did", devNum);
        jsonObject.put("type", type);
        jsonObject.put("status", status);
        jsonObject.put("phonenumber", phonenumber);
        jsonObject.put("password", devPwd);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        mSubscription = DiicipHttp.getInstance().getNormalService().changeNotify(body).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        dismissProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                        // The server was not changed, so the box goes back and the failure is shown.
                        ("CLOSE_DEVICE_NOTI".equals(type) ? bb_switch : cb_relative_wx).setChecked(status != 1);
                        ToastUtil.showShortToastByString(DeviceSetUpActivity.this, getString(R.string.setup_failed));
                    }

                    @Override
                    public void onNext(String jsonString) {
                        JSONObject json = JSON.parseObject(jsonString);
                        int code = json.getInteger("code");
                        // Only code 0 counts as success; for other codes the box keeps the toggled
                        // state that the user set.
                        if (code == 0) {
                            if (status == 1&& "CLOSE_DEVICE_WECHAT_NOTI".equals(type))
                                ToastUtil.showShortToastByString(DeviceSetUpActivity.this, getString(R.string.usercenter_set_success));
                            else
                                ToastUtil.showShortToastByString(DeviceSetUpActivity.this, getString(R.string.usercenter_set_success));
                        } else if (code == 1000) {
                            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                        } else if (code == 1003) {
                            // Code 1003 is shown as a missing-account error; codes 1000, 500 and
                            // others are handled as in getNotifyStatus.
                            ToastUtil.showShortToastByString(DeviceSetUpActivity.this, getString(R.string.error_account_noexist));
                        } else if (code == 500) {
                            ToastUtil.showShortToastByString(DeviceSetUpActivity.this, getString(R.string.server_error));
                        } else {
                            ToastUtil.showLongToastByString(DeviceSetUpActivity.this, json.getString("msg"));
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_memory:
                // The progress dialog stays up until the storage reply dismisses it, unless the
                // command cannot be sent.
                showProgress(getString(R.string.loading), true);
                int bizNetAppPushCmd = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_STORAGE, BizNet.SRC_EX_STORAGE_REFRESH, "");
                // A nonzero result means no reply will come, so the dialog must be dismissed here
                // or it would stay up.
                if (bizNetAppPushCmd != 0)
                {
                    dismissProgress();
                    ToastUtil.showShortToastByString(this, getString(R.string.get_fail));
                }
                break;
            // Only pirTime and the credentials are passed; PirActivity reports changes back
            // through the action_pir broadcast.
            case R.id.layout_pir:
                Intent intent3 = new Intent(this, PirActivity.class);
                intent3.putExtra("devNum", devNum);
                intent3.putExtra("devPwd", devPwd);
                intent3.putExtra("pirTime", pirTime);
                startActivity(intent3);
                break;
            // All current alarm and detection values are forwarded so the warning screen opens
            // with what this screen last saw.
            case R.id.layout_warn:
                Intent intent2 = new Intent(this, WarnActivity.class);
                intent2.putExtra("devNum", devNum);
                intent2.putExtra("devPwd", devPwd);
                intent2.putExtra("friendAlarmTime", friendAlarmTime);
                intent2.putExtra("bFriendAlarmEnable", bFriendAlarmEnable);
                intent2.putExtra("isGun", isGun);
                intent2.putExtra("nMDSensitivity", nMDSensitivity);
                intent2.putExtra("pirTime", pirTime);
                intent2.putExtra("bPirEnable", bPirEnable);
                intent2.putExtra("bMDEnable", bMDEnable);
                startActivity(intent2);
                break;
            case R.id.switch_detect:
                int i;
                // The box has already toggled, so its new state is the value sent: checked gives
                // 1, unchecked gives 0. Gun models set bMDEnable through MDETECT and others set
                // bPirEnable through PIR.
                if (switch_detect.isChecked()) {
                    if (isGun)
                    {
                        i = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_INTELLIGENCE, BizNet.SRC_EX_INTELLIGENCE_MDETECT, "bMDEnable=1");
                        Log.d(TAG, "i_1: " + i);
                    }else {
                        i = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_INTELLIGENCE, BizNet.SRC_EX_INTELLIGENCE_PIR, "bPirEnable=1");
                        Log.d(TAG, "i_1: " + i);
                    }
                } else {
                    if (isGun)
                    {
                        i = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_INTELLIGENCE, BizNet.SRC_EX_INTELLIGENCE_MDETECT, "bMDEnable=0");
                        Log.d(TAG, "i_0: " + i);
                    }else {
                        i = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_INTELLIGENCE, BizNet.SRC_EX_INTELLIGENCE_PIR, "bPirEnable=0");
                        Log.d(TAG, "i_0: " + i);
                    }
                }
                // Only a send failure is shown here; success is confirmed by the detection reply.
                failHint(i);
                break;
        }
    }

    /**
     * Any nonzero code shows the same failure toast; 0 shows nothing.
     */
    private void failHint(int i) {
        if (i != 0)
            ToastUtil.showShortToastByString(this, getString(R.string.setup_failed));
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onNewMessage(msg);
        }
    };

    /**
     * Runs on the handler's thread and dispatches on what: 123 is a device notify payload, 10 a
     * connection status, and 9 a delayed parameter request.
     */
    protected void onNewMessage(Message msg) {
        switch (msg.what) {
            case 123:
                String payload = (String) msg.obj;
                // Only text that starts with "{" is parsed as JSON; empty or other payloads are
                // dropped.
                if (!TextUtils.isEmpty(payload) && payload.startsWith("{")) {
                    OnBizNetAppNotifyDeal(payload);
                }
                break;
            case 10:
                // Status 2011 marks a successful connection and schedules a request for all
                // parameters one second later; 1006, 1007 and 2014 only change the label, and
                // other codes are ignored.
                if (msg.arg1 == 2011) {
                    tv_connect_status.setText(R.string.device_connection_succeeded);
                    tv_connect_status.setTextColor(getResources().getColor(R.color.darkgray));
                    handler.sendEmptyMessageDelayed(9, 1000);
                } else if (msg.arg1 == 1006) {
                    tv_connect_status.setText(R.string.device_connect_failed);
                } else if (msg.arg1 == 1007) {
                    tv_connect_status.setText(R.string.device_disconnected);
                } else if (msg.arg1 == 2014) {
                    tv_connect_status.setText(R.string.Device_not_online);
                }
                break;
            case 9:
                // The reply to this request arrives as SRC_PARAM_ALL/SRC_EX_GETPARAM and refreshes
                // the alarm fields and the detection switch.
                int i = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_PARAM_ALL, BizNet.SRC_EX_GETPARAM, "");
                Log.d(TAG, "i21: " + i);
                break;
        }
    }

    // Handles device replies, dispatched by command and packet type
    private void OnBizNetAppNotifyDeal(String payload) {
        JSONObject jsonObject = JSON.parseObject(payload);
        int nCmd = jsonObject.getIntValue("nCmd");
        int nPacketType = jsonObject.getIntValue("nPacketType");
        int result = jsonObject.getIntValue("result");
        // A field missing from the reply reads as 0. Each branch matches one command and
        // packet-type pair; other pairs are ignored.
        if (nCmd == BizNet.SRC_PARAM_ALL && nPacketType == BizNet.SRC_EX_GETPARAM) {
            // Result 1 means success. The settings are in data as a nested JSON string, so they
            // are parsed a second time.
            if (result == 1) {
                String data = jsonObject.getString("data");
                JSONObject obj = JSON.parseObject(data);
                friendAlarmTime = obj.getIntValue("friendAlarmTime");
                bFriendAlarmEnable = obj.getIntValue("bFriendAlarmEnable");
                // This local shadows the field of the same name. Only the switch is set from it,
                // and the field keeps its earlier value. Gun models switch motion detection.
                int bPirEnable = obj.getIntValue("bPirEnable");
                Log.d(TAG, "bPirEnable: " + bPirEnable + " bFriendAlarmEnable: " + bFriendAlarmEnable + " friendAlarmTime: " + friendAlarmTime);
                if ((isGun ? obj.getIntValue("bMDEnable") : bPirEnable) == 1) {
                    switch_detect.setChecked(true);
                } else {
                    switch_detect.setChecked(false);
                }
            }
        } else if (nCmd == BizNet.SRC_INTELLIGENCE && nPacketType == BizNet.SRC_EX_INTELLIGENCE_PIR || nCmd == BizNet.SRC_INTELLIGENCE && nPacketType == BizNet.SRC_EX_INTELLIGENCE_MDETECT) {
            // Handles replies for both PIR and motion detection, since the switch can send either
            // command.
            if (result == 1) {
                // A successful detection change resets the friend alarm to off with a time of 30,
                // and the broadcast spreads these values; the receiver registered here also stores
                // them.
                bFriendAlarmEnable = 0;
                friendAlarmTime = 30;
                Intent intent1 = new Intent();
                intent1.setAction("action_bPirEnable");
                // Both enable extras are set from the switch, whichever command was sent, so
                // listeners read the same state from either one.
                intent1.putExtra("bPirEnable", switch_detect.isChecked() ? 1 : 0);
                intent1.putExtra("bMDEnable", switch_detect.isChecked() ? 1 : 0);
                intent1.putExtra("bFriendAlarmEnable", bFriendAlarmEnable);
                intent1.putExtra("friendAlarmTime", friendAlarmTime);
                sendBroadcast(intent1);
                ToastUtil.showShortToastByString(DeviceSetUpActivity.this, getString(R.string.usercenter_set_success));
            }else
            {
                // Any nonzero value makes failHint show the failure toast; 2 just ensures that it
                // shows.
                failHint(2);
            }
        } else if (nCmd == BizNet.SRC_FIRMUP && nPacketType == 7) {
            // Firmware check reply. chip and mcu set to 1 mark that part as needing an update.
            // When both are 0, or result is not 1, the latest-version toast is shown; otherwise
            // the confirm dialog is opened unless the activity is finishing.
            dismissProgress();
            if (result == 1) {
                String data = jsonObject.getString("data");
                JSONObject obj = JSON.parseObject(data);
                int chip = obj.getIntValue("chip");
                int mcu = obj.getIntValue("mcu");
                if (chip == 1)
                    isChipNeedUpdate = true;
                else
                    isChipNeedUpdate = false;
                if (mcu == 1)
                    isMCUNeedUpdate = true;
                else
                    isMCUNeedUpdate = false;
                if (chip == 0 && mcu == 0) {
                    ToastUtil.showShortToastByString(this, getString(R.string.latest_version));
                } else {
                    if (this != null && !this.isFinishing())
                        updateDialog();
                }
            } else {
                ToastUtil.showShortToastByString(this, getString(R.string.latest_version));
            }
        } else if (nCmd == BizNet.SRC_FIRMUP && nPacketType == 8) {
            // The main chip step is done. If the MCU also needs an update, packet type 9 starts
            // that step; otherwise the device is told to reboot.
            if (result == 1) {
                if (isMCUNeedUpdate) {
                    ToastUtil.showLongToastByString(this, "升级MCU");
                    int i = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_FIRMUP, 9, "");
                    Log.d(TAG, "升级MCU请求开始i: " + i);
                } else {
                    ToastUtil.showShortToastByString(this, "升级成功，重启设备");
                    int i = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_ABOUTEYE, BizNet.SRC_EX_ABOUT_REBOOT, "");
                    Log.d(TAG, "重启设备i: " + i);
                }
            }
        } else if (nCmd == BizNet.SRC_FIRMUP && nPacketType == 9) {
            // A successful packet-type-9 reply is followed by packet type 10, the last command in
            // the MCU sequence.
            if (result == 1) {
                int i = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_FIRMUP, 10, "");
                Log.d(TAG, "开始MCU升级i: " + i);
            }
        } else if (nCmd == BizNet.SRC_DISPLAY && nPacketType == BizNet.SRC_EX_DISPLAY_LANGUAGE) {
            // The language extra is taken from the box at reply time, not from the value sent with
            // the command.
            if (result == 1)
            {
                Intent intent1 = new Intent();
                intent1.setAction("action_device_language");
                // The extra is read from the box when the reply arrives.
                intent1.putExtra("language", sb_en.isChecked() ? DEV_LANGUAGE_EN : DEV_LANGUAGE_CN);
                sendBroadcast(intent1);
                ToastUtil.showShortToastByString(DeviceSetUpActivity.this, getString(R.string.usercenter_set_success));
            }else {
                failHint(2);
            }
        } else if (nCmd == BizNet.SRC_STORAGE && nPacketType == BizNet.SRC_EX_STORAGE_REFRESH) {
            // Storage reply: the progress shown by the memory row is dismissed whatever the
            // result. nStatus 0 reports no SD card; any other value opens MemoryActivity.
            dismissProgress();
            if (result == 1) {
                String data = jsonObject.getString("data");
                JSONObject obj = JSON.parseObject(data);
                int nStatus = obj.getIntValue("nStatus");
                if (nStatus == 0) {
                    ToastUtil.showShortToastByString(this, getString(R.string.SD_card_not_found));
                } else {
                    Intent intent = new Intent(this, MemoryActivity.class);
                    intent.putExtra("devNum", devNum);
                    intent.putExtra("devPwd", devPwd);
                    intent.putExtra("isGun", isGun);
                    startActivity(intent);
                }
            } else {
                ToastUtil.showShortToastByString(this, getString(R.string.get_fail));
            }
        }
    }

    /**
     * Confirming starts the upgrade chain: chip first when needed, with the MCU following from the
     * packet-type-8 reply, or the MCU alone through packet type 9. When neither flag is set,
     * confirming sends nothing. Cancel has no listener here.
     */
    private void updateDialog() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleText("升级");
        dialog.setContentText("确定是否更新?(升级过程中请不要退出连接或者退出app)");
        dialog.setCancelText("取消");
        dialog.setConfirmText("确定");
        dialog.setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
            @Override
            public void onClick(CustomDialog customDialog) {
                int i;
                if (isChipNeedUpdate)
                {
                    ToastUtil.showLongToastByString(DeviceSetUpActivity.this, "升级主芯片");
                    i = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_FIRMUP, 8, "");
                    Log.d(TAG, "升级主芯片开始i: " + i);
                }else if (!isChipNeedUpdate && isMCUNeedUpdate)
                {
                    ToastUtil.showLongToastByString(DeviceSetUpActivity.this, "升级MCU");
                    i = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_FIRMUP, 9, "");
                    Log.d(TAG, "升级MCU请求开始i: " + i);
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping pending messages also cancels a delayed what-9 parameter request, so no command
        // is sent after the screen is gone.
        handler.removeCallbacksAndMessages(null);
        // Only the last stored subscription is cancelled; its callbacks would otherwise touch
        // views of a destroyed activity.
        if (mSubscription != null && !mSubscription.isUnsubscribed())
        {
            mSubscription.unsubscribe();
        }
        // Pairs with registerBroadcast in onCreate; unregistering a receiver that was never
        // registered would throw.
        unregisterReceiver(mBroadcastReceiver);
    }
}
