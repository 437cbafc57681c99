/*
 * Each test binds one or two cameras, opens the home list, and walks from a row's gear into the
 * settings screen and its sub-screens. It checks both what the screens show and what the test
 * server records. Screens opened for a result are built from the intent their parent started, and
 * back and the lookup helpers come from the base class. One test runs a real background service in
 * wall-clock time and polls the main looper until a deadline. Dialogs are driven through
 * Robolectric's latest-dialog and latest-toast shadows, so each step reads whatever was shown
 * last.
 */
package com.tornero.biz.customer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;

import com.tornero.biz.customer.activities.DeviceSetUpActivity;
import com.tornero.biz.customer.activities.MainActivity;
import com.tornero.biz.customer.activities.MemoryActivity;
import com.tornero.biz.customer.activities.PirActivity;
import com.tornero.biz.customer.activities.SetUpActivity;
import com.tornero.biz.customer.activities.WarnActivity;
import com.tornero.biz.customer.http.AppManager;
import com.tornero.biz.customer.service.AppRunningService;
import com.tornero.biz.customer.widget.CustomDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

/** The settings of a bound camera, reached from the device list's gear. */
public class DeviceSettingsTest extends CameraTestBase {

    @Test
    public void settingsShowFirmwareAndRenameReachesTheList() throws Exception {
        bind("10001", "123456", "Door");
        MainActivity main = home(1);
        SetUpActivity setUp = settings(main, 0);
        // The firmware version is read over the camera link, so the link must report success
        // before the version can be expected.
        waitFor("the link", () -> text(setUp, R.id.tv_connect_status).equals(setUp.getString(R.string.device_connection_succeeded)));
        // Gives the version request a second of looper time after the link opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the firmware version", () -> text(setUp, R.id.tv_firmware_name).equals("(V2.0.3)"));

        setUp.findViewById(R.id.layout_device_name).performClick();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_device_name)).setText("Front door");
        dialog.findViewById(R.id.bt_ok).performClick();
        waitForToast(setUp.getString(R.string.modify_success));
        assertEquals("Front door", text(setUp, R.id.tv_device_name));
        // The home screen stays open behind settings, and the rename must reach its row without
        // reopening the list.
        waitFor("the list's new name", () -> text(row(main, 0), R.id.tv_item_devname).equals("Front door"));
    }

    @Test
    public void afterBootTheLinkClosesOnceTheAppStaysInTheBackground() throws Exception {
        bind("10001", "123456", "Door");
        SetUpActivity setUp = settings(home(1), 0);
        waitFor("the link", () -> text(setUp, R.id.tv_connect_status).equals(setUp.getString(R.string.device_connection_succeeded)));

        Application app = RuntimeEnvironment.getApplication();
        // The boot broadcast is limited to the app's own package, and the idle then lets the
        // receiver start its service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AppRunningService.class.getName(), service.getComponent().getClassName());
        // A single process entry for the app with cached importance makes the activity manager
        // report the app as in the background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        // A second start (another broadcast) adds no second look.
        ServiceController<AppRunningService> running = Robolectric.buildService(AppRunningService.class, service).create().startCommand(0, 1).startCommand(0, 2);

        // The service looks every 10 s and closes the link at the second look in the background.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        // After 2 s no second look has taken place yet, so the link must still be open.
        assertEquals(setUp.getString(R.string.device_connection_succeeded), text(setUp, R.id.tv_connect_status));
        String closed = setUp.getString(R.string.device_disconnected);
        // The 15 s deadline covers a look every 10 s with room to spare; the loop idles the looper
        // every 100 ms so that the screen's text can change.
        long end = System.currentTimeMillis() + 15_000;
        while (!text(setUp, R.id.tv_connect_status).equals(closed) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(closed, text(setUp, R.id.tv_connect_status));
        // Destroys the service at the end of the test.
        running.destroy();
    }

    @Test
    public void unbindingFromTheSettingsEmptiesTheList() throws Exception {
        bind("10001", "123456", "Door");
        MainActivity main = home(1);
        SetUpActivity setUp = settings(main, 0);
        setUp.findViewById(R.id.layout_unbind).performClick();
        // The unbind screen is built from the intent that settings started for a result.
        Activity unbind = next(setUp);
        unbind.findViewById(R.id.btn_unbind).performClick();
        confirm();
        waitForToast(unbind.getString(R.string.device_delete_success));
        // The server's binding list must be empty, not only the screen's list.
        assertEquals(0, server.bindings.size());
        waitForRows(main, 0);
    }

    @Test
    public void firmwareUpgradeAfterDeviceManagementRunsOverTheVodLinkToTheLatest() throws Exception {
        bind("10001", "123456", "Door");
        SetUpActivity setUp = settings(home(1), 0);
        // Device management is opened and left before the upgrade, so the upgrade is shown to work
        // after that screen has been visited.
        back(management(setUp));
        returnTo(setUp);
        setUp.findViewById(R.id.layout_firmware).performClick();
        // The wait accepts only a CustomDialog whose text is the upgrade warning, so an earlier
        // dialog cannot satisfy it.
        waitFor("the upgrade offer", () -> ShadowDialog.getLatestDialog() instanceof CustomDialog
                && setUp.getString(R.string.upgrade_warn).equals(((CustomDialog) ShadowDialog.getLatestDialog()).getContentText()));
        confirm();
        waitFor("the upgrade done", () -> setUp.getString(R.string.upgrade_complete).equals(((CustomDialog) ShadowDialog.getLatestDialog()).getContentText()));
        confirm();
        // Settings finishes with RESULT_OK once the upgrade is confirmed.
        assertEquals(Activity.RESULT_OK, shadowOf(setUp).getResultCode());

        SetUpActivity again = settings(home(1), 0);
        again.findViewById(R.id.layout_firmware).performClick();
        // On a fresh settings screen the same button now answers that the firmware is the latest,
        // which proves the upgrade reached the camera.
        waitForToast(again.getString(R.string.latest_version));
    }

    @Test
    public void alarmPushSwitchedOffStopsTheCamerasPushes() throws Exception {
        bind("10001", "123456", "Door");
        DeviceSetUpActivity manage = management(settings(home(1), 0));
        CheckBox push = manage.findViewById(R.id.bb_switch);
        // The switch starts checked only once the current push setting has arrived, so the test
        // waits for that before it clicks.
        waitFor("the push switch", push::isChecked);
        push.performClick();
        waitForToast(manage.getString(R.string.usercenter_set_success));

        JSONObject rung = post("/device/event", new JSONObject().fluentPut("did", "10001").fluentPut("password", "123456").fluentPut("type", "ALARM_BELL"));
        // With pushes off, a bell event for the camera sends no pushes.
        assertEquals(0, rung.getJSONArray("pushes").size());

        // With the cloud unreachable, the click that would turn pushes back on fails, and the
        // switch must fall back to unchecked.
        cloudUnreachable();
        push.performClick();
        waitForToast(manage.getString(R.string.setup_failed));
        assertEquals(false, push.isChecked());
    }

    @Test
    public void deviceOptionsAreSetOnTheCameraAndReadBack() throws Exception {
        bind("10001", "123456", "Door");
        SetUpActivity setUp = settings(home(1), 0);
        DeviceSetUpActivity manage = management(setUp);
        assertEquals(true, ((CheckBox) manage.findViewById(R.id.switch_detect)).isChecked());
        assertEquals(true, ((CheckBox) manage.findViewById(R.id.sb_en)).isChecked());
        // Each option shows the same success text, so a new toast is detected by the shown-toast
        // count growing, not by its text.
        for (int id : new int[]{R.id.cb_talkback, R.id.sb_en, R.id.switch_detect, R.id.sb_bf}) {
            int toasts = ShadowToast.shownToastCount();
            manage.findViewById(id).performClick();
            waitFor("the option set", () -> ShadowToast.shownToastCount() > toasts);
            assertEquals(manage.getString(R.string.usercenter_set_success), ShadowToast.getTextOfLatestToast());
        }
        back(manage);
        back(setUp);

        // Each of the four options was flipped once, so on reopening detect and sb_en read
        // unchecked and the other two read checked.
        DeviceSetUpActivity again = management(settings(home(1), 0));
        assertEquals(false, ((CheckBox) again.findViewById(R.id.switch_detect)).isChecked());
        assertEquals(true, ((CheckBox) again.findViewById(R.id.cb_talkback)).isChecked());
        assertEquals(false, ((CheckBox) again.findViewById(R.id.sb_en)).isChecked());
        assertEquals(true, ((CheckBox) again.findViewById(R.id.sb_bf)).isChecked());
    }

    @Test
    public void sdCardShowsItsUseAndFormats() throws Exception {
        MemoryActivity memory = sdCard();
        // The figures agree with each other: 12.00 G of 12.00 + 17.13 = 29.13 G is 41.2 %, the
        // gauge's text.
        waitFor("the card's use", () -> text(memory, R.id.tv_sd_all).equals("12.00G"));
        assertEquals(memory.getString(R.string.free), text(memory, R.id.tv_sd_state));
        assertEquals("17.13G", text(memory, R.id.tv_sd_remaining));
        assertEquals("41.2" + memory.getString(R.string.used), gauge(memory));

        memory.findViewById(R.id.bt_format).performClick();
        confirm();
        waitForToast(memory.getString(R.string.format_success));
        waitFor("the card's new use", () -> text(memory, R.id.tv_sd_all).equals("0.00G"));
        // After formatting, the 12.00 G joins the 17.13 G to give 29.13 G, and the gauge drops to
        // 0.0.
        assertEquals("29.13G", text(memory, R.id.tv_sd_remaining));
        assertEquals("0.0" + memory.getString(R.string.used), gauge(memory));
    }

    /** The text that the SD card screen's gauge draws. */
    private static String gauge(MemoryActivity memory) {
        // Drawing onto a bare Canvas lets the shadow canvas record the text calls, and the first
        // recorded text is the gauge's label.
        Canvas canvas = new Canvas();
        memory.findViewById(R.id.wave_progress_view).draw(canvas);
        return shadowOf(canvas).getDrawnTextEvent(0).text;
    }


    @Test
    public void reminderAndPirTimesAreSetAndReadBack() throws Exception {
        bind("10001", "123456", "Door");
        SetUpActivity setUp = settings(home(1), 0);
        DeviceSetUpActivity manage = management(setUp);
        manage.findViewById(R.id.layout_warn).performClick();
        WarnActivity warn = next(manage);
        warn.findViewById(R.id.warn_switch).performClick();
        waitForToast(warn.getString(R.string.usercenter_set_success));
        warn.findViewById(R.id.layout_warn_time).performClick();
        // Picks position 1 of the reminder time list, which reads back below as 1 minute.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        waitForToast(warn.getString(R.string.time_setting_successful));
        back(warn);
        manage.findViewById(R.id.layout_pir).performClick();
        PirActivity pir = next(manage);
        // an answer of another camera's firmware, without packet type and result, is passed by
        AppManager.getInstance(pir).OnBizNetAppNotify("123456", 0, "{\"nCmd\":8}".getBytes());
        shadowOf(Looper.getMainLooper()).idle();
        // 45 is typed as the own time of the PIR screen, and it reads back on the reminder screen
        // as 45s.
        customPirTime(pir, R.id.layout_warn_time, "45");
        waitForToast(pir.getString(R.string.time_setting_successful));
        back(pir);
        back(manage);
        back(setUp);

        manage = management(settings(home(1), 0));
        manage.findViewById(R.id.layout_warn).performClick();
        warn = next(manage);
        assertEquals(true, ((CheckBox) warn.findViewById(R.id.warn_switch)).isChecked());
        assertEquals("1" + warn.getString(R.string.minutes), text(warn, R.id.tv_warn_time));
        assertEquals("45s", text(warn, R.id.tv_pir_time));
    }

    @Test
    public void timesAndSensitivityOutOfRangeAreRefused() throws Exception {
        bind("10001", "123456", "Door");
        bind("10003", "888888", "Yard");
        SetUpActivity door = settings(home(2), 0);
        DeviceSetUpActivity manage = management(door);
        manage.findViewById(R.id.layout_pir).performClick();
        // The PIR and reminder screens are both built from starts made by the same management
        // screen, so both can be tried in turn.
        PirActivity pir = next(manage);
        manage.findViewById(R.id.layout_warn).performClick();
        WarnActivity warn = next(manage);
        String refused = pir.getString(R.string.detection_time_over_zero);
        // Zero, 301 and a number too large for an int must each be refused with the same toast.
        for (String time : new String[]{"0", "301", "99999999999"}) {
            customPirTime(pir, R.id.layout_warn_time, time);
            assertEquals(refused, ShadowToast.getTextOfLatestToast());
            customPirTime(warn, R.id.layout_pir, time);
            assertEquals(refused, ShadowToast.getTextOfLatestToast());
        }
        // After all refusals both screens still show their earlier 10s.
        assertEquals("10s", text(pir, R.id.tv_warn_time));
        assertEquals("10s", text(warn, R.id.tv_pir_time));
        back(warn);
        back(pir);
        back(manage);
        back(door);

        // The second row is camera 10003, whose reminder screen offers a sensitivity setting.
        manage = management(settings(home(2), 1));
        manage.findViewById(R.id.layout_warn).performClick();
        WarnActivity gun = next(manage);
        sensitivity(gun, "101");
        // 101 is refused with the within-100 message, while 70 is accepted and shown.
        assertEquals(gun.getString(R.string.please_enter_sensitivity_within_100), ShadowToast.getTextOfLatestToast());
        sensitivity(gun, "70");
        waitFor("the sensitivity set", () -> text(gun, R.id.tv_sensitivity).equals("70"));
    }

    private static void sensitivity(WarnActivity gun, String value) {
        gun.findViewById(R.id.layout_sensitivity).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et)).setText(value);
        confirm();
    }

    /** Picks the last (own time) entry of the PIR time list and types the time. */
    private static void customPirTime(Activity screen, int row, String time) {
        screen.findViewById(row).performClick();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The own-time entry is the list's last one, so its position is count minus one whatever
        // the list's length.
        items.performItemClick(null, items.getCount() - 1, 0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et)).setText(time);
        confirm();
        // Idles the looper so that the refusal toast or the request's answer is shown before the
        // caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
