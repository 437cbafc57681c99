/*
 * Lets the user share the device named by the devNum and devPwd intent extras in one of three
 * ways. The user can open the list of existing shares, fetch a share code from the server and draw
 * it as a QR image, or share to an account typed into a dialog. Both network calls post a JSON
 * body with the device id and password, run on a new thread and deliver on the main thread. There
 * a numeric code in the reply picks a toast, the QR image or a token-expired event. Only the
 * latest request's subscription is kept in mSubscription, so that onDestroy can cancel it.
 */
package com.tornero.biz.customer.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.utils.Utils;
import com.tornero.biz.customer.widget.CustomDialog;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DevShareActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Device id and password taken from the launching intent; they are put into every request body
     * and passed on to the share list screen. getStringExtra leaves them null when the caller
     * omitted an extra, and nothing here checks for that.
     */
    private String devNum;
    private String devPwd;
    /**
     * Hidden until a share code reply with code 0 arrives, and hidden again at the start of each
     * new code request so an old image is not shown while loading.
     */
    private ImageView ivQrcode;
    /**
     * Overwritten by each new request, so onDestroy can only cancel the most recent one.
     */
    private Subscription mSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_share);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ((TextView) findViewById(R.id.title)).setText(R.string.page_dev_share);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        devNum = getIntent().getStringExtra("devNum");
        devPwd = getIntent().getStringExtra("devPwd");

        TextView tvShareList = findViewById(R.id.tv_share_list);
        TextView tvShareByAccount = findViewById(R.id.tv_share_account);
        TextView tvShareByQrcode = findViewById(R.id.tv_share_qrcode);
        ivQrcode = findViewById(R.id.iv_qrcode);

        tvShareList.setOnClickListener(this);
        tvShareByQrcode.setOnClickListener(this);
        tvShareByAccount.setOnClickListener(this);

        // Starts hidden so the screen shows only the three options until a code has been fetched.
        ivQrcode.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Each of the three option views routes here; any other id falls through to default and
        // does nothing.
        switch (v.getId()) {
            case R.id.tv_share_list: {
                Intent intent = new Intent(this, DevShareListActivity.class);
                intent.putExtra("devNum", devNum);
                intent.putExtra("devPwd", devPwd);
                startActivity(intent);
                break;
            }
            case R.id.tv_share_qrcode: {
                getDeviceSharecode();
                break;
            }
            case R.id.tv_share_account: {
                // The dialog body is a single text field inflated on the fly; the confirm listener
                // reads it through the final et reference.
                View view = LayoutInflater.from(this).inflate(R.layout.layout_edittext, null);
                final EditText et = view.findViewById(R.id.et);
                et.setHint(R.string.page_dev_share_account_hint);
                et.setInputType(InputType.TYPE_CLASS_TEXT);
                final CustomDialog alert = new CustomDialog(this)
                        .setCustomView(view)
                        .setCancelText(android.R.string.cancel)
                        .setConfirmText(android.R.string.ok)
                        .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                            @Override
                            public void onClick(CustomDialog customDialog) {
                                // Blank or whitespace-only input shows the hint as a toast and
                                // sends no request. The trimmed text is what gets sent.
                                if(TextUtils.isEmpty(et.getText().toString().trim())) {
                                    ToastUtil.showShortToast(DevShareActivity.this, R.string.page_dev_share_account_hint);
                                }else {
                                    requestShareToAccount(et.getText().toString().trim(), devNum, devPwd);
                                }
                            }
                        });
                alert.show();

                // After show(), forces the soft keyboard visible so the account can be typed at
                // once; the step is skipped if the dialog has no window.
                Window window = alert.getWindow();
                if(window != null) {
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
                break;
            }
            default:
                break;
        }
    }

    private boolean isValid(String loginName) {
        return loginName.length() == 11 || loginName.contains("@");
    }

    /**
     * Requests a share code for this device. It hides the old QR image, shows a progress indicator
     * and posts {"password", "did"}. A code 0 reply makes the image visible and renders verifyCode
     * into it.
     */
    private void getDeviceSharecode() {
        ivQrcode.setVisibility(View.GONE);
        showProgress(getResources().getString(R.string.loading), false);
        JSONObject obj = new JSONObject();
        obj.put("password", devPwd);
        obj.put("did", devNum);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), obj.toString());
        // The position of subscribeOn does not matter in RxJava: the request still starts on a new
        // thread, while observeOn makes every callback below run on the main thread, where views
        // may be touched.
        mSubscription = DiicipHttp.getInstance().getNormalService().devShareCode(body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        // The progress indicator is dismissed in onCompleted or onError, never in
                        // onNext, so it stays up while the reply is being handled.
                        dismissProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                        ToastUtil.showShortToastByString(DevShareActivity.this, getString(R.string.hint_fail_network_request));
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject obj = JSON.parseObject(s);
                        int code = obj.getIntValue("code");
                        // Example: {"code":1011} shows the wrong device password toast,
                        // {"code":1000} posts a token-expired event on RxBus for other listeners
                        // to act on, and an unlisted code such as 1050 shows the server's own msg
                        // in a long toast.
                        switch (code) {
                            case 0: {
                                ivQrcode.setVisibility(View.VISIBLE);
                                String verifyCode = obj.getString("verifyCode");
                                greateQRcode(verifyCode);
                                break;
                            }
                            case 500:
                                ToastUtil.showShortToastByString(DevShareActivity.this, getString(R.string.server_error));
                                break;
                            case 1000:
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            case 1011:
                                ToastUtil.showShortToastByString(DevShareActivity.this, getString(R.string.error_device_pwd));
                                break;
                            case 1020:
                                ToastUtil.showShortToastByString(DevShareActivity.this, getString(R.string.not_admin));
                                break;
                            case 1021:
                                ToastUtil.showShortToastByString(DevShareActivity.this, getString(R.string.device_not_exist));
                                break;
                            default:
                                ToastUtil.showLongToastByString(DevShareActivity.this, obj.getString("msg"));
                                break;
                        }
                    }
                });
    }

    /**
     * Builds a 750 by 750 QR bitmap from verifyCode on a new thread and sets it on ivQrcode back
     * on the main thread.
     */
    private void greateQRcode(String verifyCode) {
        Observable.just(verifyCode).subscribeOn(Schedulers.newThread())
                .map(new Func1<String, Bitmap>() {
                    @Override
                    public Bitmap call(String s) {
                        return CodeUtils.createImage(s, 750, 750, null);
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap bitmap) {
                        ivQrcode.setImageBitmap(bitmap);
                    }
                });
    }

    /**
     * Shares the device with one account. The account string goes under "email" when Utils.isEmail
     * accepts it and under "phonenumber" otherwise, so for example an 11-digit number is sent as a
     * phone number. The device id and password are added alongside it.
     */
    private void requestShareToAccount(String account, String did, String password) {
        showProgress(getResources().getString(R.string.loading), false);
        JSONObject obj = new JSONObject();
        if(Utils.isEmail(account)) {
            obj.put("email", account);
        }else {
            obj.put("phonenumber", account);
        }
        obj.put("did", did);
        obj.put("password", password);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), obj.toString());
        mSubscription = DiicipHttp.getInstance().getNormalService().devShare(body)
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
                        ToastUtil.showShortToastByString(DevShareActivity.this, getString(R.string.hint_fail_network_request));
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject obj = JSON.parseObject(s);
                        int code = obj.getIntValue("code");
                        // Code 0 covers more than a new share: the server's msg text is matched
                        // against two fixed phrases to show the account_owns or account_shared
                        // toast instead, and any other msg text gives the share_success2 toast.
                        switch (code) {
                            case 0: {
                                String msg = obj.getString("msg");
                                if(msg.contains("您已经拥有了该设备哦")) {
                                    ToastUtil.showShortToastByString(DevShareActivity.this, getString(R.string.account_owns));
                                }else if(msg.contains("设备已经分享了哦")) {
                                    ToastUtil.showShortToastByString(DevShareActivity.this, getString(R.string.account_shared));
                                }else {
                                    ToastUtil.showShortToastByString(DevShareActivity.this, getString(R.string.share_success2));
                                }
                                break;
                            }
                            case 500:
                                ToastUtil.showShortToastByString(DevShareActivity.this, getString(R.string.server_error));
                                break;
                            case 1000:
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            // 1003 is handled only by this request and reports that the account is
                            // not registered.
                            case 1003:
                                ToastUtil.showShortToastByString(DevShareActivity.this, getString(R.string.account_unregister));
                                break;
                            case 1011:
                                ToastUtil.showShortToastByString(DevShareActivity.this, getString(R.string.error_device_pwd));
                                break;
                            case 1020:
                                ToastUtil.showShortToastByString(DevShareActivity.this, getString(R.string.not_admin));
                                break;
                            default:
                                ToastUtil.showLongToastByString(DevShareActivity.this, obj.getString("msg"));
                                break;
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops callbacks from reaching views of a destroyed activity. Only the last
        // request stored in mSubscription is covered.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // finish() closes the screen first; the superclass result is then returned unchanged.
        finish();
        return super.onSupportNavigateUp();
    }
}
