/*
 * Receives Tencent XG push callbacks: registration, unregistration and tag results are logged, a
 * successful registration stores the device token, and pass-through messages become alarm screens.
 * A pass-through message's custom content holds a JSON "body" string. handlePassMessage parses
 * that body into device id, name, password, type and message ids, then adds the device to
 * BizPlayer. When the phone is not in use, it wakes the screen and opens AlarmDialogActivity for
 * doorbell alarms or AlarmDialog2Activity for other types. The isInteractive field only carries
 * the wake result from one step of handlePassMessage to the next.
 */
package com.tornero.biz.customer.xgpush;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.activities.AlarmDialog2Activity;
import com.tornero.biz.customer.activities.AlarmDialogActivity;
import com.tornero.biz.customer.activities.ControlActivity;
import com.tornero.biz.customer.utils.CommonUtils;
import com.tornero.biz.customer.utils.PreferenceUtil;
import com.tornero.biz.customer.utils.Rom;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.wanshi.player.BizPlayer;

/**
 * 自定义消息接收器
 */
public class MessageReceiver extends XGPushBaseReceiver {

    protected static final String TAG = "MessageReceiver";

    // 通知展示
    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt) {
    }

    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        // Callbacks that arrive without a context are ignored, so nothing is logged for them.
        if (context == null) {
            return;
        }
        String text = "";
        // Each result callback turns errorCode into a log line by comparing it with SUCCESS; any
        // other code is appended so the log shows which one.
        if (errorCode == XGPushBaseReceiver.SUCCESS) {
            text = "反注册成功";
        } else {
            text = "反注册失败" + errorCode;
        }
        Log.d(TAG, text);
    }

    // 设置标签的回调
    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == XGPushBaseReceiver.SUCCESS) {
            text = "\"" + tagName + "\"设置成功";
        } else {
            text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
        }
        Log.d(TAG, text);
    }

    // 删除标签的回调
    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == XGPushBaseReceiver.SUCCESS) {
            text = "\"" + tagName + "\"删除成功";
        } else {
            text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
        }
        Log.d(TAG, text);
    }

    // 通知点击的回调
    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {
    }

	// 注册结果的回调
    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {
        // A missing context or result makes the callback a no-op, since the token is read from
        // message below.
        if (context == null || message == null) {
            return;
        }
        String text = "";
        if (errorCode == XGPushBaseReceiver.SUCCESS) {
            text = "注册成功:" + message;
            String deviceToken = message.getToken();
            // The token is kept in shared preferences under "device_token"; a later successful
            // registration overwrites it.
            PreferenceUtil.getInstance().putShareData("device_token", deviceToken);
        } else {
            text = "注册失败:" + message;
        }
        Log.d(TAG, text);
    }

    // 消息透传的回调
    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        Log.d(TAG, "onTextMessage: " + message);
        // On devices that Rom identifies as EMUI or MIUI, pass-through messages reaching this
        // receiver are only logged.
        if (!Rom.isEmui() && !Rom.isMiui()) {
            handlePassMessage(context, message.getCustomContent());
        }
    }

    private void handlePassMessage(Context context, String custom) {
        // The custom content is a JSON envelope whose "body" field is itself a JSON string, so
        // parsing happens twice: once for the envelope here and once for the payload below.
        String body = JSON.parseObject(custom).getString("body");
        // the body carries the device password, so it is not logged
        Log.d(TAG, "body_" + TAG + " received");
        JSONObject jsonObject = JSON.parseObject(body);
        // getIntValue yields 0 for a missing field, so an absent deviceId is treated as device 0.
        int did = jsonObject.getIntValue("deviceId");
        int isAdmin = jsonObject.getIntValue("isAdmin");
        int cloudSwitch = jsonObject.getIntValue("cloudSwitch");
        String devname = jsonObject.getString("name");
        String devpwd = jsonObject.getString("password");
        String msgType = jsonObject.getString("type");
        String messageId = jsonObject.getString("msgID");
        int key_id = jsonObject.getIntValue("id");


        // The device is added to BizPlayer with its password before the phone-use check, so this
        // happens even when no dialog is shown.
        BizPlayer.BizNetAppAddDevice(did, devpwd);

        // Nothing is shown while CommonUtils reports the phone as in use.
        if (!CommonUtils.phoneIsInUse(context)) {
            // The wake result is stored before branching; only the non-bell branch reads it.
            isInteractive = CommonUtils.wakeUpAndUnlock(context);
            if (msgType.equals("ALARM_BELL")) {
                // Same as: ControlActivity is not showing, or it shows another device. For
                // example, with ControlActivity showing device 5, a bell for device 5 opens no
                // dialog, but a bell for device 7 does.
                if ((ControlActivity.isShow && ControlActivity.did != did) || !ControlActivity.isShow) {
                    Intent intent = new Intent(context, AlarmDialogActivity.class);
                    // NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP
                    // brings an existing AlarmDialogActivity forward and removes the activities
                    // above it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("devNum", did);
                    intent.putExtra("devName", devname);
                    intent.putExtra("devPwd", devpwd);
                    intent.putExtra("id", key_id);
                    intent.putExtra("msgID", messageId);
                    intent.putExtra("isAdmin", isAdmin);
                    intent.putExtra("cloudSwitch", cloudSwitch);
                    context.startActivity(intent);
                }
            } else if (!isInteractive) {
                Intent i = new Intent(context, AlarmDialog2Activity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("devNum", did);
                i.putExtra("devName", devname);
                i.putExtra("devPwd", devpwd);
                i.putExtra("id", key_id);
                i.putExtra("msgID", messageId);
                i.putExtra("isAdmin", isAdmin);
                i.putExtra("cloudSwitch", cloudSwitch);
                i.putExtra("type", msgType);
                context.startActivity(i);
            }
        }
    }

    /**
     * Holds the last wakeUpAndUnlock result; it is set and read within a single handlePassMessage
     * call.
     */
    private boolean isInteractive;
}
