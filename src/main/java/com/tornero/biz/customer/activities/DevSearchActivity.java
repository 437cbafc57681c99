/*
 * Searches the local network for devices and lets the user pick one to add. Each resume first
 * checks that the phone is on the Wi-Fi whose SSID came in the "ssid" extra; if it is not, a
 * dialog points to the Wi-Fi settings. A search starts LAN detection, a sound and a countdown that
 * drives the circular progress bar and repeats the detection. Each detected device id is added to
 * a shared list by the data callback, and a handler message then shows a single-choice dialog over
 * that list. The chosen id goes to DevAddActivity, and that screen's OK result is passed back to
 * this activity's caller.
 */
package com.tornero.biz.customer.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.http.AppManager;
import com.tornero.biz.customer.http.OnDataEvent;
import com.tornero.biz.customer.utils.NetWorkUtils;
import com.tornero.biz.customer.utils.SoundPlayer;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.widget.CircleBarView;
import com.tornero.biz.customer.widget.CustomDialog;
import com.wanshi.player.BizPlayer;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import rx.Subscription;

public class DevSearchActivity extends BaseActivity implements View.OnClickListener{

    protected static final String TAG = "MainActivity";
    private CircleBarView cbv_progress;
    /**
     * Ids of detected devices, filled by the detection callbacks. The chooser dialog's adapter
     * wraps this same list, so changes made here appear after notifyDataSetChanged.
     */
    private ArrayList<String> broadStrList = new ArrayList<>();
    private String configuredSSID;
    /**
     * True from onCreate until onDestroy; the detection callbacks check it so that ids arriving
     * after the activity is destroyed are dropped.
     */
    private boolean isExist;
    private Subscription mSubscription;

    private AlertDialog devChooseDialog;
    private ArrayAdapter<String> mAdapter;
    private CountDownTimer mCountDownTimer;
    private SoundPlayer mSoundPlayer;
    private TextView tv_searching;
    /**
     * Counter pushed to the progress bar: search resets it to 0, each timer tick adds one, and
     * onSearchEnd sets it to 100.
     */
    private int progress;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_search);
        isExist = true;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ((TextView) findViewById(R.id.title)).setText(R.string.add_new_dev);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        configuredSSID = getIntent().getStringExtra("ssid");
        cbv_progress = findViewById(R.id.cbv_progress);
        tv_searching = findViewById(R.id.tv_searching);
        cbv_progress.setFinishText(getString(R.string.search_again));
        findViewById(R.id.tv_config).setOnClickListener(this);
        cbv_progress.setOnClickListener(this);

        // The listener field is assigned when the activity is constructed, so it already exists
        // when it is registered here.
        AppManager.getInstance(this).setOnDataEvent(mOnDataEvent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cbv_progress:
                // A tap on the bar restarts the search only after the bar reports it has finished,
                // so a running search is not started twice.
                if (cbv_progress.isFinish()){
                    startSearch();
                }
                break;
            case R.id.tv_config:
                Intent intent = new Intent(DevSearchActivity.this, DevAddActivity.class);
                // Manual setup uses the same request code 529 as the chooser dialog, so
                // onActivityResult handles both paths.
                startActivityForResult(intent,529);
                break;
        }

    }

    /**
     * Compares the current SSID, with its quote marks removed, to the configured one; for example
     * "\"Office\"" becomes Office and matches an extra of Office. A null SSID gives false.
     */
    private boolean isConfiguredWifi(){
        String curSSID = NetWorkUtils.getInstance().getSSID(this);
        boolean result = false;
        if (curSSID != null) {
            curSSID = curSSID.replace("\"", "");
            result = curSSID.equals(configuredSSID);
        }
        return result;
    }

    private void startSearch(){
        if (isConfiguredWifi()){
            search();
        }else {
            String s = getString(R.string.network_connect_hint);
            String content = s + configuredSSID;
            SpannableString str = new SpannableString(content);
            // Only the SSID part, from the end of the hint text to the end of the string, is shown
            // in the accent colour.
            str.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent)), s.length(), str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            new CustomDialog(this)
                    .setContentText(str)
                    .setDialogCancelable(true)
                    .setConfirmText(getString(R.string.set))
                    .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                        @Override
                        public void onClick(CustomDialog customDialog) {
                            startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                        }
                    })
                    .show();
        }
    }

    /**
     * Clears earlier results before detecting, so the chooser lists only devices found in this
     * round; the timer started by updateProgress then repeats the detection.
     */
    private void search(){
        progress = 0;
        tv_searching.setVisibility(View.VISIBLE);
        broadStrList.clear();
        int i = BizPlayer.BizNetLanDetect();
        Log.d(TAG, "i: "+i);
        updateProgress();
        mSoundPlayer = SoundPlayer.getInstance(this);
        mSoundPlayer.playSearchSound();
    }

    /**
     * Also works when no timer is running, as when onPause calls it. Setting the bar to 100 ends
     * the shown progress whether the search ran out or was stopped.
     */
    private void onSearchEnd(){
        if (mCountDownTimer != null){
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        tv_searching.setVisibility(View.GONE);
        progress = 100;
        cbv_progress.setProgressNum(progress);
    }

    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){

                case 1:
                    // Removes duplicate ids, since the same device can answer several detections.
                    // The order found is kept, so a checked row still holds the same device.
                    LinkedHashSet<String> hSet = new LinkedHashSet<>(broadStrList);
                    broadStrList.clear();
                    broadStrList.addAll(hSet);
                    // The dialog is built only once; later messages just dedupe the list, show the
                    // dialog again if it is hidden, and refresh the adapter.
                    if (devChooseDialog == null){
                        final ListView broadListView = new ListView(DevSearchActivity.this);
                        broadListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                        mAdapter = new ArrayAdapter<String>(DevSearchActivity.this, android.R.layout.simple_list_item_single_choice, broadStrList);
                        broadListView.setAdapter(mAdapter);
                        // The first row is checked by default, so OK picks a device without a tap.
                        // If the first result is empty, only a toast is shown, and the dialog
                        // still opens.
                        if (broadStrList.size() > 0){
                            broadListView.setItemChecked(0, true);
                        }else {
                            ToastUtil.showShortToast(DevSearchActivity.this, R.string.page_dev_none);
                        }
                        AlertDialog.Builder dialog = new AlertDialog.Builder(DevSearchActivity.this);
                        // Back and outside taps can't dismiss this dialog, so it closes only
                        // through its OK or Cancel button.
                        dialog.setTitle(R.string.page_dev_chose)
                                .setCancelable(false)
                                .setView(broadListView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        int checkedItemPosition = broadListView.getCheckedItemPosition();
                                        // The position is also checked against the adapter count,
                                        // since the list can change while the dialog is open.
                                        if (checkedItemPosition != ListView.INVALID_POSITION && checkedItemPosition < mAdapter.getCount()){
                                            Intent intent = new Intent(DevSearchActivity.this,DevAddActivity.class);
                                            intent.putExtra("ystid",mAdapter.getItem(checkedItemPosition));
                                            startActivityForResult(intent, 529);
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });

                        devChooseDialog = dialog.create();
                    }
                    if (devChooseDialog != null && !devChooseDialog.isShowing()){
                        devChooseDialog.show();
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    private OnDataEvent mOnDataEvent = new OnDataEvent() {
        @Override
        public void OnAppWakeup(long did, int status) {

        }

        @Override
        public void OnAppConnectEvent(long did, int vod, int status) {

        }

        @Override
        public void OnAppRecvData(long did, int vod, int type, byte[] data) {

        }

        @Override
        public void OnAppDeviceStatus(long did, int status) {

        }

        @Override
        public void OnAppTalk(long did, int type, int status) {

        }

        @Override
        public void OnAppNotify(String uuid, int status, byte[] data) {

        }

        // Only the device id is kept. The list is changed here and the dialog work is left to the
        // handler, which runs on the looper of the thread that constructed the activity.
        @Override
        public void OnLanDetect(int count, int index, String ipv4, int port, String pwd, long did) {
            Log.d(TAG, "count: " + count + " index: " + index + " ipv4: " + ipv4 + " port: " + port + " did: " + did);
            if (isExist){
                broadStrList.add(String.valueOf(did));
                mHandler.sendEmptyMessage(1);
            }
        }


    };

    private void updateProgress() {
        // Ticks every 500 ms for up to 100 s. Detection is repeated whenever the whole seconds
        // left are a multiple of five: for example, 95400 ms left gives 95 and detects, while
        // 94900 gives 94 and does not. Progress grows by one per tick, and the search ends early
        // once the bar reports it has finished.
        mCountDownTimer = new CountDownTimer(100000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (millisUntilFinished/1000 % 5 == 0){
                    int i = BizPlayer.BizNetLanDetect();
                    Log.d(TAG, "i: "+i);
                }
                cbv_progress.setProgressNum(++progress);
                if (cbv_progress.isFinish()){
                    onSearchEnd();
                }
            }

            @Override
            public void onFinish() {
                onSearchEnd();
            }
        };
        mCountDownTimer.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mSoundPlayer != null)
            mSoundPlayer.pauseAudio();
        // Stops the timer and marks the bar finished whenever the screen is left; onResume then
        // starts a fresh search.
        onSearchEnd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to this screen checks the Wi-Fi again and searches again.
        startSearch();
        if (mSoundPlayer != null)
            mSoundPlayer.resumeAudio();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful add from DevAddActivity closes this screen, passing its result data
        // on; a cancel leaves the search screen open.
        if (requestCode == 529 && resultCode == RESULT_OK){
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared before pending messages are removed, so a detection that arrives after this adds
        // nothing and posts no message.
        isExist = false;
        mHandler.removeCallbacksAndMessages(null);
        Log.d(TAG, "onDestroy()");
        if (mSubscription != null && !mSubscription.isUnsubscribed()){
            mSubscription.unsubscribe();
        }
        if (mSoundPlayer != null)
            mSoundPlayer.release();
    }

    public int OnBizNetAppNotify(String uuid, int status, byte[] data) {
        return 0;
    }

    /**
     * Does the same as OnLanDetect: it records the device id, posts message 1 for the chooser
     * dialog, and always returns 0.
     */
    public int OnBizNetLanDetect( int count,int index,String ipv4,int port,String pwd, long did) {
        Log.d(TAG, "count: "+count+" index: "+index+" ipv4: "+ipv4+" port: "+port+" did: "+did);
        if (isExist){
            broadStrList.add(String.valueOf(did));
            mHandler.sendEmptyMessage(1);
        }
        return 0;
    }

    public int OnBizNetAppConnectEvent(long did, int vod, int status) {
        return 0;
    }

    public int OnBizNetAppRecvData(long did, int vod, byte[] data) {
        return 0;
    }

}
