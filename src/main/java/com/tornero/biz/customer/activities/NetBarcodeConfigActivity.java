/*
 * Sits between its caller and DevSearchActivity. The QR code holds the whole "net_json" object as
 * JSON text, but only its "SSID" value is handed on to the search. A RESULT_OK reply is relayed to
 * the caller with its data unchanged, and this screen then closes. Any other result leaves this
 * screen open, so the code can be shown again.
 */
package com.tornero.biz.customer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.uuzuche.lib_zxing.activity.CodeUtils;

/**
 * Wi-Fi set-up by QR code: shows the Wi-Fi settings (extra "net_json") as a QR code for the new
 * camera to read. Next looks for the camera on that Wi-Fi; an OK result from there goes back to
 * the caller.
 */
public class NetBarcodeConfigActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_barcode_config);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ((TextView) findViewById(R.id.title)).setText(R.string.net_barcode_config);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The caller must supply this extra as a serialized fastjson object.
        final JSONObject netJson = (JSONObject) getIntent().getSerializableExtra("net_json");
        ImageView iv_qrcode = (ImageView) findViewById(R.id.iv_qrcode);
        // The QR code is drawn at 600 by 600 pixels.
        iv_qrcode.setImageBitmap(CodeUtils.createImage(netJson.toJSONString(), 600, 600, null));
        findViewById(R.id.bt_next_step).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NetBarcodeConfigActivity.this, DevSearchActivity.class);
                intent.putExtra("ssid", netJson.getString("SSID"));
                // Request code 529 ties the reply to this request in onActivityResult.
                startActivityForResult(intent, 529);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 529 && resultCode == RESULT_OK) {
            // The result code and data from the search screen are passed back to the caller as
            // they are.
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }
}
