/*
 * Runs the second step of password recovery. A verification code has been sent to the phone number
 * or email passed in the intent. The screen shows a 60 s countdown, then a resend link. As soon as
 * the code view reports six entered characters, the code is checked with the server, and the next
 * button passes it on to FindPwd3Activity. Whether phonenumber is empty decides everywhere whether
 * the phone or the email path is taken. A registered receiver closes the screen on
 * "action_find_pwd" and fills the code view from incoming SMS. mSubscription keeps only the latest
 * request, which onDestroy unsubscribes.
 */
package com.tornero.biz.customer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsMessage;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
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
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.CommonUtils;
import com.tornero.biz.customer.utils.PreferenceUtil;
import com.tornero.biz.customer.utils.QMUIDisplayHelper;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.utils.Utils;
import com.tornero.biz.customer.widget.ClearableEditText;
import com.tornero.biz.customer.widget.verifycode.VerifyCodeView;

import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FindPwd2Activity extends BaseActivity implements View.OnClickListener {

    private VerifyCodeView mVerifyCodeView;
    /**
     * Each of the three request methods overwrites this, so only the most recently started request
     * can be unsubscribed in onDestroy.
     */
    private Subscription mSubscription;


    /**
     * Non-null only while a countdown runs; getVerity sets it and cancelCountDown clears it.
     */
    private CountDownTimer getVerifyTimer;
    private String title;

    private String phonenumber;
    private String email;
    /**
     * Defaults to 0 when the caller passes no country code; it is used only to build the displayed
     * mPhonenumber.
     */
    private int mCountryCode;
    /**
     * Display-only form "code-number", e.g. country code 86 and "13800000000" give
     * "86-13800000000"; requests always send the bare phonenumber.
     */
    private String mPhonenumber;
    private ImageView iv_next;
    private LinearLayout llNext;
    private EditText etPwd1;
    private EditText etPwd2;
    private TextView mVerityGet;
    private ClearableEditText etAccount;
    private EditText etVerity;
    public static final String TAG = "SmsBroadcastReceiver";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pwd2);
        Log.d(TAG, "FindPwd2Activity onCreate()");
        // Registered before the views are looked up, while the SMS branch of the receiver writes
        // into mVerifyCodeView; that field is assigned a few lines further down.
        registerBroadcast();

        Intent intent = getIntent();
        title = intent.getStringExtra("title");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        TextView tvTitle = findViewById(R.id.title);
        tvTitle.setText(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // With isCountingDown set, the resend link appears at once; otherwise a fresh countdown
        // starts. Neither branch sends a request from here.
        boolean isCountingDown = intent.getBooleanExtra("isCountingDown", false);
        phonenumber = intent.getStringExtra("phonenumber");
        mCountryCode = intent.getIntExtra("countryCode", 0);
        email = intent.getStringExtra("email");

        mVerifyCodeView = findViewById(R.id.verify_code_view);
        setScroll();

        mVerityGet = findViewById(R.id.tv_verify);
        iv_next = findViewById(R.id.iv_next);


        mVerifyCodeView.setInputCompleteListener(mInputCompleteListener);


        iv_next.setOnClickListener(this);
        setNextEnable(false);
        mPhonenumber = mCountryCode + "-" + phonenumber;
        if (isCountingDown) {
            endGetVerify();
        } else {
            getVerity();
        }

    }

    /**
     * Starts a 60 s countdown that ticks every second and only rewrites mVerityGet; sending the
     * code is left to the caller. The field is replaced without cancelling a previous timer.
     */
    private void getVerity() {
        getVerifyTimer = new CountDownTimer(60000L, 1000) {

            @Override
            public void onTick(long l) {
                if (!TextUtils.isEmpty(phonenumber)) {
                    // Remaining milliseconds are truncated to whole seconds, e.g. 59 500 ms shows
                    // as 59.
                    mVerityGet.setText(String.format(Locale.getDefault(), getString(R.string.phone_verity_send), mPhonenumber, l / 1000));
                } else {
                    mVerityGet.setText(String.format(Locale.getDefault(), getString(R.string.email_verity_send), email, l / 1000));
                }

            }

            @Override
            public void onFinish() {
                // The resend link must be shown before the timer reference is dropped, because
                // endGetVerify reads no timer state and cancel on a finished timer is harmless.
                endGetVerify();
                cancelCountDown();
            }
        }.start();
    }

    /**
     * Builds the "code sent" message and makes everything after the first comma a clickable resend
     * link. Without a comma, indexOf gives -1, so i is 0 and the whole text is clickable.
     */
    private void endGetVerify() {
        String s;
        if (!TextUtils.isEmpty(phonenumber)) {
            s = String.format(Locale.getDefault(), getString(R.string.phone_verity_send2), mPhonenumber);
        } else {
            s = String.format(Locale.getDefault(), getString(R.string.email_verity_send2), email);
        }

        int i = s.indexOf(",") + 1;
        int len = s.length();

        // Without LinkMovementMethod the TextView does not dispatch taps to the ClickableSpan.
        mVerityGet.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableString mSpannableString = new SpannableString(s);
        // 创建一个 ClickableSpan 对象 在onClick中处理点击事件
        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void updateDrawState(TextPaint ds) {
                // Draws the link in the accent color and removes the default underline.
                ds.setColor(ContextCompat.getColor(FindPwd2Activity.this, R.color.colorAccent));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View view) {
                String account;
                if (!TextUtils.isEmpty(phonenumber)) {
                    account = phonenumber;
                } else {
                    account = email;
                }
                // Resend only goes ahead when Utils.isStartTimer accepts the bare account.
                // Otherwise only the send_verification_code_prompt toast is shown and no timer
                // starts.
                if (!Utils.isStartTimer(account)) {
                    ToastUtil.showShortToastByString(FindPwd2Activity.this, getString(R.string.send_verification_code_prompt));
                } else {
                    Log.d(TAG, "==");
                    if (!TextUtils.isEmpty(phonenumber)) {
                        getPhoneVerity(phonenumber);
                    } else {
                        getEmailVerifycode(email);
                    }
                    // The countdown restarts right away, independent of the asynchronous request's
                    // outcome.
                    getVerity();
                }
            }
        };
        // Spannable接口是支持跨度对象的文本的基本接口。Spannable是抽象接口，
        // 实现该接口的具体类有：SpannableString ，SpannableStringBuilder，其中SpannableString是不可变对象，
        // SpannableStringBuilder是可变的文本和跨度。跨度(Spans)是修饰性的文本对象，它能丰富文本的表现形式。
        mSpannableString.setSpan(clickableSpan, i, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mVerityGet.setText(mSpannableString);
    }


    /**
     * Safe to call repeatedly; after the first call the field is null and nothing happens.
     */
    private void cancelCountDown() {
        if (getVerifyTimer != null) {
            getVerifyTimer.cancel();
            getVerifyTimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Offsets the form while a large part of the window is covered, such as by the soft keyboard.
     * If the visible frame's bottom sits more than a quarter of the screen height above the screen
     * bottom, the container scrolls up 40 dp; otherwise it resets. Example: screen 2000 px,
     * r.bottom 1200 gives delta 800, which is more than 500, so it scrolls.
     */
    private void setScroll() {
        final LinearLayout container = findViewById(R.id.container);
        final ScrollView mRootView = findViewById(R.id.scrollView);
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mRootView.getWindowVisibleDisplayFrame(r);
                int screenH = QMUIDisplayHelper.getScreenHeight(FindPwd2Activity.this);
                int deltaHeight = screenH - r.bottom;
                if (deltaHeight > screenH / 4) {
                    //r.bottom 容器底部的距离
                    container.scrollTo(0, QMUIDisplayHelper.dp2px(FindPwd2Activity.this, 40));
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
                next();
                break;
        }
    }

    /**
     * Checks only that at least six characters were entered. The server check runs separately in
     * verifycodeCheck when input completes. Phone and email are both forwarded, and one of them
     * may be null.
     */
    private void next() {
        String mVerifyCode = mVerifyCodeView.getEditContent();
        if (!TextUtils.isEmpty(mVerifyCode) && mVerifyCode.length() >= 6) {
            Intent intent = new Intent(this, FindPwd3Activity.class);
            intent.putExtra("phonenumber", phonenumber);
            intent.putExtra("email", email);
            intent.putExtra("verifyCode", mVerifyCode);
            intent.putExtra("title", title);
            startActivity(intent);
        } else {
            ToastUtil.showShortToastByString(this, getString(R.string.verification_code));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // finish is called before the superclass handles up-navigation, so the screen closes in
        // any case.
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }

        // Pairs with the registration in onCreate; the timer is cancelled so no tick touches views
        // after destruction.
        unregisterReceiver(mBroadcastReceiver);
        cancelCountDown();
    }

    /**
     * Handles both actions registered in registerBroadcast: the shared finish action and incoming
     * SMS.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals("action_find_pwd")) {
                FindPwd2Activity.this.finish();
            } else if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
                SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                // Only messages containing a fixed marker word are searched. A six-character
                // window slides along the body, and the first window made only of digits fills the
                // code view. The return then stops scanning every remaining message. Example: in
                // "abc1234567" the window at index 3 gives "123456".
                for (SmsMessage msg : msgs) {
                    Log.d(TAG, "sender: " + msg.getDisplayOriginatingAddress());
                    String content = msg.getDisplayMessageBody();
                    if (content.contains("Dowell")) {
                        // take the first run of six digits as the verification code
                        for (int i = 0; i < content.length(); i++) {
                            // Keeps substring's end index i + 6 within the body length.
                            if (i + 5 < content.length()) {
                                String verifyCode = content.substring(i, i + 6);
                                if (verifyCode.matches("[0-9]+")) {
                                    mVerifyCodeView.setText(verifyCode);
                                    return;
                                }
                            }
                        }
                    }
                }
            }

        }
    };

    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_find_pwd");
        // SMS_RECEIVED_ACTION is the same action string compared in onReceive.
        filter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        registerReceiver(mBroadcastReceiver, filter);
    }


    /**
     * inputComplete sends the check for the phone number if present, else for the email.
     * invalidContent passes false to setNextEnable.
     */
    private VerifyCodeView.InputCompleteListener mInputCompleteListener = new VerifyCodeView.InputCompleteListener() {
        @Override
        public void inputComplete() {
            if (!TextUtils.isEmpty(phonenumber)) {
                verifycodeCheck(phonenumber);
            } else {
                verifycodeCheck(email);
            }

        }

        @Override
        public void invalidContent() {
            setNextEnable(false);
        }


    };

    private void setNextEnable(boolean isEnable) {
    }

    /**
     * Posts JSON {phonenumber, language} on a new thread and handles the result on the main
     * thread. Network errors show get_fail. Codes 1002 and 1008 map to their own toasts, and any
     * other non-zero code is ignored silently.
     */
    private void getPhoneVerity(String phone) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("phonenumber", phone);
        jsonObject.put("language", CommonUtils.getAdjustLanguageCode(this));
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        mSubscription = DiicipHttp.getInstance().getNormalService()
                .verify(body)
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
                        ToastUtil.showShortToast(FindPwd2Activity.this, R.string.get_fail);
                    }

                    @Override
                    public void onNext(String s) {
                        int code = JSON.parseObject(s).getInteger("code");
                        if (code == 0) {
                            ToastUtil.showShortToast(FindPwd2Activity.this, R.string.get_success);
                            // On success the send time is stored under the bare phone number as
                            // the preference key.
                            PreferenceUtil.getInstance().putlongShareData(phone, System.currentTimeMillis());
                        } else if (code == 1002) {
                            ToastUtil.showShortToastByString(FindPwd2Activity.this, getString(R.string.error_invalid_loginame));
                        } else if (code == 1008) {
                            ToastUtil.showShortToastByString(FindPwd2Activity.this, getString(R.string.get_fail));
                        }
                    }
                });

    }

    /**
     * Email counterpart of getPhoneVerity. It sends {email, language}, stores the send time under
     * the email on code 0, and shows please_enter_correct_email_address for code 1031.
     */
    private void getEmailVerifycode(String email) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("email", email);
        jsonObject.put("language", CommonUtils.getAdjustLanguageCode(this));
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        mSubscription = DiicipHttp.getInstance().getNormalService()
                .emailVerifycode(body)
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
                        ToastUtil.showShortToast(FindPwd2Activity.this, R.string.get_fail);
                    }

                    @Override
                    public void onNext(String s) {
                        int code = JSON.parseObject(s).getInteger("code");
                        if (code == 0) {
                            ToastUtil.showShortToast(FindPwd2Activity.this, R.string.get_success);
                            PreferenceUtil.getInstance().putlongShareData(email, System.currentTimeMillis());
                        } else if (code == 1031) {
                            ToastUtil.showShortToastByString(FindPwd2Activity.this, getString(R.string.please_enter_correct_email_address));
                        } else if (code == 1008) {
                            ToastUtil.showShortToastByString(FindPwd2Activity.this, getString(R.string.get_fail));
                        }
                    }
                });

    }


    /**
     * The JSON key is chosen by whether phonenumber is empty, not by the account argument. The
     * code is read from the view when the request is built. Code 0 passes true to setNextEnable.
     * Listed error codes show toasts, and network errors only dismiss the progress indicator.
     */
    private void verifycodeCheck(String account) {
        JSONObject jsonObject = new JSONObject();
        if (!TextUtils.isEmpty(phonenumber)) {
            jsonObject.put("phonenumber", account);
        } else {
            jsonObject.put("email", account);
        }
        jsonObject.put("verifyCode", mVerifyCodeView.getEditContent());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        mSubscription = DiicipHttp.getInstance().getNormalService()
                .VerifycodeCheck(body)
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
                    public void onNext(String s) {
                        int code = JSON.parseObject(s).getInteger("code");
                        if (code == 0) {
                            setNextEnable(true);
                        } else if (code == 1002) {
                            ToastUtil.showShortToastByString(FindPwd2Activity.this, getString(R.string.Malformed_phone_number));
                        } else if (code == 1031) {
                            ToastUtil.showShortToastByString(FindPwd2Activity.this, getString(R.string.Incorrect_mailbox_format));
                        } else if (code == 1006) {
                            ToastUtil.showShortToastByString(FindPwd2Activity.this, getString(R.string.Verification_code_error));
                        } else if (code == 1005) {
                            ToastUtil.showShortToastByString(FindPwd2Activity.this, getString(R.string.Verification_code_invalid));
                        }
                    }
                });

    }

}
