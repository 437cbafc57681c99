/*
 * Full-screen splash that shows an animated welcome image, then opens MainActivity when the stored
 * "isAccountOnline" flag is true and LoginActivity otherwise. It moves on either through a
 * Runnable posted for 1500 ms or on the first touch, whichever comes first, and isOpened stops the
 * later trigger from opening a second screen. On EMUI it also connects to HMS and then requests a
 * push token.
 */
package com.tornero.biz.customer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.utils.CommonUtils;
import com.tornero.biz.customer.utils.CrashHandler;
import com.tornero.biz.customer.utils.PreferenceUtil;
import com.tornero.biz.customer.utils.Rom;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;

public class WelcomeActivity extends AppCompatActivity {
    protected static final String TAG = "MainActivity";
    private boolean isOpened;
    private ImageView welcome;
    /**
     * Kept in a field so onDestroy can remove the same instance it posted.
     */
    private final Runnable openRunnable = new OpenRunnable();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_welcome);
        // Only on EMUI; getToken is requested after the connect callback, whatever rst it reports.
        if (Rom.isEmui()) {
            HMSAgent.connect(WelcomeActivity.this, new ConnectHandler() {
                @Override
                public void onConnect(int rst) {
                    Log.d("HMSAgent", "HMS connect end:" + rst);
                    getToken();
                }
            });
        }
        CrashHandler.getInstance().init(this);

        welcome = findViewById(R.id.welcome);
        String lang = CommonUtils.getAdjustLanguageCode(WelcomeActivity.this, false);
        // Only the language code "en" gets the English image; any other code gets the other one.
        // DiskCacheStrategy.SOURCE caches the original GIF data.
        Glide.with(this).load("en".equals(lang) ? R.drawable.bg_welcome_en : R.drawable.bg_welcome_zh).asGif()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(welcome);
        // Moves on by itself after 1500 ms, unless the screen is gone by then. A touch can move on
        // earlier.
        welcome.postDelayed(openRunnable,1500);
        // Setting this after postDelayed is fine, because the Runnable runs later on this same
        // thread.
        isOpened = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        welcome.removeCallbacks(openRunnable);
    }

    private void getToken() {
        HMSAgent.Push.getToken(new GetTokenHandler() {
            @Override
            public void onResult(int rst) {
                Log.d("HMSAgent", "GetTokenHandler:" + rst);
            }
        });
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN counts, so one gesture triggers at most one call, and isOpened ignores
        // any later ones.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            openNextPage();
        }
        return super.onTouchEvent(event);
    }
    private void openNextPage(){
        if (!isOpened) {
            isOpened = true;
            Intent intent = new Intent();
            if (PreferenceUtil.getInstance().getBooleanShareData("isAccountOnline")) {//如果账号在线就进入主页
                intent.setClass(WelcomeActivity.this, MainActivity.class);
            }else {
                intent.setClass(WelcomeActivity.this, LoginActivity.class);
            }
            // CLEAR_TOP clears activities above an existing instance of the target, and finish()
            // then removes the splash so Back does not return to it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            // Called right after startActivity and finish, so the switch uses a fade instead of
            // the default animation.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        }
    }
    private class OpenRunnable implements Runnable {
        @Override
        public void run() {
            openNextPage();
        }
    }
}
