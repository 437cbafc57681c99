package com.tencent.mm.opensdk.modelbase;

/**
 * Stand-in for the WeChat SDK's request base (the WeChat SDK's sign-in and pay can't be had here).
 */
public abstract class BaseReq {
}
