/*
 * Lets the user pick a day on a calendar, asks the device identified by did for that day's
 * recordings, lists them, and plays a chosen one on a SurfaceView. Choosing a date clears the list
 * and sends a remote-check command through BizPlayer. The reply arrives as bytes in
 * mOnDataEvent.OnAppNotify, is posted to the Handler, and OnBizNetAppNotifyDeal parses it into
 * file paths appended to urls. VodVideoAdapter shares urls; tapping a row stops any running
 * playback, requests the tapped path and swaps the calendar back for the video surface. initData
 * must run before initView, because initView attaches the adapter that initData creates.
 */
package com.tornero.biz.customer.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.biznet.BizNet;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.http.OnDataEvent;
import com.tornero.biz.customer.utils.QMUIDisplayHelper;
import com.tornero.biz.customer.utils.ToastUtil;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.wanshi.player.BizPlayer;

import java.util.ArrayList;
import java.util.Calendar;

public class VodVideoFragment extends BaseFragment implements SurfaceHolder.Callback, View.OnClickListener {

    /**
     * Device id sent with every player command here; it is read from the "did" argument and
     * defaults to 0 when that key is absent.
     */
    private int did;
    public SurfaceView mSurfaceView;
    public static final String TAG = "MainActivity";
    /**
     * Remote file paths backing VodVideoAdapter. The list is cleared on each new date or empty
     * reply and appended to on a non-empty reply, so the adapter must be notified after every
     * change.
     */
    private ArrayList<String> urls = new ArrayList<>();
    private VodVideoAdapter mVodVideoAdapter;
    private String devPwd;
    /**
     * Chooses between the two path layouts built in OnBizNetAppNotifyDeal.
     */
    private boolean isGun;

    private RecyclerView rv_pic;
    private TextView tv_select_date, tv_save;
    private View view_empty;
    private MaterialCalendarView mcv_date;
    /**
     * Selected day as eight digits (year, month, day), set on each selection. It is reused when
     * building paths from the reply, so a reply is expanded with whatever date is current when it
     * arrives.
     */
    private String date;

    /**
     * Packs the three values into the arguments Bundle so they survive fragment re-creation;
     * initData reads them back under the same keys.
     */
    public static VodVideoFragment newInstance(int did, String devPwd, boolean isGun) {
        VodVideoFragment vodVideoFragment = new VodVideoFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("did", did);
        arguments.putString("devPwd", devPwd);
        arguments.putBoolean("isGun", isGun);
        vodVideoFragment.setArguments(arguments);
        return vodVideoFragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_vod_video;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        rv_pic = view.findViewById(R.id.rv_pic);
        tv_select_date = view.findViewById(R.id.tv_select_date);
        tv_save = view.findViewById(R.id.tv_save);
        mSurfaceView = view.findViewById(R.id.surfaceView);
        mcv_date = view.findViewById(R.id.mcv_date);
        view_empty = view.findViewById(R.id.view_empty);
        // Registering the callback makes surfaceCreated hand the surface to the player once the
        // surface exists.
        mSurfaceView.getHolder().addCallback(this);
        tv_select_date.setOnClickListener(this);
        tv_save.setOnClickListener(this);

        // Selects today and also sets it as the maximum date, so later days cannot be picked.
        Calendar c1 = Calendar.getInstance();
        mcv_date.setSelectedDate(c1.getTime());
        mcv_date.state().edit().setMaximumDate(CalendarDay.from(c1)).commit();

        final ArrayList<CalendarDay> days = new ArrayList<>();
        days.add(CalendarDay.from(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), 2));

        mcv_date.addDecorator(new DayViewDecorator() {
            @Override
            public boolean shouldDecorate(CalendarDay day) {
                return days.contains(day);
            }

            @Override
            public void decorate(DayViewFacade view) {
            }
        });

        mcv_date.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay calendarDay, boolean b) {
                // Acts only when a day becomes selected, not when one is deselected. The highlight
                // is reset because row positions from the previous day no longer apply.
                if (b) {
                    mVodVideoAdapter.setSelectedPosition(-1);
                    showProgress(getResources().getString(R.string.loading), true);
                    // The old rows are removed at once, so the previous day's recordings cannot be
                    // tapped while the new request is pending.
                    urls.clear();
                    mVodVideoAdapter.notifyDataSetChanged();
                    String month;
                    // getMonth() is zero-based here, matching the Calendar.MONTH value passed to
                    // CalendarDay.from above, hence the +1. Month index 2 becomes "03" and index
                    // 11 becomes "12"; days below 10 get the same leading zero.
                    if (calendarDay.getMonth() + 1 < 10) {
                        month = "0" + (calendarDay.getMonth() + 1);
                    } else {
                        month = (calendarDay.getMonth() + 1) + "";
                    }
                    String day;
                    if (calendarDay.getDay() < 10) {
                        day = "0" + calendarDay.getDay();
                    } else {
                        day = calendarDay.getDay() + "";
                    }

                    // Year, two-digit month and two-digit day joined with no separator, giving
                    // eight digits.
                    date = calendarDay.getYear() + month + day;

                    String startDate = date + "000000";
                    String endDate = date + "235959";
                    // Covers the whole day: the eight-digit date plus 000000 and the date plus
                    // 235959 are joined with no separator, so the value after "timeRange=" is 28
                    // digits.
                    String time = "timeRange=" + startDate + endDate;
                    // The answer comes back through OnAppNotify and is matched in
                    // OnBizNetAppNotifyDeal by the same nCmd and nPacketType.
                    BizPlayer.BizNetAppPushCmd(did, devPwd, "123456", BizNet.SRC_REMOTE_CHECK, BizNet.SRC_EX_CHECK_VIDEO, time);
                }
            }
        });

        // Needs mVodVideoAdapter to exist already; the calendar listener above uses it as well.
        rv_pic.setAdapter(mVodVideoAdapter);
        rv_pic.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    protected void initData() {
        did = getArguments().getInt("did", 0);
        devPwd = getArguments().getString("devPwd");
        isGun = getArguments().getBoolean("isGun");

        mVodVideoAdapter = new VodVideoAdapter();
    }

    /**
     * Created with the looper of the thread that builds the fragment, so the callbacks in
     * mOnDataEvent reach onNewMessage on that thread and can touch views and the adapter there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onNewMessage(msg);
        }
    };

    /**
     * what 10 comes from OnAppConnectEvent and only closes the progress dialog; what 123 carries
     * the notify text from OnAppNotify.
     */
    protected void onNewMessage(Message msg) {

        switch (msg.what) {
            case 10://收到设备连接状态通知
                dismissProgress();
                break;
            case 123:
                String res = (String) msg.obj;
                // Only text that starts like a JSON object is parsed; empty or other payloads are
                // ignored and leave the progress dialog as it is.
                if (!TextUtils.isEmpty(res) && res.startsWith("{")) {
                    OnBizNetAppNotifyDeal(res);
                }
                break;
        }
    }

    /**
     * 处理 OnBizNetAppNotify 回调的数据
     *
     * @param res json字符串
     */
    private void OnBizNetAppNotifyDeal(String res) {
        JSONObject jsonObject = JSON.parseObject(res);
        Integer nCmd = jsonObject.getInteger("nCmd");
        Integer nPacketType = jsonObject.getInteger("nPacketType");
        Integer mResult = jsonObject.getInteger("result");


        // Only replies whose nCmd and nPacketType match the command sent in onDateSelected are
        // handled; every other reply is dropped here.
        if (nCmd == BizNet.SRC_REMOTE_CHECK && nPacketType == BizNet.SRC_EX_CHECK_VIDEO) { //获取录像列表返回
            dismissProgress();
            // Result 1 with data fills the list. Result 1 without data, and result 0, both show
            // the no-recordings toast and the empty view. Any other result only closes the
            // progress dialog.
            if (mResult == 1) {
                String data = jsonObject.getString("data");
                if (TextUtils.isEmpty(data)) {
                    ToastUtil.showShortToastByString(getActivity(), getString(R.string.no_video_date));
                    urls.clear();
                    view_empty.setVisibility(View.VISIBLE);
                    mVodVideoAdapter.notifyDataSetChanged();
                } else {
                    // data is a semicolon-separated list; the characters at indices 2 to 10 of
                    // each entry, nine in all, become the file name.
                    String[] temp = data.split(";");
                    for (String s : temp) {
                        String sub = s.substring(2, 11);
                        // Both layouts are a date folder, the name and ".mp4". With a
                        // nine-character name X, isGun gives /stone/rec/00/<date>/X.mp4 and
                        // otherwise /store/<date>/X.mp4.
                        if (isGun) {
                            urls.add("/stone/rec/00/" + date + "/" + sub + ".mp4");
                        } else {
                            urls.add("/store/" + date + "/" + sub + ".mp4");
                        }
                    }
                    view_empty.setVisibility(View.INVISIBLE);
                    mVodVideoAdapter.notifyDataSetChanged();
                }

            } else if (mResult == 0) {
                ToastUtil.showShortToastByString(getActivity(), getString(R.string.no_video_date));
                urls.clear();
                view_empty.setVisibility(View.VISIBLE);
                mVodVideoAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Turns the callbacks that matter here into Handler messages so their work leaves the calling
     * thread. The notify bytes are decoded with the platform default charset.
     */
    private OnDataEvent mOnDataEvent = new OnDataEvent() {
        @Override
        public void OnAppNotify(String uuid, int cmd, byte[] data) {
            Message msg = new Message();
            msg.what = 123;
            msg.obj = new String(data);
            handler.sendMessage(msg);
        }

        @Override
        public void OnLanDetect(int deviceCnt, int index, String ipv4, int port, String pwd, long did) {
        }

        @Override
        public void OnAppConnectEvent(long did, int evt, int errcode) {
            Message msg = new Message();
            msg.what = 10;
            msg.arg1 = errcode;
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
        public void OnAppTalk(long did, int type, int status) {

        }
    };

    /**
     * Exposes the listener so it can be given to AppManager.setOnDataEvent, which forwards the
     * player's notify and connect events to it.
     */
    public OnDataEvent getOnDataEvent() {
        return mOnDataEvent;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Gives the player the newly created surface to draw into; the change and destroy
        // callbacks below do nothing.
        BizPlayer.BizPlayerForeground(mSurfaceView.getHolder().getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Shows the video and hides the calendar; called after a recording is chosen.
     */
    private void hideDateSelect() {
        mSurfaceView.setVisibility(View.VISIBLE);
        mcv_date.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Switches between the video surface and the calendar, using the surface's visibility as
        // the current state.
        if (view.getId() == tv_select_date.getId()) {
            if (mSurfaceView.getVisibility() == View.VISIBLE) {
                mSurfaceView.setVisibility(View.INVISIBLE);
                mcv_date.setVisibility(View.VISIBLE);
            } else {
                mSurfaceView.setVisibility(View.VISIBLE);
                mcv_date.setVisibility(View.INVISIBLE);
            }
        }
    }

    class VodVideoAdapter extends RecyclerView.Adapter<VodVideoAdapter.VodVideoViewHolder> {

        /**
         * Position of the highlighted row; -1 highlights none.
         */
        private int selectedPosition = -1;

        @Override
        public VodVideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_vod, parent, false);
            return new VodVideoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final VodVideoViewHolder holder, final int position) {
            final String url = urls.get(position);
            holder.tvItemWifiName.setText(url);
            // Every bound row is recolored, so after notifyDataSetChanged only the selected row
            // keeps the dark grey background.
            if (selectedPosition == position) {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.darkgrey));
            } else {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Playback is requested only when QMUIDisplayHelper.isFastClick() returns
                    // true.
                    if (QMUIDisplayHelper.isFastClick()) {
                        // Stops the running stream first so that the new play request replaces it;
                        // both return codes are only logged.
                        int ret = BizPlayer.BizVodSendStop(did);
                        Log.d(TAG, "bizVodSendStop: " + ret);
                        ret = BizPlayer.BizVodSendPlay(did, url);
                        Log.d(TAG, "bizVodSendPlay: " + ret);

                        hideDateSelect();
                        // notifyDataSetChanged rebinds all rows, which clears the previous
                        // highlight.
                        setSelectedPosition(position);
                        notifyDataSetChanged();
                    }
                }
            });
        }

        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        @Override
        public int getItemCount() {
            return urls.size();
        }

        class VodVideoViewHolder extends RecyclerView.ViewHolder {

            TextView tvItemWifiName;
            View itemView;

            public VodVideoViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                this.tvItemWifiName = itemView.findViewById(R.id.tv_item_wifi_name);
            }
        }
    }
}
