/*
 * Exercises the cloud gallery of camera 10001 against the fixture server. ownerWithTwoEvents sets
 * up a paid picture-and-video plan with two rings. openFiles builds the file screen and waits on
 * its photo page, and page takes a RecyclerView out of a ViewPager tab (0 photos, 1 videos). Tests
 * browse, download, share and delete files through the detail and player screens, use edit mode's
 * selection, and remove files server-side through direct API calls. They also check that a guest
 * and an unopened or expired plan are refused. Counts come from cloudFiles and from the server's
 * camera record, read under its lock.
 */
package com.tornero.biz.customer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.activities.CloStoDevActivity;
import com.tornero.biz.customer.activities.CloudFileActivity;
import com.tornero.biz.customer.activities.CloudPhotoDetailActivity;
import com.tornero.biz.customer.activities.MainActivity;
import com.tornero.biz.customer.activities.VideoPlay2Activity;
import com.tornero.biz.customer.http.RequestServices;
import com.tornero.biz.customer.utils.AppConsts;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Job 33: a camera's cloud photos and videos, from the media tab. */
public class CloudGalleryTest extends CloudTestBase {

    /** An account whose camera 10001 has a paid picture-and-video plan and two doorbell presses in the cloud. */
    private void ownerWithTwoEvents() throws Exception {
        signInOwner();
        // With 0 passed to markPaid the plan stays valid. With 31, as in the last test, the files
        // screen reports it expired.
        markPaid(buyUnpaid("10001", "123456", 2), 0);
        // Each ring adds one photo and one clip, so the camera starts with four cloud files.
        ring("10001", "123456");
        ring("10001", "123456");
    }

    private static CloudFileActivity openFiles(Intent intent) {
        CloudFileActivity files = Robolectric.buildActivity(CloudFileActivity.class, intent).setup().get();
        RecyclerView photos = page(files, 0);
        // The wait also ends when the no-result view shows. That is why refused or empty cameras
        // return from here too. settle then lets rows lay out before getChildAt is used.
        waitFor("the photos", () -> photos.getAdapter().getItemCount() > 0 || photos.getRootView().findViewById(R.id.iv_no_result).isShown());
        settle();
        return files;
    }

    private static RecyclerView page(CloudFileActivity files, int tab) {
        // This relies on the ViewPager's child at index tab being that tab's page.
        return ((ViewPager) files.findViewById(R.id.viewpager)).getChildAt(tab).findViewById(R.id.recycler_view);
    }

    private static Intent filesOf(String did, String pwd, int isAdmin) {
        // devNum goes in as an int here, unlike the String in CloudPlanTest's settings intent.
        // getIntExtra returns its default when the extra is a String.
        return new Intent(RuntimeEnvironment.getApplication(), CloudFileActivity.class)
                .putExtra("devNum", Integer.parseInt(did)).putExtra("devPwd", pwd).putExtra("isAdmin", isAdmin);
    }

    @Test
    public void browseDownloadAndDeleteACloudPhoto() throws Exception {
        ownerWithTwoEvents();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_media).performClick();
        // tv_cloud_pic only exists once the media tab is inflated, hence the null check before
        // reading its count of "2".
        waitFor("the cloud counts", () -> main.findViewById(R.id.tv_cloud_pic) != null && text(main, R.id.tv_cloud_pic).equals("2"));
        main.findViewById(R.id.layout_cloud_file).performClick();
        CloStoDevActivity devices = Robolectric.buildActivity(CloStoDevActivity.class, lastStarted(main)).setup().get();
        RecyclerView rows = devices.findViewById(R.id.listview);
        waitFor("the camera", () -> rows.getAdapter().getItemCount() == 1);
        settle();
        // The camera row reports both cloud photos.
        assertEquals(main.getString(R.string.pictures, "2"), text(rows.getChildAt(0), R.id.tv_pic_num));

        rows.getChildAt(0).performClick();
        CloudFileActivity files = openFiles(lastStarted(devices));
        assertEquals(main.getString(R.string.cloud_storage2, 10001), text(files, R.id.title));
        RecyclerView photos = page(files, 0);
        assertEquals(3, photos.getAdapter().getItemCount()); // the day's header and two photos
        // Child 0 is the day's header, so child 1 is the first photo.
        photos.getChildAt(1).performClick();
        // The detail screen is started for a result, which is delivered by hand at the end of the
        // test.
        Intent open = shadowOf(files).getNextStartedActivityForResult().intent;
        CloudPhotoDetailActivity photo = Robolectric.buildActivity(CloudPhotoDetailActivity.class, open).setup().get();
        ViewGroup pages = photo.findViewById(R.id.container);
        // Download is only pressed once the image has loaded into the first page.
        waitFor("the photo shown", () -> ((ImageView) pages.getChildAt(0)).getDrawable() != null);
        photo.findViewById(R.id.iv_download).performClick();
        waitForToast(R.string.download_successful);
        // The saved photo lands in CAPTURE_PATH plus the fileDate extra, under the fileName extra,
        // and must not be empty.
        assertTrue(new File(AppConsts.CAPTURE_PATH + open.getStringExtra("fileDate"), open.getStringExtra("fileName")).length() > 0);

        ViewPager pager = (ViewPager) pages;
        // This remembers which photo was on screen first, so the delete check can tell the two
        // apart.
        String first = open.getStringArrayListExtra("imgs").get(pager.getCurrentItem());
        pager.setCurrentItem(1 - pager.getCurrentItem()); // the other photo, the same day
        // The other photo's file name is the last segment of its URI. The later download and share
        // checks use that name.
        String shown = Uri.parse(open.getStringArrayListExtra("imgs").get(pager.getCurrentItem())).getLastPathSegment();
        // The wait assumes the pager's second child holds the other page.
        waitFor("the other photo shown", () -> ((ImageView) pages.getChildAt(1)).getDrawable() != null);
        photo.findViewById(R.id.iv_download).performClick();
        assertTrue(new File(AppConsts.CAPTURE_PATH + open.getStringExtra("fileDate"), shown).length() > 0);
        photo.findViewById(R.id.iv_share).performClick();
        // Sharing starts a chooser, and the real send intent sits in its EXTRA_INTENT.
        Intent send = shadowOf(photo).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(shown));

        // This deletes the photo now on screen, the second one. The server check below finds the
        // first still listed.
        photo.findViewById(R.id.iv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        waitFor("the photo deleted", photo::isFinishing);
        assertEquals(3, cloudFiles("10001")); // one photo and two clips left
        synchronized (server) {
            assertTrue(server.cameras.get("10001").getJSONArray("files").toString().contains(first)); // the one shown went
        }
        // Results are not passed between separately built activities, so the detail screen's
        // result code and intent are handed to the list by hand.
        shadowOf(files).receiveResult(open, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        assertEquals(1, photos.getAdapter().getItemViewType(0)); // the day's header stays, the photo goes
        // Two rows are left: the day's header and the remaining photo.
        waitFor("the list again", () -> photos.getAdapter().getItemCount() == 2);
    }

    @Test
    public void playDownloadAndDeleteACloudVideo() throws Exception {
        ownerWithTwoEvents();
        CloudFileActivity files = openFiles(filesOf("10001", "123456", 1));
        files.findViewById(R.id.tv_video).performClick();
        settle();
        RecyclerView videos = page(files, 1);
        // Three rows: the day's header and both clips.
        waitFor("the videos", () -> videos.getAdapter().getItemCount() == 3);
        settle();

        // Child 2 and filePaths index 2 name the same clip, as the file name check below confirms.
        videos.getChildAt(2).performClick();
        Intent open = shadowOf(files).getNextStartedActivityForResult().intent;
        VideoPlay2Activity player = Robolectric.buildActivity(VideoPlay2Activity.class, open).setup().get();
        String url = open.getStringArrayListExtra("filePaths").get(2);
        // The player shows the last path segment of the clip's URL as its name.
        assertEquals(url.substring(url.lastIndexOf('/') + 1), text(player, R.id.tv_file_name));
        tap(player.findViewById(R.id.iv_download));
        waitForToast(R.string.download_successful);
        // The clip is saved under VIDEO_PATH plus fileDate, as its shown name with ".mp4" added.
        File saved = new File(AppConsts.VIDEO_PATH + open.getStringExtra("fileDate"), text(player, R.id.tv_file_name) + ".mp4");
        // The test fetches the same URL directly with OkHttp, so the saved file must match the
        // served bytes exactly.
        byte[] clip = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
        assertArrayEquals(clip, Files.readAllBytes(saved.toPath()));

        tap(player.findViewById(R.id.iv_delete));
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        waitFor("the clip deleted", player::isFinishing);
        // One clip is gone, leaving two photos and one clip.
        assertEquals(3, cloudFiles("10001"));
        shadowOf(files).receiveResult(open, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        waitFor("the list again", () -> videos.getAdapter().getItemCount() == 2);

        settle();
        videos.getChildAt(1).performClick(); // the other clip, then deleted from another phone
        Intent other = shadowOf(files).getNextStartedActivityForResult().intent;
        VideoPlay2Activity late = Robolectric.buildActivity(VideoPlay2Activity.class, other).setup().get();
        // The player's clip is the filePaths entry at the index extra, defaulting to 0.
        String gone = other.getStringArrayListExtra("filePaths").get(other.getIntExtra("index", 0));
        // The clip is removed on the server before its download is pressed. The download then
        // fails with the network toast and leaves no file behind.
        call(RequestServices::cloudDeviceClear, new JSONObject().fluentPut("did", 10001).fluentPut("list", new String[]{gone}));
        tap(late.findViewById(R.id.iv_download));
        waitForToast(R.string.hint_fail_network_request);
        assertFalse(new File(AppConsts.VIDEO_PATH + other.getStringExtra("fileDate"), text(late, R.id.tv_file_name) + ".mp4").exists());
    }

    @Test
    public void editModeSharesAndDeletesSelectedPhotos() throws Exception {
        ownerWithTwoEvents();
        CloudFileActivity files = openFiles(filesOf("10001", "123456", 1));
        RecyclerView photos = page(files, 0);
        // The action menu item puts the list into edit mode, where a row click selects the row
        // instead of opening it.
        shadowOf(files).clickMenuItem(R.id.action);
        settle();
        photos.getChildAt(1).performClick();
        files.findViewById(R.id.share).performClick();
        // Sharing downloads the selection first, so the chooser only appears once that finishes.
        waitFor("the share chooser", () -> shadowOf(files).peekNextStartedActivity() != null);
        Intent share = shadowOf(files).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        JSONObject first;
        synchronized (server) {
            first = server.cameras.get("10001").getJSONArray("files").getJSONObject(0);
        }
        // This ties the server's first file to the selected row. The share saved it under
        // CAPTURE_PATH plus its date, at its full size.
        assertEquals(first.getIntValue("size"), new File(AppConsts.CAPTURE_PATH + first.getString("date"), first.getString("name")).length());

        photos.getChildAt(2).performClick(); // the second photo joins the first
        files.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        waitForToast(R.string.del_success);
        // With both photos gone the day's header goes as well, so the list is empty.
        waitFor("the list again", () -> photos.getAdapter().getItemCount() == 0);
        assertEquals(2, cloudFiles("10001")); // both photos gone, the clips stay
    }

    @Test
    public void aClipGoneFromTheCloudIsNeitherSavedNorShared() throws Exception {
        ownerWithTwoEvents();
        CloudFileActivity files = openFiles(filesOf("10001", "123456", 1));
        files.findViewById(R.id.tv_video).performClick();
        // The video page must have its header and two clips before edit mode starts.
        waitFor("the videos", () -> page(files, 1).getAdapter().getItemCount() == 3);
        shadowOf(files).clickMenuItem(R.id.action);
        settle();
        page(files, 1).getChildAt(1).performClick();
        // Everything is removed from the cloud after the clip is selected, so the share's download
        // can only fail.
        call(RequestServices::cloudDeviceClearAll, new JSONObject().fluentPut("did", "10001")); // from another phone
        View list = ((ViewPager) files.findViewById(R.id.viewpager)).getChildAt(1);
        list.findViewById(R.id.share).performClick();
        // The test waits until the latest dialog, shown while downloading, is no longer showing.
        waitFor("the download answered", () -> !ShadowDialog.getLatestDialog().isShowing());
        // No chooser is started for the missing clip.
        assertNull(shadowOf(files).peekNextStartedActivity());
        File[] days = new File(AppConsts.VIDEO_PATH).listFiles();
        // listFiles returns null when VIDEO_PATH does not exist. Either way, no day folder or file
        // may have been written.
        assertTrue(days == null || days.length == 0);
    }

    @Test
    public void aFilePickedThenSelectAllThenUncheckedStays() throws Exception {
        ownerWithTwoEvents();
        CloudFileActivity files = openFiles(filesOf("10001", "123456", 1));
        for (int tab = 0; tab < 2; tab++) { // photos, then videos
            // The lambda below needs an effectively final copy of the loop index.
            int at = tab;
            files.findViewById(tab == 0 ? R.id.tv_photo : R.id.tv_video).performClick();
            waitFor("the files", () -> page(files, at).getAdapter().getItemCount() == 3);
            shadowOf(files).clickMenuItem(R.id.action);
            settle();
            View list = ((ViewPager) files.findViewById(R.id.viewpager)).getChildAt(tab);
            // Row 1 is picked first, then select all adds the other row. Tapping row 1 again
            // unchecks it, so only the other file stays selected.
            page(files, tab).getChildAt(1).performClick();
            list.findViewById(R.id.ib_select_all).performClick();
            settle();
            page(files, tab).getChildAt(1).performClick();
            list.findViewById(R.id.delete).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
            waitForToast(R.string.del_success);
            // After the photo tab 3 files remain (4 − 1), and after the video tab 2 (4 − 2).
            assertEquals(3 - tab, cloudFiles("10001")); // only the other file of the tab went
        }
    }

    @Test
    public void aSharedUserCannotDelete() throws Exception {
        ownerWithTwoEvents();
        shareWithGuest();
        // From here the guest's session is used; ownership of the camera stays with the owner.
        signIn("guest@example.com", "abc12345");

        // The device screen is built with no intent and lists the camera shared with the guest.
        CloStoDevActivity devices = Robolectric.buildActivity(CloStoDevActivity.class).setup().get();
        RecyclerView rows = devices.findViewById(R.id.listview);
        waitFor("the shared camera", () -> rows.getAdapter().getItemCount() == 1);
        settle();
        rows.getChildAt(0).performClick();
        CloudFileActivity files = openFiles(lastStarted(devices));
        shadowOf(files).clickMenuItem(R.id.action);
        settle();
        page(files, 0).getChildAt(1).performClick();
        files.findViewById(R.id.delete).performClick();
        // A guest's delete in edit mode is refused with the not_admin toast.
        waitForToast(R.string.not_admin);

        // Pressing the action item again leaves edit mode, so the row click opens the detail
        // screen.
        shadowOf(files).clickMenuItem(R.id.action);
        page(files, 0).getChildAt(1).performClick();
        CloudPhotoDetailActivity photo = Robolectric.buildActivity(CloudPhotoDetailActivity.class,
                shadowOf(files).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(View.GONE, photo.findViewById(R.id.layout_delete).getVisibility());
        // All four files are still on the server.
        assertEquals(4, cloudFiles("10001"));
    }

    @Test
    public void unopenedAndExpiredCloudIsRefused() throws Exception {
        signInOwner();
        // With no plan bought, openFiles returns through the no-result view, and the screen
        // reports the cloud as not opened.
        openFiles(filesOf("10001", "123456", 1));
        waitForToast(R.string.device_open_cloud_no);

        // Passing 31 to markPaid leaves the plan expired, which gives the validity toast instead.
        markPaid(buyUnpaid("10001", "123456", 2), 31);
        openFiles(filesOf("10001", "123456", 1));
        waitForToast(R.string.device_cloud_validity);
    }
}
