/*
 * Shows how many `.jpg` photos and `.mp4` videos are stored locally and their total size,
 * alongside cloud picture and video counts and storage size fetched from the server, and opens a
 * local or cloud storage screen when the matching panel is tapped. `initView` binds the views,
 * subscribes to bus events that ask for either half to be refreshed, then scans local folders and
 * requests the cloud preview with a progress dialog. Both halves are refreshed again whenever the
 * fragment is shown after being hidden. The local counters are shared between the scan helpers and
 * `setLocalData`, and `onDestroy` ends both subscriptions.
 */
package com.tornero.biz.customer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.activities.CloStoDevActivity;
import com.tornero.biz.customer.activities.LocalStorageActivity;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.AppConsts;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.ToastUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MainMediaPage extends BaseFragment implements View.OnClickListener{
    private Subscription mSubscription;
    private Subscription rxSubscription;
    public static final String TAG = "MainActivity";
    /**
     * The first three views hold cloud figures and the last three hold local figures.
     */
    private TextView tv_cloud_pic,tv_cloud_video,tv_cloud_size,tv_photo_count,tv_video_count,tv_localfile_size;
    /**
     * These hold the results of the last scan; each `setLocalData` call overwrites all four before
     * showing them, so totals never add up across refreshes.
     */
    private int photoCount = 0;
    private long photoSize = 0;
    private int videoCount = 0;
    private long videoSize = 0;
    public static MainMediaPage newInstance(){
        return new MainMediaPage();
    }
    @Override
    protected void initData() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.page_main_media;
    }

    @Override
    protected void initView(final View view, Bundle savedInstanceState) {

        tv_cloud_pic = view.findViewById(R.id.tv_cloud_pic);
        tv_cloud_video = view.findViewById(R.id.tv_cloud_video);
        tv_cloud_size = view.findViewById(R.id.tv_cloud_size);
        tv_photo_count = view.findViewById(R.id.tv_photo_count);
        tv_video_count = view.findViewById(R.id.tv_video_count);
        tv_localfile_size = view.findViewById(R.id.tv_localfile_size);
        LinearLayout layout_local_file = view.findViewById(R.id.layout_local_file);
        LinearLayout layout_cloud_file = view.findViewById(R.id.layout_cloud_file);
        layout_local_file.setOnClickListener(this);
        layout_cloud_file.setOnClickListener(this);
        // Other screens post `DataBeanEvent` to this bus to ask for a refresh; refreshes requested
        // this way skip the progress dialog that the first load below shows.
        rxSubscription = RxBus.getInstance().toObserverable(DataBeanEvent.class)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<DataBeanEvent>() {
                    @Override
                    public void call(DataBeanEvent dataBeanEvent) {
                        switch (dataBeanEvent.getMsgType()){
                            case DataBeanEvent.TYPE_REFRESH_MEDIA_CLOUD:
                                cloudDevicePreview(false);
                                break;
                            case DataBeanEvent.TYPE_REFRESH_MEDIA_LOCAL:
                                setLocalData();
                                break;
                        }
                    }
                });
        //获取本地数据
        setLocalData();
        cloudDevicePreview(true);
    }

    /**
     * @description 获取本地文件信息
     */
    private void setLocalData() {
        getFilesPhoto(AppConsts.CAPTURE_PATH);
        getFilesVideo(AppConsts.VIDEO_PATH);
        long sizes = photoSize + videoSize;
        // Bytes become megabytes here: 5,242,880 bytes gives 5.0, shown as "5.00MB"; the default
        // locale may print a comma as the decimal separator.
        double size_local = sizes / (1024.00 * 1024.00);
        tv_photo_count.setText(String.valueOf(photoCount));
        tv_video_count.setText(String.valueOf(videoCount));
        tv_localfile_size.setText(String.format(Locale.getDefault(), "%.2fMB", size_local));
    }

    /**
     * 功能描述  onCLIck监听
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.layout_cloud_file:
                startActivity(new Intent(getActivity(), CloStoDevActivity.class));
                break;
            case R.id.layout_local_file:
                startActivity(new Intent(getActivity(), LocalStorageActivity.class));
                break;
        }
    }
    /**
     * @title 文件总大小
     */
    private void getFilesPhoto(String filePath) {
        // Index 0 of the result is the total bytes and index 1 is the file count, which is
        // narrowed to int.
        long[] mArr = getFileSize(filePath, ".jpg");
        photoSize = mArr[0];
        photoCount = (int) mArr[1];
    }

    private void getFilesVideo(String filePath) {
        long[] mArr = getFileSize(filePath, ".mp4");
        videoSize = mArr[0];
        videoCount = (int) mArr[1];
    }

    /**
     * @return [0]:size  [1]:count
     * @title 文件总大小
     */
    private long[] getFileSize(String filePath, final String type) {
        // Only files one level down are counted: entries directly in `filePath` are skipped, and
        // each subfolder contributes its regular files whose names end in `type`, so
        // `path/a/1.jpg` counts but `path/1.jpg` does not; a missing folder yields {0, 0}.
        long[] mArr = {0, 0};
        File file = new File(filePath);
        if (file.exists()) {
            File[] fs = file.listFiles();
            /*** 先判断是否为空，以防万一 若为空会空指针错误 */
            if (fs != null) {
                for (File f : fs) {
                    // Plain files at the top level fall into the empty branch and are ignored.
                    if (!f.isDirectory()) {
                    } else {
                        File[] temp = f.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                // The suffix test is case-sensitive, so a name ending in ".JPG" is
                                // not counted for ".jpg".
                                if (!TextUtils.isEmpty(name) && name.endsWith(type) && (new File(dir, name)).isFile()) {
                                    return true;
                                }
                                return false;
                            }
                        });
                        // A subfolder with no matching file is passed to delete, which removes a
                        // directory only when it is empty.
                        if (temp == null || temp.length == 0) {
                            f.delete();
                        } else {
                            for (File temp1: temp) {
                                if (temp1.isFile()) {
                                    mArr[0] += temp1.length();
                                    mArr[1]++;
                                }
                            }

                        }
                    }
                }
            }
        }
        return mArr;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Coming back into view refreshes both halves without a progress dialog.
        if (!hidden) {
            cloudDevicePreview(false);
            setLocalData();
        }
    }
    /**
    * @description 获取用户所有设备云存储信息
    */
    private void cloudDevicePreview(boolean isLoad) {
        // Only the first load from `initView` shows the dialog, yet `dismissProgress` runs on
        // completion and on error in every case.
        if (isLoad) {
            showProgress(getResources().getString(R.string.loading), true);
        }
        // The request runs on a new thread and its result is handled on the main thread, where the
        // views are updated.
        mSubscription = DiicipHttp.getInstance().getNormalService()
                .cloudDevicePreview()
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
                        // A code of 0 carries `picNum`, `videoNum` and `storage`; `storage` is
                        // converted the same way as local sizes, so 3,145,728 shows as "3.00MB".
                        int errorcode = json.getInteger("code");
                        if (errorcode == 0) {
                            int picNum = json.getInteger("picNum");
                            int videoNum = json.getInteger("videoNum");
                            int storage = json.getInteger("storage");
                            tv_cloud_pic.setText(String.valueOf(picNum));
                            tv_cloud_video.setText(String.valueOf(videoNum));
                            double size_cloud = storage/(1024.00*1024.00);
                            tv_cloud_size.setText(String.format(Locale.getDefault(),"%.2fMB",size_cloud));
                        }else if(errorcode == 1000){  //账号已在其他地点登录
                            // Code 1000 is not handled here; it is posted to the bus as
                            // `TYPE_TOKEN_EXPIRED` for whichever subscriber deals with it.
                            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                        }else if(errorcode == 500){
                            // Code 500 shows a fixed server error string, and any other nonzero
                            // code shows the server's own msg text.
                            ToastUtil.showLongToastByString(mActivity, getString(R.string.server_error));
                        }else {
                            ToastUtil.showLongToastByString(mActivity, json.getString("msg"));
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the latest cloud request and ends the event subscription, so their callbacks
        // stop touching the views.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        if (rxSubscription != null && !rxSubscription.isUnsubscribed()) {
            rxSubscription.unsubscribe();
        }
    }
}
