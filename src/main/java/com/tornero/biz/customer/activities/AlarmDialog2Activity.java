/*
 * Shows a lock-screen alarm prompt for a device, naming the alarm type and playing the default
 * notification sound each time an alarm intent arrives. The close icon and the delete text both
 * just finish. Tapping the content area copies the device extras from the current intent into a
 * ControlExActivity launch, then finishes. onNewIntent replaces the stored intent before
 * redrawing, so the latest alarm's extras are the ones read on tap.
 */
package com.tornero.biz.customer.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornero.biz.customer.R;

public class AlarmDialog2Activity extends Activity {

    private TextView tv_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_dialog2);
        // These flags let the window show over the keyguard, dismiss a non-secure keyguard, turn
        // the screen on and keep it on while shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        tv_type = findViewById(R.id.tv_type);
        TextView tv_delete = findViewById(R.id.tv_delete);
        ImageView iv_close = findViewById(R.id.iv_close);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.ll_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AlarmDialog2Activity.this, ControlExActivity.class);
                // NEW_TASK is combined with CLEAR_TOP, which clears any activities above an
                // existing ControlExActivity in its task instead of stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // devNum arrives as an int extra but is forwarded as a string, so an alarm without
                // it passes "0".
                intent.putExtra("devNum", String.valueOf(getIntent().getIntExtra("devNum", 0)));
                intent.putExtra("devName", getIntent().getStringExtra("devName"));
                intent.putExtra("msgID", getIntent().getStringExtra("msgID"));
                intent.putExtra("devPwd", getIntent().getStringExtra("devPwd"));
                intent.putExtra("id", getIntent().getIntExtra("id", 0));
                intent.putExtra("isAdmin", getIntent().getIntExtra("isAdmin", 0));
                intent.putExtra("cloudSwitch", getIntent().getIntExtra("cloudSwitch", 0));
                startActivity(intent);
                finish();
            }
        });
        setAlarmContent();
    }

    /**
     * Plays the default notification tone. No looping is set on the Ringtone, so it sounds once
     * per alarm.
     */
    private void defaultMediaPlayer() {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(this, uri);
        r.play();
        Log.d("MainActivity", "AlarmDialog2Activity defaultMediaPlayer()");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        setAlarmContent();
    }

    private void setAlarmContent() {
        // Known type strings map to localized labels, and any other value is shown exactly as
        // received.
        String type = getIntent().getStringExtra("type");
        if (type.equals("ALARM_BELL")) {
            tv_type.setText(R.string.alarm_bell);
        } else if (type.equals("ALARM_MANUAL")) {
            tv_type.setText(R.string.Manual_alarm);
        } else if (type.equals("ALARM_MOTIONDETECT")) {
            tv_type.setText(R.string.motion_detection_alarm);
        } else if (type.equals("ALARM_PIR")) {
            tv_type.setText(R.string.alarm_pir);
        } else if (type.equals("ALARM_LOW_POWER")) {
            tv_type.setText(R.string.alarm_low_power);
        } else if (type.equals("ALARM_COVER")) {
            tv_type.setText(R.string.Occlusion_alarm);
        } else if (type.equals("ALARM_PROTECT")) {
            tv_type.setText(R.string.alarm_protect);
        } else if (type.equals("ALARM_STAY")) {
            tv_type.setText(R.string.alarm_stay);
        } else if (type.equals("ALARM_TOTAL")) {
            tv_type.setText(R.string.Tamper_alarm);
        } else {
            tv_type.setText(type);
        }
        // The sound plays on every call, so both onCreate and each new intent sound again.
        defaultMediaPlayer();
    }
}
