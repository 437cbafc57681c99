/*
 * Second step of binding a phone number entered on BindPhoneActivity: it reuses the
 * verification-code screen of IdentifyingLogin2Activity and replaces only its login step. The
 * verify_token and isLoginFacebook extras read in onCreate decide which endpoint receives the
 * request: facebookBindPhone or wxBindPhone. The request carries the inherited phone number, the
 * typed code, the stored push tokens, the phone brand and the language. On code 0 both paths
 * record the number as the signed-in user, add it to the username history set, open MainActivity
 * over a cleared stack and send the finish broadcast. Other known codes map to toasts.
 */
package com.tornero.biz.customer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.CommonUtils;
import com.tornero.biz.customer.utils.PreferenceUtil;
import com.tornero.biz.customer.utils.Rom;
import com.tornero.biz.customer.utils.ToastUtil;
import com.vivo.push.PushClient;

import java.util.HashSet;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BindPhone2Activity extends IdentifyingLogin2Activity {

    /**
     * Token handed over by BindPhoneActivity and sent back unchanged in the bind request.
     */
    private String verifyToken;
    /**
     * Read once in onCreate. It is false when the extra is absent, which selects the loginWX path.
     */
    private boolean isLoginFacebook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        verifyToken = getIntent().getStringExtra("verify_token");
        isLoginFacebook = getIntent().getBooleanExtra("isLoginFacebook",false);
    }

    /**
     * Replaces the parent's login step with a bind request; the flag alone chooses which endpoint
     * is used.
     */
    @Override
    protected void login() {
        if(isLoginFacebook){
            loginFacebook();
        } else {
            loginWX();
        }
    }

    private void loginWX() {
        String mVerifyCode = mVerifyCodeView.getEditContent();
        // A code shorter than six characters is refused locally before any request, and a longer
        // one is sent as typed. For example, 12345 shows the prompt while 123456 goes ahead.
        if(TextUtils.isEmpty(mVerifyCode) || mVerifyCode.length() < 6){
            ToastUtil.showShortToastByString(this,getString(R.string.verification_code));
            return;

        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("verifyToken",verifyToken);
        jsonObject.put("phoneNumber",phonenumber);
        jsonObject.put("verifyCode",mVerifyCode);
        // Each push token kept in preferences is sent under its own key whatever the phone, and
        // deviceTokenType is fixed to Android.
        jsonObject.put("deviceToken", PreferenceUtil.getInstance().getShareData("device_token"));
        jsonObject.put("oppoToken", PreferenceUtil.getInstance().getShareData("oppo_device_token"));
        jsonObject.put("vivoToken", PreferenceUtil.getInstance().getShareData("vivo_device_token"));
        jsonObject.put("huaweiToken", PreferenceUtil.getInstance().getShareData("huawei_device_token"));
        jsonObject.put("miToken", PreferenceUtil.getInstance().getShareData("mi_device_token"));
        jsonObject.put("deviceTokenType", "Android");
        // phoneBrand gets Rom.getName() for the four recognised ROM families; the second family
        // counts only when its push client reports support. On any other phone phoneBrand is sent
        // empty.
        if(Rom.isOppo()){
            jsonObject.put("phoneBrand",Rom.getName());
        }else if (Rom.isVivo() && PushClient.getInstance(getApplicationContext()).isSupport()) {
            jsonObject.put("phoneBrand",Rom.getName());
        }
        else if (Rom.isEmui()) {
            jsonObject.put("phoneBrand",Rom.getName());
        }
        else if (Rom.isMiui()) {
            jsonObject.put("phoneBrand",Rom.getName());
        }
        else {
            jsonObject.put("phoneBrand","");
        }
        jsonObject.put("language",CommonUtils.getAdjustLanguageCode(this));
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),jsonObject.toString());
        // Network work runs on a new thread and results return on the main thread for UI updates.
        mSubscription = DiicipHttp.getLoginInstance().getNormalLoginService().wxBindPhone(body)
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
                        // Any failure the stream reports shows the login-failed toast, including
                        // an exception thrown inside onNext. Server codes are handled in onNext.
                        ToastUtil.showShortToastByString(BindPhone2Activity.this,getString(R.string.login_fail));
                    }

                    @Override
                    public void onNext(String s) {
                        int code = JSON.parseObject(s).getInteger("code");
                        switch (code) {
                            case 0:
                                // Code 0 saves the number as the current user and marks the
                                // account online before leaving.
                                PreferenceUtil.getInstance().putShareData("user_tel", phonenumber);
                                PreferenceUtil.getInstance().putBooleanShareData("isAccountOnline", true);
                                Set<String> historyAccounts = PreferenceUtil.getInstance().getStringSetShareData("username_history");
                                // Builds a new set instead of adding to the one returned, then
                                // stores it. Because it is a set, a number already in the history
                                // is not added twice.
                                Set<String> newAccounts = new HashSet<>(historyAccounts);
                                newAccounts.add(phonenumber);
                                PreferenceUtil.getInstance().putStringSetShareData("username_history", newAccounts);

                                Intent intent2 = new Intent(BindPhone2Activity.this, MainActivity.class);
                                // CLEAR_TOP removes any activities above an existing MainActivity
                                // in its task, so the screens stacked above it close as well.
                                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent2);
                                finish();
                                sendFinishBroadcast();
                                break;
                            case 500:
                                ToastUtil.showShortToastByString(BindPhone2Activity.this, getString(R.string.server_error));
                                break;
                            case 1005:
                            // 1005 and 1006 share one toast.
                            case 1006:
                                ToastUtil.showShortToastByString(BindPhone2Activity.this, getString(R.string.verification_code_invalid));
                                break;
                            case 1102:
                                ToastUtil.showShortToastByString(BindPhone2Activity.this, getString(R.string.wx_auth_expired));
                                break;
                            case 1028:
                                ToastUtil.showShortToastByString(BindPhone2Activity.this, getString(R.string.wx_auth_repeat));
                                break;
                            // Unlisted codes leave the screen as it is with no message.
                            default:
                                break;

                        }
                    }
                });
    }

    /**
     * Builds the same request body and handles the response the same way as loginWX. Only the
     * endpoint differs, so a field added to one should be added to the other.
     */
    private void loginFacebook() {
        String mVerifyCode = mVerifyCodeView.getEditContent();
        if(TextUtils.isEmpty(mVerifyCode) || mVerifyCode.length() < 6){
            ToastUtil.showShortToastByString(this,getString(R.string.verification_code));
            return;

        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("verifyToken",verifyToken);
        jsonObject.put("phoneNumber",phonenumber);
        jsonObject.put("verifyCode",mVerifyCode);
        jsonObject.put("deviceToken", PreferenceUtil.getInstance().getShareData("device_token"));
        jsonObject.put("oppoToken", PreferenceUtil.getInstance().getShareData("oppo_device_token"));
        jsonObject.put("vivoToken", PreferenceUtil.getInstance().getShareData("vivo_device_token"));
        jsonObject.put("huaweiToken", PreferenceUtil.getInstance().getShareData("huawei_device_token"));
        jsonObject.put("miToken", PreferenceUtil.getInstance().getShareData("mi_device_token"));
        jsonObject.put("deviceTokenType", "Android");
        if(Rom.isOppo()){
            jsonObject.put("phoneBrand",Rom.getName());
        }else if (Rom.isVivo() && PushClient.getInstance(getApplicationContext()).isSupport()) {
            jsonObject.put("phoneBrand",Rom.getName());
        }
        else if (Rom.isEmui()) {
            jsonObject.put("phoneBrand",Rom.getName());
        }
        else if (Rom.isMiui()) {
            jsonObject.put("phoneBrand",Rom.getName());
        }
        else {
            jsonObject.put("phoneBrand","");
        }
        jsonObject.put("language",CommonUtils.getAdjustLanguageCode(this));
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),jsonObject.toString());
        mSubscription = DiicipHttp.getLoginInstance().getNormalLoginService().facebookBindPhone(body)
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
                        ToastUtil.showShortToastByString(BindPhone2Activity.this,getString(R.string.login_fail));
                    }

                    @Override
                    public void onNext(String s) {
                        int code = JSON.parseObject(s).getInteger("code");
                        switch (code) {
                            case 0:
                                PreferenceUtil.getInstance().putShareData("user_tel", phonenumber);
                                PreferenceUtil.getInstance().putBooleanShareData("isAccountOnline", true);
                                Set<String> historyAccounts = PreferenceUtil.getInstance().getStringSetShareData("username_history");
                                Set<String> newAccounts = new HashSet<>(historyAccounts);
                                newAccounts.add(phonenumber);
                                PreferenceUtil.getInstance().putStringSetShareData("username_history", newAccounts);

                                Intent intent2 = new Intent(BindPhone2Activity.this, MainActivity.class);
                                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent2);
                                finish();
                                sendFinishBroadcast();
                                break;
                            case 500:
                                ToastUtil.showShortToastByString(BindPhone2Activity.this,getString(R.string.server_error));
                                break;
                            case 1005:
                            case 1006:
                                ToastUtil.showShortToastByString(BindPhone2Activity.this, getString(R.string.verification_code_invalid));
                                break;
                            case 1102:
                                ToastUtil.showShortToastByString(BindPhone2Activity.this, getString(R.string.wx_auth_expired));
                                break;
                            case 1028:
                                ToastUtil.showShortToastByString(BindPhone2Activity.this, getString(R.string.wx_auth_repeat));
                                break;
                            default:
                                break;

                        }
                    }
                });


    }
}
