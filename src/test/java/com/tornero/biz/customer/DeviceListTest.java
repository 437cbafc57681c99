/*
 * Each test drives the real screens against the test server: it creates and signs in an account,
 * binds cameras on the server, builds the splash or MainActivity with Robolectric, and waits for
 * the list's rows before reading their views. Server state (bills, online flags, bindings) is read
 * or changed inside synchronized (server), the same lock the shared helpers take.
 */
package com.tornero.biz.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.activities.MainActivity;
import com.tornero.biz.customer.activities.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** Jobs 1, 12 and 18: the splash opens the device list, the list's rows, removing a camera. */
public class DeviceListTest extends DevicesTestBase {

    @Test
    public void splashOpensTheDeviceListWhenSignedIn() throws Exception {
        newAccount(ADMIN);
        bind("10001", "123456", "Front door");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Advances the main looper by 1.5 s so that work the splash posts with a delay gets to run
        // before the started screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The intent the splash started is used to build the home screen, so the list is shown as
        // the splash opens it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitForRows(main, 1);
        assertEquals("Front door", text(row(main, 0), R.id.tv_item_devname));
    }

    @Test
    public void rowsShowStateCloudAndUnreadAndFollowTheCloud() throws Exception {
        newAccount(ADMIN);
        bind("10001", "123456", "Front door");
        bind("10002", "666666", "Hall");
        // One bell event for 10001 gives the unread count of 1 that its badge shows below; 10002
        // gets none, so its badge stays hidden.
        post("/device/event", new JSONObject().fluentPut("did", "10001").fluentPut("password", "123456").fluentPut("type", "ALARM_BELL"));
        synchronized (server) {
            // A PAID 30-day bill created now covers only 10001, so only the door's row shows the
            // cloud icon.
            server.bills.put(1, new JSONObject().fluentPut("billId", 1).fluentPut("did", "10001").fluentPut("payStatus", "PAID")
                    .fluentPut("days", 30).fluentPut("createTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        waitForRows(main, 2);
        View door = row(main, 0), hall = row(main, 1);
        // The rows' states arrive after the rows themselves, so the test waits for the text
        // instead of asserting it at once.
        waitFor("both online", () -> text(door, R.id.tv_item_devstate).equals("Online") && text(hall, R.id.tv_item_devstate).equals("Online"));
        assertEquals(View.VISIBLE, door.findViewById(R.id.iv_cloud).getVisibility());
        assertEquals(View.GONE, hall.findViewById(R.id.iv_cloud).getVisibility());
        assertEquals("1", badge(main, 0).getText().toString());
        assertEquals(View.VISIBLE, badge(main, 0).getVisibility());
        assertEquals(View.GONE, badge(main, 1).getVisibility());

        // cameras bound elsewhere show after a pull on the list, in their state of the data file (10003 asleep, 10004 off)
        bind("10003", "888888", "Garden");
        bind("10004", "111111", "Shed");
        // Scrolls the list back to position 0, because pull starts its drag from the list's top.
        row(main, 0);
        pull(main.findViewById(R.id.content));
        waitForRows(main, 4);
        assertEquals("Garden", text(row(main, 2), R.id.tv_item_devname));
        // The device count sits outside the list, so it is looked up from the window's content
        // root.
        assertEquals("4 devices", text(main.findViewById(android.R.id.content), R.id.tv_device_count));
        waitFor("their states", () -> text(row(main, 2), R.id.tv_item_devstate).equals("Sleeping")
                && text(row(main, 3), R.id.tv_item_devstate).equals("Offline"));

        // the cloud reports the door offline: coming back to the app asks it again
        synchronized (server) {
            server.cameras.get("10001").put("online", 0);
        }
        // A pause and resume stands in for leaving and reopening the app, which makes the list ask
        // the cloud for states again.
        controller.pause().resume();
        waitFor("the new state", () -> text(row(main, 0), R.id.tv_item_devstate).equals("Offline"));
    }

    @Test
    public void longPressRemovesTheCamera() throws Exception {
        newAccount(ADMIN);
        bind("10001", "123456", "Front door");
        bind("10002", "666666", "Hall");
        MainActivity main = home(2);
        // The long press goes to the row's image, not the row itself, and resets the last-tap time
        // first so it is not refused as a quick repeat.
        longPress(row(main, 0).findViewById(R.id.iv_item_goodspre));
        confirm();
        waitForRows(main, 1);
        assertEquals("Hall", text(row(main, 0), R.id.tv_item_devname));
        synchronized (server) {
            // Checks the server's side as well: no binding for 10001 may remain, not just no row
            // on screen.
            assertTrue(server.bindings.stream().noneMatch(b -> b.getString("did").equals("10001")));
        }
        // it stays gone after a refresh
        tap(main.findViewById(R.id.ib_sync));
        // After the refresh the count must still be 1, which proves that the row was not only
        // removed from the screen.
        waitForRows(main, 1);
    }

    private static TextView badge(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // The badge is a private field of the row's view holder, so it is read by reflection under
        // the name badgeView.
        return ReflectionHelpers.getField(list.getChildViewHolder(row(main, position)), "badgeView");
    }

    /** Drags the list (scrolled to its top) down by 300 px and lets go. */
    private static void pull(View view) {
        // All events share one timestamp as both down and event time; the drag is what matters,
        // not its speed.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // Moves run from y 100 to 350 in steps of 50, six moves in all, so from the down at 50 the
        // finger travels 300 px.
        for (int y = 100; y <= 350; y += 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 350, 0));
    }
}
