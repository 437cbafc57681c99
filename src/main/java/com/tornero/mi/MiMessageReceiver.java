/*
 * Receives Xiaomi push callbacks, storing the registration id and turning pass-through messages
 * into the same alarm screens as the XG receiver. A pass-through payload is either the alarm JSON
 * itself or an envelope whose "content" field holds it. onReceivePassThroughMessage tells the two
 * apart by checking for a top-level "type". handlePassMessage then adds the device to BizPlayer
 * and, when the phone is idle, opens the bell or generic alarm dialog. Notification arrival,
 * notification clicks and command results are ignored.
 */
package com.tornero.mi;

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
import com.wanshi.player.BizPlayer;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class MiMessageReceiver extends PushMessageReceiver {

    private static final String TAG = "MiMessageReceiver";

    // 透传消息到达客户端时调用。
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        String body = message.getContent();
        // the body carries the device password, so it is not logged
        Log.d(TAG, "PassThroughMessage received");
        JSONObject object = JSON.parseObject(body);
        String msgType = object.getString("type");
        // With no top-level type the alarm JSON is nested. For example,
        // {"content":"{\"type\":\"ALARM_BELL\",...}"} passes the inner string on, while
        // {"type":"ALARM_BELL",...} passes the original body.
        if (msgType == null) {
            body = object.getString("content");
        }
        handlePassMessage(context, body);
    }

    /**
     * Same handling as MessageReceiver.handlePassMessage, but with no ROM check before it. Integer
     * fields missing from the JSON read as 0.
     */
    private void handlePassMessage(Context context, String content) {
        JSONObject jsonObject = JSON.parseObject(content);
        int did = jsonObject.getIntValue("deviceId");
        int isAdmin = jsonObject.getIntValue("isAdmin");
        int cloudSwitch = jsonObject.getIntValue("cloudSwitch");
        String devname = jsonObject.getString("name");
        String devpwd = jsonObject.getString("password");
        String msgType = jsonObject.getString("type");
        String messageId = jsonObject.getString("msgID");
        int key_id = jsonObject.getIntValue("id");


        // The device is registered with its password before the phone-use check, even when no
        // dialog follows.
        BizPlayer.BizNetAppAddDevice(did, devpwd);

        if (!CommonUtils.phoneIsInUse(context)) {
            isInteractive = CommonUtils.wakeUpAndUnlock(context);
            if (msgType.equals("ALARM_BELL")) {
                // This skips the dialog only when ControlActivity is already showing this same
                // device id.
                if ((ControlActivity.isShow && ControlActivity.did != did) || !ControlActivity.isShow) {
                    Intent intent = new Intent(context, AlarmDialogActivity.class);
                    // NEW_TASK is needed because a receiver context has no task of its own;
                    // CLEAR_TOP reuses an existing AlarmDialogActivity.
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

    // 通知消息点击时调用。
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    // 通知消息到达客户端时调用。
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    // 当客户端向服务器发送命令消息后，服务器返回执行结果时调用。
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    // 当客户端向服务器注册后，服务器返回结果时调用。
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        List<String> arguments = message.getCommandArguments();
        // Only the first command argument is used; a null or empty list stores nothing.
        if (arguments != null && arguments.size() >= 1){
            String mRegId = arguments.get(0);
            Log.d(TAG, "token: " + mRegId);
            // The id is kept under "mi_device_token", a separate key from the XG receiver's
            // "device_token".
            PreferenceUtil.getInstance().putShareData("mi_device_token", mRegId);
        }
    }

    /**
     * Carries the wakeUpAndUnlock result within one handlePassMessage call.
     */
    private boolean isInteractive;

}
