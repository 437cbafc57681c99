/*
 * First step of binding a phone number: reuses the phone-entry screen of IdentifyingLoginActivity
 * and relabels it. It forwards the number, together with the verify_token and isLoginFacebook
 * extras it received, to BindPhone2Activity. Registration checks go through the parent's
 * isUserRegister2 instead of the default check.
 */
package com.tornero.biz.customer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.tornero.biz.customer.R;

public class BindPhoneActivity extends IdentifyingLoginActivity {

    private String verifyToken;
    private TextView tv_bind_phone;
    private boolean isLoginFacebook;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tv_bind_phone = findViewById(R.id.tv_bind_phone);
        tv_bind_phone.setText(R.string.me_bind_tel);
        verifyToken = getIntent().getStringExtra("verify_token");
        isLoginFacebook = getIntent().getBooleanExtra("isLoginFacebook",false);
    }

    @Override
    protected void isUserRegister(String phonenumber) {
        isUserRegister2(phonenumber);
    }

    @Override
    protected void toNext(String phonenumber) {
        Intent intent = new Intent(BindPhoneActivity.this,BindPhone2Activity.class);
        intent.putExtra("phonenumber",phonenumber);
        intent.putExtra("verify_token",verifyToken);
        intent.putExtra("isLoginFacebook", isLoginFacebook);
        // Started without finishing this screen, so pressing back returns here.
        startActivity(intent);
    }
}
