/*
 * Handles a deep-link Uri opened from another app by reading its "type" and "body" query
 * parameters. When type matches "ControlExActivity" (ignoring case), body is parsed as JSON and
 * BizPlayer.BizNetAppAddDevice is called with the device id and password. It then closes
 * AlarmDialogActivity by name through MainApplication and opens either CloudBuyActivity or
 * ControlExActivity. The activity never stays on screen: it finishes at the end of onCreate on
 * every path.
 */
package com.tornero.biz.customer.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.utils.ToastUtil;
import com.wanshi.player.BizPlayer;

/**
 * 类说明：负责将其他第三方app中的跳转链接转到当前app的制定页面
 */
public class ConvertActivity extends AppCompatActivity{

    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convert);

        Intent intent = getIntent();

        Uri data = intent.getData();
        // A launch without a Uri skips all parsing and only finishes.
        if(null != data){

            data.toString();
            String type = data.getQueryParameter("type");
            String body = data.getQueryParameter("body");
            Log.d(TAG,"body_ConvertActivity: " + body);


            if("ControlExActivity".equalsIgnoreCase(type)){
                try {

                    // A malformed or missing body, or any failure in the calls below, lands in the
                    // catch and only shows the network-failure toast.
                    JSONObject jsonObject = JSON.parseObject(body);
                    // fastjson's getIntValue yields 0 for absent keys, so a body without isAdmin
                    // is treated as a non-admin.
                    int id = jsonObject.getIntValue("id");
                    String msgID = jsonObject.getString("msgID");
                    int did = jsonObject.getIntValue("deviceId");
                    int isAdmin = jsonObject.getIntValue("isAdmin");
                    int cloudSwitch = jsonObject.getIntValue("cloudSwitch");
                    String name = jsonObject.getString("name");
                    String password = jsonObject.getString("password");
                    String alarm_type = jsonObject.getString("type");

                    BizPlayer.BizNetAppAddDevice(did,password);

                    MainApplication.getInstance().finishByName(AlarmDialogActivity.class.getName());

                    // Cloud expiry alerts go to the purchase screen only for admins; for example
                    // isAdmin 0 with type CLOUD_EXPIRE falls through to the next branch.
                    if (isAdmin ==1 && ("CLOUD_EXPIRE".equals(alarm_type) || "CLOUD_ALMOST_EXPIRE".equals(alarm_type))) {

                        Intent cloudIntent = new Intent(ConvertActivity.this, CloudBuyActivity.class);
                        cloudIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        cloudIntent.putExtra("devNum", String.valueOf(did));
                        cloudIntent.putExtra("devPwd", password);
                        startActivity(cloudIntent);
                    }else if ((ControlActivity.isShow && ControlActivity.did != did) || !ControlActivity.isShow ) {

                        // This branch runs unless ControlActivity.isShow is true and
                        // ControlActivity.did equals did, so a ControlActivity already showing the
                        // same device is left alone.
                        Log.d(TAG, "body_ConvertActivity--->ControlExActivity");
                        Intent mIntent = new Intent(ConvertActivity.this, ControlExActivity.class);
                        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mIntent.putExtra("devName", name);
                        mIntent.putExtra("devNum", String.valueOf(did));
                        mIntent.putExtra("devPwd", password);
                        mIntent.putExtra("isAdmin",isAdmin);
                        mIntent.putExtra("cloudSwitch",cloudSwitch);
                        mIntent.putExtra("id",id);
                        mIntent.putExtra("msgID",msgID);
                        startActivity(mIntent);
                    }

                }catch (Exception e){
                    ToastUtil.showShortToastByString(ConvertActivity.this, getString(R.string.hint_fail_network_request));
                }
            }
        }
        // Runs after every branch, including the catch.
        finish();
    }
}
