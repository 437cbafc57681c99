/*
 * Lets the user pick a day on a calendar, asks the device for that day's stored pictures, lists
 * their paths, and when a row is tapped downloads that file in chunks, checks its MD5 and shows it
 * with an option to save it to the gallery. Device callbacks arrive through mOnDataEvent.
 * Notifications and connect events are forwarded to handler, so onNewMessage and
 * OnBizNetAppNotifyDeal run on the handler's looper. Picture chunks are appended to baos on the
 * callback thread, and UI changes from that path are posted with runOnUiThread. The urls list
 * backs the adapter, and date, set when a day is picked, is reused to build each path.
 */
package com.tornero.biz.customer.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.biznet.BizNet;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.http.OnDataEvent;
import com.tornero.biz.customer.utils.Md5Utils;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.utils.Utilities;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.wanshi.player.BizPlayer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class VodPicFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Device id read from the arguments; both BizPlayer calls send to it.
     */
    private int did;
    private String devPwd;
    private RecyclerView rv_pic;
    private VodPicAdapter mVodPicAdapter;
    /**
     * Reassembly buffer for one picture download; it is reset when a row is tapped and filled by
     * OnAppRecvData.
     */
    private ByteArrayOutputStream baos;
    private TextView tv_select_date;
    /**
     * Backing list for VodPicAdapter; it is cleared whenever a new day is selected.
     */
    private ArrayList<String> urls = new ArrayList<>();
    /**
     * Selected day as four-digit year, two-digit month and two-digit day, concatenated; the
     * picture paths embed it.
     */
    private String date;
    /**
     * Created without an explicit Looper, so it binds to the thread that constructs the fragment
     * and runs onNewMessage there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onNewMessage(msg);
        }
    };
    private TextView tv_save;
    private ImageView iv_pic;
    /**
     * Set once a picture has been shown; onClick uses it to decide whether the save button may
     * appear.
     */
    private boolean hasImage;
    /**
     * Chooses which of the two path prefixes OnBizNetAppNotifyDeal builds.
     */
    private boolean isGun;
    private MaterialCalendarView mcv_date;
    private View view_empty;

    /**
     * Packs the values into the arguments Bundle under the keys that initData reads back.
     */
    public static VodPicFragment newInstance(int did, String pwd, boolean isGun) {
        VodPicFragment vodPicFragment = new VodPicFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("did", did);
        arguments.putString("devPwd", pwd);
        arguments.putBoolean("isGun", isGun);
        vodPicFragment.setArguments(arguments);
        return vodPicFragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_vod_pic;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        // rv_pic.setAdapter below uses mVodPicAdapter, so initData must already have created it.
        rv_pic = view.findViewById(R.id.rv_pic);
        tv_select_date = view.findViewById(R.id.tv_select_date);
        tv_save = view.findViewById(R.id.tv_save);
        iv_pic = view.findViewById(R.id.iv_pic);
        mcv_date = view.findViewById(R.id.mcv_date);
        view_empty = view.findViewById(R.id.view_empty);

        tv_select_date.setOnClickListener(this);
        tv_save.setOnClickListener(this);

        // 获取当前日期
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // Today is preselected and set as the maximum date, so no later day can be picked.
        mcv_date.setSelectedDate(calendar.getTime());
        mcv_date.state().edit()
                .setMaximumDate(CalendarDay.from(calendar))
                .commit();
        final ArrayList<CalendarDay> days = new ArrayList<>();

        // Gives any day held in days white text on the oval drawable background.
        mcv_date.addDecorator(new DayViewDecorator() {
            @Override
            public boolean shouldDecorate(CalendarDay day) {
                return days.contains(day);
            }

            @Override
            public void decorate(DayViewFacade view) {
                view.addSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")));
                view.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_oval_blue_bg));
            }
        });
        // 实现自定义日历日期选择响应监听
        mcv_date.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                // Only a selection triggers a request; deselection events are ignored.
                if (selected) {
                    // The highlight and the old list are cleared first, so paths from the previous
                    // day are not shown while the new reply is pending.
                    mVodPicAdapter.setSelectedPosition(-1);
                    showProgress(getResources().getString(R.string.loading), true);
                    //清空重新请求
                    urls.clear();
                    mVodPicAdapter.notifyDataSetChanged();
                    String month;
                    String day;
                    // The month is shifted by one before padding, e.g. a month value of 2 becomes
                    // 3 and then "03"; a day of 7 becomes "07" and a day of 15 stays "15".
                    if ((date.getMonth() + 1) < 10)
                        month = "0" + (date.getMonth() + 1);
                    else
                        month = "" + (date.getMonth() + 1);

                    if (date.getDay() < 10)
                        day = "0" + date.getDay();
                    else
                        day = "" + date.getDay();

                    VodPicFragment.this.date = date.getYear() + month + day;
                    // The range covers the whole day: start and end are concatenated with no
                    // separator, giving 28 digits after "timeRange=".
                    String start = VodPicFragment.this.date + "000000";
                    String end = VodPicFragment.this.date + "235959";
                    String timeRange = "timeRange=" + start + end;
                    // The reply arrives asynchronously through OnAppNotify, then handler, then
                    // OnBizNetAppNotifyDeal, which fills urls.
                    BizPlayer.BizNetAppPushCmd(did, devPwd, "123456", BizNet.SRC_REMOTE_CHECK, BizNet.SRC_EX_CHECK_PCITURE, timeRange);
                }
            }
        });
        rv_pic.setAdapter(mVodPicAdapter);
        rv_pic.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    protected void initData() {
        // did falls back to 0 when the argument is absent.
        did = getArguments().getInt("did", 0);
        devPwd = getArguments().getString("devPwd");
        mVodPicAdapter = new VodPicAdapter();
        isGun = getArguments().getBoolean("isGun");
        // One stream is reused for every download; the row click resets it.
        baos = new ByteArrayOutputStream();

    }


    /**
     * Message 123 carries notification text from OnAppNotify, and message 10 comes from
     * OnAppConnectEvent and dismisses the progress dialog whatever the status.
     */
    protected void onNewMessage(Message msg) {
        switch (msg.what) {
            case 123://回调信息返回
                String obj = (String) msg.obj;
                if (!TextUtils.isEmpty(obj)) {
                    // Only text starting with '{' is treated as JSON; anything else is dropped.
                    if (obj.startsWith("{")) {
                        OnBizNetAppNotifyDeal(obj);
                    }
                }
                break;
            case 10:
                dismissProgress();
                break;
            default:
                break;
        }
    }

    /**
     * Parses a notification with fastjson and acts only on the reply to the picture query. The
     * Integer fields are unboxed for the comparisons.
     */
    private void OnBizNetAppNotifyDeal(String obj) {
        JSONObject jsonObject = JSON.parseObject(obj);
        Integer nCmd = jsonObject.getInteger("nCmd");
        Integer nPacketType = jsonObject.getInteger("nPacketType");
        Integer result = jsonObject.getInteger("result");
        if (nCmd == BizNet.SRC_REMOTE_CHECK && nPacketType == BizNet.SRC_EX_CHECK_PCITURE) {
            dismissProgress();
            // A result of 1 lists the pictures, and 0 shows the no-pictures toast and empty view.
            // Any other result only dismisses the progress.
            if (result == 1) {
                String data = jsonObject.getString("data");

                if (TextUtils.isEmpty(data)) {
                    urls.clear();
                    view_empty.setVisibility(View.VISIBLE);
                    mVodPicAdapter.notifyDataSetChanged();
                } else {
                    // The data is split on ';', and characters 2 to 10 of each entry (nine
                    // characters) become the file name. For example, "abcdefghijkl" gives
                    // "cdefghijk", stored as "/store/" + date + "/cdefghijk.jpg", or under the
                    // "/stone/rec/00/" prefix when isGun is set.
                    String[] split = data.split(";");
                    for (String s : split) {
                        String substring = s.substring(2, 11);
                        if (isGun)
                            urls.add("/stone/rec/00/" + date + "/" + substring + ".jpg");
                        else
                            urls.add("/store/" + date + "/" + substring + ".jpg");
                    }
                    view_empty.setVisibility(View.INVISIBLE);
                    mVodPicAdapter.notifyDataSetChanged();
                }

            } else if (result == 0) {
                ToastUtil.showShortToastByString(getActivity(), getString(R.string.no_pictures_date));
                urls.clear();
                view_empty.setVisibility(View.VISIBLE);
                mVodPicAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Exposes the callback object that feeds this fragment's handler and download buffer.
     */
    public OnDataEvent getOnDataEvent() {
        return mOnDataEvent;
    }

    private OnDataEvent mOnDataEvent = new OnDataEvent() {
        @Override
        public void OnLanDetect(int count, int index, String ipv4, int port, String pwd, long did) {

        }

        @Override
        public void OnAppConnectEvent(long did, final int vod, final int status) {
            // Posted to handler so that the progress dialog is dismissed on the handler's thread
            // instead of the callback thread.
            Message msg = new Message();
            msg.what = 10;
            msg.arg1 = status;
            handler.sendMessage(msg);
        }

        @Override
        public void OnAppRecvData(long did, int vod, final int type, final byte[] data) {
            // Each packet has a 60-byte header: bytes 0–31 and 48–51 are copied out, bytes 32–47
            // are the raw MD5 of the whole file, bytes 52–55 are the total size and bytes 56–59
            // the bytes still to come, both big-endian. Only the bytes after the header are
            // appended, and shorter packets are ignored.
            if (null != data && data.length >= 60) {
                byte[] passwd = new byte[32];
                byte[] m_Md5 = new byte[16];
                byte[] len = new byte[4];
                final byte[] nTotal = new byte[4];
                byte[] left = new byte[4];
                System.arraycopy(data, 0, passwd, 0, 32);
                System.arraycopy(data, 32, m_Md5, 0, 16);
                System.arraycopy(data, 48, len, 0, 4);
                System.arraycopy(data, 52, nTotal, 0, 4);
                System.arraycopy(data, 56, left, 0, 4);
                baos.write(data, 60, data.length - 60);

                int data_total = readUint32(nTotal);

                int received = data_total - readUint32(left);

                // Progress is derived from the header fields, e.g. total 1000 and left 250 give
                // received 750 and 75%.
                final int percent = (int) (received / (double) data_total * 100);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pDialog != null) {
                            pDialog.setTitleText(getString(R.string.loading2) + "(" + percent + "%)");
                        }
                    }
                });
                // A left count of zero marks the last chunk; only then is the whole buffer
                // verified and shown.
                if (readUint32(left) == 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                        }
                    });
                    String bytesMD5 = Md5Utils.getBytesMD5(baos.toByteArray());
                    // decode yields lowercase hex, and equals is case-sensitive, so the match
                    // needs Md5Utils to produce the same case.
                    String headerMD5 = decode(m_Md5, m_Md5.length);
                    if (headerMD5.equals(bytesMD5)) {
                        showPicture(baos.toByteArray());
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showShortToastByString(getActivity(), getString(R.string.picture_corrupt));
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void OnAppTalk(long did, int type, int status) {

        }

        @Override
        public void OnAppNotify(String devName, final int nNewMessage, final byte[] bNotify) {
            Message msg = new Message();
            msg.what = 123;
            // The notification bytes are turned into a String with the platform default charset.
            msg.obj = new String(bNotify);
            handler.sendMessage(msg);
        }

        @Override
        public void OnAppWakeup(long did, int status) {

        }

        @Override
        public void OnAppDeviceStatus(long did, int status) {

        }
    };

    /**
     * byte转换成MD5
     */
    private String decode(byte[] md, int size) {
        // Each byte becomes two hex digits, padded with a leading zero, e.g. 0x0A gives "0a" and
        // 0xFF gives "ff"; 16 digest bytes give 32 characters.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < size; i++) {
            String hex = Integer.toHexString(0xFF & md[i]);
            if (hex.length() == 1) {
                sb.append("0" + hex);
            } else {
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    private int readUint32(byte[] buffer) {
        // Reads four bytes big-endian, e.g. {0,0,1,0} gives 256; a leading byte of 0x80 or more
        // yields a negative int.
        return (buffer[0] & 0xFF) << 24
                | (buffer[1] & 0xFF) << 16
                | (buffer[2] & 0xFF) << 8
                | (buffer[3] & 0xFF);
    }

    /**
     * The bitmap is decoded on the UI thread, the calendar is swapped for the image and the save
     * button, and hasImage is set.
     */
    private void showPicture(final byte[] buf) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
                mcv_date.setVisibility(View.INVISIBLE);
                iv_pic.setVisibility(View.VISIBLE);
                tv_save.setVisibility(View.VISIBLE);
                iv_pic.setImageBitmap(bitmap);
                hasImage = true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == tv_select_date.getId()) {
            int ivVisible = iv_pic.getVisibility();
            int imageViewVisible = View.VISIBLE, datePickVisible = View.INVISIBLE;
            if (ivVisible == View.VISIBLE) {
                imageViewVisible = View.INVISIBLE;
                datePickVisible = View.VISIBLE;
            }
            iv_pic.setVisibility(imageViewVisible);
            mcv_date.setVisibility(datePickVisible);
            if (hasImage)
                tv_save.setVisibility(imageViewVisible);
            else
                tv_save.setVisibility(View.INVISIBLE);
        } else if (v.getId() == tv_save.getId()) {
            // The cast relies on iv_pic holding the BitmapDrawable that setImageBitmap installs.
            Utilities.saveImageToGallery(getActivity(), ((BitmapDrawable) iv_pic.getDrawable()).getBitmap());
        }
    }

    /**
     * One row per entry in urls; selectedPosition marks the tapped row, and -1 means none.
     */
    class VodPicAdapter extends RecyclerView.Adapter<VodPicAdapter.VodPicViewHolder> {
        private int selectedPosition = -1;

        @Override
        public VodPicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_vod_picture, parent, false);
            return new VodPicViewHolder(view);
        }

        @Override
        public void onBindViewHolder(VodPicViewHolder holder, final int position) {
            final String url = urls.get(position);
            holder.tvFilePath.setText(url);
            if (selectedPosition == position) {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.darkgrey));
            } else {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);

            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The request body is JSON with a fixed uuid and the chosen path, sent as
                    // default-charset bytes with code 201; the chunks come back through
                    // OnAppRecvData.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("uuid", "5f628c5554e345b69f07c0841a0102d6");
                    jsonObject.put("filePath", url);

                    // Clearing the buffer first keeps chunks of the new file from being appended
                    // to the previous picture's bytes.
                    baos.reset();
                    showProgress(getString(R.string.loading), true);
                    BizPlayer.BizVodSendData(did, 201, jsonObject.toString().getBytes());
                    // The whole list is rebound, so the old row loses its highlight and the tapped
                    // one gains it.
                    setSelectedPosition(position);
                    notifyDataSetChanged();
                }
            });
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        @Override
        public int getItemCount() {
            return urls.size();
        }

        /**
         * Holds the row view and the text view that shows the picture path.
         */
        class VodPicViewHolder extends RecyclerView.ViewHolder {

            View itemView;
            TextView tvFilePath;

            public VodPicViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                tvFilePath = itemView.findViewById(R.id.tv_item_wifi_name);
            }
        }
    }
}
