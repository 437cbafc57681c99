/*
 * Starts XG push registration and records in preferences whether the app has asked to be
 * registered.
 */
package com.tornero.biz.customer.xgpush;

import android.content.Context;

import com.tornero.biz.customer.utils.PreferenceUtil;
import com.tencent.android.tpush.XGPushManager;

public class PushUtil {

    public static void registerPush(Context context) {
        // The flag is set before the request, so it reads true even if registration later fails.
        PreferenceUtil.getInstance().putBooleanShareData("key_push_register", true);
        XGPushManager.registerPush(context);
    }

    public static void unResisterPush(Context context) {
        // Only the stored flag changes here.
        PreferenceUtil.getInstance().putBooleanShareData("key_push_register", false);
    }

}
