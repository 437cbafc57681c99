/*
 * All camera work goes through the static BizPlayer calls and the single data listener that
 * AppManager holds. onCreate registers that listener, initialises the player, parses the camera
 * number and connects, and onResume registers the listener again. SDK callbacks become Handler
 * messages, so onNewMessage updates the views on the main thread. The static did and isShow are
 * written here for other screens to read. onDestroy closes the connection and finalises the
 * player.
 */
package com.tornero.biz.customer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.http.AppManager;
import com.tornero.biz.customer.http.OnDataEvent;
import com.wanshi.player.BizPlayer;

import java.util.UUID;

/**
 * Live view of one camera: connects it through BizPlayer when the screen is created and closes it
 * when the screen goes, gives the player the video surface, and shows the connection state and
 * every answer of the camera in the log view. ControlExActivity adds talk, rotation and the raw
 * commands.
 */
public class ControlActivity extends BaseActivity {
    protected static final String TAG = "ControlActivity";

    /**
     * Read by the push receivers and ConvertActivity: whether a live view is on screen, and of
     * which camera.
     */
    public static boolean isShow;
    /**
     * Parsed from the "devNum" extra in onCreate; it stays 0 when that text is not a whole number,
     * and onDestroy skips the close call when it is 0.
     */
    public static int did;

    protected String devPwd;
    /** True in portrait. */
    protected boolean isPortrait = true;
    protected SurfaceView mSurfaceView;
    protected View layout_middle;

    private String devName;
    private TextView tv_status;
    private TextView tv_log;
    /**
     * Made once per screen instance and handed to subclasses through getMyUUID.
     */
    private final String myUUID = UUID.randomUUID().toString();

    /**
     * SDK callbacks arrive on the SDK's thread; they are passed to the main thread as messages:
     * 123 the notify text, 10 a connect event (status in arg1, channel in arg2).
     */
    private OnDataEvent mOnDataEvent = new OnDataEvent() {
        @Override
        public void OnAppNotify(String uuid, int code, byte[] data) {
            Message msg = new Message();
            msg.what = 123;
            // The notify bytes are decoded with the platform's default charset. The uuid and code
            // arguments are not passed on.
            msg.obj = new String(data);
            handler.sendMessage(msg);
        }

        @Override
        public void OnLanDetect(int count, int index, String ipv4, int port, String pwd, long did) {

        }

        @Override
        public void OnAppConnectEvent(long did, int chn, int status) {
            Message msg = new Message();
            msg.what = 10;
            // The camera id from the callback is dropped; only the status and the channel travel
            // in the message.
            msg.arg1 = status;
            msg.arg2 = chn;
            handler.sendMessage(msg);
        }

        @Override
        public void OnAppRecvData(long did, int chn, int type, byte[] data) {

        }

        @Override
        public void OnAppWakeup(long did, int status) {

        }

        @Override
        public void OnAppDeviceStatus(long did, int status) {

        }

        @Override
        public void OnAppTalk(long did, int type, int status) {

        }
    };

    /**
     * A Handler built without a Looper is bound to the thread that creates the activity, which is
     * the main thread, so onNewMessage can touch the views.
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
        setContentView(R.layout.activity_control);
        // devNum is the camera number as text. When there is no devName extra, it is also the name
        // shown above the status.
        String devNum = getIntent().getStringExtra("devNum");
        devPwd = getIntent().getStringExtra("devPwd");
        devName = getIntent().getStringExtra("devName");
        if (TextUtils.isEmpty(devName)) {
            devName = devNum;
        }
        mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        layout_middle = findViewById(R.id.layout_middle);
        tv_status = (TextView) findViewById(R.id.tv_status);
        tv_log = (TextView) findViewById(R.id.tv_log);

        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The player draws into the surface only while the surface exists: it comes to the
                // foreground with the new surface here and goes to the background when the surface
                // is destroyed.
                BizPlayer.BizPlayerForeground(holder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                BizPlayer.BizPlayerBackground();
            }
        });

        // The listener is set before the connect call, so connect events from this attempt reach
        // this screen.
        AppManager.getInstance(this).setOnDataEvent(mOnDataEvent);
        BizPlayer.BizPlayerInit(15);
        try {
            // For example, "12345" gives did 12345. "abc", or a number beyond the int range,
            // throws instead: did becomes 0, the status shows a failure, a log line is added, and
            // no connect is attempted.
            did = Integer.parseInt(devNum);
        } catch (NumberFormatException e) {
            did = 0;
            showStatus(R.string.device_connect_failed);
            appendLog(getString(R.string.control_bad_id, devNum));
            return;
        }
        showStatus(R.string.control_connecting);
        int ret = BizPlayer.BizNetAppConnect(did, devPwd);
        Log.d(TAG, "BizNetAppConnect: " + ret + " did: " + did);
        // Only a non-zero return is treated as a failure here; later progress arrives as connect
        // events in onNewMessage.
        if (ret != 0) {
            showStatus(R.string.device_connect_failed);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // isShow is true from onStart to onStop, that is, while this screen is visible.
        isShow = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another screen may have taken the single listener meanwhile.
        AppManager.getInstance(this).setOnDataEvent(mOnDataEvent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        isShow = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued messages are dropped first, so no late callback updates the views of a destroyed
        // screen.
        handler.removeCallbacksAndMessages(null);
        if (did != 0) {
            Log.d(TAG, "BizNetAppClose: " + BizPlayer.BizNetAppClose(did));
        }
        // This pairs with BizPlayerInit in onCreate and runs even when no connection was opened.
        BizPlayer.BizPlayerFinalize();
    }

    /** The camera's SD-card recordings: VodActivity takes this screen's did and devPwd. */
    public void onPlayback(View view) {
        startActivity(new Intent(this, VodActivity.class).putExtra("did", did).putExtra("devPwd", devPwd));
    }

    protected String getMyUUID() {
        return myUUID;
    }

    protected void onNewMessage(Message msg) {
        switch (msg.what) {
            case 10:
                // Only events for channel 0 change the status or reach the log.
                if (msg.arg2 == 0) {
                    int status = msg.arg1;
                    // Status codes are grouped into connected, failed, disconnected and offline
                    // texts. Any other code leaves the status text unchanged but is still logged.
                    // For example, 1007 shows the disconnected text and logs a line containing
                    // 1007.
                    if (status == 2011 || status == 1002 || status == 1010 || status == 2012) {
                        showStatus(R.string.device_connection_succeeded);
                    } else if (status == 1006 || status == 2007) {
                        showStatus(R.string.device_connect_failed);
                    } else if (status == 1007) {
                        showStatus(R.string.device_disconnected);
                    } else if (status == 2014) {
                        showStatus(R.string.Device_not_online);
                    }
                    appendLog(getString(R.string.control_connect_event, status));
                }
                break;
            case 123:
                appendLog((String) msg.obj);
                break;
            default:
                break;
        }
    }

    private void showStatus(int strId) {
        // The status always shows two lines: the device name, then the state.
        tv_status.setText(devName + "\n" + getString(strId));
    }

    private void appendLog(String line) {
        tv_log.append(line + "\n");
    }
}
