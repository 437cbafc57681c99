/*
 * Runs the third step of password recovery. It receives the phone number or email and the
 * verification code from the intent and checks the new password locally. It then sends the
 * password's MD5 hash with the code to the forget_pwd service. On success the saved password
 * preference is cleared and a logout event is posted when a title was passed. FindPwd4Activity
 * then opens with the account and the plain password. A receiver closes the screen on
 * "action_find_pwd".
 */
package com.tornero.biz.customer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.PreferenceUtil;
import com.tornero.biz.customer.utils.QMUIDisplayHelper;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.utils.Utils;
import com.tornero.biz.customer.widget.ClearableEditText;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FindPwd3Activity extends BaseActivity implements View.OnClickListener {

    private String title;

    private String phonenumber;
    private String email;
    private String verifyCode;
    private Subscription mSubscription;
    private ClearableEditText etPwd1;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pwd3);

        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        String loginName = getIntent().getStringExtra("loginName");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        TextView tvTitle = findViewById(R.id.title);
        tvTitle.setText(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        phonenumber = intent.getStringExtra("phonenumber");
        email = intent.getStringExtra("email");
        verifyCode = intent.getStringExtra("verifyCode");

        // Registered here and unregistered in onDestroy, so the pair must stay balanced for every
        // created instance.
        registerBroadcast();
        setScroll();

        etPwd1 = findViewById(R.id.et_pwd);


        ImageView iv_next = findViewById(R.id.iv_next);

        iv_next.setOnClickListener(this);
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Uses the same keyboard-offset rule as FindPwd2Activity: it scrolls 40 dp while the visible
     * frame loses more than a quarter of the screen height.
     */
    private void setScroll() {
        final LinearLayout container = findViewById(R.id.container);
        final ScrollView mRootView = findViewById(R.id.scrollView);
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mRootView.getWindowVisibleDisplayFrame(r);
                int screenH = QMUIDisplayHelper.getScreenHeight(FindPwd3Activity.this);
                int deltaHeight = screenH - r.bottom;
                if (deltaHeight > screenH / 4) {
                    //r.bottom 容器底部的距离
                    container.scrollTo(0, QMUIDisplayHelper.dp2px(FindPwd3Activity.this, 40));
                } else {
                    container.scrollTo(0, 0);
                }
            }
        });
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_next:
                doFindPwd();
                break;
        }
    }

    private void doFindPwd() {
        final String pwd1 = etPwd1.getText().toString();

        // The format check runs first. It needs 8 to 18 characters after trimming, at least one
        // digit and at least one ASCII letter.
        if (!isCorrectFormat(pwd1)) {
            etPwd1.requestFocus();
            etPwd1.setError(getString(R.string.input_pwd_hint));
        } else if (TextUtils.isEmpty(pwd1)) {
            etPwd1.requestFocus();
            etPwd1.setError(getResources().getString(R.string.account_reset_new));
        } else if (pwd1.length() < 6) {
            etPwd1.requestFocus();
            etPwd1.setError(getResources().getString(R.string.error_invalid_password));
        } else {
            // The progress indicator shown here is dismissed by onCompleted or onError of the
            // request below.
            showProgress(getResources().getString(R.string.loading), false);
            JSONObject jsonObject = new JSONObject();
            // The email takes precedence: the phone number is sent only when the email is empty.
            if (TextUtils.isEmpty(this.email)) {
                jsonObject.put("phonenumber", this.phonenumber);
            } else {
                jsonObject.put("email", email);
            }
            // Only the MD5 hash of the password goes to the server; the plain value pwd1 is later
            // passed to FindPwd4Activity.
            jsonObject.put("password", Utils.md5(pwd1));
            jsonObject.put("verifyCode", verifyCode);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

            mSubscription = DiicipHttp.getInstance().getNormalService()
                    .forget_pwd(body)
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
                            ToastUtil.showShortToast(FindPwd3Activity.this, R.string.hint_fail_network_request);
                        }

                        @Override
                        public void onNext(String s) {
                            int code = JSON.parseObject(s).getInteger("code");
                            if (code == 0) {
                                ToastUtil.showLongToast(FindPwd3Activity.this, R.string.modify_success);
                                // On success the stored "password" preference is overwritten with
                                // an empty string.
                                PreferenceUtil.getInstance().putShareData("password", "");
                                // The logout event is posted only when the caller passed a
                                // non-empty title.
                                if (!TextUtils.isEmpty(title)) {
                                    RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_LOGOUT));
                                }

                                Intent intent = new Intent(FindPwd3Activity.this, FindPwd4Activity.class);
                                if (TextUtils.isEmpty(email)) {
                                    intent.putExtra("account", phonenumber);
                                } else {
                                    intent.putExtra("account", email);
                                }

                                intent.putExtra("password", pwd1);
                                intent.putExtra("title", title);
                                startActivity(intent);
                            } else if (code == 1002) {
                                ToastUtil.showShortToastByString(FindPwd3Activity.this, getString(R.string.error_invalid_loginame));
                            } else if (code == 1005 || code == 1006) {
                                ToastUtil.showShortToastByString(FindPwd3Activity.this, getString(R.string.verification_code_invalid));

                            } else if (code == 500) {
                                ToastUtil.showShortToastByString(FindPwd3Activity.this, getString(R.string.server_error));
                            }
                        }
                    });
        }
    }

    private boolean isValid(String loginName) {
        return loginName.length() == 11 || loginName.contains("@");
    }


    /**
     * Length is measured on the trimmed string, but the regexes test the raw string. Example:
     * "abc12345" passes (8 characters, digits and letters), while "12345678" fails for lack of a
     * letter.
     */
    private boolean isCorrectFormat(String str) {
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

        // Only the forget_pwd request started by doFindPwd can be held here.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }

        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Listens only for the shared finish action, so another component can close this step.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals("action_find_pwd")) {
                FindPwd3Activity.this.finish();
            }

        }
    };

    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_find_pwd");
        registerReceiver(mBroadcastReceiver, filter);
    }

}
