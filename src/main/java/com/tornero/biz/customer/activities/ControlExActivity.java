/*
 * Extends ControlActivity with push-to-talk audio, an orientation-dependent layout and buttons
 * that send time and storage commands to the device. The layout parameters of the surface view and
 * the middle layout are captured after the first layout and restored when the screen returns to
 * portrait. Holding the record label streams microphone buffers to the device through BizPlayer.
 * Each command method builds a packet with BizNet.BizNetGenData and pushes it with BizNetAppPush,
 * using did, devPwd and getMyUUID from ControlActivity.
 */
package com.tornero.biz.customer.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tornero.biz.biznet.BizNet;
import com.tornero.biz.customer.R;
import com.tornero.biz.utils.AudioRecoderHandler;
import com.wanshi.player.BizPlayer;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class ControlExActivity extends ControlActivity {

    protected ConstraintLayout container;
    private Group mGroup;

    private ConstraintLayout.LayoutParams preSurfaceLayoutParam;
    private ConstraintLayout.LayoutParams layoutMiddleLayoutParam;
    private ScrollView mScrollView;
    private TextView tvRecord;
    /**
     * Records microphone audio while the record label is held; recording starts on ACTION_DOWN and
     * stops on ACTION_UP or ACTION_CANCEL.
     */
    private AudioRecoderHandler audioRecoderHandler;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioRecoderHandler = new AudioRecoderHandler(this);
        mGroup = findViewById(R.id.group);
        container = findViewById(R.id.container);
        mScrollView = findViewById(R.id.tv_container);
        tvRecord = findViewById(R.id.tv_record);

        // Posting defers the read until the view is laid out, so the saved params are the inflated
        // ones that portrait mode later restores.
        mSurfaceView.post(new Runnable() {
            @Override
            public void run() {
                preSurfaceLayoutParam = (ConstraintLayout.LayoutParams) mSurfaceView.getLayoutParams();
            }
        });

        layout_middle.post(new Runnable() {
            @Override
            public void run() {
                layoutMiddleLayoutParam = (ConstraintLayout.LayoutParams) layout_middle.getLayoutParams();
            }
        });

        tvRecord.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning true for ACTION_DOWN is what makes the view receive the later
                        // UP or CANCEL that stops the recording.
                        handled = true;
                        tvRecord.setPressed(true);

                        audioRecoderHandler.startRecord(new AudioRecoderHandler.AudioRecordingCallback() {


                            @Override
                            public void onRecording(byte[] buffer, int start, int size) {
                                Log.i("ControlActivity", "onRecording: " + Arrays.toString(buffer));

                                // Each recorded buffer goes straight to device did, with zero for
                                // every other numeric argument.
                                BizPlayer.BizMediaSendAudio(did, 0, 0, 0, 0, 0, 0, buffer);

                            }

                            @Override
                            public void onStopRecord() {

                            }
                        });

                        break;
                    case MotionEvent.ACTION_UP:
                    // CANCEL is treated like UP, so a gesture taken over by a parent view still
                    // stops recording.
                    case MotionEvent.ACTION_CANCEL:
                        handled = true;
                        tvRecord.setPressed(false);
                        audioRecoderHandler.stoppRecord();
                        break;
                }
                return handled;
            }
        });

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait puts back the params captured in onCreate. Landscape gives the surface view and
        // the middle layout one shared MATCH_PARENT params object, so both fill the container.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            //竖屏调用回退
            isPortrait = true;
            mSurfaceView.setLayoutParams(preSurfaceLayoutParam);
            layout_middle.setLayoutParams(layoutMiddleLayoutParam);

        } else {
            isPortrait = false;
            ConstraintLayout.LayoutParams constraintLayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
            mSurfaceView.setLayoutParams(constraintLayoutParams);
            layout_middle.setLayoutParams(constraintLayoutParams);
        }
    }

    @Override
    protected void onNewMessage(Message msgHandle) {
        super.onNewMessage(msgHandle);
        // 滚动到最底部
        mScrollView.post(new Runnable() {
            public void run() {
                mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

    }

    private void hiddenExtras(boolean hidden) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            if (!(view instanceof SurfaceView)) {
                if (hidden) {
                    view.setVisibility(View.GONE);
                } else {
                    if (view.getId() == R.id.tv_record) {
                        isTalk = false;
                        return;
                    }
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * * 设置Activity全屏显示。
     */
    private void fullscreen(boolean enable) {
        if (enable) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    public void onWifiList(View view) {
    }

    /**
     * Toggled by pushVoice; while true the record label is visible, otherwise it is INVISIBLE, so
     * it keeps its space in the layout.
     */
    private boolean isTalk;

    public void pushVoice(View view) {
        isTalk = !isTalk;
        tvRecord.setVisibility(isTalk ? View.VISIBLE : View.INVISIBLE);
    }

    public void onTimeGet(View view) {
        // The time request carries no payload: length 0 and null data.
        byte[] data = BizNet.BizNetGenData(0, BizNet.SRC_TIME, BizNet.SRC_EX_GETTIME, 0, 0, null);
        Log.i("TAG", "onTimeGet: " + Arrays.toString(data));
        BizPlayer.BizNetAppPush(did, devPwd, getMyUUID(), 0, data);
    }

    public void onTimeSet(View view) {
        // Device time is set from the phone's current local time, sent as "yyyy-MM-dd HH:mm:ss"
        // text bytes in the default charset.
        String timeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

        byte[] timeData = timeString.getBytes();

        byte[] data = BizNet.BizNetGenData(0, BizNet.SRC_TIME, BizNet.SRC_EX_SETTIME, 0, timeData.length, timeData);

        BizPlayer.BizNetAppPush(did, devPwd, getMyUUID(), 0, data);
    }

    public void onTimeZoneSet(View view) {
        new AlertDialog.Builder(this).setItems(new String[]{"West 11", "West 10", "West 9", "West 8", "West 7",
                        "West 6", "West 5", "West 4", "West 3", "West 2", "West 1", "Mid", "East 1", "East 2",
                        "East 3", "East 4", "East 5", "East 6", "East 7", "East 8", "East 9", "East 10", "East 11",
                        "East-West 12"},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list index maps to an offset by subtracting 11. "West 11" at index 0
                        // sends nTimeZone=-11, "Mid" at 11 sends 0, "East 8" at 19 sends 8 and
                        // "East-West 12" at 23 sends 12.
                        String acData = String.format(Locale.getDefault(), "nTimeZone=%d", which - 11);
                        byte[] acByte = acData.getBytes();
                        byte[] data = BizNet.BizNetGenData(0, BizNet.SRC_TIME, BizNet.SRC_EX_SETTIME_ZONE, 0, acByte.length, acByte);
                        BizPlayer.BizNetAppPush(did, devPwd, getMyUUID(), 0, data);
                    }
                }).setCancelable(true).show();
    }

    public void onTimeFormateSet(View view) {
        // Always sends nTimeFormat=1; the user cannot pick another value here.
        String acData = String.format(Locale.getDefault(), "nTimeFormat=%d", 1);
        byte[] acByte = acData.getBytes();
        byte[] data = BizNet.BizNetGenData(0, BizNet.SRC_TIME, BizNet.SRC_EX_SETTIME_FORMAT, 0, acByte.length, acByte);
        BizPlayer.BizNetAppPush(did, devPwd, getMyUUID(), 0, data);
    }

    public void onTimingSwitch(View view) {
        // Always sends bSntp=1; the value is fixed.
        String acData = String.format(Locale.getDefault(), "bSntp=%d", 1);
        byte[] acByte = acData.getBytes();
        byte[] data = BizNet.BizNetGenData(0, BizNet.SRC_TIME, BizNet.SRC_EX_SETTIME_SNTP, 0, acByte.length, acByte);
        BizPlayer.BizNetAppPush(did, devPwd, getMyUUID(), 0, data);
    }

    public void onSDFormate(View view) {
        // The storage format command carries no payload, like the time request.
        byte[] data = BizNet.BizNetGenData(0, BizNet.SRC_STORAGE, BizNet.SRC_EX_STORAGE_CMD_FORMAT, 0, 0, null);
        BizPlayer.BizNetAppPush(did, devPwd, getMyUUID(), 0, data);
    }

}
