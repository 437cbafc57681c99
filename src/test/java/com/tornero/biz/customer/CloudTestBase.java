package com.tornero.biz.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.activities.CloudBuyActivity;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.http.RequestServices;
import com.tornero.biz.customer.utils.AppConsts;
import com.tornero.biz.customer.utils.QMUIDisplayHelper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import okhttp3.RequestBody;
import rx.Observable;

/**
 * What the cloud storage tests share: cameras bound to the signed-in account, a purchase made on
 * the buy screen up to the pay stand-in's unpaid answer, and the test's own mark that a bill is paid.
 */
public abstract class CloudTestBase extends ServerTestBase {

    /**
     * App classes keep their static state across tests: the app's folder (where ServerTestBase
     * puts the shared storage back) is emptied, and each test starts with no last tap.
     */
    @Before
    public void emptyFolderNoLastTap() throws Exception {
        if (new File(AppConsts.APP_PATH).exists()) {
            try (Stream<Path> files = Files.walk(Paths.get(AppConsts.APP_PATH))) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        ReflectionHelpers.setStaticField(QMUIDisplayHelper.class, "lastClickTime", -1_000_000L);
    }

    /** Calls the cloud as the signed-in app does and gives the answer. */
    protected static JSONObject call(BiFunction<RequestServices, RequestBody, Observable<String>> request, JSONObject body) {
        return JSON.parseObject(request.apply(DiicipHttp.getInstance().getNormalService(), json(body)).toBlocking().first());
    }

    /** Binds a camera to the signed-in account as the add-device screen does. */
    protected static void bind(String did, String pwd) {
        bind(did, pwd, "cam" + did);
    }

    /** owner@example.com signs in and binds camera 10001 as its admin. */
    protected void signInOwner() throws Exception {
        register("owner@example.com", "abc12345");
        signIn("owner@example.com", "abc12345");
        bind("10001", "123456");
    }

    /** The owner shares camera 10001 with a second account, guest@example.com. */
    protected void shareWithGuest() throws Exception {
        register("guest@example.com", "abc12345");
        call(RequestServices::devShare, new JSONObject().fluentPut("did", "10001").fluentPut("password", "123456")
                .fluentPut("email", "guest@example.com"));
    }

    /** Opens the buy screen for the camera as the settings screen does and waits for its plans. */
    protected static CloudBuyActivity openBuy(Intent intent) {
        CloudBuyActivity buy = Robolectric.buildActivity(CloudBuyActivity.class, intent).setup().get();
        RecyclerView plans = buy.findViewById(R.id.recycler_view);
        waitFor("the plans", () -> plans.getAdapter().getItemCount() > 0);
        settle();
        return buy;
    }

    protected static Intent buyIntent(String did, String pwd) {
        return new Intent(RuntimeEnvironment.getApplication(), CloudBuyActivity.class).putExtra("devNum", did).putExtra("devPwd", pwd);
    }

    /** Picks the plan at row, pays with Alipay, waits for the unpaid answer and gives the bill's id. */
    protected int buyUnpaid(String did, String pwd, int row) {
        CloudBuyActivity buy = openBuy(buyIntent(did, pwd));
        ((RecyclerView) buy.findViewById(R.id.recycler_view)).getChildAt(row).findViewById(R.id.panel).performClick();
        buy.findViewById(R.id.bt_pay).performClick();
        payInPopup(R.id.ll_alipay);
        waitForToast(R.string.pay_fail);
        synchronized (server) {
            return server.bills.keySet().stream().mapToInt(Integer::intValue).max().getAsInt();
        }
    }

    /** Picks the channel in the open pay popup and confirms. */
    protected static void payInPopup(int channel) {
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pop.getContentView().findViewById(channel).performClick();
        pop.getContentView().findViewById(R.id.bt_ok).performClick();
    }

    /** Only a test marks a bill paid; daysAgo moves the purchase back in time. */
    protected void markPaid(int billId, int daysAgo) {
        synchronized (server) {
            server.bills.get(billId).fluentPut("payStatus", "PAID").put("createTime",
                    LocalDateTime.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        }
    }

    /** The camera reports a doorbell press to the cloud. */
    protected void ring(String did, String pwd) throws Exception {
        post("/device/event", new JSONObject().fluentPut("did", did).fluentPut("password", pwd).fluentPut("type", "ALARM_BELL"));
    }

    protected int cloudFiles(String did) {
        synchronized (server) {
            return server.cameras.get(did).getJSONArray("files").size();
        }
    }

    /** Lets the screen lay out and draw what has just arrived. */
    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A tap after a pause, as a person makes it (screens ignore a second tap within 500 ms). */
    protected static void tap(View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        view.performClick();
    }

    /** Waits for the toast, then forgets it, so that a later wait for the same text needs a new one. */
    protected static void waitForToast(int text) {
        String expected = RuntimeEnvironment.getApplication().getString(text);
        waitFor("toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** The last screen that activity started, skipping any before it (such as the location settings). */
    protected static Intent lastStarted(Activity activity) {
        Intent last = null;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) last = next;
        return last;
    }
}
