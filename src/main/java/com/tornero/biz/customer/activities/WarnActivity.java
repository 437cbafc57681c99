/*
 * Shows and edits one device's motion-detection and reminder settings, starting from values passed
 * in the launching Intent. Each tap in onClick sends one command through
 * BizPlayer.BizNetAppPushCmd as a "key=value" string, and a nonzero return shows a failure toast
 * at once. The device's answer arrives later as a JSON notify on the OnDataEvent callback. The
 * Handler passes it to OnBizNetAppNotifyDeal, which matches nCmd and nPacketType to confirm the
 * change and broadcast the new value. Reply handlers read fields such as mTime, sensitivity and
 * pirTime that the sending code set, so those fields must hold the last value sent. isGun chooses
 * between the motion-detect (MD) path with a sensitivity row and the PIR path with reminder and
 * PIR-time rows.
 */
package com.tornero.biz.customer.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.biznet.BizNet;
import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.http.AppManager;
import com.tornero.biz.customer.http.OnDataEvent;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.widget.CustomDialog;
import com.wanshi.player.BizPlayer;

import java.util.Locale;

/**
 * 设置提醒activity
 */
public class WarnActivity extends BaseActivity implements View.OnClickListener {
    protected static final String TAG = "MainActivity";
    private CheckBox warn_switch;
    private TextView tv_warn_time, tv_sensitivity, tv_pir_time;
    private CheckBox switch_detect;
    /**
     * Seconds of the reminder time last chosen in warnSwitch; only the packet type 19 reply reads
     * it, to broadcast it.
     */
    private int mTime;
    private String devNum, devPwd;
    /**
     * 1 means enabled; in non-gun mode it sets the initial state of switch_detect.
     */
    private int bPirEnable;
    private int bMDEnable;
    private int pirTime;
    /**
     * Reminder time from the Intent in seconds; onCreate divides it by 60 in place when it is 60
     * or more, so afterwards it may hold minutes.
     */
    private int friendAlarmTime;
    private int bFriendAlarmEnable;
    /**
     * Starts at 0, because onCreate shows the Intent's sensitivity without storing it here; only
     * setSensitivity assigns it.
     */
    private int sensitivity;
    /**
     * Labels shown in the PIR-time picker; pir() reads pirTimesValue at the same index, so both
     * resource arrays must line up, and the last label opens custom input instead of a value.
     */
    private String[] pirTimes;
    private int[] pirTimesValue;
    /**
     * Chooses the MD path (sensitivity row, bMDEnable) when true, the PIR path (reminder block,
     * PIR row, bPirEnable) when false.
     */
    private boolean isGun;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warn);

        //Intent数据
        Intent intent = getIntent();
        // Every setting comes from extras; a missing int extra defaults to 0, which shows the
        // switches off and leaves the time labels at their layout text. devNum is later passed to
        // Integer.parseInt for every command, so it must be a decimal string.
        devNum = intent.getStringExtra("devNum");
        devPwd = intent.getStringExtra("devPwd");
        bPirEnable = intent.getIntExtra("bPirEnable", 0);
        bMDEnable = intent.getIntExtra("bMDEnable", 0);
        pirTime = intent.getIntExtra("pirTime", 0);
        friendAlarmTime = intent.getIntExtra("friendAlarmTime", 0);
        bFriendAlarmEnable = intent.getIntExtra("bFriendAlarmEnable", 0);
        int nMDSensitivity = intent.getIntExtra("nMDSensitivity", 0);
        isGun = intent.getBooleanExtra("isGun", false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ((TextView)findViewById(R.id.title)).setText(R.string.reside_remind);
        //设置返回按钮显示
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        pirTimes = getResources().getStringArray(R.array.pirTimes);
        pirTimesValue=getResources().getIntArray(R.array.pirTimes_value);

        //控件ID,加载
        LinearLayout mLayoutWarn= findViewById(R.id.layout_warn);
        RelativeLayout layout_sensitivity= findViewById(R.id.layout_sensitivity);
        warn_switch = findViewById(R.id.warn_switch);
        RelativeLayout layout_warn_time = findViewById(R.id.layout_warn_time);
        tv_warn_time = findViewById(R.id.tv_warn_time);
        tv_sensitivity = findViewById(R.id.tv_sensitivity);
        switch_detect = findViewById(R.id.switch_detect);
        RelativeLayout layout_pir = findViewById(R.id.layout_pir);
        tv_pir_time = findViewById(R.id.tv_pir_time);


        // Gun mode hides the PIR row here and the reminder block below, shows the sensitivity row,
        // and lets bMDEnable rather than bPirEnable decide the detect switch.
        layout_pir.setVisibility(isGun? View.GONE : View.VISIBLE);
        if (isGun) {
            switch_detect.setChecked(bMDEnable==1);
        } else {
            switch_detect.setChecked(bPirEnable==1);
        }
        // Only a positive value replaces the layout text, e.g. 10 shows as "10s".
        if (pirTime>0) {
            tv_pir_time.setText(pirTime+"s");
        }

        mLayoutWarn.setVisibility(isGun?View.GONE:View.VISIBLE);
        layout_sensitivity.setVisibility(isGun?View.VISIBLE:View.GONE);
        tv_sensitivity.setText(String.valueOf(nMDSensitivity));
        if (bFriendAlarmEnable == 1) {//打开状态
            warn_switch.setChecked(true);
        } else {
            warn_switch.setChecked(false);
        }
        // 0 leaves the layout text. Otherwise, e.g. 120 becomes 120/60 = 2 and shows as "2" plus
        // the minutes string, while 30 shows as "30" plus the seconds string; integer division
        // makes 90 show as 1 minute.
        if (friendAlarmTime!=0) {
            if (friendAlarmTime>59) {
                friendAlarmTime/=60;
                tv_warn_time.setText(friendAlarmTime+getString(R.string.minutes));
            } else {
                tv_warn_time.setText(friendAlarmTime+getString(R.string.seconds));
            }
        }

        warn_switch.setOnClickListener(this);
        layout_warn_time.setOnClickListener(this);
        layout_sensitivity.setOnClickListener(this);
        switch_detect.setOnClickListener(this);
        layout_pir.setOnClickListener(this);

        // Registers this screen's callback with the shared AppManager so device notifies reach
        // OnBizNetAppNotifyDeal.
        AppManager.getInstance(this).setOnDataEvent(mOnDataEvent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every return to the screen, not only at creation; when AppManager reports no
        // connection, it posts a TYPE_CONNECT_DEVICE event on RxBus.
        if (!AppManager.getInstance(this).isConnect()) {
            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_CONNECT_DEVICE));
        }
    }

    /**
     *  数据回调
     */
    private OnDataEvent mOnDataEvent = new OnDataEvent() {
        @Override
        public void OnAppConnectEvent(long did, int vod, int info) {

        }

        @Override
        public void OnAppDeviceStatus(long did, int info) {

        }

        @Override
        public void OnAppTalk(long did, int vod, int info) {

        }

        @Override
        public void OnAppWakeup(long did, int result) {

        }

        @Override
        public void OnAppRecvData(long did, int vod, int nType, byte[] buffer) {

        }

        // Of the callbacks, only this one has a body. It decodes the payload with the platform
        // default charset and posts it as what=123, so parsing and view updates run through
        // handler on its thread.
        @Override
        public void OnAppNotify(String res, int source, byte[] datas) {
            String datsRes = new String(datas);

            Message msg = new Message();
            msg.what = 123;
            msg.obj = datsRes;
            handler.sendMessage(msg);
        }

        @Override
        public void OnLanDetect(int type, int devNum, String devEE, int time, String back, long editTime) {

        }

    };

    /**
     * Built with no Looper argument, so it binds to the looper of the thread that creates the
     * activity, which runs onNewMessage and the view updates in it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onNewMessage(msg);
        };
    };

    protected void onNewMessage(Message msg) {
        switch (msg.what) {
            case 123:
                String obj = (String) msg.obj;

                // Empty payloads and any text not starting with "{" are dropped without parsing.
                if (!TextUtils.isEmpty(obj)) {
                    if (obj.startsWith("{")) {
                        OnBizNetAppNotifyDeal(obj);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void OnBizNetAppNotifyDeal(String obj) {
        // Every branch needs nCmd equal to BizNet.SRC_INTELLIGENCE; nPacketType picks which
        // setting the reply answers, and result 1 means success.
        JSONObject jsonObject = JSON.parseObject(obj);
        Integer nCmd = jsonObject.getInteger("nCmd");
        Integer nPacketType = jsonObject.getInteger("nPacketType");
        Integer result = jsonObject.getInteger("result");

        // Reply to warn(): broadcasts action_update_warn with type 1, reading warn_switch at reply
        // time, which is the state the tap already set.
        if (nCmd == BizNet.SRC_INTELLIGENCE && nPacketType == 17) {//设置是否打开提醒开关
            if (result == 1) {
                ToastUtil.showShortToastByString(WarnActivity.this, getString(R.string.usercenter_set_success));
                boolean checked = warn_switch.isChecked();
                Intent intent = new Intent();
                intent.setAction("action_update_warn");
                intent.putExtra("type", 1);
                intent.putExtra("bFriendAlarmEnable", checked ? 1 : 0);
                sendBroadcast(intent);
            } else {
                failHint(2);
            }
        } else if (nCmd == BizNet.SRC_INTELLIGENCE && nPacketType == 19) {//设置提醒时间
            if (result == 1) {
                ToastUtil.showShortToastByString(WarnActivity.this, getString(R.string.time_setting_successful));
                Intent intent = new Intent();
                intent.setAction("action_update_warn");
                intent.putExtra("type", 2);
                intent.putExtra("friendAlarmTime", mTime);
                sendBroadcast(intent);
            }
        } else if (nCmd == BizNet.SRC_INTELLIGENCE && nPacketType == BizNet.SRC_EX_INTELLIGENCE_MDETECT_SENS) {//设置灵敏度
            if (result == 1) {
                tv_sensitivity.setText(String.valueOf(sensitivity));
                ToastUtil.showShortToastByString(WarnActivity.this, getString(R.string.time_setting_successful));
                Intent intent = new Intent();
                intent.setAction("action_update_warn");
                intent.putExtra("type", 3);
                intent.putExtra("sensitivity", sensitivity);
                sendBroadcast(intent);
            } else {
                ToastUtil.showShortToast(WarnActivity.this, R.string.setup_failed);
            }
        } else if ((nCmd == BizNet.SRC_INTELLIGENCE && nPacketType == BizNet.SRC_EX_INTELLIGENCE_PIR)||(nCmd == BizNet.SRC_INTELLIGENCE && nPacketType == BizNet.SRC_EX_INTELLIGENCE_MDETECT)) {//设置是否开启移动侦测
            if (result == 1) {
                bFriendAlarmEnable = 0;
                Intent intent = new Intent();
                intent.setAction("action_bPirEnable");
                intent.putExtra("bPirEnable",switch_detect.isChecked()?1:0);
                intent.putExtra("bMDEnable",switch_detect.isChecked()?1:0);
                intent.putExtra("bFriendAlarmEnable", bFriendAlarmEnable);
                sendBroadcast(intent);
                warn_switch.setChecked(false);
                ToastUtil.showShortToastByString(WarnActivity.this, getString(R.string.usercenter_set_success));
            } else {
                failHint(2);
            }
        }
        else if (nCmd == BizNet.SRC_INTELLIGENCE && nPacketType == 18) {//设置pir时间
            if (result == 1) {
                ToastUtil.showShortToastByString(WarnActivity.this, getString(R.string.time_setting_successful));
                Intent intent = new Intent();
                intent.setAction("action_pir");
                intent.putExtra("pirTime",pirTime);
                sendBroadcast(intent);
            } else {
                failHint(2);
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onClick(View v) {
        // The reminder switch, reminder time, PIR and sensitivity rows all need switch_detect
        // checked first; otherwise they only show a toast.
        switch (v.getId()) {
            case R.id.warn_switch://提醒开关
                // A CheckBox toggles itself before its click listener runs, so unchecking here
                // undoes the tap when detection is off, and warn() reads the state after the tap.
                if (!switch_detect.isChecked()) {
                    warn_switch.setChecked(false);
                    ToastUtil.showShortToastByString(WarnActivity.this, getString(R.string.open_motion_detection_switch));
                } else {
                    warn();
                }
                break;
            case R.id.layout_warn_time://设置提醒
                if (!switch_detect.isChecked()) {
                    ToastUtil.showShortToastByString(WarnActivity.this, getString(R.string.open_motion_detection_switch));
                } else {
                    //选择时间布局
                    warnSwitch();
                }
                break;
            case R.id.switch_detect://移动侦测开关
                // The tap has already toggled switch_detect, so detect() sends the new state.
                detect();
                break;
            case R.id.layout_pir://pir延时布局
                if (!switch_detect.isChecked()) {
                    ToastUtil.showShortToastByString(WarnActivity.this, getString(R.string.open_motion_detection_switch));
                } else {
                    //选择时间布局
                    pir();
                }
                break;
            case R.id.layout_sensitivity:
                if (!switch_detect.isChecked()) {
                    ToastUtil.showShortToastByString(WarnActivity.this, getString(R.string.open_motion_detection_switch));
                } else {
                    setSensitivity();
                }
                break;
            default:
                break;
        }
    }
    /**
     * Picking any entry but the last sets the label and pirTime from the same index of
     * pirTimesValue, then sends "pirTime=<value>" as packet type 18; the last entry opens custom()
     * instead.
     */
    private void pir(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.choose_time);
        builder.setItems(pirTimes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which==pirTimes.length-1) {
                    custom();
                }else {
                    tv_pir_time.setText(pirTimes[which]);
                    pirTime = pirTimesValue[which];
                    String time = "pirTime=" + pirTime;
                    BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_INTELLIGENCE, 18, time);
                }
            }
        });
        builder.show();
    }

    /**
     * Accepts 1 to 300 inclusive. For example "45" sends "pirTime=45", while "0", "301" or an
     * unparsable number shows the range toast. A value equal to the current pirTime closes nothing
     * and sends nothing.
     */
    private void custom(){
        View view= LayoutInflater.from(WarnActivity.this).inflate(R.layout.layout_edittext,null);
        final EditText et=view.findViewById(R.id.et);
        et.setHint(R.string.enter_detection_time);
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        CustomDialog dialog = new CustomDialog(WarnActivity.this).setCustomView(view)
                .setCancelText(android.R.string.cancel).setConfirmText(android.R.string.ok)
                .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog customDialog) {
                        String t =et.getText().toString().trim();
                        if (TextUtils.isEmpty(t)) {
                            ToastUtil.showShortToast(WarnActivity.this, R.string.enter_detection_time);
                        }else {
                            int inputTime;
                            try {
                                inputTime = Integer.parseInt(t);
                            } catch (NumberFormatException e) {
                                // A number too long for an int is out of range too, as in PirActivity.
                                inputTime = -1;
                            }
                            if (inputTime>0&&inputTime<=300){
                                if (pirTime!=inputTime) {
                                    pirTime = inputTime;
                                    tv_pir_time.setText(String.valueOf(pirTime)+"s");
                                    String time = "pirTime=" + pirTime;
                                    BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_INTELLIGENCE, 18, time);
                                }
                            }else {
                                ToastUtil.showShortToast(WarnActivity.this, R.string.detection_time_over_zero);
                            }
                        }
                    }
                });
        dialog.show();
        Window window = dialog.getWindow();
        // Keeps the soft keyboard visible so a number can be typed at once.
        if (window != null)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Sends the MD packet type in gun mode and the PIR type otherwise, with 1 or 0 from the
     * switch's new state. A nonzero immediate return shows failure through failHint; the confirmed
     * result comes later in OnBizNetAppNotifyDeal.
     */
    private void detect(){
        int i = 0;
        if (switch_detect.isChecked()) {//打开移动侦测开关
            if (isGun) {
                i = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_INTELLIGENCE, BizNet.SRC_EX_INTELLIGENCE_MDETECT, "bMDEnable=1");
                Log.d(TAG, "i_1: " + i);
            } else {
                i = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_INTELLIGENCE, BizNet.SRC_EX_INTELLIGENCE_PIR, "bPirEnable=1");
                Log.d(TAG, "i_1: " + i);
            }
        } else {//关闭移动侦测开关
            if (isGun) {
                i = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_INTELLIGENCE, BizNet.SRC_EX_INTELLIGENCE_MDETECT, "bMDEnable=0");
                Log.d(TAG, "i_0: " + i);
            } else {
                i = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_INTELLIGENCE, BizNet.SRC_EX_INTELLIGENCE_PIR, "bPirEnable=0");
                Log.d(TAG, "i_0: " + i);
            }
        }
        failHint(i);
    }
    /**
     * Sends packet type 17 with "bFriendAlarmEnable=1" or "=0" from the switch's state after the
     * tap; the reply branch for type 17 broadcasts it.
     */
    private void warn() {
        int i = 0;
        if (warn_switch.isChecked()) {//打开提醒开关

            i = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_INTELLIGENCE, 17, "bFriendAlarmEnable=1");
            Log.d(TAG, "i8_11: " + i);
        } else {//关闭提醒开关
            i = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_INTELLIGENCE, 17, "bFriendAlarmEnable=0");
            Log.d(TAG, "i8_11: " + i);
        }
        failHint(i);
    }

    /**
     * Any nonzero code shows the failure toast. Reply handlers pass 2 just to force that toast,
     * and 0 shows nothing.
     */
    private void failHint(int i) {
        if (i != 0) {
            ToastUtil.showShortToastByString(WarnActivity.this, getString(R.string.setup_failed));
        }
    }

    /*设置灵敏度*/
    private void setSensitivity(){
        // Dialog for a sensitivity from 0 to 100 inclusive, typed as a number; confirming
        // validates it, stores it, then sends it as the MD sensitivity packet.
        View view= LayoutInflater.from(WarnActivity.this).inflate(R.layout.layout_edittext,null);
        final EditText et=view.findViewById(R.id.et);
        et.setHint(R.string.please_enter_sensitivity_within_100);
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        CustomDialog dialog = new CustomDialog(WarnActivity.this).setCustomView(view).setTitleText(R.string.please_enter_sensitivity)
                .setCancelText(android.R.string.cancel).setConfirmText(android.R.string.ok)
                .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog customDialog) {
                        String t =et.getText().toString().trim();
                        if (TextUtils.isEmpty(t)) {
                            ToastUtil.showShortToast(WarnActivity.this, R.string.please_enter_sensitivity);
                        } else {
                            try {
                            // Stored only after the range check because the type 8 reply handler
                            // shows this field. It has to hold the value last sent, which is 0 to
                            // 100 inclusive.
                            int value=Integer.parseInt(t);
                                if (value>100||value<0) {
                                    ToastUtil.showShortToast(WarnActivity.this, R.string.please_enter_sensitivity_within_100);
                                    return;
                                }
                            sensitivity=value;
                            } catch (Exception e) {
                                ToastUtil.showShortToast(WarnActivity.this, R.string.please_enter_sensitivity_within_100);
                                return;
                            }
                            // For example 75 becomes "nMDSensitivity=75".
                            String sen = String.format(Locale.getDefault(),"nMDSensitivity=%d",sensitivity);
                            int cmd = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_INTELLIGENCE, BizNet.SRC_EX_INTELLIGENCE_MDETECT_SENS, sen);
                            // A nonzero immediate return shows failure, though sensitivity already
                            // holds the new value; the label changes only when the success reply
                            // arrives.
                            if (cmd != 0) {
                                ToastUtil.showShortToast(WarnActivity.this, R.string.setup_failed);
                            }
                        }
                    }
                });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * The labels and the seconds in mTimes line up by index: choosing the second label sets mTime
     * to 60 and sends "friendAlarmTime=60" as packet type 19. The label changes at once, before
     * any reply.
     */
    private void warnSwitch() {
        final String[] times={getString(R.string.seconds_30),getString(R.string.minute_1),getString(R.string.minutes_2),getString(R.string.minutes_3),getString(R.string.minutes_4)};
        AlertDialog.Builder builder = new AlertDialog.Builder(WarnActivity.this);
        builder.setTitle(R.string.choose_time);
        final int[] mTimes = {30, 60, 120,180,240};
        builder.setItems(times, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tv_warn_time.setText(times[which]);
                mTime = mTimes[which];
                int result;
                String time = "friendAlarmTime=" + mTime;
                result = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_INTELLIGENCE, 19, time);

                Log.d(TAG, "i21: " + result + " mTime: " + mTime);
            }
        });
        builder.show();
    }
}
