/*
 * Shows the state and space of a device's memory card and lets the user format it or browse its
 * recorded videos and pictures. onCreate registers mOnDataEvent with AppManager and sends a
 * storage refresh command through BizPlayer. JSON replies arrive in OnAppNotify, pass through
 * handler to onNewMessage, and are parsed in OnBizNetAppNotifyDeal, which fills the wave gauge and
 * the text views. Formatting is asked for through a dialog: it sends a format command and shows
 * progress until the reply comes back, after which the refresh is sent again. Opening the video or
 * picture list hands the data callback to that fragment until the back stack is empty again.
 */
package com.tornero.biz.customer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fanrunqi.waveprogress.WaveProgressView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.biznet.BizNet;
import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.fragment.VodPicFragment;
import com.tornero.biz.customer.fragment.VodVideoFragment;
import com.tornero.biz.customer.http.AppManager;
import com.tornero.biz.customer.http.OnDataEvent;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.widget.CustomDialog;
import com.wanshi.player.BizPlayer;

import java.util.Locale;

public class MemoryActivity extends BaseActivity implements View.OnClickListener {
    protected static final String TAG = "MainActivity";
    private TextView tv_sd_state;
    private TextView tv_sd_all;
    private TextView tv_sd_remaining;
    private WaveProgressView mWave;
    /**
     * devNum must hold a decimal number, because Integer.parseInt reads it each time a command is
     * sent or a list is opened.
     */
    private String devPwd, devNum;
    private TextView tv_AlarmUsedSize;
    private boolean isGun;

    /**
     * Only OnAppNotify is used; the other device callbacks are ignored while this screen owns the
     * listener.
     */
    private OnDataEvent mOnDataEvent = new OnDataEvent() {
        @Override
        public void OnAppNotify(String uuid, int status, byte[] data) {
            // The payload is decoded with the platform default charset and passed on as message
            // 123 instead of touching views here.
            String datsRes = new String(data);
            Message msg = new Message();
            msg.what = 123;
            msg.obj = datsRes;
            handler.sendMessage(msg);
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

        @Override
        public void OnAppWakeup(long did, int status) {

        }

        @Override
        public void OnAppDeviceStatus(long did, int status) {

        }

        @Override
        public void OnLanDetect(int count, int index, String ipv4, int port, String pwd, long did) {

        }
    };
    /**
     * It is created as a field with no Looper argument, so it is bound to the thread that builds
     * the activity and runs onNewMessage there, where view updates belong.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onNewMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memory);
        Intent intent = getIntent();
        devNum = intent.getStringExtra("devNum");
        devPwd = intent.getStringExtra("devPwd");
        // isGun decides whether the alarm-file usage row is shown and is passed on to the file
        // list fragments.
        isGun = intent.getBooleanExtra("isGun", false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        TextView title = findViewById(R.id.title);
        title.setText(devNum);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//设置返回键可用
        initProgressWave();
        Button bt_format = findViewById(R.id.bt_format);
        tv_sd_state = findViewById(R.id.tv_sd_state);
        tv_sd_all = findViewById(R.id.tv_sd_all);
        tv_sd_remaining = findViewById(R.id.tv_sd_remaining);
        RelativeLayout layout_AlarmUsedSize = findViewById(R.id.layout_AlarmUsedSize);
        tv_AlarmUsedSize = findViewById(R.id.tv_AlarmUsedSize);
        // The listener is set before the first command goes out, so its reply reaches this screen.
        AppManager.getInstance(this).setOnDataEvent(mOnDataEvent);

        layout_AlarmUsedSize.setVisibility(isGun ? View.VISIBLE : View.GONE);
        // Asks the device for its storage state. The return value is only logged; the numbers
        // arrive later through OnAppNotify.
        int i = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_STORAGE, BizNet.SRC_EX_STORAGE_REFRESH, "");
        Log.d(TAG, "i21: " + i);
        bt_format.setOnClickListener(this);
        findViewById(R.id.bt_vod_video).setOnClickListener(this);
        findViewById(R.id.bt_vod_pic).setOnClickListener(this);
        // The card's files are shown over this screen; back here, its answers are this screen's again.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    AppManager.getInstance(MemoryActivity.this).setOnDataEvent(mOnDataEvent);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When AppManager reports no connection, a connect request is posted on RxBus each time
        // the screen comes back to the front.
        if (!AppManager.getInstance(this).isConnect()) {
            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_CONNECT_DEVICE));
        }
    }

    private void initProgressWave() {
        mWave = findViewById(R.id.wave_progress_view);
        // The gauge runs from 0 to 100, so initProgress feeds it a percentage.
        mWave.setMaxProgress(100);
        mWave.setText("#ffff00", 60);
        mWave.setWaveColor("#57BFC2");
        mWave.setWave(20, 100);
        mWave.setmWaveSpeed(30);
    }

    /**
     * Callers pass a nonzero total, since the used amount is divided by it. Example: total 32000
     * and remaining 8000 give 24000 used and m = 75.0, so the gauge gets 75 with the text "75.0"
     * plus the used label. An m of 12.96 shows as level 12 with text "13.0", because the cast
     * truncates while the format rounds.
     */
    private void initProgress(int total, int remaining) {
        Log.d(TAG, "total: " + total + " remaining: " + remaining);
        int useSize = total - remaining;
        //换算百分比
        double m = (double) useSize / total * 100;
        String format = String.format("%.1f", m);
        mWave.setCurrent((int) m, format + getString(R.string.used));//显示当前多少
    }

    protected void onNewMessage(Message msg) {
        switch (msg.what) {
            case 123:
                String datsRes = (String) msg.obj;
                // Only text that starts like a JSON object is parsed; empty or other payloads are
                // dropped without notice.
                if (!TextUtils.isEmpty(datsRes) && datsRes.startsWith("{")) {
                    OnBizNetAppNotifyDeal(datsRes);
                }
                break;
        }
    }

    //接受通知的消息
    private void OnBizNetAppNotifyDeal(String datsRes) {
        JSONObject jsonObject = JSON.parseObject(datsRes);
        int nCmd = jsonObject.getIntValue("nCmd");//表示命令类型
        int nPacketType = jsonObject.getIntValue("nPacketType");//表示包类型
        int result = jsonObject.getIntValue("result");
        // Replies are matched by command and packet type. nCmd 6 with packet type 1 answers the
        // 0x06/0x01 query sent in onCreate, and packet type 5 answers the 0x06/0x05 format
        // request. A field missing from the reply reads as 0.
        if (nCmd == BizNet.SRC_STORAGE && nPacketType == BizNet.SRC_EX_STORAGE_REFRESH) {
            // A refresh reply whose result is not 1 leaves every view as it was.
            if (result == 1) {
                String data = jsonObject.getString("data");
                JSONObject obj = JSON.parseObject(data);
                int nStatus = obj.getIntValue("nStatus");//设备状态 0:未检测到sd卡 1:sd卡未格式化 2:sd卡已满 3:sd卡录像中 4:sd卡空闲
                int nTotalSize = obj.getIntValue("nTotalSize");//总容量
                int nUsedSize = obj.getIntValue("nUsedSize");//已使用
                int nAlarmUsedSize = obj.getIntValue("nAlarmUsedSize");//日前告警文件已使用
                int remaining = nTotalSize - nUsedSize;//剩余
                // A card without a size (none inserted) leaves the wave as it is; any other shows
                // the share used, 0% after a format.
                if (nTotalSize != 0) {
                    initProgress(nTotalSize, remaining);
                }
                // Sizes are divided by 1024 and shown with a G suffix; for example, nUsedSize
                // 30720 shows as "30.00G".
                double mRemaining = remaining / 1024.0;
                double usedSize = nUsedSize / 1024.0;
                double gunUsedSize = nAlarmUsedSize / 1024.0;
                // An nStatus outside 0 to 4 keeps the previous state text.
                if (nStatus == 0) {
                    tv_sd_state.setText(R.string.SD_card_not_inserted);
                } else if (nStatus == 1) {
                    tv_sd_state.setText(R.string.Unformatted);
                } else if (nStatus == 2) {
                    tv_sd_state.setText(R.string.full);
                } else if (nStatus == 3) {
                    tv_sd_state.setText(R.string.Using);
                } else if (nStatus == 4) {
                    tv_sd_state.setText(R.string.free);
                }
                // The used size goes into tv_sd_all and the remaining size into tv_sd_remaining.
                tv_sd_all.setText(String.format("%.2f", usedSize) + "G");
                tv_sd_remaining.setText(String.format("%.2f", mRemaining) + "G");

                tv_AlarmUsedSize.setText(String.format(Locale.getDefault(), "%.2fG", gunUsedSize));
            }
        } else if (nCmd == BizNet.SRC_STORAGE && nPacketType == BizNet.SRC_EX_STORAGE_CMD_FORMAT) {
            // Any format reply ends the progress shown by format(), whether it succeeded or not.
            dismissProgress();
            if (result == 1) {
                // After a successful format the storage query is sent again, so the gauge and
                // sizes show the emptied card.
                int i = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_STORAGE, BizNet.SRC_EX_STORAGE_REFRESH, "");
                Log.d(TAG, "i21: " + i);
                ToastUtil.showShortToastByString(this, getString(R.string.format_success));
            } else {
                ToastUtil.showShortToastByString(this, getString(R.string.format_fail));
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
        switch (v.getId()) {
            case R.id.bt_format:
                // Formatting starts only once the user confirms; cancel just closes the dialog.
                CustomDialog dialog = new CustomDialog(this).setContentText(getString(R.string.format_card))
                        .setConfirmText(android.R.string.ok)
                        .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                            @Override
                            public void onClick(CustomDialog dialog) {
                                MemoryActivity.this.format();
                            }
                        }).setCancelText(android.R.string.cancel);
                dialog.show();
                break;
            case R.id.bt_vod_video:
            case R.id.bt_vod_pic:
                int did = Integer.parseInt(devNum);
                Fragment files;
                if (v.getId() == R.id.bt_vod_pic) {
                    VodPicFragment pictures = VodPicFragment.newInstance(did, devPwd, isGun);
                    // The fragment's data callback replaces this screen's before the fragment is
                    // added, so replies to its list requests reach it.
                    AppManager.getInstance(this).setOnDataEvent(pictures.getOnDataEvent());
                    files = pictures;
                } else {
                    VodVideoFragment videos = VodVideoFragment.newInstance(did, devPwd, isGun);
                    AppManager.getInstance(this).setOnDataEvent(videos.getOnDataEvent());
                    files = videos;
                }
                // The list is laid over the whole content area and put on the back stack, so back
                // removes it and the entry count drops to 0.
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, files).addToBackStack(null).commit();
                break;
            default:
                break;
        }
    }

    private void format() {
        int bizNetAppPushCmd = BizPlayer.BizNetAppPushCmd(Integer.parseInt(devNum), devPwd, "123456", BizNet.SRC_STORAGE, BizNet.SRC_EX_STORAGE_CMD_FORMAT, "");
        Log.d(TAG, "mBizNetAppTcpPushCmd: " + bizNetAppPushCmd);
        // Progress is shown only when the command call returns 0; any other value is just logged
        // and the screen stays as it was.
        if (bizNetAppPushCmd == 0) {
            showProgress(getString(R.string.Formatting), true);
        }
    }

}
