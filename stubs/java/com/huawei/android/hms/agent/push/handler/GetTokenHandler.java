package com.huawei.android.hms.agent.push.handler;

/**
 * Plain stand-in for the Huawei HMS agent's token callback (the HMS agent can't be had here).
 */
public interface GetTokenHandler {
    void onResult(int rst);
}
