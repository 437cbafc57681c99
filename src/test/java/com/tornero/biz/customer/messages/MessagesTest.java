/*
 * Tests of the message centre, push pop-ups, notification links, do-not-disturb and push tokens,
 * against the test server of ServerTestBase. signedInWithDoorbell registers and signs in, binds
 * doorbell 10001 and can mark a plan as paid. ring posts a device event and returns the server's
 * reply, whose "pushes" array holds what would be sent. deliverXg and deliverMi pass that payload
 * to the app as the broadcasts of its two push receivers. Screens are built from the intents the
 * app started, results that arrive asynchronously are awaited with waitFor, and the server's
 * collections are read under its lock.
 */
package com.tornero.biz.customer.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.ServerTestBase;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tornero.biz.customer.activities.AlarmDialog2Activity;
import com.tornero.biz.customer.activities.AlarmDialogActivity;
import com.tornero.biz.customer.activities.CloudBuyActivity;
import com.tornero.biz.customer.activities.ControlExActivity;
import com.tornero.biz.customer.activities.ConvertActivity;
import com.tornero.biz.customer.activities.LoginActivity;
import com.tornero.biz.customer.activities.MainActivity;
import com.tornero.biz.customer.activities.NewsActivity;
import com.tornero.biz.customer.activities.NewsPhotoActivity;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.PreferenceUtil;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.Utils;
import com.tornero.biz.customer.widget.CustomDialog;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 27–30: message centre, doorbell call and alarm pop-ups from push, deep link, do-not-disturb, push tokens. */
public class MessagesTest extends ServerTestBase {
    /**
     * The account and password of every test in this class that signs in.
     */
    private static final String ACC = "bell8@example.com", PWD = "secret8";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs home through its lifecycle to resumed and visible, and returns the controller so a test
     * can later pause and resume it.
     */
    private static ActivityController<MainActivity> home() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Signs in and binds the doorbell 10001 as "Door"; with a paid plan its events leave a picture. */
    private void signedInWithDoorbell(boolean plan) throws Exception {
        register(ACC, PWD);
        signIn(ACC, PWD);
        // Built before the bind and later reused as the prepay body; fluentPut changes this same
        // object.
        JSONObject cam = new JSONObject().fluentPut("did", "10001").fluentPut("password", "123456");
        bind("10001", "123456", "Door");
        if (plan) {
            // Asks for a 30-day plan with price_id 1 paid through the WECHAT channel; the reply
            // carries the billId.
            String bill = DiicipHttp.getInstance().getNormalService().prepay(json(cam.fluentPut("price_id", 1)
                    .fluentPut("days", 30).fluentPut("payChannel", "WECHAT"))).toBlocking().first();
            synchronized (server) {
                // The bill is set to PAID in the server's map without any payment step, which
                // gives the doorbell its plan.
                server.bills.get(JSON.parseObject(bill).getIntValue("billId")).put("payStatus", "PAID");
            }
        }
    }

    private JSONObject ring(String type) throws Exception {
        // Posts as device 10001 with its password; callers read the reply's "pushes" array.
        return post("/device/event", new JSONObject().fluentPut("did", "10001").fluentPut("password", "123456").fluentPut("type", type));
    }

    /** "Clear" on the message centre, confirmed. */
    private static void clearAll(NewsActivity news) {
        news.findViewById(R.id.tv_clear).performClick();
        // Confirms the clear in the dialog that the tap opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        // The list empties asynchronously, so the hint is awaited.
        waitFor("the empty hint", () -> news.findViewById(R.id.tv_hint).getVisibility() == View.VISIBLE);
    }

    @Test
    public void messageCentreListsFiltersOpensAndClears() throws Exception {
        // With a plan, so events carry a picture and tapping one opens the photo viewer.
        signedInWithDoorbell(true);
        ring("ALARM_BELL");
        ring("ALARM_PIR");
        ActivityController<MainActivity> home = home();
        // The device list is awaited before the Me tab is opened.
        waitFor("the device list", () -> home.get().findViewById(R.id.tv_device_count).getVisibility() == View.VISIBLE);
        // The dot on the Me tab's messages row marks unread messages.
        View dot = meTab(home.get()).findViewById(R.id.tv_msg_sign);
        waitFor("the message dot", () -> dot.getVisibility() == View.VISIBLE);
        home.get().findViewById(R.id.rl_messages).performClick();
        // The messages row only starts an intent; the test builds NewsActivity from it.
        Intent open = shadowOf(home.get()).getNextStartedActivity();
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, open).setup().get();
        RecyclerView list = news.findViewById(R.id.listview);
        waitFor("two messages", () -> list.getChildCount() == 2);
        // Newest first: the PIR event rung second is in the top row and the bell below it.
        assertEquals(app.getString(R.string.alarm_pir), text(list.getChildAt(0), R.id.tv_content));
        assertEquals(app.getString(R.string.alarm_bell), text(list.getChildAt(1), R.id.tv_content));
        // The row labels the device by the name given at binding, after the localized "device"
        // text and a full-width colon.
        assertEquals(app.getString(R.string.device) + "：Door", text(list.getChildAt(1), R.id.tv_device_id));

        news.findViewById(R.id.layout_choose_type).performClick();
        // The tv_type entry of the type pop-up narrows the list to bell events, as the wait below
        // checks.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_type).performClick();
        waitFor("the bell only", () -> list.getChildCount() == 1
                && text(list.getChildAt(0), R.id.tv_content).equals(app.getString(R.string.alarm_bell)));

        list.getChildAt(0).performClick();
        Intent photo = shadowOf(news).getNextStartedActivity();
        assertEquals(NewsPhotoActivity.class.getName(), photo.getComponent().getClassName());
        // Image addresses point to the local test server.
        assertTrue(photo.getStringArrayListExtra("imgs").get(0).startsWith("http://127.0.0.1"));
        // Opening a message marks it read: its status mark hides, and exactly one server message
        // has status 1.
        waitFor("the message read", () -> list.getChildAt(0).findViewById(R.id.view_status).getVisibility() == View.INVISIBLE);
        synchronized (server) {
            assertEquals(1, server.messages.stream().filter(m -> m.getIntValue("status") == 1).count());
        }

        NewsPhotoActivity viewer = Robolectric.buildActivity(NewsPhotoActivity.class, photo).setup().get();
        ((ViewPager) viewer.findViewById(R.id.container)).getChildAt(0).performClick();
        Intent live = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ControlExActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("10001", live.getStringExtra("devNum"));

        clearAll(news);
        assertEquals(0, list.getChildCount());
        synchronized (server) {
            assertTrue(server.messages.isEmpty());
        }
        // The dot is expected to go only once home is paused and resumed.
        home.pause().resume();
        waitFor("the dot gone", () -> dot.getVisibility() == View.GONE);
    }

    /** Taps the selected day (the picker opens on today). */
    private static boolean tapSelectedDay(View view) {
        // Depth-first search for the checked day cell, returning the click's result; it returns
        // false if no checked cell is found.
        if (view instanceof CheckedTextView && ((CheckedTextView) view).isChecked()) return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (tapSelectedDay(((ViewGroup) view).getChildAt(i))) return true;
        return false;
    }

    @Test
    public void messagesOfTheDeviceRowByDayWithoutAPictureAndClearingThem() throws Exception {
        // No plan here, so a tapped message opens live view directly instead of a photo.
        signedInWithDoorbell(false);
        bind("10002", "666666", "Hall");
        ring("ALARM_BELL");
        ring("ALARM_PIR");
        // A third event, from the second device, which the doorbell's own list must not show.
        post("/device/event", new JSONObject().fluentPut("did", "10002").fluentPut("password", "666666").fluentPut("type", "ALARM_BELL"));
        synchronized (server) {
            // The first stored event, the doorbell's bell, moves back one day (now minus 86 400 s,
            // in epoch seconds), so only its PIR event falls on today.
            server.messages.get(0).put("time", String.valueOf(System.currentTimeMillis() / 1000 - 86400));
        }
        MainActivity home = home().get();
        RecyclerView devices = home.findViewById(R.id.recycler_view);
        waitFor("the two devices", () -> devices.getChildCount() == 2);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // The first row is the doorbell; its news button opens only that device's messages.
        devices.getChildAt(0).findViewById(R.id.layout_news).performClick();
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView list = news.findViewById(R.id.listview);
        waitFor("the doorbell's two messages", () -> list.getChildCount() == 2);

        news.findViewById(R.id.layout_choose_time).performClick();
        // Runs the main looper so the date dialog is shown before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        // The picker opens on today, so tapping the checked cell filters to today.
        assertTrue(tapSelectedDay(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.datePicker)));
        // Only the PIR event remains, the bell having been dated a day back.
        waitFor("today's message", () -> list.getChildCount() == 1);
        assertEquals(app.getString(R.string.alarm_pir), text(list.getChildAt(0), R.id.tv_content));
        list.getChildAt(0).performClick();
        Intent live = shadowOf(news).getNextStartedActivity();
        assertEquals(ControlExActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("10001", live.getStringExtra("devNum"));

        // Clearing from a device's list removes only that device's messages, so the second
        // device's event survives on the server.
        clearAll(news);
        synchronized (server) {
            assertEquals(1, server.messages.size());
            assertEquals("10002", server.messages.get(0).getString("deviceId"));
        }
        // A second clear, with nothing left to clear, only shows a toast.
        news.findViewById(R.id.tv_clear).performClick();
        assertEquals(app.getString(R.string.no_message_logging), ShadowToast.getTextOfLatestToast());

        // Built without an intent, the message centre shows the messages of all devices.
        NewsActivity all = Robolectric.buildActivity(NewsActivity.class).setup().get();
        RecyclerView rows = all.findViewById(R.id.listview);
        waitFor("the hall's message", () -> rows.getChildCount() == 1);
        // With the server unreachable, the type filter's request fails, and the list shows no rows
        // and the empty hint.
        cloudUnreachable();
        all.findViewById(R.id.layout_choose_type).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_type).performClick();
        waitFor("the empty hint", () -> all.findViewById(R.id.tv_hint).getVisibility() == View.VISIBLE);
        assertEquals(0, rows.getChildCount());
    }

    /** Shows the Me tab of the home screen. */
    private static View meTab(MainActivity home) {
        // Moves the clock on a second before tapping the Me tab.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        home.findViewById(R.id.tab_me).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The root view of the window, so callers can find views across the whole home screen.
        return home.findViewById(R.id.rl_not_disturb).getRootView();
    }

    @Test
    public void doNotDisturbSwitchesPushesOffAndShowsOnTheDeviceTab() throws Exception {
        signedInWithDoorbell(false);
        MainActivity home = home().get();
        // The device tab's icon is looked up before switching tabs.
        View icon = home.findViewById(R.id.iv_no_disturb);
        meTab(home);
        TextView label = home.findViewById(R.id.tv_not_disturb);
        // Initially the label offers to turn do-not-disturb on.
        waitFor("the switch state", () -> label.getText().toString().equals(app.getString(R.string.open_no_disturb)));

        home.findViewById(R.id.rl_not_disturb).performClick();
        waitFor("do-not-disturb on", () -> label.getText().toString().equals(app.getString(R.string.close_no_disturb)));
        // Index 1 of the compound drawables is the top one.
        assertEquals(R.mipmap.ic_disturb_close, shadowOf(label.getCompoundDrawables()[1]).getCreatedFromResId());
        waitFor("the device tab's icon", () -> icon.getVisibility() == View.VISIBLE);
        // While do-not-disturb is on, the server sends no push for an event.
        assertTrue(ring("ALARM_BELL").getJSONArray("pushes").isEmpty());

        home.findViewById(R.id.rl_not_disturb).performClick();
        waitFor("do-not-disturb off", () -> label.getText().toString().equals(app.getString(R.string.open_no_disturb)));
        assertEquals(R.mipmap.ic_disturb_open, shadowOf(label.getCompoundDrawables()[1]).getCreatedFromResId());
        waitFor("the device tab's icon gone", () -> icon.getVisibility() == View.GONE);
        // Once it is off again, one push is sent.
        assertEquals(1, ring("ALARM_BELL").getJSONArray("pushes").size());
    }

    /** Delivers a push the replacement listed as the XG SDK would: the broadcast its receiver base turns into onTextMessage. */
    private void deliverXg(JSONObject event) {
        app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(app.getPackageName())
                .putExtra("custom_content", event.getJSONArray("pushes").getJSONObject(0).getString("custom")));
        // Running the main looper delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void doorbellPushRingsOverTheLockScreenAndPicksUpToLiveView() throws Exception {
        signedInWithDoorbell(true);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source gets empty media info so the shadow player accepts it, and each
        // created player's shadow is kept for the checks below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // A non-interactive screen, as when the phone is locked.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        deliverXg(ring("ALARM_BELL"));
        // The application, not a screen, starts the call screen.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmDialogActivity.class.getName(), call.getComponent().getClassName());

        AlarmDialogActivity screen = Robolectric.buildActivity(AlarmDialogActivity.class, call).setup().get();
        // The ringtone plays on the first created player, and the phone vibrates.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        ImageView snapshot = screen.findViewById(R.id.iv_icon);
        // Lets main-thread work delayed by up to 1.5 s run before the snapshot is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The event's picture, loaded through Glide, becomes the snapshot.
        waitFor("the snapshot", () -> snapshot.getDrawable() instanceof GlideBitmapDrawable);

        screen.findViewById(R.id.iv_pickup).performClick();
        Intent live = shadowOf(screen).getNextStartedActivity();
        assertEquals(ControlExActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("10001", live.getStringExtra("devNum"));
        assertEquals("DOORBELL", live.getStringExtra("model"));
        // Picking up ends the ringtone player and closes the call screen.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pushTokensOfTheRegistrationsAreSentAtTheNextSignIn() throws Exception {
        register(ACC, PWD);
        signIn(ACC, PWD);
        // A second sign-in of the same account ends the app's session.
        post("/bizweb/app/exclude/login", new JSONObject().fluentPut("phonenumber", ACC).fluentPut("password", Utils.md5(PWD)));
        // The message list's request meets the ended session and brings up the dialog awaited
        // below.
        Robolectric.buildActivity(NewsActivity.class).setup();
        // the list's progress dialog is a CustomDialog too: wait for the one with buttons
        waitFor("the sign-in expired dialog", () -> ShadowDialog.getLatestDialog() instanceof CustomDialog
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.okButton).isShown());
        // Taps the dialog's OK button, after which the XG token is awaited.
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        waitFor("the XG token", () -> !PreferenceUtil.getInstance().getShareData("device_token", "").isEmpty());
        // Mi's registration result, carrying the regId the server must later hold.
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_REGISTER_RESULT).setPackage(app.getPackageName())
                .putExtra("regId", "mi-reg-8"));
        shadowOf(Looper.getMainLooper()).idle();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginName)).setText(ACC);
        ((EditText) login.findViewById(R.id.password)).setText(PWD);
        login.findViewById(R.id.sign_in_button).performClick();
        // The sign-in screen finishing marks the move to home.
        waitFor("the home screen", () -> login.isFinishing());
        synchronized (server) {
            JSONObject tokens = server.accounts.get(ACC).getJSONObject("tokens");
            // The next sign-in sent both tokens: the XG one saved on the device and the Mi regId.
            assertEquals(PreferenceUtil.getInstance().getShareData("device_token"), tokens.getString("xg"));
            assertEquals("mi-reg-8", tokens.getString("mi"));
        }
    }

    private static Intent link(String type, JSONObject body) {
        // The body JSON is URL-encoded into the link's body parameter, with type naming the target
        // screen.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("ipcam://convert?type=" + type + "&body=" + Uri.encode(body.toJSONString())));
    }

    private static JSONObject body(int isAdmin, String type) {
        // The fields a notification body carries for doorbell 10001; isAdmin and type vary between
        // tests.
        return new JSONObject().fluentPut("deviceId", 10001).fluentPut("isAdmin", isAdmin).fluentPut("cloudSwitch", 1)
                .fluentPut("name", "Door").fluentPut("password", "123456").fluentPut("type", type).fluentPut("msgID", "4").fluentPut("id", 4);
    }

    @Test
    public void notificationLinkOpensLiveView() {
        Intent link = link("ControlExActivity", body(0, "ALARM_BELL"));
        assertEquals(ConvertActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        ConvertActivity convert = Robolectric.buildActivity(ConvertActivity.class, link).setup().get();
        Intent live = shadowOf(convert).getNextStartedActivity();
        // The link opens live view with the device number, its password and the message id from
        // the body, and the converter finishes.
        assertEquals(ControlExActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("10001", live.getStringExtra("devNum"));
        assertEquals("123456", live.getStringExtra("devPwd"));
        assertEquals("4", live.getStringExtra("msgID"));
        assertTrue(convert.isFinishing());
    }

    @Test
    public void notificationLinkForAnExpiringPlanOrWithABadBody() {
        Intent buy = shadowOf(Robolectric.buildActivity(ConvertActivity.class, link("ControlExActivity", body(1, "CLOUD_EXPIRE")))
                .setup().get()).getNextStartedActivity();
        // An admin's CLOUD_EXPIRE link goes to the plan purchase screen instead of live view.
        assertEquals(CloudBuyActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("10001", buy.getStringExtra("devNum"));

        ConvertActivity bad = Robolectric.buildActivity(ConvertActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ipcam://convert?type=ControlExActivity&body=nonsense"))).setup().get();
        // A body that is not JSON starts nothing and only shows the network-failure toast.
        assertNull(shadowOf(bad).getNextStartedActivity());
        assertEquals(app.getString(R.string.hint_fail_network_request), ShadowToast.getTextOfLatestToast());
    }

    private void deliverMi(String content) {
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.getPackageName())
                .putExtra("content", content));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmPopUpOnlyWithTheScreenOffAndNoCallScreenOverTheSameLiveView() throws Exception {
        signedInWithDoorbell(false);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        PowerManager power = app.getSystemService(PowerManager.class);
        // The body string that the server's PIR push carries.
        String pir = JSON.parseObject(ring("ALARM_PIR").getJSONArray("pushes").getJSONObject(0).getString("custom")).getString("body");
        deliverMi(pir);
        // Delivered as is while the screen is on, the alarm shows no pop-up.
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(power).setIsInteractive(false);
        // With the screen off, and the body wrapped under "content", the alarm pop-up is started.
        deliverMi(new JSONObject().fluentPut("content", pir).toJSONString());
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmDialog2Activity.class.getName(), shown.getComponent().getClassName());
        AlarmDialog2Activity popUp = Robolectric.buildActivity(AlarmDialog2Activity.class, shown).setup().get();
        assertEquals(app.getString(R.string.alarm_pir), ((TextView) popUp.findViewById(R.id.tv_type)).getText().toString());
        // Tapping the pop-up's content opens live view of 10001.
        popUp.findViewById(R.id.ll_content).performClick();
        assertEquals("10001", shadowOf(popUp).getNextStartedActivity().getStringExtra("devNum"));

        shadowOf(power).setIsInteractive(true);
        Intent watch = new Intent(app, ControlExActivity.class).putExtra("devNum", "10001").putExtra("devPwd", "123456");
        ActivityController<ControlExActivity> live = Robolectric.buildActivity(ControlExActivity.class, watch).setup();
        deliverXg(ring("ALARM_BELL"));
        // While live view of 10001 is open, a bell push starts no call screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        live.pause().stop().destroy();
        deliverXg(ring("ALARM_BELL"));
        // Once live view is destroyed, the same push starts the call screen.
        ActivityController<AlarmDialogActivity> call = Robolectric.buildActivity(AlarmDialogActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        call.get().findViewById(R.id.iv_hangup).performClick();
        assertTrue(call.get().isFinishing());
        // Hanging up finishes the call screen and starts nothing.
        assertNull(shadowOf(call.get()).getNextStartedActivity());
        // signed in elsewhere now: a picture request after the hang-up would end in the sign-out event
        post("/bizweb/app/exclude/login", new JSONObject().fluentPut("phonenumber", ACC).fluentPut("password", Utils.md5(PWD)));
        List<Integer> events = new ArrayList<>();
        // Collects the message type of every DataBeanEvent posted on the bus from here on.
        RxBus.getInstance().toObserverable(DataBeanEvent.class).subscribe(e -> events.add(e.getMsgType()));
        call.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Looper time and one real second both pass, so delayed and background work can finish
        // before the events are checked.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
    }
}
