package com.tencent.mm.opensdk.modelbase;

/**
 * Stand-in for the WeChat SDK's answer base: errCode 0 is success, -2 means the user cancelled.
 */
public abstract class BaseResp {
    public static final int ERR_OK = 0;
    public int errCode;
}
