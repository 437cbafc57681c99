/*
 * Drives two ways to a camera's stored files: the SD card screen's video and picture lists, each
 * opened for a chosen day, and the live view's recordings screen. Both ways pick yesterday, then
 * poll while moving the main looper's clock until rows appear. They check that the first row's
 * path is /store/, then the day as yyyyMMdd, then nine digits and .mp4, and that tapping it logs a
 * BizPlayer line ending in "plays" and that path. The helpers find the calendar's day cell by
 * walking the whole view tree, and both lists on the card screen are read from the same rv_pic
 * view.
 */
package com.tornero.biz.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.tornero.biz.customer.activities.ControlExActivity;
import com.tornero.biz.customer.activities.MainActivity;
import com.tornero.biz.customer.activities.MemoryActivity;
import com.tornero.biz.customer.activities.VodActivity;
import com.tornero.biz.customer.utils.AppConsts;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

/** The SD card's recordings and pictures by date, from the card's screen in the device settings. */
public class SdPlaybackTest extends CameraTestBase {

    @Test
    public void aDaysRecordingsPlayAndItsPicturesAreSavedToTheGallery() throws Exception {
        MemoryActivity memory = sdCard();

        // The video list needs a day before it fills; pickYesterday returns the day string that
        // every path in it must contain.
        memory.findViewById(R.id.bt_vod_video).performClick();
        String day = pickYesterday(memory);
        RecyclerView videos = firstRow(memory);
        String path = ((TextView) videos.getChildAt(0).findViewById(R.id.tv_item_wifi_name)).getText().toString();
        // The path is the assertion's message, so a mismatch shows it; the pattern wants exactly
        // nine digits before .mp4.
        assertTrue(path, path.matches("/store/" + day + "/\\d{9}\\.mp4"));
        tap(videos.getChildAt(0));
        // Playback is checked through the player's log rather than frames, and the row's full path
        // must end the log line.
        assertTrue(ShadowLog.getLogsForTag("BizPlayer").stream().anyMatch(l -> l.msg.endsWith("plays " + path)));
        assertTrue(memory.findViewById(R.id.surfaceView).isShown());

        // Back leaves the player but stays on the same MemoryActivity, so the picture list is
        // reached from this screen object.
        memory.onBackPressed();
        memory.findViewById(R.id.bt_vod_pic).performClick();
        pickYesterday(memory);
        firstRow(memory).getChildAt(0).performClick();
        ImageView picture = memory.findViewById(R.id.iv_pic);
        // The picture arrives after the click, so this polls until the view is shown and holds a
        // drawable.
        waitFor("the picture", () -> picture.isShown() && picture.getDrawable() != null);
        memory.findViewById(R.id.tv_save).performClick();
        File[] saved = new File(AppConsts.CAPTURE_PATH).listFiles();
        // Saving leaves exactly one entry under CAPTURE_PATH, and that entry must hold exactly one
        // file.
        assertEquals(1, saved.length);
        assertEquals(1, saved[0].list().length);

        memory.onBackPressed();
        memory.findViewById(R.id.bt_format).performClick();
        confirm();
        // Formatting needs the confirmation dialog answered; the success toast is the only sign
        // waited for.
        waitForToast(memory.getString(R.string.format_success));
    }

    @Test
    public void liveViewsRecordingsListADayAndPlay() throws Exception {
        // The permission is granted on the application, so every activity started after this line
        // sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One bound camera gives the home list the single row that row(main, 0) reads.
        bind("10001", "123456", "Door");
        MainActivity main = home(1);
        tap(row(main, 0).findViewById(R.id.iv_item_goodspre));
        ControlExActivity live = next(main);
        live.findViewById(R.id.bt_vod).performClick();
        VodActivity vod = next(live);

        vod.findViewById(R.id.bt_choose_date).performClick();
        // Calendar months are zero-based, as DatePicker.updateDate expects, so the fields pass
        // over unchanged.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        ((DatePicker) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.datePicker))
                .updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        RecyclerView list = vod.findViewById(R.id.recyclerView);
        waitFor("the day's recordings", () -> {
            // Each poll also moves the main looper's clock on by 20 ms, so delayed work posted by
            // the screen runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return list.getChildCount() > 0;
        });
        // The day must hold three recordings; only the first is checked in detail.
        assertEquals(3, list.getAdapter().getItemCount());
        String path = ((TextView) list.getChildAt(0).findViewById(R.id.tv_item_wifi_name)).getText().toString();
        // %tY%<tm%<td prints the same Calendar as a four-digit year, two-digit month and two-digit
        // day, because < reuses the previous argument.
        assertTrue(path, path.matches(String.format("/store/%tY%<tm%<td/\\d{9}\\.mp4", yesterday)));
        list.getChildAt(0).performClick();
        assertTrue(ShadowLog.getLogsForTag("BizPlayer").stream().anyMatch(l -> l.msg.endsWith("plays " + path)));
    }

    /** Taps yesterday in the calendar of the files screen shown; returns the day as yyyyMMdd. */
    private static String pickYesterday(Activity screen) {
        // 100 ms of looper time lets the calendar build its day cells before the tree is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // If no enabled cell matches, dayView returns null and this call throws
        // NullPointerException.
        dayView(screen.getWindow().getDecorView(), CalendarDay.from(yesterday)).performClick();
        return String.format("%tY%<tm%<td", yesterday);
    }

    private static View dayView(View view, CalendarDay day) {
        // Day cells are enabled CheckedTextViews whose getDate, called by reflection, must equal
        // the wanted CalendarDay; disabled cells are passed over.
        if (view instanceof CheckedTextView && view.isEnabled() && day.equals(ReflectionHelpers.callInstanceMethod(view, "getDate"))) {
            return view;
        }
        // The instanceof test runs on each pass, so a leaf view ends the loop at once and null is
        // returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = dayView(((ViewGroup) view).getChildAt(i), day);
            if (found != null) return found;
        }
        return null;
    }

    private static RecyclerView firstRow(Activity screen) {
        // The video list and the picture list both use rv_pic, so this helper serves both.
        RecyclerView list = screen.findViewById(R.id.rv_pic);
        waitFor("the day's files", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return list.getChildCount() > 0;
        });
        return list;
    }
}
