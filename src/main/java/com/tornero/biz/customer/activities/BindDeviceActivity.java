/*
 * Lets the user pick one of six ways to add a device and passes the outcome back to whichever
 * screen opened this one. Four options open another screen with request code 529, and a RESULT_OK
 * from any of them is handed straight up through setResult before this screen finishes. The
 * direct-connect option replaces this screen instead. The scan option opens CapturesPage with
 * REQUEST_CODE, and its text goes either to dealResult, which reads device credentials and posts
 * them through addDev, or to requestShareToQrCode for a share code. Both network calls keep their
 * subscription in mSubscription, which onDestroy cancels.
 */
package com.tornero.biz.customer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.entities.DeviceInfo;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.PreferenceUtil;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.ToastUtil;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BindDeviceActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Request code for the QR scanner. It differs from 529, which tags every other child screen,
     * so onActivityResult can tell a scan apart from a finished add flow.
     */
    private static final int REQUEST_CODE = 0x3EA;

    /**
     * Holds the subscription of whichever network request started last, so onDestroy can cancel it
     * if it is still running.
     */
    private Subscription mSubscription;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_device);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Clears the default action-bar title so only the custom title TextView shows text.
        setTitle("");
        TextView mTitle = findViewById(R.id.title);
        mTitle.setText(R.string.add_new_dev);

        //back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        init();
    }



    @Override
    public boolean onSupportNavigateUp() {
        // Finishes without setting a result, so the caller receives the default cancelled result.
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Points every option row at this activity's onClick, which branches on the view id.
     */
    private void init(){
        RelativeLayout layout_search = findViewById(R.id.layout_search);
        RelativeLayout layout_scan = findViewById(R.id.layout_scan);
        RelativeLayout layout_account_pwd = findViewById(R.id.layout_account_pwd);
        RelativeLayout layout_pre_config = findViewById(R.id.layout_pre_config);
        RelativeLayout layout_account_5g = findViewById(R.id.layout_account_5g);
        RelativeLayout layout_direct_connect = findViewById(R.id.layout_direct_connect);

        layout_search.setOnClickListener(this);
        layout_scan.setOnClickListener(this);
        layout_account_pwd.setOnClickListener(this);
        layout_pre_config.setOnClickListener(this);
        layout_account_5g.setOnClickListener(this);
        layout_direct_connect.setOnClickListener(this);
    }



    @Override
    public void onClick(View v) {
        // One shared intent serves the cases that only need a target class; the scan case builds
        // its own.
        Intent intent = new Intent();
        switch (v.getId()){
            case R.id.layout_search:
                intent.setClass(this,SearchAddDevActivity.class);
                // 529 marks a child whose RESULT_OK is forwarded to this screen's caller in
                // onActivityResult.
                startActivityForResult(intent,529);
                break;
            case R.id.layout_scan:
                Intent qrcode = new Intent(BindDeviceActivity.this,CapturesPage.class);
                startActivityForResult(qrcode,REQUEST_CODE);
                break;
            case R.id.layout_account_pwd:
                intent.setClass(this,DevAddActivity.class);
                startActivityForResult(intent,529);
                break;
            case R.id.layout_pre_config:
                intent.setClass(this,PreConfigActivity.class);
                // Both pre-config rows open the same screen. They differ only in the support_wifi
                // preference written before launch: 0 here, 1 for the 5G row.
                PreferenceUtil.getInstance().putIntShareData("support_wifi",0);
                startActivityForResult(intent,529);
                break;
            case R.id.layout_account_5g:
                intent.setClass(this,PreConfigActivity.class);
                PreferenceUtil.getInstance().putIntShareData("support_wifi",1);
                startActivityForResult(intent,529);
                break;
            case R.id.layout_direct_connect:
                intent.setClass(this,DevDirectActivity.class);
                // Started without a request code, and this screen finishes at once, so nothing
                // from this flow comes back through onActivityResult.
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The scanner reports through extras. result_type 1 carries decoded text in result_string,
        // 2 means decoding failed, and other values are ignored.
        switch(requestCode) {
            case REQUEST_CODE:
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle == null) {
                        return;
                    }
                    if (bundle.getInt("result_type") == 1) {
                        String result = bundle.getString("result_string");
                        // Text containing DEVICEID is treated as device credentials, and text
                        // starting with dowell as a share code; anything else gets the
                        // invalid-code toast. The DEVICEID check runs first, so text matching both
                        // goes to dealResult.
                        if (result.contains("DEVICEID")) {
                            dealResult(result);
                        } else if (result.startsWith("dowell")) {
                            //扫描二维码共享
                            requestShareToQrCode(result);
                        } else {
                            ToastUtil.showShortToastByString(this,"无效二维码");
                        }

                    } else if (bundle.getInt("result_type") == 2) {
                        ToastUtil.showShortToastByString(this,"解析二维码失败");
                    }

                }
                break;
            case 529:
                // Any other result from a 529 child, such as a cancel, leaves this screen open so
                // the user can pick another option.
                if(resultCode == Activity.RESULT_OK){
                    // Passes the child's intent on unchanged, so whatever extras the child set
                    // reach this screen's caller.
                    setResult(resultCode,data);
                    finish();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends the scanned text as verifyCode to bindDeviceVerify and acts on the response's code
     * field. The progress dialog closes on completion or on error, and only onNext handles the
     * outcome.
     */
    private void requestShareToQrCode(String verifyCode) {
        showProgress(getString(R.string.loading), false);
        JSONObject obj = new JSONObject();
        obj.put("verifyCode", verifyCode);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), obj.toString());
        // The request runs on a new thread and its callbacks come back on the main thread, where
        // toasts and finish can run.
        mSubscription = DiicipHttp.getInstance().getNormalService().bindDeviceVerify(body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        dismissProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject obj = JSON.parseObject(s);
                        int code = obj.getIntValue("code");
                        // Code 0 ends this screen with RESULT_OK and an empty intent, so the
                        // caller gets no DeviceInfo. Code 1000 posts a token-expired event on
                        // RxBus for other listeners. Any unlisted code shows the server's msg
                        // text.
                        switch (code) {
                            case 0:
                                ToastUtil.showShortToast(BindDeviceActivity.this,R.string.share_success2);
                                Intent intent = new Intent();
                                setResult(Activity.RESULT_OK,intent);
                                finish();
                                break;
                            case 1021:
                                ToastUtil.showShortToastByString(BindDeviceActivity.this,getString(R.string.device_not_exist));
                                break;
                            case 1022:
                                ToastUtil.showShortToastByString(BindDeviceActivity.this,getString(R.string.barcode_invalid));
                                break;
                            case 1000:
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            case 500:
                                ToastUtil.showShortToastByString(BindDeviceActivity.this,getString(R.string.server_error));
                                break;
                            default:
                                ToastUtil.showShortToastByString(BindDeviceActivity.this,obj.getString("msg"));
                                break;

                        }
                    }
                });
    }

    /**
     * Expects a JSON object with DEVICEID and DEVICEPWD. The device id is also used as the device
     * name. Text that is not a JSON object is refused as an invalid code.
     */
    private void dealResult(String result) {
        JSONObject object;
        try {
            object = JSON.parseObject(result);
        } catch (JSONException e) {
            ToastUtil.showShortToastByString(this,"无效二维码");
            return;
        }
        // For example, {"DEVICEID":"A1","DEVICEPWD":"p"} gives did A1, pwd p and name A1. A key
        // that is absent gives null from getString.
        final String did = object.getString("DEVICEID");
        final String pwd = object.getString("DEVICEPWD");

        addDev(did, pwd, did);
    }

    //添加设备
    private void addDev(final String did, final String pwd, final String name) {
        // Posts name, did and password as JSON to addDev. On code 0 it builds a DeviceInfo from
        // the same three values and returns it to the caller as the DeviceInfo extra with
        // RESULT_OK.
        showProgress((getResources().getString(R.string.loading)), true);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name",name);
        jsonObject.put("did",did);
        jsonObject.put("password",pwd);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
                mSubscription = DiicipHttp.getInstance().getNormalService().addDev(body)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<String>() {
                            @Override
                            public void onCompleted() {
                                dismissProgress();
                            }

                            @Override
                            public void onError(Throwable e) {
                                dismissProgress();
                            }

                            @Override
                            public void onNext(String jsonString) {
                                // Only the listed codes give feedback. Any other code just lets
                                // the dialog close and leaves the screen open with no message.
                                int code = JSON.parseObject(jsonString).getInteger("code");
                                if (code == 0) {
                                    ToastUtil.showShortToast(BindDeviceActivity.this,R.string.add_dev_lan_success);
                                    Intent intent = new Intent();
                                    DeviceInfo deviceInfo = new DeviceInfo();
                                    deviceInfo.setDid(did);
                                    deviceInfo.setName(name);
                                    deviceInfo.setPassword(pwd);
                                    // The online and admin flags are set locally to 1, not read
                                    // from the response.
                                    deviceInfo.setIsOnline(1);
                                    deviceInfo.setIsAdmin(1);
                                    intent.putExtra("DeviceInfo",deviceInfo);
                                    setResult(Activity.RESULT_OK,intent);
                                    finish();
                                } else if(code == 1000){
                                    // Token expiry is broadcast on RxBus instead of being handled
                                    // here, and this screen stays open.
                                    RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));

                                } else if(code == 1011){
                                    ToastUtil.showShortToastByString(BindDeviceActivity.this,getString(R.string.error_device_pwd));

                                }else if(code == 1012){
                                    ToastUtil.showShortToastByString(BindDeviceActivity.this,getString(R.string.device_not_activated));

                                }else if(code == 1013){
                                    ToastUtil.showShortToastByString(BindDeviceActivity.this,getString(R.string.device_has_bind));

                                }else if(code == 500){
                                    ToastUtil.showShortToastByString(BindDeviceActivity.this,getString(R.string.server_error));

                                }
                            }
                        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels an unfinished request so its callbacks do not run against a destroyed activity.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }
}
