/*
 * Lists the photo or video files returned by the Utilities loaders in a three-column grid, opens a
 * viewer activity for a tapped item, and lets the user tick and delete files in an edit mode. The
 * radio buttons and onResume call switchFile, which loads paths for the current MEDIA value,
 * rebuilds dataList through FormateDataModel and refreshes MyAdapter. The delete button toggles
 * isEditing: entering shows checkboxes, and leaving with ticked entries asks for confirmation
 * before deleting them and reloading. Video thumbnails are made off the main thread by
 * DownLoadTask and kept in an LRU cache keyed by file path, with AsyncDrawable tying each
 * ImageView to its latest task so that late results for a recycled view are dropped. switchFile
 * uses mDeleteButton, adapter and dataList, so initView must have set them before it runs.
 */
package com.tornero.biz.customer.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tornero.biz.customer.R;
import com.tornero.biz.customer.activities.PhotoBrowserActivity;
import com.tornero.biz.customer.activities.VideoPlay2Activity;
import com.tornero.biz.customer.adapters.OrdersListAdapter;
import com.tornero.biz.customer.entities.Order;
import com.tornero.biz.customer.utils.AppConsts;
import com.tornero.biz.customer.utils.Utilities;
import com.tornero.biz.customer.widget.MyDialog;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("ALL")
public class PhotoVideoPage extends BaseFragment {

    /**
     * Bundle key under which newInstance stores its string argument.
     */
    private final static String ARG = "arg";
    private int mPageNum = 1;
    private ArrayList<Order> list;
    /**
     * Paths for the current media type, as returned by Utilities; dataList is built from it in the
     * same order, and the photo viewer receives the whole list, so an index into dataList is also
     * an index into paths.
     */
    private ArrayList<String> paths;
    private RadioButton mPhotoButton;
    private RadioButton mVideoButton;
    private ImageButton mBackButton;
    private ImageButton mDeleteButton;

    private OrdersListAdapter mOrdersAdapter;
    private ImageView ivNoResult;
    private RefreshLayout ptr;

    private RecyclerView recyclerView;
    private RecyclerView listview;
    private static final int  PAGE_SIZE = 10;

    /**
     * One entry per path, holding that file's tick and checkbox state; the adapter reads its size
     * and entries directly at bind time.
     */
    private List<MediaEntity>  dataList;
    private MyAdapter adapter;
    /**
     * Selects which list switchFile loads; set by the radio buttons.
     */
    private MEDIA media;

    //to handle selecting event
    private boolean isEditing;

    //alert pop up stuff
    private MyDialog dialog;

    private enum MEDIA {PHOTOS, VIDEOS};

    /**
     * Creates the page with args stored in its arguments bundle under ARG.
     */
    public static PhotoVideoPage newInstance(String args) {
        PhotoVideoPage fragment = new PhotoVideoPage();
        Bundle bundle = new Bundle();
        bundle.putString(ARG, args);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initData() {
        list = new ArrayList<Order>();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.page_photo_video;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void initView(View view, Bundle savedInstanceState) {

        // Walks APP_PATH and only logs what it finds; it does not fill paths or dataList.
        getFiles(AppConsts.APP_PATH);
        media = MEDIA.PHOTOS; //default photo files got loaded

        mBackButton = view.findViewById(R.id.review_back_button);
        mBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
                getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

            }

        });

        mDeleteButton = view.findViewById(R.id.delete);
        // Sets the icon to match isEditing, which is false when the view is first built.
        mDeleteButton.setImageResource(isEditing ? R.mipmap.gallery_delete_h : R.mipmap.gallery_delete); // 修正开始时的图片显示
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips the mode; only the tap that leaves edit mode can lead to a
                // deletion.
                isEditing = !isEditing;
                if(!isEditing){
                    // With no ticked entries, leaving edit mode just hides the checkboxes.
                    if(isFileSelected()){ //if we got checked media files we show pop up dialog for double check
                        dialog = new MyDialog(getActivity())
                                        .setTitle(getResources().getString(R.string.delete))
                                        .setMessage(getResources().getString(R.string.delete_files))
                                        .setConfirmText(getResources().getString(R.string.confirm_button))
                                        .setCancelText(getResources().getString(R.string.cancel_button))
                                        .addOnCancelListener(new MyDialog.OnMyDialogClickListener() {

                                            @Override
                                            public void onClick(MyDialog dialog) {
                                                // Cancelling puts isEditing back to true, so the
                                                // ticks and checkboxes stay and the next tap on the
                                                // delete button asks again.
                                                isEditing = true;
                                                return;
                                            }
                                        })
                                        .addOnConfirmListener(new MyDialog.OnMyDialogClickListener() {

                                            @Override
                                            public void onClick(MyDialog dialog) {
                                                // delete all selected files
                                                for (MediaEntity data : dataList) {
                                                    // Only ticked entries are deleted; the result of
                                                    // delete is not checked, and the reload below shows
                                                    // what is actually left on disk.
                                                    if (data.isChecked) {
                                                        File file = new File(data.filePath);
                                                        file.delete();
                                                    }
                                                }
                                                // Reloads from disk so deleted files vanish; it also
                                                // sets isEditing to false and rebuilds every entry
                                                // unticked.
                                                switchFile();
                                                // Puts back the normal delete icon and hides
                                                // checkboxes; the entries were already reset by
                                                // switchFile.
                                                setEditMode(false);
                                                return;
                                            }
                                        });
                        dialog.show();
                        return;
                    }else{
                        setEditMode(false); //no files were selected
                        return;
                    }
                }

                setEditMode(true);
            }
        });

        mPhotoButton = view.findViewById(R.id.review_photo_button);
        // Checked before the listener is attached, so no reload happens here; the first load comes
        // from onResume.
        mPhotoButton.setChecked(true); // default to photos mode
        mPhotoButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The listener also fires when the button is unchecked; reloading only on true
                // means one switch between the two buttons causes a single reload.
                if (b) {
                    media = MEDIA.PHOTOS;
                    switchFile();
                }
            }
        });

        mVideoButton = view.findViewById(R.id.review_video_button);
        mVideoButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    media = MEDIA.VIDEOS;
                    switchFile();
                }
            }
        });


        // 准备一些列表数据
        listview = view.findViewById(R.id.listview);

        listview.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Adds a 20 pixel gap below every grid cell.
                outRect.set(0, 0, 0, 20); //bottom spacing in pixels
            }
        });


        listview.setVerticalScrollBarEnabled(true);
        listview.setItemAnimator(new DefaultItemAnimator());
        // 设置分列的明细表格
        listview.setLayoutManager(new GridLayoutManager(getActivity(), 3));


        adapter = new MyAdapter();
        // The adapter reads dataList only when binding, so creating it after the adapter is fine
        // as long as both exist before any bind.
        dataList = new ArrayList();
        listview.setAdapter(adapter);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * The parameter shadows the isEditing field, so this only updates the entries and the icon;
     * callers set the field themselves.
     */
    private void setEditMode(boolean isEditing) {
        for (MediaEntity data : dataList) {
            data.isShowCheckBox = isEditing;
        }
        mDeleteButton.setImageResource(isEditing ? R.mipmap.gallery_delete_h : R.mipmap.gallery_delete);
        adapter.notifyDataSetChanged();
    }

    /**
     * Linear scan that stops at the first ticked entry; an empty list gives false.
     */
    private boolean isFileSelected(){
        for (MediaEntity data : dataList) {
            if (data.isChecked) {
                 return true;
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so files added or removed while the page was hidden show up,
        // and any edit mode is left.
        switchFile();
    }

    /**
     * Depth-first walk that logs each directory before descending into it and logs each file; a
     * null from listFiles ends that branch, and a path that is not a directory is logged as a
     * file.
     */
    public static void getFiles(String path) {

        File file = new File(path);
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    Log.d("MainActivity", "目录：" + files[i].getPath());
                    getFiles(files[i].getPath());

                } else {
                    Log.d("MainActivity", "文件：" + files[i].getPath());
                }
            }
        } else {
            Log.d("MainActivity", "文件：" + file.getPath());
        }
    }


    /**
     * Reloads the file list for the current media type and leaves edit mode.
     */
    private void switchFile() {
        // Edit state is reset because the rebuilt entries carry no ticks.
        isEditing = false;
        mDeleteButton.setImageResource(R.mipmap.gallery_delete);
        switch (media) {
            case PHOTOS:

                paths = Utilities.loadPhotoList();
                // A null list shows a toast and becomes empty, so FormateDataModel and the adapter
                // get zero items instead of failing.
                if (paths == null) {
                    Toast.makeText(getActivity(), R.string.no_file, Toast.LENGTH_LONG).show();
                    paths = new ArrayList<>();
                }
                break;
            case VIDEOS:

                paths = Utilities.loadVideoList();
                if (paths == null) {
                    Toast.makeText(getActivity(), R.string.no_file, Toast.LENGTH_LONG).show();
                    paths = new ArrayList<>();
                }
                break;
        }



        this.FormateDataModel();

        adapter.notifyDataSetChanged();
    }

    protected void displayMediaAtIndex(int index) {

        // The file's suffix decides which activity opens the item.
        String filePath = dataList.get(index).filePath;
        Intent intent = new Intent();

        //launches different activities for different media types
        if (filePath.endsWith("mp4")) {
            File file = new File(filePath);
            intent.setClass(getActivity(), VideoPlay2Activity.class);
            // Videos get a one-element list under "filePaths"; putStringArrayListExtra needs an
            // ArrayList, so the singleton list is copied.
            intent.putStringArrayListExtra("filePaths", new ArrayList<>(Collections.singletonList(file.getPath())));

        } else {
            intent.setClass(getActivity(), PhotoBrowserActivity.class);
            // For a photo at grid index 3, PhotoBrowserActivity gets index 3 and the full paths
            // list, which works because dataList keeps the order of paths.
            intent.putExtra("index", index);
            intent.putStringArrayListExtra("imgs", paths);
        }

        startActivity(intent);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    //rebuilds dataList from the current paths
    private void FormateDataModel(){
        // Clearing first means entries from the previous media type or reload never linger; every
        // new entry starts unticked with its checkbox hidden.
        dataList.clear(); //freshly new
        for (String path : paths) {
            MediaEntity media = new MediaEntity(); // 初始化MediaEntity对象
            media.isChecked = false;
            media.isShowCheckBox = false;
            media.filePath = path;
            dataList.add(media);
        }
    }

    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        /**
         * Holds video thumbnails keyed by the video file path; photos are not cached.
         */
        private LruCache<String, BitmapDrawable> mMemoryCache;
        // placeholder shown while a video thumbnail is loading
        private Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.download);

        public MyAdapter() {

            // 初始化缓存
            int maxMemory = (int) Runtime.getRuntime().maxMemory();
            // The budget is in bytes because sizeOf returns byte counts; with a 192 MiB heap limit
            // the cache may hold 32 MiB of thumbnails before evicting the least recently used.
            int cacheSize = maxMemory / 6;
            mMemoryCache = new LruCache<String, BitmapDrawable>(cacheSize) {
                @Override
                protected int sizeOf(String key, BitmapDrawable value) {
                    Bitmap bitmap = value.getBitmap();
                    if (bitmap != null) {
                        // A 320×240 ARGB_8888 thumbnail counts as 307,200 bytes; a drawable with
                        // no bitmap counts as zero and never pushes others out.
                        return value.getBitmap().getByteCount();
                    }
                    return 0;
                }
            };

        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(
                    LayoutInflater.from(getActivity()).inflate(R.layout.list_item_photo, parent, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {


            // position indexes dataList directly, so dataList must not change without a notify
            // call on this adapter.
            final MediaEntity data = dataList.get(position);

            // 设置图片
            String imageFilePath = data.filePath;

            //image thumbnails are loaded at this point
            if (imageFilePath.endsWith("mp4")){
                BitmapDrawable drawable = getBitmapDrawableFromMemoryCache(imageFilePath);
                if(drawable != null){
                    holder.iv_avater.setImageDrawable(drawable);
                }else{
                    // cancelPotentialTask returns false when this view already has a running task
                    // for the same path, which avoids starting a duplicate; otherwise any older
                    // task for another path is cancelled first.
                    if(cancelPotentialTask(imageFilePath, holder.iv_avater)){
                        DownLoadTask task = new DownLoadTask(holder.iv_avater);
                        // The placeholder bitmap is shown while loading, and the AsyncDrawable
                        // carries the task so later binds and onPostExecute can find which task
                        // owns this view.
                        AsyncDrawable asyncDrawable = new AsyncDrawable(getActivity().getResources(),mBitmap,task);
                        holder.iv_avater.setImageDrawable(asyncDrawable);
                        task.execute(imageFilePath);
                    }
                }
            }else{
                holder.iv_avater.setImageBitmap(Utilities.decodeFile(data.filePath));
            }


            // 设置名称
            String imageFileName = new File(imageFilePath).getName();
            holder.fileName.setText(imageFileName);

            // checkbox
            int vi = data.isShowCheckBox == true ? View.VISIBLE : View.GONE;
            holder.cb.setVisibility(vi);
            holder.cb.setChecked(data.isChecked);

            // Ticked items are drawn at half opacity.
            holder.iv_avater.setAlpha(data.isChecked? 0.5f: 1f);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In edit mode a tap toggles the tick and redraws; otherwise it opens the
                    // viewer for that position.
                    if(isEditing){
                        dataList.get(position).isChecked = !dataList.get(position).isChecked;
                        adapter.notifyDataSetChanged();
                    }else{
                        displayMediaAtIndex(position);
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            View itemView;
            TextView fileName;
            ImageView iv_avater;
            CheckBox cb;

            public MyViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                iv_avater = itemView.findViewById(R.id.list_item_photo_preview_imageView);
                fileName = itemView.findViewById(R.id.list_item_photo_file_path_textView);
                cb = itemView.findViewById(R.id.checkbox);
            }
        }

        /**
         * Placeholder drawable that also records which task is loading the real image; the weak
         * reference keeps the drawable from holding the task alive.
         */
        class AsyncDrawable extends BitmapDrawable{

            //弱引用
            private WeakReference<DownLoadTask> downLoadTaskWeakReference;

            public AsyncDrawable(Resources resources, Bitmap bitmap, DownLoadTask downLoadTask) {
                super(resources, bitmap);
                downLoadTaskWeakReference = new WeakReference<DownLoadTask>(downLoadTask);
            }

            private DownLoadTask getDownLoadTaskFromAsyncDrawable(){
                return downLoadTaskWeakReference.get();
            }

        }

         class DownLoadTask extends AsyncTask<String,Void,BitmapDrawable> {

            private WeakReference<ImageView> imageViewWeakReference;
            /**
             * Set when doInBackground starts, so it is null before the task runs;
             * cancelPotentialTask treats a null value as a different path and cancels.
             */
            String url; //to stay a referer for the image url

            //将ImageView传递到task中，防止ImageView没必要的回收
            public DownLoadTask(ImageView imageView) {
                imageViewWeakReference = new WeakReference<ImageView>(imageView);
            }

            @Override
            protected BitmapDrawable doInBackground(String... params) {
                url = params[0];
                Bitmap bitmap = downLoadBitmap(url);
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                //二次缓存
                addBitmapDrawableToMemoryCache(url, drawable);
                return drawable;
            }

            //一个ImageView对应相应的Task，防止复用之后的重复加载
            //复用之后，会丢失原有缓存
            private ImageView getAttachedImageView() {

                ImageView imageView = imageViewWeakReference.get();
                if (imageView != null) {
                    //检测在该ImageView上载的任务是否一致
                    DownLoadTask task = getDownLoadTask(imageView);
                    if (this == task) {
                        return imageView;
                    }
                }
                return null;
            }

            //url is the video file absolute path
            private Bitmap downLoadBitmap(String url) {
                return Utilities.getVideoThumbnail(url);
            }

            @Override
            protected void onPostExecute(BitmapDrawable bitmapDrawable) {
                super.onPostExecute(bitmapDrawable);
                ImageView imageView = getAttachedImageView();
                // The result is applied only if the view is still attached to this task and a
                // drawable was produced.
                if (imageView != null && bitmapDrawable != null) {
                    imageView.setImageDrawable(bitmapDrawable);
                }
            }
        }

        /**
         * Returns null when the view is null, when its drawable is not an AsyncDrawable (a cached
         * thumbnail or a decoded photo), or when the weak reference has been cleared.
         */
        private DownLoadTask getDownLoadTask(ImageView imageView){
            if(imageView != null){
                Drawable drawable = imageView.getDrawable();
                if(drawable instanceof AsyncDrawable){
                    AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                    return asyncDrawable.getDownLoadTaskFromAsyncDrawable();
                }
            }
            return null;
        }

        /**
         * A view whose task is loading "a.mp4" and is rebound to "b.mp4" has that task cancelled
         * and gets true; rebound to "a.mp4" it gets false and keeps the running task; a view with
         * no task gets true.
         */
        private boolean cancelPotentialTask(String imageUrl, ImageView imageView){

            DownLoadTask downLoadTask = getDownLoadTask(imageView);

            if(downLoadTask != null){
                String bitmapUrl = downLoadTask.url;
                if((bitmapUrl == null) || !bitmapUrl.equals(imageUrl)){
                    downLoadTask.cancel(true);
                }else{
                    return false;
                }
            }
            return true;
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the item id.
            return position;
        }

        // 一级缓存方法
        private BitmapDrawable getBitmapDrawableFromMemoryCache(String imageUrl){
            return mMemoryCache.get(imageUrl);
        }

        // 二级缓存方法(把数据加载到内存)
        private void addBitmapDrawableToMemoryCache(String imageUrl, BitmapDrawable bitmapDrawable) {
            // Stores only if the path is absent, so the first cached thumbnail for a path is kept.
            if(getBitmapDrawableFromMemoryCache(imageUrl) == null){
                mMemoryCache.put(imageUrl,bitmapDrawable);
            }
        }
    }


    /**
     * Per-file row state; isShowCheckBox is set for all entries at once by setEditMode and
     * FormateDataModel, while isChecked changes per item through taps.
     */
    private class MediaEntity {

        String filePath;//图片地址
        boolean isChecked;//是否已经选中
        boolean isShowCheckBox;//checkBox是否显示

    }

}
