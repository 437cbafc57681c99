/*
 * Lets the user buy a cloud storage plan for the device whose number and password arrive as intent
 * extras, then pay with WeChat or Alipay. On start the screen loads a banner and a product list
 * from the server and preselects the first product. The user's choice of product and duration sets
 * price_id, days and the total shown in tv_money. The pay button opens a channel popup.
 * productTranslate first asks the server whether the purchase may go ahead, and only then does
 * requestWXPay or requestAliOnlinePay send the prepay request with the region and password. A
 * successful Alipay result posts a TYPE_CLOUD_SWITCH event on RxBus, which this activity also
 * listens for, and it then offers to open the purchase record. The storage region starts from a
 * country lookup and is then refined by one geocoded location fix.
 */
package com.tornero.biz.customer.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.tornero.airbiz.wxapi.PayResult;
import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.adapters.CloudProductAdapter;
import com.tornero.biz.customer.country.Country;
import com.tornero.biz.customer.entities.AdPictureBean;
import com.tornero.biz.customer.entities.CloudProductBean;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.utils.Utils;
import com.tornero.biz.customer.widget.Banner.Banner;
import com.tornero.biz.customer.widget.Banner.BannerImageLoader;
import com.tornero.biz.customer.widget.CustomDialog;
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
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class CloudBuyActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The same id both creates the IWXAPI and registers the app in onCreate, so it must match the
     * id the WeChat request in requestWXPay targets.
     */
    private static final String WX_APPID = "YOUR_WECHAT_APP_ID";
    /**
     * Used only as the tag of the country log line in showLocation.
     */
    public static final String TAG = "MainActivity";
    private IWXAPI mWxApi;
    private View ib_help;
    private SmartRefreshLayout ptr;
    /**
     * Filled only by requestGoods, which clears it first and then hands this same list to the
     * adapter. index and every price calculation read from it, so they need at least one loaded
     * product.
     */
    private ArrayList<CloudProductBean> cloudProductlist = new ArrayList<>();
    private CloudProductAdapter mAdapter;
    /**
     * Every network call overwrites mSubscription, so it only ever holds the latest request, and
     * onDestroy can unsubscribe only that one. rxBusSubscription is the long-lived event listener
     * set up in onCreate.
     */
    private Subscription mSubscription, rxBusSubscription;
    /**
     * Set from the intent in onCreate and parsed with Integer.parseInt for the "did" field of
     * every request, so it must be a decimal integer string. Otherwise a NumberFormatException is
     * thrown when a request is built.
     */
    public static String devNum;
    private String devPwd;
    private Banner banner;
    /**
     * Purchase length in days, always a month count times 30. The month count is recovered as days
     * / 30, so 180 gives 6. It starts at 30 to match a one-month plan.
     */
    private int days = 30;
    /**
     * Server id of the chosen product price. -1 means nothing is chosen yet, and onClick refuses
     * to pay in that state. requestGoods sets it from the first product.
     */
    private int price_id = -1;
    private TextView tv_money;
    private Button bt_pay;
    /**
     * Position in cloudProductlist of the selected product. It is read by the duration listener
     * and by the custom-months dialog to look up the price.
     */
    private int index;
    private RadioButton radioButton4;
    private RadioButton rb_china;
    private RadioButton rb_usa;
    /**
     * Either "china" or "silicon", and sent as cloudRegion in both payment requests. It stays null
     * if no country was found and the user never touched the region buttons.
     */
    private String cloudRegion;

    private LocationManager mLocationManager;
    private String mLocationProvider;
    /**
     * Maps the duration buttons to a month count and days, then reprices the selected product. For
     * example, radioButton2 with a price of 9.9 gives month 6, days 180 and a shown total of
     * "59.4" followed by the currency string. The 12-month button sets 360 days, not 365. Any
     * other checked id leaves month at 0 and days unchanged, so the total shows 0.
     */
    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            int month = 0;
            switch (group.getCheckedRadioButtonId()) {
                case R.id.radioButton:
                    month = 1;
                    days = 30;
                    break;
                case R.id.radioButton2:
                    month = 6;
                    days = 180;
                    break;
                case R.id.radioButton3:
                    month = 12;
                    days = 360;
                    break;
            }
            // get(index) throws IndexOutOfBoundsException while the list is empty, for example
            // during a refresh, because requestGoods clears it before the reply arrives.
            CloudProductBean cp = cloudProductlist.get(index);
            price_id = cp.getPrice_id();
            double price = cp.getPrice();
            double total = price * month;
            tv_money.setText(total + getString(R.string.RMB));
        }
    };

    /**
     * Maps the region buttons to the region string sent with payment. Any other id leaves
     * cloudRegion as it was.
     */
    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener2 = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (group.getCheckedRadioButtonId()) {
                case R.id.rb_china:
                    cloudRegion = "china";
                    break;
                case R.id.rb_usa:
                    cloudRegion = "silicon";
                    break;
            }
        }
    };

    /**
     * Holds the raw body of the last WeChat prepay reply. requestWXPay's onError shows it as the
     * toast text, so it is empty if no reply has ever come in.
     */
    String error = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_buy);
        // The app is registered once here, before any PayReq can be sent from requestWXPay.
        mWxApi = WXAPIFactory.createWXAPI(this, WX_APPID, true);
        mWxApi.registerApp(WX_APPID);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ((TextView) findViewById(R.id.title)).setText(R.string.cloud_storage_buy);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // This must run before initLocation below, because it is what assigns mLocationManager,
        // and initLocation dereferences that field without a null check.
        getLocation();

        Intent intent = getIntent();
        // devPwd is sent only with the two payment requests, as "password".
        devNum = intent.getStringExtra("devNum");
        devPwd = intent.getStringExtra("devPwd");
        mAdapter = new CloudProductAdapter(this);
        // Tapping a product keeps the current duration: the month count comes from days / 30. For
        // example, with days at 90 and a price of 20.0 the total is 60.0. Unlike the custom
        // dialog, the total is not formatted, so it shows the default double text.
        mAdapter.setOnItemClickListener(new CloudProductAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                index = position;
                CloudProductBean cp = cloudProductlist.get(position);
                price_id = cp.getPrice_id();
                double price = cp.getPrice();
                int month = days / 30;
                double total = price * month;
                tv_money.setText(total + getString(R.string.RMB));
            }
        });
        RecyclerView mRecyclerView = findViewById(R.id.recycler_view);
        ib_help = findViewById(R.id.ib_help);
        ptr = findViewById(R.id.list_view_frame);
        tv_money = findViewById(R.id.tv_money);
        bt_pay = findViewById(R.id.bt_pay);
        banner = findViewById(R.id.banner);
        RadioGroup mRadioGroup = findViewById(R.id.radioGroup);
        RadioGroup mRadioGroup2 = findViewById(R.id.radioGroup2);
        radioButton4 = findViewById(R.id.radioButton4);
        rb_china = findViewById(R.id.rb_china);
        rb_usa = findViewById(R.id.rb_usa);

        // The first region guess comes from Utils before any location fix. showLocation may
        // override it later.
        Country country = Utils.getCountryZipCode(this);
        if (country != null) {
            // This runs before the radio group listeners are attached below, so checking
            // a button here does not fire mOnCheckedChangeListener2. That is why setCountryCode
            // assigns cloudRegion itself as well as checking the button.
            setCountryCode(country);
        }

        mRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mRadioGroup2.setOnCheckedChangeListener(mOnCheckedChangeListener2);
        ib_help.setOnClickListener(this);
        bt_pay.setOnClickListener(this);
        radioButton4.setOnClickListener(this);

        // Load-more is disabled, so the refresh callback is the only path. A pull re-runs both
        // requests, and requestGoods ends the refresh animation.
        ptr.setEnableLoadMore(false);
        ptr.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {

            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                requestBanner();
                requestGoods();
            }
        });


        // Nested scrolling is off so the list does not scroll on its own, and it moves with the
        // enclosing scrollable layout instead.
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setAdapter(mAdapter);
        // The loader casts each path to String, so the list passed to banner.update must hold
        // image URL strings. Glide shows a placeholder while loading and a fallback image on
        // error.
        banner.setImageLoader(new BannerImageLoader() {
            @Override
            public void displayImage(Context context, Object path, ImageView imageView) {
                Glide.with(CloudBuyActivity.this).load((String) path)
                        .placeholder(R.mipmap.ic_placeholder_photo)
                        .error(R.mipmap.ic_no_image).into(imageView);
            }
        }).start();

        // The first load happens here. Later loads come only from pull-to-refresh.
        requestBanner();
        requestGoods();
        //购买成功，提示用户去查看
        rxBusSubscription = RxBus.getInstance().toObserverable(DataBeanEvent.class)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<DataBeanEvent>() {
                    @Override
                    public void call(DataBeanEvent dataBeanEvent) {
                        // Only TYPE_CLOUD_SWITCH is handled; other event types are ignored here.
                        // onPaySuccess posts this type, so a successful Alipay payment on this
                        // screen leads straight to this dialog.
                        switch (dataBeanEvent.getMsgType()) {
                            case DataBeanEvent.TYPE_CLOUD_SWITCH:
                                showCloudBuyRecord();
                                break;
                        }
                    }
                });
        initLocation();
    }

    /**
     * Only the confirm button has an action, which opens the purchase record screen. Cancel just
     * closes the dialog.
     */
    private void showCloudBuyRecord() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleText(R.string.Warm_prompt);
        dialog.setContentText(R.string.pay_success_hint);
        dialog.setCancelText(R.string.cancel);
        dialog.setConfirmText(R.string.sure);
        dialog.setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
            @Override
            public void onClick(CustomDialog customDialog) {
                startActivity(new Intent(CloudBuyActivity.this, CloudBuyRecordActivity.class));
            }
        });
        dialog.show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The activity is finished before the superclass handles the up navigation, so the up
        // arrow always closes this screen.
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The pay button checks that a product and a duration are selected before opening the
            // channel popup. The other two ids open the help screen and the custom-months dialog.
            case R.id.bt_pay:
                if (price_id == -1) {
                    ToastUtil.showShortToastByString(CloudBuyActivity.this, getString(R.string.choose_file_type));
                    return;
                }
                if (days == -1) {
                    ToastUtil.showShortToastByString(CloudBuyActivity.this, getString(R.string.choose_storage_time));
                    return;
                }
                pay();
                break;
            case R.id.ib_help:
                startActivity(new Intent(this, CloBuyDescriptionActivity.class));
                break;
            case R.id.radioButton4:
                custom();
                break;
        }
    }

    /**
     * Sends did, price_id and days to the prepay endpoint. It reacts only to failure codes: 1000
     * posts a token-expired event, and any other non-zero code toasts the server's "msg". A zero
     * code and network errors produce no visible effect.
     */
    private void prepay() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("did", Integer.parseInt(devNum));
        jsonObject.put("price_id", price_id);
        jsonObject.put("days", days);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toString());
        mSubscription = DiicipHttp.getInstance().getNormalService()
                .prepay(body)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(String jsonString) {
                        JSONObject json = JSON.parseObject(jsonString);
                        int code = json.getInteger("code");
                        switch (code) {
                            case 0:
                                break;
                            case 1000:
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(CloudBuyActivity.this, json.getString("msg"));
                                break;
                        }
                    }
                });
    }

    /**
     * A code of 0 replaces the banner images with the returned list, and 1000 posts a
     * token-expired event. Other codes and network errors are dropped silently.
     */
    private void requestBanner() {
        mSubscription = DiicipHttp.getInstance()
                .getNormalService()
                .homeBanner()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String jsonString) {
                        AdPictureBean pictureBean = JSON.parseObject(jsonString, AdPictureBean.class);
                        if (pictureBean.getCode() == 0) {
                            banner.update(pictureBean.getList());
                        } else if (pictureBean.getCode() == 1000) {
                            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                        }
                    }
                });
    }

    /**
     * The list is cleared before the request rather than when the reply arrives, so it stays empty
     * until onNext runs, and stays empty if the call fails.
     */
    private void requestGoods() {
        cloudProductlist.clear();
        mSubscription = DiicipHttp.getInstance().getNormalService().cloudProduct()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        // finishRefresh(false) on error marks the pull as failed instead of
                        // successful.
                        ptr.finishRefresh();
                    }

                    @Override
                    public void onError(Throwable e) {
                        ptr.finishRefresh(false);
                    }

                    @Override
                    public void onNext(String jsonString) {
                        JSONObject json = JSON.parseObject(jsonString);
                        // "code" is unboxed straight from getInteger, so a reply without a code
                        // field throws a NullPointerException in this callback.
                        int code = json.getInteger("code");
                        if (code == 0) {

                            JSONArray deviceListJsonArray = json.getJSONArray("list");
                            for (int i = 0; i < deviceListJsonArray.size(); i++) {
                                CloudProductBean bean = deviceListJsonArray.getObject(i, CloudProductBean.class);
                                // Product 0 is preselected and priced for one month, whatever
                                // duration is currently checked. For example, a price of 15.0
                                // shows "15.0" followed by the currency string, and all other
                                // items are unchecked.
                                if (i == 0) {
                                    index = 0;
                                    price_id = bean.getPrice_id();
                                    double total = bean.getPrice() * 1;
                                    tv_money.setText(total + getString(R.string.RMB));
                                    bean.setChecked(true);
                                } else {
                                    bean.setChecked(false);
                                }
                                cloudProductlist.add(bean);
                            }
                            // The adapter gets the activity's own list, so later clear() calls in
                            // requestGoods also empty what the adapter holds.
                            mAdapter.setList(cloudProductlist);
                        } else if (code == 1000) {
                            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                        } else {
                            ToastUtil.showShortToastByString(CloudBuyActivity.this, json.getString("msg"));
                        }
                    }
                });
    }


    /**
     * Builds a full-screen popup for choosing the payment channel. The background drawable plus
     * setOutsideTouchable and setFocusable let a touch outside the content, or the back key,
     * dismiss it.
     */
    private void pay() {
        View view = LayoutInflater.from(this).inflate(R.layout.pu_cloud_buy, null);
        final PopupWindow mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setAnimationStyle(R.style.slide_animation);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);

        LinearLayout ll_wechatPay = view.findViewById(R.id.ll_wechat_pay);
        LinearLayout ll_aliPay = view.findViewById(R.id.ll_alipay);
        TextView tv_pay_amount = view.findViewById(R.id.tv_pay_amount);
        final RadioButton rb_wechatpay = view.findViewById(R.id.rb_wechatpay);
        final RadioButton rb_alipay = view.findViewById(R.id.rb_alipay);
        Button bt_cancel = view.findViewById(R.id.bt_cancel);
        Button bt_ok = view.findViewById(R.id.bt_ok);

        // The amount is copied as text from tv_money, so the popup shows exactly what the main
        // screen shows, with the currency string included.
        tv_pay_amount.setText(tv_money.getText().toString());

        // Each row click checks its own radio and unchecks the other, so the two act as one choice
        // even without a shared RadioGroup.
        ll_wechatPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
            public void onClick(View view) {
                // If neither channel is checked, no request is made, but the popup still closes.
                if (rb_wechatpay.isChecked()) {
                    productTranslate(true);
                } else if (rb_alipay.isChecked()) {
                    productTranslate(false);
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
        mPopupWindow.showAtLocation(bt_pay, Gravity.CENTER, 0, 0);
    }

    /**
     * Pre-checks the purchase with only did and price_id before any payment. Code 0 goes straight
     * to the chosen channel. Codes 10007 and 10008 show a warning whose OK button still proceeds
     * to that channel. 10010, 1024 and 500 show fixed messages, and anything else toasts the
     * server's "message". The progress indicator is dismissed on either completion or error.
     */
    private void productTranslate(final boolean isRequestWXPay) {
        showProgress(getResources().getString(R.string.loading), false);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("did", Integer.parseInt(devNum));
        jsonObject.put("price_id", price_id);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toString());
        mSubscription = DiicipHttp.getInstance().getNormalService()
                .productTranslate(body)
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
                        ToastUtil.showShortToastByString(CloudBuyActivity.this, getString(R.string.pay_fail));
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject obj = JSON.parseObject(s);
                        // getIntValue returns 0 when "code" is absent, so a reply without a code
                        // counts as success here.
                        int code = obj.getIntValue("code");
                        if (code == 0) {
                            if (isRequestWXPay) {
                                requestWXPay();
                            } else {
                                requestAliOnlinePay();
                            }
                        } else if (code == 10007) {
                            showDialogHint(isRequestWXPay, getString(R.string.cloud_buy_hint));
                        } else if (code == 10008) {
                            showDialogHint(isRequestWXPay, getString(R.string.cloud_but_hint2));
                        } else if (code == 10010) {
                            ToastUtil.showShortToastByString(CloudBuyActivity.this, getString(R.string.device_cloud_expired));
                        } else if (code == 1024) {
                            ToastUtil.showShortToastByString(CloudBuyActivity.this, getString(R.string.device_not_exist));
                        } else if (code == 500) {
                            ToastUtil.showShortToastByString(CloudBuyActivity.this, getString(R.string.server_error));
                        } else {
                            ToastUtil.showShortToastByString(CloudBuyActivity.this, obj.getString("message"));
                        }
                    }
                });
    }

    /**
     * The warning dialog's confirm button runs the same channel request productTranslate would
     * have run. Cancel has no listener, so it only closes the dialog.
     */
    private void showDialogHint(final boolean isRequestWXPay, String s) {
        new CustomDialog(CloudBuyActivity.this, CustomDialog.NORMAL_TYPE)
                .setTitleText(android.R.string.dialog_alert_title).setContentText(s)
                .setConfirmText(android.R.string.ok)
                .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog customDialog) {
                        if (isRequestWXPay) {
                            requestWXPay();
                        } else {
                            requestAliOnlinePay();
                        }
                    }
                }).setCancelText(android.R.string.cancel)
                .setCancelClickListener(null).show();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        if (rxBusSubscription != null && !rxBusSubscription.isUnsubscribed()) {
            rxBusSubscription.unsubscribe();
        }
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
            mLocationManager = null;
        }
    }

    /**
     * Sends the full purchase (price_id, days, did, cloudRegion, password and channel WECHAT) to
     * prepay and turns the reply into a WeChat PayReq. sendReq only hands the request to the
     * WeChat app, and this method does not see the payment outcome.
     */
    private void requestWXPay() {
        showProgress(getResources().getString(R.string.loading), false);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("price_id", price_id);
        jsonObject.put("days", days);
        jsonObject.put("did", Integer.parseInt(devNum));
        jsonObject.put("cloudRegion", cloudRegion);
        jsonObject.put("password", devPwd);
        jsonObject.put("payChannel", "WECHAT");
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toString());
        mSubscription = DiicipHttp.getInstance().getNormalService().prepay(body)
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
                        ToastUtil.showShortToastByString(CloudBuyActivity.this, error);
                    }

                    @Override
                    public void onNext(String s) {
                        // The raw body is kept in error before parsing, so a later failure toasts
                        // the last reply received.
                        error = s;
                        JSONObject obj = JSON.parseObject(s);
                        // "code" is compared as the string "0". A missing code makes getString
                        // return null, and equals then throws a NullPointerException.
                        if (obj.getString("code").equals("0")) {
                            if (mWxApi.isWXAppSupportAPI()) {
                                // "wechatPay" is itself a JSON string and is parsed a second time.
                                // appid, mch_id, prepay_id and nonce_str come from that inner
                                // object, while timestamp comes from the outer reply.
                                String wechatPay = obj.getString("wechatPay");
                                JSONObject obj2 = JSON.parseObject(wechatPay);
                                PayReq req = new PayReq();
                                req.appId = obj2.getString("appid");
                                req.partnerId = obj2.getString("mch_id");
                                req.prepayId = obj2.getString("prepay_id");
                                req.nonceStr = obj2.getString("nonce_str");

                                req.timeStamp = obj.getString("timestamp");
                                req.packageValue = "Sign=WXPay";
                                req.sign = new Date().getTime() + "";

                                req.extData = "app data";
                                mWxApi.sendReq(req);
                            } else {
                                ToastUtil.showShortToastByString(CloudBuyActivity.this, getString(R.string.please_install_wechat));
                            }
                        } else {
                            ToastUtil.showShortToastByString(CloudBuyActivity.this, obj.getString("message"));
                        }
                    }
                });
    }

    /**
     * Sends the same purchase fields as requestWXPay with channel ALIPAY. A code of "0" yields the
     * order string in "alipay", which is passed to the Alipay SDK; any other code toasts the
     * server's "message". Network errors only dismiss the progress indicator.
     */
    private void requestAliOnlinePay() {
        showProgress(getResources().getString(R.string.loading), false);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("price_id", price_id);
        jsonObject.put("days", days);
        jsonObject.put("did", Integer.parseInt(devNum));
        jsonObject.put("cloudRegion", cloudRegion);
        jsonObject.put("password", devPwd);
        jsonObject.put("payChannel", "ALIPAY");
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toString());
        mSubscription = DiicipHttp.getInstance().getNormalService().prepay(requestBody)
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
                        if (jsonObject.getString("code").equals("0")) {
                            final String ap = jsonObject.getString("alipay");
                            // payV2 blocks until the user finishes in the Alipay UI, so it must
                            // not run on the main thread. The outcome is handed back with
                            // runOnUiThread because both handlers show toasts.
                            Runnable payRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    PayTask alipay = new PayTask(CloudBuyActivity.this);
                                    // Passing true to payV2 lets the SDK show its own loading
                                    // indicator while it works.
                                    Map<String, String> result = alipay.payV2(ap, true);
                                    PayResult payResult = new PayResult(result);
                                    payResult.getResult();
                                    // 获取交易状态码
                                    String resultStatus = payResult.getResultStatus();
                                    // 判断resultStatus 为9000则代表支付成功
                                    if (TextUtils.equals(resultStatus, "9000")) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                onPaySuccess();
                                            }
                                        });

                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                onPayFailed();
                                            }
                                        });
                                    }
                                }
                            };
                            // 支付在后台线程中进行
                            Thread payThread = new Thread(payRunnable);
                            payThread.start();

                        } else {
                            ToastUtil.showShortToastByString(CloudBuyActivity.this, jsonObject.getString("message"));
                        }
                    }
                });
    }

    /**
     * Posts TYPE_CLOUD_SWITCH carrying devNum and the array {1}. This activity's own RxBus
     * subscription receives it and shows the purchase-record dialog.
     */
    private void onPaySuccess() {
        ToastUtil.showShortToastByString(this, getString(R.string.pay_success));
        RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_CLOUD_SWITCH, devNum, new int[]{1}));
    }

    private void onPayFailed() {
        ToastUtil.showShortToastByString(this, getString(R.string.pay_fail));
    }


    /**
     * Asks for a custom number of months. Empty or non-positive input only shows the hint again. A
     * valid value sets days to months × 30 and reprices the selected product. For example, "3"
     * with a price of 19.9 sets days to 90 and shows "59.70" plus the currency string, with two
     * decimals in the default locale.
     */
    private void custom() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_edittext, null);
        final EditText et = view.findViewById(R.id.et);
        et.setHint(R.string.buy_months);
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        CustomDialog dialog = new CustomDialog(this).setCustomView(view)
                .setCancelText(android.R.string.cancel).setConfirmText(android.R.string.ok)
                .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog customDialog) {
                        String t = et.getText().toString().trim();
                        if (TextUtils.isEmpty(t)) {
                            ToastUtil.showShortToastByString(CloudBuyActivity.this, getString(R.string.buy_months));
                        } else {
                            int month = Integer.parseInt(t);
                            if (month <= 0) {
                                ToastUtil.showShortToastByString(CloudBuyActivity.this, getString(R.string.buy_months));
                            } else {
                                days = month * 30;
                                CloudProductBean cp = cloudProductlist.get(index);
                                price_id = cp.getPrice_id();
                                double price = cp.getPrice();
                                double total = price * (month);
                                tv_money.setText(String.format(Locale.getDefault(), "%.2f" + getString(R.string.RMB), total));
                                // radioButton4's label takes the typed text through the months
                                // format string, so it shows the custom choice.
                                radioButton4.setText(String.format(Locale.getDefault(), getString(R.string.months), t));
                            }
                        }
                    }
                });
        dialog.show();
        // The window is fetched after show(), and the keyboard is forced visible so the number can
        // be typed at once.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }


    /**
     * Only obtains the manager and checks the GPS and network providers. If both are off it calls
     * Utils.openGPS. It does not request any location itself.
     */
    private void getLocation() {
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
// 判断GPS模块是否开启，如果没有则开启
        boolean gpsIsOpen = mLocationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = mLocationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gpsIsOpen && !isNetworkEnabled) {
            Utils.openGPS(this);
        }
    }

    /**
     * Coarse accuracy, low power, and no altitude or bearing favour a cheap provider. Passing true
     * to getBestProvider considers only enabled providers, so the result is null when none is
     * enabled and no location is requested. Either fine or coarse permission is enough to
     * continue.
     */
    private void initLocation() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);//低精度
        criteria.setAltitudeRequired(false);//不要求海拔
        criteria.setBearingRequired(false);//不要求方位
        criteria.setCostAllowed(true);//允许有花费
        criteria.setPowerRequirement(Criteria.POWER_LOW);//低功耗
        //从可用的位置提供器中，匹配以上标准的最佳提供器
        mLocationProvider = mLocationManager.getBestProvider(criteria, true);
        if (mLocationProvider != null) {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location location = mLocationManager.getLastKnownLocation(mLocationProvider);
                if (location != null) {
                    showLocation(location);
                }
                // minTime 0 and minDistance 0 ask for fixes as often as the provider gives them.
                // showLocation removes this listener on the first fix, so it acts as a one-shot
                // request. If a last known location was found above, its removeUpdates ran before
                // this registration, so one more fix is still awaited.
                mLocationManager.requestLocationUpdates(mLocationProvider, 0, 0, mLocationListener);
            }
        }
    }

    /**
     * Only onLocationChanged acts. Status and provider-enabled callbacks are ignored.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            showLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Removes the listener first so each registration yields at most one fix. Geocoding runs on a
     * new thread because getFromLocation does blocking I/O. Only one address is requested, and any
     * exception, including a failed lookup, is printed and otherwise ignored, leaving the earlier
     * region choice in place.
     */
    private void showLocation(final Location location) {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }

        new Thread() {
            @Override
            public void run() {
                try {
                    Geocoder gc = new Geocoder(CloudBuyActivity.this, Locale.getDefault());
                    List<Address> addresses = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && addresses.size() > 0) {
                        Address address = addresses.get(0);
                        // The address's country code is mapped to a Country through Utils. A null
                        // result leaves the region unchanged.
                        Country country = Utils.getCountryZipCode(CloudBuyActivity.this, address.getCountryCode());
                        if (country != null) {
                            int mCountryCode = country.code;
                            Log.d(TAG, "countryCode: " + mCountryCode + " code: " + country.code);
                            setCountryCode(country);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Only a country code of 86 selects the china region; every other code, for example 1, checks
     * rb_usa and sets "silicon". cloudRegion is assigned directly as well as through the radio
     * button, so it is correct even when the region listener is not yet attached.
     */
    private void setCountryCode(Country country) {
        if (country.code == 86) {
            rb_china.setChecked(true);
            cloudRegion = "china";
        } else {
            rb_usa.setChecked(true);
            cloudRegion = "silicon";
        }
    }
}
