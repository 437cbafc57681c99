/*
 * Covers the cloud plan screen reached from a camera's settings. openSettings builds the settings
 * screen and waits until the process-wide AppManager reports a connection. openPlan builds the
 * plan screen and waits for its start-time text. The first test follows the path from the home
 * list: it reads days left and counts, turns recording off and sees that change on the server, the
 * settings row and the list icon, then clears all files. The second drives the settings and plan
 * screens from intents, whose isAdmin and cloudSwitch extras decide what the cloud row does for an
 * admin and a guest.
 */
package com.tornero.biz.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.tornero.biz.customer.activities.CloudBuyActivity;
import com.tornero.biz.customer.activities.CloudStorageActivity;
import com.tornero.biz.customer.activities.MainActivity;
import com.tornero.biz.customer.activities.SetUpActivity;
import com.tornero.biz.customer.http.AppManager;
import com.tornero.biz.customer.widget.CircleBarView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 34: a camera's cloud plan, from the cloud row of its settings. */
public class CloudPlanTest extends CloudTestBase {

    private static SetUpActivity openSettings(Intent intent) {
        SetUpActivity setUp = Robolectric.buildActivity(SetUpActivity.class, intent).setup().get();
        // The wait is on the shared connection flag, not on a view of this screen.
        waitFor("the camera connected", () -> AppManager.getInstance(setUp).isConnect());
        return setUp;
    }

    private static Intent settingsOf(String did, String pwd, int isAdmin, int cloudSwitch) {
        // devNum is a String in this intent, and type is fixed at 1.
        return new Intent(RuntimeEnvironment.getApplication(), SetUpActivity.class).putExtra("devNum", did)
                .putExtra("devPwd", pwd).putExtra("isAdmin", isAdmin).putExtra("cloudSwitch", cloudSwitch).putExtra("type", 1);
    }

    private static CloudStorageActivity openPlan(Intent intent) {
        CloudStorageActivity plan = Robolectric.buildActivity(CloudStorageActivity.class, intent).setup().get();
        // The start-time text stays empty until the plan answer has been shown.
        waitFor("the plan", () -> !text(plan, R.id.tv_cloudStartTime).isEmpty());
        return plan;
    }

    @Test
    public void seeDaysLeftSwitchRecordingOffAndClearAll() throws Exception {
        signInOwner();
        // With 10 passed to markPaid, the checks below expect 20 days left of 30.
        markPaid(buyUnpaid("10001", "123456", 2), 10);
        // One ring gives one cloud photo, shown as "1".
        ring("10001", "123456");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView devices = main.findViewById(R.id.recycler_view);
        waitFor("the device list", () -> devices.getAdapter() != null && devices.getAdapter().getItemCount() == 1);
        settle();
        tap(devices.getChildAt(0).findViewById(R.id.layout_setup));
        // The gear starts settings for a result, so the intent comes from
        // getNextStartedActivityForResult.
        SetUpActivity setUp = openSettings(shadowOf(main).getNextStartedActivityForResult().intent);
        assertEquals(main.getString(R.string.cloud_status_open), text(setUp, R.id.tv_cloud_status));
        setUp.findViewById(R.id.layout_cloud_storage).performClick();
        CloudStorageActivity plan = openPlan(lastStarted(setUp));
        assertEquals("1", text(plan, R.id.tv_pic));
        assertEquals(main.getString(R.string.storage_time, 20), text(plan, R.id.tv_cloudStartTime));
        assertEquals(main.getString(R.string.storage_picture_video), text(plan, R.id.tv_cloud_type));
        assertFalse(((CircleBarView) plan.findViewById(R.id.cbv_remain)).isFinish()); // 20 of 30 days

        // Tapping the switch row sends the change. Success shows usercenter_set_success, unchecks
        // the box and sets the camera's cloudOn to false on the server.
        plan.findViewById(R.id.rl_cloud_switch).performClick();
        waitForToast(R.string.usercenter_set_success);
        assertFalse(((CheckBox) plan.findViewById(R.id.cb_cloud_status)).isChecked());
        synchronized (server) {
            assertFalse(server.cameras.get("10001").getBooleanValue("cloudOn"));
        }
        // settle lets the still-open settings screen and home list show the closed state.
        settle();
        assertEquals(main.getString(R.string.cloud_status_closed), text(setUp, R.id.tv_cloud_status));
        ImageView icon = devices.getChildAt(0).findViewById(R.id.iv_cloud);
        // getCreatedFromResId checks which mipmap the list row's cloud icon was made from.
        assertEquals(R.mipmap.ic_cloud_closed_white, shadowOf(icon.getDrawable()).getCreatedFromResId());

        plan.findViewById(R.id.layout_clean_file).performClick();
        // Confirming the clean dialog empties the plan's counts and the server's files.
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        waitForToast(R.string.clean_success);
        assertEquals("0", text(plan, R.id.tv_pic));
        assertEquals("0", text(plan, R.id.tv_video));
        assertEquals(0, cloudFiles("10001"));
    }

    @Test
    public void theCloudRowFollowsTheAdminAndThePlan() throws Exception {
        signInOwner();
        shareWithGuest();

        // With no plan (cloudSwitch 0), an admin tapping the row is sent to the buy screen.
        SetUpActivity setUp = openSettings(settingsOf("10001", "123456", 1, 0)); // no plan: the admin buys one
        setUp.findViewById(R.id.layout_cloud_storage).performClick();
        assertEquals(CloudBuyActivity.class.getName(), lastStarted(setUp).getComponent().getClassName());
        markPaid(buyUnpaid("10001", "123456", 2), 31);
        // The same extras with cloudSwitch 1 are retargeted at the plan screen. The plan paid with
        // 31 shows 0 days left.
        CloudStorageActivity plan = openPlan(settingsOf("10001", "123456", 1, 1).setClass(setUp, CloudStorageActivity.class));
        assertEquals(plan.getString(R.string.storage_time, 0), text(plan, R.id.tv_cloudStartTime));
        plan.findViewById(R.id.rl_cloud_switch).performClick();
        // Recording cannot be switched on an expired plan.
        waitForToast(R.string.device_cloud_expired);

        signIn("guest@example.com", "abc12345");
        // As a guest (isAdmin 0) with cloudSwitch 2, the row only shows
        // device_cloud_expired_admin.
        setUp = openSettings(settingsOf("10001", "123456", 0, 2));
        setUp.findViewById(R.id.layout_cloud_storage).performClick();
        waitForToast(R.string.device_cloud_expired_admin);
        // With cloudSwitch 3 the guest sees the plan screen, but the switch and clean rows are
        // hidden, and upgrade starts no screen.
        plan = openPlan(settingsOf("10001", "123456", 0, 3).setClass(setUp, CloudStorageActivity.class));
        assertEquals(View.GONE, plan.findViewById(R.id.rl_cloud_switch).getVisibility());
        assertEquals(View.GONE, plan.findViewById(R.id.layout_clean_file).getVisibility());
        plan.findViewById(R.id.layout_cloud_upgrade).performClick();
        assertEquals(null, lastStarted(plan));
    }
}
