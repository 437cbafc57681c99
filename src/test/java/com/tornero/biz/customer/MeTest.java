/*
 * Exercises the Me tab of MainActivity for a freshly registered, signed-in account. It covers the
 * account shown, the password-change screen, log out from the tab and from settings, direct
 * connect with its input checks, and the about screen's update check through to the download
 * service and installer intent. @Before clears the app folder and signs in, and each test builds
 * the tab with meTab. Taps go through MediaTest.tap so the fast-click guard never drops one, and
 * dialogs are accepted with MediaTest.confirm.
 */
package com.tornero.biz.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.tornero.biz.customer.activities.AboutAppActivity;
import com.tornero.biz.customer.activities.AppSettingActivity;
import com.tornero.biz.customer.activities.ControlExActivity;
import com.tornero.biz.customer.activities.FindPwdActivity;
import com.tornero.biz.customer.activities.LoginActivity;
import com.tornero.biz.customer.activities.MainActivity;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.update.DownloadService;
import com.tornero.biz.customer.utils.AppConsts;
import com.tornero.biz.customer.utils.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The Me tab: the account, changing the password, direct connect, log out, settings, about and the update. */
public class MeTest extends ServerTestBase {
    /**
     * The application, kept for the update test, which reads the service and installer intents
     * started from it and not from an activity.
     */
    private Application app;

    @Before
    public void signedIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears files left by earlier tests, then registers and signs in the account the tests
        // expect in tv_user_name and in the login field.
        MediaTest.freshStart();
        register("15500000002", "abc12345");
        signIn("15500000002", "abc12345");
    }

    private Activity meTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_me).performClick();
        // Runs what the tab click posted, so the Me views are filled before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static void tap(Activity activity, int id) {
        MediaTest.tap(activity.findViewById(id));
    }

    @Test
    public void meTabShowsTheAccountAndOpensPasswordChange() {
        Activity main = meTab();
        assertEquals("15500000002", MediaTest.text(main, R.id.tv_user_name));
        tap(main, R.id.rl_pwd_modify);
        Intent change = shadowOf(main).getNextStartedActivity();
        assertEquals(FindPwdActivity.class.getName(), change.getComponent().getClassName());
        Activity findPwd = Robolectric.buildActivity(FindPwdActivity.class, change).setup().get();
        assertEquals("Change password", MediaTest.text(findPwd, R.id.title));
        assertFalse(findPwd.findViewById(R.id.find_account).isFocusable()); // the signed-in account, read-only
    }

    @Test
    public void logOutFromMeTabEndsTheSessionAndForgetsThePassword() {
        Activity main = meTab();
        tap(main, R.id.rl_login_out);
        MediaTest.confirm();
        waitFor("sign-in screen", () -> main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(PreferenceUtil.getInstance().getBooleanShareData("isAccountOnline"));
        // Makes a cloud call with the app's HTTP client after logging out; only an answer carrying
        // code 1000 is taken as the session having ended.
        String answer = DiicipHttp.getInstance().getNormalService().cloudDevicePreview().toBlocking().first();
        assertTrue("the session ended: " + answer, answer.contains("\"code\":1000"));

        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals("15500000002", ((EditText) login.findViewById(R.id.loginName)).getText().toString());
        // The name stays filled in, but the password field is empty because the stored password
        // was cleared.
        assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());
    }

    @Test
    public void settingsLogOutSignsOutOnThePhone() {
        Activity main = meTab();
        tap(main, R.id.ib_set);
        Intent open = shadowOf(main).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(AppSettingActivity.class, open).setup().get();
        tap(settings, R.id.set_logout);
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        // With default "x", a missing key would fail the check, so passing shows the password was
        // stored as "" and not merely never saved.
        assertEquals("", PreferenceUtil.getInstance().getShareData("password", "x"));
        assertFalse(PreferenceUtil.getInstance().getBooleanShareData("isAccountOnline"));
    }

    @Test
    public void directConnectOpensLiveViewOfTheCamera() {
        Activity main = meTab();
        tap(main, R.id.rl_conn_direct);
        EditText id = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.add_guid);
        EditText pwd = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.add_gupwd);
        // The direct-connect dialog fills in password 666666, the same password LocalCameraTest
        // uses for camera 10002.
        assertEquals("666666", pwd.getText().toString());
        // A three-digit id is refused with a toast, and the dialog is reopened by tapping the row
        // again.
        id.setText("123");
        MediaTest.confirm();
        assertEquals("输入不合规范", ShadowToast.getTextOfLatestToast());
        tap(main, R.id.rl_conn_direct);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.add_guid)).setText("10a02");
        // Clears recorded toasts so the next assertion can pass only on a toast shown for 10a02,
        // not on the one left from 123.
        ShadowToast.reset();
        MediaTest.confirm();
        assertEquals("输入不合规范", ShadowToast.getTextOfLatestToast()); // letters: the same message, no crash

        tap(main, R.id.rl_conn_direct);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.add_guid)).setText("10002");
        MediaTest.confirm();
        Intent live = shadowOf(main).getNextStartedActivity();
        assertEquals(ControlExActivity.class.getName(), live.getComponent().getClassName());
        Activity control = Robolectric.buildActivity(ControlExActivity.class, live).setup().get();
        // Once linked, the status shows the id and Connected on two lines, and the id is
        // remembered under his_devNum.
        waitFor("connected", () -> MediaTest.text(control, R.id.tv_status).equals("10002\nConnected"));
        assertEquals("10002", PreferenceUtil.getInstance().getShareData("his_devNum"));
    }

    @Test
    public void aboutChecksForAnUpdateAndDownloadsIt() throws Exception {
        Activity main = meTab();
        tap(main, R.id.rl_about);
        Activity about = Robolectric.buildActivity(AboutAppActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("1.3.6", MediaTest.text(about, R.id.tv_version));
        tap(about, R.id.layout_version);
        // String.valueOf turns the null returned before any toast appears into "null", so the
        // condition never throws while waiting.
        waitFor("no update", () -> "This is the latest version".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        // Raising the server's version to 37 makes the next check offer an update.
        server.appVersion = 37;
        tap(about, R.id.layout_version);
        waitFor("update offered", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && "Version 37 is available.".equals(MediaTest.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.msgTextView)));
        MediaTest.confirm();
        assertEquals("Downloading in the background", ShadowToast.getTextOfLatestToast());
        // A new AboutAppActivity shows tv_ver, so the new-version mark outlives the instance that
        // found it.
        assertEquals("marked as new", View.VISIBLE, Robolectric.buildActivity(AboutAppActivity.class).setup().get()
                .findViewById(R.id.tv_ver).getVisibility());
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());

        // create then startCommand with flags 0 and startId 1 runs the service as the system would
        // after startService.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        // peek leaves the intent queued, so getNextStartedActivity on the next line returns that
        // same intent.
        waitFor("installer", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Exactly one file is expected in the download folder, which freshStart emptied in
        // @Before.
        File[] apks = new File(AppConsts.DOWNLOAD_PATH).listFiles();
        assertEquals(1, apks.length);
        assertEquals("stand-in update package, version 37\n", new String(java.nio.file.Files.readAllBytes(apks[0].toPath())));
        // The install Uri must be a content Uri from the app's FileProvider that opens to this
        // package file.
        MediaTest.assertSharedFile(apks[0], install.getData());
    }
}
