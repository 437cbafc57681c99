package com.vivo.push;

import android.content.Context;

/**
 * Plain stand-in for the vivo push client, which can't be had here: this phone is no vivo phone,
 * so push through vivo is not supported.
 */
public class PushClient {
    private static final PushClient instance = new PushClient();

    public static PushClient getInstance(Context context) {
        return instance;
    }

    public boolean isSupport() {
        return false;
    }
}
