/*
 * Drives the cloud plan purchase screen against the shared fixture server. Each test signs in and
 * opens the buy screen, either through the media tab or straight from an intent. It then picks a
 * plan row, a duration, a region and a pay channel, and checks the toast the screen shows and the
 * bill the server recorded. Bills are only read after the awaited toast or condition, so the
 * screen's request has already landed. Cases covered: Alipay and WeChat payment, the custom month
 * dialog and its rejected values, the help screen, an empty product list, and the confirmation
 * shown when a plan is already running.
 */
package com.tornero.biz.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.activities.CloBuyDescriptionActivity;
import com.tornero.biz.customer.activities.CloStoDevActivity;
import com.tornero.biz.customer.activities.CloudBuyActivity;
import com.tornero.biz.customer.activities.MainActivity;
import com.tornero.biz.customer.widget.CustomDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import rx.Subscription;

/** Job 35: buying a cloud plan, up to the pay stand-ins' unpaid answer. */
public class CloudBuyTest extends CloudTestBase {

    /**
     * The reduce keeps the last value in the map's iteration order. That value is the newest bill
     * only if the map keeps insertion order. With no bill at all, get() throws
     * NoSuchElementException. The lock matches every other read of server's maps in these tests.
     */
    private JSONObject lastBill() {
        synchronized (server) {
            return server.bills.values().stream().reduce((a, b) -> b).get();
        }
    }

    @Test
    public void buyASixMonthPlanWithAlipayEndsUnpaid() throws Exception {
        signInOwner();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView devices = main.findViewById(R.id.recycler_view);
        // The adapter can still be null before the first list answer, so the null check comes
        // before the count.
        waitFor("the device list", () -> devices.getAdapter() != null && devices.getAdapter().getItemCount() == 1);
        main.findViewById(R.id.tab_media).performClick();
        settle();
        main.findViewById(R.id.layout_cloud_file).performClick();
        // Robolectric only records the started intent, so the test builds the cloud device screen
        // from it.
        CloStoDevActivity cloud = Robolectric.buildActivity(CloStoDevActivity.class, lastStarted(main)).setup().get();
        // The empty view confirms that no camera has a plan yet, so the buy button is the way in.
        waitFor("no camera with a plan yet", () -> cloud.findViewById(R.id.view_empty).isShown());
        cloud.findViewById(R.id.btn_cloud_buy).performClick();
        // The buy button shows a camera picker in a PopupWindow. Row 0's view is built straight
        // from the adapter and its click target is pressed.
        ListView cameras = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_device);
        cameras.getAdapter().getView(0, null, cameras).findViewById(R.id.click).performClick();

        CloudBuyActivity buy = openBuy(lastStarted(cloud));
        ViewPager banner = (ViewPager) ((ViewGroup) buy.findViewById(R.id.banner)).getChildAt(0);
        // The banner's own ViewPager is the first child of the banner view. Waiting for its two
        // pages confirms the screen has loaded before plan rows are touched.
        waitFor("the banner", () -> banner.getAdapter().getCount() == 2);
        ((RecyclerView) buy.findViewById(R.id.recycler_view)).getChildAt(1).findViewById(R.id.panel).performClick();
        buy.findViewById(R.id.radioButton2).performClick();
        buy.findViewById(R.id.rb_china).performClick();
        // The expected text is the Java double product 19.9 * 6 followed by the currency string.
        // The screen must format six months of the second row's plan exactly as Java prints that
        // double.
        assertEquals(19.9 * 6 + buy.getString(R.string.RMB), text(buy, R.id.tv_money));
        buy.findViewById(R.id.bt_pay).performClick();
        PopupWindow pay = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The pay sheet must repeat the amount shown on the screen.
        assertEquals(text(buy, R.id.tv_money), text(pay.getContentView(), R.id.tv_pay_amount));
        payInPopup(R.id.ll_alipay);
        waitForToast(R.string.pay_fail);

        // The bill reflects each choice. Row 1 gives priceId 2, six months give 180 days (6 × 30),
        // rb_china gives the region, and the channel is Alipay. The status is still PAYING.
        JSONObject bill = lastBill();
        assertEquals(2, bill.getIntValue("priceId"));
        assertEquals(180, bill.getIntValue("days"));
        assertEquals("china", bill.getString("cloudRegion"));
        assertEquals("ALIPAY", bill.getString("payChannel"));
        assertEquals("PAYING", bill.getString("payStatus"));
    }

    @Test
    public void monthsHelpAndAPlanAreAskedFor() throws Exception {
        signInOwner();
        CloudBuyActivity buy = openBuy(buyIntent("10001", "123456"));
        // The empty string and "0" must be refused with the buy_months toast. Only "3" is accepted
        // and leaves no toast to wait for.
        for (String months : new String[]{"", "0", "3"}) {
            buy.findViewById(R.id.radioButton4).performClick();
            // Each pass reopens the months dialog, so the latest dialog is always the fresh one.
            Dialog ask = ShadowDialog.getLatestDialog();
            ((EditText) ask.findViewById(R.id.et)).setText(months);
            ask.findViewById(R.id.okButton).performClick();
            if (!months.equals("3")) waitForToast(R.string.buy_months);
        }
        assertEquals(buy.getString(R.string.months, "3"), ((TextView) buy.findViewById(R.id.radioButton4)).getText().toString());
        // 29.70 for three months means 9.90 a month for the plan selected when the screen opens.
        // Here the amount has two decimals, unlike the six-month check above.
        assertEquals("29.70" + buy.getString(R.string.RMB), text(buy, R.id.tv_money));

        buy.findViewById(R.id.ib_help).performClick();
        CloBuyDescriptionActivity help = Robolectric.buildActivity(CloBuyDescriptionActivity.class, lastStarted(buy)).setup().get();
        // The help button opens the description screen, titled with cloud_buy_description.
        assertEquals(buy.getString(R.string.cloud_buy_description), text(help, R.id.title));

        synchronized (server) {
            // With no products on the server, a freshly built buy screen has no plan to pick.
            server.products.clear();
        }
        buy = Robolectric.buildActivity(CloudBuyActivity.class, buyIntent("10001", "123456")).setup().get();
        buy.findViewById(R.id.bt_pay).performClick();
        // Paying with no plan gives the choose_file_type toast and must not create a bill.
        waitForToast(R.string.choose_file_type);
        synchronized (server) {
            assertTrue(server.bills.isEmpty());
        }
    }

    @Test
    public void weChatPayNeedsWeChatAndNeverCompletes() throws Exception {
        signInOwner();
        CloudBuyActivity buy = openBuy(buyIntent("10001", "123456"));
        // With no plan row pressed, the order uses the plan selected by default.
        buy.findViewById(R.id.bt_pay).performClick();
        payInPopup(R.id.ll_wechat_pay);
        // Without the WeChat package the screen shows please_install_wechat. The bill has still
        // been created with channel WECHAT.
        waitForToast(R.string.please_install_wechat);
        assertEquals("WECHAT", lastBill().getString("payChannel"));

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Installing a package named com.tencent.mm into the shadow package manager lets the
        // screen find WeChat.
        shadowOf(buy.getPackageManager()).installPackage(weChat);
        ((RecyclerView) buy.findViewById(R.id.recycler_view)).getChildAt(1).findViewById(R.id.panel).performClick();
        buy.findViewById(R.id.bt_pay).performClick();
        payInPopup(R.id.ll_wechat_pay);
        // Pressing row 1 before paying makes the second order carry priceId 2. That tells it apart
        // from the first bill.
        waitFor("a second order", () -> lastBill().getIntValue("priceId") == 2);
        // The private mSubscription field is read by reflection. Its being unsubscribed is the
        // test's sign that the order request has finished.
        waitFor("the order handed to WeChat", () -> ReflectionHelpers.<Subscription>getField(buy, "mSubscription").isUnsubscribed());
        assertNull(ShadowToast.getTextOfLatestToast()); // neither "install WeChat" nor any answer
        // No payment answer comes back, so the bill stays PAYING.
        assertEquals("PAYING", lastBill().getString("payStatus"));
    }

    @Test
    public void anotherRunningPlanIsConfirmedBeforePaying() throws Exception {
        signInOwner();
        // The paid bill from buyUnpaid gives camera 10001 a running plan before this purchase.
        markPaid(buyUnpaid("10001", "123456", 0), 0);
        CloudBuyActivity buy = openBuy(buyIntent("10001", "123456"));
        ((RecyclerView) buy.findViewById(R.id.recycler_view)).getChildAt(2).findViewById(R.id.panel).performClick();
        buy.findViewById(R.id.bt_pay).performClick();
        payInPopup(R.id.ll_alipay);
        String hint = buy.getString(R.string.cloud_buy_hint);
        // Other dialogs can be the latest one, so the wait checks both the dialog's type and its
        // text.
        waitFor("the hint", () -> ShadowDialog.getLatestDialog() instanceof CustomDialog
                && hint.equals(String.valueOf(((CustomDialog) ShadowDialog.getLatestDialog()).getContentText())));
        // Confirming the hint lets payment go on; it still ends in pay_fail and a PAYING bill.
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        waitForToast(R.string.pay_fail);
        assertEquals(3, lastBill().getIntValue("priceId"));
        assertEquals("PAYING", lastBill().getString("payStatus"));
    }
}
