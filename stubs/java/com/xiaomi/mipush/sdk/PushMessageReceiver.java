package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Stand-in for the Xiaomi push SDK's receiver base, which can't be had here. A push reaches the
 * app as a broadcast, which this base turns into its callback: ACTION_RECEIVE_MESSAGE (extra
 * "content") into onReceivePassThroughMessage, ACTION_REGISTER_RESULT (extra "regId") into
 * onReceiveRegisterResult.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String ACTION_REGISTER_RESULT = "com.xiaomi.mipush.REGISTER_RESULT";

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
            onReceivePassThroughMessage(context, new MiPushMessage(intent.getStringExtra("content")));
        } else if (ACTION_REGISTER_RESULT.equals(intent.getAction())) {
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(intent.getStringExtra("regId"));
            onReceiveRegisterResult(context, new MiPushCommandMessage(arguments));
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
