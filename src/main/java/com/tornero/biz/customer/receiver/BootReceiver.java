/*
 * Broadcast receiver that logs the call and starts AppRunningService for any broadcast it gets,
 * without checking the intent's action.
 */
package com.tornero.biz.customer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tornero.biz.customer.service.AppRunningService;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BootReceiver", "BootReceiver onReceive()");
        /* 启动 AppRunningService */
        Intent serverService = new Intent(context, AppRunningService.class);
        // If the service is already running, this goes through onStartCommand again, which keeps
        // the timer it already has.
        context.startService(serverService);
    }
}
