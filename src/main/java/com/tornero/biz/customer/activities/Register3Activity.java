/*
 * Drives the verification-code step of registration: it counts down a resend window, turns the
 * status text into a resend link when the window ends, and fills the code view from an incoming
 * SMS. Phone is used whenever phonenumber is non-empty, otherwise email, and every request and
 * message repeats that choice. Completing the digits triggers a server check, and the register
 * button forwards phone, email and the entered code to Register4Activity. A receiver registered in
 * onCreate and removed in onDestroy closes the screen when the login broadcast arrives, and
 * onDestroy also stops the timer and the last request.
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
import com.tornero.biz.customer.utils.QMUIStatusBarHelper;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.utils.Utils;
import com.tornero.biz.customer.widget.verifycode.VerifyCodeView;

import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 电话注册第2步-验证码
 */
public class Register3Activity extends BaseActivity implements View.OnClickListener{

	private EditText etAccount;//用户名
	private EditText etVerity;//验证码
	private EditText etPwd1;//密码
	private EditText etPwd2;//再次输入密码
	private ImageView iv_register;
	/**
	 * Holds only the latest request, since each send or check overwrites it; onDestroy
	 * unsubscribes whatever is held here.
	 */
	private Subscription mSubscription;
	/**
	 * Non-null only while a countdown runs; cancelCountDown stops it and clears the field.
	 */
	private CountDownTimer getVerifyTimer;
	private TextView mVerityGet;
	private VerifyCodeView mVerifyCodeView;

	private String phonenumber;
	private String email;
	/**
	 * Display form of the phone used in the countdown and resend texts, built in onCreate as
	 * country code, a dash and the number, e.g. 44 and "5551234" give "44-5551234"; a missing
	 * countryCode extra yields 0.
	 */
	private String mPhonenumber;
	private int mCountryCode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_register3);
		QMUIStatusBarHelper.setStatusBarLightMode(this);
		Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		registerBroadcast();
		Intent intent = getIntent();
		// When true, the screen skips the countdown and shows the resend link at once.
		boolean isCountingDown = intent.getBooleanExtra("isCountingDown",false);
		phonenumber = intent.getStringExtra("phonenumber");
		email = intent.getStringExtra("email");
		mCountryCode = intent.getIntExtra("countryCode",0);

		mVerifyCodeView = findViewById(R.id.verify_code_view);
		// Installed before any input so the keyboard shift applies from the first layout pass.
		setScroll();
		iv_register = findViewById(R.id.iv_register);
		iv_register.setOnClickListener(this);

		mVerityGet = findViewById(R.id.tv_verify);
		mPhonenumber = mCountryCode + "-"+ phonenumber;
		mVerifyCodeView.setInputCompleteListener(mInputCompleteListener);
		setNextEnable(false);
		// getVerity only starts the countdown display; on this screen codes are requested only
		// from the resend link.
		if(isCountingDown){
			endGetVerify();
		}else {
			getVerity();
		}

	}

	/**
	 * Paired with unregisterReceiver in onDestroy; the SMS action lets a code arrive without
	 * typing.
	 */
	private void registerBroadcast(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_login");
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		registerReceiver(mBroadcastReceiver, filter);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Register4Activity sends this broadcast after a successful registration, so this step
			// closes too.
			if (action.equals("action_login")) {
				finish();
			} else if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
				SmsMessage[] smsMessages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
				for (SmsMessage sms : smsMessages) {
					String smsBody = sms.getDisplayMessageBody();
					// Only messages containing a fixed marker word are scanned, so unrelated texts
					// with six digits are ignored.
					if (smsBody.contains("Dowell")) {
						// take the first run of six digits as the verification code
						for (int i = 0; i < smsBody.length(); i++) {
							// Slides a six-character window along the body and takes the first
							// window made only of digits, e.g. "code 1234567" gives "123456". The
							// return also ends scanning of any remaining messages.
							if (i + 5 < smsBody.length()) {
								String sub = smsBody.substring(i, i + 6);
								if(sub.matches("[0-9]+")){
									mVerifyCodeView.setText(sub);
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
			// Prefers phone over email, the same rule verifycodeCheck uses to pick its JSON key.
			if(!TextUtils.isEmpty(phonenumber)){
				verifycodeCheck(phonenumber);
			}else {
				verifycodeCheck(email);
			}
		}

		@Override
		public void invalidContent() {
			setNextEnable(false);
		}
	};

	private void setNextEnable(boolean enable){

	}

	private void setScroll(){
		final LinearLayout container = findViewById(R.id.container);
		final ScrollView mRootView = findViewById(R.id.scrollView);
		// Re-evaluated on every layout pass, so the container follows the keyboard as it shows and
		// hides.
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						mRootView.getWindowVisibleDisplayFrame(r);
						int screenH = QMUIDisplayHelper.getScreenHeight(Register3Activity.this);
						// Height hidden below the visible frame; e.g. a 2000 px screen with
						// visible bottom 1200 gives 800, above 500, so the form lifts by 40 dp.
						int deltaHeight = screenH - r.bottom;
						if (deltaHeight > screenH /4) {
							//键盘高度比较大（超过屏幕四分之一）才认为是键盘弹起
							container.scrollTo(0, QMUIDisplayHelper.dp2px(Register3Activity.this,40));
						} else {
							container.scrollTo(0, 0);
						}
					}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.iv_register:
				register();

				break;
		}
	}


	/**
	 * Validation here is local: fewer than six characters shows a toast; otherwise the code goes
	 * to the password step with both account extras, one of which may be null.
	 */
	private void register() {
		String mVerifyCode = mVerifyCodeView.getEditContent();
		if(TextUtils.isEmpty(mVerifyCode) || mVerifyCode.length() <6){
			ToastUtil.showShortToastByString(this,getString(R.string.verification_code));
			return;
		}
		Intent intent = new Intent(this, Register4Activity.class);
		intent.putExtra("phonenumber",phonenumber);
		intent.putExtra("email",email);
		intent.putExtra("verifyCode",mVerifyCode);
		startActivity(intent);
	}

	/**
	 * Ticks once a second for 60 seconds; l/1000 truncates, so a first tick near 59999 ms shows
	 * 59. The phone or email format string receives the account and the remaining seconds.
	 */
	private void getVerity(){
		getVerifyTimer = new CountDownTimer(60*1000,1000) {
			@Override
			public void onTick(long l) {
				if(!TextUtils.isEmpty(phonenumber)){
					mVerityGet.setText(String.format(Locale.getDefault(), getString(R.string.phone_verity_send), mPhonenumber, l/1000));
				}else {
					mVerityGet.setText(String.format(Locale.getDefault(), getString(R.string.email_verity_send), email, l/1000));
				}
			}

			@Override
			public void onFinish() {
				// Swaps the text for the resend link before cancelCountDown drops the timer
				// reference.
				endGetVerify();
				cancelCountDown();
			}
		}.start();
	}

	private void endGetVerify(){
		String s;
		if(!TextUtils.isEmpty(phonenumber)){
			s = String.format(Locale.getDefault(), getString(R.string.phone_verity_send2), mPhonenumber);
		}else {
			s = String.format(Locale.getDefault(), getString(R.string.email_verity_send2), email);
		}
		// The clickable part runs from just after the first comma to the end; with no comma
		// indexOf gives -1, so index 0 makes the whole text clickable.
		int index = s.indexOf(",") + 1;
		int length = s.length();
		// Without LinkMovementMethod the ClickableSpan would not receive taps.
		mVerityGet.setMovementMethod(LinkMovementMethod.getInstance());
		SpannableString mSpannableString = new SpannableString(s);
		mSpannableString.setSpan(new ClickableSpan() {
			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(ContextCompat.getColor(Register3Activity.this, R.color.colorAccent));
				ds.setUnderlineText(false);
			}

			@Override
			public void onClick(View view) {
				String account;
				if(!TextUtils.isEmpty(phonenumber)){
					account = phonenumber;
				}else {
					account = email;
				}
				// Utils.isStartTimer decides per account whether a new code may be requested; a
				// false result only shows a prompt and sends nothing.
				if(!Utils.isStartTimer(account)){
					ToastUtil.showShortToastByString(Register3Activity.this, getString(R.string.send_verification_code_prompt));
					return;
				}
				if(!TextUtils.isEmpty(phonenumber)){
					getPhoneVerity(phonenumber);
				}else {
					getEmailVerifycode(email);
				}
				// Restarts the countdown right away, without waiting for the request result.
				getVerity();
			}
		}, index, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mVerityGet.setText(mSpannableString);
	}


	/**
	 * A second call does nothing because the field is already null.
	 */
	private void cancelCountDown(){
		if (getVerifyTimer != null) {
			getVerifyTimer.cancel();
			getVerifyTimer = null;
		}
	}

	/**
     * 获取验证码
     */
    private void getPhoneVerity(final String telephone){
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("phonenumber", telephone);
		jsonObject.put("language", CommonUtils.getAdjustLanguageCode(this));
		RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
				jsonObject.toString());
		// The request runs on a new thread and results come back on the main thread, where toasts
		// and preferences are touched.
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
				ToastUtil.showShortToast(Register3Activity.this, R.string.get_fail);
			}

			@Override
			public void onNext(String s) {
				// Code 0 counts as success and stores the current time keyed by the phone number;
				// the listed non-zero codes show a message and any other code shows nothing.
				int code = JSON.parseObject(s).getInteger("code");
				if(code == 0){
					ToastUtil.showShortToast(Register3Activity.this, R.string.get_success);
					PreferenceUtil.getInstance().putlongShareData(telephone,System.currentTimeMillis());
				}else if(code == 1002){
					ToastUtil.showShortToastByString(Register3Activity.this, getString(R.string.error_invalid_loginame));
				}else if(code == 1008){
					ToastUtil.showShortToastByString(Register3Activity.this, getString(R.string.get_fail));
				}
			}
		});
    }

    //获取邮箱验证码
	private void getEmailVerifycode(final String email){
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("email", email);
		jsonObject.put("language", CommonUtils.getAdjustLanguageCode(this));
		mSubscription = DiicipHttp.getInstance().getNormalService()
				.emailVerifycode(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
						jsonObject.toString()))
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
						ToastUtil.showShortToast(Register3Activity.this, R.string.get_fail);
					}

					@Override
					public void onNext(String s) {
						// Same handling as the phone request, with its own code set; success
						// stores the time keyed by the email.
						int code = JSON.parseObject(s).getInteger("code");
						if(code == 0){
							ToastUtil.showShortToast(Register3Activity.this, R.string.get_success);
							PreferenceUtil.getInstance().putlongShareData(email,System.currentTimeMillis());
						}else if(code == 1031){
							ToastUtil.showShortToastByString(Register3Activity.this, getString(R.string.please_enter_correct_email_address));
						}else if(code == 1008){
							ToastUtil.showShortToastByString(Register3Activity.this, getString(R.string.get_fail));
						}
					}
				});
	}
	

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return super.onSupportNavigateUp();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Must match the registration in onCreate; the receiver stays registered until this call.
		unregisterReceiver(mBroadcastReceiver);
		cancelCountDown();
		if (mSubscription != null && !mSubscription.isUnsubscribed()) {
			mSubscription.unsubscribe();
		}

	}

	/**
	 * Sends the account under the key chosen by phonenumber plus the current content of the code
	 * view; callers pass the account by the same phone-first rule.
	 */
	private void verifycodeCheck(String account){
		JSONObject jsonObject = new JSONObject();
		if(!TextUtils.isEmpty(phonenumber)){
			jsonObject.put("phonenumber", account);
		}else {
			jsonObject.put("email", account);
		}
		jsonObject.put("verifyCode", mVerifyCodeView.getEditContent());
		mSubscription = DiicipHttp.getInstance().getNormalService()
				.VerifycodeCheck(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
						jsonObject.toString()))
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
						// Code 0 is the only success path; the listed codes map to format or code
						// messages, while an unlisted code, like onError, ends without any
						// message.
						int code = JSON.parseObject(s).getInteger("code");
						if(code == 0){
							setNextEnable(true);

						}else if(code == 1002){
							ToastUtil.showShortToastByString(Register3Activity.this, getString(R.string.Malformed_phone_number));
						}else if(code == 1031){
							ToastUtil.showShortToastByString(Register3Activity.this, getString(R.string.Incorrect_mailbox_format));
						}else if(code == 1006){
							ToastUtil.showShortToastByString(Register3Activity.this, getString(R.string.Verification_code_error));
						}else if(code == 1005){
							ToastUtil.showShortToastByString(Register3Activity.this, getString(R.string.Verification_code_invalid));
						}
					}
				});
	}
}
