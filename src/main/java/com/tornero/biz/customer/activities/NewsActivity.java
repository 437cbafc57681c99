/*
 * Shows the server's message list in pages of 20, filtered by device, message type and day.
 * Pull-to-refresh, the TYPE_TOKEN_REVALID event and each filter choice reset to page 1 through
 * getAllList, while load-more asks for the next page and appends it. getAllList builds the request
 * from the shared filter fields newsDeviceId, newsType and newsTime, fills newsList on the main
 * thread and records each message's day in dates, which the date picker marks in red. A server
 * code 1000 posts TYPE_TOKEN_EXPIRED on RxBus. The clear button asks for confirmation, then calls
 * cleanMsg, which empties the list on success.
 */
package com.tornero.biz.customer.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.adapters.NewsAdapter;
import com.tornero.biz.customer.entities.DeviceInfo;
import com.tornero.biz.customer.entities.NewsBean;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.PreferenceUtil;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.utils.Utilities;
import com.tornero.biz.customer.widget.CustomDialog;
import com.tornero.biz.customer.widget.EventDecorator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 消息
 */

public class NewsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Tag for the request-body debug log written in getAllList.
     */
    public static final String TAG = "MainActivity";
    private RecyclerView recyclerView;
    private NewsAdapter mAdapter;
    private SmartRefreshLayout ptr;
    private CustomDialog dialog;
    private TextView tv_hint;
    private TextView tv_date, tv_type_title, tv_all, tv_clear;
    private ImageView iv_all, iv_type, iv_time;
    private LinearLayout layout_choose_all, layout_choose_type;
    private boolean isDevItemEnter;//标记是否是从设备界面进入的消息界面
    /**
     * Device filter for the list. It starts from the "devNum" extra and the device picker replaces
     * it. When null or empty, no device key is sent. When set, it must parse as an int, because
     * getAllList calls Integer.parseInt on it.
     */
    private String newsDeviceId;
    private PopupWindow mPopupWindow;
    /**
     * The single list backing the adapter. The same instance is passed to setList each time, so
     * clearing it and notifying the adapter empties the screen.
     */
    private ArrayList<NewsBean> newsList = new ArrayList<NewsBean>();
    /**
     * Rows asked for per page and sent as pageSize.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * The 1-based page last requested. Load-more adds one, a failed load-more takes it back, and
     * every refresh or filter change sets it to 1.
     */
    private int mPageNum = 1;
    /**
     * The newest list request. A refresh unsubscribes the old one so its late rows cannot join the
     * new list, and onDestroy unsubscribes it too.
     */
    private Subscription mSubscription;
    /**
     * Subscription to RxBus DataBeanEvent events, held so that onDestroy can end it.
     */
    private Subscription rxBusSubscription;
    private int selectType, selectTime;
    /**
     * Type filter. An empty string means all types and sends no "type" key. newsTime starts null
     * and becomes "" after "all dates" is chosen; both of these skip the "time" key.
     */
    private String newsType = "", newsTime;
    /**
     * Row of the device picker drawn highlighted. It starts at 0, the "all" row in normal mode or
     * the only device row when entered from a device.
     */
    private int selectDevicePosition;
    /**
     * Device picker popup, kept in a field so that a row's click handler can dismiss it.
     */
    private PopupWindow mPopupWindow2;
    /**
     * Days that have at least one loaded message. Only additions happen, with duplicates skipped,
     * and chooseTime passes the list to the calendar's red EventDecorator.
     */
    private ArrayList<CalendarDay> dates = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        TextView textView = findViewById(R.id.title);
        textView.setText(R.string.message_information);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // When the screen is opened from a device, the devNum extra preselects the device filter,
        // so the first load is already limited to that device.
        isDevItemEnter = getIntent().getBooleanExtra("isDevItemEnter", false);
        newsDeviceId = getIntent().getStringExtra("devNum");
        tv_hint = findViewById(R.id.tv_hint);
        tv_date = findViewById(R.id.tv_date);
        tv_type_title = findViewById(R.id.tv_type);
        tv_all = findViewById(R.id.tv_all);
        tv_clear = findViewById(R.id.tv_clear);
        layout_choose_all = findViewById(R.id.layout_choose_all);
        layout_choose_type = findViewById(R.id.layout_choose_type);
        LinearLayout layout_choose_time = findViewById(R.id.layout_choose_time);
        layout_choose_all.setOnClickListener(this);
        layout_choose_type.setOnClickListener(this);
        layout_choose_time.setOnClickListener(this);
        tv_clear.setOnClickListener(this);
        iv_all = findViewById(R.id.iv_all);
        iv_type = findViewById(R.id.iv_type);
        iv_time = findViewById(R.id.iv_time);
        Calendar mCalendar = Calendar.getInstance();
        int mYear = mCalendar.get(Calendar.YEAR);
        int mMonth = mCalendar.get(Calendar.MONTH);
        int mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
        ++mMonth;
        String str = mMonth < 10 ? "0" + mMonth : mMonth + "";
        String str2 = mDay < 10 ? "0" + mDay : mDay + "";


        recyclerView = findViewById(R.id.listview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new NewsAdapter(this);
        recyclerView.setAdapter(mAdapter);

        ptr = findViewById(R.id.content);
        // Load-more moves to the next page and appends to it. Refresh goes back to page 1 and
        // replaces the list.
        ptr.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
                mPageNum += 1;
                getAllList(mPageNum, true);
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                mPageNum = 1;
                getAllList(mPageNum, false);
            }

        });
        // Listens on the app-wide RxBus. When TYPE_TOKEN_REVALID arrives, the first page is
        // reloaded with the current filters; all other event types are ignored.
        rxBusSubscription = RxBus.getInstance().toObserverable(DataBeanEvent.class).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<DataBeanEvent>() {
            @Override
            public void call(DataBeanEvent dataBeanEvent) {
                switch (dataBeanEvent.getMsgType()) {
                    case DataBeanEvent.TYPE_TOKEN_REVALID:
                        mPageNum = 1;
                        getAllList(mPageNum, false);
                        break;
                    default:
                        break;
                }
            }
        });
        // Blocking progress shown before the first load; updateUI dismisses it when the request
        // ends either way.
        showProgress(getString(R.string.loading), true);
        getAllList(mPageNum, false);
    }

    private void getAllList(int page_num, boolean isLoadMore) {
        // A refresh or filter change starts from an empty list, shown at once, and drops the
        // request still running (a load-more's footer is closed for it), so that no rows of the
        // old filter or page join. A load-more keeps the earlier pages and appends the new rows.
        if (!isLoadMore) {
            newsList.clear();
            mAdapter.notifyDataSetChanged();
            if (mSubscription != null) mSubscription.unsubscribe();
            ptr.finishLoadMore();
        }
        // The request body carries pageNum and pageSize, plus deviceId, type and time only when
        // they are set. Example: page 2 with the infrared filter gives pageNum 2, pageSize 20 and
        // type ALARM_PIR.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("pageNum", page_num);
        jsonObject.put("pageSize", PAGE_SIZE);
        // deviceId is sent as a number here, whereas cleanMsg sends the same id as a string under
        // "did". A non-numeric id throws NumberFormatException on this line.
        if (!TextUtils.isEmpty(newsDeviceId))
            jsonObject.put("deviceId", Integer.parseInt(newsDeviceId));
        if (!TextUtils.isEmpty(newsType))
            jsonObject.put("type", newsType);
        if (!TextUtils.isEmpty(newsTime))
            jsonObject.put("time", newsTime);
        Log.d(TAG, jsonObject.toString());
        RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

        // The call runs on a new thread and its results are observed on the main thread, so
        // onNext, onCompleted and onError can touch views and newsList directly.
        mSubscription = DiicipHttp.getInstance().getNormalService().getNewsList(requestBody).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onCompleted() {
                // Passing isLoadMore lets updateUI close the footer for a load-more and the header
                // for a refresh.
                updateUI(isLoadMore);
            }

            @Override
            public void onError(Throwable e) {
                // A failed load-more gives its page back, so the next one asks for it again.
                if (isLoadMore) mPageNum -= 1;
                updateUI(isLoadMore);
            }

            @Override
            public void onNext(String jsonString) {
                JSONObject jsonObject = JSON.parseObject(jsonString);
                // The code field is unboxed into an int, so a reply without "code" throws
                // NullPointerException here.
                int code = jsonObject.getInteger("code");
                switch (code) {
                    case 0:
                        // Rows of this page are appended after the rows already loaded, which is
                        // what a load-more relies on.
                        JSONArray deviceListJsonArray = jsonObject.getJSONArray("rows");
                        for (int i = 0; i < deviceListJsonArray.size(); i++) {
                            NewsBean bean = deviceListJsonArray.getObject(i, NewsBean.class);
                            newsList.add(bean);
                            // time holds seconds, so it is multiplied by 1000 to get milliseconds.
                            // The formatted text is split on "-", and its first three parts are
                            // read as year, month and day.
                            String[] split = Utilities.formatDateTime2(Long.parseLong(bean.getTime()) * 1000).split("-");
                            Integer y = Integer.valueOf(split[0]);
                            // CalendarDay.from is given a zero-based month here, matching
                            // chooseTime, which adds 1 back. A month part of 03 becomes 2.
                            Integer m = Integer.valueOf(split[1]) - 1;
                            Integer d = Integer.valueOf(split[2]);
                            CalendarDay day = CalendarDay.from(y, m, d);
                            // CalendarDay equality stops a day from being added twice when several
                            // messages share it or when a page is loaded again.
                            if (!dates.contains(day)) dates.add(day);
                        }
                        mAdapter.setList(newsList);
                        mAdapter.notifyDataSetChanged();
                        break;
                    // Expired login: the app is told through RxBus, and the list is emptied so no
                    // rows stay visible for the old session.
                    case 1000:
                        RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                        newsList.clear();
                        mAdapter.setList(newsList);
                        mAdapter.notifyDataSetChanged();
                        break;
                    default:
                        // Any other code shows the server's msg text and leaves the list as it
                        // was.
                        ToastUtil.showShortToastByString(NewsActivity.this, jsonObject.getString("msg"));
                        break;
                }
            }
        });

    }

    /**
     * Ends a request on success or failure. It closes the matching refresh widget, hides the
     * progress and shows the "no messages" hint only when newsList is empty.
     */
    private void updateUI(boolean isLoadMore) {
        if (isLoadMore) {
            ptr.finishLoadMore();
        } else {
            ptr.finishRefresh();
        }
        dismissProgress();
        tv_hint.setVisibility(newsList.size() == 0 ? View.VISIBLE : View.GONE);
    }


    @Override
    public boolean onSupportNavigateUp() {
        // The screen is finished first, then the default handling runs.
        this.finish();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onDestroy() {
        // Ending both subscriptions stops a late HTTP reply or RxBus event from reaching this
        // destroyed screen and its views.
        super.onDestroy();
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        if (rxBusSubscription != null && !rxBusSubscription.isUnsubscribed()) {
            rxBusSubscription.unsubscribe();
        }
    }

    @Override
    public void onClick(View v) {
        // Each filter header turns its arrow up and makes its own title the accent color, the
        // other two black. The popup or dialog it opens turns the arrow back down when dismissed.
        switch (v.getId()) {
            case R.id.layout_choose_all:
                iv_all.setImageResource(R.mipmap.ic_up);
                tv_all.setTextColor(getResources().getColor(R.color.colorAccent));
                tv_type_title.setTextColor(getResources().getColor(R.color.colorBlack));
                tv_date.setTextColor(getResources().getColor(R.color.colorBlack));
                showDevicesPopWindow();
                break;
            case R.id.layout_choose_type:
                iv_type.setImageResource(R.mipmap.ic_up);
                tv_all.setTextColor(getResources().getColor(R.color.colorBlack));
                tv_type_title.setTextColor(getResources().getColor(R.color.colorAccent));
                tv_date.setTextColor(getResources().getColor(R.color.colorBlack));
                chooseType();
                break;
            case R.id.layout_choose_time:
                iv_time.setImageResource(R.mipmap.ic_up);
                tv_all.setTextColor(getResources().getColor(R.color.colorBlack));
                tv_type_title.setTextColor(getResources().getColor(R.color.colorBlack));
                tv_date.setTextColor(getResources().getColor(R.color.colorAccent));
                chooseTime();
                break;
            case R.id.tv_clear:
                // With nothing loaded, a toast is shown and no request is sent.
                if (newsList.size() == 0) {
                    ToastUtil.showShortToastByString(this, getString(R.string.no_message_logging));
                } else {
                    // The dialog is built once and reused. It is rebuilt if it is missing or
                    // belongs to another context, so its confirm listener always calls this
                    // screen's cleanMsg.
                    if (dialog == null || dialog.getContext() != this) {
                        dialog = new CustomDialog(this);
                        dialog.setTitleText(getString(R.string.Warm_prompt));
                        dialog.setContentText(getString(R.string.want_message));
                        dialog.setConfirmText(android.R.string.ok);
                        dialog.setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {

                            @Override
                            public void onClick(CustomDialog dialog) {
                                cleanMsg();
                            }
                        });
                        dialog.setCancelText(android.R.string.cancel);

                    }
                    // Repeated taps while the dialog is open do not show it a second time.
                    if (!dialog.isShowing())
                        dialog.show();
                }
                break;
        }

    }

    /**
     * Asks the server to delete messages. The body is {"did": id} for the chosen device, or {}
     * when none is chosen. On success the local list is emptied without a reload, and
     * updateUI(false) then closes the header, hides the progress and shows the empty hint.
     */
    private void cleanMsg() {
        showProgress(getString(R.string.loading), true);
        JSONObject jsonObject = new JSONObject();
        if (!TextUtils.isEmpty(newsDeviceId))
            jsonObject.put("did", newsDeviceId);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        DiicipHttp.getInstance().getNormalService().cleanMsg(requestBody).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onCompleted() {
                updateUI(false);
            }

            @Override
            public void onError(Throwable e) {
                updateUI(false);
            }

            @Override
            public void onNext(String jsonString) {
                JSONObject json = JSON.parseObject(jsonString);
                int code = json.getInteger("code");
                if (code == 0) {
                    newsList.clear();
                    mAdapter.setList(newsList);
                    mAdapter.notifyDataSetChanged();
                } else if (code == 1000) {
                    RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                } else
                    ToastUtil.showShortToastByString(NewsActivity.this, json.getString("msg"));
            }
        });
    }

    /**
     * Popup with a single "all" row, shown under the type header; that row only dismisses it.
     * Dismissing turns the device arrow back down.
     */
    private void getNewsByAll() {
        final View view = LayoutInflater.from(this).inflate(R.layout.pu_news_1, null);
        final PopupWindow mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is what lets outside touches and back dismiss a PopupWindow on
        // older platform versions; setOutsideTouchable and setFocusable rely on it.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.showAsDropDown(layout_choose_type);
        TextView tv_type_all = view.findViewById(R.id.tv_type_all);
        tv_type_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });


        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                iv_all.setImageResource(R.mipmap.ic_down);
            }
        });
    }


    /**
     * Opens a date-picker dialog that starts on today, allows no later day, and marks in red each
     * day in dates. Picking a day filters by it and closes the dialog; the "all" button clears the
     * date filter. Any dismissal turns the date arrow back down.
     */
    private void chooseTime() {
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_news, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();
        MaterialCalendarView mcv_date = view.findViewById(R.id.datePicker);
        Button bt_all = view.findViewById(R.id.bt_all);
        Calendar calendar = Calendar.getInstance();
        mcv_date.setSelectedDate(calendar.getTime());
        mcv_date.state().edit().setMaximumDate(CalendarDay.from(calendar)).commit();
        mcv_date.addDecorator(new EventDecorator(Color.RED, dates));

        mcv_date.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay calendarDay, boolean selected) {
                // getMonth is zero-based, so 1 is added before zero-padding. Month index 2 and day
                // 7 give newsTime "<year>-03-07" and the header title "03-07".
                String month = calendarDay.getMonth() + 1 < 10 ? "0" + (calendarDay.getMonth() + 1) : "" + (calendarDay.getMonth() + 1);
                String day = calendarDay.getDay() < 10 ? "0" + calendarDay.getDay() : "" + calendarDay.getDay();
                String newsTime = calendarDay.getYear() + "-" + month + "-" + day;
                String title = month + "-" + day;
                getNewsByTime(newsTime, title);
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                iv_time.setImageResource(R.mipmap.ic_down);
            }
        });

        bt_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty time removes the "time" key from the request, and the header returns to
                // its default label.
                getNewsByTime("", getString(R.string.message_date));
                dialog.dismiss();
            }
        });

    }

    /**
     * Opens the type list under the type header and highlights, in gray2, the row for the current
     * newsType, or "all" when it matches none of the listed types. Each row sets its type code and
     * header title, reloads from page 1 and closes the popup. Dismissing turns the type arrow back
     * down.
     */
    private void chooseType() {
        final View view = LayoutInflater.from(this).inflate(R.layout.pu_news_2, null);
        final PopupWindow mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.showAsDropDown(layout_choose_type);
        TextView tv_type_all = view.findViewById(R.id.tv_type_all);
        TextView tv_type = view.findViewById(R.id.tv_type);
        TextView tv_type2 = view.findViewById(R.id.tv_type2);
        TextView tv_type3 = view.findViewById(R.id.tv_type3);
        TextView tv_type4 = view.findViewById(R.id.tv_type4);
        if (newsType.equals("ALARM_BELL")) {
            tv_type_all.setBackgroundColor(getResources().getColor(R.color.floralwhite));
            tv_type.setBackgroundColor(getResources().getColor(R.color.gray2));
            tv_type2.setBackgroundColor(getResources().getColor(R.color.floralwhite));
            tv_type3.setBackgroundColor(getResources().getColor(R.color.floralwhite));
        } else if (newsType.equals("ALARM_PIR")) {
            tv_type_all.setBackgroundColor(getResources().getColor(R.color.floralwhite));
            tv_type.setBackgroundColor(getResources().getColor(R.color.floralwhite));
            tv_type2.setBackgroundColor(getResources().getColor(R.color.gray2));
            tv_type3.setBackgroundColor(getResources().getColor(R.color.floralwhite));
        } else if (newsType.equals("ALARM_LOW_POWER")) {
            tv_type_all.setBackgroundColor(getResources().getColor(R.color.floralwhite));
            tv_type.setBackgroundColor(getResources().getColor(R.color.floralwhite));
            tv_type2.setBackgroundColor(getResources().getColor(R.color.floralwhite));
            tv_type3.setBackgroundColor(getResources().getColor(R.color.gray2));
        } else if (newsType.equals("ALARM_PROTECT")) {
            tv_type_all.setBackgroundColor(getResources().getColor(R.color.floralwhite));
            tv_type.setBackgroundColor(getResources().getColor(R.color.floralwhite));
            tv_type2.setBackgroundColor(getResources().getColor(R.color.floralwhite));
            tv_type3.setBackgroundColor(getResources().getColor(R.color.floralwhite));
            tv_type4.setBackgroundColor(getResources().getColor(R.color.gray2));

        } else {
            tv_type_all.setBackgroundColor(getResources().getColor(R.color.gray2));
            tv_type.setBackgroundColor(getResources().getColor(R.color.floralwhite));
            tv_type2.setBackgroundColor(getResources().getColor(R.color.floralwhite));
            tv_type3.setBackgroundColor(getResources().getColor(R.color.floralwhite));
        }
        tv_type_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNewsByType("", getString(R.string.message_type));
                mPopupWindow.dismiss();
            }
        });
        tv_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNewsByType("ALARM_BELL", getString(R.string.bell_alarm));
                mPopupWindow.dismiss();

            }
        });
        tv_type2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNewsByType("ALARM_PIR", getString(R.string.Infrared_alarm));
                mPopupWindow.dismiss();
            }
        });
        tv_type3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNewsByType("ALARM_LOW_POWER", getString(R.string.Low_power_alarm));
                mPopupWindow.dismiss();
            }
        });
        tv_type4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNewsByType("ALARM_PROTECT", getString(R.string.Tamper_alarm));
                mPopupWindow.dismiss();
            }
        });

        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                iv_type.setImageResource(R.mipmap.ic_down);
            }
        });
    }

    /**
     * Stores the type filter and header title, then reloads from page 1. getAllList clears the old
     * rows and drops the running request.
     */
    private void getNewsByType(final String type, String title) {
        newsType = type;
        tv_type_title.setText(title);
        mPageNum = 1;
        getAllList(mPageNum, false);
    }

    /**
     * Same as getNewsByType for the date filter. The arrow is also reset here, as well as by the
     * dialog's dismiss listener.
     */
    private void getNewsByTime(final String time, String title) {
        newsTime = time;
        tv_date.setText(title);
        mPageNum = 1;
        getAllList(mPageNum, false);
        iv_time.setImageResource(R.mipmap.ic_down);
    }

    /**
     * Builds the device list for the picker. When entered from a device there is one row holding
     * only its id. Otherwise an "all" row with an empty id comes first, followed by the devices
     * saved as JSON under "deviceList" in preferences and read back with Gson.
     */
    private void showDevicesPopWindow() {
        final List<DeviceInfo> savedDevices;
        final ArrayList<DeviceInfo> devices = new ArrayList<>();
        if (isDevItemEnter) {
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setDid(newsDeviceId);
            devices.add(deviceInfo);
        } else {
            String deviceList = PreferenceUtil.getInstance().getShareData("deviceList");
            Gson gson = new Gson();
            Type listType = new TypeToken<List<DeviceInfo>>() {
            }.getType();
            savedDevices = gson.fromJson(deviceList, listType);
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setName(getString(R.string.all));
            deviceInfo.setDid("");
            devices.add(deviceInfo);
            // no device list has been saved yet
            if (savedDevices != null)
                devices.addAll(savedDevices);
        }
        ListView listView = new ListView(this);
        listView.setDivider(null);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return devices.size();
            }

            @Override
            public Object getItem(int position) {
                return devices.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Rows reuse convertView, so every field below, including background and click
                    // listener, is set again for each position.
                    convertView = LayoutInflater.from(NewsActivity.this).inflate(R.layout.pu_device_id, null);
                }
                EditText item = convertView.findViewById(R.id.textview);
                RelativeLayout layout_item = convertView.findViewById(R.id.layout_item);
                View view = convertView.findViewById(R.id.click);
                DeviceInfo deviceInfo = devices.get(position);
                final String name = deviceInfo.getName();
                final String did = deviceInfo.getDid();
                // Label rule: only the id when there is no name, only the name when there is no
                // id, otherwise "name(id)". The "all" row therefore shows just its name.
                if (TextUtils.isEmpty(name))
                    item.setText(did);
                else if (TextUtils.isEmpty(did))
                    item.setText(name);
                else
                    item.setText(name + "(" + did + ")");
                // Removing the key listener keeps the EditText from being edited, so it works as a
                // plain label.
                item.setKeyListener(null);
                if (selectDevicePosition == position) {
                    layout_item.setBackgroundColor(getResources().getColor(R.color.gray2));
                } else {
                    layout_item.setBackgroundColor(getResources().getColor(R.color.floralwhite));
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Choosing a row makes its id the device filter; the "all" row's empty id
                        // removes the device key. Row 0 puts the default device label back in the
                        // header; other rows show the name, or the id when there is no name.
                        newsDeviceId = devices.get(position).getDid();
                        if (position == 0)
                            tv_all.setText(R.string.device);
                        else if (TextUtils.isEmpty(name))
                            tv_all.setText(newsDeviceId);
                        else
                            tv_all.setText(name);
                        selectDevicePosition = position;
                        mPageNum = 1;
                        getAllList(mPageNum, false);
                        mPopupWindow2.dismiss();
                    }
                });
                return convertView;
            }
        });

        // The popup is created after the adapter and stored in mPopupWindow2, so a row click,
        // which runs only after it is shown, can dismiss it.
        mPopupWindow2 = new PopupWindow(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow2.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow2.setOutsideTouchable(true);
        mPopupWindow2.setFocusable(true);
        mPopupWindow2.showAsDropDown(layout_choose_all);

        mPopupWindow2.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                iv_all.setImageResource(R.mipmap.ic_down);
            }
        });
    }
}
