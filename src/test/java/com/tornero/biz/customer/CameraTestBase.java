package com.tornero.biz.customer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.activities.DeviceSetUpActivity;
import com.tornero.biz.customer.activities.MainActivity;
import com.tornero.biz.customer.activities.MemoryActivity;
import com.tornero.biz.customer.activities.SetUpActivity;
import com.tornero.biz.customer.http.AppManager;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.QMUIDisplayHelper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/** Tests with a signed-in account and the camera stand-in: opening the next screen, dialogs, binding. */
public abstract class CameraTestBase extends ServerTestBase {
    protected static final String ACCOUNT = "13800000001";
    private static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    @Before
    public void signedIn() throws Exception {
        // The SDK bridge is one per process: a link left up by an earlier test is not this test's.
        AppManager.getInstance(RuntimeEnvironment.getApplication()).setConnect(false);
        screens.clear();
        // So is the time of the last tap, which an earlier test's clock may have set ahead of this one's.
        ReflectionHelpers.setStaticField(QMUIDisplayHelper.class, "lastClickTime", Long.MIN_VALUE / 2);
        register(ACCOUNT, "abc12345");
        signIn(ACCOUNT, "abc12345");
    }

    /** Binds a camera to the account as the app's add screen does. */
    protected void bind(String did, String pwd, String name) {
        JSONObject body = new JSONObject().fluentPut("did", did).fluentPut("password", pwd).fluentPut("name", name);
        String answer = DiicipHttp.getInstance().getNormalService()
                .addDev(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()))
                .toBlocking().first();
        assertEquals(answer, 0, (int) JSON.parseObject(answer).getInteger("code"));
    }

    /** The device list (home screen) once it shows the account's cameras. */
    protected static MainActivity deviceList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        waitFor("the device list", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return list.getChildCount() > 0;
        });
        return main;
    }

    /** The first row's gear: the camera's settings, as the list opens them. */
    protected static SetUpActivity settings(MainActivity main) throws Exception {
        return settings(main, 0);
    }

    protected static SetUpActivity settings(MainActivity main, int row) throws Exception {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        list.getChildAt(row).findViewById(R.id.layout_setup).performClick();
        return next(main);
    }

    /** The settings' device management row, once the camera's link and base info are there. */
    protected static DeviceSetUpActivity management(SetUpActivity setUp) throws Exception {
        waitFor("the link", () -> text(setUp, R.id.tv_connect_status).equals(setUp.getString(R.string.device_connection_succeeded)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the base info", () -> text(setUp, R.id.tv_firmware_name).startsWith("("));
        setUp.findViewById(R.id.layout_device_manage).performClick();
        return next(setUp);
    }

    /** The SD card screen of a bound doorbell, from its settings' device management. */
    protected MemoryActivity sdCard() throws Exception {
        bind("10001", "123456", "Door");
        DeviceSetUpActivity manage = management(settings(deviceList()));
        manage.findViewById(R.id.layout_memory).performClick();
        waitFor("the card's status", () -> shadowOf(manage).peekNextStartedActivity() != null);
        return next(manage);
    }

    /** Builds, as the system would, the screen that the given one started last. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<T> screen = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        screens.put(screen.get(), screen);
        return screen.setup().get();
    }

    /** The user leaves the screen with Back; the system then destroys it. */
    protected static void back(Activity screen) {
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor("the screen to close", screen::isFinishing);
        screens.remove(screen).pause().stop().destroy();
    }

    /** Hands the screen's result back to the one that started it for a result. */
    protected static void returnResult(Activity from, Activity to) {
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent,
                shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Presses OK on the app's own dialog (CustomDialog) shown last. */
    protected static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
    }

    protected static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }
}
