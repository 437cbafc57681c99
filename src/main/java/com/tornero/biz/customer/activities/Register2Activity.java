/*
 * Runs the registration step where the user enters a phone number or email, with a dialing code
 * taken from the launching intent, from Utils.getCountryZipCode, or from PickActivity. doRegister
 * validates the input and chooses a path. A phone number goes through isUserRegister and then
 * getVerity. An email goes straight to getEmailVerifycode. When Utils.isStartTimer(account) is
 * false, no request is sent and Register3Activity opens with isCountingDown set. An "action_login"
 * broadcast finishes the screen, and onDestroy cancels the pending request and unregisters the
 * receiver.
 */
package com.tornero.biz.customer.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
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

public class Register2Activity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for PickActivity; onActivityResult acts on a picked country only when this code
     * comes back with RESULT_OK.
     */
    public static final int REQUEST_CODE = 101;
    private EditText etAccount;
    private TextView tv_code;
    /**
     * Dialing code used to build the "+<code><account>" string for phone validation and passed to
     * Register3Activity; it comes from the intent (0 when absent) or from setCountryCode.
     */
    private int mCountryCode;
    /**
     * Each network call overwrites this, so onDestroy can cancel only the most recently started
     * request.
     */
    private Subscription mSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_register2);
        QMUIStatusBarHelper.setStatusBarLightMode(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        String countryName = intent.getStringExtra("countryName");
        // Defaults to 0 when the launching intent carries no code.
        mCountryCode =  intent.getIntExtra("countryCode",0);
        // onDestroy unregisters unconditionally, so this registration must happen once on every
        // onCreate path.
        registerBroadcast();
        setScroll();
        ImageView iv_register = findViewById(R.id.iv_register);
        LinearLayout layout_code = findViewById(R.id.layout_code);
        etAccount = findViewById(R.id.et_account);
        tv_code = findViewById(R.id.tv_code);
        tv_code.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_code.getPaint().setAntiAlias(true);
        // With no country name passed in, the code falls back to Utils.getCountryZipCode; if that
        // yields null, mCountryCode keeps the intent value and tv_code keeps its layout text.
        if (TextUtils.isEmpty(countryName)) {
            Country country = Utils.getCountryZipCode(this);
            if (country != null) {
                setCountryCode(country);
            }
        }else{
            // For example, countryName "China" and code 86 render as "China(+86)".
            tv_code.setText(String.format(Locale.getDefault(), "%s(+%d)", countryName, mCountryCode
            ));
        }
        iv_register.setOnClickListener(this);
        layout_code.setOnClickListener(this);
    }

    /**
     * Closes this registration screen when an "action_login" broadcast arrives.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("action_login")){
                finish();
            }
        }
    };
    private void registerBroadcast(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_login");
        this.registerReceiver(mBroadcastReceiver,filter);
    }

    private void setScroll(){
        final LinearLayout container = findViewById(R.id.container);
        final ScrollView mRootView =  findViewById(R.id.scrollView);
        // Detects the soft keyboard by comparing the visible window frame to the screen height on
        // every layout pass.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mRootView.getWindowVisibleDisplayFrame(r);
                int screenH = QMUIDisplayHelper.getScreenHeight(Register2Activity.this);
                // Height hidden below the visible frame; with screenH 1920 and r.bottom 1100,
                // deltaHeight is 820.
                int deltaHeight = screenH - r.bottom;

                // More than a quarter of the screen hidden (820 > 480 in the example) is treated
                // as keyboard shown, so the container shifts up 40dp; otherwise it is reset to the
                // top.
                if (deltaHeight > screenH / 4) {
                    container.scrollTo(0, QMUIDisplayHelper.dp2px(Register2Activity.this, 40));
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
            case R.id.layout_code:
                // Drops focus and any error popup on the account field before the picker covers
                // the screen.
                etAccount.clearFocus();
                etAccount.setError(null);
                startActivityForResult(new Intent(this, PickActivity.class), REQUEST_CODE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns the chosen country as a JSON string under "country".
                Country country = Country.fromJson(data.getStringExtra("country"));
                setCountryCode(country);
            }
        }
    }

    /**
     * Only updates when tv_code exists; onCreate assigns it before any call here can happen.
     */
    private void setCountryCode(Country country) {
        if (tv_code != null) {
            mCountryCode = country.code;
            tv_code.setText(String.format(Locale.getDefault(), "%s(+%d)", country.name, country.code));
        }
    }

    private void doRegister(){
        // Checks run in order: empty input, then phone, then email, then the invalid-input error.
        // Input accepted as a phone number never reaches the email check.
        String account = etAccount.getText().toString().trim();
        if(TextUtils.isEmpty(account)){
            // 带没有输入时显示错误提示
            etAccount.requestFocus();
            etAccount.setError(getString(R.string.error_field_required));
        }else if(Utils.isPhoneNumberValid(this,"+" + mCountryCode + account,String.valueOf(mCountryCode))){
                //判读是否过了倒计时
            if(Utils.isStartTimer(account)){
                isUserRegister(account);
            }else{
                Intent intent = new Intent(this,Register3Activity.class);
                intent.putExtra("phonenumber",account);
                intent.putExtra("countryCode",mCountryCode);
                intent.putExtra("isCountingDown",true);
                startActivity(intent);
            }
        }else if(Utils.isEmail(account)){
            //判读是否过了倒计时
            if(Utils.isStartTimer(account)){
                getEmailVerifycode(account);
            }else{
                Intent intent = new Intent(this,Register3Activity.class);
                intent.putExtra("email",account);
                intent.putExtra("isCountingDown",true);
                startActivity(intent);
            }
        }else{
            etAccount.requestFocus();
            etAccount.setError(getString(R.string.please_enter_your_vaild_email));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // finish() runs before the superclass handles up navigation.
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Posts the phone number and adjusted language code as JSON. Progress is dismissed on
     * completion or error; that progress was opened by isUserRegister.
     */
    private void getVerity(final String telephone){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("phonenumber",telephone);
        jsonObject.put("language", CommonUtils.getAdjustLanguageCode(this));
        mSubscription = DiicipHttp.getInstance().getNormalService().verify(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),jsonObject.toString()))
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
                        ToastUtil.showShortToast(Register2Activity.this,R.string.get_fail);
                    }

                    @Override
                    public void onNext(String s) {
                        // Only codes 0, 1002 and 1008 produce feedback; any other code shows
                        // nothing and the user stays on this screen.
                        int code = JSON.parseObject(s).getInteger("code");
                        if(code == 0){
                            ToastUtil.showShortToast(Register2Activity.this,R.string.get_success);
                            //开启定时器
                            PreferenceUtil.getInstance().putlongShareData(telephone,System.currentTimeMillis());
                            Intent intent = new Intent(Register2Activity.this,Register3Activity.class);
                            intent.putExtra("phonenumber",telephone);
                            intent.putExtra("countryCode",mCountryCode);
                            // Unlike the counting-down path, isCountingDown is not set here.
                            startActivity(intent);
                        }else if(code == 1002){
                            ToastUtil.showShortToastByString(Register2Activity.this,getString(R.string.error_invalid_loginame));
                        }else if(code == 1008){
                            ToastUtil.showShortToastByString(Register2Activity.this,getString(R.string.get_fail));
                        }
                    }
                });
    }

    /**
     * Mirrors getVerity for email. The preference key and the extra use the email address, and no
     * countryCode is passed on.
     */
    private void getEmailVerifycode(final String email){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("email",email);
        jsonObject.put("language", CommonUtils.getAdjustLanguageCode(this));
        mSubscription = DiicipHttp.getInstance().getNormalService().emailVerifycode(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),jsonObject.toString()))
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
                        ToastUtil.showShortToast(Register2Activity.this,R.string.get_fail);
                    }

                    @Override
                    public void onNext(String s) {
                        int code = JSON.parseObject(s).getInteger("code");
                        if(code == 0){
                            ToastUtil.showShortToast(Register2Activity.this,R.string.get_success);
                            //开启定时器
                            PreferenceUtil.getInstance().putlongShareData(email,System.currentTimeMillis());
                            Intent intent = new Intent(Register2Activity.this,Register3Activity.class);
                            intent.putExtra("email",email);
                            startActivity(intent);
                        }else if(code == 1002){
                            ToastUtil.showShortToastByString(Register2Activity.this,getString(R.string.error_invalid_loginame));
                        }else if(code == 1008){
                            ToastUtil.showShortToastByString(Register2Activity.this,getString(R.string.get_fail));
                        }
                    }
                });
    }

    /**
     * Shows the progress dialog and asks the server whether the phone number is already registered
     * before any code is sent.
     */
    private void isUserRegister(final String telephone){
        showProgress(getResources().getString(R.string.get_verification_code), true);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("phonenumber",telephone);
        mSubscription = DiicipHttp.getInstance().getNormalService().isUserRegister(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),jsonObject.toString()))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                        ToastUtil.showShortToast(Register2Activity.this,R.string.get_fail);
                    }

                    @Override
                    public void onNext(String s) {
                        int code = JSON.parseObject(s).getInteger("code");
                        if(code == 0){
                            // Not registered, so this chains into the code request. The dialog
                            // remains open, and mSubscription is replaced by the verify request.
                            getVerity(telephone);
                        }else if(code == 1009){ //已注册
                            dismissProgress();
                            ToastUtil.showShortToastByString(Register2Activity.this,getString(R.string.account_registered));
                        }else if(code == 500){
                            dismissProgress();
                            ToastUtil.showShortToastByString(Register2Activity.this,getString(R.string.server_error));
                        }else{
                            dismissProgress();
                            ToastUtil.showShortToast(Register2Activity.this,R.string.get_fail);
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the in-flight request so its callbacks do not toast or start activities from a
        // destroyed screen.
        if(mSubscription != null && !mSubscription.isUnsubscribed()){
            mSubscription.unsubscribe();
        }
        // Pairs with registerBroadcast in onCreate.
        unregisterReceiver(mBroadcastReceiver);
    }
}
