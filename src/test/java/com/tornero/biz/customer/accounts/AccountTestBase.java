package com.tornero.biz.customer.accounts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.tornero.biz.customer.R;
import com.tornero.biz.customer.ServerTestBase;

import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicReference;

/** What the account screens' tests share: starting a screen, typing, and the next screen it starts. */
public abstract class AccountTestBase extends ServerTestBase {

    <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    <T extends Activity> T open(Class<T> screen) {
        return open(screen, null);
    }

    /** Opens the screen that from started, as the system would. */
    <T extends Activity> T follow(Activity from, Class<T> screen) {
        return open(screen, started(from, screen));
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Types the account and password on the sign-in screen and taps sign in. */
    static void signInWith(Activity login, String account, String password) {
        type(login, R.id.loginName, account);
        type(login, R.id.password, password);
        login.findViewById(R.id.sign_in_button).performClick();
    }

    static CharSequence error(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getError();
    }

    /** Waits for from to start the screen (other screens it starts on the way are passed over). */
    static Intent started(Activity from, Class<?> screen) {
        AtomicReference<Intent> found = new AtomicReference<>();
        waitFor(screen.getSimpleName(), () -> {
            for (Intent i; found.get() == null && (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) found.set(i);
            return found.get() != null;
        });
        return found.get();
    }
}
