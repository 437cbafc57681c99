/*
 * Tests sharing a bound camera from its admin account to a second account, by typing the account
 * or by scanning a QR image, and revoking that share. Every test starts with adminOfTheFrontDoor,
 * which leaves ADMIN signed in with camera 10001 bound. Accounts are switched with signIn while
 * screens already built stay alive, so the admin's share screen is used again after signing back
 * in. NATIVE graphics make Robolectric draw real bitmaps, which is what lets the QR image be
 * written to PNG and scanned.
 */
package com.tornero.biz.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.tornero.biz.customer.activities.DevShareActivity;
import com.tornero.biz.customer.activities.DevShareListActivity;
import com.tornero.biz.customer.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Job 20 (and the share half of job 15): sharing a camera to an account or by QR code, and revoking a share. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareDeviceTest extends DevicesTestBase {

    @Test
    public void sharedAccountSeesTheCameraUntilTheShareIsRevoked() throws Exception {
        adminOfTheFrontDoor();
        MainActivity main = home(1);
        DevShareActivity share = shareScreen(main);
        // shareTo opens the account dialog, types the account and confirms; the toast is the
        // server's answer.
        shareTo(share, FRIEND);
        waitForToast("Shared device added");

        signIn(FRIEND, PWD);
        // home(1) for the friend must show exactly the one shared camera.
        MainActivity friendsHome = home(1);
        View row = row(friendsHome, 0);
        assertEquals("Front door", text(row, R.id.tv_item_devname));
        // A shared account's row hides its share button.
        assertEquals(View.GONE, row.findViewById(R.id.layout_share).getVisibility());

        // Signing back in swaps only the session; the admin's share screen built earlier is
        // reused.
        signIn(ADMIN, PWD);
        share.findViewById(R.id.tv_share_list).performClick();
        // Robolectric records started intents without opening them, so the list screen is built
        // from the recorded intent.
        DevShareListActivity list = Robolectric.buildActivity(DevShareListActivity.class,
                shadowOf(share).getNextStartedActivity()).setup().get();
        RecyclerView shares = list.findViewById(R.id.recycler_view);
        waitFor("the share row", () -> shares.getChildCount() == 1);
        assertEquals(FRIEND, text(shares.getChildAt(0), R.id.tv_item));
        // Tapping a row asks whether to delete, and confirm answers yes.
        shares.getChildAt(0).performClick();
        confirm();
        waitForToast("Deleted");
        // The adapter count is waited for, since the row is removed only after the server replies;
        // the empty-state image must then show.
        waitFor("no share rows", () -> shares.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, list.findViewById(R.id.iv_no_result).getVisibility());
        // The server changes bindings on its own threads, so it is read under the server's lock;
        // one binding is left after the revocation.
        synchronized (server) {
            assertEquals(1, server.bindings.size());
        }
    }

    @Test
    public void shareQrCodeScannedByAnotherAccountAddsTheCamera() throws Exception {
        adminOfTheFrontDoor();
        DevShareActivity share = shareScreen(home(1));
        // The QR image is made after the tap, so the wait is for a BitmapDrawable, not just any
        // drawable.
        share.findViewById(R.id.tv_share_qrcode).performClick();
        ImageView qr = share.findViewById(R.id.iv_qrcode);
        waitFor("the share code image", () -> qr.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, qr.getVisibility());
        // The bitmap is written as a PNG at quality 100 into the cache folder, so the scan step
        // can read it as a file.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            ((BitmapDrawable) qr.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        signIn(FRIEND, PWD);
        MainActivity friendsHome = emptyHome();
        // The friend's home starts with no rows; scanning the saved picture adds the shared
        // camera.
        AddDeviceTest.scan(friendsHome, picture);
        waitForToast("Shared device added");
        waitForRows(friendsHome, 1);
        assertEquals("Front door", text(row(friendsHome, 0), R.id.tv_item_devname));
    }

    @Test
    public void sharingRefusals() throws Exception {
        adminOfTheFrontDoor();
        DevShareActivity share = shareScreen(home(1));
        // Case order matters: the last case repeats the third, which must have succeeded for the
        // duplicate refusal to appear.
        String[][] cases = {{"13899999999", "This account is not registered"}, {ADMIN, "This account owns the device"},
                {FRIEND, "Shared device added"}, {FRIEND, "The device is already shared with this account"}};
        for (String[] c : cases) {
            shareTo(share, c[0]);
            waitForToast(c[1]);
        }

        // the shared account is no admin: no share code and no share list for it
        signIn(FRIEND, PWD);
        // The screen is built by hand for camera 10001, since the friend's rows are not used here.
        Intent intent = new Intent().putExtra("devNum", "10001").putExtra("devPwd", "123456");
        DevShareActivity notMine = Robolectric.buildActivity(DevShareActivity.class, intent).setup().get();
        notMine.findViewById(R.id.tv_share_qrcode).performClick();
        waitForToast("Only the device admin can do this");
        // A refused code request leaves the QR image hidden.
        assertEquals(View.GONE, notMine.findViewById(R.id.iv_qrcode).getVisibility());
    }

    /** Two accounts; the admin, signed in, has bound camera 10001. */
    private void adminOfTheFrontDoor() throws Exception {
        // FRIEND is registered first through the server; newAccount(ADMIN) comes last, so the
        // admin is the one signed in.
        register(FRIEND, PWD);
        newAccount(ADMIN);
        bind("10001", "123456", "Front door");
    }

    /** The share button of the first row. */
    private static DevShareActivity shareScreen(MainActivity main) {
        // The tap records the started intent, and setup() takes the built screen through create,
        // start and resume.
        tap(row(main, 0).findViewById(R.id.layout_share));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        return Robolectric.buildActivity(DevShareActivity.class, intent).setup().get();
    }

    private static void shareTo(DevShareActivity share, String account) {
        share.findViewById(R.id.tv_share_account).performClick();
        // The dialog shown last holds the et field.
        EditText field = ShadowDialog.getLatestDialog().findViewById(R.id.et);
        field.setText(account);
        confirm();
    }
}
