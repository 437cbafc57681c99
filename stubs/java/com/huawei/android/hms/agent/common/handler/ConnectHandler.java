package com.huawei.android.hms.agent.common.handler;

/**
 * Plain stand-in for the Huawei HMS agent's connect callback (the HMS agent can't be had here).
 */
public interface ConnectHandler {
    void onConnect(int rst);
}
