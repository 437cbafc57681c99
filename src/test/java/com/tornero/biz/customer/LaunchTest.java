/*
 * Boots the app from its launcher intent under Robolectric, follows the splash screen to the
 * sign-in screen, and checks that leaving the splash early starts nothing. The first test finds
 * the launcher activity through the package manager instead of naming it. It then advances the
 * main looper's clock so the splash's delayed work runs. Last, it builds LoginActivity from the
 * intent the splash started. texts walks the login window's views to print what a user would read
 * there.
 */
package com.tornero.biz.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornero.biz.customer.activities.LoginActivity;
import com.tornero.biz.customer.activities.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Starts the app as a launcher does and sees the login screen after the splash. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsLoginAfterSplash() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry, so the test follows
        // whichever activity is declared there.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> splash = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity welcome = Robolectric.buildActivity(splash, launch).setup().get();

        // idleFor moves the paused main looper's clock forward 1.5 s and runs every task due by
        // then, including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertTrue(login.findViewById(R.id.sign_in_button).isShown());
        assertTrue(login.findViewById(R.id.loginName).isShown());
        System.out.println("The app shows " + login.getClass().getSimpleName() + ":" + texts(login.getWindow().getDecorView()));
    }

    @Test
    public void backOnTheSplashOpensNothingLater() {
        ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Only 0.5 s passes before back is pressed and the activity is torn down. The later 1.5 s
        // idle would run any start still queued, so a null next intent shows none was left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    /**
     * Builds one " [text]" per shown TextView, in depth-first child order, using the hint when the
     * text is empty. For example, an empty field with hint Password adds " [Password]". A TextView
     * with neither text nor hint adds "", because String.valueOf of a null hint is "null".
     */
    private static String texts(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            String s = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
            return s.equals("null") ? "" : " [" + s + "]";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
