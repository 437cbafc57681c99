/*
 * Runs the account sign-up screen, which takes a phone number, a password typed twice and a
 * verification code requested from the server for that number. The get-code button starts a
 * 60-second countdown and calls getVerity. The countdown ending, a failed request or a nonzero
 * reply code all go through endGetVerify, which re-enables the button. The confirm button runs
 * doRegister, which checks the fields in order, sends the MD5 of the password and, on success,
 * opens LoginActivity with the new account and password. Both requests store their subscription in
 * mSubscription, which onDestroy unsubscribes along with cancelling the timer.
 */
package com.tornero.biz.customer.activities;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.CommonUtils;
import com.tornero.biz.customer.utils.QMUIDisplayHelper;
import com.tornero.biz.customer.utils.QMUIStatusBarHelper;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.utils.Utils;

import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private EditText etAccount;
    private EditText etPwd1;
    private EditText etPwd2;
    private EditText etVerity;
    private Button mVerityGet;
    /**
     * Countdown for the get-code button; it is non-null only while a countdown runs, because
     * endGetVerify sets it back to null.
     */
    private CountDownTimer getVerifyTimer;
    /**
     * Holds only the latest request's subscription; a second request replaces the reference, so
     * onDestroy can cancel only that one.
     */
    private Subscription mSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_register);
        QMUIStatusBarHelper.setStatusBarLightMode(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        TextView mTitle = findViewById(R.id.title);
        mTitle.setText(R.string.account_register);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        etAccount = findViewById(R.id.register_account);
        etPwd1 = findViewById(R.id.register_pwd1);
        etPwd2 = findViewById(R.id.register_pwd2);
        etVerity = findViewById(R.id.register_verity);
        Button mSure = findViewById(R.id.register_sure);
        mVerityGet = findViewById(R.id.register_getvetiry);
        mSure.setOnClickListener(this);
        mVerityGet.setOnClickListener(this);

        final LinearLayout container = findViewById(R.id.container);
        final ScrollView mRootView = findViewById(R.id.scrollView);
        // Keeps the form in view when the window's visible area shrinks. If more than a quarter of
        // the screen height lies below the visible frame, the container shifts up by 40 dp;
        // otherwise it resets. For example, a 1920 px screen with the frame bottom at 1100 px
        // gives 820 > 480, so it scrolls; a frame bottom of 1920 gives 0 and it resets.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        mRootView.getWindowVisibleDisplayFrame(r);
                        int screenH = QMUIDisplayHelper.getScreenHeight(RegisterActivity.this);

                        int deltaHeight = screenH - r.bottom;
                        if (deltaHeight > screenH / 4) {
                            // scrollTo sets an absolute offset, so repeated layout passes do not
                            // add up the shift.
                            container.scrollTo(0, QMUIDisplayHelper.dp2px(RegisterActivity.this, 40));
                        } else {
                            container.scrollTo(0, 0);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // An empty number only flags the field. Otherwise the button is locked before the
            // request is sent, so it cannot be tapped again during the countdown.
            case R.id.register_getvetiry:
                String account = etAccount.getText().toString().trim();
                if (TextUtils.isEmpty(account)) {
                    etAccount.requestFocus();
                    etAccount.setError(getString(R.string.error_field_required));
                } else {
                    mVerityGet.setEnabled(false);
                    mVerityGet.setAlpha(0.5f);
                    // Ticks once a second for 60 s, and the label shows the whole seconds left;
                    // for example, 42500 ms remaining shows 42. When it finishes, the button is
                    // restored.
                    getVerifyTimer = new CountDownTimer(60 * 1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            mVerityGet.setText(String.format(Locale.getDefault(), "%ds重发", millisUntilFinished / 1000));
                        }

                        @Override
                        public void onFinish() {
                            endGetVerify();
                        }
                    }.start();
                    // The request starts after the timer, so a failure can cancel that timer
                    // through endGetVerify.
                    getVerity(account);
                }

                break;
            case R.id.register_sure:
                doRegister();
                break;
            default:
                break;
        }
    }

    /**
     * Posts the phone number and the adjusted language code as JSON. The network work runs on a
     * new thread and the callbacks run on the main thread, so they can change views.
     */
    private void getVerity(final String telephone) {
        showProgress(getResources().getString(R.string.loading),false);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("phonenumber", telephone);
        jsonObject.put("language", CommonUtils.getAdjustLanguageCode(this));
        mSubscription = DiicipHttp.getInstance().getNormalService()
                    .verify(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString()))
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<String>() {
                        @Override
                        public void onCompleted() {
                            dismissProgress();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A transport or parse failure ends the countdown early and shows the
                            // generic failure toast.
                            dismissProgress();
                            endGetVerify();
                            ToastUtil.showShortToast(RegisterActivity.this, R.string.get_fail);
                        }

                        @Override
                        public void onNext(String s) {
                            // Code 0 leaves the countdown running. Any other code restores the
                            // button so the user can ask again, but only 1002 and 1008 show a
                            // message.
                            int code = JSON.parseObject(s).getInteger("code");
                            if (code == 0) {
                                ToastUtil.showShortToast(RegisterActivity.this, R.string.get_success);
                            } else {
                                endGetVerify();
                                if (code == 1002) {
                                    ToastUtil.showShortToastByString(RegisterActivity.this, getString(R.string.error_invalid_loginame));
                                } else if (code == 1008) {
                                    ToastUtil.showShortToastByString(RegisterActivity.this, getString(R.string.get_fail));
                                }
                            }
                        }
                    });
    }

    /**
     * Resets the get-code button to its idle label, enabled state and opacity, and cancels any
     * running countdown. The null check lets it run twice in a row, for example onFinish followed
     * by an error.
     */
    private void endGetVerify() {
        mVerityGet.setText(R.string.account_verity);
        mVerityGet.setEnabled(true);
        mVerityGet.setAlpha(1f);
        if (getVerifyTimer != null) {
            getVerifyTimer.cancel();
            getVerifyTimer = null;
        }
    }

    /**
     * Checks the fields in order and stops at the first failure, focusing that field and showing
     * its error. The register request is sent only when every check passes.
     */
    private void doRegister() {
        final String account = etAccount.getText().toString().trim();
        // 判断手机号
        if (TextUtils.isEmpty(account)) {
            etAccount.requestFocus();
            etAccount.setError(getString(R.string.please_input_phone_number));
            return;
        }

        final String pwd1 = etPwd1.getText().toString().trim();
        final String pwd2 = etPwd2.getText().toString().trim();
        String verity = etVerity.getText().toString().trim();

        // Each password gets the format check on its own before the two are compared.
        if (!isCorrectFormat(pwd1)) {
            etPwd1.requestFocus();
            etPwd1.setError(getString(R.string.input_pwd_hint));
            return;
        }

        if (TextUtils.isEmpty(pwd1)) {
            etPwd1.requestFocus();
            etPwd1.setError(getString(R.string.account_pwd_hint));
            return;
        }

        if (!isCorrectFormat(pwd2)) {
            etPwd2.requestFocus();
            etPwd2.setError(getString(R.string.input_pwd_hint));
            return;
        }

        if (TextUtils.isEmpty(pwd2)) {
            etPwd2.requestFocus();
            etPwd2.setError(getString(R.string.account_pwd_again_hint));
            return;
        } else if (!pwd1.equals(pwd2)) {
            etPwd2.requestFocus();
            etPwd2.setError(getString(R.string.account_pwd_same_error));
            return;
        }

        if (TextUtils.isEmpty(verity)) {
            etVerity.requestFocus();
            etVerity.setError(getString(R.string.account_verity_hint));
            return;
        }

        showProgress(getResources().getString(R.string.loading),false);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("phonenumber", account);
        // Only the MD5 of the password is placed in the request; the verification code is sent as
        // typed.
        jsonObject.put("password", Utils.md5(pwd1));
        jsonObject.put("verifyCode", verity);
        mSubscription = DiicipHttp.getInstance().getNormalService()
                    .register(RequestBody.create(MediaType.parse("application/json; charset=utf-8")
                            , jsonObject.toString()))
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
                            ToastUtil.showShortToast(RegisterActivity.this, R.string.get_fail);
                        }

                        @Override
                        public void onNext(String jsonString) {
                            // Each known failure code maps to a toast. Unlisted codes do nothing
                            // and leave the user on the form.
                            int code = JSON.parseObject(jsonString).getInteger("code");
                            switch (code) {
                                case 500:
                                    ToastUtil.showShortToastByString(RegisterActivity.this, getString(R.string.server_error));
                                    break;
                                case 1002:
                                    ToastUtil.showShortToastByString(RegisterActivity.this, getString(R.string.error_invalid_loginame));
                                    break;
                                case 1005:
                                case 1006:
                                    ToastUtil.showShortToastByString(RegisterActivity.this, getString(R.string.verification_code_invalid));
                                    break;
                                case 1009:
                                    ToastUtil.showShortToastByString(RegisterActivity.this, getString(R.string.account_registered));
                                    break;
                                // CLEAR_TOP brings an existing LoginActivity to the front and
                                // removes the activities above it. The extras hand it the account
                                // and the plain password, and finish removes this screen.
                                case 0:
                                    ToastUtil.showShortToast(RegisterActivity.this, R.string.register_success);
                                    Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("account", account);
                                    intent.putExtra("password", pwd1);
                                    startActivity(intent);
                                    finish();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
    }

    /**
     * Requires a trimmed length of 8 to 18 with at least one digit and one ASCII letter. For
     * example, "abc12345" passes, "12345678" fails for lack of a letter, and "ab1" fails on
     * length.
     */
    private boolean isCorrectFormat(String str) {
        return str.trim().length() >= 8 && str.trim().length() <= 18 && str.matches(".*[0-9].*")
                && str.matches(".*[a-zA-Z].*");
    }

    @Override
    public boolean onSupportNavigateUp() {
        // finish runs first so the up arrow closes this screen.
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops late callbacks from touching this activity's views after it is gone;
        // the timer is cancelled for the same reason.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        if (getVerifyTimer != null) {
            getVerifyTimer.cancel();
        }
    }

}
