/*
 * Shows cloud storage details for one device and lets the user clear stored files, toggle cloud
 * storage, buy an upgrade or browse files. onCreate reads devNum, devPwd, cloudSwitch and isAdmin
 * from the launching intent. It then calls init, which wires the views and starts the detail
 * request; dealResult renders that request's JSON reply. Each request posts a JSON body with the
 * device number as "did" through DiicipHttp, runs on a new thread, delivers on the main thread and
 * stores its Subscription in mSubscription. Returning from the file screen triggers a silent
 * refresh of the same detail request.
 */
package com.tornero.biz.customer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.http.AppManager;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.utils.Utilities;
import com.tornero.biz.customer.widget.CircleBarView;
import com.tornero.biz.customer.widget.CustomDialog;

import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CloudStorageActivity extends BaseActivity implements View.OnClickListener {

    protected static final String TAG = "MainActivity";

    /**
     * Request code used when opening CloudFileActivity; onActivityResult matches it to refresh the
     * details.
     */
    public static final int REQUEST_CODE = 1001;
    /**
     * Device number as given in the intent; every request parses it with Integer.parseInt, so it
     * must be a decimal integer string or those calls throw NumberFormatException.
     */
    private String devNum;
    private String devPwd;
    /**
     * Holds only the latest request; each new request overwrites it, so onDestroy can cancel just
     * the one started last.
     */
    private Subscription mSubscription;
    private CustomDialog dialog;
    private TextView tv_cloud_type;
    private TextView tv_cloudStartTime;
    private TextView tv_video;
    private TextView tv_pic;
    private TextView tv_cloud_region;
    /**
     * Switch state from the intent and from later toggles; 1 checks the checkbox and 3 unchecks
     * it, and a click on the switch row sends 0 when it is 1 and 1 otherwise.
     */
    private int cloudSwitch;
    private CheckBox cb_cloud_status;
    /**
     * A value of 1 marks an admin; only then do clearing, the switch and the upgrade screen
     * respond.
     */
    private int isAdmin;
    private View rl_cloud_switch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_storage);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        TextView tvTitle = findViewById(R.id.title);
        tvTitle.setText(R.string.cloud_storage_management);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        devNum = intent.getStringExtra("devNum");
        devPwd = intent.getStringExtra("devPwd");
        cloudSwitch = intent.getIntExtra("cloudSwitch", 0);
        isAdmin = intent.getIntExtra("isAdmin", 0);

        Log.d(TAG, "cloudSwitch: " + cloudSwitch);

        init();
    }

    private void init() {
        ImageView iv_next2 = findViewById(R.id.iv_next2);

        TextView tv_deviceId = findViewById(R.id.tv_deviceId);
        tv_cloud_type = findViewById(R.id.tv_cloud_type);
        tv_cloudStartTime = findViewById(R.id.tv_cloudStartTime);
        tv_video = findViewById(R.id.tv_video);
        tv_pic = findViewById(R.id.tv_pic);
        tv_cloud_region = findViewById(R.id.tv_cloud_region);
        RelativeLayout layout_clean_file = findViewById(R.id.layout_clean_file);
        RelativeLayout layout_cloud_upgrade = findViewById(R.id.layout_cloud_upgrade);
        RelativeLayout layout_cloud_file = findViewById(R.id.layout_cloud_file);
        cb_cloud_status = findViewById(R.id.cb_cloud_status);
        rl_cloud_switch = findViewById(R.id.rl_cloud_switch);

        // Non-admins lose both the clear-files row and the switch row; admins keep the switch row
        // with whatever visibility the layout gives it.
        if (isAdmin == 1) {
            layout_clean_file.setVisibility(View.VISIBLE);
        } else {
            layout_clean_file.setVisibility(View.GONE);
            rl_cloud_switch.setVisibility(View.GONE);
        }

        // Any value other than 1 or 3 leaves the checkbox in its layout default.
        if (cloudSwitch == 1) {
            cb_cloud_status.setChecked(true);
        } else if (cloudSwitch == 3) {
            cb_cloud_status.setChecked(false);
        }

        tv_deviceId.setText(devNum);

        layout_clean_file.setOnClickListener(this);
        layout_cloud_upgrade.setOnClickListener(this);
        layout_cloud_file.setOnClickListener(this);
        rl_cloud_switch.setOnClickListener(this);

        // The first load shows the progress dialog; the refresh after CloudFileActivity passes
        // false instead.
        getDatas(Integer.parseInt(devNum), true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When AppManager reports no connection, a TYPE_CONNECT_DEVICE event goes out on RxBus for
        // whichever subscriber handles connecting.
        if (!AppManager.getInstance(this).isConnect()) {
            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_CONNECT_DEVICE));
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
        // The guard skips a request that never started or has already finished; unsubscribing
        // stops further callbacks from reaching the views of a destroyed activity.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    /**
     * Loads the device's cloud details; the dialog only appears when isShowDialog is true, while
     * dismissProgress runs on completion or error either way.
     */
    private void getDatas(int did, boolean isShowDialog) {
        if (isShowDialog) {
            showProgress(getResources().getString(R.string.loading), true);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("did", did);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

        mSubscription = DiicipHttp.getInstance().getNormalService().cloudDeviceDetail(requestBody).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onCompleted() {
                dismissProgress();
            }

            @Override
            public void onError(Throwable e) {
                dismissProgress();
                ToastUtil.showShortToast(CloudStorageActivity.this, R.string.hint_fail_network_request);
            }

            @Override
            public void onNext(String s) {
                Log.d(TAG, s);
                JSONObject msg = JSON.parseObject(s);
                int code = msg.getInteger("code");
                // Reply codes: 0 fills the screen via dealResult, 1000 posts TYPE_TOKEN_EXPIRED,
                // 500 shows the local server-error string, and any other code shows the server's
                // own "msg" text.
                if (code == 0) {
                    dealResult(msg);
                } else if (code == 1000) {
                    RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                } else if (code == 500) {
                    ToastUtil.showShortToastByString(CloudStorageActivity.this, getString(R.string.server_error));
                } else {
                    ToastUtil.showLongToastByString(CloudStorageActivity.this, msg.getString("msg"));
                }

            }
        });
    }


    private void getDatas() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("did", Integer.parseInt(devNum));

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

        mSubscription = DiicipHttp.getInstance().getNormalService().cloudDevice().subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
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
                Log.d(TAG, s);
            }
        });
    }


    /**
     * 清除所有的文件
     */
    private void cloudDeviceClearAll() {
        // Uses the counts dealResult last wrote to the screen; if both read "0", for example after
        // a load with picNum 0 and videoNum 0, the success toast appears and no request is sent.
        String pic = tv_pic.getText().toString().trim();
        String video = tv_video.getText().toString().trim();
        if (pic.equals("0") && video.equals("0")) {
            ToastUtil.showShortToastByString(CloudStorageActivity.this, getString(R.string.clean_success));
            return;
        }
        showProgress(getResources().getString(R.string.loading), true);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("did", Integer.parseInt(devNum));
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        mSubscription = DiicipHttp.getInstance().getNormalService().cloudDeviceClearAll(requestBody).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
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
                JSONObject msg = JSON.parseObject(s);
                int code = msg.getInteger("code");
                // On success the screen counts are zeroed locally rather than reloaded, so a
                // second clear is answered by the early return above.
                if (code == 0) {
                    tv_pic.setText("0");
                    tv_video.setText("0");
                    ToastUtil.showShortToastByString(CloudStorageActivity.this, getString(R.string.clean_success));
                } else if (code == 1000) {
                    RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                } else {
                    ToastUtil.showLongToastByString(CloudStorageActivity.this, msg.getString("msg"));
                }
            }
        });
    }

    /**
     * Sends the requested state as "cloudSwitch" alongside "did"; the status argument is only
     * sent, never stored.
     */
    private void closeCloudStorage(final int status) {
        showProgress(getResources().getString(R.string.loading), true);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("did", Integer.parseInt(devNum));
        jsonObject.put("cloudSwitch", status);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        mSubscription = DiicipHttp.getInstance().getNormalService().cloudDeviceSwitch(requestBody).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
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
                Log.d(TAG, s);
                JSONObject msg = JSON.parseObject(s);
                int code = msg.getInteger("code");
                if (code == 0) {
                    // Success toggles the local state between 1 and 3, and the checkbox follows
                    // it. For example, from 1 the click sent 0, cloudSwitch becomes 3 and the box
                    // is unchecked.
                    cloudSwitch = cloudSwitch == 1 ? 3 : 1;
                    cb_cloud_status.setChecked(cloudSwitch == 1);

                    // The event carries devNum and the new state so other subscribers can update
                    // their copy.
                    RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_CLOUD_SWITCH, devNum, new int[]{cloudSwitch})
                    );
                    ToastUtil.showShortToast(CloudStorageActivity.this, R.string.usercenter_set_success);
                } else if (code == 1000) {
                    RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                } else if (code == 10002) {
                    ToastUtil.showShortToastByString(CloudStorageActivity.this, getString(R.string.device_open_cloud_no));
                } else if (code == 10003) {
                    ToastUtil.showShortToastByString(CloudStorageActivity.this, getString(R.string.device_cloud_expired));
                } else if (code == 500) {
                    ToastUtil.showShortToastByString(CloudStorageActivity.this, getString(R.string.server_error));
                } else {
                    ToastUtil.showLongToastByString(CloudStorageActivity.this, msg.getString("msg"));
                }
            }
        });
    }

    /**
     * Fills the detail views from a successful reply; a region other than "china" shows the usa
     * string, and a fileType other than PIC, VIDEO or PIC_VIDEO leaves the type label unchanged.
     */
    private void dealResult(JSONObject msg) {
        String s;
        String cloudExpireTime = msg.getString("cloudExpireTime");
        String cloudStartTime = msg.getString("cloudStartTime");
        String cloudType = msg.getString("fileType");
        String cloudRegion = msg.getString("cloudRegion");
        if (cloudRegion.equals("china")) {
            s = getString(R.string.china);
        } else {
            s = getString(R.string.usa);
        }

        tv_cloud_region.setText(s);
        if (cloudType.equals("PIC")) {
            tv_cloud_type.setText(R.string.storage_picture);
        } else if (cloudType.equals("VIDEO")) {
            tv_cloud_type.setText(R.string.storage_video);
        } else if (cloudType.equals("PIC_VIDEO")) {
            tv_cloud_type.setText(R.string.storage_picture_video);
        }
        // getIntValue yields 0 when a count is absent, so missing fields show "0", which also
        // makes the clear action skip its request.
        int picNum = msg.getIntValue("picNum");
        int videoNum = msg.getIntValue("videoNum");
        int restDays = msg.getIntValue("restDays");
        tv_pic.setText(String.valueOf(picNum));
        tv_video.setText(String.valueOf(videoNum));

        // The ring's maximum is the value Utilities.daysBetween returns for the start and expiry
        // times, and restDays is its progress; with a span of 365 and restDays 100, it draws 100
        // out of 365.
        int maxNum = Utilities.daysBetween(cloudStartTime, cloudExpireTime);

        CircleBarView cbv_remain = findViewById(R.id.cbv_remain);
        cbv_remain.setMaxNum(maxNum);
        cbv_remain.setProgressNum(restDays);

        // The time label shows restDays formatted with the storage_time string in the default
        // locale.
        tv_cloudStartTime.setText(String.format(Locale.getDefault(), getString(R.string.storage_time), restDays));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.layout_clean_file:
                //清除文件
                if (dialog == null || dialog.getContext() != this) {
                    dialog = new CustomDialog(this).setContentText(getResources().getString(R.string.delete)).setConfirmText(android.R.string.ok).setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                        @Override
                        public void onClick(CustomDialog dialog) {
                            cloudDeviceClearAll();
                        }

                    }).setCancelText(android.R.string.cancel);
                }

                // The guard keeps a second tap from showing an already visible dialog again.
                if (!dialog.isShowing()) {
                    dialog.show();
                }
                break;
            case R.id.layout_cloud_upgrade:
                //云储升级
                if (isAdmin == 1) {
                    Intent intent = new Intent();
                    intent.setClass(this, CloudBuyActivity.class);
                    intent.putExtra("devNum", devNum);
                    intent.putExtra("devPwd", devPwd);
                    startActivity(intent);
                }
                break;
            case R.id.layout_cloud_file:
                //云存储文件
                Intent intent2 = new Intent(CloudStorageActivity.this, CloudFileActivity.class);
                // CloudFileActivity receives devNum as an int here, while CloudBuyActivity above
                // gets it as a String.
                intent2.putExtra("devNum", Integer.parseInt(devNum));
                intent2.putExtra("devPwd", devPwd);
                intent2.putExtra("isAdmin", isAdmin);
                // Started for a result so that returning here reaches onActivityResult.
                startActivityForResult(intent2, REQUEST_CODE);

                break;
            case R.id.rl_cloud_switch:
                //开关
                if (isAdmin == 1) {
                    // Only admins can toggle; the state to request is derived from the current
                    // cloudSwitch.
                    closeCloudStorage(cloudSwitch == 1 ? 0 : 1);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            //刷新
            getDatas(Integer.parseInt(devNum), false);
        }
    }
}
