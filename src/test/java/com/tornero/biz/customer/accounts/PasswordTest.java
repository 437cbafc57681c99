/*
 * Two password tests that reach the first reset screen by different routes: the sign-in screen's
 * reset button with the account typed there, or the Me tab's change row. Both hand that screen to
 * setNewPassword. It walks the code, new-password and done screens, then signs in with the new
 * password and checks that the saved hash changed. It also posts the old password straight to the
 * server's login endpoint to check that the server no longer accepts it.
 */
package com.tornero.biz.customer.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RadioGroup;

import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.activities.FindPwd2Activity;
import com.tornero.biz.customer.activities.FindPwd3Activity;
import com.tornero.biz.customer.activities.FindPwd4Activity;
import com.tornero.biz.customer.activities.FindPwdActivity;
import com.tornero.biz.customer.activities.LoginActivity;
import com.tornero.biz.customer.activities.MainActivity;
import com.tornero.biz.customer.utils.PreferenceUtil;
import com.tornero.biz.customer.utils.QMUIDisplayHelper;
import com.tornero.biz.customer.utils.Utils;
import com.tornero.biz.customer.widget.verifycode.VerifyCodeView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Resetting a forgotten password from the sign-in screen, and changing it from the Me tab: the new one signs in, the old one fails. */
public class PasswordTest extends AccountTestBase {

    @Test
    public void forgottenPasswordIsResetForTheAccountTypedThere() throws Exception {
        // An e-mail account, so this reset runs on the e-mail path, while the Me-tab test uses a
        // phone number.
        String account = "ann@example.com";
        register(account, "abc12345");
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.reset_pwd_button).performClick();
        FindPwdActivity find = follow(login, FindPwdActivity.class);
        assertTrue(find.findViewById(R.id.find_account).isFocusable()); // no account brought in: the user types one
        type(find, R.id.find_account, account);
        setNewPassword(find, account);
    }

    @Test
    public void passwordIsChangedFromTheMeTab() throws Exception {
        String account = "2015550123";
        register(account, "abc12345");
        signIn(account, "abc12345");
        MainActivity home = open(MainActivity.class);
        ((RadioGroup) home.findViewById(R.id.main_tabs)).check(R.id.tab_me);
        waitFor("the me tab", () -> home.findViewById(R.id.rl_pwd_modify) != null);
        ReflectionHelpers.setStaticField(QMUIDisplayHelper.class, "lastClickTime", -1000L); // no tap of an earlier test is "too recent"
        home.findViewById(R.id.rl_pwd_modify).performClick();
        // Nothing is typed here: setNewPassword expects the reset screen opened from the Me tab to
        // carry the account already.
        setNewPassword(follow(home, FindPwdActivity.class), account);
        assertTrue(home.isFinishing()); // signed out (event 10012)
    }

    /** From the first reset screen with the account filled in, through the code and the new password, to signing in. */
    private void setNewPassword(FindPwdActivity find, String account) throws Exception {
        // Asks the server for a code, which server.lastCode reads back in the next step.
        find.findViewById(R.id.find_getvetiry).performClick();
        FindPwd2Activity code = follow(find, FindPwd2Activity.class);
        ((VerifyCodeView) code.findViewById(R.id.verify_code_view)).setText(server.lastCode(account));
        code.findViewById(R.id.iv_next).performClick();
        FindPwd3Activity pwd = follow(code, FindPwd3Activity.class);
        type(pwd, R.id.et_pwd, "new12345");
        pwd.findViewById(R.id.iv_next).performClick();
        FindPwd4Activity done = follow(pwd, FindPwd4Activity.class);
        assertTrue(code.isFinishing() && pwd.isFinishing());
        // After the reset the saved password is empty, until the sign-in below stores the new
        // hash.
        assertEquals("", PreferenceUtil.getInstance().getShareData("password"));

        done.findViewById(R.id.bt_login).performClick();
        Activity login = follow(done, LoginActivity.class);
        // Nothing is typed: the sign-in screen opened from the done screen must already hold the
        // account and the new password.
        login.findViewById(R.id.sign_in_button).performClick();
        started(login, MainActivity.class);
        assertEquals(Utils.md5("new12345"), PreferenceUtil.getInstance().getShareData("password"));
        // The old password's hash is sent directly to the login endpoint, and the server must
        // answer with code 1029.
        JSONObject old = post("/bizweb/app/exclude/login", new JSONObject().fluentPut("phonenumber", account)
                .fluentPut("password", Utils.md5("abc12345")));
        assertEquals(1029, (int) old.getInteger("code"));
    }
}
