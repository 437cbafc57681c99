/*
 * Keeps one process-wide instance that starts the BizPlayer network layer and relays its events to
 * a single OnDataEvent listener. init passes this instance and a log path to BizNetAppInit, then
 * sets the user id from the stored "user_tel" preference. Each OnBizNet* method may log, then
 * forwards its arguments unchanged to the current listener when one is set, and returns 0.
 * OnBizNetAppConnectEvent also updates the isConnect flag read through isConnect().
 */
package com.tornero.biz.customer.http;

import android.content.Context;
import android.util.Log;

import com.tornero.biz.customer.utils.AppConsts;
import com.tornero.biz.customer.utils.PreferenceUtil;
import com.wanshi.player.BizPlayer;

/**
 * App管理类
 */
public class AppManager {

    protected static final String TAG = "MainActivity";
    /**
     * Created lazily by the first getInstance call; later calls return this instance whatever
     * context they pass.
     */
    private static AppManager instance;
    private Context mContext;
    private OnDataEvent mOnDataEvent;
    private boolean isConnect;

    private AppManager(Context context) {
        // Stores the application context so the long-lived singleton does not hold on to an
        // Activity.
        this.mContext = context.getApplicationContext();
    }

    public static AppManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppManager(context);
        }
        return instance;
    }

    /**
     * Only one listener is held: setting a new one replaces the previous one, and null stops all
     * forwarding.
     */
    public void setOnDataEvent(OnDataEvent dataEvent) {
        this.mOnDataEvent = dataEvent;
    }

    /**
     * 初始化和登录应用
     */
    public void init() {
        int ret = BizPlayer.BizNetAppInit(AppConsts.LOG_PATH,this);
        // Falls back to a fixed default when no phone number has been stored.
        String user_tel = PreferenceUtil.getInstance().getShareData("user_tel", "10000000000");
        BizPlayer.BizNetAppSetUid(user_tel);
        Log.i(TAG, "AppManager BizNetAppTcpInit: " + ret + " " + user_tel);
    }

    public int OnBizNetAppNotify(String s, int i, byte[] bytes) {
        Log.i(TAG, "AppManager OnBizNetAppNotify: " + new String(bytes) + " uuid: " + s);
        if (mOnDataEvent != null) {
            mOnDataEvent.OnAppNotify(s, i, bytes);
        }
        return 0;
    }

    public int OnBizNetLanDetect(int devCnt, int pos, String ipv4, int port, String pwd, long did) {

        Log.d(TAG, "AppManager count: " + devCnt
                + " index: " + pos
                + " ipv4: " + ipv4
                + " port: " + port
                + " did: " + did);

        if (mOnDataEvent != null) {
            mOnDataEvent.OnLanDetect(devCnt, pos, ipv4, port, pwd, did);
        }
        return 0;
    }

    public int OnBizNetAppConnectEvent(long did, int chn, int status) {
        // Status 2011 sets the flag to true and 1007 sets it to false. Any other status leaves the
        // flag unchanged but is still forwarded.
        if (status == 2011) {
            setConnect(true);
        }else if (status == 1007) {
            setConnect(false);
        }
        // Both the log line and the forwarding happen only when a listener is set.
        if (mOnDataEvent != null) {
            Log.d(TAG, "AppManager OnBizNetAppConnectEvent status: " + status + " did: " + did + " vod: " + chn);
            mOnDataEvent.OnAppConnectEvent(did, chn, status);
        }
        return 0;
    }

    public int OnBizNetAppRecvData(long did, int chn, int type, byte[] p) {
        if (mOnDataEvent != null) {
            mOnDataEvent.OnAppRecvData(did, chn, type, p);
        }
        return 0;
    }

    public int OnBizNetAppWakeup(long did, int status) {
        Log.d(TAG, "AppManager OnBizNetAppWakeup did: " + did + " status: " + status);
        if (mOnDataEvent != null) {
            mOnDataEvent.OnAppWakeup(did, status);
        }
        return 0;
    }

    public int OnBizNetAppDeviceStatus(long did, int status) {
        Log.d(TAG, "AppManager OnBizNetAppDeviceStatus did: " + did + " status: " + status);
        if (mOnDataEvent != null) {
            mOnDataEvent.OnAppDeviceStatus(did, status);
        }
        return 0;
    }

    public int OnBizNetAppTalk(long did, int type, int status) {
        Log.d(TAG, "AppManager OnBizNetAppTalk did: " + did + " status: " + status);
        if (mOnDataEvent != null) {
            mOnDataEvent.OnAppTalk(did, type, status);
        }
        return 0;
    }

    public boolean isConnect() {
        return isConnect;
    }

    public void setConnect(boolean connect) {
        isConnect = connect;
    }
}
