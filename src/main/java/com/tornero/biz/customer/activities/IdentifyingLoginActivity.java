/*
 * Collects a phone number and a country dialing code, checks that the number is valid, asks the
 * server whether it is registered, and then requests a verification code before opening
 * IdentifyingLogin2Activity. The dialing code comes from the launching intent, or from
 * Utils.getCountryZipCode when no country name is passed, and can be replaced by the result of
 * PickActivity. Control runs from the register button through doRegister, isUserRegister and
 * getVerity to toNext, and each network step continues only on specific server codes. mCountryCode
 * is shared by validation and by both paths that open the next screen. mSubscription keeps the
 * latest request so onDestroy can cancel it, and a local "action_finish" broadcast closes this
 * screen from elsewhere.
 */
package com.tornero.biz.customer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.country.Country;
import com.tornero.biz.customer.country.PickActivity;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.CommonUtils;
import com.tornero.biz.customer.utils.PreferenceUtil;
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

public class IdentifyingLoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds only the most recently started request, because isUserRegister, isUserRegister2 and
     * getVerity each overwrite it. When isUserRegister moves on to getVerity, this field then
     * points at the verify request, so onDestroy cancels that one.
     */
    private Subscription mSubscription;
    private TextView tv_code;
    /**
     * Dialing code without the plus sign. It is 0 when the intent has no "countryCode" and no
     * country could be detected. It is sent on to the next screen and used in phone validation.
     */
    private int mCountryCode;
    private EditText etAccount;
    /**
     * onActivityResult reacts only to results that carry this code, which is used when starting
     * PickActivity.
     */
    public static final int REQUEST_CODE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_identifying);
        QMUIStatusBarHelper.setStatusBarLightMode(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        TextView title = findViewById(R.id.title);
        title.setText("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        String countryName = intent.getStringExtra("countryName");
        // When countryName is missing, this intent value is kept only if Utils.getCountryZipCode
        // returns null. Otherwise setCountryCode overwrites it.
        mCountryCode = intent.getIntExtra("countryCode", 0);
        // The receiver is unregistered in onDestroy, so each onCreate registration is matched by
        // one removal.
        registerBroadcast();
        setScroll();
        ImageView iv_register = findViewById(R.id.iv_register);
        String phoneNum = getIntent().getStringExtra("user_tel");
        etAccount = findViewById(R.id.et_account);
        // Prefills the field with a number passed by the caller. An empty or absent extra leaves
        // the layout's own text in place.
        if (!TextUtils.isEmpty(phoneNum))
            etAccount.setText(phoneNum);
        LinearLayout layout_code = findViewById(R.id.layout_code);
        tv_code = findViewById(R.id.tv_code);
        tv_code.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // underline
        tv_code.getPaint().setAntiAlias(true);// anti-aliasing
        if (TextUtils.isEmpty(countryName)) {
            Country country = Utils.getCountryZipCode(IdentifyingLoginActivity.this);
            if (country != null) {
                setCountryCode(country);
            }
        } else {
            // With countryName "France" and code 33, the label reads "France(+33)".
            tv_code.setText(String.format(Locale.getDefault(), "%s(+%d)", countryName, mCountryCode));
        }
        layout_code.setOnClickListener(this);
        iv_register.setOnClickListener(this);

        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    private void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_finish");
        // The receiver is registered with LocalBroadcastManager, so only broadcasts sent through
        // LocalBroadcastManager inside this app reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action_finish")) {
                finish();
            }
        }
    };

    /**
     * Shifts the form's content up while the visible window is much shorter than the screen. The
     * listener stays attached and runs on every layout pass.
     */
    private void setScroll() {
        final LinearLayout container = findViewById(R.id.container);
        final ScrollView mRootView = findViewById(R.id.scrollView);
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mRootView.getWindowVisibleDisplayFrame(r);
                int screenH = QMUIDisplayHelper.getScreenHeight(IdentifyingLoginActivity.this);
                // For example, with a screen height of 1920 and r.bottom of 1100, deltaHeight is
                // 820. That is more than 1920/4 = 480, so the content scrolls by 40dp.
                int deltaHeight = screenH - r.bottom;
                if (deltaHeight > (screenH / 4)) {// keyboard shown
                    container.scrollTo(0, QMUIDisplayHelper.dp2px(IdentifyingLoginActivity.this, 40));
                } else {// keyboard hidden
                    container.scrollTo(0, 0);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_register:
                doRegister();
                break;
            case R.id.layout_code:
                // Removes focus and any error popup from the number field before the picker covers
                // the screen, so a stale validation error is not left on display.
                etAccount.clearFocus();
                etAccount.setError(null);
                startActivityForResult(new Intent(this, PickActivity.class), REQUEST_CODE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            // PickActivity returns the chosen country as JSON in the "country" extra. After
            // parsing, its name and code replace both the label and mCountryCode.
            Country country = Country.fromJson(data.getStringExtra("country"));
            setCountryCode(country);
        }
    }

    private void setCountryCode(Country country) {
        // mCountryCode changes only together with the label, so the code that is displayed and the
        // code used for validation stay in step.
        if (tv_code != null) {
            mCountryCode = country.code;
            tv_code.setText(String.format(Locale.getDefault(), "%s(+%d)", country.name, country.code));
        }
    }

    private void doRegister() {
        // Surrounding whitespace is trimmed, so a number made only of spaces counts as empty.
        String account = etAccount.getText().toString().trim();

        if (TextUtils.isEmpty(account)) {
            etAccount.requestFocus();
            etAccount.setError(getString(R.string.please_input_phone_number));
        } else if (!Utils.isPhoneNumberValid(IdentifyingLoginActivity.this, "+" + mCountryCode + account, String.valueOf(mCountryCode))) {
            etAccount.requestFocus();
            etAccount.setError(getString(R.string.error_invalid_loginame));
        } else {
            isUserRegister(account);
        }
    }

    // Checks whether the phone number is registered; if so, requests a verification code for it
    protected void isUserRegister(final String telephone) {
        // When Utils.isStartTimer returns false, no request is sent. The next screen opens
        // straight away with isCountingDown set to true, and no server check or new code request
        // takes place.
        if (!Utils.isStartTimer(telephone)) {
            Intent intent = new Intent(IdentifyingLoginActivity.this, IdentifyingLogin2Activity.class);
            intent.putExtra("phonenumber", telephone);
            intent.putExtra("countryCode", mCountryCode);
            intent.putExtra("isCountingDown", true);
            startActivity(intent);
        } else {
            // The progress dialog opened here stays up through the chained getVerity call. On code
            // 1009 it is closed by getVerity's onCompleted or onError, not by this observer.
            showProgress(getResources().getString(R.string.get_verification_code), true);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("phonenumber", telephone);
            mSubscription = DiicipHttp.getInstance().getNormalService().isUserRegister(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString()))
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new rx.Observer<String>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            dismissProgress();
                            ToastUtil.showShortToast(IdentifyingLoginActivity.this, R.string.get_fail);
                        }

                        @Override
                        public void onNext(String json) {
                            JSONObject object = JSON.parseObject(json);
                            int code = object.getInteger("code");
                            if (code == 0) {// not registered
                                dismissProgress();
                                ToastUtil.showShortToastByString(IdentifyingLoginActivity.this, IdentifyingLoginActivity.this.getString(R.string.account_unregister));
                            } else if (code == 1009) {// registered, request the verification code
                                getVerity(telephone);
                            } else if (code == 500) {
                                dismissProgress();
                                ToastUtil.showShortToastByString(IdentifyingLoginActivity.this, IdentifyingLoginActivity.this.getString(R.string.server_error));
                            }
                        }
                    });
        }
    }

    /**
     * Uses the opposite rule to isUserRegister. It calls the isRegister endpoint, and a code of 0
     * (not registered) leads to requesting a verification code, while 1009 reports that the name
     * already exists.
     */
    protected void isUserRegister2(final String telephone) {
        showProgress(getResources().getString(R.string.get_verification_code), true);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("phonenumber", telephone);
        mSubscription = DiicipHttp.getInstance().getNormalService().isRegister(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString()))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new rx.Observer<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                        ToastUtil.showShortToast(IdentifyingLoginActivity.this, R.string.get_fail);
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject object = JSON.parseObject(s);
                        int code = object.getInteger("code");
                        if (code == 0) {// not yet registered, request the verification code
                            // The progress dialog shown at the start of this method is left open,
                            // and getVerity closes it when its request ends.
                            getVerity(telephone);
                        } else if (code == 1009) {// user name already exists
                            dismissProgress();
                            ToastUtil.showShortToastByString(IdentifyingLoginActivity.this, IdentifyingLoginActivity.this.getString(R.string.wx_auth_repeat));
                        } else if (code == 500) {
                            dismissProgress();
                            ToastUtil.showShortToastByString(IdentifyingLoginActivity.this, IdentifyingLoginActivity.this.getString(R.string.server_error));
                        }
                    }
                });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The activity is finished before the superclass handles Up navigation.
        finish();
        return super.onSupportNavigateUp();
    }

    // Requests a verification code for the phone number
    protected void getVerity(final String telephone) {
        // Besides the number, the request body carries a language code from
        // CommonUtils.getAdjustLanguageCode. The progress dialog may have been opened by
        // isUserRegister or isUserRegister2.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("phonenumber", telephone);
        jsonObject.put("language", CommonUtils.getAdjustLanguageCode(this));
        mSubscription = DiicipHttp.getInstance().getNormalService().verify(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString()))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new rx.Observer<String>() {
                    @Override
                    public void onCompleted() {
                        // The dialog is closed here after onNext has run, so it closes whatever
                        // code was returned.
                        dismissProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                        ToastUtil.showShortToast(IdentifyingLoginActivity.this, R.string.get_fail);
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject object = JSON.parseObject(s);
                        int code = object.getInteger("code");
                        if (code == 0) {// success
                            ToastUtil.showShortToast(IdentifyingLoginActivity.this, R.string.get_success);
                            // Stores the time the code was sent in preferences, keyed by the bare
                            // phone number without the country code.
                            PreferenceUtil.getInstance().putlongShareData(telephone, System.currentTimeMillis());
                            toNext(telephone);
                        } else if (code == 1002) {// invalid format
                            ToastUtil.showShortToastByString(IdentifyingLoginActivity.this, getString(R.string.error_invalid_loginame));
                        } else if (code == 1008) {// sending failed
                            ToastUtil.showShortToastByString(IdentifyingLoginActivity.this, getString(R.string.get_fail));
                        }
                    }
                });
    }

    /**
     * Opens the next screen with the number and the dialing code. Unlike the direct path in
     * isUserRegister, it does not set isCountingDown.
     */
    protected void toNext(String telephone) {
        Intent intent = new Intent(IdentifyingLoginActivity.this, IdentifyingLogin2Activity.class);
        intent.putExtra("phonenumber", telephone);
        intent.putExtra("countryCode", mCountryCode);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the last stored request is cancelled. An earlier request that was replaced in
        // mSubscription is not cancelled here.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        // Matches the registration done in registerBroadcast during onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    private boolean isValid(String loginName) {
        // 11 characters starting with "1"
        return loginName.length() == 11 && loginName.startsWith("1");
    }
}
