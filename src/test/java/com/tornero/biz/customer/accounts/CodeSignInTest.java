/*
 * Two sign-in tests driven through the app's screens against the test server. The first registers
 * a phone account, goes from the sign-in screen through both code steps using the code the server
 * last issued, and checks that home starts and the saved phone and online flag are set. The second
 * checks the country code handed to the code step. That code first comes from the typed number and
 * later from a country chosen in the picker, whose result is passed back to the sign-in screen by
 * hand.
 */
package com.tornero.biz.customer.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.tornero.biz.customer.R;
import com.tornero.biz.customer.activities.IdentifyingLogin2Activity;
import com.tornero.biz.customer.activities.IdentifyingLoginActivity;
import com.tornero.biz.customer.activities.LoginActivity;
import com.tornero.biz.customer.activities.MainActivity;
import com.tornero.biz.customer.country.PickActivity;
import com.tornero.biz.customer.utils.PreferenceUtil;
import com.tornero.biz.customer.widget.verifycode.VerifyCodeView;

import org.junit.Test;

/** Signing in with a code sent by SMS, and picking the country whose numbers the account field takes. */
public class CodeSignInTest extends AccountTestBase {

    @Test
    public void smsCodeSignsIn() throws Exception {
        register("2015550123", "abc12345");
        LoginActivity login = open(LoginActivity.class);
        // With the account field empty, this button leads to the account-entry step; the second
        // test shows that a typed number skips it.
        login.findViewById(R.id.btn_identifying_code_login).performClick();
        IdentifyingLoginActivity step1 = follow(login, IdentifyingLoginActivity.class);
        type(step1, R.id.et_account, "2015550123");
        step1.findViewById(R.id.iv_register).performClick();

        IdentifyingLogin2Activity step2 = follow(step1, IdentifyingLogin2Activity.class);
        ((VerifyCodeView) step2.findViewById(R.id.verify_code_view)).setText(server.lastCode("2015550123"));
        step2.findViewById(R.id.iv_register).performClick();
        started(step2, MainActivity.class);
        assertEquals("2015550123", PreferenceUtil.getInstance().getShareData("user_tel"));
        assertTrue(PreferenceUtil.getInstance().getBooleanShareData("isAccountOnline"));
        // Both earlier screens must be finishing once home is reached.
        assertTrue(step1.isFinishing() && login.isFinishing());
    }

    @Test
    public void pickedCountryCodeTakesItsNumbers() throws Exception {
        register("2015550123", "abc12345");
        // A second account, on a number of another country, used at the end once China is picked.
        register("13812345678", "abc12345");
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.loginName, "2015550123"); // a number of the phone's own country, +1
        login.findViewById(R.id.btn_identifying_code_login).performClick();
        // The extra defaults to 0 when it is absent, so a missing country code fails here rather
        // than passing.
        assertEquals(1, started(login, IdentifyingLogin2Activity.class).getIntExtra("countryCode", 0));

        login.findViewById(R.id.layout_code).performClick();
        Intent pick = started(login, PickActivity.class);
        // The picker is started for a result, so the test opens it with the same intent and hands
        // its result back below.
        PickActivity picker = open(PickActivity.class, pick);
        ListView list = picker.findViewById(R.id.country_list);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().startsWith("China(+86)")) list.performItemClick(null, i, i);
        shadowOf(login).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("China(+86)", ((TextView) login.findViewById(R.id.tv_code)).getText().toString());
        // Emptying the field sends the button through the account-entry step, which must also show
        // the picked country.
        type(login, R.id.loginName, "");
        login.findViewById(R.id.btn_identifying_code_login).performClick();
        IdentifyingLoginActivity step1 = follow(login, IdentifyingLoginActivity.class);
        assertEquals("China(+86)", ((TextView) step1.findViewById(R.id.tv_code)).getText().toString());

        // On the same sign-in screen, a +86 number now yields 86 instead of the earlier 1.
        type(login, R.id.loginName, "13812345678");
        login.findViewById(R.id.btn_identifying_code_login).performClick();
        assertEquals(86, started(login, IdentifyingLogin2Activity.class).getIntExtra("countryCode", 0));
    }
}
