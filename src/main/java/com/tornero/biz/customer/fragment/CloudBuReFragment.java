/*
 * Shows a paged list of cloud-purchase bill records from the server and lets the user delete a
 * bill, pay one again, or start a new purchase for a cached device. getAllList posts pageNum,
 * pageSize and an optional status filter, then fills the shared datas list that backs the adapter;
 * updateUI ends the refresh state afterwards. The adapter's click and long-click callbacks lead to
 * pay and deleteBill, which both index into datas by adapter position. Paying runs
 * productTranslate first, then goonPay with a WECHAT or ALIPAY channel, and hands the result to
 * the matching SDK. Every request stores its subscription in mSubscription, which onDestroy
 * unsubscribes.
 */
package com.tornero.biz.customer.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.tornero.airbiz.wxapi.PayResult;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.activities.CloudBuyActivity;
import com.tornero.biz.customer.adapters.CloudBuyRecordAdapter;
import com.tornero.biz.customer.entities.CloudBuyRecordBean;
import com.tornero.biz.customer.entities.DeviceInfo;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.PreferenceUtil;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.widget.CustomDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 描述: 云购记录
 */

public class CloudBuReFragment extends BaseFragment implements CloudBuyRecordAdapter.Listener{

    /**
     * Bundle key under which newInstance stores the status string that initData reads back.
     */
    private static final String ARG = "arg";
    /**
     * Log tag for the request and response JSON printed in getAllList.
     */
    public static final String TAG = "MainActivity";
    private CloudBuyRecordAdapter mAdapter;
    /**
     * The one list behind the adapter: a refresh clears it, load-more appends to it, and
     * deleteBill removes from it. pay and deleteBill look rows up by adapter position, so its
     * order must match what the adapter shows.
     */
    private ArrayList<CloudBuyRecordBean> datas = new ArrayList<>();
    private SmartRefreshLayout ptr;
    private Button btn_cloud_buy;
    private TextView tv_record_empty;
    private RelativeLayout view_empty;
    /**
     * One-based page index sent as pageNum. A refresh resets it to 1 and each load-more raises it
     * before the request, so after two load-mores it is 3 and rows 41 to 60 are asked for.
     */
    private int mPageNum = 1;
    /**
     * Rows asked for per page, sent as pageSize.
     */
    private static final int PAGE_SIZE = 20;
    private IWXAPI mWxApi; //微信
    /**
     * Each request method overwrites this, so it always holds the most recently started request.
     */
    private Subscription mSubscription;

    private static final String WX_APPID = "YOUR_WX_APP_ID";
    /**
     * Optional filter from the arguments. When it is non-empty it is sent with every list request,
     * and updateUI then leaves the empty view alone.
     */
    private String status;
    /**
     * Created lazily on the first showDevicesPopupWindow call and reused after that.
     */
    private PopupWindow devicesPop;

    /**
     * Filled from the cached "deviceList" preference the first time selectDevices finds it empty.
     * The popup adapter reads it directly.
     */
    private ArrayList<DeviceInfo> devices = new ArrayList<>();
    /**
     * Set to the raw body of the last WeChat goonPay response. requestWXPay's onError shows it as
     * toast text, so it is an empty string until a response arrives.
     */
    String error = "";
    /**
     * Stores s under ARG. initData reads it back through getArguments(), so the fragment needs its
     * arguments set this way before it starts.
     */
    public static CloudBuReFragment newInstance(String s) {
        CloudBuReFragment instance = new CloudBuReFragment();
        Bundle b = new Bundle();
        b.putString(ARG, s);
        instance.setArguments(b);
        return instance;
    }

    @Override
    protected void initData() {
        // The API object is created and the app id registered here, before requestWXPay can call
        // isWXAppSupportAPI or sendReq on it.
        mWxApi = WXAPIFactory.createWXAPI(getActivity(), WX_APPID, true);
        mWxApi.registerApp(WX_APPID);

        status = getArguments().getString(ARG);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_cloud_buy_record;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        // Wires the record list to an adapter that reports clicks back to this fragment through
        // onClick and onLongClick.
        RecyclerView recyclerView =  view.findViewById(R.id.listview);
        btn_cloud_buy = view.findViewById(R.id.btn_cloud_buy);
        tv_record_empty = view.findViewById(R.id.tv_record_empty);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        view_empty = view.findViewById(R.id.view_empty);
        mAdapter = new CloudBuyRecordAdapter(getActivity());
        mAdapter.setOnListener(this);
        recyclerView.setAdapter(mAdapter);

        ptr = view.findViewById(R.id.content);
        // Pull-to-refresh reloads page 1 into an emptied list, and pull-up loads the next page and
        // appends it.
        ptr.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // The counter goes up before the request is sent, whatever the request's outcome.
                mPageNum ++;
                getAllList(mPageNum,true);
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                mPageNum =1;
                getAllList(mPageNum, false);
            }
        });
        // Blocking progress for the first load. updateUI dismisses it when the request completes
        // or fails.
        showProgress(getString(R.string.loading),true);
        getAllList(mPageNum,false);

        btn_cloud_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDevices();
            }
        });
    }

    //选择云购设备
    private void selectDevices(){
        // Uses devices loaded earlier when there are any. Otherwise it parses the cached JSON once
        // and opens the popup, or shows a no-device toast when nothing is cached or the cached
        // list is empty.
        if (!listEmpty(devices)){
            showDevicesPopupWindow();
        }else {
            String devices_json = PreferenceUtil.getInstance().getShareData("deviceList");
            if (!TextUtils.isEmpty(devices_json)){
                // A TypeToken carries the generic List<DeviceInfo> type that Gson needs to build
                // typed elements.
                List<DeviceInfo> data = new Gson().fromJson(devices_json, new TypeToken<List<DeviceInfo>>(){}.getType());
                for (DeviceInfo deviceInfo : data){
                    devices.add(deviceInfo);
                }
                if (!listEmpty(devices)){
                    showDevicesPopupWindow();
                }else {
                    ToastUtil.showShortToastByString(getActivity(),getString(R.string.no_device));

                }
            }else {
                ToastUtil.showShortToastByString(getActivity(),getString(R.string.no_device));
            }
        }
    }

    /**
     * Treats null and zero size the same, so callers need only one check.
     */
    private boolean listEmpty(List<?> list) {
        return list == null || list.size() == 0;
    }

    private void showDevicesPopupWindow(){
        // The view, adapter and listeners are built only once. Later calls reuse them, and because
        // the adapter reads devices directly, rows reflect that list's contents when they are
        // drawn.
        if (devicesPop == null){
            View devices_view = getLayoutInflater().inflate(R.layout.pu_device_select,null);
            ListView deviceListView = devices_view.findViewById(R.id.lv_device);
            deviceListView.setDivider(null);
            deviceListView.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return devices.size();
                }

                @Override
                public Object getItem(int i) {
                    return devices.get(i);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int i, View view, ViewGroup viewGroup) {
                    // Reuses the recycled row's holder from its tag instead of calling
                    // findViewById again.
                    ViewHolder holder;
                    if (view == null){
                        view = LayoutInflater.from(getActivity()).inflate(R.layout.pu_device_id,null);
                        holder = new ViewHolder();
                        holder.item = view.findViewById(R.id.textview);
                        holder.view = view.findViewById(R.id.click);
                        view.setTag(holder);
                    }else {
                        holder = (ViewHolder) view.getTag();
                    }
                    final DeviceInfo deviceInfo = devices.get(i);
                    String name = deviceInfo.getName();
                    final String sId  = deviceInfo.getDid();

                    // Label rule: the did alone when the name is empty, the name alone when the
                    // did is empty, otherwise "name(did)". For example, name "Gate" and did "A1"
                    // give "Gate(A1)".
                    if (TextUtils.isEmpty(name)){
                        holder.item.setText(sId);
                    }else if (TextUtils.isEmpty(sId)){
                        holder.item.setText(name);
                    }else {
                        holder.item.setText(String.format(Locale.getDefault(),"%s(%s)",name,sId));
                    }
                    // Removing the key listener keeps the EditText from being edited while it
                    // still shows the label.
                    holder.item.setKeyListener(null);
                    holder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only rows whose getIsAdmin() is 1 may buy. They close the popup and
                            // open CloudBuyActivity with the device's did and password as extras,
                            // and any other value gets a no-admin toast.
                            if (deviceInfo.getIsAdmin() != 1){
                                ToastUtil.showShortToastByString(getActivity(),getString(R.string.device_cloud_no_admin));
                            }else {
                                devicesPop.dismiss();
                                Intent intent = new Intent(getActivity(), CloudBuyActivity.class);
                                intent.putExtra("devNum",sId);
                                intent.putExtra("devPwd",deviceInfo.getPassword());
                                startActivity(intent);
                            }
                        }
                    });
                    return view;
                }
                class ViewHolder {
                    private EditText item;
                    private View view;
                }
            });
            devices_view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    devicesPop.dismiss();
                }
            });
            // Full-screen popup. The non-null background lets the outside-touch and focus settings
            // below dismiss it on a tap outside or on back.
            devicesPop = new PopupWindow(devices_view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            devicesPop.setBackgroundDrawable(new BitmapDrawable());
            //设置点击弹窗外隐藏自身
            devicesPop.setOutsideTouchable(true);
            devicesPop.setFocusable(true);
        }
        // Guards against showing the same popup twice. It is anchored below tv_record_empty.
        if (!devicesPop.isShowing()){
            devicesPop.showAsDropDown(tv_record_empty);
        }
    }

    /**
     * 获取所有的云购记录
     * @param page_num
     */
    private void getAllList(int page_num,boolean isLoadMore) {
        // On a refresh the list is cleared before the request, so page 1 rows replace the old
        // ones. On load-more the existing rows stay and new rows are appended.
        if (!isLoadMore)
            datas.clear();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("pageNum",page_num);
        jsonObject.put("pageSize",PAGE_SIZE);
        if (!TextUtils.isEmpty(status)){
            jsonObject.put("status",status);
        }
        Log.d(TAG,"json: "+jsonObject.toString());
        RequestBody requestBody = RequestBody
                .create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        // The request runs on a new thread and results are observed on the main thread, so the
        // callbacks can touch the adapter and views.
        mSubscription = DiicipHttp.getInstance().getNormalService().billRecord(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        // Both terminal callbacks go through updateUI, so the refresh or load-more
                        // indicator and the progress dialog end on success and on failure alike.
                        updateUI(isLoadMore);
                    }

                    @Override
                    public void onError(Throwable e) {
                        updateUI(isLoadMore);
                    }

                    @Override
                    public void onNext(String s) {
                        Log.d(TAG,"jsonString: "+s);
                        JSONObject jsonObject = JSON.parseObject(s);

                        // Code 0 appends each parsed row and redraws the list. Code 1000 posts a
                        // token-expired event on RxBus and empties the list. Any other code shows
                        // the server's "msg" as a toast.
                        int code = jsonObject.getInteger("code");

                        switch (code){
                            case 0:
                                JSONArray list = jsonObject.getJSONArray("rows");
                                for (int i = 0; i < list.size(); i++) {
                                    CloudBuyRecordBean bean = list.getObject(i,CloudBuyRecordBean.class);
                                    datas.add(bean);
                                }
                                // The adapter receives the same datas instance, so later removals
                                // in deleteBill act on the list it displays.
                                mAdapter.setList(datas);
                                mAdapter.notifyDataSetChanged();
                                break;
                            case 1000:
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                datas.clear();
                                mAdapter.setList(datas);
                                mAdapter.notifyDataSetChanged();
                                break;
                            default:
                                ToastUtil.showShortToastByString(getActivity(),jsonObject.getString("msg"));
                                break;
                        }

                    }
                });
    }

    /**
     * Stops whichever indicator matches the request type and hides the progress dialog. Only when
     * no status filter is set does it show the empty view for zero rows and hide it otherwise.
     */
    private void updateUI(boolean isLoadMore) {

        if (isLoadMore){
            ptr.finishLoadMore();
        }else {
            ptr.finishRefresh();
        }

        dismissProgress();
        
        if (TextUtils.isEmpty(status))
            view_empty.setVisibility(datas.size() == 0 ? View.VISIBLE:View.GONE);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the subscription held at this point is cancelled, which is the most recently
        // started request.
        if(mSubscription != null && !mSubscription.isUnsubscribed()){
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void onClick(int position) {
        pay(position);
    }

    @Override
    public void onLongClick(final int position) {
        // A long press asks for confirmation, and the bill is deleted only when the user confirms.
        CustomDialog dialog = new CustomDialog(getActivity(), CustomDialog.NORMAL_TYPE)
                .setContentText(R.string.confirm_delete).setDialogCancelable(true)
                .setCancelText(android.R.string.cancel)
                .setConfirmText(android.R.string.ok)
                .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog customDialog) {
                        deleteBill(position);
                    }
                });
        dialog.show();
    }

    /**
     * 删除购买记录
     * @param position
     */
    private void deleteBill(final int position) {
        // The bill id is read before the request, and the captured position is the index removed
        // on success.
        final int id = datas.get(position).getBillId();
        showProgress(getString(R.string.loading),true);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("billId",id);
        RequestBody requestBody = RequestBody
                .create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        mSubscription = DiicipHttp.getInstance().getNormalService().deleteBill(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        dismissProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject jsonObject = JSON.parseObject(s);
                        int code = jsonObject.getInteger("code");
                        switch (code){
                            case 0:
                                // With 5 rows, deleting position 2 leaves 4 rows, so the rows from
                                // position 2 on are rebound to refresh their positions. Deleting
                                // position 4 leaves a count of 4, equal to the position, so there
                                // is nothing after it to rebind.
                                datas.remove(position);
                                mAdapter.notifyItemRemoved(position);
                                if (position != mAdapter.getItemCount()){
                                    mAdapter.notifyItemRangeChanged(position,mAdapter.getItemCount() -1);
                                }
                                break;
                            case 1000:
                                // On code 1000 only the token-expired event is posted, and the
                                // list is left unchanged.
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(getActivity(),jsonObject.getString("msg"));
                                break;
                        }
                    }
                });
    }



    private void pay(final int position) {
        // Builds a new payment popup on every tap. It takes the bill id, amount, device id and
        // price id from the tapped row.
        CloudBuyRecordBean bean = datas.get(position);
        //订单id
        final int billId = bean.getBillId();
        //金额
        double money = bean.getMoney();
        //设备id
        final int did = bean.getDid();
        //价格id
        final int priceId = bean.getPriceId();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.pu_cloud_buy,null);
        final PopupWindow mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setAnimationStyle(R.style.slide_animation);
        //设置点击弹窗外隐藏自身
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);

        LinearLayout ll_wechatPay = view.findViewById(R.id.ll_wechat_pay);
        LinearLayout ll_aliPay = view.findViewById(R.id.ll_alipay);
        TextView tv_pay_amount = view.findViewById(R.id.tv_pay_amount);
        final RadioButton rb_wechatpay = view.findViewById(R.id.rb_wechatpay);
        final RadioButton rb_alipay = view.findViewById(R.id.rb_alipay);
        Button bt_cancel = view.findViewById(R.id.bt_cancel);
        Button bt_ok = view.findViewById(R.id.bt_ok);

        // The amount is shown with String.valueOf(double), so 12.5 shows as "12.5" and 10 as
        // "10.0".
        tv_pay_amount.setText(String.valueOf(money));
        ll_wechatPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row sets both radio buttons explicitly, so the tapped channel is checked
                // and the other is cleared.
                rb_wechatpay.setChecked(true);
                rb_alipay.setChecked(false);
            }
        });

        ll_aliPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rb_wechatpay.setChecked(false);
                rb_alipay.setChecked(true);
            }
        });
        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The WeChat choice wins when it is checked. If neither button is checked no
                // payment starts, and the popup still closes.
                if (rb_wechatpay.isChecked()){
                    productTranslate(true, did,priceId,billId);
                }else if (rb_alipay.isChecked()){
                    productTranslate(false, did,priceId,billId);
                }
                mPopupWindow.dismiss();
            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
        // Centred over the window using btn_cloud_buy only as the anchor for its window token.
        mPopupWindow.showAtLocation(btn_cloud_buy, Gravity.CENTER, 0, 0);

    }

    /**
     * Confirming skips productTranslate and calls goonPay directly for the chosen channel.
     * Cancelling does nothing.
     */
    private void showDialogHint(final boolean isRequestWXPay, String s, final int billId) {
        new CustomDialog(getActivity(), 0)
                .setTitleText(android.R.string.dialog_alert_title)
                .setContentText(s)
                .setConfirmText(android.R.string.ok).setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
            @Override
            public void onClick(CustomDialog customDialog) {
                if (isRequestWXPay) {
                    requestWXPay(billId);
                } else {
                    requestAliOnlinePay(billId);
                }
            }
        }).setCancelText(android.R.string.cancel).setCancelClickListener(null).show();
    }

    /**
     * 云购地址转换
     */
    private void productTranslate(final boolean isRequestWXPay, int did, int price_id, final int billId) {
        // Posts did and price_id before any payment. Code 0 goes straight to goonPay for the
        // chosen channel. Codes 10007 and 10008 show a confirm dialog with different hints that
        // can still proceed. Codes 10010, 1024 and 500 show fixed toasts, and anything else shows
        // the server "message".
        showProgress(getResources().getString(R.string.loading),false);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("did",did);
        jsonObject.put("price_id",price_id);
        RequestBody body = RequestBody
                .create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        mSubscription = DiicipHttp.getInstance().getNormalService().productTranslate(body)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        dismissProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request only reports a payment failure toast; no payment call
                        // follows.
                        dismissProgress();
                        ToastUtil.showShortToastByString(getActivity(), getString(R.string.pay_fail));
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject obj = JSON.parseObject(s);
                        int code = obj.getIntValue("code");
                        if (code == 0) {
                            if (isRequestWXPay) {
                                requestWXPay(billId);
                            } else {
                                requestAliOnlinePay(billId);
                            }
                        } else if (code == 10007) {
                            showDialogHint(isRequestWXPay, getString(R.string.cloud_buy_hint), billId);
                        } else if (code == 10008) {
                            showDialogHint(isRequestWXPay, getString(R.string.cloud_but_hint2), billId);
                        } else if (code == 10010) {
                            ToastUtil.showShortToastByString(getActivity(), getString(R.string.device_cloud_expired));
                        } else if (code == 1024) {
                            ToastUtil.showShortToastByString(getActivity(), getString(R.string.device_not_exist));
                        } else if (code == 500) {
                            ToastUtil.showShortToastByString(getActivity(), getString(R.string.server_error));
                        } else {
                            ToastUtil.showShortToastByString(getActivity(), obj.getString("message"));
                        }
                    }
                });
    }



    //微信支付
    private void requestWXPay(int billId) {
        // Asks goonPay for WeChat payment data for the bill. The response's code is compared as
        // the string "0".
        showProgress(getResources().getString(R.string.loading),false);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("billId", billId);
        jsonObject.put("payChannel", "WECHAT");


        RequestBody body = RequestBody
                .create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        mSubscription = DiicipHttp.getInstance().getNormalService().goonPay(body)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        dismissProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                        ToastUtil.showShortToastByString(getActivity(),error);
                    }

                    @Override
                    public void onNext(String s) {
                        // The body is kept before parsing, so a later onError toast shows the last
                        // raw response.
                        error = s;
                        JSONObject obj = JSON.parseObject(s);
                        String code = obj.getString("code");
                        if (code.equals("0")){
                            // When the installed WeChat does not support the payment API, the user
                            // is asked to install it and no request is sent.
                            if (mWxApi.isWXAppSupportAPI()) {
                                // The wechatPay field holds a nested JSON string that supplies the
                                // app id, merchant id, prepay id and nonce. The timestamp comes
                                // from the outer object.
                                String wechatPay = obj.getString("wechatPay");
                                JSONObject obj2 = JSON.parseObject(wechatPay);
                                PayReq req = new PayReq();
                                req.appId = obj2.getString("appid");
                                req.partnerId = obj2.getString("mch_id");
                                req.prepayId = obj2.getString("prepay_id");
                                req.nonceStr = obj2.getString("nonce_str");
                                req.timeStamp = obj.getString("timestamp");
                                req.packageValue = "Sign=WXPay";
                                req.sign = ""+new Date().getTime();
                                req.extData = "app data";
                                mWxApi.sendReq(req);
                            } else {
                                ToastUtil.showShortToastByString(getActivity(),getString(R.string.please_install_wechat));
                            }
                        }else {
                            ToastUtil.showShortToastByString(getActivity(),obj.getString("message"));
                        }
                    }
                });

    }

    //支付宝支付
    private void requestAliOnlinePay(int billId) {
        // Asks goonPay for the Alipay order string for the bill, then runs the SDK payment on a
        // separate thread.
        showProgress(getResources().getString(R.string.loading),false);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("billId", billId);
        jsonObject.put("payChannel", "ALIPAY");
        RequestBody requestBody = RequestBody
                .create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        mSubscription = DiicipHttp.getInstance().getNormalService().goonPay(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        dismissProgress();

                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject jsonObject = JSON.parseObject(s);
                        String code = jsonObject.getString("code");
                        if (code.equals("0")) {
                            // The "alipay" string is passed unchanged to PayTask.payV2.
                            final String ap = jsonObject.getString("alipay");
                            Runnable payRunnable = new Runnable() {

                                @Override
                                public void run() {
                                    // payV2 blocks until the payment finishes, which is why this
                                    // runs on its own thread instead of the main thread.
                                    PayTask alipay = new PayTask(getActivity());
                                    Map<String, String> result = alipay.payV2(ap,true);

                                    PayResult payResult = new PayResult(result);
                                    payResult.getResult();
                                    String resultStatus = payResult.getResultStatus();
                                    // 判断resultStatus 为9000则代表支付成功
                                    if (TextUtils.equals(resultStatus, "9000")) {

                                        // The success and failure toasts are posted back to the UI
                                        // thread because this code runs on the payment thread.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                onPaySuccess(); // 转帐成功
                                            }
                                        });
                                    } else {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                onPayFailed(); // 转帐失败
                                            }
                                        });
                                    }
                                }
                            };
                            Thread payThread = new Thread(payRunnable);
                            payThread.start();
                        } else {
                            ToastUtil.showShortToastByString(getActivity(),jsonObject.getString("message"));
                        }
                    }
                });
    }
    /**
     * Success feedback only; the record list is not reloaded here.
     */
    private void onPaySuccess() {
        ToastUtil.showShortToastByString(getActivity(), getString(R.string.pay_success));
    }

    /**
     * Failure feedback, also reached when the Alipay SDK returns any status other than 9000.
     */
    private void onPayFailed() {
        ToastUtil.showShortToastByString(getActivity(), getString(R.string.pay_fail));
    }
}
