package com.tornero.biz.customer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tornero.biz.customer.activities.MainActivity;
import com.tornero.biz.customer.utils.QMUIDisplayHelper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Helpers of the device list tests: the home screen, its rows, dialogs and screen results. */
public abstract class DevicesTestBase extends ServerTestBase {
    protected static final String ADMIN = "13800000001";
    protected static final String FRIEND = "13800000002";
    protected static final String PWD = "abc12345";

    /** A new account, signed in. */
    protected void newAccount(String account) throws Exception {
        register(account, PWD);
        signIn(account, PWD);
    }

    /** Opens the home screen and waits until the device tab lists rows cameras. */
    protected static MainActivity home(int rows) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForRows(main, rows);
        return main;
    }

    /** Opens the home screen of an account without cameras. */
    protected static MainActivity emptyHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the empty list", () -> main.findViewById(R.id.view_empty).getVisibility() == View.VISIBLE);
        return main;
    }

    protected static void waitForRows(Activity main, int rows) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        waitFor(rows + " camera rows", () -> list.getAdapter().getItemCount() == rows);
    }

    /** The row at position, scrolled into view. */
    protected static View row(Activity main, int position) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A tap the list takes: QMUIDisplayHelper.isFastClick refuses taps within 500 ms of the last one. */
    protected static void tap(View view) {
        ReflectionHelpers.setStaticField(QMUIDisplayHelper.class, "lastClickTime", -1000L);
        view.performClick();
    }

    protected static void longPress(View view) {
        ReflectionHelpers.setStaticField(QMUIDisplayHelper.class, "lastClickTime", -1000L);
        view.performLongClick();
    }

    /** Presses OK on the dialog shown last. */
    protected static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
    }

    protected static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The screen that from started for a result, built and set up. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the result that child finished with back to from. */
    protected static void giveResult(Activity from, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }
}
