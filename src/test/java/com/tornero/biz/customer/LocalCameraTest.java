/*
 * Walks the three ways of adding a camera from BindDeviceActivity: LAN search, 2.4 GHz Wi-Fi
 * set-up by QR code, and direct connect. Each screen is built from the intent its parent started,
 * through next. In the bind flows, giveResult hands results back from the innermost screen outward
 * until BindDeviceActivity finishes. Cameras, their passwords and the bindings made are read from
 * the server object. The phone's Wi-Fi comes from a shadow WifiInfo whose SSID the test sets.
 */
package com.tornero.biz.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;

import com.tornero.biz.customer.activities.BindDeviceActivity;
import com.tornero.biz.customer.activities.ControlExActivity;
import com.tornero.biz.customer.entities.DeviceInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Adding a camera: found on the LAN, put on Wi-Fi by QR code, or opened directly without binding. */
public class LocalCameraTest extends CameraTestBase {

    @Test
    public void lanSearchBindsTheCameraPicked() throws Exception {
        BindDeviceActivity bind = open(BindDeviceActivity.class);
        bind.findViewById(R.id.layout_search).performClick();
        Activity search = next(bind);
        assertEquals(Arrays.asList("10001", "10002", "10003"), camerasFound()); // 10004 is off
        pickFirstCameraFound();

        // The search screen finishes once the bind is done, so its isFinishing marks the point
        // where server.bindings can be read.
        waitFor("the binding", search::isFinishing);
        assertEquals("10001", server.bindings.get(0).getString("did"));
        assertEquals(ADMIN, server.bindings.get(0).getString("account"));
        // Hands the search screen's result to BindDeviceActivity, which then finishes with the
        // chosen DeviceInfo as its own result.
        giveResult(bind, search);
        assertTrue(bind.isFinishing());
        assertEquals("10001", ((DeviceInfo) shadowOf(bind).getResultIntent().getSerializableExtra("DeviceInfo")).getDid());
    }

    @Test
    public void wifiSetUpShowsTheCodeThenBindsTheCameraOnThatWifi() throws Exception {
        BindDeviceActivity bind = open(BindDeviceActivity.class);
        Activity pre = preConfig(bind);
        Activity config = next(pre);
        enterWifi(config, "Home");
        Activity barcode = next(config);
        assertTrue(((ImageView) barcode.findViewById(R.id.iv_qrcode)).getDrawable() != null);

        // Sets the phone's connection to SSID Home, the network typed into the set-up form, before
        // moving on to the search.
        onWifi("Home");
        barcode.findViewById(R.id.bt_next_step).performClick();
        Activity search = next(barcode);
        pickFirstCameraFound();
        Activity add = next(search);
        String did = text(add, R.id.add_guid);
        ((EditText) add.findViewById(R.id.add_gupwd)).setText(password(did));
        add.findViewById(R.id.add_dev).performClick();

        waitFor("the binding", add::isFinishing);
        assertEquals(did, server.bindings.get(0).getString("did"));
        // Results go back innermost first, the reverse of the order the screens opened. Each
        // parent gets its child's result before passing its own on, and bind finishing at the end
        // shows the chain reached the top.
        giveResult(search, add);
        giveResult(barcode, search);
        giveResult(config, barcode);
        giveResult(pre, config);
        giveResult(bind, pre);
        assertTrue(bind.isFinishing());
    }

    @Test
    public void wifiOfFiveGigahertzIsRefusedInTheTwoPointFourSetUp() throws Exception {
        Activity config = next(preConfig(open(BindDeviceActivity.class)));
        // A _5g SSID is refused in the 2.4 GHz flow with a toast, and no next screen is started.
        enterWifi(config, "Home_5g");
        assertEquals(config.getString(R.string.please_enter_wifi_available), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(config).getNextStartedActivity());
    }

    @Test
    public void directConnectOpensLiveViewOfTheCamera() throws Exception {
        ControlExActivity live = directConnect("10002", "666666");
        String connected = live.getString(R.string.device_connection_succeeded);
        waitFor("the link", () -> text(live, R.id.tv_status).endsWith(connected));
        // Direct connect opens live view without adding any binding on the server.
        assertTrue(server.bindings.isEmpty());
        back(live);

        // 10004 is off in the data file
        ControlExActivity off = directConnect("10004", "111111");
        String notOnline = off.getString(R.string.Device_not_online);
        waitFor("not online", () -> text(off, R.id.tv_status).endsWith(notOnline));
    }

    /**
     * Opens a fresh BindDeviceActivity and enters did and password on the direct-connect screen.
     * Returns the live-view activity that its add button starts.
     */
    private static ControlExActivity directConnect(String did, String password) throws Exception {
        BindDeviceActivity bind = open(BindDeviceActivity.class);
        bind.findViewById(R.id.layout_direct_connect).performClick();
        Activity direct = next(bind);
        ((EditText) direct.findViewById(R.id.add_guid)).setText(did);
        ((EditText) direct.findViewById(R.id.add_gupwd)).setText(password);
        direct.findViewById(R.id.add_dev).performClick();
        return next(direct);
    }

    /** The 2.4 GHz Wi-Fi set-up row, then its first screen's Next. */
    private static Activity preConfig(Activity bind) throws Exception {
        bind.findViewById(R.id.layout_pre_config).performClick();
        Activity pre = next(bind);
        pre.findViewById(R.id.bt_next_step).performClick();
        return pre;
    }

    private static void enterWifi(Activity config, String ssid) {
        ((EditText) config.findViewById(R.id.wifi_name)).setText(ssid);
        ((EditText) config.findViewById(R.id.wifi_pwd)).setText("secret99");
        // Submits the form. The password is fixed at secret99, so only the SSID differs between
        // tests.
        config.findViewById(R.id.iv_next_stop).performClick();
    }

    /** The ids the search lists, once the camera stand-in has answered. */
    private static List<String> camerasFound() throws InterruptedException {
        // Once the dialog shows, a 0.5 s real-time sleep lets work on other threads post to the
        // main looper. idle then runs what was posted before the list is read.
        waitFor("the cameras found", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.recyclerView);
        List<String> ids = new ArrayList<>();
        // The dialog's list is never laid out here, so each position is bound into a freshly
        // created holder of view type 0 and its tv_did read. The ids keep adapter order.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, i);
            ids.add(text(row.itemView, R.id.tv_did));
        }
        return ids;
    }

    private static void pickFirstCameraFound() {
        waitFor("the cameras found", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Presses the dialog's positive button. In lanSearchBindsTheCameraPicked the camera then
        // bound is 10001, the first id listed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T open(Class<T> screen) {
        // setup drives the activity through create, start, resume and visible before it is
        // returned.
        return org.robolectric.Robolectric.buildActivity(screen).setup().get();
    }

    private static void onWifi(String ssid) {
        // Gives WifiManager a connection whose SSID is the one passed, so app code reading the
        // current network sees it.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    private String password(String did) {
        // Locks server while reading its camera map, as MediaTest does when it changes that map.
        synchronized (server) {
            return server.cameras.get(did).getString("password");
        }
    }
}
