/*
 * Finishes password recovery. It broadcasts action_find_pwd, shows the account and a title from
 * its intent, and its login button hands that account and new password to the sign-in screen.
 */
package com.tornero.biz.customer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;

/**
 * 找回密码第4步-完成：新密码已设置，可用它登录
 */
public class FindPwd4Activity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pwd4);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Blanks the action bar title so only the layout's own title view shows.
        setTitle("");
        sendBroadcast(new Intent("action_find_pwd")); // the code and new-password steps are done: close them
        // Final so the click listener can read the account and password extras later.
        final Intent intent = getIntent();
        // A missing or empty title extra falls back to the account_find string.
        String title = intent.getStringExtra("title");
        ((TextView) findViewById(R.id.title)).setText(TextUtils.isEmpty(title) ? getString(R.string.account_find) : title);
        ((TextView) findViewById(R.id.tv_account)).setText(intent.getStringExtra("account"));
        findViewById(R.id.bt_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sign-in screen opens with the account and the new password filled in.
                Intent login = new Intent(FindPwd4Activity.this, LoginActivity.class);
                // Any screens above an existing sign-in screen in the task are closed.
                login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                login.putExtra("account", intent.getStringExtra("account"));
                login.putExtra("password", intent.getStringExtra("password"));
                startActivity(login);
                // Finished so that going back from sign-in does not return here.
                finish();
            }
        });
    }
}
