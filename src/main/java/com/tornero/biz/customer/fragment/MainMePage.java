/*
 * Drives a single account screen: it shows the stored phone number, a dot for unread messages, and
 * a do-not-disturb switch kept in step with the server, and it opens other screens, a
 * direct-to-device dialog and logout. The fragment is created through newInstance, and initData
 * reads that argument and the stored preferences. initView then binds the views, subscribes to
 * app-wide DataBeanEvent posts and fetches the current notification state. Each network call runs
 * on a new thread and delivers its result on the main thread. There the reply code picks a view
 * update, a toast or a token-expired broadcast, and onDestroy ends both subscriptions.
 */
package com.tornero.biz.customer.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.IdRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.activities.AboutAppActivity;
import com.tornero.biz.customer.activities.AppSettingActivity;
import com.tornero.biz.customer.activities.CloudBuyRecordActivity;
import com.tornero.biz.customer.activities.ControlExActivity;
import com.tornero.biz.customer.activities.FindPwdActivity;
import com.tornero.biz.customer.activities.LoginActivity;
import com.tornero.biz.customer.activities.MainApplication;
import com.tornero.biz.customer.activities.NewsActivity;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.ACache;
import com.tornero.biz.customer.utils.PreferenceUtil;
import com.tornero.biz.customer.utils.QMUIDisplayHelper;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.widget.BadgeView;
import com.tornero.biz.customer.widget.CustomDialog;
import com.tornero.biz.customer.widget.RoundedImageView.RoundedImageView;
import com.tornero.biz.customer.xgpush.PushUtil;
import com.wanshi.player.BizPlayer;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * One instance acts as the click listener for every clickable row, and onClick tells them apart by
 * view id.
 */
public class MainMePage extends BaseFragment
        implements View.OnClickListener {

    private RoundedImageView ivUserPhoto;
    private ImageButton ibSet;
    private TextView tvUserName;

    private View rl_cloud_buy_record;
    private View rl_messages;
    private View rl_not_disturb;
    private View rl_pwd_modify;
    private View rl_about;
    private View rl_login_out;
    private View rl_conn_direct;
    private TextView tv_not_disturb;
    private TextView tv_msg_sign;


    private String userName;
    /**
     * Holds only the most recently started network request; each of changeNotify, getNotifyStatu
     * and logout replaces it, so onDestroy can cancel just that one.
     */
    private Subscription mSubscription;
    /**
     * Subscription to DataBeanEvent posts, opened in initView and ended in onDestroy.
     */
    private Subscription rxSubscription;
    /**
     * Last do-not-disturb state reported by the server or set through changeNotify; 1 shows the
     * "open" text and icon, and any other value shows the "close" ones.
     */
    private int noticeStatus = 0;
    /**
     * Unread count passed in through newInstance; only whether it is above zero matters here.
     */
    private int msgCount;

    /**
     * Stores the count under "msgCount" in the arguments Bundle, so the value survives the
     * framework recreating the fragment, where a constructor parameter would be lost.
     */
    public static MainMePage newInstance(int msgCount) {
        MainMePage mainMePage = new MainMePage();
        Bundle bundle = new Bundle();
        bundle.putInt("msgCount", msgCount);
        mainMePage.setArguments(bundle);
        return mainMePage;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.page_main_me;
    }

    @Override
    protected void initData() {
        // getArguments() is only non-null when the fragment was built through newInstance, so any
        // other way of creating it fails here.
        msgCount = getArguments().getInt("msgCount");
        isUserOnline = PreferenceUtil.getInstance()
                .getBooleanShareData("isAccountOnline");
        userName = PreferenceUtil.getInstance().getShareData("user_tel", "");
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        // 设置title
        Toolbar mToolbar = view.findViewById(R.id.toolbar);
        // Clears the toolbar's own title and navigation icon so that only the separate title
        // TextView shows text.
        mToolbar.setTitle("");
        mToolbar.setNavigationIcon(null);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.me_fragment);
        ((AppCompatActivity) mActivity).setSupportActionBar(mToolbar);

        // 接收事件
        rxSubscription = RxBus.getInstance().toObserverable(DataBeanEvent.class)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<DataBeanEvent>() {
                    @Override
                    public void call(DataBeanEvent event) {
                        // Dispatches on event type: token expiry routes to setSpannableContent,
                        // but only while the fragment is attached; token revalidation restores the
                        // stored phone number; a logout event runs the same logout path as the
                        // logout row; a message refresh toggles the unread dot.
                        if (event.getMsgType() == DataBeanEvent.TYPE_TOKEN_EXPIRED) {
                            if (isAdded()) {
                                setSpannableContent();
                            }

                        } else if (event.getMsgType() == DataBeanEvent.TYPE_TOKEN_REVALID) {
                            tvUserName.setText(userName);
                        } else if (event.getMsgType() == DataBeanEvent.TYPE_LOGOUT) {
                            logout2();
                        } else if (event.getMsgType() == DataBeanEvent.TYPE_REFRESH_MSG) {
                            // The count arrives as a string; "3" gives 3 and shows the dot, while
                            // "0" hides it.
                            int count = Integer.parseInt(event.getMsgStringData());
                            tv_msg_sign.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                        }
                    }
                });

        ivUserPhoto = view.findViewById(R.id.iv_user_photo);
        tvUserName = view.findViewById(R.id.tv_user_name);

        tv_not_disturb = view.findViewById(R.id.tv_not_disturb);
        tv_msg_sign = view.findViewById(R.id.tv_msg_sign);
        // Sets the initial dot from the creation-time count; later TYPE_REFRESH_MSG events
        // override it.
        tv_msg_sign.setVisibility(msgCount > 0 ? View.VISIBLE : View.GONE);

        ibSet = view.findViewById(R.id.ib_set);

        rl_cloud_buy_record = view.findViewById(R.id.rl_cloud_buy_record);
        rl_messages = view.findViewById(R.id.rl_messages);
        rl_not_disturb = view.findViewById(R.id.rl_not_disturb);
        rl_pwd_modify = view.findViewById(R.id.rl_pwd_modify);

        rl_about = view.findViewById(R.id.rl_about);
        rl_login_out = view.findViewById(R.id.rl_login_out);
        rl_conn_direct = view.findViewById(R.id.rl_conn_direct);

        ibSet.setOnClickListener(this);

        rl_cloud_buy_record.setOnClickListener(this);
        rl_messages.setOnClickListener(this);
        rl_not_disturb.setOnClickListener(this);
        rl_pwd_modify.setOnClickListener(this);
        rl_about.setOnClickListener(this);
        rl_login_out.setOnClickListener(this);
        rl_conn_direct.setOnClickListener(this);
        // Runs after the views are bound, because the reply writes into tv_not_disturb.
        getNotifyStatu();
    }


    /**
     * Sends the requested state under the CLOSE_ALL_NOTI type and shows a progress dialog, which
     * both completion and error dismiss. The local state and the views only change once the reply
     * code is 0.
     */
    private void changeNotify(final int status) {
        showProgress(getResources().getString(R.string.loading), true);
        String phonenumber = PreferenceUtil.getInstance().getShareData("user_tel");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("did", "");
        jsonObject.put("type", "CLOSE_ALL_NOTI");
        jsonObject.put("status", status);
        jsonObject.put("phonenumber", phonenumber);
        jsonObject.put("password", "");

        // The JSON is sent as the raw request body with a UTF-8 JSON media type.
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        mSubscription = DiicipHttp.getInstance().getNormalService()
                .changeNotify(body)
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
                    public void onNext(String jsonString) {
                        JSONObject json = JSON.parseObject(jsonString);
                        int code = json.getInteger("code");
                        if (code == 0) {
                            ToastUtil.showShortToastByString(mActivity,
                                    getString(R.string.usercenter_set_success));
                            // Writing the new state here keeps the next tap's toggle based on what
                            // the server accepted.
                            noticeStatus = status;
                            if (noticeStatus == 1) {
                                tv_not_disturb.setText(R.string.open_no_disturb);
                                setDrawableTop(R.mipmap.ic_disturb_open);
                            } else {
                                tv_not_disturb.setText(R.string.close_no_disturb);
                                setDrawableTop(R.mipmap.ic_disturb_close);
                            }
                            // Broadcasts the accepted state as "1" or "0" so that other
                            // subscribers can follow the change.
                            RxBus.getInstance().post(new DataBeanEvent(
                                    DataBeanEvent.TYPE_REFRESH_NO_DISTURB, String.valueOf(status)));
                        } else if (code == 1000) {
                            // Code 1000 is handled by broadcasting token expiry, which this
                            // fragment's own subscriber also receives.
                            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                        } else if (code == 1003) {
                            ToastUtil.showShortToastByString(mActivity, getString(R.string.error_account_noexist));
                        } else if (code == 500) {
                            ToastUtil.showShortToastByString(mActivity, getString(R.string.server_error));
                        } else {
                            ToastUtil.showLongToastByString(mActivity, json.getString("msg"));
                        }
                    }
                });
    }

    /**
     * setCompoundDrawables draws with the drawable's current bounds, so the bounds are set to its
     * minimum size first; without them the icon would not show at a usable size.
     */
    private void setDrawableTop(int drawableId) {
        Drawable topDrawable = getResources().getDrawable(drawableId);
        topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
        tv_not_disturb.setCompoundDrawables(null, topDrawable, null, null);
    }

    /**
     * Asks for the USER_NOTI state without a progress dialog, and errors are ignored silently.
     * Called on first view setup and each time the fragment is shown again.
     */
    private void getNotifyStatu() {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("did", "");
        jsonObject.put("type", "USER_NOTI");
        jsonObject.put("password", "");

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        mSubscription = DiicipHttp.getInstance().getNormalService()
                .getNotifyStatu(body)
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
                        if (code == 0) {
                            // getIntValue yields 0 when "status" is absent, which selects the
                            // "close" text and icon.
                            noticeStatus = json.getIntValue("status");
                            if (noticeStatus == 1) {
                                tv_not_disturb.setText(R.string.open_no_disturb);
                                setDrawableTop(R.mipmap.ic_disturb_open);
                            } else {
                                tv_not_disturb.setText(R.string.close_no_disturb);
                                setDrawableTop(R.mipmap.ic_disturb_close);
                            }
                        } else if (code == 1000) {
                            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                        } else if (code == 500) {
                            ToastUtil.showShortToastByString(mActivity, getString(R.string.server_error));
                        } else {
                            ToastUtil.showLongToastByString(mActivity, json.getString("msg"));
                        }
                    }
                });
    }


    /**
     * Sends an empty JSON body. Only reply code 0 clears the local session; any other code or an
     * error leaves the user signed in.
     */
    private void logout() {

        JSONObject jsonObject = new JSONObject();
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        mSubscription = DiicipHttp.getInstance().getNormalService()
                .logout(body)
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
                    public void onNext(String jsonString) {
                        JSONObject json = JSON.parseObject(jsonString);
                        int code = json.getInteger("code");
                        if (code == 0) {

                            // 注销推送
                            PushUtil.unResisterPush(MainApplication.getInstance().getApplicationContext());
                            // 清除数据
                            PreferenceUtil.getInstance().putShareData("password", "");
                            PreferenceUtil.getInstance().putShareData("user_token", "");
                            // Marking the account offline makes the next onResume of any screen
                            // that reads this flag treat the user as signed out.
                            PreferenceUtil.getInstance().putBooleanShareData("isAccountOnline", false); //状态设置为下线
                            PreferenceUtil.getInstance().putBooleanShareData("isLoginWechat", false);
                            PreferenceUtil.getInstance().putBooleanShareData("setting_alarm_switch", true);
                            //退出清除缓存
                            ACache.get(getActivity()).clear();

                            // Opens the login screen and then finishes the host activity, so back
                            // navigation cannot return to the signed-in screen.
                            startActivity(new Intent(getActivity(), LoginActivity.class));
                            getActivity().finish();
                        }

                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reread on every resume so a sign-in or sign-out done on another screen is reflected when
        // the user comes back.
        isUserOnline = PreferenceUtil.getInstance().getBooleanShareData("isAccountOnline");
        if (!isUserOnline) {
            setSpannableContent();
        } else {
            tvUserName.setTextIsSelectable(true);
            tvUserName.setText(userName);
            requestOrderCount();
            getLocalOrderCount();
        }
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Show/hide transactions do not trigger onResume, so the state is refetched here each time
        // the fragment becomes visible again.
        if (!hidden) {
            getNotifyStatu();
        }
    }

    @Override
    public void onClick(View v) {
        // One Intent is shared by the cases that only need a target class and extras.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.ib_set: {
                // Each navigation starts its screen only when isFastClick() returns true.
                if (QMUIDisplayHelper.isFastClick()) {
                    intent.setClass(mActivity, AppSettingActivity.class);
                    startActivity(intent);
                }
            }
            break;

            case R.id.rl_cloud_buy_record: {
                if (QMUIDisplayHelper.isFastClick()) {
                    startActivity(new Intent(mActivity, CloudBuyRecordActivity.class));
                }
            }
            break;
            // 设备直连
            case R.id.rl_conn_direct:
                View content = LayoutInflater.from(mActivity).inflate(R.layout.layout_two_edittext, null);
                EditText et_devID = content.findViewById(R.id.add_guid);
                EditText et_devPwd = content.findViewById(R.id.add_gupwd);
                et_devID.setText(PreferenceUtil.getInstance().getShareData("his_devNum"));
                // The dialog is prefilled with the last accepted id and password; with no saved
                // password it falls back to a fixed default.
                et_devPwd.setText(PreferenceUtil.getInstance().getShareData("his_devPwd", "666666"));
                new CustomDialog(mActivity)
                        .setCustomView(content)
                        .setConfirmText(android.R.string.ok)
                        .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                            @Override
                            public void onClick(CustomDialog customDialog) {
                                String id = et_devID.getText().toString().trim();
                                String pwd = et_devPwd.getText().toString().trim();
                                Intent intent = new Intent(mActivity, ControlExActivity.class);
                                // The direct connection always uses the fixed user "admin"; only
                                // the id and password come from the dialog.
                                String userName = "admin";
                                intent.putExtra("devNum", id);
                                intent.putExtra("devUser", userName);
                                intent.putExtra("devPwd", pwd);
                                // The id and password are only saved as history, and the device
                                // added, when the id has at least 4 characters, all digits, and the
                                // password is not empty. Otherwise only a toast is shown.
                                if (!TextUtils.isEmpty(id) && (id.length() >= 4) && TextUtils.isDigitsOnly(id) &&
                                        !TextUtils.isEmpty(pwd)) {
                                    PreferenceUtil.getInstance().putShareData("his_devNum", id);
                                    PreferenceUtil.getInstance().putShareData("his_devPwd", pwd);
                                    // Long.parseLong still throws NumberFormatException for an id
                                    // of digits too long to fit in a long.
                                    BizPlayer.BizNetAppAddDevice(Long.parseLong(id), pwd);
                                    mActivity.startActivity(intent);
                                } else {
                                    ToastUtil.showShortToastByString(mActivity, "输入不合规范");
                                }
                            }
                        })
                        .setCancelText(android.R.string.cancel)
                        .show();
                break;

            case R.id.rl_messages: {
                if (QMUIDisplayHelper.isFastClick()) {

                    startActivity(new Intent(mActivity, NewsActivity.class));
                }
            }
            break;
            case R.id.rl_not_disturb: {
                // Flips between 0 and 1: 0 becomes 1 and 1 becomes 0, and any other stored value
                // such as 2 also becomes 1. There is no fast-click gate, so every tap sends a
                // request.
                changeNotify((noticeStatus + 1) % 2);
            }
            break;

            case R.id.rl_pwd_modify: {
                if (QMUIDisplayHelper.isFastClick()) {
                    intent.setClass(mActivity, FindPwdActivity.class);
                    intent.putExtra("loginName", PreferenceUtil.getInstance().getShareData("user_tel"));
                    intent.putExtra("title", getString(R.string.me_pwd_modify));
                    startActivity(intent);
                }
            }
            break;

            case R.id.rl_about: {
                if (QMUIDisplayHelper.isFastClick()) {

                    startActivity(new Intent(mActivity, AboutAppActivity.class));
                }
            }
            break;

            case R.id.rl_login_out: {
                // Logout only runs after the user confirms in this dialog; cancelling it changes
                // nothing.
                CustomDialog dialog = new CustomDialog(getActivity(), CustomDialog.NORMAL_TYPE)
                        .setContentText(R.string.sure_logout)
                        .setDialogCancelable(true)
                        .setCancelText(android.R.string.cancel)
                        .setConfirmText(android.R.string.ok)
                        .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                            @Override
                            public void onClick(CustomDialog customDialog) {
                                logout2();
                            }
                        });
                dialog.show();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Shared entry point for the confirmed logout row and the TYPE_LOGOUT event, so both take the
     * same path.
     */
    private void logout2() {
        logout();
    }

    private void setSpannableContent() {

    }

    /**
     * Builds a body from the stored token and does nothing further with it.
     */
    private void requestOrderCount() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toString());
    }

    /**
     * Reads the cached "orderCountsList" array and does nothing further with it.
     */
    private void getLocalOrderCount() {
        ACache.get(mActivity).getAsJSONArray("orderCountsList");
    }


    /**
     * Acts only below API level M; on newer versions the call changes nothing.
     */
    private void setTintDrawable(@IdRes int textview, @ColorRes int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            TextView tv = mActivity.findViewById(textview);
            // Index 1 of getCompoundDrawables() is the top drawable, and it may be null when the
            // TextView has none.
            Drawable topDrawable = tv.getCompoundDrawables()[1];
            if (topDrawable != null) {
                // mutate gives this view its own drawable state, so the tint does not spread to
                // other views that load the same resource.
                Drawable drawable = topDrawable.mutate();
                drawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(drawable, ContextCompat.getColor(mActivity, color));
            }
        }
    }

    /**
     * Attaches a new badge to the given TextView with a 10-pixel right margin and shows the given
     * text in it.
     */
    private void addBadgeView(String mOrderCount, TextView textView) {
        BadgeView badgeView = new BadgeView(mActivity);
        badgeView.setHideOnNull(true);
        badgeView.setBadgeMargin(0, 0, 10, 0);
        badgeView.setTargetView(textView);
        badgeView.setText(mOrderCount);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skips the unsubscribe when nothing was started or the request already finished.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        // The event subscription ends with the page, so a later 10012 can't reach a dead page.
        rxSubscription.unsubscribe();
    }
}
