/*
 * Runs the second step of a phone login: it sends and resends an SMS verification code, fills the
 * code in from an incoming SMS, checks it and then logs in. onCreate reads the phone number and
 * country code from the launching intent, registers the SMS receiver and either starts a 60-second
 * resend countdown or shows the resend link at once. When every cell of the code view is filled,
 * verifycodeCheck validates the code with the server. Tapping the login button runs login, which
 * on success stores account data, opens the main screen and sends a local finish broadcast.
 * Network calls run on a new thread, report on the main thread and are held in mSubscription,
 * which onDestroy unsubscribes along with the receiver and the timer.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsMessage;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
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
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.CommonUtils;
import com.tornero.biz.customer.utils.PreferenceUtil;
import com.tornero.biz.customer.utils.QMUIDisplayHelper;
import com.tornero.biz.customer.utils.QMUIStatusBarHelper;
import com.tornero.biz.customer.utils.Rom;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.utils.Utils;
import com.tornero.biz.customer.widget.verifycode.VerifyCodeView;
import com.vivo.push.PushClient;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class IdentifyingLogin2Activity extends BaseActivity implements View.OnClickListener {
    /**
     * Shared by the SMS receiver, which writes the code into it, and by verifycodeCheck and login,
     * which read its content.
     */
    protected VerifyCodeView mVerifyCodeView;
    private ImageView iv_register;
    /**
     * Taken from the intent with a default of 0; used only to build the displayed mPhonenumber.
     */
    private int mCountryCode;
    /**
     * Raw number as passed in: sent to the server, used as the preference key for the send time
     * and added to the login history.
     */
    protected String phonenumber;
    /**
     * Display-only form "countryCode-number", shown in the countdown and resend text; it is never
     * sent to the server.
     */
    private String mPhonenumber;
    /**
     * Holds only the most recently started request, so onDestroy can cancel just that one.
     */
    protected Subscription mSubscription;
    private TextView mVerityGet;
    /**
     * Null whenever no countdown is running; cancelCountDown resets it so a later cancel does
     * nothing.
     */
    private CountDownTimer getVerifyTimer;

    // Fills in the 6-digit code from an incoming verification SMS
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only for this action, so the check guards against any
            // other intent reaching it.
            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                SmsMessage[] smsMessages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                for (SmsMessage sms : smsMessages) {
                    String mString = sms.getDisplayMessageBody();
                    // Only message bodies containing a fixed marker word are scanned; all other
                    // SMS are ignored.
                    if (mString.contains("Dowell")) {
                        for (int i = 0; i < mString.length(); i++) {
                            // The bound keeps the six-character window inside the body: for a body
                            // of length 20, i stops at 14, taking characters 14 to 19.
                            if (i + 5 < mString.length()) {
                                String verifyCode = mString.substring(i, i + 6);
                                // The first window that is all digits wins, so "code 123456"
                                // yields "123456" at i = 5; a longer digit run gives its first six
                                // digits.
                                if (verifyCode.matches("[0-9]+")) {
                                    mVerifyCodeView.setText(verifyCode);
                                    // Returning here stops the scan over all remaining messages
                                    // once one code has been filled in.
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    };
    private VerifyCodeView.InputCompleteListener mInputCompleteListener = new VerifyCodeView.InputCompleteListener() {
        @Override
        public void inputComplete() {
            // Fires once the code view is full, so the server check runs without a button tap.
            verifycodeCheck(phonenumber);
        }

        @Override
        public void invalidContent() {
            setNextEnable(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_register3);
        registerBroadcast();
        QMUIStatusBarHelper.setStatusBarLightMode(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        TextView title = findViewById(R.id.title);
        title.setText("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        // When the caller passes true, no countdown is started and the clickable resend text
        // appears immediately; otherwise a fresh 60-second countdown begins.
        boolean isCountingDown = intent.getBooleanExtra("isCountingDown",false);
        phonenumber = intent.getStringExtra("phonenumber");
        mCountryCode = intent.getIntExtra("countryCode", 0);
        mVerifyCodeView = findViewById(R.id.verify_code_view);
        // Registers the keyboard layout listener once for the lifetime of the view tree.
        setScroll();

        iv_register = findViewById(R.id.iv_register);
        iv_register.setOnClickListener(this);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        mVerityGet = findViewById(R.id.tv_verify);
        // For country code 44 and number "5551234" this gives "44-5551234"; without a country code
        // extra it becomes "0-5551234".
        mPhonenumber = mCountryCode + "-" + phonenumber;
        mVerifyCodeView.setInputCompleteListener(mInputCompleteListener);
        setNextEnable(false);
        if (isCountingDown) {
            endGetVerify();
        } else {
            getVerity();
        }
    }

    private void getVerity() {
        // Counts down 60 seconds, ticking once per second, and ends by swapping the countdown text
        // for the resend link.
        getVerifyTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds are truncated, so 59400 ms remaining shows as 59.
                mVerityGet.setText(String.format(Locale.getDefault(), getString(R.string.phone_verity_send), mPhonenumber, millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // The resend link is built first, then the finished timer is cancelled and nulled
                // so a new one can be created on the next resend.
                endGetVerify();
                cancelCountDown();
            }
        };
        getVerifyTimer.start();
    }

    private void endGetVerify() {
        String mString = String.format(Locale.getDefault(), getString(R.string.phone_verity_send2), mPhonenumber);
        // Only text after the first comma is clickable; if the formatted string has no comma,
        // indexOf gives -1, start becomes 0 and the whole text is clickable.
        int start = mString.indexOf(",") + 1;
        int end = mString.length();
        mVerityGet.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableString mSpannableString = new SpannableString(mString);
        mSpannableString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ContextCompat.getColor(IdentifyingLogin2Activity.this,R.color.colorAccent));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                // When Utils.isStartTimer rejects this number, a prompt is shown and neither the
                // request nor the countdown starts.
                if (!Utils.isStartTimer(phonenumber)) {
                    ToastUtil.showShortToastByString(IdentifyingLogin2Activity.this,getString(R.string.send_verification_code_prompt));
                    return;
                }
                // The code request is sent and the countdown restarted together, so the link is
                // replaced by countdown text until the new timer finishes.
                getPhoneVerity(phonenumber);
                getVerity();
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mVerityGet.setText(mSpannableString);
    }

    private void cancelCountDown() {
        if (getVerifyTimer != null) {
            getVerifyTimer.cancel();
            getVerifyTimer = null;
        }
    }

    private void getPhoneVerity(final String telephone) {
        JSONObject jsonObject = new JSONObject();
        // The raw number without country code is sent, along with the app's adjusted language
        // code.
        jsonObject.put("phonenumber", telephone);
        jsonObject.put("language", CommonUtils.getAdjustLanguageCode(this));
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        // The request runs on a new thread while the callbacks run on the main thread, so toasts
        // and preference writes happen there.
        mSubscription = DiicipHttp.getInstance().getNormalService().verify(body).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onCompleted() {
                dismissProgress();
            }

            @Override
            public void onError(Throwable pT) {
                dismissProgress();
                ToastUtil.showShortToast(IdentifyingLogin2Activity.this, R.string.get_fail);
            }

            @Override
            public void onNext(String s) {
                // Code 0 means sent, 1002 an invalid account name and 1008 a failure; any other
                // code shows nothing.
                int resultCode = JSON.parseObject(s).getInteger("code");
                if (resultCode == 0) {
                    ToastUtil.showShortToast(IdentifyingLogin2Activity.this, R.string.get_success);
                    // The send time is stored in milliseconds under the phone number itself as the
                    // preference key.
                    PreferenceUtil.getInstance().putlongShareData(telephone, System.currentTimeMillis());
                } else if (resultCode == 1002) {
                    ToastUtil.showShortToastByString(IdentifyingLogin2Activity.this,getString(R.string.error_invalid_loginame));
                } else if (resultCode == 1008) {
                    ToastUtil.showShortToastByString(IdentifyingLogin2Activity.this,getString(R.string.get_fail));
                }
            }
        });
    }

    protected void sendFinishBroadcast() {
        // Goes only to receivers registered in this app's process for the "action_finish" action.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent("action_finish");
        localBroadcastManager.sendBroadcast(intent);
    }

    // Scrolls the content up when the soft keyboard covers more than a quarter of the screen
    private void setScroll() {
        final LinearLayout container = findViewById(R.id.container);
        final ScrollView mRootView = findViewById(R.id.scrollView);
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mRootView.getWindowVisibleDisplayFrame(r);
                int screenH = QMUIDisplayHelper.getScreenHeight(IdentifyingLogin2Activity.this);
                // With a 2000 px screen and a visible frame ending at 1200 px, the gap is 800 px,
                // above 500, so the content scrolls up 40 dp; a smaller gap scrolls it back to 0.
                int deltaHeight = screenH - r.bottom;
                if (deltaHeight > (screenH / 4)) {
                    container.scrollTo(0, QMUIDisplayHelper.dp2px(IdentifyingLogin2Activity.this, 40));
                } else {
                    container.scrollTo(0, 0);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only the login button is wired to this listener; other ids fall through.
        switch (view.getId()) {
            case R.id.iv_register:
                login();
                break;
        }
    }

    protected void login() {
        String mVerifyCode = mVerifyCodeView.getEditContent();
        // Blocks the request unless at least six characters were entered, showing the
        // verification-code prompt instead.
        if (TextUtils.isEmpty(mVerifyCode) || mVerifyCode.length() < 6) {
            ToastUtil.showShortToastByString(this,getString(R.string.verification_code));
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("phonenumber",phonenumber);
        jsonObject.put("verifyCode", mVerifyCode);
        // Each stored push token is sent under its own key; the value is whatever the preferences
        // return, so a missing token is sent as that value.
        jsonObject.put( "deviceToken", PreferenceUtil.getInstance().getShareData("device_token"));
        jsonObject.put( "oppoToken", PreferenceUtil.getInstance().getShareData("oppo_device_token"));
        jsonObject.put( "vivoToken", PreferenceUtil.getInstance().getShareData("vivo_device_token"));
        jsonObject.put( "huaweiToken", PreferenceUtil.getInstance().getShareData("huawei_device_token"));
        jsonObject.put( "miToken", PreferenceUtil.getInstance().getShareData("mi_device_token"));
        jsonObject.put( "deviceTokenType", "Android");
        // The brand name is sent only when one of four ROM checks matches; the second also needs
        // the push client to report support, and any other device sends an empty string.
        if (Rom.isOppo()) {
            jsonObject.put("phoneBrand", Rom.getName());
        } else if (Rom.isVivo() && PushClient.getInstance(getApplicationContext()).isSupport()) {
            jsonObject.put("phoneBrand", Rom.getName());
        } else if (Rom.isEmui()) {
            jsonObject.put("phoneBrand", Rom.getName());
        } else if (Rom.isMiui()) {
            jsonObject.put("phoneBrand", Rom.getName());
        } else {
            jsonObject.put("phoneBrand", "");
        }
        jsonObject.put( "language", CommonUtils.getAdjustLanguageCode(this));
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        mSubscription = DiicipHttp.getLoginInstance().getNormalLoginService().verifyLogin(body).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onCompleted() {
                dismissProgress();
            }

            @Override
            public void onError(Throwable pT) {
                dismissProgress();
                ToastUtil.showShortToastByString(IdentifyingLogin2Activity.this,getString(R.string.me_bind_tel_failed));
            }

            @Override
            public void onNext(String s) {
                JSONObject jsonObject = JSON.parseObject(s);
                // Each known server code maps to its own message; code 0 is the only path that
                // logs the user in.
                switch (jsonObject.getInteger("code")) {
                    case 0:
                        PreferenceUtil.getInstance().putShareData("user_tel", phonenumber);
                        PreferenceUtil.getInstance().putBooleanShareData("isAccountOnline", true);
                        // The stored history is copied into a new set before adding, so earlier
                        // entries are kept and a number already present is not duplicated.
                        Set<String> mOldSet = PreferenceUtil.getInstance().getStringSetShareData("username_history");
                        Set<String> mNewSet = new HashSet<>(mOldSet);
                        mNewSet.add(phonenumber);
                        PreferenceUtil.getInstance().putStringSetShareData("username_history", mNewSet);
                        Intent intent = new Intent(IdentifyingLogin2Activity.this, MainActivity.class);
                        // Starts the main screen with clear-top so activities above an existing
                        // main screen in its task are removed.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        // After finishing itself, the local finish broadcast is sent so other
                        // screens registered for it can close too.
                        finish();
                        sendFinishBroadcast();
                        break;
                    case 1002:
                        ToastUtil.showShortToastByString(IdentifyingLogin2Activity.this,getString(R.string.error_invalid_loginame));
                        break;
                    case 1003:
                        ToastUtil.showShortToastByString(IdentifyingLogin2Activity.this,getString(R.string.account_unregister));
                        break;
                    case 1005:
                    case 1006:
                        ToastUtil.showShortToastByString(IdentifyingLogin2Activity.this,getString(R.string.verification_code_invalid));
                        break;
                    case 1029:
                        ToastUtil.showShortToastByString(IdentifyingLogin2Activity.this,getString(R.string.error_incorrect_password));
                        break;
                    case 1030:
                        ToastUtil.showShortToastByString(IdentifyingLogin2Activity.this,getString(R.string.login_error_max));
                        break;
                    case 500:
                        ToastUtil.showShortToastByString(IdentifyingLogin2Activity.this,getString(R.string.server_error));
                        break;
                    default:
                        // Unknown codes show the server's own "msg" text.
                        ToastUtil.showShortToastByString(IdentifyingLogin2Activity.this, jsonObject.getString("msg"));
                        break;
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation closes this screen directly before the default handling runs.
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a still-running request so its callbacks do not touch this activity after it is
        // destroyed.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        // Pairs with registerBroadcast in onCreate; each registration is removed exactly once
        // here.
        unregisterReceiver(mBroadcastReceiver);
        // Stops a running countdown so its onTick no longer updates the destroyed view.
        cancelCountDown();
    }

    private void registerBroadcast() {
        IntentFilter mIntentFilter = new IntentFilter();
        // Receives SMS broadcasts for the whole lifetime of the activity, from onCreate until
        // onDestroy.
        mIntentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(mBroadcastReceiver, mIntentFilter);
    }

    private void verifycodeCheck(String account) {
        JSONObject jsonObject = new JSONObject();
        // The key depends on the phonenumber field: a non-empty number sends "phonenumber",
        // otherwise the account is sent as "email".
        if (!TextUtils.isEmpty(phonenumber)) {
            jsonObject.put("phonenumber",account);
        } else {
            jsonObject.put("email",account);
        }
        // Reads the code straight from the view at call time, which is when every cell has just
        // been filled.
        jsonObject.put("verifyCode",mVerifyCodeView.getEditContent());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        mSubscription = DiicipHttp.getInstance().getNormalService().VerifycodeCheck(body).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onCompleted() {
                dismissProgress();
            }

            @Override
            public void onError(Throwable pT) {
                dismissProgress();
            }

            @Override
            public void onNext(String s) {
                // Only code 0 enables the next step; 1002, 1031, 1006 and 1005 show matching
                // format or code errors, and other codes show nothing.
                int resultCode = JSON.parseObject(s).getInteger("code");
                if (resultCode == 0) {
                    setNextEnable(true);
                } else if (resultCode == 1002) {
                    ToastUtil.showShortToastByString(IdentifyingLogin2Activity.this,getString(R.string.Malformed_phone_number));
                } else if (resultCode == 1031) {
                    ToastUtil.showShortToastByString(IdentifyingLogin2Activity.this,getString(R.string.Incorrect_mailbox_format));
                } else if (resultCode == 1006) {
                    ToastUtil.showShortToastByString(IdentifyingLogin2Activity.this,getString(R.string.Verification_code_error));
                } else if (resultCode == 1005) {
                    ToastUtil.showShortToastByString(IdentifyingLogin2Activity.this,getString(R.string.Verification_code_invalid));
                }
            }
        });
    }

    private void setNextEnable(boolean isEnable) {
    }
}
