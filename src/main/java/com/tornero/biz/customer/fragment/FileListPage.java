/*
 * Shows the .jpg pictures stored under the capture directory as a four-column grid grouped by
 * folder, with a full-width header for each folder, and lets the user share or delete a selection.
 * getFiles() rebuilds the flat dataList of headers and pictures from disk on resume, on
 * pull-to-refresh, on a broadcast and after deletion. It also fills paths with just the picture
 * paths, in display order. Edit mode, toggled from the options menu, shows checkboxes and the
 * bottom menu. The adapter, the select-all button and the share and delete handlers all read and
 * write the isChecked flags on the shared MediaEntity objects.
 */
package com.tornero.biz.customer.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.bumptech.glide.Glide;
import com.tornero.biz.customer.R;
import com.tornero.biz.customer.activities.CloudPhotoDetailActivity;
import com.tornero.biz.customer.event.DataBeanEvent;
import com.tornero.biz.customer.utils.AppConsts;
import com.tornero.biz.customer.utils.RxBus;
import com.tornero.biz.customer.utils.ToastUtil;
import com.tornero.biz.customer.utils.UriUtils;
import com.tornero.biz.customer.widget.CustomDialog;
import com.tornero.biz.customer.widget.RoundedImageView.RoundedImageView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class FileListPage extends BaseFragment {

    public static final String TAG = "MainActivity";

    /**
     * Bundle key under which newInstance stores its string argument.
     */
    private static final String ARG = "arg";
    private static final int REQUEST_CODE = 1001;



    private SmartRefreshLayout ptr;
    private RecyclerView recyclerView;

    private MyAdapter adapter;
    private ImageButton ib_select_all;
    private ImageView ivNoResult;

    /**
     * Flat list shown by the adapter: each folder header (type 1) followed by its pictures (type
     * 2), ordered by folder name descending; adapter positions index straight into it.
     */
    private List<MediaEntity> dataList = new ArrayList<>();

    /**
     * 页面退出编辑模式
     * false: 默认否
     * true: 进入编辑模式
     */
    private boolean isEditing;
    private RelativeLayout bottomMenu;
    /**
     * Picture paths only, in dataList order. Because headers are left out, its indexes differ from
     * adapter positions, and it is the list the detail screen pages through.
     */
    private ArrayList<String> paths = new ArrayList<>();



    public FileListPage() {
        // Required empty public constructor
    }


    /**
     * Creates the page with the string saved under ARG in its arguments bundle, which the
     * framework keeps when it re-creates the fragment.
     */
    public static FileListPage newInstance(String arg) {
        FileListPage fragment = new FileListPage();
        Bundle args = new Bundle();
        args.putString(ARG, arg);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initData() {
        isEditing = false;
        // Needed for onCreateOptionsMenu to be called, which supplies the edit toggle.
        setHasOptionsMenu(true);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_file_list;
    }

    @Override
    protected void initView(View view,Bundle savedInstanceState) {

        recyclerView = view.findViewById(R.id.recycler_view);
        ivNoResult = view.findViewById(R.id.iv_no_result);

        // The span lookup below reads this adapter's view types, so the field must be assigned
        // first.
        recyclerView.setAdapter(adapter = new MyAdapter());

        GridLayoutManager layoutManager = new GridLayoutManager(mActivity, 4, GridLayoutManager.VERTICAL, false);
        // With four columns, a header (view type 1) takes all four spans and sits alone on its
        // row, while each picture takes one span. A folder of 6 pictures therefore fills a header
        // row, a full row of 4 and a row of 2.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int itemViewType = adapter.getItemViewType(position);

                // folder headers span the whole row
                if(itemViewType == 1) {
                    return layoutManager.getSpanCount();
                }

                return 1;
            }
        });


        recyclerView.setLayoutManager(layoutManager);


        recyclerView.setHasFixedSize(true);
        ptr = view.findViewById(R.id.ptr);
        // Only pull-to-refresh is used; a refresh rescans the disk, and getFiles() ends the
        // indicator with finishRefresh.
        ptr.setEnableLoadMore(false);
        ptr.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {

            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                Log.d(TAG, "onRefresh()");
                getFiles();
            }
        });

        bottomMenu = view.findViewById(R.id.bottomMenu);
        // The share, delete and select-all bar appears only in edit mode; setEditing toggles it.
        bottomMenu.setVisibility(View.GONE);

        ImageButton shareButton = view.findViewById(R.id.share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<Uri> uriList = new ArrayList<>();
                // Only pictures can be checked, because clicks and select-all touch type 2 entries
                // and setEditing clears every flag, so headers add no URIs.
                for(int i=0; i<dataList.size(); i++) {
                    MediaEntity mediaEntity = dataList.get(i);
                    if(mediaEntity.isChecked) {
                        uriList.add(UriUtils.getUri(getActivity(), new File(mediaEntity.filePath)));
                    }
                }

                if(uriList.size() == 0) {
                    ToastUtil.showShortToastByString(mActivity, getString(R.string.please_select_pictures_to_share));
                } else {
                    Intent intent = new Intent();

                    // One picture uses ACTION_SEND with a single stream extra; two or more need
                    // ACTION_SEND_MULTIPLE with a parcelable list.
                    if(uriList.size() == 1) {
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, uriList.get(0));
                    }
                    else {
                        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                    }

                    intent.setType("image/*");
                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));

                }
            }
        });

        ib_select_all = view.findViewById(R.id.ib_select_all);
        ib_select_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's selected state is the toggle: it is flipped first and then copied
                // onto every picture entry, leaving headers untouched.
                boolean selected = !ib_select_all.isSelected();
                ib_select_all.setSelected(selected);
                if(dataList.size()>0) {
                    for (MediaEntity entity : dataList) {
                        if(entity.type == 2) {
                            entity.isChecked = selected;
                        }
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        });

        ImageButton delButton = view.findViewById(R.id.delete);
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Paths are gathered only to check that something is selected; the confirm handler
                // walks dataList again to delete.
                final List<String> deleteFile = new ArrayList<>();
                for(MediaEntity entity : dataList) {
                    if(entity.isChecked) {
                        deleteFile.add(entity.filePath);
                    }

                }

                if(deleteFile.size() == 0) {
                    ToastUtil.showShortToastByString(getActivity(),getString(R.string.select_picture_empty));
                } else {
                    CustomDialog dialog = new CustomDialog(mActivity).setContentText(getResources().getString(R.string.delete)).
                            setConfirmText(android.R.string.ok).
                            setConfirmClickListener(new CustomDialog.OnMyDialogClickListener(){
                                @Override
                                public void onClick(CustomDialog customDialog) {
                                    // An explicit iterator lets entries be removed while looping
                                    // without a ConcurrentModificationException.
                                    for (Iterator<MediaEntity> iterator = dataList.iterator(); iterator.hasNext(); ) {
                                        MediaEntity mediaEntity = iterator.next();
                                        if (mediaEntity.isChecked) {
                                            File file = new File(mediaEntity.filePath);
                                            String parent = file.getParent();
                                            Log.d(TAG, "parent: " + parent);
                                            // An entry is dropped from the list only when its file
                                            // was actually deleted; the others stay listed.
                                            if (file.delete()) {
                                                iterator.remove();

                                                File parentFolder = new File(parent);

                                                int length = parentFolder.listFiles().length;
                                                Log.d(TAG, "length: " + length);
                                                // File.delete removes a directory only when it is
                                                // empty, so the folder goes once its last file is
                                                // gone.
                                                if (length == 0 && parentFolder.exists()) {
                                                    parentFolder.delete();
                                                }
                                            }
                                        }
                                    }

                                    // The list is rebuilt from disk so that headers, counts and
                                    // paths match what remains. Leaving edit mode afterwards hides
                                    // the bottom menu and resets the select-all button.
                                    getFiles();
                                    adapter.notifyDataSetChanged();
                                    setEditing(false);

                                    //通知相册页面刷新
                                    RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_REFRESH_MEDIA_LOCAL));
                                }
                            }).
                            setCancelText(android.R.string.cancel);
                    dialog.show();



                }
            }
        });

        // Registered on every view creation and unregistered in onDestroyView, so the receiver is
        // held once per view.
        registerBroadcast();
    }

    private void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_refresh_file_list_page");
        mActivity.registerReceiver(mBroadcastReceiver, intentFilter);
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
        // Leaving edit mode clears all check flags before the list is reloaded from disk.
        if(isEditing)
            setEditing(false);

        getFiles();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the registerReceiver call made in initView.
        mActivity.unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_normal, menu);
        menu.findItem(R.id.action).setIcon(R.mipmap.ic_edit);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action) {
            // The single menu item flips edit mode on and off.
            setEditing(!isEditing);
        }
        return super.onOptionsItemSelected(item);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast with this action rescans the capture folder.
            if(intent.getAction().equals("action_refresh_file_list_page")) {
                getFiles();
            }
        }
    };

    private void getFiles() {
        // getFiles(String) only appends, so both lists are emptied first to avoid duplicate
        // entries.
        dataList.clear();
        paths.clear();
        getFiles(AppConsts.CAPTURE_PATH);

        ivNoResult.setImageResource(R.mipmap.ic_no_photo);
        ptr.finishRefresh();

        // INVISIBLE hides the placeholder when pictures exist while keeping its space in the
        // layout.
        ivNoResult.setVisibility(dataList.size() > 0 ? View.INVISIBLE : View.VISIBLE);

        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the detail screen on the picture at adapter position index, passing the whole picture
     * list so the screen can page through it.
     */
    protected void displayMediaAtIndex(int index) {
        String filePath = dataList.get(index).filePath;

        // Converts the adapter position to a paths index: with dataList [header A, a1, a2, header
        // B, b1], position 4 is b1, and indexOf gives 2.
        int i = paths.indexOf(filePath);
        Intent intent = new Intent();
        intent.setClass(mActivity, CloudPhotoDetailActivity.class);
        intent.putExtra("filePath", filePath);
        intent.putExtra("index", i);
        intent.putExtra("isAdmin", 1);
        intent.putExtra("isCloudFile", false);
        intent.putStringArrayListExtra("imgs", paths);
        startActivityForResult(intent, REQUEST_CODE);
        mActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public boolean isEditing() {
        return isEditing;
    }

    /**
     * Applies a mode change to every entry: checkboxes are shown or hidden and all checks are
     * cleared, so entering or leaving edit mode always starts with nothing selected.
     */
    public void setEditing(boolean editing) {
        isEditing = editing;
        ib_select_all.setSelected(false);
        for (MediaEntity entity : dataList) {
            entity.isShowCheckBox = isEditing;
            entity.isChecked = false;
        }

        // The adapter exists only after initView has run.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (isEditing) {
            bottomMenu.setVisibility(View.VISIBLE);
        } else {
            bottomMenu.setVisibility(View.GONE);
        }
    }



    /**
     * Scans only the direct subfolders of path; files placed directly in path and deeper nesting
     * are ignored. Each folder with pictures adds one header entry and one entry per picture to
     * dataList. The whole list is then sorted, and paths is appended in the new order.
     */
    public void getFiles(String path) {
        File file = new File(path);
        if (!file.exists())
            return;

        File[] folders = file.listFiles();
        // listFiles returns null when path is not a directory or cannot be read.
        if(folders==null)
            return;
        for (File folder : folders) {
            if (folder.isDirectory()) {

                File[] files = folder.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String s) {
                        // Accepts regular files whose name ends in lowercase ".jpg"; a name ending
                        // in ".JPG" does not match.
                        return !TextUtils.isEmpty(s) && s.endsWith(".jpg") && new File(file, s).isFile();
                    }
                });


                // remove folders without pictures
                if(files==null||files.length==0)
                {
                    // A folder still holding non-jpg files is not empty, so this delete leaves it
                    // on disk, but it is still left out of the list.
                    folder.delete();
                    continue;
                }
                MediaEntity mediaEntity = new MediaEntity(folder.getPath(), 1);
                String name = new File(folder.getPath()).getName();
                // The folder name is both the group label and the sort key for the header and its
                // pictures.
                mediaEntity.date = name;
                dataList.add(mediaEntity);
                for (File picture : files) {
                    if (picture.isFile()) {
                        MediaEntity mediaEntity2 = new MediaEntity(picture.getPath(), 2);

                        mediaEntity2.date = name;

                        dataList.add(mediaEntity2);
                    }
                }

            }
        }

        // Sorts by folder name, descending, as strings, so folder "2" comes before folder "10".
        // Collections.sort is stable and a header shares its key with its pictures, so each header
        // stays ahead of them.
        Collections.sort(dataList, new Comparator<MediaEntity>() {
            @Override
            public int compare(MediaEntity o1, MediaEntity o2) {
                return o2.date.compareTo(o1.date);
            }
        });

        // Filled after sorting so that paths follows the displayed order.
        for (MediaEntity m : dataList) {
            if(m.type == 2) {
                paths.add(m.filePath);
            }
        }


    }

    /**
     * Binds dataList entries to two view types, a folder header or a picture cell, and handles
     * selection clicks on pictures.
     */
    class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder holder;
            if(viewType == 1) {
                View view = LayoutInflater.from(mActivity).inflate(R.layout.item_file_head, parent, false);
                holder = new HeaderHolder(view);
            } else {
                holder = new MyViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_file, parent, false));
            }
            return holder;

        }

        @Override
        public int getItemViewType(int position) {
            // The entity type doubles as the view type: 1 for a header, 2 for a picture, matching
            // the span lookup and onCreateViewHolder.
            return dataList.get(position).type;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            final MediaEntity data = dataList.get(position);

            if(holder instanceof HeaderHolder) {
                HeaderHolder headerHolder = (HeaderHolder) holder;
                File file = new File(data.filePath);
                headerHolder.tv_time.setText(file.getName());
                // The count is read from disk at bind time with the same .jpg filter, so it shows
                // zero if the folder can no longer be listed.
                String[] names = file.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return !TextUtils.isEmpty(name) && name.endsWith(".jpg") && new File(dir, name).isFile();
                    }
                });

                int len = 0;
                if(names != null) {
                    len =  names.length;
                }

                headerHolder.tv_number.setText(String.format(Locale.getDefault(), getString(R.string.pictures), len));

            } else if(holder instanceof MyViewHolder) {
                MyViewHolder mMyViewHolder = (MyViewHolder) holder;

                String imageFilePath = data.filePath;

                Glide.with(mActivity)
                        .load(imageFilePath)
                        .error(R.mipmap.ic_no_image)
                        .into(mMyViewHolder.iv_avater);

                mMyViewHolder.fileName.setText(new File(imageFilePath).getName());

                // Every picture bind resets checkbox visibility, check state and alpha from the
                // entity, so a recycled cell does not carry over another picture's state.
                mMyViewHolder.cb.setVisibility((data.isShowCheckBox) ? View.VISIBLE : View.GONE);
                mMyViewHolder.cb.setChecked(data.isChecked);

                mMyViewHolder.iv_avater.setAlpha(data.isChecked ? 0.5f : 1.0f);

                // The listener captures this bind's position; list rebuilds are followed by
                // notifyDataSetChanged, which rebinds cells with fresh positions.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(isEditing) {
                            // data is the same object as dataList.get(position), so the test below
                            // sees the flipped flag.
                            dataList.get(position).isChecked = !dataList.get(position).isChecked;

                            if(data.isChecked) {
                                // Select-all lights up only when no picture remains unchecked;
                                // unchecking any picture always turns it off.
                                boolean selectedAll = true;

                                for (MediaEntity entity : dataList) {
                                    if (entity.type == 2 && !entity.isChecked) {
                                        selectedAll = false;
                                        break;
                                    }
                                }

                                ib_select_all.setSelected(selectedAll);
                            }
                            else {
                                ib_select_all.setSelected(false);
                            }

                            // Rebinds just this cell to update its checkbox and dimming.
                            adapter.notifyItemChanged(position);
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
            return dataList.size();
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

        class MyViewHolder extends RecyclerView.ViewHolder {
            RoundedImageView iv_avater;
            CheckBox cb;

            TextView fileName;

            View itemView;


            public MyViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;

                iv_avater = itemView.findViewById(R.id.list_item_photo_preview_imageView);
                fileName = itemView.findViewById(R.id.list_item_photo_file_path_textView);
                cb = itemView.findViewById(R.id.checkbox);
            }
        }
    }

    /**
     * One display row, either a folder header or a picture, told apart by type; both carry the
     * folder name in date for sorting and grouping.
     */
    private class MediaEntity {

        /**
         * 文件或文件夹的路径
         */
        String filePath;
        /**
         * 是否需要显示编辑框
         */
        boolean isShowCheckBox;
        /**
         * 是否已选中图片
         */
        boolean isChecked;

        int type;//1:文件夹 2:图片

        String date;//所在文件夹名

        public MediaEntity(String filePath, int type) {
            this.filePath = filePath;
            this.type = type;
        }
    }
}
