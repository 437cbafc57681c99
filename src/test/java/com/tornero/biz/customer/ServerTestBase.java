package com.tornero.biz.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.AppConsts;
import com.tornero.biz.customer.utils.PreferenceUtil;
import com.tornero.biz.customer.utils.Utils;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import cloud.CloudServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Each test gets a fresh cloud replacement at the address of the app's setting base_url. Another
 * test run that holds the port (a second checkout) is waited for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected CloudServer server;
    private ServerSocket unanswered;

    @Before
    public void startCloud() throws Exception {
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort();
        long giveUp = System.currentTimeMillis() + 15 * 60_000;
        while (server == null) {
            try {
                server = CloudServer.start(port);
            } catch (BindException e) {
                if (System.currentTimeMillis() > giveUp) throw e;
                Thread.sleep(200);
            }
        }
    }

    /**
     * AppConsts' folders were fixed when it loaded, in the shared storage of an earlier test: each test's
     * shared storage is put there too, so that the FileProvider (which keeps its root) agrees with them.
     */
    @Before
    public void storageAtAppFolder() {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(AppConsts.SDCARD_PATH));
    }

    /**
     * Activities a test left open are closed, so that their timers and event-bus subscriptions (the device tab
     * polls every 30 s) don't act in the tests that follow.
     */
    @After
    public void closeOpenActivities() {
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        monitor.getActivitiesInStage(Stage.RESUMED).forEach(in::callActivityOnPause);
        for (Stage stage : new Stage[]{Stage.STARTED, Stage.RESTARTED, Stage.PAUSED})
            monitor.getActivitiesInStage(stage).forEach(in::callActivityOnStop);
        for (Stage stage : new Stage[]{Stage.CREATED, Stage.STOPPED})
            monitor.getActivitiesInStage(stage).forEach(in::callActivityOnDestroy);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopCloud() throws Exception {
        if (server != null) server.stop();
        if (unanswered != null) unanswered.close();
    }

    /**
     * The cloud can't be reached: its replacement stops, and the port stays taken by a socket that
     * closes each connection unanswered, so that no other checkout's run starts its server there.
     */
    protected void cloudUnreachable() throws Exception {
        int port = server.getPort();
        server.stop();
        unanswered = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                while (true) unanswered.accept().close();
            } catch (IOException closed) {
            }
        }).start();
    }

    /** Runs the main looper (where the replies of background calls land) until cond holds. */
    protected static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; toast: " + ShadowToast.getTextOfLatestToast());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Posts JSON to the replacement as a client other than the app would, and returns its answer. */
    protected JSONObject post(String path, Object body) throws Exception {
        Request request = new Request.Builder().url("http://127.0.0.1:" + server.getPort() + path)
                .post(RequestBody.create(MediaType.parse("application/json"), JSON.toJSONString(body))).build();
        return JSON.parseObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    /** A JSON body as the app's screens send it. */
    protected static RequestBody json(Object body) {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(body));
    }

    /** Binds a camera through the app's own cloud client (its session), as the add screens do. */
    protected static void bind(String did, String pwd, String name) {
        String answer = DiicipHttp.getInstance().getNormalService().addDev(json(new JSONObject()
                .fluentPut("did", did).fluentPut("password", pwd).fluentPut("name", name))).toBlocking().first();
        assertEquals(answer, 0, (int) JSON.parseObject(answer).getInteger("code"));
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Makes an account through the replacement's own register calls. */
    protected void register(String account, String password) throws Exception {
        String key = account.contains("@") ? "email" : "phonenumber";
        post(account.contains("@") ? "/bizweb/app/exclude/emailVerifycode" : "/bizweb/app/exclude/Verifycode",
                new JSONObject().fluentPut(key, account));
        JSONObject answer = post("/bizweb/app/exclude/register", new JSONObject().fluentPut(key, account)
                .fluentPut("password", Utils.md5(password)).fluentPut("verifyCode", server.lastCode(account)));
        assertEquals(answer.toJSONString(), 0, (int) answer.getInteger("code"));
    }

    /** Signs the app in as the login screen does: the session in the app's cookie jar, the account remembered. */
    protected void signIn(String account, String password) throws Exception {
        JSONObject body = new JSONObject().fluentPut("phonenumber", account).fluentPut("password", Utils.md5(password));
        String answer = DiicipHttp.getLoginInstance().getNormalLoginService()
                .login(json(body))
                .toBlocking().first();
        assertEquals(answer, 0, (int) JSON.parseObject(answer).getInteger("code"));
        PreferenceUtil.getInstance().putShareData("user_tel", account);
        PreferenceUtil.getInstance().putShareData("password", Utils.md5(password));
        PreferenceUtil.getInstance().putBooleanShareData("isAccountOnline", true);
    }

    /**
     * The event bus outlives each test, but the main looper its subscribers deliver on is reset between
     * tests: subscribers that screens left behind stop draining and fail a later test that posts past
     * their buffer. Each test ends by giving the bus a fresh subject.
     */
    @After
    public void freshEventBus() throws Exception {
        java.lang.reflect.Field bus = com.tornero.biz.customer.utils.RxBus.class.getDeclaredField("bus");
        bus.setAccessible(true);
        bus.set(com.tornero.biz.customer.utils.RxBus.getInstance(), new rx.subjects.SerializedSubject<>(rx.subjects.PublishSubject.create()));
    }
}
