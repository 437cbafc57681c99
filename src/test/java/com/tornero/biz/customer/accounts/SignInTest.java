package com.tornero.biz.customer.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.activities.LoginActivity;
import com.tornero.biz.customer.activities.MainActivity;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.PreferenceUtil;
import com.tornero.biz.customer.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/** Signing in with phone or e-mail and password, and signing in again when the session has expired. */
public class SignInTest extends AccountTestBase {
    static final String PHONE = "2015550123";

    @Test
    public void typedAccountAndPasswordOpenHome() throws Exception {
        register(PHONE, "abc12345");
        LoginActivity login = open(LoginActivity.class);
        signInWith(login, PHONE, "abc12345");

        started(login, MainActivity.class);
        PreferenceUtil prefs = PreferenceUtil.getInstance();
        assertEquals(PHONE, prefs.getShareData("user_tel"));
        assertEquals(Utils.md5("abc12345"), prefs.getShareData("password")); // not the password itself
        assertTrue(prefs.getBooleanShareData("isAccountOnline"));
        assertTrue(prefs.getStringSetShareData("username_history").contains(PHONE));
        assertEquals(1, deviceListCode());
        LoginActivity next = open(LoginActivity.class); // next time the account is remembered
        assertEquals(PHONE, ((TextView) next.findViewById(R.id.tv_account)).getText().toString());
        assertEquals(PHONE, ((TextView) next.findViewById(R.id.loginName)).getText().toString());
        assertEquals("", ((TextView) next.findViewById(R.id.password)).getText().toString()); // the password is not shown again
    }

    @Test
    public void expiredSessionSignsInAgainWithTheSavedPassword() throws Exception {
        register(PHONE, "abc12345");
        signIn(PHONE, "abc12345");
        post("/bizweb/app/exclude/login", new JSONObject().fluentPut("phonenumber", PHONE)
                .fluentPut("password", Utils.md5("abc12345"))); // signed in elsewhere: the app's session ends
        MainActivity home = open(MainActivity.class);

        waitFor("the expired dialog", () -> signOutDialog(home) != null);
        assertEquals(home.getString(R.string.login_expired), text(signOutDialog(home), R.id.msgTextView));
        // Each call made with the ended session shows the dialog again: tap "sign in again" while it shows.
        waitFor("signed in again", () -> {
            Dialog dialog = signOutDialog(home);
            if (dialog.isShowing()) dialog.findViewById(R.id.okButton).performClick();
            return !dialog.isShowing() && PreferenceUtil.getInstance().getBooleanShareData("isAccountOnline");
        });
        assertEquals(1, deviceListCode());
    }

    @Test
    public void expiredSessionWithoutSavedPasswordGoesToSignIn() {
        PreferenceUtil.getInstance().putShareData("user_tel", PHONE);
        MainActivity home = open(MainActivity.class);

        waitFor("the not-signed-in dialog", () -> signOutDialog(home) != null && signOutDialog(home).isShowing());
        assertEquals(home.getString(R.string.account_not_login), text(signOutDialog(home), R.id.msgTextView));
        signOutDialog(home).findViewById(R.id.okButton).performClick();
        started(home, LoginActivity.class);
    }

    /** The sign-out dialog the screen shows (screens of earlier tests may show theirs too). */
    static Dialog signOutDialog(Activity screen) {
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (((ContextWrapper) dialog.getContext()).getBaseContext() == screen && text(dialog, R.id.msgTextView).length() > 0) found = dialog;
        return found;
    }

    static CharSequence text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText();
    }

    /** The code the app's own client gets for its device list: 1000 without a valid session, 1 when it has no devices. */
    private static int deviceListCode() {
        String answer = DiicipHttp.getInstance().getNormalService()
                .searchDev(RequestBody.create(MediaType.parse("application/json"), "{\"pageSize\":100}"))
                .toBlocking().first();
        return JSONObject.parseObject(answer).getIntValue("code");
    }
}
