/*
 * Presents an incoming-call style alarm screen for a device. It loops a ringtone, vibrates while
 * in the foreground, and after a short delay fetches the alarm's push record to show a snapshot.
 * Device details from the launching intent are held in fields: pickup forwards them to
 * ControlExActivity, while hangup only stops the sound and closes. A new intent reloads those
 * fields, cancels the running request, rebuilds the player and schedules a fresh fetch. Ringing
 * and vibration start in onResume and stop in onPause.
 */
package com.tornero.biz.customer.activities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.AppConsts;
import com.tornero.biz.customer.utils.RxBus;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AlarmDialogActivity extends BaseActivity implements View.OnClickListener {
    protected static final String TAG = "AlarmDialogActivity";

    private ImageView iv_icon;
    private MediaPlayer mMediaPlayer;
    private int isAdmin;
    private int devNum;
    private String devPwd;
    private String devName;
    private int id;
    private String msgID;
    /**
     * Pickup forwards msgID while this still equals "model". Once a response has replaced it, the
     * new value is forwarded as "model" instead, and a response without "model" sets it to null.
     * Each alarm's extras set it back to "model".
     */
    private String model = "model";
    private int cloudSwitch;

    private Subscription mSubscription;
    /**
     * Holds the pending delayed fetch so it can be removed from iv_icon before rescheduling and on
     * destroy.
     */
    private Runnable mPictureTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        setContentView(R.layout.activity_alarm_dialog);
        // Order matters here. The intent fields are read before the fetch uses msgID, and init
        // binds iv_icon before getSinglePushMsg posts to it.
        getIntentData(getIntent());
        initRing();
        init();
        getSinglePushMsg();
    }

    private void getIntentData(Intent intent) {
        devNum = intent.getIntExtra("devNum", 0);
        isAdmin = intent.getIntExtra("isAdmin", 0);
        cloudSwitch = intent.getIntExtra("cloudSwitch", 0);
        devName = intent.getStringExtra("devName");
        devPwd = intent.getStringExtra("devPwd");
        id = intent.getIntExtra("id", 0);
        msgID = intent.getStringExtra("msgID");
        model = "model";
    }

    private void init() {
        iv_icon = findViewById(R.id.iv_icon);
        ImageView iv_hangup = findViewById(R.id.iv_hangup);
        ImageView iv_pickup = findViewById(R.id.iv_pickup);
        iv_icon.setOnClickListener(this);
        iv_hangup.setOnClickListener(this);
        iv_pickup.setOnClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getIntentData(intent);
        // The previous request is cancelled before the new fetch is scheduled, so a late response
        // for the earlier alarm cannot overwrite model or the image.
        unSubscribe(mSubscription);
        releaseMedia();
        initRing();
        getSinglePushMsg();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sound and vibration restart on every resume. onPause only pauses the player, so the same
        // player continues here.
        playRing();
        startVibrator();
    }

    private void startVibrator() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // The first entry is the delay before vibrating, and on and off times then alternate: wait
        // 800 ms, buzz 1500 ms, pause 800 ms, buzz 1500 ms. Repeat index 0 loops the whole pattern
        // until cancel.
        long[] pattern = {800, 1500, 800, 1500};
        if (vibrator != null) {
            vibrator.vibrate(pattern, 0);
        }
    }

    private void cancelVibrator() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.cancel();
    }

    private void initRing() {
        // The user's default ringtone is tried first. The bundled R.raw.ring is used when there is
        // none or MediaPlayer.create cannot open it.
        Uri uri = getSystemDefaultRingtoneUri();
        if (uri==null) {
            mMediaPlayer = MediaPlayer.create(this, R.raw.ring);
        }else {
            mMediaPlayer = MediaPlayer.create(this, uri);
            if (null==mMediaPlayer) {
                mMediaPlayer = MediaPlayer.create(this,  R.raw.ring);
            }
        }
        // Looping keeps the ring going until onPause pauses it or releaseMedia frees it.
        mMediaPlayer.setLooping(true);
        try {
            mMediaPlayer.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void releaseMedia() {
        if (mMediaPlayer!=null) {
            mMediaPlayer.release();
            // Nulling the field lets playRing and onPause skip a released player.
            mMediaPlayer = null;
        }
    }

    private void playRing() {
        if (null!=mMediaPlayer) {
            mMediaPlayer.start();
        }
    }

    private Uri getSystemDefaultRingtoneUri() {
        return RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_icon:
                break;
            case R.id.iv_hangup:
                // 点击"不接听" 事件
                releaseMedia();
                finish();
                break;
            case R.id.iv_pickup: {
                // 点击接听事件
                releaseMedia();
                Intent intent = new Intent(this, ControlExActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("devName", devName);
                // devNum is forwarded as a string, matching what ControlExActivity receives from
                // the other alarm screen.
                intent.putExtra("devNum", String.valueOf(devNum));
                intent.putExtra("devPwd", devPwd);
                intent.putExtra("isAdmin", isAdmin);
                intent.putExtra("cloudSwitch", cloudSwitch);
                if (!TextUtils.isEmpty(model) && model.equals("model")) {
                    intent.putExtra("msgID", msgID);
                } else {
                    intent.putExtra("model", model);
                }
                startActivity(intent);
                finish();
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The isPlaying check means pause is only called on a player that is actually running.
        if (mMediaPlayer!=null&&mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        cancelVibrator();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void unSubscribe(Subscription subscription) {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseMedia();
        // Removing the delayed task keeps getPushPicture from running after the screen is gone.
        iv_icon.removeCallbacks(mPictureTask);
        unSubscribe(mSubscription);
    }

    private void getSinglePushMsg() {
        // The request is delayed 1500 ms and posted on iv_icon, so it starts from the main thread.
        // A request still waiting is dropped first, and onDestroy drops it too.
        iv_icon.removeCallbacks(mPictureTask);
        mPictureTask = new Runnable() {
            @Override
            public void run() {
                getPushPicture();
            }
        };
        iv_icon.postDelayed(mPictureTask, 1500);
    }

    private void getPushPicture() {
        JSONObject obj = new JSONObject();
        // msgID is read when the task runs, so the request uses the most recent intent's value.
        obj.put("msgID", msgID);
        Log.d(TAG, "getPushPicture(): " + obj.toString());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), obj.toString());
        // The call runs on a new thread and the callbacks run on the main thread, whatever the
        // order of the two operators. Errors are ignored and leave the current image in place.
        mSubscription = DiicipHttp.getInstance().getNormalService().getSinglePushmsg2(body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(String s) {
                        Log.d(TAG, "getSinglePushMsg: " + s);
                        JSONObject obj = JSON.parseObject(s);
                        int code = obj.getIntValue("code");
                        if (code == 0) {
                            String result = obj.getString("result");
                            JSONObject object = JSON.parseObject(result);
                            String cloudPicPath = object.getString("cloudPicPath");
                            model = object.getString("model");
                            // An http(s) cloud picture is loaded with the default device image as
                            // fallback. Otherwise the first regular file in listFiles order from
                            // the capture folder is shown, or the default image when the folder is
                            // missing or holds no file.
                            if (!TextUtils.isEmpty(cloudPicPath) && cloudPicPath.startsWith("http")) {
                                Glide.with(AlarmDialogActivity.this).load(cloudPicPath).error(R.mipmap.bg_default_dev1).into(iv_icon);
                            } else {
                                File parent = new File(AppConsts.CAPTURE_PATH);
                                if (!parent.exists()) {
                                    Glide.with(AlarmDialogActivity.this).load(R.mipmap.bg_default_dev1).into(iv_icon);
                                } else {
                                    File[] dirs = parent.listFiles();
                                    if (dirs != null && dirs.length > 0) {
                                        for (File f : dirs) {
                                            if (f.isFile()) {
                                                Glide.with(AlarmDialogActivity.this).load(f).into(iv_icon);
                                                // Returning after the first file stops the default
                                                // image below from being loaded over it.
                                                return;
                                            }
                                        }
                                    }
                                    Glide.with(AlarmDialogActivity.this).load(R.mipmap.bg_default_dev1).into(iv_icon);
                                }
                            }
                        } else if (code == 1000){
                            // On code 1000 the token-expired event is posted for other subscribers
                            // and the alarm screen closes.
                            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                            finish();
                        } else {
                            Glide.with(AlarmDialogActivity.this).load(R.mipmap.bg_default_dev1).into(iv_icon);
                        }
                    }
                });
    }
}
