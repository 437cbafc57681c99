/*
 * Final registration step: collects a password, checks its format locally, and posts it with the
 * phone or email and the verification code passed from Register3Activity. Email is sent only when
 * phonenumber is empty. On success it opens LoginActivity with the account and plain password,
 * finishes, and broadcasts the login action so receivers listening for it, such as the one in
 * Register3Activity, close as well. This screen's own receiver, registered in onCreate and removed
 * in onDestroy, reacts to the same action.
 */
package com.tornero.biz.customer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.QMUIDisplayHelper;
import com.tornero.biz.customer.utils.QMUIStatusBarHelper;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.utils.Utils;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 电话注册第3步-密码
 */
public class Register4Activity extends BaseActivity implements View.OnClickListener{

	private EditText etPwd1;//密码
	private Subscription mSubscription;
	private String phonenumber;
	private String email;
	private String verifyCode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_register4);
		QMUIStatusBarHelper.setStatusBarLightMode(this);
		Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		// Extras come from Register3Activity; either phonenumber or email may be null.
		Intent intent = getIntent();
		phonenumber = intent.getStringExtra("phonenumber");
		email = intent.getStringExtra("email");
		verifyCode = intent.getStringExtra("verifyCode");

		registerBroadcast();
		setScroll();
		etPwd1 = findViewById(R.id.et_pwd);
		ImageView iv_register = findViewById(R.id.iv_register);
		iv_register.setOnClickListener(this);

	}

	private void registerBroadcast(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_login");
		registerReceiver(mBroadcastReceiver, filter);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("action_login")){
				finish();
			}
		}
	};

	/**
	 * Same keyboard logic as the previous step: when more than a quarter of the screen height is
	 * hidden, the container scrolls by 40 dp, otherwise back to 0.
	 */
	private void setScroll(){
		final LinearLayout container = findViewById(R.id.container);
		final ScrollView mRootView = findViewById(R.id.scrollView);
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						mRootView.getWindowVisibleDisplayFrame(r);
						int screenH = QMUIDisplayHelper.getScreenHeight(Register4Activity.this);
						int deltaHeight = screenH - r.bottom;
						if (deltaHeight > screenH /4) {
							//键盘高度比较大（超过屏幕四分之一）才认为是键盘弹起
							container.scrollTo(0, QMUIDisplayHelper.dp2px(Register4Activity.this,40));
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
				doRegister();
				break;
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return super.onSupportNavigateUp();
	}

	private void doRegister() {
		// Trimmed before both checks, so surrounding spaces neither count toward length nor reach
		// the server.
		final String pwd1 = etPwd1.getText().toString().trim();
		if(TextUtils.isEmpty(pwd1)){
			etPwd1.requestFocus();
			etPwd1.setError(getString(R.string.account_pwd_hint));
			return;
		}
		if(!isCorrectFormat(pwd1)){
			etPwd1.requestFocus();
			etPwd1.setError(getString(R.string.input_pwd_hint));
			return;
		}
		// The dialog is closed by onCompleted or onError of the request below.
		showProgress(getResources().getString(R.string.loading),false);
		final JSONObject jsonObject = new JSONObject();
		if(TextUtils.isEmpty(phonenumber)){
			jsonObject.put("email", email);
		}else {
			jsonObject.put("phonenumber", phonenumber);
		}
		// The password is sent as the digest from Utils.md5; the trimmed plain value goes to
		// LoginActivity on success.
		jsonObject.put("password",Utils.md5(pwd1));
		jsonObject.put("verifyCode", verifyCode);
		mSubscription = DiicipHttp.getInstance().getNormalService()
				.register(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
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
						ToastUtil.showShortToast(Register4Activity.this, R.string.hint_fail_network_request);
					}

					@Override
					public void onNext(String s) {
						int code = JSON.parseObject(s).getInteger("code");
						switch (code){
							case 0:
								ToastUtil.showShortToast(Register4Activity.this, R.string.register_success);
								Intent intent = new Intent(Register4Activity.this,LoginActivity.class);
								// CLEAR_TOP finishes activities above an existing LoginActivity in
								// the task and returns to it.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								if(TextUtils.isEmpty(phonenumber)){
									intent.putExtra("account", email);
								}else {
									intent.putExtra("account", phonenumber);
								}
								intent.putExtra("password",pwd1);
								startActivity(intent);
								finish();
								// Sent after finish so any other registration screen still open
								// also closes.
								Register4Activity.this.sendBroadcast(new Intent("action_login"));
								break;
							case 1002:
								ToastUtil.showShortToastByString(Register4Activity.this, getString(R.string.error_invalid_loginame));
								break;
							case 1009:
								ToastUtil.showShortToastByString(Register4Activity.this, getString(R.string.account_registered));
								break;
							// Only the listed codes show messages; any other code shows nothing.
							case 500:
								ToastUtil.showShortToastByString(Register4Activity.this, getString(R.string.server_error));
								break;
							case 1005:
							case 1006:
								ToastUtil.showShortToastByString(Register4Activity.this, getString(R.string.verification_code_invalid));
								break;
						}
					}
				});

	}

	/**
	 * 密码格式正确:长度8-18位,必须包含数字和英文
	 */
	private boolean isCorrectFormat(String content) {
		// e.g. "abc12345" has 8 characters, a digit and a letter, so it passes; "abcdefgh" fails
		// for lack of a digit and "abc1" for length.
		return content.trim().length() >= 8 && content.trim().length() <= 18 && content.matches(".*[0-9].*") && content.matches(".*[a-zA-Z].*");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSubscription != null && !mSubscription.isUnsubscribed()) {
			mSubscription.unsubscribe();
		}
		unregisterReceiver(mBroadcastReceiver);
	}
}
