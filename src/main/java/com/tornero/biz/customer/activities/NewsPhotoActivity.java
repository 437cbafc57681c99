/*
 * Reuses the cloud photo detail screen as a plain viewer. Share, download, delete and the title
 * are hidden, and tapping the photo opens the device control screen for the photo's device.
 */
package com.tornero.biz.customer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class NewsPhotoActivity extends CloudPhotoDetailActivity {
    private int cloudSwitch;
    private String model, devName, devPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        devName = getIntent().getStringExtra("devName");
        devPwd = getIntent().getStringExtra("devPwd");
        // cloudSwitch defaults to 0 when the extra is missing; these values are only passed on to
        // the control screen.
        cloudSwitch = getIntent().getIntExtra("cloudSwitch", 0);
        model = getIntent().getStringExtra("model");
        super.onCreate(savedInstanceState);
        layout_share.setVisibility(View.GONE);
        layout_download.setVisibility(View.GONE);
        layout_delete.setVisibility(View.GONE);
        title.setVisibility(View.GONE);

        iv_photo.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == iv_photo.getId()) {
            // 点击图片跳转控制界面
            Intent intent = new Intent(NewsPhotoActivity.this, ControlExActivity.class);
            intent.putExtra("devName", devName);
            intent.putExtra("devPwd", devPwd);
            intent.putExtra("isAdmin", isAdmin);
            intent.putExtra("devNum", String.valueOf(devNum));
            intent.putExtra("cloudSwitch", cloudSwitch);
            intent.putExtra("model", model);
            startActivity(intent);
            // Finishing here means back from the control screen does not return to this photo.
            finish();
        }
    }
}
