/*
 * Checks the sign-in, registration, code sign-in and password-reset screens: local input checks
 * shown as field errors or toasts, and server refusals shown as toasts, each tried once. Screens
 * are built directly with open() and driven by typing and tapping. errorAfterNext turns a field's
 * error text back into a string resource id, so that results compare as ids. Tests that need the
 * server register PHONE first and read the codes it issued through lastCode.
 */
package com.tornero.biz.customer.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.tornero.biz.customer.R;
import com.tornero.biz.customer.activities.FindPwd3Activity;
import com.tornero.biz.customer.activities.IdentifyingLogin2Activity;
import com.tornero.biz.customer.activities.IdentifyingLoginActivity;
import com.tornero.biz.customer.activities.LoginActivity;
import com.tornero.biz.customer.activities.Register2Activity;
import com.tornero.biz.customer.activities.Register3Activity;
import com.tornero.biz.customer.activities.Register4Activity;
import com.tornero.biz.customer.widget.verifycode.VerifyCodeView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The account screens' input checks and the server refusals they show, each tried once. */
public class AccountChecksTest extends AccountTestBase {
    /**
     * A ten-digit number; 2015550124, one higher, is never registered in these tests and serves as
     * the unknown account.
     */
    static final String PHONE = "2015550123";

    @Test
    public void emptyFields() {
        LoginActivity login = open(LoginActivity.class);
        // With both fields empty only the account error is checked; the password error is checked
        // once the account is filled.
        signInWith(login, "", "");
        assertEquals(login.getString(R.string.account_user_hint), error(login, R.id.loginName));
        signInWith(login, PHONE, "");
        assertEquals(login.getString(R.string.account_pwd_hint), error(login, R.id.password));

        // errorAfterNext returns a resource id, so these compare ids, not text.
        assertEquals(R.string.error_field_required, errorAfterNext(open(Register2Activity.class), ""));
        assertEquals(R.string.please_input_phone_number, errorAfterNext(open(IdentifyingLoginActivity.class), ""));
        assertEquals(R.string.account_pwd_hint, errorAfterNext(open(Register4Activity.class), ""));
    }

    @Test
    public void badPhoneOrEmail() {
        LoginActivity login = open(LoginActivity.class);
        // With an @ in the account the screen checks it as an email and reports a bad address by
        // toast, not as a field error.
        signInWith(login, "ann@example", "abc12345");
        assertEquals(login.getString(R.string.please_enter_your_vaild_email), ShadowToast.getTextOfLatestToast());

        assertEquals(R.string.please_enter_your_vaild_email, errorAfterNext(open(Register2Activity.class), "555"));
        // Eight digits are refused as a login name on the code sign-in screen.
        assertEquals(R.string.error_invalid_loginame, errorAfterNext(open(IdentifyingLoginActivity.class), "20155501"));
    }

    @Test
    public void passwordRules() {
        LoginActivity login = open(LoginActivity.class);
        // Five characters are refused on the sign-in screen's password field.
        signInWith(login, PHONE, "abc12");
        assertEquals(login.getString(R.string.error_invalid_password), error(login, R.id.password));

        // Letters only, digits only, seven characters and nineteen characters are each refused,
        // while abc12345, used as a valid password, passes.
        for (String bad : new String[]{"abcdefgh", "12345678", "abc1234", "abcdefghij123456789"})
            assertEquals(bad, R.string.input_pwd_hint, errorAfterNext(open(Register4Activity.class), bad));
        assertEquals(R.string.input_pwd_hint, errorAfterNext(open(FindPwd3Activity.class), "abcdefgh"));
    }

    @Test
    public void wrongCodes() throws Exception {
        register(PHONE, "abc12345");
        post("/bizweb/app/exclude/Verifycode", new com.alibaba.fastjson.JSONObject().fluentPut("phonenumber", PHONE));
        // The wrong code is chosen to differ from the code the server last issued, so it can never
        // match by chance.
        String wrong = server.lastCode(PHONE).equals("000000") ? "111111" : "000000";

        Intent phone = new Intent().putExtra("phonenumber", PHONE).putExtra("countryCode", 1);
        Register3Activity register = open(Register3Activity.class, phone);
        ((VerifyCodeView) register.findViewById(R.id.verify_code_view)).setText("12345");
        // Five digits are too few to finish the code, so tapping shows the prompt toast without
        // asking the server.
        register.findViewById(R.id.iv_register).performClick();
        assertEquals(register.getString(R.string.verification_code), ShadowToast.getTextOfLatestToast());
        ((VerifyCodeView) register.findViewById(R.id.verify_code_view)).setText(wrong);
        // Six wrong digits go to the server, so the refusal toast arrives later and is waited for.
        waitFor("the code checked", () -> register.getString(R.string.Verification_code_error).equals(ShadowToast.getTextOfLatestToast()));

        IdentifyingLogin2Activity login = open(IdentifyingLogin2Activity.class, phone);
        // Clearing the toasts keeps the identical error toast from the screen before from ending
        // the next wait early.
        ShadowToast.reset();
        ((VerifyCodeView) login.findViewById(R.id.verify_code_view)).setText(wrong);
        // On this screen a full code is checked as soon as it is typed, with no tap.
        waitFor("the code checked on entry", () -> login.getString(R.string.Verification_code_error).equals(ShadowToast.getTextOfLatestToast()));
        login.findViewById(R.id.iv_register).performClick();
        waitFor("the sign-in refused", () -> login.getString(R.string.verification_code_invalid).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void serverRefusals() throws Exception {
        register(PHONE, "abc12345");
        LoginActivity login = open(LoginActivity.class);
        // The password registered is abc12345, so abc123456 is a wrong password for a known
        // account.
        signInWith(login, PHONE, "abc123456");
        waitFor("wrong password", () -> login.getString(R.string.error_incorrect_password).equals(ShadowToast.getTextOfLatestToast()));
        signInWith(login, "2015550124", "abc123456");
        waitFor("unknown account", () -> login.getString(R.string.account_unregister).equals(ShadowToast.getTextOfLatestToast()));

        Register2Activity register = open(Register2Activity.class);
        // errorAfterNext is used here only to type and tap; the refusal comes from the server as a
        // toast.
        errorAfterNext(register, PHONE);
        waitFor("already registered", () -> register.getString(R.string.account_registered).equals(ShadowToast.getTextOfLatestToast()));
        IdentifyingLoginActivity codeLogin = open(IdentifyingLoginActivity.class);
        errorAfterNext(codeLogin, "2015550124");
        waitFor("not registered", () -> codeLogin.getString(R.string.account_unregister).equals(ShadowToast.getTextOfLatestToast()));
        // The reset screen gets the phone and code as extras, so the server refuses the unknown
        // account only at the final step.
        FindPwd3Activity reset = open(FindPwd3Activity.class, new Intent().putExtra("phonenumber", "2015550124").putExtra("verifyCode", "123456"));
        errorAfterNext(reset, "abc12345");
        waitFor("unknown account", () -> reset.getString(R.string.error_invalid_loginame).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void newCodeOnlyAfterAMinute() {
        Register2Activity register = open(Register2Activity.class);
        errorAfterNext(register, PHONE);
        // After the first code request the started screen carries no isCountingDown extra.
        assertNull(started(register, Register3Activity.class).getExtras().get("isCountingDown"));
        String first = server.lastCode(PHONE);

        errorAfterNext(register, PHONE); // within the minute: on to the code step with the code already sent
        // A second request within the minute starts the code screen counting down, and the server
        // keeps the code from the first request.
        assertTrue(started(register, Register3Activity.class).getBooleanExtra("isCountingDown", false));
        assertEquals(first, server.lastCode(PHONE));
    }

    /** Types into the screen's one field, taps its next button and gives the error the field shows (0 for none). */
    private static int errorAfterNext(Activity screen, String text) {
        // Each of these screens has either et_account or et_pwd, and either iv_next or
        // iv_register.
        int field = screen.findViewById(R.id.et_account) != null ? R.id.et_account : R.id.et_pwd;
        type(screen, field, text);
        screen.findViewById(screen.findViewById(R.id.iv_next) != null ? R.id.iv_next : R.id.iv_register).performClick();
        CharSequence error = error(screen, field);
        // Only these six messages map to an id; any other error text, or none, falls through to 0.
        for (int id : new int[]{R.string.error_field_required, R.string.please_input_phone_number, R.string.account_pwd_hint,
                R.string.please_enter_your_vaild_email, R.string.error_invalid_loginame, R.string.input_pwd_hint})
            if (screen.getString(id).equals(String.valueOf(error))) return id;
        return 0;
    }
}
