package com.tornero.biz.customer.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.fragment.MainDevicePage;
import com.tornero.biz.customer.fragment.MainMePage;
import com.tornero.biz.customer.fragment.MainMediaPage;
import com.tornero.biz.customer.xgpush.PushUtil;

/**
 * The home screen after sign-in: the device list, media and me tabs.
 */
public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    private Fragment[] pages;
    private Fragment current;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Signed in: this phone is registered for pushes (a sign-out unregisters it).
        PushUtil.registerPush(getApplicationContext());
        pages = new Fragment[]{MainDevicePage.newInstance(), MainMediaPage.newInstance(), MainMePage.newInstance(0)};
        RadioGroup tabs = findViewById(R.id.main_tabs);
        tabs.setOnCheckedChangeListener(this);
        tabs.check(R.id.tab_device);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Fragment page = checkedId == R.id.tab_media ? pages[1] : checkedId == R.id.tab_me ? pages[2] : pages[0];
        // RadioGroup.check reports the same tab twice
        if (page == current) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (current != null) {
            transaction.hide(current);
        }
        if (page.isAdded()) {
            transaction.show(page);
        } else {
            transaction.add(R.id.main_container, page);
        }
        transaction.commit();
        current = page;
    }

    @Override
    protected void onSubscriptionEventReceived(DataBeanEvent event) {
        // The device tab's unread count (10017): a Me tab not shown yet is made with the latest one.
        if (event.getMsgType() == DataBeanEvent.TYPE_REFRESH_MSG && !pages[2].isAdded()) {
            pages[2] = MainMePage.newInstance(Integer.parseInt(event.getMsgStringData()));
        }
    }
}
