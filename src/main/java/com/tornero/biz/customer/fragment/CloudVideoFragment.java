/*
 * Shows a device's cloud-stored videos as a list grouped by day, and lets the user play, share or
 * delete them. getCloudFile posts the device number and password, then turns the reply's map of
 * day to videos into cloudVideos: one header row per day, followed by that day's video rows.
 * MyAdapter draws this flat list by each entry's type. Edit mode is toggled from the options menu
 * and shows checkboxes; the checked rows' URLs collect in deleteFile for deleteCloudFile. Sharing
 * walks the checked rows, and download fills uriList until the share chooser can open.
 */
package com.tornero.biz.customer.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.activities.VideoPlay2Activity;
import com.tornero.biz.customer.entities.VideoBean;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.http.DiicipHttp;
import com.tornero.biz.customer.utils.AppConsts;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.utils.UriUtils;
import com.tornero.biz.customer.widget.CustomDialog;
import com.tornero.biz.customer.widget.GlideRoundTransform;
import com.tornero.biz.customer.widget.RoundedImageView.RoundedImageView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CloudVideoFragment extends BaseFragment {
    public static final String TAG = "CloudVideoFragment";
    private RecyclerView recyclerView;
    private MyAdapter mAdapter;
    private SmartRefreshLayout ptr;
    private ImageView ivNoResult;
    /**
     * Request code for the player opened by displayMediaAtIndex; onActivityResult acts only on
     * results that carry it together with result code 1.
     */
    private static final int REQUEST_CODE = 1001;
    private int devNum;
    private boolean isEditing;
    private RelativeLayout bottomMenu;
    private ImageButton ib_select_all;
    /**
     * Copied from the arguments in initData; only the value 1 may delete, and the delete button
     * checks it before anything else.
     */
    private int isAdmin;
    private static DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Holds the subscription of the latest list or delete request; each new request replaces it,
     * and onDestroyView unsubscribes it so its callbacks stop once the views are gone.
     */
    private Subscription mSubscription;
    private ArrayList<String> videoUrls = new ArrayList<>();
    private static final String ARG = "arg";
    /**
     * Flat list the adapter draws: a type 1 header for each day, followed by that day's type 2
     * video rows. Positions here are adapter positions and also the player's index.
     */
    private List<CloudVideoEntity> cloudVideos = new ArrayList<>();
    /**
     * URLs of the checked video rows. Row clicks and select all fill it, setEditing empties it,
     * and deleteCloudFile sends it as the list to delete.
     */
    private ArrayList<String> deleteFile = new ArrayList<>();
    /**
     * Content URIs of the files to share; download fills it from the UI thread and from OkHttp
     * threads, so it is only changed under its own lock.
     */
    private ArrayList<Uri> uriList=new ArrayList<>();

    /**
     * Packs the arguments the fragment reads later: devNum and isAdmin in initData, devPwd each
     * time getCloudFile builds a request, and ARG in initView.
     */
    public static CloudVideoFragment newInstance(String args, int did, String pwd, int isAdmin) {
        CloudVideoFragment fragment = new CloudVideoFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG, args);
        bundle.putInt("devNum", did);
        bundle.putString("devPwd", pwd);
        bundle.putInt("isAdmin", isAdmin);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initData() {
        isEditing = false;
        isAdmin = getArguments().getInt("isAdmin");
        devNum = getArguments().getInt("devNum");
        // Lets the fragment add its edit action through onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_file_list_video;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.recycler_view);
        ivNoResult = view.findViewById(R.id.iv_no_result);
        if (getArguments().get(ARG).equals("photo")) {

        }
        mAdapter = new MyAdapter();
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setHasFixedSize(true);
        ptr = view.findViewById(R.id.ptr);

        // Only pull to refresh is used; the load-more callback stays empty, and every refresh
        // reloads the whole list.
        ptr.setEnableLoadMore(false);
        ptr.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                getCloudFile(false);
            }
        });
        // The first load shows a progress dialog; updateUI dismisses it when the request completes
        // or fails.
        showProgress(getString(R.string.loading),true);
        getCloudFile(false);
        bottomMenu = view.findViewById(R.id.bottomMenu);
        // Hidden until setEditing turns edit mode on.
        bottomMenu.setVisibility(View.GONE);
        ImageButton shareButton = view.findViewById(R.id.share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing reads the checked flags rather than deleteFile, so each checked row is
                // shared once.
                ArrayList<CloudVideoEntity> list = new ArrayList<>();
                for (CloudVideoEntity cloudVideoEntity: cloudVideos) {
                    if (cloudVideoEntity.isChecked) {
                        list.add(cloudVideoEntity);
                    }
                }
                if (list.size() > 0) {
                    // Cleared before the loop so the count compared in download starts at zero.
                    // Example: with three checked videos, two already on disk and one to download,
                    // the two local files bring uriList to 1 and 2, and the download's callback
                    // brings it to 3 and opens the chooser.
                    uriList.clear();
                    showProgress(getResources().getString(R.string.loading), true);
                    for (int i = 0; i < list.size(); i++){
                        download(list.get(i), list.size());
                    }
                } else {
                    ToastUtil.showShortToastByString(mActivity,getString(R.string.please_select_a_video_to_share));
                }
            }
        });
        ib_select_all = view.findViewById(R.id.ib_select_all);
        ib_select_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the button's selected state; the new state is then applied to every video
                // row.
                boolean isChecked = ib_select_all.isSelected() ? false : true;
                ib_select_all.setSelected(isChecked);
                if (cloudVideos.size() > 0) {
                    for (CloudVideoEntity entity : cloudVideos) {
                        // Header rows have type 1 and no checkbox, so only type 2 rows are
                        // touched.
                        if (entity.type == 2) {
                            entity.isChecked = isChecked;
                            // A video already picked by hand is not added a second time.
                            if (isChecked && !deleteFile.contains(entity.url)) {
                                deleteFile.add(entity.url);
                            }
                        }
                    }
                    // Unselecting all empties deleteFile at once, since every video row was just
                    // unchecked.
                    if (!isChecked) {
                        deleteFile.clear();
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        ImageButton delButton = view.findViewById(R.id.delete);
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an admin may delete, and this check comes before the empty-selection check.
                if (isAdmin != 1) {
                    ToastUtil.showShortToastByString(getActivity(), getString(R.string.not_admin));
                    return;
                }
                if(deleteFile.size() == 0){
                    ToastUtil.showShortToastByString(getActivity(), getString(R.string.select_video_empty));
                    return;
                }
                // Nothing is deleted until the user confirms the dialog.
                new CustomDialog(mActivity).setContentText(getResources().getString(R.string.delete)).setConfirmText(android.R.string.ok).setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog dialog) {
                        deleteCloudFile();
                    }
                }).setCancelText(android.R.string.cancel).show();
            }
        });
    }

    @Override

    public void onResume() {
        // Every resume, including the return from the player, leaves edit mode and drops all
        // selections.
        super.onResume();
        setEditing(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops a pending request from calling updateUI or setEditing after the views are
        // released.
        if (null != mSubscription && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_normal, menu);
        // The menu's single action item is shown with the edit icon; onOptionsItemSelected toggles
        // edit mode with it.
        menu.findItem(R.id.action).setIcon(R.mipmap.ic_edit);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action) {
            setEditing(!isEditing);
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Opens the player at index and passes the URL of every entry in cloudVideos, header rows
     * included, so the list index and the adapter position stay the same. Header entries add their
     * unset url.
     */
    protected void displayMediaAtIndex(int index) {
        CloudVideoEntity cloudVideoEntity = cloudVideos.get(index);
        Intent intent = new Intent();
        intent.setClass(getActivity(), VideoPlay2Activity.class);
        ArrayList<String> filePaths = new ArrayList<>();
        for (CloudVideoEntity entity : cloudVideos) {
            filePaths.add(entity.url);
        }
        intent.putStringArrayListExtra("filePaths", filePaths);
        intent.putExtra("fileDate", cloudVideoEntity.date);
        intent.putExtra("devNum", devNum);
        intent.putExtra("isAdmin",isAdmin);
        intent.putExtra("index", index);
        intent.putExtra("isCloudFile",true);
        // Started for a result so that onActivityResult can act on what the player returns.
        startActivityForResult(intent, REQUEST_CODE);
        mActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Every call, whether it turns editing on or off, unchecks all rows and clears deleteFile and
     * the select-all state, so edit mode always starts with nothing selected. It dereferences
     * ib_select_all and bottomMenu, so it needs initView to have run.
     */
    public void setEditing(boolean editing) {
        isEditing = editing;
        ib_select_all.setSelected(false);
        for (CloudVideoEntity entity : cloudVideos) {
            entity.isShowCheckBox = isEditing;
            entity.isChecked = false;
        }
        deleteFile.clear();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        if (isEditing) {
            bottomMenu.setVisibility(View.VISIBLE);
        } else {
            bottomMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the device's cloud video list. isLoadMore picks which refresh indicator updateUI stops
     * and whether cloudVideos is kept; false rebuilds the list from scratch.
     */
    private void getCloudFile(final boolean isLoadMore) {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("did", getArguments().getInt("devNum"));
        jsonObject.put("password", getArguments().getString("devPwd"));

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

        // The request runs on a new thread and the callbacks run on the main thread, so they may
        // change cloudVideos and the views directly.
        mSubscription = DiicipHttp.getInstance().getNormalService().cloudFile(body)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        // Completion and error both end the refresh and the progress and update
                        // the empty image, so a failed request still stops the spinner.
                        updateUI(isLoadMore);
                    }

                    @Override
                    public void onError(Throwable e) {
                        updateUI(isLoadMore);
                    }

                    @Override
                    public void onNext(String jsonString) {

                        JSONObject jsonObject = JSON.parseObject(jsonString);
                        // The reply's code chooses the branch: 0 is handled as success, other
                        // listed codes show a fixed message, and any unlisted code shows the
                        // server's msg text.
                        int code = jsonObject.getInteger("code");
                        switch (code) {
                            case 0:
                                // The video field is itself a JSON string holding a map from each
                                // day to that day's videos.
                                String str = jsonObject.getString("video");
                                if (!isLoadMore) {
                                    cloudVideos.clear();
                                }
                                // An empty or missing video field leaves the list empty, so
                                // updateUI shows the no-result image.
                                if (!TextUtils.isEmpty(str)) {
                                    HashMap<String, List<VideoBean>> map = JSON.parseObject(str, new TypeReference<HashMap<String, List<VideoBean>>>() {
                                    });
                                    Set<Map.Entry<String, List<VideoBean>>> entrySet = map.entrySet();
                                    Iterator<Map.Entry<String, List<VideoBean>>> iter = entrySet.iterator();
                                    while (iter.hasNext()) {
                                        Map.Entry<String, List<VideoBean>> entry = iter.next();
                                        String key = entry.getKey();
                                        List<VideoBean> value = entry.getValue();
                                        // Days with no videos get no header. For a day with 3
                                        // videos, one header with number 3 is added, then 3 video
                                        // rows that copy the header's date.
                                        if (value.size() > 0) {
                                            CloudVideoEntity media = new CloudVideoEntity();
                                            media.type = 1;
                                            media.date = key;
                                            media.number = value.size();
                                            cloudVideos.add(media);
                                            for (VideoBean bean : value) {
                                                CloudVideoEntity media2 = new CloudVideoEntity();
                                                media2.type = 2;
                                                media2.date = media.date;
                                                media2.url = bean.getUrl();
                                                media2.size = bean.getSize();
                                                media2.name = bean.getName();
                                                media2.snapShot = bean.getSnapShot();
                                                cloudVideos.add(media2);
                                                videoUrls.add(bean.getUrl());
                                            }
                                        }
                                    }
                                }
                                // Sorts by date string in descending order. Collections.sort is
                                // stable, so rows with equal dates keep their order, and each
                                // header stays above the videos that were added right after it.
                                Collections.sort(cloudVideos, new Comparator<CloudVideoEntity>() {
                                    @Override
                                    public int compare(CloudVideoEntity o1, CloudVideoEntity o2) {
                                        return o2.date.compareTo(o1.date);
                                    }
                                });
                                mAdapter.notifyDataSetChanged();
                                break;
                            case 1000:
                                // Code 1000 is broadcast as an expired token, and the list is
                                // emptied.
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                cloudVideos.clear();
                                mAdapter.notifyDataSetChanged();
                                break;
                            case 1021:
                                ToastUtil.showShortToastByString(getActivity(), getString(R.string.device_not_exist));
                                break;
                            case DataBeanEvent.TYPE_DEVICE_LIST_REFRESH:
                                ToastUtil.showShortToastByString(getActivity(), getString(R.string.device_cloud_validity));
                                break;
                            case DataBeanEvent.TYPE_TOKEN_REVALID:
                                ToastUtil.showShortToastByString(getActivity(), getString(R.string.device_open_cloud_no));
                                break;
                            case 1011:
                                ToastUtil.showShortToastByString(getActivity(), getString(R.string.error_device_pwd));
                                break;
                            case 500:
                                ToastUtil.showShortToastByString(getActivity(), getString(R.string.server_error));
                                break;
                            default:
                                ToastUtil.showShortToastByString(getActivity(), jsonObject.getString("msg"));
                                break;
                        }
                    }
                });
    }

    /**
     * Called once per request from onCompleted or onError. It stops the indicator that matches
     * isLoadMore, closes the progress dialog and shows ivNoResult only when cloudVideos is empty.
     */
    private void updateUI(boolean isLoadMore) {
        if (isLoadMore) {
            ptr.finishLoadMore();
        } else {
            ptr.finishRefresh();
        }
        dismissProgress();
        ivNoResult.setVisibility(cloudVideos.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends the device number and the URLs in deleteFile to the server. The body is serialized
     * here, so later changes to deleteFile do not alter this request.
     */
    private void deleteCloudFile() {
        showProgress(getResources().getString(R.string.loading), true);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("did", getArguments().getInt("devNum"));
        jsonObject.put("list", deleteFile);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

        mSubscription = DiicipHttp.getInstance().getNormalService().cloudDeviceClear(body)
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

                        JSONObject jsonObject = JSON.parseObject(jsonString);
                        int code = jsonObject.getInteger("code");
                        switch (code) {
                            case 0:
                                // On success, leaving edit mode clears deleteFile; the bus then
                                // tells other listeners to refresh, and the list is fetched again.
                                setEditing(false);
                                ToastUtil.showShortToastByString(getActivity(), getString(R.string.del_success));
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_REFRESH_MEDIA_CLOUD));
                                getCloudFile(false);
                                break;
                            case 1000:
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(getActivity(), jsonObject.getString("msg"));
                                break;
                        }
                    }
                });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With result code 1, the entry at the returned index is dropped at once and the list is
        // fetched again; a missing index extra removes position 0.
        if (requestCode == REQUEST_CODE && resultCode == 1) {
            int index = data.getIntExtra("index", 0);
            cloudVideos.remove(index);
            mAdapter.notifyDataSetChanged();
            getCloudFile(false);
        }
    }

    /**
     * count is the total number of selected videos. Each call adds one URI to uriList, and the
     * share chooser opens only on the call whose URI brings uriList to that count.
     */
    private void download(CloudVideoEntity cloudVideoEntity, int count) {
        // The local copy lives under VIDEO_PATH, in a folder named after the row's date.
        String path =  AppConsts.VIDEO_PATH + cloudVideoEntity.date + File.separator;
        String fileName = cloudVideoEntity.name;
        // Adds the extension when the name lacks it: clip becomes clip.mp4, while clip.mp4 is kept
        // as it is.
        if (!fileName.contains(".mp4")) {
            fileName += ".mp4";
        }
        final String filePath = path + fileName;
        final File file = new File(filePath);
        // The path is built from the server's date and name, so a part such as .. could lead
        // outside VIDEO_PATH. Such a file is neither read nor written; only the progress is
        // closed.
        if (!isInsideDir(AppConsts.VIDEO_PATH, file)) {
            dismissProgress();
            return;
        }
        // A file already on disk is shared without a download.
        if (file.exists()) {
            Uri uri = UriUtils.getUri(mActivity, file);
            // Downloads end on several OkHttp threads at once, so the add and the count go
            // together.
            boolean all;
            synchronized (uriList) {
                uriList.add(uri);
                all = uriList.size() == count;
            }
            if(all){
                dismissProgress();
                Intent intent = new Intent();
                // A single file goes out with ACTION_SEND and its one URI; more files go as a list
                // with ACTION_SEND_MULTIPLE.
                if(count==1){
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                }else{
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                }
                intent.setType("video/*");
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_title)));
            }
        } else {
            // Each missing file gets its own client and asynchronous call, and its callbacks come
            // back on OkHttp threads.
            Request request = new Request.Builder().url(cloudVideoEntity.url).build();
            new OkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A failed download closes the progress and adds nothing to uriList.
                    dismissProgress();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Videos are stored in one folder per day. An error status such as 404 saves
                    // nothing, so no error page is shared now or taken from disk later, and a
                    // download cut short leaves no partial file to be shared later as whole.
                    if (!UriUtils.saveBody(response, file)) {
                        dismissProgress();
                        return;
                    }
                    Uri uri = UriUtils.getUri(mActivity, file);
                    boolean all;
                    synchronized (uriList) {
                        uriList.add(uri);
                        all = uriList.size() == count;
                    }
                    if(all){
                        dismissProgress();
                        Intent intent = new Intent();
                        if(count==1){
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                        }else{
                            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            // The whole uriList is passed in the order the files became ready,
                            // which can differ from the order of the rows.
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                        }
                        intent.setType("video/*");
                        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_title)));
                    }
                }
            });
        }
    }

    /**
     * Resolves both paths canonically, which removes . and .. and follows links, then requires the
     * target to start with the base plus a separator. Example: with base /v the prefix is /v/, so
     * /v2/a fails where a bare /v prefix would pass. The base directory itself also fails, and any
     * IOException counts as outside.
     */
    private static boolean isInsideDir(String baseDir, File file) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * One list entry in either of two roles: type 1 is a day header that uses date and number, and
     * type 2 is a video row with url, name, size and snapshot. isChecked and isShowCheckBox are
     * set only by the edit code.
     */
    private class CloudVideoEntity{
        int type;//把item分为2种 -- 1为标题，2为正常数据
        String snapShot;
        String url;//视频文件地址
        String date;//视频时间
        String time;
        int size;//文件大小
        String name;//文件名
        boolean isChecked;
        boolean isShowCheckBox;      //是否显示checkbox
        int number;//当天的视频数
    }

    /**
     * Draws cloudVideos directly; the view type is the entry's type, so headers and video rows use
     * separate layouts.
     */
    class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            // Type 1 gets the header layout; any other type gets the video row layout.
            if (viewType == 1) {
                View view = LayoutInflater.from(mActivity).inflate(R.layout.item_file_head2, parent, false);
                holder = new HeaderHolder(view);
            } else {
                holder = new MyViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_file2, parent, false));
            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            return cloudVideos.get(position).type;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final CloudVideoEntity data = cloudVideos.get(position);
            if (holder instanceof HeaderHolder) {
                HeaderHolder headerHolder = (HeaderHolder) holder;
                headerHolder.tv_time.setText(data.date);
                // Fills the day header with its date and with the video count through the videos
                // format string.
                headerHolder.tv_number.setText(String.format(Locale.getDefault(), getString(R.string.videos), data.number));
            } else if (holder instanceof MyViewHolder) {
                MyViewHolder mMyViewHolder = (MyViewHolder) holder;
                Glide.with(mActivity)
                        .load(data.snapShot)
                        .transform(new BitmapTransformation[]{new CenterCrop(getActivity()), new GlideRoundTransform(getActivity(), 3)})
                        .placeholder(R.mipmap.ic_no_video)
                        .error(R.mipmap.ic_no_video)
                        .into(mMyViewHolder.iv_avater);
                mMyViewHolder.fileName.setText(data.name);
                int allSize = data.size;
                // Size is in bytes and shown in megabytes: 5242880 bytes gives 5.00M, with the
                // decimal mark of the default locale.
                double s = allSize / (1024.0 * 1024.0);
                mMyViewHolder.tv_size.setText(String.format(Locale.getDefault(), "%.2fM", s));
                mMyViewHolder.tv_time.setText("00:00:10");
                mMyViewHolder.cb.setVisibility(data.isShowCheckBox ? View.VISIBLE : View.GONE);
                mMyViewHolder.cb.setChecked(data.isChecked);
                // Checked rows show a half-transparent preview.
                mMyViewHolder.iv_avater.setAlpha(data.isChecked ? 0.5f : 1f);
                // A new listener is set on each bind and captures this entry and position.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In edit mode a click toggles the row and its URL in deleteFile;
                        // otherwise it opens the player at this position.
                        if (isEditing) {
                            data.isChecked = !data.isChecked;
                            if (data.isChecked) {
                                deleteFile.add(data.url);
                            } else {
                                deleteFile.remove(data.url);
                            }
                            // Checking a row marks select all only when no video row is left
                            // unchecked; unchecking any row always clears it.
                            if (data.isChecked) {
                                boolean allSelected = true;
                                for (CloudVideoEntity entity : cloudVideos) {
                                    if (entity.type == 2 && !entity.isChecked) {
                                        allSelected = false;
                                        break;
                                    }
                                }
                                ib_select_all.setSelected(allSelected);
                            } else {
                                ib_select_all.setSelected(false);
                            }
                            // Only this row is redrawn.
                            mAdapter.notifyItemChanged(position);
                        } else {
                            displayMediaAtIndex(position);
                        }
                    }
                });
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return cloudVideos.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            View itemView;
            RoundedImageView iv_avater;    //预览
            TextView fileName;  //（文件名）
            TextView tv_time;      //（视频时长）
            TextView tv_size;
            CheckBox cb;        //是否被选中

            public MyViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                iv_avater = itemView.findViewById(R.id.list_item_photo_preview_imageView);
                fileName = itemView.findViewById(R.id.list_item_photo_file_path_textView);
                tv_time = itemView.findViewById(R.id.tv_time);
                tv_size = itemView.findViewById(R.id.tv_size);
                cb = itemView.findViewById(R.id.checkbox);
            }
        }

        class HeaderHolder extends RecyclerView.ViewHolder {
            View itemView;
            TextView tv_time, tv_number;

            HeaderHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                tv_time = itemView.findViewById(R.id.tv_time);
                tv_number = itemView.findViewById(R.id.tv_number);
            }
        }
    }
}
