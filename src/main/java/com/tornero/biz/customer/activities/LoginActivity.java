/*
 * Runs the sign-in screen: phone-or-email plus password, SMS-code login, and WeChat or Facebook
 * sign-in, each ending in a fastjson JSON body sent through DiicipHttp as an Rx request. The
 * latest request's Subscription sits in mSubscription so cancelling the progress dialog or
 * destroying the activity can stop it, while isLoginInterrupted stops a late success from opening
 * MainActivity. Successful logins write the account and login history to PreferenceUtil, which
 * onCreate reads back to prefill the form. The dialling code comes from Utils.getCountryZipCode,
 * then a reverse-geocoded location fix, then PickActivity; WeChat codes arrive by local broadcast
 * and Facebook results through onActivityResult.
 */
package com.tornero.biz.customer.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.tornero.biz.customer.utils.Rom;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.utils.Utils;
import com.tornero.biz.customer.widget.CustomDialog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.vivo.push.PushClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    // UI references.
    private EditText mLoginameView;
    private EditText mPasswordView;
    /**
     * Holds only the most recent request started here; each new request overwrites it, and
     * onProgressDialogCanceled and onDestroy unsubscribe whatever it holds at that moment.
     */
    private Subscription mSubscription;
    private ImageButton btnShowAccounts;
    private View mLine;
    /**
     * Whether the password is shown as plain text; it starts false, matching a masked field, and
     * is flipped by btnShowPwd.
     */
    private boolean isShowPwd;
    private ImageButton btnShowPwd;
    // 历史登录的账号
    private ArrayList<String> historyAccountList;
    /**
     * The account dropdown while it is open, or null after dismissWindow; a new one is built on
     * every tap of btnShowAccounts.
     */
    private PopupWindow mPopupWindow;
    /**
     * True while the full entry layout (layout_account2) is shown instead of the saved-account
     * layout (layout_account). Toggled by bt_change_account and forced true in onResume when
     * credentials are passed in; attemptLogin uses it to choose between a field error and a toast.
     */
    private boolean isAccountChoose;
    private ImageView mSignInButton;
    /**
     * Set true when the user cancels the progress dialog and reset to false at the start of each
     * password, WeChat or Facebook login; a success response is ignored while it is true.
     */
    private boolean isLoginInterrupted;
    private LinearLayout layout_account;
    private RelativeLayout layout_account2;
    private ScrollView mRootView;
    private Button bt_change_account;
    private Button btn_identifying_code_login;
    private LinearLayout container;
    private CallbackManager callbackManager;
    private RelativeLayout llBottomBtns;
    public static final String TAG = "MainActivity";

    /**
     * Handles the two actions registered in registerBroadcast: action_finish closes this screen,
     * and action_wx_auth carries the WeChat authorization code in its code extra. This branch is
     * the only place a code is handed to loginWX.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action_finish")) {
                finish();
            } else if (action.equals("action_wx_auth")) {
                loginWX(intent.getStringExtra("code"));
            }
        }
    };
    private TextView tv_code;
    private LinearLayout layout_code;
    /**
     * Request code for PickActivity; onActivityResult matches it together with RESULT_OK before
     * applying the picked country.
     */
    public static final int REQUEST_CODE = 0x65;
    /**
     * Dialling code as a plain number without the plus sign; it is prefixed with + when phone
     * numbers are validated and is passed as countryCode to the registration and code-login
     * screens.
     */
    private int mCountryCode;
    /**
     * Created in getLocation, which must run before initLocation; onDestroy removes updates and
     * sets it back to null.
     */
    private LocationManager mLocationManager;
    private String mLocationProvider;
    private String countryName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Order matters here: facebook() registers its callback before any login can start,
        // getLocation() creates the mLocationManager that initLocation() at the end of this method
        // relies on, and the receiver is registered before a WeChat login can send back its code.
        facebook();
        getLocation();
        registerBroadcast();
        // 检测输入法遮盖
        mRootView = findViewById(R.id.login_form);
        container = findViewById(R.id.container_login_form);
        // Set up the login form.
        mLoginameView = findViewById(R.id.loginName);
        mPasswordView = findViewById(R.id.password);
        layout_account = findViewById(R.id.layout_account);
        layout_account2 = findViewById(R.id.layout_account2);
        TextView tv_account = findViewById(R.id.tv_account);
        TextView tv_login = findViewById(R.id.tv_login);
        bt_change_account = findViewById(R.id.bt_change_account);
        btn_identifying_code_login = findViewById(R.id.btn_identifying_code_login);
        RelativeLayout layout_third_login = findViewById(R.id.layout_third_login);
        mLine = findViewById(R.id.line);
        layout_code = findViewById(R.id.layout_code);
        tv_code = findViewById(R.id.tv_code);
        // Underlines the country-code text; the layout_code container around it is what opens
        // PickActivity when tapped.
        tv_code.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_code.getPaint().setAntiAlias(true);

        // Sets an initial dialling code before any location fix. If null is returned, mCountryCode
        // stays 0 and countryName null until a location fix or a pick supplies one.
        Country country = Utils.getCountryZipCode(this);
        if (country != null) {
            setCountryCode(country);
        }
        layout_code.setOnClickListener(this);
        // 切换账号
        bt_change_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips between the full entry layout and the saved-account layout; the
                // button text always names the action that undoes the current state (cancel or
                // change account).
                isAccountChoose = !isAccountChoose;
                if (isAccountChoose) {
                    layout_account.setVisibility(View.GONE);
                    layout_account2.setVisibility(View.VISIBLE);
                    bt_change_account.setText(R.string.cancel);
                } else {
                    // Going back to the saved-account layout puts the displayed saved account back
                    // into the input, so a login from that layout uses the account shown rather
                    // than anything typed meanwhile. An empty label leaves the input untouched.
                    String loginName = tv_account.getText().toString().trim();
                    if (!TextUtils.isEmpty(loginName)) {
                        mLoginameView.setText(loginName);
                    }

                    layout_account.setVisibility(View.VISIBLE);
                    layout_account2.setVisibility(View.GONE);
                    bt_change_account.setText(R.string.change_account);
                }
            }
        });
        // 验证码登录
        btn_identifying_code_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A number that passes validation with the current dialling code goes straight
                // into the code flow; anything else opens IdentifyingLoginActivity with the
                // country so the number can be entered there. For example, code 44 and input
                // 7700900123 are checked as +447700900123 with region string 44.
                String phoneNum = mLoginameView.getText().toString().trim();
                if (Utils.isPhoneNumberValid(LoginActivity.this, "+" + mCountryCode + phoneNum,
                        String.valueOf(mCountryCode)))
                    loginByIdentifying(phoneNum);
                else {
                    Intent intent = new Intent(LoginActivity.this, IdentifyingLoginActivity.class);
                    intent.putExtra("countryName", countryName);
                    intent.putExtra("countryCode", mCountryCode);
                    LoginActivity.this.startActivity(new Intent(intent));
                }
            }
        });

        // Saved accounts come from a string set, so the dropdown order follows the set's iteration
        // order. This list copy is the one the dropdown reads and its delete buttons shrink
        // alongside the stored set.
        Set<String> historyAccounts = PreferenceUtil.getInstance().
                getStringSetShareData("username_history");
        historyAccountList = new ArrayList<>(historyAccounts);
        // 登录
        mSignInButton = findViewById(R.id.sign_in_button);
        // 注册
        Button mRegisterInButton = findViewById(R.id.register_in_button);
        // 重置密码
        Button mResetPassCode = findViewById(R.id.reset_pwd_button);
        llBottomBtns = findViewById(R.id.bottomBtns);
        // 三方登录
        ImageButton btnWechatLogin = findViewById(R.id.login_wechat);
        ImageButton btnFacebookLogin = findViewById(R.id.login_ali);
        View view = findViewById(R.id.center);
        // Third-party buttons appear only for installed apps; the center divider is hidden unless
        // both apps are installed, and the whole third-party area disappears when neither is.
        boolean isFacebookInstalled = Utils.isApplicationAvilible(this, "com.facebook.katana");
        boolean weChatAppInstalled = Utils.isWeChatAppInstalled(this);
        btnWechatLogin.setVisibility(weChatAppInstalled ? View.VISIBLE : View.GONE);
        btnFacebookLogin.setVisibility(isFacebookInstalled ? View.VISIBLE : View.GONE);
        if (!isFacebookInstalled||!weChatAppInstalled) view.setVisibility(View.GONE);
        if (!isFacebookInstalled&&!weChatAppInstalled) layout_third_login.setVisibility(View.GONE);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        mRegisterInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current country so the registration screen starts with the same
                // dialling code shown here.
                Intent intent = new Intent(LoginActivity.this, Register2Activity.class);
                intent.putExtra("countryName", countryName);
                intent.putExtra("countryCode", mCountryCode);
                startActivity(intent);
            }
        });

        btnWechatLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginByWechat();

            }
        });
        btnFacebookLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginByfacebook();

            }
        });

        mResetPassCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoFindPwd();
            }
        });

        btnShowAccounts = findViewById(R.id.iv_dropdown);
        btnShowPwd = findViewById(R.id.wifi_pwd_hidden);

        // 显示历史账号
        btnShowAccounts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 隐藏错误提示
                closeError();
                // An empty history does nothing. Otherwise the arrow turns from 0 to 180 degrees
                // and the controls below are hidden while the popup is open; the popup's dismiss
                // listener reverses both.
                if (historyAccountList.size() > 0) {
                    ObjectAnimator.ofFloat(btnShowAccounts, "rotation", 0, 180).setDuration(300).start();
                    showViews(false);
                    showAccountsPopWindow();
                }
            }
        });
        // 密码明文显示
        btnShowPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 隐藏错误提示
                closeError();
                // Swapping the transformation method resets the cursor, so it is moved to the end
                // afterwards. The position used is the trimmed length, which equals the text
                // length unless the password starts or ends with whitespace.
                isShowPwd = !isShowPwd;
                if (isShowPwd) {
                    btnShowPwd.setImageResource(R.mipmap.ic_password_show);
                    mPasswordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    btnShowPwd.setImageResource(R.mipmap.ic_password_hidden);
                    mPasswordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                mPasswordView.setSelection(mPasswordView.getText().toString().trim().length());
            }
        });


        // Only the account is filled in again; the saved password stays out of the form.
        String loginName = PreferenceUtil.getInstance().getShareData("user_tel", "");
        mLoginameView.setText(loginName);
        mLoginameView.setSelection(loginName.length());
        // With a saved account the screen opens in welcome-back mode: the account is shown in
        // tv_account, the password field gets focus and the change-account button is offered. With
        // none, the layout stays as inflated.
        if (!TextUtils.isEmpty(loginName)) {
            mPasswordView.requestFocus();
            layout_account.setVisibility(View.VISIBLE);
            layout_account2.setVisibility(View.GONE);
            tv_login.setText(R.string.welcome_back);
            tv_account.setText(loginName);
            bt_change_account.setVisibility(View.VISIBLE);
        }

        // Detects the soft keyboard by comparing the visible window frame with the screen height:
        // when more than a quarter of the screen is covered, the form scrolls up 90dp. On a 2000
        // px screen with the frame ending at 1200, the gap of 800 exceeds 500 and the form
        // scrolls; with a gap of 100 it scrolls back to 0.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mRootView.getWindowVisibleDisplayFrame(r);
                int screenH = QMUIDisplayHelper.getScreenHeight(LoginActivity.this);
                int deltaHeight = screenH - r.bottom;
                if (deltaHeight > screenH / 4) {
                    container.scrollTo(0, QMUIDisplayHelper.dp2px(LoginActivity.this, 90));
                } else {
                    container.scrollTo(0, 0);
                }
            }
        });

        // These prompts run after all views exist. initLocation reads a location only if a
        // location permission is already granted, so on a first run with none granted no location
        // is read here.
        applyPermission();
        initLocation();
        requestInstallPermission();
    }

    /**
     * Starts Facebook's login flow; the outcome comes back through onActivityResult to
     * callbackManager and from there to the callback registered in facebook().
     */
    private void loginByfacebook() {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
    }

    private void facebook() {
        // The CallbackManager created here must be given every onActivityResult call, or the
        // callback below is never invoked. A success with an access token passes the token and
        // user id to loginFacebook; cancel and error are only logged.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AccessToken accessToken = loginResult.getAccessToken();
                        if (accessToken != null) {
                            String token = accessToken.getToken();
                            String userId = accessToken.getUserId();
                            Log.d(TAG, "facebook登录成功 userId: " + userId);
                            loginFacebook(token,userId);
                        }

                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "facebook登录取消");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d(TAG, "facebook登录错误");
                    }
                });

    }
    /**
     * Rejects an invalid number with a field error. For a valid one, when Utils.isStartTimer
     * returns true a fresh code is requested through isUserRegister; when it returns false the
     * code-entry screen opens with isCountingDown set and no request is sent.
     */
    private void loginByIdentifying(String phoneNum) {
        if (!isValid(phoneNum)) {
            mLoginameView.requestFocus();
            mLoginameView.setError(getString(R.string.error_invalid_loginame));
        } else {
            // 判断是否需要重新请求获取验证码
            if (Utils.isStartTimer(phoneNum)) {
                isUserRegister(phoneNum);
            } else {
                Intent intent = new Intent(LoginActivity.this, IdentifyingLogin2Activity.class);
                intent.putExtra("phonenumber", phoneNum);
                intent.putExtra("countryCode", mCountryCode);
                intent.putExtra("isCountingDown", true); //正在计时
                startActivity(intent);
            }

        }
    }

    /**
     * First step of code login: asks the server about the number. Code 1009 continues to getVerity
     * without dismissing the progress dialog, which then stays up until getVerity's request ends;
     * 0 shows the account as unregistered and 500 as a server error.
     */
    private void isUserRegister(final String telephone) {
        showProgress(getString(R.string.get_verification_code), true);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("phonenumber", telephone);

        // Each request in this screen is a UTF-8 JSON body; the network work runs on a new thread
        // and the observer on the main thread, so the callbacks can touch views and show toasts
        // directly.
        mSubscription = DiicipHttp.getInstance().getNormalService().isUserRegister(RequestBody.
                create(MediaType.parse("application/json; charset=utf-8"), jsonObject
                        .toString()))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                        ToastUtil.showShortToast(LoginActivity.this, R.string.get_fail);
                    }

                    @Override
                    public void onNext(String s) {
                        int code = JSON.parseObject(s).getInteger("code");
                        switch (code) {
                            case 0:
                                dismissProgress();
                                ToastUtil.showShortToastByString(LoginActivity.this,
                                        getString(R.string.account_unregister));
                                break;
                            case 1009:
                                getVerity(telephone);

                                break;
                            case 500:
                                dismissProgress();
                                ToastUtil.showShortToastByString(LoginActivity.this,
                                        getString(R.string.server_error));
                                break;
                        }
                    }
                });
    }

    /**
     * Requests an SMS code for the number in the app's adjusted language. On code 0 the send time
     * is stored and the code-entry screen opens with the number and dialling code; 1002 and 1008
     * only show toasts. The dialog opened in isUserRegister is closed in onCompleted or onError.
     */
    private void getVerity(final String phoneNum) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("phonenumber", phoneNum);
        jsonObject.put("language", CommonUtils.getAdjustLanguageCode(this));
        // Assigning mSubscription replaces the isUserRegister subscription, so cancelling the
        // dialog from now on stops this request.
        mSubscription = DiicipHttp.getInstance().getNormalService().verify(
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString()))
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
                        ToastUtil.showShortToast(LoginActivity.this, R.string.get_fail);
                    }

                    @Override
                    public void onNext(String s) {
                        int code = JSON.parseObject(s).getInteger("code");
                        switch (code) {
                            case 0:
                                ToastUtil.showShortToast(LoginActivity.this, R.string.get_success);
                                // The send time is stored in milliseconds under the bare phone
                                // number as key, without the dialling code.
                                PreferenceUtil.getInstance().putlongShareData(phoneNum,
                                        System.currentTimeMillis());
                                Intent intent = new Intent(LoginActivity.this, IdentifyingLogin2Activity.class);
                                intent.putExtra("phonenumber", phoneNum);
                                intent.putExtra("countryCode", mCountryCode);
                                startActivity(intent);

                                break;
                            case 1002:
                                ToastUtil.showShortToastByString(LoginActivity.this,
                                        getString(R.string.error_invalid_loginame));
                                break;
                            case 1008:
                                ToastUtil.showShortToastByString(LoginActivity.this,
                                        getString(R.string.get_fail));
                                break;
                        }
                    }
                });
    }


    /**
     * Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
     * reach mBroadcastReceiver; onDestroy unregisters it.
     */
    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_finish");
        filter.addAction("action_wx_auth");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Exchanges a WeChat authorization code for an account; an empty code only shows a toast. The
     * request carries the code, each stored push token, the device type, a phoneBrand and the
     * language, and success stores the phone number returned by the server rather than anything
     * typed in the form.
     */
    private void loginWX(String code) {
        if (TextUtils.isEmpty(code)) {
            ToastUtil.showShortToastByString(LoginActivity.this,
                    getString(R.string.wx_auth_code_empty));
        } else {
            isLoginInterrupted = false;
            showProgress(getString(R.string.logging), true);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", code);
            jsonObject.put("deviceToken",
                    PreferenceUtil.getInstance().getShareData("device_token"));
            jsonObject.put("oppoToken",
                    PreferenceUtil.getInstance().getShareData("oppo_device_token"));
            jsonObject.put("vivoToken",
                    PreferenceUtil.getInstance().getShareData("vivo_device_token"));
            jsonObject.put("huaweiToken",PreferenceUtil.getInstance().
                    getShareData("huawei_device_token"));
            jsonObject.put("miToken",PreferenceUtil.getInstance().
                    getShareData("mi_device_token"));
            jsonObject.put("deviceTokenType", "Android");
            // phoneBrand is the ROM name only for OPPO, for vivo when its push client reports
            // support, for EMUI and for MIUI; every other device, and vivo without push support,
            // sends an empty string.
            if (Rom.isOppo()) {
                jsonObject.put("phoneBrand",Rom.getName());
            }else if (Rom.isVivo()&&
                    PushClient.getInstance(getApplicationContext()).isSupport()){
                jsonObject.put("phoneBrand",Rom.getName());
            }else if(Rom.isEmui()){
                jsonObject.put("phoneBrand",Rom.getName());
            }else if(Rom.isMiui()){
                jsonObject.put("phoneBrand",Rom.getName());
            }else {
                jsonObject.put("phoneBrand","");
            }
            jsonObject.put("language", CommonUtils.getAdjustLanguageCode(this));

            RequestBody requestBody = RequestBody.
                    create(MediaType.parse("application/json; charset=utf-8"), jsonObject
                            .toString());
            mSubscription = DiicipHttp.getLoginInstance().getNormalLoginService().loginWechat(requestBody)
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
                            ToastUtil.showShortToastByString(LoginActivity.this,
                                    getString(R.string.login_fail));
                        }

                        @Override
                        public void onNext(String jsonString) {
                            JSONObject json = JSON.parseObject(jsonString);
                            // Code 0 completes the login unless the dialog was cancelled, 1026
                            // reports a bad WeChat code, 1101 opens BindPhoneActivity with the
                            // server's verifyToken, and 500 falls through to default, which shows
                            // the server's msg.
                            int code = json.getInteger("code");
                            switch (code) {
                                case 0:
                                    if (!isLoginInterrupted) {
                                        PreferenceUtil.getInstance()
                                                .putShareData("user_tel",
                                                        json.getString("phoneNumber"));
                                        PreferenceUtil.getInstance()
                                                .putBooleanShareData("isAccountOnline", true);
                                        PreferenceUtil.getInstance()
                                                .putBooleanShareData("isLoginWechat", true);
                                        // The stored history set is copied, the new account added
                                        // and the whole set written back; an account already
                                        // present leaves the set unchanged.
                                        Set<String> historyAccounts = PreferenceUtil.getInstance().
                                                getStringSetShareData("username_history");

                                        Set<String> newAccounts = new HashSet<String>(historyAccounts);
                                        newAccounts.add(json.getString("phoneNumber"));
                                        PreferenceUtil.getInstance()
                                                .putStringSetShareData("username_history",
                                                        newAccounts);
                                        // CLEAR_TOP with BROUGHT_TO_FRONT reuses an existing
                                        // MainActivity and removes activities above it, and
                                        // finish() then drops this screen from the back stack.
                                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                        startActivity(intent);
                                        finish();
                                    }
                                    break;
                                case 1026:
                                    ToastUtil.showShortToastByString(LoginActivity.this,
                                            getString(R.string.wx_auth_code_error));
                                    break;
                                case 1101: // 未绑定手机号
                                    Intent bindIntent = new Intent(LoginActivity.this, BindPhoneActivity.class);
                                    bindIntent.putExtra("verify_token",
                                            json.getString("verifyToken"));
                                    startActivity(bindIntent);
                                    break;
                                case 500:

                                default:
                                    ToastUtil.showShortToastByString(LoginActivity.this,
                                            json.getString("msg"));
                                    break;
                            }
                        }
                    });
        }
    }

    /**
     * Same payload and response handling as loginWX, keyed by the Facebook token and user id
     * instead of a WeChat code. Unlike loginWX it does not set isLoginWechat on success.
     */
    private void loginFacebook(String token,String user_id) {
        isLoginInterrupted = false;
        showProgress(getString(R.string.logging), true);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", token);
        jsonObject.put("facebookId", user_id);
        jsonObject.put("deviceToken",
                PreferenceUtil.getInstance().getShareData("device_token"));
        jsonObject.put("oppoToken",
                PreferenceUtil.getInstance().getShareData("oppo_device_token"));
        jsonObject.put("vivoToken",
                PreferenceUtil.getInstance().getShareData("vivo_device_token"));
        jsonObject.put("huaweiToken",PreferenceUtil.getInstance().
                getShareData("huawei_device_token"));
        jsonObject.put("miToken",PreferenceUtil.getInstance().
                getShareData("mi_device_token"));
        jsonObject.put("deviceTokenType", "Android");
        if (Rom.isOppo()) {
            jsonObject.put("phoneBrand",Rom.getName());
        }else if (Rom.isVivo()&&
                PushClient.getInstance(getApplicationContext()).isSupport()){
            jsonObject.put("phoneBrand",Rom.getName());
        }else if(Rom.isEmui()){
            jsonObject.put("phoneBrand",Rom.getName());
        }else if(Rom.isMiui()){
            jsonObject.put("phoneBrand",Rom.getName());
        }else {
            jsonObject.put("phoneBrand","");
        }
        jsonObject.put("language", CommonUtils.getAdjustLanguageCode(this));

        RequestBody requestBody = RequestBody.
                create(MediaType.parse("application/json; charset=utf-8"), jsonObject
                        .toString());
        mSubscription = DiicipHttp.getLoginInstance().getNormalLoginService().facebookLogin(requestBody)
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
                        ToastUtil.showShortToastByString(LoginActivity.this,
                                getString(R.string.login_fail));
                    }

                    @Override
                    public void onNext(String jsonString) {
                        JSONObject json = JSON.parseObject(jsonString);
                        int code = json.getInteger("code");
                        switch (code) {
                            case 0:
                                if (!isLoginInterrupted) {
                                    PreferenceUtil.getInstance()
                                            .putShareData("user_tel",
                                                    json.getString("phoneNumber"));
                                    PreferenceUtil.getInstance()
                                            .putBooleanShareData("isAccountOnline", true);
                                    Set<String> historyAccounts = PreferenceUtil.getInstance().
                                            getStringSetShareData("username_history");

                                    Set<String> newAccounts = new HashSet<String>(historyAccounts);
                                    newAccounts.add(json.getString("phoneNumber"));
                                    PreferenceUtil.getInstance()
                                            .putStringSetShareData("username_history",
                                                    newAccounts);
                                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                            Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                    startActivity(intent);
                                    finish();
                                }
                                break;
                            case 1026:
                                ToastUtil.showShortToastByString(LoginActivity.this,
                                        getString(R.string.wx_auth_code_error));
                                break;
                            case 1101: // 未绑定手机号
                                Intent bindIntent = new Intent(LoginActivity.this, BindPhoneActivity.class);
                                bindIntent.putExtra("verify_token",
                                        json.getString("verifyToken"));
                                // Lets BindPhoneActivity know the unbound account came from a
                                // Facebook login; the WeChat branch in loginWX sends no such
                                // extra.
                                bindIntent.putExtra("isLoginFacebook",true);
                                startActivity(bindIntent);
                                break;
                            case 500:

                            default:
                                ToastUtil.showShortToastByString(LoginActivity.this,
                                        json.getString("msg"));
                                break;
                        }
                    }
                });
    }

    /**
     * When the launching intent's account or password extra is non-empty, switches to the full
     * entry layout and fills both fields. A bind_page_auto_login extra of true then taps sign-in,
     * running attemptLogin's checks. getIntent() returns the same intent on every resume, so this
     * runs again each time the screen returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 将传入的账号和密码设置到UI上
        String account = getIntent().getStringExtra("account");
        String pwd = getIntent().getStringExtra("password");
        if (!(TextUtils.isEmpty(account) && TextUtils.isEmpty(pwd))) {
            isAccountChoose = true;
            layout_account.setVisibility(View.GONE);
            layout_account2.setVisibility(View.VISIBLE);
            bt_change_account.setText(R.string.cancel);
            mLoginameView.setText(account);
            mLoginameView.setSelection(account.length());
            mPasswordView.setText(pwd);
            mPasswordView.requestFocus();
        }
        boolean autoLogin = getIntent().getBooleanExtra("bind_page_auto_login", false);
        // performClick goes through the sign-in listener, so an auto login passes the same
        // validation as a manual tap.
        if (autoLogin) mSignInButton.performClick();
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid account, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {
        // Reset errors.
        mPasswordView.setError(null);
        mLoginameView.setError(null);

        // Store values at the time of the login attempt.
        String loginName = mLoginameView.getText().toString().trim();
        // The password is used exactly as typed, spaces included, while the account above is
        // trimmed.
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;
        if (TextUtils.isEmpty(loginName)) {
            mLoginameView.requestFocus();
            mLoginameView.setError(getString(R.string.account_user_hint));
        } else {
            // A valid phone number takes precedence: text that passes both checks is sent by
            // doLogin as phonenumber, not email.
            boolean isPhoneNumberValid = Utils.isPhoneNumberValid(LoginActivity.this,
                    "+" + mCountryCode + loginName,
                    String.valueOf(mCountryCode));
            boolean isEmail = Utils.isEmail(loginName);

            if (isPhoneNumberValid || isEmail) {
                // Check for a valid password, if the user entered one.
                if (TextUtils.isEmpty(password)) {
                    // Passing a null icon shows the message without the default error icon.
                    mPasswordView.setError(getString(R.string.account_pwd_hint), null);
                    focusView = mPasswordView;
                    cancel = true;
                } else if (!isPasswordValid(password)) {
                    mPasswordView.setError(getString(R.string.error_invalid_password), null);
                    focusView = mPasswordView;
                    cancel = true;
                }
                if (cancel) {
                    // There was an error; don't attempt login and focus the first
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    // Show a progress spinner and perform the user login attempt.
                    showProgress(getString(R.string.logging), true);
                    // The progress dialog shown just above is closed by doLogin's onCompleted or
                    // onError.
                    doLogin(loginName, password, isPhoneNumberValid);
                }
            } else if (isAccountChoose) {
                // Neither phone nor email: in the full entry layout the error goes on the field,
                // while in the saved-account layout a toast is shown instead.
                mLoginameView.requestFocus();
                mLoginameView.setError(getString(R.string.please_enter_your_vaild_email));
            } else {
                ToastUtil.showShortToast(this, R.string.please_enter_your_vaild_email);
            }
        }
    }

    /**
     * 隐藏错误提示
     */
    private void closeError() {
        // Does nothing until both fields have been found in onCreate.
        if (mPasswordView != null && mLoginameView != null) {
            mPasswordView.setError(null);
            mLoginameView.setError(null);
        }
    }

    /**
     * Builds the login request: isPhoneNumber decides whether the account goes under phonenumber
     * or email, and the password is sent only as its Utils.md5 hash, together with the push
     * tokens, phoneBrand and language.
     */
    private void doLogin(final String loginName, final String password, boolean isPhoneNumber) {
        isLoginInterrupted = false;
        JSONObject jsonObject = new JSONObject();
        if (isPhoneNumber) {
            jsonObject.put("phonenumber", loginName);
        } else {
            jsonObject.put("email", loginName);
        }
        jsonObject.put("password", Utils.md5(password));
        jsonObject.put("deviceToken",
                PreferenceUtil.getInstance().getShareData("device_token"));
        jsonObject.put("oppoToken",
                PreferenceUtil.getInstance().getShareData("oppo_device_token"));
        jsonObject.put("vivoToken",
                PreferenceUtil.getInstance().getShareData("vivo_device_token"));
        jsonObject.put("huaweiToken",PreferenceUtil.getInstance().
                getShareData("huawei_device_token"));
        jsonObject.put("miToken",PreferenceUtil.getInstance().
                getShareData("mi_device_token"));
        jsonObject.put("deviceTokenType", "Android");
        if (Rom.isOppo()) {
            jsonObject.put("phoneBrand",Rom.getName());
        }else if (Rom.isVivo()&&
                PushClient.getInstance(getApplicationContext()).isSupport()){
            jsonObject.put("phoneBrand",Rom.getName());
        }else if(Rom.isEmui()){
            jsonObject.put("phoneBrand",Rom.getName());
        }else if(Rom.isMiui()){
            jsonObject.put("phoneBrand",Rom.getName());
        }else {
            jsonObject.put("phoneBrand","");
        }
        jsonObject.put("language", CommonUtils.getAdjustLanguageCode(this));
        RequestBody requestBody = RequestBody.
                create(MediaType.parse("application/json; charset=utf-8"), jsonObject
                        .toString());
        mSubscription = DiicipHttp.getLoginInstance().getNormalLoginService().login(requestBody)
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
                        ToastUtil.showShortToastByString(LoginActivity.this, getString(R.string.login_fail));
                    }

                    @Override
                    public void onNext(String jsonString) {
                        JSONObject json = JSON.parseObject(jsonString);
                        int code = json.getInteger("code");
                        // Success stores the account and the hashed password, marks the account
                        // online, adds it to history and opens MainActivity, unless
                        // isLoginInterrupted shows the dialog was cancelled. Listed error codes
                        // map to toasts, 1103 offers a dialog leading to gotoFindPwd, and any
                        // other code shows the server's msg.
                        switch (code) {
                            case 0:
                                if (!isLoginInterrupted) {
                                    PreferenceUtil.getInstance().putShareData("user_tel", loginName);
                                    PreferenceUtil.getInstance().putShareData("password", Utils.md5(password));
                                    PreferenceUtil.getInstance().putBooleanShareData("isAccountOnline", true);
                                    Set<String> historyAccounts = PreferenceUtil.getInstance().
                                            getStringSetShareData("username_history");

                                    Set<String> newAccounts = new HashSet<String>(historyAccounts);
                                    newAccounts.add(loginName);
                                    PreferenceUtil.getInstance().putStringSetShareData(
                                            "username_history", newAccounts);
                                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                            Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                    startActivity(intent);
                                    finish();
                                }
                                break;
                            case 500:
                                ToastUtil.showShortToastByString(LoginActivity.this, getString(R.string.server_error));
                                break;
                            case 1002:
                                ToastUtil.showShortToastByString(LoginActivity.this,
                                        getString(R.string.error_invalid_loginame));
                                break;
                            case 1003:
                                ToastUtil.showShortToastByString(LoginActivity.this,
                                        getString(R.string.account_unregister));
                                break;
                            case 1029:
                                ToastUtil.showShortToastByString(LoginActivity.this, getString(R.string.error_incorrect_password));
                                break;
                            case 1030:
                                ToastUtil.showShortToastByString(LoginActivity.this,
                                        getString(R.string.login_error_max));
                                break;
                            case 1103://密码为空 去找回密码页面
                                // Confirming goes to password recovery with the current account
                                // prefilled; the dialog can also be dismissed without action.
                                new CustomDialog(LoginActivity.this)
                                        .setContentText(R.string.error_not_password)
                                        .setCancelText(R.string.cancel)
                                        .setConfirmText(R.string.confirm_button)
                                        .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                                            @Override
                                            public void onClick(CustomDialog customDialog) {
                                                gotoFindPwd();
                                            }
                                        })
                                        .setDialogCancelable(true)
                                        .show();
                                break;
                            default:
                                ToastUtil.showShortToastByString(LoginActivity.this, json.getString("msg"));
                                break;
                        }
                    }
                });
    }

    /**
     * Prefills the recovery screen with the account currently in the input, trimmed.
     */
    private void gotoFindPwd() {
        Intent intent = new Intent(this, FindPwdActivity.class);
        intent.putExtra("loginName", mLoginameView.getText().toString().trim());
        intent.putExtra("title", getString(R.string.account_find));
        startActivity(intent);
    }

    /**
     * Starts WeChat authorization only when the installed WeChat supports the API, asking for the
     * snsapi_userinfo scope. The authorization code comes back later through the action_wx_auth
     * broadcast into loginWX, not as a result of this call.
     */
    private void loginByWechat() {
        final IWXAPI msgApi = WXAPIFactory.createWXAPI(this.getApplication(), "YOUR_WECHAT_APP_ID", true);
        msgApi.registerApp("YOUR_WECHAT_APP_ID");
        if (msgApi.isWXAppSupportAPI()) {
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "airbizSDK";
            msgApi.sendReq(req);
        } else {
            ToastUtil.showShortToastByString(LoginActivity.this,
                    getString(R.string.please_install_wechat));
        }
    }

    private void loginByAli() {
    }

    /**
     * Base-class hook for a cancelled progress dialog. The flag is set before unsubscribing so a
     * success already being delivered is still ignored, and unsubscribing stops further callbacks.
     */
    @Override
    protected void onProgressDialogCanceled() {
        super.onProgressDialogCanceled();
        isLoginInterrupted = true;
        if (mSubscription != null && !mSubscription.isUnsubscribed())
            mSubscription.unsubscribe();
    }

    /**
     * Same check used by attemptLogin and the code-login button: the number is prefixed with + and
     * the dialling code, and the code is passed again as the region string.
     */
    private boolean isValid(String loginName) {
        return Utils.isPhoneNumberValid(this, "+" + mCountryCode + loginName, String.valueOf(mCountryCode));
    }

    /**
     * Only length is checked: at least 6 characters, so abc12 (5) fails and abc123 passes.
     */
    private boolean isPasswordValid(String password) {
        return password.length() >= 6;
    }

    /**
     * Builds a fresh dropdown under the account field on every call, as wide as the field. Each
     * row shows one saved account, highlighted when it matches the current input; tapping a row
     * fills the input and closes the popup, and its delete button removes that account from both
     * the stored set and the list.
     */
    private void showAccountsPopWindow() {
        ListView listView = new ListView(this);
        listView.setDivider(null);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return historyAccountList.size();
            }

            @Override
            public Object getItem(int position) {
                return historyAccountList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Rows are inflated only when no recycled view is offered; everything below
                // rebinds the row, listeners included, so a recycled row always acts on its
                // current position.
                if (convertView == null) {
                    convertView = LayoutInflater.from(LoginActivity.this).
                            inflate(R.layout.layout_textview_del, null);
                }
                EditText item = convertView.findViewById(R.id.textview);
                View view = convertView.findViewById(R.id.click);
                ImageButton delete = convertView.findViewById(R.id.delete);

                String accountName = historyAccountList.get(position).trim();
                String curSelectedAccountName = mLoginameView.getText().toString().trim();
                item.setText(accountName);
                // Removing the key listener makes the EditText read-only while it still displays
                // the account.
                item.setKeyListener(null);
                if (accountName.equals(curSelectedAccountName)) {
                    item.setTextColor(ContextCompat.getColor(LoginActivity.this,
                            R.color.colorAccent));
                } else {
                    item.setTextColor(ContextCompat.getColor(LoginActivity.this,
                            R.color.colorBlack));
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String account = historyAccountList.get(position).trim();
                        mLoginameView.setText(account);
                        mLoginameView.setSelection(account.length());
                        dismissWindow();
                    }
                });
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Set<String> historyAccounts = PreferenceUtil.getInstance().getStringSetShareData
                                ("username_history");
                        Set<String> newAccounts = new HashSet<>(historyAccounts);
                        // The stored set is changed through a copy and written back, then the
                        // in-memory list is updated and notifyDataSetChanged rebinds the rows,
                        // shifting later positions down by one. Deleting the last account leaves
                        // an empty list in the open popup.
                        newAccounts.remove(historyAccountList.get(position));
                        PreferenceUtil.getInstance().putStringSetShareData
                                ("username_history", newAccounts);
                        historyAccountList.remove(position);
                        notifyDataSetChanged();
                    }
                });
                return convertView;
            }
        });
        mPopupWindow = new PopupWindow(listView, mLoginameView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ObjectAnimator.ofFloat(btnShowAccounts, "rotation", 180, 360).setDuration(300).start();
                showViews(true);
            }
        });
        // A background drawable together with outside-touchable and focusable lets a tap outside
        // or the back key close the popup, which fires the dismiss listener that turns the arrow
        // back and restores the hidden controls.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.showAsDropDown(mLoginameView);
    }

    /**
     * Clears the field after dismissing so a second call does nothing.
     */
    private void dismissWindow() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden controls' space, so the layout does not jump
     * while the dropdown is open.
     */
    private void showViews(boolean isShow) {
        if (isShow) {
            mSignInButton.setVisibility(View.VISIBLE);
            mPasswordView.setVisibility(View.VISIBLE);
            btnShowPwd.setVisibility(View.VISIBLE);
            llBottomBtns.setVisibility(View.VISIBLE);
        } else {
            mSignInButton.setVisibility(View.INVISIBLE);
            mPasswordView.setVisibility(View.INVISIBLE);
            btnShowPwd.setVisibility(View.INVISIBLE);
            llBottomBtns.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Releases what onCreate started: the pending request, the local broadcast receiver and
     * location updates.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSubscription != null && !mSubscription.isUnsubscribed())
            mSubscription.unsubscribe();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
            mLocationManager = null;
        }

    }

    /**
     * On Android 6.0 and later, asks for the whole group with request code 1 when any of the five
     * checked permissions is missing; the requested array also includes camera and audio, which
     * the check does not look at.
     */
    private void applyPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED
                    ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED
                    ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED
                    ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) !=
                            PackageManager.PERMISSION_GRANTED
                    ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) !=
                            PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
        }
    }

    /**
     * Only the first result is checked, and it belongs to WRITE_EXTERNAL_STORAGE, the first
     * permission in the request. If it was denied and Android would still show a rationale, the
     * screen closes; otherwise a dialog points the user to app settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ToastUtil.showShortToastByString(LoginActivity.this,
                        getString(R.string.Permission_obtained_successfully));
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (shouldShowRequestPermissionRationale(permissions[0])) {
                        finish();
                    } else {
                        showDialogTipUserGoToAppSetting(R.string.Storage_permissions_are_not_available);
                    }
                }
            }
        }
    }

    /**
     * callbackManager must see every result so a Facebook login can complete. Request code 123
     * rechecks storage permission: still missing shows the settings prompt again, while granted
     * closes any open settings dialog and confirms with a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 123) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // >=6.0
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    showDialogTipUserGoToAppSetting(R.string.Storage_permissions_are_not_available);
                } else {
                    if (gotoSettingDialog != null && gotoSettingDialog.isShowing())
                        gotoSettingDialog.dismiss();
                    Toast.makeText(this, R.string.Permission_obtained_successfully, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            // PickActivity returns the chosen country as a JSON string in the country extra.
            Country country = Country.fromJson(data.getStringExtra("country"));
            setCountryCode(country);
        }
    }

    /**
     * Tapping the country code stops location updates first, so a later fix cannot overwrite the
     * code the user is about to pick.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.layout_code:
                mLoginameView.clearFocus();
                mLoginameView.setError(null);
                if (mLocationManager != null)
                    mLocationManager.removeUpdates(mLocationListener);
                startActivityForResult(new Intent(LoginActivity.this, PickActivity.class), REQUEST_CODE);
                break;
        }
    }

    /**
     * Does nothing before tv_code is found. For example, a country named Spain with code 34 is
     * shown as Spain(+34).
     */
    private void setCountryCode(Country country) {
        if (tv_code != null) {
            mCountryCode = country.code;
            countryName = country.name;
            tv_code.setText(String.format(Locale.getDefault(),
                    "%s(+%d)", country.name, country.code));
        }
    }

    /**
     * Creates mLocationManager and, when both GPS and network providers are off, hands off to
     * Utils.openGPS; it reads no location itself.
     */
    private void getLocation() {
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gps && !network)
            Utils.openGPS(this);
    }

    /**
     * Picks the best enabled provider for a coarse, low-power fix with no altitude or bearing.
     * With a provider and either location permission, a cached last-known location is used at once
     * and updates are also requested with no time or distance threshold; without a provider or
     * permission nothing happens.
     */
    private void initLocation() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        mLocationProvider = mLocationManager.getBestProvider(criteria, true);

        if (mLocationProvider != null) {
            // 获取权限
            if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // A cached fix triggers showLocation, which removes the listener before the
                // request below registers it, so updates still arrive after a cached fix.
                Location location = mLocationManager.getLastKnownLocation(mLocationProvider);
                if (location != null)
                    showLocation(location);
                // 设置位置监听
                mLocationManager.requestLocationUpdates(mLocationProvider, 0, 0, mLocationListener);

            }
        }
    }

    /**
     * Only onLocationChanged does work; showLocation removes this listener on each fix it handles,
     * so each registration yields at most one update.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            showLocation(location);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    };

    /**
     * Stops updates first, then reverse-geocodes on a new thread because Geocoder.getFromLocation
     * blocks. Only the first address is asked for; its country code is mapped to a Country whose
     * name and dialling code replace the current ones, and tv_code is updated on the UI thread.
     */
    private void showLocation(final Location location) {
        if (mLocationManager != null)
            mLocationManager.removeUpdates(mLocationListener);
        new Thread() {
            @Override
            public void run() {
                try {
                    // Any failure here, such as an I/O error from the geocoder, is caught and
                    // printed, and the current dialling code stays as it was.
                    Geocoder gc = new Geocoder(LoginActivity.this, Locale.getDefault());
                    List<Address> addresses = gc.getFromLocation(location.getLatitude(),
                            location.getLongitude(), 1);

                    if (addresses != null && addresses.size() > 0) {
                        Address address = addresses.get(0);
                        Country country = Utils.getCountryZipCode(LoginActivity.this,
                                address.getCountryCode());
                        if (country != null) {
                            countryName = country.name;
                            mCountryCode = country.code;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tv_code.setText(String.format(Locale.getDefault(),
                                            "%s(+%d)", countryName, mCountryCode));
                                }
                            });
                            Log.d(TAG, "countryCode: " + mCountryCode + " code: " + country.code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * On Android 8.0 and later, checks whether this app may install packages and shows the prompt
     * if not; on earlier versions the check is skipped and true is returned.
     */
    private boolean requestInstallPermission(){
        boolean hasInstallPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            hasInstallPermission = getPackageManager().canRequestPackageInstalls();
            if (!hasInstallPermission) {
                startInstallPermissionSettingActivity();
            }
        }
        return hasInstallPermission;
    }

    //打开“安装未知来源”权限设置界面
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallPermissionSettingActivity() {
        // Confirming opens the system settings screen for installing unknown apps; the user must
        // grant it there, as nothing here changes the setting.
        new CustomDialog(this).setTitleText(R.string.Warm_prompt)
                .setContentText(R.string.install_open_tips)
                .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog customDialog) {
                        Intent intent =new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        startActivity(intent);
                    }
                }).setConfirmText(getString(R.string.sure))
                .setCancelText(getString(R.string.cancel))
                .show();
    }
}
