/*
 * Runs a background check that can close the link for the current did while the app stays in the
 * background. onStartCommand creates one Timer whose task first runs after 500 ms and then every
 * 10 s. Each run reads CURRENT_DID from PreferenceUtil. When the did is positive, the run raises
 * count if Utilities.isBackground reports background, and lowers it otherwise, never below zero.
 * Once count reaches 2, BizPlayer.BizNetAppClose is called with that did. onDestroy cancels the
 * timer.
 */
package com.tornero.biz.customer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.tornero.biz.customer.utils.PreferenceUtil;
import com.tornero.biz.customer.utils.Utilities;
import com.wanshi.player.BizPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class AppRunningService extends Service {
    protected static final String TAG = "AppRunningService";
    /**
     * Updated only on the Timer thread. It holds background runs minus foreground runs, floored at
     * 0. Example: background, background gives 2 and a close call, then one foreground run drops
     * it to 1.
     */
    int count = 0;
    private Timer timer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The default 0 means no did is stored, so the whole run is skipped and count
                // stays as it was.
                int did = PreferenceUtil.getInstance().getIntShareData("CURRENT_DID", 0);
                Log.i(TAG, "did：" + did);
                if (did > 0) {
                    if (Utilities.isBackground(AppRunningService.this)) {
                        Log.i(TAG, "isBackground：true");
                        count++;
                        Log.i(TAG, "isBackground：true  count：" + count);
                        // Count keeps rising while the app stays in the background, so runs 2, 3,
                        // 4 in a row each call BizNetAppClose again.
                        if (count >= 2) {
                            int mBizNetAppTcpClose = BizPlayer.BizNetAppClose(did);
                            Log.i(TAG, "断开连接mBizNetAppTcpClose: " + mBizNetAppTcpClose);
                        }
                    } else {
                        Log.i(TAG, "isBackground：false  count：" + count);
                        count--;
                        if (count <0){
                            count = 0;
                        }
                    }
                }
            }
        };

        // One timer for the service: a later start, such as another broadcast reaching the
        // receiver, keeps the running one.
        if (timer == null) {
            timer = new Timer();
            // Fixed-delay schedule: the first run comes after 500 ms, then runs follow 10,000 ms
            // apart on the Timer's own thread.
            timer.schedule(task, 500, 10 *
                    1000);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is meant to be started only; any bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
