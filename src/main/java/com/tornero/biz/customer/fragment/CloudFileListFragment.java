/*
 * Shows a device's cloud-stored photos or videos in a four-column grid grouped under date headers,
 * and lets the user view, share and delete them. getCloudFile posts the device number and
 * password, flattens the reply's date-keyed map into dataList (a header row followed by its file
 * rows, newest date first), and rebuilds paths, the header-free list of file URLs handed to the
 * photo viewer. Edit mode, toggled from the options menu, shows check boxes. Checked URLs collect
 * in deleteFile for deleteCloudFile. The share button downloads each checked file into a per-date
 * local folder and opens a share chooser once the whole batch is ready. Pull-to-refresh, a
 * successful delete and a changed result from the viewer all end by fetching the whole list again.
 */
package com.tornero.biz.customer.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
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
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.activities.CloudPhotoDetailActivity;
import com.tornero.biz.customer.activities.VideoPlay2Activity;
import com.tornero.biz.customer.entities.PicBean;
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

//云存储文件列表
public class CloudFileListFragment extends BaseFragment {
    public static final String TAG = "MainActivity";
    /**
     * Argument key whose value "photo" selects the reply's "pic" list; any other value selects
     * "video".
     */
    private static final String ARG = "arg";
    /**
     * Request code for the viewers; onActivityResult acts only on this code together with result
     * 1.
     */
    private static final int REQUEST_CODE = 1001;

    private RecyclerView recyclerView;
    /**
     * Shown instead of the grid whenever dataList is empty at the moment a list request ends.
     */
    private ImageView ivNoResult;
    //刷新对象
    private SmartRefreshLayout ptr;

    //文件路径
    private ArrayList<String> paths = new ArrayList<>();
    /**
     * Rows in display order, type 1 headers and type 2 file rows mixed; the adapter binds straight
     * from this list, so a position here is an adapter position.
     */
    private List<MediaEntity> dataList = new ArrayList<>();
    private MyAdapter mAdapter;

    /**
     * True while check boxes are shown; row clicks then toggle selection instead of opening a
     * viewer.
     */
    private boolean isEditing;
    private ImageButton ib_select_all;
    /**
     * URLs of checked file rows, sent as the "list" of deleteCloudFile; kept in step with the row
     * flags by the row click handler, the select-all button and setEditing.
     */
    private ArrayList<String> deleteFile = new ArrayList<>();
    private RelativeLayout bottomMenu;
    /**
     * Holds whichever request was started last, so onDestroyView can unsubscribe it.
     */
    private Subscription mSubscription;
    /**
     * isAdmin must equal 1 before the delete dialog appears; devNum is also passed to the photo
     * viewer.
     */
    private int isAdmin, devNum;
    /**
     * Content URIs gathered for one share batch; filled from OkHttp worker threads and from the
     * main thread, so each add and size check is done while holding the list's own lock.
     */
    private ArrayList<Uri> uriList = new ArrayList<>();

    /**
     * Packs the arguments read later: ARG picks photo or video, devNum and devPwd go into every
     * list request, and isAdmin gates deletion.
     */
    public static CloudFileListFragment newInstance(String arg, int devNum, String devPwd, int isAdmin) {
        CloudFileListFragment fragment = new CloudFileListFragment();
        Bundle args = new Bundle();
        args.putString(ARG, arg);
        args.putInt("devNum", devNum);
        args.putString("devPwd", devPwd);
        args.putInt("isAdmin", isAdmin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initData() {
        isEditing = false;
        isAdmin = getArguments().getInt("isAdmin");
        devNum = getArguments().getInt("devNum");
        // Needed for onCreateOptionsMenu to be called, which adds the edit action.
        setHasOptionsMenu(true);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_file_list;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.recycler_view);
        ivNoResult = view.findViewById(R.id.iv_no_result);

        //1.带表头的按照时间显示
        //adapter
        mAdapter = new MyAdapter();
        // The adapter is created before the span lookup below, which asks it for each row's view
        // type.
        recyclerView.setAdapter(mAdapter);
        //layout manager
        GridLayoutManager layoutManager = new GridLayoutManager(mActivity, 4, GridLayoutManager.VERTICAL, false);
        // Headers take the full row and files one cell each: with 4 columns, a date holding 6
        // files shows as a header row, then 4 thumbnails, then 2.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = mAdapter.getItemViewType(position);
                if (viewType == 1) {
                    return layoutManager.getSpanCount();
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // 下拉刷新
        ptr = view.findViewById(R.id.ptr);
        // Only pull-to-refresh is used, so onLoadMore stays empty and getCloudFile is called with
        // isLoadMore false here.
        ptr.setEnableLoadMore(false);
        ptr.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {

                @Override
                public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                }
                @Override
                public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                    Log.d(TAG, "onRefresh()");
                    getCloudFile(false);
                }
        });


        // The first load shows a progress dialog; updateUI closes it and ends the refresh
        // animation on success and on error alike.
        showProgress(getString(R.string.loading), true);
        getCloudFile(false);

        bottomMenu = view.findViewById(R.id.bottomMenu);
        ImageButton shareButton = view.findViewById(R.id.share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked flags are read from dataList rather than deleteFile; only file rows can
                // ever be checked, so no header lands in this list.
                ArrayList<MediaEntity> selected = new ArrayList<>();
                for (MediaEntity mediaEntity : dataList) {
                    if (mediaEntity.isChecked) {
                        selected.add(mediaEntity);
                    }
                }
                if (selected.size() > 0) {
                    // Cleared first because download compares the number of entries in uriList
                    // with selected.size() to know when the batch is complete.
                    uriList.clear();
                    showProgress(getResources().getString(R.string.loading), true);
                    // Each call finishes on its own. The chooser opens from whichever call brings
                    // uriList up to selected.size().
                    for (int i = 0; i < selected.size(); i++) {
                        MediaEntity mediaEntity = selected.get(i);
                        download(mediaEntity, selected.size());
                    }
                } else {
                    ToastUtil.showShortToastByString(mActivity, getString(R.string.please_select_pictures_to_share));
                }
            }
        });
        ib_select_all = view.findViewById(R.id.ib_select_all);
        ib_select_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's new state is applied to every file row, and headers are skipped; a
                // file already picked by hand is not added twice. Turning it off clears deleteFile
                // outright.
                boolean isSelect = !ib_select_all.isSelected();
                ib_select_all.setSelected(isSelect);
                if (dataList.size() > 0) {
                    for (MediaEntity entity : dataList) {
                        if (entity.type == 2) {
                            entity.isChecked = isSelect;
                            if (isSelect && !deleteFile.contains(entity.filePath)) {
                                deleteFile.add(entity.filePath);
                            }
                        }
                    }
                    if (!isSelect) {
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
                // Checks run in order: non-admins are refused before the empty-selection message,
                // and only after both does the confirm dialog appear.
                if (isAdmin != 1) {
                    ToastUtil.showShortToastByString(getActivity(),getString(R.string.not_admin));
                } else if (deleteFile.size() == 0) {
                    ToastUtil.showShortToastByString(getActivity(),getString(R.string.select_picture_empty));
                } else {
                    new CustomDialog(mActivity)
                            .setContentText(getResources().getString(R.string.delete))
                            .setConfirmText(android.R.string.ok)
                            .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                                @Override
                                public void onClick(CustomDialog dialog) {
                                    // Sends deleteFile as it stands at the moment of confirming.
                                    deleteCloudFile();
                                }
                            })
                            .setCancelText(android.R.string.cancel).show();
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d(TAG, "onHiddenChanged() hidden: " + hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        // Coming back to this fragment leaves edit mode, which also drops any selection.
        if (isEditing) {
            setEditing(false);
        }

    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unsubscribing keeps the pending callback from touching views that no longer exist.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_normal, menu);
        MenuItem menuItem = menu.findItem(R.id.action);
        // The single menu action is shown with the edit icon; onOptionsItemSelected toggles edit
        // mode from it.
        menuItem.setIcon(R.mipmap.ic_edit);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action) {
            setEditing(!isEditing);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * index is a dataList position that counts headers. Paths ending in ".mp4" open the video player;
     * anything else opens the photo viewer. The viewer gets the file's position in paths, which
     * holds no headers, and indexOf gives -1 if the path is absent.
     */
    protected void displayMediaAtIndex(int index) {
        String filePath = dataList.get(index).filePath;
        Intent intent = new Intent();
        if (filePath.endsWith(".mp4")) {
            intent.setClass(getActivity(), VideoPlay2Activity.class); // 跳到视频那里去
            // A video opens alone: the player gets a one-item list, not the whole paths list.
            intent.putStringArrayListExtra("filePaths", new ArrayList<>(Collections.singletonList(filePath)));
            intent.putExtra("isCloudFile", true);
        } else {
            int i = paths.indexOf(filePath);
            Log.d(TAG, "i: " + i);
            intent.setClass(mActivity, CloudPhotoDetailActivity.class);
            intent.putExtra("devNum", devNum);
            intent.putExtra("index", i);
            intent.putStringArrayListExtra("imgs", paths);

            intent.putExtra("filePath", filePath);
            intent.putExtra("fileDate", dataList.get(index).date);
            intent.putExtra("fileName", dataList.get(index).name);
            intent.putExtra("isAdmin", isAdmin);
            intent.putExtra("isCloudFile", true);
            intent.setDataAndType(Uri.parse("file://" + filePath), "image/*");
        }
        // Started for a result, so a viewer reporting a change with result 1 makes
        // onActivityResult remove the row and reload.
        startActivityForResult(intent, REQUEST_CODE);

        mActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public boolean isEditing() {
        return isEditing;
    }

    /**
     * Enters or leaves edit mode, and in both cases resets every row to unchecked, the select-all
     * button to off and deleteFile to empty, so each edit session starts with nothing selected.
     */
    public void setEditing(boolean editing) {
        isEditing = editing;
        ib_select_all.setSelected(false);
        for (MediaEntity entity : dataList) {
            entity.isShowCheckBox = isEditing;
            entity.isChecked = false;
        }
        // 选中状态已全部重置, 待删除列表也随之清空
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
     * Fetches the full file list for the device. The body carries "did" and "password" from the
     * arguments. The request runs on a new thread and the reply is handled on the main thread,
     * where onNext rebuilds the rows and updateUI runs on completion or on error.
     */
    private void getCloudFile(final boolean isLoadMore) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("did", getArguments().getInt("devNum"));
        jsonObject.put("password", getArguments().getString("devPwd"));

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        mSubscription = DiicipHttp.getInstance().getNormalService().cloudFile(body).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        updateUI(isLoadMore);
                    }

                    @Override
                    public void onError(Throwable e) {
                        updateUI(isLoadMore);
                    }

                    @Override
                    public void onNext(String s) {
                        // Only code 0 fills the rows from data; code 1000 empties them, and the
                        // other codes only show a message.
                        JSONObject jsonObject = JSON.parseObject(s);
                        int code = jsonObject.getInteger("code");
                        switch (code) {
                            case 0:
                                String data;
                                if (getArguments().get(ARG).equals("photo")) {
                                    data = jsonObject.getString("pic");
                                } else {
                                    data = jsonObject.getString("video");
                                }
                                if (!isLoadMore) { // 不是加载更多的话每次都需要清空
                                    dataList.clear();
                                    paths.clear();
                                }
                                // An empty or missing list leaves the rows cleared, so updateUI
                                // then shows the no-result image.
                                if (!TextUtils.isEmpty(data)) {
                                    // data is a JSON object whose keys are the group dates and
                                    // whose values are the file beans for that date.
                                    HashMap<String, List<PicBean>> map = JSON.parseObject(data, new TypeReference<HashMap<String, List<PicBean>>>() {
                                    });
                                    Set<Map.Entry<String, List<PicBean>>> entrySet = map.entrySet();
                                    Iterator<Map.Entry<String, List<PicBean>>> iter = entrySet.iterator();
                                    while (iter.hasNext()){
                                        Map.Entry<String, List<PicBean>> entry = iter.next();
                                        String key = entry.getKey();
                                        List<PicBean> value = entry.getValue();
                                        // A date with no files adds no header, so every header is
                                        // followed by at least one file row.
                                        if (value.size() > 0) {
                                            MediaEntity media = new MediaEntity();
                                            media.type = 1;
                                            media.date = key;
                                            // number is the header's file count, filled into the
                                            // pictures format string when bound.
                                            media.number = value.size();
                                            media.isChecked = false;
                                            media.isShowCheckBox = false;
                                            dataList.add(media);
                                            for (PicBean bean : value) {
                                                MediaEntity fileMedia = new MediaEntity();
                                                fileMedia.type = 2;
                                                fileMedia.name = bean.getName();
                                                // Each file row carries its header's date, which the
                                                // sort below uses to keep each group together.
                                                fileMedia.date = media.date;
                                                fileMedia.filePath = bean.getUrl();
                                                fileMedia.isChecked = false;
                                                fileMedia.isShowCheckBox = false;
                                                dataList.add(fileMedia);
                                            }
                                        }
                                    }
                                }
                                // Sorts by date string, descending, as plain text: rows keyed "b"
                                // come before rows keyed "a". Collections.sort is stable, so
                                // within one date the header, added first, stays ahead of its
                                // files, and the files keep the order of the reply.
                                Collections.sort(dataList, new Comparator<MediaEntity>() {
                                    @Override
                                    public int compare(MediaEntity o1, MediaEntity o2) {
                                        return o2.date.compareTo(o1.date);
                                    }
                                });
                                // paths is rebuilt after sorting so its order matches the file
                                // rows on screen; a file's index in it is its dataList position
                                // minus the number of headers above it.
                                for (MediaEntity m : dataList) {
                                    if (m.type == 2) {
                                        paths.add(m.filePath);
                                    }
                                }
                                mAdapter.notifyDataSetChanged();
                                break;
                            case 1000:
                                // After posting the event on RxBus, the grid is emptied rather
                                // than left showing the old rows.
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                dataList.clear();
                                paths.clear();
                                mAdapter.notifyDataSetChanged();
                                break;
                            case 1011:
                                ToastUtil.showShortToastByString(getActivity(), getString(R.string.error_device_pwd));
                                break;
                            case 500:
                                ToastUtil.showShortToastByString(getActivity(), getString(R.string.server_error));
                                break;
                            case 1021:
                                ToastUtil.showShortToastByString(getActivity(), getString(R.string.device_not_exist));
                                break;
                            case DataBeanEvent.TYPE_TOKEN_REVALID:
                                ToastUtil.showShortToastByString(getActivity(), getString(R.string.device_open_cloud_no));
                                break;
                            case DataBeanEvent.TYPE_DEVICE_LIST_REFRESH:
                                ToastUtil.showShortToastByString(getActivity(), getString(R.string.device_cloud_validity));
                                break;
                            default:
                                // Any other code shows the server's "msg" text.
                                ToastUtil.showShortToastByString(getActivity(), jsonObject.getString("msg"));
                                break;
                        }
                    }
                });
    }

    /**
     * Called from both onCompleted and onError, so the refresh animation and the progress dialog
     * end on success and on failure; the empty image follows dataList's size at that moment.
     */
    private void updateUI(boolean isLoadMore) {
        if (isLoadMore) {
            ptr.finishLoadMore();
        } else {
            ptr.finishRefresh();
        }
        dismissProgress();
        ivNoResult.setVisibility(dataList.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends deleteFile under "list" together with the device number, behind a progress dialog that
     * the observer dismisses when the request completes or fails.
     */
    private void deleteCloudFile() {
        showProgress(getResources().getString(R.string.loading), true);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("did", getArguments().getInt("devNum"));
        jsonObject.put("list", deleteFile);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        mSubscription = DiicipHttp.getInstance().getNormalService().cloudDeviceClear(body)
                .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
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
                switch (code) {
                    case 1000:
                        RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                        break;
                    case 0:
                        // On success, leaving edit mode clears deleteFile and the checks before
                        // the list is fetched again, and the RxBus event lets other listeners
                        // refresh their cloud media.
                        setEditing(false);
                        ToastUtil.showShortToastByString(getActivity(), getString(R.string.del_success));
                        RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_REFRESH_MEDIA_CLOUD));
                        getCloudFile(false);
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

        if (requestCode == REQUEST_CODE && resultCode == 1) { //1--表示数据有更新并下拉刷新 0--数据没有修改直接返回,不在刷新
            // The row is removed at once so it vanishes before the reload below replaces the whole
            // list. index is the viewer's position in paths, which holds no headers; 0 when absent.
            int index = data.getIntExtra("index", 0);
            dataList.removeIf(m -> m.type == 2 && m.filePath.equals(paths.get(index)));
            mAdapter.notifyDataSetChanged();
            getCloudFile(false);
        }
    }

    /**
     * Makes one selected file ready for sharing. It reuses a file already saved under
     * CAPTURE_PATH, date, name, or downloads it there, then adds its content URI to uriList. size
     * is the batch count; whichever call adds the last URI dismisses progress and opens the
     * chooser, with ACTION_SEND for one file and ACTION_SEND_MULTIPLE for more.
     */
    private void download(MediaEntity mediaEntity, int size) {
        final String path = AppConsts.CAPTURE_PATH + mediaEntity.date + File.separator;
        String name = mediaEntity.name;
        // 不包含此字符串加上
        if (!name.contains(".jpg")) {
            // For example, name "a" becomes "a.jpg" and "a.jpg" stays. The test is contains, not
            // endsWith, so "a.jpg.x" is also left as it is.
            name += ".jpg";
        }
        String filePath = path + name;
        final File file = new File(filePath);
        File base = new File(AppConsts.CAPTURE_PATH);
        // name and date come from the server reply; the canonical check keeps both the folder and
        // the file within CAPTURE_PATH, and a name resolving outside it ends this call with no
        // download.
        if (!isInsideFolder(base, new File(path)) || !isInsideFolder(base, file)) {
            dismissProgress();
            return;
        }
        if (file.exists()) {
            Uri uri = UriUtils.getUri(mActivity, file);
            // Downloads end on several OkHttp threads at once, so the add and the count go
            // together.
            boolean all;
            synchronized (uriList) {
                uriList.add(uri);
                all = uriList.size() == size;
            }
            if (all) {
                dismissProgress();
                Intent intent = new Intent();
                if (size == 1) {
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                } else {
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                }
                intent.setType("image/*");
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_title)));
            }
        } else {
            // Each file gets its own client and asynchronous call; the URL is the row's filePath
            // from the reply.
            Request request = new Request.Builder().url(mediaEntity.filePath).build();
            Call call = new OkHttpClient().newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A failed call only dismisses progress; it adds no URI.
                    dismissProgress();
                }

                // This runs on an OkHttp worker thread, not the main thread. It saves the body in
                // the date folder. An error status saves nothing, and a copy cut short leaves no
                // partial file.
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!UriUtils.saveBody(response, file)) {
                        dismissProgress();
                        return;
                    }

                    Uri uri = UriUtils.getUri(mActivity, file);
                    boolean all;
                    synchronized (uriList) {
                        uriList.add(uri);
                        all = uriList.size() == size;
                    }
                    if (all) {
                        dismissProgress();
                        Intent intent = new Intent();
                        if (size == 1) {
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                        } else {
                            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                        }
                        intent.setType("image/*");
                        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_title)));
                    }
                }
            });
        }


    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The separator is
     * appended so that a sibling sharing the prefix is rejected: base "/s/cap" accepts
     * "/s/cap/d/a.jpg" but not "/s/capx/a.jpg". The base itself counts as inside, and any
     * IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * One grid row. A type 1 row is a date header and uses date and number; a type 2 row is a file
     * and uses filePath, name and date. The check flags matter only on file rows.
     */
    private class MediaEntity{
        /**
         * Also the adapter's view type: 1 is a full-width header, 2 a thumbnail cell.
         */
        int type;
        String date;
        String filePath;
        String name;
        int number;
        boolean isChecked;
        boolean isShowCheckBox;
    }

    /**
     * Binds dataList straight to the grid; view types are the rows' type values, and any type
     * other than 1 gets the file layout.
     */
    class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            if (viewType == 1) {
                View view = LayoutInflater.from(mActivity)
                        .inflate(R.layout.item_file_head, parent, false);
                viewHolder = new MyAdapter.HeaderHolder(view);
            } else {
                View v = LayoutInflater
                        .from(mActivity)
                        .inflate(R.layout.item_file, parent, false);
                viewHolder = new MyViewHolder(v);
            }
            return viewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            return dataList.get(position).type;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            final MediaEntity data = dataList.get(position);
            if (viewHolder instanceof MyAdapter.HeaderHolder) {
                MyAdapter.HeaderHolder headerHolder = (MyAdapter.HeaderHolder) viewHolder;
                headerHolder.tv_time.setText(data.date);
                // Formatted with the default locale; for example, a number of 6 fills the string's
                // placeholder with 6.
                headerHolder.tv_number.setText(String.format(Locale.getDefault(), getString(R.string.pictures), data.number));
            } else if (viewHolder instanceof MyViewHolder) {
                MyViewHolder myViewHolder = (MyViewHolder) viewHolder;
                // Thumbnails load from the row's URL, center-cropped and rounded; the same
                // placeholder image is shown while loading and on error.
                Glide.with(mActivity).load(data.filePath)
                        .transform(new CenterCrop(getActivity()), new GlideRoundTransform(getActivity(), 3))
                        .placeholder(R.mipmap.ic_no_photo)
                        .error(R.mipmap.ic_no_photo)
                        .into(myViewHolder.iv_avater);
                myViewHolder.cb.setVisibility(data.isShowCheckBox ? View.VISIBLE : View.GONE);
                myViewHolder.cb.setChecked(data.isChecked);
                // Checked thumbnails are dimmed to half opacity.
                myViewHolder.iv_avater.setAlpha(data.isChecked ? 0.5f : 1.0f);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is captured when the row is bound; a toggle refreshes only that
                        // row through notifyItemChanged.
                        if (isEditing) {
                            data.isChecked = !data.isChecked;
                            if (data.isChecked) {
                                deleteFile.add(data.filePath);
                            } else {
                                deleteFile.remove(data.filePath);
                            }
                            // Checking a row scans all file rows and lights select-all only if
                            // none is left unchecked; unchecking any row turns it off.
                            if (data.isChecked) {
                                boolean isSelectAll = true;
                                for (MediaEntity entity : dataList) {
                                    if (entity.type == 2 && !entity.isChecked) {
                                        isSelectAll = false;
                                        break;
                                    }
                                }
                                ib_select_all.setSelected(isSelectAll);
                            } else {
                                ib_select_all.setSelected(false);
                            }
                            mAdapter.notifyItemChanged(position);

                        } else {
                            // Outside edit mode the row opens a viewer with its dataList position,
                            // headers included.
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
            return dataList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            View itemView;
            RoundedImageView iv_avater;
            TextView fileName;
            CheckBox cb;
            public MyViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                iv_avater = itemView.findViewById(R.id.list_item_photo_preview_imageView);
                fileName = itemView.findViewById(R.id.list_item_photo_file_path_textView);
                cb = itemView.findViewById(R.id.checkbox);
            }
        }

        class HeaderHolder extends RecyclerView.ViewHolder {
            View itemView;
            TextView tv_time, tv_number; //头布局显示的内容
            HeaderHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                tv_time = itemView.findViewById(R.id.tv_time);
                tv_number = itemView.findViewById(R.id.tv_number);
            }
        }
    }
}
