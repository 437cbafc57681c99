/*
 * Opening step of adding a device: the next button starts DevConfigActivity for a result, and a
 * successful result is passed unchanged to this screen's own caller before it closes. Any other
 * result keeps this screen open.
 */
package com.tornero.biz.customer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;

public class PreConfigActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_config);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        TextView title = findViewById(R.id.title);
        title.setText(R.string.add_new_dev);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Button btnNext = findViewById(R.id.bt_next_step);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 529 ties the result back to onActivityResult below.
                startActivityForResult(new Intent(PreConfigActivity.this, DevConfigActivity.class), 529);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed configuration leaves this screen open for another try.
        if(requestCode == 529 && resultCode == RESULT_OK){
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
