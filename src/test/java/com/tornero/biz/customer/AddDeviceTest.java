/*
 * Drives the add-device screens under Robolectric: entering an ID and password, scanning a label
 * from a picture, and checking each refusal. The scan helpers grant CAMERA, open the capture
 * screen, press its album button and answer the picker with a PNG that qrPicture makes with
 * CodeUtils. Results go back one screen at a time through giveResult. The tests then check the
 * home list for the new row and read the server's recorded bindings.
 */
package com.tornero.biz.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.tornero.biz.customer.activities.BindDeviceActivity;
import com.tornero.biz.customer.activities.CapturesPage;
import com.tornero.biz.customer.activities.DevAddActivity;
import com.tornero.biz.customer.activities.MainActivity;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Jobs 13 and 15: adding a camera by its ID and password, and by the QR code on its label. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddDeviceTest extends DevicesTestBase {

    @Test
    public void addsACameraByIdAndPassword() throws Exception {
        // A fresh ADMIN account with an empty home list makes the new camera the only row.
        newAccount(ADMIN);
        MainActivity main = emptyHome();
        tap(main.findViewById(R.id.scan));
        BindDeviceActivity bind = next(main, BindDeviceActivity.class);
        // Chooses manual entry on the bind chooser, which opens DevAddActivity.
        bind.findViewById(R.id.layout_account_pwd).performClick();
        DevAddActivity add = next(bind, DevAddActivity.class);
        ((EditText) add.findViewById(R.id.add_guid)).setText("10002");
        ((EditText) add.findViewById(R.id.add_gupwd)).setText("666666");
        ((EditText) add.findViewById(R.id.add_name)).setText("Hall");
        add.findViewById(R.id.add_dev).performClick();
        // The add screen closes itself after a successful bind, so its result is passed back only
        // once it is finishing.
        waitFor("the add screen to close", add::isFinishing);
        // The results travel up in order, from add to bind and then from bind to home, before any
        // row is expected.
        giveResult(bind, add);
        giveResult(main, bind);
        waitForRows(main, 1);
        assertEquals("Hall", text(row(main, 0), R.id.tv_item_devname));
        // Reads the bindings under the server's lock: exactly one must be recorded, for device
        // 10002.
        synchronized (server) {
            assertEquals(1, server.bindings.size());
            assertEquals("10002", server.bindings.get(0).getString("did"));
        }
    }

    @Test
    public void addRefusalsShowTheReason() throws Exception {
        newAccount(FRIEND);
        // FRIEND binds device 10002 first, so ADMIN's later attempt on it meets the already-bound
        // case.
        bind("10002", "666666", "Hall");
        newAccount(ADMIN);
        // Built directly rather than through the chooser, since only this screen's checks are
        // tested.
        DevAddActivity add = Robolectric.buildActivity(DevAddActivity.class).setup().get();
        EditText id = add.findViewById(R.id.add_guid), pwd = add.findViewById(R.id.add_gupwd);
        // With both fields empty, the ID is checked first; the password error appears only once an
        // ID has been given.
        add.findViewById(R.id.add_dev).performClick();
        assertEquals("Enter the device ID", String.valueOf(id.getError()));
        id.setText("10001");
        add.findViewById(R.id.add_dev).performClick();
        assertEquals("Enter the device password", String.valueOf(pwd.getError()));
        // Each case holds an ID, a password and the expected toast: a wrong password for a known
        // device, an unknown ID, and the device FRIEND holds.
        String[][] cases = {{"10001", "654321", "Wrong device password"}, {"99999", "123456", "Device is not activated"},
                {"10002", "666666", "Device is already bound"}};
        for (String[] c : cases) {
            id.setText(c[0]);
            pwd.setText(c[1]);
            add.findViewById(R.id.add_dev).performClick();
            waitForToast(c[2]);
        }
        // None of the refusals closes the screen.
        assertFalse(add.isFinishing());
    }

    @Test
    public void scanningALabelFromAPictureAddsTheCamera() throws Exception {
        newAccount(ADMIN);
        MainActivity main = emptyHome();
        // The label holds JSON with DEVICEID and DEVICEPWD; since no name was entered, the row
        // shows the device ID.
        scan(main, qrPicture("{\"DEVICEID\":\"10003\",\"DEVICEPWD\":\"888888\"}"));
        waitForRows(main, 1);
        assertEquals("10003", text(row(main, 0), R.id.tv_item_devname));
        waitForToast("Device added");
    }

    @Test
    public void unreadableOrForeignCodesAreRefused() throws Exception {
        newAccount(ADMIN);
        MainActivity main = emptyHome();
        // A URL and other text each get their own message, and a picture with no code at all gets
        // a third.
        scan(main, qrPicture("https://example.org/"));
        waitForToast("This QR code is not a device code");
        scan(main, qrPicture("dowell0123456789"));
        waitForToast("Invalid QR code");
        File blank = new File(RuntimeEnvironment.getApplication().getCacheDir(), "blank.png");
        try (FileOutputStream out = new FileOutputStream(blank)) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        scan(main, blank);
        waitForToast("Could not read the QR code");
        // Clears the recorded toasts, so the next wait cannot be met by the same message already
        // shown for the blank picture.
        ShadowToast.reset();
        scan(main, qrPicture("DEVICEID=10003"));
        waitForToast("Could not read the QR code");
        // The bind screen's own scanner reports the same malformed code with a different message
        // from the one the home scanner shows.
        tap(main.findViewById(R.id.scan)); // the add screen's own scanner
        BindDeviceActivity bind = next(main, BindDeviceActivity.class);
        scan(bind, bind.findViewById(R.id.layout_scan), qrPicture("DEVICEID=10003"));
        waitForToast("无效二维码");
        // None of the codes may have reached the server as a binding.
        synchronized (server) {
            assertTrue(server.bindings.isEmpty());
        }
    }

    /** The list's scan button, then the scanner's album button, choosing picture. */
    static void scan(MainActivity main, File picture) {
        scan(main, main.findViewById(R.id.ib_scan), picture);
    }

    static void scan(Activity from, View button, File picture) {
        // Granted first, so the capture screen does not stop to ask for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(button);
        CapturesPage capture = next(from, CapturesPage.class);
        capture.findViewById(R.id.fileqr).performClick();
        // The album button must start a GET_CONTENT picker, which is answered with the file's URI
        // as if the user had picked it.
        Intent pick = shadowOf(capture).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The capture screen's result is then passed back to the screen that opened it.
        giveResult(from, capture);
    }

    static File qrPicture(String text) throws Exception {
        // The file is written to the app's cache directory so the app can open it from a file URI.
        File file = File.createTempFile("code", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Makes a 300 by 300 PNG of the text, with no logo in the middle (null).
            CodeUtils.createImage(text, 300, 300, null).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
