/*
 * Registration tests that run the one-argument register flow for a phone number and for an e-mail
 * address. Both go from the sign-in screen's register button through account entry, the code and a
 * password, and end back at sign-in with both fields filled and the server holding the password's
 * MD5. An "@" in the account picks how the code arrives. An address gets the server's code set
 * directly; a phone number gets it from an SMS broadcast built by sms(), which the app must read
 * into the code view itself.
 */
package com.tornero.biz.customer.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.widget.EditText;

import com.tornero.biz.customer.R;
import com.tornero.biz.customer.activities.LoginActivity;
import com.tornero.biz.customer.activities.Register2Activity;
import com.tornero.biz.customer.activities.Register3Activity;
import com.tornero.biz.customer.activities.Register4Activity;
import com.tornero.biz.customer.utils.Utils;
import com.tornero.biz.customer.widget.verifycode.VerifyCodeView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Registering by phone (the SMS fills the code in) and by e-mail with a code, back at sign-in with the account filled in. */
public class RegisterTest extends AccountTestBase {

    @Test
    public void registerByPhone() {
        // This calls the one-argument register below, which drives the screens; the two-argument
        // register used in the other tests is a different overload.
        register("2015550123");
    }

    @Test
    public void registerByEmail() {
        register("ann@example.com");
    }

    /** A received SMS as the system broadcasts it. */
    private static Intent sms(String text) {
        // Builds the message PDU by reflection, with no service-centre address, "10690000" as the
        // sender, the given text and a timestamp of 0.
        SmsMessage.SubmitPdu pdu = ReflectionHelpers.callStaticMethod(SmsMessage.class, "getSmsPdu",
                ClassParameter.from(int.class, 1), ClassParameter.from(int.class, SmsManager.STATUS_ON_ICC_READ),
                ClassParameter.from(String.class, null), ClassParameter.from(String.class, "10690000"),
                ClassParameter.from(String.class, text), ClassParameter.from(long.class, 0L));
        byte[] withoutCentre = new byte[pdu.encodedMessage.length + 1]; // a leading 0: no service centre address
        // Java zero-fills new arrays, so copying from index 1 leaves that leading byte at 0.
        System.arraycopy(pdu.encodedMessage, 0, withoutCentre, 1, pdu.encodedMessage.length);
        // "pdus" and "format" are the extras of the platform's SMS-received broadcast; "3gpp"
        // names the GSM-format PDU built above.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[]{withoutCentre}).putExtra("format", "3gpp");
    }

    private void register(String account) {
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.register_in_button).performClick();
        Register2Activity step1 = follow(login, Register2Activity.class);
        type(step1, R.id.et_account, account);
        step1.findViewById(R.id.iv_register).performClick();

        Register3Activity step2 = follow(step1, Register3Activity.class);
        VerifyCodeView code = step2.findViewById(R.id.verify_code_view);
        // An "@" marks an e-mail account, whose code is set directly; any other account gets the
        // code by SMS.
        if (account.contains("@")) {
            code.setText(server.lastCode(account)); // typed from the mail
        } else { // the SMS fills it in
            // The server's current code is embedded in ordinary message text, so the app has to
            // find it there.
            step2.sendBroadcast(sms("[Dowell] Your verification code is " + server.lastCode(account) + ", valid for 10 minutes"));
            // The app fills the view in after the broadcast is delivered, so the test polls until
            // the view's content equals the server's code.
            waitFor("the code from the SMS", () -> code.getEditContent().equals(server.lastCode(account)));
        }
        step2.findViewById(R.id.iv_register).performClick();
        Register4Activity step3 = follow(step2, Register4Activity.class);
        type(step3, R.id.et_pwd, "abc12345");
        step3.findViewById(R.id.iv_register).performClick();

        Activity back = follow(step3, LoginActivity.class);
        // Back at sign-in, the account and the password just chosen are both prefilled.
        assertEquals(account, ((EditText) back.findViewById(R.id.loginName)).getText().toString());
        assertEquals("abc12345", ((EditText) back.findViewById(R.id.password)).getText().toString());
        assertTrue(step1.isFinishing() && step2.isFinishing() && step3.isFinishing());
        // Holds the server's lock while reading its account map, as the other tests do for the
        // server's collections.
        synchronized (server) {
            assertEquals(Utils.md5("abc12345"), server.accounts.get(account).getString("password"));
        }
    }
}
