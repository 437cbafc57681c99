package com.tornero.biz.customer.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.ServerTestBase;
import com.tornero.biz.customer.activities.ControlExActivity;
import com.tornero.biz.customer.activities.NewsActivity;
import com.tornero.biz.customer.activities.NewsPhotoActivity;
import com.tornero.biz.customer.http.DiicipHttp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/** Jobs 27–30: message centre, doorbell call and alarm pop-ups from push, deep link, do-not-disturb, push tokens. */
public class MessagesTest extends ServerTestBase {
    private static final String ACC = "13800000008", PWD = "secret8";
    private final Application app = RuntimeEnvironment.getApplication();

    private static RequestBody json(Object o) {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSON.toJSONString(o));
    }

    /** Signs in and binds the doorbell 10001 as "Door"; with a paid plan its events leave a picture. */
    private void signedInWithDoorbell(boolean plan) throws Exception {
        register(ACC, PWD);
        signIn(ACC, PWD);
        JSONObject cam = new JSONObject().fluentPut("did", "10001").fluentPut("password", "123456");
        DiicipHttp.getInstance().getNormalService().addDev(json(new JSONObject(cam).fluentPut("name", "Door")))
                .toBlocking().first();
        if (plan) {
            String bill = DiicipHttp.getInstance().getNormalService().prepay(json(cam.fluentPut("price_id", 1)
                    .fluentPut("days", 30).fluentPut("payChannel", "WECHAT"))).toBlocking().first();
            synchronized (server) {
                server.bills.get(JSON.parseObject(bill).getIntValue("billId")).put("payStatus", "PAID");
            }
        }
    }

    private JSONObject ring(String type) throws Exception {
        return post("/device/event", new JSONObject().fluentPut("did", "10001").fluentPut("password", "123456").fluentPut("type", type));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void messageCentreListsFiltersOpensAndClears() throws Exception {
        signedInWithDoorbell(true);
        ring("ALARM_BELL");
        ring("ALARM_PIR");
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        RecyclerView list = news.findViewById(R.id.listview);
        waitFor("two messages", () -> list.getChildCount() == 2);
        assertEquals(app.getString(R.string.alarm_pir), text(list.getChildAt(0), R.id.tv_content));
        assertEquals(app.getString(R.string.alarm_bell), text(list.getChildAt(1), R.id.tv_content));
        assertEquals(app.getString(R.string.device) + "：Door", text(list.getChildAt(1), R.id.tv_device_id));

        news.findViewById(R.id.layout_choose_type).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_type).performClick();
        waitFor("the bell only", () -> list.getChildCount() == 1
                && text(list.getChildAt(0), R.id.tv_content).equals(app.getString(R.string.alarm_bell)));

        View row = list.getChildAt(0);
        row.performClick();
        Intent photo = shadowOf(news).getNextStartedActivity();
        assertEquals(NewsPhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertTrue(photo.getStringArrayListExtra("imgs").get(0).startsWith("http://127.0.0.1"));
        waitFor("the message read", () -> list.getChildAt(0).findViewById(R.id.view_status).getVisibility() == View.INVISIBLE);
        synchronized (server) {
            assertEquals(1, server.messages.stream().filter(m -> m.getIntValue("status") == 1).count());
        }

        NewsPhotoActivity viewer = Robolectric.buildActivity(NewsPhotoActivity.class, photo).setup().get();
        ((android.support.v4.view.ViewPager) viewer.findViewById(R.id.container)).getChildAt(0).performClick();
        Intent live = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ControlExActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("10001", live.getStringExtra("devNum"));

        news.findViewById(R.id.tv_clear).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        waitFor("the empty hint", () -> news.findViewById(R.id.tv_hint).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getChildCount());
        synchronized (server) {
            assertTrue(server.messages.isEmpty());
        }
    }
}
