package com.tornero.biz.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.tornero.biz.customer.activities.DeviceSetUpActivity;
import com.tornero.biz.customer.activities.MainActivity;
import com.tornero.biz.customer.activities.MemoryActivity;
import com.tornero.biz.customer.activities.SetUpActivity;
import com.tornero.biz.customer.http.AppManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Tests of a signed-in account with the camera stand-in: its settings screens, the next screen, Back. */
public abstract class CameraTestBase extends DevicesTestBase {
    private static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    @Before
    public void signedIn() throws Exception {
        // The SDK bridge is one per process: a link left up by an earlier test is not this test's.
        AppManager.getInstance(RuntimeEnvironment.getApplication()).setConnect(false);
        screens.clear();
        newAccount(ADMIN);
    }

    /** The gear of the list's row: the camera's settings, as the list opens them. */
    protected static SetUpActivity settings(MainActivity main, int row) throws Exception {
        tap(row(main, row).findViewById(R.id.layout_setup));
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
    protected static MemoryActivity sdCard() throws Exception {
        bind("10001", "123456", "Door");
        DeviceSetUpActivity manage = management(settings(home(1), 0));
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

    /** The user is back on a screen that another one covered. */
    protected static void returnTo(Activity screen) {
        screens.get(screen).pause().stop().restart().start().resume();
    }
}
