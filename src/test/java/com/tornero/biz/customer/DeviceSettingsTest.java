package com.tornero.biz.customer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.tornero.biz.customer.activities.MainActivity;
import com.tornero.biz.customer.activities.SetUpActivity;
import com.tornero.biz.customer.service.AppRunningService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;

/** The settings of a bound camera, reached from the device list's gear. */
public class DeviceSettingsTest extends CameraTestBase {

    @Test
    public void settingsShowFirmwareAndRenameReachesTheList() throws Exception {
        bind("10001", "123456", "Door");
        MainActivity main = deviceList();
        SetUpActivity setUp = settings(main);
        waitFor("the link", () -> text(setUp, R.id.tv_connect_status).equals(setUp.getString(R.string.device_connection_succeeded)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the firmware version", () -> text(setUp, R.id.tv_firmware_name).equals("(V2.0.3)"));

        setUp.findViewById(R.id.layout_device_name).performClick();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_device_name)).setText("Front door");
        dialog.findViewById(R.id.bt_ok).performClick();
        waitForToast(setUp.getString(R.string.modify_success));
        assertEquals("Front door", text(setUp, R.id.tv_device_name));
        RecyclerView list = main.findViewById(R.id.recycler_view);
        waitFor("the list's new name", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.tv_item_devname)).getText().toString().equals("Front door");
        });
    }

    @Test
    public void afterBootTheLinkClosesOnceTheAppStaysInTheBackground() throws Exception {
        bind("10001", "123456", "Door");
        SetUpActivity setUp = settings(deviceList());
        waitFor("the link", () -> text(setUp, R.id.tv_connect_status).equals(setUp.getString(R.string.device_connection_succeeded)));

        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AppRunningService.class.getName(), service.getComponent().getClassName());
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        Robolectric.buildService(AppRunningService.class, service).create().startCommand(0, 1);

        // The service looks every 10 s and closes the link at the second look in the background.
        String closed = setUp.getString(R.string.device_disconnected);
        long end = System.currentTimeMillis() + 15_000;
        while (!text(setUp, R.id.tv_connect_status).equals(closed) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(closed, text(setUp, R.id.tv_connect_status));
    }
}
