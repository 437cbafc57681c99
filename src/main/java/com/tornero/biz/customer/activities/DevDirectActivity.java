/*
 * Lets the user open a device directly by typing its number and password, without searching for it
 * first. The form checks that both fields are filled, then passes the trimmed values to
 * ControlExActivity and closes itself, so going back from the control screen skips this form.
 */
package com.tornero.biz.customer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;

public class DevDirectActivity extends BaseActivity {

    private EditText etName, etGuid, etGupwd;
    private View devAdd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adddev);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ((TextView) findViewById(R.id.title)).setText(R.string.config_direct_connect);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.config_direct_connect);
        // The add-device layout is reused here; hiding the name row leaves only the number and
        // password fields that the click handler checks.
        findViewById(R.id.llyt_device_name).setVisibility(View.GONE);
        etGuid = findViewById(R.id.add_guid);
        etGupwd = findViewById(R.id.add_gupwd);
        etName = findViewById(R.id.add_name);
        devAdd = findViewById(R.id.add_dev);
        devAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are checked in order, number before password, and only the first empty
                // one gets focus and an error; input made only of spaces counts as empty after
                // trim.
                if (TextUtils.isEmpty(etGuid.getText().toString().trim())) {
                    etGuid.requestFocus();
                    etGuid.setError(getString(R.string.please_enter_device_number));
                } else if (TextUtils.isEmpty(etGupwd.getText().toString().trim())) {
                    etGupwd.requestFocus();
                    etGupwd.setError(getString(R.string.please_enter_device_password));
                } else {
                    directConnect(etGuid.getText().toString().trim(), etGupwd.getText().toString().trim());
                }
            }
        });
    }

    /**
     * Opens the control screen with the fixed user "admin" and a channel count of one, passed as
     * the string "1", then finishes this activity.
     */
    private void directConnect(String guid, String devPwd) {
        Intent intent = new Intent(this, ControlExActivity.class);
        intent.putExtra("devNum", guid);
        intent.putExtra("devUser", "admin");
        intent.putExtra("devPwd", devPwd);
        intent.putExtra("devChannelCount","1");
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
