/*
 * Third-party sign-in tests, one for WeChat and one for Facebook. install() registers the
 * provider's package with the shadow package manager, so the sign-in screen offers that provider.
 * A first sign-in goes through bindPhone, which walks the two bind screens with the server's code,
 * reaches home and checks the saved phone. The server's account for the phone then records the
 * provider. For WeChat, the reply is simulated by opening WXEntryActivity with the intent the
 * sign-in screen started. The second WeChat sign-in must go straight to home.
 */
package com.tornero.biz.customer.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.tornero.airbiz.wxapi.WXEntryActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.activities.BindPhone2Activity;
import com.tornero.biz.customer.activities.BindPhoneActivity;
import com.tornero.biz.customer.activities.LoginActivity;
import com.tornero.biz.customer.activities.MainActivity;
import com.tornero.biz.customer.utils.PreferenceUtil;
import com.tornero.biz.customer.widget.verifycode.VerifyCodeView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** WeChat and Facebook sign-in: a new user binds a phone number by SMS code, and is signed in from then on. */
public class ThirdPartySignInTest extends AccountTestBase {
    /**
     * A number of its own, apart from the 2015550123 the other account tests use.
     */
    static final String PHONE = "2015550188";

    @Test
    public void wechatBindsPhoneThenSignsInDirectly() {
        install("com.tencent.mm");
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.login_wechat).performClick();
        open(WXEntryActivity.class, started(login, WXEntryActivity.class)); // WeChat answers the app
        bindPhone(login);
        synchronized (server) {
            // Binding stores a "wechat" entry on the server's account for the bound phone.
            assertNotNull(server.accounts.get(PHONE).getString("wechat"));
        }

        LoginActivity again = open(LoginActivity.class);
        signInWith(again, PHONE, "wrong123"); // a password sign-in, cancelled
        // Cancels the latest dialog, the one that password attempt brought up, before the WeChat
        // button is tapped.
        ShadowDialog.getLatestDialog().cancel();
        again.findViewById(R.id.login_wechat).performClick();
        open(WXEntryActivity.class, started(again, WXEntryActivity.class));
        // Already bound, so no bind screens this time: the sign-in screen starts home directly.
        started(again, MainActivity.class);
        waitFor("this sign-in screen to close", again::isFinishing); // (the first screen, still open here, hears WeChat too)
    }

    @Test
    public void facebookBindsPhone() {
        install("com.facebook.katana");
        LoginActivity login = open(LoginActivity.class);
        assertFalse(login.findViewById(R.id.login_wechat).isShown()); // WeChat is not installed
        assertTrue(login.findViewById(R.id.login_ali).isShown());
        // No reply activity is opened here: the click itself must lead into the bind screens.
        login.findViewById(R.id.login_ali).performClick();
        bindPhone(login);
        synchronized (server) {
            assertNotNull(server.accounts.get(PHONE).getString("facebook"));
        }
    }

    private void bindPhone(LoginActivity login) {
        BindPhoneActivity step1 = follow(login, BindPhoneActivity.class);
        type(step1, R.id.et_account, PHONE);
        step1.findViewById(R.id.iv_register).performClick();
        BindPhone2Activity step2 = follow(step1, BindPhone2Activity.class);
        ((VerifyCodeView) step2.findViewById(R.id.verify_code_view)).setText(server.lastCode(PHONE));
        step2.findViewById(R.id.iv_register).performClick();
        started(step2, MainActivity.class);
        // The bound phone becomes the saved account number.
        assertEquals(PHONE, PreferenceUtil.getInstance().getShareData("user_tel"));
    }

    private static void install(String app) {
        PackageInfo info = new PackageInfo();
        info.packageName = app;
        // Only a PackageInfo with the package name is installed, which is enough for the screen to
        // find the app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
