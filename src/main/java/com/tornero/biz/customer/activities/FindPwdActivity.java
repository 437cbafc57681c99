/*
 * Resets or changes the account password using a one-time code. The account field takes a phone
 * number or an email. The code button checks the field is not empty, starts a 60-second countdown
 * that locks the button, and asks the server for a code; on success it moves on to
 * FindPwd2Activity. The confirm button validates the account, both new passwords and the typed
 * code in a fixed order, then sends the password through Utils.md5 together with the code. A
 * non-empty "title" extra marks the change-password entry: it locks a brought-in account and posts
 * a logout after a successful change.
 */
package com.tornero.biz.customer.activities;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.country.Country;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.CommonUtils;
import com.tornero.biz.customer.utils.PreferenceUtil;
import com.tornero.biz.customer.utils.QMUIDisplayHelper;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.utils.Utils;
import com.tornero.biz.customer.widget.ClearableEditText;

import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FindPwdActivity extends BaseActivity implements  View.OnClickListener {
    /**
     * Holds only the latest request; each new request overwrites it.
     */
    private Subscription mSubscription;
    private ClearableEditText etAccount;
    private EditText etPwd1;
    private EditText etPwd2;
    private EditText etVerity;
    private Button mSure;
    private Button mVerityGet;
    /**
     * Set only between a code request and endGetVerify, which cancels it and clears it back to
     * null.
     */
    private CountDownTimer getVerifyTimer;
    private LinearLayout llNext;
    /**
     * Null or empty for the forgot-password entry, non-empty for the change-password entry. It is
     * passed on to FindPwd2Activity.
     */
    private String title;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_find);
        title = getIntent().getStringExtra("title");
        String loginName = getIntent().getStringExtra("loginName");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        etAccount = findViewById(R.id.find_account);
        if (TextUtils.isEmpty(title)) {//如果是忘记密码
            ((TextView)findViewById(R.id.title)).setText(R.string.account_find);
        } else {//修改密码带进来的手机号不可编辑
            if (!TextUtils.isEmpty(loginName))//with no account brought in, the user types one
                etAccount.setFocusable(false);
            ((TextView)findViewById(R.id.title)).setText(title);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        etPwd1 = findViewById(R.id.find_pwd1);
        etPwd2 = findViewById(R.id.find_pwd2);
        etVerity = findViewById(R.id.find_verity);

        mSure = findViewById(R.id.find_sure);
        mVerityGet = findViewById(R.id.find_getvetiry);
        mSure.setOnClickListener(this);
        mVerityGet.setOnClickListener(this);

        // The account is filled in after the focus lock; a null extra leaves the field empty.
        etAccount.setText(loginName);
        setScroll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(title))//title不为空，说明是从修改页面进入
            etAccount.setClearDrawableVisible(false);
    }

    /**
     * Keeps the form above the soft keyboard. On every layout pass it compares the visible window
     * bottom with the screen height: when more than a quarter is hidden, it shifts the container's
     * content up by 40dp, otherwise back to 0.
     */
    private void setScroll(){
        final LinearLayout container = findViewById(R.id.container);
        final ScrollView mRootView = findViewById(R.id.scrollView);
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final Rect r = new Rect();
                // r will be populated with the coordinates of the area of the window that is still visible.
                mRootView.getWindowVisibleDisplayFrame(r);

                final int screenH = QMUIDisplayHelper.getScreenHeight(FindPwdActivity.this);
                final int deltaHeight = screenH - r.bottom;
                // For example, with a screen 1920 px high, a visible bottom of 1100 gives a delta
                // of 820, which is over 480, so the content shifts up. A bottom of 1800 gives 120,
                // so it shifts back.
                if (deltaHeight > screenH / 4) {
                    // if more than a quarter of the screen is covered, it's probably a keyboard...
                    int height = QMUIDisplayHelper.dp2px(FindPwdActivity.this, 40);

                    // scrollTo moves the container's content, not the ScrollView itself.
                    container.scrollTo(0, height);

                } else {
                    container.scrollTo(0, 0);
                    // keyboard probably just became hidden
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.find_getvetiry://发送手机验证码
                //手机号不能为空
                String tel = etAccount.getText().toString();
                if (TextUtils.isEmpty(tel)) {
                    etAccount.requestFocus();
                    etAccount.setError(getResources().getString(R.string.account_user_hint));
                } else {
                    // The button is disabled and dimmed before the request, so it cannot be tapped
                    // again until the countdown ends or a failure calls endGetVerify.
                    mVerityGet.setEnabled(false);
                    mVerityGet.setAlpha(0.5f);
                    // The countdown runs 60000 ms with a tick every 1000 ms. Each tick writes the
                    // remaining whole seconds into the resend text; for example, 42700 ms left
                    // shows 42.
                    getVerifyTimer = new CountDownTimer(60000,1000){

                        @Override
                        public void onTick(long l) {
                            mVerityGet.setText(String.format(Locale.getDefault(), getString(R.string.resend), l / 1000));
                        }

                        @Override
                        public void onFinish() {
                            endGetVerify();
                        }
                    }.start();
                    // The timer is started before the request, so endGetVerify, which runs on
                    // every failure path, finds it and cancels it.
                    getVerity(tel);
                }
                break;
            case R.id.find_sure:
                doFindPwd();
                break;
        }
    }

    /** 获取验证码 */
    private void getVerity(String telephone){
        showProgress(getResources().getString(R.string.loading), false);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("phonenumber", telephone);
        jsonObject.put("language", CommonUtils.getAdjustLanguageCode(this));
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        // The request runs on a new thread and its results arrive on the main thread, so the
        // callbacks can show toasts and change the button.
        mSubscription = DiicipHttp.getInstance().getNormalService().verify(body)
                .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onCompleted() {
                dismissProgress();
            }
            @Override
            public void onError(Throwable e) {
                dismissProgress();
                // On a network or parse error the button is restored at once instead of waiting
                // out the countdown.
                endGetVerify();
                ToastUtil.showShortToast(FindPwdActivity.this, R.string.get_fail);
            }


            @Override
            public void onNext(String s) {
                JSONObject object = JSON.parseObject(s);
                int code = object.getInteger("code");
                if (code == 0) {
                    ToastUtil.showShortToast(FindPwdActivity.this, R.string.get_success);
                    // the code is typed on the next step, which goes on to the new password
                    Intent intent = new Intent(FindPwdActivity.this, FindPwd2Activity.class);
                    intent.putExtra(telephone.contains("@") ? "email" : "phonenumber", telephone);
                    Country country = Utils.getCountryZipCode(FindPwdActivity.this);
                    // When no country is found, country code 0 is sent.
                    intent.putExtra("countryCode", country == null ? 0 : country.code);
                    intent.putExtra("title", title);
                    startActivity(intent);
                } else {
                    // Any non-zero code restores the button. Only 1002 and 1008 show a message;
                    // other codes show nothing.
                    endGetVerify();
                    if (code == 1002) {
                        ToastUtil.showShortToastByString(FindPwdActivity.this, getString(R.string.error_invalid_loginame));
                    }  else if (code == 1008) {
                        ToastUtil.showShortToastByString(FindPwdActivity.this, getString(R.string.get_fail));
                    }
                }
            }
        });
    }

    /**
     * Returns the code button to its normal text and state and stops the countdown. A second call
     * only resets the button, because the timer is already null.
     */
    private void endGetVerify(){
        mVerityGet.setText(R.string.account_verity);
        mVerityGet.setEnabled(true);
        mVerityGet.setAlpha(1.0f);
        if(getVerifyTimer != null){
            getVerifyTimer.cancel();
            getVerifyTimer = null;
        }
    }


    /**
     * The checks stop at the first failure, putting focus and an error message on that field; the
     * request is sent only when every check passes. The account is used as typed, while the
     * passwords and the code are trimmed.
     */
    private void doFindPwd() {
        String account = etAccount.getText().toString();
        String pwd1 = etPwd1.getText().toString().trim();
        String pwd2 = etPwd2.getText().toString().trim();
        String verity = etVerity.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            etAccount.requestFocus();
            etAccount.setError(getResources().getString(R.string.account_user_hint));
        } else if (!isValid(account)) {
            etAccount.requestFocus();
            etAccount.setError(getString(R.string.error_invalid_loginame));
        } else if (!isCorrectFormat(pwd1)) {
            etPwd1.requestFocus();
            etPwd1.setError(getString(R.string.input_pwd_hint));
        } else if (TextUtils.isEmpty(pwd1)) {
            etPwd1.requestFocus();
            etPwd1.setError(getResources().getString(R.string.account_reset_new));
        } else if (pwd1.length() < 6) {
            etPwd1.requestFocus();
            etPwd1.setError(getResources().getString(R.string.error_invalid_password));
        } else if (!isCorrectFormat(pwd2)) {
            etPwd2.requestFocus();
            etPwd2.setError(getString(R.string.input_pwd_hint));
        } else if (TextUtils.isEmpty(pwd2)) {
            etPwd2.requestFocus();
            etPwd2.setError(getResources().getString(R.string.account_reset_newagain));
        } else if (pwd2.length() < 6) {
            etPwd2.requestFocus();
            etPwd2.setError(getResources().getString(R.string.error_invalid_password));
        } else if (!pwd1.equals(pwd2)) {
            etPwd2.requestFocus();
            etPwd2.setError(getResources().getString(R.string.account_pwd_same_error));
        } else if (TextUtils.isEmpty(verity)){
            etVerity.requestFocus();
            etVerity.setError(getResources().getString(R.string.account_verity_hint));
        } else {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("phonenumber", account);
            jsonObject.put("password", Utils.md5(pwd1));
            jsonObject.put("verifyCode", verity);
            RequestBody body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
            // This request uses the same threading as the code request, but shows no progress
            // dialog, and an error only shows a toast.
            mSubscription = DiicipHttp.getInstance().getNormalService().forget_pwd(body)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
                @Override
                public void onCompleted() {
                }
                @Override
                public void onError(Throwable e) {
                    ToastUtil.showShortToast(FindPwdActivity.this, R.string.get_fail);
                }

                @Override
                public void onNext(String s) {
                    JSONObject object = JSON.parseObject(s);
                    int code = object.getInteger("code");
                    if (code == 0) {
                        ToastUtil.showLongToast(FindPwdActivity.this, R.string.modify_success);
                        PreferenceUtil.getInstance().putShareData("password","");//清空保存的密码
                        if (!TextUtils.isEmpty(title))//如果是修改进入
                            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_LOGOUT));
                        finish();
                    } else if (code == 1002) {
                        ToastUtil.showShortToastByString(FindPwdActivity.this, getString(R.string.error_invalid_loginame));
                    } else if (code == 1005 || code == 1006) {
                        ToastUtil.showShortToastByString(FindPwdActivity.this, getString(R.string.verification_code_invalid));
                    } else if (code == 500) {
                        ToastUtil.showShortToastByString(FindPwdActivity.this, getString(R.string.server_error));
                    }
                }
            });
        }
    }

    private boolean isValid(String loginName) {//校验手机号
        // For example, "12345678901" passes by its length and "user@x" by its "@", while a
        // 10-digit number fails.
        return loginName.length() == 11 || loginName.contains("@");
    }

    private boolean isCorrectFormat(String str) {//校验密码 长度8到18，包含数字和字母
        // For example, "abcd1234" passes, "abcdefgh" fails for lack of a digit, and "ab12" fails
        // on length.
        return str.trim().length() >= 8 && str.trim().length() <= 18 && str.matches(".*[0-9].*") && str.matches(".*[a-zA-Z].*");
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown is stopped so that no tick reaches the button after the screen is
        // destroyed.
        if(getVerifyTimer != null){
            getVerifyTimer.cancel();
        }
    }
}
