/*
 * Settings screen whose one wired action logs the user out. The logout row unregisters push,
 * blanks the saved password and token, marks the account offline and turns the alarm setting back
 * on. It then clears the ACache store, opens LoginActivity and finishes.
 */
package com.tornero.biz.customer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.utils.ACache;
import com.tornero.biz.customer.utils.PreferenceUtil;
import com.tornero.biz.customer.xgpush.PushUtil;

public class AppSettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        TextView titleView = findViewById(R.id.title);
        titleView.setText(R.string.usercenter_set);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        LinearLayout set_logout = findViewById(R.id.set_logout);
        set_logout.setOnClickListener(this);
    }


    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.set_logout:
                // Unregistration uses the application context from MainApplication rather than
                // this activity.
                PushUtil.unResisterPush(MainApplication.getInstance().getApplicationContext());
                PreferenceUtil.getInstance().putShareData("password", "");
                PreferenceUtil.getInstance().putShareData("user_token", "");
                PreferenceUtil.getInstance().putBooleanShareData("isAccountOnline", false);
                // The alarm setting is set to true rather than cleared, so the next login starts
                // with alarms on.
                PreferenceUtil.getInstance().putBooleanShareData("setting_alarm_switch", true);
                ACache.get(this).clear();
                startActivity(new Intent(this, LoginActivity.class));
                // finish removes this screen, so pressing back from the login screen does not
                // return to settings.
                finish();
                break;
        }
    }

}
