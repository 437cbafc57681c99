/*
 * Shows the fixed cloud-storage purchase description from the layout, under a toolbar whose up
 * arrow closes the screen.
 */
package com.tornero.biz.customer.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;

/**
 * 云存储购买说明
 */
public class CloBuyDescriptionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clo_buy_description);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar's own title is blanked so that only the layout's title TextView shows a
        // heading.
        setTitle("");
        ((TextView) findViewById(R.id.title)).setText(R.string.cloud_buy_description);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up just closes this screen, going back to whichever screen opened it.
        finish();
        return super.onSupportNavigateUp();
    }
}
