/*
 * Tests the purchase record screen, whose ViewPager holds three fragment pages told apart by their
 * arg argument: PAYING, PAID, or empty for all. tab moves the pager to a page, finds that page's
 * fragment by the status string, and waits for its list to hold the expected number of rows. One
 * test pays an unpaid bill again, which reuses the same bill, then deletes it with a long press.
 * The other checks that a paid row opens no pay popup. It also checks that a guest with no
 * records, using the empty view's buy button, gets a toast instead of the buy screen.
 */
package com.tornero.biz.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.tornero.biz.customer.activities.CloudBuyRecordActivity;
import com.tornero.biz.customer.activities.MainActivity;
import com.tornero.biz.customer.utils.PreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 36: purchase records, from the me tab. */
public class CloudRecordsTest extends CloudTestBase {

    /** The tab's page (0 unpaid, 1 paid, 2 all), once it lists that many records. */
    private static View tab(CloudBuyRecordActivity records, int tab, int rows) {
        ((ViewPager) records.findViewById(R.id.viewpager)).setCurrentItem(tab);
        // settle lets the page change and its fragment load before the fragment is looked up.
        settle();
        // The status strings follow page order: 0 PAYING, 1 PAID, 2 the empty string for all.
        String status = new String[]{"PAYING", "PAID", ""}[tab];
        // The page is matched by fragment argument, not by pager child order. findFirst().get()
        // throws if no fragment carries that status.
        View page = records.getSupportFragmentManager().getFragments().stream()
                .filter(f -> status.equals(f.getArguments().getString("arg"))).findFirst().get().getView();
        RecyclerView list = page.findViewById(R.id.listview);
        waitFor("the records", () -> list.getAdapter().getItemCount() == rows);
        // settle lays out the rows so callers can use getChildAt.
        settle();
        return page;
    }

    @Test
    public void payAnUnpaidBillAgainThenDeleteIt() throws Exception {
        signInOwner();
        // The number buyUnpaid returns is the key of the bill in server.bills.
        int bill = buyUnpaid("10001", "123456", 0);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_me).performClick();
        settle();
        tap(main.findViewById(R.id.rl_cloud_buy_record));
        CloudBuyRecordActivity records = Robolectric.buildActivity(CloudBuyRecordActivity.class, lastStarted(main)).setup().get();
        RecyclerView paying = tab(records, 0, 1).findViewById(R.id.listview);
        View row = paying.getChildAt(0);
        assertEquals("10001", text(row, R.id.tv_did));
        assertEquals(main.getString(R.string.paying), text(row, R.id.tv_payStatus));

        // Clicking an unpaid row offers the pay popup again for that same bill.
        row.performClick();
        payInPopup(R.id.ll_alipay);
        waitForToast(R.string.pay_fail);
        synchronized (server) {
            assertEquals(1, server.bills.size()); // the same bill, still unpaid
            assertEquals("PAYING", server.bills.get(bill).getString("payStatus"));
        }

        // A long press asks to delete the bill. Confirming drops it from the list, while the
        // server keeps it with its deleted flag set.
        row.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        waitFor("the bill gone", () -> paying.getAdapter().getItemCount() == 0);
        synchronized (server) {
            assertTrue(server.bills.get(bill).getBooleanValue("deleted"));
        }
    }

    @Test
    public void paidBillsAreNotPaidAgainAndNoBillsOfferTheBuyScreen() throws Exception {
        signInOwner();
        markPaid(buyUnpaid("10001", "123456", 0), 0);
        CloudBuyRecordActivity records = Robolectric.buildActivity(CloudBuyRecordActivity.class).setup().get();
        View row = ((RecyclerView) tab(records, 1, 1).findViewById(R.id.listview)).getChildAt(0);
        assertEquals(records.getString(R.string.trade_success), text(row, R.id.tv_payStatus));
        // The latest popup is remembered so the click can be shown to open none.
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        row.performClick();
        assertEquals(before, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        shareWithGuest();
        signIn("guest@example.com", "abc12345");
        Robolectric.buildActivity(MainActivity.class).setup(); // the device list keeps the cameras for the picker
        // The camera picker reads the deviceList preference, so the test waits until the device
        // list has stored the guest's cameras.
        waitFor("the guest's cameras", () -> !PreferenceUtil.getInstance().getShareData("deviceList").isEmpty());
        records = Robolectric.buildActivity(CloudBuyRecordActivity.class).setup().get();
        // The all page with zero rows shows the empty view and its buy button.
        View all = tab(records, 2, 0);
        waitFor("no records", () -> all.findViewById(R.id.view_empty).getVisibility() == View.VISIBLE);
        all.findViewById(R.id.btn_cloud_buy).performClick();
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView cameras = picker.getContentView().findViewById(R.id.lv_device);
        cameras.getAdapter().getView(0, null, cameras).findViewById(R.id.click).performClick();
        // The guest is not the camera's admin, so picking it gives device_cloud_no_admin and
        // starts no screen.
        waitForToast(R.string.device_cloud_no_admin);
        assertNull(lastStarted(records));
    }
}
