/*
 * Event object posted on the app's RxBus. It carries an int type code taken from the TYPE_
 * constants, plus optional payloads: an int array, a string, or both. Each constructor sets only
 * the fields it is given, so the getters for the other payloads return null. The array is stored
 * and returned as the same reference the poster passed in.
 */
package com.tornero.biz.customer.event;

public class DataBeanEvent {

    public final static int TYPE_TOKEN_EXPIRED = 10001;//token过期
    public final static int TYPE_TOKEN_REVALID = 10002;//token重新有效了，继续请求之前没有完成的

    public final static int TYPE_NETWORK_AVAILABLE = 10003;//网络可用
    public final static int TYPE_NETWORK_UNAVAILABLE = 10004;//网络不可用

    public final static int TYPE_WIFI_CONNECTED = 10005;//Wi-Fi连接成功
    public final static int TYPE_DEVICE_LIST_REFRESH = 10006;//刷新设备列表

    public final static int TYPE_ORDER_LIST_REFRESH = 10007;//刷新订单列表

    /**
     * Shares its digits with TYPE_ORDER_LIST_REFRESH but is a separate value, so a subscriber must
     * test for each code on its own.
     */
    public final static int TYPE_ORDER_LIST_REFRESH2 = 100071;//刷新订单列表

    public final static int TYPE_NEW_NOTIFICATION = 10008;//新推送消息
    public final static int TYPE_CART_LIST_REFRESH = 10009;//刷新购物车列表

    public final static int TYPE_ORDERDRAWBACK_LIST_REFRESH = 10010;//售后列表


    public final static int TYPE_DEVICE_SINGLE_DOUBLE = 10011;//单\双摄像头

    public final static int TYPE_LOGOUT = 10012;//退出

    public final static int TYPE_CLOUD_SWITCH = 10013;//切换到云端模式

    public final static int TYPE_REFRESH_MEDIA_CLOUD = 10014;//刷新云端媒体

    public final static int TYPE_REFRESH_MEDIA_LOCAL = 10015;//刷新本地媒体

    public final static int TYPE_CONNECT_DEVICE = 10016;//连接设备

    public final static int TYPE_REFRESH_MSG = 10017;//刷新云端媒体消息

    public final static int TYPE_REFRESH_NO_DISTURB = 10018;//刷新免打扰



    private int msgType;
    private int[] msgData;

    private String msgStringData;



    public DataBeanEvent(int msgType){
        this.msgType = msgType;
    }

    public DataBeanEvent(int msgType, int[] msgData){
        this.msgType = msgType;
        this.msgData = msgData;
    }

    /**
     * The string goes into msgStringData, not msgData, so getMsgData() stays null for events built
     * this way.
     */
    public DataBeanEvent(int msgType, String msgData){
        this.msgType = msgType;
       msgStringData = msgData;
    }

    public DataBeanEvent(int msgType,String  StrData, int[] msgData){
        this.msgType = msgType;
        msgStringData = StrData;
        this.msgData = msgData;
    }


    public String getMsgStringData() {
        return msgStringData;
    }

    public int getMsgType() {
        return msgType;
    }

    public int[] getMsgData() {
        return msgData;
    }
}
