/*
 * Shows the installed version name on an about screen and, when the version row is tapped, asks
 * the server whether a newer release exists. At startup the cached app_new_version flag decides
 * whether the new-version marker tv_ver is visible. Each successful check rewrites that flag, so
 * the marker reflects the last check rather than a live one. A newer server version code opens a
 * confirm dialog that starts the APK download, and an equal or older one shows a latest-version
 * toast. The check's subscription is kept so onDestroy can cancel a request still in flight.
 */
package com.tornero.biz.customer.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.CommonUtils;
import com.tornero.biz.customer.utils.PreferenceUtil;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.utils.Utilities;
import com.tornero.biz.customer.widget.CustomDialog;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AboutAppActivity extends BaseActivity implements View.OnClickListener {
    protected static final String TAG = "MainActivity";

    /**
     * Set by each checkVersion call and unsubscribed in onDestroy, so the response observer does
     * not run against a destroyed activity.
     */
    private Subscription mSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        TextView titleView = findViewById(R.id.title);
        titleView.setText(R.string.about_app);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView tv_version = findViewById(R.id.tv_version);
        TextView tv_ver = findViewById(R.id.tv_ver);
        // Only checkVersion writes this flag. It stays false, the default, until a check has seen
        // a server version code above the installed one.
        boolean hasNewVersion = PreferenceUtil.getInstance().getBooleanShareData("app_new_version", false);
        if (hasNewVersion) {
            tv_ver.setVisibility(View.VISIBLE);
        } else {
            tv_ver.setVisibility(View.GONE);
        }
        RelativeLayout layout_version = findViewById(R.id.layout_version);
        // If the package lookup fails, the version label keeps its layout text and the screen
        // still opens.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            tv_version.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Only the version row is wired to this listener, which is why onClick handles just that
        // id.
        layout_version.setOnClickListener(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // finish closes the screen whatever parent the up action would otherwise navigate to.
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_version:
                checkVersion();
                break;
        }
    }

    private void checkVersion() {
        // The progress indicator shown here is dismissed in onCompleted or onError.
        showProgress(getString(R.string.checking), true);
        JSONObject jsonObject = new JSONObject();
        // The body is an empty JSON object, so the request sends {} and carries no client version.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        // The request runs on a new thread and the observer runs on the main thread, where it can
        // update views and show the dialog.
        mSubscription = DiicipHttp.getInstance().getNormalService().checkVersion(body)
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
                        ToastUtil.showShortToast(AboutAppActivity.this, R.string.hint_fail_network_request);
                    }

                    @Override
                    public void onNext(String jsonString) {
                        JSONObject json = JSON.parseObject(jsonString);
                        // Code 0 is success, 1000 posts the token-expired event for other
                        // subscribers, and any other code shows the server's msg text.
                        int code = json.getInteger("code");
                        if (code == 0) {
                            String config = json.getString("config");
                            JSONObject configJson = JSON.parseObject(config);
                            // The server version is an integer compared with the installed package
                            // code, not with the version name shown on screen.
                            final int version = configJson.getIntValue("version");
                            configJson.getIntValue("updateMode");
                            final String appUrl = configJson.getString("appUrl");
                            final String md5 = configJson.getString("md5");
                            final int fileSize = configJson.getIntValue("fileSize");
                            String dsp = configJson.getString("dsp");

                            int packageCode = Utilities.getPackageCode(AboutAppActivity.this);
                            Log.d(TAG, "有新版本： " + packageCode);
                            // Example: server version 12 against installed code 11 sets the flag
                            // true and opens the dialog, while 11 against 11 sets it false and
                            // shows the latest-version toast.
                            if (version > packageCode) {
                                PreferenceUtil.getInstance().putBooleanShareData("app_new_version", true);
                                new CustomDialog(AboutAppActivity.this).setTitleText(getString(R.string.discover_new_version))
                                        .setContentText(dsp)
                                        .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                                            @Override
                                            public void onClick(CustomDialog customDialog) {
                                                // Confirm passes the URL, md5 and file size from
                                                // this response to CommonUtils.downloadApk.
                                                CommonUtils.downloadApk(AboutAppActivity.this, appUrl, md5, fileSize);
                                            }
                                        })
                                        .setConfirmText(getString(R.string.sure))
                                        .setCancelText(getString(R.string.cancel))
                                        .show();
                            } else {
                                PreferenceUtil.getInstance().putBooleanShareData("app_new_version", false);
                                ToastUtil.showLongToastByString(AboutAppActivity.this, getString(R.string.latest_version));
                            }
                        } else if (code == 1000){
                            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                        } else {
                            ToastUtil.showLongToastByString(AboutAppActivity.this, json.getString("msg"));
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The guard skips a subscription that never started or has already finished.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }
}
