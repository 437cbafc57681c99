/*
 * Shows settings for one device and lets the user unbind it. The device number and password come
 * from the "devNum" and "devPwd" extras. The unbind button opens a confirmation dialog, and
 * confirming posts them as JSON to the delete service. The code in the reply picks a toast or an
 * app-wide event, and only a success closes the screen and asks the device lists to refresh.
 */
package com.tornero.biz.customer.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.widget.CustomDialog;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DevSettingActivity extends BaseActivity implements View.OnClickListener {

    private int devNum;
    private String devPwd = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ((TextView) findViewById(R.id.title)).setText(R.string.page_dev_config);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The "devNum" extra is a string of digits; it is parsed to an int here and turned back
        // into a string for the request, so "1024" is sent as "1024".
        devNum = Integer.parseInt(getIntent().getStringExtra("devNum"));
        devPwd = getIntent().getStringExtra("devPwd");

        Button btnUnbind = findViewById(R.id.btn_unbind);
        btnUnbind.setOnClickListener(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_unbind:
                deleteDev();
                break;
        }

    }

    private void deleteDev() {
        new CustomDialog(this, CustomDialog.NORMAL_TYPE)
                .setTitleText(R.string.device_unbind)
                .setContentText(getResources().getString(R.string.delete) + devNum + "?")
                .setConfirmText(android.R.string.ok)
                .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog customDialog) {
                        delDev(devNum,devPwd);
                    }
                })
                .setCancelText(android.R.string.cancel)
                .show();
    }

    /**
     * Builds a body such as {"did":"1024","password":...} and sends it off the main thread.
     * Results are observed on the main thread so that toasts and finish can touch the UI.
     */
    private void delDev(int guid, String pwd) {
        showProgress(getResources().getString(R.string.loading),false);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("did",String.valueOf(guid));
        jsonObject.put("password",pwd);
        DiicipHttp.getInstance().getNormalService()
                .delDev(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString()))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    // The progress shown before the request is dismissed both on completion and on
                    // error; an error shows no message.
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
                        JSONObject jsonObject = JSON.parseObject(jsonString);
                        // The reply is expected to carry an integer code, and that value alone
                        // chooses the branch below.
                        int code = jsonObject.getInteger("code");
                        // Code 0 means the device was deleted: a toast, a refresh event for device
                        // lists, and closing this screen. 1011 is a wrong device password, 1014
                        // shows the current-device unbind message, 1000 posts a token-expired
                        // event without a toast, 500 is a server error, and any other code shows
                        // the server's msg text.
                        switch (code) {
                            case 0:
                                ToastUtil.showShortToastByString(DevSettingActivity.this,getString(R.string.device_delete_success));
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_DEVICE_LIST_REFRESH));
                                finish();
                                break;
                            case 1011:
                                ToastUtil.showShortToastByString(DevSettingActivity.this,getString(R.string.error_device_pwd));
                                break;
                            case 1014:
                                ToastUtil.showShortToastByString(DevSettingActivity.this,getString(R.string.device_unbind_current));
                                break;
                            case 1000:
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            case 500:
                                ToastUtil.showShortToastByString(DevSettingActivity.this,getString(R.string.server_error));
                                break;
                            default:
                                ToastUtil.showShortToastByString(DevSettingActivity.this,jsonObject.getString("msg"));
                                break;
                        }
                    }
                });
    }
}
