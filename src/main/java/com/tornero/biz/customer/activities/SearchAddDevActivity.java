/*
 * Searches the local network for devices and binds the one the user picks to the account. search
 * starts a LAN detect through BizPlayer, a 100-second progress timer and a search sound. Detection
 * results arrive in mOnDataEvent, which adds each new device id to broadDeviceList and posts
 * message 1 to mHandler. The handler builds the choice dialog once and refreshes it, and pressing
 * OK ends the search and calls addDev with the selected row. addDev posts the device to the server
 * and, on success, returns a DeviceInfo to the caller as the activity result. onResume starts a
 * search and onPause ends it, so each return to the screen searches again.
 */
package com.tornero.biz.customer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.entities.DeviceInfo;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.http.AppManager;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.http.OnDataEvent;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.SoundPlayer;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.widget.CircleBarView;
import com.wanshi.player.BizPlayer;

import java.util.ArrayList;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SearchAddDevActivity extends BaseActivity implements View.OnClickListener {

    protected static final String TAG = "MainActivity";
    /**
     * Tick count shown on the progress ring; search resets it to 0 and onSearchEnd sets it to 100.
     */
    private int progress;
    /**
     * True from onCreate until onDestroy; detection results that arrive after destruction are
     * dropped.
     */
    private boolean isExist;
    /**
     * Devices found in the current search, unique by did. The detection callback, the adapter and
     * the OK button all read this list.
     */
    private ArrayList<Device> broadDeviceList = new ArrayList<>();

    private TextView tv_searching;
    private CircleBarView cbv_progress;
    private CountDownTimer mCountDownTimer;
    private Subscription mSubscription;
    private SoundPlayer mSoundPlayer;
    private AlertDialog devChooseDialog;

    /**
     * Created in a field initializer on the main thread, so its messages run there. Detection
     * callbacks post message 1 so that the dialog work happens on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1: {

                    // The dialog and adapter are built once and reused across searches; later
                    // messages only show the dialog again if it is hidden and refresh the rows.
                    if (devChooseDialog == null) {
                        View view = LayoutInflater.from(SearchAddDevActivity.this).inflate(R.layout.layout_bind_device, null);
                        RecyclerView mRecyclerView = view.findViewById(R.id.recyclerView);
                        mAdapter = new MyAdapter();

                        mRecyclerView.setAdapter(mAdapter);
                        mRecyclerView.addItemDecoration(new DividerItemDecoration(SearchAddDevActivity.this, LinearLayoutManager.VERTICAL));

                        mRecyclerView.setLayoutManager(new LinearLayoutManager(SearchAddDevActivity.this));
                        AlertDialog.Builder dialog = new AlertDialog.Builder(SearchAddDevActivity.this);
                        // The dialog is not cancelable, so only its buttons close it. Cancel just
                        // dismisses it and leaves the search running.
                        dialog.setTitle(R.string.page_dev_chose).setCancelable(false).setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The search is ended before binding, so the timer stops
                                // re-sending detection while the request runs.
                                onSearchEnd();
                                // A new search may have emptied the list while the dialog showed.
                                if (selected_position < broadDeviceList.size()) {
                                    Device device = broadDeviceList.get(selected_position);
                                    addDev(device.did, device.pwd, device.did);
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                        devChooseDialog = dialog.create();
                    }

                    if (devChooseDialog != null && !devChooseDialog.isShowing()) {
                        devChooseDialog.show();
                    }

                    // Runs on every message, so each newly added device appears even while the
                    // dialog is already open.
                    mAdapter.notifyDataSetChanged();

                }

                break;
                default:
                    break;
            }
        }
    };
    /**
     * Index of the checked row; each search resets it to 0, so the first device found is chosen by
     * default.
     */
    private int selected_position;
    private MyAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_add_dev);

        isExist = true;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        TextView mTitle = findViewById(R.id.title);
        mTitle.setText(R.string.add_new_dev);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        cbv_progress = findViewById(R.id.cbv_progress);
        tv_searching = findViewById(R.id.tv_searching);

        cbv_progress.setFinishText(getString(R.string.search_again));
        cbv_progress.setOnClickListener(this);
        // Registers the detection listener, whose OnLanDetect receives the devices found.
        AppManager.getInstance(this).setOnDataEvent(mOnDataEvent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cbv_progress:
                // The ring works as a search-again button only after the current search has
                // finished.
                if (cbv_progress.isFinish()) {
                    search();
                }
                break;
            default:break;
        }
    }

    private OnDataEvent mOnDataEvent = new OnDataEvent() {
        @Override
        public void OnAppNotify(String uuid, int status, byte[] data) {

        }

        @Override
        public void OnLanDetect(int count, int index, String ipv4, int port, String pwd, long did) {
            Log.d(TAG, "count: " + count + " index: " + index + " ipv4: " + ipv4 + " port: " + port + " did: " + did);

            //local wifi device
            if (isExist) {
                // Devices are equal when their did matches, so a device reported again by a later
                // detection is neither added nor announced twice.
                Device device = new Device();
                device.did = String.valueOf(did);
                device.pwd = pwd;
                if (!broadDeviceList.contains(device)) {
                    broadDeviceList.add(device);
                    mHandler.sendEmptyMessage(1);
                }
            }
        }

        @Override
        public void OnAppConnectEvent(long did, int vod, int status) {
        }

        @Override
        public void OnAppRecvData(long did, int vod, int type, byte[] data) {
        }

        @Override
        public void OnAppWakeup(long did, int status) {

        }

        @Override
        public void OnAppDeviceStatus(long did, int status) {

        }

        @Override
        public void OnAppTalk(long did, int type, int status) {
        }

    };

    /**
     * Resets the count, the list and the selection before sending the first detection, then starts
     * the progress timer and the search sound.
     */
    private void search() {
        progress = 0;
        tv_searching.setVisibility(View.VISIBLE);
        broadDeviceList.clear();
        selected_position = 0;
        BizPlayer.BizNetLanDetect();
        updateProgress();
        mSoundPlayer = SoundPlayer.getInstance(this);
        mSoundPlayer.playSearchSound();
    }

    /**
     * Can run more than once: the timer is cancelled and nulled, and the ring is forced to 100
     * whether or not it had got there.
     */
    private void onSearchEnd() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        tv_searching.setVisibility(View.GONE);
        progress = 100;
        cbv_progress.setProgressNum(progress);
    }

    private void updateProgress() {
        // Ticks every 500 ms for up to 100 s and adds 1 per tick. The search ends when the ring
        // reports it has finished or when the time runs out.
        mCountDownTimer = new CountDownTimer(100000, 500) {

            public void onTick(long millisUntilFinished) {

                // Detection is re-sent when the whole seconds left are a multiple of 5. With two
                // ticks per second, both ticks in such a second can match; for example, 95900 ms
                // and 95400 ms both give 95.
                if ((millisUntilFinished / 1000) % 5 == 0) {
                    BizPlayer.BizNetLanDetect();
                }
                cbv_progress.setProgressNum(++progress);

                if (cbv_progress.isFinish()) {
                    onSearchEnd();
                }
            }

            public void onFinish() {
                onSearchEnd();
            }
        }.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mSoundPlayer != null) {
            mSoundPlayer.pauseAudio();
        }
        // Leaving the screen pauses the sound and stops the search.
        onSearchEnd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts a fresh search, which clears earlier results.
        search();
        if (mSoundPlayer != null) {
            mSoundPlayer.resumeAudio();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared first so later detection callbacks add nothing; pending handler messages are
        // dropped so the dialog is not shown after destruction.
        isExist = false;

        mHandler.removeCallbacksAndMessages(null);
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }

        if (mSoundPlayer != null) {
            mSoundPlayer.release();
        }
    }

    /**
     * 添加设备
     *
     * @param did
     */
    private void addDev(final String did, final String pwd, final String name) {
        // Sends name, did and password as JSON; the did is also used as the device's name.
        showProgress(getResources().getString(R.string.loading),true);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", name);
        jsonObject.put("did", did);
        jsonObject.put("password", pwd);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        mSubscription = DiicipHttp.getInstance().getNormalService()
                .addDev(body)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {

                    @Override
                    public void onCompleted() {
                        dismissProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors only hide the progress dialog; no message is shown.
                        dismissProgress();
                    }

                    @Override
                    public void onNext(String jsonString) {

                        // Code 0 returns a DeviceInfo, marked online and admin, to the caller with
                        // RESULT_OK and closes. Code 1000 posts a token-expired event on RxBus,
                        // while 1011 to 1013 and 500 show their messages. Other codes do nothing.
                        int code = JSON.parseObject(jsonString).getInteger("code");

                        if (code == 0) {
                            ToastUtil.showShortToast(SearchAddDevActivity.this, R.string.add_dev_lan_success);
                            Intent intent = new Intent();
                            DeviceInfo deviceInfo = new DeviceInfo();
                            deviceInfo.setDid(did);
                            deviceInfo.setName(name);
                            deviceInfo.setPassword(pwd);
                            deviceInfo.setIsOnline(1);
                            deviceInfo.setIsAdmin(1);
                            intent.putExtra("DeviceInfo", deviceInfo);
                            setResult(Activity.RESULT_OK, intent);

                            finish();
                        } else if (code == 1000) { //token失效
                            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                        } else if (code == 1011) { //设备密码错误
                            ToastUtil.showShortToastByString(SearchAddDevActivity.this, getString(R.string.error_device_pwd));
                        } else if (code == 1012) { //设备未激活
                            ToastUtil.showShortToastByString(SearchAddDevActivity.this, getString(R.string.device_not_activated));
                        } else if (code == 1013) { // 设备已绑定
                            ToastUtil.showShortToastByString(SearchAddDevActivity.this, getString(R.string.device_has_bind));
                        } else if (code == 500) {
                            ToastUtil.showShortToastByString(SearchAddDevActivity.this, getString(R.string.server_error));
                        }
                    }
                });
    }

    /**
     * A found device; equals compares only did, which is what lets contains keep broadDeviceList
     * free of duplicates.
     */
    class Device {
        String did;
        boolean isChecked;
        String pwd;

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            Device device = (Device) obj;
            return Objects.equals(did, device.did);
        }
    }


    /**
     * Rows read broadDeviceList directly, so any change to that list needs a notify call to show.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return new ViewHolder(LayoutInflater.from(SearchAddDevActivity.this).inflate(R.layout.item_search_device, parent, false));
        }

        @Override public void onBindViewHolder(ViewHolder holder, final int position) {
            Device device = broadDeviceList.get(position);
            holder.tv_did.setText(device.did);

            // Only the row at selected_position gets the checked icon.
            if (position == selected_position) {
                holder.iv_check.setImageResource(R.mipmap.ic_btn_checked);
            } else {
                holder.iv_check.setImageResource(R.mipmap.ic_btn_check);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                // The click stores the position this row was bound with and redraws every row, so
                // the previous check is cleared.
                @Override public void onClick(View v) {
                    selected_position = position;
                    notifyDataSetChanged();
                }
            });
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override public int getItemCount() {
            return broadDeviceList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tv_did;
            ImageView iv_check;

            public ViewHolder(View itemView) {
                super(itemView);
                tv_did = itemView.findViewById(R.id.tv_did);
                iv_check = itemView.findViewById(R.id.iv_check);
            }
        }
    }
}
