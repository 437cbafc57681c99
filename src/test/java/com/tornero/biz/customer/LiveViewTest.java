/*
 * Drives live view of a bound camera, opened from the home list, and checks each command by what
 * the app reports. The link shows in the status line, talk in the BizPlayer log tag, and the
 * clock, time zone, time format, network time and SD card commands in the JSON shown in tv_log.
 * Each command is followed by a wait on its answer before the next is sent.
 */
package com.tornero.biz.customer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import com.tornero.biz.customer.activities.ControlExActivity;
import com.tornero.biz.customer.activities.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Live view of a bound camera: talk, its clock and its SD card from the command buttons. */
public class LiveViewTest extends CameraTestBase {

    @Test
    public void liveViewTalksAndShowsTheCamerasAnswers() throws Exception {
        // Granting storage and microphone up front makes the app's checks for these permissions
        // pass, so no request dialog interrupts the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        bind("10001", "123456", "Door");
        MainActivity main = home(1);
        tap(row(main, 0).findViewById(R.id.iv_item_goodspre));
        ControlExActivity live = next(main);
        String connected = live.getString(R.string.device_connection_succeeded);
        waitFor("the link", () -> text(live, R.id.tv_status).endsWith(connected));

        live.findViewById(R.id.bt_talk).performClick();
        View talk = live.findViewById(R.id.tv_record);
        assertTrue(talk.isShown());
        // Talk is press-and-hold: ACTION_DOWN starts it, and ACTION_UP ends it only after the log
        // shows the camera received audio.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor("the camera hearing", () -> ShadowLog.getLogsForTag("BizPlayer").stream().anyMatch(l -> l.msg.contains("received")));
        talk.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));

        live.findViewById(R.id.bt_time_set).performClick();
        waitFor("the clock set", () -> text(live, R.id.tv_log).contains("\"nPacketType\":2,\"result\":1"));
        live.findViewById(R.id.bt_time_zone).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 6, 6);
        waitFor("the zone set", () -> text(live, R.id.tv_log).contains("\"nTimeZone\":-5"));
        live.findViewById(R.id.bt_time_format).performClick();
        waitFor("the format set", () -> text(live, R.id.tv_log).contains("\"nTimeFormat\":1"));
        live.findViewById(R.id.bt_sntp).performClick();
        waitFor("network time on", () -> text(live, R.id.tv_log).contains("\"nPacketType\":5,\"result\":1"));
        live.findViewById(R.id.bt_time_get).performClick();
        // (?s) lets . cross newlines in the log. [^}]* keeps the match inside the data object of
        // the packet type 1 reply, so the zone must come from the clock read and not from an
        // earlier line.
        waitFor("the clock read in West 5", () -> text(live, R.id.tv_log).matches("(?s).*\"nPacketType\":1,\"result\":1,\"data\":\\{[^}]*\"nTimeZone\":-5.*"));
        live.findViewById(R.id.bt_sd_format).performClick();
        waitFor("the card formatted", () -> text(live, R.id.tv_log).contains("\"nUsedSize\":0"));
    }
}
