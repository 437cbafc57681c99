package com.huawei.android.hms.agent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;

/**
 * Plain stand-in for the Huawei HMS agent, which can't be had here: there are no Huawei mobile
 * services on this phone, so connecting and asking for a token both answer NO_SERVICE.
 */
public final class HMSAgent {
    /** The result code for "HMS is not on this phone". */
    public static final int NO_SERVICE = -1005;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void connect(Activity activity, final ConnectHandler callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onConnect(NO_SERVICE);
            }
        });
    }

    public static final class Push {
        public static void getToken(final GetTokenHandler callback) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(NO_SERVICE);
                }
            });
        }
    }
}
