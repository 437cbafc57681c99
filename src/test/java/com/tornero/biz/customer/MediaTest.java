/*
 * Tests the media tab's counts and the local gallery on files that the helpers write into the
 * capture and video folders. photo writes a small real JPEG. video writes zero bytes and registers
 * a 65 s duration with ShadowMediaPlayer. Native graphics mode makes bitmap compression and
 * decoding real, so a photo decodes back to width 8. Each test starts from an empty app folder,
 * builds activities from the intents the app starts, and reads lists by laying out the
 * RecyclerView so holders exist. The static helpers freshStart, tap and confirm are also called
 * from MeTest.
 */
package com.tornero.biz.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.activities.CloudPhotoDetailActivity;
import com.tornero.biz.customer.activities.LocalStorageActivity;
import com.tornero.biz.customer.activities.MainActivity;
import com.tornero.biz.customer.activities.VideoPlay2Activity;
import com.tornero.biz.customer.fragment.FileListPage;
import com.tornero.biz.customer.fragment.VideoFragment;
import com.tornero.biz.customer.utils.AppConsts;
import com.tornero.biz.customer.utils.QMUIDisplayHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** The media tab and the local gallery on photos and videos that the tests put in the capture folders. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest extends ServerTestBase {

    @Before
    public void emptyAppFolder() {
        freshStart();
    }

    /** No files of earlier tests in the app's folder. */
    static void freshStart() {
        // delete removes the whole app folder, files and subfolders alike.
        delete(new File(AppConsts.APP_PATH));
    }

    /** A tap that QMUIDisplayHelper.isFastClick takes (it refuses taps within 500 ms of the last one). */
    static void tap(View view) {
        // Setting lastClickTime to -1000 puts the last tap at least 1000 ms before any uptime,
        // beyond the 500 ms window, so this tap is taken.
        ReflectionHelpers.setStaticField(QMUIDisplayHelper.class, "lastClickTime", -1000L);
        view.performClick();
        // Idles the main looper so the work the click posted has run when the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mediaTabCountsLocalAndCloudFiles() throws Exception {
        register("15500000001", "abc12345");
        signIn("15500000001", "abc12345");
        bind("10001", "123456", null);
        // The server's camera record is changed under its lock. The two entries add 1048576 +
        // 2097152 = 3145728 bytes of cloud files, which the tab must show as 3.00MB.
        synchronized (server) {
            server.cameras.get("10001").getJSONArray("files").fluentAdd(new JSONObject().fluentPut("kind", "pic")
                    .fluentPut("date", "2024-05-01").fluentPut("size", 1048576)).fluentAdd(new JSONObject()
                    .fluentPut("kind", "video").fluentPut("date", "2024-05-01").fluentPut("size", 2097152));
        }
        photo("2024-05-01", "a.jpg");
        photo("2024-05-02", "b.jpg");
        video("2024-05-02", "c.mp4", 3000);
        // An empty date folder, which the media tab is expected to remove.
        new File(AppConsts.CAPTURE_PATH + "2024-05-03").mkdirs();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_media).performClick();
        // The null check lets the wait go on while the cloud views are not yet present.
        waitFor("cloud counts", () -> main.findViewById(R.id.tv_cloud_size) != null
                && text(main, R.id.tv_cloud_size).equals("3.00MB"));
        assertEquals("1", text(main, R.id.tv_cloud_pic));
        assertEquals("1", text(main, R.id.tv_cloud_video));
        assertEquals("2", text(main, R.id.tv_photo_count));
        assertEquals("1", text(main, R.id.tv_video_count));
        // Both photos come from the same 8 by 6 bitmap, so they are the same length. The total is
        // twice a.jpg plus the 3000-byte video, formatted as MB of 1048576 bytes.
        long bytes = new File(AppConsts.CAPTURE_PATH + "2024-05-01/a.jpg").length() * 2 + 3000;
        assertEquals(String.format("%.2fMB", bytes / (1024.0 * 1024.0)), text(main, R.id.tv_localfile_size));
        assertFalse("the empty date folder is removed", new File(AppConsts.CAPTURE_PATH + "2024-05-03").exists());

        main.findViewById(R.id.layout_local_file).performClick();
        assertEquals(LocalStorageActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void localPhotosListedByDateOpenShareAndDelete() throws Exception {
        photo("2024-05-01", "a.jpg");
        File b = photo("2024-05-02", "b.jpg");
        LocalStorageActivity gallery = Robolectric.buildActivity(LocalStorageActivity.class).setup().get();
        // The photo list lives in the FileListPage fragment's view, not in the activity's own
        // layout.
        RecyclerView list = page(gallery, FileListPage.class).getView().findViewById(R.id.recycler_view);
        // newest day first: header, its photo, header, its photo
        assertDay(list, 0, "2024-05-02", "1 pictures", "b.jpg");
        assertDay(list, 2, "2024-05-01", "1 pictures", "a.jpg");

        // Position 1 is b.jpg, the file under the newest day's header.
        row(list, 1).performClick();
        Intent open = shadowOf(gallery).getNextStartedActivityForResult().intent;
        CloudPhotoDetailActivity detail = Robolectric.buildActivity(CloudPhotoDetailActivity.class, open).setup().get();
        assertEquals("1/2", text(detail, R.id.tv_title));
        // Width 8 is the bitmap that photo wrote, which shows the detail page decoded the real
        // JPEG.
        assertEquals(8, ((BitmapDrawable) ((ImageView) ((ViewPager) detail.findViewById(R.id.container)).getChildAt(0))
                .getDrawable()).getBitmap().getWidth());

        detail.findViewById(R.id.iv_share).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        // Share starts a chooser, and the ACTION_SEND it wraps is in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertSharedFile(b, send.getParcelableExtra(Intent.EXTRA_STREAM));

        detail.findViewById(R.id.iv_delete).performClick();
        confirm();
        assertFalse(b.exists());
        assertTrue(detail.isFinishing());
        // Result code 1 goes back to the gallery, which opened the detail for a result.
        assertEquals(1, shadowOf(detail).getResultCode());
    }

    @Test
    public void localVideoPlaysSharesAndDeletes() throws Exception {
        File a = video("2024-05-01", "a.mp4", 3000);
        video("2024-05-02", "b.mp4", 2000);
        LocalStorageActivity gallery = Robolectric.buildActivity(LocalStorageActivity.class).setup().get();
        gallery.findViewById(R.id.tv_video).performClick();
        // The videos tab is selected first, so VideoFragment's list is the one read.
        RecyclerView list = page(gallery, VideoFragment.class).getView().findViewById(R.id.recycler_view);
        assertDay(list, 0, "2024-05-02", "1 videos", "b.mp4");
        // The 65000 ms registered by video shows as 00:01:05, that is 1 minute 5 seconds.
        assertEquals("00:01:05", text(row(list, 1), R.id.tv_time));

        row(list, 1).performClick();
        Intent open = shadowOf(gallery).getNextStartedActivityForResult().intent;
        VideoPlay2Activity player = Robolectric.buildActivity(VideoPlay2Activity.class, open).setup().get();
        // A hidden progress bar marks the player as prepared.
        waitFor("playing", () -> player.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("b.mp4", text(player, R.id.tv_file_name));
        // Playback starts at b.mp4, the newest file, so there is no previous button. Next moves to
        // a.mp4, the last file, and hides the next button.
        assertEquals(View.GONE, player.findViewById(R.id.iv_play_last).getVisibility());
        // tap resets the fast-click time before each press, so the quick presses on the player are
        // not refused as fast clicks.
        tap(player.findViewById(R.id.iv_play_next));
        assertEquals("a.mp4", text(player, R.id.tv_file_name));
        assertEquals(View.GONE, player.findViewById(R.id.iv_play_next).getVisibility());

        tap(player.findViewById(R.id.iv_share));
        Intent send = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertSharedFile(a, send.getParcelableExtra(Intent.EXTRA_STREAM));

        tap(player.findViewById(R.id.iv_delete));
        confirm();
        assertFalse(a.exists());
        assertTrue(player.isFinishing());
    }

    @Test
    public void editModeSharesAndDeletesTheSelectedPhotos() throws Exception {
        File a = photo("2024-05-01", "a.jpg");
        File b = photo("2024-05-01", "b.jpg");
        File c = photo("2024-05-02", "c.jpg");
        register("15500000001", "abc12345");
        signIn("15500000001", "abc12345");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_media).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The media tab, opened with three photos present, counts 3. main stays alive, so its
        // count can be checked again after the delete.
        assertEquals("3", text(main, R.id.tv_photo_count));
        LocalStorageActivity gallery = Robolectric.buildActivity(LocalStorageActivity.class).setup().get();
        View page = page(gallery, FileListPage.class).getView();
        RecyclerView list = page.findViewById(R.id.recycler_view);
        // The menu action turns on edit mode, which shows the bottom menu.
        shadowOf(gallery).clickMenuItem(R.id.action);
        assertEquals(View.VISIBLE, page.findViewById(R.id.bottomMenu).getVisibility());

        // With nothing selected, share and delete only show a toast.
        page.findViewById(R.id.share).performClick();
        assertEquals("Choose pictures to share", ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.delete).performClick();
        assertEquals("No picture selected", ShadowToast.getTextOfLatestToast());

        row(list, 3).performClick(); // the photos of 2024-05-01 follow c's day: header, c, header, a/b
        row(list, 4).performClick();
        // The two selected photos go out as one ACTION_SEND_MULTIPLE carrying two stream Uris.
        page.findViewById(R.id.share).performClick();
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        page.findViewById(R.id.delete).performClick();
        confirm();
        assertFalse(a.exists() || b.exists());
        assertFalse("the emptied day folder goes too", a.getParentFile().exists());
        assertTrue(c.exists());
        assertEquals(View.GONE, page.findViewById(R.id.bottomMenu).getVisibility());
        // Two items remain: the 2024-05-02 header and c.jpg.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("the media tab counts again", "1", text(main, R.id.tv_photo_count));
    }

    @Test
    public void photoDetailDeletesThePhotoShownAfterSwiping() throws Exception {
        File a = photo("2024-05-01", "a.jpg");
        File b = photo("2024-05-02", "b.jpg");
        // Opens the detail screen directly. filePath and index point at b, imgs lists b then a,
        // and isAdmin is 1.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CloudPhotoDetailActivity.class)
                .putExtra("filePath", b.getPath()).putExtra("index", 0).putExtra("isAdmin", 1)
                .putStringArrayListExtra("imgs", new ArrayList<>(Arrays.asList(b.getPath(), a.getPath())));
        CloudPhotoDetailActivity detail = Robolectric.buildActivity(CloudPhotoDetailActivity.class, open).setup().get();
        ((ViewPager) detail.findViewById(R.id.container)).setCurrentItem(1);
        assertEquals("2/2", text(detail, R.id.tv_title));
        detail.findViewById(R.id.iv_delete).performClick();
        confirm();
        assertFalse(a.exists());
        assertTrue(b.exists());
    }

    // ---------------------------------------------------------------- helpers

    /** The fragment of a gallery tab. */
    static <T extends Fragment> T page(LocalStorageActivity gallery, Class<T> type) {
        // Returns the first fragment of the given type and throws AssertionError if there is none.
        for (Fragment f : gallery.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static View row(RecyclerView list, int position) {
        // A RecyclerView that is not attached has no holders until measured and laid out. The 1080
        // by 4000 px area decides which positions get one; a position beyond it gives null here,
        // and itemView then throws NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A day's header at position with its count, and the file after it. */
    static void assertDay(RecyclerView list, int position, String day, String count, String first) {
        // The header row at position holds tv_time and tv_number; the day's first file is the row
        // right after it.
        assertEquals(day, text(row(list, position), R.id.tv_time));
        assertEquals(count, text(row(list, position), R.id.tv_number));
        assertEquals(first, text(row(list, position + 1), R.id.list_item_photo_file_path_textView));
    }

    /** Presses OK on the dialog shown last. */
    static void confirm() {
        // Clicks okButton on the newest dialog and idles so the confirmed action has run.
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shared Uri is the app's FileProvider's and opens the file. */
    static void assertSharedFile(File file, Uri uri) throws IOException {
        assertEquals("content", uri.getScheme());
        assertEquals("com.tornero.airbiz.fileprovider", uri.getAuthority());
        // Opening the Uri through the content resolver shows the FileProvider maps it to a
        // readable file; only the byte count is compared.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            assertEquals(file.length(), in.readAllBytes().length);
        }
    }

    /** A small real JPEG in the capture folder of day. */
    static File photo(String day, String name) throws IOException {
        File file = new File(AppConsts.CAPTURE_PATH + day, name);
        file.getParentFile().mkdirs();
        // An 8 by 6 bitmap filled with one colour, compressed at quality 90, gives a small
        // decodable JPEG whose width the detail test reads.
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF4A90E2);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * An .mp4 of the given size in the video folder of day; its bytes are no clip, so the host's
     * media player is told that it lasts 65 seconds.
     */
    static File video(String day, String name, int size) throws IOException {
        File file = new File(AppConsts.VIDEO_PATH + day, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file holds size zero bytes, so its length is known exactly for the size totals.
            out.write(new byte[size]);
        }
        // ShadowMediaPlayer will report a 65000 ms duration and no preparation delay for this
        // path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(65000, 0));
        return file;
    }

    static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Children are removed before their folder because File.delete fails on a folder that is
        // not empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }
}
