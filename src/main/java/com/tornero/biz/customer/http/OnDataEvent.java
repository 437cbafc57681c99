/*
 * Callback contract through which AppManager passes each player event to one listener, matching
 * its OnBizNet* methods argument for argument but without return values.
 */
package com.tornero.biz.customer.http;

public interface OnDataEvent {
    void OnAppNotify(String s, int i, byte[] bytes);
    void OnLanDetect(int devCnt, int pos, String ipv4, int port, String pwd, long did);
    void OnAppConnectEvent(long did, int chn, int status);
    void OnAppRecvData(long did, int chn, int type, byte[] p);
    void OnAppWakeup(long did, int status);
    void OnAppDeviceStatus(long did, int status);
    void OnAppTalk(long did, int type, int status);
}
