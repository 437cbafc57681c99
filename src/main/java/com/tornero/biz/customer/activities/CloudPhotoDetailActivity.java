/*
 * Full-screen pager over a list of image paths, either cloud URLs loaded with Glide or local files
 * decoded directly, opened at the position given by the intent. The page listener keeps index,
 * filePath, fileName and iv_photo on the visible page, and share, save and delete all act on those
 * fields. Delete asks for confirmation first: it removes a cloud file through a JSON request, or a
 * local file with File.delete. After either succeeds, a refresh event goes out on RxBus and the
 * activity finishes with result code 1 and the deleted index. The delete button is visible only to
 * admins, and the save button only for cloud files.
 */
package com.tornero.biz.customer.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.tornero.biz.customer.BaseActivity;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.AppConsts;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.utils.UriUtils;
import com.tornero.biz.customer.widget.CustomDialog;
import com.tornero.biz.customer.widget.PinchImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CloudPhotoDetailActivity extends BaseActivity implements View.OnClickListener {

    protected TextView title;
    protected View layout_delete;
    protected View layout_download;
    protected View layout_share;
    protected ImageView iv_photo;
    private ViewPager container;

    private ArrayList<ImageView> viewList = new ArrayList<>();
    private MyViewPagerAdapter adapter;


    private String filePath;
    private String fileDate;
    private String fileName;
    private List<String> dataList;
    private boolean isCloudFile;
    private int index;
    protected int devNum;

    protected int isAdmin;


    private Subscription mSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_cloud_photo_detail);
        Intent intent = getIntent();
        filePath = intent.getStringExtra("filePath");
        fileDate = intent.getStringExtra("fileDate");
        fileName = intent.getStringExtra("fileName");
        devNum = intent.getIntExtra("devNum", 0);
        index = intent.getIntExtra("index", 0);
        isAdmin = intent.getIntExtra("isAdmin", 0);
        isCloudFile = intent.getBooleanExtra("isCloudFile", false);
        // "imgs" must be present and index must fall inside it, because initDatas reads
        // viewList.get(index) right away.
        dataList = getIntent().getStringArrayListExtra("imgs");
        init();
    }


    private void init() {
        // Every page view is built before the pager and its adapter exist, so the adapter only
        // attaches views that are already made.
        initDatas();
        layout_share = findViewById(R.id.layout_share);
        layout_delete = findViewById(R.id.layout_delete);
        layout_download = findViewById(R.id.layout_download);
        ImageView iv_download = findViewById(R.id.iv_download);
        ImageView iv_close = findViewById(R.id.iv_close);
        ImageView iv_share = findViewById(R.id.iv_share);
        ImageView iv_delete = findViewById(R.id.iv_delete);
        container = findViewById(R.id.container);
        title = findViewById(R.id.tv_title);
        adapter = new MyViewPagerAdapter();

        // Delete is offered only when isAdmin is exactly 1, and saving only for cloud images.
        layout_delete.setVisibility(isAdmin == 1 ? View.VISIBLE : View.GONE);
        layout_download.setVisibility(isCloudFile ? View.VISIBLE : View.GONE);

        iv_download.setOnClickListener(this);
        iv_close.setOnClickListener(this);
        iv_share.setOnClickListener(this);
        iv_delete.setOnClickListener(this);

        container.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // index, filePath and fileName follow the visible page. Share, save and delete
                // read them; the name is the last part of the page's path.
                iv_photo = viewList.get(position);
                index = position;
                filePath = dataList.get(position);
                fileName = Uri.parse(filePath).getLastPathSegment();
                title.setText(String.format(Locale.getDefault(), "%d/%d", position + 1, dataList.size()));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The listener is registered before the adapter and start page are set.
        container.setAdapter(adapter);
        container.setCurrentItem(index);
        // The counter is also written directly here, because selecting page 0 when the pager is
        // already on 0 fires no page-change callback. For example, index 2 of 5 images shows
        // "3/5".
        title.setText(String.format(Locale.getDefault(), "%d/%d", index + 1, dataList.size()));
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                finish();
                break;
            case R.id.iv_download:
                save();
                break;
            case R.id.iv_share:
                share();
                break;

            case R.id.iv_delete:
                new CustomDialog(this).setContentText(getResources().getString(R.string.delete)).setConfirmText(android.R.string.ok).setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog customDialog) {
                        // The file's origin picks the delete path: a server request for cloud
                        // images, or removal from disk for local ones.
                        if (isCloudFile) {
                            delete();
                        } else {
                            deleteLocalFile();
                        }
                    }
                }).setCancelText(android.R.string.cancel).show();
                break;
        }

    }


    private void share() {
        File file;

        if (isCloudFile) {
            // Cloud images are cached under CAPTURE_PATH plus fileDate, which comes from the
            // intent and stays the same when the user swipes to another page.
            String path = AppConsts.CAPTURE_PATH + fileDate + File.separator;
            // Adds ".jpg" when the name lacks it, for example "abc" becomes "abc.jpg", while
            // "a.jpg" is left as is. The change is written back to the fileName field, so a later
            // save sees the suffixed name.
            if (!TextUtils.isEmpty(fileName) && !fileName.contains(".jpg")) {
                fileName = fileName + ".jpg";
            }

            // This local shadows the filePath field, so the field keeps pointing at the page's
            // source path.
            String filePath = path + fileName;
            file = new File(filePath);
            if (!file.exists()) {
                //如果不存在
                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // The current page's displayed bitmap is copied to disk only when no cached file
                // exists yet. If Glide has not yet loaded the image, the user gets a loading toast
                // and nothing is shared.
                Drawable drawable = viewList.get(index).getDrawable();
                if (drawable == null) { // not loaded yet
                    ToastUtil.showShortToastByString(this, getString(R.string.loading));
                    return;
                }
                Bitmap image = ((BitmapDrawable) drawable).getBitmap();

                Bitmap bitmap = Bitmap.createBitmap(image);
                FileOutputStream out;
                try {
                    out = new FileOutputStream(file);
                    // The bitmap is written PNG-encoded. If writing throws, the trace is printed
                    // and the share intent below is still sent.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else {
            // A local image is shared straight from its source path with no copy.
            file = new File(filePath);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);

        Uri uri = UriUtils.getUri(this, file);

        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("image/*");
        // The chooser lets the user pick the receiving app for the single image URI.
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
    }

    private void save() {
        // This builds the same cache path and name rule as share, so an image already written by
        // share counts as downloaded here.
        String path = AppConsts.CAPTURE_PATH + fileDate + File.separator;
        if (!TextUtils.isEmpty(fileName) && !fileName.contains(".jpg")) {
            fileName = fileName + ".jpg";
        }


        String filePath = path + fileName;
        File file = new File(filePath);
        if (file.exists()) {
            ToastUtil.showShortToastByString(this, getString(R.string.Image_downloaded));
        } else {
            //如果不存在
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // A null drawable means the page has no image yet, so nothing is written and the user
            // is told it is loading.
            Drawable drawable = viewList.get(index).getDrawable();
            if (drawable == null) { // not loaded yet
                ToastUtil.showShortToastByString(this, getString(R.string.loading));
                return;
            }
            Bitmap image = ((BitmapDrawable) drawable).getBitmap();

            Bitmap bitmap = Bitmap.createBitmap(image);
            FileOutputStream out;
            try {
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                // The success toast and local-media refresh event run only after the stream is
                // flushed and closed without an exception.
                ToastUtil.showShortToastByString(this, getString(R.string.download_successful));

                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_REFRESH_MEDIA_LOCAL));

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除
     */
    private void delete() {
        // The progress dialog stays up until the request completes or fails. Both callbacks
        // dismiss it.
        showProgress(getResources().getString(R.string.loading), true);

        ArrayList<String> deleteFile = new ArrayList<>();
        deleteFile.clear();
        // The request carries the device number and a one-item list holding the filePath of the
        // page shown.
        deleteFile.add(filePath);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("did", devNum);
        jsonObject.put("list", deleteFile);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

        // The network call runs on a new thread and its callbacks come back on the main thread.
        // The subscription is kept so onDestroy can cancel it.
        mSubscription = DiicipHttp.getInstance().getNormalService().cloudDeviceClear(requestBody)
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
                        // Code 0 means deleted: the cloud list gets a refresh event and the caller
                        // receives the index. Code 1000 only posts a token-expired event. Any
                        // other code shows the server's msg text.
                        switch (code) {
                            case 0:
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_REFRESH_MEDIA_CLOUD));
                                ToastUtil.showShortToast(CloudPhotoDetailActivity.this, R.string.del_success);
                                Intent intent = new Intent();
                                intent.putExtra("index", index);
                                // Result code 1 with the page index tells the launching screen
                                // which entry was removed.
                                setResult(1, intent);
                                finish();
                                break;
                            case 1000:
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(CloudPhotoDetailActivity.this, jsonObject.getString("msg"));

                                break;
                        }
                    }
                });

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unsubscribing here stops a late response from calling finish or showing toasts on a
        // destroyed activity.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }


    /**
     * 删除本地文件
     */
    private void deleteLocalFile() {
        File file = new File(filePath);
        boolean delete = file.delete();
        // Results are reported only when the file was actually removed. If File.delete returns
        // false, the activity stays open with no message.
        if (delete) {
            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_REFRESH_MEDIA_LOCAL));
            ToastUtil.showShortToast(this, R.string.del_success);
            Intent intent = new Intent();
            intent.putExtra("index", index);
            setResult(1, intent);
            finish();
        }
    }


    /**
     * 初始化数据源
     */
    private void initDatas() {
        // One zoomable view is made per path, filling the pager and stretched with FIT_XY. Cloud
        // entries load asynchronously with an error image, while local entries are decoded at once
        // on the calling thread.
        for (int i = 0; i < dataList.size(); i++) {
            PinchImageView full_image = new PinchImageView(this);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            full_image.setLayoutParams(layoutParams);
            full_image.setScaleType(ImageView.ScaleType.FIT_XY);
            if (isCloudFile) {
                Glide.with(this).load(dataList.get(i)).asBitmap().error(R.mipmap.ic_no_image).into(full_image);
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(dataList.get(i));
                full_image.setImageBitmap(bitmap);
            }

            viewList.add(full_image);
        }
        // This sets iv_photo to the start page's view so it matches the page selected later in
        // init.
        iv_photo = viewList.get(index);
    }

    class MyViewPagerAdapter extends PagerAdapter {
        @Override
        public int getItemPosition(Object object) {

            // The local index shadows the field. Returning POSITION_NONE for a view no longer in
            // viewList makes the pager drop it on a data change.
            int index = viewList.indexOf(object);
            if (index == -1)
                index = POSITION_NONE;

            return index;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Views are reused from viewList rather than created, so each page object is its
            // ImageView itself. That is why isViewFromObject compares by identity.
            View v = viewList.get(position);
            container.addView(v);

            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(viewList.get(position));
        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        int removeView(ViewPager pager, int position) {
            // Detaching and reattaching the adapter makes the pager rebuild all pages from the
            // shortened list. The caller gets the removed position back.
            pager.setAdapter(null);
            viewList.remove(position);
            pager.setAdapter(this);
            return position;
        }
    }


}
