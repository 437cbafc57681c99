package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the XG push SDK's manager, which can't be had here. Registering gives this install
 * a token of its own (made once, then kept) and hands it to the app's push receiver as the SDK
 * would, through an ACTION_REGISTER_RESULT broadcast.
 */
public class XGPushManager {

    public static void registerPush(Context context) {
        SharedPreferences sp = context.getSharedPreferences("xg_push_stand_in", Context.MODE_PRIVATE);
        String token = sp.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("token", token).apply();
        }
        context.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_REGISTER_RESULT)
                .setPackage(context.getPackageName())
                .putExtra("errorCode", XGPushBaseReceiver.SUCCESS)
                .putExtra("token", token));
    }
}
