/*
 * Shows recorded videos stored on a remote device for a chosen day and plays the one the user
 * taps. Picking a date in the popup sends a video check command through BizPlayer and clears the
 * list. The reply comes back through the OnDataEvent callback and is posted to the Handler. The
 * JSON is then parsed into "/store/<date>/<name>.mp4" paths, held in the shared urls list that the
 * adapter renders. The date field must be set by the picker before a reply arrives, because the
 * reply parser uses it to build each path.
 */
package com.tornero.biz.customer.activities;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.biznet.BizNet;
import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.http.AppManager;
import com.tornero.biz.customer.http.OnDataEvent;
import com.tornero.biz.customer.utils.ToastUtil;
import com.wanshi.player.BizPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class VodActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener {

    public SurfaceView mSurfaceView;
    /**
     * Device id from the launching intent, or 0 when the extra is absent; used both for the check
     * command and for playback.
     */
    private int did;
    private String devPwd;
    protected static final String TAG = "MainActivity";
    /**
     * Backing list of the adapter, shared between reply parsing and the date listener, which
     * clears it before each new query.
     */
    private ArrayList<String> urls = new ArrayList<>();
    private MyAdapter mMyAdapter;
    private PopupWindow popupWindow;
    /**
     * Eight-digit year, month and day of the last picked date, for example year 2023, month index
     * 2 and day 7 become "20230307".
     */
    private String date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ((TextView) findViewById(R.id.title)).setText(R.string.title_videos);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getMyUUID();
        // Registers this screen's listener with the AppManager singleton, so device notifications
        // and connect codes reach the handler below.
        AppManager.getInstance(this).setOnDataEvent(mOnDataEvent);
        did = getIntent().getIntExtra("did", 0);
        devPwd = getIntent().getStringExtra("devPwd");
        mSurfaceView = findViewById(R.id.surfaceView);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();
        // Sizes the video surface to the full screen width with a 3:2 aspect ratio, for example a
        // width of 1080 gives a height of 720.
        layoutParams.width = displayMetrics.widthPixels;
        layoutParams.height = displayMetrics.widthPixels * 2 / 3;

        RecyclerView mRecyclerView = findViewById(R.id.recyclerView);
        mMyAdapter = new MyAdapter();
        mRecyclerView.setAdapter(mMyAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Without this callback the player would never get the surface in surfaceCreated.
        mSurfaceView.getHolder().addCallback(this);
        Button bt_choose_date = findViewById(R.id.bt_choose_date);
        bt_choose_date.setOnClickListener(this);

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        // finish() is called before the default up handling, so the activity closes even if no
        // parent activity is declared.
        return super.onSupportNavigateUp();
    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(VodActivity.this).inflate(R.layout.item_vod, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Captured as final so the click listener plays the path shown in this row, even after
            // the holder is recycled for another position.
            final String url = urls.get(position);
            holder.tvItemWifiName.setText(url);
            holder.itemview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Asks the device to start playing the recorded file at this path. The return
                    // code is only logged.
                    int i_playback = BizPlayer.BizVodSendPlay(did, url);
                    Log.d(TAG, "i_playback: " + i_playback + " did:" + did + " url:" + url);
                }
            });
        }

        @Override
        public int getItemCount() {
            return urls.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            View itemview;
            TextView tvItemWifiName;

            public MyViewHolder(View itemView) {
                super(itemView);

                itemview = itemView;
                tvItemWifiName = itemView.findViewById(R.id.tv_item_wifi_name);
            }
        }
    }


    /**
     * Created during field initialisation on the main thread, so every callback posted here runs
     * on the UI thread that owns the list and the progress dialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onNewMessage(msg);
        }
    };

    protected void onNewMessage(Message msg) {
        // 123 carries a JSON notification string from OnAppNotify, and 10 carries a connect code
        // from OnAppConnectEvent.
        switch (msg.what) {
            case 123:
                String res = (String) msg.obj;
                // Only text that starts with "{" is treated as JSON, so empty or non-object
                // payloads are dropped.
                if (!TextUtils.isEmpty(res) && res.startsWith("{")) {
                    OnBizNetAppNotifyDeal(res);
                }
                break;
            case 10:
                int code = msg.arg1;
                // Codes in this list are ignored. Of the rest, only 2011 has an effect, which is
                // to close the loading dialog.
                if (!(code == 1005 || code == 2012 || code == 2007 || code == 1010 || code == 1006 || code == 1007 || code == 1002 || code == 2014)) {
                    switch (code) {
                        case 2011:
                            dismissProgress();
                            break;
                        default:
                            break;
                    }
                }
                break;
        }
    }

    private void OnBizNetAppNotifyDeal(String res) {
        JSONObject jsonObject = JSON.parseObject(res);
        Integer nCmd = jsonObject.getInteger("nCmd");
        Integer nPacketType = jsonObject.getInteger("nPacketType");
        Integer result = jsonObject.getInteger("result");
        // Matches the command and type passed to BizNetAppPushCmd in onDateChanged. Other replies
        // are ignored.
        if (nCmd == BizNet.SRC_REMOTE_CHECK && nPacketType == BizNet.SRC_EX_CHECK_VIDEO) {
            dismissProgress();
            // A result of 1 carries the file list and 0 means no recordings. Any other result only
            // closes the dialog and leaves the list empty, because the date listener already
            // cleared it.
            if (result == 1) {
                String data = jsonObject.getString("data");
                if (TextUtils.isEmpty(data)) {
                    ToastUtil.showShortToastByString(VodActivity.this, getString(R.string.no_video_date));
                    urls.clear();
                    mMyAdapter.notifyDataSetChanged();
                } else {
                    // Entries are separated by ';'. Characters 2 to 10 of each entry, nine
                    // characters in all, become the file name. An entry shorter than 11 characters
                    // makes substring throw.
                    String[] split = data.split(";");
                    for (String string : split) {
                        String sub = string.substring(2, 11);
                        Log.d(TAG, "sub: " + sub);
                        // Appends without clearing; this relies on onDateChanged having emptied
                        // the list before the command was sent.
                        urls.add("/store/" + date + "/" + sub + ".mp4");
                    }
                    mMyAdapter.notifyDataSetChanged();
                }
            } else if (result == 0) {
                ToastUtil.showShortToastByString(VodActivity.this, getString(R.string.no_video_date));
                urls.clear();
                mMyAdapter.notifyDataSetChanged();
            }
        }
    }

    private OnDataEvent mOnDataEvent = new OnDataEvent() {
        @Override
        public void OnAppNotify(String peer, int cookie, byte[] data) {
            Message msg = new Message();
            msg.what = 123;
            // Decodes the payload with the platform default charset before handing it to the UI
            // thread.
            msg.obj = new String(data);
            handler.sendMessage(msg);
        }

        @Override
        public void OnLanDetect(int count, int index, String ipaddr, int port, String pwd, long did) {

        }

        @Override
        public void OnAppConnectEvent(long did, int chn, int mConnectCode) {
            Message msg = new Message();
            msg.what = 10;
            msg.arg1 = mConnectCode;
            handler.sendMessage(msg);
        }

        @Override
        public void OnAppRecvData(long did, int chn, int type, byte[] data) {

        }

        @Override
        public void OnAppWakeup(long did, int status) {

        }

        @Override
        public void OnAppDeviceStatus(long did, int status) {

        }

        @Override
        public void OnAppTalk(long did, int cmd, int status) {
        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "SurfaceView VodActivity surfaceCreated");
        // Hands the surface to the player each time it is created, which happens again after the
        // surface is destroyed and rebuilt.
        BizPlayer.BizPlayerForeground(mSurfaceView.getHolder().getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "SurfaceView VodActivity surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "SurfaceView VodActivity surfaceDestroyed");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only the date button is registered with this listener.
        switch (v.getId()) {
            case R.id.bt_choose_date:
                showPuVodWindow();
                break;
        }
    }

    public void showPuVodWindow() {
        View view = LayoutInflater.from(this).inflate(R.layout.pu_vod, null);
        // Full-screen popup. A background drawable is set so that outside touches and the back key
        // can dismiss it on older Android versions.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.slide_animation);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        ImageView iv_back = view.findViewById(R.id.iv_back);
        DatePicker mDatePicker = view.findViewById(R.id.datePicker);

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        // The picker starts at today. The listener fires only when the date changes, so querying
        // today needs the user to move away and back.
        mDatePicker.init(year, monthOfYear, dayOfMonth, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Stays up until a SRC_REMOTE_CHECK reply arrives or connect code 2011 is seen.
                showProgress(getResources().getString(R.string.loading), true);
                urls.clear();
                mMyAdapter.notifyDataSetChanged();
                // Calendar months are zero-based, so one is added before zero padding, for example
                // index 0 becomes "01".
                int m = monthOfYear + 1;
                String sm;
                String sd;
                if (m < 10) {
                    sm = "0" + m;
                } else {
                    sm = String.valueOf(m);
                }
                if (dayOfMonth < 10) {
                    sd = "0" + dayOfMonth;
                } else {
                    sd = String.valueOf(dayOfMonth);
                }
                date = String.valueOf(year) + sm + sd;
                String s1 = date + "000000";
                String s2 = date + "235959";
                // Start and end stamps are joined with no separator, giving "timeRange=" followed
                // by two 14-digit values from 000000 to 235959 of the chosen day.
                String timeRange = "timeRange=" + s1 + s2;
                int ret = BizPlayer.BizNetAppPushCmd(did, devPwd, "123456", BizNet.SRC_REMOTE_CHECK, BizNet.SRC_EX_CHECK_VIDEO, timeRange);
                Log.d(TAG, "il: " + ret);
                Log.d(TAG, "timeRange: " + timeRange);
                // The popup closes right after sending. The reply is handled later through
                // OnAppNotify and onNewMessage.
                popupWindow.dismiss();
            }
        });

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // The surface view serves only as the anchor for the window token; the popup is placed at
        // the bottom centre of the screen.
        popupWindow.showAtLocation(mSurfaceView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private String getMyUUID() {
        // Produces a new random identifier on each call and logs it.
        UUID uuid = UUID.randomUUID();
        String uniqueId = uuid.toString();
        Log.d(TAG, "UUID: " + uuid);
        return uniqueId;
    }

}
