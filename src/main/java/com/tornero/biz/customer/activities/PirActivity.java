/*
 * Lets the user pick a device's detection time in seconds, either from a preset list or by typing
 * a custom value, and sends it as a "pirTime=N" command through BizPlayer.BizNetAppPushCmd to the
 * device named by the devNum and devPwd extras. Replies come back through the OnDataEvent listener
 * registered with AppManager; OnAppNotify passes the text to a Handler, and onNewMessage and
 * OnBizNetAppNotifyDeal parse it on the main thread. A matching success reply shows a toast and
 * broadcasts the new time under action_pir. On resume the screen asks for a reconnect through
 * RxBus when AppManager reports no connection.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import com.tornero.biz.customer.http.OnDataEvent;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.widget.CustomDialog;
import com.wanshi.player.BizPlayer;

/**
 * 红外感应检测时间设置界面
 */
public class PirActivity extends BaseActivity implements View.OnClickListener {
    protected static final String TAG = "MainActivity";
    /**
     * Labels shown in the selection dialog; its last entry opens custom input, the others match
     * pirTimesValue by index.
     */
    private String[] pirTimes;
    private int[] pirTimesValue;
    /**
     * Detection time in seconds last sent to the device, or the Intent value (0 when absent)
     * before any send; this is the value broadcast on success.
     */
    private int pirTime;
    private String devNum;
    private String devPwd;
    private TextView tv_warn_time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pir);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        TextView title = findViewById(R.id.title);
        title.setText(R.string.Infrared_induction);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        devNum = intent.getStringExtra("devNum");
        devPwd = intent.getStringExtra("devPwd");
        pirTime = intent.getIntExtra("pirTime",0);
        pirTimes = getResources().getStringArray(R.array.pirTimes);
        pirTimesValue = getResources().getIntArray(R.array.pirTimes_value);
        RelativeLayout layout_warn_time = findViewById(R.id.layout_warn_time);
        tv_warn_time = findViewById(R.id.tv_warn_time);
        // Only a positive time is shown; otherwise the layout's own text stays.
        if(pirTime>0){
            tv_warn_time.setText(String.valueOf(pirTime)+"s");
        }
        layout_warn_time.setOnClickListener(this);
        // Registers this screen's listener with the shared AppManager so device notifications
        // arrive in mOnDataEvent.
        AppManager.getInstance(this).setOnDataEvent(mOnDataEvent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the link is down, asks for a reconnect by posting TYPE_CONNECT_DEVICE on RxBus;
        // whoever listens for that event does the work.
        if(!AppManager.getInstance(this).isConnect()){
            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_CONNECT_DEVICE));
        }
    }

    /**
     * 数据返回的监听事件 实现接口类
     */
    private OnDataEvent mOnDataEvent = new OnDataEvent() {
        @Override
        public void OnAppNotify(String phoneV, int nNotifyCode, byte[] data) {
            // Bytes become a String with the platform default charset and go to the handler tagged
            // 123; the handler delivers them on the main thread that created it, where widgets may
            // be touched.
            String datsRes = new String(data);
            Message msg = new Message();
            msg.what = 123;
            msg.obj = datsRes;
            handler.sendMessage(msg);
        }

        @Override
        public void OnAppWakeup(long param, int result) {

        }

        @Override
        public void OnAppDeviceStatus(long param, int deviceStatus) {

        }

        @Override
        public void OnLanDetect(int flag, int type, String ip, int port, String name, long macID) {

        }

        @Override
        public void OnAppConnectEvent(long param, int type, int number) {

        }

        @Override
        public void OnAppTalk(long param, int userData, int argCode) {

        }

        @Override
        public void OnAppRecvData(long param, int callID, int nDataType, byte[] data) {

        }

    };
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onNewMessage(msg);
        }
    };

    protected void onNewMessage(Message msg) {
        switch (msg.what) {
            case 123:
                String obj1 = (String) msg.obj;
                // Only non-empty text that begins with a brace is parsed as JSON; other
                // notifications are ignored.
                if(!TextUtils.isEmpty(obj1)&&obj1.startsWith("{")){
                    OnBizNetAppNotifyDeal(obj1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 解析数据是否返回正常
     */
    private void OnBizNetAppNotifyDeal(String obj1) {
        JSONObject jsonObject = JSON.parseObject(obj1);
        // A field missing from the reply reads as 0.
        int nCmd = jsonObject.getIntValue("nCmd");
        int nPacketType = jsonObject.getIntValue("nPacketType");
        int result = jsonObject.getIntValue("result");
        //判断发送指令是否是检测时间设置并且正常返回了result
        if(nCmd == BizNet.SRC_INTELLIGENCE && nPacketType == 18 && result == 1 ){
            ToastUtil.showShortToastByString(this,getString(R.string.time_setting_successful));
            Intent intent =new Intent();
            // Broadcasts the new time under action_pir so any receiver registered for that action
            // gets it.
            intent.setAction("action_pir");
            intent.putExtra("pirTime",pirTime);
            sendBroadcast(intent);
        }
    }

    /**
     * 返回按钮的监听事件
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_warn_time://弹框选择检测时间
                warnSwitch();
                break;
            default:
                break;
        }
    }

    /**
     * 检测时间的弹窗
     */
    private void warnSwitch() {
        AlertDialog.Builder dialogName = new AlertDialog.Builder(this);
        dialogName.setTitle(R.string.choose_time);
        // Preset items rely on pirTimes and pirTimesValue being aligned: choosing item 0 shows
        // pirTimes[0] and sends pirTimesValue[0].
        dialogName.setItems(pirTimes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == pirTimes.length-1) {//点击的是自定义
                    custom();
                } else {
                    // The label changes at once; confirmation comes later as a toast when the
                    // device replies.
                    tv_warn_time.setText(pirTimes[which]);
                    pirTime = pirTimesValue[which];
                    //发送的参数：帐号、密码、自定义值、指令集、指令和参数值
                    String time = "pirTime=" + pirTime;
                    // devNum must hold a decimal integer, since it is parsed here on every send.
                    BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum),
                            devPwd, "123456", BizNet.SRC_INTELLIGENCE, 0x12, time);
                }
            }
        });
        dialogName.show();
    }

    /**
     *自定义弹窗
     */
    private void custom() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_edittext, null);
        final EditText et = view.findViewById(R.id.et);
        et.setHint(R.string.enter_detection_time);
        // Numeric input type limits the keyboard to digits.
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        CustomDialog dialog = new CustomDialog(this)
                .setCustomView(view)
                .setCancelText(android.R.string.cancel)
                .setConfirmText(android.R.string.ok)
                .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog customDialog) {
                        String t = et.getText().toString().trim();
                        if(TextUtils.isEmpty(t)){
                            ToastUtil.showShortToast(PirActivity.this, R.string.enter_detection_time);
                        }else {
                            int inputTime;
                            try {
                                inputTime = Integer.parseInt(t);
                            } catch (NumberFormatException e) {
                                // 数字过大，按超出范围处理
                                inputTime = -1;
                            }
                            // Accepts 1 to 300 seconds: "45" becomes 45, shows 45s and sends
                            // pirTime=45; "0", "301" or an overflowing value turned into -1 get
                            // the range toast.
                            if (inputTime > 0&&inputTime<=300) {
                                // Nothing is resent when the value equals the current pirTime.
                                if(pirTime != inputTime) {
                                    pirTime = inputTime;
                                    tv_warn_time.setText(String.valueOf(pirTime) + "s");
                                    String time = "pirTime=" + pirTime;
                                    BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum),
                                            devPwd, "123456", BizNet.SRC_INTELLIGENCE, 0x12, time);
                                }
                            } else {
                                ToastUtil.showShortToast(PirActivity.this, R.string.detection_time_over_zero);

                            }
                        }
                    }
                });
        dialog.show();
        // The window is read after show, and the soft input mode keeps the keyboard open for the
        // number field.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
