/*
 * Receives WeChat's reply to a sign-in request. onCreate hands the launching intent to the WeChat
 * API with this activity as the handler, then finishes straight away, so the screen never stays
 * open. Only a successful SendAuth response produces the broadcast; requests, failed or cancelled
 * answers, and other response types are dropped.
 */
package com.tornero.airbiz.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Where WeChat answers a sign-in request: the auth code goes to the login screen as the local
 * broadcast "action_wx_auth" (extra "code").
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This activity is the event handler, so WeChat's answer comes back through onResp below.
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ERR_OK) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action_wx_auth")
                    .putExtra("code", ((SendAuth.Resp) resp).code));
        }
    }
}
